package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The screen: holds the view, runs the tick thread, paints the title or the game, and owns every
 * piece of loaded data (texts, frames, sprites, packs, maps, the global script).
 * All data is plain UTF-8 text under src/main/resources (see data/FORMAT.txt).
 */
public final class GameCanvas extends Canvas implements Runnable {
    static GameCanvas instance;
    MapView view;
    static short screenWidth, screenHeight;

    // ---- texts ----
    static String[] texts;
    static String[] payTexts;
    static String[][] characterTalks;
    String[] menuLabels;
    int[] menuIds;
    /** The global script: command words in the same format as a map group's script. */
    static int[] globalScript;

    // ---- frames and sprites ----
    /** frames[k] = group k; frames[k][i] = part i = {x, y, w, h, colour} (colour -1 = not drawn). */
    static int[][][] frames;
    /** tiles[spriteId][anim] = sequence of frame groups. */
    static short[][][] tiles;
    static int[] characterData;

    // ---- packs: element 0 = pack number, element 1 = short[] pack group -> frames index,
    // then two elements per table row: String[] field texts, int[] field numbers ----
    Vector pageSprites = new Vector();
    Vector panelSprites = new Vector();
    Vector menuSprites = new Vector();
    Vector extraSprites = new Vector();
    Vector stepSprites = new Vector();
    Vector sheet = new Vector();
    Vector itemVector = new Vector();
    Vector ruleVector = new Vector();
    Vector hudVector = new Vector();
    Vector textSprites = new Vector();
    Vector slotVector = new Vector();
    Vector mapVector = new Vector();
    Vector[] sectionLists = new Vector[2];
    Vector[] slotLists = new Vector[4];
    Vector effectSprites = new Vector();
    Vector buttonSprites = new Vector();
    Vector iconSprites = new Vector();
    Vector itemSprites = new Vector();
    Vector introFrames = new Vector();
    Vector loadingSprite = new Vector();
    Vector background;
    Object resourceFile;
    Vector resourceData;
    int firstSlotInt, secondSlotInt;
    boolean firstSlotFlag, secondSlotFlag;

    /** Items of the map file loaded last, waiting to be put into view.activeEntities. */
    private Vector mapItems;

    Image[] images = new Image[1];
    int mapImageWidth, mapImageHeight;

    public int frameCount;

    // ---- title ----
    private boolean onTitle = true;
    private boolean hasStore;
    private int titleIndex;
    private boolean gameRan;

    GameCanvas() {
        instance = this;
        setFullScreenMode(true);
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        loadTexts();
        loadFrames();
        loadCharacters();
        globalScript = loadWords("/data/script.txt");
        loadSprites(28, effectSprites, false);
        loadSprites(29, buttonSprites, false);
        loadSprites(30, iconSprites, false);
        loadSprites(24, itemSprites, false);
        loadSprites(31, introFrames, false);
        loadSprites(32, loadingSprite, true);
        hasStore = false;
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals("hygame")) {
                hasStore = true;
            }
        }
        loadSettings();
        new Thread(this).start();
    }

    // ===================================================================================
    // Tick loop, title, paint
    // ===================================================================================

    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            int key = pollKey();
            if (onTitle) {
                tickTitle(key);
            } else {
                if (!tickScreens(key)) {
                    if (view.handleKey(key)) {
                        if (gameRan) {
                            toTitle();
                        }
                    } else {
                        gameRan = true;
                    }
                    addMapItems();
                }
                if (!onTitle) {
                    view.tickCooldowns();
                }
            }
            frameCount++;
            repaint();
            serviceRepaints();
            long wait = Engine.frameTime() - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Ends the game and shows the title list. */
    void toTitle() {
        onTitle = true;
        gameRan = false;
        titleIndex = 0;
        hasStore = view == null ? hasStore : view.hasSaveStore(0);
        resetInput();
    }

    private void tickTitle(int key) {
        int count = hasStore ? 2 : 1;
        switch (key) {
            case -1:
            case 50:
                titleIndex = (titleIndex + count - 1) % count;
                break;
            case -2:
            case 56:
                titleIndex = (titleIndex + 1) % count;
                break;
            case -5:
            case 53:
                onTitle = false;
                gameRan = false;
                view = new MapView(this, 50);
                if (titleIndex == 0) {
                    view.resetCaches();
                } else {
                    view.loadRecords(0);
                }
                break;
            default:
                return;
        }
        resetInput();
    }

    protected void paint(Graphics g) {
        if (onTitle) {
            paintTitle(g);
            return;
        }
        int state = view.getStateValue(0, 0, false);
        if (state == 14) {
            // No backdrop pack (background is null): the pages are drawn on a clear panel colour.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xF4E7CC);
            g.fillRect(0, 0, screenWidth, screenHeight);
            view.paintState(g);
        } else if (view.flags != null) {
            // No map is drawn before the first one is loaded.
            view.applyShake(g, true);
            view.paintMap(g);
            view.applyShake(g, false);
            if (state == 7) {
                view.paintInventory(g, false);
            }
        }
        paintScreens(g);
    }

    private void paintTitle(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        Font f = Font.getDefaultFont();
        g.setFont(f);
        String[] items = {"新游戏", "继续游戏"};
        int count = hasStore ? 2 : 1;
        int y = screenHeight / 2 - count * (f.getHeight() + 8) / 2;
        for (int i = 0; i < count; i++) {
            int w = f.stringWidth(items[i]) + 20;
            if (i == titleIndex) {
                g.setColor(0x8B5A2B);
                g.fillRect((screenWidth - w) / 2, y - 2, w, f.getHeight() + 4);
            }
            g.setColor(0xFFFFFF);
            g.drawString(items[i], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += f.getHeight() + 8;
        }
    }

    // ===================================================================================
    // Plain text reading
    // ===================================================================================

    /** Whole resource as UTF-8 text, null if it is missing. */
    static String readText(String path) {
        InputStream in = GameCanvas.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /** Lines of a text ('\r' dropped). */
    static String[] toLines(String text) {
        Vector v = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            v.addElement(line);
            start = end + 1;
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /** Space-separated words of a line, up to a word starting with '#'. */
    private static String[] words(String line) {
        Vector v = new Vector();
        int i = 0;
        int n = line.length();
        while (i < n) {
            while (i < n && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) {
                i++;
            }
            int start = i;
            while (i < n && line.charAt(i) != ' ' && line.charAt(i) != '\t') {
                i++;
            }
            if (i > start) {
                if (line.charAt(start) == '#') {
                    break;
                }
                v.addElement(line.substring(start, i));
            }
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /** Decimal or 0x hex number, optionally negative. */
    static int toInt(String s) {
        boolean neg = s.startsWith("-");
        if (neg) {
            s = s.substring(1);
        }
        int value;
        if (s.startsWith("0x") || s.startsWith("0X")) {
            value = (int) Long.parseLong(s.substring(2), 16);
        } else {
            value = Integer.parseInt(s);
        }
        return neg ? -value : value;
    }

    /** The text after the first word of a line, with each "\n" (backslash, n) made a line break. */
    private static String valueOf(String line) {
        int i = line.indexOf(' ');
        return unescape(i < 0 ? "" : line.substring(i + 1));
    }

    /** Each "\n" (backslash, n) made a line break. */
    private static String unescape(String s) {
        StringBuffer b = new StringBuffer();
        for (int k = 0; k < s.length(); k++) {
            if (s.charAt(k) == '\\' && k + 1 < s.length() && s.charAt(k + 1) == 'n') {
                b.append('\n');
                k++;
            } else {
                b.append(s.charAt(k));
            }
        }
        return b.toString();
    }

    private static short[] toShorts(String[] w, int from) {
        short[] out = new short[w.length - from];
        for (int i = from; i < w.length; i++) {
            out[i - from] = (short) toInt(w[i]);
        }
        return out;
    }

    // ===================================================================================
    // Global data: texts, frames, sprites, global script
    // ===================================================================================

    /*
     * data/texts.txt: entries begin with a header line, the lines up to the next header are
     * joined with '\n' (trailing empty lines dropped; "\n" written out = one more line break;
     * '#' at a line start = comment):
     *   == N          texts[N]
     *   == pay N      payTexts[N]
     *   == menu       paid store menu, one "id label" line per entry (menuIds, menuLabels)
     */
    private void loadTexts() {
        String[] lines = toLines(readText("/data/texts.txt"));
        Vector keys = new Vector();
        Vector bodies = new Vector();
        StringBuffer body = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("==")) {
                keys.addElement(line.substring(2).trim());
                body = new StringBuffer();
                bodies.addElement(body);
            } else if (body != null) {
                body.append(line).append('\n');
            }
        }
        int textCount = 0;
        int payCount = 0;
        for (int i = 0; i < keys.size(); i++) {
            String[] k = words((String) keys.elementAt(i));
            if (k.length == 1 && !k[0].equals("menu")) {
                textCount = Math.max(textCount, toInt(k[0]) + 1);
            } else if (k.length == 2 && k[0].equals("pay")) {
                payCount = Math.max(payCount, toInt(k[1]) + 1);
            }
        }
        texts = new String[textCount];
        payTexts = new String[payCount];
        for (int i = 0; i < textCount; i++) {
            texts[i] = "";
        }
        for (int i = 0; i < payCount; i++) {
            payTexts[i] = "";
        }
        menuLabels = new String[0];
        menuIds = new int[0];
        for (int i = 0; i < keys.size(); i++) {
            String[] k = words((String) keys.elementAt(i));
            String s = bodies.elementAt(i).toString();
            while (s.endsWith("\n")) {
                s = s.substring(0, s.length() - 1);
            }
            if (k.length == 1 && k[0].equals("menu")) {
                String[] rows = toLines(s);
                menuLabels = new String[rows.length];
                menuIds = new int[rows.length];
                for (int r = 0; r < rows.length; r++) {
                    menuIds[r] = toInt(words(rows[r])[0]);
                    menuLabels[r] = valueOf(rows[r]);
                }
            } else if (k.length == 1) {
                texts[toInt(k[0])] = unescape(s);
            } else if (k.length == 2 && k[0].equals("pay")) {
                payTexts[toInt(k[1])] = unescape(s);
            }
        }
    }

    /*
     * data/frames.txt: "g K" starts frame group K (frames[K]); each following line is one part:
     *   x y [w h [colour]]
     * x, y = top left of the rectangle (or the point) relative to where the group is drawn;
     * w, h default 0 (a point, not drawn); colour 0xRRGGBB, default -1 = not drawn.
     */
    private void loadFrames() {
        String[] lines = toLines(readText("/data/frames.txt"));
        Vector ids = new Vector();
        Vector groups = new Vector();
        Vector parts = null;
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            String[] w = words(lines[i]);
            if (w.length == 0) {
                continue;
            }
            if (w[0].equals("g")) {
                int id = toInt(w[1]);
                count = Math.max(count, id + 1);
                ids.addElement(new Integer(id));
                parts = new Vector();
                groups.addElement(parts);
            } else {
                int[] p = {0, 0, 0, 0, -1};
                for (int k = 0; k < w.length && k < 5; k++) {
                    p[k] = toInt(w[k]);
                }
                parts.addElement(p);
            }
        }
        frames = new int[count][][];
        for (int i = 0; i < count; i++) {
            frames[i] = new int[0][];
        }
        for (int i = 0; i < ids.size(); i++) {
            Vector v = (Vector) groups.elementAt(i);
            int[][] g = new int[v.size()][];
            v.copyInto(g);
            frames[((Integer) ids.elementAt(i)).intValue()] = g;
        }
    }

    /*
     * data/sprites.txt: "sprite ID DATA" starts sprite ID (characterData[ID] = DATA: bits 4-9 =
     * type code, >= 40 builds a Monster); then
     *   anim G G ...    one line per animation (tiles[ID][n]): the frame groups played in turn
     *   talk TEXT       one line per task id (characterTalks[ID][n])
     */
    private void loadCharacters() {
        String[] lines = toLines(readText("/data/sprites.txt"));
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            String[] w = words(lines[i]);
            if (w.length > 1 && w[0].equals("sprite")) {
                count = Math.max(count, toInt(w[1]) + 1);
            }
        }
        tiles = new short[count][][];
        characterData = new int[count];
        characterTalks = new String[count][];
        Vector anims = new Vector();
        Vector talks = new Vector();
        int id = -1;
        for (int i = 0; i <= lines.length; i++) {
            String[] w = i < lines.length ? words(lines[i]) : new String[]{"sprite"};
            if (w.length == 0) {
                continue;
            }
            if (w[0].equals("sprite")) {
                if (id >= 0) {
                    tiles[id] = new short[anims.size()][];
                    anims.copyInto(tiles[id]);
                    characterTalks[id] = new String[talks.size()];
                    talks.copyInto(characterTalks[id]);
                }
                if (w.length > 1) {
                    id = toInt(w[1]);
                    characterData[id] = toInt(w[2]);
                }
                anims.removeAllElements();
                talks.removeAllElements();
            } else if (w[0].equals("anim")) {
                anims.addElement(toShorts(w, 1));
            } else if (w[0].equals("talk")) {
                talks.addElement(valueOf(lines[i]));
            }
        }
        for (int i = 0; i < count; i++) {
            if (tiles[i] == null) {
                tiles[i] = new short[0][];
                characterTalks[i] = new String[0];
            }
        }
    }

    /** All numbers of a file (one or more per line, '#' starts a comment). */
    private static int[] loadWords(String path) {
        String[] lines = toLines(readText(path));
        Vector v = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String[] w = words(lines[i]);
            for (int k = 0; k < w.length; k++) {
                v.addElement(new Integer(toInt(w[k])));
            }
        }
        int[] out = new int[v.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ((Integer) v.elementAt(i)).intValue();
        }
        return out;
    }

    // ===================================================================================
    // Packs and tables
    // ===================================================================================

    /*
     * pack/N.txt (a missing file is an empty pack):
     *   groups G G ...  element 1: pack group n -> frames[G] (picture parts or layout points)
     *   row             starts a table row
     *   f TEXT          next field of the row ("\n" = line break; a number is also its value)
     * Vector: [0] Integer N, [1] short[] groups, then per row String[] texts, int[] numbers.
     */
    void loadSprites(int pack, Vector dst, boolean last) {
        dst.removeAllElements();
        dst.addElement(new Integer(pack));
        short[] groups = new short[0];
        Vector rows = new Vector();
        Vector fields = null;
        String text = readText("/pack/" + pack + ".txt");
        String[] lines = text == null ? new String[0] : toLines(text);
        for (int i = 0; i < lines.length; i++) {
            String[] w = words(lines[i]);
            if (w.length == 0) {
                continue;
            }
            if (w[0].equals("groups")) {
                groups = toShorts(w, 1);
            } else if (w[0].equals("row")) {
                fields = new Vector();
                rows.addElement(fields);
            } else if (w[0].equals("f")) {
                fields.addElement(valueOf(lines[i]));
            }
        }
        dst.addElement(groups);
        for (int r = 0; r < rows.size(); r++) {
            Vector f = (Vector) rows.elementAt(r);
            String[] s = new String[f.size()];
            f.copyInto(s);
            int[] n = new int[s.length];
            for (int k = 0; k < s.length; k++) {
                try {
                    n[k] = toInt(s[k].trim());
                } catch (NumberFormatException e) {
                    n[k] = 0;
                }
            }
            dst.addElement(s);
            dst.addElement(n);
        }
    }

    /** Table cell: returns its number, puts its text into out[0] when out is given. */
    static int accessFrameValue(Vector t, int row, int field, int value, String[] out, boolean write) {
        String[] s = (String[]) t.elementAt(2 + 2 * row);
        int[] n = (int[]) t.elementAt(3 + 2 * row);
        if (write) {
            n[field] = value;
            s[field] = out != null ? out[0] : String.valueOf(value);
            return value;
        }
        if (out != null) {
            out[0] = s[field];
        }
        return n[field];
    }

    void loadResource(Object file, int pack, int unused) {
        resourceData = new Vector();
        loadSprites(pack, resourceData, true);
    }

    int getSlotInt(Vector v, int row, int field) {
        return accessFrameValue(v, row, field, 0, null, false);
    }

    boolean getSlotBool(Vector v, int row, int field) {
        return accessFrameValue(v, row, field, 0, null, false) != 0;
    }

    /** Part `frame` of pack group `group`, null if the pack has no such part. */
    private static int[] part(Vector v, int group, int frame) {
        short[] g = (short[]) v.elementAt(1);
        if (group >= g.length || frame >= frames[g[group]].length) {
            return null;
        }
        return frames[g[group]][frame];
    }

    int spriteFrameWidth(Vector v, int group, int frame) {
        int[] p = part(v, group, frame);
        return p == null ? 0 : p[2];
    }

    short spriteExtentX(Vector v, int group, int frame) {
        int[] p = part(v, group, frame);
        return (short) (p == null ? 0 : p[2]);
    }

    short spriteExtentY(Vector v, int group, int frame) {
        int[] p = part(v, group, frame);
        return (short) (p == null ? 0 : p[3]);
    }

    /** out[0], out[1] = point i of pack group `group`, relative to (cx, cy). */
    void fillPosition(int cx, int cy, Vector v, int group, short[] out, int i) {
        int[] p = frames[((short[]) v.elementAt(1))[group]][i];
        out[0] = (short) (cx + p[0]);
        out[1] = (short) (cy + p[1]);
    }

    void setFrameStep(Vector v, int group, int value) {
    }

    void setFrameValue(Vector v, int group, int value) {
    }

    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    // ===================================================================================
    // Maps
    // ===================================================================================

    /*
     * map/N.txt:
     *   flags F0 .. F11      v.flags: [0] projection, [1..4] shifts of the layers terrain, object,
     *                        NPC, event, [6..9] step matrix, [10], [11] tile w, h
     *   counts M0 M1 M2 M3   v.layerMasks: layer masks
     *   terrain FRAME MASK   one line per terrain id from 1: frame group, blocked quarters
     *                        (bit 0 top left, 1 top right, 2 bottom right, 3 bottom left; 15 solid)
     *   objects S S ...      MapView.dataTable[0]: object id n -> sprite S of entry n-1
     *   characters S S ...   MapView.dataTable[1]: [0] = player, NPC layer n -> entry n-1
     *   size COLS ROWS
     *   grid                 then ROWS lines of COLS cells "T" or "T,O,N,E" (terrain, object,
     *                        NPC, event group; missing = 0)
     *   group G              starts script group G (groups 0, 1, ... in order)
     *   text TEXT            next label of the group (v.labels[G][n]; "\n" = line break)
     *   cmd WORD ...         next command words of the group (MapView.scripts[G]; hex 0x.. or
     *                        decimal; see FORMAT.txt)
     *   item ID COL ROW      an Item with item id ID lying on tile (COL,ROW) (mapItems)
     */
    boolean loadMap(int map, MapView v, boolean unused) {
        String text = readText("/map/" + map + ".txt");
        if (text == null) {
            return false;
        }
        // Maps 45 to 49 are the bonus stage (teleport scroll); a script leaves it with a4 kind 7.
        bonusMode = map >= 45;
        String[] lines = toLines(text);
        Vector values = new Vector();
        Vector groupTexts = new Vector();
        Vector groupCmds = new Vector();
        Vector itemLines = new Vector();
        int cols = 0;
        int rows = 0;
        int[][] grid = null;
        for (int i = 0; i < lines.length; i++) {
            String[] w = words(lines[i]);
            if (w.length == 0) {
                continue;
            }
            if (w[0].equals("flags")) {
                short[] f = toShorts(w, 1);
                v.flags = new byte[f.length];
                for (int k = 0; k < f.length; k++) {
                    v.flags[k] = (byte) f[k];
                }
            } else if (w[0].equals("counts")) {
                v.layerMasks = new int[w.length - 1];
                for (int k = 1; k < w.length; k++) {
                    v.layerMasks[k - 1] = toInt(w[k]);
                }
            } else if (w[0].equals("terrain")) {
                values.addElement(new Short((short) toInt(w[1])));
                values.addElement(new Short((short) toInt(w[2])));
            } else if (w[0].equals("objects")) {
                MapView.dataTable[0] = toShorts(w, 1);
            } else if (w[0].equals("characters")) {
                MapView.dataTable[1] = toShorts(w, 1);
            } else if (w[0].equals("size")) {
                cols = toInt(w[1]);
                rows = toInt(w[2]);
            } else if (w[0].equals("grid")) {
                grid = new int[rows][cols];
                for (int r = 0; r < rows; r++) {
                    String[] cells = words(lines[++i]);
                    for (int c = 0; c < cols; c++) {
                        int cell = 0;
                        int layer = 0;
                        int start = 0;
                        String s = cells[c];
                        while (start <= s.length()) {
                            int end = s.indexOf(',', start);
                            if (end < 0) {
                                end = s.length();
                            }
                            cell |= toInt(s.substring(start, end)) << v.flags[1 + layer];
                            layer++;
                            start = end + 1;
                        }
                        grid[r][c] = cell;
                    }
                }
            } else if (w[0].equals("item")) {
                itemLines.addElement(w);
            } else if (w[0].equals("group")) {
                groupTexts.addElement(new Vector());
                groupCmds.addElement(new Vector());
            } else if (w[0].equals("text")) {
                ((Vector) groupTexts.lastElement()).addElement(valueOf(lines[i]));
            } else if (w[0].equals("cmd")) {
                for (int k = 1; k < w.length; k++) {
                    ((Vector) groupCmds.lastElement()).addElement(new Integer(toInt(w[k])));
                }
            }
        }
        v.values = new short[values.size()];
        for (int k = 0; k < v.values.length; k++) {
            v.values[k] = ((Short) values.elementAt(k)).shortValue();
        }
        MapView.mapCells = grid;
        v.labels = new String[groupTexts.size()][];
        MapView.scripts = new int[groupCmds.size()][];
        for (int g = 0; g < groupTexts.size(); g++) {
            Vector t = (Vector) groupTexts.elementAt(g);
            v.labels[g] = new String[t.size()];
            t.copyInto(v.labels[g]);
            Vector c = (Vector) groupCmds.elementAt(g);
            MapView.scripts[g] = new int[c.size()];
            for (int k = 0; k < c.size(); k++) {
                MapView.scripts[g][k] = ((Integer) c.elementAt(k)).intValue();
            }
        }
        v.coords[8] = (short) (cols * v.flags[10]);
        v.coords[9] = (short) (rows * v.flags[11]);
        v.coords[10] = (short) cols;
        v.coords[11] = (short) rows;
        // Items lying on the map: MapView's loadMap empties activeEntities after this returns,
        // so the tick hands them over once the load is done (addMapItems).
        mapItems = new Vector();
        for (int k = 0; k < itemLines.size(); k++) {
            String[] w = (String[]) itemLines.elementAt(k);
            Item item = new Item(v, 0, 0);
            item.place(toInt(w[2]), toInt(w[3]), -1, 0, 3);
            // any non-null picture: Item draws the item's icon, and pick-up skips a null sprite
            item.sprite = new short[][] {{0}};
            item.attrs[5] = (byte) toInt(w[1]);
            mapItems.addElement(item);
        }
        return true;
    }

    /** Puts the items of the map loaded last into the view's activeEntities (once per load). */
    private void addMapItems() {
        if (mapItems != null) {
            for (int k = 0; k < mapItems.size(); k++) {
                view.activeEntities.addElement(mapItems.elementAt(k));
            }
            mapItems = null;
        }
    }

    /** Highest script group index of a map (0 if the map is missing), without loading it. */
    int countMapFrames(int map, MapView v) {
        String text = readText("/map/" + map + ".txt");
        if (text == null) {
            return 0;
        }
        String[] lines = toLines(text);
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            String[] w = words(lines[i]);
            if (w.length > 0 && w[0].equals("group")) {
                count++;
            }
        }
        return count - 1;
    }

    // ===================================================================================
    // Drawing
    // ===================================================================================

    /** Draws part `frame` of frame group k at (x, y); frame -1 = every part. */
    private static void drawGroup(Graphics g, int k, int x, int y, int frame) {
        int[][] parts = frames[k];
        for (int i = 0; i < parts.length; i++) {
            if (frame < 0 || frame == i) {
                int[] p = parts[i];
                if (p[4] >= 0 && p[2] > 0 && p[3] > 0) {
                    g.setColor(p[4]);
                    g.fillRect(x + p[0], y + p[1], p[2], p[3]);
                }
            }
        }
    }

    /** Terrain frame group centred on (cx, cy), inside clip {l, t, r, b}. */
    void drawFrame(Graphics g, int frame, int cx, int cy, short[] clip, int unused) {
        g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        drawGroup(g, frame, cx, cy, -1);
    }

    /** Frame group seq[tick % seq.length] at (x, y), inside clip {l, t, r, b}. */
    void drawSpriteFrame(Graphics g, short[] seq, int x, int y, int tick, int frame, short[] clip) {
        if (seq == null || seq.length == 0) {
            return;
        }
        g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        drawGroup(g, seq[tick % seq.length], x, y, frame);
    }

    /** Part `frame` (-1 = all) of pack group `group` at (x, y). */
    void drawSpriteVec(Graphics g, Vector v, int x, int y, int group, int frame) {
        short[] groups = (short[]) v.elementAt(1);
        if (group < groups.length) {
            drawGroup(g, groups[group], x, y, frame);
        }
    }

    /** As drawSpriteVec, inside clip {l, t, r, b}; the clip is restored afterwards. */
    void drawSpriteVecClipped(Graphics g, Vector v, int x, int y, int group, int frame, short[] clip) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        drawSpriteVec(g, v, x, y, group, frame);
        g.setClip(cx, cy, cw, ch);
    }

    /** A number in rect {l, t, r, b}: style 4 = small badge at the bottom right; tint 10 red, 20 green. */
    void drawNumber(Graphics g, short[] rect, int value, int style, int tint) {
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, style == 4 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        g.setFont(f);
        String s = String.valueOf(value);
        int color = style == 4 ? 0xFFFFFF : 0x402000;
        if (tint == 10) {
            color = 0xE00000;
        } else if (tint == 20) {
            color = 0x00A000;
        }
        if (style == 4) {
            g.setColor(0);
            g.drawString(s, rect[2] + 1, rect[3] + 1, Graphics.BOTTOM | Graphics.RIGHT);
            g.setColor(color);
            g.drawString(s, rect[2], rect[3], Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            g.setColor(color);
            g.drawString(s, rect[2], rect[1], Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Vertical scrollbar at (x, y), track pixels high, for content pixels of content scrolled by
     * rowStep steps of `step` pixels.
     */
    void drawScrollbar(Graphics g, int x, int y, int track, int content, int step, int style) {
        g.setColor(0x8B5A2B);
        g.drawRect(x, y, 4, track);
        int thumb = content > track ? track * track / content : track;
        int top = content > track ? rowStep * step * track / content : 0;
        if (top > track - thumb) {
            top = track - thumb;
        }
        if (top < 0) {
            top = 0;
        }
        g.setColor(style == 1 ? 0xC08040 : 0x8B5A2B);
        g.fillRect(x + 1, y + top + 1, 3, thumb - 1);
    }

    /** Panel: fill colour (-100 = none), then a border (style 2 = thin). */
    void drawFrameBorder(Graphics g, int style, int x, int y, int w, int h, int fill, int a, int b, int c) {
        if (fill != -100) {
            g.setColor(fill);
            g.fillRect(x, y, w, h);
        }
        g.setColor(0x8B5A2B);
        g.drawRect(x, y, w - 1, h - 1);
        if (style != 2) {
            g.setColor(0x5A3A1A);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
    }

    /** Rects {l, t, r, b} overlap. */
    static boolean boundsOverlap(short[] a, short[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }


    // ---- Text and markup ----

    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    byte lineHeight = (byte) (font.getHeight() + 2);

    // Colours of the "$n...$" spans; $1 is the highlight the texts use.
    private static final int[] MARK_COLORS = {0x000000, 0xFF0000, 0x00A000, 0x0000FF};

    /**
     * Splits a block into its lines on '\n'. Every piece is kept, so "" gives {""}.
     */
    String[] splitLines(String s) {
        return split(s);
    }

    private static String[] split(String s) {
        Vector v = new Vector();
        int start = 0;
        int i;
        while ((i = s.indexOf('\n', start)) >= 0) {
            v.addElement(s.substring(start, i));
            start = i + 1;
        }
        v.addElement(s.substring(start));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /**
     * Wraps to a pixel width. sep and '\n' force a break; "$n...$" spans stay as markup and a
     * span cut by a break is closed at the line end and reopened on the next line.
     */
    String[] wrapMarkup(String s, char sep, int width) {
        return wrap(s, sep, width, true);
    }

    static String[] wrapByWidth(String s, int width) {
        return wrap(s, '\n', width, false);
    }

    private static String[] wrap(String s, char sep, int width, boolean markup) {
        Vector out = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        char span = 0;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == sep || c == '\n') {
                if (span != 0) line.append('$');
                out.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                if (span != 0) line.append('$').append(span);
                continue;
            }
            if (markup && c == '$') {
                if (span == 0 && i + 1 < len && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9') {
                    span = s.charAt(++i);
                    line.append('$').append(span);
                } else if (span != 0) {
                    span = 0;
                    line.append('$');
                }
                continue;
            }
            int w = font.charWidth(c);
            if (width > 0 && lineWidth > 0 && lineWidth + w > width) {
                if (span != 0) line.append('$');
                out.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                if (span != 0) line.append('$').append(span);
            }
            line.append(c);
            lineWidth += w;
        }
        if (span != 0) line.append('$');
        out.addElement(line.toString());
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    /**
     * Line n of a block, "" when the block has fewer lines.
     */
    static String getLine(String s, int n) {
        String[] lines = split(s);
        return n >= 0 && n < lines.length ? lines[n] : "";
    }

    /**
     * Replaces each "%s" of the template, in order, by the next part.
     */
    static String formatTemplate(String t, String[] parts) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int k = 0;
        int i;
        while ((i = t.indexOf("%s", start)) >= 0) {
            sb.append(t.substring(start, i));
            sb.append(k < parts.length ? parts[k++] : "");
            start = i + 2;
        }
        sb.append(t.substring(start));
        return sb.toString();
    }

    /**
     * Line n of texts[group]; group 4 line 17 is the quit question.
     */
    String getHelpText(int group, int n) {
        return getLine(texts[group], n);
    }

    private static String stripMarkup(String s) {
        if (s.indexOf('$') < 0) return s;
        StringBuffer sb = new StringBuffer();
        boolean inSpan = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '$') {
                if (!inSpan && i + 1 < s.length() && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9') {
                    inSpan = true;
                    i++;
                } else if (inSpan) {
                    inSpan = false;
                } else {
                    sb.append(c);
                }
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Width of a line; markup true leaves the "$n" and "$" marks out.
     */
    int measureText(String s, boolean markup) {
        return font.stringWidth(markup ? stripMarkup(s) : s);
    }

    /**
     * Fills out[i] with the width of line i and returns the widest.
     */
    int measureLines(String[] lines, int[] out, boolean markup) {
        int max = 0;
        for (int i = 0; i < lines.length; i++) {
            int w = measureText(lines[i], markup);
            if (out != null && i < out.length) out[i] = w;
            if (w > max) max = w;
        }
        return max;
    }

    /**
     * Draws a line with "$n...$" spans in their colour and the rest in color.
     */
    void drawColorText(Graphics g, String s, int x, int y, int anchor, int color) {
        // The treasure page leaves detailLines[0] null when the cursor moves onto an empty slot.
        if (s == null) return;
        g.setFont(font);
        if ((anchor & Graphics.HCENTER) != 0) x -= measureText(s, true) / 2;
        else if ((anchor & Graphics.RIGHT) != 0) x -= measureText(s, true);
        int v = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE | Graphics.VCENTER);
        if (v == 0 || v == Graphics.VCENTER) {
            if (v == Graphics.VCENTER) y -= font.getHeight() / 2;
            v = Graphics.TOP;
        }
        StringBuffer part = new StringBuffer();
        int current = color;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '$') {
                boolean open = current == color && i + 1 < s.length() && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
                if (open || current != color) {
                    x = drawPart(g, part, x, y, v, current);
                    if (open) {
                        int k = s.charAt(++i) - '0';
                        current = k < MARK_COLORS.length ? MARK_COLORS[k] : color;
                        if (current == color) current = color ^ 0xFFFFFF;
                    } else {
                        current = color;
                    }
                    continue;
                }
            }
            part.append(c);
        }
        drawPart(g, part, x, y, v, current);
    }

    private static int drawPart(Graphics g, StringBuffer part, int x, int y, int anchor, int color) {
        if (part.length() == 0) return x;
        String s = part.toString();
        g.setColor(color);
        g.drawString(s, x, y, Graphics.LEFT | anchor);
        part.setLength(0);
        return x + font.stringWidth(s);
    }

    /**
     * Text in fg with a one-pixel bg outline.
     */
    static void drawTextAt(Graphics g, int bg, int fg, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(bg);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(fg);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Outlined title; style above 1 adds the diagonal outline pixels.
     */
    void drawLabel(Graphics g, int x, int y, String s, int anchor, int style, int color, int outline) {
        if (style > 1) {
            g.setFont(font);
            g.setColor(outline);
            g.drawString(s, x - 1, y - 1, anchor);
            g.drawString(s, x + 1, y - 1, anchor);
            g.drawString(s, x - 1, y + 1, anchor);
            g.drawString(s, x + 1, y + 1, anchor);
        }
        drawTextAt(g, outline, color, s, x, y, anchor);
    }

    /**
     * A number (gold) starting at x, centred on y.
     */
    void drawPlainText(Graphics g, int x, int y, int value, int style, boolean outline) {
        String s = String.valueOf(value);
        int top = y - font.getHeight() / 2;
        if (outline) {
            drawTextAt(g, 0xFFFFFF, 0, s, x, top, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setFont(font);
            g.setColor(0);
            g.drawString(s, x, top, Graphics.LEFT | Graphics.TOP);
        }
    }

    // ---- Dialog, prompts, menus ----

    Object boxIcons;
    boolean playerSpeaking;
    /** Prompt answer: 0 unanswered, 1 yes, 2 no. MapView resets it. */
    int selection;
    String[] helpLines;
    int helpWidth;
    boolean helpOpen;
    boolean boxVisible;
    int rowStep;
    int scrollIndex;
    static byte storeMenuState = 11;

    private String[] dialogLines;
    private short[] dialogPortrait;
    private int dialogStyle;
    private int dialogPage;
    private String[] promptLines;
    private int promptChoice;
    private String[] messageLines;
    private boolean screenArmed;
    private byte uiState;

    private static final int DIALOG_ROWS = 3;
    private static final String[] NOTICE_TEXTS = {"", "等级不足，暂时无法购买！", "您已经购买过了！"};
    private static final String[] KEY_NAMES = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#",
            "确定", "上", "下", "左", "右", "", "", "左软", "右软", "确定", "上", "下", "左", "右"};

    /**
     * Opens the dialog box with one script line; it stays until fire (or the skip key).
     */
    void showDialog(String line, short[] portrait, int style) {
        dialogLines = wrapMarkup(line, '|', screenWidth - (portrait != null ? 68 : 20));
        dialogPortrait = portrait;
        dialogStyle = style;
        dialogPage = 0;
    }

    /**
     * Opens the yes/no box; the answer goes into selection (1 yes, 2 no).
     */
    void showPrompt(String text, int style) {
        promptLines = wrapMarkup(text, '|', screenWidth - 30);
        promptChoice = 0;
        selection = 0;
    }

    /**
     * Opens the message box; any key closes it.
     */
    void showMessage(String text, Object icon, int style, int time) {
        messageLines = wrapMarkup(text, '|', screenWidth - 30);
    }

    /**
     * Item description for the detail box: name, stats of the item at that level, price.
     */
    void showItemInfo(int id, int level, int width) {
        MapView.detailLines = itemLines(id, level, 0, null, 0, width);
    }

    /**
     * Same for a row of equipTable (bag false: [0] id, [1] level, [3] talent, [6..9] bonuses) or
     * itemTable (bag true: [0] id, [1] count, [2] level, [4] talent, [7..10] bonuses).
     */
    void showSlotInfo(short[][] table, int row, int width, boolean bag) {
        short[] r = table[row];
        if (bag) {
            MapView.detailLines = itemLines(r[0], r[2], r[1], r, 7, width);
        } else {
            MapView.detailLines = itemLines(r[0], r[1], 0, r, 6, width);
        }
    }

    private String[] itemLines(int id, int level, int count, short[] row, int bonusAt, int width) {
        if (id <= 0) return wrapMarkup("空", '|', width);
        GameData p = view.player;
        int type = p.itemAttr(id, 1, null);
        StringBuffer sb = new StringBuffer();
        sb.append("$1").append(p.itemName(id, level)).append('$');
        if (count > 1) sb.append(" x").append(count);
        // Fields 5-8 add to stats 13, 12, 2 and 3 as in GameData.getValue (medicine: HP and MP
        // restored).
        String[] statNames = type == 9 || type == 10 ? new String[] {"生命", "法力", "", ""}
                : new String[] {"身法", "灵识", "攻击", "防御"};
        boolean first = true;
        for (int i = 0; i < 4; i++) {
            int v = p.itemAttr(id, 5 + i, null);
            // Equipment grows with its level as in computeStats: base * (100 + growth) / 100.
            if (type < 9 && level >= 0 && level < p.growth.length) v = v * (100 + p.growth[level]) / 100;
            if (row != null) v += row[bonusAt + i];
            if (v != 0) {
                sb.append(first ? '|' : ' ').append(statNames[i]).append(v > 0 ? "+" : "").append(v);
                first = false;
            }
        }
        sb.append('|').append("价格:").append(p.itemAttr(id, 9, null)).append("金");
        return wrapMarkup(sb.toString(), '|', width);
    }

    /**
     * Switches the pause-menu page: menuPage = m, cursor -1 on the tab bar else 0.
     */
    void enterMode(int m) {
        view.menuPage = m;
        view.cursor = m == 0 ? -1 : 0;
        if (m == 7) {
            // A yes left by a script's question is no answer to the quit question.
            selection = 0;
        } else if (m == 2) {
            // The bag grid starts from its top row.
            view.scrolledRows = 0;
            rowStep = 0;
        } else if (m == 1 || m == 3) {
            // The attributes and skills pages draw detailLines[0] from the start: attribute 0 or
            // skill 0, as a cursor move builds it.
            MapView.detailLines = new String[1];
            MapView.detailLines[0] = m == 1 ? splitLines(texts[22])[0] : new StringBuffer()
                    .append(GameData.skillTexts[0][0])
                    .append("  \u7b49\u7ea7: ")
                    .append(GameData.skills[0][2])
                    .append(" ")
                    .append(GameData.skillTexts[0][1])
                    .append("\u5347\u7ea7\u6240\u9700\u4ef7\u683c")
                    .append(GameData.upgradeCost(GameData.skills[0][2] + 1))
                    .append("\u91d1").toString();
            view.textWidth = font.stringWidth(MapView.detailLines[0]);
            view.scrollTextX = view.layout[34];
        }
    }

    /**
     * Moves an index by the key: mask 1 left -, 2 right +, 4 up -, 8 down +; 16 wraps, else
     * clamps to 0..n-1. Other keys leave it as it is.
     */
    int getNextIndex(int cur, int n, int key, int mask) {
        int next;
        if ((key == -3 || key == 52) && (mask & 1) != 0) next = cur - 1;
        else if ((key == -4 || key == 54) && (mask & 2) != 0) next = cur + 1;
        else if ((key == -1 || key == 50) && (mask & 4) != 0) next = cur - 1;
        else if ((key == -2 || key == 56) && (mask & 8) != 0) next = cur + 1;
        else return cur;
        if (next < 0) next = (mask & 16) != 0 ? n - 1 : 0;
        if (next >= n) next = (mask & 16) != 0 ? 0 : n - 1;
        return next;
    }

    /**
     * Same key mask as getNextIndex, moving by step and wrapping modulo mod.
     */
    static int wrapIndex(int cur, int n, int key, int mask, int step, int mod) {
        int next;
        if ((key == -3 || key == 52) && (mask & 1) != 0) next = cur - step;
        else if ((key == -4 || key == 54) && (mask & 2) != 0) next = cur + step;
        else if ((key == -1 || key == 50) && (mask & 4) != 0) next = cur - step;
        else if ((key == -2 || key == 56) && (mask & 8) != 0) next = cur + step;
        else return cur;
        if (mod <= 0) return cur;
        next %= mod;
        if (next < 0) next += mod;
        return next;
    }

    /**
     * Builds the state-100 list from "id:label|...": entry 0 always, the others while their
     * purchaseFlags bit is clear.
     */
    void setShopOptions(String options) {
        Vector names = new Vector();
        Vector ids = new Vector();
        int start = 0;
        while (start <= options.length()) {
            int end = options.indexOf('|', start);
            if (end < 0) end = options.length();
            String entry = options.substring(start, end);
            int colon = entry.indexOf(':');
            int id = Integer.parseInt(entry.substring(0, colon));
            if (names.size() == 0 || (purchaseFlags >> id & 1) == 0) {
                names.addElement(entry.substring(colon + 1));
                ids.addElement(new Integer(id));
            }
            start = end + 1;
        }
        view.itemNames = new String[names.size()];
        names.copyInto(view.itemNames);
        view.itemIds = new int[ids.size()];
        for (int i = 0; i < view.itemIds.length; i++) {
            view.itemIds[i] = ((Integer) ids.elementAt(i)).intValue();
        }
    }

    /**
     * Canvas UI mode: storeMenuState for the store menus; 100 ends the game and returns to the title
     * at the start of the next tick.
     */
    void setState(byte state) {
        uiState = state;
    }

    /**
     * Runs the canvas's own screens for this tick. True = a modal screen is open (or the game
     * just ended) and the view must not run.
     */
    boolean tickScreens(int key) {
        if (uiState == 100) {
            uiState = 0;
            closeScreens();
            toTitle();
            return true;
        }
        if (dialogLines == null && promptLines == null && messageLines == null && !helpOpen) {
            screenArmed = false;
            return false;
        }
        // The key that opened a screen is dropped: the screen acts only on a fresh press.
        if (!screenArmed) {
            screenArmed = true;
            resetInput();
            return true;
        }
        if (key == 0) return true;
        if (dialogLines != null) {
            if (key == -7 || key == -8) {
                // Skipping walks the view back to the player, so it needs a loaded map.
                if (dialogStyle != 1 && view.flags != null) view.skipDialog = true;
                dialogLines = null;
                resetInput();
            } else if (key == -5 || key == 53) {
                if ((dialogPage + 1) * DIALOG_ROWS < dialogLines.length) dialogPage++;
                else dialogLines = null;
                resetInput();
            }
        } else if (promptLines != null) {
            promptChoice = getNextIndex(promptChoice, 2, key, 31);
            if (key == -5 || key == 53 || key == -6 || key == -7) {
                if (key == -6) promptChoice = 0;
                if (key == -7) promptChoice = 1;
                selection = promptChoice + 1;
                promptLines = null;
                resetInput();
            }
        } else if (messageLines != null) {
            messageLines = null;
            resetInput();
        } else {
            int rows = helpRows();
            if (key == -1 || key == 50) {
                if (view.dropTable[0] > 0) view.dropTable[0]--;
            } else if (key == -2 || key == 56) {
                if (view.dropTable[0] + rows < helpLines.length) view.dropTable[0]++;
            } else if (key == -7 || key == -8 || key == -5 || key == 53) {
                helpOpen = false;
                helpLines = null;
                resetInput();
            }
        }
        return true;
    }

    private void closeScreens() {
        dialogLines = null;
        promptLines = null;
        messageLines = null;
        helpOpen = false;
        helpLines = null;
        screenArmed = false;
    }

    private int helpRows() {
        return (screenHeight - 40) / lineHeight;
    }

    /**
     * Paints the canvas screens over the game: store menu (11), treasure list (100), notice
     * (101), the tutorial key hint, then the dialog, prompt, message box or help overlay.
     * Toasts are painted by Overlay.draw inside paintMap.
     */
    void paintScreens(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        int state = view.getStateValue(0, 0, false);
        if (state == 11) {
            paintList(g, "商城", menuLabels, view.enemyHp[0]);
        } else if (state == 100) {
            paintList(g, "法宝", view.itemNames, view.enemyMaxHp[0]);
        } else if (state == 101) {
            int n = MapView.purchaseState >= 0 && MapView.purchaseState < NOTICE_TEXTS.length ? MapView.purchaseState : 0;
            String[] lines = wrapMarkup(NOTICE_TEXTS[n] + "|按确定键返回", '|', screenWidth - 30);
            paintBox(g, lines, (screenHeight - lines.length * lineHeight) / 2, -1, 0);
        }
        if (MapView.pendingAction != 0) {
            paintKeyHint(g);
        }
        // Local copies: the tick thread may close a screen while a paint is running.
        String[] dialog = dialogLines;
        String[] prompt = promptLines;
        String[] message = messageLines;
        String[] help = helpLines;
        if (dialog != null) {
            paintDialog(g, dialog);
        } else if (prompt != null) {
            int top = (screenHeight - (prompt.length + 1) * lineHeight) / 2;
            paintBox(g, prompt, top, promptChoice, 1);
        } else if (message != null) {
            paintBox(g, message, (screenHeight - message.length * lineHeight) / 2, -1, 0);
        } else if (helpOpen && help != null) {
            paintHelp(g, help);
        }
    }

    private void paintList(Graphics g, String title, String[] items, int cursor) {
        if (items == null) return;
        int w = measureLines(items, null, false);
        if (font.stringWidth(title) > w) w = font.stringWidth(title);
        w += 40;
        int h = (items.length + 1) * lineHeight + 20;
        int x = (screenWidth - w) / 2;
        int y = (screenHeight - h) / 2;
        g.setColor(0x201810);
        g.fillRect(x, y, w, h);
        g.setColor(0xF4E8CC);
        g.drawRect(x, y, w - 1, h - 1);
        drawTextAt(g, 0, 0xFFC000, title, screenWidth / 2, y + 6, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < items.length; i++) {
            int ty = y + 12 + (i + 1) * lineHeight;
            if (i == cursor) {
                g.setColor(0x84055);
                g.fillRect(x + 4, ty - 1, w - 8, lineHeight);
            }
            g.setColor(i == cursor ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(items[i], screenWidth / 2, ty, Graphics.HCENTER | Graphics.TOP);
        }
        g.setColor(0xFFFFFF);
        g.drawString("确定", 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("返回", screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * A centred box with text lines; choices 1 adds the yes/no row with choice highlighted.
     */
    private void paintBox(Graphics g, String[] lines, int top, int choice, int choices) {
        int rows = lines.length + choices;
        int w = measureLines(lines, null, true) + 20;
        if (w < 100) w = 100;
        int h = rows * lineHeight + 12;
        int x = (screenWidth - w) / 2;
        int y = top - 6;
        g.setColor(0xF4E8CC);
        g.fillRect(x, y, w, h);
        g.setColor(0x5A3A1A);
        g.drawRect(x, y, w - 1, h - 1);
        for (int i = 0; i < lines.length; i++) {
            drawColorText(g, lines[i], screenWidth / 2, top + i * lineHeight, Graphics.HCENTER | Graphics.TOP, 0);
        }
        if (choices > 0) {
            int ty = top + lines.length * lineHeight;
            String[] labels = {"是", "否"};
            for (int i = 0; i < labels.length; i++) {
                int cx = x + w * (1 + 2 * i) / 4;
                if (i == choice) {
                    g.setColor(0x84055);
                    g.fillRect(cx - 16, ty - 1, 32, lineHeight);
                }
                g.setColor(i == choice ? 0xFF0000 : 0);
                g.drawString(labels[i], cx, ty, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    private void paintDialog(Graphics g, String[] lines) {
        int h = DIALOG_ROWS * lineHeight + 12;
        int y = screenHeight - h - 2;
        g.setColor(0xF4E8CC);
        g.fillRect(2, y, screenWidth - 4, h);
        g.setColor(0x5A3A1A);
        g.drawRect(2, y, screenWidth - 5, h - 1);
        int textX = 10;
        if (dialogPortrait != null) {
            int px = playerSpeaking ? 30 : screenWidth - 30;
            // The portrait is the speaker pack's group list: its group 0 is drawn at the centre
            // of a 48 px column, on the box's top edge, clipped at the box's bottom.
            drawSpriteFrame(g, dialogPortrait, px, y, 0, -1, new short[] {0, 0, screenWidth, (short) (y + h)});
            g.setClip(0, 0, screenWidth, screenHeight);
            if (playerSpeaking) textX = 58;
        }
        for (int i = 0; i < DIALOG_ROWS; i++) {
            int k = dialogPage * DIALOG_ROWS + i;
            if (k >= lines.length) break;
            drawColorText(g, lines[k], textX, y + 6 + i * lineHeight, 0, 0);
        }
        if ((frameCount & 4) != 0) {
            g.setColor(0x5A3A1A);
            g.fillTriangle(screenWidth - 14, y + h - 10, screenWidth - 6, y + h - 10, screenWidth - 10, y + h - 5);
        }
    }

    private void paintHelp(Graphics g, String[] lines) {
        int rows = helpRows();
        int w = helpWidth + 16;
        if (w > screenWidth) w = screenWidth;
        int x = (screenWidth - w) / 2;
        int h = rows * lineHeight + 12;
        int y = (screenHeight - h) / 2;
        g.setColor(0xF4E8CC);
        g.fillRect(x, y, w, h);
        g.setColor(0x5A3A1A);
        g.drawRect(x, y, w - 1, h - 1);
        g.setClip(x, y + 2, w, h - 4);
        for (int i = 0; i < rows; i++) {
            int k = view.dropTable[0] + i;
            if (k < 0 || k >= lines.length) continue;
            g.setColor(0);
            g.drawString(lines[k], x + 8, y + 6 + i * lineHeight, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void paintKeyHint(Graphics g) {
        int bit = 0;
        while (bit < KEY_NAMES.length && (MapView.pendingAction >> bit & 1) == 0) bit++;
        if (bit >= KEY_NAMES.length) return;
        String s = "请按【" + KEY_NAMES[bit] + "】键  右软键跳过";
        int w = font.stringWidth(s) + 12;
        int x = (screenWidth - w) / 2;
        g.setColor(0x000000);
        g.fillRect(x, 4, w, lineHeight + 4);
        g.setColor((frameCount & 8) != 0 ? 0xFFFF00 : 0xFFFFFF);
        g.drawString(s, screenWidth / 2, 6, Graphics.HCENTER | Graphics.TOP);
    }

    // ---- Input and keys ----

    long lastKeyTime;
    int keyTapCount;
    boolean doubleTap;
    int lastKey;

    private final Object keyLock = new Object();
    private int heldKey;
    private boolean keyDown;
    /** A press that came after the last pollKey: resetInput, which drops the handed key, keeps it. */
    private boolean freshPress;

    /**
     * Remembers the key as held; public so MapView can press a key for the player.
     */
    public void keyPressed(int keyCode) {
        synchronized (keyLock) {
            heldKey = keyCode;
            keyDown = true;
            freshPress = true;
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (keyLock) {
            if (keyCode == heldKey) keyDown = false;
        }
    }

    /**
     * The key for this tick, 0 = none. A press is handed at least once, a held key every tick
     * until it is released or resetInput drops it.
     */
    int pollKey() {
        synchronized (keyLock) {
            int k = heldKey;
            if (!keyDown) heldKey = 0;
            freshPress = false;
            return k;
        }
    }

    void resetInput() {
        synchronized (keyLock) {
            if (!freshPress) {
                heldKey = 0;
                keyDown = false;
            }
        }
    }

    /**
     * Key bindings: 0-9 digits, 10 '*', 11 '#', 12 fire, 13-16 up/down/left/right, 19 left soft
     * (-6, -9), 20 right soft (-7, -8).
     */
    static boolean isKeyMatch(int action, int key) {
        if (action >= 0 && action <= 9) return key == 48 + action;
        switch (action) {
            case 10:
                return key == 42;
            case 11:
                return key == 35;
            case 12:
                return key == -5;
            case 13:
                return key == -1;
            case 14:
                return key == -2;
            case 15:
                return key == -3;
            case 16:
                return key == -4;
            case 19:
                return key == -6 || key == -9;
            case 20:
                return key == -7 || key == -8;
            default:
                return false;
        }
    }

    static int keyCodeFor(int action) {
        if (action >= 0 && action <= 9) return 48 + action;
        switch (action) {
            case 10:
                return 42;
            case 11:
                return 35;
            case 12:
                return -5;
            case 13:
                return -1;
            case 14:
                return -2;
            case 15:
                return -3;
            case 16:
                return -4;
            case 19:
                return -6;
            case 20:
                return -7;
            default:
                return 0;
        }
    }

    // ---- Record stores ----

    boolean debugMode;
    boolean recordsSaved;
    Object playerRecord;
    Object inventoryRecord;
    ByteArrayOutputStream progressRecord = new ByteArrayOutputStream();
    Object bossRecord;
    Object settingsRecord;
    int difficultyLevel;
    int themeIndex;
    int extraFlags;
    int highScore;
    int lastScore;
    int metaFlags;
    int primarySlot;
    int[] slotValues = new int[2];
    int mapIndex;
    int maxLevel;
    int slotState;
    int screenState;
    int bossState;

    private DataOutputStream progressOut = new DataOutputStream(progressRecord);
    private RecordStore canvasStore;

    /**
     * Resets the canvas side before a load or the quit save: screens closed, input dropped, the
     * checkpoint latch cleared, and fresh records built from the canvas-side values.
     */
    void resetGameState(MapView v) {
        closeScreens();
        resetInput();
        selection = 0;
        recordsSaved = false;
        MessageBar.clear();
        difficultyLevel = v.withheldAction;
        mapIndex = v.getStateValue(2, 0, false);
        screenState = v.getStateValue(0, 0, false);
        themeIndex = volume;
        extraFlags = popupFlags;
        metaFlags = purchaseFlags;
        primarySlot = MapView.activeSlot;
        bossState = MapView.tutorialTurn ? 1 : 0;
        slotValues[0] = AutoSettings.levels[0];
        slotValues[1] = AutoSettings.levels[1];
        progressRecord = new ByteArrayOutputStream();
        progressOut = new DataOutputStream(progressRecord);
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            out.writeInt(popupFlags);
            out.writeInt(purchaseFlags);
            playerRecord = b.toByteArray();
            b = new ByteArrayOutputStream();
            out = new DataOutputStream(b);
            out.writeInt(bossState);
            bossRecord = b.toByteArray();
            b = new ByteArrayOutputStream();
            out = new DataOutputStream(b);
            out.writeInt(volume);
            writeArray(out, AutoSettings.levels, 1);
            settingsRecord = b.toByteArray();
            b = new ByteArrayOutputStream();
            out = new DataOutputStream(b);
            short[][] items = GameData.itemTable;
            out.writeInt(items == null ? 0 : items.length);
            for (int i = 0; items != null && i < items.length; i++) {
                writeArray(out, items[i], 2);
            }
            inventoryRecord = b.toByteArray();
        } catch (IOException e) {
        }
    }

    /**
     * Appends one value to the progress record.
     */
    void writeValue(int value) {
        try {
            progressOut.writeInt(value);
        } catch (IOException e) {
        }
    }

    /**
     * Writes a record (byte[] or ByteArrayOutputStream) as record id + 1 of the canvas store;
     * last closes the store after it.
     */
    void saveRecord(int id, Object rec, boolean last) {
        byte[] data;
        if (rec instanceof ByteArrayOutputStream) data = ((ByteArrayOutputStream) rec).toByteArray();
        else if (rec instanceof byte[]) data = (byte[]) rec;
        else data = new byte[0];
        try {
            if (canvasStore == null) canvasStore = RecordStore.openRecordStore("hycanvas", true);
            while (canvasStore.getNextRecordID() <= id + 1) {
                canvasStore.addRecord(new byte[0], 0, 0);
            }
            canvasStore.setRecord(id + 1, data, 0, data.length);
        } catch (Exception e) {
        }
        if (last && canvasStore != null) {
            try {
                canvasStore.closeRecordStore();
            } catch (Exception e) {
            }
            canvasStore = null;
        }
    }

    /** Reads back the settings record (volume, auto HP/MP levels) that the quit save wrote. */
    void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("hycanvas", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            volume = in.readInt();
            int[] levels = (int[]) readArray(in, 0, 1);
            System.arraycopy(levels, 0, AutoSettings.levels, 0, levels.length);
        } catch (Exception e) {
        }
    }

    /**
     * Length, then the elements: type 1 int[], 2 short[], 3 byte[], 4 boolean[].
     */
    static void writeArray(DataOutputStream out, Object array, int type) throws IOException {
        switch (type) {
            case 1: {
                int[] a = (int[]) array;
                out.writeInt(a.length);
                for (int i = 0; i < a.length; i++) out.writeInt(a[i]);
                break;
            }
            case 2: {
                short[] a = (short[]) array;
                out.writeInt(a.length);
                for (int i = 0; i < a.length; i++) out.writeShort(a[i]);
                break;
            }
            case 3: {
                byte[] a = (byte[]) array;
                out.writeInt(a.length);
                out.write(a, 0, a.length);
                break;
            }
            case 4: {
                boolean[] a = (boolean[]) array;
                out.writeInt(a.length);
                for (int i = 0; i < a.length; i++) out.writeBoolean(a[i]);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Inverse of writeArray; the length comes from the stream (the int argument is unused).
     */
    static Object readArray(DataInputStream in, int unused, int type) throws IOException {
        int n = in.readInt();
        switch (type) {
            case 1: {
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return a;
            }
            case 2: {
                short[] a = new short[n];
                for (int i = 0; i < n; i++) a[i] = in.readShort();
                return a;
            }
            case 3: {
                byte[] a = new byte[n];
                in.readFully(a);
                return a;
            }
            case 4: {
                boolean[] a = new boolean[n];
                for (int i = 0; i < n; i++) a[i] = in.readBoolean();
                return a;
            }
            default:
                return null;
        }
    }

    // ---- Sound ----

    static byte soundId = -1;
    static int volume = 3;
    private static Player soundPlayer;
    private static byte[] silentWav;

    static void stopSound() {
        if (soundPlayer != null) {
            try {
                soundPlayer.close();
            } catch (Throwable e) {
            }
            soundPlayer = null;
        }
    }

    /**
     * Plays soundId; there is no music data, so a short silent WAV stands in for every id.
     */
    void playSound() {
        stopSound();
        if (soundId < 0) return;
        try {
            if (silentWav == null) silentWav = makeSilentWav(800);
            soundPlayer = Manager.createPlayer(new ByteArrayInputStream(silentWav), "audio/x-wav");
            soundPlayer.realize();
            soundPlayer.setLoopCount(-1);
            applyVolume();
            soundPlayer.start();
        } catch (Throwable e) {
            stopSound();
        }
    }

    void applyVolume() {
        if (soundPlayer == null) return;
        try {
            VolumeControl control = (VolumeControl) soundPlayer.getControl("VolumeControl");
            if (control != null) control.setLevel(volume * 20);
        } catch (Throwable e) {
        }
    }

    /**
     * 8 kHz 8-bit mono PCM of the given number of silent samples.
     */
    private static byte[] makeSilentWav(int samples) {
        byte[] b = new byte[44 + samples];
        int[] header = {0x52, 0x49, 0x46, 0x46, 0, 0, 0, 0, 0x57, 0x41, 0x56, 0x45,
                0x66, 0x6D, 0x74, 0x20, 16, 0, 0, 0, 1, 0, 1, 0, 0x40, 0x1F, 0, 0, 0x40, 0x1F, 0, 0, 1, 0, 8, 0,
                0x64, 0x61, 0x74, 0x61, 0, 0, 0, 0};
        for (int i = 0; i < header.length; i++) b[i] = (byte) header[i];
        int riff = 36 + samples;
        for (int i = 0; i < 4; i++) {
            b[4 + i] = (byte) (riff >> (8 * i));
            b[40 + i] = (byte) (samples >> (8 * i));
        }
        for (int i = 44; i < b.length; i++) b[i] = (byte) 0x80;
        return b;
    }

    // ---- Game state, progress, purchase flags ----

    boolean busy;
    int progress = -1;
    boolean running;
    boolean bonusMode;
    static boolean menuReady;
    static int popupFlags;
    static int purchaseFlags;

    /**
     * Quit-save progress 2..80, -1 when done (the HUD stays hidden while it is 2..90).
     */
    void setProgress(int value) {
        progress = value;
    }

}
