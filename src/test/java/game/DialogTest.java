/*
 * Drives a new game to the elder with key presses and checks his dialog, the portrait and speaker
 * switch between lines, and both answers to his prompt. The canvas's private dialog and prompt
 * fields are read by reflection.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The elder's dialog, line by line with portraits, and his yes/no prompt. */
public class DialogTest {
    /**
     * Holds the key until player attribute attr reaches to (0 is the column, 1 the row), then
     * releases it and gives the step 300 ms to finish.
     */
    static void walk(final int key, final int attr, final int to) {
        GameHarness.canvas().keyPressed(key);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.view().player.attrs[attr] == to;
            }
        }, 5000);
        GameHarness.canvas().keyReleased(key);
        GameHarness.sleep(300);
    }

    static String line() {
        return ((String[]) GameHarness.field("dialogLines"))[0];
    }

    /**
     * Fire starts the talk, then this waits until a dialog, prompt or message box is up.
     */
    static void talk() {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.screenOpen();
            }
        }, 3000);
    }

    @Test
    public void dialogLineByLineAndPromptAnswers() {
        GameHarness.newGame();
        // Down to row 6, then right to column 7, puts the player beside the elder, whom the data
        // places at (8,6).
        walk(GameHarness.DOWN, 1, 6);
        walk(GameHarness.RIGHT, 0, 7);
        talk();
        assertEquals("你醒了，年轻人。", line());
        assertNotNull(GameHarness.field("dialogPortrait"));
        assertFalse(GameHarness.canvas().playerSpeaking);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.sleep(200);
        assertEquals("村长早！", line());
        assertTrue(GameHarness.canvas().playerSpeaking);
        // reachState keeps pressing fire through the remaining lines until free play returns.
        GameHarness.reachState(6, 10000);
        // Second talk: the prompt; "no" (down, fire) runs the trigger-10 branch.
        talk();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.sleep(200);
        assertEquals("去商店看看吗？", ((String[]) GameHarness.field("promptLines"))[0]);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.sleep(300);
        assertEquals("那下次再来吧。", line());
        GameHarness.reachState(6, 10000);
        // Third talk: "yes" opens the shop (state 7).
        talk();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.sleep(200);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.reachState(7, 5000);
    }
}
