/*
 * Keeps a map from string keys to entries that pair a filter object with a data object.
 * getCacheEntry adds an empty entry for an unknown key, and setCacheEntry goes through it, so a
 * write to a new key never meets a missing entry.
 */
package components.core.interfaces;

import java.util.HashMap;
import java.util.Map;

public class CacheData {
	Map<String, CacheEntry> cacheEntries = new HashMap<String, CacheEntry>();

	public boolean hasCacheEntry(String key) {

		return cacheEntries.containsKey(key);

	}

	public void setCacheEntry(String key, Object filter, Object data) {
		CacheEntry cacheEntry = getCacheEntry(key);

		cacheEntry.filter = filter;
		cacheEntry.data = data;

	}

	/**
	 * A lookup of an absent key stores a new empty entry, so hasCacheEntry returns true for that
	 * key afterwards.
	 */
	public CacheEntry getCacheEntry(String key) {
		if (!cacheEntries.containsKey(key)) {
			cacheEntries.put(key, new CacheEntry());
		}

		return cacheEntries.get(key);
	}

	/**
	 * @return the cacheEntries
	 */
	synchronized public Map<String, CacheEntry> getCacheEntries() {
		return cacheEntries;
	}

	/**
	 * @param cacheEntries
	 *            the cacheEntries to set
	 */
	synchronized public void setCacheEntries(Map<String, CacheEntry> cacheEntries) {
		this.cacheEntries = cacheEntries;
	}

	public class CacheEntry {
		public CacheEntry() {

		}

		public CacheEntry(Object filter, Object data) {
			this.filter = filter;
			this.data = data;
		}

		public Object filter;
		public Object data;
	}
}
