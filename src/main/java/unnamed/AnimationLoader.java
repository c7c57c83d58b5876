/*
 * Reads one animation stream into an AnimationData: a short header, then animations, steps, frames
 * with their parts, tiles grouped into sets, arcs, lines, rects, round rects and marker sizes,
 * each section a count followed by fixed-size records. After the stream is closed, it works out a
 * bounding box for each frame from its parts and the sizes of their tiles. The images passed in
 * are matched to tile sets by position, and only the non-null ones are kept, in order. Any failure
 * during loading leaves load as the same throwable, undeclared.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class AnimationLoader {
   /**
    * Parses one .anu animation stream in fixed order; sections carry no tags, so every read must match the
    * file layout exactly.
    */
   public static AnimationData load(DataInputStream in, Image[] images) {
      try {
         // Collects the non-null images of the tile sets in set order, so data.images holds no
         // gaps.
         ItemQueue imageQueue = new ItemQueue();
         AnimationData data = new AnimationData();
         short[] animations;
         short[] steps;
         short[] parts;
         short[] frames;
         short[] tiles;
         int[] arcs;
         int[] lines;
         int[] rects;
         int[] roundRects;
         short[] markerSizes;
         try {
            // The header short and string are read only to move past them; skipping either would
            // shift every later read.
            in.readShort();
            in.readUTF();
            byte animationCount = in.readByte();
            // Two shorts per animation. The count is a signed byte, so a value above 127 reads as
            // negative and the allocation throws.
            animations = new short[animationCount << 1];
            for(int n = 0; n < animationCount; ++n) {
               animations[n * 2] = in.readShort();
               animations[n * 2 + 1] = in.readShort();
            }

            short stepCount = in.readShort();
            // Four values per step; the second comes from one byte and is sign-extended.
            steps = new short[stepCount << 2];
            for(int n = 0; n < stepCount; ++n) {
               steps[n * 4] = in.readShort();
               steps[n * 4 + 1] = (short)in.readByte();
               steps[n * 4 + 2] = in.readShort();
               steps[n * 4 + 3] = in.readShort();
            }

            short partValueCount = in.readShort();
            // partValueCount must be at least four times the sum of all part counts, or the fill below
            // runs past the array.
            parts = new short[partValueCount];
            short frameCount = in.readShort();
            short pos = 0;
            // Two entries per frame, a start and an inclusive end index into parts.
            frames = new short[frameCount << 1];
            // each frame holds the first and last index of its parts, four values per part
            for(int r = 0; r < frameCount; ++r) {
               frames[r * 2] = pos;
               short partCount = in.readShort();
               for(int k = 0; k < partCount; ++k) {
                  parts[pos++] = in.readShort();
                  parts[pos++] = in.readShort();
                  parts[pos++] = in.readShort();
                  // The fourth value of a part holds flags; bit 0 set keeps the part out of the
                  // frame's bounds below.
                  parts[pos++] = (short)in.readByte();
               }
               // The end is inclusive; a frame with no parts stores start - 1. Two parts from 0
               // give [0, 7], and the next frame starts at 8.
               frames[r * 2 + 1] = (short)(pos - 1);
            }

            short tileCount = in.readShort();
            byte tileSetCount = in.readByte();
            // Four shorts per tile, the last two being its width and height as the bounds code
            // reads them; tileCount must cover the sum of all set sizes.
            tiles = new short[tileCount << 2];
            short tilePos = 0;
            short[] tileSetStarts = new short[tileSetCount];
            short tileSetStart = 0;
            for(int s = 0; s < tileSetCount; ++s) {
               tileSetStarts[s] = tileSetStart;
               short setSize = in.readShort();
               for(int k = 0; k < setSize; ++k) {
                  tiles[tilePos++] = in.readShort();
                  tiles[tilePos++] = in.readShort();
                  tiles[tilePos++] = in.readShort();
                  tiles[tilePos++] = in.readShort();
               }
               tileSetStart += setSize;
               // images is indexed by tile set, so it needs at least tileSetCount entries. A null
               // one is dropped, and the images after it move down one place in data.images.
               if(images[s] != null) {
                  imageQueue.add(images[s]);
               }
            }

            short arcCount = in.readShort();
            // Arcs and round rects hold five values, the last a full int; lines and rects hold
            // three.
            arcs = new int[arcCount * 5];
            for(int n = 0; n < arcCount; ++n) {
               arcs[n * 5] = in.readShort();
               arcs[n * 5 + 1] = in.readShort();
               arcs[n * 5 + 2] = in.readShort();
               arcs[n * 5 + 3] = in.readShort();
               arcs[n * 5 + 4] = in.readInt();
            }

            short lineCount = in.readShort();
            lines = new int[lineCount * 3];
            for(int n = 0; n < lineCount; ++n) {
               lines[n * 3] = in.readShort();
               lines[n * 3 + 1] = in.readShort();
               lines[n * 3 + 2] = in.readInt();
            }

            short rectCount = in.readShort();
            rects = new int[rectCount * 3];
            for(int n = 0; n < rectCount; ++n) {
               rects[n * 3] = in.readShort();
               rects[n * 3 + 1] = in.readShort();
               rects[n * 3 + 2] = in.readInt();
            }

            short roundRectCount = in.readShort();
            roundRects = new int[roundRectCount * 5];
            for(int n = 0; n < roundRectCount; ++n) {
               roundRects[n * 5] = in.readShort();
               roundRects[n * 5 + 1] = in.readShort();
               roundRects[n * 5 + 2] = in.readShort();
               roundRects[n * 5 + 3] = in.readShort();
               roundRects[n * 5 + 4] = in.readInt();
            }

            short markerSizeCount = in.readShort();
            markerSizes = new short[markerSizeCount << 1];
            for(int n = 0; n < markerSizeCount; ++n) {
               markerSizes[n * 2] = in.readShort();
               markerSizes[n * 2 + 1] = in.readShort();
            }
         } finally {
            // The stream closes even when a read throws, before the throwable reaches the outer
            // catch.
            in.close();
         }

         // bounding box (x, y, width, height) of the visible parts of each frame
         int boxCount = frames.length >> 1;
         short[] bounds = new short[boxCount << 2];
         for(int b = 0; b < boxCount; ++b) {
            boolean first = true;
            short minX = 0;
            short minY = 0;
            short maxX = 0;
            short maxY = 0;
            short start = frames[b << 1];
            short end = frames[(b << 1) + 1];
            // end > start holds exactly when the frame has at least one part.
            if(end > start) {
               // The addition happens before the shift. Start 8 and end 15 give (15 - 8 + 1) >> 2
               // = 2 parts.
               int partCount = end - start + 1 >> 2;
               for(int k = 0; k < partCount; ++k) {
                  // If every part is flagged, first stays true and the frame gets the box 0, 0, 0,
                  // 0 rather than the -1 size of an empty frame.
                  if((parts[(k << 2) + start + 3] & 1) == 0) {
                     short tile = parts[(k << 2) + start];
                     short x = parts[(k << 2) + start + 1];
                     short y = parts[(k << 2) + start + 2];
                     // The tile index times four selects the tile's record, and offsets 2 and 3
                     // give its width and height. A part at (-5, 3) on a tile 10 wide and 20 high
                     // spans right to 5 and down to 23.
                     short right = (short)(x + tiles[(tile << 2) + 2]);
                     short bottom = (short)(y + tiles[(tile << 2) + 3]);
                     if(first) {
                        minX = x;
                        minY = y;
                        maxX = right;
                        maxY = bottom;
                        first = false;
                     } else {
                        if(x < minX) {
                           minX = x;
                        }

                        if(y < minY) {
                           minY = y;
                        }

                        if(right > maxX) {
                           maxX = right;
                        }

                        if(bottom > maxY) {
                           maxY = bottom;
                        }
                     }
                  }
               }

               int at = b << 2;
               bounds[at] = minX;
               bounds[at + 1] = minY;
               // Width and height are the extents from the smallest left and top to the largest
               // right and bottom.
               bounds[at + 2] = (short)(maxX - minX);
               bounds[at + 3] = (short)(maxY - minY);
            } else {
               int at = b << 2;
               // Empty frames get width and height -1, with x and y left 0.
               bounds[at + 2] = -1;
               bounds[at + 3] = -1;
            }
         }

         data.images = imageQueue.toArray();
         data.animations = animations;
         data.steps = steps;
         data.frames = frames;
         data.parts = parts;
         data.tiles = tiles;
         data.arcs = arcs;
         data.lines = lines;
         data.rects = rects;
         data.roundRects = roundRects;
         data.markerSizes = markerSizes;
         data.bounds = bounds;
         return data;
      } catch (Throwable thrown) {
         // Every throwable, checked or not, leaves through here unwrapped; rethrow never returns,
         // so this throw only satisfies the flow rules.
         throw rethrow(thrown);
      }
   }

   // rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T has no effect at run time, so the throwable keeps its own class as it
      // propagates.
      throw (T) thrown;
   }
}
