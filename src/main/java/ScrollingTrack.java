/*
 * Shows a ticker strip along the bottom of the screen that scrolls text items leftward, or shows
 * one blinking centered message instead. Text objects pass between three pools: freeItems holds
 * reusable hidden texts, event 150 moves two of them (or new ones) into activeItems and
 * pendingItems, update shifts that chain left and returns items that scroll off, and recycleAll
 * returns them all. spawnItem replaces the ticker with selectedItem, which update blinks until
 * blinkCount runs out. Flag bit 0x2 is set on every text in use and cleared on every pooled one.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingTrack extends Container
{
  /**
   * Vertical position of the text row: half the strip height minus one font height.
   */
  private int rowY;
  /**
   * Active items are chained ahead of pending ones, and update positions them in that order.
   */
  private Vector activeItems = new Vector();

  private Vector pendingItems = new Vector();
  private Vector freeItems = new Vector();

  /**
   * Example: at 70 and elapsed 100 the shift is 100 * 70 << 12 >> 10 = 28000, about 6.8 pixels.
   */
  private int scrollSpeed;

  private WrappedText selectedItem;

  /**
   * Remaining blink phases; an even count shows selectedItem and an odd one hides it.
   */
  private int blinkCount;

  private int blinkTimer;

  /**
   * Centered text shown while the ticker is idle and the active screen can advance; event 30000
   * sets its text.
   */
  private WrappedText cursorItem;

  private Image backgroundImage;

  public ScrollingTrack()
  {
    this.flags |= 0x20;
    this.scrollSpeed = 70;

    this.selectedItem = null;
    this.blinkCount = 0;
    this.blinkTimer = 450;
  }

  /**
   * Finishes in a single step by returning 100. Screens narrower than 150 pixels use the smaller
   * font.
   */
  public final int getWeight(int step)
  {
    AppNFL2006 app = AppNFL2006.instance;

    AnimatedSprite font = app.mLargeFont;
    if (app.width < 150)
      font = app.mBar;
    Object item;
    for (int i = 0; i < 4; i++) {
      item = new WrappedText(font, false);
      ((WrappedText)item).flags &= 0xFFFFFFFD;
      this.freeItems.addElement(item);
      addChild((GameObject)item);
    }

    if (app.tickerImage != 0) {
      this.backgroundImage = app.getImage(app.tickerImage, 0);

      setSize(this.backgroundImage.getWidth() << 12, (this.backgroundImage.getHeight() << 12) + font.sizeY + 8192, 0);
    }
    else {
      // Without a ticker image the strip is 7 pixels plus two font heights plus 2 pixels high.
      setSize(app.width << 12, 28672 + font.sizeY + font.sizeY + 8192, 0);
    }

    // positions are 20.12 fixed point
    setPosition(0, (app.height << 12) - this.sizeY, 0);
    this.rowY = ((this.sizeY >> 1) - font.sizeY);

    this.cursorItem = new WrappedText(font, false);
    this.cursorItem.flags |= 0x2;
    this.cursorItem.align = 1;
    this.cursorItem.setPosition(0, this.rowY, 0);
    this.cursorItem.setSize(this.sizeX, this.sizeY, 0);
    addChild(this.cursorItem);

    setBounds(this.posX, this.posY, this.posX + this.sizeX, this.posY + this.sizeY);

    // shrink the active screen so it ends where the track begins
    if (app.activeScreen != null) {
      app.activeScreen.handleEvent(app.activeScreen, 152, null, 0);

      int[] bounds = app.activeScreen.bounds2;
      app.activeScreen.setBounds(bounds[0], bounds[1], bounds[2], this.posY);
    }
    return 100;
  }

  public final void update(int elapsed)
  {
    // The cursor is hidden every frame unless the idle check below shows it again.
    this.cursorItem.flags &= 0xFFFFFFFD;

    this.blinkTimer -= elapsed;
    if (this.blinkCount != 0) {
      if (this.blinkTimer <= 0) {
        this.blinkCount -= 1;
        // Example: spawnItem(id, 2) sets 4; each 450 step goes 3 hides, 2 shows, 1 hides, 0 shows,
        // and recycleAll then hides it.
        if ((this.blinkCount & 0x1) == 0) {
          this.selectedItem.flags |= 0x2;
        }
        else {
          this.selectedItem.flags &= 0xFFFFFFFD;
        }
        this.blinkTimer = 450;
        if (this.blinkCount == 0)
          recycleAll();
      }
    }
    else if (this.selectedItem != null)
      recycleAll();
    else { if ((this.activeItems.isEmpty()) && (this.pendingItems.isEmpty())) {
        AppNFL2006 app = AppNFL2006.instance;

        PlayScreen screen = app.activeScreen;
        if ((screen != null) && (screen.focusPlayer != null) && (screen.canAdvance)) {
          this.cursorItem.flags |= 0x2;
        }
      }
      else
      {
        int shift = elapsed * this.scrollSpeed << 12 >> 10;
        int x = 0;
        int activeCount = this.activeItems.size();
        int pendingCount = this.pendingItems.size();
        WrappedText item = null;

        // Only items that start before boundsWidth are moved. The first takes its own x minus the
        // shift, and each later one is placed 5 pixels (20480) after the right edge of the one
        // before.
        for (int n = 0; (x < this.boundsWidth) && (n < activeCount + pendingCount); n++) {
          if (n < activeCount) {
            item = (WrappedText)this.activeItems.elementAt(n);
          }
          else {
            item = (WrappedText)this.pendingItems.elementAt(n - activeCount);
          }
          if (x == 0)
            x = item.posX - shift;
          item.setPosition(x, this.rowY, 0);
          x += item.sizeX + 20480;

          // scrolled fully off the left edge: return it to the free pool
          if (x <= 0) {
            if (n < activeCount) {
              this.activeItems.removeElementAt(n);
              activeCount--;
            }
            else {
              this.pendingItems.removeElementAt(n);
              pendingCount--;
            }
            this.freeItems.addElement(item);
            item.flags &= 0xFFFFFFFD;
            // The removed element's index now holds the next item, so n steps back to revisit it.
            n--;
          }
        }
      }
    }
    super.update(elapsed);
  }

  public final void paint(Graphics g) {
    int y = this.posY >> 12;
    int x = this.posX >> 12;
    int w = this.sizeX >> 12;
    int h = this.sizeY >> 12;

    g.setColor(0);
    g.fillRect(x, y, w, h);

    if (this.backgroundImage != null) {
      g.drawImage(this.backgroundImage, this.posX >> 12, this.posY >> 12, 0);
    }
    else
    {
      g.setColor(0);
      g.fillRect(x, y + 3, w, h - 3);

      g.setColor(16711422);
      g.drawLine(x, y + 2, x + w, y + 2);

      g.setColor(4666934);
      g.drawLine(x, y + 1, x + w, y + 1);
      g.drawLine(x, y + h - 2, x + w, y + h - 2);

      g.setColor(8553616);
      g.drawLine(x, y, x + w, y);
      g.drawLine(x, y + h - 1, x + w, y + h - 1);
    }

    super.paint(g);
  }

  public final boolean handleEvent(GameObject source, int event, Object data, int value)
  {
    AppNFL2006 app = AppNFL2006.instance;

    AnimatedSprite font = app.mBar;
    // Event 150 needs a byte array or a nonzero text id; the second item of the pair is filled
    // with setData(..., true).
    if ((event == 150) && ((data != null) || (value != 0)))
    {
      for (int j = 0; j < 2; j++) {
        WrappedText item;
        if (this.freeItems.isEmpty()) {
          item = new WrappedText(font, false);

          addChild(item);
        }
        else
        {
          item = (WrappedText)this.freeItems.lastElement();
          this.freeItems.removeElementAt(this.freeItems.size() - 1);
        }

        if (item != null) {
          item.flags |= 0x2;

          if (data == null)
          {
            item.setTextId(value);
          }
          else {
            item.setData((byte[])data, j == 1);
          }

          // New items start at the right edge and scroll in from there.
          item.setPosition(this.boundsWidth, this.rowY, 0);
          item.align = 0;
          item.sizeToText();
          if (j == 0) {
            boolean overlaps = false;

            // The first item joins activeItems only when no item is pending. Active items are
            // chained ahead of pending ones, so otherwise it queues behind them, whether they
            // have moved inside the width or still wait at the right edge.
            for (int k = 0; (k < this.pendingItems.size()) && (!overlaps); k++) {
              WrappedText pending = (WrappedText)this.pendingItems.elementAt(k);

              if ((pending.flags & 0x2) != 0) {
                overlaps = true;
              }
            }
            if (overlaps) {
              this.pendingItems.addElement(item);
            }
            else {
              this.activeItems.addElement(item);
            }
          }
          else if (j == 1) {
            this.pendingItems.addElement(item);
          }
        } }
      sortChildren();

      // Event 150 counts as consumed; no event is passed on to the parent class.
      return true;
    }
    if (event == 30000) {
      PlayScreen screen = app.activeScreen;
      if ((screen != null) && (screen.focusPlayer != null))
      {
        Team team = screen.focusPlayer.team;
        if (this.cursorItem != null)
          this.cursorItem.setText(team.playData.extraData[screen.focusPlayer.slot], false);
      }
    } else if (event == 98765432) {
      app.removeItem(this.backgroundImage);
      this.backgroundImage = null;
    }

    return false;
  }

  /**
   * The counts are read first because each loop always removes index 0. The blinking item is
   * returned as well and its blink stopped.
   */
  public final void recycleAll() { int activeCount = this.activeItems.size(); int pendingCount = this.pendingItems.size();

    Object item = null;
    int k = 0;

    for (; k < activeCount; k++) {
      item = (WrappedText)this.activeItems.elementAt(0);
      this.activeItems.removeElementAt(0);
      this.freeItems.addElement(item);
      ((WrappedText)item).flags &= 0xFFFFFFFD;
    }

    for (k = 0; k < pendingCount; k++) {
      item = (WrappedText)this.pendingItems.elementAt(0);
      this.pendingItems.removeElementAt(0);
      this.freeItems.addElement(item);
      ((WrappedText)item).flags &= 0xFFFFFFFD;
    }

    if (this.selectedItem != null) {
      this.blinkCount = 0;
      this.blinkTimer = 0;

      this.freeItems.addElement(this.selectedItem);
      this.selectedItem.flags &= 0xFFFFFFFD;
      this.selectedItem = null;
    }
  }

  public final void resetSpeed()
  {
    this.scrollSpeed = 70;
  }

  /**
   * recycleAll runs first, so the message replaces whatever was scrolling.
   */
  public final void spawnItem(int textId, int blinks) { AppNFL2006 app = AppNFL2006.instance;

    recycleAll();

    if (this.freeItems.isEmpty()) {
      this.selectedItem = new WrappedText(app.mBar, false);
      if (this.selectedItem != null) {
        addChild(this.selectedItem);
      }
    }
    else {
      this.selectedItem = ((WrappedText)this.freeItems.lastElement());
      this.freeItems.removeElementAt(this.freeItems.size() - 1);
    }

    if (this.selectedItem != null) {
      this.selectedItem.flags |= 0x2;

      this.selectedItem.setTextId(textId);
      this.selectedItem.setPosition(0, this.rowY, 0);
      this.selectedItem.setSize(this.boundsWidth, this.boundsHeight, 0);
      this.selectedItem.layout();
      this.selectedItem.align = 1;

      // each blink is an off and an on phase
      this.blinkTimer = 450;
      this.blinkCount = (blinks << 1);
    }
  }

  /**
   * Ends the blink early and hides the message with all scrolling items.
   */
  public final void stopBlink()
  {
    this.blinkCount = 0;
    recycleAll();
  }

  public final WrappedText getCursorItem() { return this.cursorItem; }
}
