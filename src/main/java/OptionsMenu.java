/**
 * Options screen whose slots are WrappedText children registered through event 301, one per
 * setting index. Event 0 copies the application settings into each slot's type, event 1 copies
 * them back and saves, and refreshSlots turns each slot's type into a text id. Key events on the
 * current item step its slot's value, wrapping within two, three or four choices, and slots 0 and
 * 1 also start or stop music and vibrate. cooldown, counted down in update, holds those actions
 * back for a while after one fires, and every event is then passed to GameMenu.
 */
public final class OptionsMenu extends GameMenu {

  final private void refreshSlots() {
    int index;
    int base;

    // Text id is base plus the option value: slot 2 with option 1 shows 286, slot 3 with option 2
    // shows 290, other slots use base 283.
    for (int i = 0; i < MAX_OPTIONS; i++) {
      if (mSlots[i] == null)
        continue;

      index = i;

      base = 283;

      switch (index) {
        case 2:
          base = 285;
          break;
        case 3:
          base = 288;
          break;
      }

      if (i == 1) {
        // Slot 1 shows a fixed text instead when sound is unavailable.
        if (AppNFL2006.instance.mSoundAvailable)
          mSlots[i].setTextId(base + mSlots[i].type);
        else
          mSlots[i].setTextId(472);
      } else
        mSlots[i].setTextId(base + mSlots[i].type);
    }

  }

  public final void selectOption(int key) {
    AppNFL2006 g = AppNFL2006.instance;
    // Key 9 shows game over once the app is ready, otherwise pushes a roster download; key 10 pops
    // the top sprite.
    if (key == 9) {
      if (g.ready)
        g.showGameOver();
      else {
        g.pushSprite(new RosterDownloader());
      }
    } else if (key == 10)
      g.popSprite();
  }

  private int cooldown;
  private WrappedText[] mSlots;

  public OptionsMenu(int id) {
    super(id);

    cooldown = 0;

    mSlots = new WrappedText[MAX_OPTIONS];
  }

  /** handle events */
  public boolean handleEvent(GameObject sender, int type, Object extra, int extraState) {
    AppNFL2006 g = AppNFL2006.instance;
    switch (type) {
      case 4:// key was pressed
      {
    	int index;
        GameObject selected;

        if ((selected = current) != null)
        {
          // The selected item's type minus one picks the slot.
          index = selected.type-1;
		  // Only these four key codes change an option.
		  if (mSlots[index] != null && ((extraState == 16448 || extraState == 8208 || extraState == 4128) || extraState == 524288)) {
            // option selected
            int choices = 2;

            int option = mSlots[index].type;

            switch (index) {
              case 0:// sound
                // while cooling down, cancel the step applied below
                if (cooldown > 0) {
                	option = extraState == 8208 ? option+1:option-1;
                  break;
                }


              	// Option 0 turns music on and starts a 250-unit cooldown; otherwise music stops.
              	// The step below then flips the option.
              	if (option == 0 && cooldown <= 0) {
                  g.settings[0] = 1;			
                	g.playMusic(g.mMusicResource);
                	cooldown = 250;
                }
              	else {
              		g.settings[0] = 0;
                	g.mMusic.stopLooped();
              	}

                break;
              case 1:
                if (cooldown > 0) {
              	option = extraState == 8208 ? option+1:option-1;
                  break;
                }
                // Reads the stored setting rather than the slot; switching on vibrates once and
                // starts a 500-unit cooldown.
                if (g.settings[index] == 0 && cooldown <= 0) {
                  g.mMusic.vibrateDefault();
                  g.settings[index] = 1;
                  cooldown = 500;
                }
              	else
              		g.settings[index] = 0;
                break;
              case 2:
                choices = 3;
                break;
              case 3:
                choices = 4;
                break;
              default:
                break;
            }

            if (choices == 0)
              choices = 2;

            // 8208 steps backward, any other accepted key forward, with wrapping: with four
            // choices 3 forward gives 0 and 0 backward gives 3.
            if (extraState == 8208) {
              option--;
              if (option < 0)
                option = choices - 1;
            } else {
              option++;
              if (option >= choices)
                option = 0;
            }

            mSlots[index].type = option;

            refreshSlots();

            // Slot 0's value is written back at once so the stored music setting matches right
            // away.
            g.settings[0] = (byte) mSlots[0].type;
          }
        }
      }
        break;
      case 301:
      {
        GameObject obj = (GameObject) extra;
        int index = obj.type - 1;

        // Children of type 11 to 20 become slots 0 to 9.
        if (index >= 10 && index < 20)
          mSlots[index - 10] = (WrappedText) extra;
      }
        break;
    case 0:// acquire
      for (int i = 0; i < MAX_OPTIONS; i++) {
        if (mSlots[i] == null)
          continue;

        mSlots[i].type = g.settings[i];
      }

      refreshSlots();
      break;
    case 1:// dispose
      // save options
      for (int i = 0; i < MAX_OPTIONS; i++) {
        if (mSlots[i] == null)
          continue;

        g.settings[i] = (byte) mSlots[i].type;
      }
      g.saveOptions();

      break;
    }
    return super.handleEvent(sender, type, extra, extraState);
  }

  public final void update(int timeElapsed) {
    super.update(timeElapsed);

    // Counts down by elapsed time and stops at 0.
    if (cooldown > 0) {
      cooldown -= timeElapsed;
      if (cooldown < 0)
        cooldown = 0;
    }
  }

  private static final int MAX_OPTIONS = 64;
}
