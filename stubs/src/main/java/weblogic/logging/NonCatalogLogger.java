// Stand-in for weblogic.logging.NonCatalogLogger of the Oracle WebLogic server library (not on
// Maven Central). It carries only what the etp WebLogic journal calls: the messages go to
// java.util.logging under the logger's name (in WebLogic they go to the server log).
package weblogic.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NonCatalogLogger {
    private final Logger logger;

    public NonCatalogLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void debug(String msg) {
        logger.log(Level.FINE, msg);
    }

    public void info(String msg) {
        logger.log(Level.INFO, msg);
    }

    public void warning(String msg) {
        logger.log(Level.WARNING, msg);
    }

    public void error(String msg) {
        logger.log(Level.SEVERE, msg);
    }
}
