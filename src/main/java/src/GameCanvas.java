/*
 * Drives a MIDP game from one canvas: the constructor reads the app properties, loads the bitmap
 * font, stored settings and language strings, then opens a first-run language or sound prompt
 * before the logo, menu and game states that setState switches between. A background thread
 * started in showNotify measures each frame's delta, updates the active GameCore, services queued
 * sound requests in updateFrame and hands the frame to paint through the frameReady flag, which
 * paint clears after drawing. Key and pointer events are folded into the static keyState bit mask
 * that scenes poll through isKeyHeld and consumeKey. Static helpers shared with the rest of the
 * game draw and wrap bitmap-font text with a typewriter reveal, read and write record-store saves,
 * load layout and colour tables from the "/av" resource, and supply integer sine, direction and
 * random functions. The static graphics field is set only while paint runs, so the drawing helpers
 * work only from inside a paint call.
 */
package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

// ============================================================
//  MAIN GAME CANVAS
// ============================================================

public final class GameCanvas extends Canvas implements Runnable, CommandListener, Layouts, Hud, GameConstants, Listener, Renderable {

    // ---- Public state ----
    public static StringBuffer logBuffer;
    /**
     * Graphics of the paint call in progress; paint sets it on entry and nulls it on exit, and the
     * static drawing helpers draw through it.
     */
    public static Graphics graphics;
    /**
     * The live canvas, set during construction and cleared by stop and shutdown; static helpers
     * such as vibrate reach the MIDlet through it.
     */
    public static GameCanvas instance;

    public final MainMIDlet midlet;
    public GameCore currentScene;
    public MenuScreen menuScene;

    /**
     * Time the current timed state began: the loading-text state waits one second from it and the
     * logo state waits logoDuration.
     */
    private long stateStartTime;
    private long lastFrameTime;
    /**
     * Milliseconds between the last two updates of the game thread; it also sets the sleep length
     * at the end of each loop pass.
     */
    public static int frameDelta = 1;

    /**
     * Set by pause; while set, paint shows only the paused message, the scene is not updated and
     * the next key press resumes through showNotify.
     */
    public boolean paused;
    public boolean quitting;
    /**
     * Handshake between run and paint: run builds a frame only while it is false and then sets it,
     * paint draws only while it is true and then clears it, so each update gets one paint.
     */
    private boolean frameReady;
    
    private Image logoImage;
    public static Image spriteSheet;

    /**
     * Border and corner sizes copied from borderRows[1] by loadBorders; the "2" variants hold the
     * doubled values.
     */
    public static int borderX, borderY, borderX2, borderY2;
	public static int cornerW, cornerH, cornerW2, cornerH2;

    // ---- State flags ----
    public int state;
    /**
     * Highlighted row of the language and sound prompts; the language prompt wraps it over 0..5
     * and the sound prompt toggles it between 0 and 1.
     */
    public static int menuIndex = 0;
    public Thread thread = null;

    // ---- Game data tables ----
    public static int[] colors;
    public static int[] paletteB;
    public static int[] shortTableC;
    public static short[] durationTable;
    public static byte[] byteTable;
    public static short[] xBases;
    public static short[] yBases;
    public static short[] hSizes;
    public static short[] xOffsets;
    public static short[] yOffsets;
    public static byte[][] tileRanges;
    public static byte[][] colorIndexTable;
    public static byte[][] byteRowsM;
    public static short[][] shortGridN;
    public static int[][] layoutRows;
    public static short[][] borderRows;
    public static int[][] tintColors;
    public static int[][] colorRows;
    public static int[] itemColors;
    public static int menuStyle;
    private boolean dataLoaded = false;

    /**
     * Bit mask of held inputs built by keyPressed and cleared by keyReleased; the soft-key masks
     * 64 and 128 replace the whole mask while other keys are ORed in.
     */
    public static int keyState;

    // ---- Settings ----
    public static String version;
    /**
     * Language index from the "default-lang" app property, -1 when absent or unparseable; a
     * negative value makes the first run open the language prompt.
     */
    public static byte defaultLang = -1;
    public static int logoDuration = 3500;
    public static String logoName = "LOGO";
    public static int controlScheme = 0;

    public static int width, height, halfWidth, halfHeight;
	public static int screenWidth, screenHeight;
	public static int centerX, centerY, quarterWidth;

    public static boolean soundEnabled = true;
    /** Shows every item of the inventory grid in its colour, owned or not. */
    public static boolean revealItems;

    /**
     * Setting quitting ends the game thread's loop at its next check.
     */
    public final void stop() {
        quitting = true;
        instance = null;
    }

    /**
     * Persistent settings stored as record 0: index 1 switches sound, 2 vibration, 3 holds the
     * language, and 7 stays 1 until the first-run sound prompt is answered. loadSettings may
     * replace the whole array with a stored one.
     */
    public static byte[] settings = new byte[9];
    /**
     * Progress bytes; index 0 chooses the save slot, so progress[0] = 0 saves to record store
     * "gamerec1".
     */
    public static byte[] progress = new byte[5];
    public static byte[][] shopStock = new byte[4][4];

    // ---- Translation strings ----
    private static int stringCount;
    private static int stringOffsetCount;
    private static int[] stringOffsets;
    public static String[] strings;
    /**
     * Index of the one string fetched on demand by getText and cached in cachedTranslation;
     * loadLanguage resets it to -1 so a text from the previous language is not returned.
     */
    private static int cachedTranslationId;
    private static String cachedTranslation;

    // ---- Sine table ----
    private static final int[] sinTable;
    /**
     * State of the linear congruential generator in randomInt, seeded from the clock in initGame.
     */
    private static long randomSeed;

    public static int fontAdvance;
    public static int fontHeight;
    public static int lineSpacing;

    private static String wrapSource;
    /**
     * Lines produced by wrapText for the current text, with room for 164 lines.
     */
    private static String[] wrappedLines;
    private static StringBuffer lineBuffer;
    private static StringBuffer wordBuffer;
    private static int lineCount;
    /**
     * Page of the wrapped text being shown; a page holds wrapWidth / lineHeight lines.
     */
    private static int pageIndex;
    private static int wrapWidth;
    private static int maxWidth;
    private static int lineHeight;

    private static int charSpacing;
    public static int scrollDelay;
    private static int scrollTimer;
    /**
     * Index of the last revealed character on the current page during the typewriter reveal, -1
     * when text is drawn without reveal.
     */
    private static int scrollPos;
    private static int scrollLimit;
    private static boolean scrolling;

    private static int fontCount;
    private static short[] glyphX;
    private static short[] glyphY;
    private static byte[] glyphAdvance;
    private static byte[] glyphHeight;
    private static Image fontImage;

    public static String lastText;

    public static boolean scrollPaused;
    public static int textScroll;
    public static int scrollKeyIcon;

    /**
     * One shared player; starting a new sound closes and reuses it, so only one sound plays at a
     * time.
     */
    private static SoundPlayer[] soundPlayers = new SoundPlayer[1];
    private static long soundStartTime = -1L;
    /**
     * Sound requested by playSound and waiting for updateFrame on the game thread, -1 when none.
     */
    private static int pendingSound = -1;
    /**
     * Sound to stop at the next updateFrame, -1 when none; it is handled before any pending start.
     */
    private static int pendingStop = -1;
    private static int currentSoundId = 0;
    private static int lastSound;
    /**
     * Id of the sound currently playing, -1 when stopped.
     */
    private static int playingSound = -1;
    private static boolean loopSound;

    /**
     * When imageData is set, loadImage takes images from these parallel name and byte arrays
     * instead of the jar.
     */
    private static String[] imageNames;
    private static byte[][] imageData;
    /**
     * Result buffer of computeVector, reused on every call; callers must copy the two values
     * before calling again.
     */
    private static final int[] vectorOut = new int[2];

    /**
     * Order matters: the screen size is stored before initGame loads the font and settings, and
     * the first-run branch reads settings[7] after initGame may have replaced the settings array
     * with a stored one.
     */
    public GameCanvas(MainMIDlet app) {
        setFullScreenMode(true);
        this.midlet = app;

        try {
            // Each property read has its own try block so a missing or malformed value leaves the
            // default; a non-numeric default-lang falls back to -1.
            if (midlet.getAppProperty("MIDlet-Version") != null) {
                version = midlet.getAppProperty("MIDlet-Version");
            }
        } catch (Exception ex) {
        }

        try {
            if (midlet.getAppProperty("default-lang") != null) {
                defaultLang = (byte) Integer.parseInt(midlet.getAppProperty("default-lang"));
            }
        } catch (Exception ex) {
            defaultLang = -1;
        }

        sizeChanged(getWidth(), getHeight());
        // Presets the first-run flag; it survives only if loadSettings finds no stored record, or
        // the stored record still has it set.
        settings[7] = 1;
        settings[3] = defaultLang;
        // Loads the font, sprites, stored settings and language strings, so settings[3] afterwards
        // is the stored language when one exists.
        initGame(this);
        instance = this;
        
        if (spriteSheet == null) spriteSheet = loadImage("CMND");

        // First run: settings return to defaults with sound and vibration on, and the language
        // comes from the app property, or 0 when none.
        if (settings[7] == 1) {
            menuIndex = 0;
            settings[0] = 0;
            settings[1] = 1;
            settings[2] = 1;
            if (defaultLang < 0) {
                settings[3] = 0;
            } else {
                settings[3] = defaultLang;
            }

            settings[4] = 0;
            settings[5] = 0;
            settings[6] = 0;
            settings[6] = 0;
            settings[8] = 0;

            // Without a default language the user picks one first (state 66); otherwise the sound
            // prompt (state 65) comes directly.
            if (defaultLang < 0) {
                setState(66);
            } else {
                setState(65);
            }
        } else {
            setState(65);
        }
    }

    /**
     * Frees the sound player and saves settings before asking the MIDlet to destroy itself;
     * quitting ends the game thread's loop.
     */
    public final void shutdown() {
        stopAllSounds();
        saveSettings();
        instance = null;
        quitting = true;
        midlet.destroyApp(false);
    }

    public final void commandAction(Command c, Displayable d) {
    }

    /**
     * Derives centre and quarter values from the new size; a 240 x 320 screen gives centerX 120,
     * centerY 160 and quarterWidth 60. Tables loaded by loadGameData are scaled once and do not
     * follow later size changes.
     */
    public final void sizeChanged(int newWidth, int newHeight) {
        GameCanvas.width = newWidth;
        screenWidth = newWidth;
        GameCanvas.height = newHeight;
        screenHeight = newHeight;
        centerX = halfWidth = GameCanvas.width >> 1;
        centerY = halfHeight = GameCanvas.height >> 1;
        quarterWidth = GameCanvas.width >> 2;
    }

    /**
     * Called when the canvas becomes visible and also by keyPressed when resuming from pause.
     */
    public final void showNotify() {
        try {
            // Waits, then drops every held key so input from before the canvas was shown does not
            // carry over.
            Thread.sleep(300L);
            clearKeys(131071);
            keyState = 0;
        } catch (Exception ex) {
        }

        if (!paused) {
            // The game thread is created on the first showing only; later showings just request a
            // redraw.
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            } else {
                GameCore.redrawNeeded = true;
                repaint();
            }

            // Restarting the frame clock keeps the hidden period out of the next frameDelta, which
            // could otherwise pass 10000 ms and pause again at once.
            lastFrameTime = System.currentTimeMillis();
            // Resumes the menu song (sound 6) when back in the menu with sound on.
            if (state == 32 && settings[1] == 1) {
                playSound(6, true);
            }

            frameReady = false;
            System.gc();
        }
    }

    /**
     * Losing visibility pauses the game and drops all held keys.
     */
    public final void hideNotify() {
        if (!paused) {
            pause();
        }

        clearKeys(131071);
        keyState = 0;
    }

    /**
     * paused is set before hideNotify is called, so hideNotify does not call pause again.
     */
    public final void pause() {
        paused = true;
        if (currentScene != null) {
            GameCore.ensureStarted();
        }

        stopMusic();
        hideNotify();
    }

    /**
     * Game loop; it runs until quitting is set and ends silently if any exception escapes an
     * update or repaint.
     */
    public final void run() {
        try {
            while (!quitting) {
                long now = System.currentTimeMillis();
                if (!frameReady) {
                    frameDelta = (int) (now - lastFrameTime);
                    lastFrameTime = now;
                    // A gap of more than ten seconds between updates pauses the game.
                    if (frameDelta > 10000) {
                        pause();
                    }

                    // Only the in-game state advances its scene here; menu, logo and prompts do
                    // their work inside paint.
                    if (!paused && state == 16) {
                    	currentScene.update(frameDelta);
                    }
                    
                    // Sound requests and first-time data loading run before the frame is marked
                    // ready; serviceRepaints then blocks until paint has drawn it.
                    updateFrame();
                    frameReady = true;
                    repaint();
                    serviceRepaints();
                }

                Thread.yield();

                try {
                    // Aims at about 30 ms per pass: a 10 ms delta sleeps 20 ms, while a delta of
                    // 27 ms or more sleeps only 3 ms.
                    if (frameDelta < 27) {
                        Thread.sleep(30 - frameDelta);
                    } else {
                        Thread.sleep(3L);
                    }
                } catch (InterruptedException ex) {
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws a state's screen only when run has prepared a frame, so system repaints in between
     * draw nothing new.
     */
    public final void paint(Graphics g) {
        if (g == null) {
            return;
        }

        graphics = g;

        try {
            // While paused, a black screen with string 114 centred replaces every state.
            if (paused) {
                clearScreen(0);
                drawText(getText(114), centerX, centerY, 17);
                graphics = null;
                return;
            }

            if (frameReady) {
                // State 128 shows string 72 for about a second and then switches to the game state
                // from inside paint.
                if (state == 128) {
                    drawText(getText(72), centerX, centerY - (fontHeight >> 1), 1);
                    if (System.currentTimeMillis() - stateStartTime > 1000L) {
                        setState(16);
                    }
                } else if (state == 16) {
                    currentScene.render(g);
                } else if (state == 32) {
                    menuScene.paint(g, frameDelta);
                } else if ((state & 64) != 0) {
                    renderState(g);
                }

                // Clearing the flag lets run build the next frame.
                frameReady = false;
            }
        } catch (Exception ex) {
        }

        // Cleared so no drawing helper uses a stale Graphics outside paint.
        graphics = null;
    }

    /**
     * Switches the top-level state and sets up what it needs; lastFrameTime is reset so setup time
     * is not counted in the next frameDelta.
     */
    public final void setState(int newState) {
        // States 16 to 20 all start a game scene: the menu is released, sound stops and
        // GameCore.create gets the requested id, after which the stored state becomes 16.
        // setState(18) creates scene 18 and leaves state at 16.
        if (newState == 16 || newState == 20 || newState == 17 || newState == 18 || newState == 19) {
            stopMusic();
            stopAllSounds();
            if (menuScene != null) {
            	menuScene.release();
                menuScene = null;
            }

            System.gc();
            currentScene = GameCore.create(this, newState);
            if (newState != 16) {
                newState = 16;
            }
        } else if (newState == 32) {
        	currentScene = null;
            System.gc();
            if (menuScene == null) {
            	menuScene = new MenuScreen(this);
            }

            menuScene.setState(0);
            // The menu song starts only if it is not already playing, so returning to the menu
            // does not restart it.
            if (!isSoundPlaying(6) && settings[1] == 1) {
                playSound(6, true);
            }
        } else if (newState == 128) {
            stateStartTime = System.currentTimeMillis();
        } else if ((newState & 64) != 0) {
            if (newState == 64) {
                if (settings[1] == 1) {
                    playSound(5, false);
                }
            } else if (newState != 65 && newState != 66) {
                if (menuScene == null) {
                	menuScene = new MenuScreen(this);
                }
            }
        }

        lastFrameTime = System.currentTimeMillis();
        this.state = newState;
        // Forces the game thread to build a new frame for the new state before paint draws again.
        frameReady = false;
    }

    /**
     * Reads the binary "/av" resource in a fixed order that must match its layout; each table is
     * read only if still null, and all come from the one stream. Positions are scaled from a 240 x
     * 320 layout to the real screen. Read errors are swallowed, leaving later tables null.
     * updateFrame calls it once the logo state is reached, after the font is loaded, because
     * yBases[5] uses fontHeight.
     */
    private static void loadGameData() {
        InputStream is = "".getClass().getResourceAsStream("/av");
        DataInputStream stream = new DataInputStream(is);
        
        try {
            if (colors == null) {
                colors = new int[84];

                for (int i = 0; i < colors.length; i++) {
                    short r = stream.readShort();
                    short g = stream.readShort();
                    short b = stream.readShort();
                    // Three shorts pack into one 0xRRGGBB value; r = 255, g = 128, b = 0 gives
                    // 0xFF8000.
                    colors[i] = (r << 16) | (g << 8) | b;
                }
            }

            if (paletteB == null) {
                paletteB = new int[2];

                for (int i = 0; i < paletteB.length; i++) {
                    short a = stream.readShort();
                    short r = stream.readShort();
                    short g = stream.readShort();
                    short b = stream.readShort();
                    // Same packing with an extra leading short in the top byte.
                    paletteB[i] = (a << 24) | (r << 16) | (g << 8) | b;
                }
            }

            if (shortTableC == null) {
                shortTableC = new int[1];

                for (int i = 0; i < shortTableC.length; i++) {
                    shortTableC[i] = stream.readShort();
                }
            }

            if (durationTable == null) {
                durationTable = new short[9];

                for (int i = 0; i < durationTable.length; i++) {
                    durationTable[i] = stream.readShort();
                }
            }

            if (byteTable == null) {
                byteTable = new byte[74];

                for (int i = 0; i < byteTable.length; i++) {
                    byteTable[i] = stream.readByte();
                }
            }

            // menuStyle is refreshed from the first byte of byteTable on every call.
            menuStyle = byteTable[0];
            if (xBases == null) {
                xBases = new short[9];

                for (int i = 0; i < xBases.length; i++) {
                    short raw = stream.readShort();
                    // Entries flagged in fullWidthFlags become the full screen width; others scale
                    // from a 240-pixel width, so 120 on a 480-pixel screen becomes 240.
                    if (fullWidthFlags[i]) {
                        xBases[i] = (short) screenWidth;
                    } else {
                        xBases[i] = (short) (raw * screenWidth / 240);
                    }
                }
            }

            if (yBases == null) {
                yBases = new short[7];

                for (int i = 0; i < yBases.length; i++) {
                    yBases[i] = stream.readShort();
                    // Entry 5 counts text lines and is multiplied by the font height instead of
                    // scaled; the others are the full height or scaled from 320 pixels.
                    if (i == 5) {
                        yBases[i] *= fontHeight;
                    } else if (fullHeightFlags[i]) {
                        yBases[i] = (short) screenHeight;
                    } else {
                        yBases[i] = (short) (yBases[i] * screenHeight / 320);
                    }
                }
            }

            if (hSizes == null) {
                hSizes = new short[7];

                for (int i = 0; i < hSizes.length; i++) {
                    hSizes[i] = stream.readShort();
                }
            }

            if (xOffsets == null) {
                xOffsets = new short[11];

                for (int i = 0; i < xOffsets.length; i++) {
                    // Scaled like the bases: 20 on a 360-pixel-wide screen becomes 30; yOffsets
                    // below use the 320-pixel height.
                    xOffsets[i] = (short) (stream.readShort() * screenWidth / 240);
                }
            }

            if (yOffsets == null) {
                yOffsets = new short[18];

                for (int i = 0; i < yOffsets.length; i++) {
                    yOffsets[i] = (short) (stream.readShort() * screenHeight / 320);
                }
            }

            if (tileRanges == null) {
                tileRanges = new byte[3][2];

                int i;
                int j;
                for (i = 0; i < tileRanges.length; i++) {
                    for (j = 0; j < tileRanges[i].length; j++) {
                        tileRanges[i][j] = stream.readByte();
                    }
                }
            }

            if (colorIndexTable == null) {
                colorIndexTable = new byte[3][];

                int i;
                int j;
                for (i = 0; i < colorIndexTable.length; i++) {
                    colorIndexTable[i] = new byte[18];

                    for (j = 0; j < colorIndexTable[i].length; j++) {
                        colorIndexTable[i][j] = stream.readByte();
                    }
                }
            }

            if (byteRowsM == null) {
                byteRowsM = new byte[4][];

                int i;
                int j;
                for (i = 0; i < byteRowsM.length; i++) {
                    byteRowsM[i] = new byte[2];

                    for (j = 0; j < byteRowsM[i].length; j++) {
                        byteRowsM[i][j] = stream.readByte();
                    }
                }
            }

            if (shortGridN == null) {
                shortGridN = new short[6][11];

                int i;
                int j;
                for (i = 0; i < shortGridN.length; i++) {
                    for (j = 0; j < shortGridN[i].length; j++) {
                        shortGridN[i][j] = stream.readShort();
                    }
                }
            }

            if (layoutRows == null) {
                layoutRows = new int[2][10];

                for (int i = 0; i < layoutRows.length; i++) {
                    for (int j = 0; j < layoutRows[i].length; j++) {
                        // Columns 8 and 9 hold packed colours read as three shorts; of the rest,
                        // columns 2, 4 and 7 scale by height, 3 and 6 by width, and 0, 1 and 5
                        // stay raw.
                        if (j != 8 && j != 9) {
                            layoutRows[i][j] = stream.readShort();
                            switch(j) {
                                case 2:
                                    layoutRows[i][j] = layoutRows[i][j] * screenHeight / 320;
                                    break;
                                case 3:
                                case 6:
                                    layoutRows[i][j] = layoutRows[i][j] * screenWidth / 240;
                                    break;
                                case 4:
                                case 7:
                                    layoutRows[i][j] = layoutRows[i][j] * screenHeight / 320;
                            }
                        } else {
                            short r = stream.readShort();
                            short g = stream.readShort();
                            short b = stream.readShort();
                            layoutRows[i][j] = (r << 16) | (g << 8) | b;
                        }
                    }
                }
            }

            if (borderRows == null) {
                borderRows = new short[3][4];

                for (int i = 0; i < borderRows.length; i++) {
                    for (int j = 0; j < borderRows[i].length; j++) {
                        // Stored as single bytes in the file although the table holds shorts.
                        borderRows[i][j] = stream.readByte();
                    }
                }
            }

            if (tintColors == null) {
                tintColors = new int[4][];

                for (int i = 0; i < tintColors.length; i++) {
                    // Row lengths come from paletteSizes, so the file must hold that many colours
                    // per row.
                    tintColors[i] = new int[paletteSizes[i]];

                    for (int j = 0; j < tintColors[i].length; j++) {
                        short r = stream.readShort();
                        short g = stream.readShort();
                        short b = stream.readShort();
                        tintColors[i][j] = (r << 16) | (g << 8) | b;
                    }
                }
            }

            if (colorRows == null) {
                colorRows = new int[rowSizes.length][];

                for (int i = 0; i < colorRows.length; i++) {
                    colorRows[i] = new int[rowSizes[i]];
                    // Row 0 and rows 7 to 16 turn their first two values into 12 percent of the
                    // stored value: 250 becomes 30.
                    boolean shouldScale = i >= 7 && i <= 16;

                    for (int j = 0; j < colorRows[i].length; j++) {
                        int value = stream.readShort();
                        if ((i == 0 && (j == 0 || j == 1)) || (shouldScale && (j == 0 || j == 1))) {
                            value = value * 12 / 100;
                        } else if ((i >= 1 && i <= 6) || (shouldScale && j == 2) || i >= 17) {
                            value = (value << 16) | (stream.readShort() << 8) | stream.readShort();
                        }
                        colorRows[i][j] = value;
                    }
                }
            }

            if (itemColors == null) {
                // itemColors is built from tintColors, so it must come after that table loads.
                buildColorSet();
            }
            stream.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Collects 15 colours for the item grid: a fixed first colour, four from tintColors row 2,
     * five from row 3, and five from row 0 in the order 1, 2, 5, 3, 4. Those rows must hold at
     * least 4, 5 and 6 entries.
     */
    private static final void buildColorSet() {
        itemColors = new int[15];
        int[] row = tintColors[2];

        itemColors[0] = 9934743;
        itemColors[1] = row[0];
        itemColors[2] = row[1];
        itemColors[3] = row[2];
        itemColors[4] = row[3];
        
        row = tintColors[3];
        itemColors[5] = row[0];
        itemColors[6] = row[1];
        itemColors[7] = row[2];
        itemColors[8] = row[3];
        itemColors[9] = row[4];
        
        row = tintColors[0];
        itemColors[10] = row[1];
        itemColors[11] = row[2];
        itemColors[12] = row[5];
        itemColors[13] = row[3];
        itemColors[14] = row[4];
    }

    /**
     * Copies the second border row into the static border fields and precomputes doubled sizes;
     * borderRows must already be filled by loadGameData.
     */
    private static void loadBorders() {
        short[] borders = borderRows[1];
		borderX = borders[0];
		borderY = borders[1];
		cornerW = borders[2];
		cornerH = borders[3];
		borderX2 = borderX << 1;
		borderY2 = borderY << 1;
		cornerW2 = cornerW << 1;
		cornerH2 = cornerH << 1;
    }

    /**
     * Handles the logo and first-run prompts, which read keys and draw in the same pass because
     * run does no update for these states.
     */
    private void renderState(Graphics g) {
        if (state == 64) {
            // The logo loads on the first paint of the state and its timer starts then, so loading
            // time is not part of logoDuration.
            if (logoImage == null) {
                logoImage = loadImage(logoName);
                stateStartTime = System.currentTimeMillis();
            }

            clearScreen(0);
            g.drawImage(logoImage, halfWidth - (logoImage.getWidth() >> 1), halfHeight - (logoImage.getHeight() >> 1), 0);
            if (System.currentTimeMillis() - stateStartTime > logoDuration) {
                // Dropping the image lets it be collected before the menu loads.
                logoImage = null;
                setState(32);
            }

        } else {
            if (state == 66) {
                // Bits 32 and 64 confirm; the highlighted row becomes the language, is saved, and
                // the sound prompt follows.
                if (this.isKeyHeld(32) || this.isKeyHeld(64)) {
                    loadLanguage((byte) menuIndex);
                    saveSettings();
                    menuIndex = 0;
                    setState(65);
                    keyState = 0;
                    return;
                }

                // Bit 2 moves up and bit 4 down; in scheme 0 the up mapping 1026 contains bit 2
                // and the down mapping 65540 contains bit 4.
                if (this.consumeKey(2)) {
                    --menuIndex;
                } else if (this.consumeKey(4)) {
                    ++menuIndex;
                }

                // Adding 6 before the modulo keeps the index in 0..5 after a step to -1: -1 + 6 =
                // 5.
                menuIndex += 6;
                menuIndex %= 6;
                clearScreen(0);

                for (int i = 0; i < 6; ++i) {
                    // Six language names (strings 65 to 70) are stacked around the centre,
                    // fontHeight + 2 pixels apart; the highlighted one is framed by "<" and ">".
                    drawText(new StringBuffer().append(menuIndex == i ? "<" : "").append(getText(65 + i)).append(menuIndex == i ? ">" : "").toString(), centerX, centerY - ((6 * (fontHeight + 2)) >> 1) + i * (fontHeight + 2), 1);
                }

                drawIconPair(g, 5, -1);
                return;
            }

            if (state == 65) {
                if (this.isKeyHeld(32) || this.isKeyHeld(64)) {
                    // Confirming clears the first-run flag; row 0 turns sound off and row 1 on,
                    // and either way the logo state follows.
                    settings[7] = 0;
                    if (menuIndex == 0) {
                        settings[1] = 0;
                        saveSettings();
                        setState(64);
                    } else {
                        settings[1] = 1;
                        saveSettings();
                        // Sets up the shared player with sound 6 before the logo state queues its
                        // own sound.
                        startSound(6, 0, 0);
                        instance.setState(64);
                    }

                    keyState = 0;
                    return;
                }

                if (this.consumeKey(4) || this.consumeKey(2)) {
                    // Either direction flips the two-row choice.
                    menuIndex = 1 - menuIndex;
                }

                clearScreen(0);
                drawText(new StringBuffer().append(menuIndex == 0 ? "<" : "").append(getText(139)).append(menuIndex == 0 ? ">" : "").toString(), centerX, centerY - 10, 1);
                drawText(new StringBuffer().append(menuIndex == 1 ? "<" : "").append(getText(140)).append(menuIndex == 1 ? ">" : "").toString(), centerX, centerY + 10, 1);
                drawIconPair(g, 5, -1);
            }

        }
    }
    
    /**
     * Draws up to two icons in the bottom corners, 2 pixels in from the sides and 15 pixels above
     * the bottom; a negative index skips that side.
     */
    public static final void drawIconPair(Graphics g, int leftIcon, int rightIcon) {
		if (leftIcon >= 0) {
			drawIcon(g, leftIcon, 2, screenHeight - 13 - 2);
		}

		if (rightIcon >= 0) {
			drawIcon(g, rightIcon, screenWidth - 16 - 2, screenHeight - 13 - 2);
		}

	}

    /**
     * Maps digit keys 2, 4, 5, 6 and 8 (MIDP codes 50 to 56) and the UP, LEFT, RIGHT, DOWN and
     * FIRE game actions to the same masks, so keypad and direction keys act alike; anything else
     * gives 0.
     */
    private int mapKeyCode(int keyCode) {
        switch(keyCode) {
            case 50:
                return 1026;
            case 52:
                return 4112;
            case 53:
                return 8224;
            case 54:
                return 16392;
            case 56:
                return 65540;
            default:
                // getGameAction can throw for a code that is no valid key, which is why callers
                // wrap this call.
                switch(getGameAction(keyCode)) {
                    case 1:
                        return 1026;
                    case 2:
                        return 4112;
                    case 5:
                        return 16392;
                    case 6:
                        return 65540;
                    case 8:
                        return 8224;
                }
                
                return 0;
            }
    }

    /**
     * A tap in the bottom eighth acts as a soft key: the left half presses -6, the right half -7.
     * On a 320-pixel-high screen that means y above 280.
     */
    public final void pointerPressed(int x, int y) {
        if (y > getHeight() * 7 >> 3) {
            if (x < getWidth() >> 1) {
                keyPressed(-6);
            } else {
                keyPressed(-7);
            }

        }
    }

    public final void pointerReleased(int x, int y) {
        if (y > getHeight() * 7 >> 3) {
            if (x < getWidth() >> 1) {
                keyReleased(-6);
            } else {
                keyReleased(-7);
            }

        }
    }

    /**
     * Turns a key code into an input mask, stores it in keyState and, in the menu, also hands it
     * straight to the menu screen.
     */
    public final void keyPressed(int keyCode) {
        int mask = 0;
        // The * and # keys and code 0 are ignored on press.
        if (keyCode == 42 || keyCode == 35 || keyCode == 0) {
            return;
        }

        // While paused, a press only resumes: paused is cleared, showNotify restarts the frame
        // clock and drops held keys, and the key itself is not recorded.
        if (paused) {
            if (keyCode != 53 && keyCode == 0) {
                return;
            }

            paused = false;
            showNotify();
            return;
        }

        // Soft keys in their various device codes map straight to 64 (left) and 128 (right) and
        // skip the mapping below.
        if (keyCode == -6) {
            mask = 64;
        } else if (keyCode == -7) {
            mask = 128;
        } else if(Math.abs(keyCode) == 20) {
            mask = 64;
        } else if (Math.abs(keyCode) == 21) {
            mask = 128;
        } else if (keyCode == -202) {
            mask = 64;
        } else if (keyCode == -203) {
            mask = 128;
        }

        if (mask == 0) {
            try {
                mask = mapKeyCode(keyCode);
            } catch (Exception ex) {
            }

            // Scheme 0 keeps the direction masks and gives keys 1, 3, 7 and 9 and the raw mask
            // codes fixed masks.
            if (controlScheme == 0) {
                if (mask == 0) {
                    switch(keyCode) {
                        case -11:
                            mask = 128;
                            break;
                        case -7:
                            mask = 128;
                            break;
                        case -6:
                            mask = 64;
                            break;
                        case 49:
                            mask = 512;
                            break;
                        case 51:
                            mask = 2048;
                            break;
                        case 55:
                            mask = 32768;
                            break;
                        case 57:
                            mask = 131072;
                            break;
                        case 1024:
                            mask = 1024;
                            break;
                        case 4096:
                            mask = 4096;
                            break;
                        case 16384:
                            mask = 16384;
                            break;
                        case 65536:
                            mask = 65536;
                            break;
                    }
                } else {
                    switch(mask) {
                        case 1026:
                            mask = 1026;
                            break;
                        case 4112:
                            mask = 4112;
                            break;
                        case 16392:
                            mask = 16392;
                            break;
                        case 65540:
                            mask = 65540;
                    }
                }
            } else if (controlScheme == 1) {
                // Scheme 1 turns each direction a quarter turn: up gives the left mask, left gives
                // down, right gives up and down gives right; corner keys and raw codes rotate with
                // them.
                if (mask == 0) {
                    switch(keyCode) {
                        case -11:
                            mask = 128;
                            break;
                        case -8:
                            mask = 32;
                            break;
                        case -7:
                            mask = 128;
                            break;
                        case -6:
                            mask = 64;
                            break;
                        case 49:
                            mask = 2048;
                            break;
                        case 51:
                            mask = 131072;
                            break;
                        case 55:
                            mask = 512;
                            break;
                        case 57:
                            mask = 32768;
                            break;
                        case 1024:
                            mask = 4096;
                            break;
                        case 4096:
                            mask = 65536;
                            break;
                        case 16384:
                            mask = 1024;
                            break;
                        case 65536:
                            mask = 16384;
                    }
                } else {
                    switch(mask) {
                        case 1026:
                            mask = 4112;
                            break;
                        case 4112:
                            mask = 65540;
                            break;
                        case 16392:
                            mask = 1026;
                            break;
                        case 65540:
                            mask = 16392;
                    }
                }
            } else if (controlScheme == 2) {
                // Scheme 2 turns the other way: up gives right, left gives up, right gives down
                // and down gives left.
                if (mask == 0) {
                    switch(keyCode) {
                        case -11:
                            mask = 128;
                            break;
                        case -8:
                            mask = 32;
                            break;
                        case -7:
                            mask = 128;
                            break;
                        case -6:
                            mask = 64;
                            break;
                        case 49:
                            mask = 32768;
                            break;
                        case 51:
                            mask = 512;
                            break;
                        case 55:
                            mask = 131072;
                            break;
                        case 57:
                            mask = 2048;
                            break;
                        case 1024:
                            mask = 16384;
                            break;
                        case 4096:
                            mask = 1024;
                            break;
                        case 16384:
                            mask = 65536;
                            break;
                        case 65536:
                            mask = 4096;
                    }
                } else {
                    switch(mask) {
                        case 1026:
                            mask = 16392;
                            break;
                        case 4112:
                            mask = 1026;
                            break;
                        case 16392:
                            mask = 65540;
                            break;
                        case 65540:
                            mask = 4112;
                    }
                }
            }

            // After the scheme mapping, key 0 gives 256 and key 5 gives 8224 in every scheme.
            switch(keyCode) {
                case 35:
                    mask = 35;
                    break;
                case 42:
                    mask = 42;
                    break;
                case 48:
                    mask = 256;
                    break;
                case 53:
                    mask = 8224;
            }
        }

        // Soft keys replace the whole mask, dropping any held direction; other keys are added.
        // Holding up (1026) and pressing right (16392) leaves 17418.
        if (mask != 64 && mask != 128) {
            keyState |= mask;
        } else {
            keyState = mask;
        }

        if (state == 32) {
        	menuScene.handleKey(mask);
        }

    }

    /**
     * Computes the mask for the released key as keyPressed does and clears those bits; releases
     * during pause and of *, # and 0 are ignored.
     */
    public final void keyReleased(int keyCode) {
        int mask = 0;
        if (paused) {
            return;
        }

        if (keyCode != 42 && keyCode != 35 && keyCode != 0) {
            try {
                mask = mapKeyCode(keyCode);
            } catch (Throwable ex) {
            }

            // In scheme 0 the fixed table is used only when mapKeyCode found nothing; schemes 1
            // and 2 rotate as keyPressed does, so the bits cleared match those set.
            if (mask == 0 || controlScheme != 0) {
                if (controlScheme == 0) {
                    switch(keyCode) {
                        case -11:
                            mask = 128;
                            break;
                        case -8:
                            mask = 32;
                            break;
                        case -7:
                            mask = 128;
                            break;
                        case -6:
                            mask = 64;
                            break;
                        case 49:
                            mask = 512;
                            break;
                        case 51:
                            mask = 2048;
                            break;
                        case 55:
                            mask = 32768;
                            break;
                        case 57:
                            mask = 131072;
                            break;
                        case 1024:
                            mask = 1024;
                            break;
                        case 4096:
                            mask = 4096;
                            break;
                        case 16384:
                            mask = 16384;
                            break;
                        case 65536:
                            mask = 65536;
                    }
                } else if (controlScheme == 1) {
                    if (mask == 0) {
                        switch(keyCode) {
                            case -11:
                                mask = 128;
                                break;
                            case -8:
                                mask = 32;
                                break;
                            case -7:
                                mask = 128;
                                break;
                            case -6:
                                mask = 64;
                                break;
                            case 49:
                                mask = 2048;
                                break;
                            case 51:
                                mask = 131072;
                                break;
                            case 55:
                                mask = 512;
                                break;
                            case 57:
                                mask = 32768;
                                break;
                            case 1024:
                                mask = 4096;
                                break;
                            case 4096:
                                mask = 65536;
                                break;
                            case 16384:
                                mask = 1024;
                                break;
                            case 65536:
                                mask = 16384;
                        }
                    } else {
                        switch(mask) {
                            case 1026:
                                mask = 4112;
                                break;
                            case 4112:
                                mask = 65540;
                                break;
                            case 16392:
                                mask = 1026;
                                break;
                            case 65540:
                                mask = 16392;
                        }
                    }
                } else if (controlScheme == 2) {
                    if (mask == 0) {
                        switch(keyCode) {
                            case -11:
                                mask = 128;
                                break;
                            case -8:
                                mask = 32;
                                break;
                            case -7:
                                mask = 128;
                                break;
                            case -6:
                                mask = 64;
                                break;
                            case 49:
                                mask = 32768;
                                break;
                            case 51:
                                mask = 512;
                                break;
                            case 55:
                                mask = 131072;
                                break;
                            case 57:
                                mask = 2048;
                                break;
                            case 1024:
                                mask = 16384;
                                break;
                            case 4096:
                                mask = 1024;
                                break;
                            case 16384:
                                mask = 65536;
                                break;
                            case 65536:
                                mask = 4096;
                        }
                    } else {
                        switch(mask) {
                            case 1026:
                                mask = 16392;
                                break;
                            case 4112:
                                mask = 1026;
                                break;
                            case 16392:
                                mask = 65540;
                                break;
                            case 65540:
                                mask = 4112;
                        }
                    }
                }
            }

            switch(keyCode) {
                case 35:
                    mask = 35;
                    break;
                case 42:
                    mask = 42;
                    break;
                case 48:
                    mask = 256;
                    break;
                case 53:
                    mask = 8224;
            }

            clearKeys(mask);
            return;
        }
    }

    /**
     * Vibrates for the given milliseconds only when settings[2] is non-zero; failures are ignored.
     */
    public static final void vibrate(int duration) {
        if (settings[2] != 0) {
            try {
                Display.getDisplay(instance.midlet).vibrate(duration);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The sprite sheet is a grid of 16 x 13 cells, two per row: icon & 1 picks the column and icon
     * >> 1 the row. Icon 5 is column 1, row 2, so the sheet is drawn at (x - 16, y - 26) behind a
     * 16 x 13 clip at (x, y). Icons 6 and 7 shift 20 pixels right and left.
     */
    private static void drawIcon(Graphics g, int icon, int x, int y) {
    	if(icon == 6) {
    		x += 20;
    	} else if(icon == 7) {
    		x -= 20;
    	}
		g.setClip(x, y, 16, 13);
		g.drawImage(spriteSheet, x - 16 * (icon & 1), y - 13 * (icon >> 1), 0);
	}

    public static final boolean isKeyHeld(int key) {
        return (keyState & key) != 0;
    }

    /**
     * 131071 has the low 17 bits set, so XOR with a mask inside them gives its complement there;
     * clearing with 131071 empties keyState, and clearing 1026 removes only bits 1024 and 2.
     */
    private static void clearKeys(int mask) {
        keyState &= 131071 ^ mask;
    }

    /**
     * Reports and clears in one step, so each press is acted on once.
     */
    public static final boolean consumeKey(int mask) {
        boolean pressed = (keyState & mask) != 0;
        keyState &= 131071 ^ mask;
        return pressed;
    }

    /**
     * Keeps the current settings when record 0 is missing; otherwise the stored bytes replace the
     * array, whatever their length.
     */
    private static void loadSettings() {
        byte[] data = readRecord(0);
        if (data == null) {
            return;
        }

        settings = data;
    }

    public static final void saveSettings() {
        writeRecord(0, settings);
    }
    
    /**
     * Reads the save for slot progress[0] back into the game's static state in the order writeSave
     * wrote it; the slot's record must exist. A count byte of -1 restores a null array. Read
     * errors end the load silently and keep what was already read.
     */
    public static final void loadProgress() {
		// progress[0] picks the record before the stored progress bytes overwrite it.
		byte[] data = readRecord(1 + progress[0]);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(byteStream);

		try {
			int i;
			for (i = 0; i < 5; ++i) {
				progress[i] = in.readByte();
			}

			for (i = 0; i < 7; ++i) {
				Actor.inventory[i] = in.readByte();
			}

			for (i = 0; i < 6; ++i) {
				Actor.keys[i] = in.readByte();
			}

			for (i = 0; i < 2; ++i) {
				Actor.savedPosition[i] = in.readShort();
			}

			for (i = 0; i < 2; ++i) {
				Actor.resources[i] = in.readShort();
			}

			for (i = 0; i < 15; ++i) {
				Actor.counters[i] = in.readByte();
			}

			GameCore.stage = in.readShort();
			// Each variable-length array is preceded by its length byte, or -1 for null; flags are
			// stored as single bytes.
			byte count;
			// Load flags
			if ((count = in.readByte()) == -1) {
				GameCore.flags = null;
			} else {
				GameCore.flags = new short[count];

				for (i = 0; i < GameCore.flags.length; ++i) {
					GameCore.flags[i] = in.readByte();
				}
			}
			// Load triggered items
			if((count = in.readByte()) == -1) {
			    GameCore.triggered = null;
			} else {
			    GameCore.triggered = new boolean[count];
			    for (i = 0; i < GameCore.triggered.length; ++i) {
			        GameCore.triggered[i] = in.readByte() == 1;
			    }
			        
			}
			
			for (i = 0; i < 4; ++i) {
				for (int j = 0; j < 4; ++j) {
					shopStock[i][j] = in.readByte();
				}
			}

			// For each saved map: its map-state rows, each with its own length byte, then its
			// trigger states.
			for (i = 0; i < GameCore.savedMapStates.length; ++i) {
				// Load map states
				if ((count = in.readByte()) == -1) {
					GameCore.savedMapStates[i] = null;
				} else {
					GameCore.savedMapStates[i] = new byte[count][];

					for (int j = 0; j < GameCore.savedMapStates[i].length; ++j) {
						if ((count = in.readByte()) == -1) {
							GameCore.savedMapStates[i][j] = null;
						} else {
							GameCore.savedMapStates[i][j] = new byte[count];

							for (int k = 0; k < GameCore.savedMapStates[i][j].length; ++k) {
								GameCore.savedMapStates[i][j][k] = in.readByte();
							}
						}
					}
				}
				// Load trigger states
				if ((count = in.readByte()) == -1) {
					GameCore.savedTriggerStates[i] = null;
				} else {
					GameCore.savedTriggerStates[i] = new byte[count];

					for (int j = 0; j < GameCore.savedTriggerStates[i].length; ++j) {
						GameCore.savedTriggerStates[i][j] = in.readByte();
					}
				}
			}

			// Each walkable grid stores rows and columns as bytes, then rows * cols ints; rows =
			// -1 restores null.
			for (i = 0; i < GameCore.savedWalkable.length; ++i) {
				byte rows = in.readByte();
				byte cols = in.readByte();
				if (rows == -1) {
					GameCore.savedWalkable[i] = null;
				} else {
					GameCore.savedWalkable[i] = new int[rows][cols];

					for (int row = 0; row < rows; ++row) {
						for (int col = 0; col < cols; ++col) {
							GameCore.savedWalkable[i][row][col] = in
									.readInt();
						}
					}
				}
			}
			
		} catch (Exception e) {
		}
	}

    /**
     * Saves settings first, then the game to the slot in progress[0].
     */
    public static final void saveGame(boolean newGame) {
        saveSettings();
        writeSave(newGame);
    }

    /**
     * Serialises game state in the layout loadProgress reads; array lengths are written as single
     * bytes, so they must stay in byte range to read back the same. On an exception the bytes
     * written so far are still stored.
     */
    private static void writeSave(boolean newGame) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);

        try {
            int i;
            for (i = 0; i < 5; ++i) {
                out.writeByte(progress[i]);
            }

            // For a running game the player's current health is copied into inventory slot 1 so it
            // is saved; a new game keeps the slot as set up.
            if(!newGame) {
            	Actor.inventory[1] = (byte)Actor.player.health; 
            }
            
            for (i = 0; i < 7; ++i) {
                out.writeByte(Actor.inventory[i]);
            }

            for (i = 0; i < 6; ++i) {
                out.writeByte(Actor.keys[i]);
            }

            for (i = 0; i < 2; ++i) {
                out.writeShort(Actor.savedPosition[i]);
            }

            for (i = 0; i < 2; ++i) {
                out.writeShort(Actor.resources[i]);
            }
            
            for (i = 0; i < 15; ++i) {
                out.writeByte(Actor.counters[i]);
            }

            out.writeShort(GameCore.stage);
            
            // Save current active flags
            if(GameCore.flags == null) {
            	out.writeByte(-1);
            } else {
                int length;
            	out.writeByte(length = GameCore.flags.length);
            	for (i = 0; i < length; ++i) {
            		out.writeByte(GameCore.flags[i]);
            	}
            }
            
            // Save currently triggered items
            if(GameCore.triggered == null) {
                out.writeByte(-1);
            } else {
                int length;
                out.writeByte(length = GameCore.triggered.length);
                for (i = 0; i < length; ++i) {
                    out.writeByte(GameCore.triggered[i] ? 1 : 0);
                }
            }
            
            for (i = 0; i < 4; ++i) {
                for (int j = 0; j < 4; ++j) {
                    out.writeByte(shopStock[i][j]);
                }
            }

            for (i = 0; i < GameCore.savedMapStates.length; ++i) {
            	// Save map states
                if (GameCore.savedMapStates[i] == null) {
                    out.writeByte(-1);
                } else {
                    out.writeByte(GameCore.savedMapStates[i].length);

                    for (int j = 0; j < GameCore.savedMapStates[i].length; ++j) {
                        if (GameCore.savedMapStates[i][j] == null) {
                            out.writeByte(-1);
                        } else {
                            out.writeByte(GameCore.savedMapStates[i][j].length);

                            for (int k = 0; k < GameCore.savedMapStates[i][j].length; ++k) {
                                out.writeByte(GameCore.savedMapStates[i][j][k]);
                            }
                        }
                    }
                }
                // Save trigger states
                if (GameCore.savedTriggerStates[i] == null) {
                    out.writeByte(-1);
                } else {
                    out.writeByte(GameCore.savedTriggerStates[i].length);

                    for (int j = 0; j < GameCore.savedTriggerStates[i].length; ++j) {
                        out.writeByte(GameCore.savedTriggerStates[i][j]);
                    }
                }
            }

            for (i = 0; i < GameCore.savedWalkable.length; ++i) {
                if (GameCore.savedWalkable[i] == null) {
                    out.writeByte(-1);
                    out.writeByte(-1);
                } else {
                    int rows = GameCore.savedWalkable[i].length;
                    // Column count comes from row 0, so every row of a grid must have the same
                    // length.
                    int cols = GameCore.savedWalkable[i][0].length;
                    out.writeByte(rows);
                    out.writeByte(cols);

                    for (int row = 0; row < rows; ++row) {
                        for (int col = 0; col < cols; ++col) {
                            out.writeInt(GameCore.savedWalkable[i][row][col]);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ;
        }

        writeRecord(1 + progress[0], byteStream.toByteArray());
    }

    /**
     * Each id has its own store holding one record with id 1: it is overwritten when the store has
     * a record, and added otherwise or when the overwrite fails. Errors opening the store are
     * ignored.
     */
    private static void writeRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("gamerec" + id, true);

            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } catch (InvalidRecordIDException ex) {
                store.addRecord(data, 0, data.length);
            } catch (Throwable ex) {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Returns record 1 of store "gamerec" + id, or null when the store is missing, empty or
     * unreadable; an opened store is always closed.
     */
    private static byte[] readRecord(int id) {
        byte[] data = null;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("gamerec" + id, false);
            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
            }
        } catch (Throwable ex) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Throwable ex) {
        }

        return data;
    }

    /**
     * The font loads before anything that uses fontHeight; the generator is seeded from the clock
     * and one value is drawn and dropped.
     */
    private static void initGame(GameCanvas canvas) {
        instance = canvas;
        loadFont();
        Sprite.initSprites();
        loadSettings();
        loadLanguage(settings[3]);
        randomSeed = System.currentTimeMillis();
        randomInt(0, 1);
        lineHeight = fontHeight;
    }

    /**
     * Integer sine scaled by 1024 for angles in degrees, in 4-degree steps; angle must be
     * non-negative, as a negative remainder would give a negative index.
     */
    public static final int sin(int angle) {
        int normalized;
        // The angle is reduced to 0..359 and then to a 4-degree step within its quadrant (0..22).
        // For 100 degrees: 100 % 90 = 10, 10 >> 2 = 2.
        int index = (normalized = angle % 360) % 90 >> 2;
        if (normalized < 90) {
            return sinTable[index];
        } else if (normalized < 180) {
            // The second quadrant reads the table backwards, so 100 degrees gives sinTable[20] =
            // 1014; the third and fourth negate the first two, so 200 degrees gives -sinTable[5] =
            // -358.
            return sinTable[22 - index];
        } else {
            return normalized < 270 ? -sinTable[index] : -sinTable[22 - index];
        }
    }

    /**
     * Cosine as the sine 90 degrees further on, same scale.
     */
    public static final int cos(int angle) {
        return sin(angle + 90);
    }

    /**
     * Returns a value from min up to but not including max; equal bounds return min without
     * advancing the generator.
     */
    public static final int randomInt(int min, int max) {
        if (max - min == 0) {
            return min;
        } else {
            // Linear congruential step; the product wraps in 64-bit arithmetic.
            randomSeed = 1664525L * randomSeed + 1013904223L;
            long value;
            if ((value = (randomSeed << 16) / 2147483647L) < 0L) {
                value = -value;
            }

            // The absolute shifted seed is reduced modulo the range: max - min = 6 adds 0..5 to
            // min.
            return (int) (min + value % (max - min));
        }
    }

    /**
     * Turns a vector into a direction value that rises from +x through +y, -x and -y; dx and dy
     * must not both be zero, or the division throws. Traced: (10, 0) gives 0, (10, 10) 804, (0,
     * 10) 1608, (-10, 0) 3216, (10, -10) 5630.
     */
    public static final int computeDirection(int dx, int dy) {
        int absDy = dy;
        if (dy < 0) {
            absDy = -dy;
        }

        int angle;
        if (dx >= 0) {
            // In each half the ratio of (dx - |dy|) to (dx + |dy|), scaled by 1024, runs from 1024
            // to -1024 and is mapped linearly onto 0..1608, or 1608..3216 for negative dx.
            angle = 804 - (804 * (((dx - absDy) << 10) / (dx + absDy)) >> 10);
        } else {
            angle = 2412 - (804 * (((dx + absDy) << 10) / (absDy - dx)) >> 10);
        }

        if (dy < 0) {
            // Negative dy reflects the result about 3217, so values continue up to about 6434.
            return 3217 + (3217 - angle);
        }

        return angle;
    }

    /**
     * A negative id falls back to the default language, and anything still outside 0..5 becomes 0.
     */
    public static final void loadLanguage(byte langId) {
        try {
            if (langId < 0) {
                langId = defaultLang;
            }

            if (langId < 0 || langId >= 6) {
                langId = 0;
            }

            // The "f" file is loaded whole: a count, then length-prefixed ISO-8859-1 strings. The
            // "s" file starts with a table of offsets that getText uses to fetch further strings
            // on demand.
            InputStream is = (new StringBuffer()).getClass().getResourceAsStream("/FLANG_" + langId + "f");
            DataInputStream stream = new DataInputStream(is);
            // Old tables are dropped and the collector run before the new ones are allocated.
            stringOffsets = null;
            strings = null;
            System.gc();
            stringCount = stream.readUnsignedShort();
            strings = new String[stringCount];

            int i;
            for (i = 0; i < stringCount; ++i) {
                int len = stream.readUnsignedShort();
                byte[] buf = new byte[len];
                stream.readFully(buf);
                strings[i] = new String(buf, "ISO8859_1");
            }

            stream.close();
            is = (new StringBuffer()).getClass().getResourceAsStream("/FLANG_" + langId + "s");
            stream = new DataInputStream(is);
            stringOffsetCount = stream.readUnsignedShort();
            stringOffsets = new int[stringOffsetCount];

            for (i = 0; i < stringOffsetCount; ++i) {
                stringOffsets[i] = stream.readUnsignedShort();
            }
            stream.close();

            // Reached only when both files loaded; on failure the stack trace is printed and
            // settings[3] keeps its previous value.
            settings[3] = langId;
            cachedTranslationId = -1;
            // String 6 is padded with a space on each side.
            strings[6] = new StringBuffer().append(" ").append(strings[6]).append(" ").toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Ids below stringCount come from memory; higher ids are read from the "s" file by skipping
     * stringOffsets[id - stringCount] bytes and reading one length-prefixed string. With 150
     * loaded strings, id 160 uses offset entry 10. Only the last fetched string is cached; a read
     * error returns null.
     */
    public static final String getText(int index) {
        if (index >= stringCount) {
            if (GameCanvas.cachedTranslationId == index && cachedTranslation != null) {
                return cachedTranslation;
            } else {
                try {
                    InputStream is = (new StringBuffer()).getClass().getResourceAsStream("/FLANG_" + settings[3] + "s");
                    DataInputStream stream = new DataInputStream(is);
                    stream.skipBytes(stringOffsets[index - stringCount]);
                    byte[] buf = new byte[stream.readUnsignedShort()];
                    stream.readFully(buf);
                    stream.close();
                    GameCanvas.cachedTranslationId = index;
                    cachedTranslation = new String(buf, "ISO8859_1");
                    return cachedTranslation;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
        } else {
            return strings[index];
        }
    }

    /**
     * Loads the font image and its glyph table: each entry gives a character code, the glyph's x
     * and y in the image, its advance and its height. Tables are indexed by character code, so
     * text must use codes below 255.
     */
    private static final void loadFont() {
        fontImage = loadImage("FON1");
        InputStream is = (new StringBuffer()).getClass().getResourceAsStream("/FON1.fnt");
        DataInputStream stream = new DataInputStream(is);

        try {
            fontCount = stream.readUnsignedByte();
            glyphX = new short[255];
            glyphY = new short[255];
            glyphAdvance = new byte[255];
            glyphHeight = new byte[255];

            for (int i = 0; i < fontCount; ++i) {
                int ch = stream.readUnsignedByte();
                glyphX[ch] = (short) stream.readUnsignedByte();
                glyphY[ch] = (short) stream.readUnsignedByte();
                glyphAdvance[ch] = (byte) stream.readUnsignedByte();
                glyphHeight[ch] = (byte) stream.readUnsignedByte();
            }

            // Default advance and height come from the glyph for 'A'.
            fontAdvance = glyphAdvance[65];
            fontHeight = glyphHeight[65];
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Sum of glyph advances without charSpacing, so it equals the drawn width only while that
     * spacing is 0.
     */
    public static final int measureText(String text) {
        byte[] advances = GameCanvas.glyphAdvance;
        int total = 0;

        for (int i = text.length(); i-- > 0; total += advances[text.charAt(i)]) {
            ;
        }

        return total;
    }

    /**
     * Unlike clearScreen this keeps the current clip, so only the clipped area is filled.
     */
    public static final void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void clearScreen(int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static final void resetClip() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Clips to a screen-sized area at the camera position, for drawing in translated coordinates.
     */
    public static final void setCameraClip() {
        graphics.setClip(GameCore.cameraX, GameCore.cameraY, screenWidth, screenHeight);
    }

    /**
     * Draws a framed panel: the colour at index 2 of the panel type's row fills the outer rounded
     * rectangle, and the colour at index 1 fills it again inset by 2 pixels, leaving a 2-pixel
     * border.
     */
    public static final void drawPanel(int panelType, int x, int y, int width, int height) {
		resetClip();
		graphics.setColor(colors[colorIndexTable[panelType][2]]);
		graphics.fillRoundRect(x, y, width, height, cornerW, cornerH);
		graphics.setColor(colors[colorIndexTable[panelType][1]]);
		graphics.fillRoundRect(x + 2, y + 2, width - 4, height - 4, cornerW, cornerH);
      }

    /**
     * Wraps through the shared wrap state, so it replaces whatever text was wrapped before.
     */
    private static int wrapLineCount(String text, int maxWidth) {
        wrapText(text, maxWidth);
        return lineCount;
    }

    public static int wrappedHeight(String text, int maxWidth) {
        return wrapLineCount(text, maxWidth) * fontHeight;
    }

    /**
     * Clears lines, buffers, page and source so the next wrapText starts fresh, and resets the
     * reveal position.
     */
    private static final void resetWrapState() {
        for (int i = 0; i < wrappedLines.length; ++i) {
            wrappedLines[i] = null;
        }

        lineBuffer.delete(0, lineBuffer.length());
        wordBuffer.delete(0, wordBuffer.length());
        lineCount = 0;
        pageIndex = 0;
        wrapSource = null;
        resetScrollPos();
    }

    /**
     * Keeps scrollPos at 0 while a reveal runs and -1 otherwise, so resetting does not switch the
     * reveal on or off.
     */
    private static final void resetScrollPos() {
        scrollTimer = 0;
        if (scrolling) {
            scrollPos = 0;
        } else {
            scrollPos = -1;
        }

        scrollLimit = -1;
    }

    private static int countWrappedChars() {
        int linesPerPage = wrapWidth / lineHeight;
        int startIndex = linesPerPage * pageIndex;
        int endIndex;
        if ((endIndex = startIndex + linesPerPage) > lineCount) {
            endIndex = lineCount;
        }

        int count = 0;

        int line;
        for (line = startIndex; line < endIndex; ++line) {
            count += wrappedLines[line].length();
        }

        return count;
    }

    /**
     * If the page is still being revealed, it jumps to the page's end and returns false; otherwise
     * it moves to the next page and returns true only when the text is finished.
     */
    public static final boolean hasNextScrollPage() {
        int totalChars = countWrappedChars() - 1;
        if (scrollPos < totalChars && scrollPos != -1) {
            scrollPos = totalChars;
            return false;
        } else {
            return nextScrollPage();
        }
    }

    /**
     * Moves on a page while wrapped lines remain beyond the current one; after the last page it
     * clears the wrap state and returns true.
     */
    private static boolean nextScrollPage() {
        int linesPerPage = wrapWidth / lineHeight;
        if (lineCount > linesPerPage && (pageIndex + 1) * linesPerPage < lineCount) {
            ++pageIndex;
            if (scrollPos >= 0) {
                resetScrollPos();
            }

            return false;
        } else {
            resetWrapState();
            return true;
        }
    }

    /**
     * Draws wrapped text with the typewriter reveal: elapsed time accumulates from
     * GameCore.frameDelta, and once it passes scrollDelay one more character is shown, stopping at
     * the page's last character.
     */
    public static final boolean drawScrollingText(String text, int x, int y, int maxWidth, int wrapWidth, int scrollOffset, int flags) {
        scrolling = true;
        scrollTimer += GameCore.frameDelta;
        if (scrollPos < 0) {
            scrollPos = 0;
        }

        if (scrollTimer > scrollDelay) {
            int lastChar = countWrappedChars() - 1;
            if (scrollPos < lastChar) {
                ++scrollPos;
            }

            scrollTimer = 0;
        }

        return drawWrappedText(text, x, y, maxWidth, wrapWidth, scrollOffset, flags);
    }

    public static final boolean drawScrollingTextSimple(String text, int x, int y, int maxWidth, int wrapWidth, int flags) {
        return drawWrappedText(text, x, y, maxWidth, wrapWidth, 0, flags);
    }

    /**
     * Wraps text to maxWidth and draws the lines that fit a box wrapWidth pixels high, starting
     * scrollOffset pixels into the text or at the current page. Flags 1 and 2 centre or
     * right-align within maxWidth, 16 centres a short page vertically and 4 clips to the box.
     * Returns true once scrollOffset has passed the last line.
     */
    public static final boolean drawWrappedText(String text, int x, int y, int maxWidth, int wrapWidth, int scrollOffset, int flags) {
        if (text == null) {
            return false;
        }

        wrapText(text, maxWidth);
        GameCanvas.wrapWidth = wrapWidth;
        GameCanvas.maxWidth = maxWidth;
        int linesPerScreen = GameCanvas.wrapWidth / lineHeight;
        // Later pages start at their own offset: page 2 with four 15-pixel lines per page starts
        // 120 pixels down.
        if (pageIndex > 0) {
            scrollOffset = lineHeight * linesPerScreen * pageIndex;
        }

        int startLine;
        if (scrollOffset >= 0) {
            startLine = scrollOffset / lineHeight;
        } else {
            startLine = 0;
        }

        int endLine;
        // A non-zero offset draws two extra lines so partly visible lines at the bottom are
        // included.
        if ((endLine = startLine + linesPerScreen + (scrollOffset != 0 ? 2 : 0)) > lineCount) {
            endLine = lineCount;
        }

        int totalLines;
        if (flags > 0) {
            if ((flags & 1) != 0) {
                x += maxWidth >> 1;
            } else if ((flags & 2) != 0) {
                x += maxWidth;
            }

            // With fewer lines than a page holds, the block moves to the middle: a 60-pixel box of
            // four lines showing two lines moves y by (60 - 30) >> 1 = 15.
            if ((flags & 16) != 0 && (totalLines = endLine - startLine) != linesPerScreen) {
                y += wrapWidth - wrapWidth * totalLines / linesPerScreen >> 1;
            }

            if ((flags & 4) != 0) {
                graphics.setClip(0, y, screenWidth, wrapWidth);
            }
        }

        int i;
        // During a reveal scrollLimit counts down through the page: each fully revealed line is
        // drawn and its length subtracted, and the line where the limit falls is drawn only up to
        // it. With scrollPos 12 and lines of 11 and 5 characters, the first is drawn whole and the
        // second up to index 1.
        if (scrolling) {
            scrollLimit = scrollPos;

            for (i = startLine; i < endLine; ++i) {
                if (wrappedLines[i].length() > scrollLimit) {
                    drawText(wrappedLines[i], x, y + i * lineHeight - scrollOffset, flags);
                    break;
                }

                drawText(wrappedLines[i], x, y + i * lineHeight - scrollOffset, flags);
                scrollLimit -= wrappedLines[i].length();
            }
        } else {
            for (i = startLine; i < endLine; ++i) {
                drawText(wrappedLines[i], x, y + i * lineHeight - scrollOffset, flags);
            }
        }

        // The reveal mode lasts one draw only; drawScrollingText sets it again each frame.
        scrolling = false;
        if (lineHeight * lineCount < scrollOffset) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Breaks text into wrappedLines at spaces and newlines so each line's advances plus
     * charSpacing stay within maxWidth. The result is reused while the same String object and
     * width are passed; an equal but different String is wrapped again.
     */
    private static int wrapText(String text, int maxWidth) {
        if (wrapSource == text && maxWidth == GameCanvas.maxWidth) {
            return lineCount;
        } else {
            resetWrapState();
            int pos = 0;
            int lineWidth = 0;

            lineCount = 0;
            while (pos < text.length()) {
                char ch = text.charAt(pos);
                // The width is counted before the character joins the line, so the test sees the
                // width the line would have with it.
                lineWidth += glyphAdvance[ch] + charSpacing;
                if (lineWidth > maxWidth || ch == '\n') {
                    // An overflowing non-space character ends the line at the last space if there
                    // is one; a space or newline that ends the line is skipped.
                    if (ch != ' ' && ch != '\n') {
                        int lastSpace = wordBuffer.length() - 1;
                        while (lastSpace > 0 && wordBuffer.charAt(lastSpace) != ' ') {
                            --lastSpace;
                        }

                        // Steps back through the text, removing characters from the line until pos
                        // rests on the space before the cut word, then moves past it. For "ab cde"
                        // overflowing at 'e', "cd" and the space are removed, the line is "ab" and
                        // the next starts with "cde".
                        if (lastSpace > 0) {
                            // Move the unfinished word to the next line
                            while (text.charAt(pos) != ' ' && pos > 0) {
                                wordBuffer.deleteCharAt(wordBuffer.length() - 1);
                                --pos;
                            }

                            ++pos;
                        } else {
                            // A line without a usable space is one long word: its last character
                            // is removed and read again, so the word is split and continues on the
                            // next line.
                            wordBuffer.deleteCharAt(wordBuffer.length() - 1);
                            --pos;
                        }
                    } else {
                        ++pos;
                    }

                    lineWidth = 0;
                    wrappedLines[lineCount] = wordBuffer.toString();
                    ++lineCount;
                    wordBuffer.delete(0, wordBuffer.length());
                } else {
                    wordBuffer.append(ch);
                    ++pos;
                }
            }

            // What remains becomes the last line, so an empty text still yields one empty line.
            wrappedLines[lineCount] = wordBuffer.toString();
            ++lineCount;
            wordBuffer.delete(0, wordBuffer.length());
            wrapSource = text;
            return lineCount;
        }
    }

    public final static int drawTextById(int textId, int x, int y, int alignFlags) {
		return drawText(getText(textId), x, y, alignFlags);
	}

    /**
     * Draws text glyph by glyph from the font image and returns the x after the last glyph, or -1
     * for an empty string. Flags: 1 centres on x, 2 treats x as the right edge, 8 treats y as the
     * bottom, 4 keeps the caller's clip. During a reveal only characters up to scrollLimit are
     * drawn.
     */
    public final static int drawText(String text, int x, int y, int alignFlags) {
        if (text.length() == 0) {
            return -1;
        }

        Image font = fontImage;
        int index = 0;
        boolean forward = true;
        int length = text.length();
        boolean replaceClip = true;
        if (alignFlags > 0) {
            if ((alignFlags & 4) != 0) {
                replaceClip = false;
            }

            if ((alignFlags & 1) != 0) {
                x -= measureText(text) >> 1;
            } else if ((alignFlags & 2) != 0) {
                // Right alignment draws from the last character backwards, each glyph left of the
                // one before.
                forward = false;
                index = length - 1;
                x -= glyphAdvance[text.charAt(index)];
            }

            if ((alignFlags & 8) != 0) {
                y -= fontHeight;
            }
        }

        while (true) {
			// The loop ends at the first character past the reveal limit, which is how a partly
			// revealed line is shown.
			if (!scrolling || scrollPos < 0 || index <= scrollLimit) {
				char ch = text.charAt(index);
				byte advance = glyphAdvance[ch];
				// Each glyph is cut out by clipping to its cell and drawing the whole font image
				// shifted by the glyph's position in it.
				if (replaceClip) {
					graphics.setClip(x, y, advance, glyphHeight[ch]);
					graphics.drawImage(font, x - glyphX[ch], y - glyphY[ch], 0);
				} else {
					// With flag 4 the glyph clip is intersected with the caller's clip, which is
					// restored afterwards, so text stays inside a box set by drawWrappedText.
					int clipX = graphics.getClipX();
					int clipY = graphics.getClipY();
					int clipWidth = graphics.getClipWidth();
					int clipHeight = graphics.getClipHeight();
					graphics.clipRect(x, y, advance, glyphHeight[ch]);
					graphics.drawImage(font, x - glyphX[ch], y - glyphY[ch], 0);
					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				}

				if (forward) {
					x += advance;
					if (++index >= length) {
						break;
					}
				} else {
					if (--index < 0) {
						break;
					}

					ch = text.charAt(index);
					x -= glyphAdvance[ch];
				}

				x += charSpacing;
				continue;
			}
			break;
		}

		return x;
	}

    /**
     * Advances textScroll unless paused: step = delta * 16 normally, delta * 1024 / 12 while bit 4
     * or 32 is held, at least 10 either way; delta 30 gives 480 or 2560. Bit 64 toggles the pause,
     * and scrollKeyIcon is 0 when paused and 3 otherwise.
     */
    public static final void updateTextScroll(int delta) {
        if (!scrollPaused) {
            int step;
			if (!isKeyHeld(4) && !isKeyHeld(32)) {
				step = Math.max(delta << 10 >> 6, 10);
			} else {
				step = Math.max((delta << 10) / 12, 10);
			}

            textScroll += step;
        }

        if (consumeKey(64)) {
            scrollPaused = !scrollPaused;
        }

        scrollKeyIcon = scrollPaused ? 0 : 3;
    }

    /**
     * Queues a sound for updateFrame on the game thread instead of starting it here; nothing
     * happens when sound is off or the id is filtered out.
     */
    public static void playSound(int soundId, boolean loop) {
        if (settings[1] == 0) {
            return;
        }

        int filteredId;
        if ((filteredId = filterSoundId(soundId)) < 0) {
            return;
        }

        // While something plays, a new request is dropped if the last started sound was 1, 8 or 9
        // and began less than 20 seconds ago; otherwise the current sound is scheduled to stop
        // first.
        if (soundPlayers[0] != null && playingSound > 0) {
            if (System.currentTimeMillis() - soundStartTime < 20000L 
            		&& (lastSound == 8 || lastSound == 1 || lastSound == 9)) {
                return;
            }

            setPendingStop(0);
        }

        pendingSound = filteredId;
        loopSound = loop;
    }

    /**
     * Returns true when the request is done with, played or given up, and false to keep it pending
     * for a later frame.
     */
    private static boolean tryPlaySound(int soundId, boolean loop) {
        // Sound 5 is protected for its first five seconds; requests wait until then.
        if (playingSound == 5 && System.currentTimeMillis() - soundStartTime < 5000L) {
            return false;
        }

        // A new source is loaded only when the id differs or there is no player; a non-zero result
        // from startSound (filtered or unnamed id) drops the request.
        if ((currentSoundId != soundId || soundPlayers[0] == null) && startSound(soundId, 0, 0) != 0) {
            return true;
        }

        if (soundId >= 0 && soundId < 13 && settings[1] == 1) {
            soundStartTime = System.currentTimeMillis();
            lastSound = soundId;
            if (soundPlayers[0] != null) {
                soundPlayers[0].play(loop);
                playingSound = soundId;
            }
        }

        return true;
    }

    private static boolean isSoundPlaying(int soundId) {
        return playingSound == soundId;
    }

    /**
     * Any id in 0..12 stops the shared player, since only one sound plays at a time.
     */
    private static void stopSoundInternal(int soundId) {
        playingSound = -1;
        if (soundId >= 0 && soundId < 13 && soundPlayers[0] != null) {
            soundPlayers[0].stop();
        }
    }

    private static void setPendingStop(int soundId) {
        pendingStop = soundId;
    }

    /**
     * Stops the player without releasing it, so the next start can reuse it.
     */
    private static void stopMusic() {
        playingSound = -1;
        if (soundPlayers[0] != null) {
            soundPlayers[0].stop();
        }
    }

    /**
     * Runs once per frame on the game thread: loads the data tables the first time the logo state
     * is reached, then handles a queued stop or start. A stop returns early, so a queued start
     * begins a frame later.
     */
    private void updateFrame() {
        if (state == 64 && !dataLoaded) {
            loadGameData();
            loadBorders();
            dataLoaded = true;
        }

        if (pendingStop >= 0) {
            stopSoundInternal(pendingStop);
            pendingStop = -1;
            return;
        }

        if (pendingSound >= 0 && tryPlaySound(pendingSound, loopSound)) {
            pendingSound = -1;
            loopSound = false;
        }

    }

    /**
     * Ids 0, 2, 4, 7, 10 and 11 return -1 and are never played; every other id passes through
     * unchanged.
     */
    private static int filterSoundId(int soundId) {
        switch(soundId) {
            case 0:
            case 2:
            case 4:
            case 7:
            case 10:
            case 11:
                return -1;
            case 1:
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 12:
            default:
                return soundId;
        }
    }

    /**
     * Loads the named sound into the shared player, creating it if needed and otherwise closing
     * its previous source; returns 0 on success, -1 for a filtered id and 1 for an id with no
     * name. The two extra arguments are ignored.
     */
    private static int startSound(int soundId, int unusedA, int unusedB) {
        int filteredId;
        if ((filteredId = filterSoundId(soundId)) < 0) {
            return -1;
        }

        String soundName;
        switch(filteredId) {
            case 0:
                soundName = "OPEN";
                break;
            case 1:
                soundName = "CHAPTER_END";
                break;
            case 2:
                soundName = "EXPLOSION";
                break;
            case 3:
                soundName = "ITEM_PICKUP";
                break;
            case 4:
                soundName = "LOCKED";
                break;
            case 5:
                soundName = "LOGO";
                break;
            case 6:
                soundName = "MAIN_SONG";
                break;
            case 7:
                soundName = "MELEE_ATK";
                break;
            case 8:
                soundName = "BOSS_INCOMING";
                break;
            case 9:
                soundName = "QUEST_ASSIGNED";
                break;
            case 10:
                soundName = "RANGED_ATK";
                break;
            case 11:
                soundName = "TRAP_ACTIVATED";
                break;
            case 12:
                soundName = "YOU_LOSE";
                break;
            default:
                return 1;
        }

        // The old sound no longer counts as playing once its source is replaced.
        playingSound = -1;
        if (soundPlayers[0] == null) {
            soundPlayers[0] = new SoundPlayer();
        } else {
            soundPlayers[0].close();
        }

        soundPlayers[0].setSource(soundName);
        currentSoundId = filteredId;
        return 0;
    }

    /**
     * Turns sound off, saves the choice and stops the current sound.
     */
    public static final void muteSound() {
        settings[1] = 0;
        saveSettings();
        stopMusic();
    }

    /**
     * Stops, closes and drops the shared player; the next startSound creates a new one.
     */
    private static int releaseSoundPlayers() {
        if (soundPlayers[0] != null) {
            soundPlayers[0].stop();
            soundPlayers[0].close();
            soundPlayers[0] = null;
        }

        return 0;
    }

    /** Frees what a game leaves behind when the menu returns: the sound player and the text wrap state. */
    public static void freeResources() {
        stopAllSounds();
        resetWrapState();
        lastText = null;
    }

    public static int stopAllSounds() {
        releaseSoundPlayers();
        return 0;
    }

    /**
     * Returns the image for name, read from "/name.png" in the jar or from the in-memory arrays
     * when imageData is set, or null if it cannot be found or decoded.
     */
    public static final Image loadImage(String name) {
        Image img = null;

        try {
            byte[] data = null;
            if (imageData == null) {
                InputStream is = "".getClass().getResourceAsStream("/" + name + ".png");
                // When available() cannot be relied on the stream is copied byte by byte;
                // otherwise one read of the reported size is used.
                if (!is.markSupported() || is.available() <= 0) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    int b;
                    while ((b = is.read()) >= 0) {
                        buffer.write(b);
                    }

                    data = buffer.toByteArray();
                } else {
                    data = new byte[is.available()];
                    is.read(data);
                }

                is.close();
            } else {
                // Linear search by name; the first match wins.
                for (int i = 0; i < imageData.length && data == null; ++i) {
                    if (imageNames[i].equals(name)) {
                        data = imageData[i];
                    }
                }
            }

            img = null;
            if (data != null) {
                img = Image.createImage(data, 0, data.length);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return img;
    }

    /**
     * Integer square root by Newton's method starting at n / 3, stopping when a step no longer
     * changes the guess or after ten steps. For 100 the guesses are 33, 18, 11, 10, 10, giving 10.
     * Inputs below 3 start at 0 and return 0.
     */
    private static int sqrtInt(int n) {
        int guess = n / 3;
        int steps = 10;

        int prev;
        for (prev = 0; steps-- > 0 && prev != guess; guess = guess + n / guess >> 1) {
            prev = guess;
        }

        return guess;
    }

    /**
     * Scales (dx, dy) to the given length with a 1024 fixed-point factor: (3, 4) with length 2 has
     * distance 5, scale 2048 / 5 = 409 and result (1227, 1636), about 1.2 and 1.6 times 1024. A
     * zero vector gives (0, 0).
     */
    public static final int[] computeVector(int dx, int dy, int length) {
        int scale;
        int dist;
        if ((dist = sqrtInt(dx * dx + dy * dy)) != 0) {
            scale = (length << 10) / dist;
            vectorOut[0] = dx * scale;
            vectorOut[1] = dy * scale;
        } else {
            vectorOut[0] = 0;
            vectorOut[1] = 0;
        }

        return vectorOut;
    }

    /**
     * Sets the colour from the row of colorIndexTable selected by GameCore.menuBackdrop.
     */
    public static final void setColorFromIndex(int index) {
        graphics.setColor(colors[colorIndexTable[GameCore.menuBackdrop][index]]);
    }

    /**
     * Nulls every entry so the referenced objects can be collected; a null array is ignored.
     */
    public static final void clearArray(Object[] array) {
        if (array == null) {
            return;
        }

        int i = array.length;

        while (--i >= 0) {
            array[i] = null;
        }

    }

    /**
     * Clears each inner array and then drops it from the outer one.
     */
    public static final void clearArrays2D(Object[][] arrays) {
        if (arrays == null) {
            return;
        }

        for (int i = 0; i < arrays.length; ++i) {
            if (arrays[i] != null) {
                clearArray(arrays[i]);
                arrays[i] = null;
            }
        }

    }

    static
    {
        Runtime.getRuntime().totalMemory();
        // Quarter-wave table in 4-degree steps, scaled so that 90 degrees is 1024.
        sinTable = new int[]{0, 73, 146, 218, 288, 358, 425, 491, 554, 614, 671, 724, 774, 820, 861, 899, 931, 959, 983, 1001, 1014, 1021, 1024};
        // Fallback font metrics until loadFont reads the real ones.
        fontAdvance = 9;
        fontHeight = 15;
        lineSpacing = 1;
        // Fixed line capacity shared by all wrapped text.
        wrappedLines = new String[164];
        lineBuffer = new StringBuffer();
        wordBuffer = new StringBuffer();
        scrollDelay = 50;
        scrollTimer = 0;
        // -1 means no reveal is running.
        scrollPos = -1;
        scrollLimit = -1;
        scrolling = false;
    }
}
