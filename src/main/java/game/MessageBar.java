package game;

/**
 * Short toasts ("获得…", "背包已满"); Overlay.draw paints them over the HUD.
 */
public class MessageBar {

    /**
     * Drops every toast (on a map change).
     */
    static void clear() {
        Overlay.toasts.removeAllElements();
        Overlay.toastPaints = 0;
    }

    /**
     * Queues a toast; toasts show one after the other.
     */
    static void show(String text) {
        Overlay.toasts.addElement(text);
    }
}
