package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Icons cut from the icon sheets, and entries of packed resources. A pack holds a short count,
 * then one int length per entry, then the entries' bytes one after another. An icon sheet
 * "/icon/<sheet>.png" holds square icons as high as the sheet, side by side.
 */
public final class ImageLoader {
	/**
	 * The packed resources: 0 the music, 1 the battle backgrounds.
	 */
	public static String[] sheetOffsets = { "/media/m_d_bgm", "/fight/f_d_back" };
	private static Hashtable cache = new Hashtable();

	public static Image loadIcon(int sheet, int index) {
		Integer key = new Integer(sheet << 16 | index);
		Image icon = (Image) cache.get(key);
		if (icon == null) {
			Image image = ImageUtil.loadImage(new StringBuffer().append("/icon/").append(sheet).append(".png").toString());
			int size = image.getHeight();
			icon = Image.createImage(image, index * size, 0, size, size, 0);
			cache.put(key, icon);
		}
		return icon;
	}

	public static byte[] readBytes(String path, int index) {
		DataInputStream in = new DataInputStream(ImageLoader.class.getResourceAsStream(path));
		try {
			int count = in.readShort();
			int skip = 0;
			int length = 0;
			for (int i = 0; i < count; i++) {
				int size = in.readInt();
				if (i < index) {
					skip += size;
				} else if (i == index) {
					length = size;
				}
			}
			in.skipBytes(skip);
			byte[] bytes = new byte[length];
			in.readFully(bytes);
			return bytes;
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public static void clearCache() {
		cache.clear();
	}
}
