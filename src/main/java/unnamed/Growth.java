package unnamed;

/**
 * How one hero grows: the experience for each level, the stats at each level, the skills learned
 * on the way and the equipment slots that cannot be changed.
 */
public final class Growth {
	public String name;
	public int maxLevel;
	public int[] levelThresholds;
	public int[][] levelValues;
	public int[] itemIds;
	public int[] itemLevels;
	public boolean[] fixed;
}
