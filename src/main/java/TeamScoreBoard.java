/*
 * Shows a score table for two teams, split into up to four quarters plus a total, with an optional
 * clock and one selected team's details. Each constructor fixes the limit and calls initTeams,
 * which works out the per-quarter scores before any child is set up. Child widgets then arrive
 * through event 301 and are filled or hidden by their type, reading currentTeam, limit and the
 * totals. Children of types 31, 41 and 51 record the frame rectangle that paint draws. selectTeam
 * only affects children registered after it.
 */
import javax.microedition.lcdui.Graphics;

public final class TeamScoreBoard extends LevelScene
{
	// === Fields ===
	protected Team homeTeam;
	protected Team awayTeam;
	/**
	 * Number of quarters initTeams fills; it must be at most 4, the length of both quarter arrays.
	 */
	private int count;
	private int limit;
	private int index;
	private int[] homeQuarterScores;
	private int[] awayQuarterScores;
	private int homeTotal;
	private int awayTotal;
	/**
	 * Frame rectangle in whole units, copied from a type 31, 41 or 51 child, with the last one
	 * registered winning; all zero until then.
	 */
	private int clipX;
	private int clipY;
	private int clipW;
	private int clipH;
	private Team currentTeam;
	private boolean showTotals;
	
	// === Constructor variant 1 ===
	public TeamScoreBoard(int id, Team home, Team away, int count, boolean showTotals, int limit)
	{
		super(id);
		this.homeQuarterScores = new int[4];
		this.awayQuarterScores = new int[4];
		this.limit = limit;
		this.initTeams(home, away, count, showTotals);
	}
	
	// === Constructor variant 2 ===
	public TeamScoreBoard(int id, Team home, Team away, int limit, boolean showTotals)
	{
		super(id);
		this.homeQuarterScores = new int[4];
		this.awayQuarterScores = new int[4];
		this.limit = limit;
		// The limit also serves as the quarter count here.
		this.initTeams(home, away, limit, showTotals);
	}
	
	// === Select team to display details for ===
	// The high bit selects the home team, the rest is the entry index
	public final void selectTeam(int selection)
	{
		// For example, 0x80000003 selects the home team with index 3, and plain 3 selects the away
		// team with index 3.
		if((selection & -2147483648) != 0)
		{
			this.currentTeam = this.homeTeam;
			this.index = ((selection ^ -2147483648) & 0xFFFFFFFF);
		}
		else
		{
			this.currentTeam = this.awayTeam;
			this.index = selection;
		}
	}
	
	// === Event Handler ===
	public final boolean handleEvent(GameObject source, int eventType, Object eventData, int keyCode)
	{
		AppNFL2006 app = AppNFL2006.instance;
		PlayScreen screen = app.activeScreen;
		GameObject child;
		int childType;
		int showExtra;
		
		switch(eventType)
		{
		case 0:
			app.setLeftText(app.mLeftSoftText);
			break;
			
		case 4: // Key press
			// Only these three key codes close the board, and in demo mode the pop timer is reset
			// first.
			if(keyCode != 393216 && keyCode != 4128 && keyCode != 524288)
			{
				break;
			}
			
			if(app.mDemoMode)
			{
				app.mPopTimer = 0;
			}
			
			app.popSprite();
			break;
			
		case 301: // Register child
			child = (GameObject)eventData;
			childType = child.type;
			showExtra = 0;
			
			// The extra column shows only with level totals and count below limit, or equal to it
			// when showTotals is set; for example, count 4, limit 5 and totals of 14 each give 1.
			if(this.count < this.limit || this.showTotals && this.count <= this.limit)
			{
				if(this.homeTotal == this.awayTotal) showExtra = 1; else showExtra = 0;
			}
			
			if(childType == 1) // Title
			{
				((WrappedText)child).setBorder(1, 13619151);
				break;
			}
			
			if(childType == 2) // Shown only when the scores are level
			{
				if(showExtra == 0)
				{
					child.flags = child.flags & -3;
					break;
				}
				
				((WrappedText)child).setBorder(1, 13619151);
				break;
			}
			
			if(childType >= 30 && childType <= 32)
			{
				// A type 31 child records the frame only when no team is selected; with one
				// selected it falls through to the totals check below.
				if(childType == 31 && this.currentTeam == null)
				{
					this.clipX = child.posX >> 12;
					this.clipY = child.posY >> 12;
					this.clipW = child.sizeX >> 12;
					this.clipH = child.sizeY >> 12;
					break;
				}
				
				// Kept only when showTotals is set and flag values 256 and 128 are both clear; a
				// type 32 child then gets flag 16 and the limit as its string id.
				if(this.showTotals && (this.flags & 256) == 0 && (this.flags & 128) == 0)
				{
					if(childType == 32)
					{
						((WrappedText)child).setFlag(16);
						((WrappedText)child).setStringId(this.limit);
					}
					break;
				}
				
				child.flags = child.flags & -3;
				break;
			}
			
			if(childType >= 50 && childType <= 53) // Time display
			{
				// The whole clock group is dropped when showTotals is set or flag value 256 is on.
				if(this.showTotals || (this.flags & 256) != 0)
				{
					child.flags = child.flags & -3;
					break;
				}
				
				if(childType == 52)
				{
					((WrappedText)child).setFlag(16);
					((WrappedText)child).setStringId(this.limit);
					break;
				}
				
				if(childType == 53)
				{
					WrappedText clockText = (WrappedText)child;
					
					int clockSeconds;
					
					if(screen != null)
					{
						// playClock is shifted right 12 bits to whole seconds, and a missing
						// screen reads as 0 seconds.
						clockSeconds = screen.playClock >> 12;
					}
					else clockSeconds = 0;
					
					// For 65 seconds this gives 1 and 5, so the zero-padded format is chosen.
					int minutes = clockSeconds / 60;
					int seconds = clockSeconds % 60;
					String format;
					
					// Pad single-digit seconds with a leading zero
					if(seconds < 10) format = new String("%d:0%d");
					else format = new String("%d:%d");
					
					byte[] formatBytes = AppNFL2006.stringToBytes(format);
					byte[] minuteBytes = AppNFL2006.intToBytes(minutes);
					byte[] partial = AppNFL2006.substitute(formatBytes, minuteBytes, '%');
					AppNFL2006.freeBuffer(formatBytes);
					AppNFL2006.freeBuffer(minuteBytes);
					
					byte[] secondBytes = AppNFL2006.intToBytes(seconds);
					byte[] clockBytes = AppNFL2006.substitute(partial, secondBytes, '%');
					AppNFL2006.freeBuffer(secondBytes);
					AppNFL2006.freeBuffer(partial);
					
					clockText.setData(clockBytes, true);
					break;
				}
				
				if(childType == 51)
				{
					this.clipX = child.posX >> 12;
					this.clipY = child.posY >> 12;
					this.clipW = child.sizeX >> 12;
					this.clipH = child.sizeY >> 12;
				}
				break;
			}
			
			if(childType == 10) // Home team name
			{
				((WrappedText)child).setData(this.homeTeam.teamName, false);
				((WrappedText)child).setBorder(1, 13619151);
				break;
			}
			
			if(childType == 20) // Away team name
			{
				((WrappedText)child).setData(this.awayTeam.teamName, false);
				((WrappedText)child).setBorder(1, 13619151);
				break;
			}
			
			if(childType >= 11 && childType <= 16) // Home score quarters
			{
				// The extra cell holds the final score minus the quarter sum; for example, 17
				// against 14 gives 3.
				if(childType == 15)
				{
					if(showExtra == 0) child.flags = child.flags & -3;
					else ((WrappedText)child).setStringId(this.homeTeam.score - this.homeTotal);
				}
				else if(childType == 16) ((WrappedText)child).setStringId(this.homeTeam.score);
				else ((WrappedText)child).setStringId(this.homeQuarterScores[childType - 11]);
				
				((WrappedText)child).setBorder(1, 13619151);
				break;
			}
			
			if(childType >= 21 && childType <= 26) // Away score quarters
			{
				if(childType == 25)
				{
					if(showExtra == 0) child.flags = child.flags & -3;
					else ((WrappedText)child).setStringId(this.awayTeam.score - this.awayTotal);
				}
				else if(childType == 26) ((WrappedText)child).setStringId(this.awayTeam.score);
				else ((WrappedText)child).setStringId(this.awayQuarterScores[childType - 21]);
				
				((WrappedText)child).setBorder(1, 13619151);
				break;
			}
			
			if(childType >= 40 && childType <= 45) // Selected team details
			{
				// Details need a selected team, and index from selectTeam must be valid for
				// slotGroup and extraData.
				if(this.currentTeam == null)
				{
					child.flags = child.flags & -3;
					break;
				}
				
				if(childType == 42)
				{
					((WrappedText)child).setTextId(this.currentTeam.playData.slotGroup[this.index] + app.mExtraResourceId);
					break;
				}
				
				if(childType == 43)
				{
					((WrappedText)child).setData(this.currentTeam.playData.extraData[this.index], false);
					break;
				}
				
				if(childType == 44)
				{
					((WrappedText)child).setData(this.currentTeam.teamName, false);
					break;
				}
				
				if(childType == 41)
				{
					this.clipX = child.posX >> 12;
					this.clipY = child.posY >> 12;
					this.clipW = child.sizeX >> 12;
					this.clipH = child.sizeY >> 12;
					break;
				}
				break;
			}
			
			if(childType == 60)
			{
				// A type 60 child is kept only while flag value 256 is set.
				if((this.flags & 256) != 0)
				{
					break;
				}
				
				child.flags = child.flags & -3;
				break;
			}
			break;
		}
		
		// Every event returns false without reaching the superclass handler.
		return false;
	}
	
	// === Paint ===
	public final void paint(Graphics g)
	{
		AppNFL2006 app = AppNFL2006.instance;
		// The frame is drawn before the children so that they paint over it.
		app.drawFrame(g, this.clipX, this.clipY, this.clipW, this.clipH);
		super.paint(g);
	}
	
	// === Internal init ===
	// Splits the packed cumulative scores into per-quarter scores
	private final void initTeams(Team home, Team away, int count, boolean showTotals)
	{
		// A limit below 1 is raised to 1 before quarters are compared with it.
		if(this.limit < 1)
		{
			this.limit = 1;
		}
		
		this.flags = this.flags | 512;
		this.count = count;
		this.homeTeam = home;
		this.awayTeam = away;
		this.showTotals = showTotals;
		
		int i = 0;
		
		// Byte i of packed is a running score, and each quarter is that byte minus the total so
		// far; packed 0x1E140A07 gives 7, 3, 10 and 10, for a total of 30.
		while(i < this.count)
		{
			// Quarters past the limit count as 0, and a byte below the running total is clamped to
			// 0, so the totals never fall.
			if(i > this.limit)
			{
				this.homeQuarterScores[i] = 0;
			}
			else
			{
				this.homeQuarterScores[i] = (this.homeTeam.packed >> (i << 3) & 255) - this.homeTotal;
			}
			
			if(this.homeQuarterScores[i] < 0)
			{
				this.homeQuarterScores[i] = 0;
			}
			
			this.homeTotal += this.homeQuarterScores[i];
			
			if(i > this.limit)
			{
				this.awayQuarterScores[i] = 0;
			}
			else
			{
				this.awayQuarterScores[i] = (this.awayTeam.packed >> (i << 3) & 255) - this.awayTotal;
			}
			
			if(this.awayQuarterScores[i] < 0)
			{
				this.awayQuarterScores[i] = 0;
			}
			
			this.awayTotal += this.awayQuarterScores[i];
			++i;
		}
	}
}
