/*
 * A free-form element whose parse parameters are kept as keys in insertion order. It prints itself
 * as a name-and-value tree, and it checks single string values against an optional RANGE option.
 * The array form of validate runs that check on each value and merges the errors. The record form
 * returns an empty block, and the no-argument form returns null.
 */
package org.callavik.HIPIE.dude;

import java.util.LinkedHashMap;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.Parsable;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.Trace;

public class CustomElement extends Element{

	public CustomElement() {
		super();
	}
	
	public CustomElement(ParseContext parseContext) {
		super(parseContext);
	}

	@Override
	public RecordInstance getRecordInstance(ContractInstance ci,String repository) {

		return null;
	}

	/**
	 * Concatenates the parameter keys with no separator and ignores their values, so keys "a" and
	 * "b" give "ab".
	 */
	public String getValue() {
		if(params != null && params.size() > 0) {
			String result = "";
			for(String key: params.keySet()) {
				result += key;
			}
			return result;
		}
		return "";
		
	}
	/**
	 * Joins keys with commas and appends "=value" only when the value is non-empty, so {a:"",
	 * b:"2"} gives "a,b=2".
	 */
	protected String ParamsToString() {
		if(params != null && params.size() > 0) {
			String so_far = "";
			int i = 0;
			for(String key: params.keySet()) {
				if(i > 0) {
					so_far += ",";
				}
				so_far = so_far + key;
				if(params.get(key) != null && !params.get(key).isEmpty()) {
					so_far += "=" +params.get(key);
				}
				i++;
			}
			return so_far;
		}
		return "";
	}

	public String getType() {
		return Type;
	}

	public void setType(String type) {
		Type = type;
	}

	public void Dump() {
		Trace.T10(this.toString());
		
	}

	/**
	 * Unlike the inherited addParam, the whole string becomes the key with an empty value, even
	 * when it contains "=".
	 */
	public void AddParam(String s) {
		if(params==null){
			params =new LinkedHashMap<String,String>();
		}
		params.put(s,"");

	}
	/**
	 * An element with children prints only its name; a leaf prints the name, two spaces, the value
	 * and ";".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		if(getChildElements() != null && getChildElements().size() > 0) {
			sb.append(getName()).append("\n");
		} else {
			sb.append(getName()).append("  ").append(getValue()).append(";\n");
		}
		if(kids!=null && kids.size()>0){
			for(Element ie : kids){
	 			// Only the first line of each child's text gets the tab; later lines of a nested
	 			// child's output keep their own indentation.
	 			sb.append("\t").append(ie.toString());
	 		}	
			sb.append("END\n");
		}
		return sb.toString();
	}

	public ErrorBlock validate() {
		return null;
	}

	@Override
	public ErrorBlock validate(String value,ContractInstance ci){
		// Errors are reported against the contract instance when one is given, otherwise against
		// this element.
		Parsable errElement = this;
		if(ci!=null){
			errElement = ci;
		}
		ErrorBlock e = new ErrorBlock();
		
		ElementOption o = this.getOption("RANGE");
		// RANGE bounds are inclusive, and both bounds must parse as int; a value that is not an
		// int is an invalid number. For example, RANGE(1,10) accepts 1 and 10 and rejects 0 and 11.
		if(o!=null){
			int v;
			try {
				v = Integer.parseInt(value);
			} catch (NumberFormatException nfe) {
				e.add(errElement.createError(HError.ErrorType.VALIDATE, HError.ErrorCode.INVALID_NUMBER, "Invalid integer value " + value + " for Input property " + this.getName()));
				// Returns at once, so no range check runs on a value that is not an integer.
				return e;
			}
			int low = Integer.parseInt(o.getParam(0));
			int high = Integer.parseInt(o.getParam(1));
			if(v <low ||v > high){
				e.add(errElement.createError(HError.ErrorType.VALIDATE, HError.ErrorCode.INVALID_RANGE, "Invalid value for Input property " + 
						this.getName() + " Value "+value+" is not between " + o.getParam(0) + " and " + o.getParam(1)));
			}
		}
		return e;
	}
	
	public ErrorBlock validate(String[] values,ContractInstance ci){
		
		ErrorBlock er = new ErrorBlock();
		for(int i=0;i<values.length;i++){
			er.addAll(this.validate(values[i], ci));
		}
		return er;
	}

	@Override
	public ErrorBlock validate(RecordInstance value_rec) {
		ErrorBlock er = new ErrorBlock();
		return er;
	}
}
