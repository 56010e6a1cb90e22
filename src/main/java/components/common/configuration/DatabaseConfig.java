package components.common.configuration;

/**
 * Store settings: compactOnStop closes the database with a compaction when the agent stops.
 */
public class DatabaseConfig {
	/**
	 * Off by default, so stopping the agent closes the database without compaction.
	 */
	private boolean compactOnStop = false;

	public boolean isCompactOnStop() {
		return compactOnStop;
	}

	public void setCompactOnStop(boolean compactOnStop) {
		this.compactOnStop = compactOnStop;
	}
}
