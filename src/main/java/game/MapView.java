package game;

import java.util.Vector;

import pay.sdk.Payment;

/**
 * Scene for the tile map. The script, map, NPC and type tables are static and shared by all
 * instances; runScript executes event scripts against them.
 */
public final class MapView implements Scene {
    protected GameCanvas canvas;
    protected Vector entities;
    protected byte[] flags;
    protected byte[] tileSize = {16, 16};
    protected int[] layerMasks;
    protected short[] values;
    protected static short[][] typeTables;
    protected String[][] texts;
    protected String[] lines;
    protected static int[][] scripts;
    protected static int[][] mapData;
    protected short[] states;
    protected byte refreshMode = 127;
    private boolean taskEnabled = true;
    private static byte[][] npcStates;
    static short[][] npcDialogs;
    protected static int[] globals = new int[5];
    static byte purchaseState = 0;
    int pendingIndex = -1;
    int frameDelay = 60;
    protected Player player;
    protected static Vector npcs;
    protected Vector effects;
    long lastTime = 0L;
    private boolean mapChanged = false;
    /**
     * Indexed by facing 0..3 as (dx, dy). The step-back in the map gate moves opposite to these,
     * and PathFinder receives this same table.
     */
    private static byte[][] directions = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    private boolean transitionFlag = false;
    boolean playerControl;
    boolean skipping = false;
    Vector activeEvents = new Vector<>();
    static boolean specialMode = false;
    static boolean specialMapEntered = false;
    /**
     * Starts at -2 so that no task id matches until a task command sets it.
     */
    private static int currentTaskId = -2;
    private static Payment payment;
    boolean scriptRunning;
    static int keyTicks = 0;
    static int autoKey = -1;
    boolean optionFlag;
    static boolean taskReady = true;
    private int transitionTicks;
    private int moveTicks;
    int rowOffset;
    int colOffset;
    String[] messages;
    public int popupId;
    public boolean popupVisible;
    public boolean popupPending;
    public static byte selectedSlot = -1;
    int menuState;
    static String[] cachedTexts = null;
    int menuValue;
    public byte subState;
    public byte subIndex;

    // Runs the script commands of an event from its cursor on. Each command word packs the
    // trigger in bits 28-31, the required condition in bits 24-27 and the action in bits 20-23.
    final boolean runScript(ScriptEvent event) {
        // Only event conditions 0..7 are accepted.
        if (scripts[event.scriptId] != null && event.condition <= 7) {
            boolean handled = false;
            refreshMode = 3;
            scriptRunning = true;
            skipping = false;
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
                        canvas.clearInput();
                        handled = true;
                    }
                    int action;
                    if ((action = scripts[event.scriptId][cursor] >> 20 & 0xf) != 0) {
                        skipping = false;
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
                                    event.actors.removeAllElements();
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
                                    playerControl = false;
                                }
                                int mapId = scripts[event.scriptId][cursor] >> 14 & 0x3f;
                                int tileX = scripts[event.scriptId][cursor] >> 8 & 0x3f;
                                int tileY = scripts[event.scriptId][cursor] >> 2 & 0x3f;
                                int facing = scripts[event.scriptId][cursor] & 3;
                                // A new Payment is created and initialised on every map change,
                                // whether or not the gate below applies.
                                payment = Payment.create(Main.app, "00077", "00037");
                                System.out.println(new StringBuffer().append("map_id----").append(mapId).toString());
                                if (mapId == 7) {
                                    specialMapEntered = true;
                                }
                                payment.init();
                                // This gate applies when entering map 3 while task 3 is current
                                // and unlock bit 0 is clear. When request returns true, the player
                                // is pushed back and the map is not loaded. Otherwise input is
                                // cleared, prepareExit and cleanup run, and the load below
                                // proceeds.
                                if (currentTaskId == 3 && mapId == 3 && (GameCanvas.unlockFlags & 1) == 0) {
                                    if (payment.request(Main.display, GameCanvas.payTexts[0], 4, false)) {
                                        setMode(0);
                                        // The offsets mirror the directions table: facing 0 walks
                                        // +y, so stepping back subtracts. With 16-pixel tiles that
                                        // is 32 pixels.
                                        int x = player.pos[0];
                                        int y = player.pos[1];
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
                                        moveTicks = 0;
                                        scriptRunning = false;
                                        activeEvents.removeElement(event);
                                        player.onEventEnd();
                                        event.actors.removeAllElements();
                                        if (activeEvents.size() == 0) {
                                            scriptRunning = false;
                                        }
                                        return true;
                                    }
                                    canvas.clearInput();
                                    prepareExit();
                                    cleanup();
                                }
                                mapChanged = true;
                                scriptRunning = false;
                                Player.walking = false;
                                loadMap(mapId, tileX, tileY, facing);
                                centerView(tileX, tileY, true, true);
                                // The entity list is rebuilt after the load, holding only the
                                // player.
                                entities.removeAllElements();
                                addEntity(player);
                                refreshMode = 3;
                                player.onEventEnd();
                                // This drops every active event, this one included, so commands
                                // that follow a map change in the same script never run.
                                activeEvents.removeAllElements();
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
                                                // Trigger 2 writes the owner's pos[2]. Otherwise
                                                // this writes the dialog entry for this NPC on the
                                                // current map. Values above 32767 wrap negative
                                                // through the short cast.
                                                event.owner.pos[2] = (short) value;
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
                                        globals[4] = value;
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
                                        subState = 0;
                                        subIndex = 0;
                                        selectedSlot = -1;
                                        canvas.paused = false;
                                        break;
                                    case 1:
                                        if (col != -1 && row != -1) {
                                            event.state = 4;
                                            short[] pos = new short[2];
                                            // Tile (0, 0) stands for the player's current pixel
                                            // position, so that tile itself cannot be targeted
                                            // here.
                                            if (col == 0 && row == 0) {
                                                pos[0] = player.pos[0];
                                                pos[1] = player.pos[1];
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
                                                transitionFlag = false;
                                                break;
                                            case 1:
                                                transitionFlag = true;
                                                break;
                                            default:
                                                break;
                                        }
                                        // Id 0 clears the transition flag and id 1 sets it; other
                                        // ids leave it unchanged. In every case the event parks in
                                        // state 9 for 5 ticks.
                                        transitionTicks = 5;
                                        event.state = 9;
                                        break scriptLoop;
                                    case 4:
                                        {
                                            Entity npc = null;
                                            int index = 0;
                                            // The search takes the first NPC with this id that has
                                            // a sprite. If none matches, npc is null and null is
                                            // passed to the new event.
                                            for (; index < npcs.size()
                                                    && ((npc = (Entity) npcs.elementAt(index)).attrs[7] != id || npc.sprite == null); npc = null, index++) {}
                                            ScriptEvent spawned = new ScriptEvent(id, 1, getTileByte(-1, id, 0, false), npc);
                                            activeEvents.addElement(spawned);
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
                                        popupId = id;
                                        popupVisible = true;
                                        popupPending = true;
                                        event.state = 10;
                                        break scriptLoop;
                                    case 7:
                                        {
                                            refreshMode = 3;
                                            player.onEventEnd();
                                            activeEvents.removeAllElements();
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
                                        if ((stat = player.getStat(11)) >= 60) {
                                            event.owner.setAnimation(frameOffset + frameBase + 6);
                                        } else {
                                            event.owner.setAnimation(frameOffset + frameBase + stat / 10);
                                        }
                                    } else {
                                        event.owner.setAnimation(frameOffset + frameBase);
                                    }
                                    addEntity(event.owner);
                                    refreshMode = 3;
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
                                        player.setStat(6, Player.tableValue(value));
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
                                    for (; index < npcs.size() && (npc = (Entity) npcs.elementAt(index)).getId() != npcId; npc = null, index++) {}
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
                                // owner's id.
                                if (mapIndex == -1) {
                                    mapIndex = currentMap;
                                }
                                if (npcId == -1) {
                                    npcId = event.owner.attrs[7];
                                }
                                // Maps without a state row are skipped entirely. State 0 leaves
                                // the stored byte unchanged but still refreshes matching NPCs on
                                // the current map.
                                if (npcStates[mapIndex] != null) {
                                    if (state > 0) {
                                        npcStates[mapIndex][npcId] = (byte) state;
                                    }
                                    if (mapIndex == currentMap) {
                                        for (int index = 0; index < npcs.size(); index++) {
                                            Entity npc;
                                            if ((npc = (Entity) npcs.elementAt(index)).attrs[7] == npcId) {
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
                                    for (; index < npcs.size() && (actor = (Entity) npcs.elementAt(index)).attrs[7] != npcId; actor = null, index++) {}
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
                                        event.actors.addElement(actor);
                                        break;
                                    case 1:
                                        {
                                            // find a path for every queued actor, avoiding the other visible entities
                                            Vector obstacles = new Vector<>();
                                            for (int index = 0; index < event.actors.size(); index++) {
                                                Entity mover = (Entity) event.actors.elementAt(index);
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
                                                mover.path = new PathFinder(mover, obstacles, (byte) mover.attrs[0], (byte) mover.attrs[1],
                                                        (byte) mover.attrs[14], (byte) mover.attrs[15], directions, mapData).path;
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
                                        event.actors.addElement(actor);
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
                                currentTaskId = taskId;
                                switch (taskType) {
                                    case 0:
                                        {
                                            short typeIndex = 0;
                                            for (int index = 0; index < typeTables[1].length; index++) {
                                                // The character type code lives in bits 4-9 of
                                                // characterData. If no entry in typeTables[1]
                                                // matches, typeIndex stays 0 and that entry is used.
                                                if ((GameCanvas.characterData[typeTables[1][index]] >> 4 & 0x3f) == taskStep) {
                                                    typeIndex = typeTables[1][index];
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
                                            taskEnabled = true;
                                            taskReady = true;
                                            return false;
                                        }
                                        // Argument 2 sets pendingIndex to 0 and is passed on as 0.
                                        if (taskArg == 2) {
                                            pendingIndex = 0;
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
                                            keyTicks = 0;
                                            // The key code for taskId - 1 is pressed on the
                                            // player's behalf and remembered in autoKey, with
                                            // keyTicks restarted. The event then parks in state
                                            // 12.
                                            autoKey = GameCanvas.keyCodeFor(taskId - 1);
                                            canvas.keyPressed(autoKey);
                                            getStateValue(0, getStateValue(0, 0, false), true);
                                            event.state = 12;
                                            break scriptLoop;
                                        }
                                    case 13:
                                        optionFlag = taskId == 1;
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
                                    canvas.menuIndex = 0;
                                    event.state = 2;
                                    return false;
                                }
                                // List type 0 selects the primary list, and any other value
                                // selects the secondary one. When the entry is missing, kind 1
                                // does nothing.
                                if (kind == 1 && Player.hasEntry(itemId, listType == 0 ? Player.primaryList : Player.secondaryList)) {
                                    // The cursor moves on before the follow-up is queued, so this
                                    // event resumes after the check. The follow-up is tagged 9 for
                                    // the last entry and 10 otherwise.
                                    event.cursor++;
                                    if (Player.isLast(itemId, listType == 0 ? Player.primaryList : Player.secondaryList)) {
                                        ScriptEvent followUp = new ScriptEvent(event.scriptId, 9, getTileByte(-1, event.scriptId, 0, false), event.owner);
                                        activeEvents.addElement(followUp);
                                        return false;
                                    }
                                    ScriptEvent followUp = new ScriptEvent(event.scriptId, 10, getTileByte(-1, event.scriptId, 0, false), event.owner);
                                    activeEvents.addElement(followUp);
                                    return false;
                                }
                                if (kind == 2) {
                                    // Kinds 2, 3 and 4 test purchase bits 10, 11 and 12. Below
                                    // rank 2 without the purchase, purchaseState becomes 1. At
                                    // rank 2 or more without it, the purchase is started. With the
                                    // purchase already held, purchaseState becomes 2. Both
                                    // purchaseState outcomes write 101 to state value 0.
                                    if (Player.getRank() < 2 && (GameCanvas.purchaseFlags >> 10 & 1) == 0) {
                                        purchaseState = 1;
                                        getStateValue(0, 101, true);
                                        break;
                                    }
                                    if ((GameCanvas.purchaseFlags >> 10 & 1) == 0) {
                                        PaymentManager.getInstance().purchase(Main.display, 10);
                                        break;
                                    }
                                    purchaseState = 2;
                                    getStateValue(0, 101, true);
                                    break;
                                }
                                if (kind == 3) {
                                    if (Player.getRank() < 2 && (GameCanvas.purchaseFlags >> 11 & 1) == 0) {
                                        purchaseState = 1;
                                        getStateValue(0, 101, true);
                                        break;
                                    }
                                    if ((GameCanvas.purchaseFlags >> 11 & 1) == 0) {
                                        PaymentManager.getInstance().purchase(Main.display, 11);
                                        break;
                                    }
                                    purchaseState = 2;
                                    getStateValue(0, 101, true);
                                    break;
                                }
                                if (kind == 4) {
                                    if (Player.getRank() < 2 && (GameCanvas.purchaseFlags >> 12 & 1) == 0) {
                                        purchaseState = 1;
                                        getStateValue(0, 101, true);
                                        break;
                                    }
                                    if ((GameCanvas.purchaseFlags >> 12 & 1) == 0) {
                                        PaymentManager.getInstance().purchase(Main.display, 12);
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
                                            for (int index = 0; index < typeTables[1].length; index++) {
                                                if ((GameCanvas.characterData[typeTables[1][index]] >> 4 & 0x3f) == typeId) {
                                                    typeIndex = typeTables[1][index];
                                                    break;
                                                }
                                            }
                                            int data;
                                            Entity npc;
                                            // Type codes of 40 and above build a LargeEntity.
                                            if (((data = GameCanvas.characterData[typeIndex]) >> 4 & 0x3f) < 40) {
                                                npc = new Entity(this, 0, 0);
                                            } else {
                                                npc = new LargeEntity(this, 0, 0);
                                            }
                                            getStateValue(2, 0, false);
                                            npc.init(col, row, typeIndex, 0, 2);
                                            npcs.addElement(npc);
                                            addEntity(npc);
                                            break;
                                        }
                                    case 1:
                                        {
                                            Entity npc = null;
                                            short typeIndex = 0;
                                            for (int index = 0; index < typeTables[1].length; index++) {
                                                if ((GameCanvas.characterData[typeTables[1][index]] >> 4 & 0x3f) == typeId) {
                                                    typeIndex = typeTables[1][index];
                                                    break;
                                                }
                                            }
                                            int index = npcs.size() - 1;
                                            // This searches newest first for an NPC whose
                                            // attrs[11] is 2 and whose type data matches.
                                            for (; index > 0
                                                    && ((npc = (Entity) npcs.elementAt(index)).attrs[11] != 2 || npc.typeData != GameCanvas.characterData[typeIndex]); npc = null, index--) {}
                                            npc.setAnimation(row + col);
                                            break;
                                        }
                                    case 2:
                                        {
                                            Entity npc = null;
                                            short typeIndex = 0;
                                            for (int index = 0; index < typeTables[1].length; index++) {
                                                if ((GameCanvas.characterData[typeTables[1][index]] >> 4 & 0x3f) == typeId) {
                                                    typeIndex = typeTables[1][index];
                                                    break;
                                                }
                                            }
                                            int index = npcs.size() - 1;
                                            // This is the same search as mode 1, but it runs down
                                            // to index 0. When nothing matches, only refreshMode
                                            // is set.
                                            for (; index >= 0
                                                    && ((npc = (Entity) npcs.elementAt(index)).attrs[11] != 2 || npc.typeData != GameCanvas.characterData[typeIndex]); npc = null, index--) {}
                                            if (npc != null) {
                                                // Row becomes the NPC's id in attrs[7], the field
                                                // the id lookups in this method match on.
                                                npc.attrs[7] = (byte) row;
                                                npc.setState(col, 0);
                                                addEntity(npc);
                                            }
                                            refreshMode = 3;
                                            break;
                                        }
                                    case 3:
                                        event.owner.vanish();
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
                                int value = (scripts[event.scriptId][cursor] & 0x3f) - 1 + 1;
                                int layerIndex = layer;
                                int rowIndex = row;
                                int colIndex = col;
                                MapView view = this;
                                int mask;
                                // overwrite the layer's bits of one map cell
                                if (layerIndex >= 0 && layerIndex <= 4 && (mask = view.layerMasks[layerIndex]) != 0) {
                                    byte shift = view.flags[layerIndex + 1];
                                    // Cells outside mapData are ignored, and so are layers whose
                                    // mask is 0.
                                    if (colIndex >= 0 && rowIndex >= 0 && rowIndex < mapData.length && colIndex < mapData[rowIndex].length) {
                                        // Value bits outside the mask are dropped, so with mask
                                        // 0x7, value 13 acts as 5. For example, with mask 0x7,
                                        // shift 3 and value 5 on cell 0xFF, clearing gives 0xC7
                                        // and the OR of 0x28 gives 0xEF.
                                        int bits = value & mask;
                                        mapData[rowIndex][colIndex] &= ~(mask << shift);
                                        mapData[rowIndex][colIndex] |= bits << shift;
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
                        event.actors.removeAllElements();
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
                activeEvents.removeElement(event);
                player.onEventEnd();
                event.actors.removeAllElements();
                if (activeEvents.size() == 0) {
                    scriptRunning = false;
                }
            }
            // handled is true only when a trigger-4 command matched. The map change and end-all
            // paths return true on their own.
            return handled;
        }
        // A missing script or a condition above 7 drops the event without calling onEventEnd.
        activeEvents.removeElement(event);
        return false;
    }
}
