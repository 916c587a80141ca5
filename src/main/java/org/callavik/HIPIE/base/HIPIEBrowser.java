package org.callavik.HIPIE.base;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.apache.log4j.Logger;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;

/**
 * Finds the files of one extension in every repository folder and keeps an element for each,
 * keyed by its absolute file name.
 */
public abstract class HIPIEBrowser extends BaseErrorListener {
	protected HashMap<String, String> repositoryDirs = new HashMap<String, String>();
	protected RepositoryManager repoManager = null;
	protected String currentRepo = null;
	protected HashMap<String, HIPIEElement> HM = new HashMap<String, HIPIEElement>();
	protected ErrorBlock parseErrors = new ErrorBlock();
	protected static Logger logger = Logger.getLogger(HIPIEBrowser.class);
	private String extension;

	public HIPIEBrowser(String extension) {
		this.extension = extension;
	}

	/**
	 * Walks every repository folder; a file in sub-folder a/b is taken with location "a.b".
	 */
	public void rescan() {
		for (String repo : repositoryDirs.keySet()) {
			currentRepo = repo;
			scan(new File(repositoryDirs.get(repo)), "");
		}
		currentRepo = null;
	}

	private void scan(File dir, String location) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				scan(f, location.isEmpty() ? f.getName() : location + "." + f.getName());
			else if (f.getName().endsWith("." + extension)) {
				ErrorBlock eb = take(f.getName().substring(0, f.getName().length() - extension.length() - 1), f, location);
				if (eb != null && eb.size() > 0)
					logger.warn(eb.toECLErrorString());
			}
		}
	}

	public boolean has(String filename) {
		return HM.containsKey(filename);
	}

	public abstract ErrorBlock validate(String content) throws Exception;

	public abstract ErrorBlock take(String name, File thefile, String repositoryDir);

	/**
	 * The elements whose canonical name contains one of the patterns (any, when none is given)
	 * and whose repository is one of repoIDs (any, when none is given), ignoring case.
	 */
	public Collection<HIPIEElement> getItems(ArrayList<String> namePatterns, ArrayList<String> repoIDs) {
		ArrayList<HIPIEElement> items = new ArrayList<HIPIEElement>();
		for (HIPIEElement he : HM.values()) {
			boolean nameOk = namePatterns == null || namePatterns.isEmpty();
			for (int i = 0; !nameOk && i < namePatterns.size(); i++)
				nameOk = he.getCanonicalName().toLowerCase().contains(namePatterns.get(i).toLowerCase());
			boolean repoOk = repoIDs == null || repoIDs.isEmpty();
			for (int i = 0; !repoOk && i < repoIDs.size(); i++)
				repoOk = repoIDs.get(i).equalsIgnoreCase(he.getRepositoryName());
			if (nameOk && repoOk)
				items.add(he);
		}
		return items;
	}

	public void reset() {
		HM = new HashMap<String, HIPIEElement>();
		rescan();
	}

	@Override
	public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
			String msg, RecognitionException e) {
		HError err = new HError(HError.ErrorType.PARSE, HError.ErrorCode.ANTLR_SYNTAXERROR, msg);
		err.setLine(line);
		err.setCol(charPositionInLine);
		parseErrors.add(err);
	}
}
