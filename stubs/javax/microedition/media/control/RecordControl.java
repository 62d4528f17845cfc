/* Stand-in for the pen's media API (JSR-135 shape; no registry serves it). */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.MediaException;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    int setRecordSizeLimit(int size) throws MediaException;

    void startRecord();

    void stopRecord();

    void commit() throws IOException;
}
