import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The screen the host shows: a full-screen canvas whose keys go to Display's queue,
 * and a loop that calls update(delta) about 30 times a second and repaints.
 * Hiding the screen is key 1 (pause) to the game; a change of size shows the
 * resource set for the new shape, on the loop's thread at its next frame.
 */
public abstract class GameScreen implements Runnable {
    public static boolean needsRepaint;

    private static final int FRAME_TIME = 33;

    private final Canvas canvas;
    private MIDlet midlet;
    private Thread loop;
    private volatile boolean running, resized;
    private boolean active;
    private int width, height;

    protected GameScreen() {
        canvas = new Canvas() {
            protected void paint(Graphics g) {
                GameScreen.this.paint(g);
            }

            protected void keyPressed(int key) {
                Display.inputMode = 1;
                Display.keyEvent(key, 0);
            }

            protected void keyRepeated(int key) {
                Display.keyEvent(key, 1);
            }

            protected void keyReleased(int key) {
                Display.keyEvent(key, 2);
            }

            protected void pointerPressed(int x, int y) {
                Display.inputMode = 0;
                GameScreen.this.pointerPressed(x, y);
            }

            protected void hideNotify() {
                if (active) {
                    GameScreen.this.keyPressed(1);
                }
            }

            protected void sizeChanged(int w, int h) {
                if (active && (w != width || h != height)) {
                    width = w;
                    height = h;
                    resized = true;
                }
            }
        };
        canvas.setFullScreenMode(true);
        width = canvas.getWidth();
        height = canvas.getHeight();
        Display.init(canvas);
        Display.inputMode = canvas.hasPointerEvents() ? 0 : 1;
    }

    public abstract void update(int delta);

    public abstract void paint(Graphics g);

    public abstract void keyPressed(int key);

    public abstract void pointerPressed(int x, int y);

    public abstract void showLevel(int index);

    /** Shows the screen for the MIDlet and starts the loop. */
    public void start(MIDlet owner) {
        midlet = owner;
        javax.microedition.lcdui.Display.getDisplay(owner).setCurrent(canvas);
        resume();
    }

    /** The loading is done: the menus take over the keys. */
    public void activate() {
        active = true;
        Clock.locked = false;
    }

    public void pause() {
        running = false;
        Clock.suspended = true;
    }

    public void resume() {
        Clock.suspended = false;
        if (!running) {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    public void quit() {
        pause();
        midlet.notifyDestroyed();
    }

    public void run() {
        Thread self = Thread.currentThread();
        long last = Clock.now();
        while (running && loop == self) {
            long now = Clock.now();
            if (resized) {
                resized = false;
                Display.init(canvas);
                showLevel(width > height ? 1 : 0);
            }
            update((int) Math.max(1, now - last));
            last = now;
            if (needsRepaint || !active) {
                needsRepaint = false;
                canvas.repaint();
                canvas.serviceRepaints();
            }
            long rest = FRAME_TIME - (Clock.now() - now);
            try {
                Thread.sleep(Math.max(1, rest));
            } catch (InterruptedException e) {
            }
        }
    }
}
