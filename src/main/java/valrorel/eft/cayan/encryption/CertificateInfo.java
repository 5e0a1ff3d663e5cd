/*
 * Holds one X.509 certificate and a property set, and obtains the certificate when it is
 * constructed. It first asks CertificateManager for the copy saved in the named keystore. Only
 * when none is found does it parse the CA file under the instance root, save the result into that
 * keystore and then remove the file, so later instances read from the keystore instead. Property
 * reads and writes go straight to the EPSFileProperties object passed in.
 */
package valrorel.eft.cayan.encryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSFileProperties;

public class CertificateInfo implements CertificateInfoInterface
{
    private static final EPSLogger logger = EPSLogger.getEPSLogger(CertificateInfo.class);

    private EPSFileProperties props;

    private Certificate certificate;
    private String certificateKeystore;
    private String certificateCA;

    public CertificateInfo(String certificateKeystore, String certificateCA, EPSFileProperties props)
    {
        this.props = props;
        this.certificateKeystore = certificateKeystore;
        this.certificateCA = certificateCA;

        this.certificate =
            CertificateManager.loadCertificateFromKeystore(certificateKeystore);

        // A null result covers both an absent keystore entry and one that could not be parsed,
        // because the loader logs and returns null in each case.
        if (null == this.certificate)
        {
            EFTLink.checkExists(certificateCA, 0);

            InputStream inStream = null;

            try
            {
                logger.info("Store Certificate in " + certificateKeystore);

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                File certFile = new File(EFTLink.INSTANCE_ROOT(),certificateCA);
                inStream = new FileInputStream(certFile);
                this.certificate = cf.generateCertificate(inStream);

                // Saving into the keystore lets the next construction skip the file import
                // entirely.
                if (this.certificate != null)
                    CertificateManager.storeCertificate(this.certificate, certificateKeystore);
                else
                    logger.error("failed to store certificate " + certFile.getAbsolutePath());
            }
            catch (Exception e)
            {
                // Any read or parse failure is only logged, which leaves the certificate null for
                // callers of getCertificate.
                logger.error("failed to store certificate", e);
            }
            finally
            {
                try { if (inStream != null) inStream.close(); }
                catch (Exception e) { }
            }

            // The CA file is removed whether or not the import above succeeded, since this block
            // runs after the try/catch in every case.
            try
            {
                File fc = new File(EFTLink.INSTANCE_ROOT(),certificateCA);
                if (fc.exists()) fc.delete();
            }
            catch (Exception e)
            {
                logger.error("failed to delete certificate",e);
            }
        }
    }

    @Override
    public String getPropertyInfo(String propertyKey)
    {
        return this.props.getProperty(propertyKey);
    }

    /**
     * Unlike setPropertyInfo, this also calls store() so the change is written out at once.
     */
    public void setAndStorePropertyInfo(String propertyKey, String propertyValue)
    {
        this.props.setProperty(propertyKey, propertyValue);
        this.props.store();
    }

    @Override
    public void setPropertyInfo(String propertyKey, String propertyValue)
    {
        this.props.setProperty(propertyKey, propertyValue);
    }

    @Override
    public void updateCertificate(String keyGenType, String cipherType, String keySize, String iterations) {
        // Not implemented
    }

    @Override
    public Certificate getCertificate()
    {
        return certificate;
    }

    @Override
    public String getCertificateKeystoreName()
    {
        return certificateKeystore;
    }

    @Override
    public String getCertificateCA()
    {
        return certificateCA;
    }

    @Override
    public EPSFileProperties getProperties()
    {
        return props;
    }
}
