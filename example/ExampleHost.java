/*
 * Runs a console host for CayanCore: run initialises the core, logs on, then turns each input line
 * into one core call and prints the result or device response. A daemon thread owns standard input
 * and feeds a blocking queue. The request loop and the core's questions to deviceAccess both take
 * from that queue, so an answer typed while a request runs is read as the next queued line. The
 * volatile requestRunning flag, shared by both threads, decides whether a typed abort is queued or
 * passed to core.abort at once. The item and tender commands build a sale whose notification
 * becomes the session that getSession returns, until the next command replaces it.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import valrorel.eft.cayan.CayanCore;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.interfaces.PinpadInput;
import valrorel.eft.opi.messages.OPISaleStateNotificationSession;
import valrorel.eft.opi.messages.OPISession;

/**
 * The example host: does EFTLink's part. Creates CayanCore, calls init, logs on, then reads one POS
 * request a line from standard input and prints each result. The operator's answers to the core's
 * questions are read as the next input line; an abort typed while a request runs goes to the core at once.
 */
public class ExampleHost implements EPSHost
{
    private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    private final CayanCore core = new CayanCore();
    // the input lines for the request loop and the operator's answers; END when standard input ends
    private static final String END = new String();
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * Written by the request loop and read by the input thread, hence volatile; it is true from
     * just before a command runs until that command returns or throws.
     */
    private volatile boolean requestRunning = false;
    /**
     * Passed to the core on logon and used for every new session; only the logon command changes
     * it.
     */
    private String pos = "1";
    /**
     * Returned by getSession; request replaces it with a fresh session for every command, and
     * saleState swaps in a sale notification.
     */
    private OPISession session = new OPISession(pos);
    /**
     * Incremented before use by next, so the first number is 1; payment requests and new POS sales
     * draw from this same counter.
     */
    private long transactionNumber = 0;

    // the POS sale in progress: its item lines (id, quantity, price, description) and tenders (id, amount)
    private long saleNumber = 0;
    /**
     * Entries keep the typed words; saleState parses them again each time it rebuilds the
     * notification.
     */
    private final List<String[]> saleItems = new ArrayList<>();
    private final List<String[]> saleTenders = new ArrayList<>();

    public static void main(String[] args)
    {
        new ExampleHost().run();
        // Ends the JVM whatever threads are still alive, once run has shut the core down.
        System.exit(0);
    }

    private void run()
    {
        // The host passed is this object, so the core's display, question and session calls come
        // back to the methods below; no arguments and empty properties are given.
        core.init(this, new String[0], new EPSProperties());
        core.logon(pos);
        System.out.println("Ready: sale, keyed, refund, void, capture, giftload, giftbalance, maintenance,"
            + " item, tender, endsale, question, input, abort, logoff, logon, quit");
        // Input is read on its own thread so that an abort can reach the core while this thread is
        // blocked inside a core call; as a daemon, it does not keep the JVM up while readLine
        // blocks.
        Thread reader = new Thread(this::read, "input");
        reader.setDaemon(true);
        reader.start();
        String line;
        // prompt returns null once standard input has ended, which ends the loop the same way as
        // quit.
        while ((line = prompt("> ")) != null)
        {
            // Splitting the trimmed line on runs of whitespace gives the command in w[0] and its
            // arguments after it; a blank line yields a single empty word.
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty())
            {
                continue;
            }
            if ("quit".equals(w[0]))
            {
                break;
            }
            // Each of these ends only the current command, which run reports with its message and
            // the line before reading on: a missing argument (ArrayIndexOutOfBoundsException), a
            // bad number (NumberFormatException) or an unknown input type (NullPointerException
            // from unboxing).
            try
            {
                requestRunning = true;
                request(w);
            }
            catch (RuntimeException e)
            {
                System.out.println("? " + e.getMessage() + " (" + line.trim() + ")");
            }
            finally
            {
                requestRunning = false;
            }
        }
        // Reached on quit or at the end of input.
        core.shutdown();
    }

    private void request(String[] w)
    {
        // Every command starts with a plain session, so a sale notification set by an earlier item
        // or tender command is not what getSession returns to later requests.
        session = new OPISession(pos);
        switch (w[0])
        {
            case "sale":
                // Each payment request takes a new transaction number from next; the first
                // argument is the amount, e.g. "sale 12.50".
                print(core.authorise(new EPSRequest(1, new BigDecimal(w[1]), next())));
                break;
            case "keyed":
                EPSRequest keyed = new EPSRequest(1, new BigDecimal(w[1]), next());
                keyed.setCustomerNotPresent(true);
                print(core.authorise(keyed));
                break;
            case "refund":
                EPSRequest refund = new EPSRequest(2, new BigDecimal(w[1]), next());
                // An optional third word is sent as the card token, e.g. "refund 5.00 abc".
                if (w.length > 2)
                {
                    refund.setCard(new EPSCard());
                    refund.getCard().setToken(w[2]);
                }
                print(core.authorise(refund));
                break;
            case "void":
                // void takes only the acquirer reference of the transaction to undo and sends no
                // amount; capture takes the amount first, then the reference.
                print(core.authorise(original(new EPSRequest(3, null, next()), w[1])));
                break;
            case "capture":
                print(core.authorise(original(new EPSRequest(8, new BigDecimal(w[1]), next()), w[2])));
                break;
            case "giftload":
                print(core.authorise(new EPSRequest(15, new BigDecimal(w[1]), next())));
                break;
            case "giftbalance":
                print(core.authorise(new EPSRequest(17, BigDecimal.ZERO, next())));
                break;
            case "maintenance":
                core.maintenance();
                break;
            case "item":
                // Words 1 to 3 are the id, quantity and price, and the rest, joined with single
                // spaces, is the description, e.g. "item A1 2 1.50 Red apples".
                saleItems.add(new String[] { w[1], w[2], w[3], line(w, 4) });
                saleState();
                break;
            case "tender":
                saleTenders.add(new String[] { w[1], w[2] });
                saleState();
                break;
            case "endsale":
                // Clearing the lists and zeroing saleNumber makes the next item or tender start a
                // sale with a new number.
                saleItems.clear();
                saleTenders.clear();
                saleNumber = 0;
                core.posTransactionInProgress(false);
                break;
            case "question":
                DeviceRequest question = new DeviceRequest(42, line(w, 1));
                print(core.deviceAccess(question));
                break;
            case "input":
                // Map.get returns null for a name not in the map, and unboxing that null to int
                // throws a NullPointerException, which run reports.
                int id = Map.of("phone", 4, "email", 5, "signature", 6, "numeric", 12, "date", 14, "ssn", 15).get(w[1]);
                // Any words after the input type form the prompt label; without them the label is
                // empty.
                DeviceRequest input = new DeviceRequest(44, w.length > 2 ? line(w, 2) : "");
                input.setPinpadInputList(new PinpadInput[] { new PinpadInput(id) });
                print(core.deviceAccess(input));
                break;
            case "abort":
                core.abort();
                break;
            case "logoff":
                print(core.logoff());
                break;
            case "logon":
                // The new POS id is used for every later session and logon.
                pos = w[1];
                session = new OPISession(pos);
                print(core.logon(pos));
                break;
            default:
                System.out.println("? unknown request " + w[0]);
        }
    }

    private static String line(String[] w, int from)
    {
        // subList with from equal to the length gives an empty list, so a command with no trailing
        // words yields an empty string; a larger from throws.
        return String.join(" ", Arrays.asList(w).subList(from, w.length));
    }

    /**
     * Hand the sale state to the core, as EFTLink does on each sale change: a new notification with
     * the sale's lines, tenders and running total.
     */
    private void saleState()
    {
        // The first item or tender of a sale takes the next transaction number; later changes to
        // the same sale reuse it.
        if (saleNumber == 0)
        {
            saleNumber = Long.parseLong(next());
        }
        OPISaleStateNotificationSession sale = new OPISaleStateNotificationSession(pos);
        BigDecimal total = BigDecimal.ZERO;
        for (String[] item : saleItems)
        {
            // The value is quantity times price: quantity 2 at 1.50 gives 3.00, which is passed
            // for both of the last two arguments.
            BigDecimal value = new BigDecimal(item[1]).multiply(new BigDecimal(item[2]));
            sale.getProducts().add(new EPSProduct(item[0], item[3], new BigDecimal(item[1]), new BigDecimal(item[2]), value, value));
            // The running total sums item values only; tenders are listed but not subtracted, so
            // items of 3.00 and 1.50 give 4.50 whatever has been tendered.
            total = total.add(value);
        }
        for (String[] tender : saleTenders)
        {
            sale.getTenders().add(new EPSTender(tender[0], new BigDecimal(tender[1])));
        }
        sale.setRunningTotal(total);
        // Tax is always zero, at scale 2 so that it reads 0.00.
        sale.setRunningTotalTax(BigDecimal.ZERO.setScale(2));
        // Set before posTransactionInProgress, so getSession returns this sale for the rest of the
        // command.
        session = sale;
        core.posTransactionInProgress(saleNumber);
        System.out.println("sale " + saleNumber + ": " + saleItems.size() + " item(s), " + saleTenders.size() + " tender(s), total " + total);
    }

    private static void print(DeviceResponse response)
    {
        StringBuilder sb = new StringBuilder(response.isSuccessful() ? "OK" : "NOT OK");
        append(sb, "answer", response.getOperatorInput());
        // Only the first pinpad input's value is printed.
        if (response.getPinpadInputList() != null)
        {
            append(sb, "value", response.getPinpadInputList()[0].getValue());
        }
        append(sb, "cancelled", response.isCancelled() ? "yes" : null);
        append(sb, "timeout", response.isTimeout() ? "yes" : null);
        append(sb, "unsupported", response.isUnsupported() ? "yes" : null);
        System.out.println(sb);
    }

    private String next()
    {
        // Pre-increment, so this returns the counter's new value as text.
        return String.valueOf(++transactionNumber);
    }

    private static EPSRequest original(EPSRequest request, String reference)
    {
        EPSOriginalTransaction original = new EPSOriginalTransaction();
        original.setAcquirerTransactionReference(reference);
        request.setOriginalTransaction(original);
        return request;
    }

    private static void print(EPSResult result)
    {
        StringBuilder sb = new StringBuilder(result.isSuccessful() ? "APPROVED" : "NOT APPROVED");
        append(sb, "auth", result.getAuthorisationCode());
        append(sb, "reference", result.getAcquirerTransactionReference());
        if (result.getCard() != null)
        {
            append(sb, "card", result.getCard().getName() + " " + result.getCard().getPan() + " entry " + result.getCard().getEntryMode());
            append(sb, "token", result.getCard().getToken());
        }
        append(sb, "amount", result.getTender());
        append(sb, "balance", result.getBalance());
        // An error code of 0 becomes null, so it is left out of the line.
        append(sb, "error", result.getErrorCode() == 0 ? null : result.getErrorCode());
        append(sb, "message", result.getOperatorMessage() == null ? null : Text.translate(result.getOperatorMessage()));
        System.out.println(sb);
        if (result.getText() != null)
        {
            printReceipt(result.getText());
        }
    }

    private static void append(StringBuilder sb, String name, Object value)
    {
        // Null values and values whose text is empty are skipped, so the line shows only the
        // fields the result carries.
        if (value != null && !value.toString().isEmpty())
        {
            sb.append(", ").append(name).append(' ').append(value);
        }
    }

    private static void printReceipt(String[] lines)
    {
        System.out.println("---- receipt ----");
        Arrays.stream(lines).forEach(System.out::println);
        System.out.println("-----------------");
    }

    private String prompt(String question)
    {
        // Flushed because print adds no newline, so the prompt shows before the thread blocks.
        System.out.print(question);
        System.out.flush();
        while (true)
        {
            try
            {
                // Blocks until the input thread queues a line or END.
                String line = lines.take();
                if (line != END)
                {
                    return line;
                }
                // END is put back so that every later prompt, including the request loop's, also
                // sees the end instead of blocking for good.
                lines.add(END);
                return null;
            }
            catch (InterruptedException e)
            {
                // the core's device session wakes the thread that called the core, also once a request
                // has ended (the device's answer to a cancelled payment): keep waiting
            }
        }
    }

    /**
     * Reads standard input: an abort while a request runs goes to the core from this thread, as
     * EFTLink hands it on; every other line waits for the request loop or the core's question.
     */
    private void read()
    {
        try
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                // While a request runs, this thread is the only one free, so a typed abort goes
                // straight to the core and is not taken as an answer; between requests it is
                // queued and runs as the abort command.
                if (requestRunning && "abort".equals(line.trim()))
                {
                    core.abort();
                }
                else
                {
                    lines.add(line);
                }
            }
        }
        catch (IOException e)
        {
            // A read error ends input the same way as end of file does.
            System.out.println("? " + e.getMessage());
        }
        // Queued last, so prompt returns null and the request loop ends.
        lines.add(END);
    }

    @Override
    public void display(String text)
    {
        System.out.println("[display] " + Text.translate(text));
    }

    @Override
    public void display(String text, boolean wait)
    {
        // The wait flag is ignored and the text is printed at once.
        display(text);
    }

    @Override
    public OPISession getSession()
    {
        return session;
    }

    /**
     * The operator's side of the core's questions.
     */
    @Override
    public DeviceResponse deviceAccess(DeviceRequest request)
    {
        // getText is checked for null before getTextAsString is translated; without text, the
        // prompt shows nothing after its label.
        String text = request.getText() == null ? "" : Text.translate(request.getTextAsString());
        String answer;
        switch (request.getAction())
        {
            // Action 30 is answered without the operator: its text lines are printed as a receipt
            // and success is returned.
            case 30:
                printReceipt(request.getText());
                return new DeviceResponse(true);
            case 2:
                answer = prompt("[message] " + text + " (Enter) ");
                break;
            case 3:
                // Only the number of signature points is shown; the typed answer, e.g. Y, is
                // returned trimmed like any other.
                answer = prompt("[signature] " + text + ": " + request.getSignature().length + " points - accept? (Y/N) ");
                break;
            case 4:
                System.out.println("[menu] " + text);
                // Labels are numbered from 1, so the operator types 1 for the first label.
                for (int i = 0; i < request.getLabels().length; i++)
                {
                    System.out.println("  " + (i + 1) + " " + request.getLabels()[i]);
                }
                answer = prompt("choice: ");
                break;
            case 5:
                // An autofill value, when present, is shown in brackets after the prompt.
                answer = prompt("[entry] " + text + (request.getAutofill() == null ? "" : " [" + request.getAutofill() + "]") + ": ");
                break;
            default:
                // Any other action is printed and answered as unsuccessful, without waiting for
                // input.
                System.out.println("[device request " + request.getAction() + "] " + text);
                return new DeviceResponse(false);
        }
        // A null answer means input has ended: the response is unsuccessful with no operator
        // input; otherwise it is successful with the answer trimmed.
        DeviceResponse response = new DeviceResponse(answer != null);
        response.setOperatorInput(answer == null ? null : answer.trim());
        return response;
    }
}
