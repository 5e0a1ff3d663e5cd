// Stand-in for the EFTLink framework's original transaction of a void or capture.
package valrorel.eft.interfaces;

public class EPSOriginalTransaction
{
    private String acquirerTransactionReference;

    public String getAcquirerTransactionReference() { return acquirerTransactionReference; }
    public void setAcquirerTransactionReference(String reference) { this.acquirerTransactionReference = reference; }
}
