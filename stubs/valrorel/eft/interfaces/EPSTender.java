// Stand-in for the EFTLink framework's tender line of a sale.
package valrorel.eft.interfaces;

import java.math.BigDecimal;

public class EPSTender
{
    private String id;
    private BigDecimal value;
    private int lineItem;

    public EPSTender(String id, BigDecimal value)
    {
        this.id = id;
        this.value = value;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public BigDecimal getValue() { return value; }
    public int getLineItem() { return lineItem; }
    public void setLineItem(int lineItem) { this.lineItem = lineItem; }
}
