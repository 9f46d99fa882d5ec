/*
 * Checks the first screen after start, then that a new screen shape rebuilds the main menu. It
 * also checks that a new DCChallenge counts one load step per update from its second update and
 * has its scene loaded on the eighth.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsInSixStepsAndShowsTheMainMenu() throws Exception {
        Phone.start();
        assertEquals(AppController.MAIN, Phone.node());
        Layout menu = (Layout) Phone.field(Phone.field(Phone.game, DCChallenge.class, "currentScene"), DialogPlayer.class, "currentNode");
        assertEquals("DC Challenge", menu.titleText);
        assertEquals("Play", ((String[]) Phone.field(menu, Layout.class, "texts"))[1]);
        assertEquals("select on the left soft key", 1, Display.softKeys[0]);

        // After showLevel(1), the node stays MAIN but its Layout is a new object.
        Phone.game.showLevel(1);
        Phone.settle();
        assertEquals("a new shape lays the menu out again", AppController.MAIN, Phone.node());
        assertNotSame(menu, Phone.field(Phone.field(Phone.game, DCChallenge.class, "currentScene"), DialogPlayer.class, "currentNode"));

        DCChallenge fresh = new DCChallenge();
        fresh.update(33);
        // The first update does not count; updates two to seven give load steps 1 to 6, and the
        // eighth update loads the scene.
        for (int step = 1; step <= 6; step++) {
            fresh.update(33);
            assertEquals(step, ((Integer) Phone.field(fresh, DCChallenge.class, "loadStep")).intValue());
        }
        fresh.update(33);
        assertTrue((Boolean) Phone.field(fresh, DCChallenge.class, "sceneLoaded"));
    }
}
