/*
 * A named option that holds an ordered list of field parameters, plus suboptions and a three-state
 * inherited flag. Each parameter is either built from raw text, where "k=v" becomes a field with
 * an assignment, or passed in as a field instance. Element stores these by name and merges their
 * parameter lists for inherited options. It reads them through the accessors here for validation
 * and JSON output.
 */
package org.callavik.HIPIE.dude;

import java.util.ArrayList;

import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.base.Parsable;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.utils.Utility;

public class ElementOption extends Parsable{
	
	private Boolean inherited = null;
	private ArrayList<FieldInstance> params = new ArrayList<FieldInstance>();
	private OptionList suboptions = new OptionList();

	public ElementOption (String name, FieldInstance fi){
		this.setName(name);
		this.addParam(fi);
	}
	/**
	 * The String-array constructors strip quotes from the name, while the FieldInstance and
	 * name-only constructors keep it as given.
	 */
	public ElementOption (String name, String[] params){
		this.setName(Utility.StripQuotes(name));
		for(String s: params) {
			addParam(s);
		}
	}	
	
	public ElementOption (String name, FieldInstance fi,ParseContext ctx){
		this.setName(name);
		this.addParam(fi);
		setParseContext(ctx);
	}
	public ElementOption (String name, String[] params,ParseContext ctx){
		this.setName(Utility.StripQuotes(name));
		setParseContext(ctx);
		for(String s: params) {
			addParam(s);
		}
	}	
	
	public OptionList getSuboptions() {
		return suboptions;
	}
	public void setSuboptions(OptionList suboptions) {
		this.suboptions = suboptions;
	}

	public void addParam(String s) {
		s = Utility.StripQuotes(s);
		FieldInstance fi = null;
		// "k=v" becomes a field named k and assigned v. "k=" fails the length check and is kept
		// whole as the field name "k=", unlike Element.addParam, which stores key "k".
		if(s.contains("=")) {
			String[] keyval = s.split("=", 2);
			if(keyval.length > 1 && keyval[1].length() > 0) {
				fi = new FieldInstance(null, Utility.StripQuotes(keyval[0]));
				fi.setAssignment( Utility.StripQuotes(keyval[1]));
			} else {
				fi = new FieldInstance(null,s);
			}
		} else {
			fi = new FieldInstance(null,s);
		}
		addParam(fi);
	}

	public void addParam(FieldInstance fi) {
		params.add(fi);
	}

	/**
	 * Prints name(p1,p2), or the bare name when there are no params. Params are quoted except
	 * under ENABLE and WEIGHT, and names starting with "_" use the two-argument AddQuotes form.
	 */
	public String toString() {
		String so_far = name;
		if( params != null && params.size() > 0) {
			so_far = so_far + "(";
			for(int i=0;i<params.size();i++) {
				String txt = params.get(i).toString();
				if(name.startsWith("_")) {
					txt = Utility.AddQuotes(txt,true);
				} else {
					if(!name.equals("ENABLE") && !name.equals("WEIGHT")) {
						txt = Utility.AddQuotes(txt);
					}
				}
				if(i>0) {
					so_far = so_far + ",";
				}
				so_far = so_far + txt;
			}
			so_far = so_far + ")";
			return so_far;
		}
		return so_far;
		
	}
	
	public ElementOption (String name){
		this.name = name;
	}
	
	public ElementOption (String name,ParseContext ctx){
		this.name = name;
		setParseContext(ctx);
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Null until set, so an unset flag can be told apart from false.
	 */
	public Boolean isInherited() {
		return inherited;
	}

	public void setInherited(Boolean inh) {
		inherited = inh;
	}
	
	public Integer getParamCount() {
		if(params == null) {
			return 0;
		}
		return params.size();
	}
	public ArrayList<FieldInstance> getParams() {
		return params;
	}
	
	/**
	 * getParam gives the field's text form, getParamFieldLabel its name, and getParamRValue its
	 * assignment when present, falling back to the name.
	 */
	public String getParam(int i) {
		return params.get(i).toString();
	}
	public String getParamFieldLabel(int i) {
		FieldInstance fi = params.get(i);
		if(fi == null) {
			return null;
		}
		return fi.getName();
	}
	/**
	 * True when every param is constant for c, and also when there are no params.
	 */
	public boolean isConstant(Contract c) {
		for(FieldInstance fi: params) {
			if(!fi.isConstant(c)) {
				return false;
			}
		}
		return true;
	}
	public String getParamRValue(int i) {
		FieldInstance fi = params.get(i);
		if(fi.getAssignment() == null) {
			return fi.getName();
		}
		return fi.getAssignment();
	}
	/**
	 * Matches by FieldInstance.equivalent, so the first equivalent param is enough.
	 */
	public boolean Uses(FieldInstance fii) {
		for(FieldInstance fi: params) {
			if(fi.equivalent(fii)) {
				return true;
			}
		}
		return false;
	}
	
}
