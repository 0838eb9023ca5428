package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackCardTest {

    static Entity find(GameController c, int typeId) {
        // The first entity of that type id on the screen, or null if none.
        for (int i = 0; i < c.state.entityCount; i++) if (c.state.entities[i].typeId == typeId) return c.state.entities[i];
        return null;
    }

    @Test
    public void theCardPlaysTheTracksLoopsTogglesItsQueueMarkAndDeletesIt() {
        Game g = new Game().toMenu();
        GameController c = g.gc;
        g.press(Game.DOWN).press(Game.FIRE).run(200); // Tracks
        assertEquals(16, g.screen());
        g.press(Game.DOWN).press(Game.FIRE).run(200); // the first track
        assertEquals(12, g.screen());
        assertEquals(0, c.currentTrack);
        // the song is built from the track's four loops: header, conductor and one chunk a channel
        for (int i = 0; i < 4; i++) assertEquals(c.career.tracks[0].loops[i], c.loops[i]);
        byte[] b = c.context.scratchBuffer;
        assertEquals("MThd", new String(b, 0, 4));
        // Bytes 10..11 of MThd are the track count; 5 is the header, the conductor and the four
        // channels.
        assertEquals(5, b[11]);
        assertTrue(c.playing && c.songLength > 0); // sound off: the game times the song itself
        int queued = c.career.orderCount;
        // Frame 1 of entity 241 shows while the track is queued.
        assertEquals(1, find(c, 241).frame); // queued: "Remove from set"
        g.press(Game.FIRE).run(200);
        assertEquals(queued - 1, c.career.orderCount);
        assertEquals(0, find(c, 241).frame); // the card shows "Add to set" now
        int tracks = c.career.trackCount;
        // Delete is two rows below the queue button.
        g.press(Game.DOWN).press(Game.DOWN).press(Game.FIRE).run(200); // Delete
        assertEquals(16, g.screen());
        assertEquals(tracks - 1, c.career.trackCount);
        g.press(Game.RIGHT_SOFT).run(200); // back to the menu the list was opened from
        assertEquals(6, g.screen());
    }
}
