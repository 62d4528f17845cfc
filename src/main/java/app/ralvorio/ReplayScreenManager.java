package app.ralvorio;

import com.belravan.display.AttributedText;
import com.belravan.display.BrowseList;
import com.belravan.display.Display;
import com.belravan.display.Transition;
import com.belravan.i18n.ResourceBundle;
import com.belravan.i18n.TextResource;
import com.belravan.paperreplay.PaperReplay;
import com.belravan.ui.ScrollLabel;

import java.util.Vector;

/**
 * The Replay Screen Manager.
 */
public class ReplayScreenManager {

    /**
     * The display.
     */
    private Display display;

    /**
     * The canvas.
     */
    private ReplayCanvas canvas;

    /**
     * The browse list.
     */
    private BrowseList browseList;

    /**
     * The widgets.
     */
    private Widget[] screens;

    /**
     * The message keys.
     */
    private static final String[] messageKeys = {
        "delete.op",
        "delete.done",
        "no.sessions",
        "playback.failed",
        "memory.full",
        "no.current.session",
        "all.sessions.deleted",
        "delete.tap.again",
        "delete.cancelled",
        "delete.failed",
        "password.enter.new",
        "password.error.system",
        "password.confirmed",
        null,
        "password.removed",
        "password.remove",
        "password.invalid",
        "password.incorrect",
        "password.enter.current",
        "password.success",
        "stroke.storage.full",
    };

    /**
     * The resources.
     */
    private ResourceBundle resources;

    /**
     * Constructs the Replay Screen Manager.
     * @param replay The paper replay.
     * @param text The resource bundle.
     */
    public ReplayScreenManager(PaperReplay replay, ResourceBundle text) {
        display = replay.getContext().getDisplay();
        canvas = ReplayCanvas.getInstance();
        browseList = new BrowseList();
        // Identifiers 0 and 1 select these two screens; every identifier from 2 upward indexes
        // messageKeys, so adding a screen shifts every message identifier by one.
        screens = new Widget[2];
        screens[0] = new RecordingScreen(text);
        screens[1] = new PlaybackScreen(text);
        resources = text;
    }

    /**
     * Indicates the screen is showing.
     * @param window The window identifier.
     * @return True if the screen is showing, false otherwise.
     */
    public boolean isScreenShowing(int window) {
        // Throws if window is outside 0..1, unlike getScreen, which returns null for out-of-range
        // identifiers.
        return display.getCurrent() == canvas && canvas.getScreen() == screens[window];
    }

    /**
     * Shows the screen, or the message for the identifier.
     * @param window The window identifier.
     */
    public void showScreenOrMessage(int window) {
        Widget widget = getScreen(window);
        if (widget != null) {
            showScreen(widget);
        } else {
            String message = getMessage(window);
            if (message != null) {
                // Nothing is shown when the identifier is out of range, the key slot is null or
                // the bundle has no text for the key.
                showMessage(message);
            }
        }
    }

    /**
     * Shows the screen, or the message for the identifier preceded by a prefix.
     * @param window The window identifier.
     * @param name The prefix.
     */
    public void showScreenOrMessageWithPrefix(int window, String name) {
        Widget screen = getScreen(window);
        if (screen != null) {
            showScreen(screen);
        } else {
            String message = getMessage(window);
            if (message != null) {
                // The prefix goes in front of the message text before enriched parsing, so markup
                // in the prefix is parsed too.
                showMessage(name + message);
            }
        }
    }

    /**
     * Returns the recording screen.
     * @return The recording window screen.
     */
    public RecordingScreen getRecordingScreen() {
        return (RecordingScreen) screens[0];
    }

    /**
     * Returns the playback screen.
     * @return The playback window screen.
     */
    public PlaybackScreen getPlaybackScreen() {
        return (PlaybackScreen) screens[1];
    }

    /**
     * Returns the screen.
     */
    private Widget getScreen(int window) {
        Widget widget = null;
        if (window < 0 || window >= screens.length) {
            return widget;
        } else {
            widget = screens[window];
        }
        return widget;
    }

    /**
     * Returns the message; identifiers after the screens index the message keys.
     */
    private String getMessage(int window) {
        String message = null;
        // For example, identifier 2 gives offset 0, "delete.op", and identifier 15 lands on the
        // null slot, so it shows nothing.
        int offset = window - screens.length;
        if (offset < 0 || offset >= messageKeys.length) {
            return message;
        } else {
            String key = messageKeys[offset];
            TextResource textResource = resources.getTextResource(key);
            if (textResource != null) {
                message = textResource.getText();
            }
            return message;
        }
    }

    /**
     * Changes visibility.
     * @param enabled Indicates visibility.
     */
    public void setCanvasVisible(boolean enabled) {
        if (enabled) {
            display.setCurrent(canvas);
        }
        // Disabling only stops painting; the display keeps the canvas as current.
        canvas.setPaintEnabled(enabled);
    }

    /**
     * Shows the screen on the canvas.
     */
    public void showScreen(Widget screen) {
        if (screen != null) {
            canvas.setScreen(screen);
            if (display.getCurrent() != canvas) {
                display.setCurrent(canvas);
            }
        }
    }

    /**
     * Shows the browse list and moves the focus to the previous item.
     */
    public void focusPrevious() {
        if (display.getCurrent() != browseList) {
            display.setCurrent(browseList);
        }
        // Moving focus happens after switching, so the list is showing before focus moves.
        browseList.focusToPrevious();
    }

    /**
     * Shows the browse list and moves the focus to the next item.
     */
    public void focusNext() {
        if (display.getCurrent() != browseList) {
            display.setCurrent(browseList);
        }
        browseList.focusToNext();
    }

    /**
     * Sets transition.
     */
    public void setTransition(Transition transition) {
        display.setTransition(transition);
    }

    /**
     * Initializes browsing list.
     */
    public void showBrowseList(Vector sessions, BrowseList.Title label) {
        showBrowseListAt(sessions, label, -1);
    }

    /**
     * Initializes focus and browsing of list.
     */
    public void showBrowseListAt(Vector sessions, BrowseList.Title label, int focus) {
        // A new list replaces the old one each time; a focus of -1 is passed on unchanged to
        // setFocusItem.
        BrowseList list = new BrowseList(sessions, label);
        list.setFocusItem(focus);
        if (display.getCurrent() != list) {
            display.setCurrent(list);
        }
        // Stored only after it is made current, so activate reads the new list's focus.
        browseList = list;
    }

    /**
     * Gets focused item.
     */
    public Object getFocusItem() {
        // Returns null whenever anything other than the latest browse list is current.
        if (display.getCurrent() == browseList) {
            return browseList.getFocusItem();
        } else {
            return null;
        }
    }

    /**
     * Shows the message in a scroll label.
     */
    public void showMessage(String message) {
        ScrollLabel label = new ScrollLabel();
        Object text = AttributedText.parseEnriched(message, null);
        if (text instanceof AttributedText) {
            label.draw((AttributedText) text, true);
        } else if (text instanceof String || text != null) {
            label.draw(text.toString(), true);
        }
        // The label replaces whatever was current, including the replay canvas.
        display.setCurrent(label);
    }
}
