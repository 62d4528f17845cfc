/*
 * Abstract base for recorded sessions that serializes them in two blocks: a session record tagged
 * 0xFACE with a version byte, and a page-reference block tagged 0xCABE. Version 2 writes times,
 * name and clip headers, and version 3 adds gridless entries after the clips. Subclasses parse
 * clips through readClip and supply the paperless state through getPagesState. IO failures are
 * rethrown unchecked via sneakyThrow.
 */
package app.ralvorio;

import com.belravan.afp.PageInstance;
import com.belravan.paperreplay.PaperReplay;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Base class for recorded sessions.
 */

public abstract class Session extends SessionRef {
  protected Vector pageRefs;
  /**
   * Running totals of clip durations and counts, accumulated as clips are read.
   */
  protected int totalCount;
  protected long totalLength;
  protected Vector clips;
  /**
   * Null until read from a version 3 record or created by addGridless; clearGridless sets it back
   * to null.
   */
  private Vector gridlessEntries;
  public boolean dirty;

  private static void log(String cat, String s) {
    PaperReplay.logVerbose("SessionData", cat, s);
  }
  
  private static void logLine(String s) {
    log("[PR-FILE-OUT]", s);
  }
  
  protected Session(PaperReplay paperReplay) {
    super(paperReplay);
    pageRefs = new Vector();
    // Starting UNSET makes isPaperless derive the state from the pages on its first call.
    setState(SessionRef.STATE_UNSET);
  }

  protected abstract byte getPagesState();

  protected void writeRecord(DataOutputStream os, byte requestedVersion) {
    try {
      os.writeShort(0xFACE);
      os.writeByte(requestedVersion);
      // Any other version writes only the magic and version byte, with no body.
      switch (requestedVersion) {
        case 2:
          writeSessionV2(os);
          break;
        case 3:
          writeSessionV3(os);
          break;
        default:
          break;
      }
    } catch (Throwable t) {
      // The original exception escapes unwrapped, so an IOException reaches callers undeclared.
      throw sneakyThrow(t);
    }
  }
  
  public synchronized boolean isPaperless() {
    // Computed lazily under this object's lock, then held in state for later calls.
    if (state == SessionRef.STATE_UNSET) {
      setState(getPagesState());
    }
    return state == SessionRef.STATE_PAPERLESS;
  }

  protected void readPageRefs(DataInputStream dis) {
    try {
      int magic = dis.readUnsignedShort();
      if (magic != 0xCABE) {
        throw new IOException("Invalid pageref magic: " + magic);
      }
      byte version = dis.readByte();
      if (version != 1) {
        throw new IOException("Unsupported version: " + version);
      }
      dis.readByte(); // reserved
      // An unsigned 16-bit count, so up to 65535 refs of 16 bytes each follow.
      int len = dis.readUnsignedShort();
      for (int j = 0; j < len; j++) {
        PageRef pageRef = new PageRef();
        pageRef.read(dis);
        pageRefs.addElement(pageRef);
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
  
  private void writeSessionV2(DataOutputStream os) 
    throws IOException {
    // flag byte
    os.writeByte(0);
    // reserved
    os.writeInt(0);
    os.writeLong(sessionId);
    os.writeLong(endTime);
    os.writeLong(created);
    os.writeUTF(getName());
    int size = clips.size();
    // Clip count is written as a short, matching the unsigned read in readSessionV2 and
    // readSessionV3.
    os.writeShort(size);
    for (int i = 0; i < size; i++) {
      ((Bookmark) clips.elementAt(i)).writeHeader(os, (byte) 1);
    }
  }  

  private void writeSessionV3(DataOutputStream os) 
    throws IOException {
    // flag byte
    os.writeByte(0);

    // reserved
    os.writeInt(0);
    logLine("[64206, 3, (ReserveFlag1)=0, (ReserveFlag2)=0]");

    os.writeLong(sessionId);
    os.writeLong(endTime);
    os.writeLong(created);
    os.writeUTF(getName());
    // Length treats sessionId as the start time: an endTime 90000 ms after it logs 90 seconds.
    logLine("[StartRTC=" + sessionId + ", EndRTC=" + endTime + ", Length=" + ((endTime - sessionId) / 1000) + " seconds" + ", CreationUTC=" + formatTime(created) + ", Name=" + getName() + "]");

    int size = clips.size();
    os.writeShort(size);
    logLine("[AudioClips Count: " + size + "]");

    for (int i = 0; i < size; i++) {
      Bookmark bookmark = (Bookmark) clips.elementAt(i);
      bookmark.writeHeader(os, (byte) 1);
      logLine("[AudioClip(" + i + "): " + "Name=" + bookmark.getName() + ", StartTime=" + bookmark.getStart() + ", EndTime=" + bookmark.getEnd() + "]");
    }

    if (gridlessEntries != null) {
      int gridlessLen = gridlessEntries.size();
      os.writeShort(gridlessLen);
      logLine("[GridlessCount: " + gridlessLen + "]");
      for (int j = 0; j < gridlessLen; j++) {
        GridlessData entry = (GridlessData) gridlessEntries.elementAt(j);
        entry.write(os, (byte) 3);
        logLine("[" + entry + "]");
        logLine("[First stroke at: " + (entry.getStart() - sessionId) + " ms into session]");
        logLine("[Last stroke at: " + (endTime - entry.getEnd()) + " ms from close of session]");
      }
    } else {
      // Version 3 always carries a gridless count, so a null list is written as zero entries.
      logLine("[No Gridless Entries: write 0 entry for Paperless]");
      os.writeShort(0);
      logLine("[GridlessCount: 0]");
    }
  }  

  protected void writePageRefs(DataOutputStream os, byte requestedVersion) {
    try {
      os.writeShort(0xCABE);
      os.writeByte(requestedVersion);
      os.writeByte(0);
      // Only version 1 has a body; for other versions just the magic, version and reserved byte
      // are written.
      if (requestedVersion == 1) {
        os.writeShort(pageRefs.size());
        for (int j = 0; j < pageRefs.size(); j++) {
          (((PageRef) pageRefs.elementAt(j))).write(os);
        }
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
  
  /**
   * Returns null on a wrong magic or version or an empty block; otherwise it reads only the first
   * ref and leaves any further refs unread in the stream.
   */
  protected PageRef readPageRef(DataInputStream dis, byte version) {
    try {
      PageRef pr = null, pageRef;
      int magic = dis.readUnsignedShort();
      if (magic != 0xCABE) {
        return pr;
      }
      if (dis.readByte() != version) return pr;
      dis.readByte(); // reserved
      int len = dis.readUnsignedShort();
      if (len > 0) {
        pageRef = new PageRef();
        pageRef.read(dis);
        pr = pageRef;
      }
      return pr;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
  
  protected void readBody(DataInputStream dis, byte requestedVersion) throws IOException {
    // The superclass reads its part of the body first; any version but 2 or 3 then throws.
    super.readBody(dis, requestedVersion);
    switch (requestedVersion) {
      case 2:
        readSessionV2(dis);
        break;
      case 3:
        readSessionV3(dis);
        break;
      default:
        throw new IllegalArgumentException("Bad version: " + (requestedVersion & 0xff));
    }
  }
  
  protected void readSessionV2(DataInputStream dis) {
    try {
      totalLength = 0L;
      int numClips = dis.readUnsignedShort();
      // A fresh Vector per read, so reading again replaces rather than duplicates clips.
      clips = new Vector();
      for (int j = 0; j < numClips; j++) {
        // Each clip is parsed by the subclass as clip version 1, the version the writers use for
        // headers.
        Bookmark bmark = readClip(dis, (byte) 1);
        totalLength += bmark.getDuration();
        totalCount += bmark.getCount();
        clips.addElement(bmark);
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
  
  protected void readSessionV3(DataInputStream dis) {
    try {
      totalLength = 0L;
      int numClips = dis.readUnsignedShort();
      clips = new Vector();
      for (int j = 0; j < numClips; j++) {
        Bookmark bmark = readClip(dis, (byte) 1);
        totalLength += bmark.getDuration();
        totalCount += bmark.getCount();
        clips.addElement(bmark);
      }
      // read gridless entries
      int numEntries = dis.readUnsignedShort();
      // Always replaced, so a zero count leaves an empty, non-null list.
      gridlessEntries = new Vector();
      for (int i = 0; i < numEntries; i++) {
        GridlessData entry = GridlessData.read(dis);
        gridlessEntries.addElement(entry);
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }  

  public void clearGridless() {
    if (gridlessEntries != null) {
      gridlessEntries.removeAllElements();
      gridlessEntries = null;
    }
  }
  
  public GridlessData addGridless(int page, String id, byte checkpoint) {
    if (gridlessEntries == null) {
      // Created lazily; sessions that never add entries keep null, which writeSessionV3 writes as
      // a zero count.
      gridlessEntries = new Vector();
    }
    GridlessData entry = new GridlessData(page, id, checkpoint);
    gridlessEntries.addElement(entry);
    return entry;
  }
  
  protected abstract Bookmark readClip(DataInputStream dis,
          byte version) throws IOException;

  public void addPageRef(PageInstance pageInstance, long timestamp) {
    PageRef pageRef = new PageRef();
    // Stores the packed page address, which PageRef later resolves and serializes as a long.
    pageRef.pageAddress = pageInstance.getPageAddress();
    pageRef.timestamp = timestamp;
    pageRefs.addElement(pageRef);
  }

  // rethrows checked exceptions without declaring them
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The RuntimeException return type exists only so callers can write throw sneakyThrow(t).
    throw (T) thrown;
  }

}
