/*
 * Draws a score bar whose child text slots show both teams' names and scores, a game clock and
 * three right-aligned indicators. The parent delivers each child through event 301, and the
 * child's type decides which slot field stores it and how that slot is first filled. paint and
 * setTime assume the name, separator and digit slots have already arrived this way. getWeight(0)
 * loads the bar image and grows the bounds by its height, and paint reads that image, so layout
 * must run before the first paint. setTime and setTextId then refresh the clock digits and the
 * indicators, and positions and sizes throughout are fixed point with 12 fractional bits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Score bar with team names, scores and a running clock.
public final class ClockPanel extends LevelScene {
    /**
     * Event 301 fills these slots by child type: 10 and 11 are the home name and score, 20 and 21
     * the away name and score, 30 the period, 40 to 44 the clock digits and separator, 50 the
     * cursor, and 60 to 62 the indicators.
     */
    public WrappedText awayNameSlot;
    public WrappedText awayScoreSlot;
    public WrappedText homeNameSlot;
    public WrappedText homeScoreSlot;
    public WrappedText minuteTensSlot;
    public WrappedText minuteOnesSlot;
    public WrappedText separatorSlot;
    public WrappedText secondTensSlot;
    public WrappedText secondOnesSlot;

    public WrappedText periodSlot;
    public WrappedText primaryIndicator;
    public WrappedText secondaryIndicator;
    public WrappedText tertiaryIndicator;
    public WrappedText cursorSlot;

    public Team homeState;
    public Team awayState;

    public Image barImage;
    public Image overlayImage;

    /**
     * Holds the last digit written to each clock slot. Each starts at -1 so the first setTime call
     * writes every slot, and later calls skip setStringId when a digit is unchanged. In the
     * under-a-minute layout the minute caches hold seconds digits, and this still works because
     * each cache follows its slot rather than its meaning.
     */
    private int lastMinuteTens;
    private int lastMinuteOnes;

    private int lastSecondTens;
    private int lastSecondOnes;

    /**
     * These text buffers are fetched once in the constructor and released on event 1. setTime
     * swaps the separator between colonBytes and pointBytes, and secondaryIndicator shows
     * ampersandBytes.
     */
    private byte[] colonBytes;
    private byte[] pointBytes;

    private byte[] ampersandBytes;

    public ClockPanel(int iid) {
        super(iid);

        AppNFL2006 app = AppNFL2006.instance;
        flags |= 32;
        lastMinuteTens = -1;
        lastMinuteOnes = -1;
        lastSecondTens = -1;
        lastSecondOnes = -1;
        colonBytes = AppNFL2006.getStringBytes(app.getSelectTextId());
        pointBytes = AppNFL2006.getStringBytes(app.getNextTextId());
        ampersandBytes = AppNFL2006.getStringBytes(app.getBackTextId());
        flags |= 512;
    }

    /**
     * Only pass 0 loads the images and resizes the panel. Every call forwards to the base layout,
     * notifies the active screen with event 5645 and returns 100.
     */
    public final int getWeight(int i) {
        int sz = 0;
        AppNFL2006 app = AppNFL2006.instance;

        if (i == 0) {
            // An mIconResource of -1 means no overlay image is loaded, and overlayImage stays null.
            if (app.mIconResource != -1) {
                overlayImage = app.getImage(app.mIconResource, 0);
            }

            barImage = app.getImage(app.mFrameResource, 0);
            sz = barImage.getHeight();
            // The bar height is in pixels, so shifting it left by 12 converts it to fixed point
            // before the bottom edge is extended; a 20-pixel bar adds 81920.
            setBounds(posX, posY, posX + sizeX, posY + sizeY + (sz << 12));
        }

        super.getWeight(i);
        if (app.activeScreen != null)
            app.activeScreen.handleEvent(app.activeScreen, 5645, this, 0);

        return 100;
    }

    public final void paint(Graphics g) {
        // Flag 256 is set when a child of type 1 arrives, and from then on this drawn background
        // is skipped.
        if ((flags & 256) == 0) {
            // The fixed-point position and width are shifted down to pixels. The bar height comes
            // from barImage, which getWeight(0) must already have loaded.
            int y = posY >> 12;
            int x = posX >> 12;
            int w = sizeX >> 12;
            int h = barImage.getHeight();

            // background bar
            g.setColor(0);
            g.fillRect(x, y + 2, w, h - 2);

            // bevel lines
            g.setColor(16711422);
            g.drawLine(x, y + h - 2, x + w, y + h - 2);
            g.setColor(4666934);
            g.drawLine(x, y + 1, x + w, y + 1);
            g.drawLine(x, y + h - 1, x + w, y + h - 1);

            // outer border edges
            g.setColor(8553616);
            g.drawLine(x, y, x + w, y);
            g.drawLine(x, y + h, x + w, y + h);
        }

        if (primaryIndicator != null && (primaryIndicator.flags & 2) != 0) {
            // The bar image is drawn against the right edge, one image height below the top, and
            // only while primaryIndicator has its bit of value 2 set.
            g.drawImage(barImage, (posX + sizeX >> 12) - barImage.getWidth(), (posY >> 12) + barImage.getHeight(), 0);
        }

        if (cursorSlot != null && overlayImage != null && (cursorSlot.flags & 2) != 0) {
            // The overlay goes at the left edge and needs both a visible cursorSlot and a loaded
            // overlayImage.
            g.drawImage(overlayImage, posX >> 12, (posY >> 12) + overlayImage.getHeight(), 0);
        }

        // focus cursor
        g.setColor(16776960);
        // Flag 64 chooses which name slot gets the 2 by 3 pixel marker, placed 3 pixels to its
        // left. Both name slots must have been delivered before this point.
        if ((flags & 64) != 0) {
            g.fillRect((homeNameSlot.posX >> 12) - 3, (homeNameSlot.posY >> 12) + 1, 2, 3);
        } else {
            g.fillRect((awayNameSlot.posX >> 12) - 3, (awayNameSlot.posY >> 12) + 1, 2, 3);
        }

        // Children are painted last, so they sit over the bar and the marker.
        super.paint(g);
    }

    public final boolean handleEvent(GameObject sender, int eventCode, Object data, int eventLow) {
        AppNFL2006 app = AppNFL2006.instance;
        PlayScreen screen = app.activeScreen;

        switch (eventCode) {
        case 1:
            AppNFL2006.freeBuffer(colonBytes);
            AppNFL2006.freeBuffer(pointBytes);
            AppNFL2006.freeBuffer(ampersandBytes);
            break;

        case 301:
            // Event 301 hands over one child at a time, and its type selects the field it is
            // stored in.
            switch (((GameObject) data).type) {
            case 1:
                flags |= 256;
                break;

            case 10:
                homeNameSlot = (WrappedText) data;
                homeNameSlot.setData(screen.homeTeam.teamName, false);
                break;

            case 11:
                homeScoreSlot = (WrappedText) data;
                homeScoreSlot.setStringId(homeState.score);

                // The team object keeps this slot as its scoreboard reference.
                screen.homeTeam.scoreboard = homeScoreSlot;
                break;

            case 20:
                awayNameSlot = (WrappedText) data;
                awayNameSlot.setData(screen.awayTeam.teamName, false);
                break;

            case 21:
                awayScoreSlot = (WrappedText) data;
                awayScoreSlot.setStringId(awayState.score);

                screen.awayTeam.scoreboard = awayScoreSlot;
                break;

            case 30:
                periodSlot = (WrappedText) data;
                periodSlot.flags |= 16;
                periodSlot.setStringId(1);
                break;

            case 40:
                minuteTensSlot = (WrappedText) data;
                break;

            case 41:
                minuteOnesSlot = (WrappedText) data;
                break;

            case 42:
                separatorSlot = (WrappedText) data;
                separatorSlot.setData(colonBytes, false);
                break;

            case 43:
                secondTensSlot = (WrappedText) data;
                break;

            case 44:
                secondOnesSlot = (WrappedText) data;
                break;

            case 50:
                cursorSlot = (WrappedText) data;
                // The cursor starts hidden. ANDing with -3 clears only the bit of value 2 and
                // leaves every other flag bit as it was.
                cursorSlot.flags &= -3;
                break;

            case 60:
                primaryIndicator = (WrappedText) data;
                primaryIndicator.flags |= 16;
                // Children 60 to 62 start visible only when app.resumingSave is set.
                if (app.resumingSave) {
                    primaryIndicator.setStringId(screen.resumedDown);
                    primaryIndicator.flags |= 2;
                } else {
                    primaryIndicator.flags &= -3;
                }
                break;

            case 61:
                secondaryIndicator = (WrappedText) data;
                secondaryIndicator.setData(ampersandBytes, false);
                if (app.resumingSave) {
                    secondaryIndicator.flags |= 2;//enable
                } else {
                    secondaryIndicator.flags &= -3;//disable
                }
                break;

            case 62:
                tertiaryIndicator = (WrappedText) data;
                if (app.resumingSave) {
                    tertiaryIndicator.flags |= 2;//enable
                    tertiaryIndicator.setStringId(screen.resumedToGo);
                } else {
                    tertiaryIndicator.flags &= -3;//disable
                }
                break;
            }
            break;
        }

        return false;
    }

    public final void setTime(int time) {
        // time is seconds in fixed point with 12 fractional bits. For example, 754.5 s arrives as
        // 3090432, which gives 754 whole seconds, or 12 minutes 34 seconds.
        int totalSeconds = time >> 12;
        int minutes = totalSeconds / 60;
        int secs = totalSeconds % 60;

        // From one minute up the slots read M:SS, with the minute tens digit hidden below ten
        // minutes. For example, 12:34 writes 1, 2, 3 and 4 into the four digit slots.
        if (minutes > 0) {
            separatorSlot.setData(colonBytes, false);

            if (minutes >= 10) {
                minuteTensSlot.flags |= 2;
                int tens = minutes / 10;
                if (tens != lastMinuteTens) {
                    lastMinuteTens = tens;
                    minuteTensSlot.setStringId(tens);
                }
            } else {
                minuteTensSlot.flags &= -3;
            }

            int ones = minutes % 10;
            if (ones != lastMinuteOnes) {
                lastMinuteOnes = ones;
                minuteOnesSlot.setStringId(ones);
            }

            int secTens = secs / 10;
            if (secTens != lastSecondTens) {
                lastSecondTens = secTens;
                secondTensSlot.setStringId(secTens);
            }

            int secOnes = secs % 10;
            if (secOnes != lastSecondOnes) {
                lastSecondOnes = secOnes;
                secondOnesSlot.setStringId(secOnes);
            }

            secondOnesSlot.flags |= 2;
        } else {
            // Under a minute, the minute slots show the whole seconds and the separator switches
            // to pointBytes. For example, 45.5 s shows 4 and 5, then the separator, then the
            // fraction.
            separatorSlot.setData(pointBytes, false);

            if (secs >= 10) {
                minuteTensSlot.flags |= 2;
                int tens = secs / 10;
                if (tens != lastMinuteTens) {
                    lastMinuteTens = tens;
                    minuteTensSlot.setStringId(tens);
                }
            } else {
                minuteTensSlot.flags &= -3;
            }

            int ones = secs % 10;
            if (ones != lastMinuteOnes) {
                lastMinuteOnes = ones;
                minuteOnesSlot.setStringId(ones);
            }

            // fractional part of the second, in hundredths
            secs = time & 4095;
            secs = secs * 100 >> 12;
            // Only the tenths digit is shown: 2048 fractional units give 50 hundredths and a tens
            // digit of 5, and the hundredths digit is dropped by hiding secondOnesSlot.
            int tens = secs / 10;
            if (tens != lastSecondTens) {
                lastSecondTens = tens;
                secondTensSlot.setStringId(tens);
            }

            secondOnesSlot.flags &= -3;
        }
    }

    // Shows the three indicators for values 1..4 and lays them out right to left.
    public final void setTextId(int iid, int i) {
        if (iid < 1 || iid > 4) {
            primaryIndicator.flags &= -3;
            secondaryIndicator.flags &= -3;
            tertiaryIndicator.flags &= -3;// hide textbox.
        } else {
            primaryIndicator.flags |= 2;// show textbox.
            secondaryIndicator.flags |= 2;// show textbox.
            tertiaryIndicator.flags |= 2;// show textbox.

            if (tertiaryIndicator != null) {
                // Flag 128 chooses whether i reaches tertiaryIndicator through setStringId or
                // through setTextId.
                if ((flags & 128) == 0) {
                    tertiaryIndicator.setStringId(i);
                } else {
                    tertiaryIndicator.setTextId(i);
                }

                // sizeToText fits the slot to its new text, and the saved height is put back so
                // that only the width follows the text.
                int h = tertiaryIndicator.sizeY;
                tertiaryIndicator.sizeToText();
                tertiaryIndicator.setSize(tertiaryIndicator.sizeX, h, 0);
                // The slot is right-aligned 2 pixels (8192) in from boundsWidth. With boundsWidth
                // at 176 pixels and a 20-pixel text, it starts at 154 pixels.
                tertiaryIndicator.setPosition(boundsWidth - tertiaryIndicator.sizeX - 8192, tertiaryIndicator.posY, 0);
            }

            if (secondaryIndicator != null) {
                // Each indicator is placed from the posX of the one to its right with a 1-pixel
                // (4096) gap, so tertiary must be positioned first, then secondary, then primary.
                secondaryIndicator.setPosition(
                    tertiaryIndicator.posX - secondaryIndicator.sizeX - 4096,
                    secondaryIndicator.posY,
                    0);
            }

            if (primaryIndicator != null) {
                primaryIndicator.setStringId(iid);
                int h = primaryIndicator.sizeY;
                primaryIndicator.sizeToText();
                primaryIndicator.setSize(primaryIndicator.sizeX, h, 0);
                primaryIndicator.setPosition(
                        secondaryIndicator.posX - primaryIndicator.sizeX - 4096,
                        primaryIndicator.posY,
                        0);
            }
        }
    }

    public final int getSlotHeight() {
        // The height is returned in fixed point, not in pixels.
        return homeNameSlot.sizeY;
    }
}
