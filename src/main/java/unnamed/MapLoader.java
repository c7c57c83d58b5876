package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class MapLoader {
   /**
    * Parses one map stream in fixed order; sections carry no tags, so every read must match the
    * file layout exactly.
    */
   public static MapData3 load(DataInputStream in, Image[] images) {
      try {
         ItemQueue imageQueue = new ItemQueue();
         MapData3 data = new MapData3();
         short[] pairs;
         short[] quads;
         short[] indices;
         short[] ranges;
         short[] tiles;
         int[] frames;
         int[] sprites;
         int[] links;
         int[] markers;
         short[] offsets;
         try {
            // The leading short and string are read only to skip past them.
            in.readShort();
            in.readUTF();
            byte pairCount = in.readByte();
            // A byte count above 127 reads as negative and this allocation throws.
            pairs = new short[pairCount << 1];
            for(int n = 0; n < pairCount; ++n) {
               pairs[n * 2] = in.readShort();
               pairs[n * 2 + 1] = in.readShort();
            }

            short quadCount = in.readShort();
            quads = new short[quadCount << 2];
            for(int n = 0; n < quadCount; ++n) {
               quads[n * 4] = in.readShort();
               quads[n * 4 + 1] = (short)in.readByte();
               quads[n * 4 + 2] = in.readShort();
               quads[n * 4 + 3] = in.readShort();
            }

            short indexCount = in.readShort();
            // indexCount must be at least four times the sum of all part counts, or the fill below
            // runs past the array.
            indices = new short[indexCount];
            short rangeCount = in.readShort();
            short pos = 0;
            ranges = new short[rangeCount << 1];
            // each range holds the first and last index of its parts, four values per part
            for(int r = 0; r < rangeCount; ++r) {
               ranges[r * 2] = pos;
               short partCount = in.readShort();
               for(int k = 0; k < partCount; ++k) {
                  indices[pos++] = in.readShort();
                  indices[pos++] = in.readShort();
                  indices[pos++] = in.readShort();
                  indices[pos++] = (short)in.readByte();
               }
               // The end is inclusive; a range with no parts stores start - 1. Two parts from 0
               // give [0, 7], and the next range starts at 8.
               ranges[r * 2 + 1] = (short)(pos - 1);
            }

            short tileCount = in.readShort();
            byte tileSetCount = in.readByte();
            // Four shorts per tile; tileCount must cover all sets together.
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
               // Null images are skipped, so a position in data.images need not equal its set
               // number; images needs at least tileSetCount entries.
               if(images[s] != null) {
                  imageQueue.add(images[s]);
               }
            }

            short frameCount = in.readShort();
            // Frames and markers hold five values, the last a full int; sprites and links hold
            // three.
            frames = new int[frameCount * 5];
            for(int n = 0; n < frameCount; ++n) {
               frames[n * 5] = in.readShort();
               frames[n * 5 + 1] = in.readShort();
               frames[n * 5 + 2] = in.readShort();
               frames[n * 5 + 3] = in.readShort();
               frames[n * 5 + 4] = in.readInt();
            }

            short spriteCount = in.readShort();
            sprites = new int[spriteCount * 3];
            for(int n = 0; n < spriteCount; ++n) {
               sprites[n * 3] = in.readShort();
               sprites[n * 3 + 1] = in.readShort();
               sprites[n * 3 + 2] = in.readInt();
            }

            short linkCount = in.readShort();
            links = new int[linkCount * 3];
            for(int n = 0; n < linkCount; ++n) {
               links[n * 3] = in.readShort();
               links[n * 3 + 1] = in.readShort();
               links[n * 3 + 2] = in.readInt();
            }

            short markerCount = in.readShort();
            markers = new int[markerCount * 5];
            for(int n = 0; n < markerCount; ++n) {
               markers[n * 5] = in.readShort();
               markers[n * 5 + 1] = in.readShort();
               markers[n * 5 + 2] = in.readShort();
               markers[n * 5 + 3] = in.readShort();
               markers[n * 5 + 4] = in.readInt();
            }

            short offsetCount = in.readShort();
            offsets = new short[offsetCount << 1];
            for(int n = 0; n < offsetCount; ++n) {
               offsets[n * 2] = in.readShort();
               offsets[n * 2 + 1] = in.readShort();
            }
         } catch (Exception e) {
            throw e;
         } finally {
            // Closed on success and failure alike, so callers must not reuse the stream.
            in.close();
         }

         // bounding box (x, y, width, height) of the visible parts of each range
         int boxCount = ranges.length >> 1;
         short[] bounds = new short[boxCount << 2];
         for(int b = 0; b < boxCount; ++b) {
            boolean first = true;
            short minX = 0;
            short minY = 0;
            short maxX = 0;
            short maxY = 0;
            short start = ranges[b << 1];
            short end = ranges[(b << 1) + 1];
            // end > start holds exactly when the range has at least one part.
            if(end > start) {
               // start 8, end 15 gives 8 >> 2 = 2 parts.
               int partCount = end - start + 1 >> 2;
               for(int k = 0; k < partCount; ++k) {
                  // Parts whose fourth value has bit 0 set are left out; if all are left out, the
                  // box stays 0, 0, 0, 0.
                  if((indices[(k << 2) + start + 3] & 1) == 0) {
                     short tile = indices[(k << 2) + start];
                     short x = indices[(k << 2) + start + 1];
                     short y = indices[(k << 2) + start + 2];
                     // Size comes from the part's tile entry: x 10 with width 16 gives right 26.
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
               bounds[at + 2] = (short)(maxX - minX);
               bounds[at + 3] = (short)(maxY - minY);
            } else {
               int at = b << 2;
               // Empty ranges get width and height -1, with x and y left 0.
               bounds[at + 2] = -1;
               bounds[at + 3] = -1;
            }
         }

         data.images = imageQueue.toArray();
         data.pairs = pairs;
         data.quads = quads;
         data.ranges = ranges;
         data.indices = indices;
         data.tiles = tiles;
         data.frames = frames;
         data.sprites = sprites;
         data.links = links;
         data.markers = markers;
         data.offsets = offsets;
         data.bounds = bounds;
         return data;
      } catch (Throwable thrown) {
         // Checked exceptions pass through unwrapped and keep their own type, though load declares
         // none.
         throw rethrow(thrown);
      }
   }

   // rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
