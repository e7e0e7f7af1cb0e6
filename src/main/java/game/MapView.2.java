package game;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图视图
 */
public final class MapView implements Screen {
    protected GameCanvas canvas;
    protected Vector entities;
    protected byte[] flags;
    protected byte[] tileSize = {16, 16};
    protected int[] counts;
    protected short[] values;
    protected static short[][] dataTable;
    protected String[][] labels;
    protected String[] labels2;
    protected static int[][] costTable;
    protected static int[][] mapData2;
    /**
     * Shared scratch and view state: 0–1 last conversion, 2–5 visible tile range, 6–7 scroll
     * offset, 8–9 map size in pixels, 10–11 map size in tiles, 12–13 focus point.
     */
    protected short[] coords;
    /**
     * Starts with the low seven bits set.
     */
    protected byte dirtyFlags = 127;
    /**
     * Viewport as left, top, right, bottom.
     */
    private short[] bounds;
    private short[] clipBounds;
    private boolean finished = true;
    private static byte[][] byteData;
    static short[][] tables;
    private static byte[][] byteTable;
    private static boolean[] flagTable;
    protected static int[] counters = new int[5];
    static byte screenMode = 0;
    int selectedIndex = -1;
    int pageIndex = 0;
    int timeout = 60;
    public long elapsedTime = 0L;
    protected GameData player;
    protected static Vector sprites;
    protected static Vector bullets;
    protected Vector activeEntities;
    long lastTick = 0L;
    private static byte[][] DIRECTIONS = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    public short[][] priceTable = {{2, 200, 50}, {5, 500, 20}, {10, 1000, 10}};
    public static boolean active = false;
    private int mapIndex = 0;
    static short[][] blankTable = new short[0][];
    boolean canAct;
    boolean hasEvent = false;
    Vector eventQueue = new Vector();
    static boolean busy = false;
    static boolean confirmMode = false;
    boolean busy2;
    static int pendingAction = 0;
    static int lastKey = -1;
    byte difficulty;
    boolean canMove;
    boolean canAttack;
    boolean canEnd;
    private int entityCount;
    private String[] buffer;
    private int cursor2;
    private int msgLastIndex;
    private int[] msgOffsets;
    private Image background;
    private boolean animating;
    private short bufferWidth;
    private short bufferHeight;
    private short tileStepX;
    private short tileH;
    private short halfTileW;
    private short halfTileH;
    private int drawCount;
    private int menuIndex;
    private int phase;
    private short[] bounds2;
    public static byte activeSlot = 0;
    private int offsetX;
    private int offsetY;

    private void setPhase(int slot, int diffType, int value) {
        // slot is 1-based: slot 1 sets bit 0.
        pendingAction |= 1 << (slot - 1);
        if (diffType == 0) {
            difficulty = (byte) value;

            // Each value 0 to 2 withholds exactly one of move, attack or end; other values keep
            // the current flags.
            if (value == 0) {
                canMove = false;
                canAttack = true;
                canEnd = true;
            } else if (value == 1) {
                canMove = true;
                canAttack = false;
                canEnd = true;
            } else if (value == 2) {
                canMove = true;
                canAttack = true;
                canEnd = false;
            }
        } else {
            // Any other diffType sets difficulty to -1, which handleKey treats as no restriction.
            difficulty = -1;
        }
    }

    /**
     * Each entry packs a type in bits 28 to 31 and a level in bits 24 to 27, where level 0 matches
     * any level. Only types 1 and 4 can match: 0x41000000 is type 4 at level 1. A null array or a
     * level of 8 or more gives false.
     */
    static boolean containsType(int[] arr, int type, int level) {
        if (arr != null && level < 8) {
            boolean found = false;

            for (int i = 0; i < arr.length; i++) {
                int sub;
                if (((arr[i] >> 28) & 15) == type
                        && ((sub = (arr[i] >> 24) & 15) == 0 || sub == level)) {
                    if (type == 4 || type == 1) {
                        found = true;
                        break;
                    }
                }
            }

            return found;
        } else {
            return false;
        }
    }

    private boolean loadMap(int mapIndex, int x, int y, int dir) {
        // The map image is reloaded only when its slot already holds an image and the index is
        // below 45.
        if (canvas.images[this.mapIndex] != null && mapIndex < 45) {
            canvas.images[this.mapIndex] = GameCanvas.loadImage("/map/" + mapIndex + ".png");
            canvas.mapImageWidth = canvas.images[this.mapIndex].getWidth();
            canvas.mapImageHeight = canvas.images[this.mapIndex].getHeight();
        }

        // A failed load reports the map index, marks the view finished and returns false before
        // tile sizes or sprites change.
        if (!canvas.loadMap(mapIndex, this, true)) {
            String[] descParts = {"" + mapIndex};
            canvas.showMessage(GameCanvas.formatTemplate(GameCanvas.texts[9], descParts), null, 1, 8);
            finished = true;
            return false;
        } else {
            switch (flags[0]) {
                case 2:
                    // Modes 2 to 4 scale the tile edge by 24/44, 24/42 and 24/33, so flags[10] of
                    // 44 gives 24 in mode 2. The byte cast wraps above 127.
                    tileSize[0] = tileSize[1] = (byte) (flags[10] * 24 / 44);
                    break;
                case 3:
                    tileSize[0] = tileSize[1] = (byte) (flags[10] * 24 / 42);
                    break;
                case 4:
                    tileSize[0] = tileSize[1] = (byte) (flags[10] * 24 / 33);
                    break;
                case 5:
                    tileSize[0] = tileSize[1] = flags[10];
                    break;
                default:
                    tileSize[0] = flags[10];
                    tileSize[1] = flags[11];
            }

            getStateValue(2, mapIndex, true);
            counters[2] = 0;
            if (dataTable[1].length > 0) {
                short spriteId = dataTable[1][0];
                // A non-negative x places the player at (x, y); a negative one keeps the position
                // and only swaps in the map's first sprite.
                if (x >= 0) {
                    player.place(x, y, spriteId, 0, 2);
                } else {
                    player.sprite = GameCanvas.tiles[spriteId];
                    player.spriteInfo = GameCanvas.spriteOffsets[spriteId];
                    player.refreshSprite();
                }

                player.turn(dir, 0);
            }

            // Lists are cleared before the grid scan so nothing from the previous map survives.
            sprites.removeAllElements();
            bullets.removeAllElements();
            activeEntities.removeAllElements();
            MessageBar.clear();
            if (buffer != null) {
                int idx = 0;

                while (idx < buffer.length) {
                    buffer[idx] = "";
                    ++idx;
                }
            }

            if (!flagTable[mapIndex]) {
                flagTable[mapIndex] = true;
                // The first visit to a map allocates its per-map tables sized by costTable and
                // starts every byteData entry at 1; an existing tables entry is kept.
                if (byteData[mapIndex] == null) {
                    byteData[mapIndex] = new byte[costTable.length];
                    byteTable[mapIndex] = new byte[costTable.length];
                    if (tables[mapIndex] == null) {
                        tables[mapIndex] = new short[costTable.length];
                    }

                    for (int idx = 0; idx < byteData[mapIndex].length; ++idx) {
                        byteData[mapIndex][idx] = 1;
                    }
                }

                if (canAct) {
                    getStateValue(0, 0, true);
                } else {
                    getStateValue(0, 2, true);
                }
            } else {
                if (canAct) {
                    getStateValue(0, 0, true);
                } else {
                    getStateValue(0, 1, true);
                    phase = 0;
                }
            }

            for (int row = 0; row < mapData2.length; ++row) {
                for (int col = 0; col < mapData2[row].length; ++col) {
                    // Each cell packs a terrain id, a 1-based monster index at shift flags[3]
                    // (mask counts[2]) and an item index at shift flags[4] (mask counts[3]); 0
                    // means none.
                    int monsterIdx = mapData2[row][col] >> flags[3] & counts[2];
                    int itemIdx = mapData2[row][col] >> flags[4] & counts[3];
                    if (monsterIdx > 0 || itemIdx > 0) {
                        Entity entity = null;
                        if (monsterIdx > 0) {
                            short spriteId = dataTable[1][monsterIdx - 1];
                            int info;
                            // Sprite info bits 4 to 9 below 40 make a plain Entity, anything
                            // higher a Monster.
                            if (((info = GameCanvas.spriteOffsets[spriteId]) >> 4 & 63) < 40) {
                                entity = new Entity(this, 0, 0);
                            } else {
                                entity = new Monster(this, 0, 0);
                            }

                            entity.place(col, row, spriteId, itemIdx, 2);
                            sprites.addElement(entity);
                            addEntity(entity);
                        }

                        if (itemIdx > 0) {
                            Entity extra;
                            (extra = new Entity(this, 0, 0)).place(col, row, -1, itemIdx, 3);
                            sprites.addElement(extra);
                            // The item is created and listed even when removed at once, under a
                            // monster on the same cell or when its byteData entry is 8 or more.
                            if (entity != null || byteData[mapIndex][itemIdx] >= 8) {
                                extra.remove();
                            }
                        }
                    }
                }
            }

            // entityCount includes items that were removed right away.
            this.entityCount = sprites.size();
            animating = false;
            return true;
        }
    }

    /**
     * 处理消息
     */
    public final void addMessage(String msg) {
        String[] ss = canvas.wrapMarkup(Main.textTool.convert(msg), '|', GameCanvas.screenWidth);
        msgOffsets[this.cursor2] = 0;
        // A new line starts at offset 0, or at 5 - lineHeight while the previous line is still
        // below lineHeight + 5. Only the first wrapped line is kept.
        if (msgOffsets[this.msgLastIndex] < canvas.lineHeight + 5) {
            msgOffsets[this.cursor2] = -canvas.lineHeight + 5;
        }

        buffer[this.cursor2] = ss[0];
        // buffer and msgOffsets form a ring of 10 slots: cursor2 runs 0 to 9 and msgLastIndex
        // names the slot just written.
        if (this.cursor2 < 9) {
            this.msgLastIndex = this.cursor2++;
        } else {
            this.msgLastIndex = this.cursor2;
            this.cursor2 = 0;
        }
    }

    final Entity findHitTarget(int x, int y, int max, int min, Entity e, boolean all) {
        short[] pos;
        // With one false the result is in grid pixels, not tile indexes, so dividing by tileSize
        // gives the cell.
        short px = (pos = pixelToTile(x, y, null, false))[0];
        short py = pos[1];
        int col = pos[0] / tileSize[0];
        int row = pos[1] / tileSize[1];
        short[] box;
        // The probe is a 16×16 box centred on the point. A box reaching outside the map counts as
        // a hit on e itself, the same result blocking terrain gives. Null means the spot is free.
        if ((box = new short[] {(short) (pos[0] - 8), (short) (pos[1] - 8), (short) (pos[0] + 8), (short) (pos[1] + 8)})[0] >= 0
                && box[1] >= 0 && box[2] < coords[10] * tileSize[0]
                && box[3] < coords[11] * tileSize[1]) {
            if (e == player) {
                for (int idx = 0; idx < activeEntities.size(); idx++) {
                    Entity other;
                    if ((other = (Entity) activeEntities.elementAt(idx)) != e && other.sprite != null
                            && other.status[5] == 255 && other.intersects(box)) {
                        int[] stats = new int[7];
                        int kind;
                        // Only item kinds 1 to 6 carry stats; other kinds are added with all-zero
                        // stats.
                        if ((kind = player.getItemInfo(other.props[5], 1, null)) < 7 && kind > 0) {
                            stats = player.getItemStats((byte) player.getItemInfo(other.props[5], 16, null));
                        }

                        if (player.addItem(other.props[5], (short) 0, (short) stats[0], (short) 0, (short) stats[1], (short) stats[2],
                                (short) stats[3], (short) stats[4], (short) stats[5], (short) stats[6])) {
                            String[] name = {""};
                            player.getItemInfo(other.props[5], 0, name);
                            MessageBar.show(new StringBuffer().append("获得").append(name[0]).toString());
                            other.remove();
                        } else {
                            ((Item) other).pickable = false;
                            MessageBar.show("背包已满");
                        }
                    }
                }

                // In this mode only entities of kind 40 or more, or 0 and below, can be hit.
                if (player.props[9] == 6) {
                    for (int idx = 0; idx < sprites.size(); idx++) {
                        Entity other;
                        if ((other = (Entity) sprites.elementAt(idx)) != e
                                && (other.getKind() >= 40 || other.getKind() <= 0) && other.intersects(box)) {
                            if (other.sprite != null) {
                                return other;
                            }

                            // A spriteless entity with flag 4 queues its effect, switches to state
                            // 13 and still ends the search.
                            if (other.hasFlag(4)) {
                                Effect effect = new Effect(other.props[7], 4, getTileByte(-1, other.props[7], 0, false), other);
                                eventQueue.addElement(effect);
                                getStateValue(0, 13, true);
                                return other;
                            }
                        }
                    }
                } else {
                    for (int idx = 0; idx < sprites.size(); idx++) {
                        Entity other;
                        if ((other = (Entity) sprites.elementAt(idx)) != e && other.intersects(box)) {
                            if (other.sprite != null) {
                                return other;
                            }

                            if (other.hasFlag(4)) {
                                Effect effect = new Effect(other.props[7], 4, getTileByte(-1, other.props[7], 0, false), other);
                                eventQueue.addElement(effect);
                                getStateValue(0, 13, true);
                                return other;
                            }
                        }
                    }
                }
            } else if (player.intersects(box)) {
                return player;
            }

            // 检测周围四格的地形碰撞
            byte halfW = (byte) (tileSize[0] >> 1);
            byte halfH = (byte) (tileSize[1] >> 1);
            // Only the 2×2 block of tiles nearest the point can touch the 16-pixel box, so the
            // block starts one tile left or up unless the point lies past the tile centre. With
            // 16-pixel tiles and px 20: col 1, centre 24, dx -4, so columns 0 and 1 are checked,
            // starting at left 0.
            int dx = px - (col * tileSize[0] + halfW);
            int dy = py - (row * tileSize[1] + halfH);
            int colStep = -1;
            int rowStep = -1;
            int left = (col - 1) * tileSize[0];
            int top = (row - 1) * tileSize[1];
            if (dx > 0) {
                colStep++;
                left += tileSize[0];
            }

            if (dy > 0) {
                rowStep++;
                top += tileSize[1];
            }

            byte[][] corners = {{0, 0}, {halfW, 0}, {halfW, halfH}, {0, halfH}};
            for (int dr = 0; dr < 2; dr++) {
                for (int dc = 0; dc < 2; dc++) {
                    int tx;
                    int ty;
                    if ((tx = col + colStep + dc) >= 0 && tx < coords[10] && (ty = row + rowStep + dr) >= 0
                            && ty < coords[11]) {
                        short[] cell;
                        (cell = new short[] {(short) (left + dc * tileSize[0]), (short) top, 0, 0})[2] = (short) (cell[0]
                                + tileSize[0]);
                        cell[3] = (short) (cell[1] + tileSize[1]);
                        if (GameCanvas.boundsOverlap(box, cell)) {
                            int terrain;
                            // Terrain ids are doubled, so values holds one pair per id from id 1:
                            // values[2t-2] is the frame to draw and values[2t-1] a mask of blocked
                            // quarters. Id 0 always blocks.
                            if ((terrain = (mapData2[ty][tx] >> flags[1] & counts[0]) << 1) < 2) {
                                return e;
                            }

                            // A mask of 15 blocks the whole tile without testing quarters.
                            if (values[terrain - 1] == 15) {
                                return e;
                            }

                            if (values[terrain - 1] != 0) {
                                for (int part = 0; part < 4; part++) {
                                    // Mask bit 0 is the top-left quarter, bit 1 top-right, bit 2
                                    // bottom-right and bit 3 bottom-left, matching corners. Each
                                    // quarter shrinks by 2 pixels on every side before the overlap
                                    // test.
                                    if ((values[terrain - 1] >> part & 1) != 0) {
                                        short[] sub;
                                        (sub = new short[] {(short) (left + dc * tileSize[0] + corners[part][0] + 2),
                                                (short) (top + corners[part][1] + 2), 0, 0})[2] = (short) (sub[0] + halfW - 4);
                                        sub[3] = (short) (sub[1] + halfH - 4);
                                        if (GameCanvas.boundsOverlap(box, sub)) {
                                            return e;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // top moves down one tile per row of the block, while left stays fixed and dc
                // offsets it.
                top += tileSize[1];
            }

            return null;
        } else {
            return e;
        }
    }

    public final boolean isPassable(int x, int y) {
        int terrainIdx;
        // Passable only when the id is not 0 and no quarter bit is set. Takes column then row, but
        // the grid is indexed row first.
        return (terrainIdx = (mapData2[y][x] >> flags[1] & counts[0]) << 1) < 2
                ? false
                : (this.values[terrainIdx - 1] & 15) == 0;
    }

    private void drawImageAt(Graphics g, int srcX, int srcY, int dstX, int dstY, int x, int y) {
        if (g == null) {
            return;
        }
        // dstX and dstY serve as clip width and height, and the image is offset so its point
        // (srcX, srcY) lands at (x, y).
        g.setClip(x, y, dstX, dstY);
        g.drawImage(this.background, x - srcX, y - srcY, 0);
    }

    private void drawTiles(Graphics g, int startCol, int startRow, int endCol, int endRow) {
        if (mapData2 == null) {
            return;
        }
        // The draw buffer wraps both ways, so positions are taken modulo its size and folded back
        // after each step.
        int x = startCol * this.tileStepX % this.bufferWidth;
        int y = startRow * this.tileH % this.bufferHeight;

        for (int row = startRow; row <= endRow && row < mapData2.length; ++row) {
            int startX = x;

            for (int col = startCol; col <= endCol && col < mapData2[row].length; ++col) {
                int terrainIdx;
                // terrainIdx - 2 is the frame half of the pair whose mask isPassable reads at
                // terrainIdx - 1. Id 0, or an id past the table, is painted as a black 16×16
                // square.
                if ((terrainIdx = (mapData2[row][col] >> flags[1] & counts[0]) << 1) > 0
                        && terrainIdx <= values.length) {
                    canvas.drawFrame(g, values[terrainIdx - 2], startX + halfTileW, y + halfTileH, clipBounds, 0);
                    ++drawCount;
                } else {
                    g.setColor(0);
                    g.setClip(startX, y, 16, 16);
                    g.fillRect(startX, y, 16, 16);
                }

                startX += this.tileStepX;
                if (startX >= this.bufferWidth) {
                    startX -= this.bufferWidth;
                }
            }

            y += this.tileH;
            if (y >= this.bufferHeight) {
                y -= this.bufferHeight;
            }
        }
    }

    final short[] tileToPixel(int tx, int ty, int dist, int dir) {
        int dxs;
        int dys;
        // A step of dist along DIRECTIONS[dir] goes through the same matrix as tileToPixelInto,
        // scaled by flags[11], and each term truncates on its own. The result lands in the shared
        // coords[0] and coords[1].
        int rx = (dxs = dist * DIRECTIONS[dir][0]) * this.flags[6] / this.flags[11]
                + (dys = dist * DIRECTIONS[dir][1]) * this.flags[9] / this.flags[11];
        int ry = dys * this.flags[8] / this.flags[11] + (-dxs) * this.flags[7] / this.flags[11];
        this.coords[0] = (short) (tx + rx);
        this.coords[1] = (short) (ty + ry);
        return this.coords;
    }

    final short[] tileToPixelInto(int tx, int ty, short[] out) {
        if (out == null) {
            out = this.coords;
        }

        out[0] = (short) (this.flags[6] * tx + this.flags[9] * ty);
        // Rows count from the last column (coords[10] - tx - 1); pixelToTile adds coords[10] back
        // for the same reason.
        out[1] = (short) (this.flags[8] * ty + this.flags[7] * (this.coords[10] - tx - 1));
        if (this.flags[0] == 5) {
            // Mode 5 shifts x by one more half tile on top of the centring below, and pixelToTile
            // removes the same shift.
            out[0] += this.flags[10] >> 1;
        }

        out[0] += this.flags[10] >> 1;
        out[1] += this.flags[11] >> 1;
        return out;
    }

    final short[] pixelToTile(int px, int py, short[] out, boolean one) {
        // The result always goes into the shared coords array, so a later call overwrites it.
        short[] pts = this.coords;
        int v = this.flags[7] * px + this.flags[6] * py - this.coords[10] * this.flags[7] * this.flags[6];
        if (!one) {
            v *= this.tileSize[1];
        }

        if (v < 0 && one) {
            pts[1] = -1;
        } else {
            // This solves the projection of tileToPixelInto backwards: the shared divisor is its
            // determinant, so v gives the row and u the column. With one true a negative numerator
            // becomes -1, because integer division would truncate a small negative to 0 and put an
            // off-map point on the first row or column.
            pts[1] = (short) (v / (this.flags[7] * this.flags[9] + this.flags[6] * this.flags[8]));
        }

        if (this.flags[0] == 5) {
            px -= this.flags[10] >> 1;
        }

        int u = this.flags[8] * px - this.flags[9] * py + this.flags[9] * this.flags[7] * this.coords[10];
        if (!one) {
            u *= this.tileSize[0];
        }

        if (u < 0 && one) {
            pts[0] = -1;
        } else {
            pts[0] = (short) (u / (this.flags[6] * this.flags[8] + this.flags[9] * this.flags[7]));
        }

        return pts;
    }

    final boolean centerView(int x, int y, boolean useTile, boolean force) {
        if (useTile) {
            this.tileToPixelInto(x, y, this.coords);
            x = this.coords[0];
            y = this.coords[1];
        }

        short oldX = this.coords[6];
        short oldY = this.coords[7];
        // coords[6] and coords[7] are scroll offsets that put the point at the viewport centre.
        // Each is first kept from pulling the near map edge inside the viewport, then the far
        // edge. When the map is narrower than the viewport the second clamp wins: map width 200 in
        // a 0 to 240 viewport gives offset 40.
        this.coords[6] = (short) ((this.bounds[2] + this.bounds[0] >> 1) - x);
        if (this.coords[6] > this.bounds[0]) {
            this.coords[6] = this.bounds[0];
        }

        if (this.bounds[2] - this.coords[6] > this.coords[8]) {
            this.coords[6] = (short) (this.bounds[2] - this.coords[8]);
        }

        this.coords[7] = (short) ((this.bounds[3] + this.bounds[1] >> 1) - y);
        if (this.coords[7] > this.bounds[1]) {
            this.coords[7] = this.bounds[1];
        }

        if (this.bounds[3] - this.coords[7] > this.coords[9]) {
            this.coords[7] = (short) (this.bounds[3] - this.coords[9]);
        }

        // An unchanged view still records the focus point but leaves dirtyFlags and the visible
        // range alone.
        if (!force && oldX == this.coords[6] && oldY == this.coords[7]) {
            this.coords[12] = (short) x;
            this.coords[13] = (short) y;
            return false;
        } else {
            if (this.flags[0] < 2) {
                this.coords[2] = (short) ((this.bounds[0] - this.coords[6]) / this.flags[10]);
                // Far edges round up so a partly shown tile is still drawn: offset 0, right 240,
                // tile 32 gives (240 + 31) / 32 = 8.
                this.coords[4] = (short) ((this.bounds[2] - this.coords[6] + this.flags[10] - 1) / this.flags[10]);
                this.coords[3] = (short) ((this.bounds[1] - this.coords[7]) / this.flags[11]);
                this.coords[5] = (short) ((this.bounds[3] - this.coords[7] + this.flags[11] - 1) / this.flags[11]);
                if (this.coords[2] < 0) {
                    this.coords[2] = 0;
                }

                if (this.coords[3] < 0) {
                    this.coords[3] = 0;
                }

                if (this.coords[5] > this.coords[11]) {
                    this.coords[5] = this.coords[11];
                }

                if (this.coords[4] > this.coords[10]) {
                    this.coords[4] = this.coords[10];
                }
            } else {
                // Modes 2 and above always treat the whole map as visible.
                short[] view = this.coords;
                this.coords[3] = 0;
                view[2] = 0;
                this.coords[4] = this.coords[10];
                this.coords[5] = this.coords[11];
            }

            this.coords[12] = (short) x;
            this.coords[13] = (short) y;
            this.dirtyFlags |= 5;
            return true;
        }
    }

    final boolean addEntity(Entity entity) {
        // Returns false only for entities outside bounds; a dropped fixed entity still returns
        // true.
        if (!entity.isVisibleIn(this.bounds)) {
            return false;
        } else {
            if (this.entities.size() == 0) {
                this.entities.addElement(entity);
            } else if (entity instanceof FixedEntity) {
                if (this.busy2 && this.difficulty != 0) {
                    entity.remove();
                } else {
                    this.entities.addElement(entity);
                }
            } else {
                int prio = entity.getDepth(flags[0]);
                int lo = 0;
                int hi = this.entities.size() - 1;
                int mid = (hi + 0) / 2;
                // entities stays sorted by ascending depth. A depth not above the first entry goes
                // to the front, one not below the last goes to the end, and the search keeps
                // depth(lo) < prio < depth(hi) until they are adjacent. A depth matched on the way
                // goes right after that entry.
                if (prio <= ((Entity) this.entities.elementAt(0)).getDepth(flags[0])) {
                    this.entities.insertElementAt(entity, 0);
                } else {
                    if (prio >= ((Entity) this.entities.elementAt(hi)).getDepth(flags[0])) {
                        this.entities.insertElementAt(entity, hi + 1);
                        return true;
                    }

                    while (hi - lo > 1) {
                        int otherPrio = ((Entity) this.entities.elementAt(mid)).getDepth(flags[0]);
                        if (prio == otherPrio) {
                            lo = mid;
                            break;
                        }

                        if (prio > otherPrio) {
                            lo = mid;
                        } else {
                            hi = mid;
                        }

                        mid = (lo + hi) / 2;
                    }

                    this.entities.insertElementAt(entity, lo + 1);
                }
            }

            return true;
        }
    }

    private void advanceQueue(int step) {
        int idx = this.menuIndex;

        // The scan resumes from menuIndex. A sprite whose checkEvent(1) fires ends the pass by
        // moving menuIndex past the list, and queued events stop the scan after the current sprite
        // so they run first.
        while (idx < sprites.size()) {
            if (((Entity) sprites.elementAt(idx)).checkEvent(1)) {
                this.menuIndex = sprites.size();
                break;
            }

            if (this.eventQueue.size() > 0) {
                ++this.menuIndex;
                break;
            }

            ++idx;
            ++this.menuIndex;
        }
    }

    private void dispatchEvent(int event) {
        int idx = 0;

        // The event goes to sprites, then bullets, then active entities; the first handler
        // returning true consumes it and later groups are skipped.
        while (true) {
            if (idx < sprites.size()) {
                if (!((Entity) sprites.elementAt(idx)).handleInput(event)) {
                    ++idx;
                    continue;
                }
                break;
            }

            idx = 0;

            while (true) {
                if (idx < bullets.size()) {
                    if (!((Entity) bullets.elementAt(idx)).handleInput(event)) {
                        ++idx;
                        continue;
                    }
                    break;
                }

                for (idx = 0; idx < this.activeEntities.size(); ++idx) {
                    if (((Entity) this.activeEntities.elementAt(idx)).handleInput(event)) {
                        break;
                    }
                }

                return;
            }

            return;
        }
    }

    private void spawnUnit(int type, boolean flag) {
        int state = getStateValue(1, 0, false);
        // With flag set the effect is queued only once costTable exists. Otherwise both tables
        // become single-entry ones built from the global texts and offsets and the effect starts
        // directly. phase advances either way.
        if (flag) {
            if (costTable != null) {
                Effect effect = new Effect(0, type, getTileByte(-1, 0, 0, false), null);
                eventQueue.addElement(effect);
                getStateValue(0, 13, true);
            }
        } else {
            labels = new String[1][];
            costTable = new int[1][];
            labels[0] = GameCanvas.texts;
            costTable[0] = GameCanvas.metaOffsets;
            startEffect(new Effect(0, type, state, null));
        }

        ++phase;
    }

    public final void saveState() {
        // busy brackets the whole save, and progress runs from 2 to 80 and ends at -1.
        this.canvas.busy = true;
        this.canvas.setProgress(2);

        this.background = null;

        this.canvas.setState((byte) 100);
        this.canvas.resetGameState(this);
        this.canvas.setProgress(20);
        this.canvas.saveRecord(11, this.canvas.playerRecord, false);
        this.canvas.saveRecord(10, this.canvas.inventoryRecord, false);
        this.canvas.setProgress(60);
        // Values are written in a fixed order, one per slotValues entry in the middle, so
        // reordering or resizing changes the stored layout.
        this.canvas.writeValue(this.canvas.difficultyLevel);
        this.canvas.writeValue(this.canvas.themeIndex);
        this.canvas.writeValue(this.canvas.extraFlags);
        this.canvas.writeValue(this.canvas.highScore);
        this.canvas.writeValue(this.canvas.lastScore);
        this.canvas.writeValue(this.canvas.metaFlags);
        this.canvas.writeValue(this.canvas.primarySlot);

        for (int idx = 0; idx < this.canvas.slotValues.length; ++idx) {
            this.canvas.writeValue(this.canvas.slotValues[idx]);
        }

        this.canvas.writeValue(this.canvas.mapIndex);
        this.canvas.writeValue(this.canvas.maxLevel);
        this.canvas.writeValue(this.canvas.slotState);
        this.canvas.writeValue(this.canvas.screenState);
        this.canvas.writeValue(this.canvas.bossState);
        this.canvas.setProgress(80);
        this.canvas.saveRecord(12, this.canvas.progressRecord, false);
        this.canvas.saveRecord(13, this.canvas.bossRecord, false);
        this.canvas.saveRecord(0, this.canvas.settingsRecord, true);
        this.canvas.busy = false;
        this.canvas.setProgress(-1);
        this.phase = 0;
    }

    private void handleKey(int key, int keyType) {
        switch (keyType) {
            case 4:
            case 6:
                if (!GameCanvas.isKeyMatch(20, key) && GameCanvas.isKeyMatch(19, key)) {
                    this.dirtyFlags = 0;
                    this.canvas.scrollIndex = 0;
                    this.player.prepareMenu();
                    GameData.skillList = this.player.buildSkillList(15, 16, 17, 18);
                    this.player.openMenu();
                    this.getStateValue(0, 14, true);
                    int spot = 0;

                    while (spot < 45) {
                        if (spot != this.getStateValue(2, 0, false)) {
                            ++spot;
                            continue;
                        }

                        // A spot x left of entry 90 or right of entry 92 sets offsetX to bring it
                        // 6 pixels inside that edge.
                        if (this.bounds2[spot << 1] < this.bounds2[90]) {
                            this.offsetX = this.bounds2[90] - this.bounds2[spot << 1] + 6;
                        } else if (this.bounds2[spot << 1] > this.bounds2[92]) {
                            this.offsetX = -(this.bounds2[spot << 1] - this.bounds2[92] + 6);
                        }

                        if (this.bounds2[(spot << 1) + 1] < this.bounds2[91]) {
                            this.offsetY = this.bounds2[91] - this.bounds2[(spot << 1) + 1] + 6;
                        } else if (this.bounds2[(spot << 1) + 1] > this.bounds2[93]) {
                            this.offsetY = -(this.bounds2[93] - this.bounds2[(spot << 1) + 1] + 6);
                        }
                        break;
                    }

                    this.canvas.resetInput();
                }

                int moved = 0;
                // While the player is acting, bullets see the key first. If that ends the action,
                // the key is dropped and the turn counts as a move.
                if (this.player.acting) {
                    for (int bulletIdx = 0; bulletIdx < bullets.size(); ++bulletIdx) {
                        ((Entity) bullets.elementAt(bulletIdx)).handleInput(key);
                    }

                    if (!this.player.acting) {
                        key = 0;
                        this.canvas.resetInput();
                        moved = 1;
                    }
                }

                if (!this.player.handleInput(key)) {
                    if (moved != 0) {
                        this.player.hasMoved = true;
                        this.player.status[9] = 0;
                    }

                    this.dirtyFlags |= 5;
                    // Difficulty 0 allows moving only after moving or acting, 1 allows attacking
                    // only while props[9] is 0, and 2 allows ending only after acting; -1 lifts
                    // all three.
                    if (this.difficulty == 0) {
                        this.canMove = this.player.hasMoved || this.player.hasActed;
                    } else {
                        this.canMove = true;
                    }

                    if (this.difficulty == 1) {
                        this.canAttack = this.player.props[9] == 0;
                    } else {
                        this.canAttack = true;
                    }

                    if (this.difficulty == 2) {
                        this.canEnd = this.player.hasActed;
                    } else {
                        this.canEnd = true;
                    }
                }
                break;
            case 14:
                // Every type-14 key is counted before being passed on.
                ++counters[3];
                this.onKey(key);
                break;
            default:
                break;
        }
    }
}
