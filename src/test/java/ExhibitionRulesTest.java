import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules an exhibition game rests on, worked on a loaded match held still by its pause menu:
 * downs and first downs, scoring, the play categories the play list sorts by, the snap's receiver,
 * and the kick aim and the goal posts.
 */
public class ExhibitionRulesTest {

    static final int YARD = 26214;
    static final int MIDFIELD = 1769472;

    static AppNFL2006 app;
    static PlayScreen ps;

    @BeforeClass
    public static void intoAGame() throws Exception {
        app = MenusGame.start();
        app.settings[4] = 0;
        // Sound off: these tests call the game from their own thread, beside the player's listener.
        app.settings[0] = 0;
        ps = MenusGame.newGame(1);
        Phone.waitFor(() -> ps.state == 16 || Phone.top() instanceof ListScreen2, 10000);
        if (Phone.top() instanceof ListScreen2) {
            Phone.press(Phone.SELECT);
        }
        Phone.waitFor(() -> ps.state == 16 && Phone.top() instanceof ClockPanel, 10000);
        // The pause menu holds the match still while the tests work on it.
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.top() instanceof ListScreen2 && ((ListScreen2) Phone.top()).textId == 308, 5000);
    }

    static Team offense() {
        return (ps.homeTeam.flags & 0x100) != 0 ? ps.homeTeam : ps.awayTeam;
    }

    /** The y that lies yards ahead of y in the offence's direction. */
    static int ahead(int y, int yards) {
        return (offense().flags & 0x20) != 0 ? y - yards * YARD : y + yards * YARD;
    }

    /** A scrimmage down at the ball spot y with the line to gain yards ahead. */
    static void down(int phase, int y, int toGo) {
        ps.playPhase = phase;
        ps.ballPosition[0] = 884736;
        ps.ballPosition[1] = y;
        ps.lineOfScrimmage = ahead(y, toGo);
        ps.snapCount = 0;
        ps.canAdvance = true;
        ps.penaltyCount = 0;
        ps.flags &= 0xf40007ff & ~0x1000;
        ps.focusPlayer = null;
        ps.receiverTarget = null;
        ps.passTarget = null;
        ps.interceptor = null;
        ps.state = 32;
    }

    /** The play ends with the ball dead at y, no carrier holding it. */
    static void deadBallAt(int y) {
        ps.ball.setPosition(884736, y, 0);
        ps.endPlay();
    }

    /** The play ends with carrier down at y. */
    static void carrierDownAt(FootballPlayer carrier, int y) {
        carrier.setPosition(884736, y, 0);
        carrier.setFrame(0);
        ps.focusPlayer = carrier;
        ps.receiverTarget = carrier;
        ps.ball.setPosition(884736, y, 0);
        ps.endPlay();
    }

    @Test
    public void downsAdvanceUntilTheLineIsReachedAndTheBallChangesHandsAfterTheFourth() {
        Team offense = offense();
        down(1, MIDFIELD, 10);
        deadBallAt(ahead(MIDFIELD, 3));
        assertEquals(2, ps.playPhase);
        assertEquals(ahead(MIDFIELD, 3), ps.ballPosition[1]);
        assertEquals(ahead(MIDFIELD, 10), ps.lineOfScrimmage);

        // Reaching the line to gain is a first down, with a new line ten yards on.
        int firstDowns = offense.matchStats[0][3];
        int spot = ahead(MIDFIELD, 11);
        deadBallAt(spot);
        assertEquals(1, ps.playPhase);
        assertEquals(ahead(spot, 10), ps.lineOfScrimmage);
        assertEquals(firstDowns + 1, offense.matchStats[0][3]);
        assertSame(offense, offense());

        // Short on fourth down: the other side has first and ten the other way.
        down(4, spot, 5);
        int shortOfLine = ahead(spot, 2);
        deadBallAt(shortOfLine);
        assertNotSame(offense, offense());
        assertEquals(1, ps.playPhase);
        assertEquals(shortOfLine, ps.ballPosition[1]);
        assertEquals(ahead(ps.ballPosition[1], 10), ps.lineOfScrimmage);
    }

    @Test
    public void pointsComeOnlyFromTouchdownsTriesFieldGoalsAndSafeties() {
        Team offense = offense();
        Team defense = offense.opponent;
        FootballPlayer back = offense.players[1];
        int own = offense.score;
        int other = defense.score;

        // A seven-yard run scores nothing, though it was fumbled on the way and recovered by a
        // teammate; the kicks below still count.
        down(1, MIDFIELD, 10);
        back.setPosition(884736, ahead(MIDFIELD, 3), 0);
        back.pickUpBall();
        ps.handleEvent(ps, 30000, back, 0);
        back.knockBallLoose(defense.players[0]);
        assertNull(ps.focusPlayer);
        FootballPlayer mate = offense.players[2];
        mate.pickUpBall();
        ps.handleEvent(ps, 30000, mate, 0);
        carrierDownAt(mate, ahead(MIDFIELD, 7));
        assertEquals(own, offense.score);
        assertEquals(2, ps.playPhase);

        // Carried into the end zone: six, and the try from the two-yard line.
        down(2, ahead(ps.ballPosition[1], 0), 3);
        int goalLine = (offense.flags & 0x20) != 0 ? 458752 : 3080192;
        back.setPosition(884736, ahead(goalLine, 2), 0);
        back.setFrame(0);
        ps.focusPlayer = back;
        ps.receiverTarget = back;
        back.handleOutOfBounds();
        assertTrue((ps.flags & 0x80000) != 0);
        ps.endPlay();
        assertEquals(own + 6, offense.score);
        assertEquals(11, ps.playPhase);
        assertEquals(ahead(goalLine, -2), ps.ballPosition[1]);

        // The kicked try is one point and leads to the kick-off.
        down(11, ps.ballPosition[1], 0);
        ps.flags |= 0x800 | 0x100000;
        ps.receiverTarget = offense.players[0];
        deadBallAt(ahead(goalLine, 10));
        assertEquals(own + 7, offense.score);
        assertEquals(10, ps.playPhase);
        assertTrue((ps.flags & 0x1000) != 0);
        assertSame(offense, offense());

        // A field goal is three, a missed one gives the ball away.
        down(4, ahead(goalLine, -15), 5);
        ps.flags |= 0x800 | 0x100000;
        ps.receiverTarget = offense.players[0];
        deadBallAt(ahead(goalLine, 10));
        assertEquals(own + 10, offense.score);
        assertEquals(10, ps.playPhase);
        down(4, ahead(goalLine, -15), 5);
        ps.flags |= 0x800;
        ps.receiverTarget = offense.players[0];
        ps.releaseY = ahead(goalLine, -22);
        deadBallAt(ahead(goalLine, 5));
        assertEquals(own + 10, offense.score);
        assertSame(defense, offense());
        assertEquals(1, ps.playPhase);

        // Tackled in his own end zone: two for the other side, who receive the free kick from the
        // twenty.
        offense = offense();
        defense = offense.opponent;
        own = offense.score;
        other = defense.score;
        int ownGoalLine = (offense.flags & 0x20) != 0 ? 3080192 : 458752;
        down(1, ahead(ownGoalLine, 3), 10);
        carrierDownAt(offense.players[1], ahead(ownGoalLine, -2));
        assertEquals(own, offense.score);
        assertEquals(other + 2, defense.score);
        assertEquals(10, ps.playPhase);
        assertSame(offense, offense());
        assertEquals(ahead(ownGoalLine, 20), ps.ballPosition[1]);
    }

    @Test
    public void thePlayListSortsRunsPassesAndKicksByKeyPlayersAndFormation() {
        Team offense = offense();
        ItemSelector list = ps.playSelector;
        list.reset();
        list.loadItems(offense.playSlots, 14, 0);
        int[] expected = {32, 64, 16};
        for (int group = 0; group < 3; group++) {
            assertTrue(list.slotCounts[group] > 0);
            for (int i = 0; i < list.slotCounts[group]; i++) {
                int play = list.slots[group][i];
                assertEquals("play " + play, expected[group], AppNFL2006.getPlayCategory(play));
                boolean receivers = AppNFL2006.getPlayKeyPlayer(play, 1) != -1 || AppNFL2006.getPlayKeyPlayer(play, 2) != -1;
                assertEquals("play " + play, group == 1, receivers);
            }
        }
        // The field goal and the punt are the kicking plays; the kick-off (slot 14) is not listed.
        assertEquals(2, list.slotCounts[2]);
        assertEquals(16, AppNFL2006.getPlayCategory(offense.playSlots[12]));
        assertEquals(16, AppNFL2006.getPlayCategory(offense.playSlots[13]));
        assertEquals(16, AppNFL2006.getPlayCategory(offense.playSlots[14]));
        // A run hands off to its key player; a kicking formation has a kicker or punter.
        assertTrue(AppNFL2006.getPlayKeyPlayer(list.slots[0][0], 0) >= 1);
        boolean kicker = false;
        for (int p = 0; p < 11; p++) {
            int role = AppNFL2006.getFormationRole(AppNFL2006.getPlayFormation(offense.playSlots[12]), p);
            kicker |= role == 23;
        }
        assertTrue(kicker);
    }

    @Test
    public void theSnapGoesToTheMarkedReceiverAndNoOtherTeammateTakesTheBallInTheAir() {
        Team offense = offense();
        down(1, MIDFIELD, 10);
        offense.selectPlay(offense.playSlots[0], false);
        FootballPlayer quarterback = offense.players[0];
        FootballPlayer centre = offense.players[10];
        FootballPlayer end = offense.players[3];
        centre.setPosition(884736, MIDFIELD, 0);
        quarterback.setPosition(884736, ahead(MIDFIELD, -3), 0);
        end.setPosition(884736, ahead(MIDFIELD, -2), 0);
        centre.pickUpBall();
        ps.handleEvent(ps, 30000, centre, 0);

        centre.passBallTo(quarterback);
        assertSame(quarterback, ps.receiverTarget);
        assertNull(ps.focusPlayer);
        assertTrue(ps.ball.posZ > 0);
        ps.onBallContact(end);
        assertNull(ps.focusPlayer);
        ps.onBallContact(quarterback);
        assertSame(quarterback, ps.focusPlayer);
        assertSame(offense, offense());
    }

    @Test
    public void kicksAimDownTheFieldAndCountOnlyHighBetweenThePosts() {
        ThrowAim aim = ps.throwIndicator;
        aim.setPosition(884736, MIDFIELD, 204800);
        // The aim window's centre: 90 degrees for a side going down the field, 270 going up.
        aim.setPosition(368640);
        assertTrue(aim.targetY - aim.posY > 0);
        assertTrue(Math.abs(aim.targetX - aim.posX) * 10 < aim.targetY - aim.posY);
        aim.setPosition(1105920);
        assertTrue(aim.targetY - aim.posY < 0);
        assertTrue(Math.abs(aim.targetX - aim.posX) * 10 < aim.posY - aim.targetY);
        // Left for a side going down the field turns the aim to the left of the screen.
        aim.setPosition(368640);
        aim.moveBy(30 << 12);
        assertTrue(aim.targetX < aim.posX);
        // A window round 0 degrees: a step just below it stays at the nearby edge, not the far one.
        aim.setPosition(0);
        aim.moveBy(-(5 << 12));
        assertTrue(Math.abs(aim.targetY - aim.posY) * 5 < aim.targetX - aim.posX);

        Team offense = offense();
        boolean up = (offense.flags & 0x20) != 0;
        int tile = up ? 170 : 187;
        MovingBody posts = ps.kickerSprites[up ? 0 : 1];
        int middle = (posts.bounds[0] + posts.bounds[2]) / 2;
        int beyond = up ? 180000 : 3350000;

        kickCrosses(tile, middle, beyond, 60000);
        assertTrue("good", (ps.flags & 0x100000) != 0);
        assertEquals(13, ps.playPhase);
        assertEquals(1048576, ps.state);

        kickCrosses(tile, posts.bounds[2] + 8192, beyond, 60000);
        assertFalse("wide", (ps.flags & 0x100000) != 0);
        assertEquals(32, ps.state);

        kickCrosses(tile, middle, beyond, 20000);
        assertFalse("low", (ps.flags & 0x100000) != 0);
        assertEquals(4, ps.playPhase);

        // Behind the kicking side's own end line the ball is only dead.
        kickCrosses(up ? 187 : 170, ps.kickerSprites[up ? 1 : 0].posX, up ? 3350000 : 180000, 60000);
        assertFalse((ps.flags & 0x100000) != 0);
        assertTrue((ps.flags & 0x4000) != 0);
    }

    @Test
    public void aCarrierDownOnTheFieldScoresNothingAndATackleRatesTheTacklersOwnSlot() {
        // A carrier of the side going down the field, fallen (pose group 2) at midfield.
        Team side = (ps.homeTeam.flags & 0x20) == 0 ? ps.homeTeam : ps.awayTeam;
        int home = ps.homeTeam.score;
        int away = ps.awayTeam.score;
        down(1, MIDFIELD, 10);
        FootballPlayer fallen = side.players[1];
        fallen.setFrame(16);
        fallen.setPosition(884736, MIDFIELD, 0);
        ps.focusPlayer = fallen;
        ps.receiverTarget = fallen;
        ps.ball.setPosition(884736, MIDFIELD, 0);
        ps.endPlay();
        assertEquals(home, ps.homeTeam.score);
        assertEquals(away, ps.awayTeam.score);

        // A sure tackler (his own slot rated far above the carrier's agility) knocks the ball
        // loose, whatever his team rates the carrier's slot.
        Team offense = offense();
        down(1, MIDFIELD, 10);
        offense.selectPlay(offense.playSlots[0], false);
        FootballPlayer carrier = offense.players[1];
        FootballPlayer tackler = offense.opponent.players[5];
        assertTrue(carrier.slot != tackler.slot);
        carrier.setFrame(0);
        carrier.setPosition(884736, MIDFIELD, 0);
        carrier.pickUpBall();
        ps.handleEvent(ps, 30000, carrier, 0);
        int[] tackling = tackler.team.tackling;
        int[] agility = carrier.team.agility;
        int own = tackling[tackler.slot];
        int other = tackling[carrier.slot];
        int agile = agility[carrier.slot];
        tackling[carrier.slot] = 0;
        tackling[tackler.slot] = 0x100000;
        agility[carrier.slot] = 4096;
        tackler.cooldown = 0;
        tackler.flags &= ~0x1000000;
        try {
            ps.onTackle(tackler);
        } finally {
            tackling[tackler.slot] = own;
            tackling[carrier.slot] = other;
            agility[carrier.slot] = agile;
        }
        assertNull(ps.focusPlayer);
    }

    @Test
    public void contactsExchangeSpeedAndPushWithThePushersPower() {
        Team offense = offense();
        down(1, MIDFIELD, 10);
        // Head on into a standing body: the mover stops and the other takes his speed.
        FootballPlayer mover = offense.players[2];
        FootballPlayer still = offense.players[3];
        mover.setPosition(884736, MIDFIELD, 0);
        still.setPosition(884736 + 16384, MIDFIELD, 0);
        mover.velX = 40960;
        mover.velY = 0;
        still.velX = 0;
        still.velY = 0;
        mover.bounce(still);
        assertTrue(Math.abs(mover.velX) < 512);
        assertTrue(Math.abs(still.velX - 40960) < 512);

        // The side with 0x100 pushes: strength is its pusher's power against the pushed one's
        // defence, 8192 - 4096 + 4096 here, so each axis gets 163840 * 2.
        FootballPlayer pushed = offense.opponent.players[2];
        FootballPlayer pusher = offense.players[4];
        assertTrue(pushed.slot != pusher.slot);
        int[] power = offense.power;
        int own = power[pusher.slot];
        int other = power[pushed.slot];
        int guard = pushed.team.defense[pushed.slot];
        power[pushed.slot] = 0;
        power[pusher.slot] = 8192;
        pushed.team.defense[pushed.slot] = 4096;
        pushed.velX = 0;
        pushed.velY = 0;
        try {
            pushed.handleEvent(ps, 101, pusher, 0);
        } finally {
            power[pusher.slot] = own;
            power[pushed.slot] = other;
            pushed.team.defense[pushed.slot] = guard;
        }
        assertEquals(327680, pushed.velX);
        assertEquals(327680, pushed.velY);
    }

    @Test
    public void aLinemanInAnEndZoneTakesTheLeastScoredStepThatStaysInIt() {
        Team side = offense();
        int y = (side.flags & 0x20) != 0 ? 0x50000 : 0x318000;
        FootballPlayer lineman = side.players[10];
        lineman.setPosition(884736, y, 0);
        // Four opponents just behind him score straight up (direction 0) and, by half, its
        // neighbours; the first unscored step inside the end zone is to the right (direction 2).
        for (int i = 0; i < side.opponent.playerCount; i++) {
            side.opponent.players[i].setPosition(884736, i < 4 ? y + 0x8000 + i * 0x1000 : MIDFIELD, 0);
        }
        lineman.action = 524288;
        lineman.dirty = true;
        lineman.think();
        assertEquals(884736 + 16384, lineman.scratch[0]);
        assertEquals(y, lineman.scratch[1]);
    }

    /** A second message waits behind the first one's pending copy when that has not come in yet. */
    @Test
    public void tickerMessagesScrollInTheOrderTheyCame() throws Exception {
        ScrollingTrack track = new ScrollingTrack();
        track.setBounds(0, 0, 176 << 12, 20 << 12);
        track.handleEvent(track, 150, null, 347);
        track.handleEvent(track, 150, null, 327);
        java.lang.reflect.Field active = ScrollingTrack.class.getDeclaredField("activeItems");
        active.setAccessible(true);
        assertEquals(1, ((java.util.Vector) active.get(track)).size());
    }

    /** A field layer copied from a loaded one paints with its tiles. */
    @Test
    public void aCopiedFieldLayerPaints() {
        TileLayer field = new TileLayer(18202736, 11964527, 0);
        field.getWeight(0);
        TileLayer copy = new TileLayer(18202736, 0, 0);
        copy.copyFrom(field);
        copy.anchor = ps;
        copy.paint(javax.microedition.lcdui.Image.createImage(app.width, app.height).getGraphics());
    }

    /** A stats table walked backward through its sorted rows shows every row once. */
    @Test
    public void aStatsTableSortedBackwardShowsEachRowOnce() throws Exception {
        int[] values = {0, 0, 2, 0, 1, 0, 1, 0, 2, 0, 3, 0};
        PagedListView table = new PagedListView(new int[] {3, 3, 3, 3}, values, 4, 3, 1 << 2, 0, new String[] {"A", "B", "C"});
        table.getWeight(0);
        java.lang.reflect.Field filter = PagedListView.class.getDeclaredField("filterValue");
        filter.setAccessible(true);
        for (int row = 0; row < 3; row++) {
            values[row * 4 + 1] = (Byte) filter.get(table);
        }
        java.lang.reflect.Method refresh = PagedListView.class.getDeclaredMethod("refreshCells");
        refresh.setAccessible(true);
        refresh.invoke(table);
        java.lang.reflect.Field cells = PagedListView.class.getDeclaredField("cells");
        cells.setAccessible(true);
        java.util.Set<String> shown = new java.util.HashSet<>();
        for (int line = 0; line < 3; line++) {
            WrappedText cell = ((WrappedText[][]) cells.get(table))[1][line];
            shown.add(new String(cell.text, 0, cell.length));
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("A", "B", "C")), shown);
    }

    /** A player's sprite set not to loop steps back through its animation and wraps to its end. */
    @Test
    public void aSpriteThatDoesNotLoopStaysInsideItsAnimation() {
        MovingBody player = offense().players[0];
        AnimatedSprite s = new AnimatedSprite(player.ownerIndex, player.slotIndex, -1);
        s.getWeight(0);
        int a = 0;
        while (s.frameData[s.countOffset + a] < 2) {
            a++;
        }
        int count = s.frameData[s.countOffset + a];
        s.setFrame(a);
        s.looping = false;
        for (int i = 0; i < 2 * count; i++) {
            s.update(1000);
            assertTrue("offset " + s.frameOffset, s.frameOffset >= 0 && s.frameOffset < count);
        }
    }

    /** A fourth-down kick whose ball is at this point as it reaches the given field tile. */
    static void kickCrosses(int tile, int x, int y, int z) {
        down(4, ahead(MIDFIELD, 20), 5);
        ps.flags |= 0x800;
        ps.ball.setPosition(x, y, z);
        ps.hudPanel.handleTile(ps.ball, tile);
    }

    /**
     * The computer's reply plays: at midfield, after an opponent who has only passed, a pass play
     * whichever way the team plays; and on a two-point try the defence answers with a play from
     * its own defence slots.
     */
    @Test
    public void computerRepliesWithItsOwnPlaysForTheSituation() throws Exception {
        Team t = offense();
        Team d = t.opponent;
        java.lang.reflect.Field ground = Team.class.getDeclaredField("groundCount");
        java.lang.reflect.Field lob = Team.class.getDeclaredField("lobCount");
        ground.setAccessible(true);
        lob.setAccessible(true);
        int[] kept = {t.flags, t.score, d.score, ps.period, ps.playClock,
                ground.getInt(t), lob.getInt(t), ground.getInt(d), lob.getInt(d)};
        try {
            ground.setInt(d, 0);
            lob.setInt(d, 10);
            for (int toward = 0; toward < 2; toward++) {
                t.flags = toward == 0 ? kept[0] | 0x20 : kept[0] & ~0x20;
                assertEquals(64, AppNFL2006.getPlayCategory(t.choosePlayWith(884736, MIDFIELD, 1, 0, false)));
            }
            t.flags = kept[0];

            // Late, with a margin that the chart answers with a two-point try (weight 2).
            int margin = 0;
            while (ps.playCategoryWeights[margin] != 2) {
                margin++;
            }
            t.score = margin;
            d.score = 0;
            ps.period = 4;
            ps.playClock = 0;
            for (int n = 0; n < 10; n++) {
                int play = d.choosePlay(884736, MIDFIELD, 11, 0);
                boolean own = false;
                for (int slot = 15; slot < 27; slot++) {
                    own |= d.playSlots[slot] == play;
                }
                assertTrue("play " + play, own);
            }
        } finally {
            t.flags = kept[0];
            t.score = kept[1];
            d.score = kept[2];
            ps.period = kept[3];
            ps.playClock = kept[4];
            ground.setInt(t, kept[5]);
            lob.setInt(t, kept[6]);
            ground.setInt(d, kept[7]);
            lob.setInt(d, kept[8]);
        }
    }
}
