/*
 * Feeds TutorialScreen.evaluateInput the coins of the five levels of each of four groups, plus a
 * coin total. It then checks which trophy flags are set, what the two pending slots hold and the
 * board step. Each test starts from a reset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class TrophyRulesTest {
    private static final int[] NONE = { 0, 0, 0, 0, 0 };
    /**
     * The tests read this after each call, so they rely on getFlags returning the live array.
     */
    private final boolean[] flags = TutorialScreen.getFlags();

    @Before
    public void newGame() {
        TutorialScreen.saveStateWithReset(new DataReader(), true, true);
    }

    @Test
    public void aRowOfCoinsEarnsTheTrophyOfItsKind() {
        TutorialScreen.evaluateInput(new int[] { 1, 2, 1, 2, 1 }, NONE, NONE, NONE, 7);
        assertTrue("coins on every level of the group", flags[7]);
        assertFalse(flags[8]);
        // The pending slots hold up to two trophies, with -1 marking an empty slot.
        assertArrayEquals(new int[] { TutorialScreen.slotIds[7], -1 }, TutorialScreen.getPendingSlots());

        // Coins of 3 to 5 set flag 8, and the total of 19 also passes ten coins, whose trophy
        // takes the first slot.
        TutorialScreen.evaluateInput(new int[] { 3, 4, 5, 3, 4 }, NONE, NONE, NONE, 19);
        assertTrue("three coins or more on each", flags[8]);
        assertEquals(TutorialScreen.slotIds[8], TutorialScreen.getPendingSlots()[1]);
        assertEquals("with the ten coins trophy first", TutorialScreen.slotIds[4], TutorialScreen.getPendingSlots()[0]);

        TutorialScreen.evaluateInput(NONE, new int[] { 5, 5, 5, 5, 5 }, NONE, NONE, 44);
        // Fives in group 2 set flags 10 to 12 but not flag 9.
        assertTrue("five coins on each, in group 2", flags[12] && flags[11] && flags[10]);
        assertFalse(flags[9]);

        TutorialScreen.evaluateInput(NONE, NONE, new int[] { 5, 5, 0, 5, 5 }, NONE, 44);
        assertFalse("a level without coins breaks the row", flags[13] || flags[14] || flags[15]);
    }

    @Test
    public void coinCountsEarnTheirTrophiesOnce() {
        // Totals of 9, 30 and 50 step through the coin-count flags: 30 sets flags 4 and 5 at once,
        // and only the higher one is queued.
        TutorialScreen.evaluateInput(NONE, NONE, NONE, NONE, 9);
        assertFalse(flags[4]);
        TutorialScreen.evaluateInput(NONE, NONE, NONE, NONE, 30);
        assertTrue(flags[4] && flags[5]);
        assertFalse(flags[6]);
        assertEquals("the highest reached", TutorialScreen.slotIds[5], TutorialScreen.getPendingSlots()[0]);
        assertEquals(4, TutorialScreen.step);
        TutorialScreen.evaluateInput(NONE, NONE, NONE, NONE, 30);
        assertArrayEquals("nothing new", new int[] { -1, -1 }, TutorialScreen.getPendingSlots());
        TutorialScreen.evaluateInput(NONE, NONE, NONE, NONE, 50);
        assertTrue(flags[6]);
    }

    @Test
    public void rowsInAllFourGroupsEarnTheCombinedTrophy() {
        int[] low = { 1, 1, 2, 2, 1 };
        TutorialScreen.evaluateInput(low, low, low, NONE, 20);
        assertFalse(flags[19]);
        // Rows of low coins in three groups leave flag 19 clear; rows in all four groups set it.
        TutorialScreen.evaluateInput(low, low, low, low, 20);
        assertTrue(flags[19]);
        assertFalse(flags[20]);
        assertEquals(TutorialScreen.slotIds[19], TutorialScreen.getPendingSlots()[1]);
        assertEquals(11, TutorialScreen.step);
    }
}
