/*
 * Stand-in for the pen runtime's loader: the host example. It loads the application class, hands
 * it a context on a storage folder, and turns typed lines into pen, menu, system and desktop
 * events. Usage: Host [-v] [STORAGE [INPUT]]
 */
package com.belravan.ralvorio;

import com.belravan.afp.Document;
import com.belravan.afp.PageAddress;
import com.belravan.afp.PageInstance;
import com.belravan.event.MenuEvent;
import com.belravan.event.MenuEventListener;
import com.belravan.event.PaperListener;
import com.belravan.event.PenTipEvent;
import com.belravan.event.PenTipListener;
import com.belravan.event.RequestListener;
import com.belravan.event.StrokeEvent;
import com.belravan.event.StrokeListener;
import com.belravan.event.SystemEvent;
import com.belravan.event.SystemEventListener;
import com.belravan.geom.Point;
import com.belravan.geom.Stroke;
import com.belravan.icr.ICRContext;
import com.belravan.storage.StrokeStorage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Each typed line loses any # comment and runs through execute, and a line that fails prints an
 * error while input goes on. Pen input reaches the active plugins first, and reaches the context's
 * listeners only when no plugin takes it. Files the application sends are copied into a sync
 * folder beside the storage folder.
 */
public class Host implements DataSender {
    public static final String APP = "com.belravan.paperreplay.PaperReplay";
    /**
     * Pairs of control name and area number; areaOf accepts either one, so "play" and "3" both
     * give area 3.
     */
    private static final String[] CONTROL_NAMES = {
        "record", "2", "play", "3", "stop", "4", "bookmark", "5", "position", "6", "back", "7",
        "forward", "8", "slower", "9", "normal", "10", "faster", "11", "start", "14", "end", "15",
        "previous", "17", "next", "18",
    };

    private final File storage;
    private final PrintStream out;
    private final Logger logger;
    private RalvorioContext context;
    private Ralvorio app;
    private PageInstance page = new PageInstance(PageAddress.make(1, 0, 1));
    private PageInstance lastPage;
    private long lastTime;

    public Host(File storage, PrintStream out, boolean verbose) {
        this.storage = storage;
        this.out = out;
        this.logger = new Logger(verbose);
    }

    public Ralvorio getApp() {
        return app;
    }

    /** Loads the application and starts it as the runtime does. */
    public void start(int reason, Object[] args) throws ReflectiveOperationException {
        Class cls = Class.forName(APP);
        context = new RalvorioContext(storage, cls, out);
        app = (Ralvorio) cls.getDeclaredConstructor().newInstance();
        app.attach(context, logger);
        app.initApp();
        // the pen activates an application only when the user opens it, long after initApp
        sleep(300);
        app.activateApp(reason, args);
    }

    public void run(BufferedReader in, boolean echo) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            if (echo && line.trim().length() > 0) {
                out.println("> " + line);
            }
            if (!execute(line)) {
                return;
            }
        }
        app.destroyApp();
    }

    /** Carries out one typed line; false after quit. */
    public boolean execute(String line) {
        int hash = line.indexOf('#');
        StringTokenizer t = new StringTokenizer(hash < 0 ? line : line.substring(0, hash));
        if (!t.hasMoreTokens()) {
            return true;
        }
        String verb = t.nextToken();
        // With no delimiters, nextToken returns the whole remainder of the line, so hwr text keeps
        // its spaces.
        String rest = t.hasMoreTokens() ? t.nextToken("").trim() : "";
        try {
            return execute(verb, rest);
        } catch (RuntimeException | ReflectiveOperationException ex) {
            out.println("error: " + ex);
            return true;
        }
    }

    private boolean execute(String verb, String rest) throws ReflectiveOperationException {
        String[] words = rest.length() == 0 ? new String[0] : rest.split("\\s+");
        if (verb.equals("quit")) {
            app.destroyApp();
            return false;
        } else if (verb.equals("page")) {
            // One to three colon-separated numbers, the last being the page's own: "4" gives
            // make(1, 0, 4) and "2:4" gives make(2, 0, 4).
            String[] p = rest.split(":");
            int n = p.length;
            page = new PageInstance(PageAddress.make(n > 1 ? Integer.parseInt(p[0]) : 1,
                    n > 2 ? Integer.parseInt(p[1]) : 0, Integer.parseInt(p[n - 1])));
        } else if (verb.equals("write") || verb.equals("tap")) {
            int[] xs = new int[words.length];
            int[] ys = new int[words.length];
            for (int i = 0; i < words.length; i++) {
                String[] xy = words[i].split(",");
                xs[i] = Integer.parseInt(xy[0]);
                ys[i] = Integer.parseInt(xy[1]);
            }
            pen(xs, ys, 0, verb.equals("tap"));
        } else if (verb.equals("press")) {
            int area = areaOf(words[0]);
            com.belravan.geom.Rectangle r = (com.belravan.geom.Rectangle)
                context.getRegionCollection(page).getShape(context.getRegionCollection(page).getFirstRegion(area));
            long hold = words.length > 1 ? Long.parseLong(words[1]) : 0;
            // Taps the centre of the area's first region, holding for the given milliseconds; a
            // region at 10,20 of 30x40 is pressed at 25,40.
            pen(new int[] { r.getX() + r.getWidth() / 2 }, new int[] { r.getY() + r.getHeight() / 2 }, hold, true);
        } else if (verb.equals("menu")) {
            menu(rest);
        } else if (verb.equals("hwr")) {
            ICRContext icr = context.getCurrentICRContext();
            if (icr == null) {
                out.println("runtime: nothing is being recognised");
            } else {
                icr.recognize(now(), rest);
            }
        } else if (verb.equals("wait")) {
            sleep(Long.parseLong(rest));
        } else if (verb.equals("activate")) {
            app.activateApp(Integer.parseInt(words[0]), words.length > 1 ? new Object[] { words[1] } : null);
        } else if (verb.equals("deactivate")) {
            app.deactivateApp(Integer.parseInt(rest));
        } else if (verb.equals("event")) {
            ((SystemEventListener) app).handleSystemEvent(new SystemEvent(Integer.parseInt(rest)));
        } else if (verb.equals("request")) {
            request(rest);
        } else if (verb.equals("cmd")) {
            out.println("cmd: " + ((Remote) app).executeCommand(command(words[0], words), this));
        } else if (verb.equals("sync")) {
            ((Remote) app).getAppData(Long.parseLong(words[0]), command("getAppData", words), this);
        } else if (verb.equals("modified")) {
            out.println("modified: " + ((Remote) app).getDataLastModifiedTime());
        } else if (verb.equals("restart")) {
            app.destroyApp();
            // Cleared so the restarted application gets onNewDocument again on the next pen input.
            lastPage = null;
            start(1, null);
        } else {
            out.println("error: unknown action " + verb);
        }
        return true;
    }

    private static int areaOf(String name) {
        for (int i = 0; i < CONTROL_NAMES.length; i += 2) {
            if (CONTROL_NAMES[i].equals(name) || CONTROL_NAMES[i + 1].equals(name)) {
                return Integer.parseInt(CONTROL_NAMES[i + 1]);
            }
        }
        throw new IllegalArgumentException("no control " + name);
    }

    /** A new time for each pen event, so strokes on a page never share a start time. */
    private long now() {
        long t = System.currentTimeMillis();
        while (t <= lastTime) {
            sleep(1);
            t = System.currentTimeMillis();
        }
        lastTime = t;
        return t;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /** Pen down, a hold, pen up, a single tap for a tap, then the stored stroke. */
    private void pen(int[] xs, int[] ys, long hold, boolean tap) {
        // onNewDocument fires before onNewPage when the GUID or copy differs from the last page's;
        // a repeated page sends neither.
        if (!page.equals(lastPage)) {
            Document doc = page.getDocument();
            boolean newDoc = lastPage == null || !lastPage.getDocument().getGUID().equals(doc.getGUID())
                || lastPage.getCopy() != page.getCopy();
            lastPage = page;
            context.setCurrentPage(page);
            Object[] l = context.paperListeners.toArray();
            for (int i = 0; i < l.length; i++) {
                final PaperListener pl = (PaperListener) l[i];
                if (newDoc) {
                    deliver(pl, () -> pl.onNewDocument(doc, page.getCopy()));
                }
                deliver(pl, () -> pl.onNewPage(page));
            }
        }
        final Region region = context.getRegionCollection(page).regionAt(xs[0], ys[0]);
        final long start = now();
        StrokeStorage.setLastCoord(page, new Point(xs[0], ys[0]));
        // Vertices are 10 ms apart, so a three-point stroke ends 20 ms after its start.
        StrokeStorage.store(page, new Stroke(start, xs, ys, 10));
        penTip(new PenTipEvent(100, start, region, page));
        sleep(hold);
        penTip(new PenTipEvent(101, now(), region, page));
        if (tap) {
            final long t = now();
            if (!plugins(new PenTipEvent(102, t, region, page))) {
                Object[] l = context.penTipListeners.toArray();
                for (int i = 0; i < l.length; i++) {
                    final PenTipListener pl = (PenTipListener) l[i];
                    deliver(pl, () -> pl.singleTap(t, xs[0], ys[0]));
                }
            }
        }
        if (!plugins(new StrokeEvent(start, region, page))) {
            Object[] l = context.strokeListeners.toArray();
            for (int i = 0; i < l.length; i++) {
                final StrokeListener sl = (StrokeListener) l[i];
                deliver(sl, () -> sl.strokeCreated(start, region, page));
            }
        }
    }

    private void penTip(final PenTipEvent e) {
        if (plugins(e)) {
            return;
        }
        Object[] l = context.penTipListeners.toArray();
        for (int i = 0; i < l.length; i++) {
            final PenTipListener pl = (PenTipListener) l[i];
            if (e.getId() == 100) {
                deliver(pl, () -> pl.penDown(e.getTime(), e.getRegion(), e.getPageInstance()));
            } else {
                deliver(pl, () -> pl.penUp(e.getTime(), e.getRegion(), e.getPageInstance()));
            }
        }
    }

    /** The active plugins see the event first; true when one of them took it. */
    private boolean plugins(Object e) {
        Object[] p = context.plugins.toArray();
        for (int i = 0; i < p.length; i++) {
            RalvorioPlugin plugin = (RalvorioPlugin) p[i];
            if (plugin.isActive()) {
                boolean taken = e instanceof PenTipEvent ? plugin.onPenTipEvent((PenTipEvent) e)
                    : e instanceof StrokeEvent ? plugin.onStrokeEvent((StrokeEvent) e)
                    : plugin.onMenuEvent((MenuEvent) e);
                if (taken) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A listener's failure is logged, and the event goes on to the next listener. */
    private void deliver(Object listener, Runnable call) {
        try {
            call.run();
        } catch (RuntimeException ex) {
            logger.error("runtime: " + listener.getClass().getSimpleName() + " failed: " + ex);
        }
    }

    private void menu(String name) {
        MenuEvent e = name.equals("up") ? MenuEvent.Up : name.equals("down") ? MenuEvent.Down
            : name.equals("left") ? MenuEvent.Left : name.equals("right") ? MenuEvent.Right
            : name.equals("select") ? MenuEvent.Select : null;
        if (e == null) {
            throw new IllegalArgumentException("no menu event " + name);
        }
        if (!plugins(e)) {
            ((MenuEventListener) app).handleMenuEvent(e);
        }
    }

    private void request(String text) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(text);
            byte[] answer = ((RequestListener) app).onRequest(bytes.toByteArray());
            out.println("request: " + (answer == null ? "no answer" : answer.length + " bytes"));
        } catch (IOException ex) {
            out.println("error: " + ex);
        }
    }

    private static Command command(String op, String[] words) {
        Hashtable params = new Hashtable();
        for (int i = 1; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            if (eq > 0) {
                params.put(words[i].substring(0, eq), words[i].substring(eq + 1));
            }
        }
        return new Command(op, params);
    }

    /** The folder that sent files are copied into, beside the storage folder. */
    public File getSyncFolder() {
        return new File(storage.getAbsoluteFile().getParentFile(), storage.getName() + "-sync");
    }

    public void sendDataFile(String targetName, String storagePath) {
        try {
            File target = new File(getSyncFolder(), targetName);
            target.getParentFile().mkdirs();
            Files.copy(new File(storage, storagePath).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            out.println("sent: " + targetName);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot send " + storagePath, ex);
        }
    }

    public static void main(String[] args) throws Exception {
        int i = 0;
        boolean verbose = args.length > 0 && args[0].equals("-v");
        if (verbose) {
            i++;
        }
        File storage = new File(args.length > i ? args[i] : "paperreplay-data");
        Host host = new Host(storage, System.out, verbose);
        host.start(1, null);
        boolean fromFile = args.length > i + 1;
        BufferedReader in = new BufferedReader(fromFile ? new FileReader(args[i + 1]) : new InputStreamReader(System.in));
        host.run(in, fromFile);
        System.exit(0);
    }
}
