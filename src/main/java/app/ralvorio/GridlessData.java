package app.ralvorio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The gridless data.
 */
public class GridlessData {

    /**
     * Data offset from start of stream
     */
    private long offset;

    /**
     * Start time of this stream.
     */
    private long start;

    /**
     * End time of this stream.
     */
    private long end;

    /**
     * Page corresponding to this stream.
     */
    private int page;

    /**
     * String id of page.
     */
    private String id;

    /**
     * Checkpoint
     */
    private byte checkpoint;

    /**
     * Area corresponding to this stream.
     */
    private byte area;

    /**
     * Constructs the GridlessData.
     */
    protected GridlessData(int page, String id, byte checkpoint) {
        // This constructor leaves offset, start, end and area at zero until set.
        this.page = page;
        this.id = id;
        this.checkpoint = checkpoint;
    }

    /**
     * Constructs the GridlessData.
     */
    private GridlessData(long offset, long start, long end, int page, String id, byte checkpoint, byte area) {
        this.page = page;
        this.id = id;
        this.checkpoint = checkpoint;
        this.offset = offset;
        this.start = start;
        this.end = end;
        this.area = area;
    }

    /**
     * Reads data.
     * @param stream The input data stream.
     * @exception IOException Input/output exception.
     */
    protected static GridlessData read(DataInputStream stream) throws IOException {
        // Fields are read in the exact order write emits them; any change in one must be mirrored
        // in the other.
        long offset = stream.readLong();
        long start = stream.readLong();
        long end = stream.readLong();
        int page = stream.readInt();
        // readUTF throws if the stream ends; id must be non-null on write, as writeUTF fails on
        // null.
        String id = stream.readUTF();
        byte checkpoint = stream.readByte();
        byte area = stream.readByte();
        return new GridlessData(offset, start, end, page, id, checkpoint, area);
    }

    /**
     * Writes data.
     * @param stream The output data stream.
     * @param format The format byte (unused).
     * @exception IOException Input/output exception.
     */
    protected void write(DataOutputStream stream, byte format) throws IOException {
        stream.writeLong(offset);
        stream.writeLong(start);
        stream.writeLong(end);
        stream.writeInt(page);
        stream.writeUTF(id);
        stream.writeByte(checkpoint);
        stream.writeByte(area);
        // Flushing after each record pushes it out at once, at the cost of a flush per record.
        stream.flush();
    }

    /**
     * Returns the start.
     * @return The start.
     */
    public long getStart() {
        return start;
    }

    /**
     * Returns the end.
     * @return The end.
     */
    public long getEnd() {
        return end;
    }

    /**
     * Sets the start.
     * @param value The start.
     */
    public void setStart(long value) {
        start = value;
    }

    /**
     * Sets the end.
     * @param value The end.
     */
    public void setEnd(long value) {
        end = value;
    }

    /**
     * Sets the offset.
     * @param value The offset.
     */
    public void setOffset(long value) {
        offset = value;
    }

    /**
     * Converts to a string.
     * @return The string representation.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("GridlessData (offset:").append(offset);
        buffer.append(" s:").append(start).append(" e:").append(end);
        buffer.append(" pg:").append(page).append(" id:").append(id);
        buffer.append(" cp:").append(checkpoint);
        // Debug form with short labels, for example "GridlessData (offset:0 s:10 e:20 pg:3 id:a
        // cp:1 ar:0 )".
        buffer.append(" ar:").append(area).append(" )");
        return buffer.toString();
    }
}
