/*
 * Sorts a list of items into three groups and lets the user browse them one group and one item at
 * a time, showing the group's label and the item's text in two child labels. Children are wired in
 * through event 301, loadItems fills the slot table, and key events then move the position, repeat
 * it while a key is held via update, or store it as the mark or cursor entry. updateHighlights
 * sets bit 2 on the prev, next and bottom buttons when the position equals the saved, mark or
 * cursor entry. paint draws the current item inside a frame.
 */
import javax.microedition.lcdui.Graphics;

// Item browser that sorts items into three groups.
public final class ItemSelector extends LevelScene
{
	protected WrappedText indexLabel;
	protected WrappedText nameLabel;
	protected AnimatedSprite prevButton;
	protected AnimatedSprite nextButton;
	protected AnimatedSprite topButton;
	protected AnimatedSprite bottomButton;
	protected int left;
	protected int top;
	protected int width;
	protected int height;
	protected int timer;
	/**
	 * Item ids for each group, packed from index 0; unused entries hold -1. Each group has 128
	 * entries, so a load must put no more than 128 items in any one group.
	 */
	protected int[][] slots;
	/**
	 * Number of filled entries per group, which is also the next free index that loadItems writes
	 * to.
	 */
	protected int[] slotCounts;
	protected int groupIndex;
	protected int itemIndex;
	protected int savedGroup;
	protected int savedItem;
	protected int markGroup;
	protected int markItem;
	protected int cursorGroup;
	protected int cursorItem;
	/**
	 * Text ids for the three group labels, indexed by group.
	 */
	protected int[] groupKeys;

	public ItemSelector(int id)
	{
		super(id);
		slots = new int[3][128];
		slotCounts = new int[3];
		groupKeys = new int[3];
		groupKeys[0] = 39;
		groupKeys[1] = 40;
		groupKeys[2] = 41;
		flags |= 512;
		flags |= 32;
		flags &= -65;
		// Marks every entry empty so the -1 checks in prevRow, nextRow and paint hold before any
		// load.
		for(int group = 0; group < 3; group++)
		{
			for(int idx = 0; idx < 128; idx++)
			{
				slots[group][idx] = -1;
			}
		}
	}

	public final void reset()
	{
		for(int group = 0; group < 3; group++)
		{
			// Only the filled prefix of each group needs clearing, since entries past slotCounts
			// are already -1.
			for(int idx = slotCounts[group] - 1; idx >= 0; idx--)
			{
				slots[group][idx] = -1;
			}
			slotCounts[group] = 0;
		}
		groupIndex = 0;
		itemIndex = 0;
		markGroup = 0;
		markItem = 0;
		// The cursor defaults to group 1, item 0, while the mark starts at group 0, item 0.
		cursorGroup = 1;
		cursorItem = 0;
	}

	public final void loadItems(int[] items, int count, int offset)
	{
		for(int n = 0; n < count; n++)
		{
			int item;
			int group;
			// Items with no key player in any of slots 0 to 2 are classified by category and frame
			// attributes; the rest go to group 1 for category 64 and to group 0 otherwise.
			if(AppNFL2006.getPlayKeyPlayer(item = items[n + offset], 0) == -1 && AppNFL2006.getPlayKeyPlayer(item, 1) == -1 && AppNFL2006.getPlayKeyPlayer(item, 2) == -1)
			{
				if(AppNFL2006.getPlayCategory(item) == 16)
				{
					group = 2;
				}
				else
				{
					// lightCount starts at 1, so group 1 needs more heavy frames than light frames
					// plus one: 3 heavy and 1 light gives 3 > 2 and group 1, while 2 heavy and 1
					// light gives 2 > 2 false and group 0.
					int lightCount = 1;
					int heavyCount = 0;

					for(int frame = 0; frame < 11; frame++)
					{
						byte frameFlags;
						// Attribute bit 1 or 8 counts as heavy; bit 2 counts as light only when
						// neither of those is set.
						if(((frameFlags = AppNFL2006.getPlayAttribute(item, frame)) & 9) != 0)
						{
							heavyCount++;
						}
						else if((frameFlags & 2) != 0)
						{
							lightCount++;
						}
					}

					if(heavyCount > lightCount)
					{
						group = 1;
					}
					else
					{
						group = 0;
					}
				}
			}
			else if(AppNFL2006.getPlayCategory(item) == 64)
			{
				group = 1;
			}
			else
			{
				group = 0;
			}

			// Appends to the end of the chosen group, so items keep their input order within a
			// group.
			slots[group][slotCounts[group]] = item;
			slotCounts[group]++;
		}

		// Loading does not clear earlier entries; call reset first to start from empty groups.
		groupIndex = 0;
		itemIndex = 0;
		indexLabel.setTextId(groupKeys[groupIndex]);
		nameLabel.setText(AppNFL2006.getPlayText(slots[groupIndex][itemIndex]), false);
	}

	public final void selectItem(int id)
	{
		// Groups are searched from 0 up and entries from the end down, so with a duplicate id the
		// last copy in the lowest group wins. An id that is not found leaves every index
		// unchanged.
		for(int group = 0; group < 3; group++)
		{
			for(int idx = slotCounts[group] - 1; idx >= 0; idx--)
			{
				if(slots[group][idx] == id)
				{
					groupIndex = group;
					itemIndex = idx;
					// The saved position is what updateHighlights compares against for prevButton.
					savedGroup = group;
					savedItem = idx;
					indexLabel.setTextId(groupKeys[groupIndex]);
					nameLabel.setText(AppNFL2006.getPlayText(slots[groupIndex][itemIndex]), false);
					updateHighlights();
					return;
				}
			}
		}
	}

	public final void prevColumn()
	{
		// Wraps from group 0 to group 2 and skips empty groups; the loop only ends on a non-empty
		// group, so at least one group must hold an item.
		do
		{
			if(--groupIndex < 0)
			{
				groupIndex = 2;
			}
		}
		while(slotCounts[groupIndex] == 0);
		itemIndex = 0;
		indexLabel.setTextId(groupKeys[groupIndex]);
		nameLabel.setText(AppNFL2006.getPlayText(slots[groupIndex][itemIndex]), false);
		updateHighlights();
	}

	public final void nextColumn()
	{
		// Same walk forward, wrapping from group 2 back to group 0.
		do
		{
			if(++groupIndex >= 3)
			{
				groupIndex = 0;
			}
		}
		while(slotCounts[groupIndex] == 0);
		itemIndex = 0;
		indexLabel.setTextId(groupKeys[groupIndex]);
		nameLabel.setText(AppNFL2006.getPlayText(slots[groupIndex][itemIndex]), false);
		updateHighlights();
	}

	public final void prevRow()
	{
		// Wraps from the first to the last filled entry of the group and skips -1 entries.
		do
		{
			if(--itemIndex < 0)
			{
				itemIndex = slotCounts[groupIndex] - 1;
			}
		}
		while(slots[groupIndex][itemIndex] == -1);
		nameLabel.setText(AppNFL2006.getPlayText(slots[groupIndex][itemIndex]), false);
		updateHighlights();
	}

	public final void nextRow()
	{
		do
		{
			if(++itemIndex >= slotCounts[groupIndex])
			{
				itemIndex = 0;
			}
		}
		while(slots[groupIndex][itemIndex] == -1);
		nameLabel.setText(AppNFL2006.getPlayText(slots[groupIndex][itemIndex]), false);
		updateHighlights();
	}

	public final int getCurrentItem()
	{
		return slots[groupIndex][itemIndex];
	}

	public final int getMarkedItem()
	{
		return slots[markGroup][markItem];
	}

	public final int getCursorItem()
	{
		return slots[cursorGroup][cursorItem];
	}

	public final void updateHighlights()
	{
		AppNFL2006 app = AppNFL2006.instance;
		// prevButton is only touched when settings entry 7 is non-zero; otherwise its bit 2 keeps
		// its last state.
		if(prevButton != null && app.settings[7] != 0)
		{
			if(groupIndex == savedGroup && itemIndex == savedItem)
			{
				prevButton.flags |= 2;
			}
			else
			{
				prevButton.flags &= -3;
			}
		}

		if(nextButton != null)
		{
			if(groupIndex == markGroup && itemIndex == markItem)
			{
				nextButton.flags |= 2;
			}
			else
			{
				nextButton.flags &= -3;
			}
		}

		if(bottomButton != null)
		{
			if(groupIndex == cursorGroup && itemIndex == cursorItem)
			{
				bottomButton.flags |= 2;
				return;
			}

			bottomButton.flags &= -3;
		}
	}

	// Runs the base step once until it reports 100; always returns 100.
	public final int getWeight(int delta)
	{
		if((flags & 524288) == 0)
		{
			if(super.getWeight(delta) == 100)
			{
				flags |= 524288;
			}
		}
		return 100;
	}

	// Generic event dispatcher.
	public final boolean handleEvent(GameObject caller, int event, Object param, int arg)
	{
		AppNFL2006 app = AppNFL2006.instance;
		switch(event)
		{
			default:
				break;

			case 5:
			case 7:
				// Clears the four held-direction bits 4096, 8192, 16384 and 32768, which stops the
				// repeat in update.
				flags &= -61441;
				break;

			case 303:
				app.setRightText(-1);
				break;

			case 0:
			case 304:
				app.setRightText(260);
				// Bit 262144 follows team flag 64 of the active player and is passed to drawPlay
				// as draw flag 64.
				if(app.activeScreen != null && (app.activeScreen.activePlayer.team.flags & 64) != 0)
				{
					flags |= 262144;
				}
				else
				{
					flags &= -262145;
				}
				break;

			case 301:
			{
				GameObject child;
				switch((child = (GameObject)param).type)
				{
					case 10:
						// Child positions and sizes are 20.12 fixed point; the shift converts them
						// to pixels for paint.
						left = child.posX >> 12;
						top = child.posY >> 12;
						width = child.sizeX >> 12;
						height = child.sizeY >> 12;
						child.flags |= 1;
						break;

					case 11:
						indexLabel = (WrappedText)child;
						break;

					case 12:
						nameLabel = (WrappedText)child;
						break;

					default:
						break;

					case 20:
						prevButton = (AnimatedSprite)child;
						prevButton.flags &= -3;
						break;

					case 21:
						nextButton = (AnimatedSprite)child;
						nextButton.flags &= -3;
						break;

					case 22:
						topButton = (AnimatedSprite)child;
						topButton.flags &= -3;
						break;

					case 23:
						bottomButton = (AnimatedSprite)child;
						bottomButton.flags &= -3;
						break;
				}
				break;
			}

			case 4:
				// Keys are only handled while this scene is on top; timer 600 is the delay before
				// the first repeat, after which update repeats every 300.
				if(app.topSprite() == this)
				{
					timer = 600;
					flags &= -61441;
					switch(arg)
					{
						default:
							break;

						case 1:
							// Key 1 toggles bit 262144.
							if((flags & 262144) == 0)
							{
								flags |= 262144;
								break;
							}
							flags &= -262145;
							break;

						case 1024:
							cursorGroup = groupIndex;
							cursorItem = itemIndex;
							bottomButton.flags |= 2;
							break;

						case 2048:
							markGroup = groupIndex;
							markItem = itemIndex;
							nextButton.flags |= 2;
							break;

						case 4128:
						case 524288:
							if(app.activeScreen != null)
							{
								// Forwards the current item id to the active screen as event 1551.
								app.activeScreen.handleEvent(app.activeScreen, 1551, null, slots[groupIndex][itemIndex]);
							}
							break;

						case 8208:
							// Setting the held bit before the step lets update repeat it until
							// event 5 or 7 clears it.
							flags |= 16384;
							prevRow();
							break;

						case 16448:
							flags |= 32768;
							nextRow();
							break;

						case 32772:
							flags |= 8192;
							prevColumn();
							break;

						case 65792:
							flags |= 4096;
							nextColumn();
							break;

						case 393216:
							// Returns without passing the key on to the base class.
							return false;
					}
				}
				break;
		}

		return super.handleEvent(caller, event, param, arg);
	}

	// Repeats the held navigation step while a direction flag is set.
	public final void update(int dt)
	{
		// 61440 is the union of the four held-direction bits.
		if((flags & 61440) != 0)
		{
			timer -= dt;
			if(timer <= 0)
			{
				timer = 300;
				if((flags & 8192) != 0)
				{
					prevColumn();
				}
				if((flags & 4096) != 0)
				{
					nextColumn();
				}
				if((flags & 16384) != 0)
				{
					prevRow();
				}
				if((flags & 32768) != 0)
				{
					nextRow();
				}
			}
		}
		super.update(dt);
	}

	// Renders the frame, the children and the selected item's sprite.
	public final void paint(Graphics g)
	{
		AppNFL2006 app = AppNFL2006.instance;
		int item = slots[groupIndex][itemIndex];
		// The frame extends 10 pixels above and below the drawing area taken from child type 10.
		app.drawFrame(g, left, top - 10, width, height + 20);
		super.paint(g);
		if(item != -1)
		{
			int drawFlags = 0;
			// Bit 65536 gives draw flag 256, bit 131072 adds 32 and bit 262144 adds 64.
			if((flags & 65536) != 0)
			{
				drawFlags = 256;
			}
			if((flags & 131072) != 0)
			{
				drawFlags |= 32;
			}
			if((flags & 262144) != 0)
			{
				drawFlags |= 64;
			}
			AppNFL2006.drawPlay(g, item, left, top, width, height, drawFlags);
		}
	}
}
