/*
 * Checks that a fresh start passes through states 5 and 6 to the main menu in state 8, and that
 * the menu texts are English.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startGoesThroughLogoAndSplashToTheMenuInEnglish() {
        GameHost.start(5);
        GameHost.until("splash", () -> GameHost.state() == 6);
        GameHost.until("menu", () -> GameHost.state() == 8);
        String[] items = (String[]) GameHost.get("GameView", "mainMenuItems");
        // Item 0 is the hidden first item, so the texts shown run from index 1 to 6.
        assertEquals("New game", items[1]);
        assertEquals("Exit", items[6]);
    }
}
