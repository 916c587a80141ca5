package org.callavik.HIPIE.dude;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.utils.Utility;

/**
 * A field of a record, or a parameter of an option. A field whose type is an aggregate function
 * stands for that aggregate of the field, such as SUM(x). A name given as "INPUTS.x" or
 * "OUTPUTS.x" keeps that section as its origin; a quoted name is kept without its quotes.
 */
public class FieldInstance {
	private static final List<String> AGGREGATES = Arrays.asList("SUM", "COUNT", "AVE", "MIN", "MAX", "VARIANCE");

	private String type;
	private String name;
	private String assignment = null;
	private String origin = null;
	private boolean quoted = false;

	public FieldInstance(String type, String name) {
		this.type = type;
		if (name != null && !Utility.StripQuotes(name).equals(name.trim())) {
			quoted = true;
			name = Utility.StripQuotes(name);
		} else if (name != null) {
			for (String o : new String[] { InputElement.GetOrigin(), OutputElement.GetOrigin() }) {
				if (name.startsWith(o + ".")) {
					origin = o;
					name = name.substring(o.length() + 1);
				}
			}
		}
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	/**
	 * The ECL type of the value: an aggregate counts as INTEGER for COUNT and REAL otherwise.
	 */
	public String getTypeBase() {
		if (isFn_form())
			return type.equalsIgnoreCase("COUNT") ? "INTEGER" : "REAL";
		return type;
	}

	public boolean isFn_form() {
		return type != null && AGGREGATES.contains(type.toUpperCase());
	}

	/**
	 * Same name, ignoring case, and the same aggregate if either is one.
	 */
	public boolean equivalent(FieldInstance fi) {
		if (fi == null || fi.getName() == null || name == null || !name.equalsIgnoreCase(fi.getName()))
			return false;
		if (isFn_form() || fi.isFn_form())
			return isFn_form() && fi.isFn_form() && type.equalsIgnoreCase(fi.getType());
		return true;
	}

	public void setAssignment(String assignment) {
		this.assignment = assignment;
	}

	public String getAssignment() {
		return assignment;
	}

	/**
	 * A number, or a name that is no field of the contract's outputs.
	 */
	public boolean isConstant(Contract c) {
		if (c == null || StringUtils.isNumeric(name))
			return true;
		for (Element oe : c.getOutputElements())
			if (oe.getChildElement(name) != null)
				return false;
		return true;
	}

	public String getOrigin() {
		return origin;
	}

	public boolean getQuoted() {
		return quoted;
	}

	/**
	 * "SUM(x)" for an aggregate, "STRING x" for a typed field, "x" or "INPUTS.x" otherwise, with
	 * "=value" after it when it has an assignment.
	 */
	public String toString() {
		String s = name;
		if (isFn_form())
			s = type + "(" + name + ")";
		else if (type != null)
			s = type + " " + name;
		else if (origin != null)
			s = origin + "." + name;
		if (assignment != null)
			s += "=" + assignment;
		return s;
	}
}
