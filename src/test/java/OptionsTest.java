import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Options (main menu item 5): the rows step through their values, leaving writes options.sav, the
 * next start reads it back and the game uses it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    static AppNFL2006 app;

    @BeforeClass
    public static void start() throws Exception {
        // a record store of this phone's own, so a fresh start has the default options
        System.setProperty("user.home", Files.createTempDirectory("options").toString());
        app = Phone.start();
    }

    static Object get(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The main menu's Options item, opened with the select key. */
    static OptionsMenu open() throws Exception {
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 811079), 10000);
        GameMenu menu = (GameMenu) Phone.top();
        for (int i = 0; i < 9 && menu.current.targetId != 5; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.top() instanceof OptionsMenu, 5000);
        return (OptionsMenu) Phone.top();
    }

    static void leave() throws Exception {
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 811079), 5000);
    }

    /** The row with this target gets the focus. */
    static void focus(OptionsMenu options, int target) throws Exception {
        for (int i = 0; i < 10 && options.current.targetId != target; i++) {
            Phone.press(Phone.DOWN);
        }
    }

    /** The text ids shown as the values of rows 1-8. */
    static int[] shown(OptionsMenu options) throws Exception {
        WrappedText[] slots = (WrappedText[]) get(options, OptionsMenu.class, "mSlots");
        int[] ids = new int[8];
        for (int i = 0; i < 8; i++) {
            ids[i] = (Integer) get(slots[i], WrappedText.class, "cachedId");
        }
        return ids;
    }

    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("options.sav", false);
        try {
            assertEquals(1, rs.getNumRecords());
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    static Object music() throws Exception {
        return get(app.mMusic, MusicPlayer.class, "current");
    }

    @Test
    public void leavingSavesTheOptionsAndTheNextStartUsesThem() throws Exception {
        OptionsMenu options = open();
        assertArrayEquals(new int[] {284, 284, 285, 289, 284, 284, 284, 284}, shown(options));

        Phone.press(Phone.RIGHT); // sound off
        focus(options, 3);
        Phone.press(Phone.RIGHT); // difficulty normal
        focus(options, 4);
        Phone.press(Phone.LEFT); // 2 minute quarters
        focus(options, 5);
        Phone.press(Phone.FIRE); // no penalties
        focus(options, 6);
        Phone.press(Phone.SELECT); // no play clock
        assertArrayEquals(new int[] {283, 284, 286, 288, 283, 283, 284, 284}, shown(options));
        leave();

        byte[] saved = record();
        assertEquals(115, saved.length);
        assertArrayEquals(new byte[] {0, 1, 1, 0, 0, 0, 1, 1, 23, 18}, java.util.Arrays.copyOf(saved, 10));

        // the next start: defaults first, then options.sav as initGame loads it
        java.util.Arrays.fill(app.settings, (byte) 1);
        app.loadOptions();
        assertArrayEquals(java.util.Arrays.copyOf(saved, 64), java.util.Arrays.copyOf(app.settings, 64));
        options = open();
        assertArrayEquals(new int[] {283, 284, 286, 288, 283, 283, 284, 284}, shown(options));
        leave();

        PlayScreen game = new PlayScreen(app.mHomeTeam, app.mAwayTeam, true);
        game.resetClock();
        assertEquals(2 * 60 << 12, game.playClock);
    }

    @Test
    public void rowsStepBothWaysAndWrap() throws Exception {
        app.settings[0] = 1;
        app.settings[2] = 0;
        app.settings[3] = 1;
        app.mSoundAvailable = false;
        OptionsMenu options = open();
        assertEquals(472, shown(options)[1]); // no vibration on this phone

        focus(options, 3);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(287, shown(options)[2]); // hard
        Phone.press(Phone.RIGHT);
        assertEquals(285, shown(options)[2]); // easy again
        Phone.press(Phone.LEFT);
        assertEquals(287, shown(options)[2]);

        focus(options, 4);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(291, shown(options)[3]); // 15 minutes after 2
        Phone.press(Phone.SELECT);
        assertEquals(288, shown(options)[3]);

        // sound: off stops the title music, on plays it again
        focus(options, 1);
        Phone.press(Phone.LEFT);
        assertEquals(0, app.settings[0]);
        assertNull(music());
        Phone.press(Phone.RIGHT);
        assertEquals(1, app.settings[0]);
        Phone.waitFor(() -> music() != null && ((SoundLoader) music()).player != null
                && ((SoundLoader) music()).player.getState() == Player.STARTED, 5000);
        // a step during the cooldown after switching on is taken back
        Field cooldown = OptionsMenu.class.getDeclaredField("cooldown");
        cooldown.setAccessible(true);
        Phone.waitFor(() -> cooldown.getInt(options) == 0, 10000);
        cooldown.setInt(options, 3000);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(284, shown(options)[0]);
        Phone.waitFor(() -> cooldown.getInt(options) == 0, 10000);

        // vibration: on vibrates (the stand-in does nothing) and sets the option
        focus(options, 2);
        int vibration = app.settings[1];
        Phone.press(Phone.RIGHT);
        assertEquals(1 - vibration, app.settings[1]);
        Phone.waitFor(() -> cooldown.getInt(options) == 0, 10000);
        Phone.press(Phone.RIGHT);
        assertEquals(vibration, app.settings[1]);

        // rows 9 and 10 are no options: update opens the roster download, back leaves
        focus(options, 9);
        int[] before = shown(options);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.top() instanceof RosterDownloader, 5000);
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.top() == options, 15000);
        assertArrayEquals(before, shown(options));
        focus(options, 10);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 811079), 5000);
        assertEquals(287 - 285, app.settings[2]);
        assertEquals(0, app.settings[3]);
        app.mSoundAvailable = true;
    }

    @Test
    public void recordLayoutAndBrokenStores() throws Exception {
        app.mDate = 20251131;
        app.mLastRecord = 1;
        byte[] a = "user".getBytes(), b = "second".getBytes(), c = "third".getBytes();
        java.util.Arrays.fill(app.password, (byte) 0);
        java.util.Arrays.fill(app.userName, (byte) 0);
        java.util.Arrays.fill(app.nickname, (byte) 0);
        System.arraycopy(a, 0, app.password, 0, a.length);
        System.arraycopy(b, 0, app.userName, 0, b.length);
        System.arraycopy(c, 0, app.nickname, 0, c.length);
        app.settings[9] = 7;
        app.settings[8] = 30;
        open();
        leave();

        byte[] r = record();
        assertEquals(7, r[9]);
        assertEquals(30, r[8]);
        // little-endian date and last-record marker
        assertArrayEquals(java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(20251131).array(),
                java.util.Arrays.copyOfRange(r, 64, 68));
        assertArrayEquals(new byte[] {1, 0, 0, 0}, java.util.Arrays.copyOfRange(r, 111, 115));
        assertEquals("user", new String(r, 68, 4));
        assertEquals(0, r[72]);
        assertEquals("second", new String(r, 79, 6));
        assertEquals("third", new String(r, 95, 5));
        assertEquals(0, r[110]);

        // a store of two records or of another size is not read; leaving the options rewrites it
        RecordStore rs = RecordStore.openRecordStore("options.sav", false);
        rs.addRecord(new byte[115], 0, 115);
        rs.closeRecordStore();
        app.settings[9] = 3;
        app.loadOptions();
        assertEquals(3, app.settings[9]);
        open();
        leave();
        assertEquals(3, record()[9]);
        rs = RecordStore.openRecordStore("options.sav", false);
        rs.setRecord(1, new byte[114], 0, 114);
        rs.closeRecordStore();
        app.loadOptions();
        assertEquals(3, app.settings[9]);
        assertEquals(20251131, app.mDate);

        // a missing store is written at once with the options in use
        RecordStore.deleteRecordStore("options.sav");
        app.loadOptions();
        assertEquals(3, record()[9]);
    }
}
