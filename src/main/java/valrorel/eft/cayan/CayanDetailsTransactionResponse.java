/*
 * Holds a details-transaction SOAP reply and picks out result fields. The constructor stores and
 * logs the message, then walks from the body to the first child matching the configured response
 * QName, and from there to that element's first child. It copies any Status, ErrorMessage,
 * TotalAmountApproved, RequestedAmount and ResponseType values found there. Any exception during
 * the walk is logged, and fields not yet read stay null. getEPSResult does not read these fields
 * and returns an unsuccessful result in every case.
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

public class CayanDetailsTransactionResponse extends CayanSoapMessage {
	private static final EPSLogger logger = EPSLogger.getEPSLogger(CayanDetailsTransactionResponse.class);

	private String Status 				= null;
	private String ErrorMessage			= null;
	private String TotalAmountApproved	= null;
	private String RequestedAmount		= null;
	private String ResponseType			= null;
	
	public CayanDetailsTransactionResponse(SOAPMessage response, CayanProperties properties) {
		// msg is the inherited message field, and it is assigned before anything below reads it.
		msg = response;
		
		logger.debug("CayanDetailsTransactionResponse received:\n" + toString());
	
        try {
        	SOAPBody body = msg.getSOAPBody();
        				
        	QName QNAME 	= new QName(properties.getProperty("soap.xmlns.details_txn.rsp"),
        								properties.getProperty("soap.name.details_txn.rsp"));
        	
        	Iterator<?> iterator = body.getChildElements(QNAME);
        	// Only the first matching element is used. An empty iterator throws
        	// NoSuchElementException, which the catch below logs.
        	SOAPBodyElement bodyElement = (SOAPBodyElement) iterator.next();

        	iterator = bodyElement.getChildElements();
        	// The cast requires the first child to be a SOAPBodyElement; any other node type there
        	// throws ClassCastException, which is caught and logged.
        	SOAPBodyElement trResult = (SOAPBodyElement) iterator.next();

            iterator = trResult.getChildElements();
            while (iterator.hasNext()) {
            	SOAPElement element = (SOAPElement) iterator.next();
                
                // Matching uses only the local name and ignores case, so the prefix does not
                // matter. Unmatched names are skipped, and a repeated name keeps its last value.
                String name = element.getElementName().getLocalName();
                
                if ( "Status".equalsIgnoreCase(name) ) {
                	Status = element.getValue();

                } else if ( "ErrorMessage".equalsIgnoreCase(name) ) {
                	ErrorMessage = element.getValue();
                	
                } else if ( "TotalAmountApproved".equalsIgnoreCase(name) ) {
                	TotalAmountApproved = element.getValue();
                	
                } else if ( "RequestedAmount".equalsIgnoreCase(name) ) {
                	RequestedAmount = element.getValue();
                	
                } else if ( "ResponseType".equalsIgnoreCase(name) ) {
                	ResponseType = element.getValue();
                	
                }
            }
        } catch (Exception e) {
        	logger.error("CayanDetailsTransactionResponse error", e);
        }   
	}
	
	/**
	 * @return an unsuccessful EPS Result
	 */
	public EPSResult getEPSResult() {
		return new EPSResult(false);
	}
	
}
