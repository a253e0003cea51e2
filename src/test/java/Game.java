/*
 * Starts the packed game inside MicroEmulator and gives tests a handle for running its frames,
 * pressing keys, and reading or writing its fields by name. The constructor boots the suite with
 * file record stores and finds the canvas through cMIDlet's static field game. It keeps an
 * offscreen 128x128 Graphics that every frame() passes to paint(). Only one game is live at a
 * time: current records it, and start() and restart() end it before booting the next. The static
 * helpers reach fields and methods by name through reflection on the suite's own class loader, so
 * they work on any object from the suite.
 */
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test harness: starts the packed MIDlet suite in MicroEmulator (headless), so the game's classes
 * come from the jar through MicroEmulator's class loader, as they do when the emulator runs it.
 * The tests run the frames: paint() is what the emulator calls once per repaint, and it runs
 * update() with the current state; the game's own loop keeps running the clock. Every start loads
 * the game's classes anew, so their static fields start fresh; start() also begins with no save,
 * while restart() keeps the record store the last game left.
 */
final class Game {
    /**
     * The suite.jar system property can replace this path.
     */
    static final String JAR = System.getProperty("suite.jar", "target/blockbreaker.jar");
    static final File HOME = new File("target/test-home");
    final Object midlet;
    final ClassLoader loader;
    final Class<?> canvasClass;
    final Object canvas;
    final Image screen;
    final Graphics g;

    static {
        // The emulator keeps record stores under user.home: the tests get their own.
        System.setProperty("user.home", HOME.getAbsolutePath());
    }

    private static void delete(File file) {
        // Children go first because a directory must be empty to delete. listFiles returns null
        // for a plain file or a missing path, and that ends the recursion.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    private Game() throws Exception {
        // The MIDlet current before the boot is kept, so one left by an earlier game is not taken
        // for the new one.
        Object before = MIDletBridge.getCurrentMIDlet();
        Common emulator = new Common(new FramesByTest());
        // --rms file keeps record stores as files under user.home, which is HOME, so deleting HOME
        // removes the save.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "file", JAR));
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Anything other than a newly current cMIDlet is treated as a failed boot.
        if (midlet == null || midlet == before || !midlet.getClass().getName().equals("cMIDlet")) {
            throw new IllegalStateException("the emulator did not start the suite");
        }
        this.midlet = midlet;
        loader = midlet.getClass().getClassLoader();
        canvasClass = cls("BlockBreakerCanvas");
        canvas = get("game", cls("cMIDlet"));
        screen = Image.createImage(128, 128);
        g = screen.getGraphics();
    }

    /**
     * MicroEmulator's headless context (as org.microemu.app.Headless sets it up), except that the
     * display ignores repaint requests: the frames are the tests' to run, one paint() at a time.
     */
    static final class FramesByTest implements EmulatorContext {
        final DisplayComponent display = new NoUiDisplayComponent() {
            public void repaintRequest(int x, int y, int width, int height) {
            }
        };
        final InputMethod input = new J2SEInputMethod();
        final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        final FontManager fonts = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return display;
        }

        public InputMethod getDeviceInputMethod() {
            return input;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fonts;
        }

        public InputStream getResourceAsStream(String name) {
            // Resources are looked up through the current MIDlet's class, so they come from the
            // jar's class loader.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            return false;
        }
    }

    /**
     * The game that end() stops before the next start. It is null until the first start.
     */
    private static Game current;

    /** A fresh game with no save, as the emulator starts it: state 10, nothing loaded. */
    static Game start() throws Exception {
        end();
        // HOME is deleted after the old game has ended, so its record store cannot be rewritten
        // after the deletion.
        delete(HOME);
        return current = new Game();
    }

    /** The game started again over the save the last one left. */
    static Game restart() throws Exception {
        end();
        return current = new Game();
    }

    /** Ends the last game as its run loop does (state -1), before its successor starts. */
    private static void end() throws Exception {
        if (current != null) {
            // Setting state -1 makes the run loop end the MIDlet. The bridge is polled every 10 ms
            // for up to about one second. If the MIDlet is still current after that, the code
            // carries on anyway after a further 50 ms.
            current.set("state", -1);
            for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == current.midlet; i++) {
                Thread.sleep(10);
            }
            Thread.sleep(50);
        }
    }

    /** A fresh game run through start-up to the main menu, sound left off. */
    static Game atMenu() throws Exception {
        Game game = start();
        // Start-up has up to 400 frames to reach the sound prompt (1005). The main menu (20) must
        // follow within one frame of the answer.
        game.until(1005, 400);
        game.press(-5); // "No", the preset answer to "Enable Sounds ?"
        game.until(20, 1);
        return game;
    }

    /** New game from the main menu: the world card, the staged loading, then level 1 (state 5). */
    static Game newGame() throws Exception {
        Game game = atMenu();
        // Two fire taps pass the menu and the world card. Level 1 must then start within 20
        // frames.
        game.tap(-5);
        game.tap(-5);
        game.until(5, 20);
        return game;
    }

    /** Whether the MIDlet has ended (notifyDestroyed). */
    boolean destroyed() throws Exception {
        // Reads the emulator's private destroyed field on MIDlet, which ends up true after
        // notifyDestroyed.
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(midlet);
    }

    Class<?> cls(String name) throws Exception {
        // Loads and initializes the class through the suite's class loader. Class.forName with the
        // test's own loader would give a different class from the one the game runs.
        return Class.forName(name, true, loader);
    }

    /** One frame, as run() asks for it: paint() with the current state. */
    void frame() throws Exception {
        call(canvas, "paint", g);
    }

    void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Runs frames until state is reached; fails after max frames. */
    void until(int state, int max) throws Exception {
        // The state is checked before each frame, so a game already in that state runs no frames.
        for (int i = 0; i < max && i("state") != state; i++) {
            frame();
        }
        if (i("state") != state) {
            throw new AssertionError("state " + i("state") + " instead of " + state);
        }
    }

    /** A key pressed before a frame and released after it. */
    void press(int keyCode) throws Exception {
        call(canvas, "keyPressed", keyCode);
        frame();
        call(canvas, "keyReleased", keyCode);
    }

    /** A new press: a frame with the key up first, as on a phone that keeps repainting. */
    void tap(int keyCode) throws Exception {
        // The extra frame lets the game see the key up before the new press, so the press counts
        // as a fresh one.
        frame();
        press(keyCode);
    }

    void hold(int keyCode) throws Exception {
        call(canvas, "keyPressed", keyCode);
    }

    void release(int keyCode) throws Exception {
        call(canvas, "keyReleased", keyCode);
    }

    // Reflection over the suite's classes: static members of the canvas by default.

    Object get(String name) throws Exception {
        return get(name, canvasClass);
    }

    int i(String name) throws Exception {
        // The Number cast accepts any numeric field type, whether byte, short, int or long.
        return ((Number) get(name)).intValue();
    }

    long l(String name) throws Exception {
        return ((Number) get(name)).longValue();
    }

    boolean b(String name) throws Exception {
        return (Boolean) get(name);
    }

    void set(String name, Object value) throws Exception {
        set(canvasClass, name, value);
    }

    Object call(String name, Object... args) throws Exception {
        return call(canvasClass, name, args);
    }

    /** A new instance of one of the suite's classes. */
    Object create(String className, Object... args) throws Exception {
        // Takes the first declared constructor with a matching argument count, without comparing
        // parameter types.
        for (Constructor<?> c : cls(className).getDeclaredConstructors()) {
            if (c.getParameterCount() == args.length) {
                c.setAccessible(true);
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(className);
    }

    static Object get(String name, Object target) throws Exception {
        Field f = field(target, name);
        // Passing a Class reads a static field (null receiver). Passing an object reads that
        // instance's field.
        return f.get(target instanceof Class ? null : target);
    }

    static int i(Object target, String name) throws Exception {
        return ((Number) get(name, target)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = field(target, name);
        // An Integer given for a long field is made a Long first, so callers can pass either, as
        // in set("money", 100000) and set("money", 16500L).
        if (f.getType() == long.class && value instanceof Integer) {
            value = Long.valueOf((Integer) value);
        }
        f.set(target instanceof Class ? null : target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        // Searches the class and then its superclasses, matching by name and argument count only.
        // Among same-count overloads, the pick follows getDeclaredMethods order, which Java leaves
        // unspecified. Primitive arguments arrive boxed, and invoke unboxes them.
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        // getDeclaredField looks only at this exact class, not at superclasses, so inherited
        // fields are not found here.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
