package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shop screen: tab 0 buys from stockTable (listed in bagList), tab 1 sells the player's own goods
 * (listed in shopList).
 */
public final class ShopCanvas
  implements Screen {

  public static boolean shopOpen;
  /**
   * Must be set before enter(); its rows become the buy list in order, and its percent scales sell
   * prices.
   */
  public static ShopStock stockTable;
  private ScrollMenu bagList;
  private ScrollMenu shopList;
  private ScrollMenu activeList;
    private int[] bagOrder;
    private int[] bagWidths;
    private int[] bagHeights;
    private int[] shopOrder;
    private int[] shopWidths;
    private int[] shopHeights;
  private ItemQueue sellItems;
  private ItemQueue buyItems;
  private ItemQueue currentItems;
  /**
   * 0 is the buy tab and 1 is the sell tab; paintBuffer picks currentItems and activeList from it.
   */
  private int tab;
  private Image digitsA;
  private Image digitsB;
  private Image buyImage;
  private Image sellImage;
  private Image canvasBuffer;
  private Graphics canvasGraphics;
  private Gfx panel;
  private String message = "";
  private Image goldFont;
  /**
   * Shrinks by 2 each frame for the message marquee; draw() resets it once the text has fully
   * scrolled past.
   */
  private int scrollOffset;


  /**
   * 0 is browsing, 1 is the buy-quantity panel and 2 is the sell-quantity panel.
   */
  private int mode;
  private int quantity;
  private int buyCount;
  private int totalPrice;
  private Screen parent;
  private AnimatedImage scrollBars;
  /**
   * Bounces between 0 and 3 to animate the quantity arrows; scrollDown gives the direction.
   */
  private int scrollStep;
  private boolean scrollDown;
  private int percent;

  public ShopCanvas(Screen paramObject) {
	  bagOrder =new int[]{ 1, 0, 2 };
	    bagWidths =new int[]{ 20, 80, 20 };
	    bagHeights =new int[]{ 20, 20, 20 };
	    shopOrder =new int[]{ 1, 0, 2 };
	    shopWidths= new int[]{ 20, 80, 20 };
	    shopHeights =new int[]{ 20, 20, 20 };
    this.parent   = paramObject;
    this.mode     = 0;
  }

  /**
   * Rebuilds the sell list from current holdings, items first and then equips, so sellItems and
   * shopList rows stay in the same order.
   */
  private void buildLists() {
    this.sellItems = new ItemQueue();
    this.shopList  = new ScrollMenu(150, 120, 24, this.shopOrder, this.shopWidths, this.shopHeights);
    int i = 0;
    for (; i < GameState.itemCounts.length; ++i) {
		// Goods with no count or no base price cannot be sold, so they get no row.
		if ((GameState.itemCounts[i] <= 0) || (GameData.itemTable[i].price <= 0))
			continue;
		// Integer division truncates: price 150 at 40 percent sells for 60.
		int j = GameData.itemTable[i].price * this.percent / 100;
		this.sellItems.add(new ItemEntry(this, (byte) 0, i, j));
		j = this.shopList.itemCount;
		SlotArray localSlotArray = new SlotArray(j);
		Image icon = ImageLoader.loadIcon(4,
				GameData.itemTable[i].iconPath);
		String str2 = GameData.itemTable[i].name;
		localSlotArray.set(0, icon);
		localSlotArray.set(1, str2);
		localSlotArray
				.setWithImage(2, new Integer(GameState.itemCounts[i]),
						this.digitsB);
		this.shopList.addItem(localSlotArray);
	    }
	i = 0;
	for (; i < GameState.equipCounts.length; ++i) {
		if ((GameState.equipCounts[i] <= 0)
				|| (GameData.equipTable[i].price <= 0))
			continue;
		int j = GameData.equipTable[i].price * this.percent / 100;
		this.sellItems.add(new ItemEntry(this, (byte) 1, i, j));
		j = this.shopList.itemCount;
		SlotArray localSlotArray = new SlotArray(j);
		Image icon = ImageLoader.loadIcon(4,
				GameData.equipTable[i].iconPath);
		String str2 = GameData.equipTable[i].name;
		localSlotArray.set(0, icon);
		localSlotArray.set(1, str2);
		localSlotArray
				.setWithImage(2, new Integer(GameState.equipCounts[i]),
						this.digitsB);
		this.shopList.addItem(localSlotArray);
    }
  }

  /**
   * Buys when the flag is true, otherwise sells. The third argument is the total gold for the
   * trade. The count comes from buyCount or quantity, not from the arguments.
   */
  private void trade(int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean) {
    // An unaffordable purchase changes nothing and only shows a dialog.
    if ((paramBoolean) && (GameState.gold < paramInt3)) { GameState.dialogOpen = true; GameState.dialog = new TextBubble("你没有足够的金钱"); return; }

    int i = paramBoolean ? -paramInt3 : paramInt3;
    GameState.gold += i;
    switch (paramInt1) {
    // A kind other than 0 or 1 moves gold but changes no count.
    case 0:  GameState.itemCounts[paramInt2] +=  (paramBoolean ? this.buyCount : -this.quantity); break;
    case 1:  GameState.equipCounts[paramInt2] +=  (paramBoolean ? this.buyCount : -this.quantity); break;
    default:
    }

    GameState.dialogOpen = true;
    StringBuffer localStringBuffer = new StringBuffer().append("你");
    String str = paramBoolean ? "购买" : "卖出";
    localStringBuffer = localStringBuffer.append(str).append("了/C[FFFFFF]");
    str = paramInt1 == 0 ? GameData.itemTable[paramInt2].name :
      GameData.equipTable[paramInt2].name;

    GameState.dialog = new TextBubble(localStringBuffer.append(str).append("X").append(paramBoolean ? this.buyCount :
      this.quantity).toString());
  }

  public final void update() {
    switch (this.state) {
    case 0:
        // Runs every frame, even while a dialog is open.
        if (GameState.soundOn) {
            GameState.audio.startPlayback(GameState.audio.volume);
      } else {
            GameState.audio.stopPlayback();
      }
      // An open dialog takes all input, so the shop ignores keys until it closes.
      if (GameState.dialogOpen) {
        GameState.dialog.update();
        return;
      }
      ShopCanvas localShopCanvas1;
        this.scrollOffset -= 2;
        if (!this.scrollDown)
        {
            if (this.scrollStep < 3)
            {
                localShopCanvas1 = this;

                 localShopCanvas1.scrollStep += 1;
            }
            else
            {
                 localShopCanvas1 = this;
              localShopCanvas1.scrollDown  =   true;
            }
        }
        else if (this.scrollStep > 0)
        {
                localShopCanvas1 = this;

                 localShopCanvas1.scrollStep -= 1;
        }
        else
        {
                localShopCanvas1 = this;
              localShopCanvas1.scrollDown  =   false;
        }
      // The key masks below are bit sets tested through KeyInput.
      switch (this.mode) {
      case 0:
          // Leaving clears the shared background, resumes a running battle and hands control back
          // to the parent screen.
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
        	  localShopCanvas1 = this;
        	  localShopCanvas1.tab = 0;
		    ScrollMenu localScrollMenu = this.activeList;
		    localScrollMenu.resetCursor();
		    // paintBuffer is what switches currentItems and activeList to the new tab, so it must
		    // run before the entry lookup below.
		    paintBuffer(this.canvasGraphics);
		    if (this.currentItems.size() <= 0) {
		      this.message = "无道具"; return; }
		    localScrollMenu = this.activeList;
		    ItemEntry localItemEntry = (ItemEntry)this.currentItems.get(localScrollMenu.cursor);
		    this.message = getItemName(localItemEntry.index,
		      localItemEntry.kind); }
          if  (KeyInput.pressed(8256)) {
    	       localShopCanvas1 = this;
    	        localShopCanvas1.tab = 1;
    		    ScrollMenu localScrollMenu = this.activeList;
    		    localScrollMenu.resetCursor();
    		    paintBuffer(this.canvasGraphics);
    		    if (this.currentItems.size() <= 0) {
    		      this.message = "无道具"; return; }
    		    localScrollMenu = this.activeList;
    		    ItemEntry localItemEntry = (ItemEntry)this.currentItems.get(localScrollMenu.cursor);
    		    this.message = getItemName(localItemEntry.index,
    		      localItemEntry.kind); }
        if (KeyInput.pressed(49184) && this.currentItems.size() > 0) {
          if (this.tab == 0) {
        	ScrollMenu localScrollMenu = this.activeList;
		    ItemEntry localItemEntry = (ItemEntry)this.currentItems.get(localScrollMenu.cursor);
		    // Buying checks only one unit here; the quantity panel then limits the count to what
		    // gold covers.
		    if (GameState.gold < localItemEntry.price) {
		      GameState.dialogOpen = true;
		      GameState.dialog = new TextBubble("你没有足够的金钱");
		      return;
		     }
          }
            this.setStage(this.tab == 0 ? 1 : 2);
        }

        if (KeyInput.pressed(1028)) {
            paintBuffer(this.canvasGraphics);
            // An empty list leaves the cursor alone; the break lands on the return after this
            // switch.
            if (this.currentItems.size() <= 0) break;
            ScrollMenu localScrollMenu = this.activeList;
            localScrollMenu.moveUp();
          localScrollMenu = this.activeList;
          ItemEntry localItemEntry = (ItemEntry)this.currentItems.get(localScrollMenu.cursor);
          this.message = getItemName(localItemEntry.index,
            localItemEntry.kind);
            paintBuffer(this.canvasGraphics);
        }

        if ((KeyInput.pressed(2304)) &&
          (this.currentItems.size() > 0)) {
        	ScrollMenu localScrollMenu = this.activeList;
        	localScrollMenu.moveDown();
          localScrollMenu = this.activeList;
          ItemEntry localItemEntry = (ItemEntry)this.currentItems.get(localScrollMenu.cursor);
          this.message = getItemName(localItemEntry.index,
            localItemEntry.kind);
            paintBuffer(this.canvasGraphics);
          break;
        }
        break;
      case 1:
        if ((KeyInput.pressed(1028)) &&
          (stockTable.prices[this.activeList.cursor] * (this.buyCount + 1) <= GameState.gold)) {
        		  this.buyCount += 1;
            this.totalPrice =
              ((ItemEntry)this.currentItems.get(this.activeList
              .cursor)).price *
              this.buyCount;
        }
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
        if (KeyInput.pressed(49184)) {
        	 paintBuffer(this.canvasGraphics);
            if (this.currentItems.size() <= 0) { this.message = "无道具"; return; }
          ScrollMenu localScrollMenu = this.activeList;
          ItemEntry localItemEntry = (ItemEntry)this.currentItems.get(localScrollMenu.cursor);
          int i = localItemEntry.price * this.buyCount;

          trade(localItemEntry.kind, localItemEntry.index, i,
            this.tab == 0);
          // Counts changed, so the sell list is rebuilt; the buy list comes from stock and stays
          // as it is.
          buildLists();
          paintBuffer(this.canvasGraphics);
          this.mode = 0;
        }
        break;
      case 2:
    	  // Uses held, not pressed, so the count keeps changing while the key is down.
    	  if (KeyInput.held(1028)) {

    		ScrollMenu localScrollMenu = this.activeList;
            ItemEntry localItemEntry = (ItemEntry)this.currentItems.get(localScrollMenu.cursor);
          int i = localItemEntry.kind;
          int j = localItemEntry.index;
          int k = i == 1 ? GameState.equipCounts[j] : GameState.itemCounts[j];
          int m = this.quantity;
          // Selling stops at the owned count: owning 5 caps quantity at 5.
          if (m < k)
            this.quantity = (m + 1);
          this.totalPrice = localItemEntry.price * this.quantity;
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

        if (KeyInput.pressed(32768)) {
        	paintBuffer(this.canvasGraphics);
            if (this.currentItems.size() <= 0) { this.message = "无道具"; return; }
          ScrollMenu localScrollMenu = this.activeList;
          ItemEntry localItemEntry = (ItemEntry)this.currentItems.get(localScrollMenu.cursor);
          int i = localItemEntry.price * this.quantity;

          trade(localItemEntry.kind, localItemEntry.index, i,
            this.tab == 0);
          buildLists();
          paintBuffer(this.canvasGraphics);
          this.mode = 0;
        }
      }
      return;
    // Paused: any pending key resumes, and clearing the keys stops that key from also acting in
    // the shop.
    case 1:
      GameState.audio.stopPlayback();

      if (0 != KeyInput.keyLatch) {
        this.state = 0;
      }
      KeyInput.clear();
    }
  }

  /**
   * Returns the description, not the name; unknown kinds give an empty string.
   */
  private static String getItemName(int paramInt, byte paramByte)
  {
	  byte b = paramByte;
	  String str;
    switch (b)
    {
      case 0:   str = GameData.itemTable[paramInt].description; break;
    case 1:
    	str = GameData.equipTable[paramInt].description; break;
        default:   str = "";
    }
    return str;
  }

  public final void draw(Graphics paramGraphics)
  {
	  Graphics localGraphics = paramGraphics;
    localGraphics.setFont(Fonts.font);

    switch (this.state)
    {
    case 1:
	      localGraphics.setColor(0);
    	localGraphics.fillRect(0, 0, 240, 320);

    	localGraphics.setColor(16711680);
    	localGraphics.drawString("游戏暂停", 120, 145, 17);

    	localGraphics.drawString("按任意键继续", 120, 175, 17);
      break;
    case 0:
    	ShopCanvas localShopCanvas = this;
    	localGraphics.drawImage(ShopStock.image, 0, 0, 20);

    	    localGraphics.setColor(6103808);
    	    localGraphics.fillRect(120, 0, 120, 20);

    	    Gfx.drawPanel(localGraphics, -5, 295, 250, 25);

    	    // Subtraction binds tighter than the shift, so the 160×126 buffer lands at (40, 97),
    	    // centred on the 240×320 screen.
    	    int i = 240 - localShopCanvas.canvasBuffer.getWidth() >> 1;
    	    int j = 320 - localShopCanvas.canvasBuffer.getHeight() >> 1;
    	      // The inactive tab label is drawn before the buffer and 2 pixels lower, so the
    	      // buffer covers part of it. The active label is drawn afterwards and sits on top.
    	      if (localShopCanvas.tab == 1) {
    	        localGraphics.drawImage(localShopCanvas.buyImage, i, j + 3, 36);
    	      }
    	      else{
    	        localGraphics.drawImage(localShopCanvas.sellImage, i + 160, j + 3, 40);
    	      }

    	    localGraphics.drawImage(localShopCanvas.canvasBuffer, i, j, 20);

    	    if (localShopCanvas.tab == 0) {
    	      localGraphics.drawImage(localShopCanvas.buyImage, i, j + 1, 36);
    	    } else {
    	      localGraphics.drawImage(localShopCanvas.sellImage, i + 160, j + 1, 40);
    	    }

    	    localGraphics.setColor(16777215);

    	    localGraphics.drawImage(localShopCanvas.goldFont, 124, 6, 20);

    	    localGraphics.drawString(String.valueOf(GameState.gold), 236, 18, 40);

    	    // the message scrolls horizontally when it is wider than the screen
    	    String s = localShopCanvas.message;
    	    int k = Fonts.font.charsWidth(s.toCharArray(), 0, s.length());
    	    // Text up to 240 px wide is drawn still; anything wider becomes a marquee.
    	    if (k <= 240) {
    	      localGraphics.setColor(0);

    	      localGraphics.drawString(s, 4, 300, 20);
    	    }
    	    else {
    	      // Two copies drawn k + 20 apart give a seamless loop. For k = 300 the offset wraps
    	      // after passing -320, which is 160 frames.
    	      if (-localShopCanvas.scrollOffset > k + 20) {
    	    	  localShopCanvas.scrollOffset  =   0;
    	      }
    	      localGraphics.setColor(0);

    	      localGraphics.drawString(s, 4 + localShopCanvas.scrollOffset, 300, 20);

    	      localGraphics.drawString(s,
    	        4 + localShopCanvas.scrollOffset + k + 20,
    	        300,
    	        20);
    	    }

    	      // The dialog is painted before the quantity panel, so the panel covers it.
    	      if (GameState.dialogOpen) {
    	      GameState.dialog.paint(localGraphics);
    	      }

            ItemEntry localItemEntry;
            switch (this.mode) {
            case 1:
                Gfx.drawPanel(localGraphics, 32, 110, 176, 100);
                i = 1118481;
                localGraphics.setColor(i);
                localGraphics.drawString("购买数量:", 42, 135, 36);
                localGraphics.drawString("花费金钱:", 42, 160, 36);
                localGraphics.drawString("携带数量:", 42, 185, 36);
                TipPanel.drawDialogButtons(localGraphics, "确定", "取消", i, 34,
                        210, 206, 210,
                        36, 40);
                ImageUtil.drawNumber(localGraphics,localShopCanvas.digitsA,
                        localShopCanvas.buyCount,
                        198, 130, 40, 0);
                ImageUtil.drawNumber(localGraphics, localShopCanvas.digitsA,
                        localShopCanvas.totalPrice,
                        198, 155, 40, 0);
                localItemEntry = (ItemEntry)localShopCanvas.currentItems.get(localShopCanvas.activeList.cursor);
                ImageUtil.drawNumber(localGraphics, localShopCanvas.digitsA,
                        localItemEntry.kind == 1 ? GameState.equipCounts[localItemEntry.index] : GameState.itemCounts[localItemEntry.index],
                        198, 180, 40, 0);
                // The two arrow frames move apart as scrollStep grows, up to 3 px each.
                localShopCanvas.scrollBars.drawFrame(0, localGraphics, 188, 115 - localShopCanvas.scrollStep,
                        false);
                localShopCanvas.scrollBars.drawFrame(1, localGraphics, 188, 135 + localShopCanvas.scrollStep,
                        false);
                break;
            case 2:
                Gfx.drawPanel(localGraphics, 32, 110, 176, 100);
                i = 1118481;
                localGraphics.setColor(i);
                localGraphics.drawString("出售数量:", 42, 135, 36);
                localGraphics.drawString("获得金钱:", 42, 160, 36);
                localGraphics.drawString("携带数量:", 42, 185, 36);
                TipPanel.drawDialogButtons(localGraphics, "确定", "取消", i, 34,
                        210, 206, 210,
                        36, 40);
                ImageUtil.drawNumber(localGraphics, localShopCanvas.digitsA,
                        localShopCanvas.quantity,
                        198, 130, 40, 0);
                ImageUtil.drawNumber(localGraphics, localShopCanvas.digitsA,
                        localShopCanvas.totalPrice,
                        198, 155, 40, 0);
                localItemEntry = (ItemEntry)localShopCanvas.currentItems.get(localShopCanvas.activeList.cursor);
                ImageUtil.drawNumber(localGraphics, localShopCanvas.digitsA,
                        localItemEntry.kind == 1 ? GameState.equipCounts[localItemEntry.index] : GameState.itemCounts[localItemEntry.index],
                        198, 180, 40, 0);
                localShopCanvas.scrollBars.drawFrame(0, localGraphics, 188, 115 - localShopCanvas.scrollStep,
                        false);
                localShopCanvas.scrollBars.drawFrame(1, localGraphics, 188, 135 + localShopCanvas.scrollStep,
                        false);

            }
      break;
    }
  }

  /**
   * Every tab change depends on this to pick the matching list before painting.
   */
  private void paintBuffer(Graphics paramGraphics) {
    this.currentItems = (this.tab == 0 ? this.buyItems : this.sellItems);
    this.activeList   = (this.tab == 0 ? this.bagList : this.shopList);
    paramGraphics.setFont(Fonts.font);
    Gfx.drawPanel(paramGraphics, 0, 0, this.canvasBuffer.getWidth(),
      this.canvasBuffer.getHeight());
    this.activeList.paint(paramGraphics, 3, 3);
  }

  /**
   * Each quantity panel opens at a count of 1, with the total set to one unit's price.
   */
  public final void setStage(int paramInt) {
    this.mode = paramInt;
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

  private byte state;

  /**
   * Sets the run state: 0 runs the shop and 1 shows the pause screen.
   */
  public final void onKey(byte paramByte) {
    this.state = paramByte;
  }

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
    // Needs digitsB loaded and this.percent set first, since it uses both.
    buildLists();

    this.buyItems = new ItemQueue();
    this.bagList   = new ScrollMenu(150, 120, 24, this.bagOrder, this.bagWidths, this.bagHeights);
    Loader.progress = 50;
    this.canvasBuffer = Image.createImage(160, 126);
    this.canvasGraphics  =  this.canvasBuffer.getGraphics();
    this.goldFont  =  ImageUtil.loadImage("/common/goldfont.png");
    this.panel = new Gfx();

    Loader.progress   =   70;
    // Every stock row adds an ItemEntry; only kinds 0 and 1 also add a menu row.
    for (int i = 0; i < stockTable.prices.length; ++i) {
		byte b1 = stockTable.kinds[i];
		int i1 = stockTable.indices[i];
		int i2 = stockTable.prices[i];
		this.buyItems.add(new ItemEntry(this, b1, i1, i2));
		switch (b1) {
		case 0:
			SlotArray localSlotArray = new SlotArray(this.bagList.itemCount);
			localSlotArray.set(0, ImageLoader.loadIcon(4,GameData.itemTable[i1].iconPath));
			String str1 = GameData.itemTable[i1].name;
			localSlotArray.set(1, str1);
			localSlotArray.setWithImage(2,
						new Integer(i2),
						this.digitsA);
			this.bagList.addItem(localSlotArray);
			break;
		case 1:
			localSlotArray = new SlotArray(this.bagList.itemCount);
				localSlotArray.set(0,ImageLoader.loadIcon(4,
						GameData.equipTable[i1].iconPath));
			String str2 = GameData.equipTable[i1].name;
			localSlotArray.set(1, str2);
			localSlotArray.setWithImage(2,
						new Integer(i2),
						this.digitsA);
			this.bagList.addItem(localSlotArray);
			break;
		default:
			break;
		}
	}
    tab =  0;
    this.currentItems =   this.tab == 0 ? this.buyItems : this.sellItems;
    this.activeList =  this.tab == 0 ? this.bagList : this.shopList;
    paintBuffer(this.canvasGraphics);
    // Starts on the buy tab and shows the first stock entry's description.
    ItemEntry localItemEntry = (ItemEntry)this.currentItems.get(this.activeList.cursor);
    this.message = getItemName(localItemEntry.index, localItemEntry.kind);
    Loader.progress = 100;
  }
}
