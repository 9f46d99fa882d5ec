/*
 * Plays a node-based script: load parses one binary blob into node offsets, a jump table, choice
 * option lists and conditional branch pairs, and handleKey then drives a mode machine whenever a
 * next node is pending. prepareChoices resolves conditional jump nodes, counts the resource steps
 * the target needs and calls advance, which releases the old node (mode 1), pauses in mode 3 so
 * handleKey can load in 15 ms slices, activates the new node (mode 4) and returns to idle (mode 5
 * to 0). Layouts for displayable nodes are built from the script bytes during loading and cached
 * in nodes, sharing images through the static imageCache. goTo turns jump indexes into node ids
 * and keeps a history stack for back jumps (-3), while paint and getProgress show a progress bar
 * during modes 2 to 4.
 */
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 对话播放器 - 播放对话节点的核心逻辑
 * 
 * 功能：
 * - 解析和加载对话节点数据
 * - 管理对话播放流程
 * - 处理用户选择和交互
 * - 渲染对话内容
 */
public final class DialogPlayer {

    // 对话数据
    private short[] nodeOffsets; // 节点偏移数组
    /**
     * The whole script blob; every node reader opens a view into it starting at that node's entry
     * in nodeOffsets.
     */
    private byte[] scriptData; // 脚本数据
    /**
     * Indexed by the non-negative targets passed to goTo; each entry is a node id, and -1 means
     * the jump only notifies engine.onJump and leaves next unchanged.
     */
    private short[] jumpTargets; // 跳转目标数组
    /**
     * Ids 0 to nodeCount-1 are layout nodes, and they are the only ids that isAvailable accepts.
     */
    private int nodeCount; // 节点总数
    /**
     * Node id ranges: [0, nodeCount) layout nodes, [firstChoice, jumpBase) choice nodes,
     * [jumpBase, jumpBase + jumpCount) conditional jump nodes; for example nodeCount 10,
     * choiceCount 3, jumpCount 2 gives choices 10 to 12 and jumps 13 to 14.
     */
    private int firstChoice, choiceCount, jumpBase, jumpCount; // 节点布局元数据

    // 播放状态
    private int current = -1; // 当前节点ID
    /**
     * -1 means no transition is pending; any other value makes the next idle handleKey start a
     * switch to that node.
     */
    private int next = -1; // 下一节点ID
    /**
     * prepareChoices sets current to each jump node it resolves so goTo sees it, then restores
     * current from here.
     */
    private int savedCurrent; // 保存的当前节点

    // 选择分支
    private int[] choiceTargets; // 当前选择跳转目标
    /**
     * One pair per conditional jump node: [jump index if the condition holds, jump index
     * otherwise], with -1 for an empty byte.
     */
    private int[][] choiceJumps; // 所有分支跳转

    // 历史记录（用于“跳转 -3”功能）
    private short[] history;
    /**
     * Number of valid node ids in history; the stack is sized to the total node count in load.
     */
    private int historyTop;

    // 对话缓存
    private Layout[] nodes; // 节点布局缓存
    /**
     * Per layout node, flat (command, target) pairs taken from the left and right commands whose
     * target byte was not 255.
     */
    private short[][] nodeExtras; // 节点元数据覆盖
    /**
     * Selection index saved per layout node, restored when the node is reached by a non-jump
     * (back) move; stored as a signed byte.
     */
    private byte[] nodeStates; // 每节点状态
    /**
     * Option targets per choice node, indexed by id minus firstChoice.
     */
    private int[][] nodeChoices; // 每节点选择分支目标
    /**
     * Set only while the current node is a choice node; goTo(-2) follows its first entry.
     */
    private int[] fallbackTargets; // 当前节点可用的选择分支目标

    // 播放状态机
    private int mode; // 播放模式（0=空闲, 1=清理旧节点, 3=加载资源, 4=激活新节点, 5=完成）

    // 当前状态
    private Layout currentNode; // 当前节点布局
    /**
     * Set by a forward jump so the new node opens at selection 0 instead of its saved selection.
     */
    private boolean jumped; // 上一次操作是否为跳转
    /**
     * When true, a forward jump from the current node pushes it onto history; it comes from
     * AppController.recordsHistory at activation.
     */
    private boolean choiceReady; // 跳转时是否把当前节点记入历史
    /**
     * Set by start; the next transition releases every cached layout and rebuilds the target's
     * layouts.
     */
    private boolean dirty; // 数据是否过期

    // 加载进度跟踪
    private int stepTotal; // 加载步骤总数
    private int stepIndex; // 当前加载步骤
    private int groupStepCount; // 图集资源步骤数
    private int singleStepCount; // 单独资源步骤数
    private short[] pendingNodes; // 待加载节点列表
    /**
     * Percentage of the progress bar given to the preload pass; the rest covers the main loading
     * steps.
     */
    private int stepWeight; // 步骤权重
    private boolean preloading; // 是否处于预加载阶段

    // 屏幕分组跟踪
    private boolean[] groupDone;
    /**
     * Screen group per node id, -1 for none; groupDone marks groups that were activated and may
     * need releasing later.
     */
    private byte[] nodeGroups;

    // 加载完成后的等待
    private boolean throttled; // 是否正在等待
    /**
     * Time the 150 ms hold after loading began; getProgress reports 100 while throttled is set.
     */
    private long throttleStart; // 等待开始时间

    // 缓存
    private static Hashtable<Integer, Object> imageCache; // 图片缓存

    // 引用
    private AppController engine; // 应用控制器引用

    /**
     * 构造函数 - 初始化对话播放器
     */
    public DialogPlayer(int dialogId, AppController engine) {
        // 加载对话数据
        try {
            // A truncated script ends parsing with EOFException, which is swallowed, leaving any
            // later fields unset.
            load(dialogId, engine);
        } catch (EOFException _ex) {
        }
    }

    /**
     * 处理按键事件
     * 
     * @param keyCode 键码
     */
    public final void handleKey(int keyCode) {
        // In mode 3 the call only pumps loading and returns; in any other non-zero mode it falls
        // through to key handling below.
        if (mode != 0) {
            GameScreen.needsRepaint = true;
            // Runs as many loading steps as fit in about 15 ms per call, then returns so painting
            // can show progress between slices.
            if (mode == 3) {                                            //分步加载资源
                if (stepIndex < stepTotal) {
                    // 每次最多加载约15毫秒
                    long startTime = Clock.now();
                    // Step indexes fall in three consecutive ranges: group steps, then single-node
                    // steps, then one layout build per pendingNodes entry. With 4, 2 and 3 steps,
                    // stepIndex 5 is node step 1 and stepIndex 7 builds pendingNodes[1]; during
                    // preloading stepIndex counts Assets queue loads instead.
                    do {
                        if (preloading) {
                            // 预加载图片资源
                            Assets.loadNext();// 预加载队列
                        } else {
                            byte group;
                            int step = stepIndex;
                            if (step < groupStepCount) {
                                group = nodeGroups[next];
                                engine.loadGroupStep(group, step);
                                // 加载单独节点资源
                            } else if ((step -= groupStepCount) < singleStepCount) {
                                engine.loadNodeStep(next, step);
                                // 加载图片资源
                            } else {
                                step -= singleStepCount;
                                short nodeId = pendingNodes[step];
                                try {
                                    // activation nulls imageCache, so it is recreated lazily by
                                    // the first layout built in each load; readImages relies on it
                                    // being non-null.
                                    if (imageCache == null) {
                                        imageCache = new Hashtable<>();
                                    }
                                    short nodeOffset = nodeOffsets[nodeId];
                                    // A node record holds item count, spacing, padding, style
                                    // byte, title text reference, one image entry, title info
                                    // byte, left and right command with target, then itemCount
                                    // items.
                                    DataReader nodeReader = DataReader.open(scriptData, nodeOffset, scriptData.length - nodeOffset);
                                    int itemCount = nodeReader.readUnsignedByte();
                                    Vector<Integer> vector = new Vector<>();
                                    Image[][] arrayImage = new Image[1][];
                                    Label[] labelArray = new Label[1];
                                    int spacing = nodeReader.readUnsignedByte();
                                    int padding = nodeReader.readUnsignedByte();
                                    Layout newLayout = new Layout();
                                    // Layout event phase 0 comes before building, 1 after the
                                    // items, and 2 and 3 around prepare at activation.
                                    engine.onLayoutEvent(nodeId, newLayout, 0);
                                    engine.initLayout(nodeId, newLayout, spacing, itemCount, padding);
                                    AppController.setLayoutStyle(newLayout, nodeReader.readUnsignedByte());
                                    int titleTextRef = nodeReader.readInt();
                                    String titleText = engine.getText(nodeId, titleTextRef, -1);
                                    // arrayImage and labelArray are one-slot out parameters;
                                    // readImages fills at most one of them, a sprite Label or an
                                    // Image array.
                                    readImages(nodeReader, 1, arrayImage, labelArray);
                                    Image titleImage = arrayImage[0] == null ? null : arrayImage[0][0];
                                    Label titleLabel = labelArray[0];
                                    int titleInfo = nodeReader.readUnsignedByte();
                                    // When the title has sprites, the Label version is used in
                                    // preference to a plain image.
                                    if (titleText != null || titleLabel != null || titleImage != null) {
                                        if (titleLabel != null) {
                                            engine.setTitleLabel(newLayout, titleText, titleLabel, titleInfo);
                                        } else {
                                            AppController.setTitleImage(newLayout, titleText, titleImage, titleInfo);
                                        }
                                    }
                                    byte leftCommand = nodeReader.readByte();
                                    int leftTarget = nodeReader.readUnsignedByte();
                                    // A target of 255 means none; otherwise the command and target
                                    // are queued as a pair so that a matching command result jumps
                                    // there.
                                    if (leftTarget != 255) {
                                        vector.addElement(new Integer(leftCommand));
                                        vector.addElement(new Integer(leftTarget));
                                    }
                                    // The command is set on the layout whether or not it carries a
                                    // target.
                                    engine.setCommand(newLayout, leftCommand, 0);
                                    byte rightCommand = nodeReader.readByte();
                                    int rightTarget = nodeReader.readUnsignedByte();
                                    if (rightTarget != 255) {
                                        vector.addElement(new Integer(rightCommand));
                                        vector.addElement(new Integer(rightTarget));
                                    }
                                    engine.setCommand(newLayout, rightCommand, 1);
                                    // Item kinds: 0 plain, 1 option list, 2 range with value and
                                    // step count, 3 a fixed 26-byte record skipped, 4 added as
                                    // kind 1 with no target; other kinds consume no bytes.
                                    for (int i = 0; i < itemCount; i++) {
                                        int itemKind = nodeReader.readUnsignedByte();
                                        switch (itemKind) {
                                            case 0:
                                            {
                                                int textRef = nodeReader.readInt();
                                                String itemText = engine.getText(nodeId, textRef, i);
                                                readImages(nodeReader, 3, arrayImage, labelArray);
                                                Image[] itemImages = arrayImage[0];
                                                Label itemLabel = labelArray[0];
                                                // 255 becomes -1, meaning the item has no jump
                                                // target.
                                                int target = readOptionalByte(nodeReader);
                                                engine.addItem(nodeId, newLayout, i, itemKind, itemText, itemLabel, itemImages, target);
                                            }
                                            break;
                                            case 1:
                                            {
                                                int textRef = nodeReader.readInt();
                                                String itemText = engine.getText(nodeId, textRef, i);
                                                readImages(nodeReader, 4, arrayImage, labelArray);
                                                Image[] itemImages = arrayImage[0];
                                                Label itemLabel = labelArray[0];
                                                String[] optionTexts = new String[nodeReader.readUnsignedByte()];
                                                for (int f = 0; f < optionTexts.length; f++) {
                                                    int optionTextRef = nodeReader.readInt();
                                                    optionTexts[f] = engine.getText(nodeId, optionTextRef, i);
                                                }
                                                // Option images follow all option texts, one entry
                                                // per option.
                                                readImages(nodeReader, optionTexts.length, arrayImage, labelArray);
                                                Image[] optionImages = arrayImage[0];
                                                Label optionLabel = labelArray[0];
                                                int target = readOptionalByte(nodeReader);
                                                engine.addChoiceItem(nodeId, newLayout, i, itemText, itemLabel, itemImages,
                                                        optionTexts, optionLabel, optionImages, target);
                                            }
                                            break;
                                            case 2:
                                            {
                                                int textRef = nodeReader.readInt();
                                                String itemText = engine.getText(nodeId, textRef, i);
                                                readImages(nodeReader, 4, arrayImage, labelArray);
                                                Image[] itemImages = arrayImage[0];
                                                Label itemLabel = labelArray[0];
                                                int value = nodeReader.readUnsignedByte();
                                                int steps = nodeReader.readUnsignedByte();
                                                int target = readOptionalByte(nodeReader);
                                                engine.addRangeItem(nodeId, newLayout, i, itemText, itemLabel, itemImages,
                                                        value, steps, target);
                                            }
                                            break;
                                            case 3:
                                                // 跳过固定长度的数据
                                                try {
                                                    // An IOException while skipping is swallowed and
                                                    // reading carries on from wherever the stream
                                                    // stopped.
                                                    nodeReader.stream.skipBytes(26);
                                                } catch (IOException _ex) {
                                                }
                                                break;
                                            case 4:
                                            {
                                                int textRef = nodeReader.readInt();
                                                String itemText = engine.getText(nodeId, textRef, i);
                                                readImages(nodeReader, 1, arrayImage, labelArray);
                                                Image[] itemImages = arrayImage[0];
                                                Label itemLabel = labelArray[0];
                                                engine.addItem(nodeId, newLayout, i, 1, itemText, itemLabel, itemImages,
                                                        -1);
                                            }
                                            break;
                                            default:
                                                break;
                                        }
                                    }
                                    engine.onLayoutEvent(nodeId, newLayout, 1);
                                    engine.finishLayout(newLayout);
                                    // Activation later overrides this with 0 or the saved
                                    // selection.
                                    newLayout.setSelection(0);
                                    // Storing the layout marks the node as cached, so
                                    // prepareChoices will not queue it again unless dirty is set.
                                    nodes[nodeId] = newLayout;
                                    // 需要自动触发的跳转目标
                                    if (vector.size() > 0) {
                                        // Copies the Vector into a flat array such as [cmd0,
                                        // target0, cmd1, target1] read pairwise by the key
                                        // handler.
                                        short[] extras = new short[vector.size()];
                                        for (int i = 0; i < vector.size(); i++) {
                                            extras[i] = (short) vector.elementAt(i).intValue();
                                        }
                                        nodeExtras[nodeId] = extras;
                                    }
                                } catch (EOFException _ex) {
                                }
                            }
                        }
                        // The index advances even when a step failed, so the loading phase always
                        // runs out.
                        stepIndex++;
                    } while (stepIndex < stepTotal && (int) (Clock.now() - startTime) < 15);
                    return;
                }
                int pendingCount;
                // After the main steps, a non-empty Assets queue starts a second pass over it; the
                // preloading flag keeps this to one pass per load.
                if (!preloading && (pendingCount = Assets.pendingCount()) > 0) {
                    stepIndex = 0;
                    stepTotal = pendingCount;
                    preloading = true;
                    return;// 开始预加载队列
                }
                long currentTime = Clock.now();
                // Once all steps are done, the bar is held at 100 for 150 ms before the node is
                // activated.
                if (!throttled) {
                    throttled = true;
                    throttleStart = currentTime;
                }
                int elapsedTime = (int) (currentTime - throttleStart);
                int ready = 0;
                if (elapsedTime < 150) {
                    ready = 0;
                } else {
                    throttled = false;
                    ready = 1;
                }
                if (ready != 0) {
                    // advance starts from mode 3, which has no case, so it steps straight to
                    // activation (4) and then back to idle.
                    advance();
                    return;
                }

                return; // 等待延迟结束
            }
        } else if (next != -1) {
            // 开始切换到下一节点
            GameScreen.needsRepaint = true;
            prepareChoices();
            return;
        }

        // 先交给控制器处理按键，然后处理当前节点的输入
        goTo(engine.update(current, keyCode));
        if (currentNode != null) {
            int[] result = currentNode.handleKey(keyCode);
            // The selection is saved after every key so a later back move can restore it.
            nodeStates[current] = (byte) currentNode.selection;
            if (result != null) {
                // Result kind 1 carries a jump index for goTo; kind 0 carries a command key
                // matched against the node's command pairs.
                if (result[0] == 1) {
                    goTo(result[1]);
                    return;
                }
                if (result[0] == 0) {
                    boolean jumped = false;
                    short[] extras;
                    if ((extras = nodeExtras[current]) != null) {
                        // Every matching pair is followed, so with several matches the last one
                        // decides next.
                        for (int i = 0; i < extras.length; ) {
                            int key = extras[i++];
                            int target = extras[i++];
                            if (key == result[1]) {
                                goTo(target);
                                jumped = true;
                            }
                        }
                    }

                    if (!jumped) {
                        int choiceTarget = result[1];
                        // With no matching pair, a non-empty command whose Display kind is 2 goes
                        // back through history.
                        if (choiceTarget != -1 && Display.getKind(choiceTarget) == 2) {
                            goTo(-3);
                        }
                    }
                }
            }
        }
    }

    /**
     * 渲染当前对话
     * 
     * @param g 图形对象
     */
    public final void paint(Graphics g) {
        // Nothing is drawn while the clock is suspended.
        if (Clock.isSuspended()) {
            return;
        }
        // During a transition only the progress bar is drawn, because the old layout may already
        // be released.
        if (isWaiting()) {
            engine.paintProgress(g, getProgress());
        } else {
            engine.paintBackground(current, g);
            if (currentNode != null) {
                engine.paintNode(current, g, currentNode);
            }
        }
    }

    /**
     * 转发指针事件到当前故事节点的点击区域。
     *
     * @param x 指针X坐标
     * @param y 指针Y坐标
     */
    public final void onPointer(int x, int y) {
        // Pointer input reaches the node and controller only outside a transition.
        if ((mode == 0 || mode == 5)) {
            if (currentNode != null) {
                currentNode.handlePointer(x, y);
            }
            if (engine != null) {
                engine.handlePointer(current, x, y);
            }
        }
    }

    /**
     * 开始播放对话
     */
    public final void start() {
        // Marks all cached layouts stale; with nothing pending, the current node becomes the
        // target so it is rebuilt.
        dirty = true;
        if (next == -1) {
            next = current;
        }
        // A player mid-transition is restarted from the release step at once; an idle one starts
        // on its next handleKey.
        if (mode != 0) {
            mode = 1;
            prepareChoices();
        }
    }

    /**
     * 检查是否正在切换节点（此时显示加载进度）
     */
    private boolean isWaiting() {
        // Modes 2 to 4 are the transition window; this decides whether paint shows progress and
        // whether pause notifies the controller.
        if (mode >= 2 && mode <= 4) {
            return true;
        }
        return false;
    }

    /**
     * 暂停对话播放
     */
    public final void pause() {
        if (Clock.isSuspended()) {
            return;
        }
        if (!isWaiting()) {
            if (currentNode != null) {
                // Clears the node's key state before the controller is told about the pause.
                currentNode.keyState = 0;
            }
            engine.onPause();
        }
    }

    /**
     * 卸载对话数据
     */
    public final void unload() {
        engine.unload();
    }

    /**
     * 加载对话数据
     * 
     * @param scriptId 脚本ID
     * @param engine   应用控制器引用
     */
    private void load(int scriptId, AppController engine) throws EOFException {
        this.engine = engine;
        // Header: jump target count, one skipped byte, jump targets as shorts, group count, node,
        // choice and navigation counts, one group byte per node, one offset short per node, then
        // the starting node.
        this.scriptData = Display.loadData(scriptId);
        DataReader scriptReader = DataReader.open(scriptData, 0, scriptData.length);
        int jumpTargetCount = scriptReader.readUnsignedByte();
        scriptReader.readUnsignedByte();
        jumpTargets = new short[jumpTargetCount];
        for (int i = 0; i < jumpTargetCount; i++) {
            jumpTargets[i] = scriptReader.readShort();
        }
        groupDone = new boolean[scriptReader.readUnsignedByte()];
        nodeCount = scriptReader.readUnsignedByte();
        // Choice ids follow the layout ids directly, and jump node ids follow the choices.
        firstChoice = nodeCount;
        choiceCount = scriptReader.readUnsignedByte();
        jumpBase = firstChoice + choiceCount;
        int navigationCount = scriptReader.readUnsignedByte();
        int totalNodes = nodeCount + choiceCount + navigationCount;
        nodeGroups = new byte[totalNodes];
        for (int i = 0; i < totalNodes; i++) {
            nodeGroups[i] = scriptReader.readByte();
        }
        nodeOffsets = new short[totalNodes];

        for (int i = 0; i < totalNodes; i++) {
            nodeOffsets[i] = scriptReader.readShort();
        }
        // The starting node is left pending so the first idle handleKey transitions to it.
        next = scriptReader.readUnsignedByte();
        nodes = new Layout[nodeCount];
        nodeExtras = new short[nodeCount][];
        nodeChoices = new int[choiceCount][];
        choiceJumps = new int[navigationCount][];
        nodeStates = new byte[nodeCount];
        int index = nodeCount;
        for (int i = 0; i < choiceCount; i++, index++) {
            int[] optionTargets = NO_INTS;
            DataReader choiceReader;
            int optionCount;
            // Because firstChoice equals nodeCount, this offset index is just the choice node's
            // own id.
            int offset = nodeOffsets[nodeCount + (index - firstChoice)];
            if ((optionCount = (choiceReader = DataReader.open(
                    scriptData, offset, scriptData.length - offset)).readUnsignedByte()) > 0) {
                optionTargets = new int[optionCount];
                for (int c = 0; c < optionCount; c++) {
                    // Each option byte of 255 becomes -1.
                    optionTargets[c] = readOptionalByte(choiceReader);
                }
            }
            nodeChoices[index - firstChoice] = optionTargets;

        }

        for (int j = 0; j < navigationCount; j++, index++) {
            int offset = nodeOffsets[nodeCount + choiceCount + (index - jumpBase)];
            DataReader navReader = DataReader.open(scriptData, offset, scriptData.length - offset);
            // Each conditional node stores two optional bytes: the true target, then the false
            // target.
            int[] pair = new int[2];
            pair[0] = readOptionalByte(navReader);
            pair[1] = readOptionalByte(navReader);
            choiceJumps[index - jumpBase] = pair;
        }

        jumpCount = navigationCount;
        history = new short[nodeCount + navigationCount + choiceCount];
        historyTop = 0;
        // History starts empty and the first node records nothing until activation sets
        // choiceReady.
        choiceReady = false;
    }

    /**
     * 静态空数组，用于避免重复创建
     */
    private static final int[] NO_INTS = new int[0];

    /**
     * 推进对话播放状态
     */
    private void advance() {
        // Runs modes in sequence from the stored one; modes 2 and 3 have no case and pass straight
        // through unless loading is needed, when it stops at mode 3; mode 5 ends in idle.
        int currentMode = mode;
        do {
            switch (currentMode) {
                case 1: // 准备 - 清理旧节点
                    // On the very first transition there is no old node to release.
                    if (current == -1) {
                        break;
                    }
                    // A restart releases every layout node and drops the image cache so everything
                    // is rebuilt.
                    if (dirty) {
                        dirty = false;
                        for (int i = nodeCount; --i >= 0; ) {
                            releaseNode(i);// 释放所有节点
                        }
                        imageCache = null;
                        currentNode = null;
                    }
                    byte nextGroup = nodeGroups[next];
                    byte currentGroup;
                    if (current != -1) {
                        currentGroup = nodeGroups[current];
                    } else {
                        currentGroup = -1;
                    }
                    // Leaving a grouped node for a different group releases every done group
                    // except the target's, along with its layout nodes; moving within a group
                    // keeps them, and a node with no group releases only its own layout.
                    if (currentGroup != -1) {
                        // 释放上一个屏幕组
                        if (currentGroup != nextGroup) {
                            for (int i = groupDone.length; --i >= 0; ) {
                                if (groupDone[i] && i != nextGroup) {
                                    engine.releaseGroup(i);
                                    for (int j = nodeGroups.length; --j >= 0; ) {
                                        // 释放该组的节点
                                        if (nodeGroups[j] == i && isAvailable(j)) {
                                            releaseNode(j);
                                        }
                                    }

                                    groupDone[i] = false;
                                }
                            }
                        }
                    }
                    // 释放当前节点
                    else if (isAvailable(current)) {
                        releaseNode(current);
                    }
                    engine.leaveNode(current);
                    currentNode = null;
                    // Choice and branch targets belong to the old node, so they are cleared before
                    // the new one is activated.
                    fallbackTargets = choiceTargets = null;
                    Display.cleanup();
                    break;
                case 4: // 就绪 - 激活新节点
                {
                    byte group;
                    if ((group = nodeGroups[next]) != -1) {
                        // The target group is recorded as done so a later move to another group
                        // releases it.
                        groupDone[group] = true;
                    }
                    // Images are only needed while building layouts; the cache is dropped once
                    // they exist.
                    imageCache = null;
                    engine.setLoading(false);
                    int lastCurrent = current;
                    current = next;
                    next = -1;
                    // Revisiting a node already on the stack truncates history below it: with
                    // history [2, 5, 7] and current 5, historyTop becomes 1.
                    for (int i = historyTop; --i >= 0; ) {
                        if (history[i] == current) {
                            historyTop = i;
                            break;
                        }
                    }
                    // A layout node is shown; a choice node exposes its option targets to
                    // goTo(-2); any other node installs its branch pair.
                    if (isAvailable(current)) {
                        currentNode = nodes[current];
                        if (jumped) {
                            currentNode.setSelection(0);
                        } else {
                            // The saved selection is a signed byte, so masking restores values 128
                            // to 255.
                            int savedIndex = nodeStates[current] & 0xFF;
                            currentNode.setSelection(savedIndex);
                        }
                        engine.onLayoutEvent(current, currentNode, 2);
                        currentNode.prepare();
                        engine.onLayoutEvent(current, currentNode, 3);
                        choiceReady = AppController.recordsHistory(current);
                    } else if (current >= firstChoice && current < firstChoice + choiceCount) {
                        fallbackTargets = nodeChoices[current - firstChoice];
                        choiceReady = AppController.recordsHistory(current);
                    } else {
                        setChoices(current);
                    }
                    engine.onNodeChanged(lastCurrent, current, currentNode);
                    // The controller is updated once with key 0; its returned target is ignored
                    // here.
                    engine.update(current, 0);
                    break;
                }
                case 5:
                    mode = 0;
                    return;
            }
            currentMode++;
            // Right after mode 2, pending steps switch to mode 3 and return so handleKey can load
            // in slices; with zero steps the loop goes straight to activation.
            if (currentMode == 3 && stepTotal > 0) {
                engine.setLoading(true);
                stepIndex = 0;
                preloading = false;
                Display.cleanup();
                mode = currentMode;
                return;
            }
        } while (true);
    }

    /**
     * 准备切换 - 先解析跳转节点，再统计需要加载的资源
     */
    private void prepareChoices() {
        savedCurrent = current;
        // Follows chains of conditional jump nodes; current is set to each one so goTo uses it,
        // and setChoices clears choiceReady so nothing is pushed onto history.
        while (next >= firstChoice + choiceCount && next < firstChoice + choiceCount + jumpCount) {
            current = next;
            setChoices(next);
            if (engine.checkCondition(next)) {
                goTo(choiceTargets[0]);
            } else {
                goTo(choiceTargets[1]);
            }
            // A branch with no target (goTo(-1) leaves next as the jump node) or one that points
            // back to itself cancels the whole transition.
            if (next == current || next == -1) {
                // 分支没有目标：留在当前节点
                current = savedCurrent;
                next = -1;
                return;
            }
        }
        current = savedCurrent;
        groupStepCount = 0;
        byte nextGroup = nodeGroups[next];
        byte currentGroup = -1;
        // When dirty, the current group counts as none, so the target group is treated as new and
        // reloaded.
        if (!dirty && current != -1) {
            currentGroup = nodeGroups[current];
        }

        // 新屏幕组则计算所需图片数量
        if (nextGroup != -1 && nextGroup != currentGroup) {
            groupStepCount = engine.countGroupSteps(nextGroup);
            Vector<Short> layoutNodes = new Vector<>();
            for (int i = 0; i < nodeGroups.length; i++) {
                // Queues each layout node of the target group that is not cached (or every one
                // when dirty) and that AppController.needsLayout accepts.
                if (nodeGroups[i] == nextGroup && isAvailable(i) && (nodes[i] == null || dirty) && (AppController.needsLayout(i))) {
                    layoutNodes.addElement(new Short((short) i));
                }
            }
            pendingNodes = new short[layoutNodes.size()];
            for (int i = 0; i < pendingNodes.length; i++) {
                pendingNodes[i] = (layoutNodes.elementAt(i)).shortValue();
            }
        } else {
            int lastNext = next;
            // Within the same group only the target's own layout is built, and only when missing
            // or stale.
            if (isAvailable(lastNext) && (nodes[lastNext] == null || dirty)) {
                pendingNodes = new short[]{(short) lastNext};
            } else {
                pendingNodes = new short[0];
            }
        }

        // 检查单独节点是否需要资源
        singleStepCount = engine.countNodeSteps(next);
        // For example 4 group steps, 2 node steps and 3 layouts give 9; with 0, advance skips the
        // loading mode.
        stepTotal = groupStepCount + singleStepCount + pendingNodes.length;
        // The main steps fill the first 25% of the bar and a preload pass fills the remaining 75%.
        stepWeight = 75;
        // Continues from the current mode, which is 0 or 1 here, so the old node is released
        // first.
        advance();
    }

    /**
     * 是否为合法节点
     */
    private boolean isAvailable(int nodeId) {
        // While the clock is locked, no id counts as a layout node, so goTo does not save
        // selections and activation treats the target as a choice or branch node.
        if (Clock.isLocked()) {
            return false;
        }
        if (nodeId < nodeCount) {
            return true;
        }
        return false;
    }

    /**
     * 设置当前可用的分支跳转
     */
    private void setChoices(int choiceNodeId) {
        // Clears choiceReady so a jump out of a conditional node is not recorded in history.
        choiceTargets = choiceJumps[choiceNodeId - jumpBase];
        choiceReady = false;
    }

    /**
     * 读取图片数据（支持多种格式）
     */
    private static void readImages(DataReader reader, int count, Image[][] arrayImage, Label[] labelArray) throws EOFException {
        // Reads count entries of an int id and a type byte; the outputs stay null when every id is
        // -1.
        arrayImage[0] = null;
        labelArray[0] = null;
        int[] imageIds = new int[count];
        byte[] imageTypes = new byte[count];
        boolean hasId = false; // true if any image id is set
        boolean hasSprite = false; // true if any image uses sprites (type 2 or 3)
        for (int i = 0; i < count; i++) {
            imageIds[i] = reader.readInt();
            imageTypes[i] = reader.readByte();
            // If any entry is a type 2 or 3 sprite, all entries are loaded as sprites into one
            // Label; otherwise types 0 and 1 come from Display and Assets, and other types give
            // null images.
            if (imageTypes[i] == 2 || imageTypes[i] == 3) {
                hasSprite = true;
            }
            if (imageIds[i] != -1) {
                hasId = true;
            }
        }
        if (!hasId) {
            arrayImage[0] = null;
        } else {
            if (hasSprite) {
                Sprite[] images = new Sprite[count];
                Object obj;
                for (int i = 0; i < count; i++) {
                    // Sprites are shared by id through imageCache across all layouts built in one
                    // load.
                    obj = imageCache.get(new Integer(imageIds[i]));
                    if (obj == null) {
                        obj = Assets.loadSprite(imageIds[i]);
                        imageCache.put(new Integer(imageIds[i]), obj);
                    }
                    images[i] = (Sprite) obj;
                }
                labelArray[0] = new Label(images);
            } else {
                // 直接读取图片
                Image[] images = new Image[count];
                Object obj;
                for (int i = 0; i < count; i++) {
                    obj = imageCache.get(new Integer(imageIds[i]));
                    if (obj == null) {
                        if (imageTypes[i] == 0) {
                            obj = Display.getImage(imageIds[i]);
                        } else if (imageTypes[i] == 1) {
                            obj = Assets.getImage(imageIds[i]);
                        }
                        // Missing images are not cached, so a later lookup tries to load them
                        // again.
                        if (obj != null) {
                            imageCache.put(new Integer(imageIds[i]), obj);
                        }
                    }
                    images[i] = (Image) obj;
                }
                arrayImage[0] = images;
            }
        }
    }

    /**
     * 读取可选字节：255表示空
     */
    private static int readOptionalByte(DataReader reader) throws EOFException {
        // 255 is the script's empty marker and maps to -1, which goTo and the engine treat as no
        // target.
        int value = reader.readUnsignedByte();
        if (value == 255) {
            return -1;
        }
        return value;
    }

    /**
     * 跳转到指定目标
     * 
     * @param target 目标值（支持多种标记）
     */
    private void goTo(int target) {
        // previous is the top of history, or -1 when the stack is empty.
        short previous = -1;
        if (historyTop > 0) {
            previous = history[historyTop - 1];
        }
        // -1 does nothing; -2 follows the first fallback option, or does nothing when there are
        // none; -3 pops history; non-negative values are jump indexes.
        if (target != -1) {
            if (target == -2) {
                if (fallbackTargets != null && fallbackTargets.length > 0) {
                    goTo(fallbackTargets[0]);
                    return;
                }
            } else if (target == -3) {
                // A back move restores the node's saved selection; next is a node id here, not a
                // jump index, and an empty stack gives -1, which cancels nothing and starts no
                // transition.
                jumped = false;
                next = previous;
                if (historyTop > 0) {
                    historyTop--;
                }
                return;
            }
            if (target >= 0) {
                short encoded;
                if ((encoded = jumpTargets[target]) != -1) {
                    jumped = true;
                    next = encoded;
                    // The selection is saved before leaving so a later back move can restore it.
                    if (isAvailable(current)) {
                        nodeStates[current] = (byte) currentNode.selection;
                    }
                    // Jumping to the node on top of the stack counts as going back: with history
                    // [3] and a target that maps to 3, historyTop becomes 0 and jumped is cleared.
                    if (previous == next) {

                        jumped = false;
                        historyTop--;
                    } else {
                        // Only nodes whose activation set choiceReady are pushed onto history.
                        if (choiceReady) {

                            history[historyTop++] = (short) current;
                        }
                    }
                }
                // The controller hears about every non-negative jump index, including ones that
                // map to -1.
                engine.onJump(target);
            }
        }
    }

    /**
     * 释放节点资源
     */
    private void releaseNode(int nodeId) {
        // Releasing an uncached node is a no-op, so callers may release any layout id freely.
        if (nodes[nodeId] != null) {
            nodes[nodeId].release();
            nodes[nodeId] = null;
        }
    }

    /**
     * 获取当前加载进度
     */
    public final int getProgress() {
        // -1 means no loading bar applies; the 150 ms hold reports 100.
        int progress = -1;
        if (mode == 3) {
            if (throttled) {
                return 100;
            }
            int baseProgress = 100 - stepWeight;
            if (preloading) {
                // With stepWeight 75, main steps map to 0 to 25 and preload to 25 to 100:
                // stepIndex 3 of 9 gives 3*25/9 = 8, and preload step 2 of 4 gives 25 + 150/4 =
                // 62.
                progress = baseProgress + (stepIndex * stepWeight) / stepTotal;
            } else {
                progress = (stepIndex * baseProgress) / stepTotal;
            }
        }
        return progress;
    }
}
