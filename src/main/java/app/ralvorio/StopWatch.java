/*
 * Times nested code sections per thread: start pushes the current time onto that thread's stack,
 * and stop pops the latest entry and logs the elapsed milliseconds at debug level. Each stop needs
 * an earlier start on the same thread, or the pop throws.
 */
package app.ralvorio;

import java.util.Stack;

public class StopWatch {

	private static Stack getStack() {
		Stack stack = (Stack) timers.get();
		if (stack == null) {
			stack = new Stack();
			timers.set(stack);
		}
		return stack;
	}

	public static void start() {
		getStack().push(new Long(System.currentTimeMillis()));
	}

	public static void stop(String className, String methodName, String title) {
		Stack stack = getStack();
		long elapsed = System.currentTimeMillis() - ((Long) stack.pop()).longValue();
		if (title == null)
			title = "Time";
		Log.debug(className, methodName, (new StringBuffer()).append(title).append(": ").append(elapsed).append(" ms").toString());
	}

	private static ThreadLocalValue timers = new ThreadLocalValue();
}
