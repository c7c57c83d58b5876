/*
 * Reads the database resources into static tables during one call to init. The four row files fill
 * arrays indexed by each row's id, and the four key files fill the hero growth, monster, equip
 * rule and game config tables. All parsing goes through readLines, which drops blank and comment
 * lines; readRows then splits each line at '|', and readKeys splits it at the first '='. Numbers
 * come from toInt and ints, which in turn use split. A malformed number, missing key or short row
 * throws out of init, and the tables read before it stay set.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's tables, read once from the UTF-8 text files under /database/. Row files (items,
 * equips, skills, sprites) hold one row a line with fields split by "|"; key files (game, heroes,
 * monsters, rules) hold "key=value" lines. Lists are split by ","; "#" starts a comment line.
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
		// items: id|name|type|typeFlags|consumable|price|icon|bonusStat|bonusValue|stats|description
		Vector rows = readRows("/database/items.txt");
		// The table is sized by the largest id, not the row count, so ids may skip: ids 0, 2 and 5
		// give length 6 with nulls at 1, 3 and 4. A later row with the same id replaces the
		// earlier one.
		itemTable = new ItemInfo[maxId(rows) + 1];
		for (int i = 0; i < rows.size(); i++) {
			String[] f = (String[]) rows.elementAt(i);
			// Item rows put the stats list in field 9 and the description in field 10, after the
			// eight typed fields.
			ItemInfo item = row(f, 1, 9, 10);
			item.type = (byte) toInt(f[2]);
			item.typeFlags = toInt(f[3]);
			item.consumable = toInt(f[4]) != 0;
			item.price = toInt(f[5]);
			item.iconIndex = toInt(f[6]);
			item.bonusStat = toInt(f[7]);
			item.bonusValue = toInt(f[8]);
			itemTable[item.id] = item;
		}
		// equips: id|name|slot|price|icon|stats|description
		rows = readRows("/database/equips.txt");
		equipTable = new ItemInfo[maxId(rows) + 1];
		for (int i = 0; i < rows.size(); i++) {
			String[] f = (String[]) rows.elementAt(i);
			ItemInfo equip = row(f, 1, 5, 6);
			equip.category = toInt(f[2]);
			equip.price = toInt(f[3]);
			equip.iconIndex = toInt(f[4]);
			equipTable[equip.id] = equip;
		}
		// skills: id|name|type|spriteIndex|target|stats|description
		rows = readRows("/database/skills.txt");
		skillTable = new ItemInfo[maxId(rows) + 1];
		for (int i = 0; i < rows.size(); i++) {
			String[] f = (String[]) rows.elementAt(i);
			ItemInfo skill = row(f, 1, 5, 6);
			skill.type = (byte) toInt(f[2]);
			skill.spriteIndex = toInt(f[3]);
			skill.target = toInt(f[4]);
			skillTable[skill.id] = skill;
		}
		// sprites: index|anu path|image paths
		rows = readRows("/database/sprites.txt");
		spriteData = new SpriteData[maxId(rows) + 1];
		for (int i = 0; i < rows.size(); i++) {
			String[] f = (String[]) rows.elementAt(i);
			SpriteData data = new SpriteData();
			data.id = toInt(f[0]);
			data.path = f[1];
			data.images = split(f[2], ',');
			spriteData[data.id] = data;
		}

		Hashtable keys = readKeys("/database/heroes.txt");
		// The count key sets how many heroes are read, so the keys 0.name up to count-1.name must
		// all be present.
		growth = new Growth[toInt((String) keys.get("count"))];
		for (int i = 0; i < growth.length; i++) {
			Growth g = new Growth();
			g.name = (String) keys.get(i + ".name");
			g.maxLevel = toInt((String) keys.get(i + ".maxLevel"));
			g.levelThresholds = ints((String) keys.get(i + ".levelThresholds"));
			// Ten per-level stat lists, read from the keys stat0 to stat9.
			g.levelValues = new int[10][];
			for (int s = 0; s < 10; s++) {
				g.levelValues[s] = ints((String) keys.get(i + ".stat" + s));
			}
			g.itemIds = ints((String) keys.get(i + ".itemIds"));
			g.itemLevels = ints((String) keys.get(i + ".itemLevels"));
			int[] fixed = ints((String) keys.get(i + ".fixed"));
			g.fixed = new boolean[fixed.length];
			for (int s = 0; s < fixed.length; s++) {
				g.fixed[s] = fixed[s] != 0;
			}
			growth[i] = g;
		}

		keys = readKeys("/database/monsters.txt");
		monsterInfo = new MonsterInfo[toInt((String) keys.get("count"))];
		for (int i = 0; i < monsterInfo.length; i++) {
			MonsterInfo m = new MonsterInfo();
			m.name = (String) keys.get(i + ".name");
			m.maxStats = ints((String) keys.get(i + ".maxStats"));
			m.skillIds = ints((String) keys.get(i + ".skillIds"));
			m.skillFlags = (byte) toInt((String) keys.get(i + ".skillFlags"));
			m.expReward = toInt((String) keys.get(i + ".expReward"));
			m.goldReward = toInt((String) keys.get(i + ".goldReward"));
			m.rewardItems = ints((String) keys.get(i + ".rewardItems"));
			m.rewardFlags = flags((String) keys.get(i + ".rewardFlags"));
			m.equipDrops = ints((String) keys.get(i + ".equipDrops"));
			m.equipDropFlags = flags((String) keys.get(i + ".equipDropFlags"));
			monsterInfo[i] = m;
		}

		// rules: "equipType.slot=allowed equip ids"
		keys = readKeys("/database/rules.txt");
		// Each equip type gets one queue holding five int arrays, in slot order 0 to 4, with the
		// ids allowed in that slot.
		equipRules = new ItemQueue[toInt((String) keys.get("count"))];
		for (int t = 0; t < equipRules.length; t++) {
			equipRules[t] = new ItemQueue();
			for (int s = 0; s < 5; s++) {
				equipRules[t].add(ints((String) keys.get(t + "." + s)));
			}
		}

		keys = readKeys("/database/game.txt");
		statNames = split((String) keys.get("statNames"), ',');
		config = new GameConfig();
		config.startMap = toInt((String) keys.get("startMap"));
		config.startX = toInt((String) keys.get("startX"));
		config.startY = toInt((String) keys.get("startY"));
		config.size = toInt((String) keys.get("size"));
		config.defaultCharDelay = toInt((String) keys.get("defaultCharDelay"));
		// start, map and config are one object, so a change made through any of them shows in all
		// three.
		start = config;
		map = config;
	}

	/**
	 * An ItemInfo from a row: id in field 0, name in field nameField, the stats list (padded to
	 * 15 entries) and the description.
	 */
	private static ItemInfo row(String[] f, int nameField, int statsField, int descriptionField) {
		ItemInfo info = new ItemInfo();
		info.id = toInt(f[0]);
		info.name = f[nameField];
		int[] listed = ints(f[statsField]);
		info.stats = new int[15];
		// Stats that are not listed stay 0, and a list longer than 15 makes arraycopy throw.
		System.arraycopy(listed, 0, info.stats, 0, listed.length);
		info.description = f[descriptionField];
		return info;
	}

	private static int maxId(Vector rows) {
		// Starting at -1 makes an empty file give a table of length 0.
		int max = -1;
		for (int i = 0; i < rows.size(); i++) {
			max = Math.max(max, toInt(((String[]) rows.elementAt(i))[0]));
		}
		return max;
	}

	/**
	 * The lines of a UTF-8 text resource, without blank lines and "#" comments.
	 */
	static Vector readLines(String path) {
		Vector lines = new Vector();
		String[] split = split(TextPage.readText(path), '\n');
		for (int i = 0; i < split.length; i++) {
			// split has already trimmed each line, so the carriage return of CRLF files is gone
			// and an indented '#' still marks a comment.
			if (split[i].length() > 0 && split[i].charAt(0) != '#') {
				lines.addElement(split[i]);
			}
		}
		return lines;
	}

	static Vector readRows(String path) {
		Vector lines = readLines(path);
		for (int i = 0; i < lines.size(); i++) {
			lines.setElementAt(split((String) lines.elementAt(i), '|'), i);
		}
		return lines;
	}

	static Hashtable readKeys(String path) {
		Vector lines = readLines(path);
		Hashtable keys = new Hashtable();
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			// Only the first '=' splits the line, so values may hold '='. A line without one
			// throws, and a repeated key keeps its last value.
			int eq = line.indexOf('=');
			keys.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		return keys;
	}

	/**
	 * Splits at every separator and trims each part; an empty string gives no parts.
	 */
	static String[] split(String s, char separator) {
		Vector parts = new Vector();
		int from = 0;
		// A trailing separator yields a trailing empty part: "a," gives "a" and "", and " " gives
		// one empty part.
		while (s.length() > 0) {
			int to = s.indexOf(separator, from);
			if (to < 0) {
				to = s.length();
			}
			parts.addElement(s.substring(from, to).trim());
			if (to == s.length()) {
				break;
			}
			from = to + 1;
		}
		String[] array = new String[parts.size()];
		parts.copyInto(array);
		return array;
	}

	/**
	 * A decimal number, or a hexadecimal one written 0x...
	 */
	static int toInt(String s) {
		// "0x1F" gives 31; a leading "0X", or a sign before "0x", goes to the decimal parse and
		// throws.
		if (s.startsWith("0x")) {
			return Integer.parseInt(s.substring(2), 16);
		}
		return Integer.parseInt(s);
	}

	static int[] ints(String s) {
		// An empty string gives an empty array, but an empty part, as in "1,,2", makes toInt
		// throw.
		String[] parts = split(s, ',');
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = toInt(parts[i]);
		}
		return values;
	}

	/**
	 * Any nonzero value counts as true: "0,2,1" gives false, true, true.
	 */
	private static boolean[] flags(String s) {
		int[] values = ints(s);
		boolean[] flags = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			flags[i] = values[i] != 0;
		}
		return flags;
	}
}
