/*
 * Stand-in for the host platform's log: fills the "{}" placeholders and writes to java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String format, Object... args) {
        StringBuilder message = new StringBuilder(format);
        for (Object arg : args) {
            int at = message.indexOf("{}");
            if (at < 0) {
                break;
            }
            message.replace(at, at + 2, String.valueOf(arg));
        }
        logger.info(message.toString());
    }
}
