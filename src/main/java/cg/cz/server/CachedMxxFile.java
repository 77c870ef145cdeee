/*
 * Reads a zip archive's comment once, at construction, and later renders an XML hotfixInfo
 * fragment that describes the archive. The fragment holds the archive's URL relative to a web root
 * under the data directory, the size reported by its key, a LocalServer flag and, when local, a
 * module name. The stored comment is appended inside the element.
 */
package cg.cz.server;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

public class CachedMxxFile {
	private final String comment;
	private final CachedMxxFileKey key;

	public CachedMxxFile(CachedMxxFileKey key) throws IOException {
		File file = key.getPath().toFile();
		// The key is rebuilt from the resolved file and the original key's origin, so later path
		// and size lookups go through this new key.
		this.key = new CachedMxxFileKey(file,key.getOrigin());
		ZipFile mxxFile = new ZipFile(file);

		// The archive is closed in finally so its handle is released even if reading the comment
		// throws; the comment is null when the archive has none.
		try {
			comment = mxxFile.getComment();
		} finally {
			mxxFile.close();
		}

	}

	public CachedMxxFileKey getKey() {
		return this.key;
	}

	public String getHotfixFullFileName(
			String scheme,
			String serverName,
			int serverPort,
			Path cgmserverDataDir) {
		Path rootDir = cgmserverDataDir.resolve(Paths.get("web"));
		String rootUrl = String.format("%s://%s:%s",scheme,serverName,serverPort);
		String result = this.getKey().relativeUrl(rootDir,rootUrl);

		return result;
	}

	public String getHotfixSize() {
		return Long.toString(this.getKey().getSize());
	}

	public void Dump(
			PrintWriter writer,
			String scheme,
			String serverName,
			int serverPort,
			Path cgmserverDataDir) {
		boolean isLocalServer = getLocalServer(cgmserverDataDir);
		// Only the literal strings "true" and "false" are written for LocalServer.
		writer.write("<hotfixInfo LocalServer=\"" + (isLocalServer ? "true" : "false")+"\"");
		if(isLocalServer) {
			writer.write(" serverModule=\""+getServerModule(cgmserverDataDir)+"\"");
		}

		writer.write(">");

		writer.write("<hotfixFullFileName>");
		writer.write(this.getHotfixFullFileName(scheme, serverName, serverPort, cgmserverDataDir));
		writer.write("</hotfixFullFileName>");

		writer.write("<hotfixSize>");
		writer.write(this.getHotfixSize());
		writer.write("</hotfixSize>");

		if (comment != null) {
			// The comment is written verbatim, not escaped, so any markup it holds becomes child
			// content of hotfixInfo.
			writer.write(comment);
		}
		writer.write("</hotfixInfo>");
	}

	private String getServerModule(Path cgmserverDataDir) {
		// mxx soubory jsou vždy uloženy uprávných serverech v pøíslušným adresáøi
		String serverModule = this.key.getPath().getParent().getFileName().toString().toLowerCase();
		return serverModule;
	}

	private boolean getLocalServer(Path cgmserverDataDir) {
		boolean result = false;
		Path parentPath = this.key.getPath().getParent();
		if (this.key.getPath().getParent() != null) {
			Path parentParentPath = parentPath.getParent();
			// The check is true only when the grandparent directory's name equals "client" in any
			// letter case; a path with fewer than two parent levels gives false.
			if (parentParentPath != null &&
				parentParentPath.getFileName() != null &&
				"client".equalsIgnoreCase(parentParentPath.getFileName().toString())) {
				result = true;
			}
		}
		return result;
	}
}
