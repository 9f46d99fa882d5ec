import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapTest {
    @Test
    public void playsLevelOneAndSeesItsCoinsOnTheMap() throws Exception {
        Phone.start();
        Phone.type("55");
        assertEquals(AppController.MAP, Phone.node());
        Phone.frames(150);
        assertEquals(0, Phone.map()[3]);

        Phone.press(Phone.LEFT_SOFT);
        assertEquals(AppController.PLAY, Phone.node());
        Phone.playSteps(1, LevelData.groupOneValues.length / 5);
        Phone.type("5");
        assertEquals(AppController.MAP, Phone.node());
        int[] map = Phone.map();
        assertEquals("coins in all", 5, map[3]);
        assertEquals("coins of level 1", 5, map[11]);
        assertEquals("the map's own count", "Coins for the next group: 5/10 ", Phone.field(null, LevelScreen.class, "headerText"));
    }
}
