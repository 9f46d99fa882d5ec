/*
 * Runs a screen that moves along a track of twenty entries, split into four groups of five, and
 * keeps all of its state in static fields. handleEvent is called once per loading step, with the
 * step given by its offset from base. It builds run tables from LevelData, creates icons and slot
 * layouts and places them on the Track. readState or initState must already have filled the unlock
 * flags and per-entry states that loading reads. Each frame, update consumes the request flags set
 * by handleKey, derives the current entry and group from the Track position, scrolls text that is
 * too wide and steps a coin-award phase machine that paint also advances. computeResult and
 * commitResult score a finished entry, and writeState and readState persist progress.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so one copy of this state exists for the whole program run.
 * releaseResources nulls only the loaded graphics and tables; scores, unlock flags and per-entry
 * states survive it.
 */
public final class LevelScreen {
    private static AppController game;
    /**
     * For each group, the value of each run of equal values found in that group's LevelData array,
     * in order. Entry n of a group reads element n-1, so an entry's type is the value of its run.
     */
    private static int[] groupOneIds;
    private static int[] groupTwoIds;
    private static int[] groupThreeIds;
    private static int[] groupFourIds;
    /**
     * Length of each run, parallel to the id arrays. The current entry's length becomes
     * stepLength, and summing earlier lengths gives the entry's first position in
     * LevelData.stepValues.
     */
    private static int[] groupOneDurations;
    private static int[] groupTwoDurations;
    private static int[] groupThreeDurations;
    private static int[] groupFourDurations;
    /**
     * Coins still missing before the current group unlocks, from getRemainingNeeded. A positive
     * value keeps the unlock panel painted and makes update push the Track.
     */
    private static int bonusCountdown;
    /**
     * One layout per entry (groupCount of each), handed to Track.bind: the top row shows the
     * entry's type icon and the bottom row its five-coin score.
     */
    private static Layout[] topSlots;
    private static Layout[] bottomSlots;
    /**
     * currentGroup is 1..4 and currentIndex is the 1-based entry 1..20. update rederives both from
     * the Track position each frame.
     */
    private static int currentGroup;
    private static int currentIndex;
    /**
     * Sum of stepLength over every entry the first time it is committed; the footer shows it
     * against 99.
     */
    private static int totalScore;
    /**
     * Coins gained from improved entry scores, compared with the unlock thresholds 10, 30 and 50.
     */
    private static int collectedCount;
    /**
     * Indexes 1, 2 and 3 gate groups 2, 3 and 4, where 1 means unlocked. initState sets index 0 to
     * 1, and the reset path sets every index from 1 up.
     */
    private static int[] unlockFlags;
    /**
     * Best result per entry in that group, 0..5, where 0 means the entry has never been scored.
     * buildCoinSlot fills that many coins, so a value above 5 would overrun its five-slot array.
     */
    private static int[] groupOneStates;
    private static int[] groupTwoStates;
    private static int[] groupThreeStates;
    private static int[] groupFourStates;
    private static boolean finishRequested;
    private static int currentType;
    /**
     * stepIndex is a 1-based position into LevelData.stepValues, while currentStep counts
     * 1..stepLength within the current entry; advanceStep moves both together.
     */
    private static int stepIndex;
    private static int stepTotal;
    private static int currentStep;
    /**
     * lastResult is the most recent per-step result and accumulatedTotal their sum. resultValue is
     * the entry's final value, scored in computeResult and used as the new coin count in
     * recordBestScore.
     */
    private static int lastResult;
    private static int resultValue;
    private static int accumulatedTotal;
    private static int stepLength;
    private static int bonusValue;
    private static int groupCount;
    private static Label leftMarker;
    private static Label middleMarker;
    private static Label rightMarker;
    private static Label trailMarker;
    private static Label arrowButton;
    private static Label circleIcon;
    private static Label coinIcon;
    private static Label emptyCoin;
    private static Label crossIcon;
    private static Label pointerIcon;
    private static Label shieldIcon;
    /**
     * X of the first coin's center in the animated coin row; each following coin sits one coin
     * width plus 4 pixels further right.
     */
    private static int startX;
    private static Layout panel;
    /**
     * Name scrolling state: scrollPos is the pixel shift, scrollDir is 1 for forward and 0 for
     * back, and scrollCarry holds the milliseconds left before the next 1-pixel move. The Temp
     * copies stage a frame's work before it is written back.
     */
    private static int scrollPos;
    private static int scrollDir;
    private static int scrollTemp;
    private static int scrollTempDir;
    private static int scrollCarry;
    private static int scrollCarryTemp;
    /**
     * The same scroll state for the footer text.
     */
    private static int hintScroll;
    private static int hintDir;
    private static int hintScrollTemp;
    private static int hintDirTemp;
    private static int hintCarry;
    private static int hintCarryTemp;
    private static String levelName;
    private static String[] levelLabels;
    private static String headerText;
    private static String footerText;
    private static String unitSuffix;
    private static String[] buttonLabels;
    private static int headerWidth;
    private static int footerWidth;
    private static int[] labelWidths;
    private static int[] buttonWidths;
    private static Surface bigFont;
    private static Surface smallFont;
    private static int bigFontHeight;
    private static int smallFontHeight;
    private static boolean startRequested;
    private static boolean pauseRequested;
    private static boolean shopRequested;
    private static boolean resetRequested;
    /**
     * Set when a pause request is consumed and cleared by start or unlockInput; the caller reads
     * it through isInputLocked.
     */
    private static boolean inputLocked;
    /**
     * Coins the current entry held before its latest improvement. They are painted as already
     * filled while the new ones animate in after them.
     */
    private static int partialCount;
    /**
     * Coins gained by the latest improvement. A positive value starts the award phases, and it is
     * cleared when they return to phase 0.
     */
    private static int pendingBonus;
    /**
     * Number of newly gained coins shown so far in phase 2; paint raises it by one each 500 ms.
     */
    private static int visibleCount;
    private static boolean purchaseFlag;
    private static boolean animatingFlag;
    /**
     * phase 0 is idle; phases 1 to 4 animate the coin row and shield; phase 5 chooses the next
     * move; phases 6 to 9 start a Track move; phase 10 waits for that move to end.
     */
    private static int phaseTimer;
    private static int phase = 0;
    private static boolean timeUp;
    private static boolean waitingFlag;
    /**
     * Milliseconds before the intro move is triggered. Loading sets it to 500 when a save exists,
     * and while it is positive the status commands and key handling take their waiting branch.
     */
    private static int delay;
    private static boolean cheatsEnabled = false;
    /**
     * Scan state shared by the run-splitting steps of handleEvent across calls. It is reset before
     * each group's values, so those steps must run in sequence.
     */
    private static int lastGroupValue;
    private static int groupIndex;
    private static int runIndex;
    private static int runLength;
    private static Label[] slotImages = null;
    /**
     * Item values and types shared by every bottom slot layout; only the images differ per slot.
     */
    private static final int[] slotInitialValues = {-1, -1, -1, -1, -1};
    private static final int[] slotTypes = {3, 3, 3, 3, 3};
    private static boolean repaintRequested;
    private static boolean pendingRecheck = false;
    private static boolean firstStepFlag = false;
    private static int purchaseTier;
    /**
     * rowY is the vertical center of the group marker row, and coinY is the center of the coin row
     * near the bottom of the screen.
     */
    private static int rowY;
    private static int coinY;
    private static int coinLabelHeight;
    private static boolean exitFlag;
    /**
     * Track scroll offset copied each frame. paint compares it with Track boundaries to blend
     * markers at group borders.
     */
    private static int trackPosition;
    /**
     * Frame count of the animated coin label, the cap for each entry of pendingPoints.
     */
    private static int maxCoins;
    /**
     * Animation frame of each newly gained coin. It grows by the elapsed milliseconds during
     * phases 2 and 3 and is capped at maxCoins.
     */
    private static int[] pendingPoints = new int[5];
    /**
     * Result to use for the next computeResult instead of reading the clock; -1 means none, and it
     * is consumed on use.
     */
    private static int forcedChoice = -1;
    /**
     * Group made available by tryUnlockNext. The unlock panel stays shown while the current group
     * equals it and purchaseFlag is set.
     */
    private static int unlockedGroup = -1;
    /**
     * Group seen on the previous frame, so update reacts only when the group changes. startLevel
     * seeds it with the current group.
     */
    private static int lastGroup = -1;
    private static int lastGroupChange = -1;

    public static boolean isInputLocked() {
        return inputLocked;
    }

    public static void unlockInput() {
        inputLocked = false;
    }

    public static void setCheatsEnabled(boolean enabled) {
        LevelScreen.cheatsEnabled = enabled;
    }

    /**
     * True only when the current entry lies in group 2, 3 or 4 and that group's flag (index 1, 2
     * or 3) is still 0. Group 1 and indexes outside 1..20 give false.
     */
    private static boolean hasPendingUnlock() {
        boolean result = false;
        switch (getGroupOf(currentIndex)) {
            case 2:
                if (unlockFlags[1] == 0)
                    result = true;
                break;
            case 3:
                if (unlockFlags[2] == 0)
                    result = true;
                break;
            case 4:
                if (unlockFlags[3] == 0)
                    result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Adds stepLength to totalScore only when the current entry's stored state is still 0, so each
     * entry counts once. Callers run this before recordBestScore, which overwrites that state.
     */
    private static void awardCompletedStep() {
        int awarded = 0;
        int unusedCounter = 0;
        switch (currentGroup) {
            case 1:
                // Entry-to-slot mapping for the group: for example currentIndex 12 is in group 3,
                // so its slot is 12 - 5 - 5 - 1 = 1.
                int slot = currentIndex - 1;
                if (groupOneStates[slot] == 0) {
                    awarded = 1;
                }
                break;
            case 2:
                slot = currentIndex - 5 - 1;
                if (groupTwoStates[slot] == 0) {
                    awarded = 1;
                }
                break;
            case 3:
                slot = currentIndex - 5 - 5 - 1;
                if (groupThreeStates[slot] == 0) {
                    awarded = 1;
                }
                break;
            case 4:
                slot = currentIndex - 5 - 5 - 5 - 1;
                if (groupFourStates[slot] == 0) {
                    awarded = 1;
                }
                break;
            default:
                break;
        }
        if (awarded != 0) {
            totalScore += stepLength;
        }
    }

    private static void accumulateBonus() {
        // pendingBonus must already hold the gain computed by recordBestScore, so this runs after
        // it.
        collectedCount += pendingBonus;
    }

    public static int getCurrentGroup() {
        return currentGroup;
    }

    public static int getCurrentType() {
        return currentType;
    }

    public static void advanceStep() {
        // Both counters move together: stepIndex walks through LevelData.stepValues while
        // currentStep counts within the entry up to stepLength.
        stepIndex++;
        currentStep++;
    }

    public static int getStepIndex() {
        return stepIndex;
    }

    public static int getStepValue() {
        // stepIndex is 1-based, so a value of 0 from a missing beginStep would read index -1.
        return LevelData.stepValues[stepIndex - 1];
    }

    public static int getCurrentLevelNumber() {
        // Returns the same text id that loading uses for this entry's label, because
        // levelLabels[i] comes from text 168 + i.
        return 168 + (currentIndex - 1);
    }

    public static int getCurrentStep() {
        return currentStep;
    }

    public static int getStepLength() {
        return stepLength;
    }

    public static boolean isFirstStep() {
        // beginStep sets currentStep to 1, so this is true for the first step of each entry.
        if (currentStep == 1)
            return true;
        return false;
    }

    public static boolean isLastStep() {
        // Compared with stepLength from the current entry's run, the same test computeResult uses
        // to finish the entry.
        if (currentStep == stepLength)
            return true;
        return false;
    }

    public static int getBonusValue() {
        return bonusValue;
    }

    public static boolean isFinishRequested() {
        return finishRequested;
    }

    public static void requestFinish() {
        finishRequested = true;
    }

    // Performs one loading step per call; the step is given by event relative to base.
    public static void handleEvent(int base, int event, Surface bigSurface, Surface smallSurface, AppController controller) {
        // Step base must come first: later steps, and paint, reach the soft-key bar and frame
        // drawing through this controller.
        if (event == base) {
            LevelScreen.game = controller;
        } else if (event == base + 1) {
            // Five ids and five durations per group, so each group's values may form at most five
            // runs before the writes go past the arrays.
            groupOneIds = new int[5];
        } else if (event == base + 2) {
            groupTwoIds = new int[5];
        } else if (event == base + 3) {
            groupThreeIds = new int[5];
        } else if (event == base + 4) {
            groupFourIds = new int[5];
        } else if (event == base + 5) {
            groupOneDurations = new int[5];
        } else if (event == base + 6) {
            groupTwoDurations = new int[5];
        } else if (event == base + 7) {
            groupThreeDurations = new int[5];
        } else if (event == base + 8) {
            groupFourDurations = new int[5];
        } else if (event == base + 9) {
            // Clears the scan state; lastGroupValue 0 means no run has started, so a LevelData
            // value of 0 could not begin a run.
            lastGroupValue = 0;
            groupIndex = 0;
            runIndex = 0;
            runLength = 0;
        } else if (event >= base + 10 && event <= base + 10 + 24) {
            // Splits the level data into runs of equal values: one id and one length per run
            int index = event - (base + 10);
            // Counted before the comparison. At a change of value this count includes the element
            // ending the run, which then starts the next one with runLength 0; for values a,a,b
            // the run of a gets length 2.
            runLength++;
            // A new value closes the previous run, if there is one, and stores the new value as
            // the next id.
            if (LevelData.groupOneValues[index] != lastGroupValue) {
                if (lastGroupValue != 0) {
                    groupOneDurations[runIndex] = runLength;
                    runIndex++;
                }
                lastGroupValue = LevelData.groupOneValues[index];
                groupOneIds[groupIndex] = lastGroupValue;
                runLength = 0;
                groupIndex++;
            } else if (index == 24) {
                // The last element has no later change of value to close its run, so one more is
                // added for the element that opened it. If b fills indexes 2..24, runLength
                // reaches 22 here and 23 is stored.
                runLength++;
                groupOneDurations[runIndex] = runLength;
            }
        } else if (event == base + 35) {
            // Same reset and scan for group two's 25 values, events base+36 to base+60.
            lastGroupValue = 0;
            groupIndex = 0;
            runIndex = 0;
            runLength = 0;
        } else if (event >= base + 36 && event <= base + 36 + 24) {
            int index = event - (base + 36);
            runLength++;
            if (LevelData.groupTwoValues[index] != lastGroupValue) {
                if (lastGroupValue != 0) {
                    groupTwoDurations[runIndex] = runLength;
                    runIndex++;
                }
                lastGroupValue = LevelData.groupTwoValues[index];
                groupTwoIds[groupIndex] = lastGroupValue;
                runLength = 0;
                groupIndex++;
            } else if (index == 24) {
                runLength++;
                groupTwoDurations[runIndex] = runLength;
            }
        } else if (event == base + 61) {
            lastGroupValue = 0;
            groupIndex = 0;
            runIndex = 0;
            runLength = 0;
        } else if (event >= base + 62 && event <= base + 62 + 24) {
            int index = event - (base + 62);
            runLength++;
            if (LevelData.groupThreeValues[index] != lastGroupValue) {
                if (lastGroupValue != 0) {
                    groupThreeDurations[runIndex] = runLength;
                    runIndex++;
                }
                lastGroupValue = LevelData.groupThreeValues[index];
                groupThreeIds[groupIndex] = lastGroupValue;
                runLength = 0;
                groupIndex++;
            } else if (index == 24) {
                runLength++;
                groupThreeDurations[runIndex] = runLength;
            }
        } else if (event == base + 87) {
            lastGroupValue = 0;
            groupIndex = 0;
            runIndex = 0;
            runLength = 0;
        } else if (event >= base + 88 && event <= base + 88 + 23) {
            // Group four scans 24 values (events base+88 to base+111), so its closing check uses
            // index 23 instead of 24.
            int index = event - (base + 88);
            runLength++;
            if (LevelData.groupFourValues[index] != lastGroupValue) {
                if (lastGroupValue != 0) {
                    groupFourDurations[runIndex] = runLength;
                    runIndex++;
                }
                lastGroupValue = LevelData.groupFourValues[index];
                groupFourIds[groupIndex] = lastGroupValue;
                runLength = 0;
                groupIndex++;
            } else if (index == 23) {
                runLength++;
                groupFourDurations[runIndex] = runLength;
            }
        } else if (event == base + 112) {
            // Twenty entries, four groups of five; slot, label and reset counts all follow from
            // this value.
            groupCount = 20;
        } else if (event == base + 113) {
            leftMarker = new Label(1638422);
        } else if (event == base + 114) {
            middleMarker = new Label(1638423);
        } else if (event == base + 115) {
            rightMarker = new Label(1703936);
        } else if (event == base + 116) {
            trailMarker = new Label(1638424);
        } else if (event == base + 117) {
            arrowButton = new Label(1703946);
        } else if (event == base + 118) {
            circleIcon = new Label(1703943);
        } else if (event == base + 119) {
            crossIcon = new Label(1966095);
        } else if (event == base + 120) {
            pointerIcon = new Label(1703938);
            // The pointer and shield start at frame 0 with looping set, and update and paintShield
            // later play and advance them.
            pointerIcon.setFrame(0);
            pointerIcon.setLoop(1);
        } else if (event == base + 121) {
            shieldIcon = new Label(1638418);
            shieldIcon.setFrame(0);
            shieldIcon.setLoop(1);
        } else if (event == base + 122) {
            coinIcon = new Label(1703940);
        } else if (event == base + 123) {
            emptyCoin = new Label(1703941);
        } else if (event == base + 124) {
            // The panel's height is the pointer icon plus 10, so the pointer must already be
            // loaded at base+120. It is centered vertically with a 5-pixel side margin.
            panel = new Layout();
            panel.init(1, 0, 1);
            panel.layout();
            int height = pointerIcon.getHeight() + 10;
            panel.setBounds(5, (Display.getHeight() >> 1) - (height >> 1), Display.getWidth() - 10, height);
        } else if (event == base + 125) {
            // Caches the fonts handed in by the caller; later steps and paint measure text with
            // them.
            bigFont = bigSurface;
            smallFont = smallSurface;
            bigFontHeight = bigFont.getHeight();
            smallFontHeight = smallFont.getHeight();
            // One name per entry from consecutive text ids starting at 168, so
            // levelLabels[currentIndex - 1] is the current entry's name.
            levelLabels = new String[groupCount];
            for (int i = 0; i < levelLabels.length; i++) {
                levelLabels[i] = Display.getText(168 + i);
            }
            int requiredCoins;
            // Reads unlockFlags, so progress must be loaded first. With every group unlocked the
            // header shows coins against the full total of groupCount * 5, which is 100; otherwise
            // it shows the next threshold, for example 7/10.
            if ((requiredCoins = getRequiredCoins()) == 0) {
                headerText = new StringBuffer().append(Display.getText(109)).append(" ").append(collectedCount).append("/").append(groupCount * 5).append(" ")
                        .toString();
            } else {
                headerText = new StringBuffer().append(Display.getText(110)).append(" ").append(collectedCount).append("/").append(requiredCoins).append(" ")
                        .toString();
            }
            headerWidth = AppController.textWidth(headerText, smallFont);
            headerWidth += circleIcon.getWidth();
            unitSuffix = Display.getText(61);
            // Footer text shows totalScore over a fixed 99; its width plus 4 decides in update
            // whether it must scroll.
            footerText = new StringBuffer().append(Display.getText(108)).append(" ").append(totalScore).append("/").append(99).toString();
            footerWidth = smallFont.stringWidth(footerText) + 4;
        } else if (event == base + 126) {
            // A carry of 1000 ms at 40 ms per pixel holds the name still for one second before it
            // starts to scroll.
            firstStepFlag = false;
            scrollCarry = 1000;
            scrollPos = 0;
            scrollDir = 1;
        } else if (event == base + 127) {
            hintScroll = 0;
            hintDir = 1;
            hintCarry = 1000;
        } else if (event == base + 128) {
            // Needs smallFont and the pointer, arrow and coin icons, all loaded in earlier steps.
            layoutButtons();
        } else if (event == base + 129) {
            // If the screen opens on a locked group, the unlock countdown is ready before the
            // first paint.
            if (hasPendingUnlock()) {
                bonusCountdown = getRemainingNeeded();
            }
        } else if (event == base + 130) {
            // Builds the type icons from the id arrays filled by the run scan, then the coin rows
            // from the saved states.
            buildTopSlots();
        } else if (event == base + 131) {
            buildBottomSlots();
        } else if (event == base + 132) {
            int screenWidth = Display.getWidth();
            int screenHeight = Display.getHeight();
            // Display mode 0 means no soft-key bar is subtracted from the bottom of the screen.
            int noSoftkey = 0;
            if (Display.getMode() == 0)
                noSoftkey = 1;
            int bigHeight = bigFont.getHeight();
            int smallHeight = smallFont.getHeight();
            int markerHeight = leftMarker.getHeight();
            Label coin = ResourceBundle.getInstance().getLabel(1703940);
            coinLabelHeight = coin.getHeight();
            if (noSoftkey != 0) {
                // The coin row is centered half a coin height plus 2 pixels above the bottom edge,
                // or above the soft-key bar otherwise.
                coinY = screenHeight - (coinLabelHeight >> 1) - 2;
            } else {
                coinY = screenHeight - (coinLabelHeight >> 1) - 2 - game.getSoftKeyBar().getHeight();
            }
            // Stacks the marker row under the title, placed at bigHeight/8, and two small-font
            // lines for the header and footer. For bigHeight 16, smallHeight 12 and a 40-pixel
            // marker: 2 + 16 + 24 + 20 = 62.
            rowY = (bigHeight >> 3) + bigHeight + (smallHeight << 1) + (markerHeight >> 1);
            int coinWidth = coin.getWidth();
            int totalWidth = coinWidth * 5;
            Layout first = bottomSlots[0];
            Object unused = null;
            // Centers the full coin slot, five coins plus padding and 20 pixels, then steps in by
            // the pad and 4 pixels and half a coin to reach the first coin's center.
            startX = (screenWidth >> 1) - (totalWidth + (2 * first.pad + 4 + 20) >> 1) + bottomSlots[0].pad + 2 + 2 + (coinWidth >> 1);
            // The animated coin's frame count caps how far pendingPoints can advance.
            maxCoins = ResourceBundle.getInstance().getLabel(2097159).getFrameCount();
            // Track must be bound to both slot rows before the layout calls. The row and coin Y
            // values below are passed relative to the screen center.
            Track.bind(topSlots, bottomSlots);
            Track.beginLayout();
            Track.setLeftWidth(screenWidth);
            Track.layoutLeft();
            Track.setRightWidth(screenWidth);
            Track.layoutRight();
            Track.layoutTop();
            Track.layoutBottom();
            int offset = 0;
            if (noSoftkey != 0) {
                offset = -4 * Math.abs(0);
            }
            Track.setRowY(rowY + (markerHeight >> 1) + offset - (screenHeight >> 1));
            Track.setCoinY(coinY - (screenHeight >> 1));
            // With a save, the Track jumps to its last index and the 500 ms delay later triggers
            // the intro move; currentIndex and the group are read back from the Track at once.
            if (AppController.hasSave()) {
                game.clearPending();
                game.refreshDisplay();
                Track.setIndex(Track.getCount() - 1);
                delay = 500;
                trackPosition = Track.getOffset();
                currentIndex = Track.getPosition();
                currentGroup = 4;
            } else {
                // Without a save the Track starts at the stored entry; setIndex is 0-based, hence
                // currentIndex - 1.
                delay = 0;
                Track.reset();
                Track.setIndex(currentIndex - 1);
            }
        }
    }

    /**
     * Builds one label and width per locked-group button, for groups 2, 3 and 4 at slots 0, 1 and
     * 2. The count inserted is the coins still missing for that group, and paintButtons picks the
     * slot from the current group.
     */
    private static void layoutButtons() {
        String[] args = new String[1];
        String template = Display.getText(111);
        int charWidth = smallFont.charWidth(' ');
        // Without layouts A, B or C, each button is pointer, space, label, space and arrow, so its
        // width adds two space widths.
        if (!AppController.hasLayoutA() && !AppController.hasLayoutB() && !AppController.hasLayoutC()) {
            buttonLabels = new String[3];
            labelWidths = new int[3];
            buttonWidths = new int[3];
            for (int i = 0; i < 3; i++) {
                int unusedValue = 0;
                int group;
                switch (i) {
                    case 0:
                        group = 2;
                        break;
                    case 1:
                        group = 3;
                        break;
                    default:
                        group = 4;
                        break;
                }
                // The missing count is passed as the single format argument; it is 0 for a group
                // already unlocked and can go negative once enough coins are held.
                args[0] = new StringBuffer().append("").append(getRemainingFor(group)).toString();
                buttonLabels[i] = template;
                buttonLabels[i] = Display.format(buttonLabels[i], args);
                labelWidths[i] = AppController.textWidth(buttonLabels[i], smallFont);
                buttonWidths[i] = labelWidths[i] + pointerIcon.getWidth() + arrowButton.getWidth() + (charWidth << 1);
            }
        } else {
            // Here labels 0..2 hold the text before the coin icon and label 3 holds the text after
            // it, shared by all three buttons; only three button widths are needed.
            buttonLabels = new String[4];
            labelWidths = new int[4];
            buttonWidths = new int[3];
            String leftPart = null;
            String rightPart = null;
            int split = 0;
            // The template is split into the part with the count and the part after the coin icon
            if (AppController.hasLayoutA() || AppController.hasLayoutB()) {
                for (int i = 0; i < template.length(); i++) {
                    // Finds the first "%U" token; split points just after it, so leftPart keeps
                    // the token for Display.format.
                    if (i > 0 && template.charAt(i - 1) == '%' && template.charAt(i) == 'U') {
                        split = i + 1;
                        i = template.length();
                    }
                }
                leftPart = template.substring(0, split);
                // The one character after the split point is dropped, because the coin icon is
                // drawn in its place.
                split++;
                rightPart = template.substring(split, template.length());
            } else if (AppController.hasLayoutC()) {
                for (int i = 0; i < template.length(); i++) {
                    // Layout C splits after the first occurrence of a fixed seven-letter word
                    // instead of a token. If neither search matches, split stays 0, leftPart is
                    // empty and rightPart starts at index 1.
                    if (i > 5 && template.charAt(i - 6) == 'w' && template.charAt(i - 5) == 'e' && template.charAt(i - 4) == 'i'
                            && template.charAt(i - 3) == 't' && template.charAt(i - 2) == 'e' && template.charAt(i - 1) == 'r'
                            && template.charAt(i) == 'e') {
                        split = i + 1;
                        i = template.length();
                    }
                }
                leftPart = template.substring(0, split);
                split++;
                rightPart = template.substring(split, template.length());
            }
            // The shared trailing text is measured once and added to every button width.
            buttonLabels[3] = rightPart;
            labelWidths[3] = AppController.textWidth(buttonLabels[3], smallFont);
            for (int i = 0; i < 3; i++) {
                int group = 0;
                switch (i) {
                    case 0:
                        group = 2;
                        break;
                    case 1:
                        group = 3;
                        break;
                    case 2:
                        group = 4;
                        break;
                }
                args[0] = new StringBuffer().append("").append(getRemainingFor(group)).toString();
                buttonLabels[i] = leftPart;
                buttonLabels[i] = Display.format(buttonLabels[i], args);
                labelWidths[i] = AppController.textWidth(buttonLabels[i], smallFont);
                // Width is pointer, space, count label, space, coin, space and trailing text,
                // matching the drawing order in paintButtons.
                buttonWidths[i] = pointerIcon.getWidth() + charWidth + labelWidths[i] + charWidth + coinIcon.getWidth() + charWidth + labelWidths[3];
            }
        }
    }

    /**
     * Fills topSlots in entry order, group one first, so slot s matches entry s+1. Each id array
     * holds five values, giving groupCount slots.
     */
    private static void buildTopSlots() {
        topSlots = new Layout[groupCount];
        int slot = 0;
        int unusedIndex = 0;
        for (int j = 0; j < groupOneIds.length; j++) {
            buildSlot(j, groupOneIds, slot);
            slot++;
        }
        for (int j = 0; j < groupTwoIds.length; j++) {
            buildSlot(j, groupTwoIds, slot);
            slot++;
        }
        for (int j = 0; j < groupThreeIds.length; j++) {
            buildSlot(j, groupThreeIds, slot);
            slot++;
        }
        for (int j = 0; j < groupFourIds.length; j++) {
            buildSlot(j, groupFourIds, slot);
            slot++;
        }
    }

    /**
     * Builds one top slot for the run type at types[index]. Only types 1 to 5 get an icon and a
     * size; any other value leaves the layout without an item and unsized.
     */
    private static void buildSlot(int index, int[] types, int slot) {
        int type = types[index];
        Label label = null;
        switch (type) {
            case 1:
                label = new Label(1638414);
                break;
            case 2:
                label = new Label(1638421);
                break;
            case 3:
                label = new Label(1638419);
                break;
            case 4:
                label = new Label(1638416);
                break;
            case 5:
                label = new Label(1638415);
                break;
        }
        Label label1 = label;
        topSlots[slot] = new Layout();
        topSlots[slot].init(1, 1, 3);
        if (label1 != null) {
            topSlots[slot].setItemLabel(0, 1, null, label1, 0);
            // The slot is the icon's width plus the layout padding on both sides and 4 pixels, and
            // its height comes from measuring at that width against the screen height.
            int width = label1.getWidth() + (2 * topSlots[slot].pad + 4);
            int screenHeight = Display.getHeight();
            int y = topSlots[slot].measureHeight(width, screenHeight);
            Layout layout = topSlots[slot];
            int yCopy = y;
            int widthCopy = width;
            Object unused = null;
            layout.setSize(widthCopy, yCopy, false);
            topSlots[slot].highlighted = true;
        }
    }

    /**
     * Fills bottomSlots in the same entry order as buildTopSlots, so the Track can pair slot s
     * from both rows.
     */
    private static void buildBottomSlots() {
        bottomSlots = new Layout[groupCount];
        int slot = 0;
        int unusedIndex = 0;
        for (int j = 0; j < groupOneStates.length; j++) {
            buildCoinSlot(j, groupOneStates, slot);
            slot++;
        }
        for (int j = 0; j < groupTwoStates.length; j++) {
            buildCoinSlot(j, groupTwoStates, slot);
            slot++;
        }
        for (int j = 0; j < groupThreeStates.length; j++) {
            buildCoinSlot(j, groupThreeStates, slot);
            slot++;
        }
        for (int j = 0; j < groupFourStates.length; j++) {
            buildCoinSlot(j, groupFourStates, slot);
            slot++;
        }
    }

    private static void buildCoinSlot(int index, int[] counts, int slot) {
        // A new array per slot, so the field keeps only the last slot's images when the loop ends.
        // A state of 3 gives three filled coins and two empty ones.
        slotImages = new Label[5];
        for (int j = 0; j < counts[index]; j++) {
            slotImages[j] = coinIcon;
        }
        for (int j = counts[index]; j < 5; j++) {
            slotImages[j] = emptyCoin;
        }
        bottomSlots[slot] = new Layout();
        bottomSlots[slot].init(1, 1, 3);
        bottomSlots[slot].setItems(0, slotInitialValues, slotTypes, null, slotImages);
        int coinsWidth = 5 * coinIcon.getWidth();
        Layout layout = bottomSlots[slot];
        Object unused = null;
        // The same width formula that step base+132 uses to center the animated coin row over a
        // slot.
        int width = coinsWidth + (2 * layout.pad + 4 + 20);
        int screenHeight = Display.getHeight();
        int y = bottomSlots[slot].measureHeight(width, screenHeight);
        Layout layout2 = bottomSlots[slot];
        int yCopy = y;
        layout2.setSize(width, yCopy, false);
        bottomSlots[slot].highlighted = false;
    }

    /**
     * Nulls the loaded text, tables and labels and releases the layouts, so handleEvent's steps
     * must run again before paint or update. Progress fields stay intact for writeState.
     */
    public static void releaseResources() {
        Track.release();
        bigFont = null;
        smallFont = null;
        levelName = null;
        levelLabels = null;
        headerText = null;
        footerText = null;
        unitSuffix = null;
        buttonLabels = null;
        groupOneIds = null;
        groupTwoIds = null;
        groupThreeIds = null;
        groupFourIds = null;
        groupOneDurations = null;
        groupTwoDurations = null;
        groupThreeDurations = null;
        groupFourDurations = null;
        if (panel != null) {
            panel.release();
            panel = null;
        }
        if (leftMarker != null) {
            leftMarker.dispose();
            leftMarker = null;
        }
        if (middleMarker != null) {
            middleMarker.dispose();
            middleMarker = null;
        }
        if (rightMarker != null) {
            rightMarker.dispose();
            rightMarker = null;
        }
        if (trailMarker != null) {
            trailMarker.dispose();
            trailMarker = null;
        }
        if (arrowButton != null) {
            arrowButton.dispose();
            arrowButton = null;
        }
        if (circleIcon != null) {
            circleIcon.dispose();
            circleIcon = null;
        }
        if (crossIcon != null) {
            crossIcon.dispose();
            crossIcon = null;
        }
        if (pointerIcon != null) {
            pointerIcon.dispose();
            pointerIcon = null;
        }
        if (shieldIcon != null) {
            shieldIcon.dispose();
            shieldIcon = null;
        }
        if (coinIcon != null) {
            coinIcon.dispose();
            coinIcon = null;
        }
        if (emptyCoin != null) {
            emptyCoin.dispose();
            emptyCoin = null;
        }
        if (topSlots != null) {
            for (int i = 0; i < topSlots.length; i++) {
                topSlots[i].release();
            }
            topSlots = null;
        }
        if (bottomSlots != null) {
            for (int i = 0; i < bottomSlots.length; i++) {
                bottomSlots[i].release();
            }
            bottomSlots = null;
        }
        if (slotImages != null) {
            for (int i = 0; i < slotImages.length; i++) {
                slotImages[i].dispose();
            }
            slotImages = null;
        }
    }

    /**
     * Clears every pending request before the screen runs. firstStepFlag makes update restart the
     * name scroll when the Track next stops, and lastGroup is seeded so the first frame does not
     * treat the current group as newly entered.
     */
    public static void startLevel() {
        startRequested = false;
        pauseRequested = false;
        resetRequested = false;
        shopRequested = false;
        timeUp = false;
        animatingFlag = false;
        firstStepFlag = true;
        lastGroup = currentGroup;
        lastGroupChange = -1;
        trackPosition = 0;
        AppController.setPaused(false);
        refreshStatus();
        repaintRequested = false;
    }

    /**
     * Rebuilds the command bar. Commands 13 and 1 match the type-3 keys handleKey turns into pause
     * and start, and 14 matches the key its waiting branch accepts.
     */
    private static void refreshStatus() {
        Display.clearCommands();
        if (delay <= 0 && !timeUp && !waitingFlag) {
            if (delay <= 0 && Track.getState() != 3 && phase == 0) {
                // Start (command 1) and its overlay appear only when the Track has stopped and no
                // unlock countdown is running.
                Display.postCommand(13, 0);
                if (!Track.isMoving() && bonusCountdown == 0) {
                    Display.postCommand(1, 0);
                    MessageOverlay.show(2, ResourceBundle.getInstance().getLabel(1638412));
                }
            }
        } else {
            // While the delay runs or the intro move is pending, only command 14 is offered.
            Display.postCommand(14, 0);
        }
    }

    public static int update(int elapsed) {
        // Status is rebuilt once the Track has settled or is in state 3, so commands do not appear
        // mid-move.
        if (repaintRequested && (Track.getState() == 3 || !Track.isMoving())) {
            refreshStatus();
            if (pendingRecheck) {
                repaintRequested = false;
                pendingRecheck = true;
            }
        }
        // Finds where the current entry's steps start in LevelData.stepValues: 1 plus the lengths
        // of every earlier entry. With lengths 2 and 4 for entries 1 and 2, entry 3 starts at 7.
        if (startRequested) {
            int total = 1;
            for (int i = 1; i < currentIndex; i++) {
                if (i <= 5) {
                    total += groupOneDurations[i - 1];
                } else if (i > 5 && i <= 10) {
                    total += groupTwoDurations[i - 1 - 5];
                } else if (i > 5 && i <= 15) {
                    total += groupThreeDurations[i - 1 - 5 - 5];
                } else if (i > 5 && i <= 20) {
                    total += groupFourDurations[i - 1 - 5 - 5 - 5];
                }
            }
            stepTotal = total;
            beginStep();
            MessageOverlay.hide();
            inputLocked = false;
            Assets.stopMusic();
            // Start returns 32, pause 34, reset and shop 10, and the finish in phase 5 returns 33;
            // a normal frame returns -1.
            return 32;
        }
        if (pauseRequested) {
            MessageOverlay.hide();
            AppController.setPaused(true);
            inputLocked = true;
            return 34;
        }
        // Marks every entry as scored with 5 coins, unlocks all groups and credits every entry's
        // length, then saves; the totals then match a fully completed track.
        if (resetRequested) {
            AppController.setResetting(true);
            totalScore = 0;
            collectedCount = groupCount * 5;
            pendingBonus = 5;
            for (int i = 1; i < unlockFlags.length; i++) {
                unlockFlags[i] = 1;
            }
            for (int i = 0; i < groupOneStates.length; i++) {
                groupOneStates[i] = 5;
                totalScore += groupOneDurations[i];
            }
            for (int i = 0; i < groupTwoStates.length; i++) {
                groupTwoStates[i] = 5;
                totalScore += groupTwoDurations[i];
            }
            for (int i = 0; i < groupThreeStates.length; i++) {
                groupThreeStates[i] = 5;
                totalScore += groupThreeDurations[i];
            }
            for (int i = 0; i < groupFourStates.length; i++) {
                groupFourStates[i] = 5;
                totalScore += groupFourDurations[i];
            }
            saveProgress();
            return 10;
        }
        // Scores the current entry with purchaseTier as its result, in the same order commitResult
        // uses, without playing it.
        if (shopRequested) {
            awardCompletedStep();
            resultValue = purchaseTier;
            recordBestScore();
            accumulateBonus();
            saveProgress();
            return 10;
        }
        // Counts the delay down across frames; it reaches timeUp once and the intro move starts on
        // the same frame.
        if (!timeUp && delay > 0 && (delay -= elapsed) <= 0) {
            delay = 0;
            timeUp = true;
        }
        if (timeUp) {
            timeUp = false;
            waitingFlag = true;
            repaintRequested = true;
            // Moves from the last Track index to the first in sweep mode; waitingFlag holds until
            // the move ends, which rebuilds the commands.
            Track.moveTo(Track.getCount(), 1, Track.sweepMode, false);
        }
        if (waitingFlag && !Track.isMoving()) {
            waitingFlag = false;
            repaintRequested = true;
        }
        Track.tick(elapsed);
        trackPosition = Track.getOffset();
        // The Track owns the position; the group comes from 5-entry bands, so position 7 gives
        // group 2.
        if ((currentIndex = Track.getPosition()) >= 1 && currentIndex < 6) {
            currentGroup = 1;
        } else if (currentIndex >= 6 && currentIndex < 11) {
            currentGroup = 2;
        } else if (currentIndex >= 11 && currentIndex < 16) {
            currentGroup = 3;
        } else if (currentIndex >= 16 && currentIndex < 21) {
            currentGroup = 4;
        }
        // Runs only on the frame the group changes. Entering a locked group starts a Track move,
        // and entering an unlocked one releases a queued move.
        if (lastGroup != currentGroup) {
            lastGroup = currentGroup;
            if (hasPendingUnlock()) {
                Track.startMove(true, false);
                if (lastGroupChange != currentGroup) {
                    lastGroupChange = currentGroup;
                }
            } else if (Track.isQueued()) {
                Track.startMove(false, false);
            }
        }
        // Recomputed each frame, so collecting enough coins drops the countdown to zero or below
        // and stops the forced moves.
        if ((bonusCountdown = getRemainingNeeded()) > 0 && !Track.isQueued()) {
            Track.startMove(true, false);
        }
        // The type is read even while moving, so the top icon and results follow the entry under
        // the cursor.
        switch (currentGroup) {
            case 1:
                currentType = groupOneIds[currentIndex - 1];
                break;
            case 2:
                currentType = groupTwoIds[currentIndex - 5 - 1];
                break;
            case 3:
                currentType = groupThreeIds[currentIndex - 5 - 5 - 1];
                break;
            case 4:
                currentType = groupFourIds[currentIndex - 5 - 5 - 5 - 1];
                break;
        }
        // stepLength changes only once the Track stops, so the length text and scoring never use a
        // passing entry's value.
        if (!Track.isMoving()) {
            switch (currentGroup) {
                case 1:
                    stepLength = groupOneDurations[currentIndex - 1];
                    break;
                case 2:
                    stepLength = groupTwoDurations[currentIndex - 5 - 1];
                    break;
                case 3:
                    stepLength = groupThreeDurations[currentIndex - 5 - 5 - 1];
                    break;
                case 4:
                    stepLength = groupFourDurations[currentIndex - 5 - 5 - 5 - 1];
                    break;
            }
        }
        int timeStep = elapsed;
        levelName = levelLabels[currentIndex - 1];
        // After a stop that followed a key move or startLevel, the scroll starts over with a
        // one-second hold.
        if (!Track.isMoving() && firstStepFlag) {
            firstStepFlag = false;
            scrollCarry = 1000;
            scrollPos = 0;
            scrollDir = 1;
        }
        // Scrolls the level name back and forth when it is wider than the screen
        scrollCarryTemp = scrollCarry;
        // Label width includes 4 pixels of margin. Only text wider than the screen scrolls;
        // shorter text is pinned at 0.
        int labelWidth = bigFont.stringWidth(levelName) + 4;
        scrollTemp = scrollPos;
        scrollTempDir = scrollDir;
        int screenWidth = Display.getWidth();
        int labelW = labelWidth;
        int step = timeStep;
        scrollTemp = scrollPos;
        scrollTempDir = scrollDir;
        int overflow;
        if ((overflow = labelW - screenWidth) <= 0) {
            scrollTemp = 0;
        } else {
            // The range runs 12 pixels past each end. paint clamps the shift, so those 12 steps of
            // 40 ms become a 480 ms pause at each end.
            overflow += 12;
            scrollCarryTemp -= step;
            // One pixel per 40 ms owed. With carry 30 and elapsed 100, the carry becomes -70, then
            // two moves bring it to 10, so the name shifts 2 pixels.
            while (scrollCarryTemp < 0) {
                if (scrollTempDir == 1) {
                    scrollTemp++;
                } else {
                    scrollTemp--;
                }
                // Hitting an end reverses direction: overflow+12 turns it back, and -12 turns it
                // forward.
                if (scrollTemp > overflow) {
                    scrollTemp = overflow;
                    scrollTempDir = 0;
                } else if (scrollTemp < -12) {
                    scrollTemp = -12;
                    scrollTempDir = 1;
                }
                scrollCarryTemp += 40;
            }
        }
        // Writes the staged values back in one place after the loop.
        scrollPos = scrollTemp;
        scrollDir = scrollTempDir;
        scrollPos = scrollTemp;
        scrollDir = scrollTempDir;
        scrollCarry = scrollCarryTemp;
        // Same scrolling for the footer text
        int hintStep = elapsed;
        hintCarryTemp = hintCarry;
        hintScrollTemp = hintScroll;
        hintDirTemp = hintDir;
        // The footer shares its line with a space and the cross icon, so its available width is
        // the screen minus both.
        int hintLimit = Display.getWidth() - smallFont.stringWidth(" ") - crossIcon.getWidth();
        int footerW = footerWidth;
        int hintStepCopy = hintStep;
        hintScrollTemp = hintScroll;
        hintDirTemp = hintDir;
        int hintOverflow;
        if ((hintOverflow = footerW - hintLimit) <= 0) {
            hintScrollTemp = 0;
        } else {
            hintOverflow += 12;
            hintCarryTemp -= hintStepCopy;
            while (hintCarryTemp < 0) {
                if (hintDirTemp == 1) {
                    hintScrollTemp++;
                } else {
                    hintScrollTemp--;
                }
                if (hintScrollTemp > hintOverflow) {
                    hintScrollTemp = hintOverflow;
                    hintDirTemp = 0;
                } else if (hintScrollTemp < -12) {
                    hintScrollTemp = -12;
                    hintDirTemp = 1;
                }
                hintCarryTemp += 40;
            }
        }
        hintScroll = hintScrollTemp;
        hintDir = hintDirTemp;
        hintScroll = hintScrollTemp;
        hintDir = hintDirTemp;
        hintCarry = hintCarryTemp;
        // The pointer animation after a purchase runs to its end, then resets phase to 0 and
        // clears pendingBonus.
        if (animatingFlag) {
            pointerIcon.update(elapsed);
            if (pointerIcon.isFinished()) {
                animatingFlag = false;
                pointerIcon.play(0);
                pendingBonus = 0;
                phase = 0;
                repaintRequested = true;
            }
        }
        // Each visible new coin advances its own frame by the elapsed time, capped at the animated
        // coin's frame count.
        if (phase == 2 || phase == 3) {
            for (int j = 0; j < visibleCount; j++) {
                pendingPoints[j] += elapsed;
                if (pendingPoints[j] > maxCoins) {
                    pendingPoints[j] = maxCoins;
                }
            }
        }
        // An improvement recorded by recordBestScore starts the award: the old coins show for 500
        // ms first.
        if (phase == 0) {
            if (pendingBonus > 0) {
                phase = 1;
                phaseTimer = 500;
                repaintRequested = true;
            }
        } else if (phase == 1) {
            // After the hold, phase 2 begins with no new coins shown; phaseTimer is 0, so paint
            // adds the first coin at once.
            if (phaseTimer > 0 && (phaseTimer -= elapsed) <= 0) {
                phaseTimer = 0;
                phase = 2;
                visibleCount = 0;
            }
        } else if (phase == 2) {
            // Only runs the 500 ms timer down; paint sees it reach 0 and either shows another coin
            // or moves on.
            if (phaseTimer > 0 && (phaseTimer -= elapsed) <= 0) {
                phaseTimer = 0;
            }
        } else if (phase == 3) {
            // A 500 ms hold after the last coin. Then phase 4 plays the shield from frame 0 when
            // the entry had no coins before, otherwise phase 5.
            if (phaseTimer > 0) {
                if ((phaseTimer -= elapsed) <= 0) {
                    phaseTimer = 0;
                }
            } else if (partialCount == 0) {
                phase = 4;
                shieldIcon.play(0);
            } else {
                phase = 5;
            }
        } else if (phase == 4) {
            // Waits for the shield animation to finish.
            shieldIcon.update(elapsed);
            if (shieldIcon.isFinished()) {
                phase = 5;
            }
        } else if (phase == 5) {
            // A finish request ends the award, resets the entry to 1 and switches the menu state,
            // returning 33.
            if (finishRequested) {
                finishRequested = false;
                pendingBonus = 0;
                phase = 0;
                currentIndex = 1;
                exitFlag = true;
                MenuController.setState(8);
                return 33;
            }
            // A purchase goes to phase 9, which moves to the first entry of the highest unlocked
            // group.
            if (purchaseFlag) {
                phase = 9;
            } else {
                int unlockCost = 0;
                // Looks at the next entry with wrap-around, so entry 20 checks entry 1.
                int nextState = currentIndex + 1;
                if (nextState > groupCount)
                    nextState = 1;
                switch (getGroupOf(nextState)) {
                    case 1:
                        unlockCost = groupOneStates[nextState - 1];
                        break;
                    case 2:
                        unlockCost = groupTwoStates[nextState - 5 - 1];
                        break;
                    case 3:
                        unlockCost = groupThreeStates[nextState - 5 - 5 - 1];
                        break;
                    case 4:
                        unlockCost = groupFourStates[nextState - 5 - 5 - 5 - 1];
                        break;
                }
                // An unscored next entry in an unlocked group makes the Track step forward one
                // (phase 7). The frame returns -1 at once, so the phase 7 move starts on the next
                // frame.
                if (unlockCost == 0) {
                    int locked = 0;
                    int checkIndex = currentIndex + 1;
                    if (checkIndex > groupCount)
                        checkIndex = 1;
                    switch (getGroupOf(checkIndex)) {
                        case 2:
                            if (unlockFlags[1] == 0)
                                locked = 1;
                            break;
                        case 3:
                            if (unlockFlags[2] == 0)
                                locked = 1;
                            break;
                        case 4:
                            if (unlockFlags[3] == 0)
                                locked = 1;
                            break;
                    }
                    if (locked == 0) {
                        phase = 7;
                        return -1;
                    }
                }
                // Otherwise the Track returns to the first entry of the current group.
                phase = 8;
            }
        } else if (phase == 6) {
            // Steps back one entry, wrapping from entry 1 to the Track's last, then waits in phase
            // 10.
            int current;
            int target;
            if ((target = (current = Track.getPosition()) - 1) < 1) {
                target = Track.getCount();
            }
            Track.moveTo(current, target, Track.stepMode, false);
            phase = 10;
        } else if (phase == 7) {
            // Steps forward one entry, wrapping from the last to 1.
            int current;
            int target;
            if ((target = (current = Track.getPosition()) + 1) > Track.getCount()) {
                target = 1;
            }
            Track.moveTo(current, target, Track.stepMode, true);
            phase = 10;
        } else if (phase == 8) {
            // Target is the group's first entry: 1, 6, 11 or 16.
            int current;
            int target = (current = Track.getPosition()) + 1;
            switch (currentGroup) {
                case 1:
                    target = 1;
                    break;
                case 2:
                    target = 6;
                    break;
                case 3:
                    target = 11;
                    break;
                case 4:
                    target = 16;
                    break;
            }
            Track.moveTo(current, target, Track.stepMode, false);
            phase = 10;
        } else if (phase == 9) {
            // With no group from 2 to 4 unlocked, getHighestUnlocked returns 0 and the target
            // stays 0.
            int current = Track.getPosition();
            int target = 0;
            switch (getHighestUnlocked()) {
                case 2:
                    target = 6;
                    break;
                case 3:
                    target = 11;
                    break;
                case 4:
                    target = 16;
                    break;
            }
            Track.moveTo(current, target, Track.resetMode, true);
            phase = 10;
        } else if (phase == 10 && !animatingFlag && !Track.isMoving()) {
            // After a purchase move ends, the pointer animation runs before returning to phase 0;
            // otherwise phase 0 resumes and the commands are rebuilt.
            if (purchaseFlag) {
                purchaseFlag = false;
                animatingFlag = true;
            }
            if (!animatingFlag) {
                pendingBonus = 0;
                phase = 0;
                repaintRequested = true;
            }
        }
        return -1;
    }

    /**
     * Hands every group's states and the coin count to TutorialScreen.evaluateInput.
     */
    private static void saveProgress() {
        TutorialScreen.evaluateInput(groupOneStates, groupTwoStates, groupThreeStates, groupFourStates, collectedCount);
    }

    /**
     * Prepares play of the current entry. stepTotal must come from the start request in update,
     * and stepLength must be the stopped entry's length. Type 2 entries get 50 bonus per step, so
     * 4 steps give 200.
     */
    public static void beginStep() {
        currentStep = 1;
        stepIndex = stepTotal;
        if (currentType == 2) {
            bonusValue = stepLength * 50;
        } else {
            bonusValue = 0;
        }
        lastResult = 0;
        resultValue = 0;
        accumulatedTotal = 0;
        Assets.getClock().resetTimer();
    }

    public static void paint(Graphics graphics) {
        // Nothing is drawn on the frame a reset or shop request is pending, or on the one frame
        // after a finish.
        if (exitFlag || resetRequested || shopRequested) {
            if (exitFlag)
                exitFlag = false;
            return;
        }
        int screenWidth = Display.getWidth();
        Display.getHeight();
        Label marker = null;
        int offset = 0;
        int altOffset = 0;
        boolean swapMarker = false;
        Label altMarker = null;
        Graphics graphics1 = graphics;
        int center = Display.getWidth();
        // The labeled block lets the wrap-around case draw its own markers and skip the generic
        // drawing below.
        markers:
        if (Track.getState() == 2) {
            switch (currentGroup) {
                case 1:
                    marker = leftMarker;
                    break;
                case 2:
                    marker = middleMarker;
                    break;
                case 3:
                    marker = rightMarker;
                    break;
                case 4:
                    marker = trailMarker;
                    break;
            }
            // State 2 draws only the current group's marker, centered on the row.
            marker.draw(graphics1, center >> 1, rowY);
        } else {
            if (Track.isMoving()) {
                // While moving across a group border, two group markers are drawn side by side
                if ((currentIndex == 5 || currentIndex == 6) && trackPosition < Track.getBoundary(5) && trackPosition > Track.getBoundary(6)) {
                    // Between entries 5 and 6 the position lies between boundaries 5 and 6. The
                    // left group's marker is drawn shifted by trackPosition minus boundary 5, and
                    // the next marker one screen width to its right.
                    swapMarker = true;
                    marker = leftMarker;
                    altMarker = middleMarker;
                    offset = Track.getBoundary(5);
                } else if ((currentIndex == 10 || currentIndex == 11) && trackPosition < Track.getBoundary(10) && trackPosition > Track.getBoundary(11)) {
                    swapMarker = true;
                    marker = middleMarker;
                    altMarker = rightMarker;
                    offset = Track.getBoundary(10);
                } else if ((currentIndex == 15 || currentIndex == 16) && trackPosition < Track.getBoundary(15) && trackPosition > Track.getBoundary(16)) {
                    swapMarker = true;
                    marker = rightMarker;
                    altMarker = trailMarker;
                    offset = Track.getBoundary(15);
                } else if ((currentIndex == groupCount || currentIndex == 1)) {
                    // Across the wrap between entry 20 and entry 1, a position past either end of
                    // the Track draws the first and last group markers one screen apart.
                    int minOffset = Track.getMinOffset();
                    int span = Track.getSpan();
                    if (trackPosition < minOffset || trackPosition > 0) {
                        Label leftLabel = leftMarker;
                        Label trail = trailMarker;
                        // A positive offset shifts directly; a negative one beyond the minimum is
                        // brought back into range by adding the Track span.
                        if (trackPosition > 0) {
                            altOffset = trackPosition;
                        } else if (trackPosition < 0) {
                            altOffset = trackPosition + span;
                        }
                        int x = (center >> 1) + altOffset;
                        leftLabel.draw(graphics1, x, rowY);
                        trail.draw(graphics1, x - center, rowY);
                        break markers;
                    }
                    // In mode 1, a stop exactly half a screen before the minimum offset recenters
                    // the marker through offset.
                    if (Track.getMode() == 1 && trackPosition == minOffset - (center >> 1)) {
                        offset = -(trackPosition - minOffset);
                    }
                    // Modes 2 and 1 choose which pair to blend near the wrap: from the last entry
                    // toward the first, or from the first back toward the last.
                    if (Track.getMode() == 2) {
                        if (currentIndex == groupCount && trackPosition < Track.getBoundary(groupCount)) {
                            swapMarker = true;
                            marker = trailMarker;
                            altMarker = leftMarker;
                            offset = Track.getBoundary(groupCount);
                        } else if (currentIndex == 1 && trackPosition > 0) {
                            swapMarker = true;
                            marker = leftMarker;
                            altMarker = trailMarker;
                            altOffset = trackPosition;
                        }
                    } else if (Track.getMode() == 1) {
                        if (currentIndex == groupCount && trackPosition < Track.getBoundary(groupCount)) {
                            swapMarker = true;
                            marker = trailMarker;
                            altMarker = leftMarker;
                            offset = Track.getBoundary(groupCount);
                        } else if (currentIndex == 1 && (trackPosition > 0 || trackPosition < Track.getBoundary(groupCount))) {
                            swapMarker = true;
                            marker = leftMarker;
                            altMarker = trailMarker;
                            // A negative position on entry 1 is measured from the last boundary so
                            // the pair slides in from the right.
                            if (trackPosition < 0) {
                                int boundary = Track.getBoundary(groupCount);
                                altOffset = -(trackPosition - boundary);
                            } else {
                                altOffset = trackPosition;
                            }
                        }
                    }
                }
            }
            if (swapMarker) {
                int unusedLocal = 0;
                // An altOffset of 0 means the pair is measured from a boundary and the second
                // marker sits to the right; otherwise the second marker sits one screen to the
                // left.
                if (altOffset == 0) {
                    int labelX = (center >> 1) + (trackPosition - offset);
                    marker.draw(graphics1, labelX, rowY);
                    altMarker.draw(graphics1, labelX + center, rowY);
                } else {
                    int labelX = (center >> 1) + altOffset;
                    marker.draw(graphics1, labelX, rowY);
                    altMarker.draw(graphics1, labelX - center, rowY);
                }
            } else {
                // No border is being crossed, so the current group's marker is drawn centered.
                switch (currentGroup) {
                    case 1:
                        marker = leftMarker;
                        break;
                    case 2:
                        marker = middleMarker;
                        break;
                    case 3:
                        marker = rightMarker;
                        break;
                    case 4:
                        marker = trailMarker;
                        break;
                }
                marker.draw(graphics1, center >> 1, rowY);
            }
        }
        Track.paintBack(graphics);
        // During phases 1 to 3 the coin row replaces the Track's front layer: old coins, then
        // animated new ones, then empty coins, 5 in all.
        if (phase == 1 || phase == 2 || phase == 3) {
            Graphics graphics2 = graphics;
            Label filled = ResourceBundle.getInstance().getLabel(1703940);
            Label animated = ResourceBundle.getInstance().getLabel(2097159);
            Label empty = ResourceBundle.getInstance().getLabel(1703941);
            animated.setFrame(0);
            int coinWidth = filled.getWidth();
            int coinLeft = startX;
            int coinTop = coinY;
            if (phase == 1) {
                for (int j = 0; j < partialCount; j++) {
                    filled.draw(graphics2, coinLeft, coinTop);
                    coinLeft += coinWidth + 4;
                }
                for (int j = 0; j < 5 - partialCount; j++) {
                    empty.draw(graphics2, coinLeft, coinTop);
                    coinLeft += coinWidth + 4;
                }
            } else if (phase == 2 || phase == 3) {
                // Phase 2 advances here, not in update. For 2 old coins and a result of 5, coins
                // appear at three 500 ms ticks; the fourth tick sees 2 + 3 = 5 and moves to phase
                // 3.
                if (phase == 2 && phaseTimer == 0) {
                    phaseTimer = 500;
                    if (partialCount + visibleCount == resultValue) {
                        if (partialCount == 0) {
                            phase = 4;
                        } else {
                            phase = 3;
                        }
                    } else {
                        visibleCount++;
                    }
                }
                for (int j = 0; j < partialCount; j++) {
                    filled.draw(graphics2, coinLeft, coinTop);
                    coinLeft += coinWidth + 4;
                }
                for (int j = 0; j < visibleCount; j++) {
                    animated.setFrame(pendingPoints[j]);
                    animated.draw(graphics2, coinLeft, coinTop);
                    coinLeft += coinWidth + 4;
                }
                for (int j = 0; j < 5 - partialCount - visibleCount; j++) {
                    empty.draw(graphics2, coinLeft, coinTop);
                    coinLeft += coinWidth + 4;
                }
            }
        } else {
            Track.paintFront(graphics);
        }
        int labelY = bigFontHeight >> 3;
        Graphics graphics2 = graphics;
        if (levelName != null) {
            int screenW2 = Display.getWidth();
            int stringWidth = bigFont.stringWidth(levelName);
            int labelX = (screenW2 >> 1) - (stringWidth >> 1);
            // A name narrower than the screen minus 4 pixels is centered; a wider one is clipped
            // to a band 2 pixels in from each edge and shifted by scrollPos.
            int fits = stringWidth <= screenW2 - 4 ? 1 : 0;
            int clipX = graphics2.getClipX();
            int clipY = graphics2.getClipY();
            int clipWidth = graphics2.getClipWidth();
            int clipHeight = graphics2.getClipHeight();
            if (fits == 0) {
                // Moves the left edge to x = 2, since centering a wider string placed it left of
                // the screen.
                labelX += (stringWidth - screenW2 >> 1) + 2;
                int clipRight = clipX + clipWidth;
                int clipBottom = clipY + clipHeight;
                int clipLeft = Math.max(clipX, labelX);
                int clipTop = Math.max(clipY, labelY);
                graphics2.setClip(clipLeft, clipTop, Math.max(clipLeft, Math.min(clipRight, labelX + (screenW2 - 4))) - clipLeft,
                        Math.max(clipTop, Math.min(clipBottom, labelY + bigFont.getHeight())) - clipTop);
                // Negative scroll values, the 12-pixel pause at the start, leave the name
                // unshifted. The shift is capped at the excess width, which makes the pause at the
                // far end.
                if (scrollPos >= 0) {
                    labelX -= Math.min(stringWidth - (screenW2 - 4), scrollPos);
                }
            }
            bigFont.drawText(graphics2, levelName, labelX, labelY, 20);
            // Restores the caller's clip, which the scroll band narrowed.
            graphics2.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        // Header, footer and length text are hidden while the intro delay or move is pending.
        if (delay <= 0 && !waitingFlag) {
            // The header sits two small lines above the marker row's top, and the circle icon is
            // placed just right of it.
            int titleY = rowY - (leftMarker.getHeight() >> 1) - 2 * smallFontHeight;
            int titleX = (screenWidth >> 1) - (circleIcon.getWidth() >> 1);
            smallFont.drawText(graphics, headerText, titleX, titleY, 17);
            int iconX = titleX + (headerWidth >> 1);
            int iconY = titleY + (smallFont.getHeight() >> 1);
            circleIcon.setPosition(iconX, iconY);
            int footerY = iconY - (smallFont.getHeight() >> 1) + smallFontHeight;
            Graphics graphics3 = graphics;
            if (footerText != null) {
                int footerScreenW = Display.getWidth();
                int stringWidth = smallFont.stringWidth(" ");
                int footerTotal = smallFont.stringWidth(footerText) + stringWidth + crossIcon.getWidth();
                boolean footerFits = footerTotal <= footerScreenW - 4;
                int clipX = graphics3.getClipX();
                int clipY = graphics3.getClipY();
                int clipWidth = graphics3.getClipWidth();
                int clipHeight = graphics3.getClipHeight();
                // A fitting footer is centered with the cross icon after it. A wider one is
                // clipped from x = 2, scrolled by hintScroll, and the cross is pinned at the right
                // edge.
                if (footerFits) {
                    int footerWithSpace = AppController.textWidth(new StringBuffer().append(footerText).append(" ").toString(), smallFont);
                    int unusedPart = 0;
                    int footerIconSpan = footerWithSpace + crossIcon.getWidth();
                    int footerX = (footerScreenW >> 1) - (crossIcon.getWidth() >> 1);
                    smallFont.drawText(graphics3, footerText, footerX, footerY, 17);
                    crossIcon.setPosition(footerX + (footerIconSpan >> 1), footerY + (crossIcon.getHeight() >> 1));
                } else {
                    int footerDrawX = 2;
                    int clipRight = clipX + clipWidth;
                    int clipBottom = clipY + clipHeight;
                    int clipLeft = Math.max(clipX, 2);
                    int clipTop = Math.max(clipY, footerY);
                    int cW = Math.max(clipLeft, Math.min(clipRight, 2 + (footerScreenW - 4 - stringWidth - crossIcon.getWidth()))) - clipLeft;
                    int cH = Math.max(clipTop, Math.min(clipBottom, footerY + smallFont.getHeight())) - clipTop;
                    graphics3.setClip(clipLeft, clipTop, cW, cH);
                    if (hintScroll >= 0) {
                        footerDrawX = 2 - Math.min(footerTotal - (footerScreenW - 4), hintScroll);
                    }
                    smallFont.drawText(graphics3, footerText, footerDrawX, footerY, 20);
                    graphics3.setClip(clipX, clipY, clipWidth, clipHeight);
                    int crossX = footerScreenW - 2 - (crossIcon.getWidth() >> 1);
                    crossIcon.setPosition(crossX, footerY + (crossIcon.getHeight() >> 1));
                }
            }
            // The entry's length and unit are shown above the coin row only while the Track is
            // stopped, when stepLength matches the entry.
            if (!Track.isMoving()) {
                int unitY = coinY - coinLabelHeight - (smallFontHeight >> 1);
                smallFont.drawText(graphics, new StringBuffer().append(stepLength).append(" ").append(unitSuffix).toString(), screenWidth >> 1, unitY, 17);
            }
        }
        // The current entry's stored coin count; any value above zero means it has been scored
        // before.
        int stepValue = 0;
        switch (currentGroup) {
            case 1:
                stepValue = groupOneStates[currentIndex - 1];
                break;
            case 2:
                stepValue = groupTwoStates[currentIndex - 5 - 1];
                break;
            case 3:
                stepValue = groupThreeStates[currentIndex - 5 - 5 - 1];
                break;
            case 4:
                stepValue = groupFourStates[currentIndex - 5 - 5 - 5 - 1];
                break;
        }
        // The shield plays on a scored entry while idle, and during the award when the entry had
        // old coins. In phase 4 of a first-time award the running animation is drawn without
        // restarting it.
        if (stepValue > 0 && !Track.isMoving() && phase == 0) {
            paintShield(graphics, false);
        } else if (phase != 0 && partialCount > 0) {
            paintShield(graphics, false);
        } else if (phase != 0 && partialCount == 0 && phase == 4) {
            paintShield(graphics, true);
        }
        // The unlock panel shows while a countdown runs after the intro, or for the group just
        // purchased, or during the pointer animation. The post-purchase states show only the
        // pointer.
        if (bonusCountdown > 0 && delay <= 0 && !timeUp && !waitingFlag || purchaseFlag && unlockedGroup == currentGroup || animatingFlag) {
            Graphics graphics3 = graphics;
            panel.paint(graphics3);
            int panelX = panel.frameX;
            int panelY = panel.frameY;
            int panelW = panel.frameWidth;
            int panelH = panel.frameHeight;
            game.drawFrame(graphics3, panelX, panelY, panelW, panelH);
            if (purchaseFlag || animatingFlag) {
                paintButtons(graphics, true);
            } else {
                paintButtons(graphics, false);
            }
        }
        // The Track cursor is drawn only when idle and after the intro delay.
        if (phase == 0 && delay <= 0) {
            Track.paintCursor(graphics, false);
        }
    }

    /**
     * pointerOnly draws just the centered pointer. Otherwise it draws the button for the current
     * group, slot 0 for group 2 up to slot 2 for group 4, from the pieces measured in
     * layoutButtons.
     */
    private static void paintButtons(Graphics graphics, boolean pointerOnly) {
        int charWidth = smallFont.charWidth(' ');
        int unusedA = 0;
        int unusedB = 0;
        int screenWidth = Display.getWidth();
        int screenHeight = Display.getHeight();
        if (pointerOnly) {
            pointerIcon.draw(graphics, screenWidth >> 1, screenHeight >> 1);
        } else if (!AppController.hasLayoutA() && !AppController.hasLayoutB() && !AppController.hasLayoutC()) {
            int slot = 0;
            switch (currentGroup) {
                case 2:
                    slot = 0;
                    break;
                case 3:
                    slot = 1;
                    break;
                case 4:
                    slot = 2;
                    break;
            }
            int centerY = screenHeight >> 1;
            // Left-aligns the button's total width at the screen center, then places each piece by
            // half-widths: pointer, space, label center, space, arrow or coin.
            int pointerX = (screenWidth >> 1) - (buttonWidths[slot] >> 1) + (pointerIcon.getWidth() >> 1);
            pointerIcon.draw(graphics, pointerX, centerY);
            int labelX = pointerX + ((pointerIcon.getWidth() >> 1) + charWidth + (labelWidths[slot] >> 1));
            int labelY = centerY - (smallFontHeight >> 1);
            smallFont.drawText(graphics, buttonLabels[slot], labelX, labelY, 17);
            int arrowX = labelX + ((labelWidths[slot] >> 1) + charWidth + (arrowButton.getWidth() >> 1));
            int arrowY = labelY + (smallFontHeight >> 1);
            arrowButton.draw(graphics, arrowX, arrowY);
        } else {
            int slot = 0;
            switch (currentGroup) {
                case 2:
                    slot = 0;
                    break;
                case 3:
                    slot = 1;
                    break;
                case 4:
                    slot = 2;
                    break;
            }
            int centerY = screenHeight >> 1;
            int pointerX = (screenWidth >> 1) - (buttonWidths[slot] >> 1) + (pointerIcon.getWidth() >> 1);
            pointerIcon.draw(graphics, pointerX, centerY);
            int labelX = pointerX + ((pointerIcon.getWidth() >> 1) + charWidth + (labelWidths[slot] >> 1));
            int labelY = centerY - (smallFontHeight >> 1);
            smallFont.drawText(graphics, buttonLabels[slot], labelX, labelY, 17);
            int coinX = labelX + ((labelWidths[slot] >> 1) + charWidth + (coinIcon.getWidth() >> 1));
            int coinYPos = labelY + (smallFontHeight >> 1);
            coinIcon.draw(graphics, coinX, coinYPos);
            int labelX2 = coinX + ((coinIcon.getWidth() >> 1) + charWidth + (labelWidths[3] >> 1));
            int labelY2 = coinYPos - (smallFontHeight >> 1);
            smallFont.drawText(graphics, buttonLabels[3], labelX2, labelY2, 17);
        }
    }

    /**
     * Draws the shield over the marker's top-left corner. Unless instant, it replays animation 3
     * on each call.
     */
    private static void paintShield(Graphics graphics, boolean instant) {
        int shieldX = (Display.getWidth() >> 1) - (leftMarker.getWidth() >> 1);
        int shieldY = rowY - (leftMarker.getHeight() >> 1);
        if (!instant) {
            shieldIcon.play(3);
        }
        shieldIcon.draw(graphics, shieldX, shieldY);
    }

    /**
     * Key handling only sets request flags or forwards to Track; update consumes the flags on the
     * next frame.
     */
    public static void handleKey(int key, int type) {
        int mapped = Display.mapKey(key);
        // Normal input is accepted after the delay, unless the Track is moving in state 3, the
        // intro move.
        if (delay <= 0 && (!Track.isMoving() || Track.getState() != 3)) {
            // Start (type 3 key 1, or mapped key 53 while a key is held) is ignored while the
            // Track moves, so stepLength belongs to a stopped entry.
            if (type == 3 && (key == 1) || type == 0 && (mapped == 53) && Display.getPressedKey() != -1) {
                if (!Track.isMoving()) {
                    startRequested = true;
                }
            } else {
                if (type == 3 && key == 13) {
                    pauseRequested = true;
                } else if (type == 0) {
                    // Mapped keys 52 and 54 move the Track only when idle in phase 0; the name
                    // scroll restarts after the move.
                    if (phase == 0) {
                        if (mapped == 52 || mapped == 54) {
                            Track.handleKey(key, type);
                            MessageOverlay.hide();
                            refreshStatus();
                            repaintRequested = true;
                            firstStepFlag = true;
                            return;
                        }
                        // With cheats on, key code 48 ('0') resets to full completion, and '1' to
                        // '3' score the entry with 1, 3 or 5 coins, except while an unlock
                        // countdown runs.
                        if (type == 0 && cheatsEnabled) {
                            if (key == 48) {
                                resetRequested = true;
                                return;
                            }
                            if (bonusCountdown <= 0) {
                                if (key == 49) {
                                    purchaseTier = 1;
                                    shopRequested = true;
                                    return;
                                }
                                if (key == 50) {
                                    purchaseTier = 3;
                                    shopRequested = true;
                                    return;
                                }
                                if (key == 51) {
                                    purchaseTier = 5;
                                    shopRequested = true;
                                    return;
                                }
                            }
                        }
                    }
                } else if (type == 1) {
                    Track.handleKey(key, type);
                }
            }
        } else if (type == 3 && key == 14 || type == 0 && mapped == 53) {
            // During the intro delay or move, this key skips it: the Track resets to index 0 and
            // both waits clear.
            Track.reset();
            Track.setIndex(0);
            delay = 0;
            timeUp = false;
            waitingFlag = false;
            repaintRequested = true;
        }
    }

    /**
     * True when every entry's state is nonzero; later groups are checked only while the result is
     * still true.
     */
    public static boolean allGroupsComplete() {
        boolean all = true;
        for (int i = 0; i < groupOneStates.length; i++) {
            if (groupOneStates[i] == 0) {
                all = false;
            }
        }
        if (all) {
            for (int i = 0; i < groupTwoStates.length; i++) {
                if (groupTwoStates[i] == 0) {
                    all = false;
                }
            }
        }
        if (all) {
            for (int i = 0; i < groupThreeStates.length; i++) {
                if (groupThreeStates[i] == 0) {
                    all = false;
                }
            }
        }
        if (all) {
            for (int i = 0; i < groupFourStates.length; i++) {
                if (groupFourStates[i] == 0) {
                    all = false;
                }
            }
        }
        return all;
    }

    /**
     * Threshold for the lowest locked group: 10 for group 2, 30 for group 3, 50 for group 4, or 0
     * when all three are unlocked.
     */
    private static int getRequiredCoins() {
        if (unlockFlags[1] == 0)
            return 10;
        if (unlockFlags[2] == 0)
            return 30;
        if (unlockFlags[3] == 0)
            return 50;
        return 0;
    }

    /**
     * Coins missing for the current group when it is locked, for example 10 - 7 = 3. It goes
     * negative once enough are held, and is 0 for group 1 or unlocked groups.
     */
    private static int getRemainingNeeded() {
        int remaining = 0;
        switch (currentGroup) {
            case 2:
                if (unlockFlags[1] == 0) {
                    remaining = 10 - collectedCount;
                }
                break;
            case 3:
                if (unlockFlags[2] == 0) {
                    remaining = 30 - collectedCount;
                }
                break;
            case 4:
                if (unlockFlags[3] == 0) {
                    remaining = 50 - collectedCount;
                }
                break;
        }
        return remaining;
    }

    /**
     * The same calculation as getRemainingNeeded for a given group, used to label each button.
     */
    private static int getRemainingFor(int group) {
        int remaining = 0;
        switch (group) {
            case 2:
                if (unlockFlags[1] == 0) {
                    remaining = 10 - collectedCount;
                }
                break;
            case 3:
                if (unlockFlags[2] == 0) {
                    remaining = 30 - collectedCount;
                }
                break;
            case 4:
                if (unlockFlags[3] == 0) {
                    remaining = 50 - collectedCount;
                }
                break;
        }
        return remaining;
    }

    /**
     * Overrides the next computeResult with a fixed result, then is cleared.
     */
    public static void setForcedChoice(int choice) {
        forcedChoice = choice;
    }

    public static int getLastResult() {
        return lastResult;
    }

    /**
     * Turns the clock's state after a step into a result of 0..5 by entry type, adds it to the
     * running total, and on the last step sets resultValue.
     */
    public static void computeResult() {
        Clock clock = Assets.getClock();
        int result = 0;
        int lives = clock.getLivesLeft();
        int maxLives = clock.getMaxLives();
        if (forcedChoice != -1) {
            result = forcedChoice;
            forcedChoice = -1;
        } else {
            switch (currentType) {
                // Type 1 scores by lives left: 5 lives give 1 and 1 life gives 5. More than 5
                // gives 0, and 0 or fewer also leaves 0.
                case 1:
                    if (lives > 5) {
                        result = 0;
                    } else if (lives == 5) {
                        result = 1;
                    } else if (lives == 4) {
                        result = 2;
                    } else if (lives == 3) {
                        result = 3;
                    } else if (lives == 2) {
                        result = 4;
                    } else if (lives == 1) {
                        result = 5;
                    }
                    break;
                // Type 2 scores by streak in bands: 1..9 gives 1, 10..19 gives 2, and so on up to
                // 40 or more for 5.
                case 2:
                    int streak;
                    if ((streak = clock.getStreak()) == 0) {
                        result = 0;
                    } else if (streak > 0 && streak < 5) {
                        result = 1;
                    } else if (streak >= 5 && streak < 10) {
                        result = 1;
                    } else if (streak >= 10 && streak < 20) {
                        result = 2;
                    } else if (streak >= 20 && streak < 30) {
                        result = 3;
                    } else if (streak >= 30 && streak < 40) {
                        result = 4;
                    } else if (streak >= 40) {
                        result = 5;
                    }
                    break;
                // Type 3 is all or nothing: 5 only when at most one life remains.
                case 3:
                    if (lives > 1) {
                        result = 0;
                    } else {
                        result = 5;
                    }
                    break;
                // Type 4 needs a time bonus of exactly 14 for 5; 12 or more gives 4, so a value
                // above 14 also lands on 4.
                case 4:
                    int timeBonus;
                    if ((timeBonus = Assets.getClock().getTimeBonus()) == 14) {
                        result = 5;
                    } else if (timeBonus >= 12) {
                        result = 4;
                    } else if (timeBonus >= 10) {
                        result = 3;
                    } else if (timeBonus >= 8) {
                        result = 2;
                    } else if (timeBonus >= 6) {
                        result = 1;
                    } else {
                        result = 0;
                    }
                    break;
                // Type 5 scores lives against the clock's maximum. With maxLives 5, 3 lives left
                // give 3; a maximum outside 3..7 with lives between 1 and the maximum gives 0.
                case 5:
                    if (lives > maxLives) {
                        result = 0;
                    } else if (lives == maxLives) {
                        result = 1;
                    } else if (lives == 1) {
                        result = 5;
                    } else {
                        switch (maxLives) {
                            case 3:
                                if (lives == 2) {
                                    result = 3;
                                }
                                break;
                            case 4:
                                if (lives == 2) {
                                    result = 4;
                                } else if (lives == 3) {
                                    result = 2;
                                }
                                break;
                            case 5:
                                if (lives == 2) {
                                    result = 4;
                                } else if (lives == 3) {
                                    result = 3;
                                } else if (lives == 4) {
                                    result = 2;
                                }
                                break;
                            case 6:
                                if (lives == 2) {
                                    result = 4;
                                } else if (lives == 3) {
                                    result = 3;
                                } else if (lives == 4) {
                                    result = 2;
                                } else if (lives == 5) {
                                    result = 1;
                                }
                                break;
                            case 7:
                                if (lives == 2) {
                                    result = 4;
                                } else if (lives == 3) {
                                    result = 3;
                                } else if (lives == 4) {
                                    result = 2;
                                } else if (lives == 5) {
                                    result = 2;
                                } else if (lives == 6) {
                                    result = 1;
                                }
                                break;
                        }
                    }
                    break;
            }
        }
        lastResult = result;
        accumulatedTotal += lastResult;
        // On the last step, type 3 keeps the total time as resultValue; other types average the
        // per-step results.
        if (currentStep == stepLength) {
            if (currentType == 3) {
                resultValue = Assets.getClock().getTotalTime();
            } else {
                int total = accumulatedTotal;
                int unusedScore = 0;
                int score;
                // Average times 1000: a total of 7 over 2 steps gives 3500. Fewer than four digits
                // means an average below 1, so resultValue is 0.
                int digits = score = total * 1000 / stepLength;
                int digitCount = 0;
                while (digits > 0) {
                    digits /= 10;
                    digitCount++;
                }
                if (digitCount < 4) {
                    resultValue = 0;
                } else {
                    AppController.recordScore(score, digitCount);
                    // The recorded score goes to AppController, which is cleared when its slot 1
                    // exceeds 4; resultValue is then read back from slot 0.
                    if (AppController.getScore(1) > 4) {
                        AppController.clearScores();
                    }
                    resultValue = AppController.getScore(0);
                }
            }
        }
    }

    public static int getResultValue() {
        return resultValue;
    }

    /**
     * Raises the entry's stored coins to resultValue when that is higher. From 2 to 5 it sets
     * partialCount to 2 and pendingBonus to 3, which starts the award phases. Otherwise
     * pendingBonus stays 0.
     */
    private static void recordBestScore() {
        pendingBonus = 0;
        int unusedA = 0;
        int unusedB = 0;
        int result = resultValue;
        switch (currentGroup) {
            case 1:
                int slot = currentIndex - 1;
                if (result > groupOneStates[slot]) {
                    int previous = groupOneStates[slot];
                    partialCount = groupOneStates[slot];
                    pendingBonus = result - previous;
                    groupOneStates[slot] = result;
                }
                break;
            case 2:
                slot = currentIndex - 5 - 1;
                if (result > groupTwoStates[slot]) {
                    int previous = groupTwoStates[slot];
                    partialCount = groupTwoStates[slot];
                    pendingBonus = result - previous;
                    groupTwoStates[slot] = result;
                }
                break;
            case 3:
                slot = currentIndex - 5 - 5 - 1;
                if (result > groupThreeStates[slot]) {
                    int previous = groupThreeStates[slot];
                    partialCount = groupThreeStates[slot];
                    pendingBonus = result - previous;
                    groupThreeStates[slot] = result;
                }
                break;
            case 4:
                slot = currentIndex - 5 - 5 - 5 - 1;
                if (result > groupFourStates[slot]) {
                    int previous = groupFourStates[slot];
                    partialCount = groupFourStates[slot];
                    pendingBonus = result - previous;
                    groupFourStates[slot] = result;
                }
                break;
            default:
                break;
        }
        // Every coin's animation frame restarts, whether or not the score improved.
        for (int j = 0; j < 5; j++) {
            pendingPoints[j] = 0;
        }
    }

    /**
     * A zero result stores nothing. The order matters: the first-completion check reads the old
     * state, recordBestScore then replaces it, the coin gain is added, and progress is saved.
     */
    public static void commitResult() {
        if (resultValue > 0) {
            awardCompletedStep();
            recordBestScore();
            accumulateBonus();
            saveProgress();
        }
    }

    /**
     * Type 1 entries give 5 per step and type 3 give 1 per step; other types give 0.
     */
    public static int getBonusCoins() {
        int multiplier = 0;
        if (currentType == 1) {
            multiplier = 5;
        } else if (currentType == 3) {
            multiplier = 1;
        }
        return stepLength * multiplier;
    }

    /**
     * Unlocks only the lowest locked group, and only once enough coins are held for its threshold.
     * purchaseFlag and unlockedGroup then drive the panel and the phase 9 move.
     */
    public static boolean tryUnlockNext() {
        int required;
        if ((required = getRequiredCoins()) != 0 && collectedCount >= required) {
            for (int i = 1; i < 4; i++) {
                if (unlockFlags[i] == 0) {
                    unlockFlags[i] = 1;
                    unlockedGroup = i + 1;
                    purchaseFlag = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans flags 3 down to 1 and returns the first unlocked group as 4, 3 or 2; setting i to 0
     * ends the loop. It returns 0 when none are unlocked.
     */
    public static int getHighestUnlocked() {
        int highest = 0;
        for (int i = 3; i > 0; i--) {
            if (unlockFlags[i] == 1) {
                highest = i + 1;
                i = 0;
            }
        }
        return highest;
    }

    /**
     * Maps entry 1..20 to group 1..4 in blocks of five; anything else gives 0.
     */
    private static int getGroupOf(int step) {
        int group = 0;
        if (step >= 1 && step < 6) {
            group = 1;
        } else if (step >= 6 && step < 11) {
            group = 2;
        } else if (step >= 11 && step < 16) {
            group = 3;
        } else if (step >= 16 && step < 21) {
            group = 4;
        }
        return group;
    }

    public static DataReader writeState(DataReader stream) {
        int unusedValue = 0;
        // During the intro move in state 3, position 1 of group 1 is written instead of the
        // current one.
        if (Track.isMoving() && Track.getState() == 3) {
            stream.writeInt(1);
            stream.writeInt(1);
        } else {
            stream.writeInt(currentGroup);
            stream.writeInt(currentIndex);
        }
        stream.writeInt(totalScore);
        stream.writeInt(collectedCount);
        // Each array is written with its length first, so readState can size the arrays from the
        // stream.
        stream.writeInt(unlockFlags.length);
        for (int j = 0; j < unlockFlags.length; j++) {
            stream.writeInt(unlockFlags[j]);
        }
        stream.writeInt(groupOneStates.length);
        for (int j = 0; j < groupOneStates.length; j++) {
            stream.writeInt(groupOneStates[j]);
        }
        stream.writeInt(groupTwoStates.length);
        for (int j = 0; j < groupTwoStates.length; j++) {
            stream.writeInt(groupTwoStates[j]);
        }
        stream.writeInt(groupThreeStates.length);
        for (int j = 0; j < groupThreeStates.length; j++) {
            stream.writeInt(groupThreeStates[j]);
        }
        stream.writeInt(groupFourStates.length);
        for (int j = 0; j < groupFourStates.length; j++) {
            stream.writeInt(groupFourStates[j]);
        }
        return stream;
    }

    /**
     * Reads fields in exactly writeState's order and allocates every array at its stored length.
     */
    public static DataReader readState(DataReader stream) {
        int unusedA = 0;
        int unusedB = 0;
        currentGroup = stream.readInt();
        currentIndex = stream.readInt();
        totalScore = stream.readInt();
        collectedCount = stream.readInt();
        int unlockCount;
        unlockFlags = new int[unlockCount = stream.readInt()];
        for (int j = 0; j < unlockCount; j++) {
            unlockFlags[j] = stream.readInt();
        }
        int groupOneCount;
        groupOneStates = new int[groupOneCount = stream.readInt()];
        for (int j = 0; j < groupOneCount; j++) {
            groupOneStates[j] = stream.readInt();
        }
        int groupTwoCount;
        groupTwoStates = new int[groupTwoCount = stream.readInt()];
        for (int j = 0; j < groupTwoCount; j++) {
            groupTwoStates[j] = stream.readInt();
        }
        int groupThreeCount;
        groupThreeStates = new int[groupThreeCount = stream.readInt()];
        for (int j = 0; j < groupThreeCount; j++) {
            groupThreeStates[j] = stream.readInt();
        }
        int groupFourCount;
        groupFourStates = new int[groupFourCount = stream.readInt()];
        for (int j = 0; j < groupFourCount; j++) {
            groupFourStates[j] = stream.readInt();
        }
        return stream;
    }

    /**
     * Fresh progress: entry 1, no score or coins, and only flag 0 set, so groups 2 to 4 start
     * locked.
     */
    public static DataReader initState(DataReader stream) {
        currentGroup = 1;
        currentIndex = 1;
        totalScore = 0;
        collectedCount = 0;
        unlockFlags = new int[5];
        unlockFlags[0] = 1;
        for (int i = 1; i < unlockFlags.length; i++) {
            unlockFlags[i] = 0;
        }
        groupOneStates = new int[5];
        for (int i = 0; i < groupOneStates.length; i++) {
            groupOneStates[i] = 0;
        }
        groupTwoStates = new int[5];
        for (int i = 0; i < groupTwoStates.length; i++) {
            groupTwoStates[i] = 0;
        }
        groupThreeStates = new int[5];
        for (int i = 0; i < groupThreeStates.length; i++) {
            groupThreeStates[i] = 0;
        }
        groupFourStates = new int[5];
        for (int i = 0; i < groupFourStates.length; i++) {
            groupFourStates[i] = 0;
        }
        // Writes the fresh state straight to the stream in the same layout that readState expects.
        return writeState(stream);
    }
}
