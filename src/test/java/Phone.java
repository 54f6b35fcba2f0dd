/*
 * Starts the built jar under MicroEmulator's headless runner with a file record store and a
 * 240x320 screen, then finds MainCanvas's running instance. Tests drive the game by invoking that
 * canvas's key and pointer callbacks and read or write the game's static and instance fields by
 * reflection. Classes are looked up by name in the MIDlet's own class loader, where the running
 * game's classes live. Key and touch helpers wait first until no loading or transition is active,
 * and every wait polls with a 60 second limit.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet suite in MicroEmulator's headless mode and drives it through MainCanvas's own callbacks. */
public final class Phone {
    /**
     * Key codes the tests send to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private final ClassLoader loader;
    final Object canvas;

    private Phone(MIDlet midlet) throws Exception {
        // The game's classes come from this loader; loading them by name elsewhere could give
        // classes whose statics are not the running game's.
        loader = midlet.getClass().getClassLoader();
        canvas = waitFor(() -> get("MainCanvas", "instance"));
    }

    /** Starts the game with an empty record store, and waits for the main menu. */
    static Phone start() throws Exception {
        // Removing the emulator's directory empties the record store, so the game starts with no
        // save and default settings.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        return restart();
    }

    /** Starts the game again with the record store that the last run left. */
    static Phone restart() throws Exception {
        // Clearing the current MIDlet keeps the wait below from returning the previous run's
        // MIDlet.
        MIDletBridge.setCurrentMIDlet(null);
        // The device size fixes the screen coordinates that touch tests use.
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", new File("target/havenlight.jar").getAbsolutePath()});
        Phone phone = new Phone(waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("HavenLight") ? MIDletBridge.getCurrentMIDlet() : null));
        // The main menu, PlayScreen, is the point from which every test starts.
        phone.waitUntil(() -> phone.on("PlayScreen"));
        phone.settle();
        return phone;
    }

    void quit() throws Exception {
        set("MainCanvas", "quitting", true);
        // Leaves time for the game loop to see the flag and end.
        Thread.sleep(300);
    }

    Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    Object get(String className, String field) throws Exception {
        return get(type(className), null, field);
    }

    static Object get(Class<?> type, Object target, String field) throws Exception {
        // getDeclaredField sees only fields declared by that class itself, not inherited ones.
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    Object get(Object target, String field) throws Exception {
        return get(target.getClass(), target, field);
    }

    void set(String className, String field, Object value) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Calls a static method of the named class. */
    Object call(String className, String method, Object... args) throws Exception {
        return invoke(type(className), null, method, args);
    }

    /** Calls a method of the game's object. */
    Object call(Object target, String method, Object... args) throws Exception {
        return invoke(target.getClass(), target, method, args);
    }

    private static Object invoke(Class<?> type, Object target, String method, Object... args) throws Exception {
        // Matches by name and argument count only; the first such method found is called, and
        // boxed arguments are unboxed by reflection.
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    int screen() throws Exception {
        return (Integer) get("MainCanvas", "currentScreenId");
    }

    /** The current Screen object: the title, the menu or the GameStage. */
    Object current() throws Exception {
        return get("MainCanvas", "currentScreen");
    }

    /** Whether the current Screen is of the named class. */
    boolean on(String screenClass) throws Exception {
        return current() != null && current().getClass().getName().equals(screenClass);
    }

    /** Waits until no transition or loading screen swallows the keys. */
    void settle() throws Exception {
        // loadState 0 with loading inactive means keys reach the current screen; the extra 150 ms
        // lets a frame pass.
        waitUntil(() -> (Integer) get("MainCanvas", "loadState") == 0 && !(Boolean) get("MainCanvas", "loadingActive"));
        Thread.sleep(150);
    }

    /** A tap: the key goes down for a frame, then up. */
    void press(int keyCode) throws Exception {
        settle();
        hold(keyCode);
        // 100 ms down spans at least one frame, so the game sees the key held before release.
        Thread.sleep(100);
        release(keyCode);
        Thread.sleep(150);
    }

    void hold(int keyCode) throws Exception {
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
    }

    void release(int keyCode) throws Exception {
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
    }

    void touch(int x, int y) throws Exception {
        settle();
        canvas.getClass().getMethod("pointerPressed", int.class, int.class).invoke(canvas, x, y);
        Thread.sleep(100);
        canvas.getClass().getMethod("pointerReleased", int.class, int.class).invoke(canvas, x, y);
        Thread.sleep(150);
    }

    interface Probe<T> {
        T get() throws Exception;
    }

    static <T> T waitFor(Probe<T> probe) throws Exception {
        // Polls every 20 ms for up to 60 seconds; a null result means not yet.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            T value = probe.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    void waitUntil(Probe<Boolean> probe) throws Exception {
        // Maps false to null so waitFor keeps polling until the probe holds.
        waitFor(() -> probe.get() ? Boolean.TRUE : null);
    }

    private static void deleteTree(File file) {
        // listFiles is null for a missing path or a plain file; delete then removes the file, or
        // does nothing if there is none.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
