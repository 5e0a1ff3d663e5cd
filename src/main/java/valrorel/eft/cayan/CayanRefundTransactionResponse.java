/*
 * Parses a Cayan refund response and keeps two copies of it: string fields, and an XML result
 * document used for the receipt. The document starts with ReceiptType "Refund". Each recognised
 * SOAP result child is stored in its field and also added as a child of the document root under
 * the same name, except ApprovalStatus, which is added as "Status". getEPSResult builds its
 * outcome from the document's Status, AuthorizationCode and ErrorMessage children and the Token
 * field. It then attaches receipt lines that CayanCore's receipt reader produces from the same
 * document.
 */
package valrorel.eft.cayan;

import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPBodyElement;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPMessage;

import java.util.Iterator;

import javax.xml.namespace.QName;

import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.opi.messages.OPIParser;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

public class CayanRefundTransactionResponse extends CayanSoapMessage {
    private final static EPSLogger logger = EPSLogger.getEPSLogger(CayanRefundTransactionResponse.class);

    /* variables available in the response */
    private String Amount = null;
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

    /**
     * The root of this document collects the receipt data: ReceiptType plus one child for each
     * recognised response element met.
     */
    private XMLElement xmlDoc = null;

    @SuppressWarnings("rawtypes")
    public CayanRefundTransactionResponse(SOAPMessage response, CayanProperties properties) {

        try {
            // The document is created before the SOAP parse so that each parsed value can be
            // mirrored into it as it is read.
            xmlDoc = XMLFactory.createXMLElement("result");
        } catch (Exception e) {
            logger.error("CayanVoidTransactionResponse error", e);
        }

        XMLElement trnxResult = xmlDoc.getRootElement();
        // ReceiptType is added before any parsing, so it is present even when the SOAP walk fails.
        OPIParser.addChild(trnxResult, "ReceiptType", "Refund");

        // msg must be set before logging, because the inherited toString serialises it.
        msg = response;
        logger.info("CayanRefundTransactionResponse received:\n" + toString());

        try {
            SOAPBody body = msg.getSOAPBody();

            QName QNAME = new QName(//
                    properties.getProperty(SOAP_XMLNS_REFUND_RSP), properties.getProperty(SOAP_NAME_REFUND_RSP));
            Iterator iterator = body.getChildElements(QNAME);
            // An empty match throws NoSuchElementException, which is caught below; the document
            // then holds only ReceiptType and getEPSResult reports failure.
            SOAPBodyElement bodyElement = (SOAPBodyElement) iterator.next();

            iterator = bodyElement.getChildElements();
            SOAPBodyElement trResult = (SOAPBodyElement) iterator.next();

            iterator = trResult.getChildElements();
            // Names are compared without regard to case, and unknown children are ignored.
            while (iterator.hasNext()) {
                SOAPElement element = (SOAPElement) iterator.next();
                String name = element.getElementName().getLocalName();
                if (name.equalsIgnoreCase("Amount")) {
                    Amount = element.getValue();
                    OPIParser.addChild(trnxResult, "Amount", Amount);
                } else if (name.equalsIgnoreCase("ApprovalStatus")) {
                    ApprovalStatus = element.getValue();
                    // This approval value is stored under "Status" rather than "ApprovalStatus";
                    // getEPSResult reads it back by that name.
                    OPIParser.addChild(trnxResult, "Status", ApprovalStatus);
                } else if (name.equalsIgnoreCase("AuthorizationCode")) {
                    AuthorizationCode = element.getValue();
                    OPIParser.addChild(trnxResult, "AuthorizationCode", AuthorizationCode);
                } else if (name.equalsIgnoreCase("AvsResponse")) {
                    AvsResponse = element.getValue();
                    OPIParser.addChild(trnxResult, "AvsResponse", AvsResponse);
                } else if (name.equalsIgnoreCase("Cardholder")) {
                    Cardholder = element.getValue();
                    OPIParser.addChild(trnxResult, "Cardholder", Cardholder);
                } else if (name.equalsIgnoreCase("CardNumber")) {
                    CardNumber = element.getValue();
                    OPIParser.addChild(trnxResult, "CardNumber", CardNumber);
                } else if (name.equalsIgnoreCase("CardType")) {
                    CardType = element.getValue();
                    OPIParser.addChild(trnxResult, "CardType", CardType);
                } else if (name.equalsIgnoreCase("CvResponse")) {
                    CvResponse = element.getValue();
                    OPIParser.addChild(trnxResult, "CvResponse", CvResponse);
                } else if (name.equalsIgnoreCase("EntryMode")) {
                    EntryMode = element.getValue();
                    OPIParser.addChild(trnxResult, "EntryMode", EntryMode);
                } else if (name.equalsIgnoreCase("ErrorMessage")) {
                    ErrorMessage = element.getValue();
                    OPIParser.addChild(trnxResult, "ErrorMessage", ErrorMessage);
                } else if (name.equalsIgnoreCase("ExtraData")) {
                    ExtraData = element.getValue();
                    OPIParser.addChild(trnxResult, "ExtraData", ExtraData);
                } else if (name.equalsIgnoreCase("InvoiceNumber")) {
                    InvoiceNumber = element.getValue();
                    OPIParser.addChild(trnxResult, "InvoiceNumber", InvoiceNumber);
                } else if (name.equalsIgnoreCase("Token")) {
                    Token = element.getValue();
                    OPIParser.addChild(trnxResult, "Token", Token);
                } else if (name.equalsIgnoreCase("TransactionDate")) {
                    TransactionDate = element.getValue();
                    OPIParser.addChild(trnxResult, "TransactionDate", TransactionDate);
                } else if (name.equalsIgnoreCase("TransactionType")) {
                    TransactionType = element.getValue();
                    OPIParser.addChild(trnxResult, "TransactionType", TransactionType);
                }
            }

        } catch (Exception e) {
            // Values parsed before the exception stay in both the fields and the document.
            logger.error("CayanRefundTransactionResponse error", e);
        }
    }

    public EPSResult getEPSResult() {
        // The result starts as unsuccessful and stays so when there is no document or no Status
        // child.
        EPSResult result = new EPSResult(false);

        if (xmlDoc != null) {
            XMLElement trnxResult = xmlDoc.getRootElement();
            XMLElement status = trnxResult.getChild("Status");

            if (null != status) {
                // For example, Status "Approved" sets success and "DECLINED" clears it.
                boolean isApprove = "APPROVED".equalsIgnoreCase(status.getText());
                result.setSuccessful(isApprove);
                if (isApprove) {
                    // Only an approved refund passes Token on as the acquirer reference; a missing
                    // token is logged instead.
                    if (Utils.isNullOrEmpty(Token)) {
                        logger.warn("Refund request was approved but Token is missing. Void of this refund will fail.");
                    } else {
                        result.setAcquirerTransactionReference(Token);
                    }
                }
                // The authorisation code and error message are copied whether or not the refund
                // was approved, but only when a Status child exists.
                XMLElement code = trnxResult.getChild("AuthorizationCode");
                if (null != code) {
                    result.setAuthorisationCode(code.getText());
                }
                // This local variable hides the inherited msg field within this block.
                XMLElement msg = trnxResult.getChild("ErrorMessage");
                if (null != msg) {
                    result.setOperatorMessage(msg.getText());
                }
            }
        }

        // The receipt is built from the same document, so it reflects ReceiptType and every
        // mirrored value.
        String[] receipt = CayanCore.xmlReceiptReader.getReceipt(xmlDoc);
        result.setText(receipt);
        return result;
    }
}
