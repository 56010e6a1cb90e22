package components.base.locking;

import components.base.utils.TraceUtils;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class OReentrantReadWriteLock extends ReentrantReadWriteLock {
	private static final long serialVersionUID = 1L;

	// Where the writer is now, or how many read holds there are, for deadlock warnings.
	public String getHolderStackTrace() {
		Thread owner = getOwner();
		// Read holds are only counted, not tied to threads, so there is no stack to show for them.
		return owner != null ? TraceUtils.getStackTrace(owner) : getReadLockCount() + " read holds";
	}
}
