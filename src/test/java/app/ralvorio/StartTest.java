/*
 * Checks a fresh host start: the storage folders exist, the menu is printed with the focused item
 * in brackets and moves with menu up and down, a sound missing from the resource bundle is
 * skipped, play with no sessions reports it, and a second start on the same storage works.
 */
package app.ralvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belravan.i18n.AudibleResource;
import com.belravan.i18n.ResourceBundle;
import com.belravan.paperreplay.PaperReplay;

import org.junit.Test;

/** The host loads PaperReplay, which sets up its storage and shows its menu. */
public class StartTest {
    @Test
    public void startShowsTheMenuAndTheFocusMoves() throws Exception {
        HostFixture f = new HostFixture();
        assertTrue(f.file("sessions").isDirectory());
        assertTrue(f.file("grids").isDirectory());
        String out = f.run();
        assertTrue(out, out.contains("list: [Record] | Play | Delete | Delete all | Password protection"));
        assertTrue(f.run("menu down").contains("list: Record | [Play] | Delete"));
        assertTrue(f.run("menu up").contains("list: [Record] | Play"));
    }

    @Test
    public void aSoundMissingFromTheBundleIsSkipped() throws Exception {
        HostFixture f = new HostFixture();
        f.run();
        // The bundle answers null for the key SL_NA and defers to the real bundle for any other
        // key.
        SoundPlayer sounds = new SoundPlayer(f.replay(), new ResourceBundle(PaperReplay.class) {
            public AudibleResource getSoundResource(String key) {
                return key.equals("SL_NA") ? null : super.getSoundResource(key);
            }
        });
        sounds.playKeySound(5);
        sounds.playKeySound(1);
        // Only one sound line is expected for two key presses; removing \r makes the check hold
        // with either line ending.
        assertEquals("sound: SL_Play\n", f.run().replace("\r", ""));
    }

    @Test
    public void playArgumentWithoutSessionsSaysSo() throws Exception {
        HostFixture f = new HostFixture();
        f.run();
        assertTrue(f.run("activate 1 play").contains("label: No sessions"));
    }

    @Test
    public void aSecondStartOnTheSameStorageWorks() throws Exception {
        HostFixture f = new HostFixture();
        f.run();
        String out = f.run("restart");
        assertFalse(out, out.contains("error"));
        assertTrue(out, out.contains("list: [Record] | Play"));
        // A restart without any recording leaves no sessions in storage.
        assertEquals(0, f.sessions().length);
    }
}
