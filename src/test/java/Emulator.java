import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the real GameMidlet the way MicroEmulator's headless launcher does (game.jad, the system
 * class loader, the file record store under this JVM's user.home) and presses keys on its canvas
 * with the emulator's key codes.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Common common;

    private Emulator() {
    }

    /** Starts (or starts again) the MIDlet and waits until its menu screen is up. */
    static GameMidlet start() throws Exception {
        if (common == null) {
            // Each test class runs in its own JVM with a record store of its own.
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("kart-home").toString());
            Headless headless = new Headless();
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            common = (Common) field.get(headless);
            List params = new ArrayList(Arrays.asList(new String[] {
                "--propertiesjad", "game.jad", "--appclassloader", "system", "--rms", "file", "GameMidlet"}));
            common.initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        common.initMIDlet(true);
        return (GameMidlet) MIDletBridge.getCurrentMIDlet();
    }

    static Canvas canvas(GameMidlet midlet) {
        return (Canvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Presses and releases a key, leaving the game loop time to see each edge. */
    static void press(GameMidlet midlet, int keyCode) throws Exception {
        key(midlet, "keyPressed", keyCode);
        Thread.sleep(150);
        key(midlet, "keyReleased", keyCode);
        Thread.sleep(150);
    }

    static void hold(GameMidlet midlet, int keyCode, long millis) throws Exception {
        key(midlet, "keyPressed", keyCode);
        Thread.sleep(millis);
        key(midlet, "keyReleased", keyCode);
        Thread.sleep(100);
    }

    static void key(GameMidlet midlet, String event, int keyCode) throws Exception {
        Method method = Canvas.class.getDeclaredMethod(event, new Class[] {int.class});
        method.setAccessible(true);
        method.invoke(canvas(midlet), new Object[] {new Integer(keyCode)});
    }

    static Object field(Object target, String name) throws Exception {
        for (Class type = target.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            }
            catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static int intField(Object target, String name) throws Exception {
        return ((Integer) field(target, name)).intValue();
    }

    /** Waits until the condition holds, or fails after the timeout. */
    static void await(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }
}
