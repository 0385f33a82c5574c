import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer
{
    private static boolean enabled = true;
    /**
     * The one sound that plays now, and its player.
     */
    private static SoundPlayer current;
    private static Player player;
    private String resource;
    private int priority;

    // Keeps the resource name and the priority of a sound
    public SoundPlayer(String resource, int priority)
    {
        this.resource = resource;
        this.priority = priority;
    }

    // Starts the sound unless sound is off, it plays already or a sound of higher priority plays
    public void play()
    {
        // This uses the same lock as the static synchronized stopAll, so a stop cannot run in the
        // middle of a play.
        synchronized(SoundPlayer.class)
        {
            if(!enabled)
            {
                return;
            }
            // current and player are set and cleared together. A sound of equal priority replaces
            // the one playing, and any sound replaces one that has stopped.
            if(current != null && player.getState() == Player.STARTED && (current == this || current.priority > priority))
            {
                return;
            }
            // At most one player is open at a time; the old one is closed before the new one is
            // made.
            stopAll();
            try
            {
                InputStream in = getClass().getResourceAsStream(resource);
                // Any name not ending in ".mid" is passed as AMR.
                String type = resource.endsWith(".mid") ? "audio/midi" : "audio/amr";
                // The host returns null, or fails, for a type it cannot play; the sound is skipped.
                Player p = Manager.createPlayer(in, type);
                if(p != null)
                {
                    player = p;
                    current = this;
                    p.start();
                }
            }
            catch(Exception e)
            {
                // No decoder or no audio device: the game goes on without this sound.
            }
        }
    }

    // Stops the sound that plays now
    public static synchronized void stopAll()
    {
        if(player != null)
        {
            try
            {
                player.stop();
            }
            catch(Exception e)
            {
            }
            // close runs even when stop threw.
            player.close();
        }
        player = null;
        current = null;
    }

    // Tells whether sound is on
    public static boolean isEnabled()
    {
        return enabled;
    }

    // Turns sound on or off
    public static void setEnabled(boolean on)
    {
        enabled = on;
    }

    // Turns sound on when it is off and off when it is on
    public static void toggle()
    {
        // Turning sound off stops nothing already playing; play checks enabled only at its start.
        enabled = !enabled;
    }
}
