/*
 * Plays a map level and one challenge level, then takes a snapshot of the progress bytes. After
 * the controller restarts, it checks that the same bytes, coins and first trophy come back. A new
 * game then wipes them, and they stay gone across another restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {
    /** The game as the program keeps it: map, trophies and challenge modes. */
    private static byte[] progress() {
        // Each saver takes the writer and returns it, so the chain writes the map state, then the
        // trophies, then the challenge modes into one buffer.
        return LevelMenu.save(TutorialScreen.saveState(LevelScreen.writeState(new DataReader()))).toByteArray();
    }

    /** Forgets the game in memory and starts the program's controller afresh, as after closing it. */
    private static void restart() throws Exception {
        // The reset state written here empties the game in memory before the new controller is
        // built, so any progress seen afterwards came back through the restart.
        LevelMenu.newGame(TutorialScreen.saveStateWithReset(LevelScreen.initState(new DataReader()), true, true));
        Surface font = Display.getFont();
        new AppController(Phone.game, font, font, font, font);
    }

    @Test
    public void progressSurvivesARestartAndANewGameStartsFresh() throws Exception {
        Phone.start();
        assertFalse(AppController.hasProgress());
        Phone.type("55");
        Phone.frames(150);
        Phone.press(Phone.LEFT_SOFT);
        Phone.playSteps(1, 5, false);
        Phone.type("5");
        assertEquals(AppController.MAP, Phone.node());

        // Key 1, passed to the game itself rather than to the canvas, acts as the screen being
        // hidden.
        Phone.game.keyPressed(1);
        Phone.settle();
        assertEquals("hiding the screen pauses the map", AppController.PAUSE, Phone.node());
        Phone.type("888");
        Phone.type("5");
        Phone.type("885");
        Phone.type("5");
        Phone.press(Phone.LEFT_SOFT);
        Phone.playChallengeLevel();
        assertEquals(AppController.PLAY, Phone.node());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.type("8885");
        assertEquals(AppController.MAIN, Phone.node());

        byte[] before = progress();
        restart();
        assertTrue(AppController.hasProgress());
        assertArrayEquals(before, progress());
        assertEquals("coins", 5, Phone.map()[3]);
        assertTrue("first trophy", TutorialScreen.getFlags()[3]);

        Phone.type("85");
        assertEquals("new game", AppController.MESSAGE, Phone.node());
        assertFalse(AppController.hasProgress());
        assertEquals(0, Phone.map()[3]);
        restart();
        assertEquals("the old save is gone", 0, Phone.map()[3]);
    }
}
