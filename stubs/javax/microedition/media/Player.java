/* Stand-in for the pen's media API (JSR-135 shape; no registry serves it). */
package javax.microedition.media;

/** Times are in microseconds. */
public interface Player {
    /**
     * This stub lacks JSR-135's getState and player state constants.
     */
    long TIME_UNKNOWN = -1;

    void realize() throws MediaException;

    void prefetch() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    void deallocate();

    void close();

    long getDuration();

    long getMediaTime();

    long setMediaTime(long now) throws MediaException;

    void addPlayerListener(PlayerListener listener);

    Control getControl(String controlType);
}
