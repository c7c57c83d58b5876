/*
 * Holds a map's integer values, boolean flags and raw byte data, with no behavior.
 */
package unnamed;

public final class MapData {
    public int[] values;
    public boolean[] flags;
    public byte[] data;
}
