/*
 * Checks that a new game ends in free play, state 6, on map 1, with the player in the entity list
 * at column 5, row 5.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameReachesFreePlayOnMapOne() {
        GameHarness.newGame();
        MapView view = GameHarness.view();
        assertEquals(6, GameHarness.state());
        assertEquals(1, view.getStateValue(2, 0, false));
        assertTrue(view.entities.contains(view.player));
        assertEquals(5, view.player.attrs[0]);
        assertEquals(5, view.player.attrs[1]);
    }
}
