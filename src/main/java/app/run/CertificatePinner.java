/*
 * Acts as a trust manager that raises no error for any server chain and stores the first
 * certificate of the chain in slot 0 of the array it was given, so the caller can show it
 * afterwards.
 */
package app.run;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class CertificatePinner implements X509TrustManager {
	
	final X509Certificate[] certificates;

	CertificatePinner(X509Certificate[] certificates) {
		this.certificates = certificates;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		if (chain.length > 0) certificates[0] = chain[0];
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
