// Stand-in for the HPCC client class HPCCWSClient, written for this project: the target clusters
// of an ESP.
package org.hpccsystems.ws.client;

import java.util.Collections;
import java.util.List;

import org.hpccsystems.ws.client.utils.Connection;

public class HPCCWSClient {
	private final Connection conn;

	public HPCCWSClient(String protocol, String host, String port, String user, String password) {
		conn = new Connection(protocol, host, port, user, password);
	}

	public String[] getAvailableClusterGroups() throws Exception {
		List<?> clusters = (List<?>) conn.call("/WsTopology/TpListTargetClusters.json", Collections.emptyMap()).get("Clusters");
		return clusters.toArray(new String[0]);
	}
}
