package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause menu tab 3: treasure slots and their talent bonus, the forge's feeding and synthesis, the discard. */
public class TreasureTest {
    static final int U = GameHarness.UP, D = GameHarness.DOWN, R = GameHarness.RIGHT, F = GameHarness.FIRE;

    @Test
    public void feedSynthesizePlaceAndDiscard() {
        GameHarness.newGame();
        MapView v = GameHarness.view();
        GameHarness.openMenu();
        PauseMenuPagesTest.toTab(3);
        // Forge, upgrade mode: feed the first treasure (玄光镜, 65) with gold until it levels up.
        int gold = v.player.stats[10];
        GameHarness.keys(R, D, D, F, F);
        GameHarness.hold(F, 40);
        assertEquals(1, GameData.itemTable[GameData.slotIds[1]][2]);
        assertEquals(gold - GameData.upgradeCost(1), v.player.stats[10]);
        // Synthesis: 65 into side box 1, 66 into side box 2; with the main box empty, fire on a
        // chosen treasure opens the place menu again, not the synthesis menu.
        GameHarness.keys(F, U, D, R, D, F, D, F, R, F, D, D, F, F);
        assertEquals("放入主位", ((String[]) GameHarness.viewField("messages"))[0]);
        // 67 into the main box, then synthesize: the side boxes' treasures are used up.
        GameHarness.keys(GameHarness.RIGHT_SOFT, R, F, F, F, F);
        assertEquals(0, GameData.countItem(65) + GameData.countItem(66));
        String result = MapView.detailLines[0];
        assertTrue(result, result.startsWith("获得天赋神通") || result.equals("合成失败"));
        // Back to the field and in again: place 67 into slot 1, discard 68.
        GameHarness.keys(F, GameHarness.RIGHT_SOFT, GameHarness.RIGHT_SOFT);
        GameHarness.openMenu();
        PauseMenuPagesTest.toTab(3);
        // 67, given talent 4, adds 100 to stat 3 in slot 1; 68 placed into slot 2 adds nothing
        // more. 68 goes back to the bag (卸下) to be discarded.
        for (int i = 0; i < GameData.itemTable.length; i++) {
            if (GameData.itemTable[i][0] == 67) GameData.itemTable[i][4] = 4;
        }
        int defence = v.player.stats[3];
        GameHarness.keys(D, D, F, F, F);
        assertEquals(67, GameData.equipTable[9][0]);
        assertEquals(defence + 100, v.player.stats[3]);
        GameHarness.keys(R, F, F, D, F);
        assertEquals(68, GameData.equipTable[10][0]);
        assertEquals(defence + 100, v.player.stats[3]);
        GameHarness.keys(U, R, F, F, D, F, D, F);
        assertEquals(0, GameData.countItem(68));
        // The detail line names the discarded treasure, not another bag row.
        assertTrue(MapView.detailLines[0].indexOf("镇岳印") >= 0);
        // 放回背包 takes 67 out of slot 1 and its 100 back.
        GameHarness.keys(U, F, D, F);
        assertEquals(0, GameData.equipTable[9][0]);
        assertEquals(defence, v.player.stats[3]);
    }
}
