package cg.cz.servercore;

/**
 * Stand-in for the CGM server core, which the host hands in over JNDI: it names the sample
 * installation's dialogup folder. Bound at java:comp/env/global/servercore by jetty-env.xml.
 */
public class ServerCoreStub implements IServerCore3 {
    private final String upgradeDir;

    public ServerCoreStub(String upgradeDir) {
        this.upgradeDir = upgradeDir;
    }

    @Override
    public String getUpgradeDir() {
        return upgradeDir;
    }
}
