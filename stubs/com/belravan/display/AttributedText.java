/* Stand-in for the pen runtime's display API (no registry serves it). */
package com.belravan.display;

/** Text with markup such as <b>..</b>; it reads as its plain text. */
public class AttributedText {
    private final String plain;

    private AttributedText(String plain) {
        this.plain = plain;
    }

    public static Object parseEnriched(String enriched, Object style) {
        return enriched == null ? null : new AttributedText(enriched.replaceAll("<[^>]*>", ""));
    }

    public String toString() {
        return plain;
    }
}
