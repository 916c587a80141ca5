/*
 * Base for parsed contract elements, arranged as a tree in which each element holds raw parse
 * parameters, standard options and free-form custom options. Standard options added by name are
 * kept only when their name and parameter count match an entry in the options table. Options named
 * in inheritedOptions are resolved up the parent chain that addChildElement builds, and the same
 * chain supplies the contract and the base directory. Subclasses supply validation and record
 * instances, and optionsToJSON turns the resolved options into JSON.
 */
package org.callavik.HIPIE.dude;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.log4j.Logger;
import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.base.Parsable;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.Utility;

public abstract class  Element extends Parsable implements Comparable<Object> {

    // These are the current options
	public static final String OPTIONAL = "OPTIONAL";
	public static final String MAPBYTYPE = "MAPBYTYPE";
	public static final String MAPBYNAME = "MAPBYNAME";
	public static final String ENABLE = "ENABLE";
	public static final String DEFINED = "DEFINED";
	public static final String RANGE = "RANGE";
	public static final String LABEL = "LABEL";
	public static final String TITLE = "TITLE";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String DEFAULT = "DEFAULT";
	public static final String MAXLENGTH = "MAXLENGTH";
	public static final String DISABLED = "DISABLED";
	public static final String TYPE = "TYPE";
	public static final String MANY = "MANY";
	public static final String FIELDLENGTH = "FIELDLENGTH";
	public static final String ROWS = "ROWS";
	public static final String FORMFIELD = "FORMFIELD";
	public static final String STYLECLASS = "_HTML_STYLECLASS";
	public static final String COLS = "COLS";
	public static final String FILE = "FILE";
	public static final String NULL = "NULL";
	
	public static final String TYPE_INT = "INT";
	public static final String TYPE_BOOL = "BOOL";
	public static final String TYPE_ENUM = "ENUM";
	public static final String TYPE_STRING = "STRING";
	public static final String TYPE_RECORD = "RECORD";
	public static final String TYPE_GROUP = "GROUP";
	public static final String TYPE_DATASET = "DATASET";
	public static final String TYPE_FIELD = "FIELD";
	public static final String TYPE_ACTION = "ACTION";
	
	
	public static final String PARSE_ERROR = "Parse";
    public static final String MISSING_ERROR = "Missing";
    public static final String VALIDATE_ERROR = "Validate";
    
    
	/**
	 * Keeps parse order; addParam splits "k=v" text into key and value.
	 */
	protected LinkedHashMap<String, String> params = new LinkedHashMap<String, String>(); // holds parameters from parsing
	protected String Type = null;
	/**
	 * Set by addChildElement; getOption, getBaseDir and getContract walk up through it, and null
	 * marks the outermost element.
	 */
	protected Element parentContainer = null;
	protected List<Element> kids = new ArrayList<Element>();
	/**
	 * Names of options that getOption also looks up in the parent container; the constructor fills
	 * it with ENABLE, OPTIONAL, MAPBYTYPE and MAPBYNAME.
	 */
	protected List<String> inheritedOptions = new ArrayList<String>();
	protected String parentName = null;
	/**
	 * An empty or null value makes getCanonicalName return the bare name.
	 */
	protected String repositoryLocation = "";
	protected ErrorBlock validationErrors = new ErrorBlock();
	protected static Logger logger = Logger.getLogger(Element.class);
	
	/**
	 * For "k=v", the quotes are stripped from both sides. The text after the first '=' becomes the
	 * value, so "k=" is stored as the key "k" with an empty value.
	 */
	public void addParam(String s) {
		if(params == null) {
			params = new LinkedHashMap<String, String>();
		}
		if(s.contains("=")) {
			// With limit 2 only the first '=' splits, so "k=v=w" stores key "k" with value "v=w",
			// and "=v" stores an empty key with value "v".
			String[] keyval = s.split("=", 2);
			if(keyval.length > 1) {
				params.put(Utility.StripQuotes(keyval[0]), Utility.StripQuotes(keyval[1]));
			} else {
				params.put(s, "");
			}
		} else {
			params.put(s, "");
		}
	}

	public LinkedHashMap<String, String> getParams() {
		return params;
	}

/*********************************************** NEW OPTIONS SUPPORT ****************************************************/
    protected class option_map {
    	/**
    	 * An option name plus the inclusive range of parameter counts it accepts; the name-only
    	 * constructor allows exactly zero.
    	 */
    	String name;
    	int nparam_low, nparam_high;
    	public option_map(String name,int nparam_low,int nparam_high){this.name=name;this.nparam_low=nparam_low;this.nparam_high=nparam_high;}
    	public option_map(String name,int nparam){this.name=name;this.nparam_low=nparam;this.nparam_high=nparam;}
    	public option_map(String name){this.name=name;this.nparam_low=0;this.nparam_high=0;}
    }
    
    /**
     * Standard options keyed by name. The String forms of addOption store only entries that pass
     * validOption, while the ElementOption forms store whatever they are given.
     */
    protected LinkedHashMap<String, ElementOption> O = new LinkedHashMap<String, ElementOption>();

    /**
     * A name may appear several times, and an option passes if any entry fits its count: DEFAULT
     * takes 1 to 5 parameters, WUID 0 to 2, DISABLED 0 or 1, and RANGE exactly 2.
     */
    protected option_map options[] = {
    		new option_map("OPTIONAL"),
    		new option_map("DEFINED"),
    		new option_map("RANGE",2),
    		new option_map("FILE",1),
    		new option_map(DEFAULT,1),
    		new option_map(DEFAULT,2),
    		new option_map(DEFAULT,3),
    		new option_map(DEFAULT,4),
    		new option_map(DEFAULT,5),
    		new option_map("MAXLENGTH",1),
    		new option_map("FIELDLENGTH",1),
    		new option_map(FORMFIELD,1),
    		new option_map(ROWS,1),
    		new option_map(MANY),
    		new option_map(DISABLED,1),
    		new option_map(LABEL,1),
    		new option_map(ENABLE,1),
    		new option_map(ENABLE,2),
    		new option_map(ENABLE,3),
    		new option_map(ENABLE,4),
    		new option_map(ENABLE,5),
    		new option_map(NULL,1),
    		new option_map(NULL,2),
    		new option_map(NULL,3),
    		new option_map(NULL,4),
    		new option_map(NULL,5),
    		new option_map(TYPE,1),
    		new option_map(TYPE,2),
    		new option_map(TYPE,3),
    		new option_map(TYPE,4),
    		new option_map(MAPBYTYPE),
    		new option_map(MAPBYNAME),
    		new option_map(DESCRIPTION,1),
    		new option_map(STYLECLASS,1),
    		new option_map(COLS,1),
    		new option_map("SIDE"),
    		new option_map("APPEND"),
    		new option_map("WUID"),
    		new option_map("WUID",1),
    		new option_map("WUID",2),
    		new option_map("SMALL"),
    		new option_map("FEW"),
    		new option_map("LARGE"),
    		new option_map("TITLE",1),
    		new option_map("PRIMARY"),
    		new option_map("EXPLORE"),
    		new option_map("DISABLED")
    	};

    /**
     * Options kept outside the table; validOption never checks them, and optionsToJSON reports
     * them under "properties".
     */
    protected LinkedHashMap<String, ElementOption> customOptions = new LinkedHashMap<String, ElementOption>();

	public Element(){
		setSourceType(HError.SourceType.CONTRACT);
		inheritedOptions.add(ENABLE);
		inheritedOptions.add(OPTIONAL);
		inheritedOptions.add(MAPBYTYPE);
		inheritedOptions.add(MAPBYNAME);
	}

	public Element(ParseContext ctx){
		this();
		setParseContext(ctx);
	}
	
    /**
     * Checks with a count of zero, so only options listed with no parameters, such as OPTIONAL or
     * MANY, are stored; any other name is dropped without an error.
     */
    public void addOption(String option){
    	if(validOption(option, 0)) {
    		O.put(option, new ElementOption(option,getParseContext()));
        }
	}
	
	public void addOption(String option,ParseContext ctx){
		if(validOption(option, 0)) {
			O.put(option, new ElementOption(option,ctx));
		}
	}

	public void addCustomOption(String option){
		customOptions.put(option, new ElementOption(option,getParseContext()));
	}

	public void addCustomOption(ElementOption option){
		if(option!=null){
			customOptions.put(option.getName(), option);
		}
	}
	
	public void addCustomOption(ElementOption option ,ParseContext ctx){
		if(option!=null){
			option.setParseContext(ctx);
			customOptions.put(option.getName(), option);
		}
	}

	/**
	 * The map key has its quotes stripped, and the ElementOption constructor strips the stored
	 * name as well, so lookups use the unquoted form.
	 */
	public void addCustomOption(String option, String[] params) {
		customOptions.put(Utility.StripQuotes(option), new ElementOption(option,params,getParseContext()));
	}

	public LinkedHashMap<String, ElementOption> getOptions() {
		return O;
	}
	
	public Collection<ElementOption> getOptionValues() {
		if(O == null)
			return new ArrayList<ElementOption>();
		return O.values();
	}

	public void addOption(ElementOption option) {
		if(option!=null) {
			O.put(option.getName(), option);
		}
	}
	
	public void addOption(ElementOption option,ParseContext ctx) {
		if(option!=null) {
			option.setParseContext(ctx);
			O.put(option.getName(), option);
		}
	}

	/**
	 * validOption sees the name as given, while the map key is the quote-stripped name; a quoted
	 * name therefore matches no table entry and is not stored.
	 */
	public void addOption(String option, String[] params) {
		if(validOption(option, params.length)) {
			O.put(Utility.StripQuotes(option), new ElementOption(option,params,getParseContext()));
		}
	}
	public void addOption(String option, String[] params,ParseContext ctx) {
		if(validOption(option, params.length)) {
			O.put(Utility.StripQuotes(option), new ElementOption(option,params,ctx));
		}
	}
	
	public LinkedHashMap<String, ElementOption> getCustomOptions() {
		return customOptions;
	}
	
	public ElementOption getCustomOption(String option) {
		if(customOptions.containsKey(option)) {
			return customOptions.get(option);
		}
		return null;
	}

	/**
	 * Options listed in inheritedOptions are resolved up the container chain, so an ENABLE set on
	 * a parent applies to a child that sets none.
	 */
	public ElementOption getOption(String option) {
		ElementOption parentOption = null;
		ElementOption thisOption = null;
		
		if(O.containsKey(option)) {
			thisOption = O.get(option);
		}
		// includes inherited options
		if(this.inheritedOptions.contains(option) && this.getParentContainer()!=null) {
			parentOption = this.getParentContainer().getOption(option);
			// merge parent with this.
			if(parentOption != null) {
				// The parent's params are appended into this element's own option object, so the
				// merged list stays in O after the call. contains relies on FieldInstance equality
				// to skip params already present.
				if(thisOption!=null) {
					for(FieldInstance fi: parentOption.getParams()) {
						if(!thisOption.getParams().contains(fi)) {
							thisOption.getParams().add(fi);
						}
					}
					return thisOption;
				}
				else {
					// With no local option, the parent's own option object is returned rather than
					// a copy.
					thisOption = parentOption;
				}
			}
		}
		return thisOption;
	}

	public String getCanonicalName() {
		if(repositoryLocation == null || repositoryLocation.equals("")) {
			return this.getName();
		} else {
			// For example, location "lib" and name "x" give "lib.x".
			return repositoryLocation + "." + this.getName();
		}
	}
	
	public String getRepositoryLocation() {
		return repositoryLocation;
	}

	public void setRepositoryLocation(String repositoryLocation) {
		this.repositoryLocation = repositoryLocation;
	}

	/**
	 * hasOption looks only at this element's options, but getOption may add inherited params
	 * before they are read. Several params are joined by concat using their text, while a single
	 * one returns its field name; params a and b with "|" give "a|b".
	 */
	public String getOptionValue(String option, String defaultValue, String concat) {
		if(this.hasOption(option)) {
			ArrayList<FieldInstance> fis = this.getOption(option).getParams();
			String join = "";
			if(fis.size() > 1) {
				for(FieldInstance fi: fis) {
					if(!join.equals("")) {
						join += concat;
					}
					join += fi.toString();
				}
				return join;
			} else {
				return fis.get(0).getName();
			}
		} else {
			return defaultValue;
		}
		
	
	}
	
	public Boolean hasOption(String option) {
		return O.containsKey(option);
	}
	
	// =============== OPTIONS-SPECIFICATION ======================

	protected boolean validOptionHere(String s){
		return false;
	}
	
	private boolean validOption(String option,int paramCount){
		// Scans the whole table because names repeat with different count ranges.
		for(int j=0;j<options.length;j++){
			if(option.equals(options[j].name)){
				if(paramCount>=options[j].nparam_low&&paramCount<=options[j].nparam_high){
					return true;
				}
			}
		}
		return false;
	}
	
	protected String optionsToString(){
		// Produces " : " followed by the comma-joined option texts in insertion order, or "" when
		// there are no options.
		String[] s = O.keySet().toArray(new String[O.keySet().size()]);
		
		if(s.length > 0) {
			String so_far = " : ";
			for(int i=0;i<s.length;i++){
				if(i>0){
					so_far += ",";
				}
				so_far += O.get(s[i]).toString();
			}
			return so_far;
		}
		return "";
	}
// ============================================================
	public String getType() {
		return Type;
	}

	public void setType(String type) {
		Type = type;
	}
	
	/*
	 * 
	 * Child Elements
	 * 
	 */
	
	public Element getChildElement(int i) {
		// Returns null for an index past the end of the list.
		if(kids != null && kids.size() > i) {
			return kids.get(i);
		} else {
			return null;
		}
	}	

	public Element getChildElement(String s) {
		if(this.kids == null) { return null;	}
		for(Element e: this.kids) {
			if(e.getName().equals(s)) {
				return e;
			}
		}
		return null;
	}	
	
	public int countChildElements() {
		if(kids==null) { return 0;	}

		return kids.size();
	}
	
	public List<Element> getChildElements() {
		return this.kids;
	}
	
	/**
	 * Children passed here do not get their parent container set, unlike those added through
	 * addChildElement.
	 */
	public void setChildElements(ArrayList<Element> kids) {
		this.kids = kids;
	}
	
	public void addChildElement(Element el) {
		// Setting the parent lets the child resolve inherited options and its contract through
		// this element.
		el.setParentContainer(this);
		kids.add(el);
	}
	
	public String getParentName() {
		return parentName;
	}
	
	public void setParentName(String parentName) {
		this.parentName = parentName;
	}
	
	/* Gets base directory for this element, 
	 * taken from the outermost container
	 */
	public String getBaseDir() {
		// Recurses to the outermost container, whose result in this class is ".".
		if(this.getParentContainer()!=null){
			return this.getParentContainer().getBaseDir();
		}
		return ".";
	}
	
	public Element getParentContainer() {
		return parentContainer;
	}

	public void setParentContainer(Element parentContainer) {
		this.parentContainer = parentContainer;
	}
	public String getContractName(){
		Contract c = getContract();
		if(c != null) {
			return c.getCanonicalName();
		} else {
			return null;
		}
	}
	
	protected Contract getContract() {
		// Walks up until it reaches an element that is itself a Contract, or returns null when the
		// chain has none.
		if(this instanceof Contract) {
			return (Contract)this;
		} else{
			
			if(this.getParentContainer() != null) {
				return this.getParentContainer().getContract();
			}
		}
		return null;
	}
	
	/**
	 * Only names in tomap that this element holds directly are written; keys are lower-cased, and
	 * ci must be non-null because its contract decides constancy.
	 */
	public void optionsToJSON(JSONObject jo, JSONObject props, String[] tomap, ContractInstance ci) {
		int i;
		// Defined properties
		JSONObject map = new JSONObject();
		// "mappings" is added to props even when no option ends up in it.
		props.put("mappings",map);
		for(String op: tomap) {
			if(this.hasOption(op)) {
				ElementOption eop = this.getOption(op);
				// An option with any non-constant param goes under mappings as one field label or
				// an array of labels. A fully constant one goes straight into jo: true with no
				// params, the text with one, and an array with more.
				if(!eop.isConstant(ci.getContract())) {
					if(eop.getParamCount() > 1) {
						JSONArray jsa = new JSONArray();
						for(i=0;i<eop.getParamCount();i++) {
							jsa.add(eop.getParamFieldLabel(i));
						}
						map.put(op.toLowerCase(), jsa);
					} else {
						map.put(op.toLowerCase(), eop.getParamFieldLabel(0));
					}
				} else {
					if(eop.getParamCount() == 0) {
						jo.put(op.toLowerCase(),true);
					} else if(eop.getParamCount() == 1) {
						jo.put(op.toLowerCase(), eop.getParam(0));
					} else {
						JSONArray jsa = new JSONArray();
						for(i=0;i<eop.getParamCount();i++) {
							jsa.add(eop.getParam(i));
						}
						jo.put(op.toLowerCase(), jsa);
					}
				}
			}
		}
		// Additional mappings
		JSONObject properties = new JSONObject();
		for (Map.Entry<String, ElementOption> entry : this.getCustomOptions().entrySet()) {
			ElementOption eop = entry.getValue();
			String op = entry.getKey();
			// A custom option named "_color" is reported as "color".
			if(op.startsWith("_")) {
				op = op.substring(1); // remove leading _
			}
			
			// One param is written as its text; any other count, including zero, becomes an array
			// of field labels.
			if(eop.getParamCount() == 1) {
				properties.put(op, eop.getParam(0));
			} else {
				JSONArray jsa = new JSONArray();
				for(i=0;i<eop.getParamCount();i++) {
					jsa.add(eop.getParamFieldLabel(i));
				}
				properties.put(op, jsa);
			}
		}
		if(properties.size() > 0) {
			jo.put("properties", properties);
		}
	}

	/**
	 * Writes one STORED declaration per name and uses done to skip names already written;
	 * t="STRING" and s="x" give "STRING x := (STRING)'' : STORED('x');".
	 */
	protected void generateServiceInput(String t,String s,HashSet<String> done,HIPIEOutput o) throws Exception{
		if(!done.contains(s)){
			o.write(t+" "+s+" := ("+t+")'' : STORED('"+s+"');",1);
			done.add(s);
		}
	}
	
	public abstract ErrorBlock validate();
	/**
	 * The one-argument forms delegate with a null contract instance.
	 */
	public ErrorBlock validate(String value) {
		return validate(value,null);
	}
	public abstract ErrorBlock validate(String value,ContractInstance ci);
	public ErrorBlock validate(String[] value) {
		return validate(value,null);
	}
	public abstract ErrorBlock validate(String[] value,ContractInstance ci);
	public abstract ErrorBlock validate(RecordInstance value);
	
	public abstract RecordInstance getRecordInstance(ContractInstance ci,String repository) throws Exception;

	/**
	 * Returns the given block unchanged.
	 */
	public ErrorBlock validate(ContractInstance ci,String value,ErrorBlock e){
		return e;
	}
	/**
	 * Returns the first option, in insertion order, with a param equivalent to fi, or null.
	 */
	public ElementOption getOptionUsing(FieldInstance fi) {
		for(ElementOption e: this.O.values()) {
			if(e.Uses(fi)) {
				return e;
			}
		}
		return null;
	}

	@Override
	public int compareTo(Object o) {
		// Compares the other name against this one, so sorting is case-insensitive and descending:
		// this "a" against "B" gives a positive result, which puts "B" first. A null argument
		// sorts after this element, and a non-Element argument throws ClassCastException.
		if(o == null){
			return -1;
		}
		Element e = (Element) o;
		return e.name.toUpperCase().compareTo(this.name.toUpperCase());
	}

}
