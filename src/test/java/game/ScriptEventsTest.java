package game;

import static game.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Scripted scenes on maps 1 and 2: the pan, rewards, path walk, pose, state bytes, spawn, door, countdowns, map change, end. */
public class ScriptEventsTest {
    /** The map actor of a script group (the first listed, as the scripts find it). */
    static Entity npc(int id) {
        for (int i = 0; i < MapView.sprites.size(); i++) {
            if (((Entity) MapView.sprites.elementAt(i)).attrs[7] == id) {
                return (Entity) MapView.sprites.elementAt(i);
            }
        }
        return null;
    }

    /** Steps with the key until the map changes to map (an event tile). */
    static void toMap(int key, int map) {
        for (int i = 0; i < 40 && view().getStateValue(2, 0, false) != map; i++) {
            press(key);
        }
        reachState(6, 10000);
    }

    static void talk(int facing) {
        press(facing);
        DialogTest.talk();
        reachState(6, 15000);
    }

    static boolean shows(String start) {
        return screenOpen() && field("dialogLines") != null && DialogTest.line().startsWith(start);
    }

    @Test
    public void scriptedEventsFromNewGame() {
        newGame();
        MapView v = view();
        // Elder: "^3^" pans the view left to the guard before that line; rewards follow.
        int gold = GameData.getGold();
        int medicine = GameData.countItem(9);
        DialogTest.walk(RIGHT, 0, 8);
        press(DOWN);
        int x = v.coords[6];
        DialogTest.talk();
        for (int i = 0; i < 50 && !shows("那边的守卫"); i++) {
            press(FIRE);
        }
        assertTrue(v.coords[6] > x);
        reachState(6, 10000);
        assertEquals(gold + 100, GameData.getGold());
        assertEquals(medicine + 2, GameData.countItem(9));
        // Guard: 6 steps round the smith (3,10) to (3,12), pose, attrs[16], wolf out, quest 2.
        Entity guard = npc(3);
        Entity wolf = npc(12);
        assertTrue(wolf instanceof Monster);
        DialogTest.walk(LEFT, 0, 3);
        DialogTest.walk(DOWN, 1, 7);
        talk(DOWN);
        assertEquals(12, guard.attrs[1]);
        assertEquals(6, guard.path.length);
        assertEquals(2, guard.attrs[8]);
        assertEquals(5, guard.attrs[16]);
        assertEquals(-1, wolf.attrs[11]);
        assertFalse(v.entities.contains(wolf));
        assertEquals(2, GameData.textIndex);
        // Spawner: an Entity given id 15 and a Monster appear, the spawner vanishes.
        DialogTest.walk(RIGHT, 0, 16);
        DialogTest.walk(DOWN, 1, 9);
        talk(DOWN);
        assertEquals(-1, npc(9).attrs[11]);
        assertEquals(17, npc(15).attrs[0]);
        assertTrue(MapView.sprites.lastElement() instanceof Monster);
        // Smith: the storeroom door (23,8) turns from wall to floor.
        DialogTest.walk(LEFT, 0, 4);
        DialogTest.walk(DOWN, 1, 10);
        talk(LEFT);
        assertEquals(1, v.mapCells[8][23] & 63);
        // Timekeeper: slot 5 to group 0's trigger 8 (+50), then slot 4 to the global one (+20, to (5,5)).
        DialogTest.walk(UP, 1, 9);
        DialogTest.walk(RIGHT, 0, 15);
        DialogTest.walk(UP, 1, 5);
        gold = GameData.getGold();
        talk(RIGHT);
        reachState(13, 10000);
        reachState(6, 10000);
        assertEquals(gold + 50, GameData.getGold());
        talk(RIGHT);
        for (int i = 0; i < 100 && v.player.attrs[0] != 5; i++) {
            sleep(100);
        }
        reachState(6, 10000);
        assertEquals(gold + 70, GameData.getGold());
        // Event tile (1,5) to map 2 (2,5) and back: on this entry the wolf leaves play again.
        toMap(LEFT, 2);
        assertEquals(2, v.player.attrs[0]);
        toMap(LEFT, 1);
        assertEquals(-1, npc(12).attrs[11]);
        assertEquals(8, npc(3).attrs[1]);
        // Map 2 again: the hermit's "yes" ends the game.
        toMap(LEFT, 2);
        DialogTest.walk(RIGHT, 0, 5);
        press(RIGHT);
        DialogTest.talk();
        for (int i = 0; i < 50 && field("promptLines") == null; i++) {
            press(FIRE);
        }
        sleep(300);
        press(FIRE);
        sleep(500);
        assertTrue(((Boolean) field("onTitle")).booleanValue());
    }
}
