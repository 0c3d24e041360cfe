/*
 * Plain stand-in for the platform's log: prints the level, the logger and the message.
 */
package kd.bos.logging;

public class Log {
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.out.println("INFO " + name + " " + message);
    }

    public void error(String message) {
        System.out.println("ERROR " + name + " " + message);
    }

    public void error(String message, Throwable e) {
        error(message + " " + e);
    }

    public void error(Throwable e) {
        error(String.valueOf(e));
    }
}
