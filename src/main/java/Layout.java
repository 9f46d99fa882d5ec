/*
 * Keeps a vertical list of items in parallel arrays sized by init, lays them out lazily into
 * per-item tops for the current frame width, and draws them scrolled and clipped inside the frame.
 * Call init before any setItem variant, since init allocates the arrays and binds the default
 * fonts from the static surfaces. Every setter that changes text or fonts resets laidWidth, so the
 * next layoutAt, paint or key call re-wraps the texts. Keys reach handleInput directly or through
 * handleKey, which drains the display's events; activate stores a pending result, and handleKey
 * returns and clears it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A panel of items one under another: texts (wrapped, "\n" breaks a line), images,
 * labels, rows of labels, choices and ranges. Items with a jump target can be selected
 * and activated; a panel without them scrolls.
 */
public final class Layout {
    public static Surface selected, title, body;
    public static Label leftLabel, rightLabel;
    public static int leftHeight, rightHeight;

    /**
     * Item kinds; -1 marks an unused slot, and a test of kinds >= CHOICE covers both choices and
     * ranges.
     */
    private static final int TEXT = 0, STATIC = 1, CHOICE = 2, RANGE = 3;

    /** Line spacing, item count, padding. */
    public int[] params = new int[3];
    public int pad;
    public int selection, scrollOffset, scrollX, keyState;
    public int frameX, frameY, frameWidth, frameHeight;
    public boolean centerItems, highlighted, wrapText;
    private int style;
    private Surface[] fonts = new Surface[3];

    /**
     * Parallel arrays indexed by item position; maxima holds the largest allowed value (for a
     * choice, the last option index).
     */
    private int[] kinds, targets, values, maxima;
    private String[] texts;
    private String[][] options;
    private Image[][] images;
    private Label[][] labels;
    private String[][] lines;
    /**
     * Has count + 1 entries: tops[i + 1] - tops[i] is item i's height including line spacing, and
     * the last entry is the total content height.
     */
    private int[] tops;
    /**
     * -1 never matches a real width, so it forces the next layoutAt to re-wrap.
     */
    private int contentHeight, laidWidth = -1;
    /**
     * Set by activate and handed out, then cleared, by handleKey.
     */
    private int[] pending;

    /** The commands on the left and right soft keys while the panel is shown. */
    final int[] commands = { -1, -1 };
    String titleText;
    Image titleImage;
    Label titleLabel;

    public void init(int spacing, int count, int padding) {
        params[0] = spacing;
        params[1] = count;
        params[2] = padding;
        pad = padding;
        kinds = new int[count];
        targets = new int[count];
        values = new int[count];
        maxima = new int[count];
        texts = new String[count];
        options = new String[count][];
        images = new Image[count][];
        labels = new Label[count][];
        lines = new String[count][];
        tops = new int[count + 1];
        for (int i = 0; i < count; i++) {
            kinds[i] = -1;
            targets[i] = -1;
        }
        fonts[0] = body;
        fonts[1] = selected;
        fonts[2] = selected;
        laidWidth = -1;
    }

    /** A text (or image) item: kind 0 is selected and activates its target, kind 1 is shown only. */
    public void setItem(int index, int kind, String text, Image[] itemImages, int target) {
        kinds[index] = kind;
        texts[index] = text;
        images[index] = itemImages;
        // Static items lose their target, so selectable never picks them.
        targets[index] = kind == STATIC ? -1 : target;
        laidWidth = -1;
    }

    public void setItemLabel(int index, int kind, String text, Label label, int target) {
        setItem(index, kind, text, null, target);
        // A single label becomes a one-element row, so paint and layout treat it like a row.
        labels[index] = label == null ? null : new Label[] { label };
    }

    /** A row of labels. */
    public void setItems(int index, int[] itemTargets, int[] itemKinds, String text, Label[] row) {
        setItem(index, STATIC, text, null, -1);
        labels[index] = row;
    }

    void setChoice(int index, String text, String[] choices, int value, int target) {
        setItem(index, TEXT, text, null, target);
        kinds[index] = CHOICE;
        options[index] = choices;
        values[index] = value;
        maxima[index] = choices.length - 1;
    }

    void setRange(int index, String text, int value, int max, int target) {
        setItem(index, TEXT, text, null, target);
        kinds[index] = RANGE;
        values[index] = value;
        maxima[index] = max;
    }

    int getValue(int index) {
        return values[index];
    }

    void setValue(int index, int value) {
        // Clamps to 0..maxima; with max 5, a value of 7 stores 5 and -1 stores 0.
        values[index] = Math.max(0, Math.min(value, maxima[index]));
    }

    public void setSurfaces(Surface text, Surface chosen, Surface value) {
        fonts[0] = text;
        fonts[1] = chosen;
        fonts[2] = value;
        laidWidth = -1;
    }

    /** 1 centres the items, 2 leaves out the panel's background. */
    public void setStyle(int style) {
        this.style = style;
    }

    public void setBounds(int x, int y, int width, int height) {
        frameX = x;
        frameY = y;
        frameWidth = width;
        frameHeight = height;
    }

    public void setSize(int width, int height, boolean centre) {
        frameWidth = width;
        frameHeight = height;
        if (centre) {
            // Subtraction binds tighter than the shift, so a 240 wide display and a 200 wide frame
            // give frameX 20.
            frameX = Display.getWidth() - width >> 1;
            frameY = Display.getHeight() - height >> 1;
        }
    }

    private boolean selectable(int index) {
        // Choices and ranges are always selectable; a text item only when it has a target.
        return kinds[index] == CHOICE || kinds[index] == RANGE || kinds[index] == TEXT && targets[index] != -1;
    }

    /**
     * Scans forward from index and wraps; with 4 items, index 3 and only item 1 selectable, it
     * tries 3, 0, 1 and picks 1. If nothing is selectable, selection stays 0.
     */
    public void setSelection(int index) {
        selection = 0;
        for (int i = 0; i < kinds.length; i++) {
            if (selectable((index + i) % kinds.length)) {
                selection = (index + i) % kinds.length;
                return;
            }
        }
    }

    private boolean hasSelection() {
        return kinds.length > 0 && selectable(selection);
    }

    private void layoutAt(int width) {
        // Results are cached per width, so repeated calls at the same width cost nothing.
        if (width == laidWidth) {
            return;
        }
        laidWidth = width;
        int y = 0;
        for (int i = 0; i < kinds.length; i++) {
            tops[i] = y;
            if (kinds[i] == -1) {
                continue;
            }
            Surface font = fonts[0];
            // Choice and range texts get a practically unlimited width, so they break only at the
            // markers; all measuring uses fonts[0].
            lines[i] = texts[i] == null ? new String[0] : wrapText(texts[i], font, kinds[i] >= CHOICE ? 1 << 16 : width - 2 * pad);
            int height = lines[i].length * font.getHeight();
            if (kinds[i] >= CHOICE) {
                // A choice or range is two font rows high, its caption and its value or bar,
                // whatever its line count.
                height = 2 * font.getHeight();
            }
            int art = 0;
            // Only the first image counts toward height; a second image is the selected variant
            // drawn in its place.
            if (images[i] != null && images[i][0] != null) {
                art = images[i][0].getHeight();
            }
            for (int j = 0; labels[i] != null && j < labels[i].length; j++) {
                art = Math.max(art, labels[i][j].getHeight());
            }
            y += height + art + params[0];
        }
        // The sentinel lets tops[i + 1] work for the last item in paint, showSelection and
        // handlePointer.
        tops[kinds.length] = y;
        contentHeight = y;
    }

    public void layout() {
        // Clears the cache so the texts are re-wrapped even at the same width, then clamps the
        // scroll offset to the new content height.
        laidWidth = -1;
        layoutAt(frameWidth);
        scroll(0);
    }

    public int measureHeight(int width, int height) {
        // The given width becomes the cached layout width until another width or a setter changes
        // it.
        layoutAt(width);
        return contentHeight + 2 * pad;
    }

    public boolean isScrollable() {
        layoutAt(frameWidth);
        return contentHeight + 2 * pad > frameHeight;
    }

    private void scroll(int delta) {
        // The largest offset is the overflow; content 300, pad 5 and frame 200 allow offsets 0 to
        // 110.
        int most = Math.max(0, contentHeight + 2 * pad - frameHeight);
        scrollOffset = Math.max(0, Math.min(most, scrollOffset + delta));
    }

    /**
     * Tops omit the padding, so the bottom adds 2 * pad to keep the whole selected item inside the
     * frame.
     */
    private void showSelection() {
        if (hasSelection()) {
            int top = tops[selection];
            int bottom = tops[selection + 1] + 2 * pad;
            if (top < scrollOffset) {
                scrollOffset = top;
            } else if (bottom > scrollOffset + frameHeight) {
                scrollOffset = bottom - frameHeight;
            }
        }
    }

    public void reset() {
        scrollOffset = 0;
        scrollX = 0;
        keyState = 0;
        setSelection(0);
    }

    /** Shows the panel's commands on the soft keys. */
    public void prepare() {
        for (int side = 0; side < 2; side++) {
            if (commands[side] != -1) {
                Display.postCommand(commands[side], 0);
            }
        }
        layoutAt(frameWidth);
        showSelection();
    }

    /** One key: 2 and 8 move the selection or scroll, 4 and 6 change a choice or range, 5 activates. */
    public void handleInput(int key, int type) {
        // Type 2 clears keyState, which stops the continuous scrolling in update; only types 0 and
        // 1 go further.
        if (type == 2) {
            keyState = 0;
            return;
        }
        if (type != 0 && type != 1) {
            return;
        }
        int mapped = Display.mapKey(key);
        keyState = mapped;
        // 50, 56, 52, 54 and 53 are the character codes of the digits 2, 8, 4, 6 and 5.
        if (mapped == 50 || mapped == 56) {
            int step = mapped == 50 ? -1 : 1;
            if (hasSelection()) {
                // Tries at most count - 1 other items; if none is selectable, the selection stays
                // put.
                for (int i = 1; i < kinds.length; i++) {
                    // Adding kinds.length * i keeps the sum non-negative when stepping up: with 5
                    // items, selection 0 and step -1, (0 - 1 + 5) % 5 gives 4.
                    int next = (selection + step * i + kinds.length * i) % kinds.length;
                    if (selectable(next)) {
                        selection = next;
                        break;
                    }
                }
                layoutAt(frameWidth);
                showSelection();
            } else if (type == 0) {
                // Without a selection, one press scrolls one line; a held key keeps scrolling
                // through update.
                scroll(step * fonts[0].getHeight());
            }
        } else if ((mapped == 52 || mapped == 54) && hasSelection() && kinds[selection] >= CHOICE) {
            int value = values[selection] + (mapped == 52 ? -1 : 1);
            if (kinds[selection] == CHOICE) {
                // Choices wrap around: with 3 options (maxima 2), -1 becomes 2 and 3 becomes 0.
                // Ranges are only clamped by setValue.
                value = (value + maxima[selection] + 1) % (maxima[selection] + 1);
            }
            setValue(selection, value);
        } else if (mapped == 53 && type == 0 && hasSelection()) {
            activate();
        }
    }

    private void activate() {
        // A choice without a target cycles to its next option instead of reporting an activation.
        if (kinds[selection] == CHOICE && targets[selection] == -1) {
            values[selection] = (values[selection] + 1) % (maxima[selection] + 1);
        } else if (targets[selection] != -1) {
            pending = new int[] { 1, targets[selection] };
        }
    }

    /**
     * Takes the keys that came since the last frame; returns {1, target} for an activated
     * item, {0, command} for a soft key command, or null.
     */
    public int[] handleKey(int delta) {
        update(delta);
        // Stops draining once an activation is pending, so later events wait for the next call.
        while (pending == null && Display.nextEvent()) {
            if (Display.eventType == 3) {
                // A soft key of kind 1 activates the selected item; any other soft key returns its
                // command at once.
                if (Display.getKind(Display.eventKey) == 1 && hasSelection() && targets[selection] != -1) {
                    activate();
                } else {
                    return new int[] { 0, Display.eventKey };
                }
            } else {
                handleInput(Display.eventKey, Display.eventType);
            }
        }
        int[] result = pending;
        pending = null;
        return result;
    }

    /** A tap selects the item under it; a tap on the selected item activates it. */
    public void handlePointer(int x, int y) {
        if (x < frameX || x >= frameX + frameWidth || y < frameY || y >= frameY + frameHeight) {
            return;
        }
        // Converts the tap to content coordinates, which are the ones tops uses.
        int at = y - frameY - pad + scrollOffset;
        for (int i = 0; i < kinds.length; i++) {
            if (selectable(i) && at >= tops[i] && at < tops[i + 1]) {
                // Only a second tap on an already selected item activates it; the first tap just
                // moves the selection.
                if (i == selection) {
                    activate();
                }
                selection = i;
            }
        }
    }

    /** Animates the labels and keeps scrolling while 2 or 8 is held. */
    public void update(int delta) {
        for (int i = 0; i < kinds.length; i++) {
            for (int j = 0; labels[i] != null && j < labels[i].length; j++) {
                labels[i][j].update(delta);
            }
        }
        if ((keyState == 50 || keyState == 56) && !hasSelection()) {
            // Scrolls delta / 16 pixels for each update; a delta of 48 moves 3 pixels.
            scroll((keyState == 50 ? -delta : delta) >> 4);
        }
    }

    public void paint(Graphics g) {
        layoutAt(frameWidth);
        // Style bit 2 leaves out the background; highlighted picks the lighter fill.
        if ((style & 2) == 0) {
            g.setColor(highlighted ? 0x4060a0 : 0x203060);
            g.fillRect(frameX, frameY, frameWidth, frameHeight);
        }
        // Saves the caller's clip so it can be restored after drawing inside the frame.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        g.clipRect(frameX, frameY, frameWidth, frameHeight);
        boolean centre = centerItems || (style & 1) != 0;
        int middle = frameX + (frameWidth >> 1);
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == -1) {
                continue;
            }
            int y = frameY + pad + tops[i] - scrollOffset;
            boolean chosen = hasSelection() && i == selection;
            if (chosen) {
                g.setColor(0x6080c0);
                // The highlight starts half a line spacing above the item and covers its full
                // laid-out height.
                g.fillRect(frameX + 1, y - (params[0] >> 1), frameWidth - 2, tops[i + 1] - tops[i]);
            }
            if (images[i] != null && images[i][0] != null) {
                Image image = images[i][chosen && images[i].length > 1 && images[i][1] != null ? 1 : 0];
                g.drawImage(image, middle, y, Graphics.TOP | Graphics.HCENTER);
                y += image.getHeight();
            }
            if (labels[i] != null && labels[i].length > 0) {
                int height = 0;
                // The frame width is split evenly, and each label is centred in its share and on
                // the row's middle.
                int step = frameWidth / labels[i].length;
                for (int j = 0; j < labels[i].length; j++) {
                    height = Math.max(height, labels[i][j].getHeight());
                }
                for (int j = 0; j < labels[i].length; j++) {
                    labels[i][j].draw(g, frameX + step * j + (step >> 1), y + (height >> 1));
                }
                y += height;
            }
            Surface font = fonts[chosen ? 1 : 0];
            for (int j = 0; j < lines[i].length; j++) {
                // Choice and range captions are always centred, like the value drawn under them.
                if (centre || kinds[i] >= CHOICE) {
                    font.drawText(g, lines[i][j], middle, y, Graphics.TOP | Graphics.HCENTER);
                } else {
                    font.drawText(g, lines[i][j], frameX + pad + 2, y, Graphics.TOP | Graphics.LEFT);
                }
                y += font.getHeight();
            }
            if (kinds[i] == CHOICE) {
                // Draws the current option between angle marks in the value font.
                fonts[2].drawText(g, new StringBuffer("< ").append(options[i][values[i]]).append(" >").toString(), middle, y,
                        Graphics.TOP | Graphics.HCENTER);
            } else if (kinds[i] == RANGE) {
                int width = frameWidth >> 1;
                int height = fonts[0].getHeight() >> 1;
                g.setColor(0xffffff);
                g.drawRect(middle - (width >> 1), y + (height >> 1), width, height);
                // The fill is proportional: a 100 wide bar with value 3 of 10 fills 30 pixels;
                // Math.max keeps a maximum of 0 from dividing by zero.
                g.fillRect(middle - (width >> 1), y + (height >> 1), width * values[i] / Math.max(1, maxima[i]), height);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void release() {
        for (int i = 0; labels != null && i < labels.length; i++) {
            for (int j = 0; labels[i] != null && j < labels[i].length; j++) {
                labels[i][j].dispose();
            }
        }
        // Leaves every item without labels, so the labels must be set again before the panel is
        // reused.
        labels = new Label[kinds.length][];
        titleLabel = null;
    }

    /** Splits a text at its "\n" marks and where a line would grow wider than width. */
    public static String[] wrapText(String text, Surface font, int width) {
        Vector out = new Vector();
        int start = 0;
        // Uses <= so that a text ending in a marker still yields a trailing empty line.
        while (start <= text.length()) {
            // The marker is the two-character sequence backslash and n, not a newline character.
            int end = text.indexOf("\\n", start);
            if (end < 0) {
                end = text.length();
            }
            String paragraph = text.substring(start, end);
            while (paragraph.length() > 0 && font.stringWidth(paragraph) > width) {
                int cut = paragraph.length();
                // Backs up to earlier spaces until the prefix fits.
                while (cut > 0 && font.stringWidth(paragraph.substring(0, cut)) > width) {
                    cut = paragraph.lastIndexOf(' ', cut - 1);
                }
                if (cut <= 0) {
                    // If no space gives a fitting prefix, cuts at the first space, or keeps the
                    // whole paragraph when it has none, so a single too-wide word stays on one
                    // line.
                    cut = Math.max(1, paragraph.indexOf(' ') > 0 ? paragraph.indexOf(' ') : paragraph.length());
                }
                out.addElement(paragraph.substring(0, cut));
                // Skips the space at the cut so the next line does not start with it.
                paragraph = paragraph.substring(Math.min(paragraph.length(), cut + 1));
            }
            out.addElement(paragraph);
            // Steps past both characters of the marker.
            start = end + 2;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }
}
