package cg.cz.servercore;

/**
 * Rozhrani jadra CGM serveru; implementaci predava hostitelsky server pres JNDI (java:comp/env/global/servercore).
 */
public interface IServerCore3 {
    /**
     * Folder holding upgrade packages, as reported by the host's server core.
     */
    String getUpgradeDir();
}
