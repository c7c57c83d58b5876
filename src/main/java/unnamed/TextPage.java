package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A page of wrapped text in black, from a UTF-8 resource or a given string. Holding up or down
 * scrolls it.
 */
public final class TextPage {
	private int width;
	private int height;
	private int align;
	private int scroll;
	private String[] lines;

	public TextPage(int width, int height, String path) {
		this(width, height, readText(path), 0);
	}

	public TextPage(int width, int height, String text, int scroll) {
		this.width = width;
		this.height = height;
		this.scroll = scroll;
		// Each line of the text is wrapped on its own.
		TextWrapper wrapper = new TextWrapper(width, height);
		ItemQueue all = new ItemQueue();
		String[] paragraphs = GameData.split(text, '\n');
		for (int p = 0; p < paragraphs.length; p++) {
			wrapper.wrap(paragraphs[p]);
			for (int i = 0; i < wrapper.lines.length; i++) {
				all.add(wrapper.lines[i]);
			}
		}
		this.lines = new String[all.size()];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = (String) all.get(i);
		}
	}

	/**
	 * The whole text of a UTF-8 resource.
	 */
	static String readText(String path) {
		InputStream in = TextPage.class.getResourceAsStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * 0 puts each line at the left edge, 1 centres it.
	 */
	public final void setAlign(int align) {
		this.align = align;
	}

	public final void update() {
		int lineHeight = Fonts.font.getHeight();
		if (KeyInput.held(1028) && scroll > 0) {
			scroll -= 2;
		} else if (KeyInput.held(2304) && scroll < lines.length * lineHeight - height) {
			scroll += 2;
		}
	}

	public final void draw(Graphics g, int x, int y) {
		int lineHeight = Fonts.font.getHeight();
		g.setFont(Fonts.font);
		g.setColor(0);
		g.setClip(x, y, width, height);
		for (int i = 0; i < lines.length; i++) {
			if (align == 1) {
				g.drawString(lines[i], x + width / 2, y - scroll + i * lineHeight, 17);
			} else {
				g.drawString(lines[i], x, y - scroll + i * lineHeight, 20);
			}
		}
		g.setClip(0, 0, 240, 320);
	}
}
