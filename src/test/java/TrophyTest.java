/*
 * Turns cheats on in the options and earns ten coins on the map with the cheat key. It then
 * follows the trophy message, the opening of group 2, and the trophy board with its first-visit
 * help. Finally it plays on until every group is complete and the map returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrophyTest {
    @Test
    public void tenCoinsEarnATrophyThatIsToldAndShownOnTheBoard() throws Exception {
        Phone.start();
        Phone.type("88885");
        Phone.type("86");
        assertTrue("cheats on", AppController.cheats);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.type("22225");
        Phone.type("5");
        assertEquals(AppController.MAP, Phone.node());
        Phone.frames(150);

        // With cheats on, each 3 pressed on the map adds five coins, as the header and the coin
        // count show.
        Phone.type("3");
        assertEquals("a cheat's coins on the map", "Coins for the next group: 5/10 ", Phone.field(null, LevelScreen.class, "headerText"));
        Phone.frames(200);
        Phone.type("3");
        assertEquals("ten coins", 10, Phone.map()[3]);
        assertEquals(AppController.MESSAGE, Phone.node());
        Layout panel = (Layout) Phone.field(null, MenuController.class, "mainPanel");
        assertEquals("the trophy told", Display.getText(TutorialScreen.titleIds[2]) + "\\n", ((String[]) Phone.field(panel, Layout.class, "texts"))[0]);
        assertEquals(-1, TutorialScreen.getPendingSlots()[0]);
        Phone.type("5");
        assertEquals("and group 2 opens", 2, LevelScreen.getHighestUnlocked());
        assertEquals(AppController.MESSAGE, Phone.node());
        Phone.type("5");
        assertEquals(AppController.MAP, Phone.node());

        Phone.frames(200);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.type("8885");
        Phone.type("8885");
        assertEquals(AppController.BOARD, Phone.node());
        assertTrue(TutorialScreen.getFlags()[4]);
        // The board opens on step 2 with flag 4 set, and key 6 moves it to step 3.
        assertEquals("the board opens at the trophy", 2, TutorialScreen.step);
        Phone.type("6");
        assertEquals(3, TutorialScreen.step);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("first visit: the help", AppController.MESSAGE, Phone.node());

        Phone.press(Phone.RIGHT_SOFT);
        Phone.type("22255");
        Phone.frames(200);
        Phone.type("0");
        // For up to 30 rounds, the map gets 50 frames and any other node gets a 5, until the main
        // menu shows.
        for (int i = 0; i < 30 && Phone.node() != AppController.MAIN; i++) {
            if (Phone.node() == AppController.MAP) {
                Phone.frames(50);
            } else {
                Phone.type("5");
            }
        }
        assertTrue(LevelScreen.allGroupsComplete());
        assertEquals("the map closed with its message", 8, Phone.field(null, MenuController.class, "state"));
        assertEquals(AppController.MAIN, Phone.node());
    }
}
