package unnamed;

import cn.com.garrevel.GameCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Shows a loading page with a tip while the target's enter() runs, then makes the target the
 * current screen once enter() has set progress to 100.
 */
public final class Loader implements Screen {
	public static int progress;
	private Screen target;
	private int frames;
	private boolean entered;
	private TextWrapper tip;

	public Loader(Screen target) {
		this.target = target;
		progress = 0;
		tip = new TextWrapper(200, 100);
		tip.wrap(TipPanel.TIPS[ImageUtil.random(0, TipPanel.TIPS.length - 1)]);
	}

	public void draw(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setFont(Fonts.font);
		tip.draw(g, 20, 120, 16777215);
		g.setColor(16777215);
		g.drawRect(40, 260, 160, 8);
		g.fillRect(40, 260, 160 * progress / 100, 8);
		g.drawString("\u8f7d\u5165\u4e2d...", 120, 240, 17);
	}

	/**
	 * The page is drawn once before enter() runs on the next frame.
	 */
	public void update() {
		if (!entered) {
			if (frames++ > 0) {
				entered = true;
				target.enter();
			}
		} else if (progress >= 100) {
			KeyInput.clear();
			GameCanvas.currentScreen = target;
		}
	}

	public void setStage(int stage) {
	}

	public void onKey(byte keyCode) {
	}

	public void enter() {
	}
}
