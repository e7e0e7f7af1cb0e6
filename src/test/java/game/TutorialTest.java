package game;

import static game.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The key tutorial and the idle hook: the teacher waits for UP, presses RIGHT itself, turns the hook on. */
public class TutorialTest {
    static void untilKeyWait() {
        for (int i = 0; i < 50 && !(view().eventQueue.size() > 0 && ((Effect) view().eventQueue.lastElement()).state == 11); i++) {
            press(FIRE);
        }
    }

    static void untilLine(String start) {
        for (int i = 0; i < 100 && !ScriptEventsTest.shows(start); i++) {
            press(FIRE);
        }
        assertTrue(ScriptEventsTest.shows(start));
    }

    @Test
    public void keyPromptPressedKeyIdleHookAndSkip() {
        newGame();
        MapView v = view();
        DialogTest.walk(DOWN, 1, 9);
        DialogTest.walk(RIGHT, 0, 8);
        press(DOWN);
        DialogTest.talk();
        untilKeyWait();
        assertEquals(1 << 13, MapView.pendingAction);
        press(LEFT);
        assertEquals(8, v.player.attrs[0]);
        press(UP);
        untilLine("很好！");
        assertEquals(8, v.player.attrs[1]);
        untilLine("站着别动");
        assertEquals(9, v.player.attrs[0]);
        untilLine("……你在原地");
        reachState(6, 5000);
        assertFalse(((Boolean) viewField("autoSaveFlag")).booleanValue());
        // Again: -7 at the key prompt skips it, the player stays put.
        DialogTest.walk(LEFT, 0, 8);
        DialogTest.walk(DOWN, 1, 9);
        press(DOWN);
        DialogTest.talk();
        untilKeyWait();
        press(RIGHT_SOFT);
        untilLine("很好！");
        assertEquals(0, MapView.pendingAction);
        assertEquals(9, v.player.attrs[1]);
    }
}
