/*
 * Loads a packed sprite resource, splits it into chunks and builds one image per frame, then plays
 * frame sequences described by byte tables. loadImages reads the resource once. It hands the
 * animation chunk to parseHeader, which lays out the tables in frameData and creates frameImages,
 * and it passes each multi-frame image chunk to buildFrameImage. setFrame selects an animation,
 * and update advances it on a timer and raises event 201 at either end. Every frame change
 * recomputes offsetX/offsetY, sizeX/sizeY and bounds in 12-bit fixed point, which paint and
 * intersects then read.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends GameObject {

	// Animation and frame tables read from the animation chunk
	public byte[] frameData;

	// Offsets of the tables within frameData
	public int countOffset;
	public int indexOffset;
	public int delayOffset;
	public int widthOffset;
	public int heightOffset;
	public int extraOffset;
	public int imageIndexOffset;
	public int dataEnd;

	public int extraCount;

	public int layerCount;
	protected short[] keyTimes;

	protected byte[][] pointsX;
	protected byte[][] pointsY;

	/**
	 * Holds the animation count from the chunk header, not the total frame count; setFrame ignores
	 * indices at or above it.
	 */
	public int frameCount;

	public byte alignX;
	public byte alignY;

	private int gridWidth;
	private int gridHeight;

	protected Image[] frameImages;

	// Palette bytes read from the slotIndex resource
	public byte[] paletteBytes;

	// Playback state
	public int frameIndex; // current frame index
	/**
	 * frameIndex selects a row of the per-animation tables; the absolute frame is frameOffset plus
	 * that animation's start taken from the index table.
	 */
	public int frameOffset; // frame within the current animation
	protected int frameTimer; // time until frame ends
	public int frameDelay; // time per frame

	public boolean looping;
	public boolean autoPlay;

	public AnimatedSprite(int resourceId, int paletteId, int unused) {
		// ownerIndex carries the byte size in bits 12 and up; -1 disables loading, and any
		// negative value stops update and paint.
		ownerIndex = resourceId;
		slotIndex = paletteId;
		looping = true;
		setFlag(18);
		autoPlay = true;
	}

	// Splits the resource into its chunks and builds one PNG image per frame
	public final void loadImages() {
		if (ownerIndex == -1
				|| AppNFL2006.instance.findCached(this)) {
			return;
		}
		InputStream inputstream;
		// For example, ownerIndex 0x3E8005 gives 0x3E8000 >> 12 = 1000 bytes; temp2 is capped at
		// 4096 because it holds only the header chunks plus one frame's image data.
		int i = (ownerIndex & 0xfffff000) >> 12;
		int j = 0, l = 0, j1 = 0;
		byte temp[] = new byte[i];
		byte temp2[] = new byte[i > 4096 ? 4096 : i];
		int k = 8;
		int l1 = 8;
		try {
			// Seeds temp2 with a fixed eight-byte signature; k and l1 start at 8 so chunk parsing
			// and header copying begin just past it.
			temp2[0] = -119;
			temp2[1] = 80;
			temp2[2] = 78;
			temp2[3] = 71;
			temp2[4] = 13;
			temp2[5] = 10;
			temp2[6] = 26;
			temp2[7] = 10;
			if ((inputstream = AppNFL2006.openResource(ownerIndex)) != null) {
				int i2 = inputstream.read(temp, 0, i);
				inputstream.close();
				// Each chunk has a 4-byte big-endian length, a 4-byte type, its data and a 4-byte
				// CRC, so length + 12 steps to the next chunk; the loop ends when k lands exactly
				// on the count read.
				while (k != i2) {
					j1 = temp[k] & 0xff;
					l = j1 << 24 | (temp[k + 1] & 0xff) << 16
							| (temp[k + 2] & 0xff) << 8 | temp[k + 3] & 0xff;
					j1 = temp[k + 4] & 0xff;
					j = j1 << 24 | (temp[k + 5] & 0xff) << 16
							| (temp[k + 6] & 0xff) << 8 | temp[k + 7] & 0xff;
					l += 12;
					int l2 = 0;
					switch (j) {
						case 1832996429: // animation data chunk
							parseHeader(temp, k, l);
							break;
						case 1347179589: // PLTE
							// The palette resource is read into 60 bytes and written over the
							// start of this chunk, length and type included, before the chunk
							// joins the header bytes in temp2; paletteBytes is then cleared so it
							// is not kept on the sprite.
							if (slotIndex != -1 && paletteBytes == null
									&& (inputstream = AppNFL2006
											.openResource(slotIndex)) != null) {
								paletteBytes = new byte[60];
								try {
									inputstream.read(paletteBytes, 0,
											paletteBytes.length);
									inputstream.close();
								} catch (Exception _ex) {}
							}
							if (paletteBytes != null) {
								System.arraycopy(paletteBytes, 0, temp, k,
										paletteBytes.length);
							}
							paletteBytes = null;
							System.arraycopy(temp, k, temp2, l1, l);
							l1 += l;
							break;
						case 1229209940: // IDAT
							if (frameImages == null) {
								frameImages = new Image[1];
							}
							// With several frames, this picks the first frame whose image slot is
							// empty and whose width is nonzero; l1 is not advanced, so each
							// frame's image chunk overwrites the previous one right after the
							// shared header chunks.
							if (frameImages.length > 1) {
								l2 = 0;
								int k2 = 0;
								while (k2 < frameImages.length) {
									l2 = frameData[imageIndexOffset + k2] & 0xff;
									if (frameImages[l2] == null
											&& frameData[widthOffset + k2] != 0) {
										break;
									}
									k2++;
								}

								frameImages[l2] = buildFrameImage(temp2, l1,
										temp, k, l, k2);
								break;
							}
							// Without a multi-frame table, the whole resource is decoded as one
							// image.
							frameImages[0] = Image.createImage(temp, 0, i2);
							break;
						default:
							// Other chunks, including the image header that buildFrameImage
							// patches, are collected into temp2 in order.
							System.arraycopy(temp, k, temp2, l1, l);
							l1 += l;
							break;
					}
					k += l;
				}
			}
		} catch (Exception exception) {}
		// Registered even after a failed load, so the findCached check above skips later calls.
		AppNFL2006.instance.addCached(this);
	}

	public final void parseHeader(byte abyte0[], int i, int j) {
		// After the 8-byte length and type, bytes 1 to 6 give grid size, animation count, layer
		// count and alignment, and the bytes from 8 hold one frame count per animation. For 2
		// animations of 3 and 5 frames, k = 8 and frameData is 2*3 + 8*3 = 30 bytes, with the
		// index, delay and image-index tables at 2, 4 and 6, width at 14, height at 22 and dataEnd
		// at 30. Each layer's x bytes and then its y bytes follow.
		int k = 0;
		int cnt = 0;
		int k1 = 0;
		int l1 = 0;
		i += 8;
		gridWidth = abyte0[i + 1] & 0xff;
		gridHeight = abyte0[i + 2] & 0xff;
		k1 = abyte0[i + 3] & 0xff;
		l1 = abyte0[i + 4] & 0xff;
		alignX = abyte0[i + 5];
		alignY = abyte0[i + 6];
		sizeX = gridWidth << 12;
		sizeY = gridHeight << 12;
		frameCount = k1;
		layerCount = l1;
		for (cnt = 0; cnt < k1; cnt++) {
			k += abyte0[cnt + i + 8] & 0xff;
		}
		i += 8;
		cnt = k1 * 3 + k * 3;
		frameData = new byte[cnt];
		System.arraycopy(abyte0, i, frameData, 0, cnt);
		
		countOffset = 0;
		indexOffset = k1;
		delayOffset = k1 + k1;
		imageIndexOffset = delayOffset + k1;
		widthOffset = imageIndexOffset + k;
		heightOffset = widthOffset + k;
		dataEnd = heightOffset + k;
		int seqStart = i + dataEnd;

		if (l1 != 0) {
			pointsX = new byte[l1][k];
			pointsY = new byte[l1][k];
			for (int k2 = 0; k2 < l1; k2++) {
				for (int l2 = 0; l2 < k; l2++) {
					pointsX[k2][l2] = abyte0[l2 + seqStart];
					pointsY[k2][l2] = abyte0[l2 + seqStart + k];
				}
				seqStart += k * 2;
			}
		}
		frameImages = new Image[k];
		setFrame(0);
	}

	// Appends the frame's image data, patches width, height and header CRC, and closes with IEND
	public final Image buildFrameImage(byte abyte0[], int offset,
			byte abyte1[], int i, int j, int k) {
		System.arraycopy(abyte1, i, abyte0, offset, j);
		if (frameData != null) {
			// Bytes 16 to 23 hold the header's width and height as 4-byte big-endian values with
			// only the low byte set, so a frame is at most 255 pixels a side. The CRC is
			// recomputed over the 17 bytes from offset 12, which are the chunk type and its 13
			// data bytes.
			abyte0[16] = 0;
			abyte0[17] = 0;
			abyte0[18] = 0;
			abyte0[19] = frameData[widthOffset + k];
			abyte0[20] = 0;
			abyte0[21] = 0;
			abyte0[22] = 0;
			abyte0[23] = frameData[heightOffset + k];
			int crc = AppNFL2006.crc32(abyte0, 12, 17);
			abyte0[29] = (byte) (crc >> 24);
			abyte0[30] = (byte) (crc >> 16);
			abyte0[31] = (byte) (crc >> 8);
			abyte0[32] = (byte) (crc >> 0);
		}
		// Appends the fixed 12-byte closing chunk, so the image spans offset + j + 12 bytes.
		int k1 = offset + j;
		abyte0[k1 + 0] = 0;
		abyte0[k1 + 1] = 0;
		abyte0[k1 + 2] = 0;
		abyte0[k1 + 3] = 0;
		abyte0[k1 + 4] = 73;
		abyte0[k1 + 5] = 69;
		abyte0[k1 + 6] = 78;
		abyte0[k1 + 7] = 68;
		abyte0[k1 + 8] = -82;
		abyte0[k1 + 9] = 66;
		abyte0[k1 + 10] = 96;
		abyte0[k1 + 11] = -126;
		k1 += 12;
		return Image.createImage(abyte0, 0, k1);
	}

	public final void setFrame(int i) {
		// The delay table holds a rate: 10 gives frameDelay 1000 / 10 = 100, and 0 gives 0. The
		// division is skipped when the rate equals that of the animation still in frameIndex and
		// frameDelay is nonzero.
		if (i < frameCount) {
			if (frameData[delayOffset + i] == 0) {
				frameDelay = 0;
			} else if (frameData[delayOffset + i] != frameData[delayOffset
					+ frameIndex] || frameDelay == 0) {
				frameDelay = 1000 / frameData[delayOffset + i];
			}
			frameTimer = frameDelay;
			frameIndex = i;
			frameOffset = 0;
			int j = frameOffset + (frameData[indexOffset + frameIndex] & 0xff);
			// An exception while reading the point table is swallowed, and size and bounds are
			// still updated.
			try {
				if (pointsX != null) {
					offsetX = pointsX[0][j] << 12;
					offsetY = pointsY[0][j] << 12;
				} else {
					offsetX = 0;
					offsetY = 0;
				}
			} catch (Exception exception) {}
			sizeX = (frameData[widthOffset + j] & 0xff) << 12;
			sizeY = (frameData[heightOffset + j] & 0xff) << 12;
			// bounds holds min x, min y, max x, max y, min z and max z, with the hotspot offset
			// subtracted from the position.
			bounds[0] = this.posX - offsetX;
			bounds[2] = bounds[0] + sizeX;
			bounds[1] = this.posY - offsetY;
			bounds[3] = bounds[1] + sizeY;
			bounds[4] = this.posZ - offsetZ;
			bounds[5] = bounds[4] + sizeZ;
			this.setFlag(16);
			// Clearing bit 0x10, which update checks before advancing, keeps a one-frame animation
			// still when autoPlay is set.
			if (autoPlay && frameData[countOffset + frameIndex] == 1) {
				this.flags &= ~0x10;
			}
		}
	}

	/**
	 * Jumps to frame i within the current animation without touching the timer.
	 */
	public final void setFrameIndex(int i) {
		int j = 0;
		frameOffset = i;
		j = frameOffset + (frameData[indexOffset + frameIndex] & 0xff);
		if (pointsX != null) {
			offsetX = pointsX[0][j] << 12;
			offsetY = pointsY[0][j] << 12;
		} else {
			offsetX = 0;
			offsetY = 0;
		}
		sizeX = (frameData[widthOffset + j] & 0xff) << 12;
		sizeY = (frameData[heightOffset + j] & 0xff) << 12;

		bounds[0] = this.posX - offsetX;
		bounds[2] = bounds[0] + sizeX;
		bounds[1] = this.posY - offsetY;
		bounds[3] = bounds[1] + sizeY;
		bounds[4] = this.posZ - offsetZ;
		bounds[5] = bounds[4] + sizeZ;
	}

	public final void copyFrom(GameObject sprite) {
		AnimatedSprite src = (AnimatedSprite) sprite;
		super.copyFrom(sprite);
		// Tables and frame images are shared with src; only the outer point arrays are new, and
		// their rows are still shared.
		frameData = src.frameData;
		keyTimes = src.keyTimes;
		frameIndex = src.frameIndex;
		frameOffset = src.frameOffset;
		frameTimer = src.frameTimer;
		frameDelay = src.frameDelay;
		frameCount = src.frameCount;
		gridWidth = src.gridWidth;
		gridHeight = src.gridHeight;
		frameImages = src.frameImages;
		countOffset = src.countOffset;
		indexOffset = src.indexOffset;
		delayOffset = src.delayOffset;
		imageIndexOffset = src.imageIndexOffset;
		widthOffset = src.widthOffset;
		heightOffset = src.heightOffset;
		extraOffset = src.extraOffset;
		dataEnd = src.dataEnd;
		extraCount = src.extraCount;
		layerCount = src.layerCount;
		if (src.pointsX != null) {
			pointsX = new byte[src.pointsX.length][];
			pointsY = new byte[src.pointsY.length][];
			for (int i = 0; i < src.pointsX.length; i++) {
				pointsX[i] = src.pointsX[i];
				pointsY[i] = src.pointsY[i];
			}
		}
	}

	public boolean handleEvent(GameObject sprite, int eventType,
			Object eventData, int eventParam) {
		int j = 0;
		switch (eventType) {
			case 98765432 :
				AppNFL2006.instance.removeCached(this);
				break;
			case 201 :
				// Wraps a looping animation to its first frame: offset 3 of a 4-frame run gives 3
				// - 4 + 1 = 0. One stepping backward wraps from offset 0 to its last frame, 3.
				frameOffset = looping ? (frameOffset - frameData[countOffset + frameIndex]) + 1
						: frameData[countOffset + frameIndex] - 1;
				j = frameOffset
						+ (frameData[indexOffset + frameIndex] & 0xff);
				if (pointsX != null) {
					offsetX = pointsX[0][j] << 12;
					offsetY = pointsY[0][j] << 12;
				} else {
					offsetX = 0;
					offsetY = 0;
				}
				sizeX = (frameData[widthOffset + j] & 0xff) << 12;
				sizeY = (frameData[heightOffset + j] & 0xff) << 12;
				bounds[0] = posX - offsetX;
				bounds[2] = bounds[0] + sizeX;
				bounds[1] = posY - offsetY;
				bounds[3] = bounds[1] + sizeY;
				bounds[4] = posZ - offsetZ;
				bounds[5] = bounds[4] + sizeZ;
				break;
		}
		return false;
	}

	/**
	 * Reloads the timer to the full frameDelay, so leftover time is dropped; a frameDelay of 0
	 * steps on every call. Looping sprites step forward and others step backward, and reaching
	 * either end hands off to event 201 to wrap.
	 */
	public void update(int elapsed) {
		if ((this.flags & 0x10) == 0
				|| this.ownerIndex < 0) {
			return;
		}
		int j;
		frameTimer -= elapsed;
		if (frameTimer <= 0) {
			frameTimer = frameDelay;
			if (looping) {
				if (frameOffset + 1 >= frameData[countOffset + frameIndex]) {
					handleEvent(this, 201, null,
							frameIndex);
					return;
				}
				frameOffset++;
				j = frameOffset
						+ (frameData[indexOffset + frameIndex] & 0xff);
				if (pointsX != null) {
					offsetX = pointsX[0][j] << 12;
					offsetY = pointsY[0][j] << 12;
				} else {
					offsetX = 0;
					offsetY = 0;
				}
				sizeX = (frameData[widthOffset + j] & 0xff) << 12;
				sizeY = (frameData[heightOffset + j] & 0xff) << 12;
				bounds[0] = posX - offsetX;
				bounds[2] = bounds[0] + sizeX;
				bounds[1] = posY - offsetY;
				bounds[3] = bounds[1] + sizeY;
				bounds[4] = posZ - offsetZ;
				bounds[5] = bounds[4] + sizeZ;
			} else {
				if (frameOffset - 1 < 0) {
					handleEvent(this, 201, null,
							frameIndex);
					return;
				}
				setFrameIndex(frameOffset - 1);
			}
		}
	}

	public int getWeight(int operation) {
		// Images are loaded lazily the first time the sprite is weighed.
		loadImages();
		return super.getWeight(operation);
	}

	public final void paint(Graphics g) {
		if (ownerIndex < 0) {
			return;
		}
		if (frameData == null) {
			return;
		}
		byte abyte0[] = frameData;
		GameObject anchor = this.anchor;
		int j = frameOffset + (abyte0[indexOffset + frameIndex] & 0xff);
		Image image;
		int k = 0;
		int l = 0;
		// Converts the fixed-point min corner to pixels, so bounds[0] = 81920 draws at x 20, plus
		// the anchor's position when there is one.
		k = bounds[0] >> 12;
		l = bounds[1] >> 12;
		if (anchor != null) {
			k += anchor.posX >> 12;
			l += anchor.posY >> 12;
		}
		byte byte0 = abyte0[imageIndexOffset + j];
		if ((image = frameImages[byte0]) != null) {
			g.drawImage(image, k, l, 0);
		}
	}

	public boolean intersects(GameObject gameobject) {
		int temp[] = gameobject.bounds;
		// Tests overlap on y and x only; the comparisons are inclusive, so rectangles that share
		// an edge count as overlapping.
		if (AppNFL2006.max(bounds[1], temp[1]) > AppNFL2006.min(bounds[3],
				temp[3])) {
			return false;
		}
		if (AppNFL2006.max(bounds[0], temp[0]) > AppNFL2006.min(bounds[2],
				temp[2])) {
			return false;
		}
		return true;
	}
}
