/*
 * Parses an HTTP response body into an XML document and exposes its Status and RequestID children
 * as text. When the body is null or fails to parse, the document stays null and both getters
 * return null.
 */
package valrorel.eft.cayan;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.opi.FormattedXML;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.opi.messages.xml.XMLElement;

public class GetAgreementResponse {
	private XMLElement xmlDoc=null;
	private static final EPSLogger logger = EPSLogger.getEPSLogger(GetAgreementResponse.class);

	public GetAgreementResponse(String httpResponse) {
		if( httpResponse!=null ) {
			try {
				xmlDoc = OPISession.parseXML(new FormattedXML(httpResponse));
			} catch (Exception e) {
				logger.error("GetAgreementResponse error", e);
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

	public String getRequestID() {
		if( xmlDoc!=null ) {
			XMLElement trnxResult = xmlDoc.getRootElement();
			return trnxResult.getChild("RequestID").getText();
			
		} 
		return null;
	}	
}
