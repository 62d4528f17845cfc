package app.ralvorio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The Bookmark.
 */
public class Bookmark {

    /**
     * The start point.
     */
    protected long start;

    /**
     * The end point.
     */
    protected long end;

    /**
     * The name.
     */
    protected String name;

    /**
     * The entries.
     */
    protected int[] entries;

    /**
     * The count for array.
     */
    protected int count;

    /**
     * Constructs the Bookmark.
     */
    protected Bookmark() {
        name = "";
    }

    /**
     * Writes the header.
     * @param stream The data output stream.
     * @param format The format byte (unused).
     * @exception IOException Input/output exception.
     */
    protected void writeHeader(DataOutputStream stream, byte format) throws IOException {
        stream.writeUTF(name);
        stream.writeLong(start);
        stream.writeLong(end);
        stream.flush();
    }

    /**
     * Reads the header.
     * @param stream The data input stream.
     * @param format The format byte (unused).
     * @exception IOException Input/output exception.
     */
    protected void readHeader(DataInputStream stream, byte format) throws IOException {
        name = stream.readUTF();
        start = stream.readLong();
        end = stream.readLong();
    }

    /**
     * Writes the bookmark entries.
     * @param stream The data output stream.
     * @exception IOException Input/output exception.
     */
    protected void writeEntries(DataOutputStream stream) throws IOException {
        // Entry block layout: magic short, version byte 1, a reserved zero byte, an unsigned short
        // count, then count ints.
        stream.writeShort(0xbeaf);
        stream.writeByte(1);
        stream.writeByte(0);
        // Writes count, not entries.length; entries must hold at least count items, and a count
        // over 65535 is truncated to 16 bits.
        int cnt = getCount();
        stream.writeShort(cnt);
        int i = 0;
        for (int j = cnt; i < j; i++) {
            stream.writeInt(entries[i]);
        }
    }

    /**
     * Reads the bookmarks entries.
     * @param stream The data input stream.
     * @exception IOException Input/output exception.
     */
    protected void readEntries(DataInputStream stream) throws IOException {
        int magic = stream.readUnsignedShort();
        if (magic == 0xbeaf) {
            byte version = stream.readByte();
            if (version == 1) {
                // The reserved byte is read and ignored.
                stream.readByte();
                count = stream.readUnsignedShort();
                entries = new int[getCount()];
                int i = 0;
                for (int j = entries.length; i < j; i++) {
                    entries[i] = stream.readInt();
                }
            } else {
                // The version is masked to show it as unsigned hex; any version but 1 aborts
                // reading.
                throw new IOException("Unsupported bookmark version: 0x" + Integer.toHexString(version & 0xff));
            }
        } else {
            throw new IOException("Invalid bookmark magic: 0x" + Integer.toHexString(magic));
        }
    }

    /**
     * Returns the duration.
     * @return the duration.
     */
    public long getDuration() {
        // An end before start gives zero rather than a negative duration.
        return Math.max(end - start, 0L);
    }

    /**
     * Returns the start.
     * @return the start.
     */
    public long getStart() {
        return start;
    }

    /**
     * Returns the end.
     * @return the end.
     */
    public long getEnd() {
        return end;
    }

    /**
     * Returns the name.
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the count.
     */
    public int getCount() {
        return count;
    }

    /**
     * Returns the entries.
     */
    public int[] getEntries() {
        if (entries == null) {
            return new int[0];
        } else {
            // The internal array is returned directly, so changes by the caller alter this
            // bookmark.
            return entries;
        }
    }
}
