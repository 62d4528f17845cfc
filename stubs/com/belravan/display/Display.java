/* Stand-in for the pen runtime's display API (no registry serves it). */
package com.belravan.display;

import java.io.PrintStream;

/** The pen's 96 x 18 screen; each new content is printed as one line. */
public class Display {
    private final PrintStream out;
    private final Image screen = Image.createImage(getWidth(), getHeight());
    private Displayable current;
    private Transition transition;
    private String lastLine;

    public Display(PrintStream out) {
        this.out = out;
    }

    public static int getWidth() {
        return 96;
    }

    public static int getHeight() {
        return 18;
    }

    public synchronized Displayable getCurrent() {
        return current;
    }

    public void setCurrent(Displayable d) {
        Displayable old;
        synchronized (this) {
            old = current;
            current = d;
        }
        if (old != null && old != d) {
            old.notifyHidden(this);
        }
        if (d != null) {
            d.shownOn = this;
            print(d.describe());
            d.notifyShown(this);
        }
    }

    public synchronized void setTransition(Transition transition) {
        this.transition = transition;
    }

    Image getScreen() {
        return screen;
    }

    /** Prints the content again when it is current and reads differently now. */
    void changed(Displayable d) {
        String line = d.describe();
        synchronized (this) {
            if (d != current || line.equals(lastLine)) {
                return;
            }
        }
        print(line);
    }

    public synchronized void print(String line) {
        lastLine = line;
        out.println(line);
        out.flush();
    }
}
