package components.base.exceptions;

// An error that was logged already where it arose; error handlers do not log it again.
public class LoggedException extends Exception {
	private static final long serialVersionUID = 1L;

	public LoggedException(String message) {
		super(message);
	}

	public LoggedException(Exception cause) {
		// Takes the cause's message, so it reads the same as the original error.
		super(cause.getMessage(), cause);
	}
}
