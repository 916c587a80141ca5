/*
 * Represents one configured use of a Contract inside a Composition, storing property values keyed
 * by the contract's element names and turning them into composition text, HTML forms and generated
 * code. Every named setter first resolves the name to one of the parent contract's input elements,
 * then hands off to an Element overload that validates and stores the value. Values beginning with
 * "^" are references of the form "^instance|element", which are followed through the container
 * composition when formatting, building precursors or unlinking. Generation order is tracked per
 * instance: precursors are collected lazily from those references, and an instance is ready only
 * after every precursor has been marked generated.
 */
package org.callavik.HIPIE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.ElementOption;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.GenerateSALTElement;
import org.callavik.HIPIE.dude.InputElement;
import org.callavik.HIPIE.dude.OutputElement;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.HError.ErrorCode;
import org.callavik.HIPIE.utils.HError.ErrorType;
import org.callavik.HIPIE.utils.Trace;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ContractInstance extends Instance {
	/**
	 * The contract whose elements decide which properties exist; every lookup, validation and
	 * generation step goes through it.
	 */
	private Contract 		Parent;
	
	/**
	 * Owning composition, used to resolve "^" references and to stamp errors with its file name;
	 * stays null until setContainer or addPrecursor links it.
	 */
	Composition Container;

	public void setContainer(Composition container) {
		Container = container;
	}
	
	public ContractInstance(Contract me) {
		super();
		Parent = me;
		setSourceType(HError.SourceType.CONTRACTINSTANCE);
	}
	
	public ContractInstance(Contract me, ParseContext ctx) {
		super();
		this.ctx = ctx;
		setSourceType(HError.SourceType.CONTRACTINSTANCE);
		Parent = me;
	}
	
	/**
	 * Parent is assigned before setAllProperties runs, because each copied property is looked up
	 * and validated against the parent contract.
	 */
	public ContractInstance(Contract me, Instance props) {
		super();
		setSourceType(HError.SourceType.CONTRACTINSTANCE);
		Parent = me;
		setFileName(me.getFileName());
		setAllProperties(props.getProps());
	}

	public void setParent(Contract c) {
		Parent = c;
	}
		
	public Contract getParent() {
		return Parent;
	}
	
	/**
	 * Sets each entry in turn and gathers all their errors into one block, then fills in defaults;
	 * a null map returns an empty block without applying defaults.
	 */
	public ErrorBlock setAllProperties(Map<String, String[]> map) {
		ErrorBlock er = new ErrorBlock();
		String name = getName();
		if (getContract()!=null) {
			name = getContract().getCanonicalName() + "(" + name + ")";
		}
		String containername = "";
		if (getContainer()!=null) {
			containername = getContainer().getCanonicalName();
		}
		if (map == null) {
			return er;
		}
		for (String key : map.keySet()) {
			// The "null" text only feeds the trace message; the real array, null or not, is what
			// gets passed on.
			String value="null";
			if (map.get(key)!=null){
				value = StringUtils.join(map.get(key));
			}
			Trace.Trace("Setting property " + key + " = '" + value + "' for Contract Instance " + name + " in Composition " + containername);
			er.addAll(setProperty(key,map.get(key)));
		}
		// Defaults run only after every explicit value is stored, so they fill gaps and never
		// overwrite supplied values.
		setDefaults();
		// Every error is tagged with the composition's file name, not the contract's, once the
		// instance belongs to a composition.
		for (HError err : er) {
			if (getContainer()!=null) {
				err.setFilename(getContainer().getFileName());
			}
		}
		return er;
	}
	
	public String getInstanceID() {
		return super.getName();
	}
	
	public Contract getContract() {
		return Parent;
	}
	
	/**
	 * The number becomes text, so 5 is stored as "5", and then follows the String path, including
	 * the second, instance-aware validation pass.
	 */
	public ErrorBlock setProperty(String property, int val) {
		String value = String.valueOf(val);
		ErrorBlock er = new ErrorBlock();
		Element e = null;
		try {
			// getElement throws when the name matches more than one input; that is reported as
			// DUPLICATE_INPUT instead of being passed to the caller.
			e = Parent.getElement(property, InputElement.GetOrigin());
		} catch (Exception err) {
			er.add(createError(ErrorType.VALIDATE, ErrorCode.DUPLICATE_INPUT, "More than one input property named " + property + " exists in Contract " + this.getContract().getName()));
			return er;
		}	
		if (e==null) {
			er.add(createError(ErrorType.VALIDATE, ErrorCode.PROPERTY_NOT_FOUND, "Property " + property + " does not exist in Contract " + this.getContract().getName()));
			return er;
		}
		return setProperty(e,value);
		
	}
	
	/**
	 * A RECORD element yields the ECL text of its stored array, an output element yields
	 * "instance_property", and anything else yields the stored or NULL-option value, with one "^"
	 * reference followed to the instance it names.
	 */
	public String getFormatted(String property) throws Exception {
		Element e =Parent.getElement(property);
		if (e!=null && e.getType().equals("RECORD")==true) {
			RecordInstance ri = new RecordInstance(this.getArray(property));
			return ri.toECL(true);
		}
		if (e!=null && e instanceof OutputElement){
			return getName()+ "_" + property;
		}
		
		String res = getProperty(property);
		
		if (res!=null && res.startsWith("^")) {
			// For "^dedup|outds", lc is 6, so i is "dedup" and the lookup recurses on "outds" in
			// instance dedup; if the container has no such instance, the raw reference text is
			// returned unchanged.
			int lc = res.indexOf('|');
			String i = res.substring(1,lc);
			
			ContractInstance ci = Container.getContractInstance(i);
			if (ci!=null) {
				return ci.getFormatted(res.substring(lc+1));
			} else {
				return res;
			}
		}
		return res;
	
	}
	
	public void setDefaults() {
		// Only the first parameter of each DEFAULT option is used, and the errors from storing it
		// are discarded.
		List<Element> defs = Parent.getElementsByOption("DEFAULT");
		for (Element e : defs) {
			// getProperty also falls back to the NULL option, so an element that has a NULL option
			// never receives its DEFAULT.
			if (getProperty(e.getName())==null) {
				setProperty(e.getName(),e.getOption("DEFAULT").getParam(0));
			}
		}
		
	}
	
	/**
	 * Returns the stored value, or, when nothing is stored, the first parameter of the input
	 * element's NULL option; an unknown or ambiguous name yields null.
	 */
	public String getProperty(String property) {
		String result = super.get(property);
		if (result==null) {
			Element e = null;
			try {
				e = Parent.getElement(property, InputElement.GetOrigin());
			} catch (Exception err) {
				return null;
			}
			if (e!=null && e.hasOption("NULL")) {
				ElementOption nv = e.getOption("NULL");
				if (nv!=null) {
					result=nv.getParam(0);
				}					
			}	
		}
		return result;

	}
		
	public ErrorBlock setProperty(String property, String value) {
		Element e =null;
		try {
			e = Parent.getElement(property, InputElement.GetOrigin());
		} catch (Exception err) {
			ErrorBlock er = new ErrorBlock();
			er.add(createError(ErrorType.VALIDATE, ErrorCode.DUPLICATE_INPUT, "More than one property named " + property + " exists in Contract " + this.getContract().getName()));
			return er;
		}	
		if (e==null) {
			ErrorBlock er = new ErrorBlock();
			er.add(createError(ErrorType.VALIDATE, ErrorCode.PROPERTY_NOT_FOUND, property + " does not exist in Contract " + this.getContract().getName()));
			return er;
		}
		return setProperty(e,value);
	}
	
	/**
	 * Array values only get the element's own check; the instance-aware pass used for single
	 * strings is not run.
	 */
	public ErrorBlock setProperty(String property, String[] value) {
		Element e = null;
		try {
			e = Parent.getElement(property, InputElement.GetOrigin());
		} catch (Exception err) {
			ErrorBlock er = new ErrorBlock();
			er.add(createError(ErrorType.VALIDATE, ErrorCode.DUPLICATE_INPUT, "More than one input property named " + property + " in Contract " + this.getContract().getName()));
			return er;
		}	
		if (e==null) {
			ErrorBlock er = new ErrorBlock();
			er.add(createError(ErrorType.VALIDATE, ErrorCode.PROPERTY_NOT_FOUND, "Property " + property + " does not exist in Contract " + this.getContract().getName()));
			return er;
		}
		return setProperty(e,value);
		
	}
	
	public ErrorBlock setProperty(String property, RecordInstance value) {
		Element e = null;
		try {
			e = Parent.getElement(property, InputElement.GetOrigin());
		} catch (Exception err) {
			ErrorBlock er = new ErrorBlock();
			er.add(createError(ErrorType.VALIDATE, ErrorCode.DUPLICATE_INPUT, "There are more than one input properties named " + property + " in Contract " + this.getContract().getName()));
			return er;
		}	
		if (e==null) {
			ErrorBlock er = new ErrorBlock();
			er.add(createError(ErrorType.VALIDATE, ErrorCode.PROPERTY_NOT_FOUND, property + " does not exist in Contract " + this.getContract().getName()));
			return er;
		}
		return setProperty(e,value);
	}
	
	/**
	 * The record is flattened to a string array and stored even when validation reports errors.
	 */
	public ErrorBlock setProperty(Element e, RecordInstance value) {
		ErrorBlock er = e.validate(value);
		super.set(e.getName(), value.toStringArray());
		return er;	
	}
	
	/**
	 * Validation runs in two steps: the element-level check first, then the instance-aware check
	 * only if the first found nothing. The value is stored either way, so callers must inspect the
	 * returned block.
	 */
	public ErrorBlock setProperty(Element e, String value) {
		ErrorBlock er = e.validate(value);
		if (er.size()==0) {
			validate(e,value,er);
		}
		super.set(e.getName(), value);	
		return er;
	}
	
	public ErrorBlock setProperty(Element e, String[] value) {
		ErrorBlock er = e.validate(value);
		super.set(e.getName(), value);	
		return er;
	}
	
	/**
	 * Unlike setProperty(String, int), this variant runs only the element-level check on the text
	 * form of the number.
	 */
	public ErrorBlock setProperty(Element e, int value) {
		String s = String.valueOf(value);
		ErrorBlock er = e.validate(s);
		super.set(e.getName(), s);	
		return er;
	}
	
	/*
	 * Returns a string representation of this contract instance which is ready to be
	 * dropped into a composition
	 */
	public String toCompositionString() {
		StringBuffer sb = new StringBuffer();
		sb.append("INSTANCE ").append(Parent.getCanonicalName()).append("(").append(getInstanceID()).append(")\n");
		// Each stored property becomes one "\tkey=value" line, with multiple values joined by
		// commas after PrepOutputString; entries that come out blank are omitted.
		for (String key : pl.keySet() ) {
			String outputValue=StringUtils.join(PrepOutputString(pl.get(key)),",");
			if (outputValue.trim().equals(""))
				continue;
			sb.append("\t").append(key).append("=").append(outputValue).append("\n");
		}
		sb.append("END\n");
		return sb.toString();
	}
	
	/**
	 * The ENABLE option lists name=value pairs, and all of them must match case-insensitively. For
	 * ENABLE(MODE=Fast), a MODE of "fast" enables the property, while an unset MODE disables it.
	 * No option means enabled; an ambiguous lookup means disabled.
	 */
	public boolean isPropertyEnabled(String propname) {
		Element e = null;
		try {
			e = Parent.getElement(propname);
		} catch (Exception err) {
			return false;
		}
		ElementOption o = e.getOption("ENABLE");
		if (o==null) {
			return true;
		}
		
		for (FieldInstance enableprop : o.getParams()) {
			
	
			String actualval = this.getProperty(enableprop.getName());
			
			String checkval = enableprop.getAssignment();
				
			if (actualval == null || !actualval.equalsIgnoreCase(checkval)) {
				return false;
			}
		}	
		return true;
	}
	
	/**
	 * Writes one HTML fragment per input element, then, when requested, an error div filled from a
	 * full validate run.
	 */
	public void generateHTML(HIPIEOutput ho, Boolean includeJavascript, Boolean includeValidation) throws Exception {
		if (getParent().getInputElements()==null) {
			return;
		}
		for (Element e : getParent().getInputElements()) { //make this recursive to support group
			InputElement ie=(InputElement) e;
			ho.write(ie.generateHTML(getContract(),this,includeValidation), 1);
		}
		if (includeValidation) {
			String valdiv="<div id='errors' class='" + "propertyformerrors" + "'>";
			ErrorBlock eb = new ErrorBlock();
			eb.addAll(validate());
			if (eb.size()>0){
				valdiv+=eb.toHtmlErrorString();
			}
			valdiv+="</div>"; 
			ho.write(valdiv, 1);
		}
	}
		
	private void validate(Element e, String value, ErrorBlock ers) {
		e.validate(this, value, ers);
	}

	public Composition getContainer() {
		return Container;
	}
			
	/**
	 * Checks every input and output element against its raw stored value, using get, so
	 * NULL-option fallbacks are not applied. An exception from one element becomes an
	 * UNCAUGHT_EXCEPTION error, and the remaining elements are still checked.
	 */
	public ErrorBlock validate() {
		ErrorBlock errors=new ErrorBlock();
		for (Element ie : Parent.getInputElements()) {
			try {
				ie.validate(this, get(ie.getName()), errors);
			}
			catch (Exception e) {
				errors.add(createError(ErrorType.VALIDATE, ErrorCode.UNCAUGHT_EXCEPTION, "Could not validate " + ie.getName() + ":" + e.getMessage()));
				e.printStackTrace();
			}
		}
		for (Element oe : Parent.getOutputElements()) {
			try {
				oe.validate(this, get(oe.getName()), errors);
			}
			catch (Exception e) {
				errors.add(createError(ErrorType.VALIDATE, ErrorCode.UNCAUGHT_EXCEPTION, "Could not validate " + oe.getName() + ":" + e.getMessage()));
				e.printStackTrace();
			}
		}
		return errors;
	}
		
	/**
	 * A MANY group reports 1. Otherwise every child that has stored values must hold the same
	 * number of entries: children with 3 and 3 give 3, while 3 and 2 throw. Children with no value
	 * are ignored, and with none set the size is 0.
	 */
	public int getGroupValueSize(String groupname) throws Exception {
		List<Integer> sizes = new ArrayList<Integer>();
		Element e = getParent().getElement(groupname, Parent.inputs);
		// An unknown name, or a name that is not an input element, also reports 0.
		if (e==null || e instanceof InputElement==false) {
			return 0;
		}
		InputElement ie = (InputElement) e;
		if (ie.getType().equals("GROUP")==false || ie.countChildElements()==0) {
			return 0;
		}
		if (ie.hasOption("MANY")) {
			return 1;
		}
		for (Element ce : ie.getChildElements()) {
			InputElement ice = (InputElement) ce;
			String[] props = getArray(ice.getName());
			if (props != null) {
				Integer size = props.length;
				if (!sizes.contains(size)) {
					sizes.add(size);
				}
			}
		}
		if (sizes.size()>1) {
			throw new Exception("Child elements of group " + groupname + " have differing numbers of entries");
		}
		if (sizes.size()==0) {
			return 0;
		}
		return sizes.get(0);
	}
	
	/**
	 * Builds the "^instance|element" text that getFormatted, buildPrecursors and removePrecursor
	 * parse; instance "clean" and element "out" give "^clean|out". Returns null for an unknown or
	 * ambiguous element.
	 */
	public String getReference(String s) {
		Element e = null;
		try {
			e = Parent.getElement(s);
		}catch (Exception err) {
			return null;
		}
		if (e!=null) {
			return "^" + this.getName() + "|" + s;
		} else {
			return null;
		}
	}
	
	/**
	 * Maps each of this instance's property names to the instance it references; built on first
	 * use and rebuilt by resetGenerate.
	 */
	private HashMap<String,ContractInstance> precursors = null;
	
	public HashMap<String,ContractInstance> getPrecursors() {
		if (precursors==null) {
			buildPrecursors();
		}
		return precursors;
	}
	
	private HashMap<String,ContractInstance> buildPrecursors() {
		precursors = new HashMap<String,ContractInstance>();
		
		for (Map.Entry<String, String[]> sa : pl.entrySet()) {
			// A null entry is treated as empty so startsWith can be called; when one property
			// holds several references, the last one found wins.
			for (String s : sa.getValue()) {
				if (s==null) {
					s="";
				}
				if (s.startsWith("^")) {
					String Ref = s.substring(1,s.indexOf('|'));
					ContractInstance ci = Container.getContractInstance(Ref);
					if (ci!=null) {
						precursors.put(sa.getKey(), ci);
					} else {
						Trace.T5("Failed to follow instance "+ Ref);
					}
				}
			}
		}
		return precursors;
	}
	
	/**
	 * Set by generate or setGenerated and cleared by resetGenerate; other instances read this
	 * field directly when checking readiness.
	 */
	private boolean generated = false;
	
	public boolean hasUnresolvedPreGens() {
		for (ContractInstance ci : getPrecursors().values()) {
			if (!ci.generated)
				return true;
		}
		return false;
	}
	
	public void resetGenerate() {
		generated = false;
		buildPrecursors();
	}
	
	/**
	 * True only when this instance has not yet generated and every referenced precursor has, so a
	 * caller looping over instances reaches them in reference order.
	 */
	public boolean canGenerate() {
		if ( generated || this.hasUnresolvedPreGens() ) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Handles only SALT generators; generate covers every other kind, so the two calls split the
	 * work between them.
	 */
	public void generateSalt(HIPIEOutput o) throws Exception {
		if (Parent.generates==null || Parent.generates instanceof GenerateSALTElement == false) {
			return;
		}
		Parent.generates.generate(this, o);
	}
	
	/**
	 * Writes non-SALT generator code, then the visuals export and data sources. It marks the
	 * instance generated even when nothing was written, which releases any instances that depend
	 * on it.
	 */
	public void generate(HIPIEOutput o) throws Exception {
		if (Parent.generates!=null && (Parent.generates instanceof GenerateSALTElement)==false) {
			o.write("// Code for " + Parent.getName() + '(' + getName() + ')',1);
			Parent.generates.generate(this,o);
		}
		
		if (Parent.visuals.size()>0) {
			o.write("EXPORT " + Parent.visuals.getText(this, o),1);	
			Parent.writeDatasources(this, o);
		}
		
		generated=true;
	}
	
	public void generateServices(HIPIEOutput o) throws Exception {
		if (Parent.visuals.size()>0){
			Parent.visuals.GenerateService(this,o);
		}
	}
	
	public void noteDatasetOutputs(ArrayList<String> dos) { //this doesn't care about visualizers 
		noteDatasetOutputs(dos,false);
	}
	
	/**
	 * Appends a reference string for each DATASET output, e.g. "^a|result" for output result on
	 * instance a; with enabledOnly, outputs that fail isPropertyEnabled are skipped.
	 */
	public void noteDatasetOutputs(ArrayList<String> dos, boolean enabledOnly) { //this doesn't care about visualizers 
		for (int i=0;i<Parent.countOutputElement();i++) {
			OutputElement o = Parent.getOutputElement(i);
			if (o.getType().equals("DATASET")) {
				if (isPropertyEnabled(o.getName()) || !enabledOnly ) {
					dos.add(getReference(o.getName()));
				}
			}
		}		
	}

	/**
	 * Reference strings are resolved by the container, while plain names go to the local element;
	 * an unknown plain name throws.
	 */
	public RecordInstance getRecordInstance(String string) throws Exception {
		if (string.startsWith("^")) {
			return Container.getRecordInstance(string);
		} else {
			Element e = Parent.getElement(string);
			if (e==null) {
				throw(new Exception("Contract " + Parent.getName() + " does not contain the element  named " + string));
			} else {
				return e.getRecordInstance(this, string);
			}
		}
	}
	
	public String getECLModuleName(String username) throws Exception {
		return Container.getECLModuleName(username);
	}

	/**
	 * Contract actions come first; with visuals, an OUTPUT of the module-qualified DDL attribute
	 * follows, named the same as the attribute.
	 */
	public void generateActions(HIPIEOutput o) throws Exception {
		Parent.generateActions(this,o);
		if (Parent.visuals.size()>0){
			o.noteAttribute(this.getDDLName());
			o.write("OUTPUT(" +this.getECLModuleName(o.getUsername())+"." + this.getContainer().getECLAttributeName(o.getUsername())+"." +  this.getDDLName() + ",NAMED('" + this.getDDLName() +"'))",1);
		}
	}
	
	/**
	 * Only when a DDL exists does this write a brace-wrapped list of six quoted JavaScript
	 * snippets, each filling cell c with, in order: a dashboard anchor, the host name, the port,
	 * the Wuid, the result name and the Sequence.
	 */
	public void generateDashboardLink(HIPIEOutput o) throws Exception {
		if (Parent.visuals.size()>0) {
			if (Parent.visuals.getDDL(this, o)!=null) {
				String desc = "Dashboard for " +this.getContract().getLabel();
				o.noteAttribute(desc);
				String link = "{'var c=" +
					"c||__cell;" +
					"c.innerHTML = \"<a href=\\'http://viz.hpccsystems.com/master/legacyDash.html?Hostname=\" + " +
					"document.location.hostname + \"&Port=\" + document.location.port + \"&Wuid=\" + this.Wuid + \"&ResultName=\" + \"" +
					this.getDDLName() + "\" + \"\\'>" + desc + "</a>" +
					"\"','" +
					"var c=c||__cell;" + 
					"c.innerHTML = document.location.hostname;" +
					"', 'var c=c||__cell;" +
					"c.innerHTML = document.location.port;" +
					"', 'var c=c||__cell;" +
					"c.innerHTML = this.Wuid;" +
					"', 'var c=c||__cell;" +
					"c.innerHTML = \"" + this.getDDLName() + "\"" +
					"', 'var c=c||__cell;" +
					"c.innerHTML = this.Sequence;" +
					"'" + 
				"}";	
				o.write(link,1);
			}	
		}	
	}

	public void addPrecursor(ContractInstance ci) throws Exception {
		addPrecursor(ci,null,null);
	}
	
	/**
	 * When a name is omitted, the contract must have exactly one DATASET output or input, and more
	 * than one throws. The link is made by storing a reference to the precursor's output in this
	 * instance's input property; errors from storing it are thrown.
	 */
	public void addPrecursor(ContractInstance ci, String previousOutputDatasetName, String inputDatasetName) throws Exception {
		if (previousOutputDatasetName!=null) {
			if (ci.getContract().getElement(previousOutputDatasetName)==null) {
				throw new Exception("Contract Instance " + ci.getName() + " doesn't contain an output dataset named " + previousOutputDatasetName);
			}
		} else {
			List<Element> outputElements = ci.getParent().getOutputElements("DATASET", false);  //should check if this is the embedded instance to get the appropriate
			//outputs
			
			if ( outputElements.size()>1 && previousOutputDatasetName==null) {
				throw new Exception("Contract Instance " + ci.getName() + " Has multiple outputs; specify output name to connect to");
			}
			
			previousOutputDatasetName = outputElements.get(0).getName();
		}
		
		if (inputDatasetName!=null) {
			if (getContract().getElement(inputDatasetName)==null) {
				throw new Exception("Contract Instance " + getName() + " doesn't contain an input dataset named " + inputDatasetName);
			}
		} else {
			List<Element> inputElements = getParent().getInputElements("DATASET");
			if ( inputElements.size()>1) {
				throw new Exception("Contract Instance " + getName() + " Has multiple inputs; specify input name to connect to");
			} 
			inputDatasetName = inputElements.get(0).getName();
		}
		
		// The link is a reference string stored in the input property; linking output "ds" of
		// instance "raw" to input "indata" stores "^raw|ds" in indata.
		ErrorBlock eb = setProperty(inputDatasetName, ci.getReference(previousOutputDatasetName));
		if (eb.size()>0) {
			throw new Exception(eb.toECLErrorString());
		}
		// Whichever side already has a composition adopts the other; when both have one or neither
		// does, membership is left unchanged.
		if (getContainer() == null && ci.getContainer()!=null) {
			ci.getContainer().addContractInstance(this);
		} else if ( ci.getContainer()==null && getContainer()!=null) { //this is poor logic, push or remove...needs a rewrite- probably eliminate
			getContainer().addContractInstance(ci);
		}
	}
	
	public void removePrecursor(ContractInstance ci) throws Exception {
		removePrecursor(ci,null);
	}
	
	/**
	 * Without an input name, every DATASET input whose value starts with "^" plus the precursor's
	 * name and "|" is cleared. With a name, success means clearing that input raised no errors.
	 */
	public void removePrecursor(ContractInstance ci, String inputDatasetName) throws Exception {
		boolean ciFound=false;
		// Passing a variable typed String picks the String overload of setProperty, which a bare
		// null could not do among the String, String[] and RecordInstance versions.
		String nullval = null;
		if (inputDatasetName==null || inputDatasetName.equals("")) {
			List<Element> inputDatasets = this.getParent().getInputElements("DATASET");
			for (Element e : inputDatasets) {
				// StringUtils.startsWith returns false for a null property, so unset inputs are
				// skipped without error.
				if (StringUtils.startsWith(this.getProperty(e.getName()), "^"+ci.getName()+"|")){
					ciFound = true;
					this.setProperty(e.getName(),nullval);
				}
			}
		} else {
			ErrorBlock eb = this.setProperty(inputDatasetName, nullval);
			if (eb.size()==0) {
				ciFound = true;
			}
		}
		if (!ciFound) {
			throw(new Exception("Contract Instance "+ci.getName() + " is not linked to any input in Contract Instance " + this.getName()));
		} 
	}
	
	/**
	 * Every instance notes its composition's module plus lib_thorlib as imports.
	 */
	public void generateImports(HIPIEOutput o) throws Exception {
		o.noteImport(getECLModuleName(o.getUsername()));
		o.noteImport("lib_thorlib");
	}

	public void setGenerated(boolean b) {
		generated = b;
	}
	
	/**
	 * With user "bob" and instance "x": a null output gives "bob.x_Service", "y" gives
	 * "bob.x.y_Service", and "x" itself gives "bob.x_Service".
	 */
	public String getServiceName(String username, String outputname) throws Exception {
		if (outputname==null) {
			outputname=getName();
		} else if (!outputname.equals(getName())) {
			outputname=getName()+"."+outputname;
		}
		return username + "." + outputname + "_Service";
	}
	
	public String getDDLName(){
		return getName()+"_DDL";
	}
	
	/**
	 * Applies only to a SALT generator whose method is SCOREDSEARCH, returning the property that
	 * the generator's base-file setting names; otherwise null.
	 */
	public String getScoredSearchInput() {
		if (getContract().getGenerateElement()!=null && getContract().getGenerateElement() instanceof GenerateSALTElement) {
			GenerateSALTElement gse = (GenerateSALTElement)getContract().getGenerateElement();
			if (gse.getMethod()!=null && gse.getMethod().equals("SCOREDSEARCH")) {
				return getProperty(gse.getBaseFile());
			}
		}
		return null;
	}
}
