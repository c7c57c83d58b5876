package unnamed;

/**
 * A monster: its stats, skills and what it leaves behind.
 */
public final class MonsterInfo {
	public String name;
	public int[] maxStats;
	public int[] skillIds;
	public byte skillFlags;
	public int expReward;
	public int goldReward;
	public int[] rewardItems;
	public boolean[] rewardFlags;
	public int[] equipDrops;
	public boolean[] equipDropFlags;
}
