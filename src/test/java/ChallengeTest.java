/*
 * Plays challenge mode 0 through the menus by key presses. It checks that the first two batches
 * share no level, that the third batch clears the mode, and that the trophy shown after it gives
 * way to a fresh pool.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeTest {
    private static int[] batch() throws Exception {
        return (int[]) Phone.field(null, LevelMenu.class, "levelOrder0");
    }

    private static void playBatch() throws Exception {
        // The left soft key starts the batch. Each level is played with the keys
        // Phone.playChallengeLevel derives from the level number, up to its target, and 5 leaves
        // the finished batch.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(AppController.PLAY, Phone.node());
        for (int i = 0; i < LevelMenu.getLevelCount(); i++) {
            Phone.playChallengeLevel();
        }
        Phone.type("5");
        assertEquals("the batch's message", AppController.MESSAGE, Phone.node());
    }

    @Test
    public void playsTheBatchesOfAModeUntilItsPoolIsDone() throws Exception {
        Phone.start();
        Phone.type("885");
        Phone.type("5");
        assertEquals(AppController.CHALLENGE, Phone.node());
        assertEquals(0, LevelMenu.getMode());
        int[] first = batch();

        playBatch();
        Phone.type("5");
        assertEquals(AppController.CHALLENGE, Phone.node());
        assertEquals("levels played", 4, LevelMenu.getSelectedCount());
        assertEquals("times the mode was cleared", 0, LevelMenu.getCompleted());
        int[] second = batch();
        for (int i = 0; i < first.length; i++) {
            for (int j = 0; j < second.length; j++) {
                assertTrue("a level comes once in a pool", first[i] != second[j]);
            }
        }

        playBatch();
        Phone.type("5");
        // In the third batch, clearing the mode sets the pending trophy key to slot 22, which is
        // shown after the batch's message.
        playBatch();
        assertEquals(1, LevelMenu.getCompleted());
        assertEquals("the mode's trophy", TutorialScreen.slotIds[22], TutorialScreen.getPendingKey());
        Phone.type("5");
        assertEquals("the trophy's message", AppController.MESSAGE, Phone.node());
        assertTrue(TutorialScreen.getFlags()[22]);
        Phone.type("5");
        assertEquals(AppController.CHALLENGE, Phone.node());
        assertEquals("a new pool", 0, LevelMenu.getSelectedCount());
        assertFalse(TutorialScreen.getPendingKey() > 0);
    }
}
