/*
 * Abstract base for animated sprites that move by velocity and acceleration over a TileMap. init
 * loads the frame sheet and works out where each animation starts in it. jump sets a motion.
 * update moves the sprite each tick: while it falls, it asks the screen for a hit, and otherwise
 * it traces the cells between the old and new position to find a solid cell and land on it. draw
 * picks the current frame out of the sheet by clipping, and advanceFrame steps frames either
 * looping or back and forth.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {

    int typeId;
    MonkeyKingScreen screen;
    Image sheet;
    int[] frameCounts;
    /**
     * Index of each animation's first frame within the whole sheet, the running sum of
     * frameCounts: counts {4,2,3} give offsets {0,4,6}.
     */
    byte[] frameOffsets;
    int animIndex,  frameIndex;
    /**
     * Either +1 or -1; ping-pong animation flips it at each end.
     */
    int step = 1;
    int frameWidth,  frameHeight;
    int accelX = 0, accelY = 0;
    int velX,  velY;
    int posX,  posY;
    Rect hitbox = new Rect(); // hittest 
    /**
     * Offset of the hitbox from posX/posY, added in getHitbox.
     */
    int hitX = 0,  hitY = 0; 
    int jumpStartX,  jumpStartY;
    /**
     * Bit flags: setDirection maps 1, 2, 4 and 8 to dirAnims[0..3], and update keeps the low two
     * bits while setting 4 when rising or 8 otherwise.
     */
    int direction = 1;
    /**
     * Animation index for each of the direction values 1, 2, 4 and 8, in that order; it needs four
     * entries before setDirection is called.
     */
    int dirAnims[];
    /**
     * Set to 1 on landing and to 2 after a checkHit bounce; TileMap.followTarget sets 4. While it
     * is 2, update skips all collision handling.
     */
    int moveState = 1;
    boolean jumping = false;
    int lastCol = -1;
    /**
     * Cell of the solid cell found by the last trace, -1 when none; update resets both after
     * landing.
     */
    int hitCol = -1, hitRow = -1;
    boolean onLadder = false;
    boolean flipped = false;
    boolean active = true;
    boolean pingPong = true;
    int imageWidth = 0;

    /**
     * Must run before draw or advanceFrame, which read the sheet, the frame tables and imageWidth.
     * counts has one entry per animation and needs at least one, since frameOffsets[0] is always
     * written. Only the hitbox size is stored here; its position comes from getHitbox.
     */
    final void init(int type, int width, int height, String imagePath,
            int counts[], int startAnim, int startFrame, int hitXpos, int hitYpos, int hitWidth, int hitHeight,
            boolean pp) {
        typeId = type;
        frameWidth = width;
        frameHeight = height;
        pingPong = pp;
        sheet = MonkeyKingScreen.loadImage(imagePath,true);
        imageWidth = sheet.getWidth();
        frameCounts = counts;
        frameOffsets = new byte[frameCounts.length];
        frameOffsets[0] = 0;
        for (int i = 1; i < frameCounts.length; i++) {
            frameOffsets[i] = (byte) (frameOffsets[i - 1] + frameCounts[i - 1]);
        }
        animIndex = startAnim;
        frameIndex = startFrame;

        hitX = hitXpos;
        hitY = hitYpos;
        hitbox.width = hitWidth;
        hitbox.height = hitHeight;
    }

    public final void setActive(boolean a) {
        active = a;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Returns the same Rect on every call, moved to the current position, so a caller's copy
     * changes on the next call.
     */
    public final Rect getHitbox() {
        hitbox.x = posX + hitX;
        hitbox.y = posY + hitY;

        return hitbox;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Any value is stored, but only 1, 2, 4 and 8 switch the animation; setAnimation keeps the
     * current frame when the index does not change.
     */
    public void setDirection(int d) {
        direction = d;
        switch (d) {
            case 1:
                 setAnimation(dirAnims[0]);
                break;
            case 2:
                    setAnimation(dirAnims[1]);
					break;
			case 4:
                        setAnimation(dirAnims[2]);
						break;
				case 8:
                        setAnimation(dirAnims[3]);
						break;
				default:
					break;

        }
    }

    /**
     * Zero for both velocities only clears jumping, though the acceleration is still stored. Any
     * other velocity starts a jump: the screen's input is reset, the start position is saved and
     * the frame is set to 1. Uses screen, which must already be set.
     */
    public final void jump(int vx, int vy, int ax, int ay) {

        velX = vx;
        velY = vy;
        accelX = ax;
        accelY = ay;

        if (vx == 0 && vy == 0) {
            jumping = false;
        } else {
            jumping = true;
            screen.inputState = 0;

            jumpStartX = posX;
            jumpStartY = posY;
            frameIndex = 1;
        }
    }

    /**
     * A cell is solid when its kind is 1 or 5 or its raw value is 3 or 4; cellKind folds 3 and 4
     * into 2, so those are tested on the raw value. Outside the map both calls return -1, which is
     * never solid. On a hit the cell is saved for update.
     */
    private final boolean findWall(TileMap tmap, int xpos, int ypos) {
        boolean gotWall = false;
        int xposKind = tmap.cellKind(xpos, ypos);
        int xposValue = tmap.cellAt(xpos, ypos);

        if ((xposKind == 1) || (xposValue == 4) || (xposValue == 3) || (xposKind == 5)) {
            hitCol = xpos;
            hitRow = ypos;

            gotWall = true;
        }
        return gotWall;
    }

    /**
     * One tick of motion: the position moves by the current velocity first, and only then is
     * accelY added to velY.
     */
    public void update(TileMap tmap) {
        int oldXPos = posX;
        int oldYPos = posY;

        posX += velX;
        posY += velY;

        direction = direction & 3; // keep the lower two bits
        // A velY of zero counts as falling, so a sprite at rest still runs the ground check below.
        if (velY < 0) {
            direction |= 4; // rising
        } else {
            direction |= 8; // falling
        }
        velY += accelY;
        // A sprite bounced by checkHit (moveState 2) skips collision and keeps its last velocity.
        if (moveState != 2) {
            if ((direction & 8) == 8) { // if state == falling
                // checkHit gets the position before the move. On a hit the sprite bounces up at -6
                // with no acceleration, so from then on it rises in a straight line.
                if (screen.checkHit(this, oldXPos, oldYPos)) {

                    velX = 0;
                    velY = -6;
                    accelX = 0;
                    accelY = 0;
                    direction &= ~(4 | 8);
                    moveState = 2;
                } else {

                    // Cells are sampled at the horizontal centre and two pixels above the bottom
                    // edge; for example, frameHeight 24 and posY 100 give row (100+22)/12 = 10.
                    int oldXCell = tmap.pixelToCol(oldXPos + frameWidth / 2);
                    int oldYCell = tmap.pixelToRow(oldYPos + frameHeight - 2);
                    int xPosCell = tmap.pixelToCol(posX + frameWidth / 2);
                    int yPosCell = tmap.pixelToRow(posY + frameHeight - 2);

                    int xDistance = Math.abs(xPosCell - oldXCell);
                    int yDistance = Math.abs(yPosCell - oldYCell);
                    int maxXPos = Math.max(oldXCell, xPosCell);
                    int minXPos = Math.min(oldXCell, xPosCell);
                    int maxYPos = Math.max(oldYCell, yPosCell);
                    int minYPos = Math.min(oldYCell, yPosCell);

                    // Straight vertical or horizontal moves scan each cell between the two from
                    // the smaller index to the larger, stopping at the first solid one.
                    if (xDistance == 0) {
                        for (int yy = minYPos; yy <= maxYPos; yy++) {
                            if (findWall(tmap, xPosCell, yy)) {
                                break;
                            }
                        }
                    } else if (yDistance == 0) {
                        for (int xx = minXPos; xx <= maxXPos; xx++) {
                            if (findWall(tmap, xx, yPosCell)) {
                                break;
                            }
                        }
                    } else if (xDistance > yDistance) {
                        // Fixed point by 100 steps the smaller axis along the larger: 4 columns
                        // and 1 row gives 25 per column, rounded by the added 50. The step is
                        // signed, so the trace runs from the old cell to the new one.
                        int yAdd = 100 * (yPosCell - oldYCell) / (xPosCell - oldXCell);
                        // m starts at the row that belongs to the leftmost column, so the row
                        // follows the path column by column. Example: from cell (2,5) to (6,6),
                        // yAdd is 25 and the rows tried are 5, 5, 6, 6, 6.
                        int m = (xPosCell > oldXCell ? oldYCell : yPosCell) * 100;
                        for (int n = minXPos; n <= maxXPos; n++, m += yAdd) {
                            if (findWall(tmap, n, (m + 50) / 100)) {
                                break;
                            }
                        }
                    } else {
                        // Same trace with the axes swapped when the move spans more rows than
                        // columns, stepping the column by xAdd per row.
                        int xAdd = 100 * (xPosCell - oldXCell) / (yPosCell - oldYCell);
                        int m = (yPosCell > oldYCell ? oldXCell : xPosCell) * 100;
                        for (int n = minYPos; n <= maxYPos; n++, m += xAdd) {
                            if (findWall(tmap, (m + 50) / 100, n)) {
                                break;
                            }
                        }
                    }

                    // Advances the animation on each falling tick that did not end in a checkHit
                    // bounce.
                    advanceFrame();
                    // A solid cell found by the trace sets velY to 4 even before landing, and
                    // hitRow stays set across ticks until landing clears it. The sprite lands once
                    // its bottom reaches the top of that row, at 12 pixels per row: hitRow 10 with
                    // frameHeight 24 lands and snaps at posY 96.
                    if (hitRow != -1) { // if hit ground
                        velY = 4;
                        if (posY >= (hitRow * 12 - frameHeight)) { 
                            jumping = false;         //Jump fertig
                            velX = 0;
                            velY = 0;
                            accelX = 0;
                            accelY = 0;
                            posY = (hitRow * 12 - frameHeight);

                            hitCol = -1;
                            hitRow = -1;
                            moveState = 1;
                            if ((direction & 3) != 0) {
                                direction &= ~(4 | 8);
                            } 
                        }
                    }
                }
            } 
        }
    }

    /**
     * Draws nothing for an inactive sprite or one wholly outside the view. Otherwise it clips to
     * the visible part of the frame, draws the whole sheet shifted so the wanted frame falls on
     * the sprite, and then restores the caller's clip.
     */
    public void draw(Graphics g, TileMap tmap) {

        if (!active) {
            return;
        }

        final int spriteClipX = g.getClipX();
        final int spriteClipY = g.getClipY();
        final int spriteClipWidth = g.getClipWidth();
        final int spriteClipHeight = g.getClipHeight();
        int screenX = posX - tmap.scrollX;
        int screenY = posY - tmap.scrollY;

        int frameSheetPixelPosX;
        int frameSheetPixelPosY;
        int screenRight = (screenX + frameWidth);
        int screenBottom = (screenY + frameHeight);

        if (screenX > tmap.viewWidth || screenRight < 0) {
            return;   // off screen
        }
        if (screenY > tmap.viewHeight || screenBottom < 0) {
            return;
        }

        int clipX = Math.max(screenX, 0);
        int clipY = Math.max(screenY, 0);
        int clipW = Math.min(screenRight, tmap.viewWidth) - clipX;
        int clipH = Math.min(screenBottom, tmap.viewHeight) - clipY;

        // Frames are numbered across the whole sheet, row after row. With frameWidth 20,
        // imageWidth 100 and absolute frame 7, the pixel count is 140, giving sheet row 1, x
        // offset 40 and y offset one frameHeight.
        int realFrameIndex = frameIndex + frameOffsets[animIndex];
        int frameTotalXPixels = frameWidth * realFrameIndex;

        g.setClip(clipX, clipY, clipW, clipH);
        // Picture frame x pos and frame y pos
        frameSheetPixelPosY = frameTotalXPixels / imageWidth;
        frameSheetPixelPosX = frameTotalXPixels - frameSheetPixelPosY * imageWidth;
        frameSheetPixelPosY *= frameHeight;

        g.drawImage(sheet, screenX - frameSheetPixelPosX, screenY - frameSheetPixelPosY, Graphics.TOP | Graphics.LEFT);
        g.setClip(spriteClipX, spriteClipY, spriteClipWidth, spriteClipHeight);
    }

    /**
     * In ping-pong mode the index walks up and back down: reaching the frame count turns it to
     * count-2 with step -1, and dropping below 0 turns it to 1 with step 1. With 3 frames this
     * gives 0,1,2,1,0,1,2.
     */
    public void advanceFrame() {
        if (pingPong) {
            frameIndex += step;
            if (frameIndex == frameCounts[animIndex]) {
                step = -1;
                frameIndex -= 2;
            } else if (frameIndex < 0) {
                step = 1;
                frameIndex = 1;
            }
        } else {
            // Looping mode wraps back to frame 0.
            frameIndex++;
            if (frameIndex >= frameCounts[animIndex]) {
                frameIndex = 0;
            }
        }
    }

    /**
     * Resets to frame 0 only on a real change, so calling this every tick with the same index does
     * not restart the animation.
     */
    public final void setAnimation(int animIndex1) {
        if (animIndex != animIndex1) {
            animIndex = animIndex1;
            frameIndex = 0;

        }
    }
}
