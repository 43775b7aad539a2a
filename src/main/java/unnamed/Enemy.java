/*
 * Drives an enemy that walks along floors, climbs ladders and reacts to where the hero is. update
 * dispatches on direction: 1 and 2 run walk, and 4 and 8 run fallOrStep. Both share cooldown,
 * which each movement call lowers by one, so a new ladder choice is blocked for a few calls after
 * one is made. stun sets reviveTimer, which stops all movement and shows the shield until it runs
 * out. That countdown runs only while the hero's freezeTimer is not positive. advanceFrame and
 * draw add the shield on top of the base sprite.
 */
package unnamed;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;

public class Enemy extends Sprite {
    public int pauseTicks;
    /**
     * Movement calls left before walk or fallOrStep may choose a ladder again; set to 3 or 6 and
     * lowered on every movement call, so it drifts below zero while unused.
     */
    int cooldown;
    Animation shield;
    /**
     * Ticks of stun left; while positive the enemy does not move, and Hero.applyPickup scores
     * nothing for touching it.
     */
    int reviveTimer;

    public Enemy() {
        this.cooldown = 0;
        this.reviveTimer = 0;
        init(1,
                GameView.enemyLayout[0][0], GameView.enemyLayout[0][1],
                "/dragstrip.png", GameView.enemyLayout[1], 1, 0,
                GameView.enemyLayout[0][2], GameView.enemyLayout[0][3],
                GameView.enemyLayout[0][4], GameView.enemyLayout[0][5], true);
        this.dirAnims = new int[]{0, 1, 2, 2};
        // Starts as direction 2, so the first update walks toward increasing x.
        setDirection(2);
        this.shield = new Animation("/shield.png", 16, 16, 0, true);
    }

    public final void stun() {
        // Counts 60 update calls in which the hero is not frozen; the shield animates and is drawn
        // for that whole time.
        this.reviveTimer = 60;
    }

    public final void update(TileMap tilemap, FullCn fullCn) {
        if (this.reviveTimer > 0) {
            // A frozen hero pauses the countdown, so a stun always spans 60 unfrozen ticks.
            if (this.screen.hero.freezeTimer <= 0) {
                this.reviveTimer--;
            }
        } else {
            int oldX = this.posX;
            int oldY = this.posY;
            // Directions 1 and 2 move along x and 4 and 8 along y, each 3 pixels per call; any
            // other value leaves the enemy still.
            switch (this.direction) {
                case 1: {
                    walk(tilemap, -1);
                    break;
                }
                case 2: {
                    walk(tilemap, 1);
                    break;
                }
                case 4: {
                    fallOrStep(tilemap, -1);
                    break;
                }
                case 8: {
                    fallOrStep(tilemap, 1);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Runs even while stunned, so the sprite and its shield keep animating.
        advanceFrame();
    }

    public final boolean collidesWith(Sprite other) {
        boolean hit = false;
        // Only sprites with typeId 3 count; any other type gives false even when the hitboxes
        // overlap.
        if (other.typeId == 3 && getHitbox().intersects(other.getHitbox())) {
            hit = true;
        }
        return hit;
    }

    final void stomp(Sprite other) {
        other.setAnimation(1);
    }

    private final void walk(TileMap map, int dir) {
        // Leading edge: the right edge (frameWidth) when facing 2 and the left edge (0) when
        // facing 1, so the probes test the side the enemy moves toward.
        int frontOffset = this.frameWidth;
        if (this.direction == 1) {
            frontOffset = 0;
        }
        int nextX = this.posX + dir * 3;

        int frontCol = map.pixelToCol(this.posX + frontOffset);
        int headRow = map.pixelToRow(this.posY);
        int centerCol = map.pixelToCol(this.posX + this.frameWidth / 2);
        int nextFrontCol = map.pixelToCol(nextX + frontOffset);
        // Two pixels below the sprite's bottom, which is the row the enemy stands on.
        int feetRow = map.pixelToRow(this.posY + this.frameHeight + 2);
        int centerHeadKind = map.cellKind(centerCol, headRow);
        int frontHeadKind = map.cellKind(frontCol, headRow);
        int centerFeetKind = map.cellKind(centerCol, feetRow);
        int nextFeetKind = map.cellKind(nextFrontCol, feetRow);
        boolean shouldTurn = false;
        boolean blockedAhead = frontHeadKind == -1;
        boolean noGroundNext = nextFeetKind == 0;
        boolean brickInFront = false;
        int climbDir = 4;

        int heroCol = map.pixelToCol(this.screen.hero.posX + this.screen.hero.frameWidth / 2);
        int heroRow = map.pixelToRow(this.screen.hero.posY);

        // A ladder choice needs cooldown used up and kind 2 in the centre column, at head or at
        // feet. climbDir starts at 4. It becomes 8 if the head cell is empty and stays 4 if the
        // foot cell is 1. Otherwise it follows a hero in the same column (8 when the hero's row is
        // at or below headRow) or is picked at random.
        if (this.cooldown <= 0 &&
                (centerHeadKind == 2 || centerFeetKind == 2)) {
            shouldTurn = true;
            if (map.cellKind(centerCol, headRow) == 0) {
                climbDir = 8;
            } else if (centerFeetKind == 1) {
                climbDir = 4;
            } else if (heroCol == centerCol) {
                if (heroRow >= headRow) {
                    climbDir = 8;
                }
            } else if (MonkeyKingScreen.randomBool()) {
                climbDir = 8;
            }
        }

        // Checks the leading column from the head row down to, but not including, the feet row;
        // any kind 1 cell there turns the enemy around below.
        for (int row = headRow; row < feetRow; row++) {
            if (map.cellKind(frontCol, row) == 1) {
                brickInFront = true;
                break;
            }
        }

        // When the hero is within the enemy's rows and level with or beyond the leading column,
        // the ladder is skipped and the enemy keeps walking toward the hero.
        if (heroRow >= headRow && heroRow <= feetRow) {
            if (this.direction == 1) {
                if (heroCol <= frontCol) {
                    shouldTurn = false;
                }
            } else if (this.direction == 2) {
                if (heroCol >= frontCol) {
                    shouldTurn = false;
                }
            }
        }

        if (shouldTurn) {
            // Even a chosen ladder is taken only half the time; otherwise the enemy neither moves
            // nor turns on this call.
            if (MonkeyKingScreen.randomBool()) {
                setDirection(climbDir);
                // center on the ladder column
                this.posX = map.colToPixel(centerCol) + (24 / 2) - this.frameWidth / 2;
                // After this call's decrement it is 2, so ladder checks stay off for the next two
                // movement calls.
                this.cooldown = 3;
            }
        } else if (blockedAhead || noGroundNext || brickInFront) {
            if (this.direction == 1) {
                setDirection(2);
            } else {
                setDirection(1);
            }
        } else {
            this.posX = nextX;
        }

        this.cooldown--;
    }

    private final void fallOrStep(TileMap tilemap, int dir) {
        // dir is -1 for direction 4 and 1 for direction 8.
        int nextY = this.posY + dir * 3;
        int bodyY = this.posY + this.frameHeight;
        int nextBodyY = nextY + this.frameHeight;
        int centerCol = tilemap.pixelToCol(this.posX + this.frameWidth / 2);
        int headRow = tilemap.pixelToRow(this.posY);
        int feetRow = tilemap.pixelToRow(bodyY);
        int nextFeetRow = tilemap.pixelToRow(nextBodyY);
        int belowKind = tilemap.cellKind(centerCol, nextFeetRow);
        int aboveBelowKind = tilemap.cellKind(centerCol, nextFeetRow - 1);
        int centerUnderKind = tilemap.cellKind(centerCol, feetRow);
        int leftUnderKind = tilemap.cellKind(centerCol - 1, feetRow);
        int rightUnderKind = tilemap.cellKind(centerCol + 1, feetRow);
        int leftBelowKind = tilemap.cellKind(centerCol - 1, nextFeetRow);
        int rightBelowKind = tilemap.cellKind(centerCol + 1, nextFeetRow);
        // Top pixel of the row that holds the sprite's bottom; it tests whether the feet are level
        // with a floor.
        int alignedY = tilemap.rowToPixel(feetRow);
        boolean canTurn = false;
        boolean turnRight = false;
        boolean shouldWalk = false;

        // Leaving needs cooldown used up, a non-empty cell left or right of the centre at feet
        // height, and the bottom within 2 pixels of alignedY. With a row top of 96, a bottom at 97
        // qualifies and one at 99 does not.
        if (this.cooldown <= 0 &&
                (leftUnderKind != 0 || rightUnderKind != 0) &&
                Math.abs(bodyY - alignedY) <= 2) {
            canTurn = true;
            // A kind 1 cell under the centre forces the exit; otherwise it is a coin flip.
            if (centerUnderKind == 1) {
                turnRight = true;
            } else {
                turnRight = MonkeyKingScreen.randomBool();
            }
        }

        // Moving as 4 with the cell above the next foot row and both side cells at that row empty
        // switches to 8 below, unless an exit or an empty cell below is handled first.
        if (this.direction == 4 &&
                aboveBelowKind == 0 &&
                leftBelowKind == 0 &&
                rightBelowKind == 0) {
            shouldWalk = true;
        }

        int heroCenterCol = tilemap.pixelToCol(this.screen.hero.posX + this.screen.hero.frameWidth / 2);
        // A hero in the same column keeps the enemy on the ladder.
        if (heroCenterCol == centerCol) {
            turnRight = false;
        }

        if (canTurn && turnRight) {
            // Puts the bottom on alignedY, so walk's probe 2 pixels lower lands in feetRow.
            this.posY = alignedY - this.frameHeight;
            // With floor on both sides, the enemy faces the hero when the hero's middle row lies
            // between headRow and feetRow: left if the hero's column is at or left of the centre.
            // Otherwise it picks a side at random. With floor on one side, it takes that side.
            if (leftUnderKind != 0 && rightUnderKind != 0) {
                int heroRow = tilemap.pixelToRow(this.screen.hero.posY + this.screen.hero.frameHeight / 2);
                boolean faceLeft = false;
                if (heroRow <= feetRow && heroRow >= headRow) {
                    if (heroCenterCol <= centerCol) {
                        faceLeft = true;
                    }
                } else {
                    faceLeft = MonkeyKingScreen.randomBool();
                }
                if (faceLeft) {
                    setDirection(1);
                } else {
                    setDirection(2);
                }
            } else if (leftUnderKind != 0) {
                setDirection(1);
            } else {
                setDirection(2);
            }
            // After this call's decrement it is 5, so the next five movement calls make no ladder
            // choice.
            this.cooldown = 6;
        } else if (belowKind == 0) {
            setDirection(4);
        } else if (shouldWalk) {
            setDirection(8);
        } else {
            this.posY = nextY;
        }

        this.cooldown--;
    }

    public final void advanceFrame() {
        super.advanceFrame();
        if (this.reviveTimer > 0) {
            this.shield.nextFrame();
        }
    }

    public final void draw(Graphics graphics, TileMap map) {
        super.draw(graphics, map);
        if (this.reviveTimer > 0) {
            // Converts map coordinates to screen coordinates by subtracting the scroll offset.
            int drawX = this.posX - map.scrollX;
            int drawY = this.posY - map.scrollY;
            this.shield.draw(graphics, drawX, drawY);
        }
    }

}
