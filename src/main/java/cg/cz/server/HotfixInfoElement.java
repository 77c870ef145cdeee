/*
 * Wraps a DOM element that describes one hotfix, and reads or writes the text of named elements
 * below it. Summary fields come from under a single summaryInfo descendant. The executable file
 * name is looked up directly under the wrapped element. Lookups use getElementsByTagName, so
 * matches at any depth count, and every reader returns null unless exactly one match exists.
 */
package cg.cz.server;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HotfixInfoElement {
	/**
	 * Edits made through the setter change the owner document in place.
	 */
	private final Element hotfixInfoElement;

	public HotfixInfoElement(Element hotfixInfoElement) {
		this.hotfixInfoElement = hotfixInfoElement;
	}

	public Element getElement() {
		return hotfixInfoElement;
	}

	/**
	 * Returns null for zero or duplicate matches; an element with no text gives an empty string,
	 * not null.
	 */
	public String getHotfixExeFullFileName() {
		String result = null;

		NodeList hotfixExeFullFileNameElements = hotfixInfoElement.getElementsByTagName("hotfixExeFullFileName");

		if (hotfixExeFullFileNameElements.getLength() == 1) {
			Node hotfixExeFullFileNameNode = hotfixExeFullFileNameElements.item(0);

			if (hotfixExeFullFileNameNode instanceof Element) {

				result = hotfixExeFullFileNameNode.getTextContent();
			}
		}

		return result;
	}

	public void setHotfixExeFullFileName(String fullFileName) {
		Node hotfixExeFullFileNameNode;

		NodeList hotfixExeFullFileNameElements = hotfixInfoElement.getElementsByTagName("hotfixExeFullFileName");

		if (hotfixExeFullFileNameElements.getLength() == 1) {
			hotfixExeFullFileNameNode = hotfixExeFullFileNameElements.item(0);
		} else {

			// With zero or several existing matches, a new element is appended as a direct child,
			// so after duplicates the getter still returns null.
			hotfixExeFullFileNameNode = hotfixInfoElement.getOwnerDocument().createElement("hotfixExeFullFileName");
			hotfixInfoElement.appendChild(hotfixExeFullFileNameNode);
		}

		// setTextContent replaces all existing children of the node with one text node.
		hotfixExeFullFileNameNode.setTextContent(fullFileName);

	}

	public String getRevision() {
		String result = getSummaryInfoElementString("revision");
		return result;
	}

	public String getLastSaveDateString() {
		String result = getSummaryInfoElementString("lastSaveDateString");
		return result;
	}

	public String getProductCode() {
		String result = getSummaryInfoElementString("productCode");
		return result;
	}

	public String getHotfixName() {
		String result = getSummaryInfoElementString("hotfixName");
		return result;
	}

	public String getMinProductDate() {
		String result = getSummaryInfoElementString("minProductDate");
		return result;
	}

	public String getInstallType() {
		String result = getSummaryInfoElementString("installType");
		return result;
	}

	/**
	 * Needs exactly one summaryInfo and, below it, exactly one element of the given name; for
	 * example, two revision elements make getRevision return null.
	 */
	private String getSummaryInfoElementString(String summaryInfoElementName) {
		String result = null;

		NodeList summaryInfoElements = hotfixInfoElement.getElementsByTagName("summaryInfo");

		if (summaryInfoElements.getLength() == 1) {
			Node summaryInfoNode = summaryInfoElements.item(0);

			if (summaryInfoNode instanceof Element) {

				NodeList matchingElements = ((Element) summaryInfoNode).getElementsByTagName(summaryInfoElementName);

				if (matchingElements.getLength() == 1) {

					Node matchingNode = matchingElements.item(0);

					if (matchingNode instanceof Element) {
						result = matchingNode.getTextContent();
					}
				}
			}
		}

		return result;
	}

	public boolean isFullInstall() {
		String hotfixName = getHotfixName();

		// True when hotfixName is missing, duplicated or empty; for example, an empty hotfixName
		// element gives "" and so counts as a full install.
		boolean result = hotfixName == null || "".equals(hotfixName);

		return result;
	}

}
