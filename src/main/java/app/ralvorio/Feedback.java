package app.ralvorio;

import com.belravan.i18n.ResourceBundle;
import com.belravan.paperreplay.PaperReplay;

public class Feedback {

    /** Helper to play sounds in response to key presses. */
    private SoundPlayer soundPlayer;

    /** Helper to provide screen menus in response to key presses. */
    private ReplayScreenManager menu;

    /** The actual screen. */
    private ReplayHolder display;

    /** used to translate strings */
    public final ResourceBundle resources;

    /**
     * Creates its sound, menu and screen helpers from the same PaperReplay instance.
     */
    public Feedback(PaperReplay replay, ResourceBundle resources) {
        soundPlayer = new SoundPlayer(replay, resources);
        menu = new ReplayScreenManager(replay, resources);
        display = new ReplayHolder(replay);

        this.resources = resources;
    }

    /**
     * Provides audio/visual feedback for the specified key.
     *
     * @param key the key or activity code
     */
    public void handleKey(int key) {
        // The sound is played before the screen changes, for the same key.
        soundPlayer.playKeySound(key);
        menu.showScreenOrMessage(key);
    }

    /**
     * Provides audio/visual feedback for the specified key, combined with a text prefix.
     *
     * @param key the key or activity code
     * @param prefix text prefix for the screen message
     */
    public void handleKeyWithText(int key, String prefix) {
        // Same as handleKey, except that the screen message gets the given prefix.
        soundPlayer.playKeySound(key);
        menu.showScreenOrMessageWithPrefix(key, prefix);
    }

    /**
     * Returns the screen menu helper.
     *
     * @return the screen menu helper
     */
    public ReplayScreenManager getMenu() {
        return menu;
    }

    public SoundPlayer getSoundPlayer() {
        return soundPlayer;
    }

    public ReplayHolder getDisplay() { return display; }
}
