package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import org.junit.Test;

public class DataTest {

    // javax.sound.midi drops a track it cannot read, so the count must match the header's
    static Sequence midi(byte[] data) throws Exception {
        Sequence s = MidiSystem.getSequence(new ByteArrayInputStream(data));
        // Bytes 10 and 11 of a standard MIDI header hold the track count, big-endian.
        assertEquals((data[10] & 255) << 8 | data[11] & 255, s.getTracks().length);
        return s;
    }

    // Walks the shipped index as ResourceManager reads it: frames, the strings of every layout,
    // sounds and song sources, then a song built from those sources.
    @Test
    public void everyEntryLoadsAndABuiltSongIsMidi() throws Exception {
        Game g = new Game().run(200);
        ResourceManager rm = g.gc.context;
        // Ids 0..156 are frames, 157..1014 strings, and 1036..1211 sounds and song sources.
        for (int id = 0; id < 157; id++) {
            assertTrue("frame " + id, rm.getFrameCount(id) > 0 && rm.decodeFrame(id, rm.decoder.newFrame(), true));
        }
        int layout = rm.language;
        for (int l = 0; l < 5; l++) {
            rm.selectLayout(l);
            assertEquals(l, rm.language);
            for (int id = 157; id < 1015; id++) {
                int end = rm.stringOffsets[id];
                while (end < rm.stringData.length && rm.stringData[end] != 0) end++;
                // a language file's string ends inside the file's part, before the tail at 34560
                int limit = rm.stringOffsets[id] < 34560 ? 34560 : rm.stringData.length;
                assertTrue("layout " + l + " string " + id, end < limit);
            }
        }
        // The MIDlet is shared by the whole JVM, so later tests expect the layout they started
        // with.
        rm.selectLayout(layout);
        for (int id = 1036; id < 1212; id++) {
            assertTrue("entry " + id, rm.readEntryInto(id, null, true));
            Sequence s = midi(rm.currentData);
            // a song source is 2 bars of 4/4 at 96 ticks a quarter
            if (id >= 1052) assertEquals("entry " + id, 768, s.getTickLength());
        }
        // a read past the sounds and songs clears their flag for playEffect
        assertTrue(rm.readEntryInto(1212, null, true));
        assertEquals(0, rm.pendingFlag);
        int[] title = {32, 21, 32, 13};
        System.arraycopy(title, 0, g.gc.loops, 0, 4);
        // The zeroed buffer keeps bytes of earlier reads out of the built song.
        Arrays.fill(rm.scratchBuffer, (byte) 0);
        g.gc.buildOutput(true);
        // Four loop channels give five tracks.
        assertEquals(5, midi(rm.scratchBuffer).getTracks().length);
    }
}
