/*
 * Walks the menu script by key presses, each digit sent as its character code, and checks the node
 * reached after each. The route goes to the modes and back, into the options to turn hints off,
 * onto the map, into the pause menu and its help, and back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MenuTest {
    @Test
    public void walksIntoASubmenuChangesAnOptionAndGoesBack() throws Exception {
        Phone.start();
        Phone.type("885");
        assertEquals(AppController.MODES, Phone.node());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(AppController.MAIN, Phone.node());

        Phone.type("885");
        assertEquals(AppController.OPTIONS, Phone.node());
        Phone.type("6");
        // Key 6 in the options sets the overlay setting to 0, so the message opened next shows no
        // hint.
        assertEquals(0, Display.getOverlaySetting());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(AppController.MAIN, Phone.node());

        Phone.type("22225");
        assertEquals(AppController.MESSAGE, Phone.node());
        assertFalse("hints are off", (Boolean) Phone.field(null, MessageOverlay.class, "visible"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(AppController.MAP, Phone.node());
        Phone.frames(150);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(AppController.PAUSE, Phone.node());

        Phone.type("885");
        assertEquals("help from the pause menu", AppController.MESSAGE, Phone.node());
        assertEquals("the keys' help for a player of keys", 11, Phone.field(null, MenuController.class, "state"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(AppController.PAUSE, Phone.node());
        Phone.type("85");
        assertEquals(AppController.MAIN, Phone.node());
    }
}
