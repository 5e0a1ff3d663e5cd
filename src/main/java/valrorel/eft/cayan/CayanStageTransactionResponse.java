/*
 * Parses the service's reply to a stage-transaction request and extracts a transport key and a
 * validation key. All work happens in the constructor: it logs the message, finds the response
 * element named by properties, takes its first child as the result and scans that result's
 * children. Any failure is logged and leaves both keys null, which the getters then return.
 */
package valrorel.eft.cayan;

import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPBodyElement;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPMessage;

import java.util.Iterator;

import javax.xml.namespace.QName;

import valrorel.eft.common.log.EPSLogger;

public class CayanStageTransactionResponse extends CayanSoapMessage {
    private static final EPSLogger logger = EPSLogger.getEPSLogger(CayanStageTransactionResponse.class);

    private String transportKey = null;
    private String validationKey = null;

    public CayanStageTransactionResponse(SOAPMessage response, CayanProperties properties) {
        msg = response;
        logger.info("CayanStageTransactionResponse received:\n" + toString());
        try {
            SOAPBody body = msg.getSOAPBody();
            QName QNAME = new QName(
                    properties.getProperty("soap.xmlns.create_txn.rsp"),
                    properties.getProperty("soap.name.create_txn.rsp"));
            Iterator iterator = body.getChildElements(QNAME);
            // Only the first matching response element and its first child are read. If either is
            // absent, next() throws, the catch below logs it, and both keys stay null.
            SOAPBodyElement bodyElement = (SOAPBodyElement) iterator.next();
            iterator = bodyElement.getChildElements();
            SOAPBodyElement trResult = (SOAPBodyElement) iterator.next();
            iterator = trResult.getChildElements();
            while (iterator.hasNext()) {
                SOAPElement element = (SOAPElement) iterator.next();
                String name = element.getElementName().getLocalName();
                // Names are matched ignoring case, other children are skipped, and a repeated name
                // keeps its last value.
                if (name.equalsIgnoreCase("TransportKey")) {
                    transportKey = element.getValue();
                } else if (name.equalsIgnoreCase("ValidationKey")) {
                    validationKey = element.getValue();
                }

            }
        } catch (Exception e) {
            logger.error("CayanStageTransactionResponse error", e);
        }

    }

    public String getTransportKey() {
        return transportKey;
    }

    public String getValidationKey() {
        return validationKey;
    }
}
