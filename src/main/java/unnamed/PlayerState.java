package unnamed;

/**
 * A hero of the party: stats, level, equipment and skills.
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

	public final int[] getMaxStats() {
		return null;
	}

	public final int[] baseStats() {
		return null;
	}

	public final int[] buildLayout() {
		return null;
	}

	public final void equip(int equipId) {
	}

	public final void unequip(int equipId) {
	}

	public final void applyEquip() {
	}

	public final void recalculate() {
	}
}
