/*
 * Covers the password feature through HostFixture. Menu lines open the setting, write lines put
 * ink on the page, hwr lines give the text for that ink, and the printed labels and getPassword
 * show the result. The tests set a password, fail and then succeed at removing it, break the
 * length rule, cancel with a control, and hold playback until the right password is written.
 */
package app.ralvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A password written on paper guards playback. */
public class PasswordTest {
    /**
     * From the start screen these steps open the password item. It asks for a new password when
     * none is set and for the current one otherwise.
     */
    private static final String[] OPEN_SETTING = { "menu right", "menu up", "menu right", "menu right" };

    @Test
    public void setAndRemoveByWriting() throws Exception {
        HostFixture f = new HostFixture();
        assertTrue(f.run("menu up", "menu right").contains("list: [Set password]"));
        assertTrue(f.run("menu right").contains("label: Write a new password"));
        // Two characters are not a password, so none is set yet. The next ink's text 12 34 is
        // joined into 1234.
        f.run("write 100,1000 200,1000", "hwr 12");
        assertNull(f.replay().getPassword());
        f.run("write 300,1000 400,1000");
        assertTrue(f.run("hwr 12 34").contains("label: 1234: your new password"));
        assertEquals("1234", f.replay().getPassword());
        // The password is also written to password.xml in storage.
        assertTrue(f.file("password.xml").isFile());

        assertTrue(f.run(OPEN_SETTING).contains("label: Write the password to remove it"));
        f.run("write 100,1200 200,1200");
        assertTrue(f.run("hwr 4321").contains("label: Wrong password"));
        assertEquals("1234", f.replay().getPassword());
        // Reopens the item for another try after the wrong password.
        f.run("menu right", "menu right");
        f.run("write 100,1300 200,1300");
        assertTrue(f.run("hwr 1234").contains("label: Password removed"));
        assertNull(f.replay().getPassword());
    }

    @Test
    public void aLongPasswordIsRefusedAndAControlCancels() throws Exception {
        HostFixture f = new HostFixture();
        f.run("menu up", "menu right", "menu right");
        f.run("write 100,1000 200,1000");
        // Five characters are refused, and no password is set.
        assertTrue(f.run("hwr 12345").contains("label: Password must be 4 characters"));
        assertNull(f.replay().getPassword());
        f.run("menu right", "menu right");
        // A control press during entry cancels it, so the ink written afterwards has nothing
        // waiting for it and no password is set.
        assertTrue(f.run("press play").contains("sound: SL_Cancel"));
        f.run("write 100,1000 200,1000");
        assertTrue(f.run("hwr 1234").contains("runtime: nothing is being recognised"));
        assertNull(f.replay().getPassword());
    }

    @Test
    public void playbackWaitsForTheRightPassword() throws Exception {
        HostFixture f = new HostFixture();
        f.record();
        f.run(OPEN_SETTING);
        f.run("write 100,1000 200,1000", "hwr 1234");
        // With a password set, a tap on the recorded ink asks for it instead of playing.
        assertTrue(f.run("tap 100,100").contains("label: Write the password"));
        assertFalse(f.replay().getSession().isPlaying());
        f.run("write 100,1200 200,1200");
        assertTrue(f.run("hwr 9999").contains("label: Wrong password"));
        assertFalse(f.replay().getSession().isPlaying());
        // A new tap asks again, and the right password starts playback from that tap.
        f.run("tap 100,100", "write 100,1300 200,1300");
        assertTrue(f.run("hwr 1234").contains("label: Password accepted"));
        assertTrue(f.replay().getSession().isPlaying());
        assertEquals(2, f.replay().state);
        // Stop then Start must play without asking again once the password was accepted.
        f.run("press stop", "press start");
        assertTrue("not asked again", f.replay().getSession().isPlaying());
        // The resetPW command clears the password without writing it.
        assertEquals("success", f.replay().executeCommand(new com.belravan.ralvorio.Command("resetPW", new java.util.Hashtable()), null));
        assertNull(f.replay().getPassword());
    }
}
