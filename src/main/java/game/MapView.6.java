package game;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapView implements GameConstants {

    protected GameCanvas canvas;
    protected Vector entities;
    protected short[] tileData;
    protected String[][] labels;
    /**
     * 127 marks all seven low flag bits dirty; bit value 2 makes resetLayout rebuild the entity
     * list.
     */
    protected byte dirtyFlags = 127;
    static short[][] tables;
    protected GameData player;
    protected static Vector sprites;
    protected static Vector bullets;
    protected Vector activeEntities;
    long lastTick = 0L;
    private boolean dirty = false;
    /**
     * Starts as an empty array, not null, so length reads work before any events are loaded.
     */
    static short[][] eventList = new short[0][];
    boolean stateActive;
    Vector eventQueue = new Vector();
    boolean busy;
    private int selectedTab;
    private int optionIndex;
    String[] menuItems;
    int cursor;
    private short[] layoutValues;
    private int cycleFrames;
    private int[] animTicks;
    private int[] animFrames;
    private int arrowTick;
    private int arrowOffset;
    private int cornerTick;
    private int cornerOffset;
    private int shakeX;
    private int shakeY;
    private int shakeTick;
    public int shakeTime;
    public boolean shaking;
    public boolean shakeTimed;
    public boolean needsClear;
    /**
     * Static, so the message, option and confirm states are shared by every instance.
     */
    private static boolean messageShown = false;
    private static boolean optionsOpen = false;
    private static boolean confirmOpen = false;
    private int progress;
    private int progressMax;
    int labelOffset;
    int labelWidth;
    public boolean menuOpen;
    public byte scrollOffset;
    private boolean upgradeMode;
    /**
     * Entries 0..2 hold inventory values of the chosen items, with -1 for empty; entries 3..5 hold
     * the matching list positions.
     */
    public int[] selectedSlots;
    private String levelText;
    public boolean feeding;
    static String[] messageLines = null;
    int messageTick;
    public long keyTime;
    public boolean keyHeld;

    public final boolean drawCycle(Graphics g, Vector v2, int x2, int y2, int y3, boolean flag, int j4)
    {
        if (v2 != null)
        {
            int amount = ((short[]) v2.elementAt(1)).length;
            // animTicks[0] is not advanced here. The frame steps every fifth value and wraps at
            // the frame count taken from element 1.
            if (animTicks[0] % 5 == 0)
            {
                animFrames[0] = animFrames[0] + 1 < amount ? animFrames[0] + 1 : 0;
            }
            canvas.drawSpriteVec(g, v2, x2, y2, animFrames[0], -1);
            cycleFrames++;
            // After 300 drawn cycles the tick counter goes back to 0.
            if (cycleFrames > 300) animTicks[0] = 0;
        }
        // Always returns false.
        return false;
    }

    private void drawSlotFrame(Graphics g, int x, int y, int endX, int endY)
    {
        drawArrows(g, x, y, endX, endY, false);
    }

    private void drawArrows(Graphics g, int x, int y, int endX, int endY, boolean flag)
    {
        x -= 5;
        arrowTick++;
        // Same 0..4 offset cycle as the list arrows; flag true moves the arrows vertically with
        // frames 4 and 5, otherwise horizontally with frames 2 and 3.
        if (arrowTick % 10 > 5)
        {
            arrowOffset++;
            if (flag) { y = y + arrowOffset; endY = endY - arrowOffset; }
            else { x = x + arrowOffset; endX = endX - arrowOffset; }
        }
        else {
            if (arrowOffset > 0) arrowOffset--;
            if (flag) { y = y + arrowOffset; endY = endY - arrowOffset; }
            else { x = x + arrowOffset; endX = endX - arrowOffset; }
        }
        canvas.drawSpriteVec(g, canvas.uiSprites, x, y, 13, flag ? 4 : 2);
        canvas.drawSpriteVec(g, canvas.uiSprites, endX, endY, 13, flag ? 5 : 3);
    }

    private void drawCorners(Graphics g, int x, int y, int width, int height, boolean flag)
    {
        int x2 = x;
        int y2 = y + height - 9;
        int x3 = x + width - 9;
        int y3 = y;
        int x4 = x3;
        int y4 = y2;
        if (flag) {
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
        canvas.drawSpriteVec(g, canvas.uiSprites, x, y, 4, 0);
        canvas.drawSpriteVec(g, canvas.uiSprites, x2, y2, 4, 1);
        canvas.drawSpriteVec(g, canvas.uiSprites, x3, y3, 4, 2);
        canvas.drawSpriteVec(g, canvas.uiSprites, x4, y4, 4, 3);
    }

    public final void applyShake(Graphics g, boolean flag)
    {
        if (shaking)
        {
            if (flag)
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
                // With flag false the whole translation is reset to the origin, dropping any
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
        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        this.needsClear = false;
    }

    private int drawTabs(Graphics g, boolean mode)
    {
        int tabX = 0;
        int tabY = 0;
        if (this.canvas.background != null)
            canvas.drawSpriteVec(g, this.canvas.background, GameCanvas.width >> 1, GameCanvas.height >> 1, mode ? 8 : 5, -1);
        int left = (GameCanvas.width - 146) / 2;
        int top = (GameCanvas.height - 208) / 2;

        // Seven tabs 20 pixels apart; the selected one is skipped here and drawn last, 4 pixels
        // higher, so it overlaps its neighbours.
        for (int i1 = 0; i1 < 7; i1++)
        {
            if (this.selectedTab != i1)
            {
                canvas.drawSpriteVec(g, this.canvas.uiSprites, left + i1 * 20, top - 2, 15, 7 + i1);
            }
            else
            {
                tabX = left + i1 * 20;
                tabY = top - 1 - 5;
            }
        }
        // If selectedTab is outside 0..6, this draws at 0,0.
        canvas.drawSpriteVec(g, this.canvas.uiSprites, tabX, tabY, 15, this.selectedTab);
        return 28;
    }

    private void drawList(Graphics g)
    {
        int left = (GameCanvas.width - 176) / 2;
        int top = (GameCanvas.height - 208) / 2;
        this.drawTabs(g, true);
        int x = left + 45;
        int y = top + 36;
        // Five rows 25 pixels high on a 27-pixel pitch leave a 2-pixel gap.
        for (int i = 0; i < 5; i++)
        {
            this.canvas.drawFrameBorder(g, 0, x, y + i * 27, 85, 25, -100, 0, 0, 0);
            this.canvas.drawSpriteVec(g, this.canvas.uiSprites, GameCanvas.width / 2, y + i * 27 + 3, 14, i);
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
                this.canvas.drawSpriteVec(g, this.canvas.uiSprites, leftX + arrowOffset, leftY, 13, 0);
                this.canvas.drawSpriteVec(g, this.canvas.uiSprites, rightX - arrowOffset, rightY, 13, 1);
            }
        }
    }

    public final void tickCooldowns()
    {
        long l1 = System.currentTimeMillis();
        // The timers tick once per elapsed second. A timer at 0 steps to -1; the next pass clamps
        // it back to 0 and expires effect i + 7 if that effect is still active.
        if (l1 - lastTick >= 1000)
        {
            for (int i = 0; i < 2; i++)
            {
                if (GameConstants.timers[i] < 0)
                {
                    GameConstants.timers[i] = 0;
                    if (GameData.effects[i + 7][0] != 0)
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
        player.targetIndex = -1;
        if (this.getStateValue(0, 0, false) > 0) {
            stateActive = false;
        }
        this.dirty = true;
        busy = false;
        GameData.active = false;
        // The map is loaded and the view centred before the entity list is rebuilt.
        loadMap(mapId, x, y, triggers);
        centerView(x, y, true, true);
        entities.removeAllElements();
        this.addEntity(this.player);
        // Value 3 makes the flag non-zero with bit 2 set, so the rebuild below always runs: player
        // first, then sprites, bullets and active entities.
        this.dirtyFlags = 3;
        player.reset();
        eventQueue.removeAllElements();
        // The counters at state indices 4 and 5 drop by one per reset; when one hits zero a kind 8
        // unit spawns, with the flag true only for index 5.
        for (int i = 4; i <= 5; i++)
        {
            int count;
            if ((count = this.getStateValue(i, 0, false)) > 0)
            {
                count--;
                this.getStateValue(i, count, true);
                if (count <= 0)
                {
                    this.spawnUnit(8, i == 5);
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
        if (canvas.uiSprites != null)
        {
            int left = (GameCanvas.width - 176) / 2;
            left = left + 42;
            this.drawTabs(g, false);
            this.canvas.drawFrameBorder(g, 0, left, 89, 92, 65, 0xF4E7CC, 0, 0, 0);
            // The loader animates while progress is below the maximum and shows frame 0 once full.
            if (progress < progressMax)
            {
                this.drawAnimation(g, this.canvas.loadingSprite, left + 46, 135, 3, false);
            }
            else {
                canvas.drawSpriteVec(g, this.canvas.loadingSprite, left + 46, 135, 0, -1);
            }
            // The maximum is fixed at 95 pixels and progress is clamped to it.
            progressMax = 95;
            if (progress > progressMax)
                progress = progressMax;
            // The bar is four 30-pixel segments clipped to the progress width. Example: progress
            // 40 shows the first 40 pixels.
            short[] clip = {(short) (left - 3), 158, (short) (left - 3 + progress), 165};
            for (int i = 0; i < 4; i++)
            {
                canvas.drawSpriteVecClipped(g, this.canvas.uiSprites, left - 3 + i * 30, 158, 18, -1, clip);
            }
            canvas.drawFrameBorder(g, 2, left - 3 - 2, 156, 98, 10, -100, 0, 0, 0);
            // menuItems must hold at least seven lines here.
            this.canvas.drawLabel(g, GameCanvas.width / 2, 172, menuItems[6], 17, 3, 0xEC0000, 0xFFC000);
        }
    }

    private void handleKey2(int keyCode)
    {
        // The 50 or -1 key on the header row with no option list open skips the switch and runs
        // the same exit reset as the -7 and -8 keys.
        if ((keyCode != -1 && keyCode != 50) || cursor != 0 || optionsOpen)
        {
            // While a message is shown, only the three select keys get through, and they only
            // dismiss it.
            if (messageShown && keyCode != -6 && keyCode != -5 && keyCode != 53)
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
                if (feeding) {
                    feeding = false;
                    break;
                }
                if (optionsOpen) {
                    confirmOpen = false;
                    optionsOpen = false;
                    break;
                }
                this.canvas.setScreen(0);
                levelText = "";
                upgradeMode = true;
                scrollOffset = 0;
                menuOpen = true;
                scrollOffset = 0;
                confirmOpen = false;
                optionsOpen = false;
                break;
            case -6:
            case -5:
            case 53:
                if (messageShown) {
                    messageShown = false;
                    feeding = false;
                    return;
                }
                if (feeding)
                {
                    // Feeding stops at level 39; the same limit blocks entering feeding in the
                    // upgrade options.
                    if (this.player.resources[10] > 0
                            && GameData.items[GameData.inventory[(cursor - 1) + scrollOffset]][2] < 39)
                    {
                        int gain;
                        // The gain is the smallest of three limits: the resources held, one
                        // fifteenth of the next level's cost, and what is still missing to reach
                        // that cost. Example: cost 300, progress 290, resources 50 gives 20 from
                        // the first two limits, then 10 so progress lands exactly on 300.
                        if (this.player.resources[10] < GameData.levelCost(GameData.items[GameData.inventory[(cursor - 1) + scrollOffset]][2] + 1) / 15)
                        {
                            gain = this.player.resources[10];
                        } else
                        {
                            gain = GameData.levelCost(GameData.items[GameData.inventory[(cursor - 1) + scrollOffset]][2] + 1) / 15;
                        }
                        if (GameData.items[GameData.inventory[(cursor - 1) + scrollOffset]][3] + gain >
                                GameData.levelCost(GameData.items[GameData.inventory[(cursor - 1) + scrollOffset]][2] + 1))
                        {
                            gain = GameData.levelCost(GameData.items[GameData.inventory[(cursor - 1) + scrollOffset]][2] + 1)
                                    - GameData.items[GameData.inventory[(cursor - 1) + scrollOffset]][3];
                        }
                        this.player.resources[10] -= gain;
                        GameData.items[GameData.inventory[(cursor - 1) + scrollOffset]][3] += gain;
                        // Reaching the cost raises the level and resets progress to 0, so leftover
                        // resources are never carried into the next level.
                        if (GameData.items[GameData.inventory[(cursor - 1) + scrollOffset]][3]
                                >= GameData.levelCost(GameData.items[GameData.inventory[(cursor - 1) + scrollOffset]][2] + 1))
                        {
                            GameData.levelUp(GameData.inventory[(cursor - 1) + scrollOffset]);
                            GameData.items[GameData.inventory[(cursor - 1) + scrollOffset]][3] = 0;
                            // The level in column 2 runs 0..39; grade picks the name line and the
                            // shown level is 1..10. Example: 27 gives grade 2 and level 8, so
                            // texts[39] must split into at least five lines, the fifth being the
                            // suffix.
                            int grade = GameData.items[GameData.inventory[(cursor - 1) + scrollOffset]][2] / 10;
                            int level = GameData.items[GameData.inventory[(cursor - 1) + scrollOffset]][2] % 10 + 1;
                            messageLines = this.canvas.splitLines(GameCanvas.texts[39]);
                            levelText = messageLines[grade] + level + messageLines[4];
                            messageShown = true;
                            keyHeld = false;
                            messageTick = 0;
                            this.canvas.boxVisible = false;
                            messageLines = this.canvas.wrapMarkup("\u672c\u6cd5\u5b9d\u5df2\u5347\u7ea7", '|', 100);
                            this.canvas.resetInput();
                        }
                    }
                    break;
                }
                if (optionsOpen && !confirmOpen)
                {
                    short itemId = GameData.items[GameData.inventory[(cursor - 1) + scrollOffset]][0];
                    player.lookupType(itemId, 1, null);
                    if (upgradeMode)
                    {
                        switch (optionIndex)
                        {
                        case 0:
                            optionsOpen = false;
                            if (GameData.items[GameData.inventory[(cursor - 1) + scrollOffset]][2] >= 39)
                            {
                                messageShown = true;
                                keyHeld = false;
                                confirmOpen = false;
                                optionsOpen = false;
                                messageTick = 0;
                                this.canvas.boxVisible = false;
                                messageLines = this.canvas.wrapMarkup("\u5df2\u8fbe\u5230\u6700\u9ad8\u7ea7\uff01", '|', 100);
                                break;
                            }
                            feeding = true;
                            break;
                        default:
                            optionsOpen = false;
                            break;
                        }
                        break;
                    }
                    if (this.isSelected(GameData.inventory[(cursor - 1) + scrollOffset])
                            && this.selectedSlots[0] != 0 && this.selectedSlots[1] != -1 && this.selectedSlots[2] != -1)
                    {
                        switch (optionIndex)
                        {
                        case 0:
                        {
                            optionsOpen = false;
                            String[] set1 = this.canvas.splitLines(GameCanvas.texts[35]);
                            String[] compositeSet = this.canvas.splitLines(GameCanvas.texts[36]);
                            boolean isMulti = false;
                            int num1 = player.lookupType(GameData.items[selectedSlots[0]][0], 1, null);
                            int num2 = player.lookupType(GameData.items[selectedSlots[1]][0], 1, null);
                            int num3 = player.lookupType(GameData.items[selectedSlots[2]][0], 1, null);
                            // complementary pairs (15 with 18, 16 with 17) give a random result
                            if ((num1 == 15 && (num2 == 18 || num3 == 18)) ||
                                (num2 == 15 && (num1 == 18 || num3 == 18)) ||
                                (num3 == 15 && (num1 == 18 || num2 == 18)) ||
                                (num1 == 16 && (num2 == 17 || num3 == 17)) ||
                                (num2 == 16 && (num1 == 17 || num3 == 17)) ||
                                (num3 == 16 && (num1 == 17 || num2 == 17)))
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
                                    GameData.items[selectedSlots[0]][4] = (short) randomInt(4);
                                    // A zero from randomInt(4) becomes 4, so a successful roll
                                    // never leaves the effect at 0.
                                    if (GameData.items[selectedSlots[0]][4] == 0) GameData.items[selectedSlots[0]][4] = 4;

                                    messageShown = true;
                                    keyHeld = false;
                                    messageTick = 0;
                                    this.canvas.boxVisible = false;
                                    messageLines = this.canvas.wrapMarkup(set1[0] + compositeSet[GameData.items[selectedSlots[0]][4] % 5], '|', 100);
                                    break;
                                }
                                GameData.removeItem(selectedSlots[1]);
                                GameData.removeItem(selectedSlots[2]);
                                selectedSlots[1] = -1; selectedSlots[4] = -1; selectedSlots[2] = -1; selectedSlots[5] = -1;
                                messageShown = true;
                                keyHeld = false;
                                messageTick = 0;
                                this.canvas.boxVisible = false;
                                messageLines = this.canvas.wrapMarkup(set1[3], '|', 100);
                                break;
                            }
                            short magicType;
                            int num0 = -1;
                            // num0 is a type that at least two of the three chosen items share.
                            if (num1 == num2 || (num1 == num3))
                            {
                                num0 = num1;
                            } else if (num2 == num1 || num2 == num3)
                            {
                                num0 = num2;
                            } else if (num3 == num1 || num3 == num2)
                            {
                                num0 = num3;
                            }

                            // Type 15 maps to effect 4 and types 16..18 to 1..3, so 0 is never
                            // produced from those types.
                            if ((short) (num0 - 15) == 0) {
                                magicType = 4;
                            } else {
                                magicType = (short) (num0 - 15);
                            }
                            GameData.removeItem(selectedSlots[1]);
                            GameData.removeItem(selectedSlots[2]);
                            selectedSlots[1] = -1; selectedSlots[4] = -1; selectedSlots[2] = -1; selectedSlots[5] = -1;

                            // Repeating the current effect adds 5, which keeps the name index the
                            // same under % 5. Example: 3 becomes 8, and 8 % 5 is 3.
                            if (GameData.items[selectedSlots[0]][4] == magicType)
                            {
                                GameData.items[selectedSlots[0]][4] += 5;
                                messageLines = this.canvas.wrapMarkup(set1[1] + compositeSet[GameData.items[selectedSlots[0]][4] % 5] + set1[2], '|', 100);
                            } else {
                                GameData.items[selectedSlots[0]][4] = magicType;
                                messageLines = this.canvas.wrapMarkup(set1[0] + compositeSet[GameData.items[selectedSlots[0]][4] % 5], '|', 100);
                            }
                            messageShown = true;
                            keyHeld = false;
                            messageTick = 0;
                            this.canvas.boxVisible = false;
                            break;
                        }
                        case 1:
                            if (menuItems.length > 2)
                            {
                                confirmOpen = true;
                                optionIndex = 0;
                                menuItems = this.canvas.splitLines(GameCanvas.texts[20]);
                                break;
                            }
                            optionsOpen = false;
                            break;
                        default:
                            optionsOpen = false;
                            break;
                        }
                        break;
                    }
                    this.selectedSlots[optionIndex] = GameData.inventory[(cursor - 1) + scrollOffset];
                    // The stored position is cursor - 2 + scrollOffset, one less than the
                    // inventory index read for the same row.
                    this.selectedSlots[3 + optionIndex] = cursor - 2 + scrollOffset;
                    // If another slot already held this item, that slot is emptied, so one item
                    // sits in at most one of the three slots.
                    for (int i = 0; i < 3; i++)
                    {
                        if (i != optionIndex)
                        {
                            if (this.selectedSlots[optionIndex] == this.selectedSlots[i])
                            {
                                this.selectedSlots[optionIndex] = this.selectedSlots[i];
                                this.selectedSlots[3 + optionIndex] = this.selectedSlots[i + 3];
                                this.selectedSlots[i] = -1;
                                this.selectedSlots[i + 3] = -1;
                            }
                        }
                    }
                    optionsOpen = false;
                    break;
                }
                if (confirmOpen)
                {
                    // Assignment only happens when the skill in the cursor row has a positive
                    // value in column 2.
                    if (GameData.skillSlots[cursor][2] > 0)
                    {
                        menuItems = this.canvas.splitLines(GameCanvas.texts[20]);
                        switch (optionIndex)
                        {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            GameData.assignSlot(optionIndex, cursor);
                            break;
                        default:
                            break;
                        }
                        menuItems = this.canvas.splitLines(GameCanvas.texts[18]);
                        // 127 sets all seven low flag bits so every part is redrawn.
                        dirtyFlags = 127;
                        confirmOpen = false;
                        optionsOpen = false;
                    }
                    break;
                }
                if (upgradeMode)
                {
                    // Rows start at cursor 2; cursor 0 and 1 are the header and the mode switch,
                    // so the smallest inventory index read here is 1.
                    if (cursor != 0 && GameData.inventory[(cursor - 1) + scrollOffset] != -1 && cursor > 1
                            && GameData.items[GameData.inventory[(cursor - 1) + scrollOffset]][0] != 0)
                    {
                        keyHeld = false;
                        optionIndex = 0;
                        optionsOpen = true;
                        messageTick = 0;
                        menuItems = this.canvas.splitLines(GameCanvas.texts[32]);
                    }
                    break;
                }
                if (cursor != 0 && GameData.inventory[(cursor - 1) + scrollOffset] != -1 && cursor > 1
                        && GameData.items[GameData.inventory[(cursor - 1) + scrollOffset]][0] != 0
                        && GameData.inventory[(cursor - 1) + scrollOffset] != -1) {
                    if (isSelected(GameData.inventory[(cursor - 1) + scrollOffset]) && this.selectedSlots[0] != 0
                            && this.selectedSlots[1] != -1 && this.selectedSlots[2] != -1)
                    {
                        keyHeld = false;
                        optionIndex = 0;
                        optionsOpen = true;
                        messageTick = 0;
                        menuItems = this.canvas.splitLines(GameCanvas.texts[34]);
                        break;
                    }
                    keyHeld = false;
                    optionIndex = 0;
                    optionsOpen = true;
                    messageTick = 0;
                    menuItems = this.canvas.splitLines(GameCanvas.texts[33]);
                }
                break;
            case -4:
            case 54:
                // Ignored while feeding or while both the option list and its confirm step are
                // open.
                if (!feeding && (!optionsOpen || !confirmOpen))
                {
                    if (cursor == 0)
                    {
                        menuOpen = false;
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
                    } else if (cursor == 6 && GameData.inventory[0] > 5 && scrollOffset < GameData.inventory[0] - 5)
                    {
                        scrollOffset++;
                    }
                    keyHeld = true;
                    messageTick = 0;
                    keyTime = System.currentTimeMillis();
                }
                break;
            case -3:
            case 52:
                if (optionsOpen && confirmOpen) {
                    break;
                }
                if (cursor == 0)
                {
                    menuOpen = true;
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
                keyHeld = true;
                messageTick = 0;
                keyTime = System.currentTimeMillis();
                break;
            case -2:
            case 56:
                if (!optionsOpen && !confirmOpen)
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
                    keyHeld = true;
                    messageTick = 0;
                    keyTime = System.currentTimeMillis();
                    break;
                }
                // Inside an option list, 56 and -2 cycle forward and 50 and -1 cycle backward
                // through menuItems, wrapping at both ends.
                if (optionIndex < (menuItems.length - 1))
                {
                    optionIndex++;
                    break;
                }
                optionIndex = 0;
                break;
            case -1:
            case 50:
                if (!feeding)
                {
                    if (!optionsOpen && !confirmOpen)
                    {
                        if (cursor >= 4)
                        {
                            cursor = 1;
                        } else
                        {
                            cursor = 0;
                        }
                        keyHeld = true;
                        messageTick = 0;
                        keyTime = System.currentTimeMillis();
                        break;
                    }
                    if (optionIndex > 0)
                    {
                        optionIndex--;
                        break;
                    }
                    optionIndex = menuItems.length - 1;
                }
                break;
            default:
                break;
            }
            if (upgradeMode && cursor > 1 && oldCursor != cursor
                    && GameData.inventory[(cursor - 1) + scrollOffset] != -1)
            {
                int grade = GameData.items[GameData.inventory[(cursor - 1) + scrollOffset]][2] / 10;
                int level = GameData.items[GameData.inventory[(cursor - 1) + scrollOffset]][2] % 10 + 1;
                messageLines = this.canvas.splitLines(GameCanvas.texts[39]);
                levelText = messageLines[grade] + level + messageLines[4];
            }
            // Only the first rows (cursor 0..3) show an effect label, taken from effects[cursor +
            // 8].
            if (!optionsOpen && cursor < 4 && !messageShown && oldCursor != cursor)
            {
                messageLines = new String[1];
                messageLines[0] = player.slotLabel(GameData.effects[cursor + 8][0], GameData.effects[cursor + 8][1]);
                labelWidth = GameCanvas.font.stringWidth(messageLines[0]);
                labelOffset = layoutValues[16];
            }
            this.advanceScroll();
            return;
        }
        this.canvas.setScreen(0);
        levelText = "";
        upgradeMode = true;
        scrollOffset = 0;
        menuOpen = true;
        scrollOffset = 0;
        confirmOpen = false;
        optionsOpen = false;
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
}
