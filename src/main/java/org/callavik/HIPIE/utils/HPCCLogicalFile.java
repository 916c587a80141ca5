package org.callavik.HIPIE.utils;

/**
 * One entry of an HPCC scope: a logical file or, when isDirectory, a sub-scope.
 */
public class HPCCLogicalFile {
	private String fileName;
	private Boolean isDirectory;
	private String scope;
	private Boolean superfile;
	private Boolean compressed;
	private String clusterName;
	private Long recordCount;
	private String modified;
	private String owner;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Boolean getIsDirectory() {
		return isDirectory;
	}

	public void setIsDirectory(Boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public Boolean getSuperfile() {
		return superfile;
	}

	public void setSuperfile(Boolean superfile) {
		this.superfile = superfile;
	}

	public Boolean getCompressed() {
		return compressed;
	}

	public void setCompressed(Boolean compressed) {
		this.compressed = compressed;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public Long getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(Long recordCount) {
		this.recordCount = recordCount;
	}

	public String getModified() {
		return modified;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
}
