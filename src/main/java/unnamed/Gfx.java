package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The light panel that dialogs and lists are drawn on.
 */
public final class Gfx {
	public static void drawPanel(Graphics g, int x, int y, int w, int h) {
		MenuScreen.drawPanel(g, x, y, w, h);
	}
}
