/*
 * Measures and draws text either with a system Font in a single color or with a bitmap strip cut
 * into equal-width cells, one per character of chars. The constructor chooses the mode by whether
 * image is null; getHeight, charWidth and stringWidth branch the same way. In bitmap mode,
 * drawText applies the anchor itself and draws each glyph from its top-left corner.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font: a bitmap font (one image of equal cells, one cell for each character of
 * its character string) or, where the image is absent, a system font in one color.
 */
public final class Surface {
    private final Image image;
    private final String chars;
    private final Font font;
    private final int color;
    private final int spacing;
    private final int cellWidth;

    public Surface(Image image, String chars, Font font, int color, int spacing) throws IOException {
        // A bitmap needs characters, both to map glyphs and to avoid dividing by zero in the cell
        // width.
        if (image != null && (chars == null || chars.length() == 0)) {
            throw new IOException("bitmap font without its characters");
        }
        this.image = image;
        this.chars = chars;
        this.font = image == null ? (font != null ? font : Font.getDefaultFont()) : null;
        this.color = color;
        this.spacing = spacing;
        // An image 260 wide with 26 characters gives cells 10 wide; each character then advances
        // 10 plus spacing.
        cellWidth = image == null ? 0 : image.getWidth() / chars.length();
    }

    public int getHeight() {
        return image == null ? font.getHeight() : image.getHeight();
    }

    public int charWidth(char c) {
        return image == null ? font.charWidth(c) : cellWidth + spacing;
    }

    public int stringWidth(String s) {
        return image == null ? font.stringWidth(s) : s.length() * (cellWidth + spacing);
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        if (image == null) {
            g.setFont(font);
            g.setColor(color);
            g.drawString(s, x, y, anchor);
            return;
        }
        int width = stringWidth(s);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        // Bottom and baseline anchors both place the cell's bottom at y.
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= getHeight();
        }
        for (int i = 0; i < s.length(); i++) {
            // Characters missing from chars draw nothing but still advance the pen.
            int cell = chars.indexOf(s.charAt(i));
            if (cell >= 0) {
                g.drawRegion(image, cell * cellWidth, 0, cellWidth, image.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += cellWidth + spacing;
        }
    }
}
