/*
 * Contract for an object that exposes a certificate, its keystore and CA names, and a property set
 * that can be read and written.
 */
package valrorel.eft.cayan.encryption;

import java.security.cert.Certificate;

import valrorel.eft.interfaces.EPSFileProperties;

public interface CertificateInfoInterface {
    String getPropertyInfo(String key);

    void setPropertyInfo(String key, String value);

    Certificate getCertificate();

    String getCertificateKeystoreName();

    String getCertificateCA();

    void updateCertificate(String keyGenType, String cipherType, String keySize, String iterations);

    EPSFileProperties getProperties();
}
