/*
 * Holds the WAR path given through the constructor or the setter and returns it on request. It
 * returns null until a path has been set.
 */
package cg.cz.support;

import cg.cz.IWarPathResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WarPathResolver implements IWarPathResolver {
    private final Logger log = LoggerFactory.getLogger(WarPathResolver.class);
    private String warPath;

    public WarPathResolver() {
    }

    public WarPathResolver(String warPath) {
        setWarPath(warPath);
    }

    public void setWarPath(String warPath) {
        // The entry and exit messages are logged at debug level only.
        log.debug(String.format("+setWarPath:%s", warPath));
        this.warPath = warPath;
        log.debug(String.format("-setWarPath:%s", warPath));
    }

    @Override
    public String ResolveWarPath() {
        return warPath;
    }
}
