/*
 * Exercises the read/write locks of ReadWriteLockObject and ReadWriteLockList. It covers reentrant
 * holds counted per thread, releases by a thread without a hold being ignored, a reader keeping
 * writers out, and locks that still work after Java serialisation. Because the holding thread
 * could simply reenter, freedom of the lock is always probed from a second thread by
 * otherThreadGetsWriteLock.
 */
package components.base.locking;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Fails the whole class after 20 seconds rather than hanging if a lock deadlocks; each probe waits
 * about one second.
 */
@Timeout(20)
public class LockingTest {

	static class Item extends ReadWriteLockObject implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name = "a";
	}

	// true when another thread can take the write lock of o within a second.
	private static boolean otherThreadGetsWriteLock(ReadWriteLockObject o) throws InterruptedException {
		// getWriteLock throws InterruptedException, so an interrupt is how a probe that is still
		// blocked gets ended.
		Thread worker = new Thread(() -> {
			try {
				o.getWriteLock();
				o.releaseWriteLock();
			} catch (InterruptedException e) {
				// gave up waiting
			}
		});
		worker.start();
		worker.join(1000);
		// A thread still alive after one second is taken to be blocked on the lock.
		boolean got = !worker.isAlive();
		// The interrupt ends a blocked probe, and the second join makes sure no probe thread
		// outlives the check while holding the lock.
		worker.interrupt();
		worker.join();
		return got;
	}

	@Test
	public void reentrantAndReleaseWithoutHold() throws Exception {
		Item item = new Item();
		Logger none = null;
		// releasing what this thread does not hold changes nothing
		item.releaseWriteLock();
		item.releaseReadLock(none);
		// Two write holds are taken here and one read hold follows. The read is released twice,
		// where the second release is ignored, and one write is released, so one write hold
		// remains.
		item.getWriteLock(none);
		item.getWriteLock();
		item.getReadLock();
		item.releaseReadLock();
		item.releaseReadLock();
		item.releaseWriteLock(none);
		assertFalse(otherThreadGetsWriteLock(item), "still held once");
		item.releaseWriteLock();
		item.releaseWriteLock();
		assertTrue(otherThreadGetsWriteLock(item));

		item.getReadLock();
		assertFalse(otherThreadGetsWriteLock(item), "a reader keeps writers out");
		item.releaseReadLock();
		assertTrue(otherThreadGetsWriteLock(item));
	}

	@Test
	public void listAndObjectLockAfterDeserialisation() throws Exception {
		ReadWriteLockList<String> list = new ReadWriteLockList<String>();
		// Serialised while write-locked; the copy read back must then lock and unlock normally.
		list.getWriteLock();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(list);
			out.writeObject(new Item());
		}
		list.releaseWriteLock();
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			@SuppressWarnings("unchecked")
			ReadWriteLockList<String> copy = (ReadWriteLockList<String>) in.readObject();
			copy.getWriteLock();
			copy.getReadLock();
			copy.releaseReadLock();
			copy.releaseWriteLock();
			Item item = (Item) in.readObject();
			item.getWriteLock();
			item.releaseWriteLock();
			// After release, the deserialised Item leaves the write lock free for another thread.
			assertTrue(otherThreadGetsWriteLock(item));
		}
	}
}
