/*
 * Builds a CachedMxxFile for a given file and its origin.
 */
package cg.cz.server;

import java.io.File;
import java.io.IOException;

public interface IMxxFileFactory
{
    CachedMxxFile Create(File file, Origin origin) throws IOException;
}
