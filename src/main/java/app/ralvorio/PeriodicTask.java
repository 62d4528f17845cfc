package app.ralvorio;

/**
 * Calls tick every interval milliseconds on its own thread until stop; an interval of 0 makes
 * start do nothing.
 */
public abstract class PeriodicTask implements Runnable {

	public PeriodicTask(long interval) {
		if (interval < 0L) {
			throw new IllegalArgumentException((new StringBuffer()).append("Interval must be >= 0: ").append(interval).toString());
		} else {
			this.interval = interval;
			return;
		}
	}

	public synchronized void start() {
		if (thread == null && interval > 0L) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public synchronized void stop() {
		if (thread != null) {
			thread = null;
			// Wakes the waiting thread so it notices stop without sleeping out the full interval.
			notifyAll();
		}
	}

	public void run() {
		// Ignores run calls from any thread other than the one start created.
		if (Thread.currentThread() != thread)
			return;
		do {
			synchronized (this) {
				try {
					wait(interval);
				} catch (InterruptedException e) {
					return;
				}
			}
			// tick runs outside the lock, so stop can be called from within or during tick; one
			// more tick may still run after stop. A thread that stop let go ends here even when a
			// new start has made another.
			tick();
			synchronized (this) {
				if (thread != Thread.currentThread())
					return;
			}
		} while (true);
	}

	protected abstract void tick();

	private long interval;
	private Thread thread;
}
