package app.ralvorio;

import com.belravan.paperreplay.PaperReplay;
import com.belravan.ralvorio.RalvorioPlugin;
import com.belravan.ralvorio.PluginListener;

public class PasswordListener implements PluginListener
{
    private boolean wasMenuActive;
    private MenuItem savedItem;
    private final Runnable onSuccess;
    private final ReplaySession session;
    private final int targetState;
    private final PaperReplay paperReplay;

    public PasswordListener(PaperReplay paperReplay, final Runnable runnable, ReplaySession session, int targetState) {
        this.paperReplay = paperReplay;
        this.onSuccess = runnable;
        this.session = session;
        this.targetState = targetState;
    }

    /**
     * Saves the menu state and deactivates it while the password plugin is shown, so menu events
     * are not handled in the meantime.
     */
    public void pluginActivated(RalvorioPlugin plugin) {
        this.wasMenuActive = PaperReplay.getMenuHandler(paperReplay).menuActive;
        PaperReplay.getMenuHandler(paperReplay).menuActive = false;
        this.savedItem = PaperReplay.getMenuHandler(paperReplay).activeItem;
    }

    /**
     * Removes itself first so it is notified only once. On success it runs the callback and then
     * PaperReplay.setPlayingState. On failure it sets the session's playState to targetState, restores the menu and
     * the saved item if the menu had been active, or else, when no ReplayCanvas is showing, waits
     * two seconds and shows the main menu.
     */
    public void pluginDeactivated(RalvorioPlugin plugin) {
        plugin.removePluginListener(this);
        PaperReplay.setPasswordVerified(paperReplay, ((EnterPasswordPlugin)plugin).isPasswordVerified());
        Log.info("PaperReplay", "getPasswordFromUser", PaperReplay.isPasswordVerified(paperReplay) ? "Valid password" : "Invalid password!");
        if (PaperReplay.isPasswordVerified(paperReplay)) {
            this.onSuccess.run();
            PaperReplay.setPlayingState(paperReplay);
        } else {
            this.session.playState = this.targetState;
            paperReplay.setIdle(paperReplay.state == 2);
            if (this.wasMenuActive) {
                PaperReplay.getMenuHandler(paperReplay).menuActive = true;
                if (this.savedItem != null)
                    PaperReplay.getMenuHandler(paperReplay).showItem(this.savedItem);
            } else if (!(PaperReplay.getContext(paperReplay).getDisplay().getCurrent() instanceof ReplayCanvas)) {
                PaperReplay.sleep(2000L);
                PaperReplay.getMenuHandler(paperReplay).showMainMenu();
            }
        }
    }
}
