package components.base.log;

import java.util.logging.Logger;

public class LogManager {
	// The program's log handler, set at start; until then plain java.util.logging loggers.
	public static ILogHandler logger = new ILogHandler() {
		public Logger getLog() {
			return Logger.getLogger("agent");
		}

		public Logger getLogSync() {
			return Logger.getLogger("sync");
		}

		public Logger getLogPerformance() {
			return Logger.getLogger("performance");
		}
	};
}
