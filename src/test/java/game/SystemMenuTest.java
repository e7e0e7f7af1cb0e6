package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause menu tab 6: resume, settings, save, help, quit to the title. */
public class SystemMenuTest {
    static final int U = GameHarness.UP, D = GameHarness.DOWN, R = GameHarness.RIGHT, F = GameHarness.FIRE;

    @Test
    public void resumeSettingsSaveHelpAndQuit() throws Exception {
        GameHarness.newGame();
        // A script's yes/no question answered yes leaves selection 1; the system page is no quit.
        GameHarness.canvas().selection = 1;
        GameHarness.openMenu();
        PauseMenuPagesTest.toTab(6);
        assertEquals(7, GameHarness.view().menuPage);
        GameHarness.keys(F);
        assertEquals(6, GameHarness.state());
        GameHarness.openMenu();
        PauseMenuPagesTest.toTab(6);
        // Settings: volume one step up, auto-heal level 20 % up.
        int volume = GameCanvas.volume;
        int heal = AutoSettings.levels[0];
        GameHarness.keys(D, F, R, D, R, GameHarness.RIGHT_SOFT, F);
        assertEquals(volume + 1, GameCanvas.volume);
        assertEquals(heal + 20, AutoSettings.levels[0]);
        // Save: the message is line 4 of texts[4].
        GameHarness.keys(D, D, F);
        assertEquals("保存成功！", ((String[]) GameHarness.field("messageLines"))[0]);
        assertTrue(GameHarness.view().hasSaveStore(0));
        // Help: texts[3] in the overlay; fire closes it.
        GameHarness.keys(F, D, F);
        assertTrue(GameHarness.canvas().helpOpen);
        assertTrue(GameHarness.canvas().helpLines[0].startsWith("方向键"));
        // Quit: the question, yes, then saveState (the settings) and back to the title.
        GameHarness.keys(F, D, F);
        assertEquals("是否保存设置并退出游戏？", ((String[]) GameHarness.field("promptLines"))[0]);
        GameHarness.keys(F);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return ((Boolean) GameHarness.field("onTitle")).booleanValue();
            }
        }, 5000);
        assertEquals(-1, GameHarness.canvas().progress);
        // The next start reads the settings back from the quit save.
        GameCanvas.volume = volume;
        AutoSettings.levels[0] = heal;
        GameHarness.canvas().loadSettings();
        assertEquals(volume + 1, GameCanvas.volume);
        assertEquals(heal + 20, AutoSettings.levels[0]);
    }
}
