/*
 * Builds every configuration object of the agent in its constructor and exposes them through
 * getters. These include MibConfig and PreferredBrands, which IConfigHandler does not declare. The
 * system config is loaded first because it supplies the config path that all the others read from.
 * Each later config is loaded from that path or saved there with its defaults. One instance is
 * shared through the static currentConfig field, which TaskScheduler reads on every tick.
 */
package components.core.manager;

import components.base.mapper.XMLMapper;
import components.common.configuration.ConfigBase;
import components.common.configuration.DatabaseConfig;
import components.core.configuration.AgentConfig;
import components.core.configuration.EventConfig;
import components.core.configuration.MibConfig;
import components.core.configuration.NetworkConfig;
import components.core.configuration.NotificationConfig;
import components.core.configuration.PreferredBrands;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SystemConfig;
import components.core.configuration.TrackingConfig;
import components.core.configuration.UpdateConfig;
import components.core.interfaces.IConfigHandler;

import java.io.File;

/**
 * The configs of the agent running in this process. The start creates one and sets currentConfig
 * (after AgentManager.initInstance and before any handler). A config file that is absent is written
 * with its defaults, so the generated agent id stays the same across starts.
 */
public class ConfigManager implements IConfigHandler {
	/**
	 * Assigned from outside after construction. Until then getCurrentConfig returns null, and
	 * TaskScheduler.tick would fail on that null.
	 */
	public static ConfigManager currentConfig = null;

	private final SystemConfig systemConfig;
	private final AgentConfig agentConfig = new AgentConfig();
	private final NetworkConfig networkConfig = new NetworkConfig();
	private final SnmpConfig snmpConfig = new SnmpConfig();
	private final TrackingConfig trackingConfig = new TrackingConfig();
	private final NotificationConfig notificationConfig = new NotificationConfig();
	private final PreferredBrands preferredBrands = new PreferredBrands();
	private final MibConfig mibConfig = new MibConfig();
	private final EventConfig eventConfig = new EventConfig();
	private final UpdateConfig updateConfig = new UpdateConfig();
	private final DatabaseConfig databaseConfig = new DatabaseConfig();

	public ConfigManager(String baseDataPath) throws Exception {
		systemConfig = new SystemConfig(baseDataPath);
		// The system config is read from its own config path; found records whether a file
		// existed. initDirectories then runs in either case.
		boolean found = systemConfig.load(systemConfig.getConfigPath());
		systemConfig.initDirectories();
		String path = getConfigPath();
		// With no stored system config, its defaults are written now, after initDirectories has
		// run.
		if (!found) {
			systemConfig.save(path, true, true);
		}
		loadOrCreate(agentConfig, path);
		loadOrCreate(networkConfig, path);
		loadOrCreate(snmpConfig, path);
		loadOrCreate(trackingConfig, path);
		// Only a notification config that was loaded from file reaches updateConfig, and it is
		// saved again when that call returns true. A freshly created one has just been saved with
		// defaults.
		if (loadOrCreate(notificationConfig, path) && notificationConfig.updateConfig()) {
			notificationConfig.save(path, true, true);
		}
		loadOrCreate(preferredBrands, path);
		loadOrCreate(mibConfig, path);
		loadOrCreate(eventConfig, path);
		loadOrCreate(updateConfig, path);
		// DatabaseConfig is no ConfigBase: plain XML under the same naming rule
		String dbFile = path + "/databaseConfig.xml";
		// Same rule as loadOrCreate: an existing file fills databaseConfig, and a missing one gets
		// the defaults written.
		if (new File(dbFile).exists()) {
			XMLMapper.updateFromXMLFile(dbFile, databaseConfig);
		} else {
			XMLMapper.toXMLFile(databaseConfig, dbFile);
		}
	}

	// Returns true when the file was there and loaded.
	private static boolean loadOrCreate(ConfigBase config, String path) throws Exception {
		if (config.load(path)) {
			return true;
		}
		// A failing save propagates out of the constructor, so no half-built manager can be
		// assigned to currentConfig.
		config.save(path, true, true);
		return false;
	}

	public static ConfigManager getCurrentConfig() {
		return currentConfig;
	}

	public String getAgentId() {
		return agentConfig.getAgentId();
	}

	/**
	 * Delegates to the system config, so it is usable as soon as systemConfig has loaded. The
	 * constructor relies on this before loading the other configs.
	 */
	public String getConfigPath() {
		return systemConfig.getConfigPath();
	}

	public SystemConfig getSystemConfig() {
		return systemConfig;
	}

	public AgentConfig getAgentConfig() {
		return agentConfig;
	}

	public NetworkConfig getNetworkConfig() {
		return networkConfig;
	}

	public SnmpConfig getSnmpConfig() {
		return snmpConfig;
	}

	public TrackingConfig getTrackingConfig() {
		return trackingConfig;
	}

	public NotificationConfig getNotificationConfig() {
		return notificationConfig;
	}

	public PreferredBrands getPreferredBrands() {
		return preferredBrands;
	}

	public MibConfig getMibConfig() {
		return mibConfig;
	}

	public EventConfig getEventConfig() {
		return eventConfig;
	}

	public UpdateConfig getUpdateConfig() {
		return updateConfig;
	}

	public DatabaseConfig getDatabaseConfig() {
		return databaseConfig;
	}
}
