package org.callavik.HIPIE.utils;

import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Turns off certificate and host name checks of HttpsURLConnection, for HPCC connections that
 * allow invalid certificates.
 */
public class SSLUtilities {

	public static void trustAllHttpsCertificates() {
		TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { trustAll }, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		} catch (Exception e) {
			throw new IllegalStateException("Cannot install the trust-all certificate manager", e);
		}
	}

	public static void trustAllHostnames() {
		HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
	}
}
