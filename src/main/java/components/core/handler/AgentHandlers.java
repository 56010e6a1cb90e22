/*
 * Holds the agent's configuration, its single store handler and every domain handler, and wires
 * them together at start-up. A config handler must be set, through initConfigHandler or
 * setConfigHandler, before initHandlers runs, because initHandlers reads the system config to copy
 * shipped files. It passes this object to each handler it creates, so the handlers reach one
 * another through its getters. Every store handler lookup, whatever store id or database config it
 * is given, resolves to the one handler that initStoreHandler creates lazily; clearStoreHandlers
 * shuts that handler down and drops it, so a later init builds a fresh one.
 */
package components.core.handler;

import components.base.utils.CleanableThreadLocal;
import components.common.configuration.DatabaseConfig;
import components.common.notifications.IQueueManager;
import components.common.store.StoreIdManager;
import components.core.configuration.SystemConfig;
import components.core.device.alerts.AlertSetFixes;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;
import components.core.interfaces.IAlertHandler;
import components.core.interfaces.ICommandHandler;
import components.core.interfaces.IConfigHandler;
import components.core.interfaces.IContactHandler;
import components.core.interfaces.IDefinitionHandler;
import components.core.interfaces.IDeviceHandler;
import components.core.interfaces.IEventHandler;
import components.core.interfaces.ILicenseHandler;
import components.core.interfaces.INotificationHandler;
import components.core.interfaces.ISessionDataHandler;
import components.core.interfaces.IStoreHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.snmp.DeviceUnitTest;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The handler set of the agent running in this process. One store handler serves every thread;
 * the per-thread holder stays empty.
 */
public class AgentHandlers implements IAgentHandlers {
	// the shipped files of devicedefs/ (a classpath folder cannot be listed inside a jar)
	private static final String[] DEVICE_DEFS = { "defaults.scmf", "manufacturercleanup.xml", "modelcleanup.xml", "firmwarecleanup.xml", "supplycleanup.xml" };

	private String agentId;
	private String syncId;
	private IConfigHandler configHandler;
	private DatabaseConfig databaseConfig;
	private IStoreHandler storeHandler;
	/**
	 * No method here puts a value into this holder; it is only handed out and cleared.
	 */
	private final CleanableThreadLocal<IStoreHandler> stores = new CleanableThreadLocal<IStoreHandler>();
	private IDeviceHandler deviceHandler;
	private IAlertHandler alertHandler;
	private IContactHandler contactHandler;
	private ILicenseHandler licenseHandler;
	private IDefinitionHandler definitionHandler;
	private StoreIdManager idManager;
	private ICommandHandler commandHandler;
	private ISessionDataHandler sessionDataHandler;
	private INotificationHandler notificationHandler;
	private IEventHandler eventHandler;
	/**
	 * By default threading is supported and no resync is pending until a caller sets otherwise.
	 */
	private boolean supportsThreading = true;
	private boolean resyncNeeded = false;

	public AgentHandlers() {
	}

	public IConfigHandler initConfigHandler() throws Exception {
		// Adopts the process-wide config already held by ConfigManager instead of loading one from
		// a path.
		configHandler = ConfigManager.currentConfig;
		return configHandler;
	}

	public IConfigHandler initConfigHandler(String baseDataPath) throws Exception {
		configHandler = new ConfigManager(baseDataPath);
		return configHandler;
	}

	/**
	 * Synchronized so that concurrent first calls create only one AgentStoreHandler; every later
	 * call returns that same instance.
	 */
	public synchronized IStoreHandler initStoreHandler() throws Exception {
		if (storeHandler == null) {
			storeHandler = new AgentStoreHandler(this);
		}
		return storeHandler;
	}

	/**
	 * The store id and database config overloads, and createStoreHandler, ignore their argument
	 * and yield the shared handler.
	 */
	public IStoreHandler initStoreHandler(long storeId) throws Exception {
		return initStoreHandler();
	}

	public IStoreHandler initStoreHandler(DatabaseConfig dbc) throws Exception {
		return initStoreHandler();
	}

	public IStoreHandler createStoreHandler() throws Exception {
		return initStoreHandler();
	}

	/**
	 * Returns null until initStoreHandler has run, and again after clearStoreHandlers.
	 */
	public IStoreHandler getStoreHandler() throws Exception {
		return storeHandler;
	}

	public IStoreHandler getStoreHandler(long storeId) throws Exception {
		return storeHandler;
	}

	public IStoreHandler getStoreHandler(DatabaseConfig dbc) throws Exception {
		return storeHandler;
	}

	public CleanableThreadLocal<?> getStoresThreadLocal() {
		return stores;
	}

	// The one store handler stays open while the agent runs: these drop per-thread holds only.
	public void clearStoreHandler() throws Exception {
		stores.remove();
	}

	public void resetStoreHandlers() {
		stores.cleanUp(Collections.<Long>emptySet());
	}

	public void cleanStoreHandlers() {
		resetStoreHandlers();
	}

	// At the agent's end (AgentManager.shutdownAgent without compaction, removeAgent): close the store.
	public synchronized void clearStoreHandlers() {
		// Per-thread holds are dropped first. The field is nulled even when shutdown throws, after
		// the error is reported, so the next initStoreHandler starts with a new instance.
		resetStoreHandlers();
		try {
			if (storeHandler != null) {
				storeHandler.shutdown();
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
		storeHandler = null;
	}

	public void initLicenseHandler() throws Exception {
		// initHandlers does not call this, so a caller that needs licence checks must call it
		// separately.
		licenseHandler = new AgentLicenseHandler(this);
	}

	/**
	 * Registers this set with the AgentManager (the loaders look the configs up by agent id), puts
	 * the shipped data in place, creates the handlers and loads devices, contacts and alert sets.
	 * createDb opens the store first when no store handler exists yet; initLaunch and the queue
	 * manager are not needed here.
	 */
	public void initHandlers(boolean createDb, boolean initLaunch, IQueueManager manager) throws Exception {
		// When createDb is false nothing here opens a store, so getStoreHandler returns whatever
		// an earlier call set up, possibly null.
		if (createDb) {
			initStoreHandler();
		}
		AgentManager.getInstance().addAgent(this);
		putShippedData(configHandler.getSystemConfig());
		// Every handler is constructed before any of them loads data, so each load can already
		// reach its peers through this object.
		idManager = new StoreIdManager();
		definitionHandler = new AgentDefinitionHandler(this);
		AgentAlertHandler alerts = new AgentAlertHandler(this);
		alertHandler = alerts;
		contactHandler = new AgentContactHandler(this);
		eventHandler = new AgentEventHandler(this);
		sessionDataHandler = new AgentSessionDataHandler(this);
		deviceHandler = new AgentDeviceHandler(this);
		notificationHandler = new AgentNotificationHandler(this);
		DeviceUnitTest.testDataHandling = new AgentUnitTestHandler(this); // its only hook
		// Alert sets load first, then devices, then contacts; the alert set fixes and the filter
		// building run last, on the loaded sets.
		alerts.load();
		deviceHandler.initData();
		contactHandler.loadContacts();
		AlertSetFixes.fixAlertSets(alertHandler, configHandler);
		AlertSetFixes.buildAlertFilters(alertHandler, configHandler);
	}

	// Copies each shipped file whose target is absent.
	private static void putShippedData(SystemConfig config) throws Exception {
		// Each device definition file lands in the definition folder under its bare name, e.g.
		// devicedefs/modelcleanup.xml becomes modelcleanup.xml there.
		for (String name : DEVICE_DEFS) {
			putResource("devicedefs/" + name, config.getDeviceDefinitionPath());
		}
		putResource("alertsets/000_default.xml", config.getAlertSetsPath());
		putResource("mibs/standard-names.mib", config.getPublicMibFilePath());
		// The CSV template goes into a csvFiles subfolder of the template path, which putResource
		// creates if it is absent.
		putResource("templates/csvFiles/TonerLevelHistory.xml", config.getTemplatePath() + "/csvFiles");
	}

	static void putResource(String resource, String folder) throws Exception {
		// The target name is the text after the last slash, so
		// templates/csvFiles/TonerLevelHistory.xml gives TonerLevelHistory.xml; a name without a
		// slash gives -1 plus 1, which is 0, and so the whole string.
		File target = new File(folder, resource.substring(resource.lastIndexOf('/') + 1));
		// An existing file is kept as it is, so edits made on disk survive restarts and a newer
		// shipped copy never replaces them.
		if (target.exists()) {
			return;
		}
		target.getParentFile().mkdirs();
		// Read through the class loader so it also works from a jar; try-with-resources closes the
		// stream even when the copy fails.
		try (InputStream in = AgentHandlers.class.getClassLoader().getResourceAsStream(resource)) {
			// A resource missing from the classpath makes initHandlers fail instead of leaving the
			// file absent.
			if (in == null) {
				throw new Exception("Shipped resource missing: " + resource);
			}
			Files.copy(in, target.toPath());
		}
	}

	public void setDatabaseConfig(DatabaseConfig databaseConfig) {
		this.databaseConfig = databaseConfig;
	}

	public DatabaseConfig getDatabaseConfig() {
		// A database config that was set explicitly takes precedence; otherwise the config
		// handler's is used, which requires a config handler to be set.
		return databaseConfig != null ? databaseConfig : configHandler.getDatabaseConfig();
	}

	public void setConfigHandler(IConfigHandler configHandler) {
		this.configHandler = configHandler;
	}

	public IConfigHandler getConfigHandler() {
		return configHandler;
	}

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public String getSyncId() {
		return syncId;
	}

	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

	public IDeviceHandler getDeviceHandler() {
		return deviceHandler;
	}

	public void setDeviceHandler(IDeviceHandler deviceHandler) {
		this.deviceHandler = deviceHandler;
	}

	public IAlertHandler getAlertHandler() {
		return alertHandler;
	}

	public void setAlertHandler(IAlertHandler alertHandler) {
		this.alertHandler = alertHandler;
	}

	public IContactHandler getContactHandler() {
		return contactHandler;
	}

	public void setContactHandler(IContactHandler contactHandler) {
		this.contactHandler = contactHandler;
	}

	public ILicenseHandler getLicenseHandler() {
		return licenseHandler;
	}

	public void setLicenseHandler(ILicenseHandler licenseHandler) {
		this.licenseHandler = licenseHandler;
	}

	public IDefinitionHandler getDefinitionHandler() {
		return definitionHandler;
	}

	public void setDefinitionHandler(IDefinitionHandler definitionHandler) {
		this.definitionHandler = definitionHandler;
	}

	public StoreIdManager getIdManager() {
		return idManager;
	}

	public void setIdManager(StoreIdManager idManager) {
		this.idManager = idManager;
	}

	public ICommandHandler getCommandHandler() {
		return commandHandler;
	}

	public void setCommandHandler(ICommandHandler commandHandler) {
		this.commandHandler = commandHandler;
	}

	public ISessionDataHandler getSessionDataHandler() {
		return sessionDataHandler;
	}

	public void setSessionDataHandler(ISessionDataHandler sessionDataHandler) {
		this.sessionDataHandler = sessionDataHandler;
	}

	public INotificationHandler getNotificationHandler() {
		return notificationHandler;
	}

	public void setNotificationHandler(INotificationHandler notificationHandler) {
		this.notificationHandler = notificationHandler;
	}

	public IEventHandler getEventHandler() {
		return eventHandler;
	}

	public void setEventHandler(IEventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

	public boolean isSupportsThreading() {
		return supportsThreading;
	}

	public void setSupportsThreading(boolean supportsThreading) {
		this.supportsThreading = supportsThreading;
	}

	public boolean isResyncNeeded() {
		return resyncNeeded;
	}

	public void setResyncNeeded(boolean resyncNeeded) {
		this.resyncNeeded = resyncNeeded;
	}

	/**
	 * This handler set never requests a checkpoint.
	 */
	public boolean isDoCheckpoint() {
		return false;
	}
}
