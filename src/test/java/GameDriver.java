import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Midlet in MicroEmulator's Headless host, once per test JVM, and drives it
 * through keys as a player does. Every test class runs in its own JVM (see pom.xml).
 */
public class GameDriver
{
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    // A state of the game to wait for
    public interface Condition
    {
        boolean holds() throws Exception;
    }

    // Starts the MIDlet and waits until the main menu shows after the intro
    public static GameCanvas startToMenu() throws Exception
    {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Midlet"});
        waitFor(new Condition()
        {
            public boolean holds() throws Exception
            {
                return canvas() != null && ((Integer)get("menuState")).intValue() == 1;
            }
        }, 15000);
        return canvas();
    }

    // Returns the game canvas when it is on the display, else null
    public static GameCanvas canvas()
    {
        // The host drops the MIDlet's context once it is destroyed.
        if(GameCanvas.midlet == null || MIDletBridge.getMIDletContext(GameCanvas.midlet) == null)
        {
            return null;
        }
        Displayable current = Display.getDisplay(GameCanvas.midlet).getCurrent();
        return current instanceof GameCanvas ? (GameCanvas)current : null;
    }

    // Reads a field of the canvas, static or not
    public static Object get(String name) throws Exception
    {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas());
    }

    // Reads an int field of the canvas
    public static int getInt(String name) throws Exception
    {
        return ((Number)get(name)).intValue();
    }

    // Writes a field of the canvas, static or not
    public static void set(String name, Object value) throws Exception
    {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(canvas(), value);
    }

    // Waits until the condition holds, failing after the timeout in milliseconds
    public static void waitFor(Condition condition, long timeout) throws Exception
    {
        long end = System.currentTimeMillis() + timeout;
        while(!condition.holds())
        {
            if(System.currentTimeMillis() > end)
            {
                throw new AssertionError("the game did not reach the awaited state");
            }
            Thread.sleep(10);
        }
    }

    // Waits for at least the given number of paints, or a second each when a paint is missed
    public static void frames(int count) throws Exception
    {
        for(int i = 0; i < count && canvas() != null; i++)
        {
            final Object painted = new Object();
            synchronized(painted)
            {
                display().repaint();
                // The host runs this once the pending paint is done.
                Display.getDisplay(GameCanvas.midlet).callSerially(new Runnable()
                {
                    public void run()
                    {
                        synchronized(painted)
                        {
                            painted.notify();
                        }
                    }
                });
                painted.wait(1000);
            }
        }
    }

    // Returns the host's display, which queues keys and paints on its event thread
    private static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(GameCanvas.midlet).getDisplayAccess();
    }

    // Presses and releases a key once the game takes input again
    public static void press(int key) throws Exception
    {
        hold(key);
        release(key);
    }

    // Releases a held key
    public static void release(int key) throws Exception
    {
        if(canvas() == null)
        {
            return;
        }
        display().keyReleased(key);
        frames(2);
    }

    // Presses a key and keeps it down
    public static void hold(int key) throws Exception
    {
        waitFor(new Condition()
        {
            public boolean holds()
            {
                return GameCanvas.inputEnabled;
            }
        }, 5000);
        display().keyPressed(key);
        frames(1);
    }

    // Moves the main menu to an entry and picks it with fire
    public static void choose(int entry) throws Exception
    {
        while(getInt("menuIndex") != entry)
        {
            press(RIGHT);
        }
        press(FIRE);
    }
}
