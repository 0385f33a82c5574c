import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PauseTest
{
    // The right soft key saves and goes to the menu; "Продолжить" resumes, also after a new start
    @Test
    public void pauseAndContinue() throws Exception
    {
        GameDriver.startToMenu();
        GameDriver.newGame(true);
        // Finishes level 0; the left soft key then closes the briefing and loads level 1.
        GameDriver.finishLevel();
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForPlay();
        int column = GameDriver.feetX() >> 4;
        // Map rows are 64 tiles, so this is the tile two columns right of the feet. Walking onto
        // it takes its charges.
        int magicTile = (GameDriver.feetY() >> 4) * 64 + column + 2;
        GameDriver.walk(GameDriver.RIGHT, column + 2);
        int x = GameDriver.feetX();
        int y = GameDriver.feetY();

        // The right soft key saves and leaves play.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, GameDriver.getInt("screenState"));
        GameDriver.waitForContinue();
        GameDriver.choose(0);
        GameDriver.waitForPlay();
        assertEquals(x, GameDriver.feetX());
        assertEquals(y, GameDriver.feetY());
        // The same map: the charges taken are still gone.
        assertEquals(0, GameCanvas.tileTypes[magicTile]);
        assertFalse(GameDriver.is("archerSelected"));

        // This pause saves again before the MIDlet is ended.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.stop();
        // A phone loads the classes afresh for a new start; this JVM keeps them, with the map.
        GameCanvas.tileTypes = null;
        GameDriver.startToMenu();
        GameDriver.waitForContinue();
        GameDriver.choose(0);
        GameDriver.waitForPlay();
        assertEquals(1, GameCanvas.levelIndex);
        // Column 5 is level 1's start tile, read back from the save.
        assertEquals(5, GameDriver.getInt("tileColumn"));
        assertFalse(GameDriver.is("archerSelected"));
    }
}
