/*
 * Wraps an offscreen image of fixed size and its Graphics: setColor, fillRect and drawRect draw
 * into the image, and paint copies the whole image to the target graphics at its top-left corner.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The back buffer that the loading screen draws into.
 */
public final class Painter {
    private final Image buffer;
    private final Graphics graphics;

    Painter(int width, int height) {
        buffer = Image.createImage(width, height);
        graphics = buffer.getGraphics();
    }

    public void setColor(int color) {
        graphics.setColor(color);
    }

    public void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
