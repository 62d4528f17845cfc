/* Stand-in for the pen runtime's display API (no registry serves it). */
package com.belravan.display;

/** A canvas paints itself on the screen image; it is described by the class of what it shows. */
public abstract class Canvas extends Displayable {
    protected abstract void paint(Graphics g);

    public void repaint() {
        Display d = shownOn;
        if (d != null && d.getCurrent() == this) {
            synchronized (d.getScreen()) {
                paint(Graphics.getGraphics(d.getScreen()));
            }
            changed();
        }
    }

    protected void notifyShown(Display display) {
        super.notifyShown(display);
        repaint();
    }

    protected void notifySystemTrayShown() {
    }

    protected void notifySystemTrayHidden() {
    }

    protected String describe() {
        String name = getClass().getSimpleName();
        try {
            Object screen = getClass().getMethod("getScreen").invoke(this);
            if (screen != null) {
                name = screen.getClass().getSimpleName();
            }
        } catch (ReflectiveOperationException ex) {
            // a canvas without screens is described by its own class
        }
        return "screen: " + name;
    }
}
