/*
 * Turns the text data under a data directory into the game's binary resource files and writes each
 * one to an output directory, named by its decimal file number. It also draws placeholder images,
 * animated sprites and fonts, and builds MIDI tunes. run calls the steps in a fixed order. Teams
 * are read before the tables, roster and schedule, which look teams up by short name. The kit
 * palette is built before the player sprite. Art comes before scenes, because scene records
 * resolve @name sprite ids. Every resource passes through put, which checks it against its
 * declared size. Files are held in memory, so a failing step stops the run before write is
 * reached.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds the game's resource files (jar-root files named by number) from the readable data in
 * src/data, and generates the placeholder art and sound.
 *
 * Usage: java src/build/ResourceBuilder.java <dataDir> <outDir>
 *
 * Every resource is named by the low 12 bits of the id the code uses; the upper bits are its
 * declared size, which the loaders use as a one-read buffer size, so each file must not be larger.
 */
public class ResourceBuilder {

	// Declared sizes (id >> 12) of the files whose loaders read exactly that many bytes.
	static final Map<Integer, Integer> DECLARED = new TreeMap<>();
	static {
		// Each id packs a file number into its low 12 bits and a declared byte size into the bits
		// above. For example, 53248001 = 13000 * 4096 + 1, which is file 1 with 13000 bytes.
		// Likewise 262162 = 64 * 4096 + 18, which is file 18 with 64 bytes, enough for the 60-byte
		// PLTE chunk built by buildKit.
		int[] ids = {
			53248001, 76083211, 82268172, // text table, game tables, roster
			811079, 1474563, 2138116, 1400837, 958537, 2580556, 2728010, 1105995, 1843277, 442446,
			294993, 294992, 663631, 2801748, 958536, 368722, 294995, 737366, 737365, 442455,
			2580568, 2285658, 1106009, 958557, 3317851, 1106012, // the 26 preloaded scenes
			6524934, 23621639, 16109576, 2666509, 1904654, 2064399, 2064400, 41254929, 7700499,
			794657, 794658, 659569, 659570, 876569, 1105946, // sprites
			18497630, 1130591, 5222498, 2457697, 577632, 2568291, 5554278, 5222501, 5775460,
			8982631, 2236520, 2125930, 4227177, 3563627, 10752108, 1351789, // music and effects
			262162 // kit palette: a fixed 60-byte read
		};
		// Splits each packed id into its file number (key) and its declared size (value), which
		// put later checks against.
		for (int id : ids)
			DECLARED.put(id & 0xfff, id >> 12);
	}

	/**
	 * Default scene width, used by buildScene when a scene file has no size line.
	 */
	static final int SCREEN_W = 176;

	// Team logos: files 39..70; every family of logo ids (reels, season hub, lists) declares size
	// LOGO_DECL for them, so the scene anchors carry LOGO_DECL minus the family's offset.
	static final int LOGO_FILE = 39;
	/**
	 * Logos are capped at LOGO_DECL - 1024 = 276 bytes, the smallest size any logo family id
	 * declares.
	 */
	static final int LOGO_DECL = 1300;

	/**
	 * Directory the data files and the scenes subdirectory are read from.
	 */
	final Path dataDir;
	final Path outDir;
	/**
	 * Built resources keyed by file number; the TreeMap makes write emit them in ascending order.
	 */
	final Map<Integer, byte[]> files = new TreeMap<>();
	/**
	 * Human-readable description stored by put next to each file.
	 */
	final Map<Integer, String> what = new TreeMap<>();
	/**
	 * Text id to string. The TreeMap lets lastKey give the highest id, which sets where scene
	 * labels start numbering and how many entries the text table has.
	 */
	final TreeMap<Integer, String> texts = new TreeMap<>();
	/**
	 * Cache from a quoted scene label to its text id, so a label repeated across scenes gets one
	 * id.
	 */
	final Map<String, Integer> sceneTextIds = new HashMap<>();
	final Map<String, Integer> spriteIds = new HashMap<>();
	/**
	 * Raw tab-split fields of each team line; the list position is the team number 0..31.
	 */
	final List<String[]> teams = new ArrayList<>();
	/**
	 * Team short name to team number, used by the roster, schedule and game tables.
	 */
	final Map<String, Integer> teamIndex = new HashMap<>();
	/**
	 * Playbook name to its 30 play ids, filled by readTeams and resolved later in buildGameTables,
	 * so playbook lines may come before or after the teams that use them.
	 */
	final Map<String, int[]> playbooks = new HashMap<>();

	ResourceBuilder(Path dataDir, Path outDir) {
		this.dataDir = dataDir;
		this.outDir = outDir;
	}

	/**
	 * Exits with status 2 unless exactly a data directory and an output directory are given.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java ResourceBuilder.java <dataDir> <outDir>");
			System.exit(2);
		}
		new ResourceBuilder(Paths.get(args[0]), Paths.get(args[1])).run();
	}

	/**
	 * The steps share state through the fields, so their order matters. readTeams must precede
	 * everything that uses teamIndex. buildKit must precede buildArt (player clones kitPalette).
	 * buildArt must precede buildScenes (spriteIds).
	 */
	void run() throws IOException {
		readTexts();
		readTeams();
		buildGameTables();
		buildRoster();
		buildSchedule();
		buildField();
		buildKit();
		buildArt();
		buildScenes();
		buildTextTable(); // last: the scenes add their labels to the table
		buildSounds();
		write();
	}

	/**
	 * Rejects a second build of the same file number, and any file larger than its entry in
	 * DECLARED. File numbers without an entry have no size limit.
	 */
	void put(int file, byte[] data, String description) {
		if (files.containsKey(file))
			throw new IllegalStateException("file " + file + " built twice");
		// A null decl means the file has no declared size, so no limit applies.
		Integer decl = DECLARED.get(file);
		if (decl != null && data.length > decl)
			throw new IllegalStateException("file " + file + " (" + description + ") is " + data.length
					+ " bytes, more than its declared " + decl);
		files.put(file, data);
		what.put(file, description);
	}

	void write() throws IOException {
		Files.createDirectories(outDir);
		// Each resource is written under its bare decimal file number, with no extension.
		for (Map.Entry<Integer, byte[]> e : files.entrySet())
			Files.write(outDir.resolve(String.valueOf(e.getKey())), e.getValue());
		System.out.println("ResourceBuilder: wrote " + files.size() + " resource files to " + outDir);
	}

	// ---------------------------------------------------------------------------------------
	// Reading the data files

	List<String> lines(String name) throws IOException {
		// Returns the file's lines minus blank lines and lines starting with "#"; a "#" after
		// leading spaces is kept. Decoding is strict US-ASCII, so a non-ASCII byte makes
		// readAllLines throw.
		List<String> out = new ArrayList<>();
		for (String l : Files.readAllLines(dataDir.resolve(name), StandardCharsets.US_ASCII)) {
			// isBlank also drops lines made only of white space.
			if (l.isBlank() || l.startsWith("#"))
				continue;
			out.add(l);
		}
		return out;
	}

	/**
	 * Returns rather than throws, so callers write "throw bad(...)" and the compiler sees the
	 * branch end.
	 */
	static RuntimeException bad(String where, String line) {
		return new IllegalArgumentException(where + ": cannot read \"" + line + "\"");
	}

	/**
	 * Each line is "id<TAB>text". The text is everything after the first tab; a further tab fails
	 * checkAscii because tab is below 32.
	 */
	void readTexts() throws IOException {
		for (String l : lines("text.txt")) {
			int tab = l.indexOf('\t');
			if (tab < 0)
				throw bad("text.txt", l);
			int id = Integer.parseInt(l.substring(0, tab).trim());
			String t = l.substring(tab + 1);
			// Map.put returns the old value, so a non-null result means the id was already listed.
			if (t.isEmpty() || texts.put(id, t) != null)
				throw bad("text.txt (empty or repeated id)", l);
			checkAscii(t, l);
		}
	}

	/**
	 * Only printable ASCII 32..126 passes; tabs, control characters and anything above 126 are
	 * rejected.
	 */
	static void checkAscii(String t, String where) {
		for (char c : t.toCharArray())
			if (c < 32 || c > 126)
				throw bad("non-ASCII text", where);
	}

	/**
	 * Reads two line shapes: "playbook<TAB>name<TAB>30 ids", and 7-field team lines of number,
	 * short name (at most 3 chars), division, home kit, away kit, playbook name and full name.
	 */
	void readTeams() throws IOException {
		for (String l : lines("teams.txt")) {
			String[] f = l.split("\t");
			if (f[0].equals("playbook")) {
				String[] ids = f[2].trim().split("\\s+");
				int[] pb = new int[ids.length];
				for (int i = 0; i < ids.length; i++)
					pb[i] = Integer.parseInt(ids[i]);
				// The id count is checked only after every id has parsed, so a non-numeric id
				// fails earlier with a NumberFormatException.
				if (pb.length != 30)
					throw bad("teams.txt (a playbook has 30 plays)", l);
				// The second half mirrors the first: slot s + 15 must hold slot s's play id plus
				// 15. For example, slot 0 = 4 forces slot 15 = 19.
				for (int s = 0; s < 15; s++)
					if (pb[s + 15] != pb[s] + 15)
						throw bad("teams.txt (defence slot s+15 must be play id + 15)", l);
				playbooks.put(f[1], pb);
				continue;
			}
			// Team numbers must run 0, 1, 2, ... in file order, because the list index is used as
			// the team number. The length test comes first, so a short line is rejected before any
			// field is parsed.
			if (f.length != 7 || Integer.parseInt(f[0]) != teams.size() || f[1].length() > 3)
				throw bad("teams.txt", l);
			teamIndex.put(f[1], teams.size());
			teams.add(f);
		}
		// 32 teams in 8 divisions of exactly 4. A division outside 0..7 throws from the array
		// index below.
		if (teams.size() != 32)
			throw new IllegalStateException("teams.txt must list 32 teams");
		int[] perDivision = new int[8];
		for (String[] t : teams)
			perDivision[Integer.parseInt(t[2])]++;
		for (int n : perDivision)
			if (n != 4)
				throw new IllegalStateException("teams.txt: each division needs 4 teams");
	}

	/**
	 * Parses "RRGGBB" into three 0..255 components, e.g. "FF8000" gives {255, 128, 0}.
	 */
	static int[] rgb(String hex) {
		int v = Integer.parseInt(hex, 16);
		return new int[] { v >> 16 & 255, v >> 8 & 255, v & 255 };
	}

	// ---------------------------------------------------------------------------------------
	// File 11: formations, plays, teams

	void buildGameTables() throws IOException {
		// Each formation is 33 bytes, stored column by column: the 11 first values, then the 11
		// second values, then the 11 third values. Player 3's triple lands in c[3], c[14] and
		// c[25].
		List<byte[]> formations = new ArrayList<>();
		for (String l : lines("formations.txt")) {
			String[] f = l.split("\t");
			// Formation numbers must count up from 0 in file order, since plays refer to a
			// formation by its list position.
			if (f.length != 13 || Integer.parseInt(f[0]) != formations.size())
				throw bad("formations.txt", l);
			byte[] c = new byte[33];
			for (int p = 0; p < 11; p++) {
				String[] v = f[2 + p].split(",");
				c[p] = (byte)Integer.parseInt(v[0]);
				c[11 + p] = (byte)Integer.parseInt(v[1]);
				c[22 + p] = (byte)Integer.parseInt(v[2]);
			}
			formations.add(c);
		}
		// A play chunk is: formation, 4 key bytes, then per route a point count followed by all x
		// bytes and then all y bytes, then 11 behaviour bytes, a zero byte, and the ASCII name.
		List<byte[]> plays = new ArrayList<>();
		for (String l : lines("plays.txt")) {
			String[] f = l.split("\t");
			if (f.length != 6 || Integer.parseInt(f[0]) != plays.size())
				throw bad("plays.txt", l);
			ByteArrayOutputStream c = new ByteArrayOutputStream();
			int formation = Integer.parseInt(f[2]);
			if (formation >= formations.size())
				throw bad("plays.txt (no such formation)", l);
			// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so every value written
			// this way wraps silently outside 0..255, e.g. -1 becomes 255.
			c.write(formation);
			for (String k : f[3].split(","))
				c.write(Integer.parseInt(k.trim()));
			// The -1 limit keeps trailing empty fields, so the route count is the real number of
			// "|"-separated fields.
			String[] routes = f[4].split("\\|", -1);
			// The key count is checked after the keys are written, but a failure still throws
			// before the chunk is kept.
			if (routes.length != 11 || f[3].split(",").length != 4)
				throw bad("plays.txt (4 keys, 11 routes)", l);
			for (String r : routes) {
				r = r.trim();
				List<int[]> pts = new ArrayList<>();
				// "-" stands for a route with no points, which is written as a single 0 count
				// byte.
				if (!r.equals("-"))
					for (String pt : r.split("\\s+")) {
						String[] v = pt.split(",");
						pts.add(new int[] { Integer.parseInt(v[0]), Integer.parseInt(v[1]) });
					}
				c.write(pts.size());
				for (int[] pt : pts)
					c.write(pt[0]);
				for (int[] pt : pts)
					c.write(pt[1]);
			}
			String[] flags = f[5].split(",");
			if (flags.length != 11)
				throw bad("plays.txt (11 behaviour values)", l);
			for (String fl : flags)
				c.write(Integer.parseInt(fl.trim()));
			c.write(0); // skipped byte
			byte[] name = f[1].getBytes(StandardCharsets.US_ASCII);
			c.write(name, 0, name.length);
			// Each play chunk may hold at most 1020 bytes.
			if (c.size() > 1020)
				throw bad("plays.txt (a play chunk holds at most 1020 bytes)", l);
			plays.add(c.toByteArray());
		}
		// A team chunk is: full name (length capped at 127) with a length prefix, short name with
		// a length prefix, two kits of 5 RGB colours (30 bytes), division, three zero bytes, and
		// the 30 play ids of its playbook.
		List<byte[]> teamChunks = new ArrayList<>();
		for (String[] t : teams) {
			ByteArrayOutputStream c = new ByteArrayOutputStream();
			byte[] full = t[6].getBytes(StandardCharsets.US_ASCII);
			c.write(Math.min(full.length, 127));
			c.write(full, 0, Math.min(full.length, 127));
			byte[] shortName = t[1].getBytes(StandardCharsets.US_ASCII);
			c.write(shortName.length);
			c.write(shortName, 0, shortName.length);
			for (String kit : new String[] { t[3], t[4] }) {
				String[] cols = kit.trim().split("\\s+");
				if (cols.length != 5)
					throw bad("teams.txt (5 kit colours)", kit);
				for (String col : cols)
					for (int v : rgb(col))
						c.write(v);
			}
			c.write(Integer.parseInt(t[2])); // division
			c.write(0);
			c.write(0);
			c.write(0);
			// The playbook is looked up here, after all plays are known, so each of its ids can be
			// checked against the play count.
			int[] pb = playbooks.get(t[5]);
			if (pb == null)
				throw bad("teams.txt (unknown playbook)", t[5]);
			for (int id : pb) {
				if (id < 0 || id >= plays.size())
					throw bad("teams.txt (playbook names a missing play)", t[5]);
				c.write(id);
			}
			teamChunks.add(c.toByteArray());
		}
		// header, three offset indexes, then the chunks of the three tables in order
		int s0 = 20, s1 = s0 + 4 * formations.size(), s2 = s1 + 4 * plays.size(), e2 = s2 + 4 * teamChunks.size();
		// The header is five big-endian ints: 0, then the start of each of the three offset
		// indexes, then where chunk data begins. With 3 formations, 10 plays and 32 teams, these
		// are 20, 32, 72 and 200. Index entries are absolute file offsets.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeInt(out, 0);
		writeInt(out, s0);
		writeInt(out, s1);
		writeInt(out, s2);
		writeInt(out, e2);
		// The first chunk starts right after the last index entry; each chunk's offset is the
		// running sum of the sizes before it.
		int offset = e2;
		for (List<byte[]> table : List.of(formations, plays, teamChunks))
			for (byte[] c : table) {
				writeInt(out, offset);
				offset += c.length;
			}
		// Chunks are written in the same formation, play, team order as the index, so each offset
		// matches its chunk.
		for (List<byte[]> table : List.of(formations, plays, teamChunks))
			for (byte[] c : table)
				out.write(c, 0, c.length);
		put(11, out.toByteArray(), "game tables: " + formations.size() + " formations, " + plays.size()
				+ " plays, " + teamChunks.size() + " teams");
	}

	/**
	 * Big-endian 32-bit write, most significant byte first.
	 */
	static void writeInt(ByteArrayOutputStream o, int v) {
		o.write(v >>> 24);
		o.write(v >>> 16);
		o.write(v >>> 8);
		o.write(v);
	}

	// ---------------------------------------------------------------------------------------
	// File 12: roster

	static final int[] GROUP_SIZES = { 1, 1, 2, 2, 1, 1, 2, 1, 2, 2, 1, 1, 1, 1, 2, 2, 1, 2, 1, 2, 2, 1, 2, 1, 1, 1, 1 };

	/**
	 * Each team gets its own chunk, so roster lines for different teams may be interleaved.
	 * GROUP_SIZES adds up to 38 players per team.
	 */
	void buildRoster() throws IOException {
		List<ByteArrayOutputStream> chunks = new ArrayList<>();
		List<List<Integer>> groupsSeen = new ArrayList<>();
		for (int i = 0; i < 32; i++) {
			chunks.add(new ByteArrayOutputStream());
			groupsSeen.add(new ArrayList<>());
		}
		// Fields are team short name, a byte, group, a byte, 8 hex digits and a name of 1..15
		// printable characters.
		for (String l : lines("roster.txt")) {
			String[] f = l.split("\t");
			// A line without 6 fields is looked up as "?", so it is rejected by the null check
			// below before the missing fields are read.
			Integer team = teamIndex.get(f.length == 6 ? f[0] : "?");
			if (team == null || f[4].length() != 8 || f[5].length() > 15 || f[5].isEmpty())
				throw bad("roster.txt", l);
			checkAscii(f[5], l);
			ByteArrayOutputStream c = chunks.get(team);
			int group = Integer.parseInt(f[2]);
			groupsSeen.get(team).add(group);
			// Player record: two zero bytes, f[1], group, f[3], four bytes from the hex field, a
			// zero byte, then the name with a length prefix.
			c.write(0);
			c.write(0);
			c.write(Integer.parseInt(f[1]));
			c.write(group);
			c.write(Integer.parseInt(f[3]));
			// Two hex digits per byte, e.g. "0A1B2C3D" gives 0x0A 0x1B 0x2C 0x3D.
			for (int b = 0; b < 4; b++)
				c.write(Integer.parseInt(f[4].substring(2 * b, 2 * b + 2), 16));
			c.write(0);
			byte[] name = f[5].getBytes(StandardCharsets.US_ASCII);
			c.write(name.length);
			c.write(name, 0, name.length);
		}
		// The expected sequence repeats group g GROUP_SIZES[g] times (0, 1, 2, 2, 3, 3, 4, ...).
		// An exact list match therefore checks both the count and the order of every team's
		// players.
		List<Integer> expected = new ArrayList<>();
		for (int g = 0; g < GROUP_SIZES.length; g++)
			for (int k = 0; k < GROUP_SIZES[g]; k++)
				expected.add(g);
		for (int t = 0; t < 32; t++)
			if (!groupsSeen.get(t).equals(expected))
				throw new IllegalStateException("roster.txt: team " + teams.get(t)[1]
						+ " must list its 38 players in the group order of the header");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeInt(out, 3); // byte 3 == 3 marks a valid roster
		writeInt(out, 12);
		writeInt(out, 32);
		// Chunks start after the 12-byte header and the 32 four-byte offsets, so at 140.
		int offset = 12 + 4 * 32;
		for (ByteArrayOutputStream c : chunks) {
			writeInt(out, offset);
			// Each chunk is preceded by a one-byte player count, hence the +1. A first chunk of
			// 800 bytes puts the second team at 941.
			offset += 1 + c.size();
		}
		for (int t = 0; t < 32; t++) {
			out.write(groupsSeen.get(t).size());
			byte[] c = chunks.get(t).toByteArray();
			out.write(c, 0, c.length);
		}
		put(12, out.toByteArray(), "roster: 32 teams x 38 players");
	}

	// ---------------------------------------------------------------------------------------
	// File 10: schedule

	void buildSchedule() throws IOException {
		// Each game becomes three bytes: day, first team number, second team number.
		ByteArrayOutputStream recs = new ByteArrayOutputStream();
		// lastDay starts at 1, so the first day must be at least 1, and every later day must be no
		// earlier than the one before it.
		int count = 0, lastDay = 1;
		int[] games = new int[32];
		for (String l : lines("schedule.txt")) {
			String[] f = l.trim().split("\\s+");
			int day = Integer.parseInt(f[0]);
			Integer a = teamIndex.get(f[1]), b = teamIndex.get(f[2]);
			// A team may not play itself, and day must fit in a byte.
			if (f.length != 3 || a == null || b == null || a.equals(b) || day < lastDay || day > 255)
				throw bad("schedule.txt (day >= 1, sorted, two known teams)", l);
			lastDay = day;
			recs.write(day);
			recs.write(a);
			recs.write(b);
			games[a]++;
			games[b]++;
			count++;
		}
		// With exactly 16 games for each of 32 teams, the file always holds 256 games: a 4-byte
		// count and 768 record bytes.
		for (int t = 0; t < 32; t++)
			if (games[t] != 16)
				throw new IllegalStateException("schedule.txt: " + teams.get(t)[1] + " plays " + games[t] + " games, not 16");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeInt(out, count);
		byte[] r = recs.toByteArray();
		out.write(r, 0, r.length);
		put(10, out.toByteArray(), "schedule: " + count + " games");
	}

	// ---------------------------------------------------------------------------------------
	// Files 112 (TileLayer map) and 111 (tile sheet)

	void buildField() throws IOException {
		Map<Character, int[]> kinds = new LinkedHashMap<>(); // char -> tile, attribute
		Map<Integer, int[]> tileLook = new TreeMap<>(); // tile -> colour, line
		List<String> rows = new ArrayList<>();
		// "tile" lines define a map character with its tile number, attribute, hex colour and an
		// optional "top" line; "map" lines give the rows.
		for (String l : lines("field.txt")) {
			String[] f = l.split("\t");
			if (f[0].equals("tile") && f.length == 6) {
				int tile = Integer.parseInt(f[2]);
				kinds.put(f[1].charAt(0), new int[] { tile, Integer.parseInt(f[3]) });
				// Tile numbers must be 1..N with no gaps, because the palette and sheet index them
				// as tile - 1.
				tileLook.put(tile, new int[] { Integer.parseInt(f[4], 16), f[5].equals("top") ? 1 : 0 });
			} else if (f[0].equals("map") && f.length == 2)
				rows.add(f[1]);
			else
				throw bad("field.txt", l);
		}
		// The first row sets the width that every other row must match; at least one map row is
		// required.
		int w = rows.get(0).length(), h = rows.size();
		byte[] tiles = new byte[w * h], attrs = new byte[w * h];
		for (int y = 0; y < h; y++) {
			if (rows.get(y).length() != w)
				throw bad("field.txt (rows of equal length)", rows.get(y));
			for (int x = 0; x < w; x++) {
				int[] k = kinds.get(rows.get(y).charAt(x));
				if (k == null)
					throw bad("field.txt (unknown cell)", rows.get(y));
				tiles[y * w + x] = (byte)k[0];
				attrs[y * w + x] = (byte)k[1];
			}
		}
		// The palette holds one colour per tile plus a final light colour at index tileCount, used
		// for the top lines.
		int tileCount = tileLook.size();
		// tile sheet: a strip of 16x16 tiles, tile t at x = 16 (t - 1)
		int[] pal = new int[tileCount + 1];
		for (Map.Entry<Integer, int[]> e : tileLook.entrySet())
			pal[e.getKey() - 1] = e.getValue()[0];
		pal[tileCount] = 0xF0F0F0;
		// With 3 tiles, the sheet is 48 x 16 with a 4-colour palette, so it is encoded at 2 bits
		// per pixel.
		Img sheet = new Img(16 * tileCount, 16);
		for (Map.Entry<Integer, int[]> e : tileLook.entrySet()) {
			int t = e.getKey() - 1;
			sheet.fill(16 * t, 0, 16, 16, t);
			// Tiles marked "top" get a one-pixel line of the extra colour across their first row.
			if (e.getValue()[1] == 1)
				sheet.fill(16 * t, 0, 16, 1, tileCount);
		}
		put(111, plainPng(sheet, pal), "field tile sheet, " + tileCount + " tiles");

		String name = "stadium field A";
		// The map data, apart from its length prefix, is little-endian: sheet size, tile size 16 x
		// 16, a zero, the origin, 8 zero bytes, the padded name, then the map dimensions and
		// layers.
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		le16(d, sheet.w);
		le16(d, sheet.h);
		d.write(16);
		d.write(16);
		le16(d, 0);
		le16(d, 0); // origin x
		le16(d, 0); // origin y
		for (int i = 0; i < 8; i++)
			d.write(0);
		byte[] nb = name.getBytes(StandardCharsets.US_ASCII);
		d.write(nb, 0, nb.length);
		// Leaves at least two zero bytes after the name and rounds up to a multiple of 4. The
		// 15-byte name gets a 20-byte field, i.e. 5 zero bytes.
		int nameField = (nb.length + 2 + 3) & ~3;
		for (int i = nb.length; i < nameField; i++)
			d.write(0);
		le16(d, 0);
		le16(d, w); // tile columns (not used)
		le16(d, w);
		le16(d, h);
		for (int i = 0; i < 12; i++)
			d.write(0);
		// Three w*h layers in order: tile numbers, an all-zero layer, attributes. Each is padded
		// with zero bytes to a multiple of 4.
		for (byte[] layer : new byte[][] { tiles, new byte[w * h], attrs }) {
			d.write(layer, 0, layer.length);
			for (int i = layer.length; (i & 3) != 0; i++)
				d.write(0);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The little-endian length prefix counts its own 4 bytes.
		int total = 4 + d.size();
		out.write(total);
		out.write(total >> 8);
		out.write(total >> 16);
		out.write(total >> 24);
		byte[] body = d.toByteArray();
		out.write(body, 0, body.length);
		put(112, out.toByteArray(), "field map " + w + " x " + h + " tiles");
	}

	/**
	 * Little-endian 16-bit write, low byte first.
	 */
	static void le16(ByteArrayOutputStream o, int v) {
		o.write(v);
		o.write(v >> 8);
	}

	// ---------------------------------------------------------------------------------------
	// File 18: the kit palette template (a complete 16-entry PLTE chunk)

	int[] kitPalette;

	/**
	 * kit.txt must list indexes 0..15, in order, each with a hex colour. The result is kept in
	 * kitPalette for the player sprite.
	 */
	void buildKit() throws IOException {
		kitPalette = new int[16];
		int n = 0;
		for (String l : lines("kit.txt")) {
			String[] f = l.split("\t");
			int i = Integer.parseInt(f[0]);
			// n++ counts lines as they are read, so a gap, a repeat or an index above 15 is
			// rejected at once.
			if (i != n++ || i > 15)
				throw bad("kit.txt", l);
			kitPalette[i] = Integer.parseInt(f[1], 16);
		}
		if (n != 16)
			throw new IllegalStateException("kit.txt needs 16 colours");
		// 16 RGB triples are 48 bytes; with its length, type and CRC the chunk is 60 bytes.
		byte[] plte = new byte[48];
		for (int i = 0; i < 16; i++) {
			plte[3 * i] = (byte)(kitPalette[i] >> 16);
			plte[3 * i + 1] = (byte)(kitPalette[i] >> 8);
			plte[3 * i + 2] = (byte)kitPalette[i];
		}
		put(18, chunk("PLTE", plte), "kit palette template (PLTE chunk)");
	}

	// ---------------------------------------------------------------------------------------
	// Images and sprites

	/** An indexed image. */
	static final class Img {
		/**
		 * Width and height in pixels.
		 */
		final int w, h;
		/**
		 * One palette index per pixel, row by row: pixel (x, y) is px[y * w + x].
		 */
		final byte[] px;

		Img(int w, int h) {
			this.w = w;
			this.h = h;
			px = new byte[w * h];
		}

		/**
		 * Pixels outside the image are skipped, so shapes may overhang the edges. Returns this so
		 * fills can be chained.
		 */
		Img fill(int x, int y, int fw, int fh, int c) {
			for (int j = y; j < y + fh; j++)
				for (int i = x; i < x + fw; i++)
					if (i >= 0 && j >= 0 && i < w && j < h)
						px[j * w + i] = (byte)c;
			return this;
		}

		static Img solid(int w, int h, int c) {
			return new Img(w, h).fill(0, 0, w, h, c);
		}
	}

	/** A frame: an image and its hotspot (the point placed at the sprite position). */
	record Frame(Img img, int hx, int hy) {}

	/**
	 * Frames shown in turn at the given rate byte; the rate is written unchanged into the mANM
	 * chunk.
	 */
	record Anim(int rate, List<Frame> frames) {}

	/** An AnimatedSprite: a PNG with one mANM chunk and one IDAT per image. */
	static final class Sprite {
		/**
		 * RGB colours in index order; the length also picks the bit depth unless bitDepth is set.
		 */
		int[] palette;
		/**
		 * Set by the constructor; a value of 0 or more adds a tRNS chunk.
		 */
		int transparent = 0; // palette index drawn transparent, -1 = none
		/**
		 * 0 means the depth is derived from the palette size.
		 */
		int bitDepth;
		/**
		 * Written as bytes 5 and 6 of the mANM header; font uses them for glyph spacing.
		 */
		int alignX, alignY;
		final List<Anim> anims = new ArrayList<>();

		/**
		 * The palette array is kept as given, not copied.
		 */
		Sprite(int transparent, int... palette) {
			this.palette = palette;
			this.transparent = transparent;
		}

		/**
		 * Appends one animation to the end of the list and returns this for chaining.
		 */
		Sprite anim(int rate, Frame... frames) {
			anims.add(new Anim(rate, List.of(frames)));
			return this;
		}

		byte[] encode() {
			// Frames are numbered across all animations in order. An animation's start byte is the
			// index of its first frame in this flattened list.
			List<Frame> frames = new ArrayList<>();
			for (Anim a : anims)
				frames.addAll(a.frames);
			int a = anims.size(), f = frames.size();
			// The animation count and every frame index must fit in a byte. 128 frames is the
			// stated maximum.
			if (a > 255 || f > 128)
				throw new IllegalStateException("sprite too large");
			// images are numbered in order of first use, the order their IDAT chunks must follow
			List<Img> images = new ArrayList<>();
			// Img does not override equals, so only the very same Img object is shared. Two
			// look-alike images get separate IDAT chunks.
			int[] imageOf = new int[f];
			for (int i = 0; i < f; i++) {
				Img img = frames.get(i).img;
				int k = images.indexOf(img);
				if (k < 0) {
					k = images.size();
					images.add(img);
				}
				imageOf[i] = k;
			}
			// mANM header: 0, first image width and height, animation count, 1, alignX, alignY, 0.
			// Then per animation its frame count, start frame and rate; then per frame its image
			// index, width, height, hotspot x and hotspot y.
			ByteArrayOutputStream m = new ByteArrayOutputStream();
			// IHDR takes the first image's size. The other images keep their own sizes in the
			// per-frame width and height bytes.
			Img first = images.get(0);
			m.write(0);
			m.write(first.w);
			m.write(first.h);
			m.write(a);
			m.write(1); // one hotspot layer
			m.write(alignX);
			m.write(alignY);
			m.write(0);
			for (Anim an : anims)
				m.write(an.frames.size());
			int start = 0;
			for (Anim an : anims) {
				m.write(start);
				start += an.frames.size();
			}
			for (Anim an : anims)
				m.write(an.rate);
			for (int i = 0; i < f; i++)
				m.write(imageOf[i]);
			for (Frame fr : frames)
				m.write(check8(fr.img.w));
			for (Frame fr : frames)
				m.write(check8(fr.img.h));
			// Hotspots are single bytes, so a negative value wraps, e.g. -12 is written as 244.
			for (Frame fr : frames)
				m.write(fr.hx);
			for (Frame fr : frames)
				m.write(fr.hy);
			// The player, for example, has 16 colours and an explicit depth of 4; a 3-colour
			// palette is encoded at 2 bits.
			int depth = bitDepth != 0 ? bitDepth : depthFor(palette.length);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(PNG_SIG, 0, 8);
			writeChunk(out, "IHDR", ihdr(first.w, first.h, depth));
			writeChunk(out, "PLTE", plte(palette));
			// A transparent value of -1 leaves out tRNS, so every colour is drawn opaque.
			if (transparent >= 0)
				writeChunk(out, "tRNS", trns(transparent));
			writeChunk(out, "mANM", m.toByteArray());
			for (Img img : images)
				writeChunk(out, "IDAT", idat(img, depth));
			writeChunk(out, "IEND", new byte[0]);
			// The per-image bound adds the signature (8), the IHDR chunk (25), the PLTE chunk (12
			// + 3 per colour), 13 (a one-entry tRNS chunk), the compressed image, and 24 for the
			// IDAT framing plus IEND. The mANM chunk is not counted.
			byte[] bytes = out.toByteArray();
			// every rebuilt frame (prefix + one IDAT + IEND) must fit the loader's 4096-byte buffer
			if (bytes.length > 4096)
				for (Img img : images)
					if (8 + 25 + 12 + 3 * palette.length + 13 + idat(img, depth).length + 24 > 4096)
						throw new IllegalStateException("sprite frame too large");
			return bytes;
		}

		/**
		 * Frame width and height are stored in one byte each, so they must be 1..255.
		 */
		static int check8(int v) {
			if (v < 1 || v > 255)
				throw new IllegalStateException("frame size " + v);
			return v;
		}
	}

	/**
	 * The standard 8-byte PNG signature.
	 */
	static final byte[] PNG_SIG = { (byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10 };

	/**
	 * Smallest PNG bit depth that can index the colours: 2 gives 1, 3 or 4 give 2, 5..16 give 4,
	 * and more give 8.
	 */
	static int depthFor(int colours) {
		return colours <= 2 ? 1 : colours <= 4 ? 2 : colours <= 16 ? 4 : 8;
	}

	/**
	 * 13-byte PNG IHDR: 32-bit width and height (the top two bytes are always 0, so at most
	 * 65535), the bit depth, colour type 3 (indexed), and zero compression, filter and interlace.
	 */
	static byte[] ihdr(int w, int h, int depth) {
		return new byte[] { 0, 0, (byte)(w >> 8), (byte)w, 0, 0, (byte)(h >> 8), (byte)h, (byte)depth, 3, 0, 0, 0 };
	}

	static byte[] plte(int[] palette) {
		byte[] p = new byte[3 * palette.length];
		for (int i = 0; i < palette.length; i++) {
			p[3 * i] = (byte)(palette[i] >> 16);
			p[3 * i + 1] = (byte)(palette[i] >> 8);
			p[3 * i + 2] = (byte)palette[i];
		}
		return p;
	}

	/**
	 * The transparent index gets alpha 0, and every index before it gets 255. Under PNG rules,
	 * indexes past the table stay opaque. transparent = 2 gives {255, 255, 0}.
	 */
	static byte[] trns(int transparent) {
		byte[] t = new byte[transparent + 1];
		for (int i = 0; i < transparent; i++)
			t[i] = (byte)255;
		return t;
	}

	/**
	 * Packs each row most significant bits first after a filter byte of 0, then zlib-compresses
	 * the whole block as PNG IDAT data needs.
	 */
	static byte[] idat(Img img, int depth) {
		// A 10-pixel row at 4 bits needs (40 + 7) / 8 = 5 bytes.
		int rowBytes = (img.w * depth + 7) / 8;
		byte[] raw = new byte[img.h * (1 + rowBytes)];
		for (int y = 0; y < img.h; y++)
			for (int x = 0; x < img.w; x++) {
				int v = img.px[y * img.w + x] & 255;
				int bit = x * depth;
				// Pixel x = 3 at depth 4 starts at bit 12, so it goes into row byte 1 shifted by 8
				// - 4 - 4 = 0, the low nibble.
				raw[y * (1 + rowBytes) + 1 + bit / 8] |= (byte)(v << (8 - depth - bit % 8));
			}
		// Deflater's default zlib wrapper is the stream format PNG expects.
		Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
		d.setInput(raw);
		d.finish();
		// The output buffer is the raw size plus 64, and deflate is called once into it.
		byte[] buf = new byte[raw.length + 64];
		int n = d.deflate(buf);
		d.end();
		byte[] z = new byte[n];
		System.arraycopy(buf, 0, z, 0, n);
		return z;
	}

	/**
	 * A single complete chunk as standalone bytes, used where a file is just one chunk.
	 */
	static byte[] chunk(String type, byte[] data) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		writeChunk(o, type, data);
		return o.toByteArray();
	}

	/**
	 * PNG chunk layout: 4-byte length, 4-byte type, data, and a CRC-32 computed over the type and
	 * the data together.
	 */
	static void writeChunk(ByteArrayOutputStream o, String type, byte[] data) {
		writeInt(o, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		o.write(t, 0, 4);
		o.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(o, (int)crc.getValue());
	}

	/** A plain PNG (no animation chunk) for images loaded with Image.createImage. */
	static byte[] plainPng(Img img, int[] palette) {
		// No tRNS or mANM chunk is written, so every palette colour is opaque and the file is a
		// plain still image.
		int depth = depthFor(palette.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(PNG_SIG, 0, 8);
		writeChunk(out, "IHDR", ihdr(img.w, img.h, depth));
		writeChunk(out, "PLTE", plte(palette));
		writeChunk(out, "IDAT", idat(img, depth));
		writeChunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	/** One animation of one frame, the whole image, with the given hotspot. */
	static Sprite single(Img img, int hx, int hy, int... palette) {
		// Index 0 is transparent, so the first palette colour is never drawn.
		return new Sprite(0, palette).anim(10, new Frame(img, hx, hy));
	}

	/**
	 * Row widths grow linearly to the full width at the base. For w = 9, h = 5, pointing up: row 0
	 * is the single pixel at x = 4, and row 4 covers x = 0..8. Max(1, h - 1) avoids division by
	 * zero when h = 1.
	 */
	static Img triangle(int w, int h, boolean pointUp) {
		Img t = new Img(w, h);
		for (int y = 0; y < h; y++) {
			int row = pointUp ? y : h - 1 - y;
			int half = row * (w / 2) / Math.max(1, h - 1);
			t.fill(w / 2 - half, y, 2 * half + 1, 1, 1);
		}
		return t;
	}

	/**
	 * Swaps x and y, turning the up triangle into one pointing left and the down triangle into one
	 * pointing right.
	 */
	static Img transpose(Img src) {
		Img t = new Img(src.h, src.w);
		for (int y = 0; y < src.h; y++)
			for (int x = 0; x < src.w; x++)
				t.px[x * t.w + y] = src.px[y * src.w + x];
		return t;
	}

	/**
	 * Encodes the sprite and stores it under its file number.
	 */
	void sprite(int file, Sprite s, String description) {
		put(file, s.encode(), description);
	}

	/** A sprite that scene files refer to as @name; its id carries its real size. */
	void sceneSprite(String name, int file, Sprite s, String description) {
		// The id carries the encoded length as its size, so the declared size equals the file
		// size. A 200-byte file 2 gets 200 * 4096 + 2 = 819202.
		byte[] b = s.encode();
		put(file, b, description);
		spriteIds.put(name, (b.length << 12) | file);
	}

	void buildArt() {
		// fonts: one glyph per character code 0-127 (animation c = frame c), a flat box per glyph
		put(8, font(4, 8, 3).encode(), "small font (128 box glyphs, line height 8)");
		put(7, font(6, 11, 4).encode(), "large font (128 box glyphs, line height 11)");

		// ball (and the dialog spinner): 3 height groups x 8 directions
		Sprite ball = new Sprite(0, 0, 0x8B4A1C, 0xF0F0F0);
		// Each height group reuses one image for all 8 directions, so the sprite holds only 3 IDAT
		// chunks.
		for (int g = 0; g < 3; g++) {
			Img b = Img.solid(4 + g, 3 + g, 1);
			b.fill(1, (3 + g) / 2, 2 + g, 1, 2);
			for (int d = 0; d < 8; d++)
				ball.anim(10, new Frame(b, (4 + g) / 2, (3 + g) / 2));
		}
		sprite(6, ball, "ball / spinner sprite, 24 animations");

		// markers: 0 arrow over the ball carrier, 1 kick landing spot / player marker, 2 arrow (red)
		Sprite markers = new Sprite(0, 0, 0xFFE040, 0xFF3030);
		// A separate red copy, with index 1 pixels doubled to index 2 (red) and index 0 left
		// transparent.
		Img arrow = triangle(7, 4, false);
		Img arrowRed = triangle(7, 4, false);
		for (int i = 0; i < arrowRed.px.length; i++)
			arrowRed.px[i] *= 2;
		// A yellow 7x7 square with a transparent 3x3 hole in the middle.
		Img spot = new Img(7, 7).fill(0, 0, 7, 7, 1).fill(2, 2, 3, 3, 0);
		markers.anim(10, new Frame(arrow, 3, 14)).anim(10, new Frame(spot, 3, 3)).anim(10, new Frame(arrowRed, 3, 14));
		sprite(13, markers, "markers: ball arrow, landing spot, arrow");

		// receiver indicators: frames 0-2 = open, covered, tightly covered
		int[][] shapes = { { 15, 0 }, { 14, 1 }, { 16, 2 } };
		// Each pair is {file, style}: 15 solid, 14 with a hollow centre, 16 with the corners cut
		// out. Every file holds one animation per colour index 1..3.
		for (int[] s : shapes) {
			Sprite ind = new Sprite(0, 0, 0x30E040, 0xFFE040, 0xFF3030);
			for (int c = 1; c <= 3; c++) {
				Img img = Img.solid(7, 7, c);
				if (s[1] == 1)
					img.fill(2, 2, 3, 3, 0);
				if (s[1] == 2)
					img.fill(0, 0, 2, 2, 0).fill(5, 0, 2, 2, 0).fill(0, 5, 2, 2, 0).fill(5, 5, 2, 2, 0);
				ind.anim(10, new Frame(img, 3, 3));
			}
			sprite(s[0], ind, "receiver indicator, 3 animations");
		}

		sprite(17, player(), "player sprite, 56 animations, 16-colour palette");

		// goal posts: frame width = goal width (40 px), hotspot at the foot of the post
		Img posts = new Img(40, 32).fill(0, 0, 2, 28, 1).fill(38, 0, 2, 28, 1).fill(0, 26, 40, 2, 1).fill(19, 28, 2, 4, 1);
		// Both animations use the same image with the hotspot at the bottom centre, (20, 31).
		Sprite goal = new Sprite(0, 0, 0xFFE040).anim(10, new Frame(posts, 20, 31)).anim(10, new Frame(posts, 20, 31));
		sprite(19, goal, "goal posts, 2 animations, 40 px wide");

		// scroll hints (also the ScrollController arrows): up, down, left, right
		sprite(33, single(triangle(9, 5, true), 4, 2, 0, 0xF0F0F0), "scroll hint: up arrow");
		// Arrows share one two-colour palette, so each encodes at 1 bit per pixel.
		sprite(34, single(triangle(9, 5, false), 4, 2, 0, 0xF0F0F0), "scroll hint: down arrow");
		sprite(113, single(transpose(triangle(9, 5, true)), 2, 4, 0, 0xF0F0F0), "scroll hint: left arrow");
		sprite(114, single(transpose(triangle(9, 5, false)), 2, 4, 0, 0xF0F0F0), "scroll hint: right arrow");

		// 25 and 26: images with no visible user in the code (ClockPanel's bar images are the
		// likely ones); valid as plain images and as one-frame sprites
		Sprite bar26 = new Sprite(-1, 0x101830).anim(10, new Frame(Img.solid(64, 20, 0), 0, 0));
		// transparent -1 leaves out tRNS, and one colour gives 1-bit pixels, all index 0.
		sprite(26, bar26, "dark bar 64x20 (PNG + mANM)");
		Sprite bar25 = new Sprite(-1, 0x182040).anim(10, new Frame(Img.solid(64, 20, 0), 0, 0));
		sprite(25, bar25, "dark bar 64x20 (PNG + mANM)");

		// team logos: a square in the team's shirt colour with a trim-coloured border
		for (int t = 0; t < 32; t++) {
			// The logo takes the home kit's first colour for the inner square (index 0) and its
			// fourth colour for the 3-pixel border (index 1).
			String[] home = teams.get(t)[3].trim().split("\\s+");
			Img logo = Img.solid(32, 32, 1).fill(3, 3, 26, 26, 0);
			Sprite s = new Sprite(-1, Integer.parseInt(home[0], 16), Integer.parseInt(home[3], 16));
			s.anim(10, new Frame(logo, 0, 0));
			byte[] b = s.encode();
			// Files 39..70 each must stay within 276 bytes.
			if (b.length > LOGO_DECL - 1024)
				throw new IllegalStateException("logo too large");
			put(LOGO_FILE + t, b, "logo of team " + t + " " + teams.get(t)[1]);
		}
		// The three family ids all name file 39 with sizes 276, 1236 and 1044. The reel id is 276
		// * 4096 + 39 = 1130535.
		spriteIds.put("logo_reel", ((LOGO_DECL - 1024) << 12) | LOGO_FILE);
		spriteIds.put("logo_battle", ((LOGO_DECL - 64) << 12) | LOGO_FILE);
		spriteIds.put("logo_list", ((LOGO_DECL - 256) << 12) | LOGO_FILE);

		// sprites named by the scene files
		sceneSprite("menubar", 2, single(Img.solid(150, 12, 1), 75, 6, 0, 0x2850A0), "menu cursor bar 150x12");
		// Scene sprites pack their real encoded length, so a later change to their art changes
		// their ids too.
		sceneSprite("dialogbar", 24, single(Img.solid(124, 10, 1), 62, 5, 0, 0x2850A0), "dialog cursor bar 124x10");
		sceneSprite("bar", 27, single(Img.solid(60, 6, 1), 0, 3, 0, 0x303030), "rating bar frame 60x6");
		sceneSprite("mark", 28, single(Img.solid(6, 6, 1), 3, 3, 0, 0xFFE040), "play list marker 6x6");
		sceneSprite("reelup", 30, single(triangle(9, 5, true), -12, 5, 0, 0xF0F0F0), "team reel up arrow");
		sceneSprite("reeldown", 31, single(triangle(9, 5, false), -12, 0, 0, 0xF0F0F0), "team reel down arrow");
		// The up and down scroll arrows are also given scene names, with ids built from their
		// actual encoded sizes.
		spriteIds.put("up", (files.get(33).length << 12) | 33);
		spriteIds.put("down", (files.get(34).length << 12) | 34);

		// plain images
		put(9, plainPng(Img.solid(8, 8, 0), new int[] { 0xFFD800 }), "penalty flag 8x8");
		// Every splash and picture is one solid colour with a one-colour palette, so each is
		// encoded at 1 bit per pixel.
		put(20, plainPng(Img.solid(160, 80, 0), new int[] { 0x203070 }), "splash 1, 160x80");
		put(21, plainPng(Img.solid(160, 80, 0), new int[] { 0x702020 }), "splash 2, 160x80");
		put(23, plainPng(Img.solid(160, 80, 0), new int[] { 0x206030 }), "splash 3, 160x80");
		put(22, plainPng(Img.solid(160, 80, 0), new int[] { 0x303060 }), "splash 4, 160x80");
		put(38, plainPng(Img.solid(96, 48, 0), new int[] { 0x2E8B3A }), "loading picture 96x48");
	}

	/** A font: 128 animations of one frame each, frame c = character c, flat boxes. */
	static Sprite font(int w, int h, int space) {
		// Glyph images: tall fills all but the top row, low starts at 3/8 of the height, dot is a
		// narrow bottom bar, dash is a thin middle bar.
		Img tall = new Img(w, h).fill(0, 1, w, h - 1, 1);
		Img low = new Img(w, h).fill(0, h * 3 / 8, w, h - h * 3 / 8, 1);
		// For the 4-pixel small font, w / 3 gives a 1-pixel-wide dot; the fill is clipped to that
		// width.
		Img dot = new Img(Math.max(1, w / 3), h).fill(0, h - 2, w, 2, 1);
		Img dash = new Img(w - 1, h).fill(0, h / 2, w, Math.max(1, h / 8), 1);
		Sprite s = new Sprite(0, 0, 0xF8F8F8);
		s.alignX = 1;
		// alignY carries the font's space argument: 3 for the small font, 4 for the large one.
		s.alignY = space;
		for (int c = 0; c < 128; c++) {
			Img img = tall;
			// String.indexOf(int) looks up character code c. Codes in none of the lists, including
			// space and control codes, get the tall box.
			if ("acegmnopqrsuvwxyz".indexOf(c) >= 0)
				img = low;
			else if (".,:;!'\"`|".indexOf(c) >= 0)
				img = dot;
			else if ("-_=~+".indexOf(c) >= 0)
				img = dash;
			// The hotspot (0, h) puts each glyph's bottom-left corner on the drawing position.
			s.anim(10, new Frame(img, 0, h));
		}
		return s;
	}

	/** The player: 7 groups of 8 directions, drawn in the kit palette (file 18). */
	Sprite player() {
		// Cloned so the sprite's palette array is separate from kitPalette.
		int[] pal = kitPalette.clone();
		Img stand = figure(false, false);
		Img run = figure(true, false);
		Img arms = figure(false, true);
		Img down = new Img(16, 10);
		// The lying figure, 16 x 10, uses the same kit palette indexes as figure.
		down.fill(0, 3, 3, 4, 15).fill(3, 2, 6, 6, 1).fill(9, 3, 3, 4, 4).fill(12, 3, 3, 4, 3).fill(15, 3, 1, 4, 14);
		Sprite s = new Sprite(0, pal);
		// Forced to 4 bits to match the 16-entry kit palette.
		s.bitDepth = 4;
		Frame st = new Frame(stand, 5, 15), rn = new Frame(run, 5, 15), ar = new Frame(arms, 5, 15), dn = new Frame(down, 8, 8);
		// Each group adds 8 animations, one per direction, giving 56 in all from 104 frames. All
		// directions share the same four images.
		for (int d = 0; d < 8; d++)
			s.anim(10, st); // 0-7 stand
		for (int d = 0; d < 8; d++)
			s.anim(8, rn, st); // 8-15 run (rate must not be 0)
		for (int d = 0; d < 8; d++)
			s.anim(4, st, dn); // 16-23 tackled / dive
		for (int d = 0; d < 8; d++)
			s.anim(2, dn, dn); // 24-31 on the ground
		for (int d = 0; d < 8; d++)
			s.anim(5, ar, ar); // 32-39 catch
		for (int d = 0; d < 8; d++)
			s.anim(5, ar, st); // 40-47 pass
		for (int d = 0; d < 8; d++)
			s.anim(5, ar, st); // 48-55 throw follow-through
		return s;
	}

	static Img figure(boolean running, boolean armsUp) {
		// Pixel values are kit palette indexes, so team colours can replace entries of that
		// palette without changing the pixels.
		Img f = new Img(10, 16);
		f.fill(3, 0, 4, 4, 15); // helmet (trim colour)
		f.fill(4, 2, 2, 2, 10); // face
		f.fill(2, 4, 6, 6, 1); // shirt
		// Index 2 marks the top row of the shirt.
		f.fill(2, 4, 6, 1, 2);
		if (armsUp)
			f.fill(0, 1, 2, 4, 1).fill(8, 1, 2, 4, 1);
		else
			f.fill(0, 5, 2, 4, 1).fill(8, 5, 2, 4, 1);
		f.fill(2, 10, 6, 3, 4); // shorts
		if (running)
			f.fill(1, 13, 2, 2, 3).fill(7, 13, 2, 2, 3).fill(0, 15, 3, 1, 14).fill(7, 15, 3, 1, 14);
		else
			f.fill(2, 13, 2, 2, 3).fill(6, 13, 2, 2, 3).fill(2, 15, 2, 1, 14).fill(6, 15, 2, 1, 14);
		return f;
	}

	// ---------------------------------------------------------------------------------------
	// Scene ("level") files

	int nextSceneText, firstSceneText;

	void buildScenes() throws IOException {
		// Scene labels get ids just above the highest text.txt id, so they never collide with
		// listed texts.
		nextSceneText = firstSceneText = texts.lastKey() + 1;
		List<Path> sceneFiles = new ArrayList<>();
		try (var s = Files.list(dataDir.resolve("scenes"))) {
			// Sorted file names give a fixed processing order, so new label ids come out the same
			// on every run.
			s.filter(p -> p.toString().endsWith(".txt")).sorted().forEach(sceneFiles::add);
		}
		for (Path p : sceneFiles)
			buildScene(p);
		// The 26 preloaded scene ids listed in DECLARED; each file number must have been produced
		// by one of the scene files.
		for (int id : new int[] { 811079, 1474563, 2138116, 1400837, 958537, 2580556, 2728010, 1105995, 1843277,
				442446, 294993, 294992, 663631, 2801748, 958536, 368722, 294995, 737366, 737365, 442455, 2580568,
				2285658, 1106009, 958557, 3317851, 1106012 })
			if (!files.containsKey(id & 0xfff))
				throw new IllegalStateException("no scene file for preloaded scene " + id);
	}

	/**
	 * "scene" gives the packed id (size << 12 | file). "background", "centre" and "size" set
	 * header values, and every other non-empty line becomes an 18-byte record.
	 */
	void buildScene(Path p) throws IOException {
		// An id of -1 means no scene line has been seen; it is checked after the loop.
		int id = -1, bg = 0, cx = 88, cy = 110, w = SCREEN_W, h = 220;
		List<byte[]> records = new ArrayList<>();
		for (String raw : Files.readAllLines(p, StandardCharsets.US_ASCII)) {
			List<String> f = tokens(raw);
			if (f.isEmpty())
				continue;
			String where = p.getFileName() + ": " + raw;
			switch (f.get(0)) {
				case "scene" -> id = Integer.parseInt(f.get(1));
				case "background" -> bg = Integer.parseInt(f.get(1));
				case "centre" -> {
					cx = Integer.parseInt(f.get(1));
					cy = Integer.parseInt(f.get(2));
				}
				case "size" -> {
					w = Integer.parseInt(f.get(1));
					h = Integer.parseInt(f.get(2));
				}
				default -> records.add(sceneRecord(f, where));
			}
		}
		if (id < 0)
			throw bad(p.toString(), "scene line missing");
		// The 18-byte header and 18-byte records must fit the declared size. Scene 811079 = 198 *
		// 4096 + 71 allows (198 - 18) / 18 = 10 records.
		int max = ((id >> 12) - 18) / 18;
		if (records.size() > max)
			throw new IllegalStateException(p + ": " + records.size() + " records, at most " + max + " fit");
		// Header: two zero bytes, background as a 32-bit int, a zero, cx, cy, a zero, width,
		// height, five zeros, and the record count.
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0);
		o.write(0);
		writeInt(o, bg);
		o.write(0);
		o.write(cx);
		o.write(cy);
		o.write(0);
		o.write(w);
		o.write(h);
		for (int i = 0; i < 5; i++)
			o.write(0);
		o.write(records.size());
		for (byte[] r : records)
			o.write(r, 0, r.length);
		// Two scene files with the same id fail in put as "built twice".
		String name = p.getFileName().toString().replace(".txt", "");
		put(id & 0xfff, o.toByteArray(), "scene " + id + " (" + name + "), " + records.size() + " records");
	}

	/** type kind id x y z w h target background align */
	byte[] sceneRecord(List<String> f, String where) {
		// The 11 fields are type, kind, ref, x, y, z, w, h, target, background and align.
		if (f.size() != 11)
			throw bad("scene record needs 11 fields", where);
		int type = Integer.parseInt(f.get(0));
		int kind = switch (f.get(1)) {
			case "anim" -> 2;
			case "text" -> 3;
			case "input" -> 4;
			case "box" -> 5;
			default -> throw bad("kind is anim, text, input or box", where);
		};
		String ref = f.get(2);
		// ref "-" gives 0. "@name" gives a packed sprite id. A quoted label gives a text id.
		// Anything else is a literal number, which for non-anim kinds must be 0 or below, or an
		// existing text id.
		int id;
		if (ref.equals("-"))
			id = 0;
		else if (ref.startsWith("@")) {
			Integer s = spriteIds.get(ref.substring(1));
			if (s == null)
				throw bad("unknown sprite", where);
			id = s;
		} else if (ref.startsWith("\"")) {
			String t = ref.substring(1, ref.length() - 1);
			checkAscii(t, where);
			// A label first reuses any text with identical content; otherwise it takes the next
			// free id and is added to texts, so buildTextTable includes it.
			id = sceneTextIds.computeIfAbsent(t, k -> {
				for (Map.Entry<Integer, String> e : texts.entrySet())
					if (e.getValue().equals(k))
						return e.getKey(); // the same text already has an id
				int n = nextSceneText++;
				texts.put(n, k);
				return n;
			});
		} else {
			id = Integer.parseInt(ref);
			if (kind != 2 && id > 0 && !texts.containsKey(id))
				throw bad("text id not in text.txt", where);
		}
		// Only text-like kinds may have no reference.
		if (kind == 2 && id == 0)
			throw bad("an anim record needs a sprite", where);
		int x = num(f.get(3)), y = num(f.get(4)), z = num(f.get(5)), w = num(f.get(6)), h = num(f.get(7));
		int target = num(f.get(8));
		// Background is an RGB hex colour, or "-" for 0.
		int bg = f.get(9).equals("-") ? 0 : Integer.parseInt(f.get(9), 16);
		String al = f.get(10);
		int align = 0;
		if (!al.equals("-")) {
			// Column L/C/R maps to 0..2 in the low nibble, and row T/M/B to 0..2 shifted left by
			// 4. "CB" gives 1 | 0x20 = 0x21. A letter not found yields -1, which makes the whole
			// value negative.
			align = "LCR".indexOf(al.charAt(0)) | "TMB".indexOf(al.charAt(1)) << 4;
			if (al.length() != 2 || align < 0)
				throw bad("align is e.g. LT, CM, RB or -", where);
		}
		// z is stored as a signed byte; x and y as unsigned bytes.
		if (x < 0 || x > 255 || y < 0 || y > 255 || w > 255 || h > 255 || z < -128 || z > 127)
			throw bad("position and size are bytes", where);
		// Record layout: type as 16 bits, id as 32 bits, kind, x, y, z, w, h, target as 16 bits,
		// background as 24-bit RGB, align.
		byte[] r = new byte[18];
		r[0] = (byte)(type >> 8);
		r[1] = (byte)type;
		r[2] = (byte)(id >> 24);
		r[3] = (byte)(id >> 16);
		r[4] = (byte)(id >> 8);
		r[5] = (byte)id;
		r[6] = (byte)kind;
		r[7] = (byte)x;
		r[8] = (byte)y;
		r[9] = (byte)z;
		r[10] = (byte)w;
		r[11] = (byte)h;
		r[12] = (byte)(target >> 8);
		r[13] = (byte)target;
		r[14] = (byte)(bg >> 16);
		r[15] = (byte)(bg >> 8);
		r[16] = (byte)bg;
		r[17] = (byte)align;
		return r;
	}

	/**
	 * "-" stands for 0 in every numeric scene field.
	 */
	static int num(String s) {
		return s.equals("-") ? 0 : Integer.parseInt(s);
	}

	/** Splits on white space; "quoted strings" stay one token; "#" starts a comment. */
	static List<String> tokens(String line) {
		// Quoted tokens keep their quotes, which sceneRecord strips. A quote or "#" inside a bare
		// token is just part of that token. For example, text "Hi there" 5 splits into text, "Hi
		// there" and 5.
		List<String> out = new ArrayList<>();
		int i = 0, n = line.length();
		while (i < n) {
			char c = line.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '#') {
				break;
			} else if (c == '"') {
				// The token ends at the next quote, so a label cannot itself contain a quote.
				int e = line.indexOf('"', i + 1);
				if (e < 0)
					throw bad("unclosed quote", line);
				out.add(line.substring(i, e + 1));
				i = e + 1;
			} else {
				int e = i;
				while (e < n && !Character.isWhitespace(line.charAt(e)))
					e++;
				out.add(line.substring(i, e));
				i = e;
			}
		}
		return out;
	}

	// ---------------------------------------------------------------------------------------
	// File 1: text table

	void buildTextTable() {
		int last = texts.lastKey();
		int entries = last + 2; // one offset per string plus the end offset
		ByteArrayOutputStream strings = new ByteArrayOutputStream();
		// After a 3-byte header (0 and a 16-bit entry count) come 16-bit absolute offsets. String
		// i runs from offsets[i] to offsets[i + 1], with no separators. For ids 0..9 there are 11
		// entries, so the strings start at 3 + 22 = 25.
		int base = 3 + 2 * entries;
		int[] offsets = new int[entries];
		for (int i = 0; i <= last; i++) {
			offsets[i] = base + strings.size();
			// Ids not listed are filled with "-", so every offset stays in order.
			byte[] b = texts.getOrDefault(i, "-").getBytes(StandardCharsets.US_ASCII);
			strings.write(b, 0, b.length);
		}
		offsets[last + 1] = base + strings.size();
		// Only the end offset needs checking, because all earlier offsets are smaller.
		if (offsets[last + 1] >= 32768)
			throw new IllegalStateException("text table too large for 16-bit offsets");
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0);
		o.write(entries >> 8);
		o.write(entries);
		for (int off : offsets) {
			o.write(off >> 8);
			o.write(off);
		}
		byte[] s = strings.toByteArray();
		o.write(s, 0, s.length);
		put(1, o.toByteArray(), "text table, ids 0-" + last + " (scene labels from " + firstSceneText + ")");
	}

	// ---------------------------------------------------------------------------------------
	// Sounds: standard MIDI files, each padded (with a text event) to its declared size

	void buildSounds() {
		// title music: a short fanfare, looped by the game
		int[][] tune = { { 60, 1 }, { 64, 1 }, { 67, 1 }, { 72, 2 }, { 67, 1 }, { 72, 3 }, { 0, 1 },
				{ 62, 1 }, { 65, 1 }, { 69, 1 }, { 74, 2 }, { 69, 1 }, { 74, 3 }, { 0, 1 },
				{ 64, 1 }, { 67, 1 }, { 72, 1 }, { 76, 2 }, { 74, 1 }, { 72, 4 }, { 0, 2 } };
		// Notes are {key, length in eighths} with key 0 as a rest, played on channel 0 at 120
		// beats per minute.
		put(94, midi(94, 0, 56, tune, 120), "title music (MIDI)");
		// Each row is {file, channel, program, notes, description}; every effect plays at 180
		// beats per minute.
		Object[][] effects = {
			{ 95, 0, 115, new int[][] { { 84, 1 } }, "ball caught" },
			{ 98, 0, 122, new int[][] { { 60, 6 } }, "crowd cheer" },
			{ 97, 0, 122, new int[][] { { 55, 4 } }, "crowd" },
			{ 96, 0, 121, new int[][] { { 72, 1 } }, "ball thrown" },
			{ 99, 0, 122, new int[][] { { 50, 4 } }, "crowd" },
			{ 102, 0, 56, new int[][] { { 67, 1 }, { 72, 2 } }, "horn" },
			{ 101, 0, 122, new int[][] { { 62, 6 } }, "crowd" },
			{ 100, 0, 56, new int[][] { { 72, 1 }, { 67, 2 } }, "horn" },
			{ 103, 0, 56, new int[][] { { 60, 1 }, { 64, 1 }, { 67, 1 }, { 72, 3 } }, "score fanfare" },
			{ 104, 0, 118, new int[][] { { 48, 1 } }, "thud" },
			{ 106, 0, 118, new int[][] { { 45, 1 } }, "thud" },
			{ 105, 0, 118, new int[][] { { 40, 1 } }, "tackle" },
			{ 107, 0, 118, new int[][] { { 43, 1 } }, "tackle" },
			{ 108, 0, 56, new int[][] { { 72, 1 }, { 76, 1 }, { 79, 2 } }, "kick fanfare" },
			{ 109, 0, 78, new int[][] { { 96, 2 } }, "whistle" } };
		for (Object[] e : effects) {
			int file = (Integer)e[0];
			put(file, midi(file, (Integer)e[1], (Integer)e[2], (int[][])e[3], 180), "sound effect: " + e[4] + " (MIDI)");
		}
	}

	/** notes: {key (0 = rest), length in eighths}. */
	static byte[] midi(int file, int channel, int program, int[][] notes, int bpm) {
		ByteArrayOutputStream ev = new ByteArrayOutputStream();
		// Microseconds per quarter note: 120 bpm gives 500000.
		int tempo = 60000000 / bpm;
		ev.write(0);
		// A tempo meta event and a program change, both at delta time 0.
		ev.write(0xFF);
		ev.write(0x51);
		ev.write(3);
		ev.write(tempo >> 16);
		ev.write(tempo >> 8);
		ev.write(tempo);
		ev.write(0);
		ev.write(0xC0 | channel);
		ev.write(program);
		int rest = 0;
		for (int[] n : notes) {
			// At 96 ticks per quarter note, one eighth is 48 ticks.
			int len = n[1] * 48; // 96 ticks a quarter note
			if (n[0] == 0) {
				rest += len;
				continue;
			}
			// The delta before each note-on carries any rests collected since the last note; each
			// note-on has velocity 100 and each note-off velocity 64.
			vlq(ev, rest);
			ev.write(0x90 | channel);
			ev.write(n[0]);
			ev.write(100);
			vlq(ev, len);
			ev.write(0x80 | channel);
			ev.write(n[0]);
			ev.write(64);
			rest = 0;
		}
		// A trailing rest becomes the delta before end of track, so it still adds to the file's
		// playing time.
		int end = rest;
		byte[] body = ev.toByteArray();
		// The declared size of this file number comes from DECLARED.
		int declared = DECLARED.get(file);
		// header 14 + track header 8 + body + padding text event + end of track (vlq(end) FF 2F 00)
		int endSize = vlqSize(end) + 3;
		// room is what is left for the padding text event. If the body alone overflows, room is
		// negative, nothing is padded, and put rejects the file.
		int room = declared - 14 - 8 - body.length - endSize;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(body, 0, body.length);
		// text event: 00 FF 01 len text, sized so the file is exactly the declared size
		int len = room - 3;
		// Takes the largest text length whose event (3 bytes + length VLQ + text) fits in room.
		// With room 150, 147 and 146 are too big and 145 fits exactly. With room 132 the result is
		// 127 and the file ends one byte short.
		while (len > 0 && 3 + vlqSize(len) + len > room)
			len--;
		if (len > 0) {
			o.write(0);
			o.write(0xFF);
			o.write(0x01);
			vlq(o, len);
			// The padding text is this phrase repeated and cut to len bytes.
			byte[] pad = "Pocket Football sound. ".getBytes(StandardCharsets.US_ASCII);
			for (int i = 0; i < len; i++)
				o.write(pad[i % pad.length]);
		}
		vlq(o, end);
		o.write(0xFF);
		o.write(0x2F);
		o.write(0);
		byte[] track = o.toByteArray();
		// MIDI header: "MThd", length 6, format 0, one track, 96 ticks per quarter note; then
		// "MTrk", the track length and the track.
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write('M');
		f.write('T');
		f.write('h');
		f.write('d');
		writeInt(f, 6);
		f.write(0);
		f.write(0); // format 0
		f.write(0);
		f.write(1); // one track
		f.write(0);
		f.write(96); // ticks per quarter note
		f.write('M');
		f.write('T');
		f.write('r');
		f.write('k');
		writeInt(f, track.length);
		f.write(track, 0, track.length);
		return f.toByteArray();
	}

	/**
	 * Number of 7-bit groups: 127 needs 1 byte, 128 and 480 need 2.
	 */
	static int vlqSize(int v) {
		int n = 1;
		while ((v >>= 7) != 0)
			n++;
		return n;
	}

	/**
	 * Big-endian 7-bit groups, with the high bit set on every byte but the last. 480 becomes 0x83
	 * 0x60, and 288 becomes 0x82 0x20.
	 */
	static void vlq(ByteArrayOutputStream o, int v) {
		for (int shift = 7 * (vlqSize(v) - 1); shift > 0; shift -= 7)
			o.write(0x80 | (v >> shift) & 0x7F);
		o.write(v & 0x7F);
	}
}
