/* Stand-in for the pen runtime's utility API (no registry serves it). */
package com.belravan.util;

/** Splits text at a separator; empty text has no tokens. */
public class Tokenizer {
    private final String text;
    private final char separator;
    private int pos;

    public Tokenizer(String text, char separator) {
        this.text = text;
        this.separator = separator;
        pos = text.length() == 0 ? 1 : 0;
    }

    public boolean hasMoreTokens() {
        return pos <= text.length();
    }

    public String nextToken() {
        int end = text.indexOf(separator, pos);
        if (end < 0) {
            end = text.length();
        }
        String token = text.substring(pos, end).trim();
        pos = end + 1;
        return token;
    }
}
