package app.ralvorio;

import com.belravan.display.BrowseList;
import com.belravan.display.Image;
import com.belravan.i18n.TextResource;

import java.io.InputStream;
import java.util.Vector;

/**
 * Base class for menu items.
 * Menu items route 'browsing' operations through the
 * menu back to the current menu item.
 * <p>
 * The text display is blank by default.
 */
class MenuItem implements BrowseList.Item {

    String text;

    private final PaperReplayMenu menu;

    /**
     * The untitled form is for items that supply their own text through getText.
     */
    MenuItem(PaperReplayMenu menu) {
        this.menu = menu;
        text = "";
    }

    MenuItem(PaperReplayMenu menu, TextResource resource) {
        this.menu = menu;
        text = (resource != null ? resource.getText() : "");
    }

    /** Activates the item */
    void open() {
    }

    /** Backs out of the item */
    boolean back() {
        close();
        return false;
    }

    /** Resets the menuitem; called when the menu is activated */
    void reset() {
    }

    /** Closes the item and deactivates the menu */
    void close() {
        menu.menuActive = false;
    }

    /**
     * Retrieves a list of items for this item or null if none.
     */
    Vector getItems() {
        return null;
    }

    public String toString() {
        return text;
    }

    public String getAudioMimeType() {
        // Default - no audio
        return null;
    }

    public InputStream getAudioStream() {
        // Default - no audio
        return null;
    }

    public Image getIcon() {
        // Default - no icon
        return null;
    }

    public Object getText() {
        return text;
    }

    public boolean isSelectable() {
        return true;
    }
}
