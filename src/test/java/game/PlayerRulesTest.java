package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Rules that walking, the bag, the forge and saving rest on: blocked quarters, full bag, enhancement costs, saveFull/loadFull. */
public class PlayerRulesTest {
    static GameData player() {
        if (GameCanvas.instance == null || GameHarness.view() == null) {
            GameHarness.newGame();
        }
        return GameHarness.view().player;
    }

    @Test
    public void blockedQuartersOfATile() {
        GameData p = player();
        MapView v = GameHarness.view();
        MapView.mapCells[3][5] = MapView.mapCells[3][5] & ~63 | 2; // a wall at (5,3)
        v.values[3] = 1; // walls: top-left quarter only
        assertSame(p, v.findHitTarget(80, 48, 0, 0, p, false)); // box over the top-left quarter
        assertNull(v.findHitTarget(96, 64, 0, 0, p, false)); // box over the bottom-right quarter only
        assertFalse(v.isPassable(5, 3));
        v.values[3] = 4; // bottom-right quarter
        assertSame(p, v.findHitTarget(96, 64, 0, 0, p, false));
        assertNull(v.findHitTarget(80, 48, 0, 0, p, false));
        v.values[3] = 0;
        assertTrue(v.isPassable(5, 3));
        MapView.mapCells[3][5] &= ~63; // terrain id 0 always blocks
        assertSame(p, v.findHitTarget(96, 64, 0, 0, p, false));
        MapView.mapCells[3][5] |= 1;
    }

    @Test
    public void fullBagRefusesAndEnhancementTakesItsCosts() {
        GameData p = player();
        p.stats[10] = 1000;
        GameData.itemTable[2][2] = 4; // level 4 uses priceTable[1]: 5 stones, 500 gold
        p.addCount(58, 5);
        int stones = GameData.countItem(58);
        p.enhance(2, false);
        assertEquals(500, p.stats[10]);
        assertEquals(stones - 5, GameData.countItem(58));
        assertEquals(4, GameData.itemTable[2][2]);
        p.addCount(58, 5);
        p.enhance(2, true);
        assertEquals(5, GameData.itemTable[2][2]);
        while (!GameData.isBagFull()) {
            assertTrue(p.addItem(1, 0));
        }
        assertFalse(p.addItem(3, 0));
        assertFalse(p.addCount(12, 1)); // a stack the bag does not hold yet
        assertFalse(p.addRow((short) 2, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0,
                (short) 0, (short) 0));
        assertTrue(p.addCount(9, 1)); // an existing stack still grows
    }

    @Test
    public void saveFullAndLoadFullAreExactInverses() throws Exception {
        GameData p = player();
        p.equip(0, 0);
        p.setTask(2, 1, 3, 4);
        GameData.skills[0][2] = 3;
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        p.saveFull(new DataOutputStream(a));
        int gold = p.stats[10];
        short[] row = (short[]) GameData.itemTable[1].clone();
        p.stats[10] = 1;
        GameData.itemTable[1][0] = 0;
        GameData.equipTable[0][0] = 0;
        GameData.skills[0][2] = 0;
        p.setTask(5, 0, 0, 0);
        p.loadFull(new DataInputStream(new ByteArrayInputStream(a.toByteArray())));
        assertEquals(gold, p.stats[10]);
        assertArrayEquals(row, GameData.itemTable[1]);
        assertEquals(1, GameData.equipTable[0][0]);
        assertEquals(3, GameData.skills[0][2]);
        assertEquals(2, GameData.textIndex);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        p.saveFull(new DataOutputStream(b));
        assertArrayEquals(a.toByteArray(), b.toByteArray());
    }
}
