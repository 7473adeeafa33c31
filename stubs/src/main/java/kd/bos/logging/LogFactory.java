// Stand-in for the platform: the logger factory; it prints to System.err.
package kd.bos.logging;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        final String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String msg) {
                info(msg, null);
            }

            @Override
            public void info(String msg, Throwable t) {
                // Info lines print only when the system property kd.log is "info"; the platform's
                // log levels come from its logging configuration.
                if ("info".equals(System.getProperty("kd.log"))) {
                    print("INFO", msg, t);
                }
            }

            @Override
            public void error(String msg) {
                print("ERROR", msg, null);
            }

            private void print(String level, String msg, Throwable t) {
                System.err.println("[" + level + "] " + name + " - " + msg + (t == null ? "" : " " + t));
            }
        };
    }
}
