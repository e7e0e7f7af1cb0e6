package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The layer paintMap draws over the HUD: the toasts of MessageBar and Notifier.
 */
public class Overlay {

    /** 0 makes paintMap rebuild the whole map every paint. */
    static int mode = 0;

    static Vector toasts = new Vector();
    static int toastPaints = 0;

    // Paints a toast stays up for.
    private static final int TOAST_PAINTS = 30;

    /**
     * Paints the first queued toast near the bottom of the screen; it goes after TOAST_PAINTS
     * paints, so a toast raised while the HUD is hidden waits until it can be seen.
     */
    static void draw(Graphics g) {
        if (toasts.size() == 0) return;
        String text = (String) toasts.elementAt(0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setFont(GameCanvas.font);
        int w = GameCanvas.font.stringWidth(text) + 16;
        int h = GameCanvas.font.getHeight() + 8;
        int x = (GameCanvas.screenWidth - w) / 2;
        int y = GameCanvas.screenHeight * 2 / 3;
        g.setColor(0x000000);
        g.fillRect(x, y, w, h);
        g.setColor(0xF4E8CC);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0xFFFF00);
        g.drawString(text, GameCanvas.screenWidth / 2, y + 4, Graphics.HCENTER | Graphics.TOP);
        if (++toastPaints >= TOAST_PAINTS) {
            toastPaints = 0;
            toasts.removeElementAt(0);
        }
    }
}
