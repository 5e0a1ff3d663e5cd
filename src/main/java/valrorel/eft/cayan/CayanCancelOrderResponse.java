/*
 * Interprets the XML reply to a cancel-order request, which the constructor parses once.
 * isSuccessful accepts three outcomes as a completed cancel: a Status of Success, a Status of
 * Cancelled, or a Status of Failed whose message is the idle-screen text. Any other status counts
 * as not cancelled, as does a reply that was null or failed to parse. errMessage prefers
 * ResponseMessage, then ErrorMessage, then a fixed default.
 */
package valrorel.eft.cayan;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.opi.FormattedXML;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.opi.messages.xml.XMLElement;

public class CayanCancelOrderResponse {
    private static final EPSLogger logger = EPSLogger.getEPSLogger(CayanCancelOrderResponse.class);
    
    private XMLElement xmlDoc = null;
    
    public CayanCancelOrderResponse(String rsp) {
        if ( null != rsp ) {
            try {
                xmlDoc = OPISession.parseXML(new FormattedXML(rsp));
            } catch (Exception e) {
                logger.error("CayanCancelOrderResponse parsing error", e);
            }
        }
    }
    
    public boolean isSuccessful() {
        if ( xmlDoc != null ) {
            XMLElement trnxResult = xmlDoc.getRootElement();
            String status = trnxResult.getChild("Status").getText();
            // Each accepted outcome is logged at warn level before returning true, and every
            // comparison ignores case.
            if ( "Success".equalsIgnoreCase(status) ) {
                logger.warn("Cancel returned success");
                return true;
            } else if ( "Cancelled".equalsIgnoreCase(status) ) {
                logger.warn("Cancel returned cancelled");
                return true;
            } else if ( "Failed".equalsIgnoreCase(status) ) {
                // Reusing errMessage applies the same ResponseMessage-then-ErrorMessage order
                // here, so the idle-screen text may arrive in either element.
                String responseMessage = errMessage();
                if ( "Cannot Cancel In Idle Screen".equalsIgnoreCase(responseMessage) ) {
                    logger.warn("Ignoring cancel in idle screen error");
                    return true; // Treat this failure as a successful cancel
                }
            }
        }
        
        // Also reached for Failed with any other message and for unrecognised statuses.
        return false;
    }
    
    public String errMessage() {
        if ( xmlDoc != null ) {
            XMLElement trnxResult = xmlDoc.getRootElement();
            XMLElement msg = trnxResult.getChild("ResponseMessage");
            if ( msg == null ) {
                msg = trnxResult.getChild("ErrorMessage");
            }
            return ( msg == null ) ? "Cancel order failed" : msg.getText();
        }
        
        return "Cancel order failed";
    }
    
}
