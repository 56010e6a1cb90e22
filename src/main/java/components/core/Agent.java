/*
 * Runs the agent process: main either hands a walk command to WalkCommand or starts an Agent and
 * blocks until it has stopped. start() builds the instance and calls run(), which brings up the
 * managers, handlers, network services, REST server and scheduler in a fixed order; later steps
 * rely on shared statics set by earlier ones, such as LogManager.logger and
 * ConfigManager.currentConfig. stop() tears these down once, guarded by the stopping flag, and
 * then releases the stopped latch that main and awaitStop wait on. The REST side reaches stop()
 * through the two IBackendService methods.
 */
package components.core;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.common.backend.IBackendService;
import components.common.configuration.UpdateTestMode;
import components.core.backend.AgentBackendLogin;
import components.core.backend.BackendServer;
import components.core.configuration.SystemConfig;
import components.core.configuration.TasksRunned;
import components.core.handler.AgentHandlers;
import components.core.handler.LogHandler;
import components.core.interfaces.IAgentHandlers;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;
import components.core.manager.NetworkManager;
import components.core.manager.TaskScheduler;
import components.core.snmp.SnmpCore;
import components.core.snmp.WalkCommand;
import components.core.thinagent.ThinAgentSync;
import components.core.update.BaseSystemUpdater;
import components.core.widget.WidgetPublisher;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The program: java components.core.Agent <base data path> (or a WalkCommand form). start() brings
 * up the configs, the handlers, SNMP, the discovery answer, the trap receiver, the REST server and
 * the scheduler; stop() (REST /stopBackend, an update, or the JVM's shutdown) ends them again, after
 * which main exits.
 */
public class Agent implements IBackendService {
	/**
	 * Lets stop() hand steps that throw checked exceptions to quietly(), so a failing step is
	 * reported and the shutdown goes on.
	 */
	private interface Step {
		void run() throws Exception;
	}

	private final String baseDataPath;
	/**
	 * Counted down at the end of the first stop(); any later stop() call and awaitStop block on
	 * it.
	 */
	private final CountDownLatch stopped = new CountDownLatch(1);
	/**
	 * Read and set only under the instance lock, so exactly one caller performs the shutdown.
	 */
	private boolean stopping = false;
	/**
	 * These stay null until run() reaches the step that assigns them, so stop() after a partial
	 * start checks each before use.
	 */
	private IAgentHandlers handlers;
	private TasksRunned tasksRunned;
	private BackendServer server;
	private TaskScheduler scheduler;

	private Agent(String baseDataPath) {
		this.baseDataPath = baseDataPath;
	}

	public static void main(String[] args) throws Exception {
		// && binds tighter than ||, so this reads "no arguments, or a walk command with fewer than
		// three"; "--walk <address>" after the path makes three.
		if (args.length < 1 || WalkCommand.isCommand(args) && args.length < 3) {
			System.err.println("usage: java components.core.Agent <base data path> [--walk <address> [custom OID] | --load-walk <file>]");
			System.exit(2);
		}
		if (WalkCommand.isCommand(args))
			System.exit(WalkCommand.run(args));
		Agent agent;
		try {
			agent = start(args[0]);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
			// Never reached after System.exit, but the compiler needs it to see agent as
			// definitely assigned below.
			return;
		}
		// On an external JVM shutdown the hook runs stop(); if stop() has already finished, the
		// hook's call finds the latch at zero and returns at once.
		Runtime.getRuntime().addShutdownHook(new Thread(agent::stop, "Shutdown"));
		// Long.MAX_VALUE milliseconds waits in effect forever; the call returns once stop() has
		// counted the latch down.
		agent.awaitStop(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		// timers and pools of the handlers keep the JVM alive
		System.exit(0);
	}

	// Starts the agent on the base data path; on failure stops what was started and throws.
	public static Agent start(String baseDataPath) throws Exception {
		Agent agent = new Agent(baseDataPath);
		try {
			agent.run();
		} catch (Exception e) {
			// stop() undoes whatever run() got to before the failure, relying on its null checks,
			// and the original exception is rethrown.
			agent.stop();
			throw e;
		}
		return agent;
	}

	private void run() throws Exception {
		AgentManager.initInstance(false, false);
		// The system config must be loaded and its directories made before the LogHandler is built
		// from it, and the logger must be set before the first log call below.
		SystemConfig systemConfig = new SystemConfig(baseDataPath);
		systemConfig.load(systemConfig.getConfigPath());
		systemConfig.initDirectories();
		LogManager.logger = new LogHandler(systemConfig);
		LockManager.getInstance().setShutDownLock(false);
		// Kept in a shared static that stop() later reads to save tasksRunned.
		ConfigManager config = ConfigManager.currentConfig = new ConfigManager(baseDataPath);
		LogManager.logger.getLog().info("Starting " + Branding.agentName + " in " + baseDataPath);
		tasksRunned = new TasksRunned();
		tasksRunned.load(config.getConfigPath());
		tasksRunned.setAgentId(config.getAgentId());
		tasksRunned.updateStartupTryTime();

		AgentHandlers agentHandlers = new AgentHandlers();
		agentHandlers.setAgentId(config.getAgentId());
		agentHandlers.initConfigHandler();
		agentHandlers.initStoreHandler();
		agentHandlers.initLicenseHandler();
		agentHandlers.initHandlers(true, true, null);
		// The handlers returned here are used from now on and are the same object stop() later
		// passes to shutdownAgent.
		handlers = AgentManager.getInstance().addAgent(agentHandlers);
		// -DupdateTestUrl=<url>: the update server is <url>/agent, /thinagent, /model, /key, /jre (each check resets to these)
		String updateUrl = System.getProperty("updateTestUrl");
		// Without the property, the update addresses in the config are left as they are.
		if (updateUrl != null) {
			BaseSystemUpdater.updateTest = new UpdateTestMode(updateUrl + "/agent", updateUrl + "/thinagent", updateUrl + "/model", updateUrl + "/key", updateUrl + "/jre");
			new BaseSystemUpdater().switchToNormalUpdateURL(handlers);
		}
		ThinAgentSync.start(handlers);
		WidgetPublisher.start(handlers);

		SnmpCore.initInstance(true);
		NetworkManager networkManager = NetworkManager.initInstance();
		networkManager.startHostService();
		networkManager.startTrapReceiver();

		// Passing this as the IBackendService makes REST stop requests land in stopServer below;
		// the agent id goes in as the keystore password.
		server = new BackendServer(config.getNetworkConfig(), config.getSystemConfig(), config.getAgentId(), handlers.getSessionDataHandler(), new AgentBackendLogin(), this);
		server.start();
		scheduler = new TaskScheduler(handlers, this, tasksRunned);
		scheduler.start();

		// The startup time is set only after every service has started, while the try time was set
		// before any of them.
		tasksRunned.updateStartupTime();
		tasksRunned.save(config.getConfigPath(), true, false, false);
		LogManager.logger.getLog().info(Branding.agentName + " started, REST on port " + config.getNetworkConfig().getServerPort() + " under " + BackendServer.PATH);
	}

	// Stops everything started, once; a second caller waits for the first.
	public void stop() {
		boolean first;
		synchronized (this) {
			// Only the flag is handled under the lock; the shutdown itself runs outside it, so the
			// monitor is not held while services stop.
			first = !stopping;
			stopping = true;
		}
		if (!first) {
			try {
				stopped.await();
			} catch (InterruptedException e) {
				// An interrupted waiter restores its interrupt flag and returns without waiting
				// for the shutdown to finish.
				Thread.currentThread().interrupt();
			}
			return;
		}
		LogManager.logger.getLog().info("Stopping " + Branding.agentName);
		LockManager.getInstance().setShutDownLock(true);
		// The scheduler and server stops run through quietly, so an exception there goes to
		// ErrorHandler and the steps after them still run.
		quietly(() -> {
			if (scheduler != null)
				scheduler.stop();
		});
		quietly(() -> {
			if (server != null)
				server.stop();
		});
		ThinAgentSync.stop();
		WidgetPublisher.stop();
		NetworkManager networkManager = NetworkManager.getInstance();
		// The instance is null when run() failed before NetworkManager.initInstance.
		if (networkManager != null) {
			networkManager.stopTrapReceiver();
			networkManager.stopHostService();
		}
		if (handlers != null)
			AgentManager.getInstance().shutdownAgent(handlers);
		quietly(() -> {
			// currentConfig is null when run() failed before it was set; the stop time is then not
			// saved.
			if (tasksRunned != null && ConfigManager.currentConfig != null) {
				tasksRunned.updateStopTime();
				tasksRunned.save(ConfigManager.currentConfig.getConfigPath(), true, false, true);
			}
		});
		LogManager.logger.getLog().info(Branding.agentName + " stopped");
		stopped.countDown();
	}

	private static void quietly(Step step) {
		try {
			step.run();
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
	}

	// true once stop() has finished
	public boolean awaitStop(long timeout, TimeUnit unit) throws InterruptedException {
		// Returns false when the timeout passes before stop() has finished.
		return stopped.await(timeout, unit);
	}

	@Override
	public void stopServer() throws Exception {
		// Runs the whole shutdown on the calling thread.
		stop();
	}

	// Starts the updater of the downloaded update (it runs on after this JVM), then stops.
	@Override
	public void stopServer(String updatePath, String updateVersion, String updateParams, String updateType) throws Exception {
		LogManager.logger.getLog().info(String.format("Stopping for the %s update to version %s in %s", updateType, updateVersion, updatePath));
		// The working directory of the JVM is taken as the install root handed to the updater.
		String rootPath = System.getProperty("user.dir");
		// Only the exact type "jre" takes the JRE path; any other value, null included, goes to
		// runUpdate.
		if ("jre".equals(updateType))
			new BaseSystemUpdater().runJREUpdate(rootPath, updatePath);
		else
			new BaseSystemUpdater().runUpdate(rootPath, updatePath);
		stop();
	}
}
