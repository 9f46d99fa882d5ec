import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the program in the emulator (headless, record store in memory), stops its loop
 * and plays it frame by frame, pressing keys on its canvas as the host does.
 */
final class Phone {
    /**
     * These are the same host codes as Display's soft keys.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static DCChallenge game;
    private static Graphics screen;

    static void start() throws Exception {
        // The game starts once per JVM, so every test shares its state.
        if (game != null) {
            return;
        }
        Headless.main(new String[] { "--appclassloader", "system", "DCChallengeMIDlet" });
        MIDlet midlet = null;
        // Waits up to 5 s for the emulator to create the MIDlet.
        for (int i = 0; i < 100 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
            Thread.sleep(50);
        }
        Field field = DCChallengeMIDlet.class.getDeclaredField("game");
        field.setAccessible(true);
        for (int i = 0; i < 100 && game == null; i++) {
            game = (DCChallenge) field.get(midlet);
            Thread.sleep(50);
        }
        // With the game loop stopped, only frames advances the game. Clock.suspended is cleared so
        // update still moves time on.
        game.pauseGame();
        Thread.sleep(200);
        Clock.suspended = false;
        // This is an off-screen image that frames paints into.
        screen = Image.createImage(Display.getWidth(), Display.getHeight()).getGraphics();
        settle();
    }

    /** Runs frames until the script has finished moving to its next node. */
    static void settle() throws Exception {
        Object player = field(game, DCChallenge.class, "currentScene");
        frames(10);
        // Waits up to 2000 frames for the player to be idle (mode 0) with no node pending (next
        // -1).
        for (int i = 0; i < 2000 && (player == null || ((Integer) field(player, DialogPlayer.class, "mode")).intValue() != 0
                || ((Integer) field(player, DialogPlayer.class, "next")).intValue() != -1); i++) {
            frames(1);
            player = field(game, DCChallenge.class, "currentScene");
        }
    }

    /** Runs n frames of 33 ms, painting each; the loading waits on the real clock, so a frame takes 2 ms. */
    static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            game.update(33);
            game.paint(screen);
            Thread.sleep(2);
        }
    }

    /** Presses and releases a key, then lets the program run for a second. */
    static void press(int... keys) throws Exception {
        Object canvas = field(game, GameScreen.class, "canvas");
        for (int key : keys) {
            // Both halves are sent, so keyEvent queues a press and a release. A soft key only acts
            // on the press.
            for (String name : new String[] { "keyPressed", "keyReleased" }) {
                Method method = canvas.getClass().getDeclaredMethod(name, int.class);
                method.setAccessible(true);
                method.invoke(canvas, key);
            }
            settle();
        }
    }

    /** Presses number keys given as a string of digits. */
    static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // A digit char is its own key code, for example '5' = 53 = KEY_NUM5.
            press(digits.charAt(i));
        }
    }

    static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Class<?> type, String name, int value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The owner is null, so only static fields can be set.
        field.setInt(null, value);
    }

    /** The map's saved state: group, level, steps done, coins, then the unlock flags and the coins of each level. */
    static int[] map() {
        byte[] bytes = LevelScreen.writeState(new DataReader()).toByteArray();
        DataReader in = DataReader.open(bytes, 0, bytes.length);
        // Each 4 bytes form one int, and a remainder of fewer than 4 bytes is ignored.
        int[] state = new int[bytes.length / 4];
        for (int i = 0; i < state.length; i++) {
            state[i] = in.readInt();
        }
        return state;
    }

    /** Presses the keys that the level play asks for, over the given steps of a map level; with miss, a wrong key first in each step. */
    static void playSteps(int firstStep, int steps, boolean miss) throws Exception {
        for (int step = firstStep; step < firstStep + steps; step++) {
            if (miss) {
                // The wrong key is one past the first right key, wrapping within 1 to 9. In step 1
                // that is '9' where '8' is expected.
                press('0' + 1 + (step * 7 + 1) % 9);
            }
            // Steps count from 1, and stepValues from 0.
            for (int hit = 0; hit < LevelData.stepValues[step - 1]; hit++) {
                press('0' + 1 + (step * 7 + hit * 5) % 9);
            }
        }
    }

    /** Presses the keys of the challenge level being played. */
    static void playChallengeLevel() throws Exception {
        int level = LevelMenu.getCurrentLevel();
        for (int hit = 0; hit < LevelMenu.getCurrentTarget(); hit++) {
            // This uses the same key rule as playSteps, with the level in place of the step.
            press('0' + 1 + (level * 7 + hit * 5) % 9);
        }
    }

    /** The node of the menu script on the screen. */
    static int node() throws Exception {
        Object player = field(game, DCChallenge.class, "currentScene");
        return ((Integer) field(player, DialogPlayer.class, "current")).intValue();
    }
}
