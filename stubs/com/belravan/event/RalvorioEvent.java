/* Stand-in for the pen runtime's event API (no registry serves it). */
package com.belravan.event;

public class RalvorioEvent extends Event {
    private final long time;

    public RalvorioEvent(int id, long time) {
        super(id);
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
