package components.base.log;

import java.util.logging.Logger;

// The program's loggers: general, sync, performance.
public interface ILogHandler {
	/**
	 * ErrorHandler and ErrorCollector log their SEVERE records here.
	 */
	Logger getLog();

	Logger getLogSync();

	Logger getLogPerformance();
}
