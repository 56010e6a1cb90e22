/*
 * Static error sink shared by the whole program: each call builds an ErrorInfo, stores its message
 * in lastMessage and, while collectErrors is set, appends it to the synchronized list. Logging
 * goes to the passed logger, or else the general log of whatever handler LogManager holds at that
 * moment.
 */
package components.base.error;

import components.base.exceptions.LoggedException;
import components.base.log.ILogHandler;
import components.base.log.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

// Program-wide error reporting: logs an exception once (not again when it repeats or is a LoggedException).
public class ErrorHandler {
	// Always the handler in LogManager.logger.
	protected static ILogHandler logger = new ILogHandler() {
		// Reads LogManager.logger on every call, so a handler installed at start takes effect here
		// too.
		public Logger getLog() {
			return LogManager.logger.getLog();
		}

		public Logger getLogSync() {
			return LogManager.logger.getLogSync();
		}

		public Logger getLogPerformance() {
			return LogManager.logger.getLogPerformance();
		}
	};
	protected static String lastMessage;
	protected static Exception lastException;
	protected static boolean collectErrors = false;
	protected static List<ErrorInfo> errors = Collections.synchronizedList(new ArrayList<ErrorInfo>());

	public static void handleException(Exception ex) {
		handleException(logger.getLog(), ex, true);
	}

	public static void handleException(Logger log, Exception ex) {
		handleException(log, ex, true);
	}

	public static void handleException(Logger log, Exception ex, boolean shouldLog) {
		ErrorInfo errorInfo = new ErrorInfo(ex);
		if (collectErrors)
			errors.add(errorInfo);
		lastMessage = errorInfo.getMessage();
		if (shouldLog) {
			// Only the last logged exception is compared, so the same object handled twice in a
			// row logs once, while A, B, A logs all three.
			if (lastException != null && lastException.equals(ex))
				return;
			// Set before the LoggedException check, so a LoggedException also counts as the last
			// one seen.
			lastException = ex;
			if (!(ex instanceof LoggedException))
				(log != null ? log : logger.getLog()).logp(Level.SEVERE, errorInfo.classname, errorInfo.methodname, errorInfo.getMessage(), ex);
		}
	}
}
