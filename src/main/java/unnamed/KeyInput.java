package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Key state as one bit per key: bit n is key NUMn, then 1024 up, 2048 down, 4096 left, 8192 right,
 * 16384 fire, 32768 the left soft key and 65536 the right soft key. keyState holds the keys down
 * now, keyLatch the keys down at the last press until a test or clear() uses it up.
 */
public final class KeyInput {
	public static int keyState;
	public static int keyLatch;

	/**
	 * Takes raw key codes and game actions alike; GAME_A to GAME_D give 0, so keys 1, 3, 7 and 9
	 * are read only through their own codes.
	 */
	public static int toMask(int code) {
		if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
			return 1 << code - Canvas.KEY_NUM0;
		}
		switch (code) {
		case Canvas.UP:
		case -1:
			return 1024;
		case Canvas.DOWN:
		case -2:
			return 2048;
		case Canvas.LEFT:
		case -3:
			return 4096;
		case Canvas.RIGHT:
		case -4:
			return 8192;
		case Canvas.FIRE:
		case -5:
			return 16384;
		case -6:
			return 32768;
		case -7:
			return 65536;
		default:
			return 0;
		}
	}

	/**
	 * One press is seen once: a match uses up the whole latch, a miss leaves it for the next test.
	 */
	public static boolean pressed(int mask) {
		if ((keyLatch & mask) != 0) {
			keyLatch = 0;
			return true;
		}
		return false;
	}

	public static boolean held(int mask) {
		return (keyState & mask) != 0;
	}

	public static void clear() {
		keyState = 0;
		keyLatch = 0;
	}
}
