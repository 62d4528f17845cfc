package app.ralvorio;

import com.belravan.paperreplay.PaperReplay;
import com.belravan.ralvorio.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

/**
 * Runs PaperReplay through the host example on a fresh storage folder and collects what it prints.
 */
class HostFixture {
    final File storage;
    final Host host;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private int read;

    HostFixture() throws Exception {
        // This setting is static and tests change it, so every fixture starts back at 0.3.
        PaperReplay.sessionInfoSaveVersion = "0.3";
        // A new temporary folder each time keeps sessions of one test out of the next.
        storage = new File(Files.createTempDirectory("paperreplay").toFile(), "data");
        // Passing -Dhost.verbose=true makes the host verbose.
        host = new Host(storage, new PrintStream(bytes, true), Boolean.getBoolean("host.verbose"));
        host.start(1, null);
        // the session list loads in the background; recording before it is done races with it
        host.execute("cmd listSessions");
    }

    PaperReplay replay() {
        return (PaperReplay) host.getApp();
    }

    /** Runs the typed lines and gives what was printed meanwhile. */
    String run(String... lines) {
        for (int i = 0; i < lines.length; i++) {
            host.execute(lines[i]);
        }
        // read marks what earlier calls already returned, so each call gives only new output.
        String all = bytes.toString();
        String fresh = all.substring(read);
        read = all.length();
        return fresh;
    }

    File file(String path) {
        return new File(storage, path);
    }

    /** Records one session with a stroke at 100,100 on the current page; gives the stroke's time. */
    long record() {
        run("press record", "wait 300");
        long before = System.currentTimeMillis();
        run("write 100,100 200,100", "wait 900", "press stop");
        return before;
    }

    SessionRef[] sessions() {
        return (SessionRef[]) replay().getSessions().toArray(new SessionRef[0]);
    }
}
