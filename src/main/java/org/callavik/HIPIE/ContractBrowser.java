/*
 * Indexes contract files across the repository manager's repositories: take records each new file
 * under its absolute path after a light header parse, and getContract later builds and caches the
 * full Contract on first request. The constructor copies each repository's local directory into
 * repositoryDirs, keyed by repository name, and then calls rescan.
 */
package org.callavik.HIPIE;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.callavik.HIPIE.base.HIPIEBrowser;
import org.callavik.HIPIE.base.HIPIEElement;
import org.callavik.HIPIE.base.HIPIEElementReader;
import org.callavik.HIPIE.repo.IRepository;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.Utility;

/**
 * The contracts (.dud files) of every repository of a RepositoryManager.
 */
public class ContractBrowser extends HIPIEBrowser {

	public ContractBrowser(RepositoryManager rm) {
		super(Contract.FILEEXTENSION);
		this.repoManager = rm;
		for (Map.Entry<String, IRepository> r : rm.getRepos().entrySet())
			repositoryDirs.put(r.getKey(), r.getValue().getLocaldir());
		rescan();
	}

	public HashMap<String, String> getRepositoryDirs() {
		return repositoryDirs;
	}

	public RepositoryManager getRepositoryManager() {
		return repoManager;
	}

	@Override
	public ErrorBlock validate(String content) throws Exception {
		Contract c = new Contract();
		c.read(content);
		return c.getParseErrors();
	}

	@Override
	public ErrorBlock take(String name, File thefile, String repositoryDir) {
		// A path already indexed is skipped with no errors, so repeated scans keep its existing
		// element.
		if (has(thefile.getAbsolutePath()))
			return new ErrorBlock();
		ContractElement ce = new ContractElement(name, thefile, currentRepo);
		ce.setLastModified(thefile.lastModified());
		ce.setRepositoryLocation(repositoryDir);
		try {
			// Only the header-level reader runs here, with the browser as error listener; the full
			// contract waits for getContract.
			Utility.AntlrParse(new String(Files.readAllBytes(thefile.toPath())), new HIPIEElementReader(ce), this);
		} catch (Exception e) {
			ce.addParseError(HError.ErrorCode.FILE_READ_ERROR, "Unable to read contract " + thefile + ":" + e.getMessage());
			// A file that cannot be read or parsed is not indexed.
			return ce.getParseErrors();
		}
		// Files with parse errors are still indexed; their errors are returned.
		HM.put(thefile.getAbsolutePath(), ce);
		return ce.getParseErrors();
	}

	/**
	 * Every contract, by canonical name.
	 */
	public HashMap<String, ContractElement> getContracts() {
		HashMap<String, ContractElement> result = new HashMap<String, ContractElement>();
		// Two elements with one canonical name leave only one, whichever the map visits last.
		for (HIPIEElement he : HM.values())
			result.put(he.getCanonicalName(), (ContractElement) he);
		return result;
	}

	/**
	 * The contract of that canonical name, ignoring case, read once; null when there is none.
	 */
	public Contract getContract(String canonicalName) throws Exception {
		for (HIPIEElement he : HM.values()) {
			// A linear scan; when names differ only in case, the first one the map visits wins.
			if (!he.getCanonicalName().equalsIgnoreCase(canonicalName))
				continue;
			ContractElement ce = (ContractElement) he;
			if (ce.contract == null) {
				// The Contract constructor reads the file; if it throws, nothing is cached and the
				// next call tries again.
				Contract c = new Contract(ce.getName(), new File(ce.getFileName()));
				c.setRepositoryLocation(ce.getRepositoryLocation());
				// A repository name the manager does not know leaves the repository null.
				c.setRepository(repoManager.getRepos().get(ce.getRepositoryName()));
				ce.contract = c;
			}
			return ce.contract;
		}
		return null;
	}
}
