/*
 * Tests recording. Host lines press, write and wait drive a real recording, then the tests inspect
 * the session folder, the ReplaySession and the page grid that gives the time ink was written at a
 * point. Other tests call the parts directly: a recorder whose file cannot open, PeriodicTask
 * restarts, session records and page references written and read back, AudioClip bookmark spacing,
 * and PageGrid storing and loading, including through a stream that yields one byte per read.
 */
package app.ralvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belravan.afp.PageAddress;
import com.belravan.afp.PageInstance;
import com.belravan.geom.Stroke;
import com.belravan.paperreplay.PaperReplay;
import com.belravan.ralvorio.RegionCollection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** Recording a session with its ink, pauses and bookmarks. */
public class RecordTest {
    /**
     * The starting page where write lines put their ink, whose grid the tests read.
     */
    private static final PageInstance PAGE = new PageInstance(PageAddress.make(1, 0, 1));

    @Test
    public void recordingLinksInkToItsMomentAndSavesTheSession() throws Exception {
        HostFixture f = new HostFixture();
        assertTrue(f.run("press record").contains("screen: RecordingScreen"));
        f.run("wait 300");
        // Taken just before the stroke, so the grid's time for it must fall within 100 ms of this.
        long written = System.currentTimeMillis();
        // Pressing Play twice pauses and resumes, which splits the audio into two clips. The
        // bookmark is saved for clip 0.
        f.run("write 100,100 200,100", "wait 1100", "press bookmark", "press play", "wait 300", "press play",
              "wait 600", "press stop");
        SessionRef[] refs = f.sessions();
        assertEquals(1, refs.length);
        String dir = "sessions/PRS-" + Long.toHexString(refs[0].getSessionId()) + "/";
        for (String name : new String[] { "session.info", "session.pages", "audio-0.wav", "audio-1.wav", "audio-0.bookmark" }) {
            assertTrue(name, f.file(dir + name).isFile());
        }
        FileInputStream info = new FileInputStream(f.file(dir + "session.info"));
        // The first three bytes of session.info must be these fixed values.
        assertEquals(0xFA, info.read());
        assertEquals(0xCE, info.read());
        assertEquals(3, info.read());
        info.close();
        ReplaySession rs = f.replay().getSession();
        assertEquals(2, rs.clips.size());
        for (int i = 0; i < 2; i++) {
            AudioClip clip = (AudioClip) rs.clips.elementAt(i);
            // For each clip the playable duration must equal the recorded one.
            assertEquals(clip.getRecordedDuration(), clip.getDuration());
        }
        PageGrid grid = f.replay().gridForPage(PAGE);
        long t = grid.getTimeAtPoint(100, 100);
        assertTrue(t + " vs " + written, t >= written - 100 && t <= written + 100);
        // A point with no ink gives Integer.MIN_VALUE, not a time.
        assertEquals(Integer.MIN_VALUE, grid.getTimeAtPoint(700, 4700));
        assertTrue(f.run("menu right", "menu down", "menu right").contains("list: [20"));
    }

    @Test
    public void otherWaysToStartAndStopAndRecordingInTheBackground() throws Exception {
        HostFixture f = new HostFixture();
        // Each of these lines starts or ends one recording, as state shows, which is why three
        // sessions exist at the end.
        f.run("activate 3", "wait 200", "request stoprecord");
        assertEquals(0, f.replay().state);
        f.run("menu down", "menu up", "menu right", "wait 200");
        assertEquals(1, f.replay().state);
        f.run("event 129");
        assertEquals(0, f.replay().state);
        f.run("press record", "wait 200");
        // Deactivating during a recording is refused with a request to be activated again, and the
        // recording goes on.
        assertTrue(f.run("deactivate 0").contains("runtime: the application asks to be activated again"));
        assertEquals(1, f.replay().state);
        assertTrue(f.run("activate 1").contains("screen: RecordingScreen"));
        f.run("deactivate 2");
        assertEquals(0, f.replay().state);
        assertEquals(3, f.sessions().length);
    }

    @Test
    public void theGridIsSavedWhileWriting() throws Exception {
        HostFixture f = new HostFixture();
        // The grid file exists while the recording is still running, before Stop.
        f.run("press record", "wait 200", "write 100,100 200,100", "wait 1600");
        assertTrue(f.file(PageGrid.getFileName(PAGE)).isFile());
        f.run("press stop");
    }

    @Test
    public void aNewPageOrDocumentBeforeAnySessionIsTaken() throws Exception {
        HostFixture f = new HostFixture();
        PageInstance other = new PageInstance(PageAddress.make(4, 0, 2));
        // Page and document events with no recording running create no session.
        f.replay().onNewDocument(other.getDocument(), 0);
        f.replay().onNewPage(other);
        assertNull(f.replay().getSession());
    }

    @Test
    public void aRecorderThatCannotOpenItsFileIsReleased() throws Exception {
        HostFixture f = new HostFixture();
        ReplaySession rs = ReplaySession.create(f.replay());
        AudioClip clip = new AudioClip(rs, "audio-0.wav");
        // A directory made at the audio file's path stops the recorder from opening it.
        // startRecord returns 3 and the recorder must be idle again.
        assertTrue(f.file(rs.getFilePath("audio-0.wav")).mkdirs());
        assertEquals(3, clip.startRecord());
        assertTrue(clip.isRecordIdle());
    }

    @Test
    public void aStoppedTaskDoesNotTickBesideARestartedOne() throws Exception {
        final java.util.Set ticking = java.util.Collections.synchronizedSet(new java.util.HashSet());
        // Each tick sleeps 30 ms, longer than the 20 ms period, so a thread from the stopped start
        // could still be ticking.
        PeriodicTask task = new PeriodicTask(20) {
            protected void tick() {
                ticking.add(Thread.currentThread());
                PaperReplay.sleep(30);
            }
        };
        // Restarted 10 ms after start, which the test expects to leave one ticking thread.
        task.start();
        Thread.sleep(10);
        task.stop();
        task.start();
        Thread.sleep(200);
        // After 200 ms to settle, only the threads that tick in the next 200 ms are counted, and
        // there must be exactly one.
        ticking.clear();
        Thread.sleep(200);
        task.stop();
        assertEquals(1, ticking.size());
    }

    @Test
    public void sessionRecordsOfBothVersionsReadBack() throws Exception {
        HostFixture f = new HostFixture();
        f.record();
        ReplaySession rs = f.replay().getSession();
        // Version bytes 2 and 3 must read back as versions 0.2 and 0.3 with the same end time,
        // length and single clip.
        for (byte version = 2; version <= 3; version++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            rs.writeRecord(new DataOutputStream(bytes), version);
            ReplaySession copy = ReplaySession.create(f.replay());
            // The id is copied because readHeader checks that the record belongs to this session.
            // The wrongId case below shows a mismatch throws IOException.
            copy.sessionId = rs.sessionId;
            copy.readHeader(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            assertEquals(version == 2 ? "0.2" : "0.3", copy.getVersion());
            assertEquals(rs.endTime, copy.endTime);
            assertEquals(rs.totalLength, copy.totalLength);
            assertEquals(1, copy.clips.size());
        }
        ReplaySession wrongId = ReplaySession.create(f.replay());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        rs.writeRecord(new DataOutputStream(bytes), (byte) 3);
        try {
            wrongId.readHeader(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            assertTrue("a record of another session is refused", false);
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void pageReferencesAreWrittenAndReadBack() throws Exception {
        HostFixture f = new HostFixture();
        ReplaySession rs = ReplaySession.create(f.replay());
        rs.addPageRef(PAGE, 1234L);
        rs.addPageRef(new PageInstance(PageAddress.make(2, 1, 7)), 5678L);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Both references are written in format 1. readPageRefs reads them all back with document,
        // copy and timestamp.
        rs.writePageRefs(new DataOutputStream(bytes), (byte) 1);
        ReplaySession copy = ReplaySession.create(f.replay());
        copy.readPageRefs(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(2, copy.pageRefs.size());
        PageRef second = (PageRef) copy.pageRefs.elementAt(1);
        assertEquals("2", second.getDocumentGuid());
        assertEquals(1, second.getCopy());
        assertEquals(5678L, second.timestamp);
        // readPageRef with format 1 reads the first reference. The same bytes read as format 2
        // give null.
        PageRef first = copy.readPageRef(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), (byte) 1);
        assertEquals(PAGE.getPageAddress(), first.getPageAddress());
        assertNull(copy.readPageRef(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), (byte) 2));
    }

    @Test
    public void bookmarksKeepASecondApart() throws Exception {
        HostFixture f = new HostFixture();
        AudioClip clip = new AudioClip(ReplaySession.create(f.replay()), "audio-0.wav");
        // Bookmarks must lie in this range and at least a second apart, and they are stored
        // relative to its start.
        clip.setRange(10000, 20000);
        // 9000 is before the range, and 12900 is only 900 ms after the bookmark at 12000, so both
        // are refused.
        assertEquals(-1, clip.addBookmarkAt(9000));
        assertEquals(0, clip.addBookmarkAt(12000));
        assertEquals(-1, clip.addBookmarkAt(12900));
        // 13001 is 1001 ms after 12000, so it is kept and stored as 13001 - 10000 = 3001.
        assertEquals(1, clip.addBookmarkAt(13001));
        assertEquals(-1, clip.addEndBookmark());
        assertEquals(2, clip.getCount());
        assertEquals(3001, clip.getEntries()[1]);
    }

    @Test
    public void gridTimesSurviveStoreAndLoad() throws Exception {
        HostFixture f = new HostFixture();
        RegionCollection regions = new RegionCollection();
        // The expected times below are the stroke times less 50 ms. For example base + 1000 =
        // 1797000001050 reads back as 1797000001000, a whole second.
        long base = 1797000000050L;
        PageGrid grid = PageGrid.createGrid(PAGE, base, regions);
        grid.recordStroke(new Stroke(base + 1000, new int[] { 30, 100, 3000 }, new int[] { 40, 40, 200 }, 10), base + 1000, false);
        // This later stroke over (30, 40) must not replace the earlier time stored there.
        grid.recordStroke(new Stroke(base + 5000, new int[] { 30 }, new int[] { 40 }, 10), base + 5000, false);
        // a stroke that runs off the page keeps its vertices on the page
        grid.recordStroke(new Stroke(base + 6000, new int[] { 3990, 4100, -200 }, new int[] { 300, 300, 300 }, 10), base + 6000, false);
        assertTrue(grid.isDirty());
        grid.store(f.replay().getStorage());
        assertFalse(grid.isDirty());
        PageGrid loaded = PageGrid.loadGrid(PAGE, f.replay().getStorage(), regions);
        assertNotNull(loaded);
        // Every vertex of the first stroke, including (3000, 200), holds that stroke's time.
        assertEquals(base + 1000 - 50, loaded.getTimeAtPoint(30, 40));
        assertEquals(base + 1000 - 50, loaded.getTimeAtPoint(3000, 200));
        assertEquals(Integer.MIN_VALUE, loaded.getTimeAtPoint(2000, 2000));
        assertEquals(Integer.MIN_VALUE, loaded.getTimeAtPoint(-1, 40));
        // nextTime and lastTime look for ink times inside the window. The time at (30, 40) stayed
        // base + 950, so base to base + 5000 holds only that one, and base + 2000 to base + 5000
        // holds none.
        assertEquals(base + 950, loaded.nextTime(base, base + 9000));
        assertEquals(base + 950, loaded.lastTime(base, base + 5000));
        assertEquals(base + 5950, loaded.getTimeAtPoint(3990, 300));
        assertEquals(Integer.MIN_VALUE, loaded.nextTime(base + 2000, base + 5000));
        // a stream that gives one byte a read loads the same grid
        final FileInputStream file = new FileInputStream(f.file(PageGrid.getFileName(PAGE)));
        PageGridImpl slow = (PageGridImpl) PageGrid.createGrid(PAGE, 0, regions);
        slow.readData(new DataInputStream(new InputStream() {
            public int read() throws IOException {
                return file.read();
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return file.read(b, off, Math.min(len, 1));
            }
        }));
        file.close();
        assertEquals(base + 5950, slow.getTimeAtPoint(3990, 300));
        assertEquals(base + 950, slow.getTimeAtPoint(3000, 200));
        // A page with no stored grid loads as null.
        assertNull(PageGrid.loadGrid(new PageInstance(PageAddress.make(3, 0, 3)), f.replay().getStorage(), regions));
    }
}
