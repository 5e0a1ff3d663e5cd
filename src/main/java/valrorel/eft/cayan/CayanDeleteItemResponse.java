/*
 * Reads the XML reply to a delete-item request, which the constructor parses once; a null or
 * unparsable reply leaves the tree null. isSuccessful requires a Status of Success, ignoring case.
 * errMessage checks ErrorMessage before ResponseMessage. When the reply parsed but both elements
 * are absent, it logs a warning and returns an empty string. Only an unparsed reply yields the
 * fixed default text.
 */
package valrorel.eft.cayan;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.opi.FormattedXML;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.opi.messages.xml.XMLElement;

public class CayanDeleteItemResponse {
    private static final EPSLogger logger = EPSLogger.getEPSLogger(CayanDeleteItemResponse.class);
    
    private XMLElement xmlDoc = null;
    
    public CayanDeleteItemResponse(String rsp) {
        if ( null != rsp ) {
            try {
                xmlDoc = OPISession.parseXML(new FormattedXML(rsp));
            } catch (Exception e) {
                logger.error("CayanDeleteItemResponse error", e);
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
            XMLElement errorResponse = trnxResult.getChild("ErrorMessage");
            if ( errorResponse == null ) {
                errorResponse = trnxResult.getChild("ResponseMessage");
            }
            
            String msg = "";
            if ( errorResponse != null ) {
                msg = errorResponse.getText();
            } else {
                logger.warn("The expected ErrorMessage/ResponseMessage element is missing!");
            }
            
            return msg;
        }
        
        return "Delete item failed";
    }
    
}
