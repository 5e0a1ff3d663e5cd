/*
 * Builds the SOAP request for a transaction's details. addMimeHeaders sets the SOAPAction header
 * from the properties. addBody creates a body element whose namespace and name also come from the
 * properties. That element is filled with the merchant's name, site ID and key and, when present,
 * the request's miscellaneous data as TransportKey. Both overrides read the stored EPS request and
 * properties, which the constructor assigns before calling the inherited init.
 */
package valrorel.eft.cayan;

import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPBodyElement;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import javax.xml.namespace.QName;

import valrorel.eft.interfaces.EPSRequest;

public class CayanDetailsTransactionRequest extends CayanSoapMessage {
    
    private final EPSRequest epsRequest;
    private final CayanProperties properties;

    public CayanDetailsTransactionRequest(EPSRequest request, CayanProperties properties) {
        super();
        epsRequest  = request;
        this.properties = properties;
        init();
    }

    @Override
    protected void addMimeHeaders() throws SOAPException {
        SOAPMessage msg = getSoapMessage();
        MimeHeaders headers = msg.getMimeHeaders();
        headers.addHeader("SOAPAction", properties.getProperty("soap.action.details_txn"));
    }

    @Override
    protected void addBody() throws SOAPException {
        SOAPMessage msg     = getSoapMessage();
        SOAPBody 	body    = msg.getSOAPBody();
        
        // Change prefix and drop the default namespace declaration
        body.setPrefix("soap");
        body.removeNamespaceDeclaration("SOAP-ENV");
        
        QName QNAME = new QName(properties.getProperty("soap.xmlns.details_txn.rq"),
    			  		   		properties.getProperty("soap.name.details_txn.rq"));
    	
    	SOAPBodyElement bodyElement = body.addBodyElement(QNAME);
		// Merchant credentials come from a shared instance, and the name and key are decrypted
		// before being placed in the body.
		CayanMerchantInfo merchant = CayanMerchantInfo.getMerchantInfo();

		bodyElement.addChildElement("Name").setValue(merchant.getDecryptedName());
		bodyElement.addChildElement("SiteID").setValue(merchant.getSiteId());		
		bodyElement.addChildElement("Key").setValue(merchant.getDecryptedKey());
		
        // An empty string is treated like null, so an empty TransportKey element is never added.
        String TK = epsRequest.getMiscellaneousData();
        // The transport key is optional.
        if (null != TK && 0 != TK.length()) {
        	bodyElement.addChildElement("TransportKey").setValue(TK);
        }

    }

}
