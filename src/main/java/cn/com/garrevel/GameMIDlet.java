/*
 * Runs the game as a MIDlet: startApp makes the canvas once, shows it and starts it, and
 * destroyApp stops it and releases the shared audio player.
 */
package cn.com.garrevel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameState;

/**
 * The MIDlet: shows the game canvas and runs its loop.
 */
public final class GameMIDlet extends MIDlet {
	public static GameMIDlet instance;
	public static GameCanvas canvas;

	public GameMIDlet() {
		instance = this;
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		canvas.stop();
		GameState.audio.release();
	}

	/**
	 * Goes through instance, so the constructor must have run first.
	 */
	public static void quitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
