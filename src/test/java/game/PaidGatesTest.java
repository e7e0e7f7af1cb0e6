/*
 * Plays a fresh game to map 7's store and to map 1's weapon seller and door, choosing every paid
 * offer, and checks that with payment not set no flag, gold, level or item changes. Moves hold
 * keys and wait on the player's tile, the walking flag and the game state; PaidPurchaseTest reuses
 * the store helpers.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With the billing stand-in unpaid, every paid gate stays shut. */
public class PaidGatesTest {
    /** Holds a key until the player stands on (col,row), then lets the step finish. */
    static void walk(int key, final int col, final int row) {
        GameHarness.canvas().keyPressed(key);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.view().player.attrs[0] == col && GameHarness.view().player.attrs[1] == row;
            }
        }, 8000);
        // The key is released only once the player is on the tile, then the wait for
        // GameData.walking to clear lets the next move start from rest.
        GameHarness.canvas().keyReleased(key);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return !GameData.walking;
            }
        }, 2000);
        GameHarness.sleep(Engine.frameTime() * 2);
    }

    /** A new game from the title, whichever test ran before. */
    static void fresh() {
        // If an earlier test left a game running, this returns to the title first, because newGame
        // begins by pressing fire on the title.
        if (GameHarness.start().view != null) {
            GameHarness.canvas().toTitle();
        }
        GameHarness.newGame();
    }

    static void talk(int face) {
        // The first press turns the player that way; fire then talks to whoever stands there.
        GameHarness.press(face);
        GameHarness.press(GameHarness.FIRE);
    }

    static int treasures() {
        return GameData.countItem(65) + GameData.countItem(66) + GameData.countItem(67) + GameData.countItem(68);
    }

    static int map() {
        return GameHarness.view().getStateValue(2, 0, false);
    }

    /** Moves the cursor of the store menu (11) or treasure list (100) down to the entry and confirms it. */
    static void choose(int entry) {
        // State 11 keeps its cursor in enemyHp[0] and the treasure list keeps it in enemyMaxHp[0];
        // down is pressed until the cursor equals entry.
        int[] cursor = GameHarness.state() == 11 ? GameHarness.view().enemyHp : GameHarness.view().enemyMaxHp;
        while (cursor[0] != entry) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    /** In map 7's store menu, chooses entries 2..lastEntry, then treasures 1..lastTreasure. */
    static void buy(int lastEntry, int lastTreasure) {
        // From the start tile (5,5), walking up to (5,2) and one more up enters map 7, checked
        // once free play resumes.
        walk(GameHarness.UP, 5, 2);
        GameHarness.press(GameHarness.UP);
        GameHarness.reachState(6, 5000);
        assertEquals(7, map());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(11, GameHarness.state());
        for (int i = 2; i <= lastEntry; i++) {
            choose(i);
        }
        // Entry 1 opens the treasure list, state 100.
        choose(1);
        assertEquals(100, GameHarness.state());
        for (int i = 1; i <= lastTreasure; i++) {
            choose(i);
        }
    }

    @Test
    public void storeProductsAndTreasuresGrantNothing() {
        fresh();
        int gold = GameData.getGold();
        int level = GameHarness.view().player.stats[11];
        int treasures = treasures();
        // Chooses every menu entry after the first and all four treasures; the gold, level,
        // treasure count and flags taken before must be unchanged afterwards.
        buy(GameHarness.canvas().menuLabels.length - 1, 4);
        assertEquals(100, GameHarness.state());
        assertEquals(5, GameHarness.view().itemNames.length);
        assertEquals(0, GameCanvas.popupFlags | GameCanvas.purchaseFlags);
        assertEquals(gold, GameData.getGold());
        assertEquals(level, GameHarness.view().player.stats[11]);
        assertEquals(treasures, treasures());
    }

    @Test
    public void mapThreeDoorPushesThePlayerBackWhileTaskThreeIsCurrent() {
        fresh();
        walk(GameHarness.RIGHT, 11, 5);
        talk(GameHarness.RIGHT);
        GameHarness.reachState(6, 5000);
        // After the talk at (11,5), task 3 must be current before the door is tried.
        assertEquals(3, GameHarness.viewField("currentTask"));
        walk(GameHarness.UP, 11, 4);
        walk(GameHarness.RIGHT, 12, 4);
        walk(GameHarness.UP, 12, 2);
        // The door at (12,2) sends the player back: still map 1, and vars[1] ends 32 above its
        // value before the press.
        int y = GameHarness.view().player.vars[1];
        GameHarness.press(GameHarness.UP);
        GameHarness.reachState(6, 5000);
        assertEquals(1, map());
        assertEquals(y + 32, GameHarness.view().player.vars[1]);
    }

    @Test
    public void weaponPacksShowTheNoticeAndGrantNothing() {
        fresh();
        int weapons = GameData.countItem(22) + GameData.countItem(23) + GameData.countItem(24);
        walk(GameHarness.DOWN, 5, 12);
        walk(GameHarness.RIGHT, 19, 12);
        // Three times, the seller's offer reaches state 101 with purchaseState 1, and fire returns
        // to free play.
        for (int k = 0; k < 3; k++) {
            talk(GameHarness.RIGHT);
            GameHarness.reachState(101, 5000);
            assertEquals(1, MapView.purchaseState);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.reachState(6, 5000);
        }
        // None of the three offers set a purchase flag or added any of weapons 22 to 24.
        assertEquals(0, GameCanvas.purchaseFlags);
        assertEquals(weapons, GameData.countItem(22) + GameData.countItem(23) + GameData.countItem(24));
    }
}
