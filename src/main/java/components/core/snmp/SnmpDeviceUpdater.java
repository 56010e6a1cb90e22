/*
 * Runs SNMP updates for lists of network devices on a shared fixed-size thread pool, then waits
 * for them and cancels any that stall. Each updateDevices call becomes a job with a process-wide
 * id, a latch sized to its device count, and the future and worker of every submitted device.
 * waitFinished polls those latches and calls checkStaled, which watches whether the total
 * remaining count moves. On a stall it cancels unfinished tasks; it then shuts the pool down and
 * forgets all jobs, so the next updateDevices builds a fresh pool.
 */
package components.core.snmp;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.device.DeviceUpdateOptions;
import components.core.device.NetworkDevice;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SnmpDeviceUpdater {
	/**
	 * One per updateDevices call. The latch is handed to every worker and completion is judged by
	 * its count reaching zero; finished is set only by waitFinished().
	 */
	private class countdownJob {
		public int jobId;
		public String jobName;
		public CountDownLatch countDownLatch;
		public boolean finished = false;
		public List<executorJob> threads = new ArrayList<executorJob>();
	}
	
	/**
	 * Pairs a task's future with its worker so stall handling can both cancel the task and reach
	 * the worker's request session.
	 */
	private class executorJob {
		public Future<Runnable> future;
		public SnmpDeviceUpdateWorker worker;
		
		public executorJob (Future<Runnable> future, SnmpDeviceUpdateWorker worker) {
			this.future = future;
			this.worker = worker;
		}
	}
	
	/**
	 * Uses the SnmpCore singleton; getInstance may throw, hence the declared exception.
	 */
	public SnmpDeviceUpdater() throws Exception {
		init(SnmpCore.getInstance());
	}
	
	public SnmpDeviceUpdater(SnmpCore snmpCore) {		
		init(snmpCore);
	}

	private void init(SnmpCore snmpCore) {
		countDownList = new TreeMap<Integer, SnmpDeviceUpdater.countdownJob>();
		this.snmpCore = snmpCore;
		// The target field is static, so every construction overwrites the stall timeout for all
		// instances with the current config value.
		staledDetectionMinutes = ConfigManager.getCurrentConfig().getSnmpConfig().getMinutesUntilStaled();
	}

	
	/**
	 * Static counter starting at 1 and shared by every instance; updateDevices reads and
	 * increments it under jobIdLock so concurrent callers get distinct ids.
	 */
	private static int jobId = 1;
	private static final Lock jobIdLock = new ReentrantLock();
	/**
	 * Created lazily by updateDevices and reused until waitFinished or finish shuts it down.
	 */
	private ThreadPoolExecutor executor = null;
	/**
	 * Keyed by job id, so iteration visits jobs in ascending id order.
	 */
	private Map<Integer, SnmpDeviceUpdater.countdownJob> countDownList = null;
	private SnmpCore snmpCore;	
	private static int staledDetectionMinutes = 5;
	/**
	 * lastRemaining and remainingStamp carry checkStaled's state from one call to the next.
	 */
	public long lastRemaining;
	public Calendar remainingStamp;
	
	/**
	 * Sums the latch counts of all jobs. If the sum equals the previous call's and is nonzero, the
	 * first such call stamps the time and later calls return true once the stamp is older than
	 * staledDetectionMinutes. Example with 5 minutes: the sum stays at 3 from 10:00, so a call at
	 * 10:04 returns false and one at 10:05:01 returns true. Any change, or a sum of zero, clears
	 * the stamp.
	 */
	public boolean checkStaled() {
		long remaining = 0;
		
		for (SnmpDeviceUpdater.countdownJob job : countDownList.values()) {
			remaining += job.countDownLatch.getCount();
		}
		
		if (remaining == lastRemaining && remaining != 0) {
			if (remainingStamp == null) {
				remainingStamp = Calendar.getInstance();
				remainingStamp.setTime(new Date());
			} else {
				Calendar stalecheck = Calendar.getInstance();
				// Moving "now" back by the timeout and testing after() is the same as asking
				// whether the stamp is older than the timeout.
				stalecheck.add(Calendar.MINUTE, -SnmpDeviceUpdater.staledDetectionMinutes);
				
				if (stalecheck.after(remainingStamp)) {
					return true; // staled
				}
			}
		} else {
			remainingStamp = null;
		}
		
		lastRemaining = remaining;
		return false;
	}
	
	/**
	 * Submits one worker per device and returns the job id at once without waiting. A thread count
	 * of zero or less falls back to the configured count; the pool's size is fixed when it is
	 * created, so later calls reuse it whatever count they pass.
	 */
	public int updateDevices(List<NetworkDevice> devices, DeviceUpdateOptions updateOptions, String updateMode, int numberOfThreads)
			throws InterruptedException {
				
		jobIdLock.lock();
		int jobId = SnmpDeviceUpdater.jobId;
		SnmpDeviceUpdater.jobId++;
		jobIdLock.unlock();		
		
		if (StringUtils.isNullOrEmpty(updateMode)) {
			updateMode = "Snmp Update Job";
		}
		
		if (numberOfThreads <= 0) {
			numberOfThreads = ConfigManager.getCurrentConfig().getSnmpConfig().getNumberOfSnmpThreads();
		}		
		
		// The pool is rebuilt after waitFinished shut it down or finish set it to null.
		if (executor == null || executor.isShutdown()) {
			executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(numberOfThreads);
		}
		
		SnmpDeviceUpdater.countdownJob countDown = new SnmpDeviceUpdater.countdownJob();
		// An empty device list gives a latch already at zero, so the job counts as finished
		// immediately and nothing is submitted.
		countDown.countDownLatch = new CountDownLatch(devices.size());
		countDown.jobName = updateMode;
		countDown.jobId = jobId;
		
		countDownList.put(jobId, countDown);
		
		DeviceUpdateOptions options = null;
		
		// Explicit options win; otherwise the first device's options are used, only for the start
		// log line.
		if (updateOptions != null) {
			options = updateOptions;
		} else {
			if (devices.size() > 0) {
				options = devices.get(0).updateOptions;
			}
		}
		
		if (options != null && devices.size() > 0) {
			snmpCore.getSnmpLog().info(String.format("Starting " + updateMode + " with Snmp JobId: %d and %s", jobId, options.toString()));	
		}
		
		if (options != null && devices.size() > 0) {
			LogManager.logger.getLog().info(String.format("Starting " + updateMode + " with Snmp JobId: %d and %s", jobId, options.toString()));	
		}
		
		if (devices.size() > 0) {
			for (NetworkDevice device : devices) {
				if (updateOptions != null) {
					// Explicit options overwrite each device's own options.
					device.updateOptions = updateOptions;
				}
				// The locale is read here on the calling thread and passed to the worker, which
				// runs on a pool thread.
				SnmpDeviceUpdateWorker worker = new SnmpDeviceUpdateWorker(snmpCore, device, countDown.countDownLatch, jobId, ThreadLocalizer.getLocaleString(), 1);
				Future<Runnable> future = (Future<Runnable>) executor.submit(worker);
				countDown.threads.add(new executorJob(future, worker));
				
				// Throttles submission: with 4 threads, a queue of 9 pending tasks triggers a 5
				// second pause after this device. The pause happens once per device, so the queue
				// can still grow.
				if (executor.getQueue().size() > numberOfThreads * 2) {
					Thread.sleep(5000L);
				}
			}
		}
		
		return jobId;
	}

	/**
	 * Waits for every registered job. Each pass awaits each unfinished latch for up to 10 seconds,
	 * so with N unfinished jobs a pass can take about N×10 seconds before the stall check runs.
	 * The loop ends when all jobs finish or a stall is detected.
	 */
	public void waitFinished() throws InterruptedException {		
		boolean all_finished = false;
		boolean staled = false;
		
		while (all_finished == false && staled == false) {
			all_finished = true;
			
			for (SnmpDeviceUpdater.countdownJob job : countDownList.values()) {				
				if (job.finished == false) {
					job.finished = job.countDownLatch.await(10, TimeUnit.SECONDS);
											
					if (job.finished) {
						snmpCore.getSnmpLog().info(String.format("Finished " + job.jobName + " with Snmp JobId: %d", job.jobId));
						LogManager.logger.getLog().info(String.format("Finished " + job.jobName + " with Snmp JobId: %d", job.jobId));
					}
				}
				
				// A single unfinished job keeps all_finished false for this pass.
				all_finished &= job.finished;				
			}
			
			if (all_finished == false) {		
				staled |= checkStaled();
			}
		}
		
		if (staled) {			
			for (SnmpDeviceUpdater.countdownJob job : countDownList.values()) {		
				if (job.finished == false) {				
					snmpCore.getSnmpLog().info(String.format("Staled job detected " + job.jobName + " with Snmp JobId: %d", job.jobId));
					LogManager.logger.getLog().warning(String.format("Staled job detected " + job.jobName + " with Snmp JobId: %d", job.jobId));
										
					// For each task still running: cancel the future with interruption, interrupt
					// the worker's request session if one exists, and call the worker's interrupt.
					for (SnmpDeviceUpdater.executorJob executorJob : job.threads) {
						if (executorJob.future.isDone() == false) {
							LogManager.logger.getLog().info(String.format("Device: %s/%s Snmp JobId: %d has staled working thread.", executorJob.worker.device.name, executorJob.worker.device.ipAddress, job.jobId));	
							executorJob.future.cancel(true);
							if (executorJob.worker.request != null) executorJob.worker.request.interruptSession();
							executorJob.worker.interrupt();
						}
					}					
				}			
			}
		}
		
		// Runs whether or not a stall occurred; waits at most 5 seconds and does not check the
		// result of awaitTermination.
		if (executor != null) {
			executor.shutdown();
			executor.awaitTermination(5000L, TimeUnit.MILLISECONDS);
		}
		// Dropping all jobs resets isFinished and checkStaled for the next round.
		countDownList.clear();
	}
	
	/**
	 * Blocks with no timeout or stall check. Removes only this job but shuts down the shared pool,
	 * so the next updateDevices creates a new one. An id that is not registered yields a null
	 * countDown.
	 */
	public void waitFinished(int jobId) throws InterruptedException {			
		SnmpDeviceUpdater.countdownJob countDown = countDownList.get(jobId);
		countDown.countDownLatch.await();
		
		countDownList.remove(jobId);
		executor.shutdown();
		executor.awaitTermination(5000L, TimeUnit.MILLISECONDS);
		snmpCore.getSnmpLog().info(String.format("Finished " + countDown.jobName + " with Snmp JobId: %d", countDown.jobId));
		LogManager.logger.getLog().info(String.format("Finished " + countDown.jobName + " with Snmp JobId: %d", countDown.jobId));
	}
	
	/**
	 * Stops the pool without waiting on any latch; nulling it makes updateDevices build a new one.
	 */
	public void finish() throws InterruptedException {			
		executor.shutdown();
		executor.awaitTermination(5000L, TimeUnit.MILLISECONDS);
		executor = null;
		countDownList.clear();
	}

	/**
	 * The job must still be registered; waitFinished removes or clears entries.
	 */
	public boolean isFinished(int jobId) {
		return countDownList.get(jobId).countDownLatch.getCount() <= 0;
	}

	/**
	 * True only when every registered job's latch is at zero; also true when no jobs are
	 * registered.
	 */
	public boolean isFinished() {
		boolean isFinished = true;
		for (SnmpDeviceUpdater.countdownJob job : countDownList.values()) {
			isFinished &= job.countDownLatch.getCount() <= 0;
		}

		return isFinished;
	}
}
