/*
 * Shows a centred, framed menu made of a title and up to 16 text rows, with an optional spinner
 * animation. Strings queued by addLabel wait in labelObjects until event 301 hands over a
 * WrappedText child: type 50 becomes the title, and types 1..16 take the matching pending string.
 * Event 0 then stacks the rows, centres the menu, picks the selected row and falls through to set
 * the soft keys. Event 1 tears the screen down. Key events either feed a row that is being edited
 * or cancel through selectOption, which reports choices to the parent with event 0x579.
 */
import javax.microedition.lcdui.Graphics;

public class ListScreen2 extends GameMenu
{
	protected GameObject parent;
	protected WrappedText titleLabel;
	protected WrappedText[] labels = new WrappedText[16];
	protected int labelCount;
	/**
	 * Pending row text. Each entry is cleared once event 301 gives it to a child, so a string is
	 * applied to one child only.
	 */
	protected Object[] labelObjects = new Object[16];
	protected int[] labelValues = new int[16];
	protected boolean[] editable = new boolean[16];
	protected int textId;
	protected byte[] textData;
	protected int lineHeight;
	protected int maxWidth;
	protected int contentWidth;
	protected int selectedIndex;
	protected int leftTextId;
	protected int rightTextId;
	protected int spinnerTimer;
	protected AnimatedSprite spinner;

	public ListScreen2(int textId,byte[] textData,GameObject parent)
	{
		super(958536);
		AppNFL2006 app = AppNFL2006.instance;
		this.textData = textData;
		this.parent = parent;
		this.textId = textId;
		// Sizes use fixed point with 12 fraction bits, as paint's shift by 12 shows. 0xc00 is
		// 0.75, so maxWidth is three quarters of the screen width: a 176-pixel screen gives
		// 540672, which is 132 pixels.
		this.maxWidth = 0xc00;
		this.maxWidth *= app.width;
		// Each wrapped line is the bar height plus 8192, which is two pixels.
		this.lineHeight = app.mBar.sizeY+8192;
		this.leftTextId = 259;
		this.rightTextId = 260;
		this.flags |= 0x200;
	}

	public final void addLabelResource(int resourceId,int value)
	{
		this.addLabel(AppNFL2006.getString(resourceId),value);
	}

	/**
	 * Slots fill in call order from 0, and value later becomes the child's targetId. Callers must
	 * add at most 16 labels, since the arrays hold 16.
	 */
	public final void addLabel(String text, int value)
	{
		this.labelObjects[this.labelCount] = text;
		this.labelValues[this.labelCount] = value;
		this.editable[this.labelCount] = false;
		this.labelCount += 1;
	}

	public final void setSelectedIndex(int index)
	{
		this.selectedIndex = index;
	}

	public final void setSoftKeys(int leftTextId, int rightTextId)
	{
		this.leftTextId = leftTextId;
		this.rightTextId = rightTextId;
	}

	public boolean handleEvent(GameObject sender, int event, Object data, int arg)
	{
		AppNFL2006 app = AppNFL2006.instance;
		// This is read before the base handler runs, so the key case below can require the box to
		// have been editing both before and after this event.
		int wasEditing = 0;
		WrappedText focusedBox = (WrappedText)this.current;
		if (focusedBox != null)
		{
			wasEditing = ((focusedBox.flags & 0x20) != 0 ? 1 : 0);
		}
		boolean result = super.handleEvent(sender,event,data,arg);
		switch(event)
		{
		case 301:
		{
			if (((GameObject)data).type != 100)
			{
				WrappedText label = (WrappedText)data;
				int slot = label.type;
				int accepted = 0;
				if (slot == 50)
				{
					this.titleLabel = label;
					accepted = 1;
					if (this.textData != null)
					{
						label.setData(this.textData,false);
					}
					else 
					{
						label.setTextId(this.textId);
					}
				}
				else 
				{
					// Child types 1..16 map to slots 0..15. A child whose slot has no pending text
					// gets flag bit 1.
					if (slot > 0 && slot <= 16)
					{
						slot -= 1;
						if (this.labelObjects[slot] != null)
						{
							this.labels[slot] = label;
							accepted = 1;
							label.targetId = this.labelValues[slot];
							label.setText((String)this.labelObjects[slot],true);
							this.labelObjects[slot] = null;
							// Editable rows get a grey one-pixel border, and selectOption treats
							// borderWidth 1 as the sign to enter editing.
							if (this.editable[slot] != false)
							{
								label.setBorder(1,0xc0c0c0);
								label.maxLength = 10;
							}
						}
						else 
						{
							label.flags |= 1;
						}
					}
				}
				if (accepted != 0)
				{
					int width = label.sizeX;
					// A single-line label narrower than maxWidth only widens contentWidth, and the
					// break leaves the switch.
					if (label.lineCount <= 1 && width < this.maxWidth)
					{
						if (width > this.contentWidth)
							this.contentWidth = width;
						break;
					}
					// too wide for one line: wrap to the maximum width
					if (label.breaks != null)
					{
						// Laying out at one line height first yields lineCount, then the height is
						// set to that many lines and the menu becomes maxWidth wide.
						label.setSize(this.maxWidth,this.lineHeight,0);
						label.layout();
						label.setSize(this.maxWidth,this.lineHeight*label.lineCount,0);
						this.contentWidth = this.maxWidth;
					}
				}
			}
		}
		break;
		case 7:
			if (app.activeScreen != null)
			{
				app.activeScreen.showPauseMenu(0x134);
			}
			break;
		case 0:
		{
			// Adds 4 pixels of padding. Callers that re-run this layout must reset contentWidth
			// first, or the padding accumulates.
			this.contentWidth += 0x4000;
			// Requires the title child from event 301 to exist by now.
			WrappedText title = this.titleLabel;
			title.setPosition(0,0,0);
			title.setSize(this.contentWidth,title.sizeY+this.lineHeight,0);
			// Rows stack below the title, which is one extra line tall, and totalHeight ends as
			// the sum of all their heights.
			int totalHeight = 0+title.sizeY;
			for (int index = 0; index < this.labelCount; index++)
			{
				if (this.labels[index] != null)
				{
					this.labels[index].setPosition(0,totalHeight,0);
					this.labels[index].setSize(this.contentWidth,this.labels[index].sizeY,0);
					totalHeight += this.labels[index].sizeY;
				}
			}
			// The shift applies to the difference, so the menu is centred in the leftover space
			// horizontally and vertically.
			int left = AppNFL2006.toFixed(app.width)-this.contentWidth>>1;
			int top = app.getScreenHeight()-totalHeight>>1;
			this.setPosition(left,top,0);
			this.setSize(this.contentWidth,totalHeight+0x2000,0);
			this.setBounds(this.posX,this.posY,this.posX+this.contentWidth,this.posY+totalHeight);
			if (this.items.size() > 0)
			{
				// Falls back to the first item if the slot at selectedIndex holds null.
				this.current = (GameObject)this.items.elementAt(this.selectedIndex);
				if (this.current == null)
				{
					this.current = (GameObject)this.items.elementAt(0);
				}
				this.followTarget();
			}
			// Needs the spinner made in getWeight. It sits in the top-right corner, inset 2 pixels
			// from the right and top edges.
			int spinnerX = this.posX+this.sizeX;
			spinnerX -= this.spinner.sizeX;
			spinnerX -= 0x2000;
			int spinnerY = this.posY+0x2000;
			this.spinner.setPosition(spinnerX,spinnerY,0);
		}
		// falls through: the layout also applies the menu keys
		case 304:
			app.setLeftText(this.leftTextId);
			app.setRightText(this.rightTextId);
			break;
		case 1:
			// Closing dialog 0x1b4 sets mCanStartGame.
			if (this.textId == 0x1b4)
				app.mCanStartGame = true;
			AppNFL2006.freeBuffer(this.textData);
			if (this.titleLabel != null)
			{
				this.titleLabel.handleEvent(this.titleLabel,98765432,null,0);
			}
			if ((this.flags & 0x8000) != 0)
			{
				app.setLeftText(-1);
				app.setRightText(-1);
			}
			if (app.activeScreen != null)
			{
				app.activeScreen.handleEvent(app.activeScreen,0x57a, this,0);
			}
			if (this.spinner != null)
			{
				this.spinner = null;
			}
			// These three dialogs drop the shared background image that paint draws.
			if (this.textId == 0x1a8 || this.textId == 0x1a6 || this.textId == 0x1a7)
			{
				if (app.backImage != null)
				{
					app.releaseImage(app.backImage);
					app.backImage = null;
				}
			}
			break;
		case 4:
			// Keys go to the focused row only while it is editing (flag 0x20) and this screen is
			// not app.mActivatingSprite.
			if (app.mActivatingSprite != this && focusedBox != null && (focusedBox.flags & 0x20) != 0 && wasEditing != 0)
			{
				// Keys 0x1000 and 0x80000 commit the edit: editing ends and the parent receives
				// event 0x579 with the row's text and targetId.
				if (arg != 0x1000 && arg != 0x80000)
				{
					// A key in the 0x60000 mask on an empty row leaves editing without notifying
					// the parent.
					if ((arg & 0x60000) != 0 && focusedBox.length == 0)
					{
						focusedBox.flags &= ~0x20;
						app.selectFlagsB();
						break;
					}
					focusedBox.handleEvent(focusedBox,event,null,arg);
					break;
				}
				focusedBox.flags &= ~0x20;
				app.selectFlagsB();
				this.parent.handleEvent(this,0x579,focusedBox.text,focusedBox.targetId);
				break;
			}
			// Outside editing, 0x60000 acts as cancel and is reported as choice -1.
			if (arg == 0x60000)
			{
				this.selectOption(-1);
				app.selectFlagsB();
			}
			break;
		}
		return result;
	}

	public void paint(Graphics g)
	{
		AppNFL2006 app = AppNFL2006.instance;
		if (app.backImage != null)
		{
			g.setClip(0,0,app.width,app.height);
			g.drawImage(app.backImage,0,0,0);
		}
		// The frame is drawn 3 pixels outside the menu on every side, so its width and height grow
		// by 6.
		int frameX = this.posX>>12;
		frameX -= 0x3;
		int frameY = this.posY>>12;
		frameY -= 0x3;
		int frameWidth = this.sizeX>>12;
		frameWidth += 0x6;
		int frameHeight = this.sizeY>>12;
		frameHeight += 0x6;
		app.drawFrame(g,frameX,frameY,frameWidth,frameHeight);
		super.paint(g);
		// Bit 0x10000 both shows the spinner here and animates it in update.
		if ((this.flags & 0x10000) != 0)
		{
			this.spinner.paint(g);
		}
	}

	public void update(int elapsed)
	{
		int frame;
		int lastFrame;
		if ((this.flags & 0x10000) != 0)
		{
			this.spinnerTimer -= elapsed;
			if (this.spinnerTimer <= 0)
			{
				this.spinnerTimer = 150;
				frame = this.spinner.frameIndex;
				lastFrame = 0x17;
				if (frame == lastFrame)
					frame = 0x10;
				else
					frame += 1;
				this.spinner.setFrame(frame);
			}
		}
		super.update(elapsed);
	}

	public final int getWeight(int param)
	{
		int result = super.getWeight(param);
		// When the base load returns 100, the spinner is created and loaded. Layout relies on it
		// existing.
		if (result == 100)
		{
			this.spinner = new AnimatedSprite(6524934,-1,-1);
			if (this.spinner != null)
			{
				this.spinner.getWeight(0);
				this.spinner.flags &= ~0x2;
			}
		}
		return result;
	}

	public final void selectOption(int choice)
	{
		AppNFL2006 app = AppNFL2006.instance;
		WrappedText focusedBox = (WrappedText)this.current;
		// A bordered, editable row is not reported: selecting it switches it into edit mode.
		if (focusedBox != null && focusedBox.borderWidth == 1)
		{
			app.selectFlagsA();
			focusedBox.flags |= 0x20;
			return;
		}
		// A cancel on a screen with flag 0x40 removes the screen, cancelling any running request
		// thread first. This is skipped for dialog 0x69 or while an interactive active screen is
		// present.
		if (this.textId != 0x69 && (app.activeScreen == null || !app.activeScreen.interactive) && choice == -1 && (this.flags & 0x40) != 0)
		{
			if (app.requestThread != null)
			{
				app.requestThread.cancel();
			}
			app.removeItem(this);
		}
		// With a parent, the choice is reported and nothing else happens.
		if (this.parent != null)
		{
			this.parent.handleEvent(this,0x579, this,choice);
			return;
		}
		// Without a parent, cancelling dialog 0x1a6 returns to the menu when resuming a save.
		// Outside season mode it opens a ReelSelector in mode 0, and otherwise it shows the team
		// screen.
		if (this.textId == 0x1a6 && choice == -1)
		{
			if (app.resumingSave == true)
			{
				app.showMenu(false);
				app.resumingSave = false;
				return;
			}
			if (app.seasonMode == false)
			{
				ReelSelector selector = new ReelSelector(2138116,0x50,true);
				selector.mode = 0;
				app.pushSprite(selector);
				return;
			}
			app.showTeamScreen(-1);
		}
	}
}
