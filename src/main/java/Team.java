/*
 * Holds one side of a football match: attribute arrays and ratings drawn from a Roster, kit colors
 * and play ids parsed from a game data chunk, the FootballPlayer objects on the field, and
 * per-entry stats. getWeight reads the chunk through readHeader, which builds the 60-byte kit
 * block through loadKit; computeRatings condenses a Roster into six ratings, and assignPlayers
 * maps each play's formation positions to roster entries. During play, handleEvent reacts to
 * screen events and update steers the side that owns the active player. Plays are picked through
 * choosePlay, choosePlayWith, decideRun and pickPlay, which read the lob and ground counters of
 * both teams. Flag 0x100 selects which half of the play slots and recentPlays is used, and flag
 * 0x80 selects the kit palette and the starting side.
 */
import java.io.InputStream;

public final class Team extends GameObject
{
  /**
   * Attribute arrays are indexed by roster entry and are assigned in computeRatings to arrays
   * owned by the Roster.
   */
  public int[] power;
  public int[] skill;
  public int[] accuracy;
  public int[] defense;
  public int[] control;
  public int[] tackling;
  public int[] passing;
  public int[] ballSkills;
  public int[] speed;
  public int[] agility;
  /**
   * Six play ids, three per side. Entries 0-2 are used with flag 0x100 and 3-5 without, one for
   * each of flagState bits 0x4000, 0x8000 and 0x10000 in update; -1 means none.
   */
  public int[] recentPlays = new int[6];
  public int ticks;
  public int ready;
  public boolean tookTimeout;
  /**
   * Lob (category 64) and ground (category 32) picks counted by pickPlay; the opponent's
   * choosePlayWith reads them to predict this team, and decideRun uses their sum.
   */
  private int lobCount;
  private int groundCount;
  /**
   * Yards from ground and lob plays, added by addPlayYards and turned into a ground share by
   * decideRun once more than 10 plays were picked.
   */
  private int groundYards;
  private int lobYards;
  public byte[] teamName = new byte[4];
  public int teamFlags;
  /**
   * Raw play ids from the team header; setPlay copies one into playSlots as an unsigned value.
   */
  public byte[] playIds = new byte[30];
  /**
   * Six ratings on a 0-100 scale, 70 until computeRatings runs. Entry 0 is the weighted overall
   * value, and choosePlayWith and decideRun compare entries 1 to 4 across teams.
   */
  public byte[] ratings = new byte[6];
  public byte[] shirtColor = new byte[3];
  public byte[] shortsColor = new byte[3];
  public byte[] socksColor = new byte[3];
  public byte[] trimColor = new byte[3];
  public byte[] numberColor = new byte[3];
  public byte[] altShirtColor = new byte[3];
  public byte[] altShortsColor = new byte[3];
  public byte[] altSocksColor = new byte[3];
  public byte[] altTrimColor = new byte[3];
  public byte[] altNumberColor = new byte[3];
  public int teamIndex;
  /**
   * Kit block built by loadKit and handed to every player as paletteBytes, so loadKit must run
   * before createPlayers.
   */
  public byte[] header;
  public Team opponent;
  /**
   * Counts 10000 events and wraps at playerCount, at which point the screen is told once per full
   * round.
   */
  public int nextIndex;
  /**
   * Scratch buffers for findNearest, filled from update when control moves to another player.
   */
  protected FootballPlayer[] nearest = new FootballPlayer[4];
  protected int[] nearestDist = new int[4];
  public int playerCount;
  public FootballPlayer[] players;
  public Roster playData;
  /**
   * Ten stat columns per roster entry for up to 40 entries; playScore and playRating read columns
   * by fixed index, and writeTo and readFrom persist them.
   */
  public short[][] stats = new short[40][10];
  public int[][] matchStats = new int[2][10];
  /**
   * One byte of score per period, written by addPoints.
   */
  public int packed;
  public int pendingCount;
  public int currentPlay;
  public int playIndex;
  /**
   * Play id per slot, -1 when empty. pickPlay draws from 0-11 with flag 0x100 and 15-26 without,
   * while choosePlay and choosePlayWith use 12, 13, 27 and 28 as fixed choices.
   */
  public int[] playSlots = new int[30];
  /**
   * Roster entry for each of the 11 formation positions of each slot, filled by assignPlayers and
   * given to players as slot in event 1002.
   */
  public byte[][] playPlayers = new byte[30][11];
  public int score;
  public WrappedText scoreboard;
  public int kickTimer;
  public int pitchTimer;

  public Team(int ownerIndex, int teamIndex)
  {
    this.ownerIndex = ownerIndex;
    this.playerCount = 0;
    this.players = null;
    this.teamIndex = teamIndex;
    // Ratings default to 70, so the overall rating reads 70 before computeRatings; bit 0x2 of the
    // inherited flags is cleared.
    for (int i = 0; i < 6; i++) this.ratings[i] = 70;
    for (int i = 0; i < 30; i++) this.playSlots[i] = -1;
    for (int i = 0; i < 6; i++) this.recentPlays[i] = -1;
    this.flags &= -3;
  }

  public final void createPlayers(Container container, int count, int spriteType, int extra)
  {
    Object localObject = null;

    // count must not exceed 40, the size of the offset table. Only rows 0 to 10 are set, so
    // players 11 and up stand on the start point itself.
    this.playerCount = count;
    this.players = new FootballPlayer[this.playerCount];
    this.anchor = container;
    // Offsets are scaled by 8 and moved to 12-bit fixed point below, so row 3 at (3, 0) moves a
    // player 3 * 32768 = 98304 along x.
    int[][] offsets = new int[40][2];
    offsets[0][0] = -1; offsets[0][1] = -2;
    offsets[1][0] = 1; offsets[1][1] = -2;
    offsets[2][0] = 2; offsets[2][1] = -1;
    offsets[3][0] = 3; offsets[3][1] = 0;
    offsets[4][0] = 3; offsets[4][1] = 1;
    offsets[5][0] = 1; offsets[5][1] = 2;
    offsets[6][0] = 0; offsets[6][1] = 3;
    offsets[7][0] = -1; offsets[7][1] = 2;
    offsets[8][0] = -2; offsets[8][1] = 1;
    offsets[9][0] = -2; offsets[9][1] = 0;
    offsets[10][0] = -1; offsets[10][1] = -1;

    for (int i = 0; i < this.playerCount; i++) {
      this.players[i] = new FootballPlayer(spriteType, -1, -1);
      if (this.players[i] != null) {
        this.players[i].paletteBytes = this.header;
        // Flag 0x80 picks the player's slotIndex (ownerIndex, or ownerIndex + 32) and also the x
        // origin and the direction the offsets run.
        if ((this.flags & 0x80) != 0) this.players[i].slotIndex = this.ownerIndex; else {
          this.players[i].slotIndex = (this.ownerIndex + 32);
        }
        this.players[i].extraState = extra;
        this.players[i].role = i;
        this.players[i].team = this;
        this.players[i].getWeight(0);
        container.addChild(this.players[i]);
        int facingDir = (this.flags & 0x80) != 0 ? 1 : -1;
        int pos;
        if ((this.flags & 0x80) != 0) {
          // Both sides put the group at the vertical middle plus or minus 419424, and only the x
          // origin differs: 196608 with flag 0x80 and 1572864 without. Example: player 0 with flag
          // 0x80 starts at x = 196608 - 32768 = 163840.
          pos = (container.sizeY >> 1) + facingDir * 419424;
          this.players[i].setPosition(196608 + (offsets[i][0] << 3 << 12), pos + (offsets[i][1] << 3 << 12), 0);
        } else {
          pos = (container.sizeY >> 1) + facingDir * 419424;
          this.players[i].setPosition(1572864 + (offsets[i][0] << 3 << 12), pos + (offsets[i][1] << 3 << 12), 0);
        }

        // Players take their size from this team's sizeX and sizeY, so those must be set before
        // this call.
        this.players[i].setSize(this.sizeX, this.sizeY, this.sizeY >> 1);
      }
    }
  }

  public final void setPlay(int index)
  {
    // Masking with 0xFF turns the signed header byte into 0-255, so a stored byte of -1 becomes
    // play 255, not an empty slot.
    this.playSlots[index] = (this.playIds[index] & 0xFF);
  }

  /**
   * Builds a Roster for this owner and condenses its per-entry ratings into six team ratings.
   * Several attribute arrays are the same Roster arrays, so a write through one changes the
   * others. skill, accuracy, defense and passing share baseRatings, speed and tackling share one
   * array, and ballSkills and control share another.
   */
  public final void computeRatings(boolean keepPlayData, boolean persistent) {
    // A fresh Roster is loaded on every call. Without persistent its flag 16 is set, and
    // releasePlayData then leaves its extraData rows alone.
    this.playData = new Roster(this.ownerIndex);
    if (!persistent)
      this.playData.flags |= 16;
    this.playData.getWeight(0);

    this.skill = this.playData.attrH;
    this.accuracy = this.playData.attrH;
    this.defense = this.playData.attrH;
    this.passing = this.playData.attrH;
    this.agility = this.playData.attrJ;
    this.speed = this.playData.attrK;
    this.tackling = this.playData.attrK;
    this.ballSkills = this.playData.attrL;
    this.control = this.playData.attrL;
    this.power = this.playData.attrM;

    if (this.playData != null) {
      // Marks group ids that have already been counted, so each id contributes only once; ids must
      // be below 32.
      boolean[] entities = new boolean[32];
      int[] values = new int[6];
      int[] counts = new int[6];

      for (int i = 0; i < 6; i++) {
        counts[i] = 0;
        values[i] = 0;
      }

      for (int i = 0; i < this.playData.count; i++)
      {
        int tmpEntity;
        // An entry is skipped only when its slotGroup is -1 or taken and its slotFlagF is also -1
        // or taken; tmpEntity ends as the id that lets it in. Example: entries 0 and 1 are both in
        // group 5 and entry 1 has slotFlagF 9, so entry 1 still counts and marks 9. The role tests
        // below still read slotGroup.
        if ((((tmpEntity = this.playData.slotGroup[i]) == -1) || (entities[tmpEntity])) && ((
          ((tmpEntity = this.playData.slotFlagF[i]) == -1) || (entities[tmpEntity]))))
        {
          continue;
        }
        entities[tmpEntity] = true;

        // One entry can feed several categories at once; a group-2 entry adds to both the forward
        // and the middle sums.
        if (this.playData.slotGroup[i] == 0) {
          values[0] += this.accuracy[i];
          counts[0] += 1;
        }
        // Forward entries add the best of their power, agility and ballSkills.
        if (isForwardRole(i)) {
          int strongest = 0;
          strongest = this.power[i];

          if (this.agility[i] > strongest) strongest = this.agility[i];

          if (this.ballSkills[i] > strongest) strongest = this.ballSkills[i];

          values[2] += strongest;
          counts[2] += 1;
        }

        if (isMidRole(i)) {
          values[1] += (this.power[i] >> 2) + (this.ballSkills[i] >> 2) + (this.passing[i] >> 1);
          counts[1] += 1;
        }

        // Ids 25 and 26 match on either column, while the range tests read only slotGroup. Groups
        // 23 and 24 also add to category 5 further down.
        if ((this.playData.slotGroup[i] == 25) || (this.playData.slotGroup[i] == 26) || (this.playData.slotFlagF[i] == 25) || (this.playData.slotFlagF[i] == 26))
        {
          values[5] += (this.power[i] >> 1) + (this.ballSkills[i] >> 1);
          counts[5] += 1;
        }

        if (isLineDefRole(i)) {
          values[3] += (this.defense[i] >> 1) + (this.power[i] >> 1);
          counts[3] += 1;
        }

        if (isKickRole(i)) {
          values[4] += (this.speed[i] >> 1) + (this.control[i] >> 1);
          counts[4] += 1;
        }

        if ((this.playData.slotGroup[i] == 23) || (this.playData.slotGroup[i] == 24)) {
          values[5] += this.skill[i];
          counts[5] += 1;
        }
      }

      // A category with no entries keeps 0, which gives a rating of 0 below.
      for (int i = 0; i < 6; i++) {
        if (counts[i] != 0) values[i] /= counts[i];
      }

      // Multiplying by 100 and shifting right 12 turns a 12-bit fixed value into a percentage:
      // 2867 gives 69 and 4096 gives 100. Rating 1 blends category 1 and the accuracy average half
      // and half.
      this.ratings[1] = (byte)(((values[1] >> 1) + (values[0] >> 1)) * 100 >> 12);
      this.ratings[2] = (byte)(values[2] * 100 >> 12);
      this.ratings[3] = (byte)(values[3] * 100 >> 12);
      this.ratings[4] = (byte)(values[4] * 100 >> 12);
      this.ratings[5] = (byte)(values[5] * 100 >> 12);
      // The overall rating counts ratings 1 to 4 twice and rating 5 once, divides by 9, then loses
      // a third of the gap between ratings 1 and 2 and between ratings 3 and 4. Example: 70, 80,
      // 60, 60, 70 give 610 / 9 = 67, minus 10 / 3 = 3 and 0, so 64.
      values[0] = ((this.ratings[1] << 1) + (this.ratings[2] << 1) + (this.ratings[3] << 1) + (this.ratings[4] << 1) + this.ratings[5]);

      this.ratings[0] = (byte)(values[0] / 9);

      this.ratings[0] = (byte)(this.ratings[0] - AppNFL2006.abs(this.ratings[1] - this.ratings[2]) / 3);
      this.ratings[0] = (byte)(this.ratings[0] - AppNFL2006.abs(this.ratings[3] - this.ratings[4]) / 3);

      // playScore, topRated, assignPlayers and setPlayOffset all read playData, so keep it if they
      // are called later; the attribute arrays point at the Roster arrays either way.
      if (!keepPlayData)
        releasePlayData();
    }
  }

  public final void selectPlay(int play, boolean force) {
    // Finds the last slot holding play; if no slot matches, playIndex keeps its previous value.
    this.currentPlay = play;
    for (int i = 0; i < 30; i++) {
      if (this.playSlots[i] == this.currentPlay) this.playIndex = i;
    }

    // Slot 14 never notifies the opponent. Otherwise the opponent gets event 10001, its chance to
    // re-pick, when forced or when this team has flag 0x100 and the play is category 16.
    if ((this.playIndex != 14) && (((AppNFL2006.getPlayCategory(this.currentPlay) == 16) && ((this.flags & 0x100) != 0)) || force))
      this.opponent.handleEvent(this.opponent, 10001, null, play);
  }

  /**
   * Adds points for every role range the entry falls in. The accuracy term needs at least 5 in
   * column 4 and is counted in whole units after the shift by 12.
   */
  public final int playScore(int index) {
    int score = 0;
    if (this.playData.slotGroup[index] == 0)
      if (this.stats[index][4] >= 5) score += (playRating(index) >> 12);

    // The forward term skips group 0, which earns only the accuracy term, so it applies to groups
    // 1 and 2.
    if ((isForwardRole(index)))
      if (this.playData.slotGroup[index] != 0)
        score += this.stats[index][0] + this.stats[index][2] * 20;

    if (isMidRole(index)) {
      score += this.stats[index][3] + this.stats[index][5] * 20;
    }
    if (((this.playData.slotGroup[index] == 25) || (this.playData.slotGroup[index] == 26) || (this.playData.slotFlagF[index] == 25) || (this.playData.slotFlagF[index] == 26)))
    {
      score += (this.stats[index][6] >> 1) + this.stats[index][8] * 40;
    }if (isBackRole(index)) {
      score += this.stats[index][0] * 10 + this.stats[index][1] * 25 + this.stats[index][2] * 25 + this.stats[index][4] * 40 + this.stats[index][5] * 25 + this.stats[index][7] * 40;
    }

    return score;
  }

  public final boolean handleEvent(GameObject source, int eventId, Object payload, int param) {
    boolean handled = false;
    // The cast runs for every event, so the anchor must be a PlayScreen.
    PlayScreen screen = (PlayScreen)this.anchor;

    switch (eventId) {
    case 10000:
      switch (screen.state) {
      case 8:
      case 16:
      case 4194304:
      case 8388608:
        // In these four screen states each 10000 event advances nextIndex. After playerCount
        // events it wraps to 0 and passes 10000 on to the screen once, so with 11 players the
        // screen hears every 11th event.
        this.nextIndex += 1;
        if (this.nextIndex >= this.playerCount) {
          this.nextIndex = 0;
          screen.handleEvent(this, 10000, null, 0);
        }
      }
      break;
    case 1011:
      // Clears bit 0x80000 on every body linked to a player before the players get new actions.
      for (int i = 0; i < this.playerCount; i++) {
        MovingBody linked;
        if ((linked = this.players[i].linked) != null) {
          linked.flags &= -524289;
        }
      }
      if ((screen.flags & 0x800) == 0)
        if ((this.flags & 0x100) == 0) {
          FootballPlayer closest;
          // Finds the player nearest kickBall by Manhattan distance, leaving out the active
          // player. The search starts from player 0, or from player 1 when player 0 is active, so
          // that case needs at least two players.
          int dist; if ((closest = this.players[0]) == screen.activePlayer)
            closest = this.players[1];
          int bestDist = AppNFL2006.abs(screen.kickBall.posX - closest.posX) + AppNFL2006.abs(screen.kickBall.posY - closest.posY);

          for (int i = 1; i < this.playerCount; i++) {
            FootballPlayer candidate;
            if ((candidate = this.players[i]) != screen.activePlayer)
              if ((dist = AppNFL2006.abs(screen.kickBall.posX - candidate.posX) + AppNFL2006.abs(screen.kickBall.posY - candidate.posY)) < bestDist) {
                bestDist = dist; closest = candidate; }
          }
          // A player is moved to the ball only when the kick ball and that nearest player are both
          // outside the screen's visible rectangle; if either one is visible, every player takes
          // action 2.
          if (((screen.kickBall.posX < -screen.posX) || (screen.kickBall.posX > -screen.posX + screen.boundsWidth) || (screen.kickBall.posY < -screen.posY) || (screen.kickBall.posY > -screen.posY + screen.boundsHeight)) && ((closest.posX < -screen.posX) || (closest.posX > -screen.posX + screen.boundsWidth) || (closest.posY < -screen.posY) || (closest.posY > -screen.posY + screen.boundsHeight)))
          {
            // Inside these bounds the nearest player is placed on the ball and takes action
            // 1048576 while the rest take 16777216. Outside them, all players take 16777216 only
            // in screen state 262144, and otherwise no action starts.
            if (((screen.kickBall.posX > 196608) && (screen.kickBall.posX < 1572864)) && ((screen.kickBall.posY > 196608) && (screen.kickBall.posY < 3342336)))
            {
              closest.setPosition(screen.kickBall.posX, screen.kickBall.posY, 0);
              closest.flags |= 134217728;
              closest.beginAction(1048576);
              FootballPlayer candidate;
              for (int i = 0; i < this.playerCount; i++) {
                if ((candidate = this.players[i]) != closest) {
                  candidate.beginAction(16777216);
                }
              }
            }
            else if (screen.state == 262144) {
              for (int i = 0; i < this.playerCount; i++) {
                FootballPlayer candidate;
                (candidate = this.players[i]).beginAction(16777216);
              }
            }
          }
          else {
            for (int i = 0; i < this.playerCount; i++)
              this.players[i].beginAction(2);
          }
        } else if ((screen.kickBall.posX < -screen.posX) || (screen.kickBall.posX > -screen.posX + screen.boundsWidth) || (screen.kickBall.posY < -screen.posY) || (screen.kickBall.posY > -screen.posY + screen.boundsHeight))
        {
          // With flag 0x100, players take action 131072 while the kick ball is off screen and
          // action 2 while it is visible.
          for (int i = 0; i < this.playerCount; i++)
            this.players[i].beginAction(131072);
        } else {
          for (int i = 0; i < this.playerCount; i++)
            this.players[i].beginAction(2);
        }
      break;
    // Event 98765432 stops here and never reaches the players.
    case 98765432:
      break;
    case 1006: {
      // Every player gets flag 32. With flag 0x100, only the formation's role-23 position also
      // gets bit 0x20000000 and action 2 while the rest take 131072; without the flag all players
      // take action 16.
      int type = AppNFL2006.getPlayFormation(this.currentPlay);

      FootballPlayer actor = null;
      for (int i = 0; i < this.playerCount; i++) {
        actor = this.players[i];

        actor.flags |= 32;
        if ((this.flags & 0x100) != 0) {
          if (AppNFL2006.getFormationRole(type, i) == 23) {
            actor.flags |= 536870912;
            actor.beginAction(2);
          } else {
            actor.beginAction(131072);
          }
        } else {
          actor.beginAction(16);
        }
      }
      break;
    }
    case 1001: {
      // Targets form around a point a fixed step ahead of or behind the ball, chosen by flag 0x20,
      // with offsets scaled by 4 where createPlayers uses 8. Example: player 6 at (0, 3) aims at
      // baseY + 3 * 16384 = baseY + 49152.
      int dir = (this.flags & 0x20) != 0 ? 1 : -1;
      int baseX = screen.ball.posX;
      int baseY = screen.ball.posY + dir * 209712;
      int[][] offsets = new int[40][2];

      offsets[0][0] = -1; offsets[0][1] = -2;
      offsets[1][0] = 1; offsets[1][1] = -2;
      offsets[2][0] = 2; offsets[2][1] = -1;
      offsets[3][0] = 3; offsets[3][1] = 0;
      offsets[4][0] = 3; offsets[4][1] = 1;
      offsets[5][0] = 1; offsets[5][1] = 2;
      offsets[6][0] = 0; offsets[6][1] = 3;
      offsets[7][0] = -1; offsets[7][1] = 2;
      offsets[8][0] = -2; offsets[8][1] = 1;
      offsets[9][0] = -2; offsets[9][1] = 0;
      offsets[10][0] = -1; offsets[10][1] = -1;

      for (int i = 0; i < this.playerCount; i++) {
        FootballPlayer p = this.players[i];
        p.scratch[0] = (baseX + (offsets[i][0] << 2 << 12));
        p.scratch[1] = (baseY + (offsets[i][1] << 2 << 12));
        p.beginAction(8);
        // The new frame is the low three bits of frameIndex.
        p.setFrame(0 + (p.frameIndex & 0x7));
      }
      break;
    }
    case 1002: {
      AppNFL2006 app = AppNFL2006.instance;

      int type = AppNFL2006.getPlayFormation(this.currentPlay);
      // mult widens the formation's x spread by 1.5 (6144 against 4096) for slot 14 with flag
      // 0x100; slot 29 without flag 0x100 stretches y by 1.5 instead.
      int mult = 4096; FootballPlayer actor = null;
      if (((this.flags & 0x100) != 0) && (this.playIndex == 14)) mult = 6144;
      for (int i = this.playerCount - 1; i >= 0; i--) {
        actor = this.players[i];
        if ((this.playIndex == 29) && ((this.flags & 0x100) == 0)) {
          actor.scratch[1] = (AppNFL2006.getFormationY(type, i) * app.mSpeedSteps << 12) * 3 >> 1;
        }
        else actor.scratch[1] = (AppNFL2006.getFormationY(type, i) * app.mSpeedSteps << 12);

        actor.scratch[0] = AppNFL2006.fixedMul(AppNFL2006.getFormationX(type, i) * app.mSpeedSteps << 12, mult);
        // A clear flag 0x20 turns the whole formation around, and flag 0x40 then mirrors x alone.
        if ((this.flags & 0x20) == 0) {
          actor.scratch[0] = (-actor.scratch[0]);
          actor.scratch[1] = (-actor.scratch[1]);
        }
        if ((this.flags & 0x40) != 0) actor.scratch[0] = (-actor.scratch[0]);

        actor.scratch[0] += screen.ball.posX;
        actor.scratch[1] += screen.ball.posY;
        // Targets at or past either y limit are pulled back inside it, so 3400000 becomes 3289908
        // and 100000 becomes 249036.
        if (actor.scratch[1] >= 3342336) actor.scratch[1] = 3289908;
        if (actor.scratch[1] <= 196608) actor.scratch[1] = 249036;

        // Clears bits 0x80000, 0x20000000 and 0x40000000 here, and flag 32 from event 1006 two
        // lines down, before action 8 starts.
        actor.flags &= 0x9ff7ffff;
        actor.scratch[2] = 0;
        // slot comes from the mapping that assignPlayers built for the current playIndex.
        actor.slot = this.playPlayers[this.playIndex][i];
        actor.flags &= -33;
        actor.beginAction(8);
      }
      if ((this.flags & 0x100) != 0) {
        // Collects up to three key players of the current play into order, compacted so that a
        // missing one leaves no gap, then links them to the screen indicators.
        int[] order = new int[3];
        for (int i = 0; i < 3; i++) {
        	screen.playerIndicators[i].linked = null; order[i] = -1; }
        int taken = 0;
        int frame;
        for (int i = 0; i < 3; i++) {
          if ((frame = AppNFL2006.getPlayKeyPlayer(this.currentPlay, i)) != -1) {
            // keep the indicator order sorted by horizontal target position
            int k = 0;
            while ((k < i) && (order[k] != -1)) {
              if (this.players[frame].scratch[0] >= this.players[order[k]].scratch[0]) {
                k++;
                continue;
              }
              // Every entry shifts up one, then writing order[k] overwrites the copy at k, so
              // entries before k stay in place. Example: [A, B] with C between them becomes [A, A,
              // B] and then [A, C, B].
              for (int j = i - 1; j >= 0; j--) order[(j + 1)] = order[j];
              break;
            }
            order[k] = frame;
          }
        }
        screen.hideIndicators();
        for (int i = 0; i < 3; i++) {
          if (order[i] != -1) {
            screen.playerIndicators[i].linked = this.players[order[i]];
            if ((screen.activePlayer != null) && (screen.activePlayer.team == this))
            {
              // The indicator gets setFlag(2) only while the active player belongs to this team;
              // unused indicators have bit 0x2 cleared.
              screen.playerIndicators[i].setFlag(2);
            }
            taken++;
          } else {
            screen.playerIndicators[i].linked = null;
            screen.playerIndicators[i].flags &= -3;
          }
        }

        // With a single key player the indicators are hidden again after linking.
        if (taken == 1) screen.hideIndicators();
      }
      // Only event 1002 reports itself as handled; every other branch returns false.
      handled = true;
      break;
    }
    case 10001: {
      AppNFL2006 app = AppNFL2006.instance;
      // Nothing is re-picked while the active player is on this team or while both current plays
      // share a category.
      if (((screen.activePlayer != null) && (screen.activePlayer.team == this)) || (AppNFL2006.getPlayCategory(this.currentPlay) == AppNFL2006.getPlayCategory(this.opponent.currentPlay)))
        break;
      int chance;
      // chance maps a random int onto 0-4095 in steps of one hundredth: a remainder of 37 gives
      // (37 << 12) / 100 = 1515. A raw value of 0 skips the mapping and stays 0.
      if ((chance = app.random.nextInt()) != 0)
        chance = (AppNFL2006.abs(chance) % 100 << 12) / 100;
      int fastest = 0;
      // fastest is the highest speed among the opponent's first playerCount roster entries, so a
      // faster opposing roster makes a re-pick more likely.
      for (int i = 0; i < this.opponent.playerCount; i++) {
        Team other = this.opponent;
        if (fastest < other.speed[i]) fastest = other.speed[i];
      }
      // re-pick the play with a chance given by the opponent's best speed rating
      if (chance < fastest) {
        selectPlay(choosePlay(screen.ballPosition[0], screen.ballPosition[1], screen.playPhase, AppNFL2006.fixedDiv(AppNFL2006.abs(screen.ballPosition[1] - screen.lineOfScrimmage), 26214)), false);
        // The timer is at least 2000 and grows as ballVelocity gets more negative; ballVelocity >>
        // 12 of -3 gives 6000.
        screen.timer = AppNFL2006.max(2000, (screen.ballVelocity >> 12) * -2 * 1000);
      }
      break;
    }
    default:
      // Other events go to the players in reverse order.
      for (int i = this.playerCount - 1; i >= 0; i--)
        this.players[i].handleEvent(this.players[i], eventId, payload, param);
      break;
    }

    return handled;
  }

  public final void update(int frame)
  {
    Object localObject = null;
    PlayScreen screen = (PlayScreen)this.anchor;
    // Only the team that owns the active player reacts to input, and the other team returns at
    // once.
    if ((screen.activePlayer == null) || (this != screen.activePlayer.team))
    {
      return;
    }

    int coin = -1;
    switch (screen.state)
    {
    case 262144:
    case 32:
      if (!((screen.flagState & 0x2000) == 0))
        if ((this.flags & 0x100) == 0) {
        	// The target is the kick ball while it exists and has flag 0x2, otherwise the ball.
        	// Control moves to the nearest teammate with flag 0x2 other than the active player;
        	// with flag 0x100 set, update returns instead.
        	localObject = (screen.kickBall != null) && ((screen.kickBall.flags & 0x2) != 0) ? screen.kickBall : screen.ball;
          findNearest(this, (MovingBody)localObject, screen.activePlayer, this.nearest, this.nearestDist);
          screen.activePlayer.beginAction(32);
          screen.selectPlayer(this.nearest[0]);
        } else return;
      break;
    case 8:
      // type picks the first three recentPlays entries with flag 0x100 and the last three without.
      int type = (this.flags & 0x100) != 0 ? 0 : 3;
      if ((screen.flagState & 0x4000) != 0) {
        this.recentPlays[(type + 0)] = this.currentPlay;
      } else if ((screen.flagState & 0x8000) != 0) {
        this.recentPlays[(type + 1)] = this.currentPlay;
      } else if ((screen.flagState & 0x10000) != 0) {
        this.recentPlays[(type + 2)] = this.currentPlay;
      }
      break;
    case 65536:
      // A 0x4000 press picks the marked item and a 0x10000 press the cursor item. Otherwise bit
      // 0x2000 either resumes play in state 32 with flag 0x100 or, without it, passes control to
      // the player with the next role, wrapping at awayTeam.playerCount whichever team this is.
      if ((screen.flagState & 0x4000) != 0) {
        coin = 0;
      }
      else if ((screen.flagState & 0x10000) != 0) {
        coin = 1;
      } else if ((this.flags & 0x100) != 0) {
        if (!((screen.flagState & 0x2000) == 0)) {
          if (screen.activePlayer != null) screen.activePlayer.downed = false;
          screen.setPlayState(32);
          screen.clearKeys(8192);
        }
      }
      else if (!((screen.flagState & 0x2000) == 0)) {
        type = screen.activePlayer.role + 1;
        if (type >= screen.awayTeam.playerCount) type = 0;
        screen.selectPlayer(this.players[type]);
        screen.clearKeys(130560);
      }
      // selectPlay is forced, so the opponent is notified unless the slot is 14. The three
      // selector keys are then cleared and the screen moves to 4194304 for the home team or
      // 8388608 otherwise, returning before the break.
      if (coin != -1) {
        if (coin == 0) selectPlay(screen.playSelector.getMarkedItem(), true);
        else selectPlay(screen.playSelector.getCursorItem(), true);
        screen.clearKeys(16384);
        screen.clearKeys(32768);
        screen.clearKeys(65536);
        if (this == screen.homeTeam) screen.setPlayState(4194304); else
          screen.setPlayState(8388608);
        screen.tickCount = 1;
        return;
      }break;
    case 16:
      // Any of the flagState bits 0x200 through 0x2000 sends event 10003 to the screen.
      if ((screen.flagState & 0x3E00) != 0) {
        screen.handleEvent(screen, 10003, null, 0);
      }
      break;
    }
  }

  /**
   * The role tests read only slotGroup and need playData. Their ranges overlap: 0-11 spans
   * isForwardRole 0-2, isMidRole 1-6 and isDefRole 7-11, while isBackRole 12-22 spans isKickRole
   * 12-18 and isLineDefRole 16-22, so group 17 passes three tests.
   */
  public final boolean isLineRole(int entityIndex)
  {
    int unitCode;
    return (((unitCode = this.playData.slotGroup[entityIndex]) >= 0) && (unitCode <= 11));
  }

  public final boolean isForwardRole(int entityIndex)
  {
    int unitCode;
    return (((unitCode = this.playData.slotGroup[entityIndex]) >= 0) && (unitCode <= 2));
  }

  public final boolean isMidRole(int entityIndex)
  {
    int unitCode;
    return (((unitCode = this.playData.slotGroup[entityIndex]) >= 1) && (unitCode <= 6));
  }

  public final boolean isDefRole(int entityIndex)
  {
    int unitCode;
    return (((unitCode = this.playData.slotGroup[entityIndex]) >= 7) && (unitCode <= 11));
  }

  public final boolean isBackRole(int entityIndex)
  {
    int unitCode;
    return (((unitCode = this.playData.slotGroup[entityIndex]) >= 12) && (unitCode <= 22));
  }

  public final boolean isLineDefRole(int entityIndex)
  {
    int unitCode;
    return (((unitCode = this.playData.slotGroup[entityIndex]) >= 16) && (unitCode <= 22));
  }

  public final boolean isKickRole(int entityIndex)
  {
    int unitCode;
    return (((unitCode = this.playData.slotGroup[entityIndex]) >= 12) && (unitCode <= 18));
  }

  /**
   * Unlike the range tests, isReturner also matches on slotFlagF.
   */
  public final boolean isReturner(int entityIndex)
  {
    return (this.playData.slotGroup[entityIndex] == 25) || (this.playData.slotGroup[entityIndex] == 26) || (this.playData.slotFlagF[entityIndex] == 25) || (this.playData.slotFlagF[entityIndex] == 26);
  }

  public final int choosePlay(int x, int y, int phase, int count) {
    int i = 0;
    int j = 0;

    int localObject = 0;

    AppNFL2006 app = AppNFL2006.instance;
    PlayScreen screen = (PlayScreen)this.anchor;
    // k is the score margin from this team's side; the nextInt call only advances the random
    // sequence.
    int k = this.score - this.opponent.score;
    app.random.nextInt();
    // Phase 11 keeps the default slot, 12 with flag 0x100 or 27 without, unless it is period 4 or
    // later with playClock at most 28672.
    if (phase == 11) {
      if (screen.period < 4)
        return (this.flags & 0x100) != 0 ? this.playSlots[12] : this.playSlots[27];
      if (screen.playClock > 28672)
        return (this.flags & 0x100) != 0 ? this.playSlots[12] : this.playSlots[27];
      // Without flag 0x100 the margin is taken from the opponent's side. Margins 0 to 20 index
      // playCategoryWeights, and margins -1 to -19 index playCategoryTypes at -k - 1, so -1 reads
      // entry 0. A value of 2 hands the choice to decideRun; anything else keeps the default slot.
      if ((this.flags & 0x100) == 0) k = -k;
      if ((k >= 0) && (k < 21)) {
        localObject = screen.playCategoryWeights[k] == 2 ? 1 : 0;
      } else if ((k - 1 < 0) && (k - 1 > -21)) {
        localObject = screen.playCategoryTypes[(-k - 1)] == 2 ? 1 : 0;
      }
      if (localObject == 0)
        return (this.flags & 0x100) != 0 ? this.playSlots[12] : this.playSlots[27];
      // decideRun returns a play, already drawn from the team's own slots by pickPlay.
      return decideRun();
    }

    if ((this.flags & 0x100) != 0) {
      int rawPos;
      // rawPos measures the ball's y from the end chosen by flag 0x20, in whole units after the
      // shift.
      if ((this.flags & 0x20) != 0)
        rawPos = AppNFL2006.fixedDiv(y - 458752, 26214) >> 12;
      else {
        rawPos = AppNFL2006.fixedDiv(3080192 - y, 26214) >> 12;
      }
      // Late in period 2 or 4, a position of 35 or less takes slot 12, in period 4 only with a
      // lead of 1 to 3; otherwise an air play is drawn.
      if ((screen.period == 2) && (screen.playClock < 40960))
      {
        return rawPos <= 35 ? this.playSlots[12] : pickPlay(true);
      }
      if ((screen.period == 4) && (screen.playClock < 40960))
      {
        return (k <= 3) && (k > 0) && (rawPos <= 35) ? this.playSlots[12] : pickPlay(true);
      }

      // Earlier in period 4, outside phase 4, a leading team draws ground plays and a tied or
      // trailing one draws air plays.
      if ((screen.period == 4) && (screen.playClock < 368640) && (phase != 4)) {
        return this.score > this.opponent.score ? pickPlay(false) : pickPlay(true);
      }
      // In phase 4, a count of at least 4096 or a position of 70 or more takes slot 12 at 35 or
      // less and slot 13 otherwise; with lower values a ground play is drawn.
      if (phase == 4) return (count >= 4096) || (rawPos >= 70) ? rawPos <= 35 ? this.playSlots[12] : this.playSlots[13] : pickPlay(false);

      if (phase == 1) {
        return decideRun();
      }
      // A count above 40960 always draws air, 20480 to 40960 goes to decideRun, above 4096 draws
      // air one time in three, and 4096 or less draws ground.
      if (count > 40960) return pickPlay(true); if ((count >= 20480) && (count <= 40960)) return decideRun(); if (count > 4096) {
        if ((i = AppNFL2006.abs(app.random.nextInt() % 3)) == 2) return pickPlay(true);
        return pickPlay(false);
      }
      return pickPlay(false);
    }

    // Without flag 0x100, an opponent play of category 16 is answered from the mirrored slot:
    // opponent slot 3 gives slot 18, and slots 15 and up are used as they stand.
    if (AppNFL2006.getPlayCategory(this.opponent.currentPlay) == 16) {
      if (this.opponent.playIndex < 15) return this.playSlots[(this.opponent.playIndex + 15)];
      return this.playSlots[this.opponent.playIndex];
    }

    return choosePlayWith(x, y, phase, count, false);
  }

  public final int choosePlayWith(int x, int y, int phase, int count, boolean flag) {
    int localObject = 0;

    // rawPos holds the opponent play's category here, not a position.
    int rawPos = AppNFL2006.getPlayCategory(this.opponent.currentPlay);
    if (flag) {
      if (rawPos == 16) {
        // Position is measured from the end chosen by the opponent's flag 0x20; 35 or less takes
        // slot 27 and more takes slot 28.
        int n = (this.opponent.flags & 0x20) != 0 ? AppNFL2006.fixedDiv(y - 458752, 26214) >> 12 : AppNFL2006.fixedDiv(3080192 - y, 26214) >> 12;

        return n <= 35 ? this.playSlots[27] : this.playSlots[28];
      }
      return rawPos == 32 ? pickPlay(false) : pickPlay(true);
    }

    if (phase == 4) {
      int n = (this.opponent.flags & 0x20) != 0 ? AppNFL2006.fixedDiv(y - 458752, 26214) >> 12 : AppNFL2006.fixedDiv(3080192 - y, 26214) >> 12;

      return n <= 35 ? this.playSlots[27] : this.playSlots[28]; }
    // r is a random value from 0 to 4095, built the same way as chance in event 10001.
    int r = AppNFL2006.abs(AppNFL2006.instance.random.nextInt()) % 100 << 12;
    r /= 100;

    // n is the opponent's total picks in 12-bit fixed point. Below 20480, that is fewer than 5
    // picks, the opponent's ratings decide: ground when rating 2 beats rating 1, air otherwise.
    int n = this.opponent.groundCount + this.opponent.lobCount << 12;
    if (n < 20480) {
      return this.opponent.ratings[2] > this.opponent.ratings[1] ? pickPlay(false) : pickPlay(true);
    }
    int nearGoal = 0;
    // Close to the goal by this team's flag 0x20, a value under 8192, ground is always drawn.
    if ((this.flags & 0x20) != 0) {
      if (AppNFL2006.fixedDiv(y - 458752, 26214) < 8192) nearGoal = 1;
    } else if (AppNFL2006.fixedDiv(3080192 - y, 26214) < 8192) nearGoal = 1;
    if (nearGoal != 0) return pickPlay(false);
    int z;
    // Otherwise ground is drawn with the opponent's ground share as its chance: 6 ground picks out
    // of 10 give a threshold near 2457 of 4096, about 60%.
    if (r < (z = AppNFL2006.fixedDiv(this.opponent.groundCount << 12, n)))
      return pickPlay(false);
    return pickPlay(true);
  }
  public final int pickPlay(boolean isAir) {
    int i = -1;
    AppNFL2006 app = AppNFL2006.instance;
    int n = 0;
    // Draws slots at random until one has category 64 for air or 32 for ground, and counts the
    // pick. The 21st draw is taken whatever its category and counted as lob only if it is 64. The
    // play id in that slot is returned.
    while (i == -1) {
      n++;
      int j = AppNFL2006.abs(app.random.nextInt() % 12);
      if ((this.flags & 0x100) == 0) j += 15;
      if (isAir) {
        if (AppNFL2006.getPlayCategory(this.playSlots[j]) == 64) {
          i = j; this.lobCount += 1; break;
        }
      } else if (AppNFL2006.getPlayCategory(this.playSlots[j]) == 32) {
        i = j; this.groundCount += 1; break;
      }

      if (n > 20) {
        if (AppNFL2006.getPlayCategory(this.playSlots[i = j]) == 64) this.lobCount += 1; else {
          this.groundCount += 1;
        }
      }
    }
    return this.playSlots[i];
  }

  public final void addPlayYards(int yards) {
    // Only categories 32 and 64 are counted, taken from the current play.
    int size = AppNFL2006.getPlayCategory(this.currentPlay);
    if (size == 32) this.groundYards += yards; else
      if (size == 64) this.lobYards += yards;
  }

  /**
   * Turns per-attempt rates from stats columns 3, 5, 6 and 7 over column 4 into a 12-bit fixed score,
   * and returns 0 when column 4 is 0. Each term is capped at 972800 (237.5). The interception term
   * counts against the score, and the four terms together are divided by 6.
   */
  public final int playRating(int index) {
    if (this.stats[index][4] == 0) {
      return 0;
    }

    short attempts = this.stats[index][4];
    short completions = this.stats[index][3];
    short yards = this.stats[index][5];
    short touchdowns = this.stats[index][6];
    short interceptions = this.stats[index][7];

    int completionRate = 0;
    int yardsPerAttempt = 0;
    int touchdownRate = 0;
    int interceptionRate = 0;

    int max = 972800;
    if (attempts != 0) {
      completionRate = (completions * 100 << 12) / attempts;
      yardsPerAttempt = (yards << 12) / attempts;
      touchdownRate = (touchdowns * 100 << 12) / attempts;
      interceptionRate = (interceptions * 100 << 12) / attempts;
    }

    // Only completion rates above 30% (122880) add anything. A 50% rate gives 408000, about 99.6.
    int x = AppNFL2006.fixedMul((completionRate - 122880) * 100, 204);

    if (x > max) x = max;
    if (x < 0) x = 0;

    // Each yard per attempt above 3 (12288) adds 100 points in 12-bit fixed; 8 yards gives 5 *
    // 4096 * 100 * 1024 >> 12 = 512000.
    int y = AppNFL2006.fixedMul((yardsPerAttempt - 12288) * 100, 1024);
    if (y > max) y = max;
    if (y < 0) y = 0;

    // This term has no lower clamp; a 5% touchdown rate gives 20480 * 100 * 819 >> 12 = 409500.
    int z = AppNFL2006.fixedMul(touchdownRate * 100, 819);
    if (z > max) z = max;

    // With no interceptions this term is the full 972800; a 10% rate gives 40960 * 100 * 1024 >>
    // 12 = 1024000, which pushes it below 0 and so to 0.
    int w = max - AppNFL2006.fixedMul(interceptionRate * 100, 1024);
    if (w < 0) w = 0;

    return (x + y + z + w) / 6;
  }

  /**
   * Layout is four ints (flags, ticks, score, packed), then 2 x 10 match ints, then 40 x 10 stat
   * shorts, 896 bytes in all. Returns the offset just past the block.
   */
  public final int writeTo(byte[] data, int off) {
    // Order and sizes must stay matched with readFrom, which walks the same block back from its
    // end.
    AppNFL2006.writeInt(this.flags, data, off + 1); off += 4;
    AppNFL2006.writeInt(this.ticks, data, off + 1); off += 4;
    AppNFL2006.writeInt(this.score, data, off + 1); off += 4;
    AppNFL2006.writeInt(this.packed, data, off + 1); off += 4;

    for (int team = 0; team < 2; team++) {
      for (int stat = 0; stat < 10; stat++) {
        AppNFL2006.writeInt(this.matchStats[team][stat], data, off + 1);
        off += 4;
      }
    }

    for (int player = 0; player < 40; player++) {
      for (int stat = 0; stat < 10; stat++) {
        AppNFL2006.writeShort(this.stats[player][stat], data, off + 1);
        off += 2;
      }
    }
    return off;
  }

  /**
   * Walks backwards from an end offset, reading fields in the reverse of writeTo's order: stats,
   * then matchStats, then packed, score, ticks and flags. Returns the offset where the block
   * starts.
   */
  public final int readFrom(byte[] data, int off)
  {
    for (int i = 39; i >= 0; i--) {
      for (int j = 9; j >= 0; j--) {
        this.stats[i][j] = AppNFL2006.readShort(data, off - 2);
        off -= 2;
      }
    }

    for (int i = 1; i >= 0; i--) {
      for (int j = 9; j >= 0; j--) {
        this.matchStats[i][j] = AppNFL2006.readInt(data, off - 4);
        off -= 4;
      }
    }

    this.packed = AppNFL2006.readInt(data, off - 4); off -= 4;
    // The score goes through addPoints, so it is added onto the current value and also rewrites one
    // byte of the packed value just read. Clear the team first when restoring.
    int _score = AppNFL2006.readInt(data, off - 4); off -= 4; addPoints(_score);
    this.ticks = AppNFL2006.readInt(data, off - 4); off -= 4;
    int _flags = AppNFL2006.readInt(data, off - 4); off -= 4;
    // flags is replaced outright. Flag 0x400 then gives this team flag 0x20 and takes it from the
    // opponent, so opponent must be set before restoring.
    this.flags &= 0;
    this.flags |= _flags;
    if ((this.flags & 0x400) != 0) {
      this.flags |= 32;
      this.opponent.flags &= -33; }
    return off;
  }

  public final void loadKit(int index)
  {
    InputStream iconStream;
    // When the resource cannot be opened nothing changes, and header keeps its previous block.
    if ((iconStream = AppNFL2006.openResource(index)) != null) {
		byte[] data = new byte[60];
		byte[] tmp = new byte[3];
		try {
			// A single read call fills the buffer, so bytes it does not reach stay 0; a failed
			// read or close is ignored.
			iconStream.read(data, 0, 60);
			iconStream.close();
		} catch (Exception ex) {}
		// Flag 0x80 picks the main colors and its absence the alternate set, and both branches
		// write the same offsets.
		if ((this.flags & 0x80) != 0) {
			System.arraycopy(shirtColor, 0, data, 11, 3);
			System.arraycopy(socksColor, 0, data, 17, 3);
			System.arraycopy(shortsColor, 0, data, 20, 3);
			System.arraycopy(socksColor, 0, data, 29, 3);
			System.arraycopy(shortsColor, 0, data, 47, 3);
			System.arraycopy(trimColor, 0, data, 53, 3);
			// Darker shades subtract 64 per component with a floor of 0, and lighter ones add 64
			// with a ceiling of 255. Example: a shorts component of 40 gives 0 at offset 26 and
			// 104 at offset 23; 220 gives 156 and 255.
			for (int i = 0; i < 3; i++) {
				int tmp_int = shortsColor[i];
				tmp_int &= 0xFF;
				if (tmp_int - 64 < 0)
					tmp_int = 0;
				else {
					tmp_int -= 64;
				}
				tmp[i] = ((byte) tmp_int);
				tmp[i] &= 0xFF;
			}

			System.arraycopy(tmp, 0, data, 26, 3);

			for (int i = 0; i < 3; i++) {
				int tmp_int = socksColor[i];
				tmp_int &= 0xFF;
				if (tmp_int - 64 < 0)
					tmp_int = 0;
				else {
					tmp_int -= 64;
				}
				tmp[i] = ((byte) tmp_int);
				tmp[i] &= 0xFF;
			}

			System.arraycopy(tmp, 0, data, 35, 3);

			for (int i = 0; i < 3; i++) {
				int tmp_int = shortsColor[i];
				tmp_int &= 0xFF;
				if (tmp_int + 64 > 255)
					tmp_int = 255;
				else {
					tmp_int += 64;
				}
				tmp[i] = ((byte) tmp_int);
				tmp[i] &= 0xFF;
			}

			System.arraycopy(tmp, 0, data, 23, 3);

			for (int i = 0; i < 3; i++) {
				int tmp_int = socksColor[i];
				tmp_int &= 0xFF;
				if (tmp_int + 64 > 255)
					tmp_int = 255;
				else {
					tmp_int += 64;
				}
				tmp[i] = ((byte) tmp_int);
				tmp[i] &= 0xFF;
			}

			System.arraycopy(tmp, 0, data, 32, 3);

			for (int i = 0; i < 3; i++) {
				int tmp_int = shirtColor[i];
				tmp_int &= 0xFF;
				if (tmp_int + 64 > 255)
					tmp_int = 255;
				else {
					tmp_int += 64;
				}
				tmp[i] = ((byte) tmp_int);
				tmp[i] &= 0xFF;
			}

			System.arraycopy(tmp, 0, data, 14, 3);
		} else {
			System.arraycopy(altShirtColor, 0, data, 11, 3);
			System.arraycopy(altSocksColor, 0, data, 17, 3);
			System.arraycopy(altShortsColor, 0, data, 20, 3);
			System.arraycopy(altSocksColor, 0, data, 29, 3);
			System.arraycopy(altShortsColor, 0, data, 47, 3);
			System.arraycopy(altTrimColor, 0, data, 53, 3);

			// Same shading as the main branch, taken from the alternate colors.
			for (int i = 0; i < 3; i++) {
				int tmp_int = altShortsColor[i];
				tmp_int &= 0xFF;
				if (tmp_int - 64 < 0)
					tmp_int = 0;
				else {
					tmp_int -= 64;
				}
				tmp[i] = ((byte) tmp_int);
				tmp[i] &= 0xFF;
			}

			System.arraycopy(tmp, 0, data, 26, 3);

			for (int i = 0; i < 3; i++) {
				int tmp_int = altSocksColor[i];
				tmp_int &= 0xFF;
				if (tmp_int - 64 < 0)
					tmp_int = 0;
				else {
					tmp_int -= 64;
				}
				tmp[i] = ((byte) tmp_int);
				tmp[i] &= 0xFF;
			}

			System.arraycopy(tmp, 0, data, 35, 3);

			for (int i = 0; i < 3; i++) {
				int tmp_int = altShortsColor[i];
				tmp_int &= 0xFF;
				if (tmp_int + 64 > 255)
					tmp_int = 255;
				else {
					tmp_int += 64;
				}
				tmp[i] = ((byte) tmp_int);
				tmp[i] &= 0xFF;
			}

			System.arraycopy(tmp, 0, data, 23, 3);

			for (int i = 0; i < 3; i++) {
				int tmp_int = altSocksColor[i];
				tmp_int &= 0xFF;
				if (tmp_int + 64 > 255)
					tmp_int = 255;
				else {
					tmp_int += 64;
				}
				tmp[i] = ((byte) tmp_int);
				tmp[i] &= 0xFF;
			}

			System.arraycopy(tmp, 0, data, 32, 3);

			for (int i = 0; i < 3; i++) {
				int tmp_int = altShirtColor[i];
				tmp_int &= 0xFF;
				if (tmp_int + 64 > 255)
					tmp_int = 255;
				else {
					tmp_int += 64;
				}
				tmp[i] = ((byte) tmp_int);
				tmp[i] &= 0xFF;
			}

			System.arraycopy(tmp, 0, data, 14, 3);
		}
		// header refers to this same array, so the checksum bytes written below appear in it as
		// well.
		this.header = data;
		// The checksum is taken only after every color is written, and is stored high byte first
		// in bytes 56 to 59.
		int crc = AppNFL2006.crc32(header, 4, 52);
		data[56] = ((byte) (crc >> 24));
		data[57] = ((byte) (crc >> 16));
		data[58] = ((byte) (crc >> 8));
		data[59] = ((byte) crc);
    }
  }
  private final int decideRun() {
    AppNFL2006 app = AppNFL2006.instance;
    Object localObject = null;
    int run = 0; int pass = 0; int xP = 0;
    // Weighs this team's ratings 2 and 1 against the opponent's 4 and 3. pass is a random value
    // from 0 to 4095, and run becomes the ground threshold on the same scale.
    int total = this.groundCount + this.lobCount;
    int rnd = AppNFL2006.abs(app.random.nextInt());
    pass = rnd % 100 << 12;
    pass /= 100;

    int offense_q = this.ratings[2] - this.opponent.ratings[4];
    int defense_q = this.ratings[1] - this.opponent.ratings[3];

    // Negative margins are folded so both end non-negative. When both are negative, each becomes
    // 100 minus itself; when one is, it is doubled, made positive and added to the other. Example:
    // -5 and 10 become 10 and 20, so run is 10 / 30 of 4096, about 1365.
    if ((offense_q < 0) && (defense_q < 0)) {
      offense_q = 100 - offense_q;
      defense_q = 100 - defense_q;
    } else if (offense_q < 0) {
      offense_q = -offense_q << 1;
      defense_q += offense_q;
    } else if (defense_q < 0) {
      defense_q = -defense_q << 1;
      offense_q += defense_q;
    }

    // When both margins are 0, run stays 0, pass < run never holds, and an air play is drawn.
    if ((offense_q + defense_q << 12) == 0)
      run = offense_q << 12;
    else {
      run = AppNFL2006.fixedDiv(offense_q << 12, offense_q + defense_q << 12);
    }

    // After more than 10 picks, run is averaged with the share of yards gained on the ground; with
    // no yards at all xP stays 0 and pulls run halfway to 0.
    if (total > 10) {
      xP = groundYards + lobYards << 12;
      if (xP != 0) xP = AppNFL2006.fixedDiv(this.groundYards << 12, xP);

      run = run + xP >> 1;
    }

    return pass < run ? pickPlay(false) : pickPlay(true);
  }

  public final void readHeader(byte[] data, int off, int len)
  {
    // The first byte is the length of a leading field that is skipped, and the byte after that
    // field holds the name length. Example: a first byte of 2 puts the name length at off + 3 and
    // the name at off + 4. teamName holds 4 bytes, so the name must be no longer.
    off += data[off] + 1 + 1;
    System.arraycopy(data, off, this.teamName, 0, data[(off - 1)]);
    off += data[(off - 1)];
    System.arraycopy(data, off, this.shirtColor, 0, 3); off += 3;
    System.arraycopy(data, off, this.shortsColor, 0, 3); off += 3;
    System.arraycopy(data, off, this.socksColor, 0, 3); off += 3;
    System.arraycopy(data, off, this.trimColor, 0, 3); off += 3;
    System.arraycopy(data, off, this.numberColor, 0, 3); off += 3;
    System.arraycopy(data, off, this.altShirtColor, 0, 3); off += 3;
    System.arraycopy(data, off, this.altShortsColor, 0, 3); off += 3;
    System.arraycopy(data, off, this.altSocksColor, 0, 3); off += 3;
    System.arraycopy(data, off, this.altTrimColor, 0, 3); off += 3;
    System.arraycopy(data, off, this.altNumberColor, 0, 3); off += 3;
    // A single flag byte, sign-extended, is followed by three skipped bytes and then the 30 play
    // ids.
    this.teamFlags = data[off];
    off++; off++; off++; off++;

    System.arraycopy(data, off, this.playIds, 0, 30);
    // A teamIndex of -1 skips building the kit.
    if (this.teamIndex != -1)
      loadKit(this.teamIndex);
  }

  public final void releasePlayData()
  {
    if (this.playData != null) {
      // extraData rows are cleared only when the Roster lacks flag 16, which computeRatings sets
      // for a non-persistent one. Either way this team drops its reference, while the attribute
      // arrays still point into the Roster.
      if ((this.playData.flags & 0x10) == 0) {
        for (int i = 0; i < 40; i++)
          this.playData.extraData[i] = null;
        this.playData.extraData = ((byte[][])null);
      }
      this.playData = null;
    }
  }

  public final void assignPlayers() {
    for (int i = 0; i < 30; i++) {
      // Runs only once getWeight has set flag 16, needs playData kept by computeRatings, and skips
      // empty slots.
      if (((this.flags & 0x10) == 0) || (this.playSlots[i] == -1))
        continue;
      int type = AppNFL2006.getPlayFormation(this.playSlots[i]);

      for (int j = 0; j < 11; j++) {
        int group = AppNFL2006.getFormationRole(type, j);
        this.playPlayers[i][j] = -1;

        // Takes the first roster entry whose slotGroup equals the position's formation role and
        // that no earlier position of this play uses. If none is found it tries slotFlagF the same
        // way, and finally falls back to entry 0, which may then repeat. Example: two role-3
        // positions with entries 5 and 8 in group 3 get 5 and 8.
        for (int k = 0; k < this.playData.count; k++) {
          if (this.playData.slotGroup[k] != group)
            continue;
          int _n = 0;
          while ((_n < j) && (k != this.playPlayers[i][_n])) 
        	  _n++;
          if (_n == j) {
            this.playPlayers[i][j] = ((byte)k);
            break;
          }
        }
        if (this.playPlayers[i][j] == -1) {
          for (int k = 0; k < this.playData.count; k++) {
            if (this.playData.slotFlagF[k] != group)
              continue;
            int _n = 0;
            while ((_n < j) && (k != this.playPlayers[i][_n])) 
            	_n++;
            if (_n == j) {
              this.playPlayers[i][j] = ((byte)k);
              break;
            }
          }
        }

        if (this.playPlayers[i][j] == -1)
          this.playPlayers[i][j] = 0;
      }
    }
  }

  public final void setPlayOffset(int play) {
    // Play 1 shifts by 0 and each later play by 20 more, so play 3 shifts by 40.
    this.playData.shiftAttributes((play - 1) * 20);
  }

  public final void findNearest(Team team, MovingBody src, MovingBody exclude, FootballPlayer[] nearest, int[] distances) {
     // Only distances are reset, so unfilled places keep the previous entries with distance -1. A
     // candidate needs flag 0x2 and must not be exclude; it goes in ascending order of Manhattan
     // distance, after any equal distance already held, and pushes the fourth entry out. Example:
     // 5, 9, 12 and a new 9 give 5, 9, 9, 12.
     for (int i = 0; i < 4; i++) distances[i] = -1;
 
     for (int i = 0; i < team.playerCount; i++) {
       FootballPlayer p; if (((p = team.players[i]) != exclude) && ((p.flags & 0x2) != 0))
       {
         int dist = AppNFL2006.abs(p.posX - src.posX) + AppNFL2006.abs(p.posY - src.posY);
         int j = 0;
         while ((j < 4) && (
           ((nearest[j] != null) && (distances[j] != -1) && (dist >= distances[j])))) {
           j++;
         }

         if (j < 4) {
           for (int k = 3; k > j; k--) {
             nearest[k] = nearest[(k - 1)];
             distances[k] = distances[(k - 1)];
           }

           nearest[j] = p;
           distances[j] = dist;
         }
       }
     }
  }

  public final int topRated(int count) {
    // Keeps the count highest playScore values in descending order, and a score must strictly beat
    // a held one, so on a tie the earlier entry stays ahead. Returns the entry in place count - 1,
    // so count 3 gives the third best, or -1 when fewer than count entries scored above -1; count
    // must be at least 1.
    int[] byRating = new int[count];
    int[] values = new int[count];
    for (int i = 0; i < count; i++) {
      values[i] = -1;
      byRating[i] = -1;
    }

    for (int i = 0; i < this.playData.count; i++) {
      int score = playScore(i);
      for (int j = 0; j < count; j++) {
        if (score <= values[j]) continue;
        for (int k = count - 2; k >= j; k--) {
          byRating[(k + 1)] = byRating[k];
          values[(k + 1)] = values[k];
        }
        byRating[j] = i;
        values[j] = score;
        break;
      }
    }
    return byRating[(count - 1)]; }

  /**
   * Adds to score rather than setting it. The new total is mirrored into the byte of packed that
   * belongs to the current down: down 1 uses bits 0-7 and down 4 uses bits 24-31.
   */
  public final void addPoints(int points) {
    PlayScreen screen = (PlayScreen)this.anchor;
    this.score += points;
    if (screen.period <= 4) {
      // The period's byte is cleared and the total ORed in, so period 2 with a score of 14 sets
      // bits 8-15 to 14. A total above 255 is not masked, and its upper bits also land in the next
      // period's byte. Periods above 4 change only score and the scoreboard.
      this.packed &= (255 << (screen.period - 1 << 3)^0xFFFFFFFF);
      this.packed |= this.score << (screen.period - 1 << 3);
    }

    if (this.scoreboard != null)
      this.scoreboard.setStringId(this.score);
  }

  public final void clearStats() {
    for (int i = 0; i < 40; i++) {
      for (int j = 0; j < 10; j++) this.stats[i][j] = 0;
    }
    for (int i = 0; i < 10; i++) {
      this.matchStats[0][i] = 0;
      this.matchStats[1][i] = 0;
    }
    // score and packed are zeroed along with the stats, which readFrom expects before it adds the
    // saved score.
    this.score = (this.packed = 0);
  }

  /**
   * Reads this owner's chunk from table 2 of mGameData, where the last chunk runs to
   * mChunkEnds[2]. Sets flag bit 16, which assignPlayers checks, and always returns 100.
   */
  public final int getWeight(int index) {
    AppNFL2006 app = AppNFL2006.instance;

    // Tables are loaded before the offsets are read. Chunk length is the next owner's offset minus
    // this one, so offsets 100 and 160 give a 60-byte chunk.
    app.loadTables();
    int chunkOffset = app.mChunkOffsets[2][this.ownerIndex];
    int frameSize = 0;
    if (this.ownerIndex + 1 >= app.mChunkCounts[2])
      frameSize = app.mChunkEnds[2] - chunkOffset;
    else frameSize = app.mChunkOffsets[2][(this.ownerIndex + 1)] - chunkOffset;
    readHeader(app.mGameData, chunkOffset, frameSize);
    this.flags |= 16;
    return 100;
  }
}
