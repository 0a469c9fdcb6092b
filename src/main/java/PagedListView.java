/*
 * Shows a table of numeric rows four records at a time, each record on two screen lines: rank,
 * name and team on the first, three value columns on the second. getWeight builds the layout, the
 * list of distinct teams and the first sort; key events move a focus cell through applyScroll,
 * change the team filter or re-sort by the focused column, and set dirty. paint rebuilds cell text
 * through refreshCells only when dirty is set, so every change that alters visible text must set
 * it. Event 1 drops the table and cell references.
 */
import javax.microedition.lcdui.Graphics;

// Table view that pages through rows and columns of values.
public final class PagedListView extends Container
{
	private int[] ids;
	/**
	 * Flat row-major table with columns ints per row; column 0 indexes the row's name and column 1
	 * is the team owner index used for filtering and team lookup.
	 */
	private int[] values;
	private String[] names;
	/**
	 * Distinct column 1 values found by getWeight, in first-seen order; teamCount is how many are
	 * filled.
	 */
	private byte[] teamIds;
	private byte columns;
	/**
	 * focusCol runs 0 to 2 and focusRow 0 to 3, the focus cell inside the visible window.
	 */
	private byte focusCol;
	private byte focusRow;
	/**
	 * Data column shown in the first value cell; the three value cells show columns colWindow to
	 * colWindow+2.
	 */
	private byte colWindow;
	private byte teamCount;
	private int decimals;
	/**
	 * Owner index to show, or -1 for all rows.
	 */
	private byte filterValue;
	private byte sortKey;
	private int rowCount;
	/**
	 * Row indices in sort order; visibleOrder is the filtered subset followed by -1 padding. Both
	 * are sized rowCount+1.
	 */
	private int[] order;
	private int[] visibleOrder;
	/**
	 * Bitmasks over data columns: a set bit in reversedColumns walks that sort key from the
	 * bottom, and one in decimalColumns formats that column as a decimal.
	 */
	private int reversedColumns;
	private int scrollTimer;
	private int decimalColumns;
	private int scrollOffset;
	private WrappedText[] headerCells;
	private WrappedText[][] cells;
	private int visibleRows;
	private AnimatedSprite scrollLeftHint;
	private AnimatedSprite scrollRightHint;
	private AnimatedSprite scrollUpHint;
	private AnimatedSprite scrollDownHint;
	private boolean dirty;

	public PagedListView(int[] ids, int[] values, int columns, int rowCount, int reversedColumns, int decimalColumns, String[] names)
	{
		teamIds = new byte[32];
		headerCells = new WrappedText[6];
		// Six display columns of four lines: 0 rank, 1 name, 2 team, 3 to 5 values.
		cells = new WrappedText[6][4];
		this.ids = ids;
		this.values = values;
		this.names = names;
		this.columns = (byte)columns;
		this.rowCount = rowCount;
		this.reversedColumns = reversedColumns;
		this.decimalColumns = decimalColumns;
		colWindow = 2;
		filterValue = -1;
		decimals = 1;

		for(int col = 0; col < 6; col++)
		{
			if(headerCells[col] == null)
			{
				headerCells[col] = new WrappedText(false);
			}

			for(int line = 0; line < 4; line++)
			{
				if(cells[col][line] == null)
				{
					cells[col][line] = new WrappedText(false);
				}
			}
		}
	}

	// Lays out the cells and scroll hints; returns 100.
	public final int getWeight(int step)
	{
		AppNFL2006 app = AppNFL2006.instance;
		int screenWidth = app.getScreenWidth();
		int screenHeight = app.getScreenHeight();
		int lineHeight;
		// Positions and sizes are 20.12 fixed point; a line is the font height plus one pixel and
		// the list reserves ten lines. The table is 450560, that is 110 pixels, wide and centered
		// on screen.
		int listHeight = (lineHeight = app.mBar.sizeY + 4096) * 10;
		int left = screenWidth - 450560 >> 1;
		int top = screenHeight - listHeight >> 1;
		int bottom = top + listHeight + (lineHeight << 1);
		int right = left + 450560;

		int row;
		for(row = 0; row < rowCount; row++)
		{
			int key;
			// Collects the distinct values of column 1 in row order. teamIds holds 32, so more
			// distinct values overflow it.
			for(key = 0; key < teamCount && teamIds[key] != values[row * columns + 1]; key++)
			{
			}

			if(key == teamCount)
			{
				teamIds[key] = (byte)values[row * columns + 1];
				teamCount++;
			}
		}

		// Starts as the identity order; updateSortKey then reorders it.
		order = new int[rowCount + 1];
		visibleOrder = new int[rowCount + 1];

		for(row = 0; row < rowCount; row++)
		{
			order[row] = row;
		}

		setSize(450560, listHeight + (lineHeight << 1), 0);
		setPosition(left, top, 0);

		for(int col = 0; col < 6; col++)
		{
			// Value columns 3 to 5 sit one line lower than columns 0 to 2, so each record takes
			// two lines.
			int lowerRow = col >= 3 ? 1 : 0;
			int columnStart;
			switch(col)
			{
				case 0:
					columnStart = 0;
					break;

				case 1:
					columnStart = 56320;
					break;

				case 2:
					columnStart = 281600;
					break;

				default:
					// Columns 3, 4 and 5 start at 56320, 168960 and 281600; column 2 shares column
					// 5's x on the upper line.
					columnStart = 56320 + (col - 3) * 112640;
			}

			int cellX = columnStart + 28160;
			int cellWidth;
			if(col == 0 || col == 1)
			{
				// Rank and name cells end 112640 before the right edge: column 0 gets 450560 -
				// 28160 - 112640 = 309760.
				cellWidth = 450560 - cellX - 112640;
			}
			else
			{
				cellWidth = 112640;
			}

			int originY = 0;
			if(col == 1)
			{
				// The name header is shifted left by 56320 and widened by 112640 relative to its
				// cells.
				headerCells[col].setPosition(cellX - 56320, originY + lowerRow * lineHeight, 0);
				headerCells[col].setSize(cellWidth + 112640, lineHeight, 0);
			}
			else
			{
				headerCells[col].setPosition(cellX, originY + lowerRow * lineHeight, 0);
				headerCells[col].setSize(cellWidth, lineHeight, 0);
			}

			headerCells[col].setFont(app.mBar);
			headerCells[col].anchor = this;
			int cellY = originY + (lineHeight >> 1);
			if(col >= 2)
			{
				headerCells[col].align = 2;
			}

			for(int line = 0; line < 4; line++)
			{
				// Each line advances two line heights, leaving room for the lower value line; the
				// first line lands at 2.5 line heights.
				cellY += lineHeight << 1;
				cells[col][line].setPosition(cellX, cellY + lowerRow * lineHeight, 0);
				cells[col][line].setSize(cellWidth, lineHeight, 0);
				cells[col][line].setFont(app.mBar);
				cells[col][line].anchor = this;
				if(col >= 2)
				{
					cells[col][line].align = 2;
				}
			}
		}

		// Default filter is the season's user team, or in a match the home team when screen flag
		// 1024 is set and the away team otherwise; with neither it stays -1.
		if(app.season != null)
		{
			filterValue = (byte)app.season.userTeamIndex;
		}
		else if(app.activeScreen != null)
		{
			if((app.activeScreen.flags & 1024) != 0)
			{
				filterValue = (byte)app.activeScreen.homeTeam.ownerIndex;
			}
			else
			{
				filterValue = (byte)app.activeScreen.awayTeam.ownerIndex;
			}
		}

		// On a first layout sortKey is 0 while colWindow+focusCol is 2, so this sorts by data
		// column 2 and sets dirty.
		updateSortKey();
		scrollLeftHint = new AnimatedSprite(app.getFooterResource(), -1, -1);
		scrollLeftHint.getWeight(0);
		scrollLeftHint.setPosition(right - (scrollLeftHint.sizeX << 1), bottom - scrollLeftHint.sizeY, 0);
		scrollRightHint = new AnimatedSprite(app.getHeaderResource(), -1, -1);
		scrollRightHint.getWeight(0);
		scrollRightHint.setPosition(left + (scrollRightHint.sizeX << 1), bottom - scrollRightHint.sizeY, 0);
		// The up and down hints use the area above the two footer lines.
		bottom -= lineHeight << 1;
		scrollUpHint = new AnimatedSprite(app.getScrollUpResource(), -1, -1);
		scrollUpHint.getWeight(0);
		scrollUpHint.setPosition(right - (scrollUpHint.sizeX >> 1), top + 12288, 0);
		scrollDownHint = new AnimatedSprite(app.getScrollDownResource(), -1, -1);
		scrollDownHint.getWeight(0);
		scrollDownHint.setPosition(right - (scrollDownHint.sizeX >> 1), bottom - (scrollDownHint.sizeY >> 1), 0);
		return 100;
	}

	// Repeats the held scroll step while a direction flag is set.
	public final void update(int dt)
	{
		if((flags & 3840) != 0)
		{
			scrollTimer -= dt;
			if(scrollTimer <= 0)
			{
				// Repeats the held direction; applyScroll resets scrollTimer to 300.
				applyScroll(flags & 3840);
			}
		}
		super.update(dt);
	}

	// Draws the frame, the focus bars, the cells and the scroll hints.
	public final void paint(Graphics g)
	{
		AppNFL2006 app = AppNFL2006.instance;
		// Cell text is rebuilt here rather than in the event handlers, so several changes before
		// one frame cost one refresh.
		if(dirty)
		{
			refreshCells();
			dirty = false;
		}
		app.drawFrame(g, (posX >> 12) - 3, (posY >> 12) - 3, (sizeX >> 12) + 6, (sizeY >> 12) + 6);
		g.setColor(127);
		// The focus column bar covers value column 3+focusCol from its header down to the bottom
		// of its last cell.
		int column = 3 + focusCol;
		g.fillRect(posX + headerCells[column].posX >> 12, posY + headerCells[column].posY >> 12, headerCells[column].sizeX >> 12, cells[column][3].posY + cells[column][3].sizeY - headerCells[column].sizeY >> 12);
		byte row = focusRow;
		// The focus row bar spans from column 0 to the right edge of column 5 and is two lines
		// tall, covering both lines of a record.
		g.fillRect(posX + cells[0][row].posX >> 12, posY + cells[0][row].posY >> 12, headerCells[5].posX + headerCells[5].sizeX - headerCells[0].posX >> 12, cells[row][0].sizeY << 1 >> 12);

		for(int col = 0; col < 6; col++)
		{
			headerCells[col].paint(g);
		}

		for(int line = 0; line < 4; line++)
		{
			for(int col = 0; col < 6; col++)
			{
				cells[col][line].paint(g);
			}
		}

		// Column hints are drawn only with at least six data columns, each when colWindow can
		// still move that way within 2 to columns-3.
		if(columns >= 6)
		{
			if(colWindow < columns - 3)
			{
				scrollLeftHint.paint(g);
			}

			if(colWindow > 2)
			{
				scrollRightHint.paint(g);
			}
		}

		// Row hints show when scrollOffset can still move within 0 to visibleRows-4.
		if(visibleRows > 4)
		{
			if(scrollOffset < visibleRows - 4)
			{
				scrollDownHint.paint(g);
			}

			if(scrollOffset > 0)
			{
				scrollUpHint.paint(g);
			}
		}
	}

	// Generic event dispatcher.
	public final boolean handleEvent(GameObject caller, int event, Object eventData, int key)
	{
		AppNFL2006 app = AppNFL2006.instance;
		if(event == 4)
		{
			switch(key)
			{
				case 1024:
					// Filter changes need flag 4096. In a match the filter cycles through the home
					// team, the away team and -1 for all. Otherwise it cycles through -1 and 0 to
					// teamCount-1.
					if((flags & 4096) == 0)
					{
						break;
					}

					if(app.activeScreen != null)
					{
						int home = app.activeScreen.homeTeam.ownerIndex;
						int away = app.activeScreen.awayTeam.ownerIndex;

						do
						{
							filterValue = (byte)(filterValue + 1);
							if(filterValue >= app.maxItems)
							{
								filterValue = -1;
							}
						}
						while(filterValue != home && filterValue != away && filterValue != -1);
					}
					else
					{
						filterValue = (byte)(filterValue + 1);
						if(filterValue >= teamCount)
						{
							filterValue = -1;
						}
					}

					// A new filter changes the visible rows, so scrolling and focus restart at the
					// top.
					scrollOffset = 0;
					focusRow = 0;
					dirty = true;
					break;

				case 2048:
					if((flags & 4096) == 0)
					{
						break;
					}

					if(app.activeScreen != null)
					{
						int home = app.activeScreen.homeTeam.ownerIndex;
						int away = app.activeScreen.awayTeam.ownerIndex;

						// Steps backwards, wrapping from below -1 to app.maxItems-1, until it
						// reaches home, away or -1.
						do
						{
							filterValue = (byte)(filterValue - 1);
							if(filterValue < -1)
							{
								filterValue = (byte)(app.maxItems - 1);
							}
						}
						while(filterValue != home && filterValue != away && filterValue != -1);
					}
					else
					{
						// Outside a match the filter steps back from teamCount-1 down through 0 to
						// -1.
						filterValue = (byte)(filterValue - 1);
						if(filterValue < -1)
						{
							filterValue = (byte)(teamCount - 1);
						}
					}
					scrollOffset = 0;
					focusRow = 0;
					dirty = true;
					break;

				case 4128:
				case 524288:
					// Re-sorts by the data column under the focus bar.
					updateSortKey();
					break;

				case 8208:
					applyScroll(256);
					break;

				case 16448:
					applyScroll(512);
					break;

				case 32772:
					applyScroll(1024);
					break;

				case 65792:
					applyScroll(2048);
					break;

				case 393216:
					app.popSprite();
					break;

				default:
					break;
			}
		}
		else if(event == 5)
		{
			// Releasing a key clears all four held-direction bits so update stops repeating.
			flags &= -3841;
		}
		else if(event == 1)
		{
			// Teardown drops the table, order and cell references so they can be collected.
			if(names != null)
			{
				for(int row = 0; row < rowCount; row++)
				{
					names[row] = null;
				}
			}
			names = null;
			values = null;
			order = null;
			visibleOrder = null;
			scrollLeftHint = null;
			scrollRightHint = null;
			scrollUpHint = null;
			scrollDownHint = null;

			for(int col = 0; col < 6; col++)
			{
				if(headerCells != null)
				{
					headerCells[col] = null;
				}

				for(int line = 0; line < 4; line++)
				{
					if(cells != null && cells[col] != null)
					{
						cells[col][line] = null;
					}
				}
			}
		}
		return super.handleEvent(caller, event, eventData, key);
	}

	// Moves the focus cell in the given direction, paging columns and rows at the edges.
	private final void applyScroll(int direction)
	{
		int oldOffset = scrollOffset;
		byte oldWindow = colWindow;
		// Only the given direction stays held; 300 is the repeat delay counted down in update.
		flags = flags & -3841 | direction;
		scrollTimer = 300;
		if((flags & 256) != 0)
		{
			focusCol--;
		}

		if((flags & 512) != 0)
		{
			focusCol++;
		}

		if((flags & 1024) != 0)
		{
			focusRow--;
		}

		if((flags & 2048) != 0)
		{
			focusRow++;
		}

		// Moving past a window edge keeps focus at the edge and slides the window instead, with
		// colWindow kept within 2 to columns-3. With 7 columns, window 2 and focus 2, a right step
		// gives focus 3, then focus 2 and window 3.
		if(focusCol < 0)
		{
			focusCol = 0;
			colWindow--;
			if(colWindow < 2)
			{
				colWindow = 2;
			}
		}

		// With few columns this caps focus at columns-3, the last value cell that has a column.
		if(focusCol >= columns - 2)
		{
			focusCol = (byte)(columns - 3);
		}

		if(focusCol >= 3)
		{
			focusCol = 2;
			colWindow++;
			if(colWindow >= columns - 3)
			{
				colWindow = (byte)(columns - 3);
			}
		}

		if(focusRow < 0)
		{
			focusRow = 0;
			scrollOffset--;
			if(scrollOffset < 0)
			{
				scrollOffset = 0;
			}
		}

		if(focusRow >= visibleRows)
		{
			focusRow = (byte)(visibleRows - 1);
		}

		if(focusRow >= 4)
		{
			focusRow = 3;
			scrollOffset++;
			if(scrollOffset >= visibleRows - 4)
			{
				scrollOffset = visibleRows - 4;
			}
		}

		// Only a window or offset change needs new cell text; a focus move is redrawn from
		// focusCol and focusRow in paint.
		if(oldOffset != scrollOffset || oldWindow != colWindow)
		{
			dirty = true;
		}
	}

	// Fills the cells from the current filter, sort order and scroll position.
	private final void refreshCells()
	{
		AppNFL2006 app = AppNFL2006.instance;
		Team team = null;
		int count = 0;

		// Keeps the sort order while dropping rows of other teams when a filter is set.
		for(int n = 0; n < rowCount; n++)
		{
			int base = order[n] * columns;
			if(filterValue == -1 || values[base + 1] == filterValue)
			{
				visibleOrder[count] = order[n];
				count++;
			}
		}

		visibleRows = count;
		for(; count < rowCount; count++)
		{
			visibleOrder[count] = -1;
		}

		for(int col = 1; col < 6; col++)
		{
			int column;
			// Header 1 shows data column 0, header 2 column 1 and headers 3 to 5 columns colWindow
			// to colWindow+2; with colWindow 4, header 5 gets ids[6].
			if((column = col - 1) >= 2)
			{
				column = column - 2 + colWindow;
			}

			if(column < columns)
			{
				headerCells[col].setTextId(ids[column]);
			}
			else
			{
				headerCells[col].setTextId(-1);
			}
		}

		int line = 0;
		int start;
		int end;
		int step;
		// Bit sortKey of reversedColumns picks the walk direction through the sorted rows.
		if((reversedColumns >> sortKey & 1) == 0)
		{
			start = scrollOffset;
			end = visibleRows;
			step = 1;
		}
		else
		{
			// A reversed walk starts scrollOffset rows from the end, so the same offset pages
			// through the list from the bottom.
			start = visibleRows - 1 - scrollOffset;
			end = -1;
			step = -1;
		}

		for(int index = start; index - end != 0; index += step)
		{
			int base = visibleOrder[index] * columns;
			if(filterValue == -1 || values[base + 1] == filterValue)
			{
				// Consecutive rows of the same team reuse one Team; a switch releases the old
				// team's play data unless a match is running.
				if(team == null || team.ownerIndex != values[base + 1])
				{
					if(team != null)
					{
						if(app.activeScreen == null)
						{
							team.releasePlayData();
						}

						team = null;
					}

					// Season teams get ratings computed only when their play data is missing; with
					// no season and no match a new team is created at each switch.
					if(app.season != null)
					{
						team = app.season.teams[values[base + 1]];
						if(team.playData == null)
						{
							team.computeRatings(true, true);
						}
					}
					else if(app.activeScreen != null)
					{
						if(values[base + 1] == app.activeScreen.homeTeam.ownerIndex)
						{
							team = app.activeScreen.homeTeam;
						}
						else if(values[base + 1] == app.activeScreen.awayTeam.ownerIndex)
						{
							team = app.activeScreen.awayTeam;
						}
					}
					else
					{
						team = app.createTeam(values[base + 1]);
						team.computeRatings(true, true);
					}

					if(filterValue != -1)
					{
						// With a filter set, header 2 shows the team's name instead of a column
						// id.
						headerCells[2].setText(team.teamName, false);
					}
				}

				for(int col = 0; col < 6; col++)
				{
					int column = col;
					if(col >= 3)
					{
						column = col - 3 + colWindow;
					}

					int value;
					switch(col)
					{
						case 0:
							// Rank is the on-screen line plus scroll offset, counted the same way
							// in either walk direction.
							value = line + scrollOffset + 1;
							break;

						case 1:
						case 2:
							// Integer.MAX_VALUE marks a cell that holds text rather than a number.
							value = Integer.MAX_VALUE;
							break;

						default:
							if(column < columns)
							{
								value = values[base + column];
								break;
							}
							value = Integer.MAX_VALUE;
							break;
					}

					if(value != Integer.MAX_VALUE)
					{
						// Value columns whose bit is set in decimalColumns are shown as decimals
						// with the number of fraction digits in decimals.
						if(col >= 3 && (decimalColumns >> column & 1) != 0)
						{
							cells[col][line].setDecimal(value, decimals);
						}
						else
						{
							cells[col][line].setStringId(value);
						}
					}
					else if(col == 1)
					{
						if(names == null)
						{
							// Without a names array the name comes from the team's play data,
							// indexed by data column 0.
							cells[col][line].setText(team.playData.extraData[values[base + 0]], false);
						}
						else
						{
							cells[col][line].setText(names[values[base + 0]], false);
						}
					}
					else if(col == 2)
					{
						cells[col][line].setText(team.teamName, false);
					}
					else
					{
						cells[col][line].setTextId(-1);
					}
				}

				line++;
				// Stops after four lines, or earlier when the table has fewer rows.
				if(line >= 4 || line >= rowCount)
				{
					break;
				}
			}
		}

		// Releases the last team used, under the same match rule.
		if(team != null && app.activeScreen == null)
		{
			team.releasePlayData();
		}

		// Blanks the lines left unfilled so text from a previous page does not remain.
		for(; line < 4; line++)
		{
			for(int col = 0; col < 6; col++)
			{
				cells[col][line].setTextId(-1);
			}
		}
	}

	// Re-sorts the rows when the focused column changes.
	private final void updateSortKey()
	{
		// colWindow+focusCol is the data column under the focus bar; the sort runs only when it
		// differs from the current key.
		if(sortKey != colWindow + focusCol)
		{
			sortKey = (byte)(colWindow + focusCol);
			AppNFL2006.sortIndices(values, order, rowCount, columns, sortKey);
			dirty = true;
		}
	}
}
