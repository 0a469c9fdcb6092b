import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import zentario.GpsLocationClient;

/**
 * The account form's length checks, the requests the game builds and how it reads each kind of
 * reply, against a server that records the requests and sends the replies given here.
 */
public class OnlineRulesTest {

    static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    static volatile String reply;
    static volatile long delay;

    static String nextRequest() throws Exception {
        String body = requests.poll(10, TimeUnit.SECONDS);
        assertTrue("no request", body != null);
        return body;
    }

    static void setField(LineupMenu form, String name, String value) throws Exception {
        Field f = LineupMenu.class.getDeclaredField(name);
        f.setAccessible(true);
        ((WrappedText) f.get(form)).setText(value, false);
    }

    /** Fills the form on top and submits it; returns the screen that follows once shown. */
    static void submit(String user, String nick, String password) throws Exception {
        LineupMenu form = (LineupMenu) Phone.top();
        setField(form, "firstSlot", user);
        setField(form, "secondSlot", nick);
        setField(form, "thirdSlot", password);
        RosterUpdateTest.choose(5);
    }

    static void shortField(String user, String nick, String password, int message) throws Exception {
        submit(user, nick, password);
        Phone.waitFor(() -> OnlineAccountTest.dialog(message), 5000);
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.top() instanceof LineupMenu, 5000);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void formChecksRequestsAndReplies() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = reply.getBytes("ISO-8859-1");
            long wait = delay;
            requests.add(new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1"));
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        AppNFL2006 app = Phone.start();
        RosterUpdateTest.choose(9);
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 442455), 5000);
        GameMenu online = (GameMenu) Phone.top();
        RosterUpdateTest.choose(1);
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 737365), 5000);

        // user name at least 4, nickname and password at least 3
        shortField("abc", "bob", "pwd", 391);
        shortField("abcd", "bo", "pwd", 392);
        shortField("abcd", "bob", "pw", 393);

        // An error: its message is shown. The nickname is not sent; the access code goes as null.
        reply = "2,Busy";
        submit("abcd", "bob", "pwd");
        assertEquals("rgn,Pocket Football,1234567890,abcd,pwd,true,null", nextRequest());
        Phone.waitFor(() -> OnlineAccountTest.dialog(395) && ((ListScreen2) Phone.top()).textData != null, 5000);
        assertEquals("Busy", OnlineAccountTest.string(((ListScreen2) Phone.top()).textData));
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.top() instanceof LineupMenu, 5000);
        // A code alone: the error dialog without a message (the waiting dialog, also 395, has flag
        // 0x10000); code 1 alone: no names to pick.
        reply = "2";
        submit("abcd", "bob", "pwd");
        nextRequest();
        Phone.waitFor(() -> OnlineAccountTest.dialog(395) && (((ListScreen2) Phone.top()).flags & 0x10000) == 0, 5000);
        assertEquals(null, ((ListScreen2) Phone.top()).textData);
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.top() instanceof LineupMenu, 5000);
        reply = "1";
        submit("abcd", "bob", "pwd");
        nextRequest();
        Phone.waitFor(() -> OnlineAccountTest.dialog(396), 5000);
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.top() instanceof LineupMenu, 5000);

        // Suggestions: picking one sends it.
        reply = "1,abcd1,abcd2";
        submit("abcd", "bob", "pwd");
        nextRequest();
        Phone.waitFor(() -> OnlineAccountTest.dialog(396), 5000);
        ListScreen2 names = (ListScreen2) Phone.top();
        assertEquals("abcd1", RosterUpdateTest.text(names.labels[0]));
        assertEquals("abcd2", RosterUpdateTest.text(names.labels[1]));
        reply = "0,Welcome,al,12,34";
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("rgn,Pocket Football,1234567890,abcd2,pwd,true,null", nextRequest());
        // Success: logged in, the fields kept as the credentials.
        Phone.waitFor(() -> Phone.top() == online && app.accountAccepted, 5000);
        assertEquals("abcd2", OnlineAccountTest.string(app.userName));

        // Leaderboard, category 6: session = port ^ tag of the log-in, the 50 slots, 20 rows from
        // 0, h = sort slot + 1, the nickname. Rows: a name, then fields after ':' or '#'.
        StringBuilder full = new StringBuilder("ann");
        for (int k = 0; k < 50; k++) {
            full.append(k == 0 ? ':' : '#').append(k == 34 ? 3 : k * 10);
        }
        reply = "0,OK,5,6," + full + ",bo#1#2#3";
        RosterUpdateTest.choose(3);
        Phone.waitFor(() -> OnlineAccountTest.dialog(103), 5000);
        RosterUpdateTest.choose(6);
        assertEquals("uln,true,Pocket Football,46,al," + "#0".repeat(50) + ",0,20,30,-1,bob,false,h", nextRequest());
        Phone.waitFor(() -> Phone.top() instanceof PagedListView, 5000);
        assertArrayEquals(new String[] {"ann", "bo"}, (String[]) field(Phone.top(), "names"));
        // row, team (field 34), fields 27, 29, 30; a row without field 34 shows zeros
        assertArrayEquals(new int[] {0, 3, 270, 290, 300, 1, 0, 0, 0, 0}, (int[]) field(Phone.top(), "values"));

        // A table with no rows: the empty-table message.
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> OnlineAccountTest.dialog(103), 5000);
        reply = "0,OK,5,6";
        RosterUpdateTest.choose(6);
        nextRequest();
        Phone.waitFor(() -> OnlineAccountTest.dialog(428), 5000);

        // A request given up on (its start put a minute back) while its reply is on the way: the
        // next request gets its own reply, not that one.
        GpsLocationClient client = new GpsLocationClient(app);
        Field start = GpsLocationClient.class.getDeclaredField("requestTime");
        start.setAccessible(true);
        reply = "2,late";
        delay = 2000;
        new Thread(() -> {
            try {
                nextRequest();
                start.setLong(client, 0);
            } catch (Exception e) {
            }
        }).start();
        try {
            client.logIn("Pocket Football", "abcd", "pwd", false, null);
            fail("no timeout");
        } catch (Exception e) {
            assertEquals("Request Timeout", e.getMessage());
        }
        reply = "2,own";
        delay = 0;
        assertEquals("own", client.logIn("Pocket Football", "abcd", "pwd", false, null).elementAt(1));
    }
}
