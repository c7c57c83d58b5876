package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A shop's stock: kind (0 item, 1 equipment), index and price of each entry, and the percent of
 * the base price paid for what is sold. image is the screen as it was when the shop opened.
 */
public final class ShopStock {
	public static Image image;
	public int percent;
	public byte[] kinds;
	public int[] indices;
	public int[] prices;
}
