/*
 * Drives the game's sound manager directly on a halted game, through GameView.dispatchCommand with
 * command 0 and a tune name. It checks that stopAll closes the current player, and that a tune
 * asked for after a short one has closed itself still starts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundRulesTest {

    private static Player current(Object sound) {
        return (Player) GameHost.get(sound, "current");
    }

    @Test
    public void stopAllClosesThePlayingTune() {
        GameHost.halted();
        Object sound = GameHost.get("GameView", "soundManager");
        GameHost.call("GameView", "dispatchCommand", 0, "theme", -1, -1);
        assertEquals(Player.STARTED, current(sound).getState());
        GameHost.call(sound, "stopAll");
        assertEquals(Player.CLOSED, current(sound).getState());
    }

    @Test
    public void aTuneAskedForAfterAShortOneHasEndedStarts() {
        GameHost.halted();
        Object sound = GameHost.get("GameView", "soundManager");
        GameHost.call("GameView", "dispatchCommand", 0, "lostlife", -1, -1);
        // The short lost-life tune closes its own player when it ends. A request made after that
        // must still open and start the theme.
        GameHost.until("the short tune to end", () -> current(sound).getState() == Player.CLOSED);
        GameHost.call("GameView", "dispatchCommand", 0, "theme", -1, -1);
        assertEquals("theme", GameHost.get(sound, "currentName"));
        assertEquals(Player.STARTED, current(sound).getState());
    }
}
