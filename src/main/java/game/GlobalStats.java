package game;

import pay.sdk.Payment;

/** Asks the billing SDK for a product and grants it only when the charge went through. */
public final class GlobalStats {
    /** Stored in record 1 of "houyi" after the purchase flags. */
    static int statCount = 0;
    static int[] statValues = new int[4];

    private static GlobalStats instance;

    static GlobalStats getInstance() {
        if (instance == null) {
            instance = new GlobalStats();
        }
        return instance;
    }

    void purchase(Object host, int product) {
        Payment payment = Payment.create(Main.instance, "00077", String.valueOf(product));
        payment.init();
        if (!payment.request(Main.display, GameCanvas.payTexts[0], product, false)) {
            GameCanvas.instance.view.applyAction(product);
        }
    }
}
