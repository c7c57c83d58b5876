package unnamed;

/**
 * Filled field by field by MapLoader.load; it carries no logic itself.
 */
public final class MapData3 {
   public short[] pairs;
   public short[] quads;
   public short[] indices;
   public short[] tiles;
   public int[] frames;
   public int[] sprites;
   public int[] links;
   public int[] markers;
   public short[] offsets;
   short[] ranges;
   short[] bounds;
   Object[] images;

   protected MapData3() {
   }
}
