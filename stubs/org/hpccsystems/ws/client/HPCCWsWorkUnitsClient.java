// Stand-in for the HPCC client class HPCCWsWorkUnitsClient, written for this project: runs,
// compiles, looks up and lists workunits on the ESP of its connection.
package org.hpccsystems.ws.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minidev.json.JSONObject;

import org.hpccsystems.ws.client.utils.Connection;

public class HPCCWsWorkUnitsClient {
	private final Connection conn;

	public HPCCWsWorkUnitsClient(Connection conn) {
		this.conn = conn;
	}

	/**
	 * Workunits, newest first; each non-null argument filters, '*' matching any text.
	 */
	public ArrayList<ECLWorkunitWrapper> getWorkunits(String jobname, String owner, String cluster) throws Exception {
		JSONObject query = new JSONObject();
		query.put("Jobname", jobname);
		query.put("Owner", owner);
		query.put("Cluster", cluster);
		ArrayList<ECLWorkunitWrapper> result = new ArrayList<ECLWorkunitWrapper>();
		for (Object wu : (List<?>) conn.call("/WsWorkunits/WUQuery.json", query).get("Workunits"))
			result.add(new ECLWorkunitWrapper((JSONObject) wu));
		return result;
	}

	public String createAndRunWUFromECLAndGetWUID(ECLWorkunitWrapper wu) throws Exception {
		return submit("/WsWorkunits/WURun.json", wu).getWuid();
	}

	public ECLWorkunitWrapper compileWUFromECL(ECLWorkunitWrapper wu) throws Exception {
		return submit("/WsWorkunits/WUCompile.json", wu);
	}

	public ECLWorkunitWrapper getWUInfo(String wuid) throws Exception {
		return new ECLWorkunitWrapper(conn.call("/WsWorkunits/WUInfo.json", Collections.singletonMap("Wuid", wuid)));
	}

	// The connection's user owns a workunit that names no owner.
	private ECLWorkunitWrapper submit(String path, ECLWorkunitWrapper wu) throws Exception {
		JSONObject body = new JSONObject(wu.info);
		if (body.get("Owner") == null)
			body.put("Owner", conn.getUserName());
		return new ECLWorkunitWrapper(conn.call(path, body));
	}
}
