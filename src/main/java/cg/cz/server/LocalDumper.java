/*
 * Lists .mxx files from two directories and writes them as one XML hotfixInfoCollection, turning
 * each file into a CachedMxxFile through the injected factory and dumping it to the writer. Files
 * under the data directory's web/package folder are searched recursively with origin cgmserver.
 * Files in the optional dialogup directory are taken from its top level only, with origin
 * dialogup. The constructor starts a low-priority thread that makes the same factory calls once;
 * close interrupts it and waits a bounded time.
 */
package cg.cz.server;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalDumper implements HotfixInfoCollectionDocument.ILocalDumper {

    private final Logger logger = LoggerFactory.getLogger(LocalDumper.class);

    private final Path cgmserverDataDir;
    private final Path dialogupDir;

    private final IMxxFileFactory factory;

    /**
     * Started by the constructor, so it may run at the same time as dumpLocal, with both calling
     * the factory for the same files.
     */
    private final Thread preloadJobThread;

    public LocalDumper(Path cgmserverDataDir, IMxxFileFactory factory, Path dialogupDir) {
        this.cgmserverDataDir = cgmserverDataDir;
        this.dialogupDir = dialogupDir;
        this.factory = factory;
        this.preloadJobThread = new Thread(() -> preloadJob(), "upgrade-preload-job");
        this.preloadJobThread.setPriority(Thread.MIN_PRIORITY);
        this.preloadJobThread.start();
    }

    /**
     * Runs once on the background thread; an IOException from preload is logged and ends the pass
     * early.
     */
    public void preloadJob() {
        logger.info("+preloadJob");

        try {
            preload();
        } catch (IOException e) {
            logger.error(String.format("preloadJob error :%s", e));
            e.printStackTrace();
        }

        logger.info("-preloadJob");
    }

    /**
     * The created objects are discarded, so any effect comes from what building them does inside
     * the factory.
     */
    public void preload() throws IOException {

        for (File file : getServerModuleMxxFiles()) {
            logger.info(String.format("preloading cgmserver file %s", file));
            factory.Create(file, Origin.cgmserver);
        }

        for (File file : getDialogupMxxFiles()) {
            logger.info(String.format("preloading dialogup file %s", file));
            factory.Create(file, Origin.dialogup);
        }
    }

    private Collection<File> getServerModuleMxxFiles() {
        File dir = cgmserverDataDir.resolve("web").resolve("package").toFile();
        // TrueFileFilter as the directory filter makes the search descend into all subdirectories.
        return FileUtils.listFiles(dir, new SuffixFileFilter(".mxx"), TrueFileFilter.INSTANCE);
    }

    private Collection<File> getDialogupMxxFiles() {
        Collection<File> result = null;

        // A null or nonexistent dialogup directory yields an empty list, so callers can iterate
        // without checks.
        if (dialogupDir != null) {
            File dir = dialogupDir.toFile();

            if (dir.exists()) {
                // A null directory filter in FileUtils.listFiles keeps the search to the top level
                // of the directory.
                result = FileUtils.listFiles(dir, new SuffixFileFilter(".mxx"), null);
            }
        }

        if (result == null) {
            result = new ArrayList<>();
        }

        return result;
    }

    @Override
    public void dumpLocal(String scheme,
                          String serverName,
                          int serverPort,
                          PrintWriter writer) throws IOException {

        Collection<File> files = getServerModuleMxxFiles();
        Collection<File> dialogupFiles = getDialogupMxxFiles();

        // Both origins share one root element, and each file's output goes between the opening and
        // closing tags.
        writer.write("<hotfixInfoCollection>");

        if (files != null) {

            for (File file : files) {

                // A failure on one file is logged and skipped so the rest still dump; anything
                // Dump wrote before failing stays in the writer.
                try {
                    CachedMxxFile cachedMxxFile = this.factory.Create(file, Origin.cgmserver);
                    cachedMxxFile.Dump(writer, scheme, serverName, serverPort, cgmserverDataDir);
                } catch (Exception e) {
                    logger.error(String.format("Selhalo zpracov\u0102\u02c7n\u0102\u00ad mxx souboru (cgmserver) %s kv\u0139\u017bli chyb\u00c4\u203a %s", file, e.getMessage()));
                }


            }
        }

        if (dialogupFiles != null) {
            for (File dialogupFile : dialogupFiles) {
                try {
                    CachedMxxFile cachedMxxFile = this.factory.Create(dialogupFile, Origin.dialogup);
                    cachedMxxFile.Dump(writer, scheme, serverName, serverPort, cgmserverDataDir);
                } catch (Exception e) {
                    logger.error(String.format("Selhalo zpracov\u0102\u02c7n\u0102\u00ad mxx souboru (dialogup) %s kv\u0139\u017bli chyb\u00c4\u203a %s", dialogupFile, e.getMessage()));
                }
            }
        }

        writer.write("</hotfixInfoCollection>");
    }

    @Override
    public void close() {

        logger.info("+close");

        this.preloadJobThread.interrupt();

        try {
            if (this.preloadJobThread != null) {
                logger.info("terminating patientsImportBatchJobThread");

                // Waits at most 5000 ms, and close returns afterwards even if the thread is still
                // running.
                this.preloadJobThread.join(5000);
            }

        } catch (InterruptedException e) {
            logger.error(String.format("InterruptedException in destroy of serverJobThread: %s", e.getMessage()));
        }

        logger.info("-close");
    }
}
