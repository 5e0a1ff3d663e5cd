/*
 * Turns the XML reply to a keyed sale into an EPSResult. The constructor parses the text once.
 * getEPSResult starts from an unsuccessful result and sets success only when the parsed root's
 * Status equals Success, ignoring case. A null or unparsable reply leaves the result unsuccessful.
 */
package valrorel.eft.cayan;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.opi.FormattedXML;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.opi.messages.xml.XMLElement;

public class CayanKeyedSaleResponse {
    private static final EPSLogger logger = EPSLogger.getEPSLogger(CayanKeyedSaleResponse.class);
    
    private XMLElement xmlDoc = null;
    
    public CayanKeyedSaleResponse(String rsp) {
        if ( null != rsp ) {
            try {
                xmlDoc = OPISession.parseXML(new FormattedXML(rsp));
            } catch (Exception e) {
                logger.error("CayanKeyedSaleResponse error", e);
            }
        }
    }

    public EPSResult getEPSResult() {
        EPSResult result = new EPSResult(false);
        if ( xmlDoc != null ) {
            XMLElement trnxResult = xmlDoc.getRootElement();
            String status = trnxResult.getChild("Status").getText();
            result.setSuccessful("Success".equalsIgnoreCase(status));
        }
        
        return result;
    }
}
