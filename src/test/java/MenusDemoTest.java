import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Left idle on the main menu, the game plays a demo between two random teams under a blinking
 * banner; any key returns to the main menu, and so does the end of the fourth period.
 */
public class MenusDemoTest {

    static AppNFL2006 app;

    /** The main menu's idle countdown, shortened from its 30 s, then the demo's loading. */
    static PlayScreen demo() throws Exception {
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 811079), 10000);
        ((GameMenu) Phone.top()).timeout = 300;
        Phone.waitFor(() -> app.mDemoMode && app.activeScreen != null && app.activeScreen.state != 1
                && Phone.top() == app.clockPanel, 30000);
        return app.activeScreen;
    }

    static void backAtMenu() throws Exception {
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 811079), 10000);
        assertFalse(app.mDemoMode);
        assertNull(app.activeScreen);
    }

    @Test
    public void idleMenuPlaysADemoUntilAKeyOrTheFourthPeriodEnds() throws Exception {
        app = MenusGame.start();
        PlayScreen game = demo();
        assertNotEquals(game.homeTeamId, game.awayTeamId);
        String banner = new String(game.hudOverlay.text, 0, game.hudOverlay.length);
        assertEquals(AppNFL2006.getString(128), banner);
        assertTrue(game.blinkCount < 0);
        Phone.waitFor(() -> (game.hudOverlay.flags & 2) != 0, 3000);
        Phone.waitFor(() -> (game.hudOverlay.flags & 2) == 0, 3000);

        Phone.press(Phone.FIRE);
        backAtMenu();
        assertFalse(app.hasSaveGame(0));

        PlayScreen second = demo();
        Phone.waitFor(() -> second.period == 1 && second.state == 16, 5000);
        second.period = 4;
        second.playClock = 0;
        backAtMenu();
    }
}
