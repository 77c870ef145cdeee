/*
 * Static helpers for host and installation facts: the local host name, installation paths derived
 * by walking up from the WAR classes path, the upgrade directory reported by the server core, and
 * display names for product GUID codes. None of the methods keep any state between calls.
 */
package cg.cz.support;

import cg.cz.servercore.IServerCore3;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemHelper {

    private static final Logger logger = LoggerFactory.getLogger(SystemHelper.class);

    public static String resolveHostname(){
        // Returned unchanged when the local host name cannot be resolved; the failure is only
        // logged.
        String hostname = "unknown";
        try {
            InetAddress addr;
            addr = InetAddress.getLocalHost();
            hostname = addr.getHostName();
        } catch (UnknownHostException ex) {
            logger.info("Hostname can not be resolved");
        }
        return hostname;
    }

    public static Path getRootPath(String warPath) {
        // default: <inst>\appserv\webapps\prituha\WEB-INF\classes
        Path result  = Paths.get(warPath)
                // vyhodim 4 casti adresare
                .getParent().getParent().getParent().getParent();
        return result;
    }

    public static Path getDataPath(String warPath) {
        // default: <inst>\appserv\webapps\prituha\WEB-INF\classes
        Path result  = Paths.get(warPath)
                // vyhodim 4 casti adresare
                .getParent().getParent().getParent().getParent()
                // pridam data
                .resolve("data");
        return result;
    }

    /**
     * Returns null for a null core, a failing `getUpgradeDir`, an empty directory value, or a
     * value `Paths.get` rejects. Every exception is swallowed, so callers must check for null.
     */
    public static Path getDialogupPath(IServerCore3 core) {
        Path result = null;
        if (core!=null) {
            String upgradeDir;
            try {
                upgradeDir = core.getUpgradeDir();
            } catch (Throwable e) {
                // chybu zde potlacim, musi to jit dal
                e.printStackTrace();
                upgradeDir = null;
            }
            // Emptiness is tested before trimming, so a value of only spaces becomes an empty path
            // rather than null.
            if (upgradeDir != null && upgradeDir.length() > 0) {
                try {
                    result = Paths.get(upgradeDir.trim());
                } catch (Throwable e) {
                    // jen trasovaci hlaska, vyjimka se dal nehazi
                    logger.info(String.format("Chybna cesta (upgradeDir): %s, error:%s" , upgradeDir, e.getMessage()));
                    e.printStackTrace();
                    result = null;
                }
            }
        }
        return result;
    }

public static String resolveProductName(String productCode) {
    String result;
    // The match ignores case because the code is uppercased first; a null code throws
    // `NullPointerException` here.
    switch (productCode.toUpperCase()) {
        case "{81F07A4F-A47E-4E0F-A75D-D24BD09BB2D8}":
            result = "PC DOKTOR";
            break;
        case "{0726B7A2-A8F4-4BE1-A086-A93E9A5BA5BC}":
            result = "MEDNET";
            break;
        case "{F449DCDA-0C08-4356-A091-A20C6CB3672E}":
            result = "AMICUS";
            break;
        case "{DAE0BCBC-03F9-4D57-B35D-3EB401D9C551}":
            result = "PC DOKTOR NIS";
            break;
        case "{600362F4-875E-4F3C-80E4-134C8DEE4A4C}":
            result = "DENTIST+";
            break;
        case "{CF314AF7-682B-4C77-B164-6FB0080D2726}":
            result = "EBOOKING";
            break;
        case "{8FE2C676-72E8-4024-9066-710FE32112E8}":
            result = "CGMSERVER";
            break;
        case "{3850A53F-8A0E-45E1-9F11-D801237D3694}":
            result = "ECOMMUNICATION";
            break;
        case "{2ED5E236-8C33-44A9-8A5E-64780464A80E}":
            result = "BREVIR";
            break;
        case "{078BC37F-7DBE-49D6-BF20-1516FEEFBDAD}":
            result = "ETRZBY";
            break;
        case "{191C8985-B77C-4E68-9BEE-78EC80C27536}":
            result = "ZDRAVEL";
            break;
        case "{76196C32-385C-411E-ACFA-2ECBD7E80760}":
            result = "EREPOSITORY";
            break;
        case "{D0905789-50B5-4FF8-8685-71A45B034BF0}":
            result = "TERMINAL";
            break;
        case "{15A036BA-92EE-4FC5-87E1-94D931878B5E}":
            result = "TALKEY";
            break;
        // Any code not listed falls back to one fixed name instead of failing.
        default:
            result = "nezn\u0102\u02c7m\u0102\u02dd";
            break;
    }
    return result;
}
}
