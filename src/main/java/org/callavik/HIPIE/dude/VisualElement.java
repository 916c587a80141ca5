/*
 * Describes a visualization tree in which a VISUALIZE element groups child visual elements, each
 * drawing on an OutputElement basis and, optionally, a qualifier record listing the basis fields
 * it uses. validate checks that paired options have matching parameter counts and that option
 * fields exist in the basis output, and it builds the qualifier when none was given. getJSON turns
 * a top-level VISUALIZE into an object holding its children's JSON and the datasources that
 * find_outputs gathers into output_eles. The service generation methods reuse that same cached
 * set. toString and OptionsToString write the element back in its textual option syntax.
 */
package org.callavik.HIPIE.dude;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;

public class VisualElement extends Element {

	// VIZ options

	public static final String VISUALIZE = "VISUALIZE";
	public static final String TITLE = "TITLE";
	public static final String SELECTS = "SELECTS";
	public static final String DRIVES = "DRIVES";
	public static final String FILTER = "FILTER";

	public static final String STATE = "STATE";
	public static final String COLOR = "COLOR";
	public static final String COUNTY = "COUNTY";
	public static final String LABEL = "LABEL";
	public static final String VALUE = "VALUE";
	public static final String WEIGHT = "WEIGHT";

	public static final String FIRST = "FIRST";
	public static final String SORT = "SORT";

	public static final String LINK = "LINK";

	public static final String X = "X";
	public static final String Y = "Y";
	public static final String Z = "Z";
	
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String DATE = "DATE";
	public static final String PICTURE = "PICTURE";

	public static final String RANGE = "RANGE";
	
	public static final String DAG = "DAG";
	public static final String DIRECTED = "DIRECTED";
	public static final String TREE = "TREE";
	public static final String FOREST = "FOREST";

	public static final String LEVELS = "LEVELS";
	public static final String LEVEL = "LEVEL";
	public static final String UID = "UID";
	public static final String BRANCHES = "BRANCHES";
	
	public static final String FLAGS = "FLAGS";
	
	public static final String TYPE = "TYPE";
// Explore
	public static final String PRIMARY = "PRIMARY";
	public static final String EXPLORE = "EXPLORE";

	/**
	 * Option names handed to optionsToJSON in getJSON, including for LINK suboptions; FIRST, SORT,
	 * LINK, SELECTS, DRIVES and FILTER are absent because getJSON writes them by hand.
	 */
	private static String[] mappings = { TITLE, STATE, COUNTY, COLOR, LABEL,
			VALUE, WEIGHT, X, Y, Z,
			DESCRIPTION, DATE, PICTURE,
			RANGE,
			DAG, DIRECTED, TREE, FOREST,
			LEVELS, BRANCHES, LEVEL, UID, FLAGS, TYPE,
			PRIMARY, EXPLORE };

	/**
	 * Output element whose data this visualization shows; when it is null, validate skips all
	 * field checks.
	 */
	private OutputElement Basis;
	/**
	 * Record of basis fields this visualization uses; validate fills it from the option fields
	 * when it is still null.
	 */
	private RecordInstance BasisQualifier;

	/**
	 * Enabled bases of the child elements, null until find_outputs first runs.
	 */
	HashSet<OutputElement> output_eles;

	public VisualElement(ParseContext pc) {
		super(pc);
		Basis = null;
		BasisQualifier = null;
	}

	public VisualElement() {

		Basis = null;
		BasisQualifier = null;
	}

	public void setBasisQualifier(RecordInstance basis_qualifier) {
		BasisQualifier = basis_qualifier;
	}

	/**
	 * The cast throws ClassCastException unless be is an OutputElement; an argument typed as
	 * OutputElement picks the overload below instead.
	 */
	public void setBasis(Element be) {
		Basis = (OutputElement) be;
	}

	@Override
	public ErrorBlock validate() {
		ErrorBlock eb = new ErrorBlock();

		// Z is compared only with X, and only when X and Y are both present; e.g. X(a,b), Y(c,d),
		// Z(e) yields just the X, Y & Z error.
		if (hasOption(X) && hasOption(Y)) {

			int x = getOption(X).getParamCount();
			int y = getOption(Y).getParamCount();

			if (x != y) {
				eb.add(getOption(X)
						.createError(
								HError.ErrorType.VALIDATE,
								HError.ErrorCode.INVALID_X_Y_Z,
								"X & Y attributes for " + getName()
										+ " must have same number of entries"));
			}

			if (hasOption(Z)) {
				int z = getOption(Z).getParamCount();
				if (x != z) {
					eb.add(getOption(X)
							.createError(
									HError.ErrorType.VALIDATE,
									HError.ErrorCode.INVALID_X_Y_Z,
									"X, Y & Z attributes for "
											+ getName()
											+ " must have same number of entries"));
				}
			}
		}

		if (hasOption(LABEL) && hasOption(VALUE)) {
			int lc = getOption(LABEL).getParamCount();
			int vc = getOption(VALUE).getParamCount();

			if (lc != vc) {
				eb.add(getOption(LABEL).createError(
						HError.ErrorType.VALIDATE,
						HError.ErrorCode.INVALID_LABEL_VALUE,
						"LABEL & VALUE attributes for " + getName()
								+ " must have the same number of entries"));
			}
		}

		if (Basis != null) {

			// Collects every basis field the options reference, so that a visualization without a
			// qualifier ends up with one listing exactly those fields.
			RecordInstance sq = new RecordInstance(); // for if not specified.
// Now, check the options:
			try {
				// Full record of the basis, used as the set of known fields; anything thrown here
				// or in the loop is reported as UNCAUGHT_EXCEPTION and sq is then never stored.
				RecordInstance outer = Basis.getRecordInstance(null, null);

				for (ElementOption o : getOptionValues()) {
					if (o.getName().equals(DRIVES)) {
// DRIVES options are not checked here
					} else if (o.getName().equals("ENABLE")) {
						// we just want to validate that anything inside them exists.
						for (int j = 0; j < o.getParamCount(); j++) {
							// ENABLE parameters name contract elements rather than basis fields,
							// so they are looked up by name and origin instead of in outer.
							Element checke = getContract().getElement((o.getParams().get(j)).getName(), (o.getParams().get(j)).getOrigin());
							if (checke == null) {
								eb.add(o.createError(HError.ErrorType.VALIDATE, HError.ErrorCode.INVALID_ENABLE, "Enable field " + o.getParamFieldLabel(j) +
														" used in Visualization " + getName() + "'s option " + o.toString() +" does not exist"));
							}
						}
						continue;
					} else {
						for (int j = 0; j < o.getParamCount(); j++) {
							String fl = o.getParamFieldLabel(j);
							// A basis field must also be in an existing qualifier; without a
							// qualifier it is simply recorded in sq.
							if (outer.containsField(fl)) {
// Now, if the option is invalid for the basis, then we have a problem:
								if (BasisQualifier != null) {
									if (!BasisQualifier.containsField(fl)) {
										HError er = o
												.createError(
														HError.ErrorType.VALIDATE,
														HError.ErrorCode.INVALID_QUALIFIER_FIELD,
														"The field "
																+ o.getParamFieldLabel(j)
																+ " in option "
																+ o.getName()
																+ "("
																+ o.getParamFieldLabel(j)
																+ ") isn't a field included in "
																+ getType()
																+ " visualization "
																+ getName());
										eb.add(er);
									}
								} else {
									sq.add(new FieldInstance(null, fl));
								}
							} else if (!StringUtils
									.isNumeric((o.getParams().get(j)).getName())
									&& !(o.getParams().get(j)).getQuoted()) {
// could be a quoted constant, or an unquoted string
								eb.add(o.createError(
										HError.ErrorType.VALIDATE,
										HError.ErrorCode.INVALID_VIZ_OUTPUT_FIELD,
										"Label "
												+ o.getParamFieldLabel(j)
												+ " used in option "
												+ o.getName()
												+ " is not a quoted constant or a field found in output datasets"));
							}
						}
					}
				}
				// Only the first validate on a null qualifier stores sq; later runs check against
				// that stored qualifier.
				if (BasisQualifier == null)
					setBasisQualifier(sq);

				return eb;

			} catch (Exception e) {
				eb.add(createError(HError.ErrorType.VALIDATE,
						HError.ErrorCode.UNCAUGHT_EXCEPTION, e.getMessage()));
				e.printStackTrace();
			}
		}
		return eb;
	}
	

	@Override
	public ErrorBlock validate(String value, ContractInstance ci) {
		return null; // No validation yet
	}

	@Override
	public ErrorBlock validate(String[] value, ContractInstance ci) {
		return null; // No validation yet
	}

	@Override
	public ErrorBlock validate(RecordInstance value) {
		return null; // No validation yet for record instance
	}

	@Override
	public RecordInstance getRecordInstance(ContractInstance contractInstance,
											String property) {
		return null; // not used for visual elements
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// This is a reference comparison with the VISUALIZE constant, so only a Type holding that
		// same string object takes the top-level form.
		if (Type == VISUALIZE) {
			sb.append(VISUALIZE).append(" ").append(getName())
					.append(OptionsToString()).append("\n");
		} else {
			sb.append("  ").append(Type).append(" ").append(getName());
			if (Basis != null) {
				sb.append("(").append(Basis.name);
				// The qualifier is written after the basis name when the basis has no children or
				// has more children than the qualifier, e.g. 5 basis children and a 3-field
				// qualifier.
				if (BasisQualifier != null
						&& (Basis.countChildElements() == 0 || Basis
						.countChildElements() > BasisQualifier.size()))
					sb.append(BasisQualifier.toString());
				sb.append(")");
			}
			sb.append(OptionsToString()).append(";\n");
		}
		if (kids != null && kids.size() > 0) {
			for (Element ie : kids)
				sb.append("\t").append(ie.toString());
			sb.append("END\n");
		}
		return sb.toString();
	}

	protected String OptionsToString() { // Returns options as a string
		// Results in ":" followed by the options; custom options are added after a comma only when
		// regular options were written, so if O is empty the custom options are dropped too.
		String result = OptionsToString(O);
		if (result.length() > 0)
			result = ":" + result;

		String cres = OptionsToString(customOptions);
		if (result.length() > 0 && cres.length() > 0)
			result += "," + cres;
		return result;
	}

	/**
	 * This builds " A,B" from the options in key order. SELECTS is written together with DRIVES as
	 * SELECTS(f->d1,d2), and DRIVES is never written on its own, nor a comma for it.
	 */
	protected String OptionsToString(LinkedHashMap<String, ElementOption> O) {
		Set<String> ss = O.keySet();
		String[] s = ss.toArray(new String[ss.size()]);
		if (s.length > 0) {
			// Starts at " ", so a length above 1 means something has been written and a comma
			// separator is needed; no comma is ever placed before DRIVES.
			String so_far = " ";
			for (int i = 0; i < s.length; i++) {
				if (so_far.length() > 1 && !s[i].equals(DRIVES))
					so_far += ",";
				// SELECTS with parameters absorbs DRIVES, e.g. SELECTS(f) and DRIVES(d1,d2) become
				// SELECTS(f->d1,d2); without DRIVES it becomes SELECTS(f).
				if (s[i].equals(SELECTS) && O.get(s[i]).getParamCount() > 0) {
					so_far = so_far + SELECTS + "(" + O.get(s[i]).getParam(0);
					ElementOption drives = O.get(DRIVES);
					if ((drives != null) && (drives.getParamCount() > 0))
						so_far += "->";
					for (int j = 0; drives != null && j < drives.getParamCount(); j++) {
						so_far += drives.getParam(j);
						if (j < drives.getParamCount() - 1)
							so_far += ",";
					}
					so_far += ")";
				} else if (!s[i].equals(DRIVES))
					so_far += O.get(s[i]).toString();
			}
			// Removes one trailing comma, in case an option's own text ends with one.
			if (so_far.endsWith(","))
				so_far = so_far.substring(0, so_far.length() - 1);
			return so_far;
		}
		return "";
	}

	private void find_outputs(ContractInstance ci) {
		// Rebuilt on every call from the bases of children whose basis property ci enables; the
		// set merges children that share a basis, and any child that is not a VisualElement makes
		// the cast throw.
		output_eles = new HashSet<OutputElement>();
		for (Element ve : getChildElements()) {
			VisualElement vel = (VisualElement) ve;
			if (vel.Basis != null && ci.isPropertyEnabled(vel.Basis.getName()))
				output_eles.add(vel.Basis);
		}
	}

	public String getID(ContractInstance ci) {
		// Combines the contract instance name with this element's name, e.g. "inst" and "map" give
		// "inst_map".
		return ci.getName() + "_" + getName();
	}
	
// determines whether this visual element should be enabled
	public boolean isEnabled(ContractInstance ci) {
// Enabled only if the contract instance enables this property
		boolean enable = ci.isPropertyEnabled(getName());
// EXPLORE visualizations also need valid explore outputs
		if (enable && hasOption(EXPLORE)) {
			// EXPLORE only narrows the result: a property that is already disabled stays disabled.
			enable = isValidExplore(ci);
		}
		return enable;
	}

	public JSONObject getJSON(ContractInstance ci, HIPIEOutput o)
			throws Exception {

		if (Type == VISUALIZE) {
			JSONObject da = new JSONObject();
			find_outputs(ci);
			// If there are no output elements, this should not be shown
			if (output_eles.size() == 0)
				return null;
			da.put("id", getID(ci));

			if (hasOption(TITLE)) {
				da.put(TITLE.toLowerCase(), 
						getOptionValue(TITLE, "", ""));
			}
			da.put(PRIMARY.toLowerCase(), hasOption(PRIMARY));
			if (hasOption(LABEL)) {
				da.put(LABEL.toLowerCase(), 
						getOptionValue(LABEL, "", ""));
			}
			da.put("ENABLE".toLowerCase(), isEnabled(ci));

			JSONArray ves = new JSONArray();

			for (Element ve : getChildElements()) {
				VisualElement vel = (VisualElement) ve;
				// A child returns null when its basis property is disabled, and it is then left
				// out of the visualizations list.
				JSONObject vjr = vel.getJSON(ci, o);
				if (vjr != null) {
					ves.add(vjr);
				}
			}
			da.put("visualizations", ves);

			JSONArray oes = new JSONArray();

			for (OutputElement oe : output_eles) {
				oes.add(oe.getJSON(ci, o));
			}
			da.put("datasources", oes);

			return da;
		}

		JSONObject jo = new JSONObject();

		// A child whose basis is disabled yields nothing, which matches find_outputs leaving that
		// basis out of the datasources.
		if (Basis != null) {
			if (!ci.isPropertyEnabled(Basis.getName())) {
				return null;
			}
		}

		jo.put("id", getName());
		jo.put("type", getType());

		if (hasOption(TITLE)) {
			jo.put("title", getOption(TITLE).getParam(0));
		}

		JSONObject source = new JSONObject();

		if (Basis != null) {
			source.put("id", ci.getInstanceID() + "_" + Basis.getName());
			Basis.getRecordInstance(ci, Basis.getName());

			OutputElement.visual_reference vr;
			// Registers this visualization with its basis, together with the qualifier and any
			// FILTER parameters; the returned reference supplies the output name the source reads.
			if (getOption(FILTER) == null)
				vr = Basis.noteVisual(this, BasisQualifier, null);
			else
				vr = Basis.noteVisual(this, BasisQualifier, getOption(FILTER)
						.getParams());

			source.put("output", vr.getOutputName());

			if (hasOption(FIRST)) {
				source.put("first", getOption(FIRST).getParam(0));
			}

			if (hasOption(SORT)) {
				JSONArray so = new JSONArray();
				source.put("sort", so);
				for (FieldInstance fi : getOption(SORT).getParams()) {
					so.add(fi.toString());
				}
			}
		}

		optionsToJSON(jo, source, mappings, ci);

		if (hasOption(LINK)) {
			ElementOption e = getOption(LINK);
			// Copies into the LINK suboptions the options that use fields of the linked child
			// record, so the child view gets them before they are serialized.
			ReplicateMatchingOptions(e);
			JSONObject lo = new JSONObject();
			lo.put("childfile", e.getParam(0));
			e.getSuboptions().optionsToJSON(lo, lo, mappings, ci);
			source.put("link", lo);
		}

		jo.put("source", source);

		// onSelect lists, under updates, each DRIVES target with its basis datasource when the
		// target is found, and under mappings maps the first SELECTS field label to its right-hand
		// value.
		if (hasOption(DRIVES) || hasOption(SELECTS)) {
			JSONObject os = new JSONObject();
			if (hasOption(DRIVES)) {
				JSONArray juarr = new JSONArray();
				for (FieldInstance fi : getOption(DRIVES).getParams()) {
					JSONObject ju = new JSONObject();
					ju.put("instance", ci.getInstanceID());
					ju.put("visualization", fi.getName());
					// The cast throws if the named contract element exists but is not a
					// VisualElement.
					VisualElement ve = (VisualElement) ci.getContract()
							.getElement(fi.getName());
					if (ve != null && ve.Basis != null) {
						ju.put("datasource", ve.Basis.getDatasourceName(ci));
					}
					juarr.add(ju);
				}
				os.put("updates", juarr);
			}
			if (hasOption(SELECTS)) {
				JSONObject ma = new JSONObject();
				os.put("mappings", ma);
				String se = getOption(SELECTS).getParamFieldLabel(0);
				String ri = getOption(SELECTS).getParamRValue(0);
				ma.put(se, ri);
			}
			jo.put("onSelect", os);
		}

		return jo;
	}
	
	public boolean isValidExplore(ContractInstance ci) {
		boolean valid = true;
		
		HashSet<String> validOutputs = ci.getContainer().getScoredSearchAppendedOutputs();
// Every child output must be among the scored search appended outputs
		if (getChildBases().size() > 0) {
			for (OutputElement oe : getChildBases()) {
				String ref = ci.getReference(oe.getName());
				if (!validOutputs.contains(ref))
					valid = false;
			}
			return valid;
		}
		return valid;
	}
	
	protected HashSet<OutputElement> getChildBases() {
		HashSet<OutputElement> result = new HashSet<OutputElement>();
		
		if (getChildElements() == null)
			return result;
		
		for (Element e : getChildElements()) {
			VisualElement ve = (VisualElement)e;
			if (ve.Basis != null)
				result.add(ve.Basis);
		}
		return result;
	}

	private void ReplicateMatchingOptions(ElementOption e) {
		// Option e's first parameter names a child record of the qualifier; e.g. if that record
		// holds field f and option COLOR uses f, COLOR's parameters are copied as a new COLOR
		// suboption, unless the suboptions already have one.
		String bf = e.getParam(0);
		OptionList ol = e.getSuboptions();
		if (ol != null && bf != null && BasisQualifier != null) {
			RecordInstance ri = BasisQualifier.GetChild(bf);
			if (ri != null) {
				for (FieldInstance fi : ri) {
					FieldInstance inqual = BasisQualifier
							.getField(fi.getName());
					if (inqual != null) {
						ElementOption ue = getOptionUsing(inqual);
						if (ue != null && ol.getOption(ue.getName()) == null) {
							ElementOption ne = new ElementOption(ue.getName());
							for (int i = 0; i < ue.getParamCount(); i++) {
								ne.addParam(ue.getParam(i));
							}
							ol.addOption(ne);
						}
					}
				}
			}
		}
	}

	public HashSet<OutputElement> getOutputElements(ContractInstance ci) {
		// Fills the cache only when it is null; otherwise it returns the set from the last
		// find_outputs call, which may have run for a different ci.
		if (output_eles == null) {
			find_outputs(ci);
		}
		return output_eles;
	}

	public void generateServiceInputs(ContractInstance ci,
			HashSet<String> done, HIPIEOutput o) throws Exception {
		// Adds the Refresh input and then recomputes output_eles, so the loop below uses this ci's
		// enabled bases rather than a stale cache.
		generateServiceInput("BOOLEAN", "Refresh", done, o);
		find_outputs(ci);
		for (OutputElement oe : getOutputElements(ci)) {
			oe.generateServiceInputs(ci, done, o);
		}
	}

	public void generateServiceFetches(ContractInstance ci,
			HashSet<String> done, HIPIEOutput o) throws Exception {
		// Depends on the cached output set, so getJSON or generateServiceInputs should already
		// have run for the same ci.
		for (OutputElement oe : getOutputElements(ci)) {
			oe.generateFetched(ci, done, o);
		}
	}

	public void generateActions(ContractInstance contractInstance,
			HashSet<String> done, HIPIEOutput o) throws Exception {
		for (OutputElement oe : getOutputElements(contractInstance)) {
			oe.generateActions(contractInstance, done, o);
		}
	}

	public boolean needsService(ContractInstance ci) {
		// True as soon as any enabled output is URL-based; an empty set gives false.
		for (OutputElement oe : getOutputElements(ci))
			if (oe.isURLBased())
				return true;
		return false;
	}

	public OutputElement getBasis() {

		return Basis;
	}

	public void setBasis(OutputElement basis) {
		Basis = basis;
	}

	public RecordInstance getBasisQualifier() {

		return BasisQualifier;
	}

}
