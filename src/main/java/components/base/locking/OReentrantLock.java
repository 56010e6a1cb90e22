package components.base.locking;

import components.base.utils.TraceUtils;

import java.util.concurrent.locks.ReentrantLock;

public class OReentrantLock extends ReentrantLock {
	private static final long serialVersionUID = 1L;

	/**
	 * Waits without limit and gives no deadlock warning, unlike LockSupport.
	 */
	public void getOLock() {
		lock();
	}

	// Where the thread that holds the lock is now ("" when it is free), for deadlock warnings.
	public String getHolderStackTrace() {
		// getOwner is protected in ReentrantLock, so it can be reached only from a subclass.
		Thread owner = getOwner();
		return owner == null ? "" : TraceUtils.getStackTrace(owner);
	}
}
