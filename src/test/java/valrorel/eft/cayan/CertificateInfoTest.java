/*
 * Checks that CertificateInfo takes a CA certificate file placed in the instance root into the
 * keystore. Afterwards the placed file is gone, the keystore holds the same certificate, and a
 * second CertificateInfo with no file present returns it from the keystore.
 */
package valrorel.eft.cayan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valrorel.eft.cayan.encryption.CertificateInfo;
import valrorel.eft.cayan.encryption.CertificateManager;
import valrorel.eft.interfaces.EPSFileProperties;

class CertificateInfoTest
{
    @TempDir
    Path root;

    @Test
    void placedCertificateIsKeptInTheKeystoreAndReadBack() throws Exception
    {
        // Points the instance root at this test's temporary directory, so the file placed and
        // checked below lives there.
        System.setProperty("eftlink.root", root.toString());
        Path placed = root.resolve(CayanMerchantInfo.CERTIFICATE_CA_FILENAME);
        try (InputStream in = getClass().getResourceAsStream("/test-ca.crt"))
        {
            Files.copy(in, placed);
        }

        Certificate kept = new CertificateInfo(CayanMerchantInfo.CERTIFICATE_KEYSTORE,
            CayanMerchantInfo.CERTIFICATE_CA_FILENAME, new EPSFileProperties(CayanCore.DYNAMIC_PROPERTIES)).getCertificate();

        assertNotNull(kept);
        assertFalse(Files.exists(placed));
        assertEquals(kept, CertificateManager.loadCertificateFromKeystore(CayanMerchantInfo.CERTIFICATE_KEYSTORE));
        // taken once: a later start reads the keystore
        assertEquals(kept, new CertificateInfo(CayanMerchantInfo.CERTIFICATE_KEYSTORE,
            CayanMerchantInfo.CERTIFICATE_CA_FILENAME, new EPSFileProperties(CayanCore.DYNAMIC_PROPERTIES)).getCertificate());
    }
}
