/*
 * Builds a scene from a level resource the first time getWeight runs, then behaves as a Container.
 * The bytes come from the application's preloaded data when levelId is found there, otherwise from
 * a stream: an 18-byte header followed by 18-byte records, each becoming an animated sprite, a
 * text box or a plain object added as a child. Records with a non-zero targetId also enter items,
 * which nextItem and prevItem cycle through via current. paint draws a background image or a grey
 * fill under the children, then lets overlay draw on top.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelScene extends Container {

	/**
	 * loaded stays 0 until getWeight has parsed the level, so the parse runs only once.
	 */
	protected int levelId, loaded;

	/** read offset into the level data */
	protected int dataOffset;

	protected Image background;
	
	protected int backgroundId;

	/** the selectable items (buttons), sorted by type */
	protected Vector items;

	/** current item (button) */
	protected GameObject current, handler, overlay;

	public LevelScene(int levelId) {
		this.levelId = levelId;
		loaded = 0;
		handler = null;

		// Flag 64 enables popping in handleEvent, flag 2048 lets tall text boxes pass true to
		// WrappedText, and flag 128 starts clear so item navigation is ignored until the first
		// update.
		flags |= 64;
		flags |= 2048;
		flags &= ~(128);
	}

	/**
	 * Inserts before the first item of greater type, keeping ascending type order with equal types
	 * in insertion order: adding type 2 to 1, 3, 3 gives 1, 2, 3, 3.
	 */
	final public void addSorted(GameObject obj) {
		if (items == null) {
			items = new Vector();
		}

		GameObject item;
		int i = 0, count = items.size();

		for (; i < count; i++) {
			item = (GameObject) items.elementAt(i);

			if (item.type > obj.type) {
				items.insertElementAt(obj, i);
				return ;
			}
		}
		 
		items.addElement(obj);
	}

	final public GameObject nextItem() {
		// Without flag 128 current comes back unchanged. indexOf gives -1 when current is null or
		// no longer listed, so the next item is then index 0; stepping past the last item also
		// wraps to 0.
		if ((flags & 128) != 0) {
			if (items == null || items.size() <= 0)
				return null;

			if (items != null) {
				int c = items.indexOf(current) + 1;
				if (c == items.size())
					c = 0;

				current = ((GameObject) items.elementAt(c));
			}
		}

		return current;
	}

	final public GameObject prevItem() {
		if ((flags & 128) != 0) {
			if (items == null || items.size() <= 0)
				return null;

			if (items != null) {
				// From the first item, or when current is not listed (-1 - 1 = -2), selection
				// wraps to the last item.
				int c = items.indexOf(current) - 1;
				if (c <= -1)
					c = items.size() - 1;

				current = ((GameObject) items.elementAt(c));
			}
		}

		return current;
	}

	public void update(int timeElapsed) {
		super.update(timeElapsed);
		// Set after the first update, enabling item navigation from then on.
		flags |= 128;
		return;
	}

	public int getWeight(int step) {
		AnimatedSprite font = null;
		byte[] levelData = null;
		byte[] head = null;
		InputStream input = null;
		int sx, sy, x, y;
		int id;
		int preloadSlot =- 1;
		int i, size;
		int color;

		AppNFL2006 g = AppNFL2006.instance;
		if (loaded == 0) {
			try {
				// Looks for levelId among the first 32 preloaded ids; a match reuses those bytes
				// instead of opening the stream.
				for (i =0; (i < 32) && (preloadSlot == -1); i++) {
					if (g.mResourceIds[i] == levelId) {
						preloadSlot = i;
					}
				}
				
				if (preloadSlot != -1) {
					levelData = g.mResourceData[preloadSlot];
					i = 0;
				}
				else {
					head = new byte[18];

					if ((input = AppNFL2006.openResource(levelId)) == null)
						return -1;

					input.read(head, 0, 18);
					// Header byte 17 is the record count and each record is 18 bytes, so 5 records
					// make a 90-byte body.
					size = (head[17] & 0xff) * 18;
					levelData = new byte[18 + size];

					System.arraycopy(head, 0, levelData, 0, 18);
					input.read(levelData, 18, size);
					input.close();;
				}
			} catch (Exception ex) {
			}

			// Header bytes 10 and 11 are the level size in pixels, bytes 7 and 8 its center, bytes
			// 2 to 5 the big-endian background id.
			sx = (((levelData[10] & 0xff)));
			sy = (((levelData[11] & 0xff)));

			sizeX = sx << 12;
			sizeY = sy << 12;

			// center origin point
			x = (levelData[7] & 0xff);
			y = (levelData[8] & 0xff);
			
			
			// A level smaller than the screen either way is clipped to its own rectangle: center
			// (120, 160) with size 100 by 80 gives pixels 70..170 by 120..200.
			if (sizeX < g.getScreenWidth() || sizeY < g.getScreenHeight()) {
				setBounds((x - (sx >> 1)) << 12, (y - (sy >> 1)) << 12, (x + (sx >> 1)) << 12, (y + (sy >> 1)) << 12);
			}
			
			// Each byte is masked after shifting so sign extension cannot spill into the higher
			// bytes.
			backgroundId = ((levelData[2] << 24)) & 0xff000000 | ((levelData[3] << 16)) & 0x00ff0000
					| ((levelData[4] << 8)) & 0x0000ff00 | (((levelData[5] << 0)) & 0xff);

			if (backgroundId > 0) {
				background = g.getImage(backgroundId, 0);
			}

			dataOffset = 18;// skip header

			GameObject item = null;
			// Record layout: bytes 0-1 type, 2-5 id, 6 kind, 7-8 position, 9 signed z, 10-11 size,
			// 12-13 targetId, 14-16 RGB background, 17 alignment nibbles.
			for (i = 0, size = (levelData[17] & 0xff); i < size; i++) {
				id = ((levelData[dataOffset + 2] << 24)) & 0xff000000 | ((levelData[dataOffset + 3] << 16)) & 0x00ff0000
						| ((levelData[dataOffset + 4] << 8)) & 0x0000ff00 | (((levelData[dataOffset + 5] << 0)) & 0xff);

				// Kind 2 is placed at bytes 7 and 8 as given, while kinds 3 to 5 subtract half
				// their size first.
				if (levelData[dataOffset + 6] == 2)// anim
				{
					item = new AnimatedSprite(id, -1, -1);
					
					item.getWeight(0);
					item.setPosition((levelData[dataOffset + 7] & 0xff) << 12, (levelData[dataOffset + 8] & 0xff) << 12, levelData[dataOffset + 9] << 12);
				} else if (levelData[dataOffset + 6] == 3 || levelData[dataOffset + 6] == 4)// text
				{
					font = g.mBar;
					sx = (levelData[dataOffset + 10] & 0xff);
					sy = (levelData[dataOffset + 11] & 0xff);

					// With flag 2048, the second constructor argument is true when the text height
					// is at least twice font's sizeY.
					if ((flags & 2048) != 0)
						item = new WrappedText(font, sy << 12 >= font.sizeY * 2);
					else
						item = new WrappedText(font, false);

					item.setSize(sx << 12, sy << 12, 0);
					// Subtraction binds tighter than the shift, so the whole corner is converted:
					// x 120 with width 60 gives (120 - 30) << 12.
					item.setPosition(((levelData[dataOffset + 7] & 0xff)) - (sx >> 1) << 12, ((levelData[dataOffset + 8] & 0xff)) - (sy >> 1) << 12,
							levelData[dataOffset + 9] << 12);

					if (id > 0) {
						((WrappedText) item).setTextId(id);
					}

					// Low nibble is the horizontal alignment, high nibble the vertical.
					x = ((levelData[dataOffset + 17]) & 0x0f);
					y = ((levelData[dataOffset + 17] >> 4) & 0x0f);

					((WrappedText) item).align = (short) x;
					((WrappedText) item).vAlign = (short) y;

					// Kind 4 differs from kind 3 only by flag 32 on the text.
					if (levelData[dataOffset + 6] == 4)
						((WrappedText) item).flags |= 32;

					color = (levelData[dataOffset + 14] << 16) & 0xff0000 | (levelData[dataOffset + 15] << 8) & 0xff00 | (levelData[dataOffset + 16]) & 0xff;

					// A color of 0 leaves the text's background as it was.
					if (color != 0)
						 ((WrappedText) item).background = color;
				} else if (levelData[dataOffset + 6] == 5)
				{
					item = new GameObject();
					sx = (levelData[dataOffset + 10] & 0xff);
					sy = (levelData[dataOffset + 11] & 0xff);

					item.setSize(sx << 12, sy << 12, 0);
					item.setPosition(((levelData[dataOffset + 7] & 0xff)) - (sx >> 1) << 12, ((levelData[dataOffset + 8] & 0xff)) - (sy >> 1) << 12, 0
					);
				}

				if (item == null)
					return -1;
				
				item.type = (levelData[dataOffset + 0]<<8) & 0xff00 | (levelData[dataOffset + 1]) & 0xff;
				item.targetId = (levelData[dataOffset + 12]<<8) & 0xff00 | (levelData[dataOffset + 13]) & 0xff;
				// Type 1000 is cast to WrappedText, so such a record must be kind 3 or 4.
				if (item.type == 1000) {
					((WrappedText)item).setFont(g.getFont());
				}
					
				if (item.targetId != 0) {
					addSorted(item);
				}
				
				// addChild sends event 301 for each item, which subclasses handle to register
				// their widgets.
				addChild(item);
				dataOffset += 18;
			}
			flags |= 16;// (children only) depth changed flag
			sortChildren();
			removeDead();

			// Selection starts at the lowest-type item.
			if (items != null && items.size() > 0) {
				current = (GameObject) items.firstElement();
			} else
				current = null;
			loaded = 1;
		}

		// -1 is returned only when the stream cannot be opened or a record yields no object.
		return super.getWeight(step);
	}

	public boolean handleEvent(GameObject sender, int event, Object data, int arg) {
		if (event == 4 && arg == 393216) {
			if ((flags & 64) != 0)
			{
				AppNFL2006 g = AppNFL2006.instance;
				g.popSprite();
				g.mPopTimer = 0;
			}
		} else if (event == 302) {
			// Keeps items in step with children removed by removeDead or pruneChildren.
			if (items != null)
				items.removeElement(data);
		} else if (event == 1) {
			AppNFL2006 g = AppNFL2006.instance;
			// Event 1 releases the background image.
			g.releaseImage(background);
			background = null;
		} else if (event == 4 && (flags & 256) != 0 && (flags & 64) != 0 && (arg == 4128 || arg == 524288)) {
			// With flags 256 and 64 set these keys pop the scene; flag 1024 blocks the pop for
			// 524288 only.
			if ((flags & 1024) == 0 || arg != 524288)
			AppNFL2006.instance.popSprite();
		}

		// A handler set on the scene decides the return value, and Container's handling is then
		// skipped.
		if (handler != null)
			return handler.handleEvent(sender, event, data, arg);

		return super.handleEvent(sender, event, data, arg);
	}

	public void paint(Graphics g) {
		if (background != null)
			g.drawImage(background, bounds2[0] >> 12, bounds2[1] >> 12, Graphics.TOP | Graphics.LEFT);
		else if ((flags & 512) == 0) {// fill with grey color
			// Flag 512 turns this fill off for subclasses that paint their own backdrop.
			g.setColor(0x404040);
			g.fillRect(0, 0, sizeX >> 12, sizeY >> 12);
		}

		super.paint(g);

		// overlay gets event 305 with the Graphics after the children, so it draws on top.
		if (overlay != null)
			overlay.handleEvent(this, 305, g, 0);
	}
}
