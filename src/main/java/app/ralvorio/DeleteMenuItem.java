package app.ralvorio;

import com.belravan.display.Transition;
import com.belravan.i18n.TextResource;
import com.belravan.paperreplay.PaperReplay;

/**
 * PaperReplay top-level menu item for deleting pages.
 */
class DeleteMenuItem extends ConfirmPageMenuItem {

    private final PaperReplay paperReplay;

    private final PaperReplayMenu menu;

    DeleteMenuItem(PaperReplayMenu menu, TextResource titleText, TextResource confirmText, PaperReplay paperReplay) {
        super(menu, titleText, confirmText);
        this.menu = menu;
        this.paperReplay = paperReplay;
    }

    /** Deletes the given session */
    protected void perform(ReplaySession session) {
        // After deleting, it shows mode 3 for two seconds, then reopens the page list. Reset runs
        // first so the list is reloaded without the deleted page, and the selection comes from
        // paperReplay.pendingIndex.
        paperReplay.closeSession(session);
        paperReplay.feedback.handleKey(3);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        super.reset();
        selectedIndex = paperReplay.pendingIndex;
        PaperReplayMenu.getBrowser(menu).setTransition(Transition.LEFT_TO_RIGHT);
        // The call to reset cleared pending, so this open shows the page list again rather than
        // treating it as a pick.
        super.open();
    }
}
