package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleTurnTest {

    @Test
    public void aNoteIsJudgedByHowFarFromItsTimeTheKeyComesAndMovesScoreAndCrowd() {
        GameController c = new GameController();
        ResourceManager res = new ResourceManager();
        StatsPanel b = new StatsPanel();
        b.begin(c, res);
        b.segmentStarts[0] = 1000;
        b.segmentStarts[1] = 2000;
        b.segmentCount = 2;
        // FIRE 120 ms late: good (2), worth 50 points and +5 on the crowd meter
        res.activeFlags = 16;
        c.songTime = 1120;
        b.tick(c, res, 50);
        // 120 ms is past the great window of 100 but within good's 150.
        assertEquals(StatsPanel.WORDS + 2, c.judgment);
        b.applyWord(c, c.judgment);
        assertEquals(50, b.score);
        // The meter starts at 150; good adds CROWD[2] = 5.
        assertEquals(155, b.crowd);
        // no key until 201 ms after the next note: a miss, no points, -30
        res.activeFlags = 0;
        // 150 ms late is still inside the 200 ms ok window, so nothing is judged yet.
        c.songTime = 2150;
        b.tick(c, res, 50);
        assertEquals(1, b.segmentBase);
        // 201 ms passes WINDOWS[3], so tick judges a miss.
        c.songTime = 2201;
        b.tick(c, res, 50);
        assertEquals(StatsPanel.WORDS, c.judgment);
        b.applyWord(c, c.judgment);
        assertEquals(50, b.score);
        assertEquals(125, b.crowd);
        assertEquals(2, b.notes);
    }
}
