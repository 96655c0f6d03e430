import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Starts one build's MIDlet in MicroEmulator, headless, as the host does, and reaches the running
 * game through the MIDlet's own class loader (a class named here directly would be a second, idle
 * copy). Each test class runs in a JVM of its own (see the pom), so each starts the MIDlet afresh.
 */
public final class Host {
	public static MIDlet midlet;

	/** Starts the MIDlet class of a build with its data folder, .jad and screen size. */
	public static void start(String midletClass, String build, int width, int height) throws Exception {
		start(midletClass, build, "data/" + build + ".jad", width, height);
	}

	/** The same, with the app properties of another .jad (a test's own copy). */
	public static void start(String midletClass, String build, String jad, int width, int height) throws Exception {
		org.microemu.app.Headless.main(new String[] { "--appclasspath", "target/classes:data/" + build,
				"--propertiesjad", jad, "--resizableDevice", "" + width, "" + height,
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

	/**
	 * Presses and releases a key on the current screen, giving the game's loop time to see each.
	 * Like the emulator's own keys and mouse, the events go through its event queue, so they come
	 * between two paints (the game reads and clears its input in paint), never during one.
	 */
	public static void key(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		frames(120);
		display().keyReleased(keyCode);
		frames(120);
	}

	/** Holds a key down for the given time, then releases it (steering and braking in a race). */
	public static void hold(int keyCode, long millis) throws Exception {
		display().keyPressed(keyCode);
		frames(millis);
		display().keyReleased(keyCode);
		frames(120);
	}

	/** Touches the screen at (x, y) and lifts, through the event queue as key does. */
	public static void tap(int x, int y) throws Exception {
		display().pointerPressed(x, y);
		frames(120);
		display().pointerReleased(x, y);
		frames(120);
	}

	/**
	 * Waits the given time, then until the game has painted two more frames (W1 counts them in
	 * Game.blinkTimer, W2 in GameCore.flags, W3 in GameEngine.frameCounter), so that on a slow or
	 * busy machine a press and its release still fall in different frames. While the game paints
	 * nothing (paused) it gives up after two seconds.
	 */
	private static void frames(long millis) throws Exception {
		Thread.sleep(millis);
		String[] counter = frameCounter();
		if (counter == null)
			return;
		int start = getInt(counter[0], counter[1]);
		long end = System.currentTimeMillis() + 2000;
		while (getInt(counter[0], counter[1]) - start < 2 && System.currentTimeMillis() < end)
			Thread.sleep(10);
	}

	/** The class and static field that count the running build's painted frames. */
	public static String[] frameCounter() {
		String name = midlet.getClass().getName();
		if (name.equals("GloftASP2"))
			return new String[] { "Game", "blinkTimer" };
		if (name.equals("cMIDlet"))
			return new String[] { "GameCore", "flags" };
		if (name.equals("GameMIDlet"))
			return new String[] { "GameEngine", "frameCounter" };
		return null;
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** W1: starts GloftASP2 and goes through the sound prompt (music on) and the title to the main menu. */
	public static void w1MainMenu() throws Exception {
		start("GloftASP2", "w1", 240, 320);
		w1Boot();
	}

	/** W1, started: waits through loading, answers the sound prompt "on", leaves the title: the main menu (state 9). */
	public static void w1Boot() throws Exception {
		await("Game", "currentStateId", 5, 20000);
		key(-5);
		await("Game", "currentStateId", 7, 5000);
		key(-5);
		await("Game", "currentStateId", 9, 5000);
	}

	/** W2: starts cMIDlet, answers the sound question "on", passes "press a key": the main menu (state 8). */
	public static void w2MainMenu() throws Exception {
		start("cMIDlet", "w2", 176, 208);
		await("GameCore", "gameState", 4, 20000);
		// a key pressed in the frame that ends a load is dropped (GameCore.gameOver2)
		Thread.sleep(300);
		key(-5);
		await("GameCore", "gameState", 6, 5000);
		key(-5);
		w2At(8);
	}

	/** W2: waits for the state, then for its menu slide to end (menus read no keys while GameCore.transitionStep >= 0). */
	public static void w2At(int state) throws Exception {
		await("GameCore", "gameState", state, 5000);
		w2Ready();
	}

	/** W2: waits for the running menu slide to end (a new upgrade category starts one too). */
	public static void w2Ready() throws Exception {
		long end = System.currentTimeMillis() + 3000;
		while (getInt("GameCore", "transitionStep") >= 0 && System.currentTimeMillis() < end)
			Thread.sleep(10);
	}

	/** W3: starts GameMIDlet and goes through the language list, the music question ("on") and the title: the main menu (state 8). */
	public static void w3MainMenu() throws Exception {
		w3MainMenu("data/w3.jad");
	}

	/** The same, with the app properties of another .jad (a test's own copy). */
	public static void w3MainMenu(String jad) throws Exception {
		start("GameMIDlet", "w3", jad, 128, 160);
		w3Boot();
	}

	/** W3, started: waits through loading, picks the first language if asked (48), music "on" (4), leaves the title (6). */
	public static void w3Boot() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (getInt("GameEngine", "hintKey") != 48 && getInt("GameEngine", "hintKey") != 4
				&& System.currentTimeMillis() < end)
			Thread.sleep(20);
		Thread.sleep(200); // a chosen language passes 48 in one frame
		if (getInt("GameEngine", "hintKey") == 48)
			key(-5);
		await("GameEngine", "hintKey", 4, 5000);
		key(-5);
		await("GameEngine", "hintKey", 6, 5000);
		key(-5);
		await("GameEngine", "hintKey", 8, 5000);
	}

	/** W2 list screens: down to the entry (the cursor is GameCore.selection), then confirm. */
	public static void w2Choose(int entry) throws Exception {
		for (int i = 0; i < 8 && getInt("GameCore", "selection") != entry; i++)
			key(-2);
		if (getInt("GameCore", "selection") != entry)
			throw new AssertionError("GameCore.selection is " + getInt("GameCore", "selection") + ", not " + entry);
		key(-5);
	}

	/** Presses and releases the keys one after another. */
	public static void keys(int... codes) throws Exception {
		for (int code : codes)
			key(code);
	}

	/** Waits until the MIDlet has ended through destroyApp (the emulator no longer shows it). */
	public static void awaitDestroyed(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end)
			Thread.sleep(20);
	}

	/** The element at index of a static int[] field. */
	public static int getInt(String className, String field, int index) throws Exception {
		return ((int[]) get(className, field))[index];
	}

	/** Waits until a lane's traffic cooldown (a static array field, in ms) holds a spawn: some value above 0. */
	public static void laneHeld(String className, String field) throws Exception {
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(20)) {
			Object lanes = get(className, field);
			for (int i = 0; i < java.lang.reflect.Array.getLength(lanes); i++)
				if (java.lang.reflect.Array.getInt(lanes, i) > 0)
					return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no lane held after a traffic spawn");
		}
	}

	/** Calls a static method without arguments on the running game's class. */
	public static Object invoke(String className, String method) throws Exception {
		Method m = cls(className).getDeclaredMethod(method);
		m.setAccessible(true);
		return run(m, null);
	}

	/** Record id of the MIDlet's record store (the first one listed), or null when there is none. */
	public static byte[] record(int id) throws Exception {
		String[] names = RecordStore.listRecordStores();
		if (names == null)
			return null;
		RecordStore rs = RecordStore.openRecordStore(names[0], false);
		try {
			return rs.getNumRecords() < id ? null : rs.getRecord(id);
		} finally {
			rs.closeRecordStore();
		}
	}

	/**
	 * Starts the MIDlet class again in the same emulator, as a user does after it has ended: a new
	 * class loader (fresh statics), the same record stores.
	 */
	public static void restart() throws Exception {
		MIDlet old = midlet;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		long end = System.currentTimeMillis() + 20000;
		do {
			midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != old && midlet != null && midlet.getClass().getName().equals(old.getClass().getName()))
				return;
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError(old.getClass().getName() + " did not start again");
	}

	/** The host pauses the MIDlet (pauseApp), as a phone does for a call. */
	public static void pauseApp() {
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
	}

	/** The host resumes the MIDlet (startApp again). */
	public static void resumeApp() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).startApp();
	}

	private static List<Integer> vibrations;

	/** Durations passed to Display.vibrate from the first call on (the device is wrapped to note them). */
	public static synchronized List<Integer> vibrations() {
		if (vibrations == null) {
			vibrations = new Vector<Integer>();
			final Device device = DeviceFactory.getDevice();
			DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
					new Class<?>[] { Device.class }, (proxy, m, args) -> {
						if (m.getName().equals("vibrate"))
							vibrations.add((Integer) args[0]);
						return m.invoke(device, args);
					}));
		}
		return vibrations;
	}

	private static List<String> requests;

	/** Addresses passed to platformRequest from the first call on (the headless emulator only reports them). */
	public static synchronized List<String> requests() {
		if (requests == null) {
			requests = new Vector<String>();
			Message.addListener((level, title, text, e) -> {
				if (text != null && text.startsWith("MIDlet requests that the device handle the following URL: "))
					requests.add(text.substring(text.indexOf(": ") + 2));
			});
		}
		return requests;
	}

	/** The big-endian int at offset in a byte record. */
	public static int intAt(byte[] record, int offset) {
		return (record[offset] & 255) << 24 | (record[offset + 1] & 255) << 16 | (record[offset + 2] & 255) << 8
				| record[offset + 3] & 255;
	}

	/**
	 * Calls a method of the game (receiver null for a static one) through a method handle: after
	 * some 15 calls, Method.invoke would generate an accessor class in the MIDlet's class loader,
	 * which cannot load the JDK's accessor base class (IllegalAccessError).
	 */
	private static Object run(Method m, Object receiver, Object... args) throws Exception {
		try {
			java.lang.invoke.MethodHandle h = MethodHandles.lookup().unreflect(m);
			return (receiver == null ? h : h.bindTo(receiver)).invokeWithArguments(args);
		} catch (Exception | Error e) {
			throw e;
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}
}
