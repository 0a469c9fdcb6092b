import java.util.Vector;

/**
 * Menu with three text slots. Each slot is registered through event 301 by child type 11, 12 or
 * 13, and the account is sent through app.requestThread.startSubmit.
 */
public final class LineupMenu extends GameMenu
{
	// === Fields ===
	private WrappedText firstSlot;
	private WrappedText secondSlot;
	private WrappedText thirdSlot;
	private WrappedText selectedSlot;
	private Vector nameSuggestions;
	private boolean registering;
	
	// === Constructor ===
	public LineupMenu(int id, boolean registering)
	{
		super(id);
		this.registering = registering;
	}
	
	// === Submit the account ===
	// Validates the three slots and hands them to the request thread
	public final void submitAccount()
	{
		AppNFL2006 app = AppNFL2006.instance;
		ListScreen2 dialog;
		
		// The first slot needs at least 4 characters and the other two at least 3. The first
		// failing check picks the dialog, and nothing is submitted in that case.
		if(this.firstSlot.length < 4) dialog = new ListScreen2(391, null, this);
		else if(this.secondSlot.length < 3) dialog = new ListScreen2(392, null, this);
		else if(this.thirdSlot.length < 3) dialog = new ListScreen2(393, null, this);
		else
		{
			if(this.registering) dialog = new ListScreen2(395, null, this);
			else dialog = new ListScreen2(452, null, this);
			
			dialog.flags = dialog.flags | 65536;
			app.accountAccepted = false;
			
			// The fourth field, the access code, is always a single space here.
			app.requestThread.startSubmit(this, this.firstSlot.text, this.secondSlot.text, this.thirdSlot.text, new String(" ").getBytes(), this.registering);
		}
		
		// Every branch above assigns dialog, so the label and the push happen on both the error
		// path and the submit path.
		dialog.addLabelResource(259, -1);
		app.pushSprite(dialog);
	}
	
	// === Select an option / navigate slots ===
	public final void selectOption(int option)
	{
		AppNFL2006 app = AppNFL2006.instance;
		
		switch(option)
		{
		case 1:
			this.selectedSlot = this.firstSlot;
			break;
		case 2:
			this.selectedSlot = this.secondSlot;
			break;
		case 3:
			this.selectedSlot = this.thirdSlot;
			break;
		case 5:
			this.submitAccount();
			break;
		}
		
		// Options other than 1–3 leave selectedSlot as it was, so a slot already being edited
		// keeps flag 32.
		if(this.selectedSlot != null)
		{
			app.selectFlagsA();
			this.selectedSlot.flags = this.selectedSlot.flags | 32;
		}
	}
	
	// === Event Handler ===
	public final boolean handleEvent(GameObject source, int eventType, Object eventData, int keyCode)
	{
		AppNFL2006 app = AppNFL2006.instance;
		ListScreen2 dialog;
		int i;
		
		switch(eventType)
		{
		case 4: // Key press
			// From here on, key 262144 is handled exactly like 131072. Both keys fall inside the
			// 0x60000 mask below.
			if(keyCode == 262144)
			{
				keyCode = 131072;
			}
			
			if(this.selectedSlot != null)
			{
				// While a slot is being edited it receives the keys itself
				if(keyCode != 4096 && keyCode != 524288 && ((keyCode & 0x60000) == 0 || this.selectedSlot.length != 0))
				{
					return this.selectedSlot.handleEvent(this.selectedSlot, eventType, null, keyCode);
				}
				
				// This lets super see a single code for both keys that end editing.
				if(keyCode == 524288)
				{
					keyCode = 4096;
				}
				
				// Leaving edit mode clears bit 32 and forgets the slot. The key then still falls
				// through to super.
				app.selectFlagsB();
				this.selectedSlot.flags = this.selectedSlot.flags & -33;
				this.selectedSlot = null;
				app.refreshDisplay();
			}
			break;
			
		case 301: // Register slot child
			switch(((GameObject)eventData).type)
			{
			case 11: // First slot
				this.firstSlot = (WrappedText)eventData;
				this.firstSlot.flags = this.firstSlot.flags & -33;
				this.firstSlot.setBorder(1, 0);
				
				if(this.registering)
				{
					this.firstSlot.maxLength = 10;
					return super.handleEvent(source, eventType, eventData, keyCode);
				}
				
				this.firstSlot.maxLength = 15;
				
				// Saved names map as userName to the first slot, nickname to the second and
				// password to the third. This matches the copy done on event 503. A zero first
				// byte means nothing is saved. In compact mode the slots are never prefilled.
				if(app.userName[0] != 0)
				{
					this.firstSlot.setData(app.userName, false);
				}
				break;
				
			case 12: // Second slot
				this.secondSlot = (WrappedText)eventData;
				this.secondSlot.flags = this.secondSlot.flags & -33;
				this.secondSlot.setBorder(1, 0);
				this.secondSlot.maxLength = 10;
				
				if(this.registering) break;
				
				if(app.nickname[0] != 0)
				{
					this.secondSlot.setData(app.nickname, false);
				}
				break;
				
			case 13: // Third slot
				this.thirdSlot = (WrappedText)eventData;
				this.thirdSlot.flags = this.thirdSlot.flags & -33;
				this.thirdSlot.setBorder(1, 0);
				this.thirdSlot.maxLength = 10;
				
				if(this.registering) break;
				
				if(app.password[0] != 0)
				{
					this.thirdSlot.setData(app.password, false);
				}
				break;
			}
			break;
			
		case 501:
		case 502: // Show error
			// The request thread calls freeBuffer on this array right after handleEvent returns,
			// so the dialog needs its own copy.
			eventData = AppNFL2006.copyBuffer((byte[])eventData);
			dialog = new ListScreen2(395, (byte[])eventData, this);
			dialog.addLabelResource(259, -1);
			app.pushSprite(dialog);
			break;
			
		case 503: // Submission successful
			// All 16 bytes are zeroed first so a shorter name leaves no old bytes behind. Saved
			// text must fit in 16 bytes. The slot limits are 15 and 10.
			i = 0;
			while(i < 16)
			{
				app.userName[i] = 0;
				app.nickname[i] = 0;
				app.password[i] = 0;
				i++;
			}
			
			System.arraycopy(this.firstSlot.text, 0, app.userName, 0, AppNFL2006.stringLength(this.firstSlot.text));
			System.arraycopy(this.secondSlot.text, 0, app.nickname, 0, AppNFL2006.stringLength(this.secondSlot.text));
			System.arraycopy(this.thirdSlot.text, 0, app.password, 0, AppNFL2006.stringLength(this.thirdSlot.text));
			
			app.popSprite();
			// This restores the flag that submitAccount cleared.
			app.accountAccepted = true;
			break;
			
		case 504: // Show player name suggestions
			if(this.nameSuggestions != null)
			{
				for(i = 0; i < this.nameSuggestions.size(); ++i) {}
				this.nameSuggestions = null;
			}
			
			// Names are listed with ids starting at 1, so a selected keyCode is the list index
			// plus one.
			this.nameSuggestions = (Vector)eventData;
			dialog = new ListScreen2(396, null, this);
			
			i = 0;
			while(i < this.nameSuggestions.size())
			{
				dialog.addLabel(new String((String)this.nameSuggestions.elementAt(i)), i + 1);
				++i;
			}
			
			dialog.addLabelResource(259, -1);
			app.pushSprite(dialog);
			break;
			
		case 1401: // Dialog selection
			ListScreen2 sourceDialog = (ListScreen2)source;
			switch(sourceDialog.textId)
			{
			// Dialog 395 serves both as the compact-mode progress dialog and as the error dialog.
			// Any selection from it cancels a pending request.
			case 395: // Cancel any pending request
				app.requestThread.cancel();
				break;
				
			case 396: // Name selection
				// keyCode -1 is the label added with id -1 and does nothing. Any other id puts the
				// chosen name in the first slot and submits again.
				if(keyCode != -1)
				{
					sourceDialog = (ListScreen2)source;
					if(sourceDialog.textId == 396)
					{
						app.popSprite();
						this.firstSlot.setText((String)this.nameSuggestions.elementAt(keyCode - 1), false);
						this.submitAccount();
					}
				}
				break;
			}
			break;
		}
		
		return super.handleEvent(source, eventType, eventData, keyCode);
	}
}
