/*
 * Overlays a one-item shop on the screen that opened it, redrawing that screen as background each
 * frame and restoring it on leaving. While a game dialog is open, update only runs the dialog;
 * otherwise it handles row movement, leaving and buying, where a purchase swaps the hero's sprite
 * through buyItem, stores buyCount in an event flag and deducts the price.
 */
package unnamed;

import cn.com.garrevel.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen implements Screen {
   /**
    * Set by the constructor and cleared on each path back to the parent screen.
    */
   public static boolean isActive;
   private Screen parentScreen;
   private String[] itemNames = new String[]{"\u706b\u72d0\u9713\u88f3"};
   private String[] itemPrices = new String[]{"8000"};
   private Image backImage;
   private int buyCount = 3;
   private int price = 8000;
   private int panelX;
   private int panelY;
   private int rowSpacing = 30;
   private int textX;
   private int textY;
   private int selectedRow;
   private Gfx panel = new Gfx();
   private boolean showNoMoney;

   public ShopScreen(Screen parent) {
      this.selectedRow = 0;
      isActive = true;
      this.backImage = ImageUtil.loadImage("/gamemenu/back.png");
      this.panelX = 120;
      this.panelY = 160;
      // Shift binds looser than minus, so this is the left edge of the centred back image plus 60:
      // a 200-pixel-wide image gives (240-200)>>1 + 60 = 80.
      this.textX = (240 - this.backImage.getWidth() >> 1) + 60;
      this.textY = (320 - this.backImage.getHeight() >> 1) + 60;
      this.parentScreen = parent;
   }

   public final void update() {
      if(GameState.soundOn) {
         GameState.audio.startPlayback(GameState.audio.volume);
      } else {
         GameState.audio.stopPlayback();
      }

      if(GameState.dialogOpen) {
         GameState.dialog.update();
      } else {
         // The notice swallows input: only its dismiss keys act, and returning keeps the same
         // press from also buying or leaving.
         if(this.showNoMoney) {
            if(KeyInput.pressed(49184) || KeyInput.pressed(65536)) {
               this.showNoMoney = false;
            }

            return;
         }

         if(KeyInput.pressed(1028)) {
            // Adding length - 1 instead of subtracting 1 keeps the modulo non-negative; with one
            // item the row stays 0.
            this.selectedRow = (this.selectedRow + this.itemNames.length - 1) % this.itemNames.length;
         }

         if(KeyInput.pressed(2304)) {
            this.selectedRow = (this.selectedRow + 1) % this.itemNames.length;
         }

         if(KeyInput.pressed(65536)) {
            isActive = false;
            GameCanvas.currentScreen = this.parentScreen;
         }

         if(KeyInput.pressed(49184)) {
            switch(this.selectedRow) {
            case 0:
               if(GameState.gold >= this.price) {
                  buyItem(232);
                  GameState.eventFlags[8] = this.buyCount;
                  GameState.gold -= this.price;
                  isActive = false;
                  GameCanvas.currentScreen = this.parentScreen;
               } else {
                  this.showNoMoney = true;
               }
            default:
            }
         }
      }
   }

   public final void draw(Graphics g) {
      g.setFont(Fonts.font);
      this.parentScreen.draw(g);
      // Anchor 3 is HCENTER|VCENTER, so the panel is centred on (120,160).
      g.drawImage(this.backImage, this.panelX, this.panelY, 3);
      ImageUtil.drawText(g, "\u8d2d\u4e70", 0, 320, 36, 16777215, 0);
      ImageUtil.drawText(g, "\u8fd4\u56de", 240, 320, 40, 16777215, 0);
      ImageUtil.drawText(g, "\u9053\u5177\u5546\u5e97", this.panelX, this.textY - 40, 17, 63231, 0);
      // Highlight moves 30 pixels per row, matching rowSpacing.
      CharacterMenu.drawBox(g, 40, this.textY - 5 + this.selectedRow * 30, 160, 30);

      int i;
      for(i = 0; i < this.itemNames.length; ++i) {
         ImageUtil.drawText(g, this.itemNames[i], this.textX, this.textY + this.rowSpacing * i, 17, 16777215, 0);
      }

      for(i = 0; i < this.itemPrices.length; ++i) {
         ImageUtil.drawText(g, this.itemPrices[i], this.textX + this.backImage.getWidth() / 2, this.textY + this.rowSpacing * i, 17, 16777215, 0);
      }

      if(this.showNoMoney) {
         Gfx.drawPanel(g, 70, 145, 100, 30);
         g.setColor(0);
         g.drawString("\u91d1\u94b1\u4e0d\u8db3!", 120, 150, 17);
      }
   }

   public final void setStage(int stage) {
   }

   public final void onKey(byte key) {
   }

   public final void enter() {
   }

   /**
    * Sets player 0's sprite id and, when it is non-negative, rebuilds the hero sprite at the
    * hero's position. For dir 1 or 3, bit 0 of animDir becomes dir>>1 and upper bits stay; for dir
    * 0 or 2, bit 0 stays and the rest becomes (dir>>1)<<1, so animDir 3 with dir 2 gives 3. The
    * animation index puts moving above two bits: moving 1, animDir 2 gives 6.
    */
   public static void buyItem(int itemId) {
      GameState.playerStates[0].spriteId = itemId;
      if(GameState.playerStates[0].spriteId >= 0) {
         GameState.hero.sprite = new Sprite(GameData.spriteData[GameState.playerStates[0].spriteId]);
         if(GameState.hero.dir == 1) {
            GameState.hero.animDir = GameState.hero.animDir >> 1 << 1 | GameState.hero.dir >> 1;
         }

         if(GameState.hero.dir == 3) {
            GameState.hero.animDir = GameState.hero.animDir >> 1 << 1 | GameState.hero.dir >> 1;
         }

         if(GameState.hero.dir == 2) {
            GameState.hero.animDir = GameState.hero.animDir & 1 | GameState.hero.dir >> 1 << 1;
         }

         if(GameState.hero.dir == 0) {
            GameState.hero.animDir = GameState.hero.animDir & 1 | GameState.hero.dir >> 1 << 1;
         }

         GameState.hero.sprite.setAnimation(GameState.hero.moving << 2 | GameState.hero.animDir);
         GameState.hero.sprite.moveTo(GameState.hero.x, GameState.hero.y);
      }

   }
}
