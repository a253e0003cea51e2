import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the packed MIDlet suite in MicroEmulator (headless), so the game's classes
 * come from the jar through MicroEmulator's class loader, as they do when the emulator runs it.
 * The emulator never paints in headless mode, so the tests run the frames: paint() is what the
 * emulator calls once per repaint, and it runs update() with the current state. Every start loads
 * the game's classes anew, so their static fields start fresh; the record store stays.
 */
final class Game {
    static final String JAR = System.getProperty("suite.jar", "target/blockbreaker.jar");
    final ClassLoader loader;
    final Class<?> canvasClass;
    final Object canvas;
    final Image screen;
    final Graphics g;

    static {
        // The emulator keeps record stores under user.home: the tests get a fresh one per run.
        File home = new File("target/test-home");
        delete(home);
        System.setProperty("user.home", home.getAbsolutePath());
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    private Game() throws Exception {
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", JAR});
        Object midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || midlet == before || !midlet.getClass().getName().equals("cMIDlet")) {
            throw new IllegalStateException("the emulator did not start the suite");
        }
        loader = midlet.getClass().getClassLoader();
        canvasClass = cls("BlockBreakerCanvas");
        canvas = get("game", cls("cMIDlet"));
        screen = Image.createImage(128, 128);
        g = screen.getGraphics();
    }

    /** A fresh game, as the emulator starts it: state 10, nothing loaded. */
    static Game start() throws Exception {
        return new Game();
    }

    /** A fresh game run through start-up to the main menu, sound left off. */
    static Game atMenu() throws Exception {
        Game game = start();
        game.until(1005, 400);
        game.press(-5); // "No", the preset answer to "Enable Sounds ?"
        game.until(20, 1);
        return game;
    }

    Class<?> cls(String name) throws Exception {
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

    static Object get(String name, Object target) throws Exception {
        Field f = field(target, name);
        return f.get(target instanceof Class ? null : target);
    }

    static int i(Object target, String name) throws Exception {
        return ((Number) get(name, target)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = field(target, name);
        if (f.getType() == long.class && value instanceof Integer) {
            value = Long.valueOf((Integer) value);
        }
        f.set(target instanceof Class ? null : target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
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
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
