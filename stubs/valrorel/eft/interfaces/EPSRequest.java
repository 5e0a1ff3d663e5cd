// Stand-in for the EFTLink framework's payment request: plain fields behind the members the core calls.
package valrorel.eft.interfaces;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class EPSRequest
{
    private int action;
    private BigDecimal value;
    private String fullTransactionNumber;
    private boolean customerNotPresent;
    private EPSCard card;
    private EPSOriginalTransaction originalTransaction;
    private String miscellaneousData;
    private List<EPSProduct> products = new ArrayList<>();

    public EPSRequest(int action, BigDecimal value, String fullTransactionNumber)
    {
        this.action = action;
        this.value = value;
        this.fullTransactionNumber = fullTransactionNumber;
    }

    public int getAction() { return action; }
    public BigDecimal getValue() { return value; }
    public String getFullTransactionNumber() { return fullTransactionNumber; }
    public boolean isCustomerNotPresent() { return customerNotPresent; }
    public void setCustomerNotPresent(boolean customerNotPresent) { this.customerNotPresent = customerNotPresent; }
    public EPSCard getCard() { return card; }
    public void setCard(EPSCard card) { this.card = card; }
    public EPSOriginalTransaction getOriginalTransaction() { return originalTransaction; }
    public void setOriginalTransaction(EPSOriginalTransaction originalTransaction) { this.originalTransaction = originalTransaction; }
    public String getMiscellaneousData() { return miscellaneousData; }
    public void setMiscellaneousData(String miscellaneousData) { this.miscellaneousData = miscellaneousData; }
    public List<EPSProduct> getProducts() { return products; }
}
