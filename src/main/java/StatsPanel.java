/*
 * Shows one player's attributes as labelled bars over a level scene. Children announced through
 * event 301 are sorted by type into the panel frame, a training table, six labels and six bar
 * sprites. getWeight first loads the level, which raises those events, then fills the six slots
 * from the team's arrays. paint draws the frame, the scene and one red bar per slot at each bar
 * sprite's position; any key pops the panel, and handleEvent returns true without passing events
 * to LevelScene.
 */
import javax.microedition.lcdui.Graphics;

public final class StatsPanel extends LevelScene {

  private Team team;
  private int playerIndex;
  private int slotCount;
  private int bars_width;
  private WrappedText trainingTable;
  private int[] slotData;
  private int panel_x;
  private int panel_y;
  private int panel_width;
  private int panel_height;
  private WrappedText[] slotText;
  private AnimatedSprite[] progressBars;

  public StatsPanel(int resourceId, Team world, int index) {
    super(resourceId);

    slotData = new int[7];

    slotText = new WrappedText[7];

    progressBars = new AnimatedSprite[6];

    team = world;
    playerIndex = index;

    // Flag 512 stops LevelScene's grey fill, since paint draws a frame instead.
    flags |= 512;
  }

  public final int getWeight(int prevLinks) {
    // Loading must come first: it adds the children whose 301 events fill slotText, which
    // updateSlots writes to.
    super.getWeight(prevLinks);

    updateSlots();

    return 100;
  }

  public final void paint(Graphics g) {
    AppNFL2006 gm = AppNFL2006.instance;
    int color = 0;
    gm.drawFrame(g, panel_x, panel_y, panel_width, panel_height);

    super.paint(g);

    color = 0xff0000;
    // Six bars are drawn, matching the six filled slots and the six bar sprites.
    for (int i = 0; i < 6; i++)
      drawBar(g, slotData[i], bars_width, color, (progressBars[i].bounds[0] >> 12), progressBars[i].posY >> 12, false);
  }

  /** handle events */
  public final boolean handleEvent(GameObject sender, int type, Object extra, int extraState) {
    GameObject obj;
    AppNFL2006 gm = AppNFL2006.instance;
    switch (type) {
      case 4:// key was pressed
        gm.popSprite();
        break;
      case 301:
      {
        int i;
        obj = (GameObject) extra;
        i = obj.type;

        if (i == 10)
        {
          // Type 10 gives the frame rectangle, converted to pixels.
          panel_x = obj.posX >> 12;
          panel_y = obj.posY >> 12;
          panel_width = obj.sizeX >> 12;
          panel_height = obj.sizeY >> 12;

        } else if (i == 20)
        {
          trainingTable = (WrappedText) extra;
          // The training table shows this player's entry from playData.extraData.
          trainingTable.setData(team.playData.extraData[playerIndex], false);
        } else if (i >= 31 && i <= 36) // (slot text descriptions)
          slotText[i - 31] = (WrappedText) extra;
        else if (i >= 41 && i <= 46) {// (progress bars)
          progressBars[i - 41] = (AnimatedSprite) extra;
          // Every bar uses the width of the last bar sprite registered.
          bars_width = obj.sizeX >> 12;
        }
      }
        break;
    }

    return true;
  }

  private final void updateSlots() {
    int index = 0;

    // The first three slots depend on the player's role; agility, power and attrN always follow,
    // so six slots are filled.
    if (team.isBackRole(playerIndex)) {
      slotData[index] = team.defense[playerIndex];
      slotText[index].setTextId(86);
      index++;

      slotData[index] = team.control[playerIndex];
      slotText[index].setTextId(87);
      index++;

      slotData[index] = team.speed[playerIndex];
      slotText[index].setTextId(91);
      index++;
    } else if (team.playData.slotGroup[playerIndex] == 0) {

      slotData[index] = team.accuracy[playerIndex];
      slotText[index].setTextId(85);
      index++;

      slotData[index] = team.tackling[playerIndex];
      slotText[index].setTextId(88);
      index++;

      slotData[index] = team.ballSkills[playerIndex];
      slotText[index].setTextId(90);
      index++;
    } else if (team.isLineRole(playerIndex)) {

      slotData[index] = team.tackling[playerIndex];
      slotText[index].setTextId(88);
      index++;

      slotData[index] = team.passing[playerIndex];
      slotText[index].setTextId(89);
      index++;

      slotData[index] = team.ballSkills[playerIndex];
      slotText[index].setTextId(90);
      index++;
    } else {

      slotData[index] = team.skill[playerIndex];
      slotText[index].setTextId(84);
      index++;

      slotData[index] = team.tackling[playerIndex];
      slotText[index].setTextId(88);
      index++;

      slotData[index] = team.ballSkills[playerIndex];
      slotText[index].setTextId(90);
      index++;
    }

    slotData[index] = team.agility[playerIndex];
    slotText[index].setTextId(92);
    index++;

    slotData[index] = team.power[playerIndex];
    slotText[index].setTextId(98);
    index++;

    slotCount = index;

    slotData[index] = team.playData.attrN[playerIndex];
    slotText[index].setTextId(55);
    index++;

    slotCount = index;

    // rescale the fixed point values to bar percentages
    for (int i = 0; i < slotCount; i++) {
      // A value of 4096 gives 409600 - 163840 = 245760, times 100 over 60 is 409600, shifted down
      // 12 is 100; 2048 gives 16.
      slotData[i] *= 100;
      slotData[i] -= 163840;
      slotData[i] *= 100;
      slotData[i] /= 60;
      slotData[i] = slotData[i] >> 12;
    }
  }
}
