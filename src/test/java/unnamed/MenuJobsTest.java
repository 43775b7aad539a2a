/*
 * Drives the main menu's items through real key presses on a running game. Each item's effect is
 * then read back from the game's static state. The items covered are new game, the level list,
 * options, high scores with name entry, help, about, and saving options for the next start. Waits
 * poll the game's fields because key presses are handled on the host's threads, not the test's.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class MenuJobsTest {

    /** From the main menu's first shown item, goes down to an item, chooses it and waits for it. */
    private static void openItem(int item) {
        // Presses down once per step, starting from item 1, the first item shown.
        for (int i = 1; i < item; i++) {
            GameHost.key(-2);
        }
        GameHost.key(-5);
        // menuChoice takes the chosen item's number once the game has handled the select.
        GameHost.until("menu item " + item, () -> GameHost.getInt("MonkeyKingScreen", "menuChoice") == item);
    }

    private static int rows(Object screen) {
        return GameHost.getInt(GameHost.get(screen, "tileMap"), "rows");
    }

    @Test
    public void newGameStartsLevelOneOrTheChosenLevel() {
        Object screen = GameHost.start(8);
        // With one unlocked level, selecting new game goes straight to the intro of level 1.
        GameHost.key(-5);
        GameHost.until("the intro", () -> GameHost.state() == 0);
        assertEquals(1, GameHost.getInt(screen, "level"));
        assertEquals(19, rows(screen));
        assertEquals(2, GameHost.getInt(GameHost.get(screen, "tileMap"), "itemCount"));

        Object again = GameHost.start(8);
        GameHost.set("MonkeyKingScreen", "unlockedLevels", 3);
        GameHost.key(-5);
        // With three levels unlocked, new game first opens a level list, so menuChoice becomes 1
        // while the screen stays in state 8. Two downs then pick level 3, whose map has 24 rows.
        GameHost.until("the level list", () -> GameHost.getInt("MonkeyKingScreen", "menuChoice") == 1);
        assertEquals(8, GameHost.state());
        GameHost.key(-2);
        GameHost.key(-2);
        GameHost.key(-5);
        GameHost.until("the intro", () -> GameHost.state() == 0);
        assertEquals(3, GameHost.getInt(again, "level"));
        assertEquals(24, rows(again));
    }

    private static byte flag(int index) {
        return ((byte[]) GameHost.get("GameView", "settings"))[index];
    }

    private static String newGameText() {
        return ((String[]) GameHost.get("GameView", "mainMenuItems"))[1];
    }

    @Test
    public void optionsCycleVolumeToggleVibrationAndSwitchLanguage() {
        GameHost.start(8);
        openItem(3);
        // Each select on the volume item moves the stored flag and the player's volume together.
        int[] volumes = new int[4];
        for (int i = 0; i < volumes.length; i++) {
            int before = flag(0);
            GameHost.key(-5);
            GameHost.until("a volume step", () -> flag(0) != before);
            volumes[i] = GameHost.getInt("SoundPlayer", "volume");
            assertEquals(volumes[i], flag(0));
        }
        // The first step gave 2, so the volume started at 1, and it wraps from 3 back to 0.
        assertArrayEquals(new int[] {2, 3, 0, 1}, volumes);

        // One down reaches vibration, and each select flips settings byte 1 between 1 and 0.
        GameHost.key(-2);
        GameHost.key(-5);
        GameHost.until("vibration off", () -> flag(1) == 0);
        GameHost.key(-5);
        GameHost.until("vibration on", () -> flag(1) == 1);

        // The next item switches the language, which is seen in the main menu's new-game text.
        GameHost.key(-2);
        GameHost.key(-5);
        GameHost.until("German", () -> "Neues Spiel".equals(newGameText()));
        GameHost.key(-5);
        GameHost.until("English", () -> "New game".equals(newGameText()));
    }

    private static Vector<?> table() {
        return (Vector<?>) GameHost.get("MonkeyKingScreen", "highScores");
    }

    private static String[] entry(int i) {
        return (String[]) table().elementAt(i);
    }

    private static int nameRow() {
        return GameHost.getInt("MonkeyKingScreen", "nameCharRow");
    }

    private static int nameCol() {
        return GameHost.getInt("MonkeyKingScreen", "nameCharCol");
    }

    /** Moves the name entry cursor to a cell of the character grid and chooses it. */
    private static void choose(int row, int col) {
        // Rows only step downward. To reach a row above, the cursor must wrap past the last row,
        // or this loop would time out.
        while (nameRow() != row) {
            int from = nameRow();
            GameHost.key(-2);
            GameHost.until("a row step", () -> nameRow() != from);
        }
        while (nameCol() != col) {
            int from = nameCol();
            // -4 moves right and -3 moves left.
            GameHost.key(nameCol() < col ? -4 : -3);
            GameHost.until("a column step", () -> nameCol() != from);
        }
        String name = (String) GameHost.get("MonkeyKingScreen", "nameInput");
        GameHost.key(-5);
        // Choosing the done cell ends entry without changing the name, so leaving state 9 also
        // counts as the choice.
        GameHost.until("the choice", () -> !name.equals(GameHost.get("MonkeyKingScreen", "nameInput"))
                || GameHost.state() != 9);
    }

    @Test
    public void highScoresShowTheDefaultsAndTakeAName() {
        Object screen = GameHost.start(8);
        openItem(2);
        // The defaults fill six entries, with the top one at 2500.
        assertEquals(6, table().size());
        assertArrayEquals(new String[] {"Saiyuki", "2500"}, entry(0));

        GameHost.key(-7);
        GameHost.until("the main menu", () -> GameHost.getInt("MonkeyKingScreen", "menuChoice") == -1);
        GameHost.set(GameHost.get(screen, "hero"), "score", 2000);
        // Forces name entry directly with a score of 2000.
        GameHost.set(screen, "screenState", 9);
        // The grid rows: ABCDEFGHIJ, KLMNOPQRST, UVWXYZ0123, 456789.-{ and done.
        int[][] keys = {{1, 8}, {2, 1}, {3, 8}, {0, 0}, {1, 7}, {2, 0}, {1, 0}, {0, 0}, {1, 3}, {3, 9}};
        // The cell at row 3, column 8 deletes the last character, so the wrongly chosen second
        // letter is removed and the name spells SARUKAN.
        for (int[] k : keys) {
            choose(k[0], k[1]);
        }
        GameHost.until("the table", () -> GameHost.state() == 8);
        // 2000 takes slot 2, the first default entry that is lower.
        assertArrayEquals(new String[] {"SARUKAN", "2000"}, entry(2));
        assertEquals(8, GameHost.getInt("MonkeyKingScreen", "unlockedLevels"));

        // The table is written in the background. Record 3 has only more than one byte once the
        // table has been stored.
        GameHost.until("the saved table", () -> {
            byte[] saved = GameHost.record("MK1", 3);
            return saved != null && saved.length > 1;
        });
        // Emptying the in-memory table before the load shows that the seven entries come from the
        // store: the six defaults plus the new one.
        table().removeAllElements();
        GameHost.call("MonkeyKingScreen", "loadHighScores");
        assertEquals(7, table().size());
        assertArrayEquals(new String[] {"SARUKAN", "2000"}, entry(2));
    }

    private static int page() {
        return GameHost.getInt("MonkeyKingScreen", "scrollOffset");
    }

    @Test
    public void helpAndAboutPageTheirWrappedTexts() {
        GameHost.start(8);
        openItem(4);
        // The help text wraps to two pages.
        GameHost.until("two help pages", () -> GameHost.getInt("MonkeyKingScreen", "pageCount") == 2);
        GameHost.key(-2);
        GameHost.until("page 2", () -> page() == 1);
        // The second down is at the last page and does not move, so a single up returns to page 0.
        GameHost.key(-2);
        GameHost.key(-1);
        GameHost.until("page 1", () -> page() == 0);
        // Up at page 0 stays there. Back then leaves help with the page reset to 0.
        GameHost.key(-1);
        GameHost.key(-7);
        GameHost.until("the main menu", () -> GameHost.getInt("MonkeyKingScreen", "menuChoice") == -1);
        assertEquals(0, page());

        // The menu cursor is kept on the help item after Back, so one down reaches about, item 5.
        GameHost.key(-2);
        GameHost.key(-5);
        GameHost.until("the about page", () -> GameHost.getInt("MonkeyKingScreen", "menuChoice") == 5);
        GameHost.until("one about page", () -> GameHost.getInt("MonkeyKingScreen", "pageCount") == 1);
    }

    @Test
    public void aChangedOptionIsSavedOnLeavingAndReadAtTheNextStart() throws Exception {
        GameHost.start(8);
        openItem(3);
        // One volume step, from 1 to 2 as above, followed by Back stores the settings.
        GameHost.key(-5);
        GameHost.key(-7);
        GameHost.untilSaved(0, 2);
        ((byte[]) GameHost.get("GameView", "settings"))[0] = 1;
        // Building a new screen reads the settings from the store, overwriting the 1 just put in
        // memory.
        GameHost.type("MonkeyKingScreen").getConstructors()[0].newInstance(GameHost.midlet());
        assertEquals(2, flag(0));
    }
}
