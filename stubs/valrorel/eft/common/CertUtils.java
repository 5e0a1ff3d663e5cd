// Stand-in for the EFTLink framework's certificate utilities: only what the core calls.
package valrorel.eft.common;

import java.security.cert.X509Certificate;

public final class CertUtils
{
    private CertUtils()
    {
    }

    public static String getDetails(X509Certificate certificate)
    {
        return "Subject " + certificate.getSubjectX500Principal()
            + "\nIssuer  " + certificate.getIssuerX500Principal()
            + "\nSerial  " + certificate.getSerialNumber().toString(16)
            + "\nValid   " + certificate.getNotBefore() + " - " + certificate.getNotAfter();
    }
}
