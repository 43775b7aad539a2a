/*
 * Checks that each way of leaving the game writes the pending settings and stops it. The ways are
 * the menu's exit item, Back from the main menu and the host's own destroy call. Each case changes
 * a setting only in memory and marks it dirty. Then only the exit path can store it, and the
 * settings record is polled until byte 1 reads the 0 written there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitJobsTest {

    /** Changes an option behind the menus' back, so only the exit can save it. */
    private static void changeVibration() {
        ((byte[]) GameHost.get("GameView", "settings"))[1] = 0;
        GameHost.set("MonkeyKingScreen", "settingsDirty", true);
    }

    private static void assertSavedAndDestroyed() {
        // The host has let the game go once its current MIDlet is no longer this game's.
        GameHost.until("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() != GameHost.midlet());
        assertEquals(true, GameHost.get("MonkeyKingScreen", "gameStopped"));
        GameHost.untilSaved(1, 0);
    }

    @Test
    public void theExitItemAndBackFromTheMenuEndTheGame() {
        GameHost.start(8);
        changeVibration();
        // From the main menu's hidden first item, up wraps to the last item, which a select then
        // chooses.
        GameHost.key(-1);
        // The host's event thread is held, so the game's next frame waits for a paint queued
        // behind the exit key.
        ((Display) GameHost.get("GameMIDlet", "display")).callSerially(() -> {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        GameHost.key(-5);
        assertSavedAndDestroyed();

        GameHost.start(8);
        changeVibration();
        // Back pressed at the main menu ends the game the same way as the exit item.
        GameHost.key(-7);
        assertSavedAndDestroyed();
    }

    @Test
    public void theHostsDestroySavesAndStopsTheSound() throws Exception {
        GameHost.play(1);
        Object sound = GameHost.get("GameView", "soundManager");
        GameHost.until("the theme", () -> "theme".equals(GameHost.get(sound, "currentName")));
        changeVibration();
        // After the host's unconditional destroy, the playing player must be closed and the dirty
        // settings saved.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertEquals(Player.CLOSED, ((Player) GameHost.get(sound, "current")).getState());
        GameHost.untilSaved(1, 0);
    }
}
