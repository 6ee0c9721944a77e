/*
 * Runs the main menu as a graph of int-array nodes, keyed by each node's localized text. Nodes
 * form rings of sibling entries with a back link and either a submenu target or a negative action
 * code. handleKey moves through the graph and runs actions. setState switches among the title
 * prompt (0), the wheel list (1), scroll animations (3, 4), scrolling text pages (2, 5–9) and a
 * one-second arc sweep (10) that hands control to the canvas, and paint draws the active state
 * each frame. The stack holds the current entry followed by its enabled siblings; paintWheel pops
 * it to lay the wheel out and rebuilds it with buildPath before returning.
 */
package src;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen implements Layouts, Hud, GameConstants, Listener, Renderable
{
    private GameCanvas canvas;
    /**
     * Maps getText(id) to a node: [0] id, [1] enabled flag, [2] target node id or negative action
     * code, [3] node used by Back and the header, [4] next sibling, [5] previous sibling. Because
     * keys are display strings, the table must be rebuilt after a language change, and ids with
     * identical text share one entry.
     */
    private Hashtable nodeTable;
    private int[] current;
    public Image[] images;
    public int state;
    /**
     * Text of the credits page, copied into GameCanvas.lastText by setState(2); the version is
     * concatenated in when the instance is created.
     */
    private String credits = "Great Legends:\nRobin Hood the Prince \nv" + GameCanvas.version + "\n"
            + "info@studio.example\n" + "studio.example\n" + "\n" + "\n" + "\n"
            + "PRODUCER\n" + "Dana Whitfield\n" + "\n" + "LEAD PROGRAMMER\n"
            + "Ezra K.L. Holm\n" + "\n" + "PROGRAMMING\n" + "Milo Brandt\n"
            + "Owen Tarrant\n" + "Felix R. Lindqvist\n" + "Hugo Penrose\n" + "\n"
            + "TECH PROGRAMMING\n" + "Soren Vale\n" + "Theo Ashdown\n" + "\n"
            + "LEAD DESIGNER\n" + "Dana Whitfield\n" + "\n" + "ART DIRECTOR\n"
            + "Caleb Norwood\n" + "\n" + "ART\n" + "Ivo Castell\n"
            + "Rafe Dunmore\n" + "Lena Corvin\n" + "Nora Halvers\n"
            + "Piet Ramsell\n" + "\n" + "QA Team Leader\n" + "Aldo Mercer\n"
            + "\n" + "QA TEAM\n" + "Remy Strand\n" + "Elias Fenwick\n" + "\n"
            + "PORTING\n" + "Luca Brightwater\n" + "Milo Brandt\n" + "\n"
            + "COMPOSER\n" + "Tomas Quill\n" + "\n" + "EXECUTIVE\n" + "PRODUCER\n"
            + "Adrian Kestrel";

    /**
     * Arc for state 10, half the screen width wide and centred on centerX, set in the static
     * block.
     */
    private static final int arcX;
    private static final int arcWidth;
    /**
     * Milliseconds since state 10 began, grown by dt in paint; sweepAngle is derived from it.
     */
    private int elapsed;
    private int sweepAngle;
    /**
     * Node ids of the three save slots, chosen by buildGraph from settings[4..6].
     */
    private static int[] slotIds;
    public static int itemHeight;
    public static int rowHeight;
    public static int itemWidth;
    public static int clipWidth;
    public static int panelX;
    public static int clipX;
    public static int panelHeight;
    public static int panelY;
    public static int previousHeight;
    public static int targetHeight;
    /**
     * Y of the centre row, recomputed by paintWheel; state 10 draws its arc and label there.
     */
    public static int textY;
    /**
     * Id drawn in the centre row on the last wheel frame.
     */
    public static int selectedItem;
    public static int animProgress;
    public static int animDuration;
    /**
     * Ids of the current entry and its enabled siblings, at most 10, with unused slots set to -1.
     */
    public int[] stack = new int[10];
    public int stackSize = 0;

    /**
     * Returns false and leaves current unchanged when the id's text has no node in the table.
     */
    private boolean selectNode(int nodeId) {
        int[] nextNode = getNode(nodeId);
        if (nextNode != null) {
            current = nextNode;
            buildPath();
            return true;
        }
        return false;
    }

    // Collects the current node and its enabled siblings into the stack.
    private void buildPath() {
        clearStack();
        pushId(current[0]);
        int next = current[4];
        int[] node;

        // Follows next-sibling links until it gets back to the start or reaches -1; disabled
        // siblings are skipped but still followed, and pushId drops any beyond ten.
        for(; next != current[0] && next != -1; next = node[4]) {
            node = getNode(next);
            if (node[1] == 1) {
                pushId(next);
            }
        }

    }

    private boolean pushId(int id) {
        if (stackSize < 10) {
            stack[stackSize] = id;
            ++stackSize;
            return true;
        } else {
            return false;
        }
    }

    private void clearStack() {
        for(int i = 0; i < 10; ++i) {
            stack[i] = -1;
        }

        stackSize = 0;
    }

    /**
     * Lookup goes through the text, so an id whose text has no entry yields null.
     */
    private int[] getNode(int id) {
        return (int[])nodeTable.get(GameCanvas.getText(id));
    }

    /**
     * Takes from the front and shifts the rest down, so repeated pops return ids in the order
     * buildPath pushed them; returns -1 when empty.
     */
    private int pop() {
        int result = -1;
        if (stackSize > 0) {
            result = stack[0];
            --stackSize;

            for(int i = 0; i < stackSize; ++i) {
                stack[i] = stack[i + 1];
            }

            stack[stackSize] = -1;
        }
        return result;
    }

    /**
     * Rebuilds every node from the settings. Slot flags settings[4..6] pick each slot's id
     * (135–137 when set, 39–41 otherwise), whether slots are enabled, and whether a slot leads to
     * 28 or straight to 106. Example: with only settings[5] == 1, slotIds is {39, 136, 41},
     * anyUnlocked is 1, node 2 targets 39, node 39 targets 106 and node 136 targets 28.
     */
    private void buildGraph() {
        createTable();
        int anyUnlocked = 0;
        boolean modeA = GameCanvas.settings[4] == 1;
        boolean modeB = GameCanvas.settings[5] == 1;
        boolean modeC = GameCanvas.settings[6] == 1;
        slotIds[0] = modeA ? 135 : 39;
        slotIds[1] = modeB ? 136 : 40;
        slotIds[2] = modeC ? 137 : 41;
        // handleKey sets the slot index again when a slot is entered.
        GameCanvas.progress[0] = 0;

        for(int i = 0; i < 3; ++i) {
            if (GameCanvas.settings[4 + i] == 1) {
                anyUnlocked = 1;
            }
        }

        // Top-level ring, next links 53 → 43 → 10 → 110 → 2 → 0 → 53, all with back node 103; node
        // 10 is disabled, so buildPath and the scroll loops pass over it.
        addNode(53, 1, 60, 103, 43, 0);
        addNode(0, 1, -21, 103, 53, 2);
        addNode(2, 1, anyUnlocked == 1 ? slotIds[0] : 106, 103, 0, 110);
        addNode(110, 1, 138, 103, 2, 10);
        addNode(10, 0, -23, 103, 110, 43);
        addNode(43, 1, 103, 103, 10, 53);
        addNode(slotIds[0], anyUnlocked, slotIds[0] == 39 ? 106 : 28, 2, slotIds[2], slotIds[1]);
        addNode(slotIds[1], anyUnlocked, slotIds[1] == 40 ? 106 : 28, 2, slotIds[0], slotIds[2]);
        addNode(slotIds[2], anyUnlocked, slotIds[2] == 41 ? 106 : 28, 2, slotIds[1], slotIds[0]);
        addNode(28, 1, -2, slotIds[0], 102, 102);
        addNode(102, 1, 33, slotIds[0], 28, 28);
        addNode(38, 1, -2, 2, 50, 106);
        addNode(106, 1, -2, 2, 38, 50);
        addNode(50, 1, -2, 2, 106, 38);
        addNode(33, 1, 102, 102, 34, 34);
        addNode(34, 1, 106, 102, 33, 33);
        addNode(6, 1, 134, 110, 71, 138);
        addNode(138, 1, 140, 110, 6, 151);
        addNode(151, 1, 153, 110, 138, 71);
        addNode(71, 1, 65, 110, 151, 6);
        addNode(60, 1, -16, 53, 58, 62);
        addNode(62, 1, -17, 53, 60, 59);
        addNode(59, 1, -18, 53, 62, 61);
        addNode(61, 1, -19, 53, 59, 58);
        addNode(58, 1, -20, 53, 61, 60);
        addNode(134, 1, -3, 6, 1, 1);
        addNode(1, 1, -4, 6, 134, 134);
        addNode(140, 1, -5, 138, 139, 139);
        addNode(139, 1, -6, 138, 140, 140);
        addNode(153, 1, -7, 151, 152, 152);
        addNode(152, 1, -8, 151, 153, 153);

        // Six language entries 65..70 in a ring whose actions -9..-14 map to language 0..5; for i
        // = 5: id 70, action -14, next 65, previous 69.
        for(int i = 0; i < 6; ++i) {
            addNode(65 + i, 1, -9 - i, 71, 65 + (i + 1) % 6, 65 + (i + 6 - 1) % 6);
        }

        addNode(103, 1, 43, 43, 155, 155);
        addNode(155, 1, -15, 43, 103, 103);
    }

    private void createTable() {
        nodeTable = new Hashtable();
    }

    /**
     * The parameters left, center, right and parent fill slots 2 to 5 in that order; slot 6 stays
     * 0.
     */
    private void addNode(int id, int enabled, int left, int center, int right, int parent) {
        int[] node = new int[7];
        node[0] = id;
        node[1] = enabled;
        node[2] = left;
        node[3] = center;
        node[4] = right;
        node[5] = parent;
        nodeTable.put(GameCanvas.getText(id), node);
    }

    private void setNodeField(int id, int field, int value) {
        int[] node = (int[])nodeTable.get(GameCanvas.getText(id));
        node[field] = value;
    }

    /**
     * The graph is built first because selectNode(2) needs the table; the panel is xBases[0] wide,
     * centred, and starts one header row plus borders tall.
     */
    public MenuScreen(GameCanvas gameCanvas) {
        canvas = gameCanvas;
        buildGraph();
        selectNode(2);
        if (images == null) {
            images = new Image[2];
            images[0] = GameCanvas.loadImage("BACK");
        }

        itemHeight = GameCanvas.fontHeight;
        rowHeight = GameCanvas.fontHeight;
        itemWidth = GameCanvas.xBases[0];
        clipWidth = itemWidth - GameCanvas.borderX2;
        panelX = GameCanvas.centerX - (itemWidth >> 1);
        clipX = panelX + GameCanvas.borderX;
        panelHeight = GameCanvas.borderY2 + itemHeight;
        panelY = GameCanvas.centerY - (panelHeight >> 1);
    }

    /**
     * Every call saves panelHeight in previousHeight first and clears keyState at the end.
     */
    public final void setState(int toState) {
        previousHeight = panelHeight;
        switch(toState) {
        case 0:
            GameCanvas.keyState = 0;
            break;
        case 1:
            // Borders plus header plus one row per stacked entry.
            targetHeight = GameCanvas.borderY2 + itemHeight + stackSize * rowHeight;
            // Ending a scroll animation: state 3 moves to the next sibling, state 4 to the
            // previous, passing over disabled ones.
            if (state == 3 || state == 4) {
                int[] outNode = getNode(current[state == 3 ? 4 : 5]);

                for(; outNode[1] == 0; outNode = getNode(outNode[state == 3 ? 4 : 5])) {
                    ;
                }

                selectNode(outNode[0]);
            }
            break;
        case 2:
            GameCanvas.lastText = credits;
            // Fixed point with 10 fraction bits; the subtraction binds before the shift, so
            // scrolling starts at (header + borders − page height) × 1024, negative when the page
            // is taller.
            GameCanvas.textScroll = itemHeight + GameCanvas.borderY2 - GameCanvas.yBases[2] << 10;
            GameCanvas.scrollKeyIcon = 3;
            targetHeight = GameCanvas.yBases[2];
            break;
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            // States 5, 6, 7, 8, 9 show string ids 196, 57, 55, 56, 54.
            GameCanvas.lastText = GameCanvas.getText(toState == 5 ? 196 : (toState == 6 ? 57 : (toState == 7 ? 55 : (toState == 8 ? 56 : 54))));
            GameCanvas.textScroll = itemHeight + GameCanvas.borderY2 - GameCanvas.yBases[1] << 10;
            GameCanvas.scrollKeyIcon = 3;
            targetHeight = GameCanvas.yBases[1];
            break;
        case 10:
            elapsed = 0;
            sweepAngle = elapsed;
            // -1 for entry 38, 0 for 106, 1 for any other; the chosen slot's flag in settings is
            // then set to 1.
            GameCanvas.progress[1] = (byte)(current[0] == 38 ? -1 : (current[0] == 106 ? 0 : 1));
            if (GameCanvas.settings[4 + GameCanvas.progress[0]] == 0) {
                GameCanvas.settings[4 + GameCanvas.progress[0]] = 1;
            }
        }

        // Re-entering the same state takes 250 ms, entering 3 or 4 takes 200 ms, any other change
        // 1000 ms.
        animProgress = 0;
        if (state == toState) {
            animDuration = 250;
        } else if (toState != 3 && toState != 4) {
            animDuration = 1000;
        } else {
            animDuration = 200;
        }

        // The height jumps straight to the target; states 3, 4 and 10 do not assign targetHeight,
        // so they keep the last value.
        if (toState != 0 && previousHeight != targetHeight) {
            panelHeight = targetHeight;
            panelY = GameCanvas.centerY - (panelHeight >> 1);
        }

        GameCanvas.keyState = 0;
        state = toState;
    }

    /**
     * Drops the images and page text so they can be collected, then requests a collection.
     */
    public final void release() {
        GameCanvas.clearArray(images);
        images = null;
        GameCanvas.lastText = null;
        System.gc();
    }

    /**
     * States 3 and 4 ignore input until their animation ends.
     */
    public final void handleKey(int key) {
        switch(state) {
        case 0:
            if (GameCanvas.keyState != 0) {
                setState(1);
            }
            break;
        case 1:
            // Follows the target chain: an enabled target node is selected and state 1 restarts; a
            // disabled one is not selected, but its own target is followed next, so its action can
            // still run.
            if (GameCanvas.consumeKey(32) || GameCanvas.consumeKey(64)) {
                boolean done = false;
                int[] node = current;

                while (!done) {
                    if (node[2] >= 0) {
                        // Entering a save slot stores its index in progress[0] and makes entries
                        // 38, 106 and 50 return to that slot; entering 136 gives progress[0] = 1.
                        if (current[0] >= 135 && current[0] <= 137 || current[0] >= 39 && current[0] <= 41) {
                            GameCanvas.progress[0] = (byte)(0 + current[0] - (current[0] >= 135 && current[0] <= 137 ? 135 : 39));
                            setNodeField(38, 3, current[0]);
                            setNodeField(106, 3, current[0]);
                            setNodeField(50, 3, current[0]);
                        }

                        node = getNode(node[2]);
                        if (node[1] == 1) {
                            selectNode(node[0]);
                            // Same-state setState recomputes the panel height for the new stack
                            // with the 250 ms duration.
                            setState(state);
                            done = true;
                        }
                        continue;
                    }

                    // Negative targets are actions rather than submenus.
                    switch(node[2]) {
                    case -23:
                        // Opens the Buy-Link application property; under MIDP a true result means
                        // the MIDlet must exit before the request proceeds, hence shutdown.
                        // Failures are ignored.
                        String buyLink = ((MIDlet)canvas.midlet).getAppProperty("Buy-Link");
                        if (buyLink != null) {
                            try {
                                if (((MIDlet)canvas.midlet).platformRequest(buyLink)) {
                                    canvas.shutdown();
                                }
                            } catch (Throwable ignored) {
                                ;
                            }
                        }
                        break;
                    case -22:
                        // Enables node 102, then falls through to default, where -22 fails the
                        // language range check.
                        setNodeField(102, 1, 1);
                    default:
                        // -9..-14 load language 0..5 (-11 gives 2), save, and rebuild the graph
                        // because keys are localized text.
                        if (node[2] >= -14 && node[2] <= -9) {
                            GameCanvas.loadLanguage((byte)(Math.abs(node[2]) - 9));
                            GameCanvas.saveSettings();
                            buildGraph();
                        }
                        break;
                    case -21:
                        setState(2);
                        break;
                    case -20:
                        setState(9);
                        break;
                    case -19:
                        setState(8);
                        break;
                    case -18:
                        setState(7);
                        break;
                    case -17:
                        setState(6);
                        break;
                    case -16:
                        setState(5);
                        break;
                    case -15:
                        canvas.shutdown();
                        break;
                    case -8:
                        GameCanvas.settings[2] = 0;
                        GameCanvas.saveSettings();
                        break;
                    case -7:
                        GameCanvas.settings[2] = 1;
                        GameCanvas.saveSettings();
                        GameCanvas.vibrate(500);
                        break;
                    case -6:
                        GameCanvas.muteSound();
                        break;
                    case -5:
                        GameCanvas.settings[1] = 1;
                        GameCanvas.saveSettings();
                        GameCanvas.playSound(6, true);
                        break;
                    case -4:
                        GameCanvas.settings[0] = 1;
                        break;
                    case -3:
                        GameCanvas.settings[0] = 0;
                        break;
                    case -2:
                        setState(10);
                        break;
                    }

                    done = true;
                }
            } else if (GameCanvas.consumeKey(128)) {
                // Back follows field 3 when it is non-negative, passing over disabled ancestors.
                if (current[3] >= 0) {
                    int[] parentNode = getNode(current[3]);

                    for(; parentNode[1] == 0; parentNode = getNode(parentNode[3])) {
                        ;
                    }

                    selectNode(parentNode[0]);
                    setState(state);
                }
            } else if (GameCanvas.consumeKey(2)) {
                setState(3);
            } else if (GameCanvas.consumeKey(4)) {
                setState(4);
            }
            break;
        case 2:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            // Text pages react only to key code 128, which unpauses scrolling and returns to the
            // list.
            if (key == 128) {
                GameCanvas.scrollPaused = false;
                setState(1);
            }
            break;
        case 3:
        case 4:
        }

    }

    /**
     * The condition covers every state from 0 to 10. The background is centred with its top
     * clamped at 0; state 0 draws prompt 114 one font line above the bottom instead of the panel.
     */
    public final void paint(Graphics g, int dt) {
        GameCanvas.resetClip();
        if (state == 0 || state == 1 || state == 10 || state == 2 || state == 5 || state == 6 || state == 7 || state == 8 || state == 9 || state == 3 || state == 4) {
            boolean showPrompt = state == 0;
            g.drawImage(images[0], GameCanvas.halfWidth - (images[0].getWidth() >> 1), Math.max(GameCanvas.halfHeight - (images[0].getHeight() >> 1), 0), 0);
            if (showPrompt) {
                GameCanvas.drawTextById(114, GameCanvas.centerX, GameCanvas.screenHeight - GameCanvas.fontHeight, 1);
            } else {
                paintWheel(g, dt);
            }
        }

        switch(state) {
        case 1:
        case 3:
        case 4:
            GameCanvas.drawIconPair(g, (byte)5, 4);
            break;
        case 2:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            GameCanvas.drawIconPair(g, GameCanvas.scrollKeyIcon, 4);
            break;
        case 10:
            // The arc grows 360 degrees per second of dt, so 250 ms gives 90. The clamp comes
            // after drawing; once elapsed reaches 1000 the canvas moves to state 17, 18, 19 or 20
            // for entries 38, 106, 50 or any other.
            elapsed += dt;
            sweepAngle = 360 * elapsed / 1000;
            GameCanvas.resetClip();
            g.setColor(GameCanvas.colors[GameCanvas.colorIndexTable[GameCanvas.menuStyle][3]]);
            g.drawArc(arcX, textY, arcWidth, GameCanvas.fontHeight, 0, sweepAngle);
            if (sweepAngle > 360) {
                sweepAngle = 360;
            }

            GameCanvas.drawText(GameCanvas.getText(selectedItem), GameCanvas.centerX, textY, 1);
            if (sweepAngle == 360) {
                canvas.setState(current[0] == 38 ? 17 : (current[0] == 106 ? 18 : (current[0] == 50 ? 19 : 20)));
            }
        }

    }

    private void paintWheel(Graphics g, int dt) {
        GameCanvas.drawPanel(GameCanvas.menuStyle, panelX, panelY, itemWidth, panelHeight);
        // List states title with the back node's text, except that 103 shows 73 and the slot
        // parent shows the chosen slot 135 + progress[0]; pages show the id of the entry that
        // opened them.
        GameCanvas.drawTextById(state == 1 || state == 3 || state == 4 || state == 10 ? (current[3] == 103 ? 73 : (current[3] == slotIds[0] ? 135 + GameCanvas.progress[0] : getNode(current[3])[0])) : (state == 2 ? 30 : (state == 5 ? 60 : (state == 6 ? 62 : (state == 7 ? 59 : (state == 8 ? 61 : (state == 9 ? 58 : 108)))))), panelX + (itemWidth >> 1), panelY + GameCanvas.borderY, 1);
        int textTop = panelY + GameCanvas.borderY + itemHeight;
        int textHeight = panelHeight - GameCanvas.borderY2 - itemHeight;
        switch(state) {
        case 1:
        case 10:
            break;
        case 2:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            GameCanvas.updateTextScroll(dt);
            g.setClip(clipX, textTop, clipWidth, textHeight);
            // A true result ends the page and returns to the list.
            if (GameCanvas.drawWrappedText(GameCanvas.lastText, clipX, textTop, clipWidth, textHeight, GameCanvas.textScroll >> 10 | 3, 5)) {
                setState(1);
            }

            return;
        case 3:
        case 4:
            // Once progress passes the duration, setState(1) moves current, but this frame still
            // draws the old stack.
            animProgress += dt;
            if (animProgress > animDuration) {
                setState(1);
            }
            break;
        default:
            return;
        }

        boolean twoItems = stackSize == 2;
        // Example: panelY 100, panelHeight 60, itemHeight and fontHeight 12, three entries: 100 +
        // 36 − 6 = 130.
        textY = panelY + (panelHeight + itemHeight >> 1) - ((stackSize & 1) == 0 ? GameCanvas.fontHeight : GameCanvas.fontHeight >> 1);
        g.setClip(0, panelY + GameCanvas.borderY + itemHeight, GameCanvas.screenWidth, panelHeight - GameCanvas.borderY2 - itemHeight);
        if (state != 1 && state != 10) {
            // Slides rows by up to one font line, down for state 3 and up for state 4.
            textY += GameCanvas.fontHeight * animProgress / animDuration * (state == 3 ? 1 : -1);
        }

        // With five entries [c, n1, n2, n3, n4]: c is at textY; count = 2 + 1 = 3, so n1 and n2
        // sit one and two rows up, and n3 and n4 two and one rows down.
        int item = pop();
        selectedItem = item;
        GameCanvas.graphics.setColor(GameCanvas.colors[GameCanvas.colorIndexTable[GameCanvas.menuStyle][2]]);
        drawItem(item, textY);

        int count = (stackSize >> 1) + (stackSize <= 1 ? 0 : 1);
        for(int i = 1; i < count; ++i) {
            item = pop();
            drawItem(item, textY - i * GameCanvas.fontHeight);
        }

        // In state 4 the topmost item is drawn again three rows below so it seems to wrap around.
        if (item != -1 && state == 4) {
            drawItem(item, textY + (stackSize + 1) * GameCanvas.fontHeight);
        }

        item = pop();
        // In state 3 the next item is also drawn above, count rows up, or one row with two
        // entries.
        if (item != -1 && state == 3) {
            drawItem(item, textY - (!twoItems ? count * GameCanvas.fontHeight : GameCanvas.fontHeight));
        }

        while(item != -1) {
            drawItem(item, textY + (stackSize + 1) * GameCanvas.fontHeight);
            item = pop();
        }

        if (state == 1) {
            // The ring is three glyph advances wider than the selected label.
            int ringWidth = GameCanvas.measureText(GameCanvas.getText(selectedItem)) + GameCanvas.fontAdvance * 3;
            int halfRing = ringWidth >> 1;
            GameCanvas.resetClip();
            g.setColor(GameCanvas.colors[GameCanvas.colorIndexTable[GameCanvas.menuStyle][3]]);
            g.drawArc(GameCanvas.centerX - halfRing, textY, ringWidth, GameCanvas.fontHeight - 2, 0, 360);
        }

        // The pops emptied the stack, so it is refilled for the next frame and for setState.
        buildPath();
    }

    /**
     * A filled oval, in the colour set before the calls, marks entries whose setting is active.
     */
    private void drawItem(int id, int y) {
        if (isUnlocked(id)) {
            int width = itemWidth - GameCanvas.borderX2;
            GameCanvas.graphics.fillArc(GameCanvas.centerX - (width >> 1), y + 1 - 1, width, GameCanvas.fontHeight - 3 + 1, 0, 360);
        }

        GameCanvas.drawText(GameCanvas.getText(id), GameCanvas.centerX, y, 5);
    }

    /**
     * True only for the option matching the settings: 134 or 1 for settings[0] 0 or 1, 139 or 140
     * for settings[1], 152 or 153 for settings[2], and language entry 65 + settings[3].
     */
    private static boolean isUnlocked(int id) {
        switch(id) {
        case 1:
            if (GameCanvas.settings[0] == 1) {
                return true;
            }

            return false;
        case 65:
        case 66:
        case 67:
        case 68:
        case 69:
        case 70:
            if (GameCanvas.settings[3] == id - 65) {
                return true;
            }

            return false;
        case 134:
            if (GameCanvas.settings[0] == 0) {
                return true;
            }

            return false;
        case 139:
            if (GameCanvas.settings[1] == 0) {
                return true;
            }

            return false;
        case 140:
            if (GameCanvas.settings[1] == 1) {
                return true;
            }

            return false;
        case 152:
            if (GameCanvas.settings[2] == 0) {
                return true;
            }

            return false;
        case 153:
            if (GameCanvas.settings[2] == 1) {
                return true;
            }

            return false;
        default:
            return false;
        }
    }

    static {
        // Runs at class initialization, so GameCanvas.centerX must already hold its value.
        arcWidth = GameCanvas.centerX;
        arcX = GameCanvas.centerX - (arcWidth >> 1);
        slotIds = new int[3];
    }
}
