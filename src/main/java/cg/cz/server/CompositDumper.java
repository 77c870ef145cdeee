/*
 * Combines a local dumper and a remote dumper behind one object the servlet can call. The
 * LocalDumper reads the data and dialogup directories through the given file factory. The
 * RemoteDumper reuses that same local dumper, takes remote documents from a cache-backed factory
 * rooted at data/updates/available, and shrinks output relative to the root directory. dumpLocal
 * and dumpRemote only delegate, and close releases the local dumper.
 */
package cg.cz.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;

import javax.servlet.ServletException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class CompositDumper implements HotfixInfoCollectionDocument.ILocalDumper {
	private final HotfixInfoCollectionDocument.ILocalDumper localDumper;
	private final RemoteDumper remoteDumper;
	private final Logger logger = LoggerFactory.getLogger(CompositDumper.class);

	public CompositDumper(Path cgmserverDir, Path cgmserverDataDir, IMxxFileFactory factory, Path dialogupDir) {
		logger.info(String.format("+CompositDumper|%s|%s|%s|%s",cgmserverDir,cgmserverDataDir,factory,dialogupDir));
		this.localDumper = new LocalDumper(cgmserverDataDir,factory,dialogupDir);
		// For a data directory /srv/data this resolves to /srv/data/updates/available.
		Path availableDir = cgmserverDataDir.resolve("updates").resolve("available");
		IRemoteDocumentFactory remoteDocumentFactory = new RemoteDocumentWithCacheFactory(availableDir);
		// The remote dumper receives the same local dumper instance, so local and remote output
		// come from one shared state.
		this.remoteDumper = new RemoteDumper(localDumper,remoteDocumentFactory,new Schrinker(cgmserverDir));
		logger.info(String.format("-CompositDumper|%s|%s|%s|%s",cgmserverDir,cgmserverDataDir,factory,dialogupDir));
	}

	@Override
	public void dumpLocal(
			String scheme,
			String serverName,
			int serverPort,
			PrintWriter writer) throws IOException {
		localDumper.dumpLocal(scheme, serverName, serverPort, writer);
	}

	public void dumpRemote(
			String scheme,
			String serverName,
			int serverPort,
			PrintWriter writer,
			String authorization)
			throws IOException,
			ParserConfigurationException,
			TransformerException,
			SAXException,
			ServletException,
			XPathExpressionException {
		remoteDumper.dumpRemote(scheme, serverName, serverPort, writer, authorization);
	}

	@Override
	public void close() {
		// Only the local dumper is closed here; nothing is closed on the remote dumper.
		this.localDumper.close();
	}

}
