/* Stand-in for the pen runtime's display API (no registry serves it). */
package com.belravan.display;

/** A fixed-width screen font. */
public class Font {
    private final int size;

    private Font(int size) {
        this.size = size;
    }

    public static Font getFont(int face, int style, int size) {
        return new Font(size);
    }

    public int getSize() {
        return size;
    }

    public int stringWidth(String s) {
        return s.length() * (size <= 8 ? 5 : 6);
    }
}
