/*
 * Creates a new XPath evaluator from the default factory on each call.
 */
package cg.cz.support;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

public class XmlHelper {

    public static XPath prepareXpath() {
        return XPathFactory.newInstance().newXPath();
    }
}
