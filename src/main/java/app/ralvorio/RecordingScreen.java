package app.ralvorio;

import com.belravan.configuration.SystemConfig;
import com.belravan.display.Graphics;
import com.belravan.display.Image;
import com.belravan.i18n.ResourceBundle;

/**
 * The Recording Screen.
 */
public class RecordingScreen extends Widget {

    /**
     * The elapsed time.
     */
    private long elapsed;

    /**
     * The start time.
     */
    private long startTime;

    /**
     * The state.
     */
    private byte state;

    /**
     * The needs update.
     */
    private boolean needsUpdate;

    /**
     * The blink icon.
     */
    private BlinkingIcon blinkingIcon;

    /**
     * The battery image.
     */
    private static Image batteryImage;

    /**
     * The battery fill.
     */
    private Image batteryFill;

    /**
     * The last level.
     */
    private int lastLevel;

    /**
     * The record icon.
     */
    private Image recordIcon;

    /**
     * Constructs the Recording Screen.
     * @param text The resource bundle.
     */
    public RecordingScreen(ResourceBundle text) {
        elapsed = 0L;
        startTime = -1L;
        // State 0 shows paused, 1 recording, 3 ended and draws nothing new; 2 is the starting
        // state.
        state = 2;
        lastLevel = -1;
        blinkingIcon = null;
        recordIcon = null;
        needsUpdate = false;
        batteryFill = null;
        blinkingIcon = new BlinkingIcon(loadImage("/images/PR_Bookmark_Icon.arw"));
        recordIcon = loadBundleImage(text, "PR_Record_Icon");
        if (batteryImage == null) {
            // The battery outline is static and shared by all instances, loaded by the first one.
            batteryImage = loadImage("/images/SL_V_DefaultScreen_BatteryOuterImage.arw");
        }
    }

    /**
     * Indicates an update is need.
     */
    public void update() {
        needsUpdate = true;
    }

    /**
     * Restarts the recording from zero.
     */
    public void restartRecording() {
        elapsed = 0L;
        startRecording();
    }

    /**
     * Pauses at the elapsed time.
     * @param elapsed The elapsed time.
     */
    public void pauseAt(long elapsed) {
        state = 3;
        this.elapsed = elapsed;
        stopRepainting();
    }

    /**
     * Starts recording.
     */
    public void startRecording() {
        state = 1;
        startTime = SystemConfig.getInternalTime();
        // Timer restarted at one second so the running time ticks while recording.
        startRepainting(1000L);
    }

    /**
     * Adds elapsed time.
     * @param time The time to add.
     */
    public void addElapsed(long time) {
        state = 0;
        elapsed += time;
        stopRepainting();
    }

    /**
     * Starts blinking icon.
     */
    public void startBlink() {
        if (!blinkingIcon.isActive()) {
            blinkingIcon.start();
        }
    }

    /**
     * Paints the graphics.
     */
    public void paint(Graphics graphics) {
        if (needsUpdate) {
            graphics.clearRect();
            // The clear is repeated every frame while active; it ends only once the screen is
            // inactive.
            if (!active) {
                needsUpdate = false;
            }
        }
        if (state == 0) {
            drawPauseIcon(graphics, graphics.getClipWidth());
            drawTime(graphics, elapsed, 2, 2, 0, false, (byte) 0);
            drawBattery(graphics);
        } else if (state != 3) {
            drawTime(graphics, elapsed, 2, 2, 0, true, (byte) 0);
            long now = SystemConfig.getInternalTime();
            // Running time is the time saved before this start plus the time since startTime;
            // before startRecording startTime is -1.
            drawTime(graphics, (now - startTime) + elapsed, 2, 2, 0, false, (byte) 0);
            clearRecordIcon(graphics);
            if (blinkingIcon.isActive()) {
                // The record icon and battery are redrawn only on frames where the blinking icon
                // reports it drew.
                if (blinkingIcon.drawCenteredVertically(graphics, 47)) {
                    drawRecordIcon(graphics);
                    drawBattery(graphics);
                }
            } else {
                drawRecordIcon(graphics);
                drawBattery(graphics);
            }
        }
    }

    /**
     * Draws battery.
     */
    void drawBattery(Graphics graphics) {
        int width = 20;
        int level = batteryPercent();
        // The fill image is cached and rebuilt only when the percentage changes, so the image is
        // not rebuilt on every frame.
        if (batteryFill == null || lastLevel != level) {
            batteryFill = Image.createImage(width, graphics.getClipHeight());
            lastLevel = level;
            Graphics buffer = Graphics.getGraphics(batteryFill);
            int x = (width - batteryImage.getWidth()) / 2;
            int y = (buffer.getClipHeight() - batteryImage.getHeight()) / 2;
            buffer.drawImage(batteryImage, x, y);
            // One column per ten percent: 87 percent gives 8 columns.
            level /= 10;
            int i = 0;
            for (int j = level; i < j; i++) {
                buffer.drawLine(x + 1 + i, y, x + 1 + i, y + 4);
            }
        }
        if (batteryFill != null) {
            graphics.drawImage(batteryFill, graphics.getClipWidth() - width, 0);
        }
    }

    /**
     * Draws pause icon.
     */
    private void drawPauseIcon(Graphics graphics, int width) {
        int x = 47;
        int y = graphics.getClipY() + ((graphics.getClipHeight() - 7) >> 1);
        graphics.clearRect(x, y, 7, 7);
        drawDividers(graphics, x, y, 7, 7);
    }

    /**
     * Draws record icon.
     */
    private void drawRecordIcon(Graphics graphics) {
        drawRecordImage(graphics, false);
    }

    /**
     * Draws or clears the record icon.
     */
    private void drawRecordImage(Graphics graphics, boolean clear) {
        int y = graphics.getClipY() + ((graphics.getClipHeight() - recordIcon.getHeight()) >> 1);
        int x = 47;
        if (clear) {
            graphics.clearRect(x, y, recordIcon.getWidth(), recordIcon.getHeight());
        } else {
            graphics.drawImage(recordIcon, x, y);
        }
    }

    /**
     * Clears the record icon.
     */
    private void clearRecordIcon(Graphics graphics) {
        drawRecordImage(graphics, true);
    }

    /**
     * Called when the canvas is shown.
     */
    protected void onShow() {
        // Forces a full clear on the next paint and restarts the one-second timer.
        needsUpdate = true;
        startRepainting(1000L);
    }

    /**
     * Called when the canvas is hidden.
     */
    protected void onHide() {
        needsUpdate = false;
    }

    /**
     * Returns battery life percent.
     * @return The battery percent.
     */
    private int batteryPercent() {
        // The low byte of the level is scaled from 0..255 to 0..100; 128 gives 50.
        float percent = SystemConfig.getInstance().getBatteryLevel() & 0xff;
        percent = (percent / 255F) * 100.0F;
        return (int)percent;
    }
}
