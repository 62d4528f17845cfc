package app.ralvorio;

import com.belravan.display.Canvas;
import com.belravan.display.Display;
import com.belravan.display.Graphics;

/**
 * The Replay Canvas.
 */
public class ReplayCanvas extends Canvas {

    /**
     * The instance.
     */
    private static final ReplayCanvas INSTANCE = new ReplayCanvas();

    /**
     * The screen.
     */
    private Widget screen;

    /**
     * The visible.
     */
    private boolean visible;

    /**
     * The tray shown.
     */
    private volatile boolean trayShown;

    /**
     * The repaint interval.
     */
    long repaintInterval;

    /**
     * The repaint thread
     */
    private Thread repaintThread;

    /**
     * Returns the single instance.
     */
    public static ReplayCanvas getInstance() {
        return INSTANCE;
    }

    /**
     * Constructs the Replay Canvas.
     */
    private ReplayCanvas() {
        super();
    }

    /**
     * Paints the graphics.
     */
    protected void paint(Graphics graphics) {
        Widget screen;
        boolean visible;
        // Screen and visibility are read together under the lock, then painted outside it so
        // painting does not hold the canvas monitor.
        synchronized (this) {
            visible = this.visible;
            screen = this.screen;
        }
        if (visible && screen != null) {
            screen.paint(graphics);
        }
    }

    /**
     * Returns the screen.
     * @return The screen.
     */
    public synchronized Widget getScreen() {
        return screen;
    }

    /**
     * Sets the screen.
     * @param screen The screen.
     */
    public synchronized void setScreen(Widget screen) {
        this.screen = screen;
        if (screen != null) {
            screen.update();
            if (trayShown) {
                // A screen set while the tray is up must be activated here, since the tray-shown
                // notice already passed.
                screen.activate();
            }
            setPaintEnabled(true);
        }
    }

    /**
     * Change paint enabled.
     * @param enabled Paint enabled.
     */
    public synchronized void setPaintEnabled(boolean enabled) {
        visible = enabled;
        if (enabled) {
            repaint();
        }
    }

    /**
     * Indicates the repaint enabled.
     * @return True if repaint enabled, false otherwise.
     */
    public boolean isRepainting() {
        // Reads the field without the lock, so the answer may be stale.
        return repaintThread != null;
    }

    /**
     * Start repainting.
     * @param interval The repaint interval.
     */
    public synchronized void startRepainting(long interval) {
        repaintInterval = interval;
        if (repaintThread == null) {
            // Only one repaint thread runs; a later call only changes the interval it uses next.
            repaintThread = new Thread(new RepaintTask(this, null));
            repaintThread.start();
        }
    }

    /**
     * Stop repainting.
     */
    public void stopRepainting() {
        Thread thread = null;
        synchronized (this) {
            if (repaintThread != null) {
                // Called from the repaint thread itself, joining would deadlock, so it only clears
                // the field and lets the loop end.
                if (repaintThread == Thread.currentThread()) {
                    repaintThread = null;
                    return;
                }
                thread = repaintThread;
                repaintThread = null;
                // Wakes the task from its wait so it sees the cleared field and exits promptly.
                notifyAll();
            }
        }
        if (thread != null) {
            try {
                // The join runs outside the lock, since the task needs the canvas monitor to
                // finish.
                thread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Notifies the canvas is being shown.
     * @param display The display.
     */
    protected void notifyShown(Display display) {
        super.notifyShown(display);
        Widget widget = screen;
        if (widget != null) {
            widget.onShow();
        }
    }

    /**
     * Notifies the canvas is being hidden.
     * @param display The display.
     */
    protected void notifyHidden(Display display) {
        super.notifyHidden(display);
        // Repainting stops before the widget is told, so no repaint lands after the canvas is
        // hidden.
        stopRepainting();
        Widget widget = screen;
        if (widget != null) {
            widget.onHide();
        }
    }

    /**
     * Notifies that the system tray was just hidden.
     */
    protected void notifySystemTrayHidden() {
        super.notifySystemTrayHidden();
        trayShown = false;
        Widget widget = screen;
        if (widget != null) {
            widget.deactivate();
        }
    }

    /**
     * Notifies that the system tray is being displayed.
     */
    protected void notifySystemTrayShown() {
        super.notifySystemTrayShown();
        trayShown = true;
        Widget widget = screen;
        if (widget != null) {
            widget.activate();
        }
    }

    /**
     * Returns the repaint thread.
     * @param canvas The replay canvas.
     */
    static Thread getRepaintThread(ReplayCanvas canvas) {
        return canvas.repaintThread;
    }
}
