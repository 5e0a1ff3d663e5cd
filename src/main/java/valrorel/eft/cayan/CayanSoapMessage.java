/*
 * Forms the base of the Cayan SOAP request and response classes and owns the shared SOAPMessage in
 * msg. A request subclass sets its own fields and then calls init, which creates a fresh message,
 * detaches the SOAP header and calls addMimeHeaders, addNamespaceDeclaration and addBody in that
 * order. A response subclass assigns msg directly from the received message. The string constants
 * are property keys that subclasses resolve through CayanProperties. toString serialises msg and
 * indents it for logging.
 */
package valrorel.eft.cayan;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPEnvelope;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

import valrorel.eft.common.log.EPSLogger;

abstract class CayanSoapMessage {
    private final static EPSLogger logger = EPSLogger.getEPSLogger(CayanSoapMessage.class);

    /* SOAP action */
    protected final String SOAP_ACTION_CREATE_TXN = "soap.action.create_txn";
    /**
     * These constants are configuration keys, not SOAP values; subclasses pass them to
     * properties.getProperty to get the real action, element name or namespace.
     */
    protected final String SOAP_ACTION_DETAILS_TXN = "soap.action.details_txn";
    protected final String SOAP_ACTION_FIN_ADVICE = "soap.action.fin_advice";
    protected final String SOAP_ACTION_REFUND = "soap.action.refund";
    protected final String SOAP_ACTION_VOID_TXN = "soap.action.void_txn";

    /* SOAP body action */
    protected final String SOAP_NAME_CREATE_TXN_RQ = "soap.name.create_txn.rq";
    protected final String SOAP_NAME_DETAILS_TXN_RQ = "soap.name.details_txn.rq";
    protected final String SOAP_NAME_FIN_ADVICE_RQ = "soap.name.fin_advice.rq";
    protected final String SOAP_NAME_REFUND_RQ = "soap.name.refund.rq";
    protected final String SOAP_NAME_VOID_TXN_RQ = "soap.name.void_txn.rq";

    protected final String SOAP_NAME_CREATE_TXN_RSP = "soap.name.create_txn.rsp";
    protected final String SOAP_NAME_DETAILS_TXN_RSP = "soap.name.details_txn.rsp";
    protected final String SOAP_NAME_FIN_ADVICE_RSP = "soap.name.fin_advice.rsp";
    protected final String SOAP_NAME_RECONCILIATION_RSP = "soap.name.reconciliation.rsp";
    protected final String SOAP_NAME_REFUND_RSP = "soap.name.refund.rsp";
    protected final String SOAP_NAME_REPEAT_SALE_RSP = "soap.name.repeat_sale.rsp";
    protected final String SOAP_NAME_VOID_TXN_RSP = "soap.name.void_txn.rsp";

    /* SOAP body namespaces */
    protected final String SOAP_XMLNS_CREATE_TXN_RQ = "soap.xmlns.create_txn.rq";
    protected final String SOAP_XMLNS_ACTIVATE_GIFTCARD_RQ = "soap.xmlns.activate_giftcard.rq";
    protected final String SOAP_XMLNS_ADD_GIFTCARD_RQ = "soap.xmlns.add_giftcard.rq";
    protected final String SOAP_XMLNS_BALANCE_GIFTCARD_RQ = "soap.xmlns.balance_giftcard.rq";
    protected final String SOAP_XMLNS_DETAILS_TXN_RQ = "soap.xmlns.details_txn.rq";
    protected final String SOAP_XMLNS_FIN_ADVICE_RQ = "soap.xmlns.fin_advice.rq";
    protected final String SOAP_XMLNS_RECONCILIATION_RQ = "soap.xmlns.reconciliation.rq";
    protected final String SOAP_XMLNS_REFUND_RQ = "soap.xmlns.refund.rq";
    protected final String SOAP_XMLNS_REPEAT_SALE_RQ = "soap.xmlns.repeat_sale.rq";
    protected final String SOAP_XMLNS_VOID_TXN_RQ = "soap.xmlns.void_txn.rq";

    protected final String SOAP_XMLNS_CREATE_TXN_RSP = "soap.xmlns.create_txn.rsp";
    protected final String SOAP_XMLNS_ACTIVATE_GIFTCARD_RSP = "soap.xmlns.activate_giftcard.rsp";
    protected final String SOAP_XMLNS_DETAILS_TXN_RSP = "soap.xmlns.details_txn.rsp";
    protected final String SOAP_XMLNS_FIN_ADVICE_RSP = "soap.xmlns.fin_advice.rsp";
    protected final String SOAP_XMLNS_REFUND_RSP = "soap.xmlns.refund.rsp";
    protected final String SOAP_XMLNS_VOID_TXN_RSP = "soap.xmlns.void_txn.rsp";

    /**
     * The platform line separator, which xmlPrettyFormat both appends and strips, so the two must
     * match.
     */
    private final static String LS = System.getProperty("line.separator");

    /**
     * Request classes fill this through init and response classes assign it directly; every other
     * method here reads it and fails if it is null.
     */
    protected SOAPMessage msg;

    /*
     * Get the SoapMessage
     */
    public final SOAPMessage getSoapMessage() throws SOAPException {
        // These properties are set on every call, so any later writeTo emits an XML declaration
        // and UTF-8 encoding.
        msg.setProperty("jakarta.xml.soap.write-xml-declaration", "true");
        msg.setProperty("jakarta.xml.soap.character-set-encoding", "utf-8");

        return msg;
    }

    /*
     * Get out going SOAP message in a xml format to a string.
     */
    @Override
    public String toString() {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // os.toString() decodes with the platform default charset.
            msg.writeTo(os);

            return xmlPrettyFormat(os.toString(), 2);
        } catch (SOAPException e) {
            logger.warn(e.getMessage(), e);
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
        }
        // Reached only when serialisation fails; the log callers then print "null".
        return null;
    }

    /**
     * Modifies the input string to produce nicely formatted xml result.
     * 
     * Works for validating xml only.
     * 
     * @param input the string to be parsed
     * @param indent number of spaces to indent
     * @return modified string
     **/
    private String xmlPrettyFormat(String input, int indent) {
        // Splitting on '>' drops every '>' from the tokens, so each branch below appends it back.
        StringTokenizer tokens = new StringTokenizer(input, ">");
        StringBuffer newString = new StringBuffer(100);
        // c is the current nesting depth, and each level adds indent spaces.
        int c = 0;
        boolean start = true;
        boolean noIndent = false;

        while (tokens.hasMoreTokens()) {
            String current = tokens.nextToken();

            // A closing tag lowers the depth before indenting, so it lines up with its opening
            // tag.
            if (current.startsWith("</")) {
                c--;
                newString.append(createSpaces(indent * c) + current + ">" + LS);
                noIndent = true;
            } else if (current.startsWith("<")) {
                // The first tag is not indented. When noIndent is true, the previous token closed
                // an element, so this tag is a sibling at the same depth. Otherwise the tag is a
                // child and the depth goes up by one.
                if (!start) {
                    if (noIndent == false) {
                        c++;
                    } else {
                        noIndent = false;
                    }
                    newString.append(createSpaces((indent * c)));
                }
                newString.append(current + ">" + LS);
            } else {
                // A token that does not start with '<' is text followed by a closing tag. The
                // previous line break is removed so that, for example, "<Amount" then "42</Amount"
                // print as "<Amount>42</Amount>", and the depth is left unchanged.
                newString.delete((newString.length() - LS.length()), newString.length());
                newString.append(current + ">" + LS);
                noIndent = true;
            }

            // A self-closing tag such as "<x/" also makes the next tag a sibling.
            if (current.endsWith("/")) {
                noIndent = true;
            }
            start = false;
        }
        // trim drops the trailing separator and any leading whitespace.
        return newString.toString().trim();
    }

    /**
     * Creates a String n chars long, containing only spaces.
     */
    private String createSpaces(int n) {

        // A negative count is clamped to zero, which can happen when closing tags outnumber
        // opening ones.
        n = (n < 0 ? 0 : n);

        char[] spaces = new char[n];
        Arrays.fill(spaces, ' ');

        return String.valueOf(spaces);

    }

    /*
     * Add namespace declarations to the message envelope.
     */
    private void addNamespaceDeclaration() throws SOAPException {
        // The default SOAP-ENV prefix is replaced by "soap" on the envelope, and the xsi and xsd
        // prefixes are declared for typed content.
        SOAPEnvelope env = msg.getSOAPPart().getEnvelope();

        /* Arrange prefix is 'soap' */
        env.setPrefix("soap");
        env.removeNamespaceDeclaration("SOAP-ENV");

        /* add namespace declarations */
        env.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        env.addNamespaceDeclaration("xsd", "http://www.w3.org/2001/XMLSchema");
        // "soap" is bound to the SOAP 1.1 envelope namespace, the protocol a default
        // MessageFactory creates.
        env.addNamespaceDeclaration("soap", "http://schemas.xmlsoap.org/soap/envelope/");
    }

    /*
     * Populate soap body.
     */
    protected void addBody() throws SOAPException {
    }

    /*
     * Add mime header to the message.
     */
    protected void addMimeHeaders() throws SOAPException {
    }

    /*
     * Initializes the message.
     */
    protected void init() {
        try {
            // Each init call discards any previous message and starts from an empty one.
            msg = MessageFactory.newInstance().createMessage();

            /* remove the SOAP header */
            msg.getSOAPHeader().detachNode();

            // The hooks run in this fixed order and read subclass fields, so subclasses must
            // assign those fields before calling init.
            addMimeHeaders();
            addNamespaceDeclaration();
            addBody();
        } catch (SOAPException e) {
            // A SOAPException is logged, not thrown, and msg may be left partly built.
            logger.error(e.getMessage(), e);
        }
    }
}
