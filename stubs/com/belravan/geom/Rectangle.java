/* Stand-in for the pen runtime's geometry API (no registry serves it). */
package com.belravan.geom;

/**
 * Keeps the top-left corner as Shape vertex 0 and the size in fields; contains excludes the right
 * and bottom edges.
 */
public class Rectangle extends Shape {
    private int width;
    private int height;

    public Rectangle(int x, int y, int width, int height) {
        super(new int[] { x }, new int[] { y });
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return xs[0];
    }

    public int getY() {
        return ys[0];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setX(int x) {
        xs[0] = x;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean contains(int x, int y) {
        return x >= getX() && y >= getY() && x < getX() + width && y < getY() + height;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Rectangle)) {
            return false;
        }
        Rectangle r = (Rectangle) o;
        return r.getX() == getX() && r.getY() == getY() && r.width == width && r.height == height;
    }

    public int hashCode() {
        return getX() * 31 + getY() * 17 + width * 7 + height;
    }

    public String toString() {
        return "[" + getX() + "," + getY() + " " + width + "x" + height + "]";
    }
}
