/*
 * JUnit 4 tests for the HIPIE service that the factory builds from the test repository config. The
 * @BeforeClass method builds the shared service and sets the trace level before any test runs.
 * Most tests then read one part of the service: the HPCC manager, the repository manager, or the
 * contract or composition browser. Each checks that the part is non-null, has loaded entries, and,
 * where given, matches the values stored in PropertyManager. The delete test saves copies of the
 * "NewComposition" template for the test user and removes them, checking that a lookup by name
 * then returns null.
 */
package org.callavik.HIPIE.test;

import org.callavik.HIPIE.Composition;
import org.callavik.HIPIE.CompositionBrowser;
import org.callavik.HIPIE.ContractBrowser;
import org.callavik.HIPIE.HIPIEFactory;
import org.callavik.HIPIE.HIPIEService;
import org.callavik.HIPIE.HPCCManager;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.PropertyManager;
import org.callavik.HIPIE.utils.Trace;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * All tests share one service loaded once from the test config, so state changed by one test is
 * visible to later tests.
 */
public class TestHipieService
{

	/**
	 * Stays null until setUpBeforeClass runs, and every test dereferences it, so all tests depend
	 * on that method succeeding.
	 */
	static HIPIEService hs = null;
	/**
	 * Owner passed to the template lookup, saves, lookups and deletes, so the compositions made in
	 * the delete test belong to this user.
	 */
	static String username = "junit_testuser";
	/**
	 * Relative path, resolved against the working directory the tests run from.
	 */
	static String testconfig = "config/test/repositories.cfg";
	static String legacyhpccrepo = "healthcare";
	static String nonlegacyhpccrepo = "dashboard";

	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		// testGetConfigFile expects getConfigFile to return this same string unchanged.
		hs = HIPIEFactory.getInstance().getService(testconfig);
		Assert.assertNotNull("Could not instantiate Hipie Service", hs);
		// Set after the service is built, so it governs later trace calls such as the Trace.Info
		// output in testGetCompositionTemplate.
		Trace.setLevel(Trace.TraceLevel.INFO);
	}

	@Before
	public void setUp() throws Exception
	{
	}

	@After
	public void tearDown() throws Exception
	{
	}

	@Test
	public void testRunComposition() throws Exception
	{

	}

	@Test
	public void testRunCompositionInstance() throws Exception
	{

	}

	@Test
	public void testRefreshData() throws Exception
	{

	}

	@Test
	public void testGetConfigFile() throws Exception
	{
		Assert.assertEquals("Config file invalid", hs.getConfigFile(),
				testconfig);
	}

	@Test
	public void testGetHpccManager() throws Exception
	{
		HPCCManager hm = hs.getHpccManager();
		Assert.assertNotNull("HPCC Manager is null", hm);
		Assert.assertTrue("No Connections loaded", hm.getConnections().size() > 0);
		// PropertyManager is read statically, so these equality checks assume it holds the values
		// the service loaded from testconfig.
		Assert.assertEquals("Temp dir invalid", hm.getTempDir(), PropertyManager.GetProperty("TEMP_DIR"));
		// Round-trip check: the manager's serialized connections must match the property they were
		// loaded from.
		Assert.assertEquals("Repositories invalid", hm.toPropertyString(), PropertyManager.GetProperty("HPCC_CONNECTIONS"));

	}

	@Test
	public void testGetRepositoryManager() throws Exception
	{
		RepositoryManager rm = hs.getRepositoryManager();
		Assert.assertNotNull("Repository Manager is null", rm);
		Assert.assertTrue("No Repositories loaded", rm.getRepos().size() > 0);
		// The serialized repositories must equal the stored REPOSITORIES string exactly, including
		// key order.
		Assert.assertEquals("Repositories invalid", rm.toPropertyString(), PropertyManager.GetProperty("REPOSITORIES"));

	}

	@Test
	public void testGetContractBrowser() throws Exception
	{
		ContractBrowser cb = hs.getContractBrowser();
		Assert.assertNotNull("Contract Browser is null", cb);
		Assert.assertTrue("No Contracts loaded", cb.getContracts().size() > 0);

	}

	@Test
	public void testGetCompositionBrowser() throws Exception
	{
		CompositionBrowser cb = hs.getCompositionBrowser();
		Assert.assertNotNull("Composition Browser is null", cb);
		Assert.assertTrue("No Contracts loaded", cb.getCompositions().size() > 0);

	}

	@Test
	public void testCreateComposition() throws Exception
	{
	}

	@Test
	public void testGetContract() throws Exception
	{

	}

	@Test
	public void testGetComposition() throws Exception
	{

	}

	@Test
	public void testGetHtml() throws Exception
	{

	}

	@Test
	public void testGetCompositionTemplates() throws Exception
	{

	}

	@Test
	public void testGetCompositions() throws Exception
	{

	}

	@Test
	public void testGetRunningCompositions() throws Exception
	{

	}

	@Test
	public void testGetFailedCompositions() throws Exception
	{

	}

	@Test
	public void testGetContracts() throws Exception
	{

	}

	@Test
	public void testSaveComposition() throws Exception
	{
	}

	@Test
	public void testSaveCompositionAs() throws Exception
	{

	}

	@Test
	public void testSaveCompositionAsTemplate() throws Exception
	{

	}

	/**
	 * Deletes twice, first without and then after a refresh, so both the in-memory state and the
	 * reloaded state must drop the composition.
	 */
	@Test
	public void testDeleteComposition() throws Exception
	{
		// The template must exist for this user, and cmp serves as the source for both saves
		// below.
		Composition cmp = hs.getCompositionTemplate(username,
				"NewComposition");
		Composition cmnew = hs.saveCompositionAs(username, cmp,
				"newname.cmp");
		ErrorBlock eb = hs.deleteComposition(cmnew);
		// deleteComposition reports failure through the returned ErrorBlock rather than by
		// throwing, so any entry fails the test with its ECL-formatted errors.
		if (eb.size() > 0) {
			Assert.fail("Could not delete composition:"+eb.toECLErrorString());
		}
		// Compositions are looked up by name without the ".cmp" extension.
		Composition cmpnot = hs.getComposition(username, "newname");
		Assert.assertNull("composition newname.cmp not deleted", cmpnot);
		// A different name keeps this copy apart from the one just deleted.
		cmnew = hs.saveCompositionAs(username, cmp, "newname2.cmp");
		hs.refreshData();
		// cmnew is still the object returned before the refresh, so this checks that deletion
		// works with a reference held across a reload.
		eb = hs.deleteComposition(cmnew);
		if (eb.size() > 0) {
			Assert.fail("Could not delete composition:"+eb.toECLErrorString());
		}
		// Refreshing again makes the null lookup reflect reloaded data rather than in-memory state
		// alone.
		hs.refreshData();
		cmpnot = hs.getComposition(username, "newname2");
		Assert.assertNull("composition newname.cmp not deleted", cmpnot);

	}

	@Test
	public void testGetCompositionTemplate() throws Exception
	{
		Composition cmp = hs.getCompositionTemplate(username,
				"NewComposition");
		Assert.assertNotNull("Composition not retrieved", cmp);
		Trace.Info("Retrieved composition template "+cmp.getCanonicalName());
		Trace.Info(cmp.toString());
	}
	
	@Test
	public void testFileExists() throws Exception
	{
		
	}

}
