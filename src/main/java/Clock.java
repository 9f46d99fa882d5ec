/**
 * The engine's clock, and the counters of the level being played
 * (fed by the level play, read by LevelScreen.computeResult).
 */
public final class Clock {
    static boolean suspended;
    static boolean locked = true;

    /** Tries used in the step (1 is a first try), the step's par, the run of hits, the time bonus, the level's time grade. */
    int livesLeft, maxLives, streak, timeBonus, totalTime;
    long started;

    public static long now() {
        return System.currentTimeMillis();
    }

    /** True while the host has paused the program. */
    public static boolean isSuspended() {
        return suspended;
    }

    /** True until the loading screen has handed over to the menus. */
    public static boolean isLocked() {
        return locked;
    }

    public int getLivesLeft() {
        return livesLeft;
    }

    public int getMaxLives() {
        return maxLives;
    }

    public int getStreak() {
        return streak;
    }

    public int getTimeBonus() {
        return timeBonus;
    }

    public int getTotalTime() {
        return totalTime;
    }

    /** Starts the level's time and clears its counters. */
    public void resetTimer() {
        started = now();
        livesLeft = 0;
        streak = 0;
        timeBonus = 0;
        totalTime = 0;
    }
}
