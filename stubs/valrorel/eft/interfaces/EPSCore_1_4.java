// Stand-in for the EFTLink framework's payment core interface: what a host calls on a core.
package valrorel.eft.interfaces;

public interface EPSCore_1_4
{
    void init(EPSHost host, String[] params, EPSProperties epsProperties);

    String getId();

    EPSResult logon(String posID, String storeID, String operatorID);

    EPSResult logon(String posID, String operatorID);

    EPSResult logon(String posID);

    EPSResult logoff();

    EPSResult authorise(EPSRequest request);

    DeviceResponse deviceAccess(DeviceRequest deviceRequest);

    void maintenance();

    EPSResult reconciliation(int reconciliationType);

    void posTransactionInProgress(boolean posTransactionInProgress);

    void posTransactionInProgress(long transactionNumber);

    void abort();

    void shutdown();
}
