/*
 * Runs a season of up to 32 teams: a packed per-team schedule in gameLog, game simulation one game
 * per frame, standings, a four-round playoff bracket, and persistence in the record store
 * "season.sav". readSchedule fills gameLog and beginGame sets a day limit. update then calls
 * playDay each frame, which simulates the earliest unplayed game before that day through
 * simulateGame and recordResult until none remain, then starts the playoffs or the next round.
 * recordResult flags the game played, moves a playoff winner on through advanceBracket, and writes
 * both teams back with saveSeason. Records are appended until the store holds maxItems+3 and
 * overwritten by ID after that, and saves of a whole season or a playoff round are spread over
 * frames through the progress field, which is 100 while no staged save runs.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The level scene and list screens pushed here get this object as their handler, so their events
 * come back through handleEvent.
 */
public final class SeasonManager extends GameObject
{
    /**
     * Persistent season records indexed by team number; entries stay null until ensureTeam creates
     * them. saveSeason does nothing while teams[0] is null, and loadSeason and encodeTeam read
     * their entries without a null check.
     */
    public Team[] teams = new Team[32];
    /**
     * Two scratch teams reused for every simulated game: playDay points their ownerIndex at the
     * two teams of the next game, and recordGame folds their totals into the matching teams entry.
     */
    public Team homeTeam;
    public Team awayTeam;
    /**
     * Standings counts per team, rebuilt from gameLog by loadSeason and raised by recordGame for
     * regular-season games only.
     */
    public byte[] wins = new byte[32];
    public byte[] losses = new byte[32];
    public byte[] ties = new byte[32];
    /**
     * Resource id read by readSchedule.
     */
    public int scheduleId;
    /**
     * Index of the user's team; saves of games involving it also rewrite the header.
     */
    public int userTeamIndex;
    /**
     * Set by loadSeason to 1 plus the user's wins, losses and ties, and raised by playDay each
     * time the user's team is in a simulated game.
     */
    public int userRating;
    /**
     * Number of leading gameLog slots per team treated as regular season: readSchedule fills at
     * most this many, playoff entries go to each team's first empty slot, and recordGame,
     * loadSeason and recordResult treat slots at or past this count as playoff games.
     */
    public int slotCount;
    /**
     * -1 until advanceBracket sees a team win the final; validateBracket returns at once and
     * playDay stops starting playoff weeks once it is set.
     */
    public int championIndex;
    // Schedule entries: bit 0 side, bits 1-5 opponent, bits 6-12 opponent's slot, bits 13-22 score;
    // from bit 23 on, side 0 holds the date and side 1 the played flag.
    public int[][] gameLog = new int[32][25];
    /**
     * Per team and slot, the packed quarter-by-quarter running score from simulateGame, stored
     * there by recordResult.
     */
    public int[][] gameScores = new int[32][25];
    /**
     * Rows of {team, wins minus losses}, filled and sorted by buildRankings.
     */
    public int[][] rankings;
    /**
     * Current schedule day: readSchedule sets it to the last accepted game's date, and the playoff
     * code dates new games from it and moves it on by 6 or 7 days.
     */
    public int clock;
    /**
     * Indexed [round][slot][side] with -1 for an empty place. Slots 0-3 and 4-7 take the two
     * halves filled by generatePlayoffs, and row 3 holds the final.
     */
    public int[][][] bracket = new int[4][8][2];
    public int roundCount;
    public int[] roundSizes = new int[8];
    /**
     * Set by playDay when the user's team was in a simulated game; finishSeason reads it.
     */
    public boolean userPlayed;
    public boolean inProgress;
    /**
     * 0 or 1; picks which screen handleEvent shows for events 501 and 502.
     */
    public int playoffMode;
    /**
     * Day limit for simulation: while it is not -1, update calls playDay, which plays games dated
     * before it.
     */
    public int currentGame;
    /**
     * Games simulated since beginGame, against gameTicks, the total countGames expected; paint
     * draws their ratio.
     */
    public int tick;
    public int gameTicks;
    /**
     * Step counter of a staged save: 100 means idle, saveSeason counts it up from 1 and
     * restoreRound from 0 to 9.
     */
    public int progress;
    /**
     * Number of bracket rows generated so far, kept as one header byte; restoreRound saves the
     * teams of row round-1.
     */
    protected int round;
    /**
     * Work buffers from allocBuffers, each 1096 bytes, the exact size encodeTeam fills before
     * compression.
     */
    protected byte[] saveBuffer;
    protected byte[][] teamBuffers;
    protected byte[] playoffBuffer;
    /**
     * Team indices and record lengths of the one or two team records written by one save step.
     */
    protected int[] slotIndices;
    protected int[] slotSizes;
    /**
     * Kept open while a simulation or staged save runs; methods that find it null open it
     * themselves and close it again when done.
     */
    protected RecordStore store;

    /**
     * Starts an empty season for the given user team and schedule resource: no champion, no
     * simulation, no staged save and an empty bracket. gameLog is left for readSchedule or
     * loadSeason to fill.
     */
    public SeasonManager(int teamIndex, int scheduleIdx) {
        AppNFL2006 app = AppNFL2006.instance;
        this.userTeamIndex = teamIndex;
        this.scheduleId = scheduleIdx;
        this.championIndex = -1;
        this.currentGame = -1;
        this.inProgress = true;
        // One row per team, sized by maxItems, the team count used throughout the class.
        this.rankings = new int[app.maxItems][];
        for (int i = 0; i < app.maxItems; i++) {
            this.rankings[i] = new int[2];
        }
        // Every bracket place starts empty; advanceBracket, validateBracket and the saves all test
        // for -1.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 8; j++) {
                for (int k = 0; k < 2; k++) {
                    this.bracket[i][j][k] = -1;
                }
            }
        }
        // 100 marks that no staged save is running, so paint draws no save bar.
        this.progress = 100;
        this.round = 0;
        this.store = null;
        // Both scratch teams start as team 0; playDay sets their real indices before each game.
        this.homeTeam = app.createTeam(0);
        this.awayTeam = app.createTeam(0);
        this.slotCount = 16;
        // generatePlayoffs seeds roundCount teams per half: mDivisionCount/2 heads, with the rest as
        // extra slots.
        this.roundCount = 6;
        this.roundSizes[0] = 2;
        this.roundSizes[1] = 2;
        this.roundSizes[2] = 2;
        this.roundSizes[3] = 2;
        this.roundSizes[4] = 1;
        this.roundSizes[5] = 1;
        this.roundSizes[6] = 1;
        this.roundSizes[7] = 1;
        // Save buffers must exist before any save method runs.
        allocBuffers();
    }

    /**
     * Checks the existing save without creating one. With exactly maxItems+3 records it writes one
     * zero byte into the last record, the one saveSeason sets to its marker byte when a full
     * staged save ends; with more records the whole store is deleted; fewer are left as they are.
     * Any failure, including no store existing, is ignored.
     */
    public static final void pruneSaveStore() {
        AppNFL2006 app = AppNFL2006.instance;
        RecordStore store = null;
        int targetRecords = app.maxItems + 3;
        byte[] flag = new byte[1];
        boolean pruneNeeded = false;
        try {
            store = RecordStore.openRecordStore("season.sav", false);
            if (store != null) {
                flag[0] = 0;
                if (store.getNumRecords() == targetRecords) {
                    store.setRecord(app.maxItems + 3, flag, 0, 1);
                } else if (store.getNumRecords() > targetRecords) {
                    pruneNeeded = true;
                }
                // The store is closed before deleteRecordStore, which refuses a store that is
                // still open.
                store.closeRecordStore();
                if (pruneNeeded) {
                    RecordStore.deleteRecordStore("season.sav");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes part or all of the season and returns progress. With updateProgress it is one step of
     * a staged save, each call writing one record: with maxItems 32, step 1 writes the header,
     * steps 2-33 teams 0-31, step 34 the bracket, step 35 nothing and step 36 the marker, after
     * which progress goes back to 100. Without it the records of teamA and teamB are written, plus
     * the header when either is the user's team and the bracket when force is set.
     */
    public final int saveSeason(boolean updateProgress, int teamA, int teamB, boolean force) {
        int totalRecords = AppNFL2006.instance.maxItems + 3;
        int headerLen = 0;
        int playoffLen = 0;
        // No teams created or loaded yet, so there is nothing to encode.
        if (this.teams[0] == null) {
            return this.progress;
        }
        if (updateProgress) {
            // From idle the first step becomes 1, which writes the header.
            if (this.progress == 100) {
                this.progress = 0;
            }
            this.progress++;
        }
        boolean saveHeader = (updateProgress && this.progress == 1) || teamA == this.userTeamIndex || teamB == this.userTeamIndex;
        boolean savePlayoffs = (updateProgress && this.progress == AppNFL2006.instance.maxItems + 2) || force;
        if (saveHeader) {
            headerLen = encodeHeader(this.saveBuffer);
        }
        // 2 for the direct two-team save; during a staged save 1 on the team steps and 0 on the
        // header, bracket and marker steps.
        int teamRecCount = 2;
        if (updateProgress) {
            teamRecCount = (this.progress <= 1 || this.progress >= AppNFL2006.instance.maxItems + 2) ? 0 : 1;
        }
        if (teamRecCount == 1) {
            // Step n writes team n-2, so team records follow the header in index order.
            this.slotIndices[0] = this.progress - 2;
        } else if (teamRecCount == 2) {
            this.slotIndices[0] = teamA;
            this.slotIndices[1] = teamB;
        }
        for (int i = 0; i < teamRecCount; i++) {
            encodeTeam(this.teamBuffers[i], this.slotIndices[i]);
            this.teamBuffers[i] = AppNFL2006.compress(this.teamBuffers[i], 1096);
            // compressed length is stored little-endian in bytes 2 and 3
            this.slotSizes[i] = (this.teamBuffers[i][2] & 255) << 0 | (this.teamBuffers[i][3] & 255) << 8;
            // A record shorter than 768 bytes is written as the first 768 bytes of the buffer; a
            // longer one keeps its own length and only logs a warning.
            if (this.slotSizes[i] < 768) {
                this.slotSizes[i] = 768;
            } else {
                System.err.println(new StringBuffer().append("WARNING: Compressed team record larger than kTeamSaveRecordSize.  Compressed: ").append(this.slotSizes[i]).append(".  Max:").append(768).toString());
            }
        }
        if (savePlayoffs) {
            playoffLen = encodePlayoffs(this.playoffBuffer);
        }
        try {
            // A store opened here is closed again at the end; one already open, as during a
            // simulation, stays open.
            boolean createdStore = this.store == null;
            if (this.store == null) {
                openStore();
            }
            if (this.store != null) {
                if (saveHeader) {
                    // Until the store holds every record, writes append. The header must be the
                    // first record of an empty store to get ID 1, so a partial store is deleted
                    // and restarted here.
                    if (this.store.getNumRecords() != totalRecords) {
                        if (this.store.getNumRecords() != 0) {
                            System.err.println(new StringBuffer().append("Creating new season.  Pre-existing data contains only ").append(this.store.getNumRecords()).append(" records!  Recreating data from scratch!").toString());
                            closeStore();
                            RecordStore.deleteRecordStore("season.sav");
                            openStore();
                        }
                        // Writes the 29 encoded bytes plus the next byte of the buffer.
                        this.store.addRecord(this.saveBuffer, 0, ++headerLen);
                    } else {
                        this.store.setRecord(1, this.saveBuffer, 0, ++headerLen);
                    }
                }
                for (int i3 = 0; i3 < teamRecCount; i3++) {
                    // Appends take the next free ID, so records sit at their fixed IDs only when
                    // first written in the staged order; in a complete store team n is record n+2.
                    if (this.store.getNumRecords() != totalRecords) {
                        this.store.addRecord(this.teamBuffers[i3], 0, this.slotSizes[i3]);
                    } else {
                        this.store.setRecord(this.slotIndices[i3] + 2, this.teamBuffers[i3], 0, this.slotSizes[i3]);
                    }
                }
                if (savePlayoffs) {
                    if (this.store.getNumRecords() != totalRecords) {
                        this.store.addRecord(this.playoffBuffer, 0, playoffLen);
                    } else {
                        this.store.setRecord(AppNFL2006.instance.maxItems + 2, this.playoffBuffer, 0, playoffLen);
                    }
                }
                // Only the step after maxItems+3 gets here: it writes the one-byte marker record
                // and ends the staged save.
                if (updateProgress && this.progress > totalRecords) {
                    this.saveBuffer[0] = (byte) -51;
                    if (this.store.getNumRecords() != totalRecords) {
                        this.store.addRecord(this.saveBuffer, 0, 1);
                    } else {
                        this.store.setRecord(AppNFL2006.instance.maxItems + 3, this.saveBuffer, 0, 1);
                    }
                    this.progress = 100;
                }
                if (createdStore) {
                    closeStore();
                }
            }
        } catch (Exception e2) {
            System.err.println(" ******** SEASON SAVE EXCEPTION! *********");
        }
        return this.progress;
    }

    /**
     * Writes only the 29-byte header into record 1, or appends it while the store is incomplete.
     */
    public final void saveHeader() {
        int totalRecords = AppNFL2006.instance.maxItems + 3;
        int recLen = encodeHeader(this.saveBuffer);
        try {
            boolean createdStore = this.store == null;
            if (this.store == null) {
                openStore();
            }
            if (this.store != null) {
                if (this.store.getNumRecords() != totalRecords) {
                    this.store.addRecord(this.saveBuffer, 0, recLen);
                } else {
                    this.store.setRecord(1, this.saveBuffer, 0, recLen);
                }
                if (createdStore) {
                    closeStore();
                }
            }
        } catch (Exception e) {
            System.err.println(" ******** SEASON SAVE SEASON DATA EXCEPTION! *********");
        }
    }

    /**
     * Writes the bracket into record maxItems+2 as 65 bytes, the 64 encoded plus the next byte of
     * the buffer, or appends it while the store is incomplete.
     */
    public final void savePlayoffData() {
        int totalRecords = AppNFL2006.instance.maxItems + 3;
        int recLen = encodePlayoffs(this.playoffBuffer);
        try {
            boolean createdStore = this.store == null;
            if (this.store == null) {
                openStore();
            }
            if (this.store != null) {
                if (this.store.getNumRecords() != totalRecords) {
                    this.store.addRecord(this.playoffBuffer, 0, recLen + 1);
                } else {
                    this.store.setRecord(AppNFL2006.instance.maxItems + 2, this.playoffBuffer, 0, recLen + 1);
                }
                if (createdStore) {
                    closeStore();
                }
            }
        } catch (Exception e) {
            System.err.println(" ******** SEASON SAVE PLAYOFF DATA EXCEPTION! *********");
        }
    }

    /**
     * Lays out seven 4-byte ints at offsets 0-24 and round as one byte at 28, in the order
     * loadSeason reads them, and returns the 29 bytes used.
     */
    protected final int encodeHeader(byte[] dst) {
        AppNFL2006.writeInt(this.userTeamIndex, dst, 0);
        AppNFL2006.writeInt(this.userRating, dst, 4);
        AppNFL2006.writeInt(this.slotCount, dst, 8);
        AppNFL2006.writeInt(this.clock, dst, 12);
        AppNFL2006.writeInt(this.championIndex, dst, 16);
        AppNFL2006.writeInt(this.userPlayed ? 1 : 0, dst, 20);
        AppNFL2006.writeInt(this.inProgress ? 1 : 0, dst, 24);
        dst[28] = (byte) this.round;
        return 29;
    }

    /**
     * Writes one team in a fixed 1096-byte layout: 25 gameLog ints, 25 gameScores ints, four ints
     * of totals, two rows of 10 matchStats ints, then 40 x 10 stats shorts (100+100+16+80+800
     * bytes). loadSeason reads the same order, so changing either one makes existing saves
     * unreadable.
     */
    protected final int encodeTeam(byte[] dst, int teamIdx) {
        int off2 = 0;
        for (int i = 0; i < 25; i++) {
            AppNFL2006.writeInt(this.gameLog[teamIdx][i], dst, off2);
            off2 += 4;
        }
        for (int i2 = 0; i2 < 25; i2++) {
            AppNFL2006.writeInt(this.gameScores[teamIdx][i2], dst, off2);
            off2 += 4;
        }
        Team team = this.teams[teamIdx];
        AppNFL2006.writeInt(team.score, dst, off2);
        int off3 = off2 + 4;
        AppNFL2006.writeInt(team.pendingCount, dst, off3);
        int off4 = off3 + 4;
        AppNFL2006.writeInt(team.kickTimer, dst, off4);
        int off5 = off4 + 4;
        AppNFL2006.writeInt(team.pitchTimer, dst, off5);
        int off6 = off5 + 4;
        for (int i3 = 0; i3 < 10; i3++) {
            AppNFL2006.writeInt(team.matchStats[0][i3], dst, off6);
            off6 += 4;
        }
        for (int i4 = 0; i4 < 10; i4++) {
            AppNFL2006.writeInt(team.matchStats[1][i4], dst, off6);
            off6 += 4;
        }
        for (int i5 = 0; i5 < 40; i5++) {
            for (int i6 = 0; i6 < 10; i6++) {
                AppNFL2006.writeShort(team.stats[i5][i6], dst, off6);
                off6 += 2;
            }
        }
        return off6;
    }

    /**
     * Stores each bracket entry as one byte, 64 in all; -1 survives the byte cast and loadSeason
     * reads it back as -1.
     */
    protected final int encodePlayoffs(byte[] dst) {
        int off = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 8; j++) {
                for (int k = 0; k < 2; k++) {
                    dst[off] = (byte) this.bracket[i][j][k];
                    off++;
                }
            }
        }
        return off;
    }

    /**
     * Reads record 1 for the header, records 2 to maxItems+1 for the RLE-compressed teams, and
     * maxItems+2 for the bracket, reusing one 1096-byte buffer. Any failure is only logged (and
     * the store closed), and the rebuild below then runs on whatever was read.
     */
    public final void loadSeason() {
        AppNFL2006 app = AppNFL2006.instance;
        byte[] data = new byte[1096];
        // Standings are rebuilt from gameLog below, so they start from zero.
        for (int i = 0; i < 32; i++) {
            this.wins[i] = 0;
            this.losses[i] = 0;
            this.ties[i] = 0;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("season.sav", false);
            if (rs != null) {
                // Header offsets match encodeHeader.
                rs.getRecord(1, data, 0);
                this.userTeamIndex = AppNFL2006.readInt(data, 0);
                this.userRating = AppNFL2006.readInt(data, 4);
                this.slotCount = AppNFL2006.readInt(data, 8);
                this.clock = AppNFL2006.readInt(data, 12);
                this.championIndex = AppNFL2006.readInt(data, 16);
                this.userPlayed = AppNFL2006.readInt(data, 20) != 0;
                this.inProgress = AppNFL2006.readInt(data, 24) != 0;
                this.round = data[28];
                for (int teamIdx = 0; teamIdx < app.maxItems; teamIdx++) {
                    rs.getRecord(teamIdx + 2, data, 0);
                    // Fields are read back from the decompressed bytes in encodeTeam's order.
                    byte[] teamData = AppNFL2006.decompress(data);
                    int off = 0;
                    for (int i3 = 0; i3 < 25; i3++) {
                        this.gameLog[teamIdx][i3] = AppNFL2006.readInt(teamData, off);
                        off += 4;
                    }
                    for (int i4 = 0; i4 < 25; i4++) {
                        this.gameScores[teamIdx][i4] = AppNFL2006.readInt(teamData, off);
                        off += 4;
                    }
                    Team t = this.teams[teamIdx];
                    t.score = AppNFL2006.readInt(teamData, off);
                    off += 4;
                    t.pendingCount = AppNFL2006.readInt(teamData, off);
                    off += 4;
                    t.kickTimer = AppNFL2006.readInt(teamData, off);
                    off += 4;
                    t.pitchTimer = AppNFL2006.readInt(teamData, off);
                    off += 4;
                    for (int i5 = 0; i5 < 10; i5++) {
                        t.matchStats[0][i5] = AppNFL2006.readInt(teamData, off);
                        off += 4;
                    }
                    for (int i6 = 0; i6 < 10; i6++) {
                        t.matchStats[1][i6] = AppNFL2006.readInt(teamData, off);
                        off += 4;
                    }
                    for (int i7 = 0; i7 < 40; i7++) {
                        for (int i8 = 0; i8 < 10; i8++) {
                            t.stats[i7][i8] = AppNFL2006.readShort(teamData, off);
                            off += 2;
                        }
                    }
                }
                rs.getRecord(app.maxItems + 2, data, 0);
                int off14 = 0;
                for (int i9 = 0; i9 < 4; i9++) {
                    for (int i10 = 0; i10 < 8; i10++) {
                        for (int i11 = 0; i11 < 2; i11++) {
                            this.bracket[i9][i10][i11] = data[off14];
                            off14++;
                        }
                    }
                }
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            System.err.println("******* SEASON LOAD DATA EXCEPTION! ********");
            // A read that failed leaves the store open; it is closed here so it can be deleted.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e2) {
            }
        }
        // o1 is always the side-1 entry, which holds the played flag, and o2 the side-0 entry, so
        // s1 is the side-0 team's score and s2 the side-1 team's. Example: a side-0 team winning
        // 21 to 14 has s1 21 > s2 14 and gets a win; its opponent reads the same pair from side 1
        // and gets a loss. Only the first slotCount slots are counted.
        for (int teamIdx = 0; teamIdx < app.maxItems; teamIdx++) {
            for (int slot = 0; slot < this.slotCount; slot++) {
                int u = this.gameLog[teamIdx][slot];
                boolean accurate = (u & 1) == 0;
                int o1 = accurate ? this.gameLog[(u >> 1) & 31][(u >> 6) & 127] : u;
                int o2 = accurate ? u : this.gameLog[(u >> 1) & 31][(u >> 6) & 127];
                // Counting stops at the team's first unplayed slot, so played slots after it are
                // not counted.
                if (((o1 >> 23) & 1) == 0) {
                    break;
                }
                int s1 = (o2 >> 13) & 1023;
                int s2 = (o1 >> 13) & 1023;
                if (s1 > s2) {
                    if (accurate) {
                        this.wins[teamIdx] = (byte) (this.wins[teamIdx] + 1);
                    } else {
                        this.losses[teamIdx] = (byte) (this.losses[teamIdx] + 1);
                    }
                } else if (s2 > s1) {
                    if (accurate) {
                        this.losses[teamIdx] = (byte) (this.losses[teamIdx] + 1);
                    } else {
                        this.wins[teamIdx] = (byte) (this.wins[teamIdx] + 1);
                    }
                } else {
                    this.ties[teamIdx] = (byte) (this.ties[teamIdx] + 1);
                }
            }
        }
        // Playoffs generated here are seeded from the counts just rebuilt.
        validateBracket();
        // A result left pending in these two sprites is recorded once, with mOpponentTeam (the
        // game's away team) as the side-1 team, and then cleared.
        if (!(app.mOpponentTeam == null || app.mOwnTeam == null)) {
            recordResult(app.mOpponentTeam, app.mOwnTeam);
            app.mOpponentTeam = null;
            app.mOwnTeam = null;
        }
        // If the user still has a game, simulation resumes up to that game's date, so every game
        // dated earlier is played first.
        long g = getFirstGame(this.userTeamIndex);
        if (g != 0) {
            beginGame((int) ((g >> 55) & 511));
        }
        this.flags &= -17;
        // Recomputed as 1 plus the user's regular-season games counted above.
        this.userRating = 1;
        this.userRating += this.wins[this.userTeamIndex];
        this.userRating += this.losses[this.userTeamIndex];
        this.userRating += this.ties[this.userTeamIndex];
    }

    /**
     * Builds gameLog from the schedule resource: a 4-byte big-endian game count, then three bytes
     * per game (date, teamA, teamB). teamA gets the side-0 entry carrying the date and teamB the
     * side-1 entry, each pointing at the other's slot, so either entry finds its partner with one
     * lookup. Each team's slots are overwritten from 0 up.
     */
    public final void readSchedule() {
        InputStream in = AppNFL2006.openResource(this.scheduleId);
        int[] slotCounts = new int[32];
        try {
            int recCount = (in.read() & 0xff) << 24 | (in.read() & 0xff) << 16 | (in.read() & 0xff) << 8 | (in.read() & 0xff);
            int gameCount = recCount - 1;
            while (gameCount >= 0) {
                int date = in.read() & 0xff;
                int teamA = in.read() & 0xff;
                int teamB = in.read() & 0xff;
                // A game is dropped when either team is 255 or already has slotCount games. read()
                // returns -1 at end of stream, which the mask turns into 255, so a short stream
                // only drops its missing games.
                if (!(teamA == 255 || teamB == 255 || slotCounts[teamA] >= this.slotCount || slotCounts[teamB] >= this.slotCount)) {
                    int entryB = 1 | ((teamA & 31) << 1) | ((slotCounts[teamA] & 127) << 6);
                    int entryA = 0 | ((teamB & 31) << 1) | ((slotCounts[teamB] & 127) << 6) | ((date & 511) << 23);
                    this.gameLog[teamA][slotCounts[teamA]] = entryA;
                    this.gameLog[teamB][slotCounts[teamB]] = entryB;
                    slotCounts[teamA] = slotCounts[teamA] + 1;
                    slotCounts[teamB] = slotCounts[teamB] + 1;
                    // Ends as the date of the last accepted game, which the playoff code counts on
                    // from.
                    this.clock = date;
                }
                gameCount--;
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Creates the team record on first use; later calls keep the existing one.
     */
    public final void ensureTeam(int teamIndex) {
        AppNFL2006 app = AppNFL2006.instance;
        if (this.teams[teamIndex] == null) {
            this.teams[teamIndex] = app.createTeam(teamIndex);
        }
    }

    /**
     * Adds one finished game to the season totals of home's team: home.score to score, away.score
     * to pendingCount, the stats and matchStats rows, and a win, loss or tie. chk counts the
     * team's leading played slots; the current game is not flagged yet, so totals are added only
     * while that count is below slotCount, which leaves playoff games out once the regular-season
     * slots are all played.
     */
    public final void recordGame(Team home, Team away) {
        int ownerIdx = home.ownerIndex;
        Team team = this.teams[home.ownerIndex];
        int chk = 0;
        while (chk < 25 && this.gameLog[ownerIdx][chk] != 0) {
            int entry1 = this.gameLog[ownerIdx][chk];
            boolean found = (entry1 & 1) == 0;
            // For a side-0 entry the played flag lives in the opponent's side-1 entry.
            int entry2 = found ? this.gameLog[(entry1 >> 1) & 31][(entry1 >> 6) & 127] : entry1;
            if (((entry2 >> 23) & 1) == 0) {
                break;
            }
            chk++;
        }
        if (chk < this.slotCount) {
            team.score += home.score;
            team.pendingCount += away.score;
            for (int i = 0; i < 40; i++) {
                for (int j = 0; j < 10; j++) {
                    team.stats[i][j] += home.stats[i][j];
                }
            }
            for (int i2 = 0; i2 < 10; i2++) {
                team.matchStats[0][i2] += home.matchStats[0][i2];
                // The opponent's own offense row is added to row 1, so row 1 sums what was gained
                // against this team.
                team.matchStats[1][i2] += away.matchStats[0][i2];
            }
            if (home.score > away.score) {
                this.wins[home.ownerIndex] = (byte) (this.wins[home.ownerIndex] + 1);
            } else if (away.score > home.score) {
                this.losses[home.ownerIndex] = (byte) (this.losses[home.ownerIndex] + 1);
            } else {
                this.ties[home.ownerIndex] = (byte) (this.ties[home.ownerIndex] + 1);
            }
        }
    }

    /**
     * Starts simulating every game dated before minTu: update calls playDay each frame until none
     * remain. The store stays open for the per-game saves, and gameTicks is the count paint's
     * progress bar divides by.
     */
    public final void beginGame(int minTu) {
        AppNFL2006 app = AppNFL2006.instance;
        this.currentGame = minTu;
        this.tick = 0;
        this.gameTicks = countGames(this.currentGame);
        app.setRightText(-1);
        openStore();
    }

    /**
     * Returns the index-th unplayed game of a team (1 is the first), with the side-0 entry in the
     * high word and the side-1 entry in the low word, or 0 when the team has none. If fewer than
     * index exist, the last one found is returned again, which lets countGames detect the end.
     */
    public final long findGame(int teamIndex, int index) {
        long result = 0;
        int idx = 0;
        for (int i = 0; i < 25; i++) {
            int event = this.gameLog[teamIndex][i];
            boolean amHome = (event & 1) == 0;
            int played = amHome ? this.gameLog[(event >> 1) & 31][(event >> 6) & 127] : event;
            int dated = amHome ? event : this.gameLog[(event >> 1) & 31][(event >> 6) & 127];
            if (((played >> 23) & 1) == 0) {
                // dated entry in the high word, so the date lands in bits 55 and up
                result = (long) dated << 32 | played;
                idx++;
                if (idx >= index) {
                    return result;
                }
            }
        }
        return result;
    }

    public final long getFirstGame(int teamIndex) {
        return findGame(teamIndex, 1);
    }

    /**
     * Picks, over all teams, the first unplayed game with the earliest date below to; on equal
     * dates the lower team index wins, and 0 means none. A game found from either of its teams
     * gives the same packed value.
     */
    public final long findNextGame(int to) {
        AppNFL2006 app = AppNFL2006.instance;
        long result = 0;
        int minTu = Integer.MAX_VALUE;
        for (int i = 0; i < app.maxItems; i++) {
            long go = getFirstGame(i);
            int tu = (int) ((go >> 55) & 511);
            if (go != 0 && tu < minTu && tu < to) {
                minTu = tu;
                result = go;
            }
        }
        return result;
    }

    /**
     * Counts unplayed games dated from 1 to to-1 by walking each team's list by index. Every game
     * is seen from both its teams, hence the halving: games on days 3 and 5 between four teams
     * with to 6 give four sightings, so 2.
     */
    public final int countGames(int to) {
        AppNFL2006 app = AppNFL2006.instance;
        int teamCount = 0;
        // Holds the previous value so that the repeated result findGame returns once index runs
        // past a team's last game is not counted again.
        long last = -1;
        for (int i = 0; i < app.maxItems; i++) {
            int tu2 = 1;
            for (int tu = 1; tu2 > 0 && tu2 < to && tu < 25; tu++) {
                long go = findGame(i, tu);
                tu2 = (int) ((go >> 55) & 511);
                if (go != last && tu2 > 0 && tu2 < to) {
                    teamCount++;
                }
                last = go;
            }
        }
        return teamCount >> 1;
    }

    /**
     * Team after t by index, wrapping from maxItems-1 to 0; the entry is null for a team never
     * created.
     */
    public final Team nextTeam(Team t) {
        AppNFL2006 app = AppNFL2006.instance;
        int index = t.ownerIndex + 1;
        if (index >= app.maxItems) {
            index = 0;
        }
        return this.teams[index];
    }

    /**
     * Team before t by index, wrapping from 0 to maxItems-1.
     */
    public final Team previousTeam(Team t) {
        AppNFL2006 app = AppNFL2006.instance;
        int index = t.ownerIndex - 1;
        if (index < 0) {
            index = app.maxItems - 1;
        }
        return this.teams[index];
    }

    /**
     * Simulates at most one game per call, the earliest unplayed one dated before day, so a batch
     * of games is spread over frames. The scratch teams are cleared and released after each game
     * for reuse.
     */
    public final void playDay(int day) {
        AppNFL2006 app = AppNFL2006.instance;
        long g = 1;
        for (int i = 0; i < 1 && g != 0; i++) {
            g = findNextGame(day);
            if (g != 0) {
                // The high word is the side-0 entry, whose opponent field names the side-1 team,
                // so homeTeam is the side-1 team and awayTeam, from the low word, the side-0 team,
                // the order recordResult expects.
                int eventA = (int) ((g >> 32) & -1);
                int eventB = (int) (g & -1);
                this.homeTeam.ownerIndex = (eventA >> 1) & 31;
                this.awayTeam.ownerIndex = (eventB >> 1) & 31;
                this.homeTeam.getWeight(0);
                this.awayTeam.getWeight(0);
                // Both teams' ratings must be computed before simulateGame reads them.
                this.awayTeam.computeRatings(true, false);
                this.homeTeam.computeRatings(true, false);
                simulateGame(this.homeTeam, this.awayTeam);
                if (this.awayTeam.ownerIndex == this.userTeamIndex || this.homeTeam.ownerIndex == this.userTeamIndex) {
                    this.userPlayed = true;
                    this.userRating++;
                }
                recordResult(this.homeTeam, this.awayTeam);
                this.homeTeam.clearStats();
                this.awayTeam.clearStats();
                this.homeTeam.releasePlayData();
                this.awayTeam.releasePlayData();
            }
        }
        // The progress bar advances even on the call that finds no game.
        this.tick++;
        // No game left before day. If the user has none either, the regular season ends and
        // playoffs start, or, once a bracket exists and no champion is known, the next week is
        // simulated; otherwise simulation stops at the user's next game and the top screen is
        // notified.
        if (g == 0) {
            closeStore();
            if (getFirstGame(this.userTeamIndex) == 0) {
                if (this.bracket[0][0][0] == -1) {
                    finishSeason();
                } else if (this.championIndex == -1) {
                    beginGame(this.clock + 7);
                }
            } else {
                this.currentGame = -1;
                if (app.topSprite() != null) {
                    app.topSprite().handleEvent(app.topSprite(), 184594741, null, -1);
                }
                app.setRightText(app.mRightSoftText);
            }
        }
    }

    /**
     * playDay calls this once no games remain for the user. If no game with the user's team was
     * simulated, inProgress is cleared and the final screen pushed; the playoffs are generated
     * either way, and event -20170 carries whether the user's team was seeded.
     */
    public final void finishSeason() {
        AppNFL2006 app = AppNFL2006.instance;
        if (!this.userPlayed) {
            this.inProgress = false;
            showFinalScreen();
        }
        boolean playing = generatePlayoffs();
        handleEvent(app.topSprite(), -20170, null, playing ? 1 : 0);
    }

    /**
     * Closes and forgets the shared store; if closing throws, the reference is kept.
     */
    public final void closeStore() {
        if (this.store != null) {
            try {
                this.store.closeRecordStore();
                this.store = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens or creates the store once; on failure store stays null and callers skip their writes.
     */
    protected final void openStore() {
        if (this.store == null) {
            try {
                this.store = RecordStore.openRecordStore("season.sav", true);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts a staged save of the current bracket round: flag bit 32 makes update call
     * restoreRound each frame, and the first step runs at once.
     */
    protected final void saveProgress() {
        this.flags |= 32;
        this.progress = 0;
        openStore();
        restoreRound();
    }

    /**
     * One step of a staged bracket save, counting progress from 0. Step 0 writes the bracket and
     * header; steps 1-8 write the teams in bracket slot progress-1 of row round-1; step 9 clears
     * the flag, returns progress to 100 and closes the store. Writes happen only into a store that
     * already holds all maxItems+3 records. Example: with round 1 after generatePlayoffs, step 3
     * writes the two teams of bracket[0][2].
     */
    protected final void restoreRound() {
        int totalRecords = AppNFL2006.instance.maxItems + 3;
        int r = this.round - 1;
        int s = this.progress - 1;
        if (this.progress == 0) {
            this.slotSizes[0] = encodePlayoffs(this.teamBuffers[0]);
            // The header goes into teamBuffers[1] here, so both records are written by the same
            // loop below.
            this.slotSizes[1] = encodeHeader(this.teamBuffers[1]);
        } else if (this.progress >= 9) {
            this.flags &= -33;
            this.progress = 100;
            closeStore();
            return;
        } else {
            for (int i = 0; i < 2; i++) {
                // An empty side of a bye slot is skipped; its slotSizes entry keeps an older
                // value, but the write loop checks the bracket again before writing.
                if (this.bracket[r][s][i] != -1) {
                    encodeTeam(this.teamBuffers[i], this.bracket[r][s][i]);
                    this.teamBuffers[i] = AppNFL2006.compress(this.teamBuffers[i], 1096);
                    this.slotSizes[i] = (this.teamBuffers[i][2] & 255) << 0 | (this.teamBuffers[i][3] & 255) << 8;
                    if (this.slotSizes[i] < 768) {
                        this.slotSizes[i] = 768;
                    } else {
                        System.err.println(new StringBuffer().append("WARNING: Compressed team record larger than kTeamSaveRecordSize.  Compressed: ").append(this.slotSizes[i]).append(".  Max:").append(768).toString());
                    }
                }
            }
        }
        // Both sizes are zero only before any step has encoded anything.
        if (!(this.slotSizes[0] == 0 && this.slotSizes[1] == 0)) {
            try {
                if (this.store == null) {
                    openStore();
                }
                if (this.store != null && this.store.getNumRecords() == totalRecords) {
                    for (int i2 = 0; i2 < 2; i2++) {
                        if (this.slotSizes[i2] != 0) {
                            if (this.progress == 0) {
                                if (i2 == 0) {
                                    this.store.setRecord(AppNFL2006.instance.maxItems + 2, this.teamBuffers[0], 0, this.slotSizes[0]);
                                } else if (i2 == 1) {
                                    this.store.setRecord(1, this.teamBuffers[1], 0, this.slotSizes[1]);
                                }
                            } else if (this.bracket[r][s][i2] != -1) {
                                this.store.setRecord(this.bracket[r][s][i2] + 2, this.teamBuffers[i2], 0, this.slotSizes[i2]);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        this.progress++;
    }

    /**
     * Each buffer is 1096 bytes, the full encodeTeam layout before compression.
     */
    protected final void allocBuffers() {
        this.saveBuffer = new byte[1096];
        this.playoffBuffer = new byte[1096];
        this.teamBuffers = new byte[2][];
        int i2 = 0;
        while (i2 < 2) {
            this.teamBuffers[i2] = new byte[1096];
            i2++;
        }
        this.slotIndices = new int[2];
        this.slotSizes = new int[2];
    }

    /**
     * Drops the work buffers; saveSeason, saveHeader, savePlayoffData and restoreRound all need
     * allocBuffers again before they run.
     */
    protected final void freeBuffers() {
        this.saveBuffer = null;
        this.playoffBuffer = null;
        this.teamBuffers = (byte[][]) null;
        this.slotIndices = null;
        this.slotSizes = null;
    }

    /**
     * Moves a playoff winner into the next row, keeping its slot and side. Rows are searched from
     * the final down, so an advanced team is found at its latest row; the team must be in the
     * bracket. When the next row holds every expected team, they are packed to the front of each
     * half, paired, scheduled and saved in stages; otherwise only the bracket is saved. Returns 0
     * only when the team has just won the final.
     */
    public final int advanceBracket(int team) {
        boolean found = false;
        int u = 0;
        int r = 0;
        int s = 3;
        while (s >= 0) {
            r = 0;
            while (r < 8) {
                u = 0;
                while (u < 2) {
                    if (this.bracket[s][r][u] == team) {
                        found = true;
                        break;
                    }
                    u++;
                }
                if (found) {
                    break;
                }
                r++;
            }
            if (found) {
                break;
            }
            s--;
        }
        // s is the row the team was found in, so s2 of 4 means it was in the final and won it.
        int s2 = s + 1;
        if (s2 == 4) {
            this.championIndex = team;
            System.err.println("CHAMPION FOUND!  SAVING SEASON DATA!");
            saveHeader();
            startPlayoffScreen();
            return 0;
        }
        this.bracket[s2][r][u] = team;
        boolean hasWinner = false;
        // Places expected in row s2: 8 for row 1 (winners plus byes), 4 for row 2, 2 for the
        // final.
        int winners = 1 << (4 - s2);
        for (int j = 0; j < 8; j++) {
            if (this.bracket[s2][j][0] != -1 || this.bracket[s2][j][1] != -1) {
                winners--;
                if (this.bracket[s2][j][0] == this.userTeamIndex || this.bracket[s2][j][1] == this.userTeamIndex) {
                    hasWinner = true;
                }
            }
        }
        // Every expected team is in, so the row is paired up.
        if (winners == 0) {
            boolean isFinal = false;
            // Slots per half that will hold games: 2 in row 1 and 1 in row 2. For the final
            // winners is 1 and is widened to 8 so the search spans both halves.
            winners = 1 << ((4 - s2) - 1);
            if (winners == 1) {
                isFinal = true;
                winners = 8;
            }
            for (int lim = 0; lim < 8; lim += 4) {
                for (int i2 = 0; i2 < winners >> 1; i2++) {
                    for (int j2 = 0; j2 < 2; j2++) {
                        // An empty place takes the first team found on the same side further along
                        // the half, else the last one found on the other side searching back;
                        // outside the final that team's old place is then cleared.
                        if (this.bracket[s2][i2 + lim][j2] == -1) {
                            int side = j2 & 1;
                            int repl = -1;
                            int k;
                            for (k = i2; k < winners; k++) {
                                if (this.bracket[s2][k + lim][side] != -1) {
                                    repl = this.bracket[s2][k + lim][side];
                                    break;
                                }
                            }
                            if (repl == -1) {
                                side = ~j2 & 1;
                                for (k = winners - 1; k >= i2; k--) {
                                    if (this.bracket[s2][k + lim][side] != -1) {
                                        repl = this.bracket[s2][k + lim][side];
                                        break;
                                    }
                                }
                            }
                            // In the final the found team's slot keeps it on both sides and the
                            // loops end after this first fill. Example: finalists at
                            // bracket[3][0][1] and bracket[3][4][0]: the empty [3][0][0] takes the
                            // slot-4 team, slot 4 holds it on both sides, and slot 0 becomes the
                            // final.
                            if (isFinal) {
                                this.bracket[s2][k + lim][0] = repl;
                                this.bracket[s2][k + lim][1] = repl;
                                AppNFL2006.instance.mLastRecord = 1;
                                AppNFL2006.instance.saveOptions();
                            } else {
                                this.bracket[s2][k + lim][side] = -1;
                            }
                            this.bracket[s2][i2 + lim][j2 & 1] = repl;
                            int t1 = this.bracket[s2][i2 + lim][0];
                            int t2 = this.bracket[s2][i2 + lim][1];
                            // Even slots are dated clock+1 and odd slots clock.
                            int at = this.clock + (~(i2 + lim) & 1);
                            // A game is added only once the fill completes a pair: each team gets
                            // a new entry at its first empty gameLog slot, and pitchTimer records
                            // s2+1, which validateBracket compares against the row.
                            if (t2 != -1) {
                                int n = 0;
                                while (this.gameLog[t1][n] != 0) {
                                    n++;
                                }
                                int o = 0;
                                while (this.gameLog[t2][o] != 0) {
                                    o++;
                                }
                                int entry2 = 1 | ((t1 & 31) << 1) | ((n & 127) << 6);
                                this.gameLog[t1][n] = 0 | ((t2 & 31) << 1) | ((o & 127) << 6) | ((at & 511) << 23);
                                this.gameLog[t2][o] = entry2;
                                this.teams[t1].pitchTimer = s2 + 1;
                                this.teams[t2].pitchTimer = s2 + 1;
                            }
                            if (isFinal) {
                                j2 = 1000;
                                i2 = 1000;
                                lim = 1000;
                            }
                        }
                    }
                }
            }
            // If the user's team is not in this row but was in the previous one, event -20169 is
            // raised once.
            if (!hasWinner) {
                boolean userWaits = false;
                int b = 0;
                while (!userWaits && b < 8) {
                    if (this.bracket[s2 - 1][b][0] == this.userTeamIndex || this.bracket[s2 - 1][b][1] == this.userTeamIndex) {
                        handleEvent(this, -20169, null, 0);
                        userWaits = true;
                    }
                    b++;
                }
            } else {
                // The user advanced: simulate games dated before the day preceding the user's next
                // game, then move the clock on a week.
                long pg = getFirstGame(this.userTeamIndex);
                int g = ((int) ((pg >> 55) & 511)) - 1;
                if (g != 0) {
                    beginGame(g);
                }
                this.clock += 7;
            }
            // restoreRound saves row round-1, which is s2 while each completed row has raised
            // round once.
            this.round++;
            System.err.println(new StringBuffer().append("Finished generating round ").append(this.round).append(" of playoffs!  Saving...").toString());
            saveProgress();
        } else {
            System.err.println(new StringBuffer().append("Team ").append(team).append(" has advanced to the next round!  Saving playoff tree.").toString());
            savePlayoffData();
        }
        return winners;
    }

    /**
     * Rows are {team, wins minus losses}; sortRows orders them by column 1, and generatePlayoffs
     * seeds in the resulting order.
     */
    public final void buildRankings() {
        AppNFL2006 app = AppNFL2006.instance;
        for (short i = 0; i < app.maxItems; i++) {
            this.rankings[i][0] = i;
            this.rankings[i][1] = this.wins[i] - this.losses[i];
        }
        AppNFL2006.sortRows(this.rankings, null, app.maxItems, 2, 1);
    }

    /**
     * Plays seven rounds of possessions, home first, then sudden death. After the 1st, 3rd, 5th
     * and 7th rounds each team's running score is ORed into byte 0, 1, 2 or 3 of packed, so packed
     * needs to start at zero and scores must fit in a byte. Example: 7 after the first round and
     * 17 after the third put 7 in byte 0 and 17 in byte 1.
     */
    public final void simulateGame(Team home, Team away) {
        int period = 6;
        while (period >= 0) {
            playPossession(home, away);
            playPossession(away, home);
            if ((period & 1) != 1) {
                int multiple = 4 - (period >> 1);
                away.packed |= away.score << ((multiple - 1) << 3);
                home.packed |= home.score << ((multiple - 1) << 3);
            }
            period--;
        }
        // Overtime: the away side possesses first, and the game ends as soon as one possession
        // leaves the scores unequal.
        while (away.score == home.score) {
            playPossession(away, home);
            if (away.score == home.score) {
                playPossession(home, away);
            } else {
                return;
            }
        }
    }

    /**
     * Sends the user team's season totals to the request thread, one setSlot per value, then
     * starts the fetch with this object as owner. Ratios are 12-bit fixed point, value << 12 over
     * the divisor, with an extra factor of 100 for percentages, and a zero divisor sends 0.
     */
    public final void fillStats() {
        AppNFL2006 app = AppNFL2006.instance;
        Team player = this.teams[this.userTeamIndex];
        ServerRequestThread scr = app.requestThread;
        // playData, which supplies each slot's group below, is built by computeRatings.
        if (player.playData == null) {
            player.computeRatings(true, false);
        }
        scr.setSlot(1, player.matchStats[0][0] + player.matchStats[0][1], 3, 1);
        scr.setSlot(2, player.matchStats[0][0], 3, 1);
        scr.setSlot(3, player.matchStats[0][1], 3, 1);
        scr.setSlot(4, player.score, 2, 1);
        int interceptions = 0;
        int sacks = 0;
        int sackYards = 0;
        int fumbles = 0;
        for (int i = 0; i < 40; i++) {
            if (player.playData.slotGroup[i] == 0) {
                interceptions += player.stats[i][4];
                sacks += player.stats[i][3];
                sackYards += player.stats[i][6];
                fumbles += player.stats[i][7];
            }
        }
        scr.setSlot(5, interceptions, 2, 1);
        scr.setSlot(6, sacks, 2, 1);
        // Example: stats[..][3] summing to 20 over a stats[..][4] sum of 32 gives (2000 << 12) /
        // 32 = 256000, which is 62.5 in 12-bit fixed point. The product stays in int range while
        // the numerator sum is below about 5200.
        if (interceptions != 0) {
            scr.setSlot(7, ((sacks * 100) << 12) / interceptions, 4, 1);
        } else {
            scr.setSlot(7, 0, 4, 1);
        }
        scr.setSlot(8, sackYards, 2, 1);
        scr.setSlot(9, fumbles, 2, 0);
        int completions = 0;
        int passYards = 0;
        for (int i2 = 0; i2 < 40; i2++) {
            if (player.isLineRole(i2) || player.playData.slotGroup[i2] == 0) {
                completions += player.stats[i2][1];
                passYards += player.stats[i2][2];
            }
        }
        scr.setSlot(10, completions, 2, 1);
        if (completions != 0) {
            scr.setSlot(11, (player.matchStats[0][0] << 12) / completions, 4, 1);
        } else {
            scr.setSlot(11, 0, 4, 1);
        }
        scr.setSlot(12, passYards, 2, 1);
        int carries = 0;
        int letters = 0;
        int td = 0;
        int po = 0;
        for (int i3 = 0; i3 < 40; i3++) {
            if (player.isBackRole(i3)) {
                carries += player.stats[i3][1];
                letters += player.stats[i3][2];
                td += player.stats[i3][5];
                po += player.stats[i3][4] + player.stats[i3][7];
            }
        }
        scr.setSlot(13, player.matchStats[1][0] + player.matchStats[1][1], 3, 0);
        scr.setSlot(14, player.matchStats[1][0], 3, 0);
        scr.setSlot(15, player.matchStats[1][1], 3, 0);
        scr.setSlot(16, player.pendingCount, 2, 0);
        scr.setSlot(17, carries, 2, 1);
        scr.setSlot(18, letters, 2, 1);
        scr.setSlot(19, td, 2, 1);
        scr.setSlot(20, po, 2, 1);
        int spotcount = 0;
        int ct = 0;
        int fatal = 0;
        int since = 0;
        for (int i4 = 0; i4 < 40; i4++) {
            if (player.playData.slotGroup[i4] == 23 || player.playData.slotGroup[i4] == 24) {
                spotcount += player.stats[i4][4];
                ct += player.stats[i4][5];
                since += player.stats[i4][3];
                fatal += player.stats[i4][2];
            }
        }
        scr.setSlot(21, ct, 2, 1);
        scr.setSlot(22, spotcount, 2, 1);
        scr.setSlot(23, since, 2, 1);
        scr.setSlot(24, fatal, 2, 1);
        if (since != 0) {
            scr.setSlot(25, ((fatal * 100) << 12) / since, 4, 1);
        } else {
            scr.setSlot(25, 0, 4, 1);
        }
        // Three per stats[..][2] plus one per stats[..][4] of groups 23 and 24.
        scr.setSlot(26, (fatal * 3) + spotcount, 3, 1);
        int ts = 0;
        int ps = 0;
        for (int i5 = 0; i5 < 40; i5++) {
            if (player.playData.slotGroup[i5] == 23 || player.playData.slotGroup[i5] == 24) {
                ts += player.stats[i5][0];
                ps += player.stats[i5][1];
            }
        }
        scr.setSlot(29, ts, 2, 1);
        scr.setSlot(27, ps, 3, 1);
        if (ts != 0) {
            scr.setSlot(30, (ps << 12) / ts, 4, 1);
        } else {
            scr.setSlot(30, 0, 4, 1);
        }
        int b = 0;
        int f1 = 0;
        int t = 0;
        for (int i6 = 0; i6 < 40; i6++) {
            if (player.isLineRole(i6)) {
                f1 += player.stats[i6][7];
                b += player.stats[i6][6];
                t += player.stats[i6][8];
            }
        }
        scr.setSlot(31, b, 3, 1);
        scr.setSlot(28, f1, 2, 1);
        if (f1 != 0) {
            scr.setSlot(32, (b << 12) / f1, 4, 1);
        } else {
            scr.setSlot(32, 0, 4, 1);
        }
        scr.setSlot(33, t, 2, 1);
        scr.setSlot(34, player.ownerIndex, 1, 1);
        scr.setSlot(35, app.settings[2], 1, 1);
        scr.setSlot(36, app.settings[3], 1, 1);
        scr.startFetch(this, true, 1);
    }

    /**
     * Pushes screen 410 with this object as handler and two labelled entries.
     */
    public final void showFinalScreen() {
        ListScreen2 scr = new ListScreen2(410, null, this);
        scr.addLabelResource(297, 1);
        scr.addLabelResource(298, -1);
        AppNFL2006.instance.pushSprite(scr);
    }

    /**
     * Completes one game between home, the side-1 team, and away, the side-0 team. recordGame adds
     * the totals first, while the game is still unflagged. Then home's pending side-1 entry
     * against away is found, which must exist; both entries get their scores, gameScores gets the
     * quarter scores and the side-1 entry gets the played flag. A game at or past slotCount is a
     * playoff game whose winner advances, and both team records are saved at the end.
     */
    public final void recordResult(Team home, Team away) {
        int awayIdx = away.ownerIndex;
        int homeIdx = home.ownerIndex;
        int awayEntry = -1;
        int homeEntry = -1;
        recordGame(home, away);
        recordGame(away, home);
        int i = 0;
        while (i < 25 && this.gameLog[homeIdx][i] != 0) {
            int entry = this.gameLog[homeIdx][i];
            int opponent = (entry >> 1) & 31;
            int opponentSlot = (entry >> 6) & 127;
            // Odd entry, the right opponent and the flag still clear: the pending game. Its
            // opponent-slot field gives away's matching entry.
            if (opponent == awayIdx && (entry & 1) != 0 && ((entry >> 23) & 1) == 0) {
                awayEntry = opponentSlot;
                homeEntry = i;
                break;
            }
            i++;
        }
        this.gameScores[homeIdx][homeEntry] = home.packed;
        this.gameScores[awayIdx][awayEntry] = away.packed;
        // Scores are ORed in, so the 10-bit fields must still be zero and each score below 1024,
        // or it would reach bit 23.
        this.gameLog[homeIdx][homeEntry] |= home.score << 13;
        this.gameLog[homeIdx][homeEntry] |= 8388608;
        this.gameLog[awayIdx][awayEntry] |= away.score << 13;
        // i is home's slot for this game, so slots past the regular season mark a playoff game.
        if (i >= this.slotCount) {
            int date = (this.gameLog[awayIdx][awayEntry] >> 23) & 511;
            int remaining;
            if (home.score > away.score) {
                remaining = advanceBracket(homeIdx);
            } else {
                remaining = advanceBracket(awayIdx);
            }
            if (remaining != 0 && (homeIdx == this.userTeamIndex || awayIdx == this.userTeamIndex) && this.championIndex == -1) {
                // The user's team played and the bracket goes on: simulate the remaining games
                // dated this day or the next.
                beginGame(date + 2);
            }
        }
        // Writes both team records, and the header since either team may be the user's.
        saveSeason(false, awayIdx, homeIdx, false);
    }

    /**
     * Seeds the playoffs from the sorted rankings. A teamFlags value in the upper half of
     * mDivisionCount maps to 8 and up, so the two halves fill slots 0-7 and 8-15. The first team
     * with each group value takes the next free head slot; later ones take the next free extra
     * slot, of which there are roundCount minus half. For example, with mDivisionCount 8 and
     * roundCount 6, heads fill 0-3, extras fill 4-5, and 6-7 stay -1. Round 0 pairs slot i with
     * 7-i, so a -1 opponent means a bye straight into round 1.
     */
    public final boolean generatePlayoffs() {
        AppNFL2006 app = AppNFL2006.instance;
        // 0: user team not seeded, 1: seeded, 2: seeded with a bye
        int userState = 0;
        int[] slots = new int[16];
        int[] heads = new int[16];
        for (int i = 0; i < 16; i++) {
            slots[i] = -1;
            heads[i] = -1;
        }
        // Seeding follows the sorted order: a team earlier in the rankings takes earlier slots.
        buildRankings();
        for (int i2 = 0; i2 < app.maxItems; i2++) {
            int r = this.teams[this.rankings[i2][0]].teamFlags;
            if (r >= (app.mDivisionCount >> 1)) {
                r = 8 + (r - (app.mDivisionCount >> 1));
            }
            int start = 0;
            int stop = 0;
            if (heads[r] == -1) {
                heads[r] = this.rankings[i2][0];
                start = (r / 8) * 8;
                stop = start + (app.mDivisionCount >> 1);
            } else {
                start = ((r / 8) * 8) + (app.mDivisionCount >> 1);
                stop = start + (this.roundCount - (app.mDivisionCount >> 1));
            }
            for (int j2 = start; j2 < stop; j2++) {
                if (slots[j2] == -1) {
                    slots[j2] = this.rankings[i2][0];
                    if (slots[j2] == this.userTeamIndex) {
                        userState = 1;
                    }
                    // The search ends at the first free slot; a team that finds none is left out
                    // of the playoffs.
                    j2 = stop;
                }
            }
        }
        // Row-0 games go on clock and clock+1 after this. Example: clock 100 gives games on day
        // 106 for even slots and 107 for odd ones, and clock ends at 113.
        this.clock += 6;
        for (int i3 = 0; i3 < 4; i3++) {
            int event0 = slots[i3];
            int event1 = slots[(8 - i3) - 1];
            this.bracket[0][i3][0] = event0;
            this.bracket[0][i3][1] = event1;
            int at = this.clock + (i3 & 1);
            // Both sides known: each team gets a new pair of entries at its first empty gameLog
            // slot and pitchTimer 1, matching the check in validateBracket.
            if (event1 != -1) {
                int n = 0;
                while (this.gameLog[event0][n] != 0) {
                    n++;
                }
                int o = 0;
                while (this.gameLog[event1][o] != 0) {
                    o++;
                }
                int entry1 = 1 | ((event0 & 31) << 1) | ((n & 127) << 6);
                this.gameLog[event0][n] = 0 | ((event1 & 31) << 1) | ((o & 127) << 6) | ((at & 511) << 23);
                this.gameLog[event1][o] = entry1;
                this.teams[event0].pitchTimer = 1;
                this.teams[event1].pitchTimer = 1;
            } else {
                // The seeded team takes side 0 of the same slot in row 1.
                this.bracket[1][i3][0] = event0;
                if (event0 == this.userTeamIndex) {
                    userState = 2;
                }
            }
        }
        // The second half repeats this with seed slots 8-15 and bracket slots 4-7.
        for (int i4 = 0; i4 < 4; i4++) {
            int event02 = slots[i4 + 8];
            int event12 = slots[(8 - i4) + 8 - 1];
            this.bracket[0][i4 + 4][0] = event02;
            this.bracket[0][i4 + 4][1] = event12;
            int at2 = this.clock + (i4 & 1);
            if (event12 != -1) {
                int n3 = 0;
                while (this.gameLog[event02][n3] != 0) {
                    n3++;
                }
                int o2 = 0;
                while (this.gameLog[event12][o2] != 0) {
                    o2++;
                }
                int entry12 = 1 | ((event02 & 31) << 1) | ((n3 & 127) << 6);
                this.gameLog[event02][n3] = 0 | ((event12 & 31) << 1) | ((o2 & 127) << 6) | ((at2 & 511) << 23);
                this.gameLog[event12][o2] = entry12;
                this.teams[event02].pitchTimer = 1;
                this.teams[event12].pitchTimer = 1;
            } else {
                this.bracket[1][i4 + 4][0] = event02;
                if (event02 == this.userTeamIndex) {
                    userState = 2;
                }
            }
        }
        // round 1 makes the staged save write the teams of row 0.
        this.round = 1;
        System.err.println(new StringBuffer().append("Finished generating round ").append(this.round).append(" of playoffs.  Saving...").toString());
        saveProgress();
        this.clock += 7;
        // With clock 113 from the example: unseeded, all games before 113 run, the whole of row 0;
        // with a bye, games before 111, again the whole row; seeded, only games before the day
        // preceding the user's game, which in row 0 is none, so the user's game comes next.
        if (userState == 0) {
            beginGame(this.clock);
            return false;
        }
        if (userState == 2) {
            beginGame(this.clock - 2);
        } else {
            long g = getFirstGame(this.userTeamIndex);
            if (g != 0) {
                beginGame(((int) ((g >> 55) & 511)) - 1);
            }
        }
        return true;
    }

    /**
     * Pushes the level scene with this object as its handler after unloading roster and tables,
     * stops simulation, and saves mLastRecord reset to -1; advanceBracket sets it to 1 when it
     * pairs the final.
     */
    public final void startPlayoffScreen() {
        AppNFL2006 app = AppNFL2006.instance;
        LevelScene level = new LevelScene(294995);
        level.flags |= 256;
        level.flags |= 1024;
        app.unloadRoster();
        app.unloadTables();
        level.handler = this;
        app.pushSprite(level);
        this.currentGame = -1;
        app.mLastRecord = -1;
        app.saveOptions();
    }

    /**
     * Fills the three '%' markers of string 454 with the team's wins, losses and ties, in that
     * order, freeing each intermediate array and returning the last one.
     */
    public final byte[] buildSaveBytes(int team) {
        byte[] template = AppNFL2006.getStringBytes(454);
        byte[] winsBytes = AppNFL2006.intToBytes(this.wins[team]);
        byte[] withWins = AppNFL2006.substitute(template, winsBytes, '%');
        AppNFL2006.freeBuffer(template);
        AppNFL2006.freeBuffer(winsBytes);
        byte[] lossesBytes = AppNFL2006.intToBytes(this.losses[team]);
        byte[] withLosses = AppNFL2006.substitute(withWins, lossesBytes, '%');
        AppNFL2006.freeBuffer(withWins);
        AppNFL2006.freeBuffer(lossesBytes);
        byte[] tiesBytes = AppNFL2006.intToBytes(this.ties[team]);
        byte[] withTies = AppNFL2006.substitute(withLosses, tiesBytes, '%');
        AppNFL2006.freeBuffer(withLosses);
        AppNFL2006.freeBuffer(tiesBytes);
        return withTies;
    }

    /**
     * Handles events from the screens this object owns and returns false for every id.
     */
    public final boolean handleEvent(GameObject source, int eventId, Object arg0, int arg1) {
        AppNFL2006 app = AppNFL2006.instance;
        ListScreen2 scr2 = null;
        switch (eventId) {
            case -20170: {
                // arg1 picks text 456 or 457 for the marker in 455 and the second argument of the
                // label.
                byte[] text = AppNFL2006.replaceMarkerWithText(455, arg1 != 0 ? 456 : 457, '%');
                ListScreen2 screen = new ListScreen2(-1, text, source);
                screen.addLabelResource(327, arg1 != 0 ? -1 : 10);
                app.season.flags &= -17;
                app.pushSprite(screen);
                break;
            }
            case -20169: {
                ListScreen2 screen = new ListScreen2(458, null, app.topSprite());
                screen.addLabelResource(327, -1);
                app.pushSprite(screen);
                break;
            }
            case 501:
            case 502:
                // playoffMode values other than 0 and 1 show no screen.
                if (this.playoffMode == 0) {
                    scr2 = new ListScreen2(448, null, this);
                } else if (this.playoffMode == 1) {
                    scr2 = new ListScreen2(450, null, this);
                }
                if (scr2 != null) {
                    scr2.addLabelResource(259, -1);
                    app.pushSprite(scr2);
                }
                break;
            case 503: {
                app.accountAccepted = true;
                this.playoffMode = 1;
                fillStats();
                ListScreen2 screen = new ListScreen2(411, null, this);
                screen.addLabelResource(259, -1);
                app.pushSprite(screen);
                break;
            }
            // Marks the season running again and saves only the header.
            case 505:
                this.inProgress = true;
                saveHeader();
                break;
            case 1401:
                // Only arg1 1 acts. Without an accepted account, a stored password with a non-zero
                // first byte starts a submit with the stored name, nickname and password, and with
                // none text 449 is shown; an accepted account sends the stats at once.
                if (arg1 == 1) {
                    app.popSprite();
                    int textId;
                    if (!app.accountAccepted) {
                        if (app.password[0] != 0) {
                            this.playoffMode = 0;
                            textId = 395;
                            app.requestThread.startSubmit(this, app.userName, app.nickname, app.password, new String(" ").getBytes(), false);
                        } else {
                            textId = 449;
                        }
                    } else {
                        this.playoffMode = 1;
                        textId = 411;
                        fillStats();
                    }
                    ListScreen2 screen = new ListScreen2(textId, null, this);
                    screen.addLabelResource(259, -1);
                    app.pushSprite(screen);
                }
                break;
            case 301: {
                // Children of the level scene: type 19 gets bit 1 set and a sprite, chosen by its
                // ownerIndex plus championIndex, added at its position; type 20 gets the
                // champion's team name. Both need championIndex set.
                GameObject child = (GameObject) arg0;
                int t = child.type;
                if (t == 19) {
                    child.flags |= 1;
                    GameObject image = new AnimatedSprite(child.ownerIndex + this.championIndex + 1048576, -1, -1);
                    image.getWeight(0);
                    image.setPosition(child.posX, child.posY, child.posZ);
                    ((Container) source).addChild(image);
                    break;
                }
                if (t == 20) {
                    WrappedText wt = (WrappedText) child;
                    wt.setText(this.teams[this.championIndex].teamName, false);
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Simulates one drive by home against away and writes individual stats to home's players only.
     * net compares a roll within home's ratings 1 and 2 against one within away's ratings 3 and 4;
     * its size picks a touchdown (+7), a field goal (+3), a scoreless try, or a failed drive,
     * where net below -70 gives away 7. Yards, plays and credits then follow from net, the two
     * rolls and player ratings.
     */
    private final void playPossession(Team home, Team away) {
        AppNFL2006 app = AppNFL2006.instance;
        int rndRun = AppNFL2006.abs(app.random.nextInt());
        int rndPass = AppNFL2006.abs(app.random.nextInt());
        int diff1 = home.ratings[1] - away.ratings[3];
        int diff2 = home.ratings[2] - away.ratings[4];
        int passYards = 0;
        int rushYards = 0;
        int completions = 0;
        int rushAttempts = 0;
        int plays = 0;
        int passAttempts = 0;
        int turnovers = 0;
        int firstDowns = 0;
        int scoreType = 0;
        int position = 0;
        // Share of the drive's yards counted as passing, in percent: 55 plus the rating edge plus
        // up to 15 at random.
        int threshold = 55 + (diff1 - diff2) + (rndRun & 15);
        int tot1 = (home.ratings[1] >> 1) + (home.ratings[2] >> 1);
        int tot2 = (away.ratings[3] >> 1) + (away.ratings[4] >> 1);
        // tot1 and tot2 must be positive for these modulos.
        int r1 = rndRun % tot1;
        int r2 = rndPass % tot2;
        int bal = r1 + (tot1 - tot2);
        int net = bal - r2;
        int absNet = AppNFL2006.abs(net);
        diff1 += 100;
        diff2 += 100;
        int puntYards;
        int gained;
        // Thresholds depend on home's total. Example: tot1 60 needs net 60 for a touchdown, 15 for
        // a field goal and 12 for the scoreless try. With tot2 50 and rolls 40 and 10, net is 40 +
        // 10 - 10 = 40: a field goal.
        if (net >= (((100 - tot1) * 3) >> 1)) {
            home.score += 7;
            int pts = (absNet & 63) + 55 + (diff1 - diff2);
            int puntFactor = (rndRun % 63) + 10;
            puntYards = (puntFactor * home.ratings[5]) / 100;
            gained = pts - puntYards;
            // scoreType 3 when puntYards is at least the gain; 1, later credited to the passer and
            // a receiver, when the 7-bit roll is under threshold+5; else 2, credited to a runner.
            if (gained <= 0) {
                scoreType = 3;
            } else if ((rndPass & 127) < threshold + 5) {
                scoreType = 1;
            } else {
                scoreType = 2;
            }
        } else if (net >= (100 - tot1 >> 1) - 5) {
            home.score += 3;
            int pts2 = (absNet & 31) + 45;
            int puntFactor = (rndPass & 15) + 5;
            puntYards = (puntFactor * home.ratings[5]) / 100;
            gained = pts2 - puntYards;
            scoreType = 4;
        } else if (net >= (100 - tot1 >> 1) - 8) {
            int pts3 = (absNet & 31) + 45;
            int puntFactor = rndPass & 15;
            puntYards = (puntFactor * home.ratings[5]) / 100;
            gained = pts3 - puntYards;
            scoreType = 5;
        } else {
            gained = (absNet & 15) + 30;
            int puntFactor = rndPass & 15;
            puntYards = (puntFactor * home.ratings[5]) / 100;
            // turnovers is 0-7 below -20, and 10-25 more below -70.
            if (net < -20) {
                turnovers = 0 + (rndPass & 7);
            }
            if (net < -70) {
                away.score += 7;
                scoreType = 6;
                turnovers += (rndRun & 15) + 10;
            }
        }
        // A drive with no positive gain records no yards or plays, though the tackle loop still
        // runs once.
        if (gained > 0) {
            passYards = (gained * threshold) / 100;
            rushYards = gained - passYards;
            firstDowns = (gained / 11) - 1;
            // Example: gained 60 at threshold 60 splits into 36 pass and 24 rush yards and 4 first
            // downs; with both random bits zero that is 24/5+1 = 5 carries and 36/11+1 = 4
            // completions, 9 plays.
            rushAttempts = (rushYards / (5 + (rndRun & 3))) + 1;
            completions = (passYards / (11 + (rndPass & 7))) + 1;
            plays = rushAttempts + completions;
            // Group 0 must have a slot, since qb is used as an index with no -1 check.
            int qb = home.playData.findSlot(0, 1);
            // accuracy is 12-bit fixed point. A value of 2867 gives 69, so the completion rate is
            // 29-44 percent; at 29, 10 completions make 34 attempts.
            passAttempts = (completions * 100) / ((((home.accuracy[qb] * 100) >> 12) - 40) + (rndRun & 15));
        }
        home.matchStats[0][0] += rushYards;
        home.matchStats[0][1] += passYards;
        home.matchStats[0][2] += puntYards;
        home.matchStats[0][3] += firstDowns;
        // Each side, on its own 1-in-4 roll, gets 2 added to matchStats[0][4] and 0-30 to [5].
        if ((rndPass & 3) == 0) {
            home.matchStats[0][4] += 2;
            home.matchStats[0][5] += 10 * (rndRun & 3);
        }
        if ((rndRun & 3) == 0) {
            away.matchStats[0][4] += 2;
            away.matchStats[0][5] += 10 * (rndPass & 3);
        }
        // Group-23 credits follow the outcome; on a failed drive without turnovers, group 24 gets
        // its credits instead.
        if (scoreType == 1 || scoreType == 2 || scoreType == 3) {
            int t = home.playData.findSlot(23, 1);
            if (t != -1) {
                home.stats[t][5]++;
                home.stats[t][4]++;
                home.stats[t][6]++;
                home.stats[t][7] += (absNet & 15) + 50;
            }
        } else if (scoreType == 4) {
            int u = home.playData.findSlot(23, 1);
            if (u != -1) {
                home.stats[u][3]++;
                home.stats[u][2]++;
                home.stats[u][6]++;
                home.stats[u][7] += (absNet & 15) + 50;
            }
        } else if (scoreType == 5) {
            int v = home.playData.findSlot(23, 1);
            if (v != -1) {
                home.stats[v][3]++;
            }
        } else if (turnovers == 0) {
            int w = home.playData.findSlot(24, 1);
            if (w != -1) {
                home.stats[w][0] += 2;
                home.stats[w][1] += ((absNet & 15) + 35) << 1;
            }
        }
        if (passYards > 0) {
            int qb = home.playData.findSlot(0, 1);
            home.stats[qb][3] += (short) completions;
            home.stats[qb][4] += (short) passAttempts;
            home.stats[qb][5] += (short) passYards;
            if (scoreType == 1) {
                home.stats[qb][6]++;
            }
            if (turnovers != 0 && (net & 2) != 0) {
                home.stats[qb][7]++;
            }
            // Receivers are tried in group order 3, 5, 4, 6, 1, 2. Each one found takes a third of
            // the remaining completions (all of them below 3, halved when its count would pass 3)
            // and a third of the remaining yards: 9 completions and 90 yards give the first 3 and
            // 30, the second 2 and 20. A pass score goes to the receiver at pos rndPass % 4 only
            // if that slot exists.
            for (int pos = 0; pos < 6; pos++) {
                switch (pos) {
                    case 0:
                        position = 3;
                        break;
                    case 1:
                        position = 5;
                        break;
                    case 2:
                        position = 4;
                        break;
                    case 3:
                        position = 6;
                        break;
                    case 4:
                        position = 1;
                        break;
                    case 5:
                        position = 2;
                        break;
                    default:
                        break;
                }
                // Stops once every completion has been handed out.
                if (completions == 0) {
                    break;
                }
                int receiver = home.playData.findSlot(position, 1);
                if (receiver != -1) {
                    if (scoreType == 1 && rndPass % 4 == pos) {
                        scoreType = 0;
                        home.stats[receiver][5]++;
                    }
                    int share = completions / 3;
                    if (share == 0) {
                        share = completions;
                    }
                    if (home.stats[receiver][4] + share > 3) {
                        share >>= 1;
                    }
                    home.stats[receiver][4] += (short) share;
                    home.stats[receiver][3] += (short) (passYards / 3);
                    passYards -= passYards / 3;
                    completions -= share;
                }
            }
        }
        if (rushYards > 0) {
            // Runners are group 1 at depths 1 and 2, then groups 0 and 2 at depth 1. Each takes
            // carries and 80% of the yards scaled by its best of power, agility and ballSkills, a
            // 12-bit fraction: 6 carries, 50 yards and 3072 give 4 carries and 30 yards. Carries
            // are halved when a runner's total would pass 10, 7, 4 or 1 for pos 0-3.
            for (int pos = 0; pos < 4; pos++) {
                switch (pos) {
                    case 0:
                        position = 1;
                        break;
                    case 1:
                        position = 1;
                        break;
                    case 2:
                        position = 0;
                        break;
                    case 3:
                        position = 2;
                        break;
                    default:
                        break;
                }
                if (rushAttempts == 0) {
                    break;
                }
                int runner;
                if (position == 1) {
                    runner = home.playData.findSlot(position, pos + 1);
                } else {
                    runner = home.playData.findSlot(position, 1);
                }
                if (runner != -1) {
                    // A run score goes to the runner at pos rndPass % 3 when that slot exists.
                    if (scoreType == 2 && rndPass % 3 == pos) {
                        scoreType = 0;
                        home.stats[runner][2]++;
                    }
                    int p = home.power[runner];
                    if (home.agility[runner] > p) {
                        p = home.agility[runner];
                    }
                    if (home.ballSkills[runner] > p) {
                        p = home.ballSkills[runner];
                    }
                    int n = (rushAttempts * p) >> 12;
                    if (n == 0) {
                        n = 1;
                    }
                    int m = (((rushYards * 8) / 10) * p) >> 12;
                    if (home.stats[runner][1] + n > 10 - (pos * 3)) {
                        n >>= 1;
                    }
                    home.stats[runner][1] += (short) n;
                    home.stats[runner][0] += (short) m;
                    rushAttempts -= n;
                    rushYards -= m;
                }
            }
            // A run score still unassigned goes to group 1 depth 1, which must exist.
            if (scoreType == 2) {
                int runner = home.playData.findSlot(1, 1);
                scoreType = 0;
                home.stats[runner][2]++;
            }
        }
        if (puntYards > 0) {
            // Group 25 or 26 by the parity of absNet.
            int group = (absNet & 1) == 0 ? 25 : 26;
            int punter = home.playData.findSlot(group, 1);
            if (punter != -1) {
                if (scoreType == 3) {
                    home.stats[punter][8]++;
                }
                home.stats[punter][7]++;
                home.stats[punter][6] += (short) puntYards;
            }
        }
        // Turnover credits go to a random group 19-22 when bit 1 of net is set, else to a random
        // group 12-21; a scoreType 6 drive adds one more credit.
        if (turnovers != 0) {
            if ((net & 2) != 0) {
                switch (AppNFL2006.abs(app.random.nextInt()) & 3) {
                    case 0:
                        position = 19;
                        break;
                    case 1:
                        position = 20;
                        break;
                    case 2:
                        position = 21;
                        break;
                    case 3:
                        position = 22;
                        break;
                    default:
                        break;
                }
                int defender = home.playData.findSlot(position, 1);
                if (defender != -1) {
                    if (scoreType == 6) {
                        home.stats[defender][4]++;
                    }
                    home.stats[defender][2]++;
                    home.stats[defender][3] += (short) puntYards;
                }
            } else {
                int group = (AppNFL2006.abs(app.random.nextInt()) % 10) + 12;
                int defender = home.playData.findSlot(group, 1);
                if (defender != -1) {
                    if (scoreType == 6) {
                        home.stats[defender][7]++;
                    }
                    home.stats[defender][5]++;
                    home.stats[defender][6] += (short) puntYards;
                }
            }
        }
        // plays + 1 tackle credits, each to a random slot in groups 12-23 at a depth from 1 to
        // mGroupSizes[group]. mGroupSizes[group] must be positive for the modulo.
        while (plays >= 0) {
            int base;
            if ((app.random.nextInt() & 1) == 0) {
                base = 16;
            } else {
                base = 12;
            }
            int group = (AppNFL2006.abs(app.random.nextInt()) % 8) + base;
            int depth = (AppNFL2006.abs(app.random.nextInt()) % app.mGroupSizes[group]) + 1;
            int tackler = home.playData.findSlot(group, depth);
            if (tackler != -1) {
                home.stats[tackler][0]++;
                // Groups 12-18 also have a 1-in-13 chance of adding to [1].
                if (group >= 12 && group <= 18 && AppNFL2006.abs(app.random.nextInt()) % 13 == 0) {
                    home.stats[tackler][1]++;
                }
            }
            plays--;
        }
    }

    /**
     * Shows a name for a round number, or nothing for a null box. After adding one, a non-negative
     * value maps to r = value/7 + 1: r 18-21 use strings 467-470, any other r fills the marker in
     * 465, and negative values use 466. Example: 118 becomes 119, so r is 18 and string 467 is
     * shown; 6 becomes 7, so r is 2.
     */
    public final void showRoundName(WrappedText box, int round) {
        if (box == null) {
            return;
        }
        byte[] bytes;
        if (++round >= 0) {
            int r = (round / 7) + 1;
            switch (r) {
                case 18:
                    bytes = AppNFL2006.getStringBytes(467);
                    break;
                case 19:
                    bytes = AppNFL2006.getStringBytes(468);
                    break;
                case 20:
                    bytes = AppNFL2006.getStringBytes(469);
                    break;
                case 21:
                    bytes = AppNFL2006.getStringBytes(470);
                    break;
                default:
                    bytes = AppNFL2006.replaceMarkerWithString(465, Integer.toString(r), '%');
                    break;
            }
        } else {
            bytes = AppNFL2006.getStringBytes(466);
        }
        if (bytes != null) {
            box.setText(bytes, true);
        }
    }

    /**
     * loadSeason calls this after rebuilding standings to bring bracket and schedule back in line.
     * It does nothing once a champion is known, or while the user has a game left and no bracket
     * exists. It finds the last bracket row whose slots are complete, regenerates the playoffs if
     * not even row 0 is, re-adds any pair of that row not stamped with its round, then resumes
     * simulation a week ahead or, when the user's own game is pending, saves any change in stages.
     */
    public final void validateBracket() {
        boolean changed = false;
        boolean repair = true;
        int lastPlayableRound = 0;
        if (this.championIndex != -1) {
            return;
        }
        if (getFirstGame(this.userTeamIndex) != 0 && this.bracket[0][0][0] == -1) {
            return;
        }
        for (int r = 0; r < 4; r++) {
            int[][] arr = this.bracket[r];
            // Rows 0-3 need 8, 4, 2 and 1 complete slots. A slot is complete with both sides set,
            // or in rows 0-2 when the next row already holds a team at that slot; in row 3 an
            // unpaired slot counts when bracket[3][0][0] and bracket[3][4][0] are both set, the
            // places the final pairing leaves filled.
            int needed = 1 << (3 - r);
            int complete = 0;
            for (int i2 = 0; i2 < 8; i2++) {
                if (arr[i2][0] != -1 && arr[i2][1] != -1) {
                    complete++;
                } else if (r >= 3) {
                    if (r == 3 && this.bracket[r][0][0] != -1 && this.bracket[r][4][0] != -1) {
                        complete++;
                    }
                } else if (this.bracket[r + 1][i2][0] != -1 || this.bracket[r + 1][i2][1] != -1) {
                    complete++;
                }
            }
            if (complete < needed) {
                break;
            }
            lastPlayableRound = r + 1;
        }
        // No complete row: the playoffs are generated, and since repair stays true the beginGame
        // below replaces the one generatePlayoffs started.
        if (lastPlayableRound == 0) {
            generatePlayoffs();
            changed = true;
        } else {
            int r2 = lastPlayableRound - 1;
            int[][] arr2 = this.bracket[r2];
            for (int i3 = 0; i3 < 8; i3++) {
                if (arr2[i3][0] != -1 && arr2[i3][1] != -1) {
                    int t1 = arr2[i3][0];
                    int t2 = arr2[i3][1];
                    // A pair whose teams do not both carry pitchTimer r2+1 gets a new pair of
                    // entries; pitchTimer itself is left unchanged.
                    if (this.teams[t1].pitchTimer != r2 + 1 || this.teams[t2].pitchTimer != r2 + 1) {
                        int at = this.clock + (i3 & 1);
                        int n = 0;
                        while (this.gameLog[t1][n] != 0) {
                            n++;
                        }
                        int o = 0;
                        while (this.gameLog[t2][o] != 0) {
                            o++;
                        }
                        int entry2 = 1 | ((t1 & 31) << 1) | ((n & 127) << 6);
                        this.gameLog[t1][n] = 0 | ((t2 & 31) << 1) | ((o & 127) << 6) | ((at & 511) << 23);
                        this.gameLog[t2][o] = entry2;
                        changed = true;
                    }
                    // repair is turned off when the user's team is in a pair of this row still
                    // undecided, with no team yet at that slot in the next row, so simulation is
                    // not restarted.
                    if (t1 == this.userTeamIndex || t2 == this.userTeamIndex) {
                        repair = false;
                        if (r2 < 3 && (this.bracket[r2 + 1][i3][0] != -1 || this.bracket[r2 + 1][i3][1] != -1)) {
                            repair = true;
                        }
                    }
                }
            }
        }
        // Simulation resumes a week past the clock; changes made above are not saved on this path.
        if (repair) {
            int g = this.clock + 7;
            beginGame(g);
            return;
        }
        if (changed) {
            saveProgress();
        }
    }

    /**
     * Per frame: one staged-save step while flag bit 32 is set, then one simulated game while a
     * day limit is active.
     */
    public final void update(int dt) {
        if ((this.flags & 32) != 0) {
            restoreRound();
        }
        if (this.currentGame != -1) {
            playDay(this.currentGame);
        }
    }

    /**
     * Draws the simulation bar as the percentage of games done, capped at 100 by min, so tick 3 of
     * 12 draws 25. A staged save draws progress itself as the bar value, and both bars may show in
     * one frame.
     */
    public final void paint(Graphics g) {
        AppNFL2006 app = AppNFL2006.instance;
        if (!(this.currentGame == -1 || app.topSprite() == null || this.gameTicks == 0)) {
            app.topSprite().drawProgressBar(g, (100 * AppNFL2006.min(this.tick, this.gameTicks)) / this.gameTicks, 32767);
        }
        if (this.progress != 100 && app.topSprite() != null) {
            app.topSprite().drawProgressBar(g, this.progress, 32767);
        }
    }
}
