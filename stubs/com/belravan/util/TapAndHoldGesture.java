/* Stand-in for the pen runtime's utility API (no registry serves it). */
package com.belravan.util;

/**
 * Once activated, calls init and then handleTick with the time held so far every interval, until
 * handleTick returns true or the gesture is deactivated.
 */
public abstract class TapAndHoldGesture implements Runnable {
    private long interval;
    private long started;
    private Thread thread;

    public synchronized void activate(long ms) {
        interval = ms;
        started = System.currentTimeMillis();
        init();
        thread = new Thread(this, "gesture");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void deactivate() {
        thread = null;
        notifyAll();
    }

    public synchronized boolean isActive() {
        return thread != null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        while (true) {
            synchronized (this) {
                try {
                    wait(interval);
                } catch (InterruptedException ex) {
                    return;
                }
                if (thread != self) {
                    return;
                }
            }
            if (handleTick(System.currentTimeMillis() - started)) {
                synchronized (this) {
                    if (thread == self) {
                        thread = null;
                    }
                }
                return;
            }
        }
    }

    protected void init() {
    }

    protected abstract boolean handleTick(long elapsedTime);
}
