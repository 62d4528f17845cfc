/* Stand-in for the pen's media API (JSR-135 shape; no registry serves it). */
package javax.microedition.media;

public interface PlayerListener {
    String STARTED = "started";
    String STOPPED = "stopped";
    String END_OF_MEDIA = "endOfMedia";
    String CLOSED = "closed";
    String RECORD_STARTED = "recordStarted";
    String RECORD_STOPPED = "recordStopped";

    void playerUpdate(Player player, String event, Object eventData);
}
