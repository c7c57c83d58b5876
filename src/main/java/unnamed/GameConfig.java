package unnamed;

/**
 * Settings of the whole game: where a new game starts, the step of a walk and the typing speed of
 * dialogs.
 */
public final class GameConfig {
	public int startMap;
	public int startX;
	public int startY;
	public int size;
	public int defaultCharDelay;
}
