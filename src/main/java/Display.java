import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * The screen and the resources: size, texts, images and data by id, the sprite table,
 * the soft key commands and the keys that reach the program.
 *
 * Resource ids are (bank << 16) | index. Texts below 65536 come from /texts.txt
 * (lines "id=text"); other ids are files /r/id.png (images), /r/id.txt (texts) and
 * /r/id.bin (data), looked up first under the level index set by setLevelIndex.
 */
public final class Display {
    /** Soft key commands: 1 OK (left soft key), 5 back, 13 pause, 14 skip (right soft key). */
    private static final int[] COMMAND_IDS = { 1, 5, 13, 14 };
    /**
     * The kind of each command in COMMAND_IDS, at the same index. postCommand puts kind 1 on the
     * left soft key and every other kind on the right one.
     */
    private static final int[] COMMAND_KINDS = { 1, 2, 0, 0 };
    /**
     * The icon of each command in COMMAND_IDS, at the same index. getIcon reads it.
     */
    private static final int[] COMMAND_ICONS = { 0, 0, 1, 2 };

    /**
     * These are the host's key codes for the soft keys. keyEvent replaces them with the command
     * posted on that key.
     */
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;

    private static Canvas canvas;
    private static int width, height;
    private static Painter painter;
    private static Hashtable texts;
    private static Hashtable sprites = new Hashtable();
    private static int levelIndex;
    private static Surface font;
    static int overlaySetting = 1;
    static int inputMode;

    /** The commands on the left and right soft keys, -1 for none. */
    static final int[] softKeys = { -1, -1 };

    /**
     * The queue holds key and type pairs, so its 64 ints hold 32 events. firstEvent is always
     * even, so the type at firstEvent + 1 stays in range.
     */
    private static final int[] events = new int[64];
    private static int firstEvent, eventCount;
    static int eventKey, eventType;

    static void init(Canvas screen) {
        canvas = screen;
        width = screen.getWidth();
        height = screen.getHeight();
        painter = new Painter(width, height);
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    public static Painter getGraphics() {
        return painter;
    }

    /** The resource set to read first; a resource it lacks is read from the base set. */
    public static void setLevelIndex(int index) {
        levelIndex = index;
    }

    private static InputStream open(String name) {
        InputStream in = null;
        // Index 0 reads only the base set.
        if (levelIndex > 0) {
            in = Display.class.getResourceAsStream(new StringBuffer("/r/").append(levelIndex).append('/').append(name).toString());
        }
        return in != null ? in : Display.class.getResourceAsStream(new StringBuffer("/r/").append(name).toString());
    }

    public static byte[] loadData(int id) {
        return read(open(new StringBuffer().append(id).append(".bin").toString()));
    }

    private static byte[] read(InputStream in) {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            // read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    public static DataReader openData(int id) {
        byte[] data = loadData(id);
        // The id must name an existing .bin file, because loadData returns null for a missing one.
        return DataReader.open(data, 0, data.length);
    }

    /** An image by id, or null when there is none. */
    public static Image getImage(int id) {
        // A negative id means no image.
        if (id < 0) {
            return null;
        }
        InputStream in = open(new StringBuffer().append(id).append(".png").toString());
        try {
            return in == null ? null : Image.createImage(in);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** A text by id: a line of /texts.txt below 65536, a text file above. */
    public static String getText(int id) {
        // Ids from 65536 up (bank 1 and higher) are files; lower ids are lines of /texts.txt.
        if (id >= 65536) {
            byte[] data = read(open(new StringBuffer().append(id).append(".txt").toString()));
            return data == null ? null : utf8(data);
        }
        if (texts == null) {
            texts = new Hashtable();
            // /texts.txt is read once, on the first call for a low id, and every later call uses
            // the table.
            String all = utf8(read(Display.class.getResourceAsStream("/texts.txt")));
            for (int start = 0, end; start < all.length(); start = end + 1) {
                end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                // A line with no '=' is skipped, such as an empty line. The text is everything
                // after the first '=', so it may hold more '=' signs, and it keeps a trailing
                // '\r'.
                int split = all.indexOf('=', start);
                if (split > start && split < end) {
                    // The part before '=' must be a decimal number, or parseInt throws
                    // NumberFormatException.
                    texts.put(new Integer(Integer.parseInt(all.substring(start, split))), all.substring(split + 1, end));
                }
            }
        }
        return (String) texts.get(new Integer(id));
    }

    private static String utf8(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return new String(data);
        }
    }

    /** Puts the arguments in place of each %U in turn. */
    public static String format(String text, String[] args) {
        if (text == null) {
            return null;
        }
        StringBuffer out = new StringBuffer();
        int arg = 0;
        for (int i = 0; i < text.length(); i++) {
            // A %U left over once args run out stays as it is. For example, "%U of %U" with { "3"
            // } gives "3 of %U".
            if (text.charAt(i) == '%' && i + 1 < text.length() && text.charAt(i + 1) == 'U' && arg < args.length) {
                out.append(args[arg++]);
                // This skips the 'U' of the %U just replaced.
                i++;
            } else {
                out.append(text.charAt(i));
            }
        }
        return out.toString();
    }

    public static void addSprite(int type, int id, Image image, int frame) {
        sprites.put(new Integer(id), new Sprite(type, image, frame));
    }

    /** A sprite of the table; an id the table lacks is the image of the same id, one frame. */
    static Sprite getSprite(int id) {
        Sprite sprite = (Sprite) sprites.get(new Integer(id));
        if (sprite == null) {
            Image image = getImage(id);
            if (image != null) {
                // The image is stored as a one-frame sprite of type 0, so the next lookup does not
                // load it again. An id with no image returns null and is looked up again on each
                // call.
                addSprite(0, id, image, 1);
                sprite = (Sprite) sprites.get(new Integer(id));
            }
        }
        return sprite;
    }

    public static void setFont(Surface surface) {
        font = surface;
    }

    public static Surface getFont() {
        return font;
    }

    /** 0 hides the hint overlay. */
    public static int getOverlaySetting() {
        return overlaySetting;
    }

    /** How the player plays: 0 by touch, 1 by keys; the last tap or key press decides. */
    public static int getMode() {
        return inputMode;
    }

    public static int getBarHeight() {
        return Math.max(Layout.leftHeight, Layout.rightHeight);
    }

    /** Drops what the nodes left behind when the screen changes. */
    public static void cleanup() {
        clearCommands();
        MessageOverlay.hide();
        System.gc();
    }

    private static int command(int id) {
        for (int i = 0; i < COMMAND_IDS.length; i++) {
            if (COMMAND_IDS[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** 1 for an OK command, 2 for a back command, 0 for others and unknown ids. */
    public static int getKind(int id) {
        int index = command(id);
        return index < 0 ? 0 : COMMAND_KINDS[index];
    }

    static int getIcon(int id) {
        // The id must be one of COMMAND_IDS.
        return COMMAND_ICONS[command(id)];
    }

    /** Puts a command on its soft key: OK commands on the left one, others on the right one. */
    public static void postCommand(int id, int flags) {
        if (command(id) >= 0) {
            // A later command replaces the one already on the same key. Posting 13 and then 14
            // leaves 14 on the right key.
            softKeys[getKind(id) == 1 ? 0 : 1] = id;
        }
    }

    public static synchronized void clearCommands() {
        softKeys[0] = -1;
        softKeys[1] = -1;
        // This also empties the key queue, so keys still waiting are dropped.
        eventCount = 0;
    }

    /** The command that the select key gives now, -1 for none. */
    public static int getPressedKey() {
        return softKeys[0];
    }

    /** A key code as the number key it stands for: 52 left, 54 right, 50 up, 56 down, 53 select. */
    public static int mapKey(int key) {
        // KEY_NUM0 to KEY_NUM9 are the character codes '0' to '9' (48 to 57) and are returned
        // unchanged.
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            return key;
        }
        int action;
        try {
            // getGameAction throws IllegalArgumentException for a key code that is not valid. Such
            // a key maps to -1.
            action = canvas.getGameAction(key);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (action) {
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
        }
        return -1;
    }

    /**
     * A key from the host: 0 pressed, 1 repeated, 2 released. A soft key press becomes
     * its command (type 3).
     */
    static synchronized void keyEvent(int key, int type) {
        if (key == LEFT_SOFT_KEY || key == RIGHT_SOFT_KEY) {
            key = softKeys[key == LEFT_SOFT_KEY ? 0 : 1];
            // Only presses of a soft key count. Repeats, releases, and a key with no command are
            // dropped.
            if (key == -1 || type != 0) {
                return;
            }
            type = 3;
        }
        // Once 32 events are waiting, new ones are lost, but a repaint is still asked for.
        if (eventCount < events.length / 2) {
            // For example, firstEvent 60 with 3 events waiting writes at (60 + 6) % 64 = 2.
            int at = (firstEvent + eventCount * 2) % events.length;
            events[at] = key;
            events[at + 1] = type;
            eventCount++;
        }
        GameScreen.needsRepaint = true;
    }

    /** Takes the next key into eventKey and eventType; false when none is waiting. */
    static synchronized boolean nextEvent() {
        if (eventCount == 0) {
            return false;
        }
        eventKey = events[firstEvent];
        eventType = events[firstEvent + 1];
        firstEvent = (firstEvent + 2) % events.length;
        eventCount--;
        return true;
    }
}
