package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image loading, outlined text, numbers drawn from digit strips and the game's random numbers. A
 * digit strip holds the glyphs 0 to 9 side by side in equal widths.
 */
public final class ImageUtil {
	private static Random rand = new Random();

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			System.out.println(new StringBuffer().append("no image ").append(path).toString());
			return null;
		}
	}

	/**
	 * The outline colour is drawn one pixel around the text, then the text on top.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int anchor, int spacing) {
		drawGlyphs(g, digits, null, String.valueOf(value), x, y, anchor, spacing);
	}

	/**
	 * Draws "value/max" with the slash image between the numbers.
	 */
	public static void drawRatio(Graphics g, Image digits, Image slash, int value, int max, int x, int y, int anchor,
			int spacing) {
		drawGlyphs(g, digits, slash, new StringBuffer().append(value).append('/').append(max).toString(), x, y, anchor,
				spacing);
	}

	/**
	 * Draws year, month and day with the separator image between them.
	 */
	public static void drawDate(Graphics g, Image digits, Image separator, int year, int month, int day, int x, int y,
			int anchor, int spacing) {
		drawGlyphs(g, digits, separator, new StringBuffer().append(year).append('/').append(twoDigits(month)).append('/')
				.append(twoDigits(day)).toString(), x, y, anchor, spacing);
	}

	/**
	 * Draws hour and minute with the colon image between them.
	 */
	public static void drawDate2(Graphics g, Image digits, Image colon, int hour, int minute, int x, int y, int anchor,
			int spacing) {
		drawGlyphs(g, digits, colon, new StringBuffer().append(twoDigits(hour)).append('/').append(twoDigits(minute))
				.toString(), x, y, anchor, spacing);
	}

	private static String twoDigits(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	/**
	 * Digits come from the strip and '/' from the separator image; '-' is skipped.
	 */
	private static void drawGlyphs(Graphics g, Image digits, Image separator, String text, int x, int y, int anchor,
			int spacing) {
		int digitWidth = digits.getWidth() / 10;
		int height = digits.getHeight();
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				width += digitWidth + spacing;
			} else if (c == '/') {
				width += separator.getWidth() + spacing;
			}
		}
		x = align(x, width, anchor, Graphics.HCENTER, Graphics.RIGHT);
		y = align(y, height, anchor, Graphics.VCENTER, Graphics.BOTTOM);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				g.drawRegion(digits, (c - '0') * digitWidth, 0, digitWidth, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
				x += digitWidth + spacing;
			} else if (c == '/') {
				g.drawImage(separator, x, y + height - separator.getHeight(), Graphics.TOP | Graphics.LEFT);
				x += separator.getWidth() + spacing;
			}
		}
	}

	/**
	 * The left or top edge of an area of the given size placed at pos by the anchor.
	 */
	private static int align(int pos, int size, int anchor, int center, int end) {
		if ((anchor & center) != 0) {
			return pos - size / 2;
		}
		return (anchor & end) != 0 ? pos - size : pos;
	}

	/**
	 * Fills a width by height area with copies of one region of the image, cut at the far edges.
	 */
	public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int srcWidth, int srcHeight,
			int transform, int width, int height, int x, int y, int anchor) {
		x = align(x, width, anchor, Graphics.HCENTER, Graphics.RIGHT);
		y = align(y, height, anchor, Graphics.VCENTER, Graphics.BOTTOM);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, width, height);
		for (int ty = 0; ty < height; ty += srcHeight) {
			for (int tx = 0; tx < width; tx += srcWidth) {
				g.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, x + tx, y + ty,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * The whole part of the square root.
	 */
	public static int sqrt(int value) {
		int root = 0;
		while ((root + 1) * (root + 1) <= value) {
			root++;
		}
		return root;
	}

	/**
	 * A random number from min to max, both included.
	 */
	public static int random(int min, int max) {
		return min + Math.abs(rand.nextInt() % (max - min + 1));
	}
}
