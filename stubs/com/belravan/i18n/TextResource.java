/* Stand-in for the pen runtime's text and resource API (no registry serves it). */
package com.belravan.i18n;

public class TextResource {
    private final String text;

    TextResource(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
