/*
 * Shows a black screen while a ProgressLoader, built on the first update, works. Once
 * ProgressLoader.isDone reports true, the loader is dropped, the canvas moves to a Loader around
 * the main menu, and active is cleared.
 */
package unnamed;

import cn.com.garrevel.GameCanvas;
import cn.com.garrevel.GameMIDlet;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen implements Screen {
	private ProgressLoader loader;
	public static boolean active;

	public LoadingScreen() {
		active = true;
	}

	public void draw(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
	}

	public void update() {
		if (loader == null) {
			loader = new ProgressLoader(GameMIDlet.instance, GameMIDlet.canvas, 4);
		}
		if (ProgressLoader.isDone()) {
			loader = null;
			GameCanvas.currentScreen = new Loader(new MenuScreen(true));
			active = false;
		}
	}

	public void setStage(int s) {
	}

	public void enter() {
	}

	public void onKey(byte b) {
	}
}
