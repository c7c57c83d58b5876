package unnamed;

public final class ItemInfo
{
  public int id;
  public int[] prices;
  public boolean[] enabled;
  public byte[] kinds;
  public String name;
  public String description;
  public int iconPath;
  /**
   * Base price; selling pays it times the shop percent, divided by 100.
   */
  public int price;
  public byte type;
  public int maxCount;
}
