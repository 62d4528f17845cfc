/* Stand-in for the pen runtime's application API (no registry serves it). */
package com.belravan.ralvorio;

import com.belravan.afp.PageInstance;
import com.belravan.configuration.Config;
import com.belravan.configuration.SystemConfig;
import com.belravan.display.Display;
import com.belravan.event.HWRListener;
import com.belravan.event.PaperListener;
import com.belravan.event.PenTipListener;
import com.belravan.event.RegionEnterExitListener;
import com.belravan.event.StrokeListener;
import com.belravan.i18n.ResourceBundle;
import com.belravan.icr.ICRContext;
import com.belravan.storage.RalvorioStorage;

import java.io.File;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

/** What the runtime offers a running application; the Host feeds events through it. */
public class RalvorioContext {
    final Vector penTipListeners = new Vector();
    final Vector paperListeners = new Vector();
    final Vector strokeListeners = new Vector();
    final Vector regionListeners = new Vector();
    final Vector plugins = new Vector();
    private final Hashtable regionCollections = new Hashtable();
    private final RalvorioStorage storage;
    private final Display display;
    private final ResourceBundle resources;
    private final Config config;
    private final SystemConfig systemConfig;
    private PageInstance currentPage;
    private ICRContext icrContext;

    public RalvorioContext(File storageRoot, Class app, PrintStream out) {
        storage = new RalvorioStorage(storageRoot);
        display = new Display(out);
        resources = new ResourceBundle(app);
        config = new Config(app);
        systemConfig = new SystemConfig(storageRoot);
        SystemConfig.setInstance(systemConfig);
    }

    public RalvorioStorage getInternalRalvorioStorage() {
        return storage;
    }

    public Display getDisplay() {
        return display;
    }

    public ResourceBundle getResourceBundle() {
        return resources;
    }

    public Config getAppConfiguration() {
        return config;
    }

    public SystemConfig getSystemConfiguration() {
        return systemConfig;
    }

    public synchronized RegionCollection getRegionCollection(PageInstance page) {
        RegionCollection rc = (RegionCollection) regionCollections.get(page);
        if (rc == null) {
            rc = new RegionCollection();
            regionCollections.put(page, rc);
        }
        return rc;
    }

    public synchronized RegionCollection getCurrentRegionCollection() {
        return currentPage == null ? null : getRegionCollection(currentPage);
    }

    synchronized void setCurrentPage(PageInstance page) {
        currentPage = page;
    }

    public void addPenTipListener(PenTipListener l) {
        penTipListeners.addElement(l);
    }

    public void removePenTipListener(PenTipListener l) {
        penTipListeners.removeElement(l);
    }

    public void addPaperListener(PaperListener l) {
        paperListeners.addElement(l);
    }

    public void removePaperListener(PaperListener l) {
        paperListeners.removeElement(l);
    }

    public void addStrokeListener(StrokeListener l) {
        if (!strokeListeners.contains(l)) {
            strokeListeners.addElement(l);
        }
    }

    public void removeStrokeListener(StrokeListener l) {
        strokeListeners.removeElement(l);
    }

    public void addRegionEnterExitListener(RegionEnterExitListener l) {
        regionListeners.addElement(l);
    }

    public void removeRegionEnterExitListener(RegionEnterExitListener l) {
        regionListeners.removeElement(l);
    }

    public void installPlugin(RalvorioPlugin plugin) {
        plugins.addElement(plugin);
    }

    public void uninstallPlugin(RalvorioPlugin plugin) {
        plugins.removeElement(plugin);
    }

    /** The pen shows a warning while its speaker is muted; this one never is. */
    public void showMuteWarning() {
    }

    public void hideMuteWarning() {
    }

    public void requestActivation(long ms) {
        display.print("runtime: the application asks to be activated again within " + ms + " ms");
    }

    public synchronized ICRContext getICRContext(int timeoutMs, HWRListener listener) {
        icrContext = new ICRContext(listener);
        return icrContext;
    }

    synchronized ICRContext getCurrentICRContext() {
        return icrContext == null || icrContext.isDisposed() ? null : icrContext;
    }
}
