/*
 * Drives a season hub screen in two layouts chosen by levelId (958537 and 1105995): it loads the
 * season in steps, shows the user's next matchup and reacts to menu picks. getWeight is called
 * with a rising step number, and while flag 0x8000 is set it builds the SeasonManager plus two
 * teams and their logo sprites per step, then fills the matchup slots. Child objects arrive
 * through event 301 and are stored by type code, so slots and logo positions must be registered
 * before refreshSlots touches them. The two menu handlers set keepTeamLogos and releaseSeason,
 * which exit event 1 reads to decide what to free.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends GameMenu
{

	/**
	 * saveSlot is kept as teamIndex and passed to the SeasonManager constructor; -1 skips the
	 * save-store pruning and overlay in getWeight step 0, the hasSaveGame check and the later
	 * save.
	 */
	public BattleScreen(int screenId, int saveSlot)
	{
		super(screenId);

		AppNFL2006 instance = AppNFL2006.instance;
		
		// Flag 0x8000 makes getWeight run the season-loading steps; getWeight clears it once they
		// finish.
		if (instance.season == null)
			this.flags |= 0x8000;
		
		this.teamIndex = saveSlot;
		for (int i = 0; i < 2; i++)
			this.slotIndex2[i] = -1;
		// state records which screen the second menu opened (1 roster, 2 stats, 3 list, 4 bracket,
		// 5 options), or -1 for none.
		this.state = -1;
	}

	/**
	 * Fills the two matchup rows from the user's first game: row 0 gets homeTeam and row 1
	 * otherTeam, each with a name in column 0 and buildSaveBytes data in column 1, and slotIndex2
	 * picks the logo paint draws per row.
	 */
	public final void refreshSlots()
	{
		AppNFL2006 game = AppNFL2006.instance;
		SeasonManager sm = game.season;
		int userTeam = sm.userTeamIndex;
		// Packed game record: teams at bits 1 and 33, index at bit 55
		long gameCode = sm.getFirstGame(userTeam);
		// Each team field is 5 bits (0 to 31): a code with 7 in bits 1-5 and 12 in bits 33-37
		// gives otherTeam 7 and homeTeam 12.
		int otherTeam = (int) (gameCode >> 1) & 0x1F;
		int homeTeam = (int) (gameCode >> 33) & 0x1F;

		// A zero code means there is no game. The round name and pendingIndex are skipped, and
		// both slots are hidden until a game is found.
		if (gameCode != 0)
		{
			// pendingIndex keeps the game's 9-bit index (0 to 511) so menu item 2 can step past
			// the game shown here.
			this.pendingIndex = (int) (gameCode >> 55) & 0x1FF;
			sm.showRoundName(this.teamSlotB, this.pendingIndex);
		}

		// -1 keeps paint from drawing a logo for that row.
		this.slotIndex2[0] = gameCode != 0 ? homeTeam : -1;
		this.slotIndex2[1] = gameCode != 0 ? otherTeam : -1;
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 2; j++)
				if (gameCode != 0)
					this.slots[i][j].setFlag(2);
				else
					this.slots[i][j].clearFlag(2);
		
		this.slots[0][0].setText(sm.teams[homeTeam].teamName, false);
		this.slots[1][0].setText(sm.teams[otherTeam].teamName, false);

		byte[] dataA = sm.buildSaveBytes(homeTeam);
		this.slots[0][1].setData(dataA, true);

		byte[] dataB = sm.buildSaveBytes(otherTeam);
		this.slots[1][1].setData(dataB, true);

	}

	/**
	 * Handles picks on the 958537 layout: item 1 starts the user's next game, 2 calls beginGame on
	 * a found game, 3 and 4 open other screens while keeping season and logos, 5 leaves.
	 */
	private final void handleFirstMenu(int itemId)
	{
		AppNFL2006 game = AppNFL2006.instance;
		SeasonManager sm = game.season;
		int userTeam = sm.userTeamIndex;
		long gameCode;

		switch (itemId)
		{
			case 1:
				gameCode = sm.getFirstGame(userTeam);
				if (gameCode != 0)
				{
					int homeTeam = (int) (gameCode >> 33) & 0x1F;
					int awayTeam = (int)(gameCode >> 1) & 0x1F;
					// The third setLevel argument is true only when the user's team is the field
					// in bits 1-5 of the code.
					boolean isChampionship = awayTeam == userTeam;
					// The bracket is read here because season is released below and is null
					// from then on.
					boolean hasNextRound = game.season.bracket[0][0][0] != -1;
					this.pendingIndex = (int) (gameCode >> 55) & 0x1FF;

					game.seasonMode = true;
					game.releaseSeason = true;

					// closeStore comes before freeBuffers and dropping the reference, the same
					// order exit event 1 uses.
					game.season.closeStore();
					game.season.freeBuffers();
					game.season = null;

					game.setLevel(awayTeam, homeTeam, isChampionship);
					game.playoffsStarted = hasNextRound;
				}
				else
				{
					ListScreen2 dialog = new ListScreen2(432, null, this);
					dialog.addLabelResource(327, -1);
					game.pushSprite(dialog);
				}
				break;

			case 2:
				gameCode = sm.findGame(userTeam, 2);
				if (gameCode != 0)
				{
					int nextIdx = (int) (gameCode >> 55) & 0x1FF;
					// If the found game is the one already shown, the next index is used: both 14
					// means beginGame(15).
					if (nextIdx == this.pendingIndex)
						nextIdx++;
					sm.beginGame(nextIdx);
					// Flag 0x10 on the season makes event 184594741 show dialog 442 once, while no
					// champion is decided.
					game.season.flags |= 0x10;
				}
				break;

			case 3:
				// These two flags make exit event 1 keep both the season and all logo sprites for
				// the next screen.
				game.keepTeamLogos = true;
				game.releaseSeason = false;
				game.clearSprites();
				// mbLoading is held only while the LineupScreen is pushed.
				game.mbLoading = true;
				game.pushSprite(new LineupScreen(2728010));
				game.mbLoading = false;
				break;

			case 4:
				game.keepTeamLogos = true;
				game.releaseSeason = false;
				game.clearSprites();
				// Replaces this screen with the 1105995 layout; slot -1 skips pruning and saving
				// there.
				game.pushSprite(new BattleScreen(1105995, -1));
				break;

			case 5:
				game.keepTeamLogos = false;
				game.popSprite();
				game.mbExit = true;
				break;
		}
	}

	/**
	 * Handles picks on the 1105995 layout; each opened screen sets state, and state 3 stops exit
	 * event 1 from reopening the team screen.
	 */
	private final void handleSecondMenu(int itemId)
	{
		AppNFL2006 game = AppNFL2006.instance;
		SeasonManager sm = game.season;
		
		switch (itemId)
		{
			case 1:
				this.state = 1;
				int homeTeam = sm.userTeamIndex;
				RosterList roster = new RosterList(sm.teams[homeTeam].teamFlags);
				game.pushSprite(roster);
				break;
				
			case 2:
				this.state = 2;
				homeTeam = sm.userTeamIndex;
				ScoreboardPanel stats = new ScoreboardPanel(sm.teams[homeTeam], null);
				game.pushSprite(stats);
				break;
				
			case 3:
				this.state = 5;
				game.showOptionsMenu(this);
				break;
				
			case 4:
				this.state = 4;
				game.pushSprite(new Bracket());
				break;
				
			case 5:
			{
				long gameCode = sm.getFirstGame(sm.userTeamIndex);
				int nextIdx = (int) (gameCode >> 55) & 0x1FF;
				// An index from 1 to 55 blocks the list screens with dialog 437; 0, which includes
				// the no-game code, or 56 and above lets them open.
				if (nextIdx > 0 && nextIdx < 56)
				{
					ListScreen2 dialog = new ListScreen2(437, null, this);
					dialog.addLabelResource(259, -1);
					game.pushSprite(dialog);
					break;
				}
				
				this.state = 3;
				game.keepTeamLogos = true;
				game.releaseSeason = false;
				// Cases 5 and 6 differ only in the mode given to ListScreen, 2 or 1.
				game.pushSprite(new ListScreen(3317851, 2));
			}
				break;
				
			case 6:
			{
				long gameCode = sm.getFirstGame(sm.userTeamIndex);
				int nextIdx = (int) (gameCode >> 55) & 0x1FF;
				if (nextIdx > 0 && nextIdx < 56)
				{
					ListScreen2 dialog = new ListScreen2(437, null, this);
					dialog.addLabelResource(259, -1);
					game.pushSprite(dialog);
					break;
				}
				
				this.state = 3;
				game.keepTeamLogos = true;
				game.releaseSeason = false;
				game.pushSprite(new ListScreen(3317851, 1));
			}
				break;
				
			case 7:
				this.state = -1;
				game.keepTeamLogos = false;
				game.popSprite();
				break;
		}
	}

	/**
	 * Hides both matchup rows and both team slot texts, then removes selectedA and selectedB from
	 * items, moving focus to the next item first when one of them is current.
	 */
	private final void releaseSlots()
	{
		// Flag 0x80 is set only around the removals and cleared after; if it was already set, it
		// is left set.
		boolean markDirty = (this.flags & 0x80) == 0;

		for (int i = 0; i < 2; i++)
		{
			this.slotIndex2[i] = -1;

			for (int j = 0; j < 2; j++)
				if (this.slots[i][j] != null)
					this.slots[i][j].clearFlag(2);
		}

		if (this.teamSlotA != null)
			this.teamSlotA.flags &= ~2;
		if (this.teamSlotB != null)
			this.teamSlotB.flags &= ~2;

		if (markDirty)
			this.flags |= 0x80;
		
		if (this.selectedA != null)
		{
			if (this.current == this.selectedA)
			{
				this.nextItem();
				this.followTarget();
			}
			this.selectedA.flags &= ~2;
			this.items.removeElement(this.selectedA);
		}

		if (this.selectedB != null)
		{
			if (this.current == this.selectedB)
			{
				this.nextItem();
				this.followTarget();
			}
			this.selectedB.flags &= ~2;
			this.items.removeElement(this.selectedB);
		}
		
		if (markDirty)
			this.flags &= ~0x80;
	}

	public final void paint(Graphics g)
	{
		AppNFL2006 game = AppNFL2006.instance;
		
		// Runs releaseSlots once, on the first paint after a champion index is set; flag 0x10000
		// blocks repeats.
		if ((this.flags & 0x10000) != 0 == false && game.season != null)
		{
			int championIdx = game.season.championIndex;
			if (championIdx >= 0)
			{
				this.releaseSlots();
				this.flags |= 0x10000;
			}
		}

		super.paint(g);
		
		if (game.season != null)
			game.season.paint(g);

		for (int i = 0; i < 2; i++)
		{
			// Logos are drawn at the positions captured from type x9 objects in event 301.
			if (this.slotIndex2[i] != -1 && game.teamLogos[this.slotIndex2[i]] != null)
			{
				game.teamLogos[this.slotIndex2[i]].setPosition(this.slotX[i], this.slotY[i], 0);
				game.teamLogos[this.slotIndex2[i]].paint(g);
			}
		}
	}

	/**
	 * Draws the back image while it is still loaded, a full-screen clip when an overlay exists,
	 * the progress bar at vp, then the overlay on top.
	 */
	public final void paintLayer(Graphics g, int vp)
	{
		AppNFL2006 game = AppNFL2006.instance;
		

		if (game.backImage != null)
			g.drawImage(game.backImage, 0, 0, 0);

		if (this.overlay != null)
			g.setClip(0, 0, game.width, game.height);

		super.drawProgressBar(g, vp, 32767);

		if (this.overlay != null)
			this.overlay.paint(g);
	}

	/**
	 * Each call runs one step and returns the next; with 0x8000 set: 0 gives 1, steps below 10
	 * give 10, 10 gives 12 up to 40 giving 42, 42 gives 52, 52 saves, fills the slots and gives
	 * 90, and from 90 each call adds 2 until 100 sets flag 0x20000.
	 */
	public final int getWeight(int play)
	{
		AppNFL2006 game = AppNFL2006.instance;

		if (play == 0)
		{
			// Only the 958537 layout with a save slot and no season prunes the store and opens
			// overlay 471, which stays until the later save reports 100.
			if (this.levelId == 958537 && game.season == null && this.teamIndex != -1)
			{
				try{ SeasonManager.pruneSaveStore(); }
				catch (Exception e) { e.printStackTrace(); }

				ListScreen2 overlay = new ListScreen2(471, null, null);
				overlay.getWeight(0);
				overlay.handleEvent(overlay, 0, null, 0);
				this.overlay = overlay;
			}
			return 1;
		}

		if (play == 1)
			super.getWeight(play);

		if (play >= 100)
		{
			this.flags |= 0x20000;
			return 100;
		}
		
		if (play >= 90)
			return play + 2;

		if ((this.flags & 0x8000) != 0)
		{
			if (game.season == null)
			{
				game.season = new SeasonManager(this.teamIndex, 3162122);

				if (game.ready)
					game.showGameOver();

				// hasSaveGame creates savegame.sav's records when missing, so the season's games
				// can be saved mid-play (records 7-9) from the first one on.
				if (this.teamIndex != -1 && game.hasSaveGame(2))
					game.clearSaveGame();
			}

			if (play < 10)
			{
				if (game.season.userTeamIndex != -1)
					game.season.readSchedule();
				return 10;
			}

			if (play - 10 < 32)
			{
				int idx = play - 10;

				game.season.ensureTeam(idx);
				if (game.teamLogos[idx] == null && this.teamId != 0)
				{
					// The logo resource id is teamId plus team index plus 262144; while teamId is
					// 0 no logo is created.
					game.teamLogos[idx] = new AnimatedSprite(this.teamId + idx + 262144, -1, -1);
					game.teamLogos[idx].getWeight(0);
				}

				// idx now names the second team of the pair, so idx + 11 moves two steps: step 10
				// loads teams 0 and 1 and returns 12.
				idx++;
				game.season.ensureTeam(idx);
				if (game.teamLogos[idx] == null && this.teamId != 0)
				{
					game.teamLogos[idx] = new AnimatedSprite(this.teamId + idx + 262144, -1, -1);
					game.teamLogos[idx].getWeight(0);
				}

				if (idx >= 32)
					return 42;
				return idx + 1 + 10;
			}

			if (game.season.userTeamIndex == -1)
				game.season.loadSeason();

			// With 0x8000 cleared, the next call goes to the save and slot refresh below; this
			// call returns play + 10, so 42 gives 52.
			this.flags &= ~0x8000;

			if (!game.season.inProgress)
				game.season.showFinalScreen();

			return play + 10;
		}
		
		if (this.overlay != null && this.teamIndex != -1)
		{
			// Any status but 100 returns play + 1, so saveSeason is called again on the next step
			// and the overlay stays open.
			int status = game.season.saveSeason(true, -1, -1, false);
			if (status != 100)
				return play + 1;
			
			this.overlay.handleEvent(this.overlay, 1, null, 0);
			this.overlay = null;
		}

		this.refreshSlots();
		// The back image is released once the slots are filled; paintLayer checks it for null.
		if (game.backImage != null)
		{
			game.releaseImage(game.backImage);
			game.backImage = null;
		}
		
		return 90;
	}

	public final boolean handleEvent(GameObject source, int event, Object extra, int cmdId)
	{
		AppNFL2006 game = AppNFL2006.instance;

		switch (event)
		{
			case 0:
				game.resumingSave = false;
				// A game quit from its pause menu has ended once the hub is back, so the calendar
				// returns here again when it closes.
				game.quitRequested = false;
				game.playMusic(game.mMusicResource);

				// The user's team has no game left: an empty bracket simulates the rest of the
				// regular season, which playDay then finishes, and a decided champion hides the
				// matchup.
				if (game.season.userTeamIndex != -1 &&
				    game.season.getFirstGame(game.season.userTeamIndex) == 0)
				{
					if (game.season.bracket[0][0][0] == -1)
						game.season.beginGame(game.season.clock + 1);
					else if (game.season.championIndex != -1)
					{
						for (int i = 0; i < 2; i++)
						{
							this.slotIndex2[i] = -1;
							this.slots[i][0].clearFlag(2);
							this.slots[i][1].clearFlag(2);
						}
						this.teamSlotA.flags &= ~2;
						this.teamSlotB.flags &= ~2;
					}
				}

				this.slots[0][0].setFont(game.getFont());
				this.slots[1][0].setFont(game.getFont());
				break;

			case 1:
				// Exit of the 958537 layout frees the season only when releaseSeason is set; menu
				// items 3 and 4 clear it to hand the season on.
				if (this.levelId == 958537)
				{
					if (game.season != null && game.releaseSeason)
					{
						game.season.closeStore();
						game.season.freeBuffers();
						game.season = null;
					}
					// With keepTeamLogos the team sprites are kept for the next screen; otherwise all 32
					// are disposed.
					if (game.keepTeamLogos)
						break;
					for (int i = 0; i < 32; i++)
					{
						if (game.teamLogos[i] != null)
						{
							game.teamLogos[i].handleEvent(game.teamLogos[i], 98765432, null, 0);
							game.removeCached(game.teamLogos[i]);
							game.teamLogos[i] = null;
						}
					}
				}
				else if (this.levelId == 1105995)
				{
					// Leaving the 1105995 layout reopens the team screen unless a list screen was
					// opened (state 3).
					if (this.state != 3)
					{
						game.releaseSeason = false;
						game.showTeamScreen(game.season.userTeamIndex);
					}
				}
				break;

			case 4:
				this.state = -1;

				// While a game is selected, command 393216 only deselects it, and the event is not
				// passed on to super.
				if (game.season != null && game.season.currentGame != -1)
				{
					if (cmdId == 393216)
					{
						game.season.currentGame = -1;
						game.setRightText(game.mRightSoftText);
					}
					return false;
				}

				if (cmdId == 393216 && this.levelId == 958537)
				{
					// Command 393216 while another sprite is active exits with full release; from
					// this screen it opens ReelSelector in mode 1.
					if (game.mActivatingSprite != this)
					{
						game.keepTeamLogos = false;
						game.releaseSeason = true;
						game.mbExit = true;
						break;
					}

					ReelSelector reel = new ReelSelector(1400837, 80, false);
					reel.mode = 1;
					game.pushSprite(reel);
				}
				break;

			case 301:
			{
				int idx;
				GameObject dlg = (GameObject) extra;
				idx = dlg.type;

				// Types 10 to 49 hold row and column: type 21 fills slots[1][1], type 19 gives the
				// row 0 logo position and teamId.
				if (idx >= 10 && idx < 50)
				{
					int tidx = idx / 10 - 1;
					int cidx = idx % 10;
					
					if (cidx == 9)
					{
						this.slotX[tidx] = dlg.posX;
						this.slotY[tidx] = dlg.posY;
						this.teamId = dlg.ownerIndex;
						dlg.flags |= 1;
					}
					else if (cidx >= 0 && cidx < 2)
						this.slots[tidx][cidx] = (WrappedText) dlg;
				}

				if (idx == 80)
					this.teamSlotA = (WrappedText) dlg;
				else if (idx == 60)
					this.teamSlotB = (WrappedText) dlg;

				// Types 1 and 2 are kept only on the 958537 layout, as the items releaseSlots
				// removes.
				if (this.levelId == 958537)
				{
					if (idx == 1)
						this.selectedA = (WrappedText) extra;
					else if (idx == 2)
						this.selectedB = (WrappedText) extra;
				}
				break;
			}

			case 501: // relayed to SeasonManager
			case 502:
			case 503:
			case 504:
			case 505:
				game.season.handleEvent(source, event, extra, cmdId);
				break;

			case 1401:
			{
				Team[] stats;
				ListScreen2 list;
				stats = new Team[32];
				list = (ListScreen2) extra;

				// Dialogs 437 and 455, or cmdId -1, leave stats all null; otherwise the first
				// maxItems teams are copied and the rest nulled.
				if (cmdId != -1 && list.textId != 437 && list.textId != 455)
				{
					int i;
					for (i = 0; i < game.maxItems; i++)
						stats[i] = game.season.teams[i];
					for (; i < 32; i++)
						stats[i] = null;
				}

				if (list.textId == 103 && cmdId != -1)
					game.buildStatRows(stats, game.maxItems, cmdId);

				if (cmdId == 327 || cmdId == 10)
					game.popSprite();
			}
				break;

			case 184594741:
			{
				this.refreshSlots();

				// Shows dialog 442 once for the 0x10 flag set by menu item 2, then clears it.
				if (game.season.championIndex == -1 && (game.season.flags & 0x10) != 0)
				{
					ListScreen2 fancy = new ListScreen2(442, null, this);
					fancy.addLabelResource(327, -1);
					game.pushSprite(fancy);
					game.season.flags &= ~0x10;
				}
					
			}
				break;
		}

		return super.handleEvent(source, event, extra, cmdId);
	}

	/**
	 * Dispatches by layout id; any other levelId ignores the pick.
	 */
	public final void selectOption(int itemId)
	{
		WrappedText sel1 = null;
		WrappedText sel2 = null;

		switch (this.levelId)
		{
			case 958537:
				this.handleFirstMenu(itemId);
				break;

			case 1105995:
				this.handleSecondMenu(itemId);
				break;
		}
	}

	public final void update(int delta)
	{
		AppNFL2006 game = AppNFL2006.instance;
		
		if (game.season != null)
			game.season.update(delta);
		
		super.update(delta);
	}

	/**
	 * Matchup texts as [row][column]: row 0 home team, row 1 the other; column 0 name, column 1
	 * save data.
	 */
	private WrappedText[][] slots = new WrappedText[2][2];
	private WrappedText teamSlotA;
	private WrappedText teamSlotB;
	/**
	 * Team index per row for logo painting; -1 draws none.
	 */
	private int[] slotIndex2 = new int[2];
	private int[] slotX = new int[2];
	private int[] slotY = new int[2];
	/**
	 * Base resource id for logo sprites, taken from the type x9 object's ownerIndex.
	 */
	private int teamId;

	/**
	 * Loading overlay, kept until the save finishes, then set to null.
	 */
	private Container overlay;
	private WrappedText selectedA;
	private WrappedText selectedB;
	private int teamIndex;
	private int pendingIndex;
	private int state;
}
