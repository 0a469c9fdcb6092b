/*
 * Plays sound tracks through MIDP media Players, keeping one current track, an optional looping
 * mode, and a queue of tracks that wait for the current one to end. enqueue starts a track at once
 * when nothing is current or a loop is active, and otherwise appends it to the queue. Every
 * started Player has this object as its listener, so playerUpdate receives end-of-media and then
 * restarts a looping track, closes a finished one, or starts the head of the queue through
 * playTrack. vibrate and countdown share vibraTimer, which holds off that end-of-media handling
 * until the vibration wait has drained.
 */
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements PlayerListener
{

    /**
     * Track whose player was last started; null when nothing plays, and playTrack acts only while
     * it is null.
     */
    private SoundLoader current;

    /**
     * Track whose player the next playTrack or playLooped closes, unless that same track is being
     * started again.
     */
    private SoundLoader previous;

    /**
     * True only after playLooped started the current track; stopTrack leaves such a track alone
     * and stopLooped leaves a non-looping one alone.
     */
    private boolean looping;

    /**
     * Remaining wait from the last successful vibrate, in the same units as countdown's elapsed;
     * nonzero values block playerUpdate.
     */
    private int vibraTimer;

    /**
     * Tracks started in FIFO order as each non-looping track ends; 5 is only the initial capacity.
     */
    private Vector queue = new Vector(5);

    public final boolean vibrateDefault() { return vibrate(500); }

    /**
     * If AppNFL2006.vibrate returns false, a looped track is restarted at once. Otherwise
     * vibraTimer holds the restart until countdown drains it.
     */
    public final boolean vibrate(int duration)
    {
        boolean ok;
        if (!(ok = AppNFL2006.instance.vibrate(duration))) {
            if ((this.looping) && (this.current != null)) {
                playLooped(this.current);
            }
        }
        else {
            this.vibraTimer = duration;
        }
        return ok;
    }

    /**
     * With a loop running and current set, playTrack returns at once because current is non-null,
     * so the track is neither played nor queued.
     */
    public final void enqueue(SoundLoader track)
    {
        if ((this.current == null) || (this.looping)) {
            playTrack(track);
        }
        else {
            this.queue.addElement(track);
        }
    }

    /**
     * Works only when idle and given a track. The player is loaded on demand from resourceId, and
     * this object is registered as listener before start so end-of-media reaches playerUpdate. If
     * loading leaves no player, or start throws, current is cleared so a later call can start
     * another track.
     */
    public final void playTrack(SoundLoader track)
    {
        if ((this.current == null) && (track != null)) {
            this.current = track;

            // Keeping the player of a track that is being restarted avoids closing the player
            // about to be started.
            if (this.previous != null) {
                if (this.previous != track) {
                    this.previous.player.close();
                    this.previous.player = null;
                }
                this.previous = null;
            }

            if (this.current.player == null) {
                this.current.load(this.current.resourceId);
            }

            if (this.current.player != null) {
                try {
                    this.current.player.addPlayerListener(this);
                    this.current.player.start();
                }
                catch (Exception e) {
                    if (this.current.player != null) {
                        this.current.player.close();
                        this.current.player = null;
                    }
                    this.current = null;
                }
            }
            else {
                this.current = null;
            }
        }
    }

    /**
     * A looping track is stopped only by stopLooped. An exception while closing is swallowed, and
     * current is still cleared.
     */
    public final void stopTrack()
    {
        if ((this.current != null) && (!this.looping)) {
            try
            {
                this.current.player.close();
                this.current.player = null;
            }
            catch (Exception e) {}
            this.current = null;
        }
    }

    /**
     * Unlike playTrack, this replaces a different current track instead of ignoring the call.
     * Restarting the track that is already current keeps its player. Returns true only when start
     * returned without an exception.
     */
    public final boolean playLooped(SoundLoader track)
    {
        boolean started = false;
        if (track == null) {
            return started;
        }

        if ((this.current != null) && (track != this.current)) {
            try {
                this.current.player.close();
                this.current.player = null;
                if (this.current.player.getState() == 300) {
                    this.previous = this.current;
                }
            }
            catch (Exception e) {}
            this.current = null;
        }

        this.current = track;

        if (this.previous != null) {
            if (track != this.previous) {
                this.previous.player.close();
                this.previous.player = null;
            }
            this.previous = null;
        }
        Thread.yield();
        if (this.current.player == null) {
            this.current.load(this.current.resourceId);
        }

        if (this.current.player != null) {
            try
            {
                this.current.player.addPlayerListener(this);
                this.current.player.start();
                // looping and the result are set only after start succeeds; the catch below clears
                // both.
                this.looping = true;
                started = true;

            }
            catch (Exception e)
            {
                if (this.current.player != null) {
                    this.current.player.close();
                    this.current.player = null;
                }
                this.current = null;
                this.looping = false;
            }
        }
        else {
            this.current = null;
        }
        return started;
    }

    /**
     * looping is cleared even when nothing is current, so the next enqueue queues tracks again
     * while one is playing.
     */
    public final void stopLooped()
    {
        if ((this.current != null) && (this.looping)) {
            try
            {
                this.current.player.close();
                this.current.player = null;
            }
            catch (Exception e) {}
            this.current = null;
        }
        this.looping = false;
    }

    /**
     * Example: vibraTimer 500 and elapsed 300 per call gives 200, then -100, which calls
     * vibrate(0); a successful call resets vibraTimer to 0 so playerUpdate acts again.
     */
    public final void countdown(int elapsed)
    {
        // While vibraTimer is nonzero, playerUpdate ignores end-of-media, so a track ending during
        // the wait is neither looped nor advanced.
        if (this.vibraTimer > 0) {
            this.vibraTimer -= elapsed;
            if (this.vibraTimer <= 0) {
                // A false start has already restarted the looped track itself.
                if (vibrate(0) && (this.looping) && (this.current != null))
                    playLooped(this.current);
            }
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // Only end-of-media is handled, and only while no vibration wait is pending.
        if ((event == "endOfMedia") && (this.vibraTimer == 0)) {
            if (this.queue.isEmpty()) {
                // A player that is not the current track's is stopped and closed without touching
                // current.
                if ((this.current == null) || (this.current.player != player)) {
                    try {
                        player.stop();
                    }
                    catch (Exception e) {}
                    player.close();
                }
                else {
                    // A failed restart abandons the loop and leaves nothing current.
                    if (this.looping) {
                        // restart the same track to loop it
                        try
                        {
                            player.start();
                        }
                        catch (Exception e) {
                            this.current = null;
                            this.looping = false;
                        }
                    }
                    else {
                        try
                        {
                            player.close();
                            this.current.player = null;
                        }
                        catch (Exception e) {}
                        this.current = null;
                    }
                }
            }
            else {
                // playTrack starts a track only when current is null, so current is cleared before
                // the queue head is removed and started.
                player.close();
                if (this.current != null) {
                    this.current.player = null;
                }
                this.current = null;

                SoundLoader next = (SoundLoader)this.queue.firstElement();
                this.queue.removeElementAt(0);

                playTrack(next);
            }
        }
    }
}
