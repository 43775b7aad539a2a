package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in the headless host, as a user's run does, presses keys through the host and
 * reads the game's own state by reflection: its classes are the host loader's, not the test's.
 */
final class GameHost {

    private GameHost() {
    }

    /** Starts a fresh MIDlet and waits for it to stand at the given screen state. */
    static Object start(int state) {
        Object old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "memory", "unnamed.GameMIDlet"});
        until("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != old
                && MIDletBridge.getCurrentMIDlet() != null && get(midlet(), "screen") != null);
        until("screen state " + state, () -> state() == state);
        return screen();
    }

    /** Starts the game, waits for the main menu and stops its loop, so a test drives it alone. */
    static Object halted() {
        Object screen = start(8);
        set(screen, "running", false);
        until("the game loop to stop", () -> (Boolean) get("MonkeyKingScreen", "gameStopped"));
        return screen;
    }

    static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Object screen() {
        return get(midlet(), "screen");
    }

    static int state() {
        return (Integer) get(screen(), "screenState");
    }

    static Class<?> type(String name) {
        try {
            return Class.forName("unnamed." + name, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void key(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    /** Polls until the condition holds, failing after a generous deadline. */
    static void until(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Reads a field of an object, or a static field when the target is a class name. */
    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof String ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof String ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method by name on an object, or a static one when the target is a class name. */
    static Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof String ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(Object target, String name) {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }
}
