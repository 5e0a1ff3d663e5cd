/*
 * Parses the XML reply to a customer-input prompt once in the constructor and exposes its status
 * and captured value. getStatus returns the root's Status text, or null when nothing was parsed.
 * isSuccessful builds on getStatus, so a null status gives false. getCapturedData returns the text
 * of the first Value under Values, or null when Values is absent or the reply was not parsed.
 */
package valrorel.eft.cayan;

import java.util.List;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.opi.FormattedXML;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.opi.messages.xml.XMLElement;

public class CayanGetCustomerInputResponse {
    
    private static final EPSLogger logger = EPSLogger.getEPSLogger(CayanGetCustomerInputResponse.class);
    
    private XMLElement xmlDoc = null;
    
    public CayanGetCustomerInputResponse(String response) {
        if (response != null) {
            try {
                xmlDoc = OPISession.parseXML(new FormattedXML(response));
            } catch (Exception e) {
                logger.error("CayanGetCustomerInputResponse error", e);
            }
        }
    }
    
    public String getStatus() {
        if (xmlDoc != null) {
            XMLElement trnxResult = xmlDoc.getRootElement();
            return trnxResult.getChild("Status").getText();
        }
        
        return null;
    }
    
    public boolean isSuccessful() {
        return "Success".equalsIgnoreCase(getStatus());
    }
    
    public String getCapturedData() {
        if (xmlDoc != null) {
            XMLElement trnxResult = xmlDoc.getRootElement();
            XMLElement valuesElement = trnxResult.getChild("Values");
            if (valuesElement != null) {
                List<XMLElement> values = valuesElement.getChildren("Value");
                // When the list is empty the loop body never runs, and the method falls through to
                // return null.
                for(XMLElement value : values) {
                    // Only the first value is returned
                    return value.getText();
                }
            }
        }
        return null;
    }

}
