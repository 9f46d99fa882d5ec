/**
 * Rectangle given by its four edges plus one extra value.
 */
public final class Rect
{
    int left;
    int top;
    int right;
    int bottom;
    int flags;
    public Rect(int l, int t, int r, int b, int f)
    {
        left = l;
        top = t;
        right = r;
        bottom = b;
        flags = f;
    }
}
