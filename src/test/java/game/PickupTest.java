package game;

import static game.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Picking up: the medicine (item 9) lying at (7,4): refused while the bag is full, then picked up. */
public class PickupTest {
    @Test
    public void bagFullThenPickedUp() {
        newGame();
        MapView v = view();
        Entity item = (Entity) v.activeEntities.elementAt(0);
        assertEquals(9, item.attrs[5]);
        for (int r = GameData.itemTable.length - 1; r >= 0; r--) {
            while (GameData.itemTable[r][0] == 9) {
                GameData.removeItem(r);
            }
        }
        while (!GameData.isBagFull()) {
            v.player.addItem(1, 0);
        }
        DialogTest.walk(RIGHT, 0, 7);
        DialogTest.walk(UP, 1, 4);
        assertTrue(Overlay.toasts.contains("背包已满"));
        assertTrue(v.activeEntities.contains(item));
        // A row freed, off the tile and back on.
        GameData.removeItem(GameData.itemTable.length - 1);
        DialogTest.walk(DOWN, 1, 5);
        DialogTest.walk(UP, 1, 4);
        assertTrue(Overlay.toasts.contains("获得回春丹"));
        assertEquals(1, GameData.countItem(9));
        assertFalse(v.activeEntities.contains(item));
    }
}
