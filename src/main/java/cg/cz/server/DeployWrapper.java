/*
 * Parses a deploy XML file once, at construction, into an in-memory DOM, with external entities
 * and external DTD loading switched off. It then exposes each /deploy/product/s element as a
 * DeployedProduct. Each DeployedProduct reads the pc and ls attributes straight from its element
 * on each call.
 */
package cg.cz.server;

import cg.cz.support.XmlHelper;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DeployWrapper {
	private final Document doc;

	public DeployWrapper(File deployFile) throws IOException, SAXException, ParserConfigurationException {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// external entities and DTDs are not resolved
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		this.doc = dBuilder.parse(deployFile);
	}

	public DeployedProduct[] getInstalledProducts() throws XPathExpressionException {
		LinkedList<DeployedProduct> deployedProducts = new LinkedList<DeployedProduct>();
		XPath xpath = XmlHelper.prepareXpath();
		// The path is absolute, so it matches only s elements under product elements of a root
		// named deploy; other layouts give an empty list.
		NodeList productNodeList = (NodeList) xpath.evaluate("/deploy/product/s", this.doc.getDocumentElement(), XPathConstants.NODESET);
		for (int i = 0; i < productNodeList.getLength(); i++) {
			Element productElement = (Element) productNodeList.item(i);
			DeployedProduct deployedProduct = new DeployedProduct(productElement);
			deployedProducts.add(deployedProduct);
		}
		// No matches give an empty array, not null.
		DeployedProduct[] result = deployedProducts.toArray(new DeployedProduct[deployedProducts.size()]);
		return result;
	}

	/**
	 * This is an inner, non-static class that keeps a live reference to the DOM element, so every
	 * value it returns is read from the parsed document.
	 */
	public class DeployedProduct {
		Element productElement;

		public DeployedProduct(Element productElement) {
			super();
			this.productElement = productElement;
		}

		public String getProductCode() {
			// Under DOM rules a missing attribute gives an empty string rather than null.
			String result = this.productElement.getAttribute("pc");
			return result;
		}

		public String getLastSaveDate() {
			String result = this.productElement.getAttribute("ls");
			return result;
		}
	}
}
