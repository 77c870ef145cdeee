/*
 * Declares a factory that builds a hotfix catalog document for the caller named by an HTTP
 * Authorization header value.
 */
package cg.cz.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public interface IRemoteDocumentFactory {
    HotfixInfoCollectionDocument createRemoteDocument(String authorization) throws ParserConfigurationException, SAXException, ServletException, IOException;
}
