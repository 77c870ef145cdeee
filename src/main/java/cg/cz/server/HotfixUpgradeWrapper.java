/*
 * Turns an XML list of hotfix packages into a per-product report of installer command lines. The
 * constructor parses the XML once into a DOM that `getAvailablePackages` then reads. That method
 * wraps each `hotfixInfo` element in a `HotfixInfo`, whose getters run a fresh XPath query against
 * the element on every call. `regerateReport` ties these together: it asks a local dumper for the
 * XML, re-parses it, de-duplicates and groups the packages by product code, then prints two setup
 * command lines for each product.
 */
package cg.cz.server;

import cg.cz.support.HotfixInfoDistinctWrapper;
import cg.cz.support.SystemHelper;
import cg.cz.support.XmlHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HotfixUpgradeWrapper {
    private static final Logger logger = LoggerFactory.getLogger(HotfixUpgradeWrapper.class);

    private final Document doc;

    /**
     * Parses the whole input at once; a malformed document fails here with `SAXException`, so a
     * constructed wrapper always holds a parsed `doc`.
     */
    public HotfixUpgradeWrapper(InputSource inputsource) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // no DTDs, so no external entities get resolved
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        doc = dBuilder.parse(inputsource);
    }

    public static void regerateReport(HotfixInfoCollectionDocument.ILocalDumper dumper, String scheme, String serverName, int serverPort, PrintWriter outputWriter) throws IOException, SAXException, ParserConfigurationException, XPathExpressionException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));) {

            dumper.dumpLocal(scheme, serverName, serverPort, writer);
            // Both flushes must happen before `toByteArray`; otherwise output still buffered in
            // the `PrintWriter` would be missing from the parsed copy.
            writer.flush();
            out.flush();

            try (
                    ByteArrayInputStream input = new ByteArrayInputStream(out.toByteArray());
                    InputStreamReader inputStreamReader = new InputStreamReader(input, StandardCharsets.UTF_8);
            ) {

                InputSource inputSource = new InputSource(inputStreamReader);
                HotfixUpgradeWrapper hotfixUpgradeWrapper = new HotfixUpgradeWrapper(inputSource);

                HotfixInfo[] availablePackages = hotfixUpgradeWrapper.getAvailablePackages();

                // Sorting comes before `distinct`, so the first wrapper of each equal group is
                // kept. `groupingBy` keeps that sorted order inside each list, but the order of
                // products follows the map, not the sort.
                Map<String, List<HotfixInfo>> availablePackagesByProduct =
                        Arrays.stream(availablePackages)
                                .sorted(HotfixInfoDistinctWrapper::comparator)
                                .map((p) -> new HotfixInfoDistinctWrapper(p))
                                .distinct()
                                .map((p) -> p.getPackage())
                                .collect(Collectors.groupingBy(HotfixInfo::getProductCode));

                // Reverses each product's list in place, so packages are listed opposite to the
                // comparator's order. For example, a sorted list A, B, C is printed as C, B, A.
                for (List<HotfixInfo> packages : availablePackagesByProduct.values()) {
                    Collections.reverse(packages);
                }

                for (Map.Entry<String, List<HotfixInfo>> entry : availablePackagesByProduct.entrySet()) {

                    // produkt
                    outputWriter.println("");
                    outputWriter.println(String.format("*** PRODUKT: %s",
                            SystemHelper.resolveProductName(entry.getKey())));

                    String urlsWithFullInstall =
                            String.join("|",
                                    entry.getValue().stream().map(HotfixInfo::getHotfixFullFileName).toArray(String[]::new));
                    // `getHotfixName` yields "" when the node is missing, so such packages appear
                    // only in the full-install line. For example, with A (name "x") and B (no
                    // name), the full line is "A|B" and this one is "A".
                    String urlsWithoutFullInstall =
                            String.join("|",
                                    entry.getValue()
                                            .stream().filter((p) -> !"".equals(p.getHotfixName()))
                                            .map(HotfixInfo::getHotfixFullFileName).toArray(String[]::new));

                    // Both printed commands use this fixed installer path and the same `-g 1 -y`
                    // switches; only the `|`-joined list of files differs between them.
                    final String SETUP_PATH = "C:\\program files (x86)\\dialog mis\\setup.exe";

                    outputWriter.println("- bez pln\u0102\u00a9 instalace");
                    outputWriter.println(String.format("\t\"%s\" -g 1 -y \"%s\"", SETUP_PATH, urlsWithoutFullInstall));
                    outputWriter.println("- s plnou instalac\u0102\u00ad");
                    outputWriter.println(String.format("\t\"%s\" -g 1 -y \"%s\"", SETUP_PATH, urlsWithFullInstall));

                    outputWriter.println("");

                }

            }
        }

    }

    public HotfixInfo[] getAvailablePackages() throws XPathExpressionException {
        LinkedList<HotfixInfo> hotfixInfos = new LinkedList<>();

        XPath xpath = XmlHelper.prepareXpath();

        // The `[summaryInfo]` predicate skips `hotfixInfo` elements that have no `summaryInfo`
        // child, so those never become `HotfixInfo` objects.
        NodeList hotfixInfoNodeList =
                (NodeList) xpath.evaluate("/hotfixInfoCollection/hotfixInfo[summaryInfo]", doc.getDocumentElement(), XPathConstants.NODESET);

        for (int i = 0; i < hotfixInfoNodeList.getLength(); i++) {
            Element hotfixInfoElement = (Element) hotfixInfoNodeList.item(i);

            HotfixInfo hotfixInfo = new HotfixInfo(hotfixInfoElement);

            hotfixInfos.add(hotfixInfo);
        }

        HotfixInfo[] result = hotfixInfos.toArray(new HotfixInfo[hotfixInfos.size()]);

        return result;
    }

    /**
     * Non-static inner class that keeps only a reference to its DOM element. Each getter
     * re-queries that element, so values reflect the DOM at the time of the call. A missing node
     * gives null, except for `getHotfixName`, which gives "".
     */
    public class HotfixInfo {

        Element hotfixInfoElement;

        public HotfixInfo(Element hotfixInfoElement) {
            super();
            this.hotfixInfoElement = hotfixInfoElement;
        }

        public String getRevision() {
            String result = queryHotfixNode("summaryInfo/revision");

            return result;
        }


        public String getProductCode() {
            String result = queryHotfixNode("summaryInfo/productCode");

            return result;
        }

        public String getLastSaveDate() {
            String result = queryHotfixNode("summaryInfo/lastSaveDateString");

            return result;
        }

        public String getHotfixName() {
            String result = queryHotfixNode("summaryInfo/hotfixName");

            if (result == null) {
                result = "";
            }

            return result;
        }

        public String getHotfixFullFileName() {
            String result = queryHotfixNode("hotfixFullFileName");

            return result;
        }

        /**
         * Returns the text of the first node the relative path matches, or null when nothing
         * matches. An invalid expression also returns null, after the stack trace is printed.
         */
        private String queryHotfixNode(String query) {
            String result = null;

            XPath xpath = XmlHelper.prepareXpath();

            try {
                NodeList nodeList =
                        (NodeList) xpath.evaluate(query, this.hotfixInfoElement, XPathConstants.NODESET);

                if (nodeList.getLength() > 0) {
                    result = nodeList.item(0).getTextContent();
                }

            } catch (XPathExpressionException e) {
                e.printStackTrace();
                result = null;
            }

            return result;
        }

    }

}
