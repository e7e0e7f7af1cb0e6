package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The player: walks the map, talks, and carries the stats, the bag, the equipment, the skills,
 * the treasures and the quest log. The item and skill definitions are read once from
 * /data/items.txt and /data/skills.txt.
 * stats: 0 HP, 1 MP, 2, 3, 12, 13 combat values, 4 experience, 5-8 attributes, 9 free points,
 * 10 gold, 11 level, 17 intimacy, 19/20 max HP/MP, 21 levelOf(level).
 * A bag row (itemTable): [0] id (0 empty), [1] count, [2] level, [3] treasure exp paid,
 * [4] talent, [7..10] flat bonuses. An equipTable row is the bag row without the count:
 * [0] id, [1] level, [2] exp, [3] talent, [6..9] flat bonuses.
 */
public class GameData extends Entity {
    /** Ticks of one tile walk. */
    private static final int WALK_TICKS = 4;
    /** Seconds a timed item (equipTable rows 7, 8) is worn. */
    private static final int TIMED_SECONDS = 300;

    // ---- item and skill definitions ----
    /** [id] = {type, icon, quality, base5, base6, base7, base8, price}; null = no such item. */
    private static short[][] itemDefs;
    /** [id] = {name, description}. */
    private static String[][] itemTexts;

    // ---- bag, equipment, skills, treasures ----
    static short[][] itemTable = new short[25][11];
    static int itemTotal;
    static int bagCapacity = 25;
    static short[][] equipTable = new short[12][10];
    static short[][] skills = new short[14][8];
    static String[][] skillTexts = new String[14][2];
    static int[] hotkeys = {-1, -1, -1, -1, -1, -1};
    static int[] slotIds = new int[26];
    static short[][] primaryList = itemTable;
    static short[][] secondaryList = equipTable;

    static boolean walking;
    static int dataVersion = 1;
    static int textIndex;

    private static GameData current;

    // ---- the player's own state ----
    int[] stats = new int[22];
    int[] counters = new int[10];
    int[] growth = new int[40];
    boolean treasureActive;
    boolean rebuildFlag;
    int actionTarget = -1;
    boolean acting, hasMoved, hasActed;
    boolean skipTurn, skipCheck, needRedraw;

    /** Flags set by scripts (reward kind 10). */
    private int[] marks = new int[32];
    /** [task] = {type, step, arg, state 0 none, 1 open, 2 done}. */
    private int[][] tasks = new int[32][4];
    /** Ticks left of the current tile walk. */
    private int stepsLeft;
    private int targetCol, targetRow;
    /** pendingAction as seen by the last handleInput. */
    private int seenPending;

    GameData(MapView view) {
        super(view, 0, 0);
        current = this;
        if (itemDefs == null) {
            loadData();
        }
        for (int i = 0; i < growth.length; i++) {
            growth[i] = i * 10;
        }
        resetState();
    }

    // ===================================================================================
    // Data files
    // ===================================================================================

    private static void loadData() {
        itemDefs = new short[1][];
        itemTexts = new String[1][];
        String[] lines = lines("/data/items.txt");
        for (int i = 0; i < lines.length; i++) {
            String[] f = fields(lines[i]);
            if (f.length < 11) {
                continue;
            }
            int id = GameCanvas.toInt(f[0]);
            if (id >= itemDefs.length) {
                short[][] defs = new short[id + 1][];
                String[][] texts = new String[id + 1][];
                System.arraycopy(itemDefs, 0, defs, 0, itemDefs.length);
                System.arraycopy(itemTexts, 0, texts, 0, itemTexts.length);
                itemDefs = defs;
                itemTexts = texts;
            }
            short[] def = new short[8];
            for (int k = 0; k < 8; k++) {
                def[k] = (short) GameCanvas.toInt(f[k + 1]);
            }
            itemDefs[id] = def;
            itemTexts[id] = new String[] {f[9], f[10]};
        }
        lines = lines("/data/skills.txt");
        int s = 0;
        for (int i = 0; i < lines.length && s < skills.length; i++) {
            String[] f = fields(lines[i]);
            if (f.length < 6) {
                continue;
            }
            skills[s][0] = (short) GameCanvas.toInt(f[0]);
            skills[s][1] = (short) GameCanvas.toInt(f[1]);
            skills[s][3] = (short) GameCanvas.toInt(f[2]);
            skills[s][4] = (short) GameCanvas.toInt(f[3]);
            skillTexts[s][0] = f[4];
            skillTexts[s][1] = f[5];
            s++;
        }
        for (; s < skills.length; s++) {
            skillTexts[s][0] = "";
            skillTexts[s][1] = "";
        }
    }

    /** Lines of a data file without comments and blank lines. */
    private static String[] lines(String path) {
        String text = GameCanvas.readText(path);
        if (text == null) {
            return new String[0];
        }
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        String[] all = GameCanvas.toLines(text);
        int n = 0;
        for (int i = 0; i < all.length; i++) {
            String line = all[i].trim();
            if (line.length() > 0 && line.charAt(0) != '#') {
                all[n++] = line;
            }
        }
        String[] out = new String[n];
        System.arraycopy(all, 0, out, 0, n);
        return out;
    }

    /** Fields of a line separated by '|'. */
    private static String[] fields(String line) {
        int n = 1;
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == '|') {
                n++;
            }
        }
        String[] out = new String[n];
        int start = 0;
        for (int k = 0; k < n; k++) {
            int end = line.indexOf('|', start);
            if (end < 0) {
                end = line.length();
            }
            out[k] = line.substring(start, end).trim();
            start = end + 1;
        }
        return out;
    }

    // ===================================================================================
    // New game, reset, per-tick
    // ===================================================================================

    /** Empties bag, equipment, skills, quests and flags and sets the level-1 stats. */
    void resetState() {
        int i;
        for (i = 0; i < itemTable.length; i++) {
            clearRow(itemTable[i]);
        }
        for (i = 0; i < equipTable.length; i++) {
            clearRow(equipTable[i]);
        }
        for (i = 0; i < skills.length; i++) {
            skills[i][2] = 0;
            skills[i][7] = 0;
        }
        for (i = 0; i < hotkeys.length; i++) {
            hotkeys[i] = -1;
        }
        for (i = 0; i < tasks.length; i++) {
            tasks[i][0] = tasks[i][1] = tasks[i][2] = tasks[i][3] = 0;
        }
        for (i = 0; i < marks.length; i++) {
            marks[i] = 0;
        }
        for (i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        for (i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        GameConstants.timers[0] = 0;
        GameConstants.timers[1] = 0;
        itemTotal = 0;
        bagCapacity = itemTable.length;
        slotIds = buildSkillList(15, 16, 17, 18);
        textIndex = 0;
        walking = false;
        stepsLeft = 0;
        treasureActive = false;
        rebuildFlag = false;
        actionTarget = -1;
        acting = hasMoved = hasActed = false;
        skipTurn = skipCheck = needRedraw = false;
        stats[0] = stats[19] = 100;
        stats[1] = stats[20] = 50;
        stats[2] = 10;
        stats[3] = 5;
        stats[12] = 5;
        stats[13] = 5;
        stats[5] = stats[6] = stats[7] = stats[8] = 5;
        stats[11] = 1;
        stats[17] = 50;
        stats[21] = levelOf(stats[11]);
    }

    /** New game after the packs are loaded: level 1, 1000 gold, 3 free points, a start bag. */
    void init() {
        resetState();
        stats[10] = 1000;
        stats[9] = 3;
        int[] start = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 65, 66, 67, 68};
        for (int i = 0; i < start.length; i++) {
            addItem(start[i], 0);
        }
        addCount(58, 5);
        slotIds = buildSkillList(15, 16, 17, 18);
    }

    /** After a map load or a script pose: stand, follow the player with the view. */
    void refresh() {
        walking = false;
        stepsLeft = 0;
        setState(attrs[8] & 3, 0);
        stats[21] = levelOf(stats[11]);
        view.centerView(vars[0], vars[1], false, true);
        view.dirtyFlags |= 7;
    }

    /** A script command is about to run: finish the tile being walked and stand. */
    void stopMoving() {
        if (walking && stepsLeft > 0) {
            setPosition(targetCol, targetRow, true);
            view.centerView(vars[0], vars[1], false, false);
            view.dirtyFlags |= 2;
        }
        walking = false;
        stepsLeft = 0;
        setState(attrs[8] & 3, 0);
    }

    /** A script or a map change is over: control goes back to the keys. */
    void onEventEnd() {
        acting = false;
        if (!walking) {
            stepsLeft = 0;
        }
        view.dirtyFlags |= 4;
    }

    /** Free-play tick after the keys: auto-use of the quick items, HUD redraw request. */
    void update() {
        if (needRedraw) {
            needRedraw = false;
            view.dirtyFlags |= 7;
        }
        if (AutoSettings.levels[0] > 0 && stats[0] * 100 < AutoSettings.levels[0] * getValue(19)) {
            quickUse(4);
        }
        if (AutoSettings.levels[1] > 0 && stats[1] * 100 < AutoSettings.levels[1] * getValue(20)) {
            quickUse(5);
        }
    }

    // ===================================================================================
    // Keys: walking and talking
    // ===================================================================================

    /**
     * One tick of player input. Arrows -1..-4 and 50/52/54/56 walk a tile in WALK_TICKS steps,
     * fire (-5/53) talks to the actor faced, the quick keys (actions 10, 11) use the items of
     * hotkeys[4], [5]. -1 handed in for a tutorial turn (outside script mode, while tutorialTurn is set
     * or right after a pending key bit was used) only marks the turn as moved and acted.
     * Returns true when a talk was queued, false to let the world update.
     */
    boolean handleInput(int key) {
        boolean turn = key == -1 && view.getStateValue(0, 0, false) != 13
                && (MapView.tutorialTurn || view.withheldAction != -1 && (seenPending & ~MapView.pendingAction) != 0);
        seenPending = MapView.pendingAction;
        hasMoved = false;
        hasActed = false;
        if (turn) {
            hasMoved = true;
            hasActed = true;
            return false;
        }
        // Runs the animation one tick.
        super.handleInput(0);
        int dir = facingOf(key);
        if (walking && stepsLeft > 0) {
            if (dir >= 0 && dir == (attrs[8] + 2 & 3)) {
                // Turning back in mid-tile walks back to the tile left.
                targetCol -= MapView.DIRECTIONS[attrs[8] & 3][0];
                targetRow -= MapView.DIRECTIONS[attrs[8] & 3][1];
                stepsLeft = WALK_TICKS - stepsLeft;
                setState(dir, 1);
            }
            step();
            return false;
        }
        walking = false;
        stepsLeft = 0;
        if (dir >= 0) {
            setState(dir, 1);
            short[] cell = view.pixelToTile(vars[0], vars[1], null, true);
            targetCol = cell[0] + MapView.DIRECTIONS[dir][0];
            targetRow = cell[1] + MapView.DIRECTIONS[dir][1];
            walking = true;
            stepsLeft = WALK_TICKS;
            if (!step()) {
                walking = false;
                stepsLeft = 0;
                setState(dir, 0);
            }
            return false;
        }
        if (attrs[8] < 4 && vars[5] >= 4) {
            setState(attrs[8], 0);
        }
        if (key == -5 || key == 53) {
            if (talk()) {
                hasActed = true;
                return true;
            }
        } else if (key != 0 && GameCanvas.isKeyMatch(10, key)) {
            quickUse(4);
            view.canvas.resetInput();
        } else if (key != 0 && GameCanvas.isKeyMatch(11, key)) {
            quickUse(5);
            view.canvas.resetInput();
        }
        return false;
    }

    private static int facingOf(int key) {
        switch (key) {
            case -1:
            case 50:
                return 2;
            case -2:
            case 56:
                return 0;
            case -3:
            case 52:
                return 3;
            case -4:
            case 54:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * One walk step along the facing. The probe (findHitTarget) returns null for a free spot,
     * the player for a wall and an actor when one is hit; only a free spot is entered.
     */
    private boolean step() {
        int dir = attrs[8] & 3;
        int dc = MapView.DIRECTIONS[dir][0];
        int dr = MapView.DIRECTIONS[dir][1];
        byte[] f = view.flags;
        int dx = (f[6] * dc + f[9] * dr) / WALK_TICKS;
        int dy = (f[8] * dr - f[7] * dc) / WALK_TICKS;
        int x = vars[0] + dx;
        int y = vars[1] + dy;
        if (view.findHitTarget(x, y, 0, 0, this, false) != null) {
            return false;
        }
        int col = attrs[0];
        int row = attrs[1];
        if (--stepsLeft <= 0) {
            // The last step lands exactly on the tile centre.
            stepsLeft = 0;
            walking = false;
            setPosition(targetCol, targetRow, true);
        } else {
            setPosition(x, y, false);
        }
        if (col != attrs[0] || row != attrs[1]) {
            view.dirtyFlags |= 2;
        }
        hasMoved = true;
        view.centerView(vars[0], vars[1], false, false);
        return true;
    }

    /** Fire on the actor faced: queues its trigger-4 script as talking. */
    private boolean talk() {
        int dir = attrs[8] & 3;
        short[] pos = view.pixelToTile(vars[0], vars[1], null, false);
        int cx = pos[0] + MapView.DIRECTIONS[dir][0] * view.tileSize[0];
        int cy = pos[1] + MapView.DIRECTIONS[dir][1] * view.tileSize[1];
        short[] box = {(short) (cx - 4), (short) (cy - 4), (short) (cx + 4), (short) (cy + 4)};
        for (int i = 0; i < MapView.sprites.size(); i++) {
            Entity npc = (Entity) MapView.sprites.elementAt(i);
            if (npc != this && npc.sprite != null && npc.intersects(box) && npc.hasFlag(4)) {
                actionTarget = i;
                view.eventQueue.addElement(new Effect(npc.attrs[7], 4, view.getTileByte(-1, npc.attrs[7], 0, false), npc));
                view.getStateValue(0, 13, true);
                return true;
            }
        }
        return false;
    }

    // ===================================================================================
    // Menus
    // ===================================================================================

    /** Before a menu opens: the turn flags are cleared. */
    void prepareMenu() {
        acting = false;
        hasMoved = false;
        hasActed = false;
    }

    /** A menu covers the map: the player stands. */
    void pause() {
        stopMoving();
    }

    /** Back to the map from a menu: everything is drawn again. */
    void resume() {
        view.dirtyFlags |= 7;
    }

    // ===================================================================================
    // Stats
    // ===================================================================================

    /** Stat with equipment, treasures, timed items and skills added. */
    int getValue(int stat) {
        int value = stats[stat];
        int field = -1;
        int col = -1;
        switch (stat) {
            case 2:
                field = 7;
                col = 8;
                break;
            case 3:
                field = 8;
                col = 9;
                break;
            case 13:
                field = 5;
                col = 6;
                break;
            case 12:
                field = 6;
                col = 7;
                break;
            default:
                break;
        }
        if (field >= 0) {
            for (int r = 0; r < equipTable.length; r++) {
                if (equipTable[r][0] != 0) {
                    int level = equipTable[r][1];
                    if (level < 0 || level >= growth.length) {
                        level = 0;
                    }
                    value += itemAttr(equipTable[r][0], field, null) * (100 + growth[level]) / 100 + equipTable[r][col];
                }
            }
        }
        for (int s = 0; s < skills.length; s++) {
            if (skills[s][3] == stat && skills[s][4] != 0) {
                value += skills[s][2] * skills[s][4];
            }
        }
        return value;
    }

    /** Changes a stat; HP/MP stay within their maxima, gold not below 0, level 1..99. */
    void addStat(int delta, int stat) {
        if (stat == 11) {
            int level = stats[11] + delta;
            if (level > 99) {
                level = 99;
            }
            if (level < 1) {
                level = 1;
            }
            // Each level gained raises max HP/MP and gives 3 free points.
            for (int l = stats[11]; l < level; l++) {
                stats[19] += 20;
                stats[20] += 10;
                stats[9] += 3;
            }
            stats[11] = level;
            stats[21] = levelOf(level);
            return;
        }
        stats[stat] += delta;
        switch (stat) {
            case 0:
                clamp(0, getValue(19));
                break;
            case 1:
                clamp(1, getValue(20));
                break;
            case 10:
            case 9:
                if (stats[stat] < 0) {
                    stats[stat] = 0;
                }
                break;
            case 17:
                clamp(17, 100);
                break;
            default:
                break;
        }
    }

    private void clamp(int stat, int max) {
        if (stats[stat] > max) {
            stats[stat] = max;
        }
        if (stats[stat] < 0) {
            stats[stat] = 0;
        }
    }

    void setStat(int stat, int value) {
        stats[stat] = value;
    }

    /** Restores HP and MP by percent of their maxima. */
    void applyValue(int percent) {
        stats[0] += getValue(19) * percent / 100;
        stats[1] += getValue(20) * percent / 100;
        clamp(0, getValue(19));
        clamp(1, getValue(20));
    }

    /** Opens skill n at level 1. */
    void unlock(int n) {
        if (n >= 0 && n < skills.length && skills[n][2] == 0) {
            skills[n][2] = 1;
        }
    }

    void setFlag(int id, int value) {
        if (id >= 0 && id < marks.length) {
            marks[id] = value;
        }
    }

    void setFlag(int id, boolean value) {
        setFlag(id, value ? 1 : 0);
    }

    /** Rank of a level: one per ten levels. */
    static int levelOf(int level) {
        return level / 10;
    }

    /** Stat value given by a script table entry (reward kind 9). */
    static int tableValue(int n) {
        return n * 10;
    }

    static int getRank() {
        return levelOf(current.stats[11]);
    }

    static int getGold() {
        return current.stats[10];
    }

    // ===================================================================================
    // Quests
    // ===================================================================================

    /** Opens (or re-opens) a quest; it becomes the one the quest page shows. */
    void setTask(int id, int type, int step, int arg) {
        if (id < 0 || id >= tasks.length) {
            return;
        }
        tasks[id][0] = type;
        tasks[id][1] = step;
        tasks[id][2] = arg;
        tasks[id][3] = 1;
        textIndex = id;
    }

    void completeTask(int id, int type) {
        if (id >= 0 && id < tasks.length) {
            tasks[id][0] = type;
            tasks[id][3] = 2;
        }
    }

    /** Step and argument of a quest (-1 keeps them); done 1 closes it. */
    void updateTaskState(int id, int step, int arg, int done) {
        if (id < 0 || id >= tasks.length) {
            return;
        }
        if (step >= 0) {
            tasks[id][1] = step;
        }
        if (arg >= 0) {
            tasks[id][2] = arg;
        }
        tasks[id][3] = done == 1 ? 2 : 1;
        textIndex = id;
    }

    // ===================================================================================
    // Items
    // ===================================================================================

    /**
     * Item definition: field 0 name (into out[0]), 1 type, 2 icon frame + 1, 3 description (into
     * out[0]), 5-8 base stats, 9 price, 16 quality. 0 for id 0 or an unknown item.
     */
    int itemAttr(int id, int field, String[] out) {
        short[] def = id > 0 && id < itemDefs.length ? itemDefs[id] : null;
        if (def == null) {
            if (out != null && (field == 0 || field == 3)) {
                out[0] = "";
            }
            return 0;
        }
        switch (field) {
            case 0:
                if (out != null) {
                    out[0] = itemTexts[id][0];
                }
                return 0;
            case 1:
                return def[0];
            case 2:
                return def[1];
            case 3:
                if (out != null) {
                    out[0] = itemTexts[id][1];
                }
                return 0;
            case 5:
            case 6:
            case 7:
            case 8:
                return def[field - 2];
            case 9:
                return def[7];
            case 16:
                return def[2];
            default:
                return 0;
        }
    }

    int itemType(int id) {
        return itemAttr(id, 1, null);
    }

    /** Name with the enhancement level of equipment, e.g. "铁剑+2". */
    String itemName(int id, int level) {
        String[] name = {""};
        itemAttr(id, 0, name);
        int type = itemType(id);
        if (type > 0 && type < 9 && level > 0) {
            return name[0] + "+" + level;
        }
        return name[0];
    }

    /** Seven rolled values of a found item; [3..6] become its flat bonuses. */
    int[] getItemStats(byte quality) {
        int[] values = new int[7];
        for (int i = 3; i < 7; i++) {
            values[i] = view.randomInt(quality * 3 + 1);
        }
        return values;
    }

    /** An item id of type 1-10 and quality up to tier, or 0 (one time in four). */
    int randomItem(int tier) {
        if (view.randomInt(4) == 0) {
            return 0;
        }
        int n = 0;
        int id;
        for (id = 1; id < itemDefs.length; id++) {
            if (fits(id, tier)) {
                n++;
            }
        }
        if (n == 0) {
            return 0;
        }
        n = view.randomInt(n);
        for (id = 1; id < itemDefs.length; id++) {
            if (fits(id, tier) && n-- == 0) {
                return id;
            }
        }
        return 0;
    }

    private static boolean fits(int id, int tier) {
        short[] def = itemDefs[id];
        return def != null && def[0] >= 1 && def[0] <= 10 && def[2] <= tier;
    }

    private static boolean stacks(int type) {
        return type > 8 && type < 15;
    }

    /** Adds one item at the given level; false when the bag is full. */
    boolean addItem(int id, int level) {
        if (stacks(itemType(id))) {
            return addCount(id, 1);
        }
        int row = freeRow();
        if (row < 0 || itemType(id) == 0) {
            return false;
        }
        itemTable[row][0] = (short) id;
        itemTable[row][1] = 1;
        itemTable[row][2] = (short) level;
        recount();
        return true;
    }

    /** Adds n units of an item to its stack (a new row if it has none). */
    boolean addCount(int id, int n) {
        for (int i = 0; i < bagCapacity; i++) {
            if (itemTable[i][0] == id && stacks(itemType(id))) {
                itemTable[i][1] += n;
                return true;
            }
        }
        int row = freeRow();
        if (row < 0 || itemType(id) == 0) {
            return false;
        }
        itemTable[row][0] = (short) id;
        itemTable[row][1] = (short) n;
        recount();
        return true;
    }

    /**
     * Adds a whole row: id, then the values of columns 2..10 (level, exp, talent, ..., flat
     * bonuses); the count is 1, or one more on an existing stack. False when the bag is full.
     */
    boolean addRow(short id, short level, short exp, short talent, short v5, short v6, short v7, short v8, short v9, short v10) {
        if (stacks(itemType(id))) {
            return addCount(id, 1);
        }
        int row = freeRow();
        if (row < 0) {
            return false;
        }
        short[] r = itemTable[row];
        r[0] = id;
        r[1] = 1;
        r[2] = level;
        r[3] = exp;
        r[4] = talent;
        r[5] = v5;
        r[6] = v6;
        r[7] = v7;
        r[8] = v8;
        r[9] = v9;
        r[10] = v10;
        recount();
        return true;
    }

    private static int freeRow() {
        for (int i = 0; i < bagCapacity; i++) {
            if (itemTable[i][0] == 0) {
                return i;
            }
        }
        return -1;
    }

    /** itemTotal = rows up to the last one in use. */
    private static void recount() {
        itemTotal = 0;
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i][0] != 0) {
                itemTotal = i + 1;
            }
        }
    }

    private static void clearRow(short[] row) {
        for (int k = 0; k < row.length; k++) {
            row[k] = 0;
        }
    }

    static boolean isBagFull() {
        return freeRow() < 0;
    }

    /** Unequipping needs a free bag row. */
    static boolean isLocked() {
        return isBagFull();
    }

    static int countItem(int id) {
        int n = 0;
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i][0] == id) {
                n += itemTable[i][1];
            }
        }
        return n;
    }

    /** Takes one unit of a bag row; the last one empties the row. */
    static void removeItem(int row) {
        if (row < 0 || row >= itemTable.length || itemTable[row][0] == 0) {
            return;
        }
        if (itemTable[row][1] > 1) {
            itemTable[row][1]--;
        } else {
            clearRow(itemTable[row]);
            recount();
        }
    }

    /** Takes n units of an item from wherever it lies. */
    private static void takeItem(int id, int n) {
        for (int i = 0; i < itemTable.length && n > 0; i++) {
            while (n > 0 && itemTable[i][0] == id) {
                removeItem(i);
                n--;
            }
        }
    }

    /** The list holds the id (action 11 kind 1). */
    static boolean hasEntry(int id, short[][] list) {
        for (int i = 0; i < list.length; i++) {
            if (list[i][0] == id) {
                return true;
            }
        }
        return false;
    }

    /** Only one unit of the id is left in the list. */
    static boolean isLast(int id, short[][] list) {
        int n = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i][0] == id) {
                n += list == itemTable ? list[i][1] : 1;
            }
        }
        return n == 1;
    }

    /** Rows of the bag whose item type is one of the four: [0] = count, -1 after the last. */
    int[] buildSkillList(int a, int b, int c, int d) {
        int[] list = new int[itemTable.length + 1];
        int n = 0;
        for (int i = 0; i < itemTable.length; i++) {
            list[i + 1] = -1;
            int type = itemType(itemTable[i][0]);
            if (itemTable[i][0] != 0 && (type == a || type == b || type == c || type == d)) {
                list[++n] = i;
            }
        }
        list[0] = n;
        return list;
    }

    // ===================================================================================
    // Equipment, use, enhancement, treasures, skills
    // ===================================================================================

    /** Puts bag row into equipTable slot; what the slot held goes back into that row. */
    void equip(int slot, int row) {
        short[] bag = itemTable[row];
        if (bag[0] == 0 || slot < 0 || slot >= equipTable.length) {
            return;
        }
        short[] eq = equipTable[slot];
        short[] old = new short[eq.length];
        System.arraycopy(eq, 0, old, 0, eq.length);
        eq[0] = bag[0];
        for (int k = 2; k < bag.length; k++) {
            eq[k - 1] = bag[k];
        }
        clearRow(bag);
        if (old[0] != 0) {
            bag[0] = old[0];
            bag[1] = 1;
            for (int k = 2; k < bag.length; k++) {
                bag[k] = old[k - 1];
            }
        }
        recount();
        if (slot == 7 || slot == 8) {
            GameConstants.timers[slot - 7] = TIMED_SECONDS;
        }
    }

    /** Takes equipTable row back into the first free bag row (nothing if the bag is full). */
    void equipSlot(int slot) {
        short[] eq = equipTable[slot];
        int row = freeRow();
        if (eq[0] == 0 || row < 0) {
            return;
        }
        short[] bag = itemTable[row];
        bag[0] = eq[0];
        bag[1] = 1;
        for (int k = 2; k < bag.length; k++) {
            bag[k] = eq[k - 1];
        }
        clearRow(eq);
        recount();
    }

    /** Wears a timed item (type 8) of the bag row in slot 7 or 8. */
    void applySlot(int slot, int row) {
        if (itemTable[row][0] != 0 && itemType(itemTable[row][0]) == 8) {
            equip(slot, row);
        }
    }

    /** A timed item has run out: it is gone. */
    void expireEffect(int slot) {
        clearRow(equipTable[slot]);
    }

    /** Medicine: type 9 restores base5 HP, type 10 base6 MP; one unit is used. */
    void useItem(int row) {
        int id = itemTable[row][0];
        int type = itemType(id);
        if (type == 9) {
            addStat(itemAttr(id, 5, null), 0);
        } else if (type == 10) {
            addStat(itemAttr(id, 6, null), 1);
        } else {
            return;
        }
        removeItem(row);
        if (itemTable[row][0] == 0) {
            if (hotkeys[4] == row) {
                hotkeys[4] = -1;
            }
            if (hotkeys[5] == row) {
                hotkeys[5] = -1;
            }
        }
    }

    /** Uses the item bound to hotkeys[k] if it is still there. */
    private void quickUse(int k) {
        int row = hotkeys[k];
        if (row >= 0 && row < itemTable.length && itemType(itemTable[row][0]) == k + 5) {
            useItem(row);
            view.dirtyFlags |= 4;
        } else {
            hotkeys[k] = -1;
        }
    }

    /**
     * Pays the gold and stones (item 58) of priceTable[level / 4] for enhancing a bag row and,
     * when ok, raises its level.
     */
    void enhance(int row, boolean ok) {
        short[] item = itemTable[row];
        if (item[0] == 0 || item[2] >= 9) {
            return;
        }
        short[] price = view.priceTable[item[2] / 4];
        addStat(-price[1], 10);
        takeItem(58, price[0]);
        if (ok) {
            item[2]++;
        }
    }

    /** A treasure row goes up one step (grade * 10 + step, at most 39). */
    static void levelUp(int row) {
        if (itemTable[row][2] < 39) {
            itemTable[row][2]++;
        }
    }

    /** Gold needed for treasure or skill level n; always above 0. */
    static int upgradeCost(int level) {
        return 150 * (level < 1 ? 1 : level);
    }

    void levelUpSkill(int s) {
        if (skills[s][2] < 9) {
            skills[s][2]++;
        }
    }

    /** Binds skill to quick slot 0..3 (hotkeys[slot]); a skill sits in one slot only. */
    static void assignSlot(int slot, int skill) {
        for (int i = 0; i < 4; i++) {
            if (hotkeys[i] == skill) {
                hotkeys[i] = -1;
            }
        }
        hotkeys[slot] = skill;
    }

    // ===================================================================================
    // HUD
    // ===================================================================================

    /** HP and MP bars, level and gold in the top left corner (not over the pause menu's own). */
    void drawPlayer(Graphics g) {
        if (view.getStateValue(0, 0, false) == 14) {
            return;
        }
        int x = 4;
        int y = 4;
        int w = 72;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0x202020);
        g.fillRect(x - 2, y - 2, w + 4, 16 + font.getHeight());
        drawBar(g, x, y, w, stats[0], getValue(19), 0xE03030);
        drawBar(g, x, y + 7, w, stats[1], getValue(20), 0x3060E0);
        g.setColor(0xFFFFFF);
        g.drawString("Lv" + stats[11], x, y + 14, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFD040);
        g.drawString(stats[10] + "\u91d1", x + w, y + 14, Graphics.TOP | Graphics.RIGHT);
    }

    private static void drawBar(Graphics g, int x, int y, int w, int value, int max, int color) {
        g.setColor(0x505050);
        g.fillRect(x, y, w, 5);
        if (max > 0 && value > 0) {
            g.setColor(color);
            g.fillRect(x, y, (value > max ? max : value) * w / max, 5);
        }
    }

    /** Quick-use items and the time left on a timed item, at the bottom left. */
    void drawPlayerExtra(Graphics g) {
        if (view.getStateValue(0, 0, false) == 14) {
            return;
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        int y = GameCanvas.screenHeight - 2;
        for (int k = 5; k >= 4; k--) {
            int row = hotkeys[k];
            if (row >= 0 && row < itemTable.length && itemTable[row][0] != 0) {
                g.drawString(itemName(itemTable[row][0], 0) + "x" + itemTable[row][1], 4, y, Graphics.BOTTOM | Graphics.LEFT);
                y -= font.getHeight();
            }
        }
        for (int i = 0; i < 2; i++) {
            if (equipTable[7 + i][0] != 0) {
                g.drawString(itemName(equipTable[7 + i][0], 0) + " " + GameConstants.timers[i] + "s", 4, y, Graphics.BOTTOM | Graphics.LEFT);
                y -= font.getHeight();
            }
        }
    }

    // ===================================================================================
    // Saving
    // ===================================================================================

    /** Everything of the player (save store "hygame"); loadFull reads it back. */
    void saveFull(DataOutputStream out) throws IOException {
        writeState(out);
        writeInts(out, stats);
        writeInts(out, counters);
        writeInts(out, marks);
        out.writeShort(tasks.length);
        for (int i = 0; i < tasks.length; i++) {
            writeInts(out, tasks[i]);
        }
        writeTable(out, itemTable);
        writeTable(out, equipTable);
        writeTable(out, skills);
        writeInts(out, hotkeys);
        writeInts(out, slotIds);
        writeInts(out, GameConstants.timers);
        out.writeInt(bagCapacity);
        out.writeInt(textIndex);
        out.writeBoolean(treasureActive);
    }

    void loadFull(DataInputStream in) throws IOException {
        readState(in);
        stats = readInts(in);
        counters = readInts(in);
        marks = readInts(in);
        tasks = new int[in.readShort()][];
        for (int i = 0; i < tasks.length; i++) {
            tasks[i] = readInts(in);
        }
        readTable(in, itemTable);
        readTable(in, equipTable);
        readTable(in, skills);
        readInto(in, hotkeys);
        slotIds = readInts(in);
        readInto(in, GameConstants.timers);
        bagCapacity = in.readInt();
        textIndex = in.readInt();
        treasureActive = in.readBoolean();
        recount();
        walking = false;
        stepsLeft = 0;
    }

    /** The checkpoint (store "hygamestat"): where the player stands. */
    void saveSlot(DataOutputStream out) throws IOException {
        writeState(out);
    }

    void loadSlot(DataInputStream in) throws IOException {
        readState(in);
        walking = false;
        stepsLeft = 0;
    }

    private static void writeInts(DataOutputStream out, int[] a) throws IOException {
        out.writeShort(a.length);
        for (int i = 0; i < a.length; i++) {
            out.writeInt(a[i]);
        }
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        int[] a = new int[in.readShort()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readInt();
        }
        return a;
    }

    /** Reads a writeInts array into a, which keeps its length. */
    private static void readInto(DataInputStream in, int[] a) throws IOException {
        int[] read = readInts(in);
        for (int i = 0; i < a.length; i++) {
            a[i] = i < read.length ? read[i] : 0;
        }
    }

    private static void writeTable(DataOutputStream out, short[][] t) throws IOException {
        out.writeShort(t.length);
        out.writeShort(t[0].length);
        for (int i = 0; i < t.length; i++) {
            for (int k = 0; k < t[i].length; k++) {
                out.writeShort(t[i][k]);
            }
        }
    }

    /** Reads a writeTable table into t in place (the static lists keep pointing at it). */
    private static void readTable(DataInputStream in, short[][] t) throws IOException {
        int rows = in.readShort();
        int cols = in.readShort();
        for (int i = 0; i < rows; i++) {
            for (int k = 0; k < cols; k++) {
                short v = in.readShort();
                if (i < t.length && k < t[i].length) {
                    t[i][k] = v;
                }
            }
        }
    }
}
