/*
 * Holds the play state in static fields shared by maps, menus and battles, and moves it to and
 * from the MIDP record store. reset builds a new game from the tables and /database/game.txt, then
 * reads back the slot table. saveSlot writes one slot's full state in a fixed order, and load
 * reads it back in the same order after reset has sized every array. Each record store keeps its
 * data in a single record, written by store and read by open. Failures while saving are printed;
 * failures while reading are swallowed and leave whatever was set before.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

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
	public static int[][][] talents;
	public static int[] talentPoints;
	public static int[] bonusPoints;

	// The map
	public static int targetMap;
	public static int currentMap;
	public static int startX;
	public static int startY;
	public static int dir;
	public static int facing;
	public static byte mapType;
	public static Hero hero;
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
	 * Sets up a new game from /database/game.txt, reading the tables first if no one has yet. The
	 * record table is read back from the record store, and soundOn is kept.
	 */
	public static void reset() {
		// The tables are read on the first reset only. Later resets reuse them, including any
		// skill levels changed by an earlier load.
		if (GameData.growth == null) {
			new GameData();
			GameData.init();
		}
		Hashtable keys = GameData.readKeys("/database/game.txt");
		// The party list needs one entry per hero in growth, with nonzero meaning active; a
		// shorter list throws.
		int[] party = GameData.ints((String) keys.get("party"));
		heroActive = new boolean[GameData.growth.length];
		playerStates = new PlayerState[GameData.growth.length];
		for (int i = 0; i < playerStates.length; i++) {
			heroActive[i] = party[i] != 0;
			PlayerState p = new PlayerState();
			p.name = GameData.growth[i].name;
			p.type = i;
			p.equipType = GameData.toInt((String) keys.get(i + ".equipType"));
			p.spriteId = GameData.toInt((String) keys.get(i + ".spriteId"));
			p.level = GameData.toInt((String) keys.get(i + ".level"));
			p.stats = new int[10];
			p.bonus = new int[10];
			p.equipIds = GameData.ints((String) keys.get(i + ".equipIds"));
			int[] skills = GameData.ints((String) keys.get(i + ".skills"));
			for (int s = 0; s < skills.length; s++) {
				p.skills.add(new Integer(skills[s]));
			}
			// applyEquip runs first, then stats 0 and 1 take the first two values of getMaxStats;
			// the other eight stats stay 0.
			p.applyEquip();
			p.stats[0] = p.getMaxStats()[0];
			p.stats[1] = p.getMaxStats()[1];
			playerStates[i] = p;
		}
		gold = GameData.toInt((String) keys.get("gold"));
		itemCounts = counts((String) keys.get("items"), GameData.itemTable.length);
		equipCounts = counts((String) keys.get("equips"), GameData.equipTable.length);
		// There are two chapter counters, both starting at 1, and a slot's record shows
		// chapter[1].
		chapter = new int[] {1, 1};
		talents = new int[3][6][6];
		talentPoints = new int[3];
		bonusPoints = new int[3];
		targetMap = GameData.start.startMap;
		startX = GameData.start.startX;
		startY = GameData.start.startY;
		dir = 0;
		facing = 0;
		camera = new Layout();
		flags = new boolean[100];
		eventFlags = new int[10];
		counters = new int[10][10][10];
		variables = new int[100];
		menuOpen = false;
		openShop = false;
		dialogOpen = false;
		showOverlay = false;
		choiceOpen = false;
		inputEnabled = true;
		moveAllowed = true;
		paused = false;
		inFight = false;
		// Always four slots, which fixes the length of the records table.
		saveRecords = new SaveRecord[4];
		for (int i = 0; i < saveRecords.length; i++) {
			saveRecords[i] = new SaveRecord();
		}
		try {
			// The table is four blocks of one boolean and eight ints, 33 bytes each and 132 in
			// all. With no store, open throws and every record stays unused; a short record leaves
			// only the slots read so far filled.
			DataInputStream in = open("records");
			for (int i = 0; i < saveRecords.length; i++) {
				SaveRecord r = saveRecords[i];
				r.used = in.readBoolean();
				r.year = in.readInt();
				r.month = in.readInt();
				r.day = in.readInt();
				r.hour = in.readInt();
				r.minute = in.readInt();
				r.chapter = in.readInt();
				r.level = in.readInt();
				r.gold = in.readInt();
			}
		} catch (Exception e) {
			// no record table stored yet
		}
	}

	/**
	 * "id:count,id:count" as counts indexed by id.
	 */
	private static int[] counts(String list, int length) {
		// "3:5,7:2" gives counts[3] = 5 and counts[7] = 2, with everything else 0; an id at or
		// past length throws.
		int[] counts = new int[length];
		String[] pairs = GameData.split(list, ',');
		for (int i = 0; i < pairs.length; i++) {
			int colon = pairs[i].indexOf(':');
			counts[GameData.toInt(pairs[i].substring(0, colon))] = GameData.toInt(pairs[i].substring(colon + 1));
		}
		return counts;
	}

	/**
	 * Stores the record table in the record store "records".
	 */
	public static void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The field order here must match the read loop in reset.
			for (int i = 0; i < saveRecords.length; i++) {
				SaveRecord r = saveRecords[i];
				out.writeBoolean(r.used);
				out.writeInt(r.year);
				out.writeInt(r.month);
				out.writeInt(r.day);
				out.writeInt(r.hour);
				out.writeInt(r.minute);
				out.writeInt(r.chapter);
				out.writeInt(r.level);
				out.writeInt(r.gold);
			}
			store("records", bytes.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the game in the record store "game" + slot, notes chapter, level and gold in the
	 * slot's record and stores the record table. The position is the map player's tile.
	 */
	public static void saveSlot(int slot) {
		// Without a map hero, the position last set by reset or load is written.
		if (hero != null) {
			startX = hero.tileX;
			startY = hero.tileY;
			dir = hero.dir;
			facing = hero.animDir;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// currentMap is written here, but load reads it into targetMap and then hands that to
			// GameView.loadMap.
			out.writeInt(currentMap);
			out.writeInt(startX);
			out.writeInt(startY);
			out.writeInt(dir);
			out.writeInt(facing);
			out.writeBoolean(soundOn);
			out.writeInt(gold);
			// For each hero: the active flag, level, exp and sprite id, then stats, bonus and
			// equipIds at the lengths reset gave them, then the skill count and the skill ids.
			for (int i = 0; i < playerStates.length; i++) {
				PlayerState p = playerStates[i];
				out.writeBoolean(heroActive[i]);
				out.writeInt(p.level);
				out.writeInt(p.exp);
				out.writeInt(p.spriteId);
				writeInts(out, p.stats);
				writeInts(out, p.bonus);
				writeInts(out, p.equipIds);
				out.writeInt(p.skills.size());
				for (int s = 0; s < p.skills.size(); s++) {
					out.writeInt(((Integer) p.skills.get(s)).intValue());
				}
			}
			// One int is written per skill table entry, 0 for empty ids, so the count always
			// matches the table length on load.
			for (int i = 0; i < GameData.skillTable.length; i++) {
				out.writeInt(GameData.skillTable[i] == null ? 0 : GameData.skillTable[i].level);
			}
			for (int i = 0; i < talents.length; i++) {
				for (int j = 0; j < talents[i].length; j++) {
					writeInts(out, talents[i][j]);
				}
			}
			writeInts(out, talentPoints);
			writeInts(out, bonusPoints);
			writeInts(out, itemCounts);
			writeInts(out, equipCounts);
			writeInts(out, chapter);
			writeInts(out, eventFlags);
			writeInts(out, variables);
			for (int i = 0; i < counters.length; i++) {
				for (int j = 0; j < counters[i].length; j++) {
					writeInts(out, counters[i][j]);
				}
			}
			for (int i = 0; i < flags.length; i++) {
				out.writeBoolean(flags[i]);
			}
			// Each slot has its own store, named "game" plus the slot number.
			store("game" + slot, bytes.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// These lines run after the catch, so the record table is updated and stored even when
		// writing the slot failed.
		saveRecords[slot].chapter = chapter[1];
		saveRecords[slot].level = playerStates[0].level;
		saveRecords[slot].gold = gold;
		save();
	}

	/**
	 * Starts from a new game, restores the slot over it and loads the saved map, so that
	 * GameView.enter has nothing left to do. An empty slot leaves the new game on the start map.
	 */
	public static void load(int slot) {
		// reset sizes every array first, and readInts fills them at those lengths. The tables must
		// therefore have the same sizes as when the slot was saved, or the fields shift.
		reset();
		try {
			DataInputStream in = open("game" + slot);
			targetMap = in.readInt();
			startX = in.readInt();
			startY = in.readInt();
			dir = in.readInt();
			facing = in.readInt();
			soundOn = in.readBoolean();
			gold = in.readInt();
			for (int i = 0; i < playerStates.length; i++) {
				PlayerState p = playerStates[i];
				heroActive[i] = in.readBoolean();
				p.level = in.readInt();
				p.exp = in.readInt();
				p.spriteId = in.readInt();
				readInts(in, p.stats);
				readInts(in, p.bonus);
				readInts(in, p.equipIds);
				p.skills.clear();
				// The saved count sets how many skill ids follow.
				for (int s = in.readInt(); s > 0; s--) {
					p.skills.add(new Integer(in.readInt()));
				}
				p.applyEquip();
			}
			// A level is read for every entry, matching saveSlot, but it is only stored for ids
			// that exist.
			for (int i = 0; i < GameData.skillTable.length; i++) {
				int level = in.readInt();
				if (GameData.skillTable[i] != null) {
					GameData.skillTable[i].level = level;
				}
			}
			for (int i = 0; i < talents.length; i++) {
				for (int j = 0; j < talents[i].length; j++) {
					readInts(in, talents[i][j]);
				}
			}
			readInts(in, talentPoints);
			readInts(in, bonusPoints);
			readInts(in, itemCounts);
			readInts(in, equipCounts);
			readInts(in, chapter);
			readInts(in, eventFlags);
			readInts(in, variables);
			for (int i = 0; i < counters.length; i++) {
				for (int j = 0; j < counters[i].length; j++) {
					readInts(in, counters[i][j]);
				}
			}
			for (int i = 0; i < flags.length; i++) {
				flags[i] = in.readBoolean();
			}
		} catch (Exception e) {
			// an empty slot
		}
		// Runs whether or not the slot read worked. A missing store leaves targetMap at the start
		// map, and a read that stops partway keeps the fields restored so far.
		GameView.loadMap(targetMap);
	}

	/**
	 * No lengths are written, so the reader must know each array's size.
	 */
	private static void writeInts(DataOutputStream out, int[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	private static void readInts(DataInputStream in, int[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
	}

	/**
	 * Keeps one record per store: the first write adds it, taking record id 1 in a new store, and
	 * later writes replace record 1.
	 */
	private static void store(String name, byte[] data) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * Opens without creating, so a missing store throws RecordStoreNotFoundException to the
	 * caller.
	 */
	private static DataInputStream open(String name) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			// getRecord has already returned the bytes, so the stream can still be read after the
			// store closes.
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		} finally {
			store.closeRecordStore();
		}
	}
}
