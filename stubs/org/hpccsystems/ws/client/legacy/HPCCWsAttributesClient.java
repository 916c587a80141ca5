// Stand-in for the HPCC client class HPCCWsAttributesClient, written for this project: saves and
// lists the ECL attributes (module/name -> text) of a legacy attributes service.
package org.hpccsystems.ws.client.legacy;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minidev.json.JSONObject;

import org.hpccsystems.ws.client.utils.Connection;

public class HPCCWsAttributesClient {
	private final Connection conn;

	public HPCCWsAttributesClient(String protocol, String host, String port, String user, String password) {
		conn = new Connection(protocol, host, port, user, password);
	}

	public void saveAttribute(String module, String name, String text) throws Exception {
		JSONObject body = new JSONObject();
		body.put("ModuleName", module);
		body.put("AttributeName", name);
		body.put("Text", text);
		conn.call("/WsAttributes/SaveAttribute.json", body);
	}

	/**
	 * Every attribute, keyed "module/name", with its text.
	 */
	public Map<String, String> getAttributes() throws Exception {
		Map<String, String> result = new TreeMap<String, String>();
		for (Object o : (List<?>) conn.call("/WsAttributes/FindAttributes.json", Collections.emptyMap()).get("Attributes")) {
			Map<?, ?> a = (Map<?, ?>) o;
			result.put(a.get("ModuleName") + "/" + a.get("AttributeName"), (String) a.get("Text"));
		}
		return result;
	}
}
