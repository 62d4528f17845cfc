package app.ralvorio;

import java.util.Hashtable;

/**
 * Per-thread value store keyed by Thread in a Hashtable; entries are never removed, so each thread
 * that calls get or set stays referenced for the life of this object.
 */
public class ThreadLocalValue {

	public ThreadLocalValue() {
		values = new Hashtable();
	}

	/**
	 * Returns the initial value for this ThreadLocal. The default implementation
	 * returns null.
	 */
	protected Object initialValue() {
		return null;
	}

	/** Returns the value of this ThreadLocal for the current thread. */
	public Object get() {
		Thread ct = Thread.currentThread();
		if (values.containsKey(ct)) {
			Object v = values.get(ct);
			return v == NULL_VALUE ? null : v;
		} else {
			Object v = initialValue();
			// The sentinel records that initialValue already ran, so a null initial value is not
			// recomputed on every get.
			values.put(ct, v == null ? NULL_VALUE : v);
			return v;
		}
	}

	/**
	 * Sets the value value of this ThreadLocal for the current thread to value.
	 */
	public void set(Object value) {
		Thread ct = Thread.currentThread();
		values.put(ct, value == null ? NULL_VALUE : value);
	}

	private Hashtable values;
	/**
	 * Hashtable rejects null values, so null is stored as this private sentinel and mapped back to
	 * null on read.
	 */
	private static final Object NULL_VALUE = new Object();
}
