import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The game starts to the main menu with its title music, the cursor moves, and the exit dialog
 * returns to the menu or ends the MIDlet.
 */
public class StartTest {

    @Test
    public void startsToMainMenuAndExitsThroughTheDialog() throws Exception {
        AppNFL2006 app = Phone.start();
        GameMenu menu = (GameMenu) Phone.top();
        java.lang.reflect.Field playing = MusicPlayer.class.getDeclaredField("current");
        playing.setAccessible(true);
        SoundLoader music = (SoundLoader) playing.get(app.mMusic);
        assertEquals(app.mMusicResource, music.resourceId);
        assertEquals(javax.microedition.media.Player.STARTED, music.player.getState());

        Object first = menu.current;
        Phone.press(Phone.DOWN);
        assertNotSame(first, menu.current);

        // Pushing the screen on top again leaves the stack's count as it was.
        int count = app.mActiveSpriteCount;
        app.pushSprite(menu);
        assertEquals(count, app.mActiveSpriteCount);
        // A frame that throws ends like any other, so the next frames still tick.
        int[] loads = {0};
        app.pushSprite(new Container() {
            public int getWeight(int progress) {
                if (loads[0]++ == 0) {
                    throw new RuntimeException("first load step");
                }
                return 100;
            }
        });
        Phone.waitFor(() -> loads[0] > 1 && app.mActivatingSprite == null, 5000);
        app.popSprite();
        Phone.waitFor(() -> Phone.top() == menu, 5000);

        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.top() instanceof ListScreen2 && ((ListScreen2) Phone.top()).textId == 347, 5000);
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.top() == menu, 5000);

        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.top() instanceof ListScreen2, 5000);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> !app.mbRunning, 5000);
        assertEquals(0, app.mActiveSprites.size);
        assertFalse(app.mbRunning);
        assertTrue(app.mMusic == null);
    }
}
