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

	/** The strings and characters drawn by the last paint. */
	final List<String> text = new ArrayList<String>();
	private final DisplayAccess access;
	private final ClassLoader loader;

	private Phone() throws Exception {
		Headless headless = new Headless();
		Common common = (Common) field(headless, "emulator");
		Object context = field(headless, "context");
		final DisplayComponent screen = (DisplayComponent) field(context, "displayComponent");
		Field component = context.getClass().getDeclaredField("displayComponent");
		component.setAccessible(true);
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
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclasspath",
				"target/classes", "HMIDlet")), new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		common.initMIDlet(true);
		access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		settle();
	}

	static Phone start() throws Exception {
		return new Phone();
	}

	/** Paints one frame of the current screen and keeps what it wrote. */
	Phone paint() {
		J2SEMutableImage image = new J2SEMutableImage(176, 220);
		text.clear();
		access.paint(new J2SEDisplayGraphics((Graphics2D) image.getImage().getGraphics(), image) {
			public void drawString(String s, int x, int y, int anchor) {
				text.add(s);
				super.drawString(s, x, y, anchor);
			}

			public void drawChar(char c, int x, int y, int anchor) {
				text.add(String.valueOf(c));
				super.drawChar(c, x, y, anchor);
			}
		});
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
		for (int i = 0; i < frames; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			paint();
			Thread.sleep(frames > 200 ? 0 : 1);
		}
		return condition.getAsBoolean();
	}

	/** Presses and releases a key, then paints one frame. */
	Phone key(int code) throws Exception {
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

	/** Waits for the emulator's event thread to hand on what came before. */
	private Phone settle() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
		done.await(5, TimeUnit.SECONDS);
		return this;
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
	Object get(String cls, String name) throws Exception {
		Field f = loader.loadClass(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	int getInt(String name) throws Exception {
		return ((Number) get("GCanvas", name)).intValue();
	}

	void set(String name, Object value) throws Exception {
		Field f = loader.loadClass("GCanvas").getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			return rs.getNumRecords() < 1 ? null : rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	static void putRecord(String store, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		if (rs.getNumRecords() < 1) {
			rs.addRecord(data, 0, data.length);
		} else {
			rs.setRecord(1, data, 0, data.length);
		}
		rs.closeRecordStore();
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
