/* Stand-in for the pen runtime's application API (no registry serves it). */
package com.belravan.ralvorio;

/** An area of the page; area 0 is open paper. */
public class Region {
    private final int areaId;
    private final boolean bitmap;

    /** isTransient is the device's own; the stand-in keeps no use for it. */
    public Region(int areaId, boolean isTransient, boolean bitmap) {
        this.areaId = areaId;
        this.bitmap = bitmap;
    }

    public int getAreaId() {
        return areaId;
    }

    public boolean isBitmapRegion() {
        return bitmap;
    }

    public String toString() {
        return "Region[" + areaId + (bitmap ? ",bitmap]" : "]");
    }
}
