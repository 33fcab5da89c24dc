/*
 * Stand-in for the host platform's log factory: logs go to java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Logger;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            // Always true here, unlike the host's log, which follows its configured level.
            @Override
            public boolean isErrorEnabled() {
                return true;
            }
        };
    }
}
