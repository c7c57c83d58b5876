package unnamed;

public final class ItemInfo
{
  public int id;
  public int[] stats;
  public boolean[] enabled;
  public byte[] kinds;
  public String name;
  public String description;
  public int iconIndex;
  /**
   * Base price; selling pays it times the shop percent, divided by 100.
   */
  public int price;
  public byte type;
  public int maxCount;
  /**
   * Items: high nibble 0x10 or 0x20 usable in battle, 0x10 or 0x30 on the map; low nibble the
   * target (1 self, 2 one ally, 3 all allies, 4 one enemy, 5 all enemies).
   */
  public int typeFlags;
  /**
   * Equipment: the slot 0 to 4.
   */
  public int category;
  public boolean consumable;
  public int bonusStat;
  public int bonusValue;
  public int spriteIndex;
  public int target;
  public int level;
}
