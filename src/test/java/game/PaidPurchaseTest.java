package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import pay.sdk.PaySwitch;

/** Only a paid answer grants: the same store choices, with the stand-in set to paid by this test. */
public class PaidPurchaseTest {
    @Test
    public void paidAnswerGrantsAndHouyiKeepsIt() throws Exception {
        PaidGatesTest.fresh();
        int gold = GameData.getGold();
        int treasures = PaidGatesTest.treasures();
        PaySwitch.setPaid(true);
        try {
            PaidGatesTest.buy(3, 1);
        } finally {
            PaySwitch.setPaid(false);
        }
        // Map 3 (bit 0) and the perfect enhancement (bit 1) are granted, and treasure 6 (row 65).
        assertEquals(3, GameCanvas.popupFlags & 3);
        assertEquals(1, GameCanvas.purchaseFlags >> 6 & 1);
        assertEquals(treasures + 1, PaidGatesTest.treasures());
        assertEquals(true, GameData.getGold() > gold);
        int popup = GameCanvas.popupFlags;
        int bought = GameCanvas.purchaseFlags;
        GameCanvas.popupFlags = 0;
        GameCanvas.purchaseFlags = 0;
        MapView.loadGlobalStats();
        assertEquals(popup, GameCanvas.popupFlags);
        assertEquals(bought, GameCanvas.purchaseFlags);
        RecordStore.deleteRecordStore("houyi");
    }
}
