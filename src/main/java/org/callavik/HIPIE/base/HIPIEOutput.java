/*
 * Gathers generated ECL into one list per output type, along with imports, noted attributes, a
 * module name and a user name. A caller picks a section with setOutputType, and each later write
 * adds one indented line to that section. Switching the type sends later writes elsewhere and
 * leaves earlier ones where they are.
 */
package org.callavik.HIPIE.base;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;

/**
 * Collects generated ECL by section: each write goes to the section of the current output type.
 */
public class HIPIEOutput {

	public enum OutputType {
		MODULE, DASHBOARDLINKS, SERVICE, ACTIONIMPORT, ACTION, SALT
	}

	protected OutputType outputType = OutputType.MODULE;
	protected EnumMap<OutputType, ArrayList<String>> sections = new EnumMap<OutputType, ArrayList<String>>(OutputType.class);
	/**
	 * Keeps imports in the order first noted and drops duplicates.
	 */
	protected LinkedHashSet<String> imports = new LinkedHashSet<String>();
	protected ArrayList<String> attributes = new ArrayList<String>();
	protected String eclModuleName = null;
	protected String username = null;

	public HIPIEOutput() {
		// Every section is created here, so write never meets a missing list.
		for (OutputType t : OutputType.values())
			sections.put(t, new ArrayList<String>());
	}

	public void setOutputType(OutputType t) {
		outputType = t;
	}

	public void setECLModuleName(String name) {
		eclModuleName = name;
	}

	public void noteAttribute(String attribute) {
		attributes.add(attribute);
	}

	public void noteAttribute(String module, String attribute) {
		attributes.add(module + "." + attribute);
	}

	public void noteImport(String module) {
		imports.add(module);
	}

	/**
	 * One write is one item of its section, indented by tabs.
	 */
	public void write(String text, int indent) {
		// A negative indent counts as zero, so write("x", 2) adds "\t\tx". Text containing
		// newlines stays a single item.
		sections.get(outputType).add("\t".repeat(Math.max(indent, 0)) + text);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
