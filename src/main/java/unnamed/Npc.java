package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An actor of the map other than the player: a person, a door, an encounter or a box. A hidden
 * one has no sprite.
 */
public final class Npc extends Actor {
    public final void update() {
        this.slide();
    }

    public final void render(Graphics graphics) {
        if (!this.hidden && this.sprite != null) {
            this.syncSprite();
            this.sprite.flip = (byte)(this.animDir == 3 ? 1 : 0);
            this.sprite.animator.advance();
            this.sprite.paint(graphics);
        }
    }
}
