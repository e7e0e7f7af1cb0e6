package game;

import static game.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Map 7's shopkeeper, the first NPC listed, animated by action 13 mode 1; the
 * teleport scroll's bonus map, whose keeper ends every script with action 4 kind 7.
 */
public class StoreHallAndBonusTest {
    @Test
    public void firstListedNpcAnimatesAndBonusKeeperEndsScripts() {
        newGame();
        MapView v = view();
        ScriptEventsTest.toMap(UP, 7);
        Entity keeper = (Entity) MapView.sprites.elementAt(0);
        DialogTest.walk(UP, 1, 6);
        ScriptEventsTest.talk(UP);
        assertEquals(1, keeper.vars[5]);
        // Back to map 1, then the scroll (item 11) from the bag: a map of 45-49.
        DialogTest.walk(DOWN, 1, 13);
        ScriptEventsTest.toMap(DOWN, 1);
        int row = 0;
        while (GameData.itemTable[row][0] != 11) {
            row++;
        }
        GameHarness.openMenu();
        PauseMenuPagesTest.toTab(1);
        for (int i = 0; i < 3 + row / 5 + row % 5; i++) {
            press(i < 3 + row / 5 ? DOWN : RIGHT);
        }
        GameHarness.keys(FIRE, DOWN, FIRE);
        reachState(6, 10000);
        assertTrue(v.getStateValue(2, 0, false) >= 45);
        sleep(300);
        // The keeper stands a tile up: its line, then action 4 kind 7 ends the script.
        press(UP);
        assertTrue(canvas().bonusMode);
        DialogTest.talk();
        assertEquals("秘境修炼到此为止。", DialogTest.line());
        press(FIRE);
        sleep(300);
        assertEquals(6, state());
        assertEquals(0, v.eventQueue.size());
        assertFalse(canvas().bonusMode);
        // The way back: the event tile two columns left of the arrival tile.
        ScriptEventsTest.toMap(LEFT, 1);
        assertEquals(5, v.player.attrs[0]);
    }
}
