/*
 * Builds a collectable sprite of kind 2, 3 or 4 with its image and its point, time or freeze
 * value, and runs its idle and pickup animations. Hero.applyPickup marks it collected and switches
 * it to animation 1. advanceFrame then plays that animation up to removeAfter and drops the item
 * from the screen's actors. Otherwise the item alternates between awake bursts of animation and
 * sleeps of randomInt(1000, 5000) milliseconds.
 */
package unnamed;

public class Item extends Sprite {
    int value;
    /**
     * Frame index at which the pickup animation ends and the item removes itself.
     */
    int removeAfter = 4;
    long nextWakeTime = 0L;
    /**
     * Frames left in the current awake burst.
     */
    int activeTicks;
    boolean awake = true;
    boolean collected = false;

    /**
     * Any other kind skips init, and value stays 0.
     */
    public Item( int kind ) {
        switch (kind) {
            case 2: {
                init(kind,
                        GameView.peachLayout[0][0], GameView.peachLayout[0][1],
                        "/peach16x16x8.png", GameView.peachLayout[1], 0, MonkeyKingScreen.randomInt(0, 3),
                        GameView.peachLayout[0][2], GameView.peachLayout[0][3],
                        GameView.peachLayout[0][4], GameView.peachLayout[0][5], false);
                this.value = 250;
                break;
            }
            case 3: { // buddha
                init(kind,
                        GameView.buddhaLayout[0][0], GameView.buddhaLayout[0][1],
                        "/buddha.png", GameView.buddhaLayout[1], 0, 0,
                        GameView.buddhaLayout[0][2], GameView.buddhaLayout[0][3],
                        GameView.buddhaLayout[0][4], GameView.buddhaLayout[0][5], false);
                // randomInt(1, 5) times 25; a roll of 3 gives 75.
                this.value = MonkeyKingScreen.randomInt(1, 5) * 25;
                break;
            }
            case 4: { // GEM
                init(kind,
                        GameView.gemLayout[0][0], GameView.gemLayout[0][1],
                        "/purple_gem_12x11x9.png", GameView.gemLayout[1], 0, 0,
                        GameView.gemLayout[0][2], GameView.gemLayout[0][3],
                        GameView.gemLayout[0][4], GameView.gemLayout[0][5], false);
                this.value = 6;
                break;
            }
            default:
                break;
        }
        // An item that starts awake has activeTicks 0, so its first awake frame takes it to -1 and
        // it sleeps at once.
        this.awake = MonkeyKingScreen.randomBool();
    }

    public final int getValue() {
        return this.value;
    }

    public final boolean isCollected() {
        return collected;
    }

    public final void setCollected( boolean value ) {
        collected = value;
    }

    public final void advanceFrame() {
        if (this.animIndex == 1) {
            if (this.frameIndex >= this.removeAfter) {
                setActive(false);
                this.screen.actors.removeElement(this);
            } else {
                this.frameIndex++;
            }
        } else if (this.awake) {
            super.advanceFrame();
            this.activeTicks--;
            if (this.activeTicks <= 0) {
                this.awake = false;
                this.frameIndex = 0;
                this.nextWakeTime = System.currentTimeMillis() + MonkeyKingScreen.randomInt(1000, 5000);
            }
        } else if (System.currentTimeMillis() > this.nextWakeTime) {
            this.awake = true;
            // Each burst lasts a whole number of cycles of animation 0.
            this.activeTicks = MonkeyKingScreen.randomInt(2, 4) * this.frameCounts[0];
        }
    }
}
