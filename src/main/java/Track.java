import javax.microedition.lcdui.Graphics;

/**
 * The carousel of the level map: one slot for each level, a level icon above and its
 * coins below, one screen width apart, wrapping from the last level to the first.
 * The offset is 0 with level 1 in the middle and falls by a span for each level on.
 */
public final class Track {
    public static final int stepMode = 1, resetMode = 2, sweepMode = 3;

    private static final int STEP_TIME = 200, SWEEP_TIME = 120;

    private static Layout[] top, bottom;
    private static int[] topX, bottomX;
    private static int leftWidth, rightWidth, span, rowY, coinY;
    private static int offset, target, state, direction;
    private static boolean queued;

    public static void bind(Layout[] topSlots, Layout[] bottomSlots) {
        top = topSlots;
        bottom = bottomSlots;
        topX = new int[top.length];
        bottomX = new int[bottom.length];
    }

    public static void beginLayout() {
        span = 0;
        offset = 0;
        state = 0;
    }

    public static void setLeftWidth(int width) {
        leftWidth = width;
    }

    public static void setRightWidth(int width) {
        rightWidth = width;
    }

    /** A slot takes half the left width left of its middle ... */
    public static void layoutLeft() {
        span += leftWidth >> 1;
    }

    /** ... and half the right width right of it. */
    public static void layoutRight() {
        span += rightWidth >> 1;
    }

    public static void layoutTop() {
        for (int i = 0; i < top.length; i++) {
            topX[i] = i * span - (top[i].frameWidth >> 1);
        }
    }

    public static void layoutBottom() {
        for (int i = 0; i < bottom.length; i++) {
            bottomX[i] = i * span - (bottom[i].frameWidth >> 1);
        }
    }

    public static void setRowY(int y) {
        rowY = y;
    }

    public static void setCoinY(int y) {
        coinY = y;
    }

    public static int getCount() {
        return top.length;
    }

    public static int getBoundary(int level) {
        return -(level - 1) * span;
    }

    public static int getMinOffset() {
        return getBoundary(getCount());
    }

    public static int getSpan() {
        return getCount() * span;
    }

    public static int getOffset() {
        return offset;
    }

    /** The level (1 to the count) nearest the middle of the screen. */
    public static int getPosition() {
        int position = offset;
        while (position > span >> 1) {
            position -= getSpan();
        }
        while (position <= -getSpan() + (span >> 1)) {
            position += getSpan();
        }
        return (-position + (span >> 1)) / span % getCount() + 1;
    }

    public static void setIndex(int index) {
        offset = getBoundary(index + 1);
        state = 0;
    }

    public static void reset() {
        state = 0;
        direction = 0;
        queued = false;
    }

    /** 0 at rest, else the mode of the move under way. */
    public static int getState() {
        return state;
    }

    /** 1 while moving back towards level 1, 2 while moving on. */
    public static int getMode() {
        return direction;
    }

    public static boolean isMoving() {
        return state != 0;
    }

    /** Marks the level in the middle as locked (queued) or open. */
    public static void startMove(boolean locked, boolean unused) {
        queued = locked;
    }

    public static boolean isQueued() {
        return queued;
    }

    /** Moves from one level to another, on (forward) or back, wrapping past the ends. */
    public static void moveTo(int from, int to, int mode, boolean forward) {
        offset = getBoundary(from);
        target = getBoundary(to);
        direction = forward ? 2 : 1;
        if (forward && target > offset) {
            target -= getSpan();
        } else if (!forward && target < offset) {
            target += getSpan();
        }
        state = mode;
        if (mode == resetMode) {
            offset = getBoundary(to);
            state = 0;
        }
    }

    public static void tick(int delta) {
        if (state == 0) {
            return;
        }
        int step = Math.max(1, span * delta / (state == sweepMode ? SWEEP_TIME : STEP_TIME));
        if (offset > target) {
            offset = Math.max(target, offset - step);
        } else {
            offset = Math.min(target, offset + step);
        }
        if (offset < getMinOffset() - (span >> 1)) {
            offset += getSpan();
            target += getSpan();
        } else if (offset > span >> 1) {
            offset -= getSpan();
            target -= getSpan();
        }
        if (offset == target) {
            state = 0;
        }
    }

    /** 4 steps back, 6 steps on. */
    public static void handleKey(int key, int type) {
        if (isMoving()) {
            return;
        }
        int mapped = Display.mapKey(key);
        int position = getPosition();
        if (mapped == 52) {
            moveTo(position, position == 1 ? getCount() : position - 1, stepMode, false);
        } else if (mapped == 54) {
            moveTo(position, position == getCount() ? 1 : position + 1, stepMode, true);
        }
    }

    private static void paintSlots(Graphics g, Layout[] slots, int[] xs, int y) {
        int middle = Display.getWidth() >> 1;
        for (int i = 0; i < slots.length; i++) {
            for (int copy = -1; copy <= 1; copy++) {
                int x = middle + xs[i] + offset + copy * getSpan();
                if (x < Display.getWidth() && x + slots[i].frameWidth > 0) {
                    slots[i].setBounds(x, y - (slots[i].frameHeight >> 1), slots[i].frameWidth, slots[i].frameHeight);
                    slots[i].paint(g);
                }
            }
        }
    }

    public static void paintBack(Graphics g) {
        paintSlots(g, top, topX, (Display.getHeight() >> 1) + rowY);
    }

    public static void paintFront(Graphics g) {
        paintSlots(g, bottom, bottomX, (Display.getHeight() >> 1) + coinY);
    }

    /** A frame round the level in the middle, red while it is locked. */
    public static void paintCursor(Graphics g, boolean pressed) {
        Layout slot = top[getPosition() - 1];
        int grow = pressed ? 3 : 2;
        g.setColor(queued ? 0xff4040 : 0xffff00);
        g.drawRect((Display.getWidth() - slot.frameWidth >> 1) - grow, (Display.getHeight() >> 1) + rowY - (slot.frameHeight >> 1) - grow,
                slot.frameWidth + 2 * grow - 1, slot.frameHeight + 2 * grow - 1);
    }

    public static void release() {
        top = null;
        bottom = null;
    }
}
