/*
 * Holds counter clearings and answers queries by id, by type, by highest id per type and by sync
 * need, each under the list's read lock, which a finally block releases. Filtered results are new
 * ClearingList instances that hold the same element references.
 */
package components.core.device.list;

import components.base.locking.ReadWriteLockList;
import components.core.device.CounterClearing;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class ClearingList extends ReadWriteLockList<CounterClearing> {

    public ClearingList() {

    }

    public CounterClearing getById(int id) throws InterruptedException {
        getReadLock();
        try {
            for (CounterClearing clearing : this) {
                // Returns the first match; the result is null when no clearing has the id.
                if (clearing.clearingId == id)
                    return clearing;
            }
        } finally {
            releaseReadLock();
        }
        return null;
    }

    public ClearingList getByType(int type) throws InterruptedException {
        getReadLock();
        try {
            ClearingList list = new ClearingList();
            for (CounterClearing clearing : this) {
                if (clearing.clearingType == type)
                    list.add(clearing);
            }
            return list;
        } finally {
            releaseReadLock();
        }
    }

    public CounterClearing getMaxId(int type) throws InterruptedException {
        getReadLock();
        try {
            // Because the search starts at 0, ids of 0 or below are never picked. With ids 3 and 7
            // of the requested type, the result is the clearing with id 7; equal ids keep the
            // first one seen, and the result is null when none qualifies.
            int max = 0;
            CounterClearing maxcc = null;
            for (CounterClearing clearing : this) {
                if (clearing.clearingType == type && clearing.clearingId > max) {
                    maxcc = clearing;
                    max = clearing.clearingId;
                }
            }
            return maxcc;
        } finally {
            releaseReadLock();
        }
    }

    @XmlTransient
    public ClearingList getUnsynced(boolean full, Timestamp attemptedSync) throws InterruptedException {
        getReadLock();
        try {
            ClearingList unsynced = new ClearingList();
            for (CounterClearing clearing : this) {
                // Which clearings qualify is decided entirely by each clearing's needsSync, given
                // the flag and timestamp.
                if (clearing.needsSync(full, attemptedSync))
                    unsynced.add(clearing);
            }
            return unsynced;
        } finally {
            releaseReadLock();
        }
    }
}
