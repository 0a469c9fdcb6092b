import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The online menu against the stand-in game server: leaderboards before logging in, registering
 * (a short name first, then a taken name and one of the server's suggestions), logging in with
 * the saved credentials, and a leaderboard table.
 */
public class OnlineAccountTest {

    static int port;

    /** Starts the stand-in game server (its own main) and routes the game's HTTP to it. */
    static void startServer() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        port = RosterUpdateTest.freePort();
        gameserver.GameServer.main(new String[] {String.valueOf(port)});
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Sends a request to the stand-in as another phone would. */
    static String post(String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/zentario/router")
                .openConnection(Proxy.NO_PROXY);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("ISO-8859-1"));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(reply);
        }
        return reply.toString("ISO-8859-1");
    }

    /** Presses the keypad digits given (multi-tap: "22" is b). */
    static void type(String digits) throws Exception {
        for (char d : digits.toCharArray()) {
            Phone.press(d);
        }
    }

    /** Fills one field of the account form: selects it, types, and leaves it. */
    static void fill(int field, String digits) throws Exception {
        RosterUpdateTest.choose(field);
        type(digits);
        Phone.press(Phone.FIRE);
    }

    static boolean dialog(int textId) {
        return Phone.top() instanceof ListScreen2 && ((ListScreen2) Phone.top()).textId == textId;
    }

    static String string(byte[] zeroTerminated) {
        return new String(zeroTerminated, 0, AppNFL2006.findNullTerminator(zeroTerminated, 0));
    }

    @Test
    public void registerLogInAndShowALeaderboard() throws Exception {
        startServer();
        AppNFL2006 app = Phone.start();
        RosterUpdateTest.choose(9);
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 442455), 5000);
        GameMenu online = (GameMenu) Phone.top();

        RosterUpdateTest.choose(3);
        Phone.waitFor(() -> dialog(409), 5000);
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.top() == online, 5000);

        // Register "ada": too short, then "adam" / "bob" / "pwd".
        RosterUpdateTest.choose(1);
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 737365), 5000);
        fill(1, "232");
        RosterUpdateTest.choose(5);
        Phone.waitFor(() -> dialog(391), 5000);
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 737365), 5000);
        fill(1, "6");
        fill(2, "2266622");
        fill(3, "793");
        RosterUpdateTest.choose(5);
        Phone.waitFor(() -> Phone.top() == online && app.accountAccepted, 10000);
        assertEquals("adam", string(app.userName));
        assertEquals("bob", string(app.nickname));
        assertEquals("pwd", string(app.password));

        // "adam" again: the server offers free names; the first one is taken and registered.
        RosterUpdateTest.choose(1);
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 737365), 5000);
        fill(1, "2326");
        fill(2, "2266622");
        fill(3, "793");
        RosterUpdateTest.choose(5);
        Phone.waitFor(() -> dialog(396), 10000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.top() == online && app.accountAccepted, 10000);
        assertEquals("adam1", string(app.userName));

        // The log-in form comes filled in with what was saved.
        app.accountAccepted = false;
        RosterUpdateTest.choose(2);
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 737366), 5000);
        RosterUpdateTest.choose(5);
        Phone.waitFor(() -> Phone.top() == online && app.accountAccepted, 10000);

        // Another player's uploaded season, then the first category's table.
        String[] login = post("rgn,Pocket Football,1234567890,carol,secret,true,null").split(",");
        StringBuilder slots = new StringBuilder();
        for (int i = 0; i < 50; i++) {
            slots.append('#').append(i == 34 ? 7 : i * 10);
        }
        assertTrue(post("uln,false,Pocket Football," + (Integer.parseInt(login[3]) ^ Integer.parseInt(login[4]))
                + "," + login[2] + "," + slots + ",0,20,2,-1,car,false,h").startsWith("0,"));
        RosterUpdateTest.choose(3);
        Phone.waitFor(() -> dialog(103), 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.top() instanceof PagedListView, 10000);
        java.lang.reflect.Field names = PagedListView.class.getDeclaredField("names");
        names.setAccessible(true);
        java.lang.reflect.Field values = PagedListView.class.getDeclaredField("values");
        values.setAccessible(true);
        assertEquals("car", ((String[]) names.get(Phone.top()))[0]);
        // row index, team id (field 34), then fields 1-4 for the first category
        int[] row = (int[]) values.get(Phone.top());
        assertEquals(7, row[1]);
        assertEquals(10, row[2]);
        assertEquals(40, row[5]);
    }
}
