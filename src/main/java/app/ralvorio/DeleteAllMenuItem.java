/*
 * Top-level item that calls resetSessions on PaperReplay and closes the menu once its single
 * confirmation line is accepted. With no sessions it skips the confirmation.
 */
package app.ralvorio;

import com.belravan.i18n.TextResource;
import com.belravan.paperreplay.PaperReplay;

/**
 * PaperReplay top-level menu item for deleting all sessions.
 */
class DeleteAllMenuItem extends ConfirmMenuItem {

    private final PaperReplay paperReplay;

    private final PaperReplayMenu menu;

    DeleteAllMenuItem(PaperReplayMenu menu, TextResource titleText, TextResource confirmText, PaperReplay paperReplay) {
        super(menu, titleText, confirmText);
        this.menu = menu;
        this.paperReplay = paperReplay;
    }

    /** Deletes all sessions */
    public void confirm() {
        paperReplay.resetSessions();
        close();
    }

    void open() {
        int nsessions = paperReplay.getSessions().size();
        if (nsessions == 0) {
            paperReplay.feedback.handleKey(4);
            // activeItem is set before closing so that a later Left in the inactive menu can bring
            // the main list back at this item.
            menu.activeItem = this;
            close();
        } else {
            super.open();
        }
    }
}
