package org.callavik.HIPIE.utils;

import java.util.HashMap;

import org.hpccsystems.ws.client.ECLWorkunitWrapper;

/**
 * ECL on its way to HPCC: the command that made it, the ECL itself, the log and errors of that
 * command, and the workunit it was run or compiled in.
 */
public class ECLPackage {
	private String eclCommand;
	private final ErrorBlock compileErrors = new ErrorBlock();
	private String packagedEcl;
	private String log;
	private final HashMap<String, String> namedValues = new HashMap<String, String>();
	private ECLWorkunitWrapper workunit;
	private String jobname;

	public String getEclCommand() {
		return eclCommand;
	}

	public void setEclCommand(String eclCommand) {
		this.eclCommand = eclCommand;
	}

	public ErrorBlock getCompileErrors() {
		return compileErrors;
	}

	public String getPackagedEcl() {
		return packagedEcl;
	}

	public void setPackagedEcl(String packagedEcl) {
		this.packagedEcl = packagedEcl;
	}

	public void setLog(String log) {
		this.log = log;
	}

	/**
	 * Named values passed to the workunit; add to this map.
	 */
	public HashMap<String, String> getNamedValues() {
		return namedValues;
	}

	public String getJobname() {
		return jobname;
	}

	public void setJobname(String jobname) {
		this.jobname = jobname;
	}

	public ECLWorkunitWrapper getWorkunit() {
		return workunit;
	}

	public void setWorkunit(ECLWorkunitWrapper workunit) {
		this.workunit = workunit;
	}
}
