/*
 * Builds a SOAP request for an earlier transaction. The SOAP action, namespace and element name
 * come from CayanProperties, the merchant credentials from the CayanMerchantInfo singleton, and
 * the invoice number, token and amount from the EPSRequest.
 */
package valrorel.eft.cayan;

import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPBodyElement;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import javax.xml.namespace.QName;

import valrorel.eft.interfaces.EPSRequest;

public class CayanPostAuthTransactionRequest extends CayanSoapMessage {

	private EPSRequest epsRequest = null;
	private final CayanProperties properties;

	public CayanPostAuthTransactionRequest(EPSRequest request, CayanProperties properties)
	{
		this.epsRequest=request;
		this.properties = properties;
		// Both fields are assigned before init() because addMimeHeaders and addBody read them.
		init();
	}

	@Override
	protected void addMimeHeaders() throws SOAPException 
	{
		SOAPMessage msg = getSoapMessage();
		MimeHeaders headers = msg.getMimeHeaders();
		headers.addHeader("SOAPAction", properties.getProperty("soap.action.fin_advice"));
	}


	@Override
	protected void addBody() throws SOAPException {
		SOAPMessage msg = getSoapMessage();
		SOAPBody body = msg.getSOAPBody();
		// The body uses the soap prefix and drops the SOAP-ENV namespace declaration.
		body.setPrefix("soap");
		body.removeNamespaceDeclaration("SOAP-ENV");

		QName QNAME=new QName(properties.getProperty("soap.xmlns.fin_advice.rq"), properties.getProperty("soap.name.fin_advice.rq") );
		SOAPBodyElement bodyElement = body.addBodyElement(QNAME);

		// Merchant details from secure storage
		CayanMerchantInfo merchant = CayanMerchantInfo.getMerchantInfo();
		// Either decrypted value may be null, because getDecryptedName and getDecryptedKey return
		// null when their data cannot be produced.
		bodyElement.addChildElement("merchantName").setValue( merchant.getDecryptedName());
		bodyElement.addChildElement("merchantSiteId").setValue( merchant.getSiteId() );
		bodyElement.addChildElement("merchantKey").setValue( merchant.getDecryptedKey() );

		bodyElement.addChildElement("invoiceNumber").setValue( epsRequest.getFullTransactionNumber() );
		// getOriginalTransaction must return a transaction here, otherwise this line throws and
		// the body is not completed.
		bodyElement.addChildElement("token").setValue(epsRequest.getOriginalTransaction().getAcquirerTransactionReference());
		bodyElement.addChildElement("amount").setValue( epsRequest.getValue().toString() );
		bodyElement.addChildElement( "registerNumber").setValue( CayanCore.getPosId());
		// The full transaction number is sent both as the invoice number and as the merchant
		// transaction id.
		bodyElement.addChildElement( "merchantTransactionId").setValue( epsRequest.getFullTransactionNumber() );
	}
}
