package unnamed;

/**
 * The game's tables, read once from the data files.
 */
public final class GameData {
	public static ItemInfo[] itemTable;
	public static ItemInfo[] equipTable;
	public static ItemInfo[] skillTable;
	public static Growth[] growth;
	public static MonsterInfo[] monsterInfo;
	public static SpriteData[] spriteData;
	public static ItemQueue[] equipRules;
	public static String[] statNames;
	public static GameConfig start;
	public static GameConfig map;
	public static GameConfig config;

	public static void init() {
	}
}
