/*
 * Reads the XML reply to an end-order request, which the constructor parses once. isSuccessful is
 * true only for a Status of Success in any case, and false when the reply was null or failed to
 * parse. errMessage prefers ResponseMessage, then ErrorMessage, and falls back to "End order
 * failed" when neither exists or nothing was parsed.
 */
package valrorel.eft.cayan;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.opi.FormattedXML;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.opi.messages.xml.XMLElement;

public class CayanEndOrderResponse {
    private static final EPSLogger logger = EPSLogger.getEPSLogger(CayanEndOrderResponse.class);
    
    /**
     * Stays null when the reply is null or parsing throws, and every reader checks it first.
     */
    private XMLElement xmlDoc = null;
    
    public CayanEndOrderResponse(String rsp) {
        if ( null != rsp ) {
            try {
                xmlDoc = OPISession.parseXML(new FormattedXML(rsp));
            } catch (Exception e) {
                logger.error("CayanEndOrderResponse error", e);
            }
        }
    }
    
    public boolean isSuccessful() {
        if ( xmlDoc != null ) {
            XMLElement trnxResult = xmlDoc.getRootElement();
            String status = trnxResult.getChild("Status").getText();
            return "Success".equalsIgnoreCase(status);
        }
        
        return false;
    }
    
    public String errMessage() {
        if ( xmlDoc != null ) {
            XMLElement trnxResult = xmlDoc.getRootElement();
            XMLElement msg = trnxResult.getChild("ResponseMessage");
            if ( msg == null ) {
                msg = trnxResult.getChild("ErrorMessage");
            }
            return ( msg == null ) ? "End order failed" : msg.getText();
        }
        
        return "End order failed";
    }
    
}
