import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite on the screen, drawn centred on its hotspot: the frames of its strip play
 * one every FRAME_TIME ms. A label of several sprites shows the one chosen by layoutItem.
 */
public final class Label {
    /**
     * update counts elapsed time in ms against this.
     */
    private static final int FRAME_TIME = 100;

    private Sprite[] items;
    private Sprite sprite;
    private final boolean loop;
    /**
     * The value -1 makes the first play(n) start, for any n of 0 or more.
     */
    private int animation = -1;
    private int frame, time, loops, played;
    private boolean finished;
    int x, y;

    public Label() {
        this(new Sprite[0]);
    }

    public Label(int id) {
        this(Display.getSprite(id), true);
    }

    public Label(int[] ids) {
        this(new Sprite[ids.length]);
        for (int i = 0; i < ids.length; i++) {
            items[i] = Display.getSprite(ids[i]);
        }
        sprite = ids.length > 0 ? items[0] : null;
    }

    public Label(Sprite[] sprites) {
        items = sprites;
        sprite = sprites.length > 0 ? sprites[0] : null;
        loop = true;
    }

    /** A label of one sprite whose animation loops, or stops on its last frame. */
    public Label(Sprite sprite, boolean loop) {
        items = new Sprite[] { sprite };
        this.sprite = sprite;
        this.loop = loop;
    }

    public int getCount() {
        return items.length;
    }

    /** Shows sprite index of a multi-label, at frame (-1 keeps it), restarted if asked. */
    public void layoutItem(int index, int frame, boolean restart) {
        sprite = items[index];
        if (frame >= 0) {
            setFrame(frame);
        }
        if (restart) {
            this.frame = 0;
            time = 0;
            played = 0;
            finished = false;
        }
    }

    private Image image() {
        return sprite == null ? null : sprite.image;
    }

    public int getWidth() {
        Image image = image();
        // A type 0 image is a strip of frames laid side by side, so 120 px with 4 frames gives 30
        // px each. Other types use the whole width.
        return image == null ? 0 : sprite.type == 0 ? image.getWidth() / sprite.frames : image.getWidth();
    }

    public int getHeight() {
        Image image = image();
        return image == null ? 0 : image.getHeight();
    }

    public int getOffsetX() {
        // The hotspot is the centre of the frame, which matches the HCENTER | VCENTER anchor used
        // in draw.
        return getWidth() >> 1;
    }

    public int getOffsetY() {
        return getHeight() >> 1;
    }

    public int getFrameCount() {
        return sprite == null ? 0 : sprite.frames;
    }

    /** The cells of a board sprite (or the frame of another), relative to the hotspot. */
    public Rect[] getRects() {
        // A type 1 image is split into frames cells across its full width. For example, 90 px with
        // 3 frames gives cells 30 wide, and the first starts at -45. Pixels left over from the
        // division are lost on the right.
        int count = sprite != null && sprite.type == 1 ? sprite.frames : 1;
        int width = getWidth();
        int cell = width / count;
        Rect[] rects = new Rect[count];
        for (int i = 0; i < count; i++) {
            int left = i * cell - getOffsetX();
            rects[i] = new Rect(left, -getOffsetY(), left + cell, getHeight() - getOffsetY(), i);
        }
        return rects;
    }

    /** The size of the frame's border on one side: the height of that cell. */
    public int getMargin(int side) {
        Rect[] rects = getRects();
        // side wraps around the number of cells.
        Rect rect = rects[side % rects.length];
        return rect.bottom - rect.top;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setFrame(int frame) {
        // A label with no frames clamps to 0, because max(0, -1) is 0.
        this.frame = Math.max(0, Math.min(frame, getFrameCount() - 1));
    }

    /** How many times play runs the strip before it is finished; 0 runs it for ever. */
    public void setLoop(int count) {
        loops = count;
    }

    /** Starts animation number n from its first frame, unless it is already running. */
    public void play(int n) {
        // Playing the animation that is already running keeps its current frame.
        if (n != animation || finished) {
            animation = n;
            frame = 0;
            time = 0;
            played = 0;
            finished = false;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void update(int delta) {
        if (sprite == null || sprite.type != 0 || finished) {
            return;
        }
        // A long delta can advance several frames. For example, 250 ms from time 0 moves 2 frames
        // and leaves 50.
        for (time += delta; time >= FRAME_TIME; time -= FRAME_TIME) {
            if (++frame >= sprite.frames) {
                played++;
                // A label made without loop stops after one run, whatever setLoop was given.
                if (!loop || loops > 0 && played >= loops) {
                    frame = sprite.frames - 1;
                    finished = true;
                    return;
                }
                frame = 0;
            }
        }
    }

    public void draw(Graphics g, int x, int y) {
        Image image = image();
        if (image != null) {
            int width = getWidth();
            // Only type 0 picks its frame by offset; other types draw the whole image.
            int left = sprite.type == 0 ? frame * width : 0;
            g.drawRegion(image, left, 0, width, image.getHeight(), 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public void dispose() {
        items = new Sprite[0];
        sprite = null;
    }
}
