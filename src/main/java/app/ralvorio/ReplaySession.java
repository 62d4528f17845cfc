/*
 * Records audio as a series of consecutive clips, plays them back as one timeline across clip
 * boundaries, and stores session metadata, page references and bookmarks in the session's folder.
 * The static factories build or reopen sessions. openSession loads session.info, rebuilds it from
 * the audio files when that fails, or deletes the folder on other errors. Recording moves
 * playState through startClip, endRecording and closeRecording. Playback converts session-relative
 * times into a clip plus an absolute time, then hands them to stopAndPlayClipAt, which defers the
 * switch to a ClipJumpTask. synchronize sends files changed since the last sync through a
 * DataSender. The methods share clips, playingClip, recording, totalLength, totalCount and
 * pageRefs.
 */
package app.ralvorio;

import com.belravan.afp.PageInstance;
import com.belravan.configuration.SystemConfig;
import com.belravan.paperreplay.PaperReplay;
import com.belravan.ralvorio.DataSender;
import com.belravan.storage.RalvorioStorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A replay session made of consecutive audio clips, with bookmarks and page references, stored in
 * its own folder. playState holds the recording/playback state: 0 idle, 1 paused, 2 recording or
 * playing, 3 switching clips.
 */
public class ReplaySession extends Session {
  /**
   * Sends verbose log lines through PaperReplay under this class's tag NAME, which is "Session".
   */
  private static void logVerbose(String method, String msg) {
    PaperReplay.logVerbose(NAME, method, msg);
  }

  /**
   * New sessions take the current internal time as their id, and recover later treats that id as
   * the start time of the first clip.
   */
  public static ReplaySession create(PaperReplay replay) {
    long time = SystemConfig.getInternalTime();
    return new ReplaySession(time, replay);
  }

  /**
   * On success the reference becomes savedSession and its state is copied into the session. On
   * failure the reference is removed from replay and null is returned.
   */
  public static ReplaySession reopen(SessionRef ref, PaperReplay replay) {
    ReplaySession s = openSession(ref.getSessionId(), replay);
    if (s != null) {
      s.savedSession = ref;
      s.setState(ref.getState());
    } else {
      replay.removeSession(ref);
    }
    return s;
  }

  /**
   * Opens the session only to copy its end time, creation time and name into the given ref. save
   * writes only when dirty, so a normally loaded session, whose dirty flag openSession cleared, is
   * not rewritten here.
   */
  static SessionRef restoreInto(SessionRef ref, PaperReplay replay) {
    ReplaySession s = openSession(ref.getSessionId(), replay);
    if (s != null) {
      s.save();
      ref.endTime = s.endTime;
      ref.created = s.created;
      ref.setName(s.getName());
      return ref;
    }
    return null;
  }

  /**
   * An IOException from load triggers recover, which rebuilds the session from its audio files; if
   * that fails too, the result is null. Any other exception deletes the session's files and also
   * gives null. Only a successful load clears dirty here.
   */
  private static ReplaySession openSession(long id, PaperReplay replay) {
    ReplaySession s = new ReplaySession(id, replay);
    try {
      s.load();
      s.dirty = false;
    } catch (IOException ex) {
      try {
        s.recover();
      } catch (IOException ex2) {
        Log.error(NAME, "openSession", "Recover failed for id=" +
            PropertyCollectionUtil.toHexString(id) + ", " + s);
        s = null;
      }
    } catch (Exception ex) {
      Log.info(NAME, "openSession", ex + " occured during loading of " + s);
      try {
        s.deleteFiles();
      } catch (IOException ex2) {
        Log.error(NAME, "openSession", "Could not delete " + s);
      }
      s = null;
    }

    return s;
  }

  public static ReplaySession openByName(String folder, PaperReplay replay) {
    // Folder names are "PRS-" followed by the id in hex, so "PRS-1A2B" gives the id 6699. Any
    // parse or open failure is printed and gives null.
    String id = folder.substring("PRS-".length());
    try {
      SessionRef r = SessionRef.open(Long.parseLong(id, 16), replay);
      if (r == null) {
        return null;
      }
      return ReplaySession.reopen(r, replay);
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  // 0 idle, 1 paused, 2 recording or playing, 3 switching clips
  int playState;
  /**
   * The clip being recorded; null when no recording is in progress or when starting it failed.
   */
  private AudioClip recording;
  /**
   * The clip being played. selectClip and the ClipJumpTask accessors set it; stopClip and
   * onClipEnded clear it.
   */
  private AudioClip playingClip;
  /**
   * Cleared after each save in closeRecording and terminatePlayback, and on pause when replay is
   * version 0.3.
   */
  public GridlessData annotation;
  /**
   * The last page seen by onPage, so that consecutive strokes on one page add a single page ref.
   * restorePages touches page refs only when this is non-null.
   */
  private PageInstance lastPage;
  /**
   * The offset last given to the playback screen. startPlayAtTime adds it to the requested time,
   * and getCurrentTime adds it to the playing clip's start.
   */
  private long playOffset;

  /**
   * The reference returned by getActive, kept in step by setState and setName. equals compares
   * sessions only through this field.
   */
  private SessionRef savedSession;

  /**
   * Counts onPage calls made while not idle; it is only logged.
   */
  private int strokeCount = 0;

  /**
   * The id also serves as the start time. dirty starts true so that the first save writes
   * session.info.
   */
  private ReplaySession(long id, PaperReplay replay) {
    super(replay);
    created = now();
    setName("");
    playState = 0;
    sessionId = id;
    endTime = 0;
    recording = null;
    annotation = null;
    playingClip = null;
    totalCount = 0;
    dirty = true;
    lastPage = null;
  }

  /**
   * Finds the highest index among files named audio-<n>.<ext>, then walks indices 0 to that
   * maximum. It keeps only clips with a positive recorded duration and lays them end to end from
   * sessionId. For example, durations 4000, 0 and 3000 from id 1000 give clips starting at 1000
   * and 5000, a totalLength of 7000 and an endTime of 8000.
   */
  protected void recover() throws IOException {
    String folder = getFolderPath();
    RalvorioStorage storage = replay.getStorage();
    Enumeration e = storage.list(folder, "audio-*", false);
    clips = new Vector();
    int maxIndex = -1;
    while (e.hasMoreElements()) {
      String audioFileName = (String)e.nextElement();
      try {
        // The index is the text between "audio-" and the last dot. Names that fail to parse are
        // ignored, so they neither raise the maximum nor abort recovery.
        int index = Integer.parseInt(audioFileName.substring("audio-".length(),
                                                             audioFileName.lastIndexOf('.')));
        if (index > maxIndex) {
          maxIndex = index;
        }
      } catch (Exception ex) {
        // Skip silently
      }
    }
    long sessionStart = sessionId;
    for (int i=0; i <= maxIndex; ++i) {
      AudioClip clip = new AudioClip(this, audioFileName(i));
      long duration = clip.getRecordedDuration();
      if (duration > 0) {
        clip.setRange(sessionStart, duration);
        clips.addElement(clip);
        totalLength += duration;
        sessionStart += duration;
      }
    }
    endTime = sessionId + totalLength;
    // If no clip held audio, the folder is deleted and the exception makes openSession return
    // null.
    if (totalLength == 0) {
      deleteFiles();
      throw new IOException("Session recovery failed");
    }
    // created converts the id from internal time to the clock behind now(). With an internal time
    // of 10000 and now() of 9000 the difference is 1000, so id 5000 gives created 4000.
    long nowTime = SystemConfig.getInternalTime();
    long serverTime = now();
    long systemDiff = nowTime - serverTime;
    created = sessionId - systemDiff;
    logVerbose("recover", "Recovered " + folder + "[" + getText() + "]");
    // dirty is still true from the constructor, so this save writes a fresh session.info.
    save();
  }

  /**
   * Reads the header through a 32-byte read-ahead buffer. The stream is closed even when
   * readHeader throws, and close errors are swallowed so that the original exception reaches
   * openSession.
   */
  protected void load() throws IOException {
    RalvorioStorage storage = replay.getStorage();
    DataInputStream in = new DataInputStream(
        new ReadAheadInputStream(storage.openInputStream(getFilePath("session.info")), 32));
    try {
      readHeader(in);
    } finally {
      try {
        in.close();
      } catch (IOException ex) {
      }
    }
  }

  /**
   * Writes only when dirty. PaperReplay.sessionInfoSaveVersion chooses record version 3 for "0.3"
   * and version 2 for anything else. dirty is cleared only after writeRecord returns, so a failed
   * write leaves it set for a later call. Errors are logged, not thrown.
   */
  public void save() {
    if (!dirty) {
      return;
    }
    RalvorioStorage storage = replay.getStorage();
    DataOutputStream out = null;
    try {
      out = new DataOutputStream(
                storage.openOutputStream(getFilePath("session.info")));
      if (PaperReplay.sessionInfoSaveVersion.equalsIgnoreCase("0.3")) {
        writeRecord(out, (byte) 3);
        dirty = false;
      }
      else {
        writeRecord(out, (byte) 2);
        dirty = false;
      }
    } catch (IOException ex) {
      Log.error(NAME, "store", "Unable to create session file for " + this);
      ex.printStackTrace();
    } finally {
      if (out != null) {
        try { out.close(); } catch (IOException ex) { }
      }
    }
  }

  /**
   * Writes a version 2 record to the sub-file path built from session.info and "02SessionInfo".
   * syncFile reads that path when synchronizing with a version other than 0.3.
   */
  public void saveVersion2() {
    saveVersion("0.2", "02SessionInfo");
  }

  public void saveVersion(String version) {

    saveVersion(version, null);
  }

  /**
   * Writes regardless of dirty. A null name targets session.info itself. Version strings other
   * than 0.2 and 0.3 only log an error and leave dirty unchanged.
   */
  protected void saveVersion(String version, String name){

    logVerbose("storeForceVersion", "dirty="+dirty);
    RalvorioStorage storage = replay.getStorage();
    DataOutputStream out = null;
    try {
      if(name==null){
        out = new DataOutputStream(
                  storage.openOutputStream(getFilePath("session.info")));
      } else {
        out = new DataOutputStream(
                  storage.openOutputStream(getSubFilePath("session.info",name)));
      }

      if (version.equalsIgnoreCase("0.3")) {
        writeRecord(out, (byte) 3);
        dirty = false;
      } else if (version.equalsIgnoreCase("0.2")) {
        writeRecord(out, (byte) 2);
        dirty = false;
      }
      else {
        Log.error(NAME, "storeForceVersion", "Unsupported version: " + version);
      }
    } catch (IOException ex) {
      Log.error(NAME, "storeForceVersion", "Unable to create session file for " + this);
      ex.printStackTrace();
    } finally {
      if (out != null) {
        try { out.close(); } catch (IOException ex) { }
      }
    }
  }

  /**
   * Falls back to the session itself, which is usable as a SessionRef through its superclass.
   */
  public SessionRef getActive() {
    if (savedSession != null) {
      return savedSession;
    }
    return this;
  }

  /**
   * Writes the pending pageRefs to session.pages with format version 1. It then registers each
   * page address with the SessionIndex under this session id and empties the list. An empty list
   * writes nothing. Because the whole list is written, restorePages first reads the stored refs
   * back into it.
   */
  private void storePageRefs() {
    RalvorioStorage storage = replay.getStorage();
    DataOutputStream out = null;
    if (pageRefs.size() > 0) {
      try {
        out = new DataOutputStream(
            storage.openOutputStream(getFilePath("session.pages")));
        writePageRefs(out, (byte) 1);
        if (pageRefs.size() > 0) {
          SessionIndex idx = new SessionIndex(storage);
          for (int i=pageRefs.size(); --i>= 0;) {
            PageRef ref = (PageRef)pageRefs.elementAt(i);
            idx.addSession(ref.getPageAddress(), sessionId, false);
          }
        }
        // Reached only when writing and indexing succeeded; after an IOException the pending refs
        // stay in the list.
        pageRefs.removeAllElements();
      } catch (IOException ex) {
        Log.error(NAME, "storePageRefs", "Unable to create pageref file for " + this);
        ex.printStackTrace();
      } finally {
        if (out != null) {
          try { out.close(); } catch (IOException ex) { }
        }
      }
    }
  }

  public int getPlayState() {
    return playState;
  }

  /**
   * Only allowed from idle. The clip list is reset so the first file is audio-0. The result tells
   * whether startClip left a started clip in recording.
   */
  public boolean startRecording() {
    logVerbose("startRecord", null);
    if (playState != 0) {
      return false;
    }
    clips = new Vector();
    recording = null;
    RalvorioStorage storage = replay.getStorage();
    try {
      storage.createDir(getFolderPath());
      startClip();
    } catch (IOException ex) {
      Log.error(NAME, "startRecord", "Unable to create directory " + this);
      ex.printStackTrace();
    }
    // An IOException from createDir skips startClip, so recording stays null and false is
    // returned.
    return recording != null;
  }

  public void stopRecording() {
    finishRecording(true);
  }

  /**
   * endRecording runs only when a clip is recording, and it appends that clip to clips.
   * closeRecording then fixes the end time and saves. With save true, the playback screen is shown
   * from offset 0.
   */
  public void finishRecording(boolean save) {
    logVerbose("terminateRecording", null);
    if (recording != null) {
      endRecording();
    }
    closeRecording();

    if (save) {
      commitRecording(false);
    }
  }

  /**
   * When the clip reports itself active, the session closes, commits and tells replay it stopped;
   * a clip that was still recording is added to clips first. Otherwise this wakes the thread
   * waiting in endRecording for the clip to become idle.
   */
  void onClipDone(AudioClip clip) {
    if (clip.isActive()) {
      if (clip == recording) {
        clips.addElement(recording);
      }
      closeRecording();
      commitRecording(false);
      replay.onSessionStopped(this);
    } else {
      synchronized (this) {
        notify();
      }
    }
  }

  /**
   * Only acts while recording (state 2). Ending the clip means resumeRecording starts a new audio
   * file.
   */
  public void pauseRecording() {
    if (playState != 2) {
      return;
    }
    if (replay.isVersion03()) {
      annotation = null;
    }
    endRecording();
    playState = 1;
    commitRecording(true);
  }

  public void startPlayback() {
    sendPlayback(totalLength, 0, true, true);
  }

  public void startPlaybackPaused() {
    sendPlayback(totalLength, 0, true, false);
  }

  /**
   * With paused true, recording must still be set, because its duration is added to the recording
   * screen's elapsed time before recording is cleared at the end.
   */
  private void commitRecording(boolean paused) {
    ReplayScreenManager sm = replay.feedback.getMenu();
    RecordingScreen rs = sm.getRecordingScreen();
    if (paused) {
      rs.addElapsed(recording.getDuration());
      sm.showScreen(rs);
    } else {
      // When not paused, the recording screen stops at the total length and the playback screen is
      // shown with bookmarks, ready at offset 0.
      rs.pauseAt(totalLength);
      sendPlayback(totalLength, 0, true, true);
    }
    replay.feedback.getSoundPlayer().playKeySound(23);
    recording = null;
  }

  /**
   * Always seeks to -1. A false flag shows the idle screen with key sound 1, and a true flag seeks
   * the screen with key sound 24; playOffset becomes -1 in both cases.
   */
  private void restartPlayback(boolean restart) {
    seekPlayback(restart, -1);
  }

  /**
   * Used when a clip fails to play: returns to idle, sends a key to feedback and marks replay
   * idle.
   */
  private void resetState() {
    playState = 0;
    playingClip = null;
    replay.feedback.handleKey(5);
    replay.setIdle(true);
  }

  /**
   * Runs after the last clip ends: saves page refs and clip bookmarks, then reports completion.
   */
  private void finishStop() {
    restorePages();
    replay.onPlaybackCompleted(this);
  }

  private void playFromStart() {
    replay.feedback.getSoundPlayer().playKeySound(24);
    sendPlayback(totalLength, 0, false, true);
  }

  public void playFromEnd() {
    sendPlayback(totalLength, totalLength, false, true);
  }

  /**
   * The bookmarks flag refreshes the bookmark markers, using null when there are none. The verify
   * flag also calls markEnded. playOffset records the offset handed to the screen.
   */
  private void sendPlayback(long duration, long offset,
                            boolean bookmarks, boolean verify) {
    ReplayScreenManager sm = replay.feedback.getMenu();
    PlaybackScreen ps = sm.getPlaybackScreen();
    if (bookmarks) {
      if (totalCount > 0) {
        ps.setBookmarks(getBookmarkTimes());
      } else {
        ps.setBookmarks(null);
      }
    }
    playOffset = offset;
    ps.startPlayback(duration, offset);
    if (verify) {
      ps.markEnded();
    }
    sm.showScreen(ps);
  }

  /**
   * The playback screen seeks only when play is true; otherwise it shows idle. playOffset takes
   * the skipped value in both cases.
   */
  private void seekPlayback(boolean play, long skipped) {
    ReplayScreenManager sm = replay.feedback.getMenu();
    SoundPlayer sp = replay.feedback.getSoundPlayer();
    PlaybackScreen ps = sm.getPlaybackScreen();
    if (play) {
      ps.seekTo(skipped);
      sp.playKeySound(24);
    } else {
      ps.showIdle();
      sp.playKeySound(1);
    }
    playOffset = skipped;
    sm.showScreen(ps);
  }

  /**
   * Stops the clip, appends it to clips, then blocks on this object's monitor until the clip is
   * record-idle. The wake-up comes from notify in onClipDone. wait releases the monitor while
   * blocking, and interrupts are printed before waiting resumes.
   */
  private void endRecording() {
    logVerbose("endRecording", null);
    recording.stopRecord();
    clips.addElement(recording);
    synchronized (this) {
      while (!recording.isRecordIdle()) {
        try { wait(); } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
      }
    }
    Log.info(NAME, "endRecording", "Recording ended for " + recording);
  }

  /**
   * Only from paused. The new file is named by the current clip count, so after two clips it is
   * audio-2.
   */
  public boolean resumeRecording() {
    if (playState == 1) {
      recording = null;
      startClip();
      return recording != null;
    }
    return false;
  }

  /**
   * Only when idle with bookmarks. The start case takes the first entry of the first clip that has
   * any, and the end case takes the last entry of the last such clip. Entries are clip-relative,
   * so the clip start is added. Only the end case adds playbackBookmarkLatency. The result is then
   * clamped to the clip start, so a start of 5000, a last entry of 1200 and a latency of 300 give
   * 6500.
   */
  public void jumpToEdgeBookmark(boolean start) {
    if (playState != 0 || totalCount <= 0) {
      return;
    }
    AudioClip target = null;
    long time = -1;
    if (start) {
      for (int i=0; i < clips.size(); ++i) {
        target = (AudioClip)clips.elementAt(i);
        if (target.getCount() > 0) {
          time = target.getEntries()[0] + target.getStart();
          break;
        }
      }
    } else {
      for (int i=clips.size(); --i >= 0;) {
        target = (AudioClip)clips.elementAt(i);
        if (target.getCount() > 0) {
          time = target.getEntries()[target.getCount() - 1] + target.getStart();
          break;
        }
      }
      time += replay.playbackBookmarkLatency;
    }
    if (time < target.getStart()) {
      time = target.getStart();
    }
    if (time >= 0) {
      stopAndPlayClipAt(target, time);
    }
  }

  /**
   * Only while recording. addBookmarkAt returns a negative position when nothing was added, so
   * totalCount counts only accepted bookmarks. For version 0.3 the change time is also updated and
   * the session marked dirty.
   */
  public synchronized void recordBookmark(long time) {
    if (recording == null || playState != 2) {
      return;
    }
    int pos = recording.addBookmarkAt(time);
    if (pos >= 0) {
      ReplayScreenManager sm = replay.feedback.getMenu();
      sm.getRecordingScreen().startBlink();
      totalCount++;
      if (replay.isVersion03()) {
        replay.setLastChangeTime(SystemConfig.getInternalTime());
        dirty = true;
      }
    }
  }

  /**
   * Only from idle. The time is taken relative to playOffset and clamped at 0, and times at or
   * past totalLength are ignored. With an offset of 2000, a time of 500 plays at session time
   * 2500.
   */
  public synchronized void startPlayAtTime(long time) {
    if (playState != 0 || !hasClips()) {
      return;
    }
    time = time+playOffset;
    if (time < 0) {
      time = 0;
    }
    if(time>=totalLength){
      return;
    }

    Log.info(NAME, "startPlatAtTime", "startPlayFromTime time=" + time);
    seekToTime(time);
  }

  /**
   * pos is a 16-bit fraction of the total length. pos 32768 with a totalLength of 60000 gives
   * (60000*32768)>>16 = 30000.
   */
  public synchronized void startPlayAtPosition(int pos) {
    Log.debug(NAME, "startPlayAtPosition", "position=" + pos + " state=" + playState);
    if (playState != 0 || !hasClips()) {
      return;
    }
    long time = (totalLength * pos) >> 16;
    Log.info(NAME, "startPlayAtPosition", "time=" + time+", position="+pos);

    seekToTime(time);
  }

  /**
   * The target is the playing clip's current time plus seekDuration. Inside the same clip it plays
   * there directly. Otherwise the offset is rebased onto the clip's position in the session and
   * sent through seekToTime. Going back from the first clip restarts it. Going past the last clip,
   * or landing within the listener's seek duration of the session end, jumps to position 65534 of
   * 65536, just before the end.
   */
  public synchronized void jumpTo(long seekDuration) {
    Log.info(NAME, "jumpTo", "time="+seekDuration);

    if (playingClip == null || playState == 0) {
      return;
    }
    long endTime = playingClip.getEndTime();
    long time = seekDuration + endTime;
    Log.info(NAME, "jumpTo", "New time is "+time+" clip time="+playingClip);
    if (playingClip.isInRange(time)) {
      stopAndPlayClipAt(playingClip, time);
    } else {
      int pos = clips.indexOf(playingClip);
      if (time <= playingClip.getStart()) {
        if (pos == 0) {
          stopAndPlayClipAt(playingClip, playingClip.getStart());
          return;
        }
        seekDuration = time - playingClip.getStart();
        Log.info(NAME, "jumpTo", "time = " + seekDuration);
      } else if (time >= playingClip.getEnd() && pos + 1 < clips.size()) {
        AudioClip lastClip = (AudioClip) clips.elementAt(clips.size() -1);
        long seekAbsLeft = lastClip.getEnd()- time;
        if (PaperReplayListener.getSeekDuration() > seekAbsLeft) {
          jumpToPosition(65534);//seek to end of session
          return;
        }
        // Converts the overshoot into an offset from this clip's start. A clip at 50000 lasting
        // 4000 (end 54000), with a target of 56000, gives 56000 - 54000 + 4000 = 6000.
        seekDuration = time - playingClip.getEnd() + playingClip.getDuration();
      } else {
        jumpToPosition(65534); //seek to end of session
        return;
      }

      // Adds the offset of the earlier clips. With 10000 before this clip, the example above gives
      // session time 16000.
      long td= clipOffset(playingClip)+seekDuration;
      Log.info(NAME, "jumpTo", "time = " + td);
      // At or before the session start, playback stops, the markers refresh without touching the
      // clock, and the first clip plays from its beginning.
      if(td<=0){
        stopClip();
        sendBookmarks(0);
        selectClip(0);
      }else{
        seekToTime(td);
      }
    }
  }

  /**
   * Sums the durations of the clips before ac. A clip not in the list gets the total of all clips.
   */
  private long clipOffset(AudioClip ac){
    long offset =0;
    for (int i = 0; i < clips.size(); i++){
      AudioClip ac2 = ((AudioClip) clips.elementAt(i));
      if (ac2==ac){
        break;
      }
      offset += ac2.getDuration();
    }
    return offset;
  }

  /**
   * Looks inside the playing clip first. When that finds nothing (a negative time), it scans the
   * following or preceding clips for their nearest entry and adds the clip start to it. Only
   * backward jumps add playbackBookmarkLatency, and the result is clamped to the target clip's
   * start.
   */
  public synchronized void jumpToBookmark(boolean next) {
    Log.info(NAME, "jumpToBookmark", "To=" + (next ? "next" : "previous"));
    if (totalCount == 0) {
      Log.warn(NAME, "jumpToBookmark", "No bookmarks in session");
      return;
    }
    if (playingClip == null || playState == 0) {
      return;
    }

    AudioClip target = playingClip;
    long time = next ? playingClip.getNextBookmark() : playingClip.
                getPreviousBookmark();
    if (time < 0) {
      int pos = clips.indexOf(playingClip);
      if (next) {
        for (int i = pos + 1; i < clips.size(); ++i) {
          target = (AudioClip) clips.elementAt(i);
          if (target.getCount() > 0) {
            time = target.getEntries()[0] + target.getStart();
            break;
          }
        }
      } else {
        for (int i = pos - 1; i >= 0; --i) {
          target = (AudioClip) clips.elementAt(i);
          if (target.getCount() > 0) {
            time = target.getEntries()[target.getCount() - 1] +
                target.getStart();
            break;
          }
        }
      }
    }
    if (time >= 0) {
      if (!next) {
        time += replay.playbackBookmarkLatency;
      }
      if (time < target.getStart()) {
        time = target.getStart();
      }
      Log.info(NAME, "jumpToBookmark", "New time is "+time+" clip time="+target);
      stopAndPlayClipAt(target, time);
    }
  }

  /**
   * Uses the same 16-bit fraction as startPlayAtPosition, but only while a clip is playing or
   * paused.
   */
  public synchronized void jumpToPosition(int pos) {
    if (playingClip == null || playState == 0) {
      return;
    }
    long time = (totalLength * pos) >> 16;
    Log.info(NAME, "jumpToPosition", "time="+time);
    seekToTime(time);
  }

  /**
   * bpos is an absolute time. With several clips, the clip containing it is searched from the last
   * one, and the time becomes session-relative plus seekDuration; a result at or below 0 plays the
   * first clip from its start. With one clip the time stays absolute and is clamped to the clip
   * start. false means no clip contains bpos.
   */
  public synchronized boolean seekRelative(long bpos, long seekDuration) {
    if (!hasClips()) {
      return false;
    }
    int count = clips.size();
    if (count > 1) {
      for (int i = count - 1; i >= 0; --i) {
        AudioClip clip = (AudioClip) clips.elementAt(i);
        if (clip.isInRange(bpos)) {
          long time = clipOffset(clip) +
                      (bpos - clip.getStart()) + seekDuration;
          if (time <= 0) {
            AudioClip c = (AudioClip)clips.elementAt(0);
            stopAndPlayClipAt(c, c.getStart());
          } else {
            seekToTime(time);
          }
          return true;
        }
      }
      return false;
    } else {
      long time = bpos + seekDuration;
      AudioClip c = (AudioClip)clips.elementAt(0);
      if (time < c.getStart()) {
        time = c.getStart();
      }
      stopAndPlayClipAt(c, time);
      return true;
    }
  }

  /**
   * dirty may have been set by bookmarks added during playback, so they are saved before the clip
   * stops. Page refs and clip bookmarks are stored, and the screen optionally resets to the start.
   */
  public synchronized void terminatePlayback(boolean jumpToStart) {
    logVerbose("terminatePlayback", null);
    if (dirty) {
      logVerbose("terminatePlayback", "Saving gridless annotation");
      save();
      annotation = null;
    }
    stopClip();
    restorePages();
    if (jumpToStart) {
      playFromStart();
    }
  }

  /**
   * State is reset only when a clip was actually playing.
   */
  private synchronized void stopClip() {
    if (playingClip != null) {
      playingClip.stopPlayback();
      playingClip = null;
      playState = 0;
    }
  }

  /**
   * Reacts only to the current clip while it is playing. A clip already stopped by stopClip has
   * playingClip cleared and is ignored. It advances to the next clip or finishes, and finishStop
   * runs outside the lock.
   */
  public void onClipEnded(AudioClip clip) {
    boolean done = false;
    synchronized (this) {
      if (clip == playingClip && playState == 2) {
        playingClip = null;
        playState = 0;
        int pos = clips.indexOf(clip);
        if (pos > -1 && pos + 1 < clips.size()) {
          selectClip(pos + 1);
        } else {
          done = true;
        }
      }
    }
    if (done) {
      finishStop();
    }
  }

  /**
   * pausePlayback returns the clip offset. The screen seeks to it, and playOffset keeps it for
   * getCurrentTime.
   */
  public void pauseClip() {
    if (playState != 2) {
      return;
    }
    if (playingClip != null) {
      long offset = playingClip.pausePlayback();
      playState = 1;
      seekPlayback(true, offset);
    }
  }

  /**
   * Assumes playingClip is still set, as pauseClip leaves it.
   */
  public void resumeClip() {
    if (playState != 1) {
      return;
    }
    playingClip.resumePlayback();
    restartPlayback(false);
    playState = 2;
  }

  /**
   * Only during playback. A non-negative position means the bookmark was added. The markers
   * refresh without resetting the clock. Version 0.3 saves at once; otherwise the save waits for
   * terminatePlayback, which checks dirty.
   */
  public void addBookmark() {
    if (playingClip == null || playState != 2) {
      return;
    }
    int pos = playingClip.addEndBookmark();
    if (pos >= 0) {
      totalCount++;
      sendBookmarks(-1);
      ReplayScreenManager sm = replay.feedback.getMenu();
      sm.getPlaybackScreen().startBlink();
      dirty = true;
      if (replay.isVersion03()) {
        replay.setLastChangeTime(SystemConfig.getInternalTime());
        dirty = true;
        save();
      }
    }
  }

  public boolean hasRecording() {
    // endTime is set only by closeRecording or recover, so 0 means nothing was recorded.
    return endTime > 0;
  }

  public void deleteFiles() throws IOException {
    deleteStorage(replay.getStorage());
  }

  /**
   * Based on the decimal string of the session id.
   */
  public int hashCode() {
    return String.valueOf(sessionId).hashCode();
  }

  /**
   * Maps a session-relative time to a clip by subtracting clip durations until the time fits. With
   * durations 4000 and 3000, a time of 5500 plays the second clip at its start plus 1500. Times at
   * or past the total do nothing.
   */
  private void seekToTime(long time) {
    for (int i=0; i < clips.size(); ++i) {
      AudioClip clip = (AudioClip)clips.elementAt(i);
      long dur = clip.getDuration();
      if (time < dur) {
        stopAndPlayClipAt(clip, clip.getStart() +
                          time);
        break;
      }
      time -= dur;
    }
  }

  private void recalcDuration() {
    totalLength = 0;
    if (hasClips()) {
      for (int i=0; i < clips.size(); ++i) {
        AudioClip clip = (AudioClip)clips.elementAt(i);
        totalLength += clip.getDuration();
      }
    }
  }

  private String audioFileName(int index) {
    // For index 2 this is "audio-2." followed by replay.audioEncoding, the pattern recover parses
    // back.
    return "audio-" + index + "." + replay.audioEncoding;
  }

  /**
   * Takes endTime from the last clip's absolute end, returns to idle, recomputes the length and
   * saves. With no page refs it marks the session paperless before storing them. savedSession is
   * then rebuilt from the current values.
   */
  private void closeRecording() {
    logVerbose("closeRecording", null);
    if (hasClips()) {
      AudioClip last = (AudioClip)clips.elementAt(clips.size() - 1);
      endTime = last.getEnd();
    }
    playState = 0;
    recalcDuration();
    save();
    annotation = null;

    if (pageRefs.size() == 0) {
      setState(STATE_PAPERLESS);
    }
    storePageRefs();
    if(isPaperless() && replay.isVersion03()){
      //if new state is paperless and gridless, update change list
      logVerbose("closerecording", "Found paperless and gridless, changelist update to: "+SystemConfig.getInternalTime());
      replay.setLastChangeTime(SystemConfig.getInternalTime());
    }
    savedSession = new SessionRef(sessionId, endTime, getState(), getName(),created, replay);
    Log.debug(NAME, "closeRecording", "NUMBER OF STROKES RECEIVED " + strokeCount);
  }

  /**
   * Keeps savedSession's state in step.
   */
  protected void setState(byte state) {
    super.setState(state);
    if (savedSession != null) {
      savedSession.setState(state);
    }
  }

  /**
   * Errors are printed, and the list is returned with whatever it holds at that point.
   */
  public Vector getPageRefs() {
    DataInputStream in = null;
    RalvorioStorage storage = replay.getStorage();
    String filePath = getFilePath("session.pages");
    try {
      in = new DataInputStream(new ReadAheadInputStream(storage.openInputStream(filePath), 32));
      readPageRefs(in);
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (in != null) {
        try { in.close(); } catch (IOException ex) { }
      }
    }
    return pageRefs;
  }

  /**
   * A missing pages file counts as a match. Otherwise the file must start with the expected magic
   * value and format version 1. One byte is skipped, then count addresses are read, and the first
   * address inside any range in pages returns true. Any mismatch or IO error gives false.
   */
  private boolean hasMatchingPage(Vector pages) {
    DataInputStream in = null;
    RalvorioStorage storage = replay.getStorage();
    String filePath = getFilePath("session.pages");
    try {
      if (!storage.exists(filePath)) {
        return true;
      }
      in = new DataInputStream(
          new ReadAheadInputStream(storage.openInputStream(filePath), 32));
      int magic = in.readUnsignedShort();
      if (magic != 0xCABE) {
        return false;
      }
      int version = in.readUnsignedByte();
      if (version != 1) {
        return false;
      }
      in.readUnsignedByte();
      int count = in.readUnsignedShort();
      while (--count >= 0) {
        long addr = in.readLong();
        if (PenAddressUtil.isInAnyRange(addr, pages)) {
          return true;
        }
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      if (in != null) {
        try { in.close(); } catch (IOException ex) { }
      }
    }
    return false;
  }

  /**
   * Filters a file modified within pollInterval after a non-zero syncStart. With a pollInterval of
   * 5000 and a syncStart of 100000, a file modified at 103000 is filtered.
   */
  private boolean isFilteredOut(long modifiedAt, long syncStart) {
    if (syncStart != 0 && modifiedAt - syncStart <= PaperReplay.pollInterval) {
      logVerbose("[FILTER-10215]", "Filtering with diff of "+ (modifiedAt-syncStart)+"ms."+
           " Please contact Jordan Pike ASAP for clarification");
      return true;
    }
    return false;
  }

  /**
   * Runs only when a page was seen. A paperless session writes its new refs and becomes paged.
   * Otherwise the refs added in this run are appended after the stored ones, and the merged list
   * is written back. Clip bookmarks are saved in both cases.
   */
  private void restorePages() {
    if (lastPage != null) {
      if (getState() == STATE_PAPERLESS) {
        storePageRefs();
        setState(STATE_PAGED);
        replay.onSessionOpened(savedSession);
      } else {
        DataInputStream in = null;
        RalvorioStorage storage = replay.getStorage();
        String filePath = getFilePath("session.pages");
        try {
          Object [] added = new Object[pageRefs.size()];
          // keep the pages added in this run while the stored ones are read back
          pageRefs.copyInto(added);
          pageRefs.removeAllElements();
          in = new DataInputStream(new ReadAheadInputStream(
              storage.openInputStream(filePath), 32));
          readPageRefs(in);
          for (int i=0; i < added.length; ++i) {
            pageRefs.addElement(added[i]);
          }
          storePageRefs();
        } catch (Exception ex) {
          ex.printStackTrace();
        } finally {
          if (in != null) {
            try { in.close(); } catch (IOException ex) { }
          }
        }
      }
    }
    closeClips();
  }

  private void closeClips() {
    // Each clip saves its bookmarks separately, so one failure does not stop the others.
    int n = clips.size();
    for (int i=0; i < n; ++i) {
      AudioClip clip = (AudioClip)clips.elementAt(i);
      try {
        clip.saveBookmarks();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Clip records read from session.info become AudioClips bound to this session.
   */
  protected Bookmark readClip(DataInputStream in, byte version) throws IOException {
    return new AudioClip(this, in, version);
  }

  /**
   * Names the file after the clip count and checks free space first. Zero or less only plays a
   * warning and still tries to record. Up to 90 MiB shows a message and blocks this thread for
   * five seconds. Start status 0 means recording; status 1 also shows a message. Any failure
   * leaves recording null, which callers test.
   */
  private void startClip() {
    String name = audioFileName(clips.size());
    recording = new AudioClip(this, name);
    ReplayScreenManager sm = replay.feedback.getMenu();
    replay.getContext().hideMuteWarning();

    int freeRecordingSpace = SystemConfig.getInstance().getRecordingAvailableSize();
    if (freeRecordingSpace <= 0){
    	replay.feedback.getSoundPlayer().playKeySound(31);
    } else if (freeRecordingSpace <= 90* 1024 * 1024) {
    	replay.feedback.getSoundPlayer().playKeySound(30);
        sm.showScreenOrMessage(22);
        try {
        	Thread.sleep(5000);
        } catch (InterruptedException e) {
        	//do nothing
        }
    } else {
    	replay.feedback.getSoundPlayer().playKeySound(0);
    }
    byte status = recording.startRecord();
    if (status == 0) {
      if (replay.isVersion03()) {
        long changeTime = SystemConfig.getInternalTime();
        logVerbose("createRecording", "Recording started update changelist: "+changeTime);
        replay.setLastChangeTime(changeTime);
      }
      playState = 2;
      RecordingScreen rs = sm.getRecordingScreen();
      // When earlier clips exist the recording screen continues; for the first clip it is
      // restarted.
      if (clips.size() > 0) {
        rs.startRecording();
        sm.showScreen(rs);
      } else {
        rs.restartRecording();
        sm.showScreenOrMessage(0);
      }
    } else {
      if(status == 1){
       sm.showScreenOrMessage(6);
      }

      Log.error(NAME, "createRecording", "Unable to start recording for " +
                name + " status=" + status);
      recording = null;
    }
  }

  private boolean hasClips() {
    return clips != null && clips.size() > 0;
  }

  /**
   * The first clip also resets the playback screen. A clip that fails to play returns the session
   * to idle.
   */
  private void selectClip(int index) {
    playingClip = (AudioClip)clips.elementAt(index);
    if (playingClip.play()) {
      playState = 2;
      if (index == 0) {
        restartPlayback(false);
      }
    } else {
      resetState();
    }
  }

  /**
   * stopClip sets playState to 0 when a clip was playing, so in that case the state handed on
   * below is 0.
   */
  private void stopAndPlayClipAt(AudioClip target, long time) {
    Log.info(NAME, "stopAndPlayClipAt", target + " time=" + time);
    stopClip();
    // The state before the switch is handed to the task so it can be restored. playState stays 3
    // until then.
    int state = playState;
    playState = 3;
    ClipJumpTask task = new ClipJumpTask(this, target, time, state);
    replay.runAfterPasswordCheck(task, this, state);
  }

  /**
   * A negative current leaves the clock untouched and refreshes only the markers.
   */
  private void sendBookmarks(long current) {
    ReplayScreenManager sm = replay.feedback.getMenu();
    PlaybackScreen ps = sm.getPlaybackScreen();
    if (current >= 0) {
      ps.setClock(totalLength, this);
    }
    ps.setBookmarks(getBookmarkTimes());
  }

  /**
   * Clip bookmark entries are relative to their clip, so each is shifted by the durations of the
   * earlier clips. The array length relies on totalCount matching the summed clip counts.
   */
  private long[] getBookmarkTimes() {
    long [] b = null;
    if (totalCount > 0) {
      b = new long[totalCount];
      long delta = 0;
      int n = 0;
      for (int i=0; i < clips.size(); ++i) {
        AudioClip clip = (AudioClip)clips.elementAt(i);
        int [] entries = clip.getEntries();
        int count = clip.getCount();
        for (int j=0; j < count; ++j) {
          b[n] = delta + entries[j];
          Log.debug(NAME, "getAllBookmarks", ""+n+" "+b[n]+" clip.bookmark=" + entries[j]);
          ++n;
        }
        // The next clip's entries are shifted by this one's duration. After a 4000 clip, an entry
        // of 500 becomes 4500.
        delta += clip.getDuration();
      }
    }
    return b;
  }

  public boolean hasBookmarks() {
    return totalCount > 0;
  }

  /**
   * Ignored when idle. A stroke on the same page as the last one adds no page ref.
   */
  public void onPage(PageInstance page, long time) {
    if (playState == 0) {
      return;
    }

    strokeCount++;

    if (!page.equals(lastPage)) {
      lastPage = page;
      addPageRefFor(page, time);
    }
  }

  public boolean isPlaying() {
    return playState == 2;
  }

  public boolean isSwitching() {
    return playState == 3;
  }

  public boolean isPaused() {
    return playState == 1;
  }

  /**
   * The playing clip's current time, or -1 when nothing plays.
   */
  public long getPlayClipTime() {
    long time = -1;
    if (playingClip != null) {
      time = playingClip.getEndTime();
    }
    return time;
  }

  public void synchronize(DataSender sender, long syncStart, String version, Vector pageList) throws IOException {
    String pageGuid = readPagesName();
    String sessionPath = getSessionPath(pageGuid);

    if (version.equalsIgnoreCase("0.3")) {
      syncFileSafe(syncStart, sender, sessionPath, "session.info", pageList);
    }else{
      saveVersion2();
      syncFile(syncStart, sender, sessionPath, "session.info", "02SessionInfo", pageList);
    }

    if (!pageGuid.equals("0")) {
      syncFileSafe(syncStart, sender, sessionPath, "session.pages", pageList);
    }
    int n = clips.size();
    for (int i=0; i < n; ++i) {
      AudioClip clip = (AudioClip)clips.elementAt(i);
      syncFileSafe(syncStart, sender, sessionPath, clip.getName(), pageList);
      if (clip.getCount() > 0) {
        syncFileSafe(syncStart, sender, sessionPath, clip.getBookmarkFileName(), pageList);
      }
    }
  }

  /**
   * The remote name is sessionPath plus fileName, and the local file is the sub-file when
   * subNameExt is given. Files are skipped when their modified time is unreadable or older than
   * syncStart, when pageList is given and no page matches, or when PaperReplay.enabled is set and
   * the change falls in the filter window.
   */
  private void syncFile(long syncStart, DataSender sender, String sessionPath,
      String fileName, String subNameExt, Vector pageList) {
    String attachmentName = sessionPath + fileName;
    String fileOnDisk;
    if(subNameExt==null){
      fileOnDisk = getFilePath(fileName);
    }else{
      fileOnDisk = getSubFilePath(fileName, subNameExt);
    }
    long modifiedAt = 0;
    try {
      modifiedAt = replay.getStorage().getModifiedTime(fileOnDisk);
    } catch (Exception ex) {
      ex.printStackTrace();
      Log.debug(NAME, "synchronize", fileOnDisk + ": could not get modified time, skipping");
      return;
    }
    if (modifiedAt >= syncStart) {
      logVerbose("synchronize", "DirtyFile: " + fileOnDisk + " modified=" + modifiedAt +
          ", lastSyncTime=" + syncStart);
      boolean matching = true;
      if (pageList != null) {
        matching = hasMatchingPage(pageList);
      }
      if (matching) {
        if (!PaperReplay.enabled || !isFilteredOut(modifiedAt, syncStart)) {
          logVerbose("synchronize", "Attaching: target=" + attachmentName +
              ", source=" + fileOnDisk);
          sender.sendDataFile(attachmentName, fileOnDisk);
        }
      }
    }
  }

  /**
   * Catches failures so that one file does not stop the remaining ones.
   */
  private void syncFileSafe(long syncStart, DataSender sender, String sessionPath,
      String fileName, Vector pageList) {
    try {
      syncFile(syncStart, sender, sessionPath, fileName, null, pageList);
    } catch (Exception ex) {
      ex.printStackTrace();
      Log.debug(NAME, "synchronize", fileName+" synchronization failure");
    }
  }

  /**
   * The playback position inside the clip plus the durations of the earlier clips. It is -1 when
   * nothing plays or the position is negative.
   */
  public long getElapsed() {
    long elapsed = -1;
    if (playingClip != null) {
      elapsed = playingClip.getPlaybackPosition();
      if (elapsed >= 0) {
        int clipIdx = clips.indexOf(playingClip);
        if (clipIdx != 0) {
          long clipTime = clipOffset(playingClip);
          elapsed += clipTime;
        }
      }
    }
    return elapsed;
  }

  /**
   * Only meaningful when paused; otherwise -1. The time is absolute: the paused clip's start plus
   * playOffset, or the end of the last clip when no clip is held.
   */
  public long getCurrentTime() {
    if (playState != 1) {
      return -1;
    }
    long time = -1;
    if (playingClip != null) {
      time = playingClip.getStart() + playOffset;
    } else {
      int count = clips.size();
      if (count > 0) {
        time = ((AudioClip)clips.elementAt(count - 1)).getEnd();
      }
    }
    return time;
  }

  /**
   * The log tag used by every message in this class.
   */
  private static final String NAME = "Session";

  // Accessors used by ClipJumpTask.

  static void setClip(ReplaySession session, AudioClip clip) {
    session.playingClip = clip;
  }

  static AudioClip getClip(ReplaySession session) {
    return session.playingClip;
  }

  static Vector getClips(ReplaySession session) {
    return session.clips;
  }

  static long clipTime(ReplaySession session, AudioClip clip) {
    return session.clipOffset(clip);
  }

  static void sendBookmarks(ReplaySession session, long time) {
    session.sendBookmarks(time);
  }

  static void restartPlayback(ReplaySession session, boolean restart) {
    session.restartPlayback(restart);
  }

  static void logStatic(String method, String msg) {
    logVerbose(method, msg);
  }

  static void resetState(ReplaySession session) {
    session.resetState();
  }

  /**
   * For a guid g this gives "g/sessions/PRS-" plus the hex id plus "/", matching the folder naming
   * parsed in openByName.
   */
  private String getSessionPath(String basePathGuid) {
    return basePathGuid + "/" + "sessions" + "/" +
        "PRS-" + PropertyCollectionUtil.toHexString(sessionId) + "/";
  }

  /**
   * The document guid of the first stored page ref. It is "0" when the file is missing, unreadable
   * or holds no ref.
   */
  private String readPagesName() {
    RalvorioStorage storage = replay.getStorage();
    String filePath = getFilePath("session.pages");
    DataInputStream in = null;
    try {
      if (storage.exists(filePath)) {
        in = new DataInputStream(new ReadAheadInputStream(
            storage.openInputStream(filePath), 32));
        PageRef ref = readPageRef(in, (byte) 1);
        if (ref != null) {
          return ref.getDocumentGuid();
        }
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      if (in != null) {
        try { in.close(); } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    return "0";
  }

  protected byte getPagesState() {
    return getPagesState(replay.getStorage());
  }

  public void addPageRefFor(PageInstance pageInstance, long sessionTime){
    super.addPageRef(pageInstance, sessionTime);
  }

  /**
   * Ignored when no clip is playing.
   */
  public void setPlaybackRate(int speedLevel) {
    if (playingClip != null) {
      playingClip.setPlaybackRate(speedLevel);
    }
  }

  String describeSystem() {
    SystemConfig sc = replay.getContext().getSystemConfiguration();
    return new AudioCaptureParams(sc).toString();
  }

  /**
   * Mirrors the name to savedSession and marks the session dirty so the next save writes it.
   */
  public void setName(String name) {
    super.setName(name);
    if (savedSession != null) {
      savedSession.setName(name);
    }
    dirty = true;
  }

  /**
   * Read errors propagate because only close is guarded. Refs matching both guid and copy are
   * dropped. If none remain, the session is closed, or it is made paperless with its pages file
   * deleted. If some were dropped, the file is rewritten. Otherwise the refs just read are
   * discarded. lastPage is cleared so the next stroke adds a ref again.
   */
  public void removePage(String guid, int copy, boolean deleteSession) throws IOException {
    DataInputStream in = null;
    RalvorioStorage storage = replay.getStorage();
    String filePath = getFilePath("session.pages");
    boolean removed = false;
    try {
      in = new DataInputStream(new ReadAheadInputStream(
          storage.openInputStream(filePath), 32));
      readPageRefs(in);
      Vector v = new Vector();
      for (int i=0; i < pageRefs.size(); ++i) {
        PageRef ref = (PageRef)pageRefs.elementAt(i);
        if (!ref.getDocumentGuid().equals(guid) || ref.getCopy() != copy) {
          v.addElement(ref);
        }
      }
      removed = v.size() != pageRefs.size();
      pageRefs.removeAllElements();
      pageRefs = v;
    } finally {
      if (in != null) {
        try { in.close(); } catch (IOException ex) { }
      }
    }
    if (pageRefs.size() == 0) {
      if (deleteSession) {
        replay.closeSession(this);
      } else {
        setState(STATE_PAPERLESS);
        replay.onSessionClosed(savedSession);
        storage.delete(filePath);
      }
    } else if (removed) {
      storePageRefs();
    } else {
      pageRefs.removeAllElements();
    }
    lastPage = null;
  }

  /**
   * Two sessions are equal only when this one has a savedSession equal to the other's.
   */
  public boolean equals(Object obj) {
    if (obj instanceof ReplaySession) {
      ReplaySession session = (ReplaySession)obj;
      return savedSession != null &&
          savedSession.equals(session.savedSession);
    }
    return false;
  }
}
