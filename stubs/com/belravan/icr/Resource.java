/* Stand-in for the pen runtime's handwriting recogniser API (no registry serves it). */
package com.belravan.icr;

/** A recognition resource, known by its name. */
public class Resource {
    private final String name;

    Resource(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
