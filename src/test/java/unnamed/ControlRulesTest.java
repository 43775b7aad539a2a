/*
 * Checks two input rules of a halted game screen by calling its methods directly. The first rule
 * is menu navigation with wrap-around. The second is how a newly pressed key combines with the
 * held input state. Each test stops the game loop first, so no frame changes the state between the
 * calls and the reads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ControlRulesTest {

    @Test
    public void menusWrapAroundAndSkipTheHiddenFirstItem() {
        Object screen = GameHost.halted();
        // With the last argument true, the ends wrap: 1 goes to 6 and 6 goes to 1. With it false,
        // the case from 1 gives 0.
        assertEquals(6, GameHost.call(screen, "navigate", 1, -1, 1, 0, 6, true));
        assertEquals(1, GameHost.call(screen, "navigate", 6, -1, 6, 0, 6, true));
        assertEquals(0, GameHost.call(screen, "navigate", 1, -1, 1, 0, 6, false));
        assertEquals(0, GameHost.call(screen, "navigate", 5, 3, 2, 0, 2, false));
    }

    /**
     * Seeds the held state, feeds one key through setInputState and returns the combined state it
     * leaves behind.
     */
    private static int input(Object screen, int held, int key) {
        GameHost.set(screen, "inputState", held);
        GameHost.call(screen, "setInputState", key);
        return GameHost.getInt(screen, "inputState");
    }

    @Test
    public void oppositeKeysCancelAndNoJumpStartsInTheAir() {
        Object screen = GameHost.halted();
        // Each case is {held, key, expected}. For example, held 5 with key 2 gives 0, and held 0
        // with key 5 gives 5.
        int[][] cases = {{5, 2, 0}, {2, 5, 0}, {1, 6, 0}, {6, 1, 0}, {5, 1, 1}, {0, 5, 5}, {2, 8, 8}};
        for (int[] c : cases) {
            assertEquals("held " + c[0] + " key " + c[1], c[2], input(screen, c[0], c[1]));
        }
        // With the hero's moveState set to 4, the held-2-plus-8 case that gave 8 above must give
        // 0.
        GameHost.set(GameHost.get(screen, "hero"), "moveState", 4);
        assertEquals(0, input(screen, 2, 8));
    }
}
