package org.callavik.HIPIE.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Plain HTTP requests to an HPCC ESP.
 */
public class HttpUtility {

	/**
	 * GETs url (POSTs body when it is not null) and returns the response body. Error bodies are
	 * returned too, not thrown: the ESP answers an unknown workunit with one.
	 */
	public static String processRequest(String url, String body, String user, String pwd, Boolean allowInvalidCerts) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (Boolean.TRUE.equals(allowInvalidCerts)) {
			SSLUtilities.trustAllHttpsCertificates(connection);
			SSLUtilities.trustAllHostnames(connection);
		}
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(60000);
		if (user != null && !user.isEmpty()) {
			String creds = user + ":" + (pwd == null ? "" : pwd);
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(creds.getBytes(StandardCharsets.UTF_8)));
		}
		if (body != null) {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			String trimmed = body.trim();
			boolean json = trimmed.startsWith("{") || trimmed.startsWith("[");
			connection.setRequestProperty("Content-Type", json ? "application/json" : "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = connection.getResponseCode();
		InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
		if (in == null)
			return "";
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
