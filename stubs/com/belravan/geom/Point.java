/* Stand-in for the pen runtime's geometry API (no registry serves it). */
package com.belravan.geom;

public class Point {
    private final int x;
    private final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public double getDistance(int px, int py) {
        return Math.sqrt((double) (px - x) * (px - x) + (double) (py - y) * (py - y));
    }

    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
