/*
 * Mutable integer point with copying, coordinate equality and Manhattan distance.
 */
package unnamed;

public final class Point {
    public int x;
    public int y;

    public Point() {
        this.x = 0;
        this.y = 0;
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Point(Point p) {
        this.x = p.x;
        this.y = p.y;
    }

    public final Point copy() {
        return new Point(this.x, this.y);
    }

    /**
     * Takes a Point, so it overloads rather than overrides Object.equals.
     */
    public final boolean equals(Point p) {
        return this.x == p.x && this.y == p.y;
    }

    /**
     * Sum of the axis gaps: (1, 2) and (4, 0) give 3 + 2 = 5.
     */
    public static int manhattanDistance(Point p1, Point p2) {
        return Math.abs(p1.x - p2.x) + Math.abs(p1.y - p2.y);
    }
}
