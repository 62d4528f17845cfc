/*
 * Keeps a coarse grid of ink timestamps over one page: each cell holds the time of the first
 * recorded stroke that reached it, stored as a count of cellTime steps past baseTime/cellTime,
 * with Integer.MIN_VALUE marking an empty cell. A grid is either built empty from the page size or
 * read back through load, readData and readGrid. Both paths then call attachRegion, and from then
 * on markCell switches cells of that bitmap region on in step with the array. recordStroke marks
 * the cells under stroke vertices and uses getEdgeFlags and propagateFill to spill a time into
 * neighbouring cells when a vertex lies near a cell edge. getTimeAtPoint, getCellTime, nextTime
 * and lastTime turn stored steps back into absolute times, while writeGrid and readGrid share one
 * big-endian layout.
 */
package app.ralvorio;

import com.belravan.afp.PageInstance;
import com.belravan.configuration.SystemConfig;
import com.belravan.geom.Rectangle;
import com.belravan.geom.Stroke;
import com.belravan.paperreplay.PaperReplay;
import com.belravan.ralvorio.Region;
import com.belravan.ralvorio.RegionCollection;
import com.belravan.storage.RalvorioStorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class PageGridImpl extends PageGrid 
{
    /**
     * The first index is the row (y / cellHeight) and the second is the column. initDimensions
     * allocates a rectangle, so every row has the same length, and propagateFill relies on that
     * when it takes the column count from row 0.
     */
    private int cells[][]; //[row][column]
    private int width;
    private int height;
    private int cellWidth;
    private int cellHeight;
    /**
     * The private constructor sets this to 100 and loading replaces it with the stored value.
     * Stored cells and every returned time are multiples of it, so times within one step cannot be
     * told apart.
     */
    private int cellTime; // value of each grid step
    /**
     * This bitmap region mirrors the non-empty entries of cells. attachRegion sets it and markCell
     * updates it.
     */
    private Region region;
    private RegionCollection regions;

    /**
     * Routes verbose logging through PaperReplay under the fixed tag GridImpl.
     */
    private static void logInfo(String tag, String format)
    {
        PaperReplay.logVerbose("GridImpl",tag,format);
    }

    /**
     * The order matters here. load fills the width, height and cell sizes through readGrid and
     * initDimensions, and attachRegion needs those values if it has to create the region. A failed
     * load makes this constructor throw, and loadGrid then yields null.
     */
    PageGridImpl(PageInstance pi,
                 RegionCollection regionCollection,
                 RalvorioStorage ps) throws IOException
    {
        this(pi);
        load(ps);
        attachRegion(regionCollection);
    }

    PageGridImpl(PageInstance pi,
                 long baseTime,
                 int pageWidth,
                 int pageHeight,
                 RegionCollection regionCollection)
        {
        this(pi);
        // New grids use fixed 60x80 cells. Example: a 610x800 page gives (610+59)/60 = 11 columns
        // and 10 rows, and the last column covers only 10 units of the page.
        final int GRID_WIDTH = 60;
        final int GRID_HEIGHT = 80;
        initDimensions(baseTime,pageWidth,pageHeight,GRID_WIDTH,GRID_HEIGHT);
        // Java fills new int arrays with 0, which is a valid offset meaning the same step as
        // baseTime. Each cell is therefore set to the empty marker explicitly.
        for  (int y=0; y < (this.height+this.cellHeight-1)/this.cellHeight; y++) {
            for (int x=0; x < (this.width+this.cellWidth-1)/this.cellWidth; x++) {
                this.cells[y][x] = Integer.MIN_VALUE;
            }
        }
        attachRegion(regionCollection);
    }

    private PageGridImpl(PageInstance pi)
    {
        this.pageInstance = pi;
        this.dirty = false;
        // This is the step size used by newly created grids. Loaded grids overwrite it in
        // readGrid.
        this.cellTime = 100;
    }

    private void attachRegion(RegionCollection regionCollection)
    {
        // Make or retrieve the handle.
        Region gridRegion = regionCollection.getFirstRegion(100);
        // The constructor reuses the first region with area id 100 that is already in the
        // collection, which is the id isGridRegion checks for. Only when no such region exists
        // does it create a bitmap region from (0,0) to width x height, with one bitmap cell per
        // grid cell.
        if (gridRegion == null) {
            gridRegion = new Region(100,false, true);
            Rectangle areaShape = new Rectangle(0, 0, this.width, this.height);
            gridRegion = regionCollection.addBitmapRegion(areaShape, gridRegion,
                                                    this.cellWidth, this.cellHeight);
            Log.debug("GridImpl", "createGridAreaHandle",
                "Registering " + areaShape + " areaId="+gridRegion);
        }
        this.region = gridRegion;
        Log.debug("GridImpl", "createGridAreaHandle", String.valueOf(this.region));
        this.regions = regionCollection;        
    }

    /**
     * Find the earliest timestamp for the given range, if any. Returns
     * Integer.MIN_VALUE if no ink was found in the range.
     */
    public long nextTime(long startTime, long endTime) {
        // A reversed range finds nothing.
        if (startTime > endTime)
            return Integer.MIN_VALUE;
        // endTime+1 is a sentinel above any in-range time. It survives the scan only when no cell
        // falls inside the range.
        long rc = endTime+1;
        rows:
        for  (int y=0; y < (this.height+this.cellHeight-1)/this.cellHeight; y++) {
            for (int x=0; x < (this.width+this.cellWidth-1)/this.cellWidth; x++) {
                long cellTime = getCellTime(x,y);
                if (cellTime == Integer.MIN_VALUE)
                    continue;
                if (cellTime >= startTime && cellTime <= endTime) {
                    if (cellTime < rc) {
                        rc = cellTime;
                    }                   
                }
                // Once the minimum equals startTime, nothing in range can be earlier, so the scan
                // stops. Example: for the range 5000..9000 with cells at 7000, then 5000, then
                // 6000, the scan stops at the second cell and returns 5000.
                if (rc == startTime)
                    break rows;
            }
        }

        // Check if we found any strokes in the time range.
        if (rc == endTime + 1)
            return Integer.MIN_VALUE;
        return rc;
    }

    /**
     * Find the last timestamp for the given range, if any. Returns
     * Integer.MIN_VALUE if no ink was found in the range.
     */
    public long lastTime(long startTime, long endTime) {
        if (startTime > endTime)
            return Integer.MIN_VALUE;
        // Because the scan starts at the empty marker, that marker is returned unchanged when no
        // cell lies in the range.
        long rc = Integer.MIN_VALUE;
        for  (int y=0; y < (this.height+this.cellHeight-1)/this.cellHeight; y++) {
            for (int x=0; x < (this.width+this.cellWidth-1)/this.cellWidth; x++) {
                long cellTime = getCellTime(x,y);
                if (cellTime == Integer.MIN_VALUE)
                    continue;
                if (cellTime >= startTime && cellTime <= endTime) {
                    if (cellTime > rc) {
                        rc = cellTime;
                    }                   
                }
                // endTime is the largest possible answer, so reaching it ends the scan early.
                if (rc == endTime)
                    return rc;
            }
        }
        return rc;
    }

    /**
    * Compute the system time for a given point.
    */
    public long getTimeAtPoint(int x, int y) {
        long rc = Integer.MIN_VALUE;
        // Page coordinates outside width x height return the empty marker instead of indexing past
        // the array.
        if (x < 0 || y < 0 || x >= this.width || y >= this.height)
            return rc;
        int cellX = x / this.cellWidth;
        int cellY = y / this.cellHeight;
        int dt = this.cells[cellY][cellX];
        if (dt != Integer.MIN_VALUE) {
                // Example: baseTime 1,000,050 with cellTime 100 gives a base step of 10000. A
                // stored offset of 25 then yields (10000+25)*100 = 1,002,500, so the 50 below the
                // step boundary is lost.
                rc = (this.baseTime / this.cellTime + dt) * this.cellTime;
        }
        return rc;
    }

     /**
      * Uses the same conversion as getTimeAtPoint but is addressed by column x and row y. Its
      * bounds are the rounded-up cell counts, which equal the array sizes set by initDimensions.
      */
     public long getCellTime(int x, int y)
    {
        long rc = Integer.MIN_VALUE;
        int maxX = (this.width + this.cellWidth - 1) / this.cellWidth;
        int maxY = (this.height + this.cellHeight - 1) / this.cellHeight;
        if (x < 0 || y < 0 || x >= maxX || y >= maxY)
            return rc;
        int dt = this.cells[y][x];
        if (dt != Integer.MIN_VALUE) {
                rc = (this.baseTime / this.cellTime + dt) * this.cellTime;
        }
        return rc;
    }




    /**
     * Given a stroke's coordinates, compute where we should propagate
     * the time.
     */
    public void recordStroke(Stroke stroke,
                             long time,
                             boolean computeDeltaTime) {
        if (stroke == null) {
            Log.error("GridImpl", "setInkTime", 
                "Got null stroke, stroke time=" + time + ", sys time=" 
                + SystemConfig.getInternalTime());
            return;
        }
        // localStart is the stroke time converted into units of this
        // grid, relative to the base time.
        int localStart = (int)(time / this.cellTime - this.baseTime / this.cellTime);
        
        int v = stroke.getNumberOfVertices();
        // A stroke with no vertices is only logged. The loop and the last-point step then do
        // nothing, because propagationCandidate stays -1.
        if (v <= 0) {
            Log.error("GridImpl", "setInkTime", 
                "Got " + v + " for stroke, stroke time = " + time);
        }
        // cellTime carries over from vertex to vertex. Without computeDeltaTime every marked cell
        // gets localStart; with it, each newly marked cell gets localStart plus an offset from its
        // vertex index. Example: time 1,002,599, baseTime 1,000,050 and cellTime 100 give
        // localStart 10025-10000 = 25.
        int cellTime = localStart;
        int propagationCandidate = -1;
        for (int i = 0; i < v; i++) {
            int x = stroke.getX(i);
            int y = stroke.getY(i);
            // A vertex outside the cells array marks nothing.
            int x0 = x / this.cellWidth;
            int y0 = y / this.cellHeight;
            // Integer division truncates toward zero, so with cellWidth 60 an x from -59 to -1
            // still maps to column 0; isCell rejects only indices outside the array. Only a
            // still-empty cell is written, so the first recorded vertex to reach a cell keeps its
            // time and later vertices in that cell are skipped.
            if (isCell(x0, y0) && this.cells[y0][x0] == Integer.MIN_VALUE) {
                if (computeDeltaTime) 
                {
                    // Estimate the vertex's time from its index along
                    // the stroke.
                    int delta = (i * 13 + i/3)/ this.cellTime;
                    // Example for vertex 30 with cellTime 100: (30*13 + 30/3)/100 = 400/100 = 4,
                    // so this cell gets localStart+4.
                    cellTime = localStart + delta;
                }
                // Integer.MIN_VALUE marks an empty cell, so move a real
                // value off it.
                if (cellTime == Integer.MIN_VALUE) {
                    cellTime++;
                }
                markCell(cellTime,x0,y0);
                // Fill in adjacent cells
                propagateFill(x0,y0,x,y,cellTime);
                // This records that at least one vertex marked a cell. The index is compared with
                // the last vertex below.
                propagationCandidate = i;
            }
        }
        // Handle the last point (not updated by loop above).
        int end = v-1;
        // The last vertex is handled here only when an earlier vertex marked a cell and the last
        // vertex did not. Its own cell is not marked; only its neighbours are filled through
        // propagateFill. With computeDeltaTime off, cellTime is still localStart, already moved
        // off the empty marker in the loop if needed.
        if (propagationCandidate >= 0 && propagationCandidate < end) {
            int x = stroke.getX(end);
            int y = stroke.getY(end);
            int x0 = x/ this.cellWidth;
            int y0 = y / this.cellHeight;
            if (computeDeltaTime) 
            {
                // Estimate the vertex's time from its index along
                // the stroke.
                int delta = (end * 13 + end/3)/ this.cellTime;
                cellTime = localStart + delta;
            }
            if (cellTime == Integer.MIN_VALUE) {
                cellTime++;
            }
            if (isCell(x0, y0))
                propagateFill(x0,y0,x,y,cellTime);
        }
    }

    /**
     * Checks against the actual array rather than width and height, so it follows whatever
     * dimensions were loaded.
     */
    private boolean isCell(int x0, int y0) {
        return x0 >= 0 && y0 >= 0 && y0 < this.cells.length && x0 < this.cells[y0].length;
    }



    /**
     * This is called to propagate timestamps to adjacent cells.
     */
    private void propagateFill(int x0, int y0, int x, int y,
                               int cellTime) {
        // These bit values match the ones getEdgeFlags returns.
        final int WEST = 4;
        final int EAST = 8;
        final int NORTH = 1;
        final int SOUTH = 2;
        // x and y are only read by getEdgeFlags. After that call they are reused as the row index
        // of diagonal neighbours.
        int adjacentCellMask = this.getEdgeFlags(x0,y0,x,y);

        // Return, if no adjacent cells need to be filled.
        if (adjacentCellMask == 0)
            return;

        // All rows have the same length, so row 0 gives the column count.
        int maxX = this.cells[0].length;
        int maxY = this.cells.length;


        // Handle horizontal propagation. Note that we can propagate to
        // at most three adjacent cells in this case.
        // 1. Fill in adjacent cell(s) to the left.
        // 2. If computing adjacent cell did not move into a new column,
        //	 then also fill in diagonal cells mentioned in mask.
        int adj = -1;
        // A WEST flag with a column to its left fills that cell and any N or S diagonals, then
        // returns; getEdgeFlags never sets WEST and EAST together. In column 0 this part is
        // skipped and control falls to the vertical branches, so a NORTH|WEST vertex there still
        // fills the cell above.
        if ((adjacentCellMask & WEST) != 0) {
            adj = x0 - 1;
            if (adj >= 0) {
                if (this.cells[y0][adj] == Integer.MIN_VALUE) {
                    markCell(cellTime,adj,y0);
                }

                // At a corner, both the diagonal cell and the cell straight above are filled,
                // because three neighbours meet there.
                if ((adjacentCellMask & NORTH) != 0) {
                    y = y0 - 1;
                    if (y >= 0) {
                        if (this.cells[y][adj] == Integer.MIN_VALUE) {
                            markCell(cellTime,adj,y);
                        }
                        if (this.cells[y][x0] == Integer.MIN_VALUE) {
                            markCell(cellTime,x0,y);
                        }
                    }
                }
                if ((adjacentCellMask & SOUTH) != 0) {
                    y = y0 + 1;
                    if (y < maxY) {
                        if (this.cells[y][adj] == Integer.MIN_VALUE) {
                            markCell(cellTime,adj,y);
                        }
                        if (this.cells[y][x0] == Integer.MIN_VALUE) {
                            markCell(cellTime,x0,y);
                        }
                    }
                }
                return;
            }
        }

        // Handle To Right
        if ((adjacentCellMask & EAST) != 0) {
            adj = x0 + 1;
            // In the last column this part is skipped and control falls through to the vertical
            // branches, just as on the west side.
            if (adj < maxX) {
                if (this.cells[y0][adj] == Integer.MIN_VALUE) {
                    markCell(cellTime,adj,y0);
                }

                if ((adjacentCellMask & NORTH) != 0) {
                    y = y0 - 1;
                    if (y >= 0) {
                        if (this.cells[y][adj] == Integer.MIN_VALUE) {
                            markCell(cellTime,adj,y);
                        }
                        if (this.cells[y][x0] == Integer.MIN_VALUE) {
                            markCell(cellTime,x0,y);
                        }
                    }
                }
                if ((adjacentCellMask & SOUTH) != 0) {
                    y = y0 + 1;
                    if (y < maxY) {
                        if (this.cells[y][adj] == Integer.MIN_VALUE) {
                            markCell(cellTime,adj,y);
                        }
                        if (this.cells[y][x0] == Integer.MIN_VALUE) {
                            markCell(cellTime,x0,y);
                        }
                    }
                }
                return;
            }
        }

        // Handle vertical propagation, if no cells propagated to sides.

        // To North
        if ((adjacentCellMask & NORTH) != 0) {
            // This is reached only when neither side branch returned, for example with a pure
            // NORTH mask or a side flag at the page border.
            adj = y0 - 1;
            if (adj >= 0) {
                if (this.cells[adj][x0] == Integer.MIN_VALUE) {
                    markCell(cellTime,x0,adj);
                }
            }
            return;
        }
        // To South
        if ((adjacentCellMask & SOUTH) != 0) {
            adj = y0 + 1;
            if (adj < maxY) {
                if (this.cells[adj][x0] == Integer.MIN_VALUE) {
                    markCell(cellTime,x0,adj);
                }
            }
            return;
        }
    }

    /**
     * Keeps the region bitmap and the array in step and flags the grid for the next store. Every
     * caller checks that the cell is empty first, so a stored time is never overwritten.
     */
    private void markCell(int cellTime,int cellX, int cellY)
    {
        this.regions.setBitmapRegionCellState(this.region,cellX, cellY, true);
        this.cells[cellY][cellX] = cellTime;
        this.dirty = true;
    }

    /**
     * Return bitmask of cells (eg NORTH,SOUTH,EAST,WEST) to fill
     * in => propagate cellTime to each of those cells. Returns 0 if
     * the point lies in the center of the cell.
     */
    public int getEdgeFlags(int x0, int y0, int x, int y) {
        // The cell layout here is the fixed 60x80 one used by newly created grids, not the
        // cellWidth and cellHeight fields. With a 12-unit margin, the centre box is 36 wide and 56
        // tall, and a vertex inside it spills nowhere.
        final int GRID_WIDTH = 60;
        final int GRID_HEIGHT = 80;
        // Pixels intended to be in center of grid cell.
        final int CONFIDENCE_X = 12;
        final int CONFIDENCE_Y = 12;
        final int CONFIDENCE_WIDTH = GRID_WIDTH - CONFIDENCE_X * 2;
        final int CONFIDENCE_HEIGHT = GRID_HEIGHT - CONFIDENCE_Y * 2;
        final int NORTH = 1;
        final int SOUTH = 2;
        final int WEST = 4;
        final int EAST = 8;

        // x0 and y0 are cell indices, and x1,y1 is that cell's top-left corner in page units.
        final int x1 = x0 * GRID_WIDTH;
        final int y1 = y0 * GRID_HEIGHT;
        Rectangle cellCenter = new Rectangle(x1 + CONFIDENCE_X, 
            y1 + CONFIDENCE_Y, 
            CONFIDENCE_WIDTH, CONFIDENCE_HEIGHT);
        if (cellCenter.contains(x,y)) {
            return 0;	// Vertex located near center of this cell.
        }

        // Set adjacent (may be diagonal) cell based on x,y.
        int adjacentCellMask = 0;
        final int CONFIDENCE_WIDTH4 = CONFIDENCE_X;
        final int CONFIDENCE_HEIGHT4 = CONFIDENCE_Y;
        // x4 and y4 split the cell into quadrants at 30 and 40 units. Each quadrant first tests
        // its 12x12 corner box, which gives two flags (a diagonal), then a strip or band that
        // chooses a single flag.
        final int x4 = x1 + GRID_WIDTH / 2;
        final int y4 = y1 + GRID_HEIGHT / 2;
        if (x < x4) {
            // West
            if (y < y4) {
                // Also NORTH

                // Compute conditionally, as an optimization.
                cellCenter.setXY(0,x1,y1);
                cellCenter.setWidth(CONFIDENCE_WIDTH4);
                cellCenter.setHeight(CONFIDENCE_HEIGHT4);
                adjacentCellMask = NORTH;
                // Examples in cell (0,0): (5,5) lies in the corner box and gives NORTH|WEST.
                // (5,30) misses the box but lies in the 12-wide left strip and gives WEST. (20,5)
                // misses both and keeps NORTH.
                if (cellCenter.contains(x,y)) {
                    adjacentCellMask |= WEST;
                } else {
                    cellCenter.setHeight(GRID_HEIGHT);
                    if (cellCenter.contains(x,y)) {
                        adjacentCellMask = WEST;
                    }
                }
            } else {
                // Also SOUTH
                cellCenter.setXY(0,x1,y1 + GRID_HEIGHT - CONFIDENCE_HEIGHT4);
                cellCenter.setWidth(CONFIDENCE_WIDTH4);
                cellCenter.setHeight(CONFIDENCE_HEIGHT4);
                adjacentCellMask = SOUTH;
                if (cellCenter.contains(x,y)) {
                    adjacentCellMask |= WEST;			// overlap
                } else {
                    // Widening the box gives the 12-tall band along the bottom of the cell. A
                    // point outside that band must be in the left strip, so WEST replaces SOUTH.
                    cellCenter.setWidth(GRID_WIDTH);
                    if (!cellCenter.contains(x,y)) {
                        adjacentCellMask = WEST;
                    }
                }
            }
        } else {
            // East
            if (y < y4) {
                // Also NORTH

                // Compute conditionally, as an optimization.
                cellCenter.setXY(0,x1 + GRID_WIDTH - CONFIDENCE_WIDTH4,y1);
                cellCenter.setWidth(CONFIDENCE_WIDTH4);
                cellCenter.setHeight(CONFIDENCE_HEIGHT4);
                adjacentCellMask = NORTH;
                if (cellCenter.contains(x,y)) {
                    adjacentCellMask |= EAST;
                } else {
                    cellCenter.setHeight(GRID_HEIGHT);
                    if (cellCenter.contains(x,y)) {
                        adjacentCellMask = EAST;
                    }
                }
            } else {
                // Also SOUTH

                cellCenter.setXY(0,x1 + GRID_WIDTH - CONFIDENCE_WIDTH4,
                    y1 + GRID_HEIGHT - CONFIDENCE_HEIGHT4);
                cellCenter.setWidth(CONFIDENCE_WIDTH4);
                cellCenter.setHeight(CONFIDENCE_HEIGHT4);
                adjacentCellMask = SOUTH;
                if (cellCenter.contains(x,y)) {
                    adjacentCellMask |= EAST;			// overlap
                } else {
                    // The box becomes the right half of the bottom band, from x4 to the cell's
                    // right edge. Points outside it lie in the right strip and get EAST.
                    cellCenter.setX(x4);
                    cellCenter.setWidth(GRID_WIDTH / 2);
                    if (!cellCenter.contains(x,y)) {
                        adjacentCellMask = EAST;
                    }
                }
            }
        }
        return adjacentCellMask;
    }

    protected void writeData(DataOutputStream ds, byte version) throws IOException
    {
        // The magic value and the version come before the body, and readData rejects files where
        // either differs. Any version other than 1 or 2 writes only this header.
        ds.writeShort(52753);
        ds.writeByte(version);
        if (version == 1 ||
            version == 2)
            writeGrid(ds);
    }

    private void writeGrid(DataOutputStream ds) {
        try{
        logInfo("store_0_1","[GRID-OUT]: store_0_1");
        // The body layout is: subtype byte 0, page address (long), width and height (int), cell
        // width and height (short), baseTime (long), cellTime (short), then every cell row by row
        // as a big-endian int. The shorts are read back unsigned, so those fields round-trip only
        // for values 0..65535.
        ds.writeByte(0);
        ds.writeLong(this.pageInstance.getPageAddress());
        ds.writeInt(this.width);
        ds.writeInt(this.height);
        ds.writeShort(this.cellWidth);
        ds.writeShort(this.cellHeight);
        ds.writeLong(this.baseTime);
        ds.writeShort(this.cellTime);
        // The buffer holds exactly nine rows (columns x 4 bytes x 9). Example: 10 columns give 360
        // bytes, written out after rows 9, 18 and so on.
        byte[] buf = new byte[this.cells[0].length * Integer.SIZE/8 * 9];
        int bufPos = 0;

        for (int y=0;y < this.cells.length;y++)
            {
                int resolution = this.cells[y].length;
                for (int x=0;x<resolution;x++)
                    {
                        int cell = this.cells[y][x];
                        buf[bufPos++] = (byte)((cell >> 24) & 0xff);
                        buf[bufPos++] = (byte)((cell >> 16) & 0xff);
                        buf[bufPos++] = (byte)((cell >> 8) & 0xff);
                        buf[bufPos++] = (byte)((cell) & 0xff);
                    }
                // Flush the buffer once it is full
                if (bufPos == buf.length){
                    ds.write(buf,0,buf.length);
                    bufPos = 0;
                }
            }
        // Writes the rows left after the last full block. When the row count is a multiple of
        // nine, this writes zero bytes.
        if (bufPos < buf.length)
            ds.write(buf,0,bufPos);
        }
        catch (Throwable ex)
        {
            // Checked IOExceptions from the stream leave unchanged through sneakyThrow and reach
            // the catch in store.
            throw sneakyThrow(ex);
        }
    }

    protected void readData(DataInputStream ds)
        {
            try
        {
        // Uses the same magic and version values as writeData. Anything else raises an
        // IOException, which load logs and rethrows.
        int magic = ds.readUnsignedShort();
            if (magic != 52753) {
         throw new IOException("Invalid grid magic " + magic);
        }
        byte version = ds.readByte();

        if (version == 1 ||
            version == 2)
        {
            // Proper file version
            readGrid(ds);
        }
	else
        {
        throw new IOException("Unsupported version " + version);
        }
        }
        catch(Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }

    private void readGrid(DataInputStream ds) {
        try {
        // The subtype byte is read and ignored.
        ds.readByte(); // format subtype
        long pa = ds.readLong();
        int w = ds.readInt();
        int h = ds.readInt();
        // A file for a different page address, or one with negative sizes, is rejected before
        // anything is allocated.
        if (pa != this.pageInstance.getPageAddress()
                || w < 0 || h < 0) {
            Log.warn("Grid data on disk incorrect");
            throw new IOException("Invalid stream");
        }
        int cw = ds.readUnsignedShort();
        int ch = ds.readUnsignedShort();
        long baseTime = ds.readLong();
        // cellTime is set from the file before initDimensions runs. baseTime is a local here, and
        // initDimensions copies it into the field.
        this.cellTime = ds.readUnsignedShort();

        initDimensions(baseTime,w,h,cw,ch);
        // Reading mirrors the nine-row blocks of writeGrid. readNBytes blocks until the buffer is
        // full or the stream ends.
        byte[] buf = new byte[this.cells[0].length * Integer.SIZE/8 * 9];
        int bufPos = 0;

        // A block is read until it is full or the stream ends; the last block may be shorter.
        ds.readNBytes(buf,0,buf.length);
        for (int y=0;y < this.cells.length;y++)
            {
                int resolution = this.cells[y].length;
                for (int x=0;x<resolution;x++)
                    {
                        // The int cast sign-extends each byte, so every shifted term is masked to
                        // its own byte before the terms are OR-ed; & binds tighter than |.
                        // Example: bytes 00 00 01 2C decode to 300.
                        this.cells[y][x] = ((int)buf[bufPos++] << 24) & 0xff000000 |
                            ((int)buf[bufPos++] << 16) & 0x00ff0000 |
                            ((int)buf[bufPos++] << 8 ) & 0x0000ff00 |
                            ((int)buf[bufPos++] << 0) & 0x000000ff;
                        // Setting dirty makes the next store rewrite the file using the current
                        // empty marker.
                        if (this.cells[y][x] == -1) // Backward compatability for old format
                            {
                                this.cells[y][x] = Integer.MIN_VALUE;
                                this.dirty = true;
                            }
                    }
                // Refill the buffer once it is used up
                if (bufPos == buf.length){
                    // The refill happens after every ninth row, matching the flush points in
                    // writeGrid.
                    ds.readNBytes(buf,0,buf.length);
                    bufPos = 0;
                }
            }

        }
        catch(Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }

    private void initDimensions(long baseTime,
                                int w,
                                int h,
                                int cw,
                                int ch){
        this.baseTime = baseTime;
        this.width = w;
        this.height = h;
        this.cellWidth = cw;
        this.cellHeight = ch;
        // Cell counts round up, so partial cells at the right and bottom edges exist. Example:
        // w=610 with cw=60 gives (610+59)/60 = 11 columns. The new array is zero-filled, and
        // callers either set every cell to the empty marker or overwrite each cell from the
        // stream.
        this.cells = new int[(h+ch-1)/ch][(w+cw-1)/cw];
    }

    /**
     * Rethrows the given exception without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the cast is never checked and the original exception, checked or
        // not, is thrown unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(ex).
        throw (T) thrown;
    }
}
