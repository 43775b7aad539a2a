/*
 * Tests the world's rules directly on a halted game. These cover map reading, animations, hit
 * boxes, pickups, enemies, the bonus tally, falling and clouds. Each test calls one step method on
 * the game's own objects and reads the fields it changes, so no running frame interferes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorldRulesTest {

    /** A halted game whose objects are those of the given level. */
    private static Object atLevel(int level) {
        Object screen = GameHost.halted();
        // Entering the Select screen after loading the map builds the hero, actors and enemies for
        // that level.
        GameHost.call(GameHost.get(screen, "tileMap"), "loadLevel", level);
        GameHost.call(screen, "enterScreen", "Select");
        return screen;
    }

    @Test
    public void aHazardCellThrowsTheHeroAgainstHisWay() {
        Object screen = atLevel(2);
        Object hero = GameHost.get(screen, "hero");
        int[][] cases = {{2, -6}, {8, 0}, {1, 6}};
        for (int[] c : cases) {
            // Level 2 has a hazard cell at column 9 of its floor row 18.
            GameHost.call(hero, "setPosition", 9 * 24 + 12 - 16, 18 * 12 - 32);
            GameHost.set(hero, "direction", c[0]);
            GameHost.call(screen, "updateWorld");
            // Directions 2 and 1 push 6 px per step the opposite way, and direction 8 gives no
            // push.
            assertEquals("direction " + c[0], c[1], GameHost.getInt(hero, "velX"));
        }
    }

    @Test
    public void pingPongFramesTurnAtBothEnds() {
        Object hero = GameHost.get(GameHost.halted(), "hero");
        int[] frames = new int[10];
        for (int i = 0; i < frames.length; i++) {
            GameHost.call(hero, "advanceFrame");
            frames[i] = GameHost.getInt(hero, "frameIndex");
        }
        // Frames go from 0 up to 4 and back down, turning at both ends without repeating the end
        // frame.
        assertArrayEquals(new int[] {1, 2, 3, 4, 3, 2, 1, 0, 1, 2}, frames);
    }

    /**
     * Rows 8 to 18 of level 1; rows 0 to 7 are empty.
     */
    private static final String[] LEVEL1_BOTTOM = {
        "......#T####", ".......H....", ".......H....", ".......H....", ".......H....",
        ".......H....", ".......H....", ".......H....", ".......H....", ".......H....",
        "############"};

    @Test
    public void aLevelIsReadBackCellForCellAndLadderTopsCountAsLadders() {
        Object map = GameHost.get(GameHost.halted(), "tileMap");
        GameHost.call(map, "loadLevel", 1);
        byte[][] cells = (byte[][]) GameHost.get(map, "cells");
        assertEquals(19, GameHost.getInt(map, "rows"));
        assertEquals(12, GameHost.getInt(map, "cols"));
        for (int row = 0; row < 19; row++) {
            String line = row < 8 ? "............" : LEVEL1_BOTTOM[row - 8];
            for (int col = 0; col < 12; col++) {
                // Each cell's code is its symbol's index in ".#HT": 0 empty, 1 wall, 2 ladder and
                // 3 ladder top.
                assertEquals("row " + row + " col " + col, ".#HT".indexOf(line.charAt(col)), cells[row][col]);
            }
        }
        // cellAt takes (column, row) and gives -1 for anything outside the 12 by 19 grid.
        int[][] outside = {{-1, 0}, {12, 0}, {0, -1}, {0, 19}};
        for (int[] cell : outside) {
            assertEquals(-1, GameHost.call(map, "cellAt", cell[0], cell[1]));
        }
        // The T at column 7 of row 8 keeps code 3, but cellKind counts it as a ladder, kind 2.
        assertEquals(3, GameHost.call(map, "cellAt", 7, 8));
        assertEquals(2, GameHost.call(map, "cellKind", 7, 8));
        GameHost.call(map, "loadLevel", 5);
        assertEquals(4, GameHost.call(map, "cellAt", 12, 5));
        assertEquals(2, GameHost.call(map, "cellKind", 12, 5));
        assertEquals(5, GameHost.call(map, "cellKind", 12, 17));
    }

    private static int[] frames(Object animation, int count) {
        int[] frames = new int[count];
        for (int i = 0; i < count; i++) {
            GameHost.call(animation, "nextFrame");
            frames[i] = GameHost.getInt(animation, "frameIndex");
        }
        return frames;
    }

    @Test
    public void animationsLoopFromTheirLoopFrameOrHoldTheLast() {
        GameHost.halted();
        Object loop = GameHost.make("Animation", "/death_32x28x5.png", 48, 48, 3, true);
        // With loop frame 3, the animation runs 1 to 4 and then cycles 3, 4 without finishing.
        assertArrayEquals(new int[] {1, 2, 3, 4, 3, 4}, frames(loop, 6));
        assertEquals(false, GameHost.call(loop, "isFinished"));
        Object hold = GameHost.make("Animation", "/death_32x28x5.png", 48, 48, -1, true);
        // A loop frame of -1 stops on the last frame and reports finished.
        assertArrayEquals(new int[] {1, 2, 3, 4, 4, 4}, frames(hold, 6));
        assertEquals(true, GameHost.call(hold, "isFinished"));
    }

    private static Object rect(int x, int y, int width, int height) {
        Object rect = GameHost.make("Rect");
        GameHost.set(rect, "x", x);
        GameHost.set(rect, "y", y);
        GameHost.set(rect, "width", width);
        GameHost.set(rect, "height", height);
        return rect;
    }

    @Test
    public void hitBoxesThatTouchAtAnEdgeMeet() {
        GameHost.halted();
        Object box = rect(0, 0, 10, 10);
        // Boxes that meet only at the corner (10, 10) still intersect, either way round. A gap of
        // one pixel does not.
        assertEquals(true, GameHost.call(box, "intersects", rect(10, 10, 5, 5)));
        assertEquals(true, GameHost.call(rect(10, 10, 5, 5), "intersects", box));
        assertEquals(false, GameHost.call(box, "intersects", rect(11, 0, 5, 5)));
        assertEquals(false, GameHost.call(box, "intersects", rect(0, 11, 5, 5)));
    }

    private static Object actor(Object screen, int typeId, int which) {
        for (Object sprite : (java.util.Vector<?>) GameHost.get(screen, "actors")) {
            // Returns the which-th actor of the given type, counting from 0.
            if (GameHost.getInt(sprite, "typeId") == typeId && which-- == 0) {
                return sprite;
            }
        }
        throw new AssertionError("no actor of type " + typeId);
    }

    @Test
    public void pickupsGiveTheirBitsOnceAndFoesScoreOnlyAwake() {
        Object screen = atLevel(8);
        Object hero = GameHost.get(screen, "hero");
        Object peach = actor(screen, 2, 0);
        // Each pickup returns its own code the first time and 0 once used. A peach gives 3 and 250
        // points.
        assertEquals(3, GameHost.call(hero, "applyPickup", peach));
        assertEquals(0, GameHost.call(hero, "applyPickup", peach));
        assertEquals(250, GameHost.getInt(hero, "score"));

        Object other = actor(screen, 2, 1);
        GameHost.call(other, "setActive", false);
        // An inactive pickup gives nothing.
        assertEquals(0, GameHost.call(hero, "applyPickup", other));

        Object buddha = actor(screen, 3, 0);
        long time = (Long) GameHost.get(screen, "timeLeft");
        assertEquals(1, GameHost.call(hero, "applyPickup", buddha));
        assertEquals(0, GameHost.call(hero, "applyPickup", buddha));
        assertEquals(250 + GameHost.getInt(buddha, "value"), GameHost.getInt(hero, "score"));
        // The buddha adds its value to the score and 5000 ms to the clock.
        assertEquals(time + 5000L, GameHost.get(screen, "timeLeft"));

        Object gem = actor(screen, 4, 0);
        assertEquals(8, GameHost.call(hero, "applyPickup", gem));
        assertEquals(0, GameHost.call(hero, "applyPickup", gem));
        // The gem returns 8 and sets the freeze timer to 6.
        assertEquals(6, GameHost.getInt(hero, "freezeTimer"));

        Object foe = ((Object[]) GameHost.get(screen, "enemies"))[0];
        int score = GameHost.getInt(hero, "score");
        assertEquals(1, GameHost.call(hero, "applyPickup", foe));
        // An awake enemy counts as a pickup worth 750. Once stunned it gives 0.
        assertEquals(score + 750, GameHost.getInt(hero, "score"));
        GameHost.call(foe, "stun");
        assertEquals(0, GameHost.call(hero, "applyPickup", foe));
    }

    @Test
    public void aStunnedFoeRevivesOnlyWhileTheHeroIsNotFrozen() {
        Object screen = atLevel(2);
        Object map = GameHost.get(screen, "tileMap");
        Object foe = ((Object[]) GameHost.get(screen, "enemies"))[0];
        GameHost.call(foe, "stun");
        GameHost.set(GameHost.get(screen, "hero"), "freezeTimer", 3);
        GameHost.call(foe, "update", map, screen);
        // The stun starts the revive timer at 60, and it holds there while the hero's freeze timer
        // runs.
        assertEquals(60, GameHost.getInt(foe, "reviveTimer"));
        GameHost.set(GameHost.get(screen, "hero"), "freezeTimer", 0);
        GameHost.call(foe, "update", map, screen);
        // With the freeze over, each update counts down one step.
        assertEquals(59, GameHost.getInt(foe, "reviveTimer"));
    }

    @Test
    public void theBonusTallyAddsExactlyTheBonus() {
        Object screen = GameHost.halted();
        Object hero = GameHost.get(screen, "hero");
        // A bonus under 25 points, with one second left, must end its tally too.
        long[][] cases = {{101400L, 1010}, {1400L, 10}};
        for (long[] c : cases) {
            GameHost.set(hero, "score", 0);
            GameHost.set(screen, "phase", 2);
            GameHost.set(screen, "bonusDone", false);
            GameHost.set(screen, "timeBonusPending", true);
            GameHost.set(screen, "bonusTime", c[0]);
            // A time a minute ahead lets each call take its next tally step at once. The 40-call
            // cap ends the loop if the tally never finishes.
            long later = System.currentTimeMillis() + 60000L;
            for (int i = 0; i < 40 && !(Boolean) GameHost.get(screen, "bonusDone"); i++) {
                GameHost.call(screen, "updateCompleted", later);
            }
            assertEquals(true, GameHost.get(screen, "bonusDone"));
            assertEquals(c[1], GameHost.getInt(hero, "score"));
            // The tally counter is back to 0 once the whole bonus has been added.
            assertEquals(0, GameHost.getInt(screen, "bonusCounter"));
        }
    }

    @Test
    public void aFallLeftTracesItsOwnPathAcrossTheCells() {
        // Level 1's ledge on row 8 begins at column 6. The hero's feet fall left past its edge,
        // from column 6 of row 7 into column 5 of row 8, where he must not land.
        Object screen = atLevel(1);
        Object hero = GameHost.get(screen, "hero");
        // Here posX + 16 is 145, inside column 6, which starts at 144. The feet sit at 95, one
        // pixel above row 8's top at 96.
        GameHost.call(hero, "setPosition", 6 * 24 + 1 - 16, 8 * 12 - 1 - 30);
        // One step moves him 2 px left and 2 px down. His feet end at x 143 in column 5 and y 97
        // in row 8, an empty cell, so he is still falling.
        GameHost.call(hero, "jump", -2, 2, 0, 0);
        GameHost.set(hero, "moveState", 4);
        GameHost.call(hero, "update", GameHost.get(screen, "tileMap"));
        assertEquals(4, GameHost.getInt(hero, "moveState"));
        assertEquals(8 * 12 + 1 - 30, GameHost.getInt(hero, "posY"));
    }

    @Test
    public void cloudsWrapPastTheTopAndCatchAFallingHero() {
        Object screen = atLevel(4);
        Object map = GameHost.get(screen, "tileMap");
        Object cloud = ((Object[]) GameHost.get(screen, "clouds"))[0];
        GameHost.set(cloud, "positions", new int[] {-33, 100, 200});
        GameHost.call(cloud, "update", screen, 0, map);
        // Each update moves a cloud up 6 px. The one above the top, at -33, wraps to 420.
        assertArrayEquals(new int[] {420, 94, 194}, (int[]) GameHost.get(cloud, "positions"));

        // Level 4's cloud rides up column 9; the hero falls onto the one at 194.
        Object hero = GameHost.get(screen, "hero");
        GameHost.set(hero, "moveState", 4);
        // The hero's feet are 4 px into the cloud at 194.
        GameHost.call(hero, "setPosition", 9 * 24 + 6, 194 - 32 + 4);
        // checkHit gets the earlier y, 8 px higher, so the fall crossed the cloud's top and the
        // hero is snapped onto it at 194 - 32.
        assertEquals(true, GameHost.call(screen, "checkHit", hero, 9 * 24 + 6, 194 - 32 - 8));
        assertEquals(194 - 32, GameHost.getInt(hero, "posY"));
        GameHost.call(hero, "setPosition", 0, 194 - 32 + 4);
        // At x 0 no cloud is under him, so the same fall is not caught.
        assertEquals(false, GameHost.call(screen, "checkHit", hero, 0, 194 - 32 - 8));
    }
}
