package game;

/** Marks a class that paints a full screen. */
public interface Screen {
}
