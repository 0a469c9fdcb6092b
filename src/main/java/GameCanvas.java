/*
 * Turns device key presses and releases into one-bit masks and queues them in a 16-slot ring
 * buffer, where a positive entry is a press and a negative entry a release. processKeys later
 * drains the queue, folding each entry into game.mPendingCount and calling game.updateKeys after
 * every entry. The key callbacks write entries and processKeys reads them, each only while holding
 * the buffer's lock. Painting goes to game.paintFrame, and hide or show notifications pause or
 * restart a running game and set or clear mStopMusic.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {

    private AppNFL2006 game;
    /**
     * Ring of 16 queued masks; writeIndex and readIndex both wrap to 0 after slot 15, and the
     * queue reads as empty whenever the two are equal.
     */
    private int[] keyBuffer;
    private int writeIndex;
    private int readIndex;

    /**
     * Copies the canvas size into the app before anything else uses the app's width and height.
     */
    public GameCanvas(AppNFL2006 app) {
        this.keyBuffer = new int[16];
        this.writeIndex = 0;
        this.readIndex = 0;
        app.height = this.getHeight();
        app.width = this.getWidth();
        
        this.game = app;
    }
    
    
    protected final void hideNotify() {
        // Pauses only a running game. mStopMusic stays true until the canvas is shown again.
        if (this.game.mbRunning) {
            this.game.pauseApp();
        }

        this.game.mStopMusic = true;
    }
  
    protected final void showNotify() {
        try {
            // Exceptions from startApp are dropped, and mStopMusic is cleared either way.
            if (this.game.mbRunning) {
                this.game.startApp();
            }
            
        } catch (java.lang.Exception exception) {
        }
        
        this.game.mStopMusic = false;
    }
    
    public final void paint(Graphics graphics) {
        this.game.paintFrame(graphics);
    }

    protected final void keyPressed(int pCode) {

        if(AppNFL2006.mDebugOut == true)
        	AppNFL2006.mDebugCount++;
        // Key code -10 is ignored for both press and release, so it never reaches the queue.
        if(pCode == -10)
            return;
  
        int mask;
        // Keys with no mapping give -999 and are dropped without touching the buffer.
        if((mask = keyToMask(pCode)) != -999)
            synchronized(this.keyBuffer) {
                this.keyBuffer[this.writeIndex] = mask;
                ++this.writeIndex;
                if(this.writeIndex >= 16) {
                    this.writeIndex = 0;
                    return;
                }
            }
    }

    protected final void keyReleased(int pCode) {

        if(AppNFL2006.mDebugOut == true)
        	AppNFL2006.mDebugCount = 0;
        if(pCode == -10)
            return;
        int mask;
        if((mask = keyToMask(pCode)) != -999)
            synchronized(this.keyBuffer) {
                // released keys are queued as negative masks
                this.keyBuffer[this.writeIndex] = -mask;
                ++this.writeIndex;
                if(this.writeIndex >= 16) {
                    this.writeIndex = 0;
                    return;
                }
            }
    }

    /**
     * Repeats add nothing; a held key stays set in mPendingCount until its release is queued.
     */
    protected final void keyRepeated(int keyCode) {
    }
    
    /**
     * Gives each key exactly one bit, so a release can be stored as the negated mask and cleared
     * with AND-NOT. Digits 0 to 9 map in order to 0x01 through 0x200, '#' to 0x400 and '*' to
     * 0x800, and codes -6, -7 and -8 map to 0x80000, 0x40000 and 0x20000. Other codes fall back to
     * the MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE. For example, '5' (code 53) gives 0x20.
     * If nothing matches, the result is -999.
     */
    public final int keyToMask(int pCode) {
        int mask = -999;
        switch(pCode) {
            case 48: //0
                mask = 0x01;
                break;
                
            case 49: //1
                mask = 0x02;
                break;
                
            case 50: //2
                mask = 0x04;
                break;
                
            case 51: //3
                mask = 0x08;
                break;
                
            case 52: //4
                mask = 0x10;
                break;
                
            case 53: //5
                mask = 0x20;
                break;
                
            case 54: //6
                mask = 0x40;
                break;
                
            case 55: //7
                mask = 0x80;
                break;
                
            case 56: //8
                mask = 0x100;
                break;
                
            case 57: //9
                mask = 0x200;
                break;
                
            case 35: //#
                mask = 0x400;
                break;
                
            case 42: //*
                mask = 0x800;
                break;
                
            case -6:
                mask = 0x80000;
                break;
                
            case -7:
                mask = 0x40000;
                break;
                
            case -8:
                mask = 0x20000;
                break;
                
            default:
                int gAction;
                // getGameAction returns 0 for a code with no action, and any action other than the
                // five listed also leaves mask at -999.
                if((gAction = getGameAction(pCode)) != 0)
                    switch(gAction) {
                        case 1: //up
                            mask = 0x8000;
                            break;
                            
                        case 2: //left
                            mask = 0x2000;
                            break;
                            
                        case 5: //right
                            mask = 0x4000;
                            break;
                            
                        case 6: //down
                            mask = 0x10000;
                            break;
                            
                        case 8: //fire
                           mask = 0x1000;
                           break;
                      
                        default:
                            break;
                    }
       }
       return mask;
    }
    
    /**
     * Runs until readIndex catches up with writeIndex, so one call empties everything queued so
     * far, in arrival order.
     */
    public final void processKeys() {
        for (int mask = 0; this.writeIndex != this.readIndex; ) 
        {
            // The lock is held per entry only, so key callbacks are not held up while updateKeys
            // runs.
            synchronized (keyBuffer) {
                mask = keyBuffer[this.readIndex];
                ++this.readIndex;
                if (this.readIndex >= 16) {
                    this.readIndex = 0;
                }
            }

            // A press sets its bit and a release clears it, so mPendingCount holds the keys still
            // down. updateKeys sees the set after every event.
            if (mask > 0) {
                game.mPendingCount |= mask;
            } else {
                // For example, pressing '5' queues 0x20 and sets that bit; its release queues
                // -0x20, so -mask is 0x20 and only that bit is cleared, leaving other held keys
                // set.
                game.mPendingCount &= ~(-mask);
            }
            
            game.updateKeys(game.mPendingCount);
        }
    }
    
}
