/*
 * Runs the whole game session as an integer state machine. Each frame, update hands control to a
 * tick method chosen by the current state or state range, and render picks the matching draw
 * methods. setState does the entry work for a state before storing it. A level loads one step per
 * frame through states 1024 to 1041, reading the map, regions, actors, markers and timed events
 * from packed resources. During play, runTriggers evaluates the stage scripts every frame, while
 * the camera, region triggers, menus, shop and dialogs share the static fields below. create must
 * run first, and exitToMenu releases every table and sprite.
 */
package src;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Основной игровой класс: конечный автомат состояний, обновление и отрисовка сцен,
 * загрузка уровней, скрипты триггеров и камера.
 */
public final class GameCore implements Layouts, Hud, GameConstants, Listener, Renderable {
    /** Дельта времени текущего кадра в миллисекундах. */
    public static int frameDelta;
    /** Глобальный игровой тик, сбрасывается при достижении 16777215. */
    public static int tick;
    /**
     * Set by create before loadTables runs, because loadTables and loadMapScript fetch their
     * resources through instance.getClass(). releaseAll resets it to null.
     */
    public static GameCore instance;
    /**
     * Canvas passed to create. exitToMenu uses it to hand control back with engine.setState(32).
     */
    private GameCanvas engine;

    /** Имена спрайтов; индекс совпадает с индексом в {@link #sprites}. */
    public static final String[] spriteNames = {"ROBI", "NPCS", "SCRP", "TROP", "GOLE", "GENI", "WHIR", "ALIB", "SALA", "SULT",
            "KYCH"};
    /**
     * One frame list per entry of spriteNames, in the same order, each holding one to six frames.
     */
    public static final int[][] frameIndices = {{0, 1}, {0, 1}, {0, 1, 2, 3}, {0, 1, 2, 3, 4}, {0, 1, 2, 3}, {0, 1, 2, 3, 4, 5},
            {0, 1, 2, 3}, {0}, {0}, {0}, {0, 1, 2, 3, 4, 5}};
    /** Индекс спрайта для подтипов актёров типа 7. */
    public static final int[] bossSpriteIds = {7, 7, 3, 5, 8, 9, 5};

    /** Спрайт интерфейса (GUNP). */
    public static Sprite gunSprite;
    /** Тайлсет текущей карты. */
    public static Sprite mapSprite;
    /**
     * Image decoded for the current tileset. mapSprite wraps it, and releaseSprites clears both.
     */
    public static Image mapImage;
    /** Спрайт стрелы (ARRO). */
    public static Sprite arrowSprite;
    /**
     * Indexed like spriteNames. Slot 10 is loaded from the resource name KCNP rather than its
     * spriteNames entry, both in load step 1032 and in reloadSprites. It is shared by type 8 and 9
     * actors, key icons and item icons 7 to 12.
     */
    public static Sprite[] sprites;

    /**
     * Theme read from the level data, with themes 2, 3 and 5 folded into 1, 0 and 4. It offsets
     * the clear colour colors[58 + currentLevel], the shadow colour colors[49 + currentLevel] and
     * the map palette colorRows[currentLevel + 1]. create sets it to -1 until the first level
     * loads.
     */
    public static int currentLevel;
    /**
     * Row of GameCanvas.tileRanges picked by selectTileset (0, 1 or 2), or -1 before any level has
     * loaded.
     */
    public static int stateSlot;
    /** Имя ресурса тайлсета текущей карты. */
    public static String mapName;
    /** Имя ранее загруженного тайлсета. */
    public static String loadedMapName;
    /** Диапазон тайлов, рисуемых поверх актёров. */
    public static int tileFirst;
    /**
     * Inclusive upper end of the front tile range. drawWorld skips the front tile pass when either
     * bound is 0.
     */
    public static int tileLast;

    /**
     * The palette and layout tables from here down to colorRows are the GameCanvas arrays
     * themselves, taken by reference in the constructor and set back to null by releasePalettes.
     */
    private static int[] colors;
    private static short[] durationTable;
    private static short[] xBases;
    private static short[] yBases;
    private static short[] hSizes;
    private static short[] xOffsets;
    private static short[] yOffsets;
    public static int[][] colorRows;

    /** Текущее состояние игры. */
    public static int state;
    /** Предыдущее состояние. */
    public static int previousState;

    /** Стартовое число сердец по уровню сложности. */
    private static final byte[] startHealth = new byte[]{4, 3, 3};

    /**
     * Texts shown by render on the debug screen. loadLevelResources overwrites debugWhere with the
     * state of every load step.
     */
    public static String debugType = "type none";
    public static String debugWhere = "where none";
    /** Флаг отладочного режима: обновление останавливается, рисуется отладочный экран. */
    public static boolean debugMode = false;

    /**
     * Width of the centred menu panel, chosen in setState for states 17 to 28 from panelMin,
     * hudWidth, listWidth or an xBases entry.
     */
    private static int panelWidth;
    /**
     * Panel height at the moment its animation started. tickTransition compares it with
     * scrollTarget to decide whether scrollY grows or shrinks.
     */
    private static int prevScroll;
    /**
     * Current panel height in pixels, drawn by drawMenuBox and centred on GameCanvas.centerY.
     * Closing states shrink it back to GameCanvas.borderY2.
     */
    private static int scrollY;
    /**
     * Height the opening panel animates towards, set per state in setState.
     */
    private static int scrollTarget;
    /**
     * Left edge of the content inside the panel. It also moves with rowsX while the price list
     * slides.
     */
    private static int contentX;
    /**
     * Top of the content, computed once the panel reaches full height so that the content follows
     * the vertically centred panel.
     */
    private static int contentY;
    /**
     * Content width: the panel width minus GameCanvas.borderX2.
     */
    private static int viewWidth;
    /** Текущий индекс курсора меню. */
    private static int cursorIndex;
    /** Таймер сцены (в мс). */
    private static int sceneTimer;
    /**
     * Number of entries in sceneItems used by the current pause-menu page.
     */
    private static int sceneItemCount;
    /**
     * Full height of the pause menu panel: a title line, five item lines, half a line and the
     * borders. A 16 px font with borderY2 of 8 gives 16 + 8 + 80 + 8 = 112.
     */
    private static int menuBottom;
    /**
     * Text ids of the entries on the current pause-menu page, at most five.
     */
    private static int[] sceneItems;
    /**
     * Map-view scroll in whole pixels at half scale, kept between 0 and mapViewMaxX - viewWidth
     * (horizontally) or mapViewMaxY - shopHeight (vertically).
     */
    private static int shopScrollX;
    private static int shopScrollY;
    /**
     * The same scroll values shifted left by 10 bits, so per-frame steps smaller than a pixel
     * accumulate.
     */
    private static int shopFixedX;
    private static int shopFixedY;
    /**
     * Map size at half scale, 12 px per tile, used as the scroll limit of the map view.
     */
    private static int mapViewMaxX;
    private static int mapViewMaxY;
    /** Camera arena bounds as last asked of setCameraBounds (world px, right and bottom edges). */
    public static int scrollMinX, scrollMinY, scrollMaxX, scrollMaxY;
    /**
     * Height of the map viewport. initLevelLayout leaves room under it for the wrapped level name.
     */
    private static int shopHeight;
    /**
     * Maps each price-list row 0 to 8 to the Actor.counters slot it trades. Row 8 maps to slot 0,
     * but the buy code and drawPriceRow treat it as hearts in Actor.inventory[0].
     */
    private static final byte[] itemIndices = new byte[]{5, 6, 7, 8, 9, 13, 14, 12, 0};
    /**
     * Row of GameCanvas.shopStock used for price rows 5 to 8. initLevelLayout resets it to -1,
     * which setupMenuItems treats as every buy row being visible.
     */
    public static int shopIndex;
    /**
     * Milliseconds spent in the current dialog animation phase. The slide fractions divide it by
     * durationTable[3] or durationTable[4].
     */
    private static int blinkTimer;
    /**
     * Slide offset of the dialog. In states 129 and 133 it is how much of the panel shows; in 130,
     * 132 and 134 it is how far the speaker name has moved.
     */
    private static int barLength;
    /**
     * Measured width of the current speaker name text.
     */
    private static int barMax;
    /**
     * True when the speaker name is drawn against the right screen edge. startDialog sets it for
     * every speaker id except 0 and 10.
     */
    private static boolean barRight;
    /**
     * Scene id set by startScene (text id minus 164). setState(0) moves it into lastScene, so
     * script condition 12 can test which scene just ended.
     */
    private static int pendingScene;
    private static int lastScene;
    /**
     * Dialog panel geometry, computed in initLevelLayout from the layout tables.
     */
    public static int dialogHeight;
    public static int dialogY;
    public static int dialogTextY;
    public static int dialogBorderY;
    public static int dialogSlide;
    public static int dialogWidth;
    /** Флаг необходимости полной перерисовки. */
    public static boolean redrawNeeded = false;
    /**
     * Blink colours for switched-on timed events, chosen by event[1].
     */
    private static final int[] hudColors = new int[]{16744749, 3014647, 8316237};
    /** Процент загрузки (0-100). */
    private static int loadPercent = 0;
    /**
     * Backdrop style index passed to GameCanvas.drawPanel. It is also the row of
     * GameCanvas.colorIndexTable used for the title strip.
     */
    public static int menuBackdrop;
    /**
     * Text id drawn as the panel title by drawMenuBox.
     */
    private static int titleId;
    /**
     * Vertical extent of the boss health bar. setCameraBounds adds bossBarBottom to viewTop while
     * a boss exists.
     */
    public static int bossBarTop;
    public static int bossBarBottom;
    /**
     * Full height of the item-grid panel, capped at the screen height.
     */
    private static int topMenuY;
    /**
     * Left edge of the five-column item grid, centred on the screen.
     */
    private static int hudX;
    private static int hudWidth;
    /**
     * Grid cell metrics from initLevelLayout. A cell is cellInner plus cellInset on each side, and
     * cellInner is the slot plus cellPad on each side.
     */
    private static int cellInset;
    private static int cellBorder;
    private static int cellSize;
    private static int cellHalf;
    private static int cellInner;
    private static int cellPad;
    /**
     * Icon slot size: the width of gunSprite frame 8 plus 6 px.
     */
    private static int slotSize;
    private static int slotHalf;
    private static int slotIconW;
    private static int slotMargin;
    /**
     * gunSprite frames for grid cells 10 to 14. Cells 0 to 9 use frame 8 + index instead.
     */
    public static final int[] itemIcons = new int[]{19, 20, 23, 21, 22};
    /**
     * Full height of the map panel, taken from yBases[4] in initLevelLayout.
     */
    public static int inventoryY;
    public static int listWidth;
    public static int listY;
    /**
     * Per-tile class for the map view, rebuilt on entering state 2. A tile that is not walkable
     * gets 0; a walkable tile with a non-walkable side or corner neighbour gets 1; any other tile
     * gets 3. Fog covers class 0, and actors and markers are drawn only on class 3 tiles.
     */
    private static byte[][] shadeGrid;
    /**
     * Number of price-list rows visible in the current mode. visibleRows holds their row ids 0 to
     * 8.
     */
    private static int rowCount = 0;
    private static int[] visibleRows;
    /**
     * Width of the price-list panel.
     */
    private static int panelMin;
    /**
     * Price-list panel height: the header height plus one rowStride per row, reduced until it fits
     * the screen.
     */
    private static int rowsTop;
    /**
     * Left edge of the price-list panel. It moves during the slide states 65, 67, 68 and 70.
     */
    private static int rowsX;
    private static int rowsRight;
    private static int rowsStartY;
    /**
     * Distance slid so far in the current price-list slide, capped at the distance from off-screen
     * to centred.
     */
    private static int scrollOffset;
    /**
     * Rows that fit on screen. visibleShown is the smaller of this and rowCount, and rowStart is
     * the first row shown.
     */
    private static int visibleCount;
    private static int visibleShown;
    private static int rowStart;
    /**
     * listPad is the gap between a cell and its slot. Its half and quarter place highlights and
     * separators, and rowStride is one cell plus one gap.
     */
    private static int listPad;
    private static int listHalfPad;
    private static int listQuarterPad;
    private static int listOffsetY;
    private static int rowStride;
    /**
     * Item code per price-list row. Actor.decodeItem splits it into the row and column of
     * GameCanvas.tintColors.
     */
    private static final byte[] itemColorKeys = new byte[]{17, 18, 19, 20, 21, 3, 4, 5, 6};
    /**
     * Height of the defeat panel: two font lines plus the borders.
     */
    private static int bottomMenuY;
    /**
     * Seconds left on the defeat countdown, starting at 10.
     */
    private static int endCounter;
    /**
     * Title text ids for drawTitleBar index 0 (stage intro) and index 1 (end screens).
     */
    private static final int[] titleTextIds = new int[]{126, 160};
    /**
     * Text id of the hint shown under the stage intro title.
     */
    private static int hintTextId;
    /**
     * Eight durations in milliseconds read from /dv, of which the code here uses: 0 the stage
     * banner time, 2 and 3 the timed notice lengths in play and in menus, 4 the stage intro
     * timeout, 6 the defeat camera pan, and 7 the final screen timeout.
     */
    public static short[] timingTable;
    /**
     * Three rows of nine values from /dv, indexed by price-list row: row 0 is the price, row 1 the
     * units per trade, row 2 the gunSprite icon frame.
     */
    public static short[][] itemTable;
    /**
     * Indexed [column][row]. The low byte is the tileset frame, with 0 for none. The high byte
     * drives drawTileShapes: bits 0 and 1 pick one of colors[64..66], bit 2 draws a 36 px circle,
     * bit 3 a 48 px circle, and otherwise a filled 24 px square is drawn.
     */
    public static short[][] tileMap;
    /**
     * Indexed [column][row]. It is restored from savedWalkable when a level is revisited.
     */
    public static boolean[][] walkable;
    /**
     * Map mask per tileset frame, with two bits per quarter. Either bit draws that quarter, and
     * the higher bit picks the edge colour over the wall colour.
     */
    public static byte[] tileIds;
    /** Цвет очистки экрана. */
    public static int clearColor;
    /** Ширина карты в тайлах. */
    public static int mapWidth;
    /** Высота карты в тайлах. */
    public static int mapHeight;
    /** Ширина карты в пикселях. */
    public static int mapPixelWidth;
    /** Высота карты в пикселях. */
    public static int mapPixelHeight;
    /**
     * Camera range edges in world pixels, inset by 13 px. The top edge is also lowered by 36 px,
     * plus the boss bar height when a boss exists.
     */
    public static int viewLeft;
    public static int viewRight;
    public static int viewTop;
    public static int viewBottom;

    /** Типы триггеров для каждого региона. */
    private static byte[] triggerTypes;
    /** Границы регионов (в тайлах). */
    private static byte[] triggerMinX;
    /**
     * Region bounds in tiles; each min is inclusive and each max exclusive.
     */
    private static byte[] triggerMinY;
    private static byte[] triggerMaxX;
    private static byte[] triggerMaxY;
    /** Границы и центры регионов (в пикселях). */
    private static short[] triggerPixelMinX;
    private static short[] triggerPixelMaxX;
    private static short[] triggerCenterX;
    private static short[] triggerPixelMinY;
    private static short[] triggerPixelMaxY;
    private static short[] triggerCenterY;
    /** Параметры регионов ([region][param]). */
    private static short[][] triggerArgs;
    /** Флаги регионов (триггер уже сработал). */
    private static boolean[] triggerDone;
    /** Индекс текущего региона игрока. */
    private static int activeTrigger;
    /**
     * Cleared by checkTriggers whenever the player's region changes.
     */
    public static boolean afterMenu;
    /** Сохранённые состояния актёров по уровням. */
    public static byte[][][] savedMapStates;
    /** Сохранённые состояния маркеров по уровням. */
    public static byte[][] savedTriggerStates;
    /** Сохранённые проходимые клетки по уровням (битовые маски). */
    public static int[][][] savedWalkable;

    /** Текст всплывающего сообщения. */
    private static String messageText;
    /**
     * Kind of the popup message, -1 for none. When confirmed with key bit 32, kind 1 enters a
     * level, 2 shows story text and 3 opens the shop. Kinds 5 and 6 are buy and sell
     * confirmations, 7 to 31 are timed notices, and 9 to 31 also show the icon of item kind - 9.
     */
    public static int messageType;
    /**
     * Backdrop index for the message panel. showMessage resets it to 0.
     */
    public static int menuScroll;
    /** Время показа сообщения (в мс). */
    public static int messageTimer;
    /**
     * prevSceneId keeps the previous sceneId for script condition 13. sceneEndTime is set to
     * sceneId + 150 by showScrollText and becomes the title text id of state 4.
     */
    private static int prevSceneId;
    private static int sceneId;
    private static int sceneEndTime;
    /**
     * Per-line speaker ids parsed from dialog text (-1 for none), and the matching line strings,
     * both sized 16.
     */
    private static boolean dialogHasIcon = false;
    private static int[] dialogIcons;
    private static String[] dialogLines;
    /** Количество строк диалога. */
    private static int dialogLineCount;
    /**
     * Line of the dialog being shown. When it reaches dialogLineCount the dialog is finished.
     */
    private static int dialogIndex;
    /**
     * True after continuing a saved game, so the stage banner shows once loading ends. setState
     * clears it whenever the state being left is outside the loading range.
     */
    private static boolean skipIntro;
    /**
     * Top-left of the view in world pixels. World drawing translates by its negation.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * cameraTimer counts milliseconds into a moveCamera pan lasting cameraDuration. cameraDeltaX
     * and cameraDeltaY hold the offset from cameraStartX and cameraStartY, except in states 256
     * and 512, where they hold the absolute target.
     */
    public static int cameraTimer;
    public static int cameraDuration;
    public static int cameraDeltaX;
    public static int cameraDeltaY;
    public static int cameraStartX;
    public static int cameraStartY;
    /**
     * Allowed range of the camera's top-left corner, computed by setCameraBounds.
     */
    public static int cameraMinX;
    public static int cameraMinY;
    public static int cameraMaxX;
    public static int cameraMaxY;
    /**
     * While true the camera tracks the player. moveCamera clears it, and updateCameraFollow sets
     * it again when the pan ends.
     */
    public static boolean cameraFollowing;
    private static int drawOrderCount;
    /**
     * Rows of {kind, index, sortY}: kind 0 is an actor, 1 a marker, 2 a pooled actor, 3 a timed
     * event. The first Actor.timedEvents.length rows hold the timed events, sorted once at load;
     * the rest is rebuilt each gameplay frame. The array has 64 rows and is never enlarged.
     */
    private static int[][] drawOrder;
    /**
     * Type 9 actors in creation order.
     */
    private static Actor[] itemActors;
    /**
     * Story stage. It selects the stage block of /SKME, decides which stage-tagged actors start
     * active, and picks the objective text.
     */
    public static short stage;
    /** Условия и действия скриптов ([0] - условия, [1] - действия). */
    private static short[][][][] scriptCode;
    /**
     * Per script, true when a zero value was read for it while loading the base block. Such
     * scripts keep testing after a failed condition, so a later condition group can still pass.
     */
    private static boolean[] scriptHasZero;
    /**
     * Script variables read by condition 4 and written by action 3. create allocates three entries
     * only when none exist.
     */
    public static short[] flags;
    /**
     * Deadline in tick units, set by action 4 and tested by condition 5. resetScriptTimers clears
     * it.
     */
    private static long[] scriptTimers;
    /** Флаги активности скриптов. */
    public static boolean[] triggered;
    /** Количество скриптов. */
    public static int scriptCount;
    /**
     * Header length of /SKME, needed to find the offset table that follows the per-stage counts.
     */
    public static int scriptHeaderLen;
    /** Базовое количество скриптов. */
    public static int scriptBaseCount;
    /**
     * Number of runTriggers calls so far. Condition 3 fails until it reaches 3.
     */
    private static int scriptTick;
    /**
     * Stage banner text id. It shows in play while pendingTimer is above -1, and tickCooldown
     * counts the timer down by frameDelta.
     */
    private static int pendingText;
    private static int pendingTimer;

    /**
     * Создаёт и инициализирует singleton-экземпляр GameCore.
     *
     * @param canvas экземпляр GameCanvas
     * @param mode   режим запуска (20 - продолжить сохранённую игру, 17/18/иначе - новая игра)
     * @return инициализированный экземпляр
     */
    public static final GameCore create(GameCanvas canvas, int mode) {
        // The private constructor already sets up menu metrics and enters state 1024. create
        // overrides skipIntro afterwards, so the mode chosen here decides whether the stage banner
        // follows loading.
        instance = new GameCore();
        instance.engine = canvas;
        tick = 0;
        // Actor inventory, data tables and shadows are prepared before any level loads.
        Actor.initInventory();
        // Must come after the instance assignment, since it reads /dv through instance.getClass().
        loadTables();
        Actor.loadData();
        Actor.initShadows();
        // One save slot per level id 0 to 16. Each stays null until that level is first saved or
        // loaded.
        savedMapStates = new byte[17][][];
        savedTriggerStates = new byte[17][];
        savedWalkable = new int[17][][];
        if (flags == null) {
            flags = new short[3];
        }
        scriptTimers = new long[1];
        // Mode 20 loads saved progress and reads scripts with reset false, which keeps any
        // existing activation flags. Other modes reset progress and reactivate the stage scripts.
        if (mode == 20) {
            GameCanvas.loadProgress();
            loadMapScript(false);
            skipIntro = true;
        } else {
            // Mode 17 gives difficulty -1, mode 18 gives 0, and any other mode gives 1.
            // startHealth is indexed by difficulty + 1, so these start with 4, 3 and 3 hearts.
            resetLevelData(mode == 17 ? (byte) -1 : mode == 18 ? (byte) 0 : (byte) 1);
            loadMapScript(true);
            skipIntro = false;
        }
        // Buffers sized here: 64 draw-order rows, 5 menu entries, 9 price rows and 16 dialog
        // lines.
        drawOrder = new int[64][3];
        sprites = new Sprite[spriteNames.length];
        sceneItems = new int[5];
        visibleRows = new int[9];
        dialogIcons = new int[16];
        dialogLines = new String[16];
        // No level is loaded yet: currentLevel and stateSlot stay -1 until loadLevel and
        // selectTileset set them.
        currentLevel = -1;
        stateSlot = -1;
        mapName = "0";
        return instance;
    }

    private GameCore() {
        // Drops any key still held from the previous screen.
        GameCanvas.keyState = 0;
        // Starts at 1, so the pan division in updateCameraFollow cannot divide by zero before the
        // first moveCamera.
        cameraDuration = 1;
        menuBottom = GameCanvas.fontHeight + GameCanvas.borderY2;
        menuBottom += GameCanvas.fontHeight * 5 + (GameCanvas.fontHeight >> 1);
        // All panel heights start at the closed size GameCanvas.borderY2.
        int top = GameCanvas.borderY2;
        prevScroll = top;
        scrollTarget = top;
        scrollY = top;
        colors = GameCanvas.colors;
        durationTable = GameCanvas.durationTable;
        xBases = GameCanvas.xBases;
        yBases = GameCanvas.yBases;
        hSizes = GameCanvas.hSizes;
        xOffsets = GameCanvas.xOffsets;
        yOffsets = GameCanvas.yOffsets;
        colorRows = GameCanvas.colorRows;
        // Starts the stepwise load. state is still 0 here, so setState also clears skipIntro,
        // which create then sets again.
        setState(1024);
    }

    /** Из геймплея переходит в меню паузы (состояние 18). */
    public static void ensureStarted() {
        // Acts only from active play; any other state is left as it is.
        if (state == 0) {
            setState(18);
        }
    }

    /**
     * Переключает игру в новое состояние и выполняет его инициализацию.
     *
     * @param newState целевое состояние; -1 игнорируется
     */
    public static final void setState(int newState) {
        // -1 is the no-target result of the state-mapping expressions in tickTransition. It
        // returns without touching any field.
        if (newState == -1) {
            return;
        }
        // Every real state change hides the popup message.
        messageTimer = 0;
        messageType = -1;
        if (newState == 0) {
            // Snaps the camera to the player before the first gameplay frame is drawn.
            updateCameraFollow();
            // Returning to play cancels an aim in progress when the ranged weapon is selected.
            if (Actor.isRangedSelected()) {
                Actor.targetMode = -1;
                Actor.cursorMoving = false;
            }
            // Scene bookkeeping for scripts: the pending scene becomes lastScene and the previous
            // sceneId becomes prevSceneId. Conditions 12 and 13 therefore see only the scene that
            // just ended.
            sceneTimer = 0;
            lastScene = pendingScene;
            pendingScene = -1;
            prevSceneId = sceneId;
            sceneId = -1;
            // Hides the stage banner.
            resetCooldown();
            // Closing a dialog whose scene id was 30 shows the banner for the current stage again.
            if (state == 133 && lastScene == 30) {
                setSceneMenu(stage);
            }
        } else {
            // Leaving anything other than a loading state cancels the pending post-load banner.
            if (state < 1024 || state > 1041) {
                skipIntro = false;
            }
            if (newState == 1) {
                redrawNeeded = true;
                sceneTimer = 0;
                menuBackdrop = 0;
                cursorIndex = 0;
                titleId = 63;
            } else if (newState == 4) {
                // Text scroll is kept in 1/1024 pixel units. It starts below the visible top, at
                // (-listY + fontHeight + borderY2) << 10.
                GameCanvas.textScroll = -listY + GameCanvas.fontHeight + GameCanvas.borderY2 << 10;
                GameCanvas.scrollPaused = false;
                GameCanvas.scrollKeyIcon = 3;
                redrawNeeded = true;
                // The title of the scrolling text page is the id stored by showScrollText.
                titleId = sceneEndTime;
            } else if (newState >= 17 && newState <= 28) {
                if (newState == 20 || newState == 26) {
                    panelWidth = panelMin;
                } else if (newState == 17 || newState == 23) {
                    panelWidth = hudWidth;
                } else if (newState == 21 || newState == 27) {
                    panelWidth = listWidth;
                } else {
                    // Remaining pairs: 18 and 24 use xBases[2], 22 and 28 use xBases[5], and 19
                    // and 25 use xBases[3].
                    panelWidth = xBases[newState == 18 || newState == 24 ? 2 : newState == 22 || newState == 28 ? 5 : 3];
                }
                // Content starts one border in from the left edge of a panel centred on centerX.
                contentX = GameCanvas.centerX - (panelWidth >> 1) + GameCanvas.borderX;
                viewWidth = panelWidth - GameCanvas.borderX2;
                // Only opening states set a target height. Closing states keep scrollTarget, and
                // tickTransition shrinks the panel to borderY2.
                switch (newState) {
                    case 17:
                        scrollTarget = topMenuY;
                        menuBackdrop = 0;
                        break;
                    case 18:
                        scrollTarget = menuBottom;
                        menuBackdrop = 0;
                        break;
                    case 19:
                        scrollTarget = inventoryY;
                        menuBackdrop = 0;
                        break;
                    case 20:
                        // The shop panel height depends on how many rows are visible, so the rows
                        // are built first.
                        setupMenuItems(66);
                        scrollTarget = rowsTop;
                        menuBackdrop = 0;
                        break;
                    case 21:
                        scrollTarget = listY;
                        menuBackdrop = 0;
                        break;
                    case 22:
                        scrollTarget = bottomMenuY;
                        menuBackdrop = 0;
                        break;
                    default:
                        break;
                }
                // Records the starting height so tickTransition knows which way to move.
                prevScroll = scrollY;
            } else if (newState >= 33 && newState <= 43) {
                menuBackdrop = 0;
                switch (newState) {
                    case 33:
                        sceneItemCount = 5;
                        sceneItems[0] = 28;
                        sceneItems[1] = 31;
                        sceneItems[2] = 110;
                        sceneItems[3] = 53;
                        sceneItems[4] = 44;
                        titleId = 111;
                        break;
                    case 35:
                        sceneItemCount = 3;
                        sceneItems[0] = 6;
                        // Entries 1 and 2 show the on or off text matching settings 1 and 2.
                        sceneItems[1] = GameCanvas.settings[1] == 1 ? 140 : 139;
                        sceneItems[2] = GameCanvas.settings[2] == 1 ? 153 : 152;
                        titleId = 110;
                        break;
                    case 36:
                        sceneItemCount = 2;
                        sceneItems[0] = 134;
                        sceneItems[1] = 1;
                        titleId = 6;
                        break;
                    case 37:
                        sceneItemCount = 5;
                        sceneItems[0] = 60;
                        sceneItems[1] = 62;
                        sceneItems[2] = 59;
                        sceneItems[3] = 61;
                        sceneItems[4] = 58;
                        titleId = 53;
                        break;
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                        // Help pages 38 to 42 have no entries. Each shows one long text, chosen
                        // per page, scrolled in from below.
                        sceneItemCount = 0;
                        GameCanvas.lastText = GameCanvas.getText(newState == 38 ? 196 : (newState == 39 ? 57 : (newState == 40 ? 55 : (newState == 41 ? 56 : 54))));
                        GameCanvas.textScroll = -menuBottom + GameCanvas.fontHeight + GameCanvas.borderY2 << 10;
                        GameCanvas.scrollPaused = false;
                        GameCanvas.scrollKeyIcon = 3;
                        titleId = newState == 38 ? 60 : (newState == 39 ? 62 : (newState == 40 ? 59 : (newState == 41 ? 61 : 58)));
                        break;
                    case 43:
                        sceneItemCount = 2;
                        sceneItems[0] = 104;
                        sceneItems[1] = 156;
                        titleId = 42;
                        break;
                    default:
                        break;
                }
                redrawNeeded = true;
                cursorIndex = 0;
            } else if (newState == 2) {
                menuBackdrop = 0;
                titleId = 74;
                redrawNeeded = true;
                shopScrollX = Actor.player.pixelX / 2 - (viewWidth >> 1);
                if (shopScrollX < 0) {
                    shopScrollX = 0;
                } else if (shopScrollX > mapViewMaxX - viewWidth) {
                    shopScrollX = mapViewMaxX - viewWidth;
                }
                shopFixedX = shopScrollX << 10;
                shopScrollY = Actor.player.pixelY / 2 - (shopHeight >> 1);
                if (shopScrollY < 0) {
                    shopScrollY = 0;
                } else if (shopScrollY > mapViewMaxY - shopHeight) {
                    shopScrollY = mapViewMaxY - shopHeight;
                }
                shopFixedY = shopScrollY << 10;
                // Rebuilds the tile classes used for fog and marker visibility from the current
                // walkable grid.
                for (int i = 0; i < mapWidth; i++) {
                    for (int j = 0; j < mapHeight; j++) {
                        shadeGrid[i][j] = walkable[i][j] ? (byte) ((!isEdgeBlocked(i, j) && !isCornerBlocked(i, j)) ? 3 : 1) : 0;
                    }
                }
            } else if (newState >= 65 && newState <= 70) {
                menuBackdrop = 0;
                redrawNeeded = true;
                rowsX = newState == 65 ? -panelMin : (newState == 68 ? GameCanvas.screenWidth : GameCanvas.centerX - (panelMin >> 1));
                // States that show rows rebuild them and set the panel height at once, without the
                // open animation.
                if (newState == 66 || newState == 69 || newState == 65 || newState == 68) {
                    setupMenuItems(newState);
                    scrollY = rowsTop;
                    contentY = GameCanvas.centerY - (scrollY >> 1) + GameCanvas.borderY + GameCanvas.fontHeight + yOffsets[13];
                }
                if (newState >= 65 && newState <= 67) {
                    titleId = 9;
                } else {
                    titleId = 130;
                }
                // sceneTimer and scrollOffset restart the slide.
                sceneTimer = 0;
                scrollOffset = 0;
            } else if (newState == 256) {
                GameCanvas.playSound(12, false);
                GameCanvas.vibrate(500);
                cameraStartX = cameraX;
                cameraStartY = cameraY;
                cameraDeltaX = Actor.player.pixelX - GameCanvas.centerX;
                cameraDeltaY = Actor.player.pixelY - GameCanvas.centerY;
            } else if (newState == 257) {
                menuBackdrop = 0;
                sceneTimer = 0;
                // Countdown of ten one-second steps before the final screen.
                endCounter = 10;
                redrawNeeded = true;
                titleId = 29;
            } else if (newState >= 512 && newState <= 516) {
                switch (newState) {
                    // Boss defeat: the same absolute-target pan, this time towards the boss.
                    case 512:
                        GameCanvas.playSound(2, false);
                        GameCanvas.vibrate(500);
                        cameraStartX = cameraX;
                        cameraStartY = cameraY;
                        cameraDeltaX = Actor.bossActor.pixelX - GameCanvas.centerX;
                        cameraDeltaY = Actor.bossActor.pixelY - GameCanvas.centerY;
                        break;
                    case 515:
                        GameCanvas.playSound(2, false);
                        GameCanvas.vibrate(500);
                        break;
                    case 516:
                        sceneTimer = 0;
                        GameCanvas.playSound(1, false);
                        break;
                    default:
                        break;
                }
            } else if (newState >= 129 && newState <= 134) {
                // Entering a text state loads the current line into the scroller.
                if (newState == 129 || newState == 131) {
                    GameCanvas.lastText = dialogLines[dialogIndex];
                    GameCanvas.scrollKeyIcon = 3;
                }
                // Fresh slides start from zero. The exception is 133 entered from a state other
                // than 129, which starts with the panel fully shown at dialogSlide.
                if (newState != 134 && (newState != 133 || state != 129)) {
                    if (newState == 133) {
                        barLength = dialogSlide;
                    } else {
                        barLength = 0;
                    }
                    blinkTimer = 0;
                } else if (state == 131) {
                    barLength = barMax + xOffsets[10];
                    blinkTimer = 0;
                } else {
                    // Otherwise the slide reverses midway: mirroring blinkTimer within
                    // durationTable[4] makes it resume from the same position.
                    blinkTimer = durationTable[4] - blinkTimer;
                }
            } else if (newState == 192) {
                sceneTimer = 0;
            } else if (newState == 1024) {
                menuBackdrop = 0;
                redrawNeeded = true;
            } else if (newState == 3) {
                sceneTimer = 0;
                menuBackdrop = 0;
            }
        }
        // previousState is read by script condition 20.
        previousState = state;
        state = newState;
        // Clears input so the key that caused the change does not also act in the new state.
        GameCanvas.keyState = 0;
    }

    /** Заполняет список видимых строк прайс-листа для указанного режима. */
    private static final void setupMenuItems(int mode) {
        // Row visibility rules. Rows 0 to 4 show when counter 5 + i is not -1. In buy modes 65 to
        // 67, rows 5 to 8 show when no shop row is chosen or its stock is at least 0. In sell
        // modes, rows 7 and 8 never show, and rows 5 and 6 show only while some are owned.
        rowCount = 0;
        for (int i = 0; i < 9; i++) {
            if ((i >= 0 && i <= 4) ? (Actor.counters[5 + i] != -1)
                    : ((mode >= 65 && mode <= 67)
                    ? (i < 5 || i > 8 || shopIndex == -1 || GameCanvas.shopStock[shopIndex][i - 5] != -2 && GameCanvas.shopStock[shopIndex][i - 5] >= 0)
                    : (i != 8 && i != 7 && (i != 5 && i != 6 || Actor.counters[itemIndices[i]] > 0)))) {
                visibleRows[rowCount] = i;
                rowCount++;
            }
        }
        // The cursor and the visible window restart at the first row.
        rowStart = 0;
        cursorIndex = rowStart;
        visibleCount = rowCount;
        // Grows the panel by one rowStride per row, then drops rows until it fits. With rowsStartY
        // 60, rowStride 30 and 9 rows, 330 exceeds a 320 px screen, so 8 rows show in a 300 px
        // panel.
        rowsTop = rowsStartY + rowStride * visibleCount;
        while (rowsTop > GameCanvas.screenHeight) {
            rowsTop -= rowStride;
            visibleCount--;
        }
        visibleShown = rowCount <= visibleCount ? rowCount : visibleCount;
        // Content and right edge follow the panel's current left edge.
        contentX = rowsX + GameCanvas.borderX;
        rowsRight = rowsX + panelMin;
    }

    /** Сбрасывает прогресс и инвентарь для новой игры с указанной сложностью. */
    private static final void resetLevelData(byte startLevel) {
        // Progress slots: 1 is the difficulty, 2 the current level (0 at start), 3 the level or
        // entrance used to place the player, and 4 is reset to 0.
        GameCanvas.progress[1] = startLevel;
        GameCanvas.progress[2] = 0;
        GameCanvas.progress[3] = -1;
        GameCanvas.progress[4] = 0;
        for (int i = 0; i < 7; i++) {
            Actor.inventory[i] = 0;
        }
        // Hearts come from the difficulty. inventory[1] holds twice that, the count in half
        // hearts.
        Actor.inventory[0] = startHealth[startLevel + 1];
        Actor.inventory[1] = (byte) (Actor.inventory[0] << 1);
        // inventory[2] caps equipment counts in the shop. inventory[5] and inventory[6] are the
        // selected primary and secondary items, and inventory[4] starts equal to inventory[5].
        Actor.inventory[2] = 50;
        Actor.inventory[5] = 0;
        Actor.inventory[6] = 5;
        Actor.inventory[4] = Actor.inventory[5];
        // Positions of -1 make loadLevel spawn the player at an entrance instead.
        Actor.savedPosition[0] = -1;
        Actor.savedPosition[1] = -1;
        // Gold starts at 0, with a cap of 100.
        Actor.resources[0] = 0;
        Actor.resources[1] = 100;
        // Counters 0 to 9 start at -1 (not available) and 10 to 14 at 0. Counter 0 is then made
        // available.
        for (int i = 0; i < 15; i++) {
            Actor.counters[i] = (byte) ((i < 0 || i > 9) ? 0 : -1);
        }
        Actor.counters[0] = 0;
        // -2 marks shop stock that no map has defined yet. loadLevel turns it into -1 and fills it
        // from shop actor data.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                GameCanvas.shopStock[i][j] = -2;
            }
        }
        stage = 0;
        // Writes the fresh progress at once.
        GameCanvas.saveGame(true);
    }

    /**
     * Основной игровой цикл, вызывается каждый кадр.
     *
     * @param deltaMs время, прошедшее с последнего кадра (в мс)
     */
    public final void update(int deltaMs) {
        // Debug mode freezes the game, and render draws the debug screen instead.
        if (debugMode) {
            return;
        }
        frameDelta = deltaMs;
        // tick never exceeds about 2^24: once it is at or past 16777215, it drops by that amount
        // instead of advancing this frame.
        if (tick >= 16777215) {
            tick -= 16777215;
        } else {
            tick += deltaMs;
        }
        // The message countdown runs before dispatch, so a notice can expire in the same frame a
        // handler reads messageType.
        tickMessageTimer();
        // Dispatches by state or state range. Each range has one tick method, and the loading
        // states run one load step per frame.
        if (state == 0) {
            tickGame();
        } else if (state >= 129 && state <= 134) {
            tickDialog();
        } else if (state >= 17 && state <= 28) {
            tickTransition();
        } else if (state == 1) {
            tickMenu();
        } else if (state == 4) {
            tickSettings(deltaMs);
        } else if (state >= 33 && state <= 43) {
            tickSubMenu(deltaMs);
        } else if (state == 2) {
            tickMovement();
        } else if (state >= 65 && state <= 70) {
            tickMenuSelect();
        } else if (state == 192) {
            tickDelay();
        } else if (state == 256 || state == 257) {
            tickEndScreen();
        } else if (state >= 512 && state <= 516) {
            tickMessage();
        } else if (state == 3) {
            tickPause();
        } else if (state >= 1024 && state <= 1041) {
            loadLevelResources();
        }
    }

    /** Отсчитывает время показа сообщения и скрывает его по истечении. */
    private static void tickMessageTimer() {
        // Notices count down only in play, the item grid and the two resting shop pages; in other
        // states they stay until dismissed. Outside play, expiry forces a full redraw that removes
        // the popup.
        if ((state == 0 || state == 1 || state == 66 || state == 69) && messageTimer > 0) {
            messageTimer -= frameDelta;
            if (messageTimer <= 0) {
                messageTimer = 0;
                if (state != 0) {
                    redrawNeeded = true;
                }
                messageType = -1;
            }
        }
    }

    /** Основной геймплейный тик (state == 0). */
    private void tickGame() {
        // Order per frame: scripts, one-shot regions, the banner countdown, timed events, then
        // actors.
        runTriggers();
        updateRegionFlags();
        tickCooldown();
        // Timed events pause while the player is busy.
        if (!Actor.isPlayerBusy()) {
            Actor.updateTimedEvents();
        }
        // Input, camera and draw order update only when Actor.updateAll returns true.
        if (Actor.updateAll()) {
            if (!Actor.isPlayerBusy()) {
                tickInput();
            }
            updateCameraFollow();
            buildActorOrder();
        }
    }

    /** Обработка ввода в основном геймплее. */
    private static void tickInput() {
        // Key bit 64 opens the item grid (not on level 16) and bit 128 opens the pause menu.
        // Regions are checked only while the player is in an idle-range state and not doing action
        // 3 or 4.
        if (GameCanvas.isKeyHeld(64) && !isSpecialMode()) {
            setState(17);
        } else if (GameCanvas.isKeyHeld(128)) {
            setState(18);
        } else if (Actor.player.state >= Actor.STATE_IDLE && (Actor.player.state <= Actor.restEnd || Actor.player.state > Actor.restExtendEnd) && Actor.player.action != 3 && Actor.player.action != 4) {
            checkTriggers();
            // Bit 32 confirms the current prompt, using the region found by checkTriggers.
            if (messageType != -1 && GameCanvas.isKeyHeld(32)) {
                switch (messageType) {
                    case 1:
                        // Exit argument 100 goes to the final screen instead of a level.
                        if (triggerArgs[activeTrigger][0] == 100) {
                            setState(3);
                        } else {
                            enterLevel((byte) triggerArgs[activeTrigger][0]);
                        }
                        break;
                    case 2:
                        // Sign text ids start at 164.
                        Actor.player.showStory(164 + triggerArgs[activeTrigger][0]);
                        break;
                    case 3:
                        setState(20);
                        break;
                    default:
                        break;
                }
            }
        } else if (messageType != -1) {
            messageType = -1;
        }
    }

    /**
     * Определяет регион триггера, в котором стоит игрок, и реагирует на вход в него.
     *
     * @return 2 для региона-сообщения, -1 если вход в регион не показывает подсказку, иначе текущий тип сообщения
     */
    public static final int checkTriggers() {
        // Player position in tiles.
        int playerX = Actor.player.tileX();
        int playerY = Actor.player.tileY();
        int oldTrigger = activeTrigger;
        activeTrigger = -1;
        // The first region containing the player wins. Tile bounds are min-inclusive and
        // max-exclusive.
        for (int i = 0; i < triggerArgs.length; i++) {
            if (playerX >= triggerMinX[i] && playerX < triggerMaxX[i] && playerY >= triggerMinY[i] && playerY < triggerMaxY[i]) {
                activeTrigger = i;
                break;
            }
        }
        // Type 2 regions show their text when bit 32 or 64 is pressed and no notice is running,
        // and the key press is then consumed. This runs every frame while the player is inside,
        // not only on entry.
        if (activeTrigger != -1 && triggerTypes[activeTrigger] == 2) {
            if (GameCanvas.isKeyHeld(32) || GameCanvas.isKeyHeld(64)) {
                if (messageTimer == 0) {
                    showMessage(GameCanvas.getText(164 + triggerArgs[activeTrigger][0]), 8, 65);
                }
                GameCanvas.keyState = 0;
            }
            return 2;
        } else if (oldTrigger != activeTrigger) {
            if (afterMenu) {
                afterMenu = false;
            }
            if (activeTrigger == -1) {
                messageType = -1;
            } else if (triggerTypes[activeTrigger] == 3) {
                boolean modified = false;
                for (int i = 0; i < Actor.timedEvents.length; i++) {
                    boolean isOwner;
                    if (Actor.timedEvents[i][4] == triggerArgs[activeTrigger][0] && (((isOwner = triggerArgs[activeTrigger][1] == 1) && Actor.timedEvents[i][10] == -1) || (!isOwner && Actor.timedEvents[i][10] != -1))) {
                        Actor.timedEvents[i][10] = isOwner ? 0 : -1;
                        Actor.timedEvents[i][8] = 0;
                        if (!modified) {
                            modified = true;
                        }
                    }
                }
                if (modified) {
                    GameCanvas.playSound(11, false);
                }
            } else {
                short messageId;
                switch (triggerTypes[activeTrigger]) {
                    case 1:
                        // Type 1 exits show no prompt for argument -1, for argument 12 on level
                        // 16, or for argument 15 while on level 12.
                        if ((messageId = triggerArgs[activeTrigger][0]) == -1 || (isSpecialMode() && messageId == 12) || (GameCanvas.progress[2] == 12 && messageId == 15)) {
                            return -1;
                        } else {
                            // Argument 100 uses text 127. Other exits join text 48 with the level
                            // name at 75 + id.
                            showMessage(messageId == 100 ? GameCanvas.getText(127) : GameCanvas.getText(48) + " " + GameCanvas.getText(messageId + 75), 1, 65);
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        return messageType;
    }

    /** Срабатывание регионов типа 4 при входе игрока: сбрасывает параметры связанных актёров. */
    private static void updateRegionFlags() {
        // Each type 4 region fires once per load. When the player's pixel position is inside it,
        // every scripted actor whose params[1] equals argument 0 and whose params[2] is not -1
        // gets script mode -1. triggerDone then stops the region firing again.
        for (int i = 0; i < triggerTypes.length; i++) {
            if (!triggerDone[i] && triggerTypes[i] == 4 && Actor.player.pixelX >= triggerPixelMinX[i] && Actor.player.pixelX < triggerPixelMaxX[i] && Actor.player.pixelY >= triggerPixelMinY[i] && Actor.player.pixelY < triggerPixelMaxY[i]) {
                for (int j = 0; j < Actor.actors.length; j++) {
                    Actor actor;
                    if ((actor = Actor.actors[j]).hasScript() && actor.params[1] == triggerArgs[i][0] && actor.params[2] != -1) {
                        actor.setScriptMode(-1);
                    }
                }
                triggerDone[i] = true;
            }
        }
    }

    /** Освобождает массивы актёров уровня. */
    private static void clearResources() {
        // First load step: drops the previous level's actors, markers, pool and target references
        // before new data is read.
        GameCanvas.clearArray(itemActors);
        itemActors = null;
        GameCanvas.clearArray(Actor.actors);
        Actor.actors = null;
        GameCanvas.clearArray(Actor.markers);
        Actor.markers = null;
        GameCanvas.clearArray(Actor.pool);
        Actor.pool = null;
        Actor.hoverTarget = null;
        Actor.pendingTarget = null;
        Actor.focusTarget = null;
        GameCanvas.clearArray(Actor.candidates);
        Actor.candidates = null;
        Actor.bossActor = null;
    }

    /** Поэтапная загрузка уровня: один шаг на каждое состояние 1024-1041. */
    private void loadLevelResources() {
        // Steps run one per frame. state is increased directly at the end, not through setState,
        // so no entry logic runs between steps. States without a case only request a garbage
        // collection.
        debugWhere = "state: " + state;
        switch (state) {
            case 1024:
                clearResources();
                break;
            case 1025:
                Actor.initSequences();
                // Reads the level given by progress[2]. This step also chooses the mapName used by
                // step 1034.
                loadLevel(GameCanvas.progress[2]);
                break;
            case 1027:
                // Level 16 needs no arrow, HUD or key sprite, so each is dropped instead of
                // loaded.
                if (isSpecialMode()) {
                    arrowSprite = null;
                    break;
                }
                if (arrowSprite == null) {
                    arrowSprite = loadSprite("ARRO", 0);
                }
                break;
            case 1029:
                if (isSpecialMode()) {
                    gunSprite = null;
                    break;
                }
                if (gunSprite == null) {
                    gunSprite = loadSprite("GUNP", 0);
                }
                break;
            case 1032:
                if (isSpecialMode()) {
                    sprites[10] = null;
                    break;
                }
                if (sprites[10] == null) {
                    sprites[10] = loadSprite("KCNP", 0);
                }
                break;
            case 1034:
                // Needs the mapName chosen in step 1025.
                loadMapSprite();
                break;
            case 1036:
                if (isSpecialMode()) {
                    break;
                }
                break;
            case 1037:
                if (isSpecialMode()) {
                    break;
                }
                break;
            case 1038:
                reloadSprites();
                break;
            case 1039: {
                Actor.resetPool();
                Actor.bossActor = null;
                if (isSpecialMode()) {
                    break;
                }
                // Markers take the key sprite for marker type 1 and the HUD sprite otherwise.
                int actorCount = Actor.markers.length;
                while (--actorCount >= 0) {
                    Actor actor;
                    (actor = Actor.markers[actorCount]).sprite = actor.type == 1 ? sprites[10] : gunSprite;
                }
                // initLevelLayout reads gunSprite frame sizes, so it runs after step 1029 has
                // loaded that sprite; level 16 skips both.
                initLevelLayout();
                break;
            }
            case 1041:
                // Entering play through setState runs the state-0 entry work. After continuing a
                // saved game, the stage banner follows.
                Actor.setHeldItem(-1);
                setState(0);
                if (skipIntro) {
                    setSceneMenu(stage);
                }
                return;
            default:
                break;
        }
        System.gc();
        // Progress after each step: leaving step 1025, state becomes 1026 and the bar reads 100 ×
        // 2 / 17 = 11 percent.
        loadPercent = 100 * ((++state) - 1024) / 17;
    }

    /** Загружает тайлсет карты, если он сменился. */
    private static void loadMapSprite() {
        // Skipped when the theme keeps the same tileset. This class assigns mapName only string
        // literals, and equal literals are the same object, so the identity test matches equal
        // names.
        if (mapName == loadedMapName) {
            return;
        }
        // The old sprite is released before the new image is decoded.
        mapSprite = null;
        mapImage = GameCanvas.loadImage(mapName);
        mapSprite = new Sprite(mapName, mapImage);
        if (isSpecialMode()) {
            return;
        }
    }

    /** Выгружает неиспользуемые и загружает нужные уровню спрайты. */
    private void reloadSprites() {
        // Two marks per sprite slot. toClear starts true for every loaded slot except 10, and is
        // cleared for any slot an actor still needs. toLoad marks needed slots that are empty.
        // Unneeded sprites are nulled and a collection is requested before any new image loads.
        boolean[] toLoad = new boolean[spriteNames.length];
        boolean[] toClear;
        int idx = (toClear = new boolean[spriteNames.length]).length;
        while (idx-- != 0) {
            if (idx == 10) {
                continue;
            }
            toClear[idx] = sprites[idx] != null;
        }
        System.gc();
        int actorCount = Actor.actors.length;
        while (--actorCount >= 0) {
            Actor actor;
            int actorType = (actor = Actor.actors[actorCount]).type;
            int actorSub = actor.subType;
            // Types 8 and 9 use the slot 10 sprite loaded in step 1032.
            if (actorType == 8 || actorType == 9) {
                actor.sprite = sprites[10];
                if (actorType == 9) {
                    // Type 9 actors are shifted by their frame size. With a 24 px frame, delta is
                    // 4: params[0] of 2 moves x by 24 - 12 + 4 = 16, 1 moves it by 12 - 4 = 8, and
                    // anything else by 12. y always moves by half the frame height.
                    int delta = actor.sprite.frameWidths[actor.facing] / 6;
                    actor.setPosition(actor.pixelX + (actor.params[0] == 2 ? 24 - (actor.sprite.frameWidths[actor.facing] >> 1) + delta : (actor.sprite.frameWidths[actor.facing] >> 1) - (actor.params[0] == 1 ? delta : 0)), actor.pixelY + (actor.sprite.frameHeights[actor.facing] >> 1));
                }
            } else {
                // Cleared here and set again after loading.
                actor.sprite = null;
                // Type 7 picks its sprite slot through bossSpriteIds by subtype. Other types use
                // the slot equal to their type.
                int sprType = actorType == 7 ? bossSpriteIds[actorSub] : actorType;
                if (sprites[sprType] == null) {
                    toLoad[sprType] = true;
                } else {
                    toClear[sprType] = false;
                }
            }
        }
        int sprCount = toClear.length;
        while (sprCount-- != 0) {
            if (toClear[sprCount]) {
                sprites[sprCount] = null;
            }
        }
        System.gc();
        int loadCount = toLoad.length;
        while (loadCount-- != 0) {
            if (toLoad[loadCount]) {
                if (loadCount == 10) {
                    sprites[loadCount] = loadSprite("KCNP", 0);
                } else {
                    sprites[loadCount] = loadSprite(spriteNames[loadCount], 0);
                }
            }
        }
        System.gc();
        // Second pass gives every other actor its sprite, which may be newly loaded.
        int actorIndex = Actor.actors.length;
        while (--actorIndex >= 0) {
            Actor actor;
            int actorType = (actor = Actor.actors[actorIndex]).type;
            int actorSub = actor.subType;
            if (actorType == 8 || actorType == 9) {
                continue;
            }
            int sprType = actorType == 7 ? bossSpriteIds[actorSub] : actorType;
            actor.sprite = sprites[sprType];
        }
    }

    /** Рассчитывает размеры интерфейса и сбрасывает состояние уровня после загрузки спрайтов. */
    private static void initLevelLayout() {
        // All HUD and menu metrics derive from gunSprite frames and the layout tables, so they are
        // recomputed on every level load.
        bossBarTop = yOffsets[3] + gunSprite.frameHeights[5] + yOffsets[8];
        bossBarBottom = bossBarTop + 12;
        // Worked sizes for an 18 px frame 8, with hSizes[3] and hSizes[2] both 2: slotSize 24,
        // cellInner 28, cellSize 32, and a five-column track of 160.
        slotSize = gunSprite.frameWidths[8] + 6;
        slotHalf = slotSize >> 1;
        slotIconW = gunSprite.frameWidths[7];
        slotMargin = 5;
        cellPad = hSizes[3];
        cellInset = hSizes[2];
        cellInner = slotSize + (cellPad << 1);
        cellBorder = cellInset << 1;
        cellSize = cellInner + cellBorder;
        cellHalf = cellSize >> 1;
        int track = cellSize * 5;
        // Grid panel width is the track plus both borders, capped at the screen width.
        hudWidth = GameCanvas.borderX2 + track;
        if (hudWidth > GameCanvas.screenWidth) {
            hudWidth = GameCanvas.screenWidth;
        }
        hudX = GameCanvas.centerX - (track >> 1);
        // Grid panel height: the panel title, three rows of cells and three text lines (grid title
        // and two row labels).
        topMenuY = GameCanvas.borderY2 + GameCanvas.fontHeight;
        topMenuY += 3 * cellSize + GameCanvas.fontHeight * 3;
        if (topMenuY > GameCanvas.screenHeight) {
            topMenuY = GameCanvas.screenHeight;
        }
        inventoryY = yBases[4];
        // Map viewport height: the map panel height minus its title and margins and the wrapped
        // level name drawn below the map.
        shopHeight = yBases[4] - GameCanvas.borderY2 - GameCanvas.fontHeight - yOffsets[13] - yOffsets[14];
        shopHeight -= GameCanvas.wrappedHeight(GameCanvas.getText(GameCanvas.progress[2] + 75), xBases[3] - GameCanvas.borderX2);
        listWidth = xBases[1];
        listY = yBases[3];
        bottomMenuY = GameCanvas.borderY2 + GameCanvas.fontHeight;
        bottomMenuY += GameCanvas.fontHeight;
        listPad = cellSize - slotSize;
        listHalfPad = listPad >> 1;
        listQuarterPad = listPad >> 2;
        listOffsetY = listHalfPad + listQuarterPad;
        rowStride = cellSize + listPad;
        panelMin = xBases[4];
        // The first price row starts below the title, the margin, one gap and the gold icon
        // height.
        rowsStartY = GameCanvas.borderY2 + GameCanvas.fontHeight + yOffsets[13] + listPad + gunSprite.frameHeights[5];
        // No shop row is selected.
        shopIndex = -1;
        dialogWidth = GameCanvas.screenWidth - (xOffsets[9] << 1);
        dialogHeight = yBases[5] + yOffsets[16] + yOffsets[17];
        // The dialog panel sits 17 px above the bottom edge, and dialogSlide is the distance it
        // travels to slide in.
        dialogY = GameCanvas.screenHeight - dialogHeight - 17;
        dialogTextY = dialogY + yOffsets[16];
        dialogBorderY = dialogY - 1;
        dialogSlide = GameCanvas.screenHeight - dialogY;
        // Scene markers restart for the new level.
        lastScene = -2;
        pendingScene = -1;
        prevSceneId = -1;
        sceneId = -2;
        Actor.pullDuration = durationTable[1];
        Actor.targetMode = -1;
        // Aim area sizes are kept in 1/1024 pixel units.
        Actor.aimFullWidth = xBases[8] << 10;
        Actor.aimFullHeight = yBases[6] << 10;
        Actor.aimRingWidth = hSizes[6];
        Actor.hoverTarget = null;
        cameraFollowing = true;
        Actor.player.resetInput();
        Actor.focusTarget = null;
        // Candidate buffer sized to this level's actor count.
        Actor.candidates = new Actor[Actor.actors.length];
        Actor.candidateCount = 0;
        Actor.warned = false;
        // No stage banner is pending.
        pendingTimer = -1;
    }

    /** Анимация раскрытия и сворачивания панелей меню. */
    private static void tickTransition() {
        // sceneTimer keeps growing while the panel moves, and each frame moves the panel by
        // sceneTimer >> 5, so the motion accelerates. From a timer of 0 with 50 ms frames, the
        // steps are 1, 3, 4 and 6 px.
        sceneTimer += frameDelta;
        if (state >= 17 && state <= 22) {
            // Once at the target, the content origin is fixed and the state that owns the panel
            // opens: 17 goes to the item grid (1), 18 to the pause menu (33), 19 to the map (2),
            // 20 to the buy page (66), 21 to scrolling text (4), and 22 to the defeat screen
            // (257).
            if (scrollY == scrollTarget) {
                scrollY = state == 17 ? topMenuY : (state == 18 ? menuBottom : (state == 19 ? inventoryY : (state == 20 ? rowsTop : (state == 21 ? listY : bottomMenuY))));
                // Content top: from the top of a panel centred on centerY, one border and the
                // title line down. The map and shop panels add yOffsets[13].
                contentY = GameCanvas.centerY - (scrollY >> 1) + GameCanvas.borderY + GameCanvas.fontHeight;
                if (state == 19 || state == 20) {
                    contentY += yOffsets[13];
                }
                setState(state == 17 ? 1 : (state == 18 ? 33 : (state == 19 ? 2 : (state == 20 ? 66 : (state == 21 ? 4 : (state == 22 ? 257 : -1))))));
                return;
            }
            // After the panel snaps to the target, completion is detected on the next frame.
            if (prevScroll < scrollTarget) {
                scrollY += sceneTimer >> 5;
                if (scrollY > scrollTarget) {
                    scrollY = scrollTarget;
                    return;
                }
            } else if (prevScroll > scrollTarget) {
                scrollY -= sceneTimer >> 5;
                if (scrollY < scrollTarget) {
                    scrollY = scrollTarget;
                    return;
                }
            }
        } else if (state >= 23 && state <= 28) {
            // Closing shrinks the panel to the border height, then returns to play, or reloads the
            // level after state 28.
            if (scrollY == GameCanvas.borderY2) {
                setState(state == 28 ? 1024 : 0);
                return;
            }
            scrollY -= sceneTimer >> 5;
            if (scrollY < GameCanvas.borderY2) {
                scrollY = GameCanvas.borderY2;
            }
        }
    }

    /** Прокрутка текста в состоянии 4. */
    private static void tickSettings(int deltaMs) {
        // Redraws only when the scroll key icon changes. Bit 128 closes the page through state 27.
        int oldIcon = GameCanvas.scrollKeyIcon;
        GameCanvas.updateTextScroll(deltaMs);
        redrawNeeded = GameCanvas.scrollKeyIcon != oldIcon;
        if (GameCanvas.isKeyHeld(128)) {
            setState(27);
            GameCanvas.keyState = 0;
        }
    }

    /** Навигация по сетке предметов (5x3). */
    private static void tickMenu() {
        // Grid of 15 cells indexed 0 to 14, five per row. Input is taken only while no popup is
        // up; otherwise any action key dismisses it.
        if (messageTimer <= 0 && messageType == -1) {
            if (messageType == -1) {
                if (GameCanvas.isKeyHeld(32) || GameCanvas.isKeyHeld(64)) {
                    // Cells 0 to 4 can become the primary item (inventory[5]) when their counter
                    // is 0. Cells 5 to 9 can become the secondary item (inventory[6]) when their
                    // count is above 0. inventory[4] records the last choice.
                    if (cursorIndex >= 0 && cursorIndex <= 4) {
                        if (Actor.counters[cursorIndex] == 0) {
                            Actor.inventory[4] = Actor.inventory[5] = (byte) cursorIndex;
                        }
                    } else if (Actor.counters[cursorIndex] > 0 || cursorIndex == 12 || cursorIndex == 11) {
                        if (cursorIndex >= 5 && cursorIndex <= 9) {
                            Actor.inventory[4] = Actor.inventory[6] = (byte) cursorIndex;
                        } else {
                            // 108 means nothing to show; only cases that change msgId produce a
                            // notice.
                            int msgId = 108;
                            int effect = 0;
                            switch (cursorIndex) {
                                case 10:
                                    // Cell 10 opens the map when its counter is 1.
                                    if (Actor.counters[10] == 1) {
                                        setState(19);
                                    }
                                    break;
                                case 11:
                                    msgId = 47;
                                    effect = 68;
                                    break;
                                case 12:
                                    msgId = 162;
                                    effect = 67;
                                    break;
                                case 13:
                                    // Cell 13 heals. A busy player outside the attack, hit and
                                    // rest ranges is first forced idle. At full health (two half
                                    // hearts per heart) the use is refused; otherwise 2 half
                                    // hearts are restored and one item is consumed.
                                    if (Actor.player.state > Actor.STATE_IDLE && (Actor.player.state <= Actor.attackEnd || Actor.player.state > Actor.hitEnd) && (Actor.player.state <= Actor.restEnd || Actor.player.state > Actor.restExtendEnd)) {
                                        Actor.player.setState(Actor.STATE_IDLE);
                                    }
                                    if (Actor.player.health >= Actor.inventory[0] << 1 && Actor.player.state <= Actor.STATE_IDLE) {
                                        msgId = 51;
                                        effect = 67;
                                        GameCanvas.playSound(4, false);
                                        GameCanvas.vibrate(500);
                                    } else {
                                        Actor.changePlayerHealth(2);
                                        Actor.counters[cursorIndex]--;
                                        if (Actor.player.state <= Actor.restEnd || Actor.player.state > Actor.restExtendEnd) {
                                            Actor.player.setAction(0);
                                            Actor.player.setState(Actor.STATE_IDLE);
                                        }
                                        msgId = 52;
                                        effect = 66;
                                    }
                                    break;
                                case 14:
                                    // Cell 14 refills inventory[3] up to the heart count and
                                    // consumes one item, unless inventory[3] is already there.
                                    if (Actor.inventory[3] < Actor.inventory[0]) {
                                        Actor.inventory[3] = Actor.inventory[0];
                                        Actor.counters[cursorIndex]--;
                                        msgId = 3;
                                        effect = 66;
                                    } else {
                                        msgId = 4;
                                        effect = 67;
                                        GameCanvas.playSound(4, false);
                                        GameCanvas.vibrate(500);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (msgId != 108) {
                                showMessage(GameCanvas.getText(msgId), 7, effect);
                                redrawNeeded = true;
                            }
                        }
                    }
                } else if (GameCanvas.isKeyHeld(128)) {
                    setState(23);
                } else if (GameCanvas.isKeyHeld(16)) {
                    if (--cursorIndex < 0) {
                        cursorIndex = 0;
                    }
                } else if (GameCanvas.isKeyHeld(8)) {
                    if (++cursorIndex >= 15) {
                        cursorIndex = 14;
                    }
                } else if (GameCanvas.isKeyHeld(2)) {
                    if (cursorIndex >= 5) {
                        cursorIndex -= 5;
                    }
                } else if (GameCanvas.isKeyHeld(4)) {
                    if (cursorIndex < 10) {
                        cursorIndex += 5;
                    }
                }
            }
        } else if (GameCanvas.isKeyHeld(32) || GameCanvas.isKeyHeld(64) || GameCanvas.isKeyHeld(128)) {
            messageTimer = 0;
            messageType = -1;
            redrawNeeded = true;
        }
        // Input is consumed every frame.
        if (GameCanvas.keyState != 0) {
            GameCanvas.keyState = 0;
        }
    }

    /** Навигация по меню паузы и его подменю. */
    private void tickSubMenu(int deltaMs) {
        switch (state) {
            // Objective page: any action or back key returns to the main pause page.
            case 34:
                if (!GameCanvas.isKeyHeld(128) && !GameCanvas.isKeyHeld(64) && !GameCanvas.isKeyHeld(32)) {
                    return;
                }
                setState(33);
                break;
            case 38:
            case 39:
            case 40:
            case 41:
            case 42: {
                // Help pages scroll their text, and only back leaves them.
                int oldIcon = GameCanvas.scrollKeyIcon;
                GameCanvas.updateTextScroll(deltaMs);
                redrawNeeded = GameCanvas.scrollKeyIcon != oldIcon;
                if (GameCanvas.isKeyHeld(128)) {
                    setState(37);
                    break;
                }
                return;
            }
            default:
                // Frames without input do nothing, and a pending type 7 notice absorbs the first
                // key.
                if (GameCanvas.keyState == 0) {
                    return;
                }
                if (messageType == 7) {
                    messageType = -1;
                    return;
                }
                int nextState = state;
                // Bits 2 and 4 move the cursor with wrap-around.
                if (GameCanvas.isKeyHeld(2)) {
                    if (--cursorIndex < 0) {
                        cursorIndex = sceneItemCount - 1;
                    }
                } else if (GameCanvas.isKeyHeld(4)) {
                    if (++cursorIndex >= sceneItemCount) {
                        cursorIndex = 0;
                    }
                } else if (GameCanvas.isKeyHeld(64) || GameCanvas.isKeyHeld(32)) {
                    switch (state) {
                        case 33:
                            // Main page entries: 0 resumes play through closing state 24, 1 opens
                            // the objective (title 32), 2 options (35), 3 help (37), and 4 the
                            // quit prompt (43).
                            nextState = cursorIndex == 0 ? 24 : (cursorIndex == 1 ? 34 : (cursorIndex == 2 ? 35 : (cursorIndex == 3 ? 37 : (cursorIndex == 4 ? 43 : state))));
                            if (cursorIndex == 1) {
                                titleId = 32;
                            }
                            break;
                        case 35:
                            // Options: entry 0 opens page 36. Entries 1 and 2 toggle settings 1
                            // and 2, save them and swap the entry's on or off text.
                            switch (cursorIndex) {
                                case 0:
                                    nextState = 36;
                                    break;
                                case 1:
                                    if (GameCanvas.settings[1] == 1) {
                                        GameCanvas.muteSound();
                                        sceneItems[1] = 139;
                                    } else {
                                        GameCanvas.settings[1] = 1;
                                        GameCanvas.saveSettings();
                                        sceneItems[1] = 140;
                                    }
                                    break;
                                case 2:
                                    if (GameCanvas.settings[2] == 1) {
                                        GameCanvas.settings[2] = 0;
                                        sceneItems[2] = 152;
                                        GameCanvas.saveSettings();
                                    } else {
                                        GameCanvas.settings[2] = 1;
                                        sceneItems[2] = 153;
                                        GameCanvas.saveSettings();
                                        GameCanvas.vibrate(500);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 36:
                            // Page 36 stores the chosen entry in settings[0], which changes how
                            // the HUD and the item grid mark selected items.
                            switch (cursorIndex) {
                                case 0:
                                    GameCanvas.settings[0] = 0;
                                    break;
                                case 1:
                                    GameCanvas.settings[0] = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 37:
                            // Help entries map to pages 38 to 42.
                            nextState = cursorIndex - 0 + 38;
                            break;
                        case 43:
                            if (cursorIndex == 0) {
                                nextState = 33;
                            } else if (cursorIndex == 1) {
                                GameCanvas.keyState = 0;
                                // Quit confirmed: resources are released and control returns to
                                // the canvas, so nothing further runs on this object.
                                exitToMenu();
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (GameCanvas.isKeyHeld(128)) {
                    // Back: the main page resumes play, pages 35, 37 and 43 return to 33, and page
                    // 36 returns to 35.
                    nextState = state == 33 ? 24 : (state == 35 || state == 43 || state == 37 ? 33 : (state == 36 ? 35 : state));
                }
                // setState runs only on a real change, so moving the cursor does not reset it
                // through the entry code.
                if (state != nextState) {
                    setState(nextState);
                }
                break;
        }
        GameCanvas.keyState = 0;
    }

    /** Прокрутка карты уровня. */
    private static void tickMovement() {
        // Any action key closes the map through state 25.
        if (GameCanvas.isKeyHeld(32) || GameCanvas.isKeyHeld(64) || GameCanvas.isKeyHeld(128)) {
            setState(25);
            GameCanvas.keyState = 0;
            return;
        }
        // Scroll step in 1/1024 pixel units: 128 per millisecond, which is frameDelta / 8 px, so a
        // 40 ms frame scrolls 5 px.
        int scrollStep = frameDelta * 128;
        // Horizontal and vertical scrolling are handled independently.
        if (GameCanvas.isKeyHeld(16)) {
            if (shopScrollX > 0) {
                shopFixedX -= scrollStep;
                shopScrollX = shopFixedX >> 10;
                if (shopScrollX < 0) {
                    shopScrollX = 0;
                    shopFixedX = 0;
                }
            }
        } else if (GameCanvas.isKeyHeld(8)) {
            int scrollMax = mapViewMaxX - viewWidth;
            if (shopScrollX < scrollMax) {
                shopFixedX += scrollStep;
                shopScrollX = shopFixedX >> 10;
                if (shopScrollX > scrollMax) {
                    shopScrollX = scrollMax;
                    shopFixedX = shopScrollX << 10;
                }
            }
        }
        if (GameCanvas.isKeyHeld(2)) {
            if (shopScrollY > 0) {
                shopFixedY -= scrollStep;
                shopScrollY = shopFixedY >> 10;
                if (shopScrollY < 0) {
                    shopScrollY = 0;
                    shopFixedY = 0;
                }
            }
        } else if (GameCanvas.isKeyHeld(4)) {
            int scrollMax = mapViewMaxY - shopHeight;
            if (shopScrollY < scrollMax) {
                shopFixedY += scrollStep;
                shopScrollY = shopFixedY >> 10;
                if (shopScrollY > scrollMax) {
                    shopScrollY = scrollMax;
                    shopFixedY = shopScrollY << 10;
                }
            }
        }
    }

    /** Покупка и продажа в прайс-листе, а также анимация сдвига панели. */
    private static void tickMenuSelect() {
        // Slide states move the panel by half the frame time each frame. 65 and 68 slide in and
        // become 66 and 69; 67 and 70 slide out and become 68 and 65, which slide the other page
        // in. The limit is the distance from off-screen to centred: panelMin 160 on a 240 px
        // screen gives 160 + 40 = 200.
        if (state != 66 && state != 69) {
            sceneTimer = frameDelta >> 1;
            scrollOffset += sceneTimer;
            int limit = panelMin + (GameCanvas.screenWidth - panelMin >> 1);
            if (scrollOffset > limit) {
                scrollOffset = limit;
            }
            if (state == 67 || state == 68) {
                rowsX -= sceneTimer;
            } else if (state == 65 || state == 70) {
                rowsX += sceneTimer;
            }
            contentX = rowsX + GameCanvas.borderX;
            rowsRight = rowsX + panelMin;
            if (scrollOffset == limit) {
                setState(state == 65 ? 66 : (state == 67 ? 68 : (state == 68 ? 69 : 65)));
            }
            return;
        }
        // Trading needs two confirmations. The first shows a notice of type 5 or 6, or type 7 when
        // blocked; the second performs the trade.
        int item = visibleRows[cursorIndex];
        byte count = Actor.counters[itemIndices[item]];
        boolean canBuy = state == 66;
        boolean isEquipment = item >= 0 && item <= 4;
        if (messageType == -1) {
            if (GameCanvas.isKeyHeld(32) || GameCanvas.isKeyHeld(64)) {
                // Blocked when no row is shown, or when buying a row 5 to 8 item whose stock is
                // used up.
                boolean gridFull = rowCount <= 0 || (canBuy && !isEquipment && GameCanvas.shopStock[shopIndex][item - 5] <= 0);
                boolean notEnoughGold = canBuy && Actor.resources[0] < itemTable[0][item];
                // Buy limits: row 7 when hearts are 8 and counter 12 is at least 2; row 8 when
                // hearts are 8; or an owned count at the cap (inventory[2] for equipment, 5
                // otherwise).
                boolean atLimit = canBuy && ((item == 7 && Actor.inventory[0] == 8 && Actor.counters[12] >= 2) || (item == 8 && Actor.inventory[0] == 8) || count >= (isEquipment ? Actor.inventory[2] : (byte) 5));
                boolean nothingToSell = !canBuy && count <= 0;
                // Selling at the gold cap is still allowed, but the notice starts with text 154.
                boolean goldFull = !canBuy && Actor.resources[0] == Actor.resources[1];
                boolean actionBlocked = notEnoughGold || atLimit || nothingToSell || gridFull;
                String buyMsg = canBuy ? (notEnoughGold ? GameCanvas.getText(107) : (gridFull ? GameCanvas.getText(12) : (atLimit ? GameCanvas.getText(64) : GameCanvas.getText(11)))) : (nothingToSell ? GameCanvas.getText(157) : GameCanvas.getText(131));
                showMessage((goldFull ? GameCanvas.getText(154) + ". " : "") + buyMsg, actionBlocked ? 7 : (canBuy ? 5 : 6), actionBlocked ? 59 : 60);
                if (actionBlocked) {
                    GameCanvas.playSound(4, false);
                    GameCanvas.vibrate(500);
                }
            } else if ((state == 66 && GameCanvas.isKeyHeld(8)) || (state == 69 && GameCanvas.isKeyHeld(16))) {
                setState(state == 66 ? 67 : 70);
            } else if (GameCanvas.isKeyHeld(2)) {
                // When the cursor leaves the visible window, the window scrolls by one row.
                if (cursorIndex > 0) {
                    cursorIndex--;
                    if (cursorIndex < rowStart) {
                        rowStart--;
                    }
                    redrawNeeded = true;
                }
            } else if (GameCanvas.isKeyHeld(4)) {
                if (cursorIndex < rowCount - 1) {
                    cursorIndex++;
                    if (cursorIndex >= rowStart + visibleShown) {
                        rowStart++;
                    }
                    redrawNeeded = true;
                }
            } else if (GameCanvas.isKeyHeld(128)) {
                // On leaving, if the selected secondary item is used up the next one is selected;
                // then the panel closes through 26.
                if (Actor.counters[Actor.inventory[6]] < 1) {
                    Actor.nextWeapon();
                }
                setState(26);
            }
        } else if (GameCanvas.isKeyHeld(32) || GameCanvas.isKeyHeld(64) || GameCanvas.isKeyHeld(128)) {
            // With a notice up, a blocked notice only closes. A confirmation executes on bit 32 or
            // 64 and is cancelled by bit 128.
            if (messageType == 7) {
                messageTimer = 0;
            } else if (GameCanvas.isKeyHeld(32) || GameCanvas.isKeyHeld(64)) {
                byte owned = Actor.counters[itemIndices[item]];
                short tradeUnits = itemTable[1][item];
                if (canBuy) {
                    // Buying pays the price, takes one from shop stock for rows 5 to 8, then adds
                    // the row's units.
                    Actor.resources[0] -= itemTable[0][item];
                    if (!isEquipment) {
                        GameCanvas.shopStock[shopIndex][item - 5]--;
                    }
                    // Row 8 adds hearts instead and refills health to two half hearts per heart.
                    if (item == 8) {
                        Actor.inventory[0] += tradeUnits;
                        Actor.player.health = (byte) (Actor.inventory[0] << 1);
                    } else {
                        Actor.counters[itemIndices[item]] += tradeUnits;
                        if (isEquipment) {
                            if (Actor.counters[itemIndices[item]] > Actor.inventory[2]) {
                                Actor.counters[itemIndices[item]] = Actor.inventory[2];
                            }
                        } else if (Actor.counters[itemIndices[item]] > 5) {
                            Actor.counters[itemIndices[item]] = 5;
                        }
                    }
                    // Re-entering the same state rebuilds the rows, since stock may have run out,
                    // but resets the window and cursor, so both are restored afterwards.
                    int savedRowStart = rowStart;
                    int savedCursor = cursorIndex;
                    setState(state);
                    rowStart = savedRowStart;
                    cursorIndex = savedCursor;
                } else {
                    if (Actor.resources[0] < Actor.resources[1]) {
                        // Selling pays half price per trade unit, prorated when fewer units are
                        // owned. Price 20, 5 units and 3 owned give (3 × 20 >> 1) / 5 = 6 gold; 5
                        // or more owned give 10. Gold is capped at resources[1].
                        Actor.resources[0] += owned < tradeUnits ? (owned * itemTable[0][item] >> 1) / tradeUnits : itemTable[0][item] >> 1;
                        if (Actor.resources[0] > Actor.resources[1]) {
                            Actor.resources[0] = Actor.resources[1];
                        }
                    }
                    // Removes at most one trade unit's worth.
                    Actor.counters[itemIndices[item]] -= owned < tradeUnits ? owned : tradeUnits;
                }
            }
            messageType = -1;
            redrawNeeded = true;
        }
        if (GameCanvas.keyState != 0) {
            GameCanvas.keyState = 0;
        }
    }

    /** Экран поражения (257) и наезд камеры на игрока (256). */
    private static void tickEndScreen() {
        // Defeat screen: endCounter drops every second, and below 0 the final screen shows. Keys
        // are read only on frames where no second elapsed.
        if (state == 257) {
            sceneTimer += frameDelta;
            if (sceneTimer >= 1000) {
                endCounter--;
                sceneTimer = 0;
                if (endCounter < 0) {
                    setState(3);
                    return;
                }
            } else if (GameCanvas.isKeyHeld(32) || GameCanvas.isKeyHeld(64)) {
                // Retry reloads saved progress, clears the level and reloads it through closing
                // state 28.
                GameCanvas.keyState = 0;
                GameCanvas.loadProgress();
                Actor.clearLevel();
                setState(28);
                return;
            } else if (GameCanvas.isKeyHeld(128)) {
                sceneTimer = 0;
                setState(3);
                return;
            }
        } else if (state == 256) {
            // Defeat pan: linear from cameraStart to the absolute target in cameraDelta over
            // timingTable[6] ms, timed by the player's stateTime, so halfway through the camera is
            // at the midpoint. The defeat panel then opens.
            Actor.player.stateTime += frameDelta;
            short totalTime = timingTable[6];
            cameraX = cameraStartX + (cameraDeltaX - cameraStartX) * Actor.player.stateTime / totalTime;
            cameraY = cameraStartY + (cameraDeltaY - cameraStartY) * Actor.player.stateTime / totalTime;
            if (Actor.player.stateTime >= totalTime) {
                setState(22);
            }
        }
    }

    /** Сцена гибели босса (512-516). */
    private static void tickMessage() {
        // Boss defeat sequence, timed by the boss's stateTime. 512 pans the camera over
        // durationTable[5]; 513 and 514 hold animation 59 for durationTable[6] and
        // durationTable[7]; 515 plays animation 57 to its end and deactivates the boss; 516 runs
        // scripts while sceneTimer counts for condition 21.
        switch (state) {
            case 512: {
                Actor.bossActor.stateTime += frameDelta;
                short totalTime = durationTable[5];
                cameraX = cameraStartX + (cameraDeltaX - cameraStartX) * Actor.bossActor.stateTime / totalTime;
                cameraY = cameraStartY + (cameraDeltaY - cameraStartY) * Actor.bossActor.stateTime / totalTime;
                if (Actor.bossActor.stateTime >= totalTime) {
                    Actor.bossActor.stateTime = 0;
                    Actor.bossActor.setAnimation(59);
                    setState(513);
                    return;
                }
                break;
            }
            case 513:
                Actor.bossActor.stateTime += frameDelta;
                if (Actor.bossActor.stateTime >= durationTable[6]) {
                    Actor.bossActor.stateTime = 0;
                    Actor.bossActor.setAnimation(59);
                    setState(514);
                    return;
                }
                break;
            case 514:
                Actor.bossActor.stateTime += frameDelta;
                if (Actor.bossActor.stateTime >= durationTable[7]) {
                    Actor.bossActor.stateTime = 0;
                    Actor.bossActor.setAnimation(57);
                    setState(515);
                    return;
                }
                break;
            case 515:
                Actor.bossActor.stateTime += frameDelta;
                if (Actor.bossActor.isAnimationDone()) {
                    Actor.bossActor.stateTime = 0;
                    Actor.bossActor.setState(Actor.STATE_INACTIVE);
                    setState(516);
                    return;
                }
                break;
            case 516:
                runTriggers();
                sceneTimer += frameDelta;
                break;
            default:
                break;
        }
    }

    /** Финальный экран: выход по нажатию или по таймеру. */
    private void tickPause() {
        // The final screen ends on any key or after timingTable[7] ms, releasing the game.
        sceneTimer += frameDelta;
        if (GameCanvas.keyState != 0 || sceneTimer >= timingTable[7]) {
            exitToMenu();
        }
    }

    /** Экран названия этапа: авто-возврат в игру. */
    private static void tickDelay() {
        // The stage intro returns to play after timingTable[4] ms or on any action or back key. It
        // also cancels the banner.
        sceneTimer += frameDelta;
        if (sceneTimer >= timingTable[4] || GameCanvas.isKeyHeld(32) || GameCanvas.isKeyHeld(128) || GameCanvas.isKeyHeld(64)) {
            pendingTimer = -1;
            setState(0);
        }
    }

    /** Показ диалога: выезд панели, имя говорящего, листание строк. */
    private static void tickDialog() {
        // blinkTimer times the current slide phase. setState resets or mirrors it on entering each
        // dialog state.
        blinkTimer += frameDelta;
        // Back skips ahead. When the line has a speaker and the panel has finished sliding in, the
        // name slides out first (134); otherwise the panel closes at once (133). Setting
        // dialogIndex to the line count marks the dialog finished.
        if (GameCanvas.isKeyHeld(128) && state != 134 && state != 133) {
            if (dialogHasIcon && state != 129) {
                setState(134);
            } else {
                dialogIndex = dialogLineCount;
                setState(133);
            }
            GameCanvas.keyState = 0;
        }
        switch (state) {
            case 129:
                // The panel slides in proportionally: at half of durationTable[3] it shows half of
                // dialogSlide. Bits 32 or 64 (mask 96) finish the slide at once.
                barLength = dialogSlide * blinkTimer / durationTable[3];
                if (blinkTimer <= durationTable[3] && !GameCanvas.isKeyHeld(96)) {
                    break;
                }
                barLength = dialogSlide;
                setState(dialogHasIcon ? 130 : 131);
                return;
            case 130:
            case 132:
            case 134:
                if (state == 134) {
                    // 134 subtracts a per-frame share of the full name travel, while 130 and 132
                    // set the offset from elapsed time.
                    barLength -= (barMax + xOffsets[10]) * frameDelta / durationTable[4];
                } else {
                    barLength = (barMax + xOffsets[10]) * blinkTimer / durationTable[4];
                }
                if (blinkTimer <= durationTable[4] && !GameCanvas.isKeyHeld(96)) {
                    break;
                }
                // After a name slide, 130 shows the text, 132 moves to the next line or closes
                // after the last, and 134 closes.
                barLength = xOffsets[10];
                if (state == 130) {
                    setState(131);
                    return;
                }
                if (state == 132) {
                    if (advanceDialog() < dialogLineCount) {
                        startDialog(dialogLines[dialogIndex]);
                        return;
                    }
                    setState(133);
                    return;
                }
                if (state == 134) {
                    dialogIndex = dialogLineCount;
                    setState(133);
                    return;
                }
                break;
            case 131:
                // Confirm moves on only when GameCanvas.hasNextScrollPage returns true. With a
                // speaker, the name slides out first. Without one, the next line starts directly,
                // or slides its own name in when it has a speaker, and after the last line the
                // panel closes.
                if (GameCanvas.isKeyHeld(96)) {
                    if (GameCanvas.hasNextScrollPage()) {
                        if (dialogHasIcon) {
                            setState(132);
                        } else if (advanceDialog() < dialogLineCount) {
                            if (dialogIcons[dialogIndex] >= 0) {
                                setState(130);
                            } else {
                                startDialog(dialogLines[dialogIndex]);
                            }
                        } else {
                            setState(133);
                        }
                    }
                    GameCanvas.keyState = 0;
                    return;
                }
                // Holding bit 4 sets the text scroll delay to 25, and on release it goes back to
                // 50.
                if (GameCanvas.isKeyHeld(4)) {
                    GameCanvas.scrollDelay = 25;
                    return;
                }
                if (GameCanvas.scrollDelay == 25) {
                    GameCanvas.scrollDelay = 50;
                    return;
                }
                break;
            case 133:
                // The panel slides out by a per-frame share of dialogY, then play resumes.
                barLength -= dialogY * frameDelta / durationTable[3];
                if (blinkTimer <= durationTable[3] && !GameCanvas.isKeyHeld(96)) {
                    break;
                }
                barLength = dialogY;
                setState(0);
                break;
            default:
                break;
        }
    }

    /**
     * Отрисовка текущего состояния.
     *
     * @param g графический контекст
     */
    public final void render(Graphics g) {
        // Debug screen: undoes any translation and paints a fixed 555 px square with the two debug
        // strings.
        if (debugMode) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setColor(0xAA0000);
            g.setClip(0, 0, 555, 555);
            g.fillRect(0, 0, 555, 555);
            g.setColor(0xFFFF00);
            g.drawString("a: " + debugType, 10, 10, 0);
            g.drawString("b: " + debugWhere, 10, 100, 0);
            return;
        }
        // Play draws the world, then any popup, then the HUD on top.
        if (state == 0) {
            drawWorld();
            if (messageType != -1) {
                drawMenuText();
            }
            drawInventory();
            return;
        }
        // During panel animations the world stays visible behind the panel, except for the defeat
        // panel (22 and 28), which draws over the end title screen.
        if (state >= 17 && state <= 28) {
            if (state != 22 && state != 28) {
                drawWorld();
            } else {
                drawTitleBar(1);
            }
            drawMenuBox();
            return;
        }
        // Menu states redraw the background only when redrawNeeded is set, then draw their own
        // content on top every frame.
        if ((state >= 33 && state <= 43) || state == 1 || state == 2 || state == 257 || (state >= 65 && state <= 70) || state == 4) {
            if (redrawNeeded) {
                if (state == 257) {
                    drawTitleBar(1);
                } else {
                    drawWorld();
                }
                if ((state < 33 || state > 43) && state != 257) {
                    drawMenuBox();
                }
                redrawNeeded = false;
            }
            if (state == 1) {
                // While a notice is up over the grid, world and panel are redrawn every frame
                // beneath it.
                if (messageType != -1) {
                    drawWorld();
                    drawMenuBox();
                }
                drawItemGrid();
                GameCanvas.drawIconPair(GameCanvas.graphics, 5, 4);
            }
            if (state == 4) {
                drawMenuBox();
                drawEquipment();
                GameCanvas.drawIconPair(GameCanvas.graphics, GameCanvas.scrollKeyIcon, 2);
            } else if (state >= 33 && state <= 43) {
                drawMenuBox();
                if (state >= 38 && state <= 42) {
                    drawStatus();
                    GameCanvas.drawIconPair(GameCanvas.graphics, GameCanvas.scrollKeyIcon, 4);
                } else {
                    switch (state) {
                        case 34:
                            drawShop();
                            break;
                        default:
                            drawSkillList();
                            break;
                    }
                    GameCanvas.drawIconPair(GameCanvas.graphics, 5, 4);
                }
            } else if (state == 2) {
                drawMap();
                GameCanvas.drawIconPair(GameCanvas.graphics, -1, 4);
            } else if (state >= 65 && state <= 70) {
                // Sliding price pages, and pages with a popup, repaint the world every frame.
                if (messageType != -1 || state == 67 || state == 65 || state == 70 || state == 68) {
                    drawWorld();
                }
                drawMenuBox();
                drawPriceList();
                GameCanvas.drawIconPair(GameCanvas.graphics, 5, 4);
            } else if (state == 257) {
                drawMenuBox();
                drawEnding();
                GameCanvas.drawIconPair(GameCanvas.graphics, 5, 2);
            }
            if (messageType != -1) {
                drawMenuText();
                // Popups of types outside 7 to 31 draw their key hints and end the frame.
                if (messageType < 7 || messageType > 31) {
                    GameCanvas.drawIconPair(GameCanvas.graphics, 5, 4);
                    return;
                }
            }
        } else {
            // Full-screen states draw everything themselves each frame.
            if (state == 192) {
                drawHero();
                return;
            }
            if (state == 256) {
                drawEnding();
                return;
            }
            if (state >= 512 && state <= 516) {
                drawCinematic();
                return;
            }
            if (state >= 129 && state <= 134) {
                drawWorld();
                drawInventory();
                drawDialogFrame();
                return;
            }
            if (state >= 1024 && state <= 1041) {
                drawTransition();
                return;
            }
            if (state == 3) {
                drawSplash();
            }
        }
    }

    /** Рисует игровой мир: тайлы, актёров и их тени с учётом камеры. */
    private static void drawWorld() {
        // Layer order: fill, tile shapes, tiles outside the front range, shadows, front-range
        // tiles, timed events, aim ring, actors, held item. Tile passes use screen coordinates;
        // the others are wrapped in translate(-cameraX, -cameraY) pairs that must stay balanced.
        clearBackground();
        drawTileShapes();
        drawBackTiles();
        GameCanvas.graphics.translate(-cameraX, -cameraY);
        drawActorShadows();
        GameCanvas.graphics.translate(cameraX, cameraY);
        // The front tile pass is skipped when either range bound is 0.
        if (tileFirst != 0 && tileLast != 0) {
            drawFrontTiles();
        }
        GameCanvas.graphics.translate(-cameraX, -cameraY);
        drawTimedEvents();
        if (Actor.targetMode != -1) {
            drawTargetCircle();
        }
        drawActors();
        drawHeldItem();
        GameCanvas.graphics.translate(cameraX, cameraY);
    }

    /** Заливка клеток по старшему байту тайла (цвет и форма). */
    private static final void drawTileShapes() {
        // Walks the visible 24 px cells. The first cell starts at minus the camera's remainder, so
        // cameraX 50 starts at x = -2 in column 2. Indexing tileMap relies on the camera staying
        // inside the range set by setCameraBounds.
        int startX = -(cameraX % 24);
        GameCanvas.resetClip();
        int y = -(cameraY % 24);
        int row = cameraY / 24;
        while (y < GameCanvas.screenHeight) {
            int x = startX;
            int col = cameraX / 24;
            while (x < GameCanvas.screenWidth) {
                int shape;
                if ((shape = tileMap[col][row] >>> 8) != 0) {
                    GameCanvas.graphics.setColor(colors[64 + (shape & 3) - 1]);
                    if ((shape & 4) != 0) {
                        GameCanvas.graphics.fillArc(x - 9, y - 9, 36, 36, 0, 360);
                    } else if ((shape & 8) != 0) {
                        GameCanvas.graphics.fillArc(x - 12, y - 12, 48, 48, 0, 360);
                    } else {
                        GameCanvas.graphics.fillRect(x, y, 24, 24);
                    }
                }
                x += 24;
                col++;
            }
            y += 24;
            row++;
        }
    }

    /** Тайлы вне диапазона [tileFirst, tileLast] (под актёрами). */
    private static final void drawBackTiles() {
        // Same cell walk as drawTileShapes; frame 0 means no tile.
        GameCanvas.resetClip();
        int startX = -(cameraX % 24);
        int y = -(cameraY % 24);
        int row = cameraY / 24;
        while (y < GameCanvas.screenHeight) {
            int x = startX;
            int col = cameraX / 24;
            while (x < GameCanvas.screenWidth) {
                int tile;
                if ((tile = tileMap[col][row] & 0xff) != 0 && (tile < tileFirst || tile > tileLast)) {
                    mapSprite.draw(GameCanvas.graphics, x, y, tile);
                }
                x += 24;
                col++;
            }
            y += 24;
            row++;
        }
    }

    /** Тайлы диапазона [tileFirst, tileLast] (поверх теней). */
    private static final void drawFrontTiles() {
        // Drawn after the shadows, so these tiles cover them.
        GameCanvas.resetClip();
        int startX = -(cameraX % 24);
        int y = -(cameraY % 24);
        int row = cameraY / 24;
        while (y < GameCanvas.screenHeight) {
            int x = startX;
            int col = cameraX / 24;
            while (x < GameCanvas.screenWidth) {
                int tile;
                if ((tile = tileMap[col][row] & 0xff) != 0 && tile >= tileFirst && tile <= tileLast) {
                    mapSprite.draw(GameCanvas.graphics, x, y, tile);
                }
                x += 24;
                col++;
            }
            y += 24;
            row++;
        }
    }

    /**
     * Fills the screen with the theme's clear colour chosen at load.
     */
    private static final void clearBackground() {
        GameCanvas.resetClip();
        GameCanvas.graphics.setColor(clearColor);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /** Рисует предмет или подсказку над головой игрока. */
    private static final void drawHeldItem() {
        // Draws 32 px plus yOffsets[11] above the player's position. In the extended rest and late
        // jump states, text 113 replaces the icon. Held item 128 shows text 46. Items 7 to 12 use
        // key sprite frame 6, and others the HUD sprite frame chosen by group.
        int y = Actor.player.pixelY - 32 - yOffsets[11];
        if (Actor.player.state > Actor.restEnd && Actor.player.state <= Actor.restExtendEnd || Actor.player.state > Actor.jumpMid && Actor.player.state <= Actor.jumpEnd) {
            GameCanvas.drawTextById(113, Actor.player.pixelX, y - GameCanvas.fontHeight, 1);
            return;
        }
        if (Actor.heldItem != -1) {
            boolean isKey = Actor.heldItem >= 7 && Actor.heldItem <= 12;
            Sprite sprite = isKey ? sprites[10] : gunSprite;
            if (Actor.heldItem == 128) {
                GameCanvas.drawTextById(46, Actor.player.pixelX, Actor.player.pixelY - 32 - GameCanvas.fontHeight, 1);
                return;
            }
            int group = Actor.decodeItem(true, Actor.heldItem);
            int index = Actor.decodeItem(false, Actor.heldItem);
            Actor.drawFramedIcon(sprite, isKey ? 6 : Actor.groupSpriteIds[group] + index, Actor.player.pixelX, y, GameCanvas.tintColors[group][index]);
        }
    }

    /**
     * Skips the timed-event rows and markers. Each actor and pooled actor gets a shadow coloured
     * by the region type under it, or by the level theme when there is none.
     */
    private static void drawActorShadows() {
        GameCanvas.setCameraClip();
        for (int i = Actor.timedEvents.length; i < drawOrderCount; i++) {
            Actor actor;
            switch (drawOrder[i][0]) {
                case 0:
                    actor = Actor.actors[drawOrder[i][1]];
                    break;
                case 2:
                    actor = Actor.pool[drawOrder[i][1]];
                    break;
                default:
                    continue;
            }
            int shadow = actor.triggerAtPosition();
            // triggerAtPosition returning -1 gives colors[49 + currentLevel]; region type t gives
            // colors[55 + t - 1].
            GameCanvas.graphics.setColor(colors[shadow == -1 ? 49 + currentLevel : 55 + shadow - 1]);
            actor.drawShadow();
        }
    }

    /** Кольцо прицела. */
    private static void drawTargetCircle() {
        // Aim values are in 1/1024 pixel units. A filled ellipse is drawn in colors[44], then a
        // smaller one inset by aimRingWidth in colors[45], leaving a ring.
        int width = Actor.aimWidth >> 10;
        int height = Actor.aimHeight >> 10;
        int x = (Actor.cursorX >> 10) - (width >> 1);
        int y = (Actor.cursorY >> 10) - (height >> 1);
        GameCanvas.setCameraClip();
        GameCanvas.graphics.setColor(colors[44]);
        GameCanvas.graphics.fillArc(x, y, width, height, 0, 360);
        GameCanvas.graphics.setColor(colors[45]);
        GameCanvas.graphics.fillArc(x + Actor.aimRingWidth, y + Actor.aimRingWidth, width - (Actor.aimRingWidth << 1), height - (Actor.aimRingWidth << 1), 0, 360);
    }

    /** Рисует актёров в порядке сортировки по Y. */
    private static void drawActors() {
        // Rows from the end of the timed-event prefix on are sorted by y, so lower actors draw
        // over higher ones.
        for (int i = Actor.timedEvents.length; i < drawOrderCount; i++) {
            switch (drawOrder[i][0]) {
                case 0:
                    Actor.actors[drawOrder[i][1]].draw();
                    break;
                case 1:
                    Actor.markers[drawOrder[i][1]].drawIcon();
                    break;
                case 2:
                    Actor.pool[drawOrder[i][1]].drawProjectile();
                    break;
                default:
                    break;
            }
        }
    }

    /** Рисует видимые объекты с таймерами. */
    private static void drawTimedEvents() {
        // The first timedEvents.length draw-order rows index the events in y order, and events
        // with event[9] at 0 are skipped. Kinds 0 to 2 draw a bar (0 horizontal, 1 vertical, 2
        // square with two extra icons) whose colour blinks when event[10] is 1. Kinds 3 and up
        // draw one frame: 27 + kind - 3, or 31 + kind - 3 when event[10] is 1.
        for (int i = 0; i < Actor.timedEvents.length; i++) {
            int[] event;
            if ((event = Actor.timedEvents[drawOrder[i][1]])[9] != 0) {
                int x = event[2];
                int y = event[3];
                if (event[0] >= 0 && event[0] <= 2) {
                    GameCanvas.setCameraClip();
                    // The blink uses the lower half of each 32-unit cycle of tick.
                    GameCanvas.graphics.setColor(event[10] == 1 && tick % 32 < 16 ? hudColors[event[1]] : 7096649);
                    if (event[0] != 1 && event[0] != 2) {
                        GameCanvas.graphics.fillRect(x - 12, y - 4, 24, 8);
                        gunSprite.draw(GameCanvas.graphics, x, y, 25);
                    } else {
                        if (event[0] == 2) {
                            GameCanvas.graphics.fillRect(x - 12, y - 12, 24, 24);
                            gunSprite.draw(GameCanvas.graphics, x - 8, y, 26);
                            gunSprite.draw(GameCanvas.graphics, x + 8, y, 26);
                        } else {
                            GameCanvas.graphics.fillRect(x - 4, y - 12, 8, 24);
                        }
                        gunSprite.draw(GameCanvas.graphics, x, y, 26);
                    }
                } else {
                    gunSprite.draw(GameCanvas.graphics, x, y, event[0] - 3 + (event[10] == 1 ? 31 : 27));
                }
            }
        }
    }

    /** Экран загрузки уровня с индикатором прогресса. */
    private static void drawTransition() {
        // The static parts are drawn only when redrawNeeded is set; the bar is repainted every
        // frame.
        int barW = GameCanvas.screenWidth - GameCanvas.borderX2;
        int barH = GameCanvas.fontHeight;
        int barX = GameCanvas.centerX - (barW >> 1);
        int barY = GameCanvas.centerY;
        if (redrawNeeded) {
            GameCanvas.resetClip();
            GameCanvas.graphics.setColor(colors[19]);
            GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.drawPanel(menuBackdrop, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.drawScrollingTextSimple(GameCanvas.getText(75 + GameCanvas.progress[2]), GameCanvas.borderX, yOffsets[0], GameCanvas.screenWidth - GameCanvas.borderX2, GameCanvas.screenHeight, 1);
            GameCanvas.drawTextById(112, GameCanvas.centerX, GameCanvas.centerY - GameCanvas.fontHeight, 1);
            GameCanvas.resetClip();
            GameCanvas.setColorFromIndex(4);
            GameCanvas.graphics.fillRect(barX, barY, barW, barH);
            redrawNeeded = false;
        }
        GameCanvas.resetClip();
        barX++;
        barY++;
        barW -= 2;
        barH -= 2;
        GameCanvas.graphics.setColor(colors[20]);
        GameCanvas.graphics.fillRect(barX, barY, barW, barH);
        // The filled part is clipped to the completed share of 17 steps: a 198 px inner bar at
        // state 1032 fills 198 × 8 / 17 = 93 px.
        GameCanvas.graphics.setClip(barX, barY, barW * (state - 1024) / 17, barH);
        GameCanvas.graphics.setColor(colors[22]);
        GameCanvas.graphics.fillRect(barX, barY, barW, barH);
        GameCanvas.drawText(loadPercent + "%", GameCanvas.centerX, barY, 1);
    }

    /** Рамка панели меню с заголовком. */
    private static void drawMenuBox() {
        // The price list uses its sliding left edge, and other panels are centred. The height is
        // the animated scrollY.
        int x = state >= 65 && state <= 70 ? rowsX : GameCanvas.centerX - (panelWidth >> 1);
        int y = GameCanvas.centerY - (scrollY >> 1);
        GameCanvas.drawPanel(menuBackdrop, x, y, panelWidth, scrollY);
        int innerX = x + GameCanvas.borderX;
        int innerY = y + GameCanvas.borderY;
        if (state == 1 || state == 2 || state == 257 || state == 4 || state >= 33 && state <= 43 || state >= 65 && state <= 70) {
            // side is 0 on buy pages, 1 on sell pages and -1 elsewhere. Price pages and the map
            // get a highlighted title strip, and resting price pages also show the page-switch
            // arrow.
            int side = state != 66 && state != 65 && state != 67 ? (state != 69 && state != 68 && state != 70 ? -1 : 1) : 0;
            if (side != -1 || state == 2) {
                GameCanvas.graphics.setColor(colors[GameCanvas.colorIndexTable[menuBackdrop][2]]);
                GameCanvas.graphics.fillRoundRect(innerX, innerY, viewWidth, GameCanvas.fontHeight, 12, 12);
                if (state == 66 || state == 69) {
                    drawArrowHint(state == 66, innerY + (GameCanvas.fontHeight >> 1));
                }
            }
            // The title is drawn only for open states, not during open or close animations.
            GameCanvas.drawTextById(titleId, innerX + (viewWidth >> 1), innerY, 1);
        }
    }

    /** Мигающая стрелка перехода между покупкой и продажей. */
    private static final void drawArrowHint(boolean right, int centerLine) {
        // Visible while tick % 1024 exceeds 512. The right arrow shows on the buy page and the
        // left arrow on the sell page.
        int y = centerLine - (GameCanvas.fontHeight >> 1);
        if (tick % 1024 > 512) {
            if (right) {
                GameCanvas.drawText(">", GameCanvas.screenWidth - 18, y, 2);
                return;
            }
            GameCanvas.drawText("<", 18, y, 0);
        }
    }

    /** HUD: здоровье, золото, выбранное оружие и ключи. */
    private void drawInventory() {
        // Level 16 shows only text 163 instead of the HUD.
        if (isSpecialMode()) {
            GameCanvas.drawText(GameCanvas.getText(163), GameCanvas.centerX, yOffsets[10], 1);
            return;
        }
        int step = gunSprite.frameWidths[1] + xOffsets[1];
        short top = yOffsets[1];
        int x = xOffsets[0];
        int y = top;
        // A positive inventory[3] replaces the hearts with that many frame 4 icons. Otherwise
        // health shows in half hearts: health 5 with 4 hearts draws frames 1, 1, 2, 3. Both
        // layouts start a new row every four icons.
        if (Actor.inventory[3] > 0) {
            for (int i = 0; i < Actor.inventory[3]; i++) {
                if (i >= 4 && i % 4 == 0) {
                    x = xOffsets[0];
                    y += gunSprite.frameHeights[1] + yOffsets[2];
                }
                gunSprite.draw(GameCanvas.graphics, x, y, 4);
                x += step;
            }
        } else {
            int full = Actor.player.health >> 1;
            int half = Actor.player.health % 2 == 0 ? -1 : full;
            for (int i = 0; i < Actor.inventory[0]; i++) {
                if (i >= 4 && i % 4 == 0) {
                    x = xOffsets[0];
                    y += gunSprite.frameHeights[1] + yOffsets[2];
                }
                gunSprite.draw(GameCanvas.graphics, x, y, i < full ? 1 : i == half ? 2 : 3);
                x += step;
            }
        }
        // Gold is right-aligned in a four-character field.
        int goldW = GameCanvas.fontAdvance << 2;
        int goldX = GameCanvas.screenWidth - xOffsets[2] - goldW - 1;
        GameCanvas.drawText("x" + Actor.resources[0], goldX, yOffsets[4], 0);
        gunSprite.draw(GameCanvas.graphics, goldX, yOffsets[3], 5);
        // Item slots and keys appear only in play. The primary slot uses frame inventory[5] + 8
        // and the secondary slot frame inventory[6] + 8; the secondary count shows when it is not
        // negative.
        if (state == 0) {
            short slotX = xOffsets[4];
            int slotY = GameCanvas.screenHeight - yOffsets[5] - slotSize;
            int iconX = slotX + slotHalf;
            int iconY = slotY + slotHalf;
            GameCanvas.resetClip();
            if (Actor.counters[Actor.inventory[5]] != -1) {
                // With settings[0] at 1, the slot of the last chosen group (inventory[4]) is
                // highlighted.
                Actor.drawSelectedIcon(gunSprite, Actor.inventory[5] + 8, GameCanvas.settings[0] == 1 && Actor.inventory[4] >= 0 && Actor.inventory[4] <= 4, iconX, iconY,
                        Actor.inventory[5] == 0 ? 9934743 : GameCanvas.tintColors[2][Actor.inventory[5] - 1]);
            }
            if (Actor.counters[Actor.inventory[6]] != -1) {
                int secondX = iconX + (slotSize + xOffsets[5] + 1);
                GameCanvas.resetClip();
                Actor.drawSelectedIcon(gunSprite, Actor.inventory[6] - 5 + 13, GameCanvas.settings[0] == 1 && Actor.inventory[4] >= 5 && Actor.inventory[4] <= 9, secondX, iconY, GameCanvas.tintColors[3][Actor.inventory[6] - 5]);
                if (Actor.counters[Actor.inventory[6]] >= 0) {
                    GameCanvas.drawText("x" + Actor.counters[Actor.inventory[6]], secondX + slotHalf + xOffsets[6],
                            iconY + (slotSize >> 2) - (GameCanvas.fontHeight >> 1), 0);
                }
            }
            // Keys stack upward per colour, and each colour that has any keys moves the next
            // column one key width left.
            int keyX = GameCanvas.screenWidth - xOffsets[7];
            for (int i = 0; i < 6; i++) {
                if (Actor.keys[i] > 0) {
                    int keyY = GameCanvas.screenHeight - yOffsets[6];
                    for (int j = 0; j < Actor.keys[i]; j++) {
                        GameCanvas.resetClip();
                        Actor.drawSelectedIcon(sprites[10], 0, false, keyX, keyY, GameCanvas.tintColors[1][i]);
                        keyY -= yOffsets[7];
                    }
                    keyX -= sprites[10].frameWidths[0] + 4;
                }
            }
        }
        if (Actor.bossActor != null && Actor.bossActor.health > 0) {
            Actor.drawBossHealth();
        }
        // The stage banner is drawn only in play.
        if (state == 0 && pendingTimer > -1) {
            drawPendingText();
        }
    }

    private static void drawPendingText() {
        GameCanvas.drawScrollingTextSimple(GameCanvas.getText(pendingText), 0, yOffsets[9], GameCanvas.screenWidth, GameCanvas.screenHeight, 1);
    }

    /** Сетка предметов инвентаря (3 ряда по 5). */
    private static void drawItemGrid() {
        // Draws 15 cells in rows of five, with the grid title before the first row and labels 5
        // and 92 before the second and third rows.
        int x = hudX;
        int titleY = contentY;
        GameCanvas.drawTextById(147, x, titleY, 0);
        int rowY = titleY + GameCanvas.fontHeight;
        int col = 0;
        for (int i = 0; i < 15; i++) {
            if (col >= 5) {
                col = 0;
                x = hudX;
                int labelY = rowY + cellSize;
                if (i == 5 || i == 10) {
                    GameCanvas.drawTextById(i == 5 ? 5 : 92, x, labelY, 0);
                }
                rowY = labelY + GameCanvas.fontHeight;
            }
            GameCanvas.graphics.setColor(colors[cursorIndex == i ? 25 : 24]);
            GameCanvas.resetClip();
            GameCanvas.graphics.fillRect(x, rowY, cellSize, cellSize);
            // Cells 11 and 12 always count as owned. Cells 0 to 9 need a counter of at least 0,
            // and 10 to 14 a counter above 0. Unowned cells get colors[23] unless revealItems is
            // set.
            boolean owned = !(i != 11 && i != 12 && (i < 0 || i > 9 || Actor.counters[i] < 0) && (i < 10 || Actor.counters[i] <= 0));
            GameCanvas.graphics.setColor(!GameCanvas.revealItems && !owned ? colors[23] : GameCanvas.itemColors[i]);
            GameCanvas.graphics.fillRect(x + cellInset, rowY + cellInset, cellInner, cellInner);
            int innerX = x + cellInset + 0;
            int innerY = rowY + cellInset + 0;
            if (i >= 0 && i <= 9) {
                GameCanvas.resetClip();
                // Selection marks: with settings[0] at 1, a white and black double frame goes on
                // the last chosen cell. Otherwise a black frame goes on the primary item, and on
                // the secondary item when it is available.
                if (GameCanvas.settings[0] == 1) {
                    if (i == Actor.inventory[4]) {
                        GameCanvas.graphics.setColor(16777215);
                        GameCanvas.graphics.drawRect(innerX, innerY, cellInner - 1, cellInner - 1);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.drawRect(innerX + 1, innerY + 1, cellInner - 3, cellInner - 3);
                    }
                } else if (i == Actor.inventory[5]) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.drawRect(innerX + 1, innerY + 1, cellInner - 3, cellInner - 3);
                } else if (i == Actor.inventory[6] && Actor.counters[i] != -1) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.drawRect(innerX + 1, innerY + 1, cellInner - 3, cellInner - 3);
                }
            }
            if (owned) {
                int frame = i >= 10 ? itemIcons[i - 10] : 8 + i;
                gunSprite.draw(GameCanvas.graphics, x + cellHalf, rowY + cellHalf, frame);
                // Counts show for cells 5 to 9, 11 and 12, and for cells 13 and 14 only when above
                // 1.
                if (i != 10 && i >= 5 && i <= 12 || (i == 13 || i == 14) && Actor.counters[i] > 1) {
                    GameCanvas.drawText("" + Actor.counters[i], innerX + slotSize + 1, innerY - 3, 2);
                }
            }
            col++;
            x += cellSize;
        }
    }

    /** Прокручиваемый текст состояния 4. */
    private static void drawEquipment() {
        // Scrolls the text inside the content area. When drawWrappedText returns true, the panel
        // closes through 27.
        int x = contentX;
        int y = contentY;
        int width = viewWidth;
        int height = listY - GameCanvas.fontHeight - GameCanvas.borderY2;
        GameCanvas.graphics.setClip(x, y, width, height);
        if (GameCanvas.drawWrappedText(GameCanvas.lastText, x, y, width, height, GameCanvas.textScroll >> 10 | 3, 5)) {
            setState(27);
        }
    }

    /** Список пунктов меню с выделением текущего. */
    private static void drawSkillList() {
        // Entries are centred lines starting a quarter line below the content top. Page 36 fills
        // an ellipse behind the stored choice, and the cursor entry gets an ellipse outline three
        // character widths wider than its text.
        int top;
        int y = top = contentY + (GameCanvas.fontHeight >> 2);
        for (int i = 0; i < sceneItemCount; i++) {
            if (state == 36 && (GameCanvas.settings[0] == 1 && i == 1 || GameCanvas.settings[0] == 0 && i == 0)) {
                GameCanvas.resetClip();
                GameCanvas.setColorFromIndex(2);
                GameCanvas.graphics.fillArc(contentX, y, viewWidth, GameCanvas.fontHeight, 0, 360);
            }
            GameCanvas.drawTextById(sceneItems[i], GameCanvas.centerX, y, 1);
            y += GameCanvas.fontHeight;
        }
        int selectedY = top + cursorIndex * GameCanvas.fontHeight;
        int selectedW = GameCanvas.measureText(GameCanvas.getText(sceneItems[cursorIndex])) + GameCanvas.fontAdvance * 3;
        int halfW = selectedW >> 1;
        GameCanvas.resetClip();
        GameCanvas.setColorFromIndex(3);
        GameCanvas.graphics.drawArc(GameCanvas.centerX - halfW, selectedY + 1, selectedW - 1, GameCanvas.fontHeight - 1, 0, 360);
    }

    /** Текст текущего задания. */
    private static void drawShop() {
        // Objective page: the stage text from getStageTextId, clipped to the pause panel's content
        // height.
        int height = menuBottom - GameCanvas.fontHeight - GameCanvas.borderY2;
        GameCanvas.graphics.setClip(contentX, contentY, viewWidth, height);
        GameCanvas.drawScrollingTextSimple(GameCanvas.getText(getStageTextId(false, stage)), contentX, contentY, viewWidth, height, 1);
    }

    /** Возвращает идентификатор текста для этапа сюжета. */
    private static int getStageTextId(boolean intro, int value) {
        // Stage texts start at 115, so stage 3 gives 118. Stage 1 uses 145 instead once counter 10
        // is 1 (except for the intro), and stage 6 uses 146 while script 7 is active.
        switch (value) {
            case 1:
                if (!intro && Actor.counters[10] == 1) {
                    return 145;
                }
                break;
            case 6:
                if (triggered[7]) {
                    return 146;
                }
                break;
            default:
                break;
        }
        return 115 + value;
    }

    /** Прокручиваемый текст подменю 38-42. */
    private static void drawStatus() {
        // Help text. It returns to the help list when drawWrappedText returns true.
        int height = menuBottom - GameCanvas.fontHeight - GameCanvas.borderY2;
        GameCanvas.graphics.setClip(contentX, contentY, viewWidth, height);
        if (GameCanvas.drawWrappedText(GameCanvas.lastText, contentX, contentY, viewWidth, height, GameCanvas.textScroll >> 10 | 3, 5)) {
            setState(37);
        }
    }

    /** Карта уровня: стены, объекты, актёры, выходы и позиция игрока. */
    private static void drawMap() {
        // Half-scale map: each 24 px tile becomes a 12 px cell, and world positions are halved and
        // offset by the scroll.
        GameCanvas.resetClip();
        GameCanvas.setColorFromIndex(2);
        GameCanvas.graphics.drawRect(contentX - 1, contentY - 1, viewWidth + 1, shopHeight + 1);
        GameCanvas.graphics.setColor(clearColor);
        GameCanvas.graphics.fillRect(contentX, contentY, viewWidth, shopHeight);
        int right = contentX + viewWidth;
        int bottom = contentY + shopHeight;
        int firstRow = shopScrollY / 12;
        int firstCol = shopScrollX / 12;
        // Both cell passes place row r at contentY - shopScrollY % 12 + (r - firstRow) × 12. The
        // loop starts one row early, skips that row for walls, and paints ground shapes for row +
        // 1 at y + 12.
        int topLimit = contentY - 12;
        int startX = contentX - shopScrollX % 12;
        int startY = topLimit - shopScrollY % 12;
        GameCanvas.graphics.setClip(contentX, contentY, viewWidth, shopHeight);
        int[] levelColors = colorRows[currentLevel + 1];
        int wallColor = levelColors[0];
        int edgeColor = levelColors[1];
        int y = startY;
        int row = firstRow - 1;
        while (y < bottom) {
            int x = startX;
            int col = firstCol;
            while (x < right) {
                int belowY;
                if ((belowY = y + 12) > topLimit && belowY < bottom && row + 1 < mapHeight && col < mapWidth && row + 1 >= 0 && col >= 0) {
                    try {
                        int shape;
                        // Coloured ground shapes are drawn only on walkable cells.
                        if (walkable[col][row + 1] && (shape = tileMap[col][row + 1] >>> 8 & 3) != 0) {
                            GameCanvas.graphics.setClip(contentX, contentY, viewWidth, shopHeight);
                            GameCanvas.graphics.setColor(colors[64 + shape - 1]);
                            GameCanvas.graphics.fillRect(x, belowY, 12, 12);
                        }
                    } catch (Throwable ignored) {
                    }
                }
                int tile;
                byte mask;
                // Walls use the tile's mask. For quarter q the bits are 2q and 2q + 1; bit 0 of q
                // picks the right half and bit 1 the bottom half. Mask 0x08 draws the top-right
                // quarter in the edge colour.
                if (y > topLimit && row < mapHeight && col < mapWidth && row >= 0 && col >= 0 && (tile = tileMap[col][row] & 0xff) != 0
                        && (mask = tileIds[tile]) != 0) {
                    int quarter = 4;
                    while (quarter-- != 0) {
                        if ((mask & 3 << (quarter << 1)) != 0) {
                            GameCanvas.graphics.setColor((mask & 2 << (quarter << 1)) != 0 ? edgeColor : wallColor);
                            GameCanvas.graphics.fillRect(x + ((quarter & 1) != 0 ? 6 : 0), y + ((quarter & 2) != 0 ? 6 : 0), 6, 6);
                        }
                    }
                }
                x += 12;
                col++;
            }
            y += 12;
            row++;
        }
        GameCanvas.graphics.setClip(contentX, contentY, viewWidth, shopHeight);
        // Timed events show as thick crosses, styled by colorRows[13] for kinds 0 to 2 and
        // colorRows[14] for the rest. Each style row is {width, height, colour}.
        for (int i = 0; i < Actor.timedEvents.length; i++) {
            int[] event = Actor.timedEvents[drawOrder[i][1]];
            int eventY;
            int eventX;
            if ((eventY = contentY - shopScrollY + event[3] / 2) + 6 >= contentY && eventY - 6 <= bottom && (eventX = contentX - shopScrollX + event[2] / 2) + 6 >= contentX
                    && eventX - 6 <= right) {
                int kind = event[0];
                int[] style = colorRows[kind >= 0 && kind <= 2 ? 13 : 14];
                int markW = style[0];
                int markH = style[1];
                int x1 = eventX - (markW >> 1);
                int x2 = x1 + markW - 1;
                int y1 = eventY - (markH >> 1);
                int y2 = y1 + markH - 1;
                GameCanvas.graphics.setColor(style[2]);
                GameCanvas.graphics.drawLine(x1, y1, x2, y2);
                GameCanvas.graphics.drawLine(x1 + 1, y1, x2, y2 - 1);
                GameCanvas.graphics.drawLine(x1, y1 + 1, x2 - 1, y2);
                GameCanvas.graphics.drawLine(x2, y1, x1, y2);
                GameCanvas.graphics.drawLine(x1, y2 - 1, x2 - 1, y1);
                GameCanvas.graphics.drawLine(x1 + 1, y2, x2, y1 + 1);
            }
        }
        // Fog is a plain fill over every class 0 cell.
        int fogX = contentX - shopScrollX % 12;
        int fogY = contentY - shopScrollY % 12;
        GameCanvas.graphics.setColor(colors[57]);
        int cellY = fogY;
        int cellRow = firstRow;
        while (cellY < bottom) {
            int cellX = fogX;
            int cellCol = firstCol;
            while (cellX < right) {
                GameCanvas.graphics.setClip(contentX, contentY, viewWidth, shopHeight);
                if (cellRow < mapHeight && cellCol < mapWidth && cellRow >= 0 && cellCol >= 0) {
                    switch (shadeGrid[cellCol][cellRow]) {
                        case 0:
                            GameCanvas.graphics.fillRect(cellX, cellY, 12, 12);
                            break;
                        default:
                            break;
                    }
                }
                cellX += 12;
                cellCol++;
            }
            cellY += 12;
            cellRow++;
        }
        // Actors are marked only when active, inside the viewport and on a class 3 tile. Type 8 is
        // a square, outlined when it has no params. Type 9 is a filled square while its action is
        // not -1. Other types, except type 0 and type 6 with action 154, are dots styled by type.
        for (int i = 0; i < Actor.actors.length; i++) {
            Actor actor;
            int actorX;
            int actorY;
            int tileX;
            int tileY;
            if ((actor = Actor.actors[i]).state != Actor.STATE_INACTIVE && (actorX = contentX - shopScrollX + actor.pixelX / 2) + 6 >= contentX && actorX - 6 <= right
                    && (actorY = contentY - shopScrollY + actor.pixelY / 2) + 6 >= contentY && actorY - 6 <= bottom && (tileX = actor.pixelX / 24) >= 0 && tileX < mapWidth
                    && (tileY = actor.pixelY / 24) >= 0 && tileY < mapHeight && shadeGrid[tileX][tileY] == 3) {
                GameCanvas.graphics.setClip(contentX, contentY, viewWidth, shopHeight);
                switch (actor.type) {
                    case 8: {
                        int[] style = colorRows[15];
                        int markW = style[0];
                        int markH = style[1];
                        GameCanvas.graphics.setColor(colorRows[17][actor.subType]);
                        if (actor.params == null) {
                            GameCanvas.graphics.drawRect(actorX - (markW >> 1), actorY - (markH >> 1), markW - 1, markH - 1);
                            break;
                        }
                        GameCanvas.graphics.fillRect(actorX - (markW >> 1), actorY - (markH >> 1), markW, markH);
                        break;
                    }
                    case 9:
                        if (actor.action != -1) {
                            GameCanvas.graphics.setColor(colorRows[17][actor.subType]);
                            int[] style = colorRows[16];
                            int markW = style[0];
                            int markH = style[1];
                            GameCanvas.graphics.fillRect(actorX - (markW >> 1), actorY - (markH >> 1), markW, markH);
                        }
                        break;
                    default:
                        if (actor.type != 0 && (actor.type != 6 || actor.action != 154)) {
                            // Style rows: 8 for type 1, or 9 for its subtypes 4 to 6; 11 for type
                            // 7; 10 for everything else.
                            int[] style = colorRows[actor.type == 1 ? actor.subType != 4 && actor.subType != 5 && actor.subType != 6 ? 8 : 9
                                    : actor.type == 7 ? 11 : 10];
                            GameCanvas.graphics.setColor(style[2]);
                            int markW = style[0];
                            int markH = style[1];
                            GameCanvas.graphics.fillArc(actorX - (markW >> 1), actorY - (markH >> 1), markW, markH, 0, 360);
                        }
                        break;
                }
            }
        }
        // Markers use style row 12 under the same visibility rules.
        for (int i = 0; i < Actor.markers.length; i++) {
            Actor marker;
            int markerX;
            int markerY;
            int tileX;
            int tileY;
            if ((marker = Actor.markers[i]).state != Actor.STATE_INACTIVE && (markerX = contentX - shopScrollX + marker.pixelX / 2) + 6 >= contentX && markerX - 6 <= right
                    && (markerY = contentY - shopScrollY + marker.pixelY / 2) + 6 >= contentY && markerY - 6 <= bottom && (tileX = marker.pixelX / 24) >= 0 && tileX < mapWidth
                    && (tileY = marker.pixelY / 24) >= 0 && tileY < mapHeight && shadeGrid[tileX][tileY] == 3) {
                int[] style = colorRows[12];
                GameCanvas.graphics.setClip(contentX, contentY, viewWidth, shopHeight);
                GameCanvas.graphics.setColor(style[2]);
                int markW = style[0];
                int markH = style[1];
                GameCanvas.graphics.fillArc(markerX - (markW >> 1), markerY - (markH >> 1), markW, markH, 0, 360);
            }
        }
        int exitW = colorRows[0][0];
        int exitH = colorRows[0][1];
        int halfW = exitW >> 1;
        int halfH = exitH >> 1;
        // Exit arrows blink (tick % 511 below 256) for type 1 regions except arguments -1 and 9.
        // On level 16 only the exit with argument 100 shows. Argument 1 gives the direction.
        for (int i = 0; i < triggerTypes.length; i++) {
            int exitY;
            int exitX;
            if (triggerTypes[i] == 1 && triggerArgs[i][0] != -1 && triggerArgs[i][0] != 9 && (!isSpecialMode() || triggerArgs[i][0] == 100)
                    && (exitY = contentY - shopScrollY + triggerCenterY[i] / 2) + halfH >= contentY && exitY - halfH <= bottom
                    && (exitX = contentX - shopScrollX + triggerCenterX[i] / 2) + halfW >= contentX && exitX - halfW <= right && tick % 511 < 256) {
                drawExitArrow(triggerArgs[i][1], exitX, exitY, halfW, halfH);
            }
        }
        GameCanvas.graphics.setClip(contentX, contentY, viewWidth, shopHeight);
        int[] playerStyle = colorRows[7];
        GameCanvas.graphics.setColor(playerStyle[2]);
        int playerW = playerStyle[0];
        int playerH = playerStyle[1];
        // Player dot at the centre of its tile: tile × 12 + 6 at half scale.
        GameCanvas.graphics.fillArc(contentX - shopScrollX + Actor.player.tileX() * 24 / 2 + 6 - (playerW >> 1), contentY - shopScrollY + Actor.player.tileY() * 24 / 2 + 6 - (playerH >> 1), playerW,
                playerH, 0, 360);
        // The level name is written under the viewport.
        GameCanvas.drawScrollingTextSimple(GameCanvas.getText(GameCanvas.progress[2] + 75), contentX, contentY + shopHeight + yOffsets[14], viewWidth, GameCanvas.screenHeight, 1);
    }

    /** Треугольная стрелка выхода на карте (с обводкой). */
    private static final void drawExitArrow(int direction, int x, int y, int halfW, int halfH) {
        // Two passes: a full triangle in the colour of colour row 0 entry 3, then the same
        // triangle with its tip pulled in 1 px in entry 2. Direction 0 points down, 1 left, 2 up,
        // and anything else right.
        int inset = 0;
        GameCanvas.setColorFromIndex(colorRows[0][3]);
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                inset = 1;
                GameCanvas.setColorFromIndex(colorRows[0][2]);
            }
            switch (direction) {
                case 0:
                    GameCanvas.graphics.fillTriangle(x - halfH, y - halfW, x, y + halfW - inset, x + halfH, y - halfW);
                    break;
                case 1:
                    GameCanvas.graphics.fillTriangle(x + halfW, y - halfH, x - halfW + inset, y, x + halfW, y + halfH);
                    break;
                case 2:
                    GameCanvas.graphics.fillTriangle(x - halfH, y + halfW, x, y - halfW + inset, x + halfH, y + halfW);
                    break;
                default:
                    GameCanvas.graphics.fillTriangle(x - halfW, y - halfH, x + halfW - inset, y, x - halfW, y + halfH);
                    break;
            }
        }
    }

    /** Есть ли непроходимая клетка среди соседей по стороне. */
    private static final boolean isEdgeBlocked(int x, int y) {
        // Neighbours outside the map do not count as blocked.
        int left;
        if ((left = x - 1) >= 0 && !walkable[left][y]) {
            return true;
        }
        int right;
        if ((right = x + 1) < mapWidth && !walkable[right][y]) {
            return true;
        }
        int up;
        if ((up = y - 1) >= 0 && !walkable[x][up]) {
            return true;
        }
        int down;
        if ((down = y + 1) < mapHeight && !walkable[x][down]) {
            return true;
        }
        return false;
    }

    /** Есть ли непроходимая клетка среди диагональных соседей. */
    private static final boolean isCornerBlocked(int x, int y) {
        // Only diagonal neighbours inside the map are tested.
        int left;
        if ((left = x - 1) >= 0) {
            int up;
            if ((up = y - 1) >= 0 && !walkable[left][up]) {
                return true;
            }
            int down;
            if ((down = y + 1) < mapHeight && !walkable[left][down]) {
                return true;
            }
        }
        int right;
        if ((right = x + 1) < mapWidth) {
            int up;
            if ((up = y - 1) >= 0 && !walkable[right][up]) {
                return true;
            }
            int down;
            if ((down = y + 1) < mapHeight && !walkable[right][down]) {
                return true;
            }
        }
        return false;
    }

    /** Прайс-лист магазина. */
    private void drawPriceList() {
        // Draws rows rowStart to rowStart + visibleShown, each one rowStride tall, between two
        // one-pixel separators, with the gold total right-aligned below.
        GameCanvas.resetClip();
        boolean buying = state >= 65 && state <= 67;
        int end = rowStart + visibleShown;
        int x = contentX;
        int y = contentY;
        GameCanvas.resetClip();
        GameCanvas.setColorFromIndex(2);
        GameCanvas.graphics.fillRect(x, y, viewWidth, 1);
        for (int row = rowStart; row < end; row++) {
            drawPriceRow(row, buying, x, y);
            y += rowStride;
        }
        int lineY = y + listHalfPad;
        GameCanvas.resetClip();
        GameCanvas.setColorFromIndex(2);
        GameCanvas.graphics.fillRect(contentX, lineY, viewWidth, 1);
        int goldY = lineY + listHalfPad;
        int goldX = rowsRight - GameCanvas.borderX - 4 * GameCanvas.fontAdvance;
        gunSprite.drawAnchored(GameCanvas.graphics, goldX, goldY, 5);
        GameCanvas.drawText("$" + Actor.resources[0], goldX - listHalfPad, goldY + (gunSprite.frameHeights[5] >> 1) - (GameCanvas.fontHeight >> 1), 2);
    }

    private static void drawPriceRow(int row, boolean buying, int x, int y) {
        GameCanvas.resetClip();
        // The selected row gets a rounded highlight and a highlighted icon.
        if (row == cursorIndex) {
            GameCanvas.setColorFromIndex(0);
            GameCanvas.graphics.fillRoundRect(x, y + listHalfPad + listQuarterPad, viewWidth, cellSize, 6, 6);
        }
        int rowY = y + (listHalfPad + listQuarterPad);
        short frame = itemTable[2][visibleRows[row]];
        Actor.drawSelectedIcon(gunSprite, frame, row == cursorIndex, x + cellHalf, rowY + cellHalf,
                GameCanvas.tintColors[Actor.decodeItem(true, itemColorKeys[visibleRows[row]])][Actor.decodeItem(false, itemColorKeys[visibleRows[row]])]);
        // Row 8 counts hearts; other rows count their counter.
        byte owned = visibleRows[row] == 8 ? Actor.inventory[0] : Actor.counters[itemIndices[visibleRows[row]]];
        short units = itemTable[1][visibleRows[row]];
        // Sell prices are half the buy price.
        int price = itemTable[0][visibleRows[row]] >> (buying ? 0 : 1);
        // Rows 5 to 8 show the shop's stock when buying and the owned count when selling.
        if (visibleRows[row] >= 5 && visibleRows[row] <= 8) {
            GameCanvas.drawText("=" + (buying ? GameCanvas.shopStock[shopIndex][visibleRows[row] - 5] : owned),
                    x + cellHalf + (gunSprite.frameWidths[frame] >> 1) + (GameCanvas.fontAdvance >> 1), rowY + cellSize - (cellSize >> 2) - GameCanvas.fontHeight, 0);
        }
        // A partial stack sells for owned × price / units, so 3 of 5 at a sell price of 10 shows
        // 6. Unselected rows place the price listOffsetY further left.
        GameCanvas.drawText("$" + (!buying && owned < units ? owned * price / units : price),
                rowsRight - GameCanvas.borderX - listHalfPad + (row == cursorIndex ? listOffsetY : 0) - listOffsetY, rowY + cellHalf - (GameCanvas.fontHeight >> 1), 2);
    }

    /** Экран названия этапа с анимацией героя. */
    private void drawHero() {
        // Stage intro: title, hint, and the player's animation 23 at the frame for sceneTimer.
        drawTitleBar(0);
        Actor player = Actor.player;
        player.sprite.draw(GameCanvas.graphics, GameCanvas.centerX, GameCanvas.centerY, 23, player.sprite.frameAt(23, sceneTimer));
    }

    /**
     * 257 draws only the countdown inside the panel. 256 redraws the end title and the player at
     * the panned camera.
     */
    private void drawEnding() {
        if (state == 257) {
            GameCanvas.drawText("- " + endCounter + " -", GameCanvas.centerX, contentY, 1);
            return;
        }
        drawTitleBar(1);
        if (state == 256) {
            GameCanvas.graphics.translate(-cameraX, -cameraY);
            Actor.player.draw();
            GameCanvas.graphics.translate(cameraX, cameraY);
        }
    }

    /** Сцена гибели босса со вспышками. */
    private static void drawCinematic() {
        // Background is black while panning and in 514, and white at the end. In 513 it flashes
        // with a period that shrinks over time: with durationTable[6] at 1000 and stateTime 600,
        // the period is 400 and the screen is black for the first 200 of each period.
        switch (state) {
            case 512:
            case 514:
                GameCanvas.graphics.setColor(0);
                break;
            case 513: {
                int period = durationTable[6] - Actor.bossActor.stateTime;
                GameCanvas.graphics.setColor(Actor.bossActor.stateTime % period < period >> 1 ? 0 : 16777215);
                break;
            }
            case 515:
            case 516:
                GameCanvas.graphics.setColor(16777215);
                break;
            default:
                break;
        }
        GameCanvas.resetClip();
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // 516 shows only text 159, on white.
        if (state == 516) {
            GameCanvas.drawTextById(159, GameCanvas.centerX, GameCanvas.centerY - GameCanvas.fontHeight, 1);
            return;
        }
        GameCanvas.graphics.translate(-cameraX, -cameraY);
        if (state == 516) {
            Actor.bossActor.sprite.draw(GameCanvas.graphics, Actor.bossActor.pixelX, Actor.bossActor.pixelY, 0);
        } else {
            Actor.bossActor.draw();
        }
        GameCanvas.graphics.translate(cameraX, cameraY);
    }

    /**
     * Fills the screen from layout row index, then draws the matching title; index 0 adds the hint
     * in parentheses.
     */
    private static void drawTitleBar(int index) {
        int[] layout = GameCanvas.layoutRows[index];
        GameCanvas.resetClip();
        GameCanvas.fillScreen(layout[9]);
        GameCanvas.drawText(GameCanvas.getText(titleTextIds[index]), GameCanvas.centerX, layout[2], 1);
        if (index == 0) {
            int lineHeight = GameCanvas.fontHeight;
            GameCanvas.drawScrollingTextSimple("(" + GameCanvas.getText(hintTextId) + ")", 0, layout[2] + lineHeight, GameCanvas.screenWidth, GameCanvas.screenHeight, 1);
        }
    }

    /**
     * Final screen: text 45 centred vertically, with 24 px side margins.
     */
    private static void drawSplash() {
        GameCanvas.resetClip();
        GameCanvas.graphics.setColor(colors[48]);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.drawPanel(menuBackdrop, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.drawScrollingTextSimple(GameCanvas.getText(45), 24, GameCanvas.centerY - (GameCanvas.fontHeight >> 1), GameCanvas.screenWidth - 48, GameCanvas.centerY, 1);
    }

    /** Окно всплывающего сообщения, для типов 9-31 с иконкой предмета. */
    private void drawMenuText() {
        // Width is the text width plus borders, clamped between xBases[6] and xBases[7]. Text
        // wider than the maximum wraps, and the panel grows by the wrapped height.
        int width = GameCanvas.measureText(messageText) + GameCanvas.borderX2;
        int padH = GameCanvas.borderY2;
        int height;
        if (width > xBases[7]) {
            width = xBases[7];
            height = padH + GameCanvas.wrappedHeight(messageText, width - GameCanvas.borderX2);
        } else {
            if (width < xBases[6]) {
                width = xBases[6];
            }
            height = padH + GameCanvas.fontHeight;
        }
        int x = GameCanvas.centerX - (width >> 1);
        // Types 9 to 31 add room for the icon of item type - 9.
        boolean hasIcon = messageType >= 9 && messageType <= 31;
        int item = messageType - 9;
        if (hasIcon) {
            height += yOffsets[15] + spriteForItem(item).frameHeights[Hud.itemFrames[messageType - 9]];
        }
        height += 4;
        // In play the popup sits 30 px above the bottom edge; elsewhere it is centred.
        int y = state == 0 ? GameCanvas.screenHeight - 30 - height : GameCanvas.centerY - (height >> 1);
        GameCanvas.drawPanel(menuScroll, x, y, width, height);
        GameCanvas.drawScrollingTextSimple(messageText, x + GameCanvas.borderX, y + GameCanvas.borderY, width - GameCanvas.borderX2, height - GameCanvas.borderY2, 1);
        if (hasIcon) {
            Sprite sprite = spriteForItem(item);
            int frame = Hud.itemFrames[item];
            int bottom = y + height - GameCanvas.borderY;
            GameCanvas.resetClip();
            // The icon is centred above the bottom border and tinted by the decoded item code.
            Actor.drawFramedIcon(sprite, frame, GameCanvas.centerX, bottom - (sprite.frameHeights[frame] + 4 >> 1), GameCanvas.tintColors[Actor.decodeItem(true, item)][Actor.decodeItem(false, item)]);
        }
    }

    private static Sprite spriteForItem(int item) {
        // Items 7 to 12 use the key sprite in slot 10.
        if (item >= 7 && item <= 12) {
            return sprites[10];
        }
        return gunSprite;
    }

    /** Панель диалога внизу экрана. */
    private static void drawDialogFrame() {
        // Sliding states draw only the frame, with its top at screenHeight - barLength. Other
        // states draw it at dialogY, with the speaker name and, in 131, the text.
        switch (state) {
            case 129:
            case 133: {
                int top = GameCanvas.screenHeight - barLength;
                GameCanvas.resetClip();
                GameCanvas.graphics.setColor(colors[28]);
                GameCanvas.graphics.drawRect(0, top, GameCanvas.screenWidth, dialogHeight - 1);
                GameCanvas.graphics.setColor(colors[29]);
                GameCanvas.graphics.drawRect(0, top + 1, GameCanvas.screenWidth, dialogHeight - 3);
                GameCanvas.graphics.setColor(colors[28]);
                GameCanvas.graphics.drawRect(0, top + 2, GameCanvas.screenWidth, dialogHeight - 5);
                GameCanvas.graphics.setColor(colors[26]);
                GameCanvas.graphics.fillRect(0, top + 3, GameCanvas.screenWidth, dialogHeight - 6);
                return;
            }
            case 130:
            case 131:
            case 132:
            case 134: {
                GameCanvas.resetClip();
                GameCanvas.graphics.setColor(colors[28]);
                GameCanvas.graphics.drawRect(0, dialogY, GameCanvas.screenWidth - 1, dialogHeight - 1);
                GameCanvas.graphics.setColor(colors[29]);
                GameCanvas.graphics.drawRect(0, dialogY + 1, GameCanvas.screenWidth, dialogHeight - 3);
                GameCanvas.graphics.setColor(colors[28]);
                GameCanvas.graphics.drawRect(0, dialogY + 2, GameCanvas.screenWidth, dialogHeight - 5);
                GameCanvas.graphics.setColor(colors[26]);
                GameCanvas.graphics.fillRect(0, dialogY + 3, GameCanvas.screenWidth, dialogHeight - 6);
                // Name x: in 130 and 134 it is -barMax + barLength, running between hidden and
                // xOffsets[10]. 131 keeps it at xOffsets[10], and 132 moves it left by barLength.
                // Right-side speakers mirror it against the screen width.
                int nameX = state != 130 && state != 134 ? state == 131 ? xOffsets[10] : state == 132 ? xOffsets[10] - barLength : 0 : -barMax + barLength;
                if (barRight) {
                    nameX = -nameX + GameCanvas.screenWidth;
                }
                if (dialogHasIcon) {
                    // Speaker names are text 18 + speaker id.
                    GameCanvas.drawTextById(18 + dialogIcons[dialogIndex], nameX, dialogTextY, barRight ? 10 : 8);
                }
                if (state == 131) {
                    GameCanvas.graphics.setClip(xOffsets[9], dialogTextY, dialogWidth, yBases[5]);
                    GameCanvas.drawScrollingText(GameCanvas.lastText, GameCanvas.centerX - (dialogWidth >> 1), dialogTextY, dialogWidth, yBases[5], 0, 5);
                    GameCanvas.drawIconPair(GameCanvas.graphics, 1, 2);
                }
                break;
            }
            default:
                break;
        }
    }

    /** Переход на другой уровень. */
    private static void enterLevel(byte level) {
        // Spawns at an entrance of the new level: progress[3] becomes the level being left, and
        // loadLevel looks for the type 1 region whose argument equals it.
        Actor.savedPosition[0] = -1;
        Actor.savedPosition[1] = -1;
        saveLevelState(false);
        GameCanvas.progress[3] = GameCanvas.progress[2];
        GameCanvas.progress[2] = level;
        GameCanvas.saveGame(false);
        setState(1024);
    }

    /** Переход на уровень с явным указанием входа. */
    private static void enterLevelAt(byte level, byte entrance) {
        // Same as enterLevel, except that the entrance id is given instead of the level being
        // left.
        Actor.savedPosition[0] = -1;
        Actor.savedPosition[1] = -1;
        saveLevelState(false);
        GameCanvas.progress[3] = entrance;
        GameCanvas.progress[2] = level;
        GameCanvas.saveGame(false);
        setState(1024);
    }

    /** Сохраняет состояние актёров, маркеров и проходимости текущего уровня. */
    public static final void saveLevelState(boolean withPosition) {
        // With withPosition, the player's pixel position is kept for the next load of this level.
        if (withPosition) {
            Actor.savedPosition[0] = (short) Actor.player.pixelX;
            Actor.savedPosition[1] = (short) Actor.player.pixelY;
        }
        byte level = GameCanvas.progress[2];
        byte[][] states = savedMapStates[level];
        // Per actor, by type: 1 and 8 keep a copy of their params, or null. 9 keeps one byte, 1
        // when its action is -1. 2 to 7 keep, only with withPosition, byte 0 set for a negative
        // state and, for 12-entry params, byte 2 set when params[2] is -1; without withPosition
        // they get null. Type 0 and types above 9 keep whatever was stored before.
        for (int i = 0; i < Actor.actors.length; i++) {
            Actor actor;
            if ((actor = Actor.actors[i]).type != 1 && actor.type != 8) {
                if (actor.type == 9) {
                    states[i] = new byte[1];
                    states[i][0] = actor.action == -1 ? (byte) 1 : (byte) 0;
                    continue;
                }
                if (actor.type < 2 || actor.type > 7) {
                    continue;
                }
                if (withPosition) {
                    if (actor.params == null) {
                        states[i] = new byte[1];
                    } else {
                        states[i] = new byte[1 + (actor.params.length == 12 ? 2 : 0)];
                        if (states[i].length == 3) {
                            states[i][2] = actor.params == null ? (byte) 0 : actor.params[2] == -1 ? (byte) 1 : (byte) 0;
                        }
                    }
                    states[i][0] = actor.state < 0 ? (byte) 1 : (byte) 0;
                    continue;
                }
            } else if (actor.params != null) {
                states[i] = new byte[actor.params.length];
                for (int j = 0; j < states[i].length; j++) {
                    states[i][j] = (byte) actor.params[j];
                }
                continue;
            }
            states[i] = null;
        }
        // Markers store 0 when inactive and 1 otherwise.
        for (int i = 0; i < Actor.markers.length; i++) {
            savedTriggerStates[level][i] = Actor.markers[i].state == Actor.STATE_INACTIVE ? (byte) 0 : (byte) 1;
        }
        // walkable is packed 32 cells per int along each column. With a height of 40, each column
        // takes 2 ints, and cell 35 sits in int 1 at bit 3.
        int width = walkable.length;
        int height = walkable[0].length;
        savedWalkable[level] = new int[width][(height >> 5) + 1];
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                int bit = walkable[i][j] ? 1 : 0;
                savedWalkable[level][i][j >> 5] |= bit << (j & 0x1f);
            }
        }
    }

    /** Загружает таблицы таймингов и цен из ресурса "/dv". */
    private static final void loadTables() {
        // Reads big-endian shorts: 8 timings, then 3 rows of 9 item values. Each table is read
        // only while still null, and the read stops silently on an I/O error.
        InputStream resourceAsStream = instance.getClass().getResourceAsStream("/dv");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            if (timingTable == null) {
                timingTable = new short[8];
                for (int i = 0; i < timingTable.length; i++) {
                    timingTable[i] = stream.readShort();
                }
            }
            if (itemTable == null) {
                itemTable = new short[3][];
                for (int i = 0; i < itemTable.length; i++) {
                    itemTable[i] = new short[9];
                    for (int j = 0; j < itemTable[i].length; j++) {
                        itemTable[i][j] = stream.readShort();
                    }
                }
            }
            stream.close();
        } catch (IOException ignored) {
        }
    }

    /** Уровень 16 работает в особом режиме. */
    public static final boolean isSpecialMode() {
        return GameCanvas.progress[2] == 16;
    }

    /** Читает уровень из ресурса "/MAPZ" и создаёт его актёров. */
    private void loadLevel(int level) {
        // Reads /MAPZ in one forward pass. The file starts with one 4-byte offset per level; after
        // reading the entry for the level, the stream skips that many bytes from that point. Level
        // 2 reads bytes 8 to 11 and skips from byte 12.
        try {
            byte current = GameCanvas.progress[2];
            InputStream resourceAsStream = getClass().getResourceAsStream("/MAPZ");
            DataInputStream stream;
            (stream = new DataInputStream(resourceAsStream)).skipBytes(level * 4);
            stream.skipBytes(stream.readInt());
            // One skipped byte; the next byte is the theme.
            stream.readUnsignedByte();
            Actor.bossActor = null;
            // loadedMapName takes the previous tileset name before selectTileset picks the new
            // one, so loadMapSprite can tell whether it changed.
            loadedMapName = mapName;
            currentLevel = stream.readUnsignedByte();
            switch (currentLevel) {
                case 2:
                    currentLevel = 1;
                    break;
                case 3:
                    currentLevel = 0;
                    break;
                case 5:
                    currentLevel = 4;
                    break;
                default:
                    break;
            }
            // Sets mapName, stateSlot and the front tile range.
            selectTileset();
            stream.skipBytes(4);
            clearColor = colors[58 + currentLevel];
            mapWidth = stream.readUnsignedByte();
            mapHeight = stream.readUnsignedByte();
            // Wall masks per tileset frame, preceded by their count.
            tileIds = new byte[stream.readUnsignedByte()];
            for (int i = 0; i < tileIds.length; i++) {
                tileIds[i] = stream.readByte();
            }
            mapPixelWidth = mapWidth * 24;
            mapPixelHeight = mapHeight * 24;
            setCameraBounds(0, 0, mapPixelWidth, mapPixelHeight);
            mapViewMaxX = mapWidth * 12;
            mapViewMaxY = mapHeight * 12;
            tileMap = new short[mapWidth][mapHeight];
            // walkable is restored from the saved bitmask when this level was visited before;
            // otherwise it starts all false.
            if (savedWalkable[current] == null) {
                walkable = new boolean[mapWidth][mapHeight];
                shadeGrid = new byte[mapWidth][mapHeight];
            } else {
                walkable = new boolean[mapWidth][mapHeight];
                shadeGrid = new byte[mapWidth][mapHeight];
                for (int i = 0; i < mapWidth; i++) {
                    for (int j = 0; j < mapHeight; j++) {
                        walkable[i][j] = (savedWalkable[current][i][j >> 5] >>> (j & 0x1f) & 1) != 0;
                    }
                }
            }
            // Tiles are stored row by row in the file but kept as [column][row].
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    tileMap[col][row] = (short) stream.readUnsignedShort();
                }
            }
            int triggerCount;
            // Regions: a count, then per region its argument count, type, tile bounds and
            // arguments. Pixel bounds and centres are derived at 24 px per tile, so tiles 2 to 5
            // give pixels 48 to 120 and a centre of 84.
            triggerMinX = new byte[triggerCount = stream.readUnsignedByte()];
            triggerMinY = new byte[triggerCount];
            triggerMaxX = new byte[triggerCount];
            triggerMaxY = new byte[triggerCount];
            triggerPixelMinX = new short[triggerCount];
            triggerPixelMaxX = new short[triggerCount];
            triggerCenterX = new short[triggerCount];
            triggerPixelMinY = new short[triggerCount];
            triggerPixelMaxY = new short[triggerCount];
            triggerCenterY = new short[triggerCount];
            triggerDone = new boolean[triggerCount];
            triggerTypes = new byte[triggerCount];
            triggerArgs = new short[triggerCount][];
            for (int i = 0; i < triggerCount; i++) {
                int argCount = stream.readUnsignedByte();
                triggerTypes[i] = (byte) stream.readUnsignedByte();
                triggerMinX[i] = (byte) stream.readUnsignedByte();
                triggerMinY[i] = (byte) stream.readUnsignedByte();
                triggerMaxX[i] = (byte) stream.readUnsignedByte();
                triggerMaxY[i] = (byte) stream.readUnsignedByte();
                triggerPixelMinX[i] = (short) (triggerMinX[i] * 24);
                triggerPixelMaxX[i] = (short) (triggerMaxX[i] * 24);
                triggerCenterX[i] = (short) (triggerPixelMinX[i] + (triggerPixelMaxX[i] - triggerPixelMinX[i] >> 1));
                triggerPixelMinY[i] = (short) (triggerMinY[i] * 24);
                triggerPixelMaxY[i] = (short) (triggerMaxY[i] * 24);
                triggerCenterY[i] = (short) (triggerPixelMinY[i] + (triggerPixelMaxY[i] - triggerPixelMinY[i] >> 1));
                triggerArgs[i] = new short[argCount];
                for (int j = 0; j < argCount; j++) {
                    // Arguments are stored plus one, so a stored 0 reads as -1.
                    triggerArgs[i][j] = (short) (stream.readShort() - 1);
                }
                triggerDone[i] = false;
            }
            // Counts of actors, markers, timed events and items, then a skipped short.
            int actorCount = stream.readUnsignedByte();
            int markerCount = stream.readUnsignedByte();
            int eventCount = stream.readUnsignedByte();
            int itemCount = stream.readUnsignedByte();
            stream.readUnsignedShort();
            // Actor definitions: defs[i][0] is {0, type, subtype, x, y, stage tag (-1 for any)},
            // and defs[i][1] holds the params. Row 0 is the player.
            int[][][] defs = new int[actorCount + 1 + markerCount + itemCount + 16][2][];
            int[][] markerDefs = new int[actorCount + markerCount][6];
            int defCount = 0;
            int markerTotal = 0;
            short facing = 2;
            defs[0][0] = new int[6];
            defs[0][0][0] = 0;
            defs[0][0][1] = 0;
            defs[0][0][2] = 0;
            defs[0][1] = new int[12];
            defs[0][1][1] = 0;
            defs[0][1][2] = -1;
            // Without a saved position, the player starts at the centre of the type 1 region whose
            // argument matches progress[3], facing that region's second argument if it has one,
            // and the position is then saved. Facing defaults to 2, and with no matching region x
            // and y stay 0.
            if (Actor.savedPosition[0] == -1 || Actor.savedPosition[1] == -1) {
                // Стартовая позиция - центр входа, ведущего с предыдущего уровня
                int found = -1;
                int t = 0;
                while (t < triggerTypes.length) {
                    if (triggerTypes[t] != 1 || triggerArgs[t][0] != GameCanvas.progress[3]) {
                        t++;
                        continue;
                    }
                    found = t;
                    if (triggerArgs[t].length == 2) {
                        facing = triggerArgs[t][1];
                    }
                    break;
                }
                if (found != -1) {
                    defs[0][0][3] = triggerMinX[t] * 24 + ((triggerMaxX[t] - triggerMinX[t]) * 24 >> 1);
                    defs[0][0][4] = triggerMinY[t] * 24 + ((triggerMaxY[t] - triggerMinY[t]) * 24 >> 1);
                    defs[0][0][5] = -1;
                    Actor.savedPosition[0] = (short) defs[0][0][3];
                    Actor.savedPosition[1] = (short) defs[0][0][4];
                }
            } else {
                defs[0][0][3] = Actor.savedPosition[0];
                defs[0][0][4] = Actor.savedPosition[1];
                defs[0][0][5] = -1;
            }
            defCount++;
            for (int a = 0; a < actorCount; a++) {
                defs[defCount][0] = new int[6];
                defs[defCount][0][0] = 0;
                int kind = stream.readUnsignedByte() + 1;
                // File coordinates are scaled by 24/36, so 90 becomes 60.
                defs[defCount][0][3] = stream.readShort() * 24 / 36;
                defs[defCount][0][4] = stream.readShort() * 24 / 36;
                defs[defCount][0][5] = -1;
                int paramCount = stream.readUnsignedByte();
                int gridRow = -1;
                int group;
                // Kinds 1 to 7 become type 1 with subtype kind - 1. Subtypes 4 and 5 get 17
                // params; others get 16 when at least three values follow, and none otherwise.
                // Subtype 5's param 16 starts at -2 when six or more values follow, and -1
                // otherwise.
                if (kind >= 1 && kind <= 7) {
                    group = 0;
                    defs[defCount][0][1] = 1;
                    defs[defCount][0][2] = kind - 1;
                    defs[defCount][1] = defs[defCount][0][2] == 4 ? new int[17]
                            : defs[defCount][0][2] == 5 ? new int[17] : paramCount >= 3 ? new int[16] : null;
                    if (defs[defCount][0][2] == 5) {
                        defs[defCount][1][16] = paramCount >= 6 ? -2 : -1;
                    }
                } else if (kind >= 8 && kind <= 27) {
                    group = 1;
                    kind -= 8;
                    defs[defCount][0][1] = kind / 4 + 2;
                    defs[defCount][0][2] = kind % 4;
                    defs[defCount][1] = paramCount >= 3 ? new int[paramCount >= 4 ? 12 : 1] : null;
                    if (isSpecialMode()) {
                        defs[defCount][0][1] = 3;
                        defs[defCount][0][2] = 0;
                    }
                } else if (kind >= 28 && kind <= 34) {
                    group = 2;
                    defs[defCount][0][1] = 7;
                    defs[defCount][0][2] = kind - 28;
                    if (isSpecialMode()) {
                        defs[defCount][0][1] = 3;
                        defs[defCount][0][2] = 0;
                    }
                    if (defs[defCount][0][2] == 5) {
                        defs[defCount][0][2] = 6;
                    }
                    defs[defCount][1] = new int[Actor.animSpeeds[defs[defCount][0][2]]];
                } else {
                    group = -1;
                }
                int itemId = -1;
                int minDifficulty = GameCanvas.progress[1];
                int param3 = -1;
                int param4 = 0;
                int param2 = -1;
                int paramExtra = -1;
                // Values are read minus one. Value 0 is the minimum difficulty (default: the
                // current one) and value 1 the stage tag; the meaning of the rest depends on the
                // group.
                if (paramCount > 0) {
                    for (int p = 0; p < paramCount; p++) {
                        int value = stream.readUnsignedByte() - 1;
                        switch (p) {
                            case 0:
                                minDifficulty = value;
                                break;
                            case 1:
                                defs[defCount][0][5] = value;
                                break;
                            default:
                                if (group == 0) {
                                    // Type 1 subtype 5 is a shop. Value 5 picks a shopStock row
                                    // and turns its undefined (-2) entries into -1. Values 6 to 9
                                    // fill only entries still at -1, so stock set on an earlier
                                    // visit is kept.
                                    if (defs[defCount][0][2] == 5 && p >= 5) {
                                        if (p == 5) {
                                            gridRow = value;
                                            byte[] grid = GameCanvas.shopStock[value];
                                            defs[defCount][1][16] = value;
                                            for (int k = 0; k < 4; k++) {
                                                if (grid[k] == -2) {
                                                    grid[k] = -1;
                                                }
                                            }
                                            break;
                                        }
                                        byte[] grid;
                                        if (p >= 6 && p <= 9 && defs[defCount][1][16] != -1
                                                && (grid = GameCanvas.shopStock[gridRow])[p - 6] == -1) {
                                            grid[p - 6] = (byte) value;
                                        }
                                        break;
                                    }
                                    // Other type 1 actors store values 2 to 4. The other groups
                                    // read value 2 as an item code and values 3 and 4 as params.
                                    switch (p) {
                                        case 2:
                                            param2 = value;
                                            continue;
                                        case 3:
                                            param3 = value;
                                            continue;
                                        case 4:
                                            param4 = value;
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                                switch (p) {
                                    case 2:
                                        itemId = value;
                                        continue;
                                    case 3:
                                        param2 = value;
                                        continue;
                                    case 4:
                                        paramExtra = value;
                                        continue;
                                    default:
                                        continue;
                                }
                        }
                    }
                }
                // Entries whose minimum difficulty is above the current difficulty are skipped:
                // defCount does not advance, so the next entry reuses the row.
                if (minDifficulty <= GameCanvas.progress[1]) {
                    if (defs[defCount][1] != null) {
                        // An item code on the actor creates a pickup marker whose param 0 is 0,
                        // and the actor's params[0] holds the marker index; otherwise params[0] is
                        // -1.
                        if (itemId != -1) {
                            markerDefs[markerTotal][0] = 0;
                            markerDefs[markerTotal][1] = Actor.decodeItem(true, itemId);
                            markerDefs[markerTotal][2] = Actor.decodeItem(false, itemId);
                            defs[defCount][1][0] = markerTotal;
                            markerTotal++;
                        } else {
                            defs[defCount][1][0] = itemId;
                        }
                        // Arrays of 12 or more params get params 1 and 2. Type 1 also gets its own
                        // index in 12, values 3 and 4 in 13 and 14, and 15 set to 1 when value 3
                        // is -1.
                        if (defs[defCount][1].length >= 12) {
                            defs[defCount][1][1] = param2;
                            defs[defCount][1][2] = paramExtra;
                            if (group == 0) {
                                defs[defCount][1][12] = defCount;
                                defs[defCount][1][13] = param3;
                                defs[defCount][1][14] = param4;
                                defs[defCount][1][15] = param3 == -1 ? 1 : 0;
                                if (defs[defCount][0][2] == 4) {
                                    defs[defCount][1][16] = 0;
                                }
                            }
                        }
                    }
                    int owner = defCount;
                    defCount++;
                    // Type 7 records its start position in params 12 and 13, then gets helper
                    // actors defined right after it, each linked both ways. Subtypes 0 and 1 get
                    // two type 6 actors 96 px left and right; subtype 3 gets two type 5 actors;
                    // subtype 6 gets four type 5 actors stored in params 26 to 29.
                    if (group == 2) {
                        defs[owner][1][12] = defs[owner][0][3];
                        defs[owner][1][13] = defs[owner][0][4];
                        switch (defs[owner][0][2]) {
                            case 0:
                            case 1:
                                for (int k = 0; k < 2; k++) {
                                    defs[defCount][0] = new int[6];
                                    defs[defCount][0][0] = 0;
                                    defs[defCount][0][1] = 6;
                                    defs[defCount][0][2] = Actor.extraBytes[defs[owner][0][2] == 0 ? k == 0 ? 4 : 5 : k == 0 ? 6 : 7];
                                    defs[defCount][0][3] = defs[owner][0][3] + 96 * (k == 0 ? -1 : 1);
                                    defs[defCount][0][4] = defs[owner][0][4];
                                    defs[defCount][0][5] = -1;
                                    defs[defCount][1] = new int[3];
                                    defs[defCount][1][0] = -1;
                                    defs[defCount][1][1] = k == 0 ? 0 : 1;
                                    defs[defCount][1][2] = owner;
                                    defs[owner][1][14 + k] = defCount;
                                    defCount++;
                                }
                                break;
                            case 3:
                                for (int k = 0; k < 2; k++) {
                                    defs[defCount][0] = new int[6];
                                    defs[defCount][0][0] = 0;
                                    defs[defCount][0][1] = 5;
                                    defs[defCount][0][2] = 0;
                                    defs[defCount][0][3] = 0;
                                    defs[defCount][0][4] = 0;
                                    defs[defCount][0][5] = -1;
                                    defs[defCount][1] = new int[3];
                                    defs[defCount][1][0] = -1;
                                    defs[defCount][1][1] = k == 0 ? 2 : 3;
                                    defs[defCount][1][2] = owner;
                                    defs[owner][1][14 + k] = defCount;
                                    defCount++;
                                }
                                break;
                            case 5:
                            case 6:
                                defs[owner][1][14] = -1;
                                for (int k = 0; k < 4; k++) {
                                    defs[defCount][0] = new int[6];
                                    defs[defCount][0][0] = 0;
                                    defs[defCount][0][1] = 5;
                                    defs[defCount][0][2] = Actor.extraBytes[3];
                                    defs[defCount][0][3] = 0;
                                    defs[defCount][0][4] = 0;
                                    defs[defCount][0][5] = -1;
                                    defs[defCount][1] = new int[3];
                                    defs[defCount][1][0] = -1;
                                    defs[defCount][1][1] = k == 0 ? 2 : 3;
                                    defs[defCount][1][2] = owner;
                                    defs[owner][1][26 + k] = defCount;
                                    defCount++;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // Marker kinds 1 to 6 become type 8 actors with optional values, and kinds 7 to 28
            // become pickup markers for the decoded item.
            for (int a = 0; a < markerCount; a++) {
                int kind = stream.readUnsignedByte() + 1;
                int x = stream.readShort() * 24 / 36;
                int y = stream.readShort() * 24 / 36;
                if (kind >= 1 && kind <= 6) {
                    defs[defCount][0] = new int[6];
                    defs[defCount][0][3] = x;
                    defs[defCount][0][4] = y;
                    defs[defCount][0][5] = -1;
                    defs[defCount][0][0] = 0;
                    defs[defCount][0][1] = 8;
                    defs[defCount][0][2] = kind - 1;
                    int valueCount;
                    if ((valueCount = stream.readUnsignedByte()) > 0) {
                        defs[defCount][1] = new int[valueCount];
                        for (int v = 0; v < valueCount; v++) {
                            defs[defCount][1][v] = stream.readUnsignedByte() - 1;
                        }
                    } else {
                        defs[defCount][1] = null;
                    }
                    defCount++;
                } else if (kind >= 7 && kind <= 28) {
                    markerDefs[markerTotal][0] = 1;
                    kind -= 7;
                    markerDefs[markerTotal][2] = Actor.decodeItem(false, kind);
                    markerDefs[markerTotal][1] = Actor.decodeItem(true, kind);
                    markerDefs[markerTotal][3] = x;
                    markerDefs[markerTotal][4] = y;
                    markerDefs[markerTotal][5] = -1;
                    markerTotal++;
                }
            }
            // The draw list restarts here, because timed events fill its first rows.
            drawOrderCount = 0;
            Actor.tickTotal = 0;
            Actor.timedEvents = new int[eventCount][11];
            for (int e = 0; e < Actor.timedEvents.length; e++) {
                int kind = stream.readUnsignedByte();
                int x = stream.readUnsignedShort() * 24 / 36;
                int y = stream.readUnsignedShort() * 24 / 36;
                int link = -1;
                int color = 0;
                // Defaults are 2500, 5000 and 2500 ms; stored values are in units of 10 ms.
                int delay = 2500;
                int period = 5000;
                int duration = 2500;
                int valueCount = stream.readUnsignedByte();
                for (int p = 0; p < valueCount; p++) {
                    int value = stream.readUnsignedByte() - 1;
                    switch (p) {
                        case 0:
                            link = value;
                            break;
                        case 1:
                            color = value;
                            break;
                        case 2:
                            delay = value * 10;
                            break;
                        case 3:
                            period = value * 10;
                            break;
                        case 4:
                            duration = value * 10;
                            break;
                        default:
                            break;
                    }
                }
                // Kind split: kind % 5, plus 3 for kinds 15 and up; and kind / 5, minus 3 for
                // those. Kind 16 gives 4 and 0.
                Actor.setTimedEvent(e, kind % 5 + (kind >= 15 ? 3 : 0),
                        kind / 5 - (kind >= 15 ? 3 : 0), x, y, link, color, delay, period, duration);
                // Each event enters the sorted prefix of drawOrder by its y.
                insertDrawOrder(3, e, Actor.timedEvents[e][3]);
            }
            // Items: one byte split into subtype value / 3 and param value % 3, then the tile
            // coordinates.
            for (int a = 0; a < itemCount; a++) {
                int value = stream.readUnsignedByte();
                defs[defCount][0] = new int[6];
                defs[defCount][0][0] = 0;
                defs[defCount][0][1] = 9;
                defs[defCount][0][2] = value / 3;
                defs[defCount][1] = new int[1];
                defs[defCount][1][0] = value % 3;
                defs[defCount][0][3] = stream.readUnsignedByte() * 24;
                defs[defCount][0][4] = stream.readUnsignedByte() * 24;
                defs[defCount][0][5] = -1;
                defCount++;
            }
            Actor.actors = new Actor[defCount];
            boolean[] removed = new boolean[Actor.actors.length];
            for (int i = 0; i < Actor.actors.length; i++) {
                removed[i] = false;
            }
            // On a revisit, saved per-actor bytes override the definitions. Types 2 to 7 and 9 may
            // be marked removed, 12-entry params get params[2] back, and types 1 and 8 get their
            // saved params, or none.
            if (savedMapStates[current] == null) {
                savedMapStates[current] = new byte[Actor.actors.length][];
            } else {
                byte[][] states = savedMapStates[current];
                for (int i = 0; i < Actor.actors.length; i++) {
                    if (defs[i][0][1] != 1 && defs[i][0][1] != 8) {
                        if (defs[i][0][1] == 9) {
                            if (states[i] != null) {
                                removed[i] = states[i][0] == 1;
                            }
                        } else if (defs[i][0][1] >= 2 && defs[i][0][1] <= 7 && states[i] != null) {
                            removed[i] = states[i][0] == 1;
                            if (states[i].length == 3 && defs[i][1] != null && defs[i][1].length == 12
                                    && states[i].length == 3) {
                                defs[i][1][2] = states[i][2] == 1 ? -1 : 0;
                            }
                        }
                    } else if (states[i] == null) {
                        defs[i][1] = null;
                    } else {
                        defs[i][1] = new int[states[i].length];
                        for (int j = 0; j < defs[i][1].length; j++) {
                            defs[i][1][j] = states[i][j];
                        }
                    }
                }
            }
            // The player object is reused across levels and always sits at index 0.
            if (Actor.player == null) {
                Actor.player = new Actor();
            }
            Actor.actors[0] = Actor.player;
            itemActors = new Actor[itemCount];
            int itemIndex = 0;
            for (int i = 0; i < defCount; i++) {
                if (i != 0) {
                    Actor.actors[i] = new Actor();
                }
                Actor actor;
                (actor = Actor.actors[i]).init(defs[i][0][0], defs[i][0][1], defs[i][0][2], defs[i][1], defs[i][0][3], defs[i][0][4]);
                if (actor.type == 9) {
                    itemActors[itemIndex] = actor;
                    itemIndex++;
                }
                // Removed actors, and actors tagged for another stage, start inactive; type 9 uses
                // action -1 instead.
                if (removed[i] || defs[i][0][5] != -1 && defs[i][0][5] != stage) {
                    if (actor.type == 9) {
                        actor.action = -1;
                    } else {
                        actor.setState(Actor.STATE_INACTIVE);
                    }
                }
                if (i == 0) {
                    // Facing comes from the entrance region.
                    actor.facing = facing;
                }
            }
            Actor.markers = new Actor[markerTotal];
            boolean[] hidden = new boolean[Actor.markers.length];
            // Markers hidden on a previous visit stay hidden.
            if (savedTriggerStates[current] == null) {
                savedTriggerStates[current] = new byte[Actor.markers.length];
            } else {
                byte[] states = savedTriggerStates[current];
                for (int i = 0; i < Actor.markers.length; i++) {
                    hidden[i] = states[i] == 0;
                }
            }
            for (int i = 0; i < markerTotal; i++) {
                Actor.markers[i] = new Actor();
                // Markers are type 1 actors whose param 0 is 0 for items held by actors and 1 for
                // placed pickups.
                Actor.markers[i].init(1, markerDefs[i][1], markerDefs[i][2], new int[]{markerDefs[i][0]}, markerDefs[i][3], markerDefs[i][4]);
                if (hidden[i]) {
                    Actor.markers[i].setState(Actor.STATE_INACTIVE);
                }
            }
            stream.close();
        } catch (IOException ignored) {
        }
        System.gc();
    }

    /** Выбирает тайлсет и диапазон верхних тайлов по теме уровня. */
    private static final void selectTileset() {
        // Themes 0 and 3 share a tileset and tile-range slot, as do 1 and 2, and 4 and 5. Any
        // other theme keeps the previous choice.
        switch (currentLevel) {
            case 0:
                stateSlot = 0;
                mapName = "BKDS";
                break;
            case 1:
                stateSlot = 1;
                mapName = "BKDG";
                break;
            case 2:
                stateSlot = 1;
                mapName = "BKDG";
                break;
            case 3:
                stateSlot = 0;
                mapName = "BKDS";
                break;
            case 4:
                stateSlot = 2;
                mapName = "BKPL";
                break;
            case 5:
                stateSlot = 2;
                mapName = "BKPL";
                break;
            default:
                break;
        }
        tileFirst = GameCanvas.tileRanges[stateSlot][0];
        tileLast = GameCanvas.tileRanges[stateSlot][1];
    }

    /** Показ прокручиваемого текста сцены (состояние 21). */
    private static void showScrollText(int newSceneId, int textId) {
        // Opens the text panel (21) with text 196 + textId; its title becomes sceneId + 150.
        prevSceneId = sceneId;
        sceneId = newSceneId;
        sceneEndTime = sceneId + 150;
        GameCanvas.lastText = GameCanvas.getText(196 + textId);
        setState(21);
    }

    /**
     * Показывает всплывающее сообщение.
     *
     * @param text   текст сообщения
     * @param type   тип сообщения (7-31 - с задержкой, 9-31 - с иконкой предмета)
     * @param effect не используется
     */
    public static final void showMessage(String text, int type, int effect) {
        // Duration: types 7 to 31 use timingTable[2] in play and timingTable[3] elsewhere. Type 4
        // lasts one frame of the player's current animation. Other types have no timer and stay
        // until dismissed. Types 5 to 31 request a full redraw.
        messageText = text;
        messageType = type;
        menuScroll = 0;
        boolean timed;
        messageTimer = (timed = type >= 7 && type <= 31) ? timingTable[state == 0 ? 2 : 3] : type == 4 ? Actor.player.sprite.frameDurations[Actor.player.animation] : 0;
        if (timed || type == 5 || type == 6) {
            redrawNeeded = true;
        }
    }

    /** Запускает диалог по идентификатору текста. */
    public static final void startScene(int textId) {
        // The scene id seen by scripts is textId - 164, the same base used by sign and story
        // texts.
        startDialog(GameCanvas.getText(textId));
        lastScene = pendingScene;
        pendingScene = textId - 164;
    }

    private static void startDialog(String text) {
        // A new text is parsed only after the previous dialog has reached its end, so the same
        // call also shows the current line.
        if (dialogIndex >= dialogLineCount) {
            parseDialog(text);
        }
        int icon;
        dialogHasIcon = (icon = dialogIcons[dialogIndex]) >= 0;
        if (dialogHasIcon) {
            barMax = GameCanvas.measureText(GameCanvas.getText(18 + icon));
        }
        // Speakers 0 and 10 sit on the left; all others sit on the right.
        barRight = icon != 0 && icon != 10;
        // Inside a running dialog only the name slides in; otherwise the whole panel slides in
        // first.
        if (state != 132 && state != 134) {
            setState(129);
            return;
        }
        setState(130);
    }

    private static final int advanceDialog() {
        // Moves to the next line and measures its speaker name. Callers compare the returned index
        // with dialogLineCount before using the line.
        dialogHasIcon = dialogIcons[++dialogIndex] >= 0;
        if (dialogHasIcon) {
            barMax = GameCanvas.measureText(GameCanvas.getText(18 + dialogIcons[dialogIndex]));
        }
        return dialogIndex;
    }

    /** Разбивает текст диалога на строки: "<X>" задаёт говорящего, "\n" - перенос. */
    private static final void parseDialog(String text) {
        // A speaker mark is a less-than sign, a capital letter and a greater-than sign, with A as
        // speaker 0. A backslash followed by n ends a line and keeps the speaker, and a new
        // speaker mark also ends the current line. So the mark for B, then Hi, backslash n and
        // Bye, gives two lines, both speaker 1. At most 16 lines fit.
        for (int i = 0; i < 16; i++) {
            dialogIcons[i] = -1;
        }
        GameCanvas.clearArray(dialogLines);
        dialogLineCount = 0;
        dialogIndex = 0;
        StringBuffer buffer = new StringBuffer(30);
        for (int i = 0; i < text.length(); i++) {
            char ch;
            if ((ch = text.charAt(i)) == '<' && i < text.length() - 2 && text.charAt(i + 2) == '>') {
                if (buffer.length() != 0) {
                    dialogLines[dialogLineCount] = buffer.toString();
                    dialogLineCount++;
                    buffer.delete(0, buffer.length());
                }
                i++;
                dialogIcons[dialogLineCount] = text.charAt(i) - 65;
                i++;
            } else if (ch == '\\') {
                if (text.charAt(i + 1) == 'n') {
                    i++;
                    dialogLines[dialogLineCount] = buffer.toString();
                    dialogLineCount++;
                    buffer.delete(0, buffer.length());
                    dialogIcons[dialogLineCount] = dialogIcons[dialogLineCount - 1];
                }
            } else {
                buffer.append(ch);
            }
        }
        dialogLines[dialogLineCount] = buffer.toString();
        dialogLineCount++;
    }

    private static void tickCooldown() {
        // Counts the banner time down; -1 means no banner.
        if (pendingTimer > -1) {
            pendingTimer -= frameDelta;
            if (pendingTimer < 0) {
                pendingTimer = -1;
            }
        }
    }

    /** Смена этапа сюжета. */
    private static void setStage(short value) {
        // Full stage change: reloads the stage scripts with fresh activation, queues the banner,
        // plays a sound unless the stage is 0, and saves the level and progress with the player's
        // position.
        stage = value;
        loadMapScript(true);
        setSceneMenu(value);
        if (value != 0) {
            GameCanvas.playSound(9, false);
        }
        saveLevelState(true);
        GameCanvas.saveGame(false);
    }

    private static final void setSceneMenu(int value) {
        // Stages 0, 9 and 10 show no banner.
        pendingText = getStageTextId(false, value);
        pendingTimer = value != 0 && value != 9 && value != 10 ? timingTable[0] : -1;
    }

    private static final void resetCooldown() {
        // Hides the banner; 108 is the same nothing-to-show text id that tickMenu uses.
        pendingText = 108;
        pendingTimer = -1;
    }

    private static void showStageIntro(short value) {
        // The hint comes from getStageTextId with intro true, so stage 1 always gives 116 here.
        setState(192);
        GameCanvas.playSound(1, false);
        hintTextId = getStageTextId(true, value);
    }

    private Sprite loadSprite(String name, int index) {
        Image image;
        // Returns null when the image cannot be loaded.
        if ((image = loadImage(name, index)) == null) {
            return null;
        }
        return new Sprite(name, image);
    }

    private static Image loadImage(String name, int index) {
        return GameCanvas.loadImage(name);
    }

    /** Плавно переводит камеру в точку за заданное время. */
    public static final void moveCamera(int targetX, int targetY, int duration) {
        // Starts a linear pan. The target is clamped to the camera range and stored as an offset
        // from the current position, and the player's action is reset to 0. Panning from 100 to
        // 300 over 1000 ms puts the camera at 150 after 250 ms.
        cameraFollowing = false;
        Actor.player.setAction(0);
        cameraStartX = cameraX;
        cameraStartY = cameraY;
        if (targetX < cameraMinX) {
            targetX = cameraMinX;
        } else if (targetX > cameraMaxX) {
            targetX = cameraMaxX;
        }
        if (targetY < cameraMinY) {
            targetY = cameraMinY;
        } else if (targetY > cameraMaxY) {
            targetY = cameraMaxY;
        }
        cameraDeltaX = targetX - cameraStartX;
        cameraDeltaY = targetY - cameraStartY;
        cameraTimer = 0;
        cameraDuration = duration;
    }

    /** Камера следует за игроком либо выполняет плавный переход. */
    private static void updateCameraFollow() {
        if (cameraFollowing) {
            // Follow mode centres the player and clamps to the camera range.
            cameraX = Actor.player.pixelX - GameCanvas.centerX;
            if (cameraX < cameraMinX) {
                cameraX = cameraMinX;
            } else if (cameraX > cameraMaxX) {
                cameraX = cameraMaxX;
            }
            cameraY = Actor.player.pixelY - GameCanvas.centerY;
            if (cameraY < cameraMinY) {
                cameraY = cameraMinY;
                return;
            }
            if (cameraY > cameraMaxY) {
                cameraY = cameraMaxY;
                return;
            }
        } else {
            // Pan mode: the position is start + delta × timer / duration, computed before the
            // timer advances, so the first frame shows the start. When the timer reaches the
            // duration, the camera lands on the target and following resumes.
            cameraX = cameraStartX + cameraDeltaX * cameraTimer / cameraDuration;
            cameraY = cameraStartY + cameraDeltaY * cameraTimer / cameraDuration;
            cameraTimer += frameDelta;
            if (cameraTimer >= cameraDuration) {
                cameraX = cameraStartX + cameraDeltaX;
                cameraY = cameraStartY + cameraDeltaY;
                cameraFollowing = true;
                if (cameraTimer > cameraDuration) {
                    cameraTimer = 0;
                }
            }
        }
    }

    /** Задаёт границы движения камеры и видимую область. */
    public static void setCameraBounds(int minX, int minY, int maxX, int maxY) {
        // The requested area is stored as given. The working bounds then widen to include the
        // current view and are clipped to the map.
        scrollMinX = minX;
        scrollMinY = minY;
        scrollMaxX = maxX;
        scrollMaxY = maxY;
        if (minX > cameraX) {
            minX = cameraX;
        }
        if (maxX < cameraX + GameCanvas.screenWidth) {
            maxX = cameraX + GameCanvas.screenWidth;
        }
        if (minY > cameraY) {
            minY = cameraY;
        }
        if (maxY < cameraY + GameCanvas.screenHeight) {
            maxY = cameraY + GameCanvas.screenHeight;
        }
        if (minX < 0) {
            minX = 0;
        }
        if (maxX > mapPixelWidth) {
            maxX = mapPixelWidth;
        }
        if (minY < 0) {
            minY = 0;
        }
        if (maxY > mapPixelHeight) {
            maxY = mapPixelHeight;
        }
        // Right and bottom edges become the largest camera position: a 480 px map on a 240 px
        // screen gives cameraMaxX 240.
        cameraMinX = minX;
        cameraMinY = minY;
        cameraMaxX = maxX - GameCanvas.screenWidth;
        cameraMaxY = maxY - GameCanvas.screenHeight;
        // When the lower end is 0 and the map is smaller than the screen, the upper end is raised
        // to match, so the range stays non-empty.
        if (cameraMinX == 0) {
            if (cameraMaxX < cameraMinX) {
                cameraMaxX = cameraMinX;
            } else if (cameraMaxX > maxX - GameCanvas.screenWidth) {
                cameraMaxX = maxX - GameCanvas.screenWidth;
            }
        } else if (cameraMaxX == maxX - GameCanvas.screenWidth) {
            if (cameraMinX > cameraMaxX) {
                cameraMinX = cameraMaxX;
            } else if (cameraMinX < 0) {
                cameraMinX = 0;
            }
        }
        if (cameraMinY == 0) {
            if (cameraMaxY < cameraMinY) {
                cameraMaxY = cameraMinY;
            } else if (cameraMaxY > maxY - GameCanvas.screenHeight) {
                cameraMaxY = maxY - GameCanvas.screenHeight;
            }
        } else if (cameraMaxY == maxY - GameCanvas.screenHeight) {
            if (cameraMinY > cameraMaxY) {
                cameraMinY = cameraMaxY;
            } else if (cameraMinY < 0) {
                cameraMinY = 0;
            }
        }
        // View edges are 13 px inside the camera range, with 36 px plus the boss bar height
        // reserved at the top.
        viewLeft = cameraMinX + 13;
        viewTop = cameraMinY + 36 + (Actor.bossActor == null ? 0 : bossBarBottom);
        viewRight = cameraMaxX + GameCanvas.screenWidth - 13;
        viewBottom = cameraMaxY + GameCanvas.screenHeight - 13;
    }

    /** Вставляет запись в список отрисовки, сохраняя сортировку по Y. */
    private static void insertDrawOrder(int kind, int index, int sortY) {
        // Insertion by y: finds the first row with a larger y and shifts the remaining rows down
        // one, so equal y values go after existing rows. Timed events (kind 3) search from row 0;
        // all other kinds search only after the timed-event prefix.
        int slot = drawOrderCount;
        int start = kind == 3 ? 0 : Actor.timedEvents.length;
        if (drawOrderCount > start) {
            for (int i = start; i < drawOrderCount; i++) {
                if (sortY < drawOrder[i][2]) {
                    for (int j = drawOrderCount; j > i; j--) {
                        int k = 3;
                        while (--k >= 0) {
                            drawOrder[j][k] = drawOrder[j - 1][k];
                        }
                    }
                    slot = i;
                    break;
                }
            }
        }
        drawOrder[slot][0] = kind;
        drawOrder[slot][1] = index;
        drawOrder[slot][2] = sortY;
        drawOrderCount++;
    }

    /** Пересобирает список отрисовки актёров. */
    private static void buildActorOrder() {
        // Restarts after the timed-event prefix, then inserts idle visible markers, visible actors
        // and active pooled actors by y.
        drawOrderCount = Actor.timedEvents.length;
        int markerIndex = Actor.markers.length;
        while (--markerIndex >= 0) {
            Actor marker;
            if ((marker = Actor.markers[markerIndex]).state != Actor.STATE_IDLE || !marker.visible) {
                continue;
            }
            insertDrawOrder(1, markerIndex, marker.pixelY);
        }
        int actorIndex = Actor.actors.length;
        while (--actorIndex >= 0) {
            if (!Actor.actors[actorIndex].visible) {
                continue;
            }
            // Type 9 actors with action -1 sort first, using Integer.MIN_VALUE.
            if (Actor.actors[actorIndex].type == 9 && Actor.actors[actorIndex].action == -1) {
                insertDrawOrder(0, actorIndex, Integer.MIN_VALUE);
                continue;
            }
            insertDrawOrder(0, actorIndex, Actor.actors[actorIndex].pixelY);
        }
        if (Actor.pool != null) {
            int poolIndex = Actor.pool.length;
            while (--poolIndex >= 0) {
                Actor pooled;
                if ((pooled = Actor.pool[poolIndex]).state == Actor.STATE_INACTIVE) {
                    continue;
                }
                switch (pooled.type) {
                    case 2:
                        // Pooled type 2 actors sort last, using Integer.MAX_VALUE.
                        insertDrawOrder(2, poolIndex, Integer.MAX_VALUE);
                        continue;
                    default:
                        if (!pooled.visible) {
                            continue;
                        }
                        insertDrawOrder(2, poolIndex, pooled.pixelY);
                        continue;
                }
            }
        }
    }

    private static final void resetScriptTimers() {
        // Clears the timer and deactivates every stage script, leaving base script flags as they
        // were.
        for (int i = 0; i < 1; i++) {
            scriptTimers[0] = 0L;
        }
        for (int i = scriptBaseCount; i < scriptCount; i++) {
            triggered[i] = false;
        }
    }

    /** Загружает скрипты текущего этапа из ресурса "/SKME". */
    private static void loadMapScript(boolean reset) {
        // /SKME layout: header length, base script count and one stage script count per stage,
        // followed by the base block offset, the stage table offset and a table of per-stage
        // offsets. The stream ends up at the base block; pass 1 then skips ahead to the current
        // stage's block.
        scriptCode = null;
        scriptCode = new short[2][][][];
        InputStream resourceAsStream = instance.getClass().getResourceAsStream("/SKME");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            scriptHeaderLen = stream.readUnsignedByte();
            scriptBaseCount = stream.readUnsignedByte();
            stream.skipBytes(stage);
            scriptCount = scriptBaseCount + stream.readUnsignedByte();
            scriptHasZero = new boolean[scriptCount];
            stream.skipBytes(scriptHeaderLen - stage - 2);
            int baseOffset = stream.readUnsignedShort();
            int stageTableOffset = stream.readUnsignedShort();
            stream.skipBytes(stage << 1);
            int stageSkip = stream.readUnsignedShort() - stageTableOffset;
            // After the stage offset is read the stream is at headerLen + 7 + 2 × stage, so this
            // skip lands exactly on baseOffset.
            stream.skipBytes(baseOffset - (scriptHeaderLen + 7 + (stage << 1)));
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 1) {
                    stream.skipBytes(stageSkip);
                }
                for (int part = 0; part < 2; part++) {
                    if (pass == 0) {
                        scriptCode[part] = new short[scriptCount][][];
                    }
                    for (int s = pass == 0 ? 0 : scriptBaseCount; s < (pass == 0 ? scriptBaseCount : scriptCount); s++) {
                        scriptCode[part][s] = new short[stream.readUnsignedByte()][];
                        for (int step = 0; step < scriptCode[part][s].length; step++) {
                            // Each step starts with a header giving the value count in its upper
                            // bits and the width in bit 0. Header 7 gives three shorts; header 6
                            // gives three bytes.
                            int header = stream.readUnsignedByte();
                            scriptCode[part][s][step] = new short[header >> 1];
                            for (int k = 0; k < scriptCode[part][s][step].length; k++) {
                                // младший бит заголовка: значения хранятся как short, иначе как byte
                                if ((header & 1) != 0) {
                                    scriptCode[part][s][step][k] = stream.readShort();
                                } else {
                                    scriptCode[part][s][step][k] = stream.readByte();
                                }
                                // scriptHasZero is filled only while the base block is read.
                                if (pass == 0 && scriptCode[part][s][step][k] == 0) {
                                    scriptHasZero[s] = true;
                                }
                            }
                        }
                    }
                }
            }
            stream.close();
            // Activation: without reset, an existing array is kept. With reset, base scripts keep
            // their flags and every stage script becomes active. The first load activates every
            // script.
            if (!reset && triggered != null) {
                return;
            }
            if (triggered != null) {
                boolean[] oldTriggered = triggered;
                triggered = new boolean[scriptCount];
                for (int i = 0; i < scriptCount; i++) {
                    triggered[i] = i < scriptBaseCount ? oldTriggered[i] : true;
                }
                return;
            }
            triggered = new boolean[scriptCount];
            for (int i = 0; i < scriptCount; i++) {
                triggered[i] = true;
            }
        } catch (Exception ignored) {
        }
    }

    /** Проверяет условия активных скриптов и выполняет действия сработавших. */
    private static void runTriggers() {
        // Scans active scripts in order. Conditions run left to right, and opcode 0 separates
        // groups, so a script passes when any group passes in full. Scripts without a zero value
        // stop at their first failed condition. The first script that passes deactivates itself
        // and runs its actions, and the scan then ends unless an action asked to continue.
        int repeat = 0;
        scriptTick++;
        try {
            for (int i = 0; i < scriptCount; i++) {
                if (triggered[i]) {
                    boolean passed = true;
                    boolean keepChecking = scriptHasZero[i];
                    int length = scriptCode[0][i].length;
                    for (int j = 0; j < length; j++) {
                        check: {
                            short[] cond;
                            switch ((cond = scriptCode[0][i][j])[0]) {
                                // Separator: a passed group ends the check with success, and a
                                // failed group restarts testing with the next group.
                                case 0:
                                    if (passed) {
                                        j = length;
                                        break check;
                                    }
                                    passed = true;
                                    break check;
                                case 1:
                                    passed = false;
                                    break check;
                                // Opcodes that break out of the switch, here 2 and a found match
                                // in 11 or 19, reach passed = true.
                                case 2:
                                    break;
                                case 3:
                                    // Fails during the first two runTriggers calls.
                                    if (scriptTick < 3) {
                                        passed = false;
                                    }
                                    break check;
                                case 4:
                                    passed = compare(flags[cond[1]], cond[2], cond[3]);
                                    break check;
                                case 5:
                                    // Fails until tick reaches the deadline set by action 4.
                                    if (scriptTimers[cond[1]] > tick) {
                                        passed = false;
                                    }
                                    break check;
                                case 6:
                                    // Passes when the script just before this one is no longer
                                    // active.
                                    passed = !triggered[i - 1];
                                    break check;
                                case 7:
                                    passed = compare(stage, cond[1], cond[2]);
                                    break check;
                                case 8:
                                    passed = compare(GameCanvas.progress[2], cond[1], cond[2]);
                                    break check;
                                case 9:
                                    passed = Actor.player.action == 56 || Actor.player.action == 57 || Actor.player.action == 65 || Actor.player.action == 66;
                                    break check;
                                case 10:
                                    for (int k = 0; k < triggerTypes.length; k++) {
                                    }
                                    break check;
                                case 11: {
                                    passed = false;
                                    int k = 0;
                                    while (true) {
                                        if (k >= Actor.actors.length) {
                                            break check;
                                        }
                                        Actor actor;
                                        // Needs a scripted actor whose params[1] and params[2]
                                        // match and whose params[3] is 0.
                                        if ((actor = Actor.actors[k]).hasScript() && actor.params[1] == cond[1] && actor.params[2] == cond[2]
                                                && actor.params[3] == 0) {
                                            break;
                                        }
                                        k++;
                                    }
                                    break;
                                }
                                case 12:
                                    passed = lastScene == cond[1];
                                    break check;
                                case 13:
                                    passed = prevSceneId == cond[1];
                                    break check;
                                case 14:
                                    // Passes right after the player let go of item cond[1].
                                    passed = Actor.heldItem == -1 && Actor.lastHeldItem == cond[1];
                                    break check;
                                case 15:
                                    passed = false;
                                    for (int k = 0; k < Actor.actors.length; k++) {
                                        Actor actor;
                                        // Passes when any scripted actor in group cond[1] stands
                                        // inside a type 5 region whose argument is cond[2].
                                        if ((actor = Actor.actors[k]).hasScript() && actor.params[1] == cond[1]) {
                                            for (int t = 0; t < triggerTypes.length; t++) {
                                                if (triggerTypes[t] == 5 && cond[2] == triggerArgs[t][0] && actor.pixelX >= triggerPixelMinX[t]
                                                        && actor.pixelX < triggerPixelMaxX[t] && actor.pixelY >= triggerPixelMinY[t] && actor.pixelY < triggerPixelMaxY[t]) {
                                                    passed = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    break check;
                                case 16:
                                    passed = false;
                                    // Passes only when at least one actor is in group cond[1] and
                                    // all of them are inactive.
                                    for (int k = 0; k < Actor.actors.length; k++) {
                                        Actor actor;
                                        if ((actor = Actor.actors[k]).hasScript() && actor.params[1] == cond[1]) {
                                            if (actor.state != Actor.STATE_INACTIVE) {
                                                passed = false;
                                                break;
                                            }
                                            passed = true;
                                        }
                                    }
                                    break check;
                                case 17:
                                    // Counter comparison through getCounter, which fails while the
                                    // player is busy.
                                    passed = compare(getCounter(cond[1]), cond[2], cond[3]) && !Actor.isPlayerBusy();
                                    break check;
                                case 18:
                                    passed = getCounter(2) > 0;
                                    break check;
                                case 19: {
                                    passed = false;
                                    // Passes when any of counters 13 to 16 reads 1.
                                    int k = 13;
                                    while (true) {
                                        if (k > 16) {
                                            break check;
                                        }
                                        if (getCounter(k) == 1) {
                                            break;
                                        }
                                        k++;
                                    }
                                    break;
                                }
                                case 20:
                                    // True for frames right after the stage intro closed, while
                                    // previousState is still 192.
                                    passed = previousState == 192 && state != 192;
                                    break check;
                                case 21:
                                    // Waits in the last boss state until durationTable[8] ms have
                                    // passed.
                                    passed = state == 516 && sceneTimer >= durationTable[8];
                                    break check;
                                default:
                                    break check;
                            }
                            passed = true;
                        }
                        if (!passed && !keepChecking) {
                            break;
                        }
                    }
                    if (passed) {
                        // Firing deactivates the script; action 1 can re-arm it.
                        triggered[i] = false;
                        int actionCount = scriptCode[1][i].length;
                        for (int j = 0; j < actionCount; j++) {
                            short[] action;
                            // Actions 10 to 18 apply to every scripted actor whose params[1]
                            // equals action[1]. 10 sets the script mode; 11 sets mode 1 and an
                            // animation; 12 sets facing; 13 calls faceScriptTarget; 14 sets mode 2
                            // with a type 5 region centre; 15 stores a point, action[4] × 24 and a
                            // value, then sets mode 3; 16 and 17 set params 13 and 14; 18 sets a
                            // status.
                            if ((action = scriptCode[1][i][j])[0] >= 10 && action[0] <= 18) {
                                for (int k = 0; k < Actor.actors.length; k++) {
                                    Actor actor;
                                    if ((actor = Actor.actors[k]).hasScript() && actor.params[1] == action[1]) {
                                        switch (action[0]) {
                                            case 10:
                                                actor.setScriptMode(action[2]);
                                                break;
                                            case 11:
                                                actor.setScriptMode(1);
                                                actor.setDirectionalAnimation(action[2] == -1 ? actor.animation : action[2], action[3]);
                                                actor.params[5] = action[4];
                                                actor.params[6] = 0;
                                                actor.stateTime = 0;
                                                break;
                                            case 12:
                                                actor.facing = action[2];
                                                break;
                                            case 13:
                                                actor.faceScriptTarget(action[2]);
                                                break;
                                            case 14: {
                                                actor.setScriptMode(2);
                                                int t = 0;
                                                while (true) {
                                                    if (t >= triggerTypes.length) {
                                                        break;
                                                    }
                                                    if (triggerTypes[t] == 5 && action[2] == triggerArgs[t][0]) {
                                                        actor.params[7] = triggerCenterX[t];
                                                        actor.params[8] = triggerCenterY[t];
                                                        actor.params[9] = action[3];
                                                        break;
                                                    }
                                                    t++;
                                                }
                                                break;
                                            }
                                            case 15:
                                                actor.params[7] = action[2];
                                                actor.params[8] = action[3];
                                                actor.params[9] = action[4] * 24;
                                                actor.params[10] = action[5];
                                                actor.setScriptMode(3);
                                                break;
                                            case 16:
                                                actor.params[13] = action[2];
                                                actor.params[15] = 0;
                                                break;
                                            case 17:
                                                actor.params[14] = action[2];
                                                break;
                                            case 18:
                                                actor.setStatus(action[2]);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            } else {
                                switch (action[0]) {
                                    case 1:
                                        // Other actions: 1 re-arms the script, 2 lets the scan go
                                        // on, 3 sets a flag, 4 sets the timer to tick + action[2],
                                        // 5 changes stage without reloading scripts, 6 and 7 start
                                        // a scene, 8 opens scroll text, 9 and 23 change level, 19
                                        // gives an item, 20 switches timed events, 21 changes
                                        // stage fully, 22 shows the stage intro.
                                        triggered[i] = true;
                                        break;
                                    case 2:
                                        repeat = 1;
                                        break;
                                    case 3:
                                        // Values are cast to byte, so only -128 to 127 are kept.
                                        flags[action[1]] = (byte) action[2];
                                        break;
                                    case 4:
                                        scriptTimers[action[1]] = tick + action[2];
                                        break;
                                    case 5:
                                        stage = action[1];
                                        // Stage scripts are deactivated, but the script code stays
                                        // that of the old stage.
                                        resetScriptTimers();
                                        break;
                                    case 6:
                                        startScene(164 + action[1]);
                                        break;
                                    case 7:
                                        startScene(164 + action[1]);
                                        for (int k = 0; k < Actor.actors.length; k++) {
                                            Actor actor;
                                            if ((actor = Actor.actors[k]).hasScript() && actor.params[1] == action[2]) {
                                                actor.setAction(0);
                                            }
                                        }
                                        break;
                                    case 8:
                                        showScrollText(action[1], action[2]);
                                        break;
                                    case 9:
                                        enterLevel((byte) action[1]);
                                        break;
                                    case 19: {
                                        short item = action[1];
                                        // Gives the item, holds it up, and starts player action
                                        // 69.
                                        Actor.applyPickup(Actor.decodeItem(true, item), Actor.decodeItem(false, item));
                                        Actor.setHeldItem(item);
                                        Actor.player.setAction(69);
                                        break;
                                    }
                                    case 20:
                                        for (int k = 0; k < Actor.timedEvents.length; k++) {
                                            if (Actor.timedEvents[k][4] == action[1]) {
                                                // Switches linked events; turning one on (1) also
                                                // restarts its event[8].
                                                Actor.timedEvents[k][10] = action[2];
                                                if (Actor.timedEvents[k][10] == 1) {
                                                    Actor.timedEvents[k][8] = 0;
                                                }
                                            }
                                        }
                                        break;
                                    case 21:
                                        setStage(action[1]);
                                        break;
                                    case 22:
                                        showStageIntro(action[1]);
                                        break;
                                    case 23:
                                        enterLevelAt((byte) action[1], (byte) action[2]);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // Only one script fires per frame unless action 2 ran; repeat is cleared
                        // before the scan continues.
                        if (repeat == 0) {
                            return;
                        }
                        repeat = 0;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** Сравнение по коду оператора: 0 ==, 1 !=, 2 >, 3 <, 4 >=, иначе <=. */
    private static boolean compare(int left, int operator, int right) {
        switch (operator) {
            case 0:
                return left == right;
            case 1:
                return left != right;
            case 2:
                return left > right;
            case 3:
                return left < right;
            case 4:
                return left >= right;
            default:
                return left <= right;
        }
    }

    /** Значение игрового счётчика по номеру из скрипта; -1 для неизвестного номера. */
    private static int getCounter(int index) {
        // Counter map: 0 is gold, 6 hearts, 1 to 5 counters 10, 11, 13, 14 and 12, and 7 to 12
        // keys. 13 to 16 read counters 1 to 4 plus one, and 17 to 21 counters 5 to 9 plus one, so
        // an unavailable -1 reads as 0; index 15 reads counters[3] + 1.
        if (index >= 0 && index <= 6) {
            switch (index) {
                case 0:
                    return Actor.resources[0];
                case 6:
                    return Actor.inventory[0];
                default:
                    return Actor.counters[index == 1 ? 10 : index == 2 ? 11 : index == 3 ? 13 : index == 4 ? 14 : 12];
            }
        }
        if (index >= 7 && index <= 12) {
            return Actor.keys[index - 7];
        }
        if (index >= 13 && index <= 16) {
            return Actor.counters[1 + index - 13] + 1;
        }
        if (index >= 17 && index <= 21) {
            return Actor.counters[5 + index - 17] + 1;
        }
        return -1;
    }

    /** Освобождает ресурсы игры и возвращается в главное меню. */
    private void exitToMenu() {
        // Releases everything before switching the canvas to state 32; this object is not used
        // afterwards.
        releaseAll();
        engine.setState(32);
    }

    private static void releaseAll() {
        // Drops every static table and sprite, then GameCanvas and Actor data, then the singleton,
        // and requests a collection. create must run again before any other call.
        releaseSprites();
        releaseTables();
        releasePalettes();
        releaseMap();
        releaseTriggers();
        releaseScripts();
        releaseBuffers();
        GameCanvas.freeResources();
        Actor.clearAll();
        instance = null;
        System.gc();
    }

    private static void releaseSprites() {
        mapImage = null;
        GameCanvas.clearArray(sprites);
        sprites = null;
        arrowSprite = null;
        gunSprite = null;
        mapSprite = null;
    }

    private static void releaseMap() {
        // Also drops the per-level save slots, so the next create starts with no visited levels.
        GameCanvas.clearArray(tileMap);
        tileMap = null;
        GameCanvas.clearArray(shadeGrid);
        shadeGrid = null;
        GameCanvas.clearArray(savedMapStates);
        savedMapStates = null;
        GameCanvas.clearArray(savedTriggerStates);
        savedTriggerStates = null;
        GameCanvas.clearArray(savedWalkable);
        savedWalkable = null;
        walkable = null;
        tileIds = null;
    }

    private static void releaseTriggers() {
        triggerTypes = null;
        triggerMinX = null;
        triggerMinY = null;
        triggerMaxX = null;
        triggerMaxY = null;
        triggerPixelMinX = null;
        triggerPixelMaxX = null;
        triggerCenterX = null;
        triggerPixelMinY = null;
        triggerPixelMaxY = null;
        triggerCenterY = null;
        triggerDone = null;
        GameCanvas.clearArray(triggerArgs);
        triggerArgs = null;
    }

    private static void releaseScripts() {
        // flags is nulled here, so the next create allocates it again.
        flags = null;
        scriptTimers = null;
        scriptHasZero = null;
        scriptCode = null;
        triggered = null;
    }

    private static void releaseTables() {
        timingTable = null;
        GameCanvas.clearArray(itemTable);
        itemTable = null;
    }

    private static void releasePalettes() {
        colors = null;
        durationTable = null;
        xBases = null;
        yBases = null;
        hSizes = null;
        xOffsets = null;
        yOffsets = null;
        colorRows = null;
    }

    private static void releaseBuffers() {
        drawOrder = null;
        sceneItems = null;
        visibleRows = null;
        dialogIcons = null;
        dialogLines = null;
    }
}
