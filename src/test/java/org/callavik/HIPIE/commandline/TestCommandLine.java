/*
 * Drives CommandLineService.run with argument arrays and checks the text Trace writes, caught in
 * per-test buffers and put back afterwards. The tests cover help, -v validation of a contract
 * file, -vcomp validation of a composition, ECL generation with -ce and -c into an -o file, and
 * argument errors. Error lines carry the file path, a (line,column) position and an error code.
 * CFG and SALES are public so other test classes reuse the same config and contract.
 */
package org.callavik.HIPIE.commandline;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.callavik.HIPIE.utils.Trace;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line program's jobs, run as a user runs them.
 */
public class TestCommandLine {
	/**
	 * The shared config, also used by TestService.
	 */
	public static final String CFG = "config/test/repositories.cfg";
	public static final String SALES = "config/test/repos/plugins/demo/Sales.dud";
	static final String TWO = "config/test/repos/default/shared/Two.cmp";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ByteArrayOutputStream out, err;

	@Before
	public void capture() {
		out = new ByteArrayOutputStream();
		err = new ByteArrayOutputStream();
		Trace.infoout = new PrintStream(out, true);
		Trace.errorout = new PrintStream(err, true);
	}

	@After
	public void restore() {
		Trace.infoout = System.out;
		Trace.errorout = System.err;
	}

	/**
	 * Writes text to a named file in the temporary folder and returns its path for use as an
	 * argument.
	 */
	String file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	@Test
	public void helpPrintsUsage() {
		CommandLineService.run(new String[] { "-help" });
		// Usage text printed to the info stream includes the -vcomp option.
		assertTrue(out.toString().contains("-vcomp"));
		assertEquals("", err.toString());
	}

	@Test
	public void validContractIsValid() {
		CommandLineService.run(new String[] { "-v", SALES });
		// Without -verbose, a valid file produces no error output; with it, a confirmation goes to
		// the info stream.
		assertEquals("", err.toString());
		CommandLineService.run(new String[] { "-v", SALES, "-verbose" });
		assertTrue(out.toString().contains("Sales.dud is a valid DUD file."));
	}

	@Test
	public void syntaxErrorInECLForm() throws Exception {
		String f = file("syn.dud", "NAME Broken;\nINPUTS\n  STRING x : ;\nEND\n");
		CommandLineService.run(new String[] { "-v", f });
		assertTrue(err.toString(), err.toString().startsWith(new File(f).getAbsolutePath() + "(3,13):error H1001:"));
	}

	@Test
	public void elementChecks() throws Exception {
		// One file holding five mistakes: an ENABLE on a missing field, an output built on a
		// missing input, a LINE with two X fields, a PIE with two LABEL fields, and a TITLE naming
		// an unknown label b.
		String f = file("bad.dud", "NAME Bad;\nINPUTS\n  STRING Title : ENABLE(Missing=true);\nEND\n"
				+ "OUTPUTS\n  DATASET out(nothere)\n    STRING a;\n  END\nEND\n"
				+ "VISUALIZE D\n  LINE L(out) : X(a,a), Y(a);\n  PIE P(out) : LABEL(a,a), VALUE(a), TITLE(b);\nEND\n");
		CommandLineService.run(new String[] { "-v", f });
		String e = err.toString();
		assertTrue(e, e.contains("(3,17):error H1016:Enable field Missing"));
		assertTrue(e, e.contains("error H1017:Output Dataset out in Contract Bad is based on non-existant input dataset nothere"));
		assertTrue(e, e.contains("(11,16):error H1020:X & Y attributes for L"));
		assertTrue(e, e.contains("(12,15):error H1021:LABEL & VALUE attributes for P"));
		assertTrue(e, e.contains("error H1023:Label b used in option TITLE"));
	}

	@Test
	public void argumentErrors() throws Exception {
		// Only a flag and no file to work on.
		CommandLineService.run(new String[] { "-verbose" });
		assertTrue(err.toString().startsWith("A validation file, contract ecl file or composition file must be specified."));
		err.reset();
		// Contract ECL asked for without -o.
		CommandLineService.run(new String[] { "-ce", SALES });
		assertTrue(err.toString().startsWith("An output file must be specified"));
		err.reset();
		CommandLineService.run(new String[] { "-v", "nosuch.dud" });
		// A missing file is reported as an H1000 argument error that repeats the arguments given.
		assertTrue(err.toString(), err.toString().startsWith("filename(0,0):error H1000:Error parsing args -v nosuch.dud:"));
		assertTrue(err.toString().contains("nosuch.dud does not exist"));
		err.reset();
		// ide is not an accepted -source value.
		CommandLineService.run(new String[] { "-v", SALES, "-source", "ide" });
		assertTrue(err.toString().contains("Invalid source value"));
		err.reset();
		String cmp = "config/test/repos/default/shared/Sample.cmp";
		CommandLineService.run(new String[] { "-c", cmp, "-source", "eclide" });
		// With -source eclide the error is written in the composition-file format: absolute path,
		// (0,0) and error 1000 with no H.
		assertTrue(err.toString(), err.toString().startsWith(new File(cmp).getAbsolutePath() + "(0,0):error 1000:An output file"));
	}

	@Test
	public void contractECL() throws Exception {
		File o = new File(tmp.getRoot(), "out.ecl");
		// -modname M names the module M_Comp, and actions go to actions_out.ecl beside the output.
		CommandLineService.run(new String[] { "-ce", SALES, "-o", o.getPath(), "-modname", "M", "-config", CFG });
		assertEquals("", err.toString());
		String ecl = Files.readString(o.toPath());
		assertTrue(ecl, ecl.startsWith("EXPORT M_Comp := MODULE\n"));
		assertTrue(ecl, ecl.contains("EXPORT Sales_dsOutput := TOPN(, 10, -);"));
		assertTrue(Files.readString(new File(tmp.getRoot(), "actions_out.ecl").toPath()).contains("OUTPUT(M.M_Comp.Sales_DDL"));
	}

	@Test
	public void validateComposition() throws Exception {
		CommandLineService.run(new String[] { "-vcomp", TWO, "-config", CFG, "-verbose" });
		assertEquals("", err.toString());
		assertTrue(out.toString().contains("Two.cmp is a valid Composition file."));
		CommandLineService.run(new String[] { "-vcomp", file("syn.cmp", "NAME X;\nINSTANCE demo.Source(A)\n a=\n"), "-config", CFG });
		assertTrue(err.toString(), err.toString().contains("syn.cmp(4,0):error H1001:"));
		err.reset();
		// Three property mistakes at once: an unknown name, a non-integer Limit and a value not
		// allowed for Mode.
		CommandLineService.run(new String[] { "-vcomp", file("props.cmp", "NAME X;\nINSTANCE demo.Sales(B)\n Nope=1\n Limit=x\n Mode=medium\nEND\n"), "-config", CFG });
		assertTrue(err.toString(), err.toString().contains("error H1011:Property Nope does not exist in Contract Sales"));
		assertTrue(err.toString(), err.toString().contains("error H1014:Invalid integer value x"));
		assertTrue(err.toString(), err.toString().contains("error H1013:Invalid value medium for Input property Mode"));
		err.reset();
		// An instance with no properties reports both its required input and its output dataset.
		CommandLineService.run(new String[] { "-vcomp", file("empty.cmp", "NAME X;\nINSTANCE demo.Sales(B)\nEND\n"), "-config", CFG });
		assertTrue(err.toString(), err.toString().contains("error H1012:Input property dsInput of Contract Instance B is required"));
		assertTrue(err.toString(), err.toString().contains("error H1012:Specified output dataset 'dsOutput' in Contract Instance demo.Sales(B)"));
	}

	@Test
	public void compositionECL() throws Exception {
		File o = new File(tmp.getRoot(), "two.ecl");
		// -user bob prefixes the module name and the import.
		CommandLineService.run(new String[] { "-c", TWO, "-o", o.getPath(), "-config", CFG, "-user", "bob" });
		assertEquals("", err.toString());
		String ecl = Files.readString(o.toPath());
		assertTrue(ecl, ecl.startsWith("EXPORT bob_Two_Comp := MODULE\n\t// Code for Source(A)\n"));
		// B's definition, which uses A's output, must come after A's.
		assertTrue(ecl, ecl.indexOf("EXPORT B_dsOutput := TOPN(A_dsOutput, 5, -amount);") > ecl.indexOf("EXPORT A_dsOutput"));
		// Each trailing section must come after the module's closing END.
		for (String section : new String[] { "// Dashboard links", "// Services", "// Imports\nIMPORT bob_Two;", "// Actions", "// SALT" })
			assertTrue(section, ecl.indexOf(section) > ecl.indexOf("\nEND;\n"));
		File bad = new File(tmp.getRoot(), "bad.ecl");
		// An unknown contract stops generation and leaves no output file.
		CommandLineService.run(new String[] { "-c", file("bad.cmp", "NAME X;\nINSTANCE demo.Nothing(A)\nEND\n"), "-o", bad.getPath(), "-config", CFG });
		assertTrue(err.toString(), err.toString().contains("error H1030:Contract demo.Nothing not found"));
		assertFalse(bad.exists());
	}
}
