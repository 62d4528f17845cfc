/* Stand-in for the pen runtime's application API (no registry serves it). */
package com.belravan.ralvorio;

import com.belravan.geom.Rectangle;
import com.belravan.geom.Shape;

import java.util.Vector;

/**
 * The regions of one page: the printed controls, the same on every page, and the bitmap regions
 * the application adds.
 */
public class RegionCollection {
    /** Area id, x, y, width, height of each printed control, below the writing area. */
    private static final int[][] CONTROLS = {
        { 2, 0, 4600, 200, 200 }, { 3, 200, 4600, 200, 200 }, { 4, 400, 4600, 200, 200 },
        { 5, 600, 4600, 200, 200 }, { 7, 800, 4600, 200, 200 }, { 8, 1000, 4600, 200, 200 },
        { 9, 1200, 4600, 200, 200 }, { 10, 1400, 4600, 200, 200 }, { 11, 1600, 4600, 200, 200 },
        { 14, 1800, 4600, 200, 200 }, { 15, 2000, 4600, 200, 200 }, { 17, 2200, 4600, 200, 200 },
        { 18, 2400, 4600, 200, 200 }, { 6, 0, 4800, 4000, 200 },
    };
    private static final Region OPEN_PAPER = new Region(0, false, false);

    private final Vector regions = new Vector();
    private final Vector shapes = new Vector();
    private final Vector cells = new Vector();

    public RegionCollection() {
        for (int i = 0; i < CONTROLS.length; i++) {
            int[] c = CONTROLS[i];
            add(new Region(c[0], false, false), new Rectangle(c[1], c[2], c[3], c[4]), null);
        }
    }

    private void add(Region region, Rectangle shape, int[] bitmap) {
        regions.addElement(region);
        shapes.addElement(shape);
        cells.addElement(bitmap);
    }

    public Shape getShape(Region region) {
        int i = regions.indexOf(region);
        return i < 0 ? null : (Shape) shapes.elementAt(i);
    }

    public Region getFirstRegion(int areaId) {
        for (int i = 0; i < regions.size(); i++) {
            if (((Region) regions.elementAt(i)).getAreaId() == areaId) {
                return (Region) regions.elementAt(i);
            }
        }
        return null;
    }

    /** Adds a region made of cells; each cell is off until set. */
    public Region addBitmapRegion(Rectangle shape, Region region, int cellWidth, int cellHeight) {
        int columns = (shape.getWidth() + cellWidth - 1) / cellWidth;
        int rows = (shape.getHeight() + cellHeight - 1) / cellHeight;
        int[] bitmap = new int[3 + columns * rows];
        bitmap[0] = cellWidth;
        bitmap[1] = cellHeight;
        bitmap[2] = columns;
        add(region, shape, bitmap);
        return region;
    }

    public void setBitmapRegionCellState(Region region, int x, int y, boolean on) {
        int[] bitmap = (int[]) cells.elementAt(regions.indexOf(region));
        bitmap[3 + y * bitmap[2] + x] = on ? 1 : 0;
    }

    /** The control under the point, else a bitmap region whose cell there is set, else open paper. */
    public Region regionAt(int x, int y) {
        for (int i = 0; i < regions.size(); i++) {
            Rectangle r = (Rectangle) shapes.elementAt(i);
            int[] bitmap = (int[]) cells.elementAt(i);
            if (bitmap == null && r.contains(x, y)) {
                return (Region) regions.elementAt(i);
            }
        }
        for (int i = 0; i < regions.size(); i++) {
            Rectangle r = (Rectangle) shapes.elementAt(i);
            int[] bitmap = (int[]) cells.elementAt(i);
            if (bitmap != null && r.contains(x, y)) {
                int cx = (x - r.getX()) / bitmap[0];
                int cy = (y - r.getY()) / bitmap[1];
                if (bitmap[3 + cy * bitmap[2] + cx] != 0) {
                    return (Region) regions.elementAt(i);
                }
            }
        }
        return OPEN_PAPER;
    }
}
