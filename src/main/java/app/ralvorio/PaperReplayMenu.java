package app.ralvorio;

import com.belravan.display.BrowseList;
import com.belravan.display.Transition;
import com.belravan.event.MenuEvent;
import com.belravan.i18n.ResourceBundle;
import com.belravan.paperreplay.PaperReplay;

import java.util.Vector;

/**
 * PaperReplay menu controller class.
 */
public class PaperReplayMenu {
    /** A list of the menu items (<code>MenuItem</code> objects) */
    private Vector items;

    /** A flag which is set while the menu is active */
    public boolean menuActive;

    /** The active menu item */
    MenuItem activeItem;

    /** A reference to the <code>PaperReplay</code> instance */
    private PaperReplay paperReplay;

    /** A reference to the <code>ReplayScreenManager</code> */
    private ReplayScreenManager browser;

    /** A reference to the menu text resources */
    private ResourceBundle resources;

    /**
     * Builds the five top-level items in a fixed order; getItem(1) in handleEvent depends on the
     * play item staying at index 1.
     */
    public PaperReplayMenu(PaperReplay paperReplay, ResourceBundle resources) {
        this.paperReplay = paperReplay;
        this.browser = this.paperReplay.feedback.getMenu();
        this.resources = resources;
        this.items = new Vector();
        MenuItem menuitem;

        // The record / stop top-level menu item
        menuitem = new RecordMenuItem(this, paperReplay, resources);
        items.addElement(menuitem);

        // The play page top-level menu item
        menuitem = new PlayMenuItem(this, resources.getTextResource("menuitem.play"), paperReplay);
        items.addElement(menuitem);

        // The delete page top-level menu item
        menuitem = new DeleteMenuItem(this, resources.getTextResource("menuitem.delete"), resources.getTextResource("confirm.delete"), paperReplay);
        items.addElement(menuitem);

        // The delete all top-level menu item
        menuitem = new DeleteAllMenuItem(this, resources.getTextResource("menuitem.delete.all"), resources.getTextResource("confirm.delete.all"), paperReplay);
        items.addElement(menuitem);

        // The password setting top-level menu item
        menuitem = new PasswordMenuItem(this, resources.getTextResource("menuitem.password.protection"));
        items.addElement(menuitem);

        // Starts inactive so the first menu event goes through the inactive branch and shows the
        // main menu.
        deactivate();
    }

    MenuItem getItem(int index) {
        return (MenuItem)items.elementAt(index);
    }

    public void refresh() {
        activate(null, -1);
    }

    /**
     * Resets every item before showing anything, so page lists and pending confirmations from an
     * earlier visit are cleared. A negative selectedIndex shows the main menu positioned at the
     * given item instead of opening its page list.
     */
    public void activate(MenuItem menuitem, int selectedIndex) {
        menuActive = true;
        activeItem = null;
        for (int i = 0; i < items.size(); i++)
            ((MenuItem)items.elementAt(i)).reset();
        if (menuitem != null) {
            // For menuitems which work on a page list, select the given page
            if (menuitem instanceof PageListMenuItem && selectedIndex >= 0) {
                ((PageListMenuItem)menuitem).setSelectedIndex(selectedIndex);
                menuitem.open();
            } else {
                // Otherwise show the main menu at the given item
                showItem(menuitem);
            }
        } else {
            showMainMenu();
        }
    }

    /**
     * The item at index must be a PageListMenuItem, or the cast throws ClassCastException.
     */
    public void selectItem(int index) {
        if (menuActive)
            deactivate();
        menuActive = true;
        activeItem = null;
        PageListMenuItem menuitem = (PageListMenuItem)items.elementAt(index);
        // Behave as if this menu item had just been closed
        // This ensures that the page list will be reset
        menuitem.reset();
        menuitem.open();
    }

    public void showList(Vector items, BrowseList.Title title) {
        browser.showBrowseList(items, title);
    }

    public void showListAt(Vector items, BrowseList.Title title, int selectedIndex) {
        browser.showBrowseListAt(items, title, selectedIndex);
    }

    public void showMainMenu() {
        activeItem = null;
        showList(items, null);
    }

    public void showItem(MenuItem menuitem) {
        activeItem = null;
        // If menuitem is not in the list, indexOf gives -1 and that index is passed on to the
        // browser.
        int selectedIndex = items.indexOf(menuitem);
        showListAt(items, null, selectedIndex);
    }

    public Object getCurrent() {
        return browser.getFocusItem();
    }

    public void handleKey(int key) {
        paperReplay.feedback.handleKey(key);
    }

    public void deactivate() {
        menuActive = false;
        activeItem = null;
    }

    /**
     * Returns true when the event was consumed or the menu should hide; Select always returns
     * false.
     */
    public boolean handleEvent(final MenuEvent event) {
        Log.info("Menu", "handleEvent",
                "MenuEvent received " + event.getId() + " ('" + (char)event.getId() + "')" +
                " menuActive=" + menuActive);
        if (event == MenuEvent.Activated){
            return true;
        }

        // While inactive, any event other than Activated re-enters the menu and is consumed.
        if (!menuActive) {
            if (event == MenuEvent.Left && browser.isScreenShowing(1)) {
                // Jump to the play menu item with the current session selected
                PageListMenuItem menuitem = (PageListMenuItem)getItem(1);
                // The current session may not be in the page list; falling back to 0 selects the
                // first page.
                int selectedIndex = paperReplay.getSessions().indexOf(paperReplay.rs.getActive());
                if (selectedIndex < 0)
                    selectedIndex = 0;
                activate(menuitem, selectedIndex);
            } else {
                if (event == MenuEvent.Right) {
                    browser.setTransition(Transition.DEFAULT);
                }
                // activeItem can survive deactivation, for example when DeleteAllMenuItem sets
                // itself before closing, so Left reopens that item rather than the main menu.
                if (event == MenuEvent.Left && activeItem != null) {
                    // Behave as if the current activeItem had been selected
                    activate(activeItem, -1);
                } else {
                    refresh();
                }
            }
            return true;
        }

        boolean hideMenu = true;

        if (event == MenuEvent.Up) {
            browser.focusPrevious();
        } else if (event == MenuEvent.Down) {
            browser.focusNext();
        } else if (event == MenuEvent.Left) {
            // Back is ignored while paperReplay.playing is set or no item is active, and the menu stays
            // shown.
            if (activeItem != null && !paperReplay.playing)
                hideMenu = activeItem.back();
            else
                hideMenu = false;
        } else if (event == MenuEvent.Right) {
            if (activeItem != null) {
                activeItem.open();
            } else {
                // With no active item, Right opens whichever main-menu entry the browser currently
                // highlights.
                MenuItem current = (MenuItem)browser.getFocusItem();
                if (current != null)
                    current.open();
            }
        }
        if (event != MenuEvent.Select)
            return hideMenu;
        return false;
    }

    public Vector getPages() {
        return paperReplay.getSessions();
    }

    /**
     * Interruption is swallowed, so the pause can end early without any signal.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
        }
    }

    static ReplayScreenManager getBrowser(PaperReplayMenu menu) {
        return menu.browser;
    }

    static PaperReplay getPaperReplay(PaperReplayMenu menu) {
        return menu.paperReplay;
    }

    static void pause(long millis) {
        sleep(millis);
    }

    static ResourceBundle getResources(PaperReplayMenu menu) {
        return menu.resources;
    }
}
