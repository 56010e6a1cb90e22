/*
 * A lock-guarded list of locations, looked up and removed by contactId.
 */
package components.core.contacts;

import components.base.locking.ReadWriteLockList;

public class LocationList extends ReadWriteLockList<Location> {

	public Location getById(String contactId) throws InterruptedException {
		getReadLock();
		try {
			for (Location location : this)
				if (location.contactId.equals(contactId))
					return location;
		} finally {
			releaseReadLock();
		}
		// Null when no location has the id.
		return null;
	}

	public void removeById(String contactId) throws InterruptedException {
		// Lookup and removal take their locks one after the other; for an unknown id nothing is
		// removed.
		Location location = getById(contactId);
		getWriteLock();
		try {
			if (location != null) remove(location);
		} finally {
			releaseWriteLock();
		}
	}
}
