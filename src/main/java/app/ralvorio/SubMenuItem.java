package app.ralvorio;

import com.belravan.i18n.TextResource;

import java.util.Vector;

/**
 * A list of menu items.  A simple method of control when
 * there are multiple options on a menu page.
 */
class SubMenuItem extends MenuItem {

    /** A Vector of items */
    private Vector items;

    private int selectedIndex;

    private final PaperReplayMenu menu;

    SubMenuItem(PaperReplayMenu menu, TextResource resource) {
        super (menu, resource);
        this.menu = menu;
        items = new Vector();
    }

    /**
     * selectedIndex is never changed here, so it stays 0 and opening always lands on the first
     * sub-item, which becomes the active item.
     */
    void open() {
        menu.activeItem = (MenuItem)getItems().elementAt(selectedIndex);
        menu.showListAt(getItems(), null, selectedIndex);
    }

    void addItem(MenuItem item) {
        items.addElement(item);
    }

    Vector getItems() {
        return items;
    }
}
