/*
 * Checks the SALT steps of ECL generation and Composition's scored-search analysis. setUp gives
 * each test its own config. That config points the default and plugins repositories at the salt
 * test data, sets SALT_DIR to stubs and puts TEMP_DIR inside the JUnit temporary folder. Trace's
 * info and error streams go into per-test buffers and are put back after each test. Generation
 * tests call CommandLineService.run as a user would, then read the written ECL or the captured
 * error text. One test points SALT_DIR at a failing script; another loads PropertyManager in a
 * class loader of its own to check how the default TEMP_DIR is found.
 */
package org.callavik.HIPIE;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.callavik.HIPIE.commandline.CommandLineService;
import org.callavik.HIPIE.dude.VisualElement;
import org.callavik.HIPIE.utils.PropertyManager;
import org.callavik.HIPIE.utils.Trace;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SALT contracts: a GENERATES SALT section run through the salt stand-in (stubs/salt), and the
 * scored-search outputs that decide whether an EXPLORE visual is enabled. Data: config/test/salt/.
 */
public class TestSalt {
	/**
	 * A relative path, resolved against the working directory, so the tests expect to run from the
	 * project root.
	 */
	static final String DATA = "config/test/salt/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Fresh buffers each test, so an assertion sees only that test's Trace output.
	 */
	private ByteArrayOutputStream out, err;
	private String cfg;

	@Before
	public void setUp() throws Exception {
		out = new ByteArrayOutputStream();
		err = new ByteArrayOutputStream();
		// Autoflush is on, so text reaches the buffer as soon as Trace prints it.
		Trace.infoout = new PrintStream(out, true);
		Trace.errorout = new PrintStream(err, true);
		// A config of its own for each test, so each gets a fresh service and temp folder.
		File f = tmp.newFile("salt.cfg");
		// The TEMP_DIR value has its backslashes turned into forward slashes, so the line holds
		// none whatever the platform's separator is.
		Files.writeString(f.toPath(), "REPOSITORIES={\"default\":{\"localdir\":\"" + DATA + "default\",\"type\":\"file\"},"
				+ "\"plugins\":{\"localdir\":\"" + DATA + "plugins\",\"type\":\"file\"}}\n"
				+ "SALT_DIR=stubs\nTEMP_DIR=" + new File(tmp.getRoot(), "temp").getAbsolutePath().replace('\\', '/') + "\n");
		cfg = f.getPath();
	}

	@After
	public void restore() {
		// Puts Trace back on the process streams, so later tests don't write into this test's
		// discarded buffers.
		Trace.infoout = System.out;
		Trace.errorout = System.err;
	}

	@Test
	public void saltModuleInOutput() throws Exception {
		File ecl = new File(tmp.getRoot(), "out.ecl");
		CommandLineService.run(new String[] { "-c", DATA + "default/Find.cmp", "-o", ecl.getPath(), "-config", cfg });
		// An empty error buffer is the sign that generation succeeded.
		assertEquals("", err.toString());
		String text = Files.readString(ecl.toPath());
		// If no "// SALT" marker exists, indexOf gives -1 and substring throws, so the test errors
		// instead of failing an assertion.
		String salt = text.substring(text.indexOf("// SALT"));
		assertTrue(text, salt.contains("EXPORT S1_SALT := MODULE\n  EXPORT MODULE_1 := 'People';\n"
				+ "  EXPORT FILENAME_2 := 'F_dsOutput';\nEND;"));
	}

	@Test
	public void rejectedSpecWritesNothing() throws Exception {
		File ecl = new File(tmp.getRoot(), "out.ecl");
		CommandLineService.run(new String[] { "-c", DATA + "default/Rejected.cmp", "-o", ecl.getPath(), "-config", cfg });
		String e = err.toString();
		// Generation stops on B1, and the error text carries the SALT message that quotes the
		// offending spec line.
		assertTrue(e, e.startsWith("Error generating ECL: SALT failed for B1:"));
		assertTrue(e, e.contains("error: not of the form KEY:value: FILENAME F_dsOutput"));
		// A rejected SALT spec leaves no output file at all, not a partial one.
		assertFalse(ecl.exists());
	}

	@Test
	public void saltStoppingBeforeItsLogKeepsItsErrors() throws Exception {
		File salt = new File(tmp.newFolder("early"), "salt");
		// A bash script that writes to stderr and exits with status 2, so SALT fails without
		// producing its usual output; the test needs /bin/bash.
		Files.writeString(salt.toPath(), "#!/bin/bash\necho 'stopped early' >&2\nexit 2\n");
		salt.setExecutable(true);
		// Rewrites the config so SALT_DIR names the script's folder in place of stubs.
		Files.writeString(new File(cfg).toPath(), Files.readString(new File(cfg).toPath()).replace("stubs", salt.getParent()));
		CommandLineService.run(new String[] { "-c", DATA + "default/Find.cmp", "-o", tmp.getRoot() + "/out.ecl", "-config", cfg });
		String e = err.toString();
		// The script's own stderr text must survive into the reported error.
		assertTrue(e, e.startsWith("Error generating ECL: SALT failed for S1:") && e.contains("stopped early"));
	}

	@Test
	public void defaultTempDirBesideClassesInAFolderWithSpaces() throws Exception {
		File classes = new File(tmp.getRoot(), "with space/classes");
		// Copies the compiled classes under a folder whose name contains a space.
		FileUtils.copyDirectory(new File("target/classes"), classes);
		URL log4j = Logger.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent keeps the test class path out, so PropertyManager is freshly loaded from
		// the copied folder; log4j's location is added so its classes can be found.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL(), log4j }, null)) {
			// Reflection is needed because the loaded PropertyManager is a different class from
			// the test's own, and a cast would fail.
			Object dir = loader.loadClass(PropertyManager.class.getName()).getMethod("GetProperty", String.class)
					.invoke(null, PropertyManager.TEMP_DIR);
			// The default TEMP_DIR is the temp sibling of the classes folder, and the space must
			// come through decoded, not as a URL escape.
			assertEquals(new File(tmp.getRoot(), "with space/temp").getAbsolutePath(), dir);
		}
	}

	@Test
	public void scoredSearchEnablesExplore() throws Exception {
		HIPIEService hs = HIPIEFactory.getInstance().getService(cfg);
		Composition cmp = new Composition("Explore", new File(DATA + "default/Explore.cmp"), hs.getContractBrowser(),
				hs.getHpccManager());
		// The sum is zero only if there are neither parse errors nor validation errors.
		assertEquals(0, cmp.getParseErrors().size() + cmp.validate().size());
		// S1 searches A2's appended output; A2 appends to A1's, which appends to F's plain output.
		assertEquals(Set.of("^A2|dsOut"), cmp.getScoredSearchOutputs());
		// A1 counts too because it feeds A2's appended output, so the set holds every output along
		// the append chain.
		assertEquals(Set.of("^A2|dsOut", "^A1|dsOut"), cmp.getScoredSearchAppendedOutputs());
		ContractInstance a1 = cmp.getContractInstance("A1");
		VisualElement found = (VisualElement) a1.getContract().getElement("Found");
		VisualElement other = (VisualElement) a1.getContract().getElement("Other");
		// Found is enabled on both appending instances in the searched chain; Other stays disabled
		// even on A1.
		assertTrue(found.isEnabled(a1));
		assertTrue(found.isEnabled(cmp.getContractInstance("A2")));
		assertFalse(other.isEnabled(a1));
		// A3 appends too, but nothing searches it.
		assertFalse(found.isEnabled(cmp.getContractInstance("A3")));
	}
}
