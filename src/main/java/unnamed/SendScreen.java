/*
 * Runs an SMS send prompt through four states: 0 asks "send" or "cancel", 1 sends, 2 reports
 * success and 3 reports failure, each on its own white 240 by 320 page. update polls KeyInput,
 * moves between the states, sets GameState.result and hands control to nextScreen. resources must
 * be set before state 0 is drawn.
 */
package unnamed;

import cn.com.garrevel.GameCanvas;

import javax.microedition.lcdui.Graphics;

public final class SendScreen implements Screen {
   private int state;
   public static TextResource resources;
   private Screen nextScreen;

   public SendScreen(Screen nextScreen) {
      this.nextScreen = nextScreen;
   }

   public final void draw(Graphics g) {
      switch(this.state) {
      case 0:
         g.setColor(16777215);
         g.fillRect(0, 0, 240, 320);
         g.setColor(0);
         g.drawString(resources.text, 120, 160, 17);
         TipPanel.drawFooterButtons(g, "发送", "取消", 0);
         break;
      case 1:
         g.setColor(16777215);
         g.fillRect(0, 0, 240, 320);
         g.setColor(0);
         g.drawString("正在发送中……", 120, 160, 17);
         break;
      case 2:
         g.setColor(16777215);
         g.fillRect(0, 0, 240, 320);
         g.setColor(0);
         g.drawString("发送成功", 120, 145, 17);
         g.drawString("任意键继续", 120, 175, 17);
         break;
      case 3:
         g.setColor(16777215);
         g.fillRect(0, 0, 240, 320);
         g.setColor(0);
         g.drawString("发送失败", 120, 145, 17);
         g.drawString("任意键继续", 120, 175, 17);
      }

   }

   public final void update() {
      switch(this.state) {
      case 0:
         // Mask 49184 confirms the send and 65536 cancels, which sets result 1.
         if(KeyInput.pressed(49184)) {
            this.state = 1;
            KeyInput.clear();
         }

         if(KeyInput.pressed(65536)) {
            GameState.result = 1;
            GameCanvas.currentScreen = this.nextScreen;
            KeyInput.clear();
         }
         break;
      case 1:
         // The send runs inside update, and its boolean picks the success or failure page.
         this.setStage(SmsSender.send() ? 2 : 3);
         break;
      case 2:
         // Any latched key leaves, with result 0 after success and 1 after failure.
         if(KeyInput.keyLatch != 0) {
            GameState.result = 0;
            GameCanvas.currentScreen = this.nextScreen;
            KeyInput.clear();
         }
         break;
      case 3:
         if(KeyInput.keyLatch != 0) {
            GameState.result = 1;
            GameCanvas.currentScreen = this.nextScreen;
            KeyInput.clear();
         }
      }

   }

   public final void setStage(int stage) {
      this.state = stage;
   }

   /**
    * Input is polled in update, so key events are ignored here.
    */
   public final void onKey(byte key) {
   }

   public final void enter() {
   }
}
