/*
 * Stand-in for the game's online account and leaderboard server, for running and testing on this
 * machine (the real server is not available). It speaks the protocol of zentario.GpsLocationClient
 * and ServerRequestThread and keeps its accounts and leaderboard rows in memory only.
 *
 * Command line:
 *   java -cp <classes> gameserver.GameServer <port>
 * It listens on 127.0.0.1:<port>. The client has fixed host names on port 8080, so run the emulator
 * JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>; the requests then arrive in proxy
 * form (POST http://<host>:8080/zentario/router). Any host is accepted; the path must be
 * /zentario/router. Test: curl -x http://127.0.0.1:<port> -d 'rgn,...' http://<host>:8080/zentario/router
 *
 * Requests (POST body, comma separated, sent as the client builds them):
 *   rgn,<gameName>,<gameKey>,<user>,<password>,<register true|false>,<accessCode>
 *     0,<msg>,<alias>,<tag>,<port>,<key>   signed in (a new name creates the account)
 *     1,<name>,<name>,<name>               register asked for a name that is taken: free names
 *     2,<msg>                              wrong password or bad request
 *   uln,<read true|false>,<gameName>,<port^tag>,<alias>,#v0#..#v49,<offset>,<count>,<h>,-1,<nick>,false,h
 *     upload (false): 0,<msg>,<newTag>,<newPort>,ok           the account's row becomes nick + v0..v49
 *     read (true):    0,<msg>,<newTag>,<newPort>,<row>,<row>... rows "nick#v0#..#v49", at most 20,
 *                     sorted descending by slot h-1
 *     2,<msg> session or alias not valid (log in again); 3,<msg> no rows to show
 * Replies are HTTP 200 with Content-Length, ISO-8859-1, no trailing newline. One line per request
 * goes to stdout. The game name is the game's own text, so it is logged only by its length.
 */
package gameserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class GameServer implements HttpHandler
{
	static final String PATH = "/zentario/router";
	static final int SLOTS = 50;
	static final int MAX_ROWS = 20;
	static final String CHARSET = "ISO-8859-1";

	static final class Account
	{
		String name;
		String password;
		String alias;
		int tag;
		int port;
		// Uploaded row: nick and the 50 slot values; null until the first upload.
		String nick;
		int[] values;
		long uploadSeq;
	}

	// Accounts by lower-cased user name (the client lower-cases it in its login cache too).
	private final Map<String, Account> byName = new HashMap<String, Account>();
	private final Map<String, Account> byAlias = new HashMap<String, Account>();
	private final SecureRandom random = new SecureRandom();
	private int nextAlias = 1001;
	private long nextUpload = 1;

	public static void main(String[] args) throws Exception
	{
		if(args.length != 1)
		{
			System.err.println("usage: java gameserver.GameServer <port>");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		server.createContext("/", new GameServer());
		server.start();
		System.out.println("game server stand-in listening on 127.0.0.1:" + port + ", path " + PATH);
	}

	public void handle(HttpExchange ex) throws IOException
	{
		String method = ex.getRequestMethod();
		URI uri = ex.getRequestURI();
		String body = new String(readAll(ex.getRequestBody()), CHARSET);
		String[] reply;
		int status = 200;

		if(!PATH.equals(uri.getPath()))
		{
			status = 404;
			reply = new String[] { "not found", "-" };
		}
		else if(!"POST".equals(method))
		{
			status = 405;
			reply = new String[] { "only POST", "-" };
		}
		else
		{
			synchronized(this)
			{
				reply = dispatch(body);
			}
		}

		byte[] out = reply[0].getBytes(CHARSET);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();

		String shown = reply[0].length() > 120 ? reply[0].substring(0, 120) + "...(" + reply[0].length() + " chars)" : reply[0];
		System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + method + " " + uri
			+ " " + reply[1] + " -> " + status + " " + shown);
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while((n = in.read(b)) != -1)
			buf.write(b, 0, n);
		in.close();
		return buf.toByteArray();
	}

	/** Returns { reply body, log summary of the request }. */
	String[] dispatch(String body)
	{
		String[] t = body.split(",", -1);
		if(t[0].equals("rgn"))
			return logIn(t);
		if(t[0].equals("uln"))
			return exchangeScores(t);
		return new String[] { error(2, "Unknown request"), "unknown request (" + body.length() + " chars)" };
	}

	// rgn,<gameName>,<gameKey>,<user>,<password>,<true|false>,<accessCode>
	// Read from the end so that a comma inside the game name cannot shift the other fields.
	String[] logIn(String[] t)
	{
		int n = t.length;
		if(n < 7)
			return new String[] { error(2, "Bad request"), "rgn with " + n + " fields" };
		String gameName = join(t, 1, n - 6);
		String gameKey = t[n - 5];
		String user = t[n - 4];
		String password = t[n - 3];
		String mode = t[n - 2];
		boolean reg = mode.equals("true");
		String log = "rgn " + (reg ? "register" : "login") + " user=" + user + " game=" + gameName.length() + "ch";

		if(!mode.equals("true") && !mode.equals("false"))
			return new String[] { error(2, "Bad request"), log + " bad flag" };
		if(user.length() == 0 || password.length() == 0)
			return new String[] { error(2, "Enter a user name and password"), log + " empty field" };
		if(!safe(user))
			return new String[] { error(2, "The user name may not hold : | or $"), log + " bad name" };

		String key = user.toLowerCase(Locale.ROOT);
		Account a = byName.get(key);
		if(a != null && reg)
		{
			List<String> names = suggest(user);
			StringBuilder sb = new StringBuilder("1");
			for(String s : names)
				sb.append(',').append(s);
			return new String[] { sb.toString(), log + " name taken" };
		}
		if(a != null && !a.password.equals(password))
			return new String[] { error(2, "Wrong password for " + user), log + " wrong password" };

		String note = " signed in";
		if(a == null)
		{
			a = new Account();
			a.name = user;
			a.password = password;
			a.alias = "u" + (nextAlias++);
			byName.put(key, a);
			byAlias.put(a.alias, a);
			note = " new account";
		}
		newSession(a);
		// The key token is stored by the client in its login cache; it is optional there.
		String reply = "0,Welcome " + a.name + "," + a.alias + "," + a.tag + "," + a.port;
		if(gameKey.length() > 0 && safe(gameKey))
			reply = reply + "," + gameKey;
		return new String[] { reply, log + note + " alias=" + a.alias };
	}

	// uln,<read>,<gameName>,<port^tag>,<alias>,<#v0..#v49>,<offset>,<count>,<h>,<dt>,<nick>,<x>,<ns>
	String[] exchangeScores(String[] t)
	{
		int n = t.length;
		if(n < 13)
			return new String[] { error(2, "Bad request"), "uln with " + n + " fields" };
		String on = t[1];
		String gameName = join(t, 2, n - 11);
		String session = t[n - 10];
		String alias = t[n - 9];
		String slots = t[n - 8];
		String offset = t[n - 7];
		String count = t[n - 6];
		String h = t[n - 5];
		String nick = t[n - 3];
		boolean read = on.equals("true");
		String log = "uln " + (read ? "read" : "upload") + " alias=" + alias + " h=" + h + " game=" + gameName.length() + "ch";

		if(!on.equals("true") && !on.equals("false"))
			return new String[] { error(2, "Bad request"), log + " bad flag" };
		Account a = byAlias.get(alias);
		if(a == null)
			return new String[] { error(2, "Please Register/Login"), log + " unknown alias" };
		int xor;
		try
		{
			xor = Integer.parseInt(session);
		}
		catch(NumberFormatException e)
		{
			return new String[] { error(2, "Please Register/Login"), log + " bad session" };
		}
		if(xor != (a.port ^ a.tag))
			return new String[] { error(2, "Session expired. Please Login"), log + " session mismatch" };

		if(!read)
		{
			int[] values = parseSlots(slots);
			if(values == null)
				return new String[] { error(2, "Bad score data"), log + " bad slots" };
			a.nick = clean(nick);
			a.values = values;
			a.uploadSeq = nextUpload++;
			newSession(a);
			return new String[] { "0,Score saved," + a.tag + "," + a.port + ",ok", log + " nick=" + a.nick + " stored" };
		}

		int sortSlot;
		int from;
		int max;
		try
		{
			sortSlot = Integer.parseInt(h) - 1;
			from = Integer.parseInt(offset);
			max = Integer.parseInt(count);
		}
		catch(NumberFormatException e)
		{
			return new String[] { error(2, "Bad request"), log + " bad numbers" };
		}
		if(sortSlot < 0 || sortSlot >= SLOTS)
			return new String[] { error(2, "Unknown leaderboard"), log + " bad category" };
		if(from < 0)
			from = 0;
		if(max <= 0 || max > MAX_ROWS)
			max = MAX_ROWS;

		List<Account> rows = new ArrayList<Account>();
		for(Account r : byName.values())
			if(r.values != null)
				rows.add(r);
		final int k = sortSlot;
		Collections.sort(rows, new Comparator<Account>()
		{
			public int compare(Account x, Account y)
			{
				if(x.values[k] != y.values[k])
					return x.values[k] > y.values[k] ? -1 : 1;
				return x.uploadSeq < y.uploadSeq ? -1 : (x.uploadSeq > y.uploadSeq ? 1 : 0);
			}
		});
		if(from >= rows.size())
			return new String[] { error(3, "No scores yet"), log + " " + rows.size() + " rows, none to show" };
		rows = rows.subList(from, Math.min(rows.size(), from + max));

		newSession(a);
		StringBuilder sb = new StringBuilder();
		sb.append("0,Leaderboard,").append(a.tag).append(',').append(a.port);
		for(Account r : rows)
		{
			sb.append(',').append(r.nick);
			for(int i = 0; i < SLOTS; i++)
				sb.append('#').append(r.values[i]);
		}
		return new String[] { sb.toString(), log + " sent " + rows.size() + " rows by slot " + sortSlot };
	}

	// The client sends "#v0#v1...#v49".
	static int[] parseSlots(String s)
	{
		if(!s.startsWith("#"))
			return null;
		String[] p = s.substring(1).split("#", -1);
		if(p.length != SLOTS)
			return null;
		int[] v = new int[SLOTS];
		try
		{
			for(int i = 0; i < SLOTS; i++)
				v[i] = Integer.parseInt(p[i]);
		}
		catch(NumberFormatException e)
		{
			return null;
		}
		return v;
	}

	// Fresh session values; the client echoes port XOR tag in its next uln. Both must be decimal ints.
	void newSession(Account a)
	{
		a.tag = 1 + random.nextInt(999999);
		a.port = 1024 + random.nextInt(64511);
	}

	// A few free names derived from a taken one, each 4 to 10 characters (the register form's limits).
	List<String> suggest(String name)
	{
		List<String> out = new ArrayList<String>();
		String base = name.toLowerCase(Locale.ROOT);
		for(int i = 1; out.size() < 3 && i < 100000; i++)
		{
			String num = Integer.toString(i);
			String stem = base.length() + num.length() > 10 ? base.substring(0, 10 - num.length()) : base;
			String cand = stem + num;
			if(cand.length() >= 4 && !byName.containsKey(cand) && !out.contains(cand))
				out.add(cand);
		}
		return out;
	}

	// A nick is shown as the row name, which ends at the first ',', ':' or '#'.
	static String clean(String s)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			sb.append(c == ',' || c == ':' || c == '#' || c < ' ' ? '_' : c);
		}
		return sb.toString();
	}

	// Values the client keeps in its login cache must not hold its separators.
	static boolean safe(String s)
	{
		return s.indexOf(':') < 0 && s.indexOf('|') < 0 && s.indexOf('$') < 0 && s.indexOf(',') < 0;
	}

	static String join(String[] t, int from, int to)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = from; i <= to; i++)
		{
			if(i > from)
				sb.append(',');
			sb.append(t[i]);
		}
		return sb.toString();
	}

	// Error form: a code other than 0 and 1, then the message the client shows (a bare code
	// shows the error with no text).
	static String error(int code, String message)
	{
		return code + "," + message;
	}
}
