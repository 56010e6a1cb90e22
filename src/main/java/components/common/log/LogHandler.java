/*
 * Sets up four named java.util.logging loggers (agent, sync, performance and extension), each with
 * its level from the config and a rotating, appending file under the log path. The sync log has
 * its own size and count settings; the other three share the general ones. Loggers are looked up
 * by name and are therefore shared across the process, so a second LogHandler adds another file
 * handler to the same loggers.
 */
package components.common.log;

import components.base.log.ILogHandler;
import components.common.configuration.ISystemConfig;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The general, sync, performance and extension logs, each written to rotating files in the log
 * folder with the sizes, counts and levels of the system config.
 */
public class LogHandler implements ILogHandler {
	protected Logger log;
	protected Logger logSync;
	protected Logger logPerformance;
	protected Logger logExtension;
	protected Handler logFileHandler;
	protected Handler syncHandler;
	protected Handler performanceHandler;
	protected Handler extensionHandler;

	public LogHandler(ISystemConfig config) {
		String logLevel = config.getLogLevel();
		log = Logger.getLogger("agent");
		logFileHandler = open(log, logLevel, config, "/agentlog", config.getMaxLogfileSize(), config.getMaxLogfiles());
		logSync = Logger.getLogger("sync");
		syncHandler = open(logSync, config.getLogLevelSync(), config, "/synclog", config.getMaxSyncLogfileSize(), config.getMaxSyncLogfiles());
		logPerformance = Logger.getLogger("performance");
		performanceHandler = open(logPerformance, config.getLogLevelPerformance(), config, "/performancelog", config.getMaxLogfileSize(), config.getMaxLogfiles());
		logExtension = Logger.getLogger("extension");
		String extensionLevel = config.getLogLevelInterface();
		// A null interface level falls back to the general level string, which may itself be null
		// and then gives INFO in open.
		extensionHandler = open(logExtension, extensionLevel == null ? logLevel : extensionLevel, config, "/extensionlog", config.getMaxLogfileSize(), config.getMaxLogfiles());
	}

	// Sets the level and adds a rotating, appending file handler; null if the file cannot be opened.
	private Handler open(Logger logger, String level, ISystemConfig config, String file, int size, int count) {
		// Level.parse accepts names such as FINE or numbers; an unknown name throws
		// IllegalArgumentException, which the catch below does not cover, so the constructor
		// fails.
		logger.setLevel(level == null ? Level.INFO : Level.parse(level));
		try {
			// The path is the folder plus the file name, for example the log folder followed by
			// /agentlog; a size of 0 means no size limit, a count below 1 becomes 1, and true
			// appends to existing files.
			Handler handler = new FileHandler(config.getLogFilesPath() + file, size, Math.max(1, count), true);
			handler.setFormatter(new SimpleFormatter());
			logger.addHandler(handler);
			return handler;
		} catch (IOException | SecurityException e) {
			// The logger has no file handler of its own at this point, so the message reaches only
			// its parent handlers.
			logger.log(Level.SEVERE, "Cannot open log file " + config.getLogFilesPath() + file, e);
			return null;
		}
	}

	public Logger getLog() {
		return log;
	}

	public Logger getLogSync() {
		return logSync;
	}

	public Logger getLogPerformance() {
		return logPerformance;
	}

	public Logger getLogExtension() {
		return logExtension;
	}

	@Override
	protected void finalize() {
		// close skips null handlers, so a logger whose file failed to open is passed over.
		close(log, logFileHandler);
		close(logSync, syncHandler);
		close(logPerformance, performanceHandler);
		close(logExtension, extensionHandler);
	}

	protected void close(Logger logger, Handler handler) {
		if (handler != null) {
			logger.removeHandler(handler);
			handler.close();
		}
	}
}
