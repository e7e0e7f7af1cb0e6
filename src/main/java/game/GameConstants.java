package game;

/** Shared game counters that are saved with the game. */
public interface GameConstants {
    /** Kept in the save record, one int each. */
    int[] gameStats = new int[4];
    /** Seconds left on the two timed effects (equipTable rows 7 and 8). */
    int[] timers = new int[2];
}
