package components.base.locking;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlTransient;

// An object with its own reentrant read/write lock (rules in LockSupport). The lock is no bean property
// and no column; it is not serialised: a deserialised object gets a fresh one from this constructor.
public class ReadWriteLockObject {
	@XmlTransient
	@JsonIgnore
	private final transient OReentrantReadWriteLock lock = new OReentrantReadWriteLock();

	public ReadWriteLockObject() {
	}

	/**
	 * Each get needs a matching release of the same kind on the same thread; holds are counted.
	 */
	public void getReadLock() throws InterruptedException {
		LockSupport.acquire(lock, false, null, this);
	}

	public void getReadLock(Logger logger) throws InterruptedException {
		LockSupport.acquire(lock, false, logger, this);
	}

	public void releaseReadLock() {
		LockSupport.release(lock, false, null, this);
	}

	public void releaseReadLock(Logger logger) {
		LockSupport.release(lock, false, logger, this);
	}

	public void getWriteLock() throws InterruptedException {
		LockSupport.acquire(lock, true, null, this);
	}

	public void getWriteLock(Logger logger) throws InterruptedException {
		LockSupport.acquire(lock, true, logger, this);
	}

	public void releaseWriteLock() {
		LockSupport.release(lock, true, null, this);
	}

	public void releaseWriteLock(Logger logger) {
		LockSupport.release(lock, true, logger, this);
	}

	// Names the object in lock logs (after the class name).
	@XmlTransient
	@JsonIgnore
	public String getLogId() {
		// Override this to tell instances of one class apart in lock logs.
		return "";
	}
}
