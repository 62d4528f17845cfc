/* Stand-in for the pen runtime's UI API (no registry serves it). */
package com.belravan.ui;

import com.belravan.display.AttributedText;
import com.belravan.display.Displayable;

/** A text label; it is printed as its plain text. */
public class ScrollLabel extends Displayable {
    private String text = "";

    public void draw(String text, boolean scroll) {
        this.text = text;
        changed();
    }

    public void draw(AttributedText text, boolean scroll) {
        draw(String.valueOf(text), scroll);
    }

    protected String describe() {
        return "label: " + text;
    }
}
