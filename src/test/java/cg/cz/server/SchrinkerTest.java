/*
 * Runs Schrinker over small catalogs and checks which revisions survive, in document order. A
 * deploy.xml marks PC DOKTOR as deployed at 2020-01-01. The catalog is parsed from a string,
 * shrunk in place, and its revisions are read back.
 */
package cg.cz.server;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SchrinkerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String PCD = Installation.PC_DOKTOR;
	private static final String MEDNET = Installation.MEDNET;

	private List<String> schrink(String... entries) throws Exception {
		Path root = tmp.getRoot().toPath();
		Installation.writeDeploy(root, PCD, "2020-01-01");
		String catalog = "<hotfixInfoCollection>" + String.join("", entries) + "</hotfixInfoCollection>";
		HotfixInfoCollectionDocument document = new HotfixInfoCollectionDocument(new ByteArrayInputStream(catalog.getBytes("UTF-8")));
		// schrink changes the document itself, so revisions are read from it afterwards.
		new Schrinker(root).schrink(document);
		List<String> revisions = new ArrayList<>();
		for (HotfixInfoElement hotfixInfo : document.getHotfixInfos()) {
			revisions.add(hotfixInfo.getRevision());
		}
		return revisions;
	}

	@Test
	public void keepsNewestFullInstallAboveDeployedDatePerProduct() throws Exception {
		List<String> kept = schrink(
				Installation.catalogEntry("pcd2019", PCD, "2019-06-01", "", ""),
				Installation.catalogEntry("pcd2020", PCD, "2020-01-01", "", ""),
				Installation.catalogEntry("pcd2022", PCD, "2022-01-01", "", ""),
				Installation.catalogEntry("pcd2021", PCD, "2021-01-01", "", ""),
				Installation.catalogEntry("mednet2018", MEDNET, "2018-01-01", "", ""),
				Installation.catalogEntry("mednet2019", MEDNET, "2019-01-01", "", ""),
				"<hotfixInfo><summaryInfo><revision>undated</revision><productCode>" + PCD + "</productCode></summaryInfo></hotfixInfo>");
		// PCD entries dated 2019-06-01 and 2020-01-01 are dropped: the one equal to the deployed
		// date goes too. pcd2022 beats pcd2021. MEDNET has no deploy entry, so its newest,
		// mednet2019, stays. The undated entry is dropped.
		assertEquals(Arrays.asList("pcd2022", "mednet2019"), kept);
	}

	@Test
	public void keepsNewestHotfixPerNameAboveChosenFullInstall() throws Exception {
		List<String> kept = schrink(
				Installation.catalogEntry("pcd2022", PCD, "2022-01-01", "", ""),
				Installation.catalogEntry("labOld", PCD, "2021-07-01", "LAB", "2021-06-01"),
				Installation.catalogEntry("rtg3", PCD, "2022-03-01", "RTG", "2022-02-01"),
				Installation.catalogEntry("rtg4", PCD, "2022-04-01", "RTG", "2022-02-01"),
				Installation.catalogEntry("rtg2", PCD, "2022-02-15", "RTG", "2022-02-01"),
				Installation.catalogEntry("eps", MEDNET, "2015-01-01", "EPS", "2014-01-01"));
		// labOld needs 2021-06-01, which is below the chosen pcd2022 full install of 2022-01-01,
		// so it is dropped. RTG keeps rtg4, the newest of three. The MEDNET eps entry is kept
		// beside them.
		assertEquals(Arrays.asList("pcd2022", "rtg4", "eps"), kept);
	}
}
