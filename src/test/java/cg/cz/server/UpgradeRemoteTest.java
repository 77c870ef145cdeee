/*
 * Checks dumpRemote against an embedded HTTP server that stands for the download server. The
 * server records each Authorization header it receives. setUp points the upgrade.downloadServerUrl
 * property at that server, writes a deploy date and places local packages. The tests then check
 * the shrunk catalog merged with the local packages, the per-user caching of the downloaded
 * catalog, and the error when the server refuses. tearDown closes the dumper, stops the server and
 * clears the property, so each test starts clean.
 */
package cg.cz.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.servlet.ServletException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

public class UpgradeRemoteTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String PCD = Installation.PC_DOKTOR;
	/**
	 * Three PCD full installs, an old LAB hotfix and an RTG hotfix. This is the raw catalog that
	 * the shrinking must reduce.
	 */
	private static final String CATALOG = "<hotfixInfoCollection>"
			+ Installation.catalogEntry("pcd2019", PCD, "2019-06-01", "", "")
			+ Installation.catalogEntry("pcd2021", PCD, "2021-01-01", "", "")
			+ Installation.catalogEntry("pcd2022", PCD, "2022-01-01", "", "")
			+ Installation.catalogEntry("labOld", PCD, "2021-07-01", "LAB", "2021-06-01")
			+ Installation.catalogEntry("rtg", PCD, "2022-03-01", "RTG", "2022-02-01")
			+ "</hotfixInfoCollection>";

	/**
	 * One entry per request reaching the catalog context, so its size counts downloads.
	 */
	private final List<String> authorizations = new ArrayList<>();
	private HttpServer server;
	private Installation inst;
	private CompositDumper dumper;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the URL.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/upgrade/upgrade.php", exchange -> {
			authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] body = CATALOG.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/denied", exchange -> {
			// Status 401 with length -1 sends no body.
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
		});
		server.start();
		System.setProperty("upgrade.downloadServerUrl", "http://localhost:" + server.getAddress().getPort() + "/upgrade/upgrade.php");

		inst = new Installation(tmp.getRoot().toPath());
		// Cached catalogs are written here; catalogIsCachedPerUserForAMinute reads alice.xml from
		// it.
		Files.createDirectories(inst.dataDir.resolve("updates").resolve("available"));
		// PCD deployed at 2020-01-01, so catalog full installs must be newer than this.
		Installation.writeDeploy(inst.root, PCD, "2020-01-01");
		// A local copy of the catalog's rtg revision, so the answer can point at the local server
		// for it.
		Installation.mxx(inst.dialogupDir.resolve("rtg.mxx"), Installation.summaryInfo("rtg", PCD, "2022-03-01", "RTG", "2022-02-01"));
		// Present only locally, under the package folder.
		Installation.mxx(inst.packageDir.resolve("client").resolve("mednet").resolve("eps.mxx"),
				Installation.summaryInfo("eps", Installation.MEDNET, "2021-01-01", "EPS", "2020-01-01"));
		dumper = inst.createDumper();
	}

	@After
	public void tearDown() {
		dumper.close();
		server.stop(0);
		System.clearProperty("upgrade.downloadServerUrl");
	}

	private static String basic(String user) {
		// Every user gets the same password; only the user name part changes between tests.
		return "Basic " + Base64.getEncoder().encodeToString((user + ":secret").getBytes());
	}

	private Document dumpRemote(String authorization) throws Exception {
		StringWriter out = new StringWriter();
		// The answer is parsed as XML, so malformed output fails here.
		dumper.dumpRemote("http", "srv", 80, new PrintWriter(out), authorization);
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(out.toString().getBytes("UTF-8")));
	}

	@Test
	public void answerIsShrunkCatalogMergedWithLocalPackages() throws Exception {
		Document answer = dumpRemote(basic("alice"));
		XPath xpath = XPathFactory.newInstance().newXPath();

		NodeList revisions = (NodeList) xpath.evaluate("/hotfixInfoCollection/hotfixInfo/summaryInfo/revision", answer, XPathConstants.NODESET);
		List<String> kept = new ArrayList<>();
		for (int i = 0; i < revisions.getLength(); i++) {
			kept.add(revisions.item(i).getTextContent());
		}
		// pcd2019 falls below the deploy date and pcd2021 is older than pcd2022. labOld's minimum
		// date 2021-06-01 is below pcd2022. The local eps then follows, and rtg comes last.
		assertEquals(Arrays.asList("pcd2022", "eps", "rtg"), kept);
		assertEquals("http://srv:80/dialogup/rtg.mxx", xpath.evaluate("//hotfixInfo[summaryInfo/revision='rtg']/hotfixFullFileName", answer));
		// The mxx URL is taken from the local package, but the exe URL stays the catalog's.
		assertEquals("http://dl/rtg.exe", xpath.evaluate("//hotfixInfo[summaryInfo/revision='rtg']/hotfixExeFullFileName", answer));
		assertEquals("false", xpath.evaluate("//hotfixInfo[summaryInfo/revision='rtg']/@LocalServer", answer));
		// The caller's header is forwarded to the download server unchanged.
		assertEquals(basic("alice"), authorizations.get(0));
	}

	@Test
	public void catalogIsCachedPerUserForAMinute() throws Exception {
		dumpRemote(basic("alice"));
		dumpRemote(basic("alice"));
		// The second call for the same user is served without a new request.
		assertEquals(1, authorizations.size());
		// The cached file is named after the user name taken from the header. It holds the raw
		// catalog, including the pcd2019 entry that shrinking removes.
		Path cached = inst.dataDir.resolve("updates").resolve("available").resolve("alice.xml");
		assertTrue(new String(Files.readAllBytes(cached), "UTF-8").contains("pcd2019"));

		dumpRemote(basic("bob"));
		// A different user misses the cache and triggers a second download.
		assertEquals(2, authorizations.size());
	}

	@Test(expected = ServletException.class)
	public void downloadServerRefusalEndsInServletException() throws Exception {
		// Pointing the URL at the 401 context makes the download fail, and dumpRemote must report
		// it as a ServletException.
		System.setProperty("upgrade.downloadServerUrl", "http://localhost:" + server.getAddress().getPort() + "/denied");
		dumpRemote(basic("carol"));
	}
}
