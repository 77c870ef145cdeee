/*
 * Builds a merged hotfix XML: the shrunk remote document plus every locally dumped package. A
 * local package whose revision also appears remotely takes over the remote executable file name,
 * and the remote entry is removed. The result is written out as the remote document.
 */
package cg.cz.server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public class RemoteDumper {

    public interface ISchrinker {
        void schrink(Schrinker.IHotfixInfoDocument document) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException;
    }

    private final HotfixInfoCollectionDocument.ILocalDumper inner;
    private final IRemoteDocumentFactory remoteDocumentFactory;
    private final ISchrinker schrinker;

    public RemoteDumper(HotfixInfoCollectionDocument.ILocalDumper inner, IRemoteDocumentFactory remoteDocumentFactory, ISchrinker schrinker) {
        super();
        this.inner = inner;
        this.remoteDocumentFactory = remoteDocumentFactory;
        this.schrinker = schrinker;
    }

    public void dumpRemote(String scheme,
                           String serverName,
                           int serverPort,
                           PrintWriter writer,
                           String authorization)
            throws IOException, ParserConfigurationException,
            TransformerException, SAXException, ServletException, XPathExpressionException {

        // nactu xml pro vzdalene instalacky

        HotfixInfoCollectionDocument remoteDocument = this.remoteDocumentFactory.createRemoteDocument(authorization);
        // Shrinking runs before the merge, so it only affects remote entries; local packages added
        // below are not shrunk.
        schrinker.schrink(remoteDocument);

        // ziskam xml pro lokalni dostupne mtodule
        HotfixInfoCollectionDocument localDoc = HotfixInfoCollectionDocument.createFromDumper(this.inner, scheme, serverName, serverPort);

        HotfixInfoElement[] localPackageElements = localDoc.getHotfixInfos();

        // Each local element is added whether or not a remote match exists. A match only
        // contributes its executable file name and is removed first, so that revision is not
        // listed twice.
        for (HotfixInfoElement localPackageElement : localPackageElements) {
            String localPackageRevision = localPackageElement.getRevision();

            HotfixInfoElement foundRemotePackageElement =
                    remoteDocument.findHotfixInfoElementByRevision(localPackageRevision);

            if (foundRemotePackageElement != null) {
                String sfxUrl = foundRemotePackageElement.getHotfixExeFullFileName();
                localPackageElement.setHotfixExeFullFileName(sfxUrl);

                remoteDocument.removeHotfixInfo(foundRemotePackageElement);
            }

            remoteDocument.addHotfixInfo(localPackageElement);
        }

        remoteDocument.writeToWriter(writer);
    }
}
