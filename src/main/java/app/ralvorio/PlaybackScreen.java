package app.ralvorio;

import com.belravan.display.Display;
import com.belravan.display.Font;
import com.belravan.display.Graphics;
import com.belravan.i18n.ResourceBundle;

/**
 * The Replay Playback Screen.
 */
public class PlaybackScreen extends Widget {

    /**
     * The position
     */
    private long position;

    /**
     * The duration.
     */
    private long duration;

    /**
     * The clock.
     */
    private ReplaySession clock;

    /**
     * The state of screen.
     */
    private byte state;

    /**
     * The redraw.
     */
    private boolean redraw;

    /**
     * The last cursor x position.
     */
    private int cursorX;

    /**
     * The bookmark.
     */
    private long[] bookmarks;

    /**
     * The last width.
     */
    private int lastWidth;

    /**
     * The track position.
     */
    private static final int trackY = (Display.getHeight() - 14) >> 1;

    /**
     * The bookmark icon.
     */
    private BlinkingIcon bookmarkIcon;

    /**
     * The idle delay.
     */
    private int idleDelay = 1000;

    /**
     * The font.
     */
    private Font font;

    /**
     * Constructs the Replay Playback Screen.
     * @param text The resource bundle.
     */
    PlaybackScreen(ResourceBundle text) {
        // Loaded once per screen; the blink only begins through startBlink while idle.
        bookmarkIcon = new BlinkingIcon(loadImage("/images/PR_Bookmark_Icon.arw"));
        font = Font.getFont(0, 0, 8);
    }

    /**
     * Indicates an update is need.
     */
    public void update() {
        redraw = true;
    }

    /**
     * Starts the playback.
     * @param duration The duration of playback.
     * @param start The starting playback.
     */
    public void startPlayback(long duration, long start) {
        this.position = start;
        this.duration = duration;
        clock = null;
        state = 0;
        stopRepainting();
    }

    /**
     * Seeks to the position.
     * @param position The position.
     */
    public void seekTo(long position) {
        // A position of zero or less keeps the previous position, so seeking to the very start is
        // ignored.
        if (position > 0) {
            this.position = position;
        }
        // State 0 is started, 1 seeking, 2 idle or paused, 3 ended; paint chooses the icon from
        // these.
        state = 1;
        stopRepainting();
    }

    /**
     * Marks the playback as ended.
     */
    public void markEnded() {
        state = 3;
    }

    /**
     * Show idle state.
     */
    public void showIdle() {
        state = 2;
        startRepainting(idleDelay);
    }

    /**
     * Starts blinking.
     */
    public void startBlink() {
        if (state == 2 && !bookmarkIcon.isActive()) {
            bookmarkIcon.start();
        }
    }

    /**
     * Sets the clock.
     * @param duration The duration of playback.
     * @param clock The clock.
     */
    public void setClock(long duration, ReplaySession clock) {
        this.duration = duration;
        this.clock = clock;
        state = 2;
    }

    /**
     * Paints the graphics.
     */
    public void paint(Graphics graphics) {
        int width = graphics.getClipWidth();
        if (!redraw) {
            // A change of clip width forces a full redraw even if update was not called.
            redraw = (width != lastWidth);
        }
        lastWidth = width;
        if (redraw) {
            redraw = false;
            graphics.clearRect();
            // The duration is drawn once per full redraw at the right half; only the position is
            // refreshed every frame.
            drawTime(graphics, duration, (width >> 1) + 0, 6, width >> 1, false, (byte) 0);
            if (state == 2) {
                drawPauseIcon(graphics, width);
                startRepainting(idleDelay);
            } else if (state == 3) {
                drawStopIcon(graphics, width);
            } else {
                drawPlayIcon(graphics, width);
            }
        }
        long elapsed;
        if (clock != null) {
            elapsed = clock.getElapsed();
            if (elapsed < 0L) {
                // A negative elapsed time from the clock skips the rest of the frame, leaving the
                // last drawn position and cursor as they were.
                return;
            }
        } else {
            elapsed = position;
        }
        // The old time and cursor are erased first, with the previous position and cursorX, before
        // position takes the new value.
        drawTime(graphics, position, 0, 6, 0, true, (byte) 0);
        drawPlaybackHead(graphics, width);
        position = elapsed;
        drawTime(graphics, position, 0, 6, 0, false, (byte) 0);
        // trackY is the vertical centre of a 14-pixel band; for a height of 18 it is 2.
        drawTrack(graphics, 0, trackY, width);
        drawBookmarks(graphics, width);
        drawCursor(graphics, width);
        // The pause icon is drawn again only on frames where the blinking icon reports it drew.
        if (bookmarkIcon.isActive() && bookmarkIcon.drawCentered(graphics)) {
            drawPauseIcon(graphics, width);
        }
        if (state == 1) {
            drawPlayIcon(graphics, width);
            // While seeking the time is drawn erased and then drawn again, so it is refreshed
            // every frame.
            drawTime(graphics, position, 0, 6, 0, true, (byte) 0);
            drawTime(graphics, position, 0, 6, 0, false, (byte) 0);
        }
    }

    /**
     * Sets idle time.
     * @param time The time.
     */
    public void setIdleDelay(int time) {
        idleDelay = time;
        setRepaintInterval(time);
    }

    /**
     * Draws play icon.
     */
    private void drawPlayIcon(Graphics graphics, int width) {
        int x = (width >> 1) - 3 - 1;
        int y = graphics.getClipY() + graphics.getClipHeight() - 7 - 2;
        graphics.clearRect(x, y, 7, 7);
        drawTriangle(graphics, x, y, 7, 7);
    }

    /**
     * Draws stop icon.
     */
    private void drawStopIcon(Graphics graphics, int width) {
        int x = (width >> 1) - 3 - 1;
        int y = graphics.getClipY() + graphics.getClipHeight() - 7 - 2;
        graphics.clearRect(x, y, 7, 7);
        fillBox(graphics, x, y, 7, 7);
    }

    /**
     * Draws pause icon.
     */
    private void drawPauseIcon(Graphics graphics, int width) {
        int x = (width >> 1) - 3 - 1;
        int y = graphics.getClipY() + graphics.getClipHeight() - 7 - 2;
        graphics.clearRect(x, y, 7, 7);
        drawDividers(graphics, x, y, 7, 7);
    }

    /**
     * Draws the bookmark marks.
     */
    private void drawBookmarks(Graphics graphics, int width) {
        if (bookmarks == null) {
            return;
        }
        int i = 0;
        for (int j = bookmarks.length; i < j; i++) {
            // A duration of zero yields an infinite or NaN fraction; toPixelX then clamps infinity
            // to width - 2.
            int pixel = toPixelX((float)bookmarks[i] / (float)duration, width);
            graphics.setLineStyle(-1);
            graphics.drawLine(pixel, 1, pixel, 3);
        }
    }

    /**
     * Playback track.
     */
    private void drawTrack(Graphics graphics, int x, int y, int width) {
        graphics.drawLine(x, 0, x, 4);
        graphics.drawLine(x, y, width - 1, y);
        graphics.drawLine((x + width) - 1, 0, (x + width) - 1, 4);
    }

    /**
     * Redraws the previous cursor position in line style 0.
     */
    private void drawPlaybackHead(Graphics graphics, int width) {
        graphics.setLineStyle(0);
        graphics.drawLine(cursorX, 0, cursorX, 4);
        graphics.drawLine(cursorX + 1, 0, cursorX + 1, 4);
        graphics.setLineStyle(-1);
    }

    /**
     * Cursor location.
     */
    private void drawCursor(Graphics graphics, int width) {
        // The fraction is position over duration; with 30000 of 60000 and width 96, the cursor
        // sits at x 48.
        float fraction = (float)position / (float)duration;
        cursorX = toPixelX(fraction, width);
        graphics.setLineStyle(0);
        graphics.drawLine(cursorX, 2, cursorX + 1, 2);
        graphics.setLineStyle(-1);
        graphics.moveTo(cursorX, 0);
        graphics.lineTo(cursorX + 1, 0);
        graphics.moveTo(cursorX, 1);
        graphics.lineTo(cursorX + 1, 1);
        graphics.moveTo(cursorX, 3);
        graphics.lineTo(cursorX + 1, 3);
        graphics.moveTo(cursorX, 4);
        graphics.lineTo(cursorX + 1, 4);
    }

    /**
     * Converts a fraction of the duration to an x position.
     */
    private int toPixelX(float fraction, int width) {
        int pixel = 0 + (int)((float)width * fraction);
        if (pixel >= width) {
            // Keeps the two-pixel cursor inside the track: a full fraction on width 96 gives 94,
            // not 96.
            pixel = 0 + width - 2;
        }
        return pixel;
    }

    /**
     * Sets a set of bookmarks.
     */
    public void setBookmarks(long[] marks) {
        bookmarks = marks;
    }

    /**
     * Called when the canvas is shown.
     */
    public void onShow() {
        if (state == 2) {
            // Re-arms the idle timer whenever the canvas is shown again in idle state.
            startRepainting(idleDelay);
        }
    }
}
