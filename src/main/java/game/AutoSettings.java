package game;

/** Auto-use thresholds set in the settings panel. */
public interface AutoSettings {
    /** HP and MP percentages (0 to 80, step 20) below which a quick-use item is taken. */
    int[] levels = {0, 0};
}
