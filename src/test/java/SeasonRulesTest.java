import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The season's rules on a SeasonManager built as the hub builds it (schedule file 10, 32 teams),
 * with the game idling at its main menu: standings from recorded results, playoff seeding, how
 * ties are broken, and the season.sav round trip.
 */
public class SeasonRulesTest {

    static AppNFL2006 app;

    @BeforeClass
    public static void startPhone() throws Exception {
        app = Phone.start();
    }

    @Before
    public void noAttractGame() {
        // The main menu starts a demo game after 30 s idle; it would unload the tables used here.
        ((GameMenu) Phone.top()).timeout = Integer.MAX_VALUE;
    }

    static SeasonManager season(int userTeam) {
        SeasonManager sm = new SeasonManager(userTeam, 3162122);
        sm.readSchedule();
        for (int t = 0; t < 32; t++) {
            sm.ensureTeam(t);
        }
        saveAll(sm);
        return sm;
    }

    /** A full stepped save, as the hub runs it for a new season. */
    static void saveAll(SeasonManager sm) {
        while (sm.saveSeason(true, -1, -1, false) != 100) {
        }
    }

    static SeasonManager load() {
        SeasonManager sm = new SeasonManager(-1, 3162122);
        for (int t = 0; t < 32; t++) {
            sm.ensureTeam(t);
        }
        sm.loadSeason();
        sm.closeStore();
        return sm;
    }

    static Team scored(int team, int points) {
        Team t = app.createTeam(team);
        t.score = points;
        return t;
    }

    /** Side-1 and side-0 team of a packed game (SeasonManager.findGame). */
    static int side1(long game) {
        return (int) (game >> 33) & 31;
    }

    static int side0(long game) {
        return (int) game >> 1 & 31;
    }

    static void setRecord(SeasonManager sm, int team, int wins, int losses, int ties) {
        sm.wins[team] = (byte) wins;
        sm.losses[team] = (byte) losses;
        sm.ties[team] = (byte) ties;
    }

    @Test
    public void standingsComeFromTheRecordedResults() {
        SeasonManager sm = season(0);
        // Week 1 (every team plays): the home team, which holds the date (side 0), wins 10-3,
        // except in the first game, a 7-7 tie.
        int tied0 = -1;
        int tied1 = -1;
        int games = 0;
        long g;
        while ((g = sm.findNextGame(2)) != 0) {
            if (games == 0) {
                tied0 = side0(g);
                tied1 = side1(g);
            }
            sm.recordResult(scored(side1(g), games == 0 ? 7 : 3), scored(side0(g), games == 0 ? 7 : 10));
            games++;
        }
        assertEquals(16, games);
        for (int t = 0; t < 32; t++) {
            int entry = sm.gameLog[t][0];
            String record = sm.wins[t] + "-" + sm.losses[t] + "-" + sm.ties[t];
            if (t == tied0 || t == tied1) {
                assertEquals("team " + t, "0-0-1", record);
            } else {
                assertEquals("team " + t, (entry & 1) == 0 ? "1-0-0" : "0-1-0", record);
            }
        }
        // The standings order: wins minus losses, highest first.
        sm.buildRankings();
        for (int i = 1; i < 32; i++) {
            assertTrue(sm.rankings[i - 1][1] >= sm.rankings[i][1]);
            assertEquals(sm.wins[sm.rankings[i][0]] - sm.losses[sm.rankings[i][0]], sm.rankings[i][1]);
        }
        // A continued season rebuilds the same standings from the saved log.
        SeasonManager loaded = load();
        assertArrayEquals(sm.wins, loaded.wins);
        assertArrayEquals(sm.losses, loaded.losses);
        assertArrayEquals(sm.ties, loaded.ties);
    }

    @Test
    public void playoffsSeedDivisionWinnersAndTwoWildCardsPerConference() {
        SeasonManager sm = season(0);
        // Distinct records: W minus L runs from -16 to 15, a tie making the odd values.
        int[] key = new int[32];
        for (int t = 0; t < 32; t++) {
            key[t] = t * 13 % 32 - 16;
            int ties = (key[t] + 16) & 1;
            int wins = (key[t] + 16 - ties) / 2;
            setRecord(sm, t, wins, 16 - wins - ties, ties);
        }
        boolean userSeeded = sm.generatePlayoffs();
        sm.currentGame = -1;
        sm.closeStore();

        for (int conference = 0; conference < 2; conference++) {
            // Expected: the four division winners by record, then the two best other teams.
            java.util.List<Integer> heads = new java.util.ArrayList<Integer>();
            java.util.List<Integer> others = new java.util.ArrayList<Integer>();
            for (int division = conference * 4; division < conference * 4 + 4; division++) {
                int best = -1;
                for (int t = 0; t < 32; t++) {
                    if (sm.teams[t].teamFlags == division && (best == -1 || key[t] > key[best])) {
                        best = t;
                    }
                }
                heads.add(best);
                for (int t = 0; t < 32; t++) {
                    if (sm.teams[t].teamFlags == division && t != best) {
                        others.add(t);
                    }
                }
            }
            heads.sort((a, b) -> key[b] - key[a]);
            others.sort((a, b) -> key[b] - key[a]);
            int[][] round0 = sm.bracket[0];
            int m = conference * 4;
            // Seeds 1 and 2 have a bye into round 1; 3 meets wild card 2, 4 meets wild card 1.
            assertArrayEquals(new int[] {heads.get(0), -1}, round0[m]);
            assertArrayEquals(new int[] {heads.get(1), -1}, round0[m + 1]);
            assertArrayEquals(new int[] {heads.get(2), others.get(1)}, round0[m + 2]);
            assertArrayEquals(new int[] {heads.get(3), others.get(0)}, round0[m + 3]);
            assertEquals((int) heads.get(0), sm.bracket[1][m][0]);
            assertEquals((int) heads.get(1), sm.bracket[1][m + 1][0]);
            // The wild-card games follow each team's 16 regular games in the log, dated in the
            // week after the regular season, the home seed holding the date.
            int entry = sm.gameLog[heads.get(2)][16];
            assertEquals((int) others.get(1), (entry >> 1) & 31);
            assertEquals(16, (entry >> 6) & 127);
            assertTrue((entry >> 23) > 113 && (entry >> 23) <= 113 + 7);
        }
        assertEquals(false, userSeeded);
    }

    @Test
    public void aTieCountsForNeitherSideAndPlayoffGamesAreDecided() {
        SeasonManager sm = season(0);
        while (sm.findNextGame(114) != 0) {
            sm.playDay(114);
        }
        int[] division0 = new int[4];
        int n = 0;
        for (int t = 0; t < 32; t++) {
            setRecord(sm, t, 8, 8, 0);
            if (sm.teams[t].teamFlags == 0) {
                division0[n++] = t;
            }
        }
        // 9-6-1 is ahead of 9-7: it takes the division, and 9-7 is the best wild card.
        setRecord(sm, division0[0], 9, 7, 0);
        setRecord(sm, division0[1], 9, 6, 1);
        setRecord(sm, division0[2], 2, 14, 0);
        setRecord(sm, division0[3], 2, 14, 0);
        sm.generatePlayoffs();
        sm.currentGame = -1;
        sm.closeStore();
        assertEquals(division0[1], sm.bracket[0][0][0]);
        assertEquals(division0[0], sm.bracket[0][3][1]);

        // A simulated game never ends level: tied scores go on, possession by possession.
        Team a = app.createTeam(division0[0]);
        Team b = app.createTeam(division0[1]);
        a.computeRatings(true, false);
        b.computeRatings(true, false);
        for (int i = 0; i < 50; i++) {
            a.clearStats();
            b.clearStats();
            sm.simulateGame(a, b);
            assertNotEquals(a.score, b.score);
        }
        // The winner of a wild-card game moves on to its place in round 1.
        long game = sm.getFirstGame(sm.bracket[0][3][0]);
        sm.recordResult(scored(side1(game), 3), scored(side0(game), 20));
        sm.currentGame = -1;
        sm.closeStore();
        assertEquals(side0(game), sm.bracket[1][3][side0(game) == sm.bracket[0][3][0] ? 0 : 1]);
    }

    @Test
    public void seasonSavRoundTrip() {
        SeasonManager sm = season(5);
        while (sm.findNextGame(114) != 0) {
            sm.playDay(114);
        }
        // Saved between the regular season and the playoffs, the season seeds them on loading,
        // from the saved results: each seed leads its division, seeds in order of record.
        saveAll(sm);
        SeasonManager seeded = load();
        for (int m = 0; m < 8; m++) {
            int head = seeded.bracket[0][m][0];
            for (int t = 0; t < 32; t++) {
                if (sm.teams[t].teamFlags == sm.teams[head].teamFlags) {
                    assertTrue(sm.wins[head] - sm.losses[head] >= sm.wins[t] - sm.losses[t]);
                }
            }
            if (m % 4 != 0) {
                int better = seeded.bracket[0][m - 1][0];
                assertTrue(sm.wins[better] - sm.losses[better] >= sm.wins[head] - sm.losses[head]);
            }
        }
        sm.generatePlayoffs();
        sm.currentGame = -1;
        while ((sm.flags & 32) != 0) {
            sm.restoreRound();
        }
        saveAll(sm);
        assertTrue(app.hasSeasonSave());

        SeasonManager loaded = load();
        assertEquals(5, loaded.userTeamIndex);
        assertEquals(sm.slotCount, loaded.slotCount);
        assertEquals(sm.clock, loaded.clock);
        assertEquals(sm.championIndex, loaded.championIndex);
        assertEquals(sm.userPlayed, loaded.userPlayed);
        assertEquals(sm.inProgress, loaded.inProgress);
        assertEquals(sm.round, loaded.round);
        for (int r = 0; r < 4; r++) {
            for (int m = 0; m < 8; m++) {
                assertArrayEquals(sm.bracket[r][m], loaded.bracket[r][m]);
            }
        }
        for (int t = 0; t < 32; t++) {
            assertArrayEquals(sm.gameLog[t], loaded.gameLog[t]);
            assertArrayEquals(sm.gameScores[t], loaded.gameScores[t]);
            Team before = sm.teams[t];
            Team after = loaded.teams[t];
            assertEquals(before.score, after.score);
            assertEquals(before.pendingCount, after.pendingCount);
            assertEquals(before.pitchTimer, after.pitchTimer);
            assertArrayEquals(before.matchStats[0], after.matchStats[0]);
            assertArrayEquals(before.matchStats[1], after.matchStats[1]);
            for (int p = 0; p < 40; p++) {
                assertArrayEquals(before.stats[p], after.stats[p]);
            }
        }
        assertArrayEquals(sm.wins, loaded.wins);
        assertArrayEquals(sm.losses, loaded.losses);
        assertArrayEquals(sm.ties, loaded.ties);
    }
}
