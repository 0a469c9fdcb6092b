/*
 * Exercises the team roster screens through Phone, which drives the running game with key presses
 * and reads private fields by reflection. It also checks some objects those screens are built
 * from: WrappedText number formatting and text entry, scene loading, attribute shifts and all-star
 * merging. The game starts once for the class in start(). The screen tests go back to the main
 * menu when they finish, so the next test's openList finds the menu waiting. The helpers get, text
 * and name pull values out of the game's objects, so the assertions compare what is shown with the
 * Team and Roster data behind it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Team rosters (main menu item 4): the one-reel team picker, the team's player list in jersey
 * order and the player card with its rating bars.
 */
public class RostersTest {

    /**
     * Set once before any test runs; every test here works against this one running game.
     */
    static AppNFL2006 app;

    @BeforeClass
    public static void start() throws Exception {
        app = Phone.start();
    }

    /**
     * Looks the field up on the class c, not on o's runtime class. The caller therefore names the
     * class that declares the field, as with WrappedText for cachedId on an object typed as
     * Object.
     */
    static Object get(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Only the first length chars of the buffer are content; the rest of the array is ignored.
     */
    static String text(WrappedText w) {
        return new String(w.text, 0, w.length);
    }

    /**
     * Reads the player's name bytes up to the first zero, or the whole array when it holds no
     * zero, and decodes them with the platform charset.
     */
    static String name(Team team, int player) {
        byte[] b = team.playData.extraData[player];
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n);
    }

    /** The team picker from the main menu, then the list of the team the picker shows. */
    static ListScreen openList(int downs) throws Exception {
        // Waits for the main menu, then presses DOWN until the focused item targets 4. The cap of
        // 9 presses stops a missing item from looping forever, and SELECT is pressed wherever the
        // focus ends up.
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 811079), 10000);
        GameMenu menu = (GameMenu) Phone.top();
        for (int i = 0; i < 9 && menu.current.targetId != 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.top() instanceof ReelSelector, 10000);
        ReelSelector picker = (ReelSelector) Phone.top();
        // The picker must open in mode 2. Each DOWN then moves the reel; with downs = 1 the list
        // is expected to show team lastPickedTeam + 1 (see the first test).
        assertEquals(2, picker.mode);
        for (int i = 0; i < downs; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.top() instanceof ListScreen, 10000);
        return (ListScreen) Phone.top();
    }

    /**
     * Leaves the list for the picker and then the picker for the main menu. It waits after each
     * BACK so that the second press reaches a settled screen.
     */
    static void backToMenu() throws Exception {
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.top() instanceof ReelSelector, 10000);
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 811079), 10000);
    }

    /** The roster entry on the focused row. */
    static int focused(ListScreen list, Team team) throws Exception {
        // The row counts from the top of the whole list: the cursor within the visible rows plus
        // the scroll. visibleIndexes is read from its end, so with 45 players, row 10 uses
        // visibleIndexes[34].
        int row = (Integer) get(list, ListScreen.class, "cursorIndex") + (Integer) get(list, ListScreen.class, "scrollOffset");
        return ((int[]) get(list, ListScreen.class, "visibleIndexes"))[team.playData.count - 1 - row];
    }

    @Test
    public void listsTheTeamInJerseyOrderAndOpensThePlayerCard() throws Exception {
        int team = app.lastPickedTeam + 1;
        ListScreen list = openList(1);
        Team shown = (Team) get(list, ListScreen.class, "dataModel");
        assertEquals(team, shown.ownerIndex);
        assertEquals(new String(shown.teamName).trim(), text((WrappedText) get(list, ListScreen.class, "titleLabel")).trim());

        Vector<?> numbers = (Vector<?>) get(list, ListScreen.class, "labelsA");
        Vector<?> names = (Vector<?>) get(list, ListScreen.class, "labelsB");
        Vector<?> positions = (Vector<?>) get(list, ListScreen.class, "labelsC");
        int count = shown.playData.count;
        // The jersey numbers, sorted ascending, are what the nine visible number labels must read
        // from top to bottom.
        int[] sorted = java.util.Arrays.copyOf(shown.playData.slotId, count);
        java.util.Arrays.sort(sorted);
        int rows = numbers.size();
        assertEquals(9, rows);
        for (int r = 0; r < rows; r++) {
            assertEquals(String.valueOf(sorted[r]), text((WrappedText) numbers.get(r)));
        }

        // past the last row the list scrolls
        for (int i = 0; i < rows + 1; i++) {
            Phone.press(Phone.DOWN);
        }
        // Ten DOWN presses start from row 0. Eight reach the last visible row (8) and two more
        // scroll, leaving scrollOffset 2, sorted[2] on the first label and the focus on list row
        // 10, which holds sorted[rows + 1].
        assertEquals(2, get(list, ListScreen.class, "scrollOffset"));
        assertEquals(String.valueOf(sorted[2]), text((WrappedText) numbers.get(0)));
        int player = focused(list, shown);
        assertEquals(sorted[rows + 1], shown.playData.slotId[player]);
        assertEquals(name(shown, player), text((WrappedText) names.get(rows - 1)));
        // The focused row is the last visible one, hence index rows - 1. Its position label's text
        // id must be 354 plus the player's group.
        assertEquals(354 + shown.playData.slotGroup[player], get(positions.get(rows - 1), WrappedText.class, "cachedId"));

        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.top() instanceof StatsPanel, 5000);
        StatsPanel card = (StatsPanel) Phone.top();
        assertEquals(name(shown, player), text((WrappedText) get(card, StatsPanel.class, "trainingTable")));

        Phone.press(Phone.BACK);
        // BACK from the card must bring back the same ListScreen object, not a rebuilt one.
        Phone.waitFor(() -> Phone.top() == list, 5000);
        backToMenu();
    }

    /** Each position shows its own three ratings, then agility, power and the running rating. */
    @Test
    public void cardLabelsFollowThePosition() throws Exception {
        ListScreen list = openList(0);
        Team t = (Team) get(list, ListScreen.class, "dataModel");
        Roster r = t.playData;
        // kickers and returners, quarterback, other offence, defence
        int[][] labels = {{84, 88, 90}, {85, 88, 90}, {88, 89, 90}, {86, 87, 91}};
        // Each row lists the ratings in the same order as that kind's labels, so rated[i] below
        // lines up with the i-th label id.
        int[][][] ratings = {{r.attrH, r.attrK, r.attrL}, {r.attrH, r.attrK, r.attrL},
                {r.attrK, r.attrH, r.attrL}, {r.attrH, r.attrL, r.attrK}};
        boolean[] seen = new boolean[4];
        int left = 4;
        // Walks the list one row at a time; the DOWN press runs after every pass, skipped ones
        // included. It stops once one player of each of the four kinds has had its card checked.
        for (int row = 0; row < r.count && left > 0; row++, Phone.press(Phone.DOWN)) {
            int p = focused(list, t);
            int g = r.slotGroup[p];
            // Groups above 22 are kind 0, group 0 is kind 1, groups 1 to 11 are kind 2 and groups
            // 12 to 22 are kind 3. For example, group 23 gives kind 0 and group 15 gives kind 3.
            int kind = g > 22 ? 0 : g == 0 ? 1 : g <= 11 ? 2 : 3;
            if (seen[kind]) {
                continue;
            }
            seen[kind] = true;
            left--;
            Phone.press(Phone.SELECT);
            Phone.waitFor(() -> Phone.top() instanceof StatsPanel, 5000);
            StatsPanel card = (StatsPanel) Phone.top();
            WrappedText[] texts = (WrappedText[]) get(card, StatsPanel.class, "slotText");
            int[] bars = (int[]) get(card, StatsPanel.class, "slotData");
            int[] ids = new int[6];
            int[] values = new int[6];
            // After the three ratings for the kind come attrJ, attrM and attrN, which match label
            // ids 92, 98 and 55 below.
            int[][] rated = {ratings[kind][0], ratings[kind][1], ratings[kind][2], r.attrJ, r.attrM, r.attrN};
            for (int i = 0; i < 6; i++) {
                ids[i] = (Integer) get(texts[i], WrappedText.class, "cachedId");
                // Gives the expected bar length for a raw attribute. A raw value of 4096 gives
                // (409600 - 163840) * 100 / 60 = 409600, which shifted right 12 bits is 100. Every
                // bar must also lie in 1..100.
                values[i] = (rated[i][p] * 100 - 163840) * 100 / 60 >> 12;
                assertTrue(bars[i] > 0 && bars[i] <= 100);
            }
            assertArrayEquals("group " + g, new int[] {labels[kind][0], labels[kind][1], labels[kind][2], 92, 98, 55}, ids);
            assertArrayEquals("group " + g, values, java.util.Arrays.copyOf(bars, 6));
            Phone.press(Phone.BACK);
            Phone.waitFor(() -> Phone.top() == list, 5000);
        }
        // Fails if the roster ran out before all four kinds were found.
        assertEquals(0, left);
        backToMenu();
    }

    /** The text objects these screens are built of: numbers with decimals, and text entry. */
    @Test
    public void textFormatsDecimalsAndKeepsTheCursorInTheText() {
        WrappedText w = new WrappedText(app.mBar, false);
        // 4096 reads as one: 4301 / 4096 = 1.0500..., shown with two decimals as 1.05. -2048 /
        // 4096 shows as -0.50, keeping the sign and the trailing zero.
        w.setDecimal(4096 + 205, 2);
        assertEquals("1.05", text(w));
        w.setDecimal(-2048, 2);
        assertEquals("-0.50", text(w));

        // a, left (already at the start), then d and g: both go in before the a
        WrappedText entry = new WrappedText(app.mBar, false);
        entry.flags |= 0x20;
        // Each key code is sent as event 4 with the text as its own source. After each letter goes
        // in, the cursor sits behind it, so d and then g read dg.
        for (int key : new int[] {4, 8192, 8, 16}) {
            entry.handleEvent(entry, 4, null, key);
        }
        assertEquals("dga", text(entry));
    }

    /** Scenes load their level once, and a scene without selectable items navigates to none. */
    @Test
    public void scenesLoadOnceAndNavigateWithoutItems() {
        LevelScene menu = new LevelScene(811079);
        // getWeight(0) loads the level's children. A second call must not add them again, so the
        // child counts before and after it are compared.
        menu.getWeight(0);
        int children = menu.children.size;
        menu.getWeight(0);
        assertEquals(children, menu.children.size);
        assertFalse("a scene is no collision shape", menu.intersects(new GameObject()));

        LevelScene empty = new LevelScene(811079);
        // A fresh scene after a single update has no selectable items, so both navigation calls
        // return null.
        empty.update(0);
        assertNull(empty.nextItem());
        assertNull(empty.prevItem());
        // followTarget on a new menu must not throw; the test passes if it returns.
        new GameMenu(811079).followTarget();
    }

    /** A difficulty shift moves all eight attributes of every player by the same amount. */
    @Test
    public void shiftMovesEveryAttribute() {
        Roster r = new Roster(0);
        // getWeight(0) fills the attribute arrays before they are read.
        r.getWeight(0);
        int[][] attrs = {r.attrH, r.attrI, r.attrJ, r.attrK, r.attrL, r.attrM, r.attrN, r.attrO};
        int[] before = new int[attrs.length];
        for (int a = 0; a < attrs.length; a++) {
            before[a] = attrs[a][0];
        }
        r.shiftAttributes(10);
        for (int a = 0; a < attrs.length; a++) {
            // Player 0's value in each of the eight arrays must rise by 409 for a shift of 10,
            // which is 10 * 4096 / 100 with the fraction dropped.
            assertEquals("attribute " + a, before[a] + 409, attrs[a][0]);
        }
    }

    /**
     * An all-star merge ranks the incoming team's defenders by their own tackling and power, and
     * its group 23 players by their own stats.
     */
    @Test
    public void mergeRanksIncomingPlayersByTheirOwnRatingsAndStats() {
        // The merge with a null target builds an all-star team from team 1; team 2 is merged into
        // it later.
        Team stars = app.mergeAllStars(null, app.createTeam(1), 1);
        Team from = app.createTeam(2);
        // Ratings are computed first so that tackling is filled in. The loop records the highest
        // defender tackling and sets stats[2] to 100 for every group 23 player.
        from.computeRatings(true, true);
        int tackling = 0;
        for (int i = 0; i < from.playData.count; i++) {
            if (from.isDefRole(i)) {
                tackling = Math.max(tackling, from.tackling[i]);
            }
            if (from.playData.slotGroup[i] == 23) {
                from.stats[i][2] = 100;
            }
        }
        // Only a defender's own power can beat a kept defender's score, and only a group 23
        // player's own stats can beat a kept one's.
        for (int i = 0; i < stars.playData.count; i++) {
            int g = stars.playData.slotGroup[i];
            stars.power[i] = 0;
            stars.stats[i][2] = 0;
            stars.playData.sortScores[i] = stars.isDefRole(i) ? tackling + 1 : g == 23 ? 1 : Integer.MAX_VALUE;
        }
        // A player taken from team 2 is recognized afterwards by a nameBytes entry equal to that
        // team's name, compared up to stringLength.
        String name = new String(from.teamName, 0, AppNFL2006.stringLength(from.teamName));
        app.mergeAllStars(stars, from, 1);
        int defenders = 0;
        int group23 = 0;
        for (int i = 0; i < stars.playData.count; i++) {
            byte[] b = stars.playData.nameBytes[i];
            if (name.equals(new String(b, 0, AppNFL2006.stringLength(b)))) {
                defenders += stars.isDefRole(i) ? 1 : 0;
                group23 += stars.playData.slotGroup[i] == 23 ? 1 : 0;
            }
        }
        assertTrue("defenders taken", defenders > 0);
        assertTrue("group 23 taken", group23 > 0);
    }
}
