/*
 * Keeps session refs in two lists, active and archived (paperless), ordered by descending session
 * id, plus a combined list (archived first, then active) that backs the session selector and the
 * saved cache. A background load through run() fills the lists from a cache file and falls back to
 * scanning the session directories. Other threads block on waitUntilLoaded, or stop a load early
 * with waitIfLoading; both work through the loading, loaded and stopRequested flags and this
 * object's monitor. The cache file is deleted once read and rewritten by save. synchronize sends
 * session data to a client, for all sessions or only those a page index maps to given address
 * ranges.
 */
package app.ralvorio;

import com.belravan.paperreplay.PaperReplay;
import com.belravan.ralvorio.DataSender;
import com.belravan.storage.RalvorioStorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Encapsulates implementation and interface details of the data
 * structures used to manage SessionRefs.
 */
public class SessionList implements Runnable {
  /**
   * Verbose log lines are all tagged with this class name.
   */
  private static void log(String method, String msg) {
    PaperReplay.logVerbose("SessionList", method, msg);
  }

  private PaperReplay paperReplay;

  /**
   * List of active session refs.
   */
  private Vector sessionRefs;

  /**
   * List of archived refs.
   */
  private Vector archivedRefs;

  /**
   * List of combined archived and active refs; rebuilt by getAllRefs
   * when its size no longer matches.
   */
  private Vector combinedRefs;

  /**
   * Set to true after loading is complete, so that it is
   * possible to poll for completion
   */
  private boolean loaded;

  /**
   * Set to true if load is in progress
   */
  private boolean loading;

  /**
   * Requests that a load in progress stop early.
   */
  private boolean stopRequested;

  /**
   * Both ref lists start with room for 100 entries; the combined list is built lazily by
   * getAllRefs.
   */
  public SessionList(PaperReplay paperReplay) {
    this.paperReplay = paperReplay;
    sessionRefs = new Vector(100);
    archivedRefs = new Vector(100);
    combinedRefs = new Vector();
  }
  
  /**
   * Send session info for the listed sessions.
   * @param syncStart
   * @param paRanges pairs of start and end page addresses to synchronize.
   *   If null or empty, archived sessions are synchronized; if null,
   *   active sessions are synchronized as well.
   */
  public void synchronize(long syncStart,
                          DataSender client, String ver, Vector paRanges, 
                          boolean dontUseIndex) {
    // Sync may be requested before the list is loaded
    waitUntilLoaded();
    // Archived sessions are sent only when no page ranges are given, because the index lookup
    // below covers them otherwise.
    boolean doFullSync = (paRanges == null || paRanges.size() == 0);
    if (doFullSync) {
      syncSessions(syncStart, client, archivedRefs.elements(), ver, null);
    }
    // An index lookup needs ranges and permission to use the index; otherwise the else branch
    // falls back to a full sync of the active sessions.
    if (paRanges != null && !dontUseIndex) {
      int pagerefs = paRanges.size();
      // Ranges come as start/end pairs, so an odd element count cannot be read and forces a full
      // sync instead.
      if (pagerefs % 2 != 0) {
        doFullSync= true;
        Log.error("SessionList",
                  "synchronize",
                  "Not an odd number of elements: " + pagerefs);
      } else {
        Vector sessionIds = new Vector();
        SessionIndex sidx = new SessionIndex(paperReplay.getStorage());
        try {
          // The loop index is advanced twice per pass: for [s0, e0, s1, e1], i reads 0 and 1, then
          // the loop step moves it to 2 for the next pair.
          for (int i = 0; i < pagerefs; i++) {
            long start = ((Long)paRanges.elementAt(i++)).longValue();
            long end = ((Long)paRanges.elementAt(i)).longValue();
            // Every page address from start to end inclusive is looked up, and the index appends
            // the ids of matching sessions to sessionIds.
            for (long addr = start; addr <= end; 
                 addr = PenAddressUtil.nextAddress(addr)) {
              sidx.getSessionsFor(addr, sessionIds);
            }
          }
          doFullSync = false;
        } catch (IOException ex) {
          // An index failure drops any partial results and sends the active sessions in full
          // below.
          doFullSync = true;
          Log.error("SessionList", 
                    "synchronize",
                    "Error accessing indexes: paRanges=" +
                    PaperReplay.formatPageRanges(paRanges) +
                    " ex=" + ex);
          ex.printStackTrace();
        }
        if (!doFullSync) {
          // Sessions are sent from the end of the collected id list backwards, each with no range
          // filter since the index already picked them.
          for (int i = sessionIds.size(); --i >= 0; ) {
            long sessionId = ((Long)sessionIds.elementAt(i)).longValue();
            SessionRef sessionRef = SessionRef.open(sessionId, paperReplay);
            if (sessionRef != null) {
              ReplaySession session = ReplaySession.reopen(sessionRef, paperReplay);
              if (session != null) {
                try {
                  session.synchronize(client, syncStart, ver, null);
                } catch (IOException ex) {
                  Log.error("SessionList", 
                            "synchronize",
                            "Error synchronizing session: id=0x" +
                            PropertyCollectionUtil.toHexString(sessionId));
                  ex.printStackTrace();
                  // A failed send stops all further sending; a missing ref or session is only
                  // logged and the loop goes on.
                  break;
                }
              } else {
                Log.error("SessionList", 
                          "synchronize",
                          "No session: id=0x" +
                          PropertyCollectionUtil.toHexString(sessionId));
              }
            } else {
              Log.error("SessionList", 
                        "synchronize",
                        "No SessionRef: id=0x" +
                        PropertyCollectionUtil.toHexString(sessionId));
            }        
          }
        }
      }
    } else {
      doFullSync = true;
    }
    // Active sessions are sent with the original ranges, so each session can filter by them
    // itself.
    if (doFullSync) {
      // we haven't synchronized active sessions yet
      syncSessions(syncStart, client, sessionRefs.elements(), ver, paRanges);
    }
  }

  /**
   * Returns a snapshot array, archived refs when paperless is true and active refs otherwise;
   * later list changes do not affect it.
   */
  public SessionRef [] getRefs(boolean paperless) {
    Vector v = paperless ? archivedRefs : sessionRefs;
    SessionRef refs[] = new SessionRef[v.size()];
    v.copyInto(refs);
    return refs;
  }

  public int getRefCount() {
    return archivedRefs.size() + sessionRefs.size();
  }

  /**
   * Drops the cached text of every ref in both lists so it can be freed; the refs themselves stay
   * listed.
   */
  public void releaseSessionData() {
    Vector[] referenceLists = { archivedRefs, sessionRefs };
    for (int listIndex = referenceLists.length; --listIndex >= 0; ) {
      Vector list = referenceLists[listIndex];
      for (int i = list.size(); --i >= 0;) {
        SessionRef sessionRef = (SessionRef) list.elementAt(i);
        sessionRef.cachedText = null;
      }
    }
  }

  /**
   * Reopens and sends each ref in turn; a ref that cannot be reopened or a failed send ends the
   * whole pass.
   */
  private void syncSessions(long syncStart, DataSender client, 
                            Enumeration refs, String ver, Vector paRanges) {
    for (; refs.hasMoreElements(); ) {
      SessionRef sessionRef = (SessionRef) refs.nextElement();
      ReplaySession session = ReplaySession.reopen(sessionRef, paperReplay);
      if (session == null) {
        Log.error("SessionList",
                  "syncSessions",
                  "sessionRef=" + sessionRef +
                  " session=" + session);
        break;
      }
      try {
        session.synchronize(client, syncStart, ver, paRanges);
      } catch (IOException ex) {
        ex.printStackTrace();
        break;
      }
    }
  }

  /**
   * Waits only when a load has started; the monitor is released inside wait, so run() can enter
   * its finally block, set loaded and wake this thread.
   */
  public synchronized void waitUntilLoaded() {
    if (loading) {
      while (!loaded) {
        try {
          wait();
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Sets stopRequested so the load loops exit early, then waits for run() to finish. Returns true
   * only when a load was running, so the lists may hold only part of the sessions.
   */
  public synchronized boolean waitIfLoading() {
    // ask a running load to stop, then wait for it
    if (loading) {
      stopRequested = true;
      waitUntilLoaded();
      stopRequested = false;
      return true;
    }
    return false;
  }

  /**
   * Flags are set under the monitor so a waiting thread sees loading before it checks loaded.
   */
  public void run() {
    synchronized (this) {
      loaded = false;
      loading = true;
    }

    try { 
      StopWatch.start();
      int n = load();
      StopWatch.stop("SessionList", "run",
                     "Load for for " + n + " sessions");
    } finally {
      // Done in finally so waiters are woken even if load() throws; without notifyAll they would
      // block forever.
      synchronized (this) {
        loaded = true;
        loading = false;
        notifyAll();
      }
    }
  }

  /**
   * The cache is written only when no load was running, so a list cut short by the stop request is
   * not saved as if it were complete.
   */
  public void save() {
    if (!waitIfLoading()) {
      storeRefs("sessions.dat", paperReplay.getStorage());
    }
  }

  public void reset() {
    // stop any load in progress before clearing
    waitIfLoading();
    clearRefs();
  }

  public void clearRefs() {
    sessionRefs.removeAllElements();
    archivedRefs.removeAllElements();
    combinedRefs.removeAllElements();
  }

  /**
   * Clears the load flags without waiting for or stopping a running load.
   */
  public synchronized void resetState() {
    loading = false;
    loaded = false;
    stopRequested = false;
  }

  /**
   * Takes a session id as hex text; text that does not parse gives null.
   */
  public ReplaySession findSessionByHexId(String id) {
    long numId;
    try {
      numId = Long.parseLong(id, 16);
    } catch (Exception ex) {
      return null;
    }
    
    // wait for a load in progress
    waitUntilLoaded();
    // Active refs are searched before archived ones. findEnclosingRef can return a ref that only
    // contains the time, so the exact id check below is needed.
    SessionRef ref = findEnclosingRef(numId, sessionRefs);
    if (ref == null) 
      ref = findEnclosingRef(numId, archivedRefs);
    if (ref != null && ref.getSessionId() == numId)
      return ReplaySession.reopen(ref, paperReplay);
    return null;
  }

  /**
   * Searches active refs only, does not wait for a load, and returns the session of whichever ref
   * contains the id, even if its own id differs.
   */
  public ReplaySession findSession(long sessionId) {
    SessionRef ref = findEnclosingRef(sessionId, sessionRefs);
    return (ref != null) ? ReplaySession.reopen(ref, paperReplay) : null;
  }

  /**
   * Binary search over a list in descending id order. If the middle ref's id is greater than the
   * target, the target lies toward the end: for ids [900, 700, 500] and a target of 600, mid is
   * 700, so lo moves past it and 500 is checked next.
   */
  private static SessionRef findEnclosingRef(long id, Vector vector) {
    log("findEnclosingSession", null);
    int lo = 0;
    int hi = vector.size() - 1;
    // binary search over refs in descending order
    while (lo <= hi) {
      int mid = (lo + hi) >>> 1;
      SessionRef sessionRef = (SessionRef)vector.elementAt(mid);
      if (sessionRef.containsTime(id)) {
        return sessionRef;
      }

      if (sessionRef.getId() > id) {
        lo = mid + 1;
      } else {
        hi = mid - 1;
      }
    }
    return null;
  }

  /**
   * Reads the single marker in sessions/current/, whose name is the current session id in hex, and
   * deletes it. Only the first entry is used, and it is deleted even when its name does not parse,
   * in which case null is returned.
   */
  SessionRef loadCurrentSessionRef(RalvorioStorage storage) {
    long v = -1;
    try {
      String dirname;
      for (Enumeration e = storage.list("sessions/current/", "*", false);
           e.hasMoreElements(); ) {
        dirname = (String) e.nextElement();
        try {
          v = Long.parseLong(dirname, 16);
        } catch (NumberFormatException ex) {
          Log.error("SessionList",
                    "loadCurrentSession",
                    "Error parsing dirname: " + dirname);
        }
        storage.delete("sessions/current/"+dirname);
        break;
      }
    } catch (IOException ex) {
      Log.error("SessionList",
                "loadCurrentSession",
                "Error accessing current session: " + ex);
      ex.printStackTrace();
    }
    return (v >= 0) ? SessionRef.open(v, paperReplay) : null;
  }

  /**
   * Tries the cache file first and rebuilds from the session directories if the cache cannot be
   * used. Returns the number of refs read.
   */
  private int load() {
    RalvorioStorage storage = paperReplay.getStorage();
    SessionRef currentSessionRef =  loadCurrentSessionRef(storage);

    int sessionCount = 0;
    try {
      sessionCount = loadRefsFile("sessions.dat",
                                   storage,
                                   currentSessionRef);
    } catch (IOException ex) {
      Log.error("SessionList",
                "load",
                "Unable to load session refs from cache (sessions.dat): " +
                ex);
      // Must clear here as we don't know where the failure occurred
      clearRefs();
      try {
        sessionCount = loadRefsFromDir(storage, currentSessionRef);
      } catch (IOException ex1) {
        Log.error("SessionList",
                  "load",
                  "Error loading refs from dir: " + ex1);
        ex1.printStackTrace();
      }
    } finally {
      // This makes sure the current session is reopened even when neither source reached it or
      // both failed.
      if (paperReplay.rs == null && currentSessionRef != null) {
        paperReplay.rs =
          ReplaySession.reopen(currentSessionRef, paperReplay);
      }
    }
    return sessionCount;
  }
  
  /**
   * Scans the PRS-* session directories and inserts each parsed ref in sorted order; names that
   * give no ref are skipped and not counted. The loops also end early when stopRequested is set.
   */
  private int loadRefsFromDir(RalvorioStorage storage,
                              SessionRef currentSessionRef) throws IOException {
    int sessionCount = 0;
    // List sessions directories
    SessionRef sessionRef = null;
    Enumeration e = storage.list("sessions", "PRS-*", false);
    if (currentSessionRef != null) {
      paperReplay.rs =
        ReplaySession.reopen(currentSessionRef, paperReplay);
      long currentSessionId = currentSessionRef.getSessionId();    
      while (e.hasMoreElements() && !stopRequested) {
        sessionRef =
            SessionRef.fromString((String)e.nextElement(), paperReplay);
        if (sessionRef != null) {
          sessionCount++;
          // When the listing reaches the current session, the existing currentSessionRef object is
          // stored in its place, so the list and paperReplay.rs share one ref.
          if (sessionRef.getSessionId() == currentSessionId) {
            insertSorted(currentSessionRef);
            break;
          }
          insertSorted(sessionRef);
        }
      }
    } else if (e.hasMoreElements()) {
      // No current session; use the first one listed
      sessionRef = SessionRef.fromString((String)e.nextElement(), paperReplay);
      if (sessionRef != null) {
        sessionCount++;
        insertSorted(sessionRef);
        paperReplay.rs =
          ReplaySession.reopen(sessionRef, paperReplay);
      }
    }

    // Inserts the rest of the listing, both after the current session was found and after the
    // first entry was taken.
    while (e.hasMoreElements() && !stopRequested) {
      sessionRef = SessionRef.fromString((String)e.nextElement(), paperReplay);
      if (sessionRef != null) {
        sessionCount++;
        insertSorted(sessionRef);
      }
    }
    return sessionCount;
  }

  /**
   * A new ref goes to the front, which keeps the newest-first order as long as its id is the
   * highest.
   */
  public void addRef(SessionRef ref) {
    Vector v = ref.isPaperless() ? archivedRefs : sessionRefs;
    if (v.size() > 0) {
      v.insertElementAt(ref, 0);
    } else {
      v.addElement(ref);
    }
  }

  /**
   * Appends without sorting; callers must supply refs already in descending id order, as the cache
   * file holds them.
   */
  public void appendRef(SessionRef ref) {
    Vector v = ref.isPaperless() ? archivedRefs : sessionRefs;
    v.addElement(ref);
  }

  /**
   * Keeps descending id order by placing the ref before the first entry with a smaller id; with no
   * smaller id it goes last. A duplicate id is logged and the scan goes on.
   */
  private void insertSorted(SessionRef ref) {
    Vector v = ref.isPaperless() ? archivedRefs : sessionRefs;
    for (int i = 0, n = v.size(); i < n; i++) {
      SessionRef existingRef = (SessionRef) v.elementAt(i);
      if (existingRef.sessionId == ref.sessionId) {
        Log.error("SessionList", "insert",
                  "Duplicate SessionRef: " + ref);
      } else if (ref.sessionId > existingRef.sessionId) {
        v.insertElementAt(ref, i);
        return;
      }
    }
    v.addElement(ref);
  }

  /**
   * Reinsert due to a change in state.
   */
  public void reinsertArchived(SessionRef ref) {
    // Removed from the archived list and reinserted by insertSorted into the list that matches the
    // ref's current paperless flag.
    archivedRefs.removeElement(ref);
    insertSorted(ref);
    // the combined list is stale now
    combinedRefs.setSize(0);
  }

  /** 
   * Reinsert from archive
   */
  public void reinsertActive(SessionRef ref) {
    sessionRefs.removeElement(ref);
    insertSorted(ref);
    // Clearing the combined list makes its size differ, so getAllRefs rebuilds it; a move keeps
    // the total count the same and would not be noticed otherwise.
    combinedRefs.setSize(0);
  }

  /**
   * Removes the ref and moves the selector's pending index to the entry that now sits where it
   * was. Example: with five entries, removing index 4 leaves four, so the index moves back to 3.
   * An empty list, or a ref not in the combined list, gives -1.
   */
  public void removeRef(SessionRef ref) {
    if (ref.isPaperless()) {
      archivedRefs.removeElement(ref);
    } else {
      sessionRefs.removeElement(ref);
    }
    // adjust session seletor index if necessary
    int selectorIndex = combinedRefs.indexOf(ref);
    if (selectorIndex >= 0) {
      combinedRefs.removeElementAt(selectorIndex);
    }
    int selectorCount = combinedRefs.size();
    if (selectorCount == 0) {
      paperReplay.pendingIndex = -1;
    } else {
      if (selectorIndex == selectorCount) {
        // deleted the last entry so move back by one
        selectorIndex--;
      }
      paperReplay.pendingIndex = selectorIndex;
    }
  }

  /**
   * Header is an unsigned short magic, a version byte, the expected session count and a second
   * count. Only version 1 is read. Any failure throws IOException, which load() treats as a reason
   * to rebuild from the directories.
   */
  public int loadRefsFile(String fileName,
                           RalvorioStorage storage,
                           SessionRef currentSessionRef) throws IOException {
    Log.info("SessionList", "loadRefs",
             "fileName=" + fileName +
             " currentSessionRef=" + currentSessionRef);
    DataInputStream in = null;
    int sessionCount = 0;
    int maxSessions = 0;
    try {
      in = new DataInputStream(new ReadAheadInputStream(storage.openInputStream(fileName), 1024));
      
      int magic = in.readUnsignedShort();
      if (44527 == magic) {
        int version = in.readByte();
        maxSessions = in.readInt();
        int sessions = in.readInt();
        if (version == 1) {
          sessionCount = readRefs(currentSessionRef, in, maxSessions,
                                  sessions);
        } else {
          String errorMsg = "Cache (" + fileName +
            ") has unsupported version: " + version;
          Log.error("SessionList", "loadRefs", errorMsg);
          throw new IOException(errorMsg);
        }
      } else {
        String errorMsg = "Cache (" + fileName +
          ") has incorrect magic: 0x" +
          Integer.toHexString(magic);
        Log.error("SessionList", "loadRefs", errorMsg);
        throw new IOException(errorMsg);
      }
    }  finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ex) {
          Log.error("SessionList",
                    "loadRefs",
                    "Error closing \"" +
                    fileName +
                    "\" in 'finally' clause: " +
                    ex);
          ex.printStackTrace();
        }
      }
      try {
        // delete regardless to avoid infinite failure retries
        storage.delete(fileName);
      } catch (IOException ex) {
        Log.error("SessionList",
                  "loadRefs",
                  "Error deleting \"" +
                  fileName +
                  "\" in 'finally' clause: " +
                  ex);
        ex.printStackTrace();
      }
    }
    // A cache is accepted only if it yields at least one ref and exactly as many as its header
    // expects. A load stopped early or a truncated file fails here, even though the file is
    // already gone.
    if (sessionCount == 0 || sessionCount != maxSessions) {
      Log.error("SessionList", "loadRefs", fileName +
                " has " + sessionCount + " sessions, expected=" + maxSessions);
      throw new IOException(fileName + " is invalid");
    }
    return sessionCount;
  }

  /**
   * Reads refs until end of file or a stop request. With a current session, refs are read until
   * its id is found and its existing ref object is stored in its place. Without one, the first ref
   * becomes the reopened session. The sessions argument is not used.
   */
  private int readRefs(SessionRef currentSessionRef, DataInputStream in,
                       int maxSessions, int sessions) throws IOException {
    Log.info("SessionList", "loadRefs_0_1",
             "currentSessionRef=" + currentSessionRef +
             " expectedSessions=" + maxSessions);
    int sessionCount = 0;

    try {
      // optimize for current session
      if (currentSessionRef != null) {
        paperReplay.rs =
          ReplaySession.reopen(currentSessionRef, paperReplay);
        long currentSessionId = currentSessionRef.getSessionId();
        while (!stopRequested) {
          SessionRef sessionRef = readRef(in);
          sessionCount++;
          if (sessionRef.getSessionId() == currentSessionId) {
            appendRef(currentSessionRef);
            break;
          }
          appendRef(sessionRef);
        }
      } else  if (maxSessions > 0) {
        SessionRef sessionRef = readRef(in);
        sessionCount++;
        appendRef(sessionRef);
        paperReplay.rs =
          ReplaySession.reopen(sessionRef, paperReplay);
      }

      // End of file always ends this loop through EOFException; a stop request ends it sooner.
      while (!stopRequested) {
        SessionRef sessionRef = readRef(in);
        sessionCount++;
        appendRef(sessionRef);
      }
    } catch (EOFException ex) {
      // end of file ends the list
    }
    // The count includes only refs fully read, since readRef throws before the count is raised.
    return sessionCount;
  }

  /**
   * Record layout: id, end time, creation time as longs, then a state byte and a UTF name. The
   * constructor takes the fields in a different order from the one they are read in.
   */
  private SessionRef readRef(DataInputStream in) throws IOException {
    long sessionId = in.readLong();
    long endTime = in.readLong();
    long created = in.readLong();
    byte state = in.readByte();
    String name = in.readUTF();

    return new SessionRef(sessionId,
                          endTime,
                          state,
                          name,
                          created,
                          paperReplay);
  }

  /**
   * Writes the combined list, archived refs first, and stores its size as the expected count that
   * loadRefsFile checks. Failures are logged and leave whatever was written.
   */
  public void storeRefs(String fileName, RalvorioStorage storage) {
    Log.info("SessionList", "storeRefs",
             "fileName=" + fileName);

    Vector refs = getAllRefs();
    DataOutputStream out = null;
    try {
      out = new DataOutputStream(storage.openOutputStream(fileName));
      // Header magic
      out.writeShort(44527);
      // Header Version
      out.writeByte(1);
      // Header Maxslots
      out.writeInt(refs.size());
      // Header Usedslots
      out.writeInt(0);
      
      // Validation of the complete list relies on a mostly descending time sequence
      // out of order timestamps must occur along with equality between state fields.
      long lastTimestamp = 0;
      // Starting at -1 lets the first ref pass the check unless its state is also -1.
      byte lastState = -1;
      for (int i = 0, n = refs.size(); i < n; i++) {
        SessionRef ref = (SessionRef) refs.elementAt(i);
        // validate and return on invalid data deleting cached data
        if (ref.getSessionId() > lastTimestamp && ref.state == lastState) {
          Log.error("SessionList", "storeRefs", "List in memory is corrupted deleting cache to force rebuild next restart");
          if (out != null) {
            try {
              out.close();
              // Set to null so the finally block does not close the stream a second time.
              out = null;
            } catch (IOException ex) {
              Log.error("SessionList", "loadRefs", "Error closing \"" + fileName + "\": " + ex);
              ex.printStackTrace();
            }
          }
          try {
            storage.delete(fileName); // so don't rebuild with same errors
          } catch (IOException ex) {
            Log.error("SessionList", "loadRefs", "Error deleting \"" + fileName + "\": " + ex);
            ex.printStackTrace();
          }
          // Returning after the delete leaves no cache file, so the next load rebuilds from the
          // directories.
          return;
        }
        lastTimestamp = ref.getSessionId();
        lastState = ref.state;
        writeRef(out, ref);
      }

    } catch (IOException ex) {
      Log.error("SessionList", "storeRefs", "");
      ex.printStackTrace();
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Must match readRef's field order exactly, or every later record in the file is misread.
   */
  private void writeRef(DataOutputStream out, SessionRef ref)
    throws IOException {
    out.writeLong(ref.sessionId);
    // readRef reads the fields back in this order.
    out.writeLong(ref.endTime);
    out.writeLong(ref.created);
    out.writeByte(ref.getState());
    out.writeUTF(ref.getName());
  }

  /**
   * Returns a vector containing all references in the combined pending
   * and archived lists, updating the underlying implementation as
   * necessary.
   */
  public Vector getAllRefs() {
    // The combined list is rebuilt only when its size differs from the two lists' total. A change
    // that keeps the total the same must clear it first, as the reinsert methods do.
    int archiveCount = archivedRefs.size();
    int sessionCount = sessionRefs.size();
    int selectorCount = archiveCount + sessionCount;
    int numDisplayableRefs = combinedRefs.size();
    if (numDisplayableRefs != selectorCount) {
      combinedRefs = new Vector(selectorCount);
      for (int i = 0; i < archiveCount; i++) {
        combinedRefs.addElement(archivedRefs.elementAt(i));
      }
      for (int i = 0; i < sessionCount; i++) {
        combinedRefs.addElement(sessionRefs.elementAt(i));
      }
    }
    return combinedRefs;
  }
}
