/*
 * Builds a new CachedMxxFile on every call from a key that combines the file and its origin; the
 * factory itself holds no state.
 */
package cg.cz.server;

import java.io.File;
import java.io.IOException;

public class MxxFileFactory implements IMxxFileFactory {

    @Override
    public CachedMxxFile Create(File file, Origin origin) throws IOException {
        CachedMxxFileKey key = new CachedMxxFileKey(file, origin);

        CachedMxxFile result = new CachedMxxFile(key);

        return result;
    }
}
