/*
 * Runs one match screen as a Container. getWeight builds the field layer, both Team objects, the
 * ball, markers and banners over numbered loading steps. After that, update drives a play state
 * machine whose states are single-bit values assigned by setPlayState (8 play selection, 16
 * waiting for the snap, 32 live play, 1048576 play over, and others). Key codes become flagState
 * bits in keyPressed and keyReleased, and updateWorld copies them onto activePlayer every frame.
 * intersects and checkBallCollision find overlaps, onBallContact and onTackle decide who the ball
 * follows or end the play, and endPlay settles scoring, penalties, the spot in ballPosition and
 * playPhase before selection starts again. The int flags word carries most per-play facts between
 * these methods, and saveGame and loadGame keep part of it in a record store.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class PlayScreen extends Container {

    /**
     * Current play state, always one of the single-bit values that setPlayState assigns (1 at
     * construction). update switches on it each frame, and several handlers test it; for example
     * onBallContact acts only in 32 and 262144.
     */
    public int state;
    /**
     * Body the camera follows. updateCamera falls back to ball when this is null, so the first
     * frame has a target.
     */
    private MovingBody cameraTarget;
    /**
     * Camera easing gain with 4096 as one; setupStadium sets 5120. updateCamera multiplies it by
     * the offset and by frameDelta, so a larger value closes the gap to the target faster.
     */
    private int cameraSpeed;
    /**
     * Look-ahead rule for updateCamera. Modes 0 and 1 lead in x by half the target's x speed and
     * shift y by minus a quarter or plus an eighth of the view height. Modes 2 and 3 shift a
     * quarter view sideways and lead in y, and mode 4 leads on both axes. Other values centre the
     * target.
     */
    private int cameraMode;
    /**
     * Millisecond countdown reused by several states. updateWorld lowers it by delta and stops at
     * 0. State 8 pushes the play selector once it reaches 0, the AI pre-snap states wait on it,
     * and event 19002 sets it to 1.
     */
    public int timer;
    /**
     * Counts 10000 events; only every second one advances the state. setPlayState and event 10003
     * reset it to 0.
     */
    public int tickCount;
    /**
     * Player the ball is attached to. Event 30000 sets it from its data argument. While it is
     * non-null, updateWorld copies its position and velocity onto ball and intersects skips the
     * ball tests.
     */
    public FootballPlayer focusPlayer;
    public MovingBody ball;
    /**
     * Frame time as fixed point with 4096 per second, computed in updateWorld from delta in
     * milliseconds: 50 ms gives (50 << 12) / 1000 = 204.
     */
    public int frameDelta;
    /**
     * Player steered by the user, set only through event 30001, normally via selectPlayer. It is
     * null when no side is user-controlled, which many branches test before using it.
     */
    public FootballPlayer activePlayer;
    public AnimatedSprite playerMarker;
    public AnimatedSprite ballArrow;
    public Image overlayImage;
    /**
     * Label kept under activePlayer that shows the string id of its play slot; updateWorld moves
     * it and hides it together with playerMarker.
     */
    public WrappedText playerMarkerSprite;
    /**
     * Label that tracks focusPlayer, built from the same font frame as playerMarkerSprite but
     * three widths wide. Event 30000 sets its string from the new holder's slot.
     */
    public WrappedText fieldShadow;
    /**
     * Optional sprite that setupStadium uses for both labels in place of the app fonts; onEvent
     * case 1 clears it.
     */
    public AnimatedSprite overrideSprite;
    /**
     * Image chosen by setupStadium from the app's scoreBuffer; it is released and nulled in
     * handleEvent case 1.
     */
    public Image hudImage;
    /**
     * Index into the app's scoreBuffer used by setupStadium. The constructor sets -1, which skips
     * the hudImage lookup.
     */
    public int flagIndex;
    public int[] statBuffer;
    public int[] pointsBuffer;
    /**
     * Input bit set. keyPressed and keyReleased set and clear bits 0x200 to 0x10000 and 0x10000000
     * from key codes. selectPlayer reloads it from the new player, clearKeys empties it, and
     * during loading paintLayer sets it to 1 so getWeight step 99 can finish.
     */
    protected int flagState;
    /**
     * Gate for the double-press check in keyPressed; the constructor sets it false.
     */
    protected boolean interactive;
    public Team awayTeam;
    public int awayTeamId;
    public Team homeTeam;
    public int homeTeamId;
    /**
     * Millisecond countdown for the end-of-play holds: 1000 on entering state 1048576, 2000 after
     * event 1013. In state 2097152 it holds the state to return to instead, which menu 326
     * restores in roster mode.
     */
    public int phaseTimer;
    /**
     * Penalty queue of parallel arrays with room for 10 entries. addPenalty fills them in order,
     * and applyPenalty empties the queue by resetting penaltyCount. Only entry 0 is ever enforced,
     * shown or saved.
     */
    protected Team[] penaltyTeams;
    protected int[] penaltyTypes;
    protected int[] penaltyYards;
    protected int[] penaltyX;
    protected int[] penaltyY;
    public int penaltyCount;
    public int distanceNear;
    public int distanceMid;
    public int distanceFar;
    /**
     * Sum of the squared per-frame ball deltas. intersects sets it and checkBallCollision
     * refreshes it after a hit, and it picks how many sub-steps checkBallCollision tests.
     */
    public int ballMoveSq;
    public int scoreBarId;
    public int resumedDown;
    public int resumedToGo;
    /**
     * Game clock remaining, fixed point with 4096 per second. resetClock refills it from
     * settings[3]. updateWorld runs it down only while flags bit 0x80 is set and floors it at 0.
     */
    public int playClock;
    /**
     * Period counter, 0 before the coin toss and raised by nextQuarter. The game can end after
     * period 4 or 6, and odd periods up to 5 start with a kick setup.
     */
    public int period;
    /**
     * Clock speed factor with 4096 as real time; updateWorld applies any other value with
     * fixedMul.
     */
    public int clockScale;
    public boolean gameEnded;
    /**
     * While set, updateWorld shows fieldShadow over focusPlayer. Event 30000 sets it and the snap
     * state 65536 clears it.
     */
    public boolean cameraNeedsRefresh;
    /**
     * True while a menu from showPauseMenu is up, so a second one is not pushed. Menu results 1,
     * 2, 5 and 7 clear it, as does a cancelled 308 or 104.
     */
    public boolean menuOpen;
    /**
     * Set by event 1003 with a 1 in 16 chance when no penalty is queued; setPlayState clears it on
     * every state change.
     */
    public boolean randomEvent;
    public int ballVelocity;
    public int playIdle;
    /**
     * Spot where the next play starts, as x, y, z. endPlay, setupKick, applyPenalty and
     * nextQuarter move it. State 8 puts the ball there, and endPlay clamps x to 790528..974848.
     */
    public int[] ballPosition;
    /**
     * Y the side with the ball must reach during phases 1 to 4 to restart at phase 1. endPlay
     * places it 262140 (10 yards at 26214 per yard) beyond the spot in the side's direction, and
     * it is clamped to 458752..3080192.
     */
    public int lineOfScrimmage;
    /**
     * Y where the ball changed sides on a catch, with 0 meaning no return this play. recordStats
     * and computePenaltySpot measure gains from it when it is non-zero.
     */
    public int returnStartY;
    /**
     * Play phase. Values 1 to 4 count plays toward lineOfScrimmage and roll over to a change of
     * possession after 4. Value 0 and values 9 to 15 are special, set by endPlay, setupKick (10),
     * recordStats (12 to 14) and callTimeout (15).
     */
    public int playPhase;
    /**
     * Phase to resume after a timeout (phase 15); endPlay stores every other phase here.
     */
    public int lastPhase;
    /**
     * Per-play countdown in fixed-point seconds. updatePlayTimer runs it only when settings[5] is
     * on and outside kick setups, and going below 0 queues a type 6 penalty. The reset values
     * 167935 and 106495 show as 40 and 25 on the clock panel.
     */
    public int playTimer;
    /**
     * Counts setupKick calls. Each call places the kick spot 5 yards less from the line, and
     * changePossession, announceCoinToss and some endPlay paths reset the count.
     */
    public int snapCount;
    /**
     * Y where markBallDead stopped the ball, moved half a body for frame groups 2 and 3. endPlay
     * and recordStats use it as the spot when flags bit 0x4000 is set.
     */
    public int throwY;
    /**
     * Copy of playClock taken by startQuarter and endPlay. saveGame stores this copy, not the
     * running clock.
     */
    public int savedClock;
    /**
     * Set after a play is picked through event 1551, so the next key event 4 is dropped once and
     * the flag is then cleared.
     */
    public boolean skipNextBack;
    /**
     * True after loading a fresh game. Step 99 then starts the coin toss, and the first setupKick
     * skips its team events and clears this flag.
     */
    public boolean suppressPlayFlag;
    /**
     * When false, endPlay skips one phase and scrimmage update and sets it back to true.
     * updatePlayTimer clears it when the clock reaches two minutes with flags bit 0x4000000.
     */
    public boolean canAdvance;
    /**
     * Set when a category 16 play ends in the receiving side's hands with flags bit 0x2000.
     * endPlay then changes possession, and it is cleared at the end of endPlay.
     */
    public boolean forceRefresh;
    /**
     * Marks that the holder was stopped on this contact (set in onBallContact). It blocks the
     * landing notice in update and is cleared by every setPlayState.
     */
    public boolean ballCarrierDown;
    /**
     * Allows one timeout per play. callTimeout sets it, and endPlay clears it except after a
     * timeout phase.
     */
    public boolean timeoutCalled;
    public boolean hasSavedPlaybook;
    /**
     * Player of the side with the ball who caught or holds it. recordStats returns early when it
     * is null, and reportPlay names it.
     */
    public FootballPlayer receiverTarget;
    /**
     * Last opposing player to start an ordinary tackle on focusPlayer; recordStats credits it and
     * reportPlay names it.
     */
    public FootballPlayer pendingTackler;
    /**
     * Player who released the last throw, set in throwBall.
     */
    public FootballPlayer passTarget;
    /**
     * Player of the side without the ball who took it. It flips the gain sign in recordStats and
     * is credited with the return.
     */
    public FootballPlayer interceptor;
    /**
     * Holder at the time of event 1013; endPlay restores it as focusPlayer if the ball is loose
     * then.
     */
    public FootballPlayer lastFocus;
    /**
     * Two 21-entry tables filled in the constructor; every value is 1 or 2.
     */
    public int[] playCategoryWeights;
    public int[] playCategoryTypes;
    /**
     * Field layer. Its size becomes this container's size, which bounds the camera, and
     * layerObjects tests bodies against it.
     */
    public TileLayer hudPanel;
    /**
     * Three edge markers, each linked to a player. update pins them inside the visible area and
     * picks a frame from the player's nearest distance.
     */
    public MovingBody[] playerIndicators;
    /**
     * Aim marker for category 16 plays. throwBall reads its target and charge, and setPlayState
     * hides it outside kick setups and the live and flight states.
     */
    public ThrowAim throwIndicator;
    /**
     * Landing marker. throwBall places it at the predicted landing point and shows it, and update
     * hides it once flags bit 0x10000 is clear.
     */
    public MovingBody kickBall;
    /**
     * Player to hand control back to when the user's side is defending.
     */
    public FootballPlayer backupPlayer;
    /**
     * Two pinned sprites at x 884736, one at y 196608 and one at y 3342336.
     */
    public MovingBody[] kickerSprites;
    /**
     * Play index chosen for the side with the ball in state 8; it is 0 or 15 when settings[7] is
     * off.
     */
    public int lastMarkerIndex;
    /**
     * Thrower's y at release. endPlay uses it, clamped to 983032..2555912, as the new spot after a
     * flags-0x800 play.
     */
    public int releaseY;
    public WrappedText hudOverlay;
    /**
     * Milliseconds until the banner's visible bit toggles; each toggle restarts it at 500.
     */
    public int blinkTimer;
    /**
     * Hide cycles left for the blinking hudOverlay. Zero stops the blink, and showBanner sets the
     * count.
     */
    public int blinkCount;
    /**
     * Enforcement spot from computePenaltySpot; -1 means it has not been computed this play.
     */
    public int penaltySpotY;
    /**
     * Penalty walk-off in field units (yards times 26214). It is halved toward the line when a
     * full walk-off would reach a goal line.
     */
    public int penaltyWalkOff;
    /**
     * Whole yards the side with bit 0x100 gained this play, worked out by computePenaltySpot and
     * used by decidePenalty.
     */
    public int playGain;
    /**
     * Fifteen sound loaders filled in step 90 and indexed by playSound and queueSound.
     */
    private SoundLoader[] playEffects;
    /**
     * Loading-screen banners and image. getWeight step 0 creates them, paintLayer draws them, and
     * step 99 drops them.
     */
    private WrappedText scoreBanner;
    private WrappedText kickoffBanner;
    private WrappedText replayBanner;
    private Image snapshotImage;
    /**
     * Play list shown in state 8. Its current item is taken when the play timer runs low, and
     * event 1551 reports a pick from it.
     */
    public ItemSelector playSelector;
    private Image frozenImage;

    /**
     * homeId and awayId are stored in homeTeamId and awayTeamId. getWeight passes them to the
     * Team constructors and saveGame writes them.
     */
    public PlayScreen(int homeId, int awayId, boolean controlHome) {
        super();

        // Fixed array sizes: three edge markers, a three-value spot, ten penalty slots, two post
        // sprites, 21 table entries and 15 sounds.
        this.statBuffer = new int[6];
        this.playerIndicators = new MovingBody[3];
        this.ballPosition = new int[3];
        this.penaltyTeams = new Team[10];
        this.penaltyTypes = new int[10];
        this.penaltyYards = new int[10];
        this.penaltyX = new int[10];
        this.penaltyY = new int[10];
        this.pointsBuffer = new int[3];
        this.kickerSprites = new MovingBody[2];
        this.playCategoryWeights = new int[21];
        this.playCategoryTypes = new int[21];
        this.playEffects = new SoundLoader[15];

        AppNFL2006 app = AppNFL2006.instance;
        this.awayTeamId = awayId;
        this.homeTeamId = homeId;

        this.state = 1;

        // These are thresholds on ballMoveSq, the squared ball move per frame. Below 262144 (512
        // squared) checkBallCollision uses 2 sub-steps, below 1048576 (1024 squared) it uses 4,
        // and otherwise 8.
        this.distanceNear = 262144;
        this.distanceMid = 1048576;
        this.distanceFar = 4194304;
        // At 4096 playClock runs at real time in updateWorld.
        this.clockScale = 4096;
        this.period = app.startPeriod;
        this.flagIndex = -1;

        // Bit 0x400 records which team the user starts with. getWeight step 90 reads it to pick the
        // first selected player.
        if (controlHome) {
            this.flags |= 0x400;
        }

        this.interactive = false;
        // Step 90 checks phase 10, together with a zero period and playClock, to recognise a
        // restored game that never started.
        this.playPhase = 10;
        // 167935 shows as 40 on the clock panel; endPlay uses the same reset when the play timer
        // is on.
        this.playTimer = 167935;
        // penaltySpotY of -1 means no penalty spot has been computed. computePenaltySpot fills it once per
        // play, and endPlay resets it.
        this.lastMarkerIndex = -1;
        this.penaltySpotY = -1;
        this.scoreBarId = 1106009;
        this.canAdvance = true;
        this.cameraNeedsRefresh = true;

        // The app's shared backImage is released here, before the match loads its own images.
        if (app.backImage != null) {
            app.releaseImage(app.backImage);
            app.backImage = null;
        }

        // The app-wide playoffsStarted value is taken over as hasSavedPlaybook and then cleared.
        // nextQuarter ends the game after period 6 only when it is false, and saveGame stores it
        // at offset 52.
        this.hasSavedPlaybook = app.playoffsStarted;
        app.playoffsStarted = false;

        // Twenty-one pairs are written in order; the byte index only counts up to 20.
        byte index = 0;
        this.playCategoryWeights[index] = 1;
        this.playCategoryTypes[index] = 1;
        ++index;
        this.playCategoryWeights[index] = 2;
        this.playCategoryTypes[index] = 2;
        ++index;
        this.playCategoryWeights[index] = 1;
        this.playCategoryTypes[index] = 2;
        ++index;
        this.playCategoryWeights[index] = 1;
        this.playCategoryTypes[index] = 1;
        ++index;
        this.playCategoryWeights[index] = 2;
        this.playCategoryTypes[index] = 1;
        ++index;
        this.playCategoryWeights[index] = 2;
        this.playCategoryTypes[index] = 2;
        ++index;
        this.playCategoryWeights[index] = 1;
        this.playCategoryTypes[index] = 1;
        ++index;
        this.playCategoryWeights[index] = 1;
        this.playCategoryTypes[index] = 1;
        ++index;
        this.playCategoryWeights[index] = 1;
        this.playCategoryTypes[index] = 1;
        ++index;
        this.playCategoryWeights[index] = 1;
        this.playCategoryTypes[index] = 2;
        ++index;
        this.playCategoryWeights[index] = 1;
        this.playCategoryTypes[index] = 1;
        ++index;
        this.playCategoryWeights[index] = 1;
        this.playCategoryTypes[index] = 2;
        ++index;
        this.playCategoryWeights[index] = 2;
        this.playCategoryTypes[index] = 2;
        ++index;
        this.playCategoryWeights[index] = 1;
        this.playCategoryTypes[index] = 1;
        ++index;
        this.playCategoryWeights[index] = 1;
        this.playCategoryTypes[index] = 1;
        ++index;
        this.playCategoryWeights[index] = 2;
        this.playCategoryTypes[index] = 1;
        ++index;
        this.playCategoryWeights[index] = 1;
        this.playCategoryTypes[index] = 2;
        ++index;
        this.playCategoryWeights[index] = 1;
        this.playCategoryTypes[index] = 1;
        ++index;
        this.playCategoryWeights[index] = 1;
        this.playCategoryTypes[index] = 1;
        ++index;
        this.playCategoryWeights[index] = 2;
        this.playCategoryTypes[index] = 2;
        ++index;
        this.playCategoryWeights[index] = 1;
        this.playCategoryTypes[index] = 1;
    }

    /**
     * Centres the view on cameraTarget plus the cameraMode lead. With delta -1 it jumps straight
     * there. Otherwise each axis moves by cameraSpeed times the offset times delta, and offsets
     * under 4096 (one pixel) are left alone so a nearly centred target does not make the view
     * creep. The result is clamped so the view stays inside sizeX by sizeY.
     */
    public final void updateCamera(int delta) {
        // posX and posY hold minus the camera corner, so they are negated into world coordinates
        // here and negated back in setPosition.
        int cameraX = -posX;
        int cameraY = -posY;
        int viewWidth = boundsWidth;
        int viewHeight = boundsHeight;
        if (cameraTarget == null) {
            cameraTarget = ball;
        }
        // Offset from the current corner to the corner that would centre the target. For example,
        // a 240 px view (983040) with the target at x 1200000 and the corner at 100000 gives
        // 1200000 - 491520 - 100000 = 608480.
        int offsetX = cameraTarget.posX - (viewWidth >> 1) - cameraX;
        int offsetY = cameraTarget.posY - (viewHeight >> 1) - cameraY;
        switch (cameraMode) {
            case 0:
                offsetX += cameraTarget.velX >> 1;
                offsetY -= viewHeight >> 2;
                break;
            case 1:
                offsetX += cameraTarget.velX >> 1;
                offsetY += viewHeight >> 3;
                break;
            case 2:
                offsetX += viewWidth >> 2;
                offsetY += cameraTarget.velY >> 1;
                break;
            case 3:
                offsetX -= viewWidth >> 2;
                offsetY += cameraTarget.velY >> 1;
                break;
            case 4:
                offsetX += cameraTarget.velX >> 1;
                offsetY += cameraTarget.velY >> 1;
                break;
            default:
                break;
        }
        if (delta != -1) {
            if (AppNFL2006.abs(offsetX) >= 4096) {
                cameraX += AppNFL2006.fixedMul(AppNFL2006.fixedMul(cameraSpeed, offsetX), delta);
            }
            if (AppNFL2006.abs(offsetY) >= 4096) {
                cameraY += AppNFL2006.fixedMul(AppNFL2006.fixedMul(cameraSpeed, offsetY), delta);
            }
        } else {
            cameraX += offsetX;
            cameraY += offsetY;
        }
        // Clamping runs after the move, so a target near an edge leaves the view at 0 or at size
        // minus view size rather than showing past the field.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > sizeY - viewHeight) {
            cameraY = sizeY - viewHeight;
        }
        if (cameraX > sizeX - viewWidth) {
            cameraX = sizeX - viewWidth;
        }
        setPosition(-cameraX, -cameraY, 0);
    }

    /**
     * With snap true, updateCamera(-1) places the view at once; with false, the next frames ease
     * toward the new target.
     */
    public final void setCameraTarget(MovingBody target, boolean snap) {
        this.cameraTarget = target;
        if (snap) {
            updateCamera(-1);
        }
    }

    public final void setCameraMode(int mode) {
        this.cameraMode = mode;
    }

    /**
     * Links the two teams, sets the camera gain, and creates the app's ticker and clock panel only
     * if they are absent. It then builds the two player labels from frame 52 of a font sprite and
     * picks hudImage. It returns its argument unchanged; getWeight step 50 calls it with 0.
     */
    public final int setupStadium(int result) {
        AppNFL2006 app = AppNFL2006.instance;
        AnimatedSprite source = app.mLargeFont;
        // Opponent links are set here as well as in getWeight step 1.
        awayTeam.opponent = homeTeam;
        homeTeam.opponent = awayTeam;
        cameraSpeed = 5120;
        // mLargeFont is used when present, else mBar. overrideSprite replaces both for the labels,
        // but the clock panel height is taken before that replacement.
        if (source == null) {
            source = app.mBar;
        }
        if (app.ticker == null) {
            app.ticker = new ScrollingTrack();
            app.pushSprite(app.ticker);
        }
        if (app.clockPanel == null) {
            app.clockPanel = new ClockPanel(scoreBarId);
            // Two font heights plus 4 px (16384) tall, at full screen width.
            int panelHeight = (source.sizeY << 1) + 16384;
            app.clockPanel.setPosition(0, 0, 0);
            app.clockPanel.setSize(app.getScreenWidth(), panelHeight, 0);
            app.pushSprite(app.clockPanel);
        }
        if (overrideSprite != null) {
            source = overrideSprite;
        }
        source.setFrame(52);
        // One frame width plus 1 px; fieldShadow spans three of these and playerMarkerSprite two.
        int width = source.sizeX + 4096;
        fieldShadow = new WrappedText(source, false);
        fieldShadow.setSize(width * 3, source.sizeY, 0);
        fieldShadow.setPosition(0, 0, 4);
        fieldShadow.align = 1;
        addChild(fieldShadow);
        playerMarkerSprite = new WrappedText(source, false);
        playerMarkerSprite.setSize(width * 2, source.sizeY, 0);
        playerMarkerSprite.setPosition(0, 0, 4);
        playerMarkerSprite.align = 1;
        addChild(playerMarkerSprite);
        // A scoreBuffer entry of -1 means no image. In season mode with mLastRecord 1 the
        // flagIndex entry is used; otherwise the home team's ownerIndex entry is used.
        if (this.flagIndex >= 0) {
            if (app.scoreBuffer[this.flagIndex] == -1) {
                hudImage = null;
            } else if (app.mLastRecord == 1 && app.seasonMode) {
                hudImage = app.getImage(app.scoreBuffer[this.flagIndex], 0);
            } else {
                hudImage = app.getImage(app.scoreBuffer[homeTeam.ownerIndex], 0);
            }
        }
        return result;
    }

    /**
     * Loading step runner: each call does one step and returns the next, and 100 means finished.
     * The order is 0, 1, 5, 10 and so on to 55, then 60, 62 up to 88, then 90, 91, 93, 95, 97 and
     * 99. Step 99 repeats until flagState is non-zero. Steps that match no case also end at 100.
     */
    public final int getWeight(int step) {
        AppNFL2006 app = AppNFL2006.instance;
        // Steps 91 to 98 add 2 without doing any work, so 91 reaches 99 through 93, 95 and 97.
        if (step >= 91 && step < 99) {
            return step + 2;
        }
        switch (step) {
            case 0:
                app.setLeftText(259);
                app.setRightText(-1);
                if (app.mMusic != null) {
                    app.mMusic.stopTrack();
                }
                // paintLayer draws this loading image, and it is released at step 99 or at
                // teardown.
                snapshotImage = app.getImage(7639078, 0);
                setColliderCapacity(50);
                if (app.mLargeFont == null) {
                    kickoffBanner = new WrappedText(app.mBar);
                } else {
                    kickoffBanner = new WrappedText(app.mLargeFont);
                }
                // A banner in the large font, or mBar if that is missing, with a random text id
                // from 106 to 113, drawn during loading.
                if (kickoffBanner != null) {
                    kickoffBanner.getWeight(0);
                    kickoffBanner.setPosition(122880, 659456, -5);
                    kickoffBanner.setSize(471040, 122880, 0);
                    kickoffBanner.align = 1;
                    kickoffBanner.vAlign = 1;
                    kickoffBanner.setBorder(1, 12105912);
                    kickoffBanner.background = 65793;
                    kickoffBanner.setTextId(AppNFL2006.abs(app.random.nextInt()) % 8 + 106);
                }
                // Same place and size as kickoffBanner, but it starts hidden (bit 2 cleared).
                // paintLayer swaps the two at step 99.
                replayBanner = new WrappedText(app.mBar);
                if (replayBanner != null) {
                    replayBanner.getWeight(0);
                    replayBanner.flags &= ~2;
                    int spareX = 0;
                    int spareY = 0;
                    int spareWidth = 0;
                    int spareHeight = 0;
                    replayBanner.setPosition(122880, 659456, 0);
                    replayBanner.setSize(471040, 122880, 0);
                    replayBanner.align = 1;
                    replayBanner.vAlign = 1;
                    replayBanner.setBorder(1, 12105912);
                    replayBanner.background = 65793;
                    replayBanner.setTextId(43);
                }
                // One font height tall, placed one font height plus 2 px from the top; paintLayer
                // draws a coloured band and two lines around it.
                scoreBanner = new WrappedText(app.getFont());
                if (scoreBanner != null) {
                    scoreBanner.getWeight(0);
                    int bannerY = app.getFont().sizeY + 8192;
                    int bannerWidth = app.getScreenWidth();
                    int bannerHeight = app.getFont().sizeY;
                    scoreBanner.setPosition(0, bannerY, 0);
                    scoreBanner.setSize(bannerWidth, bannerHeight, 0);
                    scoreBanner.align = 1;
                    scoreBanner.setTextId(269);
                }
                return 1;
            case 1:
                {
                    // The team ids come from homeTeamId and awayTeamId, as set by the
                    // constructor.
                    homeTeam = new Team(homeTeamId, 262162);
                    awayTeam = new Team(awayTeamId, 262162);
                    awayTeam.opponent = homeTeam;
                    homeTeam.opponent = awayTeam;
                    if (homeTeam != null) {
                        // Home starts with team bits 0x80 and 0x20. Bit 0x20 marks the side that
                        // advances toward smaller y, as the lineOfScrimmage and spot rules in
                        // endPlay show.
                        homeTeam.flags |= 0xa0;
                        homeTeam.getWeight(0);
                        addChild(homeTeam);
                    }
                    if (awayTeam != null) {
                        awayTeam.getWeight(0);
                        addChild(awayTeam);
                    }
                    // Both teams must exist before loadGame, which reads team data into them.
                    if (app.resumingSave) {
                        loadGame();
                    }
                    return 5;
                }
            case 5:
                // The roster is loaded only across steps 5 and 10 so that both computeRatings
                // calls see it, and it is unloaded right after.
                app.unloadTables();
                app.loadRoster();
                if (homeTeam != null) {
                    homeTeam.computeRatings(true, true);
                }
                return 10;
            case 10:
                if (awayTeam != null) {
                    awayTeam.computeRatings(true, true);
                }
                app.unloadRoster();
                return 15;
            case 15:
                // Setting this container's size from the field layer gives updateCamera its clamp
                // limits.
                hudPanel = new TileLayer(18202736, 11964527, 0);
                if (hudPanel != null) {
                    hudPanel.getWeight(0);
                    hudPanel.anchor = this;
                    hudPanel.flags &= ~2;
                    setSize(hudPanel.sizeX, hudPanel.sizeY, 0);
                }
                // For a restored game, shows the period and records the phase and whole yards to
                // go. Example: a gap of 262140 gives a resumedToGo of 10.
                if (app.resumingSave) {
                    startQuarter();
                    resumedDown = playPhase;
                    resumedToGo = AppNFL2006.fixedDiv(AppNFL2006.abs(ballPosition[1] - lineOfScrimmage), 26214) >> 12;
                }
                return 20;
            case 20:
                if (homeTeam != null) {
                    // Eleven players per side; the last argument is 1 for home and 2 for away.
                    homeTeam.createPlayers(this, 11, 41254929, 1);
                }
                return 25;
            case 25:
                if (awayTeam != null) {
                    awayTeam.createPlayers(this, 11, 41254929, 2);
                }
                return 30;
            case 30:
                // The landing marker starts at z -204800 with flag bits 0x2, 0x8 and 0x10 cleared;
                // throwBall later shows it.
                kickBall = new MovingBody(2666509, -1, -1);
                if (kickBall != null) {
                    kickBall.getWeight(0);
                    kickBall.setFrame(1);
                    kickBall.pinned = true;
                    kickBall.setPosition(0, 0, -204800);
                    kickBall.flags &= ~0x1a;
                    addChild((GameObject) kickBall);
                }
                ballArrow = new AnimatedSprite(2666509, -1, -1);
                if (ballArrow != null) {
                    ballArrow.getWeight(0);
                    ballArrow.setFrame(0);
                    ballArrow.setPosition(0, 0, -40960);
                    ballArrow.flags &= ~0x18;
                    addChild(ballArrow);
                }
                playerMarker = new AnimatedSprite(2666509, -1, -1);
                if (playerMarker != null) {
                    playerMarker.getWeight(0);
                    playerMarker.setFrame(1);
                    playerMarker.setPosition(0, 0, -40960);
                    playerMarker.flags &= ~0x18;
                    addChild(playerMarker);
                }
                // Children are sorted once the three field markers have been added.
                sortChildren();
                return 35;
            case 35:
                // Each edge marker uses its own sprite resource, starts on frame 0 and is pinned.
                for (int index = 0; index < 3; index++) {
                    switch (index) {
                        case 0:
                            playerIndicators[index] = new MovingBody(2064399, -1, -1);
                            break;
                        case 1:
                            playerIndicators[index] = new MovingBody(1904654, -1, -1);
                            break;
                        case 2:
                            playerIndicators[index] = new MovingBody(2064400, -1, -1);
                            break;
                        default:
                            break;
                    }
                    if (playerIndicators[index] != null) {
                        playerIndicators[index].getWeight(0);
                        playerIndicators[index].setFrame(0);
                        playerIndicators[index].pinned = true;
                        playerIndicators[index].clearFlag(24);
                        addChild((GameObject) playerIndicators[index]);
                    }
                }
                return 40;
            case 40:
                playSelector = new ItemSelector(958557);
                if (playSelector != null) {
                    playSelector.getWeight(0);
                }
                hudOverlay = new WrappedText(app.getFont(), true);
                if (hudOverlay != null) {
                    hudOverlay.getWeight(0);
                    hudOverlay.align = 1;
                }
                if (app.mDemoMode) {
                    showBanner(128, -1, app.getFont());
                }
                return 45;
            case 45:
                for (int index = 0; index < 2; index++) {
                    // Two pinned post sprites at y 196608 and 3342336, the end lines update and
                    // endPlay test, on frames 0 and 1.
                    kickerSprites[index] = new MovingBody(7700499, -1, -1);
                    if (kickerSprites[index] != null) {
                        kickerSprites[index].getWeight(0);
                        kickerSprites[index].setFrame(index);
                        kickerSprites[index].extraState = 3;
                        kickerSprites[index].setSize(kickerSprites[index].sizeX, kickerSprites[index].sizeY, 40960);
                        kickerSprites[index].radius = 0;
                        int postY;
                        if (index == 0) {
                            postY = 196608;
                        } else {
                            postY = 3342336;
                        }
                        kickerSprites[index].pinned = true;
                        kickerSprites[index].setPosition(884736, postY, 81920);
                        kickerSprites[index].setFlag(298);
                        addChild((GameObject) kickerSprites[index]);
                    }
                }
                // The ball starts at ballPosition, which stays zero unless loadGame filled it in
                // step 1; radius 2048 sets its contact size.
                ball = new MovingBody(6524934, -1, -1);
                if (ball != null) {
                    ball.getWeight(0);
                    ball.flags &= ~2;
                    ball.extraState = 4;
                    ball.radius = 2048;
                    ball.setPosition(ballPosition[0], ballPosition[1], ballPosition[2]);
                    ball.flags |= 0x40;
                    addChild((GameObject) ball);
                }
                return 50;
            case 50:
                {
                    // Needs both teams from step 1.
                    setupStadium(0);
                    return 55;
                }
            case 55:
                throwIndicator = new ThrowAim();
                if (throwIndicator != null) {
                    addChild(throwIndicator);
                }
                // Image that paintOverlay draws while penalties are queued.
                overlayImage = app.getImage(892937, 0);
                return 60;
            case 90:
                {
                    app.unloadTables();
                    // Tables are unloaded again before the players are assigned.
                    homeTeam.assignPlayers();
                    awayTeam.assignPlayers();
                    // Fifteen ids and a 0 end marker. The loop stops at the marker, so playEffects
                    // gets exactly 15 loaders, at indexes 0 to 14.
                    int[] soundIds = {1130591, 5222498, 2457697, 577632, 2568291, 5554278, 5222501, 5775460, 8982631, 2236520,
                            2125930, 4227177, 3563627, 10752108, 1351789, 0};
                    for (int index = 0; soundIds[index] != 0; index++) {
                        playEffects[index] = new SoundLoader();
                        if (playEffects[index] != null) {
                            playEffects[index].resourceId = soundIds[index];
                        }
                    }
                    // Outside mAutoTeams and roster mode, the user takes player 0 of the side
                    // chosen by bit 0x400. The other side gets app.settings[2] as its play offset.
                    if (!app.mAutoTeams && !app.rosterMode) {
                        if ((flags & 0x400) != 0) {
                            selectPlayer(homeTeam.players[0]);
                        } else {
                            selectPlayer(awayTeam.players[0]);
                        }
                        activePlayer.team.opponent.setPlayOffset(app.settings[2]);
                    }
                    // In roster mode, the away side's player 0 is selected if away has team bit
                    // 0x100, otherwise home's player 0.
                    if (app.rosterMode) {
                        if ((awayTeam.flags & 0x100) != 0) {
                            selectPlayer(awayTeam.players[0]);
                        } else {
                            selectPlayer(homeTeam.players[0]);
                        }
                    }
                    // A restored kick setup (flags bit 0x1000) is rebuilt by setupKick with
                    // snapCount reset and waits in state 16. Any other restored game that has
                    // already started resumes at play selection in state 8.
                    if (app.resumingSave) {
                        if (period == 0 && playClock == 0 && playPhase == 10) {
                            period = 0;
                            setPlayState(2);
                        } else if ((flags & 0x1000) != 0) {
                            snapCount = 0;
                            setupKick();
                            setPlayState(16);
                            handleEvent(this, 10003, null, 0);
                        } else {
                            setPlayState(8);
                            handleEvent(this, 10003, null, 0);
                        }
                    } else {
                        // A new game defers its coin toss to step 99, which calls setPlayState(2)
                        // while this flag is set.
                        suppressPlayFlag = true;
                    }
                    return 91;
                }
            case 99:
                {
                    // Waits here until flagState is non-zero. paintLayer sets it to 1 when
                    // app.loaded is set; otherwise keyPressed sets bits from key input.
                    if (flagState == 0) {
                        return 99;
                    }
                    // Event 30000 with null data clears focusPlayer before the camera is placed.
                    handleEvent(this, 30000, null, 0);
                    // The view snaps to the ball in state 262144 or in demo mode, and to the
                    // user's player otherwise.
                    if (state == 262144) {
                        setCameraTarget(ball, true);
                    } else if (app.mDemoMode) {
                        setCameraTarget(ball, true);
                    } else {
                        setCameraTarget(activePlayer, true);
                    }
                    app.clockPanel.homeState = homeTeam;
                    app.clockPanel.awayState = awayTeam;
                    flagState = 0;
                    if (suppressPlayFlag) {
                        setPlayState(2);
                    }
                    // Event 98765432 is sent to each loading banner before the reference is
                    // dropped; handleEvent case 1 sends the same event to every object it
                    // releases.
                    if (replayBanner != null) {
                        replayBanner.handleEvent(replayBanner, 98765432, null, 0);
                        replayBanner = null;
                    }
                    if (kickoffBanner != null) {
                        kickoffBanner.handleEvent(kickoffBanner, 98765432, null, 0);
                        kickoffBanner = null;
                    }
                    if (scoreBanner != null) {
                        scoreBanner.handleEvent(scoreBanner, 98765432, null, 0);
                        scoreBanner = null;
                    }
                    if (snapshotImage != null) {
                        app.releaseImage(snapshotImage);
                        snapshotImage = null;
                    }
                    // A restored penalty against the other side opens the accept/decline menu. One
                    // against the user's side only clears the team slot; penaltyCount keeps its
                    // loaded value.
                    if (penaltyCount > 0) {
                        if (penaltyTeams[0] != activePlayer.team) {
                            showPenaltyMenu();
                            break;
                        }
                        penaltyTeams[0] = null;
                    }
                    break;
                }
            default:
                // Only even steps 60 to 88 reach here. Each loads plays step-60 and step-59 on
                // both teams, so step 88 loads plays 28 and 29 and the next step is 90.
                if (step >= 60 && step <= 90) {
                    homeTeam.setPlay(step - 60);
                    homeTeam.setPlay(step - 59);
                    awayTeam.setPlay(step - 60);
                    awayTeam.setPlay(step - 59);
                    return step + 2;
                }
                break;
        }
        // Reached by step 99 once flagState is set, and by any step with no case. Clearing
        // resumingSave here means a restore is handled once.
        app.resumingSave = false;
        return 100;
    }

    /**
     * Frame step run in every state after update's play logic. It converts delta to frameDelta.
     * Unless flags bit 0x40 is set, it then runs timer, the team tick (event 102), the input
     * transfer and playClock. After super.update it keeps the ball on focusPlayer, moves the
     * camera and places the markers and labels.
     */
    public final void updateWorld(int delta) {
        AppNFL2006 app = AppNFL2006.instance;
        frameDelta = (delta << 12) / 1000;
        if ((flags & 0x40) == 0) {
            if (timer > 0) {
                timer -= delta;
                if (timer <= 0) {
                    timer = 0;
                }
            }
            awayTeam.handleEvent(awayTeam, 102, null, 0);
            homeTeam.handleEvent(homeTeam, 102, null, 0);
            // While the user has control (flags bit 0x100), held input goes to activePlayer. A
            // player with bit 0x100000 only gains bits 0x2000 to 0x10000. Otherwise, unless it has
            // 0x20000, its bits 0x200 to 0x10000 are replaced with flagState.
            if (activePlayer != null && (flags & 0x100) != 0) {
                if ((activePlayer.flags & 0x100000) != 0) {
                    if ((flagState & 0x1e000) != 0) {
                        activePlayer.flags |= flagState & 0x1e000;
                    }
                } else if ((activePlayer.flags & 0x20000) == 0) {
                    activePlayer.flags &= ~0x1fe00;
                    activePlayer.flags |= flagState;
                }
            }
            // playClock runs only with bit 0x80. A clockScale other than 4096 speeds it up or slows
            // it down, and it stops at 0.
            if ((flags & 0x80) != 0) {
                if (clockScale == 4096) {
                    // At real time a 50 ms frame takes 204 off, so 1228800 (300 s) lasts about
                    // 6000 such frames.
                    playClock -= frameDelta;
                } else {
                    playClock -= AppNFL2006.fixedMul(frameDelta, clockScale);
                }
                if (playClock < 0) {
                    playClock = 0;
                }
                app.clockPanel.setTime(playClock);
            }
        }
        super.update(delta);
        // The ball copies the holder's position and velocity before the camera moves, so a camera
        // mode that leads by velocity sees the holder's speed.
        if (focusPlayer != null) {
            ball.velX = focusPlayer.velX;
            ball.velY = focusPlayer.velY;
            ball.velZ = focusPlayer.velZ;
            ball.setPosition(focusPlayer.posX, focusPlayer.posY, focusPlayer.posZ);
        }
        updateCamera(frameDelta);
        if (ballArrow != null) {
            if (focusPlayer != null) {
                ballArrow.setPosition(focusPlayer.posX, focusPlayer.posY, ballArrow.posZ);
                // Clearing the low 12 bits puts the label on a whole pixel.
                int shadowX = (ballArrow.posX & ~0xfff) - (fieldShadow.sizeX >> 1);
                int shadowY = (ballArrow.posY & ~0xfff) + (fieldShadow.sizeY >> 1);
                fieldShadow.setPosition(shadowX, shadowY, 0);
                if (cameraNeedsRefresh) {
                    fieldShadow.flags |= 2;
                }
                ballArrow.flags |= 2;
            } else {
                // With no holder, the arrow sits at the ball's x plus its height and shows only
                // while the ball is at or below 0; the holder label is hidden.
                ballArrow.setPosition(ball.posX + ball.posZ, ball.posY, ballArrow.posZ);
                if (ball.posZ <= 0) {
                    ballArrow.flags |= 2;
                } else {
                    ballArrow.flags &= ~2;
                }
                fieldShadow.flags &= ~2;
            }
            // Frame 2 marks that the user's player holds the ball; frame 0 covers everything else.
            if (focusPlayer == activePlayer && focusPlayer != null) {
                ballArrow.setFrame(2);
            } else {
                ballArrow.setFrame(0);
            }
        }
        if (playerMarker != null) {
            if (activePlayer != null) {
                playerMarker.setPosition(activePlayer.posX, activePlayer.posY, playerMarker.posZ);
                playerMarkerSprite.setPosition(playerMarker.posX - (playerMarkerSprite.sizeX >> 1), playerMarker.posY + (playerMarkerSprite.sizeY >> 1), playerMarker.posZ);
                playerMarkerSprite.setStringId(activePlayer.team.playData.slotId[activePlayer.slot]);
            }
            // The user's marker shows only while control is on (flags bit 0x100) and the user's
            // player is not the holder, since ballArrow already marks the holder.
            if (activePlayer != focusPlayer && (flags & 0x100) != 0) {
                playerMarker.flags |= 2;
                playerMarkerSprite.flags |= 2;
            } else {
                playerMarker.flags &= ~2;
                playerMarkerSprite.flags &= ~2;
            }
        }
        if (focusPlayer != null) {
            ball.setPosition(focusPlayer.posX, focusPlayer.posY, focusPlayer.posZ);
        }
    }

    /**
     * Per-frame play logic; flags bit 0x40 skips straight to updateWorld. Inside the switch,
     * breaking to stateDone skips the live-play block and breaking to runPlay skips only the play
     * timer. A plain break (states 16, 65536, 4194304 and 8388608) runs the timer and then the
     * live-play block. The bounce, world step, banner blink and clock check after the blocks run
     * in every state.
     */
    public final void update(int delta) {
        AppNFL2006 app = AppNFL2006.instance;
        if ((flags & 0x40) != 0) {
            updateWorld(delta);
            return;
        }
        stateDone: {
            runPlay: {
                switch (state) {
                    case 8:
                        // State 8, play selection; the play timer runs while the user chooses.
                        if (app.settings[5] != 0) {
                            updatePlayTimer();
                        }
                        if (activePlayer != null) {
                            // When the user's side is defending (no team bit 0x100) and at most 15
                            // s (61440) are left, the highlighted play is taken at once.
                            if ((activePlayer.team.flags & 0x100) == 0 && playTimer <= 61440 && app.settings[5] != 0) {
                                app.removeAnyItem((Object) playSelector);
                                activePlayer.team.selectPlay(playSelector.getCurrentItem(), true);
                                if ((playSelector.flags & 0x40000) != 0) {
                                    activePlayer.team.flags |= 0x40;
                                }
                                setPlayState(16);
                            }
                            // The selector is pushed once timer reaches 0. Setting timer to 500000
                            // and checking the active sprites keep it from being pushed twice.
                            if (timer == 0 && !app.mActiveSprites.contains(playSelector)) {
                                timer = 500000;
                                app.pushSprite(playSelector);
                                handleEvent(this, 10003, null, 0);
                            }
                            break stateDone;
                        }
                        // With no user player there is nothing to choose, so the state moves on at
                        // once.
                        setPlayState(16);
                        break stateDone;
                    case 16:
                        break;
                    case 32:
                        break runPlay;
                    case 65536:
                    case 4194304:
                    case 8388608:
                        {
                            // When the user's side has the ball this state only waits, except that
                            // a category 16 play goes live (32) at once.
                            if (activePlayer != null && (activePlayer.team.flags & 0x100) != 0) {
                                if (AppNFL2006.getPlayCategory(activePlayer.team.currentPlay) == 16) {
                                    setPlayState(32);
                                }
                                break;
                            }
                            // From here the AI side with the ball may switch its play before the
                            // snap. timer holds the switch back unless the play is category 16.
                            Team team = (homeTeam.flags & 0x100) != 0 ? homeTeam : awayTeam;
                            int category = AppNFL2006.getPlayCategory(team.currentPlay);
                            int opponentCategory = AppNFL2006.getPlayCategory(team.opponent.currentPlay);
                            if (timer > 0 && category != 16) {
                                break;
                            }
                            int switched = 0;
                            int roll;
                            // roll maps 0..99 onto 0..16220: for example 37 gives (37 << 12) / 100
                            // = 1515, then << 2 gives 6060. A zero nextInt leaves roll at 0.
                            if ((roll = app.random.nextInt()) != 0) {
                                roll = (AppNFL2006.abs(roll) % 100 << 12) / 100 << 2;
                            }
                            // The AI changes play only when the roll is under its accuracy value,
                            // both sides picked the same category (not 16), and more than 10 s
                            // (40960) remain or the play timer is off. The new state re-enters
                            // this case.
                            if (roll < team.accuracy[team.players[0].slot] && (app.settings[5] != 0 && playTimer > 40960 || app.settings[5] == 0) && category == opponentCategory
                                    && category != 16) {
                                // Category 64 picks with false and other categories with true. The
                                // team then enters 4194304 or 8388608, which marks it ready and
                                // returns here on the next frame.
                                if (category == 64) {
                                    team.selectPlay(team.pickPlay(false), false);
                                } else {
                                    team.selectPlay(team.pickPlay(true), false);
                                }
                                switched = 1;
                                if (team == homeTeam) {
                                    setPlayState(4194304);
                                } else {
                                    setPlayState(8388608);
                                }
                            }
                            // Without a switch the play goes live, and a user defender, if there
                            // is one, is kept as backupPlayer.
                            if (switched == 0) {
                                if (activePlayer != null && (activePlayer.team.flags & 0x100) == 0) {
                                    backupPlayer = activePlayer;
                                }
                                setPlayState(32);
                            }
                            break;
                        }
                    // State 131072, aiming. Only a side with the ball that is the user's side
                    // moves the aim, and direction flips the sign for the 0x20 side. Bits 0x200
                    // and 0x800 move it by 45 * frameDelta (9180 at 204) in opposite directions
                    // unless 0x400 or 0x1000 is also held. Bit 0x2000 snaps, and anything else
                    // clears the input.
                    case 131072:
                        {
                            Team team = (homeTeam.flags & 0x100) != 0 ? homeTeam : awayTeam;
                            int direction = 1;
                            if (app.settings[5] != 0) {
                                updatePlayTimer();
                            }
                            if ((team.flags & 0x20) != 0) {
                                direction = -1;
                            }
                            throwIndicator.flags &= ~0x20;
                            throwIndicator.flags &= ~0x40;
                            if (team == activePlayer.team) {
                                if ((flagState & 0x200) != 0 && (flagState & 0x400) == 0 && (flagState & 0x1000) == 0) {
                                    throwIndicator.flags |= 0x20;
                                    throwIndicator.moveBy(45 * frameDelta * direction);
                                } else if ((flagState & 0x800) != 0 && (flagState & 0x400) == 0 && (flagState & 0x1000) == 0) {
                                    throwIndicator.flags |= 0x40;
                                    throwIndicator.moveBy(-45 * frameDelta * direction);
                                } else if ((flagState & 0x2000) != 0) {
                                    snapBall();
                                } else {
                                    clearKeys(130560);
                                }
                            }
                            break stateDone;
                        }
                    // State 262144, ball in flight after a kick snap. The side with the ball is
                    // tested against the field, and the first ground contact while bit 0x10000 is
                    // set sends 1007 to both teams once.
                    case 262144:
                        layerObjects(delta);
                        if (ball.posZ <= 0 && (flags & 0x10000) != 0) {
                            flags &= ~0x10000;
                            homeTeam.handleEvent(homeTeam, 1007, null, 0);
                            awayTeam.handleEvent(awayTeam, 1007, null, 0);
                        }
                        break stateDone;
                    // State 1048576, play over. It ends when phaseTimer has run out, no penalty
                    // choice holds it (bit 0x10000000), and the ball is on the ground or past an
                    // end line. Bit 0x80000 moves to the extra hold 16777216 except in phases 11
                    // and 13; otherwise endPlay runs and an empty clock outside phase 11 turns the
                    // period.
                    case 1048576:
                        phaseTimer -= delta;
                        if (phaseTimer <= 0 && (flags & 0x10000000) == 0
                                && (ball.posZ == 0 || ball.posY < 196608 || ball.posY > 3342336)) {
                            phaseTimer = 0;
                            keyReleased(126293);
                            clearKeys(130560);
                            if ((flags & 0x80000) != 0 && playPhase != 11 && playPhase != 13 && focusPlayer != null) {
                                setPlayState(16777216);
                            } else {
                                endPlay();
                                if (playClock == 0 && playPhase != 11) {
                                    nextQuarter();
                                }
                            }
                        }
                        break stateDone;
                    // Extra hold before endPlay, with the same clock check afterwards.
                    case 16777216:
                        phaseTimer -= delta;
                        if (phaseTimer <= 0) {
                            phaseTimer = 0;
                            endPlay();
                            if (playClock == 0 && playPhase != 11) {
                                nextQuarter();
                            }
                        }
                        break stateDone;
                    default:
                        break stateDone;
                }
                if (app.settings[5] != 0) {
                    updatePlayTimer();
                }
            }
            // Live-play block, shared by the states that break out of the switch.
            layerObjects(delta);
            Team team = (homeTeam.flags & 0x100) != 0 ? homeTeam : awayTeam;
            // Each shown edge marker is kept inside the view. Its x stays within half its width of
            // the sides, and its y, 32768 (8 px) above the player, stays below the clock panel
            // slot and above half the ticker height.
            for (int index = 0; index < 3; index++) {
                FootballPlayer player;
                if ((player = (FootballPlayer) playerIndicators[index].linked) != null && playerIndicators[index].hasFlag(2)) {
                    int x;
                    if ((x = player.posX) < -this.posX + (playerIndicators[index].sizeX >> 1)) {
                        x = -this.posX + (playerIndicators[index].sizeX >> 1);
                    } else if (x > -this.posX + boundsWidth - (playerIndicators[index].sizeX >> 1)) {
                        x = -this.posX + boundsWidth - (playerIndicators[index].sizeX >> 1);
                    }
                    int y;
                    if ((y = player.posY - 32768) < screenBounds[1] + playerIndicators[index].sizeY + app.clockPanel.getSlotHeight()) {
                        y = screenBounds[1] + playerIndicators[index].sizeY + app.clockPanel.getSlotHeight();
                    } else if (y > screenBounds[1] + boundsHeight - playerIndicators[index].sizeY - (app.ticker.sizeY >> 1)) {
                        y = screenBounds[1] + boundsHeight - playerIndicators[index].sizeY - (app.ticker.sizeY >> 1);
                    }
                    playerIndicators[index].setPosition(x, y, 204800);
                    // Frame from the nearest distance: above 104856 or unknown (-1) gives frame 0,
                    // 52429 to 104856 gives frame 1, and 52428 or less gives frame 2.
                    int level = 100;
                    if (player.nearbyDistances[0] != -1 && player.nearbyDistances[0] <= 104856) {
                        if (player.nearbyDistances[0] > 52428) {
                            level = 50;
                        } else {
                            level = 0;
                        }
                    }
                    if (level == 100) {
                        playerIndicators[index].setFrame(0);
                    } else if (level == 50) {
                        playerIndicators[index].setFrame(1);
                    } else {
                        playerIndicators[index].setFrame(2);
                    }
                }
                // Without bit 0x8000, a holder beyond the spot in the direction of the side with
                // the ball during live play triggers event 1009 and hides the markers. Event 1009
                // sets 0x8000, so this fires once even though it sits in the loop.
                if ((flags & 0x8000) == 0 && focusPlayer != null && state == 32
                        && ((team.flags & 0x20) != 0 && focusPlayer.posY < ballPosition[1] || (team.flags & 0x20) == 0 && focusPlayer.posY > ballPosition[1])) {
                    handleEvent(this, 1009, null, 0);
                    hideIndicators();
                }
                // Bits 0x20000 or 0x40000 also hide the markers.
                if ((flags & 0x60000) != 0) {
                    hideIndicators();
                }
            }
            // A thrown ball (bit 0x10000) reaching the ground. If it lands behind the thrower
            // (ball.linked) in the direction of play, 0x10000 is cleared, non-16 plays get
            // 0x40000, and both teams hear 1007 unless the holder was stopped. Landing ahead
            // without 0x2000 ends the play.
            if (ball.posZ <= 0 && (flags & 0x10000) != 0) {
                int notify = 0;
                if ((team.flags & 0x20) != 0 && ball.posY > ball.linked.posY || (team.flags & 0x20) == 0 && ball.posY < ball.linked.posY) {
                    flags &= ~0x10000;
                    if (AppNFL2006.getPlayCategory(team.currentPlay) != 16) {
                        flags |= 0x40000;
                    }
                    if (!ballCarrierDown) {
                        notify = 1;
                    }
                } else if ((flags & 0x2000) == 0) {
                    setPlayState(1048576);
                }
                if (notify != 0) {
                    homeTeam.handleEvent(homeTeam, 1007, null, 0);
                    awayTeam.handleEvent(awayTeam, 1007, null, 0);
                }
            }
        }
        // A loose ball below ground that is still moving vertically bounces.
        if (focusPlayer == null && ball.posZ < 0 && ball.velZ != 0) {
            bounceBall();
        }
        updateWorld(delta);
        // The clock panel's bit 0x40 follows whether home has the ball.
        if ((homeTeam.flags & 0x100) != 0) {
            app.clockPanel.flags |= 0x40;
        } else {
            app.clockPanel.flags &= ~0x40;
        }
        if ((flags & 0x10000) == 0 && (kickBall.flags & 2) != 0) {
            kickBall.flags &= ~2;
        }
        // Every 500 ms the banner's visible bit flips, and each hide uses up one count, so a count
        // of 5 blinks five times over about five seconds. In demo mode the last hide brings back
        // banner 128 with count -1, which moves away from 0 and keeps blinking.
        if (blinkCount != 0) {
            blinkTimer -= delta;
            if (blinkTimer < 0) {
                blinkTimer = 500;
                if ((hudOverlay.flags & 2) != 0) {
                    hudOverlay.flags &= ~2;
                    blinkCount--;
                    if (blinkCount == 0 && app.mDemoMode) {
                        showBanner(128, -1, app.getFont());
                    }
                } else {
                    hudOverlay.flags |= 2;
                }
            }
        }
        // An empty clock ends the period from any state except 32, 262144, 1048576, 16777216 and
        // 2097152, and never in phase 11.
        if (state != 32 && state != 262144 && state != 1048576 && state != 16777216 && state != 2097152 && playClock == 0 && playPhase != 11) {
            playSound(14);
            nextQuarter();
        }
    }

    /**
     * While penalties are queued, overlayImage is drawn 20 px from the bottom-right of bounds2
     * (fixed point, hence >>12).
     */
    public final void paintOverlay(Graphics graphics) {
        super.paint(graphics);
        if (overlayImage != null && penaltyCount > 0) {
            int x = (bounds2[2] >> 12) - overlayImage.getWidth() - 20;
            int y = (bounds2[3] >> 12) - overlayImage.getHeight() - 20;
            graphics.drawImage(overlayImage, x, y, 0);
        }
    }

    /**
     * Draws the field layer. Unless bit 0x40 is set, it then draws the aim and two 2 px lines
     * across the field: one at lineOfScrimmage only in phases 1 to 4 outside kick setups, and one
     * at ballPosition[1] always. The overlay and the blinking banner follow.
     */
    public final void paint(Graphics graphics) {
        hudPanel.paint(graphics);
        if ((flags & 0x40) == 0) {
            if ((throwIndicator.flags & 2) != 0) {
                throwIndicator.drawAim(graphics);
            }
            graphics.setColor(16728064);
            int left = 0;
            int right = boundsWidth;
            int top = posY >> 12;
            // Lines stop at world x 196608 and 1572864; adding posX turns those into view
            // coordinates.
            if (0 - posX < 196608) {
                left = 196608 + posX;
            }
            if (right - posX > 1572864) {
                right = 1572864 + posX;
            }
            int leftPx = left >> 12;
            int rightPx = right >> 12;
            if ((flags & 0x1000) == 0 && playPhase > 0 && playPhase <= 4) {
                graphics.fillRect(leftPx, (lineOfScrimmage >> 12) + top, rightPx - leftPx, 2);
            }
            graphics.setColor(78807);
            graphics.fillRect(leftPx, (ballPosition[1] >> 12) + top, rightPx - leftPx, 2);
        }
        paintOverlay(graphics);
        if ((flags & 0x40) == 0 && blinkCount != 0 && (hudOverlay.flags & 2) != 0) {
            hudOverlay.paint(graphics);
        }
    }

    /**
     * Loading-screen painter called with the current load step. It clears to the app frame and
     * draws the loading image below scoreBanner. It then draws the banner band with a line above
     * and below, and whichever of the two loading banners is visible.
     */
    public final void paintLayer(Graphics graphics, int step) {
        AppNFL2006 app = AppNFL2006.instance;
        int bannerY = 0;
        int bannerHeight = 0;
        if (scoreBanner != null) {
            bannerY = scoreBanner.posY >> 12;
            bannerHeight = scoreBanner.sizeY >> 12;
        }
        graphics.setClip(0, 0, app.width, app.height);
        app.drawFrame(graphics, 0, 0, app.width, app.height);
        if (snapshotImage != null) {
            graphics.setColor(5329233);
            graphics.fillRect(0, 0, app.width, app.height);
            graphics.drawImage(snapshotImage, app.width - snapshotImage.getWidth() >> 1, bannerY + bannerHeight + 5, 0);
        }
        if (scoreBanner != null) {
            graphics.setColor(12411);
            graphics.fillRect(0, bannerY, app.width, bannerHeight + 1);
            graphics.setColor(14211288);
            graphics.drawLine(0, bannerY - 1, app.width, bannerY - 1);
            graphics.drawLine(0, bannerY + bannerHeight + 1, app.width, bannerY + bannerHeight + 1);
            scoreBanner.paint(graphics);
        }
        if (kickoffBanner != null && (kickoffBanner.flags & 2) != 0) {
            kickoffBanner.paint(graphics);
        }
        if (replayBanner != null && (replayBanner.flags & 2) != 0) {
            replayBanner.paint(graphics);
        }
        // Before step 99 only the progress bar is drawn. At step 99, app.loaded sets flagState to
        // 1 so getWeight can finish; otherwise the replay banner replaces the kickoff banner.
        if (step != 99) {
            drawProgressBar(graphics, step, 32767);
            return;
        }
        if (app.mDemoMode) {
            flagState = 1;
            return;
        }
        if (replayBanner != null) {
            kickoffBanner.flags &= ~2;
            replayBanner.flags |= 2;
        }
    }

    /**
     * Second-stage handler: case 1 tears the match down, cases 4 and 5 feed keys, and case 1000
     * turns the period. Every event is then passed to the parent handler, and that result is
     * returned.
     */
    public final boolean onEvent(GameObject sender, int event, Object data, int value) {
        AppNFL2006 app = AppNFL2006.instance;
        switch (event) {
            case 1:
                if (app.mMusic != null) {
                    app.mMusic.stopTrack();
                }
                // In season mode a finished game keeps both teams on the app after they leave the
                // tree. Each player's team link and both player arrays are cleared, and the loop
                // uses the home count for both teams.
                if (app.seasonMode && gameEnded) {
                    children.remove(homeTeam);
                    children.remove(awayTeam);
                    app.mOwnTeam = homeTeam;
                    app.mOpponentTeam = awayTeam;
                    for (int index = 0; index < homeTeam.playerCount; index++) {
                        if (homeTeam.players != null && homeTeam.players[index] != null) {
                            homeTeam.players[index].team = null;
                        }
                        if (awayTeam.players != null && awayTeam.players[index] != null) {
                            awayTeam.players[index].team = null;
                        }
                    }
                    if (homeTeam.players != null) {
                        homeTeam.players = null;
                    }
                    if (awayTeam.players != null) {
                        awayTeam.players = null;
                    }
                }
                // Demo and auto-team modes end with the match, and event 1001 goes to the app.
                app.mDemoMode = false;
                app.mAutoTeams = false;
                app.onEvent(app, 1001, null, 0);
                app.releaseImage(overlayImage);
                overlayImage = null;
                if (overrideSprite != null) {
                    overrideSprite = null;
                }
                break;
            case 4:
                // In demo mode any key ends the demo and exits.
                if (app.mDemoMode) {
                    app.mMusic.stopTrack();
                    app.clearSprites();
                    app.mbExit = true;
                    break;
                }
                // Key presses are ignored while a play is over (1048576).
                if (state != 1048576) {
                    keyPressed(value);
                }
                break;
            case 5:
                // Releases are ignored while the user has control (bit 0x100).
                if ((flags & 0x100) == 0) {
                    keyReleased(value);
                }
                break;
            case 1000:
                nextQuarter();
                break;
            default:
                break;
        }
        return super.handleEvent(sender, event, data, value);
    }

    /**
     * Main dispatcher for HUD and menu events, play events that are forwarded to both teams, and
     * the focus events 30000 and 30001. Events not listed go to onEvent with value minus one. The
     * result is true only when onEvent reports it handled.
     */
    public final boolean handleEvent(GameObject sender, int event, Object data, int value) {
        AppNFL2006 app = AppNFL2006.instance;
        boolean handled = false;
        switch (event) {
            case 1:
                // Teardown: every owned sprite gets event 98765432, images are released, and the
                // app's HUD links are dropped.
                if (hudPanel != null) {
                    hudPanel.handleEvent(hudPanel, 98765432, data, value);
                }
                if (hudOverlay != null) {
                    hudOverlay.handleEvent(hudOverlay, 98765432, data, value);
                }
                if (replayBanner != null) {
                    replayBanner.handleEvent(replayBanner, 98765432, data, value);
                }
                if (kickoffBanner != null) {
                    kickoffBanner.handleEvent(kickoffBanner, 98765432, data, value);
                }
                if (scoreBanner != null) {
                    scoreBanner.handleEvent(scoreBanner, 98765432, data, value);
                }
                if (hudImage != null) {
                    app.releaseImage(hudImage);
                    hudImage = null;
                }
                if (snapshotImage != null) {
                    app.releaseImage(snapshotImage);
                    snapshotImage = null;
                }
                if (overlayImage != null) {
                    app.releaseImage(overlayImage);
                    overlayImage = null;
                }
                if (frozenImage != null) {
                    app.releaseImage(frozenImage);
                    frozenImage = null;
                }
                // The selector is torn down unless state 8 is still counting with timer outside
                // 0..2500; either way the reference is dropped.
                if (playSelector != null && (state != 8 || timer >= 0 && timer <= 2500)) {
                    playSelector.handleEvent(playSelector, 98765432, data, value);
                    playSelector.pruneChildren();
                }
                playSelector = null;
                app.statusScreen = null;
                app.ticker = null;
                app.clockPanel = null;
                // An unfinished match that is neither a demo nor app.mActivatingSprite records
                // result 2 and saves so it can be resumed.
                if (!gameEnded && this != app.mActivatingSprite && !app.mDemoMode && homeTeam != null && awayTeam != null && (!app.seasonMode || this != app.mActivatingSprite)) {
                    app.recordResult(2);
                    saveGame();
                }
                app.setLeftText(-1);
                app.setRightText(-1);
                handled = onEvent(sender, event, data, value);
                break;
            case 4:
                // On the attract screen, key 524288 is swallowed while mActivatingSpriteCount < 99.
                if (this == app.mActivatingSprite && value == 524288 && app.mActivatingSpriteCount < 99) {
                    return false;
                }
                if (!skipNextBack) {
                    // Key 393216 outside demo mode. When this is app.mActivatingSprite it leaves
                    // for exit when resuming, the team screen in season mode, or a new
                    // ReelSelector. In a match it opens the pause menu.
                    if (value == 393216 && !app.mDemoMode) {
                        if (this == app.mActivatingSprite) {
                            if (replayBanner != null) {
                                replayBanner.flags &= ~2;
                            }
                            app.mMusic.stopTrack();
                            app.clearSprites();
                            app.setLeftText(-1);
                            app.setRightText(-1);
                            if (snapshotImage != null) {
                                app.releaseImage(snapshotImage);
                                snapshotImage = null;
                            }
                            if (app.resumingSave) {
                                app.mbExit = true;
                                break;
                            }
                            if (app.seasonMode) {
                                app.showTeamScreen(-1);
                                break;
                            }
                            ReelSelector menu = new ReelSelector(2138116, 80, true);
                            menu.mode = 0;
                            app.pushSprite(menu);
                            break;
                        }
                        showPauseMenu(308);
                        break;
                    }
                    handled = onEvent(sender, event, data, value);
                    break;
                }
                skipNextBack = false;
                break;
            case 7:
                showPauseMenu(308);
                break;
            case 152:
            case 1402:
                updateSoftKeys();
                break;
            case 304:
                app.setLeftText(262);
                handled = onEvent(sender, event, data, value - 1);
                break;
            case 1003:
                // Event 1003 marks the snap. Outside kick setups it checks offside, may raise
                // randomEvent, and starts the clock (bit 0x80) except in phase 11. The panel
                // indicators are then hidden and the event falls through to both teams.
                if ((flags & 0x1000) == 0) {
                    if ((flags & 0x40) == 0) {
                        checkOffside();
                        int roll;
                        if (penaltyCount == 0 && (roll = app.random.nextInt() & 0xf) == 0) {
                            randomEvent = true;
                        }
                    }
                    if ((flags & 0x1000) == 0 && playPhase != 11) {
                        flags |= 0x80;
                    }
                }
                app.clockPanel.cursorSlot.flags &= ~2;
                app.clockPanel.primaryIndicator.flags &= ~2;
                app.clockPanel.secondaryIndicator.flags &= ~2;
                app.clockPanel.tertiaryIndicator.flags &= ~2;
                // fall through
            case 1001:
            case 1002:
            case 1008:
                {
                    awayTeam.handleEvent(awayTeam, event, data, value);
                    homeTeam.handleEvent(homeTeam, event, data, value);
                    break;
                }
            case 1009:
            case 1011:
                {
                    // Bit 0x8000 stops update from sending 1009 again during the same play.
                    flags |= 0x8000;
                    awayTeam.handleEvent(awayTeam, event, data, value);
                    homeTeam.handleEvent(homeTeam, event, data, value);
                    break;
                }
            case 1013:
                {
                    // Event 1013 drops the ball. The holder starts action 1024, the ball gets
                    // speeds of 4096 and rises to four holder radii, and the holder is kept in
                    // lastFocus before focus clears. phaseTimer gets 2000 ms.
                    phaseTimer = 2000;
                    keyReleased(126293);
                    clearKeys(130560);
                    focusPlayer.beginAction(1024);
                    ball.velX = 4096;
                    ball.velY = 4096;
                    ball.velZ = -4096;
                    ball.setPosition(ball.posX, ball.posY, focusPlayer.radius << 2);
                    lastFocus = focusPlayer;
                    handleEvent(this, 30000, null, 0);
                    break;
                }
            case 1401:
                {
                    // Menu results. value is the id given with addLabelResource, or -1 when the
                    // menu was closed without a pick. Of the handled menus, only 24, 397, 105 and
                    // 326 act on -1 here.
                    int menuId = ((ListScreen2) sender).textId;
                    menuDone: {
                        if (value != -1 || menuId == 24 || menuId == 397 || menuId == 105 || menuId == 326) {
                            switch (menuId) {
                                case 24:
                                    if (value != -1) {
                                        // The penalty choice clears 0x10000000, the hold set by
                                        // setPlayState(1048576), and is enforced or declined at
                                        // once (option 2 declines).
                                        flags &= 0xefffffff;
                                        applyPenalty(value == 2);
                                        app.popSprite();
                                        break menuDone;
                                    }
                                    showPauseMenu(308);
                                    break menuDone;
                                case 103:
                                    {
                                        Team[] teams = new Team[2];
                                        teams[0] = awayTeam;
                                        teams[1] = homeTeam;
                                        app.buildStatRows(teams, 2, value);
                                        break menuDone;
                                    }
                                case 104:
                                case 308:
                                    break;
                                case 105:
                                    if (value == -1) {
                                        // Closing the end menu (105) counts as option 7, quit.
                                        value = 7;
                                    }
                                    break;
                                case 326:
                                    // In roster mode the review state hands back the state kept in
                                    // phaseTimer.
                                    if (app.rosterMode && state == 2097152) {
                                        state = phaseTimer;
                                        phaseTimer = 0;
                                    }
                                    if (value != -1) {
                                        app.popSprite();
                                    }
                                    break menuDone;
                                case 397:
                                    if (value != -1) {
                                        byte[] ownName = activePlayer.team.teamName;
                                        byte[] otherName;
                                        // Option 398 gives the user's side team bit 0x100 and the
                                        // other side bit 0x20. Any other pick reverses both, and
                                        // the ticker names the sides in that order.
                                        if (value == 398) {
                                            otherName = ownName;
                                            activePlayer.team.flags |= 0x100;
                                            activePlayer.team.opponent.flags &= ~0x100;
                                            activePlayer.team.flags &= ~0x20;
                                            activePlayer.team.opponent.flags |= 0x20;
                                        } else {
                                            otherName = activePlayer.team.opponent.teamName;
                                            activePlayer.team.flags &= ~0x100;
                                            activePlayer.team.opponent.flags |= 0x100;
                                            activePlayer.team.opponent.flags &= ~0x20;
                                            activePlayer.team.flags |= 0x20;
                                        }
                                        announceCoinToss(ownName, otherName);
                                        app.popSprite();
                                        break menuDone;
                                    }
                                    showPauseMenu(308);
                                    break menuDone;
                                default:
                                    break menuDone;
                            }
                            // Pause menu options, numbered as showPauseMenu adds them. Option 1
                            // closes the menu, 3 pushes a ScoreboardPanel, 4 opens options, 5
                            // calls a timeout for the user's side, 6 pushes a TeamScoreBoard and 7
                            // quits.
                            switch (value) {
                                case 1:
                                    {
                                        app.popSprite();
                                        menuOpen = false;
                                        break;
                                    }
                                case 2:
                                    menuOpen = false;
                                    break;
                                case 3:
                                    app.pushSprite(new ScoreboardPanel(homeTeam, awayTeam));
                                    break;
                                case 4:
                                    app.showOptionsMenu(this);
                                    break;
                                case 5:
                                    {
                                        menuOpen = false;
                                        callTimeout(activePlayer.team);
                                        activePlayer.team.tookTimeout = true;
                                        app.popSprite();
                                        app.removeAnyItem((Object) playSelector);
                                        break;
                                    }
                                case 6:
                                    {
                                        int minutes = 0;
                                        switch (app.settings[3]) {
                                            case 0:
                                                minutes = 2;
                                                break;
                                            case 1:
                                                minutes = 5;
                                                break;
                                            case 2:
                                                minutes = 10;
                                                break;
                                            case 3:
                                                minutes = 15;
                                                break;
                                            default:
                                                break;
                                        }
                                        TeamScoreBoard screen;
                                        // At a period's full clock after period 1, the board shows
                                        // the period just finished; 5 minutes is 300 << 12 =
                                        // 1228800.
                                        if (playClock == minutes * 60 << 12 && period > 1 && !gameEnded) {
                                            screen = new TeamScoreBoard(2580568, homeTeam, awayTeam, 4, true, period - 1);
                                        } else {
                                            screen = new TeamScoreBoard(2580568, homeTeam, awayTeam, 4, gameEnded, period);
                                        }
                                        if (gameEnded) {
                                            screen.selectTeam(pickStarPlayer(1));
                                        }
                                        app.pushSprite(screen);
                                        break;
                                    }
                                case 7:
                                    app.quitRequested = true;
                                    app.mMusic.stopTrack();
                                    app.clearSprites();
                                    // A finished game clears its save. Season mode with a user
                                    // side then goes to the team screen; anything else exits.
                                    if (gameEnded) {
                                        app.clearSaveGame();
                                        if (app.seasonMode && activePlayer != null) {
                                            app.showTeamScreen(-1);
                                        } else {
                                            app.mbExit = true;
                                        }
                                    } else {
                                        app.mbExit = true;
                                    }
                                    menuOpen = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (value == -1 && (menuId == 308 || menuId == 104)) {
                        menuOpen = false;
                    }
                    break;
                }
            case 1551:
                {
                    // A pick from the selector: the user's side takes that play, selector bit
                    // 0x40000 is copied to team bit 0x40, the game moves to state 16, and the next
                    // key event 4 is skipped.
                    app.removeAnyItem((Object) playSelector);
                    if (activePlayer != null) {
                        activePlayer.team.selectPlay(value, true);
                        if ((playSelector.flags & 0x40000) != 0) {
                            activePlayer.team.flags |= 0x40;
                        } else {
                            activePlayer.team.flags &= ~0x40;
                        }
                    }
                    setPlayState(16);
                    skipNextBack = true;
                    break;
                }
            // Refreshes the clock panel. In state 8 outside kick setups it also shows the phase
            // and yards to go, with 149 when the gap reaches the goal distance and 148 for a zero
            // gap. For example, a spot at 1000000 and a line at 1262140 give 262140 / 26214 = 10.
            case 5645:
                resetClock();
                app.clockPanel.setTime(playClock);
                if (period == 0) {
                    app.clockPanel.periodSlot.setStringId(1);
                } else {
                    app.clockPanel.periodSlot.setStringId(period);
                }
                if ((flags & 0x1000) != 0) {
                    app.clockPanel.primaryIndicator.flags &= ~2;
                    app.clockPanel.secondaryIndicator.flags &= ~2;
                    app.clockPanel.tertiaryIndicator.flags &= ~2;
                    app.clockPanel.cursorSlot.flags &= ~2;
                    break;
                }
                if (state == 8) {
                    int toGo = AppNFL2006.fixedDiv(AppNFL2006.abs(ballPosition[1] - lineOfScrimmage), 26214) >> 12;
                    Team team = (homeTeam.flags & 0x100) != 0 ? homeTeam : awayTeam;
                    int toGoal;
                    if ((team.flags & 0x20) != 0) {
                        toGoal = AppNFL2006.fixedDiv(AppNFL2006.abs(ballPosition[1] - 458752), 26214) >> 12;
                    } else {
                        toGoal = AppNFL2006.fixedDiv(AppNFL2006.abs(3080192 - ballPosition[1]), 26214) >> 12;
                    }
                    app.clockPanel.flags |= 0x80;
                    if (toGo >= toGoal) {
                        toGo = 149;
                    } else if (toGo == 0) {
                        toGo = 148;
                    } else {
                        app.clockPanel.flags &= ~0x80;
                    }
                    app.clockPanel.primaryIndicator.flags |= 2;
                    app.clockPanel.secondaryIndicator.flags |= 2;
                    app.clockPanel.tertiaryIndicator.flags |= 2;
                    app.clockPanel.setTextId(playPhase, toGo);
                    if (app.settings[5] != 0) {
                        app.clockPanel.cursorSlot.flags |= 2;
                    }
                }
                break;
            case 10000:
                // Only every second 10000 event acts. The input is cleared, and the pre-snap
                // states move to 131072 when the side with the ball has a category 16 play, else
                // to 65536.
                if (++tickCount >= 2) {
                    tickCount = 0;
                    clearKeys(130560);
                    switch (state) {
                        case 16:
                        case 4194304:
                        case 8388608:
                            if (activePlayer != null) {
                                // In a kick setup the camera snaps to the ball unless the user's
                                // side has it.
                                if ((flags & 0x1000) != 0) {
                                    if ((activePlayer.team.flags & 0x100) != 0) {
                                        setCameraTarget(ball, false);
                                    } else {
                                        setCameraTarget(ball, true);
                                    }
                                } else {
                                    setCameraTarget(ball, false);
                                }
                            }
                            if ((awayTeam.flags & 0x100) != 0 && AppNFL2006.getPlayCategory(awayTeam.currentPlay) == 16
                                    || (homeTeam.flags & 0x100) != 0 && AppNFL2006.getPlayCategory(homeTeam.currentPlay) == 16) {
                                setPlayState(131072);
                                break;
                            }
                            setPlayState(65536);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 10003:
                {
                    // Clears both teams' ready flags and forwards the event to them.
                    tickCount = 0;
                    homeTeam.ready = 0;
                    awayTeam.ready = 0;
                    awayTeam.handleEvent(awayTeam, 10003, null, 0);
                    homeTeam.handleEvent(homeTeam, 10003, null, 0);
                    break;
                }
            case 19002:
                {
                    // Back from a board or menu. At a period's full clock, period 3 shows menu 104
                    // and period 5 shows 105. Mid-period the state is re-entered and the pause
                    // menu opens. During a kick setup the aim is armed for the user's side, or the
                    // AI snaps.
                    int minutes = 0;
                    switch (app.settings[3]) {
                        case 0:
                            minutes = 2;
                            break;
                        case 1:
                            minutes = 5;
                            break;
                        case 2:
                            minutes = 10;
                            break;
                        case 3:
                            minutes = 15;
                            break;
                        default:
                            break;
                    }
                    int fullTime = minutes * 60 << 12;
                    if (gameEnded) {
                        showPauseMenu(105);
                    } else if (fullTime == playClock) {
                        if (period == 3) {
                            showPauseMenu(104);
                        } else if (period == 5) {
                            showPauseMenu(105);
                        }
                    } else {
                        setPlayState(state);
                        showPauseMenu(308);
                    }
                    timer = 1;
                    if ((flags & 0x1000) != 0) {
                        if ((activePlayer.team.flags & 0x100) != 0) {
                            throwIndicator.flags |= 0x12;
                            throwIndicator.chargeFraction = 0;
                            break;
                        }
                        snapBall();
                    }
                    break;
                }
            case 30000:
                {
                    // Sets the holder (null allowed), relabels fieldShadow, and tells the clock
                    // panel and ticker.
                    focusPlayer = (FootballPlayer) data;
                    cameraNeedsRefresh = true;
                    if (focusPlayer != null) {
                        fieldShadow.setStringId(focusPlayer.team.playData.slotId[focusPlayer.slot]);
                    }
                    app.clockPanel.handleEvent(app.clockPanel, 30000, data, 0);
                    app.ticker.handleEvent(app.clockPanel, 30000, data, 0);
                    break;
                }
            case 30001:
                activePlayer = (FootballPlayer) data;
                if (activePlayer != null) {
                    playerMarkerSprite.setStringId(activePlayer.team.playData.slotId[activePlayer.slot]);
                }
                break;
            case 50001:
                // A non-zero value turns user control off. Zero gives control to the home side:
                // the holder if home has it, else home player 0, with key 4128 pressed when that
                // player lacks bit 0x100.
                if (value != 0) {
                    selectPlayer((FootballPlayer) null);
                    playerMarker = null;
                    flags &= ~0x100;
                    break;
                }
                if (focusPlayer != null) {
                    if (focusPlayer.team == homeTeam) {
                        selectPlayer(focusPlayer);
                    } else {
                        selectPlayer(homeTeam.players[0]);
                        if ((activePlayer.flags & 0x100) == 0) {
                            keyPressed(4128);
                        }
                    }
                } else {
                    selectPlayer(homeTeam.players[0]);
                }
                playerMarker = activePlayer;
                flags |= 0x100;
                break;
            default:
                handled = onEvent(sender, event, data, value - 1);
                break;
        }
        return handled;
    }

    /**
     * Sends 19001 and 30001 only when the player changes. flagState is then reloaded from the new
     * player's bits 0x200 to 0x1000, so keys held on the old player do not carry over. A null
     * player leaves flagState as it was.
     */
    public final void selectPlayer(FootballPlayer player) {
        if (player != activePlayer) {
            handleEvent(this, 19001, player, 0);
            handleEvent(this, 30001, player, 0);
            if (activePlayer != null) {
                flagState = activePlayer.flags & 0x1e00;
            }
        }
    }

    /**
     * Switches to newState. Shared per-state fields are reset first, then the previous state's
     * exit work runs, then the new state's entry work. Several entries call setPlayState again
     * (through callTimeout, nextQuarter or snapBall), so fields set after such a call belong to
     * the newer state.
     */
    public final void setPlayState(int newState) {
        AppNFL2006 app = AppNFL2006.instance;
        int previous = state;
        state = newState;
        phaseTimer = 0;
        tickCount = 0;
        homeTeam.ready = 0;
        awayTeam.ready = 0;
        ballCarrierDown = false;
        randomEvent = false;
        // The aim hides on every change except in kick setups, bit 0x800 plays, and the live and
        // flight states.
        if (throwIndicator != null && (flags & 0x1000) == 0 && (flags & 0x800) == 0 && newState != 32
                && newState != 262144) {
            throwIndicator.flags &= ~2;
        }
        // Exit work: leaving the play-over state clears bit 0x2000000, leaving selection removes
        // the selector, and leaving flight clears both teams' bit 0x400.
        if (previous == 1048576) {
            flags &= 0xfdffffff;
        } else if (previous == 8) {
            app.removeAnyItem((Object) playSelector);
            updateSoftKeys();
        } else if (previous == 262144) {
            homeTeam.flags &= ~0x400;
            awayTeam.flags &= ~0x400;
        }
        switch (state) {
            case 2:
                {
                    if (app.settings[5] == 0 && app.clockPanel.cursorSlot != null) {
                        app.clockPanel.cursorSlot.flags &= ~2;
                    }
                    // On an even coin roll with app.loaded clear, the user picks. Otherwise the
                    // side opposing the user's side, or home if there is none, wins and takes
                    // 0x20, and its opponent kicks off with 0x100, as after option 399.
                    int coin = app.random.nextInt() & 1;
                    // After the pick, menu 397 in handleEvent sets the sides and announceCoinToss
                    // calls nextQuarter.
                    if (coin == 0 && !app.mDemoMode) {
                        ListScreen2 menu = new ListScreen2(397, null, this);
                        menu.addLabelResource(398, 398);
                        menu.addLabelResource(399, 399);
                        menu.setSoftKeys(262, 260);
                        menu.flags &= ~0x40;
                        app.pushSprite(menu);
                        return;
                    }
                    Team team;
                    if (activePlayer != null) {
                        team = activePlayer.team.opponent;
                    } else {
                        team = homeTeam;
                    }
                    team.opponent.flags |= 0x100;
                    team.flags &= ~0x100;
                    team.opponent.flags &= ~0x20;
                    team.flags |= 0x20;
                    announceCoinToss(team.teamName, team.opponent.teamName);
                    return;
                }
            case 8:
                {
                    // State 8, play selection. The last play's players are cleared, the ball is
                    // reset at the spot, and plays are picked for both sides.
                    setCameraMode(4);
                    setCameraTarget(ball, false);
                    receiverTarget = null;
                    pendingTackler = null;
                    passTarget = null;
                    interceptor = null;
                    if (focusPlayer != null) {
                        focusPlayer.linked = null;
                        handleEvent(this, 30000, null, 0);
                    }
                    ball.velX = 0;
                    ball.velY = 0;
                    ball.velZ = 0;
                    ball.accelX = 0;
                    ball.accelY = 0;
                    ball.forceZ = 0;
                    ball.flags |= 2;
                    ball.setPosition(ballPosition[0], ballPosition[1], ballPosition[2]);
                    hideIndicators();
                    homeTeam.handleEvent(homeTeam, 1001, null, 0);
                    awayTeam.handleEvent(awayTeam, 1001, null, 0);
                    returnStartY = 0;
                    flags &= ~0x100;
                    // distance is the fixed-point yardage from the spot to lineOfScrimmage in the
                    // direction of play; 262140 units give 10 << 12.
                    Team team = (homeTeam.flags & 0x100) != 0 ? homeTeam : awayTeam;
                    int distance;
                    if ((team.flags & 0x20) != 0) {
                        distance = AppNFL2006.fixedDiv(ballPosition[1] - lineOfScrimmage, 26214);
                    } else {
                        distance = AppNFL2006.fixedDiv(lineOfScrimmage - ballPosition[1], 26214);
                    }
                    if (activePlayer != null && playSelector != null) {
                        Team defense = activePlayer.team.opponent;
                        Team offense = activePlayer.team;
                        playSelector.reset();
                        defense.selectPlay(defense.choosePlay(ballPosition[0], ballPosition[1], playPhase, distance), false);
                        // With settings[7] the user's side gets a suggested play; otherwise it
                        // defaults to 0 with the ball or 15 without. The selector then loads 14
                        // items from offset 0 or 15 to match.
                        if (app.settings[7] != 0) {
                            lastMarkerIndex = offense.choosePlay(ballPosition[0], ballPosition[1], playPhase, distance);
                        } else if ((activePlayer.team.flags & 0x100) != 0) {
                            lastMarkerIndex = 0;
                        } else {
                            lastMarkerIndex = 15;
                        }
                        offense.selectPlay(lastMarkerIndex, false);
                        if ((activePlayer.team.flags & 0x100) != 0) {
                            playSelector.loadItems(activePlayer.team.playSlots, 14, 0);
                            playSelector.flags |= 0x10000;
                        } else {
                            playSelector.loadItems(activePlayer.team.playSlots, 14, 15);
                            playSelector.flags &= ~0x10000;
                        }
                        playSelector.selectItem(activePlayer.team.currentPlay);
                        if ((activePlayer.team.flags & 0x20) != 0) {
                            playSelector.flags |= 0x20000;
                        } else {
                            playSelector.flags &= ~0x20000;
                        }
                    } else {
                        Team offense = (homeTeam.flags & 0x100) != 0 ? homeTeam : awayTeam;
                        offense.selectPlay(offense.choosePlay(ballPosition[0], ballPosition[1], playPhase, distance), false);
                        Team defense = offense.opponent;
                        defense.selectPlay(defense.choosePlay(ballPosition[0], ballPosition[1], playPhase, distance), false);
                    }
                    // Panel indicators show only when this is not app.mActivatingSprite.
                    if (app.mActivatingSprite != this) {
                        if (playPhase >= 1 && playPhase <= 4) {
                            app.clockPanel.primaryIndicator.flags |= 2;
                            app.clockPanel.secondaryIndicator.flags |= 2;
                            app.clockPanel.tertiaryIndicator.flags |= 2;
                        }
                        if (app.settings[5] != 0) {
                            app.clockPanel.cursorSlot.flags |= 2;
                        }
                    }
                    keyReleased(126293);
                    // update pushes the selector after these 2500 ms.
                    timer = 2500;
                    if (activePlayer != null) {
                        // AI timeouts in periods 2, 4 and 5 need a running clock and less than 60
                        // s (245760). The user's opponent calls one when it trails the user; with
                        // no user side, whichever team trails calls it.
                        if (period != 2 && period != 4 && period != 5 || activePlayer.team.opponent.score >= activePlayer.team.score || playClock >= 245760 || (flags & 0x80) == 0) {
                            break;
                        }
                        callTimeout(activePlayer.team.opponent);
                        return;
                    }
                    if (period != 2 && period != 4 && period != 5) {
                        break;
                    }
                    if (homeTeam.score < awayTeam.score) {
                        if (playClock < 245760 && (flags & 0x80) != 0) {
                            callTimeout(homeTeam);
                            return;
                        }
                        break;
                    }
                    if (homeTeam.score > awayTeam.score && playClock < 245760 && (flags & 0x80) != 0) {
                        callTimeout(awayTeam);
                        return;
                    }
                    break;
                }
            case 16:
                {
                    if (activePlayer != null) {
                        Team offense = activePlayer.team;
                        Team defense = offense.opponent;
                        // User offense. A category 16 play makes the defence take its slot 15
                        // further on; any other play lets the defence choose as if in phase 3 with
                        // distance 20480.
                        if ((offense.flags & 0x100) != 0 && AppNFL2006.getPlayCategory(offense.currentPlay) == 16) {
                            defense.selectPlay(defense.playSlots[offense.playIndex + 15], false);
                        }
                        if ((offense.flags & 0x100) != 0 && AppNFL2006.getPlayCategory(offense.currentPlay) != 16) {
                            defense.selectPlay(offense.opponent.choosePlay(ballPosition[0], ballPosition[1], 3, 20480), false);
                        }
                    }
                    flags &= ~0x100;
                    handleEvent(this, 1002, null, 0);
                    // With settings[6], the excess of playTimer over 65535 (16 s) is taken off the
                    // play timer and off a running clock. This happens only when the clock shows
                    // over 120 s or the period is 1 or 3. For example, playTimer 106495 removes
                    // 40960 (10 s). Outside periods 1 and 3 the clock then never drops below
                    // 491520 (2:00).
                    if (app.settings[6] != 0 && playTimer > 65535 && (playClock >> 12 > 120 || period == 1 || period == 3)) {
                        int elapsed = playTimer - 65535;
                        playTimer -= elapsed;
                        if ((flags & 0x80) != 0) {
                            playClock -= elapsed;
                        }
                        if (playClock < 0) {
                            playClock = 0;
                        }
                        if (playClock < 491520 && period != 1 && period != 3) {
                            playClock = 491520;
                            app.clockPanel.setTime(playClock);
                            return;
                        }
                    }
                    break;
                }
            case 32:
                {
                    // State 32, live play. The snap event 1003 runs, play index 12 sets bit 0x800
                    // and 13 sets 0x2000, and user control starts unless 0x2000 is set.
                    if (activePlayer != null) {
                        activePlayer.team.tookTimeout = false;
                    }
                    Team team = (homeTeam.flags & 0x100) != 0 ? homeTeam : awayTeam;
                    handleEvent(this, 1003, null, 0);
                    if (team.playIndex == 12) {
                        flags |= 0x800;
                    } else if (team.playIndex == 13) {
                        flags |= 0x2000;
                    }
                    if ((flags & 0x2000) == 0) {
                        flags |= 0x100;
                    }
                    app.clockPanel.cursorSlot.flags &= ~2;
                    app.clockPanel.primaryIndicator.flags &= ~2;
                    app.clockPanel.secondaryIndicator.flags &= ~2;
                    app.clockPanel.tertiaryIndicator.flags &= ~2;
                    app.ticker.stopBlink();
                    app.ticker.resetSpeed();
                    return;
                }
            // State 65536, the snap. The camera leads in the direction of play, player 10 of the
            // side with the ball becomes the holder and picks the ball up, and timer 2000 holds
            // the AI repick.
            case 65536:
                {
                    Team offense;
                    Team defense;
                    if ((homeTeam.flags & 0x100) != 0) {
                        offense = homeTeam;
                        defense = awayTeam;
                    } else {
                        offense = awayTeam;
                        defense = homeTeam;
                    }
                    if ((offense.flags & 0x20) != 0) {
                        setCameraMode(0);
                    } else {
                        setCameraMode(1);
                    }
                    handleEvent(this, 30000, offense.players[10], 0);
                    fieldShadow.flags &= ~2;
                    cameraNeedsRefresh = false;
                    app.ticker.getCursorItem().clearFlag(2);
                    focusPlayer.pickUpBall();
                    phaseTimer = 0;
                    timer = 2000;
                    // Late in period 4 (under 90 s, 368640), an AI side that leads waits out most
                    // of the play timer. For example, playTimer 81920 and a roll of 2 give (81920
                    // - 12288) >> 12 = 17, so 17000 ms.
                    if ((activePlayer == null || offense != activePlayer.team) && period == 4 && playClock < 368640 && (flags & 0x80) != 0 && app.settings[5] != 0
                            && offense.score > defense.score) {
                        timer = playTimer - 4096 * ((app.random.nextInt() & 3) + 1) >> 12;
                        timer *= 1000;
                    }
                    // Edge markers show only when the user's side has the ball and at least two
                    // markers have links.
                    int shown = 0;
                    if (activePlayer != null && (activePlayer.team.flags & 0x100) != 0) {
                        for (int index = 0; index < 3; index++) {
                            if (playerIndicators[index].linked != null) {
                                playerIndicators[index].setFlag(2);
                                shown++;
                            }
                        }
                    }
                    if (shown <= 1) {
                        hideIndicators();
                    }
                    if (activePlayer != null) {
                        Team team = activePlayer.team;
                        // With the ball, control moves to the first player whose formation role is
                        // 0 or 24. Without it, backupPlayer is restored, or the current player is
                        // kept as the new backup.
                        if ((team.flags & 0x100) != 0) {
                            selectPlayer((FootballPlayer) null);
                            for (int index = 0; index < team.playerCount && activePlayer == null; index++) {
                                byte role;
                                if ((role = AppNFL2006.getFormationRole(AppNFL2006.getPlayFormation(team.currentPlay), index)) == 0 || role == 24) {
                                    selectPlayer(team.players[index]);
                                    activePlayer.downed = true;
                                }
                            }
                        } else if (backupPlayer != null) {
                            selectPlayer(backupPlayer);
                        } else {
                            backupPlayer = activePlayer;
                        }
                    }
                    flags |= 0x100;
                    return;
                }
            case 131072:
                {
                    Team offense;
                    if ((homeTeam.flags & 0x100) != 0) {
                        offense = homeTeam;
                    } else {
                        offense = awayTeam;
                    }
                    if ((offense.flags & 0x20) != 0) {
                        setCameraMode(0);
                    } else {
                        setCameraMode(1);
                    }
                    // In a kick setup the aim starts at the ball; otherwise it starts at player 0
                    // with the camera on it. The single-value setPosition then gives 1105920 for
                    // the 0x20 side or 368640 for the other.
                    if ((flags & 0x1000) != 0) {
                        throwIndicator.setPosition(ball.posX, ball.posY, 204800);
                    } else {
                        setCameraTarget(offense.players[0], false);
                        throwIndicator.setPosition(offense.players[0].posX, offense.players[0].posY, 204800);
                    }
                    if ((offense.flags & 0x20) != 0) {
                        throwIndicator.setPosition(1105920);
                    } else {
                        throwIndicator.setPosition(368640);
                    }
                    // The user aims with keys. The AI shifts the aim by up to 65535 either way
                    // (except with play 12), charges to maxCharge minus up to 1023, and snaps at
                    // once.
                    if (activePlayer != null && offense == activePlayer.team) {
                        throwIndicator.flags |= 0x12;
                        throwIndicator.chargeFraction = 0;
                    } else {
                        if (offense.currentPlay != 12) {
                            int roll;
                            if (((roll = app.random.nextInt()) & 1) != 0) {
                                throwIndicator.moveBy(roll & 0xffff);
                            } else {
                                throwIndicator.moveBy(-(roll & 0xffff));
                            }
                        }
                        int roll = app.random.nextInt();
                        throwIndicator.chargeFraction = throwIndicator.maxCharge - ((roll & 0xfff) >> 2);
                        snapBall();
                    }
                    flags &= ~0x100;
                    return;
                }
            case 262144:
                {
                    homeTeam.handleEvent(homeTeam, 1006, null, 0);
                    awayTeam.handleEvent(awayTeam, 1006, null, 0);
                    return;
                }
            case 524288:
                endGame();
                break;
            // State 1048576, play over: a 1000 ms hold, key state cleared, and event 1012 to both
            // teams. With bit 0x4000000 and two minutes or less left, banner 158 blinks eight
            // times and the clock stops.
            case 1048576:
                {
                    phaseTimer = 1000;
                    keyReleased(126293);
                    clearKeys(130560);
                    homeTeam.handleEvent(homeTeam, 1012, null, 0);
                    awayTeam.handleEvent(awayTeam, 1012, null, 0);
                    if ((flags & 0x4000000) != 0 && playClock <= 491520) {
                        showBanner(158, 8, app.getFont());
                        flags &= ~0x80;
                        flags &= 0xfbffffff;
                    }
                    // A penalty against the other side holds the play with 0x10000000 and opens the
                    // menu. Type 1 is enforced at once, without a hold.
                    if (penaltyCount > 0 && activePlayer != null && penaltyTeams[0] != activePlayer.team) {
                        if (penaltyTypes[0] == 1) {
                            applyPenalty(false);
                            return;
                        }
                        flags |= 0x10000000;
                        showPenaltyMenu();
                        return;
                    }
                    break;
                }
            // Roster-mode review. The previous state is kept in phaseTimer, and control moves to
            // the holder if its side has the ball, or else to the other side's player 0. Held bits
            // are then cleared from that player.
            case 2097152:
                showReviewMenu();
                phaseTimer = previous;
                if (focusPlayer != null && (focusPlayer.team.flags & 0x100) != 0) {
                    selectPlayer(focusPlayer);
                } else {
                    selectPlayer(activePlayer.team.opponent.players[0]);
                    backupPlayer = null;
                }
                keyReleased(126293);
                activePlayer.flags &= ~0x1fe00;
                return;
            // AI repick for home or away: the team gets 1002 and is marked ready, and update
            // re-enters the AI case for it.
            case 4194304:
                {
                    homeTeam.handleEvent(homeTeam, 1002, null, 0);
                    homeTeam.ready = 1;
                    return;
                }
            case 8388608:
                {
                    awayTeam.handleEvent(awayTeam, 1002, null, 0);
                    awayTeam.ready = 1;
                    return;
                }
            case 16777216:
                keyReleased(126293);
                clearKeys(130560);
                return;
            default:
                break;
        }
    }

    /**
     * Turns a key-code mask into flagState bits; one code can set several bits, so 0x8 sets 0x400
     * (group 0x800e) and 0x800 (group 0x4208). While control is on, a press with none of the keys
     * in 0x81c21 first clears every bit.
     */
    public final void keyPressed(int keys) {
        if ((flags & 0x100) != 0 && (keys & 0x81c21) == 0) {
            flagState = 0;
        }
        if ((keys & 0x800e) != 0) {
            flagState |= 0x400;
        }
        if ((keys & 0x2092) != 0) {
            flagState |= 0x200;
        }
        if ((keys & 0x4208) != 0) {
            flagState |= 0x800;
        }
        if ((keys & 0x10380) != 0) {
            flagState |= 0x1000;
        }
        if ((keys & 0x1020) != 0) {
            flagState |= 0x2000;
        }
        if ((keys & 0x800) != 0) {
            flagState |= 0x4000;
        }
        if ((keys & 1) != 0) {
            flagState |= 0x8000;
        }
        if ((keys & 0x400) != 0) {
            flagState |= 0x10000;
        }
        if ((keys & 0x80000) != 0) {
            flagState |= 0x10000000;
        }
        int moveKeys;
        // Only keys outside 0x1c21 count. doubleTapTimer starts at 500, and the second
        // press must arrive while it is still positive.
        if (interactive && activePlayer != null && (moveKeys = keys & ~0x1c21) != 0) {
            // a second press of the same keys within the window triggers a special move
            if (activePlayer.lastMoveKeys == moveKeys && activePlayer.doubleTapTimer > 0) {
                activePlayer.handleEvent(activePlayer, 19000, null, flagState);
                return;
            }
            activePlayer.lastMoveKeys = moveKeys;
            activePlayer.doubleTapTimer = 500;
        }
    }

    /**
     * Clears the bits keyPressed sets for the same key groups; a key found in several groups
     * clears each of their bits.
     */
    public final void keyReleased(int keys) {
        if ((keys & 0x800e) != 0) {
            flagState &= ~0x400;
        }
        if ((keys & 0x2092) != 0) {
            flagState &= ~0x200;
        }
        if ((keys & 0x4208) != 0) {
            flagState &= ~0x800;
        }
        if ((keys & 0x10380) != 0) {
            flagState &= ~0x1000;
        }
        if ((keys & 0x1020) != 0) {
            flagState &= ~0x2000;
        }
        if ((keys & 0x800) != 0) {
            flagState &= ~0x4000;
        }
        if ((keys & 1) != 0) {
            flagState &= ~0x8000;
        }
        if ((keys & 0x400) != 0) {
            flagState &= ~0x10000;
        }
        if ((keys & 0x80000) != 0) {
            flagState &= 0xefffffff;
        }
    }

    /**
     * 130560 is 0x1fe00, yet that value empties flagState completely, including bit 0x10000000 and
     * the loading value 1. Any other mask clears only its own bits.
     */
    public final void clearKeys(int mask) {
        if (mask == 130560) {
            flagState = 0;
            return;
        }
        flagState &= ~mask;
    }

    /**
     * Resolves a body touching the ball during live play or flight; the holder's own contacts are
     * ignored. For a player (kind 1 or 2) it rolls a catch against catchRange and the team's
     * passing rating. A miss deflects the ball. A catch in bounds makes the player the holder,
     * then handles a change of sides, a catch by a role 23/24 or role-0 player, or the end of a
     * category 16 play.
     */
    public final void onBallContact(MovingBody body) {
        if (body == ball.linked) {
            return;
        }
        if (state != 32 && state != 262144) {
            return;
        }
        AppNFL2006 app = AppNFL2006.instance;
        int kind = body.extraState;
        // Taken before the in-flight bit is cleared below, for the facing frame chosen at the end.
        int wasKicked = (flags & 0x10000) != 0 ? 1 : 0;
        ballCarrierDown = false;
        if (kind == 1 || kind == 2) {
            FootballPlayer player = (FootballPlayer) body;
            Team team = player.team;
            // While the ball is in the air, players of the side with the ball may touch it only as
            // receiverTarget, except in category 16 plays. In category 32 a player with a non-zero
            // role starts action 256 first.
            if (ball.posZ != 0 && (team.flags & 0x100) != 0) {
                int category = AppNFL2006.getPlayCategory(team.currentPlay);
                if (player != receiverTarget && category != 16) {
                    return;
                }
                if (category == 32 && player.role != 0) {
                    player.actionStep = 0;
                    player.beginAction(256);
                    player.handleEvent(player, 102, null, 0);
                }
            }
            // A catch is tried when the ball is on the ground or the player has not already missed
            // (bit 0x10000000).
            if (ball.posZ == 0 || (player.flags & 0x10000000) == 0) {
                // roll is a whole number 0 to 99 shifted left 12. catchRange starts at 409600 and
                // drops by 122880 within 104856 of another player or by 286720 within 52428, never
                // below 40960. The rating then scales it, and the ball is missed when roll reaches
                // the result.
                int catchRange = 409600;
                int roll = AppNFL2006.abs(app.random.nextInt() % 100) << 12;
                if (player.nearbyDistances[0] != -1 && player.nearbyDistances[0] <= 104856) {
                    if (player.nearbyDistances[0] > 52428) {
                        catchRange -= 122880;
                    } else {
                        catchRange -= 286720;
                    }
                }
                if (catchRange < 40960) {
                    catchRange = 40960;
                }
                int dropChance = AppNFL2006.fixedMul(catchRange, team.passing[player.slot]);
                Team holder;
                // When the ball came from the other side in a non-16 play, the catch threshold
                // halves.
                if (ball.linked != null && (holder = ((FootballPlayer) ball.linked).team) != team && AppNFL2006.getPlayCategory(holder.currentPlay) != 16) {
                    dropChance >>= 1;
                }
                if (roll >= dropChance && (body.flags & 0x8000000) == 0 && (player.role != 0 || (team.flags & 0x100) == 0)
                        && (player.flags & 0x20000000) == 0) {
                    // Miss: the player is marked so it does not try again, and the ball bounces
                    // off with halved horizontal speed and three quarters of its vertical speed
                    // reversed, clamped to ±204800 and ±40960.
                    player.flags |= 0x10000000;
                    ball.velX = AppNFL2006.fixedMul(ball.velX, 2048);
                    ball.velY = AppNFL2006.fixedMul(ball.velY, 2048);
                    ball.velZ = -AppNFL2006.fixedMul(ball.velZ, 3072);
                    ball.bounce(player);
                    if (ball.velX > 204800) {
                        ball.velX = 204800;
                    }
                    if (ball.velY > 204800) {
                        ball.velY = 204800;
                    }
                    if (ball.velZ > 40960) {
                        ball.velZ = 40960;
                    }
                    if (ball.velX < -204800) {
                        ball.velX = -204800;
                    }
                    if (ball.velY < -204800) {
                        ball.velY = -204800;
                    }
                    if (ball.velZ < -40960) {
                        ball.velZ = -40960;
                    }
                } else if ((player.flags & 0x40000000) == 0 || (flags & 0x8000) == 0) {
                    // Catch: bit 0x8000000 is cleared, and the rest applies only inside x
                    // 196608..1572864 and y 196608..3342336.
                    body.flags &= 0xf7ffffff;
                    if (body.bounds[0] > 196608 && body.bounds[2] < 1572864 && body.posY > 196608 && body.posY < 3342336) {
                        handleEvent(this, 30000, player, 0);
                        // Bit 0x2000000 marks a catch behind the catcher's own line (y 3080192 or
                        // more for the 0x20 side, 458752 or less for the other). It applies when
                        // the ball came from the other side or from a category 16 play.
                        if ((AppNFL2006.getPlayCategory(team.opponent.currentPlay) == 16 || ball.linked != null) && (ball.linked == null || ((FootballPlayer) ball.linked).team != focusPlayer.team)) {
                            if ((player.team.flags & 0x20) != 0) {
                                if (player.posY >= 3080192) {
                                    flags |= 0x2000000;
                                }
                            } else if (player.posY <= 458752) {
                                flags |= 0x2000000;
                            }
                        }
                        setCameraTarget(ball, false);
                        // Control follows a catch by a user teammate who is not a role 23/24
                        // player.
                        if (activePlayer != null && player != activePlayer && player.team == activePlayer.team && (player.flags & 0x20000000) == 0) {
                            selectPlayer(player);
                            flags |= 0x100;
                        }
                        if (player != ball.linked) {
                            kickBall.flags &= ~2;
                        }
                        // The other side caught it. Possession changes, except that phase 11 ends
                        // the play instead. The catch point and catcher are kept for the return,
                        // and the clock starts unless the play has bit 0x2000.
                        if ((player.team.flags & 0x100) == 0) {
                            if (playPhase != 11) {
                                changePossession();
                            } else {
                                setPlayState(1048576);
                            }
                            returnStartY = player.posY;
                            interceptor = player;
                            if (playPhase != 11 && (flags & 0x2000) == 0) {
                                flags |= 0x80;
                            }
                            flags &= ~0x10000;
                        } else {
                            // Own side: the catcher becomes receiverTarget. A role 23/24 player
                            // (bit 0x20000000) starts action 67108864 with bit 0x2000, or throws
                            // at once. A role-0 player (0x40000000) sets the ball down 4 px ahead
                            // and lets it go. A category 16 play ends here.
                            receiverTarget = player;
                            flags &= ~0x10000;
                            if ((focusPlayer.flags & 0x20000000) != 0) {
                                if ((flags & 0x2000) != 0) {
                                    focusPlayer.beginAction(67108864);
                                } else {
                                    setCameraTarget(ball, false);
                                    setCameraMode(4);
                                    throwBall();
                                }
                            } else if ((focusPlayer.flags & 0x40000000) != 0) {
                                focusPlayer.flags &= 0xbfffffff;
                                ball.velX = 0;
                                ball.velY = 0;
                                ball.velZ = 0;
                                ballCarrierDown = true;
                                if ((focusPlayer.team.flags & 0x20) != 0) {
                                    ball.setPosition(focusPlayer.posX, focusPlayer.posY - 16384, 0);
                                } else {
                                    ball.setPosition(focusPlayer.posX, focusPlayer.posY + 16384, 0);
                                }
                                ball.linked = null;
                                handleEvent(this, 30000, null, 0);
                            } else if (AppNFL2006.getPlayCategory(focusPlayer.team.currentPlay) == 16) {
                                if ((flags & 0x2000) != 0) {
                                    forceRefresh = true;
                                }
                                ballCarrierDown = true;
                                focusPlayer.handleOutOfBounds();
                                setPlayState(1048576);
                            }
                        }
                        // A kicked ball caught above 4096: the catcher faces the ball's travel,
                        // coded 0 to 7 by the signs of velX and velY with 4096 as the dead zone.
                        // For example, velX 0 with velY positive gives 0, and both negative give
                        // 3.
                        if (focusPlayer != null && wasKicked != 0 && ball.posZ > 4096) {
                            int speedX = AppNFL2006.abs(ball.velX);
                            int speedY = AppNFL2006.abs(ball.velY);
                            int direction = 0;
                            if (speedX >= 4096 || speedY >= 4096) {
                                if (speedX < 4096) {
                                    if (ball.velY > 0) {
                                        direction = 0;
                                    } else if (ball.velY < 0) {
                                        direction = 4;
                                    }
                                } else if (speedY < 4096) {
                                    if (ball.velX > 0) {
                                        direction = 6;
                                    } else if (ball.velX < 0) {
                                        direction = 2;
                                    }
                                } else if (ball.velX < 0 && ball.velY > 0) {
                                    direction = 1;
                                } else if (ball.velX < 0 && ball.velY < 0) {
                                    direction = 3;
                                } else if (ball.velX > 0 && ball.velY < 0) {
                                    direction = 5;
                                } else if (ball.velX > 0 && ball.velY > 0) {
                                    direction = 7;
                                }
                            }
                            if (focusPlayer.frameIndex >> 3 != 2 && focusPlayer.frameIndex >> 3 != 3) {
                                focusPlayer.setFrame(32 + direction);
                            }
                            focusPlayer.flags &= ~0x80;
                            focusPlayer.downed = true;
                            flags &= ~0x10000;
                            queueSound(0);
                        }
                        if (focusPlayer != null) {
                            focusPlayer.pickUpBall();
                        }
                        // Any other holder except role 10 starts action 262144, unless the play is
                        // at the snap or over, or the holder is already in action 67108864 or
                        // 65536.
                        if (focusPlayer != null && focusPlayer.role != 10 && state != 65536 && state != 1048576 && focusPlayer.action != 67108864
                                && focusPlayer.action != 65536) {
                            focusPlayer.beginAction(262144);
                            return;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Resolves contact between the holder and an opposing player whose cooldown is over; both must
     * be kind 1 or 2. chance is the low 12 bits of a random number, 0 to 4095.
     */
    public final void onTackle(MovingBody body) {
        FootballPlayer tackler = (FootballPlayer) body;
        if (focusPlayer.extraState != 1 && focusPlayer.extraState != 2 || tackler.extraState != 1 && tackler.extraState != 2) {
            return;
        }
        if (tackler.team != focusPlayer.team && tackler.cooldown <= 0) {
            AppNFL2006 app = AppNFL2006.instance;
            int roll = app.random.nextInt();
            int broken = 0;
            int tackling = tackler.team.tackling[tackler.slot];
            int agility = focusPlayer.team.agility[focusPlayer.slot];
            if ((focusPlayer.flags & 0x800000) != 0) {
                agility <<= 1;
            }
            int resistance = agility >> 2;
            int chance = roll & 0xfff;
            // A tackler with bit 0x1000000 tries to strip the ball. odds is a quarter of the
            // carrier's agility (doubled with 0x800000 on the carrier) over half the tackling
            // rating, or over 128 if that half is 0. The ball comes loose when chance beats odds
            // times 1.5, for any carrier except role 10.
            if ((tackler.flags & 0x1000000) != 0) {
                int halfTackling;
                int odds;
                if ((halfTackling = tackling >> 1) == 0) {
                    odds = AppNFL2006.fixedDiv(resistance, 128);
                } else {
                    odds = AppNFL2006.fixedDiv(resistance, halfTackling);
                }
                if (chance > AppNFL2006.fixedMul(odds, 6144)) {
                    broken = 1;
                }
                if (broken != 0 && focusPlayer.role != 10) {
                    focusPlayer.knockBallLoose(tackler);
                    return;
                }
            } else {
                int spareA = 0;
                int spareB = 0;
                int spareC = 0;
                // Ordinary tackle. Outside category 16, the ball comes loose when base plus the
                // tackling-minus-agility edge scaled by 545 exceeds chance. base is 327 for slot
                // groups 0, 23 and 24, otherwise 163, 81 or 409 by role; a zero edge with base 409
                // is about a 10 percent chance.
                pendingTackler = tackler;
                pendingTackler.flags &= 0xfe1bffff;
                if (AppNFL2006.getPlayCategory(focusPlayer.team.currentPlay) != 16) {
                    Team carrierTeam = focusPlayer.team;
                    int base;
                    if (carrierTeam.playData.slotGroup[focusPlayer.slot] != 0 && carrierTeam.playData.slotGroup[focusPlayer.slot] != 23 && carrierTeam.playData.slotGroup[focusPlayer.slot] != 24) {
                        if (carrierTeam.isDefRole(focusPlayer.slot)) {
                            base = 163;
                        } else if (carrierTeam.isMidRole(focusPlayer.slot)) {
                            base = 81;
                        } else {
                            base = 409;
                        }
                    } else {
                        base = 327;
                    }
                    if (base + AppNFL2006.fixedMul(tackler.team.tackling[tackler.slot] - focusPlayer.team.agility[focusPlayer.slot], 545) > chance) {
                        broken = 1;
                    } else if (focusPlayer.role == 0 && (flags & 0x3800) == 0) {
                        if ((focusPlayer.team.flags & 0x20) != 0) {
                            if (focusPlayer.posY > ballPosition[1]) {
                                flags |= 0x800000;
                            }
                        } else if (focusPlayer.posY < ballPosition[1]) {
                            flags |= 0x800000;
                        }
                    }
                }
                if (broken != 0) {
                    focusPlayer.knockBallLoose(tackler);
                }
                // Both players take a frame from 16 to 23 facing the holder's direction, and the
                // holder stops.
                if (focusPlayer != null) {
                    tackler.flags &= 0x801fffff;
                    tackler.setFrame(16 + (focusPlayer.frameIndex & 7));
                    tackler.velX = focusPlayer.velX;
                    tackler.velY = focusPlayer.velY;
                    tackler.velZ = focusPlayer.velZ;
                    focusPlayer.flags &= 0x801fffff;
                    focusPlayer.setFrame(16 + (focusPlayer.frameIndex & 7));
                    focusPlayer.velX = 0;
                    focusPlayer.velY = 0;
                    focusPlayer.velZ = 0;
                    focusPlayer.handleOutOfBounds();
                }
                // A holder who keeps the ball and has bit 0x200000 goes through handleOutOfBounds.
                // With 0x80000 the ball also moves to the holder's near or far bound by side.
                if (broken == 0 && (focusPlayer.flags & 0x200000) != 0) {
                    focusPlayer.handleOutOfBounds();
                    if ((flags & 0x80000) != 0) {
                        if ((focusPlayer.team.flags & 0x20) != 0) {
                            ball.setPosition(ball.posX, focusPlayer.bounds[1], ball.posZ);
                        } else {
                            ball.setPosition(ball.posX, focusPlayer.bounds[3], ball.posZ);
                        }
                    }
                }
                // Chance parity picks sound 11 or 12, and sound 1 is added when a home tackler
                // makes a 0x800000 tackle. With settings[1] the device vibrates, twice for
                // 0x800000.
                if ((chance & 1) == 0) {
                    playSound(11);
                    if (((FootballPlayer) body).team == homeTeam && (flags & 0x800000) != 0) {
                        playSound(1);
                    }
                } else {
                    playSound(12);
                    if (((FootballPlayer) body).team == homeTeam && (flags & 0x800000) != 0) {
                        playSound(1);
                    }
                }
                if (app.settings[1] != 0) {
                    if (!app.mDemoMode && app.mMusic != null) {
                        app.mMusic.vibrateDefault();
                    }
                    if ((flags & 0x800000) != 0 && !app.mDemoMode && app.mMusic != null) {
                        app.mMusic.vibrateDefault();
                    }
                }
                // Only a tackle that keeps the ball with the holder ends the play.
                if (broken == 0) {
                    setPlayState(1048576);
                }
            }
        }
    }

    /**
     * Ends a period. It refills the clock if empty, advances period, mirrors the field for the new
     * direction, and sets up a kick in odd periods up to 5. It then decides whether the game ends
     * or a period board shows. Bits 0x800, 0x8000 and 0x10000 are cleared either way, and the rest
     * is skipped during live play, flight and phase 11.
     */
    public final void nextQuarter() {
        flags &= ~0x18800;
        if (state != 32 && state != 262144 && playPhase != 11) {
            AppNFL2006 app = AppNFL2006.instance;
            Team team = (homeTeam.flags & 0x20) != 0 ? homeTeam : awayTeam;
            // Bit 0x4000000 arms the two-minute stop for periods 2 and 4 when settings[3] is above
            // 0.
            if (app.settings[3] > 0 && (period == 1 || period == 3)) {
                flags |= 0x4000000;
            }
            resetClock();
            period++;
            startQuarter();
            if (app.mActivatingSprite != this) {
                app.clockPanel.setTime(playClock);
            }
            // The side that had 0x20 loses it, and both y values mirror about 1769472, halfway
            // between 458752 and 3080192; a spot at 1000000 becomes 2538944.
            if (period != 1) {
                team.flags &= ~0x20;
                team.opponent.flags |= 0x20;
                int offset = ballPosition[1] - 458752;
                ballPosition[1] = 3080192 - offset;
                lineOfScrimmage = 3080192 - (lineOfScrimmage - 458752);
            }
            // Periods 1, 3 and 5 start with that side giving the ball to its opponent through a
            // kick setup.
            if ((period & 1) != 0 && period <= 5) {
                team.flags &= ~0x100;
                team.opponent.flags |= 0x100;
                flags |= 0x1000;
            }
            if ((flags & 0x1000) != 0) {
                setupKick();
                setPlayState(16);
            } else {
                setPlayState(8);
            }
            if (period == 3 && !app.mDemoMode) {
                showPauseMenu(104);
            }
            // Play with app.loaded set stops after period 4. A game ends after period 4 with
            // unequal scores, or after period 6 unless hasSavedPlaybook is set; period steps
            // back for the display, and state 524288 ends the game.
            if (app.mDemoMode && period > 4) {
                app.mMusic.stopTrack();
                app.clearSprites();
                app.pushSprite(new GameMenu(811079));
            } else if (period > 4 && homeTeam.score != awayTeam.score || period == 6 && !hasSavedPlaybook) {
                period--;
                app.clockPanel.periodSlot.setStringId(period);
                app.clockPanel.setTime(0);
                setPlayState(524288);
            } else if (period != 1) {
                app.removeAnyItem((Object) playSelector);
                if (app.mDemoMode) {
                    app.mPopTimer = 10000;
                }
                TeamScoreBoard screen = new TeamScoreBoard(2580568, homeTeam, awayTeam, 4, true, period - 1);
                app.pushSprite(screen);
                if (period == 3) {
                    screen.flags |= 0x100;
                }
            }
            // Periods 1 and 3 reset both teams' ticks to 3, and a tied period 5 resets them to 2;
            // showPauseMenu offers the timeout item by these counts.
            if (period == 1 || period == 3) {
                homeTeam.ticks = 3;
                awayTeam.ticks = 3;
                return;
            }
            if (period == 5 && homeTeam.score == awayTeam.score) {
                homeTeam.ticks = 2;
                awayTeam.ticks = 2;
            }
        }
    }

    /**
     * Shows the period on the panel unless this is app.mActivatingSprite, stores the clock in
     * savedClock, and stops it by clearing bit 0x80.
     */
    public final void startQuarter() {
        AppNFL2006 app = AppNFL2006.instance;
        if (app.mActivatingSprite != this) {
            app.clockPanel.periodSlot.setStringId(period);
        }
        savedClock = playClock;
        flags &= ~0x80;
    }

    /**
     * Marks the game over and stops further restores. It opens menu 105 and pushes the final board
     * with the player chosen by pickStarPlayer.
     */
    public final void endGame() {
        AppNFL2006 app = AppNFL2006.instance;
        gameEnded = true;
        app.resumingSave = false;
        showPauseMenu(105);
        TeamScoreBoard screen = new TeamScoreBoard(2580568, homeTeam, awayTeam, 4, true, period);
        screen.selectTeam(pickStarPlayer(1));
        app.pushSprite(screen);
    }

    /**
     * Queues up to 10 penalties. Extra ones are dropped, as are all penalties while frozen or with
     * settings[4] off. yards goes into penaltyYards, x into penaltyX and y into penaltyY.
     */
    public final void addPenalty(Team team, int type, int yards, int x, int y) {
        AppNFL2006 app = AppNFL2006.instance;
        if (penaltyCount < 10 && (flags & 0x40) == 0 && app.settings[4] != 0) {
            penaltyTeams[penaltyCount] = team;
            penaltyTypes[penaltyCount] = type;
            penaltyYards[penaltyCount] = yards;
            penaltyX[penaltyCount] = x;
            penaltyY[penaltyCount] = y;
            penaltyCount++;
        }
    }

    /**
     * Swept test of the ball against one body. The ball's last move is split into 2, 4 or 8 steps
     * by ballMoveSq, and the hitbox is walked back one step at a time from where it is now. The
     * first overlap in x, y and z sends event 101 to both and stops. A ball that did not move is
     * also tested in x and y at its current box.
     */
    public final void checkBallCollision(MovingBody body) {
        MovingBody ballBody = ball;
        int shift;
        if (ballMoveSq < distanceNear) {
            shift = 1;
        } else if (ballMoveSq < distanceMid) {
            shift = 2;
        } else {
            shift = 3;
        }
        // With shift 1 a deltaX of 9000 gives steps of 4500; shift 3 gives 1125.
        int stepX = ballBody.deltaX >> shift;
        int stepY = ballBody.deltaY >> shift;
        int stepZ = ballBody.deltaZ >> shift;
        int ballLeft = ballBody.hitboxBounds[0];
        int ballTop = ballBody.hitboxBounds[1];
        int ballRight = ballBody.hitboxBounds[2];
        int ballBottom = ballBody.hitboxBounds[3];
        int ballNear = ballBody.hitboxBounds[4];
        int ballFar = ballBody.hitboxBounds[5];
        int otherLeft = body.hitboxBounds[0];
        int otherTop = body.hitboxBounds[1];
        int otherRight = body.hitboxBounds[2];
        int otherBottom = body.hitboxBounds[3];
        int otherNear = body.hitboxBounds[4];
        int otherFar = body.hitboxBounds[5];
        if (stepX == 0 && stepY == 0 && stepZ == 0) {
            int left = otherLeft;
            if (otherLeft < ballLeft) {
                left = ballLeft;
            }
            int right = otherRight;
            if (otherRight > ballRight) {
                right = ballRight;
            }
            if (left < right) {
                int top = otherTop;
                if (otherTop < ballTop) {
                    top = ballTop;
                }
                int bottom = otherBottom;
                if (otherBottom > ballBottom) {
                    bottom = ballBottom;
                }
                if (top < bottom) {
                    ballBody.handleEvent(ballBody, 101, body, 0);
                    body.handleEvent(body, 101, ballBody, 0);
                }
            }
        }
        // step back along the ball's movement to catch contacts skipped within a frame
        for (int step = 1 << shift; step > 0; step--) {
            ballLeft -= stepX;
            ballRight -= stepX;
            ballTop -= stepY;
            ballBottom -= stepY;
            ballNear -= stepZ;
            ballFar -= stepZ;
            int left = otherLeft;
            if (otherLeft < ballLeft) {
                left = ballLeft;
            }
            int right = otherRight;
            if (otherRight > ballRight) {
                right = ballRight;
            }
            if (left < right) {
                int top = otherTop;
                if (otherTop < ballTop) {
                    top = ballTop;
                }
                int bottom = otherBottom;
                if (otherBottom > ballBottom) {
                    bottom = ballBottom;
                }
                if (top < bottom) {
                    int near = otherNear;
                    if (otherNear < ballNear) {
                        near = ballNear;
                    }
                    int far = otherFar;
                    if (otherFar > ballFar) {
                        far = ballFar;
                    }
                    if (near < far) {
                        ballBody.handleEvent(ballBody, 101, body, 0);
                        body.handleEvent(body, 101, ballBody, 0);
                        if (focusPlayer != null) {
                            ballMoveSq = AppNFL2006.pow(ballBody.deltaX, 2) + AppNFL2006.pow(ballBody.deltaY, 2) + AppNFL2006.pow(ballBody.deltaZ, 2);
                        }
                        return;
                    }
                }
            }
        }
        // The low three bits of each delta are tried as one last offset from where the walk ended.
        int restX = ballBody.deltaX & 7;
        int restY = ballBody.deltaY & 7;
        int restZ = ballBody.deltaZ & 7;
        if (restX != 0 || restY != 0 || restZ != 0) {
            int shiftedLeft = ballLeft - restX;
            int shiftedRight = ballRight - restX;
            int shiftedTop = ballTop - restY;
            int shiftedBottom = ballBottom - restY;
            int shiftedNear = ballNear - restZ;
            int shiftedFar = ballFar - restZ;
            int left = otherLeft;
            if (otherLeft < shiftedLeft) {
                left = shiftedLeft;
            }
            int right = otherRight;
            if (otherRight > shiftedRight) {
                right = shiftedRight;
            }
            if (left < right) {
                int top = otherTop;
                if (otherTop < shiftedTop) {
                    top = shiftedTop;
                }
                int bottom = otherBottom;
                if (otherBottom > shiftedBottom) {
                    bottom = shiftedBottom;
                }
                if (top < bottom) {
                    int near = otherNear;
                    if (otherNear < shiftedNear) {
                        near = shiftedNear;
                    }
                    int far = otherFar;
                    if (otherFar > shiftedFar) {
                        far = shiftedFar;
                    }
                    if (near < far) {
                        ballBody.handleEvent(ballBody, 101, body, 0);
                        body.handleEvent(body, 101, ballBody, 0);
                        if (focusPlayer != null) {
                            ballMoveSq = AppNFL2006.pow(ballBody.deltaX, 2) + AppNFL2006.pow(ballBody.deltaY, 2) + AppNFL2006.pow(ballBody.deltaZ, 2);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Contact pass for the frame, skipped with bit 0x40. It computes ballMoveSq and tests every
     * away player against every home player in x and y, sending event 101 to both on overlap.
     * While the ball is loose it also tests it against away player i and home player i. It returns
     * true whenever it runs.
     */
    public final boolean intersects(GameObject sender) {
        Team away = awayTeam;
        Team home = homeTeam;
        if ((flags & 0x40) != 0) {
            return false;
        }
        ballMoveSq = AppNFL2006.pow(ball.deltaX, 2) + AppNFL2006.pow(ball.deltaY, 2) + AppNFL2006.pow(ball.deltaZ, 2);
        for (int awayIndex = away.playerCount - 1; awayIndex >= 0; awayIndex--) {
            MovingBody awayBody = away.players[awayIndex];
            int awayLeft = awayBody.hitboxBounds[0];
            int awayRight = awayBody.hitboxBounds[2];
            int awayTop = awayBody.hitboxBounds[1];
            int awayBottom = awayBody.hitboxBounds[3];
            for (int homeIndex = home.playerCount - 1; homeIndex >= 0; homeIndex--) {
                MovingBody homeBody = home.players[homeIndex];
                int left;
                if ((left = homeBody.hitboxBounds[0]) < awayLeft) {
                    left = awayLeft;
                }
                int right;
                if ((right = homeBody.hitboxBounds[2]) > awayRight) {
                    right = awayRight;
                }
                if (left < right) {
                    int top;
                    if ((top = homeBody.hitboxBounds[1]) < awayTop) {
                        top = awayTop;
                    }
                    int bottom;
                    if ((bottom = homeBody.hitboxBounds[3]) > awayBottom) {
                        bottom = awayBottom;
                    }
                    if (top < bottom) {
                        awayBody.handleEvent(awayBody, 101, homeBody, 0);
                        homeBody.handleEvent(homeBody, 101, awayBody, 0);
                    }
                }
            }
            if (focusPlayer == null) {
                checkBallCollision(awayBody);
            }
            if (focusPlayer == null) {
                checkBallCollision(home.players[awayIndex]);
            }
        }
        return true;
    }

    public final void pruneChildren() {
        super.pruneChildren();
    }

    /**
     * Returns the best player index from topRated and playScore, with bit 31 set when it is a home
     * player. Equal ratings go to home unless home trails on score; the argument is not read.
     */
    public final int pickStarPlayer(int unusedArg) {
        int homeBest = homeTeam.topRated(1);
        int homeRating = homeTeam.playScore(homeBest);
        int awayBest = awayTeam.topRated(1);
        int awayRating = awayTeam.playScore(awayBest);
        if (homeRating > awayRating) {
            return homeBest | 0x80000000;
        }
        if (homeRating < awayRating) {
            return awayBest;
        }
        if (homeTeam.score < awayTeam.score) {
            return awayBest;
        }
        return homeBest | 0x80000000;
    }

    /**
     * Refills playClock only when it is at or below 0, with 2, 5, 10 or 15 minutes for settings[3]
     * 0 to 3; 10 minutes is 600 << 12 = 2457600. Other settings give 0.
     */
    public final void resetClock() {
        AppNFL2006 app = AppNFL2006.instance;
        int minutes = 0;
        if (playClock <= 0) {
            switch (app.settings[3]) {
                case 0:
                    minutes = 2;
                    break;
                case 1:
                    minutes = 5;
                    break;
                case 2:
                    minutes = 10;
                    break;
                case 3:
                    minutes = 15;
                    break;
                default:
                    break;
            }
            playClock = minutes * 60 << 12;
        }
    }

    /**
     * A ball still at height 40960 or more sets 0x100000 and phase 13 (phase 11 stays as it is),
     * and the play then ends.
     */
    public final void endKick() {
        if (ball.posZ >= 40960) {
            flags |= 0x100000;
            if (playPhase != 11) {
                playPhase = 13;
            }
        }
        setPlayState(1048576);
    }

    /**
     * During live play or flight, records the dead-ball spot in throwY, moved half a body forward
     * in the holder's direction for frame groups 2 and 3. It then stops the clock and ends the
     * play.
     */
    public final void markBallDead() {
        if (state == 32 || state == 262144) {
            flags |= 0x4000;
            throwY = ball.posY;
            if (focusPlayer != null && (focusPlayer.frameIndex >> 3 == 2 || focusPlayer.frameIndex >> 3 == 3)) {
                if ((focusPlayer.team.flags & 0x20) != 0) {
                    throwY -= focusPlayer.sizeY >> 1;
                } else {
                    throwY += focusPlayer.sizeY >> 1;
                }
            }
            flags &= ~0x80;
            setPlayState(1048576);
        }
    }

    /**
     * Settles a finished play and restarts. It resolves penalties, sets bit 0x200000 or 0x400000
     * from where the holder or ball stopped, records stats, moves the spot, and advances playPhase
     * or changes sides. It then plays the result sound, updates the panel, clears per-play bits,
     * and enters state 8, or state 16 as a kick setup for phases 9 and 10.
     */
    public final void endPlay() {
        AppNFL2006 app = AppNFL2006.instance;
        Team team = (homeTeam.flags & 0x100) != 0 ? homeTeam : awayTeam;
        savedClock = playClock;
        // A ball dropped by event 1013 gets its last holder back for the checks below.
        if (focusPlayer == null && lastFocus != null) {
            handleEvent(this, 30000, lastFocus, 0);
            lastFocus = null;
        }
        homeTeam.handleEvent(homeTeam, 1010, null, 0);
        awayTeam.handleEvent(awayTeam, 1010, null, 0);
        homeTeam.flags &= ~0x40;
        awayTeam.flags &= ~0x40;
        if (app.settings[5] != 0) {
            playTimer = 167935;
            app.clockPanel.cursorSlot.flags |= 2;
        }
        // Phase 15, a timeout, skips all play settlement.
        if (playPhase != 15) {
            timeoutCalled = false;
            app.ticker.recycleAll();
            // Queued penalties are resolved first (menu 24 has already enforced or declined its
            // own), by decidePenalty. team is re-read because enforcement can change possession.
            if (penaltyCount > 0) {
                applyPenalty(decidePenalty());
                team = (homeTeam.flags & 0x100) != 0 ? homeTeam : awayTeam;
            }
            // Bit 0x1000000 means a penalty was enforced, so scoring and stats are skipped for
            // this play.
            if ((flags & 0x1000000) == 0) {
                // A holder who ends in its own end zone: for the 0x20 side at y 3080192 or more
                // (either bound in frame group 2), for the other side at 458752 or less. It sets
                // 0x400000 when bits 0x20000 or 0x2000000 are set, else 0x200000.
                if (focusPlayer != null) {
                    int scored = 0;
                    if (playPhase != 11) {
                        if ((focusPlayer.team.flags & 0x20) != 0 && focusPlayer.frameIndex >> 3 == 2) {
                            if (focusPlayer.bounds[3] >= 3080192 || focusPlayer.bounds[1] >= 3080192) {
                                scored = 1;
                            }
                        } else if ((focusPlayer.team.flags & 0x20) != 0) {
                            if (focusPlayer.posY >= 3080192) {
                                scored = 1;
                            }
                        } else if (focusPlayer.frameIndex >> 3 == 2) {
                            if (focusPlayer.bounds[3] <= 458752 || focusPlayer.bounds[1] <= 458752) {
                                scored = 1;
                            }
                        } else if (focusPlayer.posY <= 458752) {
                            scored = 1;
                        }
                    }
                    if (scored != 0) {
                        if ((flags & 0x2020000) != 0) {
                            flags |= 0x400000;
                        } else {
                            flags |= 0x200000;
                        }
                    }
                } else if ((flags & 0x4000) != 0
                        && ((flags & 0x10800) == 0 || (flags & 0x2000) != 0 && playPhase != 11)) {
                    // Ball between a goal line and an end line, without 0x800: 0x400000 when bit
                    // 0x2000000 is set or the play is category 16, else 0x200000 unless 0x10000 is
                    // still set. Past an end line: 0x400000 with bits 0x2000 or 0x2000000, else
                    // 0x200000.
                    if (ball.posY <= 458752 && ball.posY >= 196608 || ball.posY >= 3080192 && ball.posY <= 3342336) {
                        if ((flags & 0x800) == 0) {
                            if ((flags & 0x2000000) == 0 && AppNFL2006.getPlayCategory(team.currentPlay) != 16) {
                                if ((flags & 0x10000) == 0) {
                                    flags |= 0x200000;
                                }
                            } else {
                                flags |= 0x400000;
                            }
                        }
                    } else if (ball.posY <= 196608 || ball.posY >= 3342336) {
                        if ((flags & 0x2002000) != 0) {
                            flags |= 0x400000;
                        } else {
                            flags |= 0x200000;
                        }
                    }
                    // A dead ball from a category 16 play outside a kick setup hands the ball over
                    // unless 0x200000 was set.
                    if ((flags & 0x1000) == 0 && AppNFL2006.getPlayCategory(team.currentPlay) == 16 && (flags & 0x200000) == 0) {
                        changePossession();
                        team = team.opponent;
                    }
                }
                if ((flags & 0x40) == 0) {
                    recordStats();
                }
            } else {
                throwIndicator.flags &= ~2;
            }
            // Kick-setup follow-up while snapCount is non-zero, measured in yards from the spot to
            // throwY or the ball. With no holder, the kicking side gets a type 8 entry. On the
            // first try under 20 yards that means 5 yards and a new kick. Otherwise it is yards
            // minus 30 (at least 0), a spot 30 yards on (786420) or at the ball, and a change of
            // sides.
            if ((flags & 0x1000) != 0 && snapCount != 0) {
                int yards;
                if ((flags & 0x4000) != 0) {
                    yards = AppNFL2006.fixedDiv(AppNFL2006.abs(ballPosition[1] - throwY), 26214) >> 12;
                } else {
                    yards = AppNFL2006.fixedDiv(AppNFL2006.abs(ballPosition[1] - ball.posY), 26214) >> 12;
                }
                if (focusPlayer == null) {
                    penaltyTeams[0] = team;
                    this.penaltyTypes[0] = 8;
                    if (yards < 20 && snapCount < 2) {
                        penaltyYards[0] = 5;
                        setupKick();
                    } else {
                        penaltyYards[0] = yards - 30;
                        if (penaltyYards[0] < 0) {
                            penaltyYards[0] = 0;
                        }
                        if (yards > 30) {
                            if ((passTarget.team.flags & 0x20) != 0) {
                                ballPosition[1] -= 786420;
                            } else {
                                ballPosition[1] += 786420;
                            }
                        } else {
                            ballPosition[0] = ball.posX;
                            ballPosition[1] = ball.posY;
                            ballPosition[2] = 0;
                        }
                        changePossession();
                    }
                    penaltyTeams[0].matchStats[0][4]++;
                    penaltyTeams[0].matchStats[0][5] += penaltyYards[0];
                    byte[] message = penaltyMessage(false);
                    if (app.ticker != null) {
                        app.ticker.handleEvent(app.ticker, 150, message, 0);
                    }
                } else if (focusPlayer.team == passTarget.team) {
                    if (yards < 10 && snapCount < 2) {
                        setupKick();
                    } else {
                        ballPosition[0] = ball.posX;
                        ballPosition[1] = ball.posY;
                        ballPosition[2] = 0;
                        snapCount = 0;
                        if (yards < 10) {
                            changePossession();
                        }
                    }
                    handleEvent(this, 30000, null, 0);
                    ball.flags |= 2;
                }
                team = (homeTeam.flags & 0x100) != 0 ? homeTeam : awayTeam;
            } else if ((flags & 0x800) != 0 && playPhase != 11 && interceptor == null) {
                if ((flags & 0x1000000) == 0) {
                    if ((flags & 0x100000) == 0) {
                        playPhase = 11;
                        changePossession();
                    }
                    playPhase = 13;
                }
            } else if ((flags & 0x10000) == 0 && (flags & 0x1000000) == 0) {
                if (focusPlayer != null) {
                    focusPlayer.handleOutOfBounds();
                }
                if ((flags & 0x80000) == 0) {
                    if ((flags & 0x4000) != 0) {
                        ballPosition[0] = ball.posX;
                        ballPosition[1] = throwY;
                        ballPosition[2] = 0;
                    } else if (focusPlayer != null && (focusPlayer.frameIndex >> 3 == 2 || focusPlayer.frameIndex >> 3 == 3)) {
                        int[] rect = focusPlayer.bounds;
                        ballPosition[0] = ball.posX;
                        ballPosition[1] = rect[1] + (rect[3] - rect[1] >> 2);
                        ballPosition[2] = 0;
                    } else {
                        ballPosition[0] = ball.posX;
                        ballPosition[1] = ball.posY;
                        ballPosition[2] = 0;
                    }
                }
                if (forceRefresh) {
                    changePossession();
                    team = (homeTeam.flags & 0x100) != 0 ? homeTeam : awayTeam;
                }
            } else {
                flags &= ~0x10080;
            }
            // Bit 0x400000 places the ball mid-field 20 yards from the own line of the side with
            // the ball (983032 or 2555912) at phase 0.
            if ((flags & 0x400000) != 0) {
                int touchbackY;
                if ((team.flags & 0x20) != 0) {
                    touchbackY = 2555912;
                } else {
                    touchbackY = 983032;
                }
                ball.setPosition(hudPanel.sizeX >> 1, touchbackY, 0);
                ballPosition[0] = ball.posX;
                ballPosition[1] = ball.posY;
                ballPosition[2] = 0;
                playPhase = 0;
                flags &= ~0x10080;
            }
            // The spot's x is kept in 790528..974848.
            if (ballPosition[0] < 790528) {
                ballPosition[0] = 790528;
            } else if (ballPosition[0] > 974848) {
                ballPosition[0] = 974848;
            }
            // After a bit-0x800 play the spot is the release point, but at least 20 yards out from
            // the own line of the side with the ball.
            if ((flags & 0x800) != 0 && (flags & 0x100000) == 0 && (flags & 0x1000000) == 0) {
                if ((team.flags & 0x20) == 0 && releaseY < 983032) {
                    ballPosition[1] = 983032;
                } else if ((team.flags & 0x20) != 0 && releaseY > 2555912) {
                    ballPosition[1] = 2555912;
                } else {
                    ballPosition[1] = releaseY;
                }
            }
            // Reaching lineOfScrimmage in the playing direction sets phase 0 and counts
            // matchStats[0][3].
            if (canAdvance && playPhase >= 1 && playPhase <= 4) {
                if ((team.flags & 0x20) != 0) {
                    if (ballPosition[1] <= lineOfScrimmage) {
                        playPhase = 0;
                    }
                } else if (ballPosition[1] >= lineOfScrimmage) {
                    playPhase = 0;
                }
                if (playPhase == 0) {
                    team.matchStats[0][3]++;
                }
            }
            if ((flags & 0x2000) != 0) {
                flags &= ~0x80;
            }
        }
        // Sound 14 plays for ordinary phases, and 13 for phases 11 and 14 unless a bit-0x800 play
        // failed. Phases 12 and 13 play 8. Sound 1 is added when home has the ball. In phases 12
        // and 13 from period 5 on, unequal scores end the game.
        if (playPhase != 12 && playPhase != 13) {
            if (playPhase != 11 && playPhase != 14) {
                playSound(14);
            } else if ((flags & 0x800) == 0 || (flags & 0x100000) != 0 || playPhase == 14) {
                playSound(13);
                if (team == homeTeam) {
                    playSound(1);
                }
            }
        } else if ((flags & 0x800) == 0 || (flags & 0x100000) != 0) {
            playSound(8);
            if (team == homeTeam) {
                playSound(1);
            }
            if (period >= 5 && homeTeam.score != awayTeam.score) {
                endGame();
            }
        }
        phaseDone: {
            if (canAdvance) {
                switch (playPhase) {
                    case 0:
                        break;
                    case 9:
                    case 10:
                        if (snapCount != 0) {
                            break phaseDone;
                        }
                        // fall through
                    case 13:
                        if ((flags & 0x800) != 0) {
                            if ((flags & 0x1000000) == 0) {
                                flags &= ~0x800;
                                if ((flags & 0x100000) != 0) {
                                    setupKick();
                                } else {
                                    changePossession();
                                    team = team.opponent;
                                }
                            }
                            if (playPhase != 0) {
                                break phaseDone;
                            }
                        }
                        break;
                    case 11:
                        if ((flags & 0x1000000) == 0) {
                            setupKick();
                        }
                        break phaseDone;
                    case 12:
                        playPhase = 11;
                        ballPosition[0] = sizeX >> 1;
                        if ((team.flags & 0x20) != 0) {
                            ballPosition[1] = 511180;
                        } else {
                            ballPosition[1] = 3027764;
                        }
                        flags &= ~0x80;
                        if (period > 4) {
                            setPlayState(524288);
                        }
                        break phaseDone;
                    case 14:
                        playPhase = 9;
                        if (period > 4) {
                            setPlayState(524288);
                            break phaseDone;
                        }
                        setupKick();
                        break phaseDone;
                    case 15:
                        flags &= ~0x10080;
                        playPhase = lastPhase;
                        playTimer = 106495;
                        break phaseDone;
                    default:
                        if ((flags & 0x1000000) == 0) {
                            playPhase++;
                            if (playPhase > 4) {
                                changePossession();
                                playPhase = 1;
                                team = team.opponent;
                                if ((team.flags & 0x20) != 0) {
                                    lineOfScrimmage = ballPosition[1] - 262140;
                                } else {
                                    lineOfScrimmage = ballPosition[1] + 262140;
                                }
                            }
                        }
                        break phaseDone;
                }
                playPhase = 1;
                if ((team.flags & 0x20) != 0) {
                    lineOfScrimmage = ballPosition[1] - 262140;
                } else {
                    lineOfScrimmage = ballPosition[1] + 262140;
                }
            } else {
                canAdvance = true;
            }
        }
        // Panel text: the phase and yards to go, with 149 when the gap reaches the goal and 148
        // when it is zero. Outside phases 1 to 4 the indicators are hidden instead.
        if (playPhase >= 1 && playPhase <= 4) {
            int toGo = AppNFL2006.fixedDiv(AppNFL2006.abs(ballPosition[1] - lineOfScrimmage), 26214) >> 12;
            int toGoal;
            if ((team.flags & 0x20) != 0) {
                toGoal = AppNFL2006.fixedDiv(AppNFL2006.abs(ballPosition[1] - 458752), 26214) >> 12;
            } else {
                toGoal = AppNFL2006.fixedDiv(AppNFL2006.abs(3080192 - ballPosition[1]), 26214) >> 12;
            }
            app.clockPanel.flags |= 0x80;
            if (toGo >= toGoal) {
                toGo = 149;
            } else if (toGo == 0) {
                toGo = 148;
            } else {
                app.clockPanel.flags &= ~0x80;
            }
            app.clockPanel.setTextId(playPhase, toGo);
        } else {
            app.clockPanel.primaryIndicator.flags &= ~2;
            app.clockPanel.secondaryIndicator.flags &= ~2;
            app.clockPanel.tertiaryIndicator.flags &= ~2;
        }
        if (lineOfScrimmage > 3080192) {
            lineOfScrimmage = 3080192;
        }
        if (lineOfScrimmage < 458752) {
            lineOfScrimmage = 458752;
        }
        // Bits 0x1000, 0x20000 or 0x40000 stop the clock. The masks then keep only bits below
        // 0x800 other than 0x40 and 0x200, plus 0x4000000 and the top four bits.
        if ((flags & 0x61000) != 0) {
            flags &= ~0x80;
        }
        flags &= 0xf40007ff;
        flags &= ~0x240;
        if (playPhase != 15) {
            lastPhase = playPhase;
        }
        // A finished game stays where it is. Otherwise phases 9 and 10 re-enter a kick setup in
        // state 16, and all other phases go to play selection.
        if (!gameEnded) {
            if (playPhase != 9 && playPhase != 10) {
                setPlayState(8);
            } else {
                flags |= 0x1000;
                setPlayState(16);
            }
        }
        forceRefresh = false;
        penaltySpotY = -1;
    }

    /**
     * Swaps bit 0x100 between the teams, except in phase 11. Unless the old play was category 16,
     * it marks how the ball changed: 0x20000 while a throw is in flight, 0x40000 with a holder
     * outside 0x1000 and 0x2000 plays. It starts phase 0, resets snapCount and playTimer, and
     * stops the clock except in 0x2000 plays. In roster mode it opens the review state.
     */
    public final void changePossession() {
        AppNFL2006 app = AppNFL2006.instance;
        if (playPhase == 11) {
            return;
        }
        Team previousOffense;
        if ((homeTeam.flags & 0x100) != 0) {
            homeTeam.flags &= ~0x100;
            awayTeam.flags |= 0x100;
            previousOffense = homeTeam;
        } else {
            awayTeam.flags &= ~0x100;
            homeTeam.flags |= 0x100;
            previousOffense = awayTeam;
        }
        if (AppNFL2006.getPlayCategory(previousOffense.currentPlay) != 16) {
            if ((flags & 0x10000) != 0) {
                flags |= 0x20000;
            } else if (focusPlayer != null && (flags & 0x3000) == 0) {
                flags |= 0x40000;
            }
        }
        playPhase = 0;
        snapCount = 0;
        if ((flags & 0x3800) == 0) {
            flags &= 0xfdffffff;
        }
        if ((flags & 0x2000) == 0) {
            flags &= ~0x80;
        }
        if (app.rosterMode) {
            setPlayState(2097152);
        }
        playTimer = 106495;
    }

    /**
     * Puts the ball at the kick spot for the side with the ball: 20 yards from its own line in
     * phase 9, else 30, minus 5 per earlier setup. For example, phase 9 with snapCount 0 for the
     * 0x20 side gives 3080192 - 20 * 26214 = 2555912. It sets bit 0x1000 and stops the clock,
     * selects kick slots, and sets phase 10. With an empty clock the play is ended first.
     */
    public final void setupKick() {
        AppNFL2006 app = AppNFL2006.instance;
        Team team = (homeTeam.flags & 0x100) != 0 ? homeTeam : awayTeam;
        if (playClock == 0) {
            setPlayState(1048576);
        }
        int yardLine;
        if (playPhase == 9) {
            yardLine = 20 - 5 * snapCount;
        } else {
            yardLine = 30 - 5 * snapCount;
        }
        ballPosition[0] = sizeX >> 1;
        if ((team.flags & 0x20) != 0) {
            ballPosition[1] = 3080192 - yardLine * 26214;
        } else {
            ballPosition[1] = 458752 + yardLine * 26214;
        }
        ball.setPosition(ballPosition[0], ballPosition[1], 0);
        ball.flags |= 2;
        handleEvent(this, 30000, null, 0);
        flags |= 0x1000;
        flags &= ~0x80;
        ball.velX = 0;
        ball.velY = 0;
        ball.velZ = 0;
        ball.linked = null;
        if (app.mActivatingSprite != this) {
            app.clockPanel.primaryIndicator.flags &= ~2;
            app.clockPanel.secondaryIndicator.flags &= ~2;
            app.clockPanel.tertiaryIndicator.flags &= ~2;
            app.clockPanel.cursorSlot.flags &= ~2;
        }
        // The side with the ball takes play slot 14, and the other side slot 29.
        if ((homeTeam.flags & 0x100) != 0) {
            homeTeam.selectPlay(homeTeam.playSlots[14], false);
            awayTeam.selectPlay(awayTeam.playSlots[29], false);
        } else {
            awayTeam.selectPlay(awayTeam.playSlots[14], false);
            homeTeam.selectPlay(homeTeam.playSlots[29], false);
        }
        if (!suppressPlayFlag) {
            awayTeam.handleEvent(awayTeam, 1002, null, 0);
            homeTeam.handleEvent(homeTeam, 1002, null, 0);
            handleEvent(this, 10003, null, 0);
        } else {
            suppressPlayFlag = false;
        }
        snapCount++;
        // Bit 0x400 on the 0x20 side tells saveGame which side was kicking.
        if ((team.flags & 0x20) != 0) {
            team.flags |= 0x400;
        }
        playPhase = 10;
    }

    /**
     * Works once per play and only with ticks left. It spends one tick, posts text 134 with the
     * team name, and sets phase 15 before ending the play, so endPlay later restores lastPhase.
     */
    public final void callTimeout(Team team) {
        if (!timeoutCalled && team.ticks > 0) {
            timeoutCalled = true;
            team.ticks--;
            AppNFL2006 app = AppNFL2006.instance;
            byte[] message = AppNFL2006.formatText(134, team.teamName, '%');
            app.ticker.handleEvent(app.ticker, 150, message, 0);
            playPhase = 15;
            setPlayState(1048576);
        }
    }

    /**
     * Writes three records: a 4-byte header holding 1, the two team ids, and the compressed state
     * block. Records start at 1 for normal play, 4 in roster mode and 7 in season mode, so each
     * mode keeps its own slot. Record store exceptions are swallowed, and 0 is returned.
     */
    public final int saveGame() {
        AppNFL2006 app = AppNFL2006.instance;
        RecordStore store = null;
        byte[] data = new byte[1852];
        byte[] header = new byte[4];
        byte[] spare = new byte[4];
        byte[] teamIds = new byte[8];
        int kicking = (flags & 0x1000) != 0 ? 1 : 0;
        AppNFL2006.writeInt(1, header, 0);
        AppNFL2006.writeInt(0, spare, 0);
        AppNFL2006.writeInt(homeTeamId, teamIds, 0);
        AppNFL2006.writeInt(awayTeamId, teamIds, 4);
        // The pending-penalty bit is read before the flags are masked. The mask to 0x840017ff also
        // stays on the live flags.
        int penaltyPending = (flags & 0x10000000) != 0 ? 1 : 0;
        flags &= 0x840017ff;
        // Layout: ints at 0 flags, 4 and 8 the spot, 12 lineOfScrimmage, 16 phase, 20 period, 24
        // savedClock, 28 to 48 the first penalty (team code 2 for home, 1 for away), and 52
        // hasSavedPlaybook. The teams follow from 59.
        AppNFL2006.writeInt(flags, data, 0);
        AppNFL2006.writeInt(ballPosition[0], data, 4);
        AppNFL2006.writeInt(ballPosition[1], data, 8);
        AppNFL2006.writeInt(lineOfScrimmage, data, 12);
        AppNFL2006.writeInt(playPhase, data, 16);
        AppNFL2006.writeInt(period, data, 20);
        AppNFL2006.writeInt(savedClock, data, 24);
        if (penaltyPending != 0) {
            AppNFL2006.writeInt(penaltyCount, data, 28);
            int teamCode = 0;
            if (penaltyTeams[0] == homeTeam) {
                teamCode = 2;
            } else if (penaltyTeams[0] == awayTeam) {
                teamCode = 1;
            }
            AppNFL2006.writeInt(teamCode, data, 32);
            AppNFL2006.writeInt(penaltyTypes[0], data, 36);
            AppNFL2006.writeInt(penaltyYards[0], data, 40);
            AppNFL2006.writeInt(penaltyX[0], data, 44);
            AppNFL2006.writeInt(penaltyY[0], data, 48);
        } else {
            AppNFL2006.writeInt(0, data, 28);
            AppNFL2006.writeInt(0, data, 32);
            AppNFL2006.writeInt(0, data, 36);
            AppNFL2006.writeInt(0, data, 40);
            AppNFL2006.writeInt(0, data, 44);
            AppNFL2006.writeInt(0, data, 48);
        }
        int extended = 0;
        if (hasSavedPlaybook) {
            extended = 1;
        }
        AppNFL2006.writeInt(extended, data, 52);
        // In a kick setup, the side marked 0x400, or else the side without 0x20, gets 0x100 before
        // the teams are written.
        if (kicking != 0) {
            Team team = (homeTeam.flags & 0x20) != 0 ? awayTeam : homeTeam;
            if ((team.opponent.flags & 0x400) != 0) {
                team = team.opponent;
            }
            team.flags |= 0x100;
            team.opponent.flags &= ~0x100;
        }
        int offset = homeTeam.writeTo(data, 59);
        int length = awayTeam.writeTo(data, offset);
        length++;
        int record = 1;
        if (app.rosterMode) {
            record = 4;
        } else if (app.seasonMode) {
            record = 7;
        }
        try {
            store = RecordStore.openRecordStore("savegame.sav", true);
        } catch (Exception ex) {}
        if (store != null) {
            byte[] packed = AppNFL2006.compress(data, length);
            // The compressed length is read little-endian from bytes 2 and 3 of the packed block.
            int packedLength = (packed[2] & 0xff) << 0 | (packed[3] & 0xff) << 8;
            try {
                store.setRecord(record, header, 0, 4);
                record++;
                store.setRecord(record, teamIds, 0, 8);
                record++;
                store.setRecord(record, packed, 0, packedLength);
            } catch (Exception ex) {}
            try {
                store.closeRecordStore();
            } catch (Exception ex) {}
        }
        return 0;
    }

    /**
     * Reads the third record of the mode's slot (3, 6 or 9), decompresses it and reads both teams.
     * It then walks back four bytes at a time, reading the ints in the reverse of saveGame's order
     * and ending with flags, which replace the current flags entirely. The saved savedClock
     * becomes playClock.
     */
    public final void loadGame() {
        AppNFL2006 app = AppNFL2006.instance;
        RecordStore store = null;
        byte[] data = new byte[1852];
        try {
            store = RecordStore.openRecordStore("savegame.sav", false);
        } catch (Exception ex) {}
        int record = 3;
        if (app.rosterMode) {
            record = 6;
        } else if (app.seasonMode) {
            record = 9;
        }
        try {
            store.getRecord(record, data, 0);
        } catch (Exception ex) {}
        try {
            store.closeRecordStore();
        } catch (Exception ex) {}
        byte[] unpacked = AppNFL2006.decompress(data);
        int length = (data[0] & 0xff) << 0 | (data[1] & 0xff) << 8;
        int awayEnd = awayTeam.readFrom(unpacked, length);
        int offset = homeTeam.readFrom(unpacked, awayEnd);
        offset -= 4;
        hasSavedPlaybook = AppNFL2006.readInt(unpacked, offset - 4) == 1;
        offset -= 4;
        penaltyY[0] = AppNFL2006.readInt(unpacked, offset - 4);
        offset -= 4;
        penaltyX[0] = AppNFL2006.readInt(unpacked, offset - 4);
        offset -= 4;
        penaltyYards[0] = AppNFL2006.readInt(unpacked, offset - 4);
        offset -= 4;
        penaltyTypes[0] = AppNFL2006.readInt(unpacked, offset - 4);
        offset -= 4;
        int teamCode;
        if ((teamCode = AppNFL2006.readInt(unpacked, offset - 4)) == 1) {
            penaltyTeams[0] = awayTeam;
        } else if (teamCode == 2) {
            penaltyTeams[0] = homeTeam;
        }
        offset -= 4;
        penaltyCount = AppNFL2006.readInt(unpacked, offset - 4);
        offset -= 4;
        playClock = AppNFL2006.readInt(unpacked, offset - 4);
        offset -= 4;
        period = AppNFL2006.readInt(unpacked, offset - 4);
        offset -= 4;
        playPhase = AppNFL2006.readInt(unpacked, offset - 4);
        offset -= 4;
        lineOfScrimmage = AppNFL2006.readInt(unpacked, offset - 4);
        offset -= 4;
        ballPosition[1] = AppNFL2006.readInt(unpacked, offset - 4);
        offset -= 4;
        ballPosition[0] = AppNFL2006.readInt(unpacked, offset - 4);
        offset -= 4;
        int savedFlags = AppNFL2006.readInt(unpacked, offset - 4);
        flags &= 0;
        flags |= savedFlags;
    }

    /**
     * Tests the ball and each player of the side with the ball against the field layer.
     */
    public final void layerObjects(int delta) {
        Team team = (homeTeam.flags & 0x100) != 0 ? homeTeam : awayTeam;
        if (ball != null) {
            hudPanel.intersects(ball);
        }
        for (int index = 0; index < team.playerCount; index++) {
            hudPanel.intersects(team.players[index]);
        }
    }

    /**
     * Ground bounce for a loose ball. A mostly horizontal ball keeps half its ground speed and
     * three quarters of its vertical speed, reversed. A mostly vertical one gets random signs and
     * a random scale below one on each axis. All speeds are then clamped to ±204800.
     */
    public final void bounceBall() {
        AppNFL2006 app = AppNFL2006.instance;
        int signX = 0;
        int signY = 0;
        if (AppNFL2006.fixedMul(ball.velX, ball.velX) + AppNFL2006.fixedMul(ball.velY, ball.velY) > AppNFL2006.fixedMul(ball.velZ, ball.velZ)) {
            ball.velX = AppNFL2006.fixedMul(ball.velX, 2048);
            ball.velY = AppNFL2006.fixedMul(ball.velY, 2048);
            ball.velZ = -AppNFL2006.fixedMul(ball.velZ, 3072);
        } else {
            switch (app.random.nextInt() & 3) {
                case 0:
                    signX = 1;
                    signY = 1;
                    break;
                case 1:
                    signX = -1;
                    signY = 1;
                    break;
                case 2:
                    signX = -1;
                    signY = -1;
                    break;
                case 3:
                    signX = 1;
                    signY = -1;
                    break;
                default:
                    break;
            }
            int factorX = app.random.nextInt() & 0xfff;
            ball.velX = AppNFL2006.fixedMul(ball.velX, factorX) * signX;
            int factorY = app.random.nextInt() & 0xfff;
            ball.velY = AppNFL2006.fixedMul(ball.velY, factorY) * signY;
            int factorZ = app.random.nextInt() & 0xfff;
            ball.velZ = -AppNFL2006.fixedMul(ball.velZ, factorZ);
        }
        if (ball.velX > 204800) {
            ball.velX = 204800;
        }
        if (ball.velY > 204800) {
            ball.velY = 204800;
        }
        if (ball.velZ > 204800) {
            ball.velZ = 204800;
        }
        if (ball.velX < -204800) {
            ball.velX = -204800;
        }
        if (ball.velY < -204800) {
            ball.velY = -204800;
        }
        if (ball.velZ < -204800) {
            ball.velZ = -204800;
        }
    }

    /**
     * Posts the play's commentary to the ticker through event 150. It sends a headline for bit
     * 0x80000, 0x200000 or a change of sides, then a yardage line chosen by play category, flags
     * and the sign of yards, then a tackle line. Text ids take names and numbers in order at each
     * '%' marker, and each intermediate buffer is freed once substituted.
     */
    public final void reportPlay(int yards, int returnYards) {
        AppNFL2006 app = AppNFL2006.instance;
        ScrollingTrack ticker = app.ticker;
        byte[] message = null;
        Team receiverTeam = receiverTarget.team;
        if ((flags & 0x80000) != 0) {
            if (playPhase != 11) {
                ticker.handleEvent(ticker, 150, null, 13);
                showBanner(13, 5, app.getFont());
            } else {
                ticker.handleEvent(ticker, 150, null, 50);
                showBanner(50, 5, app.getFont());
            }
        } else if ((flags & 0x200000) != 0) {
            ticker.handleEvent(ticker, 150, null, 38);
        } else if ((flags & 0x40000) != 0 && interceptor != null && receiverTarget != null) {
            byte[] partial = AppNFL2006.formatText(451, receiverTarget.team.playData.extraData[receiverTarget.slot], '%');
            byte[] text = AppNFL2006.substitute(partial, interceptor.team.playData.extraData[interceptor.slot], '%');
            AppNFL2006.freeBuffer(partial);
            ticker.handleEvent(ticker, 150, text, 0);
            message = null;
        }
        if ((flags & 0x800000) == 0) {
            // Throw-style report when the play is category 16, or when it is not 32 and a
            // different passTarget exists. Category 64 reports the catch, and other categories
            // report kick results.
            if (AppNFL2006.getPlayCategory(receiverTeam.currentPlay) != 32 && passTarget != receiverTarget && passTarget != null || AppNFL2006.getPlayCategory(receiverTeam.currentPlay) == 16) {
                if (AppNFL2006.getPlayCategory(receiverTeam.currentPlay) == 64) {
                    if ((flags & 0x40000) != 0) {
                        // After a change of sides, yards are measured from the return start,
                        // clamped to the goal lines, to the ball.
                        yards = AppNFL2006.min(3080192, AppNFL2006.max(458752, returnStartY)) - ball.posY >> 12;
                    }
                    if ((flags & 0x10000) != 0) {
                        if (passTarget != null) {
                            byte[] partial = AppNFL2006.formatText(22, passTarget.team.playData.extraData[passTarget.slot], '%');
                            message = AppNFL2006.substitute(partial, receiverTarget.team.playData.extraData[receiverTarget.slot], '%');
                            AppNFL2006.freeBuffer(partial);
                        }
                    } else if ((flags & 0x20000) != 0) {
                        if (passTarget != null) {
                            message = AppNFL2006.formatText(125, passTarget.team.playData.extraData[passTarget.slot], '%');
                            ticker.handleEvent(ticker, 150, message, 0);
                        }
                        if (interceptor != null) {
                            byte[] number = AppNFL2006.intToBytes(returnYards);
                            byte[] partial = AppNFL2006.formatText(53, number, '%');
                            AppNFL2006.freeBuffer(number);
                            message = AppNFL2006.substitute(partial, interceptor.team.playData.extraData[interceptor.slot], '%');
                            AppNFL2006.freeBuffer(partial);
                        }
                    } else if (yards < 0) {
                        if (passTarget != null && receiverTarget != null) {
                            byte[] number = AppNFL2006.intToBytes(-yards);
                            byte[] partial = AppNFL2006.formatText(19, number, '%');
                            AppNFL2006.freeBuffer(number);
                            byte[] withPasser = AppNFL2006.substitute(partial, passTarget.team.playData.extraData[passTarget.slot], '%');
                            AppNFL2006.freeBuffer(partial);
                            message = AppNFL2006.substitute(withPasser, receiverTarget.team.playData.extraData[receiverTarget.slot], '%');
                            AppNFL2006.freeBuffer(withPasser);
                        }
                    } else if (yards > 0) {
                        if (passTarget != null && receiverTarget != null) {
                            byte[] number = AppNFL2006.intToBytes(yards);
                            byte[] partial = AppNFL2006.formatText(17, number, '%');
                            AppNFL2006.freeBuffer(number);
                            byte[] withReceiver = AppNFL2006.substitute(partial, receiverTarget.team.playData.extraData[receiverTarget.slot], '%');
                            AppNFL2006.freeBuffer(partial);
                            message = AppNFL2006.substitute(withReceiver, passTarget.team.playData.extraData[passTarget.slot], '%');
                            AppNFL2006.freeBuffer(withReceiver);
                        }
                    } else if (yards == 0 && passTarget != null && receiverTarget != null) {
                        byte[] partial = AppNFL2006.formatText(18, passTarget.team.playData.extraData[passTarget.slot], '%');
                        message = AppNFL2006.substitute(partial, receiverTarget.team.playData.extraData[receiverTarget.slot], '%');
                        AppNFL2006.freeBuffer(partial);
                    }
                } else {
                    if ((flags & 0x800) != 0) {
                        if ((flags & 0x100000) != 0) {
                            ticker.handleEvent(ticker, 150, null, 50);
                            showBanner(50, 4, app.getFont());
                        } else {
                            ticker.handleEvent(ticker, 150, null, 51);
                            showBanner(51, 4, app.getFont());
                        }
                        if (playPhase != 11 && passTarget != null) {
                            byte[] number = AppNFL2006.intToBytes(yards + 17);
                            byte[] partial = AppNFL2006.formatText(49, number, '%');
                            AppNFL2006.freeBuffer(number);
                            message = AppNFL2006.substitute(partial, passTarget.team.playData.extraData[passTarget.slot], '%');
                            AppNFL2006.freeBuffer(partial);
                        }
                    } else if ((flags & 0x1000) != 0) {
                        if (passTarget != null) {
                            byte[] number = AppNFL2006.intToBytes(yards);
                            byte[] partial = AppNFL2006.formatText(47, number, '%');
                            AppNFL2006.freeBuffer(number);
                            message = AppNFL2006.substitute(partial, passTarget.team.playData.extraData[passTarget.slot], '%');
                            AppNFL2006.freeBuffer(partial);
                        }
                    } else if ((flags & 0x2000) != 0 && passTarget != null && passTarget != null) {
                        byte[] number = AppNFL2006.intToBytes(yards);
                        byte[] partial = AppNFL2006.formatText(48, number, '%');
                        AppNFL2006.freeBuffer(number);
                        message = AppNFL2006.substitute(partial, passTarget.team.playData.extraData[passTarget.slot], '%');
                        AppNFL2006.freeBuffer(partial);
                    }
                    if (message != null) {
                        ticker.handleEvent(ticker, 150, message, 0);
                    }
                    message = null;
                    if (interceptor != null) {
                        byte[] number = AppNFL2006.intToBytes(returnYards);
                        byte[] partial = AppNFL2006.formatText(53, number, '%');
                        AppNFL2006.freeBuffer(number);
                        message = AppNFL2006.substitute(partial, interceptor.team.playData.extraData[interceptor.slot], '%');
                        AppNFL2006.freeBuffer(partial);
                    }
                }
            } else {
                // Run-style report: text 16 for a loss, 14 for a gain and 15 for no gain.
                if ((flags & 0x40000) != 0) {
                    yards = AppNFL2006.min(3080192, AppNFL2006.max(458752, returnStartY)) - ball.posY >> 12;
                }
                if (yards < 0) {
                    byte[] number = AppNFL2006.intToBytes(-yards);
                    byte[] partial = AppNFL2006.formatText(16, number, '%');
                    AppNFL2006.freeBuffer(number);
                    message = AppNFL2006.substitute(partial, receiverTarget.team.playData.extraData[receiverTarget.slot], '%');
                    AppNFL2006.freeBuffer(partial);
                } else if (yards > 0) {
                    byte[] number = AppNFL2006.intToBytes(yards);
                    byte[] partial = AppNFL2006.formatText(14, number, '%');
                    AppNFL2006.freeBuffer(number);
                    message = AppNFL2006.substitute(partial, receiverTarget.team.playData.extraData[receiverTarget.slot], '%');
                    AppNFL2006.freeBuffer(partial);
                } else if (yards == 0) {
                    message = AppNFL2006.formatText(15, receiverTarget.team.playData.extraData[receiverTarget.slot], '%');
                }
            }
        }
        if (message != null) {
            ticker.handleEvent(ticker, 150, message, 0);
        }
        byte[] tackleMessage = null;
        // Tackle line: text 21 with the yardage for 0x800000 tackles, text 20 otherwise.
        if (pendingTackler != null) {
            if ((flags & 0x800000) != 0 && receiverTarget != null && pendingTackler != null) {
                byte[] partial = AppNFL2006.formatText(21, receiverTarget.team.playData.extraData[receiverTarget.slot], '%');
                byte[] withTackler = AppNFL2006.substitute(partial, pendingTackler.team.playData.extraData[pendingTackler.slot], '%');
                AppNFL2006.freeBuffer(partial);
                byte[] number = AppNFL2006.intToBytes(AppNFL2006.abs(yards));
                tackleMessage = AppNFL2006.substitute(withTackler, number, '%');
                AppNFL2006.freeBuffer(withTackler);
                AppNFL2006.freeBuffer(number);
            } else if (pendingTackler != null) {
                tackleMessage = AppNFL2006.formatText(20, pendingTackler.team.playData.extraData[pendingTackler.slot], '%');
            }
        }
        if (tackleMessage != null) {
            ticker.handleEvent(ticker, 150, tackleMessage, 0);
        }
    }

    /**
     * Awards points, credits stats for the finished play, then reports it. A holder with 0x80000
     * scores 6 and sets phase 12, or 2 in phase 11. A loose ball with 0x100000 scores 3 and sets
     * phase 13, or 1 in phase 11. Bit 0x200000 gives 2 to the other side and sets phase 14.
     */
    public final void recordStats() {
        if (receiverTarget == null) {
            return;
        }
        Team team = receiverTarget.team;
        if (interceptor != null) {
            team = interceptor.team;
        }
        if (focusPlayer != null) {
            if ((flags & 0x80000) != 0) {
                if (playPhase == 11) {
                    focusPlayer.team.addPoints(2);
                } else {
                    focusPlayer.team.addPoints(6);
                    playPhase = 12;
                }
            }
        } else {
            team = (homeTeam.flags & 0x100) != 0 ? homeTeam : awayTeam;
            if ((flags & 0x100000) != 0) {
                if (playPhase == 11) {
                    team.addPoints(1);
                } else {
                    team.addPoints(3);
                    playPhase = 13;
                }
            }
        }
        if ((flags & 0x200000) != 0 && playPhase != 11) {
            team.opponent.addPoints(2);
            playPhase = 14;
        }
        // The spot is chosen the same way as in endPlay and clamped to 458752..3080192.
        int spotY;
        if ((flags & 0x4000) != 0) {
            spotY = throwY;
        } else if (focusPlayer != null && (focusPlayer.frameIndex >> 3 == 2 || focusPlayer.frameIndex >> 3 == 3)) {
            int[] rect = focusPlayer.bounds;
            spotY = rect[1] + (rect[3] - rect[1] >> 2);
        } else {
            spotY = ball.posY;
        }
        if (spotY < 458752) {
            spotY = 458752;
        }
        if (spotY > 3080192) {
            spotY = 3080192;
        }
        int gain;
        int returnGain;
        // Gain runs from the old spot to the new one, or to the return start after a change of
        // sides, with the return counted from there. The sign flips for the 0x20 side and again
        // after an interception.
        if (returnStartY == 0) {
            gain = spotY - ballPosition[1];
            returnGain = 0;
        } else {
            gain = returnStartY - ballPosition[1];
            returnGain = AppNFL2006.min(3080192, AppNFL2006.max(458752, returnStartY)) - spotY;
        }
        if ((team.flags & 0x20) != 0) {
            gain = -gain;
            returnGain = -returnGain;
        }
        if (interceptor != null) {
            gain = -gain;
            returnGain = -returnGain;
        }
        // Yards round up past a half: 45875 units are 1.75 yards, so gainYards becomes 2.
        int gainFixed = AppNFL2006.fixedDiv(gain, 26214);
        int gainYards = gainFixed >> 12;
        if (gainFixed - (gainYards << 12) > 2048) {
            gainYards++;
        }
        int returnYards = AppNFL2006.fixedDiv(returnGain, 26214) >> 12;
        team.addPlayYards(gainYards);
        // Passer stats are credited by slot group and flags. The receiver, tackler and interceptor
        // updates that follow all skip phase 11.
        if (passTarget != null) {
            Team passerTeam = passTarget.team;
            short[] stats = passTarget.team.stats[passTarget.slot];
            if (team.playData.slotGroup[passTarget.slot] != 23 && team.playData.slotGroup[passTarget.slot] != 24) {
                if (passTarget != receiverTarget && playPhase != 11 && AppNFL2006.getPlayCategory(team.currentPlay) == 64 && passerTeam.playData.slotGroup[passTarget.slot] == 0) {
                    if ((flags & 0x20000) != 0) {
                        stats[7]++;
                    } else if ((flags & 0x10000) == 0) {
                        stats[3]++;
                        stats[5] += (short) gainYards;
                        if ((flags & 0x80000) != 0) {
                            stats[6]++;
                        }
                    }
                    stats[4]++;
                }
            } else if ((flags & 0x800) != 0) {
                if (playPhase == 11) {
                    stats[5]++;
                    if ((flags & 0x100000) != 0) {
                        stats[4]++;
                    }
                } else {
                    stats[3]++;
                    if ((flags & 0x100000) != 0) {
                        stats[2]++;
                    }
                }
            } else if ((flags & 0x1000) != 0) {
                stats[6]++;
                stats[7] += (short) gainYards;
            } else if ((flags & 0x2000) != 0) {
                stats[0]++;
                stats[1] += (short) gainYards;
            }
        }
        if (playPhase != 11) {
            short[] stats = receiverTarget.team.stats[receiverTarget.slot];
            if (AppNFL2006.getPlayCategory(team.currentPlay) == 64 && passTarget != receiverTarget && passTarget != null) {
                if ((flags & 0x30000) == 0) {
                    stats[4]++;
                    stats[3] += (short) gainYards;
                    if ((flags & 0x80000) != 0) {
                        stats[5]++;
                    }
                    receiverTarget.team.matchStats[0][1] += gainYards;
                }
            } else if (AppNFL2006.getPlayCategory(team.currentPlay) == 32 || (passTarget == receiverTarget || passTarget == null) && AppNFL2006.getPlayCategory(team.currentPlay) != 16) {
                stats[1]++;
                stats[0] += (short) gainYards;
                if ((flags & 0x80000) != 0) {
                    stats[2]++;
                }
                receiverTarget.team.matchStats[0][0] += gainYards;
            }
        }
        if (pendingTackler != null && pendingTackler.team.isBackRole(pendingTackler.slot) && playPhase != 11) {
            short[] stats = pendingTackler.team.stats[pendingTackler.slot];
            stats[0]++;
            if ((flags & 0x800000) != 0) {
                stats[1]++;
            }
        }
        if (interceptor != null && playPhase != 11) {
            Team interceptorTeam = interceptor.team;
            short[] stats = interceptor.team.stats[interceptor.slot];
            if (AppNFL2006.getPlayCategory(team.currentPlay) == 16) {
                if (interceptorTeam.isReturner(interceptor.slot)) {
                    stats[7]++;
                    stats[6] += (short) returnYards;
                    if ((flags & 0x80000) != 0) {
                        stats[8]++;
                    }
                }
                interceptor.team.matchStats[0][2] += returnYards;
            } else if (interceptorTeam.isBackRole(interceptor.slot)) {
                if ((flags & 0x20000) != 0) {
                    stats[2]++;
                    stats[3] += (short) returnYards;
                    if ((flags & 0x80000) != 0) {
                        stats[4]++;
                    }
                } else {
                    stats[5]++;
                    stats[6] += (short) returnYards;
                    if ((flags & 0x80000) != 0) {
                        stats[7]++;
                    }
                }
            }
        }
        reportPlay(gainYards, returnYards);
    }

    public final void hideIndicators() {
        for (int index = 0; index < 3; index++) {
            playerIndicators[index].clearFlag(2);
        }
    }

    /**
     * Shows hudOverlay with the given text and font, full width and 2.25 font heights tall,
     * vertically centred, blinking count times as update counts them.
     */
    public final void showBanner(int textId, int count, AnimatedSprite font) {
        AppNFL2006 app = AppNFL2006.instance;
        hudOverlay.setFont(font);
        hudOverlay.setTextId(textId);
        hudOverlay.setSize(app.getScreenWidth(), (app.getFont().sizeY << 1) + (app.getFont().sizeY >> 2), 0);
        hudOverlay.setPosition(0, app.getScreenHeight() - hudOverlay.sizeY >> 1, 409600);
        hudOverlay.setTextId(textId);
        hudOverlay.flags |= 2;
        this.blinkCount = count;
        blinkTimer = 500;
    }

    /**
     * Runs playTimer down by frameDelta outside kick setups. Below 0 with penalties on, the side
     * with the ball gets a type 6, 5-yard penalty at the spot and the play ends, and the panel
     * shows whole seconds. Separately, with bit 0x4000000 and two minutes or less (491520), the
     * play ends and canAdvance is cleared.
     */
    public final void updatePlayTimer() {
        AppNFL2006 app = AppNFL2006.instance;
        if ((flags & 0x1000) == 0 && app.settings[5] != 0) {
            playTimer -= frameDelta;
            if (playTimer < 0 && app.settings[4] != 0) {
                if ((homeTeam.flags & 0x100) != 0) {
                    addPenalty(homeTeam, 6, 5, ballPosition[0], ballPosition[1]);
                } else {
                    addPenalty(awayTeam, 6, 5, ballPosition[0], ballPosition[1]);
                }
                app.removeAnyItem((Object) playSelector);
                setPlayState(1048576);
            }
            if (playTimer < 0) {
                playTimer = 0;
            }
            app.clockPanel.cursorSlot.setStringId(playTimer >> 12);
        } else {
            app.clockPanel.cursorSlot.flags &= ~2;
        }
        if ((flags & 0x4000000) != 0 && playClock <= 491520) {
            setPlayState(1048576);
            canAdvance = false;
        }
    }

    /**
     * Computes the spot, stops the clock, and returns the value that applyPenalty receives as
     * declined, so true skips enforcement. It is true for a foul by the side without the ball
     * after an interception changed sides. It is also true for a foul by the side with the ball on
     * a failed 0x800 play, in phase 4 (except types 1 and 6), or with 0x200000.
     */
    public final boolean decidePenalty() {
        computePenaltySpot();
        Team team = penaltyTeams[0];
        boolean accept = false;
        flags &= ~0x80;
        if ((flags & 0x60000) != 0 && interceptor != null && (team.flags & 0x100) == 0 && interceptor.team != receiverTarget.team) {
            accept = true;
        }
        if ((flags & 0x800) != 0 && (flags & 0x100000) == 0 && (team.flags & 0x100) != 0) {
            accept = true;
        }
        if (playPhase == 4 && (team.flags & 0x100) != 0 && this.penaltyTypes[0] != 1 && this.penaltyTypes[0] != 6) {
            accept = true;
        }
        if ((team.flags & 0x100) != 0) {
            if (playGain < 0 && -penaltyYards[0] < playGain * 26214) {
                accept = true;
            }
            if ((flags & 0x200000) != 0) {
                accept = true;
            }
        } else if (playPhase != 4 && penaltyWalkOff < playGain * 26214) {
            accept = true;
        }
        return accept;
    }

    /**
     * Fills penaltySpotY (the spot), playGain (whole yards gained by the side with 0x100) and
     * penaltyWalkOff (walk-off in units) once per play.
     */
    public final void computePenaltySpot() {
        if (penaltySpotY == -1) {
            int ballY = ball.posY;
            Team team = penaltyTeams[0];
            Team offense = penaltyTeams[0].hasFlag(256) ? penaltyTeams[0] : penaltyTeams[0].opponent;
            // While a throw is in flight the old spot is used.
            if ((flags & 0x10000) != 0) {
                penaltySpotY = ballPosition[1];
            } else {
                // Otherwise the spot is whichever of the ball and penaltyY[0] is less far
                // past the old spot, measured in the non-fouling side's direction, when both are
                // past it. If not, the old spot is used.
                if ((team.opponent.flags & 0x20) != 0) {
                    if (ballY < ballPosition[1] && penaltyY[0] < ballPosition[1]) {
                        if (penaltyY[0] <= ballY) {
                            penaltySpotY = ballY;
                        } else {
                            penaltySpotY = penaltyY[0];
                        }
                    } else {
                        penaltySpotY = ballPosition[1];
                    }
                } else if (ballY > ballPosition[1] && penaltyY[0] > ballPosition[1]) {
                    if (penaltyY[0] >= ballY) {
                        penaltySpotY = ballY;
                    } else {
                        penaltySpotY = penaltyY[0];
                    }
                } else {
                    penaltySpotY = ballPosition[1];
                }
                // The spot is kept 4096 inside the goal lines.
                penaltySpotY = AppNFL2006.min(3076096, AppNFL2006.max(462848, penaltySpotY));
                if (returnStartY == 0) {
                    playGain = ballY - ballPosition[1];
                } else {
                    playGain = returnStartY - ballPosition[1];
                }
                if ((offense.flags & 0x20) != 0) {
                    playGain = -playGain;
                }
                playGain = AppNFL2006.fixedDiv(playGain, 26214);
                playGain >>= 12;
            }
            penaltyWalkOff = penaltyYards[0] * 26214;
            // limit the walk-off to half the distance to the goal line
            if ((team.flags & 0x20) != 0) {
                // Example: a spot of 3000000 plus 5 yards (131070) would pass 3080192, so the
                // walk-off becomes (3080192 - 3000000) >> 1 = 40096.
                if (penaltySpotY + penaltyWalkOff >= 3080192) {
                    penaltyWalkOff = 3080192 - penaltySpotY >> 1;
                    return;
                }
                if (penaltySpotY + penaltyWalkOff <= 458752) {
                    penaltyWalkOff = penaltySpotY - 458752 >> 1;
                    return;
                }
            } else {
                if (penaltySpotY - penaltyWalkOff >= 3080192) {
                    penaltyWalkOff = 3080192 - penaltySpotY >> 1;
                    return;
                }
                if (penaltySpotY - penaltyWalkOff <= 458752) {
                    penaltyWalkOff = penaltySpotY - 458752 >> 1;
                }
            }
        }
    }

    /**
     * Enforces or declines penalty entry 0 when penalties are on and posts the message; the queue
     * is emptied either way.
     */
    public final void applyPenalty(boolean declined) {
        AppNFL2006 app = AppNFL2006.instance;
        Team team = penaltyTeams[0];
        if (app.settings[4] != 0) {
            computePenaltySpot();
            if (!declined) {
                // The ball moves the walk-off against the fouling side's direction, kept within
                // the goal lines, and becomes the spot. Bit 0x1000000 tells endPlay the play is
                // replaced.
                if ((team.flags & 0x20) != 0) {
                    ball.setPosition(ball.posX, AppNFL2006.max(458752, penaltySpotY + penaltyWalkOff), 0);
                } else {
                    ball.setPosition(ball.posX, AppNFL2006.min(3080192, penaltySpotY - penaltyWalkOff), 0);
                }
                ballPosition[0] = ball.posX;
                ballPosition[1] = ball.posY;
                ballPosition[2] = ball.posZ;
                flags |= 0x1000000;
                // A change of sides during the fouled play is undone and the phase restored.
                if ((flags & 0x62000) != 0 && playPhase != 11) {
                    changePossession();
                    flags &= ~0x62000;
                    playPhase = lastPhase;
                }
                // A 15-yard foul by the side without the ball gives a fresh series (phase 0).
                if (penaltyYards[0] == 15 && (team.flags & 0x100) == 0 && playPhase != 11) {
                    playPhase = 0;
                }
                // A foul by the side without the ball as the clock expires leaves one more play,
                // with the clock at 1 and stopped.
                if ((team.flags & 0x100) == 0 && playClock <= 0) {
                    playClock = 1;
                    flags &= ~0x80;
                }
            }
            if ((flags & 0x1000000) != 0) {
                team.matchStats[0][4]++;
                team.matchStats[0][5] += penaltyYards[0];
            }
            byte[] message;
            if ((message = penaltyMessage((flags & 0x1000000) == 0)) != null) {
                app.ticker.handleEvent(app.ticker, 150, message, 0);
            }
        }
        penaltyCount = 0;
    }

    /**
     * Builds the ticker text for penalty entry 0: template 24 when enforced or 29 when declined,
     * with the yards, a reason text chosen by type, and the fouling team's name. Type 6 also
     * resets playTimer to 106495.
     */
    public final byte[] penaltyMessage(boolean declined) {
        Team team = penaltyTeams[0];
        int reasonId = 0;
        int templateId;
        if (!declined) {
            templateId = 24;
        } else {
            templateId = 29;
        }
        switch (this.penaltyTypes[0]) {
            case 0:
                reasonId = 30;
                break;
            case 1:
                reasonId = 31;
                break;
            case 2:
                reasonId = 25;
                break;
            case 3:
                reasonId = 26;
                break;
            case 4:
                reasonId = 28;
                break;
            case 5:
                reasonId = 27;
                break;
            case 6:
                reasonId = 37;
                playTimer = 106495;
                break;
            case 7:
                reasonId = 445;
                break;
            case 8:
                reasonId = 32;
                break;
            default:
                break;
        }
        byte[] number = AppNFL2006.intToBytes(penaltyYards[0]);
        byte[] withYards = AppNFL2006.formatText(templateId, number, '%');
        AppNFL2006.freeBuffer(number);
        byte[] withReason = AppNFL2006.replaceMarkerById(withYards, reasonId, '%');
        AppNFL2006.freeBuffer(withYards);
        byte[] message = AppNFL2006.substitute(withReason, team.teamName, '%');
        AppNFL2006.freeBuffer(withReason);
        return message;
    }

    /**
     * At the snap, each player of the other side who stands on the holder's side of the spot
     * queues a type 0, 5-yard penalty at its own position. Several can queue, up to the 10 slots.
     */
    public final void checkOffside() {
        if (focusPlayer != null) {
            Team defense = focusPlayer.team.opponent;
            if ((focusPlayer.team.flags & 0x20) != 0) {
                for (int index = 0; index < defense.playerCount; index++) {
                    FootballPlayer player;
                    if ((player = defense.players[index]).posY > ballPosition[1]) {
                        addPenalty(defense, 0, 5, player.posX, player.posY);
                    }
                }
            } else {
                for (int index = 0; index < defense.playerCount; index++) {
                    FootballPlayer player;
                    if ((player = defense.players[index]).posY < ballPosition[1]) {
                        addPenalty(defense, 0, 5, player.posX, player.posY);
                    }
                }
            }
        }
    }

    /**
     * Starts the play: a kick setup goes to flight (262144), and anything else to the snap state
     * 65536 with timer 0. Players of the side with the ball in formation roles 23 or 24 get bit
     * 0x20000000 and action 2. Role 0 gets 0x40000000, which onBallContact checks on a catch.
     */
    public final void snapBall() {
        Team team = (homeTeam.flags & 0x100) != 0 ? homeTeam : awayTeam;
        throwIndicator.flags &= ~0x10;
        if ((flags & 0x1000) != 0) {
            setPlayState(262144);
        } else {
            setPlayState(65536);
            timer = 0;
        }
        for (int index = 0; index < team.playerCount; index++) {
            FootballPlayer player = team.players[index];
            byte role;
            if ((role = AppNFL2006.getFormationRole(AppNFL2006.getPlayFormation(team.currentPlay), index)) != 23 && role != 24) {
                if (role == 0) {
                    player.flags |= 0x40000000;
                }
            } else {
                player.flags |= 0x20000000;
                player.beginAction(2);
            }
        }
    }

    /**
     * Launches the ball from focusPlayer toward the aim target. The charge sets distance and
     * flight time. The launch speed is the throw speed scaled by the player's skill plus part of
     * the thrower's own speed (an eighth with bit 0x2000, else half), and velZ grows with flight
     * time. The landing marker shows the predicted point, and the ball is released with bits
     * 0x10000 and 0x100 set.
     */
    public final void throwBall() {
        AppNFL2006 app = AppNFL2006.instance;
        Team team = this.focusPlayer.team;
        releaseY = this.focusPlayer.posY;
        throwIndicator.flags &= ~2;
        setCameraTarget(ball, false);
        ball.linked = this.focusPlayer;
        int carrierSpeed;
        if (this.focusPlayer.velX == 0) {
            carrierSpeed = AppNFL2006.abs(this.focusPlayer.velY);
        } else if (this.focusPlayer.velY == 0) {
            carrierSpeed = AppNFL2006.abs(this.focusPlayer.velX);
        } else {
            carrierSpeed = AppNFL2006.sqrtFixed(AppNFL2006.fixedPow(this.focusPlayer.velX, 2) + AppNFL2006.fixedPow(this.focusPlayer.velY, 2));
        }
        this.focusPlayer.resetDodgeTimer();
        int distance = AppNFL2006.fixedDiv(55 * throwIndicator.chargeFraction, throwIndicator.maxCharge) + 20480;
        int yards;
        if ((yards = distance / 26214) < 20) {
            yards = 20;
        }
        // Speed falls as yards grow: at 20 yards it is passSpeed/32 + passSpeed/16, which is
        // 3/32 of passSpeed.
        int speed = (app.passSpeed >> 5) + (app.passSpeed >> 4) * 20 / yards;
        int flightTime = AppNFL2006.fixedDiv(distance, speed);
        int dx = throwIndicator.targetX - throwIndicator.posX;
        int dy = throwIndicator.targetY - throwIndicator.posY;
        int length;
        if (dx == 0) {
            length = AppNFL2006.abs(dy);
        } else if (dy == 0) {
            length = AppNFL2006.abs(dx);
        } else {
            length = AppNFL2006.sqrtFixed(AppNFL2006.fixedPow(dx, 2) + AppNFL2006.fixedPow(dy, 2));
        }
        int dirX = AppNFL2006.fixedDiv(dx, length);
        int dirY = AppNFL2006.fixedDiv(dy, length);
        int baseSpeed = AppNFL2006.fixedMul(speed, 26214);
        int armSpeed = AppNFL2006.fixedMul(baseSpeed, team.skill[this.focusPlayer.slot]);
        int launchSpeed;
        if ((flags & 0x2000) != 0) {
            launchSpeed = armSpeed + (carrierSpeed >> 3);
        } else {
            launchSpeed = armSpeed + (carrierSpeed >> 1);
        }
        ball.velX = AppNFL2006.fixedMul(dirX, launchSpeed);
        ball.velY = AppNFL2006.fixedMul(dirY, launchSpeed);
        int landingX = ball.posX + AppNFL2006.fixedMul(ball.velX, flightTime);
        int landingY = ball.posY + AppNFL2006.fixedMul(ball.velY, flightTime);
        // In a kick setup, velY is nudged 4096 at a time until the predicted landing y is within
        // 327680..3211264.
        if ((flags & 0x1000) != 0) {
            for (; landingY > 3211264; landingY = ball.posY + AppNFL2006.fixedMul(ball.velY, flightTime)) {
                ball.velY -= 4096;
            }
            for (; landingY < 327680; landingY = ball.posY + AppNFL2006.fixedMul(ball.velY, flightTime)) {
                ball.velY += 4096;
            }
        }
        kickBall.setPosition(landingX, landingY, -204800);
        kickBall.flags |= 2;
        if (flightTime != 0) {
            ball.velZ = AppNFL2006.fixedMul(20070, flightTime);
        } else {
            ball.velZ = 0;
        }
        // The thrower is moved 4 px off the ball: +4 for the 0x20 side and -4 for the other, which
        // is behind in each side's direction.
        int step = (this.focusPlayer.team.flags & 0x20) != 0 ? 4 : -4;
        this.focusPlayer.setPosition(ball.posX, ball.posY + (step << 12), this.focusPlayer.posZ);
        ball.setPosition(ball.posX, ball.posY, 4096);
        handleEvent(this, 1011, null, 0);
        flags |= 0x10100;
        this.focusPlayer.setFrame(48 + (this.focusPlayer.frameIndex & 3));
        this.focusPlayer.flags &= 0xdfffff7f;
        this.focusPlayer.downed = false;
        if ((flags & 0x1000) != 0) {
            this.focusPlayer.beginAction(131072);
        }
        passTarget = this.focusPlayer;
        this.focusPlayer.linked = null;
        handleEvent(this, 30000, null, 0);
        queueSound(3);
        ball.flags |= 2;
    }

    /**
     * Posts text 83 with the two names and resets snapCount. In roster mode it hands control to
     * player 0 of the side with the ball, then nextQuarter starts the first period.
     */
    public final void announceCoinToss(byte[] firstName, byte[] secondName) {
        AppNFL2006 app = AppNFL2006.instance;
        byte[] partial = AppNFL2006.formatText(83, firstName, '%');
        byte[] message = AppNFL2006.substitute(partial, secondName, '%');
        AppNFL2006.freeBuffer(partial);
        app.ticker.handleEvent(app.ticker, 150, message, 0);
        snapCount = 0;
        if (app.rosterMode && !app.mAutoTeams) {
            selectPlayer((homeTeam.flags & 0x100) != 0 ? homeTeam.players[0] : awayTeam.players[0]);
            setCameraTarget(activePlayer, true);
        }
        nextQuarter();
    }

    /**
     * This method and playSound ignore indexes outside 0..14, sound switched off (settings[0] 0)
     * and a missing mMusic. This one enqueues the effect, while playSound calls playTrack.
     */
    public final void queueSound(int index) {
        AppNFL2006 app = AppNFL2006.instance;
        if (index >= 0 && index < 15 && app.settings[0] != 0 && app.mMusic != null) {
            app.mMusic.enqueue(playEffects[index]);
            return;
        }
    }

    public final void playSound(int index) {
        AppNFL2006 app = AppNFL2006.instance;
        if (index >= 0 && index < 15 && app.settings[0] != 0 && app.mMusic != null) {
            app.mMusic.playTrack(playEffects[index]);
            return;
        }
    }

    /**
     * Pushes the pause list unless in demo mode, when this is app.mActivatingSprite, or when a
     * menu is already open. After the game, 308 becomes 105, and 105 has no resume item. The
     * timeout item appears outside live states, kick setups and menus 104 and 105 when the user's
     * side has not taken one this play. It is labelled 303, 304 or 305 for 1, 2 or 3 ticks.
     */
    public final void showPauseMenu(int menuId) {
        AppNFL2006 app = AppNFL2006.instance;
        if (gameEnded && menuId == 308) {
            menuId = 105;
        }
        if (!app.mDemoMode && this != app.mActivatingSprite) {
            Team team = null;
            if (activePlayer != null) {
                team = activePlayer.team;
            }
            if (!menuOpen) {
                ListScreen2 menu = new ListScreen2(menuId, null, this);
                menuOpen = true;
                if (menuId != 105) {
                    menu.addLabelResource(299, 1);
                }
                menu.addLabelResource(301, 3);
                menu.addLabelResource(302, 4);
                if (state != 32 && state != 262144 && !team.tookTimeout && menuId != 105 && menuId != 104 && (flags & 0x1000) == 0) {
                    switch (team.ticks) {
                        case 1:
                            menu.addLabelResource(303, 5);
                            break;
                        case 2:
                            menu.addLabelResource(304, 5);
                            break;
                        case 3:
                            menu.addLabelResource(305, 5);
                            break;
                        default:
                            break;
                    }
                }
                menu.addLabelResource(306, 6);
                menu.addLabelResource(307, 7);
                app.pushSprite(menu);
                menu.flags |= 0x8000;
            }
        }
    }

    /**
     * Accept or decline list for penalty entry 0, showing its enforced text; option 2 declines in
     * handleEvent.
     */
    public final void showPenaltyMenu() {
        AppNFL2006 app = AppNFL2006.instance;
        ListScreen2 menu = new ListScreen2(24, penaltyMessage(false), this);
        menu.addLabelResource(323, 1);
        menu.addLabelResource(324, 2);
        menu.setSoftKeys(262, 260);
        menu.flags &= ~0x40;
        app.pushSprite(menu);
    }

    /**
     * One-option list 326, answered in handleEvent.
     */
    public final void showReviewMenu() {
        AppNFL2006 app = AppNFL2006.instance;
        ListScreen2 menu = new ListScreen2(326, null, this);
        menu.addLabelResource(327, 1);
        app.pushSprite(menu);
    }

    /**
     * Demo mode shows left text 259 and a match shows 262; the right key is always blank.
     */
    public final void updateSoftKeys() {
        AppNFL2006 app = AppNFL2006.instance;
        if (app.mDemoMode) {
            app.setLeftText(259);
            app.setRightText(-1);
            return;
        }
        app.setLeftText(262);
        app.setRightText(-1);
    }
}
