/* Stand-in for the pen runtime's paper API (no registry serves it). */
package com.belravan.afp;

public class Scale {
    /** Paper units per inch. */
    public static final int AU_PER_INCH = 600;

    private Scale() {
    }

    public static int inchToAu(float inches) {
        return Math.round(inches * AU_PER_INCH);
    }
}
