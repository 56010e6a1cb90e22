/*
 * Declares the contract for the object that holds an agent's handlers and its store access.
 * Callers read and replace each handler through paired accessors. Store handlers come from the
 * no-argument forms or are picked by a store id or a DatabaseConfig. The agent and sync
 * identifiers, the resync and threading flags, the id manager and the database configuration sit
 * beside the handlers as plain properties.
 */
package components.core.interfaces;

import components.base.utils.CleanableThreadLocal;
import components.common.configuration.DatabaseConfig;
import components.common.notifications.IQueueManager;
import components.common.store.StoreIdManager;

public interface IAgentHandlers {
	public abstract void setConfigHandler(IConfigHandler configHandler);

	public abstract IConfigHandler initConfigHandler() throws Exception;

	/**
	 * Overload of initConfigHandler that takes a base data path. Both forms return the handler
	 * they set up and may throw any exception.
	 */
	public IConfigHandler initConfigHandler(String baseDataPath) throws Exception;

	/**
	 * These are three store-handler calls with no arguments and no result. What separates them is
	 * set by the implementing class, so check it before using one in place of another.
	 */
	public void resetStoreHandlers();

	public void cleanStoreHandlers();

	public void clearStoreHandlers();

	/**
	 * initStoreHandler and getStoreHandler each come in three forms: no argument, a long store id,
	 * or a DatabaseConfig. createStoreHandler has only the no-argument form.
	 */
	public abstract IStoreHandler initStoreHandler() throws Exception;

	public abstract IStoreHandler createStoreHandler() throws Exception;

	public abstract IStoreHandler initStoreHandler(long storeId) throws Exception;

	public abstract IStoreHandler initStoreHandler(DatabaseConfig dbc) throws Exception;

	public abstract IStoreHandler getStoreHandler(DatabaseConfig dbc) throws Exception;

	public abstract IStoreHandler getStoreHandler() throws Exception;

	public abstract IStoreHandler getStoreHandler(long storeId) throws Exception;

	/**
	 * Returns the CleanableThreadLocal tied to stores. Its wildcard type gives callers no element
	 * type to rely on.
	 */
	public abstract CleanableThreadLocal<?> getStoresThreadLocal();

	public abstract void initLicenseHandler() throws Exception;

	/**
	 * A single call receives the createDb and initLaunch flags together with the IQueueManager. It
	 * is declared to throw any exception, so callers must handle a failure of the whole setup.
	 */
	public abstract void initHandlers(boolean createDb, boolean initLaunch, IQueueManager manager) throws Exception;

	public abstract void clearStoreHandler() throws Exception;

	public abstract void setDatabaseConfig(DatabaseConfig databaseConfig);

	public abstract String getAgentId();

	public abstract void setAgentId(String agentId);

	public abstract String getSyncId();

	public abstract void setSyncId(String syncId);

	public abstract IDeviceHandler getDeviceHandler();

	public abstract void setDeviceHandler(IDeviceHandler deviceHandler);

	public abstract IAlertHandler getAlertHandler();

	public abstract void setAlertHandler(IAlertHandler alertHandler);

	public abstract IContactHandler getContactHandler();

	public abstract void setContactHandler(IContactHandler contactHandler);

	public abstract ILicenseHandler getLicenseHandler();

	public abstract void setLicenseHandler(ILicenseHandler licenseHandler);

	public abstract IDefinitionHandler getDefinitionHandler();

	public abstract void setDefinitionHandler(IDefinitionHandler definitionHandler);

	public abstract StoreIdManager getIdManager();

	public abstract void setIdManager(StoreIdManager idManager);

	public abstract ICommandHandler getCommandHandler();

	public abstract void setCommandHandler(ICommandHandler commandHandler);

	public abstract ISessionDataHandler getSessionDataHandler();

	public abstract void setSessionDataHandler(ISessionDataHandler sessionDataHandler);

	public abstract INotificationHandler getNotificationHandler();

	public abstract void setNotificationHandler(INotificationHandler notificationHandler);

	public abstract IEventHandler getEventHandler();

	public abstract void setEventHandler(IEventHandler eventHandler);

	public abstract boolean isSupportsThreading();

	public abstract void setSupportsThreading(boolean supportsThreading);

	public abstract boolean isResyncNeeded();

	public abstract void setResyncNeeded(boolean resyncNeeded);

	public abstract IConfigHandler getConfigHandler();

	public abstract DatabaseConfig getDatabaseConfig();

	public abstract boolean isDoCheckpoint();
}
