/*
 * Hands control to a password plugin and reacts when it finishes. Open picks the set or remove
 * plugin depending on whether PaperReplay has a password, and passes this item as listener.
 * pluginDeactivated then decides what the menu shows, and the label follows the same password
 * check. Back and every non-success outcome return to the main list with the parent highlighted.
 */
package app.ralvorio;

import com.belravan.i18n.TextResource;
import com.belravan.ralvorio.RalvorioPlugin;
import com.belravan.ralvorio.PluginListener;

import java.util.Vector;

/**
 * PaperReplay menu item for specifying password protection.
 */
class PasswordSettingMenuItem extends MenuItem implements PluginListener {

    /**
     * Always empty, so getItems reports a list with no entries rather than null.
     */
    private Vector items;

    /**
     * The owning submenu item, used as the highlight target after back or a finished plugin.
     */
    private MenuItem parent;

    private final PaperReplayMenu menu;

    PasswordSettingMenuItem(final PaperReplayMenu menu, MenuItem parent) {
        super(menu);
        this.menu = menu;
        items = new Vector();
        this.parent = parent;
    }

    boolean back() {
        menu.showItem(parent);
        return true;
    }

    /**
     * Without a password set it calls activateSetPasswordPlugin(this), and with one
     * activateRemovePasswordPlugin(this); this item is passed as the plugin listener in both cases.
     */
    void open() {
        if (PaperReplayMenu.getPaperReplay(menu).getPassword() == null)
            PaperReplayMenu.getPaperReplay(menu).activateSetPasswordPlugin(this);
        else
            PaperReplayMenu.getPaperReplay(menu).activateRemovePasswordPlugin(this);
    }

    public void pluginActivated(RalvorioPlugin plugin) {
    }

    public void pluginDeactivated(final RalvorioPlugin plugin) {
        // Detached straight away so this plugin instance stops notifying this item.
        plugin.removePluginListener(this);
        if (plugin instanceof PasswordPlugin) {
            switch (((PasswordPlugin)plugin).getStatus()) {
                // The menu is left inactive with parent as activeItem, so a later Left can reopen
                // the main list at the parent.
                case PasswordPlugin.STATUS_OK:
                    menu.menuActive = false;
                    menu.activeItem = parent;
                    break;

                case PasswordPlugin.STATUS_EXTENDED_PASSWORD:
                case PasswordPlugin.STATUS_ERROR_IN_PASSWORD:
                case PasswordPlugin.STATUS_FAILED:
                    // Waits two seconds before returning to the parent item.
                    PaperReplayMenu.pause(2000L);
                    menu.showItem(parent);
                    break;

                default:
                    menu.showItem(parent);
                    break;
            }
        }
    }

    /**
     * The label follows the same getPassword() check as open, so it reads set or remove.
     */
    public Object getText() {
        String textId = PaperReplayMenu.getPaperReplay(menu).getPassword() == null ?
            "menuitem.set.password" : "menuitem.remove.password";
        TextResource resource = PaperReplayMenu.getResources(menu).getTextResource(textId);
        return resource != null ? resource.getText() : "";
    }

    Vector getItems() {
        return items;
    }
}
