/*
 * Builds a throwaway server installation under a temporary root and gives the tests helpers for
 * its content. It makes the data, package and dialogup folders, writes deploy.xml files, and
 * creates catalog fragments and mxx packages. createDumper ties these paths to a CompositDumper
 * for the local and remote catalog tests.
 */
package cg.cz.server;

import cg.cz.support.SystemHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * docasna instalace CGM serveru: webapp ctyri adresare pod korenem, data, dialogup
 */
class Installation {
	static final String PC_DOKTOR = "{81F07A4F-A47E-4E0F-A75D-D24BD09BB2D8}";
	static final String MEDNET = "{0726B7A2-A8F4-4BE1-A086-A93E9A5BA5BC}";

	final Path root;
	final Path dataDir;
	final Path packageDir;
	final Path dialogupDir;

	Installation(Path root) throws IOException {
		// The war path is root/inst/appserv/webapps/upgrade. SystemHelper derives the installation
		// root and data folder from it.
		String warPath = root.resolve("inst").resolve("appserv").resolve("webapps").resolve("upgrade").toString();
		this.root = SystemHelper.getRootPath(warPath);
		this.dataDir = SystemHelper.getDataPath(warPath);
		// createDirectories returns the path and does not fail when it already exists, so the
		// fields get usable folders.
		this.packageDir = Files.createDirectories(dataDir.resolve("web").resolve("package"));
		this.dialogupDir = Files.createDirectories(root.resolve("dialogup"));
	}

	CompositDumper createDumper() {
		// Each call builds a new dumper with its own CachedMxxFileFactory. Callers close it after
		// use.
		return new CompositDumper(root, dataDir, new CachedMxxFileFactory(), dialogupDir);
	}

	static String summaryInfo(String revision, String productCode, String lastSaveDate, String hotfixName, String minProductDate) {
		// Values are concatenated without XML escaping, so callers pass plain text only.
		return "<summaryInfo><revision>" + revision + "</revision><productCode>" + productCode
				+ "</productCode><lastSaveDateString>" + lastSaveDate + "</lastSaveDateString><hotfixName>" + hotfixName
				+ "</hotfixName><minProductDate>" + minProductDate + "</minProductDate></summaryInfo>";
	}

	/** polozka katalogu download serveru */
	static String catalogEntry(String revision, String productCode, String lastSaveDate, String hotfixName, String minProductDate) {
		return "<hotfixInfo><hotfixFullFileName>http://dl/" + revision + ".mxx</hotfixFullFileName><hotfixExeFullFileName>http://dl/"
				+ revision + ".exe</hotfixExeFullFileName>" + summaryInfo(revision, productCode, lastSaveDate, hotfixName, minProductDate) + "</hotfixInfo>";
	}

	static void writeDeploy(Path root, String productCode, String lastSaveDate) throws IOException {
		// Writes one s element: pc is the deployed product code and ls its last-save date.
		Files.write(root.resolve("deploy.xml"), ("<deploy><product><s pc=\"" + productCode + "\" ls=\"" + lastSaveDate + "\"/></product></deploy>").getBytes("UTF-8"));
	}

	/** mxx balicek: zip, jehoz komentar nese summaryInfo */
	static Path mxx(Path file, String summaryInfo) throws IOException {
		Files.createDirectories(file.getParent());
		try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("setup.bin"));
			// The only entry holds the file name's bytes, so the archive is a valid zip with real
			// content.
			zip.write(file.getFileName().toString().getBytes("UTF-8"));
			zip.closeEntry();
			// A null comment leaves the archive without a comment, which the tests use for
			// packages with no summary.
			zip.setComment(summaryInfo);
		}
		return file;
	}
}
