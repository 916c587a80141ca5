// Stand-in for the HPCC client class HPCCWsTopologyClient, written for this project. Nothing in
// the project asks it anything yet; the cluster list comes from HPCCWSClient.
package org.hpccsystems.ws.client;

import org.hpccsystems.ws.client.utils.Connection;

public class HPCCWsTopologyClient {
	private final Connection conn;

	public HPCCWsTopologyClient(Connection conn) {
		this.conn = conn;
	}
}
