/*
 * Host name verifier that accepts every host name for any session, returning true without looking
 * at either argument.
 */
package valrorel.eft.cayan;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class MyHostnameVerifier implements HostnameVerifier{
	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
