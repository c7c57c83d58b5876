package unnamed;

import cn.com.garrevel.GameCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * The first screen the game loads: it hands over to the LoadingScreen.
 */
public final class StartScreen implements Screen {
	public void draw(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
	}

	public void update() {
		GameCanvas.currentScreen = new LoadingScreen();
	}

	public void setStage(int stage) {
	}

	public void onKey(byte keyCode) {
	}

	public void enter() {
		Loader.progress = 100;
	}
}
