/*
 * Stand-in for lib.display.DisplayCanvas, an outside display library no registry serves.
 * The game only declares a field of this type and never uses it.
 */
package lib.display;

public class DisplayCanvas {
}
