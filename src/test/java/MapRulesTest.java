/*
 * Drives LevelScreen's grading and unlocking, and Track, directly. Fields are set by reflection
 * and the clock counters are filled in before computeResult, so each assertion is one worked case
 * of the coin rules. The Track test lays out twenty items and crosses both ends with keys 6 and 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapRulesTest {
    /** The coins of one step of a level of the given type, from the level's counters. */
    private static int step(int type, int tries, int par, int streak, int timeBonus) throws Exception {
        Assets.initialize();
        Phone.set(LevelScreen.class, "currentType", type);
        Phone.set(LevelScreen.class, "stepLength", 5);
        LevelScreen.beginStep();
        Clock clock = Assets.getClock();
        clock.livesLeft = tries;
        clock.maxLives = par;
        clock.streak = streak;
        clock.timeBonus = timeBonus;
        LevelScreen.computeResult();
        return LevelScreen.getLastResult();
    }

    @Test
    public void eachLevelTypeGradesAStepByItsOwnCounter() throws Exception {
        // Type 1 goes by tries: 1, 3 and 6 tries give 5, 3 and 0 coins.
        assertEquals(5, step(1, 1, 0, 0, 0));
        assertEquals(3, step(1, 3, 0, 0, 0));
        assertEquals(0, step(1, 6, 0, 0, 0));
        // Type 2 goes by the run of hits: runs of 0, 12 and 40 give 0, 2 and 5.
        assertEquals(0, step(2, 1, 0, 0, 0));
        assertEquals(2, step(2, 1, 0, 12, 0));
        assertEquals(5, step(2, 1, 0, 40, 0));
        // Type 3 pays 5 for a first try and 0 for two tries.
        assertEquals(5, step(3, 1, 0, 0, 0));
        assertEquals(0, step(3, 2, 0, 0, 0));
        // Type 4 goes by the time bonus: 14, 9 and 5 give 5, 2 and 0.
        assertEquals(5, step(4, 1, 0, 0, 14));
        assertEquals(2, step(4, 1, 0, 0, 9));
        assertEquals(0, step(4, 1, 0, 0, 5));
        // Type 5 weighs tries against a par of 4: 4 tries give 1, 2 give 4, and 5 give 0.
        assertEquals(1, step(5, 4, 4, 0, 0));
        assertEquals(4, step(5, 2, 4, 0, 0));
        assertEquals(0, step(5, 5, 4, 0, 0));
    }

    /** The coins of a level of two steps: the first with some tries, the last with others. */
    private static int twoSteps(int type, int firstTries, int lastTries, int timeGrade) throws Exception {
        step(type, firstTries, 0, 0, 0);
        // Making currentStep equal stepLength makes the next computeResult the last step's, and
        // getResultValue reads that level total.
        Phone.set(LevelScreen.class, "currentStep", 2);
        Phone.set(LevelScreen.class, "stepLength", 2);
        Assets.getClock().livesLeft = lastTries;
        Assets.getClock().totalTime = timeGrade;
        LevelScreen.computeResult();
        return LevelScreen.getResultValue();
    }

    @Test
    public void theLastStepGivesTheRoundedAverageOrTheTimeGrade() throws Exception {
        assertEquals("(5 + 3) / 2", 4, twoSteps(1, 1, 3, 0));
        // Half rounds up, so steps of 5 and 4 give 5. With 6 tries and then 5, the level earns 0.
        assertEquals("(5 + 4) / 2 rounds up", 5, twoSteps(1, 1, 2, 0));
        assertEquals("under one coin", 0, twoSteps(1, 6, 5, 0));
        // Type 3 with one try in each step would give 5 and 5, but the result is the time grade of
        // 3.
        assertEquals("the time grade", 3, twoSteps(3, 1, 1, 3));
    }

    private static void coins(int coins) {
        DataReader state = LevelScreen.initState(new DataReader());
        byte[] bytes = state.toByteArray();
        // Byte 15 lies in the fourth four-byte value, the coin count that Phone.map reads at index
        // 3.
        bytes[15] = (byte) coins;
        LevelScreen.readState(DataReader.open(bytes, 0, bytes.length));
    }

    @Test
    public void groupsOpenAtTenThirtyAndFiftyCoins() {
        coins(9);
        assertFalse(LevelScreen.tryUnlockNext());
        // Below ten coins nothing opens; ten coins open up to group 2.
        assertEquals(0, LevelScreen.getHighestUnlocked());
        coins(10);
        assertTrue(LevelScreen.tryUnlockNext());
        assertEquals(2, LevelScreen.getHighestUnlocked());
        assertFalse("30 needed next", LevelScreen.tryUnlockNext());
        coins(50);
        // At 50 coins the first call's result is not checked. The next two calls open up to group
        // 4, and a fourth finds nothing left.
        LevelScreen.tryUnlockNext();
        assertTrue(LevelScreen.tryUnlockNext());
        assertTrue(LevelScreen.tryUnlockNext());
        assertEquals(4, LevelScreen.getHighestUnlocked());
        assertFalse("all open", LevelScreen.tryUnlockNext());
    }

    private static void settle() {
        for (int i = 0; i < 100 && Track.isMoving(); i++) {
            Track.tick(33);
        }
    }

    @Test
    public void theTrackWrapsFromTheLastLevelToTheFirstAndBack() {
        Layout[] top = new Layout[20], bottom = new Layout[20];
        for (int i = 0; i < 20; i++) {
            (top[i] = new Layout()).init(1, 1, 3);
            (bottom[i] = new Layout()).init(1, 1, 3);
        }
        Track.bind(top, bottom);
        Track.beginLayout();
        Track.setLeftWidth(176);
        Track.layoutLeft();
        Track.setRightWidth(176);
        Track.layoutRight();
        Track.setIndex(19);
        // Positions count from 1, so index 19, the last of twenty, is position 20.
        assertEquals(20, Track.getPosition());
        Track.handleKey('6', 0);
        assertTrue(Track.isMoving());
        assertEquals("moving on", 2, Track.getMode());
        settle();
        // Key 6 from the last item wraps to position 1 at offset 0. Key 4 from there wraps back to
        // position 20 at the lowest offset.
        assertEquals(1, Track.getPosition());
        assertEquals(0, Track.getOffset());
        Track.handleKey('4', 0);
        settle();
        assertEquals(20, Track.getPosition());
        assertEquals(Track.getMinOffset(), Track.getOffset());
        Track.handleKey('4', 0);
        settle();
        assertEquals(19, Track.getPosition());
    }
}
