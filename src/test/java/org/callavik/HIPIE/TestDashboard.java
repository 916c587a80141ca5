/*
 * Runs the command-line service to generate ECL from a stored composition and from contract files
 * written to a temporary folder. Each contract file has VISUALIZE sections. The tests check the
 * dashboard JSON embedded in the output, plus the INDEX, fetch and Roxie-service code generated
 * for each view. The ddl helper extracts one dashboard definition from the ECL text. The last test
 * asks the composition for its dashboard definitions directly and shows that an ENABLE condition
 * on a VISUALIZE section removes that dashboard.
 */
package org.callavik.HIPIE;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.callavik.HIPIE.commandline.CommandLineService;
import org.callavik.HIPIE.commandline.TestCommandLine;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Dashboards from VISUALIZE sections in the generated ECL.
 */
public class TestDashboard {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Skips the name and the five characters " := '". For B_DDL, whose name is 5 long, the JSON
	 * starts 10 characters past the match. The text runs to the first "';" plus newline. The
	 * RoxieServiceURL concatenation is removed so the JSON parses, and the first array element is
	 * returned.
	 */
	static JSONObject ddl(String ecl, String name) throws Exception {
		int start = ecl.indexOf(name + " := '") + name.length() + 5;
		String text = ecl.substring(start, ecl.indexOf("';\n", start)).replace("' + HIPIEConfig.RoxieServiceURL + '", "");
		return (JSONObject) ((JSONArray) JSONValue.parseWithException(text)).get(0);
	}

	@Test
	public void urlDashboardInCompositionECL() throws Exception {
		File o = tmp.newFile("two.ecl");
		// The -user value u becomes the u_Two prefix seen in the names asserted below.
		CommandLineService.run(new String[] { "-c", "config/test/repos/default/shared/Two.cmp", "-o", o.getPath(), "-config", TestCommandLine.CFG, "-user", "u" });
		String ecl = Files.readString(o.toPath());
		JSONObject dash = ddl(ecl, "B_DDL");
		assertEquals("B_SalesDash", dash.get("id"));
		JSONObject source = (JSONObject) ((JSONArray) dash.get("datasources")).get(0);
		// With the URL prefix removed, only the service path remains.
		assertEquals("u_Two.B_Service/json", source.get("URL"));
		assertEquals("[\"region\"]", source.get("filter").toString());
		// The filtered pie keys its index on region; the unfiltered table shares no key.
		assertTrue(ecl.contains("EXPORT View_ByRegion := INDEX(in,{region},{in},'~keys::u_Two::B_dsOutput::View_ByRegion');"));
		// The unfiltered table has no key field, so it is keyed on a constant FetchMe.
		assertTrue(ecl.contains("EXPORT View_Detail := INDEX(in,{UNSIGNED1 FetchMe := 1},{in},"));
		assertTrue(ecl.contains("the_data := Build_B_dsOutput.View_ByRegion(KEYED( param_region=region));"));
		assertTrue(ecl.contains("EXPORT Fetch_B_dsOutput(BOOLEAN Refresh,STRING Param_region, BOOLEAN region_Changed) := MODULE"));
		assertTrue(ecl.contains("// Dashboard links\n\t{'var c=c||__cell;"));
		assertTrue(ecl.contains("// Roxie service u_Two.B_Service\n\tBOOLEAN Refresh := (BOOLEAN)'' : STORED('Refresh');"));
		assertTrue(ecl.contains("\tSTRING region := (STRING)'' : STORED('region');"));
		// A single PARALLEL both builds the view indexes and outputs the dashboard definition.
		assertTrue(ecl.contains("PARALLEL(\n\tu_Two.u_Two_Comp.Build_B_dsOutput.BuildAll,\n\tOUTPUT(u_Two.u_Two_Comp.B_DDL,NAMED('B_DDL'))\n);"));
	}

	@Test
	public void wuidDashboardInContractECL() throws Exception {
		File dud = tmp.newFile("wu.dud");
		Files.writeString(dud.toPath(), "NAME Wu;\nOUTPUTS\n DATASET res : WUID\n  STRING name;\n  INTEGER cnt;\n END\nEND\n"
				+ "VISUALIZE D\n BAR Counts(res{name,SUM(cnt)}) : LABEL(name), VALUE(cnt);\nEND\n"
				+ "GENERATES INLINE\n EXPORT %res% := DATASET([{'a', 1}], {STRING name, INTEGER cnt});\nENDGENERATES\n");
		File o = new File(tmp.getRoot(), "wu.ecl");
		CommandLineService.run(new String[] { "-ce", dud.getPath(), "-o", o.getPath(), "-config", TestCommandLine.CFG });
		String ecl = Files.readString(o.toPath());
		JSONObject source = (JSONObject) ((JSONArray) ddl(ecl, "Wu_DDL").get("datasources")).get(0);
		// A WUID output marks its data source as WUID rather than giving a service URL.
		assertEquals(true, source.get("WUID"));
		// Either the FEW or the MERGE form of the grouped TABLE is accepted.
		assertTrue(ecl.contains("In := TABLE(Base,{name,REAL cnt := SUM(GROUP,cnt)},name,FEW);") || ecl.contains("name,MERGE);"));
		// For a WUID output, the view is a named OUTPUT rather than an INDEX, and no fetch module
		// is generated.
		assertTrue(ecl.contains("EXPORT View_Counts := OUTPUT( in, NAMED('Wu_res_View_Counts'),ALL);"));
		assertTrue(ecl.contains("// Services\n\n"));
		assertFalse(ecl.contains("Fetch_"));
	}

	@Test
	public void aggregateOnlyView() throws Exception {
		File dud = tmp.newFile("agg.dud");
		Files.writeString(dud.toPath(), "NAME Agg;\nOUTPUTS\n DATASET res : WUID\n  INTEGER cnt;\n END\nEND\nVISUALIZE D\n BAR Sums(res{SUM(cnt)}) : VALUE(cnt);\nEND\n"
				+ "GENERATES INLINE\n EXPORT %res% := DATASET([{1}], {INTEGER cnt});\nENDGENERATES\n");
		File o = new File(tmp.getRoot(), "agg.ecl");
		CommandLineService.run(new String[] { "-ce", dud.getPath(), "-o", o.getPath(), "-config", TestCommandLine.CFG });
		// Without a grouping field, the TABLE has no grouping expression.
		assertTrue(Files.readString(o.toPath()).contains("In := TABLE(Base,{REAL cnt := SUM(GROUP,cnt)},FEW);"));
	}

	@Test
	public void disabledDashboardHasNoService() throws Exception {
		File dud = tmp.newFile("heat.dud");
		// ShowMap defaults to false, so MapDash is disabled unless ShowMap is set.
		Files.writeString(dud.toPath(), "NAME Heat;\nINPUTS\n BOOL ShowMap : DEFAULT(false);\n DATASET dsIn : MAPBYNAME\n  FIELD k;\n  FIELD v;\n END\nEND\n"
				+ "OUTPUTS\n DATASET dsMain(dsIn)\n  STRING k;\n  REAL v;\n END\n DATASET dsOut(dsIn)\n  STRING k;\n  REAL v;\n END\nEND\n"
				+ "VISUALIZE MainDash\n PIE ByK(dsMain{k,SUM(v)}) : LABEL(k), VALUE(v);\nEND\n"
				+ "VISUALIZE MapDash : ENABLE(ShowMap=true)\n BAR Totals(dsOut{k,SUM(v)}) : LABEL(k), VALUE(v);\nEND\n"
				+ "GENERATES INLINE\n EXPORT %dsMain% := %dsIn%;\n EXPORT %dsOut% := %dsIn%;\nENDGENERATES\n");
		File o = new File(tmp.getRoot(), "heat.ecl");
		CommandLineService.run(new String[] { "-ce", dud.getPath(), "-o", o.getPath(), "-config", TestCommandLine.CFG });
		String ecl = Files.readString(o.toPath());
		assertTrue(ecl.contains("Fetched_Heat_dsMain := "));
		// dsOut is drawn only by the disabled MapDash, so no fetch is generated for it.
		assertFalse(ecl.contains("Fetch_Heat_dsOut"));
	}

	@Test
	public void visualizationDDLs() throws Exception {
		HIPIEService hs = HIPIEFactory.getInstance().getService(TestCommandLine.CFG);
		Composition cmp = hs.getComposition("u", "Two");
		// The map goes from instance name to a map of definition name to JSON text.
		HashMap<String, HashMap<String, String>> ddls = cmp.getVisualizationDDLs("u", false);
		assertEquals("[B]", ddls.keySet().toString());
		assertTrue(ddls.get("B").get("B_DDL").contains("\"id\":\"B_MapDash\""));
		assertEquals(0, cmp.getVisualizationDDLs("u", true).size());
		// Turning ShowMap off for B drops MapDash from B's definition.
		cmp.getContractInstance("B").setProperty("ShowMap", "false");
		assertFalse(cmp.getVisualizationDDLs("u", false).get("B").get("B_DDL").contains("\"id\":\"B_MapDash\""));
	}
}
