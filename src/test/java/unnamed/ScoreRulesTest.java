/*
 * Tests the score table and record-store rules by calling the game's static methods on a halted
 * game. The rules covered are the saving box during a background write, slot finding and the
 * table's 15-entry cap, the game-over path for a score that does not fit, and how RecordWriter
 * fills a store.
 */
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
        // While this thread holds the store's monitor, the background write cannot finish. The
        // test expects the saving box to stay up until it does.
        synchronized (store) {
            // writeRecord returns before the write ends, so this thread reaches the check while
            // still holding the lock.
            GameHost.call("GameMIDlet", "writeRecord", "MK1", new byte[] {1, 2, 3}, 1);
            Thread.sleep(200L);
            assertTrue((Boolean) GameHost.get("MonkeyKingScreen", "showMessageBox"));
        }
        GameHost.until("the box to go", () -> !(Boolean) GameHost.get("MonkeyKingScreen", "showMessageBox"));
        assertArrayEquals(new byte[] {1, 2, 3}, GameHost.record("MK1", 1));
    }

    @Test
    public void aScoreThatDoesNotFitTheTableAsksForNoName() {
        Object screen = GameHost.halted();
        for (int i = 0; i < 4; i++) {
            // Four 500 entries added at slot 6 bring the table to ten, too many for a score of 10
            // to fit.
            GameHost.call("MonkeyKingScreen", "saveHighScore", "A", 500, 6);
        }
        GameHost.set(GameHost.get(screen, "hero"), "score", 10);
        GameHost.set(screen, "timeBonusPending", false);
        GameHost.set(screen, "screenState", 4);
        // With a score that fits nowhere, game over goes straight to the main menu, state 8, not
        // to name entry.
        GameHost.call(screen, "updateGameOver", 3001L);
        assertEquals(8, GameHost.state());
    }

    @Test
    public void aScoreTakesTheFirstLowerSlotAndTheTableKeepsFifteen() {
        GameHost.halted();
        // With the six defaults, 2000 lands at slot 2 and 100 goes after them at slot 6.
        assertEquals(2, GameHost.call("MonkeyKingScreen", "findScoreSlot", 2000));
        assertEquals(6, GameHost.call("MonkeyKingScreen", "findScoreSlot", 100));
        for (int i = 6; i < 10; i++) {
            GameHost.call("MonkeyKingScreen", "saveHighScore", "B", 100, i);
        }
        // Once ten entries are present, the lowest being 100, a score of 50 finds no slot.
        assertEquals(-1, GameHost.call("MonkeyKingScreen", "findScoreSlot", 50));
        for (int i = 0; i < 6; i++) {
            // Six inserts at the top take the table to 16 entries. Trimming to 15 drops one from
            // the end, so a B entry is still last.
            GameHost.call("MonkeyKingScreen", "saveHighScore", "C", 3000, 0);
        }
        java.util.Vector<?> table = (java.util.Vector<?>) GameHost.get("MonkeyKingScreen", "highScores");
        assertEquals(15, table.size());
        assertArrayEquals(new String[] {"B", "100"}, (String[]) table.lastElement());
    }

    @Test
    public void theRecordWriterFillsAnEmptyStoreAndOverwritesOneRecordAfter() {
        GameHost.halted();
        GameHost.call(GameHost.make("RecordWriter", "T", 2, new byte[] {7}), "run");
        // Writing record 2 into an empty store also creates records 1 and 3, each holding one zero
        // byte.
        assertArrayEquals(new byte[] {0}, GameHost.record("T", 1));
        assertArrayEquals(new byte[] {7}, GameHost.record("T", 2));
        assertArrayEquals(new byte[] {0}, GameHost.record("T", 3));
        // A second writer changes only its own record and leaves the others as they were.
        GameHost.call(GameHost.make("RecordWriter", "T", 3, new byte[] {8, 9}), "run");
        assertArrayEquals(new byte[] {0}, GameHost.record("T", 1));
        assertArrayEquals(new byte[] {7}, GameHost.record("T", 2));
        assertArrayEquals(new byte[] {8, 9}, GameHost.record("T", 3));
    }
}
