/*
 * Drives a new archer game on level 0 to its exit, checking that the exit stays locked while
 * enemies live, then kills both enemies, re-enters the exit and waits for the briefing. It pages
 * the briefing with the arrow keys and closes it with the left soft key, then checks where level 1
 * starts, its enemies and one map tile, reading the canvas through GameDriver's reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest
{
    // The exit waits for the last enemy; then the briefing pages and level 1 loads
    @Test
    public void exitBriefingAndNextLevel() throws Exception
    {
        GameDriver.startToMenu();
        GameDriver.newGame(false);
        int column = GameDriver.feetX() >> 4;
        int row = GameDriver.feetY() >> 4;
        GameDriver.walk(GameDriver.DOWN, row + 4);
        GameDriver.walk(GameDriver.LEFT, column - 3);
        assertEquals(column - 3, GameDriver.feetX() >> 4);
        assertTrue(GameDriver.is("exitLocked"));
        assertFalse(GameDriver.is("levelComplete"));

        GameDriver.kill(0);
        GameDriver.kill(1);
        // Steps off the exit and back so that the hero enters it again with no enemy left.
        GameDriver.walk(GameDriver.RIGHT, column - 2);
        GameDriver.walk(GameDriver.LEFT, column - 3);
        GameDriver.waitFor(new GameDriver.Condition()
        {
            public boolean holds() throws Exception
            {
                return GameDriver.getInt("cutsceneTick") == 30;
            }
        }, 5000);
        // The level index already counts the next level once the sequence reaches tick 30, before
        // the briefing is closed.
        assertEquals(1, GameCanvas.levelIndex);

        // Mission 1's briefing has 15 lines: pages 0 to 2.
        for(int i = 0; i < 3; i++)
        {
            // The third press leaves the page at 2, so paging stops at the last page.
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(2, GameDriver.getInt("pageOffset"));
        GameDriver.press(GameDriver.UP);
        assertEquals(1, GameDriver.getInt("pageOffset"));

        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForPlay();
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(5, GameDriver.getInt("tileColumn"));
        assertEquals(4, GameDriver.getInt("tileRow"));
        assertEquals(3, GameDriver.getInt("enemiesLeftPerLevel", 1));
        assertEquals(1, GameDriver.getInt("enemyType", 0));
        assertEquals(3, GameDriver.getInt("enemyType", 2));
        // The map is indexed as row times 64 plus column: row 15, column 8 gives 968.
        assertEquals(126, GameCanvas.tileTypes[(11 + 4) * 64 + 11 - 3]);
    }
}
