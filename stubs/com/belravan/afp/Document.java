/* Stand-in for the pen runtime's paper API (no registry serves it). */
package com.belravan.afp;

/** A notebook; its GUID is the notebook number in hex. */
public class Document {
    private final String guid;

    public Document(String guid) {
        this.guid = guid;
    }

    public String getGUID() {
        return guid;
    }
}
