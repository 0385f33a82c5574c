import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu screens of a fresh start, whose menu has no "continue": 0 new game, 1 settings, 2 help,
 * 3 about, 4 exit.
 */
public class MenuTest
{
    // Starts the game once for all the menu screens
    @BeforeClass
    public static void start() throws Exception
    {
        // Every test ends back at menu state 1, so the next one can choose from the main menu.
        GameDriver.startToMenu();
    }

    // Settings toggle sound and vibration, and the right soft key stores them
    @Test
    public void settingsAreToggledAndStored() throws Exception
    {
        GameDriver.choose(1);
        assertEquals(3, GameDriver.getInt("menuState"));
        // FIRE toggles the sound row. DOWN moves to vibration, where RIGHT toggles it as well.
        GameDriver.press(GameDriver.FIRE);
        assertFalse(SoundPlayer.isEnabled());
        assertEquals("ВЫКЛ", GameDriver.get("soundLabel"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        assertFalse(GameCanvas.vibrationEnabled);
        assertEquals("ВЫКЛ", GameDriver.get("vibroLabel"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(1, GameDriver.getInt("menuState"));

        // A new start reads the store back through loadRecords.
        SoundPlayer.setEnabled(true);
        GameCanvas.vibrationEnabled = true;
        Method load = GameCanvas.class.getDeclaredMethod("loadRecords");
        load.setAccessible(true);
        // loadRecords is static, hence the null target.
        load.invoke(null);
        assertFalse(SoundPlayer.isEnabled());
        assertFalse(GameCanvas.vibrationEnabled);
        // Sound and vibration go back on for the other tests, which share this start.
        SoundPlayer.setEnabled(true);
        GameCanvas.vibrationEnabled = true;
    }

    // Help pages forward and back, stopping at the last page
    @Test
    public void helpPagesForwardAndBack() throws Exception
    {
        GameDriver.choose(2);
        assertEquals(4, GameDriver.getInt("menuState"));
        // 12 lines a page: for example, 30 lines give pages 0 to 2.
        int last = Midlet.helpLines.length / 12;
        assertTrue(last >= 1);
        // Two extra presses check that paging stops at the last page.
        for(int i = 0; i < last + 2; i++)
        {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(last, GameCanvas.listPage);
        GameDriver.press(GameDriver.UP);
        assertEquals(last - 1, GameCanvas.listPage);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(1, GameDriver.getInt("menuState"));
    }

    // About opens and the right soft key closes it
    @Test
    public void aboutOpensAndCloses() throws Exception
    {
        GameDriver.choose(3);
        assertEquals(2, GameDriver.getInt("menuState"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(1, GameDriver.getInt("menuState"));
    }
}
