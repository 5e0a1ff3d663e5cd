package valrorel.eft.cayan;

import java.math.BigDecimal;
import java.util.List;

public class LineItemUpdate {
  private final List products;
  private final List tenders;
  private final BigDecimal runningTotal;
  private final BigDecimal runningTotalTax;

  public LineItemUpdate(List argProducts, List argTenders, BigDecimal argRunningTotal, BigDecimal argRunningTotalTax) {
    products = argProducts;
    tenders = argTenders;
    runningTotal = argRunningTotal;
    runningTotalTax = argRunningTotalTax;
  }

  public List getProducts() {
    return products;
  }

  public List getTenders() {
    return tenders;
  }

  public BigDecimal getRunningTotal() {
    return runningTotal;
  }

  public BigDecimal getRunningTotalTax() {
    return runningTotalTax;
  }
}
