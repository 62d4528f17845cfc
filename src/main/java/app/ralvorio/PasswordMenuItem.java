/*
 * Top-level submenu holding a single PasswordSettingMenuItem, which backs out to this item.
 */
package app.ralvorio;

import com.belravan.i18n.TextResource;

/**
 * The top-level password protection menu item.
 */
class PasswordMenuItem extends SubMenuItem {

    private final PaperReplayMenu menu;

    PasswordMenuItem(PaperReplayMenu paperReplayMenu, TextResource titleText) {
        super(paperReplayMenu, titleText);
        this.menu = paperReplayMenu;
        addItem(new PasswordSettingMenuItem(menu, this));
    }
}
