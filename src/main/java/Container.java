/*
 * Keeps a list of child game objects and drives them each frame. update() updates every child,
 * gathers those with flag 8 into the colliders buffer, runs a pairwise collision pass when the
 * container itself has flag 8, then drops children marked with flag 1. paint() clips to bounds2
 * and paints the children that overlap it in list order, which sortChildren() arranges by
 * ascending posZ after addChild() sets flag 16. Additions and removals reach this container's own
 * handleEvent as events 301 and 302, with the child as data, so subclasses can track their
 * children.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds child objects, paints them clipped to bounds2, and each update collects children with flag
 * 8 into colliders for pairwise collision checks. Coordinates are 20.12 fixed point.
 */
public abstract class Container extends GameObject {

	protected ObjectList children;

	/**
	 * Refilled on every update; only the first colliderCount entries are current, and later slots
	 * may still hold objects from earlier frames.
	 */
	protected GameObject[] colliders;

	protected int colliderCapacity, colliderCount;

	public int[] bounds2; // clip rectangle (x1, y1, x2, y2)

	public int boundsWidth, boundsHeight;

	public int[] screenBounds; // clip rectangle relative to the position


	public Container() {
		bounds2 = new int[4];
		screenBounds = new int[4];
		AppNFL2006 g = AppNFL2006.instance;
		children = new ObjectList(64);

		// Defaults the clip to the whole screen; for a 240-pixel-wide screen x2 is 240 << 12 =
		// 983040.
		setBounds(0, 0, g.width << 12, g.height << 12);
		screenBounds[0] = posX;
		screenBounds[1] = posY;
		screenBounds[2] = screenBounds[0] + boundsWidth;
		screenBounds[3] = screenBounds[1] + boundsHeight;

		sizeX = g.width << 12;
		sizeY = g.height << 12;

		// Flag 8 makes update() run the collision pass over the children, and makes a parent
		// container gather this one as a collider.
		setFlag(8);
	}

	/**
	 * Quicksorts elements[start..end], both ends inclusive, by ascending posZ. The middle element
	 * is swapped to the end as pivot, lo moves right past smaller-or-equal z, hi moves left past
	 * greater-or-equal z, and out-of-place pairs are swapped until the two meet. Elements with
	 * equal z may change their relative order.
	 */
	final protected void sortByZ(int start, int end, ObjectList objs) {
		int lo = start;
		int hi = end;

		if (lo >= hi)
			return;
		else if (lo == hi - 1) {
			// With exactly two elements a single compare-and-swap is enough, so no partition is
			// done.
			if (((GameObject) objs.elements[lo]).posZ > ((GameObject) objs.elements[hi]).posZ) {
				Object tmp = objs.elements[lo];
				objs.elements[lo] = objs.elements[hi];
				objs.elements[hi] = tmp;
			}
			return;
		}

		Object pivot = objs.elements[(lo + hi) >> 1];
		objs.elements[(lo + hi) >> 1] = objs.elements[hi];
		objs.elements[hi] = pivot;

		while (lo < hi) {
			while (((GameObject) objs.elements[lo]).posZ <= ((GameObject) pivot).posZ && lo < hi)
				lo++;
			while (((GameObject) pivot).posZ <= ((GameObject) objs.elements[hi]).posZ && lo < hi)
				hi--;

			if (lo < hi) {
				Object tmp = objs.elements[lo];
				objs.elements[lo] = objs.elements[hi];
				objs.elements[hi] = tmp;
			}
		}

		// lo equals hi here; the element at the meeting point moves into the end slot the pivot
		// occupied, and the pivot takes its final place before both sides recurse.
		objs.elements[end] = objs.elements[hi];
		objs.elements[hi] = pivot;

		sortByZ(start, lo - 1, objs);
		sortByZ(hi + 1, end, objs);
	}

	/**
	 * Replaces the buffer and drops its contents. A size of 0 or less leaves colliders null.
	 * update() writes into it unchecked, so the capacity must cover every child with flag 8.
	 */
	public final void setColliderCapacity(int size) {
		if (size != colliderCapacity) {
			if (colliders != null) {
				colliders = null;
				colliderCapacity = 0;
			}

			if (size > 0) {
				colliders = new GameObject[size];
				if (colliders != null)
					colliderCapacity = size;
			}
		}
	}

	final public void sortChildren() {
		// Skipped for fewer than two children or when nothing was added since the last sort;
		// clearing flag 16 marks the list as ordered, so paint draws higher posZ later, on top.
		if (children.size > 1 && (flags & 16) != 0) {
			sortByZ(0, children.size - 1, children);
			flags &= ~16;
		}
	}

	final public void addChild(GameObject object) {
		// Adding an object that is already listed does nothing: no duplicate entry, no anchor
		// change and no 301 event.
		if (children.indexOf(object, 0) == -1) {
			children.add(object);
			object.anchor = this;
			flags |= 16;
			handleEvent(this, 301, object, 0);
		}
	}

	final public void removeDead() {
		int i;
		GameObject child;

		AppNFL2006 g = AppNFL2006.instance;
		// Walking backwards keeps the indexes of unvisited children valid while removeAt shifts
		// later entries down.
		for (i = children.size - 1; i >= 0; i--) {
			if (((child = (GameObject) children.get(i)).flags & 1) != 0) {
				// Event 302 goes out before removal, while the child is still listed; LevelScene
				// uses it to drop the child from its items.
				handleEvent(this, 302, child, 0);

				if (g.isCached(child))
					g.removeCached(child);

				// Clearing flag 1 lets the object be added again later without being removed on
				// the next pass.
				child.clearFlag(1);
				children.removeAt(i);
			}
		}
	}

	public void pruneChildren() {
		int i;
		Object child;

		AppNFL2006 g = AppNFL2006.instance;
		for (i = children.size - 1; i >= 0; i--) {
			// Uncached children go first, then cached ones, which are also taken out of the
			// application cache; each gets event 302 and an event addressed to itself before
			// leaving the list.
			if (!g.isCached((GameObject) (child = children.elements[i]))) {
				handleEvent(this, 302, child, 0);
				((GameObject) child).handleEvent((GameObject) child, 98765432, null, 0);
				children.remove(child);
			}
		}

		for (i = children.size - 1; i >= 0; i--) {
			if (g.isCached((GameObject) (child = children.elements[i]))) {
				handleEvent(this, 302, child, 0);
				((GameObject) child).handleEvent((GameObject) child, 98765432, null, 0);
				children.remove(child);
				g.removeCached((GameObject) child);
			}
		}

		children.clear();
	}

	final public void setBounds(int x1, int y1, int x2, int y2) {
		bounds2[0] = x1;
		bounds2[1] = y1;
		bounds2[2] = x2;
		bounds2[3] = y2;
		// Width and height are kept so paint can call setClip directly; bounds (0, 0, 983040,
		// 1310720) give 240 by 320 pixels after >> 12.
		boundsWidth = x2 - x1;
		boundsHeight = y2 - y1;

		screenBounds[0] = posX;
		screenBounds[1] = posY;
		screenBounds[2] = screenBounds[0] + boundsWidth;
		screenBounds[3] = screenBounds[1] + boundsHeight;
	}

	final public void drawProgressBar(Graphics g, int progress, int color) {
		int barWidth = 40;
		int barX, barY;

		AppNFL2006 app = AppNFL2006.instance;

		// Centers the 40-pixel bar horizontally, 12 pixels above the bottom edge; the lines below
		// draw a two-tone bevel around it.
		barX = (app.width - barWidth) >> 1;
		barY = app.height - 12;

		g.setColor(0xffffff);
		g.drawRect(barX - 2, barY - 2, barWidth + 2, 6);

		g.setColor(0x4b4b4b);
		g.drawLine(barX - 1, barY - 1, barX + barWidth - 1, barY - 1);
		g.drawLine(barX - 1, barY - 1, barX - 1, barY - 1 + 5 - 1);

		g.setColor(0);
		g.drawLine(barX - 1, barY - 1 + 5 + 1, barX + barWidth + 1, barY + 5);
		g.drawLine(barX + barWidth + 1, barY - 1, barX + barWidth + 1, barY + 5);

		g.setColor(0x555555);
		g.fillRect(barX, barY, barWidth, 4);

		barX += 1;
		barY += 1;

		// Caps the fill at 98 percent so it stays inside the border: progress 50 gives 98*50/100 =
		// 49, then 49*40/100 = 19 pixels; progress 100 gives 39.
		int fill = ((((98 * progress / 100) * barWidth) / 100));

		g.setColor(color);
		g.fillRect(barX, barY, fill, 2);
	}

	final public void drawBar(Graphics g, int percent, int dim, int color, int barX, int barY, boolean inv) {
		// The 4-pixel reduction and 2-pixel shift keep the fill inside a frame of width dim; with
		// dim 60 and percent 50, fill is 49*56/100 = 27 pixels.
		dim -= 4;
		barX += 2;
		int fill = ((((98 * percent / 100) * dim) / 100));
		// With inv the fill is right aligned: in the example it starts 56 - 27 = 29 pixels further
		// right.
		if (inv)
			barX += (dim - fill);

		// Centers the 4-pixel-high fill on barY.
		barY -= 2;
		g.setColor(color);
		g.fillRect(barX, barY, fill, 4);
	}

	public boolean handleEvent(GameObject sender, int event, Object data, int arg) {
		return super.handleEvent(sender, event, data, arg);
	}

	public void paintLayer(Graphics g, int layer) {
		return;
	}

	public void paint(Graphics g) {
		GameObject child = null;
		Object[] objs = children.elements;
		int count = children.size;

		// The clip rectangle relative to this container's position, the space in which child
		// bounds are compared.
		int clipX = bounds2[0] - posX;
		int clipY = bounds2[1] - posY;
		int clipX2 = bounds2[2] - posX;
		int clipY2 = bounds2[3] - posY;

		screenBounds[0] = clipX;
		screenBounds[1] = clipY;
		screenBounds[2] = clipX2;
		screenBounds[3] = clipY2;

		// setClip takes pixels, so the fixed point bounds are shifted down by 12.
		g.setClip(bounds2[0] >> 12, bounds2[1] >> 12, boundsWidth >> 12, boundsHeight >> 12);

		int i = 0;
		int[] childBounds;
		while (i < count) {
			child = (GameObject) objs[i];
			childBounds = child.bounds;
			// skip hidden children and those outside the clip rectangle
			if ((child.flags & 2) == 0 || childBounds[0] >= clipX2 || childBounds[2] <= clipX || childBounds[1] >= clipY2 || childBounds[3] <= clipY) {
				// A child that only touches the clip edge, for example childBounds[0] equal to
				// clipX2, counts as outside.
				i++;
				continue;
			}

			child.paint(g);
			i++;
		}
	}

	public boolean intersects(GameObject obj) {
		GameObject cur;
		GameObject tmp;

		// Called with null, this is the collision pass over the children. Tested as a child in
		// its parent's pass, a container is no shape and reports no hit.
		if (obj != null)
			return false;
		// Each unordered pair is tested once because j starts after i. Pairs with the same
		// extraState are skipped, so objects sharing that value never collide with each other.
		for (int i = 0, iState, j; i < colliderCount; i++) {
			iState = (cur = colliders[i]).extraState;

			for (j = i + 1; j < colliderCount; j++) {
				// Either object's own test is enough; on a hit both receive event 101 with the
				// other object as data.
				if (iState != (tmp = colliders[j]).extraState && (cur.intersects(tmp) || tmp.intersects(cur))) {
					cur.handleEvent(cur, 101, tmp, 0);
					tmp.handleEvent(tmp, 101, cur, 0);
				}
			}
		}

		return true;
	}

	public int getWeight(int step) {
		return 100;
	}

	public void update(int timeElapsed) {
		GameObject child;
		int count = children.size;
		// colliders is rebuilt every frame from children that have flag 8 after their own update.
		colliderCount = 0;

		for (int i = 0; i < count; i++) {
			(child = (GameObject) children.elements[i]).update(timeElapsed);
			if ((child.flags & 8) != 0) {
				colliders[colliderCount++] = child;
			}
		}

		// Children are gathered even without flag 8 on the container, but tested only when it is
		// set.
		if ((flags & 8) != 0)
			intersects(null);

		// Removal comes after the collision pass, so a child marked dead during this frame still
		// takes part in it.
		removeDead();
	}
}
