package game;

/** Counts the ticks of free play. */
public final class Ticker {
    static int ticks;

    static void tick() {
        ticks++;
    }
}
