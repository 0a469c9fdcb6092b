import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The roster update's query encoding and the rule that decides whether a download is kept. */
public class RosterRulesTest {

    static AppNFL2006 app;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        byte[] roster = RosterUpdateTest.changedRoster();
        roster[3] = 2;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(RosterUpdateTest.rosterServer(roster, "20991231")));
        app = Phone.start();
    }

    @Test
    public void queryIsXoredWithTheKeyExceptEqualBytesAndWrittenAsLettersAfterTheBaseUrl() throws Exception {
        RosterDownloader downloader = new RosterDownloader();
        Method url = RosterDownloader.class.getDeclaredMethod("buildVersionUrl");
        url.setAccessible(true);
        // "ver=" (text 462) and the default date 20000101
        assertEquals("http://roster.example/roster?DNCACLGNHOHBHDHFHIHOHMHF", url.invoke(downloader));

        // Bytes equal to their key byte stay as they are (else they would become the terminator),
        // and the key starts over after its 13 bytes.
        Method encode = RosterDownloader.class.getDeclaredMethod("encode", byte[].class);
        encode.setAccessible(true);
        byte[] text = Arrays.copyOf("KEYPLACEHOLDRK".getBytes("US-ASCII"), 64);
        encode.invoke(downloader, (Object) text);
        assertEquals("ELEFFJFAEMEBEDEFEIEPEMEEFCEL", new String(text, 0, 28, "US-ASCII"));
        assertEquals(0, text[28]);
    }

    @Test
    public void aDownloadWithoutTheMarkInByteThreeIsNotStored() throws Exception {
        RosterUpdateTest.choose(5);
        Phone.waitFor(() -> Phone.top() instanceof OptionsMenu, 5000);
        RosterUpdateTest.updateRoster(333);
        String[] stores = RecordStore.listRecordStores();
        assertFalse(stores != null && Arrays.asList(stores).contains("roster.sav"));
        assertEquals(20000101, app.mDate);
    }
}
