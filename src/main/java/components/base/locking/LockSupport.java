package components.base.locking;

import components.base.utils.TraceUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

// The lock rules of ReadWriteLockObject and ReadWriteLockList: reentrant read/write locks (a writer may
// also read, no read-to-write upgrade); releasing a lock the thread does not hold does nothing; a wait
// has no limit but logs a possible deadlock every 10 minutes. Logs go to the given logger, else "locking".
final class LockSupport {
	private static final Logger LOCKING = Logger.getLogger("locking");

	static void acquire(OReentrantReadWriteLock rw, boolean write, Logger log, Object owner) throws InterruptedException {
		// A null logger means the shared "locking" logger.
		Logger lg = log != null ? log : LOCKING;
		Lock lock = write ? rw.writeLock() : rw.readLock();
		String kind = write ? "writelock " : "readlock ";
		// The guard skips building the describe string, which walks the stack, unless FINEST is
		// on.
		if (lg.isLoggable(Level.FINEST))
			lg.finest("request " + kind + describe(owner));
		// tryLock with a timeout rather than lock: the wait never ends, but each 10 minutes
		// without the lock logs both stacks. An interrupt ends the wait with InterruptedException.
		while (!lock.tryLock(10L, TimeUnit.MINUTES))
			lg.warning("possible deadlock: can't get " + kind + "for 10 Minutes " + describe(owner) + " currentTrace: " + TraceUtils.getStackTrace()
					+ " holdertrace: " + rw.getHolderStackTrace());
		if (lg.isLoggable(Level.FINEST))
			lg.finest("got " + kind + describe(owner));
	}

	static void release(OReentrantReadWriteLock rw, boolean write, Logger log, Object owner) {
		// Unlocking a lock the thread does not hold would throw IllegalMonitorStateException, so
		// such a release returns here.
		if (write ? !rw.isWriteLockedByCurrentThread() : rw.getReadHoldCount() == 0)
			return;
		(write ? rw.writeLock() : rw.readLock()).unlock();
		Logger lg = log != null ? log : LOCKING;
		if (lg.isLoggable(Level.FINEST))
			lg.finest("release " + (write ? "writelock " : "readlock ") + describe(owner));
	}

	// Class and log id of the locked object and the method outside this package that asked.
	private static String describe(Object owner) {
		String logId = owner instanceof ReadWriteLockObject ? ((ReadWriteLockObject) owner).getLogId() : "";
		// Takes the first stack frame outside this package, so the log names the real caller and
		// not the lock classes.
		String caller = StackWalker.getInstance()
				.walk(s -> s.filter(f -> !f.getClassName().startsWith(LockSupport.class.getPackageName() + ".")).findFirst())
				.map(f -> f.getClassName() + "." + f.getMethodName()).orElse("");
		return owner.getClass().getSimpleName() + logId + " " + caller;
	}
}
