/*
 * Shows a 2 by 9 grid of match statistics, holding either both stat rows of one team or one row
 * each for two teams. Child slots arrive through event 301 and are stored by type, and layout
 * fills the grid from the teams' stat arrays. Key events can swap leftTeam for the previous or
 * next team of the season, and the grid is then refilled on the next paint. paint draws a frame
 * around the focus element before drawing the children.
 */
import javax.microedition.lcdui.Graphics;

public final class ScoreboardPanel extends LevelScene {
    private Team rightTeam;
    private Team leftTeam;

    // 2x9 grid of stat slots, filled by child id (row = id / 10 - 1, col = id % 10)
    private WrappedText[][] slotGrid = new WrappedText[2][9];

    private WrappedText focusSlot;
    private GameObject focusElement;
    /**
     * Set when leftTeam changes, so that paint refills the grid once before drawing.
     */
    private boolean layoutDirty;

    /**
     * A null rightTeam selects the single-team view everywhere in this class.
     */
    public ScoreboardPanel(Team leftTeam, Team rightTeam) {
        super(2285658);
        this.leftTeam = leftTeam;
        this.rightTeam = rightTeam;
        this.flags |= 512;
    }

    public final int getWeight(int sizeX) {
        super.getWeight(sizeX);
        // The grid is filled before the row headers are set. In the two-team view, layoutSlots has
        // already written the row 1 header that is written again below.
        layoutSlots();

        if (rightTeam == null) {
            // single-team view
            slotGrid[0][0].setTextId(132);
            slotGrid[1][0].setTextId(133);
        } else {
            // two-team comparison view
            slotGrid[0][0].setData(rightTeam.teamName, false);
            slotGrid[1][0].setData(leftTeam.teamName, false);
        }

        return 100;
    }

    public final boolean handleEvent(GameObject sender, int eventCode, Object data, int eventLow) {
        AppNFL2006 app = AppNFL2006.instance;

        switch (eventCode) {
            case 0:
            case 304:
                // Events 0 and 304 set the soft key texts, 259 on the left and -1 on the right.
                app.setLeftText(259);
                app.setRightText(-1);
                break;

            // Key codes step leftTeam back or forward through season; the relayout is deferred
            // to the next paint through layoutDirty.
            case 4:
                // Key code 393216 calls popSprite instead of stepping, and the stepping keys do
                // nothing while there is no season.
                if (eventLow == 393216) {
                    app.popSprite();
                } else if (app.season != null) {
                    if (eventLow == 8208) {
                        leftTeam = app.season.previousTeam(leftTeam);
                        layoutDirty = true;
                    } else if (eventLow == 16448) {
                        leftTeam = app.season.nextTeam(leftTeam);
                        layoutDirty = true;
                    }
                }
                break;

            case 301: {
                GameObject obj = (GameObject) data;
                int type = obj.type;

                // Types 10 to 18 fill row 0 and types 20 to 28 fill row 1; for example, type 23
                // lands at row 1, column 3.
                if (type >= 10 && type < 29) {
                    int row = type / 10 - 1;
                    int col = type % 10;
                    slotGrid[row][col] = (WrappedText) obj;
                } else if (type == 50) {
                    focusElement = obj;
                } else if (type == 30) {
                    focusSlot = (WrappedText) obj;
                } else if (type == 44 || type == 45) {
                    if (rightTeam != null) {
                        obj.flags |= 1;
                    }
                }
                break;
            }
        }
        return false;
    }

    public final void paint(Graphics g) {
        AppNFL2006 app = AppNFL2006.instance;

        if (layoutDirty) {
            layoutSlots();
            layoutDirty = false;
        }

        // The frame is drawn 3 pixels outside focusElement on every side, so its width and height
        // grow by 6. focusElement must have arrived as type 50 before the first paint.
        app.drawFrame(g,
            (focusElement.posX >> 12) - 3,
            (focusElement.posY >> 12) - 3,
            (focusElement.sizeX >> 12) + 6,
            (focusElement.sizeY >> 12) + 6);

        super.paint(g);
    }

    private final void layoutSlots() {
        // pack two team stat vectors into the 2x9 scoreboard grid
        if (rightTeam == null) {
            // single team view: both stat sets of the left team
            focusSlot.setData(leftTeam.teamName, false);

            WrappedText[] row0 = slotGrid[0];
            int[] stats = leftTeam.matchStats[0];
            // Column 1 holds the score, column 2 the sum of the first two stats, and columns 3 to
            // 8 hold stats 1, 0 and 2 to 5. With stats starting 3, 5, column 2 shows 8, column 3
            // shows 5 and column 4 shows 3.
            int total = stats[1] + stats[0];
            row0[1].setStringId(leftTeam.score);
            row0[2].setStringId(total);
            row0[3].setStringId(stats[1]);
            row0[4].setStringId(stats[0]);
            row0[5].setStringId(stats[2]);
            row0[6].setStringId(stats[3]);
            row0[7].setStringId(stats[4]);
            row0[8].setStringId(stats[5]);

            WrappedText[] row1 = slotGrid[1];
            // The single-team view fills its second row from matchStats[1] and pendingCount, where
            // the two-team view uses matchStats[0] and score for both rows.
            int[] stats2 = leftTeam.matchStats[1];
            int total2 = stats2[1] + stats2[0];
            row1[1].setStringId(leftTeam.pendingCount);
            row1[2].setStringId(total2);
            row1[3].setStringId(stats2[1]);
            row1[4].setStringId(stats2[0]);
            row1[5].setStringId(stats2[2]);
            row1[6].setStringId(stats2[3]);
            row1[7].setStringId(stats2[4]);
            row1[8].setStringId(stats2[5]);
        } else {
            // two team view: right team in row 0, left team in row 1
            WrappedText[] row0 = slotGrid[0];
            // Each stat row read here must hold at least six entries.
            int[] s0 = rightTeam.matchStats[0];
            int t0 = s0[1] + s0[0];
            row0[1].setStringId(rightTeam.score);
            row0[2].setStringId(t0);
            row0[3].setStringId(s0[1]);
            row0[4].setStringId(s0[0]);
            row0[5].setStringId(s0[2]);
            row0[6].setStringId(s0[3]);
            row0[7].setStringId(s0[4]);
            row0[8].setStringId(s0[5]);

            WrappedText[] row1 = slotGrid[1];
            // The left team can be stepped, so its row header follows it.
            row1[0].setData(leftTeam.teamName, false);
            int[] s1 = leftTeam.matchStats[0];
            int t1 = s1[1] + s1[0];
            row1[1].setStringId(leftTeam.score);
            row1[2].setStringId(t1);
            row1[3].setStringId(s1[1]);
            row1[4].setStringId(s1[0]);
            row1[5].setStringId(s1[2]);
            row1[6].setStringId(s1[3]);
            row1[7].setStringId(s1[4]);
            row1[8].setStringId(s1[5]);
        }
    }
}
