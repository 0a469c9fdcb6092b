/*
 * Runs a phone game as a MIDlet: startApp starts a thread whose loop sleeps 20 ms, has the canvas
 * read keys, calls tick and repaints, and paintFrame draws either a splash image with a loading
 * bar or the sprite stack. Screens are Container objects that move from mPendingSprites through
 * one activating slot into mActiveSprites; popped ones wait in mRemovedSprites until the next
 * updateSprites. The first tick loads text, tables, fonts, options and resources under the splash,
 * then builds the main menu. Static helpers, reached through the static instance, cover 20.12
 * fixed-point math, pooled zero-terminated byte strings, record-store saves, run-length packing,
 * CRC-32 and play-diagram data.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class AppNFL2006
    extends MIDlet implements Runnable
{
	/**
	 * Set by the first updateSprites call once initGame has run; until then tick runs the loading
	 * sequence and startApp picks the first splash image.
	 */
	protected boolean mStarted = false;
	// Byte buffer pools, sized 16, 48, 128 and "large"
	protected byte mBuffers[][][];
	/**
	 * Parallel to mBuffers: true while the matching buffer is handed out by allocBuffer, cleared
	 * again by freeBuffer.
	 */
	protected boolean mBuffersInUse[][];
	// one per pool
	protected int mBufferCount[] = new int[4];

	// Determines whether the game is currently running.
	public boolean mbRunning;

	/**
	 * The key flag table that updateKeys walks; each entry is a mask, and it refers to either
	 * mFlagMaskA or mFlagMaskC depending on the last selectFlagsA or selectFlagsB call.
	 */
	protected int mFlagCan[];
	/**
	 * Number of entries of mFlagCan that updateKeys checks.
	 */
	protected int mFlagCount;
	/**
	 * Table of 20 single-bit masks filled by initGame; mFlagMaskB is its length.
	 */
	protected int mFlagMaskA[];
	protected int mFlagMaskB;
	/**
	 * Table registered by setFlagTable, whose entries may combine several key bits; mFlagMaskCount
	 * is its length.
	 */
	protected int mFlagMaskC[];
	protected int mFlagMaskCount;
	// Key flags currently held down
	protected int mFlagMaskN;
	/**
	 * Non-zero marks a key press that tick uses to skip the current splash; cleared when a sprite
	 * becomes live, when the app resumes and when tick consumes it.
	 */
	protected int mPendingCount;
	/**
	 * When set, the next updateSprites clears it and rebuilds the main menu through
	 * showMenu(false).
	 */
	protected boolean mbExit;
	/**
	 * Set by setLevel; while set, updateSprites waits one extra frame and then sends event 10 to
	 * start play.
	 */
	protected boolean mbTransition;
	/**
	 * Records that the transition's waiting frame has passed, so the following frame fires event
	 * 10.
	 */
	private boolean mTransitionFramePassed;

	// Stores the active top-level menus
	public ObjectList mActiveSprites = new ObjectList();
	// Stores the top-level menus waiting to be made active
	public ObjectList mPendingSprites = new ObjectList();
	// Stores the sprites waiting to be removed
	public ObjectList mRemovedSprites = new ObjectList();

	// The sprite currently being activated
	public Container mActivatingSprite;
	// Activation progress of the activating sprite (100 when complete)
	public int mActivatingSpriteCount;
	/**
	 * Number of live sprites at the bottom of mActiveSprites. popSprite lowers it at once while
	 * the sprite stays in the list until updateSprites removes it, so entries at or above this
	 * index are ones popped this frame.
	 */
	public int mActiveSpriteCount;
	/**
	 * When set, paintGame redraws every active sprite from the bottom instead of starting near the
	 * top, then clears it.
	 */
	public boolean mNextRender;

	protected MusicPlayer mMusic;
	/**
	 * Key bitmask seen by the last updateKeys call; when the new mask equals it, no flag is
	 * checked at all.
	 */
	protected int mKeyPressed;
	public boolean mbQuit;

	/**
	 * GameObjects whose data findCached copies into new objects with the same ids.
	 */
	private ObjectList cachedItems = new ObjectList();

	// Stores all recently-used images to allow them to be reused without being recreated
	private int imageResourceNames[] = new int[32];
	/**
	 * Parallel to imageResourceNames: the onGoing value each entry was loaded with, its count of
	 * getImage holders and the image itself.
	 */
	private int imageResourceSizes[] = new int[32];
	private int imageLinkCounts[] = new int[32];
	private Image imageRefs[] = new Image[32];
	/**
	 * The whole text resource read by loadGameData; getStringBytes indexes into it.
	 */
	private byte[] data;
	/**
	 * Id of the text resource; its low 12 bits name the file and the bits above give its size.
	 */
	public int mResourceID = -1;
	public boolean ready;
	// A random number generator that can be reused
	public Random random;
	public AnimatedSprite mBar;
	public byte[][] keyChars = new byte[10][];
	public WrappedText mLeftText;
	public WrappedText mRightText;

	// Reference to the game instance
	public static AppNFL2006 instance;
	public GameCanvas mCanvas = new GameCanvas(this);
	public int height;
	public int width;

	// Game loop thread.
	private Thread gameThread;
	/**
	 * Milliseconds between the two latest frames, passed to tick; it includes the 20 ms sleep.
	 */
	public int frameTime;
	public long lastFrame = System.currentTimeMillis();

	public static int mDebugCount = 0;
	public static boolean mDebugOut = false;
	/**
	 * Table for the byte-at-a-time CRC-32 in crc32, built once when the class loads.
	 */
	private static final long[] crcTable = makeCrcTable();
	public boolean mStopMusic = false;
	public boolean mSoundAvailable;
	public int mTeamIndex;
	public boolean mPaused;
	public boolean mCanStartGame;
	public boolean mInitialised;
	/**
	 * Results indexed by mTeamIndex, written by recordResult and cleared by loadSave.
	 */
	public int[] mTeamValues = new int[2];
	public int mode;
	public ServerRequestThread requestThread;
	public int mTitleTextId;
	public boolean mDrawing;
	public boolean mbLoading = false;
	public int mAwayTeam;
	public int mHomeTeam;
	public int mScheduleIndex;
	/**
	 * Number of teams; random team picks and the season-save record count depend on it.
	 */
	public int maxItems;
	public int mDivisionCount;
	public int mExtraResourceId;
	public int[] scoreBuffer;
	public AnimatedSprite[] teamLogos = new AnimatedSprite[32];
	/**
	 * Per chunk table (0 to 2 from mGameData, 3 from mRosterData): the number of chunks, the end
	 * offset of the last chunk and the start offset of each chunk.
	 */
	public int[] mChunkCounts = new int[4];
	public int[] mChunkEnds = new int[4];
	public int[][] mChunkOffsets = new int[4][];
	public byte[] mGameData;
	public byte[] mRosterData;
	/**
	 * Shared output of getChunk: a 4-byte big-endian length, then up to 1020 bytes of chunk data,
	 * valid until the next getChunk call.
	 */
	private byte[] mChunkBuffer = new byte[1024];
	/**
	 * Cleared by getChunk and set again by releaseChunk.
	 */
	private boolean mChunkBufferFree;
	/**
	 * 20.12 fixed-point values set in the constructor; mFixedHalf comes out as 2048 (0.5) and both
	 * speed factors as 1024 (0.25).
	 */
	public int mFixedHalf;
	public int mBaseSpeed;
	public int mSpeedFactorA;
	/**
	 * mBaseSpeed divided by mSpeedFactorA, computed in initGame: 110592 over 1024 in fixed point
	 * gives 442368 (108.0).
	 */
	public int mSpeedRatioA;
	public int passSpeed;
	public int mSpeedFactorB;
	public int mSpeedRatioB;
	public int mSpeedSteps;
	public PlayScreen activeScreen;
	public ClockPanel clockPanel;
	public ScrollingTrack ticker;
	public Container statusScreen;
	public boolean resumingSave;
	public boolean mPlayoffGame;
	public boolean gameOverShown;
	public int mPopTimer;
	public int mMenuIndex;
	public int mFrameResource;
	public int mIconResource;
	public int mLoadProgress;
	public int mLeftSoftText;
	public int mRightSoftText;
	public int mSplashTime;
	protected int mFontResource;
	/**
	 * Splash image ids in show order, -1 for an unused slot, with the background color filled
	 * behind each one.
	 */
	protected int[] mSplashImages = new int[4];
	protected int[] mSplashColors = new int[4];
	/**
	 * Index of the splash being shown; it reaches 4 once all are done.
	 */
	protected int mSplashIndex;
	public int mMusicResource;
	protected Image mSplashImage;
	public Image backImage;
	public SoundLoader mTune;
	// Number of roster slots per position group
	public byte[] mGroupSizes = new byte[32];
	public boolean mDemoMode;
	/**
	 * Point count and step shift for drawCurve; each step is 65536 >> mCurveShift, so 4 steps with
	 * shift 2 end exactly at t = 1.0.
	 */
	public int mCurveSteps;
	public int mCurveShift;
	public byte[] rosterUrl;
	/**
	 * Persistent options, saved as the first 64 bytes of the options record; index 0 turns music
	 * on, and indices 8 and 9 hold the away and home team.
	 */
	public byte[] settings = new byte[74];
	public int mDate;
	/**
	 * Account fields saved in the options record: 11 bytes of password and 16 each of user name
	 * and nickname.
	 */
	public byte[] password = new byte[16];
	public byte[] userName = new byte[16];
	public byte[] nickname = new byte[16];
	public int mLastRecord;
	protected int mLargeFontResource;
	protected AnimatedSprite mLargeFont;
	public int mTextWidth;
	public int mLeftSoftTextAlt;
	public int mRightSoftTextAlt;
	public boolean seasonMode;
	public boolean rosterMode;
	public boolean mCustomMode;
	public int[] mKeyTable = new int[6];
	public boolean mAutoTeams;
	public int mPlayCount;
	public Team mOwnTeam;
	public Team mOpponentTeam;
	public boolean mSoundOn;
	/**
	 * Data preloaded by initGame for each non-zero id in mResourceIds, at the same index.
	 */
	public byte[][] mResourceData = new byte[32][];
	public int[] mResourceIds = new int[32];
	public int mCellWidth;
	public int mCellHeight;
	// The season being played, while its screens are open
	public SeasonManager season;
	// Release the season when the season hub closes
	public boolean releaseSeason;
	// Keep the team logos while a season sub-screen is open
	public boolean keepTeamLogos;
	// The season's playoffs have started (no tied games)
	public boolean playoffsStarted;
	// The online account's credentials were accepted
	public boolean accountAccepted;
	// The player quit the game from the pause menu
	public boolean quitRequested;
	// Last team picked in the roster team picker
	public int lastPickedTeam;
	public int startPeriod;
	// Background image of the in-game ticker (0 = plain bar)
	public int tickerImage;

	public final int getHeaderResource()
	{
		return 659569;
	}

	public final int getFooterResource()
	{
		return 659570;
	}

	public final int getScrollDownResource()
	{
		return 794658;
	}

	public final int getScrollUpResource()
	{
		return 794657;
	}

	public final int getSelectTextId()
	{
		return 433;
	}

	public final int getBackTextId()
	{
		return 435;
	}

	public final int getNextTextId()
	{
		return 434;
	}

	public static final int abs( int value )
	{
		if( value < 0 )
			return -value;
		return value;
	}

	public static final int max( int a, int b )
	{
		if( a > b )
			return a;
		return b;
	}

	public static final int min( int a, int b )
	{
		if( a < b )
			return a;
		return b;
	}

	/**
	 * Multiplies by base abs(exponent) - 1 more times, so pow(3, 4) is 3 * 3 * 3 * 3 = 81; a zero
	 * base gives 0 even for exponent 0.
	 */
	public static final int pow( int base, int exponent )
	{
		if( base == 0 )
			return 0;
		if( exponent == 0 )
			return 1;
		if( exponent == 1 )
			return base;
		int result = base;
		for( int i = 1; i < abs( exponent ); i++ )
			result *= base;
		return result;
	}

	// 20.12 fixed point helpers
	public static final int toFixed( int value )
	{
		// Example: 3 becomes 12288, that is 3 * 4096.
		return value << 12;
	}

	public static final int fromFixed( int value )
	{
		// The arithmetic shift rounds toward negative infinity: -2048 (-0.5) gives -1, while 2048
		// (0.5) gives 0.
		return value >> 12;
	}

	public static final int fixedMul( int a, int b )
	{
		// The product goes through long so large operands do not overflow before the shift: 8192 *
		// 12288 >> 12 is 24576, so 2.0 * 3.0 gives 6.0.
		return (int)((long)a * b >> 12);
	}

	public static final int fixedDiv( int a, int b )
	{
		// Widening to long keeps the shifted dividend from overflowing; 12288 / 8192 gives 6144
		// (1.5), and a zero b throws ArithmeticException.
		return (int)(((long)a << 12) / b);
	}

	/**
	 * Integer square root of value << 12, taken two bits per pass; 22 passes consume the 32 input
	 * bits and 12 zero bits, so a 20.12 input gives a 20.12 root. Example: 16384 (4.0) yields 8192
	 * (2.0).
	 */
	public static final int sqrtFixed( int value )
	{
		int root = 0;
		int rem = 0;
		int bits = value;
		int count = 21;
		do
		{
			rem = rem << 2 | bits >> 30 & 3;
			bits <<= 2;
			// test is four times the root so far plus one, the trial amount subtracted in the
			// digit-by-digit method; the unsigned compare keeps bit 31 from reading as a sign.
			int test = ((root <<= 1) << 1) + 1;
			if( (rem & 0xffffffffL) >= (test & 0xffffffffL) )
			{
				rem -= test;
				root++;
			}
		} while( count-- != 0 );
		return root;
	}

	/**
	 * Like pow in 20.12 fixed point, and a negative exponent divides 4096 * 4096 by the result.
	 * Example: fixedPow(8192, -2) squares 2.0 to 16384, then 16777216 / 16384 gives 1024 (0.25).
	 */
	public static final int fixedPow( int base, int exponent )
	{
		if( base == 0 )
			return 0;
		if( exponent == 0 )
			return 4096;
		if( exponent == 1 )
			return base;
		int result = base;
		for( int i = 1; i < abs( exponent ); i++ )
			result = (int)((long)result * base >> 12);
		if( exponent < 0 )
			result = 16777216 / result;
		return result;
	}

	// Polynomial cosine; 25736 is 2*PI in fixed point
	public static final int cosFixed( int angle )
	{
		// The coefficients carry 24 fractional bits; x2 below is the squared folded angle at the
		// same scale, and the final >> 12 returns the result to 20.12.
		int constTerm = 16767201;
		int squareTerm = -8314464;
		int quarticTerm = 617261;
		int x = 0;
		int a;
		// Wraps the angle into 0..25735; Java's % keeps the sign of the dividend, hence the
		// correction for negative angles.
		if( (a = angle % 25736) < 0 )
			a += 25736;
		int quadrant;
		// 6434 is a quarter of 25736, so the quotient picks the quadrant, and each case folds the
		// angle into 0..6434, measured from 0, from 12868 (half a turn) or from a full turn.
		switch( quadrant = fixedDiv( a, 6434 ) >> 12 )
		{
			case 0:
				x = a;
				break;
			case 1:
				x = 12868 - a;
				break;
			case 2:
				x = a - 12868;
				break;
			case 3:
				x = 25736 - a;
				break;
			default:
				break;
		}
		int xf;
		int x2 = (int)((long)(xf = x << 12) * xf >> 24);
		int result = (int)(constTerm + (x2 * (squareTerm + ((long)quarticTerm * x2 >> 24)) >> 24)) >> 12;
		// Cosine is negative in the second and third quadrants. At angle 0 the result is 16767201
		// >> 12 = 4093.
		if( quadrant == 1 || quadrant == 2 )
			result = -result;
		return result;
	}

	public static final int sinFixed( int angle )
	{
		// sin(a) equals cos(quarter turn - a), with 6434 as the quarter turn.
		return cosFixed( 6434 - angle );
	}

	public static final int degToRad( int degrees )
	{
		// Example: 90 degrees in fixed point (368640) gives (368640 << 12) / 234682 = 6434, the
		// quarter turn cosFixed uses.
		return fixedDiv( degrees, 234682 );
	}

	/**
	 * Scales both components by a 20.12 factor; in and out may be the same array, since each
	 * output element is written only after its own input is read.
	 */
	public static final void scaleVector( int[] out, int[] in, int scale )
	{
		out[0] = (int)((long)scale * in[0] >> 12);
		out[1] = (int)((long)scale * in[1] >> 12);
	}

	/**
	 * Scales in to unit length in out and returns the length found. A squared length of 0 or
	 * exactly 4096 leaves out untouched and is returned as is, since those roots equal the values.
	 * Example: (12288, 16384), that is (3, 4), has squared length 102400, root 20480 (5.0),
	 * inverse 819, and out (2457, 3276).
	 */
	public static final int normalize( int[] out, int[] in )
	{
		int length;
		if( (length = (int)((long)in[0] * in[0] >> 12) + (int)((long)in[1] * in[1] >> 12)) != 0 && length != 4096 )
		{
			length = sqrtFixed( length );
			int inverse = fixedDiv( 4096, length );
			out[0] = (int)((long)in[0] * inverse >> 12);
			out[1] = (int)((long)in[1] * inverse >> 12);
		}
		return length;
	}

	public AppNFL2006()
	{
		// Store this game instance statically
		instance = this;
		// initMenu must run first: it alone creates mMusic, which pauseApp, initGame and playMusic
		// call directly.
		initMenu();
		// Initialise the random number generator
		random = new Random();
		// Several fields are assigned twice below (mSpeedSteps, mCurveSteps, mCurveShift,
		// mExtraResourceId, mFontResource, the soft key alternates); the later value is the one
		// that holds.
		mSpeedSteps = 11;
		mFontResource = -1;
		for( int i = 0; i < 4; i++ )
		{
			mSplashImages[i] = -1;
			mSplashColors[i] = 0;
		}
		mSplashIndex = -1;
		mLeftSoftTextAlt = -1;
		mRightSoftTextAlt = -1;
		mLoadProgress = -1;
		// Every group defaults to 127 slots; groups 0 to 26 are then given 1 or 2.
		for( int i = 0; i < 32; i++ )
			mGroupSizes[i] = 127;
		mExtraResourceId = 63;
		mSoundOn = true;
		mCurveSteps = 1;
		mCurveShift = 1;
		mLastRecord = -1;
		mChunkBufferFree = true;
		mSplashTime = 2000;
		// fixedDiv(26214, 26214) is 4096 (1.0), so mBaseSpeed is 27.0 (110592) and passSpeed is
		// 3.5 times that, 387072.
		mBaseSpeed = 27 * fixedDiv( 26214, 26214 );
		mFixedHalf = fixedDiv( 4096, 8192 );
		mSpeedFactorA = fixedDiv( 4096, 16384 );
		passSpeed = mBaseSpeed * 7 >> 1;
		mSpeedFactorB = fixedDiv( 4096, 16384 );
		mLeftSoftText = 259;
		mRightSoftText = 260;
		// Defaults for settings; loadOptions later overwrites the first 64 bytes from the saved
		// record when one of the right size exists.
		settings[0] = 1;
		settings[1] = 1;
		settings[2] = 0;
		settings[3] = 1;
		settings[4] = 1;
		settings[5] = 1;
		settings[6] = 1;
		settings[7] = 1;
		settings[8] = 23;
		settings[9] = 18;
		mDate = 20000101;
		// Six key masks; entries such as 16448 (16384 | 64) and 8208 (8192 | 16) combine two bits.
		mKeyTable[0] = 8;
		mKeyTable[1] = 16448;
		mKeyTable[2] = 512;
		mKeyTable[3] = 2;
		mKeyTable[4] = 8208;
		mKeyTable[5] = 128;
		mGroupSizes[0] = 1;
		mGroupSizes[1] = 1;
		mGroupSizes[2] = 2;
		mGroupSizes[3] = 2;
		mGroupSizes[4] = 1;
		mGroupSizes[5] = 1;
		mGroupSizes[6] = 2;
		mGroupSizes[7] = 1;
		mGroupSizes[8] = 2;
		mGroupSizes[9] = 2;
		mGroupSizes[10] = 1;
		mGroupSizes[11] = 1;
		mGroupSizes[12] = 1;
		mGroupSizes[13] = 1;
		mGroupSizes[14] = 2;
		mGroupSizes[15] = 2;
		mGroupSizes[16] = 1;
		mGroupSizes[17] = 2;
		mGroupSizes[18] = 1;
		mGroupSizes[19] = 2;
		mGroupSizes[20] = 2;
		mGroupSizes[21] = 1;
		mGroupSizes[22] = 2;
		mGroupSizes[23] = 1;
		mGroupSizes[24] = 1;
		mGroupSizes[25] = 1;
		mGroupSizes[26] = 1;
		// Ids pack a size above bit 12 and a file number in the low 12 bits, as getResourceSize
		// and openResource read them; initGame preloads each non-zero one into mResourceData.
		// Slots 4, 5 and 28 to 31 stay 0 and are skipped.
		mResourceIds[0] = 811079;
		mResourceIds[1] = 1474563;
		mResourceIds[2] = 2138116;
		mResourceIds[3] = 1400837;
		mResourceIds[6] = 958537;
		mResourceIds[7] = 2580556;
		mResourceIds[8] = 2728010;
		mResourceIds[9] = 1105995;
		mResourceIds[10] = 1843277;
		mResourceIds[11] = 442446;
		mResourceIds[12] = 294993;
		mResourceIds[13] = 294992;
		mResourceIds[14] = 663631;
		mResourceIds[15] = 2801748;
		mResourceIds[16] = 958536;
		mResourceIds[17] = 368722;
		mResourceIds[18] = 294995;
		mResourceIds[19] = 737366;
		mResourceIds[20] = 737365;
		mResourceIds[21] = 442455;
		mResourceIds[22] = 2580568;
		mResourceIds[23] = 2285658;
		mResourceIds[24] = 1106009;
		mResourceIds[25] = 958557;
		mResourceIds[26] = 3317851;
		mResourceIds[27] = 1106012;
		mSpeedSteps = 15;
		initKeyChars();
		mCurveSteps = 4;
		mCurveShift = 2;
		// All four splash slots are in use, so startApp starts at index 0 and tick shows each for
		// 2000 ms.
		mSplashImages[0] = 64139284;
		mSplashColors[0] = 0;
		mSplashImages[1] = 26484757;
		mSplashColors[1] = 0;
		mSplashImages[2] = 16211991;
		mSplashColors[2] = 0;
		mSplashImages[3] = 1482774;
		mSplashColors[3] = 10528980;
		// Builds the byte-string pools before anything calls allocBuffer, which getStringBytes
		// does during initGame.
		initBuffers();
		mResourceID = 53248001;
		// Read before loadOptions runs, so these start as the defaults 23 and 18 set above.
		mAwayTeam = settings[8];
		mHomeTeam = settings[9];
		maxItems = 32;
		mDivisionCount = 8;
		mExtraResourceId = 354;
		mFrameResource = 1105946;
		mIconResource = 876569;
		mFontResource = 16109576;
		mMusicResource = 18497630;
		mTextWidth = 440;
		mLeftSoftTextAlt = 259;
		mRightSoftTextAlt = 260;
		mCanStartGame = true;
	}

	/**
	 * Shows the in-game pause menu when a match is active, stops the looped music and sends event
	 * 6 to the last entry of the active list; startApp sends event 7 to it on resume.
	 */
	protected final void pauseApp()
	{
		if( activeScreen != null )
			activeScreen.showPauseMenu( 308 );
		mMusic.stopLooped();

		Container s = null;
		if( mActiveSprites != null && mActiveSprites.size != 0 )
			s = (Container)mActiveSprites.getLast();

		if( s != null )
			s.handleEvent( s, 6, null, 0 );
	}

	/**
	 * Runs once, from the first updateSprites, while the splash shows. Each stage ends with a new
	 * mLoadProgress and a yieldFrame so the loading bar repaints, and each mbRunning check lets a
	 * quit during loading end the sequence early. An exception inside the try silently skips the
	 * rest of that block.
	 */
	protected final void initGame()
	{
		if( !mbRunning )
			return;

		// Load all the required data
		loadGameData();

		if( !mbRunning )
			return;

		mSoundAvailable = true;
		if( !mMusic.vibrate( 1 ) )
			mSoundAvailable = false;

		if( !mbRunning )
			return;

		mLoadProgress = 20;
		yieldFrame();

		if( !mbRunning )
			return;

		loadTables();

		if( !mbRunning )
			return;

		mLoadProgress = 40;
		yieldFrame();
		mTitleTextId = 131;
		// Kept as a pooled byte string; getStringBytes reads data, so loadGameData must have run
		// before this line.
		rosterUrl = getStringBytes( 146 );
		if( height > 160 )
			mLargeFontResource = 23621639;
		else
			mLargeFontResource = 0;

		if( !mbRunning )
			return;

		try
		{
			int[] keyFlags = new int[14];

			if( !mbRunning )
				return;

			loadFonts();

			if( !mbRunning )
				return;

			mLoadProgress = 50;
			yieldFrame();

			if( !mbRunning )
				return;

			// Single-bit key masks used while selectFlagsA is in effect; setFlagTable and
			// selectFlagsB further down replace them with the combined table.
			mFlagMaskB = 20;
			mFlagMaskA = new int[mFlagMaskB];
			mFlagMaskA[0] = 1;
			mFlagMaskA[1] = 2;
			mFlagMaskA[2] = 4;
			mFlagMaskA[3] = 8;
			mFlagMaskA[4] = 16;
			mFlagMaskA[5] = 32;
			mFlagMaskA[6] = 64;
			mFlagMaskA[7] = 128;
			mFlagMaskA[8] = 256;
			mFlagMaskA[9] = 512;
			mFlagMaskA[10] = 131072;
			mFlagMaskA[11] = 262144;
			mFlagMaskA[12] = 524288;
			mFlagMaskA[13] = 2048;
			mFlagMaskA[14] = 1024;
			mFlagMaskA[15] = 4096;
			mFlagMaskA[16] = 8192;
			mFlagMaskA[17] = 16384;
			mFlagMaskA[18] = 32768;
			mFlagMaskA[19] = 65536;
			selectFlagsA();

			// Soft key labels
			if( mBar != null )
			{
				// width << 11 is half the screen width in 20.12 fixed point, and 8192 adds two
				// pixels to the font height. mRightText takes the left half and mLeftText the
				// right half, both on the bottom edge.
				int halfWidth = width << 11;
				int textHeight = mBar.sizeY + 8192;
				if( mRightText == null )
				{
					mRightText = new WrappedText( mBar );
					if( mRightText != null )
					{
						mRightText.getWeight( 0 );
						mRightText.setSize( halfWidth, textHeight, 0 );
						mRightText.setPosition( 0, (height << 12) - textHeight, 0 );
						mRightText.align = 0;
						mRightText.vAlign = 1;
					}
				}
				if( mLeftText == null )
				{
					mLeftText = new WrappedText( mBar );
					if( mLeftText != null )
					{
						mLeftText.getWeight( 0 );
						mLeftText.setSize( halfWidth, textHeight, 0 );
						mLeftText.setPosition( halfWidth, (height << 12) - textHeight, 0 );
						mLeftText.align = 2;
						mLeftText.vAlign = 1;
					}
				}
			}
			mTransitionFramePassed = false;

			if( !mbRunning )
				return;

			mLoadProgress = 55;
			yieldFrame();
			// Combined entries let either of two keys give the same flag, as 65792 = 65536 | 256
			// and 393216 = 262144 | 131072.
			keyFlags[0] = 1;
			keyFlags[1] = 2;
			keyFlags[2] = 65792;
			keyFlags[3] = 8;
			keyFlags[4] = 8208;
			keyFlags[5] = 4128;
			keyFlags[6] = 16448;
			keyFlags[7] = 128;
			keyFlags[8] = 32772;
			keyFlags[9] = 512;
			keyFlags[10] = 393216;
			keyFlags[11] = 524288;
			keyFlags[12] = 2048;
			keyFlags[13] = 1024;
			setFlagTable( keyFlags, 14 );
			selectFlagsB();
			// With the defaults both ratios are 110592 over 1024 in fixed point, 442368 (108.0).
			mSpeedRatioA = fixedDiv( mBaseSpeed, mSpeedFactorA );
			mSpeedRatioB = fixedDiv( mBaseSpeed, mSpeedFactorB );

			if( !mbRunning )
				return;

			loadOptions();

			if( !mbRunning )
				return;

			mLoadProgress = 60;
			yieldFrame();

			if( !mbRunning )
				return;

			// Progress goes up by one per slot, from 60 to 92 across the 32 slots, so the bar
			// moves while resources load.
			for( int i = 0; i < 32; i++ )
			{
				if( !mbRunning )
					return;
				mLoadProgress++;
				yieldFrame();
				if( mResourceIds[i] != 0 )
				{
					// Upper bits of the id hold the resource size
					int size = mResourceIds[i] >> 12;
					InputStream stream = openResource( mResourceIds[i] );
					mResourceData[i] = new byte[size];
					stream.read( mResourceData[i], 0, size );
					stream.close();
				}
			}
		}
		catch( Exception e )
		{}

		if( !mbRunning )
			return;

		mLoadProgress = 95;
		yieldFrame();

		if( !mbRunning )
			return;

		// Created last, once all data is loaded, with the title text.
		requestThread = new ServerRequestThread( getString( mTitleTextId ) );
	}

	/**
	 * With showMessage it only pushes a one-line message screen. Otherwise it drops the game
	 * tables and roster, pushes the main menu and starts the music; when resumingSave is set, a
	 * two-choice prompt worded by seasonMode is pushed over it. Pushed screens reach the display
	 * through the pending queue on later frames.
	 */
	public final void showMenu( boolean showMessage )
	{
		// Captured before anything below runs.
		boolean prompt = resumingSave;
		boolean hs = seasonMode;

		if( showMessage )
		{
			ListScreen2 sl;
			(sl = new ListScreen2( 438, null, null )).addLabelResource( 261, -1 );
			pushSprite( sl );
			return;
		}

		unloadTables();
		unloadRoster();

		GameMenu rs = new GameMenu( 811079 );
		pushSprite( rs );

		mbLoading = false;
		playMusic( mMusicResource );

		if( prompt )
		{
			ListScreen2 sl;
			if( hs )
				sl = new ListScreen2( 337, null, rs );
			else
				sl = new ListScreen2( 336, null, rs );

			sl.addLabelResource( 297, 1 );
			sl.addLabelResource( 298, 2 );
			pushSprite( sl );
		}
	}

	/**
	 * Returns null for a type of 32 or more; getWeight(0) is called once on the new team before it
	 * is returned.
	 */
	public final Team createTeam( int type )
	{
		if( type >= 32 )
			return null;

		Team t;
		(t = new Team( type, -1 )).getWeight( 0 );
		return t;
	}

	public final void setLevel( int home, int away, boolean playoffs )
	{
		// Team choices are stored in settings only outside season and demo mode. The game itself
		// starts one frame later, through mbTransition.
		if( !seasonMode && !mDemoMode )
		{
			settings[9] = (byte)home;
			settings[8] = (byte)away;
		}

		mHomeTeam = home;
		mAwayTeam = away;
		mPlayoffGame = playoffs;

		mbLoading = true;
		clearSprites();
		if( mMusic != null )
			mMusic.stopLooped();
		// showGameOver clears mCanStartGame, so when the transition fires, onEvent(10) creates no
		// play screen.
		if( ready && !mDemoMode )
			showGameOver();

		mbTransition = true;
	}

	public final void showTeamScreen( int team )
	{
		mbLoading = true;
		clearSprites();
		pushSprite( new BattleScreen( 958537, team ) );
		mbLoading = false;
	}

	public final void showHighlights( Team team )
	{
		pushSprite( new ListScreen( 2801748, team.ownerIndex, true ) );
	}

	/**
	 * Merges source's best players into the combined team to, creating it (owner 23 in mode 1,
	 * else 18) with its own scores and slot names when to is null. Each source slot is scored and
	 * placed in the first slot of its group range whose score it beats, ties broken by a random
	 * bit; the marked slots then copy the source player's data and stats, and source's play data
	 * is released. Returns the combined team.
	 */
	public final Team mergeAllStars( Team to, Team from, int mode )
	{
		Team source = from;
		Team t = to;

		// Skip if combining with another combined team
		if( source.ownerIndex != 18 && source.ownerIndex != 23 )
		{
			int[] scores;
			if( t == null )
			{
				if( mode == 1 )
					t = new Team( 23, -1 );
				else
					t = new Team( 18, -1 );

				t.getWeight( 0 );
				t.computeRatings( true, true );
				// Scores come from playScore, plus tackling and power for defensive roles, a 20.12
				// per-attempt average for group 24 and a stat for group 23. Example: 45 over 10
				// attempts adds (45 << 12) / 10 = 18432 (4.5).
				scores = t.playData.sortScores;
				for( int i = t.playData.count - 1; i >= 0; i-- )
				{
					scores[i] = t.playScore( i );
					if( t.isDefRole( i ) )
						scores[i] += t.tackling[i] + t.power[i];

					short attempts;
					if( t.playData.slotGroup[i] == 24 && t.stats[i][0] != 0 && (attempts = t.stats[i][0]) != 0 )
						scores[i] += (t.stats[i][1] << 12) / attempts;
					if( t.playData.slotGroup[i] == 23 )
						scores[i] += t.stats[i][2];

					copyCString( t.playData.nameBytes[i], t.teamName, 16 );
				}
			}
			else
				scores = t.playData.sortScores;

			source.computeRatings( true, true );

			int groupMin = 0;
			int lastGroup = -1;
			int groupMax = 0;
			// Replacement table; negative values name the source slot
			int[] order = new int[source.playData.count];
			for( int i = 0; i < source.playData.count; i++ )
				order[i] = i;

			for( int i = 0; i < source.playData.count; i++ )
			{
				int group = source.playData.slotGroup[i];
				if( lastGroup != group )
				{
					lastGroup = group;
					groupMin = i;
					// A new group starts at the first slot whose group differs from the one before
					// and spans mGroupSizes[group] slots.
					groupMax = i + mGroupSizes[group];
				}

				int score = source.playScore( i );
				if( source.isDefRole( i ) )
					score += source.tackling[i] + source.power[i];

				short attempts;
				if( source.playData.slotGroup[i] == 24 && source.stats[i][0] != 0 && (attempts = source.stats[i][0]) != 0 )
					score += (source.stats[i][1] << 12) / attempts;
				if( source.playData.slotGroup[i] == 23 )
					score += source.stats[i][2];

				int j = groupMin;
				while( j < groupMax )
				{
					if( source.playData.slotGroup[i] != t.playData.slotGroup[j]
							|| score <= scores[j] && (score != scores[j] || (random.nextInt() & 1) == 0) )
					{
						j++;
						continue;
					}
					scores[j] = score;
					for( int k = groupMax - j - 1; k > 0; k-- )
						order[groupMin + k] = order[groupMin + k - 1];
					// Stored as -(i + 1) so source slot 0 is still negative; the copy loop
					// recovers i with abs(order + 1).
					order[j] = -(i + 1);
					break;
				}
			}

			// Copy the replacements
			for( int i = 0; i < source.playData.count; i++ )
			{
				if( order[i] < 0 )
				{
					int j = abs( order[i] + 1 );
					copyCString( t.playData.extraData[i], source.playData.extraData[j], 16 );
					t.playData.slotId[i] = source.playData.slotId[j];
					// Copies up to 4 bytes of source's team name into the slot's name field.
					copyCString( t.playData.nameBytes[i], source.teamName, 4 );
					t.playData.attrH[i] = source.playData.attrH[j];
					t.playData.attrI[i] = source.playData.attrI[j];
					t.playData.attrJ[i] = source.playData.attrJ[j];
					t.playData.attrK[i] = source.playData.attrK[j];
					t.playData.attrL[i] = source.playData.attrL[j];
					t.playData.attrM[i] = source.playData.attrM[j];
					t.playData.attrN[i] = source.playData.attrN[j];
					t.playData.attrO[i] = source.playData.attrO[j];
					for( int k = 0; k < 10; k++ )
						t.stats[i][k] = source.stats[j][k];
				}
			}

			// source's play data is released here, so callers must not expect it to stay loaded.
			source.releasePlayData();
		}
		return t;
	}

	public final void recordResult( int result )
	{
		mTeamValues[mTeamIndex] = result;
	}

	/**
	 * Forces the next paintGame to redraw every active sprite from the bottom.
	 */
	public final void refreshDisplay()
	{
		mNextRender = true;
	}

	public final void loadSave()
	{
		// The record for the current mode (2 normal, 5 roster, 8 season) holds home and then
		// away as little-endian ints in its last 8 bytes.
		RecordStore rs = null;
		byte[] record = new byte[8];
		int size = 0;
		int slot;
		if( rosterMode )
			slot = 5;
		else if( seasonMode )
			slot = 8;
		else
			slot = 2;

		try
		{
			rs = RecordStore.openRecordStore( "savegame.sav", false );
		}
		catch( Exception _e )
		{}
		try
		{
			size = rs.getRecord( slot, record, 0 );
		}
		catch( Exception _e )
		{}

		// Read both integers backwards from the end of the record
		int away = (record[--size] & 0xff) << 24 | (record[--size] & 0xff) << 16
				| (record[--size] & 0xff) << 8 | (record[--size] & 0xff) << 0;
		int home = (record[--size] & 0xff) << 24 | (record[--size] & 0xff) << 16
				| (record[--size] & 0xff) << 8 | (record[--size] & 0xff) << 0;

		try
		{
			rs.closeRecordStore();
		}
		catch( Exception _e )
		{}

		mTeamValues[mTeamIndex] = 0;
		setLevel( home, away, false );
	}

	public final void showOptionsMenu( Container parent )
	{
		ListScreen2 sl;
		(sl = new ListScreen2( 103, null, parent )).addLabelResource( 160, 0 );
		sl.addLabelResource( 57, 1 );
		sl.addLabelResource( 162, 2 );
		sl.addLabelResource( 403, 3 );
		sl.addLabelResource( 63, 4 );
		sl.addLabelResource( 165, 5 );
		sl.addLabelResource( 166, 6 );
		sl.addLabelResource( 168, 7 );
		pushSprite( sl );
	}

	/**
	 * Builds a stat table for one position category (mode 0 to 7) over count teams and pushes it
	 * as a PagedListView, or a message screen when no player qualifies. Each row holds cols ints:
	 * slot index, team owner, then stats, with ratios in 20.12 fixed point.
	 */
	public final void buildStatRows( Team src[], int count, int mode )
	{
		int[] columns = null;
		Roster repl = new Roster();
		int slotsPerTeam = 0;
		int cols = 0;
		int av = 0;
		int listFlags = 0;
		repl.copyCount = new Integer( 0 );

		// Cases 3 and 6 fall through into 4 and 7 to share their slot counts; the cols == 0 checks
		// keep the columns already set by the case above.
		switch( mode )
		{
			case 0:
				slotsPerTeam = mGroupSizes[0];
				cols = 8;
				listFlags = 4;
				(columns = new int[8])[0] = 160;
				columns[1] = 159;
				columns[2] = 169;
				columns[3] = 170;
				columns[4] = 171;
				columns[5] = 172;
				columns[6] = 173;
				columns[7] = 174;
				break;
			case 1:
				slotsPerTeam = mGroupSizes[0] + mGroupSizes[1] + mGroupSizes[2];
				cols = 6;
				listFlags = 16;
				(columns = new int[6])[0] = 57;
				columns[1] = 159;
				columns[2] = 175;
				columns[3] = 176;
				columns[4] = 177;
				columns[5] = 178;
				break;
			case 2:
				slotsPerTeam = mGroupSizes[1] + mGroupSizes[2] + mGroupSizes[3] + mGroupSizes[4] + mGroupSizes[5] + mGroupSizes[6];
				cols = 6;
				listFlags = 16;
				(columns = new int[6])[0] = 162;
				columns[1] = 159;
				columns[2] = 179;
				columns[3] = 180;
				columns[4] = 181;
				columns[5] = 182;
				break;
			case 3:
				cols = 4;
				listFlags = 0;
				(columns = new int[4])[0] = 403;
				columns[1] = 159;
				columns[2] = 183;
				columns[3] = 184;
			case 4:
				slotsPerTeam = mGroupSizes[19] + mGroupSizes[20] + mGroupSizes[12] + mGroupSizes[13] + mGroupSizes[14]
						+ mGroupSizes[15] + mGroupSizes[16] + mGroupSizes[17] + mGroupSizes[18] + mGroupSizes[21] + mGroupSizes[22];
				if( cols == 0 )
				{
					cols = 6;
					listFlags = 16;
					(columns = new int[6])[0] = 63;
					columns[1] = 159;
					columns[2] = 185;
					columns[3] = 186;
					columns[4] = 187;
					columns[5] = 188;
				}
				break;
			case 5:
				slotsPerTeam = mGroupSizes[26] + mGroupSizes[25];
				cols = 6;
				listFlags = 16;
				(columns = new int[6])[0] = 165;
				columns[1] = 159;
				columns[2] = 189;
				columns[3] = 190;
				columns[4] = 191;
				columns[5] = 192;
				break;
			case 6:
				cols = 5;
				listFlags = 4;
				(columns = new int[5])[0] = 166;
				columns[1] = 159;
				columns[2] = 193;
				columns[3] = 194;
				columns[4] = 195;
			case 7:
				slotsPerTeam = mGroupSizes[23] + mGroupSizes[24];
				if( cols == 0 )
				{
					cols = 7;
					listFlags = 0;
					(columns = new int[7])[0] = 168;
					columns[1] = 159;
					columns[2] = 196;
					columns[3] = 197;
					columns[4] = 198;
					columns[5] = 199;
					columns[6] = 200;
				}
				break;
			default:
				break;
		}

		int total;
		// Rows past slotsPerTeam * count are dropped by the av < total check below.
		int[] stats = new int[(total = slotsPerTeam * count) * cols];
		for( int t = 0; t < count; t++ )
		{
			Team team;
			int id = (team = src[t]).ownerIndex;
			Roster roster;
			// Teams without loaded play data use the shared temporary roster repl, loaded for that
			// team's owner.
			if( team.playData == null )
			{
				roster = repl;
				repl.ownerIndex = team.ownerIndex;
				roster.getWeight( 0 );
			}
			else
				roster = team.playData;

			for( int i = 0; i < roster.count; i++ )
			{
				int type = roster.slotGroup[i];
				int include = 0;
				switch( mode )
				{
					case 0:
						include = type == 0 ? 1 : 0;
						break;
					case 1:
						include = type >= 0 && type <= 2 ? 1 : 0;
						break;
					case 2:
						include = type >= 1 && type <= 6 ? 1 : 0;
						break;
					case 3:
						include = type >= 12 && type <= 22 ? 1 : 0;
						break;
					case 4:
						include = type >= 12 && type <= 22 ? 1 : 0;
						break;
					case 5:
						// A slot counts when either its group or its slotFlagF is 25 or 26.
						if( (include = (type == 26 ? 1 : 0) | (type == 25 ? 1 : 0)) == 0 )
						{
							int type2;
							include = ((type2 = roster.slotFlagF[i]) == 26 ? 1 : 0) | (type2 == 25 ? 1 : 0);
						}
						break;
					case 6:
						include = (type == 23 ? 1 : 0) | (type == 24 ? 1 : 0);
						break;
					case 7:
						include = (type == 23 ? 1 : 0) | (type == 24 ? 1 : 0);
						break;
					default:
						break;
				}

				if( include != 0 && av < total )
				{
					int off = av * cols;
					stats[off + 0] = i;
					stats[off + 1] = id;
					switch( mode )
					{
						case 0:
							stats[off + 3] = team.stats[i][3];
							stats[off + 4] = team.stats[i][4];
							stats[off + 5] = team.stats[i][5];
							stats[off + 6] = team.stats[i][6];
							stats[off + 7] = team.stats[i][7];
							stats[off + 2] = team.playRating( i );
							break;
						case 1:
							stats[off + 2] = team.stats[i][0];
							stats[off + 3] = team.stats[i][1];
							stats[off + 5] = team.stats[i][2];
							// Example: 30 and 12 give (30 << 12) / 12 = 10240, that is 2.5; a zero
							// divisor leaves the column at 0.
							if( stats[off + 3] != 0 )
								stats[off + 4] = (stats[off + 2] << 12) / stats[off + 3];
							break;
						case 2:
							stats[off + 2] = team.stats[i][3];
							stats[off + 3] = team.stats[i][4];
							stats[off + 5] = team.stats[i][5];
							if( stats[off + 3] != 0 )
								stats[off + 4] = (stats[off + 2] << 12) / stats[off + 3];
							break;
						case 3:
							stats[off + 2] = team.stats[i][0];
							stats[off + 3] = team.stats[i][1];
							break;
						case 4:
							stats[off + 2] = team.stats[i][2];
							stats[off + 3] = team.stats[i][3];
							stats[off + 5] = team.stats[i][4];
							if( stats[off + 2] != 0 )
								stats[off + 4] = (stats[off + 3] << 12) / stats[off + 2];
							break;
						case 5:
							stats[off + 2] = team.stats[i][6];
							stats[off + 3] = team.stats[i][7];
							stats[off + 5] = team.stats[i][8];
							if( stats[off + 3] != 0 )
								stats[off + 4] = (stats[off + 2] << 12) / stats[off + 3];
							break;
						case 6:
							stats[off + 3] = team.stats[i][0];
							stats[off + 4] = team.stats[i][1];
							if( stats[off + 3] != 0 )
								stats[off + 2] = (stats[off + 4] << 12) / stats[off + 3];
							break;
						case 7:
							stats[off + 2] = team.stats[i][2];
							stats[off + 3] = team.stats[i][3];
							stats[off + 4] = team.stats[i][4];
							stats[off + 5] = team.stats[i][5];
							// Three times column 2 plus column 4.
							stats[off + 6] = stats[off + 2] * 3 + stats[off + 4];
							break;
						default:
							break;
					}
					av++;
				}
			}
		}

		if( av != 0 )
		{
			PagedListView pls = new PagedListView( columns, stats, cols, av, 0, listFlags, null );
			pls.flags |= 0x1000;
			pushSprite( pls );
		}
		else
		{
			ListScreen2 sl;
			(sl = new ListScreen2( 428, null, null )).addLabelResource( 327, -1 );
			pushSprite( sl );
		}

		// Release the temporary roster
		if( repl.extraData != null )
		{
			// Clears the first 40 entries before dropping the array.
			for( int i = 0; i < 40; i++ )
				repl.extraData[i] = null;
			repl.extraData = null;
		}
		repl.copyCount = null;
	}

	public final void showSettingsMenu( Container parent )
	{
		ListScreen2 sl;
		(sl = new ListScreen2( 103, null, parent )).addLabelResource( 400, 1 );
		sl.addLabelResource( 401, 2 );
		sl.addLabelResource( 402, 3 );
		sl.addLabelResource( 403, 4 );
		sl.addLabelResource( 407, 5 );
		sl.addLabelResource( 406, 6 );
		sl.addLabelResource( 405, 7 );
		sl.addLabelResource( 259, -1 );
		pushSprite( sl );
	}

	/**
	 * Parses text rows of the form name:field#field, rows split by ',' and fields by ':' or '#',
	 * and shows them in a PagedListView whose columns are chosen by the mode field. Field k of row
	 * j starts after that row's (k + 1)th separator. Up to 20 rows and 50 fields fit the arrays.
	 */
	public final void parseRecords( byte _data[] )
	{
		int fields[][] = new int[20][50];
		int lineStart[] = new int[20];

		// An empty buffer shows a message screen instead.
		if( _data[0] == 0 )
		{
			ListScreen2 sl;
			(sl = new ListScreen2( 428, null, null )).addLabelResource( 259, -1 );
			pushSprite( sl );
			return;
		}

		int limit = findNullTerminator( _data, 0 );
		int[] columns = null;
		int listFlags = 0;
		int cols = 0;
		int field = 0;
		int lines = 0;

		lineStart[0] = 0;
		for( int slot = 0; slot < limit; slot++ )
		{
			// Sub-entry
			if( _data[slot] == ':' )
			{
				// Separators are overwritten with 0 so each name and field reads as its own
				// zero-terminated string; ',' is left in place.
				_data[slot] = 0;
				fields[lines][field] = slot + 1;
				field++;
			}
			// Line terminator
			else if( _data[slot] == ',' )
			{
				lines++;
				field = 0;
				lineStart[lines] = slot + 1;
			}
			else if( _data[slot] == '#' )
			{
				_data[slot] = 0;
				fields[lines][field] = slot + 1;
				field++;
			}
		}
		// The last row has no trailing ',' but still counts. Example: "Ann:5#7" gives one row
		// named Ann with fields starting at offsets 4 and 6.
		lines++;

		switch( mode )
		{
			case 0:
				cols = 6;
				listFlags = 0;
				(columns = new int[6])[0] = 400;
				columns[1] = 159;
				columns[2] = 136;
				columns[3] = 137;
				columns[4] = 145;
				columns[5] = 200;
				break;
			case 1:
				cols = 8;
				listFlags = 32;
				(columns = new int[8])[0] = 401;
				columns[1] = 159;
				columns[2] = 172;
				columns[3] = 171;
				columns[4] = 170;
				columns[5] = 140;
				columns[6] = 173;
				columns[7] = 174;
				break;
			case 2:
				cols = 6;
				listFlags = 16;
				(columns = new int[6])[0] = 402;
				columns[1] = 159;
				columns[2] = 175;
				columns[3] = 176;
				columns[4] = 177;
				columns[5] = 178;
				break;
			case 3:
				cols = 10;
				listFlags = 0;
				(columns = new int[10])[0] = 403;
				columns[1] = 159;
				columns[2] = 136;
				columns[3] = 137;
				columns[4] = 145;
				columns[5] = 200;
				columns[6] = 184;
				columns[7] = 174;
				columns[8] = 143;
				columns[9] = 178;
				break;
			case 4:
				cols = 8;
				listFlags = 64;
				(columns = new int[8])[0] = 407;
				columns[1] = 159;
				columns[2] = 198;
				columns[3] = 199;
				columns[4] = 196;
				columns[5] = 197;
				columns[6] = 140;
				columns[7] = 200;
				break;
			case 5:
				cols = 5;
				listFlags = 16;
				(columns = new int[5])[0] = 166;
				columns[1] = 159;
				columns[2] = 195;
				columns[3] = 194;
				columns[4] = 193;
				break;
			case 6:
				cols = 6;
				listFlags = 16;
				(columns = new int[6])[0] = 165;
				columns[1] = 159;
				columns[2] = 189;
				columns[3] = 190;
				columns[4] = 191;
				columns[5] = 192;
				break;
			default:
				break;
		}

		int[] stats = new int[cols * lines];
		String strings[] = new String[lines];
		for( int j = 0; j < lines; j++ )
		{
			int last = j * cols;
			// Copy in name
			strings[j] = new String( _data, lineStart[j], findNullTerminator( _data, lineStart[j] ) );
			stats[last + 0] = j;
			// Field 34 is the presence test: rows without it get zeros in every stat column.
			if( fields[j][34] != 0 )
			{
				stats[last + 1] = Integer.parseInt( new String( _data, fields[j][34], findNullTerminator( _data, fields[j][34] ) ) );
				switch( mode )
				{
					case 0:
						stats[last + 2] = Integer.parseInt( new String( _data, fields[j][1], findNullTerminator( _data, fields[j][1] ) ) );
						stats[last + 3] = Integer.parseInt( new String( _data, fields[j][2], findNullTerminator( _data, fields[j][2] ) ) );
						stats[last + 4] = Integer.parseInt( new String( _data, fields[j][3], findNullTerminator( _data, fields[j][3] ) ) );
						stats[last + 5] = Integer.parseInt( new String( _data, fields[j][4], findNullTerminator( _data, fields[j][4] ) ) );
						break;
					case 1:
						stats[last + 2] = Integer.parseInt( new String( _data, fields[j][3], findNullTerminator( _data, fields[j][3] ) ) );
						stats[last + 3] = Integer.parseInt( new String( _data, fields[j][5], findNullTerminator( _data, fields[j][5] ) ) );
						stats[last + 4] = Integer.parseInt( new String( _data, fields[j][6], findNullTerminator( _data, fields[j][6] ) ) );
						stats[last + 5] = Integer.parseInt( new String( _data, fields[j][7], findNullTerminator( _data, fields[j][7] ) ) );
						stats[last + 6] = Integer.parseInt( new String( _data, fields[j][8], findNullTerminator( _data, fields[j][8] ) ) );
						stats[last + 7] = Integer.parseInt( new String( _data, fields[j][9], findNullTerminator( _data, fields[j][9] ) ) );
						break;
					case 2:
						stats[last + 2] = Integer.parseInt( new String( _data, fields[j][2], findNullTerminator( _data, fields[j][2] ) ) );
						stats[last + 3] = Integer.parseInt( new String( _data, fields[j][10], findNullTerminator( _data, fields[j][10] ) ) );
						stats[last + 4] = Integer.parseInt( new String( _data, fields[j][11], findNullTerminator( _data, fields[j][11] ) ) );
						stats[last + 5] = Integer.parseInt( new String( _data, fields[j][12], findNullTerminator( _data, fields[j][12] ) ) );
						break;
					case 3:
						stats[last + 2] = Integer.parseInt( new String( _data, fields[j][13], findNullTerminator( _data, fields[j][13] ) ) );
						stats[last + 3] = Integer.parseInt( new String( _data, fields[j][14], findNullTerminator( _data, fields[j][14] ) ) );
						stats[last + 4] = Integer.parseInt( new String( _data, fields[j][15], findNullTerminator( _data, fields[j][15] ) ) );
						stats[last + 5] = Integer.parseInt( new String( _data, fields[j][16], findNullTerminator( _data, fields[j][16] ) ) );
						stats[last + 6] = Integer.parseInt( new String( _data, fields[j][17], findNullTerminator( _data, fields[j][17] ) ) );
						stats[last + 7] = Integer.parseInt( new String( _data, fields[j][18], findNullTerminator( _data, fields[j][18] ) ) );
						stats[last + 8] = Integer.parseInt( new String( _data, fields[j][19], findNullTerminator( _data, fields[j][19] ) ) );
						stats[last + 9] = Integer.parseInt( new String( _data, fields[j][20], findNullTerminator( _data, fields[j][20] ) ) );
						break;
					case 4:
						stats[last + 2] = Integer.parseInt( new String( _data, fields[j][22], findNullTerminator( _data, fields[j][22] ) ) );
						stats[last + 3] = Integer.parseInt( new String( _data, fields[j][21], findNullTerminator( _data, fields[j][21] ) ) );
						stats[last + 4] = Integer.parseInt( new String( _data, fields[j][24], findNullTerminator( _data, fields[j][24] ) ) );
						stats[last + 5] = Integer.parseInt( new String( _data, fields[j][23], findNullTerminator( _data, fields[j][23] ) ) );
						stats[last + 6] = Integer.parseInt( new String( _data, fields[j][25], findNullTerminator( _data, fields[j][25] ) ) );
						stats[last + 7] = Integer.parseInt( new String( _data, fields[j][26], findNullTerminator( _data, fields[j][26] ) ) );
						break;
					case 5:
						stats[last + 2] = Integer.parseInt( new String( _data, fields[j][27], findNullTerminator( _data, fields[j][27] ) ) );
						stats[last + 3] = Integer.parseInt( new String( _data, fields[j][29], findNullTerminator( _data, fields[j][29] ) ) );
						stats[last + 4] = Integer.parseInt( new String( _data, fields[j][30], findNullTerminator( _data, fields[j][30] ) ) );
						break;
					case 6:
						stats[last + 2] = Integer.parseInt( new String( _data, fields[j][31], findNullTerminator( _data, fields[j][31] ) ) );
						stats[last + 3] = Integer.parseInt( new String( _data, fields[j][28], findNullTerminator( _data, fields[j][28] ) ) );
						stats[last + 4] = Integer.parseInt( new String( _data, fields[j][32], findNullTerminator( _data, fields[j][32] ) ) );
						stats[last + 5] = Integer.parseInt( new String( _data, fields[j][33], findNullTerminator( _data, fields[j][33] ) ) );
						break;
					default:
						break;
				}
			}
			// No stats exist
			else
			{
				for( int slot = 1; slot < cols; slot++ )
					stats[last + slot] = 0;
			}
		}
		pushSprite( new PagedListView( columns, stats, cols, lines, 0, listFlags, strings ) );
	}

	/**
	 * Clears mCanStartGame before showing the message, which stops a pending transition from
	 * creating the play screen.
	 */
	public final void showGameOver()
	{
		mCanStartGame = false;
		ListScreen2 sl;
		(sl = new ListScreen2( 436, null, null )).addLabelResource( 327, -1 );
		pushSprite( sl );
	}

	// Creates the music player.
	public final void initMenu()
	{
		mMusic = new MusicPlayer();
	}

	/**
	 * Handles app-level events: 1001 removes the ticker and clock panel and forgets the play
	 * screen, 1200 starts a demo match, 10 creates the play screen, and 4 with either quit bit
	 * ends the loop while a splash shows.
	 */
	public final void onEvent( AppNFL2006 midlet, int nEventID, Object scene, int data )
	{
		if( nEventID == 1001 )
		{
			if( ticker != null )
			{
				removeItem( ticker );
				ticker = null;
			}
			if( clockPanel != null )
			{
				removeItem( clockPanel );
				clockPanel = null;
			}
			activeScreen = null;
			return;
		}
		if( nEventID == 1200 )
		{
			// Pick two different random teams
			mDemoMode = true;
			mAutoTeams = true;
			rosterMode = false;
			// Each pick is abs(nextInt()) % maxItems, 0 to 31 with 32 teams; the loop repeats
			// until the second pick differs from the first.
			int first = abs( random.nextInt() ) % maxItems;
			int second;
			while( (second = abs( random.nextInt() ) % maxItems) == first )
			{}
			setLevel( first, second, false );
			return;
		}
		if( nEventID == 10 && mCanStartGame )
		{
			// Cleared first so updateSprites stops counting transition frames.
			mbTransition = false;
			activeScreen = new PlayScreen( mHomeTeam, mAwayTeam, mPlayoffGame );
			mbLoading = false;
			if( activeScreen != null )
			{
				pushSprite( activeScreen );
				return;
			}
		}
		else if( nEventID == 4 && (data == 262144 || data == 131072) && mSplashTime > 0 )
		{
			try
			{
				mbRunning = false;
				return;
			}
			catch( Exception e )
			{
				System.out.println( "Error closing off the top splash screen" );
				e.printStackTrace();
				return;
			}
		}
	}

	/**
	 * selectFlagsA and selectFlagsB only swap which table updateKeys walks; neither resets the
	 * held-key state, which setFlagTable does.
	 */
	public final void selectFlagsA()
	{
		mFlagCan = mFlagMaskA;
		mFlagCount = mFlagMaskB;
	}

	public final void selectFlagsB()
	{
		mFlagCan = mFlagMaskC;
		mFlagCount = mFlagMaskCount;
	}

	// Register the flags
	public final void setFlagTable( int[] newTable, int count )
	{
		// The table is kept by reference, so later changes to newTable show through.
		mFlagMaskC = newTable;
		mFlagMaskCount = count;
		// Reset button flags
		mFlagMaskN = 0;
		mKeyPressed = 0;
	}

	/**
	 * Stops both music channels and drops the player; run calls this itself when the loop ends
	 * without mbQuit.
	 */
	protected final void destroyApp( boolean unconditional ) throws MIDletStateChangeException
	{
		if( mMusic != null )
		{
			mMusic.stopTrack();
			mMusic.stopLooped();
			mMusic = null;
		}
	}

	/**
	 * The game thread's body. Each pass sleeps 20 ms, then, when mDrawing shows no paint is under
	 * way, measures frameTime, has the canvas process keys and calls tick; the repaint is then
	 * forced through serviceRepaints, so ticking and painting take turns. When mbRunning drops, it
	 * ends the MIDlet itself unless mbQuit is set.
	 */
	public final void run()
	{
		mDrawing = true;
		mCanvas.repaint();
		mCanvas.serviceRepaints();

		while( mbRunning )
		{
			try
			{
				Thread.sleep( 20L );

				if( mDrawing )
				{
					// Cleared during the tick so a repaint arriving meanwhile skips paintGame.
					mDrawing = false;

					// updateSprites clamps this value to 500 ms.
					frameTime = (int)(System.currentTimeMillis() - lastFrame);
					lastFrame = System.currentTimeMillis();

					// Process key inputs and fire any dependant events to the sprites
					mCanvas.processKeys();
					tick( frameTime );
					mDrawing = true;
				}

				mCanvas.repaint();
				mCanvas.serviceRepaints();
			}
			catch( Exception e )
			{
				// A frame that threw still ends, so the next one ticks and paints again.
				mDrawing = true;
			}
		}

		// If the game exits by setting running to false we need to call destroyApp() ourselves.
		if( !mbQuit )
		{
			try
			{
				destroyApp( true );
				notifyDestroyed();
				return;
			}
			catch( Exception _e )
			{
				return;
			}
		}
	}

	/**
	 * Loads the text data used by the game.
	 */
	public final void loadGameData()
	{
		// The array is sized from the id's size bits, or by measuring the stream when they are
		// zero.
		data = new byte[getResourceSize( mResourceID )];

		// Open the stream and read the data in
		InputStream is;
		if( (is = openResource( mResourceID )) != null )
		{
			try
			{
				is.read( data );
				is.close();
				return;
			}
			catch( Exception _e )
			{
				return;
			}
		}
	}

	/**
	 * One frame of the sprite stack. The first call only runs initGame. Later calls process
	 * removals, then exit or transition requests, then do one of three things: advance the
	 * activating sprite, take the next pending one, or update the live sprites from the top down.
	 * When no sprite is live, activating or awaiting removal and no transition or load is flagged,
	 * mbRunning is cleared.
	 */
	public final void updateSprites( int nTime )
	{
		// Clamped so one frame never advances more than 500 ms.
		if( nTime > 500 )
			nTime = 500;

		// Is this the first frame?
		if( !mStarted )
		{
			initGame();
			mStarted = true;
			return;
		}

		// Remove any sprites that are waiting to be removed
		if( !mRemovedSprites.isEmpty() )
		{
			while( !mRemovedSprites.isEmpty() )
			{
				Container s;
				if( (s = (Container)mRemovedSprites.getFirst()) != null )
				{
					mRemovedSprites.removeAt( 0 );
					// Each removed sprite is sent event 1 before it leaves the list and has its
					// children pruned.
					s.handleEvent( s, 1, null, 0 );
					mActiveSprites.remove( s );
					s.pruneChildren();

					// A sprite popped while still activating frees the activating slot.
					if( s == mActivatingSprite )
					{
						mActivatingSprite = null;
						mActivatingSpriteCount = 0;
					}
				}
			}

			if( !mActiveSprites.isEmpty() )
			{
				// After removals the new top sprite gets event 304, and so does each sprite below
				// while the one above it has flag 0x20.
				int p = mActiveSpriteCount - 1;
				Container s;
				do
				{
					// Keeps p inside the live range in case a handler popped sprites.
					if( p > mActiveSpriteCount - 1 )
						p = mActiveSpriteCount - 1;
					(s = (Container)mActiveSprites.get( p-- )).handleEvent( s, 304, null, 0 );
				} while( (s.flags & 0x20) != 0 && p >= 0 );
			}
		}

		// Was exit requested?
		if( mbExit )
		{
			mbExit = false;
			showMenu( false );
		}
		else if( mbTransition )
		{
			// Wait one frame before starting the game
			if( !mTransitionFramePassed )
				mTransitionFramePassed = true;
			else
			{
				mTransitionFramePassed = false;
				onEvent( null, 10, null, 0 );
			}
		}

		if( mActivatingSprite != null )
		{
			// Activation pauses while the sprite is marked for removal.
			if( !mRemovedSprites.contains( mActivatingSprite ) )
			{
				// getWeight takes and returns the progress; 100 makes the sprite live (event 0,
				// key state cleared) and -1 drops it without adding it.
				mActivatingSpriteCount = mActivatingSprite.getWeight( mActivatingSpriteCount );
				if( mActivatingSprite != null && mActivatingSpriteCount == 100 )
				{
					mActiveSprites.add( mActivatingSprite );
					mActiveSpriteCount++;
					mActivatingSprite.handleEvent( mActivatingSprite, 0, null, 0 );
					mActivatingSprite = null;
					mActivatingSpriteCount = 0;
					mPendingCount = 0;
					mKeyPressed = 0;
					mFlagMaskN = 0;
				}
				else if( mActivatingSpriteCount == -1 )
					mActivatingSprite = null;
			}
		}
		else if( !mPendingSprites.isEmpty() )
		{
			// Activation begins with progress 0; only one sprite activates at a time, and live
			// sprites are not updated meanwhile.
			mActivatingSprite = (Container)mPendingSprites.getFirst();
			mPendingSprites.remove( mActivatingSprite );
			mActivatingSpriteCount = 0;

			// Notify the sprites covered by a modal sprite
			if( !mActiveSprites.isEmpty() && (mActivatingSprite.flags & 0x20) != 0 )
			{
				int p = mActiveSpriteCount - 1;
				Container s;
				do
				{
					if( p > mActiveSpriteCount - 1 )
						p = mActiveSpriteCount - 1;
					(s = (Container)mActiveSprites.get( p-- )).handleEvent( s, 303, null, 0 );
				} while( (s.flags & 0x20) != 0 && p >= 0 );
			}
		}
		else if( !mActiveSprites.isEmpty() )
		{
			// Updates the top sprite, and each lower one while the sprite above it has flag 0x20.
			int p = mActiveSpriteCount - 1;
			Container s;
			do
			{
				if( p > mActiveSpriteCount - 1 )
					p = mActiveSpriteCount - 1;
				(s = (Container)mActiveSprites.get( p-- )).update( nTime );
			} while( (s.flags & 0x20) != 0 && p >= 0 );
		}

		// Has everything finished?
		if( mActiveSprites.isEmpty() && mRemovedSprites.isEmpty() && mActivatingSprite == null && !mbTransition && !mbLoading )
			mbRunning = false;

		// mStopMusic stops both channels on every frame it stays set; the player's countdown still
		// runs.
		if( getMusic() != null )
		{
			if( mStopMusic && mMusic != null )
			{
				mMusic.stopLooped();
				mMusic.stopTrack();
			}
			getMusic().countdown( nTime );
		}
	}

	/**
	 * Draws the visible sprites to the screen.
	 */
	public final void paintGame( Graphics g )
	{
		// During activation only the activating sprite is drawn, passed its progress.
		if( mActivatingSprite != null && !mRemovedSprites.contains( mActivatingSprite ) )
		{
			mActivatingSprite.paintLayer( g, mActivatingSpriteCount );
		}
		else if( !mActiveSprites.isEmpty() )
		{
			int count;
			int p = (count = mActiveSpriteCount) - 1;
			int bx = toFixed( width );
			int by = toFixed( height );

			if( p < 0 )
				return;

			// Unless a full redraw is pending, the search below stops at the topmost sprite that
			// covers the screen and lacks flag 0x20, and drawing starts one entry below it; index
			// 0 is never tested, so with no such sprite drawing starts at 0.
			if( !mNextRender )
			{
				// Find the topmost full-screen sprite; nothing beneath it needs drawing
				for( ; p > 0 && p <= mActiveSprites.size; p-- )
				{
					Container s;
					if( (s = (Container)mActiveSprites.get( p )).boundsWidth >= bx && s.boundsHeight >= by && (s.flags & 0x20) == 0 )
					{
						p--;
						break;
					}
				}
			}
			else
			{
				p = 0;
				mNextRender = false;
			}

			// Draws upward to the live count, clipping each sprite to its bounds converted from
			// 20.12 fixed point; popped sprites above the count are not drawn.
			while( p + 1 <= mActiveSprites.size )
			{
				Container s = (Container)mActiveSprites.get( p++ );
				g.setClip( fromFixed( s.bounds2[0] ), fromFixed( s.bounds2[1] ), fromFixed( s.boundsWidth ), fromFixed( s.boundsHeight ) );
				s.paint( g );
				if( p >= count )
					break;
			}
			g.setClip( 0, 0, width, height );
		}

		// Soft key labels are drawn last, over the sprites, while their flag 2 is set.
		if( mLeftText != null && (mLeftText.flags & 2) != 0 )
			mLeftText.paint( g );
		if( mRightText != null && (mRightText.flags & 2) != 0 )
			mRightText.paint( g );
	}

	public final int getScreenWidth()
	{
		// Screen size in 20.12 fixed point, the same scale as sprite bounds.
		return toFixed( width );
	}

	public final int getScreenHeight()
	{
		return toFixed( height );
	}

	/**
	 * Opens the resource named by the low 12 bits of id as a decimal number, relative to this
	 * class; an id of (200 << 12) | 5 opens "5".
	 */
	public static final InputStream openResource( int id )
	{
		return instance.getClass().getResourceAsStream( String.valueOf( id & 0xfff ) );
	}

	/**
	 * Returns the top menu item on the stack
	 * @return the top menu item
	 */
	public final Container topSprite()
	{
		if( mActiveSpriteCount == 0 )
			return null;
		return (Container)mActiveSprites.get( mActiveSpriteCount - 1 );
	}

	/**
	 * Adds the menu item to the top of the stack, or queues it if it isn't active yet.
	 * @param container The Container to add to the top of the stack
	 */
	final void pushSprite( Container container )
	{
		mFlagMaskN = 0;
		mKeyPressed = 0;

		// If the menu item is already here, put it at the top
		int i;
		if( (i = mActiveSprites.indexOf( container, 0 )) != -1 )
		{
			mActiveSprites.removeAt( i );
			mActiveSprites.add( container );
			// One already counted stays counted; only one popped this frame (listed above the
			// count) is counted again.
			if( i >= mActiveSpriteCount )
				mActiveSpriteCount++;
			return;
		}
		mPendingSprites.add( container );
	}

	/*
	 * Marks the top menu item for removal
	 */
	final boolean popSprite()
	{
		mFlagMaskN = 0;
		mKeyPressed = 0;

		// A sprite still activating is taken first; it goes to the removal list without ever
		// becoming live.
		if( mActivatingSprite != null && !mRemovedSprites.contains( mActivatingSprite ) )
		{
			mRemovedSprites.add( mActivatingSprite );
			mActivatingSprite = null;
			return true;
		}
		if( mActiveSpriteCount > 0 )
		{
			Container popped = (Container)mActiveSprites.get( mActiveSpriteCount - 1 );
			mActiveSpriteCount--;
			mRemovedSprites.add( popped );
			// Returns true while live sprites remain, which lets clearSprites loop until the stack
			// is empty.
			if( mActiveSpriteCount != 0 )
				return true;
			return false;
		}
		return false;
	}

	/**
	 * Marks all menu items, queued and active, for removal.
	 */
	final void clearSprites()
	{
		// Pending sprites that never activated go straight to the removal list, so each still gets
		// event 1 on the next frame.
		while( !mPendingSprites.isEmpty() )
		{
			Container c = (Container)mPendingSprites.get( 0 );
			mRemovedSprites.add( c );
			mPendingSprites.remove( c );
		}
		while( popSprite() )
		{}
	}

	/**
	 * Takes o out of whichever list holds it and queues it for removal, so updateSprites sends it
	 * event 1 next frame; returns false when no list holds it.
	 */
	public final boolean removeItem( Object o )
	{
		if( removeAnyItem( o ) )
		{
			mRemovedSprites.add( o );
			return true;
		}
		return false;
	}

	/**
	 * Checks the removal, pending and active lists in that order and removes o from the first that
	 * holds it; the live count drops only for the active list.
	 */
	public final boolean removeAnyItem( Object o )
	{
		if( mRemovedSprites.contains( o ) )
		{
			mRemovedSprites.remove( o );
			return true;
		}
		if( mPendingSprites.contains( o ) )
		{
			mPendingSprites.remove( o );
			return true;
		}
		if( mActiveSprites.contains( o ) )
		{
			mActiveSprites.remove( o );
			mActiveSpriteCount--;
			return true;
		}
		return false;
	}

	public final MusicPlayer getMusic()
	{
		return mMusic;
	}

	// Sends key pressed (4) and released (5) events for every changed key flag
	final void updateKeys( int keys )
	{
		Container s = null;
		int changed = mKeyPressed ^ keys;

		// With no screen at all, the two quit bits (131072 and 262144) go straight to onEvent,
		// which stops the loop during a splash.
		if( mActiveSpriteCount <= 0 && mActivatingSprite == null )
		{
			onEvent( this, 4, null, keys & 0x60000 );
			return;
		}
		if( changed == 0 )
			return;

		// Each table entry is compared between the held state and the new mask; a change is a
		// press when none of the entry's bits were held and a release otherwise, setting or
		// clearing all its bits in mFlagMaskN.
		for( int i = 0; i < mFlagCount; i++ )
		{
			int state = mFlagMaskN & mFlagCan[i];
			if( state != (keys & mFlagCan[i]) )
			{
				// Live sprites get the event from the top down while the sprite above has flag
				// 0x20; while removals or pending sprites exist the events are held back, though
				// the held state still changes.
				if( mActivatingSprite == null )
				{
					int p = mActiveSpriteCount - 1;
					do
					{
						if( p < mActiveSpriteCount && p >= 0 )
						{
							s = (Container)mActiveSprites.get( p );
							if( state == 0 )
							{
								mFlagMaskN |= mFlagCan[i];
								if( mRemovedSprites.isEmpty() && mPendingSprites.isEmpty() )
									s.handleEvent( mActivatingSprite, 4, null, mFlagCan[i] );
							}
							else
							{
								mFlagMaskN &= ~mFlagCan[i];
								if( mRemovedSprites.isEmpty() && mPendingSprites.isEmpty() )
									s.handleEvent( s, 5, null, mFlagCan[i] );
							}
						}
						p--;
					} while( s != null && (s.flags & 0x20) != 0 && p >= 0 );
					continue;
				}

				// While a sprite is activating, it alone gets key events.
				if( state == 0 )
				{
					mFlagMaskN |= mFlagCan[i];
					mActivatingSprite.handleEvent( mActivatingSprite, 4, null, mFlagCan[i] );
				}
				else
				{
					mFlagMaskN &= ~mFlagCan[i];
					mActivatingSprite.handleEvent( mActivatingSprite, 5, null, mFlagCan[i] );
				}
			}
		}
		mKeyPressed = keys;
	}

	// Copies a cached item with the same ids into the given one
	final boolean findCached( GameObject item )
	{
		boolean found = false;
		if( item != null )
		{
			for( int i = 0; i < cachedItems.size; i++ )
			{
				GameObject cached;
				// A cached slot 0 also answers a request for slot -1.
				if( (cached = (GameObject)cachedItems.get( i )) != null && cached.ownerIndex == item.ownerIndex
						&& (cached.slotIndex == item.slotIndex || cached.slotIndex == 0 && item.slotIndex == -1) )
				{
					item.copyFrom( cached );
					return true;
				}
			}
			return found;
		}
		return found;
	}

	final void addCached( GameObject item )
	{
		// Each object is listed at most once.
		if( item != null && !cachedItems.contains( item ) )
			cachedItems.add( item );
	}

	final boolean removeCached( GameObject item )
	{
		boolean removed = false;
		if( item != null )
			removed = cachedItems.remove( item );
		return removed;
	}

	final boolean isCached( GameObject item )
	{
		boolean found = false;
		if( item != null )
			found = cachedItems.contains( item );
		return found;
	}

	// Bits 12-31 of the id hold the size; zero means measure the stream
	public static final int getResourceSize( int id )
	{
		int size;
		// Example: (200 << 12) | 5 has size 200. When the size bits are zero the stream is
		// measured by skipping up to 5,000,000 bytes.
		if( (size = id >> 12 & 0xfffff) == 0 )
		{
			InputStream is = openResource( id );
			try
			{
				size = (int)is.skip( 5000000L );
			}
			catch( Exception e )
			{}
			try
			{
				is.close();
			}
			catch( Exception e )
			{}
		}
		return size;
	}

	/**
	 * Returns the image with the given id, loading it if it isn't currently cached.
	 * @param id			The identity of the image to read
	 * @param onGoing		Frame size
	 */
	public final Image getImage( int id, int onGoing )
	{
		// Search through the table
		int _temp = -1;
		// One pass notes the first free slot (name 0) and returns a loaded entry with the same id
		// and onGoing, counting one more holder.
		for( int a = 0; a < 32; a++ )
		{
			// Found a free space?
			if( _temp == -1 && imageResourceNames[a] == 0 )
				_temp = a;
			// Is this the image we're looking for?
			else if( imageResourceNames[a] == id && imageResourceSizes[a] == onGoing )
			{
				// Increment the link count
				imageLinkCounts[a]++;
				return imageRefs[a];
			}
		}

		Image load = null;
		// Images load from "/" plus the low 12 bits of id, so onGoing only affects the cache key.
		String file = new StringBuffer().append( "/" ).append( String.valueOf( id & 0xfff ) ).toString();

		// Try to create the image and add it to the list
		try
		{
			load = Image.createImage( file );
		}
		catch( Exception e )
		{
			System.err.println( "Exception creating splash image: " );
		}

		// A failed load returns null and is not cached.
		if( load != null )
		{
			imageResourceNames[_temp] = id;
			imageResourceSizes[_temp] = onGoing;
			imageLinkCounts[_temp] = 1;
			imageRefs[_temp] = load;
		}

		return load;
	}

	/**
	 * Releases a reference to an image, clearing its cache entry when nothing else links to it.
	 * @param image
	 */
	public final void releaseImage( Image image )
	{
		// Finds the entry by image identity; it is cleared only when its last holder releases it.
		for( int a = 0; a < 32; a++ )
		{
			if( imageRefs[a] == image )
			{
				// Reduce the link count
				imageLinkCounts[a]--;
				// And clear this item if there are no outstanding links
				if( imageLinkCounts[a] <= 0 )
				{
					imageResourceNames[a] = 0;
					imageResourceSizes[a] = 0;
					imageLinkCounts[a] = 0;
					imageRefs[a] = null;
					return;
				}
			}
		}
	}

	public final void setRightText( int textId )
	{
		// A non-positive id hides the label and forces a full redraw so the area behind it is
		// repainted; the same holds for setLeftText.
		if( textId <= 0 )
		{
			mRightText.clearFlag( 2 );
			mNextRender = true;
			return;
		}
		mRightText.setTextId( textId );
		mRightText.setFlag( 2 );
	}

	public final void setLeftText( int textId )
	{
		if( textId <= 0 )
		{
			mLeftText.clearFlag( 2 );
			mNextRender = true;
			return;
		}
		mLeftText.setTextId( textId );
		mLeftText.setFlag( 2 );
	}

	// Run-length encodes the data in place; runs are written as 127, count (2 bytes), value
	static final byte[] compress( byte[] src, int length )
	{
		// Output is staged in a 256-byte buffer and flushed into src 128 bytes at a time from
		// offset 4, leaving room for the header.
		byte[] buffer = new byte[256];
		int fill = 0;
		byte[] out = src;
		int pos = 4;
		short run = 1;
		int in = 0;
		byte prev = src[in++];
		for( int i = 1; i < length; i++ )
		{
			byte cur;
			if( (cur = src[in++]) == prev )
			{
				run++;
			}
			else
			{
				// Runs shorter than 4 are copied as literals, except runs of 127 itself, which are
				// always encoded so decompress never reads a literal as a run marker.
				if( run < 4 && prev != 127 )
				{
					if( 256 - fill < run )
					{
						System.arraycopy( buffer, 0, out, pos, 128 );
						pos += 128;
						fill -= 128;
						System.arraycopy( buffer, 128, buffer, 0, 128 );
					}
					for( int j = 0; j < run; j++ )
						buffer[fill++] = prev;
				}
				else
				{
					if( 256 - fill < 4 )
					{
						System.arraycopy( buffer, 0, out, pos, 128 );
						pos += 128;
						fill -= 128;
						System.arraycopy( buffer, 128, buffer, 0, 128 );
					}
					buffer[fill++] = 127;
					// The run length is stored high byte first in two bytes.
					buffer[fill++] = (byte)(run >> 8 & 0xff);
					buffer[fill++] = (byte)(run & 0xff);
					buffer[fill++] = prev;
				}
				prev = cur;
				run = 1;
			}
		}
		// The last run is flushed after the loop in the same way.
		if( run < 4 && prev != 127 )
		{
			if( 256 - fill < run )
			{
				System.arraycopy( buffer, 0, out, pos, 128 );
				pos += 128;
				fill -= 128;
				System.arraycopy( buffer, 128, buffer, 0, 128 );
			}
			for( int j = 0; j < run; j++ )
				buffer[fill++] = prev;
		}
		else
		{
			if( 256 - fill < 4 )
			{
				System.arraycopy( buffer, 0, out, pos, 128 );
				pos += 128;
				fill -= 128;
				System.arraycopy( buffer, 128, buffer, 0, 128 );
			}
			buffer[fill++] = 127;
			buffer[fill++] = (byte)(run >> 8 & 0xff);
			buffer[fill++] = (byte)(run & 0xff);
			buffer[fill++] = prev;
		}
		System.arraycopy( buffer, 0, out, pos, fill );
		int end = pos + fill;
		// Header: original length, then end of the packed data, each as a 16-bit little-endian
		// value. Example: five 65s then one 66 pack to 6, 0, 9, 0, 127, 0, 5, 65, 66.
		out[0] = (byte)(length >> 0 & 0xff);
		out[1] = (byte)(length >> 8 & 0xff);
		out[2] = (byte)(end >> 0 & 0xff);
		out[3] = (byte)(end >> 8 & 0xff);
		return out;
	}

	public static final byte[] decompress( byte[] src )
	{
		int length;
		// The output size comes from the header's first two bytes; packed data starts at offset 4.
		byte[] out = new byte[length = (src[0] & 0xff) << 0 | (src[1] & 0xff) << 8];
		int in = 4;
		int pos = 0;
		for( int i = 0; i < length; i++ )
		{
			byte b;
			if( (b = src[in++]) == 127 )
			{
				short run = (short)((src[in] & 0xff) << 8 | src[in + 1] & 0xff);
				// i counts output bytes, so a run advances it by run - 1 here plus the loop's own
				// step. For the example in compress, 127, 0, 5, 65 writes five 65s and moves i
				// from 0 to 5.
				i += run - 1;
				byte value = src[in + 2];
				while( run-- > 0 )
					out[pos++] = value;
				in += 3;
			}
			else if( pos < out.length )
				out[pos++] = b;
			else
				pos++;
		}
		return out;
	}

	static final void sortRows( int[][] rows, int[] indices, int count, int stride, int column )
	{
		// Sorts whole rows with quickSort only when no index array is given; with one, sortIndices
		// is the entry point.
		if( indices == null )
			quickSort( rows, stride, 0, count - 1, column );
	}

	static final void sortIndices( int[] values, int[] indices, int count, int stride, int column )
	{
		if( indices != null )
			heapSort( values, indices, count, stride, column );
	}

	// Sorts rows in descending order of the given column
	private static void quickSort( int[][] rows, int stride, int lo, int hi, int column )
	{
		// Two-element ranges are swapped directly; otherwise the middle row is the pivot, parked
		// at hi during partitioning and moved to its final place afterwards.
		int left = lo;
		int right = hi;
		if( left >= right )
			return;
		if( left == right - 1 )
		{
			if( rows[left][column] < rows[right][column] )
			{
				int[] tmp = rows[left];
				rows[left] = rows[right];
				rows[right] = tmp;
			}
			return;
		}
		int[] pivot = rows[left + right >> 1];
		rows[left + right >> 1] = rows[right];
		rows[right] = pivot;
		while( left < right )
		{
			for( ; rows[left][column] >= pivot[column] && left < right; left++ )
			{}
			for( ; pivot[column] >= rows[right][column] && left < right; right-- )
			{}
			if( left < right )
			{
				int[] tmp = rows[left];
				rows[left] = rows[right];
				rows[right] = tmp;
			}
		}
		rows[hi] = rows[right];
		rows[right] = pivot;
		quickSort( rows, stride, lo, left - 1, column );
		quickSort( rows, stride, right + 1, hi, column );
	}

	private static void heapSort( int[] values, int[] order, int count, int stride, int column )
	{
		// Builds the heap over order, then repeatedly swaps the root to the end of the shrinking
		// range; values are read at order[k] * stride + column.
		for( int i = (count >> 1) - 1; i >= 0; i-- )
			siftDown( values, order, stride, i, count - 1, column );
		for( int i = count - 1; i >= 1; i-- )
		{
			int tmp = order[0];
			order[0] = order[i];
			order[i] = tmp;
			siftDown( values, order, stride, 0, i - 1, column );
		}
	}

	private static void siftDown( int[] values, int[] order, int stride, int root, int end, int column )
	{
		boolean done = false;
		// Children of root are taken at 2 * root and 2 * root + 1; the smaller child moves up
		// while the root's value is larger.
		while( root << 1 <= end && !done )
		{
			int child;
			if( root << 1 == end )
				child = root << 1;
			else if( values[order[root << 1] * stride + column] < values[order[(root << 1) + 1] * stride + column] )
				child = root << 1;
			else
				child = (root << 1) + 1;

			if( values[order[root] * stride + column] > values[order[child] * stride + column] )
			{
				int tmp = order[root];
				order[root] = order[child];
				order[child] = tmp;
				root = child;
				continue;
			}
			done = true;
		}
	}

	// Little-endian integer helpers
	public static final void writeInt( int value, byte[] bs, int offset )
	{
		// Least significant byte first: 258 becomes 2, 1, 0, 0.
		for( int i = 0; i < 4; i++ )
		{
			bs[offset] = (byte)(value & 0xff);
			value >>= 8;
			offset++;
		}
	}

	public static final int readInt( byte[] bs, int offset )
	{
		int value = 0;
		// Reads from the last byte back, matching writeInt's order.
		offset += 4;
		for( int i = 0; i < 4; i++ )
		{
			offset--;
			value = value << 8 | bs[offset] & 0xff;
		}
		return value;
	}

	public static final void writeShort( short value, byte[] bs, int offset )
	{
		for( int i = 0; i < 2; i++ )
		{
			bs[offset] = (byte)(value & 0xff);
			value >>= 8;
			offset++;
		}
	}

	public static final short readShort( byte[] bs, int offset )
	{
		short value = 0;
		offset += 2;
		for( int i = 0; i < 2; i++ )
		{
			offset--;
			// The short result keeps the sign: bytes 255, 255 read as -1.
			value = (short)((short)(value << 8) | bs[offset] & 0xff);
		}
		return value;
	}

	private static final int getPoolIndex( int size )
	{
		int pool;
		// Adds one for the terminator: lengths 0 to 14 use the 16-byte pool, 15 to 46 the 48-byte
		// pool, 47 to 126 the 128-byte pool, and longer ones pool 3.
		if( ++size < 16 )
			pool = 0;
		else if( size < 48 )
			pool = 1;
		else if( size < 128 )
			pool = 2;
		else
			pool = 3;
		return pool;
	}

	private static final int countDigits( int value )
	{
		int digits = 0;
		int scale = 1;
		// The minus sign counts as a digit, and zero gives 0 digits, which intToBytes handles
		// itself. Example: -42 gives 3.
		if( value < 0 )
		{
			digits++;
			value = -value;
		}
		while( value / scale != 0 )
		{
			scale *= 10;
			digits++;
		}
		return digits;
	}

	protected final void initBuffers()
	{
		// Pools start with 75, 50 and 20 preallocated buffers; pool 3 has one slot whose buffer is
		// made per request.
		mBufferCount[0] = 1;
		mBufferCount[1] = 1;
		mBufferCount[2] = 1;
		mBufferCount[3] = 1;
		mBuffersInUse = new boolean[4][];
		mBuffersInUse[0] = new boolean[75];
		mBuffersInUse[1] = new boolean[50];
		mBuffersInUse[2] = new boolean[20];
		mBuffersInUse[3] = new boolean[1];
		mBuffers = new byte[4][][];
		mBuffers[0] = new byte[75][];
		mBuffers[1] = new byte[50][];
		mBuffers[2] = new byte[20][];
		mBuffers[3] = new byte[1][];
		for( int i = 0; i < 75; i++ )
		{
			mBuffers[0][i] = new byte[16];
			mBuffersInUse[0][i] = false;
		}
		for( int i = 0; i < 50; i++ )
		{
			mBuffers[1][i] = new byte[48];
			mBuffersInUse[1][i] = false;
		}
		for( int i = 0; i < 20; i++ )
		{
			mBuffers[2][i] = new byte[128];
			mBuffersInUse[2][i] = false;
		}
		for( int i = 0; i < 1; i++ )
			mBuffersInUse[3][i] = false;
	}

	// Takes a zeroed buffer from the pools, growing a pool when it is full
	public static final byte[] allocBuffer( int size )
	{
		boolean found = false;
		byte[] buffer = null;
		// A length of 0 returns null, which substitute relies on for an empty head.
		if( size == 0 )
			return null;

		int pool = getPoolIndex( size );
		int i;
		// Takes the first free buffer of the pool; pool 3 gets a fresh array of size + 1 each
		// time.
		for( i = 0; i < instance.mBuffers[pool].length && !found; i++ )
		{
			if( !instance.mBuffersInUse[pool][i] )
			{
				found = true;
				if( pool == 3 )
					instance.mBuffers[pool][i] = new byte[size + 1];
				instance.mBuffersInUse[pool][i] = true;
				buffer = instance.mBuffers[pool][i];
			}
		}

		// A full pool 0 to 2 doubles its slot count, filling new slots with buffers the size of
		// slot 0, while pool 3 grows by one. i, left at the old length by the search, is the first
		// new slot.
		if( !found )
		{
			instance.mBufferCount[pool]++;
			byte[][] buffers;
			boolean[] inUse;
			if( pool != 3 )
			{
				buffers = new byte[instance.mBuffers[pool].length << 1][];
				inUse = new boolean[instance.mBuffersInUse[pool].length << 1];
				System.arraycopy( instance.mBuffers[pool], 0, buffers, 0, instance.mBuffers[pool].length );
				System.arraycopy( instance.mBuffersInUse[pool], 0, inUse, 0, instance.mBuffersInUse[pool].length );
				for( int j = i; j < buffers.length; j++ )
					buffers[j] = new byte[buffers[0].length];
			}
			else
			{
				buffers = new byte[instance.mBuffers[pool].length + 1][];
				inUse = new boolean[instance.mBuffersInUse[pool].length + 1];
				System.arraycopy( instance.mBuffers[pool], 0, buffers, 0, instance.mBuffers[pool].length );
				System.arraycopy( instance.mBuffersInUse[pool], 0, inUse, 0, instance.mBuffersInUse[pool].length );
				for( int j = i; j < buffers.length; j++ )
					buffers[j] = new byte[buffers[0].length];
				buffers[i] = new byte[size + 1];
			}
			instance.mBuffers[pool] = buffers;
			instance.mBuffersInUse[pool] = inUse;
			buffer = instance.mBuffers[pool][i];
			instance.mBuffersInUse[pool][i] = true;
		}

		// Every returned buffer is zeroed, so it reads as an empty string.
		for( int j = 0; j < buffer.length; j++ )
			buffer[j] = 0;
		return buffer;
	}

	public static final byte[] allocLike( byte[] bs )
	{
		return allocBuffer( stringLength( bs ) );
	}

	public static final byte[] allocFor( String s )
	{
		return allocBuffer( s.length() );
	}

	public static final byte[] copyBuffer( byte[] bs )
	{
		if( bs == null )
			return null;
		// The copy holds the text up to its terminator, in a pool buffer chosen for that length.
		int length = stringLength( bs );
		byte[] copy = allocLike( bs );
		System.arraycopy( bs, 0, copy, 0, length );
		return copy;
	}

	public static final int stringLength( byte[] bs )
	{
		return findNullTerminator( bs, 0 );
	}

	public static final byte[] concat( byte[] first, byte[] second, boolean release )
	{
		// Returns a new pool buffer holding first then second; a null input yields a copy of the
		// other, and two nulls give null. With release, both inputs go back to their pools.
		boolean both = true;
		int firstLen = stringLength( first );
		int secondLen = stringLength( second );
		int total = firstLen + secondLen;
		byte[] result = null;
		if( first == null && second == null )
			return null;
		if( first == null )
		{
			result = copyBuffer( second );
			both = false;
		}
		if( second == null )
		{
			result = copyBuffer( first );
			both = false;
		}
		if( both )
		{
			// When first's array lacks room past its terminator for second, a buffer sized for the
			// total is taken instead of a copy of first.
			if( first.length - firstLen - 1 < secondLen )
			{
				result = allocBuffer( total );
				System.arraycopy( first, 0, result, 0, firstLen );
			}
			else
				result = copyBuffer( first );
			System.arraycopy( second, 0, result, firstLen, secondLen );
		}
		if( release )
		{
			freeBuffer( first );
			freeBuffer( second );
		}
		return result;
	}

	public static final byte[] intToBytes( int value )
	{
		int start = 0;
		int digits;
		byte[] bs;
		// Digits are written right to left. Example: -42 gives '-', '4', '2'.
		if( (digits = countDigits( value )) == 0 )
		{
			(bs = allocBuffer( 1 ))[0] = 48;
		}
		else
		{
			bs = allocBuffer( digits );
			if( value < 0 )
			{
				bs[0] = 45;
				start = 1;
				value = -value;
			}
			for( int i = digits - 1; i >= start; i-- )
			{
				bs[i] = (byte)(48 + (value - 10 * (value / 10)));
				value /= 10;
			}
		}
		return bs;
	}

	public static final byte[] stringToBytes( String s )
	{
		byte[] bs = allocFor( s );
		int length = s.length();
		// Each char is cast to a byte, keeping only its low 8 bits.
		for( int i = 0; i < length; i++ )
			bs[i] = (byte)s.charAt( i );
		return bs;
	}

	public static final byte[] subBuffer( byte[] bs, int offset, int length )
	{
		byte[] sub = allocBuffer( length );
		System.arraycopy( bs, offset, sub, 0, length );
		return sub;
	}

	public static final void freeBuffer( byte[] bs )
	{
		if( bs == null )
			return;
		boolean found = false;
		// The pool is chosen from the current text length, so the buffer is found only when that
		// length still maps to the pool it came from. A found pool 3 slot is emptied; any other
		// buffer gets a 0 in its first byte.
		int pool = getPoolIndex( stringLength( bs ) );
		for( int i = 0; i < instance.mBuffers[pool].length && !found; i++ )
		{
			if( instance.mBuffers[pool][i] == bs )
			{
				found = true;
				instance.mBuffersInUse[pool][i] = false;
				if( pool == 3 )
				{
					instance.mBuffers[pool][i] = null;
					bs = null;
				}
			}
		}
		if( bs != null )
			bs[0] = 0;
	}

	public static final int findNullTerminator( byte[] bs, int offset )
	{
		// Returns the count of non-zero bytes from offset, stopping at a 0 or the array's end;
		// null counts as 0.
		if( bs == null )
			return 0;
		int i;
		for( i = 0; offset + i < bs.length && bs[offset + i] != 0; i++ )
		{}
		return i;
	}

	public static final String getString( int id )
	{
		// Builds a String from the pooled bytes and returns the buffer to its pool.
		byte[] bs = getStringBytes( id );
		String s = new String( bs, 0, stringLength( bs ) );
		freeBuffer( bs );
		return s;
	}

	// The text data starts with a table of big-endian 16 bit offsets
	public static final byte[] getStringBytes( int id )
	{
		byte[] bs = null;
		if( id != -1 )
		{
			// Entry id sits at byte 3 + 2 * id and the next entry gives its end, so the length is
			// the difference; id 0 reads its start from bytes 3 and 4 and its end from bytes 5 and
			// 6. All positions are handled as 16-bit shorts.
			short index = (short)(3 + id * 2);
			short next = (short)(index + 1);
			short high = (short)(instance.data[index] & 0xff);
			short after = (short)(next + 1);
			short start = (short)(high << 8 | (short)(instance.data[next] & 0xff));
			short end = (short)((short)(instance.data[after] & 0xff) << 8 | (short)(instance.data[(short)(after + 1)] & 0xff));
			short length = (short)(end - start);
			bs = subBuffer( instance.data, start, length );
		}
		return bs;
	}

	public static final void copyCString( byte[] dest, byte[] src, int max )
	{
		int i;
		// Copies at most max bytes; a terminator is written only when fewer than max bytes were
		// copied.
		for( i = 0; i < max && src[i] != 0; i++ )
			dest[i] = src[i];
		if( i < max )
			dest[i] = 0;
	}

	public static final byte[] replaceMarkerById( byte[] text, int insertId, char marker )
	{
		// The looked-up insert is freed once substitute has copied it.
		byte[] insert = getStringBytes( insertId );
		byte[] result = substitute( text, insert, marker );
		freeBuffer( insert );
		return result;
	}

	public static final byte[] replaceMarkerWithText( int textId, int insertId, char marker )
	{
		byte[] insert = getStringBytes( insertId );
		byte[] result = formatText( textId, insert, marker );
		freeBuffer( insert );
		return result;
	}

	public static final byte[] replaceMarkerWithString( int textId, String insert, char marker )
	{
		// The String becomes a pooled byte string first and is freed once substitute has copied
		// it.
		byte[] bs = stringToBytes( insert );
		byte[] result = formatText( textId, bs, marker );
		freeBuffer( bs );
		return result;
	}

	public static final byte[] formatText( int textId, byte[] insert, char marker )
	{
		byte[] text;
		byte[] result = substitute( text = getStringBytes( textId ), insert, marker );
		freeBuffer( text );
		return result;
	}

	// Replaces the two byte marker starting with the given character by the inserted text
	public static final byte[] substitute( byte[] text, byte[] insert, char marker )
	{
		if( text == null )
			return null;
		int i = 0;
		// Scans for the first occurrence of marker; without one, the input array itself is
		// returned.
		while( text[i] != marker )
		{
			i++;
			if( i >= text.length )
				return text;
		}
		byte[] head;
		// A marker at index 0 gives a null head from allocBuffer(0), and concat then just copies
		// insert.
		if( (head = allocBuffer( i )) != null )
			System.arraycopy( text, 0, head, 0, i );
		// Skips the marker's two bytes; the tail runs to the array's end, not to the text
		// terminator.
		i += 2;
		byte[] tail = allocBuffer( text.length - i );
		System.arraycopy( text, i, tail, 0, text.length - i );
		byte[] joined = concat( head, insert, false );
		freeBuffer( head );
		// head, joined and tail go back to their pools; text itself is left to the caller.
		return concat( joined, tail, true );
	}

	private static final long[] makeCrcTable()
	{
		// Standard reflected CRC-32 table: each entry is the byte run through 8 shift-and-xor
		// steps with polynomial 0xedb88320.
		long[] table = new long[256];
		for( int i = 0; i < 256; i++ )
		{
			long c = i;
			for( int k = 0; k < 8; k++ )
			{
				if( (c & 1L) != 0L )
					c = 0xedb88320L ^ c >> 1;
				else
					c >>= 1;
			}
			table[i] = c;
		}
		return table;
	}

	public static final int crc32( byte[] bs, int offset, int length )
	{
		// Starts from all ones and inverts at the end, as the common CRC-32 does; an empty range
		// returns 0.
		long crc = 4294967295L;
		for( int i = offset; i < offset + length; i++ )
			crc = crcTable[(int)((crc ^ bs[i] & 0xff) & 0xffL)] ^ crc >> 8;
		return (int)(crc ^ 0xffffffffL);
	}

	/**
	 * Vibrates at level 50 for duration ms; returns false when the device call throws.
	 */
	public final boolean vibrate( int duration )
	{
		try
		{
			DeviceControl.startVibra( 50, duration );
			return true;
		}
		catch( Exception e )
		{
			return false;
		}
	}

	public final void yieldFrame()
	{
		// Requests a repaint and sleeps 20 ms so the paint thread can draw the loading bar between
		// load stages; an interrupted sleep just returns.
		mCanvas.repaint();
		try
		{
			Thread.sleep( 20L );
			return;
		}
		catch( Exception _e )
		{
			return;
		}
	}

	/**
	 * Starts the midlet. We create a new game thread and start it.
	 * The launcher and the canvas's showNotify may call it at once: one call at a time, so one
	 * thread starts and the other call resumes.
	 */
	protected final synchronized void startApp() throws MIDletStateChangeException
	{
		try
		{
			// The first call shows the canvas and starts the loop; later calls come on resume,
			// clear the key state and send event 7 to the last sprite.
			if( gameThread == null )
			{
				mKeyPressed = 0;
				if( mCanvas != null )
					Display.getDisplay( this ).setCurrent( mCanvas );
				if( instance == null )
					instance = this;

				// Start the game loop
				mbRunning = true;
				gameThread = new Thread( this );
				gameThread.start();
			}
			else
			{
				// Clear any keys that are pressed.
				mPendingCount = 0;
				mKeyPressed = 0;
				mFlagMaskN = 0;

				Container s = null;
				if( mActiveSprites != null && mActiveSprites.size != 0 )
					s = (Container)mActiveSprites.getLast();

				if( s != null )
					s.handleEvent( s, 7, null, 0 );
			}

			System.currentTimeMillis();

			// Load the first splash screen
			if( !mStarted )
			{
				// Before loading finishes, picks the first splash slot in use and loads its image.
				mSplashIndex = 0;
				while( mSplashIndex < 4 && mSplashImages[mSplashIndex] == -1 )
					mSplashIndex++;
				if( mSplashIndex < 4 )
				{
					mSplashImage = getImage( mSplashImages[mSplashIndex], 0 );
					mSplashTime = 2000;
				}
			}
			return;
		}
		catch( Exception e )
		{
			return;
		}
	}

	/**
	 * Advances the splash screens while loading, then the game itself.
	 */
	public final void tick( int nTime )
	{
		// While mSplashTime is non-zero the splash phase runs; 0 means normal play.
		if( mSplashTime != 0 )
		{
			// The first tick does the whole load inside one frame: updateSprites runs initGame,
			// showMenu queues the menu, and the second updateSprites takes it from the queue.
			if( !mStarted )
			{
				if( !mbRunning )
					return;
				updateSprites( nTime );
				if( !mbRunning )
					return;
				mLoadProgress = 95;
				yieldFrame();
				if( !mbRunning )
					return;
				showMenu( false );
				if( !mbRunning )
					return;
				updateSprites( nTime );
				if( !mbRunning )
					return;
				mLoadProgress = 100;
				yieldFrame();
			}

			// Example: with 2000 ms per splash and frames of at least 20 ms, each splash lasts at
			// most 100 ticks.
			mSplashTime -= nTime;
			if( mSplashTime <= 0 )
			{
				do
				{
					mSplashIndex++;
				} while( mSplashIndex < 4 && mSplashImages[mSplashIndex] == -1 );

				// The next used splash replaces the current image, and the bar is hidden with
				// mLoadProgress -1.
				if( mSplashIndex < 4 )
				{
					mLoadProgress = -1;
					releaseImage( mSplashImage );
					mSplashImage = null;
					mSplashImage = getImage( mSplashImages[mSplashIndex], 0 );
					mSplashTime = 2000;
					return;
				}

				// After the last splash, play begins: the music starts and the fonts load.
				mSplashTime = 0;
				if( mSplashImage != null )
				{
					releaseImage( mSplashImage );
					mSplashImage = null;
				}
				startMusicAndFonts();
				return;
			}

			// A key press skips the current splash screen
			if( mPendingCount != 0 )
			{
				// -1 makes the next tick's subtraction reach zero and advance.
				mSplashTime = -1;
				mPendingCount = 0;
				return;
			}
		}
		else
		{
			// mPopTimer, when set, pops the top sprite once it counts down to zero.
			if( mPopTimer != 0 )
			{
				mPopTimer -= nTime;
				if( mPopTimer <= 0 )
				{
					mPopTimer = 0;
					popSprite();
				}
			}
			updateSprites( nTime );
		}
	}

	public final void paintFrame( Graphics g )
	{
		// A splash image, when present, is drawn centered over its background color, with the soft
		// key labels and, unless mLoadProgress is -1, the loading bar.
		if( mSplashImage != null )
		{
			int x = (width >> 1) - (mSplashImage.getWidth() >> 1);
			int y = (height >> 1) - (mSplashImage.getHeight() >> 1);
			g.setColor( mSplashColors[mSplashIndex] );
			g.fillRect( 0, 0, width, height );
			g.drawImage( mSplashImage, x, y, 0 );

			if( mLeftText != null && (mLeftText.flags & 2) != 0 )
				mLeftText.paint( g );
			if( mRightText != null && (mRightText.flags & 2) != 0 )
				mRightText.paint( g );

			// Loading bar
			if( mLoadProgress != -1 )
			{
				AppNFL2006 app;
				int barX = (app = instance).width - 60 >> 1;
				int barY = app.height - 6;
				g.setColor( 16777215 );
				g.drawRect( barX - 2, barY - 2, 62, 6 );
				g.setColor( 4934475 );
				g.drawLine( barX - 1, barY - 1, barX + 60 - 1, barY - 1 );
				g.drawLine( barX - 1, barY - 1, barX - 1, barY + 4 - 1 );
				g.setColor( 0 );
				g.drawLine( barX - 1, barY + 4 + 1, barX + 60 + 1, barY + 4 + 1 );
				g.drawLine( barX + 60 + 1, barY - 1, barX + 60 + 1, barY + 4 + 1 );
				g.setColor( 5592405 );
				g.fillRect( barX, barY, 60, 4 );
				barX++;
				barY++;
				// The fill is 98 percent of the progress scaled to the 60-pixel bar: progress 50
				// gives 98 * 50 / 100 = 49, then 49 * 60 / 100 = 29 pixels.
				int fill = 98 * mLoadProgress / 100 * 60 / 100;
				g.setColor( 32767 );
				g.fillRect( barX, barY, fill, 2 );
				return;
			}
		}
		else if( mDrawing )
		{
			// mDrawing is cleared while painting, so a run pass in that time skips its tick.
			mDrawing = false;
			paintGame( g );
			mDrawing = true;
		}
	}

	/**
	 * Slots 0, 1 and 2 map to records 1, 4 and 7 of the save store; a save exists when the
	 * record's first 4 bytes, read little-endian, are non-zero. A missing store is created with
	 * nine one-byte zero records and reported as empty.
	 */
	public final boolean hasSaveGame( int slot )
	{
		RecordStore rs = null;
		int record = 1;
		int value = 0;
		String name = null;
		switch( slot )
		{
			case 0:
			case 1:
			case 2:
				name = "savegame.sav";
				break;
			default:
				break;
		}
		try
		{
			rs = RecordStore.openRecordStore( name, false );
		}
		catch( Exception e )
		{}
		switch( slot )
		{
			case 0:
				record = 1;
				break;
			case 1:
				record = 4;
				break;
			case 2:
				record = 7;
				break;
			default:
				break;
		}
		try
		{
			if( rs == null )
			{
				// Create the store with empty records
				byte[] bs = new byte[4];
				if( (rs = RecordStore.openRecordStore( name, true )) != null )
				{
					bs[0] = 0;
					bs[1] = 0;
					bs[2] = 0;
					bs[3] = 0;
					for( int i = 0; i < 9; i++ )
						rs.addRecord( bs, 0, 1 );
				}
			}
			else if( rs.getNumRecords() >= record )
			{
				byte[] bs = new byte[4];
				rs.getRecord( record, bs, 0 );
				value = (bs[3] & 0xff) << 24 | (bs[2] & 0xff) << 16 | (bs[1] & 0xff) << 8 | (bs[0] & 0xff) << 0;
			}
			if( rs != null )
				rs.closeRecordStore();
		}
		catch( Exception e )
		{}
		if( value != 0 )
			return true;
		return false;
	}

	public final boolean hasSeasonSave()
	{
		// A season save counts only with exactly maxItems + 3 records and a first byte of -51 in
		// the last one.
		boolean found = false;
		try
		{
			RecordStore rs;
			if( found = (rs = RecordStore.openRecordStore( "season.sav", false )) != null )
			{
				if( rs.getNumRecords() == maxItems + 3 )
				{
					byte[] bs = new byte[1];
					rs.getRecord( maxItems + 3, bs, 0 );
					found = bs[0] == -51;
				}
				else
					found = false;
			}
			if( rs != null )
				rs.closeRecordStore();
		}
		catch( Exception e )
		{}
		return found;
	}

	public final void loadTables()
	{
		// Returns at once when already loaded; unloadTables makes the next call read again.
		if( mGameData != null )
			return;
		int size = getResourceSize( 76083211 );
		InputStream is = openResource( 76083211 );
		try
		{
			mGameData = new byte[size];
			if( mGameData != null )
				is.read( mGameData, 0, size );
			is.close();
		}
		catch( Exception e )
		{}
		// Table 2 has no later table to end it, so its end is the data size.
		indexTables();
		mChunkEnds[2] = size;
	}

	public final void unloadTables()
	{
		if( mGameData != null )
			mGameData = null;
		for( int i = 0; i < 3; i++ )
			mChunkOffsets[i] = null;
	}

	// Loads the roster from the record store, or the default one from the resources
	public final void loadRoster()
	{
		if( mRosterData != null )
			return;
		try
		{
			RecordStore rs;
			// A saved roster is used only when roster.sav holds exactly one record.
			if( (rs = RecordStore.openRecordStore( "roster.sav", false )) != null && rs.getNumRecords() == 1 )
			{
				int recordSize = rs.getRecordSize( 1 );
				mRosterData = new byte[recordSize];
				if( mRosterData != null )
				{
					rs.getRecord( 1, mRosterData, 0 );
					indexRoster();
					// indexRoster set an end from the offset table; the full record size replaces
					// it.
					mChunkEnds[3] = recordSize;
				}
				rs.closeRecordStore();
			}
			else if( rs != null )
				rs.closeRecordStore();
		}
		catch( Exception e )
		{}
		if( mRosterData != null )
			return;

		// Otherwise the built-in roster resource is read.
		int size = getResourceSize( 82268172 );
		InputStream is = openResource( 82268172 );
		try
		{
			mRosterData = new byte[size];
			if( mRosterData != null )
				is.read( mRosterData, 0, size );
			is.close();
		}
		catch( Exception e )
		{}
		indexRoster();
		mChunkEnds[3] = size;
	}

	public final void unloadRoster()
	{
		if( mRosterData != null )
			mRosterData = null;
		mChunkOffsets[3] = null;
	}

	// Copies a chunk into the shared buffer, prefixed with its big-endian length
	public final byte[] getChunk( int table, int index )
	{
		try
		{
			if( !mChunkBufferFree )
				throw new Exception( "Data chunk in use!" );
		}
		catch( Exception e )
		{}
		mChunkBufferFree = false;
		// Loads the needed data on demand.
		if( table == 3 )
			loadRoster();
		else
			loadTables();

		int start = mChunkOffsets[table][index];
		int length;
		// A chunk ends at the next chunk's offset, or at mChunkEnds for the last one. Example:
		// offsets 100 and 160 make chunk 0 60 bytes long.
		if( index + 1 >= mChunkCounts[table] )
			length = mChunkEnds[table] - start;
		else
			length = mChunkOffsets[table][index + 1] - start;

		mChunkBuffer[0] = (byte)(length >> 24 & 0xff);
		mChunkBuffer[1] = (byte)(length >> 16 & 0xff);
		mChunkBuffer[2] = (byte)(length >> 8 & 0xff);
		mChunkBuffer[3] = (byte)(length & 0xff);
		if( table == 3 )
			System.arraycopy( mRosterData, start, mChunkBuffer, 4, length );
		else
			System.arraycopy( mGameData, start, mChunkBuffer, 4, length );
		// The caller must call releaseChunk when done; the static readers do so inside
		// synchronized(mChunkBuffer), since every call shares this buffer.
		return mChunkBuffer;
	}

	public final void releaseChunk( byte[] chunk )
	{
		mChunkBufferFree = true;
	}

	private final void indexTables()
	{
		for( int t = 0; t < 3; t++ )
		{
			// The header holds big-endian ints from byte 4 on: table t's offset list runs from the
			// int at 4 + 4t to the int at 8 + 4t, each entry a big-endian chunk offset. Example:
			// 20 and 28 give table 0 two entries, read from bytes 20 and 24.
			int p = (t + 1 << 2) + 4;
			int start = (mGameData[--p] & 0xff) << 0 | (mGameData[--p] & 0xff) << 8 | (mGameData[--p] & 0xff) << 16
					| (mGameData[--p] & 0xff) << 24;
			int q = (t + 2 << 2) + 4;
			int end = (mGameData[--q] & 0xff) << 0 | (mGameData[--q] & 0xff) << 8 | (mGameData[--q] & 0xff) << 16
					| (mGameData[--q] & 0xff) << 24;
			int count = end - start >> 2;
			mChunkCounts[t] = count;
			if( mChunkOffsets[t] == null )
				mChunkOffsets[t] = new int[count];
			if( mChunkOffsets[t] != null )
			{
				int base = start >> 2;
				for( int i = 0; i < count; i++ )
				{
					int r = (base + i << 2) + 4;
					mChunkOffsets[t][i] = (mGameData[--r] & 0xff) << 0 | (mGameData[--r] & 0xff) << 8 | (mGameData[--r] & 0xff) << 16
							| (mGameData[--r] & 0xff) << 24;
				}
			}
			// Each table ends where the next one's first chunk starts.
			if( t != 0 )
				mChunkEnds[t - 1] = mChunkOffsets[t][0];
		}
	}

	private final void indexRoster()
	{
		// The roster header gives the offset list's start at byte 4 and its entry count at byte 8,
		// both big-endian.
		int start = (mRosterData[7] & 0xff) << 0 | (mRosterData[6] & 0xff) << 8 | (mRosterData[5] & 0xff) << 16 | (mRosterData[4] & 0xff) << 24;
		int count = (mRosterData[11] & 0xff) << 0 | (mRosterData[10] & 0xff) << 8 | (mRosterData[9] & 0xff) << 16 | (mRosterData[8] & 0xff) << 24;
		mChunkCounts[3] = count;
		mChunkOffsets[3] = new int[count];
		if( mChunkOffsets[3] != null )
		{
			int base = start >> 2;
			int i;
			for( i = 0; i < count; i++ )
			{
				int r = (base + i << 2) + 4;
				mChunkOffsets[3][i] = (mRosterData[--r] & 0xff) << 0 | (mRosterData[--r] & 0xff) << 8 | (mRosterData[--r] & 0xff) << 16
						| (mRosterData[--r] & 0xff) << 24;
			}
			mChunkEnds[3] = mChunkOffsets[3][i - 1];
		}
	}

	public final void loadOptions()
	{
		RecordStore rs = null;
		boolean create = false;
		try
		{
			// The record is 115 bytes: 64 of settings, mDate, 11 bytes of password, user name and
			// nickname at 16 each, then mLastRecord, with ints little-endian.
			if( (rs = RecordStore.openRecordStore( new String( "options.sav" ), false )) != null )
			{
				if( rs.getNumRecords() == 1 && rs.getRecordSize( 1 ) == 115 )
				{
					byte[] bs = new byte[115];
					rs.getRecord( 1, bs, 0 );
					System.arraycopy( bs, 0, settings, 0, 64 );
					mDate = readInt( bs, 64 );
					System.arraycopy( bs, 68, password, 0, 11 );
					System.arraycopy( bs, 79, userName, 0, 16 );
					System.arraycopy( bs, 95, nickname, 0, 16 );
					mLastRecord = readInt( bs, 111 );
				}
			}
			else
				create = true;
		}
		catch( Exception e )
		{
			create = true;
		}
		try
		{
			if( rs != null )
				rs.closeRecordStore();
			// A missing store, or any failure reading it, writes the current defaults.
			if( create )
				saveOptions();
			return;
		}
		catch( Exception e )
		{
			return;
		}
	}

	public final void saveOptions()
	{
		String name = new String( "options.sav" );
		// Writes only while ready is false, with the same layout loadOptions reads.
		if( !ready )
		{
			try
			{
				RecordStore rs;
				if( (rs = RecordStore.openRecordStore( name, true )) != null )
				{
					byte[] bs = new byte[115];
					System.arraycopy( settings, 0, bs, 0, 64 );
					writeInt( mDate, bs, 64 );
					System.arraycopy( password, 0, bs, 68, 11 );
					System.arraycopy( userName, 0, bs, 79, 16 );
					System.arraycopy( nickname, 0, bs, 95, 16 );
					writeInt( mLastRecord, bs, 111 );
					int numRecords;
					if( (numRecords = rs.getNumRecords()) == 0 )
						rs.addRecord( bs, 0, 115 );
					else if( numRecords == 1 )
						rs.setRecord( 1, bs, 0, 115 );
					else
					{
						// More than one record: the store is deleted and rebuilt with one.
						rs.closeRecordStore();
						RecordStore.deleteRecordStore( name );
						if( (rs = RecordStore.openRecordStore( name, true )) != null )
							rs.addRecord( bs, 0, 115 );
					}
					if( rs != null )
						rs.closeRecordStore();
				}
				return;
			}
			catch( Exception e )
			{
				return;
			}
		}
	}

	private final void startMusicAndFonts()
	{
		// Runs once the last splash ends.
		if( mMusicResource > 0 )
			playMusic( mMusicResource );
		loadFonts();
	}

	private final void loadFonts()
	{
		// Each font loads once; the large one only when mLargeFontResource is set, which initGame
		// does for screens taller than 160 pixels.
		if( mLargeFont == null && mLargeFontResource != 0 )
		{
			mLargeFont = new AnimatedSprite( mLargeFontResource, -1, -1 );
			if( mLargeFont != null )
			{
				mLargeFont.getWeight( 0 );
				mLargeFont.setFrame( 65 );
			}
		}
		if( mBar == null && mFontResource != 0 )
		{
			mBar = new AnimatedSprite( mFontResource, -1, -1 );
			if( mBar != null )
			{
				mBar.getWeight( 0 );
				mBar.setFrame( 65 );
			}
		}
	}

	public final void drawFrame( Graphics g, int x, int y, int w, int h )
	{
		// Saves the caller's clip and restores it at the end, since the frame is drawn with the
		// whole screen as clip.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip( 0, 0, width, height );
		// A box within 4 pixels of the screen size is just filled black; smaller ones get three
		// layered sets of rectangles.
		if( h >= height - 4 && w >= width - 4 )
		{
			g.setColor( 0 );
			g.fillRect( 0, 0, w, h );
		}
		else
		{
			g.setColor( 5197647 );
			g.drawRect( x + 2, y - 1, w - 4, h + 2 );
			g.fillRect( x + 3, y - 2, w - 5, h + 5 );
			g.fillRect( x + 1, y, w - 1, h + 1 );
			g.setColor( 13619151 );
			g.drawRect( x + 2, y - 1, w - 5, h + 1 );
			g.fillRect( x + 3, y - 2, w - 6, h + 4 );
			g.fillRect( x + 1, y, w - 2, h );
			g.setColor( 986895 );
			g.fillRect( x + 4, y, w - 8, h );
			g.fillRect( x + 3, y + 1, w - 6, h - 2 );
		}
		g.setClip( clipX, clipY, clipWidth, clipHeight );
	}

	public final AnimatedSprite getFont()
	{
		// Prefers the large font when it is loaded.
		if( mLargeFont != null )
			return mLargeFont;
		return mBar;
	}

	public final void clearSaveGame()
	{
		// Uses the same records as hasSaveGame: 1 normal, 4 roster and 7 season, with season
		// taking precedence over roster.
		try
		{
			RecordStore rs;
			if( (rs = RecordStore.openRecordStore( "savegame.sav", false )) != null )
			{
				int record = rosterMode ? 4 : 1;
				if( seasonMode )
					record = 7;
				byte[] bs = new byte[4];
				for( int i = 0; i < 4; i++ )
					bs[i] = 0;
				rs.setRecord( record, bs, 0, 4 );
				rs.closeRecordStore();
			}
			return;
		}
		catch( Exception e )
		{
			return;
		}
	}

	// Characters reachable from each number key
	public final void initKeyChars()
	{
		// Each key lists its letters in lower case, then its digit; 7 and 9 have four letters.
		keyChars[0] = new byte[] { 48 };
		keyChars[1] = new byte[] { 49 };
		keyChars[2] = new byte[] { 97, 98, 99, 50 };
		keyChars[3] = new byte[] { 100, 101, 102, 51 };
		keyChars[4] = new byte[] { 103, 104, 105, 52 };
		keyChars[5] = new byte[] { 106, 107, 108, 53 };
		keyChars[6] = new byte[] { 109, 110, 111, 54 };
		keyChars[7] = new byte[] { 112, 113, 114, 115, 55 };
		keyChars[8] = new byte[] { 116, 117, 118, 56 };
		keyChars[9] = new byte[] { 119, 120, 121, 122, 57 };
	}

	public final void playMusic( int resource )
	{
		// settings[0] == 0 means music is off.
		if( settings[0] == 0 )
			return;
		if( mTune == null )
		{
			mTune = new SoundLoader();
			mTune.resourceId = resource;
		}
		// When the existing tune does not start, its player is closed and a freshly loaded tune is
		// tried once more.
		if( !mMusic.playLooped( mTune ) )
		{
			try
			{
				mTune.player.close();
			}
			catch( Exception e )
			{}
			mTune = new SoundLoader();
			mTune.load( resource );
			mMusic.playLooped( mTune );
		}
	}

	public static final int getPlayFormation( int play )
	{
		AppNFL2006 app = instance;
		// A play id of -1 means none and yields -1 without touching the data.
		if( play == -1 )
			return -1;
		int formation;
		synchronized( app.mChunkBuffer )
		{
			byte[] bs;
			// Play chunks come from table 1: after the 4-byte length, byte 4 is the formation,
			// bytes 5 on hold the key players, and route data starts at byte 9.
			formation = (bs = app.getChunk( 1, play ))[4] & 0xff;
			app.releaseChunk( bs );
		}
		return formation;
	}

	public static final byte getPlayKeyPlayer( int play, int index )
	{
		AppNFL2006 app = instance;
		if( play == -1 )
			return -1;
		byte player;
		synchronized( app.mChunkBuffer )
		{
			byte[] bs;
			player = (bs = app.getChunk( 1, play ))[5 + index];
			app.releaseChunk( bs );
		}
		return player;
	}

	public static final byte getRouteLength( int play, int player )
	{
		AppNFL2006 app = instance;
		if( play == -1 )
			return -1;
		byte length;
		synchronized( app.mChunkBuffer )
		{
			byte[] bs = app.getChunk( 1, play );
			// Each player's route is a count n, then n x bytes, then n y bytes, so skipping one
			// moves 2n + 1 bytes. Example: a count of 3 at byte 9 puts the next player's count at
			// byte 16.
			int pos = 9;
			// Skip the routes of the earlier players
			for( ; player > 0; player-- )
				pos += (bs[pos] << 1) + 1;
			length = bs[pos];
			app.releaseChunk( bs );
		}
		return length;
	}

	public static final byte getRouteX( int play, int player, int point )
	{
		AppNFL2006 app = instance;
		if( play == -1 )
			return -1;
		byte value;
		synchronized( app.mChunkBuffer )
		{
			byte[] bs = app.getChunk( 1, play );
			int pos = 9;
			for( ; player > 0; player-- )
				pos += (bs[pos] << 1) + 1;
			// Points past the route's count give -1.
			if( point < bs[pos] )
				value = bs[pos + 1 + point];
			else
				value = -1;
			app.releaseChunk( bs );
		}
		return value;
	}

	public static final byte getRouteY( int play, int player, int point )
	{
		AppNFL2006 app = instance;
		if( play == -1 )
			return -1;
		byte value;
		synchronized( app.mChunkBuffer )
		{
			byte[] bs = app.getChunk( 1, play );
			int pos = 9;
			for( ; player > 0; player-- )
				pos += (bs[pos] << 1) + 1;
			// y values follow all n x values, hence the extra bs[pos] in the index.
			if( point < bs[pos] )
				value = bs[pos + 1 + bs[pos] + point];
			else
				value = -1;
			app.releaseChunk( bs );
		}
		return value;
	}

	public static final byte getPlayAttribute( int play, int index )
	{
		AppNFL2006 app = instance;
		if( play == -1 )
			return -1;
		byte value;
		synchronized( app.mChunkBuffer )
		{
			byte[] bs = app.getChunk( 1, play );
			// Attributes begin after all 11 routes.
			int pos = 9;
			// Skip the routes of all 11 players
			for( byte i = 10; i >= 0; i-- )
				pos += (bs[pos] << 1) + 1;
			value = bs[pos + index];
			app.releaseChunk( bs );
		}
		return value;
	}

	public static final byte[] getPlayText( int play )
	{
		AppNFL2006 app = instance;
		if( play == -1 )
			return null;
		byte[] text;
		synchronized( app.mChunkBuffer )
		{
			byte[] chunk = app.getChunk( 1, play );
			int pos = 9;
			// length is the chunk size from the buffer header; adding 4 makes it the end index
			// within the buffer.
			int length = (chunk[0] << 24 & ~0xffffff) | chunk[1] << 16 & 0xff0000 | chunk[2] << 8 & 0xff00 | chunk[3] << 0 & 0xff;
			length += 4;
			for( int i = 10; i >= 0; i-- )
				pos += (chunk[pos] << 1) + 1;
			// Skips 11 attribute bytes and one more byte; the rest up to the end is the text,
			// returned as a pool buffer the caller frees.
			pos += 11;
			pos++;
			int size;
			text = allocBuffer( size = length - pos );
			System.arraycopy( chunk, pos, text, 0, size );
			app.releaseChunk( chunk );
		}
		return text;
	}

	public static final int getPlayCategory( int play )
	{
		// 64 when key player 1 or 2 is set; otherwise 16 for formations 1, 5, 6, 16, 21 and 22 and
		// 32 for the rest.
		byte second = getPlayKeyPlayer( play, 1 );
		byte third = getPlayKeyPlayer( play, 2 );
		int formation = getPlayFormation( play );
		if( second == -1 && third == -1 )
		{
			if( formation != 6 && formation != 5 && formation != 1 && formation != 22 && formation != 21 && formation != 16 )
				return 32;
			return 16;
		}
		return 64;
	}

	// Draws a play diagram: formation markers and every player's route
	public static final void drawPlay( Graphics g, int play, int x, int y, int w, int h, int flags )
	{
		AppNFL2006 app = instance;
		int formation = getPlayFormation( play );
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// Drawing is clipped 2 pixels inside the box, and the caller's clip is restored at the
		// end.
		g.setClip( x + 2, y + 2, w - 4, h - 4 );
		int centerX = x + (w >> 1);
		int centerY = y + (h >> 1);
		int offset = h >> 3;
		int lineY;
		// Flags 0x20 and 0x100 together put the start line h/8 above or below center; without 0x20
		// all offsets are mirrored on both axes, and 0x40 mirrors x once more.
		if( (flags & 0x20) != 0 )
		{
			if( (flags & 0x100) == 0 )
				lineY = centerY - offset;
			else
				lineY = centerY + offset;
		}
		else if( (flags & 0x100) == 0 )
			lineY = centerY + offset;
		else
			lineY = centerY - offset;

		// One grid cell is (size - 3) / 16 + 1 pixels, so a 100-pixel box gives 7.
		app.mCellWidth = (w - 3 >> 4) + 1;
		app.mCellHeight = (h - 3 >> 4) + 1;
		// Routes are drawn first so the player markers land on top.
		for( int i = 10; i >= 0; i-- )
		{
			int dx = getFormationX( formation, i ) * app.mCellWidth;
			int dy = getFormationY( formation, i ) * app.mCellHeight;
			if( (flags & 0x20) == 0 )
			{
				dy = -dy;
				dx = -dx;
			}
			if( (flags & 0x40) != 0 )
				dx = -dx;
			drawRoute( g, play, i, centerX + dx, lineY + dy, flags );
		}
		g.setColor( 14618640 );
		for( int i = 0; i < 11; i++ )
		{
			int dx = getFormationX( formation, i ) * app.mCellWidth;
			int dy = getFormationY( formation, i ) * app.mCellHeight;
			if( (flags & 0x20) == 0 )
			{
				dy = -dy;
				dx = -dx;
			}
			if( (flags & 0x40) != 0 )
				dx = -dx;
			int px = centerX + dx;
			int py = lineY + dy;
			// Each marker is a black cross offset one pixel down and right, then a colored cross
			// over it.
			g.setColor( 0 );
			g.fillRect( px, py + 1, 4, 2 );
			g.fillRect( px + 1, py, 2, 4 );
			g.setColor( 15671328 );
			g.fillRect( px - 1, py, 4, 2 );
			g.fillRect( px, py - 1, 2, 4 );
		}
		g.setClip( clipX, clipY, clipWidth, clipHeight );
	}

	private static final void drawRoute( Graphics g, int play, int player, int x, int y, int flags )
	{
		AppNFL2006 app = instance;
		int fromX = 0;
		int fromY = 0;
		int ctrlX = 0;
		int ctrlY = 0;
		// A player with no route points draws nothing.
		byte segments = getRouteLength( play, player );
		x++;
		if( segments == 0 )
			return;

		// Key players are drawn highlighted
		int color;
		int shadow;
		// Players listed as key players 0, 1 or 2 get the brighter pair of colors.
		if( player != getPlayKeyPlayer( play, 0 ) && player != getPlayKeyPlayer( play, 1 ) && player != getPlayKeyPlayer( play, 2 ) )
		{
			color = 10066363;
			shadow = 1118532;
		}
		else
		{
			color = 15724320;
			shadow = 4144896;
		}

		int toX;
		int toY;
		// A single point gives a straight line, since the control point is the midpoint.
		if( segments == 1 )
		{
			fromX = x;
			fromY = y;
			int dx = getRouteX( play, player, 0 ) * app.mCellWidth;
			int dy = getRouteY( play, player, 0 ) * app.mCellHeight;
			if( (flags & 0x20) == 0 )
			{
				dy = -dy;
				dx = -dx;
			}
			if( (flags & 0x40) != 0 )
				dx = -dx;
			toX = fromX + dx;
			toY = fromY + dy;
			ctrlX = (dx >> 1) + fromX;
			ctrlY = (dy >> 1) + fromY;
			drawCurve( g, fromX, fromY, ctrlX, ctrlY, toX, toY, color, shadow );
		}
		else
		{
			toX = x;
			toY = y;
			// Points are used in pairs: the first is the control offset, the second the end
			// offset. Curves before the last end halfway along that second offset, and the next
			// curve starts there.
			for( int i = 0; i < segments; i++ )
			{
				fromX = toX;
				fromY = toY;
				int dx = getRouteX( play, player, i ) * app.mCellWidth;
				int dy = getRouteY( play, player, i ) * app.mCellHeight;
				if( (flags & 0x20) == 0 )
				{
					dy = -dy;
					dx = -dx;
				}
				if( (flags & 0x40) != 0 )
					dx = -dx;
				ctrlX = fromX + dx;
				ctrlY = fromY + dy;
				i++;
				int nx = getRouteX( play, player, i ) * app.mCellWidth;
				int ny = getRouteY( play, player, i ) * app.mCellHeight;
				if( (flags & 0x20) == 0 )
				{
					ny = -ny;
					nx = -nx;
				}
				if( (flags & 0x40) != 0 )
					nx = -nx;
				if( i == segments - 1 )
				{
					toX = ctrlX + nx;
					toY = ctrlY + ny;
				}
				else
				{
					toX = ctrlX + (nx >> 1);
					toY = ctrlY + (ny >> 1);
				}
				drawCurve( g, fromX, fromY, ctrlX, ctrlY, toX, toY, color, shadow );
			}
		}
		// When the end equals the control point, the arrow is aimed from the curve's start
		// instead, keeping its direction defined.
		if( ctrlX == toX && ctrlY == toY )
		{
			ctrlX = fromX;
			ctrlY = fromY;
		}
		drawArrowHead( g, toX, toY, ctrlX, ctrlY );
	}

	// Draws a Bezier curve through the control point, first its shadow and then the line itself
	private static final void drawCurve( Graphics g, int x0, int y0, int cx, int cy, int x1, int y1, int color, int shadow )
	{
		AppNFL2006 app;
		// t advances in 16.16 fixed point by 65536 >> mCurveShift per step, mCurveSteps times; the
		// weights u^3, 3tu^2, 3t^2u and t^3 form a cubic with both inner control points at (cx,
		// cy).
		int steps = (app = instance).mCurveSteps;
		int inc = 65536 >> app.mCurveShift;
		int t = 0;
		int lastX = x0;
		int lastY = y0;
		g.setColor( shadow );
		for( int i = 0; i < steps; i++ )
		{
			int t2 = (int)((long)(t += inc) * t >> 16);
			int u;
			int u2;
			int u3 = (int)((long)(u2 = (int)((long)(u = 65536 - t) * u >> 16)) * u >> 16);
			int w1 = 3 * (int)((long)t * u2 >> 16);
			int w2 = 3 * (int)((long)t2 * u >> 16);
			int t3 = (int)((long)t2 * t >> 16);
			// Weights carry 16 fractional bits; shifting by 15 and then halving with round-half-up
			// gives the pixel. At t = 1.0 only t3 is non-zero, so px is x1 * 2 and the point lands
			// on x1.
			int px = x0 * u3 + cx * w1 + cx * w2 + x1 * t3 >> 15;
			int py = y0 * u3 + cy * w1 + cy * w2 + y1 * t3 >> 15;
			int nx;
			if( (px & 1) != 0 )
			{
				nx = px >> 1;
				nx++;
			}
			else
				nx = px >> 1;
			int ny;
			if( (py & 1) != 0 )
			{
				ny = py >> 1;
				ny++;
			}
			else
				ny = py >> 1;
			// Above 64 steps, dots are drawn instead of line segments.
			if( steps > 64 )
				g.fillRect( nx - 1, ny - 1, 3, 3 );
			else
			{
				// The shadow pass draws two lines offset diagonally on either side of the path.
				g.drawLine( lastX - 1, lastY + 1, nx - 1, ny + 1 );
				g.drawLine( lastX + 1, lastY - 1, nx + 1, ny - 1 );
			}
			lastX = nx;
			lastY = ny;
		}

		lastX = x0;
		lastY = y0;
		t = 0;
		g.setColor( color );
		for( int i = 0; i < steps; i++ )
		{
			int t2 = (int)((long)(t += inc) * t >> 16);
			int u;
			int u2;
			int u3 = (int)((long)(u2 = (int)((long)(u = 65536 - t) * u >> 16)) * u >> 16);
			int w1 = 3 * (int)((long)t * u2 >> 16);
			int w2 = 3 * (int)((long)t2 * u >> 16);
			int t3 = (int)((long)t2 * t >> 16);
			int px = x0 * u3 + cx * w1 + cx * w2 + x1 * t3 >> 15;
			int py = y0 * u3 + cy * w1 + cy * w2 + y1 * t3 >> 15;
			int nx;
			if( (px & 1) != 0 )
			{
				nx = px >> 1;
				nx++;
			}
			else
				nx = px >> 1;
			int ny;
			if( (py & 1) != 0 )
			{
				ny = py >> 1;
				ny++;
			}
			else
				ny = py >> 1;
			if( steps > 64 )
				g.fillRect( nx, ny, 1, 1 );
			else
				g.drawLine( lastX, lastY, nx, ny );
			lastX = nx;
			lastY = ny;
		}
	}

	private static final void drawArrowHead( Graphics g, int x, int y, int fromX, int fromY )
	{
		int dx = fromX - x;
		int dy = fromY - y;
		int length;
		// length is the distance toward (fromX, fromY) in 20.12 fixed point; zero means no
		// direction, and nothing is drawn.
		if( (length = sqrtFixed( (dx * dx << 12) + (dy * dy << 12) )) == 0 )
			return;
		// Unit direction in 20.12 fixed point. Example: dx 3 and dy 4 give length 20480 and (2457,
		// 3276), so the base sits one pixel back on each axis.
		int nx = (int)((long)dx << 24) / length;
		int ny = (int)((long)dy << 24) / length;
		int baseX = (nx * 2 >> 12) + x;
		int baseY = (ny * 2 >> 12) + y;
		// (px, py) is the direction turned a quarter turn; the two lines meet at the tip from
		// points on either side of the base.
		int px = -ny;
		int py = nx;
		int wingX = (px * 1 >> 12) + baseX;
		int wingY = (py * 1 >> 12) + baseY;
		g.drawLine( (-px * 2 >> 12) + wingX, (-py * 2 >> 12) + wingY, x, y );
		g.drawLine( x, y, wingX, wingY );
	}

	public static final byte getFormationX( int formation, int player )
	{
		AppNFL2006 app;
		byte value;
		synchronized( (app = instance).mChunkBuffer )
		{
			byte[] bs;
			// Formation chunks come from table 0: after the length header, 11 x offsets start at
			// byte 4, 11 y offsets at 15 and 11 roles at 26.
			value = (bs = app.getChunk( 0, formation ))[4 + player];
			app.releaseChunk( bs );
		}
		return value;
	}

	public static final byte getFormationY( int formation, int player )
	{
		AppNFL2006 app;
		byte value;
		synchronized( (app = instance).mChunkBuffer )
		{
			byte[] bs;
			value = (bs = app.getChunk( 0, formation ))[15 + player];
			app.releaseChunk( bs );
		}
		return value;
	}

	public static final byte getFormationRole( int formation, int player )
	{
		AppNFL2006 app;
		byte value;
		synchronized( (app = instance).mChunkBuffer )
		{
			byte[] bs;
			value = (bs = app.getChunk( 0, formation ))[26 + player];
			app.releaseChunk( bs );
		}
		return value;
	}
}
