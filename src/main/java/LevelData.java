/**
 * The level tables. The map's 20 levels come in four groups of five; each group lists,
 * step by step, the type of the level the step belongs to (1 to 5), so that a run of
 * one type is one level and its length the level's steps (99 steps in all).
 * The challenge modes play levels 1-36 by ranges, each with a target.
 */
public final class LevelData {
    public static final int[] groupOneValues = { 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5 };
    public static final int[] groupTwoValues = { 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 5, 5, 5, 5, 5, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4 };
    public static final int[] groupThreeValues = { 4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 1, 1, 1, 1, 1, 5, 5, 5, 5, 5, 2, 2, 2, 2, 2 };
    public static final int[] groupFourValues = { 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 2, 2, 2, 2, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3 };

    /** The par of each of the 99 steps (3 to 7 tries). */
    public static final int[] stepValues = { 3, 6, 4, 7, 5, 3, 6, 4, 7, 5, 3, 6, 4, 7, 5, 3, 6, 4, 7, 5, 3, 6, 4, 7, 5, 3, 6, 4, 7, 5, 3, 6, 4, 7, 5, 3, 6, 4, 7, 5, 3, 6, 4, 7, 5, 3, 6, 4, 7, 5, 3, 6, 4, 7, 5, 3, 6, 4, 7, 5, 3, 6, 4, 7, 5, 3, 6, 4, 7, 5, 3, 6, 4, 7, 5, 3, 6, 4, 7, 5, 3, 6, 4, 7, 5, 3, 6, 4, 7, 5, 3, 6, 4, 7, 5, 3, 6, 4, 7 };

    /** The hits each challenge level asks for. */
    public static final int[] targets = { 4, 9, 5, 10, 6, 11, 7, 12, 8, 4, 9, 5, 10, 6, 11, 7, 12, 8, 4, 9, 5, 10, 6, 11, 7, 12, 8, 4, 9, 5, 10, 6, 11, 7, 12, 8 };

    public static final int[] modeRange0 = { 1, 12 };
    public static final int[] modeRange1 = { 13, 24 };
    public static final int[] modeRange2 = { 25, 36 };

    public static final int[] iconRange1 = { 1, 9 };
    public static final int[] iconRange2 = { 10, 18 };
    public static final int[] iconRange3 = { 19, 27 };
    public static final int[] iconRange4 = { 28, 36 };
}
