package components.base.locking;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlTransient;

// A list with a reentrant read/write lock (rules in LockSupport). The list methods themselves take no
// lock: callers hold it. The lock is not serialised; a deserialised list gets a fresh one.
public class ReadWriteLockList<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept out of XML and JSON. Being transient also keeps it out of Java serialisation and
	 * BeanUtils copies.
	 */
	@XmlTransient
	@JsonIgnore
	private transient OReentrantReadWriteLock lock = new OReentrantReadWriteLock();

	public ReadWriteLockList() {
	}

	/**
	 * Each get needs a matching release of the same kind on the same thread. The lock is
	 * reentrant, so holds are counted.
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

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Field initialisers do not run when a Serializable class is deserialised, so without this
		// line the lock would be null.
		lock = new OReentrantReadWriteLock();
	}
}
