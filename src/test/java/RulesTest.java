import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of play, with the mage: armour 1, charges 3 of each at level 0.
 */
public class RulesTest
{
    // Starts a game with the mage
    @BeforeClass
    public static void start() throws Exception
    {
        // Both tests share this game, so each leaves its enemies off the screen.
        GameDriver.startToMenu();
        GameDriver.newGame(true);
    }

    // Puts enemy e on the hero's feet, or far off the screen, stunned so that it stays
    private static void putEnemy(final int e, final boolean onHero) throws Exception
    {
        final int[] enemyX = (int[])GameDriver.get("enemyX");
        final int[] enemyY = (int[])GameDriver.get("enemyY");
        final boolean[] enemyHurt = (boolean[])GameDriver.get("enemyHurt");
        final int[] enemyHurtTimer = (int[])GameDriver.get("enemyHurtTimer");
        // 900 is far off the screen in both directions.
        final int x = onHero ? GameDriver.feetX() : 900;
        final int y = onHero ? GameDriver.feetY() : 900;
        GameDriver.serially(new Runnable()
        {
            public void run()
            {
                enemyX[e] = x;
                enemyY[e] = y;
                enemyHurt[e] = true;
                enemyHurtTimer[e] = 0;
            }
        });
    }

    // Waits until the hurt window is open, or closed
    private static void waitForHurt(final boolean open) throws Exception
    {
        GameDriver.waitFor(new GameDriver.Condition()
        {
            public boolean holds() throws Exception
            {
                return GameDriver.is("heroHit") == open;
            }
        }, 3000);
    }

    // A touch costs damage less armour, at least 1, once per hurt window
    @Test
    public void damageLessArmourOncePerWindow() throws Exception
    {
        putEnemy(0, false);
        putEnemy(1, false);
        // Sixty frames and a closed window make sure no earlier touch affects the count.
        GameDriver.frames(60);
        waitForHurt(false);
        int health = GameDriver.getInt("heroHealth");

        // Type 0 does 3 damage, less armour 1. It stays on the hero, but the window holds the
        // next touch off.
        putEnemy(0, true);
        waitForHurt(true);
        // 3 damage less armour 1 is 2.
        assertEquals(health - 2, GameDriver.getInt("heroHealth"));
        GameDriver.frames(20);
        // Twenty frames later the touch has cost nothing more.
        assertEquals(health - 2, GameDriver.getInt("heroHealth"));
        // Placed again; once the window closes the next touch costs 2 more, for health - 4.
        putEnemy(0, true);
        final int hurt = health - 2;
        GameDriver.waitFor(new GameDriver.Condition()
        {
            public boolean holds() throws Exception
            {
                return GameDriver.getInt("heroHealth") != hurt;
            }
        }, 3000);
        assertEquals(health - 4, GameDriver.getInt("heroHealth"));

        // Type 1 does 1 damage, which armour 1 would cancel; the minimum is 1.
        putEnemy(0, false);
        waitForHurt(false);
        putEnemy(1, true);
        waitForHurt(true);
        // 1 - 1 is 0, raised to the minimum of 1: health - 5.
        assertEquals(health - 5, GameDriver.getInt("heroHealth"));
        // Enemy 1 is kept off for the other test.
        putEnemy(1, false);
    }

    // An empty weapon falls back to weapon 0, and the shot still fires
    @Test
    public void emptyWeaponFallsBack() throws Exception
    {
        // STAR moves to weapon 1, which uses magic charges, 3 at the start.
        GameDriver.press(GameDriver.STAR);
        assertEquals(1, GameDriver.getInt("weaponType"));
        assertEquals(3, GameDriver.getInt("ammoMagic"));
        // Each shot uses one charge, with 10 frames between shots.
        for(int i = 0; i < 3; i++)
        {
            GameDriver.press(GameDriver.FIRE);
            GameDriver.frames(10);
        }
        assertEquals(0, GameDriver.getInt("ammoMagic"));
        assertEquals(1, GameDriver.getInt("weaponType"));
        // Thirty frames let the earlier shots end, so only the new one is counted.
        GameDriver.frames(30);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.getInt("weaponType"));
        int shots = 0;
        for(int i = 0; i < 5; i++)
        {
            // -100 marks a free slot among the 5.
            if(GameDriver.getInt("shotX", i) != -100)
            {
                shots++;
                // The fallback shot is weapon 0's.
                assertEquals(0, GameDriver.getInt("shotType", i));
            }
        }
        assertTrue(shots == 1);
    }
}
