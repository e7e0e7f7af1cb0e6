package game;

import static game.GameHarness.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The * quick key in free play: one press uses one item, however long the key is held. */
public class QuickKeyTest {
    @Test
    public void onePressUsesOneItem() {
        newGame();
        GameData p = view().player;
        p.addItem(9, 0);
        p.addItem(9, 0);
        for (int r = 0; r < GameData.itemTable.length; r++) {
            if (GameData.itemTable[r][0] == 9) {
                GameData.hotkeys[4] = r;
            }
        }
        int n = GameData.countItem(9);
        hold(42, 10);
        assertEquals(n - 1, GameData.countItem(9));
        press(42);
        assertEquals(n - 2, GameData.countItem(9));
    }
}
