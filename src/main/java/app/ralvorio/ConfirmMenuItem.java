package app.ralvorio;

import com.belravan.i18n.TextResource;

import java.util.Vector;

/**
 * A menu item that asks for confirmation before
 * performing its action.
 */
abstract class ConfirmMenuItem extends MenuItem {

    /** The confirmation list */
    Vector items;

    /** Set to true while the confirmation is shown */
    boolean selected;

    private final PaperReplayMenu menu;

    ConfirmMenuItem(final PaperReplayMenu paperReplayMenu, TextResource titleText, TextResource confirmText) {
        super(paperReplayMenu, titleText);
        this.menu = paperReplayMenu;
        items = new Vector();
        items.addElement((confirmText != null ? confirmText.getText() : ""));
    }

    protected void reset() {
        super.reset();
        selected = false;
    }

    /* overrides MenuItem.open() */
    void open() {
        if (selected) {
            selected = false;
            confirm();
        } else {
            menu.activeItem = this;
            menu.showList(items, null);
            selected = true;
        }
    }

    /* overrides MenuItem.back() */
    protected boolean back() {
        selected = false;
        menu.showItem(this);
        return true;
    }

    protected abstract void confirm();
}
