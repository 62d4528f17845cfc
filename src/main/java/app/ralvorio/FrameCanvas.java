package app.ralvorio;

import com.belravan.display.Canvas;
import com.belravan.display.Display;
import com.belravan.display.Graphics;
import com.belravan.display.Image;

/**
 * The Frame Canvas.
 */
public class FrameCanvas extends Canvas {

    /**
     * The frames.
     */
    private Image[] frames = null;

    /**
     * The current frame.
     */
    private int currentFrame = 0;

    /**
     * The display.
     */
    private Display display = null;

    /**
     * Constructs the Frame Canvas.
     * @param display The display.
     * @param frames The images.
     */
    public FrameCanvas(Display display, Image[] frames) {
        this.display = display;
        this.frames = frames;
        // Frames are one-based; the start value 6 shows frames[5], so the array needs at least six
        // images.
        currentFrame = 6;
    }

    /**
     * Paints graphic.
     * @param g The graphics.
     */
    protected void paint(Graphics g) {
        // A value of 0, or one above the array length, throws ArrayIndexOutOfBoundsException.
        g.drawImage(frames[currentFrame - 1], 0, 0);
    }

    /**
     * Sets the current frame.
     * @param value The current frame.
     */
    public void showFrame(int value) {
        currentFrame = value;
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        } else {
            // Becoming current already leads to a paint, so repaint is needed only when already
            // shown.
            repaint();
        }
    }
}
