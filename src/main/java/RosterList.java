public final class RosterList extends LevelScene
{
  private WrappedText cursor;
  private WrappedText[][] cells = new WrappedText[4][4];

  private int teamIndex;

  public RosterList(int teamIndex)
  {
    super(1843277);
    this.teamIndex = teamIndex;
  }

  /**
   * Fills one row per team whose teamFlags equals group, in rankings order. cells has four rows,
   * so a group can hold at most four teams. Rows past the last match keep their earlier text.
   */
  public final void showTeam(int group) { AppNFL2006 app = AppNFL2006.instance;

    SeasonManager season = app.season;
    int i = 0;int j = 0;
    int row = 0;

    this.teamIndex = group;

    // list the ranked teams of this group, one row each
    for (i = 0; i < app.maxItems; i++) {
      j = season.rankings[i][0];
      if (season.teams[j].teamFlags == group)
      {
        this.cells[row][0].setText(season.teams[j].teamName, false);
        this.cells[row][1].setStringId(season.wins[j]);
        this.cells[row][2].setStringId(season.losses[j]);
        this.cells[row][3].setStringId(season.ties[j]);
        row++;
      }
    }
    if (this.cursor != null) {
      this.cursor.setTextId(218 + group);
    }
  }

  public final boolean handleEvent(GameObject source, int event, Object data, int value)
  {
    AppNFL2006 app = AppNFL2006.instance;
    SeasonManager season = app.season;
    switch (event)
    {
    case 0:
      season.buildRankings();

      // Falls through into 304 so the first show also sets the menu anchor.
      showTeam(this.teamIndex);

    case 304:
      app.setLeftText(259);

      app.setRightText(-1);
      break;

    case 4:
      if (value == 8208) {
        this.teamIndex -= 1;
        if (this.teamIndex < 0) {
          // Groups wrap over 0 to mDivisionCount - 1.
          this.teamIndex = (app.mDivisionCount - 1);
        }
        showTeam(this.teamIndex);
      }
      else if (value == 16448) {
        this.teamIndex += 1;
        if (this.teamIndex >= app.mDivisionCount) {
          this.teamIndex = 0;
        }
        showTeam(this.teamIndex);
      }
      break;

    case 5:
    case 7:
      // Clears bits 0x1000 and 0x2000.
      this.flags &= 0xFFFFCFFF;
      break;

    case 301:
      GameObject child = (GameObject)data;
      int i = child.type;
      int j;
      if (i == 1)
        this.cursor = ((WrappedText)child);
      else if ((i >= 10) && (i < 50))
      {
        // type is row * 10 + column
        j = i / 10;
        i %= 10;

        this.cells[(j - 1)][i] = ((WrappedText)child);
      }
      break;
    }

    return super.handleEvent(source, event, data, value);
  }
}
