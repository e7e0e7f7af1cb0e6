package game;

import static game.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Entering the pause menu's pages: what each shows first; the menu of a filled treasure slot. */
public class PauseMenuEntryTest {
    static final int U = UP, D = DOWN, L = LEFT, R = RIGHT, F = FIRE, BACK = RIGHT_SOFT;

    @Test
    public void pagesStartAfreshAndSlotMenuSaysWhatItDoes() {
        newGame();
        openMenu();
        // The bag scrolled to its last row, left, entered again: the grid starts at its top row.
        keys(R, F, D, D, D, D, D, D, D);
        assertEquals(2, view().scrolledRows);
        keys(BACK, F, D, D, D);
        assertEquals(0, view().scrolledRows);
        assertEquals(0, canvas().rowStep);
        // Leaving the bag on an item, then the attributes page: attribute 0's description.
        keys(R, BACK, L, F);
        assertTrue(MapView.detailLines[0].startsWith("力量"));
        // A treasure in slot 1; its menu's option 1 takes it back into the bag and says so.
        keys(BACK, R, R, R, F, D, D, F, F, F, U, F);
        assertEquals(65, GameData.equipTable[9][0]);
        assertEquals("放回背包", ((String[]) viewField("messages"))[1]);
        keys(D, F);
        assertEquals(0, GameData.equipTable[9][0]);
        assertEquals(1, GameData.countItem(65));
    }
}
