/*
 * Builds the SOAP message that voids an earlier transaction with the payment service. The
 * constructor stores the request and property set before calling init(). addMimeHeaders sets the
 * SOAPAction header from properties. addBody writes the merchant credentials, the original
 * transaction's token, the register number and the merchant transaction ID directly under the body
 * element, with no nested request element.
 */
package valrorel.eft.cayan;

import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPBodyElement;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import javax.xml.namespace.QName;

import valrorel.eft.interfaces.EPSRequest;

/**
 * Request to void a transaction
 */
public class CayanVoidTransactionRequest extends CayanSoapMessage {

    private EPSRequest epsRequest = null;

    private final CayanProperties properties;

    public CayanVoidTransactionRequest(EPSRequest request, CayanProperties properties) {
        super();
        this.epsRequest = request;
        this.properties = properties;
        init();
    }

    @Override
    protected void addMimeHeaders() throws SOAPException {
        SOAPMessage msg = getSoapMessage();
        MimeHeaders headers = msg.getMimeHeaders();
        headers.addHeader("SOAPAction", properties.getProperty("soap.action.void_txn"));
    }

    @Override
    protected void addBody() throws SOAPException {

        SOAPMessage msg = getSoapMessage();
        SOAPBody body = msg.getSOAPBody();
        body.setPrefix("soap");
        // The body takes the soap prefix and drops the SOAP-ENV declaration, matching the
        // stage-transaction request.
        body.removeNamespaceDeclaration("SOAP-ENV");
        QName QNAME = new QName(
                properties.getProperty("soap.xmlns.void_txn.rq"),
                properties.getProperty("soap.name.void_txn.rq"));
        SOAPBodyElement bodyElement = body.addBodyElement(QNAME);
        CayanMerchantInfo merchant = CayanMerchantInfo.getMerchantInfo();
        SOAPElement e = bodyElement.addChildElement("merchantName");
        e.setValue(merchant.getDecryptedName());
        e = bodyElement.addChildElement("merchantSiteId");
        e.setValue(merchant.getSiteId());
        e = bodyElement.addChildElement("merchantKey");
        e.setValue(merchant.getDecryptedKey());

        // token of the original transaction, if known
        if (epsRequest != null && epsRequest.getOriginalTransaction() != null && epsRequest.getOriginalTransaction().getAcquirerTransactionReference() != null) {
            bodyElement.addChildElement("token").setValue(epsRequest.getOriginalTransaction().getAcquirerTransactionReference());
        }

        // registerNumber is always sent, whatever the request holds. merchantTransactionId below
        // is skipped when the request or its transaction number is null.
        bodyElement.addChildElement("registerNumber").setValue(CayanCore.getPosId());
        if (epsRequest != null && epsRequest.getFullTransactionNumber() != null) {
            bodyElement.addChildElement("merchantTransactionId").setValue(epsRequest.getFullTransactionNumber());
        }

    }

}
