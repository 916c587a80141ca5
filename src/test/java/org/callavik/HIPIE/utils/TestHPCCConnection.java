package org.callavik.HIPIE.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.stubs.EspStandIn;
import org.hpccsystems.ws.client.ECLWorkunitWrapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// HPCCConnection against the stand-in ESP, started in this process on free 127.0.0.1 ports.
public class TestHPCCConnection {
	private static File data;
	private static EspStandIn esp;
	private static int espPort, attributesPort;

	@BeforeClass
	public static void startEsp() throws Exception {
		data = Files.createTempDirectory("esp-standin").toFile();
		write("clusters.txt", "mythor\nhthor\nmyroxie\n");
		write("files/demo/people", "name:STRING,age:INTEGER\nann,31\nbob,42\n");
		// A file one level deeper makes places a sub-scope, which is listed as a directory entry
		// under demo.
		write("files/demo/places/cities", "city:STRING\nParis\n");
		espPort = freePort();
		attributesPort = freePort();
		esp = EspStandIn.start(espPort, attributesPort, data);
	}

	@AfterClass
	public static void stopEsp() throws Exception {
		esp.stop();
		FileUtils.deleteDirectory(data);
	}

	private static void write(String name, String text) throws Exception {
		File f = new File(data, name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	/**
	 * Port 0 asks the OS for an unused port, and try-with-resources closes the socket before
	 * returning, so the caller can bind that number itself.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	private static HPCCConnection connection() {
		HPCCConnection conn = new HPCCConnection();
		conn.setServerHost("127.0.0.1");
		conn.setServerPort(espPort);
		conn.setAttributesPort(attributesPort);
		return conn;
	}

	private static ECLPackage run(HPCCConnection conn, String ecl, String jobname) throws Exception {
		ECLPackage pkg = new ECLPackage();
		pkg.setPackagedEcl(ecl);
		return conn.runECLPackage(pkg, "mythor", jobname);
	}

	@Test
	public void testConnection() throws Exception {
		assertTrue(connection().testConnection());
		HPCCConnection down = connection();
		// A port from freePort has nothing listening on it, so testConnection must throw.
		down.setServerPort(freePort());
		try {
			down.testConnection();
			fail("nothing listens there");
		} catch (Exception e) {
			assertEquals("Could not connect to " + down.getUrl(), e.getMessage());
		}
		// Allowing invalid certificates on one connection leaves every other HTTPS connection checked.
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		HPCCConnection lax = connection();
		lax.setAllowInvalidCerts("true");
		assertTrue(lax.testConnection());
		assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
	}

	@Test
	public void testLegacyFlag() throws Exception {
		assertTrue(connection().isLegacyFlag());
		HPCCConnection conn = connection();
		conn.setAttributesPort(freePort());
		// With the attributes port aimed at a port where nothing listens, the flag must come back
		// false.
		assertFalse(conn.isLegacyFlag());
	}

	@Test
	public void testClusters() throws Exception {
		HPCCConnection conn = connection();
		assertEquals(Arrays.asList("mythor"), conn.getThorclusters());
		assertEquals(Arrays.asList("hthor"), conn.getHthorclusters());
		assertEquals(Arrays.asList("myroxie"), conn.getRoxieclusters());
		assertEquals("mythor", conn.getThorCluster());
	}

	@Test
	public void testFiles() throws Exception {
		ArrayList<HPCCLogicalFile> files = connection().getFilenames("~demo");
		// Entries are sorted by name, so people (a file) comes before places (a sub-scope).
		assertEquals(2, files.size());
		assertEquals("demo::people", files.get(0).getFileName());
		assertFalse(files.get(0).getIsDirectory());
		assertEquals(Long.valueOf(2), files.get(0).getRecordCount());
		assertEquals("places", files.get(1).getFileName());
		assertTrue(files.get(1).getIsDirectory());
		assertEquals("demo::places::cities", connection().getFilenames("demo::places").get(0).getFileName());

		RecordInstance fields = connection().getDatasetFields("~demo::people", ",");
		assertEquals(2, fields.size());
		// Columns follow the header order name:STRING,age:INTEGER, so index 1 is age.
		assertEquals("age", fields.get(1).getName());
		assertEquals("INTEGER", fields.get(1).getType());
	}

	@Test
	public void testRunAndCompile() throws Exception {
		HPCCConnection conn = connection();
		ECLWorkunitWrapper wu = run(conn, "OUTPUT(1);", Utility.getJobNamePrefix() + "run_ann").getWorkunit();
		// ECL containing FAIL( is failed; otherwise SLEEP( on a run is running; otherwise the
		// workunit is completed.
		assertEquals("completed", conn.getHpccWorkunitService().getWUInfo(wu.getWuid()).getState());
		assertEquals("mythor", wu.getCluster());
		assertEquals("running", run(conn, "SLEEP(100);", "sleep_ann").getWorkunit().getState());

		ECLPackage pkg = new ECLPackage();
		pkg.setPackagedEcl("FAIL('no');");
		// Compiling FAIL('no') still gives failed, because the FAIL( check comes before the
		// run-only SLEEP( check.
		ECLWorkunitWrapper compiled = conn.compileECLPackage(pkg, "hthor").getWorkunit();
		assertEquals("failed", conn.getHpccWorkunitService().getWUInfo(compiled.getWuid()).getState());
		// Later WUIDs sort higher as strings, so the compiled workunit's id is greater than the
		// earlier run's.
		assertTrue(compiled.getWuid().compareTo(wu.getWuid()) > 0);

		ECLPackage named = new ECLPackage();
		named.setPackagedEcl("OUTPUT(1);");
		named.setJobname(Utility.getJobNamePrefix() + "tally.Count_zoe");
		String wuid = conn.compileECLPackage(named, "hthor").getWorkunit().getWuid();
		// The job name tally.Count_zoe is stored as given, but the test expects the listing to
		// report job name tally.Count and owner zoe.
		ECLWorkunitWrapper listed = conn.getWorkunits(Utility.getJobNamePrefix() + "tally.Count").get(0);
		assertEquals(wuid, listed.getWuid());
		assertEquals("tally.Count", listed.getJobname());
		assertEquals("zoe", listed.getOwner());
	}

	@Test
	public void testGetWorkunits() throws Exception {
		HPCCConnection conn = connection();
		String prefix = Utility.getJobNamePrefix();
		String first = run(conn, "OUTPUT(1);", prefix + "listed_ann").getWorkunit().getWuid();
		String second = run(conn, "OUTPUT(2);", prefix + "listed_bob").getWorkunit().getWuid();
		run(conn, "OUTPUT(3);", prefix + "other_ann");

		ArrayList<ECLWorkunitWrapper> wks = conn.getWorkunits(prefix + "listed");
		assertEquals(2, wks.size());
		// WUQuery walks its list from the end, so the newer listed_bob comes first, and other_ann
		// does not match the listed filter.
		assertEquals(second, wks.get(0).getWuid());
		assertEquals("listed", wks.get(0).getJobname());
		assertEquals("bob", wks.get(0).getOwner());
		assertEquals(first, wks.get(1).getWuid());
		assertEquals("ann", wks.get(1).getOwner());
		// A job name without an owner part is listed as it is.
		run(conn, "OUTPUT(4);", prefix + "plain");
		assertEquals("plain", conn.getWorkunits(prefix + "plain").get(0).getJobname());
	}

	@Test
	public void testSetAuthString() throws Exception {
		HPCCConnection conn = connection();
		String creds = Base64.getEncoder().encodeToString("bob:secret".getBytes());
		conn.setAuthString(creds);
		assertEquals("bob", conn.getUserName());
		assertEquals(creds, conn.getAuthString());
		assertTrue(conn.testConnection());
		// The password may hold a colon, or be empty.
		conn.setAuthString(Base64.getEncoder().encodeToString("bob:a:b".getBytes()));
		assertEquals("bob", conn.getUserName());
		assertEquals("Ym9iOmE6Yg==", conn.getAuthString());
		conn.setAuthString(Base64.getEncoder().encodeToString("bob:".getBytes()));
		assertEquals("Ym9iOg==", conn.getAuthString());
	}
}
