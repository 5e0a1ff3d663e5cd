// Stand-in for Cayan's Merchantware web services (SOAP) and for a Genius card terminal (HTTP, XML
// answers): one small HTTP server on localhost. It is not Cayan's code; it keeps what it was sent and
// computes each answer from that. The customer's side comes from system properties:
//   standin.card (card number), standin.gift.card (gift card number), standin.card.delay (ms before
//   the card is presented), standin.signature (x,y^x,y^... with 0,65535 for a pen lift),
//   standin.customer.delay (ms before the customer answers a question, an input or a signature),
//   standin.agreement (Accepted or Declined), standin.input.<NAME> (the value typed for PHONENUMBER,
//   NUMERIC, DATE or SSN), standin.serial (the serial number the device reports),
//   standin.customer.cancel (true: the customer presses cancel on the device instead of presenting the card
//   or signing), standin.payment.screen (the screen shown while the device waits for the card, default 2).
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CayanStandIn
{
    /** A transaction the stand-in approved, declined or cancelled. */
    static class Txn
    {
        String token = "", type = "", status, error = "", card = "", cardType = "", entry = "", authCode = "", date;
        BigDecimal requested, amount, balance;
        boolean voided, captured;
    }

    private final HttpServer server;
    private final AtomicInteger sequence = new AtomicInteger();
    private final Map<String, Map<String, String>> staged = new ConcurrentHashMap<>();
    private final Map<String, Txn> byToken = new ConcurrentHashMap<>();
    private final Map<String, Txn> byTransportKey = new ConcurrentHashMap<>();
    private final Map<String, BigDecimal> giftBalances = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> seen = new ConcurrentHashMap<>();

    /** What the device waits for: the customer's card (or keyed entry) or answer, completed by Cancel. */
    private volatile CompletableFuture<String> waiting;
    private volatile int waitingScreen;

    /** The open order shown on the device: its lines by ItemID, and its totals; null when none is open. */
    private volatile String orderNumber;
    private final Map<Integer, String> orderLines = new TreeMap<>();
    private String orderTotal = "0.00";
    private String orderTax = "0.00";
    private volatile String shown = "";

    public CayanStandIn(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "CayanStandIn");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** How many requests of this operation (SOAP operation or device Action) the stand-in answered. */
    public int count(String operation)
    {
        AtomicInteger n = seen.get(operation);
        return n == null ? 0 : n.get();
    }

    /** What the device shows of the open order (empty when no order is open). */
    public String shown()
    {
        return shown;
    }

    public static void main(String[] args) throws IOException
    {
        int port;
        if (args.length > 0)
        {
            port = Integer.parseInt(args[0]);
        }
        else
        {
            Properties defaults = new Properties();
            try (InputStream in = CayanStandIn.class.getResourceAsStream("/cayan.properties"))
            {
                defaults.load(in);
            }
            port = Integer.parseInt(defaults.getProperty("ced.port"));
        }
        CayanStandIn standIn = new CayanStandIn(port);
        System.out.println("Cayan stand-in (Merchantware web services and Genius device) on localhost:" + standIn.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String answer;
        try
        {
            if ("POST".equals(exchange.getRequestMethod()))
            {
                answer = soap(exchange.getRequestBody().readAllBytes());
            }
            else
            {
                answer = device(query(exchange.getRequestURI().getRawQuery()));
            }
        }
        catch (Exception e)
        {
            answer = null;
            System.out.println("stand-in: bad request " + exchange.getRequestURI() + ": " + e);
        }
        byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw)
    {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null)
        {
            for (String pair : raw.split("&"))
            {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private void record(String operation, String detail)
    {
        seen.computeIfAbsent(operation, k -> new AtomicInteger()).incrementAndGet();
        System.out.println("stand-in: " + operation + (detail.isEmpty() ? "" : " " + detail));
    }

    private static String esc(Object value)
    {
        return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String xml(Map<String, Object> fields)
    {
        StringBuilder sb = new StringBuilder();
        fields.forEach((k, v) -> sb.append('<').append(k).append('>').append(v instanceof Map ? xml(cast(v)) : esc(v)).append("</").append(k).append('>'));
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object map)
    {
        return (Map<String, Object>) map;
    }

    private static String now()
    {
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
    }

    private static String masked(String card)
    {
        return "*".repeat(Math.max(0, card.length() - 4)) + card.substring(Math.max(0, card.length() - 4));
    }

    private static String cardType(String card)
    {
        return card.startsWith("4") ? "VISA" : card.startsWith("5") ? "MASTERCARD" : card.startsWith("3") ? "AMEX" : "DISCOVER";
    }

    // ================================================================
    // Merchantware web services (SOAP 1.1)
    // ================================================================

    private String soap(byte[] request) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
        Element operation = firstElement(firstElement(envelope, "Body"), null);
        Map<String, String> in = new HashMap<>();
        leaves(operation, in);
        String name = operation.getLocalName();
        record(name, in.containsKey("token") ? "token " + in.get("token") : "");

        Map<String, Object> result;
        // Any non-blank name, site ID and key pass in this stub; the real web service checks the
        // credentials against a merchant account.
        if (blank(in.get("merchantName"), in.get("Name")) || blank(in.get("merchantSiteId"), in.get("SiteID")) || blank(in.get("merchantKey"), in.get("Key")))
        {
            result = new LinkedHashMap<>();
            result.put("ApprovalStatus", "FAILED");
            result.put("ErrorMessage", "Invalid merchant credentials");
        }
        else if ("CreateTransaction".equals(name))
        {
            result = stage(in);
        }
        else if ("DetailsByTransportKey".equals(name))
        {
            result = details(in.get("TransportKey"));
        }
        else
        {
            result = credit(name, in);
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
            + "<" + name + "Response xmlns=\"" + operation.getNamespaceURI() + "\"><" + name + "Result>" + xml(result)
            + "</" + name + "Result></" + name + "Response></soap:Body></soap:Envelope>";
    }

    private static boolean blank(String a, String b)
    {
        return (a == null || a.isEmpty()) && (b == null || b.isEmpty());
    }

    private static Element firstElement(Element parent, String localName)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
            {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("no element " + localName + " in " + parent.getLocalName());
    }

    private static void leaves(Element element, Map<String, String> into)
    {
        boolean leaf = true;
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                leaf = false;
                leaves((Element) n, into);
            }
        }
        if (leaf)
        {
            into.put(element.getLocalName(), element.getTextContent().trim());
        }
    }

    private static final Set<String> TYPES = Set.of("SALE", "REFUND", "ADDVALUE", "BALANCEINQUIRY", "DEDUCTVALUE");

    /** CreateTransaction: keeps the staged transaction under a new TransportKey, if its type and amount are valid. */
    private Map<String, Object> stage(Map<String, String> in)
    {
        Map<String, Object> out = new LinkedHashMap<>();
        String invalid = TYPES.contains(in.get("TransactionType")) ? null : "TransactionType";
        try
        {
            new BigDecimal(in.get("Amount"));
        }
        catch (RuntimeException e)
        {
            invalid = "Amount";
        }
        if (invalid != null)
        {
            out.put("TransportKey", "");
            out.put("ValidationKey", "");
            out.put("Messages", Map.of("Message", Map.of("Field", invalid, "Information", "Invalid " + invalid)));
            return out;
        }
        int n = sequence.incrementAndGet();
        String transportKey = String.format("TK-%08d", n);
        Map<String, String> kept = new HashMap<>(in);
        kept.put("ValidationKey", String.format("%04d-VK", n));
        staged.put(transportKey, kept);
        out.put("TransportKey", transportKey);
        out.put("ValidationKey", kept.get("ValidationKey"));
        return out;
    }

    /** DetailsByTransportKey: the result of the transaction staged under that key. */
    private Map<String, Object> details(String transportKey)
    {
        Map<String, Object> out = new LinkedHashMap<>();
        Txn txn = transportKey == null ? null : byTransportKey.get(transportKey);
        out.put("Status", txn == null ? "FAILED" : txn.status);
        out.put("ErrorMessage", txn == null ? "TransportKey not found" : txn.error);
        out.put("TotalAmountApproved", txn == null ? "0.00" : txn.amount);
        out.put("RequestedAmount", txn == null ? "0.00" : txn.requested);
        out.put("ResponseType", "SINGLE");
        return out;
    }

    /** Refund, Void and PostAuthorization of a transaction the stand-in approved. */
    private Map<String, Object> credit(String operation, Map<String, String> in)
    {
        Txn original = in.get("token") == null ? null : byToken.get(in.get("token"));
        BigDecimal amount = original == null ? null : original.amount;
        String error = null;
        try
        {
            if (in.get("overrideAmount") != null)
            {
                amount = new BigDecimal(in.get("overrideAmount"));
            }
            else if (in.get("amount") != null)
            {
                amount = new BigDecimal(in.get("amount"));
            }
        }
        catch (RuntimeException e)
        {
            error = "Invalid amount";
        }
        if (original == null || !"APPROVED".equals(original.status))
        {
            error = "Invalid token";
        }
        else if (original.voided)
        {
            error = "Transaction already voided";
        }
        else if (error == null && amount.compareTo(original.amount) > 0)
        {
            error = "Amount exceeds the original amount";
        }
        else if ("PostAuthorization".equals(operation) && original.captured)
        {
            error = "Transaction already captured";
        }
        else if (!"Void".equals(operation) && !"Refund".equals(operation) && !"PostAuthorization".equals(operation))
        {
            error = "Unsupported operation " + operation;
        }

        Txn txn = new Txn();
        txn.type = operation;
        txn.date = now();
        txn.requested = amount;
        if (error == null)
        {
            if ("Void".equals(operation))
            {
                original.voided = true;
                txn.token = original.token;
            }
            else
            {
                original.captured |= "PostAuthorization".equals(operation);
                txn.token = String.format("%010d", 7000000000L + sequence.incrementAndGet());
                byToken.put(txn.token, txn);
            }
            txn.status = "APPROVED";
            txn.amount = amount;
            // Authorization codes here are made from the token's hash; real ones come from the
            // payment processor.
            txn.authCode = String.format("%06d", (txn.token.hashCode() & 0x7fffffff) % 1000000);
        }
        else
        {
            txn.status = "DECLINED";
            txn.error = error;
            txn.amount = BigDecimal.ZERO.setScale(2);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("Amount", txn.amount);
        out.put("ApprovalStatus", txn.status);
        out.put("AuthorizationCode", txn.authCode);
        out.put("AvsResponse", "");
        out.put("Cardholder", original == null ? "" : "TEST CARDHOLDER");
        out.put("CardNumber", original == null ? "" : masked(original.card));
        out.put("CardType", original == null ? "" : original.cardType);
        out.put("CvResponse", "");
        out.put("EntryMode", original == null ? "" : original.entry);
        out.put("ErrorMessage", txn.error);
        out.put("ExtraData", "");
        out.put("InvoiceNumber", in.getOrDefault("invoiceNumber", ""));
        out.put("Token", txn.token);
        out.put("TransactionDate", txn.date);
        out.put("TransactionType", operation);
        return out;
    }

    // ================================================================
    // Genius device (GET /v2/pos?...&Format=XML)
    // ================================================================

    private String device(Map<String, String> in) throws Exception
    {
        if (in.containsKey("TransportKey"))
        {
            record("TransportKey", in.get("TransportKey"));
            return pay(in.get("TransportKey"));
        }
        String action = in.getOrDefault("Action", "");
        record(action, "");
        Map<String, Object> out = new LinkedHashMap<>();
        switch (action)
        {
            case "Status":
                out.put("Status", "Online");
                out.put("CurrentScreen", screen());
                out.put("ResponseMessage", "Status Request Successful");
                // A fixed serial unless standin.serial is set; a real device reports its own.
                out.put("SerialNumber", System.getProperty("standin.serial", "GEN-STANDIN-0001"));
                out.put("ApplicationVersion", "5.0.0-standin");
                out.put("OSVersion", "standin");
                return "<StatusResult>" + xml(out) + "</StatusResult>";
            case "InitiateKeyedEntry":
                CompletableFuture<String> payment = waiting;
                boolean keyed = payment != null && waitingScreen == 2 && payment.complete("MANUAL");
                out.put("Status", keyed ? "Success" : "Failed");
                out.put("ResponseMessage", keyed ? "" : "Not on the payment screen");
                return "<InitiateKeyedEntryResponse>" + xml(out) + "</InitiateKeyedEntryResponse>";
            case "Cancel":
                CompletableFuture<String> cancelled = waiting;
                boolean done = cancelled != null && cancelled.complete("POSCANCELLED");
                synchronized (orderLines)
                {
                    done |= orderNumber != null;
                    closeOrder("cancelled");
                }
                out.put("Status", done ? "Cancelled" : "Failed");
                out.put("ResponseMessage", done ? "" : "Cannot Cancel In Idle Screen");
                return "<CancelTransactionResponse>" + xml(out) + "</CancelTransactionResponse>";
            case "GetAgreement":
                String choice = await(31, "standin.customer.delay", 2000);
                out.put("RequestID", in.get("RequestID"));
                out.put("Status", choice != null ? "POSCancelled" : System.getProperty("standin.agreement", "Accepted"));
                out.put("ErrorMessage", "");
                return "<GetAgreementResponse>" + xml(out) + "</GetAgreementResponse>";
            case "GetCustomerInput":
                return customerInput(in);
            case "GetSignature":
                String signed = await(8, "standin.customer.delay", 2000);
                String signStatus = signed != null ? "POSCancelled" : Boolean.getBoolean("standin.customer.cancel") ? "UserCancelled" : "Success";
                out.put("RequestID", in.get("RequestID"));
                out.put("Status", signStatus);
                // A fixed path or the standin.signature value; a real device returns what the
                // customer drew.
                out.put("SignatureData", "Success".equals(signStatus) ? System.getProperty("standin.signature", "10,40^30,10^50,40^0,65535^60,20^90,20^") : "");
                return "<GetSignatureResponse>" + xml(out) + "</GetSignatureResponse>";
            default:
                synchronized (orderLines)
                {
                    String error = order(action, in);
                    out.put("Status", error == null ? "Success" : "Failed");
                    out.put("ResponseMessage", error == null ? "" : error);
                    out.put("OrderTotal", orderTotal);
                    out.put("OrderTax", orderTax);
                }
                return "<" + action + "Response>" + xml(out) + "</" + action + "Response>";
        }
    }

    private int screen()
    {
        return waiting != null ? waitingScreen : orderNumber != null ? 13 : 0;
    }

    /**
     * The device waits for the customer: null when the customer acted after the delay,
     * POSCANCELLED when a Cancel ended the wait, or what a keyed entry completed it with.
     */
    private String await(int screen, String delayProperty, long delay) throws Exception
    {
        CompletableFuture<String> customer = new CompletableFuture<>();
        waitingScreen = screen;
        waiting = customer;
        try
        {
            return customer.get(Long.getLong(delayProperty, delay), TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException e)
        {
            return null;
        }
        finally
        {
            waiting = null;
        }
    }

    /** GetCustomerInput: the value the customer types for that Name, no longer than MaxLength. */
    private String customerInput(Map<String, String> in) throws Exception
    {
        String name = in.getOrDefault("Name", "");
        String cancelled = await(30, "standin.customer.delay", 2000);
        String value = System.getProperty("standin.input." + name,
            Map.of("PHONENUMBER", "5551234567", "NUMERIC", "42", "DATE", "01/31/1990", "SSN", "123456789").getOrDefault(name, ""));
        if (in.get("MaxLength") != null && value.length() > Integer.parseInt(in.get("MaxLength")))
        {
            value = value.substring(0, Integer.parseInt(in.get("MaxLength")));
        }
        return "<GetCustomerInputResponse><RequestID>" + esc(in.get("RequestID")) + "</RequestID><Status>"
            + (cancelled != null ? "POSCancelled" : "Success") + "</Status><Values>"
            + (cancelled != null ? "" : "<Value name=\"" + esc(name) + "\">" + esc(value) + "</Value>")
            + "</Values><ErrorMessage></ErrorMessage></GetCustomerInputResponse>";
    }

    /**
     * The order display: StartOrder, AddItem, DiscountItem, UpdateItem, DeleteItem, DeleteAllItems,
     * UpdateTotal and EndOrder change the open order as sent; null when done, else the error.
     */
    private String order(String action, Map<String, String> in)
    {
        if ("StartOrder".equals(action))
        {
            if (orderNumber != null)
            {
                return "Order " + orderNumber + " already in progress";
            }
            orderNumber = in.getOrDefault("Order", "");
            orderLines.clear();
            orderTotal = "0.00";
            orderTax = "0.00";
        }
        else if (orderNumber == null)
        {
            return "No order in progress";
        }
        else if ("EndOrder".equals(action))
        {
            closeOrder("ended, paid by " + in.getOrDefault("ExternalPaymentType", ""));
            return null;
        }
        else if ("AddItem".equals(action) || "DiscountItem".equals(action) || "UpdateItem".equals(action) || "DeleteItem".equals(action))
        {
            int item;
            try
            {
                item = Integer.parseInt(in.get("AddItem".equals(action) || "DiscountItem".equals(action) ? "ItemID" : "TargetItemID"));
            }
            catch (RuntimeException e)
            {
                return "Invalid ItemID";
            }
            boolean exists = orderLines.containsKey(item);
            if (("UpdateItem".equals(action) || "DeleteItem".equals(action)) != exists)
            {
                return exists ? "Item " + item + " already exists" : "Item " + item + " not found";
            }
            if ("DeleteItem".equals(action))
            {
                orderLines.remove(item);
            }
            else if ("DiscountItem".equals(action))
            {
                orderLines.put(item, String.format("%-28s %8s", in.get("Description"), "-" + in.get("Amount")));
            }
            else
            {
                orderLines.put(item, String.format("%-4s %3s x %-19s %8s", in.get("Type"), in.get("Quantity"), in.get("Description"), in.get("Amount")));
            }
        }
        else if ("DeleteAllItems".equals(action))
        {
            orderLines.clear();
        }
        else if (!"UpdateTotal".equals(action))
        {
            return "Unknown action " + action;
        }
        orderTotal = in.getOrDefault("OrderTotal", orderTotal);
        orderTax = in.getOrDefault("OrderTax", orderTax);
        StringBuilder sb = new StringBuilder("Order " + orderNumber + "\n");
        orderLines.forEach((id, line) -> sb.append(String.format("  %4d %s%n", id, line)));
        sb.append("  Total ").append(orderTotal).append("  Tax ").append(orderTax).append('\n');
        shown = sb.toString();
        System.out.print("stand-in: the device shows\n" + shown);
        return null;
    }

    private void closeOrder(String how)
    {
        if (orderNumber != null)
        {
            System.out.println("stand-in: order " + orderNumber + " " + how);
            orderNumber = null;
            orderLines.clear();
            shown = "";
        }
    }

    /** A TransportKey request: the device waits for the customer's card, then pays the staged transaction. */
    private String pay(String transportKey) throws Exception
    {
        Map<String, String> stagedTxn = staged.remove(transportKey);
        Txn txn = new Txn();
        txn.date = now();
        txn.amount = BigDecimal.ZERO.setScale(2);
        String signature = "";
        if (stagedTxn == null)
        {
            txn.status = "FAILED";
            txn.error = "Invalid TransportKey";
        }
        else
        {
            txn.type = stagedTxn.get("TransactionType");
            txn.requested = new BigDecimal(stagedTxn.get("Amount"));
            boolean gift = "ADDVALUE".equals(txn.type) || "BALANCEINQUIRY".equals(txn.type);
            String entry = await(Integer.getInteger("standin.payment.screen", 2), "standin.card.delay", 5000);
            if (entry == null)
            {
                entry = Boolean.getBoolean("standin.customer.cancel") ? "USERCANCELLED" : "SWIPE";
            }
            if (entry.endsWith("CANCELLED"))
            {
                txn.status = entry;
                txn.error = "POSCANCELLED".equals(entry) ? "Cancelled by the POS" : "Cancelled by the customer";
                txn.type = "";
            }
            else
            {
                txn.card = gift ? System.getProperty("standin.gift.card", "6060000011112222") : System.getProperty("standin.card", "4111111111111111");
                txn.cardType = gift ? "GIFT" : cardType(txn.card);
                txn.entry = entry;
                // Every card presented is approved in this stub; a real payment can be declined.
                txn.status = "APPROVED";
                txn.token = String.format("%010d", 1000000000L + sequence.incrementAndGet());
                txn.authCode = String.format("%06d", (txn.token.hashCode() & 0x7fffffff) % 1000000);
                txn.amount = "BALANCEINQUIRY".equals(txn.type) ? BigDecimal.ZERO.setScale(2) : txn.requested;
                if (gift)
                {
                    txn.balance = giftBalances.merge(txn.card, txn.amount, BigDecimal::add);
                }
                else if ("SALE".equals(txn.type) && !"MANUAL".equals(entry))
                {
                    signature = System.getProperty("standin.signature", "10,40^30,10^50,40^0,65535^60,20^90,20^");
                }
                byToken.put(txn.token, txn);
            }
        }
        byTransportKey.put(transportKey, txn);
        System.out.println("stand-in: " + txn.type + " " + txn.status + " " + txn.amount + (txn.token.isEmpty() ? "" : " token " + txn.token));

        Map<String, Object> amounts = new LinkedHashMap<>();
        amounts.put("UserTip", "0.00");
        amounts.put("Cashback", "0.00");
        amounts.put("Donation", "0.00");
        amounts.put("Surcharge", "0.00");
        amounts.put("Discount", Map.of("Total", "0.00"));
        amounts.put("RemainingCardBalance", txn.balance == null ? "" : txn.balance);
        Map<String, Object> additional = new LinkedHashMap<>();
        additional.put("SignatureData", signature);
        additional.put("AmountDetails", amounts);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("Status", txn.status);
        out.put("AmountApproved", txn.amount);
        out.put("AuthorizationCode", txn.authCode);
        out.put("Cardholder", txn.card.isEmpty() ? "" : "TEST CARDHOLDER");
        out.put("AccountNumber", txn.card.isEmpty() ? "" : masked(txn.card));
        out.put("PaymentType", txn.cardType);
        out.put("EntryMode", txn.entry);
        out.put("ErrorMessage", txn.error);
        out.put("Token", txn.token);
        out.put("TransactionDate", txn.date);
        out.put("TransactionType", txn.type);
        out.put("ResponseType", "SINGLE");
        out.put("ValidationKey", stagedTxn == null ? "" : stagedTxn.get("ValidationKey"));
        out.put("AdditionalParameters", additional);
        return "<TransactionResult>" + xml(out) + "</TransactionResult>";
    }
}
