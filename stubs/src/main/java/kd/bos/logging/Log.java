// Stand-in for the platform: a logger.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String msg, Throwable t);

    void error(String msg);
}
