package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Shopping: the elder's shop (both tabs): buy for the price, sell for a fifth, the two refusals. */
public class ShopTest {
    static String detail() {
        String[] d = (String[]) GameHarness.viewField("detailLines");
        return d == null ? "" : d[0];
    }

    @Test
    public void buySellAndRefusals() {
        GameHarness.newGame();
        GameData p = GameHarness.view().player;
        while (p.attrs[0] < 8) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.DOWN); // faces the elder at (8,6)
        GameHarness.press(GameHarness.FIRE);
        GameHarness.reachState(6, 20000); // first talk: quest and rewards
        GameHarness.press(GameHarness.FIRE);
        GameHarness.reachState(7, 20000); // second talk: "yes" opens list 5
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.RIGHT); // grid cell 0: item 1, price 120
        int gold = p.stats[10];
        int hats = GameData.countItem(1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(gold - 120, p.stats[10]);
        assertEquals(hats + 1, GameData.countItem(1));
        GameHarness.press(GameHarness.FIRE);
        // Sell bag row 0 (item 1) from the bag tab.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameData.itemTable[0][0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(gold - 120 + 24, p.stats[10]);
        assertEquals(0, GameData.itemTable[0][0]);
        GameHarness.press(GameHarness.FIRE);
        // Back to the buy grid: too little gold, then a full bag.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.RIGHT);
        p.stats[10] = 100;
        GameHarness.press(GameHarness.FIRE);
        assertTrue(detail(), detail().indexOf("金钱不足!") >= 0);
        GameHarness.press(GameHarness.FIRE);
        p.stats[10] = 1000;
        while (p.addItem(2, 0)) {
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue(detail(), detail().indexOf("背包已满!") >= 0);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1000, p.stats[10]);
    }
}
