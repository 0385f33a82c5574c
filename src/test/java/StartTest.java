import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    // The intro runs into the main menu
    @Test
    public void introEndsInMainMenu() throws Exception
    {
        GameDriver.startToMenu();
        // Menu state 1 with screen state 0 is the main menu.
        assertEquals(1, GameDriver.getInt("menuState"));
        assertEquals(0, GameDriver.getInt("screenState"));
    }
}
