import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: one run of the MIDlet GloftPKKR on MicroEmulator headless. Each run loads the
 * emulator in a class loader of its own, and the emulator loads the game in its MIDlet class
 * loader, so that every start has fresh statics as a phone does; the record store lives on disk
 * under target/phone-home and survives a restart.
 */
public class Phone {
	/**
	 * These are the emulator's key codes for the arrows, fire and the soft keys; digits, * and #
	 * are sent as their own characters.
	 */
	public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4;
	static final File HOME = new File("target/phone-home").getAbsoluteFile();

	final ClassLoader loader;
	ClassLoader midletLoader;
	Class game;

	/** Wipes the record store, so that the next phone starts as a new install. */
	public static void wipe() {
		delete(HOME);
	}

	static void delete(File f) {
		File[] list = f.listFiles();
		// listFiles gives null for a plain file or a missing directory, which ends the recursion
		// there.
		if (list != null)
			for (int i = 0; i < list.length; i++)
				delete(list[i]);
		f.delete();
	}

	public Phone() throws Exception {
		// This is set before the emulator starts, so the file record store lands under HOME.
		System.setProperty("user.home", HOME.getPath());
		List urls = new ArrayList();
		String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
		for (int i = 0; i < path.length; i++)
			if (path[i].endsWith("classes") && !path[i].endsWith("test-classes") || path[i].indexOf("microemulator") >= 0)
				urls.add(new File(path[i]).toURI().toURL());
		// The parent is the system loader's parent, so classes on the test class path are not seen
		// and each phone gets its own emulator statics.
		loader = new URLClassLoader((URL[]) urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
		loader.loadClass("org.microemu.app.Headless").getMethod("main", new Class[] { String[].class })
				.invoke(null, new Object[] { new String[] { "--rms", "file", "--propertiesjad",
						new File("src/main/jad/GloftPKKR.jad").getAbsolutePath(), "GloftPKKR" } });
		long end = System.currentTimeMillis() + 10000;
		Object midlet;
		// The emulator is polled for up to 10 seconds until it reports a running MIDlet.
		while ((midlet = loader.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet", new Class[0]).invoke(null, new Object[0])) == null
				&& System.currentTimeMillis() < end)
			Thread.sleep(20);
		midletLoader = midlet.getClass().getClassLoader();
		game = midletLoader.loadClass("ResourceLoader");
		// Waits up to 5 seconds for gameState to hold anything but -1.
		waitFor("the game", "gameState", -1, 5000, true);
	}

	/** Reads a field of ResourceLoader (static or of the running instance), or Class.field. */
	public Object get(String name) throws Exception {
		Class c = game;
		int dot = name.indexOf('.');
		if (dot > 0) {
			c = midletLoader.loadClass(name.substring(0, dot));
			name = name.substring(dot + 1);
		}
		// A trailing [n] reads one element, so strings[182] reads index 182 of strings.
		int i = name.indexOf('[');
		Field f = c.getDeclaredField(i > 0 ? name.substring(0, i) : name);
		f.setAccessible(true);
		// Static fields are read with no instance; instance fields are read from the running game.
		Object v = f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : instance());
		return i > 0 ? Array.get(v, Integer.parseInt(name.substring(i + 1, name.length() - 1))) : v;
	}

	public int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	public boolean is(String name) throws Exception {
		return ((Boolean) get(name)).booleanValue();
	}

	public int at(String name, int i) throws Exception {
		Object v = Array.get(get(name), i);
		return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
	}

	/** Calls a method of the running ResourceLoader (or Class.method), found by name and argument count. */
	public Object call(String name, Object[] args) throws Exception {
		Class c = game;
		int dot = name.indexOf('.');
		if (dot > 0) {
			c = midletLoader.loadClass(name.substring(0, dot));
			name = name.substring(dot + 1);
		}
		java.lang.reflect.Method[] m = c.getMethods();
		for (int i = 0; i < m.length; i++)
			if (m[i].getName().equals(name) && m[i].getParameterTypes().length == args.length)
				return m[i].invoke(java.lang.reflect.Modifier.isStatic(m[i].getModifiers()) ? null : instance(), args);
		throw new NoSuchMethodException(name);
	}

	Object instance() throws Exception {
		return midletLoader.loadClass("GloftPKKR").getField("game").get(null);
	}

	/** Presses and releases a key as the phone's keypad does, through the emulator's event queue, then lets a few frames pass. */
	public Phone press(int code) throws Exception {
		key("keyPressed", code);
		// The key is held 150 ms and followed by 250 ms after release. Tests that must watch a
		// state while a key is down call key() directly.
		Thread.sleep(150);
		key("keyReleased", code);
		Thread.sleep(250);
		return this;
	}

	/** Sends one key event (keyPressed or keyReleased) through the emulator's event queue, while the MIDlet runs. */
	public void key(String event, int code) throws Exception {
		Object display = displayAccess();
		// When the MIDlet has no context, the event is dropped.
		if (display != null)
			loader.loadClass("org.microemu.DisplayAccess").getMethod(event, new Class[] { int.class }).invoke(display, new Object[] { new Integer(code) });
	}

	Object displayAccess() throws Exception {
		Object midlet = midletLoader.loadClass("GloftPKKR").getField("instance").get(null);
		Class[] type = new Class[] { loader.loadClass("javax.microedition.midlet.MIDlet") };
		Class bridge = loader.loadClass("org.microemu.MIDletBridge");
		if (bridge.getMethod("getMIDletContext", type).invoke(null, new Object[] { midlet }) == null)
			return null;
		Object access = bridge.getMethod("getMIDletAccess", type).invoke(null, new Object[] { midlet });
		return access.getClass().getMethod("getDisplayAccess", new Class[0]).invoke(access, new Object[0]);
	}

	public Phone press(int code, int times) throws Exception {
		for (int i = 0; i < times; i++)
			press(code);
		return this;
	}

	/** Presses digit keys 0-9, '*' and '#' by their characters. */
	public Phone type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++)
			press(keys.charAt(i));
		return this;
	}

	/** Presses fire on a message box until it is dismissed: the first press shows its whole text. */
	public Phone confirm() throws Exception {
		int state = num("gameState");
		// At most four presses, stopping as soon as gameState changes.
		for (int i = 0; i < 4 && num("gameState") == state; i++)
			press(FIRE);
		return this;
	}

	/** Text index of the menu item under the cursor. */
	public int item() throws Exception {
		return at("menuTable", num("firstItem") + num("cursor")) >> 24 & 0xff;
	}

	/** Moves down the open menu to the item showing text index text and selects it with fire. */
	public Phone choose(int text) throws Exception {
		// Only DOWN is pressed, at most 16 times; if the item is still not under the cursor, the
		// call fails.
		for (int i = 0; i < 16 && item() != text; i++)
			press(DOWN);
		if (item() != text)
			throw new AssertionError("no menu item with text " + text);
		return press(FIRE);
	}

	/** Waits until field name holds value (or, with not set, holds anything else), then lets the screen draw as a player would. */
	public void waitFor(String what, String name, int value, long millis, boolean not) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			try {
				// A NullPointerException while the game is starting or stopping counts as "not
				// yet", and polling goes on.
				if (instance() != null && (num(name) == value) != not) {
					Thread.sleep(250);
					return;
				}
			} catch (NullPointerException e) {
			}
			Thread.sleep(20);
		}
		// On timeout the message shows the field's current value.
		throw new AssertionError("timed out waiting for " + what + ": " + name + " = " + get(name));
	}

	public void waitFor(String name, int value) throws Exception {
		waitFor(name, name, value, 10000, false);
	}

	/** Starts the game and answers the start-up sound question with no: ends on the main menu. */
	public static Phone toMainMenu() throws Exception {
		Phone p = new Phone();
		p.waitFor("gameState", 8);
		p.press(SOFT_LEFT);
		p.waitFor("gameState", 18);
		return p;
	}

	/** Ends the game loop and the MIDlet, as the game's own exit does. */
	public void off() throws Exception {
		// The 200 ms pause gives the loop time to stop before a new phone is started.
		game.getField("gameState").setInt(null, -1);
		Thread.sleep(200);
	}
}
