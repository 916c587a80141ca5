/*
 * Checks how a Composition tracks its workunits per user, against an ESP server started by
 * EspStandIn on a free local port. setUp writes a config with one connection, builds an
 * HPCCManager and makes an empty composition on it. The run helper submits ECL under the
 * composition's jobname for a given user, and refreshCompositionInstances then reads those
 * workunits back. Each test starts its own server in setUp and stops it in tearDown.
 */
package org.callavik.HIPIE;

import static org.callavik.HIPIE.utils.TestHPCCConnection.freePort;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;

import org.callavik.HIPIE.stubs.EspStandIn;
import org.callavik.HIPIE.utils.ECLPackage;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.hpccsystems.ws.client.ECLWorkunitWrapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The workunits of a composition, run on the stand-in ESP (started in this process on a free
 * 127.0.0.1 port) through the one connection of the composition's HPCCManager.
 */
public class TestWorkunits {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private EspStandIn esp;
	private Composition cmp;
	private HPCCConnection conn;

	@Before
	public void setUp() throws Exception {
		int port = freePort();
		esp = EspStandIn.start(port, 0, tmp.newFolder("esp"));
		File cfg = tmp.newFile("hpcc.cfg");
		Files.writeString(cfg.toPath(), "HPCC_CONNECTIONS={\"local\":{\"serverHost\":\"127.0.0.1\",\"serverPort\":" + port
				+ ",\"label\":\"local\"}}\n");
		HPCCManager hm = new HPCCManager(cfg.getAbsolutePath());
		conn = hm.getConnection("local");
		// The composition holds no instances, so it is built without a contract browser.
		cmp = new Composition("Flow", "NAME Flow;\n", (ContractBrowser) null, hm);
	}

	@After
	public void tearDown() {
		esp.stop();
	}

	/**
	 * Packages the ECL and submits it to mythor under the user's jobname; the jobname is what
	 * links the workunit back to the composition.
	 */
	private ECLWorkunitWrapper run(String ecl, String user) throws Exception {
		ECLPackage pkg = new ECLPackage();
		pkg.setPackagedEcl(ecl);
		return conn.runECLPackage(pkg, "mythor", cmp.getJobname(user)).getWorkunit();
	}

	@Test
	public void workunitsOfAComposition() throws Exception {
		// The jobname is HIPIE_, the composition name and the user, joined by underscores.
		assertEquals("HIPIE_Flow_Bob", cmp.getJobname("Bob"));
		assertNull(cmp.getMostRecentInstance("Bob"));

		// Three workunits with different outcomes; the SLEEP one is expected to still be running
		// when the composition refreshes.
		ECLWorkunitWrapper running = run("SLEEP(1000);", "Bob");
		ECLWorkunitWrapper failed = run("FAIL('no');", "Bob");
		ECLWorkunitWrapper completed = run("OUTPUT(1);", "Bob");

		cmp.refreshCompositionInstances();
		// User lookup ignores case, so BOB finds Bob's three workunits.
		assertEquals(3, cmp.getCompositionInstances("BOB").size());
		CompositionInstance newest = cmp.getMostRecentInstance("Bob");
		// The last submitted workunit counts as the most recent.
		assertEquals(completed.getWuid(), newest.getInstanceID());
		// The username is stored lower-cased.
		assertEquals("bob", newest.getCurrentUsername());
		assertFalse(newest.isRunning());
		assertFalse(newest.isFailed());

		Collection<CompositionInstance> r = cmp.getRunningWorkunits("Bob");
		assertEquals(1, r.size());
		assertEquals(running.getWuid(), r.iterator().next().getInstanceID());
		Collection<CompositionInstance> f = cmp.getFailedWorkunits("bob");
		assertEquals(1, f.size());
		assertEquals(failed.getWuid(), f.iterator().next().getInstanceID());
		assertTrue(cmp.getCompositionInstances("ann").isEmpty());

		// An added instance joins its user's set, under the lower-cased name.
		cmp.addCompositionInstance(new CompositionInstance(cmp, conn, failed, "Ann"));
		assertEquals(failed.getWuid(), cmp.getMostRecentInstance("ANN", false).getInstanceID());
		assertEquals(1, cmp.getFailedWorkunits("Ann").size());
		// Adding Ann's instance leaves Bob's set at three.
		assertEquals(3, cmp.getCompositionInstances("bob").size());
	}

	@Test
	public void addRefusesAnInstanceWithoutUsername() throws Exception {
		ECLWorkunitWrapper wu = run("OUTPUT(1);", "Bob");
		// A null and an empty username are both refused with the same message.
		for (String user : new String[] { null, "" })
			try {
				cmp.addCompositionInstance(new CompositionInstance(cmp, conn, wu, user));
				fail("no username: " + user);
			} catch (Exception e) {
				assertEquals("Cannot add a Composition Instance that does not have a currentUsername specified.", e.getMessage());
			}
		// Neither refused add registered anything, so Bob still has his one workunit.
		assertEquals(1, cmp.getCompositionInstances("bob").size());
	}
}
