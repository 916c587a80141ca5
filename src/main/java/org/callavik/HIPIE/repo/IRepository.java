package org.callavik.HIPIE.repo;

import java.util.HashMap;

/**
 * A repository of DUD, composition and ECL files, kept in a local folder.
 */
public interface IRepository {
	String getName();

	void setName(String name);

	String getLocaldir();

	void setLocaldir(String localdir);

	void saveFile(String fileName, String fileContent, Boolean updateRemote) throws Exception;

	void open() throws Exception;

	void close() throws Exception;

	void getLatest() throws Exception;

	void setManager(RepositoryManager manager);

	RepositoryManager getManager();

	/**
	 * What listRepositories shows of this repository.
	 */
	HashMap<String, Object> getListProperties();

	/**
	 * What RepositoryManager.toPropertyString writes, so that loadRepositories reads it back.
	 */
	HashMap<String, Object> getSaveProperties();
}
