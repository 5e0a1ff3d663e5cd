import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.Arrays;

import valrorel.eft.cayan.CayanCore;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.opi.messages.OPISession;

/**
 * The example host: does EFTLink's part. Creates CayanCore, calls init, logs on, then reads one POS
 * request a line from standard input and prints each result. The operator's answers to the core's
 * questions are read as the next input line.
 */
public class ExampleHost implements EPSHost
{
    private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    private final CayanCore core = new CayanCore();
    private OPISession session = new OPISession("1");
    private long transactionNumber = 0;

    public static void main(String[] args) throws IOException
    {
        new ExampleHost().run();
        System.exit(0);
    }

    private void run() throws IOException
    {
        core.init(this, new String[0], new EPSProperties());
        core.logon(session.getWorkstationID());
        System.out.println("Ready: sale, keyed, refund, void, capture, giftload, giftbalance, maintenance, quit");
        String line;
        while ((line = prompt("> ")) != null)
        {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty())
            {
                continue;
            }
            if ("quit".equals(w[0]))
            {
                break;
            }
            try
            {
                request(w);
            }
            catch (RuntimeException e)
            {
                System.out.println("? " + e.getMessage() + " (" + line.trim() + ")");
            }
        }
        core.shutdown();
    }

    private void request(String[] w)
    {
        session = new OPISession("1");
        switch (w[0])
        {
            case "sale":
                print(core.authorise(new EPSRequest(1, new BigDecimal(w[1]), next())));
                break;
            case "keyed":
                EPSRequest keyed = new EPSRequest(1, new BigDecimal(w[1]), next());
                keyed.setCustomerNotPresent(true);
                print(core.authorise(keyed));
                break;
            case "refund":
                EPSRequest refund = new EPSRequest(2, new BigDecimal(w[1]), next());
                if (w.length > 2)
                {
                    refund.setCard(new EPSCard());
                    refund.getCard().setToken(w[2]);
                }
                print(core.authorise(refund));
                break;
            case "void":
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
            default:
                System.out.println("? unknown request " + w[0]);
        }
    }

    private String next()
    {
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

    private String prompt(String question) throws IOException
    {
        System.out.print(question);
        System.out.flush();
        return in.readLine();
    }

    @Override
    public void display(String text)
    {
        System.out.println("[display] " + Text.translate(text));
    }

    @Override
    public void display(String text, boolean wait)
    {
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
        String text = request.getText() == null ? "" : Text.translate(request.getTextAsString());
        try
        {
            String answer;
            switch (request.getAction())
            {
                case 30:
                    printReceipt(request.getText());
                    return new DeviceResponse(true);
                case 2:
                    answer = prompt("[message] " + text + " (Enter) ");
                    break;
                case 3:
                    answer = prompt("[signature] " + text + ": " + request.getSignature().length + " points - accept? (Y/N) ");
                    break;
                case 4:
                    System.out.println("[menu] " + text);
                    for (int i = 0; i < request.getLabels().length; i++)
                    {
                        System.out.println("  " + (i + 1) + " " + request.getLabels()[i]);
                    }
                    answer = prompt("choice: ");
                    break;
                case 5:
                    answer = prompt("[entry] " + text + (request.getAutofill() == null ? "" : " [" + request.getAutofill() + "]") + ": ");
                    break;
                default:
                    System.out.println("[device request " + request.getAction() + "] " + text);
                    return new DeviceResponse(false);
            }
            DeviceResponse response = new DeviceResponse(answer != null);
            response.setOperatorInput(answer == null ? null : answer.trim());
            return response;
        }
        catch (IOException e)
        {
            return new DeviceResponse(false);
        }
    }
}
