import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A short season through the game's own screens: a new season from the main menu, a simulated
 * game, the calendar (a played week's box score, then simulating up to the user's last game), the
 * user's last game played, the playoffs seeded from the complete regular season, the rounds
 * simulated to the champion screen, the season menu's standings and playoff tree after it, and
 * the calendar once more.
 */
public class SeasonTest {

    @Test
    public void newSeasonSimulatePlayAndPlayoffsToTheChampion() throws Exception {
        AppNFL2006 app = Phone.start();
        SeasonPhone.pick(2);
        SeasonPhone.waitLevel(SeasonPhone.TEAM_REEL);
        Phone.press(Phone.SELECT);
        BattleScreen hub = (BattleScreen) SeasonPhone.waitLevel(SeasonPhone.HUB);

        SeasonManager sm = app.season;
        int user = sm.userTeamIndex;
        assertTrue("season.sav complete", app.hasSeasonSave());
        long first = sm.getFirstGame(user);
        int firstDay = SeasonPhone.day(first);
        assertEquals("Week 1", SeasonPhone.text(SeasonPhone.item(hub, 60)));
        String names = SeasonPhone.text(SeasonPhone.item(hub, 10)) + " " + SeasonPhone.text(SeasonPhone.item(hub, 20));
        assertTrue(names, names.contains(SeasonPhone.text(sm.teams[user].teamName)));
        assertEquals("0-0-0", SeasonPhone.text(SeasonPhone.item(hub, 11)));

        // Simulate: the user's next game and every game before it get scores from the ratings.
        SeasonPhone.pick(2);
        SeasonPhone.waitDialog(442);
        assertEquals(1, sm.wins[user] + sm.losses[user] + sm.ties[user]);
        int userScore = (sm.gameLog[user][0] >> 13) & 1023;
        assertTrue("scored", userScore + ((sm.gameLog[(sm.gameLog[user][0] >> 1) & 31][(sm.gameLog[user][0] >> 6) & 127] >> 13) & 1023) > 0);
        String record = sm.wins[user] + "-" + sm.losses[user] + "-" + sm.ties[user];
        Phone.press(Phone.SELECT);
        SeasonPhone.waitLevel(SeasonPhone.HUB);
        assertTrue(record.equals(SeasonPhone.text(SeasonPhone.item(hub, 11)))
                || record.equals(SeasonPhone.text(SeasonPhone.item(hub, 21))));

        // Calendar: fire on the played week opens its box score.
        SeasonPhone.pick(3);
        LineupScreen calendar = (LineupScreen) SeasonPhone.waitLevel(2728010);
        SeasonPhone.moveCursor(calendar, firstDay);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.top() instanceof TeamScoreBoard, 10000);
        Phone.press(Phone.BACK);
        SeasonPhone.waitLevel(2728010);

        // A future week asks (233) and simulates every game before the user's last one.
        int lastDay = SeasonPhone.day(sm.findGame(user, 16));
        SeasonPhone.moveCursor(calendar, lastDay - 1);
        Phone.press(Phone.FIRE);
        SeasonPhone.waitDialog(233);
        Phone.press(Phone.SELECT);
        SeasonPhone.waitDialog(443);
        assertEquals(lastDay, SeasonPhone.day(sm.getFirstGame(user)));
        assertEquals(sm.getFirstGame(user), sm.findGame(user, 2));
        Phone.press(Phone.SELECT);
        SeasonPhone.waitLevel(2728010);
        Phone.press(Phone.BACK);
        hub = (BattleScreen) SeasonPhone.waitLevel(SeasonPhone.HUB);

        // The last game is played; its result goes into the season and the rest of the week is
        // simulated before the playoffs are seeded (message 455).
        int wins = sm.wins[user];
        SeasonPhone.pick(1);
        SeasonPhone.winSeasonGame(user);
        ListScreen2 over = SeasonPhone.waitDialog(-1);
        sm = app.season;
        assertEquals(wins + 1, sm.wins[user]);
        for (int t = 0; t < 32; t++) {
            assertEquals("team " + t + " games", 16, sm.wins[t] + sm.losses[t] + sm.ties[t]);
        }
        boolean seeded = false;
        for (int m = 0; m < 8; m++) {
            seeded |= sm.bracket[0][m][0] == user || sm.bracket[0][m][1] == user;
        }
        assertEquals(SeasonPhone.text(AppNFL2006.replaceMarkerWithText(455, seeded ? 456 : 457, '%')),
                SeasonPhone.text(over.textData));

        // Rounds go on, simulated from the hub when the user is still in, to the champion.
        for (int i = 0; i < 40 && !Phone.isLevel(Phone.top(), 294995); i++) {
            Object top = Phone.top();
            if (top instanceof ListScreen2) {
                Phone.press(Phone.SELECT);
            } else if (Phone.isLevel(top, SeasonPhone.HUB) && sm.getFirstGame(user) != 0) {
                SeasonPhone.pick(2);
            } else {
                Thread.sleep(200);
            }
        }
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 294995), 30000);
        LevelScene champion = (LevelScene) Phone.top();
        int winner = sm.championIndex;
        assertTrue(sm.bracket[3][0][0] == winner || sm.bracket[3][0][1] == winner);
        assertEquals(SeasonPhone.text(sm.teams[winner].teamName), SeasonPhone.text(SeasonPhone.item(champion, 20)));
        Phone.press(Phone.FIRE);
        hub = (BattleScreen) SeasonPhone.waitLevel(SeasonPhone.HUB);
        assertEquals(0, sm.getFirstGame(user));
        // With no game left, refreshing the hub shows no matchup (no team sprite, no names).
        hub.refreshSlots();
        assertArrayEquals(new int[] {-1, -1}, (int[]) SeasonMenuTest.field(hub, "slotIndex2").get(hub));
        assertEquals(0, SeasonPhone.item(hub, 10).flags & 2);

        // Season info once a champion exists: the matchup is hidden; the standings and the final
        // of the playoff tree show.
        SeasonPhone.pick(4);
        BattleScreen info = (BattleScreen) SeasonPhone.waitLevel(SeasonPhone.SEASON_MENU);
        assertEquals(0, SeasonPhone.item(info, 60).flags & 2);
        assertEquals(0, SeasonPhone.item(info, 80).flags & 2);
        SeasonPhone.pick(1);
        SeasonPhone.waitLevel(1843277);
        Phone.press(Phone.BACK);
        SeasonPhone.waitLevel(SeasonPhone.SEASON_MENU);
        SeasonPhone.pick(4);
        Phone.waitFor(() -> Phone.shown() instanceof Bracket, 10000);
        Bracket tree = (Bracket) Phone.shown();
        String finalists = SeasonPhone.text(SeasonPhone.item(tree, 41)) + " " + SeasonPhone.text(SeasonPhone.item(tree, 51));
        assertTrue(finalists, finalists.contains(SeasonPhone.text(sm.teams[winner].teamName)));
        Phone.press(Phone.BACK);
        SeasonPhone.waitLevel(SeasonPhone.SEASON_MENU);
        Phone.press(Phone.BACK);
        SeasonPhone.waitLevel(SeasonPhone.HUB);

        // After the season's games, the calendar still closes back to the hub.
        SeasonPhone.pick(3);
        SeasonPhone.waitLevel(2728010);
        Phone.press(Phone.BACK);
        SeasonPhone.waitLevel(SeasonPhone.HUB);
    }
}
