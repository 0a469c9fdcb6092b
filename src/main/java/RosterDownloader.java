/*
 * Checks a server for a newer roster and downloads it into the record store, one step per update
 * call. State 0 opens a request built from the stored date, and state 1 reads the short reply and
 * opens the roster request if its fifth byte is '1'. State 2 reads the roster one chunk per tick
 * while a progress bar shows, and state 3 saves it and records today's date. State 4 closes the
 * stream and shows an error, and state 5 is idle with a message on screen. Query strings are
 * XOR-ed with a zero-terminated key, spelt as letters and appended to the base URL after '?'.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class RosterDownloader extends ListScreen2
{
	/**
	 * Current step of update's state machine. Step 5 does nothing further.
	 */
	private int state;
	private HttpConnection connection;
	/**
	 * Zero-terminated, and xorWithKey wraps back to its start on reaching the terminator.
	 */
	private byte[] key;
	/**
	 * 512-byte scratch buffers for the query, its letter form and the final URL.
	 */
	private byte[] queryBuffer;
	private byte[] encodedBuffer;
	private byte[] urlBuffer;
	private int contentLength;
	private int bytesRead;
	private InputStream input;
	private byte[] responseData;

	public RosterDownloader()
	{
		// With no parent, selectOption reports choices to nobody.
		super(329,null,null);
		this.key = new byte[14];
		this.queryBuffer = new byte[512];
		this.encodedBuffer = new byte[512];
		this.urlBuffer = new byte[512];
		this.addLabelResource(259, -1);
		this.state = 0;
		// zero-terminated XOR key for the request query
		this.key[0] = 'K';
		this.key[1] = 'E';
		this.key[2] = 'Y';
		this.key[3] = 'P';
		this.key[4] = 'L';
		this.key[5] = 'A';
		this.key[6] = 'C';
		this.key[7] = 'E';
		this.key[8] = 'H';
		this.key[9] = 'O';
		this.key[10] = 'L';
		this.key[11] = 'D';
		this.key[12] = 'R';
		this.key[13] = 0x0;
		// Starts the spinner. Each path that ends the download clears this bit.
		this.flags |= 0x10000;
	}

	private final String buildVersionUrl()
	{
		AppNFL2006 app = AppNFL2006.instance;
		// The query is string 462 followed by the decimal digits of app.mDate, then encoded in
		// place.
		byte[] prefix = AppNFL2006.getStringBytes(462);
		int length;
		for (length = 0; prefix[length] != 0; length++)
		{
			this.queryBuffer[length] = prefix[length];
		}
		AppNFL2006.freeBuffer(prefix);
		String date = String.valueOf(app.mDate);
		int dateLength = date.length();
		for (int index = 0; index < dateLength; index++)
		{
			this.queryBuffer[length++] = (byte) date.charAt(index);
		}
		this.queryBuffer[length] = 0;
		this.encode(this.queryBuffer);
		int urlLength;
		// The result is the base roster URL, then '?', then the encoded query. Each part is
		// zero-terminated in its buffer.
		for (urlLength = 0; app.rosterUrl[urlLength] != 0; urlLength++)
		{
			this.urlBuffer[urlLength] = app.rosterUrl[urlLength];
		}
		this.urlBuffer[urlLength++] = '?';
		for (int index = 0; this.queryBuffer[index] != 0; index++)
		{
			this.urlBuffer[urlLength++] = this.queryBuffer[index];
		}
		return new String(this.urlBuffer, 0, urlLength);
	}

	private final String buildRosterUrl()
	{
		AppNFL2006 app = AppNFL2006.instance;
		// Same layout as buildVersionUrl, but the query is string 463 alone, without the date.
		byte[] prefix = AppNFL2006.getStringBytes(463);
		int length;
		for (length = 0; prefix[length] != 0; length++)
		{
			this.queryBuffer[length] = prefix[length];
		}
		AppNFL2006.freeBuffer(prefix);
		this.queryBuffer[length] = 0;
		this.encode(this.queryBuffer);
		int urlLength;
		for (urlLength = 0; app.rosterUrl[urlLength] != 0; urlLength++)
		{
			this.urlBuffer[urlLength] = app.rosterUrl[urlLength];
		}
		this.urlBuffer[urlLength++] = '?';
		for (int index = 0; this.queryBuffer[index] != 0; index++)
		{
			this.urlBuffer[urlLength++] = this.queryBuffer[index];
		}
		return new String(this.urlBuffer, 0, urlLength);
	}

	/**
	 * Reads at most 512 bytes into responseData at bytesRead. It returns the count, 0 when nothing
	 * was wanted, or -1 on an exception, and end of stream sets state 4. When the last byte
	 * arrives the stream is closed and input nulled, which is the signal the reading loops test.
	 */
	private final int readChunk()
	{
		int count = 0;
		try
		{
			int wanted = this.contentLength-this.bytesRead;
			if (wanted > 0x200)
			{
				wanted = 0x200;
			}
			if (wanted > 0)
			{
				count = this.input.read(this.responseData,this.bytesRead,wanted);
			}
			if (count < 0)
			{
				this.state = 4;
			}
			else if (count > 0)
			{
				this.bytesRead += count;
				if (this.bytesRead == this.contentLength)
				{
					this.input.close();
					this.input = null;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			count = -1;
		}
		return count;
	}

	/**
	 * Replaces the title text with a resource, wraps it to maxWidth if wider, and re-runs layout
	 * through event 0. contentWidth is reset from the title first, so the padding layout adds does
	 * not pile up across messages.
	 */
	private final void showMessage(int resourceId)
	{
		this.titleLabel.setData(AppNFL2006.getStringBytes(resourceId),true);
		this.titleLabel.layout();
		this.contentWidth = this.titleLabel.sizeX;
		if (this.contentWidth > this.maxWidth)
		{
			this.titleLabel.setSize(this.maxWidth,this.lineHeight,0);
			this.titleLabel.layout();
			this.titleLabel.setSize(this.maxWidth,this.lineHeight*this.titleLabel.lineCount,0);
			this.contentWidth = this.maxWidth;
		}
		this.handleEvent(this,0,null,0);
	}

	public final void update(int elapsed)
	{
		AppNFL2006 app = AppNFL2006.instance;
		super.update(elapsed);
		switch(this.state)
		{
		case 0:
		{
			// ask the server whether a newer roster exists
			app.unloadRoster();
			String url = this.buildVersionUrl();
			boolean ok = false;
			try {
				// A failure to open leads to state 4, which shows the error message.
				this.connection = (HttpConnection)Connector.open(url,Connector.READ_WRITE);
				if (this.connection != null)
					ok = true;
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			if (ok == false)
			{
				this.state = 4;
				return;
			}
			this.state = 1;
			return;
		}
		case 1:
		{
			boolean ok = false;
			try
			{
				// The whole short reply is read in this one tick. It must be at least 5 bytes
				// long, and byte 4 equal to '1' asks for a download.
				if (this.connection.getResponseCode() == HttpConnection.HTTP_OK && this.connection.getLength() > 0L)
				{
					this.input = this.connection.openDataInputStream();
					this.contentLength = (int)this.connection.getLength();
					if (this.contentLength != 0)
					{
						this.responseData = new byte[this.contentLength];
						this.bytesRead = 0;
					}
					// read until the whole answer is in; the stream is closed and cleared then
					while (this.input != null && this.readChunk() > 0)
						;
					// A reply not fully read, or shorter than 5 bytes, leaves ok false and leads
					// to state 4.
					if (this.input == null && this.contentLength >= 5)
					{
						this.connection.close();
						this.connection = null;
						ok = true;
						if (this.responseData[4] == '1')
						{
							this.connection = (HttpConnection)Connector.open(this.buildRosterUrl(),Connector.READ_WRITE);
							if (this.connection != null)
							{
								this.state = 2;
								this.showMessage(331);
								// The spinner stops once the download message is up, and state 2
								// shows the progress bar instead.
								this.flags &= ~0x10000;
							}
							else 
							{
								ok = false;
							}
						}
						else 
						{
							// Any other byte means there is nothing to download, so message 332 is
							// shown.
							this.state = 5;
							this.showMessage(332);
							this.flags &= ~0x10000;
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (ok == false)
			{
				this.state = 4;
				return;
			}
			break;
		}
		case 2:
		{
			boolean ok = false;
			try
			{
				if (this.connection.getResponseCode() == HttpConnection.HTTP_OK && this.connection.getLength() > 0L)
				{
					// The first tick only opens the stream and sizes the buffer. Each later tick
					// reads one chunk, so a large roster is spread over many update calls, each
					// drawing the progress bar.
					if (this.input == null)
					{
						this.input = this.connection.openDataInputStream();
						this.contentLength = (int)this.connection.getLength();
						this.responseData = new byte[this.contentLength];
						this.bytesRead = 0;
						// Turns on paint's progress bar. contentLength is positive here, since
						// getLength was checked above, so paint's division is defined.
						this.flags |= 0x40000;
						ok = true;
					}
					else 
					{
						// A read of 0 bytes still counts as progress. Only -1, from an exception
						// or the end of the stream, fails.
						if (this.readChunk() != -1)
							ok = true;
						if (this.bytesRead == this.contentLength)
						{
							this.connection.close();
							this.connection = null;
							this.state = 3;
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (ok == false)
			{
				this.state = 4;
				return;
			}
			break;
		}
		case 3:
		{
			try
			{
				// Only data whose fourth byte is 3 is written. Otherwise nothing is stored, but
				// the success message still appears.
				if (this.responseData[3] == 3)
				{
					RecordStore store = RecordStore.openRecordStore("roster.sav",true);
					try
					{
						// Record 1 is overwritten when the store holds exactly one record, and any
						// other count appends a new record.
						if (store.getNumRecords() == 1)
						{
							store.setRecord(1,this.responseData,0,this.contentLength);
						}
						else 
						{
							store.addRecord(this.responseData,0,this.contentLength);
						}
					}
					finally
					{
						store.closeRecordStore();
					}
					Date now = new Date();
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(now);
					// Stores the date as year*10000 + month*100 + day, the value buildVersionUrl
					// sends next time. Calendar.MONTH counts from 0, so January adds 0.
					app.mDate = calendar.get(Calendar.YEAR)*10000;
					app.mDate += calendar.get(Calendar.MONTH)*100;
					app.mDate += calendar.get(Calendar.DAY_OF_MONTH);
				}
			}
			catch (Exception e)
			{
				// not stored: the error message, not the success one
				e.printStackTrace();
				this.state = 4;
				return;
			}
			this.state = 5;
			this.showMessage(333);
			this.flags &= ~0x10000;
			return;
		}
		case 4:
			try
			{
				if (this.input != null)
				{
					this.input.close();
					this.input = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Shows the message whose resource id is held in app.mTextWidth.
			this.showMessage(app.mTextWidth);
			this.state = 5;
			this.flags &= ~0x10000;
			break;
		}
	}

	public final void paint(Graphics g)
	{
		AppNFL2006 app = AppNFL2006.instance;
		super.paint(g);
		// Percent done, so 256 of 1024 bytes gives 25.
		if ((this.flags & 0x40000) != 0)
		{
			g.setClip(0,0,app.width,app.height);
			this.drawProgressBar(g,this.bytesRead*100/this.contentLength,32767);
		}
	}

	public final boolean handleEvent(GameObject sender, int event, Object data, int arg)
	{
		switch(event)
		{
		// Closing the screen shuts the stream and connection before the base teardown runs.
		case 1:
			try
			{
				if (this.input != null)
				{
					this.input.close();
					this.input = null;
				}
				if (this.connection != null)
				{
					this.connection.close();
					this.connection = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		}
		return super.handleEvent(sender,event,data,arg);
	}

	/**
	 * XORs text in place up to its zero terminator, cycling through keyBytes until that array's
	 * terminator. A byte equal to its key byte is left as it is, since XOR would turn it into 0
	 * and end the string early.
	 */
	private final byte[] xorWithKey(byte[] text, byte[] keyBytes)
	{
		int keyIndex = 0;
		for (int index = 0; text[index] != 0; index++)
		{
			if (text[index] != keyBytes[keyIndex])
			{
				text[index] ^= keyBytes[keyIndex];
			}
			keyIndex += 1;
			if (keyBytes[keyIndex] == 0)
			{
				keyIndex = 0;
			}
		}
		return text;
	}

	// writes each byte as two letters 'A'..'P', zero-terminated
	private final boolean toLetters(byte[] source, int length, byte[] target, int targetSize)
	{
		int sourceIndex = 0;
		int targetIndex = 0;
		while (sourceIndex < length)
		{
			// Each 4-bit half is added to 'A', so 0x3A gives 'D' then 'K'. The output takes
			// 2*length+1 bytes, so 255 source bytes fill the 512-byte target.
			int high = source[sourceIndex] >> 4;
			int low = source[sourceIndex] & 0xf;
			target[targetIndex] = (byte)(65 + high);
			target[targetIndex+1] = (byte)(65 + low);
			sourceIndex++;
			targetIndex += 2;
		}
		target[targetIndex] = 0;
		return true;
	}

	/**
	 * XORs the query in place, measures it, spells it as letters in encodedBuffer and copies the
	 * letters back. text must therefore have room for twice its length plus one.
	 */
	private final byte[] encode(byte[] text)
	{
		this.xorWithKey(text, this.key);
		int length;
		for (length = 0; text[length] != 0; length++)
			;
		this.toLetters(text, length, this.encodedBuffer, 512);
		int index;
		for (index = 0; this.encodedBuffer[index] != 0; index++)
		{
			text[index] = this.encodedBuffer[index];
		}
		text[index] = 0;
		return text;
	}
}
