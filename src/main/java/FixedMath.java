/**
 * Fixed-point arithmetic utilities for int math.
 * Uses 12 fractional bits (Q12 format).
 */
public final class FixedMath
{
	public static final int divide(int a, int b)
	{
		return (int)(((long)a << 12) / b);
	}

	public static final int multiply(int a, int b)
	{
		return (int)((long)a * b >> 12);
	}
}
