/*
 * Moves the player-controlled actor on a tile grid and handles its contact with other actors. Each
 * update turns held keys into at most one straight or diagonal move, with each axis checked
 * against the current scene's collision grid by canMove. It then recomputes the tile and drains
 * the nearby queue, pushing the player out of overlapped actors and starting their behaviors on
 * contact or key press. The queue is replaced by an empty one at the end of every update, so
 * queued actors count for one update only. init must run first to set step sizes, position and
 * sprite.
 */
package unnamed;

import cn.com.garrevel.GameCanvas;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor {
    /**
     * update polls exactly as many entries as this queue held when its actor checks began.
     */
    public ItemQueue nearby = new ItemQueue();
    
    public final void init() {
        this.ready = true;
        this.stepSize = GameData.map.size;
        // The diagonal per-axis step is the integer root of half of stepSize squared. It is raised
        // by one unless that root, squared and doubled, gives stepSize squared exactly.
        this.diagonal = ImageUtil.sqrt(this.stepSize * this.stepSize >> 1);
        if (this.diagonal * this.diagonal << 1 != this.stepSize * this.stepSize) {
            ++this.diagonal;
        }
        
        int heroIndex = 0;
        super.setPosition(GameState.startX, GameState.startY);
        this.dir = GameState.dir;
        this.animDir = GameState.facing;
        if (this.sprite == null) {
            int index;
            // Takes the first active hero's sprite; if none is active, index 0 is used.
            for (index = 0; index < GameState.heroActive.length; ++index) {
                if (GameState.heroActive[index]) {
                    heroIndex = index;
                    break;
                }
            }
            
            if (GameState.playerStates[heroIndex].spriteId >= 0) {
                this.sprite = new Sprite(GameData.spriteData[GameState.playerStates[heroIndex].spriteId]);
                // Only a left or right heading replaces the saved facing; an up or down start
                // heading keeps GameState.facing.
                if (this.dir == 1 || this.dir == 3) {
                    this.animDir = this.dir;
                }
                
                // The index is moving shifted left once, ORed with animDir, so with moving 0 it
                // equals animDir.
                this.sprite.setAnimation(this.moving << 1 | this.animDir);
                this.sprite.moveTo(this.x, this.y);
            }
        } else {
            this.sprite.moveTo(this.x, this.y);
        }
        
        this.initialized = true;
    }
    
    public final void render(Graphics graphics) {
        if (this.ready && this.sprite != null) {
            // resetFrame is set when turning between left and right; it forces animation 0 for one
            // render, after which the animation index follows moving.
            if (this.resetFrame) {
                this.sprite.setAnimation(0);
                this.resetFrame = false;
            } else {
                this.sprite.setAnimation(this.moving);
            }
            
            // World coordinates become screen coordinates by adding the scroll offset and
            // subtracting the camera origin.
            this.sprite.moveTo(GameState.scrollX + this.x - GameState.camera.originX, GameState.scrollY + this.y - GameState.camera.originY);
            // Facing right (animDir 3) draws the sprite flipped; every other facing draws it
            // unflipped.
            if (this.animDir == 3) {
                this.sprite.flip = 1;
            } else {
                this.sprite.flip = 0;
            }
            
            this.sprite.animator.advance();
            this.syncSprite();
            this.sprite.paint(graphics);
        }
        
        // The dialog pointer is drawn even when the hero is not ready or has no sprite.
        if (this.dialog != null) {
            this.dialog.paintPointer(graphics);
        }
        
    }
    
    // Checks the tile ahead; when an edge clips a blocked tile, nudges the player past the corner
    private boolean canMove(int direction) {
        // Direction codes are 0 down, 1 left, 2 up and 3 right; col and row name the tile one step
        // ahead.
        int col = this.tileX + (direction == 3 ? 1 : direction == 1 ? -1 : 0);
        int row = this.tileY + (direction == 0 ? 1 : direction == 2 ? -1 : 0);
        // A false moveAllowed blocks every direction before any tile is looked at.
        if (!GameState.moveAllowed) {
            return false;
        } else if (!this.inBounds(col, row)) {
            return false;
        } else {
            TileMap map;
            if ((map = (TileMap)GameView.currentScene).collision[row][col] != 0) {
                return false;
            } else {
                if (direction == 0 || direction == 2) {
                    // Vertical moves also check the tiles under the player's left and right edges
                    // in the target row. With 16-pixel tiles and x 20, the left edge lands in
                    // column 0; if that tile is blocked, x becomes 24, the centre of column 1, and
                    // the move still goes ahead.
                    int edge = (this.x - TileSize.width / 2) / TileSize.width;
                    if (this.inBounds(edge, row) && map.collision[row][edge] != 0) {
                        this.x = (edge + 1) * TileSize.width + TileSize.width / 2;
                        return true;
                    }
                    
                    // The right edge works the same way: with x 28 it falls in column 2, and if
                    // that tile is blocked, x becomes 24, centred in column 1.
                    col = (this.x + TileSize.width / 2) / TileSize.width;
                    if (this.inBounds(col, row) && map.collision[row][col] != 0) {
                        this.x = col * TileSize.width - TileSize.width / 2;
                        return true;
                    }
                }
                
                if (direction == 1 || direction == 3) {
                    // Horizontal moves do the same with the tiles under the top and bottom edges
                    // in the target column.
                    int edge = (this.y - TileSize.height / 2) / TileSize.height;
                    if (this.inBounds(col, edge) && map.collision[edge][col] != 0) {
                        this.y = (edge + 1) * TileSize.height + TileSize.height / 2;
                        return true;
                    }
                    
                    edge = (this.y + TileSize.height / 2) / TileSize.height;
                    if (this.inBounds(col, edge) && map.collision[edge][col] != 0) {
                        this.y = edge * TileSize.height - TileSize.height / 2;
                        return true;
                    }
                }
                
                // Getting here means the tile ahead is open and no edge tile needed a nudge.
                return true;
            }
        }
    }
    
    public final void setPosition(int x, int y) {
        super.setPosition(x, y);
    }
    
    /**
     * Pulls x toward the centre of its current column by at most stepSize without passing it. With
     * 16-pixel tiles, tileX 2 and stepSize 4, x 37 goes to 40, not 41.
     */
    private void alignX() {
        int center;
        if ((center = this.tileX * TileSize.width + (TileSize.width >> 1)) > this.x) {
            this.x = this.x + this.stepSize < center ? this.x + this.stepSize : center;
        }
        
        if (center < this.x) {
            this.x = this.x - this.stepSize > center ? this.x - this.stepSize : center;
        }
        
    }
    
    /**
     * Same as alignX on the vertical axis, toward the centre of the current row.
     */
    private void alignY() {
        int center;
        if ((center = this.tileY * TileSize.height + (TileSize.height >> 1)) > this.y) {
            this.y = this.y + this.stepSize < center ? this.y + this.stepSize : center;
        }
        
        if (center < this.y) {
            this.y = this.y - this.stepSize > center ? this.y - this.stepSize : center;
        }
        
    }
    
    /**
     * When the way down is blocked, y is eased toward the row centre instead, so the player
     * settles there; moving is set to 1 either way.
     */
    private void moveDown(int step) {
        this.dir = 0;
        if (this.canMove(0)) {
            this.y += step;
        } else {
            this.alignY();
        }
        
        this.moving = 1;
    }
    
    /**
     * setDirLeft also updates the facing and may flag a frame reset, which plain dir assignment in
     * moveDown and moveUp does not.
     */
    private void moveLeft(int step) {
        this.setDirLeft();
        if (this.canMove(1)) {
            this.x -= step;
        } else {
            this.alignX();
        }
        
        this.moving = 1;
    }
    
    private void moveUp(int step) {
        this.dir = 2;
        if (this.canMove(2)) {
            this.y -= step;
        } else {
            this.alignY();
        }
        
        this.moving = 1;
    }
    
    private void moveRight(int step) {
        this.setDirRight();
        if (this.canMove(3)) {
            this.x += step;
        } else {
            this.alignX();
        }
        
        this.moving = 1;
    }
    
    /**
     * Input is read only while enabled, not blocked and not paused, and while the actor's
     * controller is not itself; the resets at the end run regardless.
     */
    public final void update() {
        if (GameState.inputEnabled && !this.isBlocked() && !GameState.paused && this.controller != this) {
            // Only the first matching branch below runs each update. Masks 2, 8, 128 and 512 each
            // give a diagonal on their own. Otherwise pairs of the masks used for up (1028), down
            // (2304), left (4112) and right (8256) make a diagonal, and a single one makes a
            // straight move of stepSize.
            this.moving = 0;
            if (KeyInput.held(2)) {
                // Each diagonal moves both axes by the diagonal step, with each axis checked for
                // walls on its own. dir is then overwritten with 4 up-left, 5 up-right, 6
                // down-left or 7 down-right, while animDir keeps the left or right facing set by
                // the move.
                this.moveUp(this.diagonal);
                this.moveLeft(this.diagonal);
                this.dir = 4;
            } else if (KeyInput.held(8)) {
                this.moveUp(this.diagonal);
                this.moveRight(this.diagonal);
                this.dir = 5;
            } else if (KeyInput.held(128)) {
                this.moveDown(this.diagonal);
                this.moveLeft(this.diagonal);
                this.dir = 6;
            } else if (KeyInput.held(512)) {
                this.moveDown(this.diagonal);
                this.moveRight(this.diagonal);
                this.dir = 7;
            } else if (KeyInput.held(4112) && KeyInput.held(1028)) {
                this.moveUp(this.diagonal);
                this.moveLeft(this.diagonal);
                this.dir = 4;
            } else if (KeyInput.held(8256) && KeyInput.held(1028)) {
                this.moveUp(this.diagonal);
                this.moveRight(this.diagonal);
                this.dir = 5;
            } else if (KeyInput.held(4112) && KeyInput.held(2304)) {
                this.moveDown(this.diagonal);
                this.moveLeft(this.diagonal);
                this.dir = 6;
            } else if (KeyInput.held(8256) && KeyInput.held(2304)) {
                this.moveDown(this.diagonal);
                this.moveRight(this.diagonal);
                this.dir = 7;
            } else if (KeyInput.held(2304)) {
                this.moveDown(this.stepSize);
            } else if (KeyInput.held(1028)) {
                this.moveUp(this.stepSize);
            } else if (KeyInput.held(4112)) {
                this.moveLeft(this.stepSize);
            } else if (KeyInput.held(8256)) {
                this.moveRight(this.stepSize);
            }
            
            // Tile coordinates are recomputed from the new pixel position before the actor checks
            // use them.
            this.tileX = this.x / TileSize.width;
            this.tileY = this.y / TileSize.height;
            // The count is read before polling, so the loop drains just the entries queued before
            // this point.
            int count = this.nearby.size();
            
            for (int i = 0; i < count; ++i) {
                Actor other = (Actor)this.nearby.poll();
                int halfWidth = TileSize.width / 2;
                int halfHeight = TileSize.height / 2;
                int left = this.x - halfWidth;
                int top = this.y - halfHeight;
                int right = this.x + halfWidth;
                int bottom = this.y + halfHeight;
                int otherLeft = other.x - halfWidth;
                int otherTop = other.y - halfHeight;
                int otherRight = other.x + halfWidth;
                int otherBottom = other.y + halfHeight;
                // Both boxes are one tile in size and centred on their actors; strict comparisons
                // mean edges that only touch do not count.
                if (left < otherRight && top < otherBottom && right > otherLeft && bottom > otherTop) {
                    if (!other.hidden && !this.status.dead) {
                        // Push the player back out of the overlapped actor along the movement direction
                        if (this.dir == 2) {
                            if ((this.y - 1 - other.y) * (this.y - 1 - other.y) - (this.y - other.y) * (this.y - other.y) < 0) {
                                this.y = other.y + TileSize.height;
                                GameState.moveAllowed = false;
                            }
                        } else if (this.dir == 0) {
                            if ((this.y + 1 - other.y) * (this.y + 1 - other.y) - (this.y - other.y) * (this.y - other.y) < 0) {
                                this.y = other.y - TileSize.height;
                                GameState.moveAllowed = false;
                            }
                        } else if (this.dir == 1) {
                            if ((this.x - 1 - other.x) * (this.x - 1 - other.x) - (this.x - other.x) * (this.x - other.x) < 0) {
                                this.x = other.x + TileSize.width;
                                GameState.moveAllowed = false;
                            }
                        } else if (this.dir == 3) {
                            if ((this.x + 1 - other.x) * (this.x + 1 - other.x) - (this.x - other.x) * (this.x - other.x) < 0) {
                                this.x = other.x - TileSize.width;
                                GameState.moveAllowed = false;
                            }
                        } else if (this.dir == 6) {
                            if ((this.x - 1 - other.x) * (this.x - 1 - other.x) - (this.x - other.x) * (this.x - other.x) < 0) {
                                this.x = other.x + TileSize.width;
                                GameState.moveAllowed = false;
                            }

                            if ((this.y + 1 - other.y) * (this.y + 1 - other.y) - (this.y - other.y) * (this.y - other.y) < 0) {
                                this.y = other.y - TileSize.height;
                                GameState.moveAllowed = false;
                            }
                        } else if (this.dir == 4) {
                            if ((this.x - 1 - other.x) * (this.x - 1 - other.x) - (this.x - other.x) * (this.x - other.x) < 0) {
                                this.x = other.x + TileSize.width;
                                GameState.moveAllowed = false;
                            }

                            if ((this.y - 1 - other.y) * (this.y - 1 - other.y) - (this.y - other.y) * (this.y - other.y) < 0) {
                                this.y = other.y + TileSize.height;
                                GameState.moveAllowed = false;
                            }
                        } else if (this.dir == 7) {
                            if ((this.x + 1 - other.x) * (this.x + 1 - other.x) - (this.x - other.x) * (this.x - other.x) < 0) {
                                this.x = other.x - TileSize.width;
                                GameState.moveAllowed = false;
                            }

                            if ((this.y + 1 - other.y) * (this.y + 1 - other.y) - (this.y - other.y) * (this.y - other.y) < 0) {
                                this.y = other.y - TileSize.height;
                                GameState.moveAllowed = false;
                            }
                        } else {
                            if ((this.x + 1 - other.x) * (this.x + 1 - other.x) - (this.x - other.x) * (this.x - other.x) < 0) {
                                this.x = other.x - TileSize.width;
                                GameState.moveAllowed = false;
                            }

                            if ((this.y - 1 - other.y) * (this.y - 1 - other.y) - (this.y - other.y) * (this.y - other.y) < 0) {
                                this.y = other.y + TileSize.height;
                                GameState.moveAllowed = false;
                            }
                        }

                        // Only actors with more than one frame can be triggered. Kind 1 needs the
                        // player to face its tile and hold the key for that direction, while kind
                        // 2 fires on any overlap. For diagonal dirs the tile ahead is the player's
                        // own tile.
                        if (other.frames.length > 1) {
                            int targetX = this.dir == 1 ? this.tileX - 1 : this.dir == 3 ? this.tileX + 1 : this.tileX;
                            int targetY = this.dir == 0 ? this.tileY + 1 : this.dir == 2 ? this.tileY - 1 : this.tileY;
                            boolean triggered = false;
                            switch(other.kind) {
                                case 1:
                                    if (targetX == other.tileX && targetY == other.tileY) {
                                        if (this.dir == 0 && KeyInput.held(2304)) {
                                            triggered = true;
                                        }

                                        if (this.dir == 2 && KeyInput.held(1028)) {
                                            triggered = true;
                                        }

                                        if (this.dir == 1 && KeyInput.held(4112)) {
                                            triggered = true;
                                        }

                                        if (this.dir == 3 && KeyInput.held(8256)) {
                                            triggered = true;
                                        }
                                    }
                                    break;
                                case 2:
                                    triggered = true;
                                    break;
                                default:
                                    break;
                            }

                            if (triggered) {
                                // A behavior that is already running is not restarted.
                                if (!other.behavior.isRunning()) {
                                    other.behavior.start(other);
                                }

                                if (other.ready && !other.pushed && other.canPush) {
                                    other.push();
                                }
                            }
                        }
                    } else if (this.tileX == other.tileX && this.tileY == other.tileY && other.frames.length > 1) {
                        boolean triggered = false;
                        switch(other.kind) {
                            case 0:
                                triggered = KeyInput.pressed(49184);
                                break;
                            case 1:
                                triggered = true;
                                break;
                            case 2:
                                triggered = true;
                                break;
                            default:
                                break;
                        }

                        if (triggered && !other.behavior.isRunning()) {
                            other.behavior.start(other);
                        }
                    }
                } else {
                    // Without overlap, only a kind 0 actor on the tile ahead reacts, and only when
                    // KeyInput.pressed(49184) is true rather than on a held key.
                    int targetX = this.dir == 1 ? this.tileX - 1 : this.dir == 3 ? this.tileX + 1 : this.tileX;
                    int targetY = this.dir == 0 ? this.tileY + 1 : this.dir == 2 ? this.tileY - 1 : this.tileY;
                    if (targetX == other.tileX && targetY == other.tileY && other.frames.length > 1) {
                        boolean triggered = false;
                        if (other.kind == 0) {
                            triggered = KeyInput.pressed(49184);
                        }

                        if (triggered) {
                            if (!other.behavior.isRunning()) {
                                other.behavior.start(other);
                            }

                            if (other.ready && !other.pushed && other.canPush) {
                                other.push();
                            }
                        }
                    }
                }
            }

            // Mask 65536 opens the menu; otherwise mask 32768 opens the shop over the current
            // screen, but only when flag 74 is set.
            if (GameState.inputEnabled && KeyInput.pressed(65536)) {
                GameState.menuOpen = true;
            } else if (GameState.inputEnabled && KeyInput.pressed(32768) && GameState.flags[74]) {
                GameCanvas.currentScreen = new ShopScreen(GameCanvas.currentScreen);
            }

            // By operator precedence this reads as (sceneBusy and dialogOpen) or hasEvent or
            // paused; it clears the moving state without undoing this update's move.
            if (GameState.sceneBusy && GameState.dialogOpen || GameState.hasEvent || GameState.paused) {
                this.moving = 0;
            }
        }

        // These resets run even when input was skipped. moveAllowed goes back to true for the next
        // update's canMove calls, and a fresh empty queue drops any actor not yet polled.
        GameState.moveAllowed = true;
        this.nearby = new ItemQueue();
        if (GameState.sceneBusy || GameState.paused) {
            this.moving = 0;
        }
    }
    
    /**
     * Sets a snap target one tile below when canSnap allows; with 16-pixel tiles and y 40 the
     * target is 56. If turn is true, the hero first faces down.
     */
    public final void snapDown(boolean turn) {
        if (turn) {
            this.dir = 0;
        }
        
        if (this.canSnap()) {
            this.snapY = this.y + TileSize.height;
        }
    }
    
    /**
     * Left counterpart of snapDown; turning goes through setDirLeft, so the facing and frame reset
     * follow too.
     */
    public final void snapLeft(boolean turn) {
        if (turn) {
            this.setDirLeft();
        }
        
        if (this.canSnap()) {
            this.snapX = this.x - TileSize.width;
        }
    }
    
    public final void snapUp(boolean turn) {
        if (turn) {
            this.dir = 2;
        }
        
        if (this.canSnap()) {
            this.snapY = this.y - TileSize.height;
        }
    }
    
    public final void snapRight(boolean turn) {
        if (turn) {
            this.setDirRight();
        }
        
        if (this.canSnap()) {
            this.snapX = this.x + TileSize.width;
        }
    }
    
    /**
     * Unlike the test in update, this box test is inclusive. A touching box then counts only if
     * the other's leading edge for its dir lies inside the player's box: the bottom edge for dir
     * 0, the top edge for dir 2, the left edge for dir 1 and the right edge for dir 3. Any other
     * dir returns false.
     */
    public final boolean collidesWith(Actor other) {
        if (other.hidden) {
            return false;
        } else {
            int halfWidth = TileSize.width / 2;
            int halfHeight = TileSize.height / 2;
            int left = this.x - halfWidth;
            int top = this.y - halfHeight;
            int right = this.x + halfWidth;
            int bottom = this.y + halfHeight;
            int otherLeft = other.x - halfWidth;
            int otherTop = other.y - halfHeight;
            int otherRight = other.x + halfWidth;
            int otherBottom = other.y + halfHeight;
            if (left <= otherRight && top <= otherBottom && right >= otherLeft && bottom >= otherTop) {
                if (other.dir == 0) {
                    if (otherLeft >= left && otherLeft < right && otherBottom >= top && otherBottom <= bottom) {
                        return true;
                    }

                    if (otherRight > left && otherRight <= right && otherBottom >= top && otherBottom <= bottom) {
                        return true;
                    }
                }

                if (other.dir == 1) {
                    if (otherLeft >= left && otherLeft <= right && otherTop >= top && otherTop < bottom) {
                        return true;
                    }

                    if (otherLeft >= left && otherLeft <= right && otherBottom > top && otherBottom <= bottom) {
                        return true;
                    }
                }

                if (other.dir == 3) {
                    if (otherRight >= left && otherRight <= right && otherTop >= top && otherTop < bottom) {
                        return true;
                    }

                    if (otherRight >= left && otherRight <= right && otherBottom > top && otherBottom <= bottom) {
                        return true;
                    }
                }

                if (other.dir == 2) {
                    if (otherLeft >= left && otherLeft < right && otherTop >= top && otherTop <= bottom) {
                        return true;
                    }

                    if (otherRight > left && otherRight <= right && otherTop >= top && otherTop <= bottom) {
                        return true;
                    }
                }

                return false;
            } else {
                return false;
            }
        }
    }
    
    public final void setDirDown() {
        this.dir = 0;
    }
    
    /**
     * Turning from right to left flags resetFrame, so the next render restarts at animation 0; the
     * facing is updated along with dir, unlike in setDirDown and setDirUp.
     */
    public final void setDirLeft() {
        if (this.animDir == 3) {
            this.resetFrame = true;
        }
        
        this.dir = 1;
        this.animDir = this.dir;
    }
    
    public final void setDirUp() {
        this.dir = 2;
    }
    
    public final void setDirRight() {
        if (this.animDir == 1) {
            this.resetFrame = true;
        }
        
        this.dir = 3;
        this.animDir = this.dir;
    }
    
    /**
     * Unlike the setDir helpers, copies whatever value comes back into animDir as well.
     */
    public final void randomDir() {
        this.dir = ImageUtil.random(0, 3);
        this.animDir = this.dir;
    }
}
