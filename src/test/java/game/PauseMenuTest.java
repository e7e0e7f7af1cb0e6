package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause menu tabs 0-2: spend a point, equip/unequip with deltas, enhance, use a potion, skills. */
public class PauseMenuTest {
    static String detail() {
        return ((String[]) GameHarness.viewField("detailLines"))[0];
    }

    static final int U = GameHarness.UP, D = GameHarness.DOWN, L = GameHarness.LEFT, R = GameHarness.RIGHT,
            F = GameHarness.FIRE, BACK = GameHarness.RIGHT_SOFT;

    @Test
    public void attributesEquipmentEnhanceAndSkills() {
        GameHarness.newGame();
        final GameData p = GameHarness.view().player;
        GameHarness.openMenu();
        GameHarness.keys(new int[] {F, F}); // tab 0, cursor 0 = stats[7]
        assertEquals(6, p.stats[7]);
        assertEquals(2, p.stats[9]);
        // Tab 1: bag row 0 is item 1 (defence +6); the cursor shows the delta, then equip, unequip.
        GameHarness.keys(new int[] {BACK, R, F, D, D, D, R, L});
        assertEquals(6, ((int[]) GameHarness.viewField("bonuses"))[1]);
        int def = p.getValue(3);
        GameHarness.keys(new int[] {F, D, F});
        assertEquals(1, GameData.equipTable[0][0]);
        assertEquals(def + 6, p.getValue(3));
        GameHarness.keys(new int[] {U, U, L, L, F});
        assertEquals(0, GameData.equipTable[0][0]);
        assertEquals(def, p.getValue(3));
        // Enhance the sword (row 2): priceTable[0] = 2 stones, 200 gold, then the bar and the roll.
        GameHarness.keys(new int[] {D, D, D, R, R, F, D, D, F, F});
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return ((Integer) GameHarness.viewField("enhanceOutcome")).intValue() >= 5;
            }
        }, 5000);
        boolean ok = ((Integer) GameHarness.viewField("enhanceOutcome")).intValue() == 5;
        assertTrue(detail(), detail().startsWith(ok ? "强化成功" : "强化失败"));
        GameHarness.press(F);
        assertEquals(800, p.stats[10]);
        assertEquals(3, GameData.countItem(58));
        assertEquals(ok ? 1 : 0, GameData.itemTable[2][2]);
        // A potion (row 8) restores 80 HP.
        p.stats[0] = 10;
        GameHarness.keys(new int[] {R, R, R, R, R, R, F, D, F});
        assertEquals(90, p.stats[0]);
        assertEquals(0, GameData.countItem(9));
        // Tab 2: skill 1 needs skill 0 first; skill 0 is paid up in parts, then bound to slot 1.
        GameHarness.keys(new int[] {BACK, R, F, D, F});
        assertEquals("请开启上一关联技能", detail());
        GameHarness.keys(new int[] {F, U, F, F});
        for (int i = 0; i < 20 && GameData.skills[0][2] == 0; i++) {
            GameHarness.press(F);
        }
        assertEquals(1, GameData.skills[0][2]);
        assertEquals(800 - GameData.upgradeCost(1), p.stats[10]);
        GameHarness.keys(new int[] {F, F, D, F, D, F});
        assertEquals(0, GameData.hotkeys[1]);
    }
}
