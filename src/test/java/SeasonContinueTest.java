import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Continuing a season from the main menu (dialog 337): a season game left mid-play resumes from
 * savegame.sav records 7-9 and its result then goes into the season; without one, the hub comes
 * back from season.sav where it was; "new" starts the season over.
 */
public class SeasonContinueTest {

    @Test
    public void continueResumesTheSavedGameThenTheSeasonAndNewStartsOver() throws Exception {
        AppNFL2006 app = Phone.start();
        SeasonPhone.pick(2);
        SeasonPhone.waitLevel(SeasonPhone.TEAM_REEL);
        Phone.press(Phone.SELECT);
        SeasonPhone.waitLevel(SeasonPhone.HUB);
        int user = app.season.userTeamIndex;
        long game = app.season.getFirstGame(user);

        // Leave the season game from its pause menu: it is saved and the main menu comes back.
        SeasonPhone.pick(1);
        SeasonPhone.startedGame();
        Phone.waitFor(() -> {
            if (Phone.top() instanceof ListScreen2 && ((ListScreen2) Phone.top()).textId == 308) {
                return true;
            }
            Phone.press(Phone.top() instanceof ListScreen2 ? Phone.FIRE : Phone.BACK);
            return false;
        }, 30000);
        SeasonPhone.pick(7);
        SeasonPhone.waitLevel(SeasonPhone.MAIN);
        Phone.waitFor(() -> app.hasSaveGame(2), 5000);

        SeasonPhone.pick(2);
        SeasonPhone.waitDialog(337);
        Phone.press(Phone.SELECT);
        PlayScreen resumed = SeasonPhone.winSeasonGame(user);
        assertEquals((int) (game >> 1) & 31, resumed.homeTeam.ownerIndex);
        assertEquals((int) (game >> 33) & 31, resumed.awayTeam.ownerIndex);
        SeasonPhone.waitLevel(SeasonPhone.HUB);
        SeasonManager sm = app.season;
        assertEquals(1, sm.wins[user]);
        assertTrue(sm.getFirstGame(user) != game);
        byte[] wins = sm.wins.clone();
        byte[] losses = sm.losses.clone();
        int[][] log = new int[32][];
        for (int t = 0; t < 32; t++) {
            log[t] = sm.gameLog[t].clone();
        }

        // Continue again: no game is pending, so the hub reloads the season as it was left.
        Phone.press(Phone.BACK);
        SeasonPhone.waitLevel(SeasonPhone.MAIN);
        SeasonPhone.pick(2);
        SeasonPhone.waitDialog(337);
        Phone.press(Phone.SELECT);
        SeasonPhone.waitLevel(SeasonPhone.HUB);
        sm = app.season;
        assertArrayEquals(wins, sm.wins);
        assertArrayEquals(losses, sm.losses);
        for (int t = 0; t < 32; t++) {
            assertArrayEquals("team " + t, log[t], sm.gameLog[t]);
        }

        // "New" picks a team again and the season starts over.
        Phone.press(Phone.BACK);
        SeasonPhone.waitLevel(SeasonPhone.MAIN);
        SeasonPhone.pick(2);
        SeasonPhone.waitDialog(337);
        SeasonPhone.pick(2);
        SeasonPhone.waitLevel(SeasonPhone.TEAM_REEL);
        Phone.press(Phone.SELECT);
        SeasonPhone.waitLevel(SeasonPhone.HUB);
        assertEquals(0, app.season.wins[user] + app.season.losses[user]);
        assertEquals(game, app.season.getFirstGame(user));
    }
}
