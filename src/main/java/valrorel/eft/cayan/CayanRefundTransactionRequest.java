/*
 * Builds the SOAP refund request sent to Cayan. The constructor stores the request and properties
 * and then calls the inherited init, which creates the message and calls addMimeHeaders and
 * addBody. Those overrides read the two fields, so the fields must be assigned before init runs.
 * The body carries the merchant credentials, the transaction number, the card token, the register
 * number and the refund amount.
 */
package valrorel.eft.cayan;

import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPBodyElement;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import javax.xml.namespace.QName;

import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSRequest;

public class CayanRefundTransactionRequest extends CayanSoapMessage {
    private EPSRequest epsRequest;
    /**
     * This holds the configuration looked up with the inherited key constants to get the
     * SOAPAction, body element name and namespace.
     */
    private final CayanProperties properties;

    public CayanRefundTransactionRequest(EPSRequest request, CayanProperties properties) {

        epsRequest = request;

        this.properties = properties;

        // init must come last because it calls the overridden hooks that use epsRequest and
        // properties.
        init();
    }

    @Override
    protected void addMimeHeaders() throws SOAPException {
        // getSoapMessage also sets the XML-declaration and UTF-8 properties on the message.
        SOAPMessage msg = getSoapMessage();

        /* add the mime header to identify the action */
        MimeHeaders headers = msg.getMimeHeaders();
        headers.addHeader("SOAPAction", properties.getProperty(SOAP_ACTION_REFUND));
    }

    /*
     * Populate the refund request body.
     */
    @Override
    protected void addBody() throws SOAPException {
        SOAPMessage msg = getSoapMessage();
        SOAPBody body = msg.getSOAPBody();
        body.setPrefix("soap");

        body.removeNamespaceDeclaration("SOAP-ENV"); // Modifies whole body to begin with 'soap'

        /* create body element with merchant and transaction details */
        QName QNAME = new QName(properties.getProperty(SOAP_XMLNS_REFUND_RQ),
                properties.getProperty(SOAP_NAME_REFUND_RQ));
        // The refund request element's namespace and local name both come from configuration.
        SOAPBodyElement bodyElement = body.addBodyElement(QNAME);

        // The merchant name and key are written in decrypted form, and the site id is written as
        // stored.
        CayanMerchantInfo merchant = CayanMerchantInfo.getMerchantInfo();
        bodyElement.addChildElement("merchantName").setValue(merchant.getDecryptedName());
        bodyElement.addChildElement("merchantSiteId").setValue(merchant.getSiteId());
        bodyElement.addChildElement("merchantKey").setValue(merchant.getDecryptedKey());

        // The full transaction number serves as both the invoiceNumber and the
        // merchantTransactionId below.
        bodyElement.addChildElement("invoiceNumber").setValue(epsRequest.getFullTransactionNumber());

        // Cayan expect token for a refund !
        String token = "";
        EPSCard card = epsRequest.getCard();
        if (card != null) {
            token = card.getToken();
        }
        if (token == null) {
            token = "";
        }

        bodyElement.addChildElement("token").setValue(token);
        bodyElement.addChildElement("registerNumber").setValue(CayanCore.getPosId());
        bodyElement.addChildElement("merchantTransactionId").setValue(epsRequest.getFullTransactionNumber());
        // The refund amount is the request value's string form, sent as overrideAmount.
        bodyElement.addChildElement("overrideAmount").setValue(epsRequest.getValue().toString());
    }

}
