/*
 * Loads a tile map resource, draws it as 16-pixel tiles scrolled with its anchor, and reacts when
 * a tracked game object touches special tiles. getWeight parses a length-prefixed little-endian
 * block into sheet and tile sizes, map size and three width-by-height byte grids, then cuts the
 * sheet image into one image per tile. paint draws from tileIndices. intersects looks up tileMap
 * at an object's corners, and handleTile passes the result to the PlayScreen anchor or the object.
 * copyFrom lets another layer share the same arrays and images.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer extends GameObject
{
	protected int sheetWidth;
	protected int sheetHeight;
	public int tileWidth;
	public int tileHeight;
	protected int originX;
	protected int originY;
	protected int tileColumns;
	protected int mapWidth;
	public int mapHeight;
	protected int[] tileIndices;
	public byte[] overlayMap;
	public byte[] tileMap;
	protected byte[] extraDataA;
	protected byte[] extraDataB;
	int imageResourceId;
	int imageVariant;
	Image sheetImage;
	Image[] tileImages;
	boolean imageKept;
	int tileShift;

	/**
	 * resourceId is kept in ownerIndex for getWeight to read. An imageResourceId of 0 loads no
	 * tile images.
	 */
	public TileLayer(int resourceId, int imageResourceId, int imageVariant)
	{
		this.extraState = 5;
		this.flags |= 0xa;
		this.imageResourceId = imageResourceId;
		this.ownerIndex = resourceId;
		this.imageVariant = imageVariant;
	}

	public final boolean intersects(GameObject other)
	{
		int[] box;
		PlayScreen screen = (PlayScreen)this.anchor;
		// Only the focus player and objects with flag 0x40 or 0x2 are tested.
		if (other != screen.focusPlayer && (other.flags & 0x40) == 0 && (other.flags & 0x2) == 0)
		{
			return false;
		}
		if (other == screen.focusPlayer)
		{
			// frameIndex/8 picks the box: groups 2 and 3 (frames 16..31) use the player's own
			// bounds, and any other group uses the ball arrow's. Frame 19 gives 2, frame 8 gives
			// 1.
			int state = screen.focusPlayer.frameIndex;
			if (((state >> 3)) != 2)
			{
				if (((state >> 3)) != 3)
				{
					box = screen.ballArrow.bounds;
				}
				else
					box = other.bounds;
			}
			else
				box = other.bounds;
		}
		else
			box = other.bounds;
		// test the top-left corner first, then the bottom-right one
		if (!this.handleTile(other, this.getTile(box[0] >> 12 >> this.tileShift, box[1] >> 12 >> this.tileShift)))
		{
			// Bounds are fixed point, so >>12 gives pixels and >>tileShift gives the tile: x
			// 0x28000 with shift 4 is pixel 40, column 2. The second corner is tested only if the
			// first tile did nothing, and the method returns false either way.
			this.handleTile(other, this.getTile(box[2] >> 12 >> this.tileShift, box[3] >> 12 >> this.tileShift));
		}
		return false;
	}

	public final boolean handleTile(GameObject other, int tile)
	{
		PlayScreen screen = (PlayScreen)this.anchor;
		Team team;
		// The team is the home team when its flag 0x100 is set, and otherwise the away team.
		if ((screen.homeTeam.flags & 0x100) != 0)
			team = screen.homeTeam;
		else 
			team = screen.awayTeam;

		switch(tile)
		{
		// On tile 11, the ball with no focus player is made dead. Any other case sends event 1004
		// to the object.
		case 11:
			if (other == screen.ball && screen.focusPlayer == null)
			{
				screen.markBallDead();
			}
			else 
			{
				other.handleEvent(other,1004,null,0);
			}
			return true;
		// Tiles 187 and 170 act only on the ball and then return true. They need screen flag
		// 0x800, no interceptor, and the team's 0x20 flag clear (187) or set (170). When these
		// hold, endKick runs only if the ball's x lies strictly inside kicker sprite 1 or 0, and
		// outside it nothing happens. Otherwise the ball is made dead.
		case 187:
			if (other == screen.ball)
			{
				if ((screen.flags & 0x800) != 0 && (team.flags & 0x20) == 0 && screen.interceptor == null)
				{
					if ((other.posX > screen.kickerSprites[1].bounds[0]) && (other.posX < screen.kickerSprites[1].bounds[2]))
						screen.endKick();
				}
				else 
					screen.markBallDead();
				return true;
			}
			break;
		case 170:
			if (other == screen.ball)
			{
				if ((screen.flags & 0x800) != 0 && (team.flags & 0x20) != 0 && screen.interceptor == null)
				{
					if ((other.posX > screen.kickerSprites[0].bounds[0]) && (other.posX < screen.kickerSprites[0].bounds[2]))
						screen.endKick();
				}
				else 
					screen.markBallDead();
				return true;
			}
			break;
		// Tile 226 sends event 1005 to non-ball objects while a focus player exists.
		case 226:
			if (other != screen.ball && screen.focusPlayer != null)
			{
				other.handleEvent(other,1005,null,0);
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Returns the unsigned tile code at column + row*mapWidth, or -1 off the map. With mapWidth
	 * 20, column 3 row 2 reads index 43, while column 20 is rejected even though its index would
	 * be in range.
	 */
	public final int getTile(int column, int row)
	{
		int index = column+row*this.mapWidth;
		if (index < this.tileMap.length && index >= 0 && column >= 0 && column < this.mapWidth && row <= this.mapHeight)
		{
			int tile = this.tileMap[index];
			return tile&0xff;
		}
		return -1;
	}

	public final boolean handleEvent(GameObject sender, int event, Object data, int arg)
	{
		AppNFL2006 app = AppNFL2006.instance;
		switch(event)
		{
		// On the release event, when copyCount holds 1 the layer leaves the cache and the sheet
		// image is released unless kept. getWeight nulls sheetImage after cutting, so that release
		// only applies if a sheet is still held.
		case 98765432:
			if (this.copyCount != null && this.copyCount.intValue() == 1)
			{
				app.removeCached(this);
				if (this.sheetImage != null && this.imageKept == false)
					app.releaseImage(this.sheetImage);
			}
			break;
		}
		return false;
	}

	public final void paint(Graphics g)
	{
		Image[] images = this.tileImages;
		int[] indices = this.tileIndices;
		int stride = this.mapWidth;
		int shift = this.tileShift;
		// Scroll in pixels, from the layer plus the anchor position. The shift applies before the
		// negation.
		int scrollX = -(this.posX + this.anchor.posX >> 12);
		int scrollY = -(this.posY + this.anchor.posY >> 12);
		// Drawing uses a fixed 16-pixel step and a 0xf mask, so it assumes tileShift 4. scrollX 37
		// gives fracX 5 and startColumn 2, with the first column drawn at x -5.
		int fracX = scrollX&0xf;
		int fracY = scrollY&0xf;
		int startColumn = scrollX-fracX >> shift;
		int startRow = scrollY-fracY >> shift;
		int rowOffset = startRow * stride;
		int viewHeight = this.anchor.bounds2[3] >> 12;
		int viewWidth = this.anchor.bounds2[2] >> 12;
		int y = -fracY;
		while (y < viewHeight)
		{
			int column = startColumn;
			int x;
			for (x = -fracX; x < viewWidth; x += 0x10)
			{
				// tileIndices are 1-based, so value 1 draws tileImages[0].
				int imageIndex = indices[rowOffset+column]-1;
				g.drawImage(images[imageIndex],x,y,0);
				column += 1;
			}
			rowOffset += stride;
			y += 0x10;
		}
	}

	/**
	 * Shares the source's arrays and images by reference, so both layers read the same map data.
	 */
	public final void copyFrom(GameObject source)
	{
		TileLayer layer = (TileLayer)source;
		super.copyFrom(source);
		this.tileShift = layer.tileShift;
		this.sheetWidth = layer.sheetWidth;
		this.sheetHeight = layer.sheetHeight;
		this.tileWidth = layer.tileWidth;
		this.tileHeight = layer.tileHeight;
		this.originX = layer.originX;
		this.originY = layer.originY;
		this.tileColumns = layer.tileColumns;
		this.mapWidth = layer.mapWidth;
		this.mapHeight = layer.mapHeight;
		this.tileIndices = layer.tileIndices;
		this.overlayMap = layer.overlayMap;
		this.tileMap = layer.tileMap;
		this.extraDataA = layer.extraDataA;
		this.extraDataB = layer.extraDataB;
		this.sheetImage = layer.sheetImage;
		this.tileImages = layer.tileImages;
	}

	public final int getWeight(int param)
	{
		AppNFL2006 app = AppNFL2006.instance;
		InputStream stream = AppNFL2006.openResource(this.ownerIndex);
		try {
			// little-endian block size, including the size field itself
			int length = 0;
			length |= (stream.read() & 0xff) << 0;
			length |= (stream.read() & 0xff) << 8;
			length |= (stream.read() & 0xff) << 16;
			length |= (stream.read() & 0xff) << 24;
			// The size field counts itself: bytes 10 01 00 00 give 272, leaving 268 bytes to read.
			length -= 0x4;
			byte[] data = new byte[length];
			new DataInputStream(stream).readFully(data,0,length);
			stream.close();

			// The header holds 16-bit little-endian sheet width and height at 0..3, one-byte tile
			// width and height at 4 and 5, and the origin at 8..11. Bytes 6, 7 and 12..19 are not
			// read.
			this.sheetWidth = 0;
			this.sheetWidth += (data[0]&0xff);
			this.sheetWidth += (data[1]&0xff)<<8;
			this.sheetHeight = 0;
			this.sheetHeight += (data[2]&0xff);
			this.sheetHeight += (data[3]&0xff)<<8;
			this.tileWidth = data[4];
			this.tileHeight = data[5];
			this.originX = 0;
			this.originX += (data[8]&0xff);
			this.originX += (data[9]&0xff)<<8;
			this.originY = 0;
			this.originY += (data[10]&0xff);
			this.originY += (data[11]&0xff)<<8;
			int nameLength;
			int namePadding;
			{
				// skip the zero-terminated name and align to four bytes
				int offset = 0;
				while (data[20 + offset++]!=0)
					;
				// The loop stops just past the terminator and one more byte is added. A two-letter
				// name gives nameLength 4 and padding 0, then 2 more bytes are skipped before the
				// column count.
				offset++;
				nameLength = offset;
				namePadding = ((nameLength + 3)&0xfffffffc) - nameLength;
			}
			int position = 20+(nameLength+namePadding);
			position += 0x2;
			this.tileColumns = 0;
			this.tileColumns += (data[position]&0xff);
			position += 1;
			this.tileColumns += (data[position]&0xff)<<8;
			position += 1;
			this.mapWidth = 0;
			this.mapWidth += (data[position]&0xff);
			position += 1;
			this.mapWidth += (data[position]&0xff)<<8;
			position += 1;
			this.mapHeight = 0;
			this.mapHeight += (data[position]&0xff);
			position += 1;
			this.mapHeight += (data[position]&0xff)<<8;
			position += 1;
			// Twelve bytes between the dimensions and the first grid are skipped.
			position += 12;
			int count = this.mapWidth*this.mapHeight;
			this.tileIndices = new int[count];
			for (int index = 0; index < count; index++) {
				this.tileIndices[index] = data[position+index]&0xff;
			}
			position += count;
			// Each grid is padded to a multiple of 4, so 30 entries are followed by 2 pad bytes.
			position += ((count+3)&0xfffffffc)-count;
			int overlaySize = this.mapWidth*this.mapHeight;
			this.overlayMap = new byte[overlaySize];
			System.arraycopy(data, position, this.overlayMap, 0, overlaySize);
			position += overlaySize;
			position += ((overlaySize+3)&0xfffffffc)-overlaySize;
			int mapSize = this.mapWidth*this.mapHeight;
			this.tileMap = new byte[mapSize];
			System.arraycopy(data, position, this.tileMap, 0, mapSize);
			this.setPosition(0, 0, 0);
			// The layer size is the map's pixel size in fixed point.
			int width = this.mapWidth*this.tileWidth<<12;
			int height = this.mapHeight*this.tileHeight<<12;
			this.setSize(width, height, 0);
			// Only square tiles of 8 to 128 pixels set tileShift. Other sizes keep its current
			// value.
			if (this.tileWidth == this.tileHeight) {
				switch(this.tileWidth) {
					case 128:
						this.tileShift = 7;
						break;
					case 64:
						this.tileShift = 6;
						break;
					case 32:
						this.tileShift = 5;
						break;
					case 16:
						this.tileShift = 4;
						break;
					case 8:
						this.tileShift = 3;
						break;
				}
			}
			if (this.imageResourceId != 0) {
				// cut the sheet into one image per tile
				this.sheetImage = app.getImage(this.imageResourceId,this.imageVariant);
				// The sheet is one row of tiles. Each tile image gets the sheet drawn shifted left
				// by index times the tile size (index 3 with shift 4 gives -48), with anchor 20
				// being TOP|LEFT.
				int imageCount = this.sheetWidth>>this.tileShift;
				this.tileImages = new Image[imageCount];
				for (int index = 0; index < imageCount; index++) {
					this.tileImages[index] = Image.createImage(1<<this.tileShift,1<<this.tileShift);
					this.tileImages[index].getGraphics().drawImage(this.sheetImage,-index<<this.tileShift,0,20);
				}
				// Once the sheet is cut, only the per-tile images are kept.
				app.releaseImage(this.sheetImage);
				this.sheetImage = null;
			}
		}
		catch (Exception e) {
			// Any parse error is printed, and loading still finishes through the base getWeight.
			e.printStackTrace();
		}
		return super.getWeight(param);
	}
}
