/*
 * Checks the local catalog that CompositDumper.dumpLocal writes. It lays out a server module, a
 * plain package, a dialogup package, a broken file and a package with no comment. Then it asserts
 * the exact hotfixInfo element each one should produce. The dumper is closed in finally.
 */
package cg.cz.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpgradeLocalTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dumpLocalListsServerModuleAndDialogupPackages() throws Exception {
		Installation inst = new Installation(tmp.getRoot().toPath());
		String moduleInfo = Installation.summaryInfo("r1", Installation.PC_DOKTOR, "2021-01-01", "", "");
		String packageInfo = Installation.summaryInfo("r2", Installation.PC_DOKTOR, "2021-02-01", "LAB", "2021-01-01");
		String dialogupInfo = Installation.summaryInfo("r3", Installation.MEDNET, "2021-03-01", "", "");
		// A package below package/client/<module> is expected with LocalServer="true" and
		// serverModule "modul1", the folder name in lower case.
		Path module = Installation.mxx(inst.packageDir.resolve("client").resolve("Modul1").resolve("full.mxx"), moduleInfo);
		// Directly in the package folder: LocalServer="false", URL below /package/.
		Path plain = Installation.mxx(inst.packageDir.resolve("lab.mxx"), packageInfo);
		Path dialogup = Installation.mxx(inst.dialogupDir.resolve("mednet.mxx"), dialogupInfo);
		// Not a zip, so no element is expected for it. That is why the final count is four, not
		// five.
		Files.write(inst.packageDir.resolve("broken.mxx"), "not a zip".getBytes("UTF-8"));
		// With no zip comment, the element holds only the file name and size.
		Path noComment = Installation.mxx(inst.dialogupDir.resolve("nocomment.mxx"), null);

		CompositDumper dumper = inst.createDumper();
		StringWriter out = new StringWriter();
		try {
			dumper.dumpLocal("http", "srv", 8080, new PrintWriter(out));
		} finally {
			dumper.close();
		}
		String xml = out.toString();

		assertTrue(xml, xml.startsWith("<hotfixInfoCollection>") && xml.endsWith("</hotfixInfoCollection>"));
		// The element carries the module's file size and its summaryInfo unchanged.
		assertTrue(xml, xml.contains("<hotfixInfo LocalServer=\"true\" serverModule=\"modul1\">"
				+ "<hotfixFullFileName>http://srv:8080/package/client/Modul1/full.mxx</hotfixFullFileName>"
				+ "<hotfixSize>" + Files.size(module) + "</hotfixSize>" + moduleInfo + "</hotfixInfo>"));
		assertTrue(xml, xml.contains("<hotfixInfo LocalServer=\"false\">"
				+ "<hotfixFullFileName>http://srv:8080/package/lab.mxx</hotfixFullFileName>"
				+ "<hotfixSize>" + Files.size(plain) + "</hotfixSize>" + packageInfo + "</hotfixInfo>"));
		assertTrue(xml, xml.contains("<hotfixInfo LocalServer=\"false\">"
				+ "<hotfixFullFileName>http://srv:8080/dialogup/mednet.mxx</hotfixFullFileName>"
				+ "<hotfixSize>" + Files.size(dialogup) + "</hotfixSize>" + dialogupInfo + "</hotfixInfo>"));
		assertTrue(xml, xml.contains("<hotfixInfo LocalServer=\"false\">"
				+ "<hotfixFullFileName>http://srv:8080/dialogup/nocomment.mxx</hotfixFullFileName>"
				+ "<hotfixSize>" + Files.size(noComment) + "</hotfixSize></hotfixInfo>"));
		// Splitting on "<hotfixInfo " gives one piece more than there are elements. Four elements
		// give five pieces.
		assertEquals(xml, 4, xml.split("<hotfixInfo ").length - 1);
	}
}
