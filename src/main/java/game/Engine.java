package game;

/** Holds the tick rate the game loop runs at. */
public final class Engine {
    static int frameRate = 18;

    static void setup(int rate) {
        frameRate = rate;
    }

    /** Milliseconds between two ticks. */
    static int frameTime() {
        return 1000 / frameRate;
    }
}
