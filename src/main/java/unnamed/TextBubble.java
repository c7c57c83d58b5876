/*
 * Shows one dialog bubble on a 240 by 320 screen and reveals its text one character at a time,
 * page by page. A constructor lays out the box, expands control codes in the text with parseText,
 * and prepares an offscreen buffer the size of the text area. The first constructor docks the box
 * at the top, middle or bottom of the screen; the Actor constructor floats it above that actor
 * with a tail. update handles input, timing and cursor movement, and paint or paintPointer draw
 * newly revealed glyphs into the buffer and copy it onscreen. The static portrait, label, sprite
 * and default settings are read at construction and shared by all bubbles; release clears them and
 * the GameState dialog flags when the bubble closes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextBubble {
   /**
    * Number of text rows a docked bubble gets; the single-argument constructor copies it into
    * lineCount.
    */
   public static int defaultLines = 2;
   public static int maxLines;
   /**
    * Vertical dock used outside fights: 0 top, 1 centred, 2 bottom, per the layout switch in the
    * constructor.
    */
   public static byte defaultAlign = 2;
   public static byte defaultPadding;
   public static boolean defaultUseBubble = true;
   /**
    * When true, the constructor takes the box rectangle from defaultX, defaultY, defaultWidth and
    * defaultHeight instead of docking it.
    */
   public static boolean defaultFixed = false;
   public static int defaultX = 0;
   public static int defaultY = 0;
   public static int defaultWidth = 0;
   public static int defaultHeight = 0;
   /**
    * label, portrait and sprite are set before a bubble is built and read by its constructor and
    * paint methods; release resets all three to null, so each must be set again for the next
    * bubble.
    */
   public static String label;
   public static Image portrait;
   /**
    * Horizontal placement of portrait, sprite and label: 0 left, 1 centre, 2 right.
    */
   public static byte alignment = 0;
   public static Sprite sprite;
   public static int layoutAlign;
   /**
    * In timed mode, autoAdvanceCounter counts down while the text is finished or paused, and is
    * reloaded from autoAdvanceDelay when a paused page resumes; autoAdvance makes a finished
    * bubble wait for the countdown and ignore the confirm key.
    */
   public static int autoAdvanceDelay;
   public static int autoAdvanceCounter;
   public static boolean timedMode;
   public static boolean autoAdvance;
   /**
    * True only for the Actor constructor; update then recomputes the box position from the target
    * on every call.
    */
   private boolean positioned;
   private int lineHeight;
   /**
    * Width of one wide character, used as the worst-case glyph width when deciding whether the
    * next character still fits on the line.
    */
   private int glyphWidth;
   private int padding = 8;
   private int textColor;
   /**
    * Number of update calls per revealed character; tickCounter counts up to it.
    */
   private int charDelay;
   private int tickCounter;
   private String text;
   private char[] chars;
   /**
    * Index into chars of the character currently being drawn; it also selects the active colour
    * and speed span.
    */
   private int charIndex;
   /**
    * Rows of {start index in chars, value}: a 24-bit RGB colour here, a per-character delay in
    * speedSpans; rows are in ascending start order because parseText appends them in text order.
    */
   private int[][] colorSpans;
   private int[][] speedSpans;
   /**
    * False until the first update, which only sets it; no text is drawn and no input is read
    * before then.
    */
   private boolean active;
   /**
    * Offscreen image the size of the text box; characters accumulate in it across frames and it is
    * copied onscreen whole, so only the newest character needs drawing each frame.
    */
   private Image buffer;
   private Graphics bufferGraphics;
   /**
    * paused stops the reveal when a page fills or the text ends; skipping reveals the rest of the
    * page in one frame; needsRedraw makes drawContents repaint the buffer background, wiping the
    * previous page.
    */
   private boolean paused;
   private boolean skipping;
   private boolean complete;
   private boolean needsRedraw;
   /**
    * Pen position inside buffer, in pixels from its top-left corner.
    */
   private int cursorX;
   private int cursorY;
   private boolean useBubble;
   private boolean fixedPosition;
   private int lineCount;
   /**
    * box is the text area in screen coordinates; outer is the frame around it, grown by padding on
    * every side.
    */
   private int boxX;
   private int boxY;
   private int boxWidth;
   private int boxHeight;
   private int outerX;
   private int outerY;
   private int outerWidth;
   private int outerHeight;
   private int portraitX;
   private int portraitY;
   /**
    * Graphics anchor for the portrait: 36 is BOTTOM|LEFT, 33 BOTTOM|HCENTER and 40 BOTTOM|RIGHT,
    * so portraitX and portraitY name a point on the portrait's bottom edge.
    */
   private int portraitAnchor;
   private int labelX;
   private int labelY;
   private int labelWidth;
   private int labelHeight;
   /**
    * In choice mode the highlighted row; with soft keys, 0 for the left key and 1 for the right.
    */
   public int selectedIndex;
   public String leftChoice;
   public String rightChoice;
   private DialogListener listener;
   private Image bubbleImage;
   private Image pointerImage;
   private Actor target;
   /**
    * Sprite transform passed to drawRegion for the tail image: 0 none, 1 MIRROR_ROT180, 2 MIRROR,
    * 3 ROT180, so one image can be flipped vertically or mirrored horizontally.
    */
   private byte tailSide;
   private int tailX;
   private int tailY;
   private Image effectImage;

   /**
    * Builds a docked bubble that spans the screen width; when defaultFixed is set, the fixed
    * rectangle from the defaults is used instead.
    */
   public TextBubble(String text) {
      this.useBubble = true;
      this.portraitX = this.outerX;
      this.portraitY = this.outerY;
      this.portraitAnchor = 36;
      this.text = text;
      this.lineHeight = Fonts.font.getHeight();
      this.glyphWidth = Fonts.font.charWidth('米');
      this.bubbleImage = ImageUtil.loadImage("/ui/text_bubble.png");
      this.pointerImage = ImageUtil.loadImage("/ui/text_bubblev.png");
      this.effectImage = ImageUtil.loadImage("/fight/motion0.png");
      this.lineCount = defaultLines;
      // During a fight the bubble is always centred, whatever defaultAlign says.
      if(FightScreen.fightRunning) {
         layoutAlign = 1;
      } else {
         layoutAlign = defaultAlign;
      }

      this.useBubble = defaultUseBubble;
      this.fixedPosition = defaultFixed;
      // a 44 pixel wide portrait is drawn beside the text box
      boolean hasPortrait = portrait != null && portrait.getWidth() == 44;

      if(this.fixedPosition) {
         this.boxX = defaultX;
         this.boxY = defaultY;
         this.boxWidth = defaultWidth;
         this.boxHeight = defaultHeight;
         this.outerX = this.boxX - this.padding;
         this.outerY = this.boxY - this.padding;
         this.outerWidth = this.boxWidth + (this.padding << 1);
         this.outerHeight = this.boxHeight + (this.padding << 1);
      } else {
         // Example with padding 8, no portrait and two lines of height 16: boxWidth is 224,
         // boxHeight 32 and outerHeight 48. A portrait takes 44 pixels off the width and moves
         // boxX to 52.
         this.boxWidth = 240 - (this.padding << 1) - (hasPortrait?44:0);
         this.boxHeight = this.lineCount * this.lineHeight;
         this.boxX = this.padding + (hasPortrait?44:0);
         this.outerX = 0;
         this.outerWidth = 240;
         this.outerHeight = this.boxHeight + (this.padding << 1);
         if(hasPortrait) {
            int bubbleHeight;
            // The bubble must be tall enough for the 44 pixel portrait plus padding and, when a
            // label is shown, one more line. With padding 8, no label and outerHeight 48, this
            // gives 60, so outerHeight becomes 60 and boxHeight 44. The text area grows, but
            // lineCount does not.
            if((bubbleHeight = 44 + (this.padding << 1) + (label == null?0:this.lineHeight)) < this.outerHeight) {
               bubbleHeight = this.outerHeight;
            }

            this.outerHeight = bubbleHeight;
            if(bubbleHeight < this.outerHeight) {
               this.boxHeight = bubbleHeight - (this.padding << 1);
            } else {
               this.boxHeight = this.outerHeight - (this.padding << 1);
            }
         }

         switch(layoutAlign) {
         case 0:
            this.boxY = this.padding;
            break;
         case 1:
            // With boxHeight 32 and padding 8, case 1 gives boxY 144 and case 2 gives 280, so the
            // frame from outerY 272 ends exactly at the screen's bottom edge.
            this.boxY = (320 - this.boxHeight) / 2;
            break;
         case 2:
            this.boxY = 320 - this.boxHeight - this.padding;
         }

         this.outerY = this.boxY - this.padding;
      }

      if(portrait != null) {
         // A 44 pixel portrait has its bottom one padding below the frame top; any other portrait
         // has its bottom on the frame top.
         this.portraitY = this.outerY + (hasPortrait?this.padding:0);
         switch(alignment) {
         case 0:
            this.portraitX = this.outerX;
            this.portraitAnchor = 36;
            break;
         case 1:
            this.portraitX = this.outerX + this.outerWidth / 2;
            this.portraitAnchor = 33;
            break;
         case 2:
            this.portraitX = this.outerX + this.outerWidth;
            this.portraitAnchor = 40;
         }
      }

      if(sprite != null) {
         this.portraitY = this.outerY;
         switch(alignment) {
            case 0:
               // A quarter of the bubble in from its left edge: with outerX 0 and outerWidth 240
               // the sprite x is 60, and case 1 below gives 120.
               this.portraitX = this.outerX + (this.outerWidth >> 2);
               this.portraitAnchor = 36;
               break;
            case 1:
               this.portraitX = this.outerX + (this.outerWidth >> 1);
               this.portraitAnchor = 33;
               break;
            case 2:
               this.portraitX = this.outerX + this.outerWidth - (this.outerWidth >> 2);
               this.portraitAnchor = 40;
         }

         // The sprite is moved only here; paint just draws it.
         sprite.moveTo(this.portraitX, this.portraitY);
      }

      if(label != null) {
         // The label tab sits directly above the text box, 4 pixels taller than a line and 8
         // pixels wider than its text.
         this.labelHeight = this.lineHeight + 4;
         this.labelWidth = Fonts.font.stringWidth(label) + 8;
         this.labelY = this.boxY - this.labelHeight;
         switch(alignment) {
         case 0:
            this.labelX = this.boxX;
            break;
         case 1:
            this.labelX = this.boxX + (this.boxWidth - this.labelWidth) / 2;
            break;
         case 2:
            this.labelX = this.boxX + this.boxWidth - this.labelWidth;
         }
      }

      // The buffer is prefilled with its background by drawMotionFrames, so revealed glyphs are
      // drawn over it.
      this.buffer = Image.createImage(this.boxWidth, this.boxHeight);
      this.bufferGraphics = this.buffer.getGraphics();
      this.bufferGraphics.setFont(Fonts.font);
      this.drawMotionFrames(this.bufferGraphics);
      this.active = false;
      this.charDelay = GameData.config.defaultCharDelay;
      this.textColor = 16777215;
      // parseText must run before updateColor and updateCharDelay, which read the spans it fills;
      // charIndex is 0 here, so a code at the very start applies to the first character.
      this.parseText();
      System.gc();
      this.selectedIndex = 0;
      this.updateColor();
      this.updateCharDelay();
   }

   public TextBubble(String text, DialogListener listener) {
      this(text);
      this.listener = listener;
   }

   /**
    * Builds a bubble floating over target, with a text area that is columns wide glyphs across
    * (capped at what fits in the screen width minus padding) and lines rows high; update places
    * the box and its tail.
    */
   public TextBubble(String text, byte columns, byte lines, Actor target) {
      this.useBubble = true;
      this.portraitX = this.outerX;
      this.portraitY = this.outerY;
      this.portraitAnchor = 36;
      this.positioned = true;
      this.text = text;
      this.lineHeight = Fonts.font.getHeight();
      this.glyphWidth = Fonts.font.charWidth('斌');
      this.effectImage = ImageUtil.loadImage("/fight/motion0.png");
      this.bubbleImage = ImageUtil.loadImage("/ui/text_bubble.png");
      this.pointerImage = ImageUtil.loadImage("/ui/text_bubblev.png");
      this.lineCount = lines;
      // Example with padding 8 and glyphWidth 16: maxColumns is 224 / 16 = 14, so a request for 20
      // columns gives boxWidth 224.
      int maxColumns = (240 - (this.padding << 1)) / this.glyphWidth;

      this.boxWidth = (columns < maxColumns ? columns : maxColumns) * this.glyphWidth;
      this.boxHeight = this.lineCount * this.lineHeight;
      this.outerWidth = this.boxWidth + (this.padding << 1);
      // The update call below recomputes outerX, outerY, outerWidth and outerHeight from boxWidth
      // and boxHeight.
      this.outerHeight = this.outerWidth + (this.padding << 1);
      if(label != null) {
         this.labelHeight = this.lineHeight + 4;
         this.labelWidth = Fonts.font.stringWidth(label) + 8;
      }

      this.buffer = Image.createImage(this.boxWidth, this.boxHeight);
      this.bufferGraphics = this.buffer.getGraphics();
      this.bufferGraphics.setFont(Fonts.font);
      // This bubble starts on plain black; drawMotionFrames runs on its buffer only when a paused
      // page is resumed.
      this.bufferGraphics.setColor(0);
      this.bufferGraphics.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
      this.active = false;
      this.charDelay = GameData.config.defaultCharDelay;
      this.textColor = 16777215;
      this.parseText();
      System.gc();
      this.selectedIndex = 0;
      this.target = target;
      // The first update positions the box and tail and sets active, so paint has valid
      // coordinates straight away.
      this.update();
      this.updateColor();
      this.updateCharDelay();
      KeyInput.clear();
   }

   /**
    * Paints the buffer background. With a bubble, each text row up to four gets a pair of
    * effectImage copies: the left one mirrored and shifted 50 pixels past the left edge. Every
    * second row uses ROT180 and MIRROR_ROT180, so rows alternate. Rows are spaced by the image
    * height, not by lineHeight.
    */
   private void drawMotionFrames(Graphics g) {
      if(this.useBubble) {
         if(this.lineCount >= 1) {
            g.drawRegion(this.effectImage, 0, 0, this.effectImage.getWidth(), this.effectImage.getHeight(), 2, -50, 0, 20);
            g.drawRegion(this.effectImage, 0, 0, this.effectImage.getWidth(), this.effectImage.getHeight(), 0, -50 + this.effectImage.getWidth(), 0, 20);
         }

         if(this.lineCount >= 2) {
            g.drawRegion(this.effectImage, 0, 0, this.effectImage.getWidth(), this.effectImage.getHeight(), 3, -50, this.effectImage.getHeight(), 20);
            g.drawRegion(this.effectImage, 0, 0, this.effectImage.getWidth(), this.effectImage.getHeight(), 1, -50 + this.effectImage.getWidth(), this.effectImage.getHeight(), 20);
         }

         if(this.lineCount >= 3) {
            g.drawRegion(this.effectImage, 0, 0, this.effectImage.getWidth(), this.effectImage.getHeight(), 2, -50, this.effectImage.getHeight() << 1, 20);
            g.drawRegion(this.effectImage, 0, 0, this.effectImage.getWidth(), this.effectImage.getHeight(), 0, -50 + this.effectImage.getWidth(), this.effectImage.getHeight() << 1, 20);
         }

         if(this.lineCount >= 4) {
            g.drawRegion(this.effectImage, 0, 0, this.effectImage.getWidth(), this.effectImage.getHeight(), 3, -50, this.effectImage.getHeight() * 3, 20);
            g.drawRegion(this.effectImage, 0, 0, this.effectImage.getWidth(), this.effectImage.getHeight(), 1, -50 + this.effectImage.getWidth(), this.effectImage.getHeight() * 3, 20);
         }

      } else {
         // without a bubble the scene behind the box becomes the text background
         Image sceneImage = Image.createImage(240, 320);
         Graphics sceneGraphics = sceneImage.getGraphics();
         GameView.currentScene.draw(sceneGraphics);
         // The negative offset shifts the scene so the pixels under the text box land at the
         // buffer's origin.
         g.drawImage(sceneImage, -this.boxX, -this.boxY, 20);
      }
   }

   /**
    * Draws the bubble frame, reveals the current character into buffer and copies the buffer out,
    * then draws the choice and soft-key overlays; it changes reveal state as well as drawing.
    */
   private void drawContents(Graphics g) {
      if(this.useBubble) {
         g.setColor(0);
         g.fillRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
         // The frame is a nine-slice of a 24 by 24 bubbleImage: the 8 pixel corners are drawn
         // once, and the edge slices are handed to ImageUtil.drawRegion with the length they must
         // cover.
         g.drawRegion(this.bubbleImage, 0, 0, 8, 8, 0, this.outerX, this.outerY, 20);
         g.drawRegion(this.bubbleImage, 16, 0, 8, 8, 0, this.outerX + this.outerWidth - 8, this.outerY, 20);
         ImageUtil.drawRegion(g, this.bubbleImage, 8, 0, 8, 8, 0, this.outerWidth - 16, 8, this.outerX + 8, this.outerY, 20);
         ImageUtil.drawRegion(g, this.bubbleImage, 0, 8, 8, 8, 0, 8, this.outerHeight - 16, this.outerX, this.outerY + 8, 20);
         ImageUtil.drawRegion(g, this.bubbleImage, 16, 8, 8, 8, 0, 8, this.outerHeight - 16, this.outerX + this.outerWidth - 8, this.outerY + 8, 20);
         ImageUtil.drawRegion(g, this.bubbleImage, 8, 16, 8, 8, 0, this.outerWidth - 16, 8, this.outerX + 8, this.outerY + this.outerHeight - 8, 20);
         g.drawRegion(this.bubbleImage, 0, 16, 8, 8, 0, this.outerX, this.outerY + this.outerHeight - 8, 20);
         g.drawRegion(this.bubbleImage, 16, 16, 8, 8, 0, this.outerX + this.outerWidth - 8, this.outerY + this.outerHeight - 8, 20);
      }

      if(this.active) {
         // While a choice list or soft keys are shown, all the remaining text on the page is
         // revealed at once.
         if(GameState.choiceOpen || GameState.softKeysShown) {
            this.skipping = true;
         }

         if(this.needsRedraw) {
            this.drawMotionFrames(this.bufferGraphics);
            this.needsRedraw = false;
         }

         if(!this.paused) {
            // A frame that is not skipping draws only chars[charIndex]; the same character is
            // redrawn each frame until update advances it. 10 is the newline character, which
            // moves the cursor but is never drawn.
            if(!this.skipping) {
               // draw a black outline around the glyph, then the glyph itself
               if(this.chars[this.charIndex] != 10) {
                  this.bufferGraphics.setColor(0);
                  this.bufferGraphics.drawChar(this.chars[this.charIndex], this.cursorX + 2, this.cursorY, 20);
                  this.bufferGraphics.drawChar(this.chars[this.charIndex], this.cursorX, this.cursorY, 20);
                  this.bufferGraphics.drawChar(this.chars[this.charIndex], this.cursorX + 1, this.cursorY + 1, 20);
                  this.bufferGraphics.drawChar(this.chars[this.charIndex], this.cursorX + 1, this.cursorY - 1, 20);
                  this.bufferGraphics.drawChar(this.chars[this.charIndex], this.cursorX + 2, this.cursorY + 1, 20);
                  this.bufferGraphics.drawChar(this.chars[this.charIndex], this.cursorX, this.cursorY - 1, 20);
                  this.bufferGraphics.drawChar(this.chars[this.charIndex], this.cursorX + 2, this.cursorY - 1, 20);
                  this.bufferGraphics.drawChar(this.chars[this.charIndex], this.cursorX, this.cursorY + 1, 20);
                  this.bufferGraphics.setColor(this.textColor);
                  this.bufferGraphics.drawChar(this.chars[this.charIndex], this.cursorX + 1, this.cursorY, 20);
               }
            } else {
               // The loop draws and advances until advanceCursor sets paused, which happens at the
               // end of a page or at the end of the text.
               while(!this.paused && this.skipping) {
                  if(this.chars[this.charIndex] != 10) {
                     this.bufferGraphics.setColor(0);
                     this.bufferGraphics.drawChar(this.chars[this.charIndex], this.cursorX + 1, this.cursorY, 20);
                     this.bufferGraphics.drawChar(this.chars[this.charIndex], this.cursorX - 1, this.cursorY, 20);
                     this.bufferGraphics.drawChar(this.chars[this.charIndex], this.cursorX, this.cursorY + 1, 20);
                     this.bufferGraphics.drawChar(this.chars[this.charIndex], this.cursorX, this.cursorY - 1, 20);
                     this.bufferGraphics.drawChar(this.chars[this.charIndex], this.cursorX + 1, this.cursorY + 1, 20);
                     this.bufferGraphics.drawChar(this.chars[this.charIndex], this.cursorX - 1, this.cursorY - 1, 20);
                     this.bufferGraphics.drawChar(this.chars[this.charIndex], this.cursorX + 1, this.cursorY - 1, 20);
                     this.bufferGraphics.drawChar(this.chars[this.charIndex], this.cursorX - 1, this.cursorY + 1, 20);
                     this.bufferGraphics.setColor(this.textColor);
                     this.bufferGraphics.drawChar(this.chars[this.charIndex], this.cursorX, this.cursorY, 20);
                  }

                  // Speed and colour are looked up again as charIndex moves, so each character
                  // drawn in the loop uses its own span.
                  this.updateCharDelay();
                  this.advanceCursor();
                  ++this.charIndex;
                  this.updateColor();
               }
            }
         }

         g.drawImage(this.buffer, this.boxX, this.boxY, 20);
      }

      if(GameState.choiceOpen) {
         g.setColor(16777215);
         // The highlight rectangle covers row selectedIndex of the text area.
         g.drawRect(this.boxX - 1, this.boxY - 1 + this.selectedIndex * this.lineHeight, this.boxWidth, this.lineHeight);
      }

      if(GameState.softKeysShown) {
         g.setFont(Fonts.font);
         g.setColor(0);
         // Black tabs sized to each caption sit in the bottom corners; the captions use anchors 36
         // and 40 (bottom-left, bottom-right) at y 318.
         g.fillRect(0, 320 - this.lineHeight - 4, Fonts.font.stringWidth(this.leftChoice) + 8, this.lineHeight + 4);
         g.fillRect(240 - Fonts.font.stringWidth(this.rightChoice) - 8, 320 - this.lineHeight - 4, Fonts.font.stringWidth(this.rightChoice) + 8, this.lineHeight + 4);
         g.setColor(16777215);
         g.drawString(this.leftChoice, 2, 318, 36);
         g.drawString(this.rightChoice, 238, 318, 40);
      }

   }

   /**
    * Ends the dialog: resets the GameState dialog flags, clears the shared portrait, sprite and
    * label, and sets the buffer and images to null.
    */
   private void release() {
      GameState.dialogOpen = false;
      GameState.inputEnabled = true;
      GameState.choiceOpen = false;
      GameState.softKeysShown = false;
      GameState.dialogHidden = false;
      sprite = null;
      portrait = null;
      label = null;
      this.buffer = null;
      this.bufferGraphics = null;
      this.bubbleImage = null;
      this.pointerImage = null;
      this.effectImage = null;
   }

   /**
    * Advances the bubble by one step. It first repositions an actor bubble, then, once active,
    * routes input to the soft keys, the choice list or the text reveal, in that order of priority.
    */
   public final synchronized void update() {
      int anchorX;
      int anchorY;
      if(this.positioned) {
         // The target position becomes screen coordinates by subtracting the camera origin. The
         // box is centred on it and raised 60 pixels plus its height and padding. Example: a
         // target at (120, 200) with boxWidth 160, boxHeight 32 and padding 8 gives left 40 and
         // top 100.
         anchorX = this.target.x - GameState.camera.originX;
         anchorY = this.target.y - GameState.camera.originY;
         int left = anchorX - this.boxWidth / 2;
         int top = anchorY - 60 - this.boxHeight - this.padding;
         this.tailSide = 0;
         // With a portrait the target position is ignored: the portrait stands on the bottom
         // screen edge, and the box sits above it, centred on the portrait's inner edge, with the
         // tail at that edge.
         if(portrait != null) {
            this.portraitY = 320;
            switch(alignment) {
            case 0:
               this.portraitX = 0;
               this.portraitAnchor = 36;
               anchorX = portrait.getWidth();
               left = anchorX - this.boxWidth / 2 - this.padding;
               break;
            case 1:
               this.portraitX = 120;
               this.portraitAnchor = 33;
               anchorX = this.portraitX;
               left = anchorX - this.boxWidth / 2;
               break;
            case 2:
               this.portraitX = 240;
               this.portraitAnchor = 40;
               anchorX = 240 - portrait.getWidth();
               left = anchorX - this.boxWidth / 2 + this.padding;
               this.tailSide = 2;
            }

            anchorY = 320 - portrait.getHeight() - this.pointerImage.getHeight();
            top = anchorY - this.boxHeight - this.padding;
         }

         this.tailX = anchorX;
         // Clamps the box into the screen: at least padding from the left and top edges, right
         // edge plus padding within 240, and bottom plus padding and tail height within 320.
         if(left < this.padding) {
            left = this.padding;
         }

         if(left + this.boxWidth + this.padding > 240) {
            left = 240 - this.boxWidth - this.padding;
         }

         if(top + this.boxHeight + this.padding + this.pointerImage.getHeight() > 320) {
            top = 320 - (this.boxHeight + this.padding + this.pointerImage.getHeight());
         }

         if(top < this.padding) {
            top = this.padding;
         }

         // not enough room above the target: move the box to the top and flip the tail
         if(portrait == null && anchorY < top + this.boxHeight + (this.padding << 1) + 30) {
            // Continuing the example, the threshold is 100 + 32 + 16 + 30 = 178, so a target at y
            // 200 keeps the box where it is. Otherwise the frame top moves to 11 and the tail to y
            // 0, drawn with transform 1.
            top = 11 + this.padding;
            this.tailY = top - 11 - this.padding;
            this.tailSide = 1;
         }

         // The tail is kept within the box's horizontal span.
         if(this.tailX < left) {
            this.tailX = left;
         }

         // When the tail is pushed to the right end, tailSide gains 2, turning 0 into MIRROR and 1
         // into ROT180.
         if(this.tailX > left + this.boxWidth - 8) {
            this.tailX = left + this.boxWidth - 8;
            this.tailSide += 2;
         }

         this.boxX = left;
         this.boxY = top;
         this.labelX = this.boxX;
         this.labelY = this.boxY - this.labelHeight;
         this.outerX = this.boxX - this.padding;
         this.outerY = this.boxY - this.padding;
         this.outerWidth = this.boxWidth + (this.padding << 1);
         this.outerHeight = this.boxHeight + (this.padding << 1);
         // A tail below the box overlaps the frame bottom by 3 pixels; with outerY 92 and
         // outerHeight 48, tailY is 137.
         if(this.tailSide == 0 || this.tailSide == 2) {
            this.tailY = this.outerY + this.outerHeight - 3;
         }
      }

      if(this.active) {
         if(GameState.softKeysShown) {
            // The left soft key returns at once, so if both keys register in the same update, the
            // result is 0.
            if(KeyInput.pressed(32768)) {
               this.selectedIndex = 0;
               this.release();
               return;
            }

            if(KeyInput.pressed(65536)) {
               this.selectedIndex = 1;
               this.release();
            }

         } else if(GameState.choiceOpen) {
            // Confirm in choice mode closes the bubble and sets listener.closed, so this mode
            // needs the constructor that takes a listener.
            if(KeyInput.pressed(49184)) {
               this.release();
               this.listener.closed = true;
            }

            if(KeyInput.pressed(2304)) {
               // The selection moves one row, limited to 0 through lineCount - 1; with 3 lines,
               // pressing down on row 2 stays on row 2.
               this.selectedIndex = this.selectedIndex + 1 == this.lineCount?this.lineCount - 1:this.selectedIndex + 1;
            } else if(KeyInput.pressed(1028)) {
               this.selectedIndex = this.selectedIndex - 1 < 0?0:this.selectedIndex - 1;
            }

         } else {
            if(!this.paused) {
               this.updateCharDelay();
               // A character advances after charDelay updates; with charDelay 3, a new character
               // appears every third update.
               ++this.tickCounter;
               if(this.tickCounter >= this.charDelay) {
                  this.advanceCursor();
                  ++this.charIndex;
                  this.tickCounter = 0;
               }

               this.updateColor();
            }

            if(sprite != null) {
               sprite.animator.advance();
            }

            // In timed mode a paused page resumes on its own when autoAdvanceCounter runs out. A
            // finished bubble closes on that countdown or, unless autoAdvance is set, on the
            // confirm key.
            if(timedMode) {
               if(this.complete) {
                  if(autoAdvance) {
                     if(autoAdvanceCounter-- <= 0) {
                        this.release();
                     }
                  } else if(KeyInput.pressed(49184) || autoAdvanceCounter-- <= 0) {
                     this.release();
                  }
               } else if(this.paused && autoAdvanceCounter-- <= 0) {
                  autoAdvanceCounter = autoAdvanceDelay;
                  this.paused = false;
                  this.needsRedraw = true;
                  this.skipping = false;
               }
            } else if(KeyInput.pressed(49184)) {
               if(this.complete) {
                  this.release();
                  return;
               }

               if(!this.skipping && !this.paused) {
                  this.skipping = true;
               }

               if(this.paused) {
                  this.paused = false;
                  this.needsRedraw = true;
                  this.skipping = false;
               }
            }

         }
      } else {
         // The first call only activates the bubble, so it draws one frame before any reveal or
         // input.
         this.active = true;
      }
   }

   /**
    * Draws a docked bubble: text and overlays first, then portrait, sprite and label tab on top.
    */
   public final void paint(Graphics g) {
      this.drawContents(g);
      if(portrait != null) {
         g.drawImage(portrait, this.portraitX, this.portraitY, this.portraitAnchor);
      }

      if(sprite != null) {
         sprite.paint(g);
      }

      if(label != null) {
         g.setFont(Fonts.font);
         g.setColor(810660);
         // The tab fill is one pixel, and the border two pixels, short of labelWidth and
         // labelHeight.
         g.fillRect(this.labelX, this.labelY, this.labelWidth - 1, this.labelHeight - 1);
         g.setColor(16777215);
         g.drawRect(this.labelX, this.labelY, this.labelWidth - 2, this.labelHeight - 2);
         ImageUtil.drawText(g, label, this.labelX + 4, this.labelY + 2, 20, 16745472, 0);
      }

   }

   /**
    * Draws an actor bubble: adds the tail image at tailX, tailY with transform tailSide, and draws
    * the label with drawString on a black tab. The sprite is not drawn.
    */
   public final void paintPointer(Graphics g) {
      this.drawContents(g);
      if(portrait != null) {
         g.drawImage(portrait, this.portraitX, this.portraitY, this.portraitAnchor);
      }

      g.drawRegion(this.pointerImage, 0, 0, this.pointerImage.getWidth(), this.pointerImage.getHeight(), this.tailSide, this.tailX, this.tailY, 20);
      if(label != null) {
         g.setFont(Fonts.font);
         g.setColor(0);
         g.fillRect(this.labelX, this.labelY, this.labelWidth, this.labelHeight);
         g.setColor(16777215);
         g.drawRect(this.labelX, this.labelY, this.labelWidth - 1, this.labelHeight - 1);
         g.drawString(label, this.labelX + 4, this.labelY + 2, 20);
      }

   }

   /**
    * Moves the cursor past chars[charIndex] and decides on wrapping and paging; the caller
    * increments charIndex afterwards. On the last character it sets complete and paused and
    * returns, so chars[charIndex + 1] below is always in range.
    */
   private void advanceCursor() {
      if(this.charIndex + 1 > 0) {
         this.cursorX += Fonts.font.charWidth(this.chars[this.charIndex]);
         if(this.charIndex + 1 == this.chars.length) {
            this.complete = true;
            this.paused = true;
            return;
         }
      }

      // A line breaks at a newline or when a wide glyph would no longer fit. If the next character
      // is itself a newline, the break is left to it, so a run of newlines breaks the line once.
      if(this.chars[this.charIndex] == 10 || this.cursorX + this.glyphWidth > this.boxWidth) {
         if(this.chars[this.charIndex + 1] == 10) {
            return;
         }

         this.cursorY += this.lineHeight;
         this.cursorX = 0;
         // When the next line would not fit in boxHeight, the cursor goes back to the top and the
         // reveal pauses. The old page stays in buffer until a resume sets needsRedraw. With
         // boxHeight 32 and lineHeight 16 the box holds two lines, so starting a third line
         // pauses.
         if(this.cursorY + this.lineHeight > this.boxHeight) {
            this.cursorY = 0;
            this.paused = true;
         }
      }

   }

   // Expands /X[arg] control codes; C and T record colour and speed changes at the current output position.
   private void parseText() {
      String result = "";

      // Example: "/C[FF0000]Hi/C[FFFFFF]!" yields chars "Hi!" with colorSpans {0, 0xFF0000} and
      // {2, 0xFFFFFF}. Each '/' must be followed by a code letter and "[argument]": index += 2
      // skips the letter and "[", indexOf(93) finds "]", and the loop increment skips it. An
      // unknown letter drops both itself and the '/'.
      for(int index = 0; index < this.text.length(); ++index) {
         char ch;
         switch(ch = this.text.charAt(index)) {
         case '/':
            ++index;
            switch(ch = this.text.charAt(index)) {
            case 'C':
               index += 2;
               String colorArg = this.text.substring(index, index = this.text.indexOf(93, index));
               if(this.colorSpans == null) {
                  this.colorSpans = new int[1][2];
                  this.colorSpans[0][0] = result.length();
                  this.colorSpans[0][1] = Integer.parseInt(colorArg, 16);
               } else {
                  int[][] grownColors = new int[this.colorSpans.length + 1][2];
                  System.arraycopy(this.colorSpans, 0, grownColors, 0, this.colorSpans.length);
                  grownColors[this.colorSpans.length][0] = result.length();
                  grownColors[this.colorSpans.length][1] = Integer.parseInt(colorArg, 16);
                  this.colorSpans = grownColors;
               }
               break;
            case 'E':
               index += 2;
               String itemArg = this.text.substring(index, index = this.text.indexOf(93, index));
               // E and N insert the name of an item or skill table entry, and V inserts the string
               // form of a game variable; these add text but record no span.
               result = new StringBuffer(result).append(GameData.itemTable[Integer.parseInt(itemArg)].name).toString();
               break;
            case 'N':
               index += 2;
               String skillArg = this.text.substring(index, index = this.text.indexOf(93, index));
               result = new StringBuffer(result).append(GameData.skillTable[Integer.parseInt(skillArg)].name).toString();
               break;
            case 'T':
               index += 2;
               String speedArg = this.text.substring(index, index = this.text.indexOf(93, index));
               if(this.speedSpans == null) {
                  this.speedSpans = new int[1][2];
                  this.speedSpans[0][0] = result.length();
                  this.speedSpans[0][1] = Integer.parseInt(speedArg);
               } else {
                  int[][] grownSpeeds = new int[this.speedSpans.length + 1][2];
                  System.arraycopy(this.speedSpans, 0, grownSpeeds, 0, this.speedSpans.length);
                  grownSpeeds[this.speedSpans.length][0] = result.length();
                  grownSpeeds[this.speedSpans.length][1] = Integer.parseInt(speedArg);
                  this.speedSpans = grownSpeeds;
               }
               break;
            case 'V':
               index += 2;
               String variableArg = this.text.substring(index, index = this.text.indexOf(93, index));
               result = new StringBuffer(result).append(GameState.variables[Integer.parseInt(variableArg)]).toString();
            }
            break;
         default:
            result = new StringBuffer(result).append(ch).toString();
         }
      }

      this.chars = result.toCharArray();
   }

   /**
    * Picks the colour of the last span starting at or before charIndex, or white before the first
    * span. With spans at 0 and 2, charIndex 1 gets the first colour and charIndex 5 the second.
    */
   private void updateColor() {
      if(this.colorSpans != null) {
         for(int span = 0; span < this.colorSpans.length; ++span) {
            if(this.charIndex < this.colorSpans[span][0]) {
               if(span == 0) {
                  this.textColor = 16777215;
               } else {
                  this.textColor = this.colorSpans[span - 1][1];
               }
               break;
            }

            if(this.charIndex >= this.colorSpans[span][0] && span == this.colorSpans.length - 1) {
               this.textColor = this.colorSpans[span][1];
               break;
            }
         }
      }

   }

   /**
    * Same lookup as updateColor, but for the delay, falling back to
    * GameData.config.defaultCharDelay before the first span.
    */
   private void updateCharDelay() {
      if(this.speedSpans != null) {
         for(int span = 0; span < this.speedSpans.length; ++span) {
            if(this.charIndex < this.speedSpans[span][0]) {
               if(span == 0) {
                  this.charDelay = GameData.config.defaultCharDelay;
               } else {
                  this.charDelay = this.speedSpans[span - 1][1];
               }
               break;
            }

            if(this.charIndex >= this.speedSpans[span][0] && span == this.speedSpans.length - 1) {
               this.charDelay = this.speedSpans[span][1];
               break;
            }
         }
      }

   }

   /**
    * True once the last character has been passed; no code here resets it.
    */
   public final boolean isComplete() {
      return this.complete;
   }
}
