package org.callavik.HIPIE.base;

import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;

/**
 * What a browser knows of a file in a repository before reading it whole: its name, version,
 * repository and place there, and the errors found on the way.
 */
public class HIPIEElement {
	protected String name;
	protected String version = null;
	protected String fileName;
	protected String repositoryName;
	protected String repositoryLocation = "";
	protected long lastModified = 0;
	protected ErrorBlock parseErrors = new ErrorBlock();

	public HIPIEElement(String name, String fileName, String repositoryName) {
		this.name = name;
		this.fileName = fileName;
		this.repositoryName = repositoryName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The dotted place in its repository and the name: "a.b.Name", or "Name" at the top.
	 */
	public String getCanonicalName() {
		if (repositoryLocation == null || repositoryLocation.isEmpty())
			return name;
		return repositoryLocation + "." + name;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getFileName() {
		return fileName;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getRepositoryLocation() {
		return repositoryLocation;
	}

	public void setRepositoryLocation(String repositoryLocation) {
		this.repositoryLocation = repositoryLocation;
	}

	public void addParseError(HError.ErrorCode code, String msg) {
		HError err = new HError(HError.ErrorType.PARSE, code, msg);
		err.setFilename(fileName);
		parseErrors.add(err);
	}

	public ErrorBlock getParseErrors() {
		return parseErrors;
	}
}
