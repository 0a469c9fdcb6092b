/*
 * Checks saving and resuming through the phone's menus, with the tests run in name order and
 * sharing the static app and quitGame. Test a quits a running game, checks the saved records and
 * resumes it from main-menu item 1. Test b saves and loads that quit game object directly to see
 * which fields survive. Test c plays the item-3 game, quits it and checks that records 4 and 5 are
 * written while records 1 to 3 stay as test a left them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Quitting an unfinished game saves it to savegame.sav and main-menu item 1 resumes it; the saved
 * record keeps the game state; the alternate-possession game (item 3) hands the phone over at each
 * change of possession and keeps its own save slot.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusSaveTest {

    static AppNFL2006 app;
    /**
     * Set by test a and read by test b, so b depends on a running first.
     */
    static PlayScreen quitGame;

    @BeforeClass
    public static void startPhone() throws Exception {
        app = MenusGame.start();
    }

    /**
     * Opens list 308 with back, chooses its item 7, then waits for the level 811079 screen; each
     * wait allows 5000 ms.
     */
    static void quit() throws Exception {
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> MenusGame.topList(308), 5000);
        MenusGame.choose(7);
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 811079), 5000);
    }

    static void resume(int item) throws Exception {
        // Focus starts on the first item, so item 3 takes two DOWN presses before SELECT.
        for (int i = 1; i < item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> MenusGame.topList(336), 5000);
        // The resume screen must offer exactly the options "1,2"; option 1 is then chosen.
        assertEquals("1,2", MenusGame.options());
        MenusGame.choose(1);
    }

    /**
     * Each value takes 4 bytes written by AppNFL2006.writeInt, so le(1) is 4 bytes and le(home,
     * away) is 8, in the same layout as the saved records.
     */
    static byte[] le(int... values) {
        byte[] b = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            AppNFL2006.writeInt(values[i], b, i * 4);
        }
        return b;
    }

    @Test
    public void a_quitSavesTheGameAndItemOneResumesIt() throws Exception {
        PlayScreen game = MenusGame.newGame(1);
        MenusGame.playUntil(MenusGame::calling, 120000);
        game.homeTeam.score = 10;
        game.awayTeam.score = 3;
        game.homeTeam.ticks = 1;
        game.period = 2;
        // 123 << 12 is 503808; savedClock is set too because test b shows a load fills playClock
        // from savedClock.
        game.playClock = game.savedClock = 123 << 12;
        int phase = game.playPhase;
        int line = game.lineOfScrimmage;
        int[] spot = {game.ballPosition[0], game.ballPosition[1]};
        quitGame = game;
        quit();

        // Record 1 holds the int 1, record 2 the two team ids, and record 3 the game state itself.
        assertArrayEquals(le(1), MenusGame.record(1));
        assertArrayEquals(le(game.homeTeamId, game.awayTeamId), MenusGame.record(2));
        assertTrue(MenusGame.record(3).length > 4);

        resume(1);
        PlayScreen again = MenusGame.loaded();
        // The resumed screen is a new object, so every match below must come from the saved
        // records.
        assertNotSame(game, again);
        // Fields are compared only after the loaded game reaches state 8.
        Phone.waitFor(() -> again.state == 8, 5000);
        assertEquals(game.homeTeamId, again.homeTeamId);
        assertEquals(game.awayTeamId, again.awayTeamId);
        assertEquals(10, again.homeTeam.score);
        assertEquals(3, again.awayTeam.score);
        assertEquals(1, again.homeTeam.ticks);
        assertEquals(2, again.period);
        assertEquals(123 << 12, again.playClock);
        assertEquals(phase, again.playPhase);
        assertEquals(line, again.lineOfScrimmage);
        assertEquals(spot[0], again.ballPosition[0]);
        assertEquals(spot[1], again.ballPosition[1]);
        // Quitting again leaves records 1 to 3 in place for test c's comparison.
        quit();
    }

    @Test
    public void b_theRecordKeepsThePendingPenaltyAndMasksLiveFlags() throws Exception {
        PlayScreen game = quitGame;
        // The two high bits, 0x2000000 and 0x10000000, are set so the load can show they are
        // dropped while 0x1418 is kept.
        game.flags = 0x1418 | 0x2000000 | 0x10000000;
        game.ballPosition[0] = 800000;
        game.ballPosition[1] = 1500000;
        game.lineOfScrimmage = 1700000;
        game.playPhase = 3;
        game.period = 5;
        game.savedClock = 77 << 12;
        game.penaltyCount = 1;
        game.penaltyTeams[0] = game.awayTeam;
        game.penaltyTypes[0] = 2;
        game.penaltyYards[0] = 10;
        game.penaltyX[0] = 123;
        game.penaltyY[0] = 456789;
        game.hasSavedPlaybook = true;
        game.homeTeam.score = 21;
        game.awayTeam.ticks = 2;
        game.homeTeam.stats[3][2] = 55;
        game.awayTeam.matchStats[1][4] = 66;
        // Calls saveGame directly, without the menu, on the object quit in test a.
        game.saveGame();

        // Every field is cleared so that each value read back must come from the save.
        game.flags = game.playPhase = game.period = game.playClock = game.lineOfScrimmage = 0;
        game.ballPosition[0] = game.ballPosition[1] = 0;
        game.penaltyCount = game.penaltyTypes[0] = game.penaltyYards[0] = 0;
        game.penaltyX[0] = game.penaltyY[0] = 0;
        game.penaltyTeams[0] = null;
        game.hasSavedPlaybook = false;
        game.homeTeam.score = game.awayTeam.ticks = game.homeTeam.stats[3][2] = 0;
        game.awayTeam.matchStats[1][4] = 0;
        game.loadGame();

        assertEquals(0x1418, game.flags);
        assertEquals(800000, game.ballPosition[0]);
        assertEquals(1500000, game.ballPosition[1]);
        assertEquals(1700000, game.lineOfScrimmage);
        assertEquals(3, game.playPhase);
        assertEquals(5, game.period);
        assertEquals(77 << 12, game.playClock);
        assertEquals(1, game.penaltyCount);
        // Penalty teams come back as the same Team object, not a copy.
        assertSame(game.awayTeam, game.penaltyTeams[0]);
        assertEquals(2, game.penaltyTypes[0]);
        assertEquals(10, game.penaltyYards[0]);
        assertEquals(123, game.penaltyX[0]);
        assertEquals(456789, game.penaltyY[0]);
        assertTrue(game.hasSavedPlaybook);
        assertEquals(21, game.homeTeam.score);
        assertEquals(2, game.awayTeam.ticks);
        assertEquals(55, game.homeTeam.stats[3][2]);
        assertEquals(66, game.awayTeam.matchStats[1][4]);

        // With no choice pending, the queued penalty is not kept.
        game.flags = 0x418;
        // 0x418 is 0x1418 without bit 0x1000; only this bit differs from the first save.
        game.homeTeam.score = 0;
        game.saveGame();
        game.homeTeam.score = 0;
        game.loadGame();
        assertEquals(0, game.penaltyCount);
        assertEquals(0, game.penaltyTypes[0]);
    }

    @Test
    public void c_alternatePossessionHandsOverAndKeepsItsOwnSlot() throws Exception {
        // Kept so that the item-3 game's quit can be shown to leave these records unchanged.
        byte[][] normal = {MenusGame.record(1), MenusGame.record(2), MenusGame.record(3)};
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.top() instanceof ReelSelector, 5000);
        Phone.press(Phone.SELECT);
        // Allows 30 s for the game screen and its sprites to load.
        Phone.waitFor(() -> app.activeScreen != null && app.mActivatingSpriteCount >= 99, 30000);
        PlayScreen game = app.activeScreen;
        assertTrue(app.rosterMode);
        // The computer wins the toss (an odd roll): the side that kicks off has the phone.
        java.util.Random random = app.random;
        app.random = new java.util.Random() {
            public int nextInt() {
                return 1;
            }
        };
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> game.period == 1, 5000);
        // The real generator goes back as soon as period 1 starts, so only the toss is fixed.
        app.random = random;
        assertTrue((game.flags & 0x1000) != 0);
        assertTrue((game.activePlayer.team.flags & 0x100) != 0);
        MenusGame.playUntil(() -> MenusGame.topList(326), 180000);
        assertEquals("1", MenusGame.options());
        MenusGame.choose(1);
        MenusGame.playUntil(MenusGame::calling, 60000);
        // After a change of possession the team with the phone still has bit 0x100.
        assertTrue((game.activePlayer.team.flags & 0x100) != 0);
        int line = game.lineOfScrimmage;
        quit();

        // The item-3 game saves to records 4 and 5, in the same layout as records 1 and 2.
        assertArrayEquals(le(1), MenusGame.record(4));
        assertArrayEquals(le(game.homeTeamId, game.awayTeamId), MenusGame.record(5));
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(normal[i], MenusGame.record(i + 1));
        }

        // Two DOWN presses reach item 3, which loads its own slot.
        resume(3);
        PlayScreen again = MenusGame.loaded();
        Phone.waitFor(() -> again.state == 8, 5000);
        assertTrue(app.rosterMode);
        assertEquals(line, again.lineOfScrimmage);
        assertTrue((again.activePlayer.team.flags & 0x100) != 0);
    }
}
