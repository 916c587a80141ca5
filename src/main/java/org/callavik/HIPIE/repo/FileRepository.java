package org.callavik.HIPIE.repo;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * A repository that is only a local folder: saveFile writes there and getLatest has nothing to
 * fetch.
 */
public class FileRepository implements IRepository {
	protected String name;
	protected RepositoryManager manager;
	protected HashMap<String, Object> props;

	public FileRepository(HashMap<String, Object> props) {
		this.props = props;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocaldir() {
		return new File((String) props.get("localdir")).getAbsolutePath();
	}

	public void setLocaldir(String localdir) {
		props.put("localdir", localdir);
	}

	public void saveFile(String fileName, String fileContent, Boolean updateRemote) throws Exception {
		File f = new File(fileName);
		if (!f.isAbsolute())
			f = new File(getLocaldir(), fileName);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), fileContent.getBytes());
	}

	public void open() throws Exception {
		new File(getLocaldir()).mkdirs();
	}

	public void close() throws Exception {
	}

	public void getLatest() throws Exception {
		open();
	}

	public void setManager(RepositoryManager manager) {
		this.manager = manager;
	}

	public RepositoryManager getManager() {
		return manager;
	}

	public HashMap<String, Object> getListProperties() {
		HashMap<String, Object> list = new HashMap<String, Object>(props);
		list.put("name", name);
		list.put("localdir", getLocaldir());
		return list;
	}

	public HashMap<String, Object> getSaveProperties() {
		return props;
	}
}
