package game;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapView implements AutoSettings
{
    protected GameCanvas canvas;
    protected short[] values;
    protected short[] coords;
    protected byte dirtyFlags = 127;
    static short[][] tables;
    protected static int[] counters = new int[5];
    int tick = 0;
    protected GameData player;
    int blockY;
    int cursor;
    private short[] bounds2;
    private short[] layout2;
    private int[] colors;
    private int frameColor;
    private int colorIndexA;
    private int bgStyleIndex;
    private int fontColor;
    private boolean active4;
    private static boolean busy4 = false;
    private String[] lines;
    int itemCount;
    int streak;
    public int[] badgeCounts;
    static String[] detailLines = null;
    private int frameDelay;
    public long lastInputTime;
    public boolean cursorMoved;
    private int listCode;
    private static int[] slotItems;
    private int offsetX;
    private int offsetY;
    private int fireTimer;
    private int clipHeight;
    public byte animFrame;
    private byte bossAction;
    private byte bossTarget;
    public byte animStep;

    private void enterSection(final int section, final int listCode, final boolean reset) {
        this.listCode = listCode;
        switch (section) {
            case 0: {
                this.loadSlots(0, 25, this.canvas.buttonSprites);
                this.getStateValue(0, 7, true);
                this.streak = 0;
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
    private void handleKey4(final int key) {
        // moving up from the first row leaves the menu
        if ((key == -1 || key == 50) && this.cursor == 0) {
            this.canvas.enterMode(0);
            this.active4 = false;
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
                    final int volume = GameCanvas.volume;
                    GameCanvas.volume = this.canvas.getNextIndex(GameCanvas.volume, 6, key, 3);
                    // applyVolume runs only when getNextIndex actually changed the volume, so
                    // pressing past either end costs nothing.
                    if (volume != GameCanvas.volume) {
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
                    final int volume2 = GameCanvas.volume;
                    GameCanvas.volume = this.canvas.getNextIndex(GameCanvas.volume, 6, key, 3);
                    if (volume2 != GameCanvas.volume) {
                        this.canvas.applyVolume();
                        return;
                    }
                    break;
                }
            }
            case -7:
            case -8: {
                this.canvas.enterMode(0);
                this.active4 = false;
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
        final short spriteExtentX = this.canvas.spriteExtentX(this.canvas.spriteSet, 32, 0);
        final short spriteExtentY = this.canvas.spriteExtentY(this.canvas.spriteSet, 32, 0);
        final int viewWidth = this.bounds2[92] - this.bounds2[90];
        final int viewHeight = this.bounds2[93] - this.bounds2[91];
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
        this.blockY = 0;
        if (this.blockY == 0) {
            // A cursor of -1 makes paintDetail skip the selection corners.
            this.cursor = -1;
        }
        else {
            this.cursor = 0;
        }
        MapView.counters[3] = 0;
    }

    private void paintDetail(final Graphics graphics) {
        if (this.canvas.spriteSet == null) {
            return;
        }
        this.drawTabs(graphics, true);
        this.canvas.drawSpriteVec(graphics, this.canvas.spriteSet, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 29, -1);
        if (this.cursor >= 0) {
            this.drawCorners(graphics, this.layout2[2], this.layout2[3], this.layout2[4] - this.layout2[2], this.layout2[5] - this.layout2[3], this.cursor == 0);
        }
        final String[] array = { "" };
        GameCanvas.accessFrameValue(this.canvas.itemSprites, GameData.textIndex, 0, 0, array, false);
        this.canvas.drawLabel(graphics, GameCanvas.screenWidth >> 1, this.layout2[3] + this.canvas.lineHeight / 2 - 2, array[0], 17, 1, this.colors[this.colorIndexA], this.colors[this.bgStyleIndex]);
        this.clipHeight = this.layout2[9] - this.layout2[7];
        // This clip is not restored, so anything the caller draws after paintDetail stays inside
        // the text box.
        graphics.setClip(this.layout2[6], this.layout2[7], this.layout2[8] - this.layout2[6], this.layout2[9] - this.layout2[7]);
        for (int i = 0; i < this.lines.length; ++i) {
            // fireTimer shifts every line by whole line heights, which scrolls the text inside the
            // clip.
            this.canvas.drawColorText(graphics, this.lines[i], this.layout2[6], this.layout2[7] + i * this.canvas.lineHeight + this.fireTimer * this.canvas.lineHeight, 0, 0);
        }
        this.canvas.drawBox(graphics, this.layout2[10], this.layout2[11], this.layout2[13] - this.layout2[11], this.lines.length * this.canvas.lineHeight, this.canvas.lineHeight, 0);
        graphics.setColor(0);
        graphics.fillRect(this.layout2[10], this.layout2[11], 1, 1);
        graphics.fillRect(this.layout2[12], this.layout2[13], 1, 1);
    }

    public final void paintInventory(final Graphics graphics, final boolean flag) {
        if (this.canvas.spriteSet == null) {
            return;
        }
        // The panel is a fixed 176x208 area centred on the screen. On a 240x320 screen, left is 32
        // and top is 56.
        final int left = (GameCanvas.screenWidth - 176) / 2;
        final int top = (GameCanvas.screenHeight - 208) / 2;
        final int panelTop = (GameCanvas.screenHeight - 208) / 2;
        // Button width follows the pixel width of this label in the current font, plus 10.
        final int labelWidth = graphics.getFont().stringWidth("\u6b66\u5668");
        final byte lineHeight = this.canvas.lineHeight;
        this.canvas.drawFrameBorder(graphics, 0, left, panelTop, 176, 208, 16050124, 0, 0, 0);
        final int tabX = left + 40;
        final int tabY = panelTop + 5;
        int tabCount = 2;
        // Compact mode draws only the first tab.
        if (this.canvas.compact) {
            tabCount = 1;
        }
        for (int i = 0; i < tabCount; ++i) {
            int tabColor = -100;
            if (i == this.animFrame) {
                tabColor = 13997620;
            }
            this.canvas.drawFrameBorder(graphics, 0, tabX + i * 68, tabY, 28, 28, tabColor, 0, 0, 0);
            this.canvas.drawSpriteVec(graphics, this.canvas.spriteSet, tabX + 14 + i * 68, tabY + 14, 5, i + 10);
            // animStep chooses which area shows the focus corners: 0 for tabs, 1 for the side
            // buttons, 2 for the slot grid.
            if (i == this.animFrame && this.animStep == 0) {
                this.drawCorners(graphics, tabX + i * 68, tabY, 28, 28, true);
            }
        }
        if (this.animFrame == 1) {
            final int gridLeft = left + 25;
            final int gridTop = panelTop + 28;
            final int gridX = gridLeft + 10;
            final int gridY = gridTop + 11;
            for (int j = 0; j < this.itemCount; ++j) {
                for (int k = 0; k < 5; ++k) {
                    // streak counts grid rows scrolled off the top, so the index is (j + streak) *
                    // 5 + k. With streak 2, row 0 and column 3 give index 13.
                    final int index = j * 5 + k + this.streak * 5;
                    graphics.setColor(14259783);
                    // Cells are 20 pixels with a 1-pixel gap, giving a pitch of 21.
                    graphics.fillRect(gridX + k * 21, gridY + j * 21, 20, 20);
                    if (index < GameData.itemTotal && GameData.itemTable[index][0] > 0) {
                        this.canvas.drawSpriteVec(graphics, this.canvas.spriteSet, gridX + k * 21 + 10, gridY + j * 21 + 10, 16, this.player.lookupItem(GameData.itemTable[index][0], 2, null) - 1);
                        final short itemId = GameData.itemTable[index][0];
                        int itemType;
                        // Only item types above 8 get a count badge.
                        if ((itemType = this.player.lookupItem(itemId, 1, null)) > 8) {
                            String.valueOf(GameData.itemTable[index][1]);
                            this.canvas.drawCountBadge(graphics,
                                    new short[] { (short)(gridX + k * 21 + 10), (short)(gridY + j * 21 + 10),
                                            (short)(gridX + k * 21 + 20), (short)(gridY + j * 21 + 20) },
                                    GameData.itemTable[index][1], 4, 0);
                        }
                    }
                }
            }
            if (this.bossTarget != -1) {
                // bossTarget is an absolute item index, so streak is taken off its row to get the
                // visible row.
                this.drawCorners(graphics, gridX + this.bossTarget % 5 * 21, gridY + (this.bossTarget / 5 - this.streak) * 21, 20, 20, this.blockY != 0);
            }
            this.canvas.drawBox(graphics, gridX + 105, gridY, 62, 147, 21, 1);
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
            String.valueOf(this.player.hints[10]);
            this.canvas.drawSpriteVec(graphics, this.canvas.spriteSet, iconX, tabY + 28 + 8, 16, 28);
            this.canvas.drawPlainText(graphics, iconX + 16, tabY + 28 + 4 + 4, this.player.hints[10], 1, false);
            final int buttonWidth = labelWidth + 10;
            final int buttonHeight = lineHeight + 6;
            final int buttonX = left + 12;
            // Because + binds tighter than <<, (buttonHeight + 3) << 2 is the height of the four
            // stacked buttons. With lineHeight 16, a button is 22 high and the stack is 100.
            final int buttonY = tabY + 28 + (208 - tabY + 28 - (buttonHeight + 3 << 2)) / 2;
            for (int l = 0; l < 4; ++l) {
                int buttonColor = -100;
                if (l == this.bossAction) {
                    buttonColor = 13997620;
                }
                this.canvas.drawFrameBorder(graphics, 0, buttonX - 2, buttonY + l * (buttonHeight + 3), buttonWidth, buttonHeight, buttonColor, 0, 0, 0);
                this.canvas.drawSpriteVec(graphics, this.canvas.spriteSet, buttonX + buttonWidth / 2, buttonY + buttonHeight / 2 + l * (buttonHeight + 3), 5, l + 12);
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
                        this.canvas.drawSpriteVec(graphics, this.canvas.spriteSet, slotX + col * 21 + 10, slotY + row * 21 + 10, 16, this.player.lookupItem(MapView.slotItems[slot], 2, null) - 1);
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
                tipY = panelTop;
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
        // The busy4 box is drawn last so it lies over both layouts, centred at a fixed width of
        // 140.
        if (MapView.busy4) {
            final int boxHeight = 3 * this.canvas.lineHeight + 5;
            this.drawList(graphics, MapView.detailLines, (GameCanvas.screenWidth - 140) / 2, (GameCanvas.screenHeight - boxHeight) / 2, 140, boxHeight, this.frameColor, false);
        }
    }
}
