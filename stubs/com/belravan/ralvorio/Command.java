/* Stand-in for the pen runtime's application API (no registry serves it). */
package com.belravan.ralvorio;

import java.util.Hashtable;

/** A desktop command: an operation with named parameters. */
public class Command {
    private final String op;
    private final Hashtable params;

    public Command(String op, Hashtable params) {
        this.op = op;
        this.params = params;
    }

    public String getOp() {
        return op;
    }

    public String getParamValue(String name) {
        return (String) params.get(name);
    }

    public String toString() {
        return op + params;
    }
}
