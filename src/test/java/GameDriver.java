import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Midlet in MicroEmulator's Headless host and drives it through keys as a player
 * does. Every test class runs in its own JVM (see pom.xml), with its own record stores.
 */
public class GameDriver
{
    /**
     * Key codes as the host sends them. STAR is the character code of '*'.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int STAR = 42;

    // A state of the game to wait for
    public interface Condition
    {
        boolean holds() throws Exception;
    }

    // Starts the MIDlet and waits until the main menu shows after the intro
    public static GameCanvas startToMenu() throws Exception
    {
        // The host keeps the record stores under user.home: a fresh folder for this JVM.
        if(System.getProperty("game.home") == null)
        {
            // The unique temp name is reused as a directory: the file is deleted and a folder made
            // in its place.
            File home = File.createTempFile("game", "");
            home.delete();
            home.mkdirs();
            System.setProperty("game.home", home.getPath());
            System.setProperty("user.home", home.getPath());
        }
        // On the system class loader the MIDlet's static fields are the ones the tests read and
        // set.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "Midlet"});
        waitFor(new Condition()
        {
            public boolean holds() throws Exception
            {
                // The 15 seconds cover the intro.
                return canvas() != null && getInt("menuState") == 1;
            }
        }, 15000);
        return canvas();
    }

    // Ends the MIDlet through its own exit, which saves the game
    public static void stop() throws Exception
    {
        serially(new Runnable()
        {
            public void run()
            {
                // destroyApp runs on the event thread, between paints.
                GameCanvas.midlet.destroyApp(true);
            }
        });
        waitFor(new Condition()
        {
            public boolean holds()
            {
                return canvas() == null;
            }
        }, 5000);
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
        // For a static field the canvas argument is ignored. For an instance field the canvas must
        // be on the display.
        return field.get(canvas());
    }

    // Reads an int field of the canvas
    public static int getInt(String name) throws Exception
    {
        // Number also accepts byte and short fields.
        return ((Number)get(name)).intValue();
    }

    // Reads a boolean field of the canvas
    public static boolean is(String name) throws Exception
    {
        return ((Boolean)get(name)).booleanValue();
    }

    // Reads element i of an array field of the canvas
    public static int getInt(String name, int i) throws Exception
    {
        return ((Number)Array.get(get(name), i)).intValue();
    }

    // Waits until the condition holds, failing after the timeout in milliseconds
    public static void waitFor(Condition condition, long timeout) throws Exception
    {
        // A condition that already holds returns at once, whatever the timeout.
        long end = System.currentTimeMillis() + timeout;
        while(!condition.holds())
        {
            if(System.currentTimeMillis() > end)
            {
                throw new AssertionError("the game did not reach the awaited state");
            }
            Thread.sleep(5);
        }
    }

    // Runs a task on the host's event thread, between two paints, and waits for it
    public static void serially(final Runnable task) throws Exception
    {
        final boolean[] done = new boolean[1];
        // The lock is taken before the task is queued, so its notify waits until wait() has
        // released the lock and cannot be missed.
        synchronized(done)
        {
            Display.getDisplay(GameCanvas.midlet).callSerially(new Runnable()
            {
                public void run()
                {
                    task.run();
                    synchronized(done)
                    {
                        done[0] = true;
                        done.notify();
                    }
                }
            });
            // After 2 seconds the wait gives up; the check below tells a lost task from a finished
            // MIDlet.
            done.wait(2000);
        }
        // A task never runs once the MIDlet is gone.
        if(!done[0] && canvas() != null)
        {
            throw new AssertionError("the host ran no task");
        }
    }

    // Waits for at least the given number of paints
    public static void frames(int count) throws Exception
    {
        // Counting stops as soon as the canvas is gone.
        for(int i = 0; i < count && canvas() != null; i++)
        {
            display().repaint();
            // The host runs this once the pending paint is done.
            serially(new Runnable()
            {
                public void run()
                {
                }
            });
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

    // Presses a key and keeps it down
    public static void hold(int key) throws Exception
    {
        // A key pressed while input is off would be lost, so the press waits up to 5 seconds.
        // release does not wait.
        waitFor(new Condition()
        {
            public boolean holds()
            {
                return GameCanvas.inputEnabled;
            }
        }, 5000);
        display().keyPressed(key);
        // One paint lets the game see the key down.
        frames(1);
    }

    // Releases a held key
    public static void release(int key) throws Exception
    {
        // After the MIDlet has ended, for example by an exit key, there is nothing to release
        // into.
        if(canvas() == null)
        {
            return;
        }
        display().keyReleased(key);
        frames(2);
    }

    // Moves the main menu to an entry and picks it with fire
    public static void choose(int entry) throws Exception
    {
        // RIGHT steps menuIndex until it equals the entry.
        while(getInt("menuIndex") != entry)
        {
            press(RIGHT);
        }
        press(FIRE);
    }

    // Waits until the main menu offers "Продолжить" as its first entry
    public static void waitForContinue() throws Exception
    {
        waitFor(new Condition()
        {
            public boolean holds() throws Exception
            {
                // A max index of 5 means six entries, "Продолжить" among them. A fresh menu has 4.
                return getInt("menuMaxIndex") == 5;
            }
        }, 2000);
    }

    // Starts a new game from the main menu with the mage or the archer and waits for play
    public static void newGame(boolean mage) throws Exception
    {
        // "Новая игра" follows "Продолжить" when the menu offers it.
        choose(getInt("menuMaxIndex") == 5 ? 1 : 0);
        // archerSelected equal to mage means the other hero is selected, and RIGHT switches it.
        if(is("archerSelected") == mage)
        {
            press(RIGHT);
        }
        press(FIRE);
        waitForPlay();
    }

    // Waits until the hero can be moved: no sequence, level-up text or skills screen
    public static void waitForPlay() throws Exception
    {
        waitFor(new Condition()
        {
            public boolean holds() throws Exception
            {
                return getInt("screenState") == 1 && !is("levelComplete") && !is("levelUpActive") && GameCanvas.inputEnabled;
            }
        }, 10000);
    }

    // Returns the world x of the hero's feet
    public static int feetX() throws Exception
    {
        // With tileColumn 2, a heroX - scrollX of 100 gives 32 + 100 = 132, which is tile 8.
        return (getInt("tileColumn") << 4) + getInt("heroX") - getInt("scrollX");
    }

    // Returns the world y of the hero's feet
    public static int feetY() throws Exception
    {
        return (getInt("tileRow") << 4) + getInt("heroY") - getInt("scrollY");
    }

    // Holds a direction until the hero's feet reach a tile column or row, or stop moving
    public static void walk(int key, final int tile) throws Exception
    {
        final boolean across = key == LEFT || key == RIGHT;
        hold(key);
        int last = -1;
        int still = 0;
        // The walk ends at the target tile, or after 5 frames without movement, as at a wall.
        while(still < 5 && (across ? feetX() : feetY()) >> 4 != tile)
        {
            int now = across ? feetX() : feetY();
            // still counts the frames in a row with no change.
            still = now == last ? still + 1 : 0;
            last = now;
            frames(1);
        }
        release(key);
    }

    // Puts enemy e beside the hero, where the hero faces, and stuns it so that it stays
    public static void placeEnemy(final int e) throws Exception
    {
        final int[] enemyX = (int[])get("enemyX");
        final int[] enemyY = (int[])get("enemyY");
        final boolean[] enemyHurt = (boolean[])get("enemyHurt");
        final int[] enemyHurtTimer = (int[])get("enemyHurtTimer");
        // heroDir % 4 of 0 puts the enemy 20 pixels left of the feet; any other value puts it 20
        // right.
        final int x = feetX() + (getInt("heroDir") % 4 == 0 ? -20 : 20);
        final int y = feetY();
        // Written between paints, so the game loop never sees half an update.
        serially(new Runnable()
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

    // Shoots enemy e, kept beside the hero, until it is dead
    public static void kill(int e) throws Exception
    {
        while(getInt("enemyHealth", e) > 0)
        {
            // The enemy is placed again before each shot, so it is in front when the hit lands.
            placeEnemy(e);
            press(FIRE);
            frames(10);
        }
    }

    // Kills every enemy from the start, walks to the exit and waits for the briefing
    public static void finishLevel() throws Exception
    {
        int enemies = ((int[])get("enemyX")).length;
        for(int e = 0; e < enemies; e++)
        {
            kill(e);
        }
        // The exit lies 4 rows below and 3 columns beside the start, on the side away from the
        // map's middle.
        int column = feetX() >> 4;
        walk(DOWN, (feetY() >> 4) + 4);
        walk(column < 32 ? LEFT : RIGHT, column < 32 ? column - 3 : column + 3);
        waitFor(new Condition()
        {
            public boolean holds() throws Exception
            {
                // Tick 30 with briefing state 1 marks the briefing on screen.
                return getInt("cutsceneTick") == 30 && getInt("briefingState") == 1;
            }
        }, 5000);
    }
}
