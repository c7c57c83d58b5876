/*
 * Drives the game through the emulator to check a new game's start point, saving a slot and
 * loading it back through the menu, loading a slot with no stored data, slot summaries kept across
 * a reset, and the hero's stat sums for equipment, level and bonus. Game state is static and
 * shared by all tests, so every test calls GameState.reset before setting up its own values.
 * Emulator.start runs once for the class. Screens are entered behind a Loader and must become
 * current within a few frames.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.garrevel.GameCanvas;

/**
 * New game, load record and save, and the hero record's stat rules.
 */
public class SaveTest {
	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	/** Runs a screen behind a Loader until it is the current screen. */
	private static void enter(Screen screen) throws Exception {
		// Precondition for every caller: the Loader hands over within three frames; the identity
		// check below fails if another screen instance is current by then.
		GameCanvas.currentScreen = new Loader(screen);
		Emulator.frames(3);
		assertTrue(GameCanvas.currentScreen == screen);
	}

	@Test
	public void newGameStartsOnTheStartMapAtTheStartPoint() throws Exception {
		GameState.reset();
		enter(new GameView(true, false));
		assertEquals(GameData.start.startMap, GameState.currentMap);
		assertEquals(GameData.start.startX, GameState.hero.tileX);
		assertEquals(GameData.start.startY, GameState.hero.tileY);
		assertTrue(GameState.heroActive[0]);
		assertEquals(1, GameState.playerStates[0].level);
	}

	@Test
	public void loadRestoresAUsedSlotOnItsMap() throws Exception {
		// Each part of the saved state gets a value unlike a fresh game's, so every check after
		// the load can only pass if that part was stored.
		GameState.reset();
		GameState.gold = 4321;
		GameState.itemCounts[0] = 9;
		GameState.heroActive[2] = false;
		GameState.playerStates[1].level = 5;
		GameData.skillTable[0].level = 7;
		GameState.talents[0][0][1] = 3;
		// With no hero, the position is given through startX and startY; after the load the hero
		// is expected at tile 16,13.
		GameState.hero = null;
		GameState.currentMap = 1;
		GameState.startX = 16;
		GameState.startY = 13;
		GameState.saveRecords[2].used = true;
		GameState.saveSlot(2);

		// Resetting wipes the values set above, so the later checks read the stored slot and not
		// what is left in memory.
		GameState.reset();
		// Slot 3 is marked unused so that the first slot chosen below shows the empty-slot state.
		GameState.saveRecords[3].used = false;
		enter(new MenuScreen(false));
		// Entry 5 is the record page (see the page order in StartTest).
		StartTest.open(5);
		Emulator.press(-1);
		Emulator.press(-5);
		assertEquals("an empty slot tells there is no record", MenuScreen.STATE_EMPTY_SAVE,
				((Byte) StartTest.field(GameCanvas.currentScreen, "state")).intValue());
		// The frames let the empty-slot state pass before the next key is read.
		Emulator.frames(25);
		Emulator.press(-1);
		Emulator.press(-5);
		// Waits at most five frames and stops as soon as the map is current.
		for (int i = 0; i < 5 && !(GameCanvas.currentScreen instanceof GameView); i++) {
			Emulator.frame();
		}
		assertTrue(GameCanvas.currentScreen instanceof GameView);
		assertEquals(4321, GameState.gold);
		assertEquals(9, GameState.itemCounts[0]);
		assertFalse(GameState.heroActive[2]);
		assertEquals(5, GameState.playerStates[1].level);
		assertEquals(7, GameData.skillTable[0].level);
		assertEquals(3, GameState.talents[0][0][1]);
		assertEquals(1, GameState.currentMap);
		assertEquals(16, GameState.hero.tileX);
		assertEquals(13, GameState.hero.tileY);
	}

	@Test
	public void loadOfAnEmptySlotLeavesTheNewGame() throws Exception {
		try {
			// Removing slot 3's store means the load finds no data; the exception when the store
			// never existed is ignored.
			RecordStore.deleteRecordStore("game3");
		} catch (Exception e) {
			// never stored
		}
		GameState.reset();
		// Gold 1 differs from the start value, so the check shows the load replaced it with the
		// value from game.txt.
		GameState.gold = 1;
		GameState.load(3);
		assertEquals(GameData.toInt((String) GameData.readKeys("/database/game.txt").get("gold")), GameState.gold);
		assertEquals(GameData.start.startMap, GameState.currentMap);
	}

	@Test
	public void savedRecordsSurviveARestart() throws Exception {
		GameState.reset();
		GameState.gold = 777;
		GameState.saveRecords[1].used = true;
		GameState.saveRecords[1].year = 2024;
		GameState.saveRecords[1].minute = 59;
		GameState.save();
		GameState.saveSlot(1);

		// Clearing the summaries makes reset build them again, so the checks read what save wrote
		// and not the objects left in memory.
		GameState.saveRecords = null;
		GameState.reset();
		assertTrue(GameState.saveRecords[1].used);
		assertEquals(2024, GameState.saveRecords[1].year);
		assertEquals(59, GameState.saveRecords[1].minute);
		assertEquals(777, GameState.saveRecords[1].gold);
		// Level 1 was never set on the record; saveSlot filled it from the fresh hero.
		assertEquals(1, GameState.saveRecords[1].level);
	}

	@Test
	public void equipThenUnequipRestoresTheStats() {
		GameState.reset();
		PlayerState hero = GameState.playerStates[0];
		int[] before = hero.baseStats();
		hero.equip(1);
		assertEquals(before[5] + GameData.equipTable[1].stats[5], hero.baseStats()[5]);
		assertEquals(before[5] + GameData.equipTable[1].stats[5], hero.buildLayout()[5]);
		hero.unequip(1);
		// A second unequip, with -1, must leave the stats as they were.
		hero.unequip(-1);
		assertArrayEquals(before, hero.baseStats());

		// Setting equipIds directly and calling applyEquip takes the load path: stat 5 becomes the
		// level-1 growth value plus item 1's stat 5.
		hero.equipIds[0] = 1;
		hero.applyEquip();
		assertEquals(GameData.growth[0].levelValues[5][0] + GameData.equipTable[1].stats[5], hero.stats[5]);
		// every piece goes on before HP and MP are clamped, so the full hero stays full
		assertEquals(hero.getMaxStats()[0], hero.stats[0]);
		assertEquals(hero.getMaxStats()[1], hero.stats[1]);
	}

	@Test
	public void maxStatsAddLevelBonusAndEquipment() {
		GameState.reset();
		PlayerState hero = GameState.playerStates[0];
		// The expected value shows that a fresh hero already wears item 2.
		int worn = GameData.equipTable[2].stats[0];
		assertEquals(GameData.growth[0].levelValues[0][0] + worn, hero.getMaxStats()[0]);
		// Adding 500 to bonus[0] raises max HP by 50, so the bonus counts at one tenth; level 2
		// reads growth column 1.
		hero.bonus[0] += 50 * 10;
		hero.level = 2;
		assertEquals(GameData.growth[0].levelValues[0][1] + 50 + worn, hero.getMaxStats()[0]);
		assertTrue(hero.getMaxStats()[1] > 0);
	}
}
