/*
 * Records where a composition file lives and builds its Composition only when asked:
 * getComposition calls Load, which constructs it once from the stored name, path and repository
 * with the browser and HPCC manager given, then reuses it.
 */
package org.callavik.HIPIE;

import java.io.File;

/**
 * A composition file found in a repository; Load() reads the composition from it.
 */
public class CompositionElement extends ContractElement {
	Composition Comp = null;
	private ContractBrowser contractBrowser;
	private HPCCManager hpccManager;

	public CompositionElement(String name, File f, String repo, ContractBrowser cb, HPCCManager hm) {
		super(name, f, repo);
		this.contractBrowser = cb;
		this.hpccManager = hm;
	}

	/**
	 * Starts with the composition already held, so Load builds nothing.
	 */
	public CompositionElement(Composition cmp, ContractBrowser cb, HPCCManager hm) {
		this(cmp.getName(), new File(cmp.getFileName()), cmp.getRepositoryName(), cb, hm);
		setRepositoryLocation(cmp.getRepositoryLocation());
		Comp = cmp;
	}

	public void Load() throws Exception {
		if (Comp != null)
			return;
		Composition c = new Composition(getName(), new File(getFileName()), getRepositoryName(), contractBrowser, hpccManager);
		c.setRepositoryLocation(getRepositoryLocation());
		// The repository is found by name in the manager's map; with no name none is set.
		if (getRepositoryName() != null)
			c.setRepository(contractBrowser.getRepositoryManager().getRepos().get(getRepositoryName()));
		Comp = c;
	}

	public Composition getComposition() throws Exception {
		Load();
		return Comp;
	}

	public void setComposition(Composition cmp) {
		Comp = cmp;
	}
}
