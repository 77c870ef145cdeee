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
		LinkedList<DeployedProduct> hotfixInfos = new LinkedList<DeployedProduct>();
		XPath xpath = XmlHelper.prepareXpath();
		NodeList hotfixInfoNodeList = (NodeList) xpath.evaluate("/deploy/product/s", this.doc.getDocumentElement(), XPathConstants.NODESET);
		for (int i = 0; i < hotfixInfoNodeList.getLength(); i++) {
			Element hotfixInfoElement = (Element) hotfixInfoNodeList.item(i);
			DeployedProduct hotfixInfo = new DeployedProduct(hotfixInfoElement);
			hotfixInfos.add(hotfixInfo);
		}
		DeployedProduct[] result = hotfixInfos.toArray(new DeployedProduct[hotfixInfos.size()]);
		return result;
	}

	public class DeployedProduct {
		Element hotfixInfoElement;

		public DeployedProduct(Element hotfixInfoElement) {
			super();
			this.hotfixInfoElement = hotfixInfoElement;
		}

		public String getProductCode() {
			String result = this.hotfixInfoElement.getAttribute("pc");
			return result;
		}

		public String getLastSaveDate() {
			String result = this.hotfixInfoElement.getAttribute("ls");
			return result;
		}
	}
}
