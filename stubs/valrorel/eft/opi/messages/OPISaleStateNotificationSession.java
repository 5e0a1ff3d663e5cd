// Stand-in for the EFTLink framework's sale state notification: the POS sale's lines, tenders and totals.
package valrorel.eft.opi.messages;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSTender;

public class OPISaleStateNotificationSession extends OPISession
{
    private final List<EPSProduct> products = new ArrayList<>();
    private final List<EPSTender> tenders = new ArrayList<>();
    private BigDecimal runningTotal;
    private BigDecimal runningTotalTax;

    public OPISaleStateNotificationSession(String workstationID)
    {
        super(workstationID);
    }

    public List<EPSProduct> getProducts() { return products; }
    public List<EPSTender> getTenders() { return tenders; }
    public BigDecimal getRunningTotal() { return runningTotal; }
    public void setRunningTotal(BigDecimal runningTotal) { this.runningTotal = runningTotal; }
    public BigDecimal getRunningTotalTax() { return runningTotalTax; }
    public void setRunningTotalTax(BigDecimal runningTotalTax) { this.runningTotalTax = runningTotalTax; }
}
