/*
 * Breaks a string into lines that fit a pixel width using Fonts.font, then draws them top-down
 * clipped to a box. Fonts.font must be set before construction, and draw shows nothing until wrap
 * runs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextWrapper {
   private int width;
   private int height;
   public String[] lines;
   private int lineHeight;
   private int maxLines;
   private Vector lineBuffer;

   public TextWrapper(int width, int height) {
      this.width = width;
      this.height = height;
      this.lineHeight = Fonts.font.getHeight();
      // Two lines more than fit are drawn, and the clip hides the overflow.
      this.maxLines = height / this.lineHeight + 2;
   }

   public final void wrap(String text) {
      this.lineBuffer = new Vector();
      char[] chars = new char[text.length()];
      int start = 0;
      int count = 0;
      text.getChars(0, chars.length, chars, 0);

      for(int index = 0; index < chars.length; ++index) {
         ++count;
         // once the line gets too wide, break before the last character and retry it
         if(Fonts.font.charsWidth(chars, start, count) >= this.width) {
            String line = new String(chars, start, count - 1);
            start += count - 1;
            count = 0;
            this.lineBuffer.addElement(line);
            --index;
         }
      }

      // Empty text leaves lines as an empty array.
      if(chars.length > 0) {
         String line = new String(chars, start, count);
         this.lineBuffer.addElement(line);
      }

      this.lines = new String[this.lineBuffer.size()];

      for(int i = 0; i < this.lines.length; ++i) {
         this.lines[i] = (String)this.lineBuffer.elementAt(i);
      }

   }

   public final void draw(Graphics g, int x, int y, int color) {
      if(this.lines != null) {
         g.setColor(color);
         g.setClip(x, y, this.width, this.height);
         int firstLine = 0 / this.lineHeight;

         for(int i = 0; i < this.maxLines; ++i) {
            if(i + firstLine < this.lines.length) {
               g.drawString(this.lines[i + firstLine], x, y - (0 - firstLine * this.lineHeight) + i * this.lineHeight, 20);
            }
         }

         // The clip is reset to the full 240 by 320 screen, not to the caller's clip.
         g.setClip(0, 0, 240, 320);
      }

   }
}
