package src;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Common;

/**
 * Helpers for the world tests (levels and scripts of /MAPZ and /SKME): start a game, read the game state
 * (GameCore, Actor) by reflection, move the player quickly to a tile, look at the screen.
 * Everything that happens in the game is done by the game's own code; a test only teleports the player
 * (Actor.setPosition) to save walking time, or forces a value where it says so.
 */
final class World {
    /**
     * Menu node ids of the difficulty entries, matched against Phone.node() in newGame.
     */
    static final int NORMAL = 106, EASY = 38, HARD = 50;

    private World() {
    }

    // ---- game state -----------------------------------------------------------------------------

    static int core() throws Exception {
        return (Integer) Phone.get("GameCore", "state");
    }

    static int level() throws Exception {
        return progress()[2];
    }

    static byte[] progress() throws Exception {
        return (byte[]) Phone.get("GameCanvas", "progress");
    }

    static int stage() throws Exception {
        return (Short) Phone.get("GameCore", "stage");
    }

    static Object player() throws Exception {
        return Phone.get("Actor", "player");
    }

    /**
     * The field must hold a boxed Integer, otherwise the cast throws.
     */
    static int i(Object o, String field) throws Exception {
        return (Integer) Phone.get(o, field);
    }

    static int x() throws Exception {
        return i(player(), "pixelX");
    }

    static int y() throws Exception {
        return i(player(), "pixelY");
    }

    static int health() throws Exception {
        return i(player(), "health");
    }

    static int[] params(Object actor) throws Exception {
        return (int[]) Phone.get(actor, "params");
    }

    static Object[] actors() throws Exception {
        return (Object[]) Phone.get("Actor", "actors");
    }

    static Object[] markers() throws Exception {
        return (Object[]) Phone.get("Actor", "markers");
    }

    static byte[] counters() throws Exception {
        return (byte[]) Phone.get("Actor", "counters");
    }

    static byte[] inventory() throws Exception {
        return (byte[]) Phone.get("Actor", "inventory");
    }

    static byte[] keys() throws Exception {
        return (byte[]) Phone.get("Actor", "keys");
    }

    static int gold() throws Exception {
        return ((short[]) Phone.get("Actor", "resources"))[0];
    }

    static int stateInactive() throws Exception {
        return (Integer) Phone.get("Actor", "STATE_INACTIVE");
    }

    /** First actor of the level with this type (and subType, or -1 for any). */
    static Object actor(int type, int subType) throws Exception {
        // Returns the first match in the order of Actor.actors.
        for (Object a : actors()) {
            if (i(a, "type") == type && (subType < 0 || i(a, "subType") == subType)) {
                return a;
            }
        }
        // Throws rather than returning null, so a missing actor fails with its type in the
        // message.
        throw new AssertionError("no actor of type " + type + "/" + subType);
    }

    /** The level's marker (ground item / dropped item) at pixel (x, y), or null. */
    static Object markerAt(int px, int py) throws Exception {
        for (Object m : markers()) {
            // Both pixels must match exactly.
            if (i(m, "pixelX") == px && i(m, "pixelY") == py) {
                return m;
            }
        }
        return null;
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object invoke(Object target, String method, Object... args) throws Exception {
        // Takes the first declared method of the runtime class with this name and argument count.
        // Inherited methods are not searched.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static void set(Object target, String field, Object value) throws Exception {
        // getDeclaredField looks only at the runtime class, not at its superclasses.
        Field f = field(target.getClass(), field);
        f.setAccessible(true);
        f.set(target, value);
    }

    // ---- starting and moving ---------------------------------------------------------------------

    /** Main menu -> Play -> difficulty (no saved game yet) -> loading -> gameplay in level 0. */
    static void newGame(int difficulty) throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.menuKey(Phone.FIRE);
        while (Phone.node() != difficulty) {
            Phone.menuKey(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        waitPlaying();
    }

    /** Pause menu (right soft key) -> Quit -> Yes: back to the main menu's ring, on Play. */
    static void quitToMenu() throws Exception {
        // The pause key is only taken in gameplay (state 0) while Robin is not busy.
        Phone.waitFor("Robin not busy", () -> !busy() && core() == 0);
        Phone.press(Phone.SOFT_RIGHT);
        // 33 is the pause menu and 43 the quit confirmation.
        waitCore(33);
        Phone.press(Phone.UP);               // the list wraps: Resume -> Quit
        Phone.press(Phone.FIRE);
        waitCore(43);
        Phone.press(Phone.DOWN);             // No -> Yes
        Phone.press(Phone.FIRE);
        Phone.waitForState(32);
        Phone.press(Phone.FIRE);             // "press any key"
        Phone.waitFor("the menu ring", () -> Phone.menuState() == 1);
    }

    /** From the ring on Play: slot 1 (saved game) -> Continue -> loading -> gameplay. */
    static void continueGame() throws Exception {
        Phone.menuKey(Phone.FIRE);
        if (Phone.node() != 135) {
            throw new AssertionError("expected the saved-game slot 135, got " + Phone.node());
        }
        Phone.menuKey(Phone.FIRE);
        if (Phone.node() != 28) {
            throw new AssertionError("expected Continue (28), got " + Phone.node());
        }
        Phone.press(Phone.FIRE);
        waitPlaying();
    }

    /** Waits until the canvas runs the game and GameCore is in gameplay (state 0). */
    static void waitPlaying() throws Exception {
        // Canvas state 16 runs the game. The 200 ms lets the first frames be drawn.
        Phone.waitFor("gameplay", () -> Phone.state() == 16 && Phone.get("GameCore", "instance") != null && core() == 0);
        Thread.sleep(200);
    }

    static void waitCore(int state) throws Exception {
        Phone.waitFor("GameCore state " + state, () -> core() == state);
    }

    /** Puts the player on the centre of a tile (to save walking), and waits a few frames. */
    static void teleport(int tileX, int tileY) throws Exception {
        // Tile centre in pixels: tile 10 gives 252.
        teleportPx(tileX * 24 + 12, tileY * 24 + 12);
    }

    static void teleportPx(int px, int py) throws Exception {
        // the fields that Actor.setPosition sets (no Method.invoke: after ~15 calls the JDK would generate an
        // accessor class, which MicroEmulator's MIDlet class loader refuses)
        Object p = player();
        set(p, "pixelX", px);
        set(p, "pixelY", py);
        set(p, "fixedX", px << 10);
        set(p, "fixedY", py << 10);
        Thread.sleep(150);
    }

    /** Actor.isPlayerBusy(): Robin plays animation 33..35 (opens a chest, receives an item, milestone). */
    static boolean busy() throws Exception {
        int a = i(player(), "animation");
        // Animations 33, 34 and 35 inclusive.
        return a >= 33 && a <= 35;
    }

    /** A text of the current language (GameCanvas.getText for the ids held in FLANG_<n>f). */
    static String text(int id) throws Exception {
        return ((String[]) Phone.get("GameCanvas", "strings"))[id];
    }

    /** Holds a direction key for ms, then waits long enough that the next press is no double tap. */
    static void walk(int key, int ms) throws Exception {
        Phone.hold(key, ms);
        // The pause keeps the next press of the same key from being taken as a double tap.
        Thread.sleep(250);
    }

    /** Turns the player to a direction with a short tap (no double tap). */
    static void face(int key) throws Exception {
        Phone.hold(key, 40);
        Thread.sleep(350);
    }

    /** Presses fire (a short tap: talk, pick up, open, strike) and waits out the double-tap window. */
    static void fire() throws Exception {
        Phone.press(Phone.FIRE);
        Thread.sleep(200);
    }

    /** Walks with the key until the condition holds (at most ms), and still holds once the game has the release. */
    static void walkUntil(int key, int ms, Phone.Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The key is pressed directly and held until the check holds, with no fixed hold time.
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        try {
            while (!check.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("walked " + ms + " ms without reaching the goal");
                }
                Thread.sleep(20);
            }
        } finally {
            // Released even on timeout, so no key stays down for the next step.
            Phone.release(key);
        }
        if (!check.holds()) {   // the release reached the game late, and Robin walked on past the goal: back to it
            // For example, UP + DOWN - UP = DOWN. The retry gets the full ms again.
            walkUntil(Phone.UP + Phone.DOWN - key, ms, check);   // UP/DOWN and LEFT/RIGHT have the same sum
            return;
        }
        // Lets the stop settle before the caller reads positions.
        Thread.sleep(300);
    }

    /**
     * Takes a level exit: puts Robin on the tile before it, walks with the key until the prompt shows,
     * presses fire and waits for the new level (gameplay, or the stage-intro screen 192 if a script shows it).
     */
    static void takeExit(int tileX, int tileY, int key, int toLevel) throws Exception {
        teleport(tileX, tileY);
        // messageType 1 is the exit prompt.
        walkUntil(key, 4000, () -> (Integer) Phone.get("GameCore", "messageType") == 1);
        Phone.press(Phone.FIRE);
        // An arrival script may show the stage intro (192) instead of gameplay.
        Phone.waitFor("level " + toLevel, () -> level() == toLevel && (core() == 0 || core() == 192));
        Thread.sleep(300);
    }

    /** Leaves a stage-intro screen (192) if one is shown: an arrival script shows it in the level's first frame. */
    static void skipIntro() throws Exception {
        // Waits one frame so an arrival script has run before checking for 192.
        Phone.frame("the level's first frame", Phone.canvas());
        if (core() == 192) {
            Phone.press(Phone.FIRE);
        }
        waitPlaying();
    }

    /** New game, then from level 0 through the north gate into level 1 (the first arrival sets stage 1). */
    static void toLevel1() throws Exception {
        newGame(NORMAL);
        takeExit(8, 4, Phone.UP, 1);
        skipIntro();
    }

    /** ... and on through level 1 (past its locked door) into level 2, Scorpion Canyon. */
    static void toLevel2() throws Exception {
        toLevel1();
        takeExit(9, 3, Phone.UP, 2);
        skipIntro();
    }

    /** ... and through level 2 into level 3, the Oasis of Palms. */
    static void toLevel3() throws Exception {
        toLevel2();
        takeExit(14, 3, Phone.UP, 3);
        skipIntro();
    }

    /** Turns Robin towards the actor (a short tap on the direction key) and strikes with fire. */
    static void strikeAt(Object enemy) throws Exception {
        int dx = i(enemy, "pixelX") - x();
        int dy = i(enemy, "pixelY") - y();
        // Vertical wins ties, and zero offset gives DOWN. For example, dx = 10, dy = -10 gives UP.
        int key = Math.abs(dy) >= Math.abs(dx) ? (dy < 0 ? Phone.UP : Phone.DOWN) : (dx < 0 ? Phone.LEFT : Phone.RIGHT);
        face(key);
        Phone.press(Phone.FIRE);
        Thread.sleep(250);
    }

    /** Test shortcut: tops up Robin's health (the game's own value, inventory[0] hearts = 2x half hearts). */
    static void keepAlive() throws Exception {
        // inventory[0] = 3 hearts gives max = 6 half hearts.
        int max = inventory()[0] * 2;
        // Refills only when at least two halves are missing and the state is not negative. With
        // max 6, health 4 is refilled and 5 is not.
        if (health() < max - 1 && i(player(), "state") >= 0) {
            set(player(), "health", max);
        }
    }

    static boolean dead(Object actor) throws Exception {
        return i(actor, "state") == stateInactive();
    }

    /** The item marker an enemy drops (params[0] of the enemy = index into Actor.markers). */
    static Object drop(Object enemy) throws Exception {
        return markers()[params(enemy)[0]];
    }

    /** Presses fire until the dialog is over (GameCore back in gameplay); returns the number of presses. */
    static int readDialog() throws Exception {
        int presses = 0;
        // GameCore states 129..134 are dialog states.
        while (core() >= 129 && core() <= 134) {
            Phone.press(Phone.FIRE);
            Thread.sleep(150);
            // Caps the loop so a dialog that never ends fails instead of hanging the test.
            if (++presses > 60) {
                throw new AssertionError("the dialog does not end");
            }
        }
        return presses;
    }

    // ---- screen ---------------------------------------------------------------------------------

    /** The emulator's screen as last painted (headless NoUiDisplayComponent). */
    static BufferedImage screen() throws Exception {
        Field f = Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        Object common = f.get(null);
        Field c = Common.class.getDeclaredField("emulatorContext");
        c.setAccessible(true);
        org.microemu.EmulatorContext context = (org.microemu.EmulatorContext) c.get(common);
        org.microemu.device.j2se.J2SEMutableImage image =
            (org.microemu.device.j2se.J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
        java.awt.Image awt = image.getImage();
        // Copying into a TYPE_INT_RGB image gives a fixed snapshot that later painting cannot
        // change, and getRGB reads plain RGB.
        BufferedImage copy = new BufferedImage(awt.getWidth(null), awt.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(awt, 0, 0, null);
        return copy;
    }
}
