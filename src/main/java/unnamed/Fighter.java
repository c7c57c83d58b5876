package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A unit in a fight: its place, stats, popup queues and the animators used during a fight.
 */
public final class Fighter {
   boolean visible;
   public boolean acted;
   int speed;
   byte state;
   int spriteX;
   int spriteY;
   Sprite spriteAnim;
   Sprite deathSprite;
   private Image[] dieFrames;
   String name;
   int[] posInfo;
   int hp;
   int mp;
   int actionCounter;
   int defense;
   int dodge;
   int hitRate;
   int critBonus;
   public int kind;
   public ItemQueue speedSprite = new ItemQueue();
   public ItemQueue walkFrames = new ItemQueue();
   public ItemQueue hurtFrames = new ItemQueue();
   public ItemQueue effects = new ItemQueue();
   public int comboCount;
   public byte direction;

   Fighter() {
   }

   /**
    * Needs at least ten entries: 0 and 1 are hp and mp, 5 to 9 attack, defense, dodge, critical
    * rate and critical damage. spriteX and spriteY must be set first, for the death animator.
    */
   final void setLayout(int[] layout) {
      this.hp = layout[0];
      this.mp = layout[1];
      this.actionCounter = layout[5];
      this.defense = layout[6];
      this.dodge = layout[7];
      this.hitRate = layout[8];
      this.critBonus = layout[9];
      this.dieFrames = new Image[2];

      for(int i = 0; i < this.dieFrames.length; ++i) {
         this.dieFrames[i] = ImageUtil.loadImage(new StringBuffer().append("/fight/die").append(i).append(".png").toString());
      }

      this.deathSprite = new Sprite("/fight/die.anu", this.dieFrames);
      this.deathSprite.animator.setLoopLimit(-1);
      this.deathSprite.moveTo(this.spriteX, this.spriteY);
   }

   final void playMove() {
      this.spriteAnim.setAnimation(1);
      this.spriteAnim.animator.setLoopLimit(-1);
   }

   final void playWalk() {
      this.spriteAnim.setAnimation(2);
      this.spriteAnim.animator.setLoopLimit(-1);
   }

   final void playHurt() {
      this.spriteAnim.setAnimation(2);
      this.spriteAnim.animator.setLoopLimit(-1);
   }

   final void playAttack() {
      this.spriteAnim.setAnimation(0);
      this.spriteAnim.moveTo(this.spriteX, this.spriteY);
      this.spriteAnim.animator.setLoopLimit(0);
   }

   final void playCast() {
      this.spriteAnim.setAnimation(3);
      this.spriteAnim.animator.setLoopLimit(-1);
   }

   final void playAction() {
      // posInfo needs an entry for every value fightDifficulty can take.
      this.spriteAnim.setAnimation(this.posInfo[FightScreen.fightDifficulty]);
      this.spriteAnim.animator.setLoopLimit(-1);
   }

   final void update() {
      // Once animation 3 has ended, animation 0 is selected before the next advance.
      if(this.spriteAnim.finished && this.spriteAnim.animation == 3) {
         this.spriteAnim.setAnimation(0);
      }

      this.spriteAnim.animator.advance();
   }
}
