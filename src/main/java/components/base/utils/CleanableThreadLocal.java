package components.base.utils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// A per-thread value whose entries of ended threads can be dropped from outside (cleanUp).
public class CleanableThreadLocal<T> {
	/**
	 * Keyed by thread id rather than held by the thread, so a value outlives its thread until
	 * remove or cleanUp.
	 */
	private final Map<Long, T> values = new ConcurrentHashMap<Long, T>();

	public T get() {
		return values.get(Thread.currentThread().getId());
	}

	public void set(T value) {
		// ConcurrentHashMap takes no null values, so setting null removes the entry.
		if (value == null)
			remove();
		else
			values.put(Thread.currentThread().getId(), value);
	}

	public void remove() {
		values.remove(Thread.currentThread().getId());
	}

	// Drops the values of every thread not in liveThreadIds.
	public void cleanUp(Set<Long> liveThreadIds) {
		// retainAll on the key set removes the entries from the map. Thread ids can be reused
		// after a thread ends, so a new thread could otherwise see an old value.
		values.keySet().retainAll(liveThreadIds);
	}
}
