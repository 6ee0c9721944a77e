package src;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator, headless on a 240x320 screen with a record store in memory,
 * and plays it through the phone's keys. The game's classes live in the MIDlet class loader,
 * so their state is read by reflection.
 */
final class Phone {
    /**
     * MIDP key codes: the keypad digits are their ASCII codes ('2' = 50, '8' = 56, '5' = 53, '0' =
     * 48); the soft keys are MicroEmulator's negative codes.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, ZERO = 48;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static ClassLoader loader;

    private Phone() {
    }

    /** Starts src.MainMIDlet as the phone does, and waits for the game canvas to run. */
    static void start() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", "target/classes",
            "--propertiesjad", "target/robinhood.jad", "src.MainMIDlet"});
        // The game's classes come from the MIDlet's own loader; every get, set and call resolves
        // through it, so it is taken anew after each start.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // The canvas is null until the MIDlet has made it.
        waitFor("the game canvas", () -> canvas() != null && ((Canvas) canvas()).isShown());
        // A shown canvas is not enough: keys are only read once the loop thread exists.
        waitFor("the game loop", () -> get(canvas(), "thread") != null);
    }

    /** Ends the running game as the phone does and starts it again, with the same record store. */
    static void restart() throws Exception {
        Object old = canvas();
        if (old != null) {
            // Ends the old game loop before the MIDlet is set up again.
            old.getClass().getMethod("shutdown").invoke(old);
        }
        Field common = field(Common.class, "instance");
        // The running Common is only reachable through its private static field.
        Common.class.getMethod("initMIDlet", boolean.class).invoke(common.get(null), true);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // Must be a different canvas, or the wait would pass at once on the old one.
        waitFor("the new game canvas", () -> canvas() != null && canvas() != old && ((Canvas) canvas()).isShown());
        waitFor("the game loop", () -> get(canvas(), "thread") != null);
    }

    /** From the first-run screens (language 0, sound off) to the main menu's ring, on Play. */
    static void toMenu() throws Exception {
        press(FIRE);
        waitForState(65);
        press(FIRE);
        waitForState(32);
        press(FIRE);
        waitFor("the menu ring", () -> menuState() == 1);
    }

    static Object menu() throws Exception {
        return get(canvas(), "menuScene");
    }

    static int menuState() throws Exception {
        // -1 when no menu scene exists, e.g. during the first-run screens.
        return menu() == null ? -1 : (Integer) get(menu(), "state");
    }

    /** Text id of the selected menu node. */
    static int node() throws Exception {
        return ((int[]) get(menu(), "current"))[0];
    }

    /** Presses a key in the menu ring and waits for the ring to settle. */
    static void menuKey(int key) throws Exception {
        press(key);
        // States 3 and 4 are the ring turning; keys pressed then could be lost.
        waitFor("the ring to settle", () -> menuState() != 3 && menuState() != 4);
    }

    static byte[] settings() throws Exception {
        return (byte[]) get("GameCanvas", "settings");
    }

    static Object canvas() throws Exception {
        return get("GameCanvas", "instance");
    }

    static int state() throws Exception {
        return (Integer) get(canvas(), "state");
    }

    /** A static field of a game class. */
    static Object get(String className, String field) throws Exception {
        // Static fields only: the target of get is null.
        return field(loader.loadClass("src." + className), field).get(null);
    }

    static Object get(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    static void set(String className, String field, Object value) throws Exception {
        field(loader.loadClass("src." + className), field).set(null, value);
    }

    static Object call(String className, String method, Object... args) throws Exception {
        for (Method m : loader.loadClass("src." + className).getDeclaredMethods()) {
            // Matched by name and argument count only; the first such method declared wins, and
            // primitive parameters take boxed arguments.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Presses and releases a key, then gives the game a few frames. */
    static void press(int key) throws Exception {
        hold(key, 100);
    }

    /**
     * Holds a key for at least ms, and until the game loop has run a whole frame with it (the game reads its keys
     * once a frame, however busy the machine), then releases it and gives the game a few frames.
     */
    static void hold(int key, int ms) throws Exception {
        // The deadline is taken before the event is delivered, so time spent waiting counts toward
        // ms.
        long end = System.currentTimeMillis() + ms;
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Object canvas = canvas();
        display.keyPressed(key);
        delivered(display, canvas);
        frame("a frame with key " + key, canvas);
        // Zero when delivery and the frame already took longer than ms.
        Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
        display.keyReleased(key);
        delivered(display, canvas);
        // Gives the game a few frames to act on the release.
        Thread.sleep(150);
    }

    /** Releases a key, waits until the game has received the release and run a whole frame after it. */
    static void release(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Object canvas = canvas();
        display.keyReleased(key);
        delivered(display, canvas);
        frame("a frame without key " + key, canvas);
    }

    /** Waits until GameCanvas.lastFrameTime has moved on twice: a whole frame has run since. */
    static void frame(String what, Object canvas) throws Exception {
        // Two changes are needed: the first may be a frame that began before the key arrived.
        long[] frames = {frameTime(canvas), 0};
        waitFor(what, () -> {
            long now = frameTime(canvas);
            if (now != frames[0]) {
                frames[0] = now;
                frames[1]++;
            }
            // Stops waiting if the game loop ended, so an Exit does not end in a timeout.
            return frames[1] >= 2 || gone(canvas);
        });
    }

    /** Waits until MicroEmulator's event thread has handed the game the key events sent before. */
    private static void delivered(DisplayAccess display, Object canvas) throws Exception {
        boolean[] done = {false};
        // callSerially runs after the events queued before it, so the flag means the key event was
        // handed over.
        display.getDisplay().callSerially(() -> done[0] = true);
        waitFor("the key event", () -> done[0] || gone(canvas));
    }

    /** GameCanvas.lastFrameTime: set as each frame of the game loop starts. */
    private static long frameTime(Object canvas) throws Exception {
        return (Long) get(canvas, "lastFrameTime");
    }

    /** The game loop of this canvas has ended (Exit, or the phone ended the MIDlet). */
    private static boolean gone(Object canvas) throws Exception {
        return canvas() != canvas || (Boolean) get(canvas, "quitting");
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // Polls every 50 ms for up to 15 s; the AssertionError fails the test with what was
        // awaited.
        long end = System.currentTimeMillis() + 15000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    static void waitForState(int state) throws Exception {
        waitFor("canvas state " + state, () -> state() == state);
    }
}
