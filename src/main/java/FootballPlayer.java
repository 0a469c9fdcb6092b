/*
 * Runs one football player on a 4096 = 1.0 fixed-point scale. update ticks the move timers, turns
 * button bits into special moves (dive, sidestep, the stepping animation, the throw pose) and
 * picks the animation group; advanceFrame then turns the four movement bits into acceleration,
 * clamps velocity and calls the base physics. Behaviour follows the integer action: beginAction,
 * through setAction, switches it and sets up targets, boxes and waypoints, while handleEvent
 * reacts to play events by choosing new actions and forwards the per-tick event 102 to think. When
 * dirty is set, think writes a waypoint into scratch, updateDirectionScores rates eight
 * directions, and chooseDirection sets the movement bits that the next frame reads. Passes, loose
 * balls and contact penalties go through the PlayScreen anchor, its ball and its landing marker
 * kickBall.
 */
import java.util.Random;

/**
 * Every method casts anchor to PlayScreen, so a player must be anchored to a PlayScreen before
 * update, think or any handler runs. team must also be set first, because advanceFrame reads its
 * per-slot tables with no null check.
 */
public final class FootballPlayer
        extends MovingBody {

    /**
     * Owning side. The per-slot tables (playData, agility, accuracy, power, defense) are read
     * with slot as the index, and team.opponent gives the other side.
     */
    public Team team;

    /** Player slot index within formation. */
    public int slot;

    /**
     * Index into the current play's route and attribute tables (getRouteX, getRouteY,
     * getRouteLength, getPlayAttribute); it starts at -1. Role 0 lets the focus player's buttons
     * pass through the indicators in update, and role 10 throws skip the lead, the random error
     * and the speed curve in passBallTo.
     */
    public int role;

    /** True while a dive boost raises the speed cap fourfold. */
    public boolean sprinting;

    /**
     * When set, the next think() recomputes the waypoint and the direction scores and clears the
     * flag; while it is clear, think() only runs the action 65536 logic. beginAction, loading a
     * route step and every wrap of turnTimer set it again.
     */
    public boolean dirty;

    // current behaviour mode, selects what AI/steering logic runs each frame
    public int action;

    // index of the next route waypoint for the current action
    public int actionStep;

    /**
     * Shared countdown whose meaning depends on the action: update counts it down in action
     * 0x40000, action 65536 starts it at 12288 and think subtracts frameDelta, action 64 stores
     * 78642 as a Y margin, and action 512 caches a push factor in it while it is 0. Every
     * setAction call resets it to 0.
     */
    public int cooldown;

    // cyclic timer, decremented by the frame delta and wrapped at 1024
    public int cycleTimer;

    // decremented by the frame delta; each wrap at 512 marks the player dirty for the AI
    public int turnTimer;

    /**
     * Body being chased. When it is null or play.kickBall, isStuck tests arrival against the
     * scratch waypoint. setAction clears it on every call, and the set-up in beginAction or think
     * picks the next one.
     */
    public MovingBody target;

    /**
     * The four nearest bodies, filled by team.findNearest together with nearbyDistances. Code here
     * reads index 0 as the closest; the entries keep their last values until the next findNearest
     * call.
     */
    public FootballPlayer[] nearbyPlayers;

    /**
     * Distances matching nearbyPlayers; each is -1 until the first findNearest call fills it.
     */
    public int[] nearbyDistances;

    /**
     * One score per direction 0 to 7: 0 is negative Y, 2 positive X, 4 positive Y, 6 negative X,
     * and the odd values are the diagonals between them. resetDirectionScores starts them at
     * 0x7000000, updateDirectionScores lowers or zeroes them, and chooseDirection takes the
     * highest.
     */
    public int[] directionScores;

    /**
     * Output of setProbePoint, which writes only entries 0 and 1; no code here writes entry 2.
     */
    public int[] probePoint;

    /**
     * Eight-entry work array whose meaning depends on the action. Action 1 keeps its box as minX,
     * minY, maxX, maxY. Actions 512 and 0x400000 hold an aim point or the mark's last position,
     * and 67108864 holds its start point. startMove saves velX, velY and velZ in the first three
     * entries, and action 524288 uses all eight as a spreading buffer.
     */
    public int[] targetBounds;

    /**
     * Counted down by dt in advanceFrame while positive; the last subtraction is not clamped, so
     * it can end slightly below 0.
     */
    public int doubleTapTimer;

    public int lastMoveKeys;

    /**
     * Lock for special moves. startMove only starts moves 1, 3 and 5 while it is 0 and then sets
     * it to 2000; update counts it back down to exactly 0.
     */
    public int reachTimer;

    /**
     * Speed cap, chosen on every advanceFrame from valueR, valueQ or valueP. Chasers in think()
     * use a target's speed in place of a zero velocity component when they estimate the time to
     * reach him.
     */
    public int speed;

    /**
     * While it is true, advanceFrame zeroes velocity, acceleration and forceZ on every frame, so
     * the player cannot move. beginAction(65536) and evadeFrom set it; several events and the end
     * of recovery clear it.
     */
    public boolean downed;

    /** False while the player keeps running along his velocity instead of the best-scored direction. */
    protected boolean freeToMove;

    /**
     * Frame on which move 3 started; update ends that animation when the stepping frame comes back
     * to it.
     */
    public int savedPose;

    /**
     * Step timer for move 3: each time it drops below 0, update adds 100 and advances one frame.
     */
    public int animTimer;

    /**
     * Set to 500 by knockBallLoose; when update runs it out, flag 0x10000000 is cleared.
     */
    public int hitTimer;

    /**
     * Dive length, set to 300 by moves 2 and 6. update runs it down only while flag 0x200000 is
     * set; at zero it stops the player and starts recoveryTimer.
     */
    public int boostTimer;

    /**
     * Set to 1000 when the dive boost ends; on expiry the
     * dive flags are cleared and the player stands up again.
     */
    public int recoveryTimer;

    /**
     * When update runs it out, freeToMove becomes true. beginAction zeroes it. The action 262144
     * set-up sets it to 1, so the next update frees the runner, and think sets 1000 after a runner
     * picks a direction.
     */
    public int blockTimer;

    /**
     * Set when the carrier first leaves zone, so event 1014 goes out only once; event 1014 and a
     * pass thrown in think also set it. A player in action 2 dives at the focus player close ahead
     * only while it is set.
     */
    public boolean alerted;

    /**
     * Set once action 134217728 has moved the player past its Y limit; think then stops steering
     * him.
     */
    public boolean offField;

    /**
     * While it is true, the focus player's buttons start special moves in update instead of
     * passing through the indicators. beginAction(65536) sets it when the play lists no key
     * player, and event 1010 clears it.
     */
    public boolean ignoreCollisions;

    /**
     * Box minX, minY, maxX, maxY built by beginAction(65536); event 102 alerts the opposing team
     * once the carrier stands outside it.
     */
    public int[] zone;

    public int reactionTimer;

    /**
     * Teammate chosen by evadeFrom. The pass goes to him either at once in evadeFrom or when event
     * 201 reports animation group 5, and the field is cleared after either.
     */
    private FootballPlayer pendingTarget;

    /**
     * Set to 2000 by resetDodgeTimer and counted down to 0 in update.
     */
    private int dodgeTimer;

    /**
     * The caller supplies the position. team is left null and slot is 1, so both must be assigned
     * before update or think run, because both index the team tables.
     */
    public FootballPlayer(int posX, int posY, int posZ) {
        super(posX, posY, posZ);
        this.nearbyPlayers = new FootballPlayer[4];
        this.nearbyDistances = new int[4];
        this.directionScores = new int[8];
        this.probePoint = new int[3];
        this.targetBounds = new int[8];
        this.zone = new int[4];
        this.team = null;
        this.slot = 1;
        this.cooldown = 0;
        this.sprinting = false;
        for (int i = 0; i < 3; i++) {
            // scratch is the inherited waypoint buffer that think, setAction and isStuck read.
            this.scratch[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            this.nearbyPlayers[i] = null;
            // -1 marks a distance slot that findNearest has not filled yet.
            this.nearbyDistances[i] = -1;
        }
        this.dirty = true;
        // radius also sets the release height and one term of the vertical speed in passBallTo.
        this.radius = 12288;
        this.role = -1;
        // Action 32 is the waiting state that event 102 turns into a role-based action once the
        // play is in state 32.
        this.action = 32;
        this.actionStep = 0;
        this.doubleTapTimer = 0;
        this.lastMoveKeys = -1;
        this.cycleTimer = 0;
        this.turnTimer = 0;
        this.flags &= -33;
        this.resetDirectionScores();
        for (int i = 0; i < 4; i++) {
            // Only the first four entries, the action 1 box, start at -1.
            this.targetBounds[i] = -1;
        }
        this.downed = false;
        this.freeToMove = true;
        // Bit 32 is cleared above and set again here, so a new player starts with it set. Event
        // 1003 sets it, 1012 clears it, and think only adds crowding scores while it is set.
        this.flags |= 32;
    }

    /**
     * Applies the directional input flags and the speed caps,
     * then runs the base physics update and ticks the local timers.
     */
    public final void advanceFrame(int dt) {
        final PlayScreen play = (PlayScreen) anchor;
        int input = 0;
        // The speed cap comes from one of three roster tables: valueR while flag 0x40000 is set,
        // valueQ for the focus player, and valueP otherwise.
        if ((flags & 0x40000) != 0) {
            speed = team.playData.valueR[slot];
        } else if (play.focusPlayer == this) {
            speed = team.playData.valueQ[slot];
        } else {
            speed = team.playData.valueP[slot];
        }
        int accel = team.playData.valueS[slot];
        // Each direction bit sets its own axis. If both bits of one axis are set, the positive one
        // wins because it is tested later, and input still counts both.
        if ((flags & 0x200) != 0) {
            accelX = -accel;
            input++;
        }
        if ((flags & 0x400) != 0) {
            accelY = -accel;
            input++;
        }
        if ((flags & 0x800) != 0) {
            accelX = accel;
            input++;
        }
        if ((flags & 0x1000) != 0) {
            accelY = accel;
            input++;
        }
        // 0xa00 is 0x200 | 0x800 and 0x1400 is 0x400 | 0x1000. With neither bit of an axis held,
        // that axis stops accelerating instead of keeping its last value.
        if ((flags & 0xa00) == 0) {
            accelX = 0;
        }
        if ((flags & 0x1400) == 0) {
            accelY = 0;
        }
        // Two or more held bits make a diagonal, so both axes are scaled by 2896/4096 (about
        // 0.707). An accel of 4096 on each axis becomes 2896, which keeps the combined push near
        // 4096.
        if (input > 1) {
            accelX = AppNFL2006.fixedMul(accelX, 2896);
            accelY = AppNFL2006.fixedMul(accelY, 2896);
        }
        // input is reused here to count the clamped axes.
        input = 0;
        int speedCap;
        // A dive raises the cap fourfold: speed 8192 allows up to 32768 per axis.
        if (!sprinting) {
            speedCap = speed;
        } else {
            speedCap = speed << 2;
        }
        if (velX > speedCap) {
            velX = speedCap;
            input++;
        } else if (velX < -speedCap) {
            velX = -speedCap;
            input++;
        }
        if (velY > speedCap) {
            velY = speedCap;
            input++;
        } else if (velY < -speedCap) {
            velY = -speedCap;
            input++;
        }
        // When both axes hit the cap, both are scaled by 2896/4096 so the diagonal speed stays
        // near the cap; a cap of 8192 on both axes gives 5792 each.
        if (input > 1) {
            velX = AppNFL2006.fixedMul(velX, 2896);
            velY = AppNFL2006.fixedMul(velY, 2896);
        }
        // The freeze comes after the clamps, so the base update has nothing to integrate for a
        // downed player.
        if (downed) {
            velX = 0;
            velY = 0;
            velZ = 0;
            accelX = 0;
            accelY = 0;
            forceZ = 0;
        }
        // Base physics runs only after input and caps are applied, so this frame already uses
        // them.
        super.update(dt);
        // Both timers count by the play's frameDelta, not by dt, and each wraps by one period.
        cycleTimer -= ((PlayScreen) anchor).frameDelta;
        turnTimer -= ((PlayScreen) anchor).frameDelta;
        if (cycleTimer < 0) {
            cycleTimer += 1024;
        }
        // Every 512 units of frameDelta this sets dirty, so think recomputes steering at least
        // that often even when the action does not change.
        if (turnTimer < 0) {
            turnTimer += 512;
            dirty = true;
        }
        if (doubleTapTimer > 0) {
            doubleTapTimer -= dt;
        }
    }

    /**
     * Per-frame update: ticks the timers, runs pending special
     * moves and button actions, picks the standing or running
     * animation, then calls advanceFrame().
     */
    public final void update(int dt) {
        final PlayScreen play = (PlayScreen) anchor;
        // Here cooldown only counts down in action 0x40000; other actions run it in think or use
        // it as a value.
        if (action == 0x40000 && cooldown > 0) {
            cooldown -= dt;
        }
        // Play flag 0x2000000 is cleared (-33554433 is ~0x2000000) once the focus player is below
        // posY 3080192 with team flag 0x20, or above 458752 without it.
        if (play.focusPlayer == this && (play.flags & 0x2000000) != 0) {
            if ((team.flags & 0x20) != 0 && posY < 3080192) {
                play.flags &= -33554433;
            } else if ((team.flags & 0x20) == 0 && posY > 458752) {
                play.flags &= -33554433;
            }
        }
        // These timers are clamped to exactly 0 so that the > 0 tests and the reachTimer == 0 test
        // in startMove behave.
        if (dodgeTimer > 0) {
            dodgeTimer -= dt;
            if (dodgeTimer <= 0) {
                dodgeTimer = 0;
            }
        }
        if (reactionTimer > 0) {
            reactionTimer -= dt;
            if (reactionTimer <= 0) {
                reactionTimer = 0;
            }
        }
        if (reachTimer > 0) {
            reachTimer -= dt;
            if (reachTimer <= 0) {
                reachTimer = 0;
            }
        }
        // -268435457 is ~0x10000000, the bit that knockBallLoose set together with this timer.
        if (hitTimer > 0) {
            hitTimer -= dt;
            if (hitTimer <= 0) {
                hitTimer = 0;
                flags &= -268435457;
            }
        }
        // Its expiry ends a runner's commitment to one direction; see think's action 262144.
        if (blockTimer > 0) {
            blockTimer -= dt;
            if (blockTimer <= 0) {
                blockTimer = 0;
                freeToMove = true;
            }
        }
        // Bit 0x1000000, set by move 5 and by penalties in bounce, lasts only while animation
        // group 5 (frames 40 to 47) is shown; -16777217 is ~0x1000000.
        if ((flags & 0x1000000) != 0 && (frameIndex >> 3) != 5) {
            flags &= -16777217;
        }
        // Move 3 steps one frame every 100 within the current group of eight and wraps from the
        // last frame to the first. With savedPose 10, frames run 11 to 15, then 8, 9 and 10, where
        // bits 0x800000 and 0x20000 are cleared and bit 128 is set.
        if ((flags & 0x800000) != 0) {
            animTimer -= dt;
            if (animTimer < 0) {
                animTimer += 100;
                int nextFrame = frameIndex + 1;
                if ((nextFrame & 7) == 0) {
                    nextFrame = frameIndex - 7;
                }
                if (nextFrame == savedPose) {
                    flags &= ~0x820000;
                    flags |= 128;
                }
                setFrame(nextFrame);
            }
        }
        MovingBody laj;
        // Move 1 acts once. velY is restored from the velocity saved by startMove, and the player
        // jumps 20480 on X away from the nearest opponent found then, or toward negative X if
        // there is none. The bit is then cleared (-4194305 is ~0x400000).
        if ((flags & 0x400000) != 0) {
            velY = targetBounds[1];
            if ((laj = nearbyPlayers[0]) != null && laj != this) {
                if (laj.posX < posX) {
                    setPosition(posX + 20480, posY, posZ);
                } else {
                    setPosition(posX - 20480, posY, posZ);
                }
            } else {
                setPosition(posX - 20480, posY, posZ);
            }
            flags &= -4194305;
        }
        // Bit 0x200000 marks a dive. Recovery is tested before boost, so the 1000 set when the
        // boost ends starts counting on the next update.
        if ((flags & 0x200000) != 0) {
            if (recoveryTimer > 0) {
                recoveryTimer -= dt;
                if (recoveryTimer <= 0) {
                    recoveryTimer = 0;
                    // -2228225 is ~0x220000. Both dive bits go, so chooseDirection steers again,
                    // and the frame returns to standing group 0 with the same facing.
                    flags &= -2228225;
                    downed = false;
                    setFrame(0 + (frameIndex & 7));
                    flags |= 128;
                }
            }
            if (boostTimer > 0) {
                boostTimer -= dt;
                if (boostTimer <= 0) {
                    boostTimer = 0;
                    velY = 0;
                    velX = 0;
                    // -130561 is ~0x1fe00: the four movement bits and the 0x2000 to 0x10000
                    // buttons. The same mask is cleared in the play's keys for the active player.
                    flags &= -130561;
                    if (this == play.activePlayer) {
                        play.clearKeys(130560);
                    }
                    sprinting = false;
                    recoveryTimer = 1000;
                }
            }
        } else {
            // sprinting survives only while bit 0x200000 is set.
            sprinting = false;
        }
        // For a role-0 focus player, each button bit passes to the teammate under indicator 0, 1
        // or 2. Only the first pressed bit, in that order, is handled per frame, and it is cleared
        // before use, so one press passes only once.
        if (this == play.focusPlayer && role == 0 && (play.flags & 0x8000) == 0 && !ignoreCollisions) {
            if ((flags & 0x4000) != 0) {
                flags &= -16385;
                if (this == play.activePlayer) {
                    play.clearKeys(16384);
                }
                if (play.playerIndicators[0].linked != null) {
                    evadeFrom((FootballPlayer) play.playerIndicators[0].linked);
                }
            } else if ((flags & 0x8000) != 0) {
                flags &= -32769;
                if (this == play.activePlayer) {
                    play.clearKeys(32768);
                }
                if (play.playerIndicators[1].linked != null) {
                    evadeFrom((FootballPlayer) play.playerIndicators[1].linked);
                }
            } else if ((flags & 0x10000) != 0) {
                flags &= -65537;
                if (this == play.activePlayer) {
                    play.clearKeys(65536);
                }
                if (play.playerIndicators[2].linked != null) {
                    evadeFrom((FootballPlayer) play.playerIndicators[2].linked);
                }
            }
        } else if (this == play.activePlayer && (play.state == 32 || play.state == 0x40000)
                && (action != 65536 || ignoreCollisions || (play.flags & 0x8000) != 0)) {
            if ((flags & 0x4000) != 0) {
                if ((flags & 0x200000) == 0) {
                    flags &= -16385;
                    if (this == play.activePlayer) {
                        play.clearKeys(16384);
                    }
                    startMove(2);
                }
            } else if ((flags & 0x8000) != 0) {
                if ((team.flags & 0x100) != 0) {
                    if ((flags & 0x400000) == 0) {
                        flags &= -32769;
                        if (this == play.activePlayer) {
                            play.clearKeys(32768);
                        }
                        startMove(1);
                    }
                } else if ((flags & 0x1000000) == 0) {
                    flags &= -32769;
                    if (this == play.activePlayer) {
                        play.clearKeys(32768);
                    }
                    startMove(5);
                }
            } else if ((flags & 0x10000) != 0 && (flags & 0x800000) == 0) {
                flags &= -65537;
                if (this == play.activePlayer) {
                    play.clearKeys(65536);
                }
                startMove(3);
            }
        }
        int animGroup;
        // Group 1 is the running cycle. A stopped player returns to standing group 0 with the same
        // facing. A moving one gets frameDelay = (8192 - attrN) * (1000 / frameData delay) >> 12;
        // attrN 4096 and a delay entry of 100 give 4096 * 10 >> 12 = 10, and a higher attrN
        // shortens it.
        if ((animGroup = (frameIndex >> 3)) == 1) {
            if (velX == 0 && velY == 0) {
                setFrame(0 + (frameIndex & 7));
            } else {
                frameDelay = (8192 - team.playData.attrN[slot]) * (1000 / frameData[delayOffset + frameIndex]) >> 12;
            }
        } else if (animGroup == 0 && (velX != 0 || velY != 0)) {
            setFrame(8 + (frameIndex & 7));
        }
        // Play flag 0x100 is cleared for an active player with bit 0x20000000 while play flags
        // 0x800 and 0x1000 are both clear.
        if ((play.flags & 0x100) != 0 && (flags & 0x20000000) != 0 && (play.flags & 0x800) == 0
                && (play.flags & 0x1000) == 0 && play.activePlayer == this) {
            play.flags &= -257;
        }
        // advanceFrame runs last, so the moves and frames chosen above affect this frame's
        // movement.
        advanceFrame(dt);
    }

    /**
     * Handles events whose source is this player. On 102 runs the
     * AI step, on 10003 moves to the stored waypoint and stops.
     */
    public final boolean onSelfEvent(GameObject source, int event, Object param, int other) {
        boolean handled = false;
        // Only self-sent events are handled; anything else returns false without reaching the base
        // class.
        if (source == this) {
            switch (event) {
                // 102 is the AI tick that handleEvent forwards after it has settled the action.
                case 102:
                    if (!think()) {
                        beginAction(16);
                    }
                    break;
                case 10003:
                    // 10003 snaps the player onto the scratch waypoint at ground level, then
                    // action 16 chooses what comes next.
                    velX = 0;
                    velY = 0;
                    setPosition(scratch[0], scratch[1], 0);
                    beginAction(16);
                    break;
                default:
                    // Only this path gives a result that handleEvent passes back to its caller.
                    handled = super.handleEvent(source, event, param, other);
                    break;
            }
        }
        return handled;
    }

    /**
     * Main event handler: reacts to game events according to
     * the player's current action.
     */
    public final boolean handleEvent(GameObject source, int event, Object param, int value) {
        AppNFL2006 nfl = AppNFL2006.instance;
        final PlayScreen play = (PlayScreen) anchor;
        final Team team = this.team;
        boolean result = false;
        // psm, cliType and opent stay -1 when team is null, but most cases below still read
        // this.team directly.
        int psm = -1;
        int cliType = -1;
        int opent = -1;
        if (team != null) {
            psm = team.currentPlay;
            cliType = AppNFL2006.getPlayFormation(psm);
            opent = team.opponent.currentPlay;
        }
        events:
        switch (event) {
            case 101:
                // Event 101 is a contact, with the other body in param. No push happens in states
                // 1048576, 8 and 16, or when param is the ball.
                if (play.state != 1048576 && play.state != 8 && play.state != 16) {
                    if (param != play.ball) {
                        FootballPlayer pusher;
                        FootballPlayer pushed;
                        // The side with team flag 0x100 always pushes, whichever player received
                        // the event.
                        if ((this.team.flags & 0x100) != 0) {
                            pusher = this;
                            pushed = (FootballPlayer) param;
                        } else {
                            pusher = (FootballPlayer) param;
                            pushed = this;
                        }
                        // strength is power minus defense on a 4096 = 1.0 scale; equal values
                        // give 4096.
                        int strength = pusher.team.power[pusher.slot] - pushed.team.defense[pushed.slot] + 4096;
                        // Each axis gets 163840 * strength / 4096 against its current sign, and a
                        // zero component counts as non-positive, so it is pushed positive. velX
                        // 8192 with strength 4096 becomes 8192 - 163840 = -155648; strength 6144
                        // would push by 245760 instead.
                        int pushedVelX = pushed.velX;
                        int pushedVelY = pushed.velY;
                        int newVelX = pushedVelX
                                + AppNFL2006.fixedMul((pushedVelX > 0 ? -1 : 1) * 163840, strength);
                        int newVelY = pushedVelY
                                + AppNFL2006.fixedMul((pushedVelY > 0 ? -1 : 1) * 163840, strength);
                        pushed.velX = newVelX;
                        pushed.velY = newVelY;
                        // In state 65536 with settings[4] on, the penalty always goes to the side
                        // without team flag 0x100, and the play moves to state 1048576.
                        if (play.state == 65536 && nfl.settings[4] != 0) {
                            if ((this.team.flags & 0x100) == 0) {
                                play.addPenalty(this.team, 1, 5, posX, posY);
                            } else {
                                play.addPenalty(this.team.opponent, 1, 5, posX, posY);
                            }
                            play.setPlayState(1048576);
                        }
                    }
                    // When the player sent the contact to himself, it also reaches the base
                    // handler through onSelfEvent.
                    onSelfEvent(source, event, param, value);
                }
                break;
            case 102: {
                // The checks before the switch run for every action; the switch then picks a new
                // action, and onSelfEvent runs think.
                boolean offense = (this.team.flags & 256) != 0;
                // A receiver waiting in 0x100000 starts running once he becomes the focus player,
                // or switches to action 2 once the ball is on the ground.
                if (action == 0x100000) {
                    if (play.focusPlayer == this) {
                        beginAction(262144);
                    } else if (play.ball.posZ <= 0) {
                        beginAction(2);
                    }
                }
                // For the carrier in 65536: holding something clears downed, flag 0x2000 or
                // 0x100000 runs think at once, and leaving zone sends event 1014 to the opposing
                // team once, until alerted is reset.
                if (action == 65536) {
                    if (linked != null) {
                        downed = false;
                    }
                    if ((flags & 0x2000) != 0 || (flags & 0x100000) != 0) {
                        onSelfEvent(source, event, param, value);
                    }
                    if (!alerted && !containsPointIn(posX, posY, zone)) {
                        this.team.opponent.handleEvent(this.team.opponent, 1014, this, 0);
                        alerted = true;
                    }
                }
                // A player in action 2 switches to 4 when his own team has the focus player in
                // state 32.
                if (action == 2 && play.focusPlayer != null && play.focusPlayer.team == this.team
                        && play.state == 32) {
                    beginAction(4);
                }
                // The active player skips the action switch and think while play flag 0x100 is
                // set.
                if (this == play.activePlayer && (play.flags & 0x100) != 0) {
                    break;
                }
                switch (action) {
                    case 1:
                    case 268435456: {
                        int distX;
                        // With play flag 0x8000 and a focus player, actions 1 and 268435456 switch
                        // to 2 once he is within 131070 on X or farther than 524280.
                        if (play.focusPlayer != null && (play.flags & 0x8000) != 0
                                && ((distX = AppNFL2006.abs(play.focusPlayer.posX - posX)) < 131070
                                        || distX > 524280)) {
                            beginAction(2);
                        }
                        break;
                    }
                    case 2:
                        // The player in action 2 who becomes the focus player runs (262144).
                        // Others switch to 4 once their team has the focus player, unless the play
                        // category is 16.
                        if (play.focusPlayer == this) {
                            beginAction(262144);
                            break;
                        }
                        if (play.focusPlayer != null && play.focusPlayer.team == this.team
                                && AppNFL2006.getPlayCategory(psm) != 16) {
                            beginAction(4);
                        }
                        break;
                    case 32:
                        // When the play goes live (state 32), action 32 picks the starting action
                        // from slot group and role. On offence: slot group 0 takes 65536 when
                        // holding something, else 4. Mid roles take 2097152, or 4 with flag 32768.
                        // Def roles take 512, groups 23 and 24 take 2, and the rest take 4 when
                        // there is a focus player, else 2. Play flag 2048 or phase 11 sends every
                        // offensive player to 33554432.
                        if (play.state == 32) {
                            if (offense) {
                                if ((play.flags & 2048) == 0 && play.playPhase != 11) {
                                    if (team.playData.slotGroup[slot] == 0) {
                                        if (linked != null) {
                                            if ((frameIndex >> 3) != 5) {
                                                beginAction(65536);
                                            }
                                            break;
                                        }
                                        beginAction(4);
                                        break;
                                    }
                                    if (team.isMidRole(slot)) {
                                        if (linked == null) {
                                            if ((play.flags & 32768) != 0) {
                                                beginAction(4);
                                                break;
                                            }
                                            beginAction(2097152);
                                        }
                                        break;
                                    }
                                    if (team.isDefRole(slot)) {
                                        beginAction(512);
                                        break;
                                    }
                                    if (team.playData.slotGroup[slot] != 23
                                            && team.playData.slotGroup[slot] != 24) {
                                        if (play.focusPlayer != null) {
                                            beginAction(4);
                                            break;
                                        }
                                        beginAction(2);
                                        break;
                                    }
                                    beginAction(2);
                                    break;
                                }
                                beginAction(33554432);
                                break;
                            }
                            // On defence, line-def roles start in action 1 unless flag 32768 is
                            // set. Everyone else takes 2, and flag 2048 or phase 11 sends everyone
                            // to 2.
                            if ((play.flags & 2048) == 0 && play.playPhase != 11) {
                                if (team.isLineDefRole(slot) && (play.flags & 32768) == 0) {
                                    beginAction(1);
                                    break;
                                }
                                beginAction(2);
                                break;
                            }
                            beginAction(2);
                        }
                        break;
                    case 64:
                        // Action 64 switches to 4 when his team gains the focus player and stays
                        // while the other team has him. With no focus player and flag 32768, it
                        // switches to 2 once ball.posY - posY (team flag 32) or posY - ball.posY
                        // is below 393210.
                        if (play.focusPlayer != null) {
                            if (play.focusPlayer.team == this.team) {
                                beginAction(4);
                            }
                            break;
                        }
                        if ((play.flags & 32768) != 0) {
                            if ((this.team.flags & 32) != 0) {
                                if (play.ball.posY - posY < 393210) {
                                    beginAction(2);
                                }
                                break;
                            }
                            if (posY - play.ball.posY < 393210) {
                                beginAction(2);
                            }
                        }
                        break;
                    case 131072:
                        // Action 131072 switches to 2 under flag 0x8000 once there is a focus
                        // player and the ball is within 393210 on Y.
                        if ((play.flags & 0x8000) != 0 && play.focusPlayer != null
                                && AppNFL2006.abs(posY - play.ball.posY) < 393210) {
                            beginAction(2);
                        }
                        break;
                    case 2097152:
                        // Action 2097152 switches to 4 once flag 0x8000 is set.
                        if ((play.flags & 0x8000) != 0) {
                            beginAction(4);
                        }
                        break;
                    default:
                        break;
                }
                // think runs after the switch, so it steers for the action just chosen.
                onSelfEvent(source, event, param, value);
                break;
            }
            case 201: {
                // value packs an animation group and a facing as group * 8 + direction; value 43
                // is group 5 facing 3.
                int group = value >> 3;
                int dir = value & 7;
                switch (group) {
                    // Group 2 moves on to group 3 with the same facing and stops there.
                    case 2:
                        setFrame(24 + dir);
                        break events;
                    case 4:
                    // Groups 4 and 6 fall through to the stand-up below.
                    case 6:
                        break;
                    case 5:
                        // In action 0x8000000, group 5 ends the event with a stand-up and event
                        // 1013 to the play. Otherwise it releases the pass queued by evadeFrom,
                        // which is thrown only if this player still has the focus.
                        if (action == 0x8000000) {
                            setFrame(0 + dir);
                            play.handleEvent(play, 1013, null, 0);
                            return true;
                        }
                        if (pendingTarget != null) {
                            if (play.focusPlayer == this) {
                                passBallTo(pendingTarget);
                            }
                            pendingTarget = null;
                        }
                        break;
                    default:
                        onSelfEvent(source, event, param, value);
                        break events;
                }
                // After groups 4, 5 and 6 the player stands with the reported facing and bit 128
                // set, and is no longer downed.
                setFrame(0 + dir);
                flags |= 128;
                downed = false;
                // Group 6 also presses a key mask on the play, chosen by team flag 32.
                if (group == 6) {
                    if ((this.team.flags & 32) != 0) {
                        play.keyPressed(32772);
                        break;
                    }
                    play.keyPressed(65792);
                }
                break;
            }
            case 1003:
                // Event 1003 sets bit 32 and sends a player in 1024 back through action 16.
                flags |= 32;
                if (action == 1024) {
                    beginAction(16);
                }
                // A defender holding the ball drops his link to it and returns false. An offensive
                // holder passes to the first slot whose formation role is 0, 23 or 24 and tags
                // that player with bit 0x8000000.
                if (linked == play.ball) {
                    if ((this.team.flags & 256) == 0) {
                        linked = null;
                        return false;
                    }
                    FootballPlayer receiver = null;
                    for (int i = 0; i < this.team.playerCount && receiver == null; i++) {
                        byte cell;
                        if ((cell = AppNFL2006.getFormationRole(cliType, i)) == 0 || cell == 24 || cell == 23) {
                            receiver = this.team.players[i];
                        }
                    }
                    receiver.flags |= 0x8000000;
                    passBallTo(receiver);
                    break;
                }
                // Defenders whose play attribute has bit 1 add up every route step, flipping X
                // under team flag 64 and choosing the Y sign by team flag 32. With route X bytes 2
                // and 3 and mSpeedSteps 1, k12 moves 20480 on X.
                if ((this.team.flags & 256) == 0
                        && (AppNFL2006.getPlayAttribute(psm, role) & 1) != 0) {
                    int j23 = posX;
                    int k23 = posY;
                    int k12 = scratch[0];
                    int k13 = scratch[1];
                    byte b0 = AppNFL2006.getRouteLength(psm, role);
                    for (int l23 = 0; l23 < b0; l23++) {
                        if ((this.team.flags & 64) != 0) {
                            k12 -= AppNFL2006.getRouteX(psm, role, l23) * nfl.mSpeedSteps << 12;
                        } else {
                            k12 += AppNFL2006.getRouteX(psm, role, l23) * nfl.mSpeedSteps << 12;
                        }
                        if ((this.team.flags & 32) != 0) {
                            k13 += AppNFL2006.getRouteY(psm, role, l23) * nfl.mSpeedSteps << 12;
                        } else {
                            k13 -= AppNFL2006.getRouteY(psm, role, l23) * nfl.mSpeedSteps << 12;
                        }
                    }
                    // run the route from its end point so action 1 sets up its bounds there
                    setPosition(k12, k13, 0);
                    beginAction(1);
                    // The position is restored afterwards, so only action 1's box reflects the end
                    // of the route.
                    setPosition(j23, k23, 0);
                }
                break;
            case 1004:
                // Only the focus player ends the play on 1004.
                if (this == play.focusPlayer) {
                    play.markBallDead();
                }
                break;
            case 1005: {
                int playAction;
                // Event 1005 is ignored unless the play is live (state 32 or 0x40000).
                if ((playAction = play.state) != 32 && playAction != 0x40000) {
                    break;
                }
                // The focus player checks whether his spot ends the play. Line roles at or past
                // posY 458752 or 3080192, by team flag 32, switch to 524288.
                if (this == play.focusPlayer) {
                    handleOutOfBounds();
                    break;
                }
                if (team.isLineRole(slot)) {
                    if ((team.flags & 32) != 0) {
                        if (posY <= 458752) {
                            beginAction(524288);
                        }
                        break;
                    }
                    if (posY >= 3080192) {
                        beginAction(524288);
                    }
                }
                break;
            }
            case 1007:
                // Event 1007: in state 32, a player not already in action 2 takes 131072 when the
                // opponent's play category is 16 and play flag 0x2000 is clear, otherwise 2. In
                // other states everyone takes 2.
                if (play.state == 32) {
                    if (action != 2) {
                        if (AppNFL2006.getPlayCategory(opent) == 16 && (play.flags & 0x2000) == 0) {
                            beginAction(131072);
                            break;
                        }
                        beginAction(2);
                    }
                    break;
                }
                beginAction(2);
                break;
            case 1008: {
                // Event 1008 carries the new focus player in param, and he himself is left alone.
                boolean offense = (this.team.flags & 256) != 0;
                if (this != param) {
                    // When this team's play category is 16, offensive players not holding the ball
                    // switch to 33554432 and defenders keep their action.
                    if (AppNFL2006.getPlayCategory(psm) == 16) {
                        if (offense && linked != play.ball && action != 0x2000000) {
                            beginAction(33554432);
                        }
                        break;
                    }
                    // Offensive forward and mid roles switch to 4, except a player in 512 while
                    // flag 32768 is clear.
                    if (offense) {
                        if (action == 512 && (play.flags & 32768) == 0
                                || !this.team.isForwardRole(slot) && !this.team.isMidRole(slot)) {
                            break;
                        }
                        beginAction(4);
                        break;
                    }
                    // Defenders switch to 2 when there is no focus player. Otherwise they switch
                    // when he is below ballPosition[1] (his own bit 0x20 set) or above it (bit
                    // clear).
                    if (play.focusPlayer == null) {
                        beginAction(2);
                        break;
                    }
                    if ((play.focusPlayer.flags & 0x20) != 0) {
                        if (play.focusPlayer.posY < play.ballPosition[1]) {
                            beginAction(2);
                        }
                        break;
                    }
                    if (play.focusPlayer.posY > play.ballPosition[1]) {
                        beginAction(2);
                    }
                }
                break;
            }
            case 1009:
                // Event 1009 reports a pass with the receiver in param, null when it comes from
                // evadeFrom. Outside state 0x40000, everyone except the receiver and the focus
                // player reacts: offensive forward and mid roles take 4, and defenders take
                // 0x10000000.
                if (play.state != 0x40000 && (FootballPlayer) param != this && this != play.focusPlayer) {
                    if ((this.team.flags & 256) != 0) {
                        if (!this.team.isForwardRole(slot) && !this.team.isMidRole(slot)) {
                            break;
                        }
                        beginAction(4);
                        break;
                    }
                    beginAction(0x10000000);
                }
                break;
            case 1010:
                // 0x801fffff keeps bits 0 to 20 and bit 31. 0xf7f5ffff then also clears 0x80000
                // and 0x20000 (0x8000000 is already gone), ending dives, moves, marks and receiver
                // tags.
                flags &= 0x801fffff;
                flags &= 0xf7f5ffff;
                flags |= 128;
                downed = false;
                alerted = false;
                ignoreCollisions = false;
                actionStep = 0;
                linked = null;
                target = null;
                velX = 0;
                velY = 0;
                cooldown = 0;
                sprinting = false;
                boostTimer = 0;
                recoveryTimer = 0;
                break;
            case 1012:
                // Event 1012 moves the player to 1024 unless he is in 0x8000000, and clears bits
                // 0x80000 and 0x20.
                if (action != 0x8000000) {
                    beginAction(1024);
                }
                downed = false;
                flags &= ~0x80020;
                break;
            case 1014: {
                // Event 1014 reports that an opposing carrier left his zone. A player in action 1
                // switches to 2 only if that carrier is within 393210 on Y, a player in 64 keeps
                // his action, and all others switch to 2.
                alerted = true;
                FootballPlayer other = (FootballPlayer) param;
                switch (action) {
                    case 1:
                        if (other != null && AppNFL2006.abs(posY - other.posY) < 393210) {
                            beginAction(2);
                        }
                        break;
                    case 64:
                        break;
                    default:
                        beginAction(2);
                        break;
                }
                break;
            }
            // 19000 is consumed with no effect and no base-class call.
            case 19000:
                break;
            default:
                result = onSelfEvent(source, event, param, value);
                break;
        }
        return result;
    }

    /**
     * Throws the ball toward a teammate. The aim point leads the
     * receiver, long throws get a random error that shrinks with
     * the thrower's accuracy, and the landing marker is placed
     * where the ball will come down.
     */
    public final void passBallTo(FootballPlayer lv) {
        AppNFL2006 nfl = AppNFL2006.instance;
        final PlayScreen play = (PlayScreen) anchor;
        // ck is the receiver's roster; below it is indexed by lv.role, not by slot.
        Roster ck = lv.team.playData;
        int playId = team.currentPlay;
        int cType = AppNFL2006.getPlayCategory(playId);
        // The receiver waits in 0x100000 until he becomes the focus player or the ball lands.
        lv.beginAction(0x100000);
        // The aim point is clamped to X 249036..1520436 and Y 249036..3289908 before any lead is
        // added.
        int targetX = AppNFL2006.min(AppNFL2006.max(lv.posX, 249036), 1520436);
        int targetY = AppNFL2006.min(AppNFL2006.max(lv.posY, 249036), 3289908);
        int deltaX = targetX - posX;
        int deltaY = targetY - posY;
        if (role != 10) {
            // Category 64 leads the receiver along his velocity. speedHeadroom works out to
            // abs(lv.velX), and likewise on Y. t and vx are the X and Y distances over passSpeed.
            // Each offset is that speed times the time, plus 52428, signed by the receiver's
            // direction; with t 40960 and abs(velX) 8192, fixedMul gives 81920 and the offset is
            // 134348.
            if (cType == 64) {
                int k13 = lv.velX < 0 ? -1 : 1;
                int j13 = lv.velY < 0 ? -1 : 1;
                final int speedHeadroom = nfl.passSpeed - (nfl.passSpeed - AppNFL2006.abs(lv.velX));
                final int ySpeedHeadroom = nfl.passSpeed - (nfl.passSpeed - AppNFL2006.abs(lv.velY));
                int t = AppNFL2006.abs(AppNFL2006.fixedDiv(deltaX, nfl.passSpeed));
                int vx = AppNFL2006.abs(AppNFL2006.fixedDiv(deltaY, nfl.passSpeed));
                final int xOffset = AppNFL2006.fixedMul(speedHeadroom * k13, t)
                        + 52428 * k13;
                final int yOffset = AppNFL2006.fixedMul(ySpeedHeadroom * j13, vx)
                        + 52428 * j13;
                // Each offset is applied only while lv.posX + deltaX + offset stays strictly
                // between 0x30000 and 0x180000 (on Y, 0x30000 and 0x330000); otherwise that axis
                // keeps the aim without lead.
                if (lv.posX + deltaX + xOffset > 0x30000
                        && lv.posX + deltaX + xOffset < 0x180000) {
                    deltaX += xOffset;
                }
                if (lv.posY + deltaY + yOffset > 0x30000
                        && lv.posY + deltaY + yOffset < 0x330000) {
                    deltaY += yOffset;
                }
            } else if (cType == 32) {
                int lb = lv.role;
                int j = AppNFL2006.fixedMul(deltaX, deltaX) + AppNFL2006.fixedMul(deltaY, deltaY);
                int kz = AppNFL2006.fixedDiv(AppNFL2006.sqrtFixed(j), nfl.passSpeed);
                int l22 = AppNFL2006.fixedMul(ck.valueP[lb] >> 1, kz);
                byte b = AppNFL2006.getRouteX(playId, lb, 0);
                byte b3 = AppNFL2006.getRouteY(playId, lb, 0);
                int kz1 = AppNFL2006.sqrtFixed(b * b + b3 * b3 << 12);
                int i23 = AppNFL2006.fixedDiv(b << 12, kz1);
                int j23 = AppNFL2006.fixedDiv(b3 << 12, kz1);
                if ((team.flags & 32) == 0) {
                    i23 = -i23;
                    j23 = -j23;
                }
                if ((team.flags & 64) != 0) {
                    i23 = -i23;
                }
                int x = AppNFL2006.fixedMul(i23, l22) + lv.posX;
                int y = AppNFL2006.fixedMul(j23, l22) + lv.posY;
                deltaX = x - posX;
                deltaY = y - posY;
            }
        }
        // Throws along a single axis skip sqrtFixed; otherwise the distance is the fixed-point
        // root of the summed squares.
        int k22;
        if (deltaX == 0) {
            k22 = AppNFL2006.abs(deltaY);
        } else if (deltaY == 0) {
            k22 = AppNFL2006.abs(deltaX);
        } else {
            k22 = AppNFL2006.sqrtFixed(AppNFL2006.fixedMul(deltaX, deltaX) + AppNFL2006.fixedMul(deltaY, deltaY));
        }
        // Error width: lb1 = 110 - accuracy * 100 / 4096, so accuracy 4096 gives 10 and accuracy 0
        // gives 110. j24 is that percentage of half the distance.
        int lb1 = 110 - (team.accuracy[slot] * 100 >> 12);
        int j24 = (((k22) >> 1) * lb1) / 100;
        // Throws longer than 786420 get random error. At that length j24 is at least 393210 * 10 /
        // 100 = 39321, so the modulus is never by 0. Java's % keeps the sign of nextInt, so each
        // offset lies strictly between -3 * j24 and j24.
        if (k22 > 786420 && role != 10) {
            deltaX += -j24 + nfl.random.nextInt() % (j24 << 1);
            deltaY += -j24 + nfl.random.nextInt() % (j24 << 1);
            // The aim after the error is pulled back into the X 0x30000..0x180000 and Y
            // 0x30000..0x330000 box, and the distance is recomputed.
            if (posX + deltaX < 0x30000) {
                deltaX = 0x30000 - posX;
            }
            if (posX + deltaX > 0x180000) {
                deltaX = 0x180000 - posX;
            }
            if (posY + deltaY < 0x30000) {
                deltaY = 0x30000 - posY;
            }
            if (posY + deltaY > 0x330000) {
                deltaY = 0x330000 - posY;
            }
            if (deltaX == 0) {
                k22 = AppNFL2006.abs(deltaY);
            } else if (deltaY == 0) {
                k22 = AppNFL2006.abs(deltaX);
            } else {
                k22 = AppNFL2006.sqrtFixed(AppNFL2006.fixedMul(deltaX, deltaX) + AppNFL2006.fixedMul(deltaY, deltaY));
            }
        }
        // Range cap is 1048560 * (1 + accuracy / 4096), never more than the distance. For example,
        // accuracy 2048 caps it at 1572840.
        int k23 = 1048560;
        k23 += AppNFL2006.fixedMul(team.accuracy[slot], 1048560);
        // k23 can shorten the distance used for timing below the true distance k22, never lengthen
        // it.
        k23 = AppNFL2006.min(k23, k22);
        int dx, dy;
        int l2;
        // l2 is the ball speed. k23 / 26214, floored at 20, gives passSpeed/2 + passSpeed/2 * 20 /
        // l2, so short throws use the full passSpeed and longer ones slow toward half; k23 1048560
        // gives l2 40 and 0.75 * passSpeed. Role 10 always uses passSpeed.
        if (role != 10) {
            l2 = k23 / 26214;
            if (l2 < 20) {
                l2 = 20;
            }
            l2 = (nfl.passSpeed >> 1) + ((nfl.passSpeed >> 1) * 20) / l2;
        } else {
            l2 = nfl.passSpeed;
        }
        int l22;
        // l22 is the flight time; forcing it to at least 1 keeps the fixedDiv calls below from
        // dividing by zero.
        if ((l22 = AppNFL2006.fixedDiv(k23, l2)) == 0) {
            l22 = 1;
        }
        // Dividing the full offset by l22 makes the ball cover deltaX and deltaY in time l22. A
        // capped k23 therefore shortens the flight time and raises the speed rather than
        // shortening the throw.
        play.ball.velX = AppNFL2006.fixedDiv(deltaX, l22);
        play.ball.velY = AppNFL2006.fixedDiv(deltaY, l22);
        // The ball leaves from the thrower, raised by his radius.
        play.ball.setPosition(posX, posY, posZ + radius);
        dx = play.ball.posX + AppNFL2006.fixedMul(play.ball.velX, l22);
        dy = play.ball.posY + AppNFL2006.fixedMul(play.ball.velY, l22);
        // kickBall becomes the landing marker at the end point. Its bit 2 is what think and the
        // receivers test to treat the marker as live.
        play.kickBall.setPosition(dx, dy, -204800);
        play.kickBall.flags |= 2;
        if (l22 != 0) {
            // The vertical speed is (-radius / 4) / l22 plus 0x4e66 * l22, so longer flights
            // launch higher. Role 10 uses three quarters of it ((i3 >> 1) + (i3 >> 2)) and starts
            // 8192 lower.
            int i3 = AppNFL2006.fixedDiv(-radius >> 2, l22) + AppNFL2006.fixedMul(0x4e66, l22);
            if (role != 10) {
                play.ball.velZ = i3;
            } else {
                play.ball.velZ = (i3 >> 1) + (i3 >> 2);
                play.ball.setPosition(play.ball.posX, play.ball.posY, play.ball.posZ - 8192);
            }
        } else {
            play.ball.velZ = 0;
        }
        // Role 0 throwing on a size 64 play records himself as passTarget, with play flag
        // 0x10000.
        if (role == 0 && cType == 64) {
            play.flags |= 0x10000;
            play.passTarget = this;
        }
        // receiverTarget tells the play who the pass is for.
        play.receiverTarget = lv;
        // This sets bit 2 on the held body, the bit pickUpBall clears on the ball; the hold is
        // released after event 30000.
        linked.flags |= 2;
        play.handleEvent(play, 30000, null, 0);
        linked = null;
        // Throwers other than role 10 show the group 5 throw frame with their facing and clear bit
        // 128.
        if (role != 10) {
            setFrame(40 + (frameIndex & 7));
            flags &= -129;
        }
    }

    /**
     * Switches to action x and returns the previous action.
     * Entering action 256 loads the next route waypoint into
     * scratch, mirrored by the team's direction flags.
     */
    public final int setAction(int x) {
        AppNFL2006 nfl = AppNFL2006.instance;
        int oldAction = action;
        final PlayScreen play = (PlayScreen) anchor;
        // cooldown and target are reset on every call, even when x equals the current action.
        cooldown = 0;
        // A marked opponent is released (bit 0x80000 cleared), but the ball stays held.
        if (linked != null && linked != play.ball) {
            linked.flags &= -524289;
            linked = null;
        }
        target = null;
        // The set-up below runs only on a real change, so repeating action 256 does not load
        // another waypoint.
        if (oldAction != x) {
            action = x;
            switch (x) {
                case 32:
                case 1024:
                    // Actions 32 and 1024 rewind the route and drop the movement and button bits.
                    actionStep = 0;
                    flags &= ~0x1fe00;
                    break;
                // Action 256 loads route step actionStep: route byte * mSpeedSteps << 12,
                // negated unless team flag 32 is set, with X flipped again under flag 64, then
                // added to the position. For example, byte 3 and mSpeedSteps 2 give 24576.
                case 256: {
                    target = null;
                    dirty = true;
                    int j = team.currentPlay;
                    if ((team.flags & 32) != 0) {
                        scratch[1] = AppNFL2006.getRouteY(j,
                                role, actionStep)
                                * nfl.mSpeedSteps << 12;
                        scratch[0] = AppNFL2006.getRouteX(j, role,
                                actionStep) * nfl.mSpeedSteps << 12;
                    } else {
                        scratch[1] = -(AppNFL2006.getRouteY(j, role,
                                actionStep) * nfl.mSpeedSteps << 12);
                        scratch[0] = -(AppNFL2006
                                .getRouteX(j, role, actionStep)
                                * nfl.mSpeedSteps << 12);
                    }
                    if ((team.flags & 64) != 0) {
                        scratch[0] = -scratch[0];
                    }
                    scratch[0] = posX + scratch[0];
                    scratch[1] = posY + scratch[1];
                    // actionStep advances so the next entry into 256 loads the following step.
                    // beginAction(16) compares it with getRouteLength to end the route.
                    actionStep++;
                }
                default:
                    break;
            }
        }
        return oldAction;
    }

    /**
     * Core action transition method. Switches to action l and
     * performs the setup for the new action. Returns the previous
     * action.
     */
    public final int beginAction(int l) {
        final PlayScreen play = (PlayScreen) anchor;
        final Team team = this.team;
        final Team ck = this.team.opponent;
        int psm = this.team.currentPlay;
        int playInfo2 = this.team.opponent.currentPlay;
        if (psm != -1) {
            AppNFL2006.getPlayFormation(psm);
        }
        // Leaving 0x100000 sets play flag 0x100, whatever the new action is.
        if (action == 0x100000) {
            play.flags |= 0x100;
        } else if (l == 4) {
            if (action == 8 || action == 0x100) {
                return action;
            }
        } else if ((l == 16 || l == 32) && play.state == 0x40000) {
            return action;
        }
        // setAction is always called, and the shared set-up and the switch below always run, even
        // when l equals the current action. -1048577 is ~0x100000.
        int old = setAction(l);
        blockTimer = 0;
        flags |= 128;
        flags &= -1048577;
        dirty = true;
        switch (l) {
            case 1: {
                // Action 1 box: play.sizeX / 6 on each side of the player, halved on one side when
                // posX is below 790528 or above 974848.
                int j12 = play.sizeX / 6;
                // With sizeX 600000, j12 is 100000, so posX 700000 gives an X range of
                // 600000..750000.
                if (posX < 790528) {
                    targetBounds[0] = posX - j12;
                    targetBounds[2] = posX + (j12 >> 1);
                } else if (posX > 974848) {
                    targetBounds[0] = posX - (j12 >> 1);
                    targetBounds[2] = posX + j12;
                } else {
                    targetBounds[0] = posX - j12;
                    targetBounds[2] = posX + j12;
                }
                // Near the ball line (within 0x1fffe on Y) the box spans 262140 from
                // ballPosition[1] toward the side set by team flag 32. Farther away it runs from
                // the player's Y, widened by 0x1fffe, to 0x30000 or 0x330000.
                if (AppNFL2006.abs(posY - play.ballPosition[1]) < 0x1fffe) {
                    if ((this.team.flags & 32) != 0) {
                        targetBounds[1] = play.ballPosition[1];
                        targetBounds[3] = play.ballPosition[1] + 262140;
                        break;
                    }
                    targetBounds[1] = play.ballPosition[1] - 262140;
                    targetBounds[3] = play.ballPosition[1];
                    break;
                }
                if ((this.team.flags & 32) == 0) {
                    targetBounds[1] = 0x30000;
                    targetBounds[3] = posY + 0x1fffe;
                    break;
                }
                targetBounds[1] = posY - 0x1fffe;
                targetBounds[3] = 0x330000;
                break;
            }
            // 4 drops linked and falls into 2; both start with the ball as target.
            case 4:
                linked = null;
            case 2:
                target = play.ball;
                break;
            // 16 is the arrival step: it clears the movement bits, picks what follows from the
            // play state, then tells the team with event 10000 and the role. In state 8 the player
            // faces the ball and goes to 1024. In states 16, 65536, 262144, 0x400000 and 0x800000
            // he stops facing 0 or 4 and goes to 1024. In state 32 he takes the next route step
            // (256), or 128 past the last one.
            case 16: {
                flags &= ~0x1fe00;
                switch (play.state) {
                    case 8: {
                        velX = 0;
                        velY = 0;
                        setFrame(computeDirection(play.ball.posX - posX, play.ball.posY - posY));
                        beginAction(1024);
                        break;
                    }
                    case 16:
                    case 65536:
                    case 262144:
                    case 0x400000:
                    case 0x800000: {
                        velX = 0;
                        velY = 0;
                        if ((this.team.flags & 32) != 0) {
                            setFrame(0);
                        } else {
                            setFrame(4);
                        }
                        if (play.state != 0x40000) {
                            beginAction(1024);
                            break;
                        }
                        beginAction(32);
                        break;
                    }
                    case 32: {
                        if (actionStep < AppNFL2006.getRouteLength(psm, role)) {
                            beginAction(256);
                            break;
                        }
                        beginAction(128);
                        break;
                    }
                    default:
                        break;
                }
                this.team.handleEvent(this.team, 10000, null, role);
                break;
            }
            // Action 64 picks the unmarked opponent with the smallest X gap in units of 4096,
            // adding 10000 for slot groups 1 and 2 and 1000 for group 6. A group-6 player 40960
            // away scores 1010 and loses to a group-0 player 409600 away at 100. The chosen one
            // gets mark bit 0x80000; with none free the player takes action 1.
            case 64: {
                FootballPlayer closest = null;
                int i23 = 0xfffffff;
                for (int k24 = 0; k24 < ck.playerCount; k24++) {
                    FootballPlayer laj1;
                    if (((laj1 = ck.players[k24]).flags & 0x80000) == 0) {
                        int j26 = AppNFL2006.abs(laj1.posX - posX) >> 12;
                        switch (ck.playData.slotGroup[laj1.slot]) {
                            case 1:
                            case 2:
                                j26 += 10000;
                                break;
                            case 6:
                                j26 += 1000;
                                break;
                            default:
                                break;
                        }
                        if (j26 < i23) {
                            closest = laj1;
                            i23 = j26;
                        }
                    }
                }
                if (closest == null) {
                    beginAction(1);
                } else {
                    linked = closest;
                    linked.flags |= 0x80000;
                }
                // 78642 in cooldown becomes the Y margin that think keeps from the mark.
                cooldown = 78642;
                break;
            }
            // 128 follows the end of a route. Offence waits in 32. Defence reads play attribute
            // bits 1, 2, 4 and 8, in that order, for actions 1, 2, 0x400000 and 64, and otherwise
            // waits in 32.
            case 128: {
                if ((this.team.flags & 256) != 0) {
                    beginAction(32);
                    break;
                }
                byte i24;
                if (((i24 = AppNFL2006.getPlayAttribute(psm, role)) & 1) != 0) {
                    beginAction(1);
                    break;
                }
                if ((i24 & 2) != 0) {
                    beginAction(2);
                    break;
                }
                if ((i24 & 4) != 0) {
                    beginAction(0x400000);
                    break;
                }
                if ((i24 & 8) != 0) {
                    beginAction(64);
                    break;
                }
                beginAction(32);
                break;
            }
            case 512: {
                // 512 builds an aim point from the player toward the ball through normalize and
                // scaleVector with 5, then falls through to 33554432 to take a mark as well.
                targetBounds[0] = play.ball.posX - posX;
                targetBounds[1] = play.ball.posY - posY;
                AppNFL2006.normalize(targetBounds, targetBounds);
                AppNFL2006.scaleVector(targetBounds, targetBounds, 5);
                targetBounds[0] += posX;
                targetBounds[1] += posY;
                targetBounds[2] += posZ;
            }
            case 33554432: {
                // A ball holder switches to 0x40000 instead. Others target the ball and mark the
                // first unmarked opponent, then hand the mark to any later unmarked opponent
                // closer than that first one by Manhattan distance, clearing the old mark each
                // time.
                if (linked == play.ball) {
                    if (action != 0x40000) {
                        beginAction(0x40000);
                    }
                    return old;
                }
                dirty = true;
                target = play.ball;
                int k23;
                // first opponent not yet marked by another player
                for (k23 = 0; k23 < ck.playerCount && (ck.players[k23].flags & 0x80000) != 0; k23++) {
                }
                linked = ck.players[k23];
                linked.flags |= 0x80000;
                int nearest = AppNFL2006.abs(linked.posX - posX) + AppNFL2006.abs(linked.posY - posY);
                for (int k25 = 0; k25 < ck.playerCount; k25++) {
                    int l26;
                    if ((l26 = AppNFL2006.abs(ck.players[k25].posX - posX) + AppNFL2006.abs(ck.players[k25].posY
                            - posY)) < nearest && (ck.players[k25].flags & 0x80000) == 0) {
                        linked.flags &= -524289;
                        linked = ck.players[k25];
                        linked.flags |= 0x80000;
                    }
                }
                break;
            }
            case 65536: {
                // 65536 sets up the carrier: downed, cooldown 12288, flag 0x100000 set and inputs
                // cleared. zone spans the X range of the def-role teammates widened by 78642, and
                // 262140 each way on Y. With no def-role teammate, minX stays 0xfffffff and maxX
                // -1, so zone[0] ends above zone[2].
                int minX = 0xfffffff;
                int maxX = -1;
                cooldown = 12288;
                downed = true;
                alerted = false;
                if (this == play.activePlayer) {
                    play.clearKeys(130560);
                }
                flags &= -130561;
                flags |= 0x100000;
                for (int l24 = 0; l24 < this.team.playerCount; l24++) {
                    if (team.isDefRole(this.team.players[l24].slot)) {
                        if (this.team.players[l24].posX < minX) {
                            minX = this.team.players[l24].posX;
                        }
                        if (this.team.players[l24].posX > maxX) {
                            maxX = this.team.players[l24].posX;
                        }
                    }
                }

                zone[0] = minX - 78642;
                zone[2] = maxX + 78642;
                if ((this.team.flags & 32) != 0) {
                    zone[1] = posY - 262140;
                    zone[3] = posY + 262140;
                } else {
                    zone[1] = posY - 262140;
                    zone[3] = posY + 262140;
                }
                int i25 = 0;
                // A play with no key player (all three entries -1) sets ignoreCollisions, which
                // sends the carrier's buttons to special moves in update.
                for (int k26 = 0; k26 < 3; k26++) {
                    if (AppNFL2006.getPlayKeyPlayer(psm, k26) != -1) {
                        i25++;
                    }
                }

                if (i25 == 0) {
                    ignoreCollisions = true;
                }
                break;
            }
            case 262144: {
                // 262144 sets blockTimer 1 so the next update frees the runner to choose a
                // direction. It aims the camera by team flag 32, sends event 1008 with this
                // player, hides the indicators and falls through to clear target.
                blockTimer = 1;
                if ((team.flags & 32) != 0) {
                    play.setCameraMode(0);
                } else {
                    play.setCameraMode(1);
                }
                play.handleEvent(play, 1008, this, 0);
                play.hideIndicators();
            }
            case 131072: {
                target = null;
                break;
            }
            case 1048576: {
                // 1048576 is the receiver. A slot outside group 0 targets the landing marker and
                // clears play flag 0x100 when on the active player's team; a group-0 slot becomes
                // the carrier (65536).
                if (team.playData.slotGroup[slot] != 0) {
                    if (play.activePlayer != null && this.team == play.activePlayer.team) {
                        play.flags &= -257;
                    }
                    target = play.kickBall;
                    break;
                }
                beginAction(65536);
                break;
            }
            case 2097152: {
                // 2097152 uses the current spot as its waypoint.
                linked = null;
                target = null;
                scratch[0] = posX;
                scratch[1] = posY;
                break;
            }
            case 0x400000: {
                // 0x400000 marks the opponent whose formation role is 0 in the opponent's play and
                // stores his position; without one the player takes action 1.
                linked = null;
                for (int i12 = 0; i12 < ck.playerCount && linked == null; i12++) {
                    if (AppNFL2006.getFormationRole(AppNFL2006.getPlayFormation(playInfo2), i12) == 0) {
                        linked = ck.players[i12];
                        break;
                    }
                }

                if (linked == null) {
                    beginAction(1);
                    break;
                }
                targetBounds[0] = linked.posX;
                targetBounds[1] = linked.posY;
                break;
            }
            case 67108864: {
                // 67108864 starts at the current spot with a waypoint 409600 along Y, its sign set
                // by team flag 32; think ends it after 52428 of movement on Y.
                downed = false;
                targetBounds[0] = posX;
                targetBounds[1] = posY;
                scratch[0] = posX;
                if ((team.flags & 32) != 0) {
                    scratch[1] = posY - 409600;
                } else {
                    scratch[1] = posY + 409600;
                }
                break;
            }
            case 134217728: {
                // 134217728 clears play flag 0x100 and resets offField before the player heads for
                // his Y limit.
                play.flags &= -257;
                offField = false;
                break;
            }
            default:
                break;
        }
        return old;
    }

    /**
     * AI step for the current action: picks a waypoint in scratch,
     * scores the eight directions and sets the directional input.
     * Always returns true.
     */
    public final boolean think() {
        final PlayScreen play = (PlayScreen) anchor;
        FootballPlayer receiver = null;
        boolean steer = true;
        boolean avoidCollision = false;
        boolean ignoreX = false;
        int psm = this.team.currentPlay;
        // A player in 1024 does nothing.
        if (action == 1024) {
            return true;
        }
        // The carrier logic for 65536 runs on every tick, whatever dirty is, and only while linked
        // holds something.
        if (action == 65536) {
            int size = AppNFL2006.getPlayCategory(psm);
            if (linked != null) {
                // Category 32 throws at once to the first key player with an index from 1 to 10
                // and then waits in 32; with none, the carrier runs (262144). Event 1009 goes out
                // either way, with a null receiver in the run case.
                if (size == 32) {
                    for (int i = 0; i < 3 && receiver == null; i++) {
                        byte index;
                        if ((index = AppNFL2006.getPlayKeyPlayer(psm, i)) >= 1 && index <= 10) {
                            receiver = this.team.players[index];
                        }
                    }
                    if (receiver != null) {
                        receiver.flags |= 0x8000000;
                        alerted = true;
                        passBallTo(receiver);
                        beginAction(32);
                    } else {
                        beginAction(262144);
                    }
                    play.handleEvent(play, 1009, receiver, 0);
                } else if (size == 64) {
                    // In category 64, cooldown runs down by frameDelta, and its expiry lets the
                    // pass choice below run.
                    cooldown -= play.frameDelta;
                    boolean expired = cooldown <= 0;
                    // The backing-off movement runs while flag 0x100000 is set, or for a player
                    // other than the active one with time left. Only that second case reacts to
                    // opponents: one closer than 131070 forces the pass, and one closer than
                    // 262140 makes him step on X away from it.
                    if (play.activePlayer != this && !expired || (flags & 0x100000) != 0) {
                        if ((flags & 0x100000) == 0) {
                            if (dirty) {
                                this.team.findNearest(this.team.opponent, this, null, nearbyPlayers, nearbyDistances);
                            }
                            if (nearbyDistances[0] < 131070) {
                                expired = true;
                            } else if (nearbyDistances[0] < 262140) {
                                if (nearbyPlayers[0].posX - posX > 0) {
                                    flags &= ~0x800;
                                    flags |= 0x200;
                                } else {
                                    flags &= ~0x200;
                                    flags |= 0x800;
                                }
                            }
                        }
                        boolean stop = false;
                        int facing;
                        // He moves along Y until 209712 from the ball line or the posY limit
                        // (3237480 with team flag 0x20, 301464 without). Reaching either stops
                        // him, clears 0x100000 and faces him 0 or 4.
                        if ((this.team.flags & 0x20) != 0) {
                            facing = 0;
                            if (posY - play.ballPosition[1] < 209712) {
                                if (posY < 3237480) {
                                    flags &= ~0x400;
                                    flags |= 0x1000;
                                } else {
                                    stop = true;
                                }
                            } else {
                                stop = true;
                            }
                        } else {
                            facing = 4;
                            if (play.ballPosition[1] - posY < 209712) {
                                if (posY > 301464) {
                                    flags &= ~0x1000;
                                    flags |= 0x400;
                                } else {
                                    stop = true;
                                }
                            } else {
                                stop = true;
                            }
                        }
                        if (stop) {
                            if (this == play.activePlayer) {
                                play.clearKeys(130560);
                            }
                            flags &= ~0x1fe00;
                            flags &= ~0x100000;
                            velX = 0;
                            velY = 0;
                            velZ = posZ;
                            setFrame(0 + facing);
                        }
                    }
                    // A pass is chosen when a non-active carrier runs out of time or has a button
                    // bit from 0x4000 to 0x10000, or when bit 0x2000 is set. Indicators showing
                    // frame 0 are packed first and one of three slots is picked at random. An
                    // empty pick falls back to indicators on frame 1, or to all three for the
                    // active player's team. No pass is made under play flag 0x8000 or while the
                    // pick stays empty.
                    if (this != play.activePlayer && (expired || (flags & 0x1c000) != 0) || (flags & 0x2000) != 0) {
                        Random random = AppNFL2006.instance.random;
                        int count = 0;
                        FootballPlayer[] candidates = new FootballPlayer[3];
                        for (int i = 0; i < 3; i++) {
                            candidates[i] = null;
                        }
                        for (int i = 0; i < 3; i++) {
                            FootballPlayer candidate = (FootballPlayer) play.playerIndicators[i].linked;
                            if (play.playerIndicators[i] != null && play.playerIndicators[i].frameIndex == 0) {
                                candidates[count++] = candidate;
                            }
                        }
                        int pick = AppNFL2006.abs(random.nextInt()) % 3;
                        if (candidates[pick] == null) {
                            for (int i = 0; i < 3 && count < 3; i++) {
                                FootballPlayer candidate = (FootballPlayer) play.playerIndicators[i].linked;
                                if (play.playerIndicators[i] != null && play.playerIndicators[i].frameIndex == 1) {
                                    candidates[count++] = candidate;
                                }
                            }
                            if (count != 0) {
                                pick = AppNFL2006.abs(random.nextInt()) % count;
                            } else if (this.team == play.activePlayer.team) {
                                for (int i = 0; i < 3 && count < 3; i++) {
                                    candidates[count++] = (FootballPlayer) play.playerIndicators[i].linked;
                                }
                                pick = AppNFL2006.abs(random.nextInt()) % count;
                            }
                        }
                        FootballPlayer chosen;
                        if ((chosen = candidates[pick]) != null && (play.flags & 0x8000) == 0) {
                            evadeFrom(chosen);
                        }
                    }
                } else {
                    // Other categories only send event 30000 to the play.
                    play.handleEvent(play, 30000, null, 0);
                }
            }
        } else if (dirty) {
            // dirty is cleared first; actions below can set it again by calling beginAction.
            dirty = false;
            resetDirectionScores();
            switch (action) {
                case 1: {
                    int margin = 52428;
                    Team opponent;
                    // facingUp is the opposing team's flag 0x20.
                    boolean facingUp = ((opponent = this.team.opponent).flags & 0x20) != 0;
                    int x = posX;
                    boolean blocked = false;
                    int inside = 0;
                    int sumDX = 0;
                    int lineY = play.ballPosition[1];
                    MovingBody marker;
                    if ((marker = play.kickBall) != null && (marker.flags & 2) != 0 && (play.flags & 0x8000) != 0) {
                        beginAction(2);
                        break;
                    }
                    // Opponents with a def role are skipped. Each one inside the box adds x minus
                    // its X to sumDX, and the first one inside resets lineY to the ball line,
                    // dropping earlier pulls. Inside opponents, and outside ones seen before any
                    // was inside, pull lineY to within margin of that opponent on the side given
                    // by facingUp.
                    for (int i = opponent.playerCount - 1; i >= 0; i--) {
                        MovingBody other = opponent.players[i];
                        if (!opponent.isDefRole(((FootballPlayer) other).slot)) {
                            if (overlaps2D(other.bounds, targetBounds)) {
                                sumDX += x - other.posX;
                                if (++inside == 1) {
                                    lineY = play.ballPosition[1];
                                }
                                blocked = true;
                            } else if (inside == 0) {
                                blocked = true;
                            }
                            if (blocked) {
                                blocked = false;
                                if (facingUp) {
                                    if (lineY > other.posY - margin) {
                                        lineY = other.posY - margin;
                                    }
                                } else if (lineY < other.posY + margin) {
                                    lineY = other.posY + margin;
                                }
                            }
                        }
                    }
                    int destX;
                    // With nobody inside, destX copies opponent.players[0]'s X offset from the
                    // ball onto the box centre. With one, destX = 2x - his X, the reflection of
                    // that opponent through the player: x 500000 and an opponent at 480000 give
                    // 520000. With more, destX is x plus the mean offset, and lineY moves one more
                    // margin.
                    if (inside == 0) {
                        int centerX = (targetBounds[2] - targetBounds[0] >> 1) + targetBounds[0];
                        destX = opponent.players[0].posX - play.ballPosition[0] + centerX;
                    } else if (inside == 1) {
                        destX = sumDX + x;
                    } else {
                        destX = sumDX / inside + x;
                        if (facingUp) {
                            lineY -= margin;
                        } else {
                            lineY += margin;
                        }
                    }
                    // Both results are clamped into the action 1 box.
                    if (destX < targetBounds[0]) {
                        destX = targetBounds[0];
                    }
                    if (destX > targetBounds[2]) {
                        destX = targetBounds[2];
                    }
                    if (lineY < targetBounds[1]) {
                        lineY = targetBounds[1];
                    }
                    if (lineY > targetBounds[3]) {
                        lineY = targetBounds[3];
                    }
                    scratch[0] = destX;
                    scratch[1] = lineY;
                    scratch[2] = 0;
                    break;
                }
                case 2: {
                    // Bit 0x20000000 forces the ball as target, with collision avoidance.
                    // Otherwise a target other than the focus player is replaced: a marker whose
                    // bit 2 is clear by the focus player or the ball, the ball by the focus player
                    // or a live marker, anything else by the focus player or the ball. The null
                    // branch is reached only when target equals a null focus player.
                    if ((flags & 0x20000000) != 0) {
                        target = play.ball;
                        avoidCollision = true;
                    } else if (target != play.focusPlayer) {
                        if (target == play.kickBall) {
                            if ((play.kickBall.flags & 2) == 0) {
                                if (play.focusPlayer != null) {
                                    target = play.focusPlayer;
                                } else {
                                    target = play.ball;
                                }
                            }
                        } else if (target == play.ball) {
                            if (play.focusPlayer != null) {
                                target = play.focusPlayer;
                            } else if ((play.kickBall.flags & 2) != 0) {
                                target = play.kickBall;
                            }
                        } else if (play.focusPlayer != null) {
                            target = play.focusPlayer;
                        } else {
                            target = play.ball;
                        }
                    } else if (target == null) {
                        if ((play.kickBall.flags & 2) != 0) {
                            target = play.kickBall;
                        } else {
                            target = play.ball;
                        }
                    }
                    int offsetX = 0;
                    int tx = target.posX;
                    int ty = target.posY;
                    // A player target is led only when he, this player and the gap all point the
                    // same way on X. timeX and timeY are the gap over the target's velocity, or
                    // over his speed when that is zero, cut to three quarters when both are
                    // non-zero (40960 becomes 30720). leadY projects his Y motion, offsetX uses
                    // own or target X velocity, and gap stays back by a quarter of his sizeY, or
                    // half when both leads are set.
                    if (target != play.ball && target != play.kickBall) {
                        FootballPlayer chased = (FootballPlayer) target;
                        int dx = tx - posX;
                        int dy = ty - posY;
                        if (dx > 0 && velX > 0 && chased.velX > 0 || dx < 0 && velX < 0 && chased.velX < 0) {
                            int timeX;
                            if (chased.velX != 0) {
                                timeX = AppNFL2006.abs(AppNFL2006.fixedDiv(dx, chased.velX));
                            } else {
                                timeX = AppNFL2006.abs(AppNFL2006.fixedDiv(dx, chased.speed));
                            }
                            int timeY;
                            if (chased.velY != 0) {
                                timeY = AppNFL2006.abs(AppNFL2006.fixedDiv(dy, chased.velY));
                            } else {
                                timeY = AppNFL2006.abs(AppNFL2006.fixedDiv(dy, chased.speed));
                            }
                            if (timeX != 0 && timeY != 0) {
                                timeX = timeX * 3 >> 2;
                                timeY = timeY * 3 >> 2;
                            }
                            int leadY;
                            if (chased.velY != 0) {
                                leadY = AppNFL2006.fixedMul(chased.velY, timeY + (timeX >> 1));
                                if (dx < 52428) {
                                    offsetX = AppNFL2006.fixedMul(-velX, timeX >> 1);
                                } else {
                                    offsetX = AppNFL2006.fixedMul(-chased.velX, timeX >> 1);
                                }
                            } else if (timeX > 12288) {
                                leadY = posY - ty;
                            } else {
                                leadY = AppNFL2006.fixedMul(-velY, timeY + (timeX >> 1));
                            }
                            int gap = target.sizeY >> 2;
                            if (offsetX != 0 && leadY != 0) {
                                gap = target.sizeY >> 1;
                            }
                            if (posY - target.posY > 0 && chased.velY != 0) {
                                scratch[1] = ty - gap + leadY;
                            } else if (posY - target.posY < 0 && chased.velY != 0) {
                                scratch[1] = ty + gap + leadY;
                            } else {
                                scratch[1] = ty + leadY;
                            }
                        } else {
                            scratch[1] = ty;
                        }
                    } else {
                        scratch[1] = ty;
                    }
                    scratch[0] = tx + offsetX;
                    // While chasing the focus player under play flags 0x3f1, he switches to 1024
                    // once the focus player is more than 524280 away on Y on the side set by team
                    // flag 0x20.
                    if (target == play.focusPlayer) {
                        if (play.focusPlayer != null && (play.flags & 0x3f1) != 0) {
                            if ((this.team.flags & 0x20) != 0) {
                                if (AppNFL2006.abs(posY - target.posY) > 524280 && target.posY > posY) {
                                    beginAction(1024);
                                }
                            } else if (AppNFL2006.abs(posY - target.posY) > 524280 && target.posY < posY) {
                                beginAction(1024);
                            }
                        }
                        if (play.focusPlayer != null) {
                            // closeBehind needs the same heading by computeDirection, distance
                            // within 131070 on both axes, and the Y order set by team flag 0x20;
                            // with alerted set the player dives.
                            boolean closeBehind = false;
                            if ((this.team.flags & 0x20) != 0) {
                                if (computeDirection(play.focusPlayer.velX, play.focusPlayer.velY) == computeDirection(velX, velY)
                                        && AppNFL2006.abs(posY - play.focusPlayer.posY) < 131070
                                        && posY < play.focusPlayer.posY
                                        && AppNFL2006.abs(play.focusPlayer.posX - posX) < 131070) {
                                    closeBehind = true;
                                }
                            } else if (computeDirection(play.focusPlayer.velX, play.focusPlayer.velY) == computeDirection(velX, velY)
                                    && AppNFL2006.abs(play.focusPlayer.posY - posY) < 131070
                                    && posY > play.focusPlayer.posY
                                    && AppNFL2006.abs(play.focusPlayer.posX - posX) < 131070) {
                                closeBehind = true;
                            }
                            if (closeBehind && alerted) {
                                startMove(2);
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    // Action 4: a far target (fixedMul squares summing above 2097120, about 92682
                    // apart on the 4096 scale) is approached directly.
                    if (target == null) {
                        target = play.ball;
                    }
                    int dx = target.posX - posX;
                    int dy = target.posY - posY;
                    if (AppNFL2006.fixedMul(dx, dx) + AppNFL2006.fixedMul(dy, dy) > 2097120 && linked == null) {
                        scratch[0] = target.posX;
                        scratch[1] = target.posY;
                    } else {
                        if (linked == null) {
                            // Near the target, an unlinked player takes the target's nearest
                            // opponent if he is within 1048560 Manhattan. He takes that opponent
                            // from a teammate in action 4 whose own distance to him exceeds gap,
                            // clearing the teammate's link. The loop ends at the first n that
                            // yields a link.
                            this.team.findNearest(this.team.opponent, target, null, nearbyPlayers, nearbyDistances);
                            int gapX = target.posX - nearbyPlayers[0].posX;
                            int gapY = target.posY - nearbyPlayers[0].posY;
                            int gap;
                            if ((gap = AppNFL2006.abs(gapX) + AppNFL2006.abs(gapY)) < 1048560) {
                                boolean claimed = false;
                                for (int n = 0; n < 4 && linked == null; n++) {
                                    for (int m = 0; m < this.team.playerCount && !claimed; m++) {
                                        if (this.team.players[m].linked != play.ball) {
                                            FootballPlayer mark = (FootballPlayer) this.team.players[m].linked;
                                            if (this.team.players[m].action == 4 && mark == nearbyPlayers[n]) {
                                                int markDX = this.team.players[m].posX - nearbyPlayers[n].posX;
                                                int markDY = this.team.players[m].posY - nearbyPlayers[n].posY;
                                                if (AppNFL2006.abs(markDX) + AppNFL2006.abs(markDY) > gap) {
                                                    claimed = true;
                                                    linked = mark;
                                                    this.team.players[m].linked = null;
                                                }
                                            }
                                        }
                                    }
                                    if (!claimed) {
                                        linked = nearbyPlayers[n];
                                    }
                                }
                            }
                        }
                        // With nobody linked, he copies the signs of the target's velocity into
                        // the movement bits and skips chooseDirection.
                        if (linked == null) {
                            flags &= ~0x1e00;
                            if (target.velX < 0) {
                                flags &= ~0x800;
                                flags |= 0x200;
                            } else if (target.velX > 0) {
                                flags &= ~0x200;
                                flags |= 0x800;
                            }
                            if (target.velY < 0) {
                                flags &= ~0x1000;
                                flags |= 0x400;
                            } else if (target.velY > 0) {
                                flags &= ~0x400;
                                flags |= 0x1000;
                            }
                            steer = false;
                        } else {
                            scratch[0] = linked.posX;
                            scratch[1] = linked.posY;
                        }
                    }
                    avoidCollision = true;
                    break;
                }
                case 64: {
                    // Action 64 steps 16384 toward the mark on X. On Y it moves +16384 when posY -
                    // cooldown < linked.posY (team flag 0x20), or -16384 when posY + cooldown >
                    // linked.posY.
                    int x = posX;
                    int y = posY;
                    if (linked.posX < posX) {
                        x -= 16384;
                    } else if (linked.posX > posX) {
                        x += 16384;
                    }
                    if ((this.team.flags & 0x20) != 0) {
                        if (posY - cooldown < linked.posY) {
                            y += 16384;
                        }
                    } else if (posY + cooldown > linked.posY) {
                        y -= 16384;
                    }
                    scratch[0] = x;
                    scratch[1] = y;
                    scratch[2] = posZ;
                    break;
                }
                case 256:
                case 268435456:
                    // Route runners keep the waypoint setAction loaded and only refresh their
                    // nearest opponents.
                    this.team.findNearest(this.team.opponent, this, null, nearbyPlayers, nearbyDistances);
                    break;
                case 512: {
                    // The aim point is recomputed on each pass, as in beginAction(512).
                    targetBounds[0] = play.ball.posX - posX;
                    targetBounds[1] = play.ball.posY - posY;
                    AppNFL2006.normalize(targetBounds, targetBounds);
                    AppNFL2006.scaleVector(targetBounds, targetBounds, 5);
                    targetBounds[0] += posX;
                    targetBounds[1] += posY;
                    boolean carrierComing = false;
                    // The test adds the signed X and Y offsets from the ball, not their absolute
                    // values. Above 262140 he heads for the aim point with bit 128 cleared.
                    if (posX - play.ball.posX + (posY - play.ball.posY) > 262140) {
                        flags &= ~0x80;
                        scratch[0] = targetBounds[0];
                        scratch[1] = targetBounds[1];
                        scratch[2] = targetBounds[2];
                    } else {
                        flags |= 0x80;
                        // Within 262140 of both his mark and the aim point, he moves onto the
                        // mark.
                        if (AppNFL2006.abs(posX - linked.posX) + AppNFL2006.abs(posY - linked.posY) < 262140
                                && AppNFL2006.abs(posX - targetBounds[0]) + AppNFL2006.abs(posY - targetBounds[1]) < 262140) {
                            scratch[0] = linked.posX;
                            scratch[1] = linked.posY;
                            scratch[2] = linked.posZ;
                        }
                        // While the focus player runs (262144) toward this side, the mark is
                        // pushed along this player's velocity by passing / defense, computed
                        // once and kept in cooldown.
                        if (play.focusPlayer != null && play.focusPlayer.action == 262144) {
                            this.team.findNearest(this.team.opponent, this, null, nearbyPlayers, nearbyDistances);
                            for (int n = 0; n < 4; n++) {
                                // Each pass re-checks nearbyPlayers[0] and moves the mark bit to
                                // it when it lacks 0x80000.
                                if (!nearbyPlayers[0].hasFlag(524288)) {
                                    linked.flags &= ~0x80000;
                                    linked = nearbyPlayers[0];
                                    linked.flags |= 0x80000;
                                }
                            }
                            int carrierVelX = play.focusPlayer.velX;
                            int carrierVelY = play.focusPlayer.velY;
                            int carrierX = play.focusPlayer.posX;
                            if ((this.team.flags & 0x20) != 0) {
                                if (carrierVelY < 0) {
                                    carrierComing = true;
                                }
                            } else if (carrierVelY > 0) {
                                carrierComing = true;
                            }
                            // The push factor is passing[slot] over the mark's defense through
                            // fixedDiv, kept in cooldown until setAction zeroes it. Each pass adds
                            // velocity times that factor over 4096 to the mark on both axes.
                            if (carrierComing) {
                                FootballPlayer blocked = (FootballPlayer) linked;
                                if (cooldown == 0) {
                                    cooldown = AppNFL2006.fixedDiv(this.team.passing[slot], blocked.team.defense[blocked.slot]);
                                }
                                if (carrierX + carrierVelX < posX) {
                                    blocked.velX += AppNFL2006.fixedMul(cooldown, velX);
                                    blocked.velY += AppNFL2006.fixedMul(cooldown, velY);
                                } else if (carrierX + carrierVelX > posX) {
                                    blocked.velX += AppNFL2006.fixedMul(cooldown, velX);
                                    blocked.velY += AppNFL2006.fixedMul(cooldown, velY);
                                } else {
                                    blocked.velX += AppNFL2006.fixedMul(cooldown, velX);
                                    blocked.velY += AppNFL2006.fixedMul(cooldown, velY);
                                }
                            }
                        }
                    }
                    avoidCollision = true;
                    break;
                }
                case 131072:
                case 262144:
                case 2097152: {
                    // The default waypoint for 131072, 262144 and 2097152 is 32768 along Y, its
                    // sign set by team flag 0x20.
                    scratch[0] = posX;
                    if ((this.team.flags & 0x20) != 0) {
                        scratch[1] = posY - 32768;
                    } else {
                        scratch[1] = posY + 32768;
                    }
                    int range = 524280;
                    // In state 262144 without flag 0x8000, the player keeps his Y at least 52428
                    // from a leader, on the side set by team flag 0x20, by snapping his position
                    // and dropping inputs. The leader is the first teammate in action 2, else the
                    // teammate nearest the ball.
                    if (play.state == 262144 && (play.flags & 0x8000) == 0) {
                        FootballPlayer leader = null;
                        for (int i = 0; i < this.team.playerCount && leader == null; i++) {
                            FootballPlayer mate;
                            if ((mate = this.team.players[i]).action == 2) {
                                leader = mate;
                            }
                        }
                        if (leader == null) {
                            this.team.findNearest(this.team, play.ball, null, nearbyPlayers, nearbyDistances);
                            leader = nearbyPlayers[0];
                        }
                        if ((this.team.flags & 0x20) != 0) {
                            if (posY - 52428 < leader.posY) {
                                steer = false;
                                flags &= ~0x1fe00;
                                setPosition(posX, leader.posY + 52428, posZ);
                            }
                            break;
                        }
                        if (posY + 52428 > leader.posY) {
                            steer = false;
                            flags &= ~0x1fe00;
                            setPosition(posX, leader.posY - 52428, posZ);
                        }
                        break;
                    }
                    // Otherwise only Y drives the scores (ignoreX).
                    ignoreX = true;
                    this.team.findNearest(this.team.opponent, this, null, nearbyPlayers, nearbyDistances);
                    // A focus player with an opponent within 78642 and a positive velocity
                    // component dives when he is within 52428 short of the 458752 or 3080192 line
                    // with Y compared to that opponent as team flag 0x20 requires. Otherwise he
                    // sidesteps (1) when not moving on X and the opponent is ahead, and takes move
                    // 3 in all other cases.
                    if (play.focusPlayer == this && nearbyDistances[0] < 78642 && (velX > 0 || velY > 0)) {
                        boolean nearGoalLine = false;
                        boolean sidestep = false;
                        if ((this.team.flags & 0x20) != 0) {
                            if (posY > 458752 && AppNFL2006.abs(posY - 458752) < 52428 && posY > nearbyPlayers[0].posY) {
                                nearGoalLine = true;
                            }
                        } else if (posY < 3080192 && AppNFL2006.abs(posY - 3080192) < 52428 && posY < nearbyPlayers[0].posY) {
                            nearGoalLine = true;
                        }
                        if (nearGoalLine) {
                            startMove(2);
                        } else {
                            if (velX == 0) {
                                if ((this.team.flags & 0x20) != 0) {
                                    if (nearbyPlayers[0].posY < posY) {
                                        sidestep = true;
                                    }
                                } else if (nearbyPlayers[0].posY > posY) {
                                    sidestep = true;
                                }
                            }
                            if (sidestep) {
                                startMove(1);
                            } else {
                                startMove(3);
                            }
                        }
                    }
                    // opponentAhead is true if any of the four is on the Y side given by team flag
                    // 0x20.
                    boolean opponentAhead = false;
                    for (int n = 0; n < 4 && !opponentAhead; n++) {
                        if (nearbyPlayers[n] != null) {
                            if ((this.team.flags & 0x20) != 0) {
                                opponentAhead = nearbyPlayers[n].posY < posY;
                            } else {
                                opponentAhead = nearbyPlayers[n].posY > posY;
                            }
                        }
                    }
                    if ((flags & 0x20) != 0 && opponentAhead && action != 131072) {
                        // For each probe direction, every opponent within range adds four times
                        // the amount by which that probe's Manhattan distance exceeds the stored
                        // distance. The sum is scaled by 4096 - agility, so agility 3072 counts it
                        // at a quarter.
                        for (int dir = 0; dir < 8; dir++) {
                            int crowding = 0;
                            setProbePoint(dir);
                            for (int n = 0; n < 4; n++) {
                                MovingBody other;
                                int distance;
                                if ((distance = AppNFL2006.abs((other = nearbyPlayers[n]).posX - probePoint[0])
                                        + AppNFL2006.abs(other.posY - probePoint[1])) < range) {
                                    crowding += distance - nearbyDistances[n] << 2;
                                }
                            }
                            directionScores[dir] += AppNFL2006.fixedMul(4096 - this.team.agility[slot], crowding);
                        }
                    }
                    // A free runner commits: blockTimer 1000 is set, and the second switch picks a
                    // direction and clears freeToMove. Until blockTimer runs out or
                    // updateDirectionScores zeroes a direction, later passes do not steer.
                    if (action == 262144) {
                        if (freeToMove) {
                            blockTimer = 1000;
                            break;
                        }
                        steer = false;
                    }
                    break;
                }
                case 524288: {
                    // Action 524288 stays put outside the end areas. Inside them (posY <= 458752
                    // or >= 3080192, by team flag 0x20) the waypoint first goes to 0x50000 or
                    // 0x310000, then is replaced below by a probe point.
                    boolean inEndZone = false;
                    scratch[0] = posX;
                    scratch[1] = posY;
                    if ((this.team.flags & 0x20) != 0) {
                        if (posY <= 458752) {
                            inEndZone = true;
                            scratch[1] = 0x50000;
                        }
                    } else if (posY >= 3080192) {
                        inEndZone = true;
                        scratch[1] = 0x310000;
                    }
                    if (inEndZone) {
                        // Scores are zeroed here instead of starting at 0x7000000, so the counts
                        // below start from nothing.
                        for (int i = 0; i < 8; i++) {
                            targetBounds[i] = 0;
                            directionScores[i] = 0;
                        }
                        flags &= ~0x1fe00;
                        this.team.findNearest(this.team.opponent, this, null, nearbyPlayers, nearbyDistances);
                        // Each of the four nearest opponents adds 8 to computeDirection(this -
                        // opponent).
                        for (int n = 0; n < 4; n++) {
                            int dir = computeDirection(posX - nearbyPlayers[n].posX, posY - nearbyPlayers[n].posY);
                            directionScores[dir] += 8;
                        }
                        // spread half of each direction's weight to its two neighbours
                        targetBounds[7] = directionScores[0] >> 1;
                        targetBounds[1] = directionScores[0] >> 1;
                        for (int i = 1; i < 7; i++) {
                            targetBounds[i - 1] += directionScores[i] >> 1;
                            targetBounds[i + 1] += directionScores[i] >> 1;
                        }
                        // Directions 0 and 7 wrap around. With only direction 0 at 8, the totals
                        // are 8 for direction 0 and 4 for directions 1 and 7.
                        targetBounds[0] += directionScores[7] >> 1;
                        targetBounds[6] += directionScores[7] >> 1;
                        for (int i = 0; i < 8; i++) {
                            directionScores[i] += targetBounds[i];
                        }
                        // The lowest score whose probe point lies in either box wins. scratch is
                        // overwritten for each candidate, so the final setProbePoint restores the
                        // winner, and bestDir stays 0 when no probe lands inside.
                        int lowest = 0xfffffff;
                        int bestDir = 0;
                        for (int dir = 0; dir < 8; dir++) {
                            if (directionScores[dir] < lowest) {
                                setProbePoint(dir);
                                scratch[0] = probePoint[0];
                                scratch[1] = probePoint[1];
                                scratch[2] = probePoint[2];
                                if (containsPoint(scratch[0], scratch[1], 0x30000, 0x30000, 0x180000, 0x70000)
                                        || containsPoint(scratch[0], scratch[1], 0x30000, 0x310000, 0x180000, 0x330000)) {
                                    bestDir = dir;
                                    lowest = directionScores[dir];
                                }
                            }
                        }
                        setProbePoint(bestDir);
                        scratch[0] = probePoint[0];
                        scratch[1] = probePoint[1];
                        scratch[2] = probePoint[2];
                    }
                    break;
                }
                case 1048576: {
                    // The receiver heads for his target. Inside the marker's bounds he snaps to
                    // it, faces the ball and stops steering. A defender there switches to 2 and
                    // turns off the marker when the ball is low (posZ <= 40960), within 78642, and
                    // play flag 0x2000 is set.
                    this.team.findNearest(this.team.opponent, this, null, nearbyPlayers, nearbyDistances);
                    scratch[0] = target.posX;
                    scratch[1] = target.posY;
                    scratch[2] = target.posZ;
                    boolean arrived = false;
                    int[] markerBounds = play.kickBall.bounds;
                    if (posX >= markerBounds[0] && posX < markerBounds[2] && posY >= markerBounds[1]
                            && posY < markerBounds[3]) {
                        posX = scratch[0];
                        posY = scratch[1];
                        flags &= ~0x1e00;
                        steer = false;
                        setFrame((frameIndex >> 3 << 3) + computeDirection(play.ball.posX - posX, play.ball.posY - posY));
                        arrived = true;
                        if (play.ball.posZ <= 40960 && (play.flags & 0x2000) != 0 && (this.team.flags & 0x100) == 0
                                && AppNFL2006.abs(play.ball.posX - posX) + AppNFL2006.abs(play.ball.posY - posY) < 78642) {
                            play.kickBall.flags &= ~2;
                            beginAction(2);
                        }
                    }
                    // Short of the marker, outside category 32 plays, with a low ball near the
                    // marker and himself within 78642 of it on both axes, he dives for it (move
                    // 6).
                    if (!arrived && AppNFL2006.getPlayCategory(this.team.currentPlay) != 32 && play.ball.posZ <= 40960
                            && AppNFL2006.abs(play.kickBall.posX - play.ball.posX) < 78642
                            && AppNFL2006.abs(play.kickBall.posY - play.ball.posY) < 78642
                            && AppNFL2006.abs(play.kickBall.posX - posX) < 78642
                            && AppNFL2006.abs(play.kickBall.posY - posY) < 78642) {
                        startMove(6);
                    }
                    break;
                }
                case 4194304: {
                    // 4194304 follows the focus player. The position stored in targetBounds shows
                    // any X movement since the last pass, and he steps 16384 the same way. Flag
                    // 0x8000 makes him switch to 2.
                    if (play.focusPlayer != null && linked != play.focusPlayer) {
                        linked = play.focusPlayer;
                        targetBounds[0] = linked.posX;
                        targetBounds[1] = linked.posY;
                        targetBounds[2] = linked.posZ;
                    }
                    if ((play.flags & 0x8000) != 0) {
                        beginAction(2);
                        break;
                    }
                    int shift;
                    if ((shift = linked.posX - targetBounds[0]) != 0) {
                        if (shift < 0) {
                            scratch[0] = posX - 16384;
                            scratch[1] = posY;
                            scratch[2] = posZ;
                        } else {
                            scratch[0] = posX + 16384;
                            scratch[1] = posY;
                            scratch[2] = posZ;
                        }
                        targetBounds[0] = linked.posX;
                        targetBounds[1] = linked.posY;
                        targetBounds[2] = linked.posZ;
                    }
                    break;
                }
                case 16777216:
                    // 16777216 holds 393210 on Y from the focus player, or from the marker when
                    // there is none; once past that line he switches to 33554432.
                    if (play.state == 262144 || play.state == 32) {
                        boolean pastLimit = false;
                        if (play.kickBall != null && (play.flags & 0x8000) != 0) {
                            MovingBody reference = play.focusPlayer == null ? play.kickBall : play.focusPlayer;
                            int limitY;
                            if ((this.team.flags & 0x20) != 0) {
                                if ((limitY = reference.posY - 393210) < posY) {
                                    pastLimit = true;
                                }
                            } else if ((limitY = reference.posY + 393210) > posY) {
                                pastLimit = true;
                            }
                            if (!pastLimit) {
                                scratch[0] = posX;
                                scratch[1] = limitY;
                                scratch[2] = posZ;
                            } else {
                                beginAction(33554432);
                            }
                        }
                    }
                    avoidCollision = true;
                    break;
                case 33554432: {
                    if (linked == null) {
                        beginAction(4);
                        break;
                    }
                    // 33554432 leads the mark by twice his velocity and goes straight at him once
                    // within 262140.
                    scratch[0] = linked.posX + (linked.velX << 1);
                    scratch[1] = linked.posY + (linked.velY << 1);
                    scratch[2] = linked.posZ;
                    if (AppNFL2006.abs(posX - linked.posX) + AppNFL2006.abs(posY - linked.posY) < 262140) {
                        scratch[0] = linked.posX;
                        scratch[1] = linked.posY;
                        scratch[2] = linked.posZ;
                    }
                    avoidCollision = true;
                    break;
                }
                case 67108864:
                    // 67108864 throws once he is more than 52428 on Y from his start: bit
                    // 0x20000000 is cleared, the camera follows the ball in mode 4, play flag
                    // 0x100 is set, and he switches to 2.
                    if (AppNFL2006.abs(posY - targetBounds[1]) > 52428) {
                        flags &= -536870913;
                        play.setCameraTarget(play.ball, false);
                        play.setCameraMode(4);
                        play.flags |= 256;
                        play.throwBall();
                        beginAction(2);
                    }
                    avoidCollision = true;
                    break;
                case 134217728:
                    // 134217728 heads for Y 196608 or 3342336. Past 327680 or 3211264 he is off:
                    // high flags, movement bits and keys are cleared, and he is downed and
                    // stopped.
                    if (!offField) {
                        if ((this.team.flags & 0x20) != 0) {
                            if (posY < 327680) {
                                offField = true;
                            } else {
                                scratch[0] = posX;
                                scratch[1] = 196608;
                                scratch[2] = posZ;
                            }
                        } else if (posY > 3211264) {
                            offField = true;
                        } else {
                            scratch[0] = posX;
                            scratch[1] = 3342336;
                            scratch[2] = posZ;
                        }
                        if (offField) {
                            flags &= 0x801fffff;
                            flags &= ~0x1fe00;
                            play.clearKeys(130560);
                            downed = true;
                            velY = 0;
                            velX = 0;
                        }
                        break;
                    }
                    steer = false;
                    break;
                default:
                    break;
            }
            // Scores always get the waypoint terms before the second switch decides whether to
            // steer.
            updateDirectionScores(avoidCollision, ignoreX);
            switch (action) {
                // Actions 2, 1048576 and 134217728 steer only while steer holds and isStuck finds
                // no arrival. 4, 131072 and 2097152 steer whenever steer holds, and 262144 also
                // clears freeToMove. 4194304 stops facing 0 or 4 on arrival, and all others steer
                // until they arrive.
                case 2:
                case 1048576:
                case 134217728:
                    if (steer && !isStuck()) {
                        chooseDirection();
                    }
                    break;
                case 4:
                case 131072:
                case 2097152:
                    if (steer) {
                        chooseDirection();
                    }
                    break;
                case 262144:
                    if (steer) {
                        chooseDirection();
                        freeToMove = false;
                    }
                    break;
                case 4194304:
                    if (!isStuck()) {
                        chooseDirection();
                        break;
                    }
                    if ((this.team.flags & 0x20) != 0) {
                        setFrame(0);
                    } else {
                        setFrame(4);
                    }
                    velX = 0;
                    velY = 0;
                    velZ = 0;
                    break;
                default:
                    if (!isStuck()) {
                        chooseDirection();
                    }
                    break;
            }
        }
        return true;
    }

    /** Resets all 8 direction scores to 0x7000000. */
    public final void resetDirectionScores() {
        // 0x7000000 is below the 0x8000000 that updateDirectionScores gives an arriving step, so
        // that step always beats the rest.
        for (int i = 0; i < 8; i++) {
            directionScores[i] = 117440512;
        }
    }

    /** Computes the mean of the first two entries of two arrays into output. */
    public final void average(int[] aar1, int[] aar2, int[] aar3) {
        // Only indices 0 and 1 are written; >> 1 rounds toward negative infinity, so -3 and 0 give
        // -2.
        aar1[0] = aar2[0] + aar3[0] >> 1;
        aar1[1] = aar2[1] + aar3[1] >> 1;
    }

    /**
     * Sets probePoint to the current position moved one step
     * in direction dir (0 = up, clockwise to 7).
     */
    public final void setProbePoint(int dir) {
        probePoint[0] = posX;
        probePoint[1] = posY;
        // Straight steps are 16384 and diagonal ones 12288 on each axis; the numbering matches
        // chooseDirection's mapping.
        switch (dir) {
            case 0:
                probePoint[1] -= 16384;
                break;
            case 1:
                probePoint[0] += 12288;
                probePoint[1] -= 12288;
                break;
            case 2:
                probePoint[0] += 16384;
                break;
            case 3:
                probePoint[1] += 12288;
                probePoint[0] += 12288;
                break;
            case 4:
                probePoint[1] += 16384;
                break;
            case 5:
                probePoint[0] -= 12288;
                probePoint[1] += 12288;
                break;
            case 6:
                probePoint[0] -= 16384;
                break;
            case 7:
                probePoint[1] -= 12288;
                probePoint[0] -= 12288;
                break;
            default:
                break;
        }
    }

    /**
     * Picks the direction with the highest score, or keeps the
     * current velocity direction when not free to move, then sets
     * the matching directional input bits (0x200 left, 0x400 up,
     * 0x800 right, 0x1000 down).
     */
    public final void chooseDirection() {
        // Bit 0x20000, set during dives and move 3, freezes the current movement bits.
        if ((flags & 0x20000) != 0) {
            return;
        }
        int i1 = 0;
        // Strict > keeps the lowest index on ties, and a zeroed score loses to any positive one.
        for (int i = 1; i < 8; i++) {
            if (directionScores[i] > directionScores[i1]) {
                i1 = i;
            }
        }
        // A committed player keeps computeDirection of his velocity instead.
        if (!freeToMove) {
            int temp = computeDirection(velX, velY);
            if (i1 != temp) {
                i1 = temp;
            }
        }
        // 0x1e00 covers the four movement bits, which are rebuilt from the chosen direction.
        flags &= ~0x1e00;
        switch (i1) {
            case 1:
                flags |= 0x400 | 0x800;
                break;
            case 2:
                flags |= 0x800;
                break;
            case 3:
                flags |= 0x1000 | 0x800;
                break;
            case 4:
                flags |= 0x1000;
                break;
            case 5:
                flags |= 0x1000 | 0x200;
                break;
            case 6:
                flags |= 0x200;
                break;
            case 7:
                flags |= 0x400 | 0x200;
                break;
            case 0:
                flags |= 0x400;
                break;
            default:
                break;
        }
        return;
    }

    /** Picks up the ball: links to Play.ball, zeros its velocity and acceleration, clears flag bit 1. */
    public final void pickUpBall() {
        final PlayScreen play = (PlayScreen) anchor;
        // Links player and ball both ways and stops the ball. Clearing ball bit 2 undoes the
        // in-flight bit that passBallTo and knockBallLoose set.
        linked = play.ball;
        play.ball.linked = this;
        play.ball.velX = 0;
        play.ball.velY = 0;
        play.ball.velZ = 0;
        play.ball.accelX = 0;
        play.ball.accelY = 0;
        play.ball.forceZ = 0;
        play.ball.flags &= -3;
    }

    /** Runs the base implementation, then sets bit 6 and clears autoPlay. */
    public final int getWeight(int value) {
        int result = super.getWeight(value);
        this.flags |= 64;
        autoPlay = false;
        return result;
    }

    /** Returns false for the actions that must not be ended on reaching their waypoint. */
    public final boolean isControllable() {
        // isStuck uses this: on arrival, these actions stop the player in place instead of calling
        // beginAction(16).
        if (action == 0x100000 || action == 512 || action == 0x400000 || action == 1
                || action == 0x4000000) {
            return false;
        }
        return true;
    }

    /**
     * Records the spot of the ball carrier; when that spot lies
     * in the scoring zone, resets his state and ends the play.
     */
    public final void handleOutOfBounds() {
        final PlayScreen play = (PlayScreen) anchor;
        int[] aai = play.pointsBuffer;
        int[] abound = bounds;
        // pointsBuffer is storage shared on the play; knockBallLoose also writes it.
        int frameIdx = frameIndex >> 3;
        boolean flag = false;
        // In dive groups 2 and 3 the spot is a quarter of the way into bounds on Y from bounds[1];
        // otherwise it is posY.
        if (frameIdx != 2 && frameIdx != 3) {
            aai[0] = this.posX;
            aai[1] = this.posY;
            aai[2] = 0;
        } else {
            aai[0] = posX;
            aai[1] = abound[1] + (abound[3] - abound[1] >> 2);
            aai[2] = 0;
        }
        // The spot ends the play only between 196608 and 458752 (team flag 0x20) or between
        // 3080192 and 3342336, ends included.
        if ((team.flags & 0x20) != 0) {
            if (aai[1] <= 458752 && aai[1] >= 196608) {
                flag = true;
            }
        } else if (aai[1] >= 3080192 && aai[1] <= 3342336) {
            flag = true;
        }
        if (flag) {
            // A diving carrier does not switch to 134217728.
            if (frameIdx != 2 && frameIdx != 3) {
                play.focusPlayer.beginAction(134217728);
            }
            // 0x801fffff keeps bits 0 to 20 and bit 31, ending dives and moves.
            flags &= 0x801fffff;
            animTimer = 0;
            play.hideIndicators();
            play.flags |= 0x80000;
            play.setPlayState(1048576);
        }
    }

    /**
     * Returns true when this or the next step reaches the waypoint
     * in scratch; the action then ends, or the player stops for
     * actions that must not end here.
     */
    public final boolean isStuck() {
        boolean stuck = false;
        final PlayScreen play = (PlayScreen) anchor;
        // Arrival is checked only when moving toward the scratch waypoint or the marker, not while
        // following another body.
        if (target == null || target == play.kickBall) {
            int x = posX;
            int y = posY;
            // xd and yd add the inherited deltaX and deltaY to the position, so each axis is
            // compared before and after that step.
            int xd = posX + deltaX;
            int yd = posY + deltaY;
            int ax = x - scratch[0];
            int bx = xd - scratch[0];
            int ay = y - scratch[1];
            int by = yd - scratch[1];
            // An axis counts when the offset changes sign between the two points or either offset
            // is within 13107; posX 100000 with scratch 104000 gives ax -4000, which counts.
            boolean isX = (ax < 0 && bx > 0) ||
                    (ax > 0 && bx < 0) ||
                    (AppNFL2006.abs(ax) < 13107) ||
                    (AppNFL2006.abs(bx) < 13107);
            boolean isY = (ay < 0 && by > 0) ||
                    (ay > 0 && by < 0) ||
                    (AppNFL2006.abs(ay) < 13107) ||
                    (AppNFL2006.abs(by) < 13107);
            if (isX && isY) {
                // Controllable actions end with beginAction(16). Outside the live states the
                // player first snaps onto the waypoint, Z included.
                if (isControllable()) {
                    if (play.state != 32 && play.state != 0x40000) {
                        posX = scratch[0];
                        posY = scratch[1];
                        posZ = scratch[2];
                    }
                    beginAction(16);
                } else {
                    // Other actions stop with their movement bits cleared.
                    flags &= ~0x1fe00;
                    velY = 0;
                    velX = 0;
                }
                stuck = true;
            }
        }
        return stuck;
    }

    /**
     * Lowers each direction's score by how much a step that way
     * moves away from the waypoint in scratch; steps that move away
     * or leave the field are zeroed. With flag set, a step that
     * arrives at the waypoint gets the top score; flag1 ignores
     * the X distance.
     */
    public final void updateDirectionScores(boolean flag, boolean flag1) {
        final PlayScreen play = (PlayScreen) anchor;
        boolean active = play.state == 32 || play.state == 0x40000;
        // agility times 4 weights each 4096 units of distance gained.
        int agility = team.agility[slot] << 2;
        int bestX = scratch[0];
        int bestY = scratch[1];
        int px = posX;
        int py = posY;
        int targetDist;
        if (!flag1) {
            targetDist = bestX - px;
            if (targetDist < 0) {
                targetDist = -targetDist;
            }
        } else {
            targetDist = 0;
        }
        int targetDistY = bestY - py;
        if (targetDistY < 0) {
            targetDistY = -targetDistY;
        }
        // targetAngle is the current Manhattan distance to the waypoint, or only its Y part with
        // flag1.
        int targetAngle = targetDist + targetDistY;
        for (int j = 7; j >= 0; j--) {
            int testX = px;
            int testY = py;
            // Diagonals fall through to the straight case: direction 1 tests (+12288, -16384), 3
            // tests (+16384, +12288), 5 tests (-12288, +16384) and 7 tests (-16384, -12288).
            switch (j) {
                case 1:
                    testX += 12288;
                case 0:
                    testY -= 16384;
                    break;
                case 3:
                    testY += 12288;
                case 2:
                    testX += 16384;
                    break;
                case 5:
                    testX -= 12288;
                case 4:
                    testY += 16384;
                    break;
                case 7:
                    testY -= 12288;
                case 6:
                    testX -= 16384;
                    break;
                default:
                    break;
            }
            int distX;
            if (!flag1) {
                distX = bestX - testX;
                if (distX < 0) {
                    distX = -distX;
                }
            } else {
                distX = 0;
            }
            int distY = bestY - testY;
            if (distY < 0) {
                distY = -distY;
            }
            int totalDist = distX + distY;
            // penalty is the change in distance in units of 4096, negative when the step closes
            // in. A straight step directly at the waypoint gives -4, and with agility 2048 the
            // score rises by 8192 * 4 = 32768.
            int penalty = totalDist - targetAngle >> 12;
            // Steps that close in or keep the distance keep their score. In live states outside
            // action 2 they must also stay within X 0x4fffe..0x160002 and Y 0x30000..0x330000, or
            // move back toward that range. All other steps score 0 and set freeToMove, so a
            // committed runner may pick again.
            if (penalty <= 0 && (action == 2
                    || (testX >= 0x4fffe || testX >= px) && (testX <= 0x160002 || testX <= px)
                            && (testY >= 0x30000 || testY >= py) && (testY <= 0x330000 || testY <= py)
                    || !active)) {
                directionScores[j] -= agility * penalty;
            } else {
                directionScores[j] = 0;
                freeToMove = true;
            }
            // With flag, a step ending within 0x4000 of the waypoint gets 0x8000000, above every
            // reset score.
            if (flag && totalDist < 0x4000) {
                directionScores[j] = 0x8000000;
            }
        }
    }

    /**
     * Turns toward the teammate av and stores him as the pending
     * receiver; the ball is handed over at once unless the current
     * animation is still running.
     */
    public final void evadeFrom(FootballPlayer av) {
        // No second pass starts while a group 5 throw frame is showing.
        if ((frameIndex >> 3 & 7) == 5) {
            return;
        }
        final PlayScreen play = (PlayScreen) anchor;
        cooldown = 0;
        // Event 1009 goes to the play with no receiver.
        play.handleEvent(play, 1009, null, 0);
        // He faces av with throw frames 40 + direction: 40 or 44 when within 8192 on X, 42 or 46
        // when within 8192 on Y, and the diagonal otherwise.
        if (AppNFL2006.abs(av.posX - posX) < 8192) {
            if (av.posY < posY) {
                setFrame(40);
            } else {
                setFrame(44);
            }
        } else if (AppNFL2006.abs(av.posY - posY) < 8192) {
            if (av.posX < posX) {
                setFrame(46);
            } else {
                setFrame(42);
            }
        } else if (av.posX < posX && av.posY < posY) {
            setFrame(47);
        } else if (av.posX > posX && av.posY < posY) {
            setFrame(41);
        } else if (av.posX < posX && av.posY > posY) {
            setFrame(45);
        } else if (av.posX > posX && av.posY > posY) {
            setFrame(43);
        }
        this.pendingTarget = av;
        velY = 0;
        velX = 0;
        // -129 is ~128. Stopped and downed, the thrower cannot move until an event or recovery
        // clears downed.
        flags &= -129;
        downed = true;
        if (this == play.activePlayer) {
            play.clearKeys(126293);
        }
        // setAction keeps linked when it is the ball, so after beginAction(32) the pass below
        // still has the ball.
        beginAction(32);
        // The pass happens here only when the frameCount group is 5 or lower; otherwise event 201
        // with group 5 releases it.
        if (frameCount >> 3 <= 5 && this.pendingTarget != null) {
            if (play.focusPlayer == this) {
                passBallTo(this.pendingTarget);
            }
            this.pendingTarget = null;
        }
    }

    /**
     * Starts special move i. Moves 2 and 6 are boosted dives
     * (6 toward the landing marker); moves 1, 3 and 5 can only
     * start once reachTimer has run out.
     */
    public final void startMove(int i) {

        // No move starts during a group 5 throw frame.
        if ((frameIndex >> 3) == 5)
            return;

        if (i == 2) {
            // 0x1e40000 covers 0x40000, 0x200000, 0x400000, 0x800000 and 0x1000000, so only one
            // move runs at a time. 2228224 is 0x220000: 0x200000 drives update's dive timers and
            // 0x20000 stops chooseDirection.
            if ((flags & 0x1e40000) == 0) {
                flags &= -130561;
                flags |= 2228224;
                int speed = 0x50000;

                // Each moving axis becomes 0x50000 with its sign, and an axis at rest stays 0.
                // sprinting keeps advanceFrame's cap at four times speed during the dive.
                if (velX != 0) {
                    velX = (velX >= 0 ? 1 : -1) * speed;
                }
                if (velY != 0) {
                    velY = (velY >= 0 ? 1 : -1) * speed;
                }

                boostTimer = 300;
                sprinting = true;
                setFrame(16 + (frameIndex & 7));
                flags &= -129;
            }
        } else if (i == 6) {
            if ((flags & 0x1e40000) == 0) {
                // Move 6 aims at the landing marker on both axes and clears recoveryTimer, so an
                // earlier recovery cannot stand him up mid-dive.
                boostTimer = 0;
                flags &= -130561;
                flags |= 2228224;
                PlayScreen play = (PlayScreen) anchor;
                int speed = 0x50000;
                int dx = play.kickBall.posX - posX;
                int dy = play.kickBall.posY - posY;
                if (dx != 0 && dy != 0) {
                    speed = 0x50000;
                }

                if (dx != 0) {
                    velX = (dx >= 0 ? 1 : -1) * speed;
                }
                if (dy != 0) {
                    velY = (dy >= 0 ? 1 : -1) * speed;
                }
                boostTimer = 300;
                sprinting = true;
                recoveryTimer = 0;
                setFrame(16 + computeDirection(dx, dy));
                flags &= -129;
            }
        }

        // This block runs for every move, dives included, so any move saves the velocity and locks
        // moves 1, 3 and 5 for 2000. update has already cleared the button bit, so a press during
        // the lock is lost.
        if (reachTimer == 0) {
            reachTimer = 2000;
            targetBounds[0] = velX;
            targetBounds[1] = velY;
            targetBounds[2] = velZ;
            switch (i) {
                // update carries out move 1 on the next frame and needs the nearest opponents
                // found here.
                case 1:
                    if ((flags & 0x1e40000) == 0) {
                        flags |= 0x400000;
                        team.findNearest(team.opponent, this, null, nearbyPlayers, nearbyDistances);
                    }
                    break;
                case 3:
                    // Move 3 is the stepping animation in update, ending back at savedPose.
                    if ((flags & 0x1e40000) == 0) {
                        flags |= 0x820000;
                        flags &= -129;
                        animTimer = 0;
                        savedPose = frameIndex;
                    }
                    break;
                case 5:
                    // Move 5 shows throw group 5, and update keeps bit 0x1000000 only while that
                    // group lasts.
                    if ((flags & 0x1e40000) == 0) {
                        flags |= 0x1000000;
                        setFrame(40 + (frameIndex & 7));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Knocks the ball loose after a hit by r: the ball pops up
     * with the averaged velocity of both players, each axis
     * flipped at random.
     */
    public final void knockBallLoose(FootballPlayer r) {
        AppNFL2006 nfl = AppNFL2006.instance;
        final PlayScreen play = (PlayScreen) anchor;
        int kickedBall = 0;
        // The hit player carries bit 0x10000000 until hitTimer's 500 runs out.
        flags |= 0x10000000;
        hitTimer = 500;
        // In group 4 the ball goes to passTarget instead of coming loose, and the teams swap if
        // he plays for the other side.
        if ((frameIndex >> 3) == 4) {
            play.flags |= 0x10000;
            play.ball.linked = play.passTarget;
            kickedBall = 1;
            if (team != play.passTarget.team) {
                play.changePossession();
            }
        }
        // Both teams get event 1007, and the ball starts 40960 above the player.
        play.homeTeam.handleEvent(play.homeTeam, 1007, null, 0);
        play.awayTeam.handleEvent(play.awayTeam, 1007, null, 0);
        play.ball.setPosition(posX, posY, posZ + 40960);
        int[] aai = play.pointsBuffer;
        int[] aai2 = play.statBuffer;
        int[] aai4 = new int[3];
        aai2[0] = r.velX;
        aai2[1] = r.velY;
        aai2[2] = r.velZ;
        aai4[0] = this.velX;
        aai4[1] = this.velY;
        aai4[2] = this.velZ;
        average(aai, aai2, aai4);
        // Each axis flips with even odds, from the low bit of nextInt.
        int j2 = nfl.random.nextInt() & 1;
        if (j2 == 1) {
            aai[0] *= -1;
        }
        int l2 = nfl.random.nextInt() & 1;
        if (l2 == 1) {
            aai[1] *= -1;
        }
        play.ball.velX = aai[0];
        play.ball.velY = aai[1];
        play.ball.velZ = aai[2];
        // Bit 2 marks the ball in flight until pickUpBall clears it.
        play.ball.flags |= 2;
        play.handleEvent(play, 30000, null, 0);
        // A real loose ball drops the hold, sets play flag 0x40000, spawns ticker item 46 and
        // records this player in pendingTackler.
        if (kickedBall == 0) {
            play.ball.linked = null;
            play.flags |= 0x40000;
            linked = null;
            nfl.ticker.spawnItem(46, 3);
            play.pendingTackler = this;
        }
    }

    /**
     * Collision with another body. Contact with another player may
     * randomly queue a play event for this player's team.
     */
    public final void bounce(MovingBody laj2) {
        super.bounce(laj2);
        final PlayScreen play = (PlayScreen) anchor;
        int b = laj2.extraState;
        // Only contacts with bodies in extraState 1 or 2 count, and only while randomEvent is set.
        if (play.randomEvent && (b == 1 || b == 2)) {
            AppNFL2006 nfl = AppNFL2006.instance;
            FootballPlayer kickPlayer = (FootballPlayer) laj2;
            Team team = this.team;
            Team opponentTeam = this.team.opponent;
            // coin is 0..1023, and a penalty needs coin < speed * 100 / 4096; speed 4096 gives
            // 100/1024. Contacts involving a def role reroll a coin below 75, which at that
            // threshold drops the chance to 25/1024 + 75/1024 * 100/1024, about 32/1024.
            int coin = nfl.random.nextInt() & 0x3ff;
            if ((team.isDefRole(slot) || opponentTeam.isDefRole(kickPlayer.slot)) && coin < 75) {
                coin = nfl.random.nextInt() & 0x3ff;
            }
            if (coin < (this.team.speed[this.slot] * 100) >> 12) {
                // roll 0..111 picks the kind. Below 30 and 30 to 31 apply only to the side without
                // team flag 256, and 32 to 71 only to the side with it. 72 applies unless play
                // flag 2048 is set, 73 to 74 always, and 75 or more gives nothing. A penalised
                // player gets bit 0x1000000.
                int roll = AppNFL2006.abs(nfl.random.nextInt()) % 112;
                boolean isKicker = (this.team.flags & 256) != 0;
                if (roll < 30) {
                    if (!isKicker) {
                        play.addPenalty(this.team, 3, 5, this.posX, this.posY);
                        this.flags |= 0x1000000;
                    }
                } else if (roll < 32) {
                    if (!isKicker) {
                        play.addPenalty(this.team, 3, 15, this.posX, this.posY);
                        this.flags |= 0x1000000;
                    }
                } else if (roll < 72) {
                    if (isKicker) {
                        play.addPenalty(this.team, 2, 10, this.posX, this.posY);
                        this.flags |= 0x1000000;
                    }
                } else if (roll < 73) {
                    if ((play.flags & 2048) == 0) {
                        play.addPenalty(this.team, 5, 15, this.posX, this.posY);
                        this.flags |= 0x1000000;
                    }
                } else if (roll < 75) {
                    play.addPenalty(this.team, 4, 15, this.posX, this.posY);
                    this.flags |= 0x1000000;
                }
            }
            // A non-zero playIdle clears play flag 0x1000000 after any such contact.
            if (play.playIdle != 0) {
                play.flags &= -16777217;
            }
        }
    }

    /** Resets the dodge timer to 2000ms. */
    public final void resetDodgeTimer() {
        dodgeTimer = 2000;
    }
}
