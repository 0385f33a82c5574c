import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LastMissionTest
{
    // After the tenth mission the briefing ends the game and the menu returns
    @Test
    public void lastMissionEndsInTheMenu() throws Exception
    {
        GameDriver.startToMenu();
        // A game saved at the last mission, which the menu now offers to continue.
        GameCanvas.levelIndex = 9;
        GameCanvas.saveGame();
        GameDriver.waitForContinue();
        GameDriver.choose(0);
        GameDriver.waitForPlay();
        assertEquals(9, GameCanvas.levelIndex);
        // Row 4 is where mission 10 starts.
        assertEquals(4, GameDriver.getInt("tileRow"));

        GameDriver.finishLevel();
        // Finishing level 9 moves the index past the last mission, to 10.
        assertEquals(10, GameCanvas.levelIndex);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(0, GameDriver.getInt("screenState"));
        assertEquals(1, GameDriver.getInt("menuState"));
        // After the last briefing the level is back at 0.
        assertEquals(0, GameCanvas.levelIndex);
    }
}
