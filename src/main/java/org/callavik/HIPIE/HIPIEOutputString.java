package org.callavik.HIPIE;

import java.util.ArrayList;
import java.util.Collection;

import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.repo.IRepository;

/**
 * Generated ECL kept as text, put together section by section.
 */
public class HIPIEOutputString extends HIPIEOutput {

	private String section(OutputType t) {
		StringBuilder sb = new StringBuilder();
		for (String s : sections.get(t))
			sb.append(s).append("\n");
		return sb.toString();
	}

	private String importECL() {
		StringBuilder sb = new StringBuilder();
		for (String i : imports)
			sb.append("IMPORT ").append(i).append(";\n");
		return sb.append(section(OutputType.ACTIONIMPORT)).toString();
	}

	/**
	 * The actions, each one statement: "PARALLEL(a,b);" when there are any.
	 */
	private String actionECL() {
		ArrayList<String> acts = new ArrayList<String>();
		for (String s : sections.get(OutputType.ACTION)) {
			s = s.trim();
			while (s.endsWith(";"))
				s = s.substring(0, s.length() - 1).trim();
			if (!s.isEmpty())
				acts.add("\t" + s);
		}
		return acts.isEmpty() ? "" : "PARALLEL(\n" + String.join(",\n", acts) + "\n);\n";
	}

	/**
	 * The module and, after it, the dashboard links, services, imports, actions and SALT
	 * sections, whichever repository the module is saved to.
	 */
	public String getAllECL(IRepository repo) {
		return section(OutputType.MODULE)
				+ "\n// Dashboard links\n" + section(OutputType.DASHBOARDLINKS)
				+ "\n// Services\n" + section(OutputType.SERVICE)
				+ "\n// Imports\n" + importECL()
				+ "\n// Actions\n" + actionECL()
				+ "\n// SALT\n" + section(OutputType.SALT);
	}

	/**
	 * What a workunit runs: the imports and actions, with the services and dashboard links when
	 * asked for.
	 */
	public String getActionECL(boolean includeServices, boolean includeDashboardLinks) {
		return importECL() + (includeServices ? section(OutputType.SERVICE) : "")
				+ (includeDashboardLinks ? section(OutputType.DASHBOARDLINKS) : "") + actionECL();
	}

	public Collection<String> getServices() {
		return sections.get(OutputType.SERVICE);
	}

	public void close() {
		for (ArrayList<String> s : sections.values())
			s.clear();
		imports.clear();
		attributes.clear();
	}
}
