/*
 * Builds the SOAP message that stages a sale, refund, balance inquiry or value change with the
 * payment service. The constructor stores the request and property set, then calls init().
 * addMimeHeaders sets the SOAPAction header. addBody writes the merchant credentials, then a
 * nested request element of transaction fields, then the card token for refunds. Namespaces,
 * element names and the action come from properties, merchant values from CayanMerchantInfo, and
 * the clerk ID from CayanCore.
 */
package valrorel.eft.cayan;

import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPBodyElement;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import javax.xml.namespace.QName;

import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSRequest;

/**
 * Request to stage a transaction.
 * The transaction type is derived from the request action, and the amount,
 * operator ID and merchant data are added to the request.
 */
public class CayanStageTransactionRequest extends CayanSoapMessage {

    private EPSRequest epsRequest = null;

    private final CayanProperties properties;

    public CayanStageTransactionRequest(EPSRequest request, CayanProperties properties) {
        super();
        // Both fields are assigned before init() because the overridden addMimeHeaders and addBody
        // read them.
        this.epsRequest = request;
        this.properties = properties;
        init();
    }

    @Override
    protected void addMimeHeaders() throws SOAPException {
        SOAPMessage msg = getSoapMessage();
        MimeHeaders headers = msg.getMimeHeaders();
        headers.addHeader("SOAPAction", properties.getProperty("soap.action.create_txn"));
    }

    @Override
    protected void addBody() throws SOAPException {
        SOAPMessage msg = getSoapMessage();
        SOAPBody body = msg.getSOAPBody();
        body.setPrefix("soap");
        body.removeNamespaceDeclaration("SOAP-ENV");
        QName QNAME = new QName(
                properties.getProperty("soap.xmlns.create_txn.rq"),
                properties.getProperty("soap.name.create_txn.rq"));
        SOAPBodyElement bodyElement = body.addBodyElement(QNAME);
        // The credentials sit directly under the body element, as siblings of the request element
        // added below.
        CayanMerchantInfo merchant = CayanMerchantInfo.getMerchantInfo();
        SOAPElement e = bodyElement.addChildElement("merchantName");
        e.setValue(merchant.getDecryptedName());
        e = bodyElement.addChildElement("merchantSiteId");
        e.setValue(merchant.getSiteId());
        e = bodyElement.addChildElement("merchantKey");
        e.setValue(merchant.getDecryptedKey());

        SOAPElement request = bodyElement.addChildElement("request", "");

        // Action codes map to a transaction type: 2 is REFUND, 17 is BALANCEINQUIRY, 4, 15, 23 and
        // 24 are ADDVALUE, and 22 is DEDUCTVALUE. Any other code, such as 0, falls through to
        // SALE.
        if (epsRequest.getAction() == 2) {
            request.addChildElement("TransactionType").setValue("REFUND");
        } else if (epsRequest.getAction() == 17) {
            request.addChildElement("TransactionType").setValue("BALANCEINQUIRY");
        } else if (epsRequest.getAction() == 15 || epsRequest.getAction() == 24 || epsRequest.getAction() == 4 || epsRequest.getAction() == 23) {
            request.addChildElement("TransactionType").setValue("ADDVALUE");
        } else if (epsRequest.getAction() == 22) {
            request.addChildElement("TransactionType").setValue("DEDUCTVALUE");
        } else {
            request.addChildElement("TransactionType").setValue("SALE");
        }
        // A balance inquiry sends a fixed amount of 0.01. Every other action sends getValue() as
        // text, so the value must be non-null for those actions.
        if (epsRequest.getAction() == 17) {
            request.addChildElement("Amount").setValue("0.01");
        } else {
            String cardval = epsRequest.getValue().toString();
            request.addChildElement("Amount").setValue(cardval);
        }

        request.addChildElement("ClerkId").setValue(CayanCore.getOperatorId());
        // The full transaction number is sent twice, as OrderNumber here and as TransactionId
        // below.
        request.addChildElement("OrderNumber").setValue(epsRequest.getFullTransactionNumber());

        // extract the merchant DBA
        request.addChildElement("Dba").setValue(merchant.getDba());

        request.addChildElement("SoftwareName").setValue("CayanCore");

        request.addChildElement("SoftwareVersion").setValue(Version.CORE_VERSION);
        request.addChildElement("TransactionId").setValue(epsRequest.getFullTransactionNumber());

        // ForceDuplicate takes the AllowDuplicate property and defaults to "false" when that
        // property is unset.
        request.addChildElement("ForceDuplicate").setValue(properties.getProperty("AllowDuplicate", "false"));

        request.addChildElement("TerminalId").setValue(merchant.getTid());

        // refunds carry the token of the original card
        if (epsRequest.getAction() == 2) {
            // The token goes under the body element, not the request element. It is added only
            // when the refund carries a card with a non-null token; otherwise no token element is
            // sent.
            EPSCard origTran = epsRequest.getCard();
            if (origTran != null) {
                String origRef = origTran.getToken();
                if (origRef != null) {
                    e = bodyElement.addChildElement("token");
                    e.setValue(origRef);
                }
            }
        }
    }

}
