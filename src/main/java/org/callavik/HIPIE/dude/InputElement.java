package org.callavik.HIPIE.dude;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.Parsable;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;

/**
 * An input property of a contract. Its type decides which values it takes: INT (inside RANGE when
 * given), BOOL, ENUM (one of its parameters), STRING, DATASET (a reference to another instance's
 * output or a file name, with FIELD children that name its fields), RECORD and GROUP.
 */
public class InputElement extends Element {

	public InputElement() {
		super();
	}

	public InputElement(ParseContext parseContext) {
		super(parseContext);
	}

	public static String GetOrigin() {
		return "INPUTS";
	}

	/**
	 * The element's own checks: every ENABLE field exists, and so for its children.
	 */
	public ErrorBlock validate() {
		ErrorBlock e = new ErrorBlock();
		ElementOption o = O.get(ENABLE);
		for (int j = 0; o != null && j < o.getParamCount(); j++) {
			FieldInstance fi = o.getParams().get(j);
			try {
				if (getContract().getElement(fi.getName(), fi.getOrigin()) == null)
					e.add(o.createError(HError.ErrorType.VALIDATE, HError.ErrorCode.INVALID_ENABLE, "Enable field " + fi.getName()
							+ " used for Input " + getName() + "'s option " + o.toString() + " does not exist"));
			} catch (Exception err) {
				e.add(o.createError(HError.ErrorType.VALIDATE, HError.ErrorCode.INVALID_ENABLE, "Multiple properties exist with the name "
						+ fi.getName() + " ( used for Input " + getName() + "'s option " + o.toString() + ")."));
			}
		}
		for (Element k : kids)
			e.addAll(k.validate());
		return e;
	}

	/**
	 * The value's form for the element's type; an empty value is checked by the instance check.
	 */
	@Override
	public ErrorBlock validate(String value, ContractInstance ci) {
		Parsable errElement = ci == null ? this : ci;
		ErrorBlock e = new ErrorBlock();
		if (value == null || value.isEmpty() || value.startsWith("^") || Type == null)
			return e;
		if (Type.equals(TYPE_INT)) {
			int v;
			try {
				v = Integer.parseInt(value.trim());
			} catch (NumberFormatException nfe) {
				e.add(errElement.createError(HError.ErrorType.VALIDATE, HError.ErrorCode.INVALID_NUMBER, "Invalid integer value " + value + " for Input property " + getName()));
				return e;
			}
			ElementOption o = getOption(RANGE);
			if (o != null && (v < Integer.parseInt(o.getParam(0)) || v > Integer.parseInt(o.getParam(1))))
				e.add(errElement.createError(HError.ErrorType.VALIDATE, HError.ErrorCode.INVALID_RANGE, "Invalid value for Input property "
						+ getName() + " Value " + value + " is not between " + o.getParam(0) + " and " + o.getParam(1)));
		} else if (Type.equals(TYPE_BOOL)) {
			if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
				e.add(errElement.createError(HError.ErrorType.VALIDATE, HError.ErrorCode.INVALID_PROPERTY_VALUE, "Invalid boolean value " + value + " for Input property " + getName()));
		} else if (Type.equals(TYPE_ENUM)) {
			if (!params.containsKey(value))
				e.add(errElement.createError(HError.ErrorType.VALIDATE, HError.ErrorCode.INVALID_PROPERTY_VALUE, "Invalid value " + value + " for Input property "
						+ getName() + "; must be one of " + StringUtils.join(params.keySet(), ",")));
		}
		return e;
	}

	@Override
	public ErrorBlock validate(String[] values, ContractInstance ci) {
		ErrorBlock e = new ErrorBlock();
		if (values != null)
			for (String v : values)
				e.addAll(validate(v, ci));
		return e;
	}

	@Override
	public ErrorBlock validate(RecordInstance value) {
		ErrorBlock e = new ErrorBlock();
		if (!TYPE_RECORD.equals(Type))
			e.add(createError(HError.ErrorType.VALIDATE, HError.ErrorCode.INVALID_PROPERTY_VALUE, "Input property " + getName() + " does not take a record"));
		return e;
	}

	/**
	 * The instance's check: an enabled input that is not OPTIONAL needs a value, its own or its
	 * NULL or DEFAULT value.
	 */
	@Override
	public ErrorBlock validate(ContractInstance ci, String value, ErrorBlock e) {
		if (!ci.isPropertyEnabled(getName()))
			return e;
		if (value == null || value.isEmpty())
			value = ci.getProperty(getName());
		if ((value == null || value.isEmpty()) && getOption(OPTIONAL) == null && !hasOption(DEFAULT)) {
			e.add(ci.createError(HError.ErrorType.VALIDATE, HError.ErrorCode.REQUIRED_PROPERTY, "Input property " + getName()
					+ " of Contract Instance " + ci.getName() + " is required"));
			return e;
		}
		e.addAll(validate(value, ci));
		return e;
	}

	/**
	 * A RECORD input's record, or the record of the output a DATASET input is linked to.
	 */
	@Override
	public RecordInstance getRecordInstance(ContractInstance ci, String property) throws Exception {
		if (TYPE_RECORD.equals(Type))
			return new RecordInstance(ci.getArray(getName()));
		String v = ci.getProperty(getName());
		if (TYPE_DATASET.equals(Type) && v != null && v.startsWith("^"))
			return ci.getRecordInstance(v);
		return null;
	}

	/**
	 * One form field: a select for ENUM and BOOL, a group of fields for children, a text box
	 * otherwise.
	 */
	public String generateHTML(Contract c, ContractInstance ci, Boolean includeValidation) {
		String label = StringEscapeUtils.escapeHtml4(getOptionValue(LABEL, getName(), " "));
		String value = ci == null ? null : ci.getProperty(getName());
		value = StringEscapeUtils.escapeHtml4(value == null ? "" : value);
		String req = includeValidation && getOption(OPTIONAL) == null ? " required" : "";
		StringBuilder sb = new StringBuilder("<div class='propertyformfield'><label for='" + getName() + "'>" + label + "</label>");
		if (TYPE_ENUM.equals(Type) || TYPE_BOOL.equals(Type)) {
			sb.append("<select name='").append(getName()).append("' id='").append(getName()).append("'").append(req).append(">");
			Iterable<String> choices = TYPE_BOOL.equals(Type) ? java.util.List.of("true", "false") : params.keySet();
			for (String s : choices)
				sb.append("<option").append(s.equals(value) ? " selected" : "").append(">").append(StringEscapeUtils.escapeHtml4(s)).append("</option>");
			sb.append("</select>");
		} else {
			sb.append("<input type='text' name='").append(getName()).append("' id='").append(getName()).append("' value='").append(value).append("'").append(req).append("/>");
		}
		for (Element k : kids)
			sb.append(((InputElement) k).generateHTML(c, ci, includeValidation));
		return sb.append("</div>").toString();
	}
}
