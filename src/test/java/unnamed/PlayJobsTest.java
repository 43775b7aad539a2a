/*
 * Plays real levels through the host's key presses and checks what play does. It covers movement,
 * the camera, pickups, enemies, lost lives, level completion, pause and the tunes. Tests put the
 * hero where they need him with GameHost.place, or by setting fields of the live game. They then
 * wait for the running loop to react. Map cells are 24 px wide and 12 px high.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class PlayJobsTest {

    private static int heroInt(Object screen, String field) {
        return GameHost.getInt(GameHost.get(screen, "hero"), field);
    }

    private static long timeLeft(Object screen) {
        return (Long) GameHost.get(screen, "timeLeft");
    }

    @Test
    public void playWalksJumpsClimbsAndTheCameraFollows() {
        Object screen = GameHost.play(1);
        long clock = timeLeft(screen);
        // Waits for the first clock tick, so play frames are running before any key is sent.
        GameHost.until("the clock to run", () -> timeLeft(screen) < clock);
        int floorY = heroInt(screen, "posY");
        int x0 = heroInt(screen, "posX");
        GameHost.key(-4);
        GameHost.until("a walk right", () -> heroInt(screen, "posX") > x0 + 30);
        // Two left presses are needed to turn a rightward walk into a leftward one.
        GameHost.key(-3);
        GameHost.key(-3);
        int x1 = heroInt(screen, "posX");
        GameHost.until("a walk back left", () -> heroInt(screen, "posX") < x1 - 12);
        GameHost.key(-4);
        GameHost.key(-5);
        GameHost.until("a jump", () -> heroInt(screen, "posY") < floorY - 12);
        // A jump ends back at the same floor height, with moveState 1.
        GameHost.until("the landing", () -> heroInt(screen, "moveState") == 1 && heroInt(screen, "posY") == floorY);
        GameHost.key(-4);
        // The ladder in level 1 is reached at x 150.
        GameHost.until("the ladder", () -> heroInt(screen, "posX") >= 150);
        GameHost.key(-1);
        GameHost.until("a climb", () -> heroInt(screen, "posY") < floorY - 30);
        assertTrue((Boolean) GameHost.get(GameHost.get(screen, "hero"), "onLadder"));
        assertTrue(GameHost.getInt(GameHost.get(screen, "tileMap"), "cameraX") > 0);
    }

    /** Puts the hero on an enemy's spot, feet on the same floor. */
    private static void onto(Object screen, Object enemy) {
        // The hero's posY is 4 px below the enemy's, so both stand on the same floor.
        GameHost.place(GameHost.get(screen, "hero"), GameHost.getInt(enemy, "posX"), GameHost.getInt(enemy, "posY") + 4);
    }

    @Test
    public void pickupsScoreAndFoesHurtOrAreStunned() {
        Object screen = GameHost.play(8);
        Object hero = GameHost.get(screen, "hero");
        Object tileMap = GameHost.get(screen, "tileMap");
        Object[] enemies = (Object[]) GameHost.get(screen, "enemies");

        long before = timeLeft(screen);
        onto(screen, enemies[0]);
        GameHost.until("a hurt", () -> GameHost.getInt(hero, "freezeTimer") > 0);
        // A hurt takes at least 60000 ms off the clock. It sets the freeze timer without freezing
        // the enemies.
        assertTrue(before - timeLeft(screen) >= 60000L);
        assertEquals(false, GameHost.get(hero, "frozen"));

        // Level 8: a peach at column 1 of row 4, a buddha at column 2 of row 16, a gem at column
        // 6 of row 10; the hero walks into each from the left.
        int items = GameHost.getInt(tileMap, "itemCount");
        // A posY of (r + 1) * 12 - 32 stands the hero on row r's floor, here row 4, at the left
        // edge of the map.
        GameHost.place(hero, 0, 5 * 12 - 32);
        GameHost.key(-4);
        GameHost.until("the peach", () -> GameHost.getInt(tileMap, "itemCount") == items - 1);
        assertEquals(250, GameHost.getInt(hero, "score"));

        GameHost.key(-3);
        long time = timeLeft(screen);
        GameHost.place(hero, 24, 17 * 12 - 32);
        GameHost.key(-4);
        GameHost.until("the buddha", () -> GameHost.getInt(hero, "score") > 250);
        // The buddha's score is some multiple of 25. Taking it also adds time to the clock.
        assertEquals(0, (GameHost.getInt(hero, "score") - 250) % 25);
        assertTrue(timeLeft(screen) > time);

        GameHost.key(-3);
        GameHost.place(hero, 126, 11 * 12 - 32);
        GameHost.key(-4);
        // The gem sets the freeze timer to at least 6 and freezes the enemies.
        GameHost.until("the gem", () -> GameHost.getInt(hero, "freezeTimer") >= 6);
        assertEquals(true, GameHost.get(hero, "frozen"));

        GameHost.key(-3);
        int score = GameHost.getInt(hero, "score");
        // A frozen enemy that is touched is stunned rather than hurting, and it gives 750 points.
        onto(screen, enemies[1]);
        GameHost.until("a stun", () -> GameHost.getInt(enemies[1], "reviveTimer") > 0);
        assertEquals(score + 750, GameHost.getInt(hero, "score"));
    }

    @Test
    public void aLifeIsLostToTheClockAndTheLastOneEndsTheGame() {
        Object screen = GameHost.play(1);
        Object hero = GameHost.get(screen, "hero");
        int x = GameHost.getInt(hero, "posX");
        int y = GameHost.getInt(hero, "posY");
        GameHost.key(-4);
        // 300 ms is left to run out within a few frames. A lost life shows state 3, and play
        // resumes with the hero back at his start spot.
        GameHost.set(screen, "timeLeft", 300L);
        GameHost.until("a life lost", () -> GameHost.state() == 3);
        assertEquals(3, GameHost.getInt(hero, "lives"));
        GameHost.until("play again", () -> GameHost.state() == 1);
        assertEquals(x, GameHost.getInt(hero, "posX"));
        assertEquals(y, GameHost.getInt(hero, "posY"));

        screen = GameHost.play(1);
        Object last = GameHost.get(screen, "hero");
        GameHost.set(last, "lives", 1);
        // y 19 * 12 + 24 is below level 1's 19 rows, so the hero falls out of the map and loses
        // his last life.
        GameHost.call(last, "setPosition", 0, 19 * 12 + 24);
        GameHost.until("game over", () -> GameHost.state() == 4);
        long bonusTime = (Long) GameHost.get(screen, "bonusTime");
        GameHost.until("the bonus", () -> GameHost.getInt(last, "score") > 0);
        // The bonus is 10 points per whole second. For example, 101400 ms gives 1010.
        assertEquals(10 * (int) (bonusTime / 1000L), GameHost.getInt(last, "score"));
        // Even this bonus-only score leads on to name entry, state 9.
        GameHost.until("name entry", () -> GameHost.state() == 9);
    }

    /** Puts the hero left of a peach and walks him into it; it must be the level's last. */
    private static void takeLastPeach(Object screen) {
        Object hero = GameHost.get(screen, "hero");
        Object peach = ((Object[]) GameHost.get(screen, "items"))[0];
        // Setting the item count to 1 makes this peach the last one, so taking it completes the
        // level.
        GameHost.set(GameHost.get(screen, "tileMap"), "itemCount", 1);
        // Starts 18 px left of the peach and 8 px higher, so walking right meets it.
        GameHost.place(hero, GameHost.getInt(peach, "posX") - 18, GameHost.getInt(peach, "posY") - 8);
        GameHost.key(-4);
        GameHost.until("the level's end", () -> GameHost.state() == 2);
    }

    @Test
    public void aCompletedLevelCountsItsBonusAndLeadsOn() {
        Object screen = GameHost.play(2);
        Object hero = GameHost.get(screen, "hero");
        takeLastPeach(screen);
        GameHost.until("the tally", () -> (Boolean) GameHost.get(screen, "bonusDone"));
        int bonus = 10 * (int) ((Long) GameHost.get(screen, "bonusTime") / 1000L);
        GameHost.until("the key prompt", () -> GameHost.getInt(screen, "phase") == 5);
        // The peach's 250 points plus the time bonus.
        assertEquals(250 + bonus, GameHost.getInt(hero, "score"));
        // Completing level 2 unlocks level 3, and the next level starts with 5 lives.
        assertEquals(3, GameHost.getInt("MonkeyKingScreen", "unlockedLevels"));
        GameHost.key(-5);
        GameHost.until("level 3", () -> GameHost.state() == 0);
        assertEquals(3, GameHost.getInt(screen, "level"));
        assertEquals(5, GameHost.getInt(hero, "lives"));
        GameHost.until("play", () -> GameHost.state() == 1);

        // Marks the running level as level 8, so the next completion is the final one and shows
        // the ending, phase 3.
        GameHost.set(screen, "level", 8);
        takeLastPeach(screen);
        GameHost.until("the ending", () -> GameHost.getInt(screen, "phase") == 3);
        GameHost.until("the key prompt", () -> GameHost.getInt(screen, "phase") == 5);
        GameHost.key(-5);
        GameHost.until("level 1 again", () -> GameHost.state() == 0);
        assertEquals(1, GameHost.getInt(screen, "level"));
        // After the ending the game restarts at level 1. The frame delay is 90, all 8 levels are
        // unlocked and the settings are marked for saving.
        assertEquals(90L, GameHost.get(screen, "frameDelay"));
        assertEquals(8, GameHost.getInt("MonkeyKingScreen", "unlockedLevels"));
        assertEquals(true, GameHost.get("MonkeyKingScreen", "settingsDirty"));
    }

    @Test
    public void pauseResumesOrQuitsAndTheHostPausesToo() {
        GameHost.play(1);
        GameHost.key(-7);
        GameHost.until("the pause menu", () -> GameHost.state() == 7);
        GameHost.key(-5);
        GameHost.until("play resumed", () -> GameHost.state() == 1);
        GameHost.key(-7);
        // From the pause menu, down then select takes the second item, which returns to the main
        // menu.
        GameHost.key(-2);
        GameHost.key(-5);
        GameHost.until("the main menu", () -> GameHost.state() == 8);

        GameHost.key(-5);
        GameHost.until("play", () -> GameHost.state() == 1);
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        // The state is read at once with no wait: the host's pause moves the game into the pause
        // state during the call.
        assertEquals(7, GameHost.state());
    }

    @Test
    public void tunesPlayForPlayALostLifeAndACompletedLevel() {
        Object screen = GameHost.play(1);
        Object sound = GameHost.get("GameView", "soundManager");
        GameHost.until("the theme", () -> "theme".equals(GameHost.get(sound, "currentName")));
        assertEquals(Player.STARTED, ((Player) GameHost.get(sound, "current")).getState());
        // An empty clock loses a life, which starts the lost-life tune.
        GameHost.set(screen, "timeLeft", 0L);
        GameHost.until("the lost-life tune", () -> "lostlife".equals(GameHost.get(sound, "currentName")));
        assertEquals(Player.STARTED, ((Player) GameHost.get(sound, "current")).getState());
        GameHost.until("play again", () -> GameHost.state() == 1);
        takeLastPeach(screen);
        GameHost.until("the congrats tune", () -> "congrats".equals(GameHost.get(sound, "currentName")));
        assertEquals(Player.STARTED, ((Player) GameHost.get(sound, "current")).getState());
    }
}
