import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the play of a level, which this program does not hold (the game's own
 * mini-game is not rebuilt). It plays a level's steps from the player's keys: each step
 * shows a number key after another and the player presses it. What the player does feeds
 * the level's counters in Assets.getClock() (tries used, the step's par, the run of hits,
 * the time bonus, the level's time grade) and LevelScreen's result calls give the coins;
 * in a challenge batch it plays LevelMenu's levels one after another up to their targets.
 */
public final class Game {
    private boolean challenge, done, leave, pauseRequested;
    private int needed, hits, misses, streak;
    private long stepStart;

    /** Starts the batch of the challenge mode chosen in LevelMenu. */
    public void begin() {
        challenge = true;
        startLevel();
    }

    /** Starts the level chosen on the map (LevelScreen.beginStep has run). */
    void playMapLevel() {
        challenge = false;
        startLevel();
    }

    /** The screen is shown again, after the pause menu or at the start. */
    void show() {
        pauseRequested = false;
        AppController.setPaused(false);
    }

    private void startLevel() {
        done = false;
        leave = false;
        streak = 0;
        startStep();
    }

    private void startStep() {
        hits = 0;
        misses = 0;
        stepStart = Clock.now();
        needed = challenge ? LevelMenu.getCurrentTarget() : LevelScreen.getStepValue();
    }

    /** The number key (1 to 9) to press for the next hit. */
    private int key() {
        int seed = challenge ? LevelMenu.getCurrentLevel() : LevelScreen.getStepIndex();
        return 1 + (seed * 7 + hits * 5) % 9;
    }

    void onKey(int key, int type) {
        if (type == 3 && key == 13) {
            pauseRequested = true;
        } else if (done) {
            leave |= type == 3 && key == 1 || type == 0 && Display.mapKey(key) == 53;
        } else if (type == 0 && key == 42 && AppController.cheats && !challenge) {
            LevelScreen.setForcedChoice(5);
        } else if (type == 0 && key >= 49 && key <= 57) {
            if (key - 48 == key()) {
                hits++;
                streak++;
            } else {
                misses++;
                streak = 0;
            }
            if (hits == needed) {
                endStep();
            }
        }
    }

    private void endStep() {
        if (challenge) {
            if (LevelMenu.isLastIndex()) {
                LevelMenu.selectAll();
                LevelMenu.shuffleOrder();
                if (LevelMenu.isMoveMade()) {
                    TutorialScreen.activateOption(LevelMenu.getMode());
                    MenuController.setState(7);
                } else {
                    MenuController.setState(6);
                }
                done = true;
            } else {
                LevelMenu.advance();
                startStep();
            }
            return;
        }
        Clock clock = Assets.getClock();
        long now = Clock.now();
        clock.livesLeft = misses + 1;
        clock.maxLives = LevelScreen.getStepValue();
        clock.streak = streak;
        clock.timeBonus = Math.max(0, 14 - (int) (now - stepStart) / 1000);
        int secondsPerStep = (int) (now - clock.started) / 1000 / LevelScreen.getCurrentStep();
        clock.totalTime = Math.max(0, Math.min(5, 7 - secondsPerStep));
        LevelScreen.computeResult();
        if (LevelScreen.isLastStep()) {
            LevelScreen.commitResult();
            done = true;
        } else {
            LevelScreen.advanceStep();
            startStep();
        }
    }

    int update(int delta) {
        Display.postCommand(13, 0);
        if (done) {
            Display.postCommand(1, 0);
        }
        if (pauseRequested) {
            pauseRequested = false;
            AppController.setPaused(true);
            return 34;
        }
        if (leave) {
            leave = false;
            return challenge ? AppController.T_BATCH_DONE : 10;
        }
        return -1;
    }

    void paint(Graphics g) {
        Vector lines = new Vector();
        if (challenge) {
            lines.addElement(new StringBuffer("Challenge level ").append(LevelMenu.getCurrentLevel()).toString());
            lines.addElement(new StringBuffer("Level ").append(LevelMenu.getCurrentIndex()).append('/').append(done ? LevelMenu.getCurrentIndex() : LevelMenu.getLevelCount()).toString());
        } else {
            lines.addElement(Display.getText(LevelScreen.getCurrentLevelNumber()));
            lines.addElement(new StringBuffer("Group ").append(LevelScreen.getCurrentGroup()).append(", type ").append(LevelScreen.getCurrentType())
                    .append(", step ").append(LevelScreen.getCurrentStep()).append('/').append(LevelScreen.getStepLength()).toString());
        }
        lines.addElement("");
        if (done) {
            lines.addElement(challenge ? "Batch done!" : new StringBuffer("Coins: ").append(LevelScreen.getResultValue()).toString());
            lines.addElement("");
            lines.addElement("5: continue");
        } else {
            lines.addElement(new StringBuffer("Press ").append(key()).toString());
            lines.addElement("");
            lines.addElement(new StringBuffer("Hits ").append(hits).append('/').append(needed).append("  misses ").append(misses).toString());
            lines.addElement(new StringBuffer("Run ").append(streak).toString());
            if (!challenge && LevelScreen.isFirstStep()) {
                lines.addElement(new StringBuffer("Bonus ").append(LevelScreen.getBonusValue()).append(" / ").append(LevelScreen.getBonusCoins()).toString());
            } else if (!challenge) {
                lines.addElement(new StringBuffer("Last step: ").append(LevelScreen.getLastResult()).toString());
            }
        }
        Surface font = Display.getFont();
        for (int i = 0; i < lines.size(); i++) {
            font.drawText(g, (String) lines.elementAt(i), Display.getWidth() >> 1, (i + 1) * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }
}
