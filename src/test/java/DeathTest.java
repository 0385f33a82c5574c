import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class DeathTest
{
    // The damaging tile takes the hero's health; game over, then the menu at level 0, saved
    @Test
    public void deathEndsInTheMenuSaved() throws Exception
    {
        GameDriver.startToMenu();
        GameDriver.newGame(false);
        // Tiles are 16 pixels, so >> 4 gives the tile.
        int column = GameDriver.feetX() >> 4;
        int row = GameDriver.feetY() >> 4;
        // The walks end two rows below and two columns right of the start tile.
        GameDriver.walk(GameDriver.DOWN, row + 2);
        GameDriver.walk(GameDriver.RIGHT, column + 2);
        GameDriver.waitFor(new GameDriver.Condition()
        {
            public boolean holds() throws Exception
            {
                return GameDriver.is("heroDead");
            }
        }, 20000);
        assertEquals(0, GameDriver.getInt("heroHealth"));
        GameDriver.waitFor(new GameDriver.Condition()
        {
            public boolean holds() throws Exception
            {
                return GameDriver.getInt("screenState") == 0;
            }
        }, 5000);
        assertEquals(1, GameDriver.getInt("menuState"));
        assertEquals(0, GameCanvas.levelIndex);

        // New games do not save, so the store comes from the death, saved in the same paint.
        GameDriver.frames(2);
        RecordStore store = RecordStore.openRecordStore("setWOW", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Two booleans come first in record 1; the int after them is the level.
        in.readBoolean();
        in.readBoolean();
        assertEquals(0, in.readInt());

        // A new game started with the left soft key on the hero selection begins at full health.
        GameDriver.choose(0);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForPlay();
        GameDriver.frames(60);
        // The frames let the start settle before health is read.
        assertEquals(78, GameDriver.getInt("heroHealth"));
    }
}
