/*
 * Exercises the core's customer-facing device work against the server: item and tender lines shown
 * during a POS sale, yes/no questions, data capture, aborts and customer cancels, item update
 * modes and the line length setting. A sale is simulated by putting a sale notification into the
 * test host's session and calling posTransactionInProgress with a transaction number. Calling it
 * again with the same number sends changes to that sale, and passing false ends it. The checks
 * read what the server shows and how often it received each action.
 */
package valrorel.eft.cayan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.interfaces.PinpadInput;
import valrorel.eft.opi.messages.OPISaleStateNotificationSession;

class DeviceJobsTest extends CoreTestBase
{
    /**
     * Raised for each new sale; a repeat call with the unchanged number updates the sale already
     * shown.
     */
    private static long transaction = 100;

    @BeforeAll
    static void setUp() throws Exception
    {
        // With on-demand status checks switched on, the first test expects a sale to raise the
        // server's Status count.
        start("ced.statuschecks.ondemand", "true");
        enterMerchantDetails();
    }

    /** A POS sale state of items (id, description, value, original value) and tenders (id, amount). */
    private static void saleState(String[][] items, String... tenders)
    {
        OPISaleStateNotificationSession sale = new OPISaleStateNotificationSession("1");
        BigDecimal total = BigDecimal.ZERO;
        for (String[] item : items)
        {
            BigDecimal value = new BigDecimal(item[2]);
            // Quantity is always one and the price equals the value; item[3] goes in as the last
            // argument, which the update-mode tests set apart from the value.
            sale.getProducts().add(new EPSProduct(item[0], item[1], BigDecimal.ONE, value, value, new BigDecimal(item[3])));
            total = total.add(value);
        }
        for (int i = 0; i < tenders.length; i += 2)
        {
            sale.getTenders().add(new EPSTender(tenders[i], new BigDecimal(tenders[i + 1])));
        }
        sale.setRunningTotal(total);
        sale.setRunningTotalTax(new BigDecimal("0.00"));
        // The host returns this from getSession, so this is what the core gets when it asks for
        // the session.
        host.session = sale;
    }

    private static void endSale() throws InterruptedException
    {
        core.posTransactionInProgress(false);
        // Waits until the server shows nothing, so the next sale starts from an empty display.
        await(() -> standIn.shown().isEmpty());
    }

    private static DeviceResponse capture(int input, String label)
    {
        // Action 44 with one pinpad input of the given type, e.g. 4 for the phone capture below.
        DeviceRequest request = new DeviceRequest(44, label);
        request.setPinpadInputList(new PinpadInput[] { new PinpadInput(input) });
        return core.deviceAccess(request);
    }

    @Test
    void itemsOfASaleShownWithTotalsThenOrderEnded() throws Exception
    {
        int statusChecks = standIn.count("Status");
        saleState(new String[][] { { "A1", "Apples", "3.00", "3.00" }, { "B2", "Bread", "1.50", "1.50" } });

        core.posTransactionInProgress(++transaction);

        // 3.00 plus 1.50 must appear as Total 4.50.
        await(() -> standIn.shown().contains("Bread") && standIn.shown().contains("Total 4.50"));
        assertTrue(standIn.shown().contains("Apples"));
        // The on-demand status check shows up as more Status calls than before the sale.
        assertTrue(standIn.count("Status") > statusChecks);
        int ended = standIn.count("EndOrder");
        endSale();
        // Ending the sale sends exactly one EndOrder.
        assertEquals(ended + 1, standIn.count("EndOrder"));
    }

    @Test
    void customerQuestionAnsweredYesAndNo()
    {
        DeviceResponse yes = core.deviceAccess(new DeviceRequest(42, "Join our club?"));
        // The server answers Declined only while this property is set; clearing it restores the
        // default answer for later tests.
        System.setProperty("standin.agreement", "Declined");
        DeviceResponse no = core.deviceAccess(new DeviceRequest(42, "Join our club?"));
        System.clearProperty("standin.agreement");

        assertTrue(yes.isSuccessful());
        assertEquals("Y", yes.getOperatorInput());
        assertTrue(no.isSuccessful());
        assertEquals("N", no.getOperatorInput());
    }

    @Test
    void dataCaptureOfPhoneDateAndSignatureAndAnUnsupportedType()
    {
        // The phone number comes back as the pinpad input's value, while the date comes back as
        // operator input.
        assertEquals("5551234567", capture(4, "Phone").getPinpadInputList()[0].getValue());
        assertEquals("01/31/1990", capture(14, "Birth date").getOperatorInput());
        DeviceResponse signature = capture(6, "Sign here");
        assertTrue(signature.isSuccessful());
        assertTrue(signature.getPinpadInputList()[0].getValue().contains("-1,-1"));

        // Type 5 is not captured: the response is unsuccessful and marked unsupported.
        DeviceResponse email = capture(5, "E-mail");
        assertFalse(email.isSuccessful());
        assertTrue(email.isUnsupported());
    }

    @Test
    void displaySessionAndSignatureCaptureCancelledByAnAbortOrTheCustomer() throws Exception
    {
        saleState(new String[][] { { "C3", "Cheese", "2.00", "2.00" } });
        core.posTransactionInProgress(++transaction);
        await(() -> standIn.shown().contains("Cheese"));

        // An abort with no request running ends the display session and clears the screen.
        core.abort();
        await(() -> standIn.shown().isEmpty());

        // An abort during a 20-second customer delay on GetSignature gives a cancelled response.
        DeviceResponse cancelled = abortWhileWaiting("standin.customer.delay", "GetSignature", () -> capture(6, "Sign here"));
        assertFalse(cancelled.isSuccessful());
        assertTrue(cancelled.isCancelled());

        // A cancel by the customer, set on the server, also gives a cancelled response.
        System.setProperty("standin.customer.cancel", "true");
        DeviceResponse refused = capture(6, "Sign here");
        System.clearProperty("standin.customer.cancel");
        assertFalse(refused.isSuccessful());
        assertTrue(refused.isCancelled());
    }

    @Test
    void deviceErrorWithoutAResponseMessageGivesItsErrorMessage()
    {
        // With no response message, errMessage falls back to the text of the ErrorMessage element.
        assertEquals("No order in progress", new CayanUpdateTotalResponse(
            "<UpdateTotalResponse><Status>Failed</Status><ErrorMessage>No order in progress</ErrorMessage></UpdateTotalResponse>").errMessage());
    }

    @Test
    void updateMode1ShowsDiscountLinesAndRedrawsARepricedItem() throws Exception
    {
        // newCore replaces the shared core, so this setting stays for any test in the class that
        // runs after this one.
        newCore("ced.item.update.mode", "1");
        saleState(new String[][] { { "D4", "Dates", "2.50", "3.00" } });

        core.posTransactionInProgress(++transaction);

        // A price of 2.50 against an original of 3.00 shows a discount line of -0.50.
        await(() -> standIn.shown().contains("Discount") && standIn.shown().contains("-0.50"));

        saleState(new String[][] { { "D4", "Dates", "2.00", "3.00" } });
        // The same transaction number with a price of 2.00 redraws the item, and the discount
        // becomes -1.00.
        core.posTransactionInProgress(transaction);

        await(() -> standIn.shown().contains("-1.00"));
        endSale();
    }

    @Test
    void updateMode2UpdatesAChangedPrice() throws Exception
    {
        newCore("ced.item.update.mode", "2");
        saleState(new String[][] { { "E5", "Eggs", "1.00", "1.00" } });
        core.posTransactionInProgress(++transaction);
        await(() -> standIn.shown().contains("Eggs"));
        int updates = standIn.count("UpdateItem");

        saleState(new String[][] { { "E5", "Eggs", "1.50", "1.50" } });
        core.posTransactionInProgress(transaction);

        await(() -> standIn.shown().contains("1.50"));
        // A price change from 1.00 to 1.50 costs exactly one UpdateItem.
        assertEquals(updates + 1, standIn.count("UpdateItem"));
        endSale();
    }

    @Test
    void updateMode4ShowsTenderLinesAfterTheItems() throws Exception
    {
        newCore("ced.item.update.mode", "4");
        String[] figs = { "F6", "Figs", "4.50", "4.50" }, honey = { "H8", "Honey", "2.00", "2.00" };
        saleState(new String[][] { figs });
        core.posTransactionInProgress(++transaction);
        await(() -> standIn.shown().contains("Figs"));

        // an item added with the first tender, then one more item after the tender lines
        saleState(new String[][] { figs, honey }, "CASH", "4.50");
        core.posTransactionInProgress(transaction);
        await(() -> standIn.shown().contains("Honey") && standIn.shown().contains("Payment CASH"));
        saleState(new String[][] { figs, honey, { "J9", "Jam", "3.00", "3.00" } }, "CASH", "4.50");
        core.posTransactionInProgress(transaction);

        await(() -> standIn.shown().contains("Jam") && standIn.shown().contains("Payment CASH"));
        String shown = standIn.shown();
        // Figs stays before Honey, and Jam, added after the tender, still comes before the Payment
        // CASH line.
        assertTrue(shown.indexOf("Figs") < shown.indexOf("Honey") && shown.indexOf("Jam") < shown.indexOf("Payment CASH"), shown);
        endSale();
    }

    @Test
    void descriptionCutToTheLineLength() throws Exception
    {
        // With a line length of 10, "Gingerbread cookies" is cut to its first 10 characters,
        // "Gingerbrea".
        newCore("ced.item.linelength", "10");
        saleState(new String[][] { { "G7", "Gingerbread cookies", "1.00", "1.00" } });

        core.posTransactionInProgress(++transaction);

        await(() -> standIn.shown().contains("Gingerbrea"));
        assertFalse(standIn.shown().contains("Gingerbread"));
        endSale();
    }
}
