/* Stand-in for the pen runtime's display API (no registry serves it). */
package com.belravan.display;

import java.io.InputStream;
import java.util.Vector;

/** A list to browse; it is printed with the focused item in brackets. */
public class BrowseList extends Displayable {
    public interface Item {
        String getAudioMimeType();

        InputStream getAudioStream();

        Image getIcon();

        Object getText();

        boolean isSelectable();
    }

    public static class Title {
    }

    private final Vector items;
    private int focus;

    public BrowseList() {
        this(new Vector(), null);
    }

    public BrowseList(Vector items, Title title) {
        this.items = items;
    }

    /** -1 focuses the first item. */
    public void setFocusItem(int index) {
        focus = Math.max(0, Math.min(index, items.size() - 1));
        changed();
    }

    public Object getFocusItem() {
        return items.isEmpty() ? null : items.elementAt(focus);
    }

    public void focusToNext() {
        if (!items.isEmpty()) {
            setFocusItem((focus + 1) % items.size());
        }
    }

    public void focusToPrevious() {
        if (!items.isEmpty()) {
            setFocusItem((focus + items.size() - 1) % items.size());
        }
    }

    protected String describe() {
        StringBuffer line = new StringBuffer("list:");
        for (int i = 0; i < items.size(); i++) {
            Object o = items.elementAt(i);
            String text = String.valueOf(o instanceof Item ? ((Item) o).getText() : o);
            line.append(i == 0 ? " " : " | ").append(i == focus ? "[" + text + "]" : text);
        }
        return line.toString();
    }
}
