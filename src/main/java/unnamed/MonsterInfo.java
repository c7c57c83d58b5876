package unnamed;

/**
 * A monster: its stats, skills and what it leaves behind.
 */
public final class MonsterInfo {
	public String name;
	public int[] maxStats;
	public int[] skillIds;
	public byte direction;
	public int goldReward;
	public int expReward;
	public int[] rewardItems;
	public boolean[] rewardFlags;
	public int[] stealItems;
	public boolean[] stealFlags;
}
