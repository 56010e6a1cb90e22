/*
 * Holds IP ranges behind the inherited read/write lock. It supports lookup by id or by exact start
 * and end address, removal and in-place replacement by id, and an ascending sort by start address.
 * It also gives an id to each range that lacks one. Lookups return the first match or null. The
 * sort turns each dotted address into a fixed-width string, so string order follows numeric order.
 */
package components.core.device.list;

import components.base.locking.ReadWriteLockList;
import components.base.utils.StringUtils;
import components.core.device.IpRange;

import java.util.Collections;
import java.util.Comparator;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class IpRangeList extends ReadWriteLockList<IpRange> {

    /**
     * Calls equals on each rangeId, so every stored range needs a non-null id.
     */
    public IpRange getById(String rangeId) throws InterruptedException {
        getReadLock();
        try {
            for (IpRange ip : this) {
                if (ip.rangeId.equals(rangeId)) {
                    return ip;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Compares both addresses as plain strings, so the same address written differently, such as
     * with leading zeros, does not match.
     */
    public IpRange getByRange(IpRange range) throws InterruptedException {
        getReadLock();
        try {
            for (IpRange l : this) {
                if (l.fromIp.equals(range.fromIp) && l.toIp.equals(range.toIp)) {
                    return l;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * The read-locked lookup finishes before the write lock is taken; an unknown id changes
     * nothing.
     */
    public void removeById(String rangeId) throws InterruptedException {
        IpRange f = getById(rangeId);
        getWriteLock();
        try {
            if (f != null) {
                remove(f);
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Expects a range with the same rangeId to be present. The new range takes its index, and the
     * old range is returned.
     */
    public IpRange replace(IpRange n) throws InterruptedException {
        IpRange local;
        getWriteLock();
        try {
            local = getById(n.rangeId);
            int index = indexOf(local);
            remove(index);
            add(index, n);
        } finally {
            releaseWriteLock();
        }
        return local;
    }

    /**
     * Only ranges whose id fails isNullOrEmpty0 get a fresh id; the rest keep theirs. Only element
     * fields change, not the list structure, and this runs under the read lock.
     */
    public void updateRangeIds() throws InterruptedException {
        getReadLock();
        try {
            for (IpRange rangeId : this) {
                if (StringUtils.isNullOrEmpty0(rangeId.rangeId)) {
                    rangeId.rangeId = getNewId();
                }
            }
        } finally {
            releaseReadLock();
        }
    }

    public synchronized String getNewId() {
        return StringUtils.getUUDIString();
    }

    /**
     * Returns this list so calls can be chained. If the thread is interrupted while waiting for
     * the write lock, the list is returned unsorted.
     */
    public synchronized IpRangeList sortByIpAsc() {
        try {
            getWriteLock();
            try {
                Collections.sort(this, new Comparator<IpRange>() {
                    @Override
                    public int compare(IpRange range1, IpRange range2) {
                        String compare1 = "";
                        String compare2 = "";
                        try {
                            String ip1 = range1.fromIp;
                            String ip2 = range2.fromIp;
                            // A null or empty fromIp keeps the key "", which sorts before any
                            // address.
                            if (!StringUtils.isNullOrEmpty(ip1)) {
                                String[] arr = ip1.split("\\.");
                                compare1 = String.format("%3s.%3s.%3s.%3s", arr[0], arr[1], arr[2], arr[3]);
                            }
                            if (!StringUtils.isNullOrEmpty(ip2)) {
                                String[] arr = ip2.split("\\.");
                                compare2 = String.format("%3s.%3s.%3s.%3s", arr[0], arr[1], arr[2], arr[3]);
                            }
                        } catch (Exception ex) {
                        }

                        // An address with fewer than four parts throws inside the try, leaving any
                        // key not yet built as "".
                        return compare1.compareTo(compare2);
                    }

                });
            } finally {
                releaseWriteLock();
            }
        } catch (InterruptedException ex) {
        }
        return this;
    }

}
