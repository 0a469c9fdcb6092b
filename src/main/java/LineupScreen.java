/*
 * Shows the user team's season as a grid of 21 week slots in three rows of seven, with a cursor
 * week (cursorPos) and the first week shown (windowStart). refreshSlots decodes the packed game
 * records in the season's gameLog to colour and label each slot. Key presses in handleEvent, and
 * the held-key repeat in update, move the cursor or the window by one entry or one row and then
 * call refreshSlots. Selecting a week either shows that game's scoreboard or opens a popup whose
 * answer starts simulation from the week after the cursor. The slots and the two extra text fields
 * come from event 301 and must be registered before any refresh or paint.
 */
import javax.microedition.lcdui.Graphics;

public final class LineupScreen extends LevelScene {
	/**
	 * Indexed by week minus windowStart; element i is the child registered by event 301 with type
	 * i+1.
	 */
	private WrappedText[] slots;
	private WrappedText ballSlot, lastSlot;
	/**
	 * cursorPos and windowStart are week numbers, and cursorPos - windowStart must stay within
	 * 0..20 because it indexes slots. repeatTimer counts down by update's delta and restarts at
	 * 300 each time a held move repeats.
	 */
	private int cursorPos, windowStart, repeatTimer;

	// Offset from the week under the cursor to the first week not simulated
	private static final class Selection { static final int specialWeek = 1; }
	
	public LineupScreen(int sceneId) {
		super(sceneId);
		// Only the array is made here; its 21 elements arrive through event 301.
		this.slots = new WrappedText[21];
	}
	/**
	 * Clears all 21 slots to grey with no text, then walks the user team's log and paints each
	 * game whose week lies in the window. The walk stops at the first game at or past the window's
	 * end, so the log must be ordered by week.
	 */
	public final void refreshSlots() {
    	AppNFL2006 app = AppNFL2006.instance;
    	SeasonManager sim = app.season;
    	int winEnd = this.windowStart + 21;
    	for (int x = 0; x < 21; x++) {
    		slots[x].background = 0xc0c0c0;
			slots[x].setTextId(-1);
		}
    	slots[cursorPos-windowStart].setTextId(-1);
    	
    	// Each record packs bit 0 (set for an away game), bits 1-5 (opponent index), bits 6-12
    	// (the matching entry's position in the opponent's log), bits 13-22 (a score) and bits
    	// 23-31 (the week). The week is always read from the home side's record.
    	for (int x = 0; x < 25; x++) {
    		int compiledRec = sim.gameLog[sim.userTeamIndex][x];
    		int opponent = (compiledRec >> 1) & 31;
    		boolean isHome = (compiledRec&1) == 0;
    		int home, away;
    		if (isHome) {
    			home = compiledRec;
    			away = sim.gameLog[opponent][(compiledRec >> 6) & 127];
    		} else {
    			home = sim.gameLog[opponent][(compiledRec >> 6) & 127];
    			away = compiledRec;
    		}
			int weekNum = (home >> 23) & 511;
			if (weekNum >= winEnd) break;
    		if (weekNum >= windowStart) {
        		// Bit 23 of the away record picks the darker shade over the full one; blue marks
        		// home games and red marks away games.
        		if ((away>>23&1) != 0) {
        			slots[weekNum-windowStart].background = isHome ? 0xc0 : 0xc00000;
        		} else {
        			slots[weekNum-windowStart].background = isHome ? 0xff : 0xff0000;
        		}
        		slots[weekNum-windowStart].setText(sim.teams[opponent].teamName, false);
    		}
		}
    	// ballSlot receives the bytes built for the user team, and lastSlot receives the round
    	// name for the cursor week.
    	this.ballSlot.setData(sim.buildSaveBytes(sim.userTeamIndex), true);
    	sim.showRoundName(this.lastSlot, this.cursorPos);
	}
	/**
	 * Acts on the week at cursorPos + offset - 1, which with Selection.specialWeek (1) is the
	 * cursor week itself. If that week is not before the week in bits 55-63 of getFirstGame's
	 * result and no champion is set, it opens popup 233 and sets season flag 0x10, which event
	 * 0x0b00b135 reads later. Otherwise it looks up that week's game and shows its scoreboard.
	 */
	public final void connectPlayers(int offset) {
		AppNFL2006 app = AppNFL2006.instance;
    	SeasonManager sim = app.season;
		int selPos = this.cursorPos+(offset-1);
		long firstGame = sim.getFirstGame(sim.userTeamIndex);
		int firstWeek = (int)(firstGame >> 55)& 511;
		
		if (firstWeek <= selPos) {
			if (sim.championIndex == -1) {
				ListScreen2 listpopup = new ListScreen2(233, null, this);
				listpopup.addLabelResource(297, 1);
				listpopup.addLabelResource(298, 2);
				app.pushSprite(listpopup);
				app.season.flags |= 0x10;
				return;
			}
		}
		for (int x = 0; x < 25; x++) {
    		int compiledRec = sim.gameLog[sim.userTeamIndex][x];
    		int opponent = (compiledRec >> 1) & 31;
    		boolean isHome = (compiledRec&1) == 0;
    		int home, away;
    		if (isHome) {
    			home = compiledRec;
    			away = sim.gameLog[opponent][(compiledRec >> 6) & 127];
    		} else {
    			home = sim.gameLog[opponent][(compiledRec >> 6) & 127];
    			away = compiledRec;
    		}
			int weekNum = (home >> 23) & 511;
			// The records are in week order, so passing selPos means that week has no game and
			// nothing is shown.
			if (weekNum > selPos) break;
			if (weekNum == selPos) {
				int homeIdx = (home>>1)&31;
				int awayIdx = (away>>1)&31;
				// Each team's score is taken from bits 13-22 of the other side's record, and
				// packed is read from gameScores at the team's own log position.
				sim.teams[homeIdx].score = (away >> 13)&1023;
				sim.teams[awayIdx].score = (home >> 13)&1023;
				sim.teams[homeIdx].packed = sim.gameScores[homeIdx][(home >> 6)&127];
				sim.teams[awayIdx].packed = sim.gameScores[awayIdx][(away >> 6)&127];
				
				TeamScoreBoard tsb = new TeamScoreBoard(0x276058, sim.teams[homeIdx], sim.teams[awayIdx], 4, true);
				tsb.flags |= 0x80;
				app.pushSprite(tsb);
				return;
			}
    	}
	}
    /**
     * Moves the cursor up one row (7 weeks) only while cursorPos is above -4, and moves the window
     * back a row when the cursor leaves its top. Flag 0x2000 marks the move as held so update
     * repeats it. The slots are refreshed even when nothing moved.
     */
    public final void scrollBack() {
		if (cursorPos > -4) {
			this.flags |= 0x2000;
			cursorPos -= 7;
			if (cursorPos < windowStart) windowStart -= 7;
		}
		refreshSlots();
    }
    public final void scrollForward() {
    	AppNFL2006 app = AppNFL2006.instance;
    	SeasonManager sim = app.season;
    	int x = 0;
    	while(sim.gameLog[sim.userTeamIndex][x] != 0) x++;
		int compiledRec = sim.gameLog[sim.userTeamIndex][x-1];
		int opponent = (compiledRec >> 1) & 31;
		// An away record is swapped for the home record, so the week is read from the same side as
		// in refreshSlots.
		if ((compiledRec&1) != 0) {
			compiledRec = sim.gameLog[opponent][(compiledRec >> 6) & 127];
		}
		// Moves down only while the cursor is before the last game's week; the window follows once
		// the cursor reaches windowStart+21.
		if (cursorPos < ((compiledRec >> 23)& 511)) {
			this.flags |= 0x1000;
			cursorPos += 7;
			if (cursorPos >= windowStart+21) windowStart += 7;
		}
		refreshSlots();
    }
	/**
	 * Flags 0x1000, 0x2000, 0x4000 and 0x8000 mark a held move (row forward, row back, previous,
	 * next). Whenever repeatTimer drops to 0 or below, it is reset to 300 and each held move
	 * repeats once.
	 */
	public final void update(int delta) {
		if ((this.flags&4096+8192+16384+32768) != 0) {
			this.repeatTimer -= delta;
			if (this.repeatTimer <= 0) {
				this.repeatTimer = 300;
				if ((this.flags&16384) != 0) {
					// Example: windowStart 0 and cursorPos 7 give 0, so the cursor goes to 14 and
					// then steps back to 13, the end of the same row.
					int cursorRelative = (cursorPos-windowStart)%7;
					if (cursorRelative == 0) cursorPos += 7;
					cursorPos--;
					refreshSlots();
				}
				if ((this.flags&32768) != 0) {
					int cursorRelative = (cursorPos-windowStart)%7;
					if (cursorRelative >= 6) cursorPos -= 7;
					cursorPos++;
					refreshSlots();
				}
				if ((this.flags&8192) != 0) {
					scrollBack();
				}
				if ((this.flags&4096) != 0) {
					scrollForward();
				}
			}
		}
    	AppNFL2006 app = AppNFL2006.instance;
    	SeasonManager sim = app.season;
    	// While the season is simulating a game (currentGame not -1), the grid is rebuilt every
    	// frame.
    	if (sim != null) {
    		sim.update(delta);
    		if (sim.currentGame != -1) refreshSlots();
    	}
		super.update(delta);
	}

	public final boolean handleEvent(GameObject source, int event, Object data, int arg) {
		int weekNum = 0;
    	AppNFL2006 app = AppNFL2006.instance;
    	SeasonManager sim = app.season;
    	switch (event) {
    	case 0:
    		// Event 0 places the cursor. With first week 10, (10+4)%7 - 1 is -1, so cursorPos and
    		// windowStart become 4; scrollBack then moves both to -3, which puts week 10 in slot
    		// 13.
    		long firstGame = app.season.getFirstGame(app.season.userTeamIndex);
			weekNum = (int)(firstGame >> 55)& 511;
			this.cursorPos = weekNum-7-(((weekNum+4)%7)-1);
    		this.windowStart = this.cursorPos;
    		scrollBack();
			// scrollBack set the held-back flag; clearing it stops update from repeating that
			// move.
			this.flags &= ~8192;
    		break;
    	case 1:
    		// Event 1 opens the team screen or, when a quit was requested, closes the season's
    		// store and drops the season.
    		if (!app.quitRequested) {
        		app.showTeamScreen(app.season.userTeamIndex);
    		} else {
    			app.releaseSeason = true;
    			if (app.season != null) {
    				app.season.closeStore();
    				app.season = null;
    			}
    		}
    		break;
    	case 4:
    		// During a simulated game every key except 393216 is ignored, and 393216 opens popup
    		// 464. Both paths return false without reaching the base handler.
    		if (app.season != null && app.season.currentGame != -1 && arg != 393216) {
    			return false;
    		}
    		if (app.season != null && app.season.currentGame != -1 && arg == 393216) {
    			ListScreen2 listpopup = new ListScreen2(464, null, this);
    			listpopup.addLabelResource(297, 1);
    			listpopup.addLabelResource(298, 2);
    			app.pushSprite(listpopup);
    			return false;
    		}
			// Keys are ignored while this scene is the sprite being activated.
			if (app.mActivatingSprite == this) break;
			// A new press restarts the repeat delay and cancels any held move before the new move
			// sets its own flag.
			this.repeatTimer = 300;
			this.flags &= ~0x0000F000; //cancel scroll
			switch (arg) {
			case 0x2010: // previous entry, wrapping inside the row of 7
				this.flags |= 16384;
				int cursorRelative = (cursorPos-windowStart)%7;
				if (cursorRelative == 0) cursorPos += 7;
				cursorPos--;
				refreshSlots();
				break;
			case 0x4040: // next entry, wrapping inside the row of 7
				this.flags |= 32768;
				cursorRelative = (cursorPos-windowStart)%7;
				if (cursorRelative == 6) cursorPos -= 7;
				cursorPos++;
				refreshSlots();
				break;
			case 0x8004:
				scrollBack();
				break;
			case 0x10100:
				scrollForward();
				break;
			case 0x1020:
			case 0x80000:
				this.flags &= ~0x0000F000;
				connectPlayers(Selection.specialWeek);
				break;
			}
    		break;
    	case 5:
    	case 7:
			// Events 5 and 7 stop any held move and redraw the grid.
			this.repeatTimer = 300;
			this.flags &= ~0x0000F000;
			refreshSlots();
    		break;
    	case 301:
    		// Event 301 registers a child: types 1-21 fill the week slots, 40 and 60 become
    		// ballSlot and lastSlot, and 50 and 51 only get a red or blue background.
    		GameObject obj = (GameObject)data;
    		int objType = obj.type;
    		if (objType > 0) {
        		if (objType <= 21) {
        			slots[objType-1] = (WrappedText)obj;
        			slots[objType-1].vAlign = 1;
        			slots[objType-1].releaseLines();
        		} else if (objType == 40) {
        			this.ballSlot = (WrappedText)obj;
        		} else if (objType == 51) {
        			((WrappedText)obj).background = 0x0000FF;
        		} else if (objType == 50) {
        			((WrappedText)obj).background = 0xFF0000;
        		} else if (objType == 60) {
        			this.lastSlot = (WrappedText)obj;
        		}
    		}
    		break;
    	case 501:
    	case 502:
    	case 503:
    	case 504:
    	case 505:
    		sim.handleEvent(source, event, data, arg);
    		break;
    	case 1401: {
    		ListScreen2 pop = (ListScreen2)data;
    		// Popup 464, shown during a game, ends the running game on answer 1. Any other popup
    		// starts simulation on answer 1 at the week after the cursor.
    		if (pop.textId == 464) {
    			if (arg == 1) {
    				app.season.currentGame= -1;
    			}
    		} else {
        		int selPos = this.cursorPos+Selection.specialWeek;
        		if (arg == 1) {
        			sim.beginGame(selPos);
        		}
    		}
    		// An answer of -1 leaves the popup on screen.
    		if (arg != -1) app.popSprite();
    		break;
    	}
    	// This event rebuilds the grid. If connectPlayers set season flag 16 and no champion
    	// exists, it also shows popup 443 once and clears the flag.
    	case 0x0b00b135:
    		refreshSlots();
    		
    		if (sim.championIndex == -1) {
    			if ((sim.flags & 16) != 0) {
    				ListScreen2 scr = new ListScreen2(443, null, this);
    				scr.addLabelResource(327, 0);
    				app.pushSprite(scr);
    				sim.flags&=~16;
    			}
    		}
    		break;
    	default:
    		break;
    	}
		return super.handleEvent(source, event, data, arg);
	}

	/**
	 * Draws the scene, then a yellow frame one pixel outside the cursor's slot; positions and
	 * sizes carry 12 fractional bits, hence the shifts by 12. The season paints last, on top.
	 */
	public final void paint(Graphics graphics) {
		AppNFL2006 app = AppNFL2006.instance;
		GameObject cursor = this.slots[this.cursorPos-this.windowStart];
		super.paint(graphics);
		graphics.setColor(0xFFFF00);
		graphics.drawRect((cursor.posX>>12)-1, (cursor.posY>>12)-1, (cursor.sizeX>>12)+1, (cursor.sizeY>>12)+1);
		if (app.season != null) {
			app.season.paint(graphics);
		}
	}
}
