/*
 * start schedules tick on one named thread with a fixed delay of TICK_SECONDS. Each tick reads the
 * current config and hands seven tasks, each with its due check, to run. run skips a task when the
 * shutdown flag is set; otherwise it logs, runs the task, records the tick time and saves
 * TasksRunned. Tracking, re-tracking and status polls share track, which updates the managed
 * devices over SNMP and optionally through local agents, stores their data and queues them for
 * ThinAgentSync. The notification tasks hold LockManager's notification lock, and stop interrupts
 * whatever task is running.
 */
package components.core.manager;

import components.base.log.LogManager;
import components.base.version.UpdateRequest;
import components.common.backend.IBackendService;
import components.core.configuration.NetworkConfig;
import components.core.configuration.NotificationConfig;
import components.core.configuration.SystemConfig;
import components.core.configuration.TasksRunned;
import components.core.configuration.TrackingConfig;
import components.core.device.DeviceGroup;
import components.core.device.DeviceUpdateOptions;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;
import components.core.interfaces.IDeviceHandler;
import components.core.localagent.LocalAgentCore;
import components.core.localagent.LocalAgentDeviceUpdater;
import components.core.netscan.ScanModes;
import components.core.netscan.ScanSettings;
import components.core.snmp.SnmpCore;
import components.core.thinagent.ThinAgentSync;
import components.core.snmp.SnmpDeviceUpdater;
import components.core.update.BaseSystemUpdater;

import java.sql.Timestamp;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Runs the agent's periodic tasks on one thread, so one run at a time: every tick each task whose
 * TaskIntervalConfig has a run time since its last run runs, unless its setting turns it off.
 * Scans, tracking and update checks record their runs in TasksRunned; re-tracking, status polls
 * and order runs, which TasksRunned has no field for, count from the start.
 */
public class TaskScheduler {
	/**
	 * Used both as the first delay and as the gap between ticks. Because the delay is fixed, a
	 * long task pushes the next tick back instead of letting ticks pile up.
	 */
	public static final int TICK_SECONDS = 60;

	/**
	 * Like Runnable but allowed to throw, so run can catch every task failure in one place.
	 */
	private interface Task {
		void run() throws Exception;
	}

	private final IAgentHandlers handlers;
	private final IBackendService backendService;
	private final TasksRunned tasksRunned;
	/**
	 * A single thread means the tasks of a tick run one after another and never overlap. run
	 * catches task and save exceptions, which keeps the scheduled ticks going.
	 */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Scheduler"));
	/**
	 * The three in-memory times start out as the same Date instance. That is harmless because each
	 * is only ever replaced, never mutated.
	 */
	private Date lastReTrack = new Date();
	private Date lastStatus = lastReTrack;
	private Date lastOrderRun = lastReTrack;

	public TaskScheduler(IAgentHandlers handlers, IBackendService backendService, TasksRunned tasksRunned) {
		this.handlers = handlers;
		this.backendService = backendService;
		this.tasksRunned = tasksRunned;
	}

	public void start() {
		executor.scheduleWithFixedDelay(this::tick, TICK_SECONDS, TICK_SECONDS, TimeUnit.SECONDS);
	}

	// interrupts a running task and waits for it to end
	public void stop() throws InterruptedException {
		// Pending ticks are dropped. The result of awaitTermination is ignored, so stop returns
		// after at most 30 seconds even if a task is still running.
		executor.shutdownNow();
		executor.awaitTermination(30, TimeUnit.SECONDS);
	}

	private void tick() {
		// One time value serves the whole tick: every due check and every recorded last run use
		// it. A task recorded at 10:00:00 is therefore stored as 10:00:00 even if an earlier task
		// in the same tick ran for minutes.
		Date now = new Date();
		ConfigManager cm = ConfigManager.getCurrentConfig();
		NetworkConfig nc = cm.getNetworkConfig();
		TrackingConfig tc = cm.getTrackingConfig();
		NotificationConfig noc = cm.getNotificationConfig();
		SystemConfig sc = cm.getSystemConfig();
		// Read once before any task runs, so the check and the re-check tests both compare against
		// the same last run.
		Date lastCheck = tasksRunned.getLastUpdateCheck();

		// Tasks run in this fixed order, each finishing before the next starts.
		run("system scan", nc.isAutoScan() && nc.getSystemScanIntervalConfig().isDue(tasksRunned.getLastDeviceScan(), now), now,
				this::systemScan, tasksRunned::setLastDeviceScan);
		run("group scan", nc.getGroupScanIntervalConfig().isDue(tasksRunned.getLastGroupScan(), now), now,
				this::groupScans, tasksRunned::setLastGroupScan);
		// TasksRunned stores the tracking time as a Timestamp, so the tick's Date is converted.
		run("tracking", tc.getTrackIntervalConfig().isDue(tasksRunned.getLastDevicesUpdate(), now), now,
				() -> track("Tracking", tc::getFullUpdateOptions), t -> tasksRunned.setLastDevicesUpdate(new Timestamp(t.getTime())));
		// Re-tracking calls the same track as tracking but takes its options from
		// getDataUpdateOptions instead of getFullUpdateOptions.
		run("re-tracking", tc.isEnableReTrack() && tc.getReTrackIntervalConfig().isDue(lastReTrack, now), now,
				() -> track("Re-Tracking", tc::getDataUpdateOptions), t -> lastReTrack = t);
		run("status poll", tc.isTrackStatus() && tc.getStatusIntervalConfig().isDue(lastStatus, now), now,
				this::statusPoll, t -> lastStatus = t);
		run("order run", noc.isDoSuppliesOrdering() && noc.getSuppliesOrderIntervalConfig().isDue(lastOrderRun, now), now,
				this::orderRun, t -> lastOrderRun = t);
		// the re-check is a second daily time of the same check
		run("update check", sc.getUpdateCheckIntervalConfig().isDue(lastCheck, now) || sc.getUpdateReCheckIntervalConfig().isDue(lastCheck, now), now,
				this::updateCheck, t -> tasksRunned.setLastUpdateCheck(new Timestamp(t.getTime())));
	}

	// Runs the task when due (and not shutting down), records its start as its last run and saves.
	private void run(String name, boolean due, Date now, Task task, Consumer<Date> record) {
		// A task that is not due, or any task once the shutdown flag is set, keeps its last-run
		// time unchanged.
		if (!due || LockManager.getInstance().isShutDownLock())
			return;
		LogManager.logger.getLog().info("Scheduler: running " + name);
		try {
			task.run();
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
		// The run is recorded even when the task threw, so a failed task is treated as having run
		// at now.
		record.accept(now);
		try {
			// Saving after each task keeps completed runs on disk even if a later task in the tick
			// stops the process. A save failure is only reported and does not stop the tasks that
			// follow.
			tasksRunned.save(ConfigManager.getCurrentConfig().getConfigPath(), true, false, false);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}

	/**
	 * Builds fresh settings from the current network config on every call, marked automatic, with
	 * new-device notification taken from that config.
	 */
	private ScanSettings autoScanSettings() {
		NetworkConfig nc = ConfigManager.getCurrentConfig().getNetworkConfig();
		ScanSettings settings = new ScanSettings(nc);
		settings.auto = true;
		settings.notifyNewDevices = nc.isNotifyNewDevices();
		return settings;
	}

	private void systemScan() throws Exception {
		NetworkManager.getInstance().scanforDevices(autoScanSettings());
		// The devices found by the scan are queued for ThinAgentSync once the scan returns.
		ThinAgentSync.queueDevices(handlers.getDeviceHandler().getFoundPrintDevices());
	}

	// each group that scans itself, over its own ranges, new printers into the group
	private void groupScans() throws Exception {
		// Iterates over an array copy of the groups, so changes to the group collection during a
		// scan do not disturb the loop.
		for (DeviceGroup group : handlers.getDeviceHandler().getDeviceGroups().toArray(new DeviceGroup[0])) {
			// Groups without autoScan or without IP ranges are skipped. If none qualify, the task
			// does nothing but is still recorded as run.
			if (!group.autoScan || !group.hasIpRanges())
				continue;
			// Settings start from the automatic defaults and are then narrowed to the group: group
			// scan mode, its ranges, new devices assigned to it, and local-agent scanning
			// according to the group's own flag.
			ScanSettings settings = autoScanSettings();
			settings.scanMode = ScanModes.group.getValue();
			settings.deviceGroupId = group.groupId;
			settings.ipRanges = group.ipRanges;
			settings.newDevicesGroup = group.groupId;
			settings.assignNewToGroup = true;
			settings.scanLocalAgent = group.autoScanLocalAgent;
			NetworkManager.getInstance().scanforDevices(settings);
			// Queued after each group's scan, so devices found for one group are queued before the
			// next group scans.
			ThinAgentSync.queueDevices(handlers.getDeviceHandler().getFoundPrintDevices());
		}
	}

	// SNMP update of the managed printers with the options of the run, those behind a local agent through it
	// (as DeviceScan.scanDeviceListLoop), then their data is stored
	public void track(String mode, Function<NetworkDevice, DeviceUpdateOptions> options) throws Exception {
		IDeviceHandler deviceHandler = handlers.getDeviceHandler();
		DeviceList devices = deviceHandler.getManagedDevices();
		// With no managed devices, nothing is updated, stored or queued.
		if (devices.isEmpty())
			return;
		// Options are set on every device before either updater starts, so both passes see the
		// same options per device.
		for (NetworkDevice device : devices)
			device.updateOptions = options.apply(device);
		SnmpDeviceUpdater updater = new SnmpDeviceUpdater(SnmpCore.getInstance());
		updater.updateDevices(devices, null, mode, -1);
		// waitFinished blocks until the SNMP pass ends, so the local-agent pass and the store loop
		// never overlap with it.
		updater.waitFinished();
		// The local-agent pass runs only when the SNMP config enables it, over the same device
		// list after the SNMP pass.
		if (ConfigManager.getCurrentConfig().getSnmpConfig().isLocalAgentEnabled()) {
			LocalAgentDeviceUpdater localUpdater = new LocalAgentDeviceUpdater(LocalAgentCore.getInstance(handlers.getAgentId()));
			localUpdater.updateDevices(devices, null, mode, -1);
			localUpdater.waitFinished();
		}
		for (NetworkDevice device : devices) {
			// Each device is stored separately, so one failure is reported with its device and the
			// remaining devices are still stored.
			try {
				deviceHandler.persistFetchedDeviceData(device);
			} catch (Exception e) {
				AgentErrorHandler.handleException(e, device);
			}
		}
		// All managed devices are queued, including any whose store failed.
		ThinAgentSync.queueDevices(devices);
	}

	private void statusPoll() throws Exception {
		// Status polls reuse track with the status update options, under the mode name "Status
		// Update".
		track("Status Update", ConfigManager.getCurrentConfig().getTrackingConfig()::getStatusUpdateOptions);
		// the poll reads the tray levels
		if (ConfigManager.getCurrentConfig().getNotificationConfig().isDoTrayLevelNotification()) {
			try {
				// The lock is taken inside the try. freeNotificationTaskLock does nothing when the
				// thread holds no lock, so the finally block is harmless if locking never
				// happened.
				LockManager.getInstance().getNotificationTaskLock();
				handlers.getNotificationHandler().buildTrayLevelNotifications(false);
			} finally {
				LockManager.getInstance().freeNotificationTaskLock();
			}
		}
	}

	private void orderRun() throws Exception {
		try {
			// Holding the notification lock keeps the order run from overlapping a tray-level
			// build that holds the same lock.
			LockManager.getInstance().getNotificationTaskLock();
			handlers.getNotificationHandler().runTonerOrderRun(false);
		} finally {
			LockManager.getInstance().freeNotificationTaskLock();
		}
	}

	// model set: fetched when usable and automatic model updates are on; JRE: fetched when newer
	public void updateCheck() throws Exception {
		BaseSystemUpdater updater = new BaseSystemUpdater();
		// A failing model check or download is reported and does not prevent the JRE check from
		// running.
		try {
			UpdateRequest model = updater.checkForModelUpdate(handlers, true);
			// A model update is fetched into the system temp path only when it is available and
			// usable and automatic model updates are enabled.
			if (model.updateAvailable && model.updateUseable && handlers.getConfigHandler().getUpdateConfig().isAutoModelUpdate())
				updater.getModelUpdate(handlers, model, ConfigManager.getCurrentConfig().getSystemConfig().getTempPath());
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
		// The JRE check is outside any catch, so its failure propagates to run, which reports it.
		UpdateRequest jre = updater.checkForJREUpdate(handlers, true);
		if (jre.updateAvailable)
			updater.getJREUpdate(handlers, jre, backendService);
	}
}
