// Shows the championship bracket tree
public final class Bracket extends LevelScene
{
	public Bracket()
	{
		super(2580556);
	}

	public final boolean handleEvent(GameObject source, int event, Object extra, int cmdId)
	{
		AppNFL2006 game = AppNFL2006.instance;
		
		switch (event)
		{
			case 0:
			case 304:
				game.setLeftText(259);
				game.setRightText(-1);
				break;

			case 4:
				this.flags &= ~0x3000;

				// 16448 scrolls toward negative offsets (flag 0x2000) and 8208 back toward 0 (flag
				// 0x1000); other commands just stop scrolling.
				if (cmdId == 16448)
					this.flags |= 0x2000;
				else if (cmdId == 8208)
					this.flags |= 0x1000;
				break;

			case 5:
			case 7:
				this.flags &= ~0x3000;
				break;

			case 301:
			{
				GameObject item;
				int idx;

				item = (GameObject) extra;
				idx = item.type;

				if (idx >= 11 && idx <= 88)
				{
					// The type's tens digit is round + 1 and ones digit column + 1, and rounds 4
					// to 7 mirror onto row 1; type 23 gives round 1, column 2, side 1 and cell
					// [1][1][1].
					int round = idx / 10 - 1;
					int column = idx % 10 - 1;
					int side = idx & 1;

					int bracketRow, bracketCol;
					if (round > 3)
					{
						bracketRow = 1;
						bracketCol = 7 - round;
					}
					else
					{
						bracketRow = 0;
						bracketCol = round;
					}

					int slot;
					if (bracketCol < 3)
						slot = bracketRow * 4 + column / 2;
					else
					{
						slot = column / 2;
						side = bracketRow;
					}

					WrappedText wt = (WrappedText) item;
					int sizeX = wt.sizeX + 0x3000;
					this.scrollOffset = 0;
					// Widths are 20.12 fixed point with 0x3000 (3.0) of spacing; maxScroll is nine
					// column widths minus the screen width.
					this.maxScroll = (sizeX << 3) + sizeX - (game.width << 12);
					wt.setPosition(wt.posX + AppNFL2006.fixedMul(sizeX, round << 12), wt.posY, wt.posZ);
					int gameIdx = game.season.bracket[bracketCol][slot][side];

					if (gameIdx != -1)
					{
						wt.background = 255;
						wt.setText(game.season.teams[gameIdx].teamName, false);
						wt.align = 1;
					}
					else
						wt.background = 0xFF0000;

					this.gridOffsets[bracketCol][slot][side] = wt.posX;
					this.grid[bracketCol][slot][side] = wt;
				}
			}
				break;
		}

		return super.handleEvent(source, event, extra, cmdId);
	}

	public final void update(int delta)
	{
		// Speed is 50 units per second in 20.12: delta 20 gives 4096, which is 1.0.
		int scroll = (delta * 50 << 12) / 1000;

		if ((this.flags & 0x2000) != 0)
		{
			this.scrollOffset -= scroll;
			// The offset stays between -maxScroll and 0.
			if (this.scrollOffset < -this.maxScroll)
				this.scrollOffset = -this.maxScroll;
		}
		else if ((this.flags & 0x1000) != 0)
		{
			this.scrollOffset += scroll;
			if (this.scrollOffset > 0)
				this.scrollOffset = 0;
		}

		this.applyScroll(this.scrollOffset);
	}

	/**
	 * Moves each recorded text to its stored base X plus offset, so offsets do not add up across
	 * calls.
	 */
	public final void applyScroll(int offset)
	{
		int bracketRow = 0;
		int bracketCol = 0;
		int side = 0;

		for (bracketRow = 0; bracketRow < 4; bracketRow++)
			for (bracketCol = 0; bracketCol < 8; bracketCol++)
				for (side = 0; side < 2; side++)
				{
					WrappedText wt = this.grid[bracketRow][bracketCol][side];

					if (wt != null)
						wt.setPosition(this.gridOffsets[bracketRow][bracketCol][side] + offset,
							wt.posY, wt.posZ);
				}
	}

	private WrappedText[][][] grid = new WrappedText[4][8][2];
	private int[][][] gridOffsets = new int[4][8][2];
	private int scrollOffset;
	private int maxScroll;

}
