package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import lib.display.DisplayCanvas;
import pay.sdk.Payment;

/**
 * Holds the scene state, level resources, cached layout positions and the bottom log.
 *
 * Scene for the tile map. The script, map, NPC and type tables are static and shared by all
 * instances; runTask executes event scripts against them.
 */
public final class MapView implements Scene, Screen, GameConstants, AutoSettings {
    protected GameCanvas canvas;     // 游戏主画布，持有资源和管理方法
    private boolean active2 = true;

    private String recordStoreName = "hygame";      // 游戏数据存储文件名
    private String statRecordName = "hygamestat";

    protected Vector entities;     // 游戏实体列表
    protected short[] mapData;     // 地图瓦片 ID 数组
    protected byte[] flags;    // 每个瓦片的状态标志（1字节）
    /** 瓦片尺寸：宽和高都是 16 像素，索引 0 和 1 */
    protected byte[] tileSize = {16, 16};
    protected int[] layerMasks;
    protected short[] values;
    protected static short[][] dataTable;
    protected String[][] labels;     // 文本标签数组，二维存储文本内容
    protected String[] labels2;   // 文本标签数组（另一组）
    protected static int[][] scripts;
    protected static int[][] mapCells;
    /**
     * Shared scratch and view state: 0–1 last conversion, 2–5 visible tile range, 6–7 scroll
     * offset, 8–9 map size in pixels, 10–11 map size in tiles, 12–13 focus point.
     */
    protected short[] coords;  // 坐标数据

    /**
     * 127 marks all seven low flag bits dirty; bit value 2 makes resetLayout rebuild the entity
     * list.
     */
    protected byte dirtyFlags = 127;   // 脏标记（控制是否需要重新绘制）
    /**
     * Viewport as left, top, right, bottom.
     */
    private short[] bounds;        // 屏幕边界（左上角和右下角）
    private short[] clipBounds;     // 裁剪区域边界
    private boolean finished = true;   // 流程是否完成（默认完成）
    private static byte[][] npcStates;
    static short[][] npcDialogs;
    private static byte[][] byteTable;
    private static boolean[] flagTable;
    protected static int[] counters = new int[5];   // 计数数组

    static byte purchaseState = 0;      // 用户当前选择或状态标志
    int focusIndex = -1; // 当前焦点或选中项

    public byte phase2 = 0;     // 二级状态指示
    public boolean paused = false;  // 是否暂停

    int tick = 0;    // 内部计时或节拍计数
    int pageIndex = 0;       // 页索引
    int timeout = 60;       // 等待超时倒计时
    public long elapsedTime = 0L; // 已过时间（游戏时间）
    protected GameData player;     // 玩家对象
    protected static Vector sprites;   // 精灵集合
    protected static Vector bullets;     // 子弹集合
    protected Vector activeEntities;   // 当前活动的实体
    long lastTick = 0L; // 上一次更新时间戳

    private Random random = new Random(); // 随机数生成器
    private boolean dirty = false;   // 重绘标志

    /**
     * 移动方向偏移表：依次为下、右、上、左
     *
     * Indexed by facing 0..3 as (dx, dy). The step-back in the map gate moves opposite to these,
     * and PathFinder receives this same table.
     */
    static byte[][] DIRECTIONS = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};

    public short[][] priceTable = {{2, 200, 50}, {5, 500, 20}, {10, 1000, 10}};

    private boolean letterboxIn = false;       // 黑边渐入（否则渐出）
    public static boolean active = false;   // 主要逻辑激活标志
    private int mapIndex = 0;

    /**
     * Starts as an empty array, not null, so length reads work before any events are loaded.
     */
    static short[][] blankTable = new short[0][];

    boolean canAct;      // 是否可以执行动作
    boolean skipDialog = false;       // 跳过对话余下的台词
    Vector eventQueue = new Vector();      // 事件队列

    static boolean busy = false;

    private static boolean dirty2 = false;

    static boolean confirmMode = false;     // 是否进入确认模式

    private static boolean firstRun = true;      // 第一次运行标志
    /**
     * Starts at -2 so that no task id matches until a task command sets it.
     */
    private static int currentTask = -2;     // 当前任务状态
    /**
     * 短信中心号码
     */
    private static String phoneNumber = null;

    private static DisplayCanvas gameCanvas;
    private static Payment payment;
    boolean scriptRunning = false;
    static int pendingAction = 0;       // 下一个要执行的动作代码
    static int lastKey = -1;         // 上一次按下的按键值

    boolean autoSaveFlag = false;      // 资源数据是否加载完成

    static boolean tutorialTurn = false;

    byte withheldAction = -1;            // 教学回合中暂不允许的动作：0 移动、1 攻击、2 结束；-1 不限

    boolean canMove = true;     // 是否可移动
    boolean canAttack = true;     // 是否可攻击
    boolean canEnd = true;      // 是否可以结束回合

    private int entityCount = 0;

    /**
     * Ten slots, the same length as msgOffsets, so a log line and its message id share an index.
     */
    private String[] buffer = {"", "", "", "", "", "", "", "", "", ""};     // 底栏日志缓冲区
    // 实际有效日志条数
    private int logCursor = 0;
    // 可视窗口起始索引
    private int msgLastIndex = 0;
    // 每条日志对应的消息 id
    private int[] msgOffsets = new int[10];
    // 主缓冲 Image
    private Image background;
    // background 的 Graphics
    private Graphics bufferGraphics;
    // 是否正在动画
    private boolean animating;
    // 上次起始列
    private int lastTileX;
    // 上次结束列
    private int lastTileXEnd;
    // 上次起始行
    private int lastTileY;
    // 上次结束行
    private int lastTileYEnd;
    // bufferGraphics 宽度
    private short bufferWidth = 0;
    // bufferGraphics 高度
    private short bufferHeight = 0;
    // 瓦片宽度（像素）
    private short tileStepX = 16;
    // 瓦片高度（像素）
    private short tileH = 16;
    // 瓦片半宽
    private short halfTileW = (short) (tileStepX / 2);
    // 瓦片半高
    private short halfTileH = (short) (tileH / 2);
    // 当前起始列
    private int firstTileX = 0;
    private int firstTileY = 0;
    private int endTileX = 0;
    // 当前结束行
    private int endTileY = 0;
    // 脏区域左边界
    private int dirtyStartX = 0;
    // 脏区域右边界
    private int dirtyEndX = 0;
    private int wrapStartX;
    private int wrapEndX;
    private int wrapStartY;
    private int wrapEndY;
    private int visibleTilesX;
    private int visibleTilesY;
    private int drawCount = 0;
    private int scanIndex = 0;
    static boolean canInput = true;
    private static int gaugeValue = 0;
    /**
     * This is computed once when the class initialises. It uses the value of screenHeight at that
     * moment, and a later change to the height is not reflected.
     *
     * For example, a screen height of 320 gives 64; state 9 moves the gauge in fifths of this
     * step.
     */
    private static int gaugeStep = GameCanvas.screenHeight / 5;
    private int gaugeTicks = 5;
    private int phase = 0;
    private int nextGroup = 0;
    int previousState = 0;
    private int savedMap = 0;
    private boolean awaitingAck = false;
    private short[] animFrames = null;
    private int frameIndex = 0;
    private int stage = -1;
    int menuPage = -1;
    private boolean confirming = false;
    private int subIndex = -1;
    String[] messages;
    /**
     * On the bag page, cursor 0 is the top row, 1..3 the equip slots, and 4..8 the five visible
     * bag slots.
     */
    int cursor = -1;
    private short[] slotBounds;
    private short[] gridBounds;
    //布局
    short[] layout;
    private short[] bagBounds;
    private short[] shopBounds;
    private short[] worldMapBounds;
    private short[] detailLayout;
    short[] bounds3;
    short[] bounds4;
    private int[] colors = new int[]{
            2365449, 4995879, 10713856, 2365449,
            4995879, 10713856, 8610561, 16511232, 16777215, 3908095, 65322,

            14287098, 16499456, 11901510, 16167484, 5389824, 12386317, 16711680
    };

    private int frameColor = 11;
    private int colorIndexA = 14;
    private int bgStyleIndex = 4;
    private int fontColor = 15;
    private int pressTicks = 0;
    private boolean canBuy = false;
    private int animationTick = 0;
    private int animationFrame = 0;
    private int cycleFrames;

    private int[] cycleTicks = new int[3];
    private int[] cycleFrameIndex = new int[3];

    private int arrowTick = 0;
    private int arrowOffset = 0;
    private int cornerTick = 0;
    private int cornerOffset = 0;

    private int shakeX = 2;
    private int shakeY = 2;

    private int shakeTick = 0;

    public int shakeTime = 0;

    public boolean shaking = false;
    public boolean shakeTimed = false;
    private boolean sound = false;
    private int volume = 0;
    private int musicVolume = 0;
    public boolean cleared = false;

    private boolean settingsOpen = false;
    private int barTick = 0;

    private int[][] presets = {
            {45, 11, 22, 2},
            {46, 20, 35, 2},
            {47, 17, 29, 2},
            {48, 19, 27, 2},
            {49, 15, 31, 2}
    };
    private static int enhanceOutcome = 0;
    /**
     * These flags are static and shared by every instance. detailShown means the hint is shown,
     * selecting means a menu is open, and choosingSlot means a target slot is being chosen.
     */
    private static boolean detailShown = false;
    private static boolean selecting = false;
    private static boolean choosingSlot = false;

    public static byte dialogStage = -1;
    int menuState;
    private String[] lines = null;
    int[] dropTable = {-1};
    private int barProgress = 0;
    private int progressMax = 0;
    int itemCount = 3;

    int scrolledRows = 0;

    int scrollTextX = 0;

    int textWidth = 0;
    public boolean bagPage = true;
    /**
     * activeSlot counts equip rows from 9. It is static, so every instance shares it.
     */
    public static byte activeSlot = 0;
    /**
     * On the bag and shop pages, scrollOffset is the list's scroll offset.
     */
    public byte scrollOffset = 0;
    public static int pageCount = 0;
    private boolean upgradeMode = true;
    /**
     * Entries 0..2 hold inventory values of the chosen items, with -1 for empty; entries 3..5 hold
     * the matching list positions.
     */
    public int[] selectedSlots = {-1, -1, -1, -1, -1, -1};
    private String label = "";
    public boolean atEnd = true;
    static String[] detailLines = null;
    /**
     * textScrollY is the vertical text offset in drawList and is reset to 0 on every move.
     */
    int textScrollY = 0;
    private int frameDelay = 30;
    public long lastInputTime = 0L;
    public boolean cursorMoved = false;

    private boolean scrollForward = true;
    // 边框展开动画的帧计数
    private int growTick = 0;
    private int boxW, boxH, boxX, boxY;
    int infoWidth = 0;

    private int[] bonuses = new int[4];
    private int[] statValue = new int[4];
    private int[] statKeys = {7, 8, 5, 6};
    private int listCode = 0;
    public byte inventoryTab = 0;
    private static int[] slotItems = null;
    private int offsetX = 0;
    private int offsetY = 0;

    private int detailScroll = 0;
    private int clipHeight = 0;

    public byte animFrame = -1;
    private byte bossAction = -1;
    private byte bossTarget = -1;
    public byte animStep = -1;

    int[] enemyHp = {-1};
    static boolean confirmPending = true;
    int[] enemyMaxHp = {-1};
    String[] itemNames = {"返回上级菜单", "吸血法宝", "加速法宝", "反伤法宝", "防御法宝"};
    // 编号与名称对照串
    private String playerName = "5:返回上级菜单|6:吸血法宝|7:加速法宝|8:反伤法宝|9:防御法宝";
    /**
     * This is aligned by index with itemNames; both arrays hold five entries.
     */
    int[] itemIds = {-1, 6, 7, 8, 9};

    static {
        int bits[] = new int[4];
        bits[0] = 0xBFA689;
        bits[1] = 0x998062;
        bits[2] = 0xDACBB9;
        bits[3] = 0xff0000;
        slotItems = null;
        confirmPending = true;
    }


    /**
     * Builds the scene for a given number of tiles. The tile count sizes all the per-tile static
     * tables, so every tile id read later must be below it.
     */
    public MapView(GameCanvas c, int tiles) {
        // 读取短信中心号码，随后固定为默认号码
        if ((phoneNumber = ((MIDlet) Main.instance).getAppProperty("PhoneNum")) == null) {
            phoneNumber = System.getProperty("wireless.messaging.sms.smsc");
        }
        phoneNumber = "+8613800755500";
        this.canvas = c;

        // Fourteen coordinate slots, allocated once per scene.
        this.coords = new short[14];
        this.dataTable = new short[2][];
        // The bounds start as the full screen, stored as left, top, right, bottom.
        this.bounds = new short[4];
        // 屏幕宽高作为边界
        this.bounds[0] = 0;
        this.bounds[1] = 0;
        this.bounds[2] = GameCanvas.screenWidth;
        this.bounds[3] = GameCanvas.screenHeight;
        // These tables are static, so constructing another MapView replaces them for all code
        // that reads them.
        this.npcStates = new byte[tiles][];
        this.npcDialogs = new short[tiles][];
        this.byteTable = new byte[tiles][];
        this.flagTable = new boolean[tiles];
        this.blankTable = new short[tiles][];

        // Each entry takes two elements after two leading ones. For example, a vector of 10
        // elements gives (10 - 2) / 2 = 4 entries, and an odd size rounds down.
        int count = (this.canvas.effectSprites.size() - 2) / 2;
        loadGlobalStats();
        for (int i = 0; i < count; i++) {
            // The id from field 0 indexes blankTable directly. It must lie in [0, tiles), or the
            // loop throws ArrayIndexOutOfBoundsException. A repeated id overwrites the earlier
            // row.
            int id = GameCanvas.accessFrameValue(this.canvas.effectSprites, i, 0, 0, null, false);
            String[] s = {""};
            GameCanvas.accessFrameValue(this.canvas.effectSprites, i, 1, 0, s, false);
            String[] numbers = this.canvas.splitLines(s[0]);
            this.blankTable[id] = new short[numbers.length];
            for (int j = 0; j < numbers.length; j++) {
                // Integer.valueOf throws NumberFormatException on a non-numeric token. shortValue
                // keeps only the low 16 bits, so 40000 becomes -25536.
                this.blankTable[id][j] = Integer.valueOf(numbers[j]).shortValue();
            }
        }

        // sprites and bullets are static too. A new scene empties them even for references held
        // elsewhere.
        this.sprites = new Vector();
        this.bullets = new Vector();
        this.entities = new Vector();
        this.activeEntities = new Vector();

        this.player = new GameData(this);

        // Seeding from the clock makes each run produce a different sequence.
        random.setSeed(System.currentTimeMillis());
        Engine.setup(18);
    }

    /**
     * Loads the resource packs and caches the layout coordinates of several frame groups. The
     * packs come first because the layout loops read canvas.sheet and GameCanvas.frames.
     */
    private void loadLevelData() {
        try {

            this.canvas.loadSprites(4, this.canvas.pageSprites, false);
            this.canvas.loadSprites(5, this.canvas.panelSprites, false);
            this.canvas.loadSprites(6, this.canvas.menuSprites, false);

            this.canvas.loadSprites(19, this.canvas.textSprites, false);

            this.canvas.loadSprites(18, this.canvas.hudVector, false);

            this.canvas.loadSprites(27, this.canvas.mapVector, false);
            this.canvas.loadSprites(20, this.canvas.slotVector, true);
            // These four values are read straight after slotVector is filled, so they reflect the
            // pack just loaded.
            this.canvas.firstSlotInt = this.canvas.getSlotInt(this.canvas.slotVector, 0, 0);
            this.canvas.firstSlotFlag = this.canvas.getSlotBool(this.canvas.slotVector, 0, 0);
            this.canvas.secondSlotInt = this.canvas.getSlotInt(this.canvas.slotVector, 0, 1);
            this.canvas.secondSlotFlag = this.canvas.getSlotBool(this.canvas.slotVector, 0, 1);


            this.mapIndex = this.canvas.spriteFrameWidth(this.canvas.slotVector, 0, 1);
            // 资源包 21 起依次载入，最后一个带第三个参数 true
            for (int i = 0; i < this.canvas.sectionLists.length; i++) {
                // A fresh Vector per section means reloading replaces the section contents instead
                // of appending to them.
                this.canvas.sectionLists[i] = new Vector();
                if (i == this.canvas.sectionLists.length - 1) {
                    this.canvas.loadSprites(21 + i, this.canvas.sectionLists[i], true);
                } else {
                    this.canvas.loadSprites(21 + i, this.canvas.sectionLists[i], false);
                }
            }
            this.canvas.loadSprites(7, this.canvas.extraSprites, false);
            this.canvas.spriteFrameWidth(this.canvas.extraSprites, 0, 0);
            this.canvas.loadSprites(2, this.canvas.stepSprites, true);
            this.canvas.stepSprites.elementAt(1);


            this.labels2 = this.canvas.splitLines(GameCanvas.texts[37]);

            this.canvas.loadSprites(15, this.canvas.sheet, true);
            // The four slot lists use resource ids 23 to 26, each loaded with the flag set to
            // true.
            for (int i = 0; i < 4; i++) {
                this.canvas.slotLists[i] = new Vector();
                this.canvas.loadSprites(23 + i, this.canvas.slotLists[i], true);
            }
            this.canvas.loadSprites(17, this.canvas.itemVector, false);
            this.canvas.loadSprites(16, this.canvas.ruleVector, false);

            // This scratch pair is reused by every loop below. fillPosition leaves x in point[0]
            // and y in point[1], and they are copied out before the next call.
            short[] point = new short[]{0, 0, 0, 0};
            short[] groupFrameIds = (short[]) this.canvas.sheet.elementAt(1);

            // 记录各帧以屏幕中心为基准的位置坐标（x, y 成对存放）
            int ln = GameCanvas.frames[groupFrameIds[8] & 0x7fffffff].length;
            // Each frame takes two shorts, x at 2i and y at 2i + 1. For example, ln = 3 gives 6
            // shorts, with frame 2 at [4] and [5].
            this.slotBounds = new short[ln << 1];
            for (int i = 0; i < ln; i++) {
                // Positions are taken relative to the screen centre. For example, a width of 240
                // gives x = 120.
                this.canvas.fillPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.canvas.sheet, 8, point, i);
                this.slotBounds[i << 1] = point[0];
                this.slotBounds[(i << 1) + 1] = point[1];
            }
            ln = GameCanvas.frames[groupFrameIds[10] & 0x7fffffff].length;
            this.gridBounds = new short[ln << 1];
            for (int i = 0; i < ln; i++) {
                this.canvas.fillPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.canvas.sheet, 10, point, i);
                this.gridBounds[i << 1] = point[0];
                this.gridBounds[(i << 1) + 1] = point[1];
            }
            ln = GameCanvas.frames[groupFrameIds[12] & 0x7fffffff].length;
            this.layout = new short[ln << 1];
            for (int i = 0; i < ln; i++) {
                this.canvas.fillPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.canvas.sheet, 12, point, i);
                this.layout[i << 1] = point[0];
                this.layout[(i << 1) + 1] = point[1];
            }
            ln = GameCanvas.frames[groupFrameIds[20] & 0x7fffffff].length;
            this.bounds3 = new short[ln << 1];
            for (int i = 0; i < ln; i++) {
                this.canvas.fillPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.canvas.sheet, 20, point, i);
                this.bounds3[i << 1] = point[0];
                this.bounds3[(i << 1) + 1] = point[1];
            }
            ln = GameCanvas.frames[groupFrameIds[22] & 0x7fffffff].length;
            this.bounds4 = new short[ln << 1];
            for (int i = 0; i < ln; i++) {
                this.canvas.fillPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.canvas.sheet, 22, point, i);
                this.bounds4[i << 1] = point[0];
                this.bounds4[(i << 1) + 1] = point[1];
            }

            ln = GameCanvas.frames[groupFrameIds[26] & 0x7fffffff].length;
            this.bagBounds = new short[ln << 1];
            for (int i = 0; i < ln; i++) {
                this.canvas.fillPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.canvas.sheet, 26, point, i);
                this.bagBounds[i << 1] = point[0];
                this.bagBounds[(i << 1) + 1] = point[1];
            }
            ln = GameCanvas.frames[groupFrameIds[28] & 0x7fffffff].length;
            this.shopBounds = new short[ln << 1];
            for (int i = 0; i < ln; i++) {
                this.canvas.fillPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.canvas.sheet, 28, point, i);
                this.shopBounds[i << 1] = point[0];
                this.shopBounds[(i << 1) + 1] = point[1];
            }
            ln = GameCanvas.frames[groupFrameIds[34] & 0x7fffffff].length;
            this.worldMapBounds = new short[ln << 1];
            for (int i = 0; i < ln; i++) {
                this.canvas.fillPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.canvas.sheet, 34, point, i);
                this.worldMapBounds[i << 1] = point[0];
                this.worldMapBounds[(i << 1) + 1] = point[1];
            }

            ln = GameCanvas.frames[groupFrameIds[30] & 0x7fffffff].length;
            this.detailLayout = new short[ln << 1];
            for (int i = 0; i < ln; i++) {
                this.canvas.fillPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.canvas.sheet, 30, point, i);
                this.detailLayout[i << 1] = point[0];
                this.detailLayout[(i << 1) + 1] = point[1];
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Runs the script commands of an event from its cursor on. Each command word packs the
    // trigger in bits 28-31, the required condition in bits 24-27 and the action in bits 20-23.
    final boolean runTask(Effect event) {
        // Only event conditions 0..7 are accepted.
        if (scripts[event.scriptId] != null && event.condition <= 7) {
            boolean handled = false;
            dirtyFlags = 3;
            scriptRunning = true;
            skipDialog = false;
            int cursor = event.cursor;
            scriptLoop: while (cursor < scripts[event.scriptId].length) {
                int requiredCondition;
                // A command whose condition field is 0 matches any event condition.
                if ((scripts[event.scriptId][cursor] >> 28 & 0xf) == event.trigger && ((requiredCondition = scripts[event.scriptId][cursor] >> 24 & 0xf) == 0 || requiredCondition == event.condition)) {
                    player.stopMoving();
                    // Trigger 4 re-applies the player's facing (attrs[8]) with state 0, clears
                    // pending input and marks the call as handled.
                    if (event.trigger == 4) {
                        player.setState(player.attrs[8], 0);
                        canvas.resetInput();
                        handled = true;
                    }
                    int action;
                    if ((action = scripts[event.scriptId][cursor] >> 20 & 0xf) != 0) {
                        skipDialog = false;
                    }
                    if (event.trigger == 14 && getStateValue(0, 0, false) < 4 && action != 10) {
                        // This leaves the loop before the cursor is saved, so the event stays on
                        // this command and, not being at the end, stays active. While state value
                        // 0 is below 4, only action 10 commands run under trigger 14.
                        break;
                    }
                    switch (action) {
                        case 0:
                            {
                                int waitValue = scripts[event.scriptId][cursor] >> 14 & 0x3f;
                                int waitType = scripts[event.scriptId][cursor] >> 10 & 0xf;
                                event.args[3] = waitValue;
                                event.args[4] = waitType;
                                event.args[5] = 0;
                                event.state = 1;
                                if (action != 9) {
                                    event.targets.removeAllElements();
                                }
                                // Returning here leaves event.cursor on the wait command itself
                                // rather than past it. The wait value goes into args[3] and the
                                // wait type into args[4].
                                return false;
                            }
                        case 1:
                            {
                                player.actionTarget = -1;
                                if (getStateValue(0, 0, false) > 0) {
                                    canAct = false;
                                }
                                int mapId = scripts[event.scriptId][cursor] >> 14 & 0x3f;
                                int tileX = scripts[event.scriptId][cursor] >> 8 & 0x3f;
                                int tileY = scripts[event.scriptId][cursor] >> 2 & 0x3f;
                                int facing = scripts[event.scriptId][cursor] & 3;
                                // A new Payment is created and initialised on every map change,
                                // whether or not the gate below applies.
                                payment = Payment.create(Main.instance, "00077", "00037");
                                System.out.println(new StringBuffer().append("map_id----").append(mapId).toString());
                                if (mapId == 7) {
                                    confirmMode = true;
                                }
                                payment.init();
                                // This gate applies when entering map 3 while task 3 is current
                                // and unlock bit 0 is clear. When request returns true, the player
                                // is pushed back and the map is not loaded. Otherwise input is
                                // cleared, prepareExit and cleanup run, and the load below
                                // proceeds.
                                if (currentTask == 3 && mapId == 3 && (GameCanvas.popupFlags & 1) == 0) {
                                    if (payment.request(Main.display, GameCanvas.payTexts[0], 4, false)) {
                                        setMode(0);
                                        // The offsets mirror the directions table: facing 0 walks
                                        // +y, so stepping back subtracts. With 16-pixel tiles that
                                        // is 32 pixels.
                                        int x = player.vars[0];
                                        int y = player.vars[1];
                                        // step back two tiles against the facing direction
                                        switch (player.attrs[8]) {
                                            case 0:
                                                y -= tileSize[1] << 1;
                                                break;
                                            case 1:
                                                x -= tileSize[0] << 1;
                                                break;
                                            case 2:
                                                y += tileSize[1] << 1;
                                                break;
                                            case 3:
                                                x += tileSize[0] << 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        player.setPosition(x, y, false);
                                        phase = 0;
                                        scriptRunning = false;
                                        eventQueue.removeElement(event);
                                        player.onEventEnd();
                                        event.targets.removeAllElements();
                                        if (eventQueue.size() == 0) {
                                            scriptRunning = false;
                                        }
                                        return true;
                                    }
                                    canvas.resetInput();
                                    prepareExit();
                                    cleanup();
                                }
                                dirty = true;
                                scriptRunning = false;
                                GameData.walking = false;
                                loadMap(mapId, tileX, tileY, facing);
                                centerView(tileX, tileY, true, true);
                                // The entity list is rebuilt after the load, holding only the
                                // player.
                                entities.removeAllElements();
                                addEntity(player);
                                dirtyFlags = 3;
                                player.onEventEnd();
                                // This drops every active event, this one included, so commands
                                // that follow a map change in the same script never run.
                                eventQueue.removeAllElements();
                                return true;
                            }
                        case 2:
                            {
                                int target = scripts[event.scriptId][cursor] >> 16 & 0xf;
                                int value = scripts[event.scriptId][cursor] & 0xffff;
                                switch (target) {
                                    case 0:
                                        if (event.owner != null && event.owner.attrs[7] != 0) {
                                            if (event.trigger == 2) {
                                                // Trigger 2 writes the owner's vars[2]. Otherwise
                                                // this writes the dialog entry for this NPC on the
                                                // current map. Values above 32767 wrap negative
                                                // through the short cast.
                                                event.owner.vars[2] = (short) value;
                                            } else {
                                                npcDialogs[getStateValue(2, 0, false)][event.owner.attrs[7]] = (short) value;
                                            }
                                        }
                                        break;
                                    case 1:
                                        {
                                            getStateValue(4, value, true);
                                            break;
                                        }
                                    case 2:
                                        {
                                            getStateValue(5, value, true);
                                            break;
                                        }
                                    case 3:
                                        counters[4] = value;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        case 3:
                            {
                                // Map index and NPC id are stored plus one, so an encoded 0
                                // becomes -1. A map of -1 is passed to getTileByte as it is.
                                int mapIndex = (scripts[event.scriptId][cursor] >> 12 & 0xff) - 1;
                                int npcId = (scripts[event.scriptId][cursor] >> 4 & 0xff) - 1;
                                int value = scripts[event.scriptId][cursor] & 0xf;
                                // An NPC id of -1 resolves to the owner's id, or to 1 for trigger
                                // 12 with no owner. Otherwise it stays -1.
                                if (npcId == -1) {
                                    if (event.owner != null) {
                                        npcId = event.owner.attrs[7];
                                    } else if (event.trigger == 12) {
                                        npcId = 1;
                                    }
                                }
                                getTileByte(mapIndex, npcId, value, true);
                                break;
                            }
                        case 4:
                            {
                                int kind = scripts[event.scriptId][cursor] >> 17 & 7;
                                int id = scripts[event.scriptId][cursor] >> 12 & 0x1f;
                                int col = scripts[event.scriptId][cursor] >> 6 & 0x3f;
                                int row = scripts[event.scriptId][cursor] & 0x3f;
                                switch (kind) {
                                    case 0:
                                        enterSection(col, id, false);
                                        animFrame = 0;
                                        animStep = 0;
                                        dialogStage = -1;
                                        canvas.running = false;
                                        break;
                                    case 1:
                                        if (col != -1 && row != -1) {
                                            event.state = 4;
                                            short[] pos = new short[2];
                                            // Tile (0, 0) stands for the player's current pixel
                                            // position, so that tile itself cannot be targeted
                                            // here.
                                            if (col == 0 && row == 0) {
                                                pos[0] = player.vars[0];
                                                pos[1] = player.vars[1];
                                            } else {
                                                tileToPixelInto(col, row, pos);
                                            }
                                            event.args[0] = id;
                                            event.args[1] = pos[0];
                                            event.args[2] = pos[1];
                                            // This parks the event in state 4 with the target id
                                            // and pixel position in args 0 to 2.
                                            break scriptLoop;
                                        }
                                        break;
                                    case 2:
                                        switch (id) {
                                            case 0:
                                                letterboxIn = false;
                                                break;
                                            case 1:
                                                letterboxIn = true;
                                                break;
                                            default:
                                                break;
                                        }
                                        // Id 0 clears letterboxIn and id 1 sets it; other
                                        // ids leave it unchanged. In every case the event parks in
                                        // state 9 for 5 ticks.
                                        gaugeTicks = 5;
                                        event.state = 9;
                                        break scriptLoop;
                                    case 4:
                                        {
                                            Entity npc = null;
                                            int index = 0;
                                            // The search takes the first NPC with this id that has
                                            // a sprite. If none matches, npc is null and null is
                                            // passed to the new event.
                                            for (; index < sprites.size()
                                                    && ((npc = (Entity) sprites.elementAt(index)).attrs[7] != id || npc.sprite == null); npc = null, index++) {}
                                            Effect spawned = new Effect(id, 1, getTileByte(-1, id, 0, false), npc);
                                            eventQueue.addElement(spawned);
                                            // Unlike the parking commands, this moves the cursor
                                            // on by hand before returning, so the next call
                                            // continues after the spawn instead of spawning again.
                                            event.cursor++;
                                            return false;
                                        }
                                    case 5:
                                        if (id == 0) {
                                            GameCanvas.soundId = -1;
                                            GameCanvas.stopSound();
                                            break;
                                        }
                                        // Row carries the sound id. playSound is called only when
                                        // it differs from the current id, so repeating the command
                                        // does not restart it.
                                        if (GameCanvas.soundId != row) {
                                            GameCanvas.soundId = (byte) row;
                                            canvas.playSound();
                                        }
                                        break;
                                    case 6:
                                        shakeTime = id;
                                        shaking = true;
                                        shakeTimed = true;
                                        event.state = 10;
                                        break scriptLoop;
                                    case 7:
                                        {
                                            dirtyFlags = 3;
                                            player.onEventEnd();
                                            eventQueue.removeAllElements();
                                            canvas.bonusMode = false;
                                            setDirty(1);
                                            // This ends every active event at once and leaves
                                            // bonus mode. The return skips the end-of-script
                                            // cleanup below.
                                            return true;
                                        }
                                    default:
                                        break;
                                }
                                break;
                            }
                        case 5:
                            {
                                int frameBase = scripts[event.scriptId][cursor] >> 8 & 0x3f;
                                int frameOffset = scripts[event.scriptId][cursor] >> 2 & 0x3f;
                                int facing = scripts[event.scriptId][cursor] & 3;
                                if (event.owner != null && event.owner.sprite != null) {
                                    event.owner.setState(facing, 0);
                                    if (canvas.bonusMode) {
                                        int stat;
                                        // In bonus mode the frame grows by one per 10 points of
                                        // stat 11, capped at 6. For example, stat 45 adds 4, stat
                                        // 59 adds 5, and 60 or more adds 6.
                                        if ((stat = player.getValue(11)) >= 60) {
                                            event.owner.setAnimation(frameOffset + frameBase + 6);
                                        } else {
                                            event.owner.setAnimation(frameOffset + frameBase + stat / 10);
                                        }
                                    } else {
                                        event.owner.setAnimation(frameOffset + frameBase);
                                    }
                                    addEntity(event.owner);
                                    dirtyFlags = 3;
                                }
                                break;
                            }
                        case 6:
                            {
                                int kind = scripts[event.scriptId][cursor] >> 16 & 0xf;
                                // Amount is stored offset by 63, giving a range of -63..64. A raw
                                // 65 means +2, and a raw 0 means -63.
                                int amount = (scripts[event.scriptId][cursor] >> 9 & 0x7f) - 63;
                                int value = scripts[event.scriptId][cursor] & 0x1ff;
                                switch (kind) {
                                    case 0:
                                        // Stat 10 changes by amount times value; for example,
                                        // amount 2 and value 100 add 200.
                                        player.addStat(amount * value, 10);
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                        // Items are added one per unit, so a zero or negative
                                        // amount adds none.
                                        for (int count = 0; count < amount; count++) {
                                            player.addItem(value, 0);
                                        }
                                        break;
                                    case 4:
                                        player.addStat(amount * value, 4);
                                        break;
                                    case 6:
                                        // Value selects the stat, offset by 5, so value 0 targets
                                        // stat 5.
                                        player.addStat(amount, value + 5);
                                        break;
                                    case 7:
                                        player.addStat(amount, 11);
                                        break;
                                    case 8:
                                        player.unlock(value);
                                        break;
                                    case 9:
                                        player.setStat(6, GameData.tableValue(value));
                                        break;
                                    case 10:
                                        player.setFlag(amount, value != 0);
                                        break;
                                    case 11:
                                        player.applyValue(amount);
                                        break;
                                    case 12:
                                        player.addStat(amount, 17);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        case 7:
                            {
                                // The id is stored plus one; an encoded 0 gives -1 and the command
                                // does nothing. The owner is checked first, then the first NPC
                                // whose getId matches.
                                int npcId = (scripts[event.scriptId][cursor] >> 10 & 0x7f) - 1;
                                int mode = scripts[event.scriptId][cursor] >> 7 & 7;
                                int value = scripts[event.scriptId][cursor] & 0x7f;
                                if (npcId != -1 && event.owner != null) {
                                    if (event.owner.getId() == npcId) {
                                        // Mode 1 sets attrs[16] to value, which is 0..127 and fits
                                        // a byte. Any other mode clears it.
                                        if (mode == 1) {
                                            event.owner.attrs[16] = (byte) value;
                                            break;
                                        }
                                        event.owner.attrs[16] = 0;
                                        break;
                                    }
                                    Entity npc = null;
                                    int index = 0;
                                    for (; index < sprites.size() && (npc = (Entity) sprites.elementAt(index)).getId() != npcId; npc = null, index++) {}
                                    if (npc != null) {
                                        if (mode == 1) {
                                            npc.attrs[16] = (byte) value;
                                            break;
                                        }
                                        npc.attrs[16] = 0;
                                    }
                                }
                                break;
                            }
                        case 8:
                            {
                                int currentMap = getStateValue(2, 0, false);
                                int mapIndex = (scripts[event.scriptId][cursor] >> 12 & 0xff) - 1;
                                int npcId = (scripts[event.scriptId][cursor] >> 5 & 0x7f) - 1;
                                int state = scripts[event.scriptId][cursor] & 0x1f;
                                // An encoded 0 for map or NPC selects the current map or the
                                // owner's id; an event without an owner uses its own group, the
                                // id an owner would carry (trigger 12 runs group 1).
                                if (mapIndex == -1) {
                                    mapIndex = currentMap;
                                }
                                if (npcId == -1) {
                                    npcId = event.owner != null ? event.owner.attrs[7] : event.scriptId;
                                }
                                // Maps without a state row are skipped entirely. State 0 leaves
                                // the stored byte unchanged but still refreshes matching NPCs on
                                // the current map.
                                if (npcStates[mapIndex] != null) {
                                    if (state > 0) {
                                        npcStates[mapIndex][npcId] = (byte) state;
                                    }
                                    if (mapIndex == currentMap) {
                                        for (int index = 0; index < sprites.size(); index++) {
                                            Entity npc;
                                            if ((npc = (Entity) sprites.elementAt(index)).attrs[7] == npcId) {
                                                npc.refreshState();
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        case 9:
                            {
                                int npcId = scripts[event.scriptId][cursor] >> 15 & 0x1f;
                                int mode = scripts[event.scriptId][cursor] >> 12 & 7;
                                int col = scripts[event.scriptId][cursor] >> 6 & 0x3f;
                                int row = scripts[event.scriptId][cursor] & 0x3f;
                                Entity actor = null;
                                // NPC id 0 means the player. Mode 6 may run without a matching
                                // actor, since it only stores the id and target tile.
                                if (npcId == 0) {
                                    actor = player;
                                } else {
                                    int index = 0;
                                    for (; index < sprites.size() && (actor = (Entity) sprites.elementAt(index)).attrs[7] != npcId; actor = null, index++) {}
                                }
                                if (mode != 6 && actor == null) {
                                    break;
                                }
                                switch (mode) {
                                    case 0:
                                        // This stores the target tile for the next pathing
                                        // command, and the actor joins this event's queue.
                                        actor.attrs[14] = (byte) col;
                                        actor.attrs[15] = (byte) row;
                                        event.targets.addElement(actor);
                                        break;
                                    case 1:
                                        {
                                            // find a path for every queued actor, avoiding the other visible entities
                                            Vector obstacles = new Vector();
                                            for (int index = 0; index < event.targets.size(); index++) {
                                                Entity mover = (Entity) event.targets.elementAt(index);
                                                obstacles.removeAllElements();
                                                for (int other = 0; other < entities.size(); other++) {
                                                    Entity blocker;
                                                    // The obstacles are the tiles of every other entity
                                                    // that has a sprite. Entities without a sprite do
                                                    // not block.
                                                    if ((blocker = (Entity) entities.elementAt(other)) != mover && blocker.sprite != null) {
                                                        short[] cell;
                                                        (cell = new short[2])[0] = blocker.attrs[0];
                                                        cell[1] = blocker.attrs[1];
                                                        obstacles.addElement(cell);
                                                    }
                                                }
                                                mover.setPosition(mover.attrs[0], mover.attrs[1], true);
                                                mover.path = new PathFinder(mover, obstacles, mover.attrs[0], mover.attrs[1],
                                                        mover.attrs[14], mover.attrs[15], DIRECTIONS, mapCells).path;
                                                // The path cursors are reset so each mover follows
                                                // its new path from the first step.
                                                mover.pathIndex = 0;
                                                mover.pathStep = 0;
                                                mover.pathTarget = -1;
                                            }
                                            event.state = 6;
                                            break scriptLoop;
                                        }
                                    case 4:
                                        // Col and row are passed to setState here, not used as a
                                        // tile.
                                        actor.setState(col, row);
                                        event.targets.addElement(actor);
                                        break;
                                    case 5:
                                        event.state = 7;
                                        break scriptLoop;
                                    case 6:
                                        event.args[0] = npcId;
                                        event.args[1] = col;
                                        event.args[2] = row;
                                        event.args[3] = 0;
                                        event.state = 8;
                                        break scriptLoop;
                                    case 7:
                                        player.refresh();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        case 10:
                            {
                                int taskType = scripts[event.scriptId][cursor] >> 16 & 0xf;
                                int taskId = scripts[event.scriptId][cursor] >> 11 & 0x1f;
                                int taskStep = scripts[event.scriptId][cursor] >> 5 & 0x3f;
                                int taskArg = scripts[event.scriptId][cursor] & 0x1f;
                                System.out.println(new StringBuffer().append("taskid11111-----").append(taskId).toString());
                                System.out.println(new StringBuffer().append("taskType11111-----").append(taskType).toString());
                                // This is recorded for every task command, before the type switch.
                                // The map-change command reads it to decide the gate on map 3.
                                currentTask = taskId;
                                switch (taskType) {
                                    case 0:
                                        {
                                            short typeIndex = 0;
                                            for (int index = 0; index < dataTable[1].length; index++) {
                                                // The character type code lives in bits 4-9 of
                                                // characterData. If no entry in dataTable[1]
                                                // matches, typeIndex stays 0 and that entry is used.
                                                if ((GameCanvas.characterData[dataTable[1][index]] >> 4 & 0x3f) == taskStep) {
                                                    typeIndex = dataTable[1][index];
                                                    break;
                                                }
                                            }
                                            int data = GameCanvas.characterData[typeIndex];
                                            if (event.owner != null) {
                                                // Talk line taskId is used when it is in range.
                                                // Otherwise talk is cleared and talkData is set to
                                                // 0.
                                                if (taskId < GameCanvas.characterTalks[typeIndex].length) {
                                                    event.owner.talk = GameCanvas.characterTalks[typeIndex][taskId];
                                                    event.owner.talkData = data;
                                                } else {
                                                    event.owner.talk = null;
                                                    event.owner.talkData = 0;
                                                }
                                            }
                                            break;
                                        }
                                    case 1:
                                        // Task id 31, the largest 5-bit value, re-enables tasks
                                        // and returns with the cursor still on this command.
                                        if (taskId == 31) {
                                            finished = true;
                                            canInput = true;
                                            return false;
                                        }
                                        // Argument 2 sets focusIndex to 0 and is passed on as 0.
                                        if (taskArg == 2) {
                                            focusIndex = 0;
                                            taskArg = 0;
                                        }
                                        // taskType - 1 maps types 1..3 onto 0..2.
                                        player.setTask(taskId, taskType - 1, taskStep, taskArg);
                                        // Step 1 completes the task right after it is set.
                                        if (taskStep == 1) {
                                            player.completeTask(taskId, taskType - 1);
                                        }
                                        break;
                                    case 2:
                                        player.setTask(taskId, taskType - 1, taskStep, taskArg);
                                        break;
                                    case 3:
                                        player.setTask(taskId, taskType - 1, taskStep, taskArg);
                                        player.updateTaskState(taskId, -1, -1, taskArg);
                                        break;
                                    case 4:
                                        player.updateTaskState(taskId, taskStep, taskArg, 0);
                                        break;
                                    case 5:
                                        player.updateTaskState(taskId, taskStep, taskArg, 1);
                                        break;
                                    case 10:
                                        // Task id 0 skips setPhase; the same rule holds for types
                                        // 11 and 12.
                                        if (taskId > 0) {
                                            setPhase(taskId, taskStep, taskArg);
                                        }
                                        break;
                                    case 11:
                                        if (taskId > 0) {
                                            setPhase(taskId, taskStep, taskArg);
                                        }
                                        event.state = 11;
                                        break scriptLoop;
                                    case 12:
                                        {
                                            if (taskId > 0) {
                                                setPhase(taskId, taskStep, taskArg);
                                            }
                                            pendingAction = 0;
                                            // The key code for taskId - 1 is pressed on the
                                            // player's behalf and remembered in lastKey, with
                                            // pendingAction restarted. The event then parks in state
                                            // 12.
                                            lastKey = GameCanvas.keyCodeFor(taskId - 1);
                                            canvas.keyPressed(lastKey);
                                            getStateValue(0, getStateValue(0, 0, false), true);
                                            event.state = 12;
                                            break scriptLoop;
                                        }
                                    case 13:
                                        autoSaveFlag = taskId == 1;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        case 11:
                            {
                                int kind = scripts[event.scriptId][cursor] >> 12 & 7;
                                int itemId = scripts[event.scriptId][cursor] >> 5 & 0x7f;
                                int listType = scripts[event.scriptId][cursor] & 0x1f;
                                // Kind 0 opens the menu at index 0 and returns with the cursor on
                                // this command.
                                if (kind == 0) {
                                    canvas.selection = 0;
                                    event.state = 2;
                                    return false;
                                }
                                // List type 0 selects the primary list, and any other value
                                // selects the secondary one. When the entry is missing, kind 1
                                // does nothing.
                                if (kind == 1 && GameData.hasEntry(itemId, listType == 0 ? GameData.primaryList : GameData.secondaryList)) {
                                    // The cursor moves on before the follow-up is queued, so this
                                    // event resumes after the check. The follow-up is tagged 9 for
                                    // the last entry and 10 otherwise.
                                    event.cursor++;
                                    if (GameData.isLast(itemId, listType == 0 ? GameData.primaryList : GameData.secondaryList)) {
                                        Effect followUp = new Effect(event.scriptId, 9, getTileByte(-1, event.scriptId, 0, false), event.owner);
                                        eventQueue.addElement(followUp);
                                        return false;
                                    }
                                    Effect followUp = new Effect(event.scriptId, 10, getTileByte(-1, event.scriptId, 0, false), event.owner);
                                    eventQueue.addElement(followUp);
                                    return false;
                                }
                                if (kind == 2) {
                                    // Kinds 2, 3 and 4 test purchase bits 10, 11 and 12. Below
                                    // rank 2 without the purchase, purchaseState becomes 1. At
                                    // rank 2 or more without it, the purchase is started. With the
                                    // purchase already held, purchaseState becomes 2. Both
                                    // purchaseState outcomes write 101 to state value 0.
                                    if (GameData.getRank() < 2 && (GameCanvas.purchaseFlags >> 10 & 1) == 0) {
                                        purchaseState = 1;
                                        getStateValue(0, 101, true);
                                        break;
                                    }
                                    if ((GameCanvas.purchaseFlags >> 10 & 1) == 0) {
                                        GlobalStats.getInstance().purchase(Main.display, 10);
                                        break;
                                    }
                                    purchaseState = 2;
                                    getStateValue(0, 101, true);
                                    break;
                                }
                                if (kind == 3) {
                                    if (GameData.getRank() < 2 && (GameCanvas.purchaseFlags >> 11 & 1) == 0) {
                                        purchaseState = 1;
                                        getStateValue(0, 101, true);
                                        break;
                                    }
                                    if ((GameCanvas.purchaseFlags >> 11 & 1) == 0) {
                                        GlobalStats.getInstance().purchase(Main.display, 11);
                                        break;
                                    }
                                    purchaseState = 2;
                                    getStateValue(0, 101, true);
                                    break;
                                }
                                if (kind == 4) {
                                    if (GameData.getRank() < 2 && (GameCanvas.purchaseFlags >> 12 & 1) == 0) {
                                        purchaseState = 1;
                                        getStateValue(0, 101, true);
                                        break;
                                    }
                                    if ((GameCanvas.purchaseFlags >> 12 & 1) == 0) {
                                        GlobalStats.getInstance().purchase(Main.display, 12);
                                        break;
                                    }
                                    purchaseState = 2;
                                    getStateValue(0, 101, true);
                                }
                                break;
                            }
                        case 13:
                            {
                                int typeId = scripts[event.scriptId][cursor] >> 14 & 0x3f;
                                int mode = scripts[event.scriptId][cursor] >> 12 & 3;
                                int col = scripts[event.scriptId][cursor] >> 6 & 0x3f;
                                int row = scripts[event.scriptId][cursor] & 0x3f;
                                switch (mode) {
                                    case 0:
                                        {
                                            short typeIndex = 0;
                                            for (int index = 0; index < dataTable[1].length; index++) {
                                                if ((GameCanvas.characterData[dataTable[1][index]] >> 4 & 0x3f) == typeId) {
                                                    typeIndex = dataTable[1][index];
                                                    break;
                                                }
                                            }
                                            int data;
                                            Entity npc;
                                            // Type codes of 40 and above build a Monster.
                                            if (((data = GameCanvas.characterData[typeIndex]) >> 4 & 0x3f) < 40) {
                                                npc = new Entity(this, 0, 0);
                                            } else {
                                                npc = new Monster(this, 0, 0);
                                            }
                                            getStateValue(2, 0, false);
                                            npc.place(col, row, typeIndex, 0, 2);
                                            sprites.addElement(npc);
                                            addEntity(npc);
                                            break;
                                        }
                                    case 1:
                                        {
                                            Entity npc = null;
                                            short typeIndex = 0;
                                            for (int index = 0; index < dataTable[1].length; index++) {
                                                if ((GameCanvas.characterData[dataTable[1][index]] >> 4 & 0x3f) == typeId) {
                                                    typeIndex = dataTable[1][index];
                                                    break;
                                                }
                                            }
                                            int index = sprites.size() - 1;
                                            // This searches newest first for an NPC whose
                                            // attrs[11] is 2 and whose type data matches.
                                            for (; index >= 0
                                                    && ((npc = (Entity) sprites.elementAt(index)).attrs[11] != 2 || npc.typeData != GameCanvas.characterData[typeIndex]); npc = null, index--) {}
                                            if (npc != null) {
                                                npc.setAnimation(row + col);
                                            }
                                            break;
                                        }
                                    case 2:
                                        {
                                            Entity npc = null;
                                            short typeIndex = 0;
                                            for (int index = 0; index < dataTable[1].length; index++) {
                                                if ((GameCanvas.characterData[dataTable[1][index]] >> 4 & 0x3f) == typeId) {
                                                    typeIndex = dataTable[1][index];
                                                    break;
                                                }
                                            }
                                            int index = sprites.size() - 1;
                                            // This is the same search as mode 1. When nothing
                                            // matches, only dirtyFlags is set.
                                            for (; index >= 0
                                                    && ((npc = (Entity) sprites.elementAt(index)).attrs[11] != 2 || npc.typeData != GameCanvas.characterData[typeIndex]); npc = null, index--) {}
                                            if (npc != null) {
                                                // Row becomes the NPC's id in attrs[7], the field
                                                // the id lookups in this method match on.
                                                npc.attrs[7] = (byte) row;
                                                npc.setState(col, 0);
                                                addEntity(npc);
                                            }
                                            dirtyFlags = 3;
                                            break;
                                        }
                                    case 3:
                                        // An event without an owner has no actor to remove.
                                        if (event.owner != null) {
                                            event.owner.remove();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        case 14:
                            {
                                int col = scripts[event.scriptId][cursor] >> 14 & 0x3f;
                                int row = scripts[event.scriptId][cursor] >> 8 & 0x3f;
                                int layer = scripts[event.scriptId][cursor] >> 6 & 3;
                                int value = (scripts[event.scriptId][cursor] & 0x3f);
                                int mask;
                                // overwrite the layer's bits of one map cell
                                if (layer >= 0 && layer <= 4 && (mask = layerMasks[layer]) != 0) {
                                    byte shift = flags[layer + 1];
                                    // Cells outside mapCells are ignored, and so are layers whose
                                    // mask is 0.
                                    if (col >= 0 && row >= 0 && row < mapCells.length && col < mapCells[row].length) {
                                        // Value bits outside the mask are dropped, so with mask
                                        // 0x7, value 13 acts as 5. For example, with mask 0x7,
                                        // shift 3 and value 5 on cell 0xFF, clearing gives 0xC7
                                        // and the OR of 0x28 gives 0xEF.
                                        int bits = value & mask;
                                        mapCells[row][col] &= ~(mask << shift);
                                        mapCells[row][col] |= bits << shift;
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    // Action 9 keeps the actor queue, so a run of action-9 commands (queue actors
                    // in mode 0 or 4, then path them in mode 1) builds one group. Any other
                    // matched action empties it.
                    if (action != 9) {
                        event.targets.removeAllElements();
                    }
                }
                // The cursor moves past every command, matched or not, and is stored on the event
                // so the next call resumes here. A break out of scriptLoop skips this step, which
                // leaves the event parked on the command that broke out.
                cursor++;
                event.cursor = cursor;
            }
            // This is reached only when the loop ran to the end. The event is removed, and
            // scriptRunning is cleared only if no other event remains.
            if (event.cursor == scripts[event.scriptId].length) {
                eventQueue.removeElement(event);
                player.onEventEnd();
                event.targets.removeAllElements();
                if (eventQueue.size() == 0) {
                    scriptRunning = false;
                }
            }
            // handled is true only when a trigger-4 command matched. The map change and end-all
            // paths return true on their own.
            return handled;
        }
        // A missing script or a condition above 7 drops the event without calling onEventEnd.
        eventQueue.removeElement(event);
        return false;
    }

    private void setPhase(int slot, int diffType, int value) {
        // slot is 1-based: slot 1 sets bit 0.
        pendingAction |= 1 << (slot - 1);
        if (diffType == 0) {
            withheldAction = (byte) value;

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
            // Any other diffType sets withheldAction to -1, which handleKey treats as no restriction.
            withheldAction = -1;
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
                    player.typeData = GameCanvas.characterData[spriteId];
                    player.refreshSprite();
                }

                player.setState(dir, 0);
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
                // The first visit to a map allocates its per-map tables sized by scripts and
                // starts every npcStates entry at 1; an existing npcDialogs entry is kept.
                if (npcStates[mapIndex] == null) {
                    npcStates[mapIndex] = new byte[scripts.length];
                    byteTable[mapIndex] = new byte[scripts.length];
                    if (npcDialogs[mapIndex] == null) {
                        npcDialogs[mapIndex] = new short[scripts.length];
                    }

                    for (int idx = 0; idx < npcStates[mapIndex].length; ++idx) {
                        npcStates[mapIndex][idx] = 1;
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

            for (int row = 0; row < mapCells.length; ++row) {
                for (int col = 0; col < mapCells[row].length; ++col) {
                    // Each cell packs a terrain id, a 1-based monster index at shift flags[3]
                    // (mask layerMasks[2]) and an item index at shift flags[4] (mask layerMasks[3]); 0
                    // means none.
                    int monsterIdx = mapCells[row][col] >> flags[3] & layerMasks[2];
                    int itemIdx = mapCells[row][col] >> flags[4] & layerMasks[3];
                    if (monsterIdx > 0 || itemIdx > 0) {
                        Entity entity = null;
                        if (monsterIdx > 0) {
                            short spriteId = dataTable[1][monsterIdx - 1];
                            int info;
                            // Sprite info bits 4 to 9 below 40 make a plain Entity, anything
                            // higher a Monster.
                            if (((info = GameCanvas.characterData[spriteId]) >> 4 & 63) < 40) {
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
                            // monster on the same cell or when its npcStates entry is 8 or more.
                            if (entity != null || npcStates[mapIndex][itemIdx] >= 8) {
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
        String[] wrapped = canvas.wrapMarkup(Main.textTool.convert(msg), '|', GameCanvas.screenWidth);
        msgOffsets[this.logCursor] = 0;
        // A new line starts at offset 0, or at 5 - lineHeight while the previous line is still
        // below lineHeight + 5. Only the first wrapped line is kept.
        if (msgOffsets[this.msgLastIndex] < canvas.lineHeight + 5) {
            msgOffsets[this.logCursor] = -canvas.lineHeight + 5;
        }

        buffer[this.logCursor] = wrapped[0];
        // buffer and msgOffsets form a ring of 10 slots: logCursor runs 0 to 9 and msgLastIndex
        // names the slot just written.
        if (this.logCursor < 9) {
            this.msgLastIndex = this.logCursor++;
        } else {
            this.msgLastIndex = this.logCursor;
            this.logCursor = 0;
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
                            && other.vars[5] == 255 && other.intersects(box)) {
                        int[] stats = new int[7];
                        int kind;
                        // Only item kinds 1 to 6 carry stats; other kinds are added with all-zero
                        // stats.
                        if ((kind = player.itemAttr(other.attrs[5], 1, null)) < 7 && kind > 0) {
                            stats = player.getItemStats((byte) player.itemAttr(other.attrs[5], 16, null));
                        }

                        if (player.addRow(other.attrs[5], (short) 0, (short) stats[0], (short) 0, (short) stats[1], (short) stats[2],
                                (short) stats[3], (short) stats[4], (short) stats[5], (short) stats[6])) {
                            String[] name = {""};
                            player.itemAttr(other.attrs[5], 0, name);
                            MessageBar.show(new StringBuffer().append("获得").append(name[0]).toString());
                            other.remove();
                        } else {
                            ((Item) other).pickable = false;
                            MessageBar.show("背包已满");
                        }
                    }
                }

                // In this mode only entities of kind 40 or more, or 0 and below, can be hit.
                if (player.attrs[9] == 6) {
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
                                Effect effect = new Effect(other.attrs[7], 4, getTileByte(-1, other.attrs[7], 0, false), other);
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
                                Effect effect = new Effect(other.attrs[7], 4, getTileByte(-1, other.attrs[7], 0, false), other);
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
                            if ((terrain = (mapCells[ty][tx] >> flags[1] & layerMasks[0]) << 1) < 2) {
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
        return (terrainIdx = (mapCells[y][x] >> flags[1] & layerMasks[0]) << 1) < 2
                ? false
                : (this.values[terrainIdx - 1] & 15) == 0;
    }

    private void drawImageAt(Graphics g, int srcX, int srcY, int width, int height, int x, int y) {
        if (g == null) {
            return;
        }
        // The clip is width by height, and the image is offset so its point
        // (srcX, srcY) lands at (x, y).
        g.setClip(x, y, width, height);
        g.drawImage(this.background, x - srcX, y - srcY, 0);
    }

    private void drawTiles(Graphics g, int startCol, int startRow, int endCol, int endRow) {
        if (mapCells == null) {
            return;
        }
        // The draw buffer wraps both ways, so positions are taken modulo its size and folded back
        // after each step.
        int x = startCol * this.tileStepX % this.bufferWidth;
        int y = startRow * this.tileH % this.bufferHeight;

        for (int row = startRow; row <= endRow && row < mapCells.length; ++row) {
            int startX = x;

            for (int col = startCol; col <= endCol && col < mapCells[row].length; ++col) {
                int terrainIdx;
                // terrainIdx - 2 is the frame half of the pair whose mask isPassable reads at
                // terrainIdx - 1. Id 0, or an id past the table, is painted as a black 16×16
                // square.
                if ((terrainIdx = (mapCells[row][col] >> flags[1] & layerMasks[0]) << 1) > 0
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

    final short[] pixelToTile(int px, int py, short[] out, boolean inTiles) {
        // The result always goes into the shared coords array, so a later call overwrites it.
        int v = this.flags[7] * px + this.flags[6] * py - this.coords[10] * this.flags[7] * this.flags[6];
        if (!inTiles) {
            v *= this.tileSize[1];
        }

        if (v < 0 && inTiles) {
            this.coords[1] = -1;
        } else {
            // This solves the projection of tileToPixelInto backwards: the shared divisor is its
            // determinant, so v gives the row and u the column. With inTiles true a negative numerator
            // becomes -1, because integer division would truncate a small negative to 0 and put an
            // off-map point on the first row or column.
            this.coords[1] = (short) (v / (this.flags[7] * this.flags[9] + this.flags[6] * this.flags[8]));
        }

        if (this.flags[0] == 5) {
            px -= this.flags[10] >> 1;
        }

        int u = this.flags[8] * px - this.flags[9] * py + this.flags[9] * this.flags[7] * this.coords[10];
        if (!inTiles) {
            u *= this.tileSize[0];
        }

        if (u < 0 && inTiles) {
            this.coords[0] = -1;
        } else {
            this.coords[0] = (short) (u / (this.flags[6] * this.flags[8] + this.flags[9] * this.flags[7]));
        }

        return this.coords;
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
                this.coords[3] = 0;
                this.coords[2] = 0;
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
                if (this.scriptRunning && this.withheldAction != 0) {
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
        int idx = this.scanIndex;

        // The scan resumes from scanIndex. A sprite whose checkEvent(1) fires ends the pass by
        // moving scanIndex past the list, and queued events stop the scan after the current sprite
        // so they run first.
        while (idx < sprites.size()) {
            if (((Entity) sprites.elementAt(idx)).checkEvent(1)) {
                this.scanIndex = sprites.size();
                break;
            }

            if (this.eventQueue.size() > 0) {
                ++this.scanIndex;
                break;
            }

            ++idx;
            ++this.scanIndex;
        }
    }

    private void dispatchKey(int key) {
        int idx = 0;

        // The key goes to sprites, then bullets, then active entities; the first handler
        // returning true consumes it and later groups are skipped.
        while (true) {
            if (idx < sprites.size()) {
                if (!((Entity) sprites.elementAt(idx)).handleInput(key)) {
                    ++idx;
                    continue;
                }
                break;
            }

            idx = 0;

            while (true) {
                if (idx < bullets.size()) {
                    if (!((Entity) bullets.elementAt(idx)).handleInput(key)) {
                        ++idx;
                        continue;
                    }
                    break;
                }

                for (idx = 0; idx < this.activeEntities.size(); ++idx) {
                    if (((Entity) this.activeEntities.elementAt(idx)).handleInput(key)) {
                        break;
                    }
                }

                return;
            }

            return;
        }
    }

    private void startEvent(int trigger, boolean queued) {
        int state = getStateValue(1, 0, false);
        // With queued set the effect is queued only once scripts exists. Otherwise both tables
        // become single-entry ones built from the global texts and offsets and the effect starts
        // directly. phase advances either way.
        if (queued) {
            if (scripts != null) {
                Effect effect = new Effect(0, trigger, getTileByte(-1, 0, 0, false), null);
                eventQueue.addElement(effect);
                getStateValue(0, 13, true);
            }
        } else {
            labels = new String[1][];
            scripts = new int[1][];
            labels[0] = GameCanvas.texts;
            scripts[0] = GameCanvas.globalScript;
            runTask(new Effect(0, trigger, state, null));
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

    private void processTurnInput(int key, int state) {
        switch (state) {
            case 4:
            case 6:
                if (!GameCanvas.isKeyMatch(20, key) && GameCanvas.isKeyMatch(19, key)) {
                    this.dirtyFlags = 0;
                    this.canvas.scrollIndex = 0;
                    this.player.prepareMenu();
                    GameData.slotIds = this.player.buildSkillList(15, 16, 17, 18);
                    this.player.pause();
                    this.getStateValue(0, 14, true);
                    int spot = 0;

                    while (spot < 45) {
                        if (spot != this.getStateValue(2, 0, false)) {
                            ++spot;
                            continue;
                        }

                        // A spot x left of entry 90 or right of entry 92 sets offsetX to bring it
                        // 6 pixels inside that edge.
                        if (this.worldMapBounds[spot << 1] < this.worldMapBounds[90]) {
                            this.offsetX = this.worldMapBounds[90] - this.worldMapBounds[spot << 1] + 6;
                        } else if (this.worldMapBounds[spot << 1] > this.worldMapBounds[92]) {
                            this.offsetX = -(this.worldMapBounds[spot << 1] - this.worldMapBounds[92] + 6);
                        }

                        if (this.worldMapBounds[(spot << 1) + 1] < this.worldMapBounds[91]) {
                            this.offsetY = this.worldMapBounds[91] - this.worldMapBounds[(spot << 1) + 1] + 6;
                        } else if (this.worldMapBounds[(spot << 1) + 1] > this.worldMapBounds[93]) {
                            this.offsetY = (this.worldMapBounds[93] - this.worldMapBounds[(spot << 1) + 1] - 6);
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
                        this.player.vars[9] = 0;
                    }

                    this.dirtyFlags |= 5;
                    // withheldAction 0 allows moving only after moving or acting, 1 allows attacking
                    // only while attrs[9] is 0, and 2 allows ending only after acting; -1 lifts
                    // all three.
                    if (this.withheldAction == 0) {
                        this.canMove = this.player.hasMoved || this.player.hasActed;
                    } else {
                        this.canMove = true;
                    }

                    if (this.withheldAction == 1) {
                        this.canAttack = this.player.attrs[9] == 0;
                    } else {
                        this.canAttack = true;
                    }

                    if (this.withheldAction == 2) {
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
    /**
     * Handles one key for one tick. It returns true only while finished is set; every other path
     * returns false. Key 0 means no key (states 11, 12, 100 and 101 test for it) and -1 is used
     * for internal calls.
     */
    final boolean handleKey(int key) {
        // finished starts true, so nothing runs until it is cleared.
        if (finished) {
            return true;
        }
        counters[0]++;
        int state = getStateValue(0, 0, false);
        if (dirty) {
            dirty = false;
            canvas.resetInput();
        }
        // Outside script mode and turn input, a key is tested against the pendingAction bitmask.
        // findKeyBit gives -1 when the key matches no bit.
        if (state != 13 && !tutorialTurn) {
            if (pendingAction != 0) {
                int bit;
                if ((bit = findKeyBit(key)) != -1) {
                    // Clears the matched bit; for example, bit 2 turns 0b0110 into 0b0010.
                    pendingAction &= ~(1 << bit);
                    if (withheldAction != -1) {
                        player.handleInput(-1);
                    }
                    // tutorialTurn routes this and later keys into processTurnInput until all three
                    // turn flags are set.
                    tutorialTurn = true;
                }
            } else if (autoSaveFlag) {
                Effect effect = new Effect(0, 6, getTileByte(-1, 0, 0, false), null, false);
                eventQueue.addElement(effect);
                getStateValue(0, 13, true);
                // The recursive call reads state 13 and so skips the block above, which keeps the
                // recursion to one level. It lets the queued effect start on this same call.
                handleKey(-1);
                return false;
            }
        }
        handled: {
            if (tutorialTurn) {
                processTurnInput(-1, state);
                if (canAttack && canMove && canEnd) {
                    // withheldAction is reset only once every pending bit has been consumed.
                    if (pendingAction == 0) {
                        withheldAction = -1;
                    }
                    tutorialTurn = false;
                }
            } else {
                // Breaking this label skips the shared phase sequence and goes straight to refresh
                // and state 4. States 1 and 2 (after phase 2) fall through to that sequence
                // instead.
                spawnPhase: {
                    switch (state) {
                        case 0:
                            switch (phase) {
                                case 0:
                                    startEvent(0, false);
                                    return false;
                                case 1:
                                    loadLevelData();
                                    player.init();
                                    getStateValue(0, 1, true);
                                    phase = 0;
                                    break;
                                default:
                                    break;
                            }
                            break handled;
                        case 1:
                            break;
                        case 2:
                            switch (phase) {
                                case 0:
                                    startEvent(0, true);
                                    // Groups 0 and 1 are skipped here; group 0 is used by the
                                    // prompt effect and group 1 by state 4.
                                    nextGroup = 2;
                                    return false;
                                case 1:
                                    // All remaining groups run in one call. The phase advances
                                    // once nextGroup has covered scripts.
                                    for (int index = nextGroup; index < scripts.length; index++) {
                                        nextGroup++;
                                        Effect effect = new Effect(index, 0, getTileByte(-1, index, 0, false), null);
                                        eventQueue.addElement(effect);
                                        runTask(effect);
                                        // A null entry means the group has no script. A step short
                                        // of the entry's length means the script paused, so it is
                                        // queued and handed to state 13.
                                        if (scripts[effect.scriptId] != null && effect.cursor != scripts[effect.scriptId].length) {
                                            eventQueue.addElement(effect);
                                            getStateValue(0, 13, true);
                                        }
                                    }
                                    if (scripts.length == nextGroup) {
                                        phase++;
                                        nextGroup = 0;
                                    }
                                    return false;
                                case 2:
                                    getStateValue(0, 1, true);
                                    phase = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            break spawnPhase;
                        case 4:
                            switch (phase) {
                                case 0:
                                    // Remembers slot 2, the current tile, before group 1 runs.
                                    // State 6 is entered only if that script left the tile
                                    // unchanged.
                                    savedMap = getStateValue(2, 0, false);
                                    eventQueue.removeAllElements();
                                    // Group 1 exists only when scripts has more than one entry.
                                    if (scripts.length > 1) {
                                        Effect effect = new Effect(1, 12, getTileByte(-1, 1, 0, false), null);
                                        eventQueue.addElement(effect);
                                        getStateValue(0, 13, true);
                                    }
                                    phase++;
                                    return false;
                                case 1:
                                    if (savedMap == getStateValue(2, 0, false)) {
                                        getStateValue(0, 6, true);
                                    }
                                    phase = 0;
                                    break;
                                default:
                                    break;
                            }
                            break handled;
                        case 5:
                            return false;
                        case 6:
                            switch (key) {
                                case -9:
                                case -6:
                                    {
                                        dirtyFlags = 0;
                                        canvas.scrollIndex = 0;
                                        player.prepareMenu();
                                        GameData.slotIds = player.buildSkillList(15, 16, 17, 18);
                                        player.pause();
                                        getStateValue(0, 14, true);
                                        canvas.rowStep = 0;
                                        int index = 0;
                                        // scroll so that the current tile lies inside the view bounds (worldMapBounds[90..93])
                                        while (index < 45) {
                                            if (index != getStateValue(2, 0, false)) {
                                                index++;
                                                continue;
                                            }
                                            // Tile 7's x is at worldMapBounds[14]. If that x is 10 and
                                            // the left bound is 20, offsetX = 20 - 10 + 6 = 16,
                                            // which keeps a 6-unit margin.
                                            if (worldMapBounds[index << 1] < worldMapBounds[90]) {
                                                offsetX = worldMapBounds[90] - worldMapBounds[index << 1] + 6;
                                            } else if (worldMapBounds[index << 1] > worldMapBounds[92]) {
                                                offsetX = -(worldMapBounds[index << 1] - worldMapBounds[92] + 6);
                                            }
                                            if (worldMapBounds[(index << 1) + 1] < worldMapBounds[91]) {
                                                offsetY = worldMapBounds[91] - worldMapBounds[(index << 1) + 1] + 6;
                                            } else if (worldMapBounds[(index << 1) + 1] > worldMapBounds[93]) {
                                                offsetY = (worldMapBounds[93] - worldMapBounds[(index << 1) + 1] - 6);
                                            }
                                            break;
                                        }
                                        canvas.resetInput();
                                        break;
                                    }
                                case -8:
                                case -7:
                                    {
                                        // Outside confirmMode, the shop opens directly on the shop
                                        // side (animFrame 0) with the cursor in the side menu
                                        // (animStep 1).
                                        if (!confirmMode) {
                                            canvas.running = true;
                                            enterSection(0, 4, false);
                                            animFrame = 0;
                                            animStep = 1;
                                            dialogStage = -1;
                                            bossAction = 0;
                                            canvas.resetInput();
                                            break;
                                        }
                                        player.pause();
                                        canvas.setState(GameCanvas.storeMenuState);
                                        // enemyHp[0] holds the menu cursor of states 11 and 100,
                                        // starting at entry 0.
                                        enemyHp[0] = 0;
                                        getStateValue(0, 11, true);
                                        canvas.resetInput();
                                        break;
                                    }
                                default:
                                    break;
                            }
                            if (!player.handleInput(key)) {
                                // The value 5 does not include bit 2, so this alone does not
                                // rebuild the entity list.
                                dirtyFlags |= 5;
                                player.update();
                                Ticker.tick();
                                dispatchKey(key);
                                break handled;
                            }
                            return false;
                        case 7:
                            {
                                // Kept so the info panel is refreshed only when the cursor
                                // actually moved.
                                byte previousTarget = bossTarget;
                                canvas.resetInput();
                                // While a shop dialog is open, movement keys (the negative arrow
                                // codes and digits 2, 4, 6, 8) are swallowed so the cursor cannot
                                // move under it.
                                if (detailShown) {
                                    switch (key) {
                                        case -4:
                                        case -3:
                                        case -2:
                                        case -1:
                                        case 50:
                                        case 52:
                                        case 54:
                                        case 56:
                                            return false;
                                        default:
                                            break;
                                    }
                                }
                                switch (key) {
                                    case -8:
                                    case -7:
                                        {
                                            // Back closes an open dialog first. Otherwise it
                                            // leaves the shop, resets every shop field and the
                                            // key-tap tracking, and returns to state 6.
                                            if (detailShown) {
                                                detailShown = false;
                                                dialogStage = -1;
                                                break;
                                            }
                                            canvas.lastKeyTime = System.currentTimeMillis();
                                            canvas.keyTapCount = 0;
                                            canvas.doubleTap = false;
                                            canvas.lastKey = -1;
                                            detailShown = false;
                                            dialogStage = -1;
                                            animStep = -1;
                                            animFrame = -1;
                                            bossAction = -1;
                                            bossTarget = -1;
                                            slotItems = null;
                                            inventoryTab = 0;
                                            scrolledRows = 0;
                                            getStateValue(0, 6, true);
                                            canvas.resetInput();
                                            canvas.running = false;
                                            return false;
                                        }
                                    case -6:
                                    case -5:
                                    case 53:
                                        if (animStep == 2) {
                                            // buying from the shop
                                            if (animFrame == 0 && slotItems[bossTarget] != 0 && animStep == 2) {
                                                int price = player.itemAttr(slotItems[bossTarget], 9, null);
                                                if (!detailShown) {
                                                    detailShown = true;
                                                    cursorMoved = false;
                                                    textScrollY = 0;
                                                    canvas.boxVisible = false;
                                                    if (player.getValue(10) >= price) {
                                                        if (!GameData.isBagFull()) {
                                                            messages = canvas.splitLines(GameCanvas.texts[26]);
                                                            // texts[26] must split into at least three pieces;
                                                            // the price is inserted between the first and the
                                                            // second.
                                                            detailLines = canvas.wrapMarkup(messages[0] + "$1" + price + "$" + messages[1] + messages[2], '|', 100);
                                                            dialogStage = 2;
                                                            textScrollY = 0;
                                                            break;
                                                        }
                                                        dialogStage = 0;
                                                        detailLines = canvas.wrapMarkup("$1背包已满!$", '|', 100);
                                                        textScrollY = 0;
                                                        break;
                                                    }
                                                    dialogStage = 1;
                                                    detailLines = canvas.wrapMarkup("$1金钱不足!$", '|', 100);
                                                    textScrollY = 0;
                                                    break;
                                                }
                                                if (dialogStage == 2) {
                                                    player.addStat(-price, 10);
                                                    player.addItem(slotItems[bossTarget], 0);
                                                    dialogStage = 3;
                                                    canvas.boxVisible = false;
                                                    detailLines = canvas.wrapMarkup("$1购买成功!请检查背包$", '|', 100);
                                                    textScrollY = 0;
                                                    break;
                                                }
                                                detailShown = false;
                                                dialogStage = -1;
                                                break;
                                            }
                                            // selling from the bag
                                            if (animFrame == 1 && animStep == 2) {
                                                short itemId;
                                                // An empty slot has id 0 and opens no dialog.
                                                if ((itemId = GameData.itemTable[bossTarget][0]) != 0) {
                                                    if (dialogStage == -1) {
                                                        detailShown = true;
                                                        cursorMoved = false;
                                                        canvas.boxVisible = false;
                                                        dialogStage = 0;
                                                        detailLines = canvas.wrapMarkup("$1确定定要出售此物品吗？$", '|', 100);
                                                        textScrollY = 0;
                                                        break;
                                                    }
                                                    if (dialogStage == 0) {
                                                        detailShown = true;
                                                        cursorMoved = false;
                                                        // Selling credits a fifth of the price to stat 10,
                                                        // for example 24 coins for an item priced 120. The
                                                        // id is held in itemId, so the message below still
                                                        // prices the sold item after GameData.removeItem.
                                                        player.stats[10] += player.itemAttr(itemId, 9, null) / 5;
                                                        GameData.removeItem(bossTarget);
                                                        canvas.boxVisible = false;
                                                        dialogStage = 2;
                                                        textScrollY = 0;
                                                        detailLines = canvas.wrapMarkup("获得" + player.itemAttr(itemId, 9, null) / 5 + "金币", '|', 100);
                                                        break;
                                                    }
                                                    detailShown = false;
                                                    dialogStage = -1;
                                                    break;
                                                }
                                                // The closing press of the result dialog lands here
                                                // when the sale emptied the slot.
                                                if (dialogStage == 2) {
                                                    detailShown = false;
                                                    dialogStage = -1;
                                                }
                                            }
                                        }
                                        break;
                                    case -4:
                                    case 54:
                                        switch (animStep) {
                                            // animStep 0 is the tab row: shop at animFrame 0, bag
                                            // at 1. While canvas.running is set, as it is whenever
                                            // this class opens the shop, right does nothing here
                                            // and up from the side menu cannot reach this row.
                                            case 0:
                                                if (!canvas.running) {
                                                    if (animFrame == 0) {
                                                        animFrame = 1;
                                                        dialogStage = -1;
                                                        bossTarget = -1;
                                                        canvas.rowStep = 0;
                                                    } else if (animFrame == 1) {}
                                                }
                                                break;
                                            case 1:
                                                animStep = 2;
                                                bossTarget = 0;
                                                break;
                                            case 2:
                                                if (animFrame == 0) {
                                                    // The shop grid has 4 columns; right stops at the
                                                    // last column instead of wrapping.
                                                    if (bossTarget % 4 < 3) {
                                                        bossTarget++;
                                                    }
                                                } else if (bossTarget < 24) {
                                                    bossTarget++;
                                                    if (bossTarget % 5 == 0) {
                                                        canvas.rowStep++;
                                                        if (bossTarget / 5 > 2) {
                                                            scrolledRows++;
                                                        } else {
                                                            scrolledRows = 0;
                                                        }
                                                    }
                                                }
                                                cursorMoved = true;
                                                textScrollY = 0;
                                                lastInputTime = System.currentTimeMillis();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case -3:
                                    case 52:
                                        switch (animStep) {
                                            case 0:
                                                if (animFrame == 1) {
                                                    animFrame = 0;
                                                    dialogStage = -1;
                                                    bossTarget = -1;
                                                }
                                                break;
                                            case 2:
                                                if (animFrame == 0) {
                                                    if (bossTarget > 0) {
                                                        bossTarget--;
                                                        break;
                                                    }
                                                    if (animFrame == 0) {
                                                        animStep = 1;
                                                        bossTarget = -1;
                                                    }
                                                    break;
                                                }
                                                if (bossTarget > 0) {
                                                    bossTarget--;
                                                    // Stepping back across a row start, for example 15
                                                    // to 14, lowers rowStep. scrolledRows resets because row 2
                                                    // is within the first three rows.
                                                    if (bossTarget % 5 == 4) {
                                                        canvas.rowStep--;
                                                        if (bossTarget / 5 > 2) {
                                                            scrolledRows--;
                                                        } else {
                                                            scrolledRows = 0;
                                                        }
                                                    }
                                                }
                                                textScrollY = 0;
                                                lastInputTime = System.currentTimeMillis();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case -2:
                                    case 56:
                                        switch (animStep) {
                                            case 0:
                                                if (animFrame == 0) {
                                                    animStep = 1;
                                                    bossAction = 0;
                                                    break;
                                                }
                                                animStep = 2;
                                                bossTarget = 0;
                                                cursorMoved = true;
                                                textScrollY = 0;
                                                lastInputTime = System.currentTimeMillis();
                                                break;
                                            case 1:
                                                // The side menu has entries 0..3.
                                                if (bossAction < 3) {
                                                    setSideCursor(bossAction + 1);
                                                }
                                                break;
                                            case 2:
                                                if (animFrame == 0) {
                                                    // Shop rows run from 0 to 4, so down stops at row 4.
                                                    if (bossTarget / 4 < 4) {
                                                        bossTarget += 4;
                                                    }
                                                } else {
                                                    // In the bag, down is allowed from slots 0..19; for
                                                    // example, 17 goes to 22 in row 4.
                                                    if ((bossTarget + 5) / 5 <= 4) {
                                                        bossTarget += 5;
                                                        canvas.rowStep++;
                                                        if (bossTarget / 5 > 2) {
                                                            scrolledRows++;
                                                        } else {
                                                            scrolledRows = 0;
                                                        }
                                                    }
                                                    textScrollY = 0;
                                                    lastInputTime = System.currentTimeMillis();
                                                }
                                                cursorMoved = true;
                                                textScrollY = 0;
                                                lastInputTime = System.currentTimeMillis();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case -1:
                                    case 50:
                                        switch (animStep) {
                                            case 1:
                                                if (bossAction > 0) {
                                                    setSideCursor(bossAction - 1);
                                                    break;
                                                }
                                                if (!canvas.running) {
                                                    animStep = 0;
                                                    bossAction = -1;
                                                    bossTarget = -1;
                                                    cursorMoved = false;
                                                    textScrollY = 0;
                                                }
                                                break;
                                            case 2:
                                                // Up from the shop's top row returns to the side
                                                // menu; from the bag's top row it returns to the tab
                                                // row.
                                                if (animFrame == 0) {
                                                    if (bossTarget / 4 > 0) {
                                                        bossTarget -= 4;
                                                        cursorMoved = true;
                                                        textScrollY = 0;
                                                        lastInputTime = System.currentTimeMillis();
                                                        break;
                                                    }
                                                    bossTarget = -1;
                                                    animStep = 1;
                                                    break;
                                                }
                                                if (bossTarget / 5 > 0) {
                                                    bossTarget -= 5;
                                                    canvas.rowStep--;
                                                    if (bossTarget / 5 > 2) {
                                                        scrolledRows--;
                                                    } else {
                                                        scrolledRows = 0;
                                                    }
                                                    textScrollY = 0;
                                                    lastInputTime = System.currentTimeMillis();
                                                    break;
                                                }
                                                bossTarget = -1;
                                                animStep = 0;
                                                cursorMoved = false;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // The panel is shown only in the grid with no dialog open: shop
                                // slots use slotItems, and bag slots use GameData.itemTable columns 0 and 2.
                                if (animStep == 2 && dialogStage == -1 && previousTarget != bossTarget) {
                                    if (animFrame == 0) {
                                        cursorMoved = true;
                                        textScrollY = 0;
                                        lastInputTime = System.currentTimeMillis();
                                        inventoryTab = 1;
                                        canvas.showItemInfo(slotItems[bossTarget], 0, 156);
                                    } else {
                                        inventoryTab = 2;
                                        short itemId = GameData.itemTable[bossTarget][0];
                                        canvas.showItemInfo(itemId, GameData.itemTable[bossTarget][2], 156);
                                    }
                                }
                                return false;
                            }
                        case 8:
                            slotItems = null;
                            getStateValue(0, 6, true);
                            return false;
                        case 9:
                            getStateValue(0, 6, true);
                            return false;
                        case 10:
                            return false;
                        case 11:
                            if (key != 0) {
                                // The first non-zero key only arms confirmPending, so the key that
                                // opened the menu is not acted on.
                                if (!confirmPending) {
                                    confirmPending = true;
                                } else {
                                    enemyHp[0] = GameCanvas.wrapIndex(enemyHp[0], canvas.menuLabels.length, key, 12, 1, canvas.menuLabels.length);
                                    switch (key) {
                                        case -8:
                                        case -7:
                                            enemyHp[0] = -1;
                                            getStateValue(0, 6, true);
                                            player.resume();
                                            canvas.resetInput();
                                            break;
                                        case -6:
                                        case -5:
                                        case 53:
                                            if (enemyHp[0] == 0) {
                                                canvas.running = true;
                                                enterSection(0, 4, false);
                                                animFrame = 0;
                                                animStep = 1;
                                                dialogStage = -1;
                                                bossAction = 0;
                                                canvas.resetInput();
                                                canvas.resetInput();
                                                break;
                                            }
                                            if (enemyHp[0] == 1) {
                                                // When shopFlags bits 6..9 are all set (for example
                                                // 0x3C0), entry 1 is ignored and the menu re-arms.
                                                if ((GameCanvas.purchaseFlags >> 6 & 1) != 0 && (GameCanvas.purchaseFlags >> 7 & 1) != 0
                                                        && (GameCanvas.purchaseFlags >> 8 & 1) != 0 && (GameCanvas.purchaseFlags >> 9 & 1) != 0) {
                                                    confirmPending = false;
                                                    break;
                                                }
                                                canvas.setShopOptions(playerName);
                                                enemyMaxHp[0] = 0;
                                                getStateValue(0, 100, true);
                                                canvas.resetInput();
                                                canvas.resetInput();
                                                break;
                                            }
                                            if (enemyHp[0] != 1 && enemyHp[0] != 0) {
                                                System.out.println("" + enemyHp[0]);
                                                // Entry 14 is refused while stat 11 is above 94.
                                                if (canvas.menuIds[enemyHp[0]] == 14 && player.stats[11] > 94) {
                                                    confirmPending = false;
                                                    break;
                                                }
                                                // The record is made only for menu ids whose
                                                // popupFlags bit is clear.
                                                if ((GameCanvas.popupFlags >> canvas.menuIds[enemyHp[0]] & 1) == 0) {
                                                    GlobalStats.getInstance().purchase(Main.instance, canvas.menuIds[enemyHp[0]]);
                                                }
                                                canvas.setState(GameCanvas.storeMenuState);
                                                enemyHp[0] = 0;
                                            }
                                            canvas.resetInput();
                                            break;
                                        default:
                                            canvas.resetInput();
                                            break;
                                    }
                                }
                            }
                            canvas.resetInput();
                            break handled;
                        // Closes only on -5, returning to state 6 with the player resumed.
                        case 12:
                            if (key != 0) {
                                switch (key) {
                                    case -5:
                                        getStateValue(0, 6, true);
                                        player.resume();
                                        break;
                                    default:
                                        break;
                                }
                                canvas.resetInput();
                            }
                            canvas.resetInput();
                            break handled;
                        case 13:
                            {
                                Effect effect = null;
                                // Only the last queued effect is ticked. An empty queue ends
                                // script mode and restores the state held in previousState.
                                if (eventQueue.size() > 0) {
                                    (effect = (Effect) eventQueue.elementAt(eventQueue.size() - 1)).tick();
                                }
                                if (effect == null) {
                                    scriptRunning = false;
                                    canInput = true;
                                    getStateValue(0, previousState, true);
                                    GameCanvas.menuReady = true;
                                    break handled;
                                }
                                // After a -7 cancel in effect state 11 has set awaitingAck, the
                                // next tick closes a step that is still waiting for input and
                                // clears the player's skip flags. Any other non-idle state only
                                // clears the flags and the acknowledgement.
                                if (awaitingAck) {
                                    if (effect.state == 11 || effect.state == 12 || effect.state == 11 || effect.state == 1 && effect.args[4] == 4) {
                                        getStateValue(0, 13, true);
                                        withheldAction = -1;
                                        effect.state = 0;
                                        effect.cursor++;
                                        player.skipTurn = false;
                                        player.skipCheck = false;
                                        player.needRedraw = true;
                                        pendingAction = 0;
                                    } else if (effect.state != 0) {
                                        player.skipTurn = false;
                                        player.skipCheck = false;
                                        player.needRedraw = true;
                                        awaitingAck = false;
                                    }
                                }
                                switch (effect.state) {
                                    case 0:
                                        runTask(effect);
                                        break handled;
                                    case 1:
                                        {
                                            if (effect.args[4] == 1) {
                                                skipDialog = false;
                                            }
                                            canInput = false;
                                            String[] lines;
                                            // The label is split again on every tick, so the
                                            // prefixes are stripped from a fresh copy each time
                                            // and the stored label is never changed.
                                            int length = (lines = canvas.splitLines(labels[effect.scriptId][effect.args[3]])).length;
                                            short[] portrait = null;
                                            char first = lines[effect.args[5]].charAt(0);
                                            boolean hasSpeaker = false;
                                            int target = -1;
                                            // "@n@" prefix: speaker n, 0 being the player
                                            if (first == '@') {
                                                hasSpeaker = true;
                                                lines[effect.args[5]] = lines[effect.args[5]].substring(1);
                                                int markEnd = lines[effect.args[5]].indexOf("@");
                                                int speaker = Integer.parseInt(lines[effect.args[5]].substring(0, markEnd));
                                                canvas.playerSpeaking = speaker == 0;
                                                lines[effect.args[5]] = lines[effect.args[5]].substring(markEnd + 1);
                                                try {
                                                    // If the speaker has no frames at element 1, or the
                                                    // lookup throws, the line is shown with no portrait.
                                                    portrait = (short[]) canvas.sectionLists[speaker].elementAt(1);
                                                } catch (Exception e1) {}
                                            }
                                            // "^n^" prefix: move towards sprite n first, 0 being the player
                                            if (!hasSpeaker && first == '^') {
                                                lines[effect.args[5]] = lines[effect.args[5]].substring(1);
                                                int markEnd = lines[effect.args[5]].indexOf("^");
                                                target = Integer.parseInt(lines[effect.args[5]].substring(0, markEnd));
                                                lines[effect.args[5]] = lines[effect.args[5]].substring(markEnd + 1);
                                            } else if (hasSpeaker && lines[effect.args[5]].charAt(0) == '^') {
                                                lines[effect.args[5]] = lines[effect.args[5]].substring(1);
                                                int markEnd = lines[effect.args[5]].indexOf("^");
                                                target = Integer.parseInt(lines[effect.args[5]].substring(0, markEnd));
                                                lines[effect.args[5]] = lines[effect.args[5]].substring(markEnd + 1);
                                            }
                                            // The walk before a line happens only while args[0] is
                                            // non-zero. Target 0 walks to the player; a sprite
                                            // target with no matching attrs[7] leaves x and y at
                                            // -1.
                                            if (effect.args[0] != 0 && target != -1) {
                                                short x = -1;
                                                short y = -1;
                                                if (target != 0) {
                                                    for (int i = 0; i < sprites.size(); i++) {
                                                        Entity entity;
                                                        if ((entity = (Entity) sprites.elementAt(i)).attrs[7] == target) {
                                                            x = entity.vars[0];
                                                            y = entity.vars[1];
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    x = player.vars[0];
                                                    y = player.vars[1];
                                                }
                                                effect.args[0] = 16;
                                                effect.args[1] = x;
                                                effect.args[2] = y;
                                                effect.state = 5;
                                                canInput = true;
                                                break handled;
                                            }
                                            // With skipDialog set, the remaining lines are skipped:
                                            // the effect walks to the player and then resumes at
                                            // the last line.
                                            if (skipDialog) {
                                                if (effect.args[5] != length - 1) {
                                                    short x = player.vars[0];
                                                    short y = player.vars[1];
                                                    effect.args[0] = 16;
                                                    effect.args[1] = x;
                                                    effect.args[2] = y;
                                                    effect.state = 5;
                                                    canInput = true;
                                                    effect.args[5] = length - 1;
                                                    break handled;
                                                }
                                            } else if (!effect.waiting) {
                                                effect.waiting = true;
                                                if (effect.args[5] + 1 >= length && effect.args[4] != 4) {
                                                    canInput = true;
                                                }
                                                canvas.boxIcons = null;
                                                canvas.showDialog(lines[effect.args[5]], portrait, effect.args[4]);
                                                break handled;
                                            }
                                            effect.args[5]++;
                                            effect.args[0] = 16;
                                            effect.waiting = false;
                                            // Once past the last line, the effect returns to state
                                            // 0 and moves to its next script step.
                                            if (effect.args[5] >= length) {
                                                effect.state = 0;
                                                effect.cursor++;
                                            }
                                            break handled;
                                        }
                                    case 2:
                                        if (canvas.selection == 0) {
                                            // The label index sits in bits 15..19 of the step
                                            // entry. For example, an entry of 0x68000 gives
                                            // 0x68000 >> 15 = 13, so labels[group][13] is shown.
                                            int labelIndex = scripts[effect.scriptId][effect.cursor] >> 15 & 0x1f;
                                            canvas.showPrompt(labels[effect.scriptId][labelIndex], 5);
                                            break handled;
                                        }
                                        // The answer to the prompt queues a follow-up effect for
                                        // the same group, type 9 for choice 1 and type 10
                                        // otherwise, carrying the same extra data.
                                        if (canvas.selection == 1) {
                                            Effect next = new Effect(effect.scriptId, 9, getTileByte(-1, effect.scriptId, 0, false), effect.owner);
                                            eventQueue.addElement(next);
                                        } else {
                                            Effect next = new Effect(effect.scriptId, 10, getTileByte(-1, effect.scriptId, 0, false), effect.owner);
                                            eventQueue.addElement(next);
                                        }
                                        effect.state = 0;
                                        effect.cursor++;
                                        break handled;
                                    case 4:
                                        stepToward(effect, true);
                                        break handled;
                                    case 5:
                                        stepToward(effect, false);
                                        break handled;
                                    case 6:
                                        // Walking backwards keeps the indices valid if apply
                                        // removes an entity from targets. The step ends only once
                                        // targets is empty.
                                        for (int i = effect.targets.size() - 1; i >= 0; i--) {
                                            ((Entity) effect.targets.elementAt(i)).apply(effect);
                                        }
                                        if (effect.targets.size() == 0) {
                                            effect.targets.removeAllElements();
                                            // Assigning 3 drops the other bits but keeps the
                                            // rebuild bit.
                                            dirtyFlags = 3;
                                            effect.state = 0;
                                            effect.cursor++;
                                        }
                                        break handled;
                                    case 7:
                                        for (int i = 0; i < effect.targets.size(); i++) {
                                            Entity entity;
                                            int interval;
                                            // An entity advances one animation frame every
                                            // interval ticks, where interval = (mode & 0xf) *
                                            // speed. For example, mode 0x23 with speed 2 gives 6,
                                            // so vars[9] advances when the tick counter vars[3] is
                                            // a multiple of 6. An interval below 2 advances every
                                            // tick.
                                            if ((interval = ((entity = (Entity) effect.targets.elementAt(i)).mode & 0xf) * entity.speed) < 2
                                                    || entity.vars[3] % interval == 0) {
                                                entity.vars[9]++;
                                            }
                                            entity.vars[3]++;
                                        }
                                        // Entities whose frame has run past the end of
                                        // sprite[vars[5]] are dropped. The loop runs backwards
                                        // because it removes elements.
                                        for (int i = effect.targets.size() - 1; i >= 0; i--) {
                                            Entity entity;
                                            if ((entity = (Entity) effect.targets.elementAt(i)).vars[9] >= entity.sprite[entity.vars[5]].length) {
                                                effect.targets.removeElement(entity);
                                            }
                                        }
                                        if (effect.targets.size() == 0) {
                                            effect.targets.removeAllElements();
                                            dirtyFlags = 3;
                                            effect.state = 0;
                                            effect.cursor++;
                                        }
                                        break handled;
                                    case 8:
                                        {
                                            short animId = dataTable[1][effect.args[0]];
                                            short[][] frames = GameCanvas.tiles[animId];
                                            // Each frame is held for two ticks, since frameIndex /
                                            // 2 is the frame number. A 5-frame sequence takes 10
                                            // ticks per loop, and args[3] counts loops until it
                                            // equals args[2].
                                            if (frameIndex / 2 < frames[effect.args[1]].length) {
                                                animFrames = frames[effect.args[1]];
                                                frameIndex++;
                                            }
                                            if (frameIndex / 2 >= frames[effect.args[1]].length) {
                                                effect.args[3]++;
                                                frameIndex = 0;
                                                animFrames = null;
                                                dirtyFlags = 3;
                                            }
                                            if (effect.args[3] == effect.args[2]) {
                                                effect.state = 0;
                                                effect.cursor++;
                                            }
                                            break handled;
                                        }
                                    case 9:
                                        if (letterboxIn) {
                                            // For example, with gaugeStep 64 and gaugeTicks 4, the
                                            // gauge is 4 * 64 / 5 = 51, or (5 - 4) * 64 / 5 = 12
                                            // while the bars come in. Integer division rounds down.
                                            gaugeValue = (5 - gaugeTicks) * gaugeStep / 5;
                                        } else {
                                            gaugeValue = gaugeTicks * gaugeStep / 5;
                                        }
                                        // The step completes on the call where gaugeTicks is 0,
                                        // which leaves it at -1.
                                        if (gaugeTicks-- == 0) {
                                            effect.state = 0;
                                            effect.cursor++;
                                        }
                                        break handled;
                                    case 10:
                                        if (!shaking) {
                                            effect.state = 0;
                                            effect.cursor++;
                                        }
                                        break handled;
                                    case 11:
                                        {
                                            boolean matched = false;
                                            if (pendingAction != 0) {
                                                int bit = findKeyBit(key);
                                                // -7 abandons the wait: the step ends, every pending
                                                // bit is cleared, and previousState 6 sends the screen back
                                                // to state 6 once the queue empties.
                                                if (key == -7) {
                                                    getStateValue(0, 13, true);
                                                    withheldAction = -1;
                                                    effect.state = 0;
                                                    effect.cursor++;
                                                    canvas.resetInput();
                                                    player.skipTurn = false;
                                                    player.needRedraw = true;
                                                    player.skipCheck = false;
                                                    awaitingAck = true;
                                                    pendingAction = 0;
                                                    detailShown = false;
                                                    previousState = 6;
                                                    stage = -1;
                                                } else {
                                                    awaitingAck = false;
                                                }
                                                // A matching key clears its bit and falls through to
                                                // the turn input below as effect state 12.
                                                if (bit != -1) {
                                                    matched = true;
                                                    pendingAction &= ~(1 << bit);
                                                    effect.state = 12;
                                                }
                                            }
                                            if (matched) {
                                                break;
                                            }
                                            break handled;
                                        }
                                    case 12:
                                        break;
                                    default:
                                        break handled;
                                }
                                // The digit keys 1, 3, 7 and 9 (codes 49, 51, 55, 57) set
                                // skipCheck before the turn is processed.
                                if (key == 49 || key == 51 || key == 55 || key == 57) {
                                    player.skipCheck = true;
                                }
                                canInput = true;
                                // A stored lastKey replaces this call's key once and is then
                                // cleared.
                                if (lastKey != -1) {
                                    key = lastKey;
                                }
                                processTurnInput(key, previousState);
                                lastKey = -1;
                                // The step is finished only when all three turn flags are set.
                                // With bits still pending, it goes back to state 11 to wait for
                                // the next key.
                                if (canAttack && canMove && canEnd) {
                                    if (pendingAction == 0) {
                                        getStateValue(0, 13, true);
                                        withheldAction = -1;
                                        effect.state = 0;
                                        effect.cursor++;
                                        canvas.resetInput();
                                    } else {
                                        effect.state = 11;
                                    }
                                }
                                break handled;
                            }
                        case 14:
                            counters[3]++;
                            onKey(key);
                            // Input is kept, not reset, for menuPage 6, or for 3 and 4 once atEnd is
                            // set.
                            if (menuPage == 3 && atEnd || menuPage == 4 && atEnd || menuPage == 6) {
                                break handled;
                            }
                            canvas.resetInput();
                            break handled;
                        case 100:
                            if (key != 0) {
                                if (!confirmPending) {
                                    confirmPending = true;
                                } else {
                                    enemyMaxHp[0] = GameCanvas.wrapIndex(enemyMaxHp[0], itemNames.length, key, 12, 1, itemNames.length);
                                    switch (key) {
                                        case -8:
                                        case -7:
                                            enemyMaxHp[0] = -1;
                                            enemyHp[0] = 0;
                                            getStateValue(0, 11, true);
                                            canvas.setState(GameCanvas.storeMenuState);
                                            canvas.resetInput();
                                            canvas.resetInput();
                                            break;
                                        case -6:
                                        case -5:
                                        case 53:
                                            if (enemyMaxHp[0] == 0) {
                                                enemyMaxHp[0] = -1;
                                                enemyHp[0] = 0;
                                                getStateValue(0, 11, true);
                                                canvas.setState(GameCanvas.storeMenuState);
                                                canvas.resetInput();
                                                canvas.resetInput();
                                                break;
                                            }
                                            // Entries other than 0 need a gold count of at least
                                            // 5; otherwise the press is ignored and the list
                                            // re-arms.
                                            if (GameData.getGold() < 5) {
                                                confirmPending = false;
                                                break;
                                            }
                                            GlobalStats.getInstance().purchase(Main.instance, itemIds[enemyMaxHp[0]]);
                                            canvas.setShopOptions(playerName);
                                            enemyMaxHp[0] = 0;
                                            canvas.resetInput();
                                            break;
                                        default:
                                            canvas.resetInput();
                                            break;
                                    }
                                }
                            } else {
                                canvas.resetInput();
                            }
                            canvas.resetInput();
                            break handled;
                        case 101:
                            if (key != 0) {
                                switch (key) {
                                    case -5:
                                        getStateValue(0, 6, true);
                                        player.resume();
                                        break;
                                    default:
                                        break;
                                }
                                canvas.resetInput();
                            }
                            canvas.resetInput();
                            break handled;
                        default:
                            break handled;
                    }
                    // Shared spawn sequence: spawn, then load sprites until scanIndex equals the
                    // sprite count, then run type-1 effects for groups 2 onward. It finishes with
                    // the state overwritten to 4 below.
                    switch (phase) {
                        case 0:
                            startEvent(1, true);
                            scanIndex = 0;
                            return false;
                        case 1:
                            advanceQueue(1);
                            if (scanIndex == sprites.size()) {
                                phase++;
                                nextGroup = 2;
                            }
                            return false;
                        case 2:
                            {
                                int index = nextGroup;
                                while (index < scripts.length) {
                                    // count the sprites not bound to this index
                                    int misses = 0;
                                    for (int i = 0; i < sprites.size() && index != ((Entity) sprites.elementAt(i)).attrs[7]; i++) {
                                        misses++;
                                    }
                                    // misses reaches sprites.size() only when no sprite has
                                    // attrs[7] equal to index, because the counting loop stops at
                                    // the first match. Groups that already own a sprite therefore
                                    // get no type-1 effect.
                                    if (misses == sprites.size()) {
                                        Effect effect = new Effect(index, 1, getTileByte(-1, index, 0, false), null);
                                        eventQueue.addElement(effect);
                                        runTask(effect);
                                        // A group whose script stopped before its last step is
                                        // appended again so it becomes the last element, which is
                                        // the one state 13 ticks, even if runTask queued other
                                        // effects meanwhile.
                                        if (scripts[effect.scriptId] != null && effect.cursor != scripts[effect.scriptId].length) {
                                            eventQueue.addElement(effect);
                                            getStateValue(0, 13, true);
                                        }
                                    }
                                    index++;
                                    nextGroup++;
                                }
                                if (nextGroup == scripts.length) {
                                    getStateValue(0, 3, true);
                                    phase = 0;
                                    nextGroup = 0;
                                    break;
                                }
                                return false;
                            }
                        default:
                            break;
                    }
                    // The value 7 sets the bits 1, 2 and 4, so the entity list is rebuilt at the
                    // end of this call.
                    dirtyFlags |= 7;
                }
                player.refresh();
                getStateValue(0, 4, true);
            }
        }
        // Countdowns in slots 4 and 5 drop by one per call. A slot holding 3 starts the trigger-8 event on the
        // third call, queued for slot 5. Values at 0 or below are left alone, so each
        // countdown fires once.
        for (int slot = 4; slot <= 5; slot++) {
            int remaining;
            if ((remaining = getStateValue(slot, 0, false)) > 0) {
                remaining--;
                getStateValue(slot, remaining, true);
                if (remaining <= 0) {
                    startEvent(8, slot == 5);
                }
            }
        }
        // The entity list is rebuilt only when the bit with value 2 is set. The values 3 and 7
        // used in this method include it, but 5 does not, so the |= 5 in state 6 alone never
        // triggers a rebuild.
        if (dirtyFlags != 0 && (dirtyFlags & 2) != 0) {
            // Rebuilt from scratch in a fixed order: the player first, then sprites, bullets and
            // active entities.
            entities.removeAllElements();
            addEntity(player);
            for (int i = 0; i < sprites.size(); i++) {
                addEntity((Entity) sprites.elementAt(i));
            }
            for (int i = 0; i < bullets.size(); i++) {
                addEntity((Entity) bullets.elementAt(i));
            }
            for (int i = 0; i < activeEntities.size(); i++) {
                addEntity((Entity) activeEntities.elementAt(i));
            }
        }
        return false;
    }

    /**
     * Scans the set bits of pendingAction and returns a bit that matches key, or -1. Bits 0
     * to 20 return at the first match. Bits 21 to 25 each accept either of two keys, and the
     * highest matching one is kept, unless a lower bit returned first.
     */
    private int findKeyBit(int key) {
        int result = -1;

        // Check each of 26 possible key bits
        for (int bit = 0; bit < 26; bit++) {
            if ((pendingAction >> bit & 1) == 1) {
                if (bit < 21) {
                    // Standard key mapping
                    if (GameCanvas.isKeyMatch(bit, key)) {
                        return bit;
                    }
                } else {
                    // Special key mappings for bits 21-25
                    switch (bit) {
                        case 21:
                            if (GameCanvas.isKeyMatch(12, key) || GameCanvas.isKeyMatch(5, key)) {
                                result = bit;
                            }
                            break;
                        case 22:
                            if (GameCanvas.isKeyMatch(13, key) || GameCanvas.isKeyMatch(2, key)) {
                                result = bit;
                            }
                            break;
                        case 23:
                            if (GameCanvas.isKeyMatch(14, key) || GameCanvas.isKeyMatch(8, key)) {
                                result = bit;
                            }
                            break;
                        case 24:
                            if (GameCanvas.isKeyMatch(15, key) || GameCanvas.isKeyMatch(4, key)) {
                                result = bit;
                            }
                            break;
                        case 25:
                            if (GameCanvas.isKeyMatch(16, key) || GameCanvas.isKeyMatch(6, key)) {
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
        for (idx = 0; idx < npcStates.length; idx++) npcStates[idx] = null;
        for (idx = 0; idx < byteTable.length; idx++) byteTable[idx] = null;
        for (idx = 0; idx < npcDialogs.length; idx++) npcDialogs[idx] = null;
        for (idx = 0; idx < counters.length; idx++) counters[idx] = 0;
        for (idx = 0; idx < flagTable.length; idx++) flagTable[idx] = false;
        player.resetState();
        finished = false;
        return true;
    }

    final boolean saveRecords(int mode) {
        if (mapCells == null) return false;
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
                for (i = 0; i < npcStates.length; i++) {
                    if (npcStates[i] == null) out.writeByte(0);
                    else {
                        // Lengths are stored in one byte and read back signed, so each array must
                        // stay below 128 entries.
                        out.writeByte(npcStates[i].length);
                        out.write(npcStates[i]);
                    }
                }
                for (i = 0; i < npcDialogs.length; i++) {
                    if (npcDialogs[i] == null) out.writeByte(0);
                    else {
                        // Here the length byte only marks the entry as present, since writeArray
                        // stores the contents itself.
                        out.writeByte(npcDialogs[i].length);
                        GameCanvas.writeArray(out, npcDialogs[i], 2);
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
                int saved = sprites.size();
                for (i = this.entityCount; i < sprites.size(); i++) {
                    if (sprites.elementAt(i) instanceof FixedEntity) saved--;
                }
                out.writeInt(saved);
                for (i = 0; i < this.entityCount; i++) {
                    Entity entity = (Entity) sprites.elementAt(i);
                    entity.writeState(out);
                }
                int idx;
                for (idx = this.entityCount; idx < sprites.size(); idx++) {
                    Entity entity;
                    if (!((entity = (Entity) sprites.elementAt(idx)) instanceof FixedEntity)) {
                        out.writeByte(entity.getKind());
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
                out.writeBoolean(tutorialTurn);
                out.writeByte(withheldAction);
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
            RecordStore store = RecordStore.openRecordStore(mode == 0 ? this.recordStoreName : statRecordName, true);
            try {
                store.addRecord(bytes, 0, bytes.length);
            } finally {
                store.closeRecordStore();
            }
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
                    for (j = 0; j < npcStates.length; j++) {
                        byte length;
                        if ((length = dataIn.readByte()) == 0) npcStates[j] = null;
                        else {
                            npcStates[j] = new byte[length];
                            dataIn.read(npcStates[j]);
                        }
                    }
                    for (j = 0; j < npcDialogs.length; j++) {
                        byte length;
                        if ((length = dataIn.readByte()) == 0) npcDialogs[j] = null;
                        else
                            npcDialogs[j] = (short[]) GameCanvas.readArray(dataIn, 0, 2);
                    }
                    for (j = 0; j < byteTable.length; j++) {
                        byte length;
                        if ((length = dataIn.readByte()) == 0) byteTable[j] = null;
                        else {
                            byteTable[j] = new byte[length];
                            dataIn.read(byteTable[j]);
                        }
                    }
                    if (mode == 0) this.player.loadFull(dataIn);
                    else if (mode == 1) this.player.loadSlot(dataIn);
                    // The map is loaded before the sprite states, because the first sprites come
                    // from the map and their state is read into them in place.
                    if (loadMap(getStateValue(2, 0, false), -1, -1, 0)) {
                        int saved = dataIn.readInt();
                        for (j = 0; j < sprites.size(); j++) {
                            Entity entity = (Entity) sprites.elementAt(j);
                            entity.readState(dataIn);
                        }
                        Entity entity;
                        for (int idx = sprites.size(); idx < saved; idx++) {
                            byte kind;
                            // A kind below 40 rebuilds a plain Entity, and anything else rebuilds
                            // a Monster.
                            if ((kind = dataIn.readByte()) < 40)
                                entity = new Entity(this, 0, 0);
                            else entity = new Monster(this, 0, 0);
                            entity.readState(dataIn);
                            // A rebuilt entity has to be placed again and given its direction
                            // before it joins sprites and the active list.
                            entity.place(entity.attrs[0], entity.attrs[1], entity.vars[6], entity.attrs[7], entity.attrs[11]);
                            if (entity.attrs[9] != 3) entity.setState(entity.attrs[8], 0);
                            sprites.addElement(entity);
                            addEntity(entity);
                        }
                        centerView(this.player.vars[0], this.player.vars[1], false, true);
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
                    tutorialTurn = dataIn.readBoolean();
                    this.withheldAction = dataIn.readByte();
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
                GameCanvas.purchaseFlags = (dataIn = new DataInputStream(stream)).readInt();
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
        int offsetX = -coords[6];
        int offsetY = -coords[7];
        drawCount = 0;
        if (background == null) {
            tileStepX = tileSize[0];
            tileH = tileSize[1];
            halfTileW = (short) (tileStepX / 2);
            halfTileH = (short) (tileH / 2);
            visibleTilesX = GameCanvas.screenWidth / tileStepX + (GameCanvas.screenWidth % tileStepX == 0 ? 0 : 1);
            visibleTilesY = GameCanvas.screenHeight / tileH + (GameCanvas.screenHeight % tileH == 0 ? 0 : 1);
            // The buffer is one tile wider and taller than the visible tile count, so a partly
            // scrolled edge tile still fits. A 176 px wide screen with 16 px tiles gives
            // visibleTilesX 11 and bufferWidth (11 + 1) * 16 = 192, and a 170 px screen gives the
            // same 192.
            bufferWidth = (short) ((GameCanvas.screenWidth / tileStepX + 1 + (GameCanvas.screenWidth % tileStepX == 0 ? 0 : 1)) * tileStepX);
            bufferHeight = (short) ((GameCanvas.screenHeight / tileH + 1 + (GameCanvas.screenHeight % tileH == 0 ? 0 : 1)) * tileH);
            clipBounds = new short[4];
            clipBounds[0] = 0;
            clipBounds[1] = 0;
            clipBounds[2] = bufferWidth;
            clipBounds[3] = bufferHeight;
            background = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = background.getGraphics();
            animating = false;
        }
        firstTileX = offsetX / tileSize[0];
        endTileX = firstTileX + visibleTilesX;
        firstTileY = offsetY / tileSize[1];
        endTileY = firstTileY + visibleTilesY;
        if (!animating) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            drawTiles(bufferGraphics, firstTileX, firstTileY, endTileX, endTileY);
            lastTileX = firstTileX;
            lastTileY = firstTileY;
            lastTileXEnd = endTileX;
            lastTileYEnd = endTileY;
            animating = true;
        }
        // After a horizontal scroll only the newly exposed columns are redrawn. Scrolling right
        // draws old end + 1 to new end, and scrolling left draws new first to old first - 1.
        if (lastTileX != firstTileX) {
            if (lastTileX < firstTileX) {
                dirtyStartX = lastTileXEnd + 1;
                dirtyEndX = endTileX;
            } else {
                dirtyStartX = firstTileX;
                dirtyEndX = lastTileX - 1;
            }
            drawTiles(bufferGraphics, dirtyStartX, firstTileY, dirtyEndX, endTileY);
            lastTileX = firstTileX;
            lastTileXEnd = endTileX;
        }
        // The vertical scroll reuses dirtyStartX and dirtyEndX to hold the row range.
        if (lastTileY != firstTileY) {
            if (lastTileY < firstTileY) {
                dirtyStartX = lastTileYEnd + 1;
                dirtyEndX = endTileY;
            } else {
                dirtyStartX = firstTileY;
                dirtyEndX = lastTileY - 1;
            }
            drawTiles(bufferGraphics, firstTileX, dirtyStartX, endTileX, dirtyEndX);
            lastTileY = firstTileY;
            lastTileYEnd = endTileY;
        }
        // The background buffer wraps around, so the visible area is copied in up to four pieces
        wrapStartX = offsetX % bufferWidth;
        wrapStartY = offsetY % bufferHeight;
        wrapEndX = (offsetX + GameCanvas.screenWidth) % bufferWidth;
        wrapEndY = (offsetY + GameCanvas.screenHeight) % bufferHeight;
        if (wrapEndX > wrapStartX) {
            if (wrapEndY > wrapStartY) {
                drawImageAt(graphics, wrapStartX, wrapStartY, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0);
            } else {
                drawImageAt(graphics, wrapStartX, wrapStartY, GameCanvas.screenWidth, GameCanvas.screenHeight - wrapEndY, 0, 0);
                drawImageAt(graphics, wrapStartX, 0, GameCanvas.screenWidth, wrapEndY, 0, 0 + GameCanvas.screenHeight - wrapEndY);
            }
        } else if (wrapEndY > wrapStartY) {
            drawImageAt(graphics, wrapStartX, wrapStartY, GameCanvas.screenWidth - wrapEndX, GameCanvas.screenHeight, 0, 0);
            drawImageAt(graphics, 0, wrapStartY, wrapEndX, GameCanvas.screenHeight, GameCanvas.screenWidth - wrapEndX, 0);
        } else {
            drawImageAt(graphics, wrapStartX, wrapStartY, GameCanvas.screenWidth - wrapEndX, GameCanvas.screenHeight - wrapEndY, 0, 0);
            drawImageAt(graphics, wrapStartX, 0, GameCanvas.screenWidth - wrapEndX, wrapEndY, 0, 0 + GameCanvas.screenHeight - wrapEndY);
            drawImageAt(graphics, 0, wrapStartY, wrapEndX, GameCanvas.screenHeight - wrapEndY, GameCanvas.screenWidth - wrapEndX, 0);
            drawImageAt(graphics, 0, 0, wrapEndX, wrapEndY, GameCanvas.screenWidth - wrapEndX, 0 + GameCanvas.screenHeight - wrapEndY);
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (mapCells != null) {
            // The object pass reaches 4 tiles past the visible tile range on each side, so objects
            // anchored just off screen but reaching into view are still drawn.
            int colEnd;
            if ((colEnd = coords[4] + 4) > mapCells[0].length) {
                colEnd = mapCells[0].length;
            }
            int colStart;
            if ((colStart = coords[2] - 4) < 0) {
                colStart = 0;
            }
            int rowEnd;
            if ((rowEnd = coords[5] + 4) > mapCells.length) {
                rowEnd = mapCells.length;
            }
            int rowStart;
            if ((rowStart = coords[3] - 4) < 0) {
                rowStart = 0;
            }
            tileToPixelInto(colEnd - 1, rowStart, coords);
            int px = coords[0] + coords[6];
            int py = coords[1] + coords[7];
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
                    // A cell's object id sits at bit flags[2] under mask layerMasks[1]. Zero means no
                    // object, and id n uses dataTable[0][n - 1].
                    if ((tileId = mapCells[row][col] >> flags[2] & layerMasks[1]) > 0) {
                        // counters[0] >> 2 advances the animation frame once every four ticks.
                        canvas.drawSpriteFrame(graphics, GameCanvas.tiles[dataTable[0][tileId - 1]][0], cx, cy, counters[0] >> 2, -1, bounds);
                    }
                    Entity entity;
                    for (; entityIdx < entities.size(); ++entityIdx) {
                        // The inner pass stops at the first FixedEntity or at the first entity
                        // lying beyond the current cell. Entities left over are drawn after the
                        // grid.
                        if (((entity = (Entity) entities.elementAt(entityIdx)) instanceof FixedEntity) || entity.attrs[1] > row || entity.attrs[1] == row && entity.attrs[0] < col) break;
                        entity.draw(graphics, bounds);
                    }
                    // Each column step and each row step moves the screen position by offsets
                    // taken from flags.
                    cx -= flags[6];
                    cy += flags[7];
                }
                px += flags[9];
                py += flags[8];
            }
            // drawTop runs for every entity before the leftovers are drawn.
            for (int i = 0; i < entities.size(); i++) {
                ((Entity) entities.elementAt(i)).drawTop(graphics, bounds);
            }
            for (int i = entityIdx; i < entities.size(); i++) {
                ((Entity) entities.elementAt(i)).draw(graphics, bounds);
            }
        }
        graphics.translate(-this.bounds[0], -this.bounds[1]);
        if (((this.dirtyFlags & 4) != 0 && getStateValue(0, 0, false) >= 6 || this.player.vars[5] == -1) && getStateValue(0, 0, false) != 14 && getStateValue(0, 0, false) != 0 && getStateValue(0, 0, false) != 13 && (this.canvas.progress < 2 || this.canvas.progress > 90)) {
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
     * first use with frame count + 1 entries, all set to 1, and the matching npcDialogs entry is
     * created too when it is absent.
     */
    final byte getTileByte(int index, int pos, int value, boolean write) {
        if (index < 0) index = getStateValue(2, 0, false);
        byte[] bytes;
        if ((bytes = npcStates[index]) == null) {
            int size;
            byte[] created;
            if ((size = this.canvas.countMapFrames(index, this)) > 0) {
                npcStates[index] = new byte[size + 1];
                if (npcDialogs[index] == null) {
                    npcDialogs[index] = new short[size + 1];
                }
                for (int j = 0; j < npcStates[index].length; j++) {
                    npcStates[index][j] = 1;
                }
                created = npcStates[index];
            } else created = null;
            bytes = created;
        }
        if (bytes != null && pos >= 0 && pos < bytes.length) {
            if (write) {
                bytes[pos] = (byte) value;
                return 0;
            }
            return bytes[pos];
        }
        // 8 is returned for any pos outside the array (or a map without one), whether reading or
        // writing.
        return 8;
    }

    final int getStateValue(int id, int value, boolean write) {
        int result = 0;
        // Ids below 4 are packed as bytes in counters[1], the others as 16-bit values in counters[2]
        if (write) {
            // Before id 0 changes, its old value is kept in previousState, unless that old value is 13.
            if (id == 0 && getStateValue(id, 0, false) != 13) {
                this.previousState = getStateValue(id, 0, false);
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
    final void applyAction(int i) {
        switch (i) {
        case 0:
            player.addStat(2000, 10);
            dirty2 = true;
            break;
        case 1:
        {
            // The count is added one unit at a time, three times in total.
            for (int i1 = 0; i1 < 3; i1++) {
                player.addCount(58, 1);
            }
        }
        break;
        case 3:
        {
            for (int j1 = 0; j1 < 5; j1++) {
                player.addCount(58, 1);
            }
        }
        break;
        case 4:
        {
            player.addStat(3000, 10);
            player.stats[1] = player.stats[20];
        }
        break;
        case 5:
            player.addStat(2000, 10);
            for (int j2 = 0; j2 <= 13; j2++) {
                // Rows 0 to 13 inclusive, 14 rows in all, get column 2 set to 9.
                GameData.skills[j2][2] = 9;
            }
            break;
        case 6:
        {
            player.addRow((short) 65, (short) 0, (short) 0, (short) 1, (short) 0, (short) 0,
                    (short) 0, (short) 0, (short) 0, (short) 0);
        }
        break;
        case 7:
        {
            player.addRow((short) 66, (short) 0, (short) 0, (short) 3, (short) 0, (short) 0,
                    (short) 0, (short) 0, (short) 0, (short) 0);
        }
        break;
        case 8:
        {
            player.addRow((short) 67, (short) 0, (short) 0, (short) 2, (short) 0, (short) 0,
                    (short) 0, (short) 0, (short) 0, (short) 0);
        }
        break;
        case 9:
        {
            player.addRow((short) 68, (short) 0, (short) 0, (short) 4, (short) 0, (short) 0,
                    (short) 0, (short) 0, (short) 0, (short) 0);
        }
        break;
        case 10:
        {
            player.addRow((short) 22, (short) 0, (short) 2, (short) 0, (short) 0, (short) 0,
                    (short) 20, (short) 0, (short) 60, (short) 0);
            for (int k1 = 0; k1 < 5; k1++) {
                player.addCount(58, 1);
            }
        }
        break;
        case 11:
        {
            player.addRow((short) 23, (short) 0, (short) 2, (short) 0, (short) 0, (short) 0,
                    (short) 24, (short) 0, (short) 70, (short) 0);
            for (int l1 = 0; l1 < 5; l1++) {
                player.addCount(58, 1);
            }
        }
        break;
        case 12:
        {
            player.addRow((short) 24, (short) 0, (short) 2, (short) 0, (short) 0, (short) 0,
                    (short) 28, (short) 0, (short) 80, (short) 0);
            for (int i2 = 0; i2 < 5; i2++) {
                player.addCount(58, 1);
            }
        }
        break;
        case 13:
        {
            player.addStat(30000, 10);
            // stats[11] goes up by one only while it is at most 98, and stats[21] is recomputed
            // from it each time. At 99 and above, stats[0] and stats[1] are refilled from
            // stats[19] and stats[20] instead.
            if (player.stats[11] <= 98) {
                player.addStat(1, 11);
                player.stats[21] = GameData.levelOf(player.stats[11]);
            } else {
                player.stats[0] = player.stats[19];
                player.stats[1] = player.stats[20];
            }
            Notifier.show(17);
            getStateValue(0, 6, true);
            player.setFlag(player.counters[8], 0);
        }
        break;
        case 14:
        {
            for (int j2 = 0; j2 < 5; j2++) {
                player.addStat(1, 11);
                player.stats[21] = GameData.levelOf(player.stats[11]);
            }
            Notifier.show(17);
            getStateValue(0, 6, true);
            player.setFlag(player.counters[8], 0);
        }
        break;
        case 15:
        {
            // From 96 or below, three increments reach at most 99.
            if (player.stats[11] <= 96)
                for (int i3 = 0; i3 < 3; i3++) {
                    player
                            .addStat(1, 11);
                    player.stats[21] = GameData.levelOf(player.stats[11]);
                }
            else if (player.stats[11] > 96 && player.stats[11] <= 99) {
                if (player.stats[11] == 99) {
                    player.stats[0] = player.stats[19];
                    player.stats[1] = player.stats[20];
                } else {
                    for (int k2 = 99 - player.stats[11]; k2 > 0; k2--) {
                        player.addStat(1, 11);
                        player.stats[21] = GameData.levelOf(player.stats[11]);
                    }

                }
            }
            Notifier.show(17);
            player.setFlag(player.counters[8], 0);
        }
        default:
            break;
        }
        // Actions 6 to 12 set bit i in shopFlags and actions 0 to 5 set bit i in popupFlags, so i
        // = 7 gives shopFlags |= 128. Actions 13 to 15 set no unlock bit.
        if (i <= 12) {
            if (i >= 6 && i <= 12) {
                GameCanvas.purchaseFlags |= 1 << i;
            } else {
                GameCanvas.popupFlags |= 1 << i;
            }
        }
        // Persist the unlock flags and the global values to the record store
        try {
            // "houyi" is created if it is missing. The record holds shopFlags, popupFlags and
            // GlobalStats.version as ints, then one int per slotValues entry. Any reader must use
            // this same order.
            RecordStore recordstore = RecordStore.openRecordStore("houyi", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream;
            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeInt(GameCanvas.purchaseFlags);
            dataoutputstream.writeInt(GameCanvas.popupFlags);
            dataoutputstream.writeInt(GlobalStats.statCount);
            for (int k3 = 0; k3 < GlobalStats.statValues.length; k3++) {

                dataoutputstream.writeInt(GlobalStats.statValues[k3]);
            }

            byte abyte0[] = bytearrayoutputstream.toByteArray();
            // Only the first record is used. RMS gives the first added record id 1, so later saves
            // overwrite that record.
            if (recordstore.getNumRecords() > 0) {
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            } else {
                recordstore.addRecord(abyte0, 0, abyte0.length);
            }
            bytearrayoutputstream.close();
            recordstore.closeRecordStore();
        } catch (Exception exception) {

        }
        // Actions 0 and 5 to 12 also write save slot 0.
        if (i >= 5 && i <= 12 || i == 0) {
            saveRecords(0);
        }
    }

    private void stepToward(Effect effect, boolean advanceScript) {
        // Each axis moves toward its target (args[1], args[2]) by args[0] per call and is
        // clamped so it never overshoots. For example, 10 toward 4 with step 4 gives 6, then 4.
        // Once clamped equal, the opposite-direction check on the same axis does nothing.
        if (coords[12] > effect.args[1]) {
            coords[12] -= effect.args[0];
            if (coords[12] < effect.args[1]) {
                coords[12] = (short) effect.args[1];
            }
        }
        if (coords[12] < effect.args[1]) {

            coords[12] += effect.args[0];
            if (coords[12] > effect.args[1]) {
                coords[12] = (short) effect.args[1];
            }
        }
        if (coords[13] > effect.args[2]) {

            coords[13] -= effect.args[0];
            if (coords[13] < effect.args[2]) {
                coords[13] = (short) effect.args[2];
            }
        }
        if (coords[13] < effect.args[2]) {

            coords[13] += effect.args[0];
            if (coords[13] > effect.args[2]) {
                coords[13] = (short) effect.args[2];
            }
        }
        // The view is recentred before the entity list is rebuilt. The list is rebuilt with the
        // player first, then sprites, then bullets.
        centerView(coords[12], coords[13], false, true);
        dirtyFlags = 3;
        if (dirtyFlags != 0) {
            entities.removeAllElements();
            addEntity(player);
            for (int k = 0; k < sprites.size(); k++) {
                addEntity((Entity) sprites.elementAt(k));
            }
            for (int l = 0; l < bullets.size(); l++) {
                addEntity((Entity) bullets.elementAt(l));
            }
        }
        // When both axes arrive, advanceScript true resets state to 0 and counts one completed trip.
        // Otherwise the step is zeroed, so later calls no longer move, and state becomes 1.
        if (effect.args[1] == coords[12] && effect.args[2] == coords[13]) {
            if (advanceScript) {
                effect.state = 0;
                effect.cursor++;
            } else {
                effect.args[0] = 0;
                effect.state = 1;
            }
        }
    }

    final void paintState(Graphics g) {
        // stage is shifted by one, so stage -1 plays the intro animation in case 0. When that
        // animation ends, stage becomes 0.
        switch (stage + 1) {
        case 0:
            if (drawAnimation(g, canvas.introFrames, GameCanvas.screenWidth >> 1,
                    GameCanvas.screenHeight >> 1, 1, true)) {
                stage = 0;
                menuPage = 0;
            }
            break;

        case 1:
            if (canvas.sheet != null) {
                drawTabs(g, true);
                canvas.drawSpriteVec(g, canvas.sheet,
                        GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 7, -1);
                int barWidth = slotBounds[4];
                barWidth -= slotBounds[2];
                // The fill length is the bar width scaled by value / max. For example, width 60,
                // value 30 and max 120 give 15 px. getValue(19) must be nonzero. Each of the three
                // lines is offset one more pixel left and down, forming a slanted strip.
                int fillWidth = (barWidth * player.getValue(0)) / player.getValue(19);
                g.setColor(7474957);
                g.drawLine(slotBounds[2], slotBounds[3], slotBounds[2]
                        + fillWidth, slotBounds[3]);
                g.setColor(14160144);
                g.drawLine(slotBounds[2] - 1, slotBounds[3] + 1,
                        (slotBounds[2] - 1) + fillWidth, slotBounds[3] + 1);
                g.setColor(7474957);
                g.drawLine(slotBounds[2] - 2, slotBounds[3] + 2,
                        (slotBounds[2] - 2) + fillWidth, slotBounds[3] + 2);
                canvas.drawNumber(g, new short[] { slotBounds[54],
                                slotBounds[55],
                                slotBounds[56],
                                slotBounds[57] }, player.getValue(0), 1, 0);
                barWidth = slotBounds[8];
                barWidth -= slotBounds[6];
                fillWidth = (barWidth * player.getValue(1)) / player.getValue(20);
                g.setColor(863378);
                
                g.drawLine(slotBounds[6], slotBounds[7], slotBounds[6]
                        + fillWidth, slotBounds[7]);
                g.setColor(8694760);
                g.drawLine(slotBounds[6] - 1, slotBounds[7] + 1,
                        (slotBounds[6] - 1) + fillWidth, slotBounds[7] + 1);
                g.setColor(863378);
                g.drawLine(slotBounds[6] - 2, slotBounds[7] + 2,
                        (slotBounds[6] - 2) + fillWidth, slotBounds[7] + 2);
                canvas.drawNumber(g, new short[] { slotBounds[58],
                                slotBounds[59],
                                slotBounds[60],
                                slotBounds[61] }, player.getValue(1), 1, 0);
                barWidth = slotBounds[12];
                barWidth -= slotBounds[10];
                // This bar uses a fixed maximum of 100, so getValue(17) is scaled as a percentage.
                fillWidth = (barWidth * player.getValue(17)) / 100;
                g.setColor(12727296);
                g.drawLine(slotBounds[10], slotBounds[11], slotBounds[10]
                        + fillWidth, slotBounds[11]);
                g.setColor(13988099);
                g.drawLine(slotBounds[10] - 1, slotBounds[11] + 1,
                        (slotBounds[10] - 1) + fillWidth, slotBounds[11] + 1);
                g.setColor(12727296);
                g.drawLine(slotBounds[10] - 2, slotBounds[11] + 2,
                        (slotBounds[10] - 2) + fillWidth, slotBounds[11] + 2);
                canvas.drawNumber(g, new short[] { slotBounds[62],
                                slotBounds[63],
                                slotBounds[64], 
                                slotBounds[65] }, player.getValue(17), 1, 0);
                canvas.drawNumber(g, new short[] { slotBounds[50],
                        slotBounds[51], slotBounds[52],
                        slotBounds[53] }, player.getValue(11), 1, 0);
                canvas.drawNumber(g, new short[] { slotBounds[14],
                        slotBounds[15], slotBounds[16],
                        slotBounds[17] }, player.getValue(9), 1, 0);
                int[] statIds = { 7, 6, 5, 8 };
                for (int j = 0; j < 4; j++) {
                    if (cursor == j)
                        canvas.drawSpriteVec(g, canvas.sheet, slotBounds[9 + (j << 2) << 1],
                                slotBounds[(9 + (j << 2) << 1) + 1], 13, 11);
                    else
                        canvas.drawSpriteVec(g, canvas.sheet, slotBounds[9 + (j << 2) << 1],
                                slotBounds[(9 + (j << 2) << 1) + 1], 13, 10);
                    canvas.drawNumber(g, new short[] {
                            slotBounds[11 + (j << 2) << 1],
                            slotBounds[(11 + (j << 2) << 1) + 1],
                            slotBounds[12 + (j << 2) << 1],
                            slotBounds[(12 + (j << 2) << 1) + 1]
                            },
                            player.getValue(statIds[j]), 1, 0);
                }

                if (menuPage != 0 && detailLines != null) {
                    drawClipped(g, layout[32], layout[33], layout[34]
                            - layout[32], layout[35] - layout[33]);
                }
            }
            break;
        case 2:
            if (canvas.sheet != null) {
                drawTabs(g, false);
                canvas.drawSpriteVec(g, canvas.sheet,
                        GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 9, -1);
                // Each grid slot shows a fixed equip row, so slot 1 shows equipTable[5].
                int equipRows[] = { 0, 5, 1, 4, 3, 2 };
                for (int slot = 0; slot < 6; slot++) {
                    g.setColor(14259783);
                    g.fillRect(gridBounds[slot << 1], gridBounds[(slot << 1) + 1], 20, 20);
                    if (GameData.equipTable[equipRows[slot]][0] != 0) {
                        // Row value 2 is one-based, so 1 is subtracted to get the sprite frame.
                        canvas.drawSpriteVec(g, canvas.sheet, gridBounds[slot << 1] + 10,
                                gridBounds[(slot << 1) + 1] + 10, 16, player.itemAttr(
                                        GameData.equipTable[equipRows[slot]][0], 2, null) - 1);
                    }
                    if (cursor == slot && atEnd) {
                        drawCorners(g, gridBounds[slot << 1], gridBounds[(slot << 1) + 1], 20, 20, true);
                    }
                }

                // The last argument is 20 for a positive bonus, 10 for a negative one, and 0 for
                // none.
                canvas.drawNumber(g, new short[] { gridBounds[12],
                        gridBounds[13], gridBounds[14],
                        gridBounds[15] }, player.getValue(2) + bonuses[0], 1, bonuses != null
                        && bonuses[0] != 0 ? bonuses[0] <= 0 ? 10 : 20 : 0);
                canvas.drawNumber(g, new short[] { gridBounds[16],
                        gridBounds[17], gridBounds[18],
                        gridBounds[19] }, player.getValue(3) + bonuses[1], 1, bonuses != null
                        && bonuses[1] != 0 ? bonuses[1] <= 0 ? 10 : 20 : 0);
                canvas.drawNumber(g, new short[] { gridBounds[20],
                        gridBounds[21], gridBounds[22],
                        gridBounds[23] }, player.getValue(13) + bonuses[2], 1, bonuses != null
                        && bonuses[2] != 0 ? bonuses[2] <= 0 ? 10 : 20 : 0);
                canvas.drawNumber(g, new short[] { gridBounds[24],
                        gridBounds[25], gridBounds[26],
                        gridBounds[27] }, player.getValue(12) + bonuses[3], 1, bonuses != null
                        && bonuses[3] != 0 ? bonuses[3] <= 0 ? 10 : 20 : 0);

                for (int row = 0; row < itemCount; row++)

                {
                    for (int col = 0; col < 5; col++) {
                        // The item grid is 5 columns wide with a 22 px pitch (20 px cell plus a 2
                        // px gap). scrolledRows scrolls by whole rows: with scrolledRows 2, row 0 and column 3
                        // give item 13.
                        int itemIndex = row * 5 + col + scrolledRows * 5;
                        g.setColor(14259783);
                        g.fillRect(gridBounds[28] + col * 22, gridBounds[29] + row * 22, 20, 20);
                        // Cells past itemTotal are drawn empty, and a count is drawn only when the
                        // item's row value 1 is above 8.
                        if (itemIndex < GameData.itemTotal) {
                            if (GameData.itemTable[itemIndex][0] > 0) {
                                canvas.drawSpriteVec(g, canvas.sheet, gridBounds[28] + col
                                        * 22 + 10, gridBounds[29] + row * 22 + 10, 16, player.itemAttr(
                                        GameData.itemTable[itemIndex][0], 2, null) - 1);
                                if (player.itemAttr(GameData.itemTable[itemIndex][0], 1,
                                        null) > 8) {
                                    new StringBuffer().append("").append(GameData.itemTable[itemIndex][1]).toString();
                                    canvas.drawNumber(g, new short[] {
                                            (short) (gridBounds[28] + col
                                                    * 22 + 10),
                                            (short) (gridBounds[29] + row
                                                    * 22 + 10),
                                            (short) (gridBounds[28] + col
                                                    * 22 + 20),
                                            (short) (gridBounds[29] + row
                                                    * 22 + 20)
                                            },
                                            GameData.itemTable[itemIndex][1], 4, 0);
                                }
                            }
                        }
                    }

                }

                // The cursor is a flat item index. Column is cursor % 5 and visible row is cursor
                // / 5 - scrolledRows.
                if (!atEnd)
                    drawCorners(g, gridBounds[28] + cursor % 5 * 22,
                            gridBounds[29] + (cursor / 5 - scrolledRows) * 22, 20, 20,
                            menuPage != 0);
                canvas.drawScrollbar(g, gridBounds[28] + 110, gridBounds[29], 64, 154, 22, 1);
                canvas.drawNumber(g, new short[] { layout[38],
                        layout[39], layout[40], layout[41] }, player
                        .getValue(10), 1, 0);
                // Positions are laid out on a 176x208 panel centred on the screen. For example, a
                // 240 px wide screen gives cx = 32 + 15 = 47.
                int cx = (GameCanvas.screenWidth - 176) / 2 + 15;
                int cy = atEnd ? (GameCanvas.screenHeight - 208) / 2 + 138 : (GameCanvas.screenHeight - 208) / 2 + 18;
                infoWidth = 140;
                if (cursorMoved) {
                    // After a cursor move the detail text stays up for frameDelay seconds (3 gives
                    // 3000 ms). After that cursorMoved clears and the timer restarts.
                    int duration = frameDelay * 1000;
                    if (System.currentTimeMillis() - lastInputTime < duration) {
                        if (detailLines != null && menuPage != 0) {
                            // The box height is 50, or 2 * lineHeight + 5 when two lines need
                            // more. lineHeight 20 gives 50, and 25 gives 55.
                            drawList(g, detailLines, cx, cy, 145, 50 > 2
                                    * canvas.lineHeight ? 50 : 2
                                    * canvas.lineHeight + 5, fontColor, false);
                        }

                    } else {
                        lastInputTime = System.currentTimeMillis();
                        cursorMoved = false;
                    }
                }
            }

            if (confirming)
                drawProgressBar(g);
            break;

        case 3:
            paintStats(g);
            break;

        case 4:
            if (bagPage)
                paintBag(g);
            else
                paintShop(g);
            break;

        case 5:
            paintDetail(g);
            break;

        case 6:
            if (canvas.sheet != null) {
                drawTabs(g, true);
                short[] tempBounds = { worldMapBounds[90], worldMapBounds[91],
                        worldMapBounds[92], worldMapBounds[93] };
                canvas.drawSpriteVecClipped(g, canvas.sheet,
                        (GameCanvas.screenWidth >> 1) + offsetX, (GameCanvas.screenHeight >> 1) + offsetY, 32, 0, tempBounds);
                canvas.drawSpriteVec(g, canvas.sheet,
                                GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 31, -1);
                // The marker is drawn only for state values below 45. That keeps the pair index at
                // most 88, below the clip box stored at worldMapBounds[90] to [93].
                if (getStateValue(2, 0, false) < 45) {
                    canvas.drawSpriteVecClipped(g, canvas.sheet, worldMapBounds[getStateValue
                                    (2, 0, false) << 1] + offsetX, worldMapBounds[(getStateValue(2, 0, false) << 1) + 1] + offsetY, 16, 29, tempBounds);
                }
                // One arrow pair runs through the vertical centre of the clip box and one through
                // its horizontal centre.
                if (menuPage != 0) {
                    drawArrows(
                            g,
                            worldMapBounds[90] + (worldMapBounds[92] - worldMapBounds[90]) / 2,
                            worldMapBounds[91],
                            worldMapBounds[90] + (worldMapBounds[92] - worldMapBounds[90]) / 2,
                            worldMapBounds[93], true);
                    drawArrows(
                            g,
                            worldMapBounds[90],
                            worldMapBounds[91] + (worldMapBounds[93] - worldMapBounds[91]) / 2,
                            worldMapBounds[92],
                            worldMapBounds[91] + (worldMapBounds[93] - worldMapBounds[91]) / 2,
                            false);
                }
            }
            break;

        case 7:
            if (!settingsOpen)
                paintSystemMenu(g);
            else {
                int left = (GameCanvas.screenWidth - 176) / 2;
                int top = (GameCanvas.screenHeight - 208) / 2;
                canvas.setFrameStep(canvas.sheet, 0, 4);
                canvas.setFrameStep(canvas.sheet, 1, 4);
                canvas.setFrameValue(canvas.sheet, 1, 6);
                canvas.setFrameValue(canvas.sheet, 14, 0);
                canvas.setFrameStep(canvas.sheet, 14, 0);
                canvas.drawFrameBorder(g, 0, left, top, 176, 208, 16050124, 0, 0, 0);
                canvas.drawLabel(g, GameCanvas.screenWidth >> 1, top + 3
                                + canvas.lineHeight / 2, "\u58f0\u97f3", 17, 1, colors[colorIndexA],
                        colors[bgStyleIndex]);
                g.setColor(cursor == 0 ? 0xff0000 : 0x2f7bf7);
                // Each volume step shows as 20%, so volume 5 reads 100%.
                g.drawString(GameCanvas.volume * 20 + "%", GameCanvas.screenWidth >> 1, top
                        + 3 + canvas.lineHeight + canvas.lineHeight, 33);
                if (cursor == 0)
                    drawHighlight(g, left + 20, top + canvas.lineHeight
                            + canvas.lineHeight / 2, (left + 176) - 20, top + 3
                            + canvas.lineHeight + canvas.lineHeight / 2);
                canvas.drawLabel(g, GameCanvas.screenWidth >> 1, (top + 3 + canvas.lineHeight / 2)
                                + (canvas.lineHeight << 1), "\u81ea\u52a8\u52a0\u8840", 17, 1, colors[colorIndexA],
                        colors[bgStyleIndex]);
                g.setColor(cursor == 1 ? 0xff0000 : 0x2f7bf7);
                g.drawString("" + AutoSettings.levels[0] + "%",
                        GameCanvas.screenWidth >> 1, (top + 3 + canvas.lineHeight)
                                + (canvas.lineHeight << 1), 17);
                if (cursor == 1)
                    drawHighlight(g, left + 20, ((top + canvas.lineHeight)
                            + (canvas.lineHeight << 1) + canvas.lineHeight / 2) - 3,
                            (left + 176) - 20, (top + 3 + canvas.lineHeight)
                            + (canvas.lineHeight << 1) + canvas.lineHeight / 2 - 3);
                canvas.drawLabel(g, GameCanvas.screenWidth >> 1,
                        (top + 3 + canvas.lineHeight / 2) + (canvas.lineHeight << 2), "\u81ea\u52a8\u52a0\u84dd", 17, 1,
                        colors[colorIndexA], colors[bgStyleIndex]);
                g.setColor(cursor == 2 ? 0xff0000 : 0x2f7bf7);
                g.drawString("" + AutoSettings.levels[1] + "%",
                        GameCanvas.screenWidth >> 1, (top + 3 + canvas.lineHeight)
                                + (canvas.lineHeight << 2), 17);
                if (cursor == 2)
                    drawHighlight(g, left + 20, ((top + canvas.lineHeight)
                            + (canvas.lineHeight << 2) + canvas.lineHeight / 2) - 3,
                            (left + 176) - 20, (top + canvas.lineHeight)
                            + (canvas.lineHeight << 2) + canvas.lineHeight / 2 - 3);
            }
            break;
        }
        // Menus and the busy list are drawn after the page and the player last, so they appear on
        // top of it.
        if (selecting || choosingSlot)
            drawMenu(g, -1, -1, messages, 0);
        if (detailShown)
            drawList(g, detailLines, (GameCanvas.screenWidth - 120) / 2, (GameCanvas.screenHeight - 70) / 2, 120,
                    70, frameColor, true);
        player.drawPlayer(g);
        if (getStateValue(2, 2, false) < 45)
            player.drawPlayerExtra(g);
    }

    /**
     * Element 1 of frames is a short[] whose length is the frame count. Advances the frame once
     * every step calls and loops back to 0. Returns true only when reportEnd is set and the last frame
     * has just been drawn.
     */
    public final boolean drawAnimation(Graphics g, Vector frames, int centerX, int centerY, int step,
            boolean reportEnd) {
        if (frames != null) {
            int frameCount = ((short[]) frames.elementAt(1)).length;
            // step must be nonzero because it is used as a modulus.
            if (animationTick % step == 0)
                animationFrame = animationFrame + 1 < frameCount ? animationFrame + 1 : 0;
            canvas.drawSpriteVec(g, frames, centerX, centerY, animationFrame, -1);
            // The call counter wraps after 300 so it stays small.
            if (++animationTick > 300)
                animationTick = 0;
            if (reportEnd && animationFrame == frameCount - 1)
                return true;
        }

        return false;
    }

    public final boolean drawCycle(Graphics g, Vector frames, int centerX, int centerY, int y3, boolean flag, int j4)
    {
        if (frames != null)
        {
            int amount = ((short[]) frames.elementAt(1)).length;
            // cycleTicks[0] is not advanced here. The frame steps every fifth value and wraps at
            // the frame count taken from element 1.
            if (cycleTicks[0] % 5 == 0)
            {
                cycleFrameIndex[0] = cycleFrameIndex[0] + 1 < amount ? cycleFrameIndex[0] + 1 : 0;
            }
            canvas.drawSpriteVec(g, frames, centerX, centerY, cycleFrameIndex[0], -1);
            cycleFrames++;
            // After 300 drawn cycles the tick counter goes back to 0.
            if (cycleFrames > 300) cycleTicks[0] = 0;
        }
        // Always returns false.
        return false;
    }

    private void drawHighlight(Graphics g, int x, int y, int endX, int endY)
    {
        drawArrows(g, x, y, endX, endY, false);
    }

    private void drawArrows(Graphics g, int x, int y, int endX, int endY, boolean vertical)
    {
        x -= 5;
        arrowTick++;
        // Same 0..4 offset cycle as the list arrows; vertical true moves the arrows vertically with
        // frames 4 and 5, otherwise horizontally with frames 2 and 3.
        if (arrowTick % 10 > 5)
        {
            arrowOffset++;
            if (vertical) { y = y + arrowOffset; endY = endY - arrowOffset; }
            else { x = x + arrowOffset; endX = endX - arrowOffset; }
        }
        else {
            if (arrowOffset > 0) arrowOffset--;
            if (vertical) { y = y + arrowOffset; endY = endY - arrowOffset; }
            else { x = x + arrowOffset; endX = endX - arrowOffset; }
        }
        canvas.drawSpriteVec(g, canvas.sheet, x, y, 13, vertical ? 4 : 2);
        canvas.drawSpriteVec(g, canvas.sheet, endX, endY, 13, vertical ? 5 : 3);
    }

    private void drawCorners(Graphics g, int x, int y, int width, int height, boolean animate)
    {
        int x2 = x;
        int y2 = y + height - 9;
        int x3 = x + width - 9;
        int y3 = y;
        int x4 = x3;
        int y4 = y2;
        if (animate) {
            cornerTick++;
            // The corners spread outward during two of every six ticks and move back in otherwise;
            // the corner sprites are 9 pixels square.
            if (cornerTick % 6 > 3)
            {
                cornerOffset++;
                x = x - cornerOffset; y = y - cornerOffset; x2 = x2 - cornerOffset;
                y2 = y2 + cornerOffset; x3 = x3 + cornerOffset; y3 = y3 - cornerOffset;
                x4 = x4 + cornerOffset; y4 = y4 + cornerOffset;
            }
            else {
                if (cornerOffset > 0) cornerOffset--;
                x = x + cornerOffset; y = y + cornerOffset; x2 = x2 + cornerOffset;
                y2 = y2 - cornerOffset; x3 = x3 - cornerOffset; y3 = y3 + cornerOffset;
                x4 = x4 - cornerOffset; y4 = y4 - cornerOffset;
            }
        }
        canvas.drawSpriteVec(g, canvas.sheet, x, y, 4, 0);
        canvas.drawSpriteVec(g, canvas.sheet, x2, y2, 4, 1);
        canvas.drawSpriteVec(g, canvas.sheet, x3, y3, 4, 2);
        canvas.drawSpriteVec(g, canvas.sheet, x4, y4, 4, 3);
    }

    public final void applyShake(Graphics g, boolean begin)
    {
        if (shaking)
        {
            if (begin)
            {
                // Even ticks translate by the shake offset and odd ticks undo it, so the offset
                // cancels over each pair of frames; shakeTime therefore counts pairs.
                if (shakeTick % 2 == 0)
                {
                    if (shakeTimed)
                    {
                        shakeTime--;
                        if (shakeTime <= 0)
                        {
                            shakeTime = 0;
                            shakeTimed = false;
                            shaking = false;
                        }
                    }
                    g.translate(shakeX, shakeY);
                }
                else {
                    g.translate(-shakeX, -shakeY);
                }
                shakeTick++;
            }
            else {
                // With begin false the whole translation is reset to the origin, dropping any
                // offset left on.
                g.translate(-g.getTranslateX(), -g.getTranslateY());
            }
        }
    }

    public final void clearScreen(Graphics g)
    {
        // MIDP ignores the top byte of the colour, so this is white.
        g.setColor(0xffFFFFFF);
        // The clip is reset first so the fill covers the whole screen whatever clip the last draw
        // left.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.cleared = false;
    }

    private int drawTabs(Graphics g, boolean mode)
    {
        int tabX = 0;
        int tabY = 0;
        if (this.canvas.background != null)
            canvas.drawSpriteVec(g, this.canvas.background, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, mode ? 8 : 5, -1);
        int left = (GameCanvas.screenWidth - 146) / 2;
        int top = (GameCanvas.screenHeight - 208) / 2;

        // Seven tabs 20 pixels apart; the selected one is skipped here and drawn last, 4 pixels
        // higher, so it overlaps its neighbours.
        for (int tab = 0; tab < 7; tab++)
        {
            if (this.stage != tab)
            {
                canvas.drawSpriteVec(g, this.canvas.sheet, left + tab * 20, top - 2, 15, 7 + tab);
            }
            else
            {
                tabX = left + tab * 20;
                tabY = top - 1 - 5;
            }
        }
        // If stage is outside 0..6, this draws at 0,0.
        canvas.drawSpriteVec(g, this.canvas.sheet, tabX, tabY, 15, this.stage);
        return 28;
    }

    private void paintSystemMenu(Graphics g)
    {
        int left = (GameCanvas.screenWidth - 176) / 2;
        int top = (GameCanvas.screenHeight - 208) / 2;
        this.drawTabs(g, true);
        int x = left + 45;
        int y = top + 36;
        // Five rows 25 pixels high on a 27-pixel pitch leave a 2-pixel gap.
        for (int i = 0; i < 5; i++)
        {
            this.canvas.drawFrameBorder(g, 0, x, y + i * 27, 85, 25, -100, 0, 0, 0);
            this.canvas.drawSpriteVec(g, this.canvas.sheet, GameCanvas.screenWidth / 2, y + i * 27 + 3, 14, i);
            if (cursor == i)
            {
                // pulsing arrows on both sides of the selected row
                int rightY = y - 2 + i * 27 + 3;
                int rightX = x + 6 + 85;
                int leftY = y - 2 + i * 27 + 3;
                int leftX = x - 6 - 18;
                // arrowTick is shared with drawArrows. The offset rises during ticks 6..9 of every
                // ten and falls to 0 during ticks 0..5, so it swings 0..4 and the arrows pulse
                // inward.
                arrowTick++;
                if (arrowTick % 10 > 5) {
                    arrowOffset++;
                } else if (arrowOffset > 0) {
                    arrowOffset--;
                }
                this.canvas.drawSpriteVec(g, this.canvas.sheet, leftX + arrowOffset, leftY, 13, 0);
                this.canvas.drawSpriteVec(g, this.canvas.sheet, rightX - arrowOffset, rightY, 13, 1);
            }
        }
    }

    public final void tickCooldowns()
    {
        long now = System.currentTimeMillis();
        // The timers tick once per elapsed second. A timer at 0 steps to -1; the next pass clamps
        // it back to 0 and expires effect i + 7 if that effect is still active.
        if (now - lastTick >= 1000)
        {
            for (int i = 0; i < 2; i++)
            {
                if (GameConstants.timers[i] < 0)
                {
                    GameConstants.timers[i] = 0;
                    if (GameData.equipTable[i + 7][0] != 0)
                    {
                        player.expireEffect(i + 7);
                    }
                } else
                {
                    GameConstants.timers[i]--;
                    // lastTick only moves when a timer was decremented.
                    lastTick = System.currentTimeMillis();
                }
            }
        }
    }

    private void resetLayout(int mapId, int x, int y, int triggers)
    {
        player.actionTarget = -1;
        if (this.getStateValue(0, 0, false) > 0) {
            canAct = false;
        }
        this.dirty = true;
        scriptRunning = false;
        GameData.walking = false;
        // The map is loaded and the view centred before the entity list is rebuilt.
        loadMap(mapId, x, y, triggers);
        centerView(x, y, true, true);
        entities.removeAllElements();
        this.addEntity(this.player);
        // Value 3 makes the flag non-zero with bit 2 set, so the rebuild below always runs: player
        // first, then sprites, bullets and active entities.
        this.dirtyFlags = 3;
        player.onEventEnd();
        eventQueue.removeAllElements();
        // The counters at state indices 4 and 5 drop by one per reset; when one hits zero the trigger-8
        // event starts, queued only for index 5.
        for (int i = 4; i <= 5; i++)
        {
            int count;
            if ((count = this.getStateValue(i, 0, false)) > 0)
            {
                count--;
                this.getStateValue(i, count, true);
                if (count <= 0)
                {
                    this.startEvent(8, i == 5);
                }
            }
        }
        if (this.dirtyFlags != 0)
        {
            if ((dirtyFlags & 2) != 0)
            {
                this.entities.removeAllElements();
                this.addEntity(this.player);
                for (int i = 0; i < sprites.size(); i++)
                {
                    addEntity((Entity) sprites.elementAt(i));
                }
                for (int i = 0; i < bullets.size(); i++)
                {
                    addEntity((Entity) bullets.elementAt(i));
                }
                for (int i = 0; i < activeEntities.size(); i++)
                {
                    addEntity((Entity) activeEntities.elementAt(i));
                }
            }
        }
    }

    private void drawProgressBar(Graphics g)
    {
        if (canvas.sheet != null)
        {
            int left = (GameCanvas.screenWidth - 176) / 2;
            left = left + 42;
            this.drawTabs(g, false);
            this.canvas.drawFrameBorder(g, 0, left, 89, 92, 65, 0xF4E7CC, 0, 0, 0);
            // The loader animates while progress is below the maximum and shows frame 0 once full.
            if (barProgress < progressMax)
            {
                this.drawAnimation(g, this.canvas.loadingSprite, left + 46, 135, 3, false);
            }
            else {
                canvas.drawSpriteVec(g, this.canvas.loadingSprite, left + 46, 135, 0, -1);
            }
            // The maximum is fixed at 95 pixels and progress is clamped to it.
            progressMax = 95;
            if (barProgress > progressMax)
                barProgress = progressMax;
            // The bar is four 30-pixel segments clipped to the progress width. Example: progress
            // 40 shows the first 40 pixels.
            short[] clip = {(short) (left - 3), 158, (short) (left - 3 + barProgress), 165};
            for (int i = 0; i < 4; i++)
            {
                canvas.drawSpriteVecClipped(g, this.canvas.sheet, left - 3 + i * 30, 158, 18, -1, clip);
            }
            canvas.drawFrameBorder(g, 2, left - 3 - 2, 156, 98, 10, -100, 0, 0, 0);
            // messages must hold at least seven lines here.
            this.canvas.drawLabel(g, GameCanvas.screenWidth / 2, 172, messages[6], 17, 3, 0xEC0000, 0xFFC000);
        }
    }

    private void handleShopKey(int keyCode)
    {
        // The 50 or -1 key on the header row with no option list open skips the switch and runs
        // the same exit reset as the -7 and -8 keys.
        if ((keyCode != -1 && keyCode != 50) || cursor != 0 || selecting)
        {
            // While a message is shown, only the three select keys get through, and they only
            // dismiss it.
            if (detailShown && keyCode != -6 && keyCode != -5 && keyCode != 53)
            {
                return;
            }
            int oldCursor = cursor;
            // 50, 52, 53, 54 and 56 are the MIDP key codes for the digit keys 2, 4, 5, 6 and 8;
            // each shares a case with a negative device code.
            switch (keyCode)
            {
            case -8:
            case -7:
                if (atEnd) {
                    atEnd = false;
                    break;
                }
                if (selecting) {
                    choosingSlot = false;
                    selecting = false;
                    break;
                }
                this.canvas.enterMode(0);
                label = "";
                upgradeMode = true;
                scrollOffset = 0;
                bagPage = true;
                scrollOffset = 0;
                choosingSlot = false;
                selecting = false;
                break;
            case -6:
            case -5:
            case 53:
                if (detailShown) {
                    detailShown = false;
                    atEnd = false;
                    return;
                }
                if (atEnd)
                {
                    // Feeding stops at level 39; the same limit blocks entering feeding in the
                    // upgrade options.
                    if (this.player.stats[10] > 0
                            && GameData.itemTable[GameData.slotIds[(cursor - 1) + scrollOffset]][2] < 39)
                    {
                        int gain;
                        // The gain is the smallest of three limits: the resources held, one
                        // fifteenth of the next level's cost, and what is still missing to reach
                        // that cost. Example: cost 300, progress 290, resources 50 gives 20 from
                        // the first two limits, then 10 so progress lands exactly on 300.
                        if (this.player.stats[10] < GameData.upgradeCost(GameData.itemTable[GameData.slotIds[(cursor - 1) + scrollOffset]][2] + 1) / 15)
                        {
                            gain = this.player.stats[10];
                        } else
                        {
                            gain = GameData.upgradeCost(GameData.itemTable[GameData.slotIds[(cursor - 1) + scrollOffset]][2] + 1) / 15;
                        }
                        if (GameData.itemTable[GameData.slotIds[(cursor - 1) + scrollOffset]][3] + gain >
                                GameData.upgradeCost(GameData.itemTable[GameData.slotIds[(cursor - 1) + scrollOffset]][2] + 1))
                        {
                            gain = GameData.upgradeCost(GameData.itemTable[GameData.slotIds[(cursor - 1) + scrollOffset]][2] + 1)
                                    - GameData.itemTable[GameData.slotIds[(cursor - 1) + scrollOffset]][3];
                        }
                        this.player.stats[10] -= gain;
                        GameData.itemTable[GameData.slotIds[(cursor - 1) + scrollOffset]][3] += gain;
                        // Reaching the cost raises the level and resets progress to 0, so leftover
                        // resources are never carried into the next level.
                        if (GameData.itemTable[GameData.slotIds[(cursor - 1) + scrollOffset]][3]
                                >= GameData.upgradeCost(GameData.itemTable[GameData.slotIds[(cursor - 1) + scrollOffset]][2] + 1))
                        {
                            GameData.levelUp(GameData.slotIds[(cursor - 1) + scrollOffset]);
                            GameData.itemTable[GameData.slotIds[(cursor - 1) + scrollOffset]][3] = 0;
                            // The level in column 2 runs 0..39; grade picks the name line and the
                            // shown level is 1..10. Example: 27 gives grade 2 and level 8, so
                            // texts[39] must split into at least five lines, the fifth being the
                            // suffix.
                            int grade = GameData.itemTable[GameData.slotIds[(cursor - 1) + scrollOffset]][2] / 10;
                            int level = GameData.itemTable[GameData.slotIds[(cursor - 1) + scrollOffset]][2] % 10 + 1;
                            detailLines = this.canvas.splitLines(GameCanvas.texts[39]);
                            label = detailLines[grade] + level + detailLines[4];
                            detailShown = true;
                            cursorMoved = false;
                            textScrollY = 0;
                            this.canvas.boxVisible = false;
                            detailLines = this.canvas.wrapMarkup("\u672c\u6cd5\u5b9d\u5df2\u5347\u7ea7", '|', 100);
                            this.canvas.resetInput();
                        }
                    }
                    break;
                }
                if (selecting && !choosingSlot)
                {
                    short itemId = GameData.itemTable[GameData.slotIds[(cursor - 1) + scrollOffset]][0];
                    player.itemAttr(itemId, 1, null);
                    if (upgradeMode)
                    {
                        switch (subIndex)
                        {
                        case 0:
                            selecting = false;
                            if (GameData.itemTable[GameData.slotIds[(cursor - 1) + scrollOffset]][2] >= 39)
                            {
                                detailShown = true;
                                cursorMoved = false;
                                choosingSlot = false;
                                selecting = false;
                                textScrollY = 0;
                                this.canvas.boxVisible = false;
                                detailLines = this.canvas.wrapMarkup("\u5df2\u8fbe\u5230\u6700\u9ad8\u7ea7\uff01", '|', 100);
                                break;
                            }
                            atEnd = true;
                            break;
                        default:
                            selecting = false;
                            break;
                        }
                        break;
                    }
                    if (this.isSelected(GameData.slotIds[(cursor - 1) + scrollOffset])
                            && this.selectedSlots[0] >= 0 && this.selectedSlots[1] != -1 && this.selectedSlots[2] != -1)
                    {
                        switch (subIndex)
                        {
                        case 0:
                        {
                            selecting = false;
                            String[] resultTexts = this.canvas.splitLines(GameCanvas.texts[35]);
                            String[] compositeSet = this.canvas.splitLines(GameCanvas.texts[36]);
                            boolean isMulti = false;
                            int firstType = player.itemAttr(GameData.itemTable[selectedSlots[0]][0], 1, null);
                            int secondType = player.itemAttr(GameData.itemTable[selectedSlots[1]][0], 1, null);
                            int thirdType = player.itemAttr(GameData.itemTable[selectedSlots[2]][0], 1, null);
                            // complementary pairs (15 with 18, 16 with 17) give a random result
                            if ((firstType == 15 && (secondType == 18 || thirdType == 18)) ||
                                (secondType == 15 && (firstType == 18 || thirdType == 18)) ||
                                (thirdType == 15 && (firstType == 18 || secondType == 18)) ||
                                (firstType == 16 && (secondType == 17 || thirdType == 17)) ||
                                (secondType == 16 && (firstType == 17 || thirdType == 17)) ||
                                (thirdType == 16 && (firstType == 17 || secondType == 17)))
                            {
                                isMulti = true;
                            }
                            if (isMulti)
                            {
                                // The two extra materials in slots 1 and 2 are consumed on both
                                // outcomes; only the main item in slot 0 can gain an effect.
                                if (randomInt(100) < 51)
                                {
                                    GameData.removeItem(selectedSlots[1]);
                                    GameData.removeItem(selectedSlots[2]);
                                    // Each cleared slot also clears its paired position entry (1
                                    // with 4, 2 with 5).
                                    selectedSlots[1] = -1; selectedSlots[4] = -1; selectedSlots[2] = -1; selectedSlots[5] = -1;
                                    GameData.itemTable[selectedSlots[0]][4] = (short) randomInt(4);
                                    // A zero from randomInt(4) becomes 4, so a successful roll
                                    // never leaves the effect at 0.
                                    if (GameData.itemTable[selectedSlots[0]][4] == 0) GameData.itemTable[selectedSlots[0]][4] = 4;

                                    detailShown = true;
                                    cursorMoved = false;
                                    textScrollY = 0;
                                    this.canvas.boxVisible = false;
                                    detailLines = this.canvas.wrapMarkup(resultTexts[0] + compositeSet[GameData.itemTable[selectedSlots[0]][4] % 5], '|', 100);
                                    break;
                                }
                                GameData.removeItem(selectedSlots[1]);
                                GameData.removeItem(selectedSlots[2]);
                                selectedSlots[1] = -1; selectedSlots[4] = -1; selectedSlots[2] = -1; selectedSlots[5] = -1;
                                detailShown = true;
                                cursorMoved = false;
                                textScrollY = 0;
                                this.canvas.boxVisible = false;
                                detailLines = this.canvas.wrapMarkup(resultTexts[3], '|', 100);
                                break;
                            }
                            short magicType;
                            int sharedType = -1;
                            // sharedType is a type that at least two of the three chosen items share.
                            if (firstType == secondType || (firstType == thirdType))
                            {
                                sharedType = firstType;
                            } else if (secondType == firstType || secondType == thirdType)
                            {
                                sharedType = secondType;
                            } else if (thirdType == firstType || thirdType == secondType)
                            {
                                sharedType = thirdType;
                            }

                            // Type 15 maps to effect 4 and types 16..18 to 1..3, so 0 is never
                            // produced from those types.
                            if ((short) (sharedType - 15) == 0) {
                                magicType = 4;
                            } else {
                                magicType = (short) (sharedType - 15);
                            }
                            GameData.removeItem(selectedSlots[1]);
                            GameData.removeItem(selectedSlots[2]);
                            selectedSlots[1] = -1; selectedSlots[4] = -1; selectedSlots[2] = -1; selectedSlots[5] = -1;

                            // Repeating the current effect adds 5, which keeps the name index the
                            // same under % 5. Example: 3 becomes 8, and 8 % 5 is 3.
                            if (GameData.itemTable[selectedSlots[0]][4] == magicType)
                            {
                                GameData.itemTable[selectedSlots[0]][4] += 5;
                                detailLines = this.canvas.wrapMarkup(resultTexts[1] + compositeSet[GameData.itemTable[selectedSlots[0]][4] % 5] + resultTexts[2], '|', 100);
                            } else {
                                GameData.itemTable[selectedSlots[0]][4] = magicType;
                                detailLines = this.canvas.wrapMarkup(resultTexts[0] + compositeSet[GameData.itemTable[selectedSlots[0]][4] % 5], '|', 100);
                            }
                            detailShown = true;
                            cursorMoved = false;
                            textScrollY = 0;
                            this.canvas.boxVisible = false;
                            break;
                        }
                        case 1:
                            if (messages.length > 2)
                            {
                                choosingSlot = true;
                                subIndex = 0;
                                messages = this.canvas.splitLines(GameCanvas.texts[20]);
                                break;
                            }
                            selecting = false;
                            break;
                        default:
                            selecting = false;
                            break;
                        }
                        break;
                    }
                    this.selectedSlots[subIndex] = GameData.slotIds[(cursor - 1) + scrollOffset];
                    // The stored position is cursor - 2 + scrollOffset, one less than the
                    // inventory index read for the same row.
                    this.selectedSlots[3 + subIndex] = cursor - 2 + scrollOffset;
                    // If another slot already held this item, that slot is emptied, so one item
                    // sits in at most one of the three slots.
                    for (int i = 0; i < 3; i++)
                    {
                        if (i != subIndex)
                        {
                            if (this.selectedSlots[subIndex] == this.selectedSlots[i])
                            {
                                this.selectedSlots[subIndex] = this.selectedSlots[i];
                                this.selectedSlots[3 + subIndex] = this.selectedSlots[i + 3];
                                this.selectedSlots[i] = -1;
                                this.selectedSlots[i + 3] = -1;
                            }
                        }
                    }
                    selecting = false;
                    break;
                }
                if (choosingSlot)
                {
                    // Assignment only happens when the skill in the cursor row has a positive
                    // value in column 2.
                    if (GameData.skills[cursor][2] > 0)
                    {
                        messages = this.canvas.splitLines(GameCanvas.texts[20]);
                        switch (subIndex)
                        {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            GameData.assignSlot(subIndex, cursor);
                            break;
                        default:
                            break;
                        }
                        messages = this.canvas.splitLines(GameCanvas.texts[18]);
                        // 127 sets all seven low flag bits so every part is redrawn.
                        dirtyFlags = 127;
                        choosingSlot = false;
                        selecting = false;
                    }
                    break;
                }
                if (upgradeMode)
                {
                    // Rows start at cursor 2; cursor 0 and 1 are the header and the mode switch,
                    // so the smallest inventory index read here is 1.
                    if (cursor != 0 && GameData.slotIds[(cursor - 1) + scrollOffset] != -1 && cursor > 1
                            && GameData.itemTable[GameData.slotIds[(cursor - 1) + scrollOffset]][0] != 0)
                    {
                        cursorMoved = false;
                        subIndex = 0;
                        selecting = true;
                        textScrollY = 0;
                        messages = this.canvas.splitLines(GameCanvas.texts[32]);
                    }
                    break;
                }
                if (cursor != 0 && GameData.slotIds[(cursor - 1) + scrollOffset] != -1 && cursor > 1
                        && GameData.itemTable[GameData.slotIds[(cursor - 1) + scrollOffset]][0] != 0
                        && GameData.slotIds[(cursor - 1) + scrollOffset] != -1) {
                    if (isSelected(GameData.slotIds[(cursor - 1) + scrollOffset]) && this.selectedSlots[0] >= 0
                            && this.selectedSlots[1] != -1 && this.selectedSlots[2] != -1)
                    {
                        cursorMoved = false;
                        subIndex = 0;
                        selecting = true;
                        textScrollY = 0;
                        messages = this.canvas.splitLines(GameCanvas.texts[34]);
                        break;
                    }
                    cursorMoved = false;
                    subIndex = 0;
                    selecting = true;
                    textScrollY = 0;
                    messages = this.canvas.splitLines(GameCanvas.texts[33]);
                }
                break;
            case -4:
            case 54:
                // Ignored while feeding or while both the option list and its confirm step are
                // open.
                if (!atEnd && (!selecting || !choosingSlot))
                {
                    if (cursor == 0)
                    {
                        bagPage = false;
                        scrollOffset = 0;
                        break;
                    }
                    if (cursor == 1)
                    {
                        upgradeMode = false;
                        scrollOffset = 0;
                    } else if (cursor < 6)
                    {
                        cursor++;
                    } else if (cursor == 6 && GameData.slotIds[0] > 5 && scrollOffset < GameData.slotIds[0] - 5)
                    {
                        scrollOffset++;
                    }
                    cursorMoved = true;
                    textScrollY = 0;
                    lastInputTime = System.currentTimeMillis();
                }
                break;
            case -3:
            case 52:
                if (selecting && choosingSlot) {
                    break;
                }
                if (cursor == 0)
                {
                    bagPage = true;
                    scrollOffset = 0;
                    break;
                }
                if (upgradeMode)
                {
                    if (scrollOffset > 0)
                    {
                        scrollOffset--;
                    } else
                    {
                        cursor--;
                    }
                } else if (cursor == 1)
                {
                    upgradeMode = true;
                    scrollOffset = 0;
                } else if (scrollOffset > 0)
                {
                    scrollOffset--;
                } else
                {
                    cursor--;
                }
                cursorMoved = true;
                textScrollY = 0;
                lastInputTime = System.currentTimeMillis();
                break;
            case -2:
            case 56:
                if (!selecting && !choosingSlot)
                {
                    if (cursor == 0)
                    {
                        cursor = 1;
                        upgradeMode = true;
                        scrollOffset = 0;
                    } else if (cursor < 7)
                    {
                        cursor = 2;
                    }
                    cursorMoved = true;
                    textScrollY = 0;
                    lastInputTime = System.currentTimeMillis();
                    break;
                }
                // Inside an option list, 56 and -2 cycle forward and 50 and -1 cycle backward
                // through messages, wrapping at both ends.
                if (subIndex < (messages.length - 1))
                {
                    subIndex++;
                    break;
                }
                subIndex = 0;
                break;
            case -1:
            case 50:
                if (!atEnd)
                {
                    if (!selecting && !choosingSlot)
                    {
                        if (cursor >= 4)
                        {
                            cursor = 1;
                        } else
                        {
                            cursor = 0;
                        }
                        cursorMoved = true;
                        textScrollY = 0;
                        lastInputTime = System.currentTimeMillis();
                        break;
                    }
                    if (subIndex > 0)
                    {
                        subIndex--;
                        break;
                    }
                    subIndex = messages.length - 1;
                }
                break;
            default:
                break;
            }
            if (upgradeMode && cursor > 1 && oldCursor != cursor
                    && GameData.slotIds[(cursor - 1) + scrollOffset] != -1)
            {
                int grade = GameData.itemTable[GameData.slotIds[(cursor - 1) + scrollOffset]][2] / 10;
                int level = GameData.itemTable[GameData.slotIds[(cursor - 1) + scrollOffset]][2] % 10 + 1;
                detailLines = this.canvas.splitLines(GameCanvas.texts[39]);
                label = detailLines[grade] + level + detailLines[4];
            }
            // Only the first rows (cursor 0..3) show an effect label, taken from equipTable[cursor +
            // 8].
            if (!selecting && cursor < 4 && !detailShown && oldCursor != cursor)
            {
                detailLines = new String[1];
                detailLines[0] = player.itemName(GameData.equipTable[cursor + 8][0], GameData.equipTable[cursor + 8][1]);
                textWidth = GameCanvas.font.stringWidth(detailLines[0]);
                scrollTextX = bagBounds[16];
            }
            this.advanceScroll();
            return;
        }
        this.canvas.enterMode(0);
        label = "";
        upgradeMode = true;
        scrollOffset = 0;
        bagPage = true;
        scrollOffset = 0;
        choosingSlot = false;
        selecting = false;
    }

    private boolean isSelected(int index)
    {
        // Only the three item entries are checked; the position entries 3..5 are not.
        if (index == this.selectedSlots[0] || index == this.selectedSlots[1] || index == this.selectedSlots[2])
        {
            return true;
        } else
        {
            return false;
        }
    }
    /**
     * 处理背包页面的按键。
     */
        private void handleBagKey(int action) {
        // This is checked before the hint filter, so up on the top row leaves the page even while
        // the hint is shown.
        if ((action == -1 || action == 50) && this.cursor == 0 && !selecting) {
            canvas.enterMode(0); 
            choosingSlot = false;
            selecting = false;
            return;
        }

        // 提示框显示时只接受确认键
        if (detailShown && action != -6 && action != -5 && action != 53) {
            return;
        }

        // The snapshot is compared after the switch, so the detail text is rebuilt only when the
        // cursor or scroll offset changed.
        int prevCursor = this.cursor;
        byte prevMode = this.scrollOffset;
        switch (action) {
        case -8:
        case -7:
            if (selecting) {
                choosingSlot = false;
                selecting = false;
            } else {
                canvas.enterMode(0); 
                choosingSlot = false; 
                selecting = false; 
            }
            break;
        case -6:
        case -5:
        case 53: {
                if (detailShown) {
                    detailShown = false;
                    return;
                }

                short itemId = GameData.itemTable[this.cursor][0];
                this.player.itemAttr(itemId, 1, null);

                // 选项菜单
                if (selecting && !choosingSlot) {
                    // Option 0 on an equip slot needs bag space. On a bag slot it opens the
                    // target-slot choice that choosingSlot handles.
                    switch (this.subIndex) {
                    case 0:
                        selecting = false;
                        if (this.cursor <= 0 || this.cursor >= 4) {
                            if (this.cursor > 3) {
                                choosingSlot = true;
                                this.subIndex = 0;
                                this.messages = canvas.splitLines(GameCanvas.texts[31]);
                            }
                            
                        } else if (!GameData.isBagFull()) {
                            // Unequipping the active slot while its talent field % 5 is 4 takes
                            // back the +100 to stat 3 that equipping such an item gives. It must
                            // run before equipSlot changes the row it reads.
                            if (this.cursor - 1 + 9 == 9 + activeSlot && GameData.equipTable[9 + activeSlot][3] % 5 == 4) {
                                this.player.addStat(-100, 3);
                            }
                            this.player.equipSlot(this.cursor - 1 + 9);
                            detailLines = null;
                            GameData.slotIds = this.player.buildSkillList(15, 16, 17, 18); // 刷新背包列表
                        } else {
                            detailShown = true;
                            cursorMoved = false;
                            textScrollY = 0;
                            canvas.boxVisible = false;
                            detailLines = canvas.wrapMarkup("背包已满", '|', 100);
                        }
                        break;
                    case 1:
                        // Option 1 on a bag slot uses the item and frees its entry.
                        if (this.cursor <= 0 || this.cursor >= 4) {
                            canvas.showItemInfo(GameData.itemTable[GameData.slotIds[this.scrollOffset + this.cursor - 3]][0], GameData.itemTable[GameData.slotIds[this.scrollOffset + this.cursor - 3]][2], this.infoWidth);

                            // Bag entries map as slotIds[scrollOffset + cursor - 4 + 1], because
                            // slotIds[0] holds the entry count. For example, scrollOffset 2 with cursor 6
                            // reads slotIds[5].
                            GameData.removeItem(GameData.slotIds[this.scrollOffset + this.cursor - 4 + 1]);
                            // The released entry stays in the list as -1. Painting and the menu
                            // check skip that hole.
                            GameData.slotIds[this.scrollOffset + this.cursor - 4 + 1] = -1;
                            this.subIndex = -1;
                        } else {
                            // As with option 0, a talent-4 item leaving the active slot takes its
                            // +100 back (the bag must have room for it to leave).
                            if (this.cursor - 1 == activeSlot && GameData.equipTable[9 + activeSlot][3] % 5 == 4 && !GameData.isBagFull()) {
                                this.player.addStat(-100, 3);
                            }
                            this.player.equipSlot(this.cursor - 1 + 9);
                        }
                        selecting = false;
                        break;

                    default:
                        selecting = false;
                    }

                    // treasureActive follows whether the active equip slot is occupied.
                    if (GameData.equipTable[9 + activeSlot][0] != 0) {
                        this.player.treasureActive = true;
                    } else {
                        this.player.treasureActive = false;
                    }
                    break;

                } else if (choosingSlot) {
                    this.messages = canvas.splitLines(GameCanvas.texts[20]);
                    switch (this.subIndex) {
                        case 0: case 1: case 2: case 3:
                            // A talent-4 item swapped out of the active slot takes its +100 to
                            // stat 3 back, as the unequip does.
                            if (this.subIndex == activeSlot && GameData.equipTable[9 + activeSlot][3] % 5 == 4) {
                                this.player.addStat(-100, 3);
                            }
                            this.player.equip(9 + this.subIndex, GameData.slotIds[this.scrollOffset + this.cursor - 4 + 1]);
                            // If the placed item's id reads 0 afterwards, its bag entry is cleared
                            // to -1.
                            if (GameData.itemTable[GameData.slotIds[this.scrollOffset + this.cursor - 4 + 1]][0] == 0) {
                                GameData.slotIds[this.scrollOffset + this.cursor - 4 + 1] = -1;
                            }
                            if (GameData.equipTable[9 + activeSlot][0] != 0) {
                                this.player.treasureActive = true;                                        
                            } else {           
                                this.player.treasureActive = false;                                        
                            }
                            pageCount = this.player.itemType(GameData.equipTable[9 + activeSlot][0]) - 15;
                            // Only an item placed into the active slot gives the +100.
                            if (this.subIndex == activeSlot && GameData.equipTable[9 + activeSlot][3] % 5 == 4) {
                                this.player.addStat(100, 3);
                            }
                            detailLines = null;
                            break;
                        default:
                            break;
                    }                         
                    this.messages = canvas.splitLines(GameCanvas.texts[18]);
                    // Resets to the initial value, with all seven low bits set.
                    dirtyFlags = 0x7F;                            
                    choosingSlot = false;
                    selecting = false;
                    break;
                }

                // 打开所选格子的选项菜单
                if (this.cursor > 0 && this.cursor < 4 && GameData.equipTable[this.cursor - 1 + 9][0] != 0) {
                    cursorMoved = false;
                    this.subIndex = 0;
                    selecting = true;
                    textScrollY = 0;
                    this.messages = canvas.splitLines(GameCanvas.texts[30]);
                } else if (this.cursor > 3 && GameData.slotIds[this.scrollOffset + this.cursor - 4 + 1] != -1) {
                    cursorMoved = false;
                    this.subIndex = 0;
                    selecting = true;
                    textScrollY = 0;
                    this.messages = canvas.splitLines(GameCanvas.texts[23]);
                }
            }
            break;
        case -4:
        case 54:
            if (!selecting && !choosingSlot) {
                if (this.cursor == 0) {
                    this.bagPage = false;
                    this.scrollOffset = 0;
                    // This break skips the movement bookkeeping below, so right on the top row
                    // only resets page state.
                    break;
                } else if (this.cursor < 8) {
                    this.cursor++;
                } else if (this.cursor == 8 && GameData.slotIds[0] > 5 && this.scrollOffset < GameData.slotIds[0] - 5) {
                    this.scrollOffset++;
                }
                cursorMoved = true;
                textScrollY = 0;
                lastInputTime = System.currentTimeMillis();
            }
            break;
        case -3:
        case 52:
            if (!selecting && !choosingSlot) {
                if (this.cursor != 0) {
                    // While the list is scrolled, left scrolls back first whatever the cursor
                    // position. The cursor itself moves only at scrollOffset 0.
                    if (this.scrollOffset > 0) {
                        this.scrollOffset--;
                    } else {
                        this.cursor--;
                    }
                }
                cursorMoved = true;
                textScrollY = 0;
                lastInputTime = System.currentTimeMillis();
            }
            break;
        case -2:
        case 56:
            if (!selecting && !choosingSlot) {
                if (this.cursor == 0) {
                    this.cursor = 1;
                } else if (this.cursor > 0 && this.cursor < 4) {
                    this.cursor = 4;
                }
                cursorMoved = true;
                textScrollY = 0;
                lastInputTime = System.currentTimeMillis();
            } else if (this.subIndex < this.messages.length - 1) {
                this.subIndex++;
            } else {
                this.subIndex = 0;
            }
            break;
        case -1: case 50:
            if (!selecting && !choosingSlot) {
                if (this.cursor >= 4) {
                    this.cursor = 1;
                } else {
                    this.cursor = 0;
                }
                cursorMoved = true;
                textScrollY = 0;
                lastInputTime = System.currentTimeMillis();
            } else if (this.subIndex > 0) {
                this.subIndex--;
            } else {
                this.subIndex = this.messages.length - 1;
            }
            break;
        }

        if (!selecting && !detailShown && (prevCursor != this.cursor || prevMode != this.scrollOffset)) {
            detailLines = new String[1];
            // Cursor 1..3 reads equip rows 9..11, the same rows as cursor - 1 + 9 above.
            if (this.cursor < 4 && GameData.equipTable[8 + this.cursor][0] != 0) {
                String[] nameList = canvas.splitLines(GameCanvas.texts[36]);

                canvas.splitLines(GameCanvas.texts[35]);
                                String talentText;
                // The quality value packs two digits: 23 gives quality text index 2 and grade 3 +
                // 1 = 4.
                int quality = GameData.equipTable[8 + this.cursor][1] / 10;
                int grade = GameData.equipTable[8 + this.cursor][1] % 10 + 1;
                if (GameData.equipTable[8 + this.cursor][3] == 0) {
                    talentText = "无";
                } else {
                    // In the talent field, % 5 picks the name from texts[36] and / 5 + 1 is the
                    // level, so 12 gives name 2 at level 3. A value of 0 means none.
                    talentText = nameList[GameData.equipTable[8 + this.cursor][3] % 5] + "; " +
                    "天赋神通等级:" + (GameData.equipTable[8 + this.cursor][3] / 5 + 1);
                }
                detailLines = canvas.splitLines(GameCanvas.texts[39]);
                // Quality and grade text come from the split texts[39] before index 0 is overwritten
                // with the whole line, so this order must stay.
                String quaLevelText = detailLines[quality] + grade + detailLines[4];
                detailLines[0] = this.player.itemName(GameData.equipTable[8 + this.cursor][0], GameData.equipTable[8 + this.cursor][1]) + " 品质:" + quaLevelText + "; " + "天赋神通: " + talentText;
                this.textWidth = GameCanvas.font.stringWidth(detailLines[0]);
            } else if (this.cursor >= 4 && this.cursor - 4 + this.scrollOffset < GameData.slotIds[0] && GameData.slotIds[this.cursor - 4 + this.scrollOffset + 1] != -1) {
                String[] nameList = canvas.splitLines(GameCanvas.texts[36]);

                canvas.splitLines(GameCanvas.texts[35]);
                String talentText = "无";
                if (GameData.itemTable[GameData.slotIds[this.cursor - 4 + this.scrollOffset + 1]][4] == 0) {
                    talentText = "无";
                } else {
                    talentText = nameList[GameData.itemTable[GameData.slotIds[this.cursor - 4 + this.scrollOffset + 1]][4] % 5] + "; "
                            + "天赋神通等级:" + (GameData.itemTable[GameData.slotIds[this.cursor - 4 + this.scrollOffset + 1]][4] / 5 + 1);
                }
                int quality = GameData.itemTable[GameData.slotIds[this.cursor - 4 + this.scrollOffset + 1]][2] / 10;
                int grade = GameData.itemTable[GameData.slotIds[this.cursor - 4 + this.scrollOffset + 1]][2] % 10 + 1;
                detailLines = canvas.splitLines(GameCanvas.texts[39]);
                String qualityText = detailLines[quality] + grade + detailLines[4];
                detailLines[0] = this.player.itemName(GameData.itemTable[GameData.slotIds[this.cursor - 4 + this.scrollOffset + 1]][0], GameData.itemTable[GameData.slotIds[this.cursor - 4 + this.scrollOffset + 1]][2]) + " 品质:" + qualityText + "; " + "天赋神通: " + talentText;
                this.textWidth = GameCanvas.font.stringWidth(detailLines[0]);
            }
            // scrollTextX is the x position of the scrolling text. It restarts at the strip's right
            // edge, bagBounds[16].
            this.scrollTextX = this.bagBounds[16];
        }
        advanceScroll();
        return;
    }

    /**
     * 在裁剪区域内绘制滚动的详细信息文本。
     */
    private void drawClipped(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        canvas.drawColorText(graphics, detailLines[0],             this.scrollTextX, y, 0, this.colors[0]);
        // Each paint moves the text 3 px left, on top of the 1 px per key from advanceScroll.
        this.scrollTextX -= 3;
        // Restores the full-screen clip so later drawing is not cut to the text strip.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * 详细信息文本向左移动，移出左边界后回到右边界。
     */
    private void advanceScroll() {
        this.scrollTextX--;
        // The text wraps once its right end passes layout[32] and restarts at layout[34]. These
        // are the stats page strip edges, used for the bag text too.
        if (this.scrollTextX + this.textWidth < this.layout[32]) {
            this.scrollTextX = this.layout[34];
        }
    }
 
    /**
     * 绘制背包页面。
     */
    private void paintBag(Graphics graphics) {
        drawTabs(graphics, false);
        if (this.menuPage != 0) {
            graphics.setColor(4789254);
            // bagBounds[0..3] are the panel's x1, y1, x2, y2, so width and height are differences.
            graphics.fillRect(this.bagBounds[0], this.bagBounds[1], this.bagBounds[2] - this.bagBounds[0], this.bagBounds[3] - this.bagBounds[1]);
        }

        canvas.drawSpriteVec(graphics, canvas.sheet, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 25, -1);

        if (cursor == 0) drawCorners(graphics, this.bagBounds[0], this.bagBounds[1], this.bagBounds[2] - this.bagBounds[0], this.bagBounds[3] - this.bagBounds[1], true);

        // 装备栏
        for (int j = 0; j < 3; j++) {
            graphics.setColor(14259783);
            // Equip slot j uses the pair (j + 4) << 1, indices 8..13. Bag slot j below uses (j +
            // 9) << 1, indices 18..27.
            graphics.fillRect(this.bagBounds[(j + 4) << 1], this.bagBounds[((j + 4) << 1) + 1], 20, 20);

            if (activeSlot == j) {
                graphics.setColor(0xff0000);
                graphics.drawRect(this.bagBounds[(j + 4) << 1] - 1, this.bagBounds[((j + 4) << 1) + 1] - 1, 20, 20);
            }

            if (GameData.equipTable[j + 9][0] != 0) {
                // itemAttr attribute 2 is one-based, and minus 1 gives the sprite frame.
                canvas.drawSpriteVec(graphics, canvas.sheet, this.bagBounds[(j + 4) << 1] + 10, this.bagBounds[((j + 4) << 1) + 1] + 10, 16, player.itemAttr(GameData.equipTable[j + 9][0], 2, null) - 1);
            }

            if (cursor - 1 == j) drawCorners(graphics, this.bagBounds[(j + 4) << 1], this.bagBounds[((j + 4) << 1) + 1], 20, 20, true);
        }

        // 背包栏
        for (int j = 0; j < 5; j++) {
            graphics.setColor(14259783);
            graphics.fillRect(this.bagBounds[(j + 9) << 1], this.bagBounds[((j + 9) << 1) + 1], 20, 20);

            if (GameData.slotIds[this.scrollOffset + j + 1] != -1 && GameData.itemTable[GameData.slotIds[this.scrollOffset + j + 1]][0] != 0
                    && j <= GameData.slotIds[0] - 1) {

                canvas.drawSpriteVec(graphics, canvas.sheet, this.bagBounds[(j + 9) << 1] + 10, this.bagBounds[((j + 9) << 1) + 1] + 10, 16, player.itemAttr(GameData.itemTable[GameData.slotIds[this.scrollOffset + j + 1]][0], 2, null) - 1);
            }
            if (cursor - 4 == j) {
                drawCorners(graphics, this.bagBounds[(j + 9) << 1], this.bagBounds[((j + 9) << 1) + 1], 20, 20, true);
            }
        }

        if (GameData.slotIds[0] > 5) {
            // The frame spans from the first bag slot (index 18) to the right edge of the fifth
            // (26 + 20). It appears only when entries exceed the five visible slots.
            drawHighlight(graphics, this.bagBounds[18] - 2, this.bagBounds[19] + 10 - 2, this.bagBounds[26] + 20 + 2, this.bagBounds[27] + 10 - 2);
        }

        if (this.menuPage != 0 && this.cursor > 0 && detailLines != null) {
            drawClipped(graphics, this.bagBounds[14], this.bagBounds[15], this.bagBounds[16] - this.bagBounds[14], this.bagBounds[17] - this.bagBounds[15]);
        }
    }

    /**
     * 绘制商店页面。
     */
    private void paintShop(Graphics graphics) {
        drawTabs(graphics, false);
        canvas.drawSpriteVec(graphics, canvas.sheet, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 27, -1);

        if (this.menuPage != 0) {
            graphics.setColor(4789254);
            graphics.fillRect(this.shopBounds[0], this.shopBounds[1], this.shopBounds[2] - this.shopBounds[0], this.shopBounds[3] - this.shopBounds[1]);
        }

        if (this.upgradeMode) {
            // 绘制紧凑风格面板
            if (cursor != 0) {
                graphics.setColor(4789254);
                graphics.fillRect(this.shopBounds[4], this.shopBounds[5], this.shopBounds[6] - this.shopBounds[4], this.shopBounds[7] - this.shopBounds[5]);
            }

            graphics.setColor(14259783);
            graphics.fillRect(this.shopBounds[12], this.shopBounds[13], 20, 20);
            // On the shop page, cursor 0 is the top panel, 1 the side panel, and 2..6 the five
            // slots, mapped as slotIds[scrollOffset + cursor - 2 + 1].
            if (cursor >= 2 && GameData.slotIds[this.scrollOffset + cursor - 2 + 1] != -1 && cursor > 1
                    && GameData.itemTable[GameData.slotIds[this.scrollOffset + cursor - 2 + 1]][0] != 0 && this.scrollOffset + cursor - 2 + 1 <= GameData.slotIds[0]) {

                canvas.drawSpriteVec(graphics, canvas.sheet, this.shopBounds[12] + 10, this.shopBounds[13] + 10, 16, player.itemAttr(GameData.itemTable[GameData.slotIds[this.scrollOffset + cursor - 2 + 1]][0], 2, null) - 1);

                if (this.atEnd) {
                    graphics.setColor(14341837);
                    graphics.fillRect(this.shopBounds[22], this.shopBounds[23], 103, 11);
                }

                // 进度条
                int expRequired = GameData.upgradeCost(GameData.itemTable[GameData.slotIds[cursor - 2 + 1 + this.scrollOffset]][2] + 1);

                // Bar width is 103 px scaled by current exp over the exp needed for the next
                // level, so 50 of 200 gives 25 px. Multiplying first keeps small ratios from
                // truncating to 0. upgradeCost must not return 0 here.
                int expBarWidth = 103 * GameData.itemTable[GameData.slotIds[cursor - 2 + 1 + this.scrollOffset]][3] / expRequired;

                short[] expFrame = {this.shopBounds[22], this.shopBounds[23], (short) (this.shopBounds[22] + expBarWidth), (short) (this.shopBounds[23] + 11)};

                // 低分辨率屏幕用纯色填充
                if (GameCanvas.screenHeight < 160) {
                    graphics.setColor(13779456);
                    graphics.fillRect(expFrame[0], expFrame[1], expBarWidth, 11);
                } else {
                    canvas.drawSpriteVecClipped(graphics, canvas.sheet, this.shopBounds[22], this.shopBounds[23], 13, 9, expFrame);
                }

                GameCanvas.drawTextAt(graphics, this.colors[this.bgStyleIndex], this.colors[this.colorIndexA], this.label,             this.shopBounds[12] + 10, this.shopBounds[13] + 22, 17);

                // The number drawn is the exp still missing, required minus current.
                canvas.drawNumber(graphics, new short[]{this.shopBounds[22], (short) (this.shopBounds[23] + 1), this.shopBounds[24], (short) (this.shopBounds[25] + 1)}, expRequired - GameData.itemTable[GameData.slotIds[cursor - 2 + 1 + this.scrollOffset]][3], 1, 0);
            }
            canvas.drawNumber(graphics, new short[]{this.shopBounds[30], this.shopBounds[31], this.shopBounds[32], this.shopBounds[33]}, player.getValue(10), 1, 0);
			
        } else {

            // 绘制非紧凑风格面板
            graphics.setColor(4789254);
            graphics.fillRect(this.shopBounds[8], this.shopBounds[9], this.shopBounds[10] - this.shopBounds[8], this.shopBounds[11] - this.shopBounds[9]);

            graphics.setColor(14259783);
            graphics.fillRect(this.shopBounds[14], this.shopBounds[15], 20, 20);
            // selectedSlots[0..2] hold itemTable rows, with -1 for an empty box.
            if (this.selectedSlots[0] != -1) {
                canvas.drawSpriteVec(graphics, canvas.sheet, this.shopBounds[14] + 10, this.shopBounds[15] + 10, 16, player.itemAttr(GameData.itemTable[this.selectedSlots[0]][0], 2, null) - 1);
            }

            graphics.setColor(14259783);
            graphics.fillRect(this.shopBounds[16], this.shopBounds[17], 20, 20);
            if (this.selectedSlots[1] != -1) {
                canvas.drawSpriteVec(graphics, canvas.sheet, this.shopBounds[16] + 10, this.shopBounds[17] + 10, 16, player.itemAttr(GameData.itemTable[this.selectedSlots[1]][0], 2, null) - 1);
            }

            graphics.setColor(14259783);
            graphics.fillRect(this.shopBounds[18], this.shopBounds[19], 20, 20);
            if (this.selectedSlots[2] != -1) {
                canvas.drawSpriteVec(graphics, canvas.sheet, this.shopBounds[18] + 10, this.shopBounds[19] + 10, 16, player.itemAttr(GameData.itemTable[this.selectedSlots[2]][0], 2, null) - 1);
            }
        }

        for (int t = 0; t < 5; t++) {
            graphics.setColor(14259783);
            // selectedSlots[3..5] are list positions compared with scrollOffset + t, without the +1 offset.
            // The first match sets the color.
            if (this.scrollOffset + t == this.selectedSlots[3]) {
                graphics.setColor(7974565);
            } else if (this.scrollOffset + t == this.selectedSlots[4]) {
                graphics.setColor(12434503);
            } else if (this.scrollOffset + t == this.selectedSlots[5]) {
                graphics.setColor(15171120);
            }
            graphics.fillRect(this.shopBounds[26] + t * 22, this.shopBounds[27], 20, 20);

            if (GameData.slotIds[this.scrollOffset + t + 1] != -1 && GameData.itemTable[GameData.slotIds[this.scrollOffset + t + 1]][0] != 0
                    && t <= GameData.slotIds[0] - 1) {

                canvas.drawSpriteVec(graphics, canvas.sheet, this.shopBounds[26] + t * 22 + 10, this.shopBounds[27] + 10, 16, player.itemAttr(GameData.itemTable[GameData.slotIds[this.scrollOffset + t + 1]][0], 2, null) - 1);
            }

            if (cursor - 2 == t) {
                drawCorners(graphics, this.shopBounds[26] + t * 22, this.shopBounds[27], 20, 20, !this.atEnd);
            }
        }

        if (GameData.slotIds[0] > 5) {
            drawHighlight(graphics, this.shopBounds[26] - 2, this.shopBounds[27] + 10 - 2, this.shopBounds[26] + 4 * 22 + 20 + 2, this.shopBounds[27] + 10 - 2);
        }

        // Drawn again after the slots, so this frame lies on top of them.
        canvas.drawSpriteVec(graphics, canvas.sheet, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 27, -1);

        if (this.upgradeMode) {
            canvas.drawSpriteVec(graphics, canvas.sheet, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 33, -1);
        }

        if (cursor == 0) drawCorners(graphics, this.shopBounds[0], this.shopBounds[1], this.shopBounds[2] - this.shopBounds[0], this.shopBounds[3] - this.shopBounds[1], true);
        if (cursor == 1) {
            if (this.upgradeMode) {
                drawCorners(graphics, this.shopBounds[4], this.shopBounds[5], this.shopBounds[6] - this.shopBounds[4], this.shopBounds[7] - this.shopBounds[5], true);
            } else {
                drawCorners(graphics, this.shopBounds[8], this.shopBounds[9], this.shopBounds[10] - this.shopBounds[8], this.shopBounds[11] - this.shopBounds[9], true);
            }
        }
    }

    /**
     * 绘制属性页面。
     */
    private void paintStats(Graphics graphics) {
        if (canvas.sheet != null) {
            drawTabs(graphics, false);

            if (this.menuPage != 0) {
                if (this.atEnd) {
                    graphics.setColor(14341837);
                    graphics.fillRect(this.layout[28], this.layout[29], 103, this.layout[31] - this.layout[29]);
                }

                // 进度条
                int expRequired = GameData.upgradeCost(GameData.skills[this.cursor][2] + 1);
                // This is the same bar as the shop's. GameData.skills column 2 is the level and column 7
                // the current exp.
                int expBarWidth = 103 * GameData.skills[this.cursor][7] / expRequired;
                short[] expFrame = {this.layout[28], this.layout[29], (short) (this.layout[28] + expBarWidth), (short) (this.layout[29] + 11)};

                // 低分辨率屏幕用纯色填充
                if (GameCanvas.screenHeight < 160) {
                    graphics.setColor(13779456);
                    graphics.fillRect(expFrame[0], expFrame[1], expBarWidth, 11);
                } else {
                    canvas.drawSpriteVecClipped(graphics, canvas.sheet, this.layout[28], this.layout[29], 13, 9, expFrame);
                }

                canvas.drawNumber(graphics, new short[]{this.layout[28], (short) (this.layout[29] + 1), this.layout[30], (short) (this.layout[31] + 1)}, expRequired - GameData.skills[this.cursor][7], 1, 0);
            }

            canvas.drawSpriteVec(graphics, canvas.sheet, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 11, -1);

            for (int n = 0; n < 14; n++) {
                // There are 14 nodes at layout pairs 0..27. A node uses frame 7 when its level
                // column is above 0, else frame 6.
                canvas.drawSpriteVec(graphics, canvas.sheet, this.layout[n << 1], this.layout[(n << 1) + 1], 13, GameData.skills[n][2] > 0 ? 7 : 6);
                // && binds tighter than ||. atEnd lights every node; otherwise the cursor node
                // blinks, lit when frameCount % 5 is 3 or 4.
                if (this.atEnd || this.cursor == n && canvas.frameCount % 5 > 2) {
                    canvas.drawSpriteVec(graphics, canvas.sheet, this.layout[n << 1], this.layout[(n << 1) + 1], 13, 8);
                }
            }

            canvas.drawNumber(graphics, new short[]{this.layout[38], this.layout[39], this.layout[40], this.layout[41]}, player.getValue(10), 1, 0);

            if (this.menuPage != 0 && !this.atEnd) {
                drawClipped(graphics, this.layout[32], this.layout[33], this.layout[34] - this.layout[32], this.layout[35] - this.layout[33]);
            }
        }
    }

    private void drawList(Graphics graphics, String[] lines, int startX, int startY, int maxWidth, int height, int palette, boolean animated) {

        // 文本超出可视高度时上下往返滚动
        if (lines.length * canvas.lineHeight > height - 4) {
            if (this.scrollForward) {
                this.textScrollY -= 2;
                if (this.textScrollY < -(lines.length * canvas.lineHeight - height)) {
                    this.scrollForward = false;
                }
            } else {
                this.textScrollY += 2;
                if (this.textScrollY >= 0) {
                    this.scrollForward = true;
                }
            }
        }

        if (animated) {
            if (!canvas.boxVisible) { // 边框展开动画
                // The border grows by a third every other frame. With width 100 it reaches 33, 66,
                // 99, then 132, which is clamped to full size and sets boxVisible.
                if (this.growTick % 2 == 0) {
                    this.boxW += maxWidth / 3;
                    this.boxH += height / 3;
                    this.boxX = startX + (maxWidth - this.boxW) / 2;
                    this.boxY = startY + (height - this.boxH) / 2;
                    if (this.boxW >= maxWidth) {
                        this.boxW    = maxWidth;
                        this.boxH    = height;
                        this.boxX    = startX;
                        this.boxY    = startY;
                        canvas.boxVisible = true;
                        this.growTick   = 0;
                    } else {
                        // Until the box reaches full size, the clip uses the partial box and no
                        // text is drawn.
                        maxWidth = this.boxW;
                        height   = this.boxH;
                    }
                }
                this.growTick++;
                canvas.drawFrameBorder(graphics, 0, this.boxX, this.boxY, this.boxW,   this.boxH,   16050124, 0, 0, 0);
                graphics.setClip(startX, startY + 2, maxWidth, height - 4);
            } else {
                // The next box grows again from nothing.
                this.boxW = this.boxH = 0;
                canvas.drawFrameBorder(graphics, 0, startX, startY, maxWidth, height, 16050124, 0, 0, 0);
                graphics.setClip(startX, startY + 2, maxWidth, height - 4);
                for (int j = 0; j < lines.length; j++) {
                    // An animated box centres its lines on the screen width, not on startX.
                    canvas.drawColorText(graphics, lines[j], (GameCanvas.screenWidth - canvas.measureText(lines[j], true) >> 1) + 3, startY + j * canvas.lineHeight + 3 + this.textScrollY, 0, this.colors[0]);
                }
            }
        } else {
            canvas.drawFrameBorder(graphics, 0, startX, startY, maxWidth, height, 16050124, 0, 0, 0);
            graphics.setClip(startX, startY + 2, maxWidth, height - 4);
            for (int j = 0; j < lines.length; j++) {
                canvas.drawColorText(graphics, lines[j], startX + 3, startY + j * canvas.lineHeight + 3 + this.textScrollY, 0, this.colors[palette]);
            }
        }
        // Restores the full-screen clip for callers.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
 
    /**
     * 计算道具与当前装备相比的四项属性差值。
     */
    private void computeStats(int itemIndex) {
        // Stat i reads itemTable column equipKeys[i] and equipTable column equipKeys[i] - 1.
        // statKeys must have at most 4 entries, the size of bonuses and equipKeys.
        final int[] equipKeys = new int[]{9, 10, 7, 8};

        short item = GameData.itemTable[itemIndex][0];

        if (GameData.itemTable[itemIndex][0] > 0 && this.player.itemAttr(item, 1, null) > 0) {
            this.bonuses = new int[4];
            // itemAttr attribute 1 is one-based and picks the equip row to compare against.
            int equipRow = this.player.itemAttr(item, 1, null) - 1;
            for (int i = 0; i < this.statKeys.length; i++) {
            // Each value is base * (100 + growth) / 100 + flat bonus. Base 40 with growth 25 and
            // bonus 5 gives 55; multiplying first keeps the fraction.
            this.statValue[i]  = this.player.itemAttr(item, this.statKeys[i], null)
                        * (100 + this.player.growth[GameData.itemTable[itemIndex][2]]) / 100;
            this.statValue[i] += GameData.itemTable[itemIndex][equipKeys[i]];
            // A negative result means the item is weaker than what is equipped.
            this.bonuses[i] = this.statValue[i] - (this.player.itemAttr(GameData.equipTable[equipRow][0], this.statKeys[i], null) * (100 + this.player.growth[GameData.equipTable[equipRow][1]]) / 100 + GameData.equipTable[equipRow][equipKeys[i] - 1]);
            }
        } else {
            // Items with no id or no equip row give all-zero differences.
            this.bonuses = new int[4];
        }
    }

    /**
     * 绘制居中的选项菜单，高亮当前选项。
     */
    private void drawMenu(Graphics graphics, int startX, int startY, String[] data, int palette) {
        // Nothing is drawn when the lines are null.
        if (data == null) {
            return;
        }

        int[] lineWidths = new int[data.length];
        // lineWidths receives each line's width. totalWidth is the widest and sizes the box.
        int totalWidth = canvas.measureLines(data, lineWidths, false);
        // The box has 8 px padding on each side and is centred on the screen.
        int boxWidth = totalWidth + 16;
        int boxHeight = data.length * canvas.lineHeight + 16;

        int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
        int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
        int textX = boxX + 8;
        int textY = boxY + (boxHeight - data.length * canvas.lineHeight) / 2;

        canvas.drawFrameBorder(graphics, 0, boxX, boxY, boxWidth, boxHeight, 16050124, 0, 0, 0);

        for (int n = 0; n < data.length; n++) {
            if (n == this.subIndex) {
                graphics.setColor(540757);
                graphics.fillRect(boxX + 2, textY + n * canvas.lineHeight, boxWidth - 4, canvas.lineHeight);
                graphics.setColor(0xff0000);
            } else {
                graphics.setColor(0);
            }

            // Each line is centred inside the widest one.
            graphics.drawString(data[n], textX + (totalWidth - lineWidths[n]) / 2, textY + n * canvas.lineHeight, 0);
        }
    }
    /**
     * Handles one key press for the screen selected by menuPage. Each action accepts two codes, such
     * as -2 or 56 and -1 or 50. Up on a top row usually returns to mode 0 instead of moving.
     */
    private void onKey(int key) {

        switch (menuPage) {
        case 0: {
            // The local copy keeps the index from before this key, so a move onto entry 4 can be
            // detected below.
            int previousStage = this.stage;
            this.stage = canvas.getNextIndex(this.stage, 7, key, 19);

            if (this.stage > 1) {
                atEnd = false;
            } else {
                atEnd = true;
            }

            // The text is loaded and wrapped only on the key that moves the selection onto entry
            // 4, not on every key while it stays there.
            if (previousStage != this.stage && this.stage == 4) {
                canvas.loadResource(canvas.resourceFile, 24, 0);
                String[] rawText = { "" };
                GameCanvas.accessFrameValue(canvas.resourceData, GameData.textIndex, 5, 0,
                        rawText, false);
                // The wrap width is the gap between detailLayout[8] and detailLayout[6].
                this.lines = canvas.wrapMarkup(rawText[0], '|', detailLayout[8] - detailLayout[6]);
            }

            switch (key) {
            // Leaving resets state and clears the key-tap tracking (last key, tap count,
            // double-tap), so the next screen starts without a pending tap.
            case -8:
            case -7:
                getStateValue(0, 6, true);
                player.resume();
                this.stage = -1;
                canvas.lastKeyTime = System.currentTimeMillis();
                canvas.keyTapCount = 0;
                canvas.lastKey = -1;
                canvas.doubleTap = false;
                canvas.resetInput();
                return;
            case -6:
            case -5:
            case -2:
            case 53:
            case 56:
                // Mode numbers are one above the list index, so entry 2 opens mode 3.
                canvas.enterMode(this.stage + 1);
                break;
            default:
                break;
            }
            break;
        }

        case 1:
            // Up on the first entry leaves to mode 0 instead of moving.
            if ((key != -1 && key != 50) || cursor >= 1) {

                int prev = cursor;
                switch (key) {
                case -8:
                case -7:
                    canvas.enterMode(0);
                    return;
                case -6:
                case -5:
                case 53: {
                    // Maps the four cursor positions to the stat raised by addStat. Each confirm
                    // spends one point from stats[9] and does nothing once it is zero.
                    int[] statIds = { 7, 6, 5, 8 };
                    if (player.stats[9] > 0) {
                        player.addStat(1, statIds[cursor]);
                        player.stats[9]--;
                    }
                    pressTicks = 0;
                }
                // falls through to refresh
                default:
                    canvas.resetInput();
                    break;
                case -2:
                case 56:
                    if (cursor < 3) {
                        cursor++;
                    }
                    break;
                case -1:
                case 50:
                    if (cursor > 0) {
                        cursor--;
                    }
                    break;
                }

                // Only when the cursor actually moves is the description rebuilt, remeasured and
                // its scroll restarted from layout[34].
                if (prev != cursor) {
                    pressTicks = 0;
                    messages = canvas.splitLines(GameCanvas.texts[22]);
                    detailLines = new String[1];
                    detailLines[0] = messages[cursor];
                    textWidth = GameCanvas.font.stringWidth(detailLines[0]);
                    scrollTextX = layout[34];
                }
                advanceScroll();
                return;
            }
            canvas.enterMode(0);
            break;

        case 2:
            if (atEnd) {
                // equipment slots, two per row
                if ((key != -1 && key != 50) || (cursor != 0 && cursor != 1)) {
                    // slots maps grid positions, two per row, to equipment slot numbers; cursor
                    // 0..5 is the grid.
                    int[] slots = { 0, 5, 1, 4, 3, 2 };
                    int prev = cursor;
                    switch (key) {
                    case -8:
                    case -7:
                        canvas.enterMode(0);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Unequipping is skipped while GameData.isLocked() is true. bonuses is
                        // reset to four zeros after an unequip.
                        if (!GameData.isLocked()) {
                            player.equipSlot(slots[cursor]);
                            bonuses = new int[4];
                        }
                        break;
                    case -4:
                    case 54:
                        if (cursor < 5) {
                            cursor++;
                        }
                        cursorMoved = true;
                        textScrollY = 0;
                        lastInputTime = System.currentTimeMillis();
                        break;
                    case -3:
                    case 52:
                        if (cursor > 0) {
                            cursor--;
                        }
                        cursorMoved = true;
                        textScrollY = 0;
                        lastInputTime = System.currentTimeMillis();
                        break;
                    // Down moves one row (two positions). Stepping past the last row, for example
                    // from 4 to 6, drops into the bag at cursor 0 and clears atEnd.
                    case -2:
                    case 56:
                        if (cursor < 6) {
                            cursor += 2;
                            cursorMoved = true;
                            textScrollY = 0;
                            lastInputTime = System.currentTimeMillis();
                        }
                        if (cursor > 5) {
                            cursor = 0;
                            atEnd = false;
                            cursorMoved = false;
                        }
                        break;
                    case -1:
                    case 50:
                        if (cursor > 0) {
                            cursor -= 2;
                        }
                        cursorMoved = true;
                        textScrollY = 0;
                        lastInputTime = System.currentTimeMillis();
                        break;
                    default:
                        canvas.resetInput();
                        break;
                    }
                    // Slot info is shown only after a move that leaves the cursor non-negative,
                    // since the cursor indexes slots.
                    if (prev != cursor && cursor <= 9 && cursor >= 0) {
                        canvas.showSlotInfo(GameData.equipTable, slots[cursor], infoWidth, false);
                    }
                    return;
                }
                // Reached by up on the top row (cursor 0 or 1). It clears the detail text and
                // returns to mode 0.
                detailLines = null;
                canvas.enterMode(0);
                break;
            } else if (!confirming) {
                // This is the bag screen. Up on the top row (cursor 0..4), with no submenu or
                // popup open, switches to the equipment grid instead.
                if ((key != -1 && key != 50) || cursor >= 5 || selecting || detailShown) {

                    // While cursorMoved is set, only -5, 53 and -7 get through.
                    if (!cursorMoved || key == -5 || !cursorMoved || key == 53
                            || key == -7) {

                        short id = 0;
                        // While a popup is open (detailShown), only confirm and back codes are handled,
                        // and movement keys are ignored.
                        if (!detailShown || key == -6 || key == -5 || key == 53
                                || key == -7) {
                            int prev = cursor;
                            switch (key) {
                            case -8:
                            case -7:
                                // Back unwinds one layer per press: the detail view first, then
                                // the popup, then the submenu, and only then the screen itself.
                                if (cursorMoved) {
                                    cursorMoved = false;
                                    return;
                                }
                                if (detailShown) {
                                    detailShown = false;
                                    break;
                                }
                                if (selecting) {
                                    selecting = false;
                                    break;
                                }
                                canvas.enterMode(0);
                                bonuses = new int[4];
                                return;
                            case -6:
                            case -5:
                            case 53:
                                if (cursorMoved) {
                                    cursorMoved = false;
                                    return;
                                }
                                // enhanceOutcome 3 means both enhancement costs were met, so
                                // dismissing this popup starts the progress bar through
                                // confirming.
                                if (detailShown) {
                                    detailShown = false;
                                    id = GameData.itemTable[cursor][0];
                                    int type;
                                    if ((type = player.itemAttr(id, 1, null)) == 8) {
                                        player.applySlot(7, cursor);
                                    }
                                    if (enhanceOutcome == 3) {
                                        confirming = true;
                                        selecting = false;
                                        textScrollY = 0;
                                    }
                                    break;
                                }
                                // subIndex picks an entry of the submenu built when it was opened.
                                // The same index means a different action for each item type.
                                if (selecting) {
                                    if ((id = GameData.itemTable[cursor][0]) != 0) {
                                        int type;
                                        if ((type = player.itemAttr(id, 1, null)) > 0 && type < 9) {
                                            // Types 3 and 7 carry an extra enhance entry at index
                                            // 2, so their discard is index 3. Other equipment
                                            // discards at index 2.
                                            if (type != 3 && type != 7) {
                                                switch (subIndex) {
                                                case 0:
                                                    cursorMoved = true;
                                                    canvas.showSlotInfo(GameData.itemTable, cursor, infoWidth, true);
                                                    break;
                                                case 1:
                                                    player.equip(type - 1, cursor);
                                                    bonuses = new int[4];
                                                    id = GameData.itemTable[cursor][0];
                                                    canvas.showSlotInfo(GameData.itemTable, cursor, infoWidth, true);
                                                    computeStats(cursor);
                                                    subIndex = -1;
                                                    textScrollY = 0;
                                                    lastInputTime = System.currentTimeMillis();
                                                    break;
                                                case 2:
                                                    canvas.showSlotInfo(GameData.itemTable, cursor, infoWidth, true);
                                                    GameData.removeItem(cursor);
                                                    // id is read again after removeItem so it reflects
                                                    // what the slot holds now.
                                                    id = GameData.itemTable[cursor][0];
                                                    subIndex = -1;
                                                    break;
                                                default:
                                                    break;
                                                }
                                            } else {
                                                switch (subIndex) {
                                                case 0:
                                                    cursorMoved = true;
                                                    canvas.showSlotInfo(GameData.itemTable, cursor, infoWidth, true);
                                                    break;
                                                case 1:
                                                    player.equip(type - 1, cursor);
                                                    bonuses = new int[4];
                                                    id = GameData.itemTable[cursor][0];
                                                    canvas.showSlotInfo(GameData.itemTable, cursor, infoWidth, true);
                                                    computeStats(cursor);
                                                    subIndex = -1;
                                                    textScrollY = 0;
                                                    lastInputTime = System.currentTimeMillis();
                                                    break;
                                                case 2:
                                                    // enhancement: needs gold and stones of item 58
                                                    if (GameData.itemTable[cursor][2] < 9) {
                                                        // GameData.itemTable[cursor][2] is the enhancement level, and
                                                        // level / 4 picks the priceTable row. Its columns
                                                        // are stones needed, gold needed and success
                                                        // percent. Level 5 uses row 1: 5 stones, 500 gold
                                                        // and a 20% chance. Only levels below 9 get here, so
                                                        // the row stays within 0..2.
                                                        if (player.stats[10] >= priceTable[GameData.itemTable[cursor][2] / 4][1]) {
                                                            if (GameData.countItem(58) >= priceTable[GameData.itemTable[cursor][2] / 4][0]) {
                                                                // enhanceOutcome records the outcome for the popup: 3
                                                                // when both costs are met, 1 when gold suffices but
                                                                // stones do not, 2 when gold is short.
                                                                enhanceOutcome = 3;
                                                                detailShown = true;
                                                                textScrollY = 0;
                                                                selecting = false;
                                                                canvas.boxVisible = false;
                                                                messages = canvas.splitLines(GameCanvas.texts[25]);
                                                                detailLines = canvas.wrapMarkup(new StringBuffer()
                                                                        .append(messages[3]).append("$1")
                                                                        .append(priceTable[GameData.itemTable[cursor][2] / 4][1])
                                                                        .append("$").append(messages[4])
                                                                        .append("$1")
                                                                        .append(priceTable[GameData.itemTable[cursor][2] / 4][0])
                                                                        .append("$").append("\u4e2a").toString(),
                                                                        '|', 100);
                                                                break;
                                                            }
                                                            enhanceOutcome = 1;
                                                            detailShown = true;
                                                            textScrollY = 0;
                                                            canvas.boxVisible = false;
                                                            messages = canvas.splitLines(GameCanvas.texts[25]);
                                                            detailLines = canvas.wrapMarkup(new StringBuffer()
                                                                    .append("\u9700:").append(messages[4])
                                                                    .append("$1")
                                                                    .append(priceTable[GameData.itemTable[cursor][2] / 4][0])
                                                                    .append("$").append("\u4e2a,")
                                                                    .append(messages[2]).toString(), '|', 100);
                                                            break;
                                                        }
                                                        enhanceOutcome = 2;
                                                        detailShown = true;
                                                        textScrollY = 0;
                                                        canvas.boxVisible = false;
                                                        messages = canvas.splitLines(GameCanvas.texts[25]);
                                                        detailLines = canvas.wrapMarkup(new StringBuffer()
                                                                .append(messages[3]).append("$1")
                                                                .append(priceTable[GameData.itemTable[cursor][2] / 4][1])
                                                                .append("$,").append(messages[1])
                                                                .toString(), '|', 100);
                                                        break;
                                                    }
                                                    detailShown = true;
                                                    canvas.boxVisible = false;
                                                    messages = canvas.splitLines(GameCanvas.texts[25]);
                                                    detailLines = canvas.wrapMarkup(messages[0], '|', 100);
                                                    break;
                                                case 3:
                                                    canvas.showSlotInfo(GameData.itemTable, cursor, infoWidth, true);
                                                    GameData.removeItem(cursor);
                                                    id = GameData.itemTable[cursor][0];
                                                    subIndex = -1;
                                                    break;
                                                default:
                                                    break;
                                                }
                                            }
                                        } else if (type == 11) {
                                            switch (subIndex) {
                                            case 0:
                                                cursorMoved = true;
                                                canvas.showItemInfo(id, GameData.itemTable[cursor][2], infoWidth);
                                                break;
                                            case 1: {
                                                GameData.removeItem(cursor);
                                                subIndex = -1;
                                                textScrollY = 0;
                                                lastInputTime = System.currentTimeMillis();
                                                getStateValue(0, 6, true);
                                                player.resume();
                                                stage = -1;
                                                detailShown = false;
                                                selecting = false;
                                                // recordsSaved lets saveRecords(1) run at most once
                                                // across these uses.
                                                if (!canvas.recordsSaved) {
                                                    saveRecords(1);
                                                }
                                                canvas.recordsSaved = true;
                                                // randomInt(5) chooses the presets row that supplies
                                                // the four arguments.
                                                int preset = randomInt(5);
                                                resetLayout(presets[preset][0], presets[preset][1], presets[preset][2],
                                                        presets[preset][3]);
                                                canvas.lastKeyTime = System.currentTimeMillis();
                                                canvas.keyTapCount = 0;
                                                canvas.doubleTap = false;
                                                canvas.lastKey = -1;
                                                break;
                                            }
                                            case 2:
                                                canvas.showItemInfo(id, GameData.itemTable[cursor][2], infoWidth);
                                                GameData.removeItem(cursor);
                                                id = GameData.itemTable[cursor][0];
                                                subIndex = -1;
                                                break;
                                            default:
                                                break;
                                            }
                                        } else if (type == 13) {
                                            switch (subIndex) {
                                            case 0:
                                                cursorMoved = true;
                                                canvas.showItemInfo(id, GameData.itemTable[cursor][2], infoWidth);
                                                break;
                                            case 1:
                                                canvas.showItemInfo(id, GameData.itemTable[cursor][2], infoWidth);
                                                GameData.removeItem(cursor);
                                                id = GameData.itemTable[cursor][0];
                                                player.addStat(2, 17);
                                                detailLines = canvas.wrapMarkup("\u4eb2\u5bc6\u5ea6\u589e\u52a02",
                                                        '|', 100);
                                                detailShown = true;
                                                textScrollY = 0;
                                                selecting = false;
                                                canvas.boxVisible = false;
                                                break;
                                            case 2:
                                                canvas.showItemInfo(id, GameData.itemTable[cursor][2], infoWidth);
                                                GameData.removeItem(cursor);
                                                id = GameData.itemTable[cursor][0];
                                                subIndex = -1;
                                                break;
                                            default:
                                                break;
                                            }
                                        } else if (type >= 9 && type < 11) {
                                            switch (subIndex) {
                                            case 0:
                                                cursorMoved = true;
                                                canvas.showItemInfo(id, GameData.itemTable[cursor][2], infoWidth);
                                                break;
                                            case 1:
                                                player.useItem(cursor);
                                                subIndex = -1;
                                                textScrollY = 0;
                                                lastInputTime = System.currentTimeMillis();
                                                break;
                                            case 2:
                                                if (type == 9) {
                                                    // Hotkeys 4 and 5 hold a bag index for types 9 and
                                                    // 10. dirtyFlags 127 sets all seven dirty bits.
                                                    GameData.hotkeys[4] = cursor;
                                                    dirtyFlags = 127;
                                                } else {
                                                    GameData.hotkeys[5] = cursor;
                                                    dirtyFlags = 127;
                                                }
                                                subIndex = -1;
                                                textScrollY = 0;
                                                lastInputTime = System.currentTimeMillis();
                                                break;
                                            case 3:
                                                canvas.showItemInfo(id, GameData.itemTable[cursor][2], infoWidth);
                                                GameData.removeItem(cursor);
                                                id = GameData.itemTable[cursor][0];
                                                subIndex = -1;
                                                // A discarded slot must not stay bound, so any
                                                // hotkey pointing at it is cleared to -1.
                                                if (GameData.hotkeys[4] == cursor) {
                                                    GameData.hotkeys[4] = -1;
                                                }
                                                if (GameData.hotkeys[5] == cursor) {
                                                    GameData.hotkeys[5] = -1;
                                                }
                                                break;
                                            case 4:
                                                subIndex = -1;
                                                textScrollY = 0;
                                                lastInputTime = System.currentTimeMillis();
                                                break;
                                            default:
                                                break;
                                            }
                                        } else if (type == 12) {
                                            switch (subIndex) {
                                            case 0:
                                                cursorMoved = true;
                                                canvas.showItemInfo(id, GameData.itemTable[cursor][2], infoWidth);
                                                break;
                                            case 1:
                                                canvas.showItemInfo(id, GameData.itemTable[cursor][2], infoWidth);
                                                GameData.removeItem(cursor);
                                                id = GameData.itemTable[cursor][0];
                                                subIndex = -1;
                                                break;
                                            case 2:
                                                subIndex = -1;
                                                textScrollY = 0;
                                                lastInputTime = System.currentTimeMillis();
                                                break;
                                            default:
                                                break;
                                            }
                                        } else if (type == 14) {
                                            switch (subIndex) {
                                            case 0:
                                                cursorMoved = true;
                                                canvas.showItemInfo(id, GameData.itemTable[cursor][2], infoWidth);
                                                break;
                                            case 1: {
                                                GameData.removeItem(cursor);
                                                // The tier passed to randomItem is level / 10 + 1,
                                                // so level 25 gives tier 3. A 0 back from randomItem
                                                // means no item, and gold from randomInt(501) is
                                                // awarded instead.
                                                int level = player.getValue(11);
                                                int newId;
                                                if ((newId = player.randomItem(level / 10 + 1)) != 0) {
                                                    int[] attrs = player.getItemStats((byte) player.itemAttr(newId, 16, null));
                                                    if (player.addRow((short) newId, (short) 0, (short) attrs[0],
                                                            (short) 0, (short) attrs[1], (short) attrs[2],
                                                            (short) attrs[3], (short) attrs[4],
                                                            (short) attrs[5], (short) attrs[6])) {
                                                        String[] name = { "" };
                                                        player.itemAttr(newId, 0, name);
                                                        detailLines = canvas.wrapMarkup(new StringBuffer()
                                                                .append("\u83b7\u5f97").append(name[0])
                                                                .toString(), '|', 100);
                                                    }
                                                } else {
                                                    int gold = randomInt(501);
                                                    player.addStat(gold, 10);
                                                    detailLines = canvas.wrapMarkup(new StringBuffer()
                                                            .append("\u83b7\u5f97").append(gold)
                                                            .append("\u91d1").toString(), '|', 100);
                                                }
                                                detailShown = true;
                                                textScrollY = 0;
                                                selecting = false;
                                                canvas.boxVisible = false;
                                                subIndex = -1;
                                                break;
                                            }
                                            case 2:
                                                canvas.showItemInfo(id, GameData.itemTable[cursor][2], infoWidth);
                                                GameData.removeItem(cursor);
                                                id = GameData.itemTable[cursor][0];
                                                subIndex = -1;
                                                break;
                                            default:
                                                break;
                                            }
                                        } else if (type >= 15) {
                                            switch (subIndex) {
                                            case 0: {
                                                cursorMoved = true;
                                                String[] talents = canvas.splitLines(GameCanvas.texts[36]);
                                                canvas.splitLines(GameCanvas.texts[35]);
                                                // For these types GameData.itemTable[cursor][2] packs grade *
                                                // 10 + step - 1, so 23 gives grade 2, step 4.
                                                // GameData.itemTable[cursor][4] packs the talent: 0 means
                                                // none, otherwise talents[v % 5] at level v / 5 + 1,
                                                // so 7 is talents[2] at level 2.
                                                int grade = GameData.itemTable[cursor][2] / 10;
                                                int step = GameData.itemTable[cursor][2] % 10 + 1;
                                                String talent;
                                                if (GameData.itemTable[cursor][4] == 0) {
                                                    talent = "\u65e0";
                                                } else {
                                                    talent = new StringBuffer()
                                                            .append(talents[GameData.itemTable[cursor][4] % 5])
                                                            .append("; \u5929\u8d4b\u795e\u901a\u7b49\u7ea7:")
                                                            .append(GameData.itemTable[cursor][4] / 5 + 1)
                                                            .toString();
                                                }
                                                // Lines of texts[39] are indexed by grade, and line
                                                // 4 is appended after the step number.
                                                detailLines = canvas.splitLines(GameCanvas.texts[39]);
                                                String quality = new StringBuffer().append(detailLines[grade])
                                                        .append(step).append(detailLines[4]).toString();
                                                detailLines[0] = new StringBuffer()
                                                        .append(player.itemName(GameData.itemTable[cursor][0],
                                                                GameData.itemTable[cursor][2]))
                                                        .append(" \u54c1\u8d28:").append(quality)
                                                        .append("; \u5929\u8d4b\u795e\u901a: ")
                                                        .append(talent).toString();
                                                detailLines = canvas.wrapMarkup(detailLines[0], '|', infoWidth);
                                                break;
                                            }
                                            case 1:
                                                canvas.showItemInfo(id, GameData.itemTable[cursor][2], infoWidth);
                                                GameData.removeItem(cursor);
                                                id = GameData.itemTable[cursor][0];
                                                subIndex = -1;
                                                break;
                                            case 2:
                                                subIndex = -1;
                                                textScrollY = 0;
                                                lastInputTime = System.currentTimeMillis();
                                                break;
                                            default:
                                                break;
                                            }
                                        }
                                    }
                                    selecting = false;
                                    break;
                                }
                                // Opening a submenu: the menu is texts[38] followed by a tail
                                // chosen by type, and its length bounds the subIndex wrap.
                                if ((id = GameData.itemTable[cursor][0]) != 0) {
                                    subIndex = 0;
                                    selecting = true;
                                    int type;
                                    if ((type = player.itemAttr(id, 1, null)) != 3 && type != 7) {
                                        if (type == 12) {
                                            messages = canvas.splitLines(new StringBuffer()
                                                    .append(GameCanvas.texts[38])
                                                    .append(GameCanvas.texts[16])
                                                    .toString());
                                        } else if (type >= 9 && type < 11) {
                                            messages = canvas.splitLines(new StringBuffer()
                                                    .append(GameCanvas.texts[38])
                                                    .append(GameCanvas.texts[17])
                                                    .toString());
                                        } else if (type == 11 || type == 13) {
                                            messages = canvas.splitLines(new StringBuffer()
                                                    .append(GameCanvas.texts[38])
                                                    .append(GameCanvas.texts[12])
                                                    .toString());
                                        } else if (type > 0 && type < 9) {
                                            messages = canvas.splitLines(new StringBuffer().append(GameCanvas.texts[38]).append(GameCanvas.texts[23]).toString());
                                        } else if (type == 14) {
                                            messages = canvas.splitLines(new StringBuffer().append(GameCanvas.texts[38]).append(GameCanvas.texts[12]).toString());
                                        } else {
                                            messages = canvas.splitLines(new StringBuffer().append(GameCanvas.texts[38]).append(GameCanvas.texts[16]).toString());
                                        }
                                    } else {
                                        messages = canvas.splitLines(new StringBuffer().append(GameCanvas.texts[38]).append(GameCanvas.texts[15]).toString());
                                    }
                                }
                                break;
                            case -4:
                            case 54:
                                // The bag is 25 slots, five per row (cursor 0..24). Crossing a row
                                // boundary shifts canvas.rowStep. scrolledRows counts row moves below
                                // the third row and is reset to 0 while the cursor is within the
                                // first three rows.
                                if (!selecting && cursor < 24) {
                                    cursor++;
                                    if (cursor % 5 == 0) {
                                        canvas.rowStep++;

                                        if (cursor / 5 > 2) {
                                            scrolledRows++;
                                        } else {
                                            scrolledRows = 0;
                                        }
                                    }
                                    textScrollY = 0;
                                    lastInputTime = System.currentTimeMillis();
                                }
                                break;
                            case -3:
                            case 52:
                                if (!selecting) {
                                    if (cursor > 0) {
                                        cursor--;
                                        if (cursor % 5 == 4) {
                                            canvas.rowStep--;

                                            if (cursor / 5 > 2) {
                                                scrolledRows--;
                                            } else {
                                                scrolledRows = 0;
                                            }
                                        }
                                    }
                                    textScrollY = 0;
                                    lastInputTime = System.currentTimeMillis();
                                }
                                break;
                            case -2:
                            case 56:
                                if (!selecting) {
                                    // Down is allowed only while the target row is at most 4, that
                                    // is, while the cursor is below 20.
                                    if ((cursor + 5) / 5 <= 4) {
                                        cursor += 5;
                                        canvas.rowStep++;
                                        if (cursor / 5 > 2) {
                                            scrolledRows++;
                                        } else {
                                            scrolledRows = 0;
                                        }
                                    }
                                    textScrollY = 0;
                                    lastInputTime = System.currentTimeMillis();
                                    break;
                                }
                                // Inside a submenu, down and up wrap around its entries.
                                if (subIndex < messages.length - 1) {
                                    subIndex++;
                                    break;
                                }
                                subIndex = 0;
                                break;
                            case -1:
                            case 50:
                                if (!selecting) {
                                    if (cursor / 5 > 0) {
                                        cursor -= 5;
                                        canvas.rowStep--;

                                        if (cursor / 5 > 2) {
                                            scrolledRows--;
                                        } else {
                                            scrolledRows = 0;
                                        }

                                        textScrollY = 0;
                                        lastInputTime = System.currentTimeMillis();
                                    }
                                    break;
                                }
                                if (subIndex > 0) {
                                    subIndex--;
                                    break;
                                }
                                subIndex = messages.length - 1;
                                break;
                            default:
                                canvas.resetInput();

                                break;
                            }

                            // After a move, this returns early if the cursor is at or past
                            // bagCapacity, a popup is open, or nothing moved.
                            if (cursor >= GameData.bagCapacity || detailShown
                                    || prev == cursor) {
                                return;
                            }

                            // Slots from GameData.itemTotal on leave id at 0.
                            if (cursor < GameData.itemTotal) {
                                id = GameData.itemTable[cursor][0];
                            }

                            int type;
                            // Types 1..6 get a stat comparison through computeStats; any other
                            // type clears bonuses.
                            if ((type = player.itemAttr(id, 1, null)) > 0 && type < 7) {
                                computeStats(cursor);
                                return;
                            }
                            bonuses = new int[4];
                        }
                    }
                } else {
                    // dead check kept: key is always -1 or 50 here
                    if (key != -1 && key != 50) {
                        canvas.enterMode(0);
                        atEnd = true;
                        bonuses = new int[4];
                        break;
                    }
                    atEnd = true;
                    cursor = 4;
                    bonuses = new int[4];
                }
                return;
            } else {
                // enhancement progress bar, then the roll
                if (enhanceOutcome != 5 && enhanceOutcome != 6) {
                    // The bar only advances as calls arrive, by 10 points on every third call.
                    // With progressMax 100 the tenth step lands on the 28th call and the roll on the
                    // 29th.
                    if (barProgress < progressMax) {
                        if (barTick % 3 == 0) {
                            barProgress += 10;
                        }
                        barTick++;
                    } else {
                        // Bit 1 of GameCanvas.popupFlags makes enhancement always succeed. Otherwise
                        // randomInt(100) is compared with the row's success percent.
                        if ((GameCanvas.popupFlags >> 1 & 1) != 0) {
                            enhanceOutcome = 5;
                            detailLines = canvas.wrapMarkup(messages[7], '|', 100);
                        } else if (randomInt(100) < priceTable[GameData.itemTable[cursor][2] / 4][2]) {
                            enhanceOutcome = 5;
                            detailLines = canvas.wrapMarkup(messages[7], '|', 100);
                        } else {
                            enhanceOutcome = 6;
                            detailLines = canvas.wrapMarkup("\u5f3a\u5316\u5931\u8d25\uff01\u53f3\u952e\u83dc\u5355\u53ef\u4ee5\u5f00\u542f\u5b8c\u7f8e\u5f3a\u5316\uff01",
                                    '|', 100);
                        }
                        detailShown = true;
                        barProgress = progressMax;
                    }
                }
                switch (key) {
                // Back is swallowed while the result is pending, and only confirm applies it.
                case -8:
                case -7:
                    return;
                case -6:
                case -5:
                case 53:
                    if (enhanceOutcome == 5) {
                        canvas.resetInput();
                        // enhance receives the rolled outcome, and all enhancement state is
                        // cleared so the bag resumes.
                        player.enhance(cursor, true);
                        detailShown = false;
                        enhanceOutcome = 0;
                        barProgress = 0;
                        selecting = false;
                        confirming = false;
                        return;
                    }
                    if (enhanceOutcome == 6) {
                        canvas.resetInput();
                        player.enhance(cursor, false);
                        detailShown = false;
                        enhanceOutcome = 0;
                        barProgress = 0;
                        selecting = false;
                        confirming = false;
                    }
                    break;
                default:
                    break;
                }
                return;
            }
        case 3:
            if ((key != -1 && key != 50) || cursor != 0 || selecting) {
                if (!detailShown || key == -6 || key == -5 || key == 53) {
                    int prev = cursor;
                    switch (key) {
                    case -8:
                    case -7:
                        if (selecting) {
                            choosingSlot = false;
                            selecting = false;
                            break;
                        }
                        if (atEnd) {
                            atEnd = false;
                            break;
                        }
                        canvas.enterMode(0);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Confirm on a popup closes it and restores the skill description line.
                        if (detailShown) {
                            detailShown = false;
                            detailLines[0] = new StringBuffer()
                                    .append(GameData.skillTexts[cursor][0])
                                    .append("  \u7b49\u7ea7: ")
                                    .append(GameData.skills[cursor][2])
                                    .append(" ")
                                    .append(GameData.skillTexts[cursor][1])
                                    .append("\u5347\u7ea7\u6240\u9700\u4ef7\u683c")
                                    .append(GameData.upgradeCost(GameData.skills[cursor][2] + 1))
                                    .append("\u91d1")
                                    .toString();

                            textWidth = GameCanvas.font.stringWidth(detailLines[0]);
                            scrollTextX = layout[34];
                            if (atEnd) {
                                atEnd = false;
                            }
                            return;
                        }
                        if (atEnd) {
                            if (player.stats[10] > 0) {
                                int amount;
                                // Gold is paid in installments. Each confirm pays cost / 15,
                                // capped by the gold held and by what is still owed. With a cost
                                // of 1500, 15 presses of 100 finish it; holding only 40 gold pays
                                // 40. skills[cursor][7] holds the amount paid so far.
                                if (player.stats[10] < GameData.upgradeCost(GameData.skills[cursor][2] + 1) / 15) {
                                    amount = player.stats[10];
                                } else {
                                    amount = GameData.upgradeCost(GameData.skills[cursor][2] + 1) / 15;
                                }

                                if (GameData.skills[cursor][7] + amount > GameData.upgradeCost(GameData.skills[cursor][2] + 1)) {
                                    amount = GameData.upgradeCost(GameData.skills[cursor][2] + 1) - GameData.skills[cursor][7];
                                }
                                player.stats[10] -= amount;
                                GameData.skills[cursor][7] += amount;

                                // The paid amount is reset to 0 before levelUpSkill, so the next
                                // level starts from nothing.
                                if (GameData.skills[cursor][7] >= GameData.upgradeCost(GameData.skills[cursor][2] + 1)) {
                                    GameData.skills[cursor][7] = 0;
                                    detailShown = true;
                                    cursorMoved = false;
                                    textScrollY = 0;
                                    canvas.boxVisible = false;
                                    detailLines = canvas.wrapMarkup("\u672c\u6280\u80fd\u5df2\u5347\u7ea7", '|', 100);
                                    player.levelUpSkill(cursor);
                                    canvas.resetInput();
                                }
                            }
                            break;
                        }
                        if (selecting && !choosingSlot) {
                            switch (subIndex) {
                            case 0:
                                selecting = false;
                                // Level 9 is the cap; a popup is shown instead of the upgrade
                                // view.
                                if (GameData.skills[cursor][2] >= 9) {
                                    detailShown = true;
                                    cursorMoved = false;
                                    choosingSlot = false;
                                    selecting = false;
                                    textScrollY = 0;
                                    canvas.boxVisible = false;
                                    detailLines = canvas.wrapMarkup("\u5df2\u8fbe\u5230\u6700\u9ad8\u7ea7\uff01", '|',
                                            100);
                                    break;
                                }
                                atEnd = true;
                                break;
                            case 1:
                                // Binding is offered only when the menu has more than two entries.
                                if (messages.length > 2) {
                                    choosingSlot = true;
                                    subIndex = 0;
                                    messages = canvas.splitLines(GameCanvas.texts[20]);
                                    break;
                                }
                                selecting = false;
                                break;
                            default:
                                selecting = false;
                                break;
                            }
                            break;
                        }
                        if (choosingSlot) {
                            // Only a skill above level 0 can be bound. subIndex 0..3 picks the
                            // binding slot and 4 closes the menu.
                            if (GameData.skills[cursor][2] > 0) {
                                messages = canvas.splitLines(GameCanvas.texts[20]);

                                switch (subIndex) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    GameData.assignSlot(subIndex, cursor);
                                    break;
                                default:
                                    break;
                                }

                                messages = canvas.splitLines(GameCanvas.texts[18]);
                                dirtyFlags = 127;
                                choosingSlot = false;
                                selecting = false;
                                break;
                            }
                            if (subIndex == 4) {
                                dirtyFlags = 127;
                                choosingSlot = false;
                                selecting = false;
                            }
                            break;
                        }
                        // the linked skill must reach the required level first
                        if (GameData.skills[GameData.skills[cursor][0]][2] >= GameData.skills[cursor][1]) {
                            cursorMoved = false;
                            subIndex = 0;
                            selecting = true;
                            textScrollY = 0;
                            // Skills 1, 2, 3, 7, 12 and 13 use the texts[18] menu; the rest use
                            // texts[19].
                            if (cursor != 2 && cursor != 3 && cursor != 7 && cursor != 1
                                    && cursor != 12 && cursor != 13) {
                                messages = canvas.splitLines(GameCanvas.texts[19]);
                                break;
                            }
                            messages = canvas.splitLines(GameCanvas.texts[18]);
                            break;
                        }
                        detailShown = true;
                        cursorMoved = false;
                        textScrollY = 0;
                        canvas.boxVisible = false;
                        detailLines = canvas.wrapMarkup("\u8bf7\u5f00\u542f\u4e0a\u4e00\u5173\u8054\u6280\u80fd", '|', 100);
                        break;
                    case -2:
                    case 56:
                        if (!atEnd) {
                            if (!selecting && !choosingSlot) {
                                // Skills run from 0 to 13.
                                if (cursor < 13) {
                                    cursor++;
                                }

                                cursorMoved = true;
                                textScrollY = 0;
                                lastInputTime = System.currentTimeMillis();
                                break;
                            }
                            if (subIndex < messages.length - 1) {
                                subIndex++;
                                break;
                            }
                            subIndex = 0;
                        }
                        break;
                    case -1:
                    case 50:
                        if (!atEnd) {
                            if (!selecting && !choosingSlot) {
                                if (cursor > 0) {
                                    cursor--;
                                }

                                cursorMoved = true;
                                textScrollY = 0;
                                lastInputTime = System.currentTimeMillis();
                                break;
                            }
                            if (subIndex > 0) {
                                subIndex--;
                                break;
                            }
                            subIndex = messages.length - 1;
                        }
                        break;
                    default:
                        break;
                    }
                    // The description is rebuilt only when the cursor moved outside menus and
                    // popups. The cost shown is for the next level.
                    if (!selecting && cursor >= 0 && !detailShown && prev != cursor) {
                        detailLines[0] = new StringBuffer()
                                .append(GameData.skillTexts[cursor][0])
                                .append("  \u7b49\u7ea7: ")
                                .append(GameData.skills[cursor][2])
                                .append(" ")
                                .append(GameData.skillTexts[cursor][1])
                                .append("\u5347\u7ea7\u6240\u9700\u4ef7\u683c")
                                .append(GameData.upgradeCost(GameData.skills[cursor][2] + 1))
                                .append("\u91d1").toString();

                        textWidth = GameCanvas.font.stringWidth(detailLines[0]);
                        scrollTextX = layout[34];
                    }
                    advanceScroll();
                }
                return;
            }
            canvas.enterMode(0);
            break;
        case 4:
            if (bagPage) {
                handleBagKey(key);
                return;
            }
            handleShopKey(key);
            return;
        case 5:
            if ((key != -1 && key != 50) || cursor != 0 || selecting) {
                switch (key) {
                case -8:
                case -7:
                    canvas.enterMode(0);
                    // Leaving resets both rowStep and the scroll offset.
                    canvas.rowStep = detailScroll = 0;
                    return;
                // Left is ignored on this screen.
                case -3:
                case 52:
                    return;
                case -2:
                case 56:
                    // cursor is only 0 or 1; at 1, further downs scroll the text. detailScroll is the
                    // negative scroll offset, floored at -((lines * lineHeight - clipHeight) /
                    // lineHeight + 1). Twenty lines of 12 in a height of 120 give a floor of -11.
                    cursor = cursor < 1 ? cursor + 1 : 1;
                    if (cursor == 1
                            && detailScroll > -((lines.length
                                    * canvas.lineHeight - clipHeight)
                                    / canvas.lineHeight + 1)) {
                        detailScroll--;
                        canvas.rowStep++;
                        return;
                    }
                    break;
                case -1:
                case 50:
                    // Up scrolls back first; the cursor leaves row 1 only once the text is at its
                    // top.
                    if (cursor == 1 && detailScroll < 0) {
                        detailScroll++;
                        canvas.rowStep--;
                        return;
                    }

                    cursor = cursor >= 1 ? cursor - 1 : 0;
                    break;
                default:
                    break;
                }
                return;
            }
            canvas.enterMode(0);
            canvas.rowStep = detailScroll = 0;
            break;
        case 6:
            panOffset(key);
            return;
        case 7:
            // A selection of 1 left on the canvas is acted on before the key. State is saved, play
            // resets to stage 0, and the key itself is consumed.
            if (canvas.selection == 1) {
                getStateValue(0, 6, true);
                saveState();

                stage = 0;
                reset(0);
                cursor = -1;
                canvas.selection = 0;
                return;
            }
            // selection is cleared so that only a fresh 1 triggers the branch above.
            canvas.selection = 0;
            if (!settingsOpen) {
                if ((key != -1 && key != 50) || cursor >= 1) {
                    // The menu length is the line count of texts[1].
                    cursor = canvas.getNextIndex(cursor,
                            canvas.splitLines(GameCanvas.texts[1]).length,
                            key, 28);

                    switch (key) {
                    case -8:
                    case -7:
                        canvas.enterMode(0);
                        return;
                    case -6:
                    case -5:
                    case 53:
                        switch (cursor) {
                        case 0:
                            dirtyFlags = 127;
                            stage = 0;
                            reset(0);
                            cursor = -1;
                            canvas.resetInput();
                            player.resume();
                            getStateValue(0, 6, true);
                            return;
                        case 1:
                            // From here on, keys go to handleSettingsKey through settingsOpen.
                            settingsOpen = true;
                            cursor = 0;
                            return;
                        case 2:
                            // Success of saveRecords(0) shows line 4 of texts[4]; failure shows
                            // line 5.
                            if (saveRecords(0)) {
                                canvas.showMessage(GameCanvas.getLine(GameCanvas.texts[4], 4),
                                        null, 1, 8);
                            } else {
                                canvas.showMessage(GameCanvas.getLine(GameCanvas.texts[4], 5),
                                        null, 1, 8);
                            }
                            dirtyFlags = 127;
                            break;
                        case 3: {
                            canvas.helpLines = GameCanvas.wrapByWidth(GameCanvas.texts[3], GameCanvas.screenWidth - 8);

                            int[] widths = new int[canvas.helpLines.length];
                            canvas.helpWidth = canvas.measureLines(
                                    canvas.helpLines, widths, false);
                            dropTable[0] = 0;
                            canvas.helpOpen = true;
                            return;
                        }
                        case 4:
                            dirtyFlags = 127;
                            canvas.resetInput();
                            if (canvas.selection == 0) {
                                canvas.showPrompt(canvas.getHelpText(4, 17), 5);
                            }
                            checkExit();
                            return;
                        default:
                            break;
                        }
                        canvas.resetInput();
                        break;
                    default:
                        break;
                    }
                    return;
                }
                canvas.enterMode(0);
                settingsOpen = false;
                return;
            }
            handleSettingsKey(key);
            return;
        default:
            break;
        }
    }
    private void enterSection(final int section, final int listCode, final boolean reset) {
        this.listCode = listCode;
        switch (section) {
            case 0: {
                this.loadSlots(0, 25, this.canvas.buttonSprites);
                this.getStateValue(0, 7, true);
                this.scrolledRows = 0;
                break;
            }
            case 1: {
                this.loadSlots(0, 20, this.canvas.iconSprites);
                this.getStateValue(0, 8, true);
                break;
            }
        }
    }

    /**
     * Keys 50, 56, 52 and 54 are the keypad digits 2, 8, 4 and 6, so each direction answers to
     * both its key code and its digit. Row 0 is volume and rows 1 and 2 are the two level sliders.
     */
    private void handleSettingsKey(final int key) {
        // moving up from the first row leaves the menu
        if ((key == -1 || key == 50) && this.cursor == 0) {
            this.canvas.enterMode(0);
            this.settingsOpen = false;
            return;
        }
        switch (key) {
            case -1:
            case 50: {
                if (this.cursor > 0) {
                    --this.cursor;
                    return;
                }
                break;
            }
            case -2:
            case 56: {
                // The cursor stays within rows 0 to 2, so moving down from row 2 does nothing.
                if (this.cursor < 2) {
                    ++this.cursor;
                    return;
                }
                break;
            }
            case -3:
            case 52: {
                if (this.cursor != 0) {
                    // The levels change in steps of 20 and stop at 0 or 80, giving five positions.
                    if (this.cursor == 1 && AutoSettings.levels[0] > 0) {
                        AutoSettings.levels[0] -= 20;
                        return;
                    }
                    if (this.cursor == 2 && AutoSettings.levels[1] > 0) {
                        AutoSettings.levels[1] -= 20;
                        return;
                    }
                    break;
                }
                else {
                    final int oldVolume = GameCanvas.volume;
                    GameCanvas.volume = this.canvas.getNextIndex(GameCanvas.volume, 6, key, 3);
                    // applyVolume runs only when getNextIndex actually changed the volume, so
                    // pressing past either end costs nothing.
                    if (oldVolume != GameCanvas.volume) {
                        this.canvas.applyVolume();
                        return;
                    }
                    break;
                }
            }
            case -4:
            case 54: {
                if (this.cursor != 0) {
                    if (this.cursor == 1 && AutoSettings.levels[0] < 80) {
                        AutoSettings.levels[0] += 20;
                        return;
                    }
                    if (this.cursor == 2 && AutoSettings.levels[1] < 80) {
                        AutoSettings.levels[1] += 20;
                        return;
                    }
                    break;
                }
                else {
                    final int oldVolume = GameCanvas.volume;
                    GameCanvas.volume = this.canvas.getNextIndex(GameCanvas.volume, 6, key, 3);
                    if (oldVolume != GameCanvas.volume) {
                        this.canvas.applyVolume();
                        return;
                    }
                    break;
                }
            }
            case -7:
            case -8: {
                this.canvas.enterMode(0);
                this.settingsOpen = false;
                return;
            }
        }
    }

    private void setSideCursor(final int bossAction) {
        this.bossAction = (byte)bossAction;
        this.loadSlots(bossAction, 25, this.canvas.buttonSprites);
    }

    /**
     * Pan limits are half the amount by which the sprite overflows the view, so the image can move
     * equally far each way from centre. For example, a sprite 200 wide in a 176 view gives spareX
     * 24 and offsetX within -12..12.
     */
    private void panOffset(final int key) {
        final short spriteExtentX = this.canvas.spriteExtentX(this.canvas.sheet, 32, 0);
        final short spriteExtentY = this.canvas.spriteExtentY(this.canvas.sheet, 32, 0);
        final int viewWidth = this.worldMapBounds[92] - this.worldMapBounds[90];
        final int viewHeight = this.worldMapBounds[93] - this.worldMapBounds[91];
        // If the sprite is smaller than the view, spare is negative and both bounds fail at offset
        // 0, so that axis cannot pan.
        final int spareX = spriteExtentX - viewWidth;
        final int spareY = spriteExtentY - viewHeight;
        switch (key) {
            case -1:
            case 50: {
                // Up raises offsetY and left raises offsetX, so the sign runs opposite to screen
                // coordinates.
                if (this.offsetY < spareY / 2) {
                    ++this.offsetY;
                    return;
                }
                break;
            }
            case -2:
            case 56: {
                if (this.offsetY > -spareY / 2) {
                    --this.offsetY;
                    return;
                }
                break;
            }
            case -3:
            case 52: {
                if (this.offsetX < spareX / 2) {
                    ++this.offsetX;
                    return;
                }
                break;
            }
            case -4:
            case 54: {
                if (this.offsetX > -spareX / 2) {
                    --this.offsetX;
                    return;
                }
                break;
            }
            case -7:
            case -8: {
                this.canvas.enterMode(0);
                return;
            }
        }
    }

    /**
     * slotItems is static and shared by every instance. The first call fixes its length, and later
     * calls only zero it in place, so a size passed afterwards is ignored.
     */
    private void loadSlots(final int frame, final int size, final Vector vector) {
        if (MapView.slotItems == null) {
            MapView.slotItems = new int[size];
        }
        else {
            for (int i = 0; i < MapView.slotItems.length; ++i) {
                MapView.slotItems[i] = 0;
            }
        }
        final String[] array = { "" };
        GameCanvas.accessFrameValue(vector, this.listCode, frame, 0, array, false);
        final String[] splitLines = this.canvas.splitLines(array[0]);
        final int length;
        // An empty string splits into a single empty entry and leaves every slot 0. Zero is also
        // what the painter treats as an empty slot.
        if ((length = splitLines.length) > 1 || (length == 1 && !splitLines[0].equals(""))) {
            for (int j = 0; j < length; ++j) {
                // Every line must be an integer, or parseInt throws NumberFormatException.
                MapView.slotItems[j] = Integer.parseInt(splitLines[j]);
            }
        }
    }
    
    private void reset(final int mode) {
        this.menuPage = 0;
        if (this.menuPage == 0) {
            // A cursor of -1 makes paintDetail skip the selection corners.
            this.cursor = -1;
        }
        else {
            this.cursor = 0;
        }
        MapView.counters[3] = 0;
    }

    private void paintDetail(final Graphics graphics) {
        if (this.canvas.sheet == null) {
            return;
        }
        this.drawTabs(graphics, true);
        this.canvas.drawSpriteVec(graphics, this.canvas.sheet, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 29, -1);
        if (this.cursor >= 0) {
            this.drawCorners(graphics, this.detailLayout[2], this.detailLayout[3], this.detailLayout[4] - this.detailLayout[2], this.detailLayout[5] - this.detailLayout[3], this.cursor == 0);
        }
        final String[] array = { "" };
        GameCanvas.accessFrameValue(this.canvas.itemSprites, GameData.textIndex, 0, 0, array, false);
        this.canvas.drawLabel(graphics, GameCanvas.screenWidth >> 1, this.detailLayout[3] + this.canvas.lineHeight / 2 - 2, array[0], 17, 1, this.colors[this.colorIndexA], this.colors[this.bgStyleIndex]);
        this.clipHeight = this.detailLayout[9] - this.detailLayout[7];
        // This clip is not restored, so anything the caller draws after paintDetail stays inside
        // the text box.
        graphics.setClip(this.detailLayout[6], this.detailLayout[7], this.detailLayout[8] - this.detailLayout[6], this.detailLayout[9] - this.detailLayout[7]);
        for (int i = 0; i < this.lines.length; ++i) {
            // detailScroll shifts every line by whole line heights, which scrolls the text inside the
            // clip.
            this.canvas.drawColorText(graphics, this.lines[i], this.detailLayout[6], this.detailLayout[7] + i * this.canvas.lineHeight + this.detailScroll * this.canvas.lineHeight, 0, 0);
        }
        this.canvas.drawScrollbar(graphics, this.detailLayout[10], this.detailLayout[11], this.detailLayout[13] - this.detailLayout[11], this.lines.length * this.canvas.lineHeight, this.canvas.lineHeight, 0);
        graphics.setColor(0);
        graphics.fillRect(this.detailLayout[10], this.detailLayout[11], 1, 1);
        graphics.fillRect(this.detailLayout[12], this.detailLayout[13], 1, 1);
    }

    public final void paintInventory(final Graphics graphics, final boolean flag) {
        if (this.canvas.sheet == null) {
            return;
        }
        // The panel is a fixed 176x208 area centred on the screen. On a 240x320 screen, left is 32
        // and top is 56.
        final int left = (GameCanvas.screenWidth - 176) / 2;
        final int top = (GameCanvas.screenHeight - 208) / 2;
        // Button width follows the pixel width of this label in the current font, plus 10.
        final int labelWidth = graphics.getFont().stringWidth("\u6b66\u5668");
        this.canvas.drawFrameBorder(graphics, 0, left, top, 176, 208, 16050124, 0, 0, 0);
        final int tabX = left + 40;
        final int tabY = top + 5;
        int tabCount = 2;
        // Compact mode draws only the first tab.
        if (this.canvas.running) {
            tabCount = 1;
        }
        for (int i = 0; i < tabCount; ++i) {
            int tabColor = -100;
            if (i == this.animFrame) {
                tabColor = 13997620;
            }
            this.canvas.drawFrameBorder(graphics, 0, tabX + i * 68, tabY, 28, 28, tabColor, 0, 0, 0);
            this.canvas.drawSpriteVec(graphics, this.canvas.sheet, tabX + 14 + i * 68, tabY + 14, 5, i + 10);
            // animStep chooses which area shows the focus corners: 0 for tabs, 1 for the side
            // buttons, 2 for the slot grid.
            if (i == this.animFrame && this.animStep == 0) {
                this.drawCorners(graphics, tabX + i * 68, tabY, 28, 28, true);
            }
        }
        if (this.animFrame == 1) {
            final int gridLeft = left + 25;
            final int gridTop = top + 28;
            final int gridX = gridLeft + 10;
            final int gridY = gridTop + 11;
            for (int j = 0; j < this.itemCount; ++j) {
                for (int k = 0; k < 5; ++k) {
                    // scrolledRows counts grid rows scrolled off the top, so the index is (j + scrolledRows) *
                    // 5 + k. With scrolledRows 2, row 0 and column 3 give index 13.
                    final int index = j * 5 + k + this.scrolledRows * 5;
                    graphics.setColor(14259783);
                    // Cells are 20 pixels with a 1-pixel gap, giving a pitch of 21.
                    graphics.fillRect(gridX + k * 21, gridY + j * 21, 20, 20);
                    if (index < GameData.itemTotal && GameData.itemTable[index][0] > 0) {
                        this.canvas.drawSpriteVec(graphics, this.canvas.sheet, gridX + k * 21 + 10, gridY + j * 21 + 10, 16, this.player.itemAttr(GameData.itemTable[index][0], 2, null) - 1);
                        final short itemId = GameData.itemTable[index][0];
                        int itemType;
                        // Only item types above 8 get a count badge.
                        if ((itemType = this.player.itemAttr(itemId, 1, null)) > 8) {
                            String.valueOf(GameData.itemTable[index][1]);
                            this.canvas.drawNumber(graphics,
                                    new short[] { (short)(gridX + k * 21 + 10), (short)(gridY + j * 21 + 10),
                                            (short)(gridX + k * 21 + 20), (short)(gridY + j * 21 + 20) },
                                    GameData.itemTable[index][1], 4, 0);
                        }
                    }
                }
            }
            if (this.bossTarget != -1) {
                // bossTarget is an absolute item index, so scrolledRows is taken off its row to get the
                // visible row.
                this.drawCorners(graphics, gridX + this.bossTarget % 5 * 21, gridY + (this.bossTarget / 5 - this.scrolledRows) * 21, 20, 20, this.menuPage != 0);
            }
            this.canvas.drawScrollbar(graphics, gridX + 105, gridY, 62, 147, 21, 1);
            final int detailY = gridY + 63;
            final int detailHeight = 208 - (detailY - top);
            if (MapView.detailLines != null && this.cursorMoved) {
                // The detail popup shows for frameDelay seconds after the last input. Once that
                // time has passed, the timer resets and cursorMoved is cleared, hiding the popup
                // until the cursor moves again.
                if (System.currentTimeMillis() - this.lastInputTime < this.frameDelay * 1000) {
                    if (MapView.detailLines != null) {
                        this.drawList(graphics, MapView.detailLines, left, detailY, 176, detailHeight, this.fontColor, false);
                    }
                }
                else {
                    this.lastInputTime = System.currentTimeMillis();
                    this.cursorMoved = false;
                }
            }
        }
        else if (this.animFrame == 0 || this.animFrame == -1) {
            final int iconX = left + 58 + 6;
            String.valueOf(this.player.stats[10]);
            this.canvas.drawSpriteVec(graphics, this.canvas.sheet, iconX, tabY + 28 + 8, 16, 28);
            this.canvas.drawPlainText(graphics, iconX + 16, tabY + 28 + 4 + 4, this.player.stats[10], 1, false);
            final int buttonWidth = labelWidth + 10;
            final int buttonHeight = this.canvas.lineHeight + 6;
            final int buttonX = left + 12;
            // Because + binds tighter than <<, (buttonHeight + 3) << 2 is the height of the four
            // stacked buttons. With lineHeight 16, a button is 22 high and the stack is 100.
            final int buttonY = tabY + 28 + (top + 208 - (tabY + 28) - (buttonHeight + 3 << 2)) / 2;
            for (int l = 0; l < 4; ++l) {
                int buttonColor = -100;
                if (l == this.bossAction) {
                    buttonColor = 13997620;
                }
                this.canvas.drawFrameBorder(graphics, 0, buttonX - 2, buttonY + l * (buttonHeight + 3), buttonWidth, buttonHeight, buttonColor, 0, 0, 0);
                this.canvas.drawSpriteVec(graphics, this.canvas.sheet, buttonX + buttonWidth / 2, buttonY + buttonHeight / 2 + l * (buttonHeight + 3), 5, l + 12);
                if (l == this.bossAction && this.animStep == 1) {
                    this.drawCorners(graphics, buttonX - 2, buttonY + l * (buttonHeight + 3), buttonWidth, buttonHeight, true);
                }
            }
            final int slotX = buttonX + buttonWidth + 10;
            final int slotY = buttonY + 10;
            // The side grid is 5 rows by 4 columns, so it reads slotItems[0..19]; slotItems must
            // already hold at least 20 entries.
            for (int row = 0; row < 5; ++row) {
                for (int col = 0; col < 4; ++col) {
                    final int slot = (row << 2) + col;
                    graphics.setColor(14259783);
                    graphics.fillRect(slotX + col * 21, slotY + row * 21, 20, 20);
                    if (slot == this.bossTarget && this.animStep == 2) {
                        this.drawCorners(graphics, slotX + col * 21, slotY + row * 21, 20, 20, true);
                    }
                    if (MapView.slotItems[slot] != 0) {
                        this.canvas.drawSpriteVec(graphics, this.canvas.sheet, slotX + col * 21 + 10, slotY + row * 21 + 10, 16, this.player.itemAttr(MapView.slotItems[slot], 2, null) - 1);
                    }
                }
            }
            int tipHeight;
            int tipY;
            // Slots in the first two rows (bossTarget below 8) put the tooltip at the bottom of
            // the panel; other slots put it at the top.
            if (this.bossTarget / 4 < 2) {
                tipHeight = 3 * this.canvas.lineHeight + 5;
                tipY = top + (208 - tipHeight);
            }
            else {
                tipY = top;
                tipHeight = 3 * this.canvas.lineHeight + 5;
            }
            if (MapView.detailLines != null && this.animStep == 2 && this.cursorMoved) {
                if (System.currentTimeMillis() - this.lastInputTime < this.frameDelay * 1000) {
                    if (MapView.detailLines != null) {
                        this.drawList(graphics, MapView.detailLines, left, tipY, 176, tipHeight, this.fontColor, false);
                    }
                }
                else {
                    this.lastInputTime = System.currentTimeMillis();
                    this.cursorMoved = false;
                }
            }
        }
        // The detailShown box is drawn last so it lies over both layouts, centred at a fixed width of
        // 140.
        if (MapView.detailShown) {
            final int boxHeight = 3 * this.canvas.lineHeight + 5;
            this.drawList(graphics, MapView.detailLines, (GameCanvas.screenWidth - 140) / 2, (GameCanvas.screenHeight - boxHeight) / 2, 140, boxHeight, this.frameColor, false);
        }
    }

    /** Called when the map-3 gate refused the charge: back to the field, nothing granted. */
    private void setMode(int mode) {
        reset(mode);
    }

    /** Called before map 3 loads after a charge: the game canvas is shown again. */
    private void prepareExit() {
        Main.display.setCurrent(this.canvas);
    }

    private void cleanup() {
        payment = null;
    }

    /** Ends bonus mode: the map is repainted and rebuilt. */
    private void setDirty(int store) {
        this.dirtyFlags |= 3;
    }

    /** The quit answer is read on the next tick through canvas.selection. */
    private void checkExit() {
    }
}
