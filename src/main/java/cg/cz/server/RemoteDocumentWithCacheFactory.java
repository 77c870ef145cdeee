/*
 * Supplies the hotfix collection document for a user, keeping a per-user XML copy in
 * `availableDir`. The user name comes from the authorization header. A cached file younger than
 * one minute is parsed and returned. Otherwise, or if parsing fails, the document is fetched from
 * the web and written back to the cache. Without a usable user name, nothing is cached and every
 * call fetches.
 */
package cg.cz.server;

import cg.cz.support.HttpHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import javax.servlet.ServletException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class RemoteDocumentWithCacheFactory implements IRemoteDocumentFactory {

    final Logger logger = LoggerFactory.getLogger(RemoteDocumentWithCacheFactory.class);

    private final Path availableDir;

    public RemoteDocumentWithCacheFactory(Path availableDir) {
        super();
        this.availableDir = availableDir;
    }

    /**
     * A file modified 30 s ago has age PT30S, which is under PT1M, so it is fresh; at 90 s it is
     * stale. A null path or a missing file is never fresh. An unreadable timestamp becomes
     * `Instant.MIN`, which gives a huge age and therefore counts as stale.
     */
    boolean isCachedFileFresh(Path cachePath) {
        boolean result = false;

        if (cachePath != null && Files.exists(cachePath)) {

            Instant cacheFileLastModified = null;

            try {
                cacheFileLastModified = Files.getLastModifiedTime(cachePath).toInstant();
            } catch (IOException e) {
                cacheFileLastModified = Instant.MIN;
            }

            Instant now = new Date().toInstant();

            logger.debug("now:" + now.toString());
            logger.debug("cacheFileLastModified:" + cacheFileLastModified.toString());

            Duration cacheFileAge = Duration.between(cacheFileLastModified, now);

            logger.debug("cacheFileAge:" + cacheFileAge.toString());

            result = cacheFileAge.compareTo(Duration.ofMinutes(1)) < 0;

            logger.debug("documentIsFresh:" + result);
        }

        return result;
    }

    @Override
    public HotfixInfoCollectionDocument createRemoteDocument(String authorization)
            throws ParserConfigurationException, SAXException, ServletException, IOException {
        HotfixInfoCollectionDocument result = null;

        String userName = HttpHelper.extractUserNameFromAuthorizationHeader(authorization);

        Path cachePath = getCachePath(userName);

        if (isCachedFileFresh(cachePath)) {
            InputStream is = new FileInputStream(cachePath.toFile());
            // A parse failure is only logged and leaves `result` null, which sends control to the
            // web fetch below instead of failing the request.
            try {
                result = new HotfixInfoCollectionDocument(is);
            } catch (Exception e) {
                logger.error("selhalo na\u00c4\u0164ten\u0102\u00ad MxxDocument", e);
            } finally {
                is.close();
            }
        }

        if (result == null) {
            result = HotfixInfoCollectionDocument.createFromWeb(authorization);

            // When `cachePath` is null, the fetched document is returned without being cached. A
            // failed cache write is logged but still returns the fetched document.
            if (cachePath != null) {
                try {
                    result.writeToFile(cachePath);
                } catch (TransformerException e) {
                    logger.error("selhalo writeToFile", e);
                }
            }
        }

        return result;
    }

    /**
     * Normalizing both paths before the `startsWith` check keeps the file inside `availableDir`.
     * For example, user "../x" resolves to the parent directory's x.xml, which fails the check and
     * yields null. An empty or null name also yields null.
     */
    private Path getCachePath(String userName) {
        Path cachePath = null;

        if (userName != null && userName.length() > 0) {

            Path baseDir = this.availableDir.toAbsolutePath().normalize();
            Path candidate = baseDir.resolve(userName + ".xml").normalize();

            if (candidate.startsWith(baseDir) && !candidate.equals(baseDir)) {
                cachePath = candidate;
            }
        }

        return cachePath;
    }
}
