/* Stand-in for the pen runtime's application API (no registry serves it). */
package com.belravan.ralvorio;

public interface PluginListener {
    void pluginActivated(RalvorioPlugin plugin);

    void pluginDeactivated(RalvorioPlugin plugin);
}
