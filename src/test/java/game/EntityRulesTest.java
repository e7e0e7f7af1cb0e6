package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;

/** Rules the actors rest on, on map 1 of a new game. */
public class EntityRulesTest {
    static final byte[][] DIRS = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};

    static int steps(Entity mover, Vector blockers, int col, int row) {
        return new PathFinder(mover, blockers, (byte) 3, (byte) 8, (byte) col, (byte) row, DIRS, MapView.mapCells).path.length;
    }

    @Test
    public void pathsDepthStateByteAndSavedState() throws Exception {
        GameHarness.newGame();
        MapView v = GameHarness.view();
        Entity guard = ScriptEventsTest.npc(3);
        // Down 4 tiles; 6 round (3,10) when taken; none into the closed storeroom.
        Vector blockers = new Vector();
        assertEquals(4, steps(guard, blockers, 3, 12));
        blockers.addElement(new short[] {3, 10});
        assertEquals(6, steps(guard, blockers, 3, 12));
        assertEquals(0, steps(guard, blockers, 23, 5));
        // Depth: row ascending, then column descending; the entity list keeps that order.
        assertTrue(ScriptEventsTest.npc(10).getDepth(0) < ScriptEventsTest.npc(5).getDepth(0));
        for (int i = 1; i < v.entities.size(); i++) {
            assertTrue(((Entity) v.entities.elementAt(i - 1)).getDepth(0) <= ((Entity) v.entities.elementAt(i)).getDepth(0));
        }
        // writeState / readState carry attrs, vars and the sprite.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        guard.writeState(new DataOutputStream(bytes));
        Entity copy = new Entity(v, 0, 0);
        copy.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertArrayEquals(guard.attrs, copy.attrs);
        assertArrayEquals(guard.vars, copy.vars);
        assertSame(guard.sprite, copy.sprite);
        // Run by an event without an owner, an NPC state command (8) for NPC 0 sets the event's
        // own group; a pose command (13, mode 1) that finds no actor and a removal of the owner
        // (13, mode 3) do nothing.
        int[] commands = MapView.scripts[7];
        MapView.scripts[7] = new int[] {8 << 20 | 3, 13 << 20 | 63 << 14 | 1 << 12, 13 << 20 | 3 << 12};
        v.runTask(new Effect(7, 0, 0, null));
        MapView.scripts[7] = commands;
        assertEquals(3, v.getTileByte(-1, 7, 0, false));
        // A map with no actors (none at all: no map 4) has no state bytes and reads as outside.
        assertEquals(8, v.getTileByte(4, 1, 0, false));
        // A state byte of 8 or more takes the actor out of play; below 8 it stays.
        Entity teacher = ScriptEventsTest.npc(7);
        v.getTileByte(-1, 7, 7, true);
        teacher.refreshState();
        assertTrue(teacher.hasFlag(4));
        v.getTileByte(-1, 7, 8, true);
        teacher.refreshState();
        assertEquals(-1, teacher.attrs[11]);
        assertFalse(v.entities.contains(teacher));
        assertFalse(teacher.hasFlag(4));
    }
}
