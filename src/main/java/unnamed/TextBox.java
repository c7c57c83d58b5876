package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One line of text in a box. Text wider than the box scrolls left and wraps round with a 20 px
 * gap.
 */
public final class TextBox {
	public int x;
	public int y;
	public int width;
	public int height;
	public String text = "";
	public int textWidth;
	public int textOffset;

	public TextBox(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final void setText(String text) {
		this.text = text;
		this.textWidth = Fonts.font.stringWidth(text);
		this.textOffset = 0;
	}

	public final void update() {
		if (textWidth > width && --textOffset < -(textWidth + 20)) {
			textOffset = 0;
		}
	}

	public final void paint(Graphics g, int color) {
		g.setClip(x, y, width, height);
		g.setFont(Fonts.font);
		g.setColor(color);
		g.drawString(text, x + textOffset, y + 3, 20);
		if (textWidth > width) {
			g.drawString(text, x + textOffset + textWidth + 20, y + 3, 20);
		}
		g.setClip(0, 0, 240, 320);
	}
}
