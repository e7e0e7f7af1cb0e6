/*
 * Checks the shipped data as loaded: where a new game places map 1's actors and items, how many
 * frames a map has, and reading and writing quest values. The tests run in name order, so the z_
 * test, which leaves a refusal message open, comes last.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shipped data as the loaders read it (the last test leaves the game inert). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoadDataTest {
    /**
     * Returns the first sprite of the group still in play, skipping any whose attrs[11] is
     * negative, or null when none match.
     */
    private static Entity actor(MapView v, int group) {
        for (int i = 0; i < v.sprites.size(); i++) {
            Entity e = (Entity) v.sprites.elementAt(i);
            if (e.attrs[7] == group && e.attrs[11] >= 0) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void a_newGamePlacesMapOneActorsFromTheData() {
        GameHarness.newGame();
        MapView v = GameHarness.view();
        Entity elder = actor(v, 2);
        assertEquals(8, elder.attrs[0]);
        assertEquals(6, elder.attrs[1]);
        assertSame(GameCanvas.tiles[1], elder.sprite);
        assertTrue(actor(v, 12) instanceof Monster);
        assertEquals(null, actor(v, 13).sprite);
        Item medicine = (Item) v.activeEntities.elementAt(0);
        assertEquals(9, medicine.attrs[5]);
        assertEquals(7, medicine.attrs[0]);
        assertEquals(4, medicine.attrs[1]);
    }

    @Test
    public void b_loaderRules() {
        GameCanvas c = GameHarness.start();
        // Map 1 has 16 frames, and an unknown map number gives 0 rather than failing.
        assertEquals(16, c.countMapFrames(1, null));
        assertTrue(c.countMapFrames(0, null) > 0);
        assertEquals(0, c.countMapFrames(99, null));
        Vector quests = new Vector();
        c.loadSprites(24, quests, true);
        String[] out = new String[1];
        // With the write flag false the call reads: field 0 of quest 1 comes back as text in out,
        // and field 2, once written as 42, reads back both as the returned int and as the string
        // "42".
        GameCanvas.accessFrameValue(quests, 1, 0, 0, out, false);
        assertEquals("初到村庄", out[0]);
        GameCanvas.accessFrameValue(quests, 1, 2, 42, null, true);
        assertEquals(42, GameCanvas.accessFrameValue(quests, 1, 2, 0, out, false));
        assertEquals("42", out[0]);
    }

    @Test
    public void z_missingMapIsRefusedWithTextNine() throws Exception {
        // This reuses the view the earlier tests left; both the canvas loader and the view's
        // private loader return false for map 99, after which the message box holds the refusal
        // naming the map.
        MapView v = GameHarness.view();
        assertFalse(GameHarness.canvas().loadMap(99, v, true));
        Method load = MapView.class.getDeclaredMethod("loadMap", int.class, int.class, int.class, int.class);
        load.setAccessible(true);
        assertEquals(Boolean.FALSE, load.invoke(v, 99, 0, 0, 0));
        assertEquals("地图99无法载入", ((String[]) GameHarness.field("messageLines"))[0]);
    }
}
