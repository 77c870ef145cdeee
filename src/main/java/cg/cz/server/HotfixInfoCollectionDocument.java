/*
 * Holds a DOM whose root element directly contains hotfixInfo entries. The DOM is built either
 * from an HTTP download or from a local dumper's output captured in memory and parsed. Through
 * Schrinker.IHotfixInfoDocument, callers list entries, find one by its summaryInfo/revision,
 * remove entries or import them from another document. The edited tree can then be serialized to a
 * writer or a file. The parser is set so that external entities and external DTDs are not loaded.
 */
package cg.cz.server;

import cg.cz.support.XmlHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedList;

import javax.servlet.ServletException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HotfixInfoCollectionDocument implements Schrinker.IHotfixInfoDocument {
	private final Document doc;

	public HotfixInfoCollectionDocument(
			InputStream is) throws ParserConfigurationException, SAXException, IOException {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// external entities and DTDs are not resolved
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		this.doc = db.parse(is);
	}

	public static HotfixInfoCollectionDocument createFromWeb(
			String authorization) throws ParserConfigurationException, IOException, ServletException, SAXException {
		HotfixInfoCollectionDocument result = null;

		CloseableHttpClient httpClient = HttpClients.createDefault();

		try {
			// The upgrade.downloadServerUrl system property overrides the default address.
			String url = System.getProperty("upgrade.downloadServerUrl", "http://updates.example/upgrade/upgrade.php");
			HttpGet httpGet = new HttpGet(url);

			httpGet.addHeader("Authorization",authorization);
			CloseableHttpResponse response = httpClient.execute(httpGet);
			try {
				int statusCode = response.getStatusLine().getStatusCode();
				// Any status other than 200 throws before the body is touched, so an error page is
				// never parsed as a hotfix list.
				if(200 != statusCode) {
					throw new ServletException("Nepoda\u0139\u2122ilo se na\u00c4\u0164\u0102\u00adst dokument z download serveru");
				}
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				// Parsing happens inside the try because the content stream belongs to the
				// response, which is closed in the finally below.
				result = new HotfixInfoCollectionDocument(is);
			} finally {
				response.close();
			}
		} finally {
			httpClient.close();
		}
		// On normal return the result is never null, since every failure path throws.
		return result;
	}

	public static HotfixInfoCollectionDocument createFromDumper(
			ILocalDumper inner,
			String scheme,
			String serverName,
			int serverPort)
			throws ParserConfigurationException, IOException, SAXException {
		ByteArrayOutputStream localDocument = new ByteArrayOutputStream();
		// The writer encodes as UTF-8 into the byte buffer, which the parser then reads back.
		PrintWriter localWriter = new PrintWriter(new OutputStreamWriter(localDocument,StandardCharsets.UTF_8), true);
		inner.dumpLocal(scheme, serverName, serverPort, localWriter);
		// Flushing pushes any buffered characters into the byte array before it is copied; without
		// it the parser could see a truncated document.
		localWriter.flush();
		byte[] ba = localDocument.toByteArray();
		ByteArrayInputStream is = new ByteArrayInputStream(ba);
		HotfixInfoCollectionDocument result = new HotfixInfoCollectionDocument(is);
		return result;
	}

	@Override
	public HotfixInfoElement[] getHotfixInfos() throws XPathExpressionException {
		LinkedList<HotfixInfoElement> hotfixInfos = new LinkedList<HotfixInfoElement>();
		XPath xpath = XmlHelper.prepareXpath();
		// The path is relative to the root, so only its direct hotfixInfo children are listed, in
		// document order.
		NodeList hotfixInfoNodeList = (NodeList) xpath.evaluate("hotfixInfo", this.doc.getDocumentElement(), XPathConstants.NODESET);
		for (int i = 0; i < hotfixInfoNodeList.getLength(); i++) {
			Element hotfixInfoElement = (Element) hotfixInfoNodeList.item(i);
			HotfixInfoElement hotfixInfo = new HotfixInfoElement(hotfixInfoElement);
			hotfixInfos.add(hotfixInfo);
		}
		HotfixInfoElement[] result = hotfixInfos.toArray(new HotfixInfoElement[hotfixInfos.size()]);
		return result;
	}

	public void writeToWriter(
			PrintWriter writer) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		Result output = new StreamResult(writer);
		Source input = new DOMSource(this.doc);

		transformer.transform(input, output);
	}

	public HotfixInfoElement findHotfixInfoElementByRevision(
			String revision) throws XPathExpressionException {
		HotfixInfoElement result = null;
		XPath xpath = XmlHelper.prepareXpath();
		// For revision "123" the query is hotfixInfo[summaryInfo/revision="123"], and a NODE
		// result returns the first match in document order, or null.
		String xpathQuery = String.format("hotfixInfo[summaryInfo/revision=\"%s\"]", revision);
		Node hotfixInfoNode = (Node) xpath.evaluate(xpathQuery, this.doc.getDocumentElement(), XPathConstants.NODE);
		if ((hotfixInfoNode != null) && (hotfixInfoNode instanceof Element)) {
			result = new HotfixInfoElement((Element) hotfixInfoNode);
		}
		return result;
	}

	@Override
	public void removeHotfixInfo(
			HotfixInfoElement foundRemotePackageElement) {
		// The element is detached from its own parent, so it must currently sit in a tree; an
		// element with no parent would raise a NullPointerException here.
		foundRemotePackageElement.getElement().getParentNode().removeChild(foundRemotePackageElement.getElement());

	}

	public void addHotfixInfo(
			HotfixInfoElement localPackageElement) {
		// A deep import is needed because a node from another Document cannot be appended
		// directly; the copy, not the original, is added at the end of the root.
		Node importedNode = this.doc.importNode(localPackageElement.getElement(), true);
		this.doc.getDocumentElement().appendChild(importedNode);
	}

	public void writeToFile(
			Path cachePath) throws TransformerException {
		// A default Transformer copies the tree unchanged, replacing any existing file content at
		// that path.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		Result output = new StreamResult(cachePath.toFile());
		Source input = new DOMSource(this.doc);

		transformer.transform(input, output);
	}

	/**
	 * createFromDumper uses only dumpLocal, which must write a complete, well-formed document to
	 * the given writer.
	 */
	public interface ILocalDumper {
		void dumpLocal(
				String scheme,
				String serverName,
				int serverPort,
				PrintWriter writer) throws IOException;

		void close();
	}
}
