import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the Init MIDlet in MicroEmulator's headless device, inside the test's JVM, presses the
 * keys through the emulator and reads the game's state.
 */
final class Phone
{
    /**
     * Direction and soft keys as negative game key codes; digits, '*' and '#' are sent as their
     * characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Starts Init on the test's own class loader, so that the test sees the game's classes.
     */
    static void start(String... options)
    {
        String[] args = new String[options.length + 2];
        System.arraycopy(options, 0, args, 0, options.length);
        // The test reads the game's static fields, so the game must run on this class loader, not
        // a separate one.
        args[options.length] = "--usesystemclassloader";
        args[options.length + 1] = "Init";
        Headless.main(args);
        // screenState leaves 0 once the canvas runs.
        waitFor(() -> state() != 0);
    }

    static void press(int key)
    {
        hold(key, 2);
    }

    static void hold(int key, int n)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        frames(n);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        frames(2);
    }

    /**
     * Moves down the menu to the entry whose text starts with that key's text.
     */
    static void menu(String key)
    {
        // Eight presses exceed the menu's length, so a missing entry fails instead of looping.
        // Prefix matching covers entries with added state, such as "Sound on".
        for(int i = 0; i < 8 && !menuText().startsWith(GameCanvas.texts.get(key)); i++)
            press(DOWN);
        if(!menuText().startsWith(GameCanvas.texts.get(key)))
            throw new AssertionError("no menu entry " + key);
    }

    static void frames(int n)
    {
        try
        {
            // A frame here is 100 ms of wall time, not a game frame.
            Thread.sleep(100L * n);
        }
        catch(InterruptedException e) { }
    }

    static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 60000;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            frames(1);
        }
    }

    static int state()
    {
        return ((Integer)get(GameCanvas.class, "screenState")).intValue();
    }

    static String menuText()
    {
        return (String)get(GameCanvas.class, "menuText");
    }

    /**
     * A field of the game's, private ones too.
     */
    static Object get(Class owner, String name)
    {
        return get(owner, null, name);
    }

    static Object get(Class owner, Object instance, String name)
    {
        try
        {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            // A null instance reads a static field.
            return f.get(instance);
        }
        catch(Exception e)
        {
            throw new AssertionError(e);
        }
    }
}
