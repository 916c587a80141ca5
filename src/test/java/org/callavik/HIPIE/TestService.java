/*
 * Checks HIPIEService built from a config file and its CompositionBrowser. Most tests write their
 * own repositories of .cmp files into a temporary folder. Their config lists these next to the
 * shared plugins repository, so the demo contracts resolve. Compositions are then looked up by
 * name, repository, version, file name and canonical name; the tests also reset the cache,
 * validate text, and add, update and save compositions across repositories.
 */
package org.callavik.HIPIE;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.callavik.HIPIE.commandline.TestCommandLine;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service on a config file, and browsing its compositions.
 */
public class TestService {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void serviceOnConfig() throws Exception {
		// Reuses the shared test config defined in TestCommandLine.
		HIPIEService hs = HIPIEFactory.getInstance().getService(TestCommandLine.CFG);
		assertTrue(hs.getContractBrowser().getContracts().keySet().containsAll(Arrays.asList("demo.Source", "demo.Sales")));
		assertTrue(hs.getCompositionBrowser().getCompositions().keySet().containsAll(Arrays.asList("Sample", "Two")));
		// The canonical name is the folder path inside the repository plus the file name, so
		// shared/Two.cmp gives shared.Two.
		assertEquals("shared.Two", hs.getCompositionBrowser().getCompositions().get("Two").getCanonicalName());
		assertEquals(8010, (int) hs.getHpccManager().getConnection("local").getServerPort());
		// Canonical-name lookup ignores case, but a bare name without its folder finds no
		// contract.
		assertEquals("Source", hs.getContractBrowser().getContract("DEMO.source").getName());
		assertNull(hs.getContractBrowser().getContract("Source"));
		Composition fresh = hs.createComposition("Fresh", "default");
		assertEquals("Fresh", fresh.getName());
		assertEquals(0, fresh.countContractInstances());
		assertEquals("default", fresh.getRepositoryName());
	}

	/**
	 * Creates missing parent folders first, so the .cmp files can sit in nested folders.
	 */
	void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	@Test
	public void browsingCompositions() throws Exception {
		File repo = tmp.newFolder("repo");
		// Two compositions named X in folders a and b: version 1 with no instances, and version 2
		// with one instance.
		write(new File(repo, "a/X.cmp"), "NAME X;\nVERSION 1;\n");
		write(new File(repo, "b/X.cmp"), "NAME X;\nVERSION 2;\nINSTANCE demo.Source(A)\nEND\n");
		File cfg = tmp.newFile("r.cfg");
		String plugins = new File("config/test/repos/plugins").getAbsolutePath();
		write(cfg, "BASEDIR=" + tmp.getRoot() + "\nREPOSITORIES={\"mine\":{\"localdir\":\"" + repo + "\"},\"plugins\":{\"localdir\":\"" + plugins + "\"}}\n");
		CompositionBrowser cb = new HIPIEService(cfg.getPath()).getCompositionBrowser();
		try {
			// Lookup by bare name ignores case, and two matches throw instead of picking one.
			cb.getComposition("x", null, null);
			fail("two compositions named X");
		} catch (IllegalArgumentException e) {
			assertEquals("More than one Composition found with name x in the registered repositories", e.getMessage());
		}
		// Filtering by repository and version 2 narrows the match to b/X, which has one instance.
		assertEquals(1, cb.getComposition("x", "mine", "2").countContractInstances());
		assertNull(cb.getComposition("x", "plugins", null));
		// The canonical name a.X is unique, so it resolves without a repository or version.
		assertEquals(0, cb.getComposition("a.X", null, null).countContractInstances());
		// A "b." name prefix and the repository name MINE, matched regardless of case, select just
		// b.X.
		assertEquals(1, cb.getCompositions(new ArrayList<String>(Arrays.asList("b.")), new ArrayList<String>(Arrays.asList("MINE"))).size());
		assertEquals(0, cb.getCompositions(new ArrayList<String>(), new ArrayList<String>(Arrays.asList("plugins"))).size());
		String bx = new File(repo, "b/X.cmp").getAbsolutePath();
		Composition c = cb.getCompositionByFilename(bx);
		// File-name and canonical-name lookups return the same cached object.
		assertSame(c, cb.getCompositionElementByCanonicalName("B.x").getComposition());
		// After reset the composition is read again from disk, with the same content.
		cb.reset();
		assertEquals(1, cb.getCompositionByFilename(bx).countContractInstances());
		// Validating text that names an unknown contract gives exactly one error.
		assertEquals(1, cb.validate("NAME Y;\nINSTANCE demo.Nothing(A)\nEND\n").size());
		File copy = new File(repo, "c/copy.cmp");
		// The copy is written into a new c folder, and its canonical name comes from its path
		// inside the repository.
		Composition added = cb.addComposition(c, "copy.cmp", copy);
		assertEquals("c.copy", added.getCanonicalName());
		assertTrue(copy.exists());
		// A file at the repository root gets a canonical name with no folder part.
		assertEquals("top", cb.addComposition(c, "top.cmp", new File(repo, "top.cmp")).getCanonicalName());
		assertSame(added, cb.getComposition("copy", null, null));
		Composition other = new Composition("copy", "NAME copy;\n", c.contractBrowser, c.getHPCCManager());
		other.setFileName(copy.getAbsolutePath());
		// The update replaces the entry registered under the same file name.
		cb.updateComposition(other);
		assertSame(other, cb.getCompositionByFilename(copy.getAbsolutePath()));
	}

	@Test
	public void saveAsFromAnotherRepository() throws Exception {
		File def = tmp.newFolder("default"), archive = tmp.newFolder("archive");
		write(new File(archive, "old/DailyHeat.cmp"), "NAME DailyHeat;\nINSTANCE demo.Source(A)\nEND\n");
		File cfg = tmp.newFile("s.cfg");
		String plugins = new File("config/test/repos/plugins").getAbsolutePath();
		write(cfg, "BASEDIR=" + tmp.getRoot() + "\nREPOSITORIES={\"default\":{\"localdir\":\"" + def + "\"},\"archive\":{\"localdir\":\"" + archive
				+ "\"},\"plugins\":{\"localdir\":\"" + plugins + "\"}}\n");
		HIPIEService hs = new HIPIEService(cfg.getPath());
		// DailyHeat is found in the archive repository, but the saved copy goes to default under
		// the user's folder maria.
		Composition saved = hs.saveCompositionAs("maria", hs.getComposition("maria", "DailyHeat"), "fromArchive.cmp");
		assertEquals("default", saved.getRepositoryName());
		assertEquals("maria.fromArchive", saved.getCanonicalName());
		assertTrue(new File(def, "maria/fromArchive.cmp").exists());
	}
}
