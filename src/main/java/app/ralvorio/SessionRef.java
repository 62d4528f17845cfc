package app.ralvorio;

import com.belravan.display.BrowseList;
import com.belravan.display.Image;
import com.belravan.i18n.Formatter;
import com.belravan.paperreplay.PaperReplay;
import com.belravan.storage.RalvorioStorage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * A reference to a session.
 * <p>
 * This class implements {@link BrowseList.Item}, so that a list of SessionRef objects can be displayed directly in a
 * browse menu.
 */
public class SessionRef implements BrowseList.Item {
    protected static byte STATE_UNSET = 0;
    protected static byte STATE_PAPERLESS = 1;
    protected static byte STATE_PAGED = 2;
    public long created;
    //Save a reference to the PaperReplay object
    protected PaperReplay replay;
    public long sessionId;
    public long endTime;
    protected byte state;
    protected String name;
    Object cachedText; // Cached text for display
    private String version; //String that represents session.info's version

    /**
     * @param r A reference to the current PaperReplay instance
     */
    protected SessionRef(PaperReplay r) {
        replay = r;
    }

    private SessionRef(long id, PaperReplay r) {
        this(id, -1, STATE_UNSET, null, 0, r);
    }

    SessionRef(long id, long end, byte st, String nm, long cr, PaperReplay replay) {
        this(replay);

        this.sessionId = id;
        this.endTime = end;
        setState(st);
        setName(nm);
        this.created = cr;
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getId() {
        return sessionId;
    }

    public String getName() {
        return name;
    }

    /**
     * @return A suitable name to identify this session. <i>e.g.</i> for the UI.
     */
    public String getDisplayName() {
        String nm = getName();
        // Falls back to the creation date when the name is null or blank.
        if (nm == null || nm.trim().length() == 0) nm = getCreatedDate();
        return nm;
    }

    protected void readHeader(DataInputStream dataIn) throws IOException {
        int magic = dataIn.readUnsignedShort();
        // session.info must start with this magic number; only versions 0x02 and 0x03 are read.
        if (magic != 0xFACE) throw new IOException("Invalid magic: 0x" + Integer.toHexString(magic));

        byte version = dataIn.readByte();

        switch (version) {
            case 0x02:
            case 0x03:
                readBody(dataIn, version);
                break;
            default:
                throw new IOException("Unsupported version: 0x" + Integer.toHexString(0xFF & version));
        }
    }

    public int hashCode() {
        // Keeps only the low 24 bits of each value and ORs them, so refs that differ only in
        // higher bits share a hash code.
        return (int) (sessionId & 0x0FFFFFF) | (int) (endTime & 0x0FFFFFF);
    }

    public boolean equals(Object obj) {
        if (obj instanceof SessionRef) {
            SessionRef that = (SessionRef) obj;
            String thisName = this.getName();
            // Two refs without a name match on the other fields.
            return (this.created == that.created)
                && (thisName != null ? thisName.equals(that.getName()) : that.getName() == null)
                && this.sessionId == that.sessionId
                && this.getState() == that.getState()
                && this.endTime == that.endTime;
        } else {
            return false;
        }
    }

    protected void load(RalvorioStorage device) throws IOException {
        // The stream is read through a 32-byte read-ahead buffer and closed whatever happens; a
        // failure on close is ignored.
        DataInputStream dataIn = new DataInputStream(
            new ReadAheadInputStream(device.openInputStream(getFilePath("session.info")), 32));
        try {
            readHeader(dataIn);
        }
        finally {
            try {
                dataIn.close();
            }
            catch (IOException ex) {
                //NOP is ok here.
            }
        }
    }

    public String getCreatedDate() {
        // Generate localized date/time from java.util.Date and java.util.Calendar
        Date date = new Date(created);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return Formatter.getFormatter().formatDateTime(cal, 0);
    }

    protected final void deleteStorage(RalvorioStorage device) throws IOException {
        final String folderPath = getFolderPath();
        if (device.exists(folderPath)) {
            Log.info("SessionRef", "delete", "Deleting " + folderPath + "...");
            device.delete(folderPath);
        }
    }

    public static SessionRef fromString(String nm, PaperReplay r) {
        // The name must start with "PRS-" and the rest is read as hex; any failure returns null.
        nm = nm.substring("PRS-".length());
        try {
            return open(Long.parseLong(nm, 16), r);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Open the SessionRef matching <code>sid</code>.
     * <p>
     * This method may fail and return <code>null</code> if there is an error
     * during the open.
     *
     * @param sid The session ID, as returned by {@link #getSessionId()}.
     * @return the matching SessionRef or <code>null</code>.
     */
    public static SessionRef open(long sid, PaperReplay r) {
        RalvorioStorage s = r.getStorage();
        SessionRef ref = new SessionRef(sid, r);
        // The state comes only from whether session.pages exists; the state byte in session.info
        // is skipped in readBody.
        ref.setState(ref.getPagesState(s));

        // An IOException leads to restoring the session; any other exception deletes its folder
        // and makes open return null.
        try {
            ref.load(s);
        }
        catch (IOException ex) {
            // Fall back to restoring the session
            ref = ReplaySession.restoreInto(ref, r);
        }
        catch (Exception ex) {
            // Any other failure: delete the session
            Log.info("SessionRef", "openSessionRef", "Got " + ex + " during load of " + ref + ", deleting it");
            try {
                ref.deleteStorage(s);
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
            ref = null;
        }
        return ref;
    }

    protected static String formatTime(long time) {
        // Generate localized date/time from java.util.Date and java.util.Calendar
        Date date = new Date(time);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return Formatter.getFormatter().formatDateTime(
            cal, 2);
    }

    protected final byte getPagesState(RalvorioStorage s) {
        String sessionPages = getFilePath("session.pages");
        try {
            // Only existence is checked; the pages file is not opened.
            if (s.exists(sessionPages)) return STATE_PAGED; //don't actually load the pages file
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return STATE_PAPERLESS;
    }

    protected String getFolderPath() {
        return ("sessions/PRS-" + PropertyCollectionUtil.toHexString(sessionId));
    }

    protected String getFilePath(String fileName) {
        return getFolderPath() + "/" + fileName;
    }

    protected String getSubFilePath(String fileName, String subFolder) {
        return getFilePath(subFolder + "/" + fileName);
    }

    protected static long now() {
        return System.currentTimeMillis();
    }

    protected void readBody(DataInputStream dataIn, byte version) throws IOException {
        switch (version) {
            case 0x02:
                this.version = "0.2";
                break;
            case 0x03:
                this.version = "0.3";
                break;
            default:
                throw new IllegalArgumentException("Bad version: " + (0xFF & version));
        }

        dataIn.readByte(); // state, not used

        dataIn.readInt(); // reserved

        long sid = dataIn.readLong();
        // The stored ID must match the ID in the folder name, so a file copied into the wrong
        // folder fails to load.
        if (sid != sessionId) throw new IOException("ID corrupted : Got 0x" + PropertyCollectionUtil.toHexString(
            sid) + ", should be " + sessionId);

        this.endTime = dataIn.readLong();
        this.created = dataIn.readLong();
        setName(dataIn.readUTF());
    }

    public String getVersion() {
        return version;
    }

    protected synchronized void setState(byte st) {
        // Going from paperless to paged drops the cached text, so the paperless marker goes away.
        if ((this.state == STATE_PAPERLESS) && (st == STATE_PAGED)) cachedText = null;
        this.state = st;
    }

    protected synchronized byte getState() {
        return state;
    }

    public boolean isPaperless() {
        return getState() == STATE_PAPERLESS;
    }

    public synchronized void setName(String nm) {
        name = nm;
    }

    /**
     * Just here for compatibility with BrowseList.Item interface.
     */
    public String getAudioMimeType() {
        return null;
    }

    /**
     * Just here for compatibility with BrowseList.Item interface.
     */
    public InputStream getAudioStream() {
        return null;
    }

    /**
     * Just here for compatibility with BrowseList.Item interface.
     */
    public Image getIcon() {
        return null;
    }

    public synchronized Object getText() {
        if (cachedText == null) {
            cachedText = getDisplayName();
            if (isPaperless()) {
                // Both branches add the same prefix, so paperless sessions always show "* " before
                // their name. The cache is built once and cleared only when the state changes from
                // paperless to paged.
                if (cachedText instanceof String) cachedText = "* " + cachedText;
                else cachedText = "* " + cachedText;
            }
        }
        return cachedText;
    }

    public boolean isSelectable() {
        return true;
    }

    /**
     * Do we contain any data for the timestamp?
     * <p>
     * True when the timestamp lies between the session ID and the end time, inclusive.
     */
    public boolean containsTime(long time) {
        // The session ID is used as the start time of the session.
        return (this.sessionId <= time) && (time <= this.endTime);
    }

    /**
     * This gives information about the ref.
     */
    public String toString() {
        return (
            "ID: 0x" + PropertyCollectionUtil.toHexString(getSessionId())
                + ",Time: [0x" + PropertyCollectionUtil.toHexString(sessionId) + "-0x" + PropertyCollectionUtil.toHexString(endTime) + "]"
                + ",Created on: " + getCreatedDate()
                + ",Name: " + getName()
                + ",Paperless: " + isPaperless()
        );
    }
}
