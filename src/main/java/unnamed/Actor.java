package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A thing on the map: its place (x, y is the centre in world pixels, tileX, tileY the tile under
 * it), its facing and its sprite. frames holds the commands its behaviour runs when the player
 * meets it (kind 0 on FIRE while facing it, 1 when walked into, 2 when stepped on); one entry (the
 * end) means it does not react. A hidden actor is not drawn and does not stop the player. A
 * pushable one moves one tile, once, when it reacts; snapX, snapY is the point it slides to (-1
 * when none).
 */
public abstract class Actor {
    public boolean ready;
    public boolean initialized;
    public int stepSize = 4;
    public int diagonal;
    public int x;
    public int y;
    public int tileX;
    public int tileY;
    public int dir;
    public int animDir;
    public int moving;
    public boolean resetFrame;
    public Sprite sprite;
    public TextBubble dialog;
    public Actor controller;
    public ActorStatus status = new ActorStatus();
    public int kind;
    public boolean hidden;
    public int[] frames = {0};
    public Script behavior;
    public boolean canPush;
    public boolean pushed;
    public int snapX = -1;
    public int snapY = -1;

    public abstract void update();

    public abstract void render(Graphics graphics);

    /**
     * Places the actor at the centre of tile (col, row).
     */
    public void setPosition(int col, int row) {
        this.tileX = col;
        this.tileY = row;
        this.x = col * TileSize.width + TileSize.width / 2;
        this.y = row * TileSize.height + TileSize.height / 2;
    }

    public final boolean inBounds(int col, int row) {
        TileMap map = (TileMap)GameView.currentScene;
        return col >= 0 && row >= 0 && row < map.collision.length && col < map.collision[row].length;
    }

    /**
     * True while the actor slides to its snap point.
     */
    public final boolean isBlocked() {
        return !this.canSnap();
    }

    public final boolean canSnap() {
        return this.snapX < 0 && this.snapY < 0;
    }

    /**
     * Puts the sprite at the actor's place on the screen.
     */
    public final void syncSprite() {
        this.sprite.moveTo(GameState.scrollX + this.x - GameState.camera.originX, GameState.scrollY + this.y - GameState.camera.originY);
    }

    /**
     * Moves one tile the way the player faces, when that tile is free of walls and actors.
     */
    public final void push() {
        int col = this.tileX + (GameState.hero.dir == 3 ? 1 : GameState.hero.dir == 1 ? -1 : 0);
        int row = this.tileY + (GameState.hero.dir == 0 ? 1 : GameState.hero.dir == 2 ? -1 : 0);
        if (!this.inBounds(col, row) || ((TileMap)GameView.currentScene).collision[row][col] != 0
                || ((TileMap)GameView.currentScene).actorAt(col, row) != null) {
            return;
        }
        this.snapX = col * TileSize.width + TileSize.width / 2;
        this.snapY = row * TileSize.height + TileSize.height / 2;
        this.tileX = col;
        this.tileY = row;
        this.pushed = true;
    }

    /**
     * One step toward the snap point; the point is dropped once reached.
     */
    public final void slide() {
        if (this.snapX >= 0) {
            this.x = this.x < this.snapX ? Math.min(this.x + this.stepSize, this.snapX) : Math.max(this.x - this.stepSize, this.snapX);
            if (this.x == this.snapX) {
                this.snapX = -1;
            }
        }
        if (this.snapY >= 0) {
            this.y = this.y < this.snapY ? Math.min(this.y + this.stepSize, this.snapY) : Math.max(this.y - this.stepSize, this.snapY);
            if (this.y == this.snapY) {
                this.snapY = -1;
            }
        }
    }
}
