import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's MIDI sounds through MMAPI, one at a time. A sound that fails to load or play
 * (for example with no audio device) is skipped quietly.
 */
public final class SoundPlayer {

    private final Vector players = new Vector();
    private Player current;

    /**
     * Returns the sound's id, or -1 when it could not be loaded.
     */
    public int loadSound(String path) {
        try {
            InputStream in = GraphicsHelper.openResource(path);
            Player player = Manager.createPlayer(in, "audio/midi");
            // Loading and prefetching here leaves play only to rewind and start.
            player.realize();
            player.prefetch();
            players.addElement(player);
            // Ids are indexes in load order. A failed load takes no id.
            return players.size() - 1;
        } catch (Throwable e) {
            return -1;
        }
    }

    public void play(int id, int loops) {
        if (id < 0 || id >= players.size()) {
            return;
        }
        // Stops the current sound first, so only one sound plays at a time.
        stop();
        try {
            current = (Player) players.elementAt(id);
            // Rewinds, so a sound always plays from its start.
            current.setMediaTime(0);
            current.setLoopCount(loops);
            current.start();
        } catch (Throwable e) {
        }
    }

    public void stop() {
        try {
            if (current != null) {
                current.stop();
            }
        } catch (Throwable e) {
        }
        // current is cleared even when stop throws.
        current = null;
    }
}
