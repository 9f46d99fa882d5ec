/*
 * Checks LevelMenu's challenge rules without the menus. A helper writes a saved state with a
 * chosen batch and pool, loads it, and reads the private order arrays back through Phone.field
 * after each shuffleOrder. One test follows a pool from its first draw to its refill; the other
 * pins the edges of the icon ranges. The first test needs Phone.start, because configure takes its
 * controller from the running scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ChallengeRulesTest {
    /** Mode 0 with a batch and a pool of levels left to draw from. */
    private static void state(int[] batch, int[] pool) {
        // The state written is six zero ints, then four false booleans, then six int arrays, each
        // preceded by its length. The batch is the first array and the pool the fourth; the others
        // hold a single 0.
        DataReader out = new DataReader();
        for (int i = 0; i < 6; i++) {
            out.writeInt(0);
        }
        for (int i = 0; i < 4; i++) {
            out.writeBoolean(false);
        }
        int[][] orders = { batch, { 0 }, { 0 }, pool, { 0 }, { 0 } };
        for (int[] order : orders) {
            out.writeInt(order.length);
            for (int level : order) {
                out.writeInt(level);
            }
        }
        byte[] bytes = out.toByteArray();
        LevelMenu.load(DataReader.open(bytes, 0, bytes.length));
        LevelMenu.selectMode0();
    }

    private static int[] order(String name) throws Exception {
        return (int[]) Phone.field(null, LevelMenu.class, name);
    }

    private static void assertDrawn(int[] batch, int[] pool, int[] before) {
        // Equal totals, plus each starting level found exactly once, mean that batch and pool
        // together hold the starting levels with none lost or repeated.
        assertEquals(before.length, batch.length + pool.length);
        for (int level : before) {
            int found = 0;
            for (int drawn : batch) {
                found += drawn == level ? 1 : 0;
            }
            for (int left : pool) {
                found += left == level ? 1 : 0;
            }
            assertEquals("level " + level + " once, in the batch or the pool", 1, found);
        }
    }

    @Test
    public void batchesAreDrawnFromThePoolUntilItIsUsedUpAndRefilled() throws Exception {
        Phone.start();
        LevelMenu.configure(0, 7, null, null, (AppController) Phone.field(Phone.field(Phone.game, DCChallenge.class, "currentScene"), DialogPlayer.class, "engine"));
        int[] pool = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
        state(new int[] { 0 }, pool);
        // With twelve levels in the pool and a batch of {0}, four are drawn and eight stay in the
        // pool.
        LevelMenu.shuffleOrder();
        assertEquals(4, order("levelOrder0").length);
        assertDrawn(order("levelOrder0"), order("pendingOrder0"), pool);

        int[] five = { 3, 5, 7, 9, 11 };
        state(new int[] { 1 }, five);
        LevelMenu.shuffleOrder();
        assertEquals("three of five, two left", 2, order("pendingOrder0").length);
        assertDrawn(order("levelOrder0"), order("pendingOrder0"), five);

        // Drawing the last two leaves pendingOrder0 and levelOrder0 as the same array, with no
        // clear counted yet.
        LevelMenu.shuffleOrder();
        assertSame("the last levels of the pool are the last batch", order("pendingOrder0"), order("levelOrder0"));
        assertFalse(LevelMenu.isMoveMade());

        // One more draw counts one clear of the mode and refills from all twelve levels.
        LevelMenu.shuffleOrder();
        assertEquals("the mode is cleared once", 1, LevelMenu.getCompleted());
        assertEquals(12, order("levelOrder0").length + order("pendingOrder0").length);
        assertDrawn(order("levelOrder0"), order("pendingOrder0"), pool);
    }

    @Test
    public void iconTypesFollowTheLevelRanges() {
        // Edge values: 0 and 37 give 0, 1 and 9 give 1, 10 gives 2, 27 gives 3, and 28 and 36 give
        // 4.
        assertEquals(0, LevelMenu.getIconType(0));
        assertEquals(1, LevelMenu.getIconType(1));
        assertEquals(1, LevelMenu.getIconType(9));
        assertEquals(2, LevelMenu.getIconType(10));
        assertEquals(3, LevelMenu.getIconType(27));
        assertEquals(4, LevelMenu.getIconType(28));
        assertEquals(4, LevelMenu.getIconType(36));
        assertEquals(0, LevelMenu.getIconType(37));
    }
}
