/*
 * Tests playback. Recordings made through HostFixture are replayed by tapping ink, pressing the
 * printed controls or calling ReplaySession's seek methods. Elapsed times are compared with
 * wall-clock estimates through near, which allows 250 ms either way. Also checks the playback
 * icon's pixels, saving a session when its playback completes, and the bounds of the speed level.
 */
package app.ralvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belravan.display.Graphics;
import com.belravan.display.Image;

import java.lang.reflect.Field;

import org.junit.Test;

/** A tap on the notes replays them, and the printed controls steer playback. */
public class ReplayTest {
    private static void near(long expected, long actual) {
        // The 250 ms slack covers the host's real waits and the time the commands take.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) <= 250);
    }

    @Test
    public void aTapOnInkPlaysFromTheMomentItWasWritten() throws Exception {
        HostFixture f = new HostFixture();
        f.run("press record", "wait 300", "write 100,100 200,100", "wait 1200");
        // Taken just before the second stroke, so playing from its ink should reach this much past
        // the first clip's start.
        long second = System.currentTimeMillis();
        f.run("write 2000,100 2100,100", "wait 800", "press stop");
        ReplaySession rs = f.replay().getSession();
        long start = ((AudioClip) rs.clips.elementAt(0)).getStart();
        f.run("tap 2050,100");
        assertEquals(2, f.replay().state);
        assertTrue(rs.isPlaying());
        near(second - start, rs.getElapsed());
    }

    @Test
    public void aTapOnAnotherSessionsInkSwitchesToIt() throws Exception {
        HostFixture f = new HostFixture();
        f.record();
        long first = f.replay().getSession().getSessionId();
        f.run("page 2");
        f.record();
        // Back on the first page, a tap on the first session's ink makes it current and plays it.
        f.run("page 1", "tap 100,100");
        assertEquals(first, f.replay().getSession().getSessionId());
        assertTrue(f.replay().getSession().isPlaying());
    }

    @Test
    public void theControlsSteerPlayback() throws Exception {
        HostFixture f = new HostFixture();
        f.run("press record", "wait 2000", "press stop");
        ReplaySession rs = f.replay().getSession();
        // Kept so that the tap on the control strip below can be checked against half of it.
        long total = rs.totalLength;
        assertTrue(f.run("press play").contains("screen: PlaybackScreen"));
        assertFalse("play/pause at idle only shows the session", rs.isPlaying());
        f.run("press start");
        assertTrue(rs.isPlaying());
        near(0, rs.getElapsed());
        f.run("press play");
        assertTrue(rs.isPaused());
        f.run("press play");
        assertTrue(rs.isPlaying());
        // The test expects a tap at this point to seek to about half of totalLength.
        f.run("tap 2000,4900");
        near(total / 2, rs.getElapsed());
        f.run("press start");
        near(0, rs.getElapsed());
        // One step faster plays a sound, shows the frame canvas and raises the level from 6 to 7.
        String out = f.run("press faster");
        assertTrue(out, out.contains("sound: SL_IncSpeed") && out.contains("screen: FrameCanvas"));
        assertEquals(7, f.replay().getSpeedLevel());
        // Just after Start, back stays at the beginning.
        f.run("press back");
        near(0, rs.getElapsed());
        f.run("press end", "wait 100");
        assertEquals(0, f.replay().state);
    }

    @Test
    public void theEndOfTheAudioStopsPlaybackAndStartPlaysAgain() throws Exception {
        HostFixture f = new HostFixture();
        f.run("press record", "wait 800", "press stop", "press start");
        assertEquals(2, f.replay().state);
        // The 800 ms recording runs out during the 1100 ms wait, which ends playback with the
        // RecStop sound.
        assertTrue(f.run("wait 1100").contains("sound: SL_RecStop"));
        assertEquals(0, f.replay().state);
        f.run("press start");
        assertTrue(f.replay().getSession().isPlaying());
    }

    @Test
    public void withoutASessionTheControlsSaySo() throws Exception {
        HostFixture f = new HostFixture();
        assertTrue(f.run("press play").contains("label: No current session"));
    }

    @Test
    public void seekRulesAcrossClipsPositionsAndBookmarks() throws Exception {
        HostFixture f = new HostFixture();
        f.run("press record", "wait 1200", "press bookmark", "wait 800", "press play", "wait 300", "press play",
              "wait 1000", "press stop");
        ReplaySession rs = f.replay().getSession();
        AudioClip first = (AudioClip) rs.clips.elementAt(0);
        AudioClip second = (AudioClip) rs.clips.elementAt(1);
        // The 300 ms pause between the two Play presses leaves a gap of at least 250 ms between
        // the clips.
        assertTrue(second.getStart() - first.getEnd() >= 250);

        // a time in the second clip plays that clip, after the whole first one
        assertTrue(rs.seekRelative(second.getStart() + 400, 0));
        // Elapsed counts only clip audio, so the gap is left out: the whole first clip plus 400
        // ms.
        near(first.getDuration() + 400, rs.getElapsed());
        // a time between the clips is in none of them
        assertTrue(!rs.seekRelative(first.getEnd() + 100, 0));

        // jumping back past the start stays in the first clip, at its start
        rs.jumpTo(-10000);
        near(0, rs.getElapsed());
        // jumping past the end lands just before the end of the session, so playback ends
        rs.jumpTo(60000);
        Thread.sleep(100);
        assertEquals(0, f.replay().state);

        // the next bookmark, then the previous one less its latency, never before the clip start
        rs.startPlayAtPosition(0);
        rs.jumpToBookmark(true);
        near(first.getEntries()[0], rs.getElapsed());
        Thread.sleep(300);
        rs.jumpToBookmark(false);
        near(0, rs.getElapsed());

        // positions are 16-bit fractions of the whole session
        rs.terminatePlayback(false);
        // 32768 of 65536 is half of the session.
        rs.startPlayAtPosition(32768);
        near(rs.totalLength / 2, rs.getElapsed());
    }

    @Test
    public void thePlaybackIconShowsTheState() throws Exception {
        new HostFixture();
        // The screen is driven directly: it starts playing, then the clock is set to the 60000
        // total and then ended, and each state must draw its own row.
        PlaybackScreen ps = new PlaybackScreen(null);
        ps.startPlayback(60000, 0);
        assertEquals(".####..", iconRow(ps));
        ps.setClock(60000, null);
        assertEquals("##...##", iconRow(ps));
        ps.markEnded();
        assertEquals("#######", iconRow(ps));
    }

    /** Paints the screen afresh and gives the middle row of the 7 x 7 icon at its foot. */
    private static String iconRow(PlaybackScreen ps) throws Exception {
        // The screen's size, 96 by 18 pixels. The icon's middle row is row 12, columns 44 to 50.
        Image image = Image.createImage(96, 18);
        ps.update();
        ps.paint(Graphics.getGraphics(image));
        Field ink = Image.class.getDeclaredField("ink");
        ink.setAccessible(true);
        boolean[] pixels = (boolean[]) ink.get(image);
        StringBuilder row = new StringBuilder();
        for (int x = 44; x < 51; x++) {
            // The pixels are a row-major boolean array, one entry per pixel.
            row.append(pixels[12 * 96 + x] ? '#' : '.');
        }
        return row.toString();
    }

    @Test
    public void playbackCompletionSavesTheSessionThatEnded() throws Exception {
        HostFixture f = new HostFixture();
        f.record();
        ReplaySession first = f.replay().getSession();
        f.run("page 2");
        f.record();
        // The first session is no longer current, yet its completion must still save it and clear
        // dirty.
        first.dirty = true;
        f.replay().onPlaybackCompleted(first);
        assertFalse(first.dirty);
        // With no current session, completion must still run without failing.
        f.replay().rs = null;
        f.replay().onPlaybackCompleted(first);
    }

    @Test
    public void theSpeedStaysBetweenItsBounds() throws Exception {
        HostFixture f = new HostFixture();
        f.record();
        // From the normal level 6, five presses reach the top level 11. The sixth is refused with
        // the FastEOL sound.
        String out = f.run("press faster", "press faster", "press faster", "press faster", "press faster", "press faster");
        assertEquals(11, f.replay().getSpeedLevel());
        assertTrue(out, out.contains("sound: SL_FastEOL"));
        f.run("press normal");
        // normal resets the level to 6, and six slower presses stop at 1, the last one playing
        // SlowEOL.
        assertEquals(6, f.replay().getSpeedLevel());
        for (int i = 0; i < 6; i++) {
            out = f.run("press slower");
        }
        assertEquals(1, f.replay().getSpeedLevel());
        assertTrue(out, out.contains("sound: SL_SlowEOL"));
    }
}
