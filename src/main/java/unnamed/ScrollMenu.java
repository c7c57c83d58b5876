/*
 * Keeps rows of SlotArray items whose slots fill the columns given by the type, width and align
 * arrays. It tracks a cursor and the first shown row so the cursor stays in view. moveUp and
 * moveDown change both values, paint or paintWithImage draws the visible rows and the highlight,
 * and paintScrollBar adds a bar on overflow. The highlight image goes into the static
 * CharacterMenu.frameImage, and its look depends on the static FightScreen.menuOpen and
 * ShopCanvas.shopOpen flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollMenu {
   private ItemQueue items = new ItemQueue();
   private int viewHeight;
   private int totalWidth;
   public int itemCount;
   private int[] itemTypes;
   private int[] itemWidths;
   private int[] itemAlign;
   public int itemHeight;
   public int cursor;
   public int scrollOffset;
   private int visibleCount;

   /**
    * Row height and columns stay unset here. Until setItemHeight gets a non-zero height,
    * visibleCount is 0 and paint draws nothing. The column setters are also needed before
    * painting.
    */
   public ScrollMenu(int x, int viewHeight) {
      this.viewHeight = viewHeight;
      CharacterMenu.frameImage = ImageUtil.loadImage("/fight/motion1.png");
   }

   public ScrollMenu(int x, int y, int itemHeight, int[] itemTypes, int[] itemWidths, int[] itemAlign) {
      // viewHeight comes first because visibleCount is derived from it: 120 with 20-pixel rows
      // gives 6 rows.
      this.viewHeight = 120;
      this.setItemHeight(itemHeight);
      this.setItemTypes(itemTypes);
      this.setItemWidths(itemWidths);
      this.setItemAlign(itemAlign);
      CharacterMenu.frameImage = ImageUtil.loadImage("/fight/motion1.png");
   }

   public final int size() {
      return this.items.size();
   }

   public final void setItemTypes(int[] types) {
      this.itemTypes = types;
      this.itemCount = this.itemTypes.length;
   }

   public final void setItemWidths(int[] widths) {
      this.itemWidths = widths;
      int total = 0;

      for(int i = 0; i < this.itemWidths.length; ++i) {
         total += this.itemWidths[i];
      }

      this.totalWidth = total;
   }

   public final void setItemAlign(int[] align) {
      this.itemAlign = align;
   }

   public final void setItemHeight(int height) {
      this.itemHeight = height;
      this.visibleCount = this.viewHeight / this.itemHeight;
   }

   public final void addItem(SlotArray item) {
      this.items.add(item);
   }

   public final void resetCursor() {
      this.scrollOffset = 0;
      this.cursor = 0;
   }

   public final void moveUp() {
      // The cursor stops at 0. If it moves above the first shown row, the view scrolls up to it.
      this.cursor -= this.cursor > 0 ? 1 : 0;
      this.scrollOffset = this.cursor < this.scrollOffset ? this.cursor : this.scrollOffset;
   }

   public final void moveDown() {
      // The cursor stops at the last item. On an empty list size - 1 is -1, so the cursor stays 0.
      this.cursor += this.cursor < this.items.size() - 1 ? 1 : 0;
      // With 6 rows shown, cursor 7 gives offset 2, showing items 2 to 7. Any cursor on the first
      // page gives 0.
      this.scrollOffset = this.cursor > this.visibleCount - 1 ? this.cursor - this.visibleCount + 1 : 0;
   }

   public final void paint(Graphics g, int x, int y) {
      int visible = this.items.size() < this.visibleCount ? this.items.size() : this.visibleCount;
      if(visible > 0) {
         g.setColor(16777215);

         for(int row = 0; row < visible; ++row) {
            g.setColor(0, 0, 0);
            if(this.cursor - this.scrollOffset == row) {
               if(FightScreen.menuOpen) {
                  g.drawImage(CharacterMenu.frameImage, x - 4, y + (this.cursor - this.scrollOffset) * this.itemHeight, 20);
               } else if(ShopCanvas.shopOpen) {
                  // Draws the 79 by 20 half of the image, then the same region mirrored (transform
                  // 2) 79 pixels right, forming a 158-wide bar. Outside the shop it sits 5 pixels
                  // lower.
                  g.drawRegion(CharacterMenu.frameImage, 0, 0, 79, 20, 0, x - 2, y + (this.cursor - this.scrollOffset) * this.itemHeight, 20);
                  g.drawRegion(CharacterMenu.frameImage, 0, 0, 79, 20, 2, x - 2 + '\u004f', y + (this.cursor - this.scrollOffset) * this.itemHeight, 20);
               } else {
                  g.drawRegion(CharacterMenu.frameImage, 0, 0, 79, 20, 0, x - 2, y + (this.cursor - this.scrollOffset) * this.itemHeight + 5, 20);
                  g.drawRegion(CharacterMenu.frameImage, 0, 0, 79, 20, 2, x - 2 + '\u004f', y + (this.cursor - this.scrollOffset) * this.itemHeight + 5, 20);
               }

               g.setColor(255, 255, 255);
            }

            this.paintItem(g, this.getItem(row + this.scrollOffset), x, y + this.itemHeight * row);
         }

      }
   }

   public final void paintWithImage(Graphics g, int x, int y, Image cursorImage) {
      int visible = this.items.size() < this.visibleCount ? this.items.size() : this.visibleCount;
      if(visible > 0) {
         g.drawImage(cursorImage, x + 5, y + 5 + (this.cursor - this.scrollOffset) * this.itemHeight, 20);
         g.setColor(0, 0, 0);

         for(int row = 0; row < visible; ++row) {
            this.paintItem(g, this.getItem(row + this.scrollOffset), x, y + this.itemHeight * row);
         }

      }
   }

   public final void paintItem(Graphics g, SlotArray item, int x, int y) {
      int left = x;

      for(int col = 0; col < this.itemCount; ++col) {
         int width = this.itemWidths[col];

         // horizontal anchor bits (HCENTER 1, LEFT 4, RIGHT 8) and vertical ones (VCENTER 2, TOP 16, BOTTOM 32)
         int hAlign;
         // For a column 60 wide starting at 10, HCENTER gives 40, RIGHT gives 70 and anything else
         // gives 10.
         int drawX = (hAlign = this.itemAlign[col] & 13) == 1?left + width / 2:(hAlign == 8?left + width:left);
         int vAlign;
         int drawY = (vAlign = this.itemAlign[col] & 50) == 2?y + this.itemHeight / 2:(vAlign == 32?y + this.itemHeight:y);
         left += this.itemWidths[col];
         // Type 0 draws a String, 1 an Image and 2 an Integer as text, so each slot must hold what
         // its column type casts to.
         switch(this.itemTypes[col]) {
         case 0:
            if(FightScreen.menuOpen) {
               g.drawString((String)item.items[col], drawX, drawY + 2, this.itemAlign[col]);
            } else {
               g.drawString((String)item.items[col], drawX + 2, drawY + 2, this.itemAlign[col]);
            }
            break;
         case 1:
            g.drawImage((Image)item.items[col], drawX + 2, drawY + 2, this.itemAlign[col]);
            break;
         case 2:
            if(FightScreen.menuOpen) {
               g.drawString(String.valueOf((Integer)item.items[col]), drawX - 5, drawY, this.itemAlign[col]);
            } else {
               g.drawString(String.valueOf((Integer)item.items[col]), drawX + 10, drawY + 2, this.itemAlign[col]);
            }
         }
      }

   }

   /**
    * Returns the rows drawn, or 0 when empty. For 12 items and 6 rows of 20 pixels, the track is
    * 110 long and the thumb 55; offset 3 puts the thumb 27 down.
    */
   public final int paintScrollBar(Graphics g, int x, int y) {
      int visible = this.items.size() < this.visibleCount ? this.items.size() : this.visibleCount;
      if(visible <= 0) {
         return 0;
      } else {
         g.setColor(14050326);
         if(this.items.size() > this.visibleCount) {
            int barX = x + this.totalWidth + 45;
            int barY = y + 75;
            int barHeight = this.itemHeight * this.visibleCount - 10;
            g.setColor(0);
            g.fillRect(barX, barY, 4, barHeight);
            g.setColor(16777215);
            g.fillRect(barX + 1, barY, 2, barHeight);
            g.setColor(9519376);
            g.fillRect(barX, barY + this.scrollOffset * barHeight / this.items.size(), 4, barHeight * this.visibleCount / this.items.size());
         }

         return visible;
      }
   }

   public final SlotArray getItem(int index) {
      return (SlotArray)this.items.get(index);
   }
}
