package app.ralvorio;

import com.belravan.i18n.TextResource;
import com.belravan.paperreplay.PaperReplay;

/**
 * PaperReplay top-level menu item for playing pages.
 * This menu item allows pages to be selected for playing.
 */
class PlayMenuItem extends PageListMenuItem {

    private final PaperReplay paperReplay;

    private final PaperReplayMenu menu;

    PlayMenuItem(PaperReplayMenu menu, TextResource titleText, PaperReplay paperReplay) {
        super(menu, titleText);
        this.menu = menu;
        this.paperReplay = paperReplay;
    }

    /**
     * Plays the chosen session and then closes the menu, bypassing the confirmation override in
     * subclasses.
     */
    protected void perform(ReplaySession session) {
        paperReplay.switchToSession(session);
        super.close();
    }
}
