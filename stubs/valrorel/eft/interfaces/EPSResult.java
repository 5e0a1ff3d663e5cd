// Stand-in for the EFTLink framework's payment result: plain fields behind the members the core calls.
package valrorel.eft.interfaces;

import java.awt.Point;
import java.math.BigDecimal;
import java.util.Date;

public class EPSResult
{
    private boolean successful;
    private int errorCode;
    private String authorisationCode;
    private String acquirerTransactionReference;
    private Date acquirerTimestamp;
    private String operatorMessage;
    private EPSCard card;
    private BigDecimal tender;
    private BigDecimal balance;
    private BigDecimal donation;
    private BigDecimal surcharge;
    private BigDecimal cashback;
    private BigDecimal gratuity;
    private Point[] signature;
    private String[] text;
    private String miscellaneousData;

    public EPSResult(boolean successful)
    {
        this.successful = successful;
    }

    /**
     * An unsuccessful result with an error code.
     */
    public EPSResult(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public boolean isSuccessful() { return successful; }
    public void setSuccessful(boolean successful) { this.successful = successful; }
    public int getErrorCode() { return errorCode; }
    public String getAuthorisationCode() { return authorisationCode; }
    public void setAuthorisationCode(String authorisationCode) { this.authorisationCode = authorisationCode; }
    public String getAcquirerTransactionReference() { return acquirerTransactionReference; }
    public void setAcquirerTransactionReference(String reference) { this.acquirerTransactionReference = reference; }
    public Date getAcquirerTimestamp() { return acquirerTimestamp; }
    public void setAcquirerTimestamp(Date acquirerTimestamp) { this.acquirerTimestamp = acquirerTimestamp; }
    public String getOperatorMessage() { return operatorMessage; }
    public void setOperatorMessage(String operatorMessage) { this.operatorMessage = operatorMessage; }
    public EPSCard getCard() { return card; }
    public void setCard(EPSCard card) { this.card = card; }
    public BigDecimal getTender() { return tender; }
    public void setTender(BigDecimal tender) { this.tender = tender; }
    public BigDecimal getBalance() { return balance; }
    public void setBalance(BigDecimal balance) { this.balance = balance; }
    public BigDecimal getDonation() { return donation; }
    public void setDonation(BigDecimal donation) { this.donation = donation; }
    public BigDecimal getSurcharge() { return surcharge; }
    public void setSurcharge(BigDecimal surcharge) { this.surcharge = surcharge; }
    public BigDecimal getCashback() { return cashback; }
    public void setCashback(BigDecimal cashback) { this.cashback = cashback; }
    public BigDecimal getGratuity() { return gratuity; }
    public void setGratuity(BigDecimal gratuity) { this.gratuity = gratuity; }
    public Point[] getSignature() { return signature; }
    public void setSignature(Point[] signature) { this.signature = signature; }
    public String[] getText() { return text; }
    public void setText(String[] text) { this.text = text; }
    public String getMiscellaneousData() { return miscellaneousData; }
    public void setMiscellaneousData(String miscellaneousData) { this.miscellaneousData = miscellaneousData; }
}
