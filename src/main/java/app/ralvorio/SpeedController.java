/*
 * Tracks a playback speed level from 1 to 11, starting at 6, and shows it as an icon frame. Each
 * input starts a 2000 ms inactivity timer if none is running, adjusts the level and records
 * activity. On timeout, a ReplayCanvas shown before is restored and the timer is dropped.
 */
package app.ralvorio;

import com.belravan.display.Display;
import com.belravan.display.Displayable;
import com.belravan.display.Image;
import com.belravan.paperreplay.PaperReplay;
import com.belravan.util.InactivityTimer;

import java.io.IOException;

public class SpeedController {
    private int speedLevel;
    private InactivityTimer inactivityTimer;
    private FrameCanvas speedIcons;
    private Displayable previousScreen;
    private Display display;

    SpeedController(Display display) {
        speedLevel = 6;
        this.display = display;
        Image[] speedImages = new Image[11];
        loadImages(speedImages, getClass());
        speedIcons = new FrameCanvas(this.display, speedImages);
    }

    private static void loadImages(Image images[], Class klass) {
        for (int i = 0; i < images.length; i++) {
            // A frame whose image fails to load stays null.
            String filename = "/images/PR_SpeedPlay_" + i + ".arw";
            try {
                images[i] = Image.createImage(klass.getResourceAsStream(filename));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void onSpeedInput(int input, PaperReplay paperReplay) {
        if (inactivityTimer == null) {
            startInactivityTimer();
        }
        setSpeedLevel(input, paperReplay);
    }

    void startInactivityTimer() {
        inactivityTimer = new SpeedInactivityTimer(this);
        // Remembered so onTimeout can restore the screen shown before the speed icons.
        previousScreen = display.getCurrent();
        inactivityTimer.startTimer(2000);
    }

    protected void onTimeout() {
        synchronized (this) {
            if (previousScreen instanceof ReplayCanvas) {
                display.setCurrent(previousScreen);
            }
        }
        dismiss(2);
    }

    public void dismiss(int reason) {
        // Reason 2 comes from onTimeout, where the timer has already fired, so it is not stopped.
        if (inactivityTimer != null && reason != 2) inactivityTimer.stopTimer();
        inactivityTimer = null;
        previousScreen = null;
    }

    public int getSpeedLevel() {
        return speedLevel;
    }

    private void setSpeedLevel(int delta, PaperReplay paperReplay) {
        int level;
        // Key sound 25 when raising, 26 when lowering, 1 on reset; clamping changes it to 29 or
        // 28. For example, level 11 plus 1 gives 12, clamped to 11 with sound 29.
        int direction = delta != 0 ? delta > 0 ? 25 : 26 : 1;

        if (delta == 0) {
            level = 6;
        } else {
            level = speedLevel + delta;
            if (level > 11) {
                level = 11;
                direction = 29;
            } else if (level < 1) {
                level = 1;
                direction = 28;
            }
        }

        showSpeed(level, direction, paperReplay);

        // setSpeed runs only on a real change; sound and icon appear even when clamped to the same
        // level.
        if (speedLevel != level) {
            speedLevel = level;
            paperReplay.setSpeed(level);
        }
    }

    private void showSpeed(int val, int direction, PaperReplay paperReplay) {
        paperReplay.playKeySound(direction);
        speedIcons.showFrame(val);
        inactivityTimer.recordActivity();
    }
}
