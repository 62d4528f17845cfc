/* Stand-in for the pen runtime's text and resource API (no registry serves it). */
package com.belravan.i18n;

/** A sound; the stand-in speaker only reports its name. */
public class AudibleResource {
    private final String name;

    AudibleResource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
