// Stand-in for the EFTLink framework's POS session (OPI): the request the host is serving.
package valrorel.eft.opi.messages;

import valrorel.eft.opi.FormattedXML;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

public class OPISession
{
    private final String workstationID;
    private String requestSubType;

    public OPISession(String workstationID)
    {
        this.workstationID = workstationID;
    }

    public static XMLElement parseXML(FormattedXML xml) throws Exception
    {
        return XMLFactory.createXMLElement(xml.toString());
    }

    public String getWorkstationID() { return workstationID; }
    public String getRequestSubType() { return requestSubType; }
    public void setRequestSubType(String requestSubType) { this.requestSubType = requestSubType; }
}
