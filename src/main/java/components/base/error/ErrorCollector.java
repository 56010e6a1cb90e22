/*
 * Keeps every exception handed to it in order, plus the latest ErrorInfo and its message for quick
 * checks. Unlike ErrorHandler, its state belongs to one instance.
 */
package components.base.error;

import components.base.exceptions.LoggedException;
import components.base.log.ILogHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

// Collects the errors of one piece of work (a REST request) and logs them.
public class ErrorCollector {
	private final ILogHandler logHandler;
	private final List<ErrorInfo> errors = new ArrayList<ErrorInfo>();
	public String lastMessage;
	public ErrorInfo lastError;

	public ErrorCollector(ILogHandler logHandler) {
		this.logHandler = logHandler;
	}

	public void handleException(Exception ex) {
		handleException(ex, true);
	}

	public void handleException(Exception ex, boolean shouldLog) {
		lastError = new ErrorInfo(ex);
		lastMessage = lastError.getMessage();
		errors.add(lastError);
		// A LoggedException is still recorded but not logged again; the record names the thrower's
		// class and method from ErrorInfo.
		if (shouldLog && !(ex instanceof LoggedException))
			logHandler.getLog().logp(Level.SEVERE, lastError.classname, lastError.methodname, lastMessage, ex);
	}

	public boolean hasError() {
		return !errors.isEmpty();
	}

	public List<ErrorInfo> getErrors() {
		return errors;
	}
}
