/*
 * Wraps MxxFileFactory with a 100-entry LRUCache keyed by path, size, timestamps and origin, so a
 * file changed on disk yields a new key and is re-created, while an unchanged file reuses its
 * cached object.
 */
package cg.cz.server;

import java.io.File;
import java.io.IOException;

public class CachedMxxFileFactory implements IMxxFileFactory {
	private final LRUCache<CachedMxxFileKey,CachedMxxFile> cache;
	private final MxxFileFactory inner;
	
	public CachedMxxFileFactory() {
		this.cache = new LRUCache<CachedMxxFileKey,CachedMxxFile>(100);
		this.inner = new MxxFileFactory();
	}
	
	@Override
	public CachedMxxFile Create(File file, Origin origin) throws IOException {
		CachedMxxFileKey key = new CachedMxxFileKey(file,origin);
		CachedMxxFile result;
		
		// The lock makes check-then-create atomic across request threads; inner.Create runs while
		// holding it.
		synchronized(this.cache) {
			if (this.cache.containsKey(key)) {
				result = this.cache.get(key);
			}	else {
				result = inner.Create(file,origin);
				this.cache.put(result.getKey(),result);
			}
		}
		
		return result;
	}
}
