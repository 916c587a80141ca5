/*
 * Indexes composition files in the repositories it shares with a ContractBrowser, keeping one
 * CompositionElement per absolute file path in HM. take parses each file only for basic
 * information through HIPIEElementReader; full Composition objects are produced through the
 * element (Load, getComposition) when lookups need them. The browser also validates raw text,
 * saves copies of compositions under new files, and swaps updated compositions into their
 * elements. The constructor copies the contract browser's repository directories and manager
 * before calling rescan, so the scan uses them.
 */
package org.callavik.HIPIE;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.callavik.HIPIE.antlr4.DudeBaseListener;
import org.callavik.HIPIE.base.HIPIEBrowser;
import org.callavik.HIPIE.base.HIPIEElement;
import org.callavik.HIPIE.base.HIPIEElementReader;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.Trace;
import org.callavik.HIPIE.utils.Utility;

public class CompositionBrowser extends HIPIEBrowser {
	
	ContractElement currentElement;
	ContractBrowser contractBrowser;
	HPCCManager hpccManager;
	
	public CompositionBrowser(ContractBrowser cb, HPCCManager hm) {
		super(Composition.FILEEXTENSION);
		this.contractBrowser = cb;
		this.hpccManager = hm;
		this.repositoryDirs = cb.getRepositoryDirs();
		this.repoManager = cb.getRepositoryManager();
		this.rescan();
	}
	
	@Override
	public ErrorBlock validate(String content) throws Exception {
		ErrorBlock err = new ErrorBlock();
		try {
			Composition con = new Composition("test", content, this.contractBrowser, this.hpccManager);
			return con.getParseErrors();
		} catch (Exception e) {
			err.add(new HError(HError.ErrorType.VALIDATE, HError.ErrorCode.UNCAUGHT_EXCEPTION, e.getMessage()));
			return err;
		}
	}
		 
	@Override
	public ErrorBlock take(String name, File thefile, String repositoryDir) {
	    // A path that is already indexed is skipped, returning an empty error block.
	    if (super.has(thefile.getAbsolutePath())) {
	      return new ErrorBlock();
	    }
	    
		Trace.T10("Loading Composition " + name + ":" + thefile.getPath());
		CompositionElement ce = new CompositionElement(name, thefile, this.currentRepo, this.contractBrowser, this.hpccManager);
		ce.setLastModified(thefile.lastModified());
		
		ce.setRepositoryLocation(repositoryDir);
		String filetext = "";
		try {
			filetext = new String(Files.readAllBytes(thefile.toPath()));
		} catch (Exception e) {
			ce.addParseError(HError.ErrorCode.FILE_READ_ERROR, "Unable to read composition " + ce.getCanonicalName() + ":" + e.getMessage());
			return ce.getParseErrors();
		}
		
        DudeBaseListener cr = new HIPIEElementReader(ce);
            
        try {
        	// parseErrors is reset for each file, and this browser is passed as the ANTLR error
        	// listener, so syntax errors for this file collect there. If any arrive, one summary
        	// error is added to the element.
        	this.currentElement = ce;
        	parseErrors = new ErrorBlock();
        	Utility.AntlrParse(filetext, cr, this);
        	if (parseErrors.size() > 0)
        		ce.addParseError(HError.ErrorCode.ANTLR_SYNTAXERROR, "Discarding invalid composition " + ce.getCanonicalName());
        	this.currentElement = null;
        } catch (Exception e) {
        	// On an exception the method returns before the element is put into HM, so the file is
        	// not indexed.
        	ce.addParseError(HError.ErrorCode.ANTLR_SYNTAXERROR, "Discarding invalid composition " + ce.getCanonicalName() + ". Error extracting basic information from Composition:" + e.getMessage());
    		return ce.getParseErrors();
        }
		
        HM.put(thefile.getAbsolutePath(), ce);
        
		return ce.getParseErrors();
	}
	
	public Composition getCompositionByFilename(String filename) throws Exception {
		// The lookup needs the exact absolute path used as the key in take.
		CompositionElement ce = (CompositionElement) HM.get(filename);
		if (ce != null)
			return ce.getComposition();
		return null;
	}
	
	public CompositionElement getCompositionElementByCanonicalName(String name) throws Exception {
		for (HIPIEElement ce : HM.values()) {
			if (ce.getCanonicalName().equalsIgnoreCase(name))
				return (CompositionElement) ce;
		}
		return null;
	}
	
	/**
	 * Matching is a case-insensitive suffix match on the canonical name, filtered by repository
	 * when one is given. The version filter also passes elements that have no version. Each match
	 * is loaded fully before it is collected.
	 */
	public Composition getComposition(String matchname, String repo, String version) throws Exception {
		ArrayList<Composition> results = new ArrayList<Composition>();
		matchname = matchname.toLowerCase();
		for (HIPIEElement he : HM.values()) {
			CompositionElement ce = (CompositionElement) he; 
			if (ce != null && ce.getCanonicalName().toLowerCase().endsWith(matchname) 
					&& (repo == null || repo.isEmpty() || ce.getRepositoryName().equalsIgnoreCase(repo))
					&& (version == null || version.isEmpty() || ce.getVersion() == null || ce.getVersion().equalsIgnoreCase(version))) {
				ce.Load();
				results.add(ce.getComposition());
			}
		}
		// Equal duplicates are merged; more than one distinct match throws, while a single
		// distinct match is returned with a warning.
		if (results.size() > 1) {
			//First check to see if there is actually only one unique definition, just don't make dups.
			ArrayList<Composition> unique = new ArrayList<Composition>();
			for (Composition con : results) {
				if (!unique.contains(con))
					unique.add(con);
			}
			if (unique.size() > 1) {
				if (repo != null && !repo.isEmpty())
					throw new IllegalArgumentException("More than one Composition found with name " + matchname + " in repository " + repo);
				else
					throw new IllegalArgumentException("More than one Composition found with name " + matchname + " in the registered repositories");
			}
			else
				logger.warn("Multiple instances of this Composition exist; returning first instance");
			return unique.get(0);
		} else if (results.size() == 0)
			return null;
		else
			return results.get(0);
	}
	
	@Override
	public void reset() {
		for ( Map.Entry<String, HIPIEElement> el : HM.entrySet()) {
			CompositionElement ce = (CompositionElement) el.getValue();
			ce.Comp = null;
		}
		HM = new HashMap<String, HIPIEElement>();
		this.rescan();
	}
	
	public HashMap<String, CompositionElement> getCompositions(ArrayList<String> namePatterns, ArrayList<String> repoIDs) {
		Collection<HIPIEElement> items = super.getItems(namePatterns, repoIDs);
		// Keyed by element name, so same-named elements from different repositories overwrite each
		// other, and which one remains depends on iteration order.
		HashMap<String, CompositionElement> results = new HashMap<String, CompositionElement>();
		for (HIPIEElement he : items)
			results.put(he.getName(), (CompositionElement)he);	
		return results;
	}
	
	public HashMap<String, CompositionElement> getCompositions() {
		ArrayList<String> namePatterns = new ArrayList<String>();
		ArrayList<String> repoIds = new ArrayList<String>();
		return this.getCompositions(namePatterns, repoIds);
	}
	
	/**
	 * Copies cmp by re-parsing it, points the copy at the new file, and derives its repository
	 * location. The location is the old location up to and including its first '.', plus the
	 * directories between the repository root and the new file, joined with dots. For example, old
	 * location "repo.x", root "/r" and file "/r/a/b/c.cmp" give "repo." + "a.b". The copy's NAME
	 * is then set, it is saved, and it is indexed under its file name.
	 */
	public Composition addComposition(Composition cmp, String newname, File newfilename) throws Exception {
		Composition copy = new Composition(cmp);
		String basedir = "";
		String parentdir = "";
		copy.setFileName(newfilename.getAbsolutePath());
		if(cmp.getRepositoryLocation() != null && cmp.getRepositoryLocation() != ""){
			// With no '.' in the old location, indexOf returns -1 and the prefix is empty.
			basedir = cmp.getRepositoryLocation().substring(0, cmp.getRepositoryLocation().indexOf('.')+1);
		}
		if(newfilename != null && newfilename.toString().lastIndexOf(File.separator) > copy.getRepository().getLocaldir().length())
			parentdir = newfilename.toString().substring(copy.getRepository().getLocaldir().length() + 1, newfilename.toString().lastIndexOf(File.separator));
		if(parentdir.contains(File.separator))
			parentdir = parentdir.replace(File.separator, ".");
		copy.setRepositoryLocation(basedir+parentdir);
		copy.setProp("NAME", Utility.GetHipieName(newname));
		copy.save();
		
		CompositionElement ce = new CompositionElement(copy, this.contractBrowser, this.hpccManager);
        HM.put(ce.getFileName(), ce);
		return copy;
	}
	
	public void updateComposition(Composition cmp) {
		// Every indexed element whose file name matches, ignoring case, gets the given
		// composition.
		for (CompositionElement ce : this.getCompositions().values()) {
			if (ce.getFileName().equalsIgnoreCase(cmp.getFileName()))
				ce.setComposition(cmp);
		}
	}
	
	public void getInstanceInfo() {
	}

}
