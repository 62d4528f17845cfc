/*
 * Repaints the canvas every repaintInterval milliseconds on its repaint thread until
 * ReplayCanvas.stopRepainting clears that thread and calls notifyAll, which wakes the wait early;
 * the loop holds the canvas monitor, which wait releases.
 */
package app.ralvorio;

/**
 * The Repaint Task class.
 */
final class RepaintTask implements Runnable {

    /**
     * The canvas.
     */
    private final ReplayCanvas canvas;

    /**
     * Constructs the RepaintTask.
     */
    private RepaintTask(ReplayCanvas value) {
        canvas = value;
    }

    /**
     * Runs the repaint task.
     */
    public void run() {
        synchronized (canvas) {
            while (ReplayCanvas.getRepaintThread(canvas) != null) {
                try {
                    canvas.wait(canvas.repaintInterval);
                } catch (InterruptedException e) {
                    break;
                }
                // Re-checks because stopRepainting may have cleared the thread during the wait, so
                // no repaint follows a stop.
                if (ReplayCanvas.getRepaintThread(canvas) != null) {
                    canvas.repaint();
                }
            }
        }
    }

    /**
     * Constructs the RepaintTask.
     */
    RepaintTask(ReplayCanvas value, ConstructorTag tag) {
        this(value);
    }
}
