/*
 * Holds one parsed composition: its top-level settings and a set of contract instances. It can
 * turn them back into text, validate them, and generate ECL from them, and it also tracks the HPCC
 * workunits that were run for it. Each constructor obtains text (from a file, a string, or another
 * composition's toString) and hands it to read, which parses it with ANTLR, using a
 * CompositionReader bound to this object. Syntax errors come back through syntaxError as parse
 * errors. compositionInstances is a per-owner cache of workunits that refreshCompositionInstances
 * rebuilds, getCompositionInstances fills lazily when empty, and addCompositionInstance extends.
 */
package org.callavik.HIPIE;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.InputElement;
import org.callavik.HIPIE.dude.OutputElement;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.Utility;
import org.hpccsystems.ws.client.ECLWorkunitWrapper;

public class Composition extends Contract {
	
	/**
	 * Keyed by instance ID in reverse order, so toString, validate, getPartiallyOrderedCIs and the
	 * other loops visit instances from the greatest ID to the smallest.
	 */
	TreeMap<String, ContractInstance> contractInstances = new TreeMap<String, ContractInstance>(Collections.reverseOrder());
	ContractBrowser contractBrowser = null;
	/**
	 * Outer key is the lowercased workunit owner; inner maps are keyed by WUID in reverse order,
	 * so firstEntry is the greatest WUID, which is what getMostRecentInstance returns.
	 */
	HashMap<String, TreeMap<String, CompositionInstance>> compositionInstances = new HashMap<>();
	HPCCManager hpccManager = new HPCCManager();
	/**
	 * When non-null, getECLModuleName returns this value as-is, skipping the username prefix and
	 * the missing-name check.
	 */
	public String overrideModuleName = null;
	public static final String FILEEXTENSION = "cmp";
	
	public Composition(String name, ContractBrowser cb, HPCCManager hm) throws Exception {
		super();
		this.setSourceType(HError.SourceType.COMPOSITION);
		this.name = name;
		this.contractBrowser = cb;
		this.hpccManager = hm;
	}

	/**
	 * Records the absolute path, repository and file timestamp, reads the whole file with the
	 * platform default charset, then parses it; a read failure is rethrown with the file name
	 * added.
	 */
	public Composition(String name, File f, String repo, ContractBrowser cb, HPCCManager hm) throws Exception {
		this(name, cb, hm);
		this.setFileName(f.getAbsolutePath());
		this.FromRepo = repo;
		setLastModified(f.lastModified());
		try {
			Instance.reset();
			this.filetext = new String(Files.readAllBytes(f.toPath()));
		} catch (Exception e) {
			throw new Exception("Error reading composition " + this.getFileName() + ": Can't read file "
					+ e.getMessage(), e);
		}
		this.read();
	}
	
	public Composition(String name, File f, ContractBrowser cb, HPCCManager hm) throws Exception {
		this(name, f, null, cb, hm);
	}
	
	//Creates a copy of cmp by re-reading its text.
	public Composition(Composition cmp) throws Exception {
		this(cmp.getName(), cmp.contractBrowser, cmp.hpccManager);
		try {
			this.setRepository(cmp.getRepository());
			this.setRepositoryLocation(cmp.getRepositoryLocation());
		} catch (Exception e) {
			throw new Exception("Could not retrieve composition repository " + this.getRepositoryName());
		}
		// The copy is stamped with the current time, not the source file's timestamp.
		setLastModified((new Date()).getTime());
		// Copies by serializing cmp with toString and parsing that text, so only what toString
		// emits (settings and each instance's composition string) carries over.
		this.read(cmp.toString());
	}
	
	/**
	 * Builds a composition from in-memory text with no file; CompositionBrowser.validate uses this
	 * with the name "test" just to collect parse errors.
	 */
	public Composition(String n, String text, ContractBrowser cb, HPCCManager hm) throws Exception {
		this(n, cb, hm);
		this.name = n;
		this.filetext = text;
		this.read();
	}
	
	@Override
	public void read(String dudestring) throws Exception {
		// The text is stored before parsing because syntaxError reads it back to quote the
		// offending lines.
		this.setFileText(dudestring);
		CompositionReader cr = new CompositionReader(this, this.contractBrowser);
		Utility.AntlrParse(this.getFileText(), cr, this);
	}
	
	/**
	 * Emits each setting as "KEY value;" on its own line, with multiple prepared values joined by
	 * commas (e.g. values a and b give "KEY a,b;"). An entry whose prepared values are null or
	 * empty becomes "KEY ;". Instance text follows in contractInstances order.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String[]> e : this.svp.entrySet()) {
			String val = "";
			String[] vals = Instance.PrepOutputString(e.getValue());
			if (vals!=null && vals.length > 0)
				val = StringUtils.join(vals, ",");
			sb.append(e.getKey()).append(" ").append(val).append(";\n");
		}
		for (ContractInstance ci : this.contractInstances.values())
			sb.append(ci.toCompositionString());
		return sb.toString();
	}
	
	@Override
	public void syntaxError(Recognizer<?,?> recognizer,
            Object offendingSymbol,
            int line,
            int charPositionInLine,
            String msgText,
            RecognitionException error) {
		ParseContext ctx = new ParseContext();
		ctx.setColNum(charPositionInLine);
		ctx.setLineNum(line);
		String additional = "";
		try {
			String[] lines = this.getFileText().split("\n");
			// The parsed text is set only when more lines exist than the error line number, so an
			// error on the final line gets no parsed text.
			if (lines.length > line)
				ctx.setParsedText(lines[ctx.getLineNum()-1]);
			
			int gettext;
	        int begin = (line-1) < 0? 0 : line-1;
	        int end = (line+1) > lines.length? lines.length : line+1;
	        
	        if (begin > 0)
	            for (gettext = begin - 1; gettext < end; gettext++) {
	            	if (gettext == line - 1)
	            		additional += "    >";
	            	else
	            		additional += "     ";
	            	if ((lines != null) && (lines.length > gettext))
	            		additional += lines[gettext];
	            }
		} catch (Exception e) {
			//Continue with whatever context text was collected
			e.printStackTrace();
		}
		// Reached even when building the context threw, so the error is still recorded with
		// whatever context was gathered.
		this.addParseError(HError.ErrorCode.ANTLR_SYNTAXERROR, msgText, additional, ctx);
				              
	}
	
	/**
	 * Stamps the instance with this composition's file name and container; an instance with an
	 * existing ID replaces the earlier one.
	 */
	public void addContractInstance(ContractInstance ins) {
		ins.setFileName(getFileName());
		this.contractInstances.put(ins.getInstanceID(), ins);
		ins.setContainer(this);
	}
	
	public int countContractInstances() {
		return getContractInstances().size();
	}
	
	public ContractInstance getContractInstance(String id) {
		return getContractInstances().get(id);
	}
	
	public TreeMap<String, ContractInstance> getContractInstances() {
		// The fallback is a fresh detached map, so anything put into it is not kept.
		if (this.contractInstances == null)
			return new TreeMap<String, ContractInstance>(Collections.reverseOrder());
		return this.contractInstances;
	}
	
	//Check to see what jobs exist
	public void refreshCompositionInstances() throws Exception {
		// Rebuilds the cache from scratch, dropping entries added through addCompositionInstance
		// that the servers no longer report.
		this.compositionInstances = new HashMap<String, TreeMap<String,CompositionInstance>>();
		for (HPCCConnection conn : this.hpccManager.getConnections().values()) {
			// Queries every configured connection using the job name without a username suffix.
			ArrayList<ECLWorkunitWrapper> wks = conn.getWorkunits(getJobname(null));
				for (ECLWorkunitWrapper ew : wks) {
					String uname = ew.getOwner();
					// Workunits with no owner are grouped under the empty-string key.
					if (uname == null)
						uname = "";
					uname = uname.toLowerCase();
					if (!this.compositionInstances.containsKey(uname))
						this.compositionInstances.put(uname, new TreeMap<String, CompositionInstance>(Collections.reverseOrder()));
					//Parse the ECLWorkunitWrapper into a compositioninstance;
					CompositionInstance ci = new CompositionInstance(this, conn, ew, uname);
					this.compositionInstances.get(uname).put(ew.getWuid(), ci);
				}
		}
	}
	
	/**
	 * Builds the name as prefix + canonical name, plus "_" + username when one is given; for
	 * example, user "bob" adds "_bob" to the end.
	 */
	public String getJobname(String username) {
		String result = Utility.getJobNamePrefix();
		result += this.getCanonicalName();
		if (username != null)
			result += "_" + username;
		return result;
	}

	public TreeMap<String, CompositionInstance> getCompositionInstances(String username) throws Exception {
		// Lowercases to match the cache keys. The servers are queried only when the cache is
		// empty, so an owner absent from a non-empty cache gets a new empty map without any
		// refresh.
		username = username.toLowerCase();
		if (compositionInstances ==  null || compositionInstances.size() == 0)
			this.refreshCompositionInstances();
		if (compositionInstances.containsKey(username))
			return compositionInstances.get(username);
		return new TreeMap<String, CompositionInstance>(Collections.reverseOrder());
	}
	@Override
	public ErrorBlock validate() {
		ErrorBlock er = new ErrorBlock();
		er.addAll(this.getParseErrors());
		for (ContractInstance ci : contractInstances.values()) {
			er.addAll(ci.validate());
		}
		return er;
	}
	
	public HashSet<String> getPluginRepoLocations() throws Exception {
		HashSet<String> result = new HashSet<String>();
		// Each instance's contract repository name is mapped to its directory; unknown or null
		// names are skipped and shared directories collapse in the set.
		HashMap<String, String> reponames = this.contractBrowser.getRepositoryDirs(); 
		for (ContractInstance ci : contractInstances.values()) {
			String rname = ci.getContract().getRepositoryName();
			if (rname != null && reponames.containsKey(rname))
				result.add(reponames.get(rname));
		}
		return result;
	}
		

	public CompositionInstance getMostRecentInstance(String username) throws Exception {
		return getMostRecentInstance(username, true);
	}

	/**
	 * With refresh on, all connections are queried first; the returned entry is the greatest WUID
	 * for that owner, or null when the owner has none.
	 */
	public CompositionInstance getMostRecentInstance(String username, boolean refresh) throws Exception {
		if (refresh)
			this.refreshCompositionInstances();
		TreeMap<String, CompositionInstance> compis = this.getCompositionInstances(username);
		if (compis != null && compis.size() > 0)
			return compis.firstEntry().getValue();
		return null;
	}
	
	
	public String getECLAttributeName(String username) throws Exception {
		return getECLModuleName(username) + "_Comp";
	}

	protected void generateECL(HIPIEOutput o) throws Exception {
		// The module header, the code of every instance in dependency order, then END; form the
		// main module. A second pass then switches the output type before each instance's
		// dashboard-link, service, import, action and SALT generators, and restores MODULE so any
		// later writes land in the module.
		o.setOutputType(HIPIEOutput.OutputType.MODULE);
		o.setECLModuleName(this.getECLModuleName(o.getUsername()));
		o.noteAttribute(this.getECLModuleName(o.getUsername()), getECLAttributeName(o.getUsername()));
		o.write("EXPORT " + this.getECLAttributeName(o.getUsername()) + " := MODULE", 0);
		for (String cis : getPartiallyOrderedCIs()) {
			ContractInstance ci = getContractInstance(cis);
			ci.generate(o);
		}
		//Close the main module
		o.write("END;", 0);
		for (String cis : getPartiallyOrderedCIs()) {
			ContractInstance ci = getContractInstance(cis);
			//Write service code here
			o.setOutputType(HIPIEOutput.OutputType.DASHBOARDLINKS);
			ci.generateDashboardLink(o);
			o.setOutputType(HIPIEOutput.OutputType.SERVICE);
			ci.generateServices(o);
			o.setOutputType(HIPIEOutput.OutputType.ACTIONIMPORT);
			ci.generateImports(o);
			o.setOutputType(HIPIEOutput.OutputType.ACTION);
			ci.generateActions(o);
			o.setOutputType(HIPIEOutput.OutputType.SALT);
			ci.generateSalt(o);
			o.setOutputType(HIPIEOutput.OutputType.MODULE);
		}		
		
	}

	/**
	 * Makes repeated passes over the instances. Each pass appends every instance whose canGenerate
	 * reports true and marks it generated, so an instance becomes eligible once what it waits on
	 * is marked. The loop stops after a pass that adds nothing; instances that never become
	 * eligible are left out of the list.
	 */
	public ArrayList<String> getPartiallyOrderedCIs() {
		ArrayList<String> instanceIDs = new ArrayList<String>();
		for (ContractInstance ci : this.contractInstances.values())
			ci.resetGenerate();
		int i = 0;
		boolean generated = true;
		// The 10000-pass cap bounds the loop even if canGenerate keeps reporting true.
		while (generated && i < 10000) {
			i++;
			generated = false;
			for (ContractInstance ci : this.contractInstances.values()) {
				if (ci.canGenerate()) {
					instanceIDs.add(ci.getName());
					ci.setGenerated(true);
					generated = true;
				}
			}
		}
		return instanceIDs;
	}
	
	public ArrayList<String> getDatasetOutputs(boolean side_effects_too, boolean enabledOnly) {
		ArrayList<String> dos = new ArrayList<String>();
		// Every instance appends its dataset outputs to the one shared list, filtered by
		// enabledOnly.
		for (ContractInstance ci: this.contractInstances.values())
			ci.noteDatasetOutputs(dos, enabledOnly);
		return dos;
	}
	
	public RecordInstance getRecordInstance(String mv) throws Exception {
		// References take the form "^instanceID|name"; for "^A|out", instance A is asked for
		// record "out". Anything not starting with "^", or an unknown instance, yields null.
		if (!mv.startsWith("^"))
			return null;
		String[] v = mv.substring(1).split("\\|");
		ContractInstance ci = this.getContractInstance(v[0]);
		if (ci != null)
			return ci.getRecordInstance(v[1]);
		return null;
	}
	
	public String getECLModuleName(String username) throws Exception {
		// For name "Comp" and user "bob", the result is SafeECLName(SafeECLName("bob") + "_Comp").
		if (overrideModuleName != null) return overrideModuleName;
		String name = this.getName();
		if (name == null)
			throw new Exception("No name for Composition, can't generate ECL module name");
		if (username != null)
			name = Utility.SafeECLName(username) + "_" + name;
		return Utility.SafeECLName(name);
	}
	
	public HPCCManager getHPCCManager() {
		return this.hpccManager;
	}
	
	/**
	 * 
	 * Once an instance of a Composition is created with a string of it's introspection, use this to add it.
	 * 
	 * @param ci - CompositionInstance of this Contract to add to the list of tracked instances
	 * @throws Exception if the CompositionInstance has no current username specified
	 */
	public void addCompositionInstance(CompositionInstance ci) throws Exception {
		// A null or empty username is rejected. The key is lowercased to match
		// getCompositionInstances, and an existing entry with the same instance ID is replaced.
		if (ci.getCurrentUsername() == null || ci.getCurrentUsername().equals(""))
			throw new Exception("Cannot add a Composition Instance that does not have a currentUsername specified.");
		String username = ci.getCurrentUsername().toLowerCase();
		if (!this.compositionInstances.containsKey(username))
			this.compositionInstances.put(username, new TreeMap<String, CompositionInstance>(Collections.reverseOrder()));
		this.compositionInstances.get(username).put(ci.getInstanceID(), ci);
	}
	
	public Collection<CompositionInstance> getRunningWorkunits(String username) throws Exception {
		List<CompositionInstance> running = new ArrayList<CompositionInstance>();
		// May trigger a server refresh through getCompositionInstances when the cache is empty;
		// getFailedWorkunits below behaves the same way.
		for (CompositionInstance ci : this.getCompositionInstances(username).values())
			if (ci.isRunning())
				running.add(ci);
		return running;
	}
	
	public Collection<CompositionInstance> getFailedWorkunits(String username) throws Exception {
		List<CompositionInstance> failed = new ArrayList<CompositionInstance>();
		for (CompositionInstance ci : this.getCompositionInstances(username).values())
			if (ci.isFailed())
				failed.add(ci);
		return failed;
	}
	
	public ContractInstance getContractInstanceByName(String match) throws Exception {
		Integer count = 0;
		ContractInstance ci = null;
		match = match.toLowerCase();
		// Matches by lowercased suffix of the canonical name, so "search" matches
		// "x.ScoredSearch". It returns null when nothing matches and throws when two or more
		// match.
		for (ContractInstance c : this.getContractInstances().values())
			if (c.getContract().getCanonicalName().toLowerCase().endsWith(match)) {
				ci = c;
				count++;
			}
		if (count > 1)
			throw new Exception("More than one contract instance in this composition containing " + match);
		return ci;
	}
	
	public void removeContractInstance(ContractInstance ci) {
		// Only removes an instance that is present; removal is by its instance ID.
		if (this.getContractInstances().containsValue(ci))
			this.getContractInstances().remove(ci.getInstanceID());
	}

	public String getECLModuleFilename(String currUser) throws Exception {
		// For module name M this gives "M/M.mod" with a "/" separator.
		return this.getECLModuleName(currUser) + File.separator + this.getECLModuleName(currUser) + ".mod";
	}

	public HashMap<String, HashMap<String, String>> getVisualizationDDLs(String username, Boolean sideEffect) throws Exception {
		HashMap<String, HashMap<String, String>> DDLs = new HashMap<String, HashMap<String,String>>();
		for (ContractInstance coni : this.getContractInstances().values()) {
			// Only contracts that have visuals and whose side-effect-only status matches the flag
			// are included; instances whose DDL is null are skipped. The result is keyed by
			// instance name, then by DDL name.
			if (coni.getContract().visuals != null 
					&& coni.getContract().visuals.size() != 0 
					&& coni.getContract().sideEffectVizOnly(coni) == sideEffect) {
				String sname = coni.getDDLName();
				HIPIEOutputString hos = new HIPIEOutputString();
				hos.setUsername(username);
				String ddlval = coni.getContract().getVisualElements().getDDL(coni, hos);
				if (ddlval != null) {
					if (!DDLs.containsKey(coni.getName()))
						DDLs.put(coni.getName(), new HashMap<String, String>());
					DDLs.get(coni.getName()).put(sname, ddlval);
				}
			}
		}
		return DDLs;
	}
	
	/**
	 * Returns the outputs of any ScoredSearch instances in this composition and all 
	 * outputs that are appended to it, recursively.
	 */
	public HashSet<String> getScoredSearchAppendedOutputs() {
		HashSet<String> results = new HashSet<String>();
		HashSet<String> ssoutputs = getScoredSearchOutputs();
		for (String ss : ssoutputs)
			results.addAll(getPrevAppendOnlyOutputs(ss));
		return results;
	}
	
	/**
	 * Finds all outputs used to build this output, recursively. This includes outputs linked
	 * in the APPEND Option, input refs and output.base refs.
	 */
	public HashSet<String> getPrevAppendOnlyOutputs(String currentOutputRef) {
		HashSet<String> previousAppendOnlyOutputs = new HashSet<String>();
		// Returns an empty set unless the reference starts with "^" and splits into exactly two
		// parts naming a known instance.
		if (!currentOutputRef.startsWith("^"))
			return previousAppendOnlyOutputs;
		String[] v = currentOutputRef.substring(1).split("\\|");
		if (v.length != 2)
			return previousAppendOnlyOutputs;
		ContractInstance ci = this.getContractInstance(v[0]);
		if (ci == null)
			return previousAppendOnlyOutputs;
		Element e = null;
		try {
			e = ci.getContract().getElement(v[1]);
		} catch (Exception e1) {}
		// An APPEND output adds its own reference and then recurses into its base output. An input
		// element follows the reference it is bound to through the instance property. Any other
		// element contributes nothing.
		if (e != null && e instanceof OutputElement && e.hasOption("APPEND")) {
			previousAppendOnlyOutputs.add(ci.getReference(e.getName()));
			String base = ((OutputElement) e).getBase();
			if (base != null) //Recursive add if this has a base, in addition to just appended ones
				previousAppendOnlyOutputs.addAll(getPrevAppendOnlyOutputs(ci.getReference(base)));
		} else if (e != null && e instanceof InputElement) {
			//If we hit an input then we know that something has been appended before this
			String ref = ci.getProperty(e.getName());
			previousAppendOnlyOutputs.addAll(getPrevAppendOnlyOutputs(ref));
		}
		return previousAppendOnlyOutputs;
	}
	
	/**
	 * @return a list of unique outputs referenced in any input fields tagged 'ScoredSearch'
	 */
	public HashSet<String> getScoredSearchOutputs() {
		// One reference is collected per instance that reports a ScoredSearch input; instances
		// sharing the same output collapse into one entry.
		HashSet<String> ssrefs = new HashSet<String>();
		for (ContractInstance c : this.getContractInstances().values()) {
			String ssref = c.getScoredSearchInput();
			if (ssref != null)
				ssrefs.add(ssref);
		}
		return ssrefs;
	}

	public void setECLModuleName(String override) {
		this.overrideModuleName = override;
	}
}
