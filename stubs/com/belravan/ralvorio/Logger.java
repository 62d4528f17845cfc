/* Stand-in for the pen runtime's application API (no registry serves it). */
package com.belravan.ralvorio;

/** Prints the application's log to standard error when verbose. */
public class Logger {
    private final boolean verbose;

    public Logger(boolean verbose) {
        this.verbose = verbose;
    }

    private void print(String level, String msg) {
        if (verbose) {
            System.err.println(level + " " + msg);
        }
    }

    public void debug(String msg) {
        print("DEBUG", msg);
    }

    public void info(String msg) {
        print("INFO", msg);
    }

    public void warn(String msg) {
        print("WARN", msg);
    }

    public void error(String msg) {
        print("ERROR", msg);
    }
}
