/*
 * Walks the season menu from the hub with SeasonPhone, comparing each screen's text items with the
 * SeasonManager data behind it. The order of steps matters. The all-star item must be tried before
 * the calendar simulation so that it still answers with message 437. The simulated results then
 * feed the standings, team stats and leaders checks. Each screen is left with BACK, and the test
 * waits for the season menu before picking the next item, so no press lands while a screen is
 * changing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The season menu from the hub: the all-star lists wait for mid-season (message 437), then, with
 * the first half simulated from the calendar, the division standings, the team's season stats,
 * the league leaders (filtered by team, sorted by the focused column), the empty playoff tree and
 * an all-star list with a player's card.
 */
public class SeasonMenuTest {

    @Test
    public void standingsStatsLeadersBracketAndAllStars() throws Exception {
        AppNFL2006 app = Phone.start();
        SeasonPhone.pick(2);
        SeasonPhone.waitLevel(SeasonPhone.TEAM_REEL);
        Phone.press(Phone.SELECT);
        SeasonPhone.waitLevel(SeasonPhone.HUB);
        SeasonManager sm = app.season;
        int user = sm.userTeamIndex;

        SeasonPhone.pick(4);
        SeasonPhone.waitLevel(SeasonPhone.SEASON_MENU);
        SeasonPhone.pick(5);
        // Before mid-season the all-star item only shows dialog 437, which SELECT closes.
        SeasonPhone.waitDialog(437);
        Phone.press(Phone.SELECT);
        SeasonPhone.waitLevel(SeasonPhone.SEASON_MENU);
        Phone.press(Phone.BACK);
        SeasonPhone.waitLevel(SeasonPhone.HUB);

        SeasonPhone.pick(3);
        LineupScreen calendar = (LineupScreen) SeasonPhone.waitLevel(2728010);
        // The calendar cursor goes to position 56 and FIRE simulates up to it. Dialogs 233 and 443
        // are each dismissed with SELECT before the calendar comes back.
        SeasonPhone.moveCursor(calendar, 56);
        Phone.press(Phone.FIRE);
        SeasonPhone.waitDialog(233);
        Phone.press(Phone.SELECT);
        SeasonPhone.waitDialog(443);
        Phone.press(Phone.SELECT);
        SeasonPhone.waitLevel(2728010);
        Phone.press(Phone.BACK);
        SeasonPhone.waitLevel(SeasonPhone.HUB);
        SeasonPhone.pick(4);
        SeasonPhone.waitLevel(SeasonPhone.SEASON_MENU);

        // Standings: the user's division, best W minus L first; right goes to the next division.
        SeasonPhone.pick(1);
        RosterList standings = (RosterList) SeasonPhone.waitLevel(1843277);
        int division = sm.teams[user].teamFlags;
        // Item 1 is the division title, text 218 plus the division number. The team rows are items
        // 10, 20, 30 and 40, with wins, losses and ties at +1, +2 and +3.
        assertEquals(SeasonPhone.text(AppNFL2006.getStringBytes(218 + division)), SeasonPhone.text(SeasonPhone.item(standings, 1)));
        int previous = Integer.MAX_VALUE;
        for (int row = 1; row <= 4; row++) {
            String name = SeasonPhone.text(SeasonPhone.item(standings, row * 10));
            int team = 0;
            while (!SeasonPhone.text(sm.teams[team].teamName).equals(name)) {
                team++;
            }
            assertEquals(division, sm.teams[team].teamFlags);
            assertEquals(String.valueOf(sm.wins[team]), SeasonPhone.text(SeasonPhone.item(standings, row * 10 + 1)));
            assertEquals(String.valueOf(sm.losses[team]), SeasonPhone.text(SeasonPhone.item(standings, row * 10 + 2)));
            assertEquals(String.valueOf(sm.ties[team]), SeasonPhone.text(SeasonPhone.item(standings, row * 10 + 3)));
            // W minus L may repeat down the table, but it may never rise.
            assertTrue(sm.wins[team] - sm.losses[team] <= previous);
            previous = sm.wins[team] - sm.losses[team];
        }
        Phone.press(Phone.RIGHT);
        // RIGHT moves to the next division, wrapping from 7 to 0.
        assertEquals(SeasonPhone.text(AppNFL2006.getStringBytes(218 + (division + 1) % 8)), SeasonPhone.text(SeasonPhone.item(standings, 1)));
        Phone.press(Phone.BACK);
        SeasonPhone.waitLevel(SeasonPhone.SEASON_MENU);

        // Team stats: points for and against are the sums of the logged scores.
        SeasonPhone.pick(2);
        ScoreboardPanel stats = (ScoreboardPanel) SeasonPhone.waitLevel(2285658);
        int pointsFor = 0;
        int pointsAgainst = 0;
        // The user's log is read up to its first zero entry. Bits 1-5 name the opponent, bits 6-12
        // give the paired slot in the opponent's log, and bits 13-22 hold the score. A game counts
        // only if bit 23 is set in whichever of the two entries has bit 0 set. For example, an
        // entry with (entry >> 1) & 31 = 5 and (entry >> 6) & 127 = 3 pairs with gameLog[5][3].
        for (int slot = 0; sm.gameLog[user][slot] != 0; slot++) {
            int entry = sm.gameLog[user][slot];
            int other = sm.gameLog[(entry >> 1) & 31][(entry >> 6) & 127];
            if ((((entry & 1) != 0 ? entry : other) >> 23 & 1) != 0) {
                pointsFor += (entry >> 13) & 1023;
                pointsAgainst += (other >> 13) & 1023;
            }
        }
        // Item 30 names the team, and items 11 and 21 show points for and against. RIGHT switches
        // to the team sm.nextTeam gives.
        assertEquals(SeasonPhone.text(sm.teams[user].teamName), SeasonPhone.text(SeasonPhone.item(stats, 30)));
        assertEquals(String.valueOf(pointsFor), SeasonPhone.text(SeasonPhone.item(stats, 11)));
        assertEquals(String.valueOf(pointsAgainst), SeasonPhone.text(SeasonPhone.item(stats, 21)));
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> SeasonPhone.text(SeasonPhone.item(stats, 30)).equals(SeasonPhone.text(sm.nextTeam(sm.teams[user]).teamName)), 5000);
        Phone.press(Phone.BACK);
        SeasonPhone.waitLevel(SeasonPhone.SEASON_MENU);

        // League leaders, passing: first the user's team only; '*' steps the team filter, and
        // fire sorts by the focused column, highest first.
        SeasonPhone.pick(3);
        SeasonPhone.waitDialog(103);
        SeasonPhone.pick(0);
        Phone.waitFor(() -> Phone.top() instanceof PagedListView, 10000);
        PagedListView leaders = (PagedListView) Phone.top();
        // The leaders open filtered to the user's team. '*' goes in as its char code and moves the
        // filter to user - 1.
        assertEquals(user, field(leaders, "filterValue").getByte(leaders));
        Phone.press('*');
        assertEquals(user - 1, field(leaders, "filterValue").getByte(leaders));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        int column = field(leaders, "sortKey").getByte(leaders);
        // The sort column counts from the first column of the scrolled window, so it is colWindow
        // plus focusCol.
        assertEquals(field(leaders, "colWindow").getByte(leaders) + field(leaders, "focusCol").getByte(leaders), column);
        int[] values = (int[]) field(leaders, "values").get(leaders);
        int[] order = (int[]) field(leaders, "order").get(leaders);
        int columns = field(leaders, "columns").getByte(leaders);
        // values holds columns entries per row, and order must list the rows so the sort column
        // never increases.
        for (int row = 1; row < field(leaders, "rowCount").getInt(leaders); row++) {
            assertTrue(values[order[row - 1] * columns + column] >= values[order[row] * columns + column]);
        }
        Phone.press(Phone.BACK);
        SeasonPhone.waitDialog(103);
        Phone.press(Phone.BACK);
        SeasonPhone.waitLevel(SeasonPhone.SEASON_MENU);

        // The playoff tree holds no team yet.
        SeasonPhone.pick(4);
        Phone.waitFor(() -> Phone.shown() instanceof Bracket, 10000);
        Bracket tree = (Bracket) Phone.shown();
        int places = 0;
        for (int i = 0; i < tree.children.size; i++) {
            GameObject place = (GameObject) tree.children.get(i);
            // Children of type 11 to 88 are the bracket places; all 30 of them must show empty
            // text.
            if (place.type >= 11 && place.type <= 88) {
                assertEquals("place " + place.type, "", SeasonPhone.text((WrappedText) place));
                places++;
            }
        }
        assertEquals(30, places);
        Phone.press(Phone.BACK);
        SeasonPhone.waitLevel(SeasonPhone.SEASON_MENU);

        // East all-stars: the best players of divisions 0-3, each with a card.
        SeasonPhone.pick(5);
        ListScreen allStars = (ListScreen) SeasonPhone.waitLevel(3317851);
        // Item 10 titles the list with text 126. The team named in item 41 must lie in divisions 0
        // to 3, and item 31 holds the player's name.
        assertEquals(SeasonPhone.text(AppNFL2006.getStringBytes(126)), SeasonPhone.text(SeasonPhone.item(allStars, 10)));
        String team = SeasonPhone.text(SeasonPhone.item(allStars, 41));
        int from = 0;
        while (!SeasonPhone.text(sm.teams[from].teamName).equals(team)) {
            from++;
        }
        assertTrue(team, sm.teams[from].teamFlags < 4);
        String player = SeasonPhone.text(SeasonPhone.item(allStars, 31));
        Phone.press(Phone.FIRE);
        StatsPanel card = (StatsPanel) SeasonPhone.waitLevel(1106012);
        // The card (level 1106012) must show the item 31 name in its item 20, and that name must
        // not be empty.
        assertEquals(player, SeasonPhone.text(SeasonPhone.item(card, 20)));
        assertNotEquals("", player);
    }

    /**
     * Searches only the object's own runtime class, so a field declared on a superclass is not
     * found.
     */
    static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
