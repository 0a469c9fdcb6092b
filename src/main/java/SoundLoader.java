/*
 * Loads one sound resource into a media Player: the resource id gives how many bytes to read, the
 * first header bytes choose AMR or MIDI, and any other data or any exception leaves player null,
 * so load returns false.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundLoader
{
	// === Fields ===
	public Player player;
	public int resourceId;
	
	// === Load sound from resources ===
	public final boolean load(int resource)
	{
		this.player = null;
		this.resourceId = resource;
		
		try
		{
			// The upper bits of the resource id hold the data size
			int size = (resource & -4096) >> 12;
			InputStream stream = AppNFL2006.openResource(resource);
			byte[] data = new byte[size];
			stream.read(data);
			stream.close();
			
			if(size > 5 && data[0] == 35 && data[1] == 33 && data[2] == 65 && data[3] == 77 && data[4] == 82) // "#!AMR"
			{
				this.player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/AMR");
			}
			else if(size > 4 && data[0] == 77 && data[1] == 84 && data[2] == 104 && data[3] == 100) // "MThd"
			{
				this.player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			}
		}
		catch(Exception e) {}
		
		return this.player != null;
	}
}
