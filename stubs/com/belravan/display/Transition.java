/* Stand-in for the pen runtime's display API (no registry serves it). */
package com.belravan.display;

public class Transition {
    public static final Transition DEFAULT = new Transition();
    public static final Transition LEFT_TO_RIGHT = new Transition();

    private Transition() {
    }
}
