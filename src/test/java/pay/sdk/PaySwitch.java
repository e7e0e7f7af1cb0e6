package pay.sdk;

/** Test-only: lets a test make the billing stand-in answer paid. */
public final class PaySwitch {
    private PaySwitch() {
    }

    public static void setPaid(boolean paid) {
        Payment.paid = paid;
    }
}
