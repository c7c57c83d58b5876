package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The party and the bag as a menu or a battle works on them: the very arrays GameState holds.
 * image is the map as it was when the character menu opened.
 */
public final class Inventory {
	public static Image image;
	public PlayerState[] party;
	public boolean[] partyPresent;
	public int[] itemCounts;
	public int[] equipCounts;

	public final void load() {
		party = GameState.playerStates;
		partyPresent = GameState.heroActive;
		itemCounts = GameState.itemCounts;
		equipCounts = GameState.equipCounts;
	}
}
