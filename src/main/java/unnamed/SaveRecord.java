package unnamed;

/**
 * One save slot's entry in the record table.
 */
public final class SaveRecord {
	public boolean used;
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int chapter;
	public int level;
	public int gold;
}
