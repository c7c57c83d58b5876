/*
 * Holds only public int and int-array fields, with no methods and no values set.
 */
package unnamed;

public final class Layout {
   public int originX;
   public int originY;
   public int width;
   public int height;
   public int[] pointsX;
   public int[] pointsY;
   public int[] colors;
   public int flags;
   public int type;
   public int frameIndex;
   public int duration;
}
