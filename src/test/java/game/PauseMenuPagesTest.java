package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause menu tabs 4 (quests) and 5 (world map), opened from free play. */
public class PauseMenuPagesTest {
    static void toTab(int tab) {
        for (int i = 0; i < tab; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    static int i(String name) {
        return ((Integer) GameHarness.viewField(name)).intValue();
    }

    @Test
    public void questPageScrollsAndWorldMapShowsMarkerAndPans() {
        GameHarness.newGame();
        GameData.textIndex = 1; // quest 1, as the chief's script sets it: a body longer than the page
        GameHarness.openMenu();
        // Opening the menu brings map 1's marker (below the view box) 6 px inside the box.
        short[] b = (short[]) GameHarness.viewField("worldMapBounds");
        assertEquals(b[93] - 6, b[3] + i("offsetY"));
        toTab(4);
        assertEquals(5, GameHarness.view().menuPage);
        String[] lines = (String[]) GameHarness.viewField("lines");
        assertTrue(lines.length > 16 && lines[0].startsWith("村长"));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        assertTrue(i("detailScroll") < 0 && GameHarness.canvas().rowStep == -i("detailScroll"));
        // Up scrolls back first; the cursor stays on the text until it is at its top.
        GameHarness.press(GameHarness.UP);
        assertEquals(1, i("cursor"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        toTab(1);
        assertEquals(6, GameHarness.view().menuPage);
        int y = i("offsetY");
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.LEFT);
        // Held keys pan a pixel a tick: up and left move the picture down and right.
        assertTrue(i("offsetY") > y && i("offsetX") > 0);
    }
}
