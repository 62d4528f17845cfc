/* Stand-in for the pen runtime's application API (no registry serves it). */
package com.belravan.ralvorio;

/** The application the runtime loads; the runtime hands it a context and a logger. */
public abstract class Ralvorio {
    protected RalvorioContext context;
    protected Logger logger;

    public final void attach(RalvorioContext context, Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    public RalvorioContext getContext() {
        return context;
    }

    public abstract void initApp();

    public abstract void activateApp(int reason, Object[] args);

    public abstract void deactivateApp(int reason);

    public abstract void destroyApp();
}
