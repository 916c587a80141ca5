package org.callavik.HIPIE.repo;

import java.util.HashMap;

import org.callavik.HIPIE.HPCCManager;
import org.callavik.HIPIE.utils.HPCCConnection;

/**
 * Builds a repository from its properties, by their "type" ("file" when none is given).
 */
public class RepositoryFactory {
	private static RepositoryFactory instance = new RepositoryFactory();

	public static RepositoryFactory getInstance() {
		return instance;
	}

	public IRepository GetRepo(HashMap<String, Object> props) throws Exception {
		String type = props.get("type") == null ? "file" : (String) props.get("type");
		if (type.equals("file"))
			return new FileRepository(props);
		if (type.equals("hpcc")) {
			String label = (String) props.get("connection");
			HPCCConnection conn = new HPCCManager().getConnection(label);
			if (conn == null)
				throw new Exception("Unknown HPCC connection " + label + " for an hpcc repository");
			return new HPCCRepository(conn, (String) props.get("localdir"));
		}
		throw new Exception("Unknown repository type " + type);
	}
}
