/*
 * Runs the MIDlet lifecycle around one shared MonkeyKingScreen. startApp gets the Display once and
 * shows the screen. getScreen builds that screen lazily on its first call: it reads the language
 * resource, then picks colours for two-colour or colour displays. pauseApp and destroyApp forward
 * to the screen and the sound manager, and settings are saved only when they are marked dirty.
 * Static helpers read a record from a record store synchronously, hand record writes to a
 * background RecordWriter thread, and read one text line with backslash-n escapes from a stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameMIDlet extends MIDlet {
    
    /**
     * Static, so the Display fetched on the first start is kept across later startApp calls after
     * a pause; getScreen reads numColors from it, so it must be set before getScreen runs.
     */
    static Display display = null;
    static MonkeyKingScreen screen;
    String supportedLangs = "en,de,fr,it,es,pt";
    String langLine = "en,de,fr,it,es,pt";
    String langCode = "en";
    String encoding = "iso-8859-1";
    static int closeCode = 8;
    static int closeRecordStoreCode = 12;

    protected final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        display.setCurrent(getScreen());
    }

    /**
     * Reads the language line and the encoding from the "lang" resource.
     */
    protected final void loadLang()
     {        
        InputStream langStream = this.getClass().getResourceAsStream("lang");
        // Shared by both reads; readLine copies the characters into a new String before the buffer
        // is reused, and each line must fit in 32 characters.
        char[] buffer = new char[32];         
        try {
            // The first line is the language line; its first two characters, lowercased, become
            // langCode, e.g. "DE,en" gives "de". The second line is the encoding.
            langLine = readLine(langStream, buffer);             
            langCode = langLine.substring(0, 2).toLowerCase();             
            encoding = readLine(langStream, buffer);
        } catch (IOException ex) {
        } finally {
            // Closing is attempted even when reading failed, and any exception from close is
            // dropped.
            try { langStream.close(); } catch (Exception ex) {}
        }
        

    }

    /**
     * Builds the screen only once; later calls return the cached static instance.
     */
    private final MonkeyKingScreen getScreen() {
        if (screen == null) {
            try {
                // Any exception from loading the language is dropped, so the screen is still built
                // with whatever language fields were set by then.
                loadLang();
     
            } catch (Exception e) {
            }
            screen = new MonkeyKingScreen(this);
            // Relies on display already set by startApp; a two-colour display gets white
            // backgrounds and black text instead of the colour scheme.
            if (display.numColors() == 2) {
                screen.backgroundColor = 0xffffff;
                screen.gameOverColor = 0xffffff;
                screen.textColor = 0;
            } else {
                screen.backgroundColor = 0;
                screen.gameOverColor = 0x1133;
                screen.textColor = 0xffff00;
            }
            screen.startGame(false);
        }
        return screen;
    }

    /**
     * Only touches the game when a screen was built; notifyPaused is called in either case.
     */
    protected final void pauseApp() {
        if (screen != null) {
            GameView.dispatchCommand(8, null, -1, -1);                       
            screen.pauseGame();                                              
        }
        notifyPaused();
    }

    protected final void destroyApp(boolean unconditional) {
        if (screen != null) {
            // Settings are written only when a screen exists and they are marked dirty; sounds are
            // stopped before the MIDlet reports itself destroyed.
            if (MonkeyKingScreen.settingsDirty) {
                MonkeyKingScreen.saveSettings();
            }
        }
        GameView.soundManager.stopAll();
        notifyDestroyed();
    }

    /**
     * Returns null when the named store does not exist, since it is opened without creating it.
     * Other record store errors, such as a bad record id, reach the caller after the store has
     * been closed.
     */
    public static final byte[] readRecord(String storageName, int recordId) throws RecordStoreException {
        byte[] data = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storageName, false);
        } catch (RecordStoreNotFoundException ex) {}
        if (rs != null) {
            try {
                data = rs.getRecord(recordId);
            } finally {
                rs.closeRecordStore();
            }
        }
        return data;
    }

    public static final void writeRecord(String storageName, byte[] buffer, int recordId) {
        // Set before the thread starts, so the flag is already true for the whole write.
        MonkeyKingScreen.showMessageBox = true;                                                  
        RecordWriter rw = new RecordWriter(storageName, recordId, buffer);  
        // The write runs on its own thread, which clears the message box flag when it has ended.
        new Thread(rw).start();   
    }

    /**
     * Reads bytes one at a time up to a newline or end of stream and stores each byte as one char,
     * so multi-byte encodings are not decoded. Carriage returns are dropped, and a backslash
     * followed by n becomes a real line break. Returns null when nothing was stored, so an empty
     * line and end of stream look the same to the caller. Example: bytes a, \, n, b, LF give "a",
     * newline, "b".
     */
    public static final String readLine(InputStream is, char[] buffer) throws IOException {
        int c;
        int i = 0;
        boolean readMore = true;
        boolean escaped = false;
        while (readMore) {
            c = is.read();
            if (c == '\n' || c == -1) {
                readMore = false;
                continue;
            }
            if (c == '\\') {
                escaped = true;
                // The backslash is stored in case the next character is not n; for example, "\t"
                // is kept as both characters.
                buffer[i++] = (char) c;
            } else if (c != '\r') {
                // Any character after a backslash ends the escape, but only n is translated.
                if (escaped) {
                    escaped = false;
                    if (c == 0x6e) {
                        // replace the stored backslash with a line break
                        i--;
                        c = '\n';
                        System.out.println("Processing  \\ n");
                    }
                }
                buffer[i++] = (char) c;
            }
        }
        return i == 0 ? null : new String(buffer, 0, i);
    }
}
