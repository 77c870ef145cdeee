/*
 * Captures a snapshot of a file's identity: its path, size, access, modification and creation
 * times read once at construction, plus its origin. equals and hashCode use all of these, so any
 * change in size or time on disk gives a different key and a cache miss. relativeUrl turns the
 * path into a download URL relative to a root directory or the dialogup prefix.
 */
package cg.cz.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

public class CachedMxxFileKey {
	/**
	 * Path segment used in URLs for files of any origin other than cgmserver.
	 */
	static final String DIALOGUP_PREFIX = "/dialogup/"; 
	private final long size;
	private final Path path;
	private final FileTime lastAccessTime;
	private final FileTime lastModifiedTime;
	private final FileTime creationTime;
	private final Origin origin;
	
	public CachedMxxFileKey(File file, Origin origin) throws IOException {
		this.path = file.toPath();
		// Attributes are read once here; a missing or unreadable file raises IOException from the
		// constructor.
		BasicFileAttributes attr = Files.readAttributes(this.path, BasicFileAttributes.class);
		
		this.size = attr.size();
		this.lastAccessTime = attr.lastAccessTime();
		this.lastModifiedTime = attr.lastModifiedTime();
		this.creationTime = attr.creationTime();
		this.origin = origin;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Requires the exact same class, so a subclass instance never equals this one.
		if (o == null || getClass() != o.getClass()) return false;

		CachedMxxFileKey that = (CachedMxxFileKey) o;

		if (this.size != that.size) return false;
		if (!this.creationTime.equals(that.creationTime)) return false;
		if (!this.path.equals(that.path)) return false;
		if (!this.lastAccessTime.equals(that.lastAccessTime)) return false;
		if (!this.lastModifiedTime.equals(that.lastModifiedTime)) return false;
		if (!this.origin.equals(that.origin)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit size into 32 bits before combining the other fields with the usual
		// multiplier 31.
		int result = (int) (size ^ (size >>> 32));
		result = 31 * result + path.hashCode();
		result = 31 * result + lastAccessTime.hashCode();
		result = 31 * result + lastModifiedTime.hashCode();
		result = 31 * result + creationTime.hashCode();
		result = 31 * result + origin.hashCode();
		return result;
	}

	public Path getPath() {
		return this.path;
	}
	
	public long getSize() {
		return this.size;
	}
	
	public FileTime getLastAccessTime() {
		return this.lastAccessTime;
	}
	
	public FileTime getLastModifiedTime() {
		return this.lastModifiedTime;
	}
	
	public FileTime getCreationTime() {
		return this.creationTime;
	}
	
	public String relativeUrl(Path rootDir, String rootUrl) {
		StringBuffer buffer = new StringBuffer(rootUrl);
		Path path = this.path;
		switch (origin) {
		case cgmserver:		
			// Starting at rootDir's name count skips exactly as many leading elements as rootDir
			// has, assuming the path lies beneath it.
			for (int i = rootDir.getNameCount(); i < path.getNameCount(); i++) {
				buffer.append("/");
				String piece = path.getName(i).getFileName().toString();
				buffer.append(piece);
			}
			break;
		default:
			buffer.append(DIALOGUP_PREFIX);
			buffer.append(path.getFileName().toString());
			break;
		}
		String result = buffer.toString();
		return result;
	}

	public Origin getOrigin() {
		return origin;
	}

}
