package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorldRulesTest {

    @Test
    public void aHazardCellThrowsTheHeroAgainstHisWay() {
        Object screen = GameHost.halted();
        GameHost.call(GameHost.get(screen, "tileMap"), "loadLevel", 2);
        GameHost.call(screen, "enterScreen", "Select");
        Object hero = GameHost.get(screen, "hero");
        int[][] cases = {{2, -6}, {8, 0}, {1, 6}};
        for (int[] c : cases) {
            // Level 2 has a hazard cell at column 9 of its floor row 18.
            GameHost.call(hero, "setPosition", 9 * 24 + 12 - 16, 18 * 12 - 32);
            GameHost.set(hero, "direction", c[0]);
            GameHost.call(screen, "updateWorld");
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
        assertArrayEquals(new int[] {1, 2, 3, 4, 3, 2, 1, 0, 1, 2}, frames);
    }
}
