import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Options, roster update against the stand-in roster server: a newer roster is stored as
 * roster.sav and its changed player shows in the team roster screen; a second check finds the
 * roster up to date; an unreachable server gives the error text, and so does a download whose
 * connection breaks off.
 */
public class RosterUpdateTest {

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts the stand-in (its own main) serving roster with the given date; returns its port. */
    static int rosterServer(byte[] roster, String date) throws Exception {
        File file = File.createTempFile("roster", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), roster);
        int port = freePort();
        rosterserver.RosterServer.main(new String[] {String.valueOf(port), file.getPath(), date});
        return port;
    }

    /** The built-in roster with team 0's first player renumbered 99 and renamed to Zs. */
    static byte[] changedRoster() throws Exception {
        DataInputStream in = new DataInputStream(RosterUpdateTest.class.getResourceAsStream("/12"));
        byte[] roster = new byte[in.available()];
        in.readFully(roster);
        int index = java.nio.ByteBuffer.wrap(roster).getInt(4);
        int player = java.nio.ByteBuffer.wrap(roster).getInt(index) + 1;
        roster[player + 2] = 99;
        for (int i = 0; i < roster[player + 10]; i++) {
            roster[player + 11 + i] = 'Z';
        }
        return roster;
    }

    /**
     * A server that offers an update, then sends the roster's headers and its first 100 bytes and
     * resets the connection; returns its port.
     */
    static int breakingRosterServer() throws Exception {
        ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            try {
                for (int n = 0; ; n++) {
                    Socket s = server.accept();
                    // the request, up to the blank line after its headers
                    for (int last = 0, b = 0; last != 0x0d0a0d0a && b != -1; last = last << 8 | b) {
                        b = s.getInputStream().read();
                    }
                    OutputStream out = s.getOutputStream();
                    String head = "HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: ";
                    if (n == 0) {
                        out.write((head + "5\r\n\r\nUPD:1").getBytes("ISO-8859-1"));
                    } else {
                        out.write((head + "4000\r\n\r\n").getBytes("ISO-8859-1"));
                        out.write(new byte[100]);
                        out.flush();
                        Thread.sleep(1500);
                        s.setSoLinger(true, 0);
                    }
                    s.close();
                }
            } catch (Exception e) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    static String text(WrappedText t) {
        return new String(t.text, 0, t.length);
    }

    /** Moves the focus of a menu down to the item with the given target and selects it. */
    static void choose(int target) throws Exception {
        GameMenu menu = (GameMenu) Phone.top();
        while (menu.current.targetId != target) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    static void updateRoster(int message) throws Exception {
        choose(9);
        Phone.waitFor(() -> Phone.top() instanceof RosterDownloader
                && text(((RosterDownloader) Phone.top()).titleLabel).equals(AppNFL2006.getString(message)), 10000);
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.top() instanceof OptionsMenu, 5000);
    }

    @Test
    public void updateStoresTheNewRosterThenFindsItUpToDateAndReportsAnUnreachableServer() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        byte[] roster = changedRoster();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(rosterServer(roster, "20991231")));
        AppNFL2006 app = Phone.start();

        choose(5);
        Phone.waitFor(() -> Phone.top() instanceof OptionsMenu, 5000);
        updateRoster(333);
        RecordStore store = RecordStore.openRecordStore("roster.sav", false);
        assertEquals(1, store.getNumRecords());
        assertArrayEquals(roster, store.getRecord(1));
        store.closeRecordStore();
        assertNotEquals(20000101, app.mDate);

        System.setProperty("http.proxyPort", String.valueOf(rosterServer(roster, "20000101")));
        updateRoster(332);
        System.setProperty("http.proxyPort", String.valueOf(freePort()));
        updateRoster(app.mTextWidth);
        System.setProperty("http.proxyPort", String.valueOf(breakingRosterServer()));
        updateRoster(app.mTextWidth);

        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 811079), 5000);
        choose(4);
        Phone.waitFor(() -> Phone.top() instanceof ReelSelector, 10000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.top() instanceof ListScreen, 10000);
        // The list is sorted by number; going up from the first row wraps to the highest, 99.
        Phone.press(Phone.UP);
        java.lang.reflect.Field names = ListScreen.class.getDeclaredField("labelsB");
        names.setAccessible(true);
        Vector<?> rows = (Vector<?>) names.get(Phone.top());
        Phone.waitFor(() -> text((WrappedText) rows.lastElement()).equals("ZZZZ"), 5000);
    }
}
