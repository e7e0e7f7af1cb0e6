package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MapView implements GameConstants {
    protected GameCanvas canvas;
    private boolean active2 = true;
    private String recordStoreName = "hygame";
    private String statRecordName = "hygamestat";

    protected Vector entities;

    protected byte[] flags;
    protected byte[] tileSize = new byte[]{16, 16};

    protected int[] counts;

    protected short[] values;

    protected static short[][] dataTable;

    protected String[][] labels;

    protected static int[][] mapData2;

    protected short[] coords;

    protected byte dirtyFlags = 127;

    private short[] bounds;
    private short[] clipBounds;

    private boolean finished = true;

    private static byte[][] byteData;

    static short[][] tables;

    private static byte[][] byteTable;
    private static boolean[] flagTable;

    protected static int[] counters = new int[5];

    public byte phase2 = 0;
    protected GameData player;

    protected static Vector sprites;

    protected Vector activeEntities;

    long lastTick = 0L;
    private Random random = new Random();

    private boolean dirty = false;

    public static boolean active = false;

    private static boolean dirty2 = false;

    static boolean confirmMode = false;

    private static boolean firstRun = true;

    private static int currentTask = -2;

    static int pendingAction = 0;

    boolean autoSaveFlag;

    static boolean hasBoss = false;
    byte difficulty;
    private int entityCount;
    private Image background;
    private Graphics bufferGraphics;

    private boolean animating;

    private int lastTileX;
    private int lastTileXEnd;
    private int lastTileY;
    private int lastTileYEnd;
    private short bufferWidth;
    private short bufferHeight;
    private short tileStepX;
    private short tileH;
    private short halfTileW;
    private short halfTileH;
    private int firstTileX;
    private int firstTileY;
    private int endTileX;
    private int endTileY;
    private int dirtyStartX;
    private int dirtyEndX;
    private int wrapStartX;
    private int wrapEndX;
    private int wrapStartY;
    private int wrapEndY;
    private int visibleTilesX;
    private int visibleTilesY;
    private int drawCount;
    private static int gaugeValue = 0;
    int blockX;
    private short[] animFrames;
    private int frameIndex;
    public boolean cleared;
    public static byte activeSlot = 0;
    public static int pageCount = 0;

    /**
     * Scans the set bits of pendingAction and returns a bit whose key matches tile, or -1. Bits 0
     * to 20 return at the first match. Bits 21 to 25 each accept either of two keys, and the
     * highest matching one is kept, unless a lower bit returned first.
     */
    private int findTileBit(int tile) {
        int result = -1;

        // Check each of 26 possible key bits
        for (int bit = 0; bit < 26; bit++) {
            int bitValue;
            if ((bitValue = pendingAction >> bit & 1) == 1) {
                if (bit < 21) {
                    // Standard key mapping
                    if (GameCanvas.isKeyMatch(bit, tile)) {
                        return bit;
                    }
                } else {
                    // Special key mappings for bits 21-25
                    switch (bit) {
                        case 21:
                            if (GameCanvas.isKeyMatch(12, tile) || GameCanvas.isKeyMatch(5, tile)) {
                                result = bit;
                            }
                            break;
                        case 22:
                            if (GameCanvas.isKeyMatch(13, tile) || GameCanvas.isKeyMatch(2, tile)) {
                                result = bit;
                            }
                            break;
                        case 23:
                            if (GameCanvas.isKeyMatch(14, tile) || GameCanvas.isKeyMatch(8, tile)) {
                                result = bit;
                            }
                            break;
                        case 24:
                            if (GameCanvas.isKeyMatch(15, tile) || GameCanvas.isKeyMatch(4, tile)) {
                                result = bit;
                            }
                            break;
                        case 25:
                            if (GameCanvas.isKeyMatch(16, tile) || GameCanvas.isKeyMatch(6, tile)) {
                                result = bit;
                            }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Clears every per-map cache and counter and resets the player, so the next lookups rebuild
     * from the map data.
     */
    final boolean resetCaches() {
        int idx;
        for (idx = 0; idx < byteData.length; idx++) byteData[idx] = null;
        for (idx = 0; idx < byteTable.length; idx++) byteTable[idx] = null;
        for (idx = 0; idx < tables.length; idx++) tables[idx] = null;
        for (idx = 0; idx < counters.length; idx++) counters[idx] = 0;
        for (idx = 0; idx < flagTable.length; idx++) flagTable[idx] = false;
        player.resetState();
        finished = false;
        return true;
    }

    final boolean saveRecords(int mode) {
        if (mapData2 == null) return false;
        boolean ok = false;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            try {
                if (mode == 0) out.writeBoolean(active2);
                // The field order here must match loadRecords exactly, and mode 0 adds fields that
                // mode 1 leaves out. The two modes write to different stores.
                out.writeInt(currentTask);
                out.writeBoolean(active);
                out.writeBoolean(dirty2);
                out.writeBoolean(firstRun);
                out.writeBoolean(confirmMode);
                GameCanvas.writeArray(out, counters, 1);
                GameCanvas.writeArray(out, flagTable, 4);
                int i;
                for (i = 0; i < byteData.length; i++) {
                    if (byteData[i] == null) out.writeByte(0);
                    else {
                        // Lengths are stored in one byte and read back signed, so each array must
                        // stay below 128 entries.
                        out.writeByte(byteData[i].length);
                        out.write(byteData[i]);
                    }
                }
                for (i = 0; i < tables.length; i++) {
                    if (tables[i] == null) out.writeByte(0);
                    else {
                        // Here the length byte only marks the entry as present, since writeArray
                        // stores the contents itself.
                        out.writeByte(tables[i].length);
                        GameCanvas.writeArray(out, tables[i], 2);
                    }
                }
                for (i = 0; i < byteTable.length; i++) {
                    if (byteTable[i] == null) out.writeByte(0);
                    else {
                        out.writeByte(byteTable[i].length);
                        out.write(byteTable[i]);
                    }
                }
                if (mode == 0) this.player.saveFull(out);
                else if (mode == 1) this.player.saveSlot(out);
                // The first entityCount sprites are written without a kind byte because the map
                // recreates them on load. Later sprites that are not FixedEntity get a kind byte
                // so the loader can rebuild them.
                out.writeInt(sprites.size());
                for (i = 0; i < this.entityCount; i++) {
                    Entity entity = (Entity) sprites.elementAt(i);
                    entity.writeState(out);
                }
                int idx;
                for (idx = this.entityCount; idx < sprites.size(); idx++) {
                    Entity entity;
                    if (!((entity = (Entity) sprites.elementAt(idx)) instanceof FixedEntity)) {
                        out.writeByte(entity.kind());
                        entity.writeState(out);
                    }
                }
                if (mode == 0) {
                    for (i = 0; i < GameConstants.gameStats.length; i++)
                        out.writeInt(GameConstants.gameStats[i]);
                    out.writeInt(GameData.dataVersion);
                    out.writeBoolean(this.player.rebuildFlag);
                    out.writeInt(pageCount);
                }
                out.writeInt(pendingAction);
                out.writeBoolean(hasBoss);
                out.writeByte(difficulty);
                out.writeBoolean(autoSaveFlag);
                out.writeBoolean(canvas.debugMode);
                out.writeByte(activeSlot);
                // The old store is deleted only after the whole buffer is built. The store is then
                // recreated, so it holds just this one record.
                RecordStore.deleteRecordStore(mode == 0 ? this.recordStoreName : statRecordName);
            } catch (Exception ex) {
            }
            out.close();
            byte[] bytes = buffer.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore(mode == 0 ? this.recordStoreName : statRecordName, true)).addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
            ok = true;
        } catch (Exception ex) {
        }
        return ok;
    }

    final boolean loadRecords(int mode) {
        this.canvas.resetGameState(this);
        boolean ok = false;
        if (mode == 0) loadLevelData();
        try {
            // While dirty is set, paintMap draws nothing, which keeps frames from painting a half
            // loaded state.
            this.dirty = true;
            RecordStore store = RecordStore.openRecordStore(mode == 0 ? this.recordStoreName : statRecordName, true);
            int i = 1;
            // Only the first non-empty record is read, and the loop stops after it.
            while (i < store.getNextRecordID()) {
                byte[] record;
                if (store.getRecordSize(i) <= 0 || (record = store.getRecord(i)) == null) {
                    i++;
                    continue;
                }
                ByteArrayInputStream stream = new ByteArrayInputStream(record, 0, record.length);
                DataInputStream dataIn = new DataInputStream(stream);
                try {
                    if (mode == 0) this.active2 = dataIn.readBoolean();
                    currentTask = dataIn.readInt();
                    active = dataIn.readBoolean();
                    dirty2 = dataIn.readBoolean();
                    firstRun = dataIn.readBoolean();
                    confirmMode = dataIn.readBoolean();
                    counters = (int[]) GameCanvas.readArray(dataIn, 0, 1);
                    flagTable = (boolean[]) GameCanvas.readArray(dataIn, 0, 4);
                    int j;
                    for (j = 0; j < byteData.length; j++) {
                        byte readByte;
                        if ((readByte = dataIn.readByte()) == 0) byteData[j] = null;
                        else {
                            byteData[j] = new byte[readByte];
                            dataIn.read(byteData[j]);
                        }
                    }
                    for (j = 0; j < tables.length; j++) {
                        byte readByte;
                        if ((readByte = dataIn.readByte()) == 0) tables[j] = null;
                        else
                            tables[j] = (short[]) GameCanvas.readArray(dataIn, 0, 2);
                    }
                    for (j = 0; j < byteTable.length; j++) {
                        byte readByte;
                        if ((readByte = dataIn.readByte()) == 0) byteTable[j] = null;
                        else {
                            byteTable[j] = new byte[readByte];
                            dataIn.read(byteTable[j]);
                        }
                    }
                    if (mode == 0) this.player.loadFull(dataIn);
                    else if (mode == 1) this.player.loadSlot(dataIn);
                    // The map is loaded before the sprite states, because the first sprites come
                    // from the map and their state is read into them in place.
                    if (loadMap(getStateValue(2, 0, false), -1, -1, 0)) {
                        int readInt = dataIn.readInt();
                        for (j = 0; j < sprites.size(); j++) {
                            Entity entity = (Entity) sprites.elementAt(j);
                            entity.readState(dataIn);
                        }
                        Entity entity;
                        for (int idx = sprites.size(); idx < readInt; idx++) {
                            byte readByte;
                            // A kind below 40 rebuilds a plain Entity, and anything else rebuilds
                            // a Monster.
                            if ((readByte = dataIn.readByte()) < 40)
                                entity = new Entity(this, 0, 0);
                            else entity = new Monster(this, 0, 0);
                            entity.readState(dataIn);
                            // A rebuilt entity has to be placed again and given its direction
                            // before it joins sprites and the active list.
                            entity.place(entity.pos[0], entity.pos[1], entity.attrs[6], entity.pos[7], entity.pos[11]);
                            if (entity.pos[9] != 3) entity.setDirection(entity.pos[8], 0);
                            sprites.addElement(entity);
                            addEntity(entity);
                        }
                        centerView(this.player.playerPos[0], this.player.playerPos[1], false, true);
                        getStateValue(0, 3, true);
                        ok = true;
                        this.finished = false;
                    }
                    if (mode == 0) {
                        for (j = 0; j < GameConstants.gameStats.length; j++)
                            GameConstants.gameStats[j] = dataIn.readInt();
                        GameData.dataVersion = dataIn.readInt();
                        this.player.rebuildFlag = dataIn.readBoolean();
                        pageCount = dataIn.readInt();
                    }
                    pendingAction = dataIn.readInt();
                    hasBoss = dataIn.readBoolean();
                    this.difficulty = dataIn.readByte();
                    this.autoSaveFlag = dataIn.readBoolean();
                    this.canvas.debugMode = dataIn.readBoolean();
                    activeSlot = dataIn.readByte();
                } catch (Exception ex) {
                    System.out.println(ex.toString());
                }
                dataIn.close();
                break;
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        return ok;
    }

    /**
     * Opening with create false throws when the store is absent, and that is the only way this
     * returns false.
     */
    public final boolean hasSaveStore(int mode) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(this.recordStoreName, false);
        } catch (Exception ex) {
            return false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }

        return true;
    }

    /**
     * The single record is deleted before the store itself.
     */
    public final void deleteSave(int mode) {
        if (!hasSaveStore(0)) return;
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(this.recordStoreName, false)).getNumRecords() == 1) {
                store.deleteRecord(1);
            }
            store.closeRecordStore();
            RecordStore.deleteRecordStore(this.recordStoreName);
        } catch (Exception ex) {
        }
    }

    /**
     * Record 1 holds shopFlags, popupFlags, statCount and then every statValues entry, read in
     * that order. Errors are ignored, so the current values stay as they are.
     */
    public static void loadGlobalStats() {
        try {
            RecordStore store = RecordStore.openRecordStore("houyi", true);
            System.out.println(store.getNumRecords());
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dataIn;
                GameCanvas.shopFlags = (dataIn = new DataInputStream(stream)).readInt();
                GameCanvas.popupFlags = dataIn.readInt();
                GlobalStats.statCount = dataIn.readInt();
                for (int idx = 0; idx < GlobalStats.statValues.length; idx++)
                    GlobalStats.statValues[idx] = dataIn.readInt();
                dataIn.close();
                stream.close();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns 0 to max - 1, or 0 when max is zero or negative.
     */
    protected final int randomInt(int max) {
        int abs = Math.abs(this.random.nextInt());
        int result;
        if (max > 0) result = abs % max;
        else
            result = 0;
        return result;
    }

    /**
     * Both ends are included, so randomRange(3, 5) gives 3, 4 or 5.
     */
    protected final int randomRange(int low, int high) {
        return randomInt(high - low + 1) + low;
    }

    final void paintMap(Graphics graphics) {
        if (this.dirty) return;
        // In overlay mode 0 the two low dirty bits are forced on every frame.
        if (Overlay.mode == 0) this.dirtyFlags |= 3;
        graphics.setColor(0);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.translate(this.bounds[0], this.bounds[1]);
        Graphics clipGraphics = graphics;
        MapView map = this;
        int offsetX = -coords[6];
        int offsetY = -map.coords[7];
        map.drawCount = 0;
        if (map.background == null) {
            map.tileStepX = (short) map.tileSize[0];
            map.tileH = (short) map.tileSize[1];
            map.halfTileW = (short) (map.tileStepX / 2);
            map.halfTileH = (short) (map.tileH / 2);
            map.visibleTilesX = GameCanvas.screenWidth / map.tileStepX + (GameCanvas.screenWidth % map.tileStepX == 0 ? 0 : 1);
            map.visibleTilesY = GameCanvas.screenHeight / map.tileH + (GameCanvas.screenHeight % map.tileH == 0 ? 0 : 1);
            // The buffer is one tile wider and taller than the visible tile count, so a partly
            // scrolled edge tile still fits. A 176 px wide screen with 16 px tiles gives
            // visibleTilesX 11 and bufferWidth (11 + 1) * 16 = 192, and a 170 px screen gives the
            // same 192.
            map.bufferWidth = (short) ((GameCanvas.screenWidth / map.tileStepX + 1 + (GameCanvas.screenWidth % map.tileStepX == 0 ? 0 : 1)) * map.tileStepX);
            map.bufferHeight = (short) ((GameCanvas.screenHeight / map.tileH + 1 + (GameCanvas.screenHeight % map.tileH == 0 ? 0 : 1)) * map.tileH);
            map.clipBounds = new short[4];
            map.clipBounds[0] = 0;
            map.clipBounds[1] = 0;
            map.clipBounds[2] = map.bufferWidth;
            map.clipBounds[3] = map.bufferHeight;
            map.background = Image.createImage(map.bufferWidth, map.bufferHeight);
            map.bufferGraphics = map.background.getGraphics();
            map.animating = false;
        }
        map.firstTileX = offsetX / map.tileSize[0];
        map.endTileX = map.firstTileX + map.visibleTilesX;
        map.firstTileY = offsetY / map.tileSize[1];
        map.endTileY = map.firstTileY + map.visibleTilesY;
        if (!map.animating) {
            map.bufferGraphics.setColor(0);
            map.bufferGraphics.fillRect(0, 0, map.bufferWidth, map.bufferHeight);
            map.drawTiles(map.bufferGraphics, map.firstTileX, map.firstTileY, map.endTileX, map.endTileY);
            map.lastTileX = map.firstTileX;
            map.lastTileY = map.firstTileY;
            map.lastTileXEnd = map.endTileX;
            map.lastTileYEnd = map.endTileY;
            map.animating = true;
        }
        // After a horizontal scroll only the newly exposed columns are redrawn. Scrolling right
        // draws old end + 1 to new end, and scrolling left draws new first to old first - 1.
        if (map.lastTileX != map.firstTileX) {
            if (map.lastTileX < map.firstTileX) {
                map.dirtyStartX = map.lastTileXEnd + 1;
                map.dirtyEndX = map.endTileX;
            } else {
                map.dirtyStartX = map.firstTileX;
                map.dirtyEndX = map.lastTileX - 1;
            }
            map.drawTiles(map.bufferGraphics, map.dirtyStartX, map.firstTileY, map.dirtyEndX, map.endTileY);
            map.lastTileX = map.firstTileX;
            map.lastTileXEnd = map.endTileX;
        }
        // The vertical scroll reuses dirtyStartX and dirtyEndX to hold the row range.
        if (map.lastTileY != map.firstTileY) {
            if (map.lastTileY < map.firstTileY) {
                map.dirtyStartX = map.lastTileYEnd + 1;
                map.dirtyEndX = map.endTileY;
            } else {
                map.dirtyStartX = map.firstTileY;
                map.dirtyEndX = map.lastTileY - 1;
            }
            map.drawTiles(map.bufferGraphics, map.firstTileX, map.dirtyStartX, map.endTileX, map.dirtyEndX);
            map.lastTileY = map.firstTileY;
            map.lastTileYEnd = map.endTileY;
        }
        // The background buffer wraps around, so the visible area is copied in up to four pieces
        map.wrapStartX = offsetX % map.bufferWidth;
        map.wrapStartY = offsetY % map.bufferHeight;
        map.wrapEndX = (offsetX + GameCanvas.screenWidth) % map.bufferWidth;
        map.wrapEndY = (offsetY + GameCanvas.screenHeight) % map.bufferHeight;
        if (map.wrapEndX > map.wrapStartX) {
            if (map.wrapEndY > map.wrapStartY) {
                map.drawImageAt(clipGraphics, map.wrapStartX, map.wrapStartY, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0);
            } else {
                map.drawImageAt(clipGraphics, map.wrapStartX, map.wrapStartY, GameCanvas.screenWidth, GameCanvas.screenHeight - map.wrapEndY, 0, 0);
                map.drawImageAt(clipGraphics, map.wrapStartX, 0, GameCanvas.screenWidth, map.wrapEndY, 0, 0 + GameCanvas.screenHeight - map.wrapEndY);
            }
        } else if (map.wrapEndY > map.wrapStartY) {
            map.drawImageAt(clipGraphics, map.wrapStartX, map.wrapStartY, GameCanvas.screenWidth - map.wrapEndX, GameCanvas.screenHeight, 0, 0);
            map.drawImageAt(clipGraphics, 0, map.wrapStartY, map.wrapEndX, GameCanvas.screenHeight, GameCanvas.screenWidth - map.wrapEndX, 0);
        } else {
            map.drawImageAt(clipGraphics, map.wrapStartX, map.wrapStartY, GameCanvas.screenWidth - map.wrapEndX, GameCanvas.screenHeight - map.wrapEndY, 0, 0);
            map.drawImageAt(clipGraphics, map.wrapStartX, 0, GameCanvas.screenWidth - map.wrapEndX, map.wrapEndY, 0, 0 + GameCanvas.screenHeight - map.wrapEndY);
            map.drawImageAt(clipGraphics, 0, map.wrapStartY, map.wrapEndX, GameCanvas.screenHeight - map.wrapEndY, GameCanvas.screenWidth - map.wrapEndX, 0);
            map.drawImageAt(clipGraphics, 0, 0, map.wrapEndX, map.wrapEndY, GameCanvas.screenWidth - map.wrapEndX, 0 + GameCanvas.screenHeight - map.wrapEndY);
        }
        clipGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Graphics entityGraphics = graphics;
        MapView map2 = this;
        if (mapData2 != null) {
            // The object pass reaches 4 tiles past the visible tile range on each side, so objects
            // anchored just off screen but reaching into view are still drawn.
            int colEnd;
            if ((colEnd = map2.coords[4] + 4) > mapData2[0].length) {
                colEnd = mapData2[0].length;
            }
            int colStart;
            if ((colStart = map2.coords[2] - 4) < 0) {
                colStart = 0;
            }
            int rowEnd;
            if ((rowEnd = map2.coords[5] + 4) > mapData2.length) {
                rowEnd = mapData2.length;
            }
            int rowStart;
            if ((rowStart = map2.coords[3] - 4) < 0) {
                rowStart = 0;
            }
            map2.tileToPixelInto(colEnd - 1, rowStart, map2.coords);
            int px = map2.coords[0] + map2.coords[6];
            int py = map2.coords[1] + map2.coords[7];
            int entityIdx = 0;
            for (int row = rowStart; row < rowEnd; row++) {
                int cx = px;
                int cy = py;
                // Rows go top to bottom and columns right to left, with map objects and entities
                // interleaved so that later cells overlap earlier ones. The same entity index
                // carries on across cells, so entities must be ordered by row ascending, then by
                // column descending.
                for (int col = colEnd - 1; col >= colStart; --col) {
                    int tileId;
                    // A cell's object id sits at bit flags[2] under mask counts[1]. Zero means no
                    // object, and id n uses dataTable[0][n - 1].
                    if ((tileId = mapData2[row][col] >> map2.flags[2] & map2.counts[1]) > 0) {
                        // counters[0] >> 2 advances the animation frame once every four ticks.
                        map2.canvas.drawSpriteFrame(entityGraphics, GameCanvas.tiles[dataTable[0][tileId - 1]][0], cx, cy, counters[0] >> 2, -1, map2.bounds);
                    }
                    Entity entity;
                    for (; entityIdx < map2.entities.size(); ++entityIdx) {
                        // The inner pass stops at the first FixedEntity or at the first entity
                        // lying beyond the current cell. Entities left over are drawn after the
                        // grid.
                        if (((entity = (Entity) map2.entities.elementAt(entityIdx)) instanceof FixedEntity) || entity.pos[1] > row || entity.pos[1] == row && entity.pos[0] < col) break;
                        entity.draw(entityGraphics, map2.bounds);
                    }
                    // Each column step and each row step moves the screen position by offsets
                    // taken from flags.
                    cx -= map2.flags[6];
                    cy += map2.flags[7];
                }
                px += map2.flags[9];
                py += map2.flags[8];
            }
            // drawTop runs for every entity before the leftovers are drawn.
            for (int row = 0; row < map2.entities.size(); row++) {
                ((Entity) map2.entities.elementAt(row)).drawTop(entityGraphics, map2.bounds);
            }
            for (int row = entityIdx; row < map2.entities.size(); row++) {
                ((Entity) map2.entities.elementAt(row)).draw(entityGraphics, map2.bounds);
            }
        }
        graphics.translate(-this.bounds[0], -this.bounds[1]);
        if (((this.dirtyFlags & 4) != 0 && getStateValue(0, 0, false) >= 6 || this.player.playerPos[5] == -1) && getStateValue(0, 0, false) != 14 && getStateValue(0, 0, false) != 0 && getStateValue(0, 0, false) != 13 && (this.canvas.progress < 2 || this.canvas.progress > 90)) {
            this.player.drawPlayer(graphics);
            if (getStateValue(2, 2, false) < 45) this.player.drawPlayerExtra(graphics);
            Overlay.draw(graphics);
        }
        if (this.animFrames != null) {
            this.canvas.drawSpriteFrame(graphics, this.animFrames, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.frameIndex / 2, -1, this.bounds);
        }
        // The dirty bits last for one frame only.
        this.dirtyFlags = 0;
        if (this.cleared) {
            clearScreen(graphics);
        }
        // gaugeValue draws black bars of that height at the top and bottom.
        if (gaugeValue > 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, gaugeValue);
            graphics.fillRect(0, GameCanvas.screenHeight - gaugeValue, GameCanvas.screenWidth, gaugeValue);
        }
    }

    /**
     * A negative index means the current map from state id 2. The per-map byte array is created on
     * first use with frame count + 1 entries, all set to 1, and the matching tables entry is
     * created too when it is absent.
     */
    final byte getTileByte(int index, int pos, int value, boolean write) {
        if (index < 0) index = getStateValue(2, 0, false);
        byte[] bytes;
        if ((bytes = byteData[index]) == null) {
            int slot = index;
            int size;
            byte[] created;
            if ((size = this.canvas.countMapFrames(slot, this)) > 0) {
                byteData[slot] = new byte[size + 1];
                if (tables[slot] == null) {
                    tables[slot] = new short[size + 1];
                }
                for (int j = 0; j < byteData[slot].length; j++) {
                    byteData[slot][j] = 1;
                }
                created = byteData[slot];
            } else created = null;
            bytes = created;
        }
        if (pos >= 0 && pos < bytes.length) {
            if (write) {
                bytes[pos] = (byte) value;
                return 0;
            }
            return bytes[pos];
        }
        // 8 is returned for any pos outside the array, whether reading or writing.
        return 8;
    }

    final int getStateValue(int id, int value, boolean write) {
        int result = 0;
        // Ids below 4 are packed as bytes in counters[1], the others as 16-bit values in counters[2]
        if (write) {
            // Before id 0 changes, its old value is kept in blockX, unless that old value is 13.
            if (id == 0 && getStateValue(id, 0, false) != 13) {
                this.blockX = getStateValue(id, 0, false);
            }
            if (id < 4) {
                int shift;
                counters[1] &= ~(255 << (shift = id << 3));
                counters[1] |= value << shift;
            } else {
                int shift;
                counters[2] &= ~(65535 << (shift = id << 4));
                counters[2] |= value << shift;
            }
        } else if (id < 4) {
            result = counters[1] >> (id << 3) & 255;
        } else {
            result = counters[2] >> (id << 4) & '\uffff';
        }
        return result;
    }
}
