// Stand-in for the HPCC client class Connection, written for this project: where one ESP service
// is (protocol, host, port, credentials) and the plain HTTP + JSON call the other stand-ins make.
package org.hpccsystems.ws.client.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.hpccsystems.ws.client.legacy.soap.ArrayOfEspException;

public class Connection {
	private final String protocol;
	private final String host;
	private final String port;
	private String encodedCredentials;

	public Connection(String protocol, String host, String port) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
	}

	// Used by the client stand-ins that are given a user and a password.
	public Connection(String protocol, String host, String port, String user, String password) {
		this(protocol, host, port);
		if (user != null && !user.isEmpty())
			setEncodedCredentials(Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
	}

	public String getProtocol() {
		return protocol;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	// base64 of "user:password", or null for none
	public void setEncodedCredentials(String encodedCredentials) {
		this.encodedCredentials = encodedCredentials;
	}

	public String getUserName() {
		return credential(0);
	}

	public String getPassword() {
		return credential(1);
	}

	private String credential(int i) {
		if (encodedCredentials == null)
			return null;
		String[] parts = new String(Base64.getDecoder().decode(encodedCredentials), StandardCharsets.UTF_8).split(":", 2);
		return i < parts.length ? parts[i] : null;
	}

	/**
	 * POSTs body as JSON to path and returns the JSON answer. An answer carrying "Exceptions"
	 * ([{"Code":n,"Message":"..."}]) is thrown as an ArrayOfEspException.
	 */
	public JSONObject call(String path, Map<String, ?> body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(protocol + "://" + host + ":" + port + path).openConnection();
		c.setConnectTimeout(15000);
		c.setReadTimeout(60000);
		if (encodedCredentials != null)
			c.setRequestProperty("Authorization", "Basic " + encodedCredentials);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(JSONValue.toJSONString(body).getBytes(StandardCharsets.UTF_8));
		}
		int code = c.getResponseCode();
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		Object answer = JSONValue.parse(text);
		if (!(answer instanceof JSONObject))
			throw new Exception(path + " on " + host + ":" + port + " answered HTTP " + code + ": " + text);
		JSONObject json = (JSONObject) answer;
		if (json.get("Exceptions") instanceof List) {
			List<String> messages = new ArrayList<String>();
			for (Object e : (List<?>) json.get("Exceptions"))
				messages.add(String.valueOf(((Map<?, ?>) e).get("Message")));
			throw new ArrayOfEspException(messages);
		}
		return json;
	}
}
