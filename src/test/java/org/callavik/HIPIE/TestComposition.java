/*
 * Builds a two-instance composition before each test: instance A is added directly, and instance B
 * is linked to A as its precursor. The tests then check B's input link, the instance ordering, a
 * copy made from the composition, property defaults and ENABLE rules, and B's HTML property form.
 * Every test uses this same fixture, which is rebuilt fresh each time.
 */
package org.callavik.HIPIE;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.callavik.HIPIE.commandline.TestCommandLine;
import org.junit.Before;
import org.junit.Test;

/**
 * A composition built in code: instances, their properties, links and generation order.
 */
public class TestComposition {
	/**
	 * JUnit rebuilds these fields for every test, so a test can change them without affecting the
	 * others.
	 */
	HIPIEService hs;
	Composition cmp;
	ContractInstance a, b;

	@Before
	public void build() throws Exception {
		hs = HIPIEFactory.getInstance().getService(TestCommandLine.CFG);
		cmp = new Composition("K", hs.getContractBrowser(), hs.getHpccManager());
		a = new ContractInstance(hs.getContractBrowser().getContract("demo.Source"));
		a.setName("A");
		cmp.addContractInstance(a);
		b = new ContractInstance(hs.getContractBrowser().getContract("DEMO.sales"));
		b.setName("B");
		// B is never passed to addContractInstance. The first assertion of linkedInstances shows
		// that addPrecursor puts B into A's composition.
		b.addPrecursor(a);
	}

	@Test
	public void linkedInstances() throws Exception {
		assertSame(cmp, b.getContainer());
		// The link is stored as a caret, the instance name, a pipe and the output name.
		// getFormatted renders it as instance_output.
		assertEquals("^A|dsOutput", b.getProperty("dsInput"));
		assertEquals("A_dsOutput", b.getFormatted("dsInput"));
		// The key set lists B before A, but the partial order below puts A first because A is B's
		// precursor.
		assertEquals(Arrays.asList("B", "A"), Arrays.asList(cmp.getContractInstances().keySet().toArray()));
		assertEquals(Arrays.asList("A", "B"), cmp.getPartiallyOrderedCIs());
		assertEquals(Arrays.asList("^B|dsOutput", "^A|dsOutput"), cmp.getDatasetOutputs(true, false));
		assertEquals("{region,amount}", cmp.getRecordInstance("^A|dsOutput").toECL(false));
		// Looking up "SALES" returns the instance named B, so the lookup matches on more than the
		// exact instance name.
		assertSame(b, cmp.getContractInstanceByName("SALES"));
		b.removePrecursor(a);
		assertNull(b.getProperty("dsInput"));
		try {
			// Removing an unlinked precursor throws, and the message names both instances.
			b.removePrecursor(a);
			fail("no longer linked");
		} catch (Exception e) {
			assertEquals("Contract Instance A is not linked to any input in Contract Instance B", e.getMessage());
		}
		// Once the link is gone, nothing forces A first, and the order falls back to B, A.
		assertEquals(Arrays.asList("B", "A"), cmp.getPartiallyOrderedCIs());
		cmp.removeContractInstance(b);
		assertEquals(1, cmp.countContractInstances());
	}

	@Test
	public void printedCompositionReadsBack() throws Exception {
		// Empty maps drop the existing values. Reads then fall back to the contract defaults, as
		// defaultsNullAndEnable shows.
		a.setAllProperties(new java.util.HashMap<String, String[]>());
		b.setAllProperties(new java.util.HashMap<String, String[]>());
		// The comma has to survive the copy unchanged.
		b.setProperty("Title", "Sales, by region");
		// The int overload is read back as the string "7".
		b.setProperty("Limit", 7);
		Composition copy = new Composition(cmp);
		assertEquals(0, copy.getParseErrors().size());
		assertEquals(cmp.toString(), copy.toString());
		assertEquals("Sales, by region", copy.getContractInstance("B").getProperty("Title"));
		assertEquals("7", copy.getContractInstance("B").getProperty("Limit"));
		// The link to A carries over into the copy.
		assertEquals("A_dsOutput", copy.getContractInstance("B").getFormatted("dsInput"));
	}

	@Test
	public void defaultsNullAndEnable() throws Exception {
		b.setAllProperties(new java.util.HashMap<String, String[]>());
		assertEquals("10", b.getProperty("Limit"));
		assertEquals("Sales", b.getProperty("Title"));
		// MapDash is enabled until ShowMap is set to false.
		assertTrue(b.isPropertyEnabled("MapDash"));
		b.setProperty("ShowMap", "false");
		assertFalse(b.isPropertyEnabled("MapDash"));
		assertTrue(b.isPropertyEnabled("ByRegion"));
		Instance props = new Instance();
		// An unknown property in the supplied Instance does not stop construction, and Title still
		// reads its default.
		props.set("Nope", "1");
		assertEquals("Sales", new ContractInstance(b.getContract(), props).getProperty("Title"));
	}

	@Test
	public void propertyForm() throws Exception {
		HIPIEOutputString o = new HIPIEOutputString();
		b.generateHTML(o, false, true);
		String html = o.getAllECL(null);
		// Title has no value, so the form renders it empty and marked required.
		assertTrue(html, html.contains("<label for='Title'>Report title</label><input type='text' name='Title' id='Title' value='' required/>"));
		assertTrue(html, html.contains("<select name='Mode' id='Mode' required><option>fast</option><option>slow</option></select>"));
		assertTrue(html, html.contains("<div id='errors' class='propertyformerrors'></div>"));
	}
}
