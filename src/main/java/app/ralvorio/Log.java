/*
 * Static logging facade: messages go to the Logger set through setLogger and are dropped while
 * none is set. The level methods and setLogger share the class lock, so swapping the logger cannot
 * happen in the middle of a call.
 */
package app.ralvorio;

import com.belravan.ralvorio.Logger;

public final class Log {

	private Log() {
	}

	public static synchronized void setLogger(Logger logger) {
		Log.logger = logger;
	}

	public static synchronized void debug(String msg) {
		if (logger != null)
			logger.debug(msg);
	}

	public static synchronized void info(String msg) {
		if (logger != null)
			logger.info(msg);
	}

	public static synchronized void warn(String msg) {
		if (logger != null)
			logger.warn(msg);
	}

	public static synchronized void error(String msg) {
		if (logger != null)
			logger.error(msg);
	}

	/**
	 * Writes to standard output, bypassing the installed logger.
	 */
	public static void print(String className, String methodName, String msg) {
		System.out.println(formatMessage(className, methodName, msg));
	}

	/**
	 * Cuts the class down to its simple name: ("a.b.Foo", "run", "hi") gives "Foo.run: hi", a null
	 * class gives "run: hi", and with both null the message is returned unchanged.
	 */
	private static String formatMessage(String className, String methodName, String message) {
		if (className != null || methodName != null) {
			StringBuffer buff = new StringBuffer();
			if (className == null) {
				buff.append(methodName);
			} else {
				String classShortName = className;
				int lastDot = classShortName.lastIndexOf('.');
				if (lastDot >= 0)
					classShortName = classShortName.substring(lastDot + 1);
				buff.append(classShortName);
				if (methodName != null)
					buff.append('.').append(methodName);
			}
			if (message != null)
				buff.append(": ").append(message);
			return buff.toString();
		} else {
			return message;
		}
	}

	public static void debug(String className, String methodName, String msg) {
		debug(formatMessage(className, methodName, msg));
	}

	public static void info(String className, String methodName, String msg) {
		info(formatMessage(className, methodName, msg));
	}

	public static void warn(String className, String methodName, String msg) {
		warn(formatMessage(className, methodName, msg));
	}

	public static void error(String className, String methodName, String msg) {
		error(formatMessage(className, methodName, msg));
	}

	private static Logger logger;
}
