/*
 * Drives a menu scene whose behaviour depends on levelId: the main menu (811079) and three other
 * menu ids each have their own screen builder. handleEvent turns up and down keys into prevItem
 * and nextItem and sets repeat flags that update uses for auto-scroll, while fire or select passes
 * the focused item's targetId to selectOption. selectOption picks a builder by levelId and pushes
 * the returned container onto the app's sprite stack. Lists this menu opens report their result
 * back as event 1401, which starts loads, new games or fetches. On the main menu an idle countdown
 * sends event 1200 to the app.
 */
import javax.microedition.lcdui.Graphics;

public class GameMenu extends LevelScene {

	/**
	 * Idle countdown for the main menu; it is reset to 30000 on event 0 and while a scroll key is
	 * held.
	 */
	protected int timeout;
	protected int repeatTimer;
	/**
	 * Registered through event 301; followTarget does nothing to the view while this is null.
	 */
	protected AnimatedSprite camera;
	
	public GameMenu(int pLevel){
		super(pLevel);
	}
	
	// centres the camera on the focused item, slightly above it
	public final void followTarget(){
		GameObject focusedTarget;
		if((focusedTarget = this.current) != null){
	    	int x = focusedTarget.posX + (focusedTarget.sizeX >> 1);
	    	int y = focusedTarget.posY + (focusedTarget.sizeY >> 1) - 4096;
	    	if(this.camera != null)
	    		this.camera.setPosition(x, y, 0);
	    }else if(this.camera != null)
	    	this.camera.flags &= ~0x02;
	}
	
	/**
	 * pIndex -1 matches no case in any builder, so it only pops the top sprite. createMainScreen
	 * still resets its modes and teams first, though. Any other index pushes whatever the builder
	 * returns, and a null result pushes nothing.
	 */
	public void selectOption(int pIndex){
		AppNFL2006 NFL = AppNFL2006.instance;
		Container createdMenu = null;
		// 0x3000: scroll-repeat flags (0x2000 previous, 0x1000 next)
		this.flags &= ~0x3000;
		
		switch(this.levelId){
			case 442446:
				createdMenu = createSubScreen(pIndex);
				break;
			case 442455:
				createdMenu = createDialogScreen(pIndex);
				break;
			case 663631:
				createdMenu = createOptionsScreen(pIndex);
				break;
			case 811079://main menu
				createdMenu = createMainScreen(pIndex);
				break;	
		
		}
		if(pIndex == -1)
			NFL.popSprite();
		
		if(createdMenu != null)
			NFL.pushSprite(createdMenu);
	}
	
	/**
	 * Every call, including with -1, clears roster and season mode and copies settings[9] and
	 * settings[8] into the home and away teams before the switch. The resume or new-game list
	 * labels its two entries with ids 1 and 2, which come back as keyMask in event 1401.
	 */
	private final Container createMainScreen(int onSelect){
		AppNFL2006 NFL = AppNFL2006.instance;
		String strLink = null;
	
		NFL.rosterMode = false;
		NFL.seasonMode = false;
		this.flags &= ~0x3000;
		NFL.mHomeTeam = NFL.settings[9];
		NFL.mAwayTeam = NFL.settings[8];
		switch(onSelect){
			case 1:
				if(NFL.hasSaveGame(0)) {
					ListScreen2 loadMenu = new ListScreen2(336, null, this);
					loadMenu.addLabelResource(297, 1);
					loadMenu.addLabelResource(298, 2);
					return loadMenu;
				}
				else {
					ReelSelector menu1 = new ReelSelector(2138116, 80, true);
					menu1.mode = 0;
					menu1.flags |= 0x40000;
					return menu1;
				}
			
			case 2:
				// Set before the list is shown so the 1401 handler takes its season branch.
				NFL.seasonMode = true;
				if(NFL.hasSeasonSave() == true) 
				{
					ListScreen2 loadMenu = new ListScreen2(337, null, this);
					loadMenu.addLabelResource(297, 1);
					loadMenu.addLabelResource(298, 2);
					return loadMenu;
				}
				else {
					ReelSelector menu2 = new ReelSelector(1400837, 80, false);
					menu2.mode = 1;
					return menu2;
				}
				
					
			// Same as case 1 except it checks save slot 1 and turns on roster mode.
			case 3:
				NFL.rosterMode = true;
				if(NFL.hasSaveGame(1)) {
					ListScreen2 loadMenu = new ListScreen2(336, null, this);
					loadMenu.addLabelResource(297, 1);
					loadMenu.addLabelResource(298, 2);
					return loadMenu;
				}
				else {
					ReelSelector menu1 = new ReelSelector(2138116, 80, true);
					menu1.mode = 0;
					menu1.flags |= 0x40000;
					return menu1;
				}
			case 4:
				ReelSelector menu2 = new ReelSelector(1400837, 80, false);
				menu2.mode = 2;
				return menu2;
		
			case 5:
				return new OptionsMenu(1474563);
				
			case 6:
				return new GameMenu(442446);
			
			// carrier link from the application properties
			case 8:	
				// Two specific property values open an in-game text screen. Any other value is
				// passed to MIDP platformRequest, and the sprites are cleared when it returns
				// true. Errors are printed and swallowed, and this case always returns null
				// because it pushes its own screens.
				if ((strLink = NFL.getAppProperty("CarrierLink")) != null) {
				if(strLink.equals("T-Mobile")) {
					NFL.pushSprite(new ScrollController(429, 271));
					break;
				}
				else if(strLink.equals("Generic")) {
					NFL.pushSprite(new ScrollController(430, 271));
					break;
				}
					try {
						if (NFL.platformRequest(strLink)) {
							NFL.clearSprites();
						}
					} catch(java.lang.Exception exception10) {
						System.out.println("There was a problem opening this link" + strLink);
						exception10.printStackTrace();
					}
				}
				break;

			case 9:
				// When the app is ready, this shows the game-over screen directly and returns
				// null; otherwise it opens the 442455 menu.
				if(NFL.ready) {
					NFL.showGameOver();
					break;
				}else{
					return new GameMenu(442455);
				}
		}
		

		return null;
	}
	
	/**
	 * Back (4) pops this menu itself and returns null, so selectOption pushes nothing.
	 */
	private final Container createSubScreen(int pIndex){
		AppNFL2006 NFL = AppNFL2006.instance;
		LevelScene menu = null;
		switch(pIndex){
		
			case 1:
				menu = new GameMenu(663631);
				break;
				
			case 2:
				menu = new ScrollController(344, 294);
				break;
				
			case 3:
				menu = new ScrollController(345, 295);
				break;
				
			case 4://back
				NFL.popSprite();
				break;
			
		}
		return menu;
		
	}
	
	/**
	 * Indexes other than 1 to 5, 7 and 8 return null and push nothing; case 1 also clears the
	 * right soft-key text.
	 */
	private final Container createOptionsScreen(int pIndex){
		AppNFL2006 NFL = AppNFL2006.instance;
		LevelScene menu = null;
		switch(pIndex){
		
			case 1:
				menu = new LevelScene(294993);
				NFL.setRightText(-1);
				break;
				
			case 2:
				menu = new ScrollController(319, 312);
				break;
				
			case 3:
				menu = new ScrollController(325, 313);
				break;
				
			case 4:
				menu = new ScrollController(340, 168);
				break;
				
			case 5:
				menu = new ScrollController(341, 315);
				break;
					
			case 7:
				menu = new ScrollController(343, 317);
				break;
				
			case 8://back
				NFL.popSprite();
				break;
			
		}
		return menu;
		
	}
	
	private final Container createDialogScreen(int pIndex){
		AppNFL2006 NFL = AppNFL2006.instance;
		LineupMenu lineupMenu = null;
		ListScreen2 loginNotice = null;
		
		switch(pIndex){
			case 1:
				lineupMenu = new LineupMenu(737365, true);
				return lineupMenu;
				
			case 2:
				lineupMenu = new LineupMenu(737366, false);
				return lineupMenu;
				
			case 3:
				// With an accepted account, the settings menu is shown here and null is returned;
				// without one, a notice list (409) is returned for selectOption to push.
				if(NFL.accountAccepted == true) {
					NFL.showSettingsMenu(this);
					break;
				}
				
				loginNotice = new ListScreen2(409, null, this);
				loginNotice.addLabelResource(259, -1);
				return loginNotice;
			
			}
		return null;
	}
	
	
	public void update(int delta){
		// repeatTimer is primed to 600 on a key press, so the first repeat waits 600 delta units
		// and later ones wait 300.
		if((this.flags & 0x3000) != 0){
			// repeat scrolling while a direction key is held
			this.repeatTimer -= delta;
			// For example, with delta 50 the first repeat comes after 12 updates and later ones
			// after every 6, each moving focus one item and re-centring the camera.
			if(this.repeatTimer <= 0x0){
				this.repeatTimer = 300;
				if((this.flags & 0x2000) != 0x0)
					prevItem();
					
				if((this.flags & 0x1000) != 0)
					nextItem();
					
				followTarget();
			}
			this.timeout = 0x7530;
		}else if (this.levelId == 811079){
			// Runs only on the main menu while no scroll key is held. When it reaches zero, the
			// app gets event 1200 with no sender, and the countdown restarts at 30000.
			this.timeout -= delta;
			if(this.timeout <= 0 ){ 
				 AppNFL2006 NFL = AppNFL2006.instance;
				 NFL.onEvent(null, 1200, null, 0);
				 this.timeout = 30000;
			}
		}
		super.update(delta);
	}


	public boolean handleEvent(GameObject sender, int eventType, Object param, int keyMask){
		AppNFL2006 NFL = AppNFL2006.instance;
		switch(eventType){
		
			// There is no break here, so event 0 also runs the 0x130 branch, which sets the
			// soft-key labels and clears the repeat flags.
			case 0:
				followTarget();
				if(this.levelId == 811079 && NFL.gameOverShown == false && NFL.ready == true){
					NFL.showGameOver();
					NFL.gameOverShown = true;
				}
				this.timeout = 30000;

			
			case 0x130:
				NFL.setRightText(260);
				if(this.levelId == 811079)
					NFL.setLeftText(261);
				else
					NFL.setLeftText(259);
				this.flags &= ~0x3000;
				break;
			case 0x04://key
		
				// Keys are handled only while this menu is the top sprite and is not the sprite
				// being activated. Any such key restarts repeatTimer at 600 and stops scrolling
				// before the mask is checked.
				if(NFL.mActiveSprites.size > 0 && NFL.topSprite() == this)
					if(this != NFL.mActivatingSprite){
						this.repeatTimer = 600;
						this.flags &= ~0x3000;
						switch(keyMask){
							//fire or select
							case 0x1020:
							// The masks are combined keyToMask bits, for example 0x1020 is fire
							// plus '5', and 0x80000 is key code -6. With no focused item,
							// selectOption gets 0, which no builder handles.
							case 0x80000:
								this.flags &= ~0x3000;
								if(this.current != null){
									selectOption(this.current.targetId);
								}else
									selectOption(0);

								break;
					
							// 0x8004 is the up action plus '2', and 0x10100 below is down plus
							// '8'. Each sets its repeat flag so update keeps scrolling until a
							// 0x05, 0x07, 0x130 or selection event clears it.
							case 0x8004://up
								this.flags |= 0x2000;
								prevItem();
								followTarget();
								break;
						

							case 0x10100://down
								this.flags |= 0x1000;
								nextItem();
								followTarget();
								break;
						
						}
					}
				break;
				
			case 0x05:
				
			case 0x07:
				this.flags &= ~0x3000;
				break;	
			
			case 301:
				GameObject goParam;
				if((goParam = (GameObject)param).type == 0x64)
					this.camera = (AnimatedSprite)goParam;
				break;
			case 0x1F5:
			case 0x1F6:
				if(NFL.topSprite() != this) {
					// Handled only when another sprite is on top. The buffer goes through
					// copyBuffer before the new list is given it.
					param = AppNFL2006.copyBuffer((byte[])param);
					ListScreen2 scrollerScreen = new ListScreen2(0, (byte[])param, this);
					scrollerScreen.addLabelResource(327, -1);
					NFL.pushSprite(scrollerScreen);
				}			
				break;
				
			case 505:
				NFL.parseRecords((byte[])param);
				break;

			case 1401:
				// sender must be a ListScreen2; its textId tells which list closed. 347 is the
				// exit confirmation, 408 the loading list, and 336 or 337 the resume or new-game
				// lists.
				ListScreen2 list = (ListScreen2)sender;
				int param2 = list.textId;
			
				this.flags &= ~0x3000;
				
				// keyMask -1 closes the list without a choice. From the loading list (screen 408,
				// pushed alongside startFetch below) it also cancels that fetch.
				if(keyMask == -1){
					if(keyMask == -1 && this.levelId == 442455 && param2 == 408) {
						NFL.requestThread.cancel();
					}
		
					break;

				}
			
				if (param2 == 347) {
					switch(keyMask) {
						// Exit confirmation: choice 0 clears every sprite, and choice 1 only
						// closes the dialog.
						case 0:
							NFL.clearSprites();
							break;
							
						case 1:
							NFL.popSprite();
							break;			
					}
					break;
				}	
					
				if(this.levelId == 811079){
					// resumingSave is cleared first, so only the resume branches below leave it
					// true for loadSave.
					NFL.resumingSave = false;
					if(NFL.seasonMode == false){
						if(keyMask == 1){//resume
							NFL.resumingSave = true;
							NFL.loadSave();
							break;
						}else{//new game
							ReelSelector menu2 = new ReelSelector(2138116, 80, true);
						
							menu2.mode = 0;
							menu2.flags |= 0x40000;
							NFL.pushSprite(menu2);
							break;
						}
					}else{
						if(keyMask == 1){//resume
							// In season mode, resuming also needs save slot 2.
							if(NFL.hasSaveGame(2)){
								NFL.resumingSave = true;
								NFL.loadSave();
								break;
							}else{
								NFL.showTeamScreen(-1);
								break;
							}
						}else{//new game
							flags &= ~0x3000;
							ReelSelector menu2 = new ReelSelector(1400837, 80, false);
							menu2.mode = 1;
							NFL.pushSprite(menu2);
							break;
						}
					}	
				}else if(this.levelId == 442455){
					if (NFL.accountAccepted == true) {
						int page = 0;
						 // Choices 1 to 7 pick the value handed to startFetch, and any other
						 // choice passes 0. NFL.mode keeps the zero-based choice.
						 switch(keyMask - 1){
						 	case 0:
						 		page = 1;
						 		break;
						 	
						 	case 1:
						 		page = 5;
						 		break;
						 		
						 	case 2:
						 		page = 10;
						 		break;
						 		
						 	case 3:
						 		page = 13;
						 		break;
						 	
						 	case 4:
						 		page = 26;
						 		break;
						 	
						 	case 5:
						 		page = 29;
						 		break;
						 	
						 	case 6:
						 		page = 28;
						 		break;
						 
						 }
						 NFL.mode = keyMask - 1;
						 flags &= ~0x3000;
						 ListScreen2 loadingScreen = new ListScreen2(408, null, this);
						 loadingScreen.addLabelResource(259, -1);
						 // The loading list is pushed before the fetch starts, so it is on screen
						 // while the request runs, and closing it with -1 cancels the fetch.
						 loadingScreen.flags |= 0x10000;
						 NFL.pushSprite(loadingScreen);
						 NFL.requestThread.startFetch(this, false, page);
						 break;
					}else {
				
						ListScreen2 loginNotice = new ListScreen2(409, null, this);
						loginNotice.addLabelResource(259, -1);
						NFL.pushSprite(loginNotice);
						break;
					}
					
				}
				break;
		}
		
		// This check runs after the switch, so the key case above has already run. On the main
		// menu, the mask 0x60000 (keyToMask bits for codes -7 and -8 together) opens the exit
		// confirmation with choice 1 preselected, but only when mSplashTime is 0. It then returns
		// true without reaching super.handleEvent.
		if(this.levelId == 811079 && eventType == 4 && keyMask == 0x60000 && NFL.mSplashTime == 0){
			ListScreen2 exitScreen = new ListScreen2(347, null, this);
			exitScreen.setSoftKeys(298, 297);
			exitScreen.setSelectedIndex(1);
			NFL.pushSprite(exitScreen);

			return true;
		}
		
		 return super.handleEvent(sender, eventType, param, keyMask);
	}

	
	public void paint(Graphics g){
		// Resets the clip to the full screen so that a clip left by earlier drawing does not cut
		// off the menu.
		g.setClip(0, 0, AppNFL2006.instance.width, AppNFL2006.instance.height);
		super.paint(g);
	}
	


}
