package org.callavik.HIPIE;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.callavik.HIPIE.repo.RepositoryManager;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.PropertyManager;

/**
 * The service on one config file: its repositories, HPCC connections, and the contracts and
 * compositions in the repositories.
 */
public class HIPIEService {
	private String configFile;
	private RepositoryManager repositoryManager;
	private HPCCManager hpccManager;
	private ContractBrowser contractBrowser;
	private CompositionBrowser compositionBrowser;

	/**
	 * With no config file the default properties are used.
	 */
	public HIPIEService(String cfgfile) throws Exception {
		this.configFile = cfgfile;
		this.repositoryManager = new RepositoryManager(cfgfile, false);
		this.hpccManager = new HPCCManager();
		this.contractBrowser = new ContractBrowser(repositoryManager);
		this.compositionBrowser = new CompositionBrowser(contractBrowser, hpccManager);
	}

	public String getConfigFile() {
		return configFile;
	}

	public RepositoryManager getRepositoryManager() {
		return repositoryManager;
	}

	public HPCCManager getHpccManager() {
		return hpccManager;
	}

	public ContractBrowser getContractBrowser() {
		return contractBrowser;
	}

	public CompositionBrowser getCompositionBrowser() {
		return compositionBrowser;
	}

	/**
	 * The contract of the file as one instance, with its defaults, in a composition named for it;
	 * modname, when given, names the ECL module.
	 */
	public HIPIEOutputString getContractECL(String modname, File f, String username) throws Exception {
		Contract c = new Contract(org.callavik.HIPIE.utils.Utility.GetHipieName(f.getName()), f);
		Composition cmp = new Composition(c.getName(), contractBrowser, hpccManager);
		if (modname != null)
			cmp.setECLModuleName(modname);
		ContractInstance ci = new ContractInstance(c);
		ci.setName(c.getName());
		cmp.addContractInstance(ci);
		ci.setAllProperties(new java.util.HashMap<String, String[]>());
		HIPIEOutputString o = new HIPIEOutputString();
		o.setUsername(username);
		new CompositionInstance(cmp, username).generateECL(o);
		return o;
	}

	/**
	 * A template's text: TEMPLATE_DIR/name.cmp, else the one of that name shipped with the
	 * program.
	 */
	private String templateText(String template) throws Exception {
		File f = new File(PropertyManager.GetProperty(PropertyManager.TEMPLATEDIR), template + "." + Composition.FILEEXTENSION);
		if (f.exists())
			return new String(Files.readAllBytes(f.toPath()));
		try (InputStream in = HIPIEService.class.getResourceAsStream("/composition_templates/" + template + "." + Composition.FILEEXTENSION)) {
			if (in == null)
				throw new Exception("No composition template named " + template);
			return new String(in.readAllBytes());
		}
	}

	/**
	 * A new composition of that name from the template, in the default repository.
	 */
	public Composition createComposition(String name, String template) throws Exception {
		Composition cmp = new Composition(name, templateText(template), contractBrowser, hpccManager);
		cmp.setProp("NAME", name);
		cmp.setRepository(repositoryManager.getDefaultRepository());
		return cmp;
	}

	public Composition getCompositionTemplate(String username, String name) throws Exception {
		Composition cmp = new Composition(name, templateText(name), contractBrowser, hpccManager);
		cmp.setRepository(repositoryManager.getDefaultRepository());
		return cmp;
	}

	/**
	 * A copy saved as the file in the user's folder of the default repository.
	 */
	public Composition saveCompositionAs(String username, Composition cmp, String filename) throws Exception {
		File f = new File(new File(repositoryManager.getDefaultRepository().getLocaldir(), username), filename);
		Composition copy = new Composition(cmp);
		copy.setRepository(repositoryManager.getDefaultRepository());
		return compositionBrowser.addComposition(copy, filename, f);
	}

	/**
	 * The composition whose name ends with name, or null.
	 */
	public Composition getComposition(String username, String name) throws Exception {
		return compositionBrowser.getComposition(name, null, null);
	}

	/**
	 * Deletes the file and drops it from the browser.
	 */
	public ErrorBlock deleteComposition(Composition cmp) {
		ErrorBlock eb = new ErrorBlock();
		try {
			Files.delete(new File(cmp.getFileName()).toPath());
		} catch (Exception e) {
			eb.add(new HError(HError.ErrorType.SYSTEM, HError.ErrorCode.UNCAUGHT_EXCEPTION, "Could not delete composition " + cmp.getFileName() + ": " + e.getMessage()));
		}
		compositionBrowser.reset();
		return eb;
	}

	public void refreshData() {
		contractBrowser.reset();
		compositionBrowser.reset();
	}
}
