import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
    // A shot hurts and kills an enemy, a wall stops the hero and a pick-up raises the charges
    @Test
    public void fightWalkAndPickUp() throws Exception
    {
        GameDriver.startToMenu();
        GameDriver.newGame(false);
        int column = GameDriver.feetX() >> 4;
        int row = GameDriver.feetY() >> 4;
        int[] stats = (int[])GameDriver.get("playerStats");
        // The hit below must raise experience.
        int experience = stats[1];

        // The archer's first weapon takes 0 + 2 health a hit.
        GameDriver.placeEnemy(0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(5);
        // One hit of 2 leaving 8 means the enemy starts with 10.
        assertEquals(8, GameDriver.getInt("enemyHealth", 0));
        assertTrue(stats[1] > experience);
        GameDriver.kill(0);
        // Level 0's count drops from 2 to 1.
        assertEquals(1, GameDriver.getInt("enemiesLeftPerLevel", 0));

        // The inner wall three rows up stops the hero in the row below it.
        GameDriver.walk(GameDriver.UP, row - 3);
        assertEquals(row - 2, GameDriver.feetY() >> 4);

        // The magic charges lie two tiles right of the start.
        GameDriver.walk(GameDriver.DOWN, row);
        int magic = GameDriver.getInt("ammoMagic");
        GameDriver.walk(GameDriver.RIGHT, column + 2);
        // One pick-up gives 5 charges.
        assertEquals(magic + 5, GameDriver.getInt("ammoMagic"));
    }
}
