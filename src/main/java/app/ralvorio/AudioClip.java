/*
 * Represents one stored audio recording inside a ReplaySession. The start and end inherited from
 * Bookmark place it on a global timeline, and its bookmark offsets, in milliseconds from start,
 * are kept in entries and saved to a sibling ".bookmark" file whenever the header is written.
 * Playback and recording use MMAPI players opened on the storage path in locator. The clip listens
 * to its own players: playerUpdate clears finished players, takes the recording's start and end
 * from record events, and reports back to owner. play, playAtTime and startRecord each call
 * stopAll first, and player fields are swapped under the object lock but stopped or closed outside
 * it.
 */
package app.ralvorio;

import com.belravan.configuration.SystemConfig;
import com.belravan.storage.RalvorioStorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.RecordControl;

class AudioClip extends Bookmark implements PlayerListener {

	AudioClip(ReplaySession owner, String name) {
		stale = false;
		active = true;
		this.owner = owner;
		super.name = name;
		super.count = 0;
		super.entries = new int[getCount()];
		computeLocator();
	}

	/**
	 * Restores a clip from a stream; readHeader must come before computeLocator because the
	 * locator is built from name, which this constructor does not set itself.
	 */
	AudioClip(ReplaySession owner, DataInputStream dis, byte version) throws IOException {
		stale = false;
		active = true;
		this.owner = owner;
		super.count = 0;
		super.entries = new int[getCount()];
		readHeader(dis, version);
		computeLocator();
	}

	/**
	 * Once the base fields are read, bookmarks are loaded from a separate file whose path is
	 * derived from name.
	 */
	protected void readHeader(DataInputStream dis, byte version) throws IOException {
		super.readHeader(dis, version);
		loadBookmarks();
	}

	/**
	 * Writing the header also rewrites the bookmark file, except when there are no bookmarks, in
	 * which case that file is left untouched.
	 */
	protected void writeHeader(DataOutputStream dos, byte version) throws IOException {
		super.writeHeader(dos, version);
		saveBookmarks();
	}

	private void computeLocator() {
		locator = (new StringBuffer()).append(owner.getFolderPath()).append("/").append(super.name).toString();
	}

	String getBookmarkPath() {
		return owner.getFilePath(getBookmarkFileName());
	}

	/**
	 * Replaces the last extension with ".bookmark": "talk.amr" gives "talk.bookmark", a name with
	 * no dot just gains the suffix, and ".wav" keeps its leading dot (index 0 is not above 0),
	 * giving ".wav.bookmark".
	 */
	String getBookmarkFileName() {
		String baseName = super.name;
		int lastDot = super.name.lastIndexOf('.');
		if (lastDot > 0)
			baseName = baseName.substring(0, lastDot);
		return (new StringBuffer()).append(baseName).append(".bookmark").toString();
	}

	/**
	 * Half-open range: start counts as inside, end does not, so a time equal to end is refused.
	 */
	boolean isInRange(long globalTime) {
		return getStart() <= globalTime && globalTime < super.end;
	}

	/**
	 * Seeks to a global time within the clip and starts playback there; returns false when the
	 * time is out of range or the player cannot be created or prepared.
	 */
	synchronized boolean playAtTime(long time) {
		Log.info("AudioClip", "playAtTime", (new StringBuffer()).append(time).append("[").append(getStart()).append("-").append(super.end).append("]").toString());
		if (!isInRange(time))
			return false;
		stopAll();
		try {
			player = Manager.createPlayer(owner.replay.getStorage().getDataSource(locator));
			if (player == null) {
				Log.error("AudioClip", "playAtTime", (new StringBuffer()).append("Could not get player for ").append(locator).toString());
				return false;
			}
			player.addPlayerListener(this);
			player.realize();
			// The player takes microseconds: for start 10000 and time 12500 the offset is 2500 ms,
			// set as 2,500,000.
			long offsetMsec = time - getStart();
			Log.info("AudioClip", "playAtTime", (new StringBuffer()).append("Setting media time to: ").append(offsetMsec).toString());
			player.setMediaTime(1000L * offsetMsec);
			// Level 6 is treated as normal speed, so the rate is changed only for other levels.
			int rateSetting = getRateSetting();
			if (rateSetting != 6)
				setPlaybackRate(rateSetting);
			player.start();
			owner.replay.getContext().showMuteWarning();
			Log.info("AudioClip", "playAtTime", (new StringBuffer()).append("Playback started at ").append(time).toString());
			return true;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (MediaException me) {
			me.printStackTrace();
			// A MediaException releases the half-prepared player through stopPlayback.
			stopPlayback();
		}
		return false;
	}

	void setRange(long start, long duration) {
		super.start = start;
		super.end = start + duration;
	}

	/**
	 * RateControl works in thousandths of a percent, so the percentage is multiplied by 1000 and
	 * the rate the control actually accepts is divided back. Without a RateControl, 100 is
	 * returned and the idle delay is left alone.
	 */
	int setPlaybackRate(int speedSetting) {
		int rate;
		RateControl rc;
		rate = 100;
		rc = (RateControl) player.getControl("RateControl");
		if (rc == null)
			return rate;
		Log.debug("AudioClip", "setPlaybackRate", (new StringBuffer()).append("minRate  = ").append(rc.getMinRate()).toString());
		Log.debug("AudioClip", "setPlaybackRate", (new StringBuffer()).append("maxRate  = ").append(rc.getMaxRate()).toString());
		Log.debug("AudioClip", "setPlaybackRate", (new StringBuffer()).append("currRate = ").append(rc.getRate()).toString());
		// slower settings lower the rate by 10% per step, faster ones raise it by 20%
		if (speedSetting < 6) {
			speedSetting = 6 - speedSetting;
			rate -= speedSetting * 10;
		} else if (speedSetting > 6) {
			speedSetting -= 6;
			rate += speedSetting * 20;
		}
		Log.debug("AudioClip", "setPlaybackRate", (new StringBuffer()).append(rate).append("%, setting=").append(speedSetting).toString());
		// Example: level 4 gives two slow steps, 80% and a request of 80000; level 8 gives 140%
		// and 140000.
		rate = rc.setRate(rate * 1000);
		Log.debug("AudioClip", "setPlaybackRate", (new StringBuffer()).append(rate).append("actually set").toString());
		rate /= 1000;
		// The playback screen's idle delay scales inversely with the accepted rate: 100% gives
		// 1000 ms, 80% gives 1250 ms, 140% gives 714 ms.
		int timeInterval = (int) (1000F * (100F / rate));
		Log.debug("AudioClip", "setPlaybackRate", (new StringBuffer()).append("Time for ").append(rate).append(" = ").append(timeInterval).toString());
		owner.replay.feedback.getMenu().getPlaybackScreen().setIdleDelay(timeInterval);
		return rate;
	}

	/**
	 * Stops playback, and stops recording only while a record control is present.
	 */
	synchronized void stopAll() {
		stopPlayback();
		if (recordControl != null)
			stopRecord();
	}

	/**
	 * Plays the whole clip from its beginning at the current speed level; returns true once the
	 * player has started.
	 */
	synchronized boolean play() {
		Log.info("AudioClip", "play", (new StringBuffer()).append("Playing ").append(locator).toString());
		stopAll();
		try {
			player = Manager.createPlayer(owner.replay.getStorage().getDataSource(locator));
			if (player != null) {
				player.realize();
				player.addPlayerListener(this);
				int rateSetting = getRateSetting();
				if (rateSetting != 6)
					setPlaybackRate(rateSetting);
				player.start();
				owner.replay.getContext().showMuteWarning();
				return true;
			}
			Log.error("AudioClip", "play", "Unable to create playback player");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (MediaException me) {
			me.printStackTrace();
			stopPlayback();
		}
		return false;
	}

	private int getRateSetting() {
		return owner.replay.getSpeedLevel();
	}

	/**
	 * The field is cleared under the lock and the player stopped outside it, so a concurrent
	 * caller or the player's closed event finds nothing left to stop; close still runs when stop
	 * throws.
	 */
	void stopPlayback() {
		Player _player;
		synchronized (this) {
			_player = null;
			if (player != null) {
				_player = player;
				player = null;
			}
		}
		if (_player != null)
			try {
				_player.stop();
				Log.info("AudioClip", "stopPlayback", "STOPPED");
			} catch (MediaException me) {
				me.printStackTrace();
			} finally {
				_player.close();
				Log.info("AudioClip", "stopPlayback", "CLOSED");
			}
	}

	/**
	 * Returns the media position in milliseconds, or -1 when nothing is playing; the player stays
	 * in its field so resumePlayback can restart it from the same point.
	 */
	long pausePlayback() {
		Player _player;
		long playbackPos;
		_player = null;
		playbackPos = -1L;
		synchronized (this) {
			if (player != null)
				_player = player;
		}
		if (_player != null) {
			try {
				playbackPos = _player.getMediaTime() / 1000L;
				_player.stop();
				Log.info("AudioClip", "pausePlayback", "STOPPED");
			} catch (MediaException me) {
				me.printStackTrace();
			}
		}
		return playbackPos;
	}

	/**
	 * Restarts a player left in place by pausePlayback; does nothing when there is no player.
	 */
	void resumePlayback() {
		Player _player;
		_player = null;
		synchronized (this) {
			if (player != null)
				_player = player;
		}
		if (_player != null) {
			try {
				_player.start();
				Log.info("AudioClip", "resumePlayback", "STARTED");
			} catch (MediaException me) {
				me.printStackTrace();
			}
		}
	}

	/**
	 * Result codes: 0 recording started, 1 no recording space available, 2 the Manager returned no
	 * player, 3 no RecordControl or an I/O or media error.
	 */
	synchronized byte startRecord() {
		byte result;
		SystemConfig config;
		int maxRecordSize;
		config = SystemConfig.getInstance();
		maxRecordSize = config.getRecordingAvailableSize();
		if (maxRecordSize <= 0)
			return 1;
		stopAll();
		result = 3;
		try {
			// The capture locator comes from owner, while the recorded bytes go to this clip's own
			// storage path.
			String recloc = owner.describeSystem();
			recordPlayer = Manager.createPlayer(recloc);
			if (recordPlayer != null) {
				recordPlayer.realize();
				recordControl = (RecordControl) recordPlayer.getControl("RecordControl");
				if (recordControl != null) {
					// Caps the recording at the space the configuration reports as available.
					recordControl.setRecordSizeLimit(maxRecordSize);
					Log.info("AudioClip", "startRecord", (new StringBuffer()).append("Recording to: ").append(locator).append(", locator=").append(recloc).toString());
					recordPlayer.addPlayerListener(this);
					RalvorioStorage storage = owner.replay.getStorage();
					recordControl.setRecordStream(storage.openOutputStream(locator));
					// start is not set here; it arrives later with the recordStarted event in
					// playerUpdate.
					recordControl.startRecord();
					recordPlayer.start();
					return 0;
				}
				Log.error("AudioClip", "startRecord", "Could not create Record Control!");
			} else {
				Log.error("AudioClip", "startRecord", "Could not create recorder! Manager returned NULL");
				result = 2;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (MediaException me) {
			me.printStackTrace();
		}
		// A recorder left by a failure is released; the fields are cleared first, so its closed
		// event is not taken for the end of a recording.
		if (recordPlayer != null) {
			Player _player = recordPlayer;
			recordPlayer = null;
			recordControl = null;
			_player.close();
		}
		return result;
	}

	/**
	 * Measures the stored file with a separate, short-lived player; prefetch lets it learn the
	 * duration. MMAPI reports microseconds, and an unknown duration (-1) divides to 0, which is
	 * also the result on any failure.
	 */
	long getRecordedDuration() {
		long clipFrameTime;
		Player _player;
		clipFrameTime = 0L;
		_player = null;
		try {
			_player = Manager.createPlayer(owner.replay.getStorage().getDataSource(locator));
			if (_player != null) {
				_player.realize();
				_player.prefetch();
				long duration = _player.getDuration();
				clipFrameTime = duration / 1000L;
				Log.debug("AudioClip", "getRecordedDuration", Long.toString(clipFrameTime));
			} else {
				Log.error("AudioClip", "getRecordedDuration", (new StringBuffer()).append("Unable to get player for ").append(locator).toString());
			}
		} catch (Exception e) {
			Log.error("AudioClip", "getRecordedDuration", (new StringBuffer()).append("Got exception: ").append(e).toString());
			e.printStackTrace();
		} finally {
			if (_player != null)
				_player.close();
		}
		return clipFrameTime;
	}

	/**
	 * Only asks the record control to stop and marks the clip inactive; the commit, the close and
	 * the final end time follow through the recordStopped and closed events in playerUpdate.
	 */
	synchronized void stopRecord() {
		Log.info("AudioClip", "stopRecord", "Stop recording");
		RecordControl oldControl;
		oldControl = null;
		synchronized (this) {
			if (recordControl != null) {
				active = false;
				oldControl = recordControl;
			}
		}
		if (oldControl != null)
			recordControl.stopRecord();
	}

	/**
	 * Global time of the playback position, capped at end: start 10000 with 3000 ms played gives
	 * 13000, or 12000 if end is 12000; -1 when nothing is playing.
	 */
	long getEndTime() {
		long playedTime = getPlaybackPosition();
		if (playedTime > -1L) {
			long endMedia = getStart() + playedTime;
			return Math.min(endMedia, super.end);
		} else {
			return -1L;
		}
	}

	/**
	 * Bookmarks the current playback position in sorted order; when nothing plays, the -1 time
	 * gives a negative offset and the add is refused.
	 */
	int addEndBookmark() {
		return addBookmark(getEndTime(), false);
	}

	/**
	 * Appends at the end; findBookmarkIndex refuses it unless it lies more than a second after the
	 * last entry.
	 */
	int addBookmarkAt(long globalTime) {
		return addBookmark(globalTime, true);
	}

	/**
	 * Returns the new entry's index or -1. Offsets are truncated to int milliseconds from start,
	 * and times before start are refused.
	 */
	private synchronized int addBookmark(long globalTime, boolean absolute) {
		int timeOffset = (int) (globalTime - getStart());
		if (timeOffset < 0)
			return -1;
		// The array grows by five slots before the position check, so it can grow even when the
		// bookmark is then refused.
		if (getCount() >= super.entries.length) {
			int newArray[] = new int[getCount() + 5];
			System.arraycopy(super.entries, 0, newArray, 0, super.entries.length);
			super.entries = newArray;
		}
		int index = findBookmarkIndex(timeOffset, absolute);
		if (index < 0) {
			Log.info("AudioClip", "addBookmark", "Bookmark cannot be added");
			return -1;
		}
		// Shifts later entries one slot right to open a gap at index.
		if (index < getCount())
			System.arraycopy(super.entries, index, super.entries, index + 1, getCount() - index);
		super.entries[index] = timeOffset;
		Log.info("AudioClip", "addBookmark", (new StringBuffer()).append("Adding bookmark at ").append(index).append(": ").append(timeOffset).toString());
		super.count = getCount() + 1;
		return index;
	}

	/**
	 * Given ascending entries, keeps them ascending with gaps over 1000 ms. Relative mode scans to
	 * the first larger entry and refuses an equal one, while absolute mode takes the end. With
	 * entries [2000, 5000], 3500 gets index 1 but 4200 is refused (800 ms before 5000). In
	 * absolute mode an earlier time gives a negative gap to the last entry and is refused too.
	 */
	private int findBookmarkIndex(int timeOffset, boolean absolute) {
		int count = getCount();
		int index;
		if (!absolute) {
			Log.info("AudioClip", "getBookmarkIndex", (new StringBuffer()).append("timeOffset=").append(timeOffset).toString());
			for (index = 0; index < count; index++) {
				Log.info("AudioClip", "getBookmarkIndex", (new StringBuffer()).append("Bookmark ").append(index).append(" ").append(super.entries[index]).toString());
				if (super.entries[index] == timeOffset)
					return -1;
				if (super.entries[index] > timeOffset)
					break;
			}
		} else {
			index = count;
		}
		if (index < count) {
			int delta = super.entries[index] - timeOffset;
			if (delta <= 1000) {
				Log.info("AudioClip", "getBookmarkIndex", "Trying to add bookmark within a second");
				return -1;
			}
		}
		int pindex = index - 1;
		if (pindex >= 0) {
			int delta = timeOffset - super.entries[pindex];
			if (delta <= 1000) {
				Log.info("AudioClip", "getBookmarkIndex", "Trying to add bookmark within a second");
				return -1;
			}
		}
		Log.info("AudioClip", "getBookmarkIndex", (new StringBuffer()).append("Returning ").append(index).toString());
		return index;
	}

	/**
	 * Serves both players; events are told apart by comparing pl with the current fields, so
	 * events from a player already cleared from its field are ignored.
	 */
	public void playerUpdate(Player pl, String event, Object eventData) {
		Log.info("AudioClip", "playerUpdate", (new StringBuffer()).append(pl != recordPlayer ? "Playback" : "Record").append(" event=").append(event).toString());
		if (pl == player) {
			if (event == "endOfMedia") {
				// At end of media the player is closed here and owner is told the clip has
				// finished.
				pl.close();
				synchronized (this) {
					player = null;
				}
				owner.onClipEnded(this);
			} else if (event == "closed") {
				synchronized (this) {
					player = null;
				}
			}
		} else if (pl == recordPlayer)
			if (event == "recordStarted") {
				// start becomes the time carried by the recordStarted event.
				super.start = ((Long) eventData).longValue();
				Log.debug("AudioClip", "playerUpdate", (new StringBuffer()).append("Record start time ").append(getStart()).toString());
			} else if (event == "recordStopped") {
				try {
					super.end = ((Long) eventData).longValue();
					Log.debug("AudioClip", "playerUpdate", (new StringBuffer()).append("Record end time=").append(super.end).append(" elapsed duration=").append(super.end - getStart()).toString());
					try {
						// A failed commit is only logged; the recorder is still stopped and
						// closed, which brings the closed event below.
						recordControl.commit();
					} catch (Exception e) {
						Log.error("AudioClip", "playerUpdate", (new StringBuffer()).append("Commit failed: ").append(e).toString());
					}
					recordPlayer.stop();
					recordPlayer.close();
				} catch (MediaException me) {
					me.printStackTrace();
				}
			} else if (event == "closed") {
				synchronized (this) {
					recordControl = null;
					recordPlayer = null;
				}
				// The measured file length, when known, replaces the end taken from recordStopped;
				// a duration of 0 leaves that end in place.
				long duration = getRecordedDuration();
				if (duration > 0L)
					super.end = getStart() + duration;
				owner.onClipDone(this);
			}
	}

	/**
	 * True when no recording is running or waiting to close.
	 */
	boolean isRecordIdle() {
		return recordPlayer == null;
	}

	boolean isActive() {
		return active;
	}

	public String toString() {
		return (new StringBuffer()).append(super.name).append("[").append(getStart()).append(",").append(super.end).append("] Duration=").append(getDuration()).toString();
	}

	/**
	 * Global time of the first bookmark after the current position, or -1 when none follows or
	 * nothing plays.
	 */
	public long getNextBookmark() {
		Player _player = player;
		if (_player != null) {
			long mediaTime = _player.getMediaTime() / 1000L;
			int count = getCount();
			for (int i = 0; i < count; i++)
				if (super.entries[i] > mediaTime)
					return (long) super.entries[i] + getStart();

		}
		return -1L;
	}

	/**
	 * Global time of the last bookmark strictly before the position, minus 400 ms: with start
	 * 10000, entries [2000, 5000] and position 5200 this gives 14600, and at exactly 5000 it picks
	 * 2000 instead.
	 */
	public long getPreviousBookmark() {
		Player _player = player;
		if (_player != null) {
			long mediaTime = _player.getMediaTime() / 1000L;
			for (int i = getCount() - 1; i >= 0; i--)
				if (mediaTime > (long) super.entries[i])
					return ((long) super.entries[i] + getStart()) - 400L;

		}
		return -1L;
	}

	/**
	 * Current media time converted from microseconds to milliseconds, or -1 when there is no
	 * player.
	 */
	public long getPlaybackPosition() {
		long position = -1L;
		Player _player = player;
		if (_player != null) {
			long mediaTime = _player.getMediaTime();
			position = mediaTime / 1000L;
		}
		return position;
	}

	/**
	 * With no bookmarks nothing is written, so an existing bookmark file keeps its old contents.
	 */
	void saveBookmarks() throws IOException {
		if (getCount() <= 0)
			return;
		RalvorioStorage storage = owner.replay.getStorage();
		DataOutputStream dos = new DataOutputStream(storage.openOutputStream(getBookmarkPath()));
		try {
			writeEntries(dos);
			dos.flush();
		} finally {
			dos.close();
		}
	}

	/**
	 * A missing bookmark file leaves entries as they are; errors on close are ignored.
	 */
	void loadBookmarks() throws IOException {
		RalvorioStorage storage = owner.replay.getStorage();
		String path = getBookmarkPath();
		if (!storage.exists(path))
			return;
		DataInputStream dis = new DataInputStream(new ReadAheadInputStream(storage.openInputStream(path), 16));
		try {
			readEntries(dis);
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
			}
		}
	}

	boolean stale;
	/**
	 * True from construction until stopRecord asks the recorder to stop.
	 */
	private boolean active;
	private ReplaySession owner;
	private RecordControl recordControl;
	private Player player;
	private Player recordPlayer;
	/**
	 * Storage path of the audio data: owner's folder path, a slash and the clip name.
	 */
	private String locator;
}
