package org.callavik.HIPIE.dude;

import java.util.ArrayList;
import java.util.HashSet;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;

/**
 * The VISUALIZE sections of a contract, one VisualElement each, and the dashboard code made from
 * them.
 */
public class VisualElements extends ArrayList<VisualElement> {
	private static final long serialVersionUID = 1L;

	/**
	 * The JSON of the instance's enabled dashboards, or null when none is.
	 */
	public String getDDL(ContractInstance ci, HIPIEOutput o) throws Exception {
		JSONArray ja = new JSONArray();
		for (VisualElement ve : this) {
			if (!ve.isEnabled(ci))
				continue;
			JSONObject jo = ve.getJSON(ci, o);
			if (jo != null)
				ja.add(jo);
		}
		return ja.size() == 0 ? null : ja.toJSONString();
	}

	/**
	 * The DDL definition, "ci1_DDL := '...';". The DDL stands inside a single-quoted ECL string.
	 */
	public String getText(ContractInstance ci, HIPIEOutput o) throws Exception {
		String ddl = getDDL(ci, o);
		return ci.getDDLName() + " := '" + (ddl == null ? "" : ddl) + "';";
	}

	/**
	 * The Roxie service that fetches the dashboards' data, for the enabled VISUALIZE sections that
	 * need one.
	 */
	public void GenerateService(ContractInstance ci, HIPIEOutput o) throws Exception {
		HashSet<String> inputs = new HashSet<String>();
		HashSet<String> fetches = new HashSet<String>();
		for (VisualElement ve : this) {
			if (!ve.isEnabled(ci) || !ve.needsService(ci))
				continue;
			if (inputs.isEmpty())
				o.write("// Roxie service " + ci.getServiceName(ci.getECLModuleName(o.getUsername()), ci.getName()), 0);
			ve.generateServiceInputs(ci, inputs, o);
			ve.generateServiceFetches(ci, fetches, o);
		}
	}
}
