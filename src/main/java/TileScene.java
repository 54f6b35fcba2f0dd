/*
 * Loads a tile map and its object list from a binary scene resource, draws the visible tiles and
 * all registered sprites each frame, and answers tile collision queries for moving sprites. The
 * camera position lives in the static viewX/viewY, which every instance shares. scrollTo and
 * setView move it, and setViewClamped keeps it inside the map and applies shake. render draws
 * tiles first, then sprites bucketed into five layers and sorted by vertical position. Every
 * method except the constructor first compares a guard field with a GuardTable entry and does
 * nothing, or returns 0, when they differ.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileScene implements GameResources {
    /**
     * Camera top-left in map pixels; it is static, so every TileScene shares it, and scrollTo and
     * setView write it.
     */
    public static int viewX;
    public static int viewY;
    public static final int viewWidth;
    public static final int viewHeight;
    public int mapHeight;
    public int tileWidth;
    public int tileHeight;
    public int mapColumns;
    public int mapRows;
    /**
     * Raw 16-bit cell values: the low 8 bits pick the tile image, bits 0x100 and 0x200 select a
     * transform, and bit 0x400 sets the collision value.
     */
    public int[][] mapData;
    /**
     * Per-cell collision value: 0 where the cell has bit 0x400 and -1 otherwise; checkCollision
     * reports a hit when a tested cell holds -1.
     */
    public byte[][] collisionMap;
    public Image[] tileImages;
    public SceneObject[] sceneObjects;
    public boolean shaking;
    /**
     * Signed pixel offset whose sign flips on each clamped view update while shaking.
     */
    public byte shakeOffset;
    /**
     * Remaining updateShake calls before shaking stops.
     */
    public byte shakeTime;
    /**
     * setViewClamped moves only the axes whose flag is set; both start false until enableScroll
     * runs.
     */
    public boolean followX;
    public boolean followY;
    public boolean visible;
    private int tileIndex;
    private int transform = 0;
    private int startRow;
    private int startColumn;
    private int visibleRows;
    private int visibleColumns;
    /**
     * Five per-frame sprite buckets indexed by Sprite2.layer, rebuilt on every drawSprites call.
     */
    public Sprite2[][] layers;
    public static int guard18 = 55007;
    public static int guard19 = 14257;

    public TileScene(int sceneIndex) {
        this.visible = true;
        // Loading is synchronous, and loadedPercent is set to 100 afterwards even if loadScene
        // returned early on its guard check.
        this.loadScene(GameData.sceneNames[sceneIndex]);
        DrawUtil.loadedPercent = 100;
    }

    private void loadScene(final String s) {
        if (TileScene.guard18 != GuardTable.keys[18]) {
            return;
        }
        try {
            // A missing resource gives null here, so the first read throws and the catch rethrows
            // it as a RuntimeException.
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append("/scene/").append(s).append(".bin").toString());
            // The header is six unsigned 16-bit fields in this order: mapHeight, an unread value,
            // tileHeight, tileWidth, mapRows, mapColumns.
            this.mapHeight = readUnsignedShort(resourceAsStream);
            readUnsignedShort(resourceAsStream);
            this.tileHeight = readUnsignedShort(resourceAsStream);
            this.tileWidth = readUnsignedShort(resourceAsStream);
            this.mapRows = readUnsignedShort(resourceAsStream);
            this.mapColumns = readUnsignedShort(resourceAsStream);
            this.mapData = new int[this.mapRows][this.mapColumns];
            this.collisionMap = new byte[this.mapRows][this.mapColumns];
            for (int i = 0; i < this.mapRows; ++i) {
                for (int j = 0; j < this.mapColumns; ++j) {
                    // Cells are stored row by row, one unsigned short each.
                    this.mapData[i][j] = readUnsignedShort(resourceAsStream);
                    // bit 0x400 marks a blocking tile
                    if ((this.mapData[i][j] & 0x400) != 0x0) {
                        this.collisionMap[i][j] = 0;
                    }
                    else {
                        this.collisionMap[i][j] = -1;
                    }
                }
            }
            // The object section is read through a DataInputStream on the same stream, continuing
            // right after the last cell.
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            // readShort is signed, so a count above 32767 reads as negative and the array
            // allocation throws.
            final int objectCount = dataInputStream.readShort();
            this.sceneObjects = new SceneObject[objectCount];
            for (int k = 0; k < objectCount; ++k) {
                // Each record holds a UTF name, a byte, two shorts and two bytes. Java evaluates
                // arguments left to right, so the reads happen in that order.
                this.sceneObjects[k] = new SceneObject(dataInputStream.readUTF(), dataInputStream.readByte(), dataInputStream.readShort(), dataInputStream.readShort(), dataInputStream.readByte(), dataInputStream.readByte());
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, whether I/O or a bad size, reaches callers as an unchecked exception
            // after the stack trace is printed.
            throw new RuntimeException(ex.toString());
        }
    }

    // Reads a big-endian unsigned 16-bit value.
    private static int readUnsignedShort(final InputStream inputStream) throws Exception {
        if (TileScene.guard18 != GuardTable.keys[18]) {
            return 0;
        }
        // At end of stream read() returns -1, which masks to 0xFF, so truncated data yields 0xFFFF
        // values instead of an exception. Example: bytes 0x01 0x2C give 300.
        return ((inputStream.read() & 0xFF) << 8) | (inputStream.read() & 0xFF);
    }

    // Returns 1 for a horizontal hit, 2 for a vertical hit, or both combined.
    public final byte checkCollision(final Sprite2 sprite) {
        if (TileScene.guard18 != GuardTable.keys[18]) {
            return 0;
        }
        byte hitX = 0;
        byte hitY = 0;
        // Integer division truncates toward zero, so positions from -tileWidth+1 to -1 still map
        // to column 0.
        final int column = sprite.posX / this.tileWidth;
        final int nextColumn = (sprite.posX + sprite.velX) / this.tileWidth;
        final int row = sprite.posY / this.tileHeight;
        final int nextRow = (sprite.posY + sprite.velY) / this.tileHeight;
        // The current and the next cell must both lie inside the map; otherwise no hit is reported
        // on either axis.
        if (nextColumn >= 0 && column >= 0) {
            if (nextRow >= 0 && row >= 0) {
                if (nextRow <= this.mapData.length - 1 && row <= this.mapData.length - 1) {
                    if (nextColumn <= this.mapData[row].length - 1 && column <= this.mapData[row].length - 1) {
                        if (sprite.velX != 0) {
                            // For sprites with imageIndex 0, no horizontal hit is reported when
                            // the next X lies within 10 pixels of the view's left edge or at or
                            // past its right edge minus 10. Elsewhere the tile test still applies.
                            if (sprite.imageIndex != 0) {
                                // The horizontal test checks the target cell and the cell at the
                                // target column in the current row; -1 in either gives bit 1.
                                // Example: tileWidth 16, posX 30 and velX 4 move from column 1 to
                                // column 2.
                                hitX = (byte)((this.collisionMap[nextRow][nextColumn] != -1 && this.collisionMap[row][nextColumn] != -1) ? 0 : 1);
                            }
                            else if (sprite.posX + sprite.velX - 10 < TileScene.viewX) {
                                hitX = 0;
                            }
                            else if (sprite.posX + sprite.velX + 10 >= TileScene.viewX + TileScene.viewWidth) {
                                hitX = 0;
                            }
                            else {
                                hitX = (byte)((this.collisionMap[nextRow][nextColumn] != -1 && this.collisionMap[row][nextColumn] != -1) ? 0 : 1);
                            }
                        }
                        if (sprite.velY != 0) {
                            if (sprite.imageIndex != 0) {
                                // The vertical test checks the target cell and the cell at the
                                // target row in the current column, giving bit 2.
                                hitY = (byte)((this.collisionMap[nextRow][nextColumn] != -1 && this.collisionMap[nextRow][column] != -1) ? 0 : 2);
                            }
                            else if (sprite.posY + sprite.velY <= TileScene.viewY) {
                                hitY = 0;
                            }
                            else if (sprite.posY + sprite.velY >= TileScene.viewY + TileScene.viewHeight) {
                                hitY = 0;
                            }
                            else {
                                hitY = (byte)((this.collisionMap[nextRow][nextColumn] != -1 && this.collisionMap[nextRow][column] != -1) ? 0 : 2);
                            }
                        }
                    }
                }
            }
        }
        // The bits combine, so 3 means both axes hit.
        return (byte)(hitX | hitY);
    }

    /**
     * Turns on following for both axes; the arguments are not read.
     */
    public final void enableScroll(final int x, final int y, final int width, final int height) {
        if (TileScene.guard19 != GuardTable.keys[19]) {
            return;
        }
        this.followX = true;
        this.followY = true;
    }

    /**
     * The first argument is not read; setViewClamped applies the shake, and updateShake ends it.
     */
    public final void setShake(final boolean flag, final boolean shake, final byte offset, final byte duration) {
        if (TileScene.guard19 != GuardTable.keys[19]) {
            return;
        }
        this.shaking = shake;
        this.shakeOffset = offset;
        this.shakeTime = duration;
    }

    public final void updateShake() {
        if (TileScene.guard19 != GuardTable.keys[19]) {
            return;
        }
        // shakeTime is tested before it is decremented, so duration 2 keeps shaking through two
        // calls (2→1, then 1→0), and the third call resets everything.
        if (!this.shaking || this.shakeTime-- <= 0) {
            this.shaking = false;
            this.shakeTime = 0;
            this.shakeOffset = 0;
        }
    }

    public final void scrollTo(final int x, final int y, final int percentX, final int percentY) {
        if (TileScene.guard19 != GuardTable.keys[19]) {
            return;
        }
        // A minimum step of 1 pixel per axis keeps the view moving until it reaches the target.
        this.scrollTowards(x, y, percentX, percentY, 1, 1);
    }

    // Moves the view a percentage of the way toward centring on (x, y), at least minStep pixels.
    private void scrollTowards(final int x, final int y, final int percentX, final int percentY, final int minStepX, final int minStepY) {
        if (TileScene.guard18 != GuardTable.keys[18]) {
            return;
        }
        // The target is the view origin that would centre the view on (x, y).
        int targetX = x - (TileScene.viewWidth >> 1);
        int targetY = y - (TileScene.viewHeight >> 1);
        int stepX = 0;
        int stepY = 0;
        // The step is the given percentage of the remaining distance, truncated. If it comes out
        // below minStep, it is replaced by ±minStep. Example: distance 3 at 20% gives 0, so the
        // step becomes 1; distance 100 at 20% gives 20.
        if (targetX != TileScene.viewX && Math.abs(stepX = (targetX - TileScene.viewX) * percentX / 100) < minStepX) {
            stepX = ((targetX < TileScene.viewX) ? (-minStepX) : minStepX);
        }
        if (targetY != TileScene.viewY && Math.abs(stepY = (targetY - TileScene.viewY) * percentY / 100) < minStepY) {
            stepY = ((targetY < TileScene.viewY) ? (-minStepY) : minStepY);
        }
        // Clamping can stop the view short of the target at the map borders.
        this.setViewClamped(TileScene.viewX + stepX, TileScene.viewY + stepY);
    }

    private void setViewClamped(final int x, final int y) {
        if (TileScene.guard18 != GuardTable.keys[18]) {
            return;
        }
        if (this.followX) {
            TileScene.viewX = x;
            // The left clamp runs before the right clamp, so a map narrower than the view ends
            // with a negative viewX.
            TileScene.viewX = ((TileScene.viewX > 0) ? TileScene.viewX : 0);
            TileScene.viewX = ((TileScene.viewX + TileScene.viewWidth > this.tileWidth * this.mapColumns) ? (this.tileWidth * this.mapColumns - TileScene.viewWidth) : TileScene.viewX);
        }
        if (this.followY) {
            TileScene.viewY = y;
            // Y is clamped against the header's mapHeight, not against mapRows times tileHeight.
            TileScene.viewY = ((TileScene.viewY + TileScene.viewHeight > this.mapHeight) ? (this.mapHeight - TileScene.viewHeight) : TileScene.viewY);
            // While shaking, the offset's sign is flipped and the offset is added, and the zero
            // clamp is skipped, so the view jitters. Example: offset 3 moves the view by -3, then
            // by +3 on the next call.
            TileScene.viewY = (this.shaking ? (TileScene.viewY += this.shakeOffset *= -1) : ((TileScene.viewY > 0) ? TileScene.viewY : 0));
        }
    }

    /**
     * Sets the camera directly, with no clamping, following flags or shake.
     */
    public static final void setView(final int x, final int y) {
        if (TileScene.guard19 != GuardTable.keys[19]) {
            return;
        }
        TileScene.viewX = x;
        TileScene.viewY = y;
    }

    private void drawTiles(final Graphics graphics) {
        if (TileScene.guard18 != GuardTable.keys[18]) {
            return;
        }
        if (!this.visible) {
            return;
        }
        // Negative view coordinates start drawing at row or column 0.
        this.startRow = ((TileScene.viewY < 0) ? 0 : (TileScene.viewY / this.tileHeight));
        this.startColumn = ((TileScene.viewX < 0) ? 0 : (TileScene.viewX / this.tileWidth));
        // One extra row and column cover tiles that are only partly visible when the view is not
        // tile-aligned.
        this.visibleRows = MainCanvas.canvasHeight / this.tileHeight + 1;
        this.visibleColumns = MainCanvas.canvasWidth / this.tileWidth + 1;
        // The loops run inclusively, so the count is cut to keep the last index at length - 1.
        // Example: with 20 rows, tileHeight 16 and canvasHeight 320, 21 rows from row 0 hits the
        // limit, so visibleRows becomes 19 and rows 0 to 19 are drawn.
        if (this.startRow + this.visibleRows >= this.mapData.length) {
            this.visibleRows = this.mapData.length - 1 - this.startRow;
        }
        if (this.startColumn + this.visibleColumns >= this.mapData[0].length) {
            this.visibleColumns = this.mapData[0].length - 1 - this.startColumn;
        }
        for (int i = this.startRow; i <= this.startRow + this.visibleRows; ++i) {
            for (int j = this.startColumn; j <= this.startColumn + this.visibleColumns; ++j) {
                try {
                    // Negative cell values are skipped.
                    if (this.mapData[i][j] < 0) {
                        continue;
                    }
                    this.tileIndex = (this.mapData[i][j] & 0xFF);
                    final int drawX = j * this.tileWidth - TileScene.viewX;
                    final int drawY = i * this.tileHeight - TileScene.viewY;
                    // Values below 255 draw untransformed; the flag bits only count from 255
                    // upward.
                    if (this.mapData[i][j] < 255) {
                        this.transform = 0;
                    }
                    else {
                        // bits 0x100 and 0x200 select the tile's transform
                        if ((this.mapData[i][j] & 0x300) == 0x300) {
                            // In MIDP's Sprite constants, 1 is TRANS_MIRROR_ROT180 (a vertical
                            // flip), 2 is TRANS_MIRROR (a horizontal flip) and 3 is TRANS_ROT180,
                            // which equals both flips.
                            this.transform = 3;
                        }
                        else if (DrawUtil.hasFlag(this.mapData[i][j], 256)) {
                            this.transform = 1;
                        }
                        else if (DrawUtil.hasFlag(this.mapData[i][j], 512)) {
                            this.transform = 2;
                        }
                        else {
                            this.transform = 0;
                        }
                    }
                    if (this.transform == 0) {
                        graphics.drawImage(this.tileImages[this.tileIndex], drawX, drawY, 20);
                    }
                    else {
                        // drawRegion takes the whole tileWidth by tileHeight region, and MIDP
                        // treats anchor 0 as TOP|LEFT.
                        graphics.drawRegion(this.tileImages[this.tileIndex], 0, 0, this.tileWidth, this.tileHeight, this.transform, drawX, drawY, 0);
                    }
                }
                catch (Exception ex) {
                    // A failure on one cell is logged and the loop goes on to the next cell, so
                    // one bad cell does not stop the frame.
                    System.err.println(new StringBuffer().append("MapData.length:  ").append(this.mapData.length).toString());
                    System.err.println(new StringBuffer().append("i:   ").append(i).toString());
                    System.err.println(new StringBuffer().append("MapData[").append(i).append("].length:  ").append(this.mapData[i].length).toString());
                    System.err.println(new StringBuffer().append("j:   ").append(j).toString());
                    ex.printStackTrace();
                }
            }
        }
    }

    private void clearLayers() {
        if (TileScene.guard18 != GuardTable.keys[18]) {
            return;
        }
        // Creates five empty layers; a Sprite2.layer outside 0 to 4 makes addToLayer throw.
        this.layers = new Sprite2[5][0];
    }

    // Sorts each layer by vertical position so lower sprites are drawn on top.
    private void sortLayers() {
        if (TileScene.guard18 != GuardTable.keys[18]) {
            return;
        }
        for (int i = 0; i < this.layers.length; ++i) {
            final Sprite2[] array = this.layers[i];
            // Bubble sort by ascending posY. It swaps only on strictly greater values, so sprites
            // with equal posY keep their insertion order. Example: posY 50, 20, 20 becomes 20, 20,
            // 50.
            for (int j = array.length - 1; j > -1; --j) {
                for (int k = 0; k < j; ++k) {
                    if (array[k].posY > array[k + 1].posY) {
                        final Sprite2 sprite = array[k];
                        array[k] = array[k + 1];
                        array[k + 1] = sprite;
                    }
                }
            }
        }
    }

    private void drawSprites(final Graphics graphics) {
        if (TileScene.guard19 != GuardTable.keys[19]) {
            return;
        }
        // Layers are rebuilt from ObjectRegistry.lists each frame, so sprite order never carries
        // over from one frame to the next.
        this.clearLayers();
        for (int i = 0; i < ObjectRegistry.lists.length; ++i) {
            final Sprite2[] array = ObjectRegistry.lists[i];
            for (int j = 0; j < array.length; ++j) {
                this.addToLayer(array[j]);
            }
        }
        this.sortLayers();
        // Layer 0 paints first, so higher layers appear over lower ones.
        this.paintLayers(graphics);
    }

    private void paintLayers(final Graphics graphics) {
        if (TileScene.guard18 != GuardTable.keys[18]) {
            return;
        }
        for (int i = 0; i < this.layers.length; ++i) {
            final Sprite2[] array = this.layers[i];
            for (int j = 0; j < array.length; ++j) {
                array[j].paint(graphics);
            }
        }
    }

    private void addToLayer(final Sprite2 sprite) {
        if (TileScene.guard19 != GuardTable.keys[19]) {
            return;
        }
        // The insertion point defaults to the end and moves to the first entry whose layer is
        // lower than the sprite's.
        int length = this.layers[sprite.layer].length;
        for (int i = 0; i < this.layers[sprite.layer].length; ++i) {
            if (sprite.layer > this.layers[sprite.layer][i].layer) {
                length = i;
                break;
            }
        }
        // Sprite2.resize gets the layer's array, the insertion index and 1; the sprite is then
        // stored at that index of the returned array.
        this.layers[sprite.layer] = Sprite2.resize(this.layers[sprite.layer], length, 1);
        this.layers[sprite.layer][length] = sprite;
    }

    public final void render(final Graphics graphics) {
        if (TileScene.guard18 != GuardTable.keys[18]) {
            return;
        }
        // Tiles are drawn first and sprites after, so sprites cover the map.
        this.drawTiles(graphics);
        this.drawSprites(graphics);
    }

    static {
        // Copies the camera state from MainCanvas once, when the class is initialised; viewWidth
        // and viewHeight stay fixed after that.
        viewX = MainCanvas.viewX;
        viewY = MainCanvas.viewY;
        viewWidth = MainCanvas.viewWidth;
        viewHeight = MainCanvas.viewHeight;
    }
}
