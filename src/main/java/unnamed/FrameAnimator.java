/*
 * Steps through one animation from AnimationData and draws the current frame's elements relative
 * to an origin that the subclass supplies. setAnimation picks an animation and resets it to its
 * first step. advance is called once per tick: it holds each step for its tick count, then loops
 * or ends by the loop limit. draw, countMarkers and getMarkerPoint read the element list of
 * whatever frame the last step change selected. getFrameData and getMarkerPoint return arrays
 * owned by the animator, which the next call overwrites.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays animations from AnimationData tables: animations holds the first and last step of each
 * animation, and steps holds four values per step, of which the frame id and the hold tick count
 * are used here. Subclasses supply origin, flip and the end callback.
 */
public abstract class FrameAnimator {
   private AnimationData data;
   private int animation;
   private int step;
   private int stepCount;
   /**
    * When negative, advance calls onAnimationEnd after the last step and stays on that step. When
    * zero or more, play restarts at that step, so 0 loops the whole animation and 2 loops from
    * step 2 to the end.
    */
   private int loopLimit;
   private int tick;
   private int currentFrame;
   /**
    * These result buffers are reused, so every call returns the same array and a result kept by
    * the caller changes on the next call.
    */
   private int[] pointResult = new int[4];
   private int[] frameResult = new int[4];

   public FrameAnimator(AnimationData data) {
      this.data = data;
   }

   public final void setAnimation(int animation) {
      this.animation = animation;
      // Both ends are inclusive: 10 and 14 give 5 steps.
      this.stepCount = this.data.animations[(this.animation << 1) + 1] - this.data.animations[this.animation << 1] + 1;
      this.resetFrame(0);
   }

   public final int getAnimation() {
      return this.animation;
   }

   public final int getLoopLimit() {
      return this.loopLimit;
   }

   public final int[] getFrameData() {
      // + binds tighter than <<, so the step is added to the animation's first step before being
      // scaled to the four-value step record.
      this.currentFrame = this.data.steps[(this.data.animations[this.animation << 1] + this.step << 2) + 0];

      for(int i = 0; i < 4; ++i) {
         this.frameResult[i] = this.data.bounds[(this.currentFrame << 2) + i];
      }

      return this.frameResult;
   }

   /**
    * Private and called only by setAnimation and advance. Both rely on it to update currentFrame
    * before the next draw, and it restarts the hold at tick 0.
    */
   private void resetFrame(int newStep) {
      this.step = newStep;
      this.tick = 0;
      this.currentFrame = this.data.steps[(this.data.animations[this.animation << 1] + this.step << 2) + 0];
   }

   public final void setLoopLimit(int limit) {
      this.loopLimit = limit;
   }

   protected abstract int getOriginX();

   protected abstract int getOriginY();

   protected abstract byte getFlip();

   protected abstract void onAnimationEnd();

   /**
    * getMarkerPoint numbers markers in this same order, so its valid indexes run from 0 to this
    * count minus one.
    */
   public final int countMarkers() {
      int count = 0;
      // frames gives each frame's start and end in parts, where elements take four
      // shorts each.
      int pos = this.data.frames[this.currentFrame << 1];
      short end = this.data.frames[(this.currentFrame << 1) + 1];

      // each element is four shorts: index, x, y, type; type 15 is a marker point
      while(pos < end) {
         // Skips index, x and y, which leaves pos on the type short.
         pos += 3;
         if((byte)this.data.parts[pos++] == 15) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Returns the offset from the origin in [0] and [1], with the origin not yet added. Returns the
    * size from markerSizes, looked up by the element's index, in [2] and [3]. Returns null when
    * the frame has fewer markers than markerIndex + 1.
    */
   public final int[] getMarkerPoint(int markerIndex) {
      int found = -1;
      int pos = this.data.frames[this.currentFrame << 1];
      short end = this.data.frames[(this.currentFrame << 1) + 1];

      while(pos < end) {
         short index = this.data.parts[pos++];
         int x = this.data.parts[pos++];
         int y = this.data.parts[pos++];
         // found is bumped only for type 15, so markerIndex counts markers, not elements.
         if((byte)this.data.parts[pos++] == 15 && ++found == markerIndex) {
            this.pointResult[2] = this.data.markerSizes[index << 1];
            this.pointResult[3] = this.data.markerSizes[(index << 1) + 1];
            byte flip;
            // Mirroring subtracts the size so the box keeps its extent: x 10 with width 6 spans 10
            // to 16, and under a horizontal flip becomes -16, spanning -16 to -10.
            if((flip = this.getFlip()) == 1) {
               x = -x - this.pointResult[2];
            } else if(flip == 2) {
               y = -y - this.pointResult[3];
            }

            this.pointResult[0] = x;
            this.pointResult[1] = y;
            return this.pointResult;
         }
      }

      return null;
   }

   /**
    * With a hold of 3, a step entered here lasts three calls (ticks 1 to 3). The first step after
    * setAnimation lasts four, because resetFrame leaves tick at 0 there.
    */
   public final void advance() {
      if(this.tick < this.data.steps[(this.data.animations[this.animation << 1] + this.step << 2) + 1]) {
         ++this.tick;
      } else {
         // At the last step it either ends or wraps. step is set one below the loop start so that
         // the shared resetFrame(step + 1) lands on it.
         if(this.step >= this.stepCount - 1) {
            // Returning without resetFrame keeps the last frame showing. tick stays at the hold,
            // so each later call fires onAnimationEnd again unless the animation is changed.
            if(this.loopLimit < 0) {
               this.onAnimationEnd();
               return;
            }

            this.step = this.loopLimit - 1;
         }

         this.resetFrame(this.step + 1);
         ++this.tick;
      }
   }

   /**
    * The type short picks the shape: even values are image tiles, 1 and 3 arcs, 5 lines, 7 and 9
    * rectangles, 11 and 13 round rectangles. The higher value of each pair is filled. Other odd
    * types, such as marker 15, draw nothing.
    */
   public final void draw(Graphics g) {
      int pos = this.data.frames[this.currentFrame << 1];
      short end = this.data.frames[(this.currentFrame << 1) + 1];
      // The caller's clip is saved because image tiles narrow it for each element.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();

      while(pos < end) {
         int index = this.data.parts[pos++];
         int x = this.data.parts[pos++];
         int y = this.data.parts[pos++];
         byte type = (byte)this.data.parts[pos++];
         if((type & 1) == 0) {
            // image tile: upper bits select the image, bits 1-2 its own flip
            byte imageIndex = (byte)((type & 248) >> 3);
            byte ownFlip = (byte)((type & 7) >> 1);
            // tiles holds four values per tile: source x, source y, width and height within its
            // image.
            int tile = index << 2;
            int srcX = this.data.tiles[tile + 0];
            int srcY = this.data.tiles[tile + 1];
            int width = this.data.tiles[tile + 2];
            int height = this.data.tiles[tile + 3];
            byte flip = this.getFlip();
            byte transform;
            // Flips combine per axis: equal flips cancel, two different non-zero ones give both
            // axes (3), else the non-zero one stands.
            if(ownFlip == flip) {
               transform = 0;
            } else if(ownFlip != 0 && flip != 0) {
               transform = 3;
            } else {
               transform = (byte)(ownFlip + flip);
            }

            // The offset is negated and the size subtracted so the tile covers the same span on
            // the other side of the origin.
            if(flip == 1) {
               x = -x - width;
            } else if(flip == 2) {
               y = -y - height;
            }

            Image image = (Image)this.data.images[imageIndex];
            // DirectGraphics flips the whole image, so the tile's source rectangle moves to its
            // mirrored place. In a 100-wide image, a tile at x 10 with width 20 sits at 100 - 20 -
            // 10 = 70.
            if(transform == 1) {
               srcX = image.getWidth() - width - srcX;
            } else if(transform == 2) {
               srcY = image.getHeight() - height - srcY;
            } else if(transform == 3) {
               srcX = image.getWidth() - width - srcX;
               srcY = image.getHeight() - height - srcY;
            }

            int drawX = x + this.getOriginX();
            int drawY = y + this.getOriginY();
            // Clipping to the tile and drawing the whole image shifted back by the source offset
            // leaves only the tile visible. Anchor 20 is TOP | LEFT.
            g.setClip(drawX, drawY, width, height);
            switch(transform) {
            case 0:
               g.drawImage(image, drawX - srcX, drawY - srcY, 20);
               break;
            case 1:
               DirectUtils.getDirectGraphics(g).drawImage(image, drawX - srcX, drawY - srcY, 20, DirectGraphics.FLIP_HORIZONTAL);
               break;
            case 2:
               DirectUtils.getDirectGraphics(g).drawImage(image, drawX - srcX, drawY - srcY, 20, DirectGraphics.FLIP_VERTICAL);
               break;
            case 3:
               DirectUtils.getDirectGraphics(g).drawImage(image, drawX - srcX, drawY - srcY, 20, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
            }
         } else if(type == 1 || type == 3) {
            // arcs holds five values per arc: width, height, start angle, arc angle and colour.
            int base = index * 5;
            int width = this.data.arcs[base + 0];
            int height = this.data.arcs[base + 1];
            int startAngle = this.data.arcs[base + 2];
            int arcAngle = this.data.arcs[base + 3];
            int color = this.data.arcs[base + 4];
            int filled = type == 3?1:0;
            byte flip;
            if((flip = this.getFlip()) == 1) {
               x = -x - width;
               // A mirror reverses the sweep, so the new start is the mirror of the old end. Start
               // 0 with sweep 90 becomes start 90, covering 90 to 180.
               startAngle = (180 - (startAngle + arcAngle)) % 360;
            } else if(flip == 2) {
               y = -y - height;
               startAngle = (360 - (startAngle + arcAngle)) % 360;
            } else if(flip == 3) {
               x = -x - width;
               y = -y - height;
               // Flipping both axes is a half turn, so it only adds 180 to the start.
               startAngle = (startAngle + 180) % 360;
            }

            int drawX = x + this.getOriginX();
            int drawY = y + this.getOriginY();
            g.setColor(color);
            if(filled != 0) {
               g.fillArc(drawX, drawY, width, height, startAngle, arcAngle);
            } else {
               g.drawArc(drawX, drawY, width, height, startAngle, arcAngle);
            }
         } else if(type == 5) {
            // lines holds end x, end y and colour, and the element's x and y give the start.
            // Points only negate under a flip, with no size subtracted.
            int base = index * 3;
            int endX = this.data.lines[base + 0];
            int endY = this.data.lines[base + 1];
            int color = this.data.lines[base + 2];
            byte flip;
            if((flip = this.getFlip()) == 1) {
               x = -x;
               endX = -endX;
            } else if(flip == 2) {
               y = -y;
               endY = -endY;
            }

            int startDrawX = x + this.getOriginX();
            int endDrawX = endX + this.getOriginX();
            int startDrawY = y + this.getOriginY();
            int endDrawY = endY + this.getOriginY();
            g.setColor(color);
            g.drawLine(startDrawX, startDrawY, endDrawX, endDrawY);
         } else if(type == 7 || type == 9) {
            int base = index * 3;
            int width = this.data.rects[base + 0];
            int height = this.data.rects[base + 1];
            int color = this.data.rects[base + 2];
            int filled = type == 9?1:0;
            g.setColor(color);
            byte flip;
            if((flip = this.getFlip()) == 1) {
               x = -x - width;
            } else if(flip == 2) {
               y = -y - height;
            }

            int drawX = x + this.getOriginX();
            int drawY = y + this.getOriginY();
            if(filled != 0) {
               g.fillRect(drawX, drawY, width, height);
            } else {
               g.drawRect(drawX, drawY, width, height);
            }
         } else if(type == 11 || type == 13) {
            int base = index * 5;
            int width = this.data.roundRects[base + 0];
            int height = this.data.roundRects[base + 1];
            int arcWidth = this.data.roundRects[base + 2];
            int arcHeight = this.data.roundRects[base + 3];
            int color = this.data.roundRects[base + 4];
            int filled = type == 13?1:0;
            byte flip;
            if((flip = this.getFlip()) == 1) {
               x = -x - width;
            } else if(flip == 2) {
               y = -y - height;
            }

            int drawX = x + this.getOriginX();
            int drawY = y + this.getOriginY();
            g.setColor(color);
            if(filled != 0) {
               g.fillRoundRect(drawX, drawY, width, height, arcWidth, arcHeight);
            } else {
               g.drawRoundRect(drawX, drawY, width, height, arcWidth, arcHeight);
            }
         }

         // Restores the saved clip after each element so the next one is not cut to the last
         // tile's rectangle.
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }

   }
}
