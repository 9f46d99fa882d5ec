import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Images shared while the sprite table loads, images of the menu script by id,
 * the queue of images still to load, and the counters of the level being played.
 */
public final class Assets {
    private static Vector shared;
    private static Hashtable images;
    private static Vector pending;
    private static Clock clock;

    public static void initialize() {
        shared = new Vector();
        images = new Hashtable();
        pending = new Vector();
        clock = new Clock();
    }

    /** An image that sprites share, loaded once. */
    public static ImageRef loadImage(int id) {
        for (int i = 0; i < shared.size(); i++) {
            ImageRef ref = (ImageRef) shared.elementAt(i);
            if (ref.id == id) {
                return ref;
            }
        }
        ImageRef ref = new ImageRef(id);
        shared.addElement(ref);
        return ref;
    }

    public static int getCount() {
        return shared.size();
    }

    /** Lets go of the oldest shared image; the sprites that use it keep it. */
    public static void releaseOne() {
        if (shared.size() > 0) {
            shared.removeElementAt(0);
        }
    }

    /** An image of the menu script; one not loaded yet is queued and comes with loadNext. */
    public static Image getImage(int id) {
        Image image = (Image) images.get(new Integer(id));
        if (image == null && !pending.contains(new Integer(id))) {
            pending.addElement(new Integer(id));
        }
        return image;
    }

    public static int pendingCount() {
        return pending.size();
    }

    public static void loadNext() {
        if (pending.size() > 0) {
            Integer id = (Integer) pending.elementAt(0);
            pending.removeElementAt(0);
            Image image = Display.getImage(id.intValue());
            if (image != null) {
                images.put(id, image);
            }
        }
    }

    public static Sprite loadSprite(int id) {
        return Display.getSprite(id);
    }

    /** A sprite of the table; the table keeps every sprite, persistent or not. */
    public static Sprite load(int id, boolean persistent) {
        return Display.getSprite(id);
    }

    public static Clock getClock() {
        return clock;
    }

    /** No music is in the data, so none plays and there is none to stop. */
    public static void stopMusic() {
    }
}
