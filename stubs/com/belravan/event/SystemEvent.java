/* Stand-in for the pen runtime's event API (no registry serves it). */
package com.belravan.event;

public class SystemEvent extends Event {
    public SystemEvent(int id) {
        super(id);
    }
}
