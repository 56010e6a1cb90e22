package components.core.manager;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide locks of the scan, tracking, SNMP walk, local agent and notification tasks, plus the
 * shutdown flag that stops config saves. A free* call is a no-op when the calling thread holds
 * nothing, since callers free locks on paths where they never took them.
 */
public class LockManager {
	private static final LockManager instance = new LockManager();

	/**
	 * There is no free method for this lock, so holders call unlock on it directly.
	 */
	public final ReentrantLock scanLogLock = new ReentrantLock();
	private final ReentrantLock scanLock = new ReentrantLock();
	private final ReentrantLock trackTaskLock = new ReentrantLock();
	private final ReentrantLock snmpLock = new ReentrantLock();
	private final ReentrantLock localAgentLock = new ReentrantLock();
	private final ReentrantLock notificationTaskLock = new ReentrantLock();
	/**
	 * Volatile, so a stop set on one thread is seen by the scheduler and other threads on their
	 * next read.
	 */
	private volatile boolean shutDownLock = false;

	public static LockManager getInstance() {
		return instance;
	}

	private static void free(ReentrantLock lock) {
		// Unlocking a lock this thread does not hold would throw IllegalMonitorStateException.
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}

	public void getScanLogLock() {
		scanLogLock.lock();
	}

	/**
	 * Returns false at once when another thread holds the scan lock, instead of waiting.
	 */
	public boolean tryScanLock() {
		return scanLock.tryLock();
	}

	public void getScanLock() {
		scanLock.lock();
	}

	public void freeScanLock() {
		free(scanLock);
	}

	public void freeTrackTaskLock() {
		free(trackTaskLock);
	}

	public void getSnmpLock() {
		snmpLock.lock();
	}

	public void freeSnmpLock() {
		free(snmpLock);
	}

	public void freeLocalAgentLock() {
		free(localAgentLock);
	}

	public void getNotificationTaskLock() {
		notificationTaskLock.lock();
	}

	public void freeNotificationTaskLock() {
		free(notificationTaskLock);
	}

	public boolean isShutDownLock() {
		return shutDownLock;
	}

	// Set once on stop; from then on LockedConfig and the other configs refuse to save.
	public void setShutDownLock(boolean shutDownLock) {
		this.shutDownLock = shutDownLock;
	}
}
