/* Stand-in for the pen runtime's event API (no registry serves it). */
package com.belravan.event;

public interface RequestListener {
    byte[] onRequest(byte[] data);
}
