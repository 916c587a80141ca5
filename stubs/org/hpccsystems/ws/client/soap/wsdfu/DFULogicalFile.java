// Stand-in for the HPCC client class DFULogicalFile, written for this project: one entry of a
// scope, a sub-scope (only Directory set) or a logical file (Name is its full logical name).
package org.hpccsystems.ws.client.soap.wsdfu;

import java.util.Map;

public class DFULogicalFile {
	private final Map<String, Object> info;

	public DFULogicalFile(Map<String, Object> info) {
		this.info = info;
	}

	private String get(String key) {
		Object v = info.get(key);
		return v == null ? null : v.toString();
	}

	public String getDirectory() {
		return get("Directory");
	}

	public String getName() {
		return get("Name");
	}

	public Boolean getIsSuperfile() {
		return Boolean.TRUE.equals(info.get("IsSuperfile"));
	}

	public Boolean getIsCompressed() {
		return Boolean.TRUE.equals(info.get("IsCompressed"));
	}

	public String getClusterName() {
		return get("ClusterName");
	}

	public Long getIntRecordCount() {
		Object v = info.get("RecordCount");
		return v == null ? null : ((Number) v).longValue();
	}

	public String getModified() {
		return get("Modified");
	}

	public String getOwner() {
		return get("Owner");
	}
}
