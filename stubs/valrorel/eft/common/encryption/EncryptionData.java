// Stand-in for the EFTLink framework's encrypted value: hex data and hex IV.
package valrorel.eft.common.encryption;

public class EncryptionData
{
    private final String encryptedData;
    private final String encryptedDataIV;

    public EncryptionData(String encryptedDataHexString, String encryptedDataIVHexString)
    {
        encryptedData = encryptedDataHexString;
        encryptedDataIV = encryptedDataIVHexString;
    }

    public String getEncryptedDataHexString()
    {
        return encryptedData;
    }

    public String getEncryptedDataIVHexString()
    {
        return encryptedDataIV;
    }
}
