import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Penalties with the penalties option on, in an exhibition game: the accept/decline pop-up for
 * the other side's fouls, encroachment, and the play clock's delay of game. One game, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusPenaltyTest {

    static final int FIVE_YARDS = 5 * 26214;

    static AppNFL2006 app;
    static PlayScreen game;

    @BeforeClass
    public static void startGame() throws Exception {
        app = MenusGame.start();
        app.settings[4] = 1;
        app.settings[5] = 1;
        game = MenusGame.newGame(1);
        // Receive, if the toss is the user's, to have the ball sooner.
        Thread.sleep(1000);
        if (MenusGame.topList(397)) {
            MenusGame.choose(399);
        }
    }

    /**
     * A 10-yard holding foul by the computer's side during the next live play, at the line, so
     * that it is walked off from the spot of the snap. Returns that spot, at the pop-up.
     */
    static int otherSideHolds() throws Exception {
        MenusGame.playUntil(() -> game.state == 32 && (game.flags & 0x1000) == 0, 120000);
        int spot = game.ballPosition[1];
        game.addPenalty(game.activePlayer.team.opponent, 2, 10, game.ball.posX, spot);
        MenusGame.playUntil(() -> MenusGame.topList(24), 60000);
        assertEquals("1,2", MenusGame.options());
        return spot;
    }

    /**
     * The spot after a walk-off of the given length against the fouling side: from the spot kept
     * one unit inside the goal bounds, and at most half the distance to the fouling side's goal.
     */
    static int walkedOff(Team fouling, int from, int length) {
        from = Math.min(3076096, Math.max(462848, from));
        if ((fouling.flags & 0x20) != 0) {
            return from + (from + length >= 3080192 ? 3080192 - from >> 1 : length);
        }
        return from - (from - length <= 458752 ? from - 458752 >> 1 : length);
    }

    @Test
    public void a_acceptEnforcesTheOtherSidesFoul() throws Exception {
        int snap = otherSideHolds();
        String text = new String(((ListScreen2) Phone.top()).textData).trim();
        assertTrue(text, text.startsWith("10") && text.contains(AppNFL2006.getString(25)));
        Team fouling = game.penaltyTeams[0];

        MenusGame.choose(1);
        Phone.waitFor(() -> !MenusGame.topList(24), 5000);
        assertEquals(0, game.penaltyCount);
        MenusGame.playUntil(MenusGame::calling, 30000);
        assertEquals(walkedOff(fouling, snap, 10 * 26214), game.ballPosition[1]);
    }

    @Test
    public void b_declineKeepsThePlayAndLeavesNoChoiceBehind() throws Exception {
        otherSideHolds();
        MenusGame.choose(2);
        Phone.waitFor(() -> !MenusGame.topList(24), 5000);
        assertEquals(0, game.penaltyCount);
        assertEquals(0, game.flags & 0x61000000);
        MenusGame.playUntil(MenusGame::calling, 30000);
        assertEquals(0, game.flags & 0x60000000);
    }

    @Test
    public void c_encroachmentByTheDefenceIsEnforcedAtOnce() throws Exception {
        // The user's offence, with a highlighted play that waits for the snap: a category 16 play
        // (a kick) goes live from state 65536 in the same frame.
        MenusGame.playUntil(() -> MenusGame.calling() && (game.activePlayer.team.flags & 0x100) != 0
                && AppNFL2006.getPlayCategory(game.playSelector.getCurrentItem()) != 16, 240000);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> game.state == 65536, 20000);
        int spot = game.ballPosition[1];
        int down = game.playPhase;
        int line = game.lineOfScrimmage;
        Team defence = game.activePlayer.team.opponent;
        // What a pre-snap contact does (FootballPlayer): queue type 1 and end the play.
        game.addPenalty(defence, 1, 5, game.ball.posX, game.ball.posY);
        game.setPlayState(1048576);
        Phone.waitFor(MenusGame::calling, 10000);
        int after = walkedOff(defence, spot, FIVE_YARDS);
        assertEquals(after, game.ballPosition[1]);
        // Short of the line to gain the down stays; reaching it starts a new series.
        boolean reached = (defence.opponent.flags & 0x20) != 0 ? after <= line : after >= line;
        assertEquals(reached ? 1 : down, game.playPhase);
    }

    @Test
    public void d_delayOfGameCostsTheUserFiveYardsWithoutAPopup() throws Exception {
        Phone.waitFor(MenusGame::calling, 10000);
        int spot = game.ballPosition[1];
        int down = game.playPhase;
        Team user = game.activePlayer.team;
        game.playTimer = 4096;
        Phone.waitFor(() -> game.state != 8, 5000);
        assertEquals(6, game.penaltyTypes[0]);
        Phone.waitFor(() -> game.state == 8 || MenusGame.topList(24), 10000);
        assertFalse(MenusGame.topList(24));
        assertEquals(walkedOff(user, spot, FIVE_YARDS), game.ballPosition[1]);
        assertEquals(down, game.playPhase);
    }
}
