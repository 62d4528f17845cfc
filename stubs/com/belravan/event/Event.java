/* Stand-in for the pen runtime's event API (no registry serves it). */
package com.belravan.event;

public class Event {
    public int eventId;

    public Event(int id) {
        eventId = id;
    }

    public int getId() {
        return eventId;
    }
}
