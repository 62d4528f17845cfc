/* Stand-in for the pen's media API (JSR-135 shape; no registry serves it). */
package javax.microedition.media;

import com.belravan.configuration.SystemConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.media.control.RecordControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The microphone: it records silence, and commit writes it as an 8 kHz, 8-bit mono WAV as long as
 * the recording lasted. Events carry the internal time and are sent on the calling thread.
 */
class CapturePlayer implements Player, RecordControl {
    static final float RATE = 8000F;

    private final Vector listeners = new Vector();
    private OutputStream stream;
    private int sizeLimit = Integer.MAX_VALUE;
    private long startTime = -1;
    private long stopTime = -1;
    private boolean closed;

    public void realize() {
    }

    public void prefetch() {
    }

    /**
     * This start changes no state, so recording times run from startRecord even if the player
     * never starts, unlike JSR-135, where a player that is not started records nothing until
     * started.
     */
    public void start() {
    }

    public void stop() {
    }

    public void deallocate() {
    }

    public void close() {
        if (!closed) {
            closed = true;
            send(PlayerListener.CLOSED, null);
        }
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public long getMediaTime() {
        long end = stopTime >= 0 ? stopTime : SystemConfig.getInternalTime();
        return startTime < 0 ? 0 : (end - startTime) * 1000L;
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("Cannot seek while recording");
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    /**
     * Only the short name "RecordControl" matches here, so a fully-qualified name gives null,
     * unlike JSR-135, which accepts either form and throws IllegalStateException on an unrealized
     * or closed player.
     */
    public Control getControl(String controlType) {
        return "RecordControl".equals(controlType) ? this : null;
    }

    public void setRecordStream(OutputStream stream) {
        this.stream = stream;
    }

    public int setRecordSizeLimit(int size) {
        sizeLimit = size;
        return size;
    }

    public void startRecord() {
        startTime = SystemConfig.getInternalTime();
        send(PlayerListener.RECORD_STARTED, Long.valueOf(startTime));
    }

    public void stopRecord() {
        if (startTime >= 0 && stopTime < 0) {
            stopTime = SystemConfig.getInternalTime();
            send(PlayerListener.RECORD_STOPPED, Long.valueOf(stopTime));
        }
    }

    public void commit() throws IOException {
        if (stream == null) {
            throw new IOException("No record stream");
        }
        long frames = Math.min(getMediaTime() / 1000L * (long) RATE / 1000L, sizeLimit - 44L);
        byte[] silence = new byte[(int) Math.max(frames, 0)];
        Arrays.fill(silence, (byte) 0x80);
        AudioFormat format = new AudioFormat(RATE, 8, 1, false, false);
        try {
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), format, silence.length),
                              AudioFileFormat.Type.WAVE, stream);
        } finally {
            stream.close();
            stream = null;
        }
    }

    private void send(String event, Object data) {
        Manager.send(this, listeners, event, data);
    }
}
