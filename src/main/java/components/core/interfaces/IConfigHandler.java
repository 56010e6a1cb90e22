/*
 * Declares access to one agent's configuration objects, one getter per area. ConfigManager
 * implements it by returning the instances its constructor loaded from the config path or wrote
 * there with defaults.
 */
package components.core.interfaces;

import components.common.configuration.DatabaseConfig;
import components.core.configuration.AgentConfig;
import components.core.configuration.EventConfig;
import components.core.configuration.NetworkConfig;
import components.core.configuration.NotificationConfig;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SystemConfig;
import components.core.configuration.TrackingConfig;
import components.core.configuration.UpdateConfig;

/**
 * Loads, holds and saves one agent's configs.
 */
public interface IConfigHandler {
	public abstract SystemConfig getSystemConfig();

	public abstract NetworkConfig getNetworkConfig();

	public abstract SnmpConfig getSnmpConfig();

	public abstract TrackingConfig getTrackingConfig();

	public abstract NotificationConfig getNotificationConfig();

	public abstract AgentConfig getAgentConfig();

	public abstract EventConfig getEventConfig();

	public abstract UpdateConfig getUpdateConfig();

	/**
	 * This is the only config type here that comes from the common package. ConfigManager keeps it
	 * as plain XML rather than as a ConfigBase.
	 */
	public abstract DatabaseConfig getDatabaseConfig();
}
