/*
 * Wraps the XML reply to a start-order call and reports whether it succeeded and with what
 * message. The constructor parses the text once. A null or unparseable reply leaves the document
 * null, and both methods treat that as failure.
 */
package valrorel.eft.cayan;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.opi.FormattedXML;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.opi.messages.xml.XMLElement;

/**
 *
 * Start Order Response to decode the XML response and see commnunication status
 */
public class CayanStartOrderResponse {
    private static final EPSLogger logger = EPSLogger.getEPSLogger(CayanStartOrderResponse.class);

    private XMLElement xmlDoc = null;

    public CayanStartOrderResponse(String rsp) {
        if (null != rsp) {
            try {
                xmlDoc = OPISession.parseXML(new FormattedXML(rsp));
            } catch (Exception e) {
                logger.error("CayanStartOrderResponse error", e);
            }
        }
    }

    public boolean isSuccessful() {
        if (xmlDoc != null) {
            XMLElement trnxResult = xmlDoc.getRootElement();
            String status = trnxResult.getChild("Status").getText();
            // Succeeds only when the root's Status text equals "Success" ignoring case, so
            // "SUCCESS" also passes.
            return "Success".equalsIgnoreCase(status);
        }
        return false;
    }

    public String errMessage() {
        if (xmlDoc != null) {
            XMLElement trnxResult = xmlDoc.getRootElement();
            String msg = "";
            XMLElement responseMessage = trnxResult.getChild("ResponseMessage");
            // Falls back to "no response message" when the element is absent, and to "Start order
            // failed" when nothing was parsed.
            if (responseMessage != null) {
                msg = responseMessage.getText();
            } else {
                msg = "no response message";
            }
            return msg;
        }
        return "Start order failed";
    }

}
