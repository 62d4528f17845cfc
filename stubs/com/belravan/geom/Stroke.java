/* Stand-in for the pen runtime's geometry API (no registry serves it). */
package com.belravan.geom;

/** A written stroke: its vertices, when it began and how long each vertex took. */
public class Stroke extends Shape {
    private final long startTime;
    private final int msPerVertex;

    public Stroke(long startTime, int[] xs, int[] ys, int msPerVertex) {
        super(xs, ys);
        this.startTime = startTime;
        this.msPerVertex = msPerVertex;
    }

    public long getStartTime() {
        return startTime;
    }

    /** The end time of this stroke when it starts at the given time. */
    public long getEndTime(long start) {
        return start + (long) (getNumberOfVertices() - 1) * msPerVertex;
    }

    /** The time of the given vertex when the stroke starts at the given time. */
    public long getRelativeCoordinateTime(long start, int vertex) {
        return start + (long) vertex * msPerVertex;
    }

    public Rectangle getBoundingBox() {
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
        for (int i = 0; i < xs.length; i++) {
            x0 = Math.min(x0, xs[i]);
            y0 = Math.min(y0, ys[i]);
            x1 = Math.max(x1, xs[i]);
            y1 = Math.max(y1, ys[i]);
        }
        return new Rectangle(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
    }
}
