// Stand-in for the EFTLink framework's key store: named byte values kept in a file in the instance root.
package valrorel.eft.interfaces;

import java.util.Base64;

public class EPSKeyStoreManager
{
    private final EPSFileProperties store;

    public EPSKeyStoreManager(String fileName)
    {
        store = new EPSFileProperties(fileName);
    }

    public void putBytes(String alias, byte[] bytes)
    {
        store.setProperty(alias, Base64.getEncoder().encodeToString(bytes));
        store.store();
    }

    public byte[] getBytes(String alias)
    {
        String value = store.getProperty(alias);
        return value == null ? null : Base64.getDecoder().decode(value);
    }
}
