/*
 * Wraps the XML text of an add-item reply: the constructor parses it once into a tree, and
 * isSuccessful and errMessage both read children of the root element from that tree. A null or
 * unparsable reply leaves the tree null, so isSuccessful returns false and errMessage returns its
 * fixed default text.
 */
package valrorel.eft.cayan;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.opi.FormattedXML;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.opi.messages.xml.XMLElement;

public class CayanAddItemResponse {
    private static final EPSLogger logger = EPSLogger.getEPSLogger(CayanAddItemResponse.class);
    
    private XMLElement xmlDoc = null;
    
    public CayanAddItemResponse(String rsp) {
        if ( null != rsp ) {
            try {
                xmlDoc = OPISession.parseXML(new FormattedXML(rsp));
            } catch (Exception e) {
                logger.error("CayanAddItemResponse parsing error", e);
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
            // ResponseMessage is preferred over ErrorMessage, and the default text is used only
            // when neither child is present.
            XMLElement msg = trnxResult.getChild("ResponseMessage");
            if ( msg == null ) {
                msg = trnxResult.getChild("ErrorMessage");
            }
            return ( msg == null ) ? "Add item failed" : msg.getText();
        }
        
        return "Add item failed";
    }
    
}
