// Stand-in for the HPCC client class ECLWorkunitWrapper, written for this project: a workunit as
// the stand-in ESP keeps it, a JSON object (Wuid, Owner, Jobname, Cluster, ECL, State, ...).
package org.hpccsystems.ws.client;

import java.util.Map;

import net.minidev.json.JSONObject;

public class ECLWorkunitWrapper {
	final JSONObject info;

	public ECLWorkunitWrapper() {
		this(new JSONObject());
	}

	ECLWorkunitWrapper(JSONObject info) {
		this.info = info;
	}

	private String get(String key) {
		Object v = info.get(key);
		return v == null ? null : v.toString();
	}

	public String getWuid() {
		return get("Wuid");
	}

	public String getOwner() {
		return get("Owner");
	}

	public void setOwner(String owner) {
		info.put("Owner", owner);
	}

	public String getJobname() {
		return get("Jobname");
	}

	public void setJobname(String jobname) {
		info.put("Jobname", jobname);
	}

	public String getCluster() {
		return get("Cluster");
	}

	public void setCluster(String cluster) {
		info.put("Cluster", cluster);
	}

	public String getECL() {
		return get("ECL");
	}

	public void setECL(String ecl) {
		info.put("ECL", ecl);
	}

	/**
	 * "running", "failed" or "completed".
	 */
	public String getState() {
		return get("State");
	}

	public void setMaxMonitorMillis(int millis) {
		info.put("MaxMonitorMillis", millis);
	}

	public void setResultCount(int count) {
		info.put("ResultCount", count);
	}

	public void setDebugValues(Map<String, String> values) {
		info.put("DebugValues", values);
	}

	public void setNamedValues(Map<String, String> values) {
		info.put("NamedValues", values);
	}
}
