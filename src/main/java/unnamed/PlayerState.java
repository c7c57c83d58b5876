package unnamed;

/**
 * A hero of the party: stats, level, equipment and skills. Stats are indexed 0 HP, 1 MP, 2 力量,
 * 3 敏捷, 4 智力, 5 攻击力, 6 防御力, 7 闪避, 8 暴击, 9 暴伤. stats[0] and stats[1] are the current
 * HP and MP; stats[2..9] are the values in force. A maximum is the level's value from the hero's
 * growth, plus bonus (kept in tenths: a talent point of 30 adds 300), plus what is worn.
 */
public final class PlayerState {
	public String name;
	public int type;
	public int equipType;
	public int spriteId;
	public int level;
	public int exp;
	public int[] stats;
	public int[] bonus;
	public int[] equipIds;
	public ItemQueue skills = new ItemQueue();
	/**
	 * The sum of the stat gains (stats) of the pieces equip() has put on.
	 */
	private int[] worn = new int[10];

	public final int[] getMaxStats() {
		int[] max = new int[stats.length];
		for (int i = 0; i < max.length; i++) {
			max[i] = GameData.growth[type].levelValues[i][level - 1] + bonus[i] / 10 + worn[i];
		}
		return max;
	}

	/**
	 * The stat sheet: current HP and MP, then the values in force.
	 */
	public final int[] baseStats() {
		int[] sheet = getMaxStats();
		sheet[0] = stats[0];
		sheet[1] = stats[1];
		return sheet;
	}

	/**
	 * The stats a Fighter takes: [0] current HP, [1] current MP, [5..9] attack to crit damage.
	 */
	public final int[] buildLayout() {
		return baseStats();
	}

	public final void equip(int equipId) {
		if (wear(equipId, 1)) {
			recalculate();
		}
	}

	public final void unequip(int equipId) {
		if (wear(equipId, -1)) {
			recalculate();
		}
	}

	/**
	 * Adds (sign 1) or takes off (sign -1) a piece's gains; false for an empty slot (-1).
	 */
	private boolean wear(int equipId, int sign) {
		if (equipId < 0) {
			return false;
		}
		for (int i = 0; i < worn.length; i++) {
			worn[i] += sign * GameData.equipTable[equipId].stats[i];
		}
		return true;
	}

	/**
	 * Puts on again whatever equipIds holds, after a slot was written directly. All pieces go on
	 * before HP and MP are clamped, so a hero at his full maximum stays there.
	 */
	public final void applyEquip() {
		worn = new int[10];
		for (int i = 0; i < equipIds.length; i++) {
			wear(equipIds[i], 1);
		}
		recalculate();
	}

	/**
	 * Sets stats[2..9] to their maxima and keeps HP and MP within theirs.
	 */
	public final void recalculate() {
		int[] max = getMaxStats();
		for (int i = 0; i < stats.length; i++) {
			if (i >= 2 || stats[i] > max[i]) {
				stats[i] = max[i];
			}
		}
	}
}
