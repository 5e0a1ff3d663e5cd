/*
 * Immutable snapshot of a basket update: the product and tender lists plus the running total and
 * tax. The lists are kept as the caller passed them, not copied, so later changes to those lists
 * show through the getters.
 */
package valrorel.eft.cayan;

import java.math.BigDecimal;
import java.util.List;

import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSTender;

public class LineItemUpdate {
  private final List<EPSProduct> products;
  private final List<EPSTender> tenders;
  private final BigDecimal runningTotal;
  private final BigDecimal runningTotalTax;

  public LineItemUpdate(List<EPSProduct> argProducts, List<EPSTender> argTenders, BigDecimal argRunningTotal, BigDecimal argRunningTotalTax) {
    products = argProducts;
    tenders = argTenders;
    runningTotal = argRunningTotal;
    runningTotalTax = argRunningTotalTax;
  }

  public List<EPSProduct> getProducts() {
    return products;
  }

  public List<EPSTender> getTenders() {
    return tenders;
  }

  public BigDecimal getRunningTotal() {
    return runningTotal;
  }

  public BigDecimal getRunningTotalTax() {
    return runningTotalTax;
  }
}
