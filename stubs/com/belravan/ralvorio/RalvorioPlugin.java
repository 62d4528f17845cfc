/* Stand-in for the pen runtime's application API (no registry serves it). */
package com.belravan.ralvorio;

import com.belravan.event.MenuEvent;
import com.belravan.event.PenTipEvent;
import com.belravan.event.StrokeEvent;

/** An installed plugin sees pen and menu events first while it is active; true stops them. */
public interface RalvorioPlugin {
    Ralvorio getRalvorio();

    void activate();

    void deactivate();

    boolean isActive();

    void addPluginListener(PluginListener l);

    void removePluginListener(PluginListener l);

    boolean onPenTipEvent(PenTipEvent e);

    boolean onStrokeEvent(StrokeEvent e);

    boolean onMenuEvent(MenuEvent e);
}
