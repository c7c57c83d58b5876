/*
 * Drives the screens reached from the map through the emulator: the buy and sell shop, the costume
 * shop, the character menu's tabs with item, skill, equipment, talent, system, save and quit
 * pages, and the SMS screen. Each test starts from a reset new game on the map and opens a screen
 * the way the map does, by setting a GameState flag or the current screen. It then presses keys
 * and checks gold, counts, stats and the screen's private state number read through
 * StartTest.field. until and toScreen step frames up to a cap and then assert, so a screen that
 * never arrives fails instead of hanging.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.garrevel.GameCanvas;

/**
 * The shop, the costume shop, the character menu with its save and quit, and the paid SMS screen.
 */
public class MenusTest {
	/**
	 * Same key codes as MapTest.
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	/** A new game on its start map. */
	@Before
	public void newGame() throws Exception {
		// Sound is switched back on because the system-tab test turns it off. reset gives a fresh
		// party and fresh counts, and KeyInput.clear drops keys left from the last test.
		GameState.soundOn = true;
		GameState.reset();
		GameCanvas.currentScreen = new Loader(new GameView());
		toScreen(GameView.class);
		KeyInput.clear();
	}

	/**
	 * Reads a private numeric field and widens it to int whatever its boxed type.
	 */
	private static int num(Object owner, String name) throws Exception {
		return ((Number) StartTest.field(owner, name)).intValue();
	}

	private static int state() throws Exception {
		return num(GameCanvas.currentScreen, "screenState");
	}

	/** Opens the character menu the way the map does. */
	private static void openMenu() throws Exception {
		// Setting menuOpen is the map's own way in; one frame lets the character menu take over.
		GameState.menuOpen = true;
		Emulator.frame();
		assertTrue(GameCanvas.currentScreen instanceof CharacterMenu);
	}

	/** Steps the menu until it reaches a state: reward bubbles and notices end by themselves. */
	private static void until(int state) throws Exception {
		// Timed bubbles and notices close by themselves, so frames alone reach the state, capped
		// at 300.
		for (int i = 0; i < 300 && state() != state; i++) {
			Emulator.frame();
		}
		assertEquals(state, state());
	}

	/** Opens the buy and sell shop the way the map does, with one stock row. */
	private static void openShop(int percent, int kind, int index, int price) throws Exception {
		// A fresh one-row stock. percent is the share of a price paid on sales: 40 at 50 percent
		// sells for 20.
		ShopCanvas.stockTable = new ShopStock();
		ShopCanvas.stockTable.percent = percent;
		ShopCanvas.stockTable.kinds = new byte[] { (byte) kind };
		ShopCanvas.stockTable.indices = new int[] { index };
		ShopCanvas.stockTable.prices = new int[] { price };
		GameState.openShop = true;
		toScreen(ShopCanvas.class);
	}

	private static void toScreen(Class<?> type) throws Exception {
		for (int i = 0; i < 10 && !type.isInstance(GameCanvas.currentScreen); i++) {
			Emulator.frame();
		}
		assertTrue(type.isInstance(GameCanvas.currentScreen));
	}

	private static void closeDialog() throws Exception {
		// Each press runs one frame, and the loop stops once the dialog is closed, or after 100
		// presses.
		for (int i = 0; i < 100 && GameState.dialogOpen; i++) {
			Emulator.press(FIRE);
		}
		assertFalse(GameState.dialogOpen);
	}

	@Test
	public void shopBuysAQuantityAndSellsAtItsPercent() throws Exception {
		GameState.gold = 1000;
		// FIRE opens row 0 at a count of 1, and two UPs make it 3. 3 * 40 = 120 leaves 880 gold
		// and takes item 0 from 5 to 8.
		openShop(50, 0, 0, 40);
		Emulator.press(FIRE);
		Emulator.press(UP);
		Emulator.press(UP);
		assertEquals(3, num(GameCanvas.currentScreen, "buyCount"));
		Emulator.press(FIRE);
		assertEquals(880, GameState.gold);
		assertEquals(8, GameState.itemCounts[0]);
		closeDialog();
		// RIGHT switches to selling. FIRE and one UP set a count of 2, and LEFT_SOFT sells at 20
		// each: 880 + 40 = 920, and 8 - 2 = 6. RIGHT_SOFT then returns to the map and clears
		// openShop.
		Emulator.press(RIGHT);
		Emulator.press(FIRE);
		Emulator.press(UP);
		Emulator.press(LEFT_SOFT);
		assertEquals("two sold at half of 40", 920, GameState.gold);
		assertEquals(6, GameState.itemCounts[0]);
		closeDialog();
		Emulator.press(RIGHT_SOFT);
		assertTrue(GameCanvas.currentScreen instanceof GameView);
		assertFalse(GameState.openShop);
	}

	@Test
	public void shopStopsTheQuantityAtTheGoldAndSaysWhenThereIsTooLittle() throws Exception {
		GameState.gold = 100;
		GameState.itemCounts = new int[GameState.itemCounts.length];
		// With 100 gold and a price of 40, the count stops at 2, because 3 * 40 = 120 is more than
		// the gold. With gold cut to 10, FIRE brings the not-enough-gold dialog and the mode stays
		// 0.
		openShop(25, 1, 3, 40);
		Emulator.press(FIRE);
		Emulator.press(UP);
		Emulator.press(UP);
		assertEquals(2, num(GameCanvas.currentScreen, "buyCount"));
		Emulator.press(RIGHT_SOFT);
		GameState.gold = 10;
		Emulator.press(FIRE);
		assertTrue(GameState.dialogOpen);
		assertEquals("你没有足够的金钱", StartTest.field(GameState.dialog, "text"));
		assertEquals(0, num(GameCanvas.currentScreen, "mode"));
		closeDialog();
		// On the sell side, the row's price is the item's own 800 at the shop's 25 percent, which
		// is 200, not the stock's 40.
		Emulator.press(RIGHT);
		assertEquals("青钢剑 sells at the shop's percent", 800 * 25 / 100,
				((ItemEntry) ((ItemQueue) StartTest.field(GameCanvas.currentScreen, "currentItems")).get(0)).price);
	}

	@Test
	public void costumeShopChangesTheHerosSpriteFor8000() throws Exception {
		// Flag 74 lets LEFT_SOFT open the costume shop. With 100 gold the buy only shows the
		// no-money notice. With 9000 it costs 8000, leaves 1000 and gives sprite 232 a new Sprite.
		GameState.flags[74] = true;
		GameState.gold = 100;
		Emulator.press(LEFT_SOFT);
		assertTrue(GameCanvas.currentScreen instanceof ShopScreen);
		Emulator.press(FIRE);
		assertTrue(((Boolean) StartTest.field(GameCanvas.currentScreen, "showNoMoney")).booleanValue());
		assertEquals(100, GameState.gold);
		Emulator.press(FIRE);
		GameState.gold = 9000;
		Sprite before = GameState.hero.sprite;
		Emulator.press(FIRE);
		assertTrue(GameCanvas.currentScreen instanceof GameView);
		assertEquals(232, GameState.playerStates[0].spriteId);
		assertNotSame(before, GameState.hero.sprite);
		assertEquals(1000, GameState.gold);
		// Zeroing eventFlags[8] makes the next frame take the costume off, setting sprite id 0.
		GameState.eventFlags[8] = 0;
		Emulator.frame();
		assertEquals("the costume is taken off when its counter runs out", 0, GameState.playerStates[0].spriteId);
	}

	@Test
	public void characterMenuOpensOnTheRightSoftKeyWithItsFourTabs() throws Exception {
		Emulator.press(RIGHT_SOFT);
		assertTrue(GameCanvas.currentScreen instanceof CharacterMenu);
		// Four RIGHTs go round the four tabs and land back on 0, which tab % 4 expects.
		for (int tab = 1; tab <= 4; tab++) {
			Emulator.press(RIGHT);
			assertEquals(tab % 4, num(GameCanvas.currentScreen, "subState"));
		}
		// DOWN selects the second hero and FIRE opens the status page, state 24. Two RIGHT_SOFTs
		// back out to the map and clear menuOpen.
		Emulator.press(DOWN);
		assertEquals(1, num(GameCanvas.currentScreen, "roleIndex"));
		Emulator.press(FIRE);
		assertEquals("the hero's status page", 24, state());
		Emulator.press(RIGHT_SOFT);
		Emulator.press(RIGHT_SOFT);
		assertTrue(GameCanvas.currentScreen instanceof GameView);
		assertFalse(GameState.menuOpen);
	}

	@Test
	public void itemsAreUsedOnOneHeroOrOnAll() throws Exception {
		// Only 2 of item 0 and 1 of item 5 are held, so the list has exactly those rows. Hero 0 at
		// 1 hp and hero 2 at 0 mp show the heals of 100 and 50, each capped at the max.
		GameState.itemCounts = new int[GameState.itemCounts.length];
		GameState.itemCounts[0] = 2;
		GameState.itemCounts[5] = 1;
		PlayerState[] party = GameState.playerStates;
		party[0].stats[0] = 1;
		party[2].stats[1] = 0;
		openMenu();
		Emulator.press(RIGHT);
		Emulator.press(FIRE);
		assertEquals("金创药 asks for a hero", 12, state());
		Emulator.press(FIRE);
		assertEquals(Math.min(101, party[0].getMaxStats()[0]), party[0].stats[0]);
		assertEquals(1, GameState.itemCounts[0]);
		until(0);
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		assertEquals("九花玉露 goes to everyone", Math.min(50, party[2].getMaxStats()[1]), party[2].stats[1]);
		assertEquals(0, GameState.itemCounts[5]);
		until(0);
		Emulator.press(FIRE);
		assertEquals("the used-up last row leaves the cursor on the list", 12, state());
	}

	@Test
	public void itemsReturnToTownGiveATalentPointOrCannotBeUsed() throws Exception {
		// Only items 2, 6 and 8 are held. Item 6 is refused as a battle item (state 23), and item
		// 8 gives hero 0 one bonus point after a second FIRE. The next FIRE loads map 1 at
		// (16,13). Item 1, given later, loads map 0 with startX 35 and is spent.
		GameState.itemCounts = new int[GameState.itemCounts.length];
		GameState.itemCounts[2] = 1;
		GameState.itemCounts[6] = 1;
		GameState.itemCounts[8] = 1;
		openMenu();
		Emulator.press(RIGHT);
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		assertEquals("霹雳弹 is for battle", 23, state());
		until(0);
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		Emulator.press(FIRE);
		assertEquals(1, GameState.bonusPoints[0]);
		until(0);
		Emulator.press(FIRE);
		assertTrue(GameCanvas.currentScreen instanceof Loader);
		assertEquals(1, GameState.targetMap);
		assertEquals(16, GameState.startX);
		assertEquals(13, GameState.startY);
		toScreen(GameView.class);
		assertEquals(1, GameState.currentMap);
		GameState.itemCounts[1] = 1;
		openMenu();
		Emulator.press(RIGHT);
		Emulator.press(FIRE);
		assertEquals(0, GameState.targetMap);
		assertEquals(35, GameState.startX);
		toScreen(GameView.class);
		assertEquals(0, GameState.currentMap);
		assertEquals(0, GameState.itemCounts[1]);
	}

	@Test
	public void skillsCostManaAndOnlyMenuSkillsAreUsed() throws Exception {
		// Hero 0 at 1 hp shows the heal, and hero 1's mana is kept to check the cost: 回春术 heals 80
		// for 12 mp.
		PlayerState[] party = GameState.playerStates;
		party[0].stats[0] = 1;
		int mana = party[1].stats[1];
		openMenu();
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		Emulator.press(RIGHT);
		Emulator.press(DOWN);
		Emulator.press(RIGHT);
		Emulator.press(LEFT);
		Emulator.press(FIRE);
		assertEquals("back on the page the first skill, 回春术, is chosen", 14, state());
		Emulator.press(FIRE);
		assertEquals(Math.min(81, party[0].getMaxStats()[0]), party[0].stats[0]);
		assertEquals(mana - 12, party[1].stats[1]);
		until(24);
		// With 5 mp the same skill brings the mana notice, state 19, and LEFT_SOFT returns to page
		// 24 with mp unchanged. The next skill down is battle-only, state 25.
		party[1].stats[1] = 5;
		Emulator.press(FIRE);
		Emulator.press(FIRE);
		assertEquals("法力不足", 19, state());
		Emulator.press(LEFT_SOFT);
		assertEquals(24, state());
		assertEquals(5, party[1].stats[1]);
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		assertEquals("调息 is for battle", 25, state());
		until(24);
	}

	@Test
	public void equipmentIsChangedAndTakenOffButAFixedSlotStays() throws Exception {
		PlayerState hero = GameState.playerStates[0];
		// Index 5 of getMaxStats is the attack the asserts follow.
		int attack = hero.getMaxStats()[5];
		openMenu();
		Emulator.press(FIRE);
		Emulator.press(RIGHT);
		Emulator.press(RIGHT);
		Emulator.press(FIRE);
		Emulator.press(FIRE);
		assertEquals(11, state());
		Emulator.press(FIRE);
		assertEquals(24, state());
		assertEquals(1, hero.equipIds[0]);
		assertEquals(attack + 15, hero.getMaxStats()[5]);
		assertEquals(1, GameState.equipCounts[0]);
		assertEquals(0, GameState.equipCounts[1]);
		// Taking the weapon off sets slot 0 to -1 and returns item 1 to stock. Slot 4's item 8 is
		// fixed: state 18 shows, then the page comes back at 11 with it still on.
		Emulator.press(FIRE);
		Emulator.press(RIGHT);
		Emulator.press(FIRE);
		assertEquals(-1, hero.equipIds[0]);
		assertEquals(1, GameState.equipCounts[1]);
		Emulator.press(UP);
		Emulator.press(FIRE);
		Emulator.press(LEFT);
		Emulator.press(FIRE);
		Emulator.press(FIRE);
		assertEquals("祖传玉佩 is fixed", 18, state());
		until(11);
		assertEquals(8, hero.equipIds[4]);
	}

	@Test
	public void talentsSpendThePointsLeftOnUnlockedTalentsOnly() throws Exception {
		PlayerState hero = GameState.playerStates[0];
		// Spending hero 0's single point sets talents[0][0][1] to 1 and adds 30 attack. With 3
		// points, talent 2 is locked, so neither the points nor the talent change.
		int attack = hero.getMaxStats()[5];
		openMenu();
		Emulator.press(FIRE);
		assertEquals("one point at level 1", 1, GameState.talentPoints[0]);
		Emulator.press(LEFT);
		Emulator.press(FIRE);
		assertEquals(28, state());
		Emulator.press(FIRE);
		Emulator.press(FIRE);
		assertEquals(1, GameState.talents[0][0][1]);
		assertEquals(0, GameState.talentPoints[0]);
		assertEquals(attack + 30, hero.getMaxStats()[5]);
		GameState.talentPoints[0] = 3;
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		assertEquals("talent 2 is locked", 0, GameState.talents[0][2][1]);
		assertEquals(3, GameState.talentPoints[0]);
		Emulator.press(RIGHT_SOFT);
		assertEquals(24, state());
	}

	@Test
	public void systemTabKeepsTheSoundChoiceOnlyOnConfirmAndShowsHelp() throws Exception {
		// LEFT selects the system tab; DOWN and FIRE open sound, state 21. RIGHT then RIGHT_SOFT
		// leaves without keeping the change, while FIRE, RIGHT, FIRE confirms sound off. Help is
		// state 22, and RIGHT_SOFT goes back to 0.
		openMenu();
		Emulator.press(LEFT);
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		assertEquals(21, state());
		Emulator.press(RIGHT);
		Emulator.press(RIGHT_SOFT);
		assertTrue(GameState.soundOn);
		Emulator.press(FIRE);
		Emulator.press(RIGHT);
		Emulator.press(FIRE);
		assertFalse(GameState.soundOn);
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		assertEquals(22, state());
		Emulator.press(RIGHT_SOFT);
		assertEquals(0, state());
	}

	@Test
	public void saveFillsOneOfFourSlotsWithTheDateAndAsksBeforeOverwriting() throws Exception {
		// All four slots are cleared so the first save writes without asking. Four DOWNs go all
		// the way round to slot 0, the one that gets written.
		for (int i = 0; i < 4; i++) {
			GameState.saveRecords[i].used = false;
		}
		openMenu();
		Emulator.press(LEFT);
		Emulator.press(FIRE);
		assertEquals(6, state());
		for (int i = 0; i < 4; i++) {
			Emulator.press(DOWN);
		}
		Emulator.press(FIRE);
		Emulator.frame();
		// The saved time is compared with the current time in Asia/Shanghai. The minute check
		// allows a difference of 1, in case the clock ticks between save and check.
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
		SaveRecord record = GameState.saveRecords[0];
		assertTrue(record.used);
		assertEquals(now.get(Calendar.YEAR), record.year);
		assertEquals(now.get(Calendar.MONTH) + 1, record.month);
		assertEquals(now.get(Calendar.DAY_OF_MONTH), record.day);
		assertEquals(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), record.hour * 60 + record.minute, 1);
		// The marker year shows whether an overwrite happened: RIGHT_SOFT at the prompt (16) keeps
		// 1999, and LEFT_SOFT writes the current year. reset keeps the record table.
		record.year = 1999;
		Emulator.press(FIRE);
		assertEquals("a used slot asks first", 16, state());
		Emulator.press(RIGHT_SOFT);
		assertEquals(1999, record.year);
		Emulator.press(FIRE);
		Emulator.press(LEFT_SOFT);
		assertEquals(6, state());
		assertEquals(now.get(Calendar.YEAR), record.year);
		GameState.reset();
		assertEquals("the record table is kept", now.get(Calendar.YEAR), GameState.saveRecords[0].year);
	}

	@Test
	public void quitToTitleGoesBackToTheMenuScreen() throws Exception {
		// LEFT then UP selects quit, and LEFT_SOFT confirms it. The menu closes, playerStates is
		// cleared, and a Loader brings up the title menu.
		openMenu();
		Emulator.press(LEFT);
		Emulator.press(UP);
		Emulator.press(FIRE);
		assertEquals(26, state());
		Emulator.press(LEFT_SOFT);
		assertTrue(GameCanvas.currentScreen instanceof Loader);
		assertFalse(GameState.menuOpen);
		assertNull(GameState.playerStates);
		toScreen(MenuScreen.class);
	}

	@Test
	public void paidSmsIsNotSentSoTheScreenSaysSendFailed() throws Exception {
		// With SmsSender.paid false, FIRE sends and the send fails, state 3. FIRE then returns to
		// the map with result 1.
		Screen map = GameCanvas.currentScreen;
		GameState.result = 0;
		SendScreen.resources = new TextResource("发送短信开启全部关卡?");
		GameCanvas.currentScreen = new SendScreen(map);
		Emulator.frame();
		Emulator.press(FIRE);
		Emulator.frame();
		assertEquals("发送失败", 3, num(GameCanvas.currentScreen, "state"));
		Emulator.press(FIRE);
		assertEquals(1, GameState.result);
		assertSame(map, GameCanvas.currentScreen);
	}

	@Test
	public void smsScreenGivesZeroOnlyAfterASendAndOneOnCancel() throws Exception {
		Screen map = GameCanvas.currentScreen;
		GameState.result = 0;
		SendScreen.resources = new TextResource("发送短信?");
		GameCanvas.currentScreen = new SendScreen(map);
		Emulator.press(RIGHT_SOFT);
		assertEquals(1, GameState.result);
		assertSame(map, GameCanvas.currentScreen);
		// paid is static, so the finally sets it back even when an assert fails, and later tests
		// see unpaid sends.
		SmsSender.paid = true;
		try {
			GameCanvas.currentScreen = new SendScreen(map);
			Emulator.press(FIRE);
			Emulator.frame();
			assertEquals("发送成功", 2, num(GameCanvas.currentScreen, "state"));
			Emulator.press(FIRE);
			assertEquals(0, GameState.result);
		} finally {
			SmsSender.paid = false;
		}
	}
}
