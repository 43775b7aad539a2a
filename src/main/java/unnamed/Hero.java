/*
 * Moves and scores the player's sprite on the tile map. walk, climbLadder and startJump change
 * position, direction and moveState from tile probes, and update then picks the animation.
 * applyPickup applies the effect of each touched sprite (score, extra time on the screen, or
 * freeze time) and reports it as bit flags. Enemy reads freezeTimer and halts its stun countdown
 * while it is positive; tickFreeze ends the freeze. cloudFrame is armed during a fall, then
 * stepped by advanceFrame and drawn by draw once the fall ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player sprite with lives, score and a freeze timer; falling is moveState 4.
 */
public class Hero extends Sprite {

    /**
     * Starts at 4; loseLife lowers it with no floor, so it can go below zero.
     */
    int lives;
    int score;
    /**
     * Ticks of freeze left; each gem adds its value, and tickFreeze counts it down.
     */
    int freezeTimer;
    /**
     * Set true at the start, when a gem is taken and when the freeze ends; isFrozen reads
     * freezeTimer, not this flag.
     */
    boolean frozen;
    /**
     * When false, advanceFrame skips the base sprite's frames but still steps the shield and the
     * cloud.
     */
    boolean animating;
    Animation shield;
    Image cloudImage;
    /**
     * -1 means no cloud; 0 to 4 pick a 36-pixel-wide slice of cloudImage.
     */
    int cloudFrame;

    public Hero() {
        this.lives = 4;
        this.score = 0;
        this.freezeTimer = 0;
        this.frozen = true;
        this.animating = true;
        this.cloudImage = MonkeyKingScreen.loadImage("/cloud24.png", true);
        this.cloudFrame = -1;
        init(0,
                GameView.heroLayout[0][0], GameView.heroLayout[0][1],
                "/mkstrip.png", GameView.heroLayout[1], 0, 0,
                GameView.heroLayout[0][2], GameView.heroLayout[0][3],
                GameView.heroLayout[0][4], GameView.heroLayout[0][5], true);
        this.dirAnims = new int[]{0, 1, 2, 2};
        this.shield = new Animation("/shield.png",
                GameView.shieldLayout[0], GameView.shieldLayout[1],
                GameView.shieldLayout[2], true);
    }

    public final int getLives() {
        return this.lives;
    }

    public final void loseLife() {
        this.lives--;
    }

    public final void tickFreeze() {
        this.freezeTimer--;
        // Only the tick that reaches exactly 0 clears blinking. Called at 0, the timer goes
        // negative and this branch does not run again.
        if (this.freezeTimer == 0) {
            this.screen.blinking = false;
            this.frozen = true;
        }
    }

    public final boolean isFrozen() {
        boolean bool = false;
        if (this.freezeTimer > 0) {
            bool = true;
        }
        return bool;
    }

    /**
     * Only the hitbox overlap decides the result.
     */
    public final boolean collidesWith(Sprite sprite) {
        boolean bool = false;
        Rect rect = sprite.getHitbox();
        if (rect.intersects(getHitbox())) {
            bool = true;
        }
        return bool;
    }

    public final void update(TileMap map) {
        super.update(map);

        // the cloud animation is armed while falling and plays once the fall ends
        if (this.cloudFrame != 0 && this.moveState == 4) {
            this.cloudFrame = 0;
        } else if (this.moveState != 4 &&
                   !this.onLadder &&
                   this.moveState != 2 &&
                   (this.direction & 0xc) != 0) {
            // Reached only when not falling, off any ladder, with moveState other than 2, and with
            // bit 4 or 8 set in direction (mask 0xc).
            setAnimation(3);
        }
    }

    public final int applyPickup(Sprite sprite) {
        // Bit flags: 1 for a scoring contact, 2 added for a peach (giving 3), and 8 for a gem; an
        // inactive sprite gives 0.
        int result = 0;
        if (sprite.isActive()) {
            switch (sprite.typeId) {
                case 1: {
                    // Only an enemy that is not stunned scores, and it adds 750 on every call
                    // while touching, since nothing marks it as used.
                    if (((Enemy) sprite).reviveTimer == 0) {
                        this.score += 750;
                        result |= 1;
                    }
                    break;
                }
                case 2: {
                    Item item = (Item) sprite;
                    if (!item.isCollected()) {
                        // Marked first, so later frames of the vanish animation add nothing.
                        item.setCollected(true);
                        this.score += item.getValue();
                        sprite.setAnimation(1);
                        result |= 3;
                    }
                    break;
                }
                case 3: {
                    Item item = (Item) sprite;
                    // Like the peach, a buddha counts once, not on each frame of its vanish
                    // animation.
                    if (item.isCollected()) break;
                    item.setCollected(true);
                    this.score += item.getValue();
                    // Adds 5000 to timeLeft on the running screen, reached through
                    // GameMIDlet.screen rather than this.screen.
                    GameMIDlet.screen.timeLeft += 5000L;
                    sprite.setAnimation(1);
                    result |= 1;
                    break;
                }
                case 4: {
                    Item item = (Item) sprite;
                    // Gem values add up, so picking up two gems doubles the freeze time; each
                    // gem counts once.
                    if (item.isCollected()) break;
                    item.setCollected(true);
                    // A gem's value is 6, so each gem adds 6 ticks to whatever freeze remains.
                    this.freezeTimer += item.getValue();
                    sprite.setAnimation(1);
                    result |= 8;
                    this.frozen = true;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Starts a jump with an upward kick of -9; the horizontal bits (1 left, 2 right) win over
     * vertical ones so a diagonal direction pushes sideways by 5.
     */
    public final void startJump() {
        this.moveState = 4;
        this.onLadder = false;
        int direction = this.direction;
        if ((this.direction & 3) != 0) {
            direction = this.direction & 3;
        }
        // A direction that leaves none of 1, 2, 4 or 8 after masking, such as 0 or 12, matches no
        // case. No jump starts, yet moveState is already 4.
        switch (direction) {
            case 1: {
                jump(this.velX - 5, this.velY - 9, 0, 2);
                break;
            }
            case 2: {
                jump(this.velX + 5, this.velY - 9, 0, 2);
                break;
            }
            case 4:
            case 8: {
                setAnimation(2);
                jump(0, this.velY - 9, 0, 2);
                break;
            }
        }
    }

    public final void walk( TileMap tilemap, int signum ) {
        int dir = 2; // right
        // Evaluated as (signum * frameWidth) / 4: frameWidth 24 with signum -1 gives -6. The wall
        // probe looks this far past hx.
        int step = signum * this.frameWidth / 4;
        // Probe x is the sprite's middle shifted 6 pixels toward the move, the same 6 pixels the
        // step uses.
        int hx = this.posX + this.frameWidth / 2 + signum * 6;
        if (signum == -1) {
            dir  = 1; // left
        }
        int ahead;
        int hy;
        int center;
        int feet;
        int newX = this.posX + signum * 6;
        int oldDirection = this.direction;
        // Make sprite face left or right
        setDirection(dir);
        // In moveState 2 the step is always taken, and a fall starts when screen.checkHit reports
        // false at the new spot.
        if (this.moveState == 2) {
            int savePosX = this.posX;
            this.posX = newX;
            if (!this.screen.checkHit(this, savePosX, this.posY)) {
                this.moveState = 4;
                jump(0, 6, 0, 2);
            }
        } else {
            center = tilemap.pixelToCol(hx);
            hy = tilemap.pixelToRow(this.posY + this.frameHeight);
            feet = tilemap.pixelToRow(this.posY + this.frameHeight + 2);
            if (this.onLadder)
            {
                // Leaving a ladder takes two calls. While the previous direction is 4 or 8, only
                // inputState is cleared; setDirection above has already turned the sprite, so the
                // next call steps off.
                if (oldDirection != 4 && oldDirection != 8) {
                    this.onLadder = false;
                    int fr = this.posY + this.frameHeight;
                    hy = tilemap.pixelToRow(fr);
                    ahead = tilemap.cellAt(center, hy);
                    // When the bottom row's cell is empty (0) or -1, the row 2 pixels higher is
                    // tried, so feet just past a floor edge still find it.
                    if (ahead == 0 || ahead == -1) {
                        hy = tilemap.pixelToRow(fr - 2);
                        ahead = tilemap.cellAt(center, hy);
                    }
                    // A kind 1 or 3 cell puts the sprite's bottom on that row's top pixel.
                    if ((ahead == 1 || ahead == 3)) {
                        this.posY = tilemap.rowToPixel(hy) - this.frameHeight;
                    }
                } else {
                    this.screen.inputState = 0;
                }
            } else // walking
            {
                boolean wallAhead = true;
                {
                    int wx = tilemap.pixelToCol(hx + step);
                    // The wall probe row sits a sixth of the frame height above the bottom; only a
                    // kind 1 cell there counts as a wall.
                    int wy = tilemap.pixelToRow(this.posY + this.frameHeight - this.frameHeight / 6);
                    if (tilemap.cellKind(wx, wy) != 1) {
                        wallAhead = false;
                    }
                }
                ahead = tilemap.cellAt(center, feet);
                // A step happens when no wall is ahead or the foot cell is 2, 0 or 1. With a wall
                // ahead, a foot cell of -1 or 3 keeps the hero in place.
                if (!wallAhead || ahead == 2 || ahead == 0 || ahead == 1) {
                    switch (ahead) {
                        case -1:
                        case 0: {
                            // No floor under the new spot: move, then start a fall with jump(0, 6,
                            // 0, 2).
                            this.posX = newX;
                            this.moveState = 4;
                            jump(0, 6, 0, 2);
                            break;
                        }
                        case 1:
                        case 3: {
                            this.posX = newX;
                            // Integer division rounds the bottom down to a multiple of 12. A
                            // bottom of 50 gives 48, so posY becomes 48 - frameHeight.
                            int ey = (this.posY + this.frameHeight) / 12 * 12;// round to tile
                            if (ey != (this.posY + this.frameHeight)) {
                                this.posY = ey - this.frameHeight;
                            }
                            break;
                        }
                        case 2: {
                            this.posX = newX;
                            break;
                        }
                    }
                }
            }
        }
    }

    public final int getTileAtFeet( TileMap tilemap ) {
        int result = 0;
        // Probes the cell under the sprite's middle, 2 pixels below its bottom, the same spot walk
        // tests.
        int fx = this.posX + this.frameWidth / 2;
        int fy = this.posY + this.frameHeight + 2;
        result = tilemap.cellAt(tilemap.pixelToCol(fx), tilemap.pixelToRow(fy));
        return result;
    }

    public final void climbLadder(TileMap tilemap, int signum) {
        int dir = 8; // down
        // Climbing up probes 4 pixels above the bottom; climbing down probes at the bottom.
        int offset = this.frameHeight;
        if (signum == -1) {
            dir = 4; // up
            offset -= 4;
        }

        int fullW = this.frameWidth;
        int halfW = fullW / 2;
        // In moveState 2 the ladder probe is skipped, and only setDirection below runs.
        if (this.moveState != 2) {
            int cxL = tilemap.pixelToCol(this.posX); // x1
            int cxR = tilemap.pixelToCol(this.posX + fullW); // x2
            int cxH = tilemap.pixelToCol(this.posX + halfW); // half x
            int rs = tilemap.pixelToRow(this.posY + offset); // same row both
            int leftK = tilemap.cellKind(cxL, rs);
            int rightK = tilemap.cellKind(cxR, rs);
            int halfK = tilemap.cellKind(cxH, rs);
            int usedK = halfK;
            int usedC = cxH;
            // The middle column wins when it holds kind 2; otherwise the left column is tried,
            // then the right.
            if (halfK != 2) {
                if (leftK == 2) {
                    usedK = leftK;
                    usedC = cxL;
                } else if (rightK == 2) {
                    usedK = rightK;
                    usedC = cxR;
                }
            }
            switch (usedK) {
                case 2: {
                    // more precise horizontal check
                    int mid = this.posX + halfW;
                    int ladCenter = usedC * 24 + 24 / 2;
                    // The sprite's middle must lie within half its width of usedC * 24 + 12.
                    // Example: posX 50, frameWidth 16 and usedC 2 give mid 58 and centre 60. The
                    // distance of 2 is within 8, so the sprite moves 6 pixels and snaps to
                    // colToPixel(2) + 4.
                    if (Math.abs(mid - ladCenter) <= halfW) {
                        this.posY += signum * 6;
                        this.posX = tilemap.colToPixel(usedC) + (24 - this.frameWidth) / 2;
                        this.onLadder = true;
                        // Catching a ladder mid-fall ends the fall: moveState becomes 1 and
                        // jump(0, 0, 0, 0) is called.
                        if (this.moveState == 4) {
                            this.moveState = 1;
                            jump(0, 0, 0, 0);
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Runs whether or not the climb happened. Off a ladder and not falling, Hero's
        // setDirection only stores the direction and sets animation 3.
        setDirection(dir);
    }

    public final void setDirection(int i) {
        // Vertical directions on the ground, off a ladder, skip the base setDirection: the field
        // is set directly and animation 3 is used.
        if (!this.onLadder && this.moveState != 4 && (i == 4 || i == 8)) {
            this.direction = i;
            this.setAnimation(3);
        } else {
            super.setDirection(i);
        }
    }

    public final void advanceFrame() {
        if (this.animating) {
            super.advanceFrame();
        }
        if (this.freezeTimer > 0) {
            this.shield.nextFrame();
        }
        // The cloud steps only after the fall ends; frames 0 to 4 are shown, and reaching 5 hides
        // it.
        if (this.cloudFrame >= 0 && this.moveState != 4) {
            this.cloudFrame++;
            if (this.cloudFrame >= 5) {
                this.cloudFrame = -1;
            }
        }
    }

    public final void draw(Graphics graphics, TileMap map) {
        super.draw(graphics, map);
        if (this.freezeTimer > 0) {
            // Draws the shield in screen coordinates at the sprite's top-left.
            int x = this.posX - map.scrollX;
            int y = this.posY - map.scrollY;
            this.shield.draw(graphics, x, y);
        }
        if (this.cloudFrame >= 0) {
            int x = this.posX - map.scrollX;
            int y = this.posY - map.scrollY;
            // cloudImage is a strip of 36-pixel frames. The clip shows one slice, and shifting the
            // image left by 36 * cloudFrame brings frame n into it, just below the sprite's feet.
            int clipX = 36 * this.cloudFrame;
            graphics.setClip(x, y + this.frameHeight, 36, this.cloudImage.getHeight());
            graphics.drawImage(this.cloudImage, x - clipX, y + this.frameHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
