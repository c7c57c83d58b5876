/*
 * Runs the in-game character menu as a byte state machine: update() reads KeyInput masks and moves
 * between states through setSubState, and draw() paints the page that mode and screenState select.
 * State 0 is a four-tab page with the party overview, the item list, the current quest and a
 * system menu. State 24 is a per-character page with stats, skills, equipment and talents. The
 * remaining states handle target picking, message bubbles, confirmations, sound, help and save
 * slots. Item, equipment and skill lists are each built from the static playerData as a ScrollMenu
 * plus a parallel Vector of ids, so a menu cursor indexes that Vector. Talent tables and points
 * are arrays shared with GameState, so every change made here is visible there.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cn.com.garrevel.GameCanvas;

/**
 * State has two levels. mode gates everything: 0 runs the menu and 1 shows a pause screen. Inside
 * mode 0, screenState picks the page. subState is the tab index of state 0 and subMenuIndex the
 * tab index of state 24, and both keep their value while another state is visited in between.
 */
public final class CharacterMenu implements Screen {
   /**
    * Normally written through setSubState, which also zeroes frameCounter and runs per-state
    * setup. The jump from 24 into 28 writes it directly and so skips both.
    */
   private byte screenState;
   private Screen parentScreen;
   /**
    * Static, so every instance shares it. Each constructor replaces it with a new Inventory,
    * enter() loads it, and the quit path in state 26 sets it to null before leaving.
    */
   private static Inventory playerData;
   private Image backImage;
   private Image numImage;
   private Image smallNumImage;
   private Image zeroNumImage;
   private Gfx panel;
   /**
    * Counts from 0 to animMax (3) and wraps, advancing once per update in states 0 and 24.
    */
   private int animTick;
   private int animMax = 3;
   /**
    * Tab of the state-0 page, 0 to 3: party overview, item list, quest, system menu. Both tab
    * masks wrap it, and enter() resets it to 0.
    */
   private byte subState = 0;
   private ScrollMenu itemMenu;
   private ScrollMenu equipMenu;
   private ScrollMenu skillMenu;
   public static Image frameImage;
   /**
    * Level caps for skills whose stats[10] is 0 (maxLevelA) or 1 (maxLevelB). When the level
    * reaches the cap, applySkillTo swaps the skill for its stats[11] successor. drawSkillPanel
    * shows the level over the matching cap.
    */
   public static int maxLevelA = 15;
   public static int maxLevelB = 30;
   /**
    * talents, talentPoints and bonusPoints are given the very arrays held by GameState, not copies.
    * Every write here, including the table set-up in the constructor, also changes GameState's
    * arrays.
    */
   private int[][][] talents = GameState.talents;
   /**
    * talentXs/talentYs form a 3x3 grid of talent cells, indexed 0..8 row by row. For example, cell 4
    * is centred at (121, 159). Field 2 of each talent entry picks its cell.
    */
   private int[] talentXs = {73, 121, 169, 73, 121, 169, 73, 121, 169};
   private int[] talentYs = {114, 114, 114, 159, 159, 159, 204, 204, 204};
   /**
    * Points still to spend per role. They are recomputed from level, bonusPoints and points
    * already spent each time a character page is opened from tab 0, then lowered by one per point
    * spent in state 28.
    */
   private int[] talentPoints = GameState.talentPoints;
   /**
    * Extra talent points per role, raised by one each time a type-13 item is used on that member.
    */
   private int[] bonusPoints = GameState.bonusPoints;
   /**
    * Index 0 to 5 into talents[roleIndex], not a grid cell. Field 2 of that talent maps it to a
    * cell for drawing, and the state-28 move tables step between indices by cell position.
    */
   private int skillCursor = 0;
   private Image[] nameImages;
   private Image[] geniusImages;
   private Image slotImage;
   private Image moneyIcon;
   /**
    * applySkillTo sets this when a skill reaches maxLevelA (secondUpgrade does the same for
    * maxLevelB). showSkillReward clears it once it has written the upgrade text, so the flag
    * carries the event from the effect step to the message step a frame later.
    */
   private static boolean firstUpgrade;
   private static boolean secondUpgrade;
   /**
    * Cursor of itemMenu, remembered across rebuilds. It is set to 0 when the used item runs out,
    * so the restored cursor never points past the shorter list.
    */
   private int itemCursor;
   /**
    * Item ids whose count is above zero, in itemTable order and row for row with itemMenu.
    * itemIndex and the menu cursor index this Vector, never itemTable directly.
    */
   private Vector inventory = new Vector();
   /**
    * Equipment ids offered for the current slot, row for row with equipMenu; listIndex is a row in
    * this Vector.
    */
   private Vector equipCandidates = new Vector();
   private int itemIndex;
   private int listIndex;
   /**
    * Party indices that received the current item or skill effect. applyItemTo or applySkillTo
    * appends them, and showRewardMessage or showSkillReward removes one per message bubble. Each
    * new use starts from an empty Vector.
    */
   private Vector targetQueue = new Vector();
   private int skillIndex;
   /**
    * Skill ids of the character the skill menu was built for, in the same order as that
    * character's skills list, so a row number here is also a position in that list.
    */
   private Vector skillList;
   /**
    * Save-slot row 0 to 3; update wraps it at both ends.
    */
   private int recordIndex;
   private Image slashImage;
   private Image colonImage;
   /**
    * Party index of the character shown on the character page. The tab-0 cursor skips members
    * whose partyPresent entry is false.
    */
   private int roleIndex;
   /**
    * Equipment slot 0 to 4, wrapped in handleEquipSlots and passed to buildEquipList as the
    * category filter.
    */
   private int equipSlot;
   /**
    * Sound choice being edited in state 21. It reaches GameState.soundOn only when 49184 is
    * pressed there, and enter() reloads it from GameState.
    */
   private boolean soundOn;
   /**
    * Shared frame counter. It drives the 16-frame tab blink in states 0 and 24, the 12-frame
    * talent cursor blink in state 28, and the short timeouts of states 23 and 25. setSubState
    * zeroes it on every state change.
    */
   private byte frameCounter;
   /**
    * 0 selects replacing the piece in equipSlot and 1 removing it; the state-20 box highlights the
    * matching word.
    */
   private int equipMode;
   private int panelX;
   private int panelY;
   private Image menuImage;
   private Image personImage;
   /**
    * Colours used by drawBox and by the talent cursor frame in drawTalentPanel.
    */
   private static int colorBorder = 4268822;
   private static int colorFill = 14802857;
   private static int colorShadow = 5583399;
   /**
    * Order matters. handleMenuInput maps index 0 to the save-slot list, 1 to the sound page, 2 to
    * the help page and 3 to the quit confirmation. Entries 0 to 2 are also drawn as the titles of
    * states 6, 21 and 22.
    */
   private String[] menuLabels = {"\u4fdd\u5b58\u6e38\u620f", "\u58f0\u97f3\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
         "\u8fd4\u56de\u4e3b\u83dc\u5355"};
   private int menuIndex = 0;
   private TextBox hintBar;
   private TextPage helpView;
   /**
    * Target row in the party selection of states 12 and 14; drawPartySelect places rows 65 pixels
    * apart.
    */
   private int partyIndex;
   /**
    * Tab of the character page (state 24): 0 stats, 1 skills, 2 equipment, 3 talents. It is reset
    * to 0 when leaving to state 0 and by enter().
    */
   private int subMenuIndex;
   private Image[] headImages;
   private Image playerImage;
   private Image backImage2;
   private Image motionImage;
   /**
    * Set by onKey, and set back to 0 by update when a key ends the pause. Both draw and update do
    * nothing for values other than 0 and 1.
    */
   private byte mode;
   /**
    * drawTabPage indexes this by GameState.chapter[1] - 1. This array and questPlaces each hold 19
    * entries, so chapter[1] must be 1 to 19 and the two arrays must keep the same order.
    */
   private String[] questTitles = {"\u4e0b\u5c71\u7ed9\u5e08\u7236\u4e70\u793c\u7269", "\u8ffd\u8ba8\u8d27\u7269",
         "\u751f\u65e5\u793c\u7269\u9001\u7ed9\u5e08\u7236", "\u8ffd\u67e5\u5929\u9b54\u5251",
         "\u6253\u542c\u7ebf\u7d22", "\u63a2\u67e5\u5996\u72d0\u5f02\u52a8\u539f\u56e0", "\u627e\u5bfb\u9b54\u955c",
         "\u524d\u5f80\u79d8\u5883\u68ee\u6797", "\u5e73\u5b89\u56de\u5230\u5b89\u4e50\u9547",
         "\u524d\u5f80\u5c11\u6797\u5bfa", "\u5bfb\u627e\u7834\u7a7a", "\u6536\u96c6\u6750\u6599",
         "\u953b\u9020\u9668\u9b54\u97ad", "\u5bfb\u627e\u9006\u5929", "\u795e\u5175\u91cd\u73b0",
         "\u6536\u96c6\u5176\u4ed6\u4e24\u4ef6\u795e\u5175", "\u70bc\u5236\u795e\u5175",
         "\u9668\u9b54\u97ad\u91cd\u73b0", "\u6700\u540e\u7684\u51b3\u6218\uff01"};
   private String[] questPlaces = {"\u65e0\u5fe7\u9547", "\u8d3c\u5c71\u5c71\u8d3c\u9996\u9886\u6d1e",
         "\u9b54\u5251\u9601\u5927\u5385", "\u5b89\u4e50\u9547", "\u5b89\u4e50\u9547",
         "\u4ed9\u9b54\u6d1e\u4e09\u5c42", "\u4ed9\u9b54\u6d1e\u4e09\u5c42", "\u79d8\u5883\u68ee\u6797\u56db\u5c42",
         "\u5b89\u4e50\u9547\u5ba2\u6808", "\u5c11\u6797\u5bfa", "\u5c11\u6797\u5bfa\u5927\u6bbf",
         "\u79d8\u5883\u68ee\u6797\u8fbe\u6469\u9662\u795e\u517d\u6d1e\u7a74", "\u5c11\u6797\u5bfa\u5927\u5385",
         "\u795e\u517d\u6d1e\u7a74", "\u8fbe\u6469\u9662\u5927\u5385",
         "\u79d8\u5883\u68ee\u6797,\u4ed9\u9b54\u6d1e\u4e8c\u5c42", "\u8fbe\u6469\u9662\u5927\u5385",
         "\u5c11\u6797\u5bfa\u5927\u5385", "\u542c\u96e8\u8f69"};
   /**
    * Highlighted visible row of the skill list, 0 up to 4. It is kept apart from skillMenu.cursor,
    * which counts from the top of the whole list.
    */
   private int skillMenuIndex = 0;
   /**
    * True while a reward bubble is playing; showRewardMessage and showSkillReward build the next
    * bubble only when it is false.
    */
   private boolean showingMessage;
   private TextBubble messageBox;
   /**
    * Arranged [role][talent], 3 roles by 6 talents, matching the first two dimensions of
    * talents. Read at skillCursor.
    */
   private String[][] skillDescriptions = {{"\u6218\u610f\uff1a\u653b\u51fb\u529b\u6c38\u4e45\u6027\u63d0\u534730/60/90/120/150/180/210  ",
         "\u987d\u5f3a\uff1a\u751f\u547d\u503c\u63d0\u534750/100/150/200/250/300/350  ",
         "\u575a\u97e7\uff1a\u9632\u5fa1\u529b\u63d0\u534720/40/60/80/100/120/140  ",
         "\u9c9c\u8840\uff1a\u66b4\u51fb\u7387\u63d0\u53471/2/3/4/5/6/7%  ",
         "\u6740\u622e\uff1a\u5bf9\u4e00\u4e2a\u654c\u4eba\u9020\u62103000\u70b9\u4f24\u5bb3  ",
         "\u66b4\u6012\uff1a \u5bf9\u5168\u90e8\u654c\u4eba\u9020\u62102500\u70b9\u4f24\u5bb3   "},
         {"\u9b54\u529b\u6d8c\u52a8\uff1a\u6c38\u4e45\u63d0\u5347\u81ea\u8eab25/50/75/100/125\u9632\u5fa1\u529b  ",
         "\u6cd5\u529b\u65e0\u8fb9\uff1a\u6c38\u4e45\u63d0\u5347\u81ea\u8eab\u84dd\u4e0a\u9650100/200/300/400/500/600/700  ",
         "\u6e05\u6670\u9884\u5146\uff1a\u66b4\u51fb\u589e\u52a02/4/6/8/10/12%  ",
         "\u6cd5\u672f\u96c6\u4e2d\uff1a\u653b\u51fb\u529b\u589e\u52a020/40/60/80/100/120  ",
         "\u5929\u52ab\u706b\u7130\uff1a\u5bf9\u5168\u4f53\u654c\u4eba\u9020\u62105000\u70b9\u4f24\u5bb3",
         "\u5e73\u8861\uff1a5/10/15/20/30%\u66b4\u51fb\u4f24\u5bb3"},
         {"\u767d\u864e\u4e4b\u529b\uff1a\u6c38\u4e45\u63d0\u5347\u81ea\u8eab20/40/60/80/100/120/140\u653b\u51fb\u529b  ",
         "\u9752\u9f99\u4e4b\u529b\uff1a\u95ea\u907f\u7387\u63d0\u53472/4/6/8/10/12/14%  ",
         "\u6731\u96c0\u4e4b\u529b\uff1a\u8840\u91cf\u4e0a\u9650\u63d0\u534740/80/120/160/200/240/280",
         "\u7cbe\u51c6\uff1a \u5bf9\u4e00\u4e2a\u654c\u4eba\u9020\u62103600\u70b9\u4f24\u5bb3",
         "\u7384\u6b66\u4e4b\u529b\uff1a\u9632\u5fa1\u529b\u63d0\u534715/30/45/60/75/90/105  ",
         "\u7bad\u96e8\uff1a\u5bf9\u5168\u4f53\u654c\u4eba\u9020\u62103000\u70b9\u4f24\u5bb3"}};
   /**
    * Text of the talent message built in state 28 before it is handed to a new TextBubble.
    */
   private String pendingText;
   /**
    * When 49184 is pressed in tab 0, spentSum accumulates the points spent across the role's
    * talents. spentPoints holds the finished sum that the talent-point formula uses.
    */
   private int spentSum = 0;
   private int spentPoints = 0;

   /**
    * Loads every image before backImage is used to place the panel, then fills the shared talent
    * table. Finally enter() loads playerData and builds the item and skill lists, so state 0 has
    * everything it draws.
    */
   public CharacterMenu() {
      playerData = new Inventory();
      this.backImage = ImageUtil.loadImage("/gamemenu/back.png");
      this.backImage2 = ImageUtil.loadImage("/fight/back2.png");
      this.motionImage = ImageUtil.loadImage("/fight/motion1.png");
      this.moneyIcon = ImageUtil.loadImage("/gamemenu/back3.png");
      this.numImage = ImageUtil.loadImage("/common/num.png");
      this.zeroNumImage = ImageUtil.loadImage("/common/num00.png");
      this.smallNumImage = ImageUtil.loadImage("/common/num03.png");
      this.menuImage = ImageUtil.loadImage("/gamemenu/menu.png");
      this.personImage = ImageUtil.loadImage("/gamemenu/person.png");
      this.slashImage = ImageUtil.loadImage("/common/semi.png");
      this.colonImage = ImageUtil.loadImage("/common/maohao.png");
      // Shift binds looser than minus, so this is (240 - width) / 2. A 200-pixel-wide back image
      // gives panelX 20, the left edge of the panel that draw() centres on the 240x320 screen.
      this.panelX = 240 - this.backImage.getWidth() >> 1;
      this.panelY = 320 - this.backImage.getHeight() >> 1;
      this.helpView = new TextPage(125, 110, "/help.txt");
      // The hint box spans the panel width less 8-pixel margins and starts 50 pixels above the
      // panel's bottom, the same y as the bar drawn under every list page.
      this.hintBar = new TextBox(this.panelX + 8, this.panelY + this.backImage.getHeight() - 50, this.backImage.getWidth() - 16, 25);
      this.headImages = new Image[3];
      // One portrait per party index. The draw loops over partyPresent use these arrays by the
      // same index, so the party may hold at most three slots.
      for (int i = 0; i < this.headImages.length; i++) {
         this.headImages[i] = ImageUtil.loadImage(new StringBuffer().append("/common/head").append(i).append(".png").toString());
      }
      this.nameImages = new Image[3];
      for (int i = 0; i < this.nameImages.length; i++) {
         this.nameImages[i] = ImageUtil.loadImage(new StringBuffer().append("/gamemenu/name").append(i).append(".png").toString());
      }
      this.geniusImages = new Image[3];
      for (int i = 0; i < this.geniusImages.length; i++) {
         this.geniusImages[i] = ImageUtil.loadImage(new StringBuffer().append("/gamemenu/genius").append(i).append(".png").toString());
      }
      // Drawn over the cell of each talent that is still locked (field 0 equal to 0).
      this.slotImage = ImageUtil.loadImage("/gamemenu/1.png");
      // talents is laid out [role][talent][field]. Field 0 is the unlock flag, 1 the points
      // spent, 2 the grid cell, 3 the maximum points, 4 a skill id or stat index, and 5 the amount
      // per point. These lines set which talents start unlocked; the rest open in state 28.
      this.talents[0][0][0] = 1;
      this.talents[1][0][0] = 1;
      this.talents[2][0][0] = 1;
      this.talents[2][1][0] = 1;
      // Field 2 cells: role 0 uses 1, 3, 4, 5, 6, 8; role 1 uses 1, 3, 5, 6, 7, 8; role 2 uses 0,
      // 2, 3, 4, 5, 7. The cursor tables in state 28 are written against exactly these positions.
      this.talents[0][0][2] = 1;
      this.talents[0][1][2] = 3;
      this.talents[0][2][2] = 4;
      this.talents[0][3][2] = 5;
      this.talents[0][4][2] = 6;
      this.talents[0][5][2] = 8;
      this.talents[1][0][2] = 1;
      this.talents[1][1][2] = 3;
      this.talents[1][2][2] = 5;
      this.talents[1][3][2] = 6;
      this.talents[1][4][2] = 7;
      this.talents[1][5][2] = 8;
      this.talents[2][0][2] = 0;
      this.talents[2][1][2] = 2;
      this.talents[2][2][2] = 3;
      this.talents[2][3][2] = 4;
      this.talents[2][4][2] = 5;
      this.talents[2][5][2] = 7;
      // Field 3 caps the points a talent can take. Spending stops once field 1 equals it, and the
      // unlock rules in state 28 test that equality. The five entries capped at 1 are exactly the
      // skill-teaching talents.
      this.talents[0][0][3] = 7;
      this.talents[0][1][3] = 7;
      this.talents[0][2][3] = 7;
      this.talents[0][3][3] = 7;
      this.talents[0][4][3] = 1;
      this.talents[0][5][3] = 1;
      this.talents[1][0][3] = 5;
      this.talents[1][1][3] = 7;
      this.talents[1][2][3] = 6;
      this.talents[1][3][3] = 6;
      this.talents[1][4][3] = 1;
      this.talents[1][5][3] = 5;
      this.talents[2][0][3] = 7;
      this.talents[2][1][3] = 7;
      this.talents[2][2][3] = 7;
      this.talents[2][3][3] = 1;
      this.talents[2][4][3] = 7;
      this.talents[2][5][3] = 1;
      // Field 4 is a skill id (36 to 40) for the talents that teach a skill, and an index into the
      // player's bonus array for all others. State 28 tells them apart by role and talent index,
      // not by this value.
      this.talents[0][0][4] = 5;
      this.talents[0][1][4] = 0;
      this.talents[0][2][4] = 6;
      this.talents[0][3][4] = 8;
      this.talents[0][4][4] = 36;
      this.talents[0][5][4] = 37;
      this.talents[1][0][4] = 6;
      this.talents[1][1][4] = 1;
      this.talents[1][2][4] = 8;
      this.talents[1][3][4] = 5;
      this.talents[1][4][4] = 40;
      this.talents[1][5][4] = 9;
      this.talents[2][0][4] = 5;
      this.talents[2][1][4] = 7;
      this.talents[2][2][4] = 0;
      this.talents[2][3][4] = 38;
      this.talents[2][4][4] = 6;
      this.talents[2][5][4] = 39;
      // Field 5 is the per-point amount for stat talents. State 28 adds ten times it to bonus,
      // while the message shows it as written. For the skill-teaching talents it is not read.
      this.talents[0][0][5] = 30;
      this.talents[0][1][5] = 50;
      this.talents[0][2][5] = 20;
      this.talents[0][3][5] = 1;
      this.talents[0][4][5] = 1;
      this.talents[0][5][5] = 1;
      this.talents[1][0][5] = 25;
      this.talents[1][1][5] = 100;
      this.talents[1][2][5] = 2;
      this.talents[1][3][5] = 20;
      this.talents[1][4][5] = 1;
      this.talents[1][5][5] = 5;
      this.talents[2][0][5] = 20;
      this.talents[2][1][5] = 2;
      this.talents[2][2][5] = 40;
      this.talents[2][3][5] = 1;
      this.talents[2][4][5] = 15;
      this.talents[2][5][5] = 0;
      this.playerImage = ImageUtil.loadImage("/gamemenu/player.png");
      // enter() must run before setSubState(0) here, because it loads playerData and builds the
      // lists the first frame draws.
      this.enter();
      this.setSubState((byte)0);
   }

   /**
    * Opens straight on the save-slot list (state 6) and records parent as the screen the menu
    * returns to.
    */
   public CharacterMenu(Screen parent, byte unused) {
      this.parentScreen = parent;
      playerData = new Inventory();
      this.setSubState((byte)6);
   }

   public final void setParent(Screen parent) {
      this.parentScreen = parent;
   }

   /**
    * Rebuilds equipCandidates and equipMenu together so that menu row n shows equipCandidates[n].
    * An id qualifies when its stock count is positive, its category equals slot, and
    * equipRules[equipType] lists it for that slot. The new ScrollMenu starts on its first row,
    * which is why listIndex goes back to 0; with no candidates the hint is cleared.
    */
   private void buildEquipList(int equipType, int slot) {
      this.equipCandidates = new Vector();
      this.equipMenu = new ScrollMenu(115, 140);
      this.equipMenu.setItemHeight(23);
      this.equipMenu.setItemAlign(new int[]{36, 40});
      this.equipMenu.setItemTypes(new int[]{0, 2});
      this.equipMenu.setItemWidths(new int[]{75, 60});

      for (int i = 0; i < playerData.equipCounts.length; i++) {
         if (playerData.equipCounts[i] > 0 && GameData.equipTable[i].category == slot && isEquippable(i, equipType, slot)) {
            this.equipCandidates.addElement(new Integer(i));
            SlotArray row = new SlotArray(2);
            String name = GameData.equipTable[i].name;
            int count = playerData.equipCounts[i];
            row.set(0, name);
            row.setWithImage(1, new Integer(count), this.numImage);
            this.equipMenu.addItem(row);
         }
      }

      // The hint follows the first row because a fresh menu's cursor sits there.
      if (this.equipCandidates.size() > 0) {
         ((Integer)this.equipCandidates.firstElement()).intValue();
         this.hintBar.setText(
            new StringBuffer().append(GameData.equipTable[((Integer)this.equipCandidates.firstElement()).intValue()].description).append("  ").toString()
         );
         this.listIndex = 0;
         return;
      }
      this.hintBar.setText("");
      this.listIndex = 0;
   }

   /**
    * Searches, one by one, the id array stored at position slot in equipRules[equipType]. An id
    * not in that array is refused even when its category matches.
    */
   private static boolean isEquippable(int equipId, int equipType, int slot) {
      ItemQueue rules = GameData.equipRules[equipType];
      int[] allowed = (int[])rules.get(slot);

      for (int i = 0; i < allowed.length; i++) {
         if (allowed[i] == equipId) {
            return true;
         }
      }

      return false;
   }

   /**
    * Rebuilds inventory and itemMenu from itemCounts. An id whose count has fallen to zero gets no
    * row, so later rows shift up by one.
    */
   private void buildInventoryMenu() {
      this.inventory = new Vector();
      this.itemMenu = new ScrollMenu(115, 140);
      this.itemMenu.setItemHeight(23);
      this.itemMenu.setItemAlign(new int[]{36, 40});
      this.itemMenu.setItemTypes(new int[]{0, 2});
      this.itemMenu.setItemWidths(new int[]{75, 63});

      for (int i = 0; i < playerData.itemCounts.length; i++) {
         if (playerData.itemCounts[i] > 0) {
            this.inventory.addElement(new Integer(i));
            SlotArray row = new SlotArray(2);
            String name = GameData.itemTable[i].name;
            int count = playerData.itemCounts[i];
            row.set(0, name);
            row.setWithImage(1, new Integer(count), this.numImage);
            this.itemMenu.addItem(row);
         }
      }

      // Restores the previous cursor so the list keeps its place after an item is used. Callers
      // reset itemCursor to 0 when the chosen item runs out, so the cursor stays inside the shorter
      // list.
      this.itemMenu.cursor = this.itemCursor;
   }

   /**
    * Paints one frame. Mode 1 covers the 240x320 screen with the pause text. Mode 0 draws the
    * captured backdrop, the centred panel and then the page for screenState. Overlay states such
    * as 16, 19, 20, 23, 25 and 26 first redraw the page beneath them and then their box, so the
    * box always ends up on top.
    */
   public final void draw(Graphics g) {
      g.setFont(Fonts.font);
      switch (this.mode) {
         case 0:
            // Inventory.image is the backdrop behind the menu. Every path that leaves the menu sets
            // it to null first.
            g.drawImage(Inventory.image, 0, 0, 20);
            // Anchor 3 is HCENTER|VCENTER, so the panel is centred on (120, 160) and panelX/panelY
            // are its top-left corner.
            g.drawImage(this.backImage, 120, 160, 3);
            switch (this.screenState) {
               case 0:
                  this.drawTabPage(g);
                  break;
               case 5:
                  this.drawMainMenu(g);
                  break;
               case 6:
                  this.drawSaveSlots(g);
                  break;
               case 10:
                  this.drawTabPage(g);
                  if (this.showingMessage) {
                     this.messageBox.paint(g);
                  }
                  break;
               case 11:
                  // State 11 shows the candidate list over the equipment page it was opened from.
                  this.drawEquipPanel(g);
                  this.drawEquipSwap(g);
                  drawSoftKeys(g, "\u66f4\u6362\u88c5\u5907", "\u8fd4\u56de");
                  break;
               case 12:
                  this.drawPartySelect(g);
                  break;
               case 14:
                  this.drawPartySelect(g);
                  break;
               case 15:
                  this.drawSkillPanel(g);
                  if (this.showingMessage) {
                     this.messageBox.paint(g);
                  }
                  break;
               case 16:
                  this.drawSaveSlots(g);
                  // In this confirmation, update() answers 32768 by saving and 65536 by returning
                  // to the slot list.
                  Gfx.drawPanel(g, 45, 130, 150, 60);
                  g.setColor(0);
                  g.drawString("\u786e\u5b9e\u8986\u76d6\u6b64\u8bb0\u5f55\uff1f", 120, 135, 17);
                  g.drawString("\u786e\u5b9a", 62, 188, 36);
                  g.drawString("\u53d6\u6d88", 178, 188, 40);
                  break;
               case 17:
                  // State 17 saves on its first update, so this panel shows only in frames drawn
                  // before that update.
                  Gfx.drawPanel(g, 60, 130, 120, 30);
                  g.setColor(0);
                  g.drawString("\u6b63\u5728\u4fdd\u5b58...", 120, 135, 17);
                  break;
               case 18:
                  this.drawEquipSwap(g);
                  if (this.messageBox != null) {
                     this.messageBox.paint(g);
                  }
                  break;
               case 19:
                  this.drawSkillPanel(g);
                  Gfx.drawPanel(g, 70, 145, 100, 30);
                  g.setColor(0);
                  g.drawString("\u6cd5\u529b\u4e0d\u8db3!", 120, 150, 17);
                  break;
               case 20:
                  this.drawEquipPanel(g);
                  drawBox(g, 70, 130, 100, 60);
                  g.setColor(0);
                  g.drawString("\u9009\u62e9\u64cd\u4f5c", 120, 135, 17);
                  // The highlighted word follows equipMode: 0 the left option, 1 the right,
                  // matching the 4112 and 8256 masks in update.
                  if (this.equipMode == 0) {
                     ImageUtil.drawText(g, "\u66f4\u6362", 80, 183, 36, 16777215, 43520);
                     g.setColor(10066329);
                     g.drawString("\u8131\u4e0b", 160, 183, 40);
                  } else {
                     g.setColor(10066329);
                     g.drawString("\u66f4\u6362", 80, 183, 36);
                     ImageUtil.drawText(g, "\u8131\u4e0b", 160, 183, 40, 16777215, 43520);
                  }
                  drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
                  break;
               case 21:
                  g.setColor(0);
                  ImageUtil.drawText(g, this.menuLabels[1], 120, this.panelY + 70, 17, 0, 16777215);
                  // The box marks the pending soundOn value, not GameState.soundOn, which changes
                  // only on 49184.
                  if (this.soundOn) {
                     drawBox(g, 55, this.panelY + 100, 50, 30);
                     g.setColor(0);
                     g.drawString("\u5f00\u542f", 80, this.panelY + 110, 17);
                     g.drawString("\u5173\u95ed", 160, this.panelY + 110, 17);
                  } else {
                     drawBox(g, 135, this.panelY + 100, 50, 30);
                     g.setColor(0);
                     g.drawString("\u5f00\u542f", 80, this.panelY + 110, 17);
                     g.drawString("\u5173\u95ed", 160, this.panelY + 110, 17);
                  }
                  drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
                  break;
               case 22:
                  g.setColor(0);
                  ImageUtil.drawText(g, this.menuLabels[2], 120, this.panelY + 30, 17, 0, 16777215);
                  this.helpView.draw(g, this.panelX + 30, this.panelY + 55);
                  drawSoftKeys(g, "", "\u8fd4\u56de");
                  break;
               case 23:
                  this.drawTabPage(g);
                  drawBox(g, 80, 145, 80, 30);
                  g.setColor(0);
                  g.drawString("\u4e0d\u80fd\u4f7f\u7528", 120, 150, 17);
                  break;
               case 24:
                  // subMenuIndex picks the character-page tab. Tab 0 is drawn here directly and
                  // reads playerData.party[roleIndex].baseStats().
                  switch (this.subMenuIndex) {
                     case 0:
                        this.drawPersonTabs(g, 0, 1, 2, 3, 0);
                        g.drawImage(this.headImages[this.roleIndex], this.panelX + 20, 80, 20);
                        g.drawImage(this.nameImages[this.roleIndex], this.panelX + 20, 145, 20);
                        String[] combatLabels = {"\u653b\u51fb\u529b", "\u9632\u5fa1\u529b"};
                        String[] attributeLabels = {"\u529b\u91cf", "\u654f\u6377", "\u667a\u529b"};
                        String[] chanceLabels = {"\u95ea\u907f", "\u66b4\u51fb", "\u66b4\u4f24"};

                        // Each loop subtracts its start index to pick the label row. baseStats 5
                        // and 6 fill the first group, 2 to 4 the second and 7 to 9 the third. For
                        // example, i = 8 draws chanceLabels[1] at panelY + 185 with a percent sign
                        // at its right.
                        for (int i = 5; i < 7; i++) {
                           g.setColor(0);
                           ImageUtil.drawText(g, combatLabels[i - 5], 105, this.panelY + 45 + (i - 5) * 20, 20, 16777215, 0);
                           ImageUtil.drawNumber(g, this.numImage, playerData.party[this.roleIndex].baseStats()[i],
                              this.panelX + this.backImage.getWidth() - 30, this.panelY + 50 + (i - 5) * 20, 24, 0);
                        }

                        for (int i = 2; i < 5; i++) {
                           g.setColor(0);
                           ImageUtil.drawText(g, attributeLabels[i - 2], 105, this.panelY + 95 + (i - 2) * 20, 20, 14045463, 0);
                           ImageUtil.drawNumber(g, this.numImage, playerData.party[this.roleIndex].baseStats()[i],
                              this.panelX + this.backImage.getWidth() - 30, this.panelY + 100 + (i - 2) * 20, 24, 0);
                        }

                        for (int i = 7; i < 10; i++) {
                           g.setColor(0);
                           ImageUtil.drawText(g, chanceLabels[i - 7], 105, this.panelY + 165 + (i - 7) * 20, 20, 14045463, 0);
                           ImageUtil.drawNumber(g, this.numImage, playerData.party[this.roleIndex].baseStats()[i],
                              this.panelX + this.backImage.getWidth() - 40, this.panelY + 170 + (i - 7) * 20, 24, 0);
                           ImageUtil.drawText(g, "%", this.panelX + this.backImage.getWidth() - 20, this.panelY + 165 + (i - 7) * 20, 24, 16777168, 0);
                        }
                        break;
                     case 1:
                        this.drawSkillPanel(g);
                        break;
                     case 2:
                        this.drawEquipPanel(g);
                        drawSoftKeys(g, "\u67e5\u770b\u53ef\u66f4\u6362\u88c5\u5907", "\u8fd4\u56de");
                        break;
                     case 3:
                        this.drawTalentPanel(g);
                        break;
                     default:
                        break;
                  }
                  break;
               case 25:
                  this.drawSkillPanel(g);
                  drawBox(g, 80, 145, 80, 30);
                  g.setColor(0);
                  g.drawString("\u4e0d\u80fd\u4f7f\u7528", 120, 150, 17);
                  break;
               case 26:
                  this.drawMainMenu(g);
                  drawBox(g, 30, 90, 180, 140);
                  g.setColor(16777215);
                  g.drawString("\u9000\u51fa\u6e38\u620f\uff1f", 120, 135, 17);
                  g.drawString("\u786e\u5b9a", 42, 208, 36);
                  g.drawString("\u53d6\u6d88", 198, 208, 40);
                  break;
               case 28:
                  this.drawTalentPanel(g);
                  if (this.messageBox != null) {
                     this.messageBox.paint(g);
                  }
                  break;
               default:
                  break;
            }
            break;
         // Pause screen drawn over everything; update leaves mode 1 on any key.
         case 1:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16711680);
            g.drawString("\u6e38\u620f\u6682\u505c", 120, 145, 17);
            g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 175, 17);
            break;
         default:
            break;
      }
   }

   /**
    * Draws tab 2 of the character page. The highlight bar sits at panelY + 102 + 20 * equipSlot,
    * then one icon and name is drawn per slot from y 140 in the same 20-pixel step. Slots whose id
    * is below 0 are left empty.
    */
   private void drawEquipPanel(Graphics g) {
      this.drawPersonTabs(g, 0, 1, 2, 3, 2);
      g.drawImage(this.headImages[this.roleIndex], 120, this.panelY + 60, 3);
      // Two 90-pixel pieces of motionImage, centred at x 75 and 165, make up the slot highlight
      // bar.
      g.drawRegion(this.motionImage, 0, 0, 90, this.motionImage.getHeight(), 0, 75, this.panelY + 102 + this.equipSlot * 20, 3);
      g.drawRegion(this.motionImage, 10, 0, 90, this.motionImage.getHeight(), 0, 165, this.panelY + 102 + this.equipSlot * 20, 3);
      g.drawImage(this.backImage2, this.panelX + 30, this.panelY + 95, 20);

      for (int i = 0; i < playerData.party[this.roleIndex].equipIds.length; i++) {
         if (GameState.playerStates[this.roleIndex].equipIds[i] >= 0) {
            int equipId = GameState.playerStates[this.roleIndex].equipIds[i];
            g.drawImage(ImageLoader.loadIcon(4, GameData.equipTable[equipId].iconIndex), 110, 140 + i * 20, 3);
            ImageUtil.drawText(g, GameData.equipTable[equipId].name, 130, 140 - Fonts.font.getHeight() / 2 + i * 20, 20, 5836330, 16777215);
         }
      }
   }

   /**
    * Blinks a box behind the selected tab while frameCounter is below 7, then draws the tab strip
    * image over it. The four x positions follow tab order 0 to 3.
    */
   private void drawPersonTabs(Graphics g, int tab0, int tab1, int tab2, int tab3, int selected) {
      if (selected == 0 && this.frameCounter < 7) {
         drawBox(g, 35, this.panelY + 10, 40, 20);
      }

      if (selected == 1 && this.frameCounter < 7) {
         drawBox(g, 78, this.panelY + 10, 40, 20);
      }

      if (selected == 2 && this.frameCounter < 7) {
         drawBox(g, 121, this.panelY + 10, 40, 20);
      }

      if (selected == 3 && this.frameCounter < 7) {
         drawBox(g, 166, this.panelY + 10, 40, 20);
      }

      g.drawImage(this.personImage, 120, this.panelY + 20, 3);
   }

   /**
    * Same blinking highlight as drawPersonTabs, drawn under the state-0 tab strip.
    */
   private void drawMenuTabs(Graphics g, int tab0, int tab1, int tab2, int tab3, int selected) {
      if (selected == 0 && this.frameCounter < 7) {
         drawBox(g, 35, this.panelY + 10, 40, 20);
      }

      if (selected == 1 && this.frameCounter < 7) {
         drawBox(g, 78, this.panelY + 10, 40, 20);
      }

      if (selected == 2 && this.frameCounter < 7) {
         drawBox(g, 121, this.panelY + 10, 40, 20);
      }

      if (selected == 3 && this.frameCounter < 7) {
         drawBox(g, 166, this.panelY + 10, 40, 20);
      }

      g.drawImage(this.menuImage, 120, this.panelY + 20, 3);
   }

   /**
    * Fills a rectangle in colorShadow and adds a two-line frame. drawRect covers width + 1 pixels,
    * so the outer line spans x to x + width. The inner line, one pixel in with width - 2, spans x
    * + 1 to x + width - 1, leaving no gap between the two.
    */
   public static void drawBox(Graphics g, int x, int y, int width, int height) {
      g.setColor(colorShadow);
      g.fillRect(x, y, width, height);
      g.setColor(colorBorder);
      g.drawRect(x, y, width, height);
      g.setColor(colorFill);
      g.drawRect(x + 1, y + 1, width - 2, height - 2);
   }

   /**
    * The highlight box is as tall as the 30-pixel row step, so row menuIndex's box starts at
    * panelY + 45 + 30 * menuIndex and its label sits 8 pixels lower.
    */
   private void drawMainMenu(Graphics g) {
      this.drawMenuTabs(g, 0, 1, 2, 3, 3);
      drawBox(g, this.panelX + 40, this.panelY + 45 + this.menuIndex * 30, 125, 30);
      g.setColor(0);

      for (int i = 0; i < this.menuLabels.length; i++) {
         ImageUtil.drawText(g, this.menuLabels[i], 120, this.panelY + 53 + i * 30, 17, 0, 16777215);
      }
   }

   /**
    * Rows are 25 pixels apart. A used record shows its saved date and, 11 pixels lower, its hour
    * and minute; an unused one shows a numbered label starting at 1. update wraps recordIndex at
    * 3, so only the first four records can be selected.
    */
   private void drawSaveSlots(Graphics g) {
      g.setColor(0);
      ImageUtil.drawText(g, this.menuLabels[0], 120, this.panelY + 30, 17, 0, 16777215);
      drawBox(g, this.panelX + 50, this.panelY + 60 + this.recordIndex * 25, 110, 25);

      for (int i = 0; i < GameState.saveRecords.length; i++) {
         g.setColor(0);
         if (!GameState.saveRecords[i].used) {
            g.drawString(new StringBuffer().append("\u8bb0\u5f55").append(i + 1).toString(), 120, this.panelY + 63 + i * 25, 17);
         } else {
            ImageUtil.drawDate(g, this.numImage, this.slashImage, GameState.saveRecords[i].year, GameState.saveRecords[i].month,
               GameState.saveRecords[i].day, this.panelX + 70, this.panelY + 63 + i * 25, 20, 0);
            ImageUtil.drawDate2(g, this.numImage, this.colonImage, GameState.saveRecords[i].hour, GameState.saveRecords[i].minute,
               this.panelX + 70, this.panelY + 74 + i * 25, 20, 0);
         }
      }

      drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
   }

   /**
    * Draws tab 1 of the character page. Only as many rows as paintScrollBar returns are painted,
    * with row i showing skillList[scrollOffset + i], and skillMenuIndex places the highlight on
    * its visible row. The progress column depends on the skill's stats[10]: 0 shows level over
    * maxLevelA, 1 shows level over maxLevelB, 2 shows a fixed label and other values show nothing.
    */
   private void drawSkillPanel(Graphics g) {
      this.drawPersonTabs(g, 0, 1, 2, 3, 1);
      int visible = this.skillMenu.paintScrollBar(g, this.panelX + 30, this.panelY);
      ImageUtil.drawText(g, "\u6280\u80fd\u540d\u79f0", 45, this.panelY + 65, 36, 16777215, 0);
      ImageUtil.drawText(g, "\u719f\u7ec3\u5ea6", 145, this.panelY + 65, 36, 16777215, 0);
      // Two overlapping pieces make a bar wider than motionImage: the first 19/20 anchored
      // TOP|LEFT and the last 19/20 anchored TOP|RIGHT. With a 100-pixel image each piece is 95
      // wide, cut from 0..95 and 5..100, so both ends of the image show at the bar's ends.
      g.drawRegion(this.motionImage, 0, 0, this.motionImage.getWidth() / 20 * 19, this.motionImage.getHeight(), 0, this.panelX + 10,
         this.panelY + 75 + this.skillMenuIndex * this.skillMenu.itemHeight, 20);
      g.drawRegion(
         this.motionImage, this.motionImage.getWidth() / 20, 0, this.motionImage.getWidth() / 20 * 19, this.motionImage.getHeight(), 0,
         this.backImage.getWidth(), this.panelY + 75 + this.skillMenuIndex * this.skillMenu.itemHeight, 24
      );

      for (int i = 0; i < visible; i++) {
         // Rows are grey unless the type's high nibble is 0x10 or 0x30, the same test
         // handleSkillSelect applies before a skill can be used here.
         if ((GameData.skillTable[((Integer)this.skillList.elementAt(i + this.skillMenu.scrollOffset)).intValue()].type & 0xf0) != 16
            && (GameData.skillTable[((Integer)this.skillList.elementAt(i + this.skillMenu.scrollOffset)).intValue()].type & 0xf0) != 48) {
            g.setColor(6710886);
         } else {
            g.setColor(16777215);
         }

         SlotArray row = this.skillMenu.getItem(i + this.skillMenu.scrollOffset);
         this.skillMenu.paintItem(g, row, this.panelX + 30, this.panelY + 70 + this.skillMenu.itemHeight * i);
         g.setColor(0);
         switch (GameData.skillTable[((Integer)this.skillList.elementAt(i + this.skillMenu.scrollOffset)).intValue()].stats[10]) {
            case 0:
               ImageUtil.drawRatio(g, this.numImage, this.slashImage,
                  GameData.skillTable[((Integer)this.skillList.elementAt(i + this.skillMenu.scrollOffset)).intValue()].level,
                  maxLevelA, 175, this.panelY + 80 + this.skillMenu.itemHeight * i, 24, 0);
               break;
            case 1:
               ImageUtil.drawRatio(g, this.numImage, this.slashImage,
                  GameData.skillTable[((Integer)this.skillList.elementAt(i + this.skillMenu.scrollOffset)).intValue()].level,
                  maxLevelB, 175, this.panelY + 80 + this.skillMenu.itemHeight * i, 24, 0);
               break;
            case 2:
               ImageUtil.drawText(g, "\u6700\u9ad8\u7ea7", 145, this.panelY + 75 + this.skillMenu.itemHeight * i, 20, 0, 16777215);
               break;
            default:
               break;
         }
      }

      // The bottom bar uses the same two-piece cut as the row highlight and sits behind the hint
      // text.
      g.drawRegion(this.motionImage, 0, 0, this.motionImage.getWidth() / 20 * 19, this.motionImage.getHeight(), 0, this.panelX + 5,
         this.panelY + this.backImage.getHeight() - 50, 20);
      g.drawRegion(
         this.motionImage, this.motionImage.getWidth() / 20, 0, this.motionImage.getWidth() / 20 * 19, this.motionImage.getHeight(), 0,
         this.backImage.getWidth() + 9, this.panelY + this.backImage.getHeight() - 50, 24
      );
      this.hintBar.paint(g, 16777215);
      drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
   }

   /**
    * Draws the candidate list for state 11, or a notice box when buildEquipList found nothing for
    * this slot.
    */
   private void drawEquipSwap(Graphics g) {
      if (this.equipCandidates.size() <= 0) {
         drawBox(g, this.panelX + 40, this.panelY + 110, 120, 40);
         g.setColor(0);
         g.drawString("\u65e0\u88c5\u5907\u53ef\u6362", 120, 160, 17);
      } else {
         drawBox(g, this.panelX + 15, this.panelY + 80, 170, 110);
         this.equipMenu.paint(g, this.panelX + 25, this.panelY + 85);
      }

      g.drawRegion(this.motionImage, 0, 0, this.motionImage.getWidth() / 20 * 19, this.motionImage.getHeight(), 0, this.panelX + 5,
         this.panelY + this.backImage.getHeight() - 50, 20);
      g.drawRegion(
         this.motionImage, this.motionImage.getWidth() / 20, 0, this.motionImage.getWidth() / 20 * 19, this.motionImage.getHeight(), 0,
         this.backImage.getWidth() + 9, this.panelY + this.backImage.getHeight() - 50, 24
      );
      this.hintBar.paint(g, 16777215);
   }

   /**
    * Target picker for states 12 and 14. Rows are 65 pixels apart and only present members are
    * drawn; each shows stats 0 and 1 over their maxima from getMaxStats().
    */
   private void drawPartySelect(Graphics g) {
      g.setColor(0);
      ImageUtil.drawText(g, "\u9009\u62e9\u4eba\u7269", 120, this.panelY + 23, 17, 1048320, 0);
      drawBox(g, this.panelX + 15, this.panelY + 50 + this.partyIndex * 65, 160, 50);
      char[] statLabels = {'\u8840', '\u6c14'};

      for (int i = 0; i < playerData.partyPresent.length; i++) {
         if (playerData.partyPresent[i]) {
            g.drawImage(this.headImages[i], this.panelX + 15, this.panelY + 40 + i * 65, 20);

            for (int j = 0; j < 2; j++) {
               g.setColor(0);
               g.drawChar(statLabels[j], this.panelX + 75, this.panelY + 57 + i * 65 + j * 20, 20);
               ImageUtil.drawRatio(g, this.numImage, this.slashImage, playerData.party[i].stats[j], playerData.party[i].getMaxStats()[j],
                  this.panelX + this.backImage.getWidth() - 35, this.panelY + 60 + i * 65 + j * 20, 24, 0);
            }
         }
      }

      drawSoftKeys(g, "\u786e\u8ba4", "\u8fd4\u56de");
   }

   /**
    * Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) at y 318 pin the labels to the lower corners.
    * An empty string leaves that corner blank, as on the help page.
    */
   private static void drawSoftKeys(Graphics g, String left, String right) {
      ImageUtil.drawText(g, left, 2, 318, 36, 0, 15525835);
      ImageUtil.drawText(g, right, 238, 318, 40, 0, 15525835);
   }

   /**
    * Draws the state-0 page for the current tab: 0 the party overview, 1 the item list with its
    * hint, 2 the current quest, 3 the system menu.
    */
   private void drawTabPage(Graphics g) {
      switch (this.subState) {
         case 0:
            this.drawMenuTabs(g, 0, 1, 2, 3, 0);
            g.setColor(14077102);
            ImageUtil.drawText(g, new StringBuffer().append("\u91d1\u94b1:    ").append(GameState.gold).toString(), 120,
               160 + this.backImage.getHeight() / 2 - 8, 33, 16774486, 0);
            // The money icon marks the selected member; its y step of 60 matches the member rows
            // below.
            g.drawImage(this.moneyIcon, this.panelX + 9, this.panelY + 38 + this.roleIndex * 60, 20);

            for (int i = 0; i < playerData.partyPresent.length; i++) {
               if (playerData.partyPresent[i]) {
                  g.drawImage(this.headImages[i], this.panelX + 42, this.panelY + 68 + i * 60, 3);
                  ImageUtil.drawNumber(g, this.smallNumImage, playerData.party[i].level, this.panelX + 65, this.panelY + 83 + i * 60, 24, 0);
                  g.drawImage(this.playerImage, this.panelX + 67, this.panelY + 41 + i * 60, 20);

                  for (int j = 0; j < 3; j++) {
                     g.setColor(0);
                     // Rows 0 and 1 show stats over getMaxStats(). Row 2 shows exp against
                     // levelThresholds[level - 1] of the member's growth type, so level must be at
                     // least 1.
                     if (j == 2) {
                        // large experience values use the smaller digit image
                        if (GameData.growth[playerData.party[i].type].levelThresholds[playerData.party[i].level - 1] > 100000) {
                           ImageUtil.drawRatio(g, this.zeroNumImage, this.slashImage, playerData.party[i].exp,
                              GameData.growth[playerData.party[i].type].levelThresholds[playerData.party[i].level - 1],
                              this.panelX + this.backImage.getWidth() - 20, this.panelY + 45 + i * 60 + 40, 24, 0);
                        } else {
                           ImageUtil.drawRatio(g, this.numImage, this.slashImage, playerData.party[i].exp,
                              GameData.growth[playerData.party[i].type].levelThresholds[playerData.party[i].level - 1],
                              this.panelX + this.backImage.getWidth() - 20, this.panelY + 45 + i * 60 + 40, 24, 0);
                        }
                     } else {
                        ImageUtil.drawRatio(g, this.numImage, this.slashImage, playerData.party[i].stats[j], playerData.party[i].getMaxStats()[j],
                           this.panelX + this.backImage.getWidth() - 20, this.panelY + 45 + i * 60 + j * 20, 24, 0);
                     }
                  }
               }
            }

            drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
            return;
         case 1:
            this.drawMenuTabs(g, 0, 1, 2, 3, 1);
            this.itemMenu.paint(g, this.panelX + 30, this.panelY + 45);
            g.drawRegion(
               this.motionImage, 0, 0, this.motionImage.getWidth() / 20 * 19, this.motionImage.getHeight(), 0, this.panelX + 5,
               this.panelY + this.backImage.getHeight() - 50, 20
            );
            g.drawRegion(
               this.motionImage, this.motionImage.getWidth() / 20, 0, this.motionImage.getWidth() / 20 * 19, this.motionImage.getHeight(), 0,
               this.backImage.getWidth() + 9, this.panelY + this.backImage.getHeight() - 50, 24
            );
            this.hintBar.paint(g, 16777215);
            drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
            return;
         case 2:
            this.drawMenuTabs(g, 0, 1, 2, 3, 2);
            ImageUtil.drawText(g, "\u5f53\u524d\u4efb\u52a1\uff1a", 80, this.panelY + 50, 17, 63231, 0);
            // Title and place share the index chapter[1] - 1, so a chapter value of 3 shows entry
            // 2 of both arrays.
            ImageUtil.drawText(g, this.questTitles[GameState.chapter[1] - 1], 120, this.panelY + 85, 17, 16776960, 0);
            ImageUtil.drawText(g, "\u4efb\u52a1\u5730\u70b9\uff1a", 80, this.panelY + 120, 17, 63231, 0);
            ImageUtil.drawText(g, this.questPlaces[GameState.chapter[1] - 1], 120, this.panelY + 155, 17, 16776960, 0);
            drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
            return;
         case 3:
            this.drawMainMenu(g);
            drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
            break;
         default:
            break;
      }
   }

   /**
    * Runs one frame of input. In mode 0 it syncs audio to GameState.soundOn every frame, then
    * dispatches on screenState. Most handlers end by calling setSubState, and the new state is
    * drawn from the next frame. Mode 1 only waits for a key.
    */
   public final void update() {
      switch (this.mode) {
         case 0:
            if (GameState.soundOn) {
               GameState.audio.startPlayback(GameState.audio.volume);
            } else {
               GameState.audio.stopPlayback();
            }

            switch (this.screenState) {
               case 0:
                  // The counter is tested before it grows, so it runs 0 to 15 and wraps. That is a
                  // 16-frame cycle in which values 0 to 6 show the blinking tab box.
                  if (this.frameCounter++ >= 15) {
                     this.frameCounter = 0;
                  }

                  this.animTick++;
                  if (this.animTick > this.animMax) {
                     this.animTick = 0;
                  }

                  // 8256 and 4112 step the tab forward and back with wrap-around. The blink
                  // restarts so the new tab lights up at once, and onTabChanged refreshes the item
                  // hint.
                  if (KeyInput.pressed(8256)) {
                     this.frameCounter = 0;
                     this.subState++;
                     if (this.subState > 3) {
                        this.subState = 0;
                     }

                     this.onTabChanged(this.subState);
                  }

                  if (KeyInput.pressed(4112)) {
                     this.frameCounter = 0;
                     this.subState--;
                     if (this.subState < 0) {
                        this.subState = 3;
                     }

                     this.onTabChanged(this.subState);
                  }

                  switch (this.subState) {
                     case 0:
                        // 2304 and 1028 move to the next or previous party index, skipping absent
                        // members. The skip loop only ends on a present member, so at least one
                        // partyPresent entry must be true.
                        if (KeyInput.pressed(2304)) {
                           this.roleIndex++;
                           if (this.roleIndex > playerData.party.length - 1) {
                              this.roleIndex = 0;
                           }

                           while (!playerData.partyPresent[this.roleIndex]) {
                              this.roleIndex++;
                              if (this.roleIndex > playerData.party.length - 1) {
                                 this.roleIndex = 0;
                              }
                           }
                        }

                        if (KeyInput.pressed(1028)) {
                           this.roleIndex--;
                           if (this.roleIndex < 0) {
                              this.roleIndex = playerData.party.length - 1;
                           }

                           while (!playerData.partyPresent[this.roleIndex]) {
                              this.roleIndex--;
                              if (this.roleIndex < 0) {
                                 this.roleIndex = playerData.party.length - 1;
                              }
                           }
                        }

                        // 49184 opens the character page (state 24) for roleIndex, first
                        // recomputing that role's unspent talent points.
                        if (KeyInput.pressed(49184)) {
                           KeyInput.clear();

                           // Adds up field 1, the points spent, of every talent of this role.
                           for (int i = 0; i < this.talents[this.roleIndex].length; i++) {
                              this.spentSum += this.talents[this.roleIndex][i][1];
                           }

                           this.spentPoints = this.spentSum;
                           // spentSum goes back to zero so the next press sums from scratch. For
                           // example, level 10, bonus 2 and 3 points spent give 1 + 10/3 + 2 - 3 =
                           // 3 points left.
                           this.spentSum = 0;
                           // remaining talent points: one plus one per three levels plus bonus, minus points spent
                           this.talentPoints[this.roleIndex] = 1 + GameState.playerStates[this.roleIndex].level / 3 + this.bonusPoints[this.roleIndex] - this.spentPoints;
                           this.setSubState((byte)24);
                        }
                        break;
                     case 1:
                        // Tab 1 reads keys only while the list has rows, since every action
                        // indexes inventory.
                        if (this.inventory.size() > 0) {
                           this.hintBar.update();
                           if (KeyInput.pressed(2304)) {
                              this.itemMenu.moveDown();
                              this.showItemInfo();
                              // itemCursor survives the next rebuild of the list; itemIndex is the
                              // row the later states act on.
                              this.itemCursor = this.itemMenu.cursor;
                              this.itemIndex = this.itemMenu.cursor;
                           }

                           if (KeyInput.pressed(1028)) {
                              this.itemMenu.moveUp();
                              this.showItemInfo();
                              this.itemCursor = this.itemMenu.cursor;
                              this.itemIndex = this.itemMenu.cursor;
                           }

                           if (KeyInput.pressed(49184)) {
                              this.itemIndex = this.itemMenu.cursor;
                              // Types 19 and 20 each spend one item and reload the world at a
                              // fixed map and start cell. menuOpen and Inventory.image are cleared
                              // before a new Loader replaces the screen, as on every exit path.
                              if (GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].type == 19) {
                                 playerData.itemCounts[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()]--;
                                 GameState.targetMap = 0;
                                 GameState.startX = 35;
                                 GameState.startY = 26;
                                 GameState.menuOpen = false;
                                 Inventory.image = null;
                                 GameCanvas.currentScreen = new Loader(new GameView());
                                 break;
                              }

                              if (GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].type == 20) {
                                 playerData.itemCounts[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()]--;
                                 GameState.targetMap = 1;
                                 GameState.startX = 16;
                                 GameState.startY = 13;
                                 GameState.menuOpen = false;
                                 Inventory.image = null;
                                 GameCanvas.currentScreen = new Loader(new GameView());
                                 break;
                              }

                              // Only items whose typeFlags high nibble is 0x10 or 0x30 are usable
                              // here; others show the state-23 notice. The low nibble then
                              // decides: 2 picks one target in state 12, 3 applies to every
                              // present member at once, and any other value does nothing.
                              if ((GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].typeFlags & 0xf0) != 16
                                 && (GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].typeFlags & 0xf0) != 48) {
                                 this.setSubState((byte)23);
                                 break;
                              }

                              switch (GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].typeFlags & 0xf) {
                                 case 2:
                                    this.setSubState((byte)12);
                                    break;
                                 case 3:
                                    // Non-consumable items keep their count. A count that reaches
                                    // 0 resets itemCursor, so the rebuilt list starts at its top
                                    // row.
                                    if (GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].consumable) {
                                       playerData.itemCounts[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()]--;
                                    }

                                    if (playerData.itemCounts[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()] <= 0) {
                                       this.itemCursor = 0;
                                    }

                                    // A fresh queue for each use, so the messages in state 10 name
                                    // only this use's targets.
                                    this.targetQueue = new Vector();

                                    for (int i = 0; i < playerData.partyPresent.length; i++) {
                                       if (playerData.partyPresent[i]) {
                                          this.applyItemTo(i);
                                       }
                                    }

                                    this.setSubState((byte)10);
                                    break;
                                 default:
                                    break;
                              }
                           }
                        }
                        break;
                     case 3:
                        this.handleMenuInput();
                        break;
                     default:
                        break;
                  }

                  // 65536 closes the menu from any tab and returns to the parent screen. It is
                  // checked after the tab handling in the same frame.
                  if (KeyInput.pressed(65536)) {
                     GameState.menuOpen = false;
                     Inventory.image = null;
                     GameCanvas.currentScreen = this.parentScreen;
                  }
                  break;
               case 1:
                  this.handleEquipSlots();
                  break;
               case 4:
                  this.handleSkillSelect();
                  break;
               case 5:
                  this.handleMenuInput();
                  break;
               case 6:
                  // Save-slot cursor, 0 to 3 with wrap-around. recordInfo puts the slot's date or
                  // an empty-slot note in the hint bar.
                  if (KeyInput.pressed(2304)) {
                     this.recordIndex++;
                     if (this.recordIndex > 3) {
                        this.recordIndex = 0;
                     }

                     this.recordInfo();
                  }

                  if (KeyInput.pressed(1028)) {
                     this.recordIndex--;
                     if (this.recordIndex < 0) {
                        this.recordIndex = 3;
                     }

                     this.recordInfo();
                  }

                  // 49184 on a used slot asks for confirmation in state 16. An empty slot goes to
                  // state 17, which saves on its next update.
                  if (KeyInput.pressed(49184)) {
                     if (GameState.saveRecords[this.recordIndex].used) {
                        this.setSubState((byte)16);
                     } else {
                        this.setSubState((byte)17);
                     }
                  }

                  if (KeyInput.pressed(65536)) {
                     this.setSubState((byte)0);
                  }
                  break;
               case 10:
                  this.showRewardMessage();
                  break;
               case 11:
                  this.hintBar.update();
                  // 65536 returns to the character page.
                  if (KeyInput.pressed(65536)) {
                     this.setSubState((byte)24);
                  }

                  if (this.equipCandidates.size() > 0) {
                     if (KeyInput.pressed(2304)) {
                        this.equipMenu.moveDown();
                        ((Integer)this.equipCandidates.elementAt(this.equipMenu.cursor)).intValue();
                        this.hintBar.setText(
                           new StringBuffer().append(GameData.equipTable[((Integer)this.equipCandidates.elementAt(this.equipMenu.cursor)).intValue()].description)
                              .append("  ").toString()
                        );
                        this.listIndex = this.equipMenu.cursor;
                     }

                     if (KeyInput.pressed(1028)) {
                        this.equipMenu.moveUp();
                        ((Integer)this.equipCandidates.elementAt(this.equipMenu.cursor)).intValue();
                        this.hintBar.setText(
                           new StringBuffer().append(GameData.equipTable[((Integer)this.equipCandidates.elementAt(this.equipMenu.cursor)).intValue()].description)
                              .append("  ").toString()
                        );
                        this.listIndex = this.equipMenu.cursor;
                     }

                     if (KeyInput.pressed(49184)) {
                        // A slot marked fixed in this character's growth entry cannot be changed.
                        // State 18 plays a notice bubble and then returns to this list.
                        if (GameData.growth[this.roleIndex].fixed[this.equipSlot]) {
                           this.setSubState((byte)18);
                           this.messageBox = new TextBubble("/C[ff0000]\u88c5\u5907\u56fa\u5b9a\u4e0d\u53ef\u66f4\u6362!       ");
                           break;
                        }

                        // Stock stays balanced because the worn piece goes back into equipCounts
                        // before the new one is taken out. Swapping worn id 3 (stock 0) for id 7
                        // (stock 2) leaves id 3 at 1 and id 7 at 1.
                        int equipId = ((Integer)this.equipCandidates.elementAt(this.listIndex)).intValue();
                        if (playerData.party[this.roleIndex].equipIds[this.equipSlot] >= 0) {
                           playerData.equipCounts[playerData.party[this.roleIndex].equipIds[this.equipSlot]]++;
                        }

                        playerData.party[this.roleIndex].unequip(playerData.party[this.roleIndex].equipIds[this.equipSlot]);
                        playerData.party[this.roleIndex].equip(equipId);
                        playerData.equipCounts[equipId]--;
                        playerData.party[this.roleIndex].equipIds[this.equipSlot] = equipId;
                        // The list is rebuilt so the stock counts it shows match the swap,
                        // including the piece that went back into stock.
                        this.buildEquipList(playerData.party[this.roleIndex].equipType, this.equipSlot);
                        this.setSubState((byte)24);
                     }
                  }
                  break;
               case 12:
                  this.handleItemTarget();
                  break;
               case 14:
                  this.handleSkillTarget();
                  break;
               case 15:
                  this.showSkillReward();
                  break;
               case 16:
                  // 32768 overwrites the used slot; both answers return to the slot list.
                  if (KeyInput.pressed(32768)) {
                     this.recordTime();
                     GameState.saveSlot(this.recordIndex);
                     this.setSubState((byte)6);
                  }

                  if (KeyInput.pressed(65536)) {
                     this.setSubState((byte)6);
                  }
                  break;
               case 17:
                  // Entered for an empty slot: stamps the time, saves and returns to the list
                  // within one update.
                  this.recordTime();
                  GameState.saveSlot(this.recordIndex);
                  this.setSubState((byte)6);
                  break;
               case 18:
                  this.hintBar.update();
                  // Input is cleared every frame while the bubble plays, so no key leaks through.
                  // The state returns to 11 when the bubble finishes.
                  KeyInput.clear();
                  this.messageBox.update();
                  if (this.messageBox.isComplete()) {
                     this.setSubState((byte)11);
                  }
                  break;
               case 19:
                  // Any latched key closes the shortfall notice and returns to the character page.
                  if (KeyInput.keyLatch != 0) {
                     this.setSubState((byte)24);
                     KeyInput.clear();
                  }
                  break;
               case 20:
                  // Only one key is handled per frame, in the order 65536, 4112, 8256, 49184,
                  // because each branch breaks out.
                  if (KeyInput.pressed(65536)) {
                     this.setSubState((byte)24);
                     break;
                  }

                  if (KeyInput.pressed(4112)) {
                     this.equipMode = 0;
                     break;
                  }

                  if (KeyInput.pressed(8256)) {
                     this.equipMode = 1;
                     break;
                  }

                  if (KeyInput.pressed(49184)) {
                     switch (this.equipMode) {
                        case 0:
                           // equipMode 0 builds the candidates for the character's equipType and
                           // this slot, then shows them in state 11.
                           this.buildEquipList(playerData.party[this.roleIndex].equipType, this.equipSlot);
                           this.showEquipHint();
                           this.setSubState((byte)11);
                           return;
                        case 1:
                           // equipMode 1: an empty slot (-1) just returns. Otherwise the worn
                           // piece goes back into stock, is unequipped and the slot is set to -1.
                           if (playerData.party[this.roleIndex].equipIds[this.equipSlot] == -1) {
                              this.setSubState((byte)24);
                              return;
                           }

                           playerData.equipCounts[playerData.party[this.roleIndex].equipIds[this.equipSlot]]++;
                           playerData.party[this.roleIndex].unequip(playerData.party[this.roleIndex].equipIds[this.equipSlot]);
                           playerData.party[this.roleIndex].equipIds[this.equipSlot] = -1;
                           this.buildEquipList(this.roleIndex, this.equipSlot);
                           this.equipMode = 0;
                           this.setSubState((byte)24);
                           break;
                        default:
                           break;
                     }
                  }
                  break;
               case 21:
                  // 4112 and 8256 only move the pending choice. 65536 discards it, and 49184
                  // writes it to GameState.soundOn, which update applies to audio from the next
                  // frame.
                  if (KeyInput.pressed(4112)) {
                     this.soundOn = true;
                  }

                  if (KeyInput.pressed(8256)) {
                     this.soundOn = false;
                  }

                  if (KeyInput.pressed(65536)) {
                     this.setSubState((byte)0);
                  }

                  if (KeyInput.pressed(49184)) {
                     GameState.soundOn = this.soundOn;
                     this.setSubState((byte)0);
                  }
                  break;
               case 22:
                  // helpView advances its own text pages; 65536 returns to the tab page.
                  this.helpView.update();
                  if (KeyInput.pressed(65536)) {
                     this.setSubState((byte)0);
                  }
                  break;
               case 23:
                  // setSubState(23) zeroed the counter, so the notice stays for 11 updates before
                  // input is cleared and the tab page returns.
                  this.frameCounter++;
                  if (this.frameCounter > 10) {
                     this.frameCounter = 0;
                     KeyInput.clear();
                     this.setSubState((byte)0);
                  }
                  break;
               case 24:
                  // Same 16-frame tab blink as state 0.
                  if (this.frameCounter++ >= 15) {
                     this.frameCounter = 0;
                  }

                  this.animTick++;
                  if (this.animTick > this.animMax) {
                     this.animTick = 0;
                  }

                  // 8256 and 4112 switch the character-page tab with wrap-around. The skill cursor
                  // and visible row are reset so the skill tab reopens on its first row. The hint
                  // is refreshed for tab 1 (skill description) or tab 3 (first talent
                  // description).
                  if (KeyInput.pressed(8256)) {
                     this.frameCounter = 0;
                     this.subMenuIndex++;
                     this.skillMenuIndex = 0;
                     this.skillMenu.resetCursor();
                     if (this.subMenuIndex > 3) {
                        this.subMenuIndex = 0;
                     }

                     if (this.subMenuIndex == 1) {
                        this.hintBar.setText(
                           new StringBuffer().append(GameData.skillTable[((Integer)this.skillList.elementAt(this.skillMenu.cursor)).intValue()].description)
                              .append("  ").toString()
                        );
                     } else if (this.subMenuIndex == 3) {
                        this.hintBar.setText(new StringBuffer().append(this.skillDescriptions[this.roleIndex][0]).append("  ").toString());
                     }
                  }

                  if (KeyInput.pressed(4112)) {
                     this.frameCounter = 0;
                     this.subMenuIndex--;
                     this.skillMenuIndex = 0;
                     this.skillMenu.resetCursor();
                     if (this.subMenuIndex < 0) {
                        this.subMenuIndex = 3;
                     }

                     if (this.subMenuIndex == 1) {
                        this.hintBar.setText(
                           new StringBuffer().append(GameData.skillTable[((Integer)this.skillList.elementAt(this.skillMenu.cursor)).intValue()].description)
                              .append("  ").toString()
                        );
                     } else if (this.subMenuIndex == 3) {
                        this.hintBar.setText(new StringBuffer().append(this.skillDescriptions[this.roleIndex][0]).append("  ").toString());
                     }
                  }

                  // Tab 0 is display-only. Tabs 1 to 3 hand input to the skill list, the slot
                  // cursor or the hint scroller.
                  switch (this.subMenuIndex) {
                     case 1:
                        this.handleSkillSelect();
                        break;
                     case 2:
                        this.handleEquipSlots();
                        break;
                     case 3:
                        if (this.hintBar != null) {
                           this.hintBar.update();
                        }
                        break;
                     default:
                        break;
                  }

                  // Direct write, so frameCounter is not reset and no setup runs. The talent page
                  // keeps the hint already showing and starts its blink mid-cycle.
                  if (KeyInput.pressed(49184) && this.subMenuIndex == 3) {
                     this.screenState = 28;
                  }

                  // Leaving resets subMenuIndex so the next character page opens on the stats tab.
                  // Input is cleared before returning to state 0.
                  if (KeyInput.pressed(65536)) {
                     this.subMenuIndex = 0;
                     KeyInput.clear();
                     this.setSubState((byte)0);
                  }
                  break;
               case 25:
                  // Same 11-update timeout as state 23, but it returns to the character page, and
                  // that rebuilds the skill list.
                  this.frameCounter++;
                  if (this.frameCounter > 10) {
                     this.frameCounter = 0;
                     this.skillMenuIndex = 0;
                     KeyInput.clear();
                     this.setSubState((byte)24);
                  }
                  break;
               case 26:
                  // 32768 quits. menuOpen and Inventory.image are cleared as on other exits, the
                  // shared game objects are set to null, and System.gc() is requested before a
                  // Loader brings up a new MenuScreen. 65536 cancels back to the tab page.
                  if (KeyInput.pressed(32768)) {
                     GameState.menuOpen = false;
                     Inventory.image = null;
                     playerData = null;
                     GameView.currentScene = null;
                     GameState.playerStates = null;
                     GameView.menuScreen = null;
                     System.gc();
                     GameCanvas.currentScreen = new Loader(new MenuScreen(false));
                  }

                  if (KeyInput.pressed(65536)) {
                     this.setSubState((byte)0);
                  }
                  break;
               case 28:
                  if (this.hintBar != null) {
                     this.hintBar.update();
                  }

                  // Tested against 10 before it grows, so it runs 0 to 11. That is a 12-frame
                  // cycle whose first 7 frames show the talent cursor.
                  if (this.frameCounter++ > 10) {
                     this.frameCounter = 0;
                  }

                  // unlock talents whose prerequisites are at their maximum level
                  switch (this.roleIndex) {
                     // Role 0: talent 0 at its cap unlocks 2, 2 unlocks 1 and 3, 1 unlocks 4, and
                     // 3 unlocks 5. The rules run every frame before spending is handled, so a
                     // talent unlocks on the frame after its prerequisite is capped. Nothing here
                     // locks a talent again.
                     case 0:
                        if (this.talents[this.roleIndex][0][1] == this.talents[this.roleIndex][0][3]) {
                           this.talents[this.roleIndex][2][0] = 1;
                        }

                        if (this.talents[this.roleIndex][2][1] == this.talents[this.roleIndex][2][3]) {
                           this.talents[this.roleIndex][1][0] = 1;
                           this.talents[this.roleIndex][3][0] = 1;
                        }

                        if (this.talents[this.roleIndex][1][1] == this.talents[this.roleIndex][1][3]) {
                           this.talents[this.roleIndex][4][0] = 1;
                        }

                        if (this.talents[this.roleIndex][3][1] == this.talents[this.roleIndex][3][3]) {
                           this.talents[this.roleIndex][5][0] = 1;
                        }
                        break;
                     // Role 1: 0 unlocks 1 and 2, 1 unlocks 3, 2 unlocks 5, and 3 unlocks 4.
                     case 1:
                        if (this.talents[this.roleIndex][0][1] == this.talents[this.roleIndex][0][3]) {
                           this.talents[this.roleIndex][1][0] = 1;
                           this.talents[this.roleIndex][2][0] = 1;
                        }

                        if (this.talents[this.roleIndex][1][1] == this.talents[this.roleIndex][1][3]) {
                           this.talents[this.roleIndex][3][0] = 1;
                        }

                        if (this.talents[this.roleIndex][2][1] == this.talents[this.roleIndex][2][3]) {
                           this.talents[this.roleIndex][5][0] = 1;
                        }

                        if (this.talents[this.roleIndex][3][1] == this.talents[this.roleIndex][3][3]) {
                           this.talents[this.roleIndex][4][0] = 1;
                        }
                        break;
                     // Role 2: 0 unlocks 2 and 1 unlocks 4. Talent 3 needs both 2 and 4 capped,
                     // and 3 unlocks 5. Talents 0 and 1 of this role start unlocked.
                     case 2:
                        if (this.talents[this.roleIndex][0][1] == this.talents[this.roleIndex][0][3]) {
                           this.talents[this.roleIndex][2][0] = 1;
                        }

                        if (this.talents[this.roleIndex][1][1] == this.talents[this.roleIndex][1][3]) {
                           this.talents[this.roleIndex][4][0] = 1;
                        }

                        if (this.talents[this.roleIndex][2][1] == this.talents[this.roleIndex][2][3]
                           && this.talents[this.roleIndex][4][1] == this.talents[this.roleIndex][4][3]) {
                           this.talents[this.roleIndex][3][0] = 1;
                        }

                        if (this.talents[this.roleIndex][3][1] == this.talents[this.roleIndex][3][3]) {
                           this.talents[this.roleIndex][5][0] = 1;
                        }
                        break;
                     default:
                        break;
                  }

                  // 1028 moves skillCursor to the talent one grid row up. The tables differ per
                  // role because each role places its talents in different cells (field 2); for
                  // role 0, talent 4 in cell 6 goes to talent 1 in cell 3. A talent with nothing
                  // above it keeps the cursor, and the hint is refreshed either way.
                  if (KeyInput.pressed(1028)) {
                     switch (this.roleIndex) {
                        case 0:
                           if (this.skillCursor == 2) {
                              this.skillCursor = 0;
                              break;
                           }
                           if (this.skillCursor == 4) {
                              this.skillCursor = 1;
                              break;
                           }
                           if (this.skillCursor == 5) {
                              this.skillCursor = 3;
                           }
                           break;
                        case 1:
                           if (this.skillCursor != 1 && this.skillCursor != 2) {
                              if (this.skillCursor == 3) {
                                 this.skillCursor = 1;
                                 break;
                              }
                              if (this.skillCursor == 5) {
                                 this.skillCursor = 2;
                              }
                              break;
                           }
                           this.skillCursor = 0;
                           break;
                        case 2:
                           if (this.skillCursor == 2) {
                              this.skillCursor = 0;
                              break;
                           }
                           if (this.skillCursor == 4) {
                              this.skillCursor = 1;
                              break;
                           }
                           if (this.skillCursor == 5) {
                              this.skillCursor = 3;
                           }
                           break;
                        default:
                           break;
                     }

                     this.hintBar.setText(new StringBuffer().append(this.skillDescriptions[this.roleIndex][this.skillCursor]).append("  ").toString());
                  }

                  // 2304 moves one grid row down; for role 1, talent 2 in cell 5 goes to talent 5
                  // in cell 8.
                  if (KeyInput.pressed(2304)) {
                     switch (this.roleIndex) {
                        case 0:
                           if (this.skillCursor == 0) {
                              this.skillCursor = 2;
                              break;
                           }
                           if (this.skillCursor == 1) {
                              this.skillCursor = 4;
                              break;
                           }
                           if (this.skillCursor == 3) {
                              this.skillCursor = 5;
                           }
                           break;
                        case 1:
                           if (this.skillCursor == 0) {
                              this.skillCursor = 1;
                              break;
                           }
                           if (this.skillCursor == 1) {
                              this.skillCursor = 3;
                              break;
                           }
                           if (this.skillCursor == 2) {
                              this.skillCursor = 5;
                           }
                           break;
                        case 2:
                           if (this.skillCursor == 0) {
                              this.skillCursor = 2;
                              break;
                           }
                           if (this.skillCursor == 1) {
                              this.skillCursor = 4;
                              break;
                           }
                           if (this.skillCursor == 3) {
                              this.skillCursor = 5;
                           }
                           break;
                        default:
                           break;
                     }

                     this.hintBar.setText(new StringBuffer().append(this.skillDescriptions[this.roleIndex][this.skillCursor]).append("  ").toString());
                  }

                  // 4112 moves left within a row, jumping over empty cells; for role 2, talent 1
                  // in cell 2 goes to talent 0 in cell 0.
                  if (KeyInput.pressed(4112)) {
                     switch (this.roleIndex) {
                        case 0:
                           if (this.skillCursor == 2) {
                              this.skillCursor = 1;
                              break;
                           }
                           if (this.skillCursor == 3) {
                              this.skillCursor = 2;
                           }
                           break;
                        case 1:
                           if (this.skillCursor == 2) {
                              this.skillCursor = 1;
                              break;
                           }
                           if (this.skillCursor == 4) {
                              this.skillCursor = 3;
                           }
                           break;
                        case 2:
                           if (this.skillCursor == 3) {
                              this.skillCursor = 2;
                              break;
                           }
                           if (this.skillCursor == 4) {
                              this.skillCursor = 3;
                              break;
                           }
                           if (this.skillCursor == 1) {
                              this.skillCursor = 0;
                           }
                           break;
                        default:
                           break;
                     }

                     this.hintBar.setText(new StringBuffer().append(this.skillDescriptions[this.roleIndex][this.skillCursor]).append("  ").toString());
                  }

                  // 8256 moves right within a row; for role 1, talent 3 in cell 6 goes to talent 4
                  // in cell 7.
                  if (KeyInput.pressed(8256)) {
                     switch (this.roleIndex) {
                        case 0:
                           if (this.skillCursor == 1) {
                              this.skillCursor = 2;
                              break;
                           }
                           if (this.skillCursor == 2) {
                              this.skillCursor = 3;
                           }
                           break;
                        case 1:
                           if (this.skillCursor == 1) {
                              this.skillCursor = 2;
                              break;
                           }
                           if (this.skillCursor == 3) {
                              this.skillCursor = 4;
                           }
                           break;
                        case 2:
                           if (this.skillCursor == 2) {
                              this.skillCursor = 3;
                              break;
                           }
                           if (this.skillCursor == 3) {
                              this.skillCursor = 4;
                              break;
                           }
                           if (this.skillCursor == 0) {
                              this.skillCursor = 1;
                           }
                           break;
                        default:
                           break;
                     }

                     this.hintBar.setText(new StringBuffer().append(this.skillDescriptions[this.roleIndex][this.skillCursor]).append("  ").toString());
                  }

                  // A point is spent only when the talent is unlocked, the role has points left
                  // and field 1 is below the field-3 cap. Otherwise the press does nothing.
                  if (KeyInput.pressed(49184)) {
                     if (this.talents[this.roleIndex][this.skillCursor][0] == 1 && this.talentPoints[this.roleIndex] > 0
                        && this.talents[this.roleIndex][this.skillCursor][1] < this.talents[this.roleIndex][this.skillCursor][3]) {
                     this.talentPoints[this.roleIndex] -= 1;
                     this.talents[this.roleIndex][this.skillCursor][1]++;
                     // these talents teach a skill instead of raising a stat limit
                     if (this.roleIndex == 0 && this.skillCursor == 4 || this.roleIndex == 0 && this.skillCursor == 5
                        || this.roleIndex == 1 && this.skillCursor == 4 || this.roleIndex == 2 && this.skillCursor == 3
                        || this.roleIndex == 2 && this.skillCursor == 5) {
                        // All five skill-teaching talents cap at 1, so each teaches once, and
                        // appendUniqueSkill also skips a skill already known.
                        appendUniqueSkill(GameState.playerStates[this.roleIndex], this.talents[this.roleIndex][this.skillCursor][4]);
                        this.pendingText = new StringBuffer().append("/C[ff0000]").append(GameState.playerStates[this.roleIndex].name)
                           .append("/C[FFFFFF]\u4e60\u5f97/C[ff0000]")
                           .append(GameData.skillTable[this.talents[this.roleIndex][this.skillCursor][4]].name)
                           .append("\u6280\u80fd         ").toString();
                     } else {
                        // The stat bonus grows by ten times field 5. Role 1 talent 1 (field 4 = 1,
                        // field 5 = 100) adds 1000 per point to bonus[1], while the message shows
                        // 100.
                        GameState.playerStates[this.roleIndex].bonus[this.talents[this.roleIndex][this.skillCursor][4]] += this.talents[this.roleIndex][this.skillCursor][5]
                           * 10;
                        this.pendingText = new StringBuffer().append("/C[ff0000]")
                           .append(GameData.statNames[this.talents[this.roleIndex][this.skillCursor][4]])
                           .append("\u4e0a\u9650/C[FFFFFF]\u589e\u52a0/C[ff0000]")
                           .append(this.talents[this.roleIndex][this.skillCursor][5]).append("       ").toString();
                     }
                     // The bubble plays in the block below while the state stays 28, so cursor
                     // keys keep working during it.
                     this.messageBox = new TextBubble(this.pendingText);
                     }
                  }

                  // 65536 returns to the character page. setSubState(24) rebuilds the skill list,
                  // so a skill taught here shows up there.
                  if (KeyInput.pressed(65536)) {
                     this.skillCursor = 0;
                     this.screenState = 24;
                     KeyInput.clear();
                     this.setSubState((byte)24);
                     this.hintBar.setText(new StringBuffer().append(this.skillDescriptions[this.roleIndex][0]).append(" ").toString());
                  }

                  // The bubble is dropped once complete, because draw paints it in state 28
                  // whenever it is not null.
                  if (this.messageBox != null) {
                     if (!this.messageBox.isComplete()) {
                        this.messageBox.update();
                     }

                     if (this.messageBox.isComplete()) {
                        this.messageBox = null;
                     }
                  }
                  break;
               default:
                  break;
            }
            break;
         // Audio is stopped on every paused frame and input is cleared each time, so the key that
         // resumes does nothing else.
         case 1:
            GameState.audio.stopPlayback();
            if (KeyInput.keyLatch != 0) {
               this.mode = 0;
            }

            KeyInput.clear();
            break;
         default:
            break;
      }
   }

   /**
    * Only the item tab needs a refresh, since its hint depends on itemMenu's cursor.
    */
   private void onTabChanged(byte tab) {
      switch (tab) {
         case 1:
            this.showItemInfo();
            break;
         default:
            break;
      }
   }

   /**
    * System-menu input, shared by tab 3 of state 0 and by state 5. 2304 and 1028 wrap menuIndex
    * over 0 to 3, and 49184 opens the state for that entry.
    */
   private void handleMenuInput() {
      if (KeyInput.pressed(2304)) {
         this.menuIndex++;
         if (this.menuIndex > 3) {
            this.menuIndex = 0;
         }
      }

      if (KeyInput.pressed(1028)) {
         this.menuIndex--;
         if (this.menuIndex < 0) {
            this.menuIndex = 3;
         }
      }

      if (KeyInput.pressed(49184)) {
         switch (this.menuIndex) {
            case 0:
               this.setSubState((byte)6);
               return;
            case 1:
               this.setSubState((byte)21);
               return;
            case 2:
               this.setSubState((byte)22);
               return;
            case 3:
               this.setSubState((byte)26);
               break;
            default:
               break;
         }
      }
   }

   /**
    * Stamps the selected record with the current time in a fixed time zone, marks it used and
    * calls GameState.save(). Both callers then call GameState.saveSlot with the same index.
    */
   private void recordTime() {
      Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
      // Calendar fields 1, 2, 5, 11 and 12 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY (0 to 23)
      // and MINUTE.
      GameState.saveRecords[this.recordIndex].year = now.get(1);
      // MONTH counts from 0, so January is stored as 1.
      GameState.saveRecords[this.recordIndex].month = now.get(2) + 1;
      GameState.saveRecords[this.recordIndex].day = now.get(5);
      GameState.saveRecords[this.recordIndex].hour = now.get(11);
      GameState.saveRecords[this.recordIndex].minute = now.get(12);
      GameState.saveRecords[this.recordIndex].used = true;
      GameState.save();
   }

   /**
    * Plays one bubble per targetQueue entry. When idle, it builds the text for the first target
    * from the item at inventory[itemIndex] and pops that target. While a bubble plays, it advances
    * it until it completes or 49184 cuts it short. Once the queue is empty and no bubble is left,
    * it returns to state 0 and only then rebuilds the item list, so itemIndex stays valid for
    * every message even when the item ran out.
    */
   private void showRewardMessage() {
      if (this.targetQueue.size() > 0) {
         if (!this.showingMessage) {
            int target = ((Integer)this.targetQueue.firstElement()).intValue();
            String text = new StringBuffer().append("/C[ff]").append(GameData.growth[target].name).toString();
            // Type 13 items report the talent point that applyItemTo added.
            if (GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].type == 13) {
               text = new StringBuffer().append(text)
                  .append(",/C[FFFFFF]\u5f97\u5230\u4e86/C[ff0000] 1 /C[FFFFFF]\u70b9\u5929\u8d4b           ")
                  .toString();
            }

            // Adds one clause per positive stat gain, naming the stat from statNames by the same
            // index.
            for (int i = 0; i < GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].stats.length; i++) {
               if (GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].stats[i] > 0) {
                  text = new StringBuffer().append(text).append(",/C[FFFFFF]\u5f97\u5230\u4e86/C[ff0000]")
                     .append(GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].stats[i])
                     .append("/C[FFFFFF]\u70b9").append(GameData.statNames[i]).append("         ").toString();
               }
            }

            // bonusStat counts from 1, with 0 meaning no bonus, so its name is statNames[bonusStat
            // - 1].
            if (GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].bonusStat > 0) {
               text = new StringBuffer().append(text).append(",/C[ff0000]")
                  .append(GameData.statNames[GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].bonusStat - 1])
                  .append("\u4e0a\u9650/C[FFFFFF]\u589e\u52a0/C[ff0000]")
                  .append(GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].bonusValue).append("         ")
                  .toString();
            }

            this.messageBox = new TextBubble(text);
            this.targetQueue.removeElementAt(0);
            this.showingMessage = true;
         }
      } else if (!this.showingMessage) {
         this.setSubState((byte)0);
         this.buildInventoryMenu();
         this.itemIndex = 0;
      }

      if (this.showingMessage) {
         if (!this.messageBox.isComplete()) {
            this.messageBox.update();
         }

         // 49184 ends a bubble early; the next frame then builds the text for the following
         // target.
         if (this.messageBox.isComplete() || KeyInput.pressed(49184)) {
            this.showingMessage = false;
         }
      }
   }

   /**
    * Same queue-and-bubble cycle as showRewardMessage, for the skill at skillList[skillIndex].
    * Stat indices 1, 10 and 11 are skipped because for skills they hold the cost, the progression
    * kind and the successor skill id. When firstUpgrade or secondUpgrade is set, the text also
    * reports the upgrade to the skill named by stats[11], and the flag is cleared.
    */
   private void showSkillReward() {
      if (this.targetQueue.size() > 0) {
         if (!this.showingMessage) {
            int target = ((Integer)this.targetQueue.firstElement()).intValue();

            for (int i = 0; i < GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].stats.length; i++) {
               if (GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].stats[i] > 0 && i != 1 && i != 10 && i != 11) {
                  if (firstUpgrade) {
                     this.messageBox = new TextBubble(new StringBuffer().append("/C[ffffff]").append(GameData.growth[target].name)
                        .append("/C[ffffff]\u5f97\u5230\u4e86/C[ff0000]")
                        .append(GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].stats[i])
                        .append("/C[ffffff]\u70b9").append(GameData.statNames[i]).append("\n\u521d\u7ea7")
                        .append(GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].name)
                        .append("/C[ffffff]\u6210\u529f\u5347\u7ea7\u4e3a/C[ff0000] \u4e2d\u7ea7")
                        .append(GameData.skillTable[GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].stats[11]].name)
                        .append("         ").toString());
                     firstUpgrade = false;
                  } else if (secondUpgrade) {
                     this.messageBox = new TextBubble(new StringBuffer().append("/C[ffffff]").append(GameData.growth[target].name)
                        .append("/C[ffffff]\u5f97\u5230\u4e86/C[ff0000]")
                        .append(GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].stats[i])
                        .append("/C[ffffff]\u70b9").append(GameData.statNames[i]).append("\n\u4e2d\u7ea7")
                        .append(GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].name)
                        .append("/C[ffffff]\u6210\u529f\u5347\u7ea7\u4e3a/C[ff0000] \u9ad8\u7ea7")
                        .append(GameData.skillTable[GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].stats[11]].name)
                        .append("         ").toString());
                     secondUpgrade = false;
                  } else {
                     this.messageBox = new TextBubble(new StringBuffer().append("/C[ffffff]").append(GameData.growth[target].name)
                        .append("/C[ffffff]\u5f97\u5230\u4e86/C[ff0000]")
                        .append(GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].stats[i])
                        .append("/C[ffffff]\u70b9").append(GameData.statNames[i]).append("         ").toString());
                  }
               }
            }

            this.targetQueue.removeElementAt(0);
            this.showingMessage = true;
         }
      } else if (!this.showingMessage) {
         // Back to the character page. setSubState(24) rebuilds the skill list, so a skill
         // replaced by an upgrade shows its new entry.
         this.skillMenu.cursor = 0;
         this.skillMenuIndex = 0;
         this.setSubState((byte)24);
      }

      if (this.showingMessage) {
         if (!this.messageBox.isComplete()) {
            this.messageBox.update();
         }

         if (this.messageBox.isComplete() || KeyInput.pressed(49184)) {
            this.showingMessage = false;
         }
      }
   }

   /**
    * Target picker for single-target skills. The cost in the skill's stats[1] comes out of the
    * caster's stats[1] (roleIndex), while the effect goes to partyIndex. A cost of 20 with 35
    * available leaves 15 and opens the reward messages in state 15; a cost of 40 spends nothing
    * and shows the state-19 notice.
    */
   private void handleSkillTarget() {
      if (KeyInput.pressed(2304)) {
         this.partyIndex++;
         if (this.partyIndex > playerData.party.length - 1) {
            this.partyIndex = 0;
         }

         while (!playerData.partyPresent[this.partyIndex]) {
            this.partyIndex++;
            if (this.partyIndex > playerData.party.length - 1) {
               this.partyIndex = 0;
            }
         }
      }

      if (KeyInput.pressed(1028)) {
         this.partyIndex--;
         if (this.partyIndex < 0) {
            this.partyIndex = playerData.party.length - 1;
         }

         while (!playerData.partyPresent[this.partyIndex]) {
            this.partyIndex--;
            if (this.partyIndex < 0) {
               this.partyIndex = playerData.party.length - 1;
            }
         }
      }

      if (KeyInput.pressed(49184)) {
         if ((GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].type & 0xf0) == 16
            || (GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].type & 0xf0) == 48) {
            // Low nibble 2 targets the chosen member and 3 every present member; both charge the
            // cost only once.
            switch (GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].type & 0xf) {
               case 2:
                  if (GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].stats[1] <= playerData.party[this.roleIndex].stats[1]) {
                     playerData.party[this.roleIndex].stats[1] -= GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].stats[1];
                     this.targetQueue = new Vector();
                     this.applySkillTo(this.partyIndex);
                     this.setSubState((byte)15);
                     break;
                  }

                  this.setSubState((byte)19);
                  break;
               case 3:
                  if (GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].stats[1] <= playerData.party[this.roleIndex].stats[1]) {
                     playerData.party[this.roleIndex].stats[1] -= GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].stats[1];
                     this.targetQueue = new Vector();

                     for (int i = 0; i < playerData.partyPresent.length; i++) {
                        if (playerData.partyPresent[i]) {
                           this.applySkillTo(i);
                        }
                     }

                     this.setSubState((byte)15);
                     break;
                  }

                  this.setSubState((byte)19);
                  break;
               default:
                  break;
            }
         }

         // Input is cleared after 49184, before the 65536 check below.
         KeyInput.clear();
      }

      // 65536 returns to the character page without spending anything.
      if (KeyInput.pressed(65536)) {
         this.setSubState((byte)24);
      }
   }

   /**
    * Queues the target, advances the skill's level and adds its gains. The level lives on the
    * skillTable entry, not on the character, and a skill applied to every present member runs this
    * once per member, so its level rises by that count. Reaching maxLevelA (stats[10] = 0) or
    * maxLevelB (stats[10] = 1) replaces the caster's skill at skillIndex with stats[11] through
    * addUniqueItem.
    */
   private void applySkillTo(int target) {
      this.targetQueue.addElement(new Integer(target));
      int[] stats = playerData.party[target].stats;
      int[] gains = GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].stats;
      switch (GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].stats[10]) {
         case 0:
            GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].level++;
            // With maxLevelA at 15, the use that takes the level from 14 to 15 sets firstUpgrade;
            // later uses at or above 15 set it again.
            if (GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].level >= maxLevelA) {
               firstUpgrade = true;
               addUniqueItem(playerData.party[this.roleIndex],
                  GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].stats[11], this.skillIndex);
            }
            break;
         case 1:
            GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].level++;
            if (GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].level >= maxLevelB) {
               secondUpgrade = true;
               addUniqueItem(playerData.party[this.roleIndex],
                  GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].stats[11], this.skillIndex);
            }
            break;
         default:
            break;
      }

      // Indices 1, 10 and 11 are not added because they hold cost and progression data, but every
      // index is clamped to getMaxStats(). A stats[0] of 90 with a gain of 30 and a maximum of 100
      // ends at 100.
      for (int i = 0; i < stats.length; i++) {
         if (i != 1 && i != 10 && i != 11) {
            stats[i] += gains[i];
         }

         if (stats[i] > playerData.party[target].getMaxStats()[i]) {
            stats[i] = playerData.party[target].getMaxStats()[i];
         }
      }
   }

   /**
    * Target picker for single-target items. 49184 acts only when the typeFlags high nibble is 0x10
    * or 0x30. A consumable's count drops by one before the effect, and a count of 0 resets
    * itemCursor for the later rebuild.
    */
   private void handleItemTarget() {
      if (KeyInput.pressed(2304)) {
         this.partyIndex++;
         if (this.partyIndex > playerData.party.length - 1) {
            this.partyIndex = 0;
         }

         while (!playerData.partyPresent[this.partyIndex]) {
            this.partyIndex++;
            if (this.partyIndex > playerData.party.length - 1) {
               this.partyIndex = 0;
            }
         }
      }

      if (KeyInput.pressed(1028)) {
         this.partyIndex--;
         if (this.partyIndex < 0) {
            this.partyIndex = playerData.party.length - 1;
         }

         while (!playerData.partyPresent[this.partyIndex]) {
            this.partyIndex--;
            if (this.partyIndex < 0) {
               this.partyIndex = playerData.party.length - 1;
            }
         }
      }

      if (KeyInput.pressed(49184)
         && ((GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].typeFlags & 0xf0) == 16
            || (GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].typeFlags & 0xf0) == 48)) {
         switch (GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].typeFlags & 0xf) {
            case 2:
               if (GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].consumable) {
                  playerData.itemCounts[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()]--;
               }

               if (playerData.itemCounts[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()] <= 0) {
                  this.itemCursor = 0;
               }

               this.targetQueue = new Vector();
               this.applyItemTo(this.partyIndex);
               this.setSubState((byte)10);
               break;
            case 3:
               if (GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].consumable) {
                  playerData.itemCounts[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()]--;
               }

               if (playerData.itemCounts[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()] <= 0) {
                  this.itemCursor = 0;
               }

               this.targetQueue = new Vector();

               for (int i = 0; i < playerData.partyPresent.length; i++) {
                  if (playerData.partyPresent[i]) {
                     this.applyItemTo(i);
                  }
               }

               this.setSubState((byte)12);
               break;
            default:
               break;
         }
      }

      // Either 65536 or 4112 abandons the choice and returns to the tab page without using the
      // item.
      if (KeyInput.pressed(65536) || KeyInput.pressed(4112)) {
         this.setSubState((byte)0);
      }
   }

   /**
    * Queues the target, applies the item's special effect by type, then adds every stat gain with
    * clamping. A gain of 50 on a stats[0] of 80 with a maximum of 100 ends at 100; unlike skills,
    * no index is skipped.
    */
   private void applyItemTo(int target) {
      this.targetQueue.addElement(new Integer(target));
      int[] stats = playerData.party[target].stats;
      int[] gains = GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].stats;
      switch (GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].type) {
         // Type 13 adds a talent point instead of a stat bonus; its stat gains below still apply.
         case 13:
            // bonusPoints feeds the talent-point formula used when the detail screen opens.
            this.bonusPoints[target]++;
            break;
         default:
            // bonusStat counts from 1, with 0 meaning none. A bonusStat of 3 adds bonusValue to
            // bonus[2] of GameState.playerStates[target].
            if (GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].bonusStat > 0) {
               GameState.playerStates[target].bonus[GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].bonusStat - 1] +=
                  GameData.itemTable[((Integer)this.inventory.elementAt(this.itemIndex)).intValue()].bonusValue;
            }
            break;
      }

      for (int i = 0; i < stats.length; i++) {
         stats[i] += gains[i];
         if (stats[i] > playerData.party[target].getMaxStats()[i]) {
            stats[i] = playerData.party[target].getMaxStats()[i];
         }
      }
   }

   /**
    * Skill-list input for tab 1 of the character page; it does nothing on an empty list. Moving
    * keeps skillIndex on the menu cursor and refreshes the hint. On 49184 the skill's type nibbles
    * decide whether to pick a target, apply to all members, or show the state-25 notice.
    */
   private void handleSkillSelect() {
      if (this.skillList.size() <= 0) {
         return;
      }
      this.hintBar.update();
      if (KeyInput.pressed(2304)) {
         // skillMenuIndex follows the visible row up to min(4, size - 1). With 3 skills it stops
         // at 2; with 10 it stops at 4 while the cursor keeps going.
         if (this.skillMenuIndex < (this.skillList.size() > 4 ? 4 : this.skillList.size() - 1)) {
            this.skillMenuIndex++;
         }

         this.skillMenu.moveDown();
         this.hintBar.setText(
            new StringBuffer().append(GameData.skillTable[((Integer)this.skillList.elementAt(this.skillMenu.cursor)).intValue()].description).append("  ")
               .toString()
         );
         ((Integer)this.skillList.elementAt(this.skillMenu.cursor)).intValue();
         this.skillIndex = this.skillMenu.cursor;
      }

      if (KeyInput.pressed(1028)) {
         if (this.skillMenuIndex > 0) {
            this.skillMenuIndex--;
         }

         this.skillMenu.moveUp();
         this.hintBar.setText(
            new StringBuffer().append(GameData.skillTable[((Integer)this.skillList.elementAt(this.skillMenu.cursor)).intValue()].description).append("  ")
               .toString()
         );
         ((Integer)this.skillList.elementAt(this.skillMenu.cursor)).intValue();
         this.skillIndex = this.skillMenu.cursor;
      }

      if (KeyInput.pressed(49184)) {
         this.skillIndex = this.skillMenu.cursor;
         // Prints the skill name to standard output.
         System.out.println(GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].name);
         if ((GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].type & 0xf0) == 16
            || (GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].type & 0xf0) == 48) {
            // Low nibble 2 asks for a target in state 14. Low nibble 3 charges the cost and
            // applies to every present member, or shows the state-19 notice when the caster's
            // stats[1] is short. Other values leave the state unchanged.
            switch (GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].type & 0xf) {
               case 2:
                  this.setSubState((byte)14);
                  return;
               case 3:
                  if (GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].stats[1] <= playerData.party[this.roleIndex].stats[1]) {
                     playerData.party[this.roleIndex].stats[1] -= GameData.skillTable[((Integer)this.skillList.elementAt(this.skillIndex)).intValue()].stats[1];
                     this.targetQueue = new Vector();

                     for (int i = 0; i < playerData.partyPresent.length; i++) {
                        if (playerData.partyPresent[i]) {
                           this.applySkillTo(i);
                        }
                     }

                     this.setSubState((byte)15);
                     return;
                  }

                  this.setSubState((byte)19);
                  break;
               default:
                  break;
            }
            return;
         }
         // A high nibble other than 0x10 or 0x30 means the skill is not usable here, which the
         // state-25 notice shows.
         this.setSubState((byte)25);
      }
   }

   /**
    * Rebuilds skillList and skillMenu in the same order as party[role].skills, so a row number is
    * also a position in that list; addUniqueItem relies on this when replacing an upgraded skill.
    * The hint shows the first skill, or is cleared when the list is empty.
    */
   private void buildSkillMenu(int role) {
      this.skillMenu = new ScrollMenu(115, 120);
      this.skillList = new Vector();
      this.skillMenu.setItemHeight(23);
      this.skillMenu.setItemAlign(new int[]{36});
      this.skillMenu.setItemTypes(new int[]{0});
      this.skillMenu.setItemWidths(new int[]{110});

      for (int i = 0; i < playerData.party[role].skills.size(); i++) {
         int skillId = ((Integer)playerData.party[role].skills.get(i)).intValue();
         this.skillList.addElement(playerData.party[role].skills.get(i));
         SlotArray row = new SlotArray(2);
         row.set(0, GameData.skillTable[skillId].name);
         this.skillMenu.addItem(row);
      }

      if (this.skillList.size() > 0) {
         this.hintBar.setText(
            new StringBuffer().append(GameData.skillTable[((Integer)this.skillList.firstElement()).intValue()].description).append("  ").toString()
         );
         ((Integer)this.skillList.firstElement()).intValue();
         return;
      }
      this.hintBar.setText("");
   }

   /**
    * Slot cursor for tab 2. 2304 and 1028 wrap equipSlot over 0 to 4 and refresh the hint, and
    * 49184 opens the change-or-remove choice in state 20.
    */
   private void handleEquipSlots() {
      if (KeyInput.pressed(2304)) {
         this.equipSlot++;
         if (this.equipSlot > 4) {
            this.equipSlot = 0;
         }

         this.showEquipHint();
      }

      if (KeyInput.pressed(1028)) {
         this.equipSlot--;
         if (this.equipSlot < 0) {
            this.equipSlot = 4;
         }

         this.showEquipHint();
      }

      if (KeyInput.pressed(49184)) {
         this.setSubState((byte)20);
      }
   }

   /**
    * Stores stage as mode: 0 runs the menu and 1 shows the pause screen.
    */
   public final void onKey(byte stage) {
      this.mode = stage;
   }

   /**
    * Central state switch: zeroes frameCounter, stores the state, then runs setup for the states
    * that need it. State 11 reads equipMenu.cursor, so buildEquipList must have run first. State
    * 24 rebuilds the skill list for roleIndex and resets its visible row.
    */
   private void setSubState(byte state) {
      this.frameCounter = 0;
      this.screenState = state;
      switch (this.screenState) {
         case 0:
            return;
         case 1:
            this.showEquipHint();
            return;
         case 2:
            if (this.inventory.size() > 0) {
               ((Integer)this.inventory.firstElement()).intValue();
               this.hintBar.setText(
                  new StringBuffer().append(GameData.itemTable[((Integer)this.inventory.firstElement()).intValue()].description).append("  ").toString()
               );
               break;
            }
            this.hintBar.setText("\u6ca1\u6709\u7269\u54c1");
            return;
         case 3:
            return;
         case 4:
            return;
         case 6:
            this.recordInfo();
            return;
         case 7:
            return;
         case 11:
            // With no candidates the hint says so; otherwise it describes the row under the
            // cursor.
            if (this.equipCandidates.size() == 0) {
               this.hintBar.setText("\u65e0\u53ef\u66f4\u6362\u88c5\u5907");
               break;
            }
            ((Integer)this.equipCandidates.elementAt(this.equipMenu.cursor)).intValue();
            this.hintBar.setText(
               new StringBuffer().append(GameData.equipTable[((Integer)this.equipCandidates.elementAt(this.equipMenu.cursor)).intValue()].description)
                  .append("  ").toString()
            );
            return;
         case 12:
            return;
         case 14:
            return;
         case 20:
            return;
         case 23:
            this.frameCounter = 0;
            return;
         case 24:
            this.buildSkillMenu(this.roleIndex);
            this.skillMenuIndex = 0;
            break;
         default:
            break;
      }
   }

   /**
    * Hint for the piece worn in equipSlot. A negative id, as set by removal, shows the
    * no-equipment text.
    */
   private void showEquipHint() {
      if (playerData.party[this.roleIndex].equipIds[this.equipSlot] < 0) {
         this.hintBar.setText("\u6ca1\u6709\u88c5\u5907");
         return;
      }
      this.hintBar.setText(
         new StringBuffer().append(GameData.equipTable[playerData.party[this.roleIndex].equipIds[this.equipSlot]].description).append("  ").toString()
      );
   }

   /**
    * Hint for the item under itemMenu's cursor, or a no-items text when the inventory list is
    * empty.
    */
   private void showItemInfo() {
      if (this.inventory.size() == 0) {
         this.hintBar.setText("\u6ca1\u6709\u7269\u54c1");
         return;
      }
      ((Integer)this.inventory.elementAt(this.itemMenu.cursor)).intValue();
      this.hintBar.setText(
         new StringBuffer().append(GameData.itemTable[((Integer)this.inventory.elementAt(this.itemMenu.cursor)).intValue()].description).append("  ").toString()
      );
   }

   /**
    * Hint for the selected save slot: the stored year, month, day, hour and minute with their unit
    * characters, or an empty-record text when the slot is unused.
    */
   private void recordInfo() {
      new StringBuffer().append("\u8bb0\u5f55").append(this.recordIndex + 1).toString();
      if (GameState.saveRecords[this.recordIndex].used) {
         this.hintBar.setText(
            new StringBuffer()
               .append(GameState.saveRecords[this.recordIndex].year)
               .append("\u5e74")
               .append(GameState.saveRecords[this.recordIndex].month)
               .append("\u6708")
               .append(GameState.saveRecords[this.recordIndex].day)
               .append("\u65e5")
               .append(GameState.saveRecords[this.recordIndex].hour)
               .append("\u65f6")
               .append(GameState.saveRecords[this.recordIndex].minute)
               .append("\u5206")
               .toString()
         );
         return;
      }
      this.hintBar.setText("\u8bb0\u5f55\u4e3a\u7a7a");
   }

   /**
    * Loads playerData, then builds the item list and the skill list of party member 0 and resets
    * both tab indices, so the menu reopens on the first tab of each page. The sound choice starts
    * from GameState.soundOn.
    */
   public final void enter() {
      playerData.load();
      this.panel = new Gfx();
      this.buildInventoryMenu();
      this.buildSkillMenu(0);
      this.subState = 0;
      this.subMenuIndex = 0;
      this.soundOn = GameState.soundOn;
   }

   public final void setStage(int event) {
   }

   /**
    * Replaces the skill at position index with skillId, unless skillId is already in the list, in
    * which case nothing changes. With skills [4, 9, 12], index 1 and skillId 15, the list becomes
    * [4, 15, 12]; index 0 uses addFirst after the removal.
    */
   public static void addUniqueItem(PlayerState hero, int skillId, int index) {
      boolean found = false;

      for (int i = 0; i < hero.skills.size(); i++) {
         if (((Integer)hero.skills.get(i)).intValue() == skillId) {
            found = true;
         }
      }

      if (!found) {
         hero.skills.remove(index);
         if (index == 0) {
            hero.skills.addFirst(new Integer(skillId));
            return;
         }
         hero.skills.insert(index, new Integer(skillId));
      }
   }

   /**
    * Draws tab 3 of the character page: the role's talent picture, the points left, a lock image
    * over each locked talent and every talent's spent/maximum count. The cursor frame appears only
    * in state 28 and blinks with frameCounter.
    */
   private void drawTalentPanel(Graphics g) {
      this.drawPersonTabs(g, 0, 1, 2, 3, 3);
      g.drawImage(this.geniusImages[this.roleIndex], 120, 160, 3);
      ImageUtil.drawText(g, "\u5269\u4f59\u5929\u8d4b\u70b9\u6570", 50, 75, 20, 0, 16777215);
      ImageUtil.drawNumber(g, this.numImage, this.talentPoints[this.roleIndex], 190, 77, 20, 0);

      for (int i = 0; i < this.talents[this.roleIndex].length; i++) {
         if (this.talents[this.roleIndex][i][0] == 0) {
            g.drawImage(this.slotImage, this.talentXs[this.talents[this.roleIndex][i][2]], this.talentYs[this.talents[this.roleIndex][i][2]], 3);
         }

         // The count sits 30 pixels right and 12 pixels down from the cell centre, anchored
         // TOP|RIGHT.
         ImageUtil.drawRatio(g, this.numImage, this.slashImage, this.talents[this.roleIndex][i][1], this.talents[this.roleIndex][i][3],
            this.talentXs[this.talents[this.roleIndex][i][2]] + 30, this.talentYs[this.talents[this.roleIndex][i][2]] + 12, 24, 0);
      }

      if (this.frameCounter < 7 && this.screenState == 28) {
         // Cell centre minus 12 with a 23-wide drawRect gives a 24-pixel square around the cell.
         // Cell 4 at (121, 159) gets the square from (109, 147) to (132, 170).
         int x = this.talentXs[this.talents[this.roleIndex][this.skillCursor][2]] - 12;
         int y = this.talentYs[this.talents[this.roleIndex][this.skillCursor][2]] - 12;
         g.setColor(colorBorder);
         g.drawRect(x, y, 23, 23);
         g.setColor(colorFill);
         g.drawRect(x + 1, y + 1, 21, 21);
      }

      g.drawRegion(this.motionImage, 0, 0, this.motionImage.getWidth() / 20 * 19, this.motionImage.getHeight(), 0, this.panelX + 5,
         this.panelY + this.backImage.getHeight() - 50, 20);
      g.drawRegion(
         this.motionImage, this.motionImage.getWidth() / 20, 0, this.motionImage.getWidth() / 20 * 19, this.motionImage.getHeight(), 0,
         this.backImage.getWidth() + 9, this.panelY + this.backImage.getHeight() - 50, 24
      );
      this.hintBar.paint(g, 16777215);
   }

   /**
    * Appends skillId to the end of hero.skills unless it is already there.
    */
   private static void appendUniqueSkill(PlayerState hero, int skillId) {
      boolean found = false;

      for (int i = 0; i < hero.skills.size(); i++) {
         if (((Integer)hero.skills.get(i)).intValue() == skillId) {
            found = true;
         }
      }

      if (!found) {
         hero.skills.add(new Integer(skillId));
      }
   }
}
