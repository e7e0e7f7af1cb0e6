package game;

import org.microemu.app.Headless;

/** Starts the MIDlet in headless MicroEmulator and drives it through its keys. */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    private GameHarness() {
    }

    /** Starts the emulator once per test JVM and waits for the title. */
    static GameCanvas start() {
        if (GameCanvas.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Thread t = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "game.Main"});
                }
            });
            t.setDaemon(true);
            t.start();
            waitFor(new Condition() {
                public boolean holds() {
                    return GameCanvas.instance != null;
                }
            }, 20000);
        }
        return GameCanvas.instance;
    }

    static GameCanvas canvas() {
        return GameCanvas.instance;
    }

    static MapView view() {
        return GameCanvas.instance.view;
    }

    static int state() {
        return view().getStateValue(0, 0, false);
    }

    /** One press and release, with time for the tick to take it. */
    static void press(int key) {
        canvas().keyPressed(key);
        sleep(Engine.frameTime() * 2);
        canvas().keyReleased(key);
        sleep(Engine.frameTime() * 2);
    }

    static void keys(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    /** Opens the pause menu from free play and waits for its tab bar. */
    static void openMenu() {
        press(LEFT_SOFT);
        waitFor(new Condition() {
            public boolean holds() {
                return ((Integer) viewField("stage")).intValue() == 0;
            }
        }, 5000);
    }

    /** Holds a key down for a number of ticks. */
    static void hold(int key, int ticks) {
        canvas().keyPressed(key);
        sleep(Engine.frameTime() * ticks);
        canvas().keyReleased(key);
        sleep(Engine.frameTime() * 2);
    }

    static void waitFor(Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    /** Waits for a state, pressing fire through any dialog on the way. */
    static void reachState(final int wanted, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (view() == null || state() != wanted || screenOpen()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + (view() == null ? -1 : state()) + " instead of " + wanted);
            }
            if (view() != null && screenOpen()) {
                press(FIRE);
            } else {
                sleep(50);
            }
        }
    }

    /** From the title: new game, through the intro, to free play. */
    static void newGame() {
        start();
        sleep(300);
        press(FIRE);
        reachState(6, 20000);
    }

    /** True while a dialog, prompt or message box of the canvas is open. */
    static boolean screenOpen() {
        return field("dialogLines") != null || field("promptLines") != null || field("messageLines") != null;
    }

    static Object field(String name) {
        return field(GameCanvas.class, canvas(), name);
    }

    /** A field of the view (MapView), private ones too. */
    static Object viewField(String name) {
        return field(MapView.class, view(), name);
    }

    private static Object field(Class c, Object o, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
