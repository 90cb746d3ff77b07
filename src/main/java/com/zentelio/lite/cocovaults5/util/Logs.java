package com.zentelio.lite.cocovaults5.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The plugin's log lines, all through the plugin's own logger. */
public final class Logs {
    private final Logger logger;

    public Logs(Logger logger) {
        this.logger = logger;
    }

    /** A completed step worth telling the admin about; logged at INFO. */
    public void success(String message) {
        logger.info(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void error(String message, Throwable error) {
        logger.log(Level.SEVERE, message, error);
    }
}
