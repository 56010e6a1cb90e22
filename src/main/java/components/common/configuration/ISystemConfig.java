package components.common.configuration;

/**
 * The log settings that the common LogHandler reads. Levels are java.util.logging level names.
 */
public interface ISystemConfig {
	String getLogFilesPath();

	/**
	 * Bytes per log file and number of rotating files, shared by the general, performance and
	 * extension logs.
	 */
	int getMaxLogfileSize();

	int getMaxLogfiles();

	int getMaxSyncLogfileSize();

	int getMaxSyncLogfiles();

	String getLogLevel();

	String getLogLevelSync();

	String getLogLevelPerformance();

	// null: the general level
	String getLogLevelInterface();
}
