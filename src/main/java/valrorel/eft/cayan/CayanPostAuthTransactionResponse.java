/*
 * Turns a SOAP post-authorisation (financial advice) response into string fields and then into an
 * EPSResult. The constructor walks from the SOAP body to the element named by the fin_advice
 * response namespace and name properties, takes that element's first child as the result
 * container, and copies each recognised child's text into the field of the same name, matching
 * names without regard to case. Any exception during the walk is logged and stops parsing, so
 * fields not yet reached stay null. getEPSResult reads only the approval status, authorisation
 * code, token and error message.
 */
package valrorel.eft.cayan;

import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPBodyElement;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPMessage;

import java.util.Iterator;

import javax.xml.namespace.QName;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSResult;

public class CayanPostAuthTransactionResponse extends CayanSoapMessage {
    private final static EPSLogger logger = EPSLogger.getEPSLogger(CayanPostAuthTransactionResponse.class);

    /* variables available in the response */
    private String Amount = null;
    /**
     * Each field holds the text of the result child with the same name, or stays null if that
     * child is missing or parsing stopped before reaching it.
     */
    private String ApprovalStatus = null;
    private String AuthorizationCode = null;
    private String AvsResponse = null;
    private String Cardholder = null;
    private String CardNumber = null;
    private String CardType = null;
    private String CvResponse = null;
    private String EntryMode = null;
    private String ErrorMessage = null;
    private String ExtraData = null;
    private String InvoiceNumber = null;
    private String Token = null;
    private String TransactionDate = null;
    private String TransactionType = null;

    @SuppressWarnings("rawtypes")
    public CayanPostAuthTransactionResponse(SOAPMessage response, CayanProperties properties) {
        // msg must be assigned before the debug log, because the inherited toString serialises
        // msg.
        msg = response;
        logger.debug("CayanPostAuthTransactionResponse received:\n" + toString());

        try {
            SOAPBody body = msg.getSOAPBody();

            QName QNAME = new QName(//
                    properties.getProperty("soap.xmlns.fin_advice.rsp"), properties.getProperty("soap.name.fin_advice.rsp"));
            Iterator iterator = body.getChildElements(QNAME);
            // If no child matches the QName, next() throws NoSuchElementException; the catch below
            // logs it and every field stays null.
            SOAPBodyElement bodyElement = (SOAPBodyElement) iterator.next();

            iterator = bodyElement.getChildElements();
            // Only the first child of the response element is read as the result container; if
            // that child is not an element, the cast throws and is caught below.
            SOAPBodyElement trResult = (SOAPBodyElement) iterator.next();

            iterator = trResult.getChildElements();
            // Unrecognised child names are skipped; if a name repeats, the last value wins.
            while (iterator.hasNext()) {
                SOAPElement element = (SOAPElement) iterator.next();
                String name = element.getElementName().getLocalName();
                // The constant is the receiver, so a null local name gives false here instead of
                // throwing.
                if ("Amount".equalsIgnoreCase(name)) {
                    Amount = element.getValue();
                } else if ("ApprovalStatus".equalsIgnoreCase(name)) {
                    ApprovalStatus = element.getValue();
                } else if ("AuthorizationCode".equalsIgnoreCase(name)) {
                    AuthorizationCode = element.getValue();
                } else if ("AvsResponse".equalsIgnoreCase(name)) {
                    AvsResponse = element.getValue();
                } else if ("Cardholder".equalsIgnoreCase(name)) {
                    Cardholder = element.getValue();
                } else if ("CardNumber".equalsIgnoreCase(name)) {
                    CardNumber = element.getValue();
                } else if ("CardType".equalsIgnoreCase(name)) {
                    CardType = element.getValue();
                } else if ("CvResponse".equalsIgnoreCase(name)) {
                    CvResponse = element.getValue();
                } else if ("EntryMode".equalsIgnoreCase(name)) {
                    EntryMode = element.getValue();
                } else if ("ErrorMessage".equalsIgnoreCase(name)) {
                    ErrorMessage = element.getValue();
                } else if ("ExtraData".equalsIgnoreCase(name)) {
                    ExtraData = element.getValue();
                } else if ("InvoiceNumber".equalsIgnoreCase(name)) {
                    InvoiceNumber = element.getValue();
                } else if ("Token".equalsIgnoreCase(name)) {
                    Token = element.getValue();
                } else if ("TransactionDate".equalsIgnoreCase(name)) {
                    TransactionDate = element.getValue();
                } else if ("TransactionType".equalsIgnoreCase(name)) {
                    TransactionType = element.getValue();
                }
            }

        } catch (Exception e) {
            logger.error("CayanPostAuthTransactionResponse error", e);
        }
    }

    public EPSResult getEPSResult() {
        // A null or missing ApprovalStatus gives an unsuccessful result; "Approved" or "APPROVED"
        // give success, and "DECLINED" does not.
        EPSResult result = new EPSResult("APPROVED".equalsIgnoreCase(ApprovalStatus));
        result.setAuthorisationCode(AuthorizationCode);
        // The response Token becomes the acquirer reference and may be null when the response had
        // no Token element.
        result.setAcquirerTransactionReference(Token);
        result.setOperatorMessage(ErrorMessage);
        return result;
    }
}
