package app.ralvorio;

import com.belravan.display.BrowseList;
import com.belravan.i18n.TextResource;

import java.util.Vector;

/**
 * A menu item that behaves as a menu with the exception
 * that it swaps out the menu contents to allow page
 * selection to be made beneath the main menu item title.
 * <p>
 * Once a page has been selected, this item takes over again
 * and performs its action on the page.
 */
abstract class PageListMenuItem extends MenuItem {

    /** A title for the item */
    BrowseList.Title title;

    /** A list of items shown when this item 'overflows' */
    Vector items;

    /** Set to true when this item is overflowed (ie. showing pages) */
    boolean pending;

    int selectedIndex;

    private final PaperReplayMenu menu;

    PageListMenuItem(final PaperReplayMenu menu, TextResource titleText) {
        super(menu, titleText);
        this.menu = menu;
        selectedIndex = -1;
    }

    /** Indicates an active item that should be highlighted */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * Reloads the page list from the menu on every reset, so it reflects any deletions made since
     * the last visit.
     */
    protected void reset() {
        pending = false;
        selectedIndex = -1;
        items = menu.getPages();
        super.reset();
    }

    /** Activate and start the selection process */
    void open() {
        if (pending == false) {
            Vector pages = getItems();
            if (pages != null && pages.size() > 0) {
                menu.showListAt(pages, title, selectedIndex);
                pending = true;
            } else {
                menu.handleKey(4);
                close();
            }
            menu.activeItem = this;
            selectedIndex = -1;
        } else {
            // A second open takes the highlighted entry as a SessionRef. If the ref or the
            // reopened session is null, the item stays pending and nothing happens.
            SessionRef ref = (SessionRef)menu.getCurrent();
            if (ref != null) {
                ReplaySession session = ReplaySession.reopen(ref, PaperReplayMenu.getPaperReplay(menu));
                if (session != null) {
                    pending = false;
                    choose(session);
                }
            }
        }
    }

    /** Abort and cleanup the selection process */
    boolean back() {
        pending = false;
        // Show the main menu with this item selected
        menu.showItem(this);
        return true;
    }

    void close() {
        pending = false;
        super.close();
    }

    Vector getItems() {
        return items;
    }

    void choose(ReplaySession session) {
        perform(session);
    }

    protected abstract void perform(ReplaySession session);
}
