import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class SoundPlayerTest
{
    // Returns the sound that SoundPlayer holds as playing now
    private static Object current() throws Exception
    {
        // The field is private and static, so it is read by reflection with no instance.
        Field field = SoundPlayer.class.getDeclaredField("current");
        field.setAccessible(true);
        return field.get(null);
    }

    // While sound is off play() starts nothing; switched on, it starts the sound, and stopAll stops it
    @Test
    public void theSwitchGatesPlay() throws Exception
    {
        SoundPlayer music = new SoundPlayer("/logo.mid", 5);
        // Starts from off whatever state earlier tests left.
        SoundPlayer.setEnabled(false);
        music.play();
        assertNull(current());
        SoundPlayer.toggle();
        assertTrue(SoundPlayer.isEnabled());
        music.play();
        assertSame(music, current());
        SoundPlayer.stopAll();
        assertNull(current());
        // Turns sound off again for the tests that follow.
        SoundPlayer.toggle();
        assertFalse(SoundPlayer.isEnabled());
    }
}
