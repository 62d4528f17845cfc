/* Stand-in for the pen runtime's application API (no registry serves it). */
package com.belravan.ralvorio;

import com.belravan.display.Displayable;
import com.belravan.event.MenuEvent;
import com.belravan.event.PenTipEvent;
import com.belravan.event.StrokeEvent;

import java.util.Vector;

/**
 * Tracks an active flag and a listener list without duplicates, notifying listeners only when the
 * flag changes; event handlers decline every event, and the current display can be saved and put
 * back.
 */
public abstract class AbstractRalvorioPlugin implements RalvorioPlugin {
    private final Ralvorio ralvorio;
    private final Vector listeners = new Vector();
    private Displayable savedDisplay;
    protected boolean active;

    /** The flag is the device's own; the stand-in keeps no use for it. */
    public AbstractRalvorioPlugin(Ralvorio ralvorio, boolean flag) {
        this.ralvorio = ralvorio;
    }

    public Ralvorio getRalvorio() {
        return ralvorio;
    }

    public boolean isActive() {
        return active;
    }

    public void activate() {
        if (!active) {
            active = true;
            Object[] copy = listeners.toArray();
            for (int i = 0; i < copy.length; i++) {
                ((PluginListener) copy[i]).pluginActivated(this);
            }
        }
    }

    public void deactivate() {
        if (active) {
            active = false;
            Object[] copy = listeners.toArray();
            for (int i = 0; i < copy.length; i++) {
                ((PluginListener) copy[i]).pluginDeactivated(this);
            }
        }
    }

    public void addPluginListener(PluginListener l) {
        if (!listeners.contains(l)) {
            listeners.addElement(l);
        }
    }

    public void removePluginListener(PluginListener l) {
        listeners.removeElement(l);
    }

    public boolean onPenTipEvent(PenTipEvent e) {
        return false;
    }

    public boolean onStrokeEvent(StrokeEvent e) {
        return false;
    }

    public boolean onMenuEvent(MenuEvent e) {
        return false;
    }

    protected void saveDisplay() {
        savedDisplay = ralvorio.getContext().getDisplay().getCurrent();
    }

    protected void restoreDisplay() {
        if (savedDisplay != null) {
            ralvorio.getContext().getDisplay().setCurrent(savedDisplay);
        }
    }
}
