/* Stand-in for the pen's media API (JSR-135 shape; no registry serves it). */
package javax.microedition.media;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.media.protocol.DataSource;

public class Manager {
    private Manager() {
    }

    /** Only the microphone ("capture://audio...") is served by locator. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        // A null locator throws MediaException here, while JSR-135 throws
        // IllegalArgumentException.
        if (locator == null || !locator.startsWith("capture://audio")) {
            throw new MediaException("Unsupported locator: " + locator);
        }
        return new CapturePlayer();
    }

    /** A player for a stored WAV file. */
    public static Player createPlayer(DataSource source) throws IOException, MediaException {
        return new FilePlayer(source.getLocator());
    }

    /** Tells each listener of a player's event, on the calling thread. */
    static void send(Player player, Vector listeners, String event, Object data) {
        Object[] copy = listeners.toArray();
        for (int i = 0; i < copy.length; i++) {
            ((PlayerListener) copy[i]).playerUpdate(player, event, data);
        }
    }
}
