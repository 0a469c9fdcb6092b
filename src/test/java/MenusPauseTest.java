/*
 * Runs one exhibition game and checks its pause, half-time and game-over menus. @BeforeClass
 * starts the game and keeps it in the static field, and the tests run in name order a, b, c, each
 * picking up where the last left it. pause and back both press BACK and wait for the list with the
 * given text id; label finds an option's text by its value. To reach half time, overtime and the
 * end without playing them out, the tests write the game's period, play clock, scores and timeout
 * counts directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu of an exhibition game (right soft key, or the phone hiding and showing the
 * MIDlet), its screens, timeouts, and the half-time and game-over menus. One game, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusPauseTest {

    static AppNFL2006 app;
    static PlayScreen game;

    @BeforeClass
    public static void startGame() throws Exception {
        app = MenusGame.start();
        // Main-menu item 1 with the picker's first teams; play then runs until play calling is on
        // screen, so test a starts at the play selector.
        game = MenusGame.newGame(1);
        MenusGame.playUntil(MenusGame::calling, 120000);
    }

    static void pause(int menu) throws Exception {
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> MenusGame.topList(menu), 5000);
    }

    static void back(int menu) throws Exception {
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> MenusGame.topList(menu), 5000);
    }

    /**
     * label needs a ListScreen2 on top, or the cast throws; it returns null when no option has
     * this value.
     */
    static String label(int value) {
        ListScreen2 list = (ListScreen2) Phone.top();
        for (int i = 0; i < list.labelCount; i++) {
            if (list.labels[i].targetId == value) {
                return new String(list.labels[i].text, 0, list.labels[i].length);
            }
        }
        return null;
    }

    @Test
    public void a_pauseMenuOpensItsScreensAndResumes() throws Exception {
        pause(308);
        // The values are the options' target ids; 5, the timeout, is offered here because the user
        // has not yet called one.
        assertEquals("1,3,4,5,6,7", MenusGame.options());

        MenusGame.choose(3);
        Phone.waitFor(() -> Phone.top() instanceof ScoreboardPanel, 5000);
        back(308);

        // Player stats: the categories list, then the table of both teams' players.
        MenusGame.choose(4);
        Phone.waitFor(() -> MenusGame.topList(103), 5000);
        MenusGame.choose(0);
        Phone.waitFor(() -> Phone.top() instanceof PagedListView, 5000);
        back(103);
        back(308);

        MenusGame.choose(6);
        Phone.waitFor(() -> Phone.top() instanceof TeamScoreBoard, 5000);
        back(308);

        // Option 1 resumes: play calling comes back and menuOpen is cleared.
        MenusGame.choose(1);
        Phone.waitFor(MenusGame::calling, 5000);
        assertFalse(game.menuOpen);

        // The phone hides the game and shows it again: one pause menu, then resume.
        app.mCanvas.hideNotify();
        Phone.waitFor(() -> MenusGame.topList(308), 5000);
        app.mCanvas.showNotify();
        Thread.sleep(300);
        // Counts the pause menus among the active sprites after showNotify; hideNotify must open
        // exactly one, and showNotify must neither add a second nor close it.
        int menus = 0;
        for (int i = 0; i < app.mActiveSprites.size; i++) {
            Object s = app.mActiveSprites.get(i);
            menus += s instanceof ListScreen2 && ((ListScreen2) s).textId == 308 ? 1 : 0;
        }
        assertEquals(1, menus);
        MenusGame.choose(1);
        Phone.waitFor(MenusGame::calling, 5000);
    }

    @Test
    public void b_timeoutsAreThreePerHalfOnePerPlayNoneDuringKicks() throws Exception {
        Team user = game.activePlayer.team;
        // Each team starts a half with three; choosing option 5 spends one of the user's, and the
        // other side's count stays at 3.
        assertEquals(3, user.ticks);
        pause(308);
        assertEquals(AppNFL2006.getString(305), label(5));
        MenusGame.choose(5);
        Phone.waitFor(() -> user.ticks == 2 && !MenusGame.topList(308), 5000);
        assertTrue(user.tookTimeout);
        assertEquals(3, user.opponent.ticks);

        MenusGame.playUntil(MenusGame::calling, 10000);
        pause(308);
        // On the next play calling option 5 is gone, since one timeout has already been taken for
        // this play.
        assertEquals("1,3,4,6,7", MenusGame.options());
        MenusGame.choose(1);

        // After the next snap (state 32) and the play calling that follows, option 5 is offered
        // again, now labelled with string 304 rather than 305.
        MenusGame.playUntil(() -> game.state == 32, 60000);
        MenusGame.playUntil(MenusGame::calling, 90000);
        pause(308);
        assertEquals(AppNFL2006.getString(304), label(5));
        MenusGame.choose(1);
        Phone.waitFor(MenusGame::calling, 5000);

        // The clock runs out in period 2: half-time board, then menu 104 without a timeout.
        user.ticks = 1;
        game.period = 2;
        game.playClock = 0;
        Phone.waitFor(() -> Phone.top() instanceof TeamScoreBoard, 5000);
        back(104);
        assertEquals("1,3,4,6,7", MenusGame.options());
        assertEquals(3, user.ticks);
        assertEquals(3, user.opponent.ticks);
        MenusGame.choose(1);

        // Period 3 starts with a kick-off: no timeout on the pause menu.
        Phone.waitFor(() -> (game.flags & 0x1000) != 0 && Phone.top() != null, 5000);
        pause(308);
        assertEquals("1,3,4,6,7", MenusGame.options());
        MenusGame.choose(1);

        // Level after period 4: overtime, two timeouts each.
        game.homeTeam.score = 0;
        game.awayTeam.score = 0;
        game.period = 4;
        game.playClock = 0;
        Phone.waitFor(() -> game.period == 5 && Phone.top() instanceof TeamScoreBoard, 5000);
        assertEquals(2, user.ticks);
        assertEquals(2, user.opponent.ticks);
        Phone.press(Phone.BACK);
    }

    @Test
    public void c_gameOverMenuShowsTheFinalBoardAndQuitsWithoutASave() throws Exception {
        // Waits until the overtime board from test b is gone before scoring.
        Phone.waitFor(() -> Phone.top() != null && !(Phone.top() instanceof TeamScoreBoard), 5000);
        // A home score in overtime with the clock at zero; playUntil plays on until the game ends
        // and the final board shows.
        game.homeTeam.score = 7;
        game.playClock = 0;
        MenusGame.playUntil(() -> game.gameEnded && Phone.top() instanceof TeamScoreBoard, 60000);
        back(105);
        // The game-over menu 105 has no option 1, so the game cannot be resumed.
        assertEquals("3,4,6,7", MenusGame.options());

        MenusGame.choose(6);
        Phone.waitFor(() -> Phone.top() instanceof TeamScoreBoard, 5000);
        // The final board must have a currentTeam set, read through its private field.
        java.lang.reflect.Field star = TeamScoreBoard.class.getDeclaredField("currentTeam");
        star.setAccessible(true);
        assertTrue(star.get(Phone.top()) != null);
        back(105);

        // Option 7 quits to the main menu; record 1 of savegame.sav holding 0 as its first byte is
        // what the test takes as no saved game.
        MenusGame.choose(7);
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 811079), 5000);
        assertEquals(0, MenusGame.record(1)[0]);
    }
}
