/*
 * Runs a tutorial board screen entirely from static state: a 25-entry flag array whose indexes
 * line up with slotIds, the loaded sprites and the board anchors holds all progress. evaluateInput
 * and activateOption turn game input into flags, a tutorial step, up to two pending slot ids or a
 * pending key, which the caller reads and clears through the getters. init handles indexes 0 to
 * getSlotCount() - 1 one per call, and order matters, since index 0 allocates the sprite array and
 * the anchor step reads the board loaded before it. open then sets a step, after which the caller
 * runs update and paint each frame and feeds key events to onKey. saveState and loadState persist
 * the flags in one fixed order.
 */
import javax.microedition.lcdui.Graphics;

public final class TutorialScreen {

    // Runtime flags for tutorial slots and combined marks.
    private static boolean[] flags = new boolean[25];

    // Slot ids unlocked by the last evaluation, -1 when empty.
    private static int[] pendingSlots = new int[] { -1, -1 };

    // Pending resource id for option slots (22/23/24).
    private static int pendingKey;

    // Resource ids for tutorial section titles.
    public static final int[] titleIds = {
            194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205 };

    // Cached strings loaded lazily.
    private static String[] titles;

    // Resource ids for tutorial section bodies.
    public static final int[] bodyIds = {
            206, 207, 208, 209, 210, 211, 212, 213, 214, 215, 216, 217 };

    // Cached body strings loaded lazily.
    private static String[] bodies;

    // Mapping for visual slots on the board.
    private static Label[] sprites;
    /**
     * Twenty-five resource ids, one per flag index: init loads the label for slotIds[k] into
     * sprites[k], evaluateInput and activateOption publish slotIds[k] as the pending id when flag
     * k becomes set, and entries 0 to 2 give the placeholder sprites that paint shows for locked
     * slots.
     */
    public static final int[] slotIds = {
            2031652, 2031649, 2031625, 2031628, 2031632, 2031644, 2031633, 2031636,
            2031647, 2031641, 2031627, 2031643, 2031630, 2031645, 2031624, 2031650,
            2031654, 2031651, 2031637, 2031626, 2031639, 2097152, 2031642, 2031635,
            2031629 };

    // Set when the screen should be closed.
    private static boolean finished;

    // UI assets used by the tutorial board.
    private static Label background;

    /**
     * Drawn at the scrolled origin by paint; its rects supply the anchor table built at init index
     * len + 7, so it must be loaded at index len + 4 first.
     */
    private static Label board;

    // Icons drawn at the left and right screen edges.
    private static Label leftIcon;

    /**
     * Drawn flush with the right screen edge and centred vertically, mirroring leftIcon on the
     * left edge.
     */
    private static Label rightIcon;

    // Anchor positions extracted from the board layout.
    private static int[][] positions;

    /**
     * Y offset of the text background label; layoutText adds one free-space gap to it to get
     * targetY.
     */
    private static int bodyTop;

    /**
     * Bottom edge of the first rect of the text background label; layoutText places the text in
     * the space between it and the screen bottom.
     */
    private static int startY;

    /**
     * Built at init index len + 9 to cover the screen minus the bar height; open resets it, update
     * advances it and onKey passes every key event to it.
     */
    private static Layout map;

    /**
     * Set at init index len + 1; layoutText and paint use its height as the line step, so it must
     * be set before open.
     */
    private static Surface font;

    // Current tutorial step and scroll offsets.
    public static int step;

    /**
     * Board X currently shown at targetX; open sets it to anchor 0 and update eases it toward
     * positions[step].
     */
    private static int scrollX;

    /**
     * Vertical counterpart of scrollX, eased the same way toward positions[step][1].
     */
    private static int scrollY;

    /**
     * Wrapped title and body lines for the current step, rebuilt on every layoutText call.
     */
    private static String[] lines;

    // Screen anchor of the board.
    private static int targetX;

    /**
     * Screen row where board point scrollY is drawn: bodyTop plus one gap from layoutText.
     */
    private static int targetY;

    /**
     * Horizontal screen centre; paint draws every text line at this X.
     */
    private static int textX;

    /**
     * Y of the first text line, set equal to textBaseY by layoutText.
     */
    private static int textStartY;

    /**
     * Two gaps below startY, raised by half a line when the text wraps to exactly four lines.
     */
    private static int textBaseY;

    /**
     * Wrap width: the screen width, then narrowed to the widest padded line when that is smaller.
     */
    private static int textWidth;

    /**
     * Font height times the number of wrapped lines.
     */
    private static int textHeight;

    /**
     * Sum of d values from update not yet spent on scrolling; reset to 0 once it reaches 33.
     */
    private static int frameAccum;

    /**
     * Set at init index len + 11; update reads its count and commits it when the screen finishes.
     */
    private static AppController controller;

    // Returns the tutorial flag array.
    public static boolean[] getFlags() {
        // Returns the array itself, so writes by the caller change the flags that paint and
        // saveState use.
        return TutorialScreen.flags;
    }

    // Returns slot ids unlocked in the last input check.
    public static int[] getPendingSlots() {
        // Returns the live two-entry array; entries hold slot ids or -1, and evaluateInput resets
        // both at its start.
        return TutorialScreen.pendingSlots;
    }

    // Clears one pending slot after processing.
    public static void clearSlot(int idx) {
        // idx must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
        TutorialScreen.pendingSlots[idx] = -1;
    }

    /**
     * Returns the slot id set by the last activateOption call, or -1 when that call unlocked
     * nothing.
     */
    public static int getPendingKey() {
        return TutorialScreen.pendingKey;
    }

    /**
     * Sets step to 0 without relaying out the text; layoutText runs only from open and onKey.
     */
    public static void resetStep() {
        TutorialScreen.step = 0;
    }

    /**
     * 12 plus the 25 slot ids gives 37, the count of indexes 0 to len + 11 that init handles, so
     * looping init over this count runs every step.
     */
    public static final int getSlotCount() {
        return 12 + TutorialScreen.slotIds.length;
    }

    // Lazy-initializes tutorial assets by index.
    public static final void init(int idx, Surface font, AppController controller) {
        // Each call performs the single step chosen by idx, so loading can be spread over many
        // calls; indexes len + 5 and len + 10 do nothing.
        ResourceBundle bundle = ResourceBundle.getInstance();

        int len = TutorialScreen.slotIds.length;
        // Index 0 must run first, because it allocates the array that indexes 1 to len fill.
        if (idx == 0) {
            TutorialScreen.sprites = new Label[len];
        } else if (idx >= 1 && idx <= len) {
            // Index k from 1 to len loads slot k - 1, so slot 0 comes from index 1 and slot 24
            // from index 25.
            idx--;
            TutorialScreen.sprites[idx] = bundle.getLabel(TutorialScreen.slotIds[idx]);
        } else if (idx == len + 1) {
            TutorialScreen.font = font;
        } else if (idx == len + 2) {
            TutorialScreen.leftIcon = bundle.getLabel(1507415);
        } else if (idx == len + 3) {
            TutorialScreen.rightIcon = bundle.getLabel(1572915);
        } else if (idx == len + 4) {
            TutorialScreen.board = bundle.getLabel(2031648);
        } else if (idx == len + 5) {
        } else if (idx == len + 6) {
            // The background created here is what releaseBackground later disposes and nulls.
            TutorialScreen.background = new Label(1703939);
        } else if (idx == len + 7) {
            // Cache board attachment points once for quick placement.
            Rect[] rects = TutorialScreen.board.getRects();
            // Each anchor keeps a rect's left and top; getStageX, getStageY, open and update read
            // entries 0 to 11, so the board needs at least twelve rects.
            TutorialScreen.positions = new int[rects.length][2];
            for (int i = 0; i < rects.length; i++) {
                TutorialScreen.positions[i][0] = rects[i].left;
                TutorialScreen.positions[i][1] = rects[i].top;
            }
        } else if (idx == len + 8) {
            new Label();
            Label textBg = new Label(Assets.load(2097154, false), false);
            Rect[] rects = textBg.getRects();
            // Only the first rect's bottom and the label's Y offset are kept; the label itself is
            // not stored.
            TutorialScreen.startY = rects[0].bottom;
            TutorialScreen.bodyTop = textBg.getOffsetY();
        } else if (idx == len + 9) {
            TutorialScreen.map = new Layout();
            TutorialScreen.map.init(0, 5, 3);
            TutorialScreen.map.params[1] = 5;
            TutorialScreen.map.setStyle(2);
            // Bounds span the full width and the height above the bar.
            TutorialScreen.map.setBounds(0, 0, Display.getWidth(),
                    Display.getHeight() - Display.getBarHeight());
        } else if (idx == len + 10) {
        } else if (idx == len + 11) {
            TutorialScreen.controller = controller;
        }
    }

    // Reset helper for group A flags.
    private static void resetGroupA() {
        // Unlike the other three reset helpers, this one sets its threshold flag 3 instead of
        // clearing it; tier flags 7 to 9 are cleared.
        TutorialScreen.flags[3] = true;
        TutorialScreen.flags[7] = false;
        TutorialScreen.flags[8] = false;
        TutorialScreen.flags[9] = false;
    }

    // Reset helper for group B flags.
    private static void resetGroupB() {
        TutorialScreen.flags[4] = false;
        TutorialScreen.flags[10] = false;
        TutorialScreen.flags[11] = false;
        TutorialScreen.flags[12] = false;
    }

    // Reset helper for group C flags.
    private static void resetGroupC() {
        TutorialScreen.flags[5] = false;
        TutorialScreen.flags[13] = false;
        TutorialScreen.flags[14] = false;
        TutorialScreen.flags[15] = false;
    }

    // Reset helper for group D flags.
    private static void resetGroupD() {
        TutorialScreen.flags[6] = false;
        TutorialScreen.flags[16] = false;
        TutorialScreen.flags[17] = false;
        TutorialScreen.flags[18] = false;
    }

    // Applies group A slot step rules.
    private static void applyGroupOne(int mode) {
        // Mode 1 is the top tier and sets flags 7 to 9; mode 2 sets 7 and 8 and clears 9; mode 3
        // sets only 7 and clears 8 and 9. Every mode sets flag 7, which evaluateInput treats as
        // the group being started, and sets step 1; any other mode changes nothing.
        if (mode == 1) {
            TutorialScreen.flags[9] = true;
            TutorialScreen.flags[8] = true;
            TutorialScreen.flags[7] = true;
            TutorialScreen.step = 1;
        } else if (mode == 2) {
            TutorialScreen.flags[9] = false;
            TutorialScreen.flags[8] = true;
            TutorialScreen.flags[7] = true;
            TutorialScreen.step = 1;
        } else if (mode == 3) {
            TutorialScreen.flags[9] = false;
            TutorialScreen.flags[8] = false;
            TutorialScreen.flags[7] = true;
            TutorialScreen.step = 1;
        }
    }

    // Applies group B slot step rules.
    private static void applyGroupTwo(int mode) {
        // Same three modes as group A, applied to flags 10 to 12 with step 3.
        if (mode == 1) {
            TutorialScreen.flags[12] = true;
            TutorialScreen.flags[11] = true;
            TutorialScreen.flags[10] = true;
            TutorialScreen.step = 3;
        } else if (mode == 2) {
            TutorialScreen.flags[12] = false;
            TutorialScreen.flags[11] = true;
            TutorialScreen.flags[10] = true;
            TutorialScreen.step = 3;
        } else if (mode == 3) {
            TutorialScreen.flags[12] = false;
            TutorialScreen.flags[11] = false;
            TutorialScreen.flags[10] = true;
            TutorialScreen.step = 3;
        }
    }

    // Applies group C slot step rules.
    private static void applyGroupThree(int mode) {
        // Same three modes as group A, applied to flags 13 to 15 with step 5.
        if (mode == 1) {
            TutorialScreen.flags[15] = true;
            TutorialScreen.flags[14] = true;
            TutorialScreen.flags[13] = true;
            TutorialScreen.step = 5;
        } else if (mode == 2) {
            TutorialScreen.flags[15] = false;
            TutorialScreen.flags[14] = true;
            TutorialScreen.flags[13] = true;
            TutorialScreen.step = 5;
        } else if (mode == 3) {
            TutorialScreen.flags[15] = false;
            TutorialScreen.flags[14] = false;
            TutorialScreen.flags[13] = true;
            TutorialScreen.step = 5;
        }
    }

    // Applies group D slot step rules.
    private static void applyGroupFour(int mode) {
        // Same three modes as group A, applied to flags 16 to 18 with step 7.
        if (mode == 1) {
            TutorialScreen.flags[18] = true;
            TutorialScreen.flags[17] = true;
            TutorialScreen.flags[16] = true;
            TutorialScreen.step = 7;
        } else if (mode == 2) {
            TutorialScreen.flags[18] = false;
            TutorialScreen.flags[17] = true;
            TutorialScreen.flags[16] = true;
            TutorialScreen.step = 7;
        } else if (mode == 3) {
            TutorialScreen.flags[18] = false;
            TutorialScreen.flags[17] = false;
            TutorialScreen.flags[16] = true;
            TutorialScreen.step = 7;
        }
    }

    // Maps option index to pending resource id.
    public static void activateOption(int idx) {
        // Cleared first, so a repeated or unknown option leaves -1: each option yields its slot id
        // only the first time, while its flag is still clear.
        TutorialScreen.pendingKey = -1;
        if (idx == 0) {
            if (!TutorialScreen.flags[22]) {
                TutorialScreen.pendingKey = TutorialScreen.slotIds[22];
                TutorialScreen.flags[22] = true;
                // Options take steps 8 to 10, after thresholds and groups have used 0 to 7.
                TutorialScreen.step = 8;
            }
        } else if (idx == 1) {
            if (!TutorialScreen.flags[23]) {
                TutorialScreen.pendingKey = TutorialScreen.slotIds[23];
                TutorialScreen.flags[23] = true;
                TutorialScreen.step = 9;
            }
        } else if (idx == 2) {
            if (!TutorialScreen.flags[24]) {
                TutorialScreen.pendingKey = TutorialScreen.slotIds[24];
                TutorialScreen.flags[24] = true;
                TutorialScreen.step = 10;
            }
        }
    }

    // Evaluates squares rows and updates tutorial flags/pending slots.
    public static void evaluateInput(int[] squares0, int[] squares1,
            int[] squares2, int[] squares3, int squares) {
        // Both pending entries start empty on every call, so ids from an earlier call are dropped
        // whether or not the caller cleared them.
        TutorialScreen.pendingSlots[0] = -1;
        TutorialScreen.pendingSlots[1] = -1;
        // Thresholds on squares are checked in ascending order, each setting its flag the first
        // time it is met and clearing it once the count drops below; reached ends as the highest
        // newly met one. Example: with flags 3 to 6 clear and squares 35, flags 3, 4 and 5 are
        // set, reached is slotIds[5] and step ends at 4.
        int reached = -1;
        if (squares >= 0) {
            if (!TutorialScreen.flags[3]) {
                TutorialScreen.flags[3] = true;
                reached = TutorialScreen.slotIds[3];
                TutorialScreen.step = 0;
            }
        } else {
            // A negative count clears flag 3, so the next non-negative count unlocks it again.
            TutorialScreen.flags[3] = false;
        }
        if (squares >= 10) {
            if (!TutorialScreen.flags[4]) {
                TutorialScreen.flags[4] = true;
                reached = TutorialScreen.slotIds[4];
                TutorialScreen.step = 2;
            }
        } else {
            TutorialScreen.flags[4] = false;
        }
        if (squares >= 30) {
            if (!TutorialScreen.flags[5]) {
                TutorialScreen.flags[5] = true;
                reached = TutorialScreen.slotIds[5];
                TutorialScreen.step = 4;
            }
        } else {
            TutorialScreen.flags[5] = false;
        }
        if (squares >= 50) {
            if (!TutorialScreen.flags[6]) {
                TutorialScreen.flags[6] = true;
                reached = TutorialScreen.slotIds[6];
                TutorialScreen.step = 6;
            }
        } else {
            TutorialScreen.flags[6] = false;
        }
        // pendingSlots[0] is still -1 here, so a threshold result always takes the first entry.
        if (reached != -1) {
            if (TutorialScreen.pendingSlots[0] == -1) {
                TutorialScreen.pendingSlots[0] = reached;
            } else {
                TutorialScreen.pendingSlots[1] = reached;
            }
        }
        // Each row is checked for a run of matching squares reaching its end.
        int[] row = squares0;
        int found = -1;
        // The labelled block lets any tier result leave both loops at once. Every pass through the
        // loop body ends with a break out of the block, so a scan starts only at index 0, with the
        // tier checks moving i past a leading run before the next check reads row[i]. An empty row
        // changes nothing, while a null row resets the group.
        scanRow0: {
            if (row != null) {
                for (int i = 0; i < row.length; i++) {
                    // Top tier: from a 5 at i, every later cell must be 5 up to the last one; a 5
                    // in the last cell alone never passes, since the inner loop has no later cell.
                    // On the first other value i jumps there. Example: {5,5,5} with flags 7 to 9
                    // clear gives mode 1 and slotIds[9], while {5,5,3} moves i to 2.
                    if (!TutorialScreen.flags[9] && row[i] == 5) {
                        for (int j = i + 1; j < row.length; j++) {
                            if (row[j] == 5) {
                                if (j == row.length - 1) {
                                    TutorialScreen.applyGroupOne(1);
                                    found = TutorialScreen.slotIds[9];
                                    break scanRow0;
                                }
                            } else {
                                i = j;
                                j = row.length;
                            }
                        }
                    }
                    // Middle tier: from a 3 or 4 at i, every cell to the end must be 3, 4 or 5.
                    // Continuing {5,5,3}: row[2] is 3 and the last cell, so mode 2 applies and
                    // slotIds[8] is found.
                    if (!TutorialScreen.flags[8] && (row[i] == 3 || row[i] == 4)) {
                        for (int j = i; j < row.length; j++) {
                            if (row[j] != 3 && row[j] != 4 && row[j] != 5) {
                                i = j;
                                j = row.length;
                            } else if (j == row.length - 1) {
                                TutorialScreen.applyGroupOne(2);
                                found = TutorialScreen.slotIds[8];
                                break scanRow0;
                            }
                        }
                    }
                    // Once flag 7 is set the base tier is never checked again, so mode 3 fires
                    // only while flag 7 is clear.
                    if (TutorialScreen.flags[7]) {
                        break scanRow0;
                    }
                    if (row[i] != 1 && row[i] != 2) {
                        break scanRow0;
                    }
                    // Base tier: from a 1 or 2 at i, any 0 before the end fails. Example: {1,3,4}
                    // passes and sets only flag 7; {2,0,1} fails at index 1.
                    for (int j = i; j < row.length; j++) {
                        if (row[j] == 0) {
                            break scanRow0;
                        }
                        if (j == row.length - 1) {
                            TutorialScreen.applyGroupOne(3);
                            found = TutorialScreen.slotIds[7];
                            break scanRow0;
                        }
                    }
                }
            } else {
                // For group A the reset also sets threshold flag 3.
                TutorialScreen.resetGroupA();
            }
        }
        // A row result takes entry 0 only if nothing was published earlier in this call; otherwise
        // entry 1 is overwritten, so it keeps only the last result. Example: a threshold, then
        // results in rows 0 and 1, leave the row 1 id in entry 1.
        if (found != -1) {
            if (TutorialScreen.pendingSlots[0] == -1) {
                TutorialScreen.pendingSlots[0] = found;
            } else {
                TutorialScreen.pendingSlots[1] = found;
            }
        }
        // Rows 1 to 3 repeat the row 0 scan for groups B, C and D on flags 10 to 12, 13 to 15 and
        // 16 to 18, each with its own reset on null.
        row = squares1;
        found = -1;
        scanRow1: {
            if (row != null) {
                for (int i = 0; i < row.length; i++) {
                    if (!TutorialScreen.flags[12] && row[i] == 5) {
                        for (int j = i + 1; j < row.length; j++) {
                            if (row[j] == 5) {
                                if (j == row.length - 1) {
                                    TutorialScreen.applyGroupTwo(1);
                                    found = TutorialScreen.slotIds[12];
                                    break scanRow1;
                                }
                            } else {
                                i = j;
                                j = row.length;
                            }
                        }
                    }
                    if (!TutorialScreen.flags[11] && (row[i] == 3 || row[i] == 4)) {
                        for (int j = i; j < row.length; j++) {
                            if (row[j] != 3 && row[j] != 4 && row[j] != 5) {
                                i = j;
                                j = row.length;
                            } else if (j == row.length - 1) {
                                TutorialScreen.applyGroupTwo(2);
                                found = TutorialScreen.slotIds[11];
                                break scanRow1;
                            }
                        }
                    }
                    if (TutorialScreen.flags[10]) {
                        break scanRow1;
                    }
                    if (row[i] != 1 && row[i] != 2) {
                        break scanRow1;
                    }
                    for (int j = i; j < row.length; j++) {
                        if (row[j] == 0) {
                            break scanRow1;
                        }
                        if (j == row.length - 1) {
                            TutorialScreen.applyGroupTwo(3);
                            found = TutorialScreen.slotIds[10];
                            break scanRow1;
                        }
                    }
                }
            } else {
                TutorialScreen.resetGroupB();
            }
        }
        if (found != -1) {
            if (TutorialScreen.pendingSlots[0] == -1) {
                TutorialScreen.pendingSlots[0] = found;
            } else {
                TutorialScreen.pendingSlots[1] = found;
            }
        }
        // Group C scan, with flag 13 as its base tier.
        row = squares2;
        found = -1;
        scanRow2: {
            if (row != null) {
                for (int i = 0; i < row.length; i++) {
                    if (!TutorialScreen.flags[15] && row[i] == 5) {
                        for (int j = i + 1; j < row.length; j++) {
                            if (row[j] == 5) {
                                if (j == row.length - 1) {
                                    TutorialScreen.applyGroupThree(1);
                                    found = TutorialScreen.slotIds[15];
                                    break scanRow2;
                                }
                            } else {
                                i = j;
                                j = row.length;
                            }
                        }
                    }
                    if (!TutorialScreen.flags[14] && (row[i] == 3 || row[i] == 4)) {
                        for (int j = i; j < row.length; j++) {
                            if (row[j] != 3 && row[j] != 4 && row[j] != 5) {
                                i = j;
                                j = row.length;
                            } else if (j == row.length - 1) {
                                TutorialScreen.applyGroupThree(2);
                                found = TutorialScreen.slotIds[14];
                                break scanRow2;
                            }
                        }
                    }
                    if (TutorialScreen.flags[13]) {
                        break scanRow2;
                    }
                    if (row[i] != 1 && row[i] != 2) {
                        break scanRow2;
                    }
                    for (int j = i; j < row.length; j++) {
                        if (row[j] == 0) {
                            break scanRow2;
                        }
                        if (j == row.length - 1) {
                            TutorialScreen.applyGroupThree(3);
                            found = TutorialScreen.slotIds[13];
                            break scanRow2;
                        }
                    }
                }
            } else {
                TutorialScreen.resetGroupC();
            }
        }
        if (found != -1) {
            if (TutorialScreen.pendingSlots[0] == -1) {
                TutorialScreen.pendingSlots[0] = found;
            } else {
                TutorialScreen.pendingSlots[1] = found;
            }
        }
        // Group D scan, with flag 16 as its base tier.
        row = squares3;
        found = -1;
        scanRow3: {
            if (row != null) {
                for (int i = 0; i < row.length; i++) {
                    if (!TutorialScreen.flags[18] && row[i] == 5) {
                        for (int j = i + 1; j < row.length; j++) {
                            if (row[j] == 5) {
                                if (j == row.length - 1) {
                                    TutorialScreen.applyGroupFour(1);
                                    found = TutorialScreen.slotIds[18];
                                    break scanRow3;
                                }
                            } else {
                                i = j;
                                j = row.length;
                            }
                        }
                    }
                    if (!TutorialScreen.flags[17] && (row[i] == 3 || row[i] == 4)) {
                        for (int j = i; j < row.length; j++) {
                            if (row[j] != 3 && row[j] != 4 && row[j] != 5) {
                                i = j;
                                j = row.length;
                            } else if (j == row.length - 1) {
                                TutorialScreen.applyGroupFour(2);
                                found = TutorialScreen.slotIds[17];
                                break scanRow3;
                            }
                        }
                    }
                    if (TutorialScreen.flags[16]) {
                        break scanRow3;
                    }
                    if (row[i] != 1 && row[i] != 2) {
                        break scanRow3;
                    }
                    for (int j = i; j < row.length; j++) {
                        if (row[j] == 0) {
                            break scanRow3;
                        }
                        if (j == row.length - 1) {
                            TutorialScreen.applyGroupFour(3);
                            found = TutorialScreen.slotIds[16];
                            break scanRow3;
                        }
                    }
                }
            } else {
                TutorialScreen.resetGroupD();
            }
        }
        if (found != -1) {
            if (TutorialScreen.pendingSlots[0] == -1) {
                TutorialScreen.pendingSlots[0] = found;
            } else {
                TutorialScreen.pendingSlots[1] = found;
            }
        }
        // Combos need the same tier in all four groups and are checked lowest first, so when
        // several are met in one call the highest is published. Each guard flag stops a combo
        // firing twice; a higher combo also sets the lower guards, while a lower one clears the
        // higher guards.
        int combo = -1;
        if (TutorialScreen.flags[7] && TutorialScreen.flags[10]
                && TutorialScreen.flags[13] && TutorialScreen.flags[16]
                && !TutorialScreen.flags[19]) {
            TutorialScreen.flags[19] = true;
            TutorialScreen.flags[20] = false;
            TutorialScreen.flags[21] = false;
            // Step 11 is the last title index and is shared by all three combos.
            TutorialScreen.step = 11;
            combo = TutorialScreen.slotIds[19];
        }
        if (TutorialScreen.flags[8] && TutorialScreen.flags[11]
                && TutorialScreen.flags[14] && TutorialScreen.flags[17]
                && !TutorialScreen.flags[20]) {
            TutorialScreen.flags[19] = true;
            TutorialScreen.flags[20] = true;
            TutorialScreen.flags[21] = false;
            TutorialScreen.step = 11;
            combo = TutorialScreen.slotIds[20];
        }
        if (TutorialScreen.flags[9] && TutorialScreen.flags[12]
                && TutorialScreen.flags[15] && TutorialScreen.flags[18]
                && !TutorialScreen.flags[21]) {
            TutorialScreen.flags[19] = true;
            TutorialScreen.flags[20] = true;
            TutorialScreen.flags[21] = true;
            TutorialScreen.step = 11;
            combo = TutorialScreen.slotIds[21];
        }
        // Without a combo the pending entries stay as the threshold and row checks left them.
        if (combo == -1) {
            return;
        }
        // A combo takes entry 0 only when nothing else was published in this call.
        if (TutorialScreen.pendingSlots[0] == -1) {
            TutorialScreen.pendingSlots[0] = combo;
            return;
        }
        TutorialScreen.pendingSlots[1] = combo;
    }

    /**
     * Needs init indexes len + 1, len + 7 and len + 9 done, since it uses the font, positions and
     * map. step must be 0 to 11, the range of titleIds, or layoutText throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final void open(int step) {
        TutorialScreen.finished = false;
        TutorialScreen.step = step;
        TutorialScreen.map.reset();
        // Scroll starts at anchor 0, so update pans from there to positions[step] whenever step is
        // not 0.
        TutorialScreen.scrollX = TutorialScreen.positions[0][0];
        TutorialScreen.scrollY = TutorialScreen.positions[0][1];
        TutorialScreen.layoutText();
    }

    // Prepares wrapped text and center offsets for the active step.
    private static final void layoutText() {
        int w = Display.getWidth();
        int halfw = w >> 1;
        int h = Display.getHeight();
        int fontH = TutorialScreen.font.getHeight();
        TutorialScreen.textWidth = w;
        StringBuffer buf = new StringBuffer();
        int step = TutorialScreen.step;
        // Titles and bodies are cached per step on first use; clearText drops both caches so the
        // next layout fetches them again.
        if (TutorialScreen.titles == null) {
            TutorialScreen.titles = new String[TutorialScreen.titleIds.length];
        }
        if (TutorialScreen.titles[step] == null) {
            TutorialScreen.titles[step] = Display
                    .getText(TutorialScreen.titleIds[step]);
        }
        // Title and body are joined by a backslash followed by n before wrapping, so one string
        // holds both.
        buf.append(TutorialScreen.titles[step]).append("\\n");
        step = TutorialScreen.step;
        if (TutorialScreen.bodies == null) {
            TutorialScreen.bodies = new String[TutorialScreen.bodyIds.length];
        }
        if (TutorialScreen.bodies[step] == null) {
            TutorialScreen.bodies[step] = Display.getText(TutorialScreen.bodyIds[step]);
        }
        buf.append(TutorialScreen.bodies[step]);
        String str = buf.toString();
        // Wrapping uses the full screen width; textWidth may be narrowed below.
        TutorialScreen.lines = Layout.wrapText(str, TutorialScreen.font, TutorialScreen.textWidth);
        int maxw = 0;
        int i = 0;
        while (i < TutorialScreen.lines.length) {
            // Each line is padded by two font heights. Example: screen width 240, font height 12
            // and a widest line of 150 pixels give 174, so textWidth becomes 174.
            int lineW = TutorialScreen.font.stringWidth(TutorialScreen.lines[i]) + fontH + fontH;
            if (lineW > maxw) {
                maxw = lineW;
            }
            i++;
        }
        if (maxw < TutorialScreen.textWidth) {
            TutorialScreen.textWidth = maxw;
        }
        TutorialScreen.textHeight = fontH * TutorialScreen.lines.length;
        // The free space below startY is split in three: the text starts two gaps down and the
        // board target sits one gap below bodyTop. Example: height 320, startY 100, font height 16
        // and five lines give textHeight 80, gap (320 - 100 - 80) / 3 = 46 and textBaseY 192. Text
        // taller than the space gives a negative gap.
        int gap = (h - TutorialScreen.startY - TutorialScreen.textHeight) / 3;
        TutorialScreen.textBaseY = TutorialScreen.startY + gap + gap;
        // Four-line text is lifted by half a line, 8 pixels for a 16-pixel font.
        if (TutorialScreen.lines.length == 4) {
            TutorialScreen.textBaseY -= fontH >> 1;
        }
        TutorialScreen.textX = halfw;
        TutorialScreen.textStartY = TutorialScreen.textBaseY;
        TutorialScreen.targetX = halfw;
        TutorialScreen.targetY = TutorialScreen.bodyTop + gap;
    }

    /**
     * Returns -1 while the screen is open. Once onKey has set finished it hides the overlay; if
     * AppController is not yet marked shown and the controller count is nonzero, it marks it,
     * commits the controller and returns 38 or 39 by alternate mode, otherwise it returns -3.
     */
    public static final int update(int d) {
        int result = 0;
        // Only the sprite indexed by step is animated, along with both edge icons.
        TutorialScreen.sprites[TutorialScreen.step].update(d);
        TutorialScreen.leftIcon.update(d);
        TutorialScreen.rightIcon.update(d);
        TutorialScreen.frameAccum += d;
        // Scrolling moves in batches of at least 33 units of d, and the whole sum is used as
        // elapsed, so a long frame moves further.
        if (TutorialScreen.frameAccum >= 33) {
            int elapsed = TutorialScreen.frameAccum;
            TutorialScreen.frameAccum = 0;
            int destX = TutorialScreen.positions[TutorialScreen.step][0];
            int destY = TutorialScreen.positions[TutorialScreen.step][1];
            int dx = destX - TutorialScreen.scrollX;
            int dy = destY - TutorialScreen.scrollY;
            // The move is dx * elapsed / 256 by arithmetic shift, about an eighth of the distance
            // at elapsed 33. Example: dx 100 and elapsed 33 give 3300 >> 8 = 12; the shift rounds
            // down, so dx -5 gives -165 >> 8 = -1.
            int moveX = dx * elapsed >> 8;
            int moveY = dy * elapsed >> 8;
            // When the move is within one pixel, a single step toward the anchor is taken instead,
            // so small distances still close rather than rounding to zero; with dx 0 nothing
            // moves.
            if (moveX <= 1 && moveX >= -1) {
                if (dx > 0) {
                    TutorialScreen.scrollX++;
                } else if (dx < 0) {
                    TutorialScreen.scrollX--;
                }
            } else {
                TutorialScreen.scrollX += moveX;
            }
            if (moveY <= 1 && moveY >= -1) {
                if (dy > 0) {
                    TutorialScreen.scrollY++;
                } else if (dy < 0) {
                    TutorialScreen.scrollY--;
                }
            } else {
                TutorialScreen.scrollY += moveY;
            }
        }
        TutorialScreen.map.update(d);
        if (TutorialScreen.finished) {
            MessageOverlay.hide();
            // Marking AppController shown first makes later finishes return -3 unless something
            // clears that mark.
            if (!AppController.isShown() && TutorialScreen.controller.getCount() != 0) {
                AppController.setShown(true);
                TutorialScreen.controller.commit();
                if (AppController.isAlternateMode()) {
                    result = 38;
                } else {
                    result = 39;
                }
            } else {
                result = -3;
            }
        } else {
            return -1;
        }

        return result;
    }

    /**
     * Every event first goes to map with the raw key code. Type 3 with raw code 5 ends the screen
     * at the next update. For type 0, mapped codes 52 and 54 step back and forward through the
     * twelve titles with wrap-around and relay out the text, and update then pans to the new
     * anchor.
     */
    public static final void onKey(int keyCode, int type) {
        int mapped = Display.mapKey(keyCode);
        TutorialScreen.map.handleInput(keyCode, type);
        if (type == 3 && keyCode == 5) {
            TutorialScreen.finished = true;
        }
        if (type == 0) {
            if (mapped == 52) {
                if (--TutorialScreen.step < 0) {
                    TutorialScreen.step = TutorialScreen.titleIds.length - 1;
                }
                TutorialScreen.layoutText();
            } else if (mapped == 54) {
                // From step 11 forward wraps to 0, as going back from 0 wraps to 11.
                if (++TutorialScreen.step >= TutorialScreen.titleIds.length) {
                    TutorialScreen.step = 0;
                }
                TutorialScreen.layoutText();
            }
        }
    }

    /**
     * Draws the tiled background, the board, each slot's sprite or placeholder, both edge icons
     * and the text, in that order, so later items cover earlier ones. The origin is target minus
     * scroll, so board point (scrollX, scrollY) lands on (targetX, targetY).
     */
    public static final void paint(Graphics g) {
        int anchorX = TutorialScreen.targetX;
        int anchorY = TutorialScreen.targetY;
        int originX = anchorX - TutorialScreen.scrollX;
        int originY = anchorY - TutorialScreen.scrollY;
        int boardX = originX;
        int boardY = originY;
        if (TutorialScreen.background != null) {
            int w = Display.getWidth();
            int h = Display.getHeight();
            int bw = TutorialScreen.background.getWidth();
            int bh = TutorialScreen.background.getHeight();
            int hx = TutorialScreen.background.getOffsetX();
            int hy = TutorialScreen.background.getOffsetY();
            // Java % keeps the dividend's sign, so a positive remainder is moved back one tile to
            // start at or left of the edge. Example: boardX 37 and width 32 give 5, then -27, with
            // tiles at -27, 5, 37 and on; boardX -40 gives -8 unchanged. Both background sizes
            // must be nonzero.
            int xoff = boardX % bw;
            int yoff = boardY % bh;
            if (xoff > 0) {
                xoff -= bw;
            }
            if (yoff > 0) {
                yoff -= bh;
            }
            int y = yoff;
            while (y < h) {
                int x = xoff;
                while (x < w) {
                    TutorialScreen.background.draw(g, x + hx, y + hy);
                    x += bw;
                }
                y += bh;
            }
        }
        TutorialScreen.board.draw(g, originX, originY);
        new Label();
        // Slots 0 to 2 are placeholders and never drawn for their own flags, so the walk runs from
        // slot 3 to 24.
        int slot = 3;
        while (slot < TutorialScreen.slotIds.length) {
            // Group starts 7, 10, 13, 16 and 19 stand for their three-slot group; every path
            // through a group leaves slot at its third slot, and the trailing slot++ moves past
            // the group.
            if (TutorialScreen.flags[slot]) {
                Label sprite;
                if (slot != 7 && slot != 10 && slot != 13
                        && slot != 16 && slot != 19) {
                    sprite = TutorialScreen.sprites[slot];
                } else {
                    // Show the highest unlocked tier of a three-slot group.
                    sprite = TutorialScreen.sprites[slot];
                    // With the next tier clear, the base sprite stays and slot skips two ahead;
                    // otherwise the middle sprite, or the top one when the third flag is also set,
                    // replaces it. Example: flags 10 and 11 set and 12 clear draw sprites[11].
                    if (!TutorialScreen.flags[slot + 1]) {
                        slot += 2;
                    } else {
                        slot++;
                        sprite = TutorialScreen.sprites[slot];
                        if (!TutorialScreen.flags[slot + 1]) {
                            slot++;
                        } else {
                            slot++;
                            sprite = TutorialScreen.sprites[slot];
                        }
                    }
                }
                // All three slots of a group share one anchor, so the advanced slot still places
                // the sprite at the group's position.
                int offsetX = TutorialScreen.getStageX(slot);
                int offsetY = TutorialScreen.getStageY(slot);
                sprite.draw(g, originX + offsetX, originY + offsetY);
            } else {
                // A locked slot shows a placeholder chosen by matching its sprite object against
                // the slot ranges: sprites[0] for slots 3 to 6 and 22 to 24, sprites[1] for 7 to
                // 18, sprites[2] for 19 to 21. Example: flag 23 clear draws sprites[0] at
                // positions[9].
                Label sprite = TutorialScreen.sprites[slot];
                boolean isPreset = sprite == TutorialScreen.sprites[3]
                        || sprite == TutorialScreen.sprites[4]
                        || sprite == TutorialScreen.sprites[5]
                        || sprite == TutorialScreen.sprites[6]
                        || sprite == TutorialScreen.sprites[22]
                        || sprite == TutorialScreen.sprites[23]
                        || sprite == TutorialScreen.sprites[24];
                boolean isDown = sprite == TutorialScreen.sprites[7]
                        || sprite == TutorialScreen.sprites[8]
                        || sprite == TutorialScreen.sprites[9]
                        || sprite == TutorialScreen.sprites[10]
                        || sprite == TutorialScreen.sprites[11]
                        || sprite == TutorialScreen.sprites[12]
                        || sprite == TutorialScreen.sprites[13]
                        || sprite == TutorialScreen.sprites[14]
                        || sprite == TutorialScreen.sprites[15]
                        || sprite == TutorialScreen.sprites[16]
                        || sprite == TutorialScreen.sprites[17]
                        || sprite == TutorialScreen.sprites[18];
                boolean isCombo = sprite == TutorialScreen.sprites[19]
                        || sprite == TutorialScreen.sprites[20]
                        || sprite == TutorialScreen.sprites[21];
                sprite = TutorialScreen.sprites[slot];
                int offsetX = TutorialScreen.getStageX(slot);
                int offsetY = TutorialScreen.getStageY(slot);
                if (isPreset) {
                    sprite = TutorialScreen.sprites[0];
                } else if (isDown) {
                    sprite = TutorialScreen.sprites[1];
                } else if (isCombo) {
                    sprite = TutorialScreen.sprites[2];
                }
                // A locked group start also skips its two higher tiers, so one placeholder stands
                // for the whole group.
                if (slot == 7 || slot == 10 || slot == 13
                        || slot == 16 || slot == 19) {
                    slot += 2;
                }
                sprite.draw(g, originX + offsetX, originY + offsetY);
            }
            slot++;
        }
        // The left icon sits at x 0 and the right one ends at the screen's right edge, both
        // centred vertically.
        TutorialScreen.leftIcon.draw(g, 0 * TutorialScreen.leftIcon
                .getWidth(), (Display.getHeight() >> 1)
                - (TutorialScreen.leftIcon.getHeight() >> 1));
        TutorialScreen.rightIcon.draw(g, Display.getWidth()
                - 1 * TutorialScreen.rightIcon.getWidth(),
                (Display.getHeight() >> 1)
                        - (TutorialScreen.rightIcon.getHeight() >> 1));
        int lineHeight = TutorialScreen.font.getHeight();
        int lineY = TutorialScreen.textStartY;
        int line = 0;
        while (line < TutorialScreen.lines.length) {
            // 17 is the value of Graphics.HCENTER | Graphics.TOP, and lines step down by the font
            // height from textStartY.
            TutorialScreen.font.drawText(g, TutorialScreen.lines[line],
                    TutorialScreen.textX, lineY, 17);
            lineY += lineHeight;
            line++;
        }
    }

    // Maps a tutorial slot to the board X position.
    private static int getStageX(int idx) {
        int result = 0;
        // Thresholds 3 to 6 use anchors 0, 2, 4, 6 and groups A to D the odd anchors 1, 3, 5, 7;
        // options 22 to 24 use 8 to 10 and combos 19 to 21 use 11. Any other slot, including 0 to
        // 2, gives 0.
        switch (idx) {
            case 3:
                result = TutorialScreen.positions[0][0];
                break;
            case 4:
                result = TutorialScreen.positions[2][0];
                break;
            case 5:
                result = TutorialScreen.positions[4][0];
                break;
            case 6:
                result = TutorialScreen.positions[6][0];
                break;
            case 7:
            case 8:
            case 9:
                result = TutorialScreen.positions[1][0];
                break;
            case 10:
            case 11:
            case 12:
                result = TutorialScreen.positions[3][0];
                break;
            case 13:
            case 14:
            case 15:
                result = TutorialScreen.positions[5][0];
                break;
            case 16:
            case 17:
            case 18:
                result = TutorialScreen.positions[7][0];
                break;
            case 19:
            case 20:
            case 21:
                result = TutorialScreen.positions[11][0];
                break;
            case 22:
                result = TutorialScreen.positions[8][0];
                break;
            case 23:
                result = TutorialScreen.positions[9][0];
                break;
            case 24:
                result = TutorialScreen.positions[10][0];
                break;
            default:
                break;
        }

        return result;
    }

    // Maps a tutorial slot to the board Y position.
    private static int getStageY(int idx) {
        int result = 0;
        // Same slot-to-anchor table as getStageX, reading the top coordinate; the two switches
        // must stay in step.
        switch (idx) {
            case 3:
                result = TutorialScreen.positions[0][1];
                break;
            case 4:
                result = TutorialScreen.positions[2][1];
                break;
            case 5:
                result = TutorialScreen.positions[4][1];
                break;
            case 6:
                result = TutorialScreen.positions[6][1];
                break;
            case 7:
            case 8:
            case 9:
                result = TutorialScreen.positions[1][1];
                break;
            case 10:
            case 11:
            case 12:
                result = TutorialScreen.positions[3][1];
                break;
            case 13:
            case 14:
            case 15:
                result = TutorialScreen.positions[5][1];
                break;
            case 16:
            case 17:
            case 18:
                result = TutorialScreen.positions[7][1];
                break;
            case 19:
            case 20:
            case 21:
                result = TutorialScreen.positions[11][1];
                break;
            case 22:
                result = TutorialScreen.positions[8][1];
                break;
            case 23:
                result = TutorialScreen.positions[9][1];
                break;
            case 24:
                result = TutorialScreen.positions[10][1];
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Disposes and nulls the tiled background; paint then skips the tiles until init index len + 6
     * creates it again.
     */
    public static final void releaseBackground() {
        if (TutorialScreen.background != null) {
            TutorialScreen.background.dispose();
            TutorialScreen.background = null;
        }
    }

    /**
     * Drops both text caches; layoutText refills the entry for its step on its next run, while
     * lines already wrapped stay drawn.
     */
    public static void clearText() {
        TutorialScreen.titles = null;
        TutorialScreen.bodies = null;
    }

    /**
     * Writes all 25 flags: 0 to 7, then the other group bases 10, 13, 16, the middle tiers 8, 11,
     * 14, 17, the top tiers 9, 12, 15, 18, and 19 to 24. loadState reads the same order, so both
     * must change together. Returns the stream passed in.
     */
    public static DataReader saveState(DataReader dos) {
        dos.writeBoolean(TutorialScreen.flags[0]);
        dos.writeBoolean(TutorialScreen.flags[1]);
        dos.writeBoolean(TutorialScreen.flags[2]);
        dos.writeBoolean(TutorialScreen.flags[3]);
        dos.writeBoolean(TutorialScreen.flags[4]);
        dos.writeBoolean(TutorialScreen.flags[5]);
        dos.writeBoolean(TutorialScreen.flags[6]);
        dos.writeBoolean(TutorialScreen.flags[7]);
        dos.writeBoolean(TutorialScreen.flags[10]);
        dos.writeBoolean(TutorialScreen.flags[13]);
        dos.writeBoolean(TutorialScreen.flags[16]);
        dos.writeBoolean(TutorialScreen.flags[8]);
        dos.writeBoolean(TutorialScreen.flags[11]);
        dos.writeBoolean(TutorialScreen.flags[14]);
        dos.writeBoolean(TutorialScreen.flags[17]);
        dos.writeBoolean(TutorialScreen.flags[9]);
        dos.writeBoolean(TutorialScreen.flags[12]);
        dos.writeBoolean(TutorialScreen.flags[15]);
        dos.writeBoolean(TutorialScreen.flags[18]);
        dos.writeBoolean(TutorialScreen.flags[19]);
        dos.writeBoolean(TutorialScreen.flags[20]);
        dos.writeBoolean(TutorialScreen.flags[21]);
        dos.writeBoolean(TutorialScreen.flags[22]);
        dos.writeBoolean(TutorialScreen.flags[23]);
        dos.writeBoolean(TutorialScreen.flags[24]);
        return dos;
    }

    /**
     * Reads the 25 flags back in saveState's order; step, pending slots and the pending key are
     * left as they are.
     */
    public static DataReader loadState(DataReader dis) {
        TutorialScreen.flags[0] = dis.readBoolean();
        TutorialScreen.flags[1] = dis.readBoolean();
        TutorialScreen.flags[2] = dis.readBoolean();
        TutorialScreen.flags[3] = dis.readBoolean();
        TutorialScreen.flags[4] = dis.readBoolean();
        TutorialScreen.flags[5] = dis.readBoolean();
        TutorialScreen.flags[6] = dis.readBoolean();
        TutorialScreen.flags[7] = dis.readBoolean();
        TutorialScreen.flags[10] = dis.readBoolean();
        TutorialScreen.flags[13] = dis.readBoolean();
        TutorialScreen.flags[16] = dis.readBoolean();
        TutorialScreen.flags[8] = dis.readBoolean();
        TutorialScreen.flags[11] = dis.readBoolean();
        TutorialScreen.flags[14] = dis.readBoolean();
        TutorialScreen.flags[17] = dis.readBoolean();
        TutorialScreen.flags[9] = dis.readBoolean();
        TutorialScreen.flags[12] = dis.readBoolean();
        TutorialScreen.flags[15] = dis.readBoolean();
        TutorialScreen.flags[18] = dis.readBoolean();
        TutorialScreen.flags[19] = dis.readBoolean();
        TutorialScreen.flags[20] = dis.readBoolean();
        TutorialScreen.flags[21] = dis.readBoolean();
        TutorialScreen.flags[22] = dis.readBoolean();
        TutorialScreen.flags[23] = dis.readBoolean();
        TutorialScreen.flags[24] = dis.readBoolean();
        return dis;
    }

    /**
     * Optionally clears option flags 22 to 24 and, with resetProgress, the thresholds, tiers,
     * combos and pending slots, before writing all flags with saveState.
     */
    public static DataReader saveStateWithReset(DataReader dos,
            boolean clearOptions, boolean resetProgress) {
        if (clearOptions) {
            TutorialScreen.flags[22] = false;
            TutorialScreen.flags[23] = false;
            TutorialScreen.flags[24] = false;
        }
        if (resetProgress) {
            // resetGroupA sets flag 3 and flags 0 to 2 are set here, so after a progress reset
            // these four are true and flags 4 to 21 are false.
            TutorialScreen.resetGroupA();
            TutorialScreen.resetGroupB();
            TutorialScreen.resetGroupC();
            TutorialScreen.resetGroupD();
            TutorialScreen.flags[0] = true;
            TutorialScreen.flags[1] = true;
            TutorialScreen.flags[2] = true;
            TutorialScreen.flags[19] = false;
            TutorialScreen.flags[20] = false;
            TutorialScreen.flags[21] = false;
            TutorialScreen.pendingSlots[0] = -1;
            TutorialScreen.pendingSlots[1] = -1;
        }
        DataReader result = TutorialScreen.saveState(dos);
        boolean done = false;
        // The scan starts at 4, so flags 0 to 3 never count; setting i to the length ends the loop
        // at the first set flag. Example: both resets requested leave flags 4 to 24 clear, so
        // AppController is marked not shown.
        for (int i = 4; i < TutorialScreen.flags.length; i++) {
            if (TutorialScreen.flags[i]) {
                done = true;
                i = TutorialScreen.flags.length;
            }
        }
        if (!done) {
            AppController.setShown(false);
        }
        return result;
    }
}
