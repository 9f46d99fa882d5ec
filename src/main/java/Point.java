/**
 * 2D integer point.
 */
public final class Point
{
    public int x;
    public int y;

    /**
     * Starts at the origin.
     */
    Point()
    {
        x = 0;
        y = 0;
    }

    /**
     * Copies both coordinates; p must not be null.
     */
    Point(Point p)
    {
        x = p.x;
        y = p.y;
    }
}
