/*
 * Plays map level 1 through the menus twice, first with a wrong key in each step and then cleanly.
 * After each play it checks the saved coins and the map header.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapTest {
    @Test
    public void playsLevelOneThenReplaysItForMoreCoinsAndSeesThemOnTheMap() throws Exception {
        Phone.start();
        Phone.type("55");
        assertEquals(AppController.MAP, Phone.node());
        Phone.frames(150);
        assertEquals(0, Phone.map()[3]);

        Phone.press(Phone.LEFT_SOFT);
        assertEquals(AppController.PLAY, Phone.node());
        Phone.playSteps(1, LevelData.groupOneValues.length / 5, true);
        Phone.type("5");
        assertEquals(AppController.MAP, Phone.node());
        // With a wrong key opening each step, the level earns 4 coins.
        assertEquals("a miss in each step", 4, Phone.map()[11]);
        assertEquals("Coins for the next group: 4/10 ", Phone.field(null, LevelScreen.class, "headerText"));
        Phone.frames(150);

        Phone.type("4");
        Phone.press(Phone.LEFT_SOFT);
        Phone.playSteps(1, 5, false);
        Phone.type("5");
        Phone.frames(150);
        assertEquals(AppController.MAP, Phone.node());
        int[] map = Phone.map();
        // The total is 5, not 4 plus 5: the replay raises level 1 to its new 5 coins instead of
        // adding them.
        assertEquals("coins in all", 5, map[3]);
        assertEquals("coins of level 1", 5, map[11]);
        assertEquals("the map's own count", "Coins for the next group: 5/10 ", Phone.field(null, LevelScreen.class, "headerText"));
    }
}
