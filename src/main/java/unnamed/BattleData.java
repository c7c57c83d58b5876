package unnamed;

/**
 * One battle as an encounter starts it: the hero and monster ids (at most 3 each), the background
 * (sceneType, an entry of /fight/f_d_back), the listener told when the battle ends, and the skill
 * effect sprites loaded for it.
 */
public final class BattleData {
    public int[] heroIds;
    public int[] monsterIds;
    public int sceneType;
    public DialogListener resultStats;
    /**
     * Indexed by skill id.
     */
    public Sprite[] spriteCache;
    /**
     * Indexed by GameData.spriteData id.
     */
    public boolean[] spriteUsed;

    public BattleData(int[] heroIds, int[] monsterIds, int sceneType, DialogListener resultStats) {
        this.heroIds = heroIds;
        this.monsterIds = monsterIds;
        this.sceneType = sceneType;
        this.resultStats = resultStats;
        spriteCache = new Sprite[GameData.skillTable.length];
        spriteUsed = new boolean[GameData.spriteData.length];
    }

    public final void release() {
        for (int i = 0; i < spriteCache.length; i++) {
            spriteCache[i] = null;
        }
        for (int i = 0; i < spriteUsed.length; i++) {
            spriteUsed[i] = false;
        }
    }
}
