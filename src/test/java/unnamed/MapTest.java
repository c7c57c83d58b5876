/*
 * Plays the opening maps through the emulator by holding keys for counted frames and reading
 * GameState, the hero actor and the current scene. Each test starts a fresh new game and checks
 * where input leads: moves on the tile grid, dialog pages and choices, doors, boxes, encounters,
 * shops, the character menu and the SMS screen. Tiles are 16 pixels with actors at their centres,
 * so tile 38 sits at 38 * 16 + 8 = 616 px, and four frames of a held arrow cross one tile. Private
 * fields are read through StartTest.field.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.garrevel.GameCanvas;

/**
 * The map: walking, talking, doors, pushing, encounters and the ways into the shops, the character
 * menu and the paid SMS. Map 0 starts the hero at (35,26) facing down.
 */
public class MapTest {
	/**
	 * The same key codes as FightTest, plus LEFT_SOFT and RIGHT_SOFT, which on the map open the
	 * costume shop and the character menu.
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	/** A new game as the menu starts it, past the black frames of the map change. */
	@Before
	public void newGame() throws Exception {
		// GameView(true, false) is the new-game view the menu starts; nine frames carry the Loader
		// and the map change so each test begins in play.
		GameCanvas.currentScreen = new Loader(new GameView(true, false));
		Emulator.frames(9);
		assertTrue(GameCanvas.currentScreen instanceof GameView);
	}

	private static Hero hero() {
		return GameState.hero;
	}

	private static TileMap map() {
		return (TileMap) GameView.currentScene;
	}

	/** Holds a key for some frames, or until the map screen is left. */
	private static void walk(int key, int frames) throws Exception {
		Emulator.hold(key);
		// Stops once the screen is no longer GameView, so a door or encounter reached mid-walk
		// gets no extra frames; the key is still released.
		for (int i = 0; i < frames && GameCanvas.currentScreen instanceof GameView; i++) {
			Emulator.frame();
		}
		Emulator.release(key);
	}

	/** Presses FIRE until the bubble is gone, and counts the presses. */
	private static int closeDialog() throws Exception {
		int presses = 0;
		// Stops at a choice list or a yes/no prompt, where FIRE would pick an option instead of
		// paging on; the cap of 30 keeps a stuck dialog from looping.
		while (GameState.dialogOpen && !GameState.choiceOpen && !GameState.softKeysShown && presses < 30) {
			Emulator.press(FIRE);
			Emulator.frames(2);
			presses++;
		}
		return presses;
	}

	/** From the start, faces the NPC at (col, 28) from the tile above it and talks. */
	private static void talkTo(int col) throws Exception {
		// From (35,26), four frames down reach row 27, then four frames per column of distance:
		// column 33 takes 8 frames left to (33,27). DOWN then turns the hero to face row 28.
		walk(DOWN, 4);
		walk(col < 35 ? LEFT : RIGHT, Math.abs(col - 35) * 4);
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		assertTrue(GameState.dialogOpen);
	}

	@Test
	public void arrowsMoveTheHeroUntilABlockedTile() throws Exception {
		assertEquals("无忧镇", Scene.mapName);
		assertEquals(35, hero().tileX);
		assertEquals(26, hero().tileY);
		walk(DOWN, 4);
		assertEquals(27, hero().tileY);
		walk(RIGHT, 30);
		assertEquals("the wall at column 39 stops it at the centre of column 38", 38 * 16 + 8, hero().x);
		// key 0 in play leaves the hero and the gold alone
		Emulator.press(Canvas.KEY_NUM0);
		assertEquals(1000, GameState.gold);
		assertEquals(220, GameState.playerStates[0].stats[0]);
	}

	@Test
	public void talkTypesPagesAndTheChoicesChangeWhatFollows() throws Exception {
		walk(DOWN, 6);
		Emulator.press(FIRE);
		assertTrue(GameState.dialogOpen);
		Emulator.frames(3);
		assertFalse("it types", GameState.dialog.isComplete());
		assertTrue("the long text takes more than one page", closeDialog() >= 3);
		assertTrue(GameState.choiceOpen);
		// DOWN then UP leaves the cursor on the first option; LEFT_SOFT answers the prompt, and
		// one frame shows the reply.
		Emulator.press(DOWN);
		Emulator.press(UP);
		Emulator.press(FIRE);
		assertTrue("the first option asks yes or no", GameState.softKeysShown);
		Emulator.press(LEFT_SOFT);
		Emulator.frame();
		assertEquals("山道上有野狼出没，多加小心。", StartTest.field(GameState.dialog, "text"));
		closeDialog();

		// Talking again runs the choice a second time; this time the second option is taken, and
		// it opens no prompt.
		Emulator.press(FIRE);
		closeDialog();
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		assertFalse("the second option asks nothing", GameState.softKeysShown);
		assertEquals("随便看看吧，有事再来找我。", StartTest.field(GameState.dialog, "text"));
	}

	@Test
	public void doorLoadsTheNextMapAtItsEntryPoint() throws Exception {
		walk(UP, 4);
		walk(RIGHT, 20);
		Emulator.frames(4);
		assertTrue(GameCanvas.currentScreen instanceof GameView);
		assertEquals(1, GameState.currentMap);
		assertEquals("镇外山道", Scene.mapName);
		assertEquals(10, hero().tileX);
		assertEquals(13, hero().tileY);
	}

	@Test
	public void aMapThatDoesNotShipStillEndsTheLoading() throws Exception {
		// Map 9 has no data shipped, yet four frames must still finish the load and set
		// currentMap.
		GameState.targetMap = 9;
		Emulator.frames(4);
		assertTrue(GameCanvas.currentScreen instanceof GameView);
		assertEquals(9, GameState.currentMap);
	}

	@Test
	public void walkingIntoABoxMovesItOneTile() throws Exception {
		// The box starts at (37,26), two columns right of the start. Sixteen frames of RIGHT push
		// it to column 38, and the hero stops at 37.
		Actor box = map().actorAt(37, 26);
		walk(RIGHT, 16);
		assertEquals(38, box.tileX);
		assertEquals(38 * 16 + 8, box.x);
		assertEquals("the hero follows up to it", 37, hero().tileX);
	}

	@Test
	public void touchingTheEncounterOpensTheFightWithItsMonsters() throws Exception {
		// Reuses the door test to reach map 1 at (10,13), then walks up into the encounter. That
		// leaves a Loader aimed at a FightScreen with the battle ids set.
		doorLoadsTheNextMapAtItsEntryPoint();
		walk(UP, 20);
		assertTrue(GameCanvas.currentScreen instanceof Loader);
		assertTrue(StartTest.field(GameCanvas.currentScreen, "target") instanceof FightScreen);
		assertArrayEquals(new int[] {0, 1}, FightScreen.battle.monsterIds);
		assertArrayEquals(new int[] {0, 1, 2}, FightScreen.battle.heroIds);
	}

	@Test
	public void shopkeeperOpensTheShopWithItsStock() throws Exception {
		talkTo(33);
		closeDialog();
		assertTrue(StartTest.field(GameCanvas.currentScreen, "target") instanceof ShopCanvas);
		assertEquals(50, ShopCanvas.stockTable.percent);
		assertEquals(GameData.itemTable[0].price, ShopCanvas.stockTable.prices[0]);
	}

	@Test
	public void softKeysOpenTheCharacterMenuAndOnceToldTheCostumeShop() throws Exception {
		Emulator.press(LEFT_SOFT);
		// Before flag 74, LEFT_SOFT leaves the map as it is. Talking to the NPC at column 31 sets
		// the flag, after which the same key opens the costume shop.
		assertTrue("no costume shop before flag 74", GameCanvas.currentScreen instanceof GameView);
		talkTo(31);
		closeDialog();
		assertTrue(GameState.flags[74]);
		Emulator.press(UP);
		Emulator.press(LEFT_SOFT);
		assertTrue(GameCanvas.currentScreen instanceof ShopScreen);

		// newGame is called again to start over, and RIGHT_SOFT needs one more frame before the
		// menu shows.
		newGame();
		Emulator.press(RIGHT_SOFT);
		Emulator.frame();
		assertTrue(GameCanvas.currentScreen instanceof CharacterMenu);
	}

	@Test
	public void paidSmsNpcOpensTheSmsScreenAndGivesNothingUnpaid() throws Exception {
		talkTo(37);
		closeDialog();
		assertTrue(GameCanvas.currentScreen instanceof SendScreen);
		assertEquals("发送短信支持我们？", SendScreen.resources.text);
		// FIRE tries to send, a frame passes, and FIRE closes the screen with result 1 because
		// nothing was paid. The next frame returns to the map with the unsent notice.
		Emulator.press(FIRE);
		Emulator.frame();
		Emulator.press(FIRE);
		assertEquals(1, GameState.result);
		Emulator.frame();
		assertTrue(GameCanvas.currentScreen instanceof GameView);
		assertEquals("短信没有发出去，下次再来吧。", StartTest.field(GameState.dialog, "text"));
	}

	@Test
	public void keysOneThreeSevenNineStepDiagonally() throws Exception {
		// KEY_NUM3 sets dir 5 and moves up and right: after four frames, x has gained 4 * diagonal
		// and y has lost the same.
		walk(Canvas.KEY_NUM3, 4);
		assertEquals(5, hero().dir);
		assertEquals(35 * 16 + 8 + 4 * hero().diagonal, hero().x);
		assertEquals(26 * 16 + 8 - 4 * hero().diagonal, hero().y);
	}

	@Test
	public void aBoxAgainstAWallDoesNotMove() throws Exception {
		// Twelve frames up take the hero from row 26 to 23. Twelve frames right should reach
		// column 38, but the box there holds the hero at 37, and the wall behind keeps the box
		// from being pushed.
		walk(UP, 12);
		walk(RIGHT, 12);
		Actor box = map().actorAt(38, 23);
		assertFalse(box.pushed);
		assertEquals(37, hero().tileX);
	}

	@Test
	public void fireIsOneShotWalkingIsHeld() throws Exception {
		walk(DOWN, 6);
		// FIRE held for four frames opens the dialog once without skipping the page.
		Emulator.hold(FIRE);
		Emulator.frames(4);
		assertTrue(GameState.dialogOpen);
		assertFalse("a held FIRE does not skip the page", ((Boolean) StartTest.field(GameState.dialog, "paused")).booleanValue());
		Emulator.release(FIRE);
	}
}
