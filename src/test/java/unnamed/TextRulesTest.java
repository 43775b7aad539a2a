/*
 * Checks the game's text helpers on a halted game. These are comma splitting, line reading from a
 * byte stream and wrapping text to a width.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class TextRulesTest {

    @Test
    public void listsSplitAtEveryComma() {
        GameHost.halted();
        assertArrayEquals(new String[] {"en", "de"}, (String[]) GameHost.call("GameView", "splitCsv", "en,de"));
        // Empty fields between commas are kept as empty strings.
        assertArrayEquals(new String[] {"a", "", "b"}, (String[]) GameHost.call("GameView", "splitCsv", "a,,b"));
        assertArrayEquals(new String[] {"x"}, (String[]) GameHost.call("GameView", "splitCsv", "x"));
    }

    @Test
    public void linesTurnBackslashNIntoABreakAndEndAtAnEmptyLine() {
        GameHost.halted();
        // A literal backslash-n becomes a line break, other backslash pairs stay as they are, and
        // CR LF ends a line. The empty line ends the reading, so z is never returned.
        InputStream in = new ByteArrayInputStream("ab\\ncd\r\nx\\ty\n\nz".getBytes());
        char[] buffer = new char[32];
        assertEquals("ab\ncd", GameHost.call("GameMIDlet", "readLine", in, buffer));
        assertEquals("x\\ty", GameHost.call("GameMIDlet", "readLine", in, buffer));
        assertNull(GameHost.call("GameMIDlet", "readLine", in, buffer));
        assertNull(GameHost.call("GameMIDlet", "readLine", new ByteArrayInputStream(new byte[0]), buffer));
    }

    @Test
    public void textWrapsAtCaretsAndAtTheLastSpaceThatFits() {
        GameHost.halted();
        Object font = GameHost.get("GameView", "smallFontInfo");
        // The result holds one end index per line. Here the carets are at 2 and 5.
        assertArrayEquals(new int[] {2, 5}, (int[]) GameHost.call("MonkeyKingScreen", "wrapText", "AB^CD^", font, 0, 0, 170, 100));
        // A and B are 8 px wide and a space 2 px, so at 40 px the second word goes to a new line.
        assertArrayEquals(new int[] {4, 9}, (int[]) GameHost.call("MonkeyKingScreen", "wrapText", "AAAA BBBB^", font, 0, 0, 40, 100));
    }
}
