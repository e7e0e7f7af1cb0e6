package game;

import static game.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Actors' states go into the save (writeState) and come back on continue (readState). */
public class SaveActorsTest {
    @Test
    public void walkedRemovedAndSpawnedActorsComeBack() {
        newGame();
        DialogTest.walk(LEFT, 0, 3);
        DialogTest.walk(DOWN, 1, 7);
        ScriptEventsTest.talk(DOWN);
        DialogTest.walk(RIGHT, 0, 16);
        DialogTest.walk(DOWN, 1, 9);
        ScriptEventsTest.talk(DOWN);
        int count = MapView.sprites.size();
        Entity spawned = (Entity) MapView.sprites.lastElement();
        int col = spawned.attrs[0];
        int row = spawned.attrs[1];
        // System menu: save, quit; the title's "continue".
        GameHarness.openMenu();
        PauseMenuPagesTest.toTab(6);
        GameHarness.keys(DOWN, DOWN, FIRE, FIRE, DOWN, DOWN, FIRE);
        sleep(300);
        GameHarness.keys(FIRE);
        sleep(500);
        GameHarness.keys(DOWN, FIRE);
        reachState(6, 10000);
        assertEquals(count, MapView.sprites.size());
        assertEquals(12, ScriptEventsTest.npc(3).attrs[1]);
        assertEquals(2, ScriptEventsTest.npc(3).attrs[8]);
        assertEquals(-1, ScriptEventsTest.npc(12).attrs[11]);
        assertEquals(-1, ScriptEventsTest.npc(9).attrs[11]);
        Entity beast = (Entity) MapView.sprites.lastElement();
        assertTrue(beast instanceof Monster);
        assertEquals(col, beast.attrs[0]);
        assertEquals(row, beast.attrs[1]);
        assertTrue(view().entities.contains(ScriptEventsTest.npc(15)));
    }
}
