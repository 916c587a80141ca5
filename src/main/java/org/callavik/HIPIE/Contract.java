package org.callavik.HIPIE;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.dfa.DFA;
import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.GenerateElement;
import org.callavik.HIPIE.dude.InputElement;
import org.callavik.HIPIE.dude.OutputElement;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.dude.VisualElement;
import org.callavik.HIPIE.dude.VisualElements;
import org.callavik.HIPIE.repo.IRepository;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;

/**
 * A DUD contract: top-level properties, its INPUTS, OUTPUTS and VISUALIZE sections and its
 * GENERATES template. Reading it also checks its elements; their errors count as parse errors.
 */
public class Contract extends Element implements ANTLRErrorListener {
	public static final String FILEEXTENSION = "dud";

	public String FromRepo = null;
	protected String filetext = null;
	protected Map<String, String[]> svp = new LinkedHashMap<String, String[]>();
	InputElement inputs;
	OutputElement outputs;
	GenerateElement generates;
	VisualElements visuals;
	protected ErrorBlock parseErrors = new ErrorBlock();
	private IRepository repository = null;
	private long lastModified = 0;

	public Contract() {
		super();
		clear();
	}

	public Contract(String name, File f) throws Exception {
		this();
		this.name = name;
		setFileName(f.getAbsolutePath());
		setLastModified(f.lastModified());
		read();
	}

	/**
	 * Empties the sections, properties and parse errors before a read.
	 */
	void clear() {
		svp = new LinkedHashMap<String, String[]>();
		inputs = new InputElement();
		inputs.setParentContainer(this);
		outputs = new OutputElement();
		outputs.setParentContainer(this);
		generates = null;
		visuals = new VisualElements();
		kids.clear();
		parseErrors = new ErrorBlock();
	}

	/**
	 * Reads the file when there is one, else the text already held.
	 */
	public void read() throws Exception {
		String text = filetext;
		if (getFileName() != null)
			text = new String(Files.readAllBytes(new File(getFileName()).toPath()));
		read(text);
	}

	public void read(String dudestring) throws Exception {
		setFileText(dudestring);
		org.callavik.HIPIE.utils.Utility.AntlrParse(dudestring, new ContractReader(this), this);
		parseErrors.addAll(validate());
	}

	public String getFileText() {
		return filetext;
	}

	public void setFileText(String text) {
		filetext = text;
	}

	/**
	 * A contract's text is its file's text.
	 */
	public String toString() {
		return filetext;
	}

	public void save() throws Exception {
		File f = new File(getFileName());
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		Files.write(f.toPath(), toString().getBytes());
		setLastModified(f.lastModified());
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public IRepository getRepository() {
		return repository;
	}

	public void setRepository(IRepository repository) {
		this.repository = repository;
	}

	public String getRepositoryName() {
		return repository != null ? repository.getName() : FromRepo;
	}

	/**
	 * Sets a top-level property; NAME also renames the contract.
	 */
	public void setProp(String key, String value) {
		svp.put(key, new String[] { value });
		if (key.equals("NAME"))
			name = value;
	}

	public String getLabel() {
		return svp.containsKey("LABEL") ? StringUtils.join(svp.get("LABEL"), ",") : getName();
	}

	public ErrorBlock getParseErrors() {
		return parseErrors;
	}

	public void addParseError(HError.ErrorCode code, String msg) {
		parseErrors.add(createError(HError.ErrorType.PARSE, code, msg));
	}

	public void addParseError(HError.ErrorCode code, String msg, String additional, ParseContext pc) {
		HError err = createError(HError.ErrorType.PARSE, code, msg);
		err.setLine(pc.getLineNum());
		err.setCol(pc.getColNum());
		err.setAdditional(additional);
		parseErrors.add(err);
	}

	@Override
	public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
			String msg, RecognitionException e) {
		ParseContext pc = new ParseContext();
		pc.setLineNum(line);
		pc.setColNum(charPositionInLine);
		addParseError(HError.ErrorCode.ANTLR_SYNTAXERROR, msg, "", pc);
	}

	@Override
	public void reportAmbiguity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, boolean exact,
			BitSet ambigAlts, ATNConfigSet configs) {
	}

	@Override
	public void reportAttemptingFullContext(Parser recognizer, DFA dfa, int startIndex, int stopIndex,
			BitSet conflictingAlts, ATNConfigSet configs) {
	}

	@Override
	public void reportContextSensitivity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, int prediction,
			ATNConfigSet configs) {
	}

	/**
	 * The checks of every element: inputs with their children, outputs (ENABLE fields and bases),
	 * and each VISUALIZE section with its visualizations.
	 */
	@Override
	public ErrorBlock validate() {
		ErrorBlock e = new ErrorBlock();
		e.addAll(inputs.validate());
		for (Element oe : outputs.getChildElements()) {
			e.addAll(oe.validate());
			e.addAll(oe.validate((String) null));
		}
		for (VisualElement ve : visuals) {
			e.addAll(ve.validate());
			for (Element k : ve.getChildElements())
				e.addAll(k.validate());
		}
		return e;
	}

	@Override
	public ErrorBlock validate(String value, ContractInstance ci) {
		return new ErrorBlock();
	}

	@Override
	public ErrorBlock validate(String[] value, ContractInstance ci) {
		return new ErrorBlock();
	}

	@Override
	public ErrorBlock validate(RecordInstance value) {
		return new ErrorBlock();
	}

	@Override
	public RecordInstance getRecordInstance(ContractInstance ci, String repository) {
		return null;
	}

	public Element getElement(String name) throws Exception {
		return getElement(name, (String) null);
	}

	/**
	 * Looks a name up among the inputs at any depth, the top-level outputs, and the VISUALIZE
	 * sections with their visualizations; origin "INPUTS" or "OUTPUTS" keeps to that section. A
	 * name found more than once throws.
	 */
	public Element getElement(String name, String origin) throws Exception {
		List<Element> found = new ArrayList<Element>();
		if (origin == null || origin.equals(InputElement.GetOrigin()))
			collect(inputs, name, found);
		if (origin == null || origin.equals(OutputElement.GetOrigin()))
			for (Element e : outputs.getChildElements())
				if (e.getName().equals(name))
					found.add(e);
		if (origin == null)
			for (VisualElement v : visuals) {
				if (v.getName().equals(name))
					found.add(v);
				collect(v, name, found);
			}
		return single(name, found);
	}

	/**
	 * The same lookup below one section root, such as inputs.
	 */
	public Element getElement(String name, Element root) throws Exception {
		List<Element> found = new ArrayList<Element>();
		collect(root, name, found);
		return single(name, found);
	}

	private Element single(String name, List<Element> found) throws Exception {
		if (found.size() > 1)
			throw new Exception("More than one element named " + name + " exists in Contract " + getName());
		return found.isEmpty() ? null : found.get(0);
	}

	private static void collect(Element root, String name, List<Element> found) {
		for (Element e : root.getChildElements()) {
			if (e.getName().equals(name))
				found.add(e);
			collect(e, name, found);
		}
	}

	/**
	 * Inputs at any depth that carry the option.
	 */
	public List<Element> getElementsByOption(String option) {
		List<Element> result = new ArrayList<Element>();
		for (Element e : allInputs(inputs, new ArrayList<Element>()))
			if (e.hasOption(option))
				result.add(e);
		return result;
	}

	private static List<Element> allInputs(Element root, List<Element> into) {
		for (Element e : root.getChildElements()) {
			into.add(e);
			allInputs(e, into);
		}
		return into;
	}

	public List<Element> getInputElements() {
		return inputs.getChildElements();
	}

	public List<Element> getInputElements(String type) {
		List<Element> result = new ArrayList<Element>();
		for (Element e : getInputElements())
			if (e.getType().equals(type))
				result.add(e);
		return result;
	}

	public List<Element> getOutputElements() {
		return outputs.getChildElements();
	}

	/**
	 * The top-level outputs of the type; SIDE outputs only when sideEffectsToo.
	 */
	public List<Element> getOutputElements(String type, boolean sideEffectsToo) {
		List<Element> result = new ArrayList<Element>();
		for (Element e : getOutputElements())
			if (e.getType().equals(type) && (sideEffectsToo || !e.hasOption(OutputElement.SIDE)))
				result.add(e);
		return result;
	}

	public int countOutputElement() {
		return outputs.countChildElements();
	}

	public OutputElement getOutputElement(int i) {
		return (OutputElement) outputs.getChildElement(i);
	}

	public GenerateElement getGenerateElement() {
		return generates;
	}

	public VisualElements getVisualElements() {
		return visuals;
	}

	/**
	 * The datasource code of every DATASET output; one that no visualization uses writes only its
	 * APPEND check.
	 */
	public void writeDatasources(ContractInstance ci, HIPIEOutput o) throws Exception {
		for (Element e : getOutputElements(Element.TYPE_DATASET, true))
			((OutputElement) e).generateDatasource(ci, o);
	}

	/**
	 * The outputs' actions, then the builds of the datasources that the enabled dashboards use,
	 * each once.
	 */
	public void generateActions(ContractInstance ci, HIPIEOutput o) throws Exception {
		for (Element e : getOutputElements())
			((OutputElement) e).generateActions(ci, o);
		HashSet<String> done = new HashSet<String>();
		for (VisualElement ve : visuals)
			if (ve.isEnabled(ci))
				ve.generateActions(ci, done, o);
	}

	/**
	 * True when every visualization's basis is a SIDE output.
	 */
	public boolean sideEffectVizOnly(ContractInstance ci) {
		for (VisualElement ve : visuals)
			for (Element k : ve.getChildElements()) {
				OutputElement b = ((VisualElement) k).getBasis();
				if (b != null && !b.hasOption(OutputElement.SIDE))
					return false;
			}
		return true;
	}
}
