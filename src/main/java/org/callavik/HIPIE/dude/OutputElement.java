/*
 * Describes one output of a contract and turns the views that read it into generated ECL and JSON.
 * Views register through noteVisual, which groups VisualElements sharing a record shape and filter
 * field into a visual_reference. Each new reference joins the first compatible access_path, whose
 * record keeps key fields in front and other fields behind. After registration, generateDatasource
 * writes a Build module with one index or workunit output per path, plus a Fetch module per view.
 * getJSON describes the same structure, and generateServiceInputs, generateFetched and
 * generateActions emit the matching parameters, fetch calls and build actions. The filter-name set
 * and each path's analysis are computed once on first use, so all views should be noted before any
 * generation runs.
 */
package org.callavik.HIPIE.dude;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.callavik.HIPIE.Composition;
import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.base.Parsable;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.Trace;

/**
 * Instance state (paths, used_by, filter) grows with each noteVisual call and is read by the
 * generate methods.
 */
public class OutputElement extends Element {
	
	/**
	 * Option names tested with hasOption/getOption. SMALL lets a path hold everything in memory
	 * and accept any unfiltered view. LARGE refuses to share a path unless the view needs exactly
	 * its fields. WUID switches from a URL-served keyed index to a workunit result.
	 */
	static public final String SMALL="SMALL";
	static public final String LARGE="LARGE";
	static public final String SIDE="SIDE";
	static public final String WUID="WUID";

	/**
	 * Set on a child field element; IsLowCard reads it to decide whether that field may lead an
	 * index and whether aggregation can group with FEW.
	 */
	static public final String FEW="FEW";		// Small number of values
	
	/**
	 * With it, generateDatasource exports an _errors check against the earlier dataset, and
	 * validation requires a base.
	 */
	static public final String APPEND="APPEND"; // Output dataset is actually an append of another
	/**
	 * Views that one index or result can serve; r is the union record they need, and its first
	 * fixed_leading entries are the index keys in key order.
	 */
	class access_path extends ArrayList<visual_reference> {
		private static final long serialVersionUID = 1350317308386596801L;
		RecordInstance r=new RecordInstance();
		/**
		 * Number of key entries at the front of r; add_leading only inserts inside or at the end
		 * of this prefix.
		 */
		int fixed_leading=0;
		access_path(visual_reference vr){
			add(vr);
		}
		/**
		 * Each filter field is offered as a key before the view's other fields merge, so keys stay
		 * in front. added holds this view's earlier filters so they don't count as competing keys.
		 * The result of add_leading is not checked: note_vr adds only views compatible accepted,
		 * or starts a fresh path with an empty r.
		 */
		public boolean add(visual_reference vr) {
			RecordInstance added = new RecordInstance();

			if (vr.f!=null) {
				for(FieldInstance fi:vr.f){
					add_leading(fi, true, added);
					added.add(fi);
				}
			}
			append_fields(vr.q);
			vr.setAccess(this);
			return super.add(vr);
		}
		
		/**
		 * Fields already present by containsField are skipped so shared fields appear once; every
		 * child dataset of q is added.
		 */
		private void append_fields(RecordInstance q) {
			if (q==null)
				return;
			for(FieldInstance fi:q) {
				if (!r.containsField(fi)) 
					r.add(fi);
			}
			for(int i=0;i<q.GetChildCount();i++){
				r.AddChild(q.GetChild(i));
			}
			
		}
		/**
		 * Inserts f at pos, grows the key prefix, then scans behind the prefix and removes entries
		 * equivalent to f, so a column promoted to a key is not kept twice.
		 */
		private void add_leading(int pos,FieldInstance f){
			r.add(pos,f);
			fixed_leading++;
			for(int i=fixed_leading;i<r.size();i++){
				if(r.get(i).equivalent(f))
					r.remove(i);
			}
		}
			
		/**
		 * True only when a child element named s exists and carries FEW; an unknown name counts as
		 * high cardinality.
		 */
		private boolean IsLowCard(String s) {
			OutputElement e=(OutputElement) getChildElement(s);
			if (e==null) 
				return false;
			if (e.hasOption(FEW))
				return true;
			return false;
		}
		
		/**
		 * Decides whether f can be a key here and, when do_add is set, where it goes. A name held
		 * as an aggregate blocks it, and an equivalent existing key accepts it unchanged. Keys not
		 * in but_after are counted in above; any without FEW, or more than two, make the prefix
		 * high. E.g. keys [state, city], both FEW, f=zip: above is 2, nothing high, zip goes at
		 * position 2. If city lacked FEW, zip is refused unless zip is FEW, then it goes first.
		 */
		private boolean add_leading(FieldInstance f,boolean do_add,RecordInstance but_after){
			FieldInstance already=r.getField(f.getName());
			if (already!=null&&already.isFn_form())
				return false;
			int above=0;
			boolean leading_high=false;
			for(int i=0;i<fixed_leading;i++){
				FieldInstance fl=r.get(i);
				if (f.equivalent(fl))
					return true;
				if(!but_after.containsField(fl)){
				    above++;
                    if (!IsLowCard(fl.getName())) 
                   	    leading_high=true;
                }
			}
			if (above>2) 				// More than two leading fields counts as high cardinality
				leading_high=true;
			// A SMALL output skips the cardinality limit and always appends after the existing
			// keys.
			if (leading_high&&!hasOption(SMALL)) {
				OutputElement e=(OutputElement) getChildElement(f.getName());
				if (above>2||e==null||!e.hasOption(FEW))
					return false;
				if (do_add) add_leading(0,f); // A low cardinality field
				return true;
			}
			if (do_add) add_leading(fixed_leading,f);
			return true;
		}
		
		/**
		 * Tests, without changing r, whether v can share this path. In URL mode a filtered view
		 * needs each filter field placeable as a key (do_add false), and with LARGE every record
		 * field already present by name. An unfiltered view fits a SMALL output at once; otherwise
		 * it needs all its fields in r and, with LARGE, exactly r's size. In WUID mode views fit
		 * when neither side aggregates or their non-aggregate fields cover each other.
		 */
		public boolean compatible(visual_reference v) {
			if (isURLBased()) {
				// A view built with the single-field constructor always has a non-null list,
				// possibly empty, so it takes this branch even without a filter.
				if (v.f!=null) {
					RecordInstance added = new RecordInstance();
					for(FieldInstance fi:v.f){
						if(!add_leading(fi,false, added))
							return false;
						added.add(fi);
					}
					if (hasOption(LARGE)) {
						for(FieldInstance fi:v.q){
							if (!r.containsField(fi.getName()))
								return false;
						}
					}
					return true;
				}
				if (hasOption(SMALL)) {
					return true;
				}
				for(FieldInstance fi:v.q){
					if (!r.containsField(fi))
						return false;
				}
				if (hasOption(LARGE)&&v.q.size()!=r.size()) 
					return false;  // Can't share a LARGE views if other stuff sticks to it
				return true;			// and this is compatible
			} else {
				if (!r.hasAggregate()&&(v.q==null||!v.q.hasAggregate()))
					return true;
				if (r.containsAllNonAggregate(v.q)&&(v.q==null || v.q.containsAllNonAggregate(r)))
					return true;
				return false;
			}
		}		
		/**
		 * The path takes the first view's output name, View_ plus its first visual's name, used as
		 * the index or result name.
		 */
		public String getName() {
			return get(0).getOutputName();
		}

		/**
		 * Filled by Analyse from r: fixed holds ordinary fields, agg holds function-form fields
		 * whose name no ordinary field uses, and all_in_mem picks FEW over MERGE grouping.
		 */
		private RecordInstance fixed=new RecordInstance();
		private RecordInstance agg=new RecordInstance();
		private boolean all_in_mem=false;
		
		private boolean analyzed=false;
		/**
		 * Runs once per path, so fields added to r later are not reflected. all_in_mem is true for
		 * a SMALL output or when every ordinary field is FEW; with no ordinary fields that test is
		 * vacuously true.
		 */
		private void Analyse()
		{
			if (analyzed)
				return;
			all_in_mem = OutputElement.this.hasOption(SMALL);
			for(FieldInstance fi:r){
				if (fi.isFn_form())
					agg.add(fi);
				else
					fixed.add(fi);				
			}
			for(int i=0;i<agg.size();i++){
				// The i-- keeps the index on the element that slid into the removed slot.
				if(fixed.containsField(agg.get(i).getName()))
					agg.remove(i--);
			}
			boolean all_low=true;
            for (FieldInstance fi:fixed) {
            	all_low = IsLowCard(fi.getName())&&all_low;
            }
            all_in_mem = all_in_mem|| all_low;

			analyzed=true;
		}
		/**
		 * Writes one path inside the Build module generateDatasource opened. Base comes from
		 * Base1, projected to r's layout when r has qualified children. In is a TABLE of the
		 * ordinary fields, the aggregates and the whole child datasets, followed by the exported
		 * index or workunit output.
		 */
		public void GenerateIndex(ContractInstance ci, HIPIEOutput o) throws Exception {
			Analyse();
			for(visual_reference ve:this) {
				o.write("// Will be used by "+ve.getOutputName(),2);
			}
			if (!r.hasQualifiedChildren()) {
				o.write("Base:=Base1;",2);
			}
			else {
				o.write("l_slim:="+r.toECL(true)+";",2);
				o.write("Base:=PROJECT(Base1,TRANSFORM(l_slim,SELF:=LEFT;));",2);
			}
			// E.g. fixed [state] and a function-form field total whose getType() is SUM and base
			// type REAL8 give In := TABLE(Base,{state,REAL8 total := SUM(GROUP,total)},state,FEW);
			// MERGE replaces FEW when not all_in_mem.
			String l="In := TABLE(Base,{";
			boolean first=true;
			for(FieldInstance fi:fixed) {
				if (!first) l+=",";
				first=false;
				l+=fi.getName();
			}
			for(FieldInstance fi:agg) {
				if (!first) l+=",";
				first=false;
				l+=fi.getTypeBase()+" "+fi.getName()+" := "+fi.getType()+"(GROUP,"+fi.getName()+")";
			}
			for(int i=0;i<r.GetChildCount();i++) {
				if (!first) 
           			l+=",";
				first=false;
				l+="DATASET(RECORDOF("+r.GetChild(i).getName()+"))"+r.GetChild(i).getName()+":="+r.GetChild(i).getName(); // Child dataset passed whole
			}
			l+="}";
			// Grouping fields are listed only when aggregates exist; otherwise the TABLE is a
			// plain projection.
			if (agg.size()>0) {
				for(FieldInstance fi:fixed) {
					l+=","+fi.getName();
				}
				l+=all_in_mem?",FEW":",MERGE";
			}
			o.write(l+");",3);
			String s="EXPORT "+getName()+" := ";
			if(isURLBased()){
				s+="INDEX(in,{";
				// Keys are the first fixed_leading names of fixed; with no keys the index is keyed
				// on a constant UNSIGNED1 FetchMe field.
				if (fixed_leading!=0) {
					for(int i=0;i<fixed_leading;i++) {
						s+=(i==0?"":",")+fixed.get(i).getName();
					}
				}
				else 
					s+="UNSIGNED1 FetchMe := 1";
				// Index file name is ~keys:: then module name, datasource name and path name
				// joined by ::.
				o.write(s+"},{in},'~keys::"+ci.getContainer().getECLModuleName(o.getUsername())+"::"+getDatasourceName(ci)+"::"+getName()+"');",2);
			}
			else {
				
				// WUID mode stores the whole table as the named result datasource_path, which the
				// view JSON's from field names.
				o.write(s+"OUTPUT( in, NAMED('"+getDatasourceName(ci)+"_"+getName()+"'),ALL);",2);
			}
		}
	}
	/**
	 * Name of the input property this output dataset derives from; its value and record are read
	 * from the contract instance.
	 */
	protected String Base=null;
	public OutputElement() {
		super();
	}
	public OutputElement(ParseContext parseContext) {
		super(parseContext);
	}
	/**
	 * E.g. an element named Out1 gives OUTPUTS.Out1.
	 */
	public String getFullName() {
		return GetOrigin()+"."+name;
	}

	public static String GetOrigin() { return "OUTPUTS"; }
	/**
	 * Keys in the key set's iteration order, each with =value only when the value is non-empty: a
	 * with "" and b with "5" give (a,b=5); no params give an empty string.
	 */
	protected String paramsToString() {
		if (params!=null&&params.size()>0){
			String so_far = "(";
			int i = 0;
			
			for(String key:params.keySet()){
				if (i>0)so_far += ",";
				so_far+=key;

				if (	params.get(key) != null && params.get(key).isEmpty() == false ){
					so_far+="=" + params.get(key);
				}
				i++;
			}
			return so_far+ ")";
		}
		return "";
	}
	public String getBase() {
		return Base;
	}
	public void setBase(String base) {
		Base = base;
	}
	public void dump() {
		Trace.T10( toString());
	}
	
	/**
	 * Runs the single-value check on each entry and merges the errors; an empty array gives an
	 * empty block.
	 */
	public ErrorBlock validate(String[] values, ContractInstance ci)
	{
		ErrorBlock er = new ErrorBlock();
		for (int i=0; i<values.length; i++){
			er.addAll( validate(values[i],ci));
		}
		return er;
	}

	/**
	 * Checks a DATASET output against one contract instance. Its base property must have a
	 * non-empty value, and APPEND without any base is reported. Errors are appended to e, which is
	 * returned; value is not read.
	 */
	public ErrorBlock validate(ContractInstance ci,  String value, ErrorBlock e)
	{
		Composition c = ci.getContainer();
		
		String ciname = ci.getName();
		if (ci.getContract()!=null)
			ciname=ci.getContract().getCanonicalName()+"("+ciname+")";
		
		String canonicalname = "composition null (this contract is unassociated with a composition)";
		
		if (c!=null){
			canonicalname	= "composition " +(c.getCanonicalName());
		}
		
		if (Type.equals("DATASET") ){
			if ( getBase() != null ){
				String baseval = ci.get(getBase());
				if (baseval == null || baseval.equals("")){
					String errstr = "Specified output dataset '"+getName()+"' in Contract Instance " + ciname + " in " + canonicalname + " is based on input property " + getBase()+", which is null";
					e.add(ci.createError(HError.ErrorType.VALIDATE, HError.ErrorCode.REQUIRED_PROPERTY, errstr));
				}
			} else if ( getBase() == null && hasOption(APPEND)){
				String errstr = "Specified output dataset '"+getName()+"' in Contract Instance " + ciname + " in " + canonicalname + " is flagged as an append dataset, but is not based on an incoming dataset";
				e.add(ci.createError(HError.ErrorType.VALIDATE, HError.ErrorCode.INVALID_OUTPUT_APPEND_FLAG, errstr));
				
			}
		}
	
		return e;
	}

	/**
	 * A DATASET base must name exactly one input element; a lookup that throws is reported as a
	 * duplicate. A RANGE option then bounds an integer value inclusively. E.g. with RANGE(1,10),
	 * "11" fails the bound and "abc" fails parsing, which returns at once. Range errors are raised
	 * on ci when given, else on this element.
	 */
	public ErrorBlock validate(String value, ContractInstance ci) {
		Parsable errElement = this;
		if (ci != null)
			errElement = ci;
		
		ErrorBlock e = new ErrorBlock();
		ElementOption o = getOption("RANGE");

		if (Type.equals("DATASET")){
			if ( getBase() != null && ! getBase().equals("")){
				String prop = getBase();
				Contract c = getContract();
				try{
					if ( c != null && c.getElement(prop,InputElement.GetOrigin()) == null){
						e.add(createError(HError.ErrorType.VALIDATE, HError.ErrorCode.INVALID_OUTPUT_BASE, "Output Dataset "+getName()+" in Contract "+c.getName()+" is based on non-existant input dataset " + prop));
					}
				}catch(Exception err){
						e.add(createError(HError.ErrorType.VALIDATE, HError.ErrorCode.INVALID_OUTPUT_BASE, "Output Dataset "+getName()+" in Contract "+c.getName()+" is based on duplicate input dataset " + prop));
				}
			}
		}

		// A null value, as the contract's own check passes, has no number to check.
		if (o != null && value != null){
			//Not sure here if we need to fully deduce element to validate value
			int v;
			try {
				v = Integer.parseInt(value);
			} catch (NumberFormatException nfe) {
				e.add(errElement.createError(HError.ErrorType.VALIDATE, HError.ErrorCode.INVALID_NUMBER, "Invalid integer value " + value));
				return e;
			}
			int low = Integer.parseInt(o.getParam(0));
			int high = Integer.parseInt(o.getParam(1));
			if ( v < low || v > high)
				e.add(errElement.createError(HError.ErrorType.VALIDATE, HError.ErrorCode.INVALID_NUMBER, "Invalid integer value " + value));
		}
		return e;
	}


	/**
	 * Renders declaration text: TYPE name, (Base) for a DATASET with a base, then params and
	 * options, then either ; or each child tab-indented followed by END. An element with neither
	 * type nor name prints only the OUTPUTS header before its children.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (Type == null  && getName() == null){
			sb.append("\nOUTPUTS\n");
		}
		else{


			sb.append(Type).append(" ").append(getName());

			if ((Type.equalsIgnoreCase("DATASET")) && (Base != null && !Base.equals("")))
			 sb.append("(").append(Base).append(")");

			sb.append(paramsToString());

			sb.append(optionsToString());
			if (kids == null || kids.size() == 0){
				sb.append(";\n");
			}else
				sb.append("\n\t");
		}
		if (kids != null  && kids.size() > 0){
			for (Element ie : kids)
				sb.append("\t").append(ie.toString());
			sb.append("END\n");
		}
		return sb.toString();
	}
	/* (non-Javadoc)
	 * @see org.callavik.HIPIE.dude.Element#validate()
	 */
	public ErrorBlock validate() {
		// Each ENABLE parameter must resolve to an element of the contract. A lookup that throws
		// means the name matches several elements and must be qualified with INPUTS. or OUTPUTS.
		// With no ENABLE option the block is empty.
		ErrorBlock e = new ErrorBlock();
		if (hasOption("ENABLE")){
			ElementOption o =  getOption("ENABLE");

			for( int j=0; j < o.getParamCount(); j++ ){
				Element checke=null;
				try {
					checke  = getContract().getElement(o.getParams().get(j).getName(),o.getParams().get(j).getOrigin());
				} catch (Exception err) {
					// Multiple elements that match a single entry - this entry should be qualifiled
					e.add(o.createError(HError.ErrorType.VALIDATE, HError.ErrorCode.INVALID_ENABLE, "Multiple properties exist with the name " 
							+ o.getParamFieldLabel(j)  
							+" ( used for Output " 
							+ getName() 
							+ "'s option "
							+ o.toString() 
							+ ")." 
							+ " Qualify ENABLE field as INPUTS." + o.getParamFieldLabel(j) 
							+ " or OUTPUTS." + o.getParamFieldLabel(j)
							+ "."));
				}

				if (checke == null){
					e.add(o.createError(HError.ErrorType.VALIDATE, HError.ErrorCode.INVALID_ENABLE, "Enable field "+o.getParamFieldLabel(j)+" used for Output " + getName() + "'s option "+o.toString()+" does not exist"));
				}
			}

			return e;
		}
		return e;
	}
	
	/**
	 * Always one error: record values are rejected for outputs.
	 */
	public ErrorBlock validate(RecordInstance value) {
		ErrorBlock er = new ErrorBlock();
		
		er.add(this.createError(HError.ErrorType.VALIDATE, HError.ErrorCode.INVALID_PROPERTY_VALUE, "Record structures not valid as output "+getName()+":"));
		return er;
	}
	/**
	 * property is ignored; the record is always built from this element.
	 */
	public RecordInstance getRecordInstance(ContractInstance contractInstance, String property) throws Exception {
		return createRecordInstance(this,contractInstance);
	}
	
	/**
	 * Starts from an empty record named after o, or, when o has a base and ci is given, from the
	 * record ci returns for that base.
	 */
	public RecordInstance createRecordInstance(OutputElement o,ContractInstance ci) throws Exception {
		RecordInstance bse=new RecordInstance();
		bse.setName(o.getName()); // Set the name?
		if (o.getBase()!=null&&ci!=null) {
			RecordInstance baseRecord=ci.getRecordInstance(o.getBase());
			if (baseRecord!=null) bse=baseRecord;	
		}
		// DATASET children recurse into child records; any other child adds a field typed by its
		// type. These come after the base record's own fields.
		for(int i=0;i<o.countChildElements();i++) {
			OutputElement child=(OutputElement) o.getChildElement(i);
			if (child.getType().equals("DATASET")){
				bse.AddChild(createRecordInstance(child,ci));
			}
			else
				bse.add(new FieldInstance(child.getType(),child.getName()));
		}
		return bse;
	}
	
	/**
	 * Views sharing one record shape q and filter fields f, and so one fetch result; a is the path
	 * serving them, set when the path adds this reference.
	 */
	class visual_reference extends ArrayList<VisualElement> {
		private static final long serialVersionUID = 4557578976350101897L;
		
		private RecordInstance q;
		private ArrayList<FieldInstance> f;
		private access_path a;
		/**
		 * A single, possibly null, filter field becomes a list that is never null and is empty
		 * when f is null.
		 */
		public visual_reference(VisualElement v, RecordInstance q,FieldInstance f) {
			this.q=q;
			this.f=new ArrayList<FieldInstance>();
			if (f!=null)
				this.f.add(f);
			add(v);
		}
		/**
		 * The list is kept as given, so f may be null here, marking an unfiltered view.
		 */
		public visual_reference(VisualElement v, RecordInstance q,ArrayList<FieldInstance> f) {
			this.q=q;
			this.f=f;
			add(v);
		}
		/**
		 * Matches when both shapes are null or q projects from this shape, and f is equivalent to
		 * any stored filter field. With f null it matches only when the stored list is null too.
		 */
		public boolean has(RecordInstance q,FieldInstance f) { // Does it match?
			if(q!=null||this.q!=null) { 
				if (q==null||this.q==null)     // If either is null and the other isn't then its false.
				{ 
					return false; // Just return
				}
				if (!q.isProjectableFrom(this.q))
					return false;  // Not same structure
			}
			if (f==null&&this.f==null)
				return true;	// both are null
			if (f==null||this.f==null)        
				return false;                    // This is a field filter - so the field filters must match - we know its not both null
			boolean result=false;
			for(FieldInstance fi:this.f) {
				if(f.equivalent(fi)){
					result=true;
				}
			}
			return result;
		}
		public String getOutputName() {
			return "View_"+get(0).getName();
		}
		/**
		 * JSON for one view: id, the views to notify, and the source. WUID mode names the stored
		 * result datasource_path and lists the filter fields; URL mode names the fetch result,
		 * already keyed by the service parameters.
		 */
		public Object getJSON(ContractInstance ci) {
			JSONObject jo=new JSONObject();
			jo.put("id",getOutputName());
			JSONArray ja=new JSONArray();
			for(VisualElement ve:this){
                ja.add(ve.getName());
			}
			jo.put("notify", ja);
			if (!isURLBased()) { //WUID mode just fetches the entire record.
				jo.put("from", getDatasourceName(ci)+"_"+a.getName());
                ArrayList<String> f=getFilter();
                if (f!=null) {
		            ja=new JSONArray();
		            for(String s:f) {
	                    ja.add(s);
				    }
				    jo.put("filter", ja);
			    }
			}
			else {
			    jo.put("from", fetch_name());
			}
			return jo;

		}
		
		public ArrayList<String> getFilter() {
			if (this.f==null)
				return null;                            // No filter
			ArrayList<String> names=new ArrayList<String>();
			for(FieldInstance fi:f) {
				names.add(fi.getName());
			}
			return names;
		}
		private String change_name(){
			return getOutputName()+"_Changed";
		}
		private String fetch_name(){
			return getOutputName();
		}
		/**
		 * E.g. filters state and city give EXPORT View_Map_Changed := Refresh OR state_Changed OR
		 * city_Changed; GenerateFetch returns rows only when this is true.
		 */
		public void GenerateFetchCondition(HIPIEOutput o) throws Exception {
			o.write("// Logic for "+change_name(),2);
			String l="EXPORT "+change_name()+" := Refresh";
			if (getFilter()!=null&&getFilter().size()>0){
				for( String name:getFilter()) {
					l+=" OR "+name+"_Changed"; 
				}
			}
			o.write(l+";",2);
		}
		/**
		 * Reads the path's index Build_ds.path with a KEYED match of each param_ name to its
		 * field, plus whatever generateWildTo adds for the other keys. It re-aggregates when the
		 * view aggregates and the path record is not contained in it. Finally it exports View_X as
		 * IF(View_X_Changed, data).
		 */
		public void GenerateFetch(ContractInstance ci,HIPIEOutput o) throws Exception {
			String cname="the_data";
			String l=cname+" := Build_"+getDatasourceName(ci)+"."+a.getName()+""; // Build index
			if (f!=null&&f.size()>0)  {
				l+="(KEYED( "; // Keyed search
				String keyfields="";
				for(String name:getFilter()) {
					if (!keyfields.equals(""))
						keyfields+=" AND ";
					keyfields+="param_"+name+"="+name;
				}
				l+=keyfields; 
				l+=")";
				l+=a.r.generateWildTo(getFilter());
				l+=")";
			}
			o.write(l+";",3);
            if (q.hasAggregate()&&!a.r.isContainedWithin(q,false)){ // The last condition - deals with transparent fields
				// Regroups by the view's non-aggregate fields with FEW, recomputing each
				// function-form field over the fetched rows.
				String nn="aggregated";
				l=nn+" := TABLE("+cname+",{";
				boolean first=true;
				for(FieldInstance fi:q) {
					if (!first) l+=",";
					first=false;
					if (fi.isFn_form()) {
						l+=fi.getTypeBase()+" "+fi.getName()+" := "+fi.getType()+"(GROUP,"+fi.getName()+")";
					}
					else
						l+=fi.getName();
				}
				l+="}";
				for(FieldInstance fi:q) {
					if (!fi.isFn_form()) {
						l+=","+fi.getName();
					}
				}
				l+=",FEW);";
				o.write(l,3);
				cname=nn; // Used later
            }
			l="EXPORT "+fetch_name() +" := IF ("+change_name()+","+cname;
			o.write(l+");\n",2);
		}
		/**
		 * Two named results per view: the fetched rows and the change flag.
		 */
		public void GenerateFetchOutput(ContractInstance ci,HIPIEOutput o) throws Exception {
			o.write("OUTPUT(Fetched_"+getDatasourceName(ci)+"."+fetch_name()+",NAMED('"+fetch_name()+"'),ALL);",1);
		    o.write("OUTPUT(Fetched_"+getDatasourceName(ci)+"."+change_name()+",NAMED('"+fetch_name()+"_changed'));",1);
		}
		public void setAccess(access_path access_path) {
			a=access_path;
		}
		
	}
	/**
	 * Access paths in creation order; each reference noted here joins exactly one.
	 */
	private ArrayList<access_path> paths=new ArrayList<access_path>();
	/**
	 * The first compatible path wins, so the order views are noted shapes the indexes; a view
	 * fitting none starts a new path.
	 */
	private void note_vr(visual_reference v) {
		for(access_path ap:paths) {
			if (ap.compatible(v)) {
				ap.add(v);
				return;
			}
		}
		paths.add(new access_path(v));
	}
	/**
	 * URL (index service) mode is the default; only a WUID option switches to workunit results.
	 */
	public boolean isURLBased() {
		if (getOption(WUID)==null)
			return true;
		else 
		return false;
	}
	private ArrayList<visual_reference> used_by=new ArrayList<visual_reference>(); // These views all have the same access requirements
	
	/**
	 * A view joins an existing reference when any of its filter fields matches it through has, and
	 * the first match wins. Views with a null filter never join one and always get a new
	 * reference, which is also filed into an access path.
	 */
	public visual_reference noteVisual(VisualElement visualElement, RecordInstance q,ArrayList<FieldInstance> filter) {
		visual_reference v=null;
		for(visual_reference vr:used_by) {
            if (filter!=null) {
    			for(FieldInstance fi: filter) {
                    if (vr.has(q, fi))
                    {
            			vr.add(visualElement);
                        return vr;
            		}
	    		}
		    }
		}                                                   // First match wins
		v=new visual_reference(visualElement,q,filter);
		if (!used_by.contains(v)) {
			used_by.add(v);
			note_vr(v);
		}
		return v;
	}
	/**
	 * Union of filter field names over all views; null until generateFilter runs.
	 */
	HashSet<String> filter=null;
	/**
	 * Builds the set only on the first call, so views noted afterwards add nothing.
	 */
	private void generateFilter(){
		if (filter==null){
			filter=new HashSet<String>();
			for(visual_reference v:used_by) {
				ArrayList<String> nf=v.getFilter();
				if (nf!=null)
					filter.addAll(nf);
			}
		}
	}
	/**
	 * E.g. instance ID ci3 and output Out1 give ci3_Out1, the stem of every Build_, Fetch_ and
	 * Fetched_ name.
	 */
	public String getDatasourceName(ContractInstance ci) {
		return ci.getInstanceID()+"_"+getName();
	}
	/**
	 * Datasource JSON: id, URL or WUID source, each view's JSON under outputs, and the union of
	 * filter names when any exist.
	 */
	public JSONObject getJSON(ContractInstance ci, HIPIEOutput o) throws Exception {
		JSONObject jo=new JSONObject();
		jo.put("id",getDatasourceName(ci));
		if (isURLBased()){
			// The URL value carries literal quote-plus breaks around HIPIEConfig.RoxieServiceURL,
			// followed by the service name and /json.
			jo.put("URL","' + HIPIEConfig.RoxieServiceURL + '"+
				ci.getServiceName(ci.getContainer().getECLModuleName(o.getUsername()),ci.getName())+"/json");
		}
		else {
			jo.put("WUID",true);
		}
		JSONArray ja=new JSONArray();
		for(visual_reference v:used_by){
			ja.add(v.getJSON(ci));
		}
		generateFilter();
		if (filter.size()>0) {
			JSONArray fil=new JSONArray();
			for(String s:filter) {
				fil.add(s);
			}
			jo.put("filter", fil);
		}
		jo.put("outputs", ja);
		return jo;  
	}
	/**
	 * Exports the Build_ module: Base1, one index or result per path, and BuildAll. In URL mode it
	 * also exports the Fetch_ module holding each view's change condition and fetch.
	 */
	public void generateDatasource(ContractInstance ci, HIPIEOutput o) throws Exception {
		if (hasOption(APPEND)) {
			String prev=ci.getProperty(Base);
			String dsbefore="";
			// A value like ^Inst2|Out1 splits on the pipe into Inst2 and Out1, whose datasource
			// name becomes the earlier dataset; any other form leaves dsbefore empty.
			if (prev != null && prev.startsWith("^")){
				String[] info = prev.split("\\|");
				if (info.length == 2){
					String ciname = info[0].replace("^","");
					ContractInstance pci = ci.getContainer().getContractInstance(ciname);
					OutputElement poe = (OutputElement) pci.getContract().getElement(info[1]);
					dsbefore = poe.getDatasourceName(pci);
				}
			}

			ci.getRecordInstance(prev);
			o.write("EXPORT " + getDatasourceName(ci) + "_errors:=$.FN_VerifyAppend("+dsbefore+","+getDatasourceName(ci)+",'"+ci.getName()+"');\n",1);
		}

		// Without views nothing is built, though the APPEND check above is still exported.
		if (used_by.size()==0)  // do nothing
			return;
		generateFilter();
		o.write("// Generate code for datasource "+getDatasourceName(ci),0);
		o.write("EXPORT Build_"+getDatasourceName(ci)+" := MODULE",1);
		String dsource=getDatasourceName(ci);
		// A WUID option with a parameter reads that workunit's result using this output's ECL
		// record; otherwise Base1 is the datasource attribute itself.
		if (hasOption(WUID)&&getOption(WUID).getParamCount()>0) {
			// Generate WORKUNIT description
			dsource="DATASET(WORKUNIT('"+getOption(WUID).getParam(0)+"'),"+getRecordInstance(ci,getName()).toECL(true)+")";
        }
		getRecordInstance(ci,getName());
        o.write("SHARED Base1 := "+dsource+";",2);        // Get the full base record - which is a POSSIBLE INSTANCE OF INPUT DATASET
		for(access_path p:paths) {
			p.GenerateIndex(ci,o);
		}
		// BuildAll runs every path in parallel: BUILDINDEX with OVERWRITE in URL mode, or the
		// path's OUTPUT attribute in WUID mode.
		String l="EXPORT BuildAll := PARALLEL(";
		boolean first=true;
		for(access_path p:paths) {
			if (!first) l+=",";
			if (isURLBased()){
			    l+="BUILDINDEX("+p.getName()+",OVERWRITE)";		
			}
			else {
			    l+=p.getName();
			}
			first=false;
		}
		o.write(l+");",2);
        o.write("END;",1);
        // Fetch_ takes Refresh plus, per filter name, a typed Param_ value and a _Changed flag;
        // the type comes from the record field or falls back to STRING. generateFetched passes
        // arguments by iterating the same set, so positions line up while it is unchanged.
        if (isURLBased()){
		    l="EXPORT Fetch_"+getDatasourceName(ci);
		    l+="(BOOLEAN Refresh";
		    if(filter.size()>0) {
		    	RecordInstance ri=getRecordInstance(ci,null);
			    for(String s:filter){
				    l+=",";
				    FieldInstance fi=ri.getField(s);
				    if (fi!=null&&fi.getType()!=null) {
				        l+=fi.getType()+" "; // Type
                    }
				    else
					    l+="STRING ";
					l+="Param_"+s+", BOOLEAN "+s+"_Changed";
				}
			}
			l+=')';
			o.write(l+" := MODULE",1);
			for(visual_reference vr:used_by) {
				vr.GenerateFetchCondition(o);
				vr.GenerateFetch(ci,o);
			}
            o.write("END;",1);	
		}
	}
	/**
	 * For each filter name it declares a BOOLEAN name_Changed input and an input of the field's
	 * type. A name missing from the record is traced and gets only its flag.
	 */
	public void generateServiceInputs(ContractInstance ci,HashSet<String> done, HIPIEOutput o) throws Exception {
		if (filter==null) { 
			generateFilter();	// Ensure we know what we need
		}
		RecordInstance ri=getRecordInstance(ci,null);
		for(String s:filter){
			generateServiceInput("BOOLEAN",s+"_Changed",done,o);
			FieldInstance fi=ri.getField(s);
			if (fi==null) {
				Trace.T1("Missing Field!!!"+s);
				continue;
			}
			
			generateServiceInput(ri.getField(s).getType(),s,done,o);
		}
	}
	
	/**
	 * Runs once per datasource name in done, and only in URL mode. It calls Fetch_ with Refresh
	 * and each filter value and flag in set order, then outputs each view's rows and change flag.
	 * A WUID output is never marked done here.
	 */
	public void generateFetched(ContractInstance ci,HashSet<String> done, HIPIEOutput o) throws Exception {
		String dn=getDatasourceName(ci);
		if (!done.contains(dn)) {
			if(isURLBased()){
					String l="Fetched_"+dn+" := "+ci.getECLModuleName(o.getUsername())+"."+ci.getContainer().getECLAttributeName(o.getUsername())+"."+"Fetch_"+dn+"(Refresh";
					if (filter==null)
						generateFilter();
					for(String s:filter) {
    	 				l+=","+s+","+s+"_Changed";
					}
					o.write(l+");",1);
					for(visual_reference vr:used_by) {
						vr.GenerateFetchOutput(ci,o);
					}
					done.add(dn);
			}
		}
	}
	/**
	 * Once per datasource name, writes the BuildAll reference as an action and, for APPEND,
	 * outputs the errors attribute named instance name, output name and _errors.
	 */
	public void generateActions(ContractInstance ci,HashSet<String> done, HIPIEOutput o) throws Exception {
		String dn=getDatasourceName(ci);
		if (!done.contains(dn)) {
			o.noteAttribute(dn);
			String output=ci.getECLModuleName(o.getUsername())+"."+ci.getContainer().getECLAttributeName(o.getUsername())+".Build_"+dn+".BuildAll";
			o.write(output,1); // Ensure that it is covered by one of the actions
			if (hasOption(APPEND)) {
				String appenderrorname=ci.getName()+"_"+getName()+"_errors";
				String erroroutput = ci.getECLModuleName(o.getUsername())+"."+ci.getContainer().getECLAttributeName(o.getUsername())+"."+appenderrorname;
				o.noteAttribute(appenderrorname);
				o.write("OUTPUT("+erroroutput+",NAMED('"+appenderrorname+"'));\n",1);
			}
			done.add(dn);
		}
	}

	// Action record sets
	public void generateActions(ContractInstance ci,HIPIEOutput o) throws Exception {
		// Has no done set, so each call writes again. An ACTION element is referenced by its
		// instance-prefixed attribute, and APPEND outputs the instanceID_name_errors attribute
		// that generateDatasource exports.
		String modname=ci.getContainer().getECLAttributeName(o.getUsername())+"."+ci.getInstanceID()+"_"+getName();
		if (getType().equals("ACTION")) {
			String fullname=ci.getECLModuleName(o.getUsername())+"."+modname;
			o.noteAttribute(getName());
			o.write(fullname,1); // Ensure that it is covered by one of the actions
		}
	    if (hasOption(APPEND)) {
	    	o.noteAttribute(modname+"_errors");
	    	o.write("OUTPUT("+ci.getECLModuleName(o.getUsername())+"."+modname+"_errors"+",NAMED('"+ci.getInstanceID()+"_"+getName()+"_errors'))",1);
	    }
	}
}
