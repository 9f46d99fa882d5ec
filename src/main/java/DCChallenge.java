/*
 * Loads the screen's resources one step per update call, then hands update, input and painting to
 * a dialog player. While loading, paint draws a progress bar from loadStep out of currentStep. The
 * steps run in a fixed order: assets, fonts, labels, dialog player, level sprite data, then asset
 * release. The dialog player is built with the fonts from the earlier step, so the order matters.
 * When loading ends, sceneToLoad becomes currentScene on the next update. From then on
 * currentScene gets update deltas, pointer presses and keys, and its progress drives the bar's
 * second half in paint.
 */
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCChallenge extends GameScreen {
    private DialogPlayer scene, currentScene, sceneToLoad;
    private boolean sceneLoaded, isLoading;
    private int loadStep, currentStep;
    private int transitionTimer;
    private boolean levelLoaded;

    private Surface titleFont, bigFont, bodyFont, selectedFont;

    public final void update(int delta) {
        if (!sceneLoaded) {
            if (!isLoading) {
                // currentStep is the number of loading steps, 0 to 5. This first call only sets up
                // the state and returns, so paint can show an empty bar before any work is done.
                currentStep = 6;
                loadStep = 0;
                isLoading = true;

                return;
            }

            // Resources are loaded one step per update so the progress bar can advance
            if (loadStep < currentStep) {
                // Each case runs once, because loadStep goes up after the switch whatever case
                // ran.
                switch (loadStep) {
                    case 0:
                        Assets.initialize();

                        break;

                    case 1:
                        // If any image or text lookup throws, the fonts not yet built stay null
                        // and Layout is not updated, but the step still counts as done.
                        try {
                            Font titleSystemFont = null;
                            Font bodySystemFont = null;
                            Font bigSystemFont = null;
                            Display.getImage(-1);
                            Image titleImage = Display.getImage(196608);
                            Image bodyImage = Display.getImage(131072);
                            Image bigImage = Display.getImage(65536);
                            Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

                            // Fall back to a system font when the bitmap font image is missing
                            if (titleImage == null) {
                                titleSystemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            }

                            if (bodyImage == null) {
                                bodySystemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                            }

                            if (bigImage == null) {
                                bigSystemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                            }

                            bigFont = new Surface(bigImage, Display.getText(65537), bigSystemFont, 0xffff00,
                                    0);
                            titleFont = new Surface(titleImage, Display.getText(196609),
                                    titleSystemFont, 0x0, -1);
                            bodyFont = new Surface(bodyImage, Display.getText(131073), bodySystemFont,
                                    0xffffff, 0);
                            selectedFont = new Surface(bigImage, Display.getText(65537), bigSystemFont, 0xffff00,
                                    0);
                            // The fonts are published through Layout's static fields.
                            Layout.selected = selectedFont;
                            Layout.title = titleFont;
                            Layout.body = bodyFont;
                            Display.setFont(bodyFont);
                        } catch (IOException e) {
                        }

                        break;

                    case 2:
                        Label leftLabel = new Label(new int[] { 1507333, 1507335, 1507334 });
                        Label rightLabel = new Label(new int[] { 1507336, 1507338, 1507337 });
                        Layout.leftLabel = leftLabel;
                        Layout.rightLabel = rightLabel;
                        // The height is the tallest item plus 2. For item heights 10, 14 and 12 it
                        // is 16. A label with no items leaves it at 0.
                        Layout.leftHeight = 0;

                        for (int index = 0; index < leftLabel.getCount(); index++) {
                            leftLabel.layoutItem(index, -1, true);
                            Layout.leftHeight = Math.max(Layout.leftHeight, leftLabel.getHeight() + 2);
                        }

                        Layout.rightHeight = 0;

                        for (int index = 0; index < rightLabel.getCount(); index++) {
                            rightLabel.layoutItem(index, -1, true);
                            Layout.rightHeight = Math.max(Layout.rightHeight, rightLabel.getHeight() + 2);
                        }

                        break;

                    case 3:
                        // This must run after step 1, because the controller receives the four
                        // fonts built there.
                        scene = new DialogPlayer(720896, new AppController(this,
                                selectedFont, titleFont, bigFont, bodyFont));

                        break;

                    case 4:
                        loadLevelData();

                        break;

                    case 5:

                        // Calls releaseOne while i is below the count from Assets.getCount, which
                        // is read again at each check.
                        for (int i = 0; i < Assets.getCount(); i++) {
                            Assets.releaseOne();
                        }

                        break;
                }

                loadStep++;

                return;
            }

            // The scene is not made current here; update swaps sceneToLoad in on its next call.
            sceneLoaded = true;
            isLoading = false;
            sceneToLoad = scene;
            activate();

            return;
        }

        if (sceneToLoad != currentScene) {
            currentScene = sceneToLoad;
        }

        if (currentScene != null) {
            currentScene.handleKey(delta);

            // Once getProgress returns -1, the timer is never refreshed, so the scene is painted
            // from then on.
            if (transitionTimer != -1) {
                transitionTimer = currentScene.getProgress();
            }
        }
    }

    private void loadLevelData() {
        // Calling this again does nothing until showLevel clears levelLoaded.
        if (levelLoaded) {
            return;
        }

        DataReader in = Display.openData(11599874);
        // i counts bytes consumed. Each record takes 1+4+1+4+1 = 11 bytes, so a size of 22 reads
        // two records.
        int i = 0, size = in.getSize();

        try {
            // Each record: type, id, persistent flag, image id, frame
            while (i < size) {
                int type = in.readUnsignedByte();
                i++;

                int id = in.readInt();
                i += 4;

                int flags = in.readUnsignedByte();
                i++;

                // Only a flag byte of exactly 1 marks a sprite persistent; any other value does
                // not.
                boolean persistent = (flags == 1);

                int imageId = in.readInt();
                i += 4;

                int frame = in.readUnsignedByte();
                i++;

                ImageRef imageRef = null;

                // An image id of -1 adds the sprite with a null image.
                if (imageId != -1) {
                    // Persistent images go through Assets.loadImage; the others are wrapped in a
                    // new ImageRef directly.
                    if (persistent) {
                        imageRef = Assets.loadImage(imageId);
                    } else {
                        imageRef = new ImageRef(imageId);
                    }
                }

                Image image = null;

                if (imageRef != null) {
                    image = imageRef.image;
                }

                Display.addSprite(type, id, image, frame);
            }
        } catch (EOFException e) {
        }

        // This is set even when an EOFException ends the read early.
        levelLoaded = true;
    }

    public final void paint(Graphics g) {
        // The display's painter is drawn first, so the progress bar is drawn over it.
        Display.getGraphics().paint(g);

        if (isLoading) {
            // Loading fills the first half of the bar. For example, step 3 of 6 gives 3*50/6 = 25.
            drawProgressBar(loadStep * 50 / currentStep);

            return;
        }

        if (currentScene != null) {
            if (transitionTimer != -1) {
                // A transition fills the second half. A timer of 60 gives 50 + 30 = 80.
                drawProgressBar(50 + (transitionTimer >> 1));

                return;
            }

            currentScene.paint(g);
        }
    }

    public final void pointerPressed(int x, int y) {
        // Input is dropped during loading and whenever no scene is current.
        if (isLoading) {
            return;
        }

        if (currentScene != null) {
            currentScene.onPointer(x, y);
        }
    }

    public final void keyPressed(int i) {
        if (isLoading) {
            return;
        }

        if (currentScene != null) {
            // Key code 1 pauses the scene and 5 unloads it; other codes are ignored.
            if (i == 1) {
                currentScene.pause();
            } else if (i == 5) {
                currentScene.unload();
            }
        }
    }

    public final void showLevel(int levelIndex) {
        // The scene restarts only once loading has finished. The level data is always reloaded,
        // because levelLoaded is cleared first.
        if (sceneLoaded) {
            scene.start();
        }

        Display.setLevelIndex(levelIndex);
        levelLoaded = false;
        loadLevelData();
    }

    // Draws a centered progress bar over a white screen; percent is the percentage filled
    private static void drawProgressBar(int percent) {
        Painter graphics = Display.getGraphics();
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, Display.getWidth(), Display.getHeight());

        // The bar's size and position are worked out once and kept in static fields; a barHeight
        // of 0 means not yet set. A 208-pixel screen gives a height of 8 and a top of (208-8)>>1 =
        // 100. A 100-pixel screen gives 3, which is raised to the minimum of 5.
        if (barHeight == 0) {
            barHeight = (Display.getHeight() * 8) / 208;

            if (barHeight < 5) {
                barHeight = 5;
            }

            barTop = Display.getHeight() - barHeight >> 1;
        }

        // The bar is half the screen width. On a 176-pixel screen it is 88 wide, x is 44, and 50%
        // fills (88-4)*50/100 = 42 pixels.
        int barWidth = (Display.getWidth() * 88) / 176;
        int x = Display.getWidth() - barWidth >> 1;
        int height = barHeight;
        int y = barTop;
        int fill = (barWidth - 4) * percent / 100;

        graphics.setColor(0);
        // The fill sits 2 pixels inside the outline on each side.
        graphics.drawRect(x, y, barWidth - 1, height - 1);
        graphics.fillRect(x + 2, y + 2, fill, height - 4);
    }

    private static int barTop;
    private static int barHeight;

    /**
     * pauseGame and resumeGame simply call the inherited pause and resume.
     */
    public void pauseGame() {
        pause();
    }

    public void resumeGame() {
        resume();
    }
}
