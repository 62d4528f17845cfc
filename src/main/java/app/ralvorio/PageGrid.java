package app.ralvorio;

import com.belravan.afp.PageAddress;
import com.belravan.afp.PageInstance;
import com.belravan.geom.Stroke;
import com.belravan.ralvorio.DataSender;
import com.belravan.ralvorio.Region;
import com.belravan.ralvorio.RegionCollection;
import com.belravan.storage.RalvorioStorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Caches stroke times for arbitrary points within the original paper.
 */
public abstract class PageGrid 
{
    /**
     * Stroke times are stored per cell as offsets in cellTime units from baseTime, so baseTime
     * must survive store and load unchanged.
     */
    long baseTime;
    public PageInstance pageInstance;
    protected boolean dirty;

    /**
     * Search for a grid file in the current storage and
     * return a grid object.
     */
    public static PageGrid loadGrid(PageInstance pi, RalvorioStorage storage, RegionCollection regionCollection)
    {
        // Stays null when the page is missing or the grid file cannot be read, so callers must
        // handle a null grid.
        PageGrid rc = null;
        if (pi == null)
            return rc;
        try {
            // The loading constructor rethrows read failures through sneakyThrow, so a missing or
            // corrupt file ends up in the empty catch below and yields null.
            rc = new PageGridImpl(pi,
                    regionCollection,
                    storage);
        }
        catch (IOException ex) {
        }
        return rc;
    }

    /**
     * Create a new grid object.
     */
    public static PageGrid createGrid(PageInstance pi, long baseTime, RegionCollection regionCollection) 
    {
        // Get page size
        if (pi == null)
            return null;
        int pageWidth = pi.getPageWidth();
        int pageHeight = pi.getPageHeight();
        Log.info("Grid","newGrid","Page bounds " + pageWidth + "x" + pageHeight);
        // A page with no usable size gets no grid, since cell counts are derived from these
        // bounds.
        if (pageWidth <= 0 || pageHeight <= 0)
            return null;

        // Generate grid
        return new PageGridImpl(pi, baseTime, pageWidth, pageHeight, regionCollection);
    }

    // Abstract API

    /**
     * Compute the system time for a given point.
     */
    abstract public long getTimeAtPoint(int x, int y);

    /**
    * Find the earliest timestamp for the given range, if any. Returns
    * Integer.MIN_VALUE if no ink was found in the range.
    */
    abstract public long nextTime(long startTime, long endTime);

    /**
     * Find the last timestamp for the given range, if any. Returns
     * Integer.MIN_VALUE if no ink was found in the range.
     */
    abstract public long lastTime(long startTime, long endTime);

    /**
     * Given a stroke's coordinates, compute where we should propagate
     * the new stroke's timestamp.
     */
    abstract public void recordStroke(Stroke stroke, long time, boolean propagate);

    public PageInstance getPageInstance()
    {
        return pageInstance;
    }

    /** 
     * Returns true if this grid has changed since the last store.
     */
    public boolean isDirty()
    {
        return dirty;
    }


    /**
     * Write the cached data out to storage.
     */
    public final void store(RalvorioStorage storage)
        {
        // The file name comes only from the page address, so two grids for the same address share
        // one file and the later store overwrites it.
        String fileName = getFileName(pageInstance);
            Log.info("Grid","store","Grid-Storing ..." + fileName);
            DataOutputStream output = null;
            try {
                output = new DataOutputStream(storage.openOutputStream(fileName));

                // Always writes format version 2; writeData emits a body only for versions 1 and
                // 2.
                writeData(output,(byte) 2);

                // Cleared only after a full write, so a failed store leaves the grid dirty and a
                // later store can try again.
                dirty = false;
            }
            catch (Exception ex)
            {
                Log.error("Grid","store","Unable to store " + fileName);
            }
            finally
            {
                if (output != null) {
                    try {
                        output.close();
                    }
                    catch (IOException ex) {
                    }
                }
            }
        }

    /**
     * Load grid file into this
     */
    protected final void load(RalvorioStorage storage) 

    {
        String fileName = getFileName(pageInstance);
        DataInputStream input = null;
        try {
        input = new DataInputStream(new ReadAheadInputStream
                                    (storage.openInputStream(fileName),32));
        readData(input);
        }
        catch (IOException ex)
            {
                Log.warn("Grid","load","Unable to load " + fileName);
                // Rethrown unchecked so the caller sees the IOException even though load declares
                // none; loadGrid relies on this to return null.
                throw sneakyThrow(ex);
            }
        finally
            {
                if (input != null)
                    {
                        try {
                            input.close();
                        }
                        catch (IOException ex) {
                        }
                    }
            }

    }

    abstract protected void readData(DataInputStream stream);


    abstract protected void writeData(DataOutputStream stream, byte version) throws IOException;

    public static String getFileName(PageInstance pi)
    {
        String pageAddressStr = PageAddress.toString(pi.getPageAddress());
        return "grids/PA-" + pageAddressStr + ".grid";
    }

    protected static final String PREFIX = "PA-";
    protected static final String SUFFIX = ".grid";
    public static void deleteGrids(String renderingGuid, int copy, RalvorioStorage storage) throws IOException {
        // Delete the grids of the given document copy
        Enumeration e = storage.list("grids", "*" + SUFFIX, false);
        while (e.hasMoreElements()) {
            String gridFileName = (String) e.nextElement();
            // Names that do not parse as a page address are skipped rather than deleted.
            PageInstance gridPi = pageInstanceFromName(gridFileName);
            if (gridPi == null)
                continue;
            // Only grids for this copy of this document are removed, so other copies of the same
            // document keep theirs.
            if (gridPi.getCopy() == copy && gridPi.getDocument().getGUID().equals(renderingGuid)) {
            Log.debug("Grid", "delete", "Deleting " + gridFileName);
            storage.delete("grids/" + gridFileName);
            }
        }
    }

    /**
     * Send the grid files modified since the given time through the
     * data sender.
     * @param sender object which permits association of a data file with a
     * destination-relative file name.
     * @param lastAttachTime only attach grid files with a modification
     * time not before this time.
     * @param storage needed to access files to be sent.
     * @param pageAddresses if not null, restricts the attachments to grids
     * for the specified pages.
     */
    public static void synchronize(DataSender sender,
                                   long lastAttachTime,
                                   RalvorioStorage storage,
                                   Vector pageAddresses) throws IOException {
        try {
            // Scan the grids and send each one modified since the
            // last attach time.
            // We use a wildcard name, then parse out the guid
            // and page address for each file, and then construct the full
            // pathname.
            Enumeration e = storage.list("grids", "*" + SUFFIX, false);
            while (e.hasMoreElements()) {
                String gridFileName = (String) e.nextElement();
                // Compute full source and destination paths.
                String destPath = getGridPrefix(gridFileName) + gridFileName;
                String srcPath = "grids/" + gridFileName;
                // Skip this if the grid was modified before the previous
                // attachment.
                long lastModification = 0;
                try {
                    lastModification = storage.getModifiedTime(srcPath);
                } catch (Exception ioe) {
                    // The listed file may have disappeared in the meantime.
                    ioe.printStackTrace();
                    Log.debug("Grid", "synchronize", 
                        gridFileName + " could not get modified time, skipping");
                    continue;
                }
                // The bound is inclusive, so a file modified exactly at lastAttachTime is sent
                // again.
                if (lastModification < lastAttachTime) {
                    continue;
                }
                // Check type of request. If we're limited by page address
                // check if this artifact is used on one of those addresses. If
                // not, then skip it.
                boolean addressMatches = true;
                if (pageAddresses != null) {
                    // This returns -1 for a name that does not parse; whether it matches any range
                    // depends on isInAnyRange.
                    long gridPa = pageAddressFromName(gridFileName); 
                    addressMatches = PenAddressUtil.isInAnyRange(gridPa, 
                                                                 pageAddresses);
                }
                if (!addressMatches) {
                    continue;
                }
                try {
                    Log.debug("Grid", "synchronize", "Attaching: "
                         + "target=" + destPath + ", source=" + srcPath);
                    sender.sendDataFile(destPath, srcPath);
                } catch (Exception ioe) {
                    ioe.printStackTrace();
                    // A single failed attachment stops the whole scan, and the files after it are
                    // not sent.
                    throw new IOException("Attach failed for " + srcPath);
                }
            }
        } catch (Throwable ex) {
            // Rethrows unchecked so IO failures reach the caller without a throws clause.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Returns a pageInstance for the given file name which is assumed to
     * be associated with a grid.
     */
    private static PageInstance pageInstanceFromName(String name) {
        long gridPa = pageAddressFromName(name);
        // -1 is the value pageAddressFromName returns for a name it cannot parse.
        if (gridPa == -1)
            return null;
        return PageAddress.getPageInstance(gridPa);
    }

    /**
     * Returns a pageAddress for the given file name which is assumed to
     * be associated with a grid.
     */
    private static long pageAddressFromName(String name) {

        int index = name.indexOf(PREFIX);
        if (index >= 0) {
        int start = index + PREFIX.length();
        index = name.indexOf(SUFFIX);
            // Requires the suffix to come after position 0; the substring runs from just after
            // "PA-" up to ".grid".
            if (index > 0) {
        String pageAddressStr = name.substring(start, index);
                return PageAddress.toPageAddress(pageAddressStr);
            }
        }
        return -1;
    }
    /**
     * Return guid/grids/ for the given grid file name.
     * Returns "0/grids/" if not associated with a document.
     */
    private static String getGridPrefix(String name) {
            String renderingGuid = "0";
        PageInstance pi = pageInstanceFromName(name);
            if (pi != null)
                renderingGuid = pi.getDocument().getGUID();
            return renderingGuid + "/" + "grids" + "/";
    }

    /**
     * Check whether the given region contains grid events
     * @param r the region
     * @return whether that region contains grid events
     */
    public static boolean isGridRegion(Region r) {
        // 100 is the area id of the grid region
        return r.isBitmapRegion() &&
                (r.getAreaId() == 100);
    }

    /**
     * Rethrows the given exception without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original checked exception is thrown unchanged.
        throw (T) thrown;
    }
}
