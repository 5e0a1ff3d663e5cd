/*
 * Reads a signature reply held as XML text, exposes its Status, RequestID and SignatureData, and
 * turns the signature data into points through CayanUtils. A null or unparseable reply leaves the
 * document null, and the getters then return null or false.
 */
package valrorel.eft.cayan;

import java.awt.Point;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

public class GetSignatureResponse {
	private static final EPSLogger logger = EPSLogger.getEPSLogger(GetSignatureResponse.class);
	private XMLElement xmlDoc;
	
	public GetSignatureResponse(String httpResponse) {
		if( httpResponse!=null ) {
			try {
				xmlDoc = XMLFactory.createXMLElement(httpResponse);
			} catch (Exception e) {
				logger.error("GetSignatureResponse error", e);
			}
		}
	}

	public String getStatus() {
		if( xmlDoc!=null ) {
			XMLElement trnxResult = xmlDoc.getRootElement();
			return trnxResult.getChild("Status").getText();
			
		} 
		return null;
	}

	public String getSignatureData() {
		if( xmlDoc!=null ) {
			XMLElement trnxResult = xmlDoc.getRootElement();
			XMLElement signature = trnxResult.getChild("SignatureData");
			if( signature!=null ) {
				return signature.getText();
			}
		}
		return null;		
	}
	
	/**
	 * Returns null rather than an empty array when there is no SignatureData element.
	 */
	public Point[] getSignatureVector() {
		Point[] signature = null;
		String sig = getSignatureData();
		if( sig!=null ) {
			signature = CayanUtils.convertSignature(sig);
		}
		return signature;
	}
	
	public boolean isSuccessful() {
		// A null status compares unequal, so missing data yields false; "SUCCESS" and "success"
		// both count.
		return "Success".equalsIgnoreCase(getStatus());
	}

	public String getRequestID() {
		if( xmlDoc!=null ) {
			XMLElement trnxResult = xmlDoc.getRootElement();
			return trnxResult.getChild("RequestID").getText();
			
		} 
		return null;
	}	
	
}
