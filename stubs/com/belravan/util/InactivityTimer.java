/* Stand-in for the pen runtime's utility API (no registry serves it). */
package com.belravan.util;

/** Calls notifyNoActivity once its time passes with no recordActivity. */
public abstract class InactivityTimer implements Runnable {
    private long timeout;
    private long lastActivity;
    private Thread thread;

    public synchronized void startTimer(long ms) {
        timeout = ms;
        lastActivity = System.currentTimeMillis();
        thread = new Thread(this, "inactivity");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stopTimer() {
        thread = null;
        notifyAll();
    }

    public synchronized void recordActivity() {
        lastActivity = System.currentTimeMillis();
    }

    public void run() {
        Thread self = Thread.currentThread();
        synchronized (this) {
            while (thread == self) {
                long left = lastActivity + timeout - System.currentTimeMillis();
                if (left <= 0) {
                    thread = null;
                    break;
                }
                try {
                    wait(left);
                } catch (InterruptedException ex) {
                    return;
                }
            }
            if (lastActivity + timeout > System.currentTimeMillis()) {
                return;
            }
        }
        notifyNoActivity();
    }

    protected abstract void notifyNoActivity();
}
