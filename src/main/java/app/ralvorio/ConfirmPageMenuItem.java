/*
 * Adds a confirmation step to page selection. The first open shows the page list, and picking a
 * page stores it in chosen and shows a single confirmation line. A second open then runs perform
 * on the chosen page. Back from the confirmation returns to the page list with that page
 * highlighted, and reset and close both drop the choice.
 */
package app.ralvorio;

import com.belravan.i18n.TextResource;

import java.util.Vector;

/**
 * A menu item that allows a page selection to be confirmed.
 */
abstract class ConfirmPageMenuItem extends PageListMenuItem {

    /** The chosen page */
    ReplaySession chosen;

    /** The confirmation list */
    Vector confirmItems;

    private final PaperReplayMenu menu;

    ConfirmPageMenuItem(final PaperReplayMenu paperReplayMenu, TextResource titleText,
                      TextResource confirmText) {
        super(paperReplayMenu, titleText);
        this.menu = paperReplayMenu;
        confirmItems = new Vector();
        confirmItems.addElement((confirmText != null ? confirmText.getText() : ""));
    }

    protected void reset() {
        chosen = null;
        super.reset();
    }

    void open() {
        if (chosen != null)
            perform(chosen);
        else
            super.open();
    }

    protected boolean back() {
        if (chosen != null) {
            // PageListMenuItem.open cleared pending and set selectedIndex to -1 before choose, so
            // super.open reshows the list at the page matching chosen.getActive(), or with no
            // highlight if it isn't in the list.
            int selectedIndex = getItems().indexOf(chosen.getActive());
            if (selectedIndex >= 0)
                setSelectedIndex(selectedIndex);
            chosen = null;
            super.open();
            return true;
        }
        return super.back();
    }

    protected void choose(ReplaySession session) {
        chosen = session;
        // Show the confirmation list
        menu.showList(confirmItems, null);
    }

    /* overrides PageListMenuItem.close() */
    void close() {
        chosen = null;
        super.close();
    }
}
