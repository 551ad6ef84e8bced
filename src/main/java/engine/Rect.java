/*
 * Mutable axis-aligned rectangle with edge, center, overlap and intersection helpers; centers
 * round down through the shift.
 */
package engine;

public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int right() {
        return x + width;
    }

    public int bottom() {
        return y + height;
    }

    public int centerX() {
        return x + (width >> 1);
    }

    public int centerY() {
        return y + (height >> 1);
    }

    public boolean intersects(Rect other) {
        // Right and bottom edges are exclusive, so rectangles that only touch don't intersect.
        return x < other.right() && other.x < right() && y < other.bottom() && other.y < bottom();
    }

    /**
     * Without overlap, the size comes out zero or negative, e.g. x spans 0..10 and 20..30 give
     * width 10 - 20 = -10.
     */
    public Rect intersection(Rect other) {
        int left = Math.max(x, other.x);
        int top = Math.max(y, other.y);
        return new Rect(left, top, Math.min(right(), other.right()) - left, Math.min(bottom(), other.bottom()) - top);
    }
}
