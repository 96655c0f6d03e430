import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts one build's MIDlet in MicroEmulator, headless, as the host does, and reaches the running
 * game through the MIDlet's own class loader (a class named here directly would be a second, idle
 * copy). Each test class runs in a JVM of its own (see the pom), so each starts the MIDlet afresh.
 */
public final class Host {
	public static MIDlet midlet;

	/** Starts the MIDlet class of a build with its data folder, .jad and screen size. */
	public static void start(String midletClass, String build, int width, int height) throws Exception {
		org.microemu.app.Headless.main(new String[] { "--appclasspath", "target/classes:data/" + build,
				"--propertiesjad", "data/" + build + ".jad", "--resizableDevice", "" + width, "" + height,
				"--rms", "memory", midletClass });
		long end = System.currentTimeMillis() + 20000;
		while ((midlet = MIDletBridge.getCurrentMIDlet()) == null && System.currentTimeMillis() < end)
			Thread.sleep(50);
		if (midlet == null)
			throw new AssertionError(midletClass + " did not start");
	}

	/** A class of the running game, as its own class loader holds it. */
	public static Class<?> cls(String name) throws Exception {
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	public static Object get(String className, String field) throws Exception {
		Field f = cls(className).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	public static int getInt(String className, String field) throws Exception {
		return ((Number) get(className, field)).intValue();
	}

	public static void set(String className, String field, Object value) throws Exception {
		Field f = cls(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Waits until the static int field reaches the value; fails after the timeout. */
	public static void await(String className, String field, int value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (getInt(className, field) != value) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError(className + "." + field + " is " + getInt(className, field) + ", not " + value);
			Thread.sleep(20);
		}
	}

	public static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Presses and releases a key on the current screen, giving the game's loop time to see each. */
	public static void key(int keyCode) throws Exception {
		call("keyPressed", keyCode);
		Thread.sleep(120);
		call("keyReleased", keyCode);
		Thread.sleep(120);
	}

	/** Touches the screen at (x, y) and lifts. */
	public static void tap(int x, int y) throws Exception {
		call("pointerPressed", x, y);
		Thread.sleep(120);
		call("pointerReleased", x, y);
		Thread.sleep(120);
	}

	private static void call(String name, int... args) throws Exception {
		Displayable d = current();
		Class<?>[] types = new Class<?>[args.length];
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = int.class;
			values[i] = args[i];
		}
		Method m = d.getClass().getMethod(name, types);
		m.setAccessible(true);
		m.invoke(d, values);
	}
}
