/*
 * Checks RepositoryManager: adding, removing, listing and saving repositories, rewriting its
 * config or rolling back when that fails, refreshing, and writing ECL both locally and to an HPCC
 * server's attributes. A server is started once per class with one attribute, Lib/Fn, seeded in
 * its data. Each test writes its config into a cfg folder of its own, with a file-type default
 * repository under BASEDIR. The config has two connections: local, whose attributes port is
 * served, and noattr, whose attributes port is not. Each test builds a manager on that config with
 * false as its second argument.
 */
package org.callavik.HIPIE.repo;

import static org.callavik.HIPIE.utils.TestHPCCConnection.freePort;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.callavik.HIPIE.HPCCManager;
import org.callavik.HIPIE.stubs.EspStandIn;
import org.callavik.HIPIE.utils.PropertyManager;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// RepositoryManager on a config in a temporary folder; the stand-in ESP serves the hpcc parts.
public class TestRepositoryManager {
	@ClassRule
	public static TemporaryFolder espData = new TemporaryFolder();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static EspStandIn esp;
	private static int espPort, attributesPort;
	private File base, cfg;
	private RepositoryManager rm;

	@BeforeClass
	public static void startEsp() throws Exception {
		// Seeds attribute Lib/Fn, which refreshAllFetchesAttributes expects to be downloaded.
		Files.writeString(espData.newFolder("attributes", "Lib").toPath().resolve("Fn"), "EXPORT Fn := 1;");
		espPort = freePort();
		attributesPort = freePort();
		esp = EspStandIn.start(espPort, attributesPort, espData.getRoot());
	}

	@AfterClass
	public static void stopEsp() {
		esp.stop();
	}

	@Before
	public void setUp() throws Exception {
		base = tmp.newFolder("repos");
		// The config sits alone in its own folder, so one test can replace that folder with a
		// plain file.
		cfg = new File(tmp.newFolder("cfg"), "repositories.cfg");
		Files.writeString(cfg.toPath(), "BASEDIR=" + base + "\nREPOSITORIES={\"default\":{\"localdir\":\"" + base + "/default\",\"type\":\"file\"}}\n"
				+ "HPCC_CONNECTIONS={\"local\":{\"serverHost\":\"127.0.0.1\",\"serverPort\":" + espPort + ",\"attributesPort\":" + attributesPort + "},"
				+ "\"noattr\":{\"serverHost\":\"127.0.0.1\",\"serverPort\":" + espPort + ",\"attributesPort\":" + freePort() + "}}\n");
		rm = new RepositoryManager(cfg.getPath(), false);
	}

	/**
	 * Pairs the arguments as key, value, key, value; an odd count makes keysAndValues[i + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static HashMap<String, Object> props(String... keysAndValues) {
		HashMap<String, Object> props = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			props.put(keysAndValues[i], keysAndValues[i + 1]);
		return props;
	}

	/**
	 * Resolves a path under BASEDIR.
	 */
	private File file(String path) {
		return new File(base, path);
	}

	@Test
	public void addRepository() throws Exception {
		assertTrue(file("extra").mkdirs());
		// With no localdir given, the repository lives at BASEDIR/extra, and the folder already
		// there is moved to extrabackup/extra.
		rm.addRepository("extra", props("type", "file"));
		assertEquals(file("extra").getPath(), rm.getRepos().get("extra").getLocaldir());
		assertSame(rm, rm.getRepos().get("extra").getManager());
		assertTrue("an existing folder is moved aside", file("extrabackup/extra").isDirectory());
		// An hpcc type with a connection label becomes an HPCCRepository.
		rm.addRepository("hpcc", props("type", "hpcc", "connection", "local"));
		assertTrue(rm.getRepos().get("hpcc") instanceof HPCCRepository);
		// A ready-made FileRepository gets its name from the key it is added under.
		rm.addRepository("mine", new FileRepository(props("type", "file", "localdir", file("mine").getPath())));
		assertEquals("mine", rm.getRepos().get("mine").getName());
		// The manager's own property string is what PropertyManager now holds for REPOSITORIES.
		assertEquals(rm.toPropertyString(), PropertyManager.GetProperty("REPOSITORIES"));
		try {
			rm.addRepository("extra", props());
			fail("duplicate name");
		} catch (Exception e) {
			assertEquals("A repository named extra already exists", e.getMessage());
		}
	}

	@Test
	public void saveFileAndProperties() throws Exception {
		rm.saveFile("default", "mod/a.ecl", "A", false);
		assertEquals("A", Files.readString(file("default/mod/a.ecl").toPath()));
		try {
			rm.saveFile("nosuch", "a.ecl", "A", false);
			fail("unknown repository");
		} catch (Exception e) {
			assertEquals("Repository nosuch does not exist", e.getMessage());
		}
		rm.addRepository("extra", props("type", "file"));
		rm.addRepository("hpcc", props("type", "hpcc", "connection", "local"));
		// Writes the config; the listing is default, extra and hpcc.
		rm.saveRepositoryProperties();
		Map<String, Object> listed = rm.listRepositories();
		assertEquals(3, listed.size());
		// Each listed entry holds its type, its name and its resolved localdir.
		assertEquals(props("type", "file", "name", "extra", "localdir", file("extra").getPath()), listed.get("extra"));
		// A new manager read from the rewritten config lists the same entries.
		assertEquals(listed, new RepositoryManager(cfg.getPath(), false).listRepositories());
	}

	@Test
	public void removeRepository() throws Exception {
		rm.addRepository("keep", props("type", "file"));
		rm.addRepository("gone", props("type", "file"));
		rm.refreshAll();
		// With false the folder is kept; with true it is deleted from disk.
		rm.removeRepository("keep", false);
		rm.removeRepository("gone", true);
		assertTrue(file("keep").isDirectory());
		assertFalse(file("gone").exists());
		assertEquals("[default]", rm.getRepos().keySet().toString());
		// The removals are written to the config too, as a new manager shows.
		assertEquals("[default]", new RepositoryManager(cfg.getPath(), false).getRepos().keySet().toString());
		try {
			rm.removeRepository("gone", false);
			fail("unknown repository");
		} catch (Exception e) {
			// The message ends with a trailing space.
			assertEquals("Cannot delete Repository: Repository gone does not exist ", e.getMessage());
		}
	}

	@Test
	public void removeRepositoryRollsBackWhenPropertiesCannotBeSaved() throws Exception {
		rm.addRepository("extra", props("type", "file"));
		rm.saveFile("extra", "a.ecl", "A", false);
		// The loaded config's folder becomes a regular file, so the config can't be rewritten.
		FileUtils.deleteDirectory(cfg.getParentFile());
		Files.writeString(cfg.getParentFile().toPath(), "not a folder");
		try {
			rm.removeRepository("extra", true);
			fail("the config can't be written");
		} catch (Exception e) {
			// The failure names the config path it could not write.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot delete Repository extra: Unable to update repository properties. Error writing properties to " + cfg));
		}
		// The removal is rolled back: the repository stays registered and its files stay on disk.
		assertTrue(rm.getRepos().containsKey("extra"));
		assertTrue(file("extra/a.ecl").isFile());
	}

	@Test
	public void refreshAllFetchesAttributes() throws Exception {
		rm.addRepository("hpcc", props("type", "hpcc", "connection", "local"));
		FileUtils.deleteDirectory(file("default"));
		// refreshAll recreates the deleted default folder and downloads the server's attributes
		// into the hpcc repository's folder.
		rm.refreshAll();
		assertTrue(file("default").isDirectory());
		assertEquals("EXPORT Fn := 1;", Files.readString(file("hpcc/Lib/Fn").toPath()));
	}

	@Test
	public void writeECLToRepository() throws Exception {
		HPCCManager hm = new HPCCManager(cfg.getPath());
		// The ECL is written into the default repository and uploaded to the server's attributes
		// through the connection.
		rm.writeECLToRepository(rm.getDefaultRepository(), hm.getConnection("local"), "M/M.mod", "EXPORT M := 1;");
		assertEquals("EXPORT M := 1;", Files.readString(file("default/M/M.mod").toPath()));
		assertEquals("EXPORT M := 1;", Files.readString(new File(espData.getRoot(), "attributes/M/M.mod").toPath()));
		// An hpcc repository used only for the upload is not left registered.
		assertEquals("the temporary hpcc repository is removed", "[default]", rm.getRepos().keySet().toString());
		// On noattr the local file is still written and no exception comes back, but nothing
		// reaches the server.
		rm.writeECLToRepository(rm.getDefaultRepository(), hm.getConnection("noattr"), "N/N.mod", "EXPORT N := 1;");
		assertTrue(file("default/N/N.mod").isFile());
		assertFalse(new File(espData.getRoot(), "attributes/N").exists());
	}
}
