/*
 * Runs the in-map game screen in three stages: 0 plays the map, 1 shows a pause notice, and 2 asks
 * whether to return to the main menu. The first constructor prepares global game state for a new
 * or loaded game. enter then either restores a save slot or calls loadMap, which reads a screen
 * resource, adjusts the music and builds currentScene. Each frame, update moves the scene and
 * watches for a map change. When GameState.targetMap differs from currentMap, it hands the canvas
 * a Loader around a fresh GameView, whose enter loads the new map.
 */
package unnamed;

import java.io.DataInputStream;

import cn.com.garrevel.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView implements Screen {
	private int stage;
	private int frameCount;
	private boolean introDone;
	private boolean loadFromSave;
	public static Scene currentScene;
	public static CharacterMenu menuScreen;

	public GameView(boolean restart, boolean loadFromSave) {
		this.loadFromSave = loadFromSave;
		new GameData();
		GameData.init();
		// A new or loaded game starts from fresh state; the hero is built again on the first map.
		if (restart) {
			GameState.reset();
			GameState.hero = null;
		}
		if (this.loadFromSave) {
			ImageLoader.clearCache();
			return;
		}
		// A new game places the hero at the start map and position from GameData; loadMap reads
		// targetMap later, in enter.
		GameState.targetMap = GameData.start.startMap;
		GameState.startX = GameData.start.startX;
		GameState.startY = GameData.start.startY;
		ImageLoader.clearCache();
	}

	public GameView() {
		currentScene = null;
		loadFromSave = false;
		System.gc();
	}

	public static void loadMap(int mapId) {
		Loader.progress = 0;
		DataInputStream stream = null;
		try {
			// The resource holds, in order: a UTF name, a music flag, a track number, a volume, a
			// map type byte, and then the scene's own data.
			stream = new DataInputStream(GameView.class.getResourceAsStream(
					new StringBuffer().append("/screen/s_d_screen").append(mapId).toString()));
			String data = stream.readUTF();
			boolean hasGroup = stream.readBoolean();
			int group = stream.readInt();
			int layer = stream.readInt();
			Loader.progress = 5;
			// With the flag set, track -1 silences the music, a new track is released and loaded,
			// and the same track at a new volume only changes the level. For example, track 3 at
			// volume 60 while 3 plays at 50 calls startPlayback(60).
			if (hasGroup) {
				if (group == -1) {
					GameState.audio.stopPlayback();
					GameState.audio.release();
				} else if (GameState.audio.currentTrack != group) {
					GameState.audio.stopPlayback();
					GameState.audio.release();
					GameState.audio.playBgm(group, layer);
				} else if (GameState.audio.volume != layer) {
					GameState.audio.startPlayback(layer);
				}
				GameState.audio.currentTrack = group;
				GameState.audio.volume = layer;
			}
			GameState.mapType = stream.readByte();
			Loader.progress = 10;
			switch (GameState.mapType) {
			case 0:
				// Type 0 builds a TileMap and type 1 a ScrollMap, each reading the rest of the
				// stream; any other type leaves currentScene unchanged.
				currentScene = new TileMap(stream);
				break;
			case 1:
				currentScene = new ScrollMap(stream);
				break;
			default:
				System.out.println("initMap exception");
			}
			int sep = 0;
			if (data != null)
				sep = data.indexOf("+");
			// The shown name is the text before the first plus sign, so "Cave+2" gives "Cave". A
			// plus at index 0 keeps the whole string.
			Scene.mapName = sep > 0 ? data.substring(0, data.indexOf("+")) : data;
		} catch (Exception e) {
			System.out.println("readMap exception");
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Runs even when reading failed, so update sees currentMap equal to targetMap and does not
		// start another load.
		GameState.currentMap = GameState.targetMap;
	}

	public void draw(Graphics g) {
		g.setFont(Fonts.font);
		switch (stage) {
		case 0:
			g.setFont(Fonts.font);
			if (GameState.menuOpen) {
				// The scene is drawn into a 240x320 offscreen image first, so the menu opened next
				// can use it as its background.
				Graphics bufferGraphics = (Inventory.image = Image.createImage(240, 320)).getGraphics();
				currentScene.draw(bufferGraphics);
				GameView.menuScreen = new CharacterMenu();
				GameView.menuScreen.setParent(GameCanvas.currentScreen);
				GameCanvas.currentScreen = GameView.menuScreen;
			}
			if (GameState.openShop) {
				Graphics bufferGraphics = (ShopStock.image = Image.createImage(240, 320)).getGraphics();
				currentScene.draw(bufferGraphics);
				GameCanvas.currentScreen = new Loader(new ShopCanvas(GameCanvas.currentScreen));
			}
			if (currentScene != null) {
				currentScene.draw(g);
			}
			if (GameState.showSoftKeys) {
				if (this.stage != 1 && !ShopScreen.isActive && GameState.flags[74]) {
					// Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, placing the two soft-key
					// labels in the bottom corners, in white.
					ImageUtil.drawText(g, "\u5546\u5e97", 0, 320, 36, 16777215, 0);
					ImageUtil.drawText(g, "\u83dc\u5355", 240, 320, 40, 16777215, 0);
				} else if (!ShopScreen.isActive) {
					ImageUtil.drawText(g, "\u83dc\u5355", 240, 320, 40, 16777215, 0);
				}
			}
			if (GameState.dialogOpen) {
				GameState.dialog.paint(g);
			}
			if (GameState.showOverlay) {
				GameState.dialog.paintPointer(g);
			}
			// black out the first few frames after a map change
			if (!introDone) {
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				frameCount++;
				// Six frames are blacked out: frameCount reaches 6 on the sixth draw and is reset
				// for the next use.
				if (frameCount > 5) {
					frameCount = 0;
					introDone = true;
				}
			}
			ImageUtil.drawText(g, Scene.mapName, 235, 5, 24, 16777215, 0);
			break;
		case 1:
			System.out.println("aaaaaaaaa");
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(16711680);
			g.drawString("\u6e38\u620f\u6682\u505c", 120, 145, 17);
			g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 175, 17);
			break;
		case 2:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			// The confirmation is drawn over the image stored by the last shop snapshot.
			g.drawImage(ShopStock.image, 0, 0, 20);
			g.setColor(0);
			g.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 120, 145, 17);
			ImageUtil.drawText(g, "\u662f", 2, 318, 36, 0, 15525835);
			ImageUtil.drawText(g, "\u5426", 238, 318, 40, 0, 15525835);
		}
	}

	public void update() {
		// Music follows the sound option each frame: startPlayback re-applies the stored volume,
		// and stopPlayback pauses.
		if (GameState.soundOn) {
			GameState.audio.startPlayback(GameState.audio.volume);
		} else {
			GameState.audio.stopPlayback();
		}
		switch (stage) {
		case 0:
			if (GameState.soundOn) {
				GameState.audio.startPlayback(GameState.audio.volume);
			} else {
				GameState.audio.stopPlayback();
			}
			if (GameState.dialogOpen || GameState.showOverlay) {
				GameState.dialog.update();
			}
			if (GameState.currentMap == 2 && !GameState.flags[71] && GameState.counters[0][0][1] > 0) {
				GameState.flags[71] = true;
				GameState.flags[72] = true;
			}
			if (GameState.playerStates[0].spriteId == 232) {
				if (GameState.eventFlags[8] == 0) {
					ShopScreen.buyItem(0);
				}
			}
			if (currentScene != null) {
				currentScene.update();
			}
			// The fresh GameView's constructor nulls currentScene, and its enter loads targetMap
			// because loadFromSave is false. Clearing the image cache and collecting garbage first
			// frees memory before the next map loads.
			if (GameState.currentMap != GameState.targetMap) {
				ImageLoader.clearCache();
				System.gc();
				GameCanvas.currentScreen = new Loader(new GameView());
				this.introDone = false;
			}
			break;
		case 1:
			// Runs after the sound check above, so music stays stopped while paused; any latched
			// key returns to play.
			GameState.audio.stopPlayback();
			if (KeyInput.keyLatch != 0) {
				this.stage = 0;
			}
			break;
		case 2:
			// One key drops the scene and cache and opens the main menu; the other goes back to
			// play.
			if (KeyInput.pressed(32768)) {
				GameState.dialogOpen = false;
				ImageLoader.clearCache();
				currentScene = null;
				GameCanvas.currentScreen = new Loader(new MenuScreen(false));
			} else if (KeyInput.pressed(65536)) {
				stage = 0;
			}
		}
	}

	public void setStage(int s) {
		stage = s;
	}

	public void enter() {
		if (loadFromSave) {
			GameState.load(GameState.selectedSlot);
		} else {
			loadMap(GameState.targetMap);
		}
		// Tells the Loader that loading is complete, whether a save was restored or a map was
		// read.
		Loader.progress = 100;
	}

	public void onKey(byte b) {
	}
}
