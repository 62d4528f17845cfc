/* Stand-in for the pen's media API (JSR-135 shape; no registry serves it). */
package javax.microedition.media.protocol;

/**
 * Concrete in this stub, unlike JSR-135, where DataSource is abstract.
 */
public class DataSource {
    private final String locator;

    public DataSource(String locator) {
        this.locator = locator;
    }

    public String getLocator() {
        return locator;
    }
}
