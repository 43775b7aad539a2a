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

    /** The game's MIDlet of the last start; it stays readable after the host has let it go. */
    private static Object game;

    private GameHost() {
    }

    /** Ends the JVM's earlier game, starts a fresh MIDlet and waits for the given screen state. */
    static Object start(int state) {
        // Kept before the host starts a new MIDlet, so the wait below can tell the new one from
        // it.
        Object old = game;
        if (old != null) {
            set(screen(), "running", false);
            // The earlier game's loop flag is cleared and its sound stopped before a second MIDlet
            // starts in the same JVM.
            call(get("GameView", "soundManager"), "stop");
        }
        Headless.main(new String[] {"--rms", "memory", "unnamed.GameMIDlet"});
        // Until the host has set the new MIDlet, the current one is still the old game or null.
        until("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != old
                && MIDletBridge.getCurrentMIDlet() != null);
        game = MIDletBridge.getCurrentMIDlet();
        // state() reads this field, so it must not run before the screen exists.
        until("its screen", () -> get(game, "screen") != null);
        until("screen state " + state, () -> state() == state);
        return screen();
    }

    /** Starts the game, waits for the main menu and stops its loop, so a test drives it alone. */
    static Object halted() {
        Object screen = start(8);
        set(screen, "running", false);
        // Clearing running only asks the loop to stop. gameStopped says it has, and after that no
        // frame runs between the test's calls.
        until("the game loop to stop", () -> (Boolean) get("MonkeyKingScreen", "gameStopped"));
        return screen;
    }

    /** Starts the game and, from the main menu, a new one at the given level; waits for play. */
    static Object play(int level) {
        Object screen = start(8);
        // Level 1 needs no list, because the select key below starts it straight from the main
        // menu. Higher levels must first be unlocked so the level list offers them.
        if (level > 1) {
            set("MonkeyKingScreen", "unlockedLevels", level);
            // Opens the level list. Each down key below moves one level on, so level n takes n - 1
            // steps.
            key(-5);
            for (int i = 1; i < level; i++) {
                key(-2);
            }
        }
        // Chooses New game at level 1, or the highlighted level in the list.
        key(-5);
        // State 1 is play.
        until("play", () -> state() == 1);
        return screen;
    }

    /** Puts a sprite, standing still, at a map position. */
    static void place(Object sprite, int x, int y) {
        // The move state and ladder flag are set after the zero jump, so their values are the ones
        // left, whatever the jump set.
        call(sprite, "jump", 0, 0, 0, 0);
        set(sprite, "moveState", 1);
        set(sprite, "onLadder", false);
        call(sprite, "setPosition", x, y);
    }

    static Object midlet() {
        // This may be a MIDlet the host has already destroyed, and its fields are still read.
        return game;
    }

    static Object screen() {
        return get(midlet(), "screen");
    }

    static int state() {
        return (Integer) get(screen(), "screenState");
    }

    static Class<?> type(String name) {
        try {
            // Loaded through the MIDlet's own class loader, because the test's loader holds other
            // copies of these classes. Initializing them makes their statics readable.
            return Class.forName("unnamed." + name, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void key(int code) {
        // The press goes through the host's display, so the game handles it on the host's threads.
        // Its effects can only be seen after a wait.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    /** Polls until the condition holds, failing after a generous deadline. */
    static void until(String what, BooleanSupplier condition) {
        // One minute. The deadline is checked only after the condition fails, so a condition that
        // already holds costs no sleep.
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
            // A String target names a class and reads that class's static field, so a String
            // object itself can never be read this way.
            return field(target, name).get(target instanceof String ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object target, String name) {
        // Goes through Number, so byte, short, int and long fields all work. A long outside int
        // range is cut to its low 32 bits.
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof String ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Builds one of the game's objects through its constructor of that many arguments. */
    static Object make(String name, Object... args) {
        // Matches on argument count alone. If two constructors have that count, whichever
        // reflection lists first is used, and that order is not specified.
        for (java.lang.reflect.Constructor<?> c : type(name).getDeclaredConstructors()) {
            if (c.getParameterCount() == args.length) {
                try {
                    c.setAccessible(true);
                    return c.newInstance(args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no constructor for " + name);
    }

    /** A record of a record store, as the game reads it; null when the store is missing. */
    static byte[] record(String store, int id) {
        return (byte[]) call("GameMIDlet", "readRecord", store, id);
    }

    /** Waits until the settings record holds the value at the index. */
    static void untilSaved(int index, int value) {
        until("the saved settings", () -> {
            // Record 1 of store MK1 is the settings record. It is null until the store exists.
            byte[] saved = record("MK1", 1);
            return saved != null && saved[index] == value;
        });
    }

    /** Calls a method by name on an object, or a static one when the target is a class name. */
    static Object call(Object target, String name, Object... args) {
        // Searches from the class up through its superclasses. The first method with that name and
        // argument count wins, whatever its parameter types.
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        // An exception thrown inside the method arrives wrapped in
                        // InvocationTargetException, so it fails the test as an AssertionError.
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
        // A field declared in a subclass hides one of the same name further up.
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
