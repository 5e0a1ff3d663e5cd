/*
 * Drives core.authorise through sales, refunds, voids, captures and gift card loads, with host
 * answering the core's questions and recording what it shows and prints, and standIn counting the
 * requests it answers. Tests run by @Order: the order 1 test runs before any merchant details
 * exist, order 2 enters them, and the order 3 tests rely on them; the test without @Order parses a
 * fixed answer and runs last. host, standIn, number and system properties carry over between
 * tests, so several tests compare with a count taken just before acting, and properties that
 * change the device's behaviour are set back afterwards.
 */
package valrorel.eft.cayan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import valrorel.eft.common.EFTLink;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PaymentJobsTest extends CoreTestBase
{
    /**
     * Each request takes the next value as its reference, so references stay distinct across the
     * whole class.
     */
    private static int number = 0;

    @BeforeAll
    static void setUp() throws Exception
    {
        start("ced.check.screen.interval", "1");
    }

    /**
     * Action numbers as the tests use them: 1 sale, 2 refund, 3 void, 8 capture, 15 gift card
     * load, 17 balance. A null amount, as voids send, gives the request no amount.
     */
    private static EPSRequest request(int action, String amount)
    {
        return new EPSRequest(action, amount == null ? null : new BigDecimal(amount), String.valueOf(++number));
    }

    private static EPSResult sale(String amount)
    {
        // Queues a yes for the question the core asks during the sale;
        // declinedSignatureVoidsTheSale answers N and sees the sale voided.
        host.answer("Y");
        EPSResult result = core.authorise(request(1, amount));
        assertTrue(result.isSuccessful());
        return result;
    }

    private static EPSRequest original(EPSRequest request, String reference)
    {
        // The tests pass an earlier sale's token here, which CayanStandIn looks up among the
        // transactions it approved.
        EPSOriginalTransaction original = new EPSOriginalTransaction();
        original.setAcquirerTransactionReference(reference);
        request.setOriginalTransaction(original);
        return request;
    }

    @Test
    @Order(1)
    void paymentRefusedWithoutMerchantDetails()
    {
        // Merchant details are entered only at order 2, so the core refuses here before any
        // CreateTransaction is sent.
        assertFalse(core.authorise(request(1, "5.00")).isSuccessful());
        assertTrue(host.displayed.contains("TXT_MERCHANT_DETAILS_MISSING"));
        assertEquals(0, standIn.count("CreateTransaction"));
    }

    @Test
    @Order(2)
    void maintenanceStoresMerchantDetailsWithTheKeyEncrypted() throws Exception
    {
        enterMerchantDetails();

        CayanMerchantInfo merchant = CayanMerchantInfo.getMerchantInfo();
        assertEquals("Corner Shop", merchant.getDecryptedName());
        assertEquals("KEY-123", merchant.getDecryptedKey());
        assertEquals("SITE9", merchant.getSiteId());
        assertEquals("T01", merchant.getTid());
        // Reads the raw file: the DBA is kept as plain text while the key text must not appear.
        String stored = Files.readString(Path.of(EFTLink.INSTANCE_ROOT(), CayanCore.DYNAMIC_PROPERTIES));
        assertTrue(stored.contains("merchant.dba=Corner Shop DBA"));
        assertFalse(stored.contains("KEY-123"));
    }

    @Test
    @Order(3)
    void cardPresentSale()
    {
        // Cleared so the amount check below sees only this sale's receipt lines.
        host.printed.clear();
        EPSResult result = sale("12.34");

        assertEquals(new BigDecimal("12.34"), result.getTender());
        assertNotNull(result.getCard().getToken());
        // CayanStandIn answers SWIPE when the card delay runs out; the keyed test expects 1 where
        // this expects 2.
        assertEquals(2, result.getCard().getEntryMode());
        assertEquals(3, host.asked.get(host.asked.size() - 1).getAction());
        assertTrue(host.printed.stream().anyMatch(l -> l.contains("12.34")), host.printed.toString());
    }

    @Test
    @Order(3)
    void declinedSignatureVoidsTheSale()
    {
        host.answer("N");
        // Counted first, as other order 3 tests also void and the count runs on for the whole
        // class.
        int voids = standIn.count("Void");

        EPSResult result = core.authorise(request(1, "20.00"));

        assertFalse(result.isSuccessful());
        assertEquals(voids + 1, standIn.count("Void"));
        assertTrue(host.printed.contains("VOID"));
    }

    private static EPSRequest keyed(String amount)
    {
        EPSRequest keyed = request(1, amount);
        keyed.setCustomerNotPresent(true);
        return keyed;
    }

    @Test
    @Order(3)
    void customerNotPresentSaleIsKeyedOnTheDeviceOrCancelledOffThePaymentScreen() throws Exception
    {
        // CayanStandIn waits this long for a card before answering SWIPE; the core's keyed entry
        // has to arrive within it, and is only taken while the waiting screen is the default 2.
        System.setProperty("standin.card.delay", "4000");
        EPSResult result = core.authorise(keyed("7.77"));

        assertTrue(result.isSuccessful());
        assertEquals(1, result.getCard().getEntryMode());
        assertEquals(1, standIn.count("InitiateKeyedEntry"));

        // the device does not reach the payment screen: the staged payment is cancelled on it (the host's
        // own thread, as the device's answer to the cancelled payment wakes the thread that called the core)
        System.setProperty("standin.card.delay", "20000");
        // With a 20 second card delay no swipe ends the wait, and screen 1 makes
        // InitiateKeyedEntry fail, so only a Cancel can end the payment.
        System.setProperty("standin.payment.screen", "1");
        int cancels = standIn.count("Cancel");
        CompletableFuture<EPSResult> offScreen = new CompletableFuture<>();
        new Thread(() -> offScreen.complete(core.authorise(keyed("8.88")))).start();
        assertFalse(offScreen.get().isSuccessful());
        System.clearProperty("standin.payment.screen");
        // Polls until the Cancel is counted rather than checking once.
        await(() -> standIn.count("Cancel") > cancels);
        // Later payments then get their card after 100 ms.
        System.setProperty("standin.card.delay", "100");
    }

    @Test
    @Order(3)
    void abortWhileThePaymentWaitsForTheCard() throws Exception
    {
        EPSResult result = abortWhileWaiting("standin.card.delay", "TransportKey", () -> core.authorise(request(1, "20.00")));

        assertFalse(result.isSuccessful());
        // CayanStandIn gives this message when a Cancel ends the wait for the card.
        assertEquals("Cancelled by the POS", result.getOperatorMessage());
    }

    @Test
    @Order(3)
    void customerCancelOnTheDevicePrintsTheUserCancelledReceipt()
    {
        System.setProperty("standin.customer.cancel", "true");
        host.printed.clear();

        EPSResult result = core.authorise(request(1, "20.00"));

        // Cleared before the asserts so that a failure here does not leave later payments
        // cancelled by the customer.
        System.clearProperty("standin.customer.cancel");
        assertFalse(result.isSuccessful());
        assertEquals("TXT_CANCELLED_PED", result.getOperatorMessage());
        assertTrue(host.printed.contains("TRANSACTION CANCELLED"), host.printed.toString());
    }

    @Test
    @Order(3)
    void refundByTokenAndOnTheDevice()
    {
        String token = sale("30.00").getCard().getToken();
        // Refund of 10.00 against a 30.00 sale, found by token; CayanStandIn refuses refunds above
        // the original amount.
        EPSRequest byToken = request(2, "10.00");
        byToken.setCard(new EPSCard());
        byToken.getCard().setToken(token);

        EPSResult refund = core.authorise(byToken);
        assertTrue(refund.isSuccessful());
        // An approved refund gets its own new token, not the sale's.
        assertNotEquals(token, refund.getAcquirerTransactionReference());
        // An absolute count, so this must stay the only test that refunds by token.
        assertEquals(1, standIn.count("Refund"));

        host.printed.clear();
        EPSResult onDevice = core.authorise(request(2, "4.00"));
        assertTrue(onDevice.isSuccessful());
        assertEquals(new BigDecimal("4.00"), onDevice.getTender());
        assertTrue(host.printed.contains("REFUND"));
    }

    @Test
    @Order(3)
    void voidOfASaleAndOfAnUnknownReference()
    {
        String token = sale("9.99").getCard().getToken();

        assertTrue(core.authorise(original(request(3, null), token)).isSuccessful());
        // A reference never issued: no approved transaction matches, so the answer is Invalid
        // token.
        EPSResult unknown = core.authorise(original(request(3, null), "123"));
        assertFalse(unknown.isSuccessful());
        assertEquals("Invalid token", unknown.getOperatorMessage());
    }

    @Test
    @Order(3)
    void captureOfAnAuthorisation()
    {
        String token = sale("50.00").getCard().getToken();

        EPSResult capture = core.authorise(original(request(8, "45.00"), token));

        assertTrue(capture.isSuccessful());
        assertNotNull(capture.getAuthorisationCode());
        // The same token again fails, as the first capture marks the sale captured.
        assertFalse(core.authorise(original(request(8, "45.00"), token)).isSuccessful());
    }

    @Test
    @Order(3)
    void giftCardLoadThenBalance()
    {
        // Both loads go to the same gift card number, so CayanStandIn adds them: 25.00 + 5.00
        // gives 30.00, and the balance inquiry adds zero. This holds only while no other test
        // loads that card.
        assertTrue(core.authorise(request(15, "25.00")).isSuccessful());
        assertTrue(core.authorise(request(15, "5.00")).isSuccessful());

        EPSResult balance = core.authorise(request(17, "0"));

        assertTrue(balance.isSuccessful());
        assertEquals(new BigDecimal("30.00"), balance.getBalance());
    }

    @Test
    void giftCardTimeWithAnAfternoonMarkerIsTwelveHourTime()
    {
        // A fixed device answer with a 12-hour time, parsed with no request sent: 3:15:42 PM must
        // come back as hour 15.
        String answer = "<TransactionResult><Status>APPROVED</Status><AmountApproved>25.00</AmountApproved>"
            + "<AuthorizationCode>1</AuthorizationCode><Token>1</Token><ErrorMessage/><Cardholder/><AccountNumber/>"
            + "<PaymentType>GIFT</PaymentType><EntryMode>SWIPE</EntryMode><TransactionType>ADDVALUE</TransactionType>"
            + "<TransactionDate>12/11/2026 3:15:42 PM</TransactionDate></TransactionResult>";

        Calendar time = Calendar.getInstance();
        time.setTime(new CayanPaymentResponse(answer).getEPSResult(request(15, "25.00")).getAcquirerTimestamp());

        assertEquals(15, time.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    @Order(3)
    void automaticReportAfterAPayment()
    {
        int reports = standIn.count("DetailsByTransportKey");
        // Switched off right after one sale, so later payments add no reports.
        core.properties.setProperty("auto.report", "true");
        sale("1.00");
        core.properties.setProperty("auto.report", "false");

        assertEquals(reports + 1, standIn.count("DetailsByTransportKey"));
    }
}
