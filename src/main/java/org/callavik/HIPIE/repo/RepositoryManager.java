/*
 * Keeps a name-keyed map of repositories built from a JSON string held in the shared REPOSITORIES
 * property, with local directories resolved under the BASEDIR property. Loading reads an optional
 * config file into PropertyManager, then init parses that JSON and builds each repository through
 * RepositoryFactory, collecting per-repository failures in an ErrorBlock instead of throwing. Each
 * add or remove rewrites the in-memory REPOSITORIES property from the current map, while only
 * saveRepositoryProperties writes to disk. writeECLToRepository saves ECL to one repository and,
 * for legacy connections, also to an HPCC repository keyed by server host.
 */
package org.callavik.HIPIE.repo;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.PropertyManager;
import org.callavik.HIPIE.utils.Trace;
import org.hpccsystems.ws.client.legacy.soap.ArrayOfEspException;

public class RepositoryManager {
	public static final String DEFAULT_REPO_NAME = "default";
	/**
	 * Keys are repository names, and they become the keys of the REPOSITORIES JSON; init replaces
	 * the whole map.
	 */
	private HashMap<String,IRepository> repos = new HashMap<String,IRepository>();
	/**
	 * Used only until init runs, which replaces it with the absolute path of BASEDIR.
	 */
	private String baseRepoDir = "HIPIERepos";
	
	private static Logger logger = org.apache.log4j.Logger.getLogger(RepositoryManager.class);
	
	public ErrorBlock load(String configFilename, Boolean refresh) throws Exception
	{
		ErrorBlock er = new ErrorBlock();
		
		// A null or missing config file is skipped without error, so init runs on whatever
		// properties PropertyManager already holds.
		if (configFilename != null && new File(configFilename).exists())
			PropertyManager.LoadFromFile(configFilename);
		er.addAll(init(refresh));
		
		return er;
	}
	
	public RepositoryManager() throws Exception {
	}

	/**
	 * Load errors are only traced, so construction succeeds with whichever repositories did load.
	 */
	public RepositoryManager(String configfile, Boolean refresh) throws Exception {
		ErrorBlock er = load(configfile, refresh);
		if (er.size()>0)
			Trace.Error(er.toECLErrorString());
	}
		
	public void saveFile(String repoName, String fileName, String fileContent, Boolean updateRemote) throws Exception
	{
		IRepository repo = getRepos().get(repoName);
		if (repo == null)
			throw new Exception("Repository " + repoName + " does not exist");
		repo.saveFile(fileName, fileContent, updateRemote);
	}
	
	public void removeRepository(String repoName, Boolean deleteOnDisk)
			throws Exception {
		IRepository repo = repos.get(repoName);
		String repodir;
		if (repo == null) {
			logger.error("Cannot delete Repository: Repository " + repoName
					+ " does not exist ");
			throw (new Exception("Cannot delete Repository: Repository "
					+ repoName + " does not exist "));
		}
		// The repository is closed and taken out of the map before the properties file is saved;
		// if saving fails it is reopened and put back before the exception is rethrown.
		repo.close();
		repodir = repo.getLocaldir();
		repos.remove(repoName);
		PropertyManager.GetProperties()
				.put("REPOSITORIES", this.toPropertyString());
		try {
			saveRepositoryProperties();
		} catch (Exception e) {
			logger.error("Cannot delete Repository "
					+ repoName
					+ ": Unable to update repository properties. "
					+ e.getMessage());
			repo.open();
			repos.put(repoName, repo);
			throw (new Exception("Cannot delete Repository "
					+ repoName
					+ ": Unable to update repository properties. "
					+ e.getMessage(), e));
		}
		// The directory is deleted only after the save succeeded, so a failed save leaves the
		// files in place.
		if (deleteOnDisk) {
			try {
				FileUtils.deleteDirectory(new File(repodir));
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Cannot delete local Repository files for "
						+ repoName + ":" + e.getMessage());
				throw (new Exception("Cannot delete local Repository files for "
						+ repoName + ":" + e.getMessage(), e));
			}

		}
	}

	protected ErrorBlock init(Boolean refresh)
	{
		ErrorBlock er = new ErrorBlock();
		
		// A fresh map drops repositories from any earlier load; if BASEDIR is unset, building the
		// File fails and the map stays empty with one INIT_ERROR.
		repos = new HashMap<String,IRepository>();
		try {
			baseRepoDir = new File(PropertyManager.GetProperty("BASEDIR")).getAbsolutePath();
			
			String repstring = PropertyManager.GetProperty("REPOSITORIES");

			er = loadRepositories(repstring, refresh);
		} catch (Exception e) {
			er.add(new HError(HError.ErrorType.SYSTEM, HError.ErrorCode.INIT_ERROR, e.getMessage()));
		} 
		return er;
	}
	
	/**
	 * Unlike the map-based overload, this one does not call setManager on the repository.
	 */
	public void addRepository(String name, IRepository repo) throws Exception {
		if (repos.containsKey(name))
			throw new Exception("A repository named " + name
					+ " already exists");
		repo.setName(name);
		repos.put(name, repo);
		PropertyManager.GetProperties().put("REPOSITORIES", this.toPropertyString());
	}

	
	public void addRepository(String name, HashMap<String, Object> repoProps) throws Exception {
		if (repos.containsKey(name))
			throw new Exception("A repository named " + name
					+ " already exists");
		
		String localrepodir = baseRepoDir + File.separator + name;
		File test = new File(localrepodir);
		// An existing directory is moved inside a sibling ending in "backup", so base/plugins
		// becomes base/pluginsbackup/plugins and the new repository starts from an empty location.
		if (test.exists())
		{
			// move an existing directory out of the way into a backup directory
			FileUtils.moveDirectoryToDirectory(test, new File(test+"backup"), true);
		}
		// A caller-supplied localdir is kept; note that the caller's map is modified.
		if (!repoProps.containsKey("localdir"))
			repoProps.put("localdir", localrepodir);
		IRepository repo = RepositoryFactory.getInstance().GetRepo(repoProps);
		repo.setName(name);
		repo.setManager(this);
		repos.put(name, repo);
		PropertyManager.GetProperties().put("REPOSITORIES", this.toPropertyString());
	}
	
	
	public void saveRepositoryProperties(String filename) throws Exception{
		PropertyManager.GetProperties().put("BASEDIR", this.getBaseRepoDir());
		PropertyManager.GetProperties().put("REPOSITORIES", this.toPropertyString());

		PropertyManager.SaveToFile(filename);
	}
	
	public void saveRepositoryProperties() throws Exception{
		this.saveRepositoryProperties(PropertyManager.GetPropertyFilename());
	}
	
	public ErrorBlock loadRepositories(String repstring, Boolean refresh) {
		
		ErrorBlock er = new ErrorBlock();
		JSONObject json = (JSONObject) JSONValue.parse(repstring);
		// If parsing yields null, a single error is returned and no repository is loaded.
		if (json == null)
		{
			er.add(new HError(HError.ErrorType.SYSTEM, HError.ErrorCode.INIT_ERROR, "Invalid repository json in " + repstring));
			return er;
		}
		// Each entry has its own try block, so one failing repository is reported and the rest
		// still load.
		for (Map.Entry<String, Object> entry : json.entrySet()) {
			String repoName = "";
			try{
				HashMap<String, Object> repoProps = (HashMap) entry.getValue();
				repoName = entry.getKey();
				File basedir = new File(this.baseRepoDir);
				File localdir = repoProps.get("localdir") != null ? new File((String)repoProps.get("localdir")) : null;
				// convert relative directories to absolute paths
				if (!repoProps.containsKey("localdir") || repoProps.get("localdir") == null || repoProps.get("localdir").equals(""))
				{
					// no directory specified, use repository name
					localdir = new File(basedir, repoName);
					repoProps.put("localdir", localdir.getAbsolutePath());
				}
				else if (localdir != null && ! localdir.exists() && !localdir.getAbsolutePath().startsWith(basedir.getAbsolutePath()))
				{
					// localdir is not relative to BASEDIR, move it under BASEDIR
					repoProps.put("localdir", new File(new File(this.baseRepoDir), localdir.getName()).getAbsolutePath());
				}
				else if (localdir != null && localdir.getAbsolutePath().equals(basedir.getAbsolutePath()))
				{
					// repositories cannot have the same local directory as the BASEDIR
					localdir = new File(basedir, repoName);
					repoProps.put("localdir", localdir.getAbsolutePath());
				}
				// if no config file was loaded and we are using the default values..
				if (!new File(PropertyManager.GetPropertyFilename()).exists())
				{
					Trace.Info("No config file given, using repository in " + repoProps.get("localdir"));
					File check = new File((String)repoProps.get("localdir"));
					// create plugins repository and HIPIE directory if it does not exist (default setup)
					if (!check.exists())
					{
						if (!new File(check.getParent()).exists())
							Files.createDirectory(new File(check.getParent()).toPath());
						Files.createDirectory(check.toPath());
					}

				}
				IRepository repo = RepositoryFactory.getInstance().GetRepo(repoProps);
				repo.setName(repoName);
				Trace.Info("Initialized repository " + repo.getName());
				repo.setManager(this);
				// If getLatest throws, the repository is never put in the map and only the error
				// is recorded.
				if (refresh)
					repo.getLatest();
				repos.put(repoName, repo);
			} catch (Exception e) {
				// ESP failures, whether thrown directly or as the cause, are reported by joining
				// their contained messages with commas, e.g. "a,b"; otherwise the plain message is
				// used.
				Exception error = e;
				String exception = e.getMessage();
					// check for extra error info
				if (e.getCause() != null && e.getCause() instanceof ArrayOfEspException)
				{
					error = (ArrayOfEspException) e.getCause();
				}
				if (error instanceof ArrayOfEspException)
				{
					// join the messages of all contained exceptions
					ArrayOfEspException ae = (ArrayOfEspException) error;
					if (ae.getException() != null && ae.getException().length > 0)
					{
						exception = "";
					for (int i = 0; i < ae.getException().length; i++)
						{
							if (exception.length() > 0)
								exception += ",";
							exception += ae.getException()[i].getMessage();
						}
					}
				}
				er.add(new HError(HError.ErrorType.SYSTEM, HError.ErrorCode.INIT_ERROR, "Error loading plugins and compositions from repository " + repoName + ":" + exception));
				
			}
		}
		return er;
	}

	public HashMap<String, IRepository> getRepos() {
		return repos;
	}

	public void setRepos(HashMap<String, IRepository> repos) {
		this.repos = repos;
	}

	public String getBaseRepoDir() {
		return baseRepoDir;
	}

	public void setBaseRepoDir(String baseRepoDir) {
		this.baseRepoDir = baseRepoDir;
	}

	public void refreshAll() throws Exception
	{
		// Stops at the first repository whose update throws; later ones are not refreshed.
		for (IRepository repo : repos.values())
		{
			repo.getLatest();
		}
	}
	
	public HashMap<String, Object> listRepositories() throws Exception
	{
		HashMap<String, Object> allrepos = new HashMap<String, Object>();
		// Each value is the repository's own list-property object, keyed by repository name.
		for (Map.Entry<String, IRepository> repo : repos.entrySet())
		{
			allrepos.put(repo.getKey(), repo.getValue().getListProperties());
		}
		return allrepos;
	}
	
	public String toPropertyString()
	{
		// Produces the same name-to-properties JSON shape that loadRepositories reads back.
		HashMap<String, Object> repomap = new HashMap<String, Object>();
		for (Map.Entry<String, IRepository> r : repos.entrySet())
		{
			repomap.put(r.getKey(), r.getValue().getSaveProperties());
		}
		return JSONObject.toJSONString(repomap);
	}
	
	public IRepository getDefaultRepository()
	{
		// Returns null when no repository is named "default".
		if (repos.containsKey(DEFAULT_REPO_NAME))
			return repos.get(DEFAULT_REPO_NAME);
		return null;
	}
	
	public void writeECLToRepository(IRepository repo, HPCCConnection conn, String filename, String ecl) throws Exception
	{
		// always save file to requested repository
		repo.saveFile(filename, ecl, true);
		// if repo is not an hpcc repository check if running legacy hpcc, if so save it to that repo
		if (conn.isLegacyFlag() && ! (repo instanceof HPCCRepository))
		{
			// An HPCC repository already registered under the server host name is reused.
			HPCCRepository hpccRepo = (HPCCRepository)repo.getManager().getRepos().get(conn.getServerHost());
			boolean temp = false;
			if (hpccRepo == null)
			{
				// create a temporary hpcc repository if necessary
				temp = true;
				// Its local directory is base directory plus server host, and it is registered
				// under that host so the finally block can remove it by the same key.
				hpccRepo = new HPCCRepository(conn, getBaseRepoDir()+File.separator+conn.getServerHost());
				hpccRepo.setLocaldir(new File(getBaseRepoDir(), conn.getServerHost()).getAbsolutePath());
				this.addRepository(hpccRepo.getServerHost(), hpccRepo);
			}
			// save file to hpcc server
			try {
				// Removing the temporary repository also rewrites the properties file, whether or
				// not this save succeeded.
				hpccRepo.saveFile(filename, ecl, true);
			} finally {
				// remove if temporarily created repo
				if (temp)
					removeRepository(hpccRepo.getServerHost(), false);
			}
		}
	}
	
}
