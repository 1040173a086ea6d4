package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in host: loggers over java.util.logging (info at FINE, so hidden by default; error at SEVERE). */
public class LogFactory {
    public static Log getLog(Class<?> owner) {
        Logger logger = Logger.getLogger(owner.getName());
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                log(Level.FINE, message, args);
            }

            @Override
            public void error(String message, Object... args) {
                log(Level.SEVERE, message, args);
            }

            private void log(Level level, String message, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                StringBuilder text = new StringBuilder();
                int from = 0;
                int arg = 0;
                for (int at = message.indexOf("{}"); at >= 0 && args != null && arg < args.length; at = message.indexOf("{}", from)) {
                    text.append(message, from, at).append(args[arg++]);
                    from = at + 2;
                }
                logger.log(level, text.append(message.substring(from)).toString());
            }
        };
    }
}
