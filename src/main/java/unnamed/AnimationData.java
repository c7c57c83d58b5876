package unnamed;

/**
 * Filled field by field by AnimationLoader.load; it carries no logic itself.
 */
public final class AnimationData {
   public short[] animations;
   public short[] steps;
   public short[] parts;
   public short[] tiles;
   public int[] arcs;
   public int[] lines;
   public int[] rects;
   public int[] roundRects;
   public short[] markerSizes;
   short[] frames;
   short[] bounds;
   Object[] images;

   protected AnimationData() {
   }
}
