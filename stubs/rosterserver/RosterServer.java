/*
 * Stand-in for the game's roster update server, for running and testing on this machine (the
 * real server can't be had). It is its own small program, not part of the MIDlet.
 *
 * Usage: java rosterserver.RosterServer <port> <rosterFile> <rosterDate>
 *   port        TCP port to listen on (all interfaces)
 *   rosterFile  the roster to serve, in the same format as the game's built-in roster resource
 *               (byte 3 = 3, big-endian index offset at byte 4 and team count at byte 8)
 *   rosterDate  the date of that roster as a decimal number, in the form the client keeps its
 *               own date (AppNFL2006.mDate): year * 10000 + month * 100 + day. Note that the
 *               client counts the month from 0 (java.util.Calendar) when it sets that date after
 *               a download; its default before any download is 20000101.
 *
 * The client (RosterDownloader) reaches it through the JVM's http.proxyHost/http.proxyPort set to
 * 127.0.0.1:<port>, so requests arrive in proxy form ("GET http://host/path?QUERY HTTP/1.1");
 * plain "GET /path?QUERY" works too. Only the query counts, host and path are ignored.
 *
 * The query is the plaintext encoded by RosterDownloader.encode: each byte XORed with the cyclic
 * key below (a byte equal to its key byte is left as it is), then written as two letters
 * 'A' + (b >> 4) and 'A' + (b & 15), with b a signed byte as in the client. Two requests:
 *   version request: a text of the client's plus its date in decimal. A plaintext that ends in at
 *                    least 8 digits is taken as one, its last 8 digits being the date. Answer:
 *                    5 bytes, byte 4 '1' when rosterDate is later than the asked date (update
 *                    available), '0' otherwise.
 *   roster request:  any other plaintext. Answer: the roster file's bytes.
 * Both answers are 200 with a Content-Length, which the client needs. A query that is not
 * letter pairs gets 400. One line per request goes to stdout.
 */
package rosterserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class RosterServer implements HttpHandler {

    /** The client's query key (RosterDownloader's constructor). */
    private static final byte[] KEY = { 'K', 'E', 'Y', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'R' };

    private final byte[] roster;
    private final long rosterDate;

    RosterServer(byte[] roster, long rosterDate) {
        this.roster = roster;
        this.rosterDate = rosterDate;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java rosterserver.RosterServer <port> <rosterFile> <rosterDate>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        byte[] roster = Files.readAllBytes(Paths.get(args[1]));
        long rosterDate = Long.parseLong(args[2]);
        if (roster.length < 12 || roster[3] != 3) {
            System.out.println("warning: " + args[1] + " has no 3 in byte 3; the client will not store it");
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new RosterServer(roster, rosterDate));
        server.start();
        System.out.println("roster server on port " + port + ": " + args[1] + " (" + roster.length
                + " bytes), roster date " + rosterDate);
    }

    /** Inverse of RosterDownloader.encode; null when the text is not letter pairs. */
    static byte[] decode(String query) {
        if (query == null || query.length() == 0 || query.length() % 2 != 0) {
            return null;
        }
        byte[] plain = new byte[query.length() / 2];
        for (int i = 0; i < plain.length; i++) {
            int high = query.charAt(2 * i) - 'A';
            int low = query.charAt(2 * i + 1) - 'A';
            // high is the signed byte shifted right by 4, so -8..7
            if (high < -8 || high > 7 || low < 0 || low > 15) {
                return null;
            }
            byte c = (byte) (high << 4 | low);
            byte k = KEY[i % KEY.length];
            plain[i] = c == k ? c : (byte) (c ^ k);
        }
        return plain;
    }

    /** Number of decimal digits the plaintext ends in. */
    static int trailingDigits(byte[] plain) {
        int n = 0;
        while (n < plain.length && plain[plain.length - 1 - n] >= '0' && plain[plain.length - 1 - n] <= '9') {
            n++;
        }
        return n;
    }

    /** The plaintext with bytes outside printable ASCII as \xNN, for the log. */
    static String show(byte[] plain) {
        StringBuilder sb = new StringBuilder();
        for (byte b : plain) {
            if (b >= 0x20 && b < 0x7f && b != '\\') {
                sb.append((char) b);
            } else {
                sb.append(String.format("\\x%02x", b & 0xff));
            }
        }
        return sb.toString();
    }

    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestURI().getHost();
        String asked = exchange.getRequestMethod() + " " + (host == null ? "" : host) + exchange.getRequestURI().getRawPath();
        byte[] plain = decode(exchange.getRequestURI().getRawQuery());
        byte[] body;
        String answer;
        if (plain == null) {
            body = null;
            answer = "400, query is not an encoded request";
        } else if (trailingDigits(plain) >= 8) {
            String digits = new String(plain, plain.length - 8, 8, "US-ASCII");
            long date = Long.parseLong(digits);
            boolean newer = rosterDate > date;
            body = new byte[] { 'U', 'P', 'D', ':', (byte) (newer ? '1' : '0') };
            asked += " version request \"" + show(plain) + "\", date " + date;
            answer = (newer ? "update available" : "up to date") + " (roster date " + rosterDate + "), "
                    + body.length + " bytes";
        } else {
            body = roster;
            asked += " roster request \"" + show(plain) + "\"";
            answer = "roster file, " + body.length + " bytes";
        }
        if (body == null) {
            exchange.sendResponseHeaders(400, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
        System.out.println(asked + " -> " + answer);
    }
}
