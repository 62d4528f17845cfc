/*
 * Base class for drawable screen elements: subclasses supply paint and update and draw with the
 * shared helpers for time readouts, dividers, triangles and boxes. Images loaded by resource path
 * go into one static cache shared by all subclasses. Repaint timing is handed to the single
 * ReplayCanvas instance. The active flag changes only through activate and deactivate.
 */
package app.ralvorio;

import com.belravan.display.Font;
import com.belravan.display.Graphics;
import com.belravan.display.Image;
import com.belravan.i18n.ImageResource;
import com.belravan.i18n.ResourceBundle;

import java.io.IOException;
import java.util.Hashtable;

abstract class Widget {
    /** Suffixes used in the nicer elapsed timer format. */
    static private final String[] unitSuffixes = new String[] { "h", "m", "s" };
    private static Hashtable imageCache = new Hashtable();

    /**
     * Paints this widget.
     */
    public abstract void paint(Graphics g);

    protected boolean active;

    /**
     * Returns one two-digit field of a time in milliseconds: 0 is hours modulo 100, 1 is minutes
     * and 2 is seconds. Example: 3725000 ms gives 01, 02 and 05.
     */
    private static String formatTimeComponent(long time, int whichComponent) {
        if(time < 0l) throw new IllegalArgumentException("Negative time");

        final int val;
        switch(whichComponent) {
        case 0:  val = (int)((time % 360000000l)) / 3600000; break;  // 100*60*60*1000
        case 1:  val = (int)((time % 3600000l)) /   60000;   break;  // 60*60*1000
        case 2:  val = (int)((time % 60000l))   /     1000;  break;  // 60*1000
        default: throw new IllegalArgumentException("Bad time component");
        }

        return new String(new char[] {(char)('0' + val/10), (char)('0' + val%10)});
    }

    /**
     * Format 1 shows two fields with h/m/s suffixes: hours and minutes from one hour up, minutes
     * and seconds below it. Otherwise the width is three fields plus 4 pixels for two 2-pixel
     * colons. m is the total width; xAlign 100 with m=40 moves x by 60, and -100 moves it by 30.
     */
    protected static void drawTime(final Graphics g, final long time, int x, final int y, int xAlign, boolean clearOnly, byte format) {
        final Font f = g.getFont();

        final String[] st = new String[] {formatTimeComponent(time, 0), formatTimeComponent(time, 1), formatTimeComponent(time, 2)};
        final int[] width = new int[] {f.stringWidth(st[0]), f.stringWidth(st[1]), f.stringWidth(st[2])};
        // Colon dots sit 6 and 9 pixels below y for an 8-point font, and 4 and 8 pixels below it
        // otherwise.
        int colon = (f.getSize() == 8 ? 3 : 4);
        int colon2 = (colon == 4 ? 4 : 6);

        // width of time
        int m = 0;
        int i = 0;
        if(format == 1) {
            // two components with unit suffixes; hours are left out below one hour
            if(time < 3600000l) i = 1; // 60*60*1000
            m = width[i] + width[i+1] + (f.stringWidth(unitSuffixes[i]) + f.stringWidth(unitSuffixes[i+1]));
        }
        else {
            m = width[i] + width[i+1] + width[i+2] + 4;
        }

        // xAlign < 0 centers within -xAlign pixels, xAlign > 0 right-aligns within xAlign pixels
        if(xAlign > 0) x += xAlign - m;
        else if(xAlign < 0) x += (-xAlign - m) >> 1;

        // drawing
        if(clearOnly) {
            // The cleared box is m wide and reaches from y to the bottom of the destination, not
            // just the height of the text.
            g.clearRect(x, y, m, g.getDestination().getHeight() - y);
        }
        else {
            switch(format) {
            case 0:
                g.drawString(st[i], x, y, 0);
                x += width[i];
                for(++i; i < st.length; ++i) {
                    // Each colon is two single-pixel dots, drawn with moveTo and lineTo on the
                    // same point; then 2 pixels are skipped before the next field.
                    g.moveTo(x, y + colon2);
                    g.lineTo(x, y + colon2);
                    g.moveTo(x, y + colon2 + colon);
                    g.lineTo(x, y + colon2 + colon);
                    x += 2;
                    g.drawString(st[i], x, y, 0);
                    x += width[i];
                }
                break;
            default:
                // si fixes the first field, so exactly two fields are drawn, each followed by its
                // suffix.
                int si = i;
                for(; i < si + 2; ++i) {
                    g.drawString(st[i], x, y, 0);
                    g.drawString(unitSuffixes[i], x+=width[i], y, 0);
                    x += f.stringWidth(unitSuffixes[i]);
                }
                break;
            }
        }
    }

    protected final void stopRepainting() {
        ReplayCanvas.getInstance().stopRepainting();
    }

    protected final void startRepainting(long interval) {
        ReplayCanvas.getInstance().startRepainting(interval);
    }

    protected final void setRepaintInterval(long interval) {
        final ReplayCanvas canvas = ReplayCanvas.getInstance();
        // Changes the interval only while repainting is running; otherwise the value is dropped,
        // and startRepainting must be used instead.
        if (canvas.isRepainting())
            canvas.repaintInterval = interval;
    }

    public abstract void update();

    protected final Image loadBundleImage(ResourceBundle bundle, String propName) {
        final ImageResource imageRes = bundle.getImageResource(propName);
        return (imageRes != null ? imageRes.getImage(): null);
    }

    protected final Image loadImage(String propName) {
        // A failed load prints the error and returns null without caching anything, so the next
        // call tries again.
        Image img = (Image)imageCache.get(propName);
        if(img == null) {
            try {
                img = Image.createImage(getClass().getResourceAsStream(propName));
                imageCache.put(propName, img);
            }
            catch(IOException ex) {
                ex.printStackTrace();
            }
        }
        return img;
    }

    /**
     * Draws four vertical lines of height h at x, x+1, x+6 and x+7.
     */
    protected void drawDividers(Graphics g, int x, int y, int w, int h) {
        final int h1 = y + h - 1;
        int i = x;
        g.drawLine(i, y, i, h1); ++i;
        g.drawLine(i, y, i, h1); i += 4;
        g.drawLine(i, y, i, h1); ++i;
        g.drawLine(i, y, i, h1);
    }

    protected void drawTriangle(Graphics g, int x, int y, int w, int h) {
        // Draws a right-pointing triangle as columns that shrink by a pixel at each end. Example:
        // w=7, h=7 gives prePad 4 and centPad 1, so columns at x+1 to x+4 have heights 7, 5, 3 and
        // 1.
        final int prePad = (w + 1) >> 1;
        final int centPad = (w - prePad)>>1;
        x += centPad;
        for(int i = 0; i < prePad; i++) {
            g.moveTo(x + i, y + i);
            g.lineTo(x + i, y + h - i - 1);
        }
    }

    protected void fillBox(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /**
     * Empty hooks for subclasses to override when the widget is shown or hidden.
     */
    protected void onShow() {}
    protected void onHide() {}

    protected void activate() {
        active = true;
    }

    protected void deactivate() {
        active = false;
    }
}
