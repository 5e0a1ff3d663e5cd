// Stand-in for the EFTLink framework's host interface: what a core calls on its host.
package valrorel.eft.interfaces;

import valrorel.eft.opi.messages.OPISession;

public interface EPSHost
{
    void display(String text);

    void display(String text, boolean wait);

    DeviceResponse deviceAccess(DeviceRequest request);

    OPISession getSession();
}
