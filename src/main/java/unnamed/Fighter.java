package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A fighter's spawn point, hit box, frame queues and the animators used during a fight.
 */
public final class Fighter {
   boolean visible;
   public boolean flipped;
   int speed;
   byte state;
   int spawnX;
   int spawnY;
   Sprite animator;
   Sprite dieAnimator;
   private Image[] dieFrames;
   String name;
   int[] actionIds;
   int originX;
   int originY;
   int hitLeft;
   int hitTop;
   int hitRight;
   int hitBottom;
   int hitDepth;
   public int kind;
   public ItemQueue standFrames = new ItemQueue();
   public ItemQueue walkFrames = new ItemQueue();
   public ItemQueue hurtFrames = new ItemQueue();
   public ItemQueue castFrames = new ItemQueue();
   public int level;
   public byte direction;

   Fighter() {
   }

   /**
    * Needs at least ten entries: 0 and 1 are the origin and 5 to 9 the hit box. spawnX and spawnY
    * must be set first, since the death animator is placed there.
    */
   final void setLayout(int[] layout) {
      this.originX = layout[0];
      this.originY = layout[1];
      this.hitLeft = layout[5];
      this.hitTop = layout[6];
      this.hitRight = layout[7];
      this.hitBottom = layout[8];
      this.hitDepth = layout[9];
      this.dieFrames = new Image[2];

      for(int i = 0; i < this.dieFrames.length; ++i) {
         this.dieFrames[i] = ImageUtil.loadImage(new StringBuffer().append("/fight/die").append(i).append(".png").toString());
      }

      this.dieAnimator = new Sprite("/fight/die.anu", this.dieFrames);
      this.dieAnimator.animator.setLoopLimit(-1);
      this.dieAnimator.setPosition(this.spawnX, this.spawnY);
   }

   final void playStand() {
      this.animator.setAnimation(1);
      this.animator.animator.setLoopLimit(-1);
   }

   final void playWalk() {
      this.animator.setAnimation(2);
      this.animator.animator.setLoopLimit(-1);
   }

   final void playHurt() {
      this.animator.setAnimation(2);
      this.animator.animator.setLoopLimit(-1);
   }

   final void playAttack() {
      this.animator.setAnimation(0);
      this.animator.setPosition(this.spawnX, this.spawnY);
      this.animator.animator.setLoopLimit(0);
   }

   final void playCast() {
      this.animator.setAnimation(3);
      this.animator.animator.setLoopLimit(-1);
   }

   final void playAction() {
      // actionIds needs an entry for every value fightDifficulty can take.
      this.animator.setAnimation(this.actionIds[FightScreen.fightDifficulty]);
      this.animator.animator.setLoopLimit(-1);
   }

   final void updateAnimation() {
      // Once animation 3 has ended, animation 0 is selected before the next advance.
      if(this.animator.ended && this.animator.animation == 3) {
         this.animator.setAnimation(0);
      }

      this.animator.animator.advance();
   }
}
