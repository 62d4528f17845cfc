/* Stand-in for the pen runtime's application API (no registry serves it). */
package com.belravan.ralvorio;

/** Receives files from the desktop. */
public interface DataReceiver {
}
