/*
 * Round-trips MIDI variable-length numbers through writeVarLen and readVarLen, and checks the
 * bytes written for 128.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SongBuilderTest {

    // The song's delta times are MIDI variable-length numbers: 7 bits a byte, high bit = more.
    @Test
    public void variableLengthNumbersRoundTrip() {
        GameController gc = new GameController();
        byte[] buf = new byte[8];
        int[] out = new int[1];
        // Value and byte count: 0x3FFF is the largest 2-byte value and 0x0FFFFFFF the largest
        // 4-byte one.
        int[][] cases = {{0, 1}, {127, 1}, {128, 2}, {0x3FFF, 2}, {0x4000, 3}, {0x0FFFFFFF, 4}};
        for (int[] c : cases) {
            assertEquals(c[1], gc.writeVarLen(buf, 1, c[0]));
            assertEquals(c[1], gc.readVarLen(buf, 1, out));
            assertEquals(c[0], out[0]);
        }
        // 128 splits into the groups 1 and 0, giving 0x81, then 0.
        gc.writeVarLen(buf, 0, 128);
        assertArrayEquals(new byte[] {(byte) 0x81, 0}, new byte[] {buf[0], buf[1]});
    }
}
