/*
 * Runs a shop screen with two tabs: tab 0 lists the goods in stockTable for buying, and tab 1
 * lists the player's owned items and equipment for selling at percent of their base price. enter
 * loads images and fills both lists, so it must run after stockTable is set; update then reads
 * keys each frame and draw paints the result. Each list is a ScrollMenu whose rows stay parallel
 * to an ItemQueue of ItemEntry values, so the list cursor indexes the queue directly. Choosing an
 * entry opens a count panel (mode 1 to buy, mode 2 to sell), and confirming calls trade, rebuilds
 * the sell side and repaints the off-screen buffer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopCanvas
  implements Screen {

  /**
   * Set true by enter and false when the shop is left.
   */
  public static boolean shopOpen;
  /**
   * Must be assigned before enter: its percent scales sell prices, and its kinds, indices and
   * prices arrays, read up to the length of prices, define the buy tab.
   */
  public static ShopStock stockTable;
  /**
   * Buy-tab rows (tab 0), built once in enter from stockTable, with prices drawn in digitsA.
   */
  private ScrollMenu bagList;
  /**
   * Sell-tab rows (tab 1), replaced with a new object by buildLists after each trade.
   */
  private ScrollMenu shopList;
  /**
   * Points at whichever list tab selects. Only paintBuffer and enter re-point it, so any code that
   * changes tab or rebuilds the lists must call paintBuffer before using it.
   */
  private ScrollMenu activeList;
    private int[] bagOrder;
    private int[] bagWidths;
    private int[] bagHeights;
    private int[] shopOrder;
    private int[] shopWidths;
    private int[] shopHeights;
  /**
   * Holds one entry per shopList row, in the same order, priced with percent applied.
   */
  private ItemQueue sellItems;
  /**
   * Holds one entry per stockTable row, at the stockTable price.
   */
  private ItemQueue buyItems;
  private ItemQueue currentItems;
  /**
   * 0 shows the buy tab, 1 the sell tab.
   */
  private int tab;
  private Image digitsA;
  private Image digitsB;
  private Image buyImage;
  private Image sellImage;
  /**
   * A 160 by 126 off-screen image holding the panel and the active list; only paintBuffer redraws
   * it, not every frame.
   */
  private Image canvasBuffer;
  private Graphics canvasGraphics;
  private Gfx panel;
  private String message = "";
  private Image goldFont;
  /**
   * Drops by 2 each running frame; draw wraps it back to 0 once a long message has fully scrolled
   * past.
   */
  private int scrollOffset;


  /**
   * 0 is browsing the list, 1 is choosing how many to buy, 2 is choosing how many to sell.
   */
  private int mode;
  /**
   * Sell count, kept between 0 and the number owned.
   */
  private int quantity;
  /**
   * Buy count; it only rises while one more unit still fits in the gold held.
   */
  private int buyCount;
  private int totalPrice;
  private Screen parent;
  private AnimatedImage scrollBars;
  /**
   * Bounces between 0 and 3 to nudge the count panel's arrows.
   */
  private int scrollStep;
  private boolean scrollDown;
  /**
   * Sell price as a percent of base price, copied from stockTable in enter.
   */
  private int percent;

  /**
   * Only sets the layout arrays and the screen to return to; images and lists wait for enter.
   */
  public ShopCanvas(Screen parent) {
	  bagOrder =new int[]{ 1, 0, 2 };
	    bagWidths =new int[]{ 20, 80, 20 };
	    bagHeights =new int[]{ 20, 20, 20 };
	    shopOrder =new int[]{ 1, 0, 2 };
	    shopWidths= new int[]{ 20, 80, 20 };
	    shopHeights =new int[]{ 20, 20, 20 };
    this.parent   = parent;
    this.mode     = 0;
  }

  /**
   * Rebuilds the sell side from scratch, skipping anything not owned or with no base price, so an
   * entry is listed only if it can be sold. The sale price uses integer division: base 15 at
   * percent 50 gives 750 / 100 = 7. Because new objects replace sellItems and shopList, activeList
   * may still hold the old list until paintBuffer runs.
   */
  private void buildLists() {
    this.sellItems = new ItemQueue();
    this.shopList  = new ScrollMenu(150, 120, 24, this.shopOrder, this.shopWidths, this.shopHeights);
    int i = 0;
    for (; i < GameState.itemCounts.length; ++i) {
		if ((GameState.itemCounts[i] <= 0) || (GameData.itemTable[i].price <= 0))
			continue;
		int price = GameData.itemTable[i].price * this.percent / 100;
		this.sellItems.add(new ItemEntry((byte) 0, i, price));
		// Adding the queue entry and the row in the same pass keeps the queue index equal to the
		// list index.
		SlotArray row = new SlotArray(this.shopList.itemCount);
		row.set(0, ImageLoader.loadIcon(4,
				GameData.itemTable[i].iconIndex));
		row.set(1, GameData.itemTable[i].name);
		row
				.setWithImage(2, new Integer(GameState.itemCounts[i]),
						this.digitsB);
		this.shopList.addItem(row);
	    }
	i = 0;
	// Equipment rows follow the item rows, so on the sell tab the cursor passes every item before
	// any equipment.
	for (; i < GameState.equipCounts.length; ++i) {
		if ((GameState.equipCounts[i] <= 0)
				|| (GameData.equipTable[i].price <= 0))
			continue;
		int price = GameData.equipTable[i].price * this.percent / 100;
		this.sellItems.add(new ItemEntry((byte) 1, i, price));
		SlotArray row = new SlotArray(this.shopList.itemCount);
		row.set(0, ImageLoader.loadIcon(4,
				GameData.equipTable[i].iconIndex));
		row.set(1, GameData.equipTable[i].name);
		row
				.setWithImage(2, new Integer(GameState.equipCounts[i]),
						this.digitsB);
		this.shopList.addItem(row);
    }
  }

  /**
   * Buys when buying is true, otherwise sells. total is the gold for the trade. The count comes
   * from buyCount or quantity, not from the arguments.
   */
  private void trade(int kind, int index, int total, boolean buying) {
    // A purchase that needs more gold than is held shows a bubble and changes nothing.
    if (buying && (GameState.gold < total)) { GameState.dialogOpen = true; GameState.dialog = new TextBubble("你没有足够的金钱"); return; }

    // Gold moves before the count does. A count of 0 still passes through and shows the success
    // bubble with X0.
    GameState.gold += buying ? -total : total;
    switch (kind) {
    case 0:  GameState.itemCounts[index] +=  (buying ? this.buyCount : -this.quantity); break;
    case 1:  GameState.equipCounts[index] +=  (buying ? this.buyCount : -this.quantity); break;
    default:
    }

    GameState.dialogOpen = true;
    String name = kind == 0 ? GameData.itemTable[index].name :
      GameData.equipTable[index].name;

    GameState.dialog = new TextBubble(new StringBuffer().append("你").append(buying ? "购买" : "卖出").append("了/C[FFFFFF]")
      .append(name).append("X").append(buying ? this.buyCount : this.quantity).toString());
  }

  /**
   * Runs once per frame. In state 0 it matches playback to soundOn, lets an open dialog take all
   * input, steps the marquee and arrow animation, then handles the keys for the current mode;
   * state 1 is the pause state.
   */
  public final void update() {
    switch (this.state) {
    case 0:
        if (GameState.soundOn) {
            GameState.audio.startPlayback(GameState.audio.volume);
      } else {
            GameState.audio.stopPlayback();
      }
      // While dialogOpen is true only the bubble updates; shop keys and animations wait.
      if (GameState.dialogOpen) {
        GameState.dialog.update();
        return;
      }
        // Tracing the step from 0 gives 1, 2, 3, then a frame that only flips to down, then 2, 1,
        // 0, then a frame that flips back, so one cycle lasts 8 frames.
        this.scrollOffset -= 2;
        if (!this.scrollDown)
        {
            if (this.scrollStep < 3)
            {
                 this.scrollStep += 1;
            }
            else
            {
              this.scrollDown  =   true;
            }
        }
        else if (this.scrollStep > 0)
        {
                 this.scrollStep -= 1;
        }
        else
        {
              this.scrollDown  =   false;
        }
      switch (this.mode) {
      case 0:
          // Leaving clears the shop background and, if a fight is running, reopens its command
          // menu before handing control back to parent.
          if (KeyInput.pressed(65536)) {
              GameState.openShop = false;
              ShopStock.image = null;
              if (FightScreen.fightRunning) {
                FightScreen.commandMenu.open();
                FightScreen.commandMenu.waiting = true;
              }
              shopOpen = false;
              cn.com.garrevel.GameCanvas.currentScreen = this.parent;
              return;
          }
          if  (KeyInput.pressed(4112)) {
        	  this.tab = 0;
		    // resetCursor acts on the list shown before the switch; paintBuffer then points
		    // activeList and currentItems at the tab's own pair, and the message shows the
		    // selected entry's description.
		    this.activeList.resetCursor();
		    paintBuffer(this.canvasGraphics);
		    if (this.currentItems.size() <= 0) {
		      this.message = "无道具"; return; }
		    ItemEntry entry = (ItemEntry)this.currentItems.get(this.activeList.cursor);
		    this.message = getItemDescription(entry.index,
		      entry.kind); }
          // Same sequence for tab 1; an empty sell side shows the no-items message.
          if  (KeyInput.pressed(8256)) {
    	        this.tab = 1;
    		    this.activeList.resetCursor();
    		    paintBuffer(this.canvasGraphics);
    		    if (this.currentItems.size() <= 0) {
    		      this.message = "无道具"; return; }
    		    ItemEntry entry = (ItemEntry)this.currentItems.get(this.activeList.cursor);
    		    this.message = getItemDescription(entry.index,
    		      entry.kind); }
        // On the buy tab the first unit must be affordable before the count panel opens. Tab 0
        // leads to mode 1 and tab 1 to mode 2.
        if (KeyInput.pressed(49184) && this.currentItems.size() > 0) {
          if (this.tab == 0) {
		    ItemEntry entry = (ItemEntry)this.currentItems.get(this.activeList.cursor);
		    if (GameState.gold < entry.price) {
		      GameState.dialogOpen = true;
		      GameState.dialog = new TextBubble("你没有足够的金钱");
		      return;
		     }
          }
            this.setStage(this.tab == 0 ? 1 : 2);
        }

        // paintBuffer runs before the empty check, so the buffer still redraws when nothing is
        // listed.
        if (KeyInput.pressed(1028)) {
            paintBuffer(this.canvasGraphics);
            if (this.currentItems.size() <= 0) break;
            this.activeList.moveUp();
          ItemEntry entry = (ItemEntry)this.currentItems.get(this.activeList.cursor);
          this.message = getItemDescription(entry.index,
            entry.kind);
            paintBuffer(this.canvasGraphics);
        }

        if ((KeyInput.pressed(2304)) &&
          (this.currentItems.size() > 0)) {
        	this.activeList.moveDown();
          ItemEntry entry = (ItemEntry)this.currentItems.get(this.activeList.cursor);
          this.message = getItemDescription(entry.index,
            entry.kind);
            paintBuffer(this.canvasGraphics);
          break;
        }
        break;
      // Buy count panel. The affordability test reads stockTable.prices, which matches the entry
      // price because buyItems was filled from that array in the same order. For example, a price
      // of 30 with 100 gold allows counts 1, 2 and 3, while 4 would cost 120 and is refused.
      case 1:
        if ((KeyInput.pressed(1028)) &&
          (stockTable.prices[this.activeList.cursor] * (this.buyCount + 1) <= GameState.gold)) {
        		  this.buyCount += 1;
            this.totalPrice =
              ((ItemEntry)this.currentItems.get(this.activeList
              .cursor)).price *
              this.buyCount;
        }
        // The count may drop to 0, in which case the trade moves no gold or goods.
        if ((KeyInput.pressed(2304)) &&
          (this.buyCount > 0)) {
        	this.buyCount -= 1;
          this.totalPrice =
            ((ItemEntry)this.currentItems.get(this.activeList
            .cursor)).price *
            this.buyCount;
        }if (KeyInput.pressed(65536)) {
            this.mode = 0;
        }
        // Confirm trades entry.price times buyCount, then rebuilds the sell side so its counts
        // reflect the purchase. It repaints afterwards to re-point activeList at the new list.
        if (KeyInput.pressed(49184)) {
        	 paintBuffer(this.canvasGraphics);
            if (this.currentItems.size() <= 0) { this.message = "无道具"; return; }
          ItemEntry entry = (ItemEntry)this.currentItems.get(this.activeList.cursor);
          trade(entry.kind, entry.index, entry.price * this.buyCount,
            this.tab == 0);
          buildLists();
          paintBuffer(this.canvasGraphics);
          this.mode = 0;
        }
        break;
      // Sell count panel. It tests held rather than pressed, so keeping a key down keeps changing
      // the count. The count stops at the number owned: with 5 owned it ranges from 0 to 5.
      case 2:
    	  if (KeyInput.held(1028)) {

            ItemEntry entry = (ItemEntry)this.currentItems.get(this.activeList.cursor);
          int owned = entry.kind == 1 ? GameState.equipCounts[entry.index] : GameState.itemCounts[entry.index];
          if (this.quantity < owned)
            this.quantity += 1;
          this.totalPrice = entry.price * this.quantity;
        }

        if ((KeyInput.held(2304)) && (this.quantity > 0)) {
          this.quantity -= 1;
          this.totalPrice =
            ((ItemEntry)this.currentItems.get(this.activeList
            .cursor)).price *
            this.quantity;
        }

        if (KeyInput.pressed(65536)) {
            this.mode = 0;
        }

        // Confirm here checks mask 32768 rather than the 49184 used elsewhere. It then does the
        // same trade, rebuild and repaint as mode 1, selling because tab is 1.
        if (KeyInput.pressed(32768)) {
        	paintBuffer(this.canvasGraphics);
            if (this.currentItems.size() <= 0) { this.message = "无道具"; return; }
          ItemEntry entry = (ItemEntry)this.currentItems.get(this.activeList.cursor);
          trade(entry.kind, entry.index, entry.price * this.quantity,
            this.tab == 0);
          buildLists();
          paintBuffer(this.canvasGraphics);
          this.mode = 0;
        }
      }
      return;
    // Pause state: audio stops, any latched key returns to state 0, and clearing input every frame
    // keeps that key from also acting in the shop.
    case 1:
      GameState.audio.stopPlayback();

      if (0 != KeyInput.keyLatch) {
        this.state = 0;
      }
      KeyInput.clear();
    }
  }

  /**
   * Unknown kinds give an empty string.
   */
  private static String getItemDescription(int index, byte kind)
  {
    switch (kind)
    {
      case 0:   return GameData.itemTable[index].description;
    case 1:
    	return GameData.equipTable[index].description;
        default:   return "";
    }
  }

  /**
   * Paints in layers: background, gold bar, bottom message strip, tabs and list buffer, the
   * message, any dialog, and last the count panel for modes 1 and 2, so that panel is drawn over a
   * bubble.
   */
  public final void draw(Graphics g)
  {
    g.setFont(Fonts.font);

    switch (this.state)
    {
    // Paused: a black screen with two centred lines (anchor 17 is HCENTER|TOP).
    case 1:
	      g.setColor(0);
    	g.fillRect(0, 0, 240, 320);

    	g.setColor(16711680);
    	g.drawString("游戏暂停", 120, 145, 17);

    	g.drawString("按任意键继续", 120, 175, 17);
      break;
    case 0:
    	g.drawImage(ShopStock.image, 0, 0, 20);

    	    g.setColor(6103808);
    	    g.fillRect(120, 0, 120, 20);

    	    Gfx.drawPanel(g, -5, 295, 250, 25);

    	    // Shift binds looser than minus, so this is (240 - width) / 2. With the 160 by 126
    	    // buffer, x is 40 and y is 97.
    	    int x = 240 - this.canvasBuffer.getWidth() >> 1;
    	    int y = 320 - this.canvasBuffer.getHeight() >> 1;
    	      // The unselected tab image is drawn first, 3 px down, and is partly covered by the
    	      // buffer; the selected one is drawn after the buffer, 1 px down, so it sits on top.
    	      // Buy is anchored bottom-left at the buffer's left edge (36), sell bottom-right at
    	      // its right edge (40).
    	      if (this.tab == 1) {
    	        g.drawImage(this.buyImage, x, y + 3, 36);
    	      }
    	      else{
    	        g.drawImage(this.sellImage, x + 160, y + 3, 40);
    	      }

    	    g.drawImage(this.canvasBuffer, x, y, 20);

    	    if (this.tab == 0) {
    	      g.drawImage(this.buyImage, x, y + 1, 36);
    	    } else {
    	      g.drawImage(this.sellImage, x + 160, y + 1, 40);
    	    }

    	    g.setColor(16777215);

    	    g.drawImage(this.goldFont, 124, 6, 20);

    	    // Gold is right-aligned to x 236 with its bottom at y 18 (anchor 40 is BOTTOM|RIGHT).
    	    g.drawString(String.valueOf(GameState.gold), 236, 18, 40);

    	    // the message scrolls horizontally when it is wider than the screen
    	    String s = this.message;
    	    int width = Fonts.font.charsWidth(s.toCharArray(), 0, s.length());
    	    // A message no wider than the 240 px screen stays still at x 4.
    	    if (width <= 240) {
    	      g.setColor(0);

    	      g.drawString(s, 4, 300, 20);
    	    }
    	    else {
    	      // Two copies drawn width + 20 apart give a seamless loop. For width = 300 the offset wraps
    	      // after passing -320, which is 160 frames.
    	      if (-this.scrollOffset > width + 20) {
    	    	  this.scrollOffset  =   0;
    	      }
    	      g.setColor(0);

    	      g.drawString(s, 4 + this.scrollOffset, 300, 20);

    	      g.drawString(s,
    	        4 + this.scrollOffset + width + 20,
    	        300,
    	        20);
    	    }

    	      // The bubble is drawn after the message strip but before the count panel.
    	      if (GameState.dialogOpen) {
    	      GameState.dialog.paint(g);
    	      }

            ItemEntry entry;
            switch (this.mode) {
            case 1:
                // Both panels show the count, the gold it costs or earns and how many are carried.
                // Numbers are right-aligned at x 198, and arrow frames 0 and 1 are pushed apart by
                // scrollStep.
                Gfx.drawPanel(g, 32, 110, 176, 100);
                g.setColor(1118481);
                g.drawString("购买数量:", 42, 135, 36);
                g.drawString("花费金钱:", 42, 160, 36);
                g.drawString("携带数量:", 42, 185, 36);
                TipPanel.drawDialogButtons(g, "确定", "取消", 1118481, 34,
                        210, 206, 210,
                        36, 40);
                ImageUtil.drawNumber(g,this.digitsA,
                        this.buyCount,
                        198, 130, 40, 0);
                ImageUtil.drawNumber(g, this.digitsA,
                        this.totalPrice,
                        198, 155, 40, 0);
                // The carried count reads equipCounts for kind 1 and itemCounts for any other
                // kind.
                entry = (ItemEntry)this.currentItems.get(this.activeList.cursor);
                ImageUtil.drawNumber(g, this.digitsA,
                        entry.kind == 1 ? GameState.equipCounts[entry.index] : GameState.itemCounts[entry.index],
                        198, 180, 40, 0);
                this.scrollBars.drawFrame(0, g, 188, 115 - this.scrollStep,
                        false);
                this.scrollBars.drawFrame(1, g, 188, 135 + this.scrollStep,
                        false);
                break;
            case 2:
                Gfx.drawPanel(g, 32, 110, 176, 100);
                g.setColor(1118481);
                g.drawString("出售数量:", 42, 135, 36);
                g.drawString("获得金钱:", 42, 160, 36);
                g.drawString("携带数量:", 42, 185, 36);
                TipPanel.drawDialogButtons(g, "确定", "取消", 1118481, 34,
                        210, 206, 210,
                        36, 40);
                ImageUtil.drawNumber(g, this.digitsA,
                        this.quantity,
                        198, 130, 40, 0);
                ImageUtil.drawNumber(g, this.digitsA,
                        this.totalPrice,
                        198, 155, 40, 0);
                entry = (ItemEntry)this.currentItems.get(this.activeList.cursor);
                ImageUtil.drawNumber(g, this.digitsA,
                        entry.kind == 1 ? GameState.equipCounts[entry.index] : GameState.itemCounts[entry.index],
                        198, 180, 40, 0);
                this.scrollBars.drawFrame(0, g, 188, 115 - this.scrollStep,
                        false);
                this.scrollBars.drawFrame(1, g, 188, 135 + this.scrollStep,
                        false);

            }
      break;
    }
  }

  /**
   * Besides painting, this is where currentItems and activeList are set to the pair for tab. A
   * panel covering the whole buffer is drawn before the list rows.
   */
  private void paintBuffer(Graphics g) {
    this.currentItems = (this.tab == 0 ? this.buyItems : this.sellItems);
    this.activeList   = (this.tab == 0 ? this.bagList : this.shopList);
    g.setFont(Fonts.font);
    Gfx.drawPanel(g, 0, 0, this.canvasBuffer.getWidth(),
      this.canvasBuffer.getHeight());
    this.activeList.paint(g, 3, 3);
  }

  /**
   * Counts start at 1, so the panel opens showing the cost of one unit; the buy tab has already
   * checked that one unit is affordable. Modes other than 1 or 2 only set mode.
   */
  public final void setStage(int stage) {
    this.mode = stage;
    switch (this.mode) {
    case 0: break;
    case 1:
      this.message   = "上下方向键增减数量";
      this.buyCount   = 1;
      this.totalPrice  =
        ((ItemEntry)this.currentItems.get(this.activeList.cursor)).price *
        this.buyCount;
      break;
    case 2:
      this.message = "上下方向键增减数量";
      this.quantity   =   1;
      this.totalPrice  =
        ((ItemEntry)this.currentItems.get(this.activeList.cursor)).price *
        this.quantity;
    }
  }

  /**
   * 0 runs the shop and 1 shows the pause screen. Any other value makes update do nothing and draw
   * paint nothing beyond setting the font.
   */
  private byte state;

  /**
   * Stores the state that update and draw switch on.
   */
  public final void onKey(byte state) {
    this.state = state;
  }

  /**
   * Order matters here: percent is copied before buildLists uses it, digitsA and digitsB load
   * before rows need them, and canvasGraphics exists before paintBuffer runs. The first
   * description is read with no empty check, so the stock must hold at least one entry.
   */
  public final void enter() {
    // Loader.progress reports load progress in steps of 0, 30, 50, 70 and 100.
    Loader.progress   =   0;
    shopOpen = true;
    this.scrollBars   = new AnimatedImage("/shop/tri.png", 2, 0, 0, (byte)0);
    this.digitsA    = ImageUtil.loadImage("/common/num00.png");
    this.digitsB    = ImageUtil.loadImage("/common/num01.png");
    this.buyImage   = ImageUtil.loadImage("/shop/buy.png");
    this.sellImage  = ImageUtil.loadImage("/shop/sell.png");
    Loader.progress = 30;
    this.percent    = stockTable.percent;
    buildLists();

    this.buyItems = new ItemQueue();
    this.bagList   = new ScrollMenu(150, 120, 24, this.bagOrder, this.bagWidths, this.bagHeights);
    Loader.progress = 50;
    this.canvasBuffer = Image.createImage(160, 126);
    this.canvasGraphics  =  this.canvasBuffer.getGraphics();
    this.goldFont  =  ImageUtil.loadImage("/common/goldfont.png");
    this.panel = new Gfx();

    Loader.progress   =   70;
    // For kinds 0 and 1, bagList row i, buyItems entry i and stockTable.prices[i] describe the
    // same goods.
    for (int i = 0; i < stockTable.prices.length; ++i) {
		byte kind = stockTable.kinds[i];
		int index = stockTable.indices[i];
		int price = stockTable.prices[i];
		this.buyItems.add(new ItemEntry(kind, index, price));
		switch (kind) {
		case 0:
			SlotArray row = new SlotArray(this.bagList.itemCount);
			row.set(0, ImageLoader.loadIcon(4,GameData.itemTable[index].iconIndex));
			row.set(1, GameData.itemTable[index].name);
			row.setWithImage(2,
						new Integer(price),
						this.digitsA);
			this.bagList.addItem(row);
			break;
		case 1:
			row = new SlotArray(this.bagList.itemCount);
				row.set(0,ImageLoader.loadIcon(4,
						GameData.equipTable[index].iconIndex));
			row.set(1, GameData.equipTable[index].name);
			row.setWithImage(2,
						new Integer(price),
						this.digitsA);
			this.bagList.addItem(row);
			break;
		default:
			break;
		}
	}
    // The shop always opens on the buy tab.
    tab =  0;
    this.currentItems =   this.tab == 0 ? this.buyItems : this.sellItems;
    this.activeList =  this.tab == 0 ? this.bagList : this.shopList;
    paintBuffer(this.canvasGraphics);
    ItemEntry entry = (ItemEntry)this.currentItems.get(this.activeList.cursor);
    this.message = getItemDescription(entry.index, entry.kind);
    Loader.progress = 100;
  }
}
