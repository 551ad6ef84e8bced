/*
 * Launches a MIDlet in headless MicroEmulator inside this JVM and gives tests the game's canvas
 * once the engine publishes it in InputManager.canvas. The static started flag, guarded by the
 * class lock, lets only the first call launch anything, so later calls, whatever MIDlet they name,
 * just wait for and return the canvas already published. Tests then poll with await, read or write
 * private fields by name through reflection, and send keys by invoking the canvas's own key
 * handlers on the calling thread.
 */
package suite;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import engine.InputManager;

/** Starts one MIDlet of the suite in MicroEmulator's headless mode, in this JVM, and drives its canvas. */
public final class Emulator {
    /**
     * Raw key codes handed straight to keyPressed and keyReleased; RulesTest checks that
     * InputManager maps the first five to actions 1 to 5 and the last two to the left and right
     * soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    public static synchronized Canvas start(final String midlet) throws Exception {
        if (!started) {
            started = true;
            // The emulator runs on its own daemon thread so this call can return and the thread
            // does not keep the JVM alive after the tests; record stores are kept in memory, so
            // every run starts with none.
            Thread thread = new Thread(() -> Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory",
                    "--device", "org/microemu/device/large/device.xml", "--propertiesjad", "target/suite.jad", midlet}));
            thread.setDaemon(true);
            thread.start();
        }
        await("the canvas", () -> InputManager.canvas != null);
        return InputManager.canvas;
    }

    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 60 s; fail throws an AssertionError, which ends the loop,
        // and any exception from the condition goes straight to the caller.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static Object get(Object target, String name) throws Exception {
        // Searches the runtime class and then each superclass, so a private field declared higher
        // up is still found; the most derived declaration of a name wins.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value) throws Exception {
        // Unlike get, this looks only in the target's own class, so a field declared in a
        // superclass throws NoSuchFieldException here.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    public static void hold(int key) throws Exception {
        // The handler runs on the caller's thread, not the emulator's event thread, and is looked
        // up with getMethod, so it must be public on the canvas's class.
        InputManager.canvas.getClass().getMethod("keyPressed", int.class).invoke(InputManager.canvas, key);
    }

    public static void release(int key) throws Exception {
        InputManager.canvas.getClass().getMethod("keyReleased", int.class).invoke(InputManager.canvas, key);
    }

    public static void press(int key) throws Exception {
        // No pause between the two calls, so the key counts as held for nothing longer than
        // keyPressed itself.
        hold(key);
        release(key);
    }
}
