/*
 * Axis-aligned rectangle, returned by getHitbox for sprite overlap tests.
 */
package unnamed;

public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.height = 0;
    }

    public final boolean intersects(Rect rect) {
        boolean result = false;
        int right = x + width;
        int bottom = y + height;
        int otherRight = rect.x + rect.width;
        int otherBottom = rect.y + rect.height;
        // Edges are inclusive: (0,0,10,10) and (10,0,5,5) touch at x 10 and count as intersecting.
        if (right >= rect.x && x <= otherRight && bottom >= rect.y && y <= otherBottom) {
            result = true;
        }
        return result;
    }


    public final String toString() {
        return new StringBuffer().append("[").append(this.x).append(",").append(this.y).append(",").append(this.width).append(",").append(this.height).append("]").toString();
    }
}
