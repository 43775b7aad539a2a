/*
 * Holds a level's grid of collision cells, a separate decoration layer and item tables, plus the
 * camera that scrolls over them. loadLevel fills these from a binary resource: a count of typed
 * entries holding coordinate pairs, then the row and column counts and the two byte layers. Cells
 * are 24 by 12 pixels, and the pixel/cell conversions, cellAt and cellKind serve Sprite's
 * collision trace. centerOn and followTarget place the camera around a sprite and set dirty, which
 * drawLevel checks before painting the background image and the visible decoration tiles.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    /**
     * A level must fit in 33 rows by 24 columns, since loadLevel writes into these fixed arrays.
     */
    byte[][] cells = new byte[33][]; // [row][col]
    byte[][] decoCells = new byte[33][]; // separate layer for decoration
    /**
     * Static, so each new TileMap reloads it and all maps share the copy loaded last.
     */
    static Image bgImage;
    Image tileImage;
    int spareValue = 4;
    int viewWidth,  viewHeight;
    int pixelWidth, pixelHeight;
    int cameraX,  cameraY;
    int visibleCols,  visibleRows;
    int scrollX, scrollY;
    int cols, rows;
    /**
     * Set when the camera is placed; drawLevel paints only while it is true, and followTarget
     * clears it when the sprite is outside the map.
     */
    boolean dirty = true;
    /**
     * Replaced by the number of peach entries in loadLevel.
     */
    int itemCount = 7;
    int spawns[][];
    int peaches[][];
    int buddhas[][];
    int gems[][];
    int startPosition[] = new int[2];
    int clouds[][];

    {
        for (int i = 0; i < 33; i++) {
            cells[i] = new byte[24];
            decoCells[i] = new byte[24];
        }
        try {
            bgImage = MonkeyKingScreen.loadImage("/mntn1.png",true);
            tileImage = MonkeyKingScreen.loadImage("/t",false);
        } catch (Exception e) {
        }
    }

    public TileMap() {
    }

    public TileMap(int width, int height) {
        // Delegates so the layers and images are set up before the view size is computed.
        this();
        setViewSize(width, height);
    }

    /**
     * Reads tableSize pairs of big-endian ints into [i][0] and [i][1]; a size of zero gives an
     * empty table.
     */
    private final int[][] readEntries(int tableSize, DataInputStream stream) throws IOException {
        int[][] table = new int[tableSize][2];
        for (int i = 0; i < tableSize; i++) {
            table[i][0] = stream.readInt();
            table[i][1] = stream.readInt();
        }
        return table;
    }

    /**
     * The resource /levelN starts with an entry count, then each entry's type and length. Types 1,
     * 2, 3, 4 and 20 read that many int pairs into spawns, peaches, buddhas, gems and clouds. Type
     * 0 reads one start position pair whatever its length, and other types read nothing more. Then
     * come rows, columns, the cell bytes row by row, and the decoration bytes in the same order.
     */
    public final void loadLevel(int levelNum) {

        String levelName = "/level" + levelNum;
        DataInputStream levelStream;
        try {
            InputStream in = getClass().getResourceAsStream(levelName);
            levelStream = new DataInputStream(in);


            // Map details
            peaches = null;
            buddhas = null;
            gems = null;
            clouds = null;

            int entryCount = levelStream.readInt();
            for (int i = 0; i < entryCount; i++) {
                int entryType = levelStream.readInt();
                int entryLen = levelStream.readInt();

                if (entryType == 1) {
                    spawns = readEntries(entryLen, levelStream);
                } else if (entryType == 2) {
                    peaches = readEntries(entryLen, levelStream);
                } else if (entryType == 0) {
                    startPosition[0] = levelStream.readInt();
                    startPosition[1] = levelStream.readInt();
                } else if (entryType == 3) {
                    buddhas = readEntries(entryLen, levelStream);
                } else if (entryType == 4) {
                    gems = readEntries(entryLen, levelStream);
                } else if (entryType == 20) {
                    clouds = readEntries(entryLen, levelStream);
                }

            }
            // A level without a type 2 entry leaves peaches null and this throws, which the catch
            // below swallows before the layout is read.
            itemCount = peaches.length;

            // Layout Section
            int numRows = levelStream.readInt();
            int numCols = levelStream.readInt();
            for (int i = 0; i < numRows; i++)
             for (int j = 0; j < numCols; j++) {
                        cells[i][j] = levelStream.readByte();
             }
            for (int i = 0; i < numRows; i++)
                for (int j = 0; j < numCols; j++)
                    decoCells[i][j]  = levelStream.readByte();

            levelStream.close(); // close stream and free up all the resources

            // cols and rows are set only after the whole layout was read, so a failed load keeps
            // the previous size even if the cell arrays were partly overwritten.
            cols = numCols;
            rows = numRows;

            // Map size from the 24 by 12 cell size; for example, 20 columns and 30 rows give 480
            // by 360 pixels.
            pixelWidth = cols * 24;
            pixelHeight = rows * 12;
        } catch (Exception e) {

            e.printStackTrace();
        }


    }

    /**
     * Puts the sprite's centre in the middle of the screen, clamped at the map edges, and always
     * marks the view dirty. Example: with screen width 176 and map width 480, a centre at 460 is
     * beyond 480-88 = 392, so cameraX becomes 304.
     */
    final void centerOn(Sprite s) {
        int mapWidth = cols * 24;
        int mapHeight = rows * 12;

        int spriteMidX = s.posX + s.frameWidth / 2;
        int spriteMidY = s.posY + s.frameHeight / 2;

        int halfScreenX = GameView.screenWidth / 2;
        int halfScreenY = GameView.screenHeight / 2;

        if (spriteMidX < GameView.screenWidth / 2) {
            cameraX = 0;
        } else if (spriteMidX > mapWidth - GameView.screenWidth / 2) {
            cameraX = mapWidth - GameView.screenWidth;
        } else {
            cameraX = spriteMidX - halfScreenX;
        }

        if (spriteMidY < GameView.screenHeight / 2) {
            cameraY = 0;
        } else if (spriteMidY > mapHeight - GameView.screenHeight / 2) {
            cameraY = mapHeight - GameView.screenHeight;
        } else {
            cameraY = spriteMidY - halfScreenY;
        }

        scrollX = cameraX;
        scrollY = cameraY;
        dirty = true;


    }

    /**
     * Returns -1 for any position outside the map, which findWall never treats as solid.
     */
    public final int cellAt(int col, int row) {
        byte ret = -1;
        if (col >= 0 && col < cols && row >= 0 && row < rows) {
            ret = cells[row][col];
        }
        return ret;
    }

    /**
     * Reports values 3 and 4 as kind 2; every other value, including -1 outside the map, passes
     * through unchanged.
     */
    public final int cellKind(int x, int y) {
        int retType;

        retType = cellAt(x, y);


        if (retType != -1) {
            if (retType == 3 || retType == 4) {
                retType = 2;
            }

        }

        return retType;

    }

    public final int colToPixel(int col) {
        return col * 24;
    }

    public final int rowToPixel(int row) {
        return row * 12;
    }

    /**
     * Integer division truncates toward zero, so pixels -23 to -1 also give column 0.
     */
    public final int pixelToCol(int pixel) {
        return pixel / 24;
    }

    public final int pixelToRow(int pixel) {
        return pixel / 12;
    }

    /**
     * Uses cameraX; centerOn and followTarget keep scrollX equal to it.
     */
    public final int toScreenX(int mapX) {
        return mapX - cameraX;
    }

    public final int toScreenY(int mapY) {
        return mapY - cameraY;
    }

    /**
     * Rounds up so a partly shown column or row is counted; for example, width 176 gives 7 full
     * columns plus 1, which is 8.
     */
    public final void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;

        int tileWidth = 24;
        int tileHeight = 12;


        visibleCols = width / 24;
        if (width % tileWidth != 0) {
            visibleCols++;
        }

        visibleRows = height / 12;
        if (height % tileHeight != 0) {
            visibleRows++;
        }
    }

    /**
     * Returns false only when the sprite's centre is outside the map horizontally. In that case
     * the sprite is set to moveState 4 and thrown back toward the map at speed 6 with accelY 1,
     * and the camera stays put. Otherwise it returns true even if the camera did not move.
     */
    final boolean followTarget(Sprite s) {
        dirty = false;
        int mapWidth = cols * 24;
        int mapHeight = rows * 12;
        int spriteMidX = s.posX + s.frameWidth / 2;
        int spriteMidY = s.posY + s.frameHeight / 2;
        int dir = s.direction & 3;
        if (spriteMidX < 0 || spriteMidX >= mapWidth) { // outside the map horizontally
            s.moveState = 4;
            if (spriteMidX < 0) {
                s.jump(6, -6, 0, 1);
            } else if (spriteMidX >= mapWidth) {
                s.jump(-6, -6, 0, 1);
            }
        } else {
            // Adding this offset puts the camera straight at the sprite's centre minus half the
            // screen in one step, before the clamping below.
            int cameraAdjustWidth = spriteMidX - GameView.screenWidth / 2 - cameraX;
            int cameraAdjustHeight = spriteMidY - GameView.screenHeight / 2 - cameraY;

            cameraX = cameraX + cameraAdjustWidth;
            cameraY = cameraY + cameraAdjustHeight;

            // Clamped to the map edges using the screen size from GameView.
            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX + GameView.screenWidth > mapWidth) {
                cameraX = mapWidth - GameView.screenWidth;
            }

            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY + GameView.screenHeight > mapHeight) {
                cameraY = mapHeight - GameView.screenHeight;
            }

            scrollX = cameraX;
            scrollY = cameraY;
            dirty = true;
        }
        return dirty;
    }

    /**
     * The four bounds passed in are replaced by the visible cell range computed from the scroll
     * position. Painting happens only while dirty, and the clip is reset to the full screen in
     * either case.
     */
    public final void drawLevel(Graphics g, int startX, int startY, int stopX, int stopY) {
        if (cells == null) {
			return;
		}


        if (dirty) {
            g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);

            int imageWidth = bgImage.getWidth();
            int imageHeight = bgImage.getHeight();

            // Rounded up, so a screen not a multiple of the image width gets its right strip too.
            int count = (GameView.screenWidth + imageWidth - 1) / imageWidth; //Picture count for the complete screenWidth

            // When the background is shorter than the screen, the strip above it is filled with a
            // solid colour, one pixel taller than the gap so that it overlaps the image.
            if (imageHeight < GameView.screenHeight) {
                g.setColor(0x8Cff);
                g.fillRect(0, 0, GameView.screenWidth, (GameView.screenHeight - imageHeight) + 1);
                //fill the space (y) between small picture and screenheight
            }
            for (int i = 0; i < count; i++) {
                // Each copy sits on the bottom edge of the screen.
                g.drawImage(bgImage, i * imageWidth, GameView.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }


            startX = scrollX / 24;
            startY = scrollY / 12;
            // One extra column and row cover a partly scrolled cell at the far edge, capped at the
            // map size; scrollX 30 gives startX 1 and, with 8 visible columns, stopX min(10,
            // cols).
            stopX = Math.min(startX + visibleCols + 1, cols);
            stopY = Math.min(startY + visibleRows + 1, rows);

            int sheetWidth = tileImage.getWidth();


            // Offset of the first cell on screen; scrollX 30 starts drawing at 24-30 = -6.
            int drawX = startX * 24 - scrollX;
            int drawY = startY * 12 - scrollY;

            for (int x = startX; x < stopX; x++) {

                int tmpDrawY = drawY;
                for (int y = startY; y < stopY; y++) {
                    // Only the decoration layer is painted; the collision cells are not drawn
                    // here.
                    int cellValue = decoCells[y][x];

                    if (cellValue != 0) {   // skip empty cells
                        // Negative bytes are drawn as their absolute value. The sheet is read as
                        // rows of 24 by 12 tiles: with sheetWidth 240, value 13 gives 312 pixels,
                        // so imgX is 72 and imgY is 12.
                        cellValue = Math.abs(cellValue);
                        int imgX = (cellValue * 24) % sheetWidth;
                        int imgY = (((cellValue * 24) / sheetWidth)) * 12;

                        // Clipping to a single cell shows just one tile of the shifted sheet.
                        g.setClip(drawX, tmpDrawY, 24, 12);
                        g.drawImage(tileImage, drawX - imgX, tmpDrawY - imgY, Graphics.TOP | Graphics.LEFT);
                    }

                    tmpDrawY += 12;
                }

                drawX += 24;
            }
        }
        // Leaves a full-screen clip for whatever is drawn next.
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

}
