/*
 * Plays battles end to end through the emulator. Each test builds a BattleData for chosen hero and
 * monster ids, opens a FightScreen behind a Loader, then presses keys and steps frames while
 * reading FightScreen's private fields by reflection. The battle state number is how the tests
 * keep in step: until runs frames to a wanted state, and act presses keys, then waits for state
 * 20, which the act helper's comment ties to a hero's command menu. ImageUtil's generator is
 * swapped for one that returns the static roll, so hits, damage and drops come out as fixed
 * numbers. Static game and battle state is reset before and after each test, so tests do not
 * depend on their order.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.garrevel.GameCanvas;

/**
 * The battle as an encounter opens it: FightScreen behind a Loader, keys pressed frame by frame.
 * ImageUtil's random numbers are pinned: random(min, max) gives min + roll % (max - min + 1).
 */
public class FightTest {
    /**
     * Key codes as the canvas receives them; BACK is -7, the code MapTest calls RIGHT_SOFT.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    private static Random saved;
    /**
     * What the stub Random returns for every nextInt(). It is 0 by default, so random(min, max)
     * yields min; the failed-drop test sets 99.
     */
    private static int roll;
    /**
     * Screen that does nothing, which the battle is opened from and hands back to; toTheMap checks
     * that the game lands on it.
     */
    private static Screen parent = new Screen() {
        public void draw(Graphics g) {
        }

        public void update() {
        }

        public void setStage(int stage) {
        }

        public void onKey(byte keyCode) {
        }

        public void enter() {
        }
    };
    private FightScreen fight;
    private DialogListener listener;

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.start();
        // The generator is kept in saved and put back in restore, so later test classes get the
        // original one again.
        Field rand = ImageUtil.class.getDeclaredField("rand");
        rand.setAccessible(true);
        saved = (Random) rand.get(null);
        rand.set(null, new Random() {
            public int nextInt() {
                return roll;
            }
        });
    }

    @AfterClass
    public static void restore() throws Exception {
        Field rand = ImageUtil.class.getDeclaredField("rand");
        rand.setAccessible(true);
        rand.set(null, saved);
    }

    @Before
    public void reset() {
        GameState.reset();
        roll = 0;
        // Skill levels grow with use (skill 0 goes from 0 to 1 in the skills test) and two tests
        // set 14, so every non-null entry is zeroed before each test.
        for (int i = 0; i < GameData.skillTable.length; i++) {
            if (GameData.skillTable[i] != null) {
                GameData.skillTable[i].level = 0;
            }
        }
    }

    /** Leaves no battle behind for the tests that stop in the middle of one. */
    @After
    public void leave() {
        // A test that fails or stops mid-battle leaves these statics set. Clearing them, setting
        // the bubble alignment to 2 and putting parent back keeps the next test's battle from
        // seeing the old one.
        FightScreen.fightRunning = false;
        FightScreen.menuOpen = false;
        FightScreen.battle = null;
        TextBubble.layoutAlign = 2;
        GameCanvas.currentScreen = parent;
        KeyInput.clear();
    }

    /** Opens the battle as the map's fight command does and plays the intro to the first turn. */
    private void start(int[] heroIds, int[] monsterIds) throws Exception {
        listener = new DialogListener();
        // The battle data goes on FightScreen.battle before the screen is built, as the map's
        // fight command does. The listener records whether the battle closed, which toTheMap
        // checks.
        FightScreen.battle = new BattleData(heroIds, monsterIds, 0, listener);
        fight = new FightScreen(parent);
        GameCanvas.currentScreen = new Loader(fight);
        // Three frames let the Loader hand over to the fight; assertSame fails if it takes longer.
        Emulator.frames(3);
        assertSame(fight, GameCanvas.currentScreen);
        until(20);
    }

    /**
     * Reads a private field of the current fight by name; int fields come back boxed as Integer.
     */
    private Object get(String name) throws Exception {
        Field f = FightScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(fight);
    }

    private int state() throws Exception {
        return ((Integer) get("battleState")).intValue();
    }

    private Fighter hero(int i) throws Exception {
        return ((Fighter[]) get("heroes"))[i];
    }

    private Fighter monster(int i) throws Exception {
        return ((Fighter[]) get("monsters"))[i];
    }

    /** Runs frames until the battle is in the state. */
    private void until(int state) throws Exception {
        // Capped at 500 frames, so a battle that never reaches the state fails the assert instead
        // of hanging.
        for (int i = 0; i < 500 && state() != state; i++) {
            Emulator.frame();
        }
        assertEquals(state, state());
    }

    private void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            Emulator.press(keys[i]);
        }
    }

    /** Presses the keys, then plays until a hero's command menu is up again. */
    private void act(int... keys) throws Exception {
        press(keys);
        // The extra frame lets the chosen action start; without it, until could find the state
        // still at 20 and return before anything happened.
        Emulator.frame();
        until(20);
    }

    @Test
    public void encounterOpensTheBattle() throws Exception {
        start(new int[] {0, 1}, new int[] {2});
        assertEquals("林风", hero(0).name);
        assertEquals("苏雪", hero(1).name);
        assertEquals("山贼头目", monster(0).name);
        assertEquals(400, monster(0).hp);
        assertSame(hero(0), get("actor"));
        assertTrue(FightScreen.commandMenu.phase >= 0);
    }

    @Test
    public void attackHitsMissesAndCrits() throws Exception {
        start(new int[] {0, 1, 2}, new int[] {2});
        // hit: attack 40 - defense 12 + variance -5
        monster(0).dodge = 0;
        hero(0).critRate = 0;
        act(FIRE);
        assertEquals(400 - 23, monster(0).hp);
        // miss: dodge 100 leaves no chance to hit
        monster(0).dodge = 100;
        // The next act belongs to the next hero, and dodge 100 makes it miss, so hp stays at 377.
        act(FIRE);
        assertEquals(377, monster(0).hp);
        // critical: 28 * (100 + 100)% - 12 - 5
        monster(0).dodge = 0;
        // Hero 2 acts third: 28 doubled is 56, and less 12 and 5 that is 39, so hp goes from 377
        // to 338.
        hero(2).critRate = 100;
        hero(2).critDamage = 100;
        act(FIRE);
        assertEquals(377 - 39, monster(0).hp);
    }

    @Test
    public void skillsOfEachTargetModeWithTheManaCheck() throws Exception {
        // Skill 5 goes into hero 0's list so it can be chosen on that hero's second turn in this
        // test.
        GameState.playerStates[0].skills.add(new Integer(5));
        start(new int[] {0, 1, 2}, new int[] {0, 1});
        // one enemy (skill 0, two monsters: the target is confirmed): 80% of 40 + 20 - 3 * 7 / 5
        act(LEFT, FIRE, FIRE, FIRE);
        assertEquals(90 - 44, monster(1).hp);
        assertEquals(80 - 10, hero(0).mp);
        assertEquals(1, GameData.skillTable[0].level);
        // self (skill 4): 80% of 50
        hero(1).hp = 50;
        act(LEFT, FIRE, DOWN, FIRE);
        assertEquals(90, hero(1).hp);
        assertEquals(80 - 8, hero(1).mp);
        // all allies (skill 3, the character-menu skills 6 and 7 are not listed): 80% of 60
        hero(2).hp = 50;
        press(LEFT, FIRE);
        // With skills 6 and 7 filtered out, hero 2's list has a single row, so the next FIRE casts
        // skill 3.
        assertEquals(1, ((ScrollMenu) get("itemMenu")).size());
        act(FIRE);
        assertEquals(98, hero(2).hp);
        assertEquals(140 - 25, hero(2).mp);
        // all enemies (skill 5): 80% of 40 + 30 - defense * 7 / 5 on each
        act(LEFT, FIRE, DOWN, FIRE);
        assertEquals(120 - 50, monster(0).hp);
        assertEquals(0, monster(1).hp);
        // too little mana: the notice, then back to the list
        hero(1).mp = 5;
        // It is hero 1's turn again with 5 mp, which is too little for the first skill. State 18
        // shows the notice, state 3 returns to the list, and no mana is taken.
        press(LEFT, FIRE, FIRE);
        assertEquals(18, state());
        until(3);
        assertEquals(5, hero(1).mp);
        // one ally (skill 2) on the preselected hero 2: 80% of 80
        hero(1).mp = 50;
        hero(2).hp = 50;
        // From the list, FIRE picks skill 2 and FIRE confirms the preselected hero 2: 50 + 64 =
        // 114, for 12 mp.
        act(FIRE, FIRE);
        assertEquals(50 + 64, hero(2).hp);
        assertEquals(50 - 12, hero(1).mp);
    }

    @Test
    public void itemsHealOneHealAllDamageAndRevive() throws Exception {
        start(new int[] {0, 1, 2}, new int[] {2});
        // rows: 0 金创药, 1 清心散, 2 九花玉露, 3 霹雳弹, 4 火雷珠, 5 还魂丹
        hero(2).hp = 30;
        // DOWN moves to the item command, FIRE opens the list, FIRE picks row 0 and FIRE confirms
        // hero 2. That heals 100 and takes the count of item 0 from 5 to 4.
        act(DOWN, FIRE, FIRE, FIRE);
        assertEquals(130, hero(2).hp);
        assertEquals(4, GameState.itemCounts[0]);
        for (int i = 0; i < 3; i++) {
            hero(i).hp = 10;
        }
        // List rows and item ids differ: using row 2 spends itemCounts[5], row 3 spends [6], row 4
        // spends [7] and row 5 spends [25].
        act(DOWN, FIRE, DOWN, DOWN, FIRE);
        assertEquals(210, hero(0).hp);
        assertEquals(160, hero(1).hp);
        assertEquals(140, hero(2).hp);
        assertEquals(1, GameState.itemCounts[5]);
        act(DOWN, FIRE, DOWN, DOWN, DOWN, FIRE);
        assertEquals(400 - 150, monster(0).hp);
        assertEquals(2, GameState.itemCounts[6]);
        // Row 5 brings a hero at 0 hp back with 80 hp and 40 mp and uses up the last one.
        hero(1).hp = 0;
        act(DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(80, hero(1).hp);
        assertEquals(40, hero(1).mp);
        assertEquals(0, GameState.itemCounts[25]);
        // damage all (火雷珠) as the killing blow still ends the action: the battle is won
        monster(0).hp = 50;
        // Monster hp 50 makes row 4's damage to all enemies the killing blow. press is used
        // instead of act because the command menu never comes back, and until(17) waits for the
        // state the won battle reaches.
        press(DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE);
        until(17);
        assertEquals(0, GameState.itemCounts[7]);
    }

    @Test
    public void equipmentChangeEndsTheTurn() throws Exception {
        start(new int[] {0}, new int[] {0});
        hero(0).hp = 50;
        // The item-1 weapon goes into slot 0, and the stock counts swap: equipCounts[0] goes to 1
        // and [1] to 0. Attack becomes 30 + 25, and BACK leaves the equipment page.
        act(RIGHT, FIRE, FIRE, FIRE, BACK);
        assertEquals(1, GameState.playerStates[0].equipIds[0]);
        assertEquals(1, GameState.equipCounts[0]);
        assertEquals(0, GameState.equipCounts[1]);
        assertEquals(30 + 25, hero(0).attack);
        // the monster has had its turn, and the change did not heal
        assertTrue(hero(0).hp < 50);
    }

    @Test
    public void shopCommandOpensTheShopWithItsStock() throws Exception {
        start(new int[] {0}, new int[] {0});
        // UP moves to the shop command; three frames let the shop screen take over.
        press(UP, FIRE);
        Emulator.frames(3);
        assertTrue(GameCanvas.currentScreen instanceof ShopCanvas);
        int[] ids = {0, 3, 4, 5, 6, 7, 10, 11, 12, 25};
        // Ten stock rows, each of kind 0 at its item's table price, sold back at 25 percent.
        assertArrayEquals(ids, ShopCanvas.stockTable.indices);
        assertEquals(25, ShopCanvas.stockTable.percent);
        for (int i = 0; i < ids.length; i++) {
            assertEquals(0, ShopCanvas.stockTable.kinds[i]);
            assertEquals(GameData.itemTable[ids[i]].price, ShopCanvas.stockTable.prices[i]);
        }
        // BACK returns straight to this fight with the command menu still waiting in state 20, so
        // no turn is spent.
        press(BACK);
        assertSame(fight, GameCanvas.currentScreen);
        assertTrue(FightScreen.commandMenu.waiting);
        assertEquals(20, state());
    }

    @Test
    public void goldSkillNeedsTenThousandGold() throws Exception {
        start(new int[] {0}, new int[] {0, 1});
        // With 1000 gold the gold skill reaches state 24 and falls back to the menu, spending
        // nothing and doing no damage.
        press(UP, UP, FIRE, FIRE);
        assertEquals(24, state());
        until(20);
        assertEquals(1000, GameState.gold);
        assertEquals(120, monster(0).hp);
        // With 15000 gold the skill takes 10000 and removes 10000 hp from each monster, which ends
        // the battle at state 17.
        GameState.gold = 15000;
        press(FIRE, FIRE);
        until(17);
        assertEquals(5000, GameState.gold);
        assertEquals(120 - 10000, monster(0).hp);
        assertEquals(90 - 10000, monster(1).hp);
    }

    @Test
    public void enemyTurnsWithAndWithoutSkills() throws Exception {
        start(new int[] {0}, new int[] {0});
        // Dodge 100 makes hero 0's attack miss, so only the monster's turn changes any hp.
        monster(0).dodge = 100;
        // skill 8 (mp 5): 80% of 25 + 10 - 18 * 7 / 5
        act(FIRE);
        assertEquals(220 - 8, hero(0).hp);
        assertEquals(20 - 5, monster(0).mp);
        // skillFlags 0 leaves the monster only its attack. 25 * 150% is 37 after truncation, less
        // 18 and 5 that is 14, and mp stays at 15.
        monster(0).skillFlags = 0;
        // a critical attack: 25 * 150% - 18 - 5
        act(FIRE);
        assertEquals(212 - 14, hero(0).hp);
        assertEquals(15, monster(0).mp);
    }

    /** Presses FIRE until the battle hands back to the map, keeping every reward line shown. */
    private String toTheMap() throws Exception {
        StringBuffer shown = new StringBuffer();
        // At most 40 rounds. Two frames let each line appear before its text is read, then FIRE
        // moves to the next one.
        for (int i = 0; i < 40 && GameCanvas.currentScreen == fight; i++) {
            Emulator.frames(2);
            shown.append(get("messageText")).append(';');
            press(FIRE);
        }
        assertSame(parent, GameCanvas.currentScreen);
        assertTrue(listener.closed);
        assertNull(FightScreen.battle);
        return shown.toString();
    }

    @Test
    public void victoryGivesExperienceGoldDropsLevelsAndSkills() throws Exception {
        // Starting at exp 1000, the win adds 600 to reach level 4. Skill 0 at level 14 gets its
        // 15th use in this fight.
        GameState.playerStates[0].exp = 1000;
        GameData.skillTable[0].level = 14;
        start(new int[] {0}, new int[] {2});
        monster(0).hp = 1;
        // LEFT, FIRE, FIRE casts hero 0's first skill on the only monster, whose 1 hp makes it the
        // killing blow.
        press(LEFT, FIRE, FIRE);
        until(17);
        String shown = toTheMap();
        assertEquals(0, GameState.battleResult);
        PlayerState hero = GameState.playerStates[0];
        assertEquals(1000 + 600, hero.exp);
        assertEquals(4, hero.level);
        // learned at levels 2 and 4, both shown; skill 0 became skill 1 after its 15th use
        assertTrue(shown, shown.indexOf("调息") >= 0 && shown.indexOf("烈焰风暴") >= 0);
        assertEquals(1, ((Integer) hero.skills.get(0)).intValue());
        assertEquals(3, hero.skills.size());
        assertEquals(1000 + 150, GameState.gold);
        assertEquals(3, GameState.itemCounts[5]);
        assertEquals(2, GameState.itemCounts[25]);
        assertEquals(2, GameState.equipCounts[3]);
        assertEquals(1, GameState.equipCounts[5]);
    }

    @Test
    public void aSkillUpgradeGoesToTheHeroWhoUsedIt() throws Exception {
        // Hero 0 is made inactive, so hero 1 fights alone. Skill 0 is added as hero 1's third
        // skill, which DOWN, DOWN selects. Only hero 1's entry at index 2 should become skill 1.
        GameState.heroActive[0] = false;
        GameState.playerStates[1].skills.add(new Integer(0));
        GameData.skillTable[0].level = 14;
        start(new int[] {1}, new int[] {2});
        monster(0).hp = 1;
        press(LEFT, FIRE, DOWN, DOWN, FIRE);
        until(17);
        toTheMap();
        assertEquals(1, ((Integer) GameState.playerStates[1].skills.get(2)).intValue());
        assertEquals(0, ((Integer) GameState.playerStates[0].skills.get(0)).intValue());
    }

    @Test
    public void defeatReturnsToTheMap() throws Exception {
        start(new int[] {0}, new int[] {0});
        // With 1 hp and a dodge of 100, the hero misses and the monster's reply ends the hero, so
        // until waits for state 21.
        hero(0).hp = 1;
        monster(0).dodge = 100;
        press(FIRE);
        until(21);
        toTheMap();
        assertEquals(1, GameState.battleResult);
        assertEquals(1, GameState.playerStates[0].stats[0]);
    }

    @Test
    public void damageIsAtLeastOne() throws Exception {
        GameState.playerStates[1].skills.add(new Integer(0));
        start(new int[] {0, 1}, new int[] {2});
        // Attack 5 against defense 12 would be negative; the damage is still 1, so hp goes from
        // 400 to 399.
        hero(0).attack = 5;
        hero(0).critRate = 0;
        act(FIRE);
        assertEquals(399, monster(0).hp);
        // A skill with attack 0 against defense 50 also does 1, so hp goes from 399 to 398.
        hero(1).attack = 0;
        monster(0).defense = 50;
        act(LEFT, FIRE, DOWN, DOWN, FIRE);
        assertEquals(398, monster(0).hp);
    }

    @Test
    public void failedDropRollGivesNothingAndMaxLevelStays() throws Exception {
        // At level 20 with 10000 gold, the gold skill spends all of it. Roll 99 makes random(min,
        // max) give min + 99 % (max - min + 1), and no drop follows. The gold of 30 is what the
        // win pays after the spend, and the level stays 20.
        GameState.playerStates[0].level = 20;
        GameState.gold = 10000;
        roll = 99;
        start(new int[] {0}, new int[] {0});
        press(UP, UP, FIRE, FIRE);
        until(17);
        toTheMap();
        assertEquals(20, GameState.playerStates[0].level);
        assertEquals(200, GameState.playerStates[0].exp);
        assertEquals(30, GameState.gold);
        assertEquals(5, GameState.itemCounts[0]);
        assertEquals(0, GameState.equipCounts[2]);
    }
}
