package unnamed;

/**
 * The state of the game in play: the party, the bag, the map position, the flags the maps and
 * menus share, and the save records.
 */
public final class GameState {
	public static AudioPlayer audio;
	public static boolean soundOn = true;

	// The party
	public static PlayerState[] playerStates;
	public static boolean[] heroActive;
	public static int gold;
	public static int[] itemCounts;
	public static int[] equipCounts;
	public static int[] chapter;
	public static int[][][] skillDefaults;
	public static int[] energyDefaults;
	public static int[] bonusDefaults;

	// The map
	public static int targetMap;
	public static int currentMap;
	public static int startX;
	public static int startY;
	public static int dir;
	public static int facing;
	public static byte mapType;
	public static Player2 hero;
	public static Layout camera;
	public static int scrollX;
	public static int scrollY;
	public static boolean[] flags;
	public static int[] eventFlags;
	public static int[][][] counters;
	public static int[] variables;
	public static boolean menuOpen;
	public static boolean openShop;
	public static boolean showSoftKeys;
	public static TextBubble dialog;
	public static boolean dialogOpen;
	public static boolean showOverlay;
	public static boolean choiceOpen;
	public static boolean softKeysShown;
	public static boolean dialogHidden;
	public static boolean inputEnabled;
	public static boolean moveAllowed;
	public static boolean paused;
	public static boolean sceneBusy;
	public static boolean hasEvent;

	// The battle
	public static boolean inFight;
	public static int battleResult;
	public static int bonusCount;
	public static int shakeOffset;

	// The paid SMS: 0 sent, 1 not sent
	public static int result;

	// The save records
	public static SaveRecord[] saveRecords;
	public static int selectedSlot;

	/**
	 * Sets up a new game.
	 */
	public static void reset() {
	}

	/**
	 * Stores the record table.
	 */
	public static void save() {
	}

	/**
	 * Stores the game in one of the four slots.
	 */
	public static void saveSlot(int slot) {
	}

	/**
	 * Restores a slot and leaves its map to be loaded.
	 */
	public static void load(int slot) {
	}
}
