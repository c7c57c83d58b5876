/*
 * Data holder for one tile map: tile and attribute bytes, size, events, links and per-cell flags.
 */
package unnamed;

public final class TileMapData {
	public byte[] tileData;
	public byte[] attrData;
	public String title;
	public int width;
	public int height;
	public int[] events;
	public int[] eventArgs;
	public boolean[] visited;
	public int[] links;
	public boolean[] blocked;
	public byte layer;
	public int[] scores;
}
