package game;

import javax.microedition.lcdui.Graphics;

/**
 * 背包、商店与属性页面的按键处理与绘制。
 */
public final class MapView implements AutoSettings {

    protected GameCanvas  canvas;

    protected byte[] flags;

    protected short[] values;

    protected String[] labels2;

    protected static int[][] costTable;

    protected byte dirtyFlags = 0x7F;

    protected GameData player;

    int blockY;
    private int subIndex;
    String[] messages;
    /**
     * On the bag page, cursor 0 is the top row, 1..3 the equip slots, and 4..8 the five visible
     * bag slots.
     */
    int cursor;
    short[] layout;//布局
    private short[] bagBounds;

    private short[] shopBounds;
    private int[] colors;
    private int colorIndexA;
     private int bgStyleIndex;

    /**
     * These flags are static and shared by every instance. busy4 means the hint is shown,
     * selecting means a menu is open, and confirming2 means a target slot is being chosen.
     */
    private static boolean busy4 = false;
    private static boolean selecting = false;
    private static boolean confirming2 = false;
    int hintY;
    int textWidth;
    public boolean active3;
    /**
     * activeSlot counts equip rows from 9. It is static, so every instance shares it.
     */
    public static byte activeSlot = 0;

    /**
     * On the bag and shop pages, mode is the list's scroll offset.
     */
    public byte mode;
    public static int pageCount = 0;
    private boolean compact;
    public int[] badgeCounts;
    private String label;
    public boolean atEnd;
    static String[] detailLines = null;
    /**
     * idleTicks is the vertical text offset in drawList and is reset to 0 on every move.
     */
    int idleTicks;

    public long lastInputTime;
    public boolean cursorMoved;
    private boolean scrollForward;
    private int        animFrame2; // 边框展开动画的帧计数
    private int boxW;
    private int boxH;
    private int boxX;
    private int boxY;
    int holdCount;
    private int[] bonuses;
    private int[] statValue;
    private int[] statKeys;

    /**
     * 处理背包页面的按键。
     */
        private void handleKey3(int action) {
        // This is checked before the hint filter, so up on the top row leaves the page even while
        // the hint is shown.
        if ((action == -1 || action == 50) && this.cursor == 0 && !selecting) {
            canvas.enterMode(0); 
            confirming2 = false;
            selecting = false;
            return;
        }

        // 提示框显示时只接受确认键
        if (busy4 && action != -6 && action != -5 && action != 53) {
            return;
        }

        // The snapshot is compared after the switch, so the detail text is rebuilt only when the
        // cursor or scroll offset changed.
        int prevCursor = this.cursor;
        byte prevMode = this.mode;
        switch (action) {
        case -8:
        case -7:
            if (selecting) {
                confirming2 = false;
                selecting = false;
            } else {
                canvas.enterMode(0); 
                confirming2 = false; 
                selecting = false; 
            }
            break;
        case -6:
        case -5:
        case 53: {
                if (busy4) {
                    busy4 = false;
                    return;
                }

                short n = GameData.itemTable[this.cursor][0];
                this.player.itemAttr(n, 1, null);

                // 选项菜单
                if (selecting && !confirming2) {
                    // Option 0 on an equip slot needs bag space. On a bag slot it opens the
                    // target-slot choice that confirming2 handles.
                    switch (this.subIndex) {
                    case 0:
                        selecting = false;
                        if (this.cursor <= 0 || this.cursor >= 4) {
                            if (this.cursor > 3) {
                                confirming2 = true;
                                this.subIndex = 0;
                                this.messages = canvas.splitLines(GameCanvas.sTextReel[31]);
                            }
                            
                        } else if (!GameData.isBagFull()) {
                            // Unequipping the active slot while its talent field % 5 is 4 takes
                            // back the +100 to stat 3 that equipping such an item gives. It must
                            // run before equipSlot changes the row it reads.
                            if (this.cursor - 1 + 9 == 9 + activeSlot && GameData.equipTable[9 + activeSlot][3] % 5 == 4) {
                                this.player.adjustStat(-100, 3);
                            }
                            this.player.equipSlot(this.cursor - 1 + 9);
                            detailLines = null;
                            GameData.slotIds = this.player.buildSlotList(15, 16, 17, 18); // 刷新背包列表
                        } else {
                            busy4 = true;
                            cursorMoved = false;
                            idleTicks = 0;
                            canvas.boxVisible = false;
                            detailLines = canvas.wrapMarkup("背包已满", '|', 100);
                        }
                        break;
                    case 1:
                        // Option 1 on a bag slot uses the item and frees its entry.
                        if (this.cursor <= 0 || this.cursor >= 4) {
                            canvas.useItem(n, GameData.itemTable[this.cursor][2], this.holdCount);

                            // Bag entries map as slotIds[mode + cursor - 4 + 1], because
                            // slotIds[0] holds the entry count. For example, mode 2 with cursor 6
                            // reads slotIds[5].
                            GameData.releaseItem(GameData.slotIds[this.mode + this.cursor - 4 + 1]);
                            // The released entry stays in the list as -1. Painting and the menu
                            // check skip that hole.
                            GameData.slotIds[this.mode + this.cursor - 4 + 1] = -1;
                            this.subIndex = -1;
                        } else {
                            this.player.equipSlot(this.cursor - 1 + 9);
                        }
                        selecting = false;
                        break;

                    default:
                        selecting = false;
                    }

                    // dirty follows whether the active equip slot is occupied.
                    if (GameData.equipTable[9 + activeSlot][0] != 0) {
                        this.player.dirty = true;
                    } else {
                        this.player.dirty = false;
                    }
                    break;

                } else if (confirming2) {
                    this.messages = canvas.splitLines(GameCanvas.sTextReel[20]);
                    switch (this.subIndex) {
                        case 0: case 1: case 2: case 3:
                            this.player.setSlot(9 + this.subIndex, GameData.slotIds[this.mode + this.cursor - 4 + 1]);
                            // If the placed item's id reads 0 afterwards, its bag entry is cleared
                            // to -1.
                            if (GameData.itemTable[GameData.slotIds[this.mode + this.cursor - 4 + 1]][0] == 0) {
                                GameData.slotIds[this.mode + this.cursor - 4 + 1] = -1;
                            }
                            if (GameData.equipTable[9 + activeSlot][0] != 0) {
                                this.player.dirty = true;                                        
                            } else {           
                                this.player.dirty = false;                                        
                            }
                            pageCount = this.player.levelOf(GameData.equipTable[9 + activeSlot][0]) - 15;
                            if (GameData.equipTable[9 + activeSlot][3] % 5 == 4) {
                                this.player.adjustStat(100, 3);
                            }
                            detailLines = null;
                            break;
                        default:
                            break;
                    }                         
                    this.messages = canvas.splitLines(GameCanvas.sTextReel[18]);
                    // Resets to the initial value, with all seven low bits set.
                    dirtyFlags = 0x7F;                            
                    confirming2 = false;
                    selecting = false;
                    break;
                }

                // 打开所选格子的选项菜单
                if (this.cursor > 0 && this.cursor < 4 && GameData.equipTable[this.cursor - 1 + 9][0] != 0) {
                    cursorMoved = false;
                    this.subIndex = 0;
                    selecting = true;
                    idleTicks = 0;
                    this.messages = canvas.splitLines(GameCanvas.sTextReel[30]);
                } else if (this.cursor > 3 && GameData.slotIds[this.mode + this.cursor - 4 + 1] != -1) {
                    cursorMoved = false;
                    this.subIndex = 0;
                    selecting = true;
                    idleTicks = 0;
                    this.messages = canvas.splitLines(GameCanvas.sTextReel[23]);
                }
            }
            break;
        case -4:
        case 54:
            if (!selecting && !confirming2) {
                if (this.cursor == 0) {
                    this.active3 = false;
                    this.mode = 0;
                    // This break skips the movement bookkeeping below, so right on the top row
                    // only resets page state.
                    break;
                } else if (this.cursor < 8) {
                    this.cursor++;
                } else if (this.cursor == 8 && GameData.slotIds[0] > 5 && this.mode < GameData.slotIds[0] - 5) {
                    this.mode++;
                }
                cursorMoved = true;
                idleTicks = 0;
                lastInputTime = System.currentTimeMillis();
            }
            break;
        case -3:
        case 52:
            if (!selecting && !confirming2) {
                if (this.cursor != 0) {
                    // While the list is scrolled, left scrolls back first whatever the cursor
                    // position. The cursor itself moves only at mode 0.
                    if (this.mode > 0) {
                        this.mode--;
                    } else {
                        this.cursor--;
                    }
                }
                cursorMoved = true;
                idleTicks = 0;
                lastInputTime = System.currentTimeMillis();
            }
            break;
        case -2:
        case 56:
            if (!selecting && !confirming2) {
                if (this.cursor == 0) {
                    this.cursor = 1;
                } else if (this.cursor > 0 && this.cursor < 4) {
                    this.cursor = 4;
                }
                cursorMoved = true;
                idleTicks = 0;
                lastInputTime = System.currentTimeMillis();
            } else if (this.subIndex < this.messages.length - 1) {
                this.subIndex++;
            } else {
                this.subIndex = 0;
            }
            break;
        case -1: case 50:
            if (!selecting && !confirming2) {
                if (this.cursor >= 4) {
                    this.cursor = 1;
                } else {
                    this.cursor = 0;
                }
                cursorMoved = true;
                idleTicks = 0;
                lastInputTime = System.currentTimeMillis();
            } else if (this.subIndex > 0) {
                this.subIndex--;
            } else {
                this.subIndex = this.messages.length - 1;
            }
            break;
        }

        if (!selecting && !busy4 && (prevCursor != this.cursor || prevMode != this.mode)) {
            detailLines = new String[1];
            // Cursor 1..3 reads equip rows 9..11, the same rows as cursor - 1 + 9 above.
            if (this.cursor < 4 && GameData.equipTable[8 + this.cursor][0] != 0) {
                String[] nameList = canvas.splitLines(GameCanvas.sTextReel[36]);

                canvas.splitLines(GameCanvas.sTextReel[35]);
                                String calName;
                // The quality value packs two digits: 23 gives quality text index 2 and grade 3 +
                // 1 = 4.
                int quality = GameData.equipTable[8 + this.cursor][1] / 10;
                int grade = GameData.equipTable[8 + this.cursor][1] % 10 + 1;
                if (GameData.equipTable[8 + this.cursor][3] == 0) {
                    calName = "无";
                } else {
                    // In the talent field, % 5 picks the name from reel 36 and / 5 + 1 is the
                    // level, so 12 gives name 2 at level 3. A value of 0 means none.
                    calName = nameList[GameData.equipTable[8 + this.cursor][3] % 5] + "; " +
                    "天赋神通等级:" + (GameData.equipTable[8 + this.cursor][3] / 5 + 1);
                }
                detailLines = canvas.splitLines(GameCanvas.sTextReel[39]);
                // Quality and grade text come from the split reel 39 before index 0 is overwritten
                // with the whole line, so this order must stay.
                String quaLevelText = detailLines[quality] + grade + detailLines[4];
                detailLines[0] = this.player.itemName(GameData.equipTable[8 + this.cursor][0], GameData.equipTable[8 + this.cursor][1]) + " 品质:" + quaLevelText + "; " + "天赋神通: " + calName;
                this.textWidth = GameCanvas.font.stringWidth(detailLines[0]);
            } else if (this.cursor >= 4 && this.cursor - 4 + this.mode < GameData.slotIds[0] && GameData.slotIds[this.cursor - 4 + this.mode + 1] != -1) {
                String[] nameList = canvas.splitLines(GameCanvas.sTextReel[36]);

                canvas.splitLines(GameCanvas.sTextReel[35]);
                String calName = "无";
                if (GameData.itemTable[GameData.slotIds[this.cursor - 4 + this.mode + 1]][4] == 0) {
                    calName = "无";
                } else {
                    calName = nameList[GameData.itemTable[GameData.slotIds[this.cursor - 4 + this.mode + 1]][4] % 5] + "; "
                            + "天赋神通等级:" + (GameData.itemTable[GameData.slotIds[this.cursor - 4 + this.mode + 1]][4] / 5 + 1);
                }
                int quality = GameData.itemTable[GameData.slotIds[this.cursor - 4 + this.mode + 1]][2] / 10;
                int grade = GameData.itemTable[GameData.slotIds[this.cursor - 4 + this.mode + 1]][2] % 10 + 1;
                detailLines = canvas.splitLines(GameCanvas.sTextReel[39]);
                String qualityText = detailLines[quality] + grade + detailLines[4];
                detailLines[0] = this.player.itemName(GameData.itemTable[GameData.slotIds[this.cursor - 4 + this.mode + 1]][0], GameData.itemTable[GameData.slotIds[this.cursor - 4 + this.mode + 1]][2]) + " 品质:" + qualityText + "; " + "天赋神通: " + calName;
                this.textWidth = GameCanvas.font.stringWidth(detailLines[0]);
            }
            // hintY is the x position of the scrolling text. It restarts at the strip's right
            // edge, bagBounds[16].
            this.hintY = this.bagBounds[16];
        }
        advanceScroll();
        return;
    }

    /**
     * 在裁剪区域内绘制滚动的详细信息文本。
     */
    private void drawClipped(Graphics graphics, int int5, int int6, int int7, int int8) {
        graphics.setClip(int5, int6, int7, int8);
        canvas.drawColorText(graphics, detailLines[0],             this.hintY, int6, 0, this.colors[0]);
        // Each paint moves the text 3 px left, on top of the 1 px per key from advanceScroll.
        this.hintY -= 3;
        // Restores the full-screen clip so later drawing is not cut to the text strip.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * 详细信息文本向左移动，移出左边界后回到右边界。
     */
    private void advanceScroll() {
        this.hintY--;
        // The text wraps once its right end passes layout[32] and restarts at layout[34]. These
        // are the stats page strip edges, used for the bag text too.
        if (this.hintY + this.textWidth < this.layout[32]) {
            this.hintY = this.layout[34];
        }
    }
 
    /**
     * 绘制背包页面。
     */
    private void paintBag(Graphics graphics) {
        drawTabs(graphics, false);
        if (this.blockY != 0) {
            graphics.setColor(4789254);
            // bagBounds[0..3] are the panel's x1, y1, x2, y2, so width and height are differences.
            graphics.fillRect(this.bagBounds[0], this.bagBounds[1], this.bagBounds[2] - this.bagBounds[0], this.bagBounds[3] - this.bagBounds[1]);
        }

        canvas.drawSprite(graphics, canvas.sheet, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 25, -1);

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
                canvas.drawSprite(graphics, canvas.sheet, this.bagBounds[(j + 4) << 1] + 10, this.bagBounds[((j + 4) << 1) + 1] + 10, 16, player.itemAttr(GameData.equipTable[j + 9][0], 2, null) - 1);
            }

            if (cursor - 1 == j) drawCorners(graphics, this.bagBounds[(j + 4) << 1], this.bagBounds[((j + 4) << 1) + 1], 20, 20, true);
        }

        // 背包栏
        for (int j = 0; j < 5; j++) {
            graphics.setColor(14259783);
            graphics.fillRect(this.bagBounds[(j + 9) << 1], this.bagBounds[((j + 9) << 1) + 1], 20, 20);

            if (GameData.slotIds[this.mode + j + 1] != -1 && GameData.itemTable[GameData.slotIds[this.mode + j + 1]][0] != 0
                    && j <= GameData.slotIds[0] - 1) {

                canvas.drawSprite(graphics, canvas.sheet, this.bagBounds[(j + 9) << 1] + 10, this.bagBounds[((j + 9) << 1) + 1] + 10, 16, player.itemAttr(GameData.itemTable[GameData.slotIds[this.mode + j + 1]][0], 2, null) - 1);
            }
            if (cursor - 4 == j) {
                drawCorners(graphics, this.bagBounds[(j + 9) << 1], this.bagBounds[((j + 9) << 1) + 1], 20, 20, true);
            }
        }

        if (GameData.slotIds[0] > 5) {
            // The frame spans from the first bag slot (index 18) to the right edge of the fifth
            // (26 + 20). It appears only when entries exceed the five visible slots.
            drawSlotFrame(graphics, this.bagBounds[18] - 2, this.bagBounds[19] + 10 - 2, this.bagBounds[26] + 20 + 2, this.bagBounds[27] + 10 - 2);
        }

        if (this.blockY != 0 && this.cursor > 0 && detailLines != null) {
            drawClipped(graphics, this.bagBounds[14], this.bagBounds[15], this.bagBounds[16] - this.bagBounds[14], this.bagBounds[17] - this.bagBounds[15]);
        }
    }

    /**
     * 绘制商店页面。
     */
    private void paintShop(Graphics graphics) {
        drawTabs(graphics, false);
        canvas.drawSprite(graphics, canvas.sheet, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 27, -1);

        if (this.blockY != 0) {
            graphics.setColor(4789254);
            graphics.fillRect(this.shopBounds[0], this.shopBounds[1], this.shopBounds[2] - this.shopBounds[0], this.shopBounds[3] - this.shopBounds[1]);
        }

        if (this.compact) {
            // 绘制紧凑风格面板
            if (cursor != 0) {
                graphics.setColor(4789254);
                graphics.fillRect(this.shopBounds[4], this.shopBounds[5], this.shopBounds[6] - this.shopBounds[4], this.shopBounds[7] - this.shopBounds[5]);
            }

            graphics.setColor(14259783);
            graphics.fillRect(this.shopBounds[12], this.shopBounds[13], 20, 20);
            // On the shop page, cursor 0 is the top panel, 1 the side panel, and 2..6 the five
            // slots, mapped as slotIds[mode + cursor - 2 + 1].
            if (cursor >= 2 && GameData.slotIds[this.mode + cursor - 2 + 1] != -1 && cursor > 1
                    && GameData.itemTable[GameData.slotIds[this.mode + cursor - 2 + 1]][0] != 0 && this.mode + cursor - 2 + 1 <= GameData.slotIds[0]) {

                canvas.drawSprite(graphics, canvas.sheet, this.shopBounds[12] + 10, this.shopBounds[13] + 10, 16, player.itemAttr(GameData.itemTable[GameData.slotIds[this.mode + cursor - 2 + 1]][0], 2, null) - 1);

                if (this.atEnd) {
                    graphics.setColor(14341837);
                    graphics.fillRect(this.shopBounds[22], this.shopBounds[23], 103, 11);
                }

                // 进度条
                int expRequired = GameData.expNeeded(GameData.itemTable[GameData.slotIds[cursor - 2 + 1 + this.mode]][2] + 1);

                // Bar width is 103 px scaled by current exp over the exp needed for the next
                // level, so 50 of 200 gives 25 px. Multiplying first keeps small ratios from
                // truncating to 0. expNeeded must not return 0 here.
                int expBarWidth = 103 * GameData.itemTable[GameData.slotIds[cursor - 2 + 1 + this.mode]][3] / expRequired;

                short[] expFrame = {this.shopBounds[22], this.shopBounds[23], (short) (this.shopBounds[22] + expBarWidth), (short) (this.shopBounds[23] + 11)};

                // 低分辨率屏幕用纯色填充
                if (GameCanvas.screenHeight < 160) {
                    graphics.setColor(13779456);
                    graphics.fillRect(expFrame[0], expFrame[1], expBarWidth, 11);
                } else {
                    canvas.drawSpriteFrame(graphics, canvas.sheet, this.shopBounds[22], this.shopBounds[23], 13, 9, expFrame);
                }

                GameCanvas.drawTextAt(graphics, this.colors[this.bgStyleIndex], this.colors[this.colorIndexA], this.label,             this.shopBounds[12] + 10, this.shopBounds[13] + 22, 17);

                // The number drawn is the exp still missing, required minus current.
                canvas.drawSpriteRow(graphics, new short[]{this.shopBounds[22], (short) (this.shopBounds[23] + 1), this.shopBounds[24], (short) (this.shopBounds[25] + 1)}, expRequired - GameData.itemTable[GameData.slotIds[cursor - 2 + 1 + this.mode]][3], 1, 0);
            }
            canvas.drawSpriteRow(graphics, new short[]{this.shopBounds[30], this.shopBounds[31], this.shopBounds[32], this.shopBounds[33]}, player.buildBar(10), 1, 0);
			
        } else {

            // 绘制非紧凑风格面板
            graphics.setColor(4789254);
            graphics.fillRect(this.shopBounds[8], this.shopBounds[9], this.shopBounds[10] - this.shopBounds[8], this.shopBounds[11] - this.shopBounds[9]);

            graphics.setColor(14259783);
            graphics.fillRect(this.shopBounds[14], this.shopBounds[15], 20, 20);
            // badgeCounts[0..2] hold itemTable rows, with -1 for an empty box.
            if (this.badgeCounts[0] != -1) {
                canvas.drawSprite(graphics, canvas.sheet, this.shopBounds[14] + 10, this.shopBounds[15] + 10, 16, player.itemAttr(GameData.itemTable[this.badgeCounts[0]][0], 2, null) - 1);
            }

            graphics.setColor(14259783);
            graphics.fillRect(this.shopBounds[16], this.shopBounds[17], 20, 20);
            if (this.badgeCounts[1] != -1) {
                canvas.drawSprite(graphics, canvas.sheet, this.shopBounds[16] + 10, this.shopBounds[17] + 10, 16, player.itemAttr(GameData.itemTable[this.badgeCounts[1]][0], 2, null) - 1);
            }

            graphics.setColor(14259783);
            graphics.fillRect(this.shopBounds[18], this.shopBounds[19], 20, 20);
            if (this.badgeCounts[2] != -1) {
                canvas.drawSprite(graphics, canvas.sheet, this.shopBounds[18] + 10, this.shopBounds[19] + 10, 16, player.itemAttr(GameData.itemTable[this.badgeCounts[2]][0], 2, null) - 1);
            }
        }

        for (int t = 0; t < 5; t++) {
            graphics.setColor(14259783);
            // badgeCounts[3..5] are list positions compared with mode + t, without the +1 offset.
            // The first match sets the color.
            if (this.mode + t == this.badgeCounts[3]) {
                graphics.setColor(7974565);
            } else if (this.mode + t == this.badgeCounts[4]) {
                graphics.setColor(12434503);
            } else if (this.mode + t == this.badgeCounts[5]) {
                graphics.setColor(15171120);
            }
            graphics.fillRect(this.shopBounds[26] + t * 22, this.shopBounds[27], 20, 20);

            if (GameData.slotIds[this.mode + t + 1] != -1 && GameData.itemTable[GameData.slotIds[this.mode + t + 1]][0] != 0
                    && t <= GameData.slotIds[0] - 1) {

                canvas.drawSprite(graphics, canvas.sheet, this.shopBounds[26] + t * 22 + 10, this.shopBounds[27] + 10, 16, player.itemAttr(GameData.itemTable[GameData.slotIds[this.mode + t + 1]][0], 2, null) - 1);
            }

            if (cursor - 2 == t) {
                drawCorners(graphics, this.shopBounds[26] + t * 22, this.shopBounds[27], 20, 20, !this.atEnd);
            }
        }

        if (GameData.slotIds[0] > 5) {
            drawSlotFrame(graphics, this.bagBounds[18] - 2, this.bagBounds[19] + 10 - 2, this.bagBounds[26] + 20 + 2, this.bagBounds[27] + 10 - 2);
        }

        // Drawn again after the slots, so this frame lies on top of them.
        canvas.drawSprite(graphics, canvas.sheet, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 27, -1);

        if (this.compact) {
            canvas.drawSprite(graphics, canvas.sheet, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 33, -1);
        }

        if (cursor == 0) drawCorners(graphics, this.shopBounds[0], this.shopBounds[1], this.shopBounds[2] - this.shopBounds[0], this.shopBounds[3] - this.shopBounds[1], true);
        if (cursor == 1) {
            if (this.compact) {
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

            if (this.blockY != 0) {
                if (this.atEnd) {
                    graphics.setColor(14341837);
                    graphics.fillRect(this.layout[28], this.layout[29], 103, this.layout[31] - this.layout[29]);
                }

                // 进度条
                int expRequired = GameData.expNeeded(GameData.statTable[this.cursor][2] + 1);
                // This is the same bar as the shop's. statTable column 2 is the level and column 7
                // the current exp.
                int expBarWidth = 103 * GameData.statTable[this.cursor][7] / expRequired;
                short[] expFrame = {this.layout[28], this.layout[29], (short) (this.layout[28] + expBarWidth), (short) (this.layout[29] + 11)};

                // 低分辨率屏幕用纯色填充
                if (GameCanvas.screenHeight < 160) {
                    graphics.setColor(13779456);
                    graphics.fillRect(expFrame[0], expFrame[1], expBarWidth, 11);
                } else {
                    canvas.drawSpriteFrame(graphics, canvas.sheet, this.layout[28], this.layout[29], 13, 9, expFrame);
                }

                canvas.drawSpriteRow(graphics, new short[]{this.layout[28], (short) (this.layout[29] + 1), this.layout[30], (short) (this.layout[31] + 1)}, expRequired - GameData.statTable[this.cursor][7], 1, 0);
            }

            canvas.drawSprite(graphics, canvas.sheet, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 11, -1);

            for (int n = 0; n < 14; n++) {
                // There are 14 nodes at layout pairs 0..27. A node uses frame 7 when its level
                // column is above 0, else frame 6.
                canvas.drawSprite(graphics, canvas.sheet, this.layout[n << 1], this.layout[(n << 1) + 1], 13, GameData.statTable[n][2] > 0 ? 7 : 6);
                // && binds tighter than ||. atEnd lights every node; otherwise the cursor node
                // blinks, lit when frameCount % 5 is 3 or 4.
                if (this.atEnd || this.cursor == n && canvas.frameCount % 5 > 2) {
                    canvas.drawSprite(graphics, canvas.sheet, this.layout[n << 1], this.layout[(n << 1) + 1], 13, 8);
                }
            }

            canvas.drawSpriteRow(graphics, new short[]{this.layout[38], this.layout[39], this.layout[40], this.layout[41]}, player.buildBar(10), 1, 0);

            if (this.blockY != 0 && !this.atEnd) {
                drawClipped(graphics, this.layout[32], this.layout[33], this.layout[34] - this.layout[32], this.layout[35] - this.layout[33]);
            }
        }
    }

    private void drawList(Graphics graphics, String[] quality, int startX, int startY, int maxWidth, int length, int palette, boolean colorize) {

        // 文本超出可视高度时上下往返滚动
        if (quality.length * canvas.lineHeight > length - 4) {
            if (this.scrollForward) {
                this.idleTicks -= 2;
                if (this.idleTicks < -(quality.length * canvas.lineHeight - length)) {
                    this.scrollForward = false;
                }
            } else {
                this.idleTicks += 2;
                if (this.idleTicks >= 0) {
                    this.scrollForward = true;
                }
            }
        }

        if (colorize) {
            if (!canvas.boxVisible) { // 边框展开动画
                // The border grows by a third every other frame. With width 100 it reaches 33, 66,
                // 99, then 132, which is clamped to full size and sets boxVisible.
                if (this.animFrame2 % 2 == 0) {
                    this.boxW += maxWidth / 3;
                    this.boxH += length / 3;
                    this.boxX = startX + (maxWidth - this.boxW) / 2;
                    this.boxY = startY + (length - this.boxH) / 2;
                    if (this.boxW >= maxWidth) {
                        this.boxW    = maxWidth;
                        this.boxH    = length;
                        this.boxX    = startX;
                        this.boxY    = startY;
                        canvas.boxVisible = true;
                        this.animFrame2   = 0;
                    } else {
                        // Until the box reaches full size, the clip uses the partial box and no
                        // text is drawn.
                        maxWidth = this.boxW;
                        length   = this.boxH;
                    }
                }
                this.animFrame2++;
                canvas.drawFrameBorder(graphics, 0, this.boxX, this.boxY, this.boxW,   this.boxH,   16050124, 0, 0, 0);
                graphics.setClip(startX, startY + 2, maxWidth, length - 4);
            } else {
                canvas.drawFrameBorder(graphics, 0, startX, startY, maxWidth, length, 16050124, 0, 0, 0);
                graphics.setClip(startX, startY + 2, maxWidth, length - 4);
                for (int j = 0; j < quality.length; j++) {
                    // Colorized lines are centred on the screen width, not on startX.
                    canvas.drawColorText(graphics, quality[j], (GameCanvas.screenWidth - canvas.measureText(quality[j], true) >> 1) + 3, startY + j * canvas.lineHeight + 3 + this.idleTicks, 0, this.colors[0]);
                }
            }
        } else {
            canvas.drawFrameBorder(graphics, 0, startX, startY, maxWidth, length, 16050124, 0, 0, 0);
            graphics.setClip(startX, startY + 2, maxWidth, length - 4);
            for (int j = 0; j < quality.length; j++) {
                canvas.drawColorText(graphics, quality[j], startX + 3, startY + j * canvas.lineHeight + 3 + this.idleTicks, 0, this.colors[palette]);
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
            int score = this.player.itemAttr(item, 1, null) - 1;
            for (int i = 0; i < this.statKeys.length; i++) {
            // Each value is base * (100 + growth) / 100 + flat bonus. Base 40 with growth 25 and
            // bonus 5 gives 55; multiplying first keeps the fraction.
            this.statValue[i]  = this.player.itemAttr(item, this.statKeys[i], null)
                        * (100 + this.player.growth[GameData.itemTable[itemIndex][2]]) / 100;
            this.statValue[i] += GameData.itemTable[itemIndex][equipKeys[i]];
            // A negative result means the item is weaker than what is equipped.
            this.bonuses[i] = this.statValue[i] - (this.player.itemAttr(GameData.equipTable[score][0], this.statKeys[i], null) * (100 + this.player.growth[GameData.equipTable[score][1]]) / 100 + GameData.equipTable[score][equipKeys[i] - 1]);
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

        int[] cols = new int[data.length];
        // cols receives each line's width. totalWidth is the widest and sizes the box.
        int totalWidth = canvas.measureLines(data, cols, false);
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
            graphics.drawString(data[n], textX + (totalWidth - cols[n]) / 2, textY + n * canvas.lineHeight, 0);
        }
    }

 }
