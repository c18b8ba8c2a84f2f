package unnamed;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts engine.GameMIDlet in MicroEmulator (as Headless does, with the game's own JAD properties), drives it
 * with key codes and pointer events, and reads the game's state. MicroEmulator loads the game's classes in its
 * own class loader, so the state is read by reflection through that loader.
 * A path is "Class.field.field[i]..."; "S." stands for the running ScriptRunner.
 */
public final class GameHarness {
    /**
     * MicroEmulator key codes for the directions, fire and the two soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static ClassLoader loader;

    public static void start() throws Exception {
        start("memory");
    }

    /** Starts (or starts again) the MIDlet; "file" record stores stay under user.home across starts. */
    public static void start(String rms) throws Exception {
        // Only on the first start in this JVM, while loader is still null.
        if (loader == null) clearRecordStores(new java.io.File(System.getProperty("user.home"), ".microemulator"));
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", rms, "--propertiesjad", "src/main/jad/GameMIDlet.jad",
                "--device", "org/microemu/device/large/device.xml", "engine.GameMIDlet"});
        // Waits up to 5 seconds, polling every 50 ms, for the new MIDlet to replace the old one.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == before; i++) Thread.sleep(50);
        // Later lookups go through the new MIDlet's loader, so they see its classes.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("GameCanvas.instance.scene", true, 10000);
    }

    /** The first start of a test run finds no record stores left by an earlier run. */
    private static void clearRecordStores(java.io.File file) {
        java.io.File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) clearRecordStores(children[i]);
        file.delete();
    }

    /** Starts the game and answers the opening screens: the two touch pages and the sound prompt (sound on). */
    public static void startToTitle() throws Exception {
        startToTitle("memory");
    }

    public static void startToTitle(String rms) throws Exception {
        start(rms);
        waitFor("S.panels[0].screen", "StoryMenuScreen", 15000);
        frames(10);
        key(SOFT_LEFT);
        key(SOFT_RIGHT);
        waitFor("StoryMenuScreen.introDone", true, 3000);
        key(SOFT_LEFT);
        waitFor("StoryMenuScreen.soundPrompted", true, 3000);
        waitFor("SoundManager.player", true, 5000);
        // 400 is Player.STARTED. Waits up to 250 frames for the music to play.
        for (int i = 0; i < 250 && get("SoundManager.player") != null && !Integer.valueOf(400).equals(call("SoundManager.player", "getState")); i++) frames(1);
        frames(5);
    }

    public static Class type(String name) throws Exception {
        // A name without a dot is taken from package unnamed.
        return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true, loader);
    }

    public static Object get(String path) throws Exception {
        // Every "S." is rewritten, so a field name ending in a capital S would break the path.
        String[] parts = path.replace("S.", "GameCanvas.instance.scene.").split("\\.");
        int first = 1;
        Object value;
        // For com and engine paths, the class name runs to the first part starting with an
        // uppercase letter.
        if (parts[0].equals("com") || parts[0].equals("engine")) {
            while (!Character.isUpperCase(parts[first - 1].charAt(0))) first++;
            StringBuilder name = new StringBuilder(parts[0]);
            for (int i = 1; i < first; i++) name.append('.').append(parts[i]);
            value = type(name.toString());
        } else {
            value = type(parts[0]);
        }
        boolean isStatic = true;
        for (int i = first; i < parts.length && value != null; i++) {
            String name = parts[i];
            int index = -1;
            if (name.endsWith("]")) {
                index = Integer.parseInt(name.substring(name.indexOf('[') + 1, name.length() - 1));
                name = name.substring(0, name.indexOf('['));
            }
            // The first field is static on the class. Later ones are instance fields on the
            // runtime class.
            value = field(isStatic ? (Class) value : value.getClass(), name).get(isStatic ? null : value);
            isStatic = false;
            if (index >= 0 && value != null) {
                // Indexes work on Vectors and arrays. A null value ends the walk and returns null.
                value = value instanceof Vector ? ((Vector) value).elementAt(index) : Array.get(value, index);
            }
        }
        return value;
    }

    public static int getInt(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    public static void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? null : get(path.substring(0, dot));
        // owner is a Class for a static field, otherwise an instance.
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        field(type, path.substring(dot + 1)).set(owner instanceof Class ? null : owner, value);
    }

    /** Calls a method by name on the object (or class) at the path, through a method handle (reflection's generated
     *  accessors fail in MicroEmulator's class loader after some fifteen calls to one method). */
    public static Object call(String path, String method, Object... args) throws Exception {
        Object owner = get(path);
        // Searches up through the superclasses. The first method with that name and argument count
        // wins, so overloads of equal count are not told apart.
        for (Class c = owner instanceof Class ? (Class) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
                    if (!(owner instanceof Class)) h = h.bindTo(owner);
                    try {
                        return h.invokeWithArguments(args);
                    } catch (Throwable t) {
                        // Errors are wrapped in a RuntimeException.
                        throw t instanceof Exception ? (Exception) t : new RuntimeException(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static Field field(Class type, String name) throws Exception {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    private static boolean matches(Object value, Object wanted) {
        if (wanted instanceof String && value != null && !(value instanceof String)) {
            // A String wanted against a non-String value compares the value's simple class name.
            return value.getClass().getSimpleName().equals(wanted);
        }
        if (wanted instanceof Number && value instanceof Number) {
            // Numbers compare as longs, so Integer 3 matches Short or Byte 3.
            return ((Number) wanted).longValue() == ((Number) value).longValue();
        }
        return wanted == null ? value == null : wanted.equals(value);
    }

    /** Waits until the path holds the value (a class's simple name stands for an instance of it). */
    public static void waitFor(String path, Object wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Object value = null;
        while (System.currentTimeMillis() < end) {
            try {
                value = get(path);
                // Waiting for TRUE also accepts any non-null, non-Boolean value, which is how a
                // path is waited on to exist.
                if (wanted == Boolean.TRUE && value != null && !(value instanceof Boolean)) return;
                if (matches(value, wanted)) return;
            } catch (NullPointerException e) {
                // A null partway through the path counts as not there yet.
                value = e;
            }
            Thread.sleep(20);
        }
        throw new AssertionError(path + " = " + value + ", waited for " + wanted);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, holding it for a few frames so the game loop sees it. */
    public static void key(int code) throws Exception {
        // The key is held for 3 frames, about 180 ms.
        display().keyPressed(code);
        frames(3);
        display().keyReleased(code);
        frames(3);
    }

    /** Holds a key only until the path holds the value: a walk then takes one step, however the frames fall. */
    public static void keyUntil(int code, String path, Object wanted) throws Exception {
        display().keyPressed(code);
        try {
            waitFor(path, wanted, 3000);
        } finally {
            display().keyReleased(code);
        }
    }

    public static void keys(int... codes) throws Exception {
        for (int code : codes) key(code);
    }

    public static void touch(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        frames(3);
        display().pointerReleased(x, y);
        frames(3);
    }

    public static void frames(int count) throws Exception {
        // A frame is taken as 60 ms. This only sleeps and does not sync with the game loop.
        Thread.sleep(count * 60L);
    }

    /** Confirms dialogs until no script runs, no scene loads (the canvas is busy, state 1, and drops the keys at the
     *  end) and no dialog, fade or wait holds the map, for up to the given time. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // FIRE confirms an open dialog.
            if ((Boolean) get("S.dialog.active")) key(FIRE);
            else if (getInt("S.scriptQueue.size") == 0 && getInt("S.transitionCount") == 0
                    && getInt("GameCanvas.instance.state") != 1) return;
            else frames(2);
        }
        throw new AssertionError("still busy: queue " + getInt("S.scriptQueue.size") + ", transitions " + getInt("S.transitionCount"));
    }

    /** From the title, "new game": the opening runs and the village loads. */
    public static void newGame() throws Exception {
        startToTitle();
        key(SOFT_LEFT);
        // Up to 100 settles until the village's player exists.
        for (int i = 0; i < 100 && get("S.sceneMap.player") == null; i++) settle(15000);
        settle(15000);
    }

    /** Queues one script line ("cmd arg;cmd arg;") as the game's own scripts are queued. */
    public static void script(String line) throws Exception {
        // Each command is split on spaces and queued the way the game queues its own.
        for (String command : line.split(";")) call("GameCanvas.instance.scene", "queueScript", (Object) command.split(" "), false);
    }
}
