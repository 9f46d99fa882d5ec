import javax.microedition.lcdui.Image;

/**
 * A sprite of the sprite table: its image and, by type, the frames of an
 * animation strip (type 0) or the cells of a board (type 1).
 */
public final class Sprite {
    final int type;
    final Image image;
    final int frames;

    Sprite(int type, Image image, int frames) {
        this.type = type;
        this.image = image;
        this.frames = Math.max(1, frames);
    }
}
