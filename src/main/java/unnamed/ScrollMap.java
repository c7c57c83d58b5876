package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Map type 1: a tile map whose view scrolls by itself instead of following the player. The tile
 * map's body is followed by two shorts, the pixels the view moves each frame across and down; it
 * stops at the map's edges.
 */
public final class ScrollMap extends TileMap {
	public ScrollMap(DataInputStream stream) throws IOException {
		super(stream);
		viewX = stream.readShort();
		viewY = stream.readShort();
	}

	protected void follow() {
		int width = data.width * TileSize.width;
		int height = data.height * TileSize.height;
		GameState.scrollX = width < 240 ? (240 - width) / 2 : 0;
		GameState.scrollY = height < 320 ? (320 - height) / 2 : 0;
		GameState.camera.originX = Math.max(0, Math.min(GameState.camera.originX + viewX, width - 240));
		GameState.camera.originY = Math.max(0, Math.min(GameState.camera.originY + viewY, height - 320));
	}
}
