/**
 * Holds up to 40 player records of one team, read from the roster chunk chosen by ownerIndex.
 * getWeight finds the chunk's start and size in table 3 and passes them to loadData, which decodes
 * each record into parallel per-slot arrays and ends with shiftAttributes(0) to compute derived
 * values. findSlot then looks up players by group.
 */
public final class Roster extends GameObject
{

	public Roster()
	{
		this.ownerIndex = -1;
	}

	public Roster(int teamIndex)
	{
		this.ownerIndex = teamIndex;
	}

	public final void loadData(byte[] buf, int off, int len)
	{
		byte[] base = null;
		int pos = off;
		int slot = 0;
		byte[] groupCount = new byte[32];

		// The first byte is the record count; each record is 2 skipped bytes, id, group, flag,
		// four attribute bytes, a skipped byte, then a length byte and that many bytes, 11 plus
		// length in all.
		this.count = buf[pos++];
		
		// extraData is allocated only before flag 0x10 is set; getWeight sets it after loading, so
		// later loads write into the same arrays.
		if ((this.flags & 0x10) == 0)
			this.extraData = new byte[40][16];
		
		for (int p = 0; p < this.count; p++)
		{
			pos += 2;
			this.slotId[slot] = buf[pos++];
			this.slotGroup[slot] = buf[pos++];
			this.slotFlagF[slot] = buf[pos++];

			// Nibble-packed attributes, stored as 1..16
			byte b = buf[pos++];
			this.attrN[slot] = ((b >> 4) & 0x0F) + 1;
			this.attrH[slot] = (b & 0x0F) + 1;
			b = buf[pos++];
			this.attrI[slot] = ((b >> 4) & 0x0F) + 1;
			this.attrJ[slot] = (b & 0x0F) + 1;
			b = buf[pos++];
			this.attrL[slot] = ((b >> 4) & 0x0F) + 1;
			this.attrK[slot] = (b & 0x0F) + 1;
			b = buf[pos++];
			this.attrM[slot] = ((b >> 4) & 0x0F) + 1;
			this.attrO[slot] = (b & 0x0F) + 1;

			// Convert 1..16 values to 43..100 percent as a 20.12 fixed-point fraction
			this.attrN[slot] = (((this.attrN[slot] * 60 >> 4) + 40) << 12) / 100;
			this.attrH[slot] = (((this.attrH[slot] * 60 >> 4) + 40) << 12) / 100;
			this.attrI[slot] = (((this.attrI[slot] * 60 >> 4) + 40) << 12) / 100;
			this.attrJ[slot] = (((this.attrJ[slot] * 60 >> 4) + 40) << 12) / 100;
			this.attrK[slot] = (((this.attrK[slot] * 60 >> 4) + 40) << 12) / 100;
			this.attrL[slot] = (((this.attrL[slot] * 60 >> 4) + 40) << 12) / 100;
			this.attrM[slot] = (((this.attrM[slot] * 60 >> 4) + 40) << 12) / 100;
			this.attrO[slot] = (((this.attrO[slot] * 60 >> 4) + 40) << 12) / 100;

			pos++;
			// Count per group
			groupCount[this.slotGroup[slot]]++;

			// Length-prefixed bytes, at most 16 kept (if allocated)
			if (this.extraData != null)
				for (int i2 = 0; i2 < buf[pos] && i2 < 16; i2++)
					this.extraData[slot][i2] = buf[pos + i2 + 1];

			slot++;

			// Skip the length-prefixed bytes
			pos += buf[pos];
			pos++;
		}

		// A shift of 0 only computes the derived values.
		this.shiftAttributes(0);
	}

	public final void shiftAttributes(int diff)
	{
		AppNFL2006 game = AppNFL2006.instance;
		int speed = game.mSpeedFactorA;
		int inv = AppNFL2006.fixedDiv(0x1000, speed);
		// diff is in percentage points: diff 10 gives 409, about 0.1, added to every attribute.
		int shift = (diff << 12) / 100;

		for (int i = this.count - 1; i >= 0; i--)
		{
			// Shift every attribute by the same amount
			this.attrH[i] += shift;
			this.attrI[i] += shift;
			this.attrJ[i] += shift;
			this.attrK[i] += shift;
			this.attrL[i] += shift;
			this.attrM[i] += shift;
			this.attrN[i] += shift;
			this.attrO[i] += shift;

			// Compute runtime values
			this.valueP[i] = AppNFL2006.fixedMul(this.attrN[i], game.mBaseSpeed);
			// 0x9000/0xA000 = 0.9 scale factor
			int f11 = AppNFL2006.fixedDiv(0x9000, 0xA000);
			this.valueQ[i] = AppNFL2006.fixedMul(this.valueP[i], f11);
			this.valueR[i] = AppNFL2006.fixedMul(this.valueP[i], 6144); // 6144 = 1.5
			// valueP divided by mSpeedFactorA.
			this.valueS[i] = AppNFL2006.fixedMul(this.valueP[i], inv);
		}
	}

	/**
	 * n counts from 1: n = 1 returns the group's first slot; n of 0 or less, or too few members,
	 * returns -1.
	 */
	public final int findSlot(int group, int n)
	{
		for (int i = 0; i < this.count; i++)
			if (this.slotGroup[i] == group && --n == 0)
				return i;
		return -1;
	}

	public final int getWeight(int play)
	{
		AppNFL2006 game = AppNFL2006.instance;

		game.loadRoster();

		int start = game.mChunkOffsets[3][this.ownerIndex];
		int size;

		// The last chunk ends at mChunkEnds[3]; any other ends where the next one starts.
		if (this.ownerIndex + 1 >= game.mChunkCounts[3])
			size = game.mChunkEnds[3] - start;
		else
			size = game.mChunkOffsets[3][this.ownerIndex + 1] - start;
		
		this.loadData(game.mRosterData, start, size);
		this.flags |= 0x10;

		// Loading takes a single step, so 100 is always returned.
		return 100;
	}

	public byte[][] nameBytes = new byte[40][4];
	public byte[][] extraData;
	public int[] slotId = new int[40];
	public int[] slotGroup = new int[40];
	public int[] slotFlagF = new int[40];
	public int[] sortScores = new int[40];
	public int[] attrH = new int[40];
	public int[] attrI = new int[40];
	public int[] attrJ = new int[40];
	public int[] attrK = new int[40];
	public int[] attrL = new int[40];
	public int[] attrM = new int[40];
	public int[] attrN = new int[40];
	public int[] attrO = new int[40];
	public int[] valueP = new int[40];
	public int[] valueQ = new int[40];
	public int[] valueR = new int[40];
	public int[] valueS = new int[40];
	public int count;

}
