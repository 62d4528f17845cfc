/*
 * Drives the device menu through HostFixture's menu, press, tap and wait lines, checking the
 * printed list: and label: lines and the session folders left in storage. Deletion is tested two
 * ways: through menu items that ask for confirmation, and by holding Stop and tapping it again.
 * Three kinds of input that cancel the second way are tried. The last test works on SessionList
 * directly, checking its order and the pendingIndex it leaves on PaperReplay as references are
 * removed.
 */
package app.ralvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

/** The menu's items, and deleting the current session by holding Stop. */
public class MenuTest {
    /**
     * Folder that a delete must remove for the given session.
     */
    private static File folder(HostFixture f, SessionRef ref) {
        return f.file("sessions/PRS-" + Long.toHexString(ref.getSessionId()));
    }

    @Test
    public void deleteFromTheMenuAfterConfirming() throws Exception {
        HostFixture f = new HostFixture();
        f.record();
        f.record();
        SessionRef[] refs = f.sessions();
        // These steps highlight the delete item. The next right opens the session list, and the
        // one after picks the highlighted session and asks for confirmation.
        f.run("menu right", "menu down", "menu down");
        assertTrue(f.run("menu right").contains("list: [20"));
        assertTrue(f.run("menu right").contains("list: [Delete this session?]"));
        // Confirming deletes refs[0] only. The output must end with the list now showing the
        // remaining session's text.
        String out = f.run("menu right");
        assertTrue(out, out.contains("label: Session deleted"));
        assertFalse(folder(f, refs[0]).exists());
        assertTrue(folder(f, refs[1]).exists());
        assertEquals(1, f.sessions().length);
        assertTrue(out, out.endsWith("list: [" + refs[1].getText() + "]\n"));
    }

    @Test
    public void deleteAllAfterConfirmingAndNoSessionsAfterwards() throws Exception {
        HostFixture f = new HostFixture();
        f.record();
        // A recording with no ink, so one of the two sessions is paperless.
        f.run("press record", "wait 500", "press stop");
        // These steps reach the delete-all item, and the next right confirms it.
        f.run("menu right", "menu down", "menu down", "menu down", "menu right");
        assertTrue(f.run("menu right").contains("label: All sessions deleted"));
        assertEquals(0, f.sessions().length);
        // No PRS- folder may remain on disk, not just in the in-memory list.
        assertEquals(0, f.file("sessions").list((d, n) -> n.startsWith("PRS-")).length);
        // The same path with nothing left reports No sessions instead of asking for confirmation.
        assertTrue(f.run("menu right", "menu down", "menu down", "menu down", "menu right").contains("label: No sessions"));
    }

    @Test
    public void playListsPaperlessSessionsFirstAndPlaysThePick() throws Exception {
        HostFixture f = new HostFixture();
        f.record();
        f.run("press record", "wait 500", "press stop");
        f.record();
        f.run("menu right", "menu down");
        String list = f.run("menu right");
        // The paperless session is listed first and marked with a leading star.
        assertTrue(list, list.contains("list: [* 20"));
        Vector all = f.replay().getSessions();
        assertTrue(((SessionRef) all.elementAt(0)).isPaperless());
        // Among the rest, the larger id comes first.
        assertTrue(((SessionRef) all.elementAt(1)).getSessionId() > ((SessionRef) all.elementAt(2)).getSessionId());
        // Two steps down select the third entry, the oldest paper session, and right plays it.
        f.run("menu down", "menu down", "menu right");
        assertEquals(((SessionRef) all.elementAt(2)).getSessionId(), f.replay().getSession().getSessionId());
        assertTrue(f.replay().getSession().isPlaying());
    }

    @Test
    public void holdingStopThenTappingItDeletesTheCurrentSession() throws Exception {
        HostFixture f = new HostFixture();
        f.record();
        SessionRef ref = f.sessions()[0];
        // Holding Stop for 3300 ms arms the delete and names the current session. A second plain
        // press confirms it.
        String out = f.run("press stop 3300");
        assertTrue(out, out.contains("label: Tap again to delete: " + ref.getDisplayName()));
        assertTrue(f.run("press stop").contains("label: Session deleted"));
        assertFalse(folder(f, ref).exists());
        assertEquals(0, f.sessions().length);
    }

    @Test
    public void anotherTapAMenuEventOrFiveQuietSecondsCancel() throws Exception {
        HostFixture f = new HostFixture();
        f.record();
        // A tap elsewhere on the page, any menu event, or more than five seconds with no input
        // must each cancel the armed delete.
        String[][] cancels = { { "tap 2000,2000" }, { "menu down" }, { "wait 5300" } };
        for (String[] cancel : cancels) {
            f.run("press stop 3300");
            String out = f.run(cancel);
            assertTrue(cancel[0] + ": " + out, out.contains("label: Delete cancelled"));
            assertEquals(1, f.sessions().length);
        }
        // Once cancelled, a plain press of Stop no longer deletes.
        f.run("press stop");
        assertEquals(1, f.sessions().length);
    }

    @Test
    public void theListKeepsTheNewestFirstAndTheSelectionAfterARemoval() throws Exception {
        HostFixture f = new HostFixture();
        SessionList list = new SessionList(f.replay());
        SessionRef[] refs = new SessionRef[3];
        for (int i = 0; i < refs.length; i++) {
            // Ids 1000, 2000 and 3000, each ending 500 later.
            refs[i] = new SessionRef(1000 * (i + 1), 1000 * (i + 1) + 500, SessionRef.STATE_PAGED, "s" + i, i, f.replay());
            list.addRef(refs[i]);
        }
        // The paperless reference has the smallest id, yet it must still come first.
        SessionRef paperless = new SessionRef(500, 600, SessionRef.STATE_PAPERLESS, "p", 0, f.replay());
        list.addRef(paperless);
        Vector all = list.getAllRefs();
        assertEquals(paperless, all.elementAt(0));
        assertEquals(refs[2], all.elementAt(1));
        assertEquals(refs[0], all.elementAt(3));
        // The list is paperless, refs[2], refs[1], refs[0]. Removing refs[1] at index 2 leaves
        // pendingIndex 2, now on refs[0].
        list.removeRef(refs[1]);
        assertEquals(2, f.replay().pendingIndex);
        // Removing refs[0] leaves two entries, so pendingIndex drops to the last one, 1. Emptying
        // the list gives -1.
        list.removeRef(refs[0]);
        assertEquals(1, f.replay().pendingIndex);
        list.removeRef(refs[2]);
        list.removeRef(paperless);
        assertEquals(-1, f.replay().pendingIndex);
    }
}
