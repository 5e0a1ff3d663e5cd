/*
 * Wraps the XML reply to a device status request and turns it into a CayanStatusInfo. The
 * constructor parses the text once and leaves the document null for null or unparseable text.
 * getInfo reads six child elements of the root and builds the info object from them.
 */
package valrorel.eft.cayan;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.opi.FormattedXML;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.opi.messages.xml.XMLElement;

/**
 *
 * Status Response to decode the XML response and see commnunication status
 */
public class CayanStatusResponse {
    private static final EPSLogger logger = EPSLogger.getEPSLogger(CayanStatusResponse.class);

    private XMLElement xmlDoc = null;

    public CayanStatusResponse(String rsp) {
        if (null != rsp) {
            try {
                xmlDoc = OPISession.parseXML(new FormattedXML(rsp));
            } catch (Exception e) {
                logger.error("CayanStatusResponse error", e);
            }
        }
    }

    public CayanStatusInfo getInfo() {
        if (xmlDoc != null) {
            // Any exception while reading the six children is logged and yields null, the same
            // result as an unparsed reply. CayanStatusManager skips the callback in that case.
            try {
                XMLElement statusResult = xmlDoc.getRootElement();
                String status = statusResult.getChild("Status").getText();
                String currentScreen = statusResult.getChild("CurrentScreen").getText();
                String responseMessage = statusResult.getChild("ResponseMessage").getText();
                String serialNumber = statusResult.getChild("SerialNumber").getText();
                String applicationVersion = statusResult.getChild("ApplicationVersion").getText();
                String osVersion = statusResult.getChild("OSVersion").getText();
                return new CayanStatusInfo(status, currentScreen, responseMessage, serialNumber,
                        applicationVersion, osVersion);
            } catch (Exception e) {
                logger.error("CayanStatusResponse error", e);
                return null;
            }
        }
        return null;
    }
}
