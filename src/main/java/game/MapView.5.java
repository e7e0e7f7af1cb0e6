package game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class MapView implements AutoSettings {
    protected GameCanvas canvas;
    private int stage;
    protected byte[] flags;
    protected short[] values;
    protected Vector entities;
    protected GameData player;
    protected short[] coords;
    protected String[][] labels;

    static short[][] tables;
    int tick = 0;
    int interval = 60;
    protected byte dirtyFlags = 127;
    protected static Vector sprites;
    protected static Vector bullets;
    static short[][] blankTable = new short[0][];
    private static boolean dirty2 = false;
    private short halfTileH;
    int blockY;
    private boolean confirming;
    String[] messages;
    int cursor;
    private short[] slotBounds, gridBounds;
    short[] layout;
    private short[] bounds2;
    private int[] colors;
    private int frameColor, colorIndexA, bgStyleIndex, fontColor, animFrame3, animFrame4;
    private boolean active4;
    private static boolean busy4 = false;
    private static boolean selecting = false, confirming2 = false;
    int itemCount;
    int streak;
    public boolean active3;
    public int[] badgeCounts;
    public boolean atEnd;
    static String[] detailLines = null;
    private int frameDelay;
    public long lastInputTime;
    public boolean cursorMoved;
    int holdCount;
    private int[] bonuses;
    private int offsetX, offsetY;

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
                GameData.costs[j2][2] = 9;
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
                    for (int k2 = 0; k2 < 99 - player.stats[11]; k2++) {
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
                GameCanvas.shopFlags |= 1 << i;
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
            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeInt(GameCanvas.shopFlags);
            dataoutputstream.writeInt(GameCanvas.popupFlags);
            dataoutputstream.writeInt(GlobalStats.version);
            for (int k3 = 0; k3 < GlobalStats.slotValues.length; k3++) {

                dataoutputstream.writeInt(GlobalStats.slotValues[k3]);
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

    private void stepToward(Move move, boolean flag) {
        // Each axis moves toward its target (range[1], range[2]) by range[0] per call and is
        // clamped so it never overshoots. For example, 10 toward 4 with step 4 gives 6, then 4.
        // Once clamped equal, the opposite-direction check on the same axis does nothing.
        if (coords[12] > move.range[1]) {
            coords[12] -= move.range[0];
            if (coords[12] < move.range[1]) {
                coords[12] = (short) move.range[1];
            }
        }
        if (coords[12] < move.range[1]) {

            coords[12] += move.range[0];
            if (coords[12] > move.range[1]) {
                coords[12] = (short) move.range[1];
            }
        }
        if (coords[13] > move.range[2]) {

            coords[13] -= move.range[0];
            if (coords[13] < move.range[2]) {
                coords[13] = (short) move.range[2];
            }
        }
        if (coords[13] < move.range[2]) {

            coords[13] += move.range[0];
            if (coords[13] > move.range[2]) {
                coords[13] = (short) move.range[2];
            }
        }
        // The view is recentred before the entity list is rebuilt. The list is rebuilt with the
        // player first, then sprites, then bullets.
        centerView(coords[12], coords[13], false, true);
        dirtyFlags = 3;
        if (dirtyFlags != 0) {
            entities.removeAllElements();
            loadPlayer(player);
            for (int k = 0; k < sprites.size(); k++) {
                addEntity((Entity) sprites.elementAt(k));
            }
            for (int l = 0; l < bullets.size(); l++) {
                addEntity((Entity) bullets.elementAt(l));
            }
        }
        // When both axes arrive, flag true resets mode to 0 and counts one completed trip.
        // Otherwise the step is zeroed, so later calls no longer move, and mode becomes 1.
        if (move.range[1] == coords[12] && move.range[2] == coords[13]) {
            if (flag) {
                move.mode = 0;
                move.count++;
            } else {
                move.range[0] = 0;
                move.mode = 1;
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
                blockY = 0;
            }
            break;

        case 1:
            if (canvas.overlayFrames != null) {
                drawTabs(g, true);
                canvas.drawSpriteVec(g, canvas.overlayFrames,
                        GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 7, -1);
                int i = slotBounds[4];
                i -= slotBounds[2];
                // The fill length is the bar width scaled by value / max. For example, width 60,
                // value 30 and max 120 give 15 px. getValue(19) must be nonzero. Each of the three
                // lines is offset one more pixel left and down, forming a slanted strip.
                int i2 = (i * player.getValue(0)) / player.getValue(19);
                g.setColor(7474957);
                g.drawLine(slotBounds[2], slotBounds[3], slotBounds[2]
                        + i2, slotBounds[3]);
                g.setColor(14160144);
                g.drawLine(slotBounds[2] - 1, slotBounds[3] + 1,
                        (slotBounds[2] - 1) + i2, slotBounds[3] + 1);
                g.setColor(7474957);
                g.drawLine(slotBounds[2] - 2, slotBounds[3] + 2,
                        (slotBounds[2] - 2) + i2, slotBounds[3] + 2);
                canvas.drawBar(g, new short[] { slotBounds[54],
                                slotBounds[55],
                                slotBounds[56],
                                slotBounds[57] }, player.getValue(0), 1, 0);
                i = slotBounds[8];
                i -= slotBounds[6];
                i2 = (i * player.getValue(1)) / player.getValue(20);
                g.setColor(863378);
                
                g.drawLine(slotBounds[6], slotBounds[7], slotBounds[6]
                        + i2, slotBounds[7]);
                g.setColor(8694760);
                g.drawLine(slotBounds[6] - 1, slotBounds[7] + 1,
                        (slotBounds[6] - 1) + i2, slotBounds[7] + 1);
                g.setColor(863378);
                g.drawLine(slotBounds[6] - 2, slotBounds[7] + 2,
                        (slotBounds[6] - 2) + i2, slotBounds[7] + 2);
                canvas.drawBar(g, new short[] { slotBounds[58],
                                slotBounds[59],
                                slotBounds[60],
                                slotBounds[61] }, player.getValue(1), 1, 0);
                i = slotBounds[12];
                i -= slotBounds[10];
                // This bar uses a fixed maximum of 100, so getValue(17) is scaled as a percentage.
                i2 = (i * player.getValue(17)) / 100;
                g.setColor(12727296);
                g.drawLine(slotBounds[10], slotBounds[11], slotBounds[10]
                        + i2, slotBounds[11]);
                g.setColor(13988099);
                g.drawLine(slotBounds[10] - 1, slotBounds[11] + 1,
                        (slotBounds[10] - 1) + i2, slotBounds[11] + 1);
                g.setColor(12727296);
                g.drawLine(slotBounds[10] - 2, slotBounds[11] + 2,
                        (slotBounds[10] - 2) + i2, slotBounds[11] + 2);
                canvas.drawBar(g, new short[] { slotBounds[62],
                                slotBounds[63],
                                slotBounds[64], 
                                slotBounds[65] }, player.getValue(17), 1, 0);
                canvas.drawBar(g, new short[] { slotBounds[50],
                        slotBounds[51], slotBounds[52],
                        slotBounds[53] }, player.getValue(11), 1, 0);
                canvas.drawBar(g, new short[] { slotBounds[14],
                        slotBounds[15], slotBounds[16],
                        slotBounds[17] }, player.getValue(9), 1, 0);
                int ai[] = { 7, 6, 5, 8 };
                for (int j = 0; j < 4; j++) {
                    if (cursor == j)
                        canvas.drawSpriteVec(g, canvas.overlayFrames, slotBounds[9 + (j << 2) << 1],
                                slotBounds[(9 + (j << 2) << 1) + 1], 13, 11);
                    else
                        canvas.drawSpriteVec(g, canvas.overlayFrames, slotBounds[9 + (j << 2) << 1],
                                slotBounds[(9 + (j << 2) << 1) + 1], 13, 10);
                    canvas.drawBar(g, new short[] {
                            slotBounds[11 + (j << 2) << 1],
                            slotBounds[(11 + (j << 2) << 1) + 1],
                            slotBounds[12 + (j << 2) << 1],
                            slotBounds[(12 + (j << 2) << 1) + 1]
                            },
                            player.getValue(ai[j]), 1, 0);
                }

                if (blockY != 0 && detailLines != null) {
                    drawClipped(g, layout[32], layout[33], layout[34]
                            - layout[32], layout[35] - layout[33]);
                }
            }
            break;
        case 2:
            if (canvas.overlayFrames != null) {
                drawTabs(g, false);
                canvas.drawSpriteVec(g, canvas.overlayFrames,
                        GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 9, -1);
                // Each grid slot shows a fixed recipe row, so slot 1 shows recipes[5].
                int ai1[] = { 0, 5, 1, 4, 3, 2 };
                for (int j1 = 0; j1 < 6; j1++) {
                    g.setColor(14259783);
                    g.fillRect(gridBounds[j1 << 1], gridBounds[(j1 << 1) + 1], 20, 20);
                    if (GameData.recipes[ai1[j1]][0] != 0) {
                        // Row value 2 is one-based, so 1 is subtracted to get the sprite frame.
                        canvas.drawSpriteVec(g, canvas.overlayFrames, gridBounds[j1 << 1] + 10,
                                gridBounds[(j1 << 1) + 1] + 10, 16, player.getRowValue(
                                        GameData.recipes[ai1[j1]][0], 2, null) - 1);
                    }
                    if (cursor == j1 && atEnd) {
                        drawCorners(g, gridBounds[j1 << 1], gridBounds[(j1 << 1) + 1], 20, 20, true);
                    }
                }

                // The last argument is 20 for a positive bonus, 10 for a negative one, and 0 for
                // none.
                canvas.drawBar(g, new short[] { gridBounds[12],
                        gridBounds[13], gridBounds[14],
                        gridBounds[15] }, player.getValue(2) + bonuses[0], 1, bonuses != null
                        && bonuses[0] != 0 ? bonuses[0] <= 0 ? 10 : 20 : 0);
                canvas.drawBar(g, new short[] { gridBounds[16],
                        gridBounds[17], gridBounds[18],
                        gridBounds[19] }, player.getValue(3) + bonuses[1], 1, bonuses != null
                        && bonuses[1] != 0 ? bonuses[1] <= 0 ? 10 : 20 : 0);
                canvas.drawBar(g, new short[] { gridBounds[20],
                        gridBounds[21], gridBounds[22],
                        gridBounds[23] }, player.getValue(13) + bonuses[2], 1, bonuses != null
                        && bonuses[2] != 0 ? bonuses[2] <= 0 ? 10 : 20 : 0);
                canvas.drawBar(g, new short[] { gridBounds[24],
                        gridBounds[25], gridBounds[26],
                        gridBounds[27] }, player.getValue(12) + bonuses[3], 1, bonuses != null
                        && bonuses[3] != 0 ? bonuses[3] <= 0 ? 10 : 20 : 0);

                for (int i1 = 0; i1 < itemCount; i1++)

                {
                    for (int j2 = 0; j2 < 5; j2++) {
                        // The item grid is 5 columns wide with a 22 px pitch (20 px cell plus a 2
                        // px gap). streak scrolls by whole rows: with streak 2, row 0 and column 3
                        // give item 13.
                        int l2 = i1 * 5 + j2 + streak * 5;
                        g.setColor(14259783);
                        g.fillRect(gridBounds[28] + j2 * 22, gridBounds[29] + i1 * 22, 20, 20);
                        // Cells past itemTotal are drawn empty, and a count is drawn only when the
                        // item's row value 1 is above 8.
                        if (l2 < GameData.itemTotal) {
                            if (GameData.itemRows[l2][0] > 0) {
                                canvas.drawSpriteVec(g, canvas.overlayFrames, gridBounds[28] + j2
                                        * 22 + 10, gridBounds[29] + i1 * 22 + 10, 16, player.getRowValue(
                                        GameData.itemRows[l2][0], 2, null) - 1);
                                if (player.getRowValue(GameData.itemRows[l2][0], 1,
                                        null) > 8) {
                                    new StringBuffer().append("").append(GameData.itemRows[l2][1]).toString();
                                    canvas.drawBar(g, new short[] {
                                            (short) (gridBounds[28] + j2
                                                    * 22 + 10),
                                            (short) (gridBounds[29] + i1
                                                    * 22 + 10),
                                            (short) (gridBounds[28] + j2
                                                    * 22 + 20),
                                            (short) (gridBounds[29] + i1
                                                    * 22 + 20)
                                            },
                                            GameData.itemRows[l2][1], 4, 0);
                                }
                            }
                        }
                    }

                }

                // The cursor is a flat item index. Column is cursor % 5 and visible row is cursor
                // / 5 - streak.
                if (!atEnd)
                    drawCorners(g, gridBounds[28] + cursor % 5 * 22,
                            gridBounds[29] + (cursor / 5 - streak) * 22, 20, 20,
                            blockY != 0);
                canvas.drawBox(g, gridBounds[28] + 110, gridBounds[29], 64, 154, 22, 1);
                canvas.drawBar(g, new short[] { layout[38],
                        layout[39], layout[40], layout[41] }, player
                        .getValue(10), 1, 0);
                // Positions are laid out on a 176x208 panel centred on the screen. For example, a
                // 240 px wide screen gives cx = 32 + 15 = 47.
                int cx = (GameCanvas.screenWidth - 176) / 2 + 15;
                int cy = atEnd ? (GameCanvas.screenHeight - 208) / 2 + 138 : (GameCanvas.screenHeight - 208) / 2 + 18;
                holdCount = 140;
                if (cursorMoved) {
                    // After a cursor move the detail text stays up for frameDelay seconds (3 gives
                    // 3000 ms). After that cursorMoved clears and the timer restarts.
                    int duration = frameDelay * 1000;
                    if (System.currentTimeMillis() - lastInputTime < duration) {
                        if (detailLines != null && blockY != 0) {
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
            if (active3)
                paintBag(g);
            else
                paintShop(g);
            break;

        case 5:
            paintDetail(g);
            break;

        case 6:
            if (canvas.overlayFrames != null) {
                drawTabs(g, true);
                short[] tempBounds = { bounds2[90], bounds2[91],
                        bounds2[92], bounds2[93] };
                canvas.drawSpriteVecClipped(g, canvas.overlayFrames,
                        (GameCanvas.screenWidth >> 1) + offsetX, (GameCanvas.screenHeight >> 1) + offsetY, 32, 0, tempBounds);
                canvas.drawSpriteVec(g, canvas.overlayFrames,
                                GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 31, -1);
                // The marker is drawn only for state values below 45. That keeps the pair index at
                // most 88, below the clip box stored at bounds2[90] to [93].
                if (getStateValue(2, 0, false) < 45) {
                    canvas.drawSpriteVecClipped(g, canvas.overlayFrames, bounds2[getStateValue
                                    (2, 0, false) << 1] + offsetX, bounds2[(getStateValue(2, 0, false) << 1) + 1] + offsetY, 16, 29, tempBounds);
                }
                // One arrow pair runs through the vertical centre of the clip box and one through
                // its horizontal centre.
                if (blockY != 0) {
                    drawArrows(
                            g,
                            bounds2[90] + (bounds2[92] - bounds2[90]) / 2,
                            bounds2[91],
                            bounds2[90] + (bounds2[92] - bounds2[90]) / 2,
                            bounds2[93], true);
                    drawArrows(
                            g,
                            bounds2[90],
                            bounds2[91] + (bounds2[93] - bounds2[91]) / 2,
                            bounds2[92],
                            bounds2[91] + (bounds2[93] - bounds2[91]) / 2,
                            false);
                }
            }
            break;

        case 7:
            if (!active4)
                paintSystemMenu(g);
            else {
                int i3 = (GameCanvas.screenWidth - 176) / 2;
                int k1 = (GameCanvas.screenHeight - 208) / 2;
                canvas.setFrameStep(canvas.overlayFrames, 0, 4);
                canvas.setFrameStep(canvas.overlayFrames, 1, 4);
                canvas.setFrameValue(canvas.overlayFrames, 1, 6);
                canvas.setFrameValue(canvas.overlayFrames, 14, 0);
                canvas.setFrameStep(canvas.overlayFrames, 14, 0);
                canvas.drawFrameBorder(g, 0, i3, k1, 176, 208, 16050124, 0, 0, 0);
                canvas.drawLabel(g, GameCanvas.screenWidth >> 1, k1 + 3
                                + canvas.lineHeight / 2, "\u58f0\u97f3", 17, 1, colors[colorIndexA],
                        colors[bgStyleIndex]);
                g.setColor(cursor == 0 ? 0xff0000 : 0x2f7bf7);
                // Each volume step shows as 20%, so volume 5 reads 100%.
                g.drawString(GameCanvas.volume * 20 + "%", GameCanvas.screenWidth >> 1, k1
                        + 3 + canvas.lineHeight + canvas.lineHeight, 33);
                if (cursor == 0)
                    drawHighlight(g, i3 + 20, k1 + canvas.lineHeight
                            + canvas.lineHeight / 2, (i3 + 176) - 20, k1 + 3
                            + canvas.lineHeight + canvas.lineHeight / 2);
                canvas.drawLabel(g, GameCanvas.screenWidth >> 1, (k1 + 3 + canvas.lineHeight / 2)
                                + (canvas.lineHeight << 1), "\u81ea\u52a8\u52a0\u8840", 17, 1, colors[colorIndexA],
                        colors[bgStyleIndex]);
                g.setColor(cursor == 1 ? 0xff0000 : 0x2f7bf7);
                g.drawString("" + AutoSettings.percents[0] + "%",
                        GameCanvas.screenWidth >> 1, (k1 + 3 + canvas.lineHeight)
                                + (canvas.lineHeight << 1), 17);
                if (cursor == 1)
                    drawHighlight(g, i3 + 20, ((k1 + canvas.lineHeight)
                            + (canvas.lineHeight << 1) + canvas.lineHeight / 2) - 3,
                            (i3 + 176) - 20, (k1 + 3 + canvas.lineHeight)
                            + (canvas.lineHeight << 1) + canvas.lineHeight / 2 - 3);
                canvas.drawLabel(g, GameCanvas.screenWidth >> 1,
                        (k1 + 3 + canvas.lineHeight / 2) + (canvas.lineHeight << 2), "\u81ea\u52a8\u52a0\u84dd", 17, 1,
                        colors[colorIndexA], colors[bgStyleIndex]);
                g.setColor(cursor == 2 ? 0xff0000 : 0x2f7bf7);
                g.drawString("" + AutoSettings.percents[1] + "%",
                        GameCanvas.screenWidth >> 1, (k1 + 3 + canvas.lineHeight)
                                + (canvas.lineHeight << 2), 17);
                if (cursor == 2)
                    drawHighlight(g, i3 + 20, ((k1 + canvas.lineHeight)
                            + (canvas.lineHeight << 2) + canvas.lineHeight / 2) - 3,
                            (i3 + 176) - 20, (k1 + canvas.lineHeight)
                            + (canvas.lineHeight << 2) + canvas.lineHeight / 2 - 3);
            }
            break;
        }
        // Menus and the busy list are drawn after the page and the player last, so they appear on
        // top of it.
        if (selecting || confirming2)
            drawMenu(g, -1, -1, messages, 0);
        if (busy4)
            drawList(g, detailLines, (GameCanvas.screenWidth - 120) / 2, (GameCanvas.screenHeight - 70) / 2, 120,
                    70, frameColor, true);
        player.draw(g);
        if (getStateValue(2, 2, false) < 45)
            player.drawHelp(g);
    }

    /**
     * Element 1 of frames is a short[] whose length is the frame count. Advances the frame once
     * every step calls and loops back to 0. Returns true only when flag is set and the last frame
     * has just been drawn.
     */
    public final boolean drawAnimation(Graphics g, Vector frames, int centerX, int centerY, int step,
            boolean flag) {
        if (frames != null) {
            int frameCount = ((short[]) frames.elementAt(1)).length;
            // step must be nonzero because it is used as a modulus.
            if (animFrame3 % step == 0)
                animFrame4 = animFrame4 + 1 < frameCount ? animFrame4 + 1 : 0;
            canvas.drawSpriteVec(g, frames, centerX, centerY, animFrame4, -1);
            // The call counter wraps after 300 so it stays small.
            if (++animFrame3 > 300)
                animFrame3 = 0;
            if (flag && animFrame4 == frameCount - 1)
                return true;
        }

        return false;
    }

}
