// Stand-in for the HPCC client class HPCCWsDFUClient, written for this project: lists the logical
// files of a scope and gives the columns of one.
package org.hpccsystems.ws.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.hpccsystems.ws.client.soap.wsdfu.DFUDataColumn;
import org.hpccsystems.ws.client.soap.wsdfu.DFULogicalFile;
import org.hpccsystems.ws.client.utils.Connection;

public class HPCCWsDFUClient {
	private final Connection conn;

	public HPCCWsDFUClient(String protocol, String host, String port, String user, String password) {
		conn = new Connection(protocol, host, port, user, password);
	}

	// cluster and fieldSeparator are not used by the stand-in ESP.
	public ArrayList<DFUDataColumn> getDatasetFields(String logicalName, String cluster, String fieldSeparator) throws Exception {
		ArrayList<DFUDataColumn> columns = new ArrayList<DFUDataColumn>();
		for (Object o : (List<?>) conn.call("/WsDfu/DFUGetDataColumns.json", Collections.singletonMap("OpenLogicalName", logicalName)).get("Columns")) {
			Map<?, ?> c = (Map<?, ?>) o;
			columns.add(new DFUDataColumn((String) c.get("ColumnLabel"), (String) c.get("ColumnType")));
		}
		return columns;
	}

	/**
	 * The files and sub-scopes directly under scope (null or "" for the top).
	 */
	@SuppressWarnings("unchecked")
	public DFULogicalFile[] getFiles(String scope) throws Exception {
		List<?> files = (List<?>) conn.call("/WsDfu/DFUFileView.json", Collections.singletonMap("Scope", scope)).get("Files");
		DFULogicalFile[] result = new DFULogicalFile[files.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = new DFULogicalFile((Map<String, Object>) files.get(i));
		return result;
	}
}
