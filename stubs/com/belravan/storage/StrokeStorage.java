/* Stand-in for the pen runtime's storage API (no registry serves it). */
package com.belravan.storage;

import com.belravan.afp.PageInstance;
import com.belravan.geom.Point;
import com.belravan.geom.Rectangle;
import com.belravan.geom.Stroke;

import java.util.Hashtable;
import java.util.Vector;

/** The strokes written on each page, found by their start time, and where the pen last came down. */
public class StrokeStorage {
    private static final Hashtable strokes = new Hashtable();
    private static final Hashtable lastCoords = new Hashtable();
    private final PageInstance page;

    public StrokeStorage(PageInstance page) {
        this.page = page;
    }

    private static Long key(PageInstance page) {
        return Long.valueOf(page.getPageAddress());
    }

    /** The runtime stores each stroke before the listeners hear of it. */
    public static synchronized void store(PageInstance page, Stroke stroke) {
        Vector v = (Vector) strokes.get(key(page));
        if (v == null) {
            v = new Vector();
            strokes.put(key(page), v);
        }
        v.addElement(stroke);
    }

    /** The runtime records where the pen comes down before it sends the pen down. */
    public static synchronized void setLastCoord(PageInstance page, Point point) {
        lastCoords.put(key(page), point);
    }

    public Stroke getStroke(long time) {
        synchronized (StrokeStorage.class) {
            Vector v = (Vector) strokes.get(key(page));
            for (int i = v == null ? -1 : v.size() - 1; i >= 0; i--) {
                Stroke s = (Stroke) v.elementAt(i);
                if (s.getStartTime() == time) {
                    return s;
                }
            }
            return null;
        }
    }

    public Rectangle getStrokeBoundingBox(long time) {
        Stroke s = getStroke(time);
        return s == null ? null : s.getBoundingBox();
    }

    public Point getLastCoord() {
        synchronized (StrokeStorage.class) {
            return (Point) lastCoords.get(key(page));
        }
    }
}
