package game;

/** Marks a class that holds a playable scene. */
public interface Scene {
}
