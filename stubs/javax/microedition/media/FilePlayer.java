/* Stand-in for the pen's media API (JSR-135 shape; no registry serves it). */
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.control.RateControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Plays a stored WAV file: its media time moves with the wall clock at the set rate, and
 * endOfMedia is sent from a timer thread when it reaches the end.
 */
class FilePlayer implements Player, RateControl {
    private static final Timer timer = new Timer("media", true);

    private final Vector listeners = new Vector();
    private final long duration;
    private long position;
    private long startedAt = -1;
    private int rate = 100000;
    private TimerTask endTask;
    private boolean closed;

    FilePlayer(String path) throws IOException, MediaException {
        try {
            AudioFileFormat f = AudioSystem.getAudioFileFormat(new File(path));
            duration = (long) (f.getFrameLength() * 1000000.0 / f.getFormat().getFrameRate());
        } catch (UnsupportedAudioFileException ex) {
            throw new MediaException("Not a WAV file: " + path);
        }
    }

    public void realize() {
    }

    public void prefetch() {
    }

    /**
     * On a closed player this start silently does nothing and sends no STARTED event, unlike
     * JSR-135, which throws IllegalStateException when closed and reports STARTED on success.
     */
    public synchronized void start() {
        if (startedAt < 0 && !closed) {
            startedAt = System.currentTimeMillis();
            schedule();
        }
    }

    /**
     * No STOPPED event is sent here, though a JSR-135 player reports one when it is stopped.
     */
    public synchronized void stop() {
        if (startedAt >= 0) {
            position = getMediaTime();
            startedAt = -1;
            cancel();
        }
    }

    public void deallocate() {
    }

    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            stop();
        }
        send(PlayerListener.CLOSED, null);
    }

    public long getDuration() {
        return duration;
    }

    public synchronized long getMediaTime() {
        if (startedAt < 0) {
            return position;
        }
        long played = (System.currentTimeMillis() - startedAt) * 1000L * rate / 100000L;
        return Math.min(position + played, duration);
    }

    public synchronized long setMediaTime(long now) {
        position = Math.max(0, Math.min(now, duration));
        if (startedAt >= 0) {
            startedAt = System.currentTimeMillis();
            schedule();
        }
        return position;
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    /**
     * Only the short name "RateControl" matches, so a fully-qualified name gives null, unlike
     * JSR-135, which accepts either form.
     */
    public Control getControl(String controlType) {
        return "RateControl".equals(controlType) ? this : null;
    }

    public int getMinRate() {
        return 50000;
    }

    public int getMaxRate() {
        return 200000;
    }

    public int getRate() {
        return rate;
    }

    public synchronized int setRate(int millirate) {
        boolean running = startedAt >= 0;
        stop();
        rate = Math.max(getMinRate(), Math.min(millirate, getMaxRate()));
        if (running) {
            start();
        }
        return rate;
    }

    private void schedule() {
        cancel();
        long wait = (duration - position) / 1000L * 100000L / rate;
        endTask = new TimerTask() {
            public void run() {
                synchronized (FilePlayer.this) {
                    if (endTask != this) {
                        return;
                    }
                    position = duration;
                    startedAt = -1;
                    endTask = null;
                }
                send(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
            }
        };
        timer.schedule(endTask, Math.max(wait, 0));
    }

    private void cancel() {
        if (endTask != null) {
            endTask.cancel();
            endTask = null;
        }
    }

    private void send(String event, Object data) {
        Manager.send(this, listeners, event, data);
    }
}
