/*
 * Runs one turn-based battle between a party of heroes and the monsters listed in the static
 * battle record, as a state machine driven one frame at a time. enter builds the fighters, sprites
 * and formation from battle and a layout resource, then update advances battleState once per frame
 * and draw paints the scene, menus and popups for that state. A turn starts in state 0, where the
 * actor is picked. State 1 opens the hero command menu or runs the monster AI. A target or list
 * state and then an effect state follow; the effect state applies damage or healing while popups
 * age. State 11 then either starts the next turn or moves to 12 to settle the battle. The result
 * screen in state 17 hands out experience, gold and drops, then tears everything down and returns
 * to parentHost, with actor, targetIndex, selectedSkill, selectedItem, itemMenu and itemIndexList
 * carrying values from one state to the next.
 */
package unnamed;

import cn.com.garrevel.GameCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Several fields are static, so they outlive one instance: battle, commandMenu, inventory,
 * parentHost, the origin and descWrapper. The constructor replaces inventory, parentHost and
 * descWrapper, and enter replaces commandMenu.
 */
public final class FightScreen implements Screen {
    /**
     * Static, so it outlives the screen. enter and the shop command set it, and the two exit paths
     * (result phase 4 and the defeat state 21) clear it.
     */
    public static boolean fightRunning = false;
    /**
     * While set, update keeps ticking resultBubble and draw paints it over whatever battleState
     * shows. The no-skill block at the end of update clears it after its wait or the confirm key
     * and reopens the command menu.
     */
    private boolean noSkillNotice = false;
    /**
     * Animated backdrop created in enter only for sceneType 0 or 1; for any other type it stays
     * null, which is why update and draw test it first.
     */
    private Sprite sceneSprite;
    private Image[] sceneImages;
    /**
     * Must be assigned before enter runs, since it supplies heroIds, monsterIds, sceneType,
     * resultStats and the spriteCache and spriteUsed tables. Both exit paths call release on it
     * and then set it to null.
     */
    public static BattleData battle;
    /**
     * Its counts point at GameState.equipCounts once buildEquipMenu runs.
     */
    private static Inventory inventory;
    /**
     * Copied from battle in enter and used there as the index of the background image in the sheet
     * read through ImageLoader.
     */
    private int sceneType;
    /**
     * The fighter taking the current turn, taken from turnOrder[0]. side 0 means a hero and side 1
     * a monster, and most states branch on that value.
     */
    private Fighter actor;
    /**
     * Fighter whose portrait, hp and mp the status bar shows. It follows the acting hero, the hero
     * under the target cursor, or the hero a monster is about to hit.
     */
    private Fighter shownFighter;
    /**
     * Index into heroes or into monsters, depending on which side the current action aims at.
     * Several paths first set it to the last living unit by a forward scan before the player moves
     * it.
     */
    private int targetIndex;
    private Fighter[] heroes;
    private Fighter[] monsters;
    static CommandMenu commandMenu;
    /**
     * Command menu position. On confirm, -3 opens skills, -2 the gold skill prompt, -1 the shop, 0
     * attack, 1 items and 3 equipment. computeTurnOrder resets it to 0 at the start of each turn.
     */
    private int commandIndex;
    /**
     * Position in computeTurnOrder's list of living heroes. nextTurn adds one after a hero acts,
     * and state 1 resets it to 0 once every monster has had its turn.
     */
    private int heroTurn;
    /**
     * Position in the living-monster list. State 1 advances it before a monster acts, and
     * computeTurnOrder resets it to 0 while heroes still have turns left.
     */
    private int monsterTurn;
    /**
     * Counts of living heroes and monsters, recomputed by each computeTurnOrder call and compared
     * there with heroTurn and monsterTurn.
     */
    private int heroCount;
    private int monsterCount;
    /**
     * Number of fallen heroes counted when the revive item (id 25) is confirmed. selectItemTarget
     * lets the player choose a target only when it is above 1.
     */
    private int itemUseCount;
    /**
     * Index into the acting monster's skillIds, drawn in state 1 and read by updateSkillMenu in
     * state 3.
     */
    private int monsterSkillIndex;
    /**
     * Goods indices offered by the in-battle shop, each priced from GameData.itemTable when the
     * shop opens.
     */
    private int[] shopItemIds = {0, 3, 4, 5, 6, 7, 10, 11, 12, 25};
    /**
     * Frame counter of the red flash in state 28. draw fills the screen on odd values, and after 8
     * frames update moves on to state 29.
     */
    private int flashTicks;
    /**
     * Only used to build the text drawn in state 31.
     */
    private int bonusGold = 30000;
    /**
     * Gold paid in state 30 to start the gold skill. A smaller purse leads to the notice in state
     * 24 instead.
     */
    private int goldCostLimit = 10000;
    /**
     * Subtracted from the hp of each monster by applyGoldSkill.
     */
    private int goldSkillDamage = 10000;
    private Image goldDigits;
    /**
     * Equipment slot under the cursor in state 5, kept within 0..4 by wrapping. It is also the
     * category that buildEquipMenu filters on.
     */
    private int equipSlot;
    private Image cursorImage;
    private Image healDigits;
    private Image manaDigits;
    private Image expDigits;
    private Image damageDigits;
    private Image hpDigits;
    private Image mpDigits;
    private Image panelImage;
    private Image panelImage2;
    private Image moneyIcon;
    private Image shadowImage;
    private Image critDigits;
    private Image[] headImages;
    private Image interfaceImage;
    /**
     * Step within one hero's result page: 0 shows experience and levels, 1 lists newly learned
     * skills, and 2 applies skill upgrades and moves to the next hero.
     */
    private byte subStep;
    /**
     * Text of the current learned-skill or drop line on the result screen.
     */
    private String messageText;
    private Image comboWordsImage;
    /**
     * Remaining slide distance in pixels for each unit's entry in state -1. In most draw paths
     * heroes are drawn shifted right by it and monsters shifted left, and it drops by 8 per frame
     * until it reaches 0.
     */
    private int[] heroOffsets;
    private int[] monsterOffsets;
    /**
     * Frames counted in state 4 before the item panel appears. At 4, menuOpen turns on and the
     * count restarts.
     */
    private int menuDelay;
    /**
     * Step of the critical flash painted by draw. It runs from 0 to 5 and then resets together
     * with flashActive.
     */
    private int flashFrame = 0;
    private boolean flashActive;
    /**
     * Top-bar overlay. overlayActive turns it on. overlayState steps through 0 (wait 4 frames), 1
     * (draw the messageBox text) and 2 (wait 3 frames, then hide and go back to 0). Many actions
     * set overlayState to 2 to close the bar.
     */
    private boolean overlayActive;
    private byte overlayState;
    private byte overlayTimer;
    /**
     * When true, draw paints the bottom status bar for shownFighter.
     */
    private boolean showTextBox;
    /**
     * Scrolling one-line text in the top bar. Target names and item, skill and equipment
     * descriptions are written into it.
     */
    private TextBox messageBox;
    private Gfx numberRenderer;
    /**
     * One list serves both the item menu and the skill menu, and its rows line up with
     * itemIndexList.
     */
    private ScrollMenu itemMenu;
    /**
     * Static flag that makes draw paint the itemMenu panel.
     */
    public static boolean menuOpen = false;
    /**
     * Column settings passed to each ScrollMenu built for items and skills.
     */
    private int[] menuWidths = {0, 2};
    private int[] menuHeights = {80, 20};
    private int[] menuOffsets = {20, 40};
    /**
     * Item details in the same order as the itemMenu rows. Entries past the listed rows stay null,
     * and updateItemMenu treats a null as nothing selected.
     */
    private ItemInfo[] menuItems;
    /**
     * Age limits and per-frame age steps: popupLife and popupStep for damage and heal popups,
     * comboLife and comboStep for combo popups.
     */
    private int popupLife = 20;
    private int comboLife = 20;
    /**
     * Set when healByItem adds an hp popup. An mp popup added right after it then starts at a
     * random age of 4 to 8 and is drawn at a different height.
     */
    private boolean healShown;
    private int popupStep = 3;
    private int comboStep = 2;
    /**
     * Chosen item and skill of the current action. The effect, popup and cursor code reads their
     * type flags to find the targets.
     */
    private ItemInfo selectedItem;
    private ItemInfo selectedSkill;
    /**
     * Indexed by hero id and then by position in that hero's skill list; a 1 flags the skill for
     * an upgrade on the result screen.
     */
    private int[][] skillUsed;
    /**
     * Effect animation of the current skill, taken from battle.spriteCache. It is null for a skill
     * with spriteIndex -1 and is reset to null when a skill finishes or the mp notice closes.
     */
    private Sprite effectSprite;
    /**
     * Bubble used for the no-skill notice and for the defeat message in state 21.
     */
    private TextBubble resultBubble;
    /**
     * Experience given to each living hero and gold added to GameState.gold, both summed in
     * finishBattle.
     */
    private int totalExp;
    private int totalGold;
    /**
     * Filled by finishBattle and drained two entries per drop in result phase 2.
     */
    private Vector dropQueue = new Vector();
    /**
     * Equipment drops in the same pair layout, filled by rollEquipDrops and drained in result
     * phase 3.
     */
    private Vector equipQueue = new Vector();
    /**
     * Per hero, the ids of skills learned through level-ups in updateResults. Sub-step 1 lists
     * them one by one, and the entry is set to null when that hero's page ends.
     */
    private Vector[] heroDrops;
    /**
     * Maps an itemMenu row to a goods index for items, or to a position in the hero's skill list
     * for skills. The menu cursor reads it to learn what a row stands for.
     */
    private Vector itemIndexList = new Vector();
    /**
     * turnOrder and turnIsHero receive computeTurnOrder's output: a fighter index and a hero-side
     * flag.
     */
    private int[] spareOrder = new int[9];
    private int[] turnOrder = new int[9];
    private boolean[] spareIsHero = new boolean[9];
    private boolean[] turnIsHero = new boolean[9];
    private int frameCounter = 0;
    private Image critImage;
    private TextPage infoPage;
    private Image selectorImage;
    /**
     * Current battle step, where -1 is the entry slide. update dispatches on it every frame, and
     * draw uses the same value to choose its overlays.
     */
    private int battleState = -1;
    /**
     * Layout data read in enter: mapData, then one sprite id and 8 action ids per hero type, then
     * the same for monster types. The type arrays are indexed by fighter id.
     */
    private int[] mapData;
    private int[] heroSpriteIds;
    private int[][] heroActionIds;
    private int[] monsterSpriteIds;
    private int[][] monsterActionIds;
    /**
     * Formation origin read in enter. Heroes sit at the origin plus a slot offset and monsters at
     * the origin with the x offset mirrored; originX is also the center x of the background.
     */
    private static int originX;
    private static int originY;
    /**
     * Per-slot offsets from the origin, three slots each, read from the layout file.
     */
    private int[] slotOffsetX = new int[3];
    private int[] slotOffsetY = new int[3];
    private Image slashImage;
    private DialogListener resultStats;
    /**
     * Frames spent in state -1; the first turn starts once it has passed 10.
     */
    private int introTicks;
    /**
     * Frames the mp notice of state 18 has been shown.
     */
    private int skillWaitTicks;
    /**
     * Screen restored as GameCanvas.currentScreen when the battle ends.
     */
    private static Screen parentHost;
    private Image backgroundImage;
    public static int deathAction = 7;
    /**
     * Set through onKey: 0 runs the battle and 1 shows the pause screen.
     */
    private byte stateCode;
    /**
     * Frame counters of the notices in states 23 and 24.
     */
    private int itemWaitTicks = 0;
    private int revivalWaitTicks = 0;
    /**
     * Result screen phase: 0 per-hero experience, 1 gold, 2 item drops, 3 equipment drops, 4
     * teardown.
     */
    private int resultPhase;
    /**
     * Frame counter shared by the notices in states 9 and 32 and by the no-skill bubble.
     */
    private int waitTicks = 0;
    /**
     * Index of the hero whose result page is shown.
     */
    private int actorIndex;
    private boolean[] heroLeveledUp;
    /**
     * On the result screen, false means the next frame applies or fetches the next entry, and true
     * means it waits for the confirm key.
     */
    private boolean rewardShown;
    /**
     * Half-cycle counter of the shake in updateShake. enter also uses it as the index of the next
     * hero to set up.
     */
    private int stepCounter;
    /**
     * Current shake strength. Effect markers set it, and updateShake swings it and shrinks it to
     * 0.
     */
    private int shakeAmount;
    private int expDivisor = 7;
    private int expDivisorBase = 20;
    /**
     * True until the first frame of a normal attack, which resets the actor's combo count.
     */
    private boolean firstWaitFrame = true;
    /**
     * Frame counter cycling 0..99. Its parity moves target cursors by one pixel every other frame.
     */
    private int blinkTicks = 0;
    /**
     * Critical image state: critRise lifts the image, critShowing keeps it drawn, and critX and
     * critY hold the anchor taken from the target that was hit.
     */
    private int critRise = 0;
    private boolean critShowing = false;
    private int critX = 0;
    private int critY = 0;
    /**
     * Tile repeated at 20 px steps to fill the top bar.
     */
    private Image blackImage;
    /**
     * Equipment ids in the same order as the equipMenu rows.
     */
    private Vector equipList;
    private ScrollMenu equipMenu;
    private TextBubble infoDialog;
    /**
     * Copy of equipMenu.cursor taken after each move, used as the row of the item to put on.
     */
    private int equipCursor;
    private static TextWrapper descWrapper;
    /**
     * Set after a swap in state 7. Leaving the list then ends the hero's turn through state 11
     * instead of returning to slot choice.
     */
    private boolean equipChanged;

    /**
     * Lists goods the party holds whose typeFlags & 0xf0 is nonzero and not 0x30. menuItems and
     * itemIndexList are filled in row order, so one cursor index reads both.
     */
    private void buildItemMenu() {
        // Each call starts a fresh menu and row map, so no rows survive from the last item or
        // skill list.
        itemMenu = new ScrollMenu(150, 120, 20, menuWidths, menuHeights, menuOffsets);
        // Sized to the whole goods table so every qualifying entry fits; unused tail entries stay
        // null.
        menuItems = new ItemInfo[GameState.itemCounts.length];
        itemIndexList = new Vector();
        int count = 0;
        for (int i = 0; i < GameState.itemCounts.length; i++) {
            if (GameState.itemCounts[i] > 0 && (GameData.itemTable[i].typeFlags & 0xf0) != 0
                    && (GameData.itemTable[i].typeFlags & 0xf0) != 48) {
                itemIndexList.addElement(new Integer(i));
                // One row per listed item: column 0 holds the name and column 1 the count held.
                SlotArray row = new SlotArray(itemMenu.itemCount);
                menuItems[count++] = GameData.itemTable[i];
                String name = GameData.itemTable[i].name;
                int amount = GameState.itemCounts[i];
                row.set(0, name);
                row.set(1, new Integer(amount));
                itemMenu.addItem(row);
            }
        }
    }

    /**
     * The cursor goes through itemIndexList to a goods index, whose description fills the top bar.
     * With no rows, a fixed notice is shown instead.
     */
    private void showItemDescription() {
        if (itemMenu.size() > 0) {
            messageBox.setText(GameData.itemTable[((Integer) itemIndexList.elementAt(itemMenu.cursor)).intValue()].description);
            return;
        }
        messageBox.setText("无可用道具");
    }

    /**
     * itemIndexList holds positions in the hero's skill list. The row is therefore mapped to a
     * position, then to a skill id, then to that skill's description.
     */
    private void showSkillDescription() {
        if (itemMenu.size() > 0) {
            messageBox.setText(GameData.skillTable[((Integer) GameState.playerStates[actor.id].skills
                    .get(((Integer) itemIndexList.elementAt(itemMenu.cursor)).intValue())).intValue()].description);
            return;
        }
        messageBox.setText("无可用技能");
    }

    /**
     * Stores parent in the static parentHost and replaces the static inventory and descWrapper, so
     * the most recently constructed screen owns them.
     */
    public FightScreen(Screen parent) {
        new Random();
        equipList = new Vector();
        equipChanged = false;
        parentHost = parent;
        showTextBox = true;
        inventory = new Inventory();
        descWrapper = new TextWrapper(85, 85);
    }

    /**
     * Loads into battle.spriteCache, keyed by skill id, the effect sprite of every skill the
     * fighter can use: a hero's current skill list or a monster's skillIds. Slots already filled
     * are kept, so a skill shared by several units is loaded only once.
     */
    private static void loadUnitSprites(Fighter fighter) {
        if (fighter.side == 0) {
            ItemQueue skills = GameState.playerStates[fighter.id].skills;
            for (int i = 0; i < skills.size(); i++) {
                ItemInfo skill = GameData.skillTable[((Integer) skills.get(i)).intValue()];
                if (battle.spriteCache[skill.id] == null) {
                    battle.spriteCache[skill.id] = new Sprite(GameData.spriteData[skill.spriteIndex]);
                }
            }
        }
        if (fighter.side == 1) {
            int[] monsterSkills = GameData.monsterInfo[fighter.id].skillIds;
            for (int i = 0; i < monsterSkills.length; i++) {
                int skillId = GameData.monsterInfo[fighter.id].skillIds[i];
                ItemInfo skill = GameData.skillTable[skillId];
                if (battle.spriteCache[skill.id] == null) {
                    battle.spriteCache[skill.id] = new Sprite(GameData.spriteData[skill.spriteIndex]);
                }
            }
        }
    }

    /**
     * Builds lists of living heroes and living monsters and picks the next actor. While heroTurn <
     * heroCount it takes the living hero at heroTurn, marks it acted and resets monsterTurn;
     * otherwise it takes the living monster at monsterTurn. heroTurn and monsterTurn do not change
     * inside the loop, so every slot gets the same pick, and callers read slot 0. It also resets
     * the command cursor through commandMenu, which must already exist.
     */
    private void computeTurnOrder(int[] order, boolean[] heroFlags) {
        commandIndex = 0;
        commandMenu.setDirection(commandIndex);
        boolean isHero = false;
        int index = 0;
        heroCount = 0;
        monsterCount = 0;
        // Sized for at most three living units on each side.
        int[] aliveHeroes = new int[3];
        int[] aliveMonsters = new int[3];
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].hp > 0) {
                aliveHeroes[heroCount] = i;
                heroCount++;
            }
        }
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].hp > 0) {
                aliveMonsters[monsterCount] = i;
                monsterCount++;
            }
        }
        for (int i = 0; i < order.length; i++) {
            if (heroTurn < heroCount) {
                if (heroes[aliveHeroes[heroTurn]].hp > 0 && !heroes[aliveHeroes[heroTurn]].acted) {
                    index = aliveHeroes[heroTurn];
                    isHero = true;
                    heroes[aliveHeroes[heroTurn]].acted = true;
                }
                monsterTurn = 0;
            } else if (monsterTurn < monsterCount && monsters[aliveMonsters[monsterTurn]].hp > 0) {
                index = aliveMonsters[monsterTurn];
                isHero = false;
            }
            order[i] = index;
            heroFlags[i] = isHero;
        }
    }

    /**
     * Called once per frame. With stateCode 0 it runs the step for battleState, then advances
     * every fighter, the command menu animation, the top-bar text and the no-skill bubble. With
     * stateCode 1 it holds the pause screen.
     */
    public final void update() {
        switch (stateCode) {
            case 0: {
                // Music follows GameState.soundOn on every frame, so a sound toggle made elsewhere
                // takes effect here without a separate call.
                if (GameState.soundOn) {
                    GameState.audio.startPlayback(GameState.audio.volume);
                } else {
                    GameState.audio.stopPlayback();
                }
                if (sceneSprite != null) {
                    sceneSprite.animator.advance();
                }
                switch (battleState) {
                    case -1:
                        // turnOrder was filled by enter, so the first actor is known before the
                        // slide ends. introTicks++ > 10 first passes on the twelfth frame.
                        if (introTicks++ > 10) {
                            // turnIsHero[0] is the side computeTurnOrder chose and turnOrder[0]
                            // the actor's index in that side's array.
                            if (turnIsHero[0]) {
                                actor = heroes[turnOrder[0]];
                            } else {
                                actor = monsters[turnOrder[0]];
                            }
                            if (actor.side == 0) {
                                // A hero actor becomes the status bar's subject, and leftover key
                                // presses are cleared so they do not reach the command menu.
                                shownFighter = actor;
                                KeyInput.clear();
                            }
                            battleState = 1;
                            break;
                        }
                        // slide the units into place
                        for (int i = 0; i < heroOffsets.length; i++) {
                            if (heroOffsets[i] > 0) {
                                // 8 px per frame: an offset of 20 ends in 3 frames (12, 4, then
                                // clamped to 0) and an offset of 40 in 5.
                                heroOffsets[i] -= 8;
                                if (heroOffsets[i] <= 0) {
                                    heroOffsets[i] = 0;
                                    // Once at rest, the sprite is put on its formation spot; until
                                    // then drawHero and drawMonster place it using the offset.
                                    heroes[i].spriteAnim.moveTo(heroes[i].spriteX, heroes[i].spriteY);
                                }
                            }
                        }
                        for (int i = 0; i < monsterOffsets.length; i++) {
                            if (monsterOffsets[i] > 0) {
                                monsterOffsets[i] -= 8;
                                if (monsterOffsets[i] <= 0) {
                                    monsterOffsets[i] = 0;
                                    monsters[i].spriteAnim.moveTo(monsters[i].spriteX, monsters[i].spriteY);
                                }
                            }
                        }
                        break;
                    case 0:
                        // A new turn recomputes the living lists and the next actor, the same
                        // selection the intro uses.
                        computeTurnOrder(turnOrder, turnIsHero);
                        if (turnIsHero[0]) {
                            actor = heroes[turnOrder[0]];
                        } else {
                            actor = monsters[turnOrder[0]];
                        }
                        if (actor.side == 0) {
                            shownFighter = actor;
                            KeyInput.clear();
                        }
                        // Brings the status bar back for the new turn.
                        if (!showTextBox) {
                            showTextBox = true;
                        }
                        battleState = 1;
                        break;
                    case 1:
                        menuOpen = false;
                        if (battleState != 12 && battleState != 0) {
                            // A hero gets the command menu. waiting lets the menu's opening
                            // animation run before state 20 reads keys.
                            if (actor.side == 0) {
                                commandMenu.open();
                                commandMenu.waiting = true;
                                battleState = 20;
                            }
                            if (actor.side == 1) {
                                int roll;
                                // A roll of 30 or less becomes 0 and allows a skill; any other
                                // roll becomes 2 and means a normal attack.
                                if ((roll = ImageUtil.random(0, 100)) <= 30) {
                                    roll = 0;
                                } else if (roll <= 100) {
                                    roll = 2;
                                }
                                // The monster's turn is counted before it acts. When every living
                                // monster has gone, heroTurn and the acted flags reset so
                                // computeTurnOrder picks heroes again.
                                monsterTurn++;
                                if (monsterTurn >= monsterCount) {
                                    heroTurn = 0;
                                    for (int i = 0; i < heroes.length; i++) {
                                        heroes[i].acted = false;
                                    }
                                }
                                // A skill needs a nonempty skill list, bit 0 of direction set and
                                // a roll of 0. If the randomly chosen skill costs more mp
                                // (stats[1]) than the monster has, the monster falls back to a
                                // normal attack without trying another skill.
                                if (GameData.monsterInfo[actor.id].skillIds.length > 0 && (actor.skillFlags & 1) == 1
                                        && roll <= 0) {
                                    monsterSkillIndex = ImageUtil.random(0,
                                            GameData.monsterInfo[actor.id].skillIds.length - 1);
                                    // stats[1] of a skill is its mp cost. It is checked here and
                                    // spent later in selectSkillTarget.
                                    if (actor.mp >= GameData.skillTable[GameData.monsterInfo[actor.id].skillIds[monsterSkillIndex]].stats[1]) {
                                        actor.playWalk();
                                        // State 3 loads the chosen skill's effect and goes
                                        // straight on to state 8.
                                        battleState = 3;
                                        break;
                                    }
                                    actor.playMove();
                                    // State 2 picks a random living hero for the normal attack.
                                    battleState = 2;
                                    break;
                                }
                                actor.playMove();
                                battleState = 2;
                            }
                        }
                        break;
                    case 2:
                        selectAttackTarget();
                        break;
                    case 3:
                        updateSkillMenu();
                        break;
                    case 4:
                        updateItemMenu();
                        break;
                    case 5:
                        // Key 1024 steps to the previous slot and 2048 to the next, wrapping
                        // between 0 and 4, and the top bar shows what is worn there.
                        if (KeyInput.pressed(1024)) {
                            equipSlot--;
                            if (equipSlot < 0) {
                                equipSlot = 4;
                            }
                            showEquippedDescription();
                        }
                        if (KeyInput.pressed(2048)) {
                            equipSlot++;
                            if (equipSlot > 4) {
                                equipSlot = 0;
                            }
                            showEquippedDescription();
                        }
                        // Key 65536 returns to the command menu without ending the turn.
                        if (KeyInput.pressed(65536)) {
                            commandMenu.open();
                            commandMenu.waiting = true;
                            setBattleState(20);
                            overlayActive = false;
                        }
                        if (KeyInput.pressed(49184)) {
                            // equipType is passed as the job index that selects the
                            // allowed-equipment rules.
                            buildEquipMenu(GameState.playerStates[actor.id].equipType, equipSlot);
                            overlayActive = true;
                            showEquipDescription();
                            setBattleState(7);
                        }
                        break;
                    case 6:
                        updateAttack();
                        break;
                    case 7:
                        // With no fitting item in the bag, a notice shows in state 9, which then
                        // returns to slot selection; a change that took the last one ends the turn.
                        if (equipList.size() <= 0 && !equipChanged) {
                            infoDialog = new TextBubble("/C[ff0000]无装备不可更换!");
                            waitTicks = 0;
                            battleState = 9;
                            break;
                        }
                        // Key 65536, or an empty list after a change, leaves the list. It goes
                        // back to slot choice, or ends the turn if something was swapped.
                        if (KeyInput.pressed(65536) || equipList.size() <= 0) {
                            battleState = 5;
                            if (equipChanged) {
                                battleState = 11;
                                equipChanged = false;
                                overlayState = 2;
                            } else {
                                overlayActive = true;
                            }
                            showEquippedDescription();
                            break;
                        }
                        // Keys 2304 and 1028 move the list cursor, and equipCursor copies it for
                        // the swap below.
                        if (KeyInput.pressed(2304)) {
                            equipMenu.moveDown();
                            overlayActive = true;
                            showEquipDescription();
                            equipCursor = equipMenu.cursor;
                        }
                        if (KeyInput.pressed(1028)) {
                            equipMenu.moveUp();
                            overlayActive = true;
                            showEquipDescription();
                            equipCursor = equipMenu.cursor;
                        }
                        if (KeyInput.pressed(49184)) {
                            // Slots marked fixed in the hero's growth data cannot be changed, so a
                            // notice shows in state 9.
                            if (GameData.growth[actor.id].fixed[equipSlot]) {
                                infoDialog = new TextBubble("/C[ff0000]装备固定不可更换!");
                                waitTicks = 0;
                                battleState = 9;
                                break;
                            }
                            // The old item goes back into the bag count and the new one leaves it.
                            // inventory.equipCounts is the same array as GameState.equipCounts (assigned
                            // in buildEquipMenu), so this edits the bag directly. Stats and layout
                            // are then rebuilt, and the list is rebuilt with the new counts.
                            int equipId = (Integer) equipList.elementAt(equipCursor);
                            // A negative id means the slot was empty, so nothing goes back to the
                            // bag.
                            if (GameState.playerStates[actor.id].equipIds[equipSlot] >= 0) {
                                inventory.equipCounts[GameState.playerStates[actor.id].equipIds[equipSlot]]++;
                            }
                            inventory.equipCounts[equipId]--;
                            GameState.playerStates[actor.id].equipIds[equipSlot] = equipId;
                            // Writes the fighter's current hp and mp into the hero record, so the
                            // record holds the battle values when applyEquip and buildLayout run.
                            saveHeroStats(turnOrder[0]);
                            GameState.playerStates[actor.id].applyEquip();
                            actor.setLayout(GameState.playerStates[actor.id].buildLayout());
                            buildEquipMenu(GameState.playerStates[actor.id].equipType, equipSlot);
                            equipChanged = true;
                        }
                        break;
                    case 8:
                        selectSkillTarget();
                        break;
                    case 9:
                        // Input is cleared every frame here. The notice closes after more than 30
                        // frames, once the bubble has finished.
                        KeyInput.clear();
                        infoDialog.update();
                        if (waitTicks++ > 30 && infoDialog.isComplete() || KeyInput.pressed(49184)) {
                            overlayActive = true;
                            showEquippedDescription();
                            battleState = 5;
                        }
                        break;
                    case 11:
                        nextTurn();
                        break;
                    case 12:
                        finishBattle();
                        break;
                    case 13:
                        if (actor.side == 0) {
                            // Only skills whose high type nibble is 16 or 32 are dispatched here.
                            if ((selectedSkill.type & 0xf0) == 16 || (selectedSkill.type & 0xf0) == 32) {
                                // The low nibble is the target mode: 1 self, 2 one ally, 3 all
                                // allies, 4 one enemy, 5 all enemies. A hero caster treats heroes
                                // as allies, and the branch below swaps the arrays for a monster
                                // caster.
                                switch (selectedSkill.type & 0xf) {
                                    case 1:
                                        castHealSkill(actor);
                                        break;
                                    case 2:
                                        castHealSkill(heroes[targetIndex]);
                                        break;
                                    case 3:
                                        castHealSkillAll(heroes);
                                        break;
                                    case 4:
                                        castSkillOnEnemy(monsters[targetIndex]);
                                        break;
                                    case 5:
                                        castSkillOnEnemies(monsters);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if ((selectedSkill.type & 0xf0) == 16 || (selectedSkill.type & 0xf0) == 32) {
                            switch (selectedSkill.type & 0xf) {
                                case 1:
                                    castHealSkill(actor);
                                    break;
                                case 2:
                                    castHealSkill(monsters[targetIndex]);
                                    break;
                                case 3:
                                    castHealSkillAll(monsters);
                                    break;
                                case 4:
                                    castSkillOnEnemy(heroes[targetIndex]);
                                    break;
                                case 5:
                                    castSkillOnEnemies(heroes);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The cast methods may have set effectSprite to null when the skill
                        // finished, hence the check before advancing it.
                        if (effectSprite != null) {
                            effectSprite.animator.advance();
                        }
                        break;
                    case 14:
                        if (actor.side == 0) {
                            if ((selectedItem.typeFlags & 0xf0) == 16 || (selectedItem.typeFlags & 0xf0) == 32) {
                                // Items use the same target-mode nibble as skills.
                                switch (selectedItem.typeFlags & 0xf) {
                                    case 1:
                                        applyHealItem(actor);
                                        break;
                                    case 2:
                                        // item 25 revives a fallen hero
                                        if (selectedItem.id == 25) {
                                            if (!actor.spriteAnim.started && actor.spriteAnim.finished) {
                                                actor.playAttack();
                                                actor.spriteAnim.started = true;
                                            }
                                            // Sets hp and mp to half the maximum on every frame
                                            // until the heal popups are gone. Then defeated = false
                                            // returns the hero to normal drawing, and the item is
                                            // spent once.
                                            heroes[targetIndex].hp = GameState.playerStates[heroes[targetIndex].id].getMaxStats()[0] / 2;
                                            heroes[targetIndex].mp = GameState.playerStates[heroes[targetIndex].id].getMaxStats()[1] / 2;
                                            if (actor.spriteAnim.started && !hasHealPopups(heroes[targetIndex])) {
                                                battleState = 11;
                                                heroes[targetIndex].defeated = false;
                                                heroes[targetIndex].playAttack();
                                                actor.spriteAnim.started = false;
                                                if (selectedItem.consumable) {
                                                    // The goods index comes from itemIndexList at the
                                                    // item menu's cursor, which still points at the
                                                    // chosen row.
                                                    int itemId = (Integer) itemIndexList.elementAt(itemMenu.cursor);
                                                    System.out.println("***" + itemId);
                                                    System.out.println("----" + GameState.itemCounts[itemId]);
                                                    GameState.itemCounts[itemId]--;
                                                }
                                            }
                                            break;
                                        }
                                        applyHealItem(heroes[targetIndex]);
                                        break;
                                    case 3:
                                        applyHealItemAll(heroes);
                                        break;
                                    case 4:
                                        applyDamageItem(monsters[targetIndex]);
                                        break;
                                    case 5:
                                        applyDamageItemAll(monsters);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if ((selectedItem.typeFlags & 0xf0) == 16 || (selectedItem.typeFlags & 0xf0) == 32) {
                            switch (selectedItem.typeFlags & 0xf) {
                                case 1:
                                    applyHealItem(actor);
                                    break;
                                case 2:
                                    applyHealItem(monsters[targetIndex]);
                                    break;
                                case 3:
                                    applyHealItemAll(monsters);
                                    break;
                                case 4:
                                    applyDamageItem(heroes[targetIndex]);
                                    break;
                                case 5:
                                    applyDamageItemAll(heroes);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (effectSprite != null) {
                            effectSprite.animator.advance();
                        }
                        break;
                    case 15:
                        selectItemTarget();
                        break;
                    case 17:
                        switch (resultPhase) {
                            // Per-hero experience, levels and learned skills are handled by
                            // updateResults until it moves resultPhase on.
                            case 0:
                                updateResults();
                                break;
                            case 1:
                                // The first frame of this phase adds the gold once; later frames
                                // wait for the confirm key.
                                if (!rewardShown) {
                                    GameState.gold += totalGold;
                                    rewardShown = true;
                                    break;
                                }
                                if (KeyInput.pressed(49184)) {
                                    rewardShown = false;
                                    resultPhase++;
                                    KeyInput.clear();
                                }
                                break;
                            case 2:
                                // Each drop pops two entries, the id and the stored count.
                                // Subtracting 1 gives the real number, so a single drop stored as
                                // 2 shows as X 1 and adds 1.
                                if (dropQueue.size() > 0) {
                                    if (!rewardShown) {
                                        int itemId = (Integer) dropQueue.firstElement();
                                        dropQueue.removeElementAt(0);
                                        int amount = (Integer) dropQueue.firstElement();
                                        dropQueue.removeElementAt(0);
                                        messageText = GameData.itemTable[itemId].name + " X " + (amount - 1);
                                        GameState.itemCounts[itemId] += amount - 1;
                                        rewardShown = true;
                                    }
                                } else if (!rewardShown) {
                                    // With the queue empty and no line waiting, the phase moves on
                                    // to equipment drops.
                                    resultPhase++;
                                }
                                if (rewardShown && KeyInput.pressed(49184)) {
                                    rewardShown = false;
                                    KeyInput.clear();
                                }
                                break;
                            case 3:
                                // Same handling as item drops, but for equipment counts.
                                if (equipQueue.size() > 0) {
                                    if (!rewardShown) {
                                        int itemId = (Integer) equipQueue.firstElement();
                                        equipQueue.removeElementAt(0);
                                        int amount = (Integer) equipQueue.firstElement();
                                        equipQueue.removeElementAt(0);
                                        messageText = GameData.equipTable[itemId].name + " X " + (amount - 1);
                                        GameState.equipCounts[itemId] += amount - 1;
                                        rewardShown = true;
                                    }
                                } else if (!rewardShown) {
                                    resultPhase++;
                                }
                                if (rewardShown && KeyInput.pressed(49184)) {
                                    rewardShown = false;
                                    KeyInput.clear();
                                }
                                break;
                            case 4:
                                // Teardown order: the battle record is released and cleared, and
                                // restoreStage restarts GameState.audio.currentTrack. The fighters
                                // and the static command menu are then dropped, garbage collection
                                // is requested and control returns to parentHost. A new battle
                                // record must be set before the next enter.
                                resultPhase = 0;
                                fightRunning = false;
                                GameState.inFight = false;
                                resultStats.closed = true;
                                battle.release();
                                battle = null;
                                restoreStage();
                                heroes = null;
                                monsters = null;
                                commandMenu = null;
                                System.gc();
                                TextBubble.layoutAlign = 2;
                                KeyInput.clear();
                                GameCanvas.currentScreen = parentHost;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 18:
                        // The mp notice stays for more than 20 frames or until key 16384, then the
                        // skill list returns.
                        if (skillWaitTicks++ > 20 || KeyInput.pressed(16384)) {
                            effectSprite = null;
                            skillWaitTicks = 0;
                            battleState = 3;
                        }
                        KeyInput.clear();
                        break;
                    case 20:
                        // Keys 4096 and 8192 cycle the vertical choice: 4096 goes 0 to -3 to 3 to
                        // 0, and 8192 the other way. A horizontal value jumps to -3 or 3
                        // respectively.
                        if (KeyInput.pressed(4096)) {
                            if (commandIndex == 3) {
                                commandIndex = 0;
                            } else if (commandIndex == -3) {
                                commandIndex = 3;
                            } else {
                                commandIndex = -3;
                            }
                            commandMenu.setDirection(commandIndex);
                        }
                        if (KeyInput.pressed(8192)) {
                            if (commandIndex == 3) {
                                commandIndex = -3;
                            } else if (commandIndex == -3) {
                                commandIndex = 0;
                            } else {
                                commandIndex = 3;
                            }
                            commandMenu.setDirection(commandIndex);
                        }
                        // Key 2048 moves right along the row -2..1, wrapping from 1 to -2. From 3
                        // or -3 it jumps to 1.
                        if (KeyInput.pressed(2048)) {
                            if (commandIndex != 3 && commandIndex != -3) {
                                if (commandIndex < 1) {
                                    commandIndex++;
                                } else {
                                    commandIndex = -2;
                                }
                            } else {
                                commandIndex = 1;
                            }
                            commandMenu.setIndex(commandIndex);
                        }
                        // Key 1024 moves left along -2..1, wrapping from -2 to 1. From 3 or -3 it
                        // jumps to -1.
                        if (KeyInput.pressed(1024)) {
                            if (commandIndex != 3 && commandIndex != -3) {
                                if (commandIndex > -2) {
                                    commandIndex--;
                                } else {
                                    commandIndex = 1;
                                }
                            } else {
                                commandIndex = -1;
                            }
                            commandMenu.setIndex(commandIndex);
                        }
                        if (KeyInput.pressed(49184)) {
                            switch (commandIndex) {
                                case -3: {
                                    commandMenu.waiting = false;
                                    commandMenu.close();
                                    // Builds the skill list. Only skills whose high type nibble is
                                    // neither 0 nor 48 are listed, each row with its name and mp
                                    // cost, and itemIndexList records the skill's position in the
                                    // hero's list.
                                    itemMenu = new ScrollMenu(150, 120, 20, menuWidths, menuHeights, menuOffsets);
                                    int skillCount = GameState.playerStates[actor.id].skills.size();
                                    itemIndexList = new Vector();
                                    selectedItem = null;
                                    for (int i = 0; i < skillCount; i++) {
                                        int skillId = (Integer) GameState.playerStates[actor.id].skills.get(i);
                                        if ((GameData.skillTable[skillId].type & 0xf0) != 0
                                                && (GameData.skillTable[skillId].type & 0xf0) != 48) {
                                            itemIndexList.addElement(new Integer(i));
                                            SlotArray row = new SlotArray(itemMenu.itemCount);
                                            String name = GameData.skillTable[skillId].name;
                                            int cost = GameData.skillTable[skillId].stats[1];
                                            row.set(0, name);
                                            row.set(1, new Integer(cost));
                                            itemMenu.addItem(row);
                                        }
                                    }
                                    overlayActive = true;
                                    showSkillDescription();
                                    // With no listed skill, the notice bubble runs on top while
                                    // battleState stays 20. The no-skill block at the end of
                                    // update reopens the menu.
                                    if (itemMenu.size() <= 0) {
                                        noSkillNotice = true;
                                        resultBubble = new TextBubble("你还不会技能");
                                        break;
                                    }
                                    battleState = 3;
                                    break;
                                }
                                case -2:
                                    commandMenu.waiting = false;
                                    commandMenu.close();
                                    // State 30 asks whether to pay for the gold skill.
                                    battleState = 30;
                                    break;
                                case -1: {
                                    commandMenu.waiting = false;
                                    commandMenu.close();
                                    // Builds the shop stock from shopItemIds, all as type 0, so each
                                    // id is a goods index priced at goods[id].cost. The battle
                                    // frame is painted into a fresh 240x320 ShopStock.image before
                                    // the shop screen replaces this one, and fightRunning stays
                                    // true.
                                    ShopCanvas.stockTable = new ShopStock();
                                    ShopStock.image = Image.createImage(240, 320);
                                    fightRunning = true;
                                    ShopCanvas.stockTable.percent = 25;
                                    int length = shopItemIds.length;
                                    ShopCanvas.stockTable.kinds = new byte[length];
                                    ShopCanvas.stockTable.indices = new int[length];
                                    ShopCanvas.stockTable.prices = new int[length];
                                    for (int i = 0; i < length; i++) {
                                        ShopCanvas.stockTable.kinds[i] = 0;
                                        ShopCanvas.stockTable.indices[i] = shopItemIds[i];
                                        int[] prices = ShopCanvas.stockTable.prices;
                                        byte type = ShopCanvas.stockTable.kinds[i];
                                        int id = ShopCanvas.stockTable.indices[i];
                                        int price;
                                        switch (type) {
                                            case 0:
                                                price = GameData.itemTable[id].price;
                                                break;
                                            case 1:
                                                price = GameData.equipTable[id].price;
                                                break;
                                            default:
                                                price = 0;
                                                break;
                                        }
                                        prices[i] = price;
                                    }
                                    // The current battle frame is painted into the new image, so
                                    // ShopStock.image holds a copy of the battle scene when the
                                    // shop opens.
                                    draw((ShopStock.image = Image.createImage(240, 320)).getGraphics());
                                    // Wraps a new ShopCanvas, whose parent is the screen current
                                    // at this moment, in a Loader and makes it the current screen.
                                    // battleState stays 20.
                                    GameCanvas.currentScreen = new Loader(new ShopCanvas(GameCanvas.currentScreen));
                                    break;
                                }
                                case 0: {
                                    commandMenu.waiting = false;
                                    commandMenu.close();
                                    // With more than one living monster, the player picks a target
                                    // in state 2, starting from the last living one. Otherwise the
                                    // attack goes straight at the only survivor.
                                    if (countAlive(monsters) > 1) {
                                        for (int i = 0; i < monsters.length; i++) {
                                            if (monsters[i].hp > 0) {
                                                targetIndex = i;
                                            }
                                        }
                                        overlayActive = true;
                                        setBattleState(2);
                                        break;
                                    }
                                    for (int i = 0; i < monsters.length; i++) {
                                        if (monsters[i].hp > 0) {
                                            targetIndex = i;
                                        }
                                    }
                                    // Clears old combo popups, sends the actor's sprite to the
                                    // target's spot and starts the approach before the hit logic
                                    // of state 6.
                                    actor.comboPopups.clear();
                                    actor.spriteAnim.moveTo(monsters[targetIndex].spriteX, monsters[targetIndex].spriteY);
                                    actor.playMove();
                                    battleState = 6;
                                    break;
                                }
                                case 1:
                                    // Resets the revive count before a new item choice. The item
                                    // panel appears after menuDelay frames in state 4.
                                    itemUseCount = 0;
                                    commandMenu.waiting = false;
                                    commandMenu.open();
                                    buildItemMenu();
                                    overlayActive = true;
                                    showItemDescription();
                                    battleState = 4;
                                    break;
                                case 3:
                                    // Equipment: state 5 starts on the current slot with its
                                    // description shown.
                                    commandMenu.waiting = false;
                                    commandMenu.close();
                                    overlayActive = true;
                                    showEquippedDescription();
                                    battleState = 5;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 21:
                        // Loss exit: once the bubble has finished and the confirm key is pressed,
                        // the battle record is released and control returns to parentHost as in
                        // result phase 4. Here the fighters and the command menu are left in
                        // place.
                        if (!resultBubble.isComplete()) {
                            resultBubble.update();
                        }
                        if (resultBubble.isComplete() && KeyInput.pressed(49184)) {
                            GameState.inFight = false;
                            resultStats.closed = true;
                            battle.release();
                            battle = null;
                            fightRunning = false;
                            restoreStage();
                            System.gc();
                            TextBubble.layoutAlign = 2;
                            GameCanvas.currentScreen = parentHost;
                        }
                        break;
                    case 23:
                        // The no-target notice shows for more than 20 frames or until key 16384,
                        // then the turn restarts at state 1.
                        if (itemWaitTicks++ > 20 || KeyInput.pressed(16384)) {
                            itemWaitTicks = 0;
                            setBattleState(1);
                        }
                        KeyInput.clear();
                        break;
                    case 24:
                        // The not-enough-gold notice closes the same way and reopens the command
                        // menu.
                        if (revivalWaitTicks++ > 20 || KeyInput.pressed(16384)) {
                            revivalWaitTicks = 0;
                            commandMenu.open();
                            commandMenu.waiting = true;
                            battleState = 20;
                        }
                        KeyInput.clear();
                        break;
                    case 27:
                        updateRevive();
                        break;
                    case 28:
                        // Eight frames of flashing, then the damage is applied in state 29.
                        flashTicks++;
                        if (flashTicks >= 8) {
                            setBattleState(29);
                            flashTicks = 0;
                        }
                        break;
                    case 29:
                        applyGoldSkill();
                        break;
                    case 30:
                        if (KeyInput.pressed(49184)) {
                            // Confirm pays goldCostLimit when GameState.gold is at least that
                            // much, otherwise the notice shows. Key 65536 backs out to the command
                            // menu.
                            if (GameState.gold >= goldCostLimit) {
                                GameState.gold -= goldCostLimit;
                                battleState = 28;
                            } else {
                                battleState = 24;
                            }
                        }
                        if (KeyInput.pressed(65536)) {
                            commandMenu.open();
                            commandMenu.waiting = true;
                            battleState = 20;
                        }
                        break;
                    case 31:
                        // Confirm starts the same flash and damage as a paid gold skill.
                        if (KeyInput.pressed(49184)) {
                            battleState = 28;
                        }
                        break;
                    case 32:
                        KeyInput.clear();
                        infoDialog.update();
                        // The item notice closes like the one in state 9 but returns to the item
                        // list.
                        if (waitTicks++ > 30 && infoDialog.isComplete() || KeyInput.pressed(49184)) {
                            battleState = 4;
                        }
                        break;
                    default:
                        break;
                }
                // Fighters update every frame in all states, so their animations keep running
                // during menus and notices.
                if (heroes != null) {
                    for (int i = 0; i < heroes.length; i++) {
                        heroes[i].update();
                    }
                }
                if (monsters != null) {
                    for (int i = 0; i < monsters.length; i++) {
                        monsters[i].update();
                    }
                }
                if (commandMenu != null) {
                    CommandMenu menu = commandMenu;
                    // The secondary animation always runs. The primary one advances only while
                    // waiting, and once it has finished in phase 2 waiting is cleared.
                    menu.secondary.animator.advance();
                    if (menu.waiting) {
                        if (menu.primary.finished) {
                            if (menu.phase == 2) {
                                menu.waiting = false;
                            }
                        } else {
                            menu.primary.animator.advance();
                        }
                    }
                }
                // Advances the top-bar text scroll.
                if (messageBox != null) {
                    messageBox.update();
                }
                if (noSkillNotice) {
                    resultBubble.update();
                    // The notice closes after more than 30 frames once the bubble is complete, or
                    // on the confirm key, and the command menu reopens.
                    if (waitTicks++ > 30 && resultBubble.isComplete() || KeyInput.pressed(49184)) {
                        noSkillNotice = false;
                        commandMenu.open();
                        commandMenu.waiting = true;
                        setBattleState(20);
                    }
                }
                return;
            }
            case 1:
                // Paused: music stops and any key resumes. The input is then cleared so that key
                // does not act in the battle.
                GameState.audio.stopPlayback();
                if (KeyInput.keyState != 0) {
                    stateCode = 0;
                }
                KeyInput.clear();
                break;
            default:
                break;
        }
    }

    /**
     * Stops and releases the audio used during the battle, then plays GameState.audio.currentTrack
     * again at the saved volume.
     */
    private static void restoreStage() {
        GameState.audio.stopPlayback();
        GameState.audio.release();
        GameState.audio.playBgm(GameState.audio.currentTrack, GameState.audio.volume);
    }

    /**
     * Called each frame in result phase 0. Fallen heroes are skipped and receive nothing. Each
     * living hero gets a page for experience and level-ups, then learned skills, then skill
     * upgrades, with one confirm key per step. After the last hero, resultPhase moves on to gold.
     */
    private void updateResults() {
        if (actorIndex < heroes.length) {
            if (heroes[actorIndex].hp <= 0) {
                actorIndex++;
                if (actorIndex >= heroes.length) {
                    resultPhase++;
                    actorIndex = 0;
                    rewardShown = false;
                    return;
                }
                return;
            }
            switch (subStep) {
                case 0:
                    if (!rewardShown) {
                        // Added once per hero, because rewardShown is set below and this block
                        // does not run again until the key is pressed.
                        GameState.playerStates[heroes[actorIndex].id].exp += totalExp;
                        // Levels up while exp reaches levelThresholds[level - 1], stopping at
                        // maxLevel. Each level gained refills hp and mp to the new maximum, with
                        // equipment, in the hero's record too.
                        // Example: at level 3 with thresholds {100, 250, 400}, exp 400 gives one
                        // level.
                        heroDrops[actorIndex] = new Vector();
                        while (GameState.playerStates[heroes[actorIndex].id].exp
                                >= GameData.growth[heroes[actorIndex].id].levelThresholds[GameState.playerStates[heroes[actorIndex].id].level - 1]
                                && GameState.playerStates[heroes[actorIndex].id].level < GameData.growth[heroes[actorIndex].id].maxLevel) {
                            heroLeveledUp[actorIndex] = true;
                            PlayerState player = GameState.playerStates[heroes[actorIndex].id];
                            player.level++;
                            if (player.level > GameData.growth[player.type].maxLevel) {
                                player.level = GameData.growth[player.type].maxLevel;
                            } else {
                                for (int i = 0; i < player.stats.length; i++) {
                                    // Each stat is set from the growth table row for the new
                                    // level, replacing the previous value.
                                    player.stats[i] = GameData.growth[player.type].levelValues[i][player.level - 1];
                                    player.recalculate();
                                }
                            }
                            GameState.playerStates[heroes[actorIndex].id].recalculate();
                            // Refills the fighter, then writes the refilled values into the record
                            // through saveHeroStats.
                            heroes[actorIndex].hp = GameState.playerStates[heroes[actorIndex].id].getMaxStats()[0];
                            heroes[actorIndex].mp = GameState.playerStates[heroes[actorIndex].id].getMaxStats()[1];
                            saveHeroStats(actorIndex);
                            // growth.itemIds holds levels, and itemLevels holds the skill id
                            // learned at the matching level. learnSkill adds the skill only if it
                            // is missing, and only newly added skills go into heroDrops.
                            int[] levels = GameData.growth[heroes[actorIndex].id].itemIds;
                            for (int i = 0; i < levels.length; i++) {
                                if (levels[i] == GameState.playerStates[heroes[actorIndex].id].level
                                        && learnSkill(GameState.playerStates[heroes[actorIndex].id],
                                                new Integer(GameData.growth[heroes[actorIndex].id].itemLevels[i]).intValue())) {
                                    heroDrops[actorIndex].addElement(new Integer(GameData.growth[heroes[actorIndex].id].itemLevels[i]));
                                }
                            }
                        }
                        rewardShown = true;
                        break;
                    }
                    // The confirm key leaves the experience line for the learned-skill lines.
                    if (KeyInput.pressed(49184)) {
                        rewardShown = false;
                        subStep++;
                        KeyInput.clear();
                    }
                    return;
                case 1:
                    // Shows one learned skill per confirm press. When none remain, messageText is
                    // cleared and the upgrade step follows.
                    if (!rewardShown && heroDrops[actorIndex] != null && heroDrops[actorIndex].size() > 0) {
                        int skillId = (Integer) heroDrops[actorIndex].firstElement();
                        messageText = GameData.skillTable[skillId].name;
                        heroDrops[actorIndex].removeElementAt(0);
                        if (!rewardShown) {
                            rewardShown = true;
                        }
                    } else if (!rewardShown) {
                        messageText = "";
                        subStep++;
                    }
                    if (rewardShown && KeyInput.pressed(49184)) {
                        rewardShown = false;
                        KeyInput.clear();
                    }
                    return;
                case 2:
                    // Skills flagged by countSkillUse are upgraded here with their stats[11] and
                    // then unflagged.
                    for (int i = 0; i < skillUsed[heroes[actorIndex].id].length; i++) {
                        if (skillUsed[heroes[actorIndex].id][i] == 1) {
                            CharacterMenu.addUniqueItem(inventory.party[heroes[actorIndex].id],
                                    GameData.skillTable[((Integer) GameState.playerStates[heroes[actorIndex].id].skills.get(i)).intValue()].stats[11], i);
                            skillUsed[heroes[actorIndex].id][i] = 0;
                        }
                    }
                    // Resets the sub-step and the per-hero flags so the next hero's page starts
                    // clean.
                    subStep = 0;
                    if (heroLeveledUp[actorIndex]) {
                        heroLeveledUp[actorIndex] = false;
                    }
                    heroDrops[actorIndex] = null;
                    actorIndex++;
                    rewardShown = false;
                    break;
                default:
                    break;
            }
            return;
        }
        // Reached once actorIndex is past the last hero.
        resultPhase++;
        actorIndex = 0;
        rewardShown = false;
    }

    /**
     * Adds skillId to the player's skill list if it is not already there, and returns true only
     * when it was added. A duplicate leaves the list unchanged and returns false.
     */
    private static boolean learnSkill(PlayerState player, int skillId) {
        int found = 0;
        for (int i = 0; i < player.skills.size(); i++) {
            if (((Integer) player.skills.get(i)).intValue() == skillId) {
                found = 1;
            }
        }
        if (found == 0) {
            player.skills.add(new Integer(skillId));
        }
        if (found == 0) {
            return true;
        }
        return false;
    }

    /**
     * Settles the battle in state 12. For a win (battleResult 0) it stores every hero's hp and mp,
     * totals the rewards, rolls drops and opens the result screen in state 17. For a loss it waits
     * until all hero sprites have finished, then shows the defeat bubble in state 21.
     */
    private void finishBattle() {
        if (GameState.battleResult == 0) {
            for (int i = 0; i < heroes.length; i++) {
                // Saves battle hp and mp into the hero records; saveHeroStats keeps fallen heroes
                // at 1 hp.
                saveHeroStats(i);
            }
            int exp = 0;
            for (int i = 0; i < monsters.length; i++) {
                // totalExp adds expReward * 200 for every monster, fallen or not, and totalGold
                // below adds goldReward. Example: expReward 3 and 5 give a totalExp of 1600.
                exp += GameData.monsterInfo[monsters[i].id].expReward * 200;
            }
            totalExp = exp;
            int gold = 0;
            for (int i = 0; i < monsters.length; i++) {
                gold += GameData.monsterInfo[monsters[i].id].goldReward;
            }
            totalGold = gold;
            expDivisor = totalGold / expDivisorBase;
            if (expDivisor <= 0) {
                expDivisor = 1;
            }
            // the queue holds pairs of (item id, count + 1)
            dropQueue = new Vector();
            // Each reward entry first draws a roll. A roll above 50 ends the drop loop at once and
            // goes to equipment drops and the results, so later entries and monsters add nothing.
            for (int i = 0; i < monsters.length; i++) {
                int[] rewards = GameData.monsterInfo[monsters[i].id].rewardItems;
                for (int j = 0; j < rewards.length; j++) {
                    if (ImageUtil.random(1, 100) > 50) {
                        rollEquipDrops();
                        KeyInput.clear();
                        battleState = 17;
                        return;
                    }
                    // rewardFlags marks which reward entries can drop.
                    if (GameData.monsterInfo[monsters[i].id].rewardFlags[j]) {
                        // Merge: an empty queue gets (id, 1), and the scan below then raises the
                        // matching count by one, so a first drop ends as (id, 2). Example: with
                        // queue (7, 2) and new id 9, pair 0 does not match and is the last pair,
                        // so (9, 1) is appended; the next pass finds it and makes it (9, 2).
                        if (dropQueue.size() == 0) {
                            dropQueue.addElement(new Integer(rewards[j]));
                            dropQueue.addElement(new Integer(1));
                        }
                        for (int k = 0; k < dropQueue.size() / 2; k++) {
                            if (((Integer) dropQueue.elementAt(k << 1)).intValue() == rewards[j]) {
                                // The new count is inserted after the old one and the old one
                                // removed, which leaves the pair in place.
                                dropQueue.insertElementAt(new Integer(((Integer) dropQueue.elementAt((k << 1) + 1))
                                        .intValue() + 1), k * 2 + 2);
                                dropQueue.removeElementAt((k << 1) + 1);
                                break;
                            }
                            if (k >= dropQueue.size() / 2 - 1) {
                                dropQueue.addElement(new Integer(rewards[j]));
                                dropQueue.addElement(new Integer(1));
                            }
                        }
                    }
                }
            }
            rollEquipDrops();
            KeyInput.clear();
            battleState = 17;
            return;
        }
        // Loss: each frame returns at the first hero whose sprite is still playing, saving only
        // the heroes checked before it.
        for (int i = 0; i < heroes.length; i++) {
            if (!heroes[i].spriteAnim.finished) {
                return;
            }
            saveHeroStats(i);
        }
        resultBubble = new TextBubble("战斗失败,大侠请再接再厉！");
        battleState = 21;
    }

    /**
     * Same pair queue as item drops, for equipment. Each monster draws one roll first, and a roll
     * above 50 stops the whole roll while keeping drops from earlier monsters.
     */
    private void rollEquipDrops() {
        equipQueue = new Vector();
        for (int i = 0; i < monsters.length; i++) {
            int[] drops = GameData.monsterInfo[monsters[i].id].equipDrops;
            if (ImageUtil.random(1, 100) > 50) {
                return;
            }
            for (int j = 0; j < drops.length; j++) {
                if (GameData.monsterInfo[monsters[i].id].equipDropFlags[j]) {
                    if (equipQueue.size() == 0) {
                        equipQueue.addElement(new Integer(drops[j]));
                        equipQueue.addElement(new Integer(1));
                    }
                    // Same merge as in finishBattle, so a first drop also ends as (id, 2).
                    for (int k = 0; k < equipQueue.size() / 2; k++) {
                        if (((Integer) equipQueue.elementAt(k << 1)).intValue() == drops[j]) {
                            equipQueue.insertElementAt(new Integer(((Integer) equipQueue.elementAt((k << 1) + 1)).intValue() + 1),
                                    k * 2 + 2);
                            equipQueue.removeElementAt((k << 1) + 1);
                            break;
                        }
                        if (k >= equipQueue.size() / 2 - 1) {
                            equipQueue.addElement(new Integer(drops[j]));
                            equipQueue.addElement(new Integer(1));
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the fighter's hp and mp into the hero record. A fallen hero is saved with 1 hp, and
     * mp at or below 0 is saved as 0.
     */
    private void saveHeroStats(int index) {
        if (heroes[index].hp <= 0) {
            GameState.playerStates[heroes[index].id].stats[0] = 1;
        } else {
            GameState.playerStates[heroes[index].id].stats[0] = heroes[index].hp;
        }
        if (heroes[index].mp <= 0) {
            GameState.playerStates[heroes[index].id].stats[1] = 0;
            return;
        }
        GameState.playerStates[heroes[index].id].stats[1] = heroes[index].mp;
    }

    /**
     * Runs every frame of state 14 for a single-target damage item. The first frame on which the
     * actor's animation has finished plays the use animation and applies the item once, and
     * started blocks a second application. The target's popups then age, and when none is left the
     * turn ends in state 11.
     */
    private void applyDamageItem(Fighter target) {
        if (!actor.spriteAnim.started && actor.spriteAnim.finished) {
            actor.playAttack();
            damageByItem(target);
            actor.spriteAnim.started = true;
        }
        advanceDamagePopups(target);
        if (actor.spriteAnim.started && !hasDamagePopups(target)) {
            battleState = 11;
            actor.spriteAnim.started = false;
        }
    }

    /**
     * Fallen targets are skipped when the item is applied; popups age on every target, so one the
     * item kills still lets the action end.
     */
    private void applyDamageItemAll(Fighter[] targets) {
        if (!actor.spriteAnim.started && actor.spriteAnim.finished) {
            actor.playAttack();
            for (int i = 0; i < targets.length; i++) {
                if (targets[i].hp > 0) {
                    damageByItem(targets[i]);
                    // started is set after the first living target, so damageByItem spends the
                    // item only for that one.
                    actor.spriteAnim.started = true;
                }
            }
            // Set again here so that, when every target had fallen, the action can still finish.
            actor.spriteAnim.started = true;
        }
        for (int i = 0; i < targets.length; i++) {
            advanceDamagePopups(targets[i]);
        }
        if (actor.spriteAnim.started && !anyDamagePopups(targets)) {
            battleState = 11;
            actor.spriteAnim.started = false;
        }
    }

    /**
     * Spends one of the item while started is still false, and drops the row from itemIndexList
     * when the count reaches 0. Adds a popup showing stats[0] at the target's current sprite
     * position.
     */
    private void damageByItem(Fighter target) {
        if (selectedItem.consumable && !actor.spriteAnim.started) {
            int itemId = (Integer) itemIndexList.elementAt(itemMenu.cursor);
            GameState.itemCounts[itemId]--;
            if (GameState.itemCounts[itemId] <= 0) {
                itemIndexList.removeElementAt(itemMenu.cursor);
            }
        }
        // popup: [0] age, [1] amount, [2] x, [3] y, the same layout the skill and attack popups
        // use.
        int[] popup = {0, 0, target.spriteAnim.x, target.spriteAnim.y};
        popup[1] = selectedItem.stats[0];
        target.damagePopups.add(popup);
        // hp drops by stats[0] and mp by stats[1], with no clamping here.
        target.hp -= selectedItem.stats[0];
        target.mp -= selectedItem.stats[1];
    }

    /**
     * Single-target heal item, with the same frame flow as applyDamageItem but using heal popups.
     */
    private void applyHealItem(Fighter target) {
        if (!actor.spriteAnim.started && actor.spriteAnim.finished) {
            actor.playAttack();
            healByItem(target);
            actor.spriteAnim.started = true;
        }
        advanceHealPopups(target);
        if (actor.spriteAnim.started && !hasHealPopups(target)) {
            battleState = 11;
            actor.spriteAnim.started = false;
        }
    }

    /**
     * Heals only living targets and ages only their popups. The turn ends when no target in the
     * array has heal popups left.
     */
    private void applyHealItemAll(Fighter[] targets) {
        if (!actor.spriteAnim.started && actor.spriteAnim.finished) {
            actor.playAttack();
            for (int i = 0; i < targets.length; i++) {
                if (targets[i].hp > 0) {
                    healByItem(targets[i]);
                    actor.spriteAnim.started = true;
                }
            }
            actor.spriteAnim.started = true;
        }
        for (int i = 0; i < targets.length; i++) {
            if (targets[i].hp > 0) {
                advanceHealPopups(targets[i]);
            }
        }
        if (actor.spriteAnim.started && !anyHealPopups(targets)) {
            battleState = 11;
            actor.spriteAnim.started = false;
        }
    }

    /**
     * Runs each frame of state 15 for a hero using an item. Modes 1, 3 and 5 start the effect at
     * once. Modes 2 and 4 let the player choose when more than one target qualifies, or take the
     * only one directly. Confirm commits to state 14, and key 65536 returns to the item list.
     */
    private void selectItemTarget() {
        if (actor.side == 0 && ((selectedItem.typeFlags & 0xf0) == 16 || (selectedItem.typeFlags & 0xf0) == 32)) {
            switch (selectedItem.typeFlags & 0xf) {
                case 1:
                    actor.playCast();
                    menuOpen = false;
                    overlayState = 2;
                    battleState = 14;
                    return;
                case 2:
                    menuOpen = false;
                    // The revive item chooses among fallen heroes; with a single fallen hero, that
                    // one is taken without asking.
                    if (selectedItem.id == 25) {
                        if (itemUseCount > 1) {
                            chooseHeroTarget();
                        } else {
                            for (int i = 0; i < heroes.length; i++) {
                                if (heroes[i].hp <= 0) {
                                    targetIndex = i;
                                }
                            }
                            actor.playCast();
                            overlayState = 2;
                            battleState = 14;
                        }
                    } else if (countAlive(heroes) > 1) {
                        chooseHeroTarget();
                    } else {
                        for (int i = 0; i < heroes.length; i++) {
                            if (heroes[i].hp > 0) {
                                targetIndex = i;
                            }
                        }
                        actor.playCast();
                        overlayState = 2;
                        battleState = 14;
                    }
                    if (KeyInput.pressed(49184)) {
                        actor.playCast();
                        overlayState = 2;
                        battleState = 14;
                    }
                    if (KeyInput.pressed(65536)) {
                        showItemDescription();
                        overlayActive = true;
                        battleState = 4;
                        return;
                    }
                    break;
                case 3:
                    actor.playCast();
                    menuOpen = false;
                    overlayState = 2;
                    battleState = 14;
                    return;
                case 4:
                    menuOpen = false;
                    // Enemy items: the player chooses when more than one monster lives, otherwise
                    // the only living one is taken.
                    if (countAlive(monsters) > 1) {
                        chooseMonsterTarget();
                    } else {
                        for (int i = 0; i < monsters.length; i++) {
                            if (monsters[i].hp > 0) {
                                targetIndex = i;
                            }
                        }
                        actor.playCast();
                        overlayState = 2;
                        battleState = 14;
                    }
                    if (KeyInput.pressed(49184)) {
                        actor.playCast();
                        overlayState = 2;
                        battleState = 14;
                    }
                    if (KeyInput.pressed(65536)) {
                        showItemDescription();
                        overlayActive = true;
                        // Backing out of an enemy choice also restarts the command menu's primary
                        // animation.
                        commandMenu.phase = 0;
                        commandMenu.primary.setAnimation(0);
                        commandMenu.waiting = true;
                        battleState = 4;
                        return;
                    }
                    break;
                case 5:
                    actor.playCast();
                    menuOpen = false;
                    overlayState = 2;
                    battleState = 14;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies a heal item to one target: spends the item, queues hp and mp popups for the non-zero
     * amounts, then raises hp and mp and clamps them.
     */
    private void healByItem(Fighter target) {
        // The stack is spent once per use, and only when a hero receives the item.
        // itemMenu.cursor must still index itemIndexList.
        if (selectedItem.consumable && target.side == 0 && !actor.spriteAnim.started) {
            int itemId = (Integer) itemIndexList.elementAt(itemMenu.cursor);
            GameState.itemCounts[itemId]--;
        }
        // popup: [0] age, [1] amount, [2] 0 = hp, 1 = mp
        int[] hpPopup = new int[3];
        hpPopup[1] = selectedItem.stats[0];
        hpPopup[2] = 0;
        if (hpPopup[1] > 0) {
            target.healPopups.add(hpPopup);
            healShown = true;
        }
        int[] mpPopup = new int[3];
        mpPopup[1] = selectedItem.stats[1];
        mpPopup[2] = 1;
        if (mpPopup[1] > 0) {
            if (healShown) {
                // Example: an item giving 30 hp and 10 mp adds the hp popup at age 0 and the mp
                // popup at age 4 to 8, and healShown is reset for the next call.
                mpPopup[0] = ImageUtil.random(4, 8);
                healShown = false;
            }
            target.healPopups.add(mpPopup);
        }
        // stats[0] restores hp and stats[1] restores mp. Both then clamp to the unit's maximum,
        // taken from playerStates for heroes and from monsterInfo for monsters.
        target.hp += selectedItem.stats[0];
        target.mp += selectedItem.stats[1];
        if (target.side == 0) {
            if (target.hp > GameState.playerStates[target.id].getMaxStats()[0]) {
                target.hp = GameState.playerStates[target.id].getMaxStats()[0];
            }
            if (target.mp > GameState.playerStates[target.id].getMaxStats()[1]) {
                target.mp = GameState.playerStates[target.id].getMaxStats()[1];
                return;
            }
        } else {
            if (target.hp > GameData.monsterInfo[target.id].maxStats[0]) {
                target.hp = GameData.monsterInfo[target.id].maxStats[0];
            }
            if (target.mp > GameData.monsterInfo[target.id].maxStats[1]) {
                target.mp = GameData.monsterInfo[target.id].maxStats[1];
            }
        }
    }

    /**
     * Runs each frame of state 13 for a one-enemy skill, and the actor's animation restarts
     * whenever it finishes. The effect sprite's markers drive the hit: [2] above 10 deals that
     * value minus 10 in tenths of damage, [3] above 10 starts a shake, and [0] and [1] push the
     * target's sprite from its spot. The turn ends when the popups are gone, the effect has
     * finished and the shake is over.
     */
    private void castSkillOnEnemy(Fighter target) {
        if (actor.spriteAnim.finished) {
            actor.playAttack();
            actor.spriteAnim.started = true;
        }
        int frames = effectSprite.animator.countMarkers();
        for (int i = 0; i < frames; i++) {
            int[] frame;
            if ((frame = effectSprite.animator.getMarkerPoint(i))[2] - 10 > 0) {
                dealSkillDamage(frame[2] - 10, target);
                addComboPopup(actor);
            }
            if (frame[3] - 10 > 0) {
                shakeAmount = frame[3] - 10;
                stepCounter = 0;
            }
            target.spriteAnim.moveTo(target.spriteX + frame[0], target.spriteY + frame[1]);
        }
        advanceDamagePopups(target);
        advanceComboPopups(actor);
        updateShake();
        if (!hasDamagePopups(target) && actor.spriteAnim.started && effectSprite.finished && shakeAmount == 0) {
            actor.comboCount = 0;
            battleState = 11;
            effectSprite = null;
            actor.spriteAnim.started = false;
        }
    }

    /**
     * All-enemies version of castSkillOnEnemy. Each marker hit applies to every target not flagged
     * defeated, the combo count keeps rising across targets, and targets are not pushed.
     */
    private void castSkillOnEnemies(Fighter[] targets) {
        if (actor.spriteAnim.finished) {
            actor.playAttack();
            actor.spriteAnim.started = true;
        }
        int frames = effectSprite.animator.countMarkers();
        for (int i = 0; i < frames; i++) {
            int[] frame = effectSprite.animator.getMarkerPoint(i);
            for (int j = 0; j < targets.length; j++) {
                // defeated set means nextTurn marked the unit, so area skills hit only the
                // others.
                if (!targets[j].defeated) {
                    if (frame[2] - 10 > 0) {
                        dealSkillDamage(frame[2] - 10, targets[j]);
                        addComboPopup(actor);
                    }
                    if (frame[3] - 10 > 0) {
                        shakeAmount = frame[3] - 10;
                        stepCounter = 0;
                    }
                }
            }
        }
        for (int i = 0; i < targets.length; i++) {
            advanceDamagePopups(targets[i]);
        }
        advanceComboPopups(actor);
        updateShake();
        if (!anyDamagePopups(targets) && actor.spriteAnim.started && effectSprite.finished && shakeAmount == 0) {
            battleState = 11;
            effectSprite = null;
            actor.spriteAnim.started = false;
        }
    }

    /**
     * Applies one skill hit to target. percent is the frame value minus 10 and works in tenths, so
     * 10 is full damage and 5 is half. The result goes into target.lastDamage and is used as the popup
     * value. hp stops at 0.
     */
    private void dealSkillDamage(int percent, Fighter target) {
        // popup: [0] age, [1] damage, [2] x, [3] y
        int[] popup = new int[4];
        // The combo count rises on every skill hit, including 1-damage hits.
        actor.comboCount++;
        target.playHurt();
        // The base is attack + stats[5] - defense * 7 / 5. Below 0 the hit does 1.
        // Otherwise damage is a random 80% to 120% of the base, times percent / 10. Example: 50 +
        // 20 - 30 * 7 / 5 = 28 gives a range of 22 to 33, and at percent 5 that becomes 11 to 16.
        if (actor.attack + selectedSkill.stats[5] - target.defense * 7 / 5 < 0) {
            target.lastDamage = 1;
        } else {
            int base;
            target.lastDamage = ImageUtil.random((base = actor.attack + selectedSkill.stats[5] - target.defense * 7 / 5) * 80 / 100,
                    base * 120 / 100) * percent / 10;
        }
        popup[1] = target.lastDamage;
        target.hp -= popup[1];
        if (target.hp <= 0) {
            target.hp = 0;
        }
        popup[2] = target.spriteAnim.x;
        popup[3] = target.spriteAnim.y;
        target.damagePopups.add(popup);
    }

    /**
     * Queues a combo popup holding the fighter's current combo count, starting at age 0.
     */
    private static void addComboPopup(Fighter fighter) {
        int[] popup = new int[2];
        popup[1] = fighter.comboCount;
        fighter.comboPopups.add(popup);
    }

    /**
     * Single-target heal skill driven by the effect markers, like castSkillOnEnemy but applying
     * applySkillHeal and without the push.
     */
    private void castHealSkill(Fighter target) {
        if (actor.spriteAnim.finished) {
            actor.playAttack();
            actor.spriteAnim.started = true;
        }
        int frames = effectSprite.animator.countMarkers();
        for (int i = 0; i < frames; i++) {
            int[] frame;
            if ((frame = effectSprite.animator.getMarkerPoint(i))[2] - 10 > 0) {
                applySkillHeal(frame[2] - 10, target);
            }
            if (frame[3] - 10 > 0) {
                shakeAmount = frame[3] - 10;
                stepCounter = 0;
            }
        }
        advanceHealPopups(target);
        updateShake();
        if (actor.spriteAnim.started && effectSprite.finished && !hasHealPopups(target) && shakeAmount == 0) {
            battleState = 11;
            effectSprite = null;
            actor.spriteAnim.started = false;
        }
    }

    /**
     * Heals every living target on each healing marker and ages only their popups.
     */
    private void castHealSkillAll(Fighter[] targets) {
        if (actor.spriteAnim.finished) {
            actor.playAttack();
            actor.spriteAnim.started = true;
        }
        int frames = effectSprite.animator.countMarkers();
        for (int i = 0; i < frames; i++) {
            int[] frame = effectSprite.animator.getMarkerPoint(i);
            for (int j = 0; j < targets.length; j++) {
                if (targets[j].hp > 0) {
                    if (frame[2] - 10 > 0) {
                        applySkillHeal(frame[2] - 10, targets[j]);
                    }
                    if (frame[3] - 10 > 0) {
                        shakeAmount = frame[3] - 10;
                        stepCounter = 0;
                    }
                }
            }
        }
        for (int i = 0; i < targets.length; i++) {
            if (targets[i].hp > 0) {
                advanceHealPopups(targets[i]);
            }
        }
        updateShake();
        if (actor.spriteAnim.started && effectSprite.finished && !anyHealPopups(targets) && shakeAmount == 0) {
            battleState = 11;
            effectSprite = null;
            actor.spriteAnim.started = false;
        }
    }

    /**
     * True while the fighter still has heal popups; the effect states use it to wait for the
     * numbers to fade.
     */
    private static boolean hasHealPopups(Fighter fighter) {
        if (fighter.healPopups.size() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * True if any fighter in the array still has a heal popup.
     */
    private static boolean anyHealPopups(Fighter[] fighters) {
        for (int i = 0; i < fighters.length; i++) {
            if (fighters[i].healPopups.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Popups age by popupStep (3) per frame and are dropped once the age passes popupLife (20),
     * which is after 7 steps. The age also lifts the number on screen. Removing an entry shifts
     * the later ones down, hence i--.
     */
    private void advanceHealPopups(Fighter fighter) {
        for (int i = 0; i < fighter.healPopups.size(); i++) {
            int[] popup = (int[]) fighter.healPopups.get(i);
            popup[0] += popupStep;
            if (popup[0] > popupLife) {
                fighter.healPopups.remove(i);
                i--;
            }
        }
    }

    private void applySkillHeal(int percent, Fighter target) {
        // popup: [0] age, [1] shown amount, [2] 0 for hp or 1 for mp.
        int[] popup = new int[3];
        // A stats[1] of 0 or more heals hp around stats[0]. A negative stats[1] restores mp by
        // its magnitude instead. The roll is 80% to 120% of the base and is then scaled by percent
        // / 10, but the popup shows the unscaled roll. Example: stats[0] 50 rolls 40 to 60, and a
        // roll of 50 at percent 5 heals 25.
        if (selectedSkill.stats[1] >= 0) {
            popup[1] = selectedSkill.stats[0];
            popup[1] = ImageUtil.random(popup[1] * 80 / 100, popup[1] * 120 / 100);
            target.hp += popup[1] * percent / 10;
            popup[2] = 0;
        } else {
            popup[1] = -selectedSkill.stats[1];
            popup[1] = ImageUtil.random(popup[1] * 80 / 100, popup[1] * 120 / 100);
            target.mp += popup[1] * percent / 10;
            popup[2] = 1;
        }
        target.healPopups.add(popup);
        // Clamps to the maximum as healByItem does; there is no floor because healing only adds.
        if (target.side == 0) {
            if (target.hp > GameState.playerStates[target.id].getMaxStats()[0]) {
                target.hp = GameState.playerStates[target.id].getMaxStats()[0];
            }
            if (target.mp > GameState.playerStates[target.id].getMaxStats()[1]) {
                target.mp = GameState.playerStates[target.id].getMaxStats()[1];
                return;
            }
        } else {
            if (target.hp > GameData.monsterInfo[target.id].maxStats[0]) {
                target.hp = GameData.monsterInfo[target.id].maxStats[0];
            }
            if (target.mp > GameData.monsterInfo[target.id].maxStats[1]) {
                target.mp = GameData.monsterInfo[target.id].maxStats[1];
            }
        }
    }

    /**
     * mp (stats[1]) is spent when the skill is committed here, not when it is chosen in the menu,
     * and countSkillUse counts the use toward the skill's upgrade. Monster casters pick random
     * targets.
     */
    private void selectSkillTarget() {
        if (actor.side == 0 && ((selectedSkill.type & 0xf0) == 16 || (selectedSkill.type & 0xf0) == 32)) {
            switch (selectedSkill.type & 0xf) {
                case 1:
                    // Self skills start at once and spend their mp.
                    actor.playWalk();
                    actor.mp -= selectedSkill.stats[1];
                    overlayState = 2;
                    battleState = 13;
                    menuOpen = false;
                    break;
                case 2:
                    // Puts the caster back on its spot before the ally choice.
                    actor.spriteAnim.moveTo(actor.spriteX, actor.spriteY);
                    menuOpen = false;
                    if (countAlive(heroes) > 1) {
                        chooseHeroTarget();
                    } else {
                        for (int i = 0; i < heroes.length; i++) {
                            if (heroes[i].hp > 0) {
                                targetIndex = i;
                            }
                        }
                        // With one living hero, that hero is taken and the cast starts.
                        actor.playWalk();
                        actor.mp -= selectedSkill.stats[1];
                        overlayState = 2;
                        battleState = 13;
                    }
                    // Key 16384 commits the ally choice, and key 65536 returns to the command menu
                    // rather than to the skill list.
                    if (KeyInput.pressed(16384)) {
                        overlayState = 2;
                        actor.playWalk();
                        actor.mp -= selectedSkill.stats[1];
                        countSkillUse();
                        battleState = 13;
                    }
                    if (KeyInput.pressed(65536)) {
                        showSkillDescription();
                        overlayActive = true;
                        commandMenu.open();
                        commandMenu.waiting = true;
                        battleState = 20;
                    }
                    break;
                case 3:
                    actor.playWalk();
                    actor.mp -= selectedSkill.stats[1];
                    countSkillUse();
                    overlayState = 2;
                    battleState = 13;
                    menuOpen = false;
                    break;
                case 4:
                    menuOpen = false;
                    // With one living monster, the target left by setBattleState is used and the
                    // cast starts at once, after the combo popups are cleared.
                    if (countAlive(monsters) > 1) {
                        chooseMonsterTarget();
                    } else {
                        overlayState = 2;
                        actor.comboPopups.clear();
                        actor.playWalk();
                        actor.mp -= selectedSkill.stats[1];
                        countSkillUse();
                        battleState = 13;
                    }
                    if (KeyInput.pressed(16384)) {
                        overlayState = 2;
                        actor.comboPopups.clear();
                        actor.playWalk();
                        actor.mp -= selectedSkill.stats[1];
                        countSkillUse();
                        battleState = 13;
                    }
                    if (KeyInput.pressed(65536)) {
                        showSkillDescription();
                        overlayActive = true;
                        commandMenu.open();
                        commandMenu.waiting = true;
                        overlayState = 2;
                        battleState = 20;
                    }
                    break;
                case 5:
                    actor.playWalk();
                    actor.mp -= selectedSkill.stats[1];
                    countSkillUse();
                    battleState = 13;
                    overlayState = 2;
                    menuOpen = false;
                    break;
                default:
                    break;
            }
        }
        // Monster casters pick ally targets at random among living monsters and enemy targets at
        // random among living heroes. The draw repeats until it lands on a living unit, so that
        // side must have one.
        if (actor.side == 1 && ((selectedSkill.type & 0xf0) == 16 || (selectedSkill.type & 0xf0) == 32)) {
            switch (selectedSkill.type & 0xf) {
                case 1:
                    actor.playWalk();
                    actor.mp -= selectedSkill.stats[1];
                    battleState = 13;
                    return;
                case 2:
                    targetIndex = ImageUtil.random(0, monsters.length - 1);
                    while (monsters[targetIndex].hp <= 0) {
                        targetIndex = ImageUtil.random(0, monsters.length - 1);
                    }
                    actor.playWalk();
                    actor.mp -= selectedSkill.stats[1];
                    battleState = 13;
                    return;
                case 3:
                    actor.playWalk();
                    actor.mp -= selectedSkill.stats[1];
                    battleState = 13;
                    return;
                case 4:
                    targetIndex = ImageUtil.random(0, heroes.length - 1);
                    while (heroes[targetIndex].hp <= 0) {
                        targetIndex = ImageUtil.random(0, heroes.length - 1);
                    }
                    actor.playWalk();
                    actor.mp -= selectedSkill.stats[1];
                    battleState = 13;
                    return;
                case 5:
                    actor.playWalk();
                    actor.mp -= selectedSkill.stats[1];
                    battleState = 13;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves targetIndex over the heroes: keys 4112 or 2304 step back and 8256 or 1028 step
     * forward, both wrapping. For the revive item only fallen heroes are stops, otherwise only
     * living ones, so at least one hero of the right kind must exist. The top bar shows the hero
     * at targetIndex when the method is called.
     */
    private void chooseHeroTarget() {
        messageBox.setText(heroes[targetIndex].name);
        if (KeyInput.pressed(4112) || KeyInput.pressed(2304)) {
            if (selectedItem != null && selectedItem.id == 25) {
                targetIndex--;
                if (targetIndex < 0) {
                    targetIndex = heroes.length - 1;
                }
                while (heroes[targetIndex].hp > 0) {
                    targetIndex--;
                    if (targetIndex < 0) {
                        targetIndex = heroes.length - 1;
                    }
                }
                shownFighter = heroes[targetIndex];
            } else {
                targetIndex--;
                if (targetIndex < 0) {
                    targetIndex = heroes.length - 1;
                }
                while (heroes[targetIndex].hp <= 0) {
                    targetIndex--;
                    if (targetIndex < 0) {
                        targetIndex = heroes.length - 1;
                    }
                }
                shownFighter = heroes[targetIndex];
            }
        }
        if (KeyInput.pressed(8256) || KeyInput.pressed(1028)) {
            if (selectedItem != null && selectedItem.id == 25) {
                targetIndex++;
                if (targetIndex > heroes.length - 1) {
                    targetIndex = 0;
                }
                while (heroes[targetIndex].hp > 0) {
                    targetIndex++;
                    if (targetIndex > heroes.length - 1) {
                        targetIndex = 0;
                    }
                }
                shownFighter = heroes[targetIndex];
                return;
            }
            targetIndex++;
            if (targetIndex > heroes.length - 1) {
                targetIndex = 0;
            }
            while (heroes[targetIndex].hp <= 0) {
                targetIndex++;
                if (targetIndex > heroes.length - 1) {
                    targetIndex = 0;
                }
            }
            shownFighter = heroes[targetIndex];
        }
    }

    /**
     * Runs after every action. After a hero acts, heroTurn moves on and the monsters are checked.
     * After a monster acts, the heroes are checked. Any survivor sends the battle back to state 0
     * for the next actor. Units with hp 0 or less get defeated = true, which paint treats as
     * defeated: drawHero shows deathSprite instead, and drawMonster skips them. If no one on the
     * checked side is alive, state 12 settles the battle, with battleResult 0 for a win and 1 for
     * a loss.
     */
    private void nextTurn() {
        boolean allDown = true;
        if (actor.side == 0) {
            // heroTurn moves on, so computeTurnOrder picks the next living hero, or the monsters
            // once all heroes have gone.
            heroTurn++;
            for (int i = 0; i < monsters.length; i++) {
                if (monsters[i].hp > 0) {
                    monsters[i].playAttack();
                    battleState = 0;
                    allDown = false;
                } else {
                    monsters[i].defeated = true;
                    monsters[i].playAction();
                }
            }
            if (!allDown) {
                return;
            }
            battleState = 12;
            commandMenu.waiting = false;
            GameState.battleResult = 0;
            return;
        }
        // After a monster acts, only the heroes are checked.
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].hp > 0) {
                heroes[i].playAttack();
                battleState = 0;
                allDown = false;
            } else {
                heroes[i].defeated = true;
                // A fallen hero's hp and mp are set to exactly 0, as a damage item may have left
                // them below 0.
                heroes[i].hp = 0;
                heroes[i].mp = 0;
                heroes[i].playAction();
            }
        }
        if (!allDown) {
            return;
        }
        battleState = 12;
        System.out.println("失败了");
        commandMenu.waiting = false;
        GameState.battleResult = 1;
    }

    /**
     * Runs each frame of state 6 for a normal attack by either side. Hits come from the actor's
     * own sprite markers, as in the skill code: [2] above 10 lands a hit, [3] above 10 starts a
     * shake, and [0] and [1] push the target. A hero's hits also add combo popups. The turn ends
     * once the target's popups are gone and the shake has stopped.
     */
    private void updateAttack() {
        if (firstWaitFrame) {
            actor.comboCount = 0;
            firstWaitFrame = false;
        }
        // The attack animation restarts whenever it finishes, until the end conditions below are
        // met.
        if (actor.spriteAnim.finished) {
            actor.playAttack();
            actor.spriteAnim.started = true;
        }
        int frames = actor.spriteAnim.animator.countMarkers();
        for (int i = 0; i < frames; i++) {
            int[] frame;
            if ((frame = actor.spriteAnim.animator.getMarkerPoint(i))[2] - 10 > 0) {
                if (actor.side == 0) {
                    attackDamage(monsters[targetIndex]);
                    int[] combo = new int[2];
                    combo[1] = actor.comboCount;
                    actor.comboPopups.add(combo);
                } else {
                    attackDamage(heroes[targetIndex]);
                }
            }
            if (frame[3] - 10 > 0) {
                shakeAmount = frame[3] - 10;
                stepCounter = 0;
            }
            if (actor.side == 0) {
                monsters[targetIndex].spriteAnim.moveTo(monsters[targetIndex].spriteX + frame[0],
                        monsters[targetIndex].spriteY + frame[1]);
            } else {
                // A hero being hit is also pushed sideways by the marker's hit value.
                heroes[targetIndex].spriteAnim.moveTo(heroes[targetIndex].spriteX + frame[0] + frame[2],
                        heroes[targetIndex].spriteY + frame[1]);
            }
        }
        if (actor.side == 0) {
            advanceDamagePopups(monsters[targetIndex]);
            advanceComboPopups(actor);
        } else {
            advanceDamagePopups(heroes[targetIndex]);
        }
        updateShake();
        if (actor.spriteAnim.started
                && (actor.side == 0 ? !hasDamagePopups(monsters[targetIndex]) : !hasDamagePopups(heroes[targetIndex]))
                && shakeAmount == 0) {
            firstWaitFrame = true;
            battleState = 11;
            actor.spriteAnim.started = false;
        }
    }

    /**
     * Writes the shake into GameState.shakeOffset, which draw uses as a vertical offset. Each pair
     * of frames shows +n then -n, and then n drops by one. Example: 3 gives 3, -3, 2, -2, 1, -1,
     * then 0.
     */
    private void updateShake() {
        if (shakeAmount != 0) {
            GameState.shakeOffset = shakeAmount;
            stepCounter++;
            if (stepCounter == 1) {
                shakeAmount = shakeAmount > 0 ? -shakeAmount : shakeAmount;
            }
            if (stepCounter == 2) {
                shakeAmount = shakeAmount < 0 ? -shakeAmount : shakeAmount;
                stepCounter = 0;
                shakeAmount--;
                return;
            }
        } else {
            GameState.shakeOffset = 0;
        }
    }

    /**
     * Ages damage popups by popupStep per frame and drops them once the age reaches popupLife, so
     * with 3 and 20 each popup lasts 7 frames. An age above 7, reached on the third step, switches
     * the digits to critDigits in drawDamagePopups.
     */
    private void advanceDamagePopups(Fighter fighter) {
        for (int i = 0; i < fighter.damagePopups.size(); i++) {
            int[] popup = (int[]) fighter.damagePopups.get(i);
            popup[0] += popupStep;
            if (popup[0] >= popupLife) {
                fighter.damagePopups.remove(i);
                i--;
            }
        }
    }

    /**
     * Combo popups age by comboStep (2) and are dropped once past comboLife (20), after 11 steps.
     */
    private void advanceComboPopups(Fighter fighter) {
        for (int i = 0; i < fighter.comboPopups.size(); i++) {
            int[] popup = (int[]) fighter.comboPopups.get(i);
            popup[0] += comboStep;
            if (popup[0] > comboLife) {
                fighter.comboPopups.remove(i);
                i--;
            }
        }
    }

    /**
     * True while the fighter still has damage popups; used to wait for the numbers to fade before
     * the turn ends.
     */
    private static boolean hasDamagePopups(Fighter fighter) {
        if (fighter.damagePopups.size() <= 0) {
            return false;
        }
        return true;
    }

    private static boolean anyDamagePopups(Fighter[] fighters) {
        for (int i = 0; i < fighters.length; i++) {
            if (fighters[i].damagePopups.size() > 0) {
                return true;
            }
        }
        return false;
    }

    private void attackDamage(Fighter target) {
        // popup: [0] age, [1] damage or -1 for a miss, [2] x, [3] y
        int[] popup = new int[4];
        target.playHurt();
        int hitChance;
        // Hit chance is 100 minus the target's dodge, clamped to 0..100. A miss stores -1, which
        // drawDamagePopups shows as text.
        if ((hitChance = 100 - target.dodge) < 0) {
            hitChance = 0;
        }
        if (hitChance > 100) {
            hitChance = 100;
        }
        if (ImageUtil.random(0, 100) < hitChance) {
            actor.comboCount++;
            // On a hit, damage is attack - defense + a variance of -5 to 15, or 1 when that
            // sum is below 0. Example: attack 40, defense 25 and variance 5 give 20.
            int variance = ImageUtil.random(-5, 15);
            if (actor.attack - target.defense + variance < 0) {
                target.lastDamage = 1;
            } else {
                // With a chance of critRate percent (clamped to 0..100) the hit is critical.
                // attack is scaled by (100 + critDamage)%, and flashActive starts the screen
                // flash and critical image. Example: critDamage 50 with the numbers above gives 60
                // - 25 + 5 = 40.
                int critRate = actor.critRate < 0 ? 0 : actor.critRate > 100 ? 100 : actor.critRate;
                // Cleared on every hit that gets this far, so only a critical leaves the flash on.
                flashActive = false;
                if (ImageUtil.random(0, 99) < critRate) {
                    flashActive = true;
                    target.lastDamage = actor.attack * (100 + actor.critDamage) / 100 - target.defense + variance;
                } else {
                    target.lastDamage = actor.attack - target.defense + variance;
                }
            }
            popup[1] = target.lastDamage;
            // A negative result, possible with a negative critDamage, is shown and dealt as 0.
            if (target.lastDamage < 0) {
                popup[1] = 0;
            }
            target.hp -= popup[1];
            if (target.hp <= 0) {
                target.hp = 0;
            }
        } else {
            popup[1] = -1;
        }
        popup[2] = target.spriteAnim.x;
        popup[3] = target.spriteAnim.y;
        target.damagePopups.add(popup);
    }

    /**
     * Runs each frame of state 2. A hero moves the target with chooseMonsterTarget; confirm starts
     * the approach and state 6, and key 65536 returns to the command menu. A monster picks a
     * random living hero and goes straight to state 6.
     */
    private void selectAttackTarget() {
        if (actor.side == 0) {
            chooseMonsterTarget();
            if (KeyInput.pressed(49184)) {
                actor.comboPopups.clear();
                overlayState = 2;
                actor.spriteAnim.moveTo(monsters[targetIndex].spriteX, monsters[targetIndex].spriteY);
                actor.playMove();
                battleState = 6;
            }
            if (KeyInput.pressed(65536)) {
                commandMenu.open();
                commandMenu.waiting = true;
                overlayState = 2;
                battleState = 20;
            }
        }
        if (actor.side == 1) {
            targetIndex = ImageUtil.random(0, heroes.length - 1);
            // Repeats the draw until it lands on a living hero.
            while (heroes[targetIndex].hp <= 0) {
                targetIndex = ImageUtil.random(0, heroes.length - 1);
            }
            actor.spriteAnim.moveTo(heroes[targetIndex].spriteX, heroes[targetIndex].spriteY);
            // The victim's numbers show in the status bar during the monster's attack.
            shownFighter = heroes[targetIndex];
            battleState = 6;
        }
    }

    /**
     * Moves targetIndex over living monsters: keys 4112 or 1028 step back and 8256 or 2304 step
     * forward, wrapping. At least one monster must be alive. The name of the monster under the
     * cursor goes to the top bar.
     */
    private void chooseMonsterTarget() {
        messageBox.setText(monsters[targetIndex].name);
        if (KeyInput.pressed(4112) || KeyInput.pressed(1028)) {
            targetIndex--;
            if (targetIndex < 0) {
                targetIndex = monsters.length - 1;
            }
            while (monsters[targetIndex].hp <= 0) {
                targetIndex--;
                if (targetIndex < 0) {
                    targetIndex = monsters.length - 1;
                }
            }
            messageBox.setText(monsters[targetIndex].name);
        }
        if (KeyInput.pressed(8256) || KeyInput.pressed(2304)) {
            targetIndex++;
            if (targetIndex > monsters.length - 1) {
                targetIndex = 0;
            }
            while (monsters[targetIndex].hp <= 0) {
                targetIndex++;
                if (targetIndex > monsters.length - 1) {
                    targetIndex = 0;
                }
            }
            messageBox.setText(monsters[targetIndex].name);
        }
    }

    /**
     * Runs each frame of state 4. The panel appears after 4 frames, and keys 1028 and 2304 move
     * the cursor and update the description. Confirm reads menuItems at the cursor; an empty entry
     * returns to state 1, which reopens the command menu for a hero.
     */
    private void updateItemMenu() {
        if (!menuOpen && menuDelay >= 4) {
            menuOpen = true;
            menuDelay = 0;
        } else if (!menuOpen) {
            menuDelay++;
        }
        if (KeyInput.pressed(1028)) {
            itemMenu.moveUp();
            showItemDescription();
        } else if (KeyInput.pressed(2304)) {
            itemMenu.moveDown();
            showItemDescription();
        }
        if (KeyInput.pressed(49184)) {
            int cursor = itemMenu.cursor;
            selectedItem = menuItems[cursor];
            if (selectedItem == null) {
                battleState = 1;
            } else {
                // Items other than revive preselect the last living ally or enemy for modes 2 and
                // 4 and go to target choice in state 15.
                if (selectedItem.id != 25) {
                    actor.playAttack();
                    if ((selectedItem.typeFlags & 0xf0) == 16 || (selectedItem.typeFlags & 0xf0) == 32) {
                        switch (selectedItem.typeFlags & 0xf) {
                            case 2:
                                for (int i = 0; i < heroes.length; i++) {
                                    if (heroes[i].hp > 0) {
                                        targetIndex = i;
                                    }
                                }
                                break;
                            case 4:
                                for (int i = 0; i < monsters.length; i++) {
                                    if (monsters[i].hp > 0) {
                                        targetIndex = i;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    commandMenu.close();
                    overlayState = 2;
                    setBattleState(15);
                    return;
                }
                // Revive counts fallen heroes and targets the last one; with none, the notice in
                // state 32 shows.
                for (int i = 0; i < heroes.length; i++) {
                    if (heroes[i].hp <= 0) {
                        itemUseCount++;
                        targetIndex = i;
                    }
                }
                if (itemUseCount == 0) {
                    infoDialog = new TextBubble("/C[ff0000]这个物品对任何人都无效!");
                    waitTicks = 0;
                    battleState = 32;
                } else {
                    commandMenu.close();
                    overlayState = 2;
                    setBattleState(15);
                }
            }
        } else if (KeyInput.pressed(65536)) {
            menuOpen = false;
            commandMenu.open();
            commandMenu.waiting = true;
            battleState = 20;
            overlayActive = false;
        }
    }

    /**
     * For heroes, itemIndexList maps the row to the player's skill list. The effect sprite comes from
     * battle.spriteCache, and a spriteIndex of -1 means there is no effect. With too little mp,
     * the notice in state 18 shows. Monsters use the skill picked in state 1 and always go to
     * state 8.
     */
    private void updateSkillMenu() {
        if (actor.side == 0) {
            menuOpen = true;
            if (KeyInput.pressed(1028)) {
                itemMenu.moveUp();
                showSkillDescription();
            } else if (KeyInput.pressed(2304)) {
                itemMenu.moveDown();
                showSkillDescription();
            }
            if (KeyInput.pressed(49184)) {
                // Maps the row to a position in the hero's skill list, then to the skill itself.
                int cursor = ((Integer) itemIndexList.elementAt(itemMenu.cursor)).intValue();
                if (GameState.playerStates[actor.id].skills.size() > 0) {
                    selectedSkill = GameData.skillTable[((Integer) GameState.playerStates[actor.id].skills.get(cursor)).intValue()];
                    if (selectedSkill.spriteIndex == -1) {
                        effectSprite = null;
                    } else {
                        effectSprite = battle.spriteCache[selectedSkill.id];
                        effectSprite.setAnimation(0);
                        effectSprite.animator.setLoopLimit(-1);
                        // Hero effects play unflipped and monster effects flipped, matching the
                        // facing each side gets in enter.
                        effectSprite.flip = 0;
                    }
                    // Only checks the mp; it is spent when the target is committed.
                    if (selectedSkill.stats[1] <= actor.mp) {
                        if ((selectedSkill.type & 0xf0) == 16 || (selectedSkill.type & 0xf0) == 32) {
                            switch (selectedSkill.type & 0xf) {
                                case 2:
                                    for (int i = 0; i < heroes.length; i++) {
                                        if (heroes[i].hp > 0) {
                                            targetIndex = i;
                                        }
                                    }
                                    break;
                                case 4:
                                    for (int i = 0; i < monsters.length; i++) {
                                        if (monsters[i].hp > 0) {
                                            targetIndex = i;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // setBattleState(8) also walks targetIndex back to a living unit for
                        // single-target modes.
                        setBattleState(8);
                    } else {
                        battleState = 18;
                    }
                }
            } else if (KeyInput.pressed(65536)) {
                menuOpen = false;
                commandMenu.open();
                commandMenu.waiting = true;
                battleState = 20;
                overlayActive = false;
            }
        }
        // Monster skills: the index drawn in state 1 picks the skill, and its effect comes from
        // spriteCache, which enter filled for all monster skills.
        if (actor.side == 1) {
            int skillId = GameData.monsterInfo[actor.id].skillIds[monsterSkillIndex];
            selectedSkill = GameData.skillTable[skillId];
            effectSprite = battle.spriteCache[selectedSkill.id];
            effectSprite.setAnimation(0);
            effectSprite.animator.setLoopLimit(-1);
            effectSprite.flip = 1;
            battleState = 8;
        }
    }

    /**
     * Number of fighters with hp above 0.
     */
    private static int countAlive(Fighter[] fighters) {
        int alive = 0;
        for (int i = 0; i < fighters.length; i++) {
            if (fighters[i].hp > 0) {
                alive++;
            }
        }
        return alive;
    }

    /**
     * Sets battleState and, for target states, makes targetIndex rest on a living unit. State 2
     * walks it down over monsters, and state 8 walks it over heroes or monsters for skill modes 2
     * and 4, wrapping at 0. The side being walked must have a living unit.
     */
    private void setBattleState(int state) {
        this.battleState = state;
        switch (this.battleState) {
            case 2:
                while (monsters[targetIndex].hp <= 0) {
                    targetIndex--;
                    if (targetIndex < 0) {
                        targetIndex = monsters.length - 1;
                    }
                }
                break;
            case 8:
                if ((selectedSkill.type & 0xf0) != 16 && (selectedSkill.type & 0xf0) != 32) {
                    break;
                }
                switch (selectedSkill.type & 0xf) {
                    case 2:
                        while (heroes[targetIndex].hp <= 0) {
                            targetIndex--;
                            if (targetIndex < 0) {
                                targetIndex = heroes.length - 1;
                            }
                        }
                        return;
                    case 4:
                        while (monsters[targetIndex].hp <= 0) {
                            targetIndex--;
                            if (targetIndex < 0) {
                                targetIndex = monsters.length - 1;
                            }
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Paints one frame. With stateCode 0 it draws the background, scene animation and critical
     * flash, then the units, menus and the overlay for battleState, then the top bar, status bar
     * and command menu. With stateCode 1 it draws the pause screen.
     */
    public final void draw(Graphics graphics) {
        graphics.setFont(Fonts.font);
        switch (stateCode) {
            case 0: {
                graphics.setFont(Fonts.font);
                // Anchor 17 is TOP | HCENTER, so originX is the horizontal center of the
                // background, and shakeOffset moves it vertically.
                graphics.drawImage(backgroundImage, originX, GameState.shakeOffset, 17);
                if (sceneSprite != null) {
                    sceneSprite.paint(graphics);
                }
                // flashActive is set by a critical in attackDamage. Frames 0 to 4 fill the screen
                // black, red, red, black, black, and then the flag clears. drawDamagePopups starts
                // the critical image on the flash's first frame.
                if (flashActive) {
                    switch (flashFrame) {
                        case 0:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            break;
                        case 1:
                            graphics.setColor(16711680);
                            graphics.fillRect(0, 0, 240, 320);
                            break;
                        case 2:
                            graphics.setColor(16711680);
                            graphics.fillRect(0, 0, 240, 320);
                            break;
                        case 3:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            break;
                        case 4:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            break;
                        default:
                            break;
                    }
                    // The flag clears once flashFrame passes 4: frames 0 to 4 are filled, frame 5
                    // is not, and the count restarts.
                    if (flashFrame++ > 4) {
                        flashFrame = 0;
                        critRise = 0;
                        flashActive = false;
                    }
                }
                // The monster and hero at index 2 are drawn first, then index 0, then index 1, so
                // index-1 units end up on top.
                drawMonster(graphics, 2);
                drawHero(graphics, 2);
                drawMonster(graphics, 0);
                drawHero(graphics, 0);
                drawMonster(graphics, 1);
                drawHero(graphics, 1);
                if (menuOpen) {
                    // Panel and list are placed relative to the bottom of the 320 px screen and
                    // the panel's height.
                    graphics.drawImage(panelImage, 57, 320 - panelImage.getHeight() - 100 - 5, 20);
                    itemMenu.paint(graphics, 72, 320 - panelImage.getHeight() - 100 + 10);
                }
                // Resets the clip to the full 240 x 320 screen before the state overlays.
                graphics.setClip(0, 0, 240, 320);
                switch (battleState) {
                    case 1:
                        if (actor != null) {
                            // The actor's effect numbers: negative values are drawn as their
                            // magnitude with damageDigits and the rest with manaDigits, rising
                            // with their age.
                            for (int i = 0; i < actor.effects.size(); i++) {
                                int[] popup = (int[]) actor.effects.get(i);
                                ImageUtil.drawNumber(graphics, popup[1] < 0 ? damageDigits : manaDigits,
                                        popup[1] < 0 ? -popup[1] : popup[1], actor.spriteX, actor.spriteY - popup[0] - 30, 3, 0);
                            }
                        }
                        break;
                    case 2:
                        // blinkTicks cycles 0..99, and its parity moves the cursor one pixel every
                        // other frame.
                        blinkTicks++;
                        if (blinkTicks >= 100) {
                            blinkTicks = 0;
                        }
                        // Only a hero's choice draws the cursor, and targetIndex is checked
                        // against the array length first.
                        if (actor.side == 0 && targetIndex < monsters.length) {
                            graphics.drawImage(cursorImage, monsters[targetIndex].spriteX + 15,
                                    monsters[targetIndex].spriteY - 17 + blinkTicks % 2, 17);
                        }
                        break;
                    case 5: {
                        // Equipment slot page, centered by anchor 3: worn item names in 24 px rows
                        // from y 108, and the change label only when the selected slot holds
                        // something.
                        graphics.drawImage(panelImage, 120, 160, 3);
                        graphics.drawImage(selectorImage, 122, 110 + equipSlot * 20, 3);
                        graphics.drawImage(panelImage2, 88, 150, 3);
                        int slotCount = GameState.playerStates[actor.id].equipIds.length;
                        int halfHeight = panelImage.getHeight() / 2;
                        int halfWidth = panelImage.getWidth() / 2;
                        for (int i = 0; i < slotCount; i++) {
                            if (GameState.playerStates[actor.id].equipIds[i] >= 0) {
                                int equipId = GameState.playerStates[actor.id].equipIds[i];
                                ImageUtil.drawText(graphics, GameData.equipTable[equipId].name, 105,
                                        108 - Fonts.font.getHeight() / 2 + i * 24, 20, 5836330, 16777215);
                            }
                        }
                        if (GameState.playerStates[actor.id].equipIds[equipSlot] >= 0) {
                            ImageUtil.drawText(graphics, "更换", 120 - halfWidth + 15, halfHeight + 160 - 15, 36, 5836330, 16777215);
                        }
                        ImageUtil.drawText(graphics, "返回", halfWidth + 120 - 15, halfHeight + 160 - 15, 40, 5836330, 16777215);
                        break;
                    }
                    case 6:
                        if (actor.side == 0) {
                            drawDamagePopups(graphics, monsters[targetIndex].spriteX, monsters[targetIndex].spriteY,
                                    monsters[targetIndex]);
                            drawComboPopups(graphics, actor);
                        }
                        if (actor.side == 1) {
                            drawDamagePopups(graphics, heroes[targetIndex].spriteX, heroes[targetIndex].spriteY,
                                    heroes[targetIndex]);
                        }
                        break;
                    case 7:
                        drawEquipMenu(graphics);
                        break;
                    case 8:
                        blinkTicks++;
                        if (blinkTicks >= 100) {
                            blinkTicks = 0;
                        }
                        if (actor.side == 0 && ((selectedSkill.type & 0xf0) == 16 || (selectedSkill.type & 0xf0) == 32)) {
                            switch (selectedSkill.type & 0xf) {
                                case 2:
                                    if (targetIndex < heroes.length) {
                                        graphics.drawImage(cursorImage, heroes[targetIndex].spriteX + 15,
                                                heroes[targetIndex].spriteY - 17 + blinkTicks % 2, 17);
                                    }
                                    break;
                                case 4:
                                    if (targetIndex < monsters.length) {
                                        graphics.drawImage(cursorImage, monsters[targetIndex].spriteX + 15,
                                                monsters[targetIndex].spriteY - 17 + blinkTicks % 2, 17);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    // Equipment list with the notice bubble over it.
                    case 9:
                        drawEquipMenu(graphics);
                        if (infoDialog != null) {
                            infoDialog.paint(graphics);
                        }
                        break;
                    case 13:
                        // Skill and item effects are drawn first, then their numbers over them.
                        drawSkillEffect(graphics);
                        drawSkillPopups(graphics);
                        break;
                    case 14:
                        drawItemEffect(graphics);
                        drawItemPopups(graphics);
                        break;
                    case 15:
                        drawItemCursor(graphics);
                        break;
                    case 17:
                        // The status bar is drawn here because the general status bar call below
                        // skips state 17.
                        if (showTextBox) {
                            drawStatusBar(graphics, shownFighter);
                        }
                        graphics.drawImage(panelImage, 120, 160, 3);
                        switch (resultPhase) {
                            case 0:
                                // The portrait follows the hero id of the hero whose page is
                                // shown.
                                if (actorIndex < heroes.length) {
                                    graphics.drawImage(headImages[heroes[actorIndex].id], 120, 80, 3);
                                }
                                switch (subStep) {
                                    case 0:
                                        if (rewardShown) {
                                            graphics.setColor(0);
                                            graphics.drawString("获得经验", 120,
                                                    150 + headImages[actorIndex].getHeight() - 60, 33);
                                            ImageUtil.drawNumber(graphics, expDigits, totalExp, 120,
                                                    150 + headImages[actorIndex].getHeight() + 10 + 2 - 60, 17, 0);
                                            if (heroLeveledUp[actorIndex]) {
                                                graphics.drawString("等级升至", 120,
                                                        150 + headImages[actorIndex].getHeight() + 48 - 60, 33);
                                                // The new level is drawn at a fixed y of 195.
                                                ImageUtil.drawNumber(graphics, expDigits,
                                                        GameState.playerStates[heroes[actorIndex].id].level, 120, 195, 17, 0);
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (rewardShown) {
                                            graphics.setColor(0);
                                            graphics.drawString("习得技能", 120,
                                                    150 + headImages[actorIndex].getHeight() - 60, 33);
                                            graphics.setClip(0, 0, 240, 320);
                                            graphics.setColor(8599602);
                                            graphics.drawString(messageText, 120,
                                                    150 + headImages[actorIndex].getHeight() + 10 + 2 - 60, 17);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                if (rewardShown) {
                                    graphics.setColor(0);
                                    graphics.drawString("获得金钱", 120, 150 + headImages[actorIndex].getHeight() - 60, 33);
                                    ImageUtil.drawNumber(graphics, expDigits, totalGold, 120,
                                            150 + headImages[actorIndex].getHeight() + 10 + 2 - 60, 17, 0);
                                }
                                break;
                            case 2:
                                if (rewardShown) {
                                    graphics.setClip(0, 0, 240, 320);
                                    graphics.setColor(0);
                                    graphics.drawString("获得物品", 120, 150 + headImages[actorIndex].getHeight() - 60, 33);
                                    graphics.setColor(8599602);
                                    graphics.drawString(messageText, 120,
                                            150 + headImages[actorIndex].getHeight() + 10 + 2 - 60, 17);
                                }
                                break;
                            case 3:
                                if (rewardShown) {
                                    graphics.setClip(0, 0, 240, 320);
                                    graphics.setColor(0);
                                    graphics.drawString("获得物品", 120, 150 + headImages[actorIndex].getHeight() - 60, 33);
                                    graphics.setColor(8599602);
                                    graphics.drawString(messageText, 120,
                                            150 + headImages[actorIndex].getHeight() + 10 + 2 - 60, 17);
                                }
                                break;
                            case 4:
                                // Phase 4 blacks out the screen on its last frame before the
                                // parent screen takes over.
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 320);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 18:
                        graphics.setClip(0, 0, 240, 320);
                        Gfx.drawPanel(graphics, 70, 145, 100, 30);
                        graphics.setColor(0);
                        graphics.drawString("魔法不足！", 120, 150, 17);
                        break;
                    case 21:
                        CharacterMenu.drawBox(graphics, 60, 85, 120, 80);
                        ImageUtil.drawText(graphics, "战斗失败", 120, 100, 17, 0, 16777215);
                        resultBubble.paint(graphics);
                        break;
                    case 23:
                        graphics.setClip(0, 0, 240, 320);
                        Gfx.drawPanel(graphics, 20, 145, 200, 30);
                        graphics.setColor(2236962);
                        graphics.drawString("没有可以选择的目标!", 120, 150, 17);
                        break;
                    case 27:
                        CharacterMenu.drawBox(graphics, 60, 80, 120, 80);
                        ImageUtil.drawText(graphics, "是否原地复活?", 120, 90, 17, 0, 16777215);
                        ImageUtil.drawText(graphics, "是", 80, 130, 17, 0, 16777215);
                        ImageUtil.drawText(graphics, "否", 160, 130, 17, 0, 16777215);
                        break;
                    case 28:
                        // Odd flashTicks fill the screen, so the 8 frames of state 28 flash 4
                        // times.
                        if (flashTicks % 2 == 1) {
                            graphics.setColor(16711680);
                            graphics.fillRect(0, 0, 240, 320);
                        }
                        break;
                    case 30:
                        graphics.drawImage(panelImage, 120, 150, 3);
                        // The text page is rebuilt on every frame this prompt is drawn.
                        infoPage = new TextPage(panelImage.getWidth() - 20, panelImage.getHeight() - 20,
                                "神技——万金万伤(10000金对敌人造成10000点伤害)", 0);
                        infoPage.setAlign(0);
                        infoPage.draw(graphics, 120 - (panelImage.getWidth() >> 1) + 10, 90);
                        graphics.setColor(0);
                        ImageUtil.drawText(graphics, "是", 75,
                                160 + (panelImage.getHeight() >> 1) - Fonts.font.getHeight() - 10, 17, 16777215, 0);
                        ImageUtil.drawText(graphics, "否", 165,
                                160 + (panelImage.getHeight() >> 1) - Fonts.font.getHeight() - 10, 17, 16777215, 0);
                        graphics.drawImage(moneyIcon, 120 - moneyIcon.getWidth() - 10,
                                160 + (panelImage.getHeight() >> 1) - moneyIcon.getHeight() * 3 / 2 - 8, 17);
                        // Shows the current purse with goldDigits next to the money icon.
                        ImageUtil.drawNumber(graphics, goldDigits, GameState.gold, 120 - moneyIcon.getWidth(),
                                160 + (panelImage.getHeight() >> 1) - moneyIcon.getHeight() - 10, 20, 0);
                        break;
                    case 31:
                        graphics.drawImage(panelImage, 120, 150, 3);
                        // The text uses bonusGold, while the number drawn below is the current
                        // GameState.gold.
                        infoPage = new TextPage(panelImage.getWidth() - 15, panelImage.getHeight() - 20,
                                "恭喜您获得了" + bonusGold + "金钱", 0);
                        infoPage.setAlign(0);
                        infoPage.draw(graphics, 120 - (panelImage.getWidth() >> 1) + 10, 90);
                        ImageUtil.drawText(graphics, "确定", 75,
                                160 + (panelImage.getHeight() >> 1) - Fonts.font.getHeight() - 10, 17, 16777215, 0);
                        graphics.drawImage(moneyIcon, 120 - moneyIcon.getWidth() - 10,
                                160 + (panelImage.getHeight() >> 1) - moneyIcon.getHeight() * 3 / 2 - 8, 17);
                        ImageUtil.drawNumber(graphics, goldDigits, GameState.gold, 120 - moneyIcon.getWidth(),
                                160 + (panelImage.getHeight() >> 1) - moneyIcon.getHeight() - 10, 20, 0);
                        break;
                    case 32:
                        if (infoDialog != null) {
                            infoDialog.paint(graphics);
                        }
                        break;
                    default:
                        break;
                }
                // Drawn outside the switch, as a separate check on battleState 24.
                if (battleState == 24) {
                    graphics.setClip(0, 0, 240, 320);
                    Gfx.drawPanel(graphics, 70, 145, 100, 30);
                    graphics.setColor(2236962);
                    graphics.drawString("金钱不足！", 120, 150, 17);
                }
                if (overlayActive) {
                    // State 0 delays the bar by 4 frames, state 1 draws it each frame, and state 2
                    // keeps it 3 more frames before hiding it and resetting to state 0.
                    switch (overlayState) {
                        case 0:
                            overlayTimer++;
                            if (overlayTimer >= 4) {
                                overlayTimer = 0;
                                overlayState = 1;
                            }
                            break;
                        case 1: {
                            drawTopBar(graphics);
                            TextBox box = messageBox;
                            graphics.setClip(box.x, box.y, box.width, box.height);
                            // Text wider than the box scrolls: it is drawn at textOffset and again
                            // one text width plus 20 px further right, so the tail is followed by
                            // the start.
                            if (box.textWidth <= box.width) {
                                graphics.setColor(16777215);
                                graphics.drawString(box.text, box.x, box.y + 3, 20);
                            } else {
                                graphics.setColor(16777215);
                                graphics.drawString(box.text, box.x + box.textOffset, box.y + 3, 20);
                                graphics.drawString(box.text, box.x + box.textOffset + box.textWidth + 20, box.y + 3, 20);
                            }
                            graphics.setClip(0, 0, 240, 320);
                            break;
                        }
                        case 2:
                            overlayTimer++;
                            if (overlayTimer >= 3) {
                                overlayTimer = 0;
                                overlayState = 0;
                                overlayActive = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Status bar and command menu are painted on top in every state except the result
                // screen.
                if (battleState != 17) {
                    if (showTextBox) {
                        drawStatusBar(graphics, shownFighter);
                    }
                    commandMenu.paint(graphics);
                }
                if (noSkillNotice) {
                    resultBubble.paint(graphics);
                }
                return;
            }
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16711680);
                graphics.drawString("游戏暂停", 120, 145, 17);
                graphics.drawString("按任意键继续", 120, 175, 17);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the top 32 px with blackImage tiles at 20 px steps. The 20 columns overshoot 240 px,
     * so the clip trims them.
     */
    private void drawTopBar(Graphics graphics) {
        graphics.setClip(0, 0, 240, 32);
        for (int col = 0; col < 20; col++) {
            for (int row = 0; row < 2; row++) {
                graphics.drawImage(blackImage, 0 + col * 20, 0 + row * 20, 20);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Always reads maximums from GameState.playerStates by fighter.id, so fighter is expected
     * to be a hero, and both maximums must be nonzero. The grey rectangles cover the lost share of
     * each 90 px gauge, right-aligned at x 172 for hp and 208 for mp, with width (max - current) *
     * 90 / max. Example: max hp 200 at 150 gives a 22 px strip from x 150 to 172.
     */
    private void drawStatusBar(Graphics graphics, Fighter fighter) {
        graphics.drawImage(interfaceImage, 1, 260, 20);
        if (fighter != null) {
            if (fighter.side == 0) {
                // Anchor 36 is BOTTOM | LEFT.
                graphics.drawImage(headImages[fighter.id], 20, 290, 36);
            }
            ImageUtil.drawRatio(graphics, mpDigits, slashImage, fighter.mp,
                    GameState.playerStates[fighter.id].getMaxStats()[1], 205, 273, 24, 0);
            ImageUtil.drawRatio(graphics, hpDigits, slashImage, fighter.hp,
                    GameState.playerStates[fighter.id].getMaxStats()[0], 170, 293, 24, 0);
            graphics.setColor(14474460);
            graphics.fillRect(172 - (GameState.playerStates[fighter.id].getMaxStats()[0] - fighter.hp) * 90
                    / GameState.playerStates[fighter.id].getMaxStats()[0], 303,
                    (GameState.playerStates[fighter.id].getMaxStats()[0] - fighter.hp) * 90
                            / GameState.playerStates[fighter.id].getMaxStats()[0], 5);
            graphics.fillRect(208 - (GameState.playerStates[fighter.id].getMaxStats()[1] - fighter.mp) * 90
                    / GameState.playerStates[fighter.id].getMaxStats()[1], 283,
                    (GameState.playerStates[fighter.id].getMaxStats()[1] - fighter.mp) * 90
                            / GameState.playerStates[fighter.id].getMaxStats()[1], 5);
        }
    }

    /**
     * Draws the popups for the current item with the same side and mode dispatch as state 14: heal
     * popups on allies and damage popups on enemies, at each unit's formation spot.
     */
    private void drawItemPopups(Graphics graphics) {
        if (actor.side == 0 && ((selectedItem.typeFlags & 0xf0) == 16 || (selectedItem.typeFlags & 0xf0) == 32)) {
            switch (selectedItem.typeFlags & 0xf) {
                case 1:
                    drawHealPopups(graphics, actor.spriteX, actor.spriteY, actor);
                    break;
                case 2:
                    drawHealPopups(graphics, heroes[targetIndex].spriteX, heroes[targetIndex].spriteY, heroes[targetIndex]);
                    break;
                case 3:
                    for (int i = 0; i < heroes.length; i++) {
                        drawHealPopups(graphics, heroes[i].spriteX, heroes[i].spriteY, heroes[i]);
                    }
                    break;
                case 4:
                    drawDamagePopups(graphics, monsters[targetIndex].spriteX, monsters[targetIndex].spriteY,
                            monsters[targetIndex]);
                    drawComboPopups(graphics, actor);
                    break;
                case 5:
                    for (int i = 0; i < monsters.length; i++) {
                        drawDamagePopups(graphics, monsters[i].spriteX, monsters[i].spriteY, monsters[i]);
                    }
                    drawComboPopups(graphics, actor);
                    break;
                default:
                    break;
            }
        }
        // A monster item user swaps the sides.
        if (actor.side == 1 && ((selectedItem.typeFlags & 0xf0) == 16 || (selectedItem.typeFlags & 0xf0) == 32)) {
            switch (selectedItem.typeFlags & 0xf) {
                case 1:
                    drawHealPopups(graphics, actor.spriteX, actor.spriteY, actor);
                    return;
                case 2:
                    drawHealPopups(graphics, monsters[targetIndex].spriteX, monsters[targetIndex].spriteY,
                            monsters[targetIndex]);
                    return;
                case 3:
                    for (int i = 0; i < monsters.length; i++) {
                        drawHealPopups(graphics, monsters[i].spriteX, monsters[i].spriteY, monsters[i]);
                    }
                    return;
                case 4:
                    drawDamagePopups(graphics, heroes[targetIndex].spriteX, heroes[targetIndex].spriteY, heroes[targetIndex]);
                    return;
                case 5:
                    for (int i = 0; i < heroes.length; i++) {
                        drawDamagePopups(graphics, heroes[i].spriteX, heroes[i].spriteY, heroes[i]);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Cursor for item targeting in state 15: over the chosen ally or enemy for modes 2 and 4, and
     * over every monster for mode 5.
     */
    private void drawItemCursor(Graphics graphics) {
        blinkTicks++;
        if (blinkTicks >= 100) {
            blinkTicks = 0;
        }
        if (actor.side == 0 && ((selectedItem.typeFlags & 0xf0) == 16 || (selectedItem.typeFlags & 0xf0) == 32)) {
            switch (selectedItem.typeFlags & 0xf) {
                case 2:
                    if (targetIndex < heroes.length) {
                        graphics.drawImage(cursorImage, heroes[targetIndex].spriteX + 15,
                                heroes[targetIndex].spriteY - 17 + blinkTicks % 2, 17);
                        return;
                    }
                    break;
                case 4:
                    if (targetIndex < monsters.length) {
                        graphics.drawImage(cursorImage, monsters[targetIndex].spriteX + 15,
                                monsters[targetIndex].spriteY - 17 + blinkTicks % 2, 17);
                        return;
                    }
                    break;
                case 5:
                    for (int i = 0; i < monsters.length; i++) {
                        graphics.drawImage(cursorImage, monsters[i].spriteX + 15, monsters[i].spriteY - 17 + blinkTicks % 2, 17);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Skill version of drawItemPopups. The single-enemy case uses the target sprite's current
     * position, so the number follows the push from the effect markers.
     */
    private void drawSkillPopups(Graphics graphics) {
        if (actor.side == 0 && ((selectedSkill.type & 0xf0) == 16 || (selectedSkill.type & 0xf0) == 32)) {
            switch (selectedSkill.type & 0xf) {
                case 1:
                    drawHealPopups(graphics, actor.spriteX, actor.spriteY, actor);
                    break;
                case 2:
                    drawHealPopups(graphics, heroes[targetIndex].spriteX, heroes[targetIndex].spriteY, heroes[targetIndex]);
                    break;
                case 3:
                    for (int i = 0; i < heroes.length; i++) {
                        drawHealPopups(graphics, heroes[i].spriteX, heroes[i].spriteY, heroes[i]);
                    }
                    break;
                case 4:
                    drawDamagePopups(graphics, monsters[targetIndex].spriteAnim.x, monsters[targetIndex].spriteAnim.y,
                            monsters[targetIndex]);
                    drawComboPopups(graphics, actor);
                    break;
                case 5:
                    for (int i = 0; i < monsters.length; i++) {
                        drawDamagePopups(graphics, monsters[i].spriteX, monsters[i].spriteY, monsters[i]);
                    }
                    drawComboPopups(graphics, actor);
                    break;
                default:
                    break;
            }
        }
        if (actor.side == 1 && ((selectedSkill.type & 0xf0) == 16 || (selectedSkill.type & 0xf0) == 32)) {
            switch (selectedSkill.type & 0xf) {
                case 1:
                    drawHealPopups(graphics, actor.spriteX, actor.spriteY, actor);
                    return;
                case 2:
                    drawHealPopups(graphics, monsters[targetIndex].spriteX, monsters[targetIndex].spriteY,
                            monsters[targetIndex]);
                    return;
                case 3:
                    for (int i = 0; i < monsters.length; i++) {
                        drawHealPopups(graphics, monsters[i].spriteX, monsters[i].spriteY, monsters[i]);
                    }
                    return;
                case 4:
                    drawDamagePopups(graphics, heroes[targetIndex].spriteX, heroes[targetIndex].spriteY, heroes[targetIndex]);
                    return;
                case 5:
                    for (int i = 0; i < heroes.length; i++) {
                        drawDamagePopups(graphics, heroes[i].spriteX, heroes[i].spriteY, heroes[i]);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Paints effectSprite for the current skill during state 13, over the caster, the chosen unit
     * or each unit, depending on the mode. For all-unit modes with a target other than 1, it is
     * drawn once at the average monster x and heroes[0].spriteY. Example: monsters at x 40, 80 and
     * 120 put it at x 80.
     */
    private void drawSkillEffect(Graphics graphics) {
        if (effectSprite == null) {
            return;
        }
        if (actor.side == 0) {
            if ((selectedSkill.type & 0xf0) == 16 || (selectedSkill.type & 0xf0) == 32) {
                switch (selectedSkill.type & 0xf) {
                    case 1:
                        effectSprite.moveTo(actor.spriteX, actor.spriteY);
                        effectSprite.paint(graphics);
                        return;
                    case 2:
                        effectSprite.moveTo(heroes[targetIndex].spriteX, heroes[targetIndex].spriteY);
                        effectSprite.paint(graphics);
                        return;
                    case 3:
                        for (int i = 0; i < heroes.length; i++) {
                            if (heroes[i].hp > 0) {
                                effectSprite.moveTo(heroes[i].spriteX, heroes[i].spriteY);
                                effectSprite.paint(graphics);
                            }
                        }
                        return;
                    case 4:
                        effectSprite.moveTo(monsters[targetIndex].spriteX, monsters[targetIndex].spriteY);
                        effectSprite.paint(graphics);
                        return;
                    case 5: {
                        // target 1 draws one copy of the effect over each monster not flagged
                        // defeated.
                        if (selectedSkill.target == 1) {
                            for (int i = 0; i < monsters.length; i++) {
                                if (!monsters[i].defeated) {
                                    effectSprite.moveTo(monsters[i].spriteX, monsters[i].spriteY);
                                    effectSprite.paint(graphics);
                                }
                            }
                            return;
                        }
                        int sumX = 0;
                        for (int i = 0; i < monsters.length; i++) {
                            sumX += monsters[i].spriteX;
                        }
                        effectSprite.moveTo(sumX / monsters.length, heroes[0].spriteY);
                        effectSprite.paint(graphics);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
        } else if (actor.side == 1 && ((selectedSkill.type & 0xf0) == 16 || (selectedSkill.type & 0xf0) == 32)) {
            switch (selectedSkill.type & 0xf) {
                case 1:
                    effectSprite.moveTo(actor.spriteX, actor.spriteY);
                    effectSprite.paint(graphics);
                    return;
                case 2:
                    effectSprite.moveTo(monsters[targetIndex].spriteX, monsters[targetIndex].spriteY);
                    effectSprite.paint(graphics);
                    return;
                // Monster all-ally skills: one copy per monster not flagged defeated for target 1,
                // otherwise one copy at the average monster x.
                case 3: {
                    int sumX = 0;
                    if (selectedSkill.target == 1) {
                        for (int i = 0; i < monsters.length; i++) {
                            effectSprite.moveTo(monsters[i].spriteX, monsters[i].spriteY);
                            if (!monsters[i].defeated) {
                                effectSprite.paint(graphics);
                            }
                        }
                        return;
                    }
                    for (int i = 0; i < monsters.length; i++) {
                        sumX += monsters[i].spriteX;
                    }
                    effectSprite.moveTo(sumX / monsters.length, heroes[0].spriteY);
                    effectSprite.paint(graphics);
                    return;
                }
                case 4:
                    effectSprite.moveTo(heroes[targetIndex].spriteX, heroes[targetIndex].spriteY);
                    effectSprite.paint(graphics);
                    return;
                case 5: {
                    if (selectedSkill.target == 1) {
                        for (int i = 0; i < heroes.length; i++) {
                            if (heroes[i].hp > 0) {
                                effectSprite.moveTo(heroes[i].spriteX, heroes[i].spriteY);
                                if (!heroes[i].defeated) {
                                    effectSprite.paint(graphics);
                                }
                            }
                        }
                        return;
                    }
                    int sumX = 0;
                    for (int i = 0; i < heroes.length; i++) {
                        sumX += heroes[i].spriteX;
                    }
                    effectSprite.moveTo(sumX / heroes.length, heroes[0].spriteY);
                    effectSprite.paint(graphics);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void drawItemEffect(Graphics graphics) {
        if (effectSprite == null) {
            return;
        }
        // && binds tighter than ||, so the finished check applies only to type-32 items.
        if (actor.side == 0 && ((selectedItem.typeFlags & 0xf0) == 16
                || (selectedItem.typeFlags & 0xf0) == 32 && !effectSprite.finished)) {
            switch (selectedItem.typeFlags & 0xf) {
                case 1:
                    effectSprite.moveTo(actor.spriteX, actor.spriteY);
                    effectSprite.paint(graphics);
                    break;
                case 2:
                    effectSprite.moveTo(heroes[targetIndex].spriteX, heroes[targetIndex].spriteY);
                    effectSprite.paint(graphics);
                    break;
                case 3:
                    for (int i = 0; i < heroes.length; i++) {
                        effectSprite.moveTo(heroes[i].spriteX, heroes[i].spriteY);
                        if (selectedItem.stats[14] != 0) {
                            if (heroes[i].defeated) {
                                // With stats[14] nonzero the effect is drawn only over heroes
                                // flagged defeated. Otherwise it is drawn only over the
                                // others.
                                effectSprite.paint(graphics);
                            }
                        } else if (!heroes[i].defeated) {
                            effectSprite.paint(graphics);
                        }
                    }
                    break;
                case 4:
                    effectSprite.moveTo(monsters[targetIndex].spriteX, monsters[targetIndex].spriteY);
                    effectSprite.paint(graphics);
                    break;
                case 5:
                    for (int i = 0; i < monsters.length; i++) {
                        effectSprite.moveTo(monsters[i].spriteX, monsters[i].spriteY);
                        if (!monsters[i].defeated) {
                            effectSprite.paint(graphics);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (actor.side == 1 && ((selectedItem.typeFlags & 0xf0) == 16 || (selectedItem.typeFlags & 0xf0) == 32)) {
            switch (selectedItem.typeFlags & 0xf) {
                case 1:
                    effectSprite.moveTo(actor.spriteX, actor.spriteY);
                    effectSprite.paint(graphics);
                    return;
                case 2:
                    effectSprite.moveTo(monsters[targetIndex].spriteX, monsters[targetIndex].spriteY);
                    effectSprite.paint(graphics);
                    return;
                case 3:
                    for (int i = 0; i < monsters.length; i++) {
                        effectSprite.moveTo(monsters[i].spriteX, monsters[i].spriteY);
                        if (!monsters[i].defeated) {
                            effectSprite.paint(graphics);
                        }
                    }
                    return;
                case 4:
                    effectSprite.moveTo(heroes[targetIndex].spriteX, heroes[targetIndex].spriteY);
                    effectSprite.paint(graphics);
                    return;
                case 5:
                    for (int i = 0; i < heroes.length; i++) {
                        effectSprite.moveTo(heroes[i].spriteX, heroes[i].spriteY);
                        if (!heroes[i].defeated) {
                            effectSprite.paint(graphics);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the critical image and the target's damage numbers. On flash frame 1 the critical
     * image anchors at (x, y); it then rises 6 px per call until critRise reaches 30, drawn 20 px
     * right of x when x < 128 and 20 px left otherwise. Numbers rise with age, drift left by half
     * the age and switch to critDigits once the age passes 7. A -1 value is drawn as the miss
     * text.
     */
    private void drawDamagePopups(Graphics graphics, int x, int y, Fighter target) {
        if (flashActive && flashFrame == 1) {
            critShowing = true;
            critRise = 0;
            critX = x;
            critY = y;
        }
        if (critShowing) {
            critRise += 6;
            if (critX < 128) {
                graphics.drawImage(critImage, critX + 20, critY - 50 - critRise, 20);
            } else {
                graphics.drawImage(critImage, critX - 20, critY - 50 - critRise, 20);
            }
            if (critRise == 30) {
                critShowing = false;
                critRise = 0;
            }
        }
        for (int i = 0; i < target.damagePopups.size(); i++) {
            int[] popup;
            if ((popup = (int[]) target.damagePopups.get(i))[1] >= 0) {
                ImageUtil.drawNumber(graphics, popup[0] > 7 ? critDigits : damageDigits, popup[1],
                        popup[2] - (popup[0] >> 1), popup[3] - popup[0] - 30, 3, 0);
            } else {
                ImageUtil.drawText(graphics, "闪避", popup[2], popup[3] - popup[0] - 30, 20, 65280, 0);
            }
        }
    }

    /**
     * Every combo popup is drawn at the same spot (180, 40), so the last one in the list shows on
     * top. Anchor 6 is VCENTER | LEFT.
     */
    private void drawComboPopups(Graphics graphics, Fighter fighter) {
        for (int i = 0; i < fighter.comboPopups.size(); i++) {
            int[] popup = (int[]) fighter.comboPopups.get(i);
            ImageUtil.drawNumber(graphics, critDigits, popup[1], 180, 40, 10, 0);
            graphics.drawImage(comboWordsImage, 180, 40, 6);
        }
    }

    /**
     * Heal numbers at (x, y), rising with age: hp amounts use healDigits and mp amounts
     * manaDigits.
     */
    private void drawHealPopups(Graphics graphics, int x, int y, Fighter fighter) {
        for (int i = 0; i < fighter.healPopups.size(); i++) {
            int[] popup = (int[]) fighter.healPopups.get(i);
            ImageUtil.drawNumber(graphics, popup[2] == 0 ? healDigits : manaDigits, popup[1], x, y - popup[0] - 30, 3, 0);
        }
    }

    /**
     * Only monsters with defeated false are drawn. monsterOffsets
     * shifts them left during the intro slide. The shadow is left out for the monster at
     * turnOrder[0] while state 6 plays.
     */
    private void drawMonster(Graphics graphics, int index) {
        if (index >= monsters.length) {
            return;
        }
        Fighter monster;
        if (!(monster = monsters[index]).defeated) {
            if (battleState != 13) {
                if (monsterOffsets[index] > 0) {
                    monster.spriteAnim.moveTo(monster.spriteX - monsterOffsets[index], monster.spriteY);
                }
                // Applies the screen shake as a vertical sprite offset.
                monster.spriteAnim.setOffset(0, GameState.shakeOffset);
                if (battleState != 6 || turnOrder[0] != index) {
                    // Shadow at the sprite's current x and 5 px below its formation y, with anchor
                    // 33 (BOTTOM | HCENTER).
                    graphics.drawImage(shadowImage, monster.spriteAnim.x, monster.spriteY + 5, 33);
                }
                monster.spriteAnim.paint(graphics);
                return;
            }
            // During a skill with target 1, monsters are drawn as usual. During a hero's
            // single-target skill, the targeted monster also gets effectSprite over it. During a
            // monster's skill, the monster at turnOrder[0] is not drawn here.
            if (battleState == 13 && selectedSkill.target == 1) {
                if (monsterOffsets[index] > 0) {
                    monster.spriteAnim.moveTo(monster.spriteX + monsterOffsets[index], monster.spriteY);
                }
                monster.spriteAnim.setOffset(0, GameState.shakeOffset);
                graphics.drawImage(shadowImage, monster.spriteAnim.x, monster.spriteY + 5, 33);
                monster.spriteAnim.paint(graphics);
                return;
            }
            if (actor.side != 1) {
                if (monsterOffsets[index] > 0) {
                    monster.spriteAnim.moveTo(monster.spriteX - monsterOffsets[index], monster.spriteY);
                }
                monster.spriteAnim.setOffset(0, GameState.shakeOffset);
                graphics.drawImage(shadowImage, monster.spriteAnim.x, monster.spriteY + 5, 33);
                monster.spriteAnim.paint(graphics);
                if ((selectedSkill.type & 0xf) == 4 && targetIndex == index) {
                    effectSprite.moveTo(monsters[targetIndex].spriteX, monsters[targetIndex].spriteY);
                    effectSprite.paint(graphics);
                    return;
                }
            } else if (turnOrder[0] != index) {
                if (monsterOffsets[index] > 0) {
                    monster.spriteAnim.moveTo(monster.spriteX - monsterOffsets[index], monster.spriteY);
                }
                monster.spriteAnim.setOffset(0, GameState.shakeOffset);
                graphics.drawImage(shadowImage, monster.spriteAnim.x, monster.spriteY + 5, 33);
                monster.spriteAnim.paint(graphics);
            }
        }
    }

    /**
     * defeated marks a fallen hero, and deathSprite is drawn instead. Once it finishes, it
     * switches to action 1, frame 0, so the fallen pose stays. It is also advanced here, during
     * paint.
     */
    private void drawHero(Graphics graphics, int index) {
        if (index >= heroes.length) {
            return;
        }
        Fighter hero;
        if ((hero = heroes[index]).defeated) {
            hero.deathSprite.moveTo(hero.spriteX + heroOffsets[index], hero.spriteY);
            hero.deathSprite.setOffset(0, GameState.shakeOffset);
            if (hero.deathSprite.finished) {
                hero.deathSprite.setAnimation(1);
                hero.deathSprite.animator.setLoopLimit(0);
                hero.deathSprite.moveTo(hero.spriteX + heroOffsets[index], hero.spriteY);
            }
            hero.deathSprite.paint(graphics);
            hero.deathSprite.animator.advance();
            return;
        }
        // Outside skill effects, heroes get no shadow here; their sprites are offset by the entry
        // slide and the shake.
        if (battleState != 13) {
            if (heroOffsets[index] > 0) {
                hero.spriteAnim.moveTo(hero.spriteX + heroOffsets[index], hero.spriteY);
            }
            hero.spriteAnim.setOffset(0, GameState.shakeOffset);
        } else if (battleState == 13 && (selectedSkill.target == 1 || selectedSkill.id == 15 || selectedSkill.id == 16
                || selectedSkill.id == 17)) {
            if (heroOffsets[index] > 0) {
                hero.spriteAnim.moveTo(hero.spriteX + heroOffsets[index], hero.spriteY);
            }
            hero.spriteAnim.setOffset(0, GameState.shakeOffset);
            graphics.drawImage(shadowImage, hero.spriteAnim.x, hero.spriteY + 5, 33);
        } else {
            // During a monster's skill every hero is drawn, and the effect is painted over the
            // hero chosen by a single-target enemy skill.
            if (actor.side != 0) {
                if (heroOffsets[index] > 0) {
                    hero.spriteAnim.moveTo(hero.spriteX + heroOffsets[index], hero.spriteY);
                }
                hero.spriteAnim.setOffset(0, GameState.shakeOffset);
                if (battleState != 6) {
                    graphics.drawImage(shadowImage, hero.spriteAnim.x, hero.spriteY + 5, 33);
                }
                hero.spriteAnim.paint(graphics);
                if ((selectedSkill.type & 0xf) == 4 && targetIndex == index) {
                    effectSprite.moveTo(heroes[targetIndex].spriteX, heroes[targetIndex].spriteY);
                    effectSprite.paint(graphics);
                    return;
                }
                return;
            }
            // During a hero's skill, the acting hero at turnOrder[0] is not drawn.
            if (turnOrder[0] == index) {
                return;
            }
            if (heroOffsets[index] > 0) {
                hero.spriteAnim.moveTo(hero.spriteX + heroOffsets[index], hero.spriteY);
            }
            hero.spriteAnim.setOffset(0, GameState.shakeOffset);
            if (battleState != 6) {
                graphics.drawImage(shadowImage, hero.spriteAnim.x, hero.spriteY + 5, 33);
            }
        }
        hero.spriteAnim.paint(graphics);
    }

    public final void setStage(int key) {
    }

    /**
     * Stores the screen state code. Values other than 0 and 1 make update and draw do nothing.
     */
    public final void onKey(byte stateCode) {
        this.stateCode = stateCode;
    }

    /**
     * Loads one battle, which needs battle set and a constructed screen. It builds the fighters
     * from battle's ids, reads the formation file, loads images and unit sprites, places the units
     * with their slide offsets, creates the command menu and computes the first turn, reporting
     * 0..100 through Loader.progress. It ends in state -1, the entry slide.
     */
    public final void enter() {
        Loader.progress = 0;
        goldDigits = ImageUtil.loadImage("/common/num07.png");
        critImage = ImageUtil.loadImage("/fight/baoji.png");
        blackImage = ImageUtil.loadImage("/fight/black.png");
        // The static inventory made by the constructor loads its data before the fighters are set
        // up.
        inventory.load();
        // Target choice starts from index 0 in a new battle.
        targetIndex = 0;
        // One row per hero id, as countSkillUse indexes it by actor.id.
        skillUsed = new int[GameState.playerStates.length][];
        for (int i = 0; i < battle.heroIds.length; i++) {
            skillUsed[battle.heroIds[i]] = new int[GameState.playerStates[battle.heroIds[i]].skills.size()];
            for (int j = 0; j < GameState.playerStates[battle.heroIds[i]].skills.size(); j++) {
                skillUsed[battle.heroIds[i]][j] = 0;
            }
        }
        // Fighter ids come straight from battle; side, sprites and positions are filled in further
        // down.
        heroes = new Fighter[battle.heroIds.length];
        monsters = new Fighter[battle.monsterIds.length];
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = new Fighter();
            heroes[i].id = battle.heroIds[i];
        }
        for (int i = 0; i < monsters.length; i++) {
            monsters[i] = new Fighter();
            monsters[i].id = battle.monsterIds[i];
        }
        sceneType = battle.sceneType;
        resultStats = battle.resultStats;
        Loader.progress = 5;
        try {
            DataInputStream stream;
            // The layout file is read as DataInputStream ints in this order: a count followed by
            // that many mapData values; a hero type count, one sprite id per type and 8 action ids per
            // type; the same for enemies; origin x and y; then 3 (x, y) offset pairs, one per
            // formation slot. On an IOException, whatever was read so far is kept and loading
            // continues.
            mapData = new int[(stream = new DataInputStream(getClass()
                    .getResourceAsStream("/database/fights/d_d_fight_240_320"))).readInt()];
            for (int i = 0; i < mapData.length; i++) {
                mapData[i] = stream.readInt();
            }
            int heroTypes = stream.readInt();
            heroSpriteIds = new int[heroTypes];
            for (int i = 0; i < heroSpriteIds.length; i++) {
                heroSpriteIds[i] = stream.readInt();
            }
            heroActionIds = new int[heroTypes][8];
            for (int i = 0; i < heroActionIds.length; i++) {
                for (int j = 0; j < 8; j++) {
                    heroActionIds[i][j] = stream.readInt();
                }
            }
            int enemyTypes = stream.readInt();
            monsterSpriteIds = new int[enemyTypes];
            for (int i = 0; i < monsterSpriteIds.length; i++) {
                monsterSpriteIds[i] = stream.readInt();
            }
            monsterActionIds = new int[enemyTypes][8];
            for (int i = 0; i < monsterActionIds.length; i++) {
                for (int j = 0; j < 8; j++) {
                    monsterActionIds[i][j] = stream.readInt();
                }
            }
            originX = stream.readInt();
            originY = stream.readInt();
            for (int i = 0; i < 3; i++) {
                slotOffsetX[i] = stream.readInt();
                slotOffsetY[i] = stream.readInt();
            }
            stream.close();
        } catch (IOException e) {
        }
        Loader.progress = 10;
        fightRunning = true;
        numberRenderer = new Gfx();
        ImageUtil.loadImage("/common/num07.png");
        expDigits = ImageUtil.loadImage("/common/num02.png");
        cursorImage = ImageUtil.loadImage("/fight/map_choose.png");
        healDigits = ImageUtil.loadImage("/common/num03.png");
        manaDigits = ImageUtil.loadImage("/common/num04.png");
        damageDigits = ImageUtil.loadImage("/common/num08.png");
        interfaceImage = ImageUtil.loadImage("/fight/interface.png");
        Loader.progress = 20;
        // One portrait per hero id 0..2, indexed by id in the status bar and on the result screen.
        headImages = new Image[3];
        for (int i = 0; i < headImages.length; i++) {
            headImages[i] = ImageUtil.loadImage("/common/head" + i + ".png");
        }
        new ShopCanvas(parentHost);
        monsterTurn = 0;
        heroTurn = 0;
        panelImage = ImageUtil.loadImage("/fight/back.png");
        panelImage2 = ImageUtil.loadImage("/fight/back2.png");
        selectorImage = ImageUtil.loadImage("/fight/motion1.png");
        // Scene types 0 and 1 get an animated overlay centered on the 240 x 320 screen; other
        // types have none.
        if (battle.sceneType == 0) {
            sceneImages = new Image[1];
            sceneImages[0] = ImageUtil.loadImage("/fight/2.png");
            sceneSprite = new Sprite("/fight/2.anu", sceneImages);
            sceneSprite.moveTo(120, 160);
            sceneSprite.animator.setLoopLimit(0);
        } else if (battle.sceneType == 1) {
            sceneImages = new Image[1];
            sceneImages[0] = ImageUtil.loadImage("/fight/1.png");
            sceneSprite = new Sprite("/fight/1.anu", sceneImages);
            sceneSprite.moveTo(120, 160);
            sceneSprite.animator.setLoopLimit(0);
        }
        Loader.progress = 30;
        critDigits = ImageUtil.loadImage("/common/num08.png");
        comboWordsImage = ImageUtil.loadImage("/common/combalwords.png");
        Loader.progress = 40;
        hpDigits = ImageUtil.loadImage("/common/num09.png");
        mpDigits = ImageUtil.loadImage("/common/num10.png");
        slashImage = ImageUtil.loadImage("/fight/gang.png");
        moneyIcon = ImageUtil.loadImage("/common/money.png");
        shadowImage = ImageUtil.loadImage("/fight/shadow.png");
        Loader.progress = 50;
        messageBox = new TextBox(5, 2, 227, 25);
        heroLeveledUp = new boolean[heroes.length];
        heroDrops = new Vector[heroes.length];
        heroOffsets = new int[heroes.length];
        Loader.progress = 55;
        // Heroes flagged in GameState.heroActive are set up at index stepCounter, which goes up by
        // one for each, while the slot offsets use the loop index i. Side, name, formation spot,
        // action ids, sprite, layout and skill sprites all come from the hero's id.
        for (int i = 0; i < heroes.length; i++) {
            if (GameState.heroActive[heroes[i].id]) {
                heroes[stepCounter].side = 0;
                heroes[stepCounter].name = GameState.playerStates[heroes[stepCounter].id].name;
                heroes[stepCounter].spriteX = originX + slotOffsetX[i];
                heroes[stepCounter].spriteY = originY + slotOffsetY[i];
                heroes[stepCounter].actionIds = heroActionIds[heroes[stepCounter].id];
                heroes[stepCounter].spriteAnim = new Sprite(GameData.spriteData[heroSpriteIds[heroes[stepCounter].id]]);
                // Marks the sprite data id in battle.spriteUsed.
                battle.spriteUsed[GameData.spriteData[heroSpriteIds[heroes[stepCounter].id]].id] = true;
                heroes[stepCounter].playAttack();
                heroes[stepCounter].setLayout(GameState.playerStates[heroes[stepCounter].id].buildLayout());
                // Progress grows in shares of the loop while units are set up; the fixed values
                // between stages reset it.
                Loader.progress += 8 * (i + 1) / heroes.length;
                loadUnitSprites(heroes[stepCounter]);
                // The first hero slides in from 20 px away and the rest from 40 px.
                if (stepCounter == 0) {
                    heroOffsets[stepCounter] = 20;
                } else {
                    heroOffsets[stepCounter] = 40;
                }
                stepCounter++;
            }
            Loader.progress += 7 * (i + 1) / heroes.length;
        }
        Loader.progress = 70;
        monsterOffsets = new int[monsters.length];
        for (int i = 0; i < monsters.length; i++) {
            monsters[i].side = 1;
            monsters[i].name = GameData.monsterInfo[monsters[i].id].name;
            // Monsters mirror the hero slots: x is the origin minus the slot offset, and flip 1
            // turns their sprites.
            monsters[i].spriteX = originX - slotOffsetX[i];
            monsters[i].spriteY = originY + slotOffsetY[i];
            monsters[i].actionIds = monsterActionIds[monsters[i].id];
            monsters[i].spriteAnim = new Sprite(GameData.spriteData[monsterSpriteIds[monsters[i].id]]);
            battle.spriteUsed[GameData.spriteData[monsterSpriteIds[monsters[i].id]].id] = true;
            monsters[i].playAttack();
            monsters[i].setLayout(GameData.monsterInfo[monsters[i].id].maxStats);
            monsters[i].spriteAnim.flip = 1;
            Loader.progress += 10 * (i + 1) / monsters.length;
            loadUnitSprites(monsters[i]);
            // Bit 0 of skillFlags decides in state 1 whether the monster may use a skill.
            monsters[i].skillFlags = GameData.monsterInfo[monsters[i].id].skillFlags;
            if (i == 0) {
                monsterOffsets[i] = 20;
            } else {
                monsterOffsets[i] = 40;
            }
            Loader.progress += 10 * (i + 1) / monsters.length;
        }
        Loader.progress = 90;
        // The command menu must exist before computeTurnOrder, which sets its direction.
        commandMenu = new CommandMenu();
        // Background bytes come from the sheet at sheetOffsets[1], indexed by sceneType.
        byte[] sheet = ImageLoader.readBytes(ImageLoader.sheetOffsets[1], sceneType);
        backgroundImage = Image.createImage(sheet, 0, sheet.length);
        Loader.progress = 95;
        // The first actor is known before the slide, so state -1 can start it directly.
        computeTurnOrder(turnOrder, turnIsHero);
        computeTurnOrder(spareOrder, spareIsHero);
        battleState = -1;
        Loader.progress = 100;
    }

    /**
     * Runs each frame of state 27. Keys 32768 or 16384 revive every hero with full hp and mp, add
     * 2 to GameState.bonusCount and run nextTurn through state 11. Key 65536 declines and shows
     * the defeat bubble.
     */
    private void updateRevive() {
        if (!KeyInput.pressed(32768) && !KeyInput.pressed(16384)) {
            if (KeyInput.pressed(65536)) {
                resultBubble = new TextBubble("战斗失败,大侠请再接再厉！");
                battleState = 21;
            }
            return;
        }
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].defeated = false;
            heroes[i].hp = GameState.playerStates[heroes[i].id].getMaxStats()[0];
            heroes[i].mp = GameState.playerStates[heroes[i].id].getMaxStats()[1];
        }
        GameState.bonusCount += 2;
        battleState = 11;
    }

    /**
     * Lists bag equipment for one slot: items with a count above 0, whose category equals slot and
     * which the job's rules allow. Each row holds the icon, name and count. The first item's
     * description is wrapped for display, and the cursor copy restarts at 0.
     */
    private void buildEquipMenu(int jobIndex, int slot) {
        equipList = new Vector();
        equipMenu = new ScrollMenu(115, 140);
        equipMenu.setItemHeight(25);
        equipMenu.setItemAlign(new int[]{36, 36, 40});
        equipMenu.setItemTypes(new int[]{1, 0, 2});
        equipMenu.setItemWidths(new int[]{25, 60, 20});
        inventory.equipCounts = GameState.equipCounts;
        for (int i = 0; i < inventory.equipCounts.length; i++) {
            if (inventory.equipCounts[i] > 0 && GameData.equipTable[i].category == slot && hasEquipFor(i, jobIndex, slot)) {
                equipList.addElement(new Integer(i));
                SlotArray row = new SlotArray(3);
                Image icon = ImageLoader.loadIcon(4, GameData.equipTable[i].iconIndex);
                String name = GameData.equipTable[i].name;
                int amount = inventory.equipCounts[i];
                row.set(0, icon);
                row.set(1, name);
                row.setWithImage(2, new Integer(amount), null);
                equipMenu.addItem(row);
            }
        }
        if (equipList.size() > 0) {
            ((Integer) equipList.firstElement()).intValue();
            descWrapper.wrap(GameData.equipTable[((Integer) equipList.firstElement()).intValue()].description + "  ");
            equipCursor = 0;
            return;
        }
        descWrapper.wrap("");
        equipCursor = 0;
    }

    /**
     * equipRules[jobIndex] holds, per slot, the array of equipment ids that job may wear; this is
     * a linear search of that array.
     */
    private static boolean hasEquipFor(int itemId, int jobIndex, int slot) {
        int[] allowed = (int[]) GameData.equipRules[jobIndex].get(slot);
        for (int i = 0; i < allowed.length; i++) {
            if (allowed[i] == itemId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Top-bar text for the worn item in equipSlot. A negative id means the slot is empty, and a
     * fixed notice is shown.
     */
    private void showEquippedDescription() {
        if (GameState.playerStates[actor.id].equipIds[equipSlot] >= 0) {
            int equipId = GameState.playerStates[actor.id].equipIds[equipSlot];
            messageBox.setText(GameData.equipTable[equipId].description);
            return;
        }
        messageBox.setText("没有装备");
    }

    /**
     * Top-bar text for the list row under the cursor, or a fixed notice when the list is empty.
     */
    private void showEquipDescription() {
        if (equipMenu.size() > 0) {
            messageBox.setText(GameData.equipTable[((Integer) equipList.elementAt(equipMenu.cursor)).intValue()].description);
            return;
        }
        messageBox.setText("无可用装备");
    }

    /**
     * List page of state 7: panel centered at (120, 160), rows inset from its top-left corner, and
     * the change and back labels at its bottom corners.
     */
    private void drawEquipMenu(Graphics graphics) {
        graphics.drawImage(panelImage, 120, 160, 3);
        equipMenu.paintWithImage(graphics, 120 - panelImage.getWidth() / 2 + 5, 160 - panelImage.getHeight() / 2 + 10,
                selectorImage);
        ImageUtil.drawText(graphics, "更换", 120 - panelImage.getWidth() / 2 + 15, 160 + panelImage.getHeight() / 2 - 15,
                36, 5836330, 16777215);
        ImageUtil.drawText(graphics, "返回", 120 + panelImage.getWidth() / 2 - 15, 160 + panelImage.getHeight() / 2 - 15,
                40, 5836330, 16777215);
    }

    /**
     * Subtracts goldSkillDamage from every monster, fallen ones included, so hp can go below 0.
     * nextTurn in state 11 then marks units at 0 or less as defeated.
     */
    private void applyGoldSkill() {
        for (int i = 0; i < monsters.length; i++) {
            monsters[i].hp -= goldSkillDamage;
        }
        battleState = 11;
    }

    /**
     * stats[10] selects the threshold: 0 uses CharacterMenu.maxLevelA and 1 uses maxLevelB. Once
     * useCount reaches it, the skill's cell in skillUsed is flagged for an upgrade on the result
     * screen.
     */
    private void countSkillUse() {
        // selectedSkill is the GameData.skillTable entry itself, so the level count is kept on the
        // shared table entry rather than per hero.
        switch (selectedSkill.stats[10]) {
            case 0:
                selectedSkill.level++;
                if (selectedSkill.level >= CharacterMenu.maxLevelA) {
                    // The flag is stored at the skill's position in this hero's list, found
                    // through itemIndexList at the skill menu cursor.
                    int cursor = ((Integer) itemIndexList.elementAt(itemMenu.cursor)).intValue();
                    skillUsed[actor.id][cursor] = 1;
                    return;
                }
                break;
            case 1:
                selectedSkill.level++;
                if (selectedSkill.level >= CharacterMenu.maxLevelB) {
                    int cursor = ((Integer) itemIndexList.elementAt(itemMenu.cursor)).intValue();
                    skillUsed[actor.id][cursor] = 1;
                }
                break;
            default:
                break;
        }
    }
}
