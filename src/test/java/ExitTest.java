import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest
{
    // "Выход" saves and ends the MIDlet, which hands the display back to the host
    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        GameDriver.startToMenu();
        // Entry 4 is exit on a fresh menu, which has no "Продолжить".
        GameDriver.choose(4);
        GameDriver.waitFor(new GameDriver.Condition()
        {
            public boolean holds()
            {
                return GameDriver.canvas() == null;
            }
        }, 5000);
        assertNull(GameDriver.canvas());
        // A record store exists only if the exit wrote one.
        assertTrue(javax.microedition.rms.RecordStore.listRecordStores().length > 0);
    }
}
