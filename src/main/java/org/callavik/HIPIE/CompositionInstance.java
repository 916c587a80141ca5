package org.callavik.HIPIE;

import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.hpccsystems.ws.client.ECLWorkunitWrapper;

/**
 * One run of a composition for a user: the ECL it generates, and the workunit that runs it on a
 * connection.
 */
public class CompositionInstance {
	private Composition composition;
	private HPCCConnection connection = null;
	private ECLWorkunitWrapper workunit = null;
	private String username;

	public CompositionInstance(Composition cmp, String username) {
		this.composition = cmp;
		this.username = username;
	}

	public CompositionInstance(Composition cmp, HPCCConnection conn, ECLWorkunitWrapper wu, String username) {
		this(cmp, username);
		this.connection = conn;
		this.workunit = wu;
	}

	public void generateECL(HIPIEOutput o) throws Exception {
		composition.generateECL(o);
	}

	public String getCurrentUsername() {
		return username;
	}

	/**
	 * The WUID of its workunit.
	 */
	public String getInstanceID() {
		return workunit == null ? null : workunit.getWuid();
	}

	public boolean isRunning() {
		return workunit != null && "running".equals(workunit.getState());
	}

	public boolean isFailed() {
		return workunit != null && "failed".equals(workunit.getState());
	}
}
