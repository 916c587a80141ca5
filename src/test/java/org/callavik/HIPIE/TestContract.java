/*
 * Parses contract text with Contract.read and checks two things: the text that elements print
 * reads back to identical text, and input values are validated against each element's rules. The
 * read helper fails a test on any parse error and shows the error text. The INPUTS block is shared
 * by two tests, and each of its entries carries one rule that inputChecks exercises. The other
 * tests cover section lookups, ambiguous names, custom sections and option printing.
 */
package org.callavik.HIPIE;

import static org.junit.Assert.*;

import java.io.File;

import org.callavik.HIPIE.dude.CustomElement;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.junit.Test;

/**
 * Reading contracts: the text forms the elements print read back the same, and the input checks.
 */
public class TestContract {
	/**
	 * These are six inputs: a default with a range, an enum, an optional flag, a field enabled by
	 * Map, a NULL value, and an optional dataset holding one field.
	 */
	static final String INPUTS = "INPUTS\n INT Limit : DEFAULT(10), RANGE(1,100);\n ENUM Mode(fast,slow);\n BOOL Map : OPTIONAL;\n"
			+ " STRING Title : ENABLE(Map=true);\n STRING Note : NULL(none);\n DATASET ds : OPTIONAL\n FIELD f;\n END\nEND\n";

	static Contract read(String text) throws Exception {
		Contract c = new Contract();
		c.read(text);
		// The error text is the assertion message, so a failure shows what did not parse.
		assertEquals(c.getParseErrors().toECLErrorString(), 0, c.getParseErrors().size());
		return c;
	}

	@Test
	public void printedFormsReadBack() throws Exception {
		Contract c = new Contract("x", new File(org.callavik.HIPIE.commandline.TestCommandLine.SALES));
		// PERMS is read back as a CustomElement whose printed text matches exactly, tabs and
		// double spaces included.
		String custom = "PERMS\n\tREAD  all;\n\tWRITE  owner;\nEND\n";
		String text = "NAME Sales;\nINPUTS\n DATASET dsInput;\nEND\n" + c.outputs.toString()
				+ c.getVisualElements().get(0).toString() + custom;
		Contract again = read(text);
		assertEquals(c.outputs.toString(), again.outputs.toString());
		assertEquals(c.getVisualElements().get(0).toString(), again.getVisualElements().get(0).toString());
		assertEquals(custom, again.getChildElements().get(0).toString());
		assertTrue(again.getChildElements().get(0) instanceof CustomElement);
		// Options of Detail keep their parameters after the reread.
		assertEquals("region", again.getElement("Detail").getOption("SELECTS").getParam(0));
		assertEquals("ByRegion", again.getElement("Detail").getOption("DRIVES").getParam(0));
	}

	@Test
	public void sectionsAndLookups() throws Exception {
		// Output out takes ds as its base and is marked SIDE. Output Mode shares its name with the
		// enum input.
		Contract c = read("NAME C;\nLABEL \"A label\";\n" + INPUTS + "OUTPUTS\n DATASET out(ds) : SIDE;\n DATASET Mode;\nEND\n"
				+ "GENERATES INLINE\n EXPORT %out% := %ds%;\nENDGENERATES\n");
		assertEquals("C", c.getName());
		assertEquals("A label", c.getLabel());
		// The count is six because nested field f is not counted; f is found only through the
		// inputs lookup below.
		assertEquals(6, c.getInputElements().size());
		assertEquals("f", c.getElement("f", c.inputs).getName());
		// The flag changes the count from 1 to 2. Of the two DATASET outputs, only out has a base
		// and SIDE.
		assertEquals(1, c.getOutputElements("DATASET", false).size());
		assertEquals(2, c.getOutputElements("DATASET", true).size());
		assertEquals("ds", c.getOutputElement(0).getBase());
		assertNotNull(c.getGenerateElement());
		try {
			// Mode is defined in both INPUTS and OUTPUTS, so an unqualified lookup throws.
			// Qualifying it with the section, as below, resolves the ambiguity.
			c.getElement("Mode");
			fail("ambiguous name");
		} catch (Exception e) {
		}
		assertEquals(Element.TYPE_ENUM, c.getElement("Mode", "INPUTS").getType());
	}

	@Test
	public void inputChecks() throws Exception {
		Contract c = read("NAME C;\n" + INPUTS);
		// A null contract browser and a fresh HPCCManager are enough for property checks.
		Composition cmp = new Composition("K", (ContractBrowser) null, new HPCCManager());
		ContractInstance ci = new ContractInstance(c);
		cmp.addContractInstance(ci);
		// setProperty returns a list of errors, which is empty on success.
		assertEquals(HError.ErrorCode.INVALID_NUMBER, ci.setProperty("Limit", "ten").get(0).getCode());
		// 101 is above RANGE(1,100), while 100 is accepted, so the upper bound is inclusive.
		assertEquals(HError.ErrorCode.INVALID_RANGE, ci.setProperty("Limit", "101").get(0).getCode());
		assertEquals(0, ci.setProperty("Limit", 100).size());
		assertEquals(HError.ErrorCode.INVALID_PROPERTY_VALUE, ci.setProperty("Mode", "medium").get(0).getCode());
		// Only the literal values true and false are accepted for a BOOL.
		assertEquals(HError.ErrorCode.INVALID_PROPERTY_VALUE, ci.setProperty("Map", "yes").get(0).getCode());
		assertEquals(HError.ErrorCode.PROPERTY_NOT_FOUND, ci.setProperty("Nope", "1").get(0).getCode());
		// NULL(none) makes the unset Note read as "none".
		assertEquals("none", ci.getProperty("Note"));
		ci.set("Limit", "");
		ci.set("Mode", "");
		ci.set("Map", "");
		// Limit has a DEFAULT, Map and ds are OPTIONAL, Title is not enabled, Note has a NULL value.
		ErrorBlock eb = ci.validate();
		// Of the blanked inputs, only Mode lacks an excuse, so it is the single error.
		assertEquals(eb.toString(), 1, eb.size());
		assertEquals(HError.ErrorCode.REQUIRED_PROPERTY, eb.get(0).getCode());
		assertTrue(eb.get(0).getMessage().contains("Mode"));
		// Setting Map to true enables Title, so its missing value is now reported.
		ci.setProperty("Map", "true");
		assertTrue(ci.validate().toString().contains("Title"));
	}

	@Test
	public void nonNumbersEqualsSignsEmptyGroupsAndOptionOrder() throws Exception {
		Contract c = read("NAME C;\nPERMS\n LEVEL 3;\nEND\nINPUTS\n STRING s : DEFAULT(\"x=a=b\");\n GROUP G\n  STRING a;\n END\nEND\nOUTPUTS\n INT n : RANGE(1,5);\n"
				+ " DATASET ds\n  STRING f;\n END\nEND\nVISUALIZE V\n PIE P(ds{f}) : LABEL(f);\n TABLE T(ds{f}) : DRIVES(P), SELECTS(f);\nEND\n");
		assertEquals(HError.ErrorCode.INVALID_NUMBER, c.getElement("n").validate("x").get(0).getCode());
		// This is LEVEL, the first child of the PERMS section.
		Element level = c.getChildElements().get(0).getChildElements().get(0);
		level.addOption("RANGE", new String[] { "1", "5" });
		// With a RANGE added, an empty string is rejected as not a number.
		assertEquals(HError.ErrorCode.INVALID_NUMBER, level.validate("").get(0).getCode());
		// A quoted default keeps every equals sign, giving "x=a=b".
		assertEquals("x=a=b", c.getElement("s").getOption("DEFAULT").getParam(0));
		assertEquals(0, new ContractInstance(c).getGroupValueSize("G"));
		// The printed T drops the field list and merges the DRIVES target into SELECTS, giving
		// f->P.
		assertTrue(c.getElement("T").toString(), c.getElement("T").toString().contains("T(ds): SELECTS(f->P);"));
	}
}
