import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * An exhibition game through the program's own screens: the team picker, the match screen's
 * loading, the coin toss, play calling, kick-offs, a run and a field goal, the periods, to the final
 * box score and back to the main menu. Besides the period clock, the one field write spots the
 * user's second play five yards out, so that it is a field goal; the score must come from the
 * scoring plays only, and the box score must show it.
 */
public class ExhibitionTest {

    /** Score changes seen during the game: team, points, phase after it, game over. */
    private final List<int[]> scores = new ArrayList<int[]>();

    @Test
    public void playsAGameFromTheTeamPickerToTheBoxScore() throws Exception {
        AppNFL2006 app = Phone.start();
        // Options as a player would set them: two-minute quarters, no penalties.
        app.settings[3] = 0;
        app.settings[4] = 0;

        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.top() instanceof ReelSelector, 10000);
        int home = app.mHomeTeam;
        int away = app.mAwayTeam;
        // The picker opens on reel 1 (home): UP steps it back; RIGHT moves to reel 0 (away),
        // DOWN steps that forward.
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> app.mActivatingSprite instanceof PlayScreen, 10000);
        PlayScreen ps = (PlayScreen) app.mActivatingSprite;
        Phone.waitFor(() -> app.mActivatingSpriteCount == 99, 30000);
        assertEquals((home + 31) % 32, ps.homeTeam.ownerIndex);
        assertEquals((away + 1) % 32, ps.awayTeam.ownerIndex);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> app.mActivatingSprite == null && app.activeScreen == ps, 10000);

        Team user = ps.activePlayer.team;
        int userIndex = user == ps.homeTeam ? 0 : 1;
        boolean ran = false;
        boolean carried = false;
        boolean fieldGoalCalled = false;
        int fieldGoalPeriod = 0;
        boolean fieldGoalDone = false;
        int[] last = {0, 0};
        int lastState = -1;
        int held = 0;
        long end = System.currentTimeMillis() + 420000;
        while (!(Phone.top() instanceof TeamScoreBoard && ps.gameEnded)) {
            assertTrue("game over in time; state " + ps.state + ", period " + ps.period, System.currentTimeMillis() < end);
            recordScores(ps, last);
            if (ps.state != lastState) {
                lastState = ps.state;
                fieldGoalDone |= fieldGoalPeriod != 0 && ps.state == 1048576;
                if (held != 0) {
                    app.mCanvas.keyReleased(held);
                    held = 0;
                }
            }
            Object top = Phone.top();
            Team offense = (ps.homeTeam.flags & 0x100) != 0 ? ps.homeTeam : ps.awayTeam;
            if (fieldGoalDone && (top instanceof ClockPanel || top instanceof ItemSelector)
                    && (ps.state == 8 || ps.state == 16 || ps.state == 131072)) {
                // After the field goal the periods are run out, between plays.
                ps.playClock = 0;
                Thread.sleep(100);
            } else if (top instanceof ListScreen2 && ((ListScreen2) top).textId == 397) {
                // Coin toss won: receive.
                Phone.press(Phone.DOWN);
                Phone.press(Phone.SELECT);
            } else if (top instanceof TeamScoreBoard || top instanceof ListScreen2) {
                // A period's box score, or the half-time menu (its first item resumes).
                Phone.press(Phone.SELECT);
            } else if (top instanceof ItemSelector) {
                ItemSelector list = (ItemSelector) top;
                if (offense != user) {
                    // Until the user's drive, the other side gets one play a period; after it (the
                    // run can be turned over) it plays on until the ball comes back to the user.
                    if (!ran) {
                        ps.playClock = Math.min(ps.playClock, 5 << 12);
                    }
                } else if (ps.playPhase == 11) {
                    // A try after a touchdown is kicked.
                    while (list.groupIndex != 2) {
                        Phone.press(Phone.DOWN);
                    }
                } else if (!ran) {
                    // The user's first play is a run.
                    ran = true;
                    while (list.groupIndex != 0) {
                        Phone.press(Phone.DOWN);
                    }
                } else {
                    // Then the drive is cut short: the ball is spotted five yards out, and the
                    // field goal is called from the special column.
                    fieldGoalCalled = true;
                    boolean up = (user.flags & 0x20) != 0;
                    ps.ballPosition[0] = 884736;
                    ps.ballPosition[1] = up ? 458752 + 5 * 26214 : 3080192 - 5 * 26214;
                    ps.lineOfScrimmage = up ? ps.ballPosition[1] - 262140 : ps.ballPosition[1] + 262140;
                    ps.ball.setPosition(ps.ballPosition[0], ps.ballPosition[1], 0);
                    while (list.groupIndex != 2) {
                        Phone.press(Phone.DOWN);
                    }
                    while (list.getCurrentItem() != user.playSlots[12]) {
                        Phone.press(Phone.RIGHT);
                    }
                }
                Phone.press(Phone.FIRE);
            } else if (ps.state == 16 && ps.activePlayer != null) {
                // Any key sends the players straight to their places.
                Phone.press(Phone.FIRE);
            } else if (ps.state == 131072 && offense == user) {
                // Kick as the power meter rises past seven tenths.
                Phone.waitFor(() -> ps.throwIndicator.chargeRate > 0 && ps.throwIndicator.chargeFraction >= ps.throwIndicator.maxCharge * 7 / 10, 5000);
                if (fieldGoalCalled && fieldGoalPeriod == 0) {
                    fieldGoalPeriod = ps.period;
                }
                Phone.press(Phone.FIRE);
            } else if (ps.state == 65536 && offense == user) {
                Phone.press(Phone.FIRE);
            } else if ((ps.state == 32 || ps.state == 262144) && ps.focusPlayer != null && ps.focusPlayer == ps.activePlayer) {
                // On the user's run the quarterback hands the snap on to the runner.
                carried |= ps.state == 32 && offense == user && ps.focusPlayer.role != 0;
                // Run (or return a kick) towards the opponent's goal, pressing again as the game
                // drops held keys.
                if (held != 0) {
                    app.mCanvas.keyReleased(held);
                }
                held = (ps.focusPlayer.team.flags & 0x20) != 0 ? Phone.UP : Phone.DOWN;
                app.mCanvas.keyPressed(held);
                Thread.sleep(160);
            }
            Thread.sleep(40);
        }
        recordScores(ps, last);
        assertTrue("the user's runner carried the ball", carried);

        // Every score change was a scoring play (the next snap is a kick or a try, or the game is
        // over), and the user's field goal counted three.
        boolean fieldGoal = false;
        for (int[] s : scores) {
            assertTrue("points " + s[1], s[1] == 1 || s[1] == 2 || s[1] == 3 || s[1] == 6);
            assertTrue("phase " + s[2] + " after " + s[1] + " points", s[2] == 9 || s[2] == 10 || s[2] == 11 || s[3] != 0);
            fieldGoal |= s[0] == userIndex && s[1] == 3;
        }
        assertTrue("the user's field goal scored", fieldGoal);

        // The final box score shows each team's score, split by quarter, the field goal's
        // quarter holding at least its three points.
        TeamScoreBoard board = (TeamScoreBoard) Phone.top();
        int[][] quarters = {(int[]) field(board, "homeQuarterScores"), (int[]) field(board, "awayQuarterScores")};
        Team[] teams = {ps.homeTeam, ps.awayTeam};
        String[] totals = {"homeTotal", "awayTotal"};
        for (int t = 0; t < 2; t++) {
            int points = 0;
            for (int[] s : scores) {
                points += s[0] == t ? s[1] : 0;
            }
            assertEquals(points, teams[t].score);
            int sum = 0;
            for (int q = 0; q < 4; q++) {
                sum += quarters[t][q];
            }
            assertEquals(sum, field(board, totals[t]));
            // Overtime points are the box score's extra column.
            assertTrue(sum <= points);
            assertTrue(ps.period > 4 || sum == points);
        }
        assertTrue(quarters[userIndex][fieldGoalPeriod - 1] >= 3);

        // Closing the box score leaves the game-over menu; backing out of it quits to the main menu.
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.top() instanceof ListScreen2 && ((ListScreen2) Phone.top()).textId == 105, 5000);
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 811079), 10000);
    }

    private void recordScores(PlayScreen ps, int[] last) throws InterruptedException {
        Team[] teams = {ps.homeTeam, ps.awayTeam};
        for (int t = 0; t < 2; t++) {
            if (teams[t].score != last[t]) {
                // The phase is read once the game has finished with the play.
                Thread.sleep(200);
                scores.add(new int[] {t, teams[t].score - last[t], ps.playPhase, ps.gameEnded ? 1 : 0});
                last[t] = teams[t].score;
            }
        }
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
