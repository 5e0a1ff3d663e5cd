/*
 * Static helpers that fetch, persist and use one X.509 certificate. downloadCertificate performs a
 * TLS handshake through a trust manager that records the chain the server presents, so the
 * server's certificate is captured even when the handshake is rejected; it can also write that
 * certificate to a file. storeCertificate and loadCertificateFromKeystore write and read the DER
 * bytes under the same fixed alias, so whatever one stores the other returns.
 * createSSLSocketFactory builds a socket factory that trusts only the given certificate. Failures
 * are logged rather than thrown, and the methods that return a value give null on failure.
 */
package valrorel.eft.cayan.encryption;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import valrorel.eft.common.CertUtils;
import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSKeyStoreManager;

public class CertificateManager
{
	private static final EPSLogger log = EPSLogger.getEPSLogger(CertificateManager.class);

	/**
	 * Wraps the default trust manager; only server checks are supported, and the other
	 * trust-manager calls throw UnsupportedOperationException.
	 */
	private static class SavingTrustManager implements X509TrustManager
	{

		private final X509TrustManager tm;

		/**
		 * The last chain a server offered; null until checkServerTrusted runs.
		 */
		private X509Certificate[] chain;

		SavingTrustManager(X509TrustManager tm) {
			this.tm = tm;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
            throw new UnsupportedOperationException();
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException
		{
            throw new UnsupportedOperationException();
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException
		{
			// The chain is saved before delegating, so it stays available even when the delegate
			// throws for an untrusted server.
			this.chain = chain;
			tm.checkServerTrusted(chain, authType);
		}

	}

	/**
	 * Same as the three-argument form, but writes no output file.
	 */
	protected static Certificate downloadCertificate(String serverIP, int serverPort)
    {
        return downloadCertificate(serverIP, serverPort, null);
    }

    protected static Certificate downloadCertificate(String serverIP, int serverPort, String certificateFilename)
	{
		X509Certificate certificate = null;
		KeyStore ks = null;

		log.info("Downloading certificate from " + serverIP + ":" + serverPort);

		SSLSocket socket = null;

		try
		{
			SSLContext context = SSLContext.getInstance("TLS");

			TrustManagerFactory tmf =	TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

			// Initialising with a null KeyStore makes the factory use the platform's default trust
			// store, so the handshake succeeds only for servers that chain to a root trusted by
			// default.
			tmf.init(ks);

			X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

            SavingTrustManager tm = new SavingTrustManager(defaultTrustManager);

			context.init(null, new TrustManager[] { tm }, null);

			SSLSocketFactory factory = context.getSocketFactory();

			log.info("Opening connection to " + serverIP + ":" + serverPort + "...");

			socket = (SSLSocket) factory.createSocket(serverIP, serverPort);

			// A 10-second read timeout keeps the handshake from blocking indefinitely on a server
			// that never answers.
			socket.setSoTimeout(10000);

			try
			{
				log.info("Starting SSL handshake...");

				// An untrusted server makes this throw SSLException, which is logged and ignored
				// because the trust manager has already captured the chain.
				socket.startHandshake();
				socket.close();

                log.info("No errors, certificate is already trusted");
			}
			catch (SSLException e)
			{
			    log.error("CertificateManager error",e);
			}
            finally
            {
                try
                {
                    socket.close();
                    socket = null;
                }
                catch (Exception e)
                {
                    log.error("CertificateManager error",e);
                }
            }

			// Stays null if the connection failed before the server sent its certificates.
			X509Certificate[] chain = tm.chain;

			if (chain == null)
			{
				log.error("Could not obtain server certificate chain");
			}
			else
			{
				log.info("Server sent " + chain.length + " certificate(s):");

				// digest() resets each MessageDigest, so every certificate's fingerprint covers
				// only its own encoding.
				MessageDigest sha1 = MessageDigest.getInstance("SHA1");
				MessageDigest md5 = MessageDigest.getInstance("MD5");

				for (int i = 0; i < chain.length; i++)
				{
					X509Certificate cert = chain[i];
					log.info(" " + (i + 1) + " Subject " + cert.getSubjectDN());
					log.info("   Issuer  " + cert.getIssuerDN());
					sha1.update(cert.getEncoded());
					log.info("   sha1    " + toHexString(sha1.digest()));
					md5.update(cert.getEncoded());
					log.info("   md5     " + toHexString(md5.digest()));
				}

				// Index 0 is the server's own certificate, which TLS sends first in the chain; any
				// intermediate and root certificates after it are only logged.
				int k = 0;

				if (chain.length >= (k + 1))
				{
					certificate = chain[k];
					log.info("Using certificate #" + (k + 1) + ":\n" + certificate);

					if (certificateFilename != null)
					{
						FileOutputStream fos = null;

                        try
                        {
                            fos = new FileOutputStream(certificateFilename);
                            // Writes the DER encoding, the same binary form that storeCertificate
                            // saves through getEncoded.
                            fos.write(certificate.getEncoded());
                            fos.flush();

                            log.info("Created local certificate " + certificateFilename);
                        }
                        catch (Exception e)
                        {
                            log.error("failed to create local certificate file",e);
                        }
                        finally
                        {
                            try { if (fos != null) fos.close(); } catch (Exception e) { log.error("CertificateManager error",e);}
                        }
					}
				}
			}
		}
		catch (Exception e)
		{
		    log.error("failed to read security certificate from server",e);
		}
		finally
		{
		    if (socket != null)
		    {
		        try
		        {
		            socket.close();
		            socket = null;
		        }
		        catch (Exception e) { }
		    }
		}

		return certificate;
	}

	public static void storeCertificate(Certificate certificate, String keystore)
    {
		try
		{
			EPSKeyStoreManager epsKeyStore = new EPSKeyStoreManager(keystore);
            // The fixed alias must match the one used by loadCertificateFromKeystore.
            String alias = "certificate";
			epsKeyStore.putBytes(alias, certificate.getEncoded());
		}
		catch (Exception e) { log.error("failed to store certificate",e); }
    }

	protected static Certificate loadCertificateFromFile(String filename)
	{
		InputStream is = null;
		Certificate certificate = null;

		try
		{
			// A copy bundled on the classpath under /keys takes precedence over a file in the
			// instance root.
			URL url = new Object().getClass().getResource("/keys" + File.separator + filename);

			if (url != null)
				is = url.openStream();
			else
				is = new FileInputStream(new File(EFTLink.INSTANCE_ROOT(),filename));

			BufferedInputStream bis = new BufferedInputStream(is);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			certificate = cf.generateCertificate(bis);
		}
		catch (Exception e)
		{
			log.error("failed to load certificate from file " + filename, e);
		}
		finally
		{
			try { if (is != null) is.close(); } catch (Exception e) { log.error("CertificateManager error",e);}
		}

		return certificate;
	}

    public static Certificate loadCertificateFromKeystore(String keystoreFilename)
    {
        Certificate certificate = null;

        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            EPSKeyStoreManager epsKeyStoreManager = new EPSKeyStoreManager(keystoreFilename);
            String alias = "certificate";

            byte[] certBytes = epsKeyStoreManager.getBytes(alias);

            // Null bytes mean nothing was stored under the alias, and the caller then receives
            // null.
            if (certBytes != null)
                certificate = cf.generateCertificate(new ByteArrayInputStream(certBytes));
            else
                log.error("failed to load certificate from keystore " + keystoreFilename);
        }
        catch (Exception e) { log.error("failed to load certificate from keystore " + keystoreFilename, e); }

        return certificate;
    }

    public static SSLSocketFactory createSSLSocketFactory(Certificate certificate)
    {
		SSLSocketFactory factory = null;

		try
		{
			KeyStore keystore = KeyStore.getInstance("JKS");
            // Loading with null creates an empty in-memory keystore, which must happen before any
            // entry can be added.
            keystore.load(null);

            String alias = "certificate";

            keystore.setCertificateEntry(alias, certificate);

			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");

            // With this keystore as their only source, the trust managers accept only servers
            // whose chains validate against the given certificate.
            tmf.init(keystore);

			SSLContext sslContext = SSLContext.getInstance("TLS");

			sslContext.init(null, tmf.getTrustManagers(), null);

			if (certificate != null)
			{
				log.info("SSLSocketFactory using\n" + CertUtils.getDetails((X509Certificate)certificate));
			}
			else
			{
				log.error("SSLSocketFactory certificate missing");
			}

			// The method returns null when any step above throws.
			factory = sslContext.getSocketFactory();
		}
		catch (Exception e)
		{
			log.error("failed to create TLS socket factory", e);
		}

		return factory;
	}

	/**
	 * Formats one byte as two uppercase hex digits: for example, -1 becomes 255, which splits into
	 * 15 and 15 and gives "FF", while 58 splits into 3 and 10 and gives "3A".
	 */
	private static String hex(byte value) {
		byte[] buff = new byte[2];

        int unsigned = value;
		if (unsigned < 0)
			unsigned += 256;

        int topByte = unsigned / 16;
		if (topByte < 10)
			buff[0] = (byte) ('0' + topByte);
		else
			buff[0] = (byte) ('A' + topByte - 10);

        int bottomByte = unsigned % 16;
		if (bottomByte < 10)
			buff[1] = (byte) ('0' + bottomByte);
		else
			buff[1] = (byte) ('A' + bottomByte - 10);

		return new String(buff);
	}

	/**
	 * Appends a trailing space after each byte's pair, so the bytes 0x3A and 0xFF produce "3A FF
	 * ".
	 */
	private static String toHexString(byte[] buff) {
		String text = "";

		for (int i = 0; i < buff.length; i++) {
			text += hex(buff[i]) + " ";
		}

		return text;
	}
}
