/* Stand-in for the pen's media API (JSR-135 shape; no registry serves it). */
package javax.microedition.media;

public class MediaException extends Exception {
    public MediaException(String reason) {
        super(reason);
    }
}
