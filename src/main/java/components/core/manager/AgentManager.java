package components.core.manager;

import components.base.cipher.AESFile;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.common.store.StoreIdManager;
import components.core.interfaces.IAgentHandlers;
import components.core.interfaces.IAlertHandler;
import components.core.interfaces.IConfigHandler;
import components.core.interfaces.IContactHandler;
import components.core.interfaces.IDefinitionHandler;
import components.core.interfaces.IDeviceHandler;
import components.core.interfaces.IEventHandler;
import components.core.interfaces.ILicenseHandler;
import components.core.interfaces.INotificationHandler;
import components.core.interfaces.ISessionDataHandler;
import components.core.interfaces.IStoreHandler;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages the Agent Handler instances
 *
 */
public class AgentManager {
	protected static AgentManager instance = null;
	protected boolean serverSite = false;
	protected boolean subAgent = false;
	protected Map<String, IAgentHandlers> agentHandlerMap;
	protected Map<String, Key> agentKeyMap;
	protected Timer cleanTimer;
	public boolean assignParts = true;

	private class cleanTask extends TimerTask {

		private int memLogCounter = 0;
		private final int memLogInterval = 3;
		private final ReentrantLock taskLock = new ReentrantLock();

		private synchronized ReentrantLock getTaskLock() {
			return this.taskLock;
		}

		@Override
		public void run() {
			try {
				// tryLock makes a run that overlaps a still-running one return at once instead of
				// queueing behind it.
				if (!getTaskLock().tryLock()) {
					return;
				}
				// Ids of the threads alive at this moment are passed to each agent's thread-local
				// cleanup.
				Set<Long> threadIds = new HashSet<Long>();
				// The key set is fetched twice, so the array may be larger than the live set.
				// Unused slots stay null and make getId throw, which the inner catch skips.
				Thread[] threads = Thread.getAllStackTraces().keySet().toArray(new Thread[Thread.getAllStackTraces().keySet().size()]);
				for (Thread thread : threads) {
					try {
						threadIds.add(thread.getId());
					} catch (Exception e) { }
				}
				// The handlers are iterated from a copied array, so a failure in one agent is
				// logged and the others are still cleaned.
				IAgentHandlers[] handlers = agentHandlerMap.values().toArray(new IAgentHandlers[agentHandlerMap.values().size()]);
				for (IAgentHandlers holder : handlers) {
					try {
						holder.getStoresThreadLocal().cleanUp(threadIds);
						LogManager.logger.getLogPerformance().finest("Runned ThreadLocal GC for agent: " + holder.getAgentId());
					} catch (Exception e) {
						ErrorHandler.handleException(e);
					}
				}
				try {
					memLogCounter++;
					LogManager.logger.getLogPerformance().finest("MemoryLogCounter is: " + memLogCounter);
					// With a 20-minute period and an interval of 3, memory stats are logged about
					// once an hour. CPU usage is logged on every run.
					if (memLogCounter >= memLogInterval) {
						memLogCounter = 0;
						RuntimeUtils.getInstance().logMemoryStats(LogManager.logger.getLogPerformance());
					}
					RuntimeUtils.getInstance().logCPUUsageStats(LogManager.logger.getLogPerformance());
				} catch (Exception e) {
					ErrorHandler.handleException(e);
				}
			} catch (Exception e) {
				ErrorHandler.handleException(e);
			} finally {
				// The finally also runs after a failed tryLock, so unlock is called only when this
				// thread holds the lock. Otherwise unlock would throw
				// IllegalMonitorStateException.
				if (getTaskLock().isHeldByCurrentThread())
					getTaskLock().unlock();
			}
		}
	}

	protected AgentManager(boolean serverSite, boolean subAgent) {
		this.serverSite = serverSite;
		this.subAgent = subAgent;
		this.agentHandlerMap = new HashMap<String, IAgentHandlers>();
		this.agentKeyMap = new HashMap<String, Key>();
		this.cleanTimer = new Timer("Agent ThreadLocal GC");
		// The first run is after 60000 ms (1 minute), then every 1200000 ms (20 minutes) at a
		// fixed rate. Timer(String) starts a non-daemon thread, which stays alive until cancel is
		// called.
		this.cleanTimer.scheduleAtFixedRate(new cleanTask(), 60000, 20 * 60000);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		try {
			this.cleanTimer.cancel();
			this.cleanTimer.purge();
		} catch (Exception e) {

		}
	}
	
	public void lockAgentGC() {
	}
	
	public void unLockAgentGC() {
	}
	
	/**
	 * Each agent's key is derived once from its id used as the password, then cached. A null id
	 * throws NullPointerException at toCharArray.
	 */
	public Key getAgentKey(String agentId) throws NoSuchAlgorithmException,	InvalidKeySpecException {
		Key key = null;
		if(this.agentKeyMap.containsKey(agentId)) {
			key = this.agentKeyMap.get(agentId);
		}
		if(key == null) {
			key = AESFile.generateKeyFromPassword(agentId.toCharArray());
			this.agentKeyMap.put(agentId, key);
		}
		return key;
	}

	/**
	 * inits the instance of the manager
	 * 
	 * @param serverSite
	 * @param subAgent
	 */
	public static AgentManager initInstance(boolean serverSite, boolean subAgent) {
		// Only the first call creates the manager. The flags passed to later calls are ignored.
		if (instance == null) {
			instance = new AgentManager(serverSite, subAgent);
		}
		return instance;
	}

	/**
	 * @return the instance of the manager
	 */
	public static AgentManager getInstance() {
		// Returns null until initInstance has been called.
		return instance;
	}

	/**
	 * @return if the agent is a serverSite instance
	 */
	public synchronized boolean isServerSite() {
		return serverSite;
	}

	/**
	 * Adds a new Agent holder if the id does not exists
	 * 
	 * @param handlerHolder
	 * @return the added holder, or the one already registered for the id
	 */
	public synchronized IAgentHandlers addAgent(IAgentHandlers handlerHolder) {
		// The first holder registered for an id wins. Callers should use the returned holder,
		// because a duplicate is not stored.
		if (!agentHandlerMap.containsKey(handlerHolder.getAgentId())) {
			agentHandlerMap.put(handlerHolder.getAgentId(), handlerHolder);
			return handlerHolder;
		}
		return agentHandlerMap.get(handlerHolder.getAgentId());
	}

	/**
	 * removes an Agent holder if id exists and clears its store handlers
	 * 
	 * @param agentId
	 */
	public synchronized void removeAgent(String agentId) {
		if (agentHandlerMap.containsKey(agentId)) {
			IAgentHandlers handlerHolder = agentHandlerMap.get(agentId);
			// The holder is unmapped before its stores are cleared, and exceptions from clearing
			// are ignored, so removal always completes for a known id.
			agentHandlerMap.remove(agentId);
			try {
				handlerHolder.clearStoreHandlers();
			} catch (Exception e) { }
			handlerHolder = null;
		}
	}

	/**
	 * @param agentId
	 * @return the Agent holder instance if the id is found, otherwise null
	 */
	public IAgentHandlers getAgentHandlerHolder(String agentId) {
		// This lookup and the per-handler getters below return null for an unknown agent id.
		return agentHandlerMap.get(agentId);
	}

	/**
	 * @param agentId
	 * @return the Device Handler if agent id is found, otherwise null
	 */
	public IDeviceHandler getDeviceHandler(String agentId) {
		IDeviceHandler retval = null;
		IAgentHandlers handlers = agentHandlerMap.get(agentId);
		if (handlers != null) {
			retval = handlers.getDeviceHandler();
		}
		return retval;
	}

	/**
	 * @param agentId
	 * @return the Id Manager if agent id is found, otherwise null
	 */
	public StoreIdManager getStoreIdManager(String agentId) {
		StoreIdManager retval = null;
		IAgentHandlers handlers = agentHandlerMap.get(agentId);
		if (handlers != null) {
			retval = handlers.getIdManager();
		}
		return retval;
	}

	/**
	 * @param agentId
	 * @return the Definition Handler if agent id is found, otherwise null
	 */
	public IDefinitionHandler getDefinitionHandler(String agentId) {
		IDefinitionHandler retval = null;
		IAgentHandlers handlers = agentHandlerMap.get(agentId);
		if (handlers != null) {
			retval = handlers.getDefinitionHandler();
		}
		return retval;
	}

	/**
	 * @param agentId
	 * @return the Config Handler if agent id is found, otherwise null
	 */
	public IConfigHandler getConfigHandler(String agentId) {
		IConfigHandler retval = null;
		IAgentHandlers holder = agentHandlerMap.get(agentId);
		if (holder != null) {
			retval = holder.getConfigHandler();
		}
		return retval;
	}

	/**
	 * @param agentId
	 * @return the Alert Handler if agent id is found, otherwise null
	 */
	public IAlertHandler getAlertHandler(String agentId) {
		IAlertHandler retval = null;
		IAgentHandlers handlers = agentHandlerMap.get(agentId);
		if (handlers != null) {
			retval = handlers.getAlertHandler();
		}
		return retval;
	}

	/**
	 * @param agentId
	 * @return the Contact Handler if agent id is found, otherwise null
	 */
	public IContactHandler getContactHandler(String agentId) {
		IContactHandler retval = null;
		IAgentHandlers handlers = agentHandlerMap.get(agentId);
		if (handlers != null) {
			retval = handlers.getContactHandler();
		}
		return retval;
	}

	/**
	 * @param agentId
	 * @return the Notification Handler if agent id is found, otherwise null
	 */
	public INotificationHandler getNotificationHandler(String agentId) {
		INotificationHandler retval = null;
		IAgentHandlers handlers = agentHandlerMap.get(agentId);
		if (handlers != null) {
			retval = handlers.getNotificationHandler();
		}
		return retval;
	}

	/**
	 * @param agentId
	 * @return the Event Handler if agent id is found, otherwise null
	 */
	public IEventHandler getEventHandler(String agentId) {
		IEventHandler retval = null;
		IAgentHandlers handlers = agentHandlerMap.get(agentId);
		if (handlers != null) {
			retval = handlers.getEventHandler();
		}
		return retval;
	}

	/**
	 * @param agentId
	 * @return the License Handler if agent id is found, otherwise null
	 */
	public ILicenseHandler getLicenseHandler(String agentId) {
		ILicenseHandler retval = null;
		IAgentHandlers handlers = agentHandlerMap.get(agentId);
		if (handlers != null) {
			retval = handlers.getLicenseHandler();
		}
		return retval;
	}

	/**
	 * @param agentId
	 * @return the Store Handler if agent id is found, otherwise null
	 */
	public IStoreHandler getStoreHandler(String agentId) throws Exception {
		IStoreHandler retval = null;
		IAgentHandlers handlers = agentHandlerMap.get(agentId);
		if (handlers != null) {
			retval = handlers.getStoreHandler();
		}
		return retval;
	}

	/**
	 * @param agentId
	 * @return the New Store Handler if agent id is found, otherwise null
	 */
	public IStoreHandler createStoreHandler(String agentId) throws Exception {
		IStoreHandler retval = null;
		IAgentHandlers handlers = agentHandlerMap.get(agentId);
		if (handlers != null) {
			retval = handlers.createStoreHandler();
		}
		return retval;
	}

	/**
	 * @param agentId
	 * @param version
	 * @return the Store Handler if agent id is found, otherwise null
	 */
	public IStoreHandler getStoreHandler(String agentId, long version) throws Exception {
		IStoreHandler retval = null;
		IAgentHandlers handlers = agentHandlerMap.get(agentId);
		if (handlers != null) {
			retval = handlers.getStoreHandler(version);
		}
		return retval;
	}
	
	/**
	 * @param agentId
	 * @return the Session Data Handler if agent id is found,
	 *         otherwise null
	 */
	public ISessionDataHandler getSessionDataHandler(String agentId) {
		ISessionDataHandler retval = null;
		IAgentHandlers handlers = agentHandlerMap.get(agentId);
		if (handlers != null) {
			retval = handlers.getSessionDataHandler();
		}
		return retval;
	}

	/**
	 * will clear all Handler and close the database
	 * 
	 * @param holder
	 */
	public synchronized void shutdownAgent(IAgentHandlers holder) {
		try {
			// With compact-on-stop set, the store handler is shut down; otherwise only the store
			// handlers are cleared.
			if (holder.getConfigHandler().getDatabaseConfig().isCompactOnStop()) {
				holder.getStoreHandler().shutdown();
			} else {
				holder.clearStoreHandlers();
			}
		} catch (Exception e) {
			LogManager.logger.getLog().severe("Failed to shutdown Database for Agent Id: " + holder.getAgentId() + " !");
		}
		// The device data is cleared in its own try, so it runs even when the database step fails.
		// The holder stays registered in the map.
		try {
			holder.getDeviceHandler().clearData();
		} catch (Exception e) {
			LogManager.logger.getLog().severe("Failed to Clear Devivedata for Agent Id: " + holder.getAgentId() + " !");
		}
	}

	public synchronized boolean isSubAgent() {
		return subAgent;
	}

	public synchronized void setSubAgent(boolean subAgent) {
		this.subAgent = subAgent;
	}
}
