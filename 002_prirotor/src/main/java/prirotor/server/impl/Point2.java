/*
 * An immutable pair of doubles; minus returns a new point holding the componentwise difference, so
 * (3, 5) minus (1, 2) is (2, 3).
 */
package prirotor.server.impl;

public final class Point2
{
    public final double x, y;

    public Point2(final double x, final double y)
    {
        this.x = x;
        this.y = y;
    }

    @Override
    public final String toString()
    {
        return "{x: " + x + ", y: " + y + "}";
    }

    public final Point2 minus(final Point2 other)
    {
        return new Point2(this.x - other.x, this.y - other.y);
    }
}
