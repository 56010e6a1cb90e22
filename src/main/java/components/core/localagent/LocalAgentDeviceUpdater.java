/*
 * Runs local-agent update jobs. updateDevices copies the candidate devices out of a list, gives
 * the job a process-wide id and a latch sized to its device count, and submits one
 * LocalAgentDeviceUpdateWorker per device to a fixed thread pool shared by all jobs of this
 * instance. Jobs are kept by id in countDownList until a wait or finish call removes them.
 * waitFinished() polls every job's latch and uses checkStaled to give up once the total open count
 * has not changed for five minutes, then cancels the tasks still running. Each wait variant shuts
 * the pool down, and the next updateDevices creates a new one.
 */
package components.core.localagent;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.device.DeviceUpdateOptions;
import components.core.device.NetworkDevice;
import components.core.device.enums.DeviceTypes;
import components.core.device.list.DeviceList;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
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

public class LocalAgentDeviceUpdater {

	/**
	 * Static, so ids rise across all updater instances; guarded by jobIdLock. It starts at 1, so
	 * the 0 returned by updateDevices never names a job.
	 */
	private static int jobId = 1;
	private static final Lock jobIdLock = new ReentrantLock();
	/**
	 * Created lazily by updateDevices and replaced whenever it is null or shut down.
	 */
	private ThreadPoolExecutor executor = null;
	/**
	 * Jobs by id in ascending order; entries stay until waitFinished(int), waitFinished() or
	 * finish removes them.
	 */
	private Map<Integer, countdownJob> countDownList = null;
	
	/**
	 * finished is set only by waitFinished(); threads keeps one entry per submitted worker for
	 * stall handling.
	 */
	private class countdownJob {
		public boolean finished = false;
		public List<executorJob> threads;
		public CountDownLatch countDownLatch;
		public int jobId;
		public String jobName;
		
		public countdownJob() {
			threads = new ArrayList<executorJob>();
		}
	}
	  
	/**
	 * Pairs a task's Future with its worker so a stalled task can be cancelled and its device
	 * named in the log.
	 */
	private class executorJob {
		public Future<Runnable> future;
		public LocalAgentDeviceUpdateWorker worker;
		
		public executorJob(Future<Runnable> future, LocalAgentDeviceUpdateWorker worker) {
			this.future = future;
			this.worker = worker;
		} 
	}
	
	private static final int staledDetectionMinutes = 5;
	/**
	 * State for checkStaled: when the unchanged count was first seen, and the total from the
	 * previous call.
	 */
	public Calendar remainingStamp;
	public long lastRemaining;
	
	private LocalAgentCore localAgentCore;
	
	/**
	 * Any exception from obtaining the core for the host propagates to the caller.
	 */
	public LocalAgentDeviceUpdater(String host) throws Exception {
		init(LocalAgentCore.getInstance(host));
	}

	public LocalAgentDeviceUpdater(LocalAgentCore localAgentCore) {
		init(localAgentCore);
	}

	private void init(LocalAgentCore localAgentCore) {
		countDownList = new TreeMap<Integer, countdownJob>();
		this.localAgentCore = localAgentCore; 
	}
	
	/**
	 * Reports a stall when the total open count across all jobs stays the same and non-zero for
	 * more than 5 minutes. The first unchanged call only sets the timestamp. The timestamp is
	 * cleared whenever the count changes, so each stretch without change is measured on its own.
	 */
	public boolean checkStaled() {
		
		// Sums open counts over every tracked job, including finished ones, which add zero.
		long remaining = 0;
		for (countdownJob job:countDownList.values())
			remaining += job.countDownLatch.getCount();
		
		if ((remaining == lastRemaining) && (remaining != 0)) {
			if (remainingStamp == null) {
				remainingStamp = Calendar.getInstance();
				remainingStamp.setTime(new Date());
			} else {
				Calendar checkLimit = Calendar.getInstance();
				// checkLimit is now minus five minutes; with the stamp set at minute 0, a call at
				// minute 6 gives a limit of minute 1, which is after the stamp, so a stall is
				// reported.
				checkLimit.add(Calendar.MINUTE, -staledDetectionMinutes);
				if (checkLimit.after(remainingStamp)) 
					return true; 
			}
		} else
			remainingStamp = null;
		lastRemaining = remaining;
		return false;
	}

	/**
	 * Returns the new job id, or 0 when no device qualifies; a threadCount of 0 or less is
	 * replaced by the configured local-agent thread count.
	 */
	public int updateDevices(DeviceList devices, DeviceUpdateOptions updateOptions, String jobDescription, int threadCount) throws InterruptedException {
		
		// wir übernehmen hier die LocalAgent devices
		int currentJobId = 0;
		DeviceList lADevices = new DeviceList();
		if (threadCount <= 0) 
			threadCount = ConfigManager.getCurrentConfig().getSnmpConfig().getNumberOfLocalAgentThreads();
		
		try {
			// The read lock is held only while candidates are copied into lADevices; the workers
			// run on that copy after the lock is released.
			devices.getReadLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
			for(NetworkDevice device:devices) {
				// Only devices of type SCLocalAgent, WindowsPC or Unknown are taken; all others
				// are skipped.
				if ((device.deviceType != DeviceTypes.SCLocalAgent.getValue()) &&
						(device.deviceType != DeviceTypes.WindowsPC.getValue()) &&
						(device.deviceType != DeviceTypes.Unknown.getValue())) 
					continue;
				lADevices.add(device);
			}
		} finally {
			devices.releaseReadLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
		}
		
		// wenn wir LocalAgent Geräte haben
		if (lADevices.count() > 0) {
			// Reading and incrementing under the lock keeps two callers from getting the same id.
			jobIdLock.lock();
			currentJobId = jobId;
			jobId++;
			jobIdLock.unlock();

			if (StringUtils.isNullOrEmpty(jobDescription))
				jobDescription = "Local Agent Update Job"; 
			
			// threadCount only sizes a new pool; a pool that is still running is reused at its
			// original size.
			if (executor == null || executor.isShutdown())
				executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadCount);
			
			countdownJob job = new countdownJob();
			// One count per worker, so the latch reaches zero once every worker's finally block
			// has run.
			job.countDownLatch = new CountDownLatch(lADevices.size());
			job.jobName = jobDescription;
			job.jobId = currentJobId;
			countDownList.put(currentJobId, job);
			
			if (lADevices.size() > 0) {
	        	LogHandler.getHandler(LogManager.logger).logLocalAgent.info(String.format("Starting " + jobDescription + " with LocalAgent JobId: %d", currentJobId));
				LogManager.logger.getLog().info(String.format("Starting " + jobDescription + " with LocalAgent JobId: %d", currentJobId));
			}

			// hier werden nun erst die Local Agent Geräte ermittelt
			for(NetworkDevice device:lADevices) {
				// A null updateOptions keeps each device's own options.
				if (updateOptions != null)
					device.updateOptions = updateOptions;
				
				LocalAgentDeviceUpdateWorker lADevice = new LocalAgentDeviceUpdateWorker(localAgentCore, devices, device, job.countDownLatch, currentJobId, ThreadLocalizer.getLocaleString(), Thread.MIN_PRIORITY);
				job.threads.add(new executorJob((Future<Runnable>) executor.submit(lADevice), lADevice));

				// Throttles submission: with threadCount 4, a queue of 9 waiting tasks exceeds 8,
				// so the caller sleeps 5 seconds before submitting the next device.
				if (executor.getQueue().size() > (threadCount * 2))
					Thread.sleep(5000);
			}
		}
		
		return currentJobId;
	}

	public void waitFinished() throws InterruptedException {
		boolean allFinished = false;
		boolean staled = false;
		
		// Each pass waits up to 10 seconds on every unfinished job, so a pass over three stuck
		// jobs takes about 30 seconds before the stall check.
		while (!allFinished && !staled) {
			allFinished = true;
			Iterator<countdownJob> iterator = countDownList.values().iterator();
			while (iterator.hasNext()) {
				countdownJob job = iterator.next();
				if (!job.finished) {
					job.finished = job.countDownLatch.await(10, TimeUnit.SECONDS);
					if (job.finished) {
						LogHandler.getHandler(LogManager.logger).logLocalAgent.info(String.format("Finished " + job.jobName + " with LocalAgent JobId: %d", job.jobId));
						LogManager.logger.getLog().info(String.format("Finished " + job.jobName + " with Snmp JobId: %d", job.jobId));
					}
				}
				// Finished jobs stay in the map and are skipped on later passes.
				allFinished &= job.finished;
			}
			if (!allFinished)
				staled |= checkStaled();
		}
		
		// After a stall, every task of an unfinished job that is not done is cancelled with
		// interruption and its worker interrupted; the wait then ends without their results.
		if (staled) {
			// dethread detection
			Iterator<countdownJob> iterator = countDownList.values().iterator();
			while (iterator.hasNext()) {
				countdownJob job = iterator.next();
				if (!job.finished) { 
					LogHandler.getHandler(LogManager.logger).logLocalAgent.info(String.format("Staled job detected " + job.jobName + " with LocalAgent JobId: %d", job.jobId));
					LogManager.logger.getLog().warning(String.format("Staled job detected " + job.jobName + " with LocalAgent JobId: %d", job.jobId));
					for(executorJob thread:job.threads) {
						if (!thread.future.isDone()) {
							LogManager.logger.getLog().info(String.format("Device: %s/%s LocalAgent JobId: %d has staled working thread.", thread.worker.device.name, thread.worker.device.ipAddress, job.jobId));
							thread.future.cancel(true);
							thread.worker.interrupt();
						}
					}
				}
			}
		}
		
		// Shutdown lets queued and running tasks go on; the wait is capped at 5 seconds and its
		// result is not checked.
		if (executor != null) {
			executor.shutdown();
			executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
		}
		
		// Clearing forgets every job, so isFinished(id) afterwards returns true for all of them.
		countDownList.clear();
	}

	/**
	 * Blocks with no timeout, then shuts down the pool shared by any other running jobs. An
	 * unknown id returns at once.
	 */
	public void waitFinished(int jobId) throws InterruptedException {
		countdownJob job = countDownList.get(jobId);
		if (job == null)
			return;
		job.countDownLatch.await();
		countDownList.remove(jobId);
		// A later updateDevices sees the pool shut down and creates a new one.
		executor.shutdown();
		executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
		LogHandler.getHandler(LogManager.logger).logLocalAgent.info(String.format("Finished " + job.jobName + " with LocalAgent JobId: %d", job.jobId));
		LogManager.logger.getLog().info(String.format("Finished " + job.jobName + " with LocalAgent JobId: %d", job.jobId));
	}	
	
	public void finish() throws InterruptedException {
		if (executor != null) {
			executor.shutdown();
			executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
		}
		// Dropping the pool makes the next updateDevices build a fresh one.
		executor = null;
		countDownList.clear();
	}

	public boolean isFinished(int jobId) {
		countdownJob job = countDownList.get(jobId);
		// An unknown id counts as finished; a job counts as finished once its latch reaches zero.
		if (job == null)
			return true;
		return (job.countDownLatch.getCount() > 0 ? false : true);
	}

	public boolean isFinished() {
		// With no jobs tracked, the result is true.
		boolean finished = true;
		Iterator<countdownJob> iterator = countDownList.values().iterator();
		while (iterator.hasNext()) {
			countdownJob job = iterator.next();
			finished &= (job.countDownLatch.getCount() > 0 ? false : true);
		}
		return finished;
	}
}
