/*
 * Removes from a remote hotfix-info document every entry that is not kept for a product. For each
 * product code it keeps the newest full install that is newer than the locally deployed version.
 * It also keeps the newest hotfix for each product-and-hotfix-name pair whose minimum product date
 * sorts after that chosen full install. `schrink` reads the deployed versions from `deploy.xml`
 * when that file exists, then delegates to the static `performSchrink`. `performSchrink` runs
 * three steps in order: select full installs, select hotfixes against them, then compute the rest
 * for removal. All date values are compared as plain strings, lexicographically.
 */
package cg.cz.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Maze z dokumentu hotfixInfo vse, co neni nejnovejsi full install novejsi nez nainstalovana verze
 * ani nejnovejsi hotfix, ktery se k takovemu full installu vaze.
 */
public class Schrinker implements RemoteDumper.ISchrinker {

    private final Logger log = LoggerFactory.getLogger(Schrinker.class);

    /**
     * Only the path is fixed at construction; whether `deploy.xml` exists is checked again on
     * every `schrink` call.
     */
    private final File cgmserverDeploy;

    public Schrinker(Path cgmserverDir) {
        cgmserverDeploy = cgmserverDir.resolve("deploy.xml").toFile();
    }

    /**
     * static, zbaveno zavislosti na file system
     */
    public static void performSchrink(IHotfixInfoDocument remoteDocument, DeployWrapper.DeployedProduct[] deployedProducts) throws XPathExpressionException {
        // The elements are read once, and this same array feeds all three steps, so the map values
        // are the very objects held in the removal set.
        HotfixInfoElement[] hotfixInfos = remoteDocument.getHotfixInfos(); // kvuli hashSet a referenci na HotfixInfoElement v mapach
        HashMap<String, HotfixInfoElement> productCollection = findAvailableInstallPackages(hotfixInfos, deployedProducts);
        HashMap<String, HotfixInfoElement> hotfixCollection = findAvailableHotfixPackages(hotfixInfos, productCollection);
        // Removal happens only after all selection is done, so the document is not changed while
        // it is being scanned.
        HotfixInfoElement[] hotfixInfosForRemove = generateHotfixInfosForRemove(hotfixInfos, productCollection, hotfixCollection);

        for (HotfixInfoElement hotfixInfo : hotfixInfosForRemove) {
            remoteDocument.removeHotfixInfo(hotfixInfo);
        }
    }

    /**
     * Returns the set difference between all elements and the kept ones. Duplicate entries in the
     * array collapse in the set, so each is removed once.
     */
    private static HotfixInfoElement[] generateHotfixInfosForRemove(HotfixInfoElement[] hotfixInfos, HashMap<String, HotfixInfoElement> productCollection, HashMap<String, HotfixInfoElement> hotfixCollection) {
        HashSet<HotfixInfoElement> hotfixInfoSet = new HashSet<>(Arrays.asList(hotfixInfos));
        // odeberu z kolekce, vse co je HotfixInfoElement referencovane, zbyde ke smazani
        for (HotfixInfoElement hotfixInfo : productCollection.values()) {
            hotfixInfoSet.remove(hotfixInfo);
        }

        for (HotfixInfoElement hotfixInfo : hotfixCollection.values()) {
            hotfixInfoSet.remove(hotfixInfo);
        }

        HotfixInfoElement[] result = hotfixInfoSet.toArray(new HotfixInfoElement[hotfixInfoSet.size()]);
        return result;
    }

    /**
     * Keys are product code concatenated with hotfix name. For equal save dates the first element
     * met is kept, because replacement needs a strictly newer date.
     */
    private static HashMap<String, HotfixInfoElement> findAvailableHotfixPackages(HotfixInfoElement[] hotfixInfos, HashMap<String, HotfixInfoElement> productCollection) {
        // hotfix - vybira nejnovejsi hotfix pro kazdy produkt a nazev hotfixu
        HashMap<String, HotfixInfoElement> hotfixCollection = new HashMap<>();
        for (HotfixInfoElement hotfixInfo : hotfixInfos) {
            if (!hotfixInfo.isFullInstall()) {
                String minProductDate = hotfixInfo.getMinProductDate();
                // datum vybraneho plneho installu produktu, pokud existuje
                String productDate = "";
                String productCode = hotfixInfo.getProductCode();
                if (productCollection.containsKey(productCode)) {
                    HotfixInfoElement productHotfixInfo = productCollection.get(productCode);
                    productDate = productHotfixInfo.getLastSaveDateString();
                }
                // pokud nemam, nebo mam starej, cim se rozhodne
                if (minProductDate.compareTo(productDate) > 0) {
                    // tak, tady jsme už od každého vybrali naposledy uložený hotfix a tím se pokusili omezit kolekci tak,
                    // abychom provedli removeHotfixInfo co nejmenší množiny prvků
                    String hotfixName = hotfixInfo.getHotfixName();
                    String hotfixKey = productCode + hotfixName;
                    if (hotfixCollection.containsKey(hotfixKey)) {
                        HotfixInfoElement oldHotfixInfo = hotfixCollection.get(hotfixKey);
                        String oldLastSaveDateString = oldHotfixInfo.getLastSaveDateString();
                        String lastSaveDateString = hotfixInfo.getLastSaveDateString();
                        if (oldLastSaveDateString.compareTo(lastSaveDateString) < 0) {
                            hotfixCollection.replace(hotfixKey, hotfixInfo);
                        }
                    } else {
                        hotfixCollection.put(hotfixKey, hotfixInfo);
                    }
                }
            }
        }
        return hotfixCollection;
    }

    /**
     * Example: deployed date "5" with full installs dated "3", "7" and "9" for one code: "3" fails
     * the threshold, "7" is stored, and "9" replaces it.
     */
    private static HashMap<String, HotfixInfoElement> findAvailableInstallPackages(HotfixInfoElement[] hotfixInfos, DeployWrapper.DeployedProduct[] deployedProducts) {
        // nejdriv vytahnu lastSaveDate nainstalovanejch produktu
        Map<String, DeployWrapper.DeployedProduct> deployedProductsByProductCode = generateDeployedProductsByProductCode(deployedProducts);

        // full install - vybira, hledam nejvyssi reinstall
        // vyhledam plnej install s nejvyssi verzi
        HashMap<String, HotfixInfoElement> productCollection = new HashMap<>();
        for (HotfixInfoElement hotfixInfo : hotfixInfos) {
            String productCode = hotfixInfo.getProductCode();
            if (hotfixInfo.isFullInstall()) {
                // vzdycky z aktualniho instalu
                String deployLastSaveDateString = getLastSaveDateStringOfDeployedProduct(deployedProductsByProductCode, productCode);

                String lastSaveDateString = hotfixInfo.getLastSaveDateString();
                // Full installs without a save date are skipped and can never be selected, so they
                // end up removed.
                if (lastSaveDateString == null) {
                    continue;
                }

                // jako minimum chci jit nad tu nainstalovanou
                if (deployLastSaveDateString.compareTo(lastSaveDateString) < 0) {

                    // find max
                    if (productCollection.containsKey(productCode)) {
                        HotfixInfoElement oldHotfixInfo = productCollection.get(productCode);
                        String oldLastSaveDateString = oldHotfixInfo.getLastSaveDateString();
                        if (oldLastSaveDateString.compareTo(lastSaveDateString) < 0) {
                            productCollection.replace(productCode, hotfixInfo);
                        }
                    } else {
                        productCollection.put(productCode, hotfixInfo);
                    }
                }
            }
        }

        return productCollection;
    }

    /**
     * Returns "" for a product that is not deployed, which sorts below any non-empty date, so
     * every dated full install of it qualifies.
     */
    private static String getLastSaveDateStringOfDeployedProduct(Map<String, DeployWrapper.DeployedProduct> deployedProductsByProductCode, String productCode) {
        String deployLastSaveDateString = "";
        if (deployedProductsByProductCode.containsKey(productCode)) {
            DeployWrapper.DeployedProduct productEntry = deployedProductsByProductCode.get(productCode);
            deployLastSaveDateString = productEntry.getLastSaveDate();
        }
        return deployLastSaveDateString;
    }

    private static Map<String, DeployWrapper.DeployedProduct> generateDeployedProductsByProductCode(DeployWrapper.DeployedProduct[] deployedProducts) {
        Map<String, DeployWrapper.DeployedProduct> deployedProductsByProductCode = new HashMap<>();
        for (DeployWrapper.DeployedProduct installedProduct : deployedProducts) {
            // If two deployed products share a code, the later one in the array overwrites the
            // earlier one.
            deployedProductsByProductCode.put(installedProduct.getProductCode(), installedProduct);
        }
        return deployedProductsByProductCode;
    }

    @Override
    public void schrink(IHotfixInfoDocument remoteDocument) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
        DeployWrapper.DeployedProduct[] deployedServerComponents;
        if (cgmserverDeploy.exists()) {
            DeployWrapper deploy = new DeployWrapper(cgmserverDeploy);
            deployedServerComponents = deploy.getInstalledProducts();
        } else {
            // Without `deploy.xml` nothing counts as deployed, so thresholds fall back to "".
            deployedServerComponents = new DeployWrapper.DeployedProduct[0];
        }
        performSchrink(remoteDocument, deployedServerComponents); // zbaveno zavislosti na file system
    }

    /**
     * The document abstraction lets `performSchrink` run without a file system: it supplies the
     * elements and removes a given one.
     */
    public interface IHotfixInfoDocument {
        HotfixInfoElement[] getHotfixInfos() throws XPathExpressionException;

        void removeHotfixInfo(HotfixInfoElement hotfixInfo);
    }
}
