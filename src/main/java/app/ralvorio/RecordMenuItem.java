/*
 * Toggles recording. When state is 1, open calls stopSession and the label reads stop; any other
 * state calls startSession and shows the record label. The menu closes after either.
 */
package app.ralvorio;

import com.belravan.i18n.ResourceBundle;
import com.belravan.i18n.TextResource;
import com.belravan.paperreplay.PaperReplay;

/**
 * PaperReplay top-level menu item for record / stop record
 * operations.
 */
class RecordMenuItem extends MenuItem {

    private final PaperReplay paperReplay;

    private final ResourceBundle resources;

    private final PaperReplayMenu menu;

    RecordMenuItem(final PaperReplayMenu menu, PaperReplay paperReplay, ResourceBundle resources) {
        super(menu);
        this.menu = menu;
        this.paperReplay = paperReplay;
        this.resources = resources;
    }

    void open() {
        if (paperReplay.state == 1)
            paperReplay.stopSession();
        else
            paperReplay.startSession();
        close();
    }

    public Object getText() {
        // The label is rebuilt on every request, so it follows the state without a reset; a
        // missing resource gives an empty string.
        String key = (paperReplay.state == 1 ?
            "menuitem.stop" : "menuitem.record");
        TextResource resource = resources.getTextResource(key);
        return (resource != null ? resource.getText() : "");
    }
}
