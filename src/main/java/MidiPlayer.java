/*
 * Plays one MIDI resource at a time through the MMAPI Manager with a fixed loop count. Each play
 * closes the previous player and its stream before opening a new one, and stop closes in the same
 * way, so an instance holds at most one player. The static enabled flag gates only play.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
{
    static boolean enabled = true;
    private String resourcePath = null;
    private String mimeType;
    private int loops;
    private Player player = null;
    private InputStream stream = null;
    public static int volumeLevel = 0;

    /**
     * Passed to setLoopCount, where -1 means loop without end.
     */
    public MidiPlayer(int loopCount)
    {
        this.loops = loopCount;
    }

    public final void play(String resource)
    {
        mimeType = "audio/midi";
        // While disabled, a track that is already playing keeps playing.
        if (enabled)
            startPlayer(resource);
    }

    private synchronized void startPlayer(String resource)
    {
        closePlayer();
        resourcePath = resource;
        player = null;
        if (resourcePath == null)
            return;
        try
        {
            stream = getClass().getResourceAsStream(resourcePath);
            player = Manager.createPlayer(stream, mimeType);
            player.realize();
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(80);
            player.setLoopCount(loops);
            player.start();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch(MediaException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Errors from closing the stream are ignored, so resourcePath is always cleared.
     */
    private void closePlayer()
    {
        if (player != null)
        {
            player.close();
            player = null;
        }
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (Exception e)
            {
            }
            stream = null;
        }
        resourcePath = null;
    }

    public final void stop()
    {
        closePlayer();
    }
}
