/*
 * Drives the desktop command interface and sync through HostFixture, which feeds typed lines to a
 * Host and returns only the output printed since the previous run call. Most tests build sessions
 * with twoNotebooks and then issue cmd or sync lines. They check the reply markers (success,
 * not-found, error, unsupported, failed, or the sent: paths) and the files left under the
 * fixture's storage folder. The tests read the order of f.sessions() as the order the app keeps.
 * Two tests call the page-range and address helpers directly, the range parser through reflection,
 * and the last one rebuilds the session index from the stored page lists.
 */
package app.ralvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belravan.afp.PageAddress;
import com.belravan.paperreplay.PaperReplay;
import com.belravan.ralvorio.Command;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** The desktop's commands and its sync. */
public class DesktopTest {
    /**
     * Pages whose grid files and index entries are looked up by name below. PAGE_1 is the starting
     * page that the first record() writes on.
     */
    private static final long PAGE_1 = PageAddress.make(1, 0, 1);
    /**
     * PAGE_2 is the page whose grid the retire of docId 0x2 copy 0 must remove, and the page the
     * index maps to the notebook 2 session.
     */
    private static final long PAGE_2 = PageAddress.make(2, 0, 5);

    /**
     * Session folders are named PRS- plus this form of the id, and commands take sessionId in the
     * same form, so one helper serves both. Long.toHexString gives lower-case digits with no
     * leading zeros.
     */
    private static String hex(SessionRef ref) {
        return Long.toHexString(ref.getSessionId());
    }

    /** One session on notebook 1, then one on notebook 2 (the newer, listed first). */
    private static HostFixture twoNotebooks() throws Exception {
        // Each record() puts one stroke on the current page, so the second session's ink lands on
        // the page that the page line switches to.
        HostFixture f = new HostFixture();
        f.record();
        f.run("page 2:0:5");
        f.record();
        return f;
    }

    @Test
    public void listRenameAndDeleteSessions() throws Exception {
        HostFixture f = twoNotebooks();
        SessionRef[] refs = f.sessions();
        // The reply lists the ids comma-separated between sessions tags, in the same order as
        // getSessions.
        assertTrue(f.run("cmd listSessions").contains("cmd: <sessions>" + hex(refs[0]) + "," + hex(refs[1]) + "</sessions>"));
        assertTrue(f.run("cmd renameSession sessionId=" + hex(refs[1]) + " name=Lecture").contains("cmd: success"));
        // Three menu steps open the session list, and the new name must show there, so a rename
        // reaches the on-device menu as well as the reply.
        assertTrue(f.run("menu right", "menu down", "menu right").contains("| Lecture"));
        // An id one above an existing one names no session, which must give not-found rather than
        // error.
        assertTrue(f.run("cmd renameSession sessionId=" + Long.toHexString(refs[1].getSessionId() + 1) + " name=x").contains("cmd: not-found"));
        assertTrue(f.run("cmd deleteSession sessionId=" + hex(refs[0])).contains("cmd: success"));
        // A successful delete removes the whole session folder, and a second delete of the same id
        // then finds nothing.
        assertFalse(f.file("sessions/PRS-" + hex(refs[0])).exists());
        assertTrue(f.run("cmd deleteSession sessionId=" + hex(refs[0])).contains("cmd: not-found"));
        // A missing sessionId, or a rename without a name, is an error rather than not-found.
        assertTrue(f.run("cmd deleteSession").contains("cmd: error"));
        assertTrue(f.run("cmd renameSession sessionId=" + hex(refs[1])).contains("cmd: error"));
        assertTrue(f.run("cmd frobnicate").contains("cmd: unsupported"));
        // An unknown command name gives unsupported through the host and through putAppData called
        // directly with empty parameters.
        assertEquals("unsupported", f.replay().putAppData(new Command("x", new Hashtable()), null));
    }

    @Test
    public void retireRemovesACopysGridsAndPages() throws Exception {
        HostFixture f = twoNotebooks();
        // A third session whose grid is the one that retiring copy 1 of docId 0x1 must delete. It
        // becomes refs[0].
        f.run("page 1:1:2");
        f.record();
        SessionRef[] refs = f.sessions();
        // With deleteSession=false the session stays but loses its pages file, keeping its id and
        // turning paperless. The grid of copy 0 of the same document is kept.
        assertTrue(f.run("cmd retire docId=0x1 copy=1 deleteSession=false").contains("cmd: success"));
        assertFalse(f.file("grids/PA-" + PageAddress.toString(PageAddress.make(1, 1, 2)) + ".grid").exists());
        assertTrue(f.file("grids/PA-" + PageAddress.toString(PAGE_1) + ".grid").exists());
        assertFalse(f.file("sessions/PRS-" + hex(refs[0]) + "/session.pages").exists());
        assertEquals(refs[0].getSessionId(), f.sessions()[0].getSessionId());
        assertTrue(f.sessions()[0].isPaperless());
        // With deleteSession=true the notebook 2 session folder goes too, along with its grid,
        // leaving two of the three sessions.
        assertTrue(f.run("cmd retire docId=0x2 copy=0 deleteSession=true").contains("cmd: success"));
        assertFalse(f.file("sessions/PRS-" + hex(refs[1])).exists());
        assertFalse(f.file("grids/PA-" + PageAddress.toString(PAGE_2) + ".grid").exists());
        assertEquals(2, f.sessions().length);
        // A missing docId or a copy that is not a number is an error.
        assertTrue(f.run("cmd retire copy=0").contains("cmd: error"));
        assertTrue(f.run("cmd retire docId=0x2 copy=x").contains("cmd: error"));
    }

    @Test
    public void countAndConvertBetweenFormats() throws Exception {
        HostFixture f = twoNotebooks();
        SessionRef[] refs = f.sessions();
        assertTrue(f.run("cmd getSessionInfoCount returnVersion=0.3").contains("<getSessionInfoCount>2</getSessionInfoCount>"));
        // Only the versions the app knows are accepted, so 1.0 gives failed.
        assertTrue(f.run("cmd getSessionInfoCount returnVersion=1.0").contains("cmd: failed"));
        // With the save version at 0.2, the test expects the rename below to save that session in
        // the 0.2 format, which raises the 0.2 count from 0 to 1.
        assertTrue(f.run("cmd setSessionInfoSaveVersion returnVersion=0.2").contains("cmd: success"));
        f.run("cmd renameSession sessionId=" + hex(refs[0]) + " name=Old");
        assertTrue(f.run("cmd getSessionInfoCount returnVersion=0.2").contains("<getSessionInfoCount>1</getSessionInfoCount>"));
        assertTrue(f.run("cmd setSessionInfoSaveVersion returnVersion=2").contains("cmd: failed"));
        // Switching back to 0.3 and running the upgrade leaves no session in the 0.2 format.
        f.run("cmd setSessionInfoSaveVersion returnVersion=0.3", "cmd executeUpgrade02To03");
        assertTrue(f.run("cmd getSessionInfoCount returnVersion=0.2").contains("<getSessionInfoCount>0</getSessionInfoCount>"));
        String sub = "sessions/PRS-" + hex(refs[1]) + "/02SessionInfo/session.info";
        // The preview must not write the 0.2 copy under 02SessionInfo. Only the execute command
        // creates it.
        f.run("cmd previewDownConvert03To02");
        assertFalse(f.file(sub).exists());
        f.run("cmd executeDownConvert03To02");
        assertTrue(f.file(sub).exists());
    }

    @Test
    public void verboseLoggingIsSwitchedAndStored() throws Exception {
        HostFixture f = new HostFixture();
        // The setting survives a restart, so it is stored as well as held in the static flag.
        f.run("cmd disableVerboseLogging");
        assertFalse(PaperReplay.verboseDebugging);
        f.run("restart");
        assertFalse(PaperReplay.verboseDebugging);
        f.run("cmd enableVerboseLogging");
        assertTrue(PaperReplay.verboseDebugging);
    }

    @Test
    public void syncSendsTheChangedFilesOfThePagesAsked() throws Exception {
        HostFixture f = twoNotebooks();
        // A recording with no ink adds a paperless session. After it, refs[0] is that session,
        // refs[1] the notebook 2 session and refs[2] the notebook 1 session, as the paths below
        // assume.
        f.run("press record", "wait 400", "press stop");
        SessionRef[] refs = f.sessions();
        String paperless = "sessions/PRS-" + hex(refs[0]) + "/";
        // Sent paths start with a prefix, 0 for the paperless session and 1 or 2 for the notebook
        // ones, as the expected strings show.
        String one = "1/sessions/PRS-" + hex(refs[2]) + "/";
        String two = "2/sessions/PRS-" + hex(refs[1]) + "/";

        // A since-time of 0 with returnVersion=0.3 sends the files of all three sessions but no
        // grids.
        String all = f.run("sync 0 returnVersion=0.3");
        assertTrue(all, all.contains("sent: 0/" + paperless + "session.info") && all.contains("sent: " + one + "audio-0.wav")
                   && all.contains("sent: " + two + "session.pages"));
        assertFalse(all, all.contains("/grids/"));
        // Without returnVersion the grid files are sent.
        assertTrue(f.run("sync 0").contains("sent: 2/grids/PA-0x2000005.grid"));

        // paRanges limits the sync to the listed addresses: their grids and the info files of the
        // notebook sessions, and nothing of the paperless one.
        String both = f.run("sync 0 returnVersion=0.2 paRanges=0x1000001,0x2000005");
        assertTrue(both, both.contains("sent: 1/grids/PA-0x1000001.grid") && both.contains("sent: 2/grids/PA-0x2000005.grid"));
        assertTrue(both, both.contains("sent: " + one + "session.info") && both.contains("sent: " + two + "session.info"));
        assertFalse(both, both.contains(paperless));

        // A range around the first notebook's addresses sends only that session.
        String first = f.run("sync 0 returnVersion=0.3 paRanges=0x1000000-0x1000003");
        assertTrue(first, first.contains("sent: " + one + "session.info"));
        assertFalse(first, first.contains(two));
        // dontUseIndex must pick the same session for its address without the index.
        String unindexed = f.run("sync 0 returnVersion=0.3 dontUseIndex=true paRanges=0x2000005");
        assertTrue(unindexed, unindexed.contains("sent: " + two + "session.info"));
        assertFalse(unindexed, unindexed.contains(one));

        assertFalse(f.run("sync " + (System.currentTimeMillis() - 3000) + " returnVersion=0.3").contains("sent:"));
        // The reply is parsed from the text after the modified: prefix.
        long modified = Long.parseLong(f.run("modified").trim().substring("modified: ".length()));
        assertTrue(modified >= refs[0].getSessionId());
    }

    @Test
    public void pageRangesAreMergedAndBadOnesRefused() throws Exception {
        // parsePageRanges is private, so reflection opens it. It is static, hence the null target.
        Method parse = PaperReplay.class.getDeclaredMethod("parsePageRanges", String.class);
        parse.setAccessible(true);
        // The ranges are sorted and merged: 0x10-0x20 and 0x18-0x30 overlap and become 0x10-0x30,
        // and the lone 0x50 becomes 0x50-0x50.
        assertEquals("{0x10-0x30, 0x50-0x50}", PaperReplay.formatPageRanges((Vector) parse.invoke(null, "0x10-0x20,0x50,0x18-0x30")));
        // A reversed range, a three-part range, a number without 0x and an empty string all give
        // null instead of a partial result.
        assertNull(parse.invoke(null, "0x20-0x10"));
        assertNull(parse.invoke(null, "0x10-0x20-0x30"));
        assertNull(parse.invoke(null, "16"));
        assertNull(parse.invoke(null, ""));
    }

    @Test
    public void addressesOrderAndRanges() {
        // Addresses compare as unsigned: -5 is the larger of the two as an unsigned 64-bit value,
        // and -1 is the largest of all, above Long.MAX_VALUE.
        assertEquals(-1, PenAddressUtil.compareAddresses(5, -5));
        assertEquals(1, PenAddressUtil.compareAddresses(-1, Long.MAX_VALUE));
        // Not a plain increment: both 0x10ff and 0x110f roll over to 0x2000, while 0x1005 just
        // steps to 0x1006.
        assertEquals(0x2000, PenAddressUtil.nextAddress(0x10ff));
        assertEquals(0x1006, PenAddressUtil.nextAddress(0x1005));
        assertEquals(0x2000, PenAddressUtil.nextAddress(0x110f));
        assertFalse(PenAddressUtil.isInRange(15, 20, 10));
        // Bounds are inclusive, since a range of a single value matches it.
        assertTrue(PenAddressUtil.isInRange(10, 10, 10));
        // The vector holds flat start, end pairs, here 10-20 and 40-50.
        Vector ranges = new Vector();
        ranges.addElement(Long.valueOf(10));
        ranges.addElement(Long.valueOf(20));
        ranges.addElement(Long.valueOf(40));
        ranges.addElement(Long.valueOf(50));
        assertTrue(PenAddressUtil.isInAnyRange(15, ranges));
        assertTrue(PenAddressUtil.isInAnyRange(45, ranges));
        // The value 30 lies between the pairs, so it is in neither.
        assertFalse(PenAddressUtil.isInAnyRange(30, ranges));
        // A fifth element leaves an unpaired start, and the lookup then fails even for 15. An
        // empty vector matches nothing.
        ranges.addElement(Long.valueOf(60));
        assertFalse(PenAddressUtil.isInAnyRange(15, ranges));
        assertFalse(PenAddressUtil.isInAnyRange(15, new Vector()));
    }

    @Test
    public void theSessionIndexIsRebuiltFromThePageLists() throws Exception {
        HostFixture f = twoNotebooks();
        SessionRef[] refs = f.sessions();
        SessionIndex index = new SessionIndex(f.replay().getStorage());
        // The index is deleted so that the next lookup must build it from the stored page lists.
        index.deleteIndex();
        Vector ids = new Vector();
        // The lookup returns how many ids it found, puts them in ids and leaves an index file
        // behind.
        assertEquals(1, index.getSessionsFor(PAGE_2, ids));
        assertTrue(index.hasIndex());
        assertEquals(Long.valueOf(refs[0].getSessionId()), ids.elementAt(0));
        assertEquals(0, index.getSessionsFor(PageAddress.make(2, 0, 6), ids));
        // Asked again with ids still holding that session, the test expects 0.
        assertEquals(0, index.getSessionsFor(PAGE_2, ids));
        // The index file at this name is replaced by three bytes, and a lookup on PAGE_1 must
        // still find the notebook 1 session.
        FileOutputStream cut = new FileOutputStream(f.file("indexes/0.0.1.0.x.index"));
        cut.write(new byte[] { 0, 1, 2 });
        cut.close();
        // Cleared so that element 0 is the new hit and not the earlier one.
        ids.removeAllElements();
        assertEquals(1, index.getSessionsFor(PAGE_1, ids));
        assertEquals(Long.valueOf(refs[1].getSessionId()), ids.elementAt(0));
    }
}
