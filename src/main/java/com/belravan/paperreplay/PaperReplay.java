/*
 * Records and replays audio sessions tied to pen strokes on paper, keeping one current
 * ReplaySession and a state value (0 idle, 1 recording, 2 playing) that startSession, rewind,
 * fastForward, seekTo, the bookmark methods and playPause move between. While recording, strokes
 * from strokeCreated are written into the cached PageGrid at the session time. Otherwise a fresh
 * tap looks up the time stored under the tap point and seeks the current session, or switches to
 * the session holding that time, while other strokes are indexed at the playback time. Only one
 * PageGrid is cached, and it is stored when dirty before being replaced. initApp builds feedback,
 * menu, listeners, storage folders and password plugins before activateApp, deactivateApp and
 * destroyApp run, and executeCommand and getAppData serve remote commands and data sync.
 */
package com.belravan.paperreplay;

import com.belravan.afp.Document;
import com.belravan.afp.PageAddress;
import com.belravan.afp.PageInstance;
import com.belravan.afp.PropertyCollection;
import com.belravan.afp.Scale;
import com.belravan.configuration.Config;
import com.belravan.configuration.SystemConfig;
import com.belravan.display.Display;
import com.belravan.event.MenuEvent;
import com.belravan.event.MenuEventListener;
import com.belravan.event.PaperListener;
import com.belravan.event.PenTipListener;
import com.belravan.event.RequestListener;
import com.belravan.event.StrokeListener;
import com.belravan.event.SystemEvent;
import com.belravan.event.SystemEventListener;
import com.belravan.geom.Point;
import com.belravan.geom.Rectangle;
import com.belravan.geom.Stroke;
import com.belravan.i18n.ResourceBundle;
import com.belravan.ralvorio.Command;
import com.belravan.ralvorio.DataReceiver;
import com.belravan.ralvorio.DataSender;
import com.belravan.ralvorio.Ralvorio;
import com.belravan.ralvorio.RalvorioContext;
import com.belravan.ralvorio.RalvorioPlugin;
import com.belravan.ralvorio.RalvorioStateChangeException;
import com.belravan.ralvorio.PluginListener;
import com.belravan.ralvorio.Region;
import com.belravan.ralvorio.RegionCollection;
import com.belravan.ralvorio.Remote;
import com.belravan.storage.RalvorioStorage;
import com.belravan.storage.StrokeStorage;
import com.belravan.ui.ScrollLabel;
import com.belravan.util.Tokenizer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import app.ralvorio.SessionList;
import app.ralvorio.SessionRef;
import app.ralvorio.Feedback;
import app.ralvorio.GridlessData;
import app.ralvorio.PageRef;
import app.ralvorio.PaperReplayListener;
import app.ralvorio.DeleteCurrentSessionPlugin;
import app.ralvorio.EnterPasswordPlugin;
import app.ralvorio.RemovePasswordPlugin;
import app.ralvorio.SetPasswordPlugin;
import app.ralvorio.PenAddressUtil;
import app.ralvorio.PropertyCollectionUtil;
import app.ralvorio.StopWatch;
import app.ralvorio.Log;
import app.ralvorio.PeriodicTask;
import app.ralvorio.PageGrid;
import app.ralvorio.PaperReplayMenu;
import app.ralvorio.AutoSaveTask;
import app.ralvorio.PasswordListener;
import app.ralvorio.ReplaySession;

/**
 * Implements several listener interfaces so paper, stroke, pen-tip, system, menu and request
 * events all arrive at this one instance, and most handlers read or change the shared state and rs
 * fields.
 */
public class PaperReplay extends Ralvorio implements Remote, PaperListener, StrokeListener, SystemEventListener, MenuEventListener, PenTipListener, RequestListener
{
    /**
     * Format used when sessions are saved. isVersion03 compares against it, and the
     * setSessionInfoSaveVersion command may switch it between "0.2" and "0.3" at run time. Being
     * static, it is shared by all instances.
     */
    public static String sessionInfoSaveVersion = "0.3";

   /**
    * Forwards to logVerbose with the class name fixed, so the message appears only while
    * verboseDebugging is true.
    */
   static public void logDebug(String method, String msg)
   {
      logVerbose("PaperReplay", method, msg);
   }

   /**
    * Set from the stored verbose property by loadProperties and switched by the enable and disable
    * logging commands in executeCommand.
    */
   static public boolean verboseDebugging = false;
   static public void logVerbose(String cls, String method, String msg)
   {
      if (verboseDebugging)
         Log.print(cls, method, msg);
   }

   /**
    * Starts idle with no current session. The SessionList is given this instance and is run on its
    * own thread later by restartSessionManager.
    */
   public PaperReplay()
   {
      state    = 0;
      rs       = null;
      // These millisecond defaults stay only when the matching initApp config lookups throw.
      playbackIndexLatency = 5000L;
      playbackBookmarkLatency = 2000L;
      latencyEnabled = true;
      //async loaders used for new session handling
      sessionManager = new SessionList(this);
   }

   /*
     warps into current session
   */
   public void onNewPage(PageInstance page)
   {
     // Under the 0.3 format a new page starts a new gridless annotation, so the open one is
     // dropped here and recordGridlessStroke creates the next one when it finds the field null.
     if (isVersion03() && rs != null)
         rs.annotation = null;
     RalvorioStorage storage = context.getInternalRalvorioStorage();
     // Only one grid is cached. The same page leaves everything as it is; a different page first
     // writes the old grid back if it is dirty, then discards it so its strokes are kept in
     // storage.
     if (pageGrid != null) {
       if (pageGrid.getPageInstance().equals(page))
         return;
       if (pageGrid.isDirty())
         pageGrid.store(storage);
       pageGrid = null;
     }
     // loadGridFromStorage installs a stored grid as current itself; with none stored, pageGrid
     // stays null until createGrid builds one.
     loadGridFromStorage(page, storage);
   }

   /*
     stops the current session and deletes all stored sessions
   */
   public synchronized void resetSessions()
   {
      // Any recording or playback is ended before the current session reference is dropped.
      if (rs != null)
      {
         if (state != 0)
            endSession(true);
         rs = null;
      }
      // Called before the session files are listed and deleted; restartSessionManager also calls
      // it before starting the SessionList thread.
      sessionManager.waitIfLoading();
      try
      {
         RalvorioStorage storage = getStorage();
         // Only entries matching PRS-* directly under sessions are deleted. An IOException stops
         // the loop part way and is only printed.
         Enumeration e = storage.list("sessions", "PRS-*", false);
         while (e.hasMoreElements())
         {
            String name = (String)e.nextElement();
            storage.delete("sessions/" + name);
         }
      }
      catch (java.io.IOException ex)
      {
         ex.printStackTrace();
      }
      // The in-memory references are cleared even when deletion stopped early.
      sessionManager.clearRefs();
      feedback.handleKey(8);
   }//resetSessions()

   private PageGrid loadGridFromStorage(PageInstance page, RalvorioStorage storage)
   {
      // Any IOException from exists counts as no stored grid, so the method then returns null.
      boolean val = false;
      try { val = storage.exists(PageGrid.getFileName(page)); } catch (IOException ex) { }
      PageGrid ret = null;
      if (val) {
        // The grid is loaded against the current region collection, and only a non-null result
        // becomes the cached grid.
        ret = PageGrid.loadGrid(page, storage, context.getCurrentRegionCollection());
        if (ret != null)
        {
          Log.info("PaperReplay", "loadGrid", "setting current " + ret);
          setCurrentGrid(ret);
        }
      }
      return ret;
   }

  /**
   * Return the PageGrid instance corresponding to a given page.
   */
  public PageGrid gridForPage(PageInstance instance)
  {
    // Unlike getGrid, this uses the page's own region collection, skips the cache and does not
    // install the result as current. It returns null and logs when storage or the region
    // collection is missing.
    PageGrid grid = null;
    RalvorioStorage storage = getStorage();
    if (storage == null)
      logDebug("getGridInstace","ERROR: RalvorioStorage is NULL");
    RegionCollection regions = context.getRegionCollection(instance);
      if (regions == null)
        logDebug("getGridInstace","ERROR: RegionCollection is NULL");
    if (regions != null && storage != null)
      grid = PageGrid.loadGrid(instance, storage, regions);
    return grid;
  }

  /**
   * Empty: repeated taps are recognised by isNewTap when handleStroke runs.
   */
  public void doubleTap(long time, int nX, int nY)
  {

  }
  /**
   * Updates only the in-memory value; storeChangeListTime persists it on deactivate and destroy.
   */
  public void setLastChangeTime(long newTime)
  {
     lastChangeTime = newTime;
  }//setLastChangeTime(long)

  /**
   * Persists the time as a decimal string under changeListKey and loads the property collection
   * lazily. Zero, negative values and the Long.MIN_VALUE unset marker are never written.
   */
  protected void storeChangeListTime(long newTime)
  {
     if (newTime > 0)
     {
        if (propertyCollection == null)
           propertyCollection = PropertyCollectionUtil.loadPropertyCollection(context, propertiesFileName);
        if (propertyCollection != null)
        {
           propertyCollection.setProperty(changeListKey, String.valueOf(newTime), true);
           logDebug("storeChangeListTimeToProperty", "Stored time: " + newTime);
        }//if(PropertyCollection not null)
        else
           Log.error("PaperReplay", "storeChangeListTimeToProperty", "Bad property collection!");

     }//if()
  }//PaperReplay:: storeChangeListTimeToProperty(long)

  /**
   * Returns the stored time when it is positive, and Long.MIN_VALUE when the collection, the
   * property or a positive value is missing. A non-numeric stored string makes Long.parseLong
   * throw NumberFormatException out of this method.
   */
  protected long loadChangeListTime()
  {
     //Check and/or load property
     logDebug("loadChangeListTimeFromProperty", "Entry point");
     if (propertyCollection == null)
        propertyCollection = PropertyCollectionUtil.loadPropertyCollection(context, propertiesFileName);
     if (propertyCollection != null)
     {
        String tempString = propertyCollection.getProperty(changeListKey);
        if (tempString != null)
        {
           logDebug("loadChangeListTimeFromProperty", "Found string: " + tempString);
           long tempTime = Long.parseLong(tempString);
           if (tempTime > 0)
           {
              logDebug("loadChangeListTimeFromProperty", "Loaded time: " + tempTime);
              return tempTime;
           }//if()
        }//if()
     }//if()
     else
        Log.error("PaperReplay", "loadChangeListTimeFromProperty", "Bad property collection!");

     return Long.MIN_VALUE;
  }//PaperReplay:: loadChangeListTimeFromProperty()

  /**
   * During recording this never starts a new session: when rs reports it is not playing, playPause
   * is called, then the method returns.
   */
  public synchronized void startSession()
  {
    if (state == 1)
    {
      if (!rs.isPlaying())
        playPause();
      return;
    }
    // endSession sets state to 0, so the check below then creates a fresh session.
    if (state == 2)
    {
      endSession(true);
    }
    if (state == 0)
    {
      // state becomes 1 only when startRecording succeeds; on failure rs still refers to the new
      // session while state stays 0.
      rs = ReplaySession.create(this);
      // hide mute warning if it's currently showing
      context.hideMuteWarning();
      if (rs.startRecording())
        state = 1;
    }
  }//startSession
  /**
   * Passes false so that, when idle, endSession starts playback of the current session.
   */
  public synchronized void stopSession()
  {
    endSession(false);
  }
  /**
   * Works by state: a recording is stopped and its reference added to the session list, playback
   * is terminated with !didPlay, and when idle a current session starts playback only if didPlay
   * is false. In every case state returns to 0 and the auto-save task stops.
   */
  private void endSession(boolean didPlay)
  {
    if (state == 1)
    {
      logDebug("stopTapped", "about to call terminate recording");
      rs.stopRecording();
      sessionManager.addRef(rs.getActive());
    }
    else if (state == 2)
    {
      logDebug("stopTapped", "about to call terminate playback");
      rs.terminatePlayback(!didPlay);
    }
    else
    {
    //don't reset play mode, unless you played from this session
      if (rs!=null && !didPlay)
        rs.startPlayback();
    }
    state = 0;
    autoSaver.stop();
  }//endSession

  /**
   * Reads one UTF command string from the request bytes. Only "stoprecord" (any case) during
   * recording has an effect, finishing through finishRecording(false) and then doing what
   * endSession's recording branch does. Always returns null, including when the string cannot be
   * read.
   */
  public byte[] onRequest(byte[] data)
  {
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    try
    {
      String cmd = dis.readUTF();
      if (state == 1 && "stoprecord".equalsIgnoreCase(cmd))
      {
        rs.finishRecording(false);
        sessionManager.addRef(rs.getActive());
        state = 0;
        autoSaver.stop();
      }
    }
    catch (IOException ex)
    {
      Log.error("PaperReplay", "onRequest", "Bad UTF string");
    }
    return null;
  }

  /**
   * The offset is negated so the same session calls move backwards. During playback it jumps
   * directly; when idle with a session it enters the playing state and starts playback at the
   * offset. Returns the elapsed time, or -1 when there is no session.
   */
  public synchronized long rewind(long offset)
  {
    if (state == 2)
    {
      rs.jumpTo(-offset);
      return rs.getElapsed();
    }
    else if (state == 0 && rs != null)
    {
      setPlayingState();
      rs.startPlayAtTime(-offset);
      return rs.getElapsed();
    }
    return -1;
  }
  /**
   * Unlike rewind, the idle case switches to playing only when getElapsed is not negative, so a
   * jump past the end of the audio leaves the state idle and returns that negative value.
   */
  public synchronized long fastForward(long offset)
  {
    if (state == 2)
    {
      rs.jumpTo(offset);
      return rs.getElapsed();
    }
    else if (state == 0 && rs != null)
    {
        //handle FF case, when you'll hit end of audio
        //don't go to playing state
        rs.startPlayAtTime(offset);
        long et = rs.getElapsed();
        if (et >= 0)
          setPlayingState();
        return et;
    }
    return -1;
  }
  public synchronized void seekTo(int percent)
  {
    if (state == 2)
    {
      // During playback the position is held below 0xffff: both 0xffff and 0x10000 become 0xfffe.
      if (percent >= 0xffff)
        percent = 0xfffe;
      rs.jumpToPosition(percent);
    }
    else if (state == 0 && rs != null)
    {
      setPlayingState();
      rs.startPlayAtPosition(percent);
    }
  }

  public synchronized void nextBookmark()
  {
    jumpToBookmark(true);
  }
  public synchronized void previousBookmark()
  {
    jumpToBookmark(false);
  }
  /**
   * During playback it moves to the next or previous bookmark. When idle with a session it enters
   * playing state and calls jumpToEdgeBookmark in the chosen direction if bookmarks exist;
   * otherwise it only opens playback paused.
   */
  private void jumpToBookmark(boolean forward)
  {
    if (state == 2)
    {
      rs.jumpToBookmark(forward);
    }
    else if (state == 0 && rs != null)
    {
      if (rs.hasBookmarks())
      {
        setPlayingState();
        rs.jumpToEdgeBookmark(forward);
      }
      else
        rs.startPlaybackPaused();
    }
  }
  /**
   * Records or adds a bookmark, depending on the current state.
   */
  public synchronized void bookmark()
  {
    // A recording stores the bookmark at the internal clock time, playback adds one through
    // addBookmark, and an idle session only opens paused playback without any bookmark.
    if (state == 1)
    {
      rs.recordBookmark(SystemConfig.getInternalTime());
    }
    else if (state == 2)
    {
      rs.addBookmark();
    }
    else if (rs != null)
    {
      rs.startPlaybackPaused();
    }
  }
  /**
   * In both active states a play state of 2 leads to a pause and 1 to a resume: of the clip during
   * playback, of the recording during recording. Resuming a recording is skipped when hasRecording
   * is true.
   */
  public synchronized void playPause()
  {
    if (state == 2)
    {
      int rState = rs.getPlayState();
      if (rState == 2)
        rs.pauseClip();
      else if (rState == 1)
        rs.resumeClip();
    }
    else if (state == 1)
    {
      int rState = rs.getPlayState();
      if (rState == 2)
        rs.pauseRecording();
      else if (rState == 1 && !rs.hasRecording())
        rs.resumeRecording();
    }
    else if (rs != null)
    {
      //don't always go to playing state on load
      rs.startPlaybackPaused();
    }
  }//playPause

  public void refreshMenu()
  {
    menuHandler.deactivate();
  }

  public boolean handleMenuEvent(MenuEvent e)
  {
    return menuHandler.handleEvent(e);
  }

  public void addGridlessStroke(PageInstance instance,Stroke stroke, long elapsedTime)
  {
     //called from strokeCreated() while recording, with 0 offset
     recordGridlessStroke(instance, stroke, elapsedTime, 0, false);
  }
  /**
   * Extends the open gridless annotation to the stroke's end time, creating it first with start
   * and end at rtc. Its offset is rtc when recording and the given offset when isPlay; e.g. a
   * stroke at rtc 70000 during playback at offset 12000 stores offset 12000. A paused session is
   * skipped entirely, leaving lastChangeTime and dirty untouched.
   */
  public void recordGridlessStroke(PageInstance instance,Stroke stroke,long rtc, long offset, boolean isPlay)
  {
    if (rs.isPaused())
    {
      logDebug("addGridlessData","current session is onHold, no gridless entry for you!");
      return;
    }
    // Feeds getDataLastModifiedTime and is persisted by storeChangeListTime.
    lastChangeTime = rtc;
    // onPlaybackCompleted saves the session and clears its annotation only when this flag is set.
    rs.dirty = true;
    if (null == rs.annotation)
    {
      rs.annotation = rs.addGridless(instance.getPage(), instance.getDocument().getGUID(), (byte)instance.getCopy());
      long tOffset = rtc;
      if(isPlay)
        tOffset = offset;
      rs.annotation.setOffset(tOffset);
      rs.annotation.setStart(rtc);
      rs.annotation.setEnd(rtc);
    }//if(null==annotation)
    rs.annotation.setEnd(stroke.getEndTime(rtc));
  }//recordGridlessStroke

  public void strokeCreated(long rtc,Region region,PageInstance instance)
  {
    //ignore strokes in regions numbered 2 to 18 as if they were not there
    int bucket = region.getAreaId();
    // Areas 2 to 18 are checked before the stroke is even fetched, so nothing is recorded for
    // them.
    if(2<=bucket && bucket<=18)
      return;

    // The stroke is rebuilt from stroke storage using its time before either branch uses it.
    Stroke stroke = new StrokeStorage(instance).getStroke(rtc);
    // During recording a paused session records the stroke at the session's current time instead
    // of the stroke time, a session that is neither paused nor playing drops it, and a playing one
    // records it with isPlay true. In any other state the stroke goes to handleStroke.
    if (state == 1)
    {
      boolean isPlay = false;
      if (rs.isPaused())
      {
        rtc = rs.getCurrentTime();
      }
      else if (!rs.isPlaying())
      {
        return;
      }
      else
      {
        isPlay=true;
      }
      recordStrokeInGrid(rtc,instance,stroke,isPlay);
      if(isVersion03())
      {
        addGridlessStroke(instance,stroke,rtc);
      }
    }
    else
    {
      handleStroke(rtc,instance, stroke);
    }
  }

  /**
   * A stroke that isNewTap reports as a fresh tap looks up the time held in the grid cell under
   * the tap point that singleTap saved; that time seeks the current session if it contains it,
   * otherwise the session holding it is switched to. Any other stroke, with a session open, is
   * written into the grid at the session's paused time or at the playback time mapped onto the
   * stroke.
   */
  private void handleStroke(long time, PageInstance page, Stroke stroke)
  {
    boolean calledByPlay = false;
    long offset = -1;

    if (isNewTap(stroke, time))
    {
      offset = getRtcAt(page, tapX, tapY);
      // The saved tap point is consumed so one tap triggers only one lookup.
      tapX = -1;
      tapY = -1;
      // -2147483648 is Integer.MIN_VALUE widened to long; getRtcAt returns it when the page has no
      // grid, and upgradeSession's log calls it the empty cell value.
      if (offset != -2147483648L)
      {
         if (rs != null && rs.containsTime(offset))
         {
            // An idle app enters playing state before seeking; playbackIndexLatency is applied
            // only when latency is enabled in the system config.
            if (state == 0)
            {
               setPlayingState();
            }

            long latency = latencyEnabled ? playbackIndexLatency : 0;
            boolean success = rs.seekRelative(offset, latency);
            if (!success)
            {
               // A failed seek returns the app to idle.
               setIdle(true);
            }
         }//if(rs!= null && contains time)
         else
         {
            switchSessionAt(offset);
         }
      }//if(offset is not an empty cell)
    }//if(isNewTap())
    else
    {
      if (rs != null)
      {
        if (rs.isPaused())
        {
          offset = rs.getCurrentTime();
        }
        else if (rs.isPlaying())
        {
          calledByPlay = true;
          offset = rs.getPlayClipTime();
          if (offset > 0)
          {
            offset = stroke.getRelativeCoordinateTime(offset, 0);
          }
        }
        // offset starts at -1, so a session that is neither paused nor playing, or any time of 0
        // or less, leaves the stroke unrecorded.
        if (offset > 0)
        {
          recordStrokeInGrid(offset, page, stroke, calledByPlay);
          if(isVersion03())
          {
            recordGridlessStroke(page,stroke,time, offset, true);
          }
        }//if(offset>0)
      }//if(rs!=null)
    }//else
  }//handleStroke(long,PageInstance, Stroke)

  /**
  * Returns true if the current stroke is a new tap or false
  * if it is part of a preceding double or triple tap.
  */
  private boolean isNewTap(Stroke stroke, long time)
  {
    // A previous tap exists only while singleTap has stored non-negative coordinates, because
    // penUp sets tapX to -1 or Integer.MIN_VALUE.
    boolean hadPrevTap = (tapX >= 0) && (tapY >= 0);

    // Within tapTime ms of the previous stroke, a tap inside that stroke's bounding box or within
    // tapDistance of its centre counts as a repeat, so the point is cleared and false returned.
    // With tapTime 1000, a tap 400 ms later inside the box is not new.
    if (hadPrevTap && time-lastStrokeTime <= tapTime && lastTapArea != null)
    {
      if (lastTapArea.contains(tapX, tapY))
      {
        tapX = tapY = -1;  // Reset previous tap.
        return false;
      }
      else //check distance
      {
        // Shifting right by one halves the width and height to find the box centre.
        Point center = new Point(lastTapArea.getX() + (lastTapArea.getWidth()  >> 1),
                                 lastTapArea.getY() + (lastTapArea.getHeight() >> 1));
        double d = center.getDistance(tapX, tapY);
        if (d <= tapDistance)
        {
          tapX = tapY = -1;  // Reset previous tap.
          return false;
        }
      }
    }
    // Reached only when the stroke is not a repeat, so it becomes the reference for the next call.
    // The result is true only when a tap point was stored, so ordinary strokes are never taps.
    lastTapArea = stroke.getBoundingBox();
    lastStrokeTime = time;
    return hadPrevTap;
  }//isNewTap

  /**
  * Returns whether sessions are saved in version 0.3 format.
  **/
  public boolean isVersion03()
  {
     return sessionInfoSaveVersion.equalsIgnoreCase("0.3");
  }//PR:: isVersion03(void)

  /**
   * Finds the stored session whose times include rtc; with none, nothing changes. Otherwise the
   * current session is ended, the found one becomes current and enters playing state because
   * endSession left state 0, and it is seeked to rtc, falling back to idle when the seek fails.
   */
  private void switchSessionAt(long rtc)
  {
     ReplaySession newRs = sessionManager.findSession(rtc);
     if (newRs != null)
     {
        Log.info("PaperReplay", "switchSessionAndPlayAt", "Switching From " + rs + " -> " + newRs);
        stopCurrentSession();
        setCurrentSession(newRs);
        long latency = latencyEnabled ? playbackIndexLatency : 0;
        boolean isOk = rs.seekRelative(rtc, latency);

        if (!isOk)
           setIdle(true);
     }//if
  }//PR::switchSessionAt(long)

  /**
   * Returns the time stored at (x, y) in the page's grid, loading the grid from storage when it is
   * not cached.
   */
  private long getRtcAt(PageInstance page, int x, int y)
  {
    PageGrid grid = getGrid(page);
    if (grid == null)
    {
      return -2147483648L;
    }
    return grid.getTimeAtPoint(x, y);
  }

  /**
   * The labelled block lets a missing grid skip recording, auto-save and the session page notice
   * together. createGrid reuses the cached grid for the same page and otherwise builds one
   * starting at offset.
   */
  private void recordStrokeInGrid(long offset, PageInstance ref, Stroke stroke, boolean isPlay)
  {
    recordGridStroke: {
      PageGrid grid = createGrid(ref, offset);
      if (grid == null)
      {
        Log.error("PaperReplay", "strokeCreatedInRecordMode", "could not get grid for " + ref);
        break recordGridStroke;
      }
      grid.recordStroke(stroke, offset, isPlay);
      // Each recorded stroke starts the periodic auto-save; endSession and the session callbacks
      // stop it.
      autoSaver.start();
      rs.onPage(ref, offset);
    }
  }

  public RalvorioStorage getStorage()
  {
    return context.getInternalRalvorioStorage();
  }
  public void playKeySound(int key)
  {
    feedback.getSoundPlayer().playKeySound(key);
  }
  /**
   * Returns the cached grid for the same page. Otherwise a new grid is built with startTime
   * against the current region collection and cached when non-null.
   */
  public PageGrid createGrid(PageInstance key, long startTime)
  {
    if ((pageGrid!= null) && pageGrid.getPageInstance().equals(key))
      return pageGrid;
    PageGrid grid = PageGrid.createGrid(key, startTime, context.getCurrentRegionCollection());
    if (grid != null)
      setCurrentGrid(grid);
    Log.info("PaperReplay", "createGrid", "page=" + key + " grid=" + grid);
    return grid;
  }
  /**
   * Checks the cache first and otherwise loads from storage, which also caches a found grid.
   * Returns null when the page has no stored grid and never creates one.
   */
  PageGrid getGrid(PageInstance instance)
  {
    if ((pageGrid != null) && pageGrid.getPageInstance().equals(instance))
      return pageGrid;
    PageGrid ret = loadGridFromStorage(instance, getStorage());
    Log.info("PaperReplay", "getGrid", "page=" + instance + " grid=" + ret);
    return ret;
  }
  /* Restores PR to waiting for action state */
  public synchronized void setIdle(boolean wasPlaying)
  {
    state = 0;
  }
  /* Save current pageGrid to storage */
  private synchronized void saveGrid()
  {
    // Writes only a dirty cached grid; called on deactivate and through saveGridOf.
    if ((pageGrid != null) && pageGrid.isDirty())
      pageGrid.store(context.getInternalRalvorioStorage());
  }
  /* called when a said playback completes */
  public synchronized void onPlaybackCompleted(ReplaySession rs)
  {
    logDebug("playbackCompleted", null);
    // Any session that took gridless annotations is saved and its annotation reset, even when it
    // is no longer the current session.
    if (rs.dirty)
    {
      logDebug("playbackCompleted", "saving gridless annotation");
      rs.save();
      rs.annotation = null;
    }

    // Only the current session affects the app: unless the menu is active a sound plays and
    // playFromEnd is called, then state returns to idle and auto-save stops.
    if (this.rs == rs)
    {
      if (!menuHandler.menuActive)
      {
        feedback.getSoundPlayer().playKeySound(24);
        rs.playFromEnd();
      }
      setIdle(true);
      autoSaver.stop();
    }
  }//playbackCompleted
  /**
   * For the current session it returns to idle and adds its reference to the list, as endSession's
   * recording branch does, without calling stopRecording.
   */
  public synchronized void onSessionStopped(ReplaySession rs)
  {
    if (this.rs == rs)
    {
      setIdle(false);
      sessionManager.addRef(rs.getActive());
      autoSaver.stop();
    }
  }
  /**
   * The shape is cast to Rectangle, so a shape of another type throws ClassCastException.
   */
  public Rectangle getRegionRect(PageInstance page, Region region)
  {
    return (Rectangle)context.getCurrentRegionCollection().getShape(region);
  }
  /**
   * When the session is the current one it is ended and dropped first, then its files and
   * reference are deleted. Returns false for null or when deletion throws, in which case removeRef
   * is not reached.
   */
  public boolean closeSession(ReplaySession rs)
  {
    if (rs == null)
      return false;

    if (rs.equals(this.rs))
    {
      if (state != 0)
        endSession(true);
      this.rs = null;
    }

    try
    {
      rs.deleteFiles();
      sessionManager.removeRef(rs.getActive());
      return true;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return false;
    }
  }
  public void onSessionOpened(SessionRef openRef)
  {
    sessionManager.reinsertArchived(openRef);
  }
  public void onSessionClosed(SessionRef archRef)
  {
    sessionManager.reinsertActive(archRef);
  }
  /**
   * Makes the session current and, when idle, marks state as playing; it does not start audio
   * itself.
   */
  private void setCurrentSession(ReplaySession session)
  {
    rs = session;
    if (state == 0)
      setPlayingState();
  }
  /**
   * Passing true means endSession will not start playback of an idle session.
   */
  private void stopCurrentSession()
  {
    if (rs != null)
      endSession(true);
  }
  private void setPlayingState()
  {
    state = 2;
  }
  private void setCurrentGrid(PageGrid grid)
  {
    pageGrid = grid;
  }
  /**
   * Waits on any earlier run, resets the SessionList and runs it on a new thread, so initApp
   * continues while it runs; methods that need the full list call waitUntilLoaded.
   */
  private void restartSessionManager()
  {
    sessionManager.waitIfLoading();
    sessionManager.resetState();
    new Thread(sessionManager).start();
  }

  /**
   * Fetch system properties from permanent storage
   */
  private void loadProperties()
  {
     //Load property collection
     if (propertyCollection == null)
        propertyCollection = PropertyCollectionUtil.loadPropertyCollection(context, propertiesFileName);

     // When no verbose property exists, "true" is written, so verbose logging defaults to on. With
     // no property collection tempVerbose stays null and verbose logging ends up off.
     String tempVerbose = null;

     if (propertyCollection != null)
     {
        tempVerbose = propertyCollection.getProperty(verboseKey);

        //initialize global switch to this value as well
        if (tempVerbose == null)
        {
           tempVerbose = trueValue;
           propertyCollection.setProperty(verboseKey, tempVerbose);
        }

     }//if(PropertyCollection not null)
     else
     {
        Log.error("PaperReplay", "initializeProperties", "Bad property collection!");
     }

     // A stored change time replaces lastChangeTime only when positive, so Long.MIN_VALUE stays as
     // the never-set marker.
     long tempChangeTime = loadChangeListTime();

     if (tempChangeTime > 0)
        setLastChangeTime(tempChangeTime);

     verboseDebugging = trueValue.equalsIgnoreCase(tempVerbose);
     // Reset to "0.2" on every load; getAppData may override it for one request and resets it
     // afterwards.
     returnVersion = "0.2";

     Log.print("PaperReplay", "initializeProperties", "Verbose Debugging = " + verboseDebugging);

     Log.print("PaperReplay", "initializeProperties", "Save Info Version = " + sessionInfoSaveVersion);
     Log.print("PaperReplay", "initializeProperties", "Default Return Info Version = " + returnVersion);
     Log.print("PaperReplay", "initializeProperties", "Auto Convert Sessions = " + autoConvertEnabled);
     if (lastChangeTime == Long.MIN_VALUE)
        Log.print("PaperReplay", "initializeProperties", "Last Change List Time = Long.MIN_VALUE (flag value)" );
     else
        Log.print("PaperReplay", "initializeProperties", "Last Change List Time = " + lastChangeTime );

  }//PR:: initializeProperties


  public synchronized void activateApp(int event, Object[] params)
  {
    Log.info("PaperReplay", "activateApp", null);

    // Clears whatever is current on the display, such as the label upgradeSessions leaves there.
    context.getDisplay().setCurrent(null);

    systemConfig = context.getSystemConfiguration();

    loadProperties();

    // For event 4, which the log names a sync activation, only properties are loaded; formats,
    // stroke listening and session handling are skipped.
    if (event == 4)
    {
      Log.print("PaperReplay", "activateApp", "No operations for ACTIVATED_BY_SYNCEVENT");
      return;
    }

    // May drop cached session data when the clock offset or date and time formats changed since
    // the last check.
    refreshFormats();
    context.addStrokeListener(this);

    // Re-read on every activation, so the system setting decides whether seeks add latency.
    latencyEnabled =  systemConfig.getBooleanValue("PaperReplay.latency.enable");

    // A recording kept running by deactivateApp only shows its canvas again. Otherwise event 0
    // does nothing, 3 starts recording, and any other event opens the menu's item 1 when the first
    // parameter is "play" or refreshes the menu.
    if (state== 1)
    {
      feedback.getMenu().setCanvasVisible(true);
    }
    else
    {
      switch (event)
      {
        case 0:
        break;
        //record plugin always goes directly to record,
        case 3:
          startSession();
          break;
        default:
          logDebug("activateApp", "Activation: " + ((params==null || params.length==0)? "No args" : params[0]));
        //command line as args, otherwise playing
          if (params != null && params.length > 0 && "play".equals(params[0]))
          {
            playing = true;
            //if you activate with play as an option, then you
            //want to be in playback upon startup
            sessionManager.waitUntilLoaded();
            // Waits for the session list before menu item 1 is selected.
            menuHandler.selectItem(1);
          }
          else
          {
            playing = false;
            menuHandler.refresh();
          }

       }
    }//else
  }

  public synchronized void deactivateApp(int event)
  {
    Log.info("PaperReplay", "deactivateApp", "Entry Point");
    // Persisted first so the time is kept even on the early return below.
    storeChangeListTime(lastChangeTime);

    context.removeStrokeListener(this);

    menuHandler.deactivate();
    //keep recording in the background for these deactivation events
    if (state == 1 &&
        (event == 0 || event == 5))
    {
      // For deactivation events 0 and 5 a recording keeps running: the canvas is hidden and, if
      // the session is playing or paused, activation is requested after 10000 ms. The grid is not
      // saved and the plugins stay active on this path.
      feedback.getMenu().setCanvasVisible(false);
      if (rs.isPlaying() || rs.isPaused())
        context.requestActivation(10000L);
      return;
    }

    // For any other event or state the session ends, a dirty grid is saved and each plugin is
    // deactivated, the enter-password plugin after being given the event.
    endSession(true);
    saveGrid();
    deleteSessionPlugin.deactivate();
    setPasswordPlugin.deactivate();
    removePasswordPlugin.deactivate();
    enterPasswordPlugin.setReason(event);
    enterPasswordPlugin.deactivate();
  }

  public void destroyApp()
  {
    Log.print("PaperReplay", "destroyApp", "Entry Point");
    //need to store the timestamp
    storeChangeListTime(lastChangeTime);
    // Only a recording is ended here before listeners are removed.
    if (state == 1)
    {
      endSession(true);
    }
    context.removePenTipListener(this);
    context.removePenTipListener(penTracker);
    context.removePaperListener(this);
    context.removePaperListener(penTracker);
    context.removeRegionEnterExitListener(penTracker);
    // The current session id is written as a directory before the session list is saved and reset.
    saveCurrentSessionInfo();
    sessionManager.save();
    sessionManager.reset();
    context.uninstallPlugin(enterPasswordPlugin);
    context.uninstallPlugin(removePasswordPlugin);
    context.uninstallPlugin(setPasswordPlugin);
    context.uninstallPlugin(deleteSessionPlugin);
  }

  private SessionList sessionManager;

  private void refreshFormats()
  {
    boolean doUpdate = false;
    // get and check date
    long tempSysTime = System.currentTimeMillis();
    // The offset between wall-clock and internal time is compared with the last one seen. A change
    // of more than 60000 ms, e.g. from 5000 to 95000, marks an update; on the first call
    // lastClockTime is 0, so any offset over 60000 ms does.
    long tempIntTime = SystemConfig.getInternalTime();
    long tempTime = tempSysTime - tempIntTime;
    if(Math.abs(tempTime - lastClockTime) > 60000)
    {
      doUpdate = true;
      lastClockTime = tempTime;
    }

    // get and check formats
    int tempDateFormat = systemConfig.getDateFormat() & 0xFF;
    // Only the low 8 bits of each format value are kept and compared.
    int tempTimeFormat = systemConfig.getTimeFormat() & 0xFF;

    // changing from -1s saves update on first run
    if (lastDateFormat != -1 || lastTimeFormat != -1)
    {
      // The -1 start values mean the first call records the formats without counting them as a
      // change.
      if (tempDateFormat != lastDateFormat)
        doUpdate = true;
      if (tempTimeFormat != lastTimeFormat)
        doUpdate = true;
    }
    lastDateFormat = tempDateFormat;
    lastTimeFormat = tempTimeFormat;

    // A clock or format change makes the session list release its session data.
    if(doUpdate)
    {
      sessionManager.releaseSessionData();
    }
  }//refreshFormats()

  private void saveCurrentSessionInfo()
  {
    if (rs != null)
    {
      RalvorioStorage storage = getStorage();
      try
      {
        // Stores the current session as an empty directory named by its id in hex, e.g. id 255
        // gives sessions/current/ff; a failure only logs a warning.
        storage.createDir("sessions/current/" + Long.toString(rs.getSessionId(), 16));
      }
      catch (IOException ex)
      {
        Log.warn("PaperReplay", "saveCurrentSession", "Unable to store current session information");
      }
    }
  }

  private void autoConvertSessions(Display display)
  {
     // Times the count of 0.2 sessions, which also ends any current session. With none, the
     // conversion flag is set to "true" so initApp skips this check later; with some, they are
     // upgraded and the flag is not set.
     long start = SystemConfig.getInternalTime();
    int v02 = countSessionsByVersion("0.2");
     long end   = SystemConfig.getInternalTime();

     Log.print("PaperReplay", "autoConvertSessions", "Session check executed in (" + (end - start) + ") ms");
    if(v02 == 0)
    {
       if(propertyCollection != null)
       {
          propertyCollection.setProperty(autoConvertKey, trueValue);
          Log.print("PaperReplay", "autoConvertSessions", "AutoConvertCheck: Set session conversion executed flag");
       }//if()
    }//if()
    else if(v02 > 0)
      upgradeSessions(display);

  }//autoConvertSessions

  public void initApp()
  {
    // The logger is set first so every later Log call during start-up goes to it.
    Log.setLogger(logger);
    Log.info("PaperReplay", "initApp", null);

    loadProperties();

    //If the property collection is valid, auto upgrade the PaperReplay sessions from 02 to 03
    if(autoConvertEnabled)
    {
       // Conversion runs only while the conversion property is absent, and before feedback and the
       // menu are built, so its progress labels go straight to the display.
       Display display = context.getDisplay();
       if(propertyCollection != null && propertyCollection.getProperty(autoConvertKey) == null)
          autoConvertSessions(display);
    }//if(auto-convert enabled

    ResourceBundle resources = context.getResourceBundle();

    // Create the feedback, menu handler, and event listeners.
    feedback = new Feedback(this, resources);
    // The pen tracker comes from the feedback display and is registered beside this instance for
    // pen-tip, paper and region enter/exit events; destroyApp removes the same registrations.
    penTracker = feedback.getDisplay().getCore();
    menuHandler = new PaperReplayMenu(this, resources);
    context.addPenTipListener(this);
    context.addPenTipListener(penTracker);
    context.addPaperListener(this);
    context.addPaperListener(penTracker);
    context.addRegionEnterExitListener(penTracker);

    // Load the user configuration settings.
    Config config = context.getAppConfiguration();
    // Each config value is optional: a missing or unconvertible value throws and the earlier
    // default stays, e.g. the constructor's 5000 ms index latency.
    try { playbackIndexLatency   = config.getLongValue("latency.playback.index"); } catch (Exception ex) {}
    try { playbackBookmarkLatency  = config.getLongValue("latency.playback.bookmark"); } catch (Exception ex) {}

    audioEncoding = config.getStringValue("audio.encoding");
    if (audioEncoding == null)
      audioEncoding = "wav";

    long autoSave = 0;
    try { autoSave = config.getLongValue("auto.save.freq"); } catch (Exception ex) {}
    // auto.save.freq is in seconds and becomes milliseconds, e.g. 30 gives 30000; without a value
    // the task gets 0.
    autoSaver =  new AutoSaveTask(this, autoSave*1000);

    //defaults not convertible throws exception and uses default
    float tapDistanceInches = .5F;
    try { tapDistanceInches   = (float)config.getDoubleValue("tap.distance"); } catch (Exception ex) {}
    // Defaults to half an inch and is converted with Scale.inchToAu, the units isNewTap measures
    // against stroke bounding boxes.
    tapDistance = Scale.inchToAu(tapDistanceInches);

    long tapTimeValue = 1000L;
    try { tapTimeValue   = config.getLongValue("tap.time"); } catch (Exception ex) {}
    // Milliseconds allowed between strokes for isNewTap to treat a tap as a repeat.
    tapTime = tapTimeValue;

    RalvorioStorage storage = getStorage();
    try
    {
      // Bundled sessions and grids are copied only when their folder does not exist yet; any
      // failure, including a copy error, aborts with RalvorioStateChangeException.
      if (!storage.exists("sessions"))
      {
        storage.createDir("sessions");
        installSessions("Tutorial",  config.getStringValue("tutorial.sessions"));
        installSessions("EchoGSG",   config.getStringValue("echogsg.sessions"));
      }
      if (!storage.exists("grids"))
      {
        storage.createDir("grids");
        installGrids("Tutorial",  config.getStringValue("tutorial.grids"));
        installGrids("EchoGSG",   config.getStringValue("echogsg.grids"));
      }
    }
    catch (Exception ex)
    {
      throw new RalvorioStateChangeException("Unable to create directories");
    }
    // The finally block logs the elapsed time even when restarting the session list throws.
    StopWatch.start();
    try
    {
      restartSessionManager();
    }
    finally
    {
      StopWatch.stop("PaperReplay", "initApp", "Load time");
    }
    // Plugins are created and installed one by one; destroyApp uninstalls them in the reverse
    // order.
    deleteSessionPlugin = new DeleteCurrentSessionPlugin(this);
    context.installPlugin(deleteSessionPlugin);
    //setup plugins, the write password plugins
    setPasswordPlugin = new SetPasswordPlugin(this, resources);
    context.installPlugin(setPasswordPlugin);
    removePasswordPlugin = new RemovePasswordPlugin(this, resources);
    context.installPlugin(removePasswordPlugin);
    //finally, the use password plugin
    enterPasswordPlugin  =new EnterPasswordPlugin(this, resources);
    context.installPlugin(enterPasswordPlugin);
  }

  public void activateDeleteSessionPlugin()
  {
    activatePlugin(deleteSessionPlugin, null);
  }
  public void activateSetPasswordPlugin(PluginListener l)
  {
    activatePlugin(setPasswordPlugin, l);
  }
  public void activateRemovePasswordPlugin(PluginListener l)
  {
    activatePlugin(removePasswordPlugin, l);
  }
  public void activateEnterPasswordPlugin(PluginListener l)
  {
    activatePlugin(enterPasswordPlugin, l);
  }

  /**
   * Adds the listener, if any, before activation. A RalvorioStateChangeException is logged with
   * its cause and not rethrown, so callers see no failure.
   */
  private static void activatePlugin(RalvorioPlugin plugin, PluginListener l)
  {
    if (l != null)
      plugin.addPluginListener(l);
    try
    {
      plugin.activate();
    }
    catch (RalvorioStateChangeException ex)
    {
      String msg = ex.toString();
      if (ex.getCause() != null)
        msg += " cause=" + ex.getCause();
      Log.error("PaperReplay", "activatePlugin",
                "Error starting '" + plugin + "' plugin: " + msg);
    }
  }

  private void installGrids(String testFolder, String list) throws IOException
  {
    // The list is comma-separated file names, each copied from /data/<folder>/grids into grids.
    Tokenizer tok = new Tokenizer(list, ',');
    while (tok.hasMoreTokens())
    {
      String sourceFile = tok.nextToken();
      copyFromJar("/data/" + testFolder + "/grids", "grids", sourceFile);
    }
  }

  private void installSessions(String testFolder, String list) throws IOException
  {
    String file = null;
    Tokenizer tok;
     logDebug("installSessions", "SessionString: " + list);
    // Each comma-separated entry reads displayedName=sessionName; e.g. "Intro=PRS-1" copies
    // audio-0.aac, session.info and session.pages from /data/Tutorial/sessions/PRS-1 into
    // sessions/PRS-1.
    tok = new Tokenizer(list, ',');
    String[] sessionFileNames = { "audio-0.aac", "session.info", "session.pages" };
    while (tok.hasMoreTokens())
    {
      String sessionName;
      // parse the session name, given as displayedName=sessionName
      sessionName = tok.nextToken();
      Tokenizer nameTok = new Tokenizer(sessionName, '=');

      nameTok.hasMoreTokens();
      String displayedName = nameTok.nextToken();
      nameTok.hasMoreTokens();
      sessionName = nameTok.nextToken();

      // copy every file associated with this session
      String sourceFolder = "/data/" + testFolder + "/sessions/" + sessionName;
      String desiredFolder = "sessions/" + sessionName;
      for (int i = 0; i < sessionFileNames.length; i++)
      {
        file = sessionFileNames[i];
        copyFromJar(sourceFolder, desiredFolder, file);
      }

      // Rewrite the displayed name
      ReplaySession newRs = ReplaySession.openByName(sessionName, this);
      // After its files are copied the session is opened from storage and saved under the
      // displayed name.
      if (newRs != null)
      {
        newRs.setName(displayedName);
        newRs.save();
      }
    }
  }
  private void copyFromJar(String sourceFolder, String desiredFolder, String file) throws IOException
  {
    String fullSource = sourceFolder + "/" + file;
    String fullTarget = desiredFolder + "/" + file;
    // Reads the class-path resource; a missing resource is skipped without a log entry.
    InputStream input = getClass().getResourceAsStream(fullSource);
    if (input != null)
    {
      OutputStream output = null;
      byte[] buf = new byte[256];
      int amt;
      RalvorioStorage storage = getStorage();
      try
      {
        try
        {
          // Creates the target folder when needed; failures here and while writing are logged and
          // rethrown to the caller.
          if (!storage.exists(desiredFolder))
            storage.createDir(desiredFolder);
        }
        catch (IOException ex)
        {
          Log.error("PaperReplay", "copyFromJar",
                    "Error creating target dir '" + desiredFolder + "': " + ex);
          ex.printStackTrace();
          throw ex;
        }
        try
        {
          output = getStorage().openOutputStream(fullTarget);
          if (output != null)
          {
            // Copies in 256-byte chunks until read returns 0 or -1.
            while ((amt = input.read(buf)) > 0)
            {
              output.write(buf, 0, amt);
            }
          }
          else
          {
            Log.error("PaperReplay", "copyFromJar",
                      "Could not access target: " + fullSource + " -> " + fullTarget);
          }
        }
        catch (IOException ex)
        {
          Log.error("PaperReplay", "copyFromJar",
                    "Error writing data: " + fullSource + " -> " + fullTarget + ": ex");
          ex.printStackTrace();
          throw ex;
        }
      }
      finally
      {
        // Both streams are closed in finally even after a rethrown error; close failures are only
        // logged.
        try
        {
          input.close();
        }
        catch (IOException ex)
        {
          Log.error("PaperReplay", "copyFromJar", "Error closing source stream '" + fullSource + "': " + ex);
          ex.printStackTrace();
        }
        if (output != null)
        {
          try
          {
            output.close();
          }
          catch (IOException ex)
          {
            Log.error("PaperReplay", "copyFromJar", "Error closing target stream '" + fullTarget + "': " + ex);
            ex.printStackTrace();
          }
        }
      }
    }
  }
  private PaperReplayListener penTracker;

  public void penUp(long time, Region region, PageInstance page)
  {
    // Arms or disarms the next single tap: area 0 or a grid region sets tapX to Integer.MIN_VALUE,
    // which singleTap needs before it stores a point, while any other region sets -1 so the tap is
    // ignored.
    int index = region.getAreaId();
    if (index != 0 && !PageGrid.isGridRegion(region))
       tapX = -1;
    else
      tapX = Integer.MIN_VALUE;

  }

  public void penDown(long time, Region region, PageInstance page)
  {
  }

  /**
   * Ends the current session, starts the given one at position 0 and makes it current only when it
   * then reports playing or switching.
   */
  public synchronized void switchToSession(ReplaySession rs)
  {
    stopCurrentSession();
    rs.startPlayAtPosition(0);
    if (rs.isPlaying() || rs.isSwitching())
      setCurrentSession(rs);
  }

  public void handleSystemEvent(SystemEvent event)
  {

    // Only acts while recording: event 129 ends the session, and events 135 and 136 call playPause
    // then startSession when the session is playing.
    if (state == 1)
    {
      switch (event.eventId)
      {
        case 129:
        {
           endSessionFromEvent();
        } break;
        case 135:
        case 136:
        {
          if (rs.isPlaying())
          {
            playPause();
            startSession();
          }
        } break;
      }
    }
  }

  private void endSessionFromEvent()
  {
    endSession(true);
  }
  /**
   * Last single tap point; -1 means none, and Integer.MIN_VALUE in tapX means penUp allows a point
   * to be stored.
   */
  private int tapX = -1;
  private int tapY = -1;
  /**
   * In Scale.inchToAu units, set in initApp.
   */
  private int tapDistance;
  private long tapTime;
  private PaperReplayMenu menuHandler;
  /**
   * Stores the tap only when penUp armed it; handleStroke reads the point and clears it.
   */
  public void singleTap(long time, int X, int Y)
  {
    if (tapX == Integer.MIN_VALUE)
    {
      tapX = X;
      tapY = Y;
    }
  }
   //start a new gridless entry when a new document is started
  public void onNewDocument(Document document, int copy)
  {
    // Also drops the annotation at a new document, since addGridless records document and copy
    // along with the page.
    if (isVersion03() && rs != null)
      rs.annotation = null;
  }

  /**
   * Time and bounding box of the last stroke that was not a repeat tap, used by isNewTap.
   */
  private long lastStrokeTime;
  private Rectangle lastTapArea;
  /**
   * The only cached grid, replaced by onNewPage, createGrid and loadGridFromStorage and dropped by
   * retireDocument.
   */
  private PageGrid pageGrid;
  /**
   * Null when no session is current; most transport methods check it before use.
   */
  public ReplaySession rs;
  // 0 = idle, 1 = recording, 2 = playing
  public int state;
  private boolean autoConvertEnabled = true;
  private long playbackIndexLatency;
  public long playbackBookmarkLatency;
  public String audioEncoding;
  /**
   * Long.MIN_VALUE means no change time is known yet.
   */
  private long lastChangeTime = Long.MIN_VALUE;
  public int pendingIndex = -1;
  private PropertyCollection propertyCollection;
  /**
   * Holds the verbose flag, change-list time and conversion flag, each under its numeric key
   * below.
   */
  private final String propertiesFileName = "PaperReplaySys.xml";
  //boolean will tell whether or not we will verbose debug/log
  private final long verboseKey = 0x64L;
  private final long changeListKey = 0x12CL;
  private final long autoConvertKey = 0x1F4L;

  private final String trueValue = "true";
  private String returnVersion;
  private boolean latencyEnabled;

  public Feedback feedback;

  public static boolean enabled = true;
  public static long pollInterval = 9000;  // 9 seconds

  private PeriodicTask autoSaver;

  public boolean playing;
  private DeleteCurrentSessionPlugin deleteSessionPlugin;
  private SetPasswordPlugin setPasswordPlugin;
  private RemovePasswordPlugin removePasswordPlugin;
  private EnterPasswordPlugin enterPasswordPlugin;

  SystemConfig systemConfig;

  /**
   * Last wall-clock minus internal-clock offset seen by refreshFormats.
   */
  private long lastClockTime;
  private int lastDateFormat = -1;
  private int lastTimeFormat = -1;

  /**
   * Set through setPasswordVerified and cleared when a new password is set; runAfterPasswordCheck
   * skips the prompt while it is true.
   */
  private boolean passwordVerified;

  private String retireDocument(String docId, String copy, String delSess)
  {
    // Returns "error" for missing arguments or an unparsable copy number, "failed" on a storage
    // IOException and "success" otherwise.
    if (docId == null || copy == null || docId.length() == 0)
      return "error";
    boolean deleteSession = "true".equals(delSess);
    int copyNum;
    try { copyNum = Integer.parseInt(copy); } catch (Exception ex)
    {
      ex.printStackTrace();
      return "error";
    }
    // A 0x prefix is removed before use, e.g. "0x1A2B" becomes "1A2B".
    if (docId.startsWith("0x"))
      docId = docId.substring(2);
    try
    {
      // retire in storage
      PageGrid.deleteGrids(docId, copyNum, getStorage());
      // retire in memory
      if ((pageGrid != null) && pageGrid.pageInstance.getDocument().getGUID().equals(docId)
                 && (copyNum == pageGrid.pageInstance.getCopy()))
      {
         // The cached grid for the retired document and copy is dropped without being stored,
         // after its stored grids were deleted above.
         pageGrid = null;
      }
      sessionManager.waitUntilLoaded();
      SessionRef[] refs = sessionManager.getRefs(false);
      // retire in archived Sessions:
      for (int i = 0; i < refs.length; i++)
      {
        ReplaySession rs = ReplaySession.reopen(refs[i], this);
        if (rs != null)
          rs.removePage(docId, copyNum, deleteSession);
      }
      return "success";
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
      return "failed";
    }
  }

  private String deleteSessionById(String sessionId)
  {
    if (sessionId == null || sessionId.length() == 0)
       return "error";

    // Looks the session up by hex id; returns "not-found", or closeSession's result as "success"
    // or "failed".
    ReplaySession rs = sessionManager.findSessionByHexId(sessionId);
    if (rs != null)
       return closeSession(rs) ? "success" : "failed";

    return "not-found";
  }


  private String downConvertSessions(boolean convert)
  {
    // The returned text is fixed; results for each session go only to the verbose log, so they
    // appear only while verbose logging is on.
    StringBuffer outputBuf = new StringBuffer();
    outputBuf.append("--SEE DEBUGRAM FOR OUTPUT--");

    //dont mess with the current session..
    if(this.rs != null)
    {
      // Any current session is ended and dropped before session files are rewritten.
      if (state != 0)
        endSession(true);
      this.rs = null;
    }

    sessionManager.waitIfLoading();
    try
    {
      RalvorioStorage storage      = getStorage();
      Enumeration   e            = storage.list("sessions", "PRS-*", false);
      while (e.hasMoreElements())
      {
         String fileName = (String)e.nextElement();
         SessionRef ref  = SessionRef.fromString(fileName, this);
         // With convert false this only reports which 0.3 sessions would need rewriting; with true
         // each is opened and saved in 0.2 form through saveVersion2.
         if(ref.getVersion().equalsIgnoreCase("0.2"))
           logDebug("executeDownConvert03To02","(Located Session): "+ fileName + " Version 0.2: NO DOWNGRADE REQUIRED");
         else if(ref.getVersion().equalsIgnoreCase("0.3"))
         {
           if(convert == true)
           {
              logDebug("executeDownConvert03To02","(Located Session): "+ fileName + " Version 0.3: EXECUTING DOWNGRADE....");
              ReplaySession rs = ReplaySession.openByName(fileName, this);
              if (rs != null)
                rs.saveVersion2();
               logDebug("executeDownConvert03To02","(Located Session): "+ fileName + " Version 0.3: DOWNGRADE COMPLETE: Version 0.2");
            }//if(convert)
            else
              logDebug("executeDownConvert03To02","(Located Session): "+ fileName + " Version 0.3: ***** DOWNGRADE REQUIRED *****");
         }// if(v03)
         else
          logDebug("executeDownConvert03To02","(Located Session): "+ fileName + " ERROR: UNKNOWN VERSION INFO FILE");
       }//while()
    }//try
    catch (IOException ex)
    {
      ex.printStackTrace();
    }

    return outputBuf.toString();
  }//PR::executeDownConvert03To02

  private String upgradeSessions(Display display)
  {
    StringBuffer outputBuf = new StringBuffer();
    outputBuf.append("--SEE DEBUGRAM FOR OUTPUT--");
    int step = 0;
    // Counting also ends and drops any current session before the conversion loop runs.
    int count = countSessionsByVersion("0.2");

    //dont mess with the current session..
    if(this.rs != null)
    {
      if (state != 0)
        endSession(true);
      this.rs = null;
    }

    sessionManager.waitIfLoading();
    try
    {
      RalvorioStorage storage      = getStorage();
      Enumeration   e            = storage.list("sessions", "PRS-*", false);
      while (e.hasMoreElements())
      {
        // With a display, a label counts down for each listed file, not only 0.2 ones: with 3
        // sessions at 0.2 and 5 files it shows 3, 2, 1, 0, then the plain text once step passes
        // the count.
        if(display != null)
        {
           ScrollLabel label = new ScrollLabel();
           if((count - step) >= 0)
              label.draw(new StringBuffer().append("Update Session: ").append(count - step).toString(), true);
           else
              label.draw("Update Session", true);
           display.setCurrent(label);
           step++;
        }
         String fileName = (String)e.nextElement();
         SessionRef ref  = SessionRef.fromString(fileName, this);
         // Only sessions whose reference version is 0.2 are reopened and converted.
         if(ref.getVersion().equalsIgnoreCase("0.2"))
          convertSession(ReplaySession.reopen(ref, this), "0.2", "0.3");
      }//while()
    }//try
    catch (IOException ex)
    {
      ex.printStackTrace();
    }

    return outputBuf.toString();
  }//PR::executeUpgrade02To03

  private int countSessionsByVersion(String version)
  {
    // Waits for the session list, ends and drops any current session, then counts PRS-* files
    // whose reference version equals the argument, ignoring case. An IOException stops counting
    // and the count so far is returned.
    sessionManager.waitUntilLoaded();

  	int count = 0;
    if(this.rs != null)
    {
      if (state != 0)
        endSession(true);
      this.rs = null;
    }

    sessionManager.waitIfLoading();
    try
    {
      RalvorioStorage storage      = getStorage();
      Enumeration   e            = storage.list("sessions", "PRS-*", false);
      while (e.hasMoreElements())
      {
         String fileName = (String)e.nextElement();
         SessionRef ref  = SessionRef.fromString(fileName, this);
         if(ref.getVersion().equalsIgnoreCase(version))
           ++count;
       }//while()
    }//try
    catch (IOException ex)
    {
      ex.printStackTrace();
    }

    return count;
  }//PR:: countSessionsByVersion(String)

  private String sessionInfoCountXml(String version)
  {
    sessionManager.waitUntilLoaded();

    // Builds <getSessionInfoCount>N</getSessionInfoCount>, e.g. 4 matching sessions give
    // <getSessionInfoCount>4</getSessionInfoCount>.
    StringBuffer str = new StringBuffer();
    str.append('<');
    str.append("getSessionInfoCount");
    str.append('>');
    str.append(countSessionsByVersion(version));
    str.append("</");
    str.append("getSessionInfoCount");
    str.append('>');
    return str.toString();
  }//sessionInfoCountXml(String param)

  private String listSessionsXml()
  {
    sessionManager.waitUntilLoaded();

    StringBuffer str = new StringBuffer();
    str.append('<');
    str.append("sessions");
    str.append('>');
    // Hex session ids are joined by commas inside <sessions>; the last id is appended after the
    // loop so no trailing comma appears, and an empty list gives <sessions></sessions>.
    Vector v = getSessions();
    int count = v.size();
    if (count > 0)
    {
      int i;
      for (i = 0; i < count - 1; i++)
      {
        str.append(PropertyCollectionUtil.toHexString(((SessionRef)v.elementAt(i)).getSessionId()));
        str.append(',');
      }
      str.append(PropertyCollectionUtil.toHexString(((SessionRef)v.elementAt(i)).getSessionId()));
    }
    str.append("</");
    str.append("sessions");
    str.append('>');
    return str.toString();
  }

  private String renameSession(String sessionId, String name)
  {
    // Needs a non-empty id and name; the new name is saved through the session's save.
    if (sessionId == null || sessionId.length() == 0 || name == null || name.length() == 0)
       return "error";

    ReplaySession rs = sessionManager.findSessionByHexId(sessionId);

    if (rs == null)
      return "not-found";

    rs.setName(name);
    rs.save();
    return "success";
  }

  public String executeCommand(Command cmd, DataSender sender)
  {
    Log.info("PaperReplay", "executeCommand", "command=" + cmd);
    // Dispatches on the op name, and an unknown op returns "unsupported". Most ops return status
    // words, while listSessions and getSessionInfoCount return XML and the conversion ops return a
    // fixed text.
    String ret = "unsupported";
    String op = cmd.getOp();
    if ("retire".equals(op))
    {
      ret = retireDocument(cmd.getParamValue("docId"),
                           cmd.getParamValue("copy"),
                           cmd.getParamValue("deleteSession"));
    }
    else if ("deleteSession".equals(op))
    {
      ret = deleteSessionById(cmd.getParamValue("sessionId"));
    }
    else if ("listSessions".equals(op))
    {
      ret = listSessionsXml();
    }
    else if ("executeUpgrade02To03".equals(op))
    {
      ret = upgradeSessions(null);
    }
    else if ("renameSession".equals(op))
    {
      ret = renameSession(cmd.getParamValue("sessionId"), cmd.getParamValue("name"));
    }
    else if("enableVerboseLogging".equals(op))
    {
       // Both logging ops store the flag under verboseKey and also switch it in memory at once,
       // even when the property collection could not be loaded.
       if(propertyCollection == null)
          propertyCollection = PropertyCollectionUtil.loadPropertyCollection(context, propertiesFileName);

       if (propertyCollection != null)
       {
          propertyCollection.setProperty(verboseKey, "true");
       }//if(PropertyCollection not null)
       else
       {
          Log.error("PaperReplay", "executeCommand", "enableVerboseLogging: Bad property collection!");
       }

       verboseDebugging = true;

       Log.print("PaperReplay", "executeCommand", "Verbose debugging enabled");
      ret = "success";
    }
    else if("disableVerboseLogging".equals(op))
    {
       if(propertyCollection == null)
          propertyCollection = PropertyCollectionUtil.loadPropertyCollection(context, propertiesFileName);

       if (propertyCollection != null)
       {
          propertyCollection.setProperty(verboseKey, "false");
       }//if(PropertyCollection not null)
       else
       {
          Log.error("PaperReplay", "executeCommand", "disableVerboseLogging: Bad property collection!");
       }
       verboseDebugging = false;
       Log.print("PaperReplay", "executeCommand", "Verbose debugging disabled");
      ret = "success";
    }
    else if ("getSessionInfoCount".equals(op))
    {
      String v   = cmd.getParamValue("returnVersion");

      // Only 0.2 or 0.3 are accepted; any other value, or none, gives "failed".
      if(null != v && (v.equalsIgnoreCase("0.2") || v.equalsIgnoreCase("0.3")))
      {
        ret = sessionInfoCountXml(v);
      }//if()
      else
      {
        ret = "failed";
      }//else
    }
    else if("previewDownConvert03To02".equals(op))
    {
      ret= downConvertSessions(false);
    }
    else if("executeDownConvert03To02".equals(op))
    {
      ret= downConvertSessions(true);
    }
    else if("setSessionInfoSaveVersion".equals(op))
    {
      String v = cmd.getParamValue("returnVersion");
      if(null != v && (v.equalsIgnoreCase("0.2") || v.equalsIgnoreCase("0.3")))
      {
        // Changes the static save format for the rest of the run; it is not written to the
        // property collection.
        sessionInfoSaveVersion = v;
         Log.print("PaperReplay", "executeCommand", "SESSION_INFO_SAVE_VERSION set to: " + sessionInfoSaveVersion);
         ret = "success";
      }//if()
      else
      {
         ret = "failed";
      }//else
    }
    else if("resetPW".equals(op))
    {
       // A null password stores an empty string, which getPassword reports as no password.
       boolean pwSet = setPassword(null);
       ret = pwSet?"success":"failed";
    }

    return ret;
  }

  /**
   * Convert the specified session from an old version to a target version.
   */
  private void convertSession(ReplaySession rs, String fromVersion, String toVersion)
  {
    // Only the 0.2 to 0.3 pair is handled, and only for a session still at 0.2; any other pair
    // does nothing.
    if(rs != null)
    {
      if (fromVersion.equalsIgnoreCase("0.2") && toVersion.equalsIgnoreCase("0.3"))
      {
        if(rs.getVersion().equalsIgnoreCase("0.2"))
        {
          upgradeSession(rs);
        }
      }//if(v02 to v03 conversion)
    }//if(rs not null)
    else
    {
      logDebug("convertSession", "null Session passed");
    }
  }//PR::convertSession(ReplaySession)

  /**
   * Upgrade the specified session from version 0.2 to version 0.3.
   */
  private synchronized void upgradeSession(ReplaySession rs)
  {
    SessionRef sr = rs.getActive();
    long startTimer = SystemConfig.getInternalTime();
    String desc = new StringBuffer().append(sr.created).append(" : ").append(sr.getCreatedDate()).toString();
    // Paperless sessions only get a new version. Paper sessions have their gridless data rebuilt:
    // for each page the stored grid supplies the session's first and last times there, which
    // become one annotation with offset and start set to the first time.
    if (rs.isPaperless())
    {
      logDebug("convert02-03", new StringBuffer().append("Conversion of (").append(desc).append(") as a Paperless session").toString());
      rs.saveVersion("0.3");
    }
    else
    {
      logDebug("convert02-03", new StringBuffer().append("Conversion of (").append(desc).append(") as a Paper session").toString());
      Vector pageRefs = rs.getPageRefs();
      rs.clearGridless();
      if(pageRefs != null && pageRefs.size() >= 1)
      {
        int i = 0;
        int size = pageRefs.size();
        while(i < size)
        {
          PageInstance pi = PageAddress.getPageInstance(((PageRef)pageRefs.elementAt(i)).getPageAddress());
          PageGrid grid = gridForPage(pi);
          if(grid != null)
          {
            // Both times are queried with the session id and end time; if either is the empty cell
            // value the page gets no annotation.
            long start = grid.nextTime(rs.sessionId, rs.endTime);
            long end   = grid.lastTime(rs.sessionId, rs.endTime);
            if(start != -2147483648L && end != -2147483648L)
            {
               logDebug("convert02-03", new StringBuffer().append("Conversion of (").append(desc).append(") RTC Range of: (").append(start).append(" - ").append(end).append(")").toString());
               /* Add/update a gridless annotation. */
               GridlessData annotation = rs.addGridless(pi.getPage(), pi.getDocument().getGUID(), (byte)pi.getCopy());
               if(annotation != null)
               {
                 annotation.setOffset(start);
                 annotation.setStart(start);
                 annotation.setEnd(end);
               }//if()
            }//if()
            else
            {
               logDebug("convert02-03", new StringBuffer().append("ERROR  (").append(desc).append(") obtained EMPTY_CELL value ").append("RTC Range of: (").append(start).append(" - ").append(end).append(")").toString());
            }
          }//if(grid != null)
          else
          {
            logDebug("convert02-03", new StringBuffer().append("ERROR  (").append(desc).append(") failed to obtain grid").toString());
          }
          ++i;
        }//while()
        // Saved as 0.3 only when the session has page references; otherwise it stays at version
        // 0.2.
        rs.saveVersion("0.3");
      }//if(pageRefs.size() >= 1)
      else
      {
        logDebug("convert02-03", new StringBuffer().append("ERROR  (").append(desc).append(") does not contain pageRefs").toString());
      }//else
    }//else
    long stopTimer = SystemConfig.getInternalTime();
    logDebug("convert02-03", new StringBuffer().append("Conversion of (").append(desc).append(") executed in (").append((stopTimer - startTimer)).append(") ms").toString());
  }//PR::upgradeSession(ReplaySession)

  public void getAppData(long lastSyncTime, Command cmd, DataSender sender)
  {
    Log.info("PaperReplay", "getAppData", "lastSyncTime=" + lastSyncTime + " command=" + cmd);
    logDebug("getAppData", "lastSyncTime: " + lastSyncTime );
    logDebug("getAppData", "Command passed: " + cmd.toString());

    // The requested version applies to this call only and is set back to 0.2 at the end.
    String v = cmd.getParamValue("returnVersion");
    if(null != v && (v.equalsIgnoreCase("0.2") || v.equalsIgnoreCase("0.3")))
      returnVersion = v;

     Vector paRanges = null;

     String paRangeString = cmd.getParamValue("paRanges");
     if(paRangeString != null)
     {
        // A string that fails to parse leaves paRanges null, and it is passed on as null.
        paRanges = parsePageRanges(paRangeString);

        if(paRanges == null)
           Log.debug("PaperReplay", "getAppData", "Bad or empty PA range=" + paRangeString);
        else
           Log.debug("PaperReplay", "getAppData", "Valid PA range=" + paRangeString + " list=" + formatPageRanges(paRanges));
     }//if

     String dontUseIndexString = cmd.getParamValue("dontUseIndex");
     boolean  dontUseIndex = "true".equalsIgnoreCase(dontUseIndexString);

    RalvorioStorage storage = getStorage();
    // For 0.3 only the session list synchronizes. For 0.2 the page grids are sent first and then
    // sessions in 0.2 form; a grid IOException returns before sessions are sent.
    if (returnVersion.equalsIgnoreCase("0.3"))
      sessionManager.synchronize(lastSyncTime, sender, returnVersion, paRanges, dontUseIndex);
    else
    {
      try
      {
        PageGrid.synchronize(sender, lastSyncTime, storage, paRanges);
      }
      catch (IOException ex)
      {
        return;
      }
      sessionManager.synchronize(lastSyncTime, sender, "0.2", paRanges, dontUseIndex);
    }

    returnVersion = "0.2"; //set it back to 0.2
  }

  /**
   * Parse a list of page ranges (e.g.: "0x341108-0x541bf6,0x341108-0x341108,0x3fffed-0x3fffed,0x3fffde-0x3fffdf").
   *
   * @param  s the list of page ranges
   * @return a Vector of longs representing a list of pen address pairs.
   */
  static private Vector parsePageRanges(String s)
  {
     if(s == null)
        return null;

     Vector retVal = new Vector();

     Tokenizer st = new com.belravan.util.Tokenizer(s, ',');

     while(st.hasMoreTokens())
     {
        String range = st.nextToken();
        long from, to;

        // Each token is either from-to or one address. A second '-', an address that parses to -1,
        // or from after to rejects the whole string with null.
        int pos = range.indexOf('-');
        if(pos >= 0)
        {
           if(range.indexOf('-', pos+1) >= 0)
              return null;

           from = PageAddress.toPageAddress(range.substring(0, pos));
           if(from == -1)
              return null;

           to = PageAddress.toPageAddress(range.substring(pos+1));
           if(to == -1)
              return null;

           if(PenAddressUtil.compareAddresses(from, to) > 0)
              return null;
        }//if
        else
        {
           from = PageAddress.toPageAddress(range);
           if(from == -1)
              return null;

           to = from;
        }//else

        //now search for addresses intersecting the "from"-"to" range from the list aready in retVal
        boolean match = false;
        // The result is a flat vector of from,to pairs. A new range is merged into the first
        // existing pair it overlaps, scanning from the end, and widens it; e.g. A-C then B-D with
        // A < B < C < D leave one pair A-D.
        for(int i=retVal.size() ; i>0 ; )
        {
           // i steps down by two per pair, reading the to element and then the from element.
           long currentTo, currentFrom;

           // extract the "to" element of the pair
           currentTo = ((Long)retVal.elementAt(--i)).longValue();

           // extract the "from" element of the pair
           currentFrom = ((Long)retVal.elementAt(--i)).longValue();

           if(PenAddressUtil.isInRange(currentFrom, from, to) ||
              PenAddressUtil.isInRange(currentTo, from, to) ||
              PenAddressUtil.isInRange(from, currentFrom, currentTo) ||
              PenAddressUtil.isInRange(to, currentFrom, currentTo))
           {
              //we found an intersection; now merge it into
              //"currentFrom" and "currentTo" respectively
              retVal.setElementAt(new Long(PenAddressUtil.minAddress(currentFrom, from)), i);
              retVal.setElementAt(new Long(PenAddressUtil.maxAddress(currentTo, to)), i+1);
              match = true;
              break;
           }//if
        }//for

        //there was no intersection with existing ranges in the list; so add the current range to the list
        if(!match)
        {
           retVal.addElement(new Long(from));
           retVal.addElement(new Long(to));
        }//if
     }//while

     // An input with no tokens yields null rather than an empty vector.
     return retVal.size() > 0 ? retVal : null;
  }//PR::parsePageRanges

  /**
   * Formats a list of page address pairs as a string.
   *
   * @param  list the list of range page addresses to format.
   * @return a string representation if the list of page ranges.
   */
  static public String formatPageRanges(Vector list)
  {
     StringBuffer buffer = new StringBuffer();

     buffer.append('{');

     // Reads the vector as from,to pairs and prints them as {a-b, c-d}, so it expects an even
     // number of elements.
     int size = list.size(), i = 0;
     for(; i<size ; i+=2)
     {
        if(i > 0)
           buffer.append(", ");
        buffer.append(PageAddress.toString(((Long)list.elementAt(i)).longValue())).append('-').append(PageAddress.toString(((Long)list.elementAt(i+1)).longValue()));
     }//for

     buffer.append('}');

     return buffer.toString();
  }//PR::formatPageRanges

  /**
   * Returns 0 when there are no sessions, the tracked change time when positive, else a positive
   * stored time, and otherwise 1, so a device that has sessions never reports 0.
   */
  public long getDataLastModifiedTime()
  {
    //returns tracked time
    if(sessionManager.getRefCount() == 0)
    {
      logDebug("getDataLastModifiedTime", "No session! Returning 0");
      return 0;
    }

    if(lastChangeTime > 0)
    {
      logDebug("getDataLastModifiedTime", "Returning tracking var of: " + lastChangeTime);
      return lastChangeTime;
    }
    else
    {
      long tempTime = loadChangeListTime();
      if(tempTime > 0)
      {
        logDebug("getDataLastModifiedTime", "Returning Property of: " + tempTime);
        return tempTime;
      }
    }

    //No previous records, return dummy value of 1
    logDebug("getDataLastModifiedTime", "Returning default value of 1");

    return 1;
  }//getDataLastModifiedTime()

  public String putAppData(Command cmd, DataReceiver receiver)
  {
    return "unsupported";
  }

  public void setSpeed(int value)
  {
    // Speed changes apply only during playback.
    if (state == 2 && rs != null)
      rs.setPlaybackRate(value);
  }

  public int getSpeedLevel()
  {
    return penTracker.getSpeedLevel();
  }
  public synchronized boolean canProcessOpenPaperEvents()
  {
    // True only while recording or playing with a session.
    return state != 0 && rs != null;
  }
  /**
   * Helper method for classes trying to process open paper events.
   */
  public boolean checkNoSession()
  {
    // Returns true after key feedback 7 when no session exists, so callers can stop.
    if (rs == null)
    {
      //must record a session first
      feedback.handleKey(7);
      return true;
    }
    return false;
  }

  public ReplaySession getSession()
  {
    return rs;
  }

  public Vector getSessions()
  {
    return sessionManager.getAllRefs();
  }

  public void removeSession(SessionRef session)
  {
     sessionManager.removeRef(session);
  }

  public String getPassword()
  {
    PropertyCollection properties = PropertyCollection.getInstance(context, "password.xml");
    if (properties == null)
    {
      Log.error("PaperReplay", "getPassword", "Bad property collection!");
      return null;
    }
    // The password is property 0 of password.xml; a blank or whitespace-only value means no
    // password is set.
    String s = properties.getProperty(0);
    if (s != null)
    {
      s = s.trim();
    }
    return (s==null || s.length() == 0)? null : s;
  }

  public boolean setPassword(String password)
  {
     PropertyCollection properties = PropertyCollection.getInstance(context, "password.xml");
     if (properties != null)
     {
        // null clears the password by storing an empty string and leaves passwordVerified
        // unchanged; a real password is trimmed and needs verification again.
        if(password == null)
           password = "";
        else
        {
           password = password.trim();
           passwordVerified = false;
        }
        return properties.setProperty(0, password);
     }
     else
        Log.error("PaperReplay", "setPassword", "Bad property collection!");

    return false;
  }

  private static void sleepMillis(long ms)
  {
    // An interrupt ends the sleep early and the InterruptedException is swallowed.
    try { Thread.sleep(ms); } catch (InterruptedException ex) { }
  }

  public void runAfterPasswordCheck(Runnable target, ReplaySession session, int preferredState)
  {
    Log.debug("PaperReplay", "getPasswordFromUser", "passwordValid="+passwordVerified);
    // Runs target at once when already verified or when no password is set; otherwise the
    // enter-password plugin is activated with a PasswordListener holding target, session and
    // preferredState.
    if (!passwordVerified && getPassword() != null)
      activateEnterPasswordPlugin(new PasswordListener(this, target, session, preferredState));
    else
    {
      target.run();
    }
  }

  /**
   * These static helpers expose members of a given instance, most of them private, to other
   * classes.
   */
  public static void saveGridOf(PaperReplay pr)
  {
    pr.saveGrid();
  }

  public static PaperReplayMenu getMenuHandler(PaperReplay pr)
  {
    return pr.menuHandler;
  }

  public static boolean setPasswordVerified(PaperReplay pr, boolean value)
  {
    pr.passwordVerified = value;
    return value;
  }

  public static boolean isPasswordVerified(PaperReplay pr)
  {
    return pr.passwordVerified;
  }

  public static void setPlayingState(PaperReplay pr)
  {
    pr.setPlayingState();
  }

  public static RalvorioContext getContext(PaperReplay pr)
  {
    return pr.context;
  }

  public static void sleep(long ms)
  {
    sleepMillis(ms);
  }
}
