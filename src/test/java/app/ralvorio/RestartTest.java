/*
 * Tests that PaperReplay's sessions and its current session outlive an app restart, and that
 * damaged storage is repaired on the next start. Each test builds a HostFixture, records through
 * it, and drives the app with text commands whose printed output run returns. restartAfter tears
 * the app down with destroyApp, lets a Runnable change the files on disk, then starts the host
 * again, so the next start finds the changed storage. Results are checked by comparing the
 * listSessions output before and after, and by reading sessions.dat, session.info and
 * PaperReplaySys.xml directly.
 */
package app.ralvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belravan.paperreplay.PaperReplay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

/** Sessions and the current one survive a restart, and damaged data is recovered. */
public class RestartTest {
    /**
     * The listSessions output serves as a fingerprint of the stored sessions; equal strings before
     * and after a restart mean nothing was lost or reordered.
     */
    private static String ids(HostFixture f) {
        return f.run("cmd listSessions");
    }

    /** destroyApp, then something done to the storage, then a new start on it. */
    private static void restartAfter(HostFixture f, Runnable damage) throws Exception {
        f.replay().destroyApp();
        damage.run();
        f.host.start(1, null);
        f.run("cmd listSessions");
    }

    /**
     * Replaces the whole file content; the checked IOException is rethrown unchecked so this can
     * be called inside a Runnable lambda, whose run cannot throw checked exceptions.
     */
    private static void write(File file, byte[] bytes) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(bytes);
            out.close();
        } catch (java.io.IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Returns the byte at offset 2 as 0 to 255, or -1 if the file is shorter; the tests expect 2
     * for the old format and 3 for the new one.
     */
    private static int versionOf(File info) throws Exception {
        FileInputStream in = new FileInputStream(info);
        in.skip(2);
        int version = in.read();
        in.close();
        return version;
    }

    @Test
    public void aRestartKeepsTheSessionsAndTheCurrentOne() throws Exception {
        HostFixture f = new HostFixture();
        f.record();
        long first = f.replay().getSession().getSessionId();
        f.run("page 2");
        f.record();
        f.run("page 1", "tap 100,100", "press stop");
        assertEquals(first, f.replay().getSession().getSessionId());
        String before = ids(f);
        String modified = f.run("modified");
        f.run("restart", "menu down");
        String play = f.run("menu right");
        // Splitting on " | " gives one part per listed item, so "list: [A] | B" gives 2, meaning
        // the Play list shows exactly two sessions.
        assertTrue("Play lists both sessions at once: " + play, play.startsWith("list: [") && play.split(" \\| ").length == 2);
        assertEquals(before, ids(f));
        assertEquals(modified, f.run("modified"));
        assertEquals(first, f.replay().getSession().getSessionId());
        // The session restored as current can still be played after the restart.
        f.run("press start");
        assertTrue(f.replay().getSession().isPlaying());
    }

    @Test
    public void aMissingTruncatedOrForeignListIsRebuiltFromTheFolders() throws Exception {
        HostFixture f = new HostFixture();
        f.record();
        f.run("press record", "wait 400", "press stop");
        f.record();
        String before = ids(f);
        final File list = f.file("sessions.dat");
        // Three restarts with different damage: the list file removed, then overwritten with five
        // bytes, then with eleven bytes that begin differently; after each, the listing must match
        // the original.
        restartAfter(f, () -> list.delete());
        assertEquals(before, ids(f));
        restartAfter(f, () -> write(list, new byte[] { (byte) 0xad, (byte) 0xef, 1, 0, 0 }));
        assertEquals(before, ids(f));
        restartAfter(f, () -> write(list, new byte[] { 0x12, 0x34, 1, 0, 0, 0, 3, 0, 0, 0, 0 }));
        assertEquals(before, ids(f));
        assertEquals(3, f.sessions().length);
        assertTrue(f.sessions()[0].isPaperless());
        // Three sessions were recorded; the first listed is paperless, and the remaining two are
        // in decreasing id order.
        assertTrue(f.sessions()[1].getSessionId() > f.sessions()[2].getSessionId());
    }

    @Test
    public void aDamagedSessionIsRebuiltFromItsAudioAndOneWithoutAudioIsDropped() throws Exception {
        HostFixture f = new HostFixture();
        f.record();
        f.run("press record", "wait 400", "press stop");
        SessionRef[] refs = f.sessions();
        final File damaged = f.file("sessions/PRS-" + Long.toHexString(refs[1].getSessionId()));
        final File empty = f.file("sessions/PRS-" + Long.toHexString(refs[0].getSessionId()));
        final long duration = f.replay().getSession().totalLength;
        restartAfter(f, () -> {
            write(new File(damaged, "session.info"), new byte[] { 1, 2, 3 });
            // Removing both the info file and the audio leaves this folder with nothing to rebuild
            // from, so the start must remove it.
            new File(empty, "session.info").delete();
            new File(empty, "audio-0.wav").delete();
            // With the list file gone too, the start has only the session folders to work from.
            f.file("sessions.dat").delete();
        });
        assertFalse(empty.exists());
        assertEquals(1, f.sessions().length);
        ReplaySession rs = ReplaySession.reopen(f.sessions()[0], f.replay());
        assertEquals(refs[1].getSessionId(), rs.getSessionId());
        assertEquals(1, rs.clips.size());
        assertTrue(rs.totalLength > 0);
        // The three garbage bytes written earlier have been replaced by a rebuilt info file in the
        // current format.
        assertEquals(3, versionOf(new File(damaged, "session.info")));
    }

    @Test
    public void sessionsInTheOldFormatAreUpgradedAtStart() throws Exception {
        HostFixture f = new HostFixture();
        f.run("cmd setSessionInfoSaveVersion returnVersion=0.2");
        f.record();
        final File info = f.file("sessions/PRS-" + Long.toHexString(f.sessions()[0].getSessionId()) + "/session.info");
        assertEquals(2, versionOf(info));
        final File sys = f.file("PaperReplaySys.xml");
        long sizeBefore = info.length();
        restartAfter(f, () -> {
            // Set between destroy and start, so the new start saves session info in format 0.3.
            PaperReplay.sessionInfoSaveVersion = "0.3";
            try {
                // With (?m), ^ and $ match at each line, so every line starting with "500=" is
                // emptied and the next start sees no such entry.
                String props = new String(Files.readAllBytes(sys.toPath())).replaceAll("(?m)^500=.*$", "");
                write(sys, props.getBytes());
            } catch (java.io.IOException ex) {
                throw new IllegalStateException(ex);
            }
        });
        assertEquals(3, versionOf(info));
        assertTrue("a gridless entry was added", info.length() > sizeBefore + 2);
        // No session is left in the 0.2 format once the upgrade has run.
        assertTrue(f.run("cmd getSessionInfoCount returnVersion=0.2").contains(">0<"));
        assertFalse(new String(Files.readAllBytes(sys.toPath())).contains("500=true"));
        f.run("restart");
        // The 500=true entry is written only by the restart after the upgrade, not by the
        // upgrading start itself.
        assertTrue(new String(Files.readAllBytes(sys.toPath())).contains("500=true"));
    }
}
