/*
 * Drives a new game through GameDriver to check the experience goal, spending skill points and
 * painting the skills screen. Stats are changed inside GameDriver.serially, and the test waits up
 * to 5000 ms for screenState 2. Then it spends points on stat 5, closes the screen with the right
 * soft key and checks the hero's step size. Last, it sets stats past the final goal and paints the
 * canvas into an offscreen image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SkillsTest
{
    // The experience goal opens the skills screen; fire spends points, speed stops at 3
    @Test
    public void experienceGoalOpensSkills() throws Exception
    {
        GameDriver.startToMenu();
        GameDriver.newGame(false);
        final int[] stats = (int[])GameDriver.get("playerStats");
        // Just short of level 0's goal of 470, with three points left unspent.
        GameDriver.serially(new Runnable()
        {
            public void run()
            {
                stats[1] = 465;
                stats[2] = 3;
            }
        });
        // feetX() >> 4 turns pixels into 16-pixel columns, so the target lies two columns right of
        // the hero's feet.
        GameDriver.walk(GameDriver.RIGHT, (GameDriver.feetX() >> 4) + 2);
        GameDriver.waitFor(new GameDriver.Condition()
        {
            public boolean holds() throws Exception
            {
                return GameDriver.getInt("screenState") == 2;
            }
        }, 5000);
        // Level 0 to 1 and points 3 to 4 show that exactly one level-up added one point.
        assertEquals(1, stats[0]);
        assertEquals(4, stats[2]);

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(5, GameDriver.getInt("statSelection"));
        for(int i = 0; i < 5; i++)
        {
            GameDriver.press(GameDriver.FIRE);
        }
        // Points drop from 4 to 1, so three presses spent points and the last two changed nothing.
        assertEquals(3, stats[5]);
        assertEquals(1, stats[2]);

        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(1, GameDriver.getInt("screenState"));
        assertEquals(6, GameDriver.getInt("heroStep"));
        int x = GameDriver.feetX();
        GameDriver.walk(GameDriver.LEFT, (x >> 4) - 1);
        // heroStep is 6, so any distance walked must be a whole number of steps.
        assertEquals(0, (x - GameDriver.feetX()) % 6);

        // Past the last goal, level 8 has no goal to show, and the skills screen still paints.
        GameDriver.serially(new Runnable()
        {
            public void run()
            {
                stats[0] = 7;
                stats[1] = 3400;
            }
        });
        GameDriver.waitFor(new GameDriver.Condition()
        {
            public boolean holds() throws Exception
            {
                return GameDriver.getInt("screenState") == 2;
            }
        }, 5000);
        assertEquals(8, stats[0]);
        final Throwable[] failure = new Throwable[1];
        // failure carries any Throwable out of the Runnable so that assertNull below can report
        // it.
        GameDriver.serially(new Runnable()
        {
            public void run()
            {
                try
                {
                    GameDriver.canvas().paint(Image.createImage(176, 220).getGraphics());
                }
                catch(Throwable t)
                {
                    failure[0] = t;
                }
            }
        });
        assertNull(failure[0]);
    }
}
