/* Stand-in for the pen runtime's application API (no registry serves it). */
package com.belravan.ralvorio;

public class RalvorioStateChangeException extends RuntimeException {
    public RalvorioStateChangeException(String msg) {
        super(msg);
    }

    public RalvorioStateChangeException(Throwable cause) {
        super(cause);
    }
}
