package org.callavik.HIPIE.utils;

import java.net.HttpURLConnection;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Turns off certificate and host name checks of one HttpsURLConnection, for HPCC connections that
 * allow invalid certificates. Other connections keep the checks; a plain HTTP connection is left as it is.
 */
public class SSLUtilities {

	public static void trustAllHttpsCertificates(HttpURLConnection connection) {
		if (!(connection instanceof HttpsURLConnection))
			return;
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
			((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
		} catch (Exception e) {
			throw new IllegalStateException("Cannot install the trust-all certificate manager", e);
		}
	}

	public static void trustAllHostnames(HttpURLConnection connection) {
		if (connection instanceof HttpsURLConnection)
			((HttpsURLConnection) connection).setHostnameVerifier((hostname, session) -> true);
	}
}
