package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Saving: save from the system menu, change things, quit to the title, continue. */
public class SaveLoadTest {
    static void systemMenu(int line) {
        GameHarness.openMenu();
        for (int i = 0; i < 6; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.FIRE);
        for (int i = 0; i < line; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void continueRestoresMapPositionBagGoldAndQuest() {
        GameHarness.newGame();
        GameData p = GameHarness.view().player;
        while (p.attrs[0] < 8) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.reachState(6, 20000); // the elder opens quest 1 and gives gold and items
        systemMenu(2);
        assertTrue(GameHarness.view().hasSaveStore(0));
        GameHarness.press(GameHarness.FIRE);
        int x = p.vars[0], y = p.vars[1], gold = p.stats[10], quest = GameData.textIndex;
        short[] bag = (short[]) GameData.itemTable[18].clone();
        // After the save: buy in the field shop and walk away.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.keys(new int[] {GameHarness.RIGHT, GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE,
                GameHarness.RIGHT_SOFT});
        GameHarness.hold(GameHarness.UP, 8);
        assertTrue(quest == 1 && p.stats[10] != gold && p.vars[1] != y && GameData.itemTable[18][0] != bag[0]);
        systemMenu(4);
        GameHarness.press(GameHarness.FIRE); // yes: quit to the title
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return Boolean.TRUE.equals(GameHarness.field("onTitle"));
            }
        }, 5000);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE); // continue
        GameHarness.reachState(6, 20000);
        p = GameHarness.view().player;
        assertEquals(1, GameHarness.view().getStateValue(2, 0, false));
        assertEquals(x, p.vars[0]);
        assertEquals(y, p.vars[1]);
        assertEquals(gold, p.stats[10]);
        assertEquals(quest, GameData.textIndex);
        assertArrayEquals(bag, GameData.itemTable[18]);
    }
}
