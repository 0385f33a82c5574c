/*
 * Picks the mage on the hero selection, waits through the mission-one sequence and checks level
 * 0's start tile, the hero's feet and the enemy counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest
{
    // Hero selection, fire, the "mission 1" sequence, then level 0 with its enemies on the HUD
    @Test
    public void newGameStartsMissionOne() throws Exception
    {
        GameDriver.startToMenu();
        GameDriver.choose(0);
        assertEquals(5, GameDriver.getInt("menuState"));
        assertTrue(GameDriver.is("archerSelected"));
        // The selection starts on the archer, and RIGHT moves it to the mage.
        GameDriver.press(GameDriver.RIGHT);
        assertFalse(GameDriver.is("archerSelected"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.getInt("screenState"));
        GameDriver.waitForPlay();
        // The sequence ran from tick 80 to its end.
        assertEquals(130, GameDriver.getInt("cutsceneTick"));
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(2, GameDriver.getInt("tileColumn"));
        assertEquals(2, GameDriver.getInt("tileRow"));
        // feetX is tileColumn times 16 plus heroX less scrollX: 2 gives 32, so heroX less scrollX
        // lies in 96 to 111.
        assertEquals(8, GameDriver.feetX() >> 4);
        assertEquals(9, GameDriver.feetY() >> 4);
        assertEquals(2, ((int[])GameDriver.get("enemyX")).length);
        assertEquals(2, GameDriver.getInt("enemiesLeftPerLevel", 0));
        assertFalse(GameDriver.is("archerSelected"));
    }
}
