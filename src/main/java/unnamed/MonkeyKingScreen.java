/*
 * Runs the game on its own thread. That thread loops over screenState, calls the matching update
 * step, repaints, waits for the paint and sleeps out the rest of frameDelay on every pass.
 * paintGame switches on the same screenState to draw, and KEYPRESSED switches on it to send keys
 * to play input, the pause and main menus or name entry, so a new state value needs a branch in
 * all three. During play, enterScreen rebuilds the hero, enemies, clouds and pickups from tileMap,
 * and updateWorld reports collisions as bit flags that run turns into lost time, lost lives or a
 * completed level. Settings, unlocked levels and high scores are kept as records of the "MK1"
 * store through GameMIDlet, and all text is drawn from bitmap fonts described by Object arrays.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Many menu, cursor, score-table and font fields are static, so they keep their values across
 * startGame calls and are shared by every instance.
 */
public class MonkeyKingScreen extends GameView implements Runnable {

    /**
     * Stays true until the time bonus has been settled. updateGameOver adds the bonus once and
     * clears the flag, and a timeout clears it so that no bonus is paid. updateCompleted sets it
     * back to true when the next level loads. While it is false, phase 2 of updateCompleted pays
     * no bonus.
     */
    boolean timeBonusPending = true;

    /**
     * Drives run, paintGame and KEYPRESSED: 0 level intro, 1 play, 2 level completed, 3 lost life,
     * 4 game over, 5 logo, 6 splash, 7 pause menu, 8 main menu, 9 name entry, 255 exit. It starts
     * at 5, so the logo shows first.
     */
    int screenState = 5;
    /**
     * State to return to when the pause menu closes. Only pauseGame sets it, and it is -1 until
     * the first pause.
     */
    int previousState = -1;
    /**
     * Time in milliseconds at which the current state or phase began; the update methods compare
     * the current time against it, so every change that needs a timed wait resets it.
     */
    long stateStart;
    /**
     * Play time left in milliseconds, where 180000 is three minutes. run subtracts each pass's
     * duration during play and takes 60000 per hit; below zero a life is lost. drawHud turns it
     * into the bar length.
     */
    long timeLeft = 180000L;

    /**
     * Counts down with timeLeft during play, but it is reset only when a level's play starts, not
     * after a lost life. It is paid out as 10 points per whole second left.
     */
    long bonusTime = 180000L;

    /**
     * Set after a hit or a lost life and cleared on respawn. While it is true, drawHud swaps the
     * bar's frame on odd frames.
     */
    boolean blinking = false;

    /**
     * Milliseconds spent updating clouds, actors and enemies in the last updateFrame call.
     */
    long frameTime = 0L;
    Thread gameThread;

    private GameMIDlet midlet;
    private boolean running;
    /**
     * Held direction as a game action code from getGameAction: 1 up, 2 left, 5 right, 6 down, 8
     * fire, 0 idle. It stays set after the key is released, because KEYRELEASED does nothing; only
     * setInputState, enterScreen and updateRespawn change it.
     */
    int inputState;
    Hero hero;
    private Enemy[] enemies;
    private Item[] items;
    private Cloud[] clouds;
    /**
     * Pickups of the current level (peaches, buddhas and gems) as Sprite objects. enterScreen
     * fills it, updateFrame animates it, play draws it and updateWorld checks it against the hero.
     */
    Vector actors = new Vector();
    int level = 1;

    Image logoImage = null;
    Image titleImage;
    Image gameOverBg;
    Image lifeImage;
    Image bhImage;
    Image barImage;
    Image scoreImage;
    Image numsImage;

    /**
     * Sub-state of the level-completed screen (state 2), stepped by updateCompleted: 2 prepares
     * the bonus, 4 shows the victory animation, 0 counts the bonus into the score, 5 waits for a
     * key, 1 shows the get-ready text before the next level, and 3 shows the ending text after the
     * last level.
     */
    int phase = 2;

    /**
     * Bonus points still to be moved into the score during phase 0.
     */
    int bonusCounter = 0;

    boolean bonusDone = false;

    /**
     * Points moved from bonusCounter into the score on each update tick of phase 0.
     */
    int bonusStep = 0;

    Animation victoryAnim;
    Image bonusImage;

    static Image dirsImage;

    Animation transitionAnim;

    /**
     * Sprite the intro is showing now. It is null before the first sprite is taken from
     * screenStack and again once play begins; while it is null, state 0 draws the title instead of
     * transitionAnim.
     */
    Sprite focusTarget;
    /**
     * Holds the hero and then every enemy, pushed in that order by enterScreen. updateTransition
     * pops them one by one, so the intro shows the last enemy first and the hero last.
     */
    Stack screenStack = new Stack();

    String message;

    Animation deathAnim;

    /**
     * Vertical shift of the death animation. It drops by 4 on each tick of state 3, which moves
     * the animation up the screen, and goes back to 0 on respawn.
     */
    int deathOffset = 0;

    int backgroundColor = 0;

    /**
     * Image cache keyed by resource path. The first loadImage call creates it, and only loads with
     * cache set store into it.
     */
    static Hashtable imageCache;

    int gameOverColor = 4145;

    int textColor = 16776960;

    /**
     * Target length of one loop pass in milliseconds; run sleeps for whatever part of it the pass
     * did not use. Finishing the last level lowers it by 10, so the next round plays faster.
     */
    long frameDelay = 100L;
    long sleepTime;

    TileMap tileMap;

    Image splashImage = null;

    static Image cloudImage = null;
    static Image menuImage = null;

    static boolean menuLocked = false;
    /**
     * Number of selectable levels, from 1 to 8. updateCompleted raises it, and loadSettings and
     * saveSettings keep it in the byte after the settings.
     */
    static int unlockedLevels = 1;
    static int mainMenuIndex = 1;
    static int optionsIndex = 0;
    static int pauseIndex = 0;
    static int levelIndex = 0;
    /**
     * Which main-menu page is open: -1 the item list, 1 level select, 2 high scores, 3 options, 4
     * help, 5 credits, 6 exit, 10 the pause menu. drawMenu and KEYPRESSED switch on it, and
     * drawMenuItems shows setting values only for 3 and 10.
     */
    static int menuChoice = -1;
    /**
     * Page shown by drawWrappedText for help, credits and intro hints. It goes back to 0 whenever
     * a main-menu item is chosen.
     */
    static int scrollOffset = 0;

    /**
     * Row the hero stands on at the start of the level. enterScreen finds it and updateRespawn
     * reuses it.
     */
    static int startRow = 0;
    /**
     * While true, paintGame draws only the saving box.
     */
    static boolean showMessageBox = false;

    static byte languageSlot = 0;
    /**
     * Language codes parsed from midlet.langLine, one for each selectable language slot.
     */
    static String[] languageNames;
    /**
     * For each slot in languageNames, the index of the same code in langCodes; settings[3] holds
     * the chosen slot.
     */
    static byte[] languageIndexes;

    /**
     * Set when a setting or the unlocked level count changes. The pause and options menus call
     * saveSettings while it is true, and saveSettings clears it.
     */
    static boolean settingsDirty = false;

    /**
     * Set once run has left its loop.
     */
    static boolean gameStopped = false;

    /**
     * Name being typed on the entry screen, at most 9 characters.
     */
    static String nameInput = "";

    /**
     * Cursor column in the name-entry grid, 0 to 9.
     */
    static int nameCharCol = 0;

    /**
     * Cursor row in the name-entry grid, 0 to 3.
     */
    static int nameCharRow = 0;

    /**
     * Six name and score pairs that loadHighScores adds when the saved table can't be read. The
     * scores are strings, as in saved entries.
     */
    private static final String[][] defaultScores = {
        {"Saiyuki", "2500"}, {"G Sage", "2250"}, {"Pigsy", "1950"},
        {"Tripi", "1200"}, {"Sandy", "950"}, {"Draco", "925"}};

    /**
     * High-score table of String[2] entries, name first and score as text second. findScoreSlot
     * and saveHighScore keep it in descending score order.
     */
    static Vector highScores = new Vector();
    static Image cursorImage = null;

    /**
     * Page count of the last text drawn by drawWrappedText; KEYPRESSED uses it to limit scrolling
     * in help and credits.
     */
    static int pageCount = 0;
    /**
     * Counts loop passes and drives blinking, scrolling and animation. drawNameEntry also
     * increments it, so on that screen it advances faster than once per pass.
     */
    static int frameCounter = 0;
    /**
     * Position and horizontal speed of the cloud drawn by drawBackground. The sign of the speed is
     * the direction, and it flips when the cloud passes an edge.
     */
    static int cloudX = -36;
    static int cloudY = 30;
    static int cloudSpeed = 2;

    /**
     * Shared generator behind randomInt and randomBool.
     */
    static Random random = new Random();

    /**
     * Loads saved settings first, because settings[3] decides the language. It then picks the
     * language, loads that language's text table and loads the images and animations. An exception
     * while loading images is swallowed, so any field after the failing load stays null.
     */
    public MonkeyKingScreen(GameMIDlet gameMIDlet) {
        this.midlet = gameMIDlet;
        loadSettings();

        // Parse supported languages
        languageNames = GameView.splitCsv(midlet.langLine);
        languageIndexes = new byte[languageNames.length];

        // Parse available language list
        langCodes = GameView.splitCsv(midlet.supportedLangs);

        // Auto-detect locale
        String locale = "";
        // settings[3] holds the language slot; -1 means none was chosen yet, so the device
        // locale is tried and then the default language.
        byte currentLang = settings[3];

        if (currentLang == -1) {
            locale = System.getProperty("microedition.locale");
            if (locale != null && !locale.equals("")) {
                // Keeps the first two letters in lower case, so a locale such as "en-US" becomes
                // "en". A code not found in langLine falls back to midlet.langCode.
                locale = locale.substring(0, 2).toLowerCase();
                if (midlet.langLine.indexOf(locale) == -1) {
                    locale = midlet.langCode;
                }
            } else {
                locale = midlet.langCode;
            }
        }

        // Map language names to indexes
        byte defaultLangIdx = -1;
        // For slot i, languageIndexes[i] becomes the position of the same code in langCodes, and a
        // slot whose code equals the detected locale becomes the default. If no slot matches,
        // defaultLangIdx stays -1. langCodes comes from midlet.supportedLangs at this point;
        // loadConfig later replaces it with the table's own "langcodes" entry.
        for (int i = 0; i < languageNames.length; i++) {
            for (int j = 0; j < langCodes.length; j++) {
                if (languageNames[i].equals(langCodes[j])) {
                    languageIndexes[i] = (byte) j;
                    break;
                }
            }
            if (languageNames[i].equals(locale)) {
                defaultLangIdx = (byte)i;
            }
        }

        // Set current language
        if (currentLang != -1) {
            // A saved slot overrides detection. Its code, looked up through languageIndexes,
            // becomes the resource name of the text table.
            locale = langCodes[languageIndexes[currentLang]];
        } else {
            settings[3] = defaultLangIdx;
        }

        // The chosen code is opened as a class resource, so it has to name a text file bundled
        // with the game.
        loadConfig(locale);

        try {
            titleImage = Image.createImage("/start.png");

            lifeImage = loadImage("/life.png", true);
            bhImage = Image.createImage("/bh.png");
            barImage = Image.createImage("/bar.png");

            // Both animations take their frame sizes from heroLayout. updateTransition reloads
            // transitionAnim for each sprite it shows.
            transitionAnim = new Animation(startupImagePath, heroLayout[0][6], heroLayout[0][7], 0, true);
            deathAnim = new Animation("/death_32x28x5.png", heroLayout[0][8], heroLayout[0][9], heroLayout[0][10], true);

            scoreImage = Image.createImage("/score.png");
            numsImage = Image.createImage("/nums.png");
            dirsImage = Image.createImage("/dirs.png");

            tileMap = new TileMap(screenWidth, screenHeight);

        } catch (Exception e) {
        }
    }

    /**
     * Loads the text table for one language. Each line of the resource is split at its first space
     * into a key and a value, so "paused Paused" stores "Paused" under "paused". Lines are read
     * with GameMIDlet.readLine into a 1024-char buffer. An IOException stops the reading and keeps
     * the lines read so far; a key absent from the table leaves its field null.
     */
    public final void loadConfig(String locale) {
        Hashtable config = new Hashtable();
        InputStream is = getClass().getResourceAsStream(locale);
        String line;
        char[] buffer = new char[1024];

        try {
            InputStreamReader reader = new InputStreamReader(is, midlet.encoding);
            while((line = GameMIDlet.readLine(is, buffer)) != null) {
                int spaceIdx = line.indexOf(" ", 0);
                config.put(line.substring(0, spaceIdx).trim(), line.substring(spaceIdx + 1));
            }
            is.close();
        } catch (IOException e) {
        }

        // Load config keys
        mainMenuItems = splitFromTable(config, "menuitems");
        optionItems = splitFromTable(config, "options");
        onOffItems = splitFromTable(config, "onoff");
        languageLabels = splitFromTable(config, "language");
        langCodes = splitFromTable(config, "langcodes");
        pauseItems = splitFromTable(config, "pauseoptions");
        volumeNames = splitFromTable(config, "volume");
        helpText = (String)config.get("helptext");
        creditsText = (String)config.get("credits");
        ouchText = (String)config.get("ouch");
        timeoutText = (String)config.get("timeout");
        greatSageText = (String)config.get("greatsage");
        monkeyKingText = (String)config.get("monkeyking");
        wellDoneText = (String)config.get("welldone");
        getReadyText = (String)config.get("getready");
        levelText = (String)config.get("level");
        gameOverText = (String)config.get("gameover");
        pausedText = (String)config.get("paused");
        areYouSureText = (String)config.get("areyousure");
        arrowsText = (String)config.get("arrows");
        gemAlertText = (String)config.get("gemalert");
        pressAnyText = (String)config.get("pressany");
        savingText = (String)config.get("saving");
        hiScoresText = (String)config.get("hiscores");
        hiScoreChars = splitFromTable(config, "hiscorechars");
    }

    /**
     * Starts a session: a fresh Hero, the logo state, the high-score table, then the game thread.
     * running is set before the thread starts; otherwise run would leave its loop at once.
     */
    public final void startGame(boolean restart) {
        running = true;
        System.gc();

        hero = new Hero();
        hero.screen = this;
        screenState = 5;

        // loadHighScores appends to the static table, after any entries it already holds.
        loadHighScores();

        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Ends the game. State 255 makes run leave its loop. With music enabled, it interrupts the
     * game thread, waits in 100 ms steps until running is false, then calls destroyApp. Without
     * music, it calls notifyDestroyed directly.
     */
    public final void exitGame() {
        screenState = 255;
        dispatchCommand(8, null, -1, -1);

        if (musicEnabled) {
            // Wait for game thread to stop; the interrupt frees it from a serviceRepaints that
            // waits for this thread to paint.
            gameThread.interrupt();
            while (running) {
                try { Thread.sleep(100L); } catch (Exception e) {}
            }
            try {
                midlet.destroyApp(false);
            } catch (Exception e) {
            }
        } else {
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws two 31x18 icons from iconSheet at y hudBottom, one at x 0 and one at hudRight. The
     * index picks a cell by shifting the sheet 31 px per cell, so index 2 draws the sheet at x -62
     * and its third cell shows. -1 leaves that corner empty, and when initialized is true the two
     * icons swap corners.
     */
    public final void drawArrowIcons(Graphics gfx, int leftIcon, int rightIcon) {
        int swap = leftIcon;
        int left = rightIcon;

        if (initialized) {
            swap = rightIcon;
            left = leftIcon;
        }

        if (swap != -1) {
            gfx.setClip(0, hudBottom, 31, 18);
            gfx.drawImage(iconSheet, 0 - 31 * swap, hudBottom, Graphics.TOP | Graphics.LEFT);
        }

        if (left != -1) {
            gfx.setClip(hudRight, hudBottom, 31, 18);
            gfx.drawImage(iconSheet, hudRight - 31 * left, hudBottom, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the play HUD: the score at the bottom through drawNumber's -1 anchor, one life icon
     * per life at 12 px steps leftward from tileMap.viewWidth - 12, and the time bar at the top.
     */
    public final void drawHud(Graphics gfx) {
        // Draw score
        gfx.setClip(0, 0, screenWidth, screenHeight);
        int scoreY = screenHeight - scoreImage.getHeight();
        drawNumber(gfx, numsImage, scoreImage, hero.score, -1, scoreY);

        // Draw lives
        int livesX = tileMap.viewWidth - 12;
        gfx.setClip(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < hero.lives; i++) {
            gfx.drawImage(lifeImage, livesX, 0, Graphics.TOP | Graphics.LEFT);
            livesX -= 12;
        }

        // Draw time bar
        int barWidth = barImage.getWidth();
        // The fill length scales with timeLeft out of 180000. For example, timeLeft 90000 and a 60
        // px bar give 50 percent, so leftWidth is 30 and clipWidth is 30. The fill row is drawn
        // clipWidth px to the left, so its visible part ends at barX + leftWidth and shrinks from
        // the right.
        int leftWidth = barWidth * ((int)timeLeft * 100 / 180000) / 100;
        int clipWidth = Math.max(0, barWidth - leftWidth);

        gfx.drawImage(bhImage, 1, 0, Graphics.TOP | Graphics.LEFT);
        int barX = bhImage.getWidth() + 4;
        // barImage stacks three rows of equal height: the bar drawn normally, the fill, and the
        // bar shown on odd frames while blinking. That is why the source is shifted up by one or
        // two row heights.
        int barHeight = barImage.getHeight() / 3;

        int blinkState = 0;
        if (blinking) {
            blinkState = frameCounter % 2;
        }

        gfx.setClip(barX, 2, barWidth, barImage.getHeight() / 3);

        if (blinkState == 0) {
            gfx.drawImage(barImage, barX, 2, Graphics.TOP | Graphics.LEFT);
        } else {
            gfx.drawImage(barImage, barX, 2 - barHeight * 2, Graphics.TOP | Graphics.LEFT);
        }

        gfx.setClip(barX + 2, 2, barWidth - 2, barHeight);
        gfx.drawImage(barImage, barX - clipWidth, 2 - barHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the current screenState, and draws nothing until gameThread exists. After the switch,
     * states 0 to 4, which leave drawLeftRight true, also get icon 2.
     */
    public final void paintGame(Graphics gfx) {
        if (gameThread == null) return;

        // Draw message box
        if (showMessageBox) {
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.setColor(16747825);
            gfx.fillRect(0, 15, rightMargin, bottomEdge - 15);
            gfx.setColor(0);
            gfx.drawRect(0, 15, rightMargin, bottomEdge - 15);
            drawText(gfx, smallFontInfo, savingText, screenWidth / 2, screenHeight / 2, 1);
            return;
        }

        boolean drawLeftRight = true;
        int titleLayoutY;

        switch (screenState) {
            // Intro state. The level is drawn with the title and a hint until updateTransition
            // picks its first sprite; after that, transitionAnim is drawn over that sprite. Each
            // paint here also resets the hero's freeze fields.
            case 0:
                if (titleImage != null) {
                    int titleX = (tileMap.viewWidth - titleImage.getWidth()) / 2;
                    titleLayoutY = (tileMap.viewHeight - titleImage.getHeight()) / 2;

                    hero.freezeTimer = 0;
                    hero.frozen = true;

                    // Draw level
                    tileMap.drawLevel(gfx, 0, 0, tileMap.viewWidth, tileMap.viewHeight);

                    // Draw title or level icon
                    if (focusTarget == null) {
                        gfx.drawImage(titleImage, titleX, titleLayoutY, Graphics.TOP | Graphics.LEFT);

                        // Draw level text
                        if (level == 1) {
                            drawWrappedText(gfx, smallFontInfo, arrowsText,
                                    titleLayoutY + titleImage.getHeight() + 4, scrollOffset, 1, false);
                        } else if (tileMap.gems != null && tileMap.gems.length > 0) {
                            drawWrappedText(gfx, smallFontInfo, gemAlertText,
                                    titleLayoutY + titleImage.getHeight() + 4, scrollOffset, 1, false);
                        }
                    } else {
                        // Centres the animation over the sprite and lines up their bottom edges. A
                        // 32 px sprite and a 24 px animation give an offset of 4 px.
                        int animX = tileMap.toScreenX(focusTarget.posX + (focusTarget.frameWidth - transitionAnim.frameWidth) / 2);
                        int animY = tileMap.toScreenY(focusTarget.posY + focusTarget.frameHeight - transitionAnim.frameHeight);
                        transitionAnim.draw(gfx, animX, animY);
                    }
                }
                break;

            case 1:
                // Draw game
                tileMap.drawLevel(gfx, 0, 0, tileMap.viewWidth, tileMap.viewHeight);
                // Draw order decides overlap: map, clouds, hero, pickups, enemies, then the HUD,
                // so enemies appear over the hero.
                for (int i = 0; i < clouds.length; i++) {
                    clouds[i].draw(gfx, tileMap);
                }
                hero.draw(gfx, tileMap);
                for (int i = 0; i < actors.size(); i++) {
                    ((Sprite)actors.elementAt(i)).draw(gfx, tileMap);
                }
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i].draw(gfx, tileMap);
                }

                // Draw HUD
                drawHud(gfx);

                // Draw direction arrow
                if (tileMap.itemCount > 0) {
                    // Positions are turned into tile units of 24 by 12 px, and the nearest
                    // uncollected item is found by squared distance. An item 3 tiles right and 1
                    // down scores 10.
                    int heroTileX = hero.posX / 24;
                    int heroTileY = hero.posY / 12;
                    int closestIdx = -1;
                    int closestDist = 1000000;

                    for (int i = 0; i < items.length; i++) {
                        Item item = items[i];
                        if (item.collected) continue;

                        int dx = item.posX / 24 - heroTileX;
                        int dy = item.posY / 12 - heroTileY;
                        int dist = dx * dx + dy * dy;
                        if (dist < closestDist) {
                            closestDist = dist;
                            closestIdx = i;
                        }
                    }

                    Sprite target = items[closestIdx];
                    int dx = target.posX / 24 - heroTileX;
                    int dy = target.posY / 12 - heroTileY;
                    int iconOffset = 0;
                    int arrowX = hero.frameWidth / 2 - 4;
                    int arrowY = hero.frameHeight / 2 - 4;

                    // A larger horizontal gap places the arrow left or right of the hero;
                    // otherwise, ties included, it goes below or above. iconOffset picks an 8 px
                    // cell of dirsImage: 0 for left, 1 for right, 2 for below, 3 for above.
                    if (Math.abs(dx) > Math.abs(dy)) {
                        if (dx < 0) {
                            iconOffset = 0;
                            arrowX = -10;
                        } else {
                            iconOffset = 1;
                            arrowX = hero.frameWidth + 2;
                        }
                    } else if (dy > 0) {
                        iconOffset = 2;
                        arrowY = hero.frameHeight + 2;
                    } else {
                        iconOffset = 3;
                        arrowY = -12;
                    }

                    // World position minus the map scroll gives the hero's screen position.
                    int screenX = hero.posX - tileMap.scrollX;
                    int screenY = hero.posY - tileMap.scrollY;
                    gfx.setClip(screenX + arrowX, screenY + arrowY, 8, 9);
                    gfx.drawImage(dirsImage, screenX + arrowX - iconOffset * 8, screenY + arrowY, Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 2:
                // Draw completion screen
                drawOverlay(gfx);
                break;

            case 3:
                // Draw death screen
                titleLayoutY = (tileMap.viewWidth - deathAnim.frameWidth) / 2;
                // deathOffset only decreases, so the animation starts at screenHeight - 20 and
                // rises.
                int deathY = screenHeight - 20 + deathOffset;

                tileMap.drawLevel(gfx, 0, 0, tileMap.viewWidth, tileMap.viewHeight);
                deathAnim.draw(gfx, titleLayoutY, deathY);

                hero.freezeTimer = 0;
                hero.frozen = true;

                // Draw message
                gfx.setColor(textColor);
                String msg = message;
                Object[] gameOverTextFont = smallFontInfo;
                // The message switches between the small and the large font on every frame.
                if (frameCounter % 2 == 1) {
                    gameOverTextFont = largeFontInfo;
                }

                int msgY = bottomEdge - 10;
                drawText(gfx, gameOverTextFont, msg, screenWidth / 2, msgY, 1);

                drawHud(gfx);
                break;

            case 4:
                // Draw game over screen
                if (gameOverBg != null) {
                    gfx.setColor(gameOverColor);
                    gfx.fillRect(0, 0, tileMap.viewWidth, tileMap.viewHeight);

                    int bgX = tileMap.viewWidth / 2;
                    gfx.drawImage(gameOverBg, 0, 60, Graphics.TOP | Graphics.LEFT);
                    drawText(gfx, activeFont, "Game Over", bgX, 5, 17);

                    int scoreWidth = scoreImage.getWidth();
                    int scoreHeight = scoreImage.getHeight();
                    // Digits are counted as 8 px wide to centre the icon and the score together.
                    int scoreTextWidth = Integer.toString(hero.score).length() * 8;
                    int totalWidth = scoreWidth + scoreTextWidth + 2;
                    int dispX = (tileMap.viewWidth - totalWidth) / 2;
                    int dispY = (tileMap.viewHeight - scoreHeight) / 2;

                    drawNumber(gfx, numsImage, scoreImage, hero.score, dispX, dispY);
                }
                break;

            case 5:
                // Draw logo
                gfx.setClip(0, 0, screenWidth, screenHeight);
                gfx.setColor(658543);
                gfx.fillRect(0, 0, screenWidth, screenHeight);

                // The logo is loaded on its first paint without caching, and the splash state sets
                // it back to null to release it.
                if (logoImage == null) {
                    logoImage = loadImage("/l.png", false);
                }

                gfx.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                drawLeftRight = false;
                break;

            case 6:
                // Draw splash
                logoImage = null;
                drawSplash(gfx);
                drawLeftRight = false;
                break;

            case 7:
                // Draw pause menu
                if (previousState == 1) {
                    tileMap.drawLevel(gfx, 0, 0, tileMap.viewWidth, tileMap.viewHeight);
                } else {
                    drawBackground(gfx, 0);
                }

                drawText(gfx, smallFontInfo, pausedText, screenWidth / 2, 5, 65);
                drawMenuItems(gfx, pauseItems, pauseOptionIds, pauseIndex, false);
                drawArrowIcons(gfx, 0, 1);
                drawLeftRight = false;
                break;

            case 8:
                // Draw main menu
                splashImage = null;
                System.gc();
                drawMenu(gfx);
                drawLeftRight = false;
                break;

            case 9:
                // Draw name entry
                drawNameEntry(gfx);
                drawArrowIcons(gfx, 3, 0);
                drawLeftRight = false;
                break;
        }

        if (drawLeftRight) {
            drawArrowIcons(gfx, -1, 2);
        }
    }

    /**
     * Draws the level-completed screen for the current phase. It returns early until
     * updateCompleted has loaded bonusImage, and phase 2 draws nothing.
     */
    private final void drawOverlay(Graphics gfx) {
        if (bonusImage == null) return;

        switch (phase) {
            case 0:
            case 4:
            case 5:
                drawBackground(gfx, -1);

                int centerX = tileMap.viewWidth / 2;
                int y = 2;
                drawText(gfx, activeFont, wellDoneText, centerX, y, 17);

                int animX = (screenWidth - victoryAnim.frameWidth) / 2;
                y += 10;
                victoryAnim.draw(gfx, animX, y);

                // The victory animation, the bonus line and the score line are stacked 1 px apart,
                // and drawNumber's -2 anchor centres each number line.
                int bonusY = y + (victoryAnim.frameHeight + 1);
                drawNumber(gfx, numsImage, bonusImage, bonusCounter, -2, bonusY);

                int scoreY = bonusY + (bonusImage.getHeight() + 1);
                drawNumber(gfx, numsImage, scoreImage, hero.score, -2, scoreY);

                // In phase 5 the prompt blinks on even frames, placed four text lines above
                // bottomEdge.
                if (phase == 5 && frameCounter % 2 == 0) {
                    drawWrappedText(gfx, activeFont, pressAnyText, bottomEdge - 4 * ((Integer)activeFont[4]).intValue(), 0, 1, false);
                }
                break;

            case 1:
                drawBackground(gfx, 0);
                int x1 = tileMap.viewWidth / 2;
                // The get-ready line sits 11 px above the middle and the level line at the middle.
                int y1 = tileMap.viewHeight / 2 - 9 - 2;
                drawText(gfx, activeFont, getReadyText, x1, y1, 17);

                y1 += 11;
                drawText(gfx, activeFont, levelText + level, x1, y1, 17);
                break;

            case 2:
                break;

            case 3:
                drawBackground(gfx, 0);
                drawWrappedText(gfx, activeFont, greatSageText, 15, 0, 1, false);
                break;
        }
    }

    /**
     * Turns a game action into the held direction. Pressing the opposite direction cancels
     * movement instead of reversing it: while moving left (2), a right press (5) gives 0, and a
     * second right press gives 5. Fire (8) is kept only when hero.moveState isn't 4; otherwise
     * input goes idle. Any other action leaves inputState as it is.
     */
    public final void setInputState(int action) {
        switch (action) {
            case 1:
                if (inputState == 6) {
                    inputState = 0;
                } else {
                    inputState = action;
                }
                break;
            case 2:
                if (inputState == 5) {
                    inputState = 0;
                } else {
                    inputState = action;
                }
                break;
            case 5:
                if (inputState == 2) {
                    inputState = 0;
                } else {
                    inputState = action;
                }
                break;
            case 6:
                if (inputState == 1) {
                    inputState = 0;
                } else {
                    inputState = action;
                }
                break;
            case 8:
                if (hero.moveState != 4) {
                    inputState = action;
                } else {
                    inputState = 0;
                }
                break;
        }
    }

    /**
     * Moves a menu cursor or acts on fire. Up and left step back, down and right step forward, and
     * the cursor wraps between the lowest index and maxIndex. With wrapAround the lowest index is
     * 1, matching the hidden first item in drawMenuItems; with items 0 to 6, up from 1 goes to 6.
     * Fire runs the action for context (1 level select, 3 options, 10 pause, else main menu) and
     * returns the index unchanged.
     */
    protected final int navigate(int key, int context, int currentIndex, int minIndex, int maxIndex, boolean wrapAround) {
        int start = minIndex;
        if (wrapAround) {
            start = 1;
        }

        switch (key) {
            case 1:
            case 2:
                currentIndex--;
                if (currentIndex < start) {
                    currentIndex = maxIndex;
                }
                break;
            case 5:
            case 6:
                currentIndex++;
                if (currentIndex > maxIndex) {
                    currentIndex = start;
                }
                break;
            case 8:
                switch (context) {
                    case 1:
                        // Select level and start game
                        menuLocked = false;
                        hero.lives = 4;
                        hero.score = 0;
                        level = levelIndex + 1;
                        tileMap.loadLevel(level);
                        enterScreen("Select");
                        stateStart = System.currentTimeMillis();
                        screenState = 0;
                        break;
                    case 3:
                        // Options menu
                        byte settingId = optionIds[currentIndex];
                        if (settingId == 0) {
                            // The volume level cycles through volumeNames, e.g. with 3 names it
                            // goes 0, 1, 2, 0.
                            settings[settingId]++;
                            settings[settingId] %= volumeNames.length;
                            dispatchCommand(32, null, settings[settingId], -1);
                        } else if (settingId == 3) {
                            settings[settingId]++;
                            // The language slot wraps around languageNames and the text table is
                            // reloaded at once; any other option toggles between 0 and 1.
                            settings[settingId] %= languageNames.length;
                            loadConfig(langCodes[languageIndexes[settings[settingId]]]);
                        } else {
                            settings[settingId] = settings[settingId] == 0 ? (byte)1 : (byte)0;
                        }
                        settingsDirty = true;
                        break;
                    case 10:
                        // Pause menu
                        byte optionId = pauseOptionIds[currentIndex];

                        switch (optionId) {
                            case 0:
                                settings[optionId]++;
                                settings[optionId] %= volumeNames.length;
                                dispatchCommand(32, null, settings[optionId], -1);
                                settingsDirty = true;
                                break;
                            case 1:
                                settings[1] = settings[1] == 0 ? (byte)1 : (byte)0;
                                settingsDirty = true;
                                break;
                            case 2:
                                settings[2] = settings[2] == 0 ? (byte)1 : (byte)0;
                                settingsDirty = true;
                                break;
                            case 3:
                                settings[optionId]++;
                                settings[optionId] %= languageNames.length;
                                loadConfig(langCodes[languageIndexes[settings[optionId]]]);
                                settingsDirty = true;
                                break;
                            case 4:
                                // Resume
                                if (settingsDirty) {
                                    saveSettings();
                                }
                                if (previousState != 6 && previousState != 5 && previousState != 8) {
                                    dispatchCommand(16, null, -1, -1);
                                }
                                menuChoice = -1;
                                screenState = previousState;
                                break;
                            case 5:
                                // Quit to menu
                                if (settingsDirty) {
                                    saveSettings();
                                }
                                // Quitting sends command 8 and opens the main-menu list with its
                                // cursor on item 1.
                                dispatchCommand(8, null, -1, -1);
                                menuChoice = -1;
                                mainMenuIndex = 1;
                                screenState = 8;
                                break;
                        }
                        break;
                    default:
                        // Main menu
                        menuChoice = currentIndex;
                        scrollOffset = 0;

                        if (menuChoice == 6) {
                            try {
                                exitGame();
                            } catch (Exception e) {
                            }
                            break;
                        }

                        // Item 0 returns to play with the current level and hero as they are.
                        if (menuChoice == 0) {
                            menuLocked = false;
                            screenState = 1;
                            break;
                        }

                        // With only level 1 unlocked and level still 1, item 1 starts that level
                        // at once. Otherwise menuChoice stays 1 and the level list opens.
                        if (menuChoice == 1 && level == 1 && unlockedLevels == 1) {
                            hero.lives = 4;
                            hero.score = 0;
                            tileMap.loadLevel(level);
                            enterScreen("Select");
                            stateStart = System.currentTimeMillis();
                            screenState = 0;
                        }
                        break;
                }
                break;
        }

        return currentIndex;
    }

    /**
     * Routes a key press by screenState. Every press resets startTime, the idle timer that run
     * checks. Key codes -6 and -7 skip getGameAction: -6 is then treated as fire (8), and -7
     * pauses during play states or backs out of menus.
     */
    public final void KEYPRESSED(int keyCode) {
        startTime = System.currentTimeMillis();

        int gameKey = keyCode;
        if (keyCode != -6 && keyCode != -7) {
            gameKey = getGameAction(keyCode);
        }

        if (keyCode == -6) {
            gameKey = 8;
        }

        switch (screenState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            default:
                if (keyCode == -7) {
                    pauseGame();
                    return;
                }

                // During play a key only changes the held direction; the hero moves in applyInput
                // on the next pass.
                if (screenState == 1) {
                    setInputState(gameKey);
                    return;
                }

                // In phase 5 of the completed screen, any key moves on to the get-ready phase.
                if (screenState == 2 && phase == 5) {
                    phase = 1;
                    return;
                }
                return;

            case 5:
            case 6:
                return;

            case 7:
                // Pause menu
                if (keyCode == -7) {
                    if (previousState != 6 && previousState != 5 && previousState != 8) {
                        dispatchCommand(16, null, -1, -1);
                    }
                    if (settingsDirty) {
                        saveSettings();
                    }
                    menuChoice = -1;
                    screenState = previousState;
                    return;
                }

                pauseIndex = navigate(gameKey, 10, pauseIndex, 0, pauseOptionIds.length - 1, false);
                return;

            case 8:
                // Main menu
                if (keyCode == -7) {
                    if (menuChoice == 3 || menuChoice == 10) {
                        dispatchCommand(8, null, -1, -1);
                        if (settingsDirty) {
                            saveSettings();
                        }
                    }

                    if (menuChoice != -1 && menuChoice != 6) {
                        menuChoice = -1;
                    } else if (menuChoice == -1) {
                        menuChoice = 6;
                    }
                }

                // The same key is then handled by the open page. The list's cursor moves only
                // while no page is open.
                switch (menuChoice) {
                    case 1:
                        levelIndex = navigate(gameKey, 1, levelIndex, 0, unlockedLevels - 1, false);
                        break;
                    case 2:
                        break;
                    case 3:
                        optionsIndex = navigate(gameKey, 3, optionsIndex, 0, optionIds.length - 1, false);
                        break;
                    case 4:
                    case 5:
                        // Help and credits scroll one page per up or down press, between 0 and
                        // pageCount - 1 as measured by the last drawWrappedText call.
                        if (gameKey == 1) {
                            if (scrollOffset > 0) scrollOffset--;
                        } else if (gameKey == 6 && scrollOffset < pageCount - 1) {
                            scrollOffset++;
                        }
                        break;
                    case 6:
                        try {
                            exitGame();
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        mainMenuIndex = navigate(gameKey, -1, mainMenuIndex, 0, mainMenuItems.length - 1, !menuLocked);
                        break;
                }
                return;

            case 9:
                // Name entry
                if (keyCode == -6) {
                    // hiScoreChars holds the name-entry grid. '{' acts as backspace and '\n' as
                    // done, and the lastIdx < 8 test caps the name at 9 characters.
                    char selectedChar = hiScoreChars[nameCharRow].charAt(nameCharCol);
                    int lastIdx = nameInput.length() - 1;

                    if (selectedChar == '{') {
                        if (lastIdx >= 0) {
                            nameInput = nameInput.substring(0, nameInput.length() - 1);
                        }
                    } else if (selectedChar == '\n') {
                        // Finishing a name saves it only if the score earns a slot below 15, then
                        // shows the high-score page.
                        int slot = findScoreSlot(hero.score);
                        if (slot != -1 && slot < 15) {
                            saveHighScore(nameInput, hero.score, slot);
                        }
                        menuChoice = 2;
                        screenState = 8;
                    } else if (lastIdx < 8) {
                        nameInput = nameInput + selectedChar;
                    }
                    return;
                }

                // -7 saves the name as typed, even an empty one, and shows the high-score page.
                if (keyCode == -7) {
                    int slot = findScoreSlot(hero.score);
                    if (slot != -1) {
                        saveHighScore(nameInput, hero.score, slot);
                    }
                    menuChoice = 2;
                    screenState = 8;
                    return;
                }

                // The cursor moves over a grid of 10 columns and 4 rows. Left and right wrap into
                // the neighbouring row, so left from row 0 column 0 goes to row 3 column 9. Up and
                // down wrap within the column.
                switch (gameKey) {
                    case 1:
                        nameCharRow--;
                        if (nameCharRow < 0) nameCharRow = 3;
                        break;
                    case 2:
                        nameCharCol--;
                        if (nameCharCol < 0) {
                            nameCharCol = 9;
                            nameCharRow--;
                            if (nameCharRow < 0) nameCharRow = 3;
                        }
                        break;
                    case 5:
                        nameCharCol++;
                        if (nameCharCol > 9) {
                            nameCharCol = 0;
                            nameCharRow++;
                            nameCharRow %= 4;
                        }
                        break;
                    case 6:
                        nameCharRow++;
                        nameCharRow %= 4;
                        break;
                    // Fire picks the highlighted character the same way the -6 key does.
                    case 8:
                        char selectedChar = hiScoreChars[nameCharRow].charAt(nameCharCol);
                        int lastIdx = nameInput.length() - 1;

                        if (selectedChar == '{') {
                            if (lastIdx >= 0) {
                                nameInput = nameInput.substring(0, nameInput.length() - 1);
                            }
                        } else if (selectedChar == '\n') {
                            int slot = findScoreSlot(hero.score);
                            if (slot != -1) {
                                saveHighScore(nameInput, hero.score, slot);
                            }
                            menuChoice = 2;
                            screenState = 8;
                        } else if (lastIdx < 8) {
                            nameInput = nameInput + selectedChar;
                        }
                        break;
                }
                return;
        }
    }

    public final void KEYRELEASED(int keyCode) {
    }

    /**
     * Checks collisions for one play frame and returns bit flags for run. The first pickup the
     * hero touches sets its bits through hero.applyPickup; run treats 2 as an item taken and 8 as
     * restarting the freeze clock. 0x10 is a hit, and 4 means the hero left the map.
     */
    public final int updateWorld() {
        int result = 0;

        // Check item collisions
        for (int i = 0; i < actors.size(); i++) {
            Sprite sprite = (Sprite)actors.elementAt(i);

            // Touching an actor replaces result and ends the loop. So only one pickup is handled
            // per frame, and the enemy checks for the remaining actors are skipped.
            if (hero.collidesWith(sprite)) {
                result = hero.applyPickup(sprite);
                break;
            }

            // Let enemies react to the actors they touch
            for (int j = 0; j < enemies.length; j++) {
                if (enemies[j].collidesWith(sprite)) {
                    enemies[j].stomp(sprite);
                }
            }
        }

        // Check enemy collisions
        for (int i = 0; i < enemies.length; i++) {
            // While hero.isFrozen is false, touching an enemy is a hit: 5 is added to freezeTimer
            // and no more enemies are checked. Otherwise, if the frozen flag is set, the hero
            // takes the enemy as a pickup, whose result is discarded, and the enemy is stunned.
            if (hero.collidesWith(enemies[i])) {
                if (!hero.isFrozen()) {
                    result |= 0x10;
                    hero.freezeTimer += 5;
                    hero.frozen = false;
                    break;
                }

                if (hero.frozen) {
                    hero.applyPickup(enemies[i]);
                    enemies[i].stun();
                }
            }
        }

        // Check bounds
        if (hero.posY < -(2 * hero.frameHeight) || hero.posY > tileMap.rows * 12) {
            result |= 4;
            hero.direction = 1;
        }

        // Tile 5 under the hero hurts and knocks him back
        if (hero.getTileAtFeet(tileMap) == 5) {
            // The tile hurts only while freezeTimer is not positive, but the knock-back below
            // happens on every frame the hero stands on it.
            if (hero.freezeTimer <= 0) {
                result |= 0x10;
                hero.freezeTimer += 5;
                hero.frozen = false;
            }

            int bounceDir = 6;
            // Facing right (bit 2) throws him left, moving down (bit 8) straight up, else right.
            int dir = hero.direction & 3;
            int anim = hero.direction & 12;

            if (dir == 2) {
                bounceDir = -6;
            } else if (anim == 8) {
                bounceDir = 0;
            }

            // moveState 4 makes applyInput update the hero every frame without advancing his
            // animation, and makes setInputState refuse fire.
            hero.jump(bounceDir, -15, 0, 2);
            hero.moveState = 4;
        }

        return result;
    }

    /**
     * Lets a falling sprite land on a cloud. The first cloud whose checkCollision returns a y of 0
     * or more puts the hero with his feet at that y, and later clouds are not checked. The hero is
     * the one moved, whichever sprite was passed in.
     */
    public final boolean checkHit(Sprite sprite, int x, int y) {
        boolean hit = false;

        for (int i = 0; i < clouds.length; i++) {
            int response = clouds[i].checkCollision(sprite, x, y);
            if (response >= 0) {
                hero.posY = response - hero.frameHeight;
                hit = true;
                break;
            }
        }

        return hit;
    }

    /**
     * Advances one play frame: clouds, pickup animations and enemies first, then the hero through
     * applyInput, which also makes tileMap follow him. The local startTime shadows the inherited
     * idle timer, so that timer stays untouched.
     */
    public final void updateFrame() {
        long startTime = System.currentTimeMillis();

        // Update objects
        for (int i = 0; i < clouds.length; i++) {
            clouds[i].update(this, tileMap.cameraX, tileMap);
        }

        for (int i = 0; i < actors.size(); i++) {
            ((Sprite)actors.elementAt(i)).advanceFrame();
        }

        for (int i = 0; i < enemies.length; i++) {
            enemies[i].update(tileMap, this);
        }

        frameTime = System.currentTimeMillis() - startTime;
        applyInput();
    }

    /**
     * Applies the held direction to the hero. In moveState 2, the hero's own update is skipped
     * while input pushes against his facing, for example facing right (2) with left held. In
     * moveState 4 he is always updated. After that, the held action walks, climbs or jumps him.
     */
    private final void applyInput() {
        int heroX = hero.posX;
        int heroY = hero.posY;

        switch (hero.moveState) {
            case 2:
                int dir = hero.direction & 3;
                boolean updateHero = true;

                if (inputState == 2) {
                    if (dir == 2) updateHero = false;
                } else if (inputState == 5 && dir == 1) {
                    updateHero = false;
                }

                if (updateHero) {
                    hero.update(tileMap);
                }
                break;
            case 4:
                hero.update(tileMap);
                break;
        }

        switch (inputState) {
            case 1:
                hero.climbLadder(tileMap, -1);
                break;
            case 2:
                hero.walk(tileMap, -1);
                break;
            case 5:
                hero.walk(tileMap, 1);
                break;
            case 6:
                hero.climbLadder(tileMap, 1);
                break;
            case 8:
                hero.startJump();
                hero.update(tileMap);
                break;
        }

        // With no input the hero stops animating and shows frame 2.
        if (inputState == 0) {
            hero.animating = false;
            hero.frameIndex = 2;
        } else {
            hero.animating = true;
        }

        if (hero.moveState != 4) {
            hero.advanceFrame();
        }

        // The map follows only after the hero has moved, so the frame draws him where he ends up.
        tileMap.followTarget(hero);
    }

    /**
     * Runs the level intro. For the first 2 s it only repaints the title. After that, each time
     * the current animation ends, the next sprite is popped from screenStack and centred. When the
     * stack is empty and the last animation has ended, play starts with fresh timers. With three
     * enemies, the intro shows enemy 2, 1, 0, then the hero.
     */
    public final void updateTransition(long elapsed) {
        if (elapsed > 2000L) {
            if (screenStack.isEmpty() && transitionAnim.isFinished()) {
                focusTarget = null;
                tileMap.centerOn(hero);
                // Both timers restart at three minutes only here, at the start of play.
                timeLeft = bonusTime = 180000L;
                hero.moveState = 1;
                screenState = 1;
                dispatchCommand(0, "theme", -1, -1);
                stateStart = System.currentTimeMillis();
                repaint();
                // serviceRepaints makes the first play frame get drawn before run goes on.
                serviceRepaints();
            } else {
                if (focusTarget == null || transitionAnim.isFinished()) {
                    focusTarget = (Sprite)screenStack.pop();

                    if (focusTarget instanceof Enemy) {
                        // Enemies get showImagePath and the hero gets startupImagePath, each with
                        // its own layout's frame size.
                        transitionAnim.load(showImagePath, enemyLayout[0][0], enemyLayout[0][1], -1, true);
                    } else {
                        transitionAnim.load(startupImagePath, heroLayout[0][6], heroLayout[0][7], -1, true);
                    }

                    tileMap.centerOn(focusTarget);
                }

                transitionAnim.nextFrame();
                repaint();
            }
        } else {
            repaint();
        }
    }

    /**
     * Rebuilds the level's sprites from tileMap: hero, enemies, pickups and clouds. Any Throwable
     * is printed and leaves the level partly built.
     */
    public final void enterScreen(String type) {
        try {
            // The old arrays and lists are dropped before System.gc, so their memory can be
            // reclaimed before the new sprites are made.
            enemies = null;
            clouds = null;
            actors.removeAllElements();
            screenStack.removeAllElements();
            System.gc();

            int startRow = tileMap.startPosition[1];
            int tile = tileMap.cellAt(tileMap.startPosition[0], startRow);

            // Scans down from the start cell to the first cell whose value is 1, and stands the
            // hero on top of it. With start row 5 and the first 1 at row 8, his feet are at the
            // top of row 8.
            while (tile != 1) {
                startRow++;
                tile = tileMap.cellAt(tileMap.startPosition[0], startRow);
            }

            MonkeyKingScreen.startRow = startRow;

            hero.setDirection(2);
            hero.setPosition(tileMap.colToPixel(tileMap.startPosition[0]),
                           tileMap.rowToPixel(startRow) - hero.frameHeight);
            hero.screen = this;
            screenStack.push(hero);

            int enemyCount = tileMap.spawns.length;
            enemies = new Enemy[enemyCount];

            for (int i = 0; i < enemyCount; i++) {
                enemies[i] = new Enemy();
                // Each enemy gets its own index as pauseTicks and is raised enemyLayout[0][0] px
                // above the top of its spawn row.
                enemies[i].pauseTicks = i;
                enemies[i].setPosition(
                    tileMap.colToPixel(tileMap.spawns[i][0]),
                    tileMap.rowToPixel(tileMap.spawns[i][1]) - enemyLayout[0][0]);
                enemies[i].screen = this;
                screenStack.push(enemies[i]);
            }

            // Only peaches go into items, which the direction arrow searches; buddhas and gems
            // live only in actors. Every pickup sits 12 px, one tile row, above the top of its
            // cell.
            items = new Item[tileMap.peaches.length];
            for (int i = 0; i < tileMap.peaches.length; i++) {
                Item item = new Item(2);
                items[i] = item;
                item.screen = this;
                item.setPosition(
                    tileMap.colToPixel(tileMap.peaches[i][0]),
                    tileMap.rowToPixel(tileMap.peaches[i][1]) - 12);
                actors.addElement(item);
            }

            for (int i = 0; i < tileMap.buddhas.length; i++) {
                Sprite buddha = new Item(3);
                buddha.screen = this;
                buddha.setPosition(
                    tileMap.colToPixel(tileMap.buddhas[i][0]),
                    tileMap.rowToPixel(tileMap.buddhas[i][1]) - 12);
                actors.addElement(buddha);
            }

            if (tileMap.gems != null) {
                for (int i = 0; i < tileMap.gems.length; i++) {
                    Sprite gem = new Item(4);
                    gem.screen = this;
                    gem.setPosition(
                        tileMap.colToPixel(tileMap.gems[i][0]),
                        tileMap.rowToPixel(tileMap.gems[i][1]) - 12);
                    actors.addElement(gem);
                }
            }

            if (tileMap.clouds != null) {
                clouds = new Cloud[tileMap.clouds.length];
                for (int i = 0; i < tileMap.clouds.length; i++) {
                    Cloud cloud = new Cloud();
                    clouds[i] = cloud;
                    cloud.setColumn(tileMap.clouds[i][0]);
                    cloud.setDirection(tileMap.clouds[i][1]);
                }
            } else {
                // An empty array lets the cloud loops run without a null check.
                clouds = new Cloud[0];
            }

            // Clears any direction still held from the previous level.
            inputState = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Steps the level-completed phases, then repaints. The normal order is 2, 4, 0, 5, 1; after
     * the last level it is 2, 4, 0, 3, 5, 1. Phase 1 ends after 3 s by loading the next level and
     * entering the intro.
     */
    public final void updateCompleted(long now) {
        if (phase == 1 && now - stateStart > 3000L) {
            phase = 2;
            bonusImage = null;
            victoryAnim = null;
            timeBonusPending = true;
            System.gc();

            // level was already raised in phase 0, so entering levels 3 and 6 grants an extra
            // life.
            if (level % 3 == 0) {
                hero.lives++;
            }

            tileMap.loadLevel(level);
            enterScreen("Completed");
            stateStart = System.currentTimeMillis();
            dispatchCommand(0, "theme", -1, -1);
            screenState = 0;
        } else if (phase == 4) {
            victoryAnim.nextFrame();

            // After 2 s of the victory animation, the bonus count begins.
            if (now - stateStart > 2000L) {
                stateStart = System.currentTimeMillis();
                phase = 0;
            }
        } else if (phase == 0) {
            victoryAnim.nextFrame();

            // Two seconds after the count ends, the level advances and the prompt phase begins.
            if (bonusDone && now - stateStart > 2000L) {
                phase = 5;
                stateStart = now;
                level++;

                // A newly reached level is unlocked, capped at 8, and flagged for saving.
                if (level > unlockedLevels) {
                    unlockedLevels = level;
                    if (unlockedLevels > 8) unlockedLevels = 8;
                    settingsDirty = true;
                }

                // Past level 8, the ending-text phase runs instead.
                if (level > 8) {
                    phase = 3;
                }
            } else if (!bonusDone) {
                // Moves bonusStep points per tick and trims the last step so the total comes out
                // exact. With 960 points and a step of 39, 24 remain after 24 ticks; the 25th tick
                // goes to -15, the step becomes 24, and the score gains 960 in all.
                bonusCounter -= bonusStep;

                if (bonusCounter <= 0) {
                    bonusStep += bonusCounter;
                    bonusCounter = 0;
                    bonusDone = true;
                }

                hero.score += bonusStep;
            }
        } else if (phase == 3) {
            if (now - stateStart > 2000L) {
                // After the ending, play restarts from level 1 with each pass 10 ms shorter.
                if (level > 8) {
                    level = 1;
                    frameDelay -= 10L;
                }

                phase = 5;
                stateStart = System.currentTimeMillis();
            }
        } else if (phase == 5) {
            // Keeps refreshing stateStart, so phase 1's 3 s wait counts from the key press.
            stateStart = System.currentTimeMillis();
        } else if (phase == 2) {
            int ticksPerSecond = 25;

            if (!timeBonusPending) {
                bonusCounter = 0;
            } else {
                // The bonus is 10 points per whole second of bonusTime, so 95400 ms gives 950; it
                // is then spread over about 25 ticks.
                bonusCounter = 10 * (int)(bonusTime / 1000L);
            }

            // Rounded up, so a bonus under 25 points still empties, one step per tick.
            bonusStep = (bonusCounter + ticksPerSecond - 1) / ticksPerSecond;
            bonusImage = loadImage("/bonus.png", false);
            victoryAnim = new Animation("/victory.png", 32, 27, 0, true);
            bonusDone = false;
            phase = 4;
        }

        repaint();
    }

    /**
     * Runs the game-over screen. For 3 s it adds the time bonus once, at 10 points per second of
     * bonusTime, and shows the score. It then deletes the "MonkeyKing" record store and goes to
     * name entry if the score is positive and earns a slot, or else to the main menu.
     */
    public final void updateGameOver(long elapsed) {
        if (elapsed > 3000L) {
            gameOverBg = null;
            System.gc();

            try {
                RecordStore.deleteRecordStore("MonkeyKing");
            } catch (Exception e) {
            }

            int score = hero.score;
            screenState = 8;

            if (findScoreSlot(score) != -1 && score > 0) {
                screenState = 9;
            }
        } else {
            if (timeBonusPending) {
                if (bonusTime > 0L) {
                    bonusCounter = 10 * (int)(bonusTime / 1000L);
                }
                hero.score += bonusCounter;
                timeBonusPending = false;
            }

            if (gameOverBg == null) {
                gameOverBg = loadImage("/gameoverbg.png", false);
            }

            repaint();
        }
    }

    /**
     * Runs the lost-life screen. For 6.5 s the death animation rises. Then, if lives remain, the
     * hero goes back to the start cell, the enemies go back to their spawns, and play resumes with
     * timeLeft refilled while bonusTime keeps its reduced value.
     */
    public final void updateRespawn(long elapsed) {
        if (elapsed > 6500L) {
            timeLeft = 180000L;

            if (hero.getLives() > 0) {
                message = null;
                blinking = false;
                dispatchCommand(0, "theme", -1, -1);
                screenState = 1;
                hero.setPosition(tileMap.colToPixel(tileMap.startPosition[0]),
                               tileMap.rowToPixel(startRow) - hero.frameHeight);
                hero.jump(0, 0, 0, 0);
                hero.setDirection(2);
                hero.moveState = 1;
                inputState = 0;

                int enemyCount = tileMap.spawns.length;
                for (int i = 0; i < enemyCount; i++) {
                    enemies[i].setPosition(
                        tileMap.colToPixel(tileMap.spawns[i][0]),
                        tileMap.rowToPixel(tileMap.spawns[i][1]) - enemyLayout[0][0]);
                }

                tileMap.centerOn(hero);
                repaint();
                deathAnim.reset();
                deathOffset = 0;
            }
        } else {
            repaint();

            if (frameCounter % 3 == 0 && deathAnim.frameIndex < 3) {
                deathAnim.nextFrame();
                deathOffset -= 4;
            } else {
                deathAnim.nextFrame();
                deathOffset -= 4;
            }
        }
    }

    /**
     * The platform calls this when the screen is hidden, so any interruption opens the pause menu.
     */
    protected final void hideNotify() {
        pauseGame();
    }

    protected final void showNotify() {
    }

    /**
     * Opens the pause menu only once. A second call while paused would overwrite previousState
     * with 7, so the guard keeps the way back. The cursor starts at resumeIndex, and menuChoice 10
     * makes the rows show setting values.
     */
    public final void pauseGame() {
        if (screenState != 7) {
            previousState = screenState;
            pauseIndex = resumeIndex;
            menuChoice = 10;
            screenState = 7;
            dispatchCommand(8, null, -1, -1);
        }
    }

    /**
     * Game loop. On each pass it may send the idle command, runs the update for screenState,
     * repaints and waits for the paint, sleeps out the rest of frameDelay and counts frameCounter.
     * It stops once state 255 clears running.
     */
    public final void run() {
        long lastScoreDrain = 0L;
        long stopTime = System.currentTimeMillis();
        stateStart = stopTime;

        while (running) {
            long currentTime = System.currentTimeMillis();

            // Every 3 seconds without a key press, and only with settings[2] set, command 2 is
            // sent with arguments 0 and 100; KEYPRESSED resets startTime, so holding input keeps
            // this quiet.
            if (currentTime - startTime > 3000L && settings[2] == 1) {
                dispatchCommand(2, null, 0, 100);
                startTime = currentTime;
            }

            switch (screenState) {
                case 0:
                    updateTransition(currentTime - stateStart);
                    break;

                case 1:
                    updateFrame();

                    // tickFreeze runs at most once per second while the hero is frozen; bit 8 from
                    // updateWorld restarts this one-second clock.
                    if (hero.isFrozen() && currentTime >= lastScoreDrain + 1000L) {
                        lastScoreDrain = currentTime;
                        hero.tickFreeze();
                    }

                    int events = updateWorld();

                    // Each item taken lowers the level's remaining count; at zero the completed
                    // screen starts.
                    if ((events & 2) == 2) {
                        tileMap.itemCount--;

                        if (tileMap.itemCount == 0) {
                            stateStart = System.currentTimeMillis();
                            screenState = 2;
                        }
                    }

                    // A hit costs 60 s and makes the bar blink. Command 1 with 1 and 200 is sent
                    // only if time remains. For example, 50000 ms left becomes -10000, which the
                    // check below treats as a timeout in this same pass.
                    if ((events & 0x10) == 16) {
                        blinking = true;
                        timeLeft -= 60000L;

                        if (timeLeft > 0L) {
                            dispatchCommand(1, null, 1, 200);
                        }
                    }

                    // Falling out of the map (bit 4) or running out of time costs a life. A
                    // timeout also cancels the time bonus and shows timeoutText in place of the
                    // usual "ouch" text.
                    if ((events & 4) == 4 || timeLeft < 0L) {
                        message = null;
                        blinking = true;
                        hero.loseLife();
                        dispatchCommand(0, "lostlife", -1, -1);

                        if (timeLeft < 0L) {
                            timeBonusPending = false;
                            message = timeoutText;
                        }

                        // With no lives left the game goes to game over; otherwise the lost-life
                        // screen shows timeoutText or ouchText.
                        if (hero.getLives() <= 0) {
                            screenState = 4;
                            stateStart = System.currentTimeMillis();
                        } else {
                            stateStart = System.currentTimeMillis();
                            if (message == null || !message.equals(timeoutText)) {
                                message = ouchText;
                            }
                            screenState = 3;
                        }
                    }

                    if ((events & 8) == 8) {
                        lastScoreDrain = System.currentTimeMillis();
                    }
                    break;

                case 2:
                    dispatchCommand(0, "congrats", -1, -1);
                    updateCompleted(currentTime);
                    break;

                case 3:
                    updateRespawn(currentTime - stateStart);
                    break;

                case 4:
                    updateGameOver(currentTime - stateStart);
                    break;

                case 5:
                    if (currentTime > stateStart + 1000L) {
                        stateStart = currentTime;
                        screenState = 6;
                    }
                    break;

                case 6:
                    if (currentTime > stateStart + 3000L) {
                        screenState = 8;
                    }
                    break;

                case 255:
                    // State 255 ends the loop, and gameStopped is set after it.
                    running = false;
                    break;
            }

            // Skipped once exit has begun, so nothing is painted after state 255.
            if (screenState != 255) {
                repaint();
                serviceRepaints();
                // This local frameTime shadows the field set by updateFrame and covers the whole
                // pass, paint included.
                long frameTime = System.currentTimeMillis() - currentTime;

                try {
                    sleepTime = frameDelay - frameTime;

                    if (frameTime < frameDelay) {
                        Thread.sleep(sleepTime);
                    }

                    if (screenState == 1) {
                        // The timers drop by the larger of the sleep and the pass time, not their
                        // sum. With frameDelay 100, a 30 ms pass takes 70 off, and a 130 ms pass
                        // takes 130 off. The timers run only while the state is still play.
                        long delta = Math.max(sleepTime, frameTime);
                        timeLeft -= delta;
                        bonusTime -= delta;
                    }
                } catch (Exception e) {
                }

                frameCounter++;
            }
        }

        gameStopped = true;
    }

    // Load settings from RMS
    private static final void loadSettings() {
        try {
            byte[] data = GameMIDlet.readRecord("MK1", 1);
            if (data != null) {
                System.arraycopy(data, 0, settings, 0, settings.length);
                unlockedLevels = data[data.length - 2];
                menuLocked = data[data.length - 1] == 1;
            }
        } catch (Exception e) {
        }
    }

    // Save settings to RMS
    static final void saveSettings() {
        try {
            byte[] data = new byte[settings.length + 2];
            System.arraycopy(settings, 0, data, 0, settings.length);
            // unlockedLevels fits in a byte because it never exceeds 8.
            data[data.length - 2] = (byte)unlockedLevels;
            data[data.length - 1] = (byte)(menuLocked ? 1 : 0);
            GameMIDlet.writeRecord("MK1", data, 1);
        } catch (Exception e) {
        }
        settingsDirty = false;
    }

    // Find score slot
    public static final int findScoreSlot(int score) {
        int slot = -1;

        for (int i = 0; i < highScores.size(); i++) {
            if (Integer.valueOf(((String[])highScores.elementAt(i))[1]).intValue() < score) {
                slot = i;
                break;
            }
        }

        if (slot == -1 && highScores.size() < 10) {
            slot = highScores.size();
        }

        return slot;
    }

    // Save high score
    public static final void saveHighScore(String name, int score, int position) {
        if (name.equals("SARUKAN")) {
            unlockedLevels = 8;
        }

        String[] entry = new String[]{name, Integer.toString(score)};

        if (position >= highScores.size()) {
            highScores.addElement(entry);
        } else {
            highScores.insertElementAt(entry, position);
            if (highScores.size() > 15) {
                highScores.removeElementAt(highScores.size() - 1);
            }
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(highScores.size());

            for (int i = 0; i < highScores.size(); i++) {
                String[] entry2 = (String[])highScores.elementAt(i);
                dos.writeUTF(entry2[0]);
                dos.writeUTF(entry2[1]);
            }

            dos.close();
            GameMIDlet.writeRecord("MK1", baos.toByteArray(), 3);
        } catch (Exception e) {
        }
    }

    // Load high scores
    public static final void loadHighScores() {
        try {
            byte[] data = GameMIDlet.readRecord("MK1", 3);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            int count = dis.readInt();

            for (int i = 0; i < count; i++) {
                String[] entry = new String[2];
                entry[0] = dis.readUTF();
                entry[1] = dis.readUTF();
                highScores.addElement(entry);
            }

            dis.close();
        } catch (Exception e) {
            for (int i = 0; i < defaultScores.length; i++) {
                highScores.addElement(defaultScores[i]);
            }
        }
    }

    // Draw background
    public static final void drawBackground(Graphics gfx, int menuOffset) {
        if (TileMap.bgImage == null) {
            TileMap.bgImage = loadImage("/mntn1.png", true);
        }

        Image bg = TileMap.bgImage;
        if (cloudImage == null) {
            cloudImage = loadImage("/cloud24.png", true);
            menuImage = loadImage("/mk4menu.png", false);
        }

        int bgWidth = bg.getWidth();
        int bgHeight = bg.getHeight();
        // One more copy than the width needs is drawn, because the strip starts up to bgWidth - 1
        // px left of the screen. A 176 px screen and a 64 px image give 3, so 4 copies are drawn
        // from x -63 onward.
        int tileRepeat = (screenWidth + bgWidth - 1) / bgWidth;
        int scrollX = -(frameCounter * 2 % bgWidth);

        if (bgHeight < screenHeight) {
            gfx.setColor(36095);
            gfx.fillRect(0, 0, screenWidth, screenHeight - bgHeight + 1);
        }

        int x = scrollX;
        for (int i = 0; i <= tileRepeat; i++) {
            gfx.drawImage(bg, x, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            x += bgWidth;
        }

        // Animate menu cloud
        if (menuOffset >= 0) {
            cloudX += cloudSpeed;

            // The cloud turns round 72 px beyond either edge and moves up or down by a random
            // multiple of 5 between -25 and 25. The move is reversed if it would leave the band
            // that ends 30 px from the top and the bottom.
            if (cloudX > screenWidth + 72 || cloudX < -72) {
                cloudSpeed = -cloudSpeed;
                int y = randomInt(-5, 5) * 5;

                if (cloudY + y < 30) {
                    cloudY -= y;
                } else if (cloudY + y > screenHeight - 30) {
                    cloudY -= y;
                } else {
                    cloudY += y;
                }
            }

            // menuImage holds two frames side by side, one for each direction, and a cloud moving
            // left shows the right half. The half-width frame is centred on cloudX and drawn above
            // cloudY, with the 36 px cloud24 image centred below it.
            int cloudHalfWidth = menuImage.getWidth() / 2;
            int cloudHeight = menuImage.getHeight();

            int cloudOffset = 0;
            if (cloudSpeed < 0) {
                cloudOffset = -cloudHalfWidth;
            }

            int cloudLeft = cloudX - cloudHalfWidth / 2;
            gfx.setClip(cloudLeft, cloudY + 2 - cloudHeight, cloudHalfWidth, cloudHeight);
            gfx.drawImage(menuImage, cloudLeft + cloudOffset, cloudY + 2 - cloudHeight, Graphics.TOP | Graphics.LEFT);

            int cloudLeftSide = cloudX - 18;
            gfx.setClip(cloudLeftSide, cloudY, 36, cloudImage.getHeight());
            gfx.drawImage(cloudImage, cloudLeftSide, cloudY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draw name entry
    public static final void drawNameEntry(Graphics gfx) {
        int rowSpacing = screenWidth / 10;
        int y = 30;

        gfx.setColor(16776960);
        drawBackground(gfx, 0);

        if (cursorImage == null) {
            cursorImage = loadImage("/hcursor.png", false);
        }

        String currentChar = " ";
        int cursorOffset = frameCounter % 7 * 12;

        for (int row = 0; row < hiScoreChars.length; row++) {
            String charRow = hiScoreChars[row];
            int x = buttonX;

            for (int col = 0; col < charRow.length(); col++) {
                String ch = charRow.substring(col, col + 1);

                if (col == nameCharCol && row == nameCharRow) {
                    gfx.setClip(x - 2, y - 2, 12, 12);
                    gfx.drawImage(cursorImage, x - cursorOffset - 2, y - 2, Graphics.TOP | Graphics.LEFT);
                    currentChar = ch;
                }

                drawText(gfx, smallFontInfo, ch, x, y, 20);
                x += 15;
            }

            y += rowSpacing;
        }

        // Draw input text
        drawText(gfx, smallFontInfo, nameInput, buttonX, menuY, 20);
        int nameWidth = textWidth(nameInput, fontChars, fontOffsets);
        drawText(gfx, smallFontInfo, currentChar, buttonX + nameWidth, menuY, 20);
        gfx.setClip(buttonX + nameWidth - 2, menuY - 2, 12, 12);
        gfx.drawImage(cursorImage, buttonX + nameWidth - cursorOffset - 2, menuY - 2, Graphics.TOP | Graphics.LEFT);

        frameCounter++;
    }

    // Draw high scores
    public final void drawHighScores(Graphics gfx) {
        int lineHeight = ((Integer)smallFontInfo[4]).intValue();

        drawText(gfx, largeFontInfo, hiScoresText, screenWidth / 2, 15 - lineHeight - 1, 1);
        int startY = 15;

        for (int i = 0; i < highScores.size(); i++) {
            String[] entry = (String[])highScores.elementAt(i);
            drawText(gfx, smallFontInfo, entry[0], 3, startY, 4);
            drawText(gfx, smallFontInfo, entry[1], rightMargin, startY, 8);
            startY += lineHeight;
        }
    }

    // Draw splash
    protected final void drawSplash(Graphics gfx) {
        if (splashImage == null) {
            splashImage = loadImage("/splash.png", false);
        }

        if (splashImage != null) {
            drawBackground(gfx, -1);
            gfx.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // Draw menu
    public final void drawMenu(Graphics gfx) {
        int cloudOffset = 0;

        // drawBackground tests only the sign of this value, so both values draw the cloud.
        if (menuChoice == 2) {
            cloudOffset = screenWidth / 3;
        }

        drawBackground(gfx, cloudOffset);

        int leftIcon = -1;
        int rightIcon = 1;

        switch (menuChoice) {
            case 1:
                int y = 40;

                // Draws one line per unlocked level, 11 px apart from y 40, with the selected line
                // in the large font.
                for (int i = 0; i < unlockedLevels; i++) {
                    Object[] levelFont;
                    if (i == levelIndex) {
                        levelFont = largeFontInfo;
                    } else {
                        levelFont = smallFontInfo;
                    }

                    drawText(gfx, levelFont, levelText + " " + (i + 1),
                            screenWidth / 2, y, 1);
                    y += 11;
                }
                leftIcon = 0;
                break;

            case 2:
                drawHighScores(gfx);
                break;

            case 3:
                drawMenuItems(gfx, optionItems, optionIds, optionsIndex, false);
                leftIcon = 0;
                break;

            case 4:
                drawWrappedText(gfx, smallFontInfo, helpText, 15, scrollOffset, 1, true);
                break;

            case 5:
                drawWrappedText(gfx, smallFontInfo, creditsText, 15, scrollOffset, 1, true);
                break;

            default:
                drawMenuItems(gfx, mainMenuItems, null, mainMenuIndex, !menuLocked);
                leftIcon = 0;
                break;
        }

        drawArrowIcons(gfx, leftIcon, rightIcon);
    }

    // Draw menu items
    public final void drawMenuItems(Graphics gfx, String[] items, byte[] labelOrder, int selected, boolean isMenu) {
        int y = 40;
        int length = items.length;

        if (labelOrder != null) {
            length = labelOrder.length;
        }

        for (int i = 0; i < length; i++) {
            Object[] fontInfo;

            if (i == selected) {
                fontInfo = largeFontInfo;
            } else {
                fontInfo = smallFontInfo;
            }

            int index = i;
            if (labelOrder != null) {
                index = labelOrder[i];
            }

            String text = items[index];

            if ((menuChoice == 10 || menuChoice == 3) && index < settings.length) {
                if (index == 0) {
                    text = text + " - " + volumeNames[settings[index]];
                } else if (index == 3) {
                    text = text + " - " + languageLabels[languageIndexes[settings[index]]];
                } else {
                    String value = onOffItems[0];
                    if (settings[index] != 0) {
                        value = onOffItems[1];
                    }
                    text = text + " - " + value;
                }
            }

            // A hidden first item takes no line
            if (i == 0 && isMenu) {
                continue;
            }

            drawText(gfx, fontInfo, text, screenWidth / 2, y, 1);

            y += 11;
        }
    }

    // Character to index
    protected static final byte charIndex(char ch, char[] fontChars) {
        byte result = 0;

        for (byte i = 0; i < fontChars.length; i++) {
            if (fontChars[i] == ch) {
                result = i;
                break;
            }
        }

        return result;
    }

    // Wrap text
    protected static final int[] wrapText(String text, Object[] fontInfo, int x, int y, int maxWidth, int height) {
        char[] chars = text.toCharArray();
        short[] offsets = (short[])fontInfo[3];
        char[] fontChars = (char[])fontInfo[2];
        int[] breaks = new int[chars.length / 5];
        int lastSpace = 0;
        int lastSpaceWidth = 0;
        int breakIdx = 0;
        int lineWidth = 0;

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == ' ') {
                lastSpace = i;
                lastSpaceWidth = lineWidth;
            }

            byte charIdx = charIndex(chars[i], fontChars);
            int charWidth = lineWidth + (offsets[charIdx + 1] - offsets[charIdx]);

            if (chars[i] == '^' || charWidth > maxWidth) {
                if (chars[i] == '^') {
                    breaks[breakIdx] = i;
                    lineWidth = 0;
                } else {
                    breaks[breakIdx] = lastSpace;
                    lineWidth -= lastSpaceWidth;
                    lastSpaceWidth = 0;
                }

                breakIdx++;

                // The array grows by 20 once the next index would be past its end.
                if (breaks.length <= breakIdx) {
                    int[] newBreaks = new int[breaks.length + 20];
                    System.arraycopy(breaks, 0, newBreaks, 0, breaks.length);
                    breaks = newBreaks;
                }
            } else {
                lineWidth = charWidth;
            }
        }

        int[] result = new int[breakIdx];
        System.arraycopy(breaks, 0, result, 0, result.length);

        return result;
    }

    // Draw scroll bar
    protected static final void drawScrollBar(Graphics gfx, int totalPages, int currentPage) {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.setColor(-16777216);
        gfx.drawLine(innerRight + 4, 19, innerRight + 4, innerBottom - 2);
        gfx.setColor(-1);

        int scrollHeight = (innerBottom - 15 - 2) / totalPages;
        int scrollY = 15 + scrollHeight * currentPage;

        gfx.drawLine(innerRight + 4, scrollY, innerRight + 4, scrollY + scrollHeight);
        gfx.setClip(innerRight, 15, 8, 9);
        gfx.drawImage(dirsImage, innerRight - 24, 15, Graphics.TOP | Graphics.LEFT);
        gfx.setClip(innerRight, innerBottom - 9, 8, 9);
        gfx.drawImage(dirsImage, innerRight - 16, innerBottom, Graphics.BOTTOM | Graphics.LEFT);
    }

    // Draw wrapped text
    protected static final void drawWrappedText(Graphics gfx, Object[] fontInfo, String text,
                                              int y, int pageOffset, int alignment, boolean showScroll) {
        char[] fontChars = (char[])fontInfo[2];
        short[] offsets = (short[])fontInfo[3];
        int charHeight = ((Integer)fontInfo[4]).intValue();
        int x = 3;
        int startY = y;
        int maxWidth = rightMargin - 3;
        int height = bottomEdge - startY;

        if (alignment == 1) {
            // Centred text is anchored at the middle of the usable width.
            x += maxWidth / 2;
        }

        String upperText = text.toUpperCase();
        int[] lineBreaks = wrapText(upperText, fontInfo, x, startY, maxWidth, height);
        int maxLines = height * 100 / (charHeight + 1) / 100;
        int pageStart = 0;

        pageCount = lineBreaks.length / maxLines;
        if (lineBreaks.length % maxLines != 0) {
            pageCount++;
        }

        int startBreak = maxLines * pageOffset;
        if (startBreak > 0) {
            pageStart = lineBreaks[startBreak - 1] + 1;
        }

        int endBreak = startBreak + maxLines;
        int currentY = startY;

        for (int i = startBreak; i < endBreak; i++) {
            if (i < lineBreaks.length) {
                // Two breaks in a row, as in "^^", add half a line of space instead of an empty
                // line.
                if (pageStart < lineBreaks[i]) {
                    drawText(gfx, fontInfo, upperText.substring(pageStart, lineBreaks[i]), x, currentY, alignment);
                    currentY += charHeight + 1;
                } else {
                    currentY += (charHeight + 1) / 2;
                }

                pageStart = lineBreaks[i] + 1;

                // Stops before a line would cross the bottom of the area.
                if (currentY + charHeight > startY + height) {
                    break;
                }
            }
        }

        // The scroll bar appears only for text longer than one page, and only when the caller asks
        // for it.
        if (showScroll && pageCount > 1) {
            drawScrollBar(gfx, pageCount, pageOffset);
        }
    }

    // Draw text
    protected static final int drawText(Graphics gfx, Object[] fontInfo, String text, int x, int y, int alignment) {
        if (fontInfo[1] == null) {
            fontInfo[1] = loadImage((String)fontInfo[0], false);
        }

        Image fontImage = (Image)fontInfo[1];
        char[] fontChars = (char[])fontInfo[2];
        short[] offsets = (short[])fontInfo[3];
        int charHeight = ((Integer)fontInfo[4]).intValue();

        int clipX = gfx.getClipX();
        int clipY = gfx.getClipY();
        int clipWidth = gfx.getClipWidth();
        int clipHeight = gfx.getClipHeight();

        byte[] charIndices = new byte[text.length()];
        for (int i = 0; i < charIndices.length; i++) {
            charIndices[i] = charIndex(Character.toUpperCase(text.charAt(i)), fontChars);
        }

        int textWidth = measureText(charIndices, offsets);
        int startX = x;

        if ((alignment & 8) == 8) {
            startX = x - textWidth;
        } else if ((alignment & 1) == 1) {
            startX = x - textWidth / 2;
        }

        int endX = startX + textWidth;
        int imageWidth = fontImage.getWidth();

        for (int i = 0; i < charIndices.length; i++) {
            byte index = charIndices[i];
            short offset = offsets[index];
            int charWidth = offsets[index + 1] - offset;
            // Offsets run through the image row by row, each row charHeight tall, so a glyph at
            // offset 300 in a 128 px image is in row 2 at x 44.
            int imageX = offset % imageWidth;
            int imageY = offset / imageWidth;

            gfx.setClip(startX, y, charWidth, charHeight);
            gfx.drawImage(fontImage, startX - imageX, y - imageY * charHeight, Graphics.TOP | Graphics.LEFT);
            startX += charWidth;
        }

        gfx.setClip(clipX, clipY, clipWidth, clipHeight);
        return endX;
    }

    // Measure text width
    private static final int textWidth(String text, char[] fontChars, short[] offsets) {
        int totalWidth = 0;

        for (int i = 0; i < text.length(); i++) {
            byte index = charIndex(Character.toUpperCase(text.charAt(i)), fontChars);
            totalWidth += offsets[index + 1] - offsets[index];
        }

        return totalWidth;
    }

    // Measure text width from indices
    private static final int measureText(byte[] charIndices, short[] offsets) {
        int totalWidth = 0;

        for (int i = 0; i < charIndices.length; i++) {
            if (charIndices[i] != 0) {
                byte index = charIndices[i];
                totalWidth += offsets[index + 1] - offsets[index];
            }
        }

        return totalWidth;
    }

    // Load and cache image
    public static final Image loadAndCache(String path) {
        Image image = null;

        if (imageCache.get(path) == null) {
            try {
                image = Image.createImage(path);
                imageCache.put(path, image);
            } catch (Exception e) {
            }
        }

        return image;
    }

    // Load image
    public static final Image loadImage(String path, boolean cache) {
        if (imageCache == null) {
            imageCache = new Hashtable();
        }

        Image image = (Image)imageCache.get(path);

        if (image == null) {
            if (cache) {
                image = loadAndCache(path);
            } else {
                try {
                    image = Image.createImage(path);
                } catch (Exception e) {
                }
            }
        }

        return image;
    }

    // Random boolean
    public static final boolean randomBool() {
        return randomInt(0, 1) == 1;
    }

    // Random int
    public static final int randomInt(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    // Draw number
    private static final void drawNumber(Graphics gfx, Image numsImage, Image icon, int score, int x, int y) {
        int drawX = x;
        int charWidth = numsImage.getWidth() / 10;

        if (drawX == -1) {
            if (initialized) {
                drawX = screenWidth - icon.getWidth() - 2 - charWidth * 6;
            } else {
                drawX = 2;
            }
        } else if (drawX == -2) {
            drawX = (screenWidth - icon.getWidth() - charWidth * 6) / 2;
        }

        if (icon != null) {
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.drawImage(icon, drawX, y, Graphics.TOP | Graphics.LEFT);
            drawX += icon.getWidth() + 2;
        }

        int clipX = gfx.getClipX();
        int clipY = gfx.getClipY();
        int clipWidth = gfx.getClipWidth();
        int clipHeight = gfx.getClipHeight();

        String scoreStr = Integer.toString(score);
        int currentX = drawX;
        int charHeight = numsImage.getHeight();

        for (int i = 0; i < scoreStr.length(); i++) {
            char ch = scoreStr.charAt(i);

            if (ch == '-') {
                gfx.setColor(16777215);
                gfx.setClip(currentX, y, charWidth, 8);
                gfx.drawLine(currentX, y, currentX + 8, y);
                currentX += charWidth;
            } else {
                int digit = ch - '0';
                int sourceX = digit * charWidth;

                gfx.setClip(currentX, y, charWidth, charHeight);
                gfx.drawImage(numsImage, currentX - sourceX, y, Graphics.TOP | Graphics.LEFT);
                currentX += charWidth;
            }
        }

        gfx.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
