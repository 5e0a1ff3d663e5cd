// Stand-in for the EFTLink framework's sale line: plain fields behind the members the core calls.
package valrorel.eft.interfaces;

import java.math.BigDecimal;

public class EPSProduct
{
    private String id;
    private String description;
    private BigDecimal quantity;
    private BigDecimal unitPrice;
    private BigDecimal value;
    private BigDecimal originalValue;
    private String unitMeasure;
    private boolean fuel;
    private int lineItem;

    public EPSProduct(String id, String description, BigDecimal quantity, BigDecimal unitPrice, BigDecimal value, BigDecimal originalValue)
    {
        this.id = id;
        this.description = description;
        this.quantity = quantity;
        this.unitPrice = unitPrice;
        this.value = value;
        this.originalValue = originalValue;
    }

    public String getId() { return id; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public BigDecimal getQuantity() { return quantity; }
    public BigDecimal getUnitPrice() { return unitPrice; }
    public BigDecimal getValue() { return value; }
    public BigDecimal getOriginalValue() { return originalValue; }
    public String getUnitMeasure() { return unitMeasure; }
    public boolean isFuel() { return fuel; }
    public int getLineItem() { return lineItem; }
    public void setLineItem(int lineItem) { this.lineItem = lineItem; }
}
