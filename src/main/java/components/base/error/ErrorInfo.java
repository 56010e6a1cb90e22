package components.base.error;

// What a handler keeps of an exception: where it was thrown and its messages (JSON-friendly).
public class ErrorInfo {
	public String classname;
	public String methodname;
	private String message;
	private String nestedMessage;

	public ErrorInfo(Exception ex) {
		StackTraceElement[] trace = ex.getStackTrace();
		// A stack trace may be empty; classname and methodname then stay null.
		if (trace.length > 0) {
			classname = trace[0].getClassName();
			methodname = trace[0].getMethodName();
		}
		// Uses toString when there is no message, so message is never null.
		message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
		Throwable cause = ex.getCause();
		// Only the direct cause is looked at; deeper causes are not.
		if (cause != null && cause != ex)
			nestedMessage = cause.getMessage() != null ? cause.getMessage() : cause.toString();
	}

	public String getMessage() {
		return message;
	}

	public String getNestedMessage() {
		return nestedMessage;
	}
}
