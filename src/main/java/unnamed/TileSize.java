package unnamed;

/**
 * The size of a map tile in pixels.
 */
public final class TileSize {
	public static int width = 16;
	public static int height = 16;
}
