/* Stand-in for the pen runtime's display API (no registry serves it). */
package com.belravan.display;

/** Something the display can show; it describes itself in one line. */
public abstract class Displayable {
    Display shownOn;

    protected void notifyShown(Display display) {
        shownOn = display;
    }

    protected void notifyHidden(Display display) {
        shownOn = null;
    }

    /** Tells the display that this content changed. */
    protected void changed() {
        Display d = shownOn;
        if (d != null) {
            d.changed(this);
        }
    }

    protected abstract String describe();
}
