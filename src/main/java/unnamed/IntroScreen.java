/*
 * Plays a two-page scrolling story, each page with its own picture, then opens a Loader for a new
 * GameView. update moves a scroll offset one step per call, and draw re-wraps the current page at
 * y 200 minus that offset, so update's page-end test uses the lines that draw last wrapped. A key
 * press skips straight to the game.
 */
package unnamed;

import cn.com.garrevel.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen implements Screen {
   /**
    * Indexed by page; filled by enter and set to null on leaving.
    */
   private Image[] cgImages;
   private TextWrapper storyText;
   // 开场故事，分两页滚动显示
   private static final String[] storyPages = new String[]{"\u4e09\u5343\u5e74\u524d\uff0c\u9b54\u754c\u5c0a\u8005-\u5929\u9b54\u5e7d\u9b3c\u6765\u5230\u4eba\u95f4\uff0c\u5d07\u5c1a\u6df7\u4e71\u3001\u4ec7\u6068\u4e0e\u6740\u622e\u7684\u4ed6\uff0c\u5728\u4eba\u95f4\u6311\u8d77\u4e86\u4e00\u573a\u8840\u96e8\u8165\u98ce\uff0c\u4e5d\u5927\u95e8\u6d3e\u638c\u95e8\u6d3e\u51fa\u95e8\u4e0b\u4e94\u5341\u540d\u7cbe\u82f1\u5f1f\u5b50\uff0c\u6700\u7ec8\u5c06\u5929\u9b54\u5e7d\u9b3c\u5c01\u5370\u5728\u542c\u96e8\u8f69\u540e\u5c71\u7684\u6d1e\u7a74\u4e4b\u4e2d\uff0c\u800c\u4ee3\u4ef7\u662f\u53ea\u6709\u4e09\u4e2a\u4eba\u6d3b\u4e86\u4e0b\u6765\u3002\u4e3a\u4e86\u4e0d\u8ba9\u5929\u9b54\u5e7d\u9b3c\u518d\u6b21\u51fa\u4e16\uff0c\u8fd9\u4e09\u4e2a\u4eba\u628a\u5929\u9b54\u5e7d\u9b3c\u7684\u9b54\u529b\u5206\u5b58\u5728\u5929\u9b54\u5251\u548c\u5929\u9b54\u955c\u4e4b\u4e2d\u3002\u5c31\u8fd9\u6837\u8fc7\u53bb\u4e86\u4e09\u5343\u5e74\u2026\u2026", "\u4e00\u5929\uff0c\u4e00\u4e2a\u795e\u79d8\u7684\u7537\u5b50\u6765\u5230\u4e86\u5929\u9b54\u5e7d\u9b3c\u7684\u5c01\u5370\u5904\u3002\u6545\u4e8b\u5c31\u8fd9\u6837\u5f00\u59cb\u4e86\u2026\u2026"};
   private static byte storyStage;
   private int scrollOffset = 0;

   public IntroScreen() {
      this.enter();
      this.storyText = new TextWrapper(180, 820);
      storyStage = 0;
   }

   public final void draw(Graphics g) {
      g.setFont(Fonts.font);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      switch(storyStage) {
      case 0:
         this.storyText.wrap(storyPages[0]);
         // Text rises one pixel per update from the bottom of the picture area.
         this.storyText.draw(g, 30, 200 - this.scrollOffset, 16777215);
         g.drawImage(this.cgImages[0], 0, 50, 20);
         break;
      case 1:
         this.storyText.wrap(storyPages[1]);
         this.storyText.draw(g, 30, 200 - this.scrollOffset, 16777215);
         g.drawImage(this.cgImages[1], 0, 50, 20);
      }

      // Masks text above y 50 and below y 200 so it shows only in that band; the skip label is
      // drawn after so it stays visible.
      g.setColor(0);
      g.fillRect(0, 0, 240, 50);
      g.fillRect(0, 200, 240, 120);
      ImageUtil.drawText(g, "\u8df3\u8fc7", 235, 315, 40, 0, 16777215);
   }

   public final void update() {
      if(GameState.soundOn) {
         GameState.audio.startPlayback(GameState.audio.volume);
      } else {
         GameState.audio.stopPlayback();
      }

      if(KeyInput.pressed(65536)) {
         this.cgImages = null;
         // Drops the pictures before leaving so they are not held while the game loads.
         GameCanvas.currentScreen = new Loader(new GameView(true, false));
      }

      // A page ends when the offset passes the wrapped height plus 60: with 10 lines of height 16
      // the limit is 220, so the 222nd update, seeing offset 221, switches.
      int limit = this.storyText.lines.length * Fonts.font.getHeight() + 60;
      if(this.scrollOffset > limit && storyStage == 0) {
         this.scrollOffset = 0;
         storyStage = 1;
      } else if(this.scrollOffset > limit && storyStage == 1) {
         this.scrollOffset = 0;
         this.cgImages = null;
         GameCanvas.currentScreen = new Loader(new GameView(true, false));
      } else {
         ++this.scrollOffset;
      }
   }

   public final void setStage(int stage) {
   }

   public final void onKey(byte key) {
   }

   public final void enter() {
      this.cgImages = new Image[2];

      for(int i = 0; i < this.cgImages.length; ++i) {
         // Paths /CG/cg0.png and /CG/cg1.png follow the page numbers.
         this.cgImages[i] = ImageUtil.loadImage("/CG/cg" + i + ".png");
      }

   }
}
