/**
 * Integer sine/cosine lookup table.
 * Uses a 256-entry table covering one full cycle of a sine wave,
 * with linear interpolation between entries for intermediate angles.
 * Returns values scaled to 15-bit precision (range -32768 to +32768).
 */
public final class Trig
{
	public static final int sin(int angle)
	{
		if (sineTable == null)
		{
			sineTable = new int[256];
			int val1 = 0;
			int val2 = 32768;
			int index;
			for (index = 0; index < 64; ++index)
			{
				sineTable[index] = val1;
				val2 -= val1 * 804 >> 15;
				val1 += val2 * 804 >> 15;
			}
			sineTable[index++] = 32768;
			for (; index <= 128; ++index)
			{
				sineTable[index] = sineTable[64 - (index - 64)];
			}
			for (; index < 256; ++index)
			{
				sineTable[index] = -sineTable[index - 128];
			}
		}

		int frac = angle & 0xFF;
		int idx = angle >> 8;
		return (sineTable[idx + 1 & 0xFF] * frac + sineTable[idx & 0xFF] * (256 - frac)) >> 8;
	}

	public static final int cos(int angle)
	{
		return sin(angle + 16384);
	}

	private static int[] sineTable;
}
