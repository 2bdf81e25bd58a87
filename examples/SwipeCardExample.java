/*
 * Runs a card-swipe flow end to end under Robolectric: it sets what Terminal will report, starts
 * the SDK through DriverManager, prints the serial number and firmware, beeps and lights the green
 * LED, then searches the magnetic reader and prints the decoded track data. The search is
 * asynchronous, so its listener completes a CompletableFuture, and the test thread blocks on that
 * future before it reads the card.
 */
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.LedLightModeEnum;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderManager;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.listener.OnSearchCardListener;
import com.fentavel.stubs.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Plays an app on the terminal: it starts the SDK, shows the terminal's identity, beeps, lights a
 * LED, waits for a card to be swiped and reads it. The terminal stand-in plays the device, so the
 * example sets what the terminal holds and which card is swiped.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeCardExample {

    @Test
    public void run() throws Exception {
        Terminal.sn = "FTV00001N910000042";
        Terminal.firmwareVersion = "FW2.1.0";

        DriverManager driverManager = DriverManager.getInstance();
        Sys sys = driverManager.getBaseSysDevice();
        // sdkInit runs before the other Sys calls; SysTest shows it also sets the link type to
        // SPI.
        sys.sdkInit();
        // One-slot out-array that both reads reuse; each call overwrites value[0]. SysTest expects
        // getSN to return only part of Terminal.sn (N910123456 from FTV00001N910123456).
        String[] value = new String[1];
        sys.getSN(value);
        System.out.println("SN: " + value[0]);
        sys.getFirmwareVer(value);
        System.out.println("Firmware: " + value[0]);
        // DevicesTest shows the one-argument beep sending 3000 together with the given value to
        // sdkSysBeep.
        driverManager.getBeeper().beep(200);
        driverManager.getLedDriver().setLed(LedLightModeEnum.GREEN, true);

        // Tracks one to three; the second follows the track 2 layout, with the card number before
        // '=' and the four YYMM expiry digits after it.
        Terminal.magTracks = new String[] { "", "6222021234567890123=25121011234567890", "" };
        CardReaderManager cards = driverManager.getCardReadManager();
        final CompletableFuture<CardInfoEntity> found = new CompletableFuture<>();
        System.out.println("Swipe a card...");
        cards.searchCard(CardReaderTypeEnum.MAG_CARD, 10000, new OnSearchCardListener() {
            public void onCardInfo(CardInfoEntity info) {
                found.complete(info);
            }

            public void onError(int resultCode) {
                // The future completes exceptionally, so found.get throws ExecutionException and
                // the test fails with this code.
                found.completeExceptionally(new IllegalStateException("search failed: " + resultCode));
            }

            // Empty on purpose: the future stays open, and found.get gives up after 15 seconds
            // with a TimeoutException.
            public void onNoCard(CardReaderTypeEnum cardType, boolean isContinue) {
            }
        });
        System.out.println("Card found in the " + found.get(15, TimeUnit.SECONDS).getCardExistslot() + " reader");
        // The track data is read only after the search has reported a card.
        CardInfoEntity card = cards.getMAGCard().getMagReadData();
        System.out.println("Card number: " + card.getCardNo() + ", expiry (YYMM): " + card.getExpiredDate());
    }
}
