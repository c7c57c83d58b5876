package unnamed;

/**
 * One entry of GameData.spriteData: a .anu animation file and the images its tiles are cut from.
 */
public final class SpriteData {
	public int id;
	public String path;
	public String[] images;
}
