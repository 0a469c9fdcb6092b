/*
 * Drives a team-selection screen with up to two reels, each showing one team from the loaded list
 * with six rating bars and a logo. getWeight works as a staged loader: it loads teams and logos
 * two per step, then computes ratings two per step, then seeds the reels from the app's stored
 * choices. handleEvent registers child objects by type code and maps keys to reel and team moves,
 * and confirmChoice passes the result to the app according to mode. Each move sets its own repeat
 * bit in flags (0x1000 to 0x8000), and update repeats the flagged moves whenever timer runs out
 * until an event clears the bits.
 */
import javax.microedition.lcdui.Graphics;

public final class ReelSelector extends LevelScene
{
  /**
   * Two sprites, child types 101 and 102, moved horizontally to the active reel.
   */
  private AnimatedSprite[] frames = new AnimatedSprite[2];

  /**
   * Reel positions taken from children whose type ends in 9; paint also places the logos there.
   */
  private int[] reelX = new int[2];
  private int[] reelY = new int[2];

  /**
   * ownerIndex of a reel marker child; logo sprites get id idBase + team index + 4194304.
   */
  private int idBase;

  /**
   * Chosen team index per reel. currentIndex is the index being browsed on the active reel.
   */
  private int[] selectedIdx = new int[2];
  /**
   * Number of registered reel markers; nextReel and prevReel wrap within it.
   */
  private int reelCount = 0;
  /**
   * Per reel, seven sprites; paint uses those at indices 1 to 6 to place and clip the rating bars.
   */
  private AnimatedSprite[][] columnFrames = new AnimatedSprite[2][7];
  private WrappedText[] reelItems = new WrappedText[2];

  /**
   * Team per list index, filled by getWeight; 32 matches the release loop in handleEvent.
   */
  private Team[] slots = new Team[32];

  /**
   * Countdown before the next auto-repeat; each move resets it to 300.
   */
  private int timer;

  private int activeReel;

  private int currentIndex;

  /**
   * Width in whole pixels of the last registered column sprite, passed to drawBar.
   */
  private int frameWidth;

  private int ratingFloor;

  /**
   * When set, getWeight seeds reel 0 with the away team and reel 1 with the home team; otherwise
   * it seeds only the active reel with lastPickedTeam.
   */
  private boolean twoTeams;

  /**
   * Selects what confirmChoice does: 0 sets the match teams, 1 opens a team screen, 2 shows
   * highlights.
   */
  public int mode;

  /**
   * Bit 0x10000 is set here, so nextTeam and prevTeam may land on the team the other reel holds.
   */
  public ReelSelector(int sceneId, int ratingFloor, boolean twoTeams)
  {
    super(sceneId);
    this.ratingFloor = ratingFloor;
    this.twoTeams = twoTeams;

    this.flags |= 0x10000;
  }

  /**
   * Wraps to 0 past the last reel. With one reel the index does not change, so no repeat bit is
   * set and nothing moves.
   */
  public final void nextReel() { int i = this.activeReel;
    this.activeReel += 1;
    if (this.activeReel >= this.reelCount) {
      this.activeReel = 0;
    }
    if (i != this.activeReel) {
      this.flags |= 32768;
      applyPositions();
    }
  }

  public final void prevReel() { int i = this.activeReel;
    this.activeReel -= 1;
    if (this.activeReel < 0) {
      this.activeReel = (this.reelCount - 1);
    }
    if (i != this.activeReel) {
      this.flags |= 16384;
      applyPositions();
    }
  }

  /**
   * Resets the repeat timer and resumes browsing from the saved choice of the newly active reel.
   */
  public final void applyPositions() { if (this.frames != null) {
      this.frames[0].setPosition(this.reelX[this.activeReel], this.frames[0].posY, 0);

      this.frames[1].setPosition(this.reelX[this.activeReel], this.frames[1].posY, 0);
    }
    this.timer = 300;
    this.currentIndex = this.selectedIdx[this.activeReel];
  }

  /**
   * Example: with maxItems 32, currentIndex 31 wraps to 0; with bit 0x10000 clear and the other
   * reel on team 0, the loop goes on to 1.
   */
  public final void nextTeam() { AppNFL2006 app = AppNFL2006.instance;

    // the other reel's selection is skipped unless bit 0x10000 is set
    int i = 0;
    if ((this.flags & 0x10000) != 0) {
      i = -1;
    }
    else {
      i = this.selectedIdx[(this.activeReel == 0 ? 1 : 0)];
    }
    do {
      this.currentIndex += 1;
      if (this.currentIndex >= app.maxItems) {
        this.currentIndex = 0;
      }
    } while (this.currentIndex == i);

    this.flags |= 8192;
    commitItem();
  }

  public final void prevTeam() { AppNFL2006 app = AppNFL2006.instance;

    int i = 0;
    if ((this.flags & 0x10000) != 0) {
      i = -1;
    }
    else {
      i = this.selectedIdx[(this.activeReel == 0 ? 1 : 0)];
    }
    do {
      this.currentIndex -= 1;
      if (this.currentIndex < 0) {
        this.currentIndex = (app.maxItems - 1);
      }
    } while (this.currentIndex == i);

    this.flags |= 4096;
    commitItem();
  }

  /**
   * slots must already hold the team at currentIndex, since its name is read at once.
   */
  public final void commitItem() { Team team = this.slots[this.currentIndex];

    this.selectedIdx[this.activeReel] = this.currentIndex;

    this.reelItems[this.activeReel].setText(team.teamName, false);
    this.timer = 300;
  }

  /**
   * Sprites are cleared first, so the screen is torn down before the app switches.
   */
  public final void confirmChoice()
  {
    AppNFL2006 app = AppNFL2006.instance;
    app.clearSprites();
    int i; switch (this.mode) {
    case 0:
      // Reel 0 is the away team and reel 1 the home team.
      app.mAwayTeam = this.selectedIdx[0];
      app.mHomeTeam = this.selectedIdx[1];
      app.setLevel(app.mHomeTeam, app.mAwayTeam, true);
      break;

    case 1:
      // Step 80 of getWeight removed the background image, so modes 1 and 2 load it again when
      // backgroundId is positive.
      if ((i = this.backgroundId) > 0) {
        app.backImage = app.getImage(i, 0);
      }
      app.showTeamScreen(this.currentIndex);
      break;

    case 2:
      if ((i = this.backgroundId) > 0) {
        app.backImage = app.getImage(i, 0);
      }
      app.showHighlights(this.slots[this.currentIndex]);
      app.lastPickedTeam = this.currentIndex;
      break;
    }
  }

  /**
   * Returns the next step to run, and 100 when done. Example with maxItems 32: steps 0, 2, ... 30
   * load teams in pairs, steps 32 to 62 rate them in pairs, step 64 seeds the reels and returns
   * 80, step 80 returns 85, steps 85 to 97 advance by two, and step 99 returns 100.
   */
  public final int getWeight(int step)
  {
    AppNFL2006 app = AppNFL2006.instance;

    if (step == 0) {
      super.getWeight(step);

      if (app.backImage == null) {
        app.backImage = app.getImage(this.backgroundId, 0);
      }
      app.setLeftText(app.mLeftSoftText);

      app.setRightText(-1);
    }

    // two teams are loaded per step, then two are rated per step
    if (step < app.maxItems << 1) {
      int i = step;
      if (step < app.maxItems) {
        this.slots[i] = app.createTeam(i);
        if (app.teamLogos[i] == null) {
          app.teamLogos[i] = new AnimatedSprite(this.idBase + i + 4194304, -1, -1);

          app.teamLogos[i].getWeight(0);
        }
        i++;
        this.slots[i] = app.createTeam(i);
        if (app.teamLogos[i] == null) {
          app.teamLogos[i] = new AnimatedSprite(this.idBase + i + 4194304, -1, -1);

          app.teamLogos[i].getWeight(0);
        }
        // Example with maxItems 32: at step 30 the second team loaded is 31, the last, so the
        // tables are released then.
        if (i == app.maxItems - 1) {
          app.unloadTables();
        }
      }
      else {
        int j = i - app.maxItems;

        if (this.slots[j] != null) {
          this.slots[j].computeRatings(false, false);
        }
        if (this.slots[(j + 1)] != null) {
          this.slots[(j + 1)].computeRatings(false, false);
        }
        // At step 62, j is 30 and j + 1 is 31, the last team, so the roster is released after its
        // ratings.
        if (j + 1 == app.maxItems - 1) {
          app.unloadRoster();
        }
      }

      return step + 2;
    }if (step == app.maxItems << 1) {
      // nextReel moves to reel 1 only when at least two reels are registered.
      if (this.twoTeams) {
        this.currentIndex = app.mAwayTeam;
        commitItem();
        nextReel();
        this.currentIndex = app.mHomeTeam;
        commitItem();
      }
      else {
        this.currentIndex = app.lastPickedTeam;
        commitItem();
      }
      return 80;
    }if (step == 80) {
      if (app.backImage != null) {
        app.removeItem(app.backImage);
        app.backImage = null;
      }
      return 85; }
    if ((step >= 85) && (step < 99))
    {
      return step + 2;
    }
    return 100;
  }

  /**
   * The timer runs only while a repeat bit is set, and every flagged move fires in the same tick.
   */
  public final void update(int elapsed)
  {
    if ((this.flags & 0xF000) != 0) {
      this.timer -= elapsed;
      if (this.timer <= 0) {
        if ((this.flags & 0x1000) != 0) {
          prevTeam();
        }
        if ((this.flags & 0x2000) != 0) {
          nextTeam();
        }
        if ((this.flags & 0x4000) != 0) {
          prevReel();
        }
        if ((this.flags & 0x8000) != 0) {
          nextReel();
        }
      }
    }
    super.update(elapsed);
  }

  public final void paintLayer(Graphics g, int layer)
  {
    AppNFL2006 app = AppNFL2006.instance;

    if (app.backImage != null) {
      g.drawImage(app.backImage, 0, 0, 0);
    }
    else {
      // Without a background image, a dark grey 10-pixel strip is filled along the bottom edge.
      g.setColor(4210752);
      g.fillRect(0, app.height - 10, app.width, 10);
    }

    drawProgressBar(g, layer, 32767);
  }

  /**
   * Every event is passed on to the parent class after it is handled here.
   */
  public final boolean handleEvent(GameObject source, int event, Object data, int value)
  {
    AppNFL2006 app = AppNFL2006.instance;
    switch (event)
    {
    case 0:
    case 304:
      app.setLeftText(app.mLeftSoftTextAlt);
      app.setRightText(app.mRightSoftTextAlt);
      // 0xFFFF0FFF clears the four repeat bits 0x1000 to 0x8000.
      this.flags &= 0xFFFF0FFF;
      applyPositions();
      break;

    case 1:
      // Releases each team and logo by sending them event 98765432 before dropping the references.
      for (int j = 0; j < 32; j++) {
        if (this.slots[j] != null) {
          this.slots[j].handleEvent(this.slots[j], 98765432, null, 0);

          this.slots[j] = null;
        }
        if (app.teamLogos[j] != null) {
          app.teamLogos[j].handleEvent(app.teamLogos[j], 98765432, null, 0);

          app.removeCached(app.teamLogos[j]);
          app.teamLogos[j] = null;
        }
      }

      app.unloadTables();
      app.unloadRoster();

      if (app.backImage != null) {
        app.removeItem(app.backImage);
        app.backImage = null;
      }
      break;

    case 4:
      // Sets bit 262144, then asks the app to exit when no other active sprite remains; otherwise
      // it only releases the tables and roster.
      if (value == 393216) {
        this.flags |= 262144;
        if (((app.mActiveSprites.size == 0) && (app.mActivatingSprite == this)) || ((app.mActiveSprites.size <= 1) && (app.mActivatingSprite != this)))
        {
          app.mbLoading = true;
          app.mbExit = true;
          break;
        }

        app.unloadTables();
        app.unloadRoster();
        break;
      }
      // Keys are ignored while this screen is itself the sprite being activated.
      if (app.mActivatingSprite != this) {
        this.flags &= 0xFFFF0FFF;
        switch (value) {
        case 32772:
          prevTeam();
          break;

        case 65792:
          nextTeam();
          break;

        case 8208:
          prevReel();
          break;

        case 16448:
          nextReel();
          break;

        case 4128:
        case 524288:
          confirmChoice();
          break;

        case 1:
          // pick two different random teams
          if ((this.flags & 0x20000) != 0) {
            int savedReel = this.activeReel;
            this.activeReel = 0;
            // Masking with 0x7FFFFFFF clears the sign bit, so the remainder is never negative; the
            // do-while below keeps reel 1 off reel 0's team.
            int first = this.currentIndex = (app.random.nextInt() & 0x7FFFFFFF) % app.maxItems;

            commitItem();

            this.activeReel = 1;
            do { this.currentIndex = ((app.random.nextInt() & 0x7FFFFFFF) % app.maxItems);
            } while (first == this.currentIndex);
            commitItem();

            // The active reel and its browsed index are restored, so the random pick does not move
            // the cursor.
            this.activeReel = savedReel;
            this.currentIndex = this.selectedIdx[this.activeReel];
          }
          break;
        }
      }
      break;

    case 5:
    case 7:
      // Events 5 and 7 stop auto-repeat.
      this.timer = 300;
      this.flags &= 0xFFFF0FFF; break;
    case 301:
      GameObject child = (GameObject)data;
      int k;
      if (((k = child.type) != 0) && (k < 1000)) {
        if (k == 101)
          this.frames[0] = ((AnimatedSprite)child);
        else if (k == 102) {
          this.frames[1] = ((AnimatedSprite)child);
        }
        else {
          // type is (reel + 1) * 10 + part
          int i = k / 10 - 1;
          int j;
          // Example: type 29 registers reel 1's marker, type 20 its name text and type 23 its
          // column sprite 3. Type 0 and types of 1000 or more are ignored.
          if ((j = k % 10) == 9) {
            this.reelX[i] = child.posX;
            this.reelY[i] = child.posY;
            this.idBase = child.ownerIndex;
            this.reelCount += 1;
            child.flags |= 0x1;
          }
          else if (j == 0) {
            this.reelItems[i] = ((WrappedText)child);
          }
          else if ((j >= 0) && (j < 7))
          {
            this.columnFrames[i][j] = ((AnimatedSprite)child);

            this.frameWidth = (child.sizeX >> 12);
          }
        }
      }
      break;
    }
    return super.handleEvent(source, event, data, value);
  }

  public final void paint(Graphics g)
  {
    AppNFL2006 app = AppNFL2006.instance;

    int teamCount = 0;
    // Mode 0 draws both reels and the other modes only reel 0; reel 0's bars are red with
    // highlight on, reel 1's are blue.
    if (this.mode == 0) {
      teamCount = 2;
    }
    else {
      teamCount = 1;
    }

    super.paint(g);

    int value; for (int j = 0; j < teamCount; j++) {
      int teamIdx = this.selectedIdx[j];
      Team team = this.slots[teamIdx];
      byte[] ratings = team.ratings;
      int color = 0;
      int highlight = 0;
      value = 0;

      if (j == 0) {
        color = 16711680;
        highlight = 1;
      }
      else {
        color = 255;
      }

      // Column sprite col draws rating col - 1, so the six ratings take columns 1 to 6.
      for (int col = 1; col < 7; col++) {
        value = 0;
        int[] rect = this.columnFrames[j][col].bounds;
        int barX = rect[0] >> 12;
        int barY = this.columnFrames[j][col].posY >> 12;

        // rescale ratings above ratingFloor into the 50..100 range
        if ((this.ratingFloor > 0) && (this.ratingFloor != 100)) {
          // For example, with ratingFloor 60 a rating of 80 scales to 50 and is drawn as 75, and a
          // rating of 60 is drawn as 50. Results at or below zero, from ratings of 2 × ratingFloor −
          // 100 or less, fall back to the raw rating. Any rating also stays raw when ratingFloor is 0
          // or 100.
          int scaled = (ratings[(col - 1)] - this.ratingFloor) * 100 / (100 - this.ratingFloor);

          value = scaled * 50 / 100;
          value += 50;
        }

        if (value <= 0) value = ratings[(col - 1)];
        // Clips to the column's bounds, one pixel in from the top and bottom.
        g.setClip(rect[0] >> 12, (rect[1] >> 12) + 1, rect[2] - rect[0] >> 12, (rect[3] - rect[1] >> 12) - 2);

        drawBar(g, value, this.frameWidth, color, barX, barY, highlight != 0);
      }
      // The clip is reset to the full screen before the logo is drawn.
      g.setClip(0, 0, app.width, app.height);

      app.teamLogos[this.selectedIdx[j]].setPosition(this.reelX[j], this.reelY[j], 0);

      app.teamLogos[this.selectedIdx[j]].paint(g);
    }
  }
}
