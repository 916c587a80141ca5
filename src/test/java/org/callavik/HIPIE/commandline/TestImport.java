/*
 * Checks the -import option, which generates a composition's ECL and saves it both in the local
 * repository and on the server. A single EspStandIn server per class, with its data in a
 * class-level temporary folder, serves a server port and an attributes port. Each test copies
 * config/test/import into its own temporary folder and writes a config with three connections.
 * Local has both ports served, down has a server port with no server started on it, and noattr has
 * an attributes port with none started. Only Trace's error stream is captured.
 */
package org.callavik.HIPIE.commandline;

import static org.callavik.HIPIE.utils.TestHPCCConnection.freePort;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.callavik.HIPIE.stubs.EspStandIn;
import org.callavik.HIPIE.utils.Trace;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// -c comp.cmp -import LABEL -config C against the stand-in ESP. The import rewrites the config
// file, so the config and the repositories are made in a temporary folder.
public class TestImport {
	/**
	 * A class rule, so the folder lasts as long as the shared server that stores attributes in it.
	 */
	@ClassRule
	public static TemporaryFolder espData = new TemporaryFolder();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Static because one server and its ports serve every test in the class.
	 */
	private static EspStandIn esp;
	private static int espPort, attributesPort;
	private ByteArrayOutputStream err;
	private String cfg, cmp;

	@BeforeClass
	public static void startEsp() throws Exception {
		espPort = freePort();
		attributesPort = freePort();
		esp = EspStandIn.start(espPort, attributesPort, espData.getRoot());
	}

	@AfterClass
	public static void stopEsp() {
		esp.stop();
	}

	/**
	 * Builds one labelled entry of the HPCC_CONNECTIONS JSON object.
	 */
	private static String connection(String label, int serverPort, int attrPort) {
		return "\"" + label + "\":{\"serverHost\":\"127.0.0.1\",\"serverPort\":" + serverPort + ",\"attributesPort\":" + attrPort
				+ ",\"label\":\"" + label + "\"}";
	}

	@Before
	public void setUp() throws Exception {
		File root = tmp.getRoot();
		FileUtils.copyDirectory(new File("config/test/import"), root);
		String repos = new File(root, "repos").getPath();
		cfg = new File(root, "import.cfg").getPath();
		Files.writeString(new File(cfg).toPath(), "BASEDIR=" + repos + "\n"
				+ "REPOSITORIES={\"default\":{\"localdir\":\"" + repos + "/default\",\"type\":\"file\"},"
				+ "\"plugins\":{\"localdir\":\"" + new File(root, "plugins") + "\",\"type\":\"file\"}}\n"
				+ "HPCC_CONNECTIONS={" + connection("local", espPort, attributesPort) + "," + connection("down", freePort(), attributesPort)
				+ "," + connection("noattr", espPort, freePort()) + "}\n");
		cmp = new File(root, "Report.cmp").getPath();
		err = new ByteArrayOutputStream();
		Trace.errorout = new PrintStream(err, true);
	}

	@After
	public void restore() {
		Trace.errorout = System.err;
	}

	@Test
	public void importSavesModuleLocallyAndOnTheServer() throws Exception {
		// -user bob names the module bob_Report.
		CommandLineService.run(new String[] { "-c", cmp, "-import", "local", "-config", cfg, "-user", "bob" });
		assertEquals("", err.toString());
		File local = new File(tmp.getRoot(), "repos/default/bob_Report/bob_Report.mod");
		assertTrue(local.getPath(), local.isFile());
		String ecl = Files.readString(local.toPath());
		assertTrue(ecl, ecl.startsWith("EXPORT bob_Report_Comp := MODULE"));
		assertTrue(ecl, ecl.contains("DATASET('~demo::sales'"));
		// The server's attributes folder must hold exactly the text saved locally.
		assertEquals(ecl, Files.readString(new File(espData.getRoot(), "attributes/bob_Report/bob_Report.mod").toPath()));
	}

	@Test
	public void importErrors() throws Exception {
		CommandLineService.run(new String[] { "-c", cmp, "-import", "nosuch", "-config", cfg });
		// The config path follows "config file" directly, with no space between them.
		assertEquals("Error generating ECL: Cannot import generated ECL to nosuch. No HPCC Cluster with this label exists in config file"
				+ new File(cfg).getAbsolutePath(), err.toString().trim());
		err.reset();
		CommandLineService.run(new String[] { "-c", cmp, "-import", "down", "-config", cfg });
		assertTrue(err.toString(), err.toString().startsWith("Error generating ECL: Connection to down failed:Could not connect to http://127.0.0.1:"));
		err.reset();
		CommandLineService.run(new String[] { "-c", cmp, "-import", "noattr", "-config", cfg });
		assertTrue(err.toString(), err.toString().startsWith("Error generating ECL: Cannot import ECL. Connection noattr is not a legacy HPCC Repository; wsAttributes service not found on port "));
		// None of the three failed imports leaves a module folder, either locally or on the
		// server.
		assertFalse(new File(tmp.getRoot(), "repos/default/HIPIE_Report").exists());
		assertFalse(new File(espData.getRoot(), "attributes/HIPIE_Report").exists());
	}
}
