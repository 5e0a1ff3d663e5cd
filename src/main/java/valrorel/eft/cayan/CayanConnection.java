/*
 * Sends SOAP requests to one configured service endpoint. The constructor maps a service index to
 * a property key, reads the endpoint URL from the properties and opens a SOAPConnection.
 * msgExchange then posts a CayanSoapMessage to that endpoint and returns the reply. When both
 * https.proxyHost and https.proxyPort are non-empty, each exchange wraps the endpoint in a URL
 * whose handler opens connections through that HTTP proxy with a configured connect timeout.
 */
package valrorel.eft.cayan;

import jakarta.xml.soap.SOAPConnection;
import jakarta.xml.soap.SOAPConnectionFactory;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import valrorel.eft.common.log.EPSLogger;

public class CayanConnection {

	public static final int CREATE_TXN_SERVICE 	= 0;
	public static final int CREDIT_SERVICE 		= 1;
	public static final int GIFT_SERVICE 		= 2;
	public static final int REPORT_SERVICE 		= 3;
	
	private SOAPConnection conn;
	private String service;
    private final CayanProperties properties;
	
	/**
	 * Indexed by the service constants, so the order must match 0 to 3. An index outside that
	 * range throws ArrayIndexOutOfBoundsException in the constructor.
	 */
	private String[] services = {
			"soap.service.create_txn",
			"soap.service.credit",
			"soap.service.gift",
			"soap.service.report"
	};
	
	private static final EPSLogger logger = EPSLogger.getEPSLogger(CayanConnection.class);
	
	public CayanConnection(int _service, CayanProperties properties) throws SOAPException {
	    this.properties = properties;
		service = properties.getProperty(services[_service]);
		// A missing property for the chosen service makes construction fail with SOAPException, so
		// a built instance always has a connection.
		if ( service != null ) {
			conn = SOAPConnectionFactory.newInstance().createConnection();
		} else {
			throw new SOAPException("service unknown");
		}
	}
	
	public SOAPMessage msgExchange(CayanSoapMessage request) throws SOAPException {
		logger.info("Sending request to " + service + "\n" + request.toString());
		
		String proxyHost = properties.getProperty("https.proxyHost");
		String proxyPort = properties.getProperty("https.proxyPort");
		
		URL endpoint = null;
		if ( isProxyEnabled(proxyHost, proxyPort) ) {
			logger.info("Proxy is enabled...");
			// The port must parse as an integer, or Integer.valueOf throws NumberFormatException
			// out of this method.
			SocketAddress sockaddr = new InetSocketAddress(proxyHost, Integer.valueOf(proxyPort));
			final Proxy proxy = new Proxy(Proxy.Type.HTTP, sockaddr);	
		
			try {
				endpoint = new URL(null, service, new URLStreamHandler() { 
			        @Override
		            protected URLConnection openConnection(URL url) throws IOException { 
			            // The handler opens its connection from a fresh URL with the same text, so
			            // the connection goes through the proxy instead of recursing into this
			            // handler.
			            URL clone = new URL(url.toString()); 
			            URLConnection connection = clone.openConnection(proxy); 
		                // The timeout is in seconds and defaults to 5, which is also kept when the
		                // property is not numeric. For example, "10" gives a 10000 ms connect
		                // timeout.
		                int timeout = 5;
		                try {
		                    timeout = Integer.parseInt(properties.getProperty("cayan.service.connect.timeout", "5"));
		                } catch (NumberFormatException nfe) {
		                    // Ignore
		                }
		                
		                connection.setConnectTimeout(timeout * 1000); // convert to milliseconds
			            return connection; 
			        }			
				}); 
			} catch (MalformedURLException e) {
				// If the URL cannot be built, endpoint stays null and the call below goes straight
				// to the service string without the proxy.
				logger.error(e);
			}
		}
		
		return conn.call(request.getSoapMessage(), endpoint != null ? endpoint : service);
	}
	
	private boolean isProxyEnabled(String proxyHost, String proxyPort) {
		return (proxyHost != null && !proxyHost.isEmpty() && proxyPort != null && !proxyPort.isEmpty());
	}
}
