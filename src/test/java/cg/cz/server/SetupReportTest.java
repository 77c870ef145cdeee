/*
 * Fills the dialogup and package folders with mxx packages and renders the setup report through
 * HotfixUpgradeWrapper.regerateReport. It checks the per-product headings and the setup.exe
 * command lines. The dumper is closed in finally even when rendering fails.
 */
package cg.cz.server;

import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SetupReportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportListsNewestPackageOfEachHotfixNameWithFullInstallFirst() throws Exception {
		Installation inst = new Installation(tmp.getRoot().toPath());
		String pcd = Installation.PC_DOKTOR;
		Installation.mxx(inst.dialogupDir.resolve("full2019.mxx"), Installation.summaryInfo("r1", pcd, "2019-01-01", "", ""));
		// Dated after full2019, so only full2020 should appear as the full install.
		Installation.mxx(inst.dialogupDir.resolve("full2020.mxx"), Installation.summaryInfo("r2", pcd, "2020-01-01", "", ""));
		Installation.mxx(inst.dialogupDir.resolve("lab1.mxx"), Installation.summaryInfo("r3", pcd, "2020-02-01", "LAB", "2020-01-01"));
		// lab2 is newer than lab1 with the same name LAB, so only lab2 is listed.
		Installation.mxx(inst.dialogupDir.resolve("lab2.mxx"), Installation.summaryInfo("r4", pcd, "2020-03-01", "LAB", "2020-01-01"));
		Installation.mxx(inst.dialogupDir.resolve("rtg.mxx"), Installation.summaryInfo("r5", pcd, "2020-04-01", "RTG-\u010c", "2020-01-01"));
		// The hotfix names differ only in their last Czech letter. Both rtg packages are expected
		// as separate names, which shows names are not folded together.
		Installation.mxx(inst.dialogupDir.resolve("rtg2.mxx"), Installation.summaryInfo("r7", pcd, "2020-05-01", "RTG-\u0158", "2020-01-01"));
		// A package with no summary should not appear in any command line.
		Installation.mxx(inst.dialogupDir.resolve("nocomment.mxx"), null);
		Installation.mxx(inst.packageDir.resolve("client").resolve("mednet").resolve("eps.mxx"),
				Installation.summaryInfo("r6", Installation.MEDNET, "2021-01-01", "EPS", "2020-01-01"));

		CompositDumper dumper = inst.createDumper();
		StringWriter out = new StringWriter();
		try {
			HotfixUpgradeWrapper.regerateReport(dumper, "http", "srv", 80, new PrintWriter(out));
		} finally {
			dumper.close();
		}
		String report = out.toString();

		String setup = "\t\"C:\\program files (x86)\\dialog mis\\setup.exe\" -g 1 -y ";
		String url = "http://srv:80/dialogup/";
		assertTrue(report, report.contains("*** PRODUKT: PC DOKTOR"));
		// Expected command line without the full install: the newest package of each hotfix name,
		// joined by "|".
		assertTrue(report, report.contains(setup + "\"" + url + "lab2.mxx|" + url + "rtg.mxx|" + url + "rtg2.mxx\""));
		// The same list with the full install placed first.
		assertTrue(report, report.contains(setup + "\"" + url + "full2020.mxx|" + url + "lab2.mxx|" + url + "rtg.mxx|" + url + "rtg2.mxx\""));
		assertTrue(report, report.contains("*** PRODUKT: MEDNET"));
		// A package under the package folder is addressed below /package/ instead of /dialogup/.
		assertTrue(report, report.contains(setup + "\"http://srv:80/package/client/mednet/eps.mxx\""));
	}
}
