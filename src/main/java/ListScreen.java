/*
 * Shows a sorted list of entries from a team's playData a few rows at a time. getWeight loads in
 * stages: it builds or merges the model, sorts entry indices, and fills the rows through event 4
 * with parameter 1000000. handleEvent collects labels, title and popup as layout children report
 * in through event 301, and turns input into cursor flags or a stats panel. update moves the
 * cursor on a 300 repeat and refills the rows when the list scrolls.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListScreen extends GameMenu {

	private AnimatedSprite popup;
	private Vector labelsA;
	private Vector labelsC;

	private Vector labelsB;
	private Vector labelsD;
	private int[] visibleIndexes;

	private int mode;
	private int scrollOffset;
	private int listType;
	private int cursorIndex;
	private int stepIndex;
	private int isSubScreen;
	private WrappedText titleLabel;
	private Team dataModel;

	/**
	 * Top-level form: listType 0 makes getWeight build a Team from mode, and the back action
	 * returns to a reel selector.
	 */
	public ListScreen(int id, int mode, boolean flag) {
		super(id);
		labelsA = new Vector();
		labelsB = new Vector();
		labelsC = new Vector();
		labelsD = new Vector();
		visibleIndexes = new int[40];
		listType = 0;
		dataModel = null;
		AppNFL2006 app = AppNFL2006.instance;
		this.mode = mode;
		isSubScreen = 0;
		if (app.backImage != null) {
			app.releaseImage(app.backImage);
			app.backImage = null;
		}
	}

	/**
	 * Sub-screen form: mode becomes listType, stage 0 builds nothing, and the model comes only
	 * from mergeAllStars.
	 */
	public ListScreen(int id, int mode) {
		super(id);
		labelsA = new Vector();
		labelsB = new Vector();
		labelsC = new Vector();
		labelsD = new Vector();
		visibleIndexes = new int[40];
		listType = mode;
		isSubScreen = 1;
	}

	public final int getWeight(int state) {
		AppNFL2006 app = AppNFL2006.instance;
		// Each return value names the next stage: 0 gives 20, the merge stages count up one team
		// per call until 60, 60 gives 80, 80 gives 85, and then 85, 87 and so on step by two until
		// 99 gives 100.
		switch (state) {
			case 0 :
				if (listType == 0) {
					dataModel = new Team(mode, 262162);
					if (dataModel != null) {
						dataModel.getWeight(0);
					}
					if (dataModel.playData == null) {
						dataModel.computeRatings(true, true);
					}
				}
				return 20;
			case 80 :
				// Starts with identity indices and passes the slot ids beside them to sortIndices;
				// the 1000000 parameter gets past the activating-sprite guard in handleEvent.
				int players[] = new int[41];
				for (int i = 0; i < dataModel.playData.count; i++) {
					visibleIndexes[i] = i;
					players[i] = dataModel.playData.slotId[i];
				}
				AppNFL2006.sortIndices(players, visibleIndexes,
						dataModel.playData.count, 1, 0);
				handleEvent(this, 4, null, 1000000);

				if (app.backImage != null) {
					app.releaseImage(app.backImage);
					app.backImage = null;
				}
				return 85;
			case 60 :
				super.getWeight(state);
				return 80;
		}
		if (state >= 85 && state < 99) {
			return state + 2;
		} else if (state >= 99) {
			return 100;
		} else {
			if (app.season != null) {
				// A team is merged when its roundSizes entry at its teamFlags equals listType;
				// stepIndex walks up to maxItems.
				if (app.season.roundSizes[app.season.teams[stepIndex].teamFlags] == listType) {
					dataModel = app.mergeAllStars(dataModel,
							app.season.teams[stepIndex], listType);
				}
				if (++stepIndex >= app.maxItems) {
					return 60;
				} else {
					return state + 1;
				}
			}
			return 60;
		}
	}

	public final void update(int elapsed) {
		removeDead();
		flags |= 0x80;
		repeatTimer -= elapsed;
		if (repeatTimer > 0) {
			return;
		} else {
			repeatTimer = 300;
		}
		boolean scrolled = false;
		int size = labelsA.size();
		// At the last row, down scrolls instead, and scrolling past count - size wraps to the top:
		// with 30 entries and 5 rows the offset runs from 0 to 25, and 26 becomes 0. Up mirrors
		// this, and focus is walked with nextItem to the matching labelsB row.
		if ((flags & 0x1000) != 0) {
			if (cursorIndex < size - 1) {
				cursorIndex++;
				nextItem();
			} else {
				scrollOffset++;
				scrolled = true;
				if (scrollOffset > dataModel.playData.count - size) {
					cursorIndex = 0;
					scrollOffset = 0;
					// Return to first item in list
					while (current != labelsB.elementAt(0)) {
						nextItem();
					}
				}
			}
			followTarget();
		}
		if ((flags & 0x2000) != 0) {
			if (cursorIndex > 0) {
				cursorIndex--;
				prevItem();
			} else {
				scrollOffset--;
				scrolled = true;
				if (scrollOffset < 0) {
					cursorIndex = size - 1;
					scrollOffset = dataModel.playData.count - size;
					// Return to last item in list
					while (current != labelsB.elementAt(size - 1)) {
						nextItem();
					}
				}
			}
			followTarget();
		}
		// A cursor move within the rows needs no refill; only scrolling changes which entries are
		// shown.
		if (scrolled) {
			populateLabels();
		}
	}

	public final void paintLayer(Graphics g, int id) {
		AppNFL2006 app = AppNFL2006.instance;
		if (app.backImage != null) {
			g.drawImage(app.backImage, 0, 0, 0);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, app.width, app.height);
		}
		drawProgressBar(g, id, 32767);
	}

	public final void paint(Graphics g) {
		super.paint(g);
		if (popup != null) {
			popup.paint(g);
		}
	}

	public final boolean handleEvent(GameObject sprite, int eventType,
			Object eventData, int eventParam) {
		AppNFL2006 app;
		app = AppNFL2006.instance;
		switch (eventType) {
			case 1 :
				if (dataModel != null) {
					dataModel.handleEvent(dataModel,
							98765432, null, 0);
					dataModel = null;
				}
				if (popup != null) {
					popup.handleEvent(dataModel,
							98765432, null, 0);
					app.removeCached(popup);
					popup = null;
				}
				break;
			case 4 :
				// While this screen is the activating sprite, only the back action and the refill
				// request get through.
				if (app.mActivatingSprite == this && eventParam != 393216
						&& eventParam != 1000000) {
					return true;
				}
				switch (eventParam) {
					case 65792 :
						flags |= 0x1000;
						// Zeroing repeatTimer makes the next update act at once.
						repeatTimer = 0;
						return true;
					case 32772 :
						flags |= 0x2000;
						repeatTimer = 0;
						return true;
					case 4128 :
					case 524288 :
						// Uses the same reversed index as populateLabels, so the panel opens on
						// the entry under the cursor.
						int idx = visibleIndexes[dataModel.playData.count
								- 1 - (cursorIndex + scrollOffset)];
						app.pushSprite(new StatsPanel(1106012,
								dataModel, idx));
						break;
					case 393216 :
						app.mbLoading = true;
						app.releaseSeason = true;
						int imageid = backgroundId;
						if (imageid > 0) {
							app.backImage = app.getImage(imageid, 0);
						}
						// Only the top-level screen tears down the scene and pushes a reel
						// selector.
						if (isSubScreen == 0) {
							app.clearSprites();
							ReelSelector sprite3 = new ReelSelector(
									1400837, 80, false);
							app.unloadTables();
							app.unloadRoster();
							sprite3.mode = 2;
							app.pushSprite(sprite3);
						}
						app.mbLoading = false;
						break;
					case 1000000 :
						populateLabels();
						break;
				}
				break;

			case 301 :
				int l;
				GameObject obj;
				// Children are sorted by type, and their arrival order sets the row order in each
				// label list.
				if ((l = (obj = (GameObject) eventData).type) == 19) {
					obj.flags |= 1;
					// The popup's resource id is the child's ownerIndex plus mode plus 1048576.
					popup = new AnimatedSprite(obj.ownerIndex + mode
							+ 1048576, -1, -1);
					popup.getWeight(0);
					popup.setPosition(obj.posX, obj.posY, obj.posZ);
				} else if (l == 10) {
					titleLabel = (WrappedText) eventData;
					switch (listType) {
						case 0 :
							titleLabel.setText(dataModel.teamName,
									false);
							break;
						case 1 :
							titleLabel.setTextId(127);
							break;
						case 2 :
							titleLabel.setTextId(126);
							break;
					}
				} else if (l >= 21 && l <= 29) {
					labelsA.addElement(eventData);
					break;
				} else if (l >= 31 && l <= 39) {
					labelsB.addElement(eventData);
					break;
				} else if (l >= 41 && l <= 49) {
					labelsD.addElement(eventData);
					break;
				} else if (l >= 51 && l <= 59) {
					labelsC.addElement(eventData);
				}
				break;
		}
		return super.handleEvent(sprite, eventType, eventData, eventParam);
	}

	/*
	 * Fills the visible rows with the data of the entries at the current
	 * scroll position.
	 */
	private final boolean populateLabels() {
		int i, j;
		AppNFL2006 app;
		app = AppNFL2006.instance;
		int size = this.labelsA.size();
		for (i = 0; i < size; i++) {
			// Rows read visibleIndexes from the end: with 30 entries and scrollOffset 2, row 0
			// shows visibleIndexes[27]. labelsA sets the row count, so the other lists need at
			// least as many entries.
			j = visibleIndexes[dataModel.playData.count - 1 - (i + scrollOffset)];
			WrappedText str;
			str = (WrappedText) this.labelsA
					.elementAt(i);
			str.setStringId(dataModel.playData.slotId[j]);
			str = (WrappedText) this.labelsB
					.elementAt(i);
			str.setText(dataModel.playData.extraData[j], false);
			str = (WrappedText) this.labelsC
					.elementAt(i);

			str.setTextId(dataModel.playData.slotGroup[j]
					+ app.mExtraResourceId);
			if (listType != 0) {
				str = (WrappedText) this.labelsD
						.elementAt(i);
				str.setText(dataModel.playData.nameBytes[j],
						false);
			}
		}
		return true;
	}
}
