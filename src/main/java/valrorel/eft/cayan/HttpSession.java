/*
 * Runs one HTTP GET on its own thread as soon as it is constructed and stores the body as a single
 * string. The constructing thread is remembered and interrupted once the body is ready, so it can
 * sleep or block until then. getResponse then returns the text, or null if the request failed. The
 * connection is shared through synchronized accessors and set to null when the worker ends.
 */
package valrorel.eft.cayan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import valrorel.eft.common.log.EPSLogger;

public class HttpSession implements Runnable {
	private static final EPSLogger logger = EPSLogger.getEPSLogger(HttpSession.class);

	private Thread parentThread;
	private Thread thread;
	private String link;
	private String linkname;
	private String response = null;
	private HttpURLConnection connection = null;
	private final int readTimeout;

	public HttpSession(String _link, String _linkname, int readTimeout) {
		// Captured here so that setResponse interrupts the thread that created the session, not
		// the worker thread.
		parentThread = Thread.currentThread();
		link = _link;
		linkname = _linkname;
		this.readTimeout = readTimeout;
		start();
	}

	public synchronized String getResponse() {
		return response;
	}

	private synchronized void setResponse(String data) {
		response = data;
		// The interrupt is sent only after a completed read; on failure none is sent, and the
		// caller has to rely on its own timeout.
		parentThread.interrupt();
	}

	public synchronized HttpURLConnection getConnection() {
		return connection;
	}

	private synchronized void setConnection(HttpURLConnection _connection) {
		connection = _connection;
	}

	private void start() {
        try {
			URL url = new URL(link);
			connection = (HttpURLConnection)url.openConnection();
			if( connection instanceof HttpsURLConnection ) {
				((HttpsURLConnection)connection).setHostnameVerifier(new MyHostnameVerifier());
				((HttpsURLConnection)connection).setSSLSocketFactory(CayanCore.socketFactory);
			}
	        connection.setRequestMethod("GET");
	        // The timeout argument is in seconds; for example 30 becomes 30000 milliseconds.
	        connection.setReadTimeout(readTimeout * 1000);
	        thread = new Thread(this, "HttpSession " + linkname);
	        thread.start();
		} catch (Exception e) {
			logger.error("HttpSession error", e);
			// If setup fails, no worker starts and getConnection reports null.
			setConnection(null);
		}
	}

	@Override
	public void run() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream())) ) {
			StringBuilder data = new StringBuilder(256);
			String decodedString;
			// readLine strips line breaks, so the lines of a multi-line body are joined without
			// them.
			while ((decodedString = in.readLine()) != null) {
				data.append(decodedString);
			}
			setResponse(data.toString());
		} catch (IOException e) {
			try {
				logger.error("http failed - " + connection.getResponseCode() + "/" + connection.getResponseMessage(), e);
			} catch (IOException e2) {
				logger.error("HttpSession error", e2);
			}
		} finally {
			logger.debug("raw response:");
			// Logs at most the first 20 header fields and stops at the first index that returns
			// null.
			for( int i=0; i<20; i++ ) {
				String headerField = connection.getHeaderField(i);
				if( headerField==null ) {
					break;
				}
				logger.debug(headerField);
			}
			connection.disconnect();
		}
		setConnection(null);
	}
}
