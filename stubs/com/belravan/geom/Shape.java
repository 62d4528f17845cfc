/* Stand-in for the pen runtime's geometry API (no registry serves it). */
package com.belravan.geom;

/** A list of vertices; a Rectangle keeps its top-left corner as vertex 0. */
public class Shape {
    protected int[] xs;
    protected int[] ys;

    protected Shape(int[] xs, int[] ys) {
        this.xs = xs;
        this.ys = ys;
    }

    public int getNumberOfVertices() {
        return xs.length;
    }

    public int getX(int i) {
        return xs[i];
    }

    public int getY(int i) {
        return ys[i];
    }

    public void setXY(int i, int x, int y) {
        xs[i] = x;
        ys[i] = y;
    }

    public static Rectangle getUnion(Rectangle a, Rectangle b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        int x = Math.min(a.getX(), b.getX());
        int y = Math.min(a.getY(), b.getY());
        int r = Math.max(a.getX() + a.getWidth(), b.getX() + b.getWidth());
        int bt = Math.max(a.getY() + a.getHeight(), b.getY() + b.getHeight());
        return new Rectangle(x, y, r - x, bt - y);
    }
}
