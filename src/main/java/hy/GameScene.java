package hy;
import java.util.Random;
import java.util.Vector;

import lib.display.DisplayCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the scene state, level resources, cached layout positions and the bottom log.
 */
public final class GameScene implements GameConstants {
    protected GameCanvas canvas;     // 游戏主画布，持有资源和管理方法
    private boolean active2 = true;

    private String recordStoreName = "hygame";      // 游戏数据存储文件名
    private String statRecordName = "hygamestat";

    protected Vector entities;     // 游戏实体列表
    protected short[] mapData;     // 地图瓦片 ID 数组
    protected byte[] flags;    // 每个瓦片的状态标志（1字节）
    /** 瓦片尺寸：宽和高都是 16 像素，索引 0 和 1 */
    protected byte[] tileSize = {16, 16};
    protected int[] counts;
    protected short[] values;
    protected static short[][] dataTable;
    protected String[][] labels;     // 文本标签数组，二维存储文本内容
    protected String[] labels2;   // 文本标签数组（另一组）
    protected static int[][] costTable;
    protected static int[][] mapData2;
    protected short[] coords;  // 坐标数据

    /**
     * 127 is 0x7F, so all seven low flag bits start set.
     */
    protected byte dirtyFlags = 127;   // 脏标记（控制是否需要重新绘制）
    private short[] bounds;        // 屏幕边界（左上角和右下角）
    private short[] clipBounds;     // 裁剪区域边界
    private boolean finished = true;   // 流程是否完成（默认完成）
    private static byte[][] byteData;
    static short[][] tables;
    private static byte[][] byteTable;
    private static boolean[] flagTable;
    protected static int[] counters = new int[5];   // 计数数组

    static byte choice = 0;      // 用户当前选择或状态标志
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
     */
    private static byte[][] DIRECTIONS = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};

    public short[][] priceTable = {{2, 200, 50}, {5, 500, 20}, {10, 1000, 10}};

    private boolean autoMode = false;       // 自动模式开关
    public static boolean active = false;   // 主要逻辑激活标志
    private int mapIndex = 0;

    static short[][] blankTable = new short[0][];

    boolean canAct;      // 是否可以执行动作
    boolean hasEvent = false;       // 是否有待响应事件
    Vector eventQueue = new Vector();      // 事件队列

    static boolean busy = false;

    private static boolean dirty2 = false;

    static boolean confirmMode = false;     // 是否进入确认模式

    private static boolean firstRun = true;      // 第一次运行标志
    private static int currentTask = -2;     // 当前任务状态
    /**
     * 短信中心号码
     */
    private static String phoneNumber = null;

    private static DisplayCanvas gameCanvas;
    boolean busy2 = false;
    static int pendingAction = 0;       // 下一个要执行的动作代码
    static int lastKey = -1;         // 上一次按下的按键值

    boolean ready = false;      // 资源数据是否加载完成

    static boolean hasBoss = false;

    byte difficulty = -1;            // 地图难度等级

    boolean canMove = true;     // 是否可移动
    boolean canAttack = true;     // 是否可攻击
    boolean canEnd = true;      // 是否可以结束回合

    private int entityCount = 0;

    /**
     * Ten slots, the same length as msgOffsets, so a log line and its message id share an index.
     */
    private String[] buffer = {"", "", "", "", "", "", "", "", "", ""};     // 底栏日志缓冲区
    // 实际有效日志条数
    private int cursor2 = 0;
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
    private int attackPower = 0;
    private int defense = 0;
    // 当前结束行
    private int endTileY = 0;
    // 脏区域左边界
    private int dirtyStartX = 0;
    // 脏区域右边界
    private int dirtyEndX = 0;
    private int bonus;
    private int cooldown;
    private int cooldownMax;
    private int spawnTimer;
    private int spawnCount;
    private int visibleTilesY;
    private int drawCount = 0;
    private int menuIndex = 0;
    static boolean canInput = true;
    private static int gaugeValue = 0;
    /**
     * This is computed once when the class initialises. It uses the value of screenHeight at that
     * moment, and a later change to the height is not reflected.
     */
    private static int gaugeStep = GameCanvas.screenHeight / 5;
    private int gaugeTicks = 5;
    private int phase = 0;
    private int hitCount = 0;
    int blockX = 0;
    private int savedCount = 0;
    private boolean awaitingAck = false;
    private short[] animFrames = null;
    private int frameIndex = 0;
    private int stage = -1;
    int blockY = -1;
    private boolean confirming = false;
    private int subIndex = -1;
    String[] messages;
    int cursor = -1;
    private short[] slotBounds;
    private short[] gridBounds;
    short[] layout;
    private short[] bagBounds;
    private short[] shopBounds;
    private short[] bounds2;
    private short[] layout2;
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
    private int animFrame3 = 0;
    private int animFrame4 = 0;

    private int[] ammo = new int[3];
    private int[] ammoMax = new int[3];

    private int reloadTimer = 0;
    private int shotCount = 0;
    private int missCount = 0;
    private int critCount = 0;

    private int bulletLevel = 2;
    private int bulletType = 2;

    private int shakeFrame = 0;

    public int depth = 0;

    public boolean busy3 = false;
    public boolean jumpReady = false;
    private boolean sound = false;
    private int volume = 0;
    private int musicVolume = 0;
    public boolean cleared = false;

    private boolean active4 = false;
    private int animFrame5 = 0;

    private int[][] presets = {
            {45, 11, 22, 2},
            {46, 20, 35, 2},
            {47, 17, 29, 2},
            {48, 19, 27, 2},
            {49, 15, 31, 2}
    };
    private static int frameCount = 0;
    private static boolean busy4 = false;
    private static boolean selecting = false;
    private static boolean confirming2 = false;

    public static byte dialogStage = -1;
    private String[] lines = null;
    int[] dropTable = {-1};
    private int barProgress = 0;
    private int barMax = 0;
    int itemCount = 3;

    int streak = 0;

    int hintY = 0;

    int textWidth = 0;
    public boolean active3 = true;
    public static byte activeSlot = 0;
    public byte mode = 0;
    public static int pageCount = 0;
    private boolean compact = true;
    public int[] badgeCounts = {-1, -1, -1, -1, -1, -1};
    private String label = "";
    public boolean atEnd = true;
    static String[] detailLines = null;
    int idleTicks = 0;
    private int frameDelay = 30;
    public long lastInputTime = 0L;
    public boolean cursorMoved = false;

    private boolean scrollForward = true;
    private int animFrame2 = 0;
    private int boxW, boxH, boxX, boxY;
    int holdCount = 0;

    private int[] bonuses = new int[4];
    private int[] statValue = new int[4];
    private int[] statKeys = {7, 8, 5, 6};
    private int listCode = 0;
    public byte inventoryTab = 0;
    private static int[] slotItems = null;
    private int offsetX = 0;
    private int offsetY = 0;

    private int fireTimer = 0;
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
    public GameScene(GameCanvas c, int tiles) {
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
        // These tables are static, so constructing another GameScene replaces them for all code
        // that reads them.
        this.byteData = new byte[tiles][];
        this.tables = new short[tiles][];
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
            String[] h = this.canvas.splitLines(s[0]);
            this.blankTable[id] = new short[h.length];
            for (int j = 0; j < h.length; j++) {
                // Integer.valueOf throws NumberFormatException on a non-numeric token. shortValue
                // keeps only the low 16 bits, so 40000 becomes -25536.
                this.blankTable[id][j] = Integer.valueOf(h[j]).shortValue();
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
     * packs come first because the layout loops read frameVector and GameCanvas.frames.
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

            this.canvas.loadSprites(15, this.canvas.frameVector, true);
            // The four slot lists use resource ids 23 to 26, each loaded with the flag set to
            // true.
            for (int i = 0; i < 4; i++) {
                this.canvas.slotLists[i] = new Vector();
                this.canvas.loadSprites(23 + i, this.canvas.slotLists[i], true);
            }
            this.canvas.loadSprites(17, this.canvas.itemVector, false);
            this.canvas.loadSprites(16, this.canvas.ruleVector, false);

            // This scratch pair is reused by every loop below. fillPosition leaves x in icons[0]
            // and y in icons[1], and they are copied out before the next call.
            short[] icons = new short[]{0, 0, 0, 0};
            short[] shortFirstSlotId = (short[]) this.canvas.frameVector.elementAt(1);

            // 记录各帧以屏幕中心为基准的位置坐标（x, y 成对存放）
            int ln = GameCanvas.frames[shortFirstSlotId[8] & 0x7fffffff].length;
            // Each frame takes two shorts, x at 2i and y at 2i + 1. For example, ln = 3 gives 6
            // shorts, with frame 2 at [4] and [5].
            this.slotBounds = new short[ln << 1];
            for (int i = 0; i < ln; i++) {
                // Positions are taken relative to the screen centre. For example, a width of 240
                // gives x = 120.
                this.canvas.fillPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.canvas.frameVector, 8, icons, i);
                this.slotBounds[i << 1] = icons[0];
                this.slotBounds[(i << 1) + 1] = icons[1];
            }
            ln = GameCanvas.frames[shortFirstSlotId[10] & 0x7fffffff].length;
            this.gridBounds = new short[ln << 1];
            for (int i = 0; i < ln; i++) {
                this.canvas.fillPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.canvas.frameVector, 10, icons, i);
                this.gridBounds[i << 1] = icons[0];
                this.gridBounds[(i << 1) + 1] = icons[1];
            }
            ln = GameCanvas.frames[shortFirstSlotId[12] & 0x7fffffff].length;
            this.layout = new short[ln << 1];
            for (int i = 0; i < ln; i++) {
                this.canvas.fillPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.canvas.frameVector, 12, icons, i);
                this.layout[i << 1] = icons[0];
                this.layout[(i << 1) + 1] = icons[1];
            }
            ln = GameCanvas.frames[shortFirstSlotId[20] & 0x7fffffff].length;
            this.bounds3 = new short[ln << 1];
            for (int i = 0; i < ln; i++) {
                this.canvas.fillPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.canvas.frameVector, 20, icons, i);
                this.bounds3[i << 1] = icons[0];
                this.bounds3[(i << 1) + 1] = icons[1];
            }
            ln = GameCanvas.frames[shortFirstSlotId[22] & 0x7fffffff].length;
            this.bounds4 = new short[ln << 1];
            for (int i = 0; i < ln; i++) {
                this.canvas.fillPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.canvas.frameVector, 22, icons, i);
                this.bounds4[i << 1] = icons[0];
                this.bounds4[(i << 1) + 1] = icons[1];
            }

            ln = GameCanvas.frames[shortFirstSlotId[26] & 0x7fffffff].length;
            this.bagBounds = new short[ln << 1];
            for (int i = 0; i < ln; i++) {
                this.canvas.fillPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.canvas.frameVector, 26, icons, i);
                this.bagBounds[i << 1] = icons[0];
                this.bagBounds[(i << 1) + 1] = icons[1];
            }
            ln = GameCanvas.frames[shortFirstSlotId[28] & 0x7fffffff].length;
            this.shopBounds = new short[ln << 1];
            for (int i = 0; i < ln; i++) {
                this.canvas.fillPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.canvas.frameVector, 28, icons, i);
                this.shopBounds[i << 1] = icons[0];
                this.shopBounds[(i << 1) + 1] = icons[1];
            }
            ln = GameCanvas.frames[shortFirstSlotId[34] & 0x7fffffff].length;
            this.bounds2 = new short[ln << 1];
            for (int i = 0; i < ln; i++) {
                this.canvas.fillPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.canvas.frameVector, 34, icons, i);
                this.bounds2[i << 1] = icons[0];
                this.bounds2[(i << 1) + 1] = icons[1];
            }

            ln = GameCanvas.frames[shortFirstSlotId[30] & 0x7fffffff].length;
            this.layout2 = new short[ln << 1];
            for (int i = 0; i < ln; i++) {
                this.canvas.fillPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.canvas.frameVector, 30, icons, i);
                this.layout2[i << 1] = icons[0];
                this.layout2[(i << 1) + 1] = icons[1];
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
