package game;
import java.util.Vector;

/**
 * Screen that drives the map through a state value read with getStateValue(0, 0, false) and
 * written with getStateValue(0, n, true), plus a per-state phase counter. handleKey runs one step
 * of that state machine per call; the countdown at the end relies on the same read/write pattern
 * for slots 4 and 5.
 */
public final class MapView implements Screen {
    protected GameCanvas canvas;
    protected Vector entities;
    protected byte[] flags;
    protected short[] values;
    protected static short[][] dataTable;
    protected String[][] labels;
    protected static int[][] costTable;
    protected static int[][] mapData2;
    protected short[] coords;
    /**
     * Bit values used here: 2 triggers the entity list rebuild at the end of handleKey. The
     * initial value sets the seven low bits.
     */
    protected byte dirtyFlags = 127;
    private boolean finished = true;
    protected static int[] counters = new int[5];
    int focusIndex = -1;
    int pageIndex = 0;
    int timeout = 60;
    public long elapsedTime = 0L;
    protected GameData player;
    protected static Vector sprites;
    protected static Vector bullets;
    protected Vector activeEntities;
    long lastTick = 0L;
    private boolean dirty = false;
    private boolean autoMode = false;
    public static boolean active = false;
    boolean canAct;
    boolean hasEvent = false;
    Vector eventQueue = new Vector<>();
    static boolean busy = false;
    static boolean confirmMode = false;
    boolean busy2;
    static int pendingAction = 0;
    static int lastKey = -1;
    boolean needsPrompt;
    static boolean hasBoss = false;
    byte difficulty;
    boolean canMove;
    boolean canAttack;
    boolean canEnd;
    private int menuIndex;
    static boolean canInput = true;
    private static int gaugeValue = 0;
    /**
     * For example, a screen height of 320 gives 64; state 9 moves the gauge in fifths of this
     * step.
     */
    private static int gaugeStep = GameCanvas.screenHeight / 5;
    private int gaugeTicks;
    private int phase;
    private int hitCount;
    int blockX;
    private int savedCount;
    private boolean awaitingAck;
    private short[] animFrames;
    private int frameIndex;
    private int stage;
    int blockY;
    String[] messages;
    private short[] bounds2;
    public boolean busy3;
    private static boolean busy4 = false;
    public static byte dialogStage = -1;
    int itemCount;
    int streak;
    int hintY;
    int textWidth;
    public boolean active3;
    public boolean atEnd;
    static String[] detailLines = null;
    int idleTicks;
    public long lastInputTime;
    public boolean cursorMoved;
    int holdCount;
    public byte inventoryTab;
    private static int[] slotItems;
    private int offsetX;
    private int offsetY;
    public byte animFrame;
    private byte bossAction;
    private byte bossTarget;
    public byte animStep;
    int[] enemyHp;
    static boolean confirmPending;
    int[] enemyMaxHp;
    String[] itemNames;
    private String playerName;
    int[] itemIds;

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
        // findTileBit gives -1 when the key matches no bit.
        if (state != 13 && !hasBoss) {
            if (pendingAction != 0) {
                int bit;
                if ((bit = findTileBit(key)) != -1) {
                    // Clears the matched bit; for example, bit 2 turns 0b0110 into 0b0010.
                    pendingAction &= ~(1 << bit);
                    if (difficulty != -1) {
                        player.consumeKey(-1);
                    }
                    // hasBoss routes this and later keys into processTurnInput until all three
                    // turn flags are set.
                    hasBoss = true;
                }
            } else if (needsPrompt) {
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
            if (hasBoss) {
                processTurnInput(-1, state);
                if (canAttack && canMove && canEnd) {
                    // difficulty is reset only once every pending bit has been consumed.
                    if (pendingAction == 0) {
                        difficulty = -1;
                    }
                    hasBoss = false;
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
                                    spawnUnit(0, false);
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
                                    spawnUnit(0, true);
                                    // Groups 0 and 1 are skipped here; group 0 is used by the
                                    // prompt effect and group 1 by state 4.
                                    hitCount = 2;
                                    return false;
                                case 1:
                                    // All remaining groups run in one call. The phase advances
                                    // once hitCount has covered costTable.
                                    for (int index = hitCount; index < costTable.length; index++) {
                                        hitCount++;
                                        Effect effect = new Effect(index, 0, getTileByte(-1, index, 0, false), null);
                                        eventQueue.addElement(effect);
                                        runTask(effect);
                                        // A null entry means the group has no script. A step short
                                        // of the entry's length means the script paused, so it is
                                        // queued and handed to state 13.
                                        if (costTable[effect.group] != null && effect.step != costTable[effect.group].length) {
                                            eventQueue.addElement(effect);
                                            getStateValue(0, 13, true);
                                        }
                                    }
                                    if (costTable.length == hitCount) {
                                        phase++;
                                        hitCount = 0;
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
                                    savedCount = getStateValue(2, 0, false);
                                    eventQueue.removeAllElements();
                                    // Group 1 exists only when costTable has more than one entry.
                                    if (costTable.length > 1) {
                                        Effect effect = new Effect(1, 12, getTileByte(-1, 1, 0, false), null);
                                        eventQueue.addElement(effect);
                                        getStateValue(0, 13, true);
                                    }
                                    phase++;
                                    return false;
                                case 1:
                                    if (savedCount == getStateValue(2, 0, false)) {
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
                                        player.clearActions();
                                        GameData.packedStats = player.packStats(15, 16, 17, 18);
                                        player.pause();
                                        getStateValue(0, 14, true);
                                        canvas.rowStep = 0;
                                        int index = 0;
                                        // scroll so that the current tile lies inside the view bounds (bounds2[90..93])
                                        while (index < 45) {
                                            if (index != getStateValue(2, 0, false)) {
                                                index++;
                                                continue;
                                            }
                                            // Tile 7's x is at bounds2[14]. If that x is 10 and
                                            // the left bound is 20, offsetX = 20 - 10 + 6 = 16,
                                            // which keeps a 6-unit margin.
                                            if (bounds2[index << 1] < bounds2[90]) {
                                                offsetX = bounds2[90] - bounds2[index << 1] + 6;
                                            } else if (bounds2[index << 1] > bounds2[92]) {
                                                offsetX = -(bounds2[index << 1] - bounds2[92] + 6);
                                            }
                                            if (bounds2[(index << 1) + 1] < bounds2[91]) {
                                                offsetY = bounds2[91] - bounds2[(index << 1) + 1] + 6;
                                            } else if (bounds2[(index << 1) + 1] > bounds2[93]) {
                                                offsetY = -(bounds2[93] - bounds2[(index << 1) + 1] + 6);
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
                                        canvas.setState(GameCanvas.langFooter);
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
                            if (!player.consumeKey(key)) {
                                // The value 5 does not include bit 2, so this alone does not
                                // rebuild the entity list.
                                dirtyFlags |= 5;
                                player.update();
                                Ticker.tick();
                                dispatchEvent(key);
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
                                if (busy4) {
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
                                            if (busy4) {
                                                busy4 = false;
                                                dialogStage = -1;
                                                break;
                                            }
                                            canvas.lastKeyTime = System.currentTimeMillis();
                                            canvas.keyTapCount = 0;
                                            canvas.doubleTap = false;
                                            canvas.lastKey = -1;
                                            busy4 = false;
                                            dialogStage = -1;
                                            animStep = -1;
                                            animFrame = -1;
                                            bossAction = -1;
                                            bossTarget = -1;
                                            slotItems = null;
                                            inventoryTab = 0;
                                            streak = 0;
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
                                                int price = player.priceOf(slotItems[bossTarget], 9, null);
                                                if (!busy4) {
                                                    busy4 = true;
                                                    cursorMoved = false;
                                                    idleTicks = 0;
                                                    canvas.boxVisible = false;
                                                    if (player.getStat(10) >= price) {
                                                        if (!GameData.isBagFull()) {
                                                            messages = canvas.splitLines(GameCanvas.texts[26]);
                                                            // texts[26] must split into at least three pieces;
                                                            // the price is inserted between the first and the
                                                            // second.
                                                            detailLines = canvas.wrapMarkup(messages[0] + "$1" + price + "$" + messages[1] + messages[2], '|', 100);
                                                            dialogStage = 2;
                                                            idleTicks = 0;
                                                            break;
                                                        }
                                                        dialogStage = 0;
                                                        detailLines = canvas.wrapMarkup("$1背包已满!$", '|', 100);
                                                        idleTicks = 0;
                                                        break;
                                                    }
                                                    dialogStage = 1;
                                                    detailLines = canvas.wrapMarkup("$1金钱不足!$", '|', 100);
                                                    idleTicks = 0;
                                                    break;
                                                }
                                                if (dialogStage == 2) {
                                                    player.changeCoins(-price, 10);
                                                    player.addItem(slotItems[bossTarget], 0);
                                                    dialogStage = 3;
                                                    canvas.boxVisible = false;
                                                    detailLines = canvas.wrapMarkup("$1购买成功!请检查背包$", '|', 100);
                                                    idleTicks = 0;
                                                    break;
                                                }
                                                busy4 = false;
                                                dialogStage = -1;
                                                break;
                                            }
                                            // selling from the bag
                                            if (animFrame == 1 && animStep == 2) {
                                                short itemId;
                                                // An empty slot has id 0 and opens no dialog.
                                                if ((itemId = GameData.bagItems[bossTarget][0]) != 0) {
                                                    if (dialogStage == -1) {
                                                        busy4 = true;
                                                        cursorMoved = false;
                                                        canvas.boxVisible = false;
                                                        dialogStage = 0;
                                                        detailLines = canvas.wrapMarkup("$1确定定要出售此物品吗？$", '|', 100);
                                                        idleTicks = 0;
                                                        break;
                                                    }
                                                    if (dialogStage == 0) {
                                                        busy4 = true;
                                                        cursorMoved = false;
                                                        // Selling credits a fifth of the price to stat 10,
                                                        // for example 24 coins for an item priced 120. The
                                                        // id is held in itemId, so the message below still
                                                        // prices the sold item after sellItem.
                                                        player.stats[10] += player.priceOf(itemId, 9, null) / 5;
                                                        GameData.sellItem(bossTarget);
                                                        canvas.boxVisible = false;
                                                        dialogStage = 2;
                                                        idleTicks = 0;
                                                        detailLines = canvas.wrapMarkup("获得" + player.priceOf(itemId, 9, null) / 5 + "金币", '|', 100);
                                                        break;
                                                    }
                                                    busy4 = false;
                                                    dialogStage = -1;
                                                    break;
                                                }
                                                // The closing press of the result dialog lands here
                                                // when the sale emptied the slot.
                                                if (dialogStage == 2) {
                                                    busy4 = false;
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
                                                            streak++;
                                                        } else {
                                                            streak = 0;
                                                        }
                                                    }
                                                }
                                                cursorMoved = true;
                                                idleTicks = 0;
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
                                                    // to 14, lowers rowStep. streak resets because row 2
                                                    // is within the first three rows.
                                                    if (bossTarget % 5 == 4) {
                                                        canvas.rowStep--;
                                                        if (bossTarget / 5 > 2) {
                                                            streak--;
                                                        } else {
                                                            streak = 0;
                                                        }
                                                    }
                                                }
                                                idleTicks = 0;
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
                                                idleTicks = 0;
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
                                                            streak++;
                                                        } else {
                                                            streak = 0;
                                                        }
                                                    }
                                                    idleTicks = 0;
                                                    lastInputTime = System.currentTimeMillis();
                                                }
                                                cursorMoved = true;
                                                idleTicks = 0;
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
                                                    idleTicks = 0;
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
                                                        idleTicks = 0;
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
                                                        streak--;
                                                    } else {
                                                        streak = 0;
                                                    }
                                                    idleTicks = 0;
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
                                // slots use slotItems, and bag slots use bagItems columns 0 and 2.
                                if (animStep == 2 && dialogStage == -1 && previousTarget != bossTarget) {
                                    if (animFrame == 0) {
                                        cursorMoved = true;
                                        idleTicks = 0;
                                        lastInputTime = System.currentTimeMillis();
                                        inventoryTab = 1;
                                        canvas.showItemInfo(slotItems[bossTarget], 0, 156);
                                    } else {
                                        inventoryTab = 2;
                                        short itemId = GameData.bagItems[bossTarget][0];
                                        canvas.showItemInfo(itemId, GameData.bagItems[bossTarget][2], 156);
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
                                                if ((GameCanvas.shopFlags >> 6 & 1) != 0 && (GameCanvas.shopFlags >> 7 & 1) != 0
                                                        && (GameCanvas.shopFlags >> 8 & 1) != 0 && (GameCanvas.shopFlags >> 9 & 1) != 0) {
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
                                                    GlobalStats.getInstance().record(Main.instance, canvas.menuIds[enemyHp[0]]);
                                                }
                                                canvas.setState(GameCanvas.langFooter);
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
                                // script mode and restores the state held in blockX.
                                if (eventQueue.size() > 0) {
                                    (effect = (Effect) eventQueue.elementAt(eventQueue.size() - 1)).tick();
                                }
                                if (effect == null) {
                                    busy2 = false;
                                    canInput = true;
                                    getStateValue(0, blockX, true);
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
                                        difficulty = -1;
                                        effect.state = 0;
                                        effect.step++;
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
                                                hasEvent = false;
                                            }
                                            canInput = false;
                                            String[] lines;
                                            // The label is split again on every tick, so the
                                            // prefixes are stripped from a fresh copy each time
                                            // and the stored label is never changed.
                                            int length = (lines = canvas.splitLines(labels[effect.group][effect.args[3]])).length;
                                            short[] portrait = null;
                                            char first = lines[effect.args[5]].charAt(0);
                                            boolean hasSpeaker = false;
                                            int target = -1;
                                            // "@n@" prefix: speaker n, 0 being the player
                                            if (first == '@') {
                                                hasSpeaker = true;
                                                lines[effect.args[5]] = lines[effect.args[5]].substring(1);
                                                int indexOf = lines[effect.args[5]].indexOf("@");
                                                int speaker = Integer.parseInt(lines[effect.args[5]].substring(0, indexOf));
                                                canvas.playerSpeaking = speaker == 0;
                                                lines[effect.args[5]] = lines[effect.args[5]].substring(indexOf + 1);
                                                try {
                                                    // If the speaker has no frames at element 1, or the
                                                    // lookup throws, the line is shown with no portrait.
                                                    portrait = (short[]) canvas.sectionFrames[speaker].elementAt(1);
                                                } catch (Exception e1) {}
                                            }
                                            // "^n^" prefix: move towards sprite n first, 0 being the player
                                            if (!hasSpeaker && first == '^') {
                                                lines[effect.args[5]] = lines[effect.args[5]].substring(1);
                                                int indexOf = lines[effect.args[5]].indexOf("^");
                                                target = Integer.parseInt(lines[effect.args[5]].substring(0, indexOf));
                                                lines[effect.args[5]] = lines[effect.args[5]].substring(indexOf + 1);
                                            } else if (hasSpeaker && lines[effect.args[5]].charAt(0) == '^') {
                                                lines[effect.args[5]] = lines[effect.args[5]].substring(1);
                                                int indexOf = lines[effect.args[5]].indexOf("^");
                                                target = Integer.parseInt(lines[effect.args[5]].substring(0, indexOf));
                                                lines[effect.args[5]] = lines[effect.args[5]].substring(indexOf + 1);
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
                                                    x = player.playerPos[0];
                                                    y = player.playerPos[1];
                                                }
                                                effect.args[0] = 16;
                                                effect.args[1] = x;
                                                effect.args[2] = y;
                                                effect.state = 5;
                                                canInput = true;
                                                break handled;
                                            }
                                            // With hasEvent set, the remaining lines are skipped:
                                            // the effect walks to the player and then resumes at
                                            // the last line.
                                            if (hasEvent) {
                                                if (effect.args[5] != length - 1) {
                                                    short x = player.playerPos[0];
                                                    short y = player.playerPos[1];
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
                                                effect.step++;
                                            }
                                            break handled;
                                        }
                                    case 2:
                                        if (canvas.menuMode == 0) {
                                            // The label index sits in bits 15..19 of the step
                                            // entry. For example, an entry of 0x68000 gives
                                            // 0x68000 >> 15 = 13, so labels[group][13] is shown.
                                            int labelIndex = costTable[effect.group][effect.step] >> 15 & 0x1f;
                                            canvas.showPrompt(labels[effect.group][labelIndex], 5);
                                            break handled;
                                        }
                                        // The answer to the prompt queues a follow-up effect for
                                        // the same group, type 9 for choice 1 and type 10
                                        // otherwise, carrying the same extra data.
                                        if (canvas.menuMode == 1) {
                                            Effect next = new Effect(effect.group, 9, getTileByte(-1, effect.group, 0, false), effect.extra);
                                            eventQueue.addElement(next);
                                        } else {
                                            Effect next = new Effect(effect.group, 10, getTileByte(-1, effect.group, 0, false), effect.extra);
                                            eventQueue.addElement(next);
                                        }
                                        effect.state = 0;
                                        effect.step++;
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
                                            effect.step++;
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
                                        // anims[vars[5]] are dropped. The loop runs backwards
                                        // because it removes elements.
                                        for (int i = effect.targets.size() - 1; i >= 0; i--) {
                                            Entity entity;
                                            if ((entity = (Entity) effect.targets.elementAt(i)).vars[9] >= entity.anims[entity.vars[5]].length) {
                                                effect.targets.removeElement(entity);
                                            }
                                        }
                                        if (effect.targets.size() == 0) {
                                            effect.targets.removeAllElements();
                                            dirtyFlags = 3;
                                            effect.state = 0;
                                            effect.step++;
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
                                                effect.step++;
                                            }
                                            break handled;
                                        }
                                    case 9:
                                        if (autoMode) {
                                            // For example, with gaugeStep 64 and gaugeTicks 4, the
                                            // gauge is 4 * 64 / 5 = 51, or (5 - 4) * 64 / 5 = 12
                                            // in autoMode. Integer division rounds down.
                                            gaugeValue = (5 - gaugeTicks) * gaugeStep / 5;
                                        } else {
                                            gaugeValue = gaugeTicks * gaugeStep / 5;
                                        }
                                        // The step completes on the call where gaugeTicks is 0,
                                        // which leaves it at -1.
                                        if (gaugeTicks-- == 0) {
                                            effect.state = 0;
                                            effect.step++;
                                        }
                                        break handled;
                                    case 10:
                                        if (!busy3) {
                                            effect.state = 0;
                                            effect.step++;
                                        }
                                        break handled;
                                    case 11:
                                        {
                                            boolean matched = false;
                                            if (pendingAction != 0) {
                                                int bit = findTileBit(key);
                                                // -7 abandons the wait: the step ends, every pending
                                                // bit is cleared, and blockX 6 sends the screen back
                                                // to state 6 once the queue empties.
                                                if (key == -7) {
                                                    getStateValue(0, 13, true);
                                                    difficulty = -1;
                                                    effect.state = 0;
                                                    effect.step++;
                                                    canvas.resetInput();
                                                    player.skipTurn = false;
                                                    player.needRedraw = true;
                                                    player.skipCheck = false;
                                                    awaitingAck = true;
                                                    pendingAction = 0;
                                                    busy4 = false;
                                                    blockX = 6;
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
                                processTurnInput(key, blockX);
                                lastKey = -1;
                                // The step is finished only when all three turn flags are set.
                                // With bits still pending, it goes back to state 11 to wait for
                                // the next key.
                                if (canAttack && canMove && canEnd) {
                                    if (pendingAction == 0) {
                                        getStateValue(0, 13, true);
                                        difficulty = -1;
                                        effect.state = 0;
                                        effect.step++;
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
                            // Input is kept, not reset, for blockY 6, or for 3 and 4 once atEnd is
                            // set.
                            if (blockY == 3 && atEnd || blockY == 4 && atEnd || blockY == 6) {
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
                                            canvas.setState(GameCanvas.langFooter);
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
                                                canvas.setState(GameCanvas.langFooter);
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
                                            GlobalStats.getInstance().record(Main.instance, itemIds[enemyMaxHp[0]]);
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
                    // Shared spawn sequence: spawn, then load sprites until menuIndex equals the
                    // sprite count, then run type-1 effects for groups 2 onward. It finishes with
                    // the state overwritten to 4 below.
                    switch (phase) {
                        case 0:
                            spawnUnit(1, true);
                            menuIndex = 0;
                            return false;
                        case 1:
                            loadSprites(1);
                            if (menuIndex == sprites.size()) {
                                phase++;
                                hitCount = 2;
                            }
                            return false;
                        case 2:
                            {
                                int index = hitCount;
                                while (index < costTable.length) {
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
                                        if (costTable[effect.group] != null && effect.step != costTable[effect.group].length) {
                                            eventQueue.addElement(effect);
                                            getStateValue(0, 13, true);
                                        }
                                    }
                                    index++;
                                    hitCount++;
                                }
                                if (hitCount == costTable.length) {
                                    getStateValue(0, 3, true);
                                    phase = 0;
                                    hitCount = 0;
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
        // Countdowns in slots 4 and 5 drop by one per call. A slot holding 3 spawns unit 8 on the
        // third call, with the flag true for slot 5. Values at 0 or below are left alone, so each
        // countdown spawns once.
        for (int slot = 4; slot <= 5; slot++) {
            int remaining;
            if ((remaining = getStateValue(slot, 0, false)) > 0) {
                remaining--;
                getStateValue(slot, remaining, true);
                if (remaining <= 0) {
                    spawnUnit(8, slot == 5);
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
            addPlayer(player);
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
}
