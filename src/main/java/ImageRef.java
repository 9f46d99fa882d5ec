import javax.microedition.lcdui.Image;

/**
 * An image of the resources, by id.
 */
public final class ImageRef {
    public final int id;
    public Image image;

    public ImageRef(int id) {
        this.id = id;
        image = Display.getImage(id);
    }
}
