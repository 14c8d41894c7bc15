/*
 * Boots HMIDlet inside the headless emulator and lets a test step it one frame at a time. Keys go
 * in through DisplayAccess, each paint renders the current screen into a fresh image while
 * recording every string drawn, and settle waits on the emulator's event queue so that screen
 * changes have happened before the test looks. Game state is read and written by reflection on
 * static fields of classes from the MIDlet's own class loader, and record stores are read or
 * seeded directly. Typical use chains start, toMenu and play or load, then key, walk and paint.
 */
import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts HMIDlet as org.microemu.app.Headless does (record stores in memory, the MIDlet loaded by
 * the emulator's MIDlet class loader), then drives it with key codes and paint calls. The game's
 * own repaint thread is ended, so that each frame is one paint call of the test.
 */
final class Phone {

	/**
	 * UP, DOWN, LEFT, RIGHT, FIRE, STAR and POUND are the MIDP number-key codes for 2, 8, 4, 6, 5,
	 * * and #; OK and CANCEL are negative codes outside that range.
	 */
	static final int OK = -6, CANCEL = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54,
			STAR = 42, POUND = 35;
	/**
	 * These are values of GCanvas.gameState that state() is compared with, so they must match the
	 * game's own numbering.
	 */
	static final int ST_ASKSOUND = 1, ST_MENU = 2, ST_PLAY = 4, ST_END = 8, ST_TIER = 9, ST_IMPORT = 11,
			ST_OLD = 12, ST_SHOPPING = 13;

	/** The strings and characters drawn by the last paint. */
	final List<String> text = new ArrayList<String>();
	/**
	 * Replaced by every paint, so pixel reads only the last frame.
	 */
	private J2SEMutableImage image;
	private final DisplayAccess access;
	/**
	 * get, set and call load through this loader so they reach the same statics that the running
	 * game uses, not copies from the test's loader.
	 */
	private final ClassLoader loader;

	private Phone() throws Exception {
		Headless headless = new Headless();
		// Reads Headless's private emulator and context to start the MIDlet the same way, but with
		// the display component swapped first.
		Common common = (Common) field(headless, "emulator");
		Object context = field(headless, "context");
		final DisplayComponent screen = (DisplayComponent) field(context, "displayComponent");
		Field component = context.getClass().getDeclaredField("displayComponent");
		component.setAccessible(true);
		// Every DisplayComponent call is forwarded to the real component except repaintRequest.
		// When that request comes from GCanvas.run, ThreadDeath ends the game's loop thread; any
		// other request is dropped because the test paints for itself.
		component.set(context, Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {DisplayComponent.class}, (proxy, method, args) -> {
					if (!method.getName().equals("repaintRequest")) {
						return method.invoke(screen, args);
					}
					for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
						if (e.getClassName().equals("GCanvas") && e.getMethodName().equals("run")) {
							throw new ThreadDeath();
						}
					}
					return null;
				}));
		// --rms memory keeps record stores in memory, --appclasspath points the MIDlet class
		// loader at the compiled game, and HMIDlet is the class to start.
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclasspath",
				"target/classes", "HMIDlet")), new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		common.initMIDlet(true);
		// Both are taken after initMIDlet, once the MIDlet exists.
		access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// Lets the display changes queued at start-up run, so the first check already sees the
		// game's canvas.
		settle();
	}

	static Phone start() throws Exception {
		return new Phone();
	}

	/** Paints one frame of the current screen and keeps what it wrote. */
	Phone paint() {
		// A fresh 176 by 220 image each frame, so pixel and text describe this frame only.
		image = new J2SEMutableImage(176, 220);
		text.clear();
		Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
		awt.setClip(0, 0, 176, 220);
		// Records text as it is drawn. Each drawChar adds one single-character entry, so shows
		// finds a single character but not a word drawn one character at a time.
		J2SEDisplayGraphics g = new J2SEDisplayGraphics(awt, image) {
			public void drawString(String s, int x, int y, int anchor) {
				text.add(s);
				super.drawString(s, x, y, anchor);
			}

			public void drawChar(char c, int x, int y, int anchor) {
				text.add(String.valueOf(c));
				super.drawChar(c, x, y, anchor);
			}
		};
		// With the game's own loop ended, frames advance only through this call on the test
		// thread.
		access.paint(g);
		return this;
	}

	Phone paint(int frames) {
		for (int i = 0; i < frames; i++) {
			paint();
		}
		return this;
	}

	/** Paints until the condition holds, at most the given number of frames. */
	boolean paintUntil(int frames, java.util.function.BooleanSupplier condition) throws Exception {
		// The condition is checked before each paint and once after the last, so a condition that
		// already holds costs no frame and a limit of n allows at most n paints.
		for (int i = 0; i < frames; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			paint();
		}
		return condition.getAsBoolean();
	}

	/** Presses and releases a key, then paints one frame. */
	Phone key(int code) throws Exception {
		// Hold and release each settle, so the game's key handlers have run before the frame is
		// painted.
		hold(code);
		release(code);
		return paint();
	}

	Phone keys(int... codes) throws Exception {
		for (int code : codes) {
			key(code);
		}
		return this;
	}

	Phone hold(int code) throws Exception {
		access.keyPressed(code);
		return settle();
	}

	Phone release(int code) throws Exception {
		access.keyReleased(code);
		return settle();
	}

	/**
	 * Waits for the emulator's event thread to hand on what came before, and on what that queued in
	 * turn (a screen shown queues its show, which queues the hiding of the screen before).
	 */
	Phone settle() throws Exception {
		// A callSerially runnable runs only after the events queued before it, and each later
		// round also covers events that those events queued. A round that waits five seconds goes
		// on without failing.
		for (int round = 0; round < 4; round++) {
			final CountDownLatch done = new CountDownLatch(1);
			Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
			done.await(5, TimeUnit.SECONDS);
		}
		return this;
	}

	/** The colour the last paint left at a point of the screen. */
	int pixel(int x, int y) {
		// Drops the alpha byte, leaving the 0xRRGGBB value the tests compare.
		return ((java.awt.image.BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF;
	}

	int state() {
		return getInt("gameState");
	}

	/** Paints through the logo and answers the sound question. */
	Phone toMenu(boolean sound) throws Exception {
		paintUntil(100, () -> is(ST_ASKSOUND));
		return key(sound ? OK : CANCEL);
	}

	boolean playing() {
		// Play counts as begun only when the state is ST_PLAY, loaded is set and gameFirst is
		// clear.
		return state() == ST_PLAY && (Boolean) get("GCanvas", "loaded") && !(Boolean) get("GCanvas", "gameFirst");
	}

	boolean is(int gameState) {
		return state() == gameState;
	}

	/** OK on the main menu's chosen item, then paints through loading and the level's banner. */
	Phone play() throws Exception {
		// OK picks whatever item the main menu's cursor is on, including a level chosen in 旧回忆.
		key(OK);
		return load();
	}

	/** Paints at a phone's pace while the level loads, then through its banner. */
	Phone load() throws Exception {
		// Sleeps 10 ms between paints to give the level time to load, and gives up after about 500
		// frames; the 36 frames afterwards pass the banner.
		for (int i = 0; !playing(); i++) {
			if (i > 500) {
				throw new AssertionError("the level did not load");
			}
			paint();
			Thread.sleep(10);
		}
		return paint(36);
	}

	/** The cheat code on the main menu, then 绝对会败 turned on, back on the main menu. */
	Phone invincible() throws Exception {
		return keys(STAR, POUND, '1', '0', '2', '6', DOWN, OK, DOWN, OK);
	}

	/** Paints until the game asks for a name, and returns the form it shows. */
	javax.microedition.lcdui.Form nameForm() throws Exception {
		if (!paintUntil(100, () -> is(ST_IMPORT))) {
			throw new AssertionError("no name asked");
		}
		// One more paint and settle let the form the game shows replace the canvas before it is
		// read.
		paint().settle();
		return (javax.microedition.lcdui.Form) current();
	}

	/** Waits for a monster to take the last life, declines the shop's offer of lives, and returns the name form. */
	javax.microedition.lcdui.Form gameOver() throws Exception {
		if (!paintUntil(3000, () -> is(ST_SHOPPING))) {
			throw new AssertionError("no shop offered");
		}
		key(CANCEL);
		return nameForm();
	}

	/** Holds a key for some frames. */
	Phone walk(int code, int frames) throws Exception {
		hold(code);
		paint(frames);
		// The key stays down for the given number of frames, and one more frame is painted after
		// the release.
		return release(code).paint();
	}

	boolean shows(String s) {
		return text.contains(s);
	}

	Displayable current() {
		return access.getCurrent();
	}

	/** Chooses the command of the current screen with this label. */
	void command(String label) throws Exception {
		Displayable d = current();
		// getCommands is looked up by reflection. The first command whose label matches is sent as
		// a user's choice would be, then the queue settles.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object c : (Vector<?>) m.invoke(d)) {
			if (((Command) c).getLabel().equals(label)) {
				access.commandAction((Command) c, d);
				settle();
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	/** A static field of one of the game's classes. */
	Object get(String cls, String name) {
		try {
			Field f = loader.loadClass(cls).getDeclaredField(name);
			f.setAccessible(true);
			// A null target works only for static fields; any reflection failure becomes a test
			// failure.
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	int getInt(String name) {
		return ((Number) get("GCanvas", name)).intValue();
	}

	/** Calls a static method of one of the game's classes. */
	Object call(String cls, String name, Object... args) throws Exception {
		for (Method m : loader.loadClass(cls).getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new AssertionError("no method " + name);
	}

	/** x and y of each monster in play. */
	List<int[]> monsters() {
		List<int[]> list = new ArrayList<int[]>();
		try {
			// Empty slots in activeNPC are null. npcX and npcY are read with getField, so they
			// must be public int fields.
			for (Object npc : (Object[]) get("GCanvas", "activeNPC")) {
				if (npc != null) {
					list.add(new int[] {npc.getClass().getField("npcX").getInt(npc),
							npc.getClass().getField("npcY").getInt(npc)});
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return list;
	}

	void set(String name, Object value) throws Exception {
		Field f = loader.loadClass("GCanvas").getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static byte[] record(String store) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			// Only record 1 is read, and an empty store gives null; opening with true creates the
			// store if it is missing.
			byte[] data = rs.getNumRecords() < 1 ? null : rs.getRecord(1);
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void putRecord(String store, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		// The first record added to an empty store gets id 1, and later calls overwrite it, so
		// record reads back what was put.
		if (rs.getNumRecords() < 1) {
			rs.addRecord(data, 0, data.length);
		} else {
			rs.setRecord(1, data, 0, data.length);
		}
		rs.closeRecordStore();
	}

	private static Object field(Object o, String name) throws Exception {
		// Looks only at fields declared by the object's own class, not inherited ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
