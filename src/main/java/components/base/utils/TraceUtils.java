package components.base.utils;

public class TraceUtils {

	// Name of a method on the calling stack: 0 is the method that calls this, 1 its caller, and so on.
	public static String getMethodName(int depth) {
		// skip(depth + 1) passes over getMethodName itself. A depth beyond the end of the stack
		// gives "".
		return StackWalker.getInstance().walk(s -> s.skip(depth + 1).findFirst()).map(StackWalker.StackFrame::getMethodName).orElse("");
	}

	// The current thread's stack, one frame a line.
	public static String getStackTrace() {
		return getStackTrace(Thread.currentThread());
	}

	public static String getStackTrace(Thread thread) {
		// Same shape as a printed exception: the thread name, then one "\tat" line per frame.
		StringBuilder sb = new StringBuilder(thread.getName());
		for (StackTraceElement e : thread.getStackTrace())
			sb.append("\n\tat ").append(e);
		return sb.toString();
	}
}
