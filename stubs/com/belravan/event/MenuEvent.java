/* Stand-in for the pen runtime's event API (no registry serves it). */
package com.belravan.event;

public class MenuEvent extends Event {
    public static final MenuEvent Activated = new MenuEvent(0);
    public static final MenuEvent Up = new MenuEvent(1);
    public static final MenuEvent Down = new MenuEvent(2);
    public static final MenuEvent Left = new MenuEvent(3);
    public static final MenuEvent Right = new MenuEvent(4);
    public static final MenuEvent Select = new MenuEvent(5);

    private MenuEvent(int id) {
        super(id);
    }
}
