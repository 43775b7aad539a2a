package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ScoreRulesTest {

    @Test
    public void theSavingBoxStaysUpUntilTheWriteHasEnded() throws Exception {
        GameHost.halted();
        RecordStore store = RecordStore.openRecordStore("MK1", true);
        synchronized (store) {
            GameHost.call("GameMIDlet", "writeRecord", "MK1", new byte[] {1, 2, 3}, 1);
            Thread.sleep(200L);
            assertTrue((Boolean) GameHost.get("MonkeyKingScreen", "showMessageBox"));
        }
        GameHost.until("the box to go", () -> !(Boolean) GameHost.get("MonkeyKingScreen", "showMessageBox"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) GameHost.call("GameMIDlet", "readRecord", "MK1", 1));
    }

    @Test
    public void aScoreThatDoesNotFitTheTableAsksForNoName() {
        Object screen = GameHost.halted();
        for (int i = 0; i < 4; i++) {
            GameHost.call("MonkeyKingScreen", "saveHighScore", "A", 500, 6);
        }
        GameHost.set(GameHost.get(screen, "hero"), "score", 10);
        GameHost.set(screen, "timeBonusPending", false);
        GameHost.set(screen, "screenState", 4);
        GameHost.call(screen, "updateGameOver", 3001L);
        assertEquals(8, GameHost.state());
    }
}
