package unnamed;

/**
 * A row of the shop's lists: the kind (0 item, 1 equipment), its index in that table and the unit
 * price the shop buys or sells it for.
 */
public final class ItemEntry {
	public byte kind;
	public int index;
	public int price;

	public ItemEntry(byte kind, int index, int price) {
		this.kind = kind;
		this.index = index;
		this.price = price;
	}
}
