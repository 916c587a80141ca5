// Stand-in for the HPCC client class DFUDataColumn, written for this project: one column of a
// logical file.
package org.hpccsystems.ws.client.soap.wsdfu;

public class DFUDataColumn {
	private final String columnLabel;
	private final String columnType;

	public DFUDataColumn(String columnLabel, String columnType) {
		this.columnLabel = columnLabel;
		this.columnType = columnType;
	}

	public String getColumnLabel() {
		return columnLabel;
	}

	public String getColumnType() {
		return columnType;
	}
}
