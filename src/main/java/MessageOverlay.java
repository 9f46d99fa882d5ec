import javax.microedition.lcdui.Graphics;

/**
 * Transient overlay label; only one is shown at a time.
 */
public final class MessageOverlay
{
    public static final void tick(int time)
    {
        if (visible && overlay != null)
        {
            overlay.update(time);
            return;
        }
    }

    public static final void paint(Graphics g)
    {
        // enabled gates drawing only; tick still updates the label.
        if (enabled)
        {
            if (visible && overlay != null)
            {
                int sw = Display.getWidth();
                int sh = Display.getHeight();
                g.setClip(0, 0, sw, sh);
                overlay.draw(g, messageWidth, sh);
            }
        }
    }

    public static final void hide()
    {
        visible = false;
        // Clearing the label stops both tick and paint until the next show.
        overlay = null;
    }

    /**
     * Show a transient overlay label. Does nothing when the overlay
     * setting is 0 or the same label is already shown.
     */
    public static final void show(int id, Label label)
    {
        if (Display.getOverlaySetting() == 0) return;
        // Showing the same label with the same id again keeps the measured width.
        if (visible && id == labelId && overlay == label) return;
        visible = true;
        labelId = id;
        // Width of the id's text in the current font, passed to the label's draw.
        messageWidth = Display.getFont().stringWidth(Display.getText(id));
        overlay = label;
    }

    public static boolean enabled = true;

    private static Label overlay;
    private static boolean visible;
    private static int labelId;
    private static int messageWidth;
}
