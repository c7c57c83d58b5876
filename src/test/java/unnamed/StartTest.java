/*
 * Drives the menu through the emulator: cover to prompt to menu, the highlight's wrap, each
 * entry's page and the back key, the sound choice, help and about text with scrolling, the online
 * and exit requests, pause on losing focus, and a map's music track. Before each test a fresh
 * MenuScreen is loaded with sound on, so every test starts on the menu whatever the last one left.
 * Private screen state is read by reflection through field, and open moves the highlight and
 * confirms; SaveTest uses both.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.garrevel.GameCanvas;
import cn.com.garrevel.GameMIDlet;

/**
 * The start, the main menu and its pages, pause and the menu music.
 */
public class StartTest {
	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	@Before
	public void toMenu() throws Exception {
		GameState.soundOn = true;
		GameCanvas.currentScreen = new Loader(new MenuScreen(false));
		Emulator.frames(3);
	}

	/**
	 * getDeclaredField finds only fields declared on the owner's own class, not inherited ones;
	 * the value comes back boxed.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static int state() throws Exception {
		// The menu keeps its state as a byte.
		return ((Byte) field(GameCanvas.currentScreen, "state")).intValue();
	}

	/** Moves the menu highlight to an entry and opens it. */
	static void open(int entry) throws Exception {
		// Only KEY_NUM4 moves the highlight here, so the loop never ends if repeated presses never
		// reach entry.
		while (((Integer) field(GameCanvas.currentScreen, "menuIndex")).intValue() != entry) {
			Emulator.press(Canvas.KEY_NUM4);
		}
		Emulator.press(-5);
	}

	@Test
	public void startShowsCoverThenPromptThenMenu() throws Exception {
		GameCanvas.currentScreen = new Loader(new StartScreen());
		// Gives the cover and prompt at most ten frames to hand over to the menu.
		for (int i = 0; i < 10 && !(GameCanvas.currentScreen instanceof MenuScreen); i++) {
			Emulator.frame();
		}
		assertTrue(GameCanvas.currentScreen instanceof MenuScreen);
		assertFalse(LoadingScreen.active);
		assertEquals(MenuScreen.STATE_INTRO, state());
		// After thirty frames of the intro state, showIntro is on and a number key moves to the
		// menu.
		Emulator.frames(30);
		assertTrue(((Boolean) field(GameCanvas.currentScreen, "showIntro")).booleanValue());
		Emulator.press(Canvas.KEY_NUM7);
		assertEquals(MenuScreen.STATE_MENU, state());
	}

	@Test
	public void menuHighlightWrapsAndEachEntryOpensItsPage() throws Exception {
		// The menu opens on entry 6; -4 wraps from 6 to 0 and -3 wraps back, so the entries run 0
		// to 6.
		assertEquals(6, ((Integer) field(GameCanvas.currentScreen, "menuIndex")).intValue());
		Emulator.press(-4);
		assertEquals(0, ((Integer) field(GameCanvas.currentScreen, "menuIndex")).intValue());
		Emulator.press(-3);
		assertEquals(6, ((Integer) field(GameCanvas.currentScreen, "menuIndex")).intValue());
		// Indexed by entry: entries 0 to 5 open these states in order, and -7 goes back to the
		// menu each time.
		int[] pages = { MenuScreen.STATE_EXIT, MenuScreen.STATE_ABOUT, MenuScreen.STATE_HELP, MenuScreen.STATE_SOUND,
				MenuScreen.STATE_VISIT, MenuScreen.STATE_RECORD };
		for (int entry = 0; entry < pages.length; entry++) {
			open(entry);
			assertEquals(pages[entry], state());
			Emulator.press(-7);
			assertEquals(MenuScreen.STATE_MENU, state());
		}
		// Entry 6 leaves the menu for the intro screen instead of opening a page.
		open(6);
		assertTrue(GameCanvas.currentScreen instanceof IntroScreen);
	}

	@Test
	public void soundChoiceIsKeptOnlyOnConfirm() throws Exception {
		open(3);
		// -4 switches the choice to off, but -7 leaves without storing it.
		Emulator.press(-4);
		Emulator.press(-7);
		assertTrue("back keeps the old setting", GameState.soundOn);
		open(3);
		Emulator.press(-4);
		Emulator.press(-5);
		assertFalse(GameState.soundOn);
		open(3);
		// -3 switches back to on, and -5 confirms it.
		Emulator.press(-3);
		Emulator.press(-5);
		assertTrue(GameState.soundOn);
	}

	@Test
	public void helpAndAboutShowTheirTextAndScroll() throws Exception {
		open(2);
		TextPage help = (TextPage) field(GameCanvas.currentScreen, "helpPage");
		String[] lines = (String[]) field(help, "lines");
		// More than eight lines gives the page room to scroll.
		assertTrue(lines.length > 8);
		assertTrue(lines[0].indexOf("按键") >= 0);
		// The expected scroll of 10 depends on holding -2 for five frames, so a change to the
		// frame count changes it.
		Emulator.hold(-2);
		Emulator.frames(5);
		Emulator.release(-2);
		assertEquals(10, ((Integer) field(help, "scroll")).intValue());
		Emulator.press(-5);
		open(1);
		TextPage about = (TextPage) field(GameCanvas.currentScreen, "aboutPage");
		assertTrue(((String[]) field(about, "lines"))[0].indexOf("关于") >= 0);
	}

	@Test
	public void goOnlineAndExitAskPlatformAndQuit() throws Exception {
		open(4);
		// On the online page -5 does nothing; only -6 sends the request that the emulator records.
		Emulator.press(-5);
		assertEquals("only the left soft key goes online", MenuScreen.STATE_VISIT, state());
		Emulator.requests.clear();
		Emulator.press(-6);
		assertEquals("http://games.example", Emulator.requests.get(0));
		Emulator.launch();

		// A fresh menu is loaded because the request and relaunch leave the old screen behind.
		GameCanvas.currentScreen = new Loader(new MenuScreen(false));
		Emulator.frames(3);
		open(0);
		assertFalse(((Boolean) field(GameCanvas.currentScreen, "exitArmed")).booleanValue());
		// Exit takes two confirms: the first only arms it, the second sends the request.
		Emulator.press(-5);
		assertTrue(((Boolean) field(GameCanvas.currentScreen, "exitArmed")).booleanValue());
		Emulator.requests.clear();
		Emulator.press(-5);
		assertEquals("http://games.example", Emulator.requests.get(0));
		Emulator.launch();
	}

	@Test
	public void focusLossPausesUntilAnyKey() throws Exception {
		// hideNotify stands for losing focus; one frame later the screen field is 1, it stays 1
		// without input, and any key sets it back to 0.
		GameMIDlet.canvas.hideNotify();
		Emulator.frame();
		assertEquals(1, ((Byte) field(GameCanvas.currentScreen, "screen")).intValue());
		Emulator.frames(3);
		assertEquals(1, ((Byte) field(GameCanvas.currentScreen, "screen")).intValue());
		Emulator.press(Canvas.KEY_NUM3);
		assertEquals(0, ((Byte) field(GameCanvas.currentScreen, "screen")).intValue());

		// The map keeps its pause in an int stage field instead of the menu's byte.
		GameCanvas.currentScreen = new Loader(new GameView(true, false));
		Emulator.frames(3);
		GameMIDlet.canvas.hideNotify();
		Emulator.frame();
		assertEquals("the map shows its pause page", 1, ((Integer) field(GameCanvas.currentScreen, "stage")).intValue());
		Emulator.press(-5);
		assertEquals(0, ((Integer) field(GameCanvas.currentScreen, "stage")).intValue());
	}

	@Test
	public void mapHeaderPicksTheMusicTrack() throws Exception {
		// Starting at -1 means the check passes only if loadMap sets the track, here to map 1's.
		GameState.audio.currentTrack = -1;
		new GameView(true, false);
		GameView.loadMap(1);
		assertEquals(1, GameState.audio.currentTrack);
	}
}
