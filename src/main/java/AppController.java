/*
 * Serves as the callback target of a menu-script engine. It fills and lays out the panels, loads
 * and releases screen groups one counted step at a time, and on each frame sends the queued key
 * events to the screen of the current node, returning the jump target that screen reports. The
 * saved game is a single record in the record store. One writer is passed through LevelScreen,
 * TutorialScreen and LevelMenu in that order, and the static settings are appended after them. The
 * constructor reads that record back when it exists, or writes a fresh one through newGame.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Drives the nodes of the menu script: lays out their panels, loads and releases the
 * game's screens step by step, hands them the keys each frame and returns the jump
 * target they ask for; keeps the titles, the settings and the saved game.
 */
public final class AppController {
    // Nodes of the menu script: panels, then screens (choice nodes), then conditions
    static final int MAIN = 0, MODES = 1, OPTIONS = 2, PAUSE = 3;
    /**
     * recordsHistory tests node <= MAP, so the ids 0 to 4 (every panel plus the map) keep back
     * history by their order alone.
     */
    static final int MAP = 4, PLAY = 5, MESSAGE = 6, BOARD = 7, CHALLENGE = 8, NEW_GAME = 9;
    /**
     * These are condition nodes, answered by checkCondition rather than by a screen.
     */
    static final int AFTER_RESULT = 10, BACK_TO_GAME = 11, UNLOCK = 12, OPTION_TROPHY = 13, HELP = 14;

    // Jump targets that are not the screens' own
    static final int T_START = 1, T_EXIT = 7, T_MODE0 = 11, T_MODE1 = 12, T_MODE2 = 13, T_RESUME = 14,
            T_BATCH_DONE = 15, T_TROPHY = 16, T_UNLOCKED = 20, T_OPTION_TROPHY = 22, T_HELP_KEYS = 23,
            T_HELP_TOUCH = 24;

    /**
     * readStore opens this store without creating it, while writeStore creates it on first use.
     */
    private static final String STORE = "DCChallenge";
    /**
     * Sprite id of the frame label, built lazily by getFrame.
     */
    private static final int FRAME_SPRITE = 1507339;

    /**
     * These flags are static, so they outlive the controller. saveState sets progress and newGame
     * clears it, and sweep stays true from newGame until clearPending.
     */
    private static boolean progress, sweep, shown, paused, resetting;
    static boolean cheats;
    /**
     * Digits of the last recorded score, most significant first, with zeros after the digits in
     * use.
     */
    private static final int[] scores = new int[8];
    private static final Random random = new Random();

    private final DCChallenge owner;
    private final Surface selected, title, big, body;
    private final Game game = new Game();
    private Label frame;
    private Layout shownLayout;
    private String titleText;
    private final String[] titles = new String[2];
    /**
     * -1 means no jump is pending. onJump stores -3 here, and the next update returns it.
     */
    private int jump = -1;
    /**
     * challenge tells CHALLENGE from MAP as the last screen entered. complete holds
     * LevelScreen.allGroupsComplete() as it was when the map was entered, for comparison at jump
     * 10.
     */
    private boolean loading, optionShown, challenge, complete;
    /**
     * Holds the reader between prepareResume and applyResume. It is null when no save was found or
     * after it has been applied.
     */
    private DataReader resume;

    public AppController(DCChallenge owner, Surface selected, Surface title, Surface big, Surface body) {
        this.owner = owner;
        this.selected = selected;
        this.title = title;
        this.big = big;
        this.body = body;
        // Must run before the test below, because it is the only place that sets resume.
        prepareResume();
        if (resume != null) {
            applyResume();
        } else {
            newGame();
        }
    }

    // ---- the saved game, in the phone's record store

    private static byte[] readStore() {
        try {
            // With false the store is not created, so a missing store throws a
            // RecordStoreException subclass and reads as no save.
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            // In a store that has records, the single record is id 1, the id addRecord gives the
            // first record.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            // Any store failure is treated like an empty store, and the constructor then starts a
            // new game.
            return null;
        }
    }

    private static void writeStore(byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The first write adds the record and every later write overwrites record 1, so the
            // store never holds more than one record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * The write order of two booleans, an int and a boolean must match the reads in applyResume.
     */
    private static void writeSettings(DataReader out) {
        out.writeBoolean(progress);
        out.writeBoolean(shown);
        out.writeInt(Display.overlaySetting);
        out.writeBoolean(cheats);
    }

    /** Writes the map, the trophies, the challenge modes and the settings to the record store. */
    public void saveState() {
        // Set before writing, so the record itself carries progress as true.
        progress = true;
        // Each call writes its block into the reader and hands it on, so the order of blocks is
        // LevelScreen, TutorialScreen, LevelMenu.
        DataReader out = LevelMenu.save(TutorialScreen.saveState(LevelScreen.writeState(new DataReader())));
        writeSettings(out);
        writeStore(out.toByteArray());
    }

    public void commit() {
        saveState();
    }

    /** A fresh game over any old one. */
    void newGame() {
        progress = false;
        sweep = true;
        // Same chain as saveState but with fresh blocks, so a later applyResume reads this layout
        // the same way.
        DataReader out = LevelMenu.newGame(TutorialScreen.saveStateWithReset(LevelScreen.initState(new DataReader()), true, true));
        writeSettings(out);
        writeStore(out.toByteArray());
    }

    /** Reads the saved game, if there is one. */
    public void prepareResume() {
        byte[] data = readStore();
        // The reader spans the whole record.
        resume = data == null ? null : DataReader.open(data, 0, data.length);
    }

    public void applyResume() {
        // Reads in exactly the nesting order saveState wrote, then the four settings.
        LevelMenu.load(TutorialScreen.loadState(LevelScreen.readState(resume)));
        progress = resume.readBoolean();
        shown = resume.readBoolean();
        Display.overlaySetting = resume.readInt();
        // Goes through setCheats so LevelScreen and LevelMenu also receive the flag.
        setCheats(resume.readBoolean());
        // Precondition: prepareResume found a save. After this line the reader is gone until the
        // next prepareResume.
        resume = null;
    }

    public static boolean hasProgress() {
        return progress;
    }

    /** True once after a new game: the map first sweeps over all the levels. */
    public static boolean hasSave() {
        return sweep;
    }

    public void clearPending() {
        sweep = false;
    }

    public void refreshDisplay() {
        GameScreen.needsRepaint = true;
    }

    public static boolean isShown() {
        return shown;
    }

    public static void setShown(boolean value) {
        shown = value;
    }

    /** The trophies on the board. */
    public int getCount() {
        int count = 0;
        boolean[] flags = TutorialScreen.getFlags();
        // Flags 0 to 2 are skipped. For example, flags T,T,T,F,T,T count 2.
        for (int i = 3; i < flags.length; i++) {
            if (flags[i]) {
                count++;
            }
        }
        return count;
    }

    private static void setCheats(boolean on) {
        cheats = on;
        LevelScreen.setCheatsEnabled(on);
        LevelMenu.setKeyHandling(on);
    }

    // ---- small services of the screens

    public static boolean isAlternateMode() {
        return Display.getMode() == 0;
    }

    public static void setPaused(boolean value) {
        paused = value;
    }

    public static void setResetting(boolean value) {
        resetting = value;
    }

    public static int random(int bound) {
        // The unsigned shift clears the sign bit, so the remainder lies in 0..bound-1, and bound
        // must be positive. For example, -6 shifts to 2147483645, and 2147483645 % 10 is 5.
        return (random.nextInt() >>> 1) % bound;
    }

    public static int textWidth(String text, Surface font) {
        return font.stringWidth(text);
    }

    /** Keeps the digits of a score, the first one first. */
    public static void recordScore(int score, int digits) {
        // Fills from the last kept digit backwards. Score 407 with 4 digits gives 0,4,0,7,0,0,0,0,
        // and 12345 with 3 digits keeps only 3,4,5.
        for (int i = digits - 1; i >= 0; i--) {
            scores[i] = score % 10;
            score /= 10;
        }
        for (int i = digits; i < scores.length; i++) {
            scores[i] = 0;
        }
    }

    public static int getScore(int index) {
        return scores[index];
    }

    /** Rounds the kept score up: clears the digits after the first and carries one into it. */
    public static void clearScores() {
        // For example, 0,4,0,7 becomes 1,0,0,0.
        scores[0]++;
        for (int i = 1; i < scores.length; i++) {
            scores[i] = 0;
        }
    }

    /** The language the texts are in (text 0) decides where the coin goes in the unlock buttons. */
    public static boolean hasLayoutA() {
        return "fr".equals(Display.getText(0));
    }

    public static boolean hasLayoutB() {
        return "es".equals(Display.getText(0));
    }

    public static boolean hasLayoutC() {
        return "de".equals(Display.getText(0));
    }

    /** Keys typed while the message panels were set up are dropped. */
    public static void finishSetup() {
        Display.clearCommands();
    }

    public Game getGame() {
        return game;
    }

    public void onMenuClosed() {
        saveState();
    }

    public Label getSoftKeyBar() {
        return Layout.leftLabel;
    }

    public Label getFrame() {
        if (frame == null) {
            frame = new Label(FRAME_SPRITE);
        }
        return frame;
    }

    public void drawFrame(Graphics g, int x, int y, int width, int height) {
        // At least one ring is drawn. Ring i lies i pixels outside the box, so margin 2 around a
        // 20x20 box at (10,10) draws (9,9)-(30,30) and (8,8)-(31,31).
        int margin = Math.max(1, getFrame().getMargin(1));
        g.setColor(0xc0c0ff);
        for (int i = 1; i <= margin; i++) {
            g.drawRect(x - i, y - i, width + 2 * i - 1, height + 2 * i - 1);
        }
    }

    // ---- titles of the message panels

    public void setTitleText(String text) {
        titleText = text;
    }

    /** Splits the title into at most two lines that fit the screen, from line index on. */
    public void buildTitle(int index, Surface font) {
        // A null title yields no lines, so the loop below clears the slots from index on.
        String[] lines = titleText == null ? new String[0] : Layout.wrapText(titleText, font, Display.getWidth() - 8);
        for (int i = index; i < titles.length; i++) {
            // Slots before index are left untouched, and lines beyond the last slot are dropped.
            // With index 1 and three lines, only titles[1] gets the first line.
            titles[i] = i - index < lines.length ? lines[i - index] : null;
        }
    }

    public String getTitle(int index) {
        return titles[index];
    }

    public void drawTitle(Graphics g, int index, int x, int y, Surface font) {
        // Stops at the first empty slot, stepping down one font height per line.
        for (int i = index; i < titles.length && titles[i] != null; i++) {
            font.drawText(g, titles[i], x, y + (i - index) * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void releaseTitles() {
        titleText = null;
        titles[0] = null;
        titles[1] = null;
    }

    // ---- building the panels of the script

    public String getText(short node, int id, int item) {
        // An id of -1 marks an item without text.
        return id == -1 ? null : Display.getText(id);
    }

    public void initLayout(short node, Layout layout, int spacing, int count, int padding) {
        layout.init(spacing, count, padding);
        layout.setSurfaces(body, selected, selected);
        // The panel starts 2 pixels under the title bar that paintNode fills (title height + 4).
        int top = title.getHeight() + 6;
        // 8-pixel side margins, ending 6 pixels above the soft key bar. On 240x320 with a title
        // height of 16 and a bar of 20, the bounds are (8,22,224,272).
        layout.setBounds(8, top, Display.getWidth() - 16, Display.getHeight() - top - Display.getBarHeight() - 6);
    }

    public static void setLayoutStyle(Layout layout, int style) {
        layout.setStyle(style);
    }

    public void setTitleLabel(Layout layout, String text, Label label, int info) {
        layout.titleText = text;
        layout.titleLabel = label;
    }

    public static void setTitleImage(Layout layout, String text, Image image, int info) {
        layout.titleText = text;
        layout.titleImage = image;
    }

    public void setCommand(Layout layout, byte command, int side) {
        layout.commands[side] = command;
    }

    public void addItem(short node, Layout layout, int index, int kind, String text, Label label, Image[] images, int target) {
        if (label != null) {
            layout.setItemLabel(index, kind, text, label, target);
        } else {
            layout.setItem(index, kind, text, images, target);
        }
    }

    public void addChoiceItem(short node, Layout layout, int index, String text, Label label, Image[] images,
            String[] options, Label optionLabel, Image[] optionImages, int target) {
        // The label, images and options' graphics are ignored, and the choice starts on option 0.
        layout.setChoice(index, text, options, 0, target);
    }

    public void addRangeItem(short node, Layout layout, int index, String text, Label label, Image[] images,
            int value, int steps, int target) {
        // Passes steps - 1, so a 5-step range hands the layout 4.
        layout.setRange(index, text, value, steps - 1, target);
    }

    /** Events of a panel: 0 made, 1 filled, 2 about to show, 3 shown. */
    public void onLayoutEvent(int node, Layout layout, int event) {
        // On entry the options panel shows the live settings. The OPTIONS case of update writes
        // them back.
        if (event == 2 && node == OPTIONS) {
            layout.setValue(0, Display.overlaySetting);
            layout.setValue(1, cheats ? 1 : 0);
        }
    }

    public void finishLayout(Layout layout) {
        layout.layout();
    }

    /** Panels whose items do not change are laid out with their group; the options on entry. */
    public static boolean needsLayout(int node) {
        // OPTIONS is laid out anew because onLayoutEvent changes its values on every entry.
        return node != OPTIONS;
    }

    /** Nodes that back (-3) can return to. */
    public static boolean recordsHistory(int node) {
        return node <= MAP || node == PLAY || node == CHALLENGE;
    }

    // ---- loading and releasing the screens

    public int countGroupSteps(byte group) {
        // update reuses the group 0 count to reload the whole group within one frame.
        switch (group) {
            case 0:
                return 133;
            case 1:
                return 11;
            case 2:
                return TutorialScreen.getSlotCount();
        }
        return 0;
    }

    public void loadGroupStep(byte group, int step) {
        switch (group) {
            case 0:
                LevelScreen.handleEvent(0, step, big, body, this);
                break;
            case 1:
                // Offset by one, so configure receives 1 to 11.
                MenuController.configure(step + 1, body, selected, this);
                break;
            case 2:
                TutorialScreen.init(step, body, this);
                break;
        }
    }

    public void releaseGroup(int group) {
        switch (group) {
            case 0:
                LevelScreen.releaseResources();
                break;
            case 1:
                MenuController.release();
                break;
            case 2:
                TutorialScreen.releaseBackground();
                TutorialScreen.clearText();
                break;
        }
    }

    public int countNodeSteps(int node) {
        // MESSAGE has 15 steps and CHALLENGE has 8. Every other node has none, and loadNodeStep
        // ignores them.
        return node == MESSAGE ? 15 : node == CHALLENGE ? 8 : 0;
    }

    public void loadNodeStep(int node, int step) {
        if (node == MESSAGE) {
            MenuController.buildMenu(step);
        } else if (node == CHALLENGE) {
            LevelMenu.configure(0, step, body, selected, this);
        }
    }

    public void setLoading(boolean value) {
        loading = value;
    }

    public void onNodeChanged(int last, int node, Layout layout) {
        // Set on every node change. onPause tests it for null, and update's OPTIONS case reads
        // values from it.
        shownLayout = layout;
        switch (node) {
            case MESSAGE:
                MenuController.reset();
                break;
            case MAP:
                challenge = false;
                // This snapshot is what jump 10 compares against to decide whether a finish is
                // requested.
                complete = LevelScreen.allGroupsComplete();
                if (LevelScreen.isInputLocked()) {
                    LevelScreen.unlockInput();
                }
                LevelScreen.startLevel();
                break;
            case PLAY:
                // A new map level starts only when coming from the map. Any other way in shows the
                // game as it was.
                if (last == MAP) {
                    game.playMapLevel();
                }
                game.show();
                break;
            case BOARD:
                TutorialScreen.open(TutorialScreen.step);
                Display.postCommand(5, 0);
                break;
            case CHALLENGE:
                challenge = true;
                if (LevelMenu.isPaused()) {
                    LevelMenu.resume();
                }
                LevelMenu.requestReload();
                // The reload request comes before building, so the menu is rebuilt from scratch on
                // each entry.
                LevelMenu.buildMenu();
                break;
        }
    }

    public void leaveNode(int node) {
        if (node == MESSAGE) {
            // Set by T_OPTION_TROPHY. Leaving the message node undoes the activation once.
            if (optionShown) {
                optionShown = false;
                TutorialScreen.activateOption(-1);
            }
            MenuController.release();
        } else if (node == CHALLENGE) {
            LevelMenu.reset();
        }
    }

    public void onJump(int target) {
        switch (target) {
            case T_START:
                MenuController.setState(1);
                break;
            case T_UNLOCKED:
                MenuController.setState(5);
                break;
            case T_OPTION_TROPHY:
                optionShown = true;
                MenuController.setState(9);
                break;
            case T_TROPHY:
            // Raw targets 37, 38 and 39 share the states of the named help and trophy targets.
            case 37:
                MenuController.setState(10);
                break;
            case T_HELP_KEYS:
            case 39:
                MenuController.setState(11);
                break;
            case T_HELP_TOUCH:
            case 38:
                MenuController.setState(12);
                break;
            case T_MODE0:
                LevelMenu.selectMode0();
                break;
            case T_MODE1:
                LevelMenu.selectMode1();
                break;
            case T_MODE2:
                LevelMenu.selectMode2();
                break;
            case T_RESUME:
                // The next update returns -3 before the screen sees any keys.
                jump = -3;
                break;
            case 10:
                // A finish is requested only outside a challenge, when completion changed since
                // the map was entered, and when none is already pending.
                if (!challenge && complete != LevelScreen.allGroupsComplete() && !LevelScreen.isFinishRequested()) {
                    LevelScreen.requestFinish();
                }
                // The reset request is consumed once, and the state is then saved either way.
                if (resetting) {
                    resetting = false;
                    TutorialScreen.resetStep();
                }
                saveState();
                break;
            case T_EXIT:
                // Exits by passing key 5 to the owning screen.
                owner.keyPressed(5);
                break;
        }
    }

    public boolean checkCondition(int node) {
        switch (node) {
            case AFTER_RESULT:
                // True when either pending slot holds a value other than -1.
                return TutorialScreen.getPendingSlots()[0] != -1 || TutorialScreen.getPendingSlots()[1] != -1;
            case BACK_TO_GAME:
                return challenge;
            case UNLOCK:
                return LevelScreen.tryUnlockNext();
            case OPTION_TROPHY:
                return TutorialScreen.getPendingKey() > 0;
            case HELP:
                return isAlternateMode();
        }
        return false;
    }

    // ---- each frame

    /** Hands the keys to the screen of the node and returns the jump it asks for (-1 for none). */
    public int update(int node, int delta) {
        // GameScreen's loop never passes less than 1. A zero delta skips the repaint flag, the
        // overlay tick and any pending jump.
        if (delta == 0) {
            return -1;
        }
        GameScreen.needsRepaint = true;
        MessageOverlay.tick(delta);
        // A pending jump returns before the queue is read, so its keys wait for the next frame.
        if (jump != -1) {
            int target = jump;
            jump = -1;
            return target;
        }
        switch (node) {
            case MESSAGE:
                // Each screen branch drains the whole event queue before updating once.
                while (Display.nextEvent()) {
                    MenuController.handlePointer(Display.eventKey, Display.eventType);
                }
                return MenuController.handleKey(delta);
            case MAP:
                while (Display.nextEvent()) {
                    LevelScreen.handleKey(Display.eventKey, Display.eventType);
                }
                int target = LevelScreen.update(delta);
                if (target == 10) {
                    // a cheat's coins: the map stays, so its texts and rows are laid out again as on the way back from a level
                    releaseGroup(0);
                    // The full reload runs inside this one frame.
                    for (int step = 0; step < countGroupSteps((byte) 0); step++) {
                        loadGroupStep((byte) 0, step);
                    }
                }
                return target;
            case PLAY:
                while (Display.nextEvent()) {
                    game.onKey(Display.eventKey, Display.eventType);
                }
                return game.update(delta);
            case BOARD:
                while (Display.nextEvent()) {
                    TutorialScreen.onKey(Display.eventKey, Display.eventType);
                }
                return TutorialScreen.update(delta);
            case CHALLENGE:
                while (Display.nextEvent()) {
                    LevelMenu.onKey(Display.eventKey, Display.eventType);
                }
                return LevelMenu.handleAction(delta);
            case NEW_GAME:
                // Writes a fresh save at once, and the -2 goes back to the engine.
                newGame();
                return -2;
            case OPTIONS:
                // Copies the panel values into the settings every frame while the options panel is
                // shown. Cheats are only toggled when the value differs, so setCheats is not
                // called each frame.
                Display.overlaySetting = shownLayout.getValue(0);
                if (cheats != (shownLayout.getValue(1) == 1)) {
                    setCheats(!cheats);
                }
                return -1;
        }
        return -1;
    }

    /** The host hid the screen: a game screen goes to its pause menu. */
    public void onPause() {
        // Only when not already paused and no panel layout is showing is key 13 queued with event
        // type 3.
        if (!paused && shownLayout == null) {
            Display.keyEvent(13, 3);
        }
    }

    /** A tap on the soft key bar presses that soft key. */
    public void handlePointer(int node, int x, int y) {
        // Ignored while loading. Only the bar at the bottom of the screen counts.
        if (!loading && y >= Display.getHeight() - Display.getBarHeight()) {
            // The left half is soft key -6 and the right half -7. On a 240-wide screen, x 119
            // gives -6 and x 120 gives -7.
            Display.keyEvent(x < Display.getWidth() >> 1 ? -6 : -7, 0);
        }
    }

    public void unload() {
        // Saves before the owner quits the program.
        saveState();
        owner.quit();
    }

    // ---- painting

    public void paintProgress(Graphics g, int percent) {
        int width = Display.getWidth() >> 1;
        // Shift binds looser than minus, so this is (screen width - bar width) / 2. At 240 wide,
        // the bar is 120 and starts at 60.
        int x = Display.getWidth() - width >> 1;
        int y = Display.getHeight() >> 1;
        g.setColor(0xffffff);
        g.fillRect(0, 0, Display.getWidth(), Display.getHeight());
        g.setColor(0);
        g.drawRect(x, y - 3, width - 1, 6);
        // The fill sits 2 pixels inside the outline. At 50% on a 120 bar it is 116 * 50 / 100 = 58
        // wide, and a negative percent shows empty.
        g.fillRect(x + 2, y - 1, (width - 4) * Math.max(0, percent) / 100, 3);
    }

    public void paintBackground(int node, Graphics g) {
        // Clears the screen for every node. Panel nodes return at default without soft keys,
        // because paintNode draws those.
        g.setColor(0x101830);
        g.fillRect(0, 0, Display.getWidth(), Display.getHeight());
        switch (node) {
            case MAP:
                LevelScreen.paint(g);
                break;
            case PLAY:
                game.paint(g);
                break;
            case MESSAGE:
                MenuController.paint(g);
                break;
            case BOARD:
                TutorialScreen.paint(g);
                break;
            case CHALLENGE:
                LevelMenu.paint(g);
                break;
            default:
                return;
        }
        paintSoftKeys(g);
    }

    public void paintNode(int node, Graphics g, Layout layout) {
        g.setColor(0xc0c0ff);
        g.fillRect(0, 0, Display.getWidth(), title.getHeight() + 4);
        // A title image takes precedence over a title label, while title text is drawn over
        // either.
        if (layout.titleImage != null) {
            g.drawImage(layout.titleImage, 2, 2, Graphics.TOP | Graphics.LEFT);
        } else if (layout.titleLabel != null) {
            layout.titleLabel.draw(g, layout.titleLabel.getOffsetX() + 2, layout.titleLabel.getOffsetY() + 2);
        }
        if (layout.titleText != null) {
            title.drawText(g, layout.titleText, Display.getWidth() >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        }
        layout.paint(g);
        drawFrame(g, layout.frameX, layout.frameY, layout.frameWidth, layout.frameHeight);
        paintSoftKeys(g);
    }

    private void paintSoftKeys(Graphics g) {
        // Soft key icons are placed on the vertical middle of the bar.
        int y = Display.getHeight() - (Display.getBarHeight() >> 1);
        if (Display.softKeys[0] != -1) {
            Layout.leftLabel.layoutItem(Display.getIcon(Display.softKeys[0]), -1, false);
            Layout.leftLabel.draw(g, Layout.leftLabel.getOffsetX() + 1, y);
        }
        if (Display.softKeys[1] != -1) {
            Layout.rightLabel.layoutItem(Display.getIcon(Display.softKeys[1]), -1, false);
            Layout.rightLabel.draw(g, Display.getWidth() - Layout.rightLabel.getOffsetX() - 1, y);
        }
        MessageOverlay.paint(g);
    }
}
