import java.util.Vector;

import zentario.GpsLocationClient;

/**
 * Runs one request at a time. While worker is non-null, both start methods return without doing
 * anything, except that a callback run by the worker may start the next fetch (the season upload
 * after an automatic log-in). run() clears worker when it finishes, unless that next request has
 * taken its place.
 */
public final class ServerRequestThread implements Runnable
{
	// === Fields ===
	private GpsLocationClient client;
	private String gameName;
	private String userId;
	private String nick;
	private String password;
	private String accessCode;
	/**
	 * There are 50 entries of {stat, value1, value2}. Only the stats are sent by startFetch.
	 */
	private int[][] slots = new int[50][3];
	private boolean submitMode;
	private boolean register;
	public Thread worker;
	private String statList = null;
	private int category;
	private boolean upload;
	public GameObject callback;
	// === Constructor ===
	ServerRequestThread(String gameName)
	{
		this.setGameName(gameName);
		
		try
		{
			this.client = new GpsLocationClient(AppNFL2006.instance);
		}
		catch(Exception e) {}
	}
	
	// === Submit entry ===
	public final void startSubmit(GameObject callback, byte[] userIdBytes, byte[] nickBytes, byte[] passwordBytes, byte[] accessCodeBytes, boolean register)
	{
		if(this.worker != null) return;
		
		this.callback = callback;
		// Each field is cut at its first null terminator.
		this.userId = new String(userIdBytes, 0, AppNFL2006.findNullTerminator(userIdBytes, 0));
		this.nick = new String(nickBytes, 0, AppNFL2006.findNullTerminator(nickBytes, 0));
		this.password = new String(passwordBytes, 0, AppNFL2006.findNullTerminator(passwordBytes, 0));
		this.accessCode = new String(accessCodeBytes, 0, AppNFL2006.findNullTerminator(accessCodeBytes, 0));
		this.register = register;
		this.submitMode = true;
		this.worker = new Thread(this);
		this.worker.start();
	}
	
	// === Store a slot entry ===
	public final void setSlot(int slot, int stat, int value1, int value2)
	{
		// Slots outside 0–49 are ignored silently.
		if(slot < 0 || slot >= 50) return;
		
		this.slots[slot][0] = stat;
		this.slots[slot][1] = value1;
		this.slots[slot][2] = value2;
	}
	
	// === Start a leaderboard read or a season upload ===
	// Builds the stat list from the slots and launches the thread
	public final void startFetch(GameObject callback, boolean upload, int sortSlot)
	{
		if(this.worker != null && this.worker != Thread.currentThread()) return;
		
		this.callback = callback;
		// The category is the sort slot plus one, so slot 0 is sent as 1.
		this.category = sortSlot + 1;
		this.upload = upload;
		this.statList = "";
		
		// The list always holds all 50 stats, unset ones as 0, for example "#7#0#0…".
		for(int i = 0; i < 50; ++i)
		{
			this.statList = new StringBuffer().append(this.statList).append("#").append(this.slots[i][0]).toString();
		}
		
		this.submitMode = false;
		this.worker = new Thread(this);
		this.worker.start();
	}
	
	// === Cancel any in-progress operation ===
	public final void cancel()
	{
		// Clearing the callback under its own lock makes run() drop any result that arrives after
		// this call. It is read once, as run() may clear it at the same moment.
		GameObject target = this.callback;
		if(target != null)
		{
			synchronized(target)
			{
				this.callback = null;
			}
		}
	}
	
	// === Set the game name ===
	public final void setGameName(String gameName)
	{
		this.gameName = gameName;
	}
	
	// === Run (dispatches via GpsLocationClient) ===
	public final void run()
	{
		AppNFL2006 app = AppNFL2006.instance;
		Vector vec = null;
		boolean popped = false;
		
		try
		{
			Thread.sleep(500L);
			
			if(this.submitMode)
			{
				vec = this.client.logIn(this.gameName, this.userId, this.password, this.register, this.accessCode);
				
				if(this.callback != null)
				{
					synchronized(this.callback)
					{
						// Checked again inside the lock because cancel() may have cleared the
						// callback after the outer check.
						if(this.callback != null)
						{
							app.popSprite();
							popped = true;
							
							// An empty reply ends up in the default branch. Element 0 is the code
							// and the rest are lines. Code 0 sends 503, code 1 sends 504 with the
							// names (none when there are no lines), and anything else sends 501
							// with the first line, or with no text when there is none.
							int resultCode = 7;
							int size = vec.size();
							String[] lines = null;
							
							if(size > 0)
							{
								resultCode = Integer.parseInt(vec.elementAt(0).toString().trim());
								
								if(size > 1)
								{
									lines = new String[size - 1];
									
									for(int i = 0; i < size - 1; ++i)
									{
										lines[i] = vec.elementAt(i + 1).toString();
									}
								}
							}
							
							byte[] message;
							Vector names;
							
							switch(resultCode)
							{
							case 0:
								this.callback.handleEvent(this.callback, 503, null, 0);
								break;
							case 1:
								names = new Vector();
								
								for(int i = 0; lines != null && i < lines.length; ++i)
								{
									names.addElement(lines[i]);
								}
								
								this.callback.handleEvent(this.callback, 504, names, 0);
								break;
							default:
								message = lines == null ? null : AppNFL2006.stringToBytes(lines[0]);
								this.callback.handleEvent(this.callback, 501, message, 0);
								AppNFL2006.freeBuffer(message);
								break;
							}
						}
					}
				}
			}
			else
			{
				vec = this.client.exchangeScores(!this.upload, this.gameName, this.userId, this.nick, this.statList, 0, 20, false, this.category, "h", -1);
				
				if(this.callback != null)
				{
					synchronized(this.callback)
					{
						if(this.callback != null)
						{
							app.popSprite();
							popped = true;
							
							// Reply layout is [0] code, [1] status text, [2..] entries.
							String statusText = (String)vec.elementAt(1);
							int resultCode = Integer.parseInt((String)vec.elementAt(0));
							switch(resultCode)
							{
							case 0:
								// Join the returned entries with commas
								byte[] joined = null;
								byte[] separator = new byte[]{','};
								
								int index;
								// Non-null entries are joined with a comma between them and no
								// trailing comma. For example, ["0","ok","a","b"] gives "a,b", and
								// ["0","ok"] an empty text, which the receiver shows as no entries.
								// Each intermediate buffer is freed once it has been copied.
								for(index = 2; index < vec.size() - 1; ++index)
								{
									if(vec.elementAt(index) != null)
									{
										byte[] part = AppNFL2006.concat(joined, ((String)vec.elementAt(index)).getBytes(), false);
										AppNFL2006.freeBuffer(joined);
										joined = AppNFL2006.concat(part, separator, false);
										AppNFL2006.freeBuffer(part);
									}
								}
								
								if(index < vec.size() && vec.elementAt(index) != null)
								{
									byte[] last = AppNFL2006.concat(joined, ((String)vec.elementAt(index)).getBytes(), false);
									AppNFL2006.freeBuffer(joined);
									joined = last;
								}
								
								if(joined == null) joined = new byte[1];
								
								// The buffer is freed when handleEvent returns, so the receiver
								// must copy it.
								this.callback.handleEvent(this.callback, 505, joined, 0);
								AppNFL2006.freeBuffer(joined);
								break;
							default:
								byte[] message = AppNFL2006.stringToBytes(statusText);
								this.callback.handleEvent(this.callback, 501, message, 0);
								AppNFL2006.freeBuffer(message);
								break;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// The error path also removes the top sprite, unless the reply's path already did, and
			// reports event 501 with the exception message. The callback is read once, as cancel()
			// may clear it at the same moment.
			GameObject target = this.callback;
			if(target != null)
			{
				if(!popped) app.popSprite();
				System.err.println(new StringBuffer().append("GPS ERROR: ").append(e.getMessage()).toString());
				// An exception without a message reports the error with no text.
				byte[] message = e.getMessage() == null ? null : AppNFL2006.stringToBytes(e.getMessage());
				target.handleEvent(target, 501, message, 0);
			}
		}
		
		// Reached on every path, so a later start call is accepted again.
		if(this.worker != Thread.currentThread()) return;
		this.callback = null;
		this.worker = null;
	}
}
