package org.callavik.HIPIE.repo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.callavik.HIPIE.utils.HPCCConnection;

/**
 * A local folder mirrored to the legacy attributes service of an HPCC connection: a file
 * folder/name is the attribute name of module folder.
 */
public class HPCCRepository extends FileRepository {
	private final HPCCConnection conn;

	public HPCCRepository(HPCCConnection conn, String localdir) {
		super(props(conn, localdir));
		this.conn = conn;
	}

	private static HashMap<String, Object> props(HPCCConnection conn, String localdir) {
		HashMap<String, Object> props = new HashMap<String, Object>();
		props.put("type", "hpcc");
		props.put("localdir", localdir);
		props.put("connection", conn.getLabel());
		return props;
	}

	public String getServerHost() {
		return conn.getServerHost();
	}

	/**
	 * Writes the file locally and, with updateRemote, saves it as attribute file-name of module
	 * parent-folder-name (e.g. HIPIE_comp/HIPIE_comp.mod).
	 */
	@Override
	public void saveFile(String fileName, String fileContent, Boolean updateRemote) throws Exception {
		super.saveFile(fileName, fileContent, updateRemote);
		if (Boolean.TRUE.equals(updateRemote)) {
			File f = new File(fileName);
			if (!f.isAbsolute())
				f = new File(getLocaldir(), fileName);
			conn.getHpccAttributeService().saveAttribute(f.getParentFile().getName(), f.getName(), fileContent);
		}
	}

	/**
	 * Copies every attribute of the connection into the local folder, as module/name.
	 */
	@Override
	public void getLatest() throws Exception {
		open();
		for (Map.Entry<String, String> attribute : conn.getHpccAttributeService().getAttributes().entrySet())
			super.saveFile(attribute.getKey(), attribute.getValue(), false);
	}
}
