/*
 * Gives javax.sound a mixer built from dynamic proxies, so audio can be opened on machines with no
 * sound hardware. The mixer hands out SourceDataLine proxies that accept writes, sleep for the
 * time the bytes would take to play, and discard them. Calls it does not model return false, zero,
 * null or an empty array.
 */
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound device for the tests, which run on machines without one: a mixer whose output line takes
 * the samples at their real pace and drops them, so that the emulator's MIDI player can start.
 */
public class SilentMixer extends MixerProvider {

	/**
	 * An anonymous subclass, because Mixer.Info's constructor is protected.
	 */
	private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "drops all sound", "1") {
	};
	/**
	 * The line on offer is 44.1 kHz, 16-bit, stereo, signed little-endian PCM.
	 */
	private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class,
			new AudioFormat(44100, 16, 2, true, false));

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info) {
		return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Mixer.class},
				(proxy, m, args) -> {
					switch (m.getName()) {
					case "getMixerInfo":
						return INFO;
					case "getSourceLineInfo":
						return new Line.Info[] {LINE};
					case "isLineSupported":
						// Only output (source) lines are supported.
						return ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
					case "getLine":
						return line((DataLine.Info) args[0]);
					case "getMaxLines":
						return 4;
					default:
						return m.getReturnType().isArray()
								? java.lang.reflect.Array.newInstance(m.getReturnType().getComponentType(), 0)
								: defaultValue(m.getReturnType());
					}
				});
	}

	private static SourceDataLine line(DataLine.Info info) {
		// A one-element array, so the handler can replace the format when open is given one.
		final AudioFormat[] format = {info.getFormats().length > 0 ? info.getFormats()[0] : null};
		return (SourceDataLine) Proxy.newProxyInstance(SilentMixer.class.getClassLoader(),
				new Class<?>[] {SourceDataLine.class}, (proxy, m, args) -> {
					switch (m.getName()) {
					case "open":
						if (args != null && args.length > 0) {
							format[0] = (AudioFormat) args[0];
						}
						return null;
					case "getFormat":
						return format[0];
					case "getBufferSize":
					case "available":
						// A 4096-byte buffer that always reports room, so writers never wait on
						// available.
						return 4096;
					case "getLineInfo":
						return info;
					case "write":
						// Sleeps as long as the bytes would take to play: 4096 bytes at 44100
						// frames of 4 bytes is 4096000 / 176400, about 23 ms, so the player keeps
						// real time.
						Thread.sleep((long) (1000L * (Integer) args[2]
								/ (format[0].getFrameSize() * format[0].getFrameRate())));
						return args[2];
					default:
						return defaultValue(m.getReturnType());
					}
				});
	}

	/**
	 * Defaults for the primitive return types handled here; object types get null.
	 */
	private static Object defaultValue(Class<?> type) {
		if (type == boolean.class) {
			return Boolean.FALSE;
		}
		if (type == int.class) {
			return 0;
		}
		if (type == long.class) {
			return 0L;
		}
		if (type == float.class) {
			return 0f;
		}
		return null;
	}
}
