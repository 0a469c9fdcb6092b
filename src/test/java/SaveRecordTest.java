/*
 * A round trip through AppNFL2006.compress and decompress must return every byte, and the packed
 * header is checked on a small input.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The run-length packing that the game's save records (savegame.sav, season.sav) go through. */
public class SaveRecordTest {

    private static byte[] roundTrip(byte[] data) {
        // compress gets the data length as a separate argument, so the working copy carries eight
        // spare zero bytes after the data.
        byte[] work = new byte[data.length + 8];
        System.arraycopy(data, 0, work, 0, data.length);
        return AppNFL2006.decompress(AppNFL2006.compress(work, data.length));
    }

    @Test
    public void packsRunsAndKeepsEveryByte() {
        byte[] data = new byte[600];
        for (int i = 0; i < data.length; i++) {
            // 300 zeros make one long run; after them come literal 127s among runs of i / 40, and
            // a lone 42 at the end.
            data[i] = (byte) (i < 300 ? 0 : i % 7 == 0 ? 127 : i / 40);
        }
        data[599] = 42;
        assertArrayEquals(data, roundTrip(data));
    }

    @Test
    public void headerHoldsLengthAndEndOfPackedData() {
        byte[] work = {7, 7, 7, 7, 7, 9, 0, 0, 0, 0};
        byte[] out = AppNFL2006.compress(work, 6);
        assertEquals(6, out[0]);
        assertEquals(9, out[2]);
        // out[0] holds length 6. Five 7s pack from offset 4 as 127, 0, 5, 7, then comes the
        // literal 9, so the data ends at 9, the value in out[2].
        assertArrayEquals(new byte[] {127, 0, 5, 7, 9}, java.util.Arrays.copyOfRange(out, 4, 9));
    }
}
