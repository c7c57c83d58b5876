package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A unit in a fight: its place, stats, popup queues and the animators used during a fight.
 */
public final class Fighter {
   boolean defeated;
   public boolean acted;
   int id;
   byte side;
   int spriteX;
   int spriteY;
   Sprite spriteAnim;
   Sprite deathSprite;
   private Image[] dieFrames;
   String name;
   int[] actionIds;
   int hp;
   int mp;
   int attack;
   int defense;
   int dodge;
   int critRate;
   int critDamage;
   public int lastDamage;
   public ItemQueue healPopups = new ItemQueue();
   public ItemQueue damagePopups = new ItemQueue();
   public ItemQueue comboPopups = new ItemQueue();
   public ItemQueue effects = new ItemQueue();
   public int comboCount;
   public byte skillFlags;

   Fighter() {
   }

   /**
    * Needs at least ten entries: 0 and 1 are hp and mp, 5 to 9 attack, defense, dodge, critical
    * rate and critical damage. spriteX and spriteY must be set first, for the death animator.
    */
   final void setLayout(int[] layout) {
      this.hp = layout[0];
      this.mp = layout[1];
      this.attack = layout[5];
      this.defense = layout[6];
      this.dodge = layout[7];
      this.critRate = layout[8];
      this.critDamage = layout[9];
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
      // actionIds needs an entry at deathAction.
      this.spriteAnim.setAnimation(this.actionIds[FightScreen.deathAction]);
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
