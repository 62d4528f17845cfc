/* Stand-in for the pen runtime's display API (no registry serves it). */
package com.belravan.display;

/** Draws on an image; line style 0 draws blank pixels, -1 ink. */
public class Graphics {
    private final Image dest;
    private final Font font = Font.getFont(0, 0, 8);
    private boolean inkLines = true;
    private int penX;
    private int penY;

    private Graphics(Image dest) {
        this.dest = dest;
    }

    public static Graphics getGraphics(Image image) {
        return new Graphics(image);
    }

    public Image getDestination() {
        return dest;
    }

    public Font getFont() {
        return font;
    }

    public int getClipX() {
        return 0;
    }

    public int getClipY() {
        return 0;
    }

    public int getClipWidth() {
        return dest.width;
    }

    public int getClipHeight() {
        return dest.height;
    }

    public void setLineStyle(int style) {
        inkLines = style != 0;
    }

    private void set(int x, int y, boolean on) {
        if (x >= 0 && y >= 0 && x < dest.width && y < dest.height) {
            dest.ink[y * dest.width + x] = on;
        }
    }

    private void fill(int x, int y, int w, int h, boolean on) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                set(i, j, on);
            }
        }
    }

    public void clearRect() {
        fill(0, 0, dest.width, dest.height, false);
    }

    public void clearRect(int x, int y, int w, int h) {
        fill(x, y, w, h, false);
    }

    public void fillRect(int x, int y, int w, int h) {
        fill(x, y, w, h, true);
    }

    public void drawLine(int x0, int y0, int x1, int y1) {
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            set(x0 + (steps == 0 ? 0 : (x1 - x0) * i / steps), y0 + (steps == 0 ? 0 : (y1 - y0) * i / steps), inkLines);
        }
    }

    public void moveTo(int x, int y) {
        penX = x;
        penY = y;
    }

    public void lineTo(int x, int y) {
        drawLine(penX, penY, x, y);
        moveTo(x, y);
    }

    /** Each character is drawn as a block of ink the width of the font. */
    public void drawString(String s, int x, int y, int anchor) {
        int w = font.stringWidth("0");
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != ' ') {
                fill(x + i * w, y, w - 1, font.getSize() - 2, true);
            }
        }
    }

    public void drawImage(Image img, int x, int y) {
        for (int j = 0; j < img.height; j++) {
            for (int i = 0; i < img.width; i++) {
                if (img.ink[j * img.width + i]) {
                    set(x + i, y + j, true);
                }
            }
        }
    }
}
