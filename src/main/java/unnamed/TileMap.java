package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map type 0, read after the header: short width and height in tiles; one byte a tile (its picture
 * in /screen/tiles.png, tiles side by side) row by row; one byte a tile, non-zero where it is
 * blocked; short count and the texts (UTF) the actors' commands show; short count and the actors:
 * short sprite (index into GameData.spriteData, -1 for none), short col and row, byte kind,
 * boolean hidden, boolean pushable, byte facing, short count and the commands (shorts, see
 * Script). The player comes in at GameState.startX, startY (tiles) and the view follows it.
 */
public class TileMap extends Scene {
	public TileMapData data;
	public byte[][] collision;
	public Hero player;
	public Script script;
	private Image tiles;

	public TileMap(DataInputStream stream) throws IOException {
		data = new TileMapData();
		data.width = stream.readShort();
		data.height = stream.readShort();
		data.tileData = new byte[data.width * data.height];
		stream.readFully(data.tileData);
		data.attrData = new byte[data.width * data.height];
		stream.readFully(data.attrData);
		collision = new byte[data.height][data.width];
		for (int row = 0; row < data.height; row++) {
			System.arraycopy(data.attrData, row * data.width, collision[row], 0, data.width);
		}
		String[] texts = new String[stream.readShort()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = stream.readUTF();
		}
		script = new Script(texts);
		actors = new Actor[stream.readShort()];
		for (int i = 0; i < actors.length; i++) {
			Npc actor = new Npc();
			int spriteId = stream.readShort();
			if (spriteId >= 0) {
				actor.sprite = new Sprite(GameData.spriteData[spriteId]);
			}
			actor.setPosition(stream.readShort(), stream.readShort());
			actor.kind = stream.readByte();
			actor.hidden = stream.readBoolean();
			actor.canPush = stream.readBoolean();
			actor.dir = actor.animDir = stream.readByte();
			actor.frames = new int[stream.readShort()];
			for (int j = 0; j < actor.frames.length; j++) {
				actor.frames[j] = stream.readShort();
			}
			actor.behavior = script;
			actor.ready = true;
			actors[i] = actor;
		}
		tiles = ImageUtil.loadImage("/screen/tiles.png");
		GameState.camera = new Layout();
		if (GameState.hero == null) {
			GameState.hero = new Hero();
		}
		player = GameState.hero;
		player.init();
		GameState.inputEnabled = true;
		GameState.showSoftKeys = true;
		follow();
	}

	/**
	 * The actor standing on tile (col, row), or null.
	 */
	public final Actor actorAt(int col, int row) {
		for (int i = 0; i < actors.length; i++) {
			if (actors[i].tileX == col && actors[i].tileY == row) {
				return actors[i];
			}
		}
		return null;
	}

	/**
	 * Hands the player the actors within two tiles, moves everyone, runs the commands and moves
	 * the view.
	 */
	public void update() {
		for (int i = 0; i < actors.length; i++) {
			if (Math.abs(actors[i].tileX - player.tileX) <= 2 && Math.abs(actors[i].tileY - player.tileY) <= 2) {
				player.nearby.add(actors[i]);
			}
		}
		player.update();
		for (int i = 0; i < actors.length; i++) {
			actors[i].update();
		}
		script.update();
		follow();
	}

	/**
	 * Centres the view on the player within the map; a map smaller than the screen is centred on
	 * it.
	 */
	protected void follow() {
		int width = data.width * TileSize.width;
		int height = data.height * TileSize.height;
		GameState.scrollX = width < 240 ? (240 - width) / 2 : 0;
		GameState.scrollY = height < 320 ? (320 - height) / 2 : 0;
		GameState.camera.originX = Math.max(0, Math.min(player.x - 120, width - 240));
		GameState.camera.originY = Math.max(0, Math.min(player.y - 160, height - 320));
	}

	public void draw(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		int firstCol = GameState.camera.originX / TileSize.width;
		int firstRow = GameState.camera.originY / TileSize.height;
		for (int row = firstRow; row < data.height && row <= firstRow + 320 / TileSize.height; row++) {
			for (int col = firstCol; col < data.width && col <= firstCol + 240 / TileSize.width; col++) {
				g.drawRegion(tiles, data.tileData[row * data.width + col] * TileSize.width, 0, TileSize.width,
						TileSize.height, 0, GameState.scrollX + col * TileSize.width - GameState.camera.originX,
						GameState.scrollY + row * TileSize.height - GameState.camera.originY, 20);
			}
		}
		for (int i = 0; i < actors.length; i++) {
			actors[i].render(g);
		}
		player.render(g);
	}
}
