/*
 * Boots the game MIDlet once inside a headless MicroEmulator and gives tests frame-by-frame
 * control of it. start builds an emulator context from a no-UI display, J2SE fonts and input,
 * hands the options and the MIDlet class to Common, then launch starts the MIDlet and stops its
 * own loop. After that the game advances only when a test calls frame, which updates
 * GameCanvas.currentScreen and paints into the shared off-screen image. hold, release and press
 * reach the canvas key handlers by reflection. All state is static, so test classes that call
 * start in one JVM share one emulator and one MIDlet.
 */
package unnamed;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import cn.com.garrevel.GameCanvas;
import cn.com.garrevel.GameMIDlet;

/**
 * Runs the game MIDlet in a headless MicroEmulator at 240x320 with records kept in memory, then
 * stops its loop so a test steps the frames itself.
 */
public final class Emulator {
	/**
	 * URLs the MIDlet passes to platformRequest, in call order; the context answers false to each,
	 * so nothing is opened.
	 */
	public static final List<String> requests = new ArrayList<String>();
	/**
	 * 240x320 off-screen image that every frame paints into; it is reused, so after a frame it
	 * holds the last picture drawn.
	 */
	public static Image screen;
	/**
	 * Set once by start; a non-null value means the emulator is already up.
	 */
	private static Common emulator;
	/**
	 * Looked up once and made accessible, so tests can call the canvas handlers whatever their
	 * declared access.
	 */
	private static Method keyPressed;
	private static Method keyReleased;
	private static Method paint;

	public static synchronized void start() throws Exception {
		// Makes start idempotent; because the method is synchronized, two callers cannot build two
		// emulators at once.
		if (emulator != null) {
			return;
		}
		final InputMethod inputMethod = new J2SEInputMethod();
		final DisplayComponent displayComponent = new NoUiDisplayComponent();
		final FontManager fontManager = new J2SEFontManager();
		EmulatorContext context = new EmulatorContext() {
			private DeviceDisplay display;

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				// The display is made on first request and kept, so every caller gets the same one
				// bound to this context.
				if (display == null) {
					display = new J2SEDeviceDisplay(this);
				}
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return Emulator.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				requests.add(url);
				return false;
			}
		};
		emulator = new Common(context);
		// Records are kept in memory, so no test leaves saved data behind. The system class loader
		// loads the game, so the tests see the same static GameMIDlet and GameCanvas. The device
		// is resizable at 240x320, and the last argument names the MIDlet to run.
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "240", "320", GameMIDlet.class.getName())),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		launch();
		screen = Image.createImage(240, 320);
		keyPressed = GameCanvas.class.getDeclaredMethod("keyPressed", int.class);
		keyReleased = GameCanvas.class.getDeclaredMethod("keyReleased", int.class);
		paint = GameCanvas.class.getDeclaredMethod("paint", Graphics.class);
		keyPressed.setAccessible(true);
		keyReleased.setAccessible(true);
		paint.setAccessible(true);
	}

	/**
	 * Starts the MIDlet anew, as after it has quit, and stops its loop.
	 */
	public static void launch() throws Exception {
		// initMIDlet(true) starts the MIDlet, stop halts the canvas loop so only frame moves the
		// game, and the method then waits 200 ms before returning.
		emulator.initMIDlet(true);
		GameMIDlet.canvas.stop();
		Thread.sleep(200);
	}

	/**
	 * One step of the game loop: the current screen updates, then the canvas paints.
	 */
	public static void frame() throws Exception {
		// Update comes before paint, as in one turn of the loop; with no screen set, the canvas
		// still paints.
		if (GameCanvas.currentScreen != null) {
			GameCanvas.currentScreen.update();
		}
		Graphics g = screen.getGraphics();
		paint.invoke(GameMIDlet.canvas, g);
	}

	public static void frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	public static void hold(int keyCode) throws Exception {
		keyPressed.invoke(GameMIDlet.canvas, keyCode);
	}

	public static void release(int keyCode) throws Exception {
		keyReleased.invoke(GameMIDlet.canvas, keyCode);
	}

	/**
	 * Presses and releases a key around one frame.
	 */
	public static void press(int keyCode) throws Exception {
		// The key is down for exactly one update, so a one-shot key acts once and a held key moves
		// for one frame.
		hold(keyCode);
		frame();
		release(keyCode);
	}
}
