/*
 * Stand-in for the SMS billing SDK pay.sdk.Payment, which no package registry serves.
 * It sends no message and charges nothing: every request answers "not paid".
 */
package pay.sdk;

import javax.microedition.lcdui.Display;

public class Payment {
    /** Set only by test code (src/test/java/pay/sdk); the game never changes it. */
    static boolean paid = false;

    private final Object midlet;
    private boolean ready;

    private Payment(Object midlet) {
        this.midlet = midlet;
    }

    public static Payment create(Object midlet, String channel, String product) {
        return new Payment(midlet);
    }

    public void init() {
        ready = midlet != null;
    }

    /** Returns true when the charge did not go through (the player has not paid). */
    public boolean request(Display display, String text, int fee, boolean repeat) {
        return !(ready && paid);
    }
}
